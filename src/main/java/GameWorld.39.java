/*
 * Static helpers behind a Canvas-based game: they read packed resource entries, decode text and
 * draw pixel buffers. Entries live in numbered part streams. openEntry finds the entry's part,
 * moves the shared stream forward to the entry and reads its header byte. loadEntry then parses
 * the entry with readObject, either from the stream or from decompressed memory. Every read goes
 * through shared static fields (the stream, streamPosition and bytesRead), so one entry must be
 * finished before the next is opened. loadTextBlock must run before getText, loadRawStrings before
 * getRawString, and the drawing helpers clip RGB buffers to the target bounds.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
    public static int score;
    private static int pendingCount;
    private static int pendingIndex;
    private static int pendingMode;
    private static byte[] rawBytes;
    private static int[] indexTable;
    private static int[] valueTable;
    public static int sharedCounter;
    public static int sharedState;
    private static int[] primaryInts;
    private static int[] secondaryInts;
    private static boolean activeFlag;
    private static boolean readyFlag;
    private static Effect[] effects;
    private static boolean visibleFlag;
    private static Unit[] units;
    static boolean[] flags;
    public static Graphics screenGraphics = null;
    private static Graphics offscreenGraphics = null;
    /**
     * Size of the offscreen target; drawIndexedImage clips against these bounds when it draws to
     * offscreenGraphics.
     */
    static int w = 400;
    static int h = 240;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int streamMode;
    /**
     * Byte offset of the shared resource stream, advanced by every read and skip, so openEntry can
     * tell whether to move forward or reopen the stream.
     */
    private static int streamPosition;
    /**
     * Entry k of the current part spans entryOffsets[k] to entryOffsets[k + 1], so the array holds
     * one more value than the part has entries.
     */
    private static int[] entryOffsets;
    private static short partCount;
    /**
     * First entry number of each part; openEntry searches these from the end, so they must be
     * ascending.
     */
    private static short[] partFirstEntries;
    private static int currentPart;
    /**
     * Header byte of the last opened entry, with 127 already subtracted when the entry is
     * compressed.
     */
    private static int entryHeader;
    private static boolean entryCompressed;
    private static byte[] skipBuffer;
    private static byte[][] rawStrings;
    private static byte[] rangeInput;
    /**
     * Range decoder state: rangeSize is the interval width and rangeCode the coded value inside
     * it, held as longs so unsigned 32-bit arithmetic stays positive.
     */
    private static long rangeSize;
    private static long rangeCode;
    private static int rangeInputPos;
    /**
     * Adaptive bit probabilities on a 0 to 2048 scale.
     */
    private static short[] probabilities;
    private static int packPosition;
    private static InputStream packStream;
    /**
     * Bytes consumed by the readCounted helpers since loadEntry last reset it.
     */
    private static int bytesRead;
    private static String textEncoding;
    /**
     * Maps a slot to the text block it holds, or -1 when the slot is free.
     */
    private static int[] textBlockSlots;
    private static byte[][] textBlockData;
    private static int[] textBlockCounts;
    private static int[][] textBlockOffsets;
    private static String[][] textBlockStrings;
    private static RecordStore recordStore;
    private static Image[] images;
    static Image sharedImage;

    /** Positions the resource stream at the given entry and returns the entry's remaining length. */
    private static int openEntry(int entry) {
        // Walks back to the last part whose first entry is not above the requested one; with parts
        // starting at 0, 50 and 120, entry 75 falls in part 1.
        int nIndex = partCount - 1;
        while (nIndex >= 0 && partFirstEntries[nIndex] > entry) {
            nIndex--;
        }
        if (currentPart != nIndex) {
            currentPart = nIndex;
            releasePart();
            if (currentPart == 0) {
                String str = resourceName;
                resourceName = null;
                openResource(str);
            } else {
                resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(currentPart).toString());
                preparePart();
            }
        } else if (resourceStream == null) {
            if (currentPart == 0) {
                String str2 = resourceName;
                resourceName = null;
                openResource(str2);
            } else {
                resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(currentPart).toString());
            }
        }
        // Offsets are relative to the part, so entry 75 in a part starting at 50 uses slot 25, and
        // its length is the gap to slot 26.
        int nOffset = entry - partFirstEntries[currentPart];
        int nStart = entryOffsets[nOffset];
        int nLen = entryOffsets[nOffset + 1] - entryOffsets[nOffset];
        if (streamPosition != nStart) {
            // An InputStream cannot move backward, so the stream is reopened and the whole start
            // offset is skipped; otherwise only the gap from the current position is skipped.
            if (streamPosition > nStart) {
                closeCurrentStream();
                if (currentPart == 0) {
                    resourceStream = openStream(resourceName);
                } else {
                    resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(currentPart).toString());
                }
            } else {
                nStart -= streamPosition;
            }
            skipBytes(nStart);
        }
        entryCompressed = false;
        if (nLen > 0) {
            // the first byte of an entry is its header; values from 127 up mark compressed data
            int read = readByte() & 255;
            entryHeader = read;
            // A header of 130 gives entryHeader 3 with entryCompressed set, while 20 stays 20 and
            // uncompressed.
            if (read >= 127) {
                entryHeader -= 127;
                entryCompressed = true;
            }
            // The returned length excludes the header byte; an empty entry has no header and keeps
            // the previous entryHeader.
            nLen--;
        }
        return nLen;
    }

    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        // Mode 3 uses the stream's own skip and advances the position by the full count up front;
        // an exception ends the skip early.
        if (streamMode == 3) {
            streamPosition += count;
            try {
                while (count > 0) {
                    count -= (int) resourceStream.skip(count);
                }
                return;
            } catch (Exception exc) {
                return;
            }
        }

        // Other modes read the bytes into a reusable 256-byte scratch buffer and discard them;
        // readBytes advances streamPosition.
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while (count > 256) {
            readBytes(skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readBytes(skipBuffer, 0, count);
        }
    }

    /**
     * Returns 0 to 255, -1 at end of stream, or 0 if the read throws; streamPosition grows by one
     * in every case.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception exc) {
        }
        streamPosition++;
        return value;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readShort() {
        return (readByte() & 255) | ((readByte() & 255) << 8);
    }

    /**
     * Loops because a single read may return fewer bytes than asked; streamPosition grows by the
     * requested length.
     */
    private static int readBytes(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception exc) {
        }
        streamPosition += length;
        return length;
    }

    private static Object loadEntry(int entry) {
        openEntry(entry);
        bytesRead = 0;
        Object value = null;
        if (entryCompressed) {
            byte[] data = decompressEntry(entry);
            value = readObject(new ByteArrayInputStream(data));
        } else {
            // readObject counts what it consumes in bytesRead rather than streamPosition, so the
            // count is added afterwards to keep later seeks right.
            value = readObject(resourceStream);
            streamPosition += bytesRead;
        }
        return value;
    }

    private static void loadRawStrings(String name) {
        // Loaded only once: the current stream is set aside while the table is read from its own
        // resource, then restored.
        if (rawStrings == null) {
            InputStream inputStream = resourceStream;
            int savedPosition = streamPosition;
            resourceStream = openStream(name);
            // Layout: a count byte, then for each string a length byte followed by that many
            // bytes.
            rawStrings = new byte[readByte()][];
            for (int nLen = 0; nLen < rawStrings.length; nLen++) {
                int nLen2 = readByte();
                rawStrings[nLen] = new byte[nLen2];
                readBytes(rawStrings[nLen], 0, rawStrings[nLen].length);
            }
            try {
                resourceStream.close();
            } catch (Exception exc) {
            }
            resourceStream = inputStream;
            streamPosition = savedPosition;
        }
    }

    /**
     * Needs loadRawStrings to have run first; an index past the end or a decoding failure yields
     * an empty string.
     */
    static String getRawString(int index) {
        if (index >= rawStrings.length) {
            return "";
        }
        try {
            return new String(rawStrings[index], "UTF-8");
        } catch (Exception exc) {
            return "";
        }
    }

    /** Range decoder: decodes one bit with the adaptive probability at the given index. */
    private static int decodeBit(int index) {
        // Splits the interval by the probability of a 0 on an 11-bit scale; with probability 1024
        // the lower half decodes as 0.
        long bound = (rangeSize >> 11) * probabilities[index];
        if (rangeCode < bound) {
            rangeSize = bound;
            // After a 0 the probability rises by a thirty-second of its distance to 2048, so 1024
            // becomes 1056.
            probabilities[index] += 2048 - probabilities[index] >> 5;
            // Once the width drops below 1 << 24, another input byte is shifted into the code and
            // the width gains eight bits, keeping precision.
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 255;
                rangeSize <<= 8;
            }
            return 0;
        }
        // A 1 takes the upper part of the interval, so both width and code drop by the bound; the
        // probability then falls by a thirty-second of itself, 1024 becoming 992.
        rangeSize -= bound;
        rangeCode -= bound;
        probabilities[index] -= probabilities[index] >> 5;
        if (rangeSize < 16777216L) {
            rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 255;
            rangeSize <<= 8;
        }
        return 1;
    }

    /**
     * Decodes a bits-wide value through a binary tree, most significant bit first, each node with
     * its own probability at base + node; bits 1, 0, 1 move node 1 to 3, 6 and 13, and 13 - 8
     * gives 5.
     */
    private static int challenge(int base, int bits) {
        int node = 1;
        for (int left = bits; left > 0; left--) {
            node = (node << 1) + decodeBit(base + node);
        }
        return node - (1 << bits);
    }

    /**
     * Two choice bits pick a range: 0 to 7 from a 3-bit tree per posState at base + 2, 8 to 15
     * from a second such set at base + 130, or 16 to 271 from an 8-bit tree at base + 258.
     */
    private static int decodeLength(int base, int posState) {
        int length;
        if (decodeBit(base) == 0) {
            length = challenge(base + 2 + (posState << 3), 3);
        } else if (decodeBit(base + 1) == 0) {
            length = 8 + challenge(base + 130 + (posState << 3), 3);
        } else {
            length = 16 + challenge(base + 258, 8);
        }
        return length;
    }

    /**
     * Walks the same tree as challenge, but the first decoded bit is the least significant: bits
     * 1, 0, 1 give 1 + 4 = 5.
     */
    private static int decodeReverseBits(int base, int bits) {
        int node = 1;
        int result = 0;
        for (int bit = 0; bit < bits; bit++) {
            int decoded = decodeBit(base + node);
            node = (node << 1) + decoded;
            result |= decoded << bit;
        }
        return result;
    }

    static final int getClipX(Graphics graphics, boolean flag) {
        return graphics.getClipX();
    }

    static final int getClipY(Graphics graphics, boolean flag) {
        return graphics.getClipY();
    }

    static final int getClipWidth(Graphics graphics, boolean flag) {
        return graphics.getClipWidth();
    }

    static final int getClipHeight(Graphics graphics, boolean flag) {
        return graphics.getClipHeight();
    }

    static final void clipRect(Graphics graphics, int x, int y, int width, int height, boolean flag) {
        graphics.clipRect(x, y, width, height);
    }

    static final void setClipArea(Graphics graphics, int x, int y, int width, int height, boolean flag) {
        graphics.setClip(x, y, width, height);
    }

    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRectArea(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    static final void drawRectOutline(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    /**
     * The edges are stroked before the interior is filled, both in the current color.
     */
    static final void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        drawLine(graphics, x1, y1, x2, y2);
        drawLine(graphics, x1, y1, x3, y3);
        drawLine(graphics, x3, y3, x2, y2);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final void drawIndexedImage(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean unusedFlag, int transform, int unusedValue, boolean unusedOption) {
        int drawWidth = width;
        int drawHeight = height;
        int scan = scanLength;
        // Bit 4 of transform swaps the axes: with width and scanLength 20 and height 10, the
        // pixels are transformed as 10 by 20 and drawn 10 wide and 20 tall with a scan of 10.
        if (transform != 0) {
            int savedWidth = 0;
            if ((transform & 4) != 0) {
                savedWidth = drawWidth;
                drawWidth = drawHeight;
                drawHeight = scan;
                scan = drawWidth;
            }
            pixels = ImageBuffer.transformPixels(pixels, drawWidth, drawHeight, transform, null);
            if ((transform & 4) != 0) {
                drawHeight = savedWidth;
            }
        }
        // The offset is split into column and row using the scan after any swap; the offscreen
        // target is bounded by w and h, any other by the right and bottom edges of its clip.
        if (graphics == offscreenGraphics) {
            drawClippedRgb(graphics, w, h, pixels, scan, offset % scan, offset / scan, x, y, drawWidth, drawHeight, processAlpha);
        } else {
            drawClippedRgb(graphics, getClipX(graphics, true) + getClipWidth(graphics, true), getClipY(graphics, true) + getClipHeight(graphics, true), pixels, scan, offset % scan, offset / scan, x, y, drawWidth, drawHeight, processAlpha);
        }
    }

    private static void drawClippedRgb(Graphics graphics, int clipWidth, int clipHeight, int[] rgbBuffer, int scanlength, int xOffset, int yOffset, int x, int y, int width, int height, boolean processAlpha) {
        int yOffset2 = yOffset;
        int xOffset2 = xOffset;
        int clipWidth3 = width;
        int clipHeight3 = height;
        int scanlength3 = scanlength;
        int baseOffset = xOffset2 + (yOffset2 * scanlength3);
        // clipWidth and clipHeight act as the right and bottom bounds; an image wholly outside
        // them draws nothing.
        if (x >= clipWidth || x + clipWidth3 <= 0 || y >= clipHeight || y + clipHeight3 <= 0) {
            return;
        }
        // the screen's clip area must also overlap the target bounds
        if (getClipX(screenGraphics, true) >= clipWidth || getClipX(screenGraphics, true) + getClipWidth(screenGraphics, true) <= 0 || getClipY(screenGraphics, true) >= clipHeight || getClipY(screenGraphics, true) + getClipHeight(screenGraphics, true) <= 0) {
            return;
        }
        int startOffset = baseOffset;
        int imageWidth = clipWidth3;
        int imageHeight = clipHeight3;
        int drawX = x;
        int drawY = y;
        // Left overflow is trimmed by moving the start offset into the buffer: x -5 with width 30
        // starts 5 pixels in and draws 25.
        if (drawX <= 0) {
            startOffset -= drawX;
            imageWidth += drawX;
            drawX = 0;
        }
        if (drawX + imageWidth >= clipWidth) {
            imageWidth = clipWidth - drawX;
        }
        // The bottom trim uses the original y before the top trim: y -4, height 250 and bound 240
        // first give 244 rows, then the top trim skips 4 rows to leave 240.
        if (drawY + imageHeight >= clipHeight) {
            imageHeight = clipHeight - drawY;
        }
        if (drawY <= 0) {
            startOffset -= drawY * scanlength3;
            imageHeight += drawY;
            drawY = 0;
        }
        graphics.drawRGB(rgbBuffer, startOffset, scanlength3, drawX, drawY, imageWidth, imageHeight, processAlpha);
    }

    public static final void getImageRgb(Image image, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        image.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

    private static int writeByte(byte[] buffer, int offset, byte value) {
        int oldOffset = offset;
        int oldOffset2 = oldOffset;
        oldOffset2++;
        buffer[oldOffset] = value;
        return oldOffset2;
    }

    /**
     * Low byte first: 0x1234 at offset 4 puts 0x34 at 4 and 0x12 at 5 and returns 6.
     */
    static int writeShort(byte[] buffer, int offset, short value) {
        int oldOffset = offset;
        int oldOffset2 = oldOffset;
        oldOffset2++;
        buffer[oldOffset] = (byte) (value);
        int oldOffset3 = oldOffset2;
        oldOffset2++;
        buffer[oldOffset3] = (byte) (value >>> 8);
        return oldOffset2;
    }

    static int writeInt(byte[] buffer, int offset, int value) {
        int oldOffset = offset;
        int oldOffset2 = oldOffset;
        oldOffset2++;
        buffer[oldOffset] = (byte) (value);
        int oldOffset3 = oldOffset2;
        oldOffset2++;
        buffer[oldOffset3] = (byte) (value >>> 8);
        int oldOffset4 = oldOffset2;
        oldOffset2++;
        buffer[oldOffset4] = (byte) (value >>> 16);
        int oldOffset5 = oldOffset2;
        oldOffset2++;
        buffer[oldOffset5] = (byte) (value >>> 24);
        return oldOffset2;
    }

    /**
     * The short cast sign-extends, so bytes 0xFF, 0xFF give -1.
     */
    static short readShortLE(byte[] buffer, int offset) {
        int oldOffset2 = offset;
        int oldOffset3 = oldOffset2;
        oldOffset2++;
        int oldOffset4 = buffer[oldOffset3] & 255;
        int oldOffset5 = oldOffset2;
        oldOffset2++;
        return (short) (oldOffset4 | ((buffer[oldOffset5] & 255) << 8));
    }

    static int readIntLE(byte[] buffer, int offset) {
        int oldOffset2 = offset;
        int oldOffset3 = oldOffset2;
        oldOffset2++;
        int oldOffset4 = buffer[oldOffset3] & 255;
        int oldOffset5 = oldOffset2;
        oldOffset2++;
        int oldOffset6 = oldOffset4 | ((buffer[oldOffset5] & 255) << 8);
        int oldOffset7 = oldOffset2;
        oldOffset2++;
        int oldOffset8 = oldOffset6 | ((buffer[oldOffset7] & 255) << 16);
        int oldOffset9 = oldOffset2;
        oldOffset2++;
        return oldOffset8 | ((buffer[oldOffset9] & 255) << 24);
    }

    protected static Object load(int fileType) {
        Object value = null;
        try {
            // The pack stream only moves forward; a request before the current offset reopens it
            // from the start.
            if (packStream == null || fileType < packPosition) {
                if (packStream != null) {
                    packStream.close();
                }
                packStream = openResourceStream("/888");
                packPosition = 0;
            }
            // fileType is a byte offset into the pack; available() before and after parsing gives
            // the bytes consumed, so offset 100 with 5000 then 4960 available leaves packPosition
            // at 140.
            packStream.skip(fileType - packPosition);
            int availableSize = packStream.available();
            value = readObject(packStream);
            packPosition = fileType + (availableSize - packStream.available());
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
        return value;
    }

    /**
     * Reads a serialized value: the header's high bits give the element width, the low three bits
     * the kind (byte, short, int array or nested array) and bit 3 whether the count is 16-bit.
     */
    private static Object readObject(InputStream inputStream) {
        Object value = null;
        try {
            int dataInfo = readCountedByte(inputStream);
            int knowledgeType = dataInfo >> 4;
            int valueType = dataInfo & 7;
            // Header 0x12 means 16-bit values into an int array with a one-byte count; 0x2C means
            // a nested byte array with a 16-bit count.
            int valueCount = (dataInfo & 8) != 0 ? readCountedShort(inputStream) : readCountedByte(inputStream);
            switch (valueType) {
                case 0:

                    byte[] byteValues = new byte[valueCount];
                    for (int mapId = 0; mapId < valueCount; mapId++) {
                        byteValues[mapId] = (byte) readCountedByte(inputStream);
                    }
                    value = byteValues;
                    break;

                case 1:

                    short[] shortValues = new short[valueCount];
                    if (knowledgeType == 0) {
                        for (int mapId = 0; mapId < valueCount; mapId++) {
                            shortValues[mapId] = (byte) readCountedByte(inputStream);
                        }
                    } else {
                        for (int mapId = 0; mapId < valueCount; mapId++) {
                            shortValues[mapId] = (short) readCountedShort(inputStream);
                        }
                    }
                    value = shortValues;
                    break;

                case 2:

                    int[] intValues = new int[valueCount];
                    // Widths 0 and 1 give sign-extended bytes and shorts; any larger width reads
                    // full 32-bit values.
                    if (knowledgeType == 0) {
                        for (int mapId = 0; mapId < valueCount; mapId++) {
                            intValues[mapId] = (byte) readCountedByte(inputStream);
                        }
                    } else if (knowledgeType == 1) {
                        for (int mapId = 0; mapId < valueCount; mapId++) {
                            intValues[mapId] = (short) readCountedShort(inputStream);
                        }
                    } else {
                        for (int mapId = 0; mapId < valueCount; mapId++) {
                            intValues[mapId] = readCountedInt(inputStream);
                        }
                    }
                    value = intValues;
                    break;

                default:
                    Object[] objectsIt;
                    // Kinds 3 to 7 are nested: the low two bits pick byte, short or int elements
                    // (2 and 3 both int), and width 2 gives rows of one-dimensional arrays, any
                    // other width two-dimensional ones.
                    switch (valueType & 3) {
                        case 0:
                            if (knowledgeType == 2) {
                                objectsIt = new byte[valueCount][];
                                break;
                            } else {
                                objectsIt = new byte[valueCount][][];
                                break;
                            }

                        case 1:
                            if (knowledgeType == 2) {
                                objectsIt = new short[valueCount][];
                                break;
                            } else {
                                objectsIt = new short[valueCount][][];
                                break;
                            }

                        default:
                            if (knowledgeType == 2) {
                                objectsIt = new int[valueCount][];
                                break;
                            } else {
                                objectsIt = new int[valueCount][][];
                                break;
                            }
                    }
                    // Each element has its own header and is read recursively; a failure inside
                    // one element leaves that element null, while a failure at this level, such as
                    // a -1 count at end of stream, returns null.
                    for (int i = 0; i < valueCount; i++) {
                        objectsIt[i] = readObject(inputStream);
                    }
                    value = objectsIt;
                    break;
            }
        } catch (Exception exc) {
        }
        return value;
    }

    /**
     * The -1 returned at end of stream is passed on but not counted.
     */
    private static int readCountedByte(InputStream inputStream) throws IOException {
        int read = inputStream.read();
        if (read >= 0) {
            bytesRead++;
        }
        return read;
    }

    private static int readCountedShort(InputStream inputStream) throws IOException {
        return readCountedByte(inputStream) & 255 | (readCountedByte(inputStream) & 255) << 8;
    }

    private static int readCountedInt(InputStream inputStream) throws IOException {
        return readCountedByte(inputStream) & 255 | (readCountedByte(inputStream) & 255) << 8
                | ((readCountedByte(inputStream) & 255) << 16 | (readCountedByte(inputStream) & 255) << 24);
    }

    private static int readCountedBytes(InputStream inputStream, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = inputStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception exc) {
        }
        bytesRead += length;
        return length;
    }

    /**
     * Unpacks low byte first; with withLength the last int is the byte count, so {0x44332211, 3}
     * yields 0x11, 0x22, 0x33, and a count above four times the array length returns null.
     */
    private static byte[] intsToBytes(int[] ints, boolean withLength, byte[] buffer) {
        int length = ints.length << 2;
        if (withLength) {
            int storedLength = ints[ints.length - 1];
            if (storedLength > length) {
                return null;
            }
            length = storedLength;
        }
        byte[] bytes = new byte[length];
        for (int index = 0; index < length; index++) {
            bytes[index] = (byte) (ints[index >>> 2] >>> ((index & 3) << 3));
        }
        return bytes;
    }

    /**
     * Five bytes round up to two ints, plus a third holding 5 when withLength is set, which lets
     * intsToBytes recover the exact length.
     */
    private static int[] bytesToInts(byte[] bytes, boolean withLength, int[] buffer) {
        int length = (bytes.length & 3) == 0 ? bytes.length >>> 2 : (bytes.length >>> 2) + 1;
        int[] ints = withLength ? new int[length + 1] : new int[length];
        if (withLength) {
            ints[length] = bytes.length;
        }
        int i = 0;
        int length2 = bytes.length;
        while (i < length2) {
            int oldOffset = i;
            int oldOffset2 = oldOffset;
            oldOffset2 >>>= 2;
            ints[oldOffset2] = ints[oldOffset2] | ((bytes[oldOffset] & 255) << ((i & 3) << 3));
            i++;
        }
        return ints;
    }

    /**
     * Layout: a block number byte, a 32-bit string count, that many end offsets (offset 0 is
     * implied), then the string bytes.
     */
    private static int loadTextBlock(InputStream inputStream) {
        int block = 0;
        try {
            block = readCountedByte(inputStream);
            textBlockCounts[block] = readCountedInt(inputStream);
            // Capped at 1024 because getText addresses strings with a 10-bit index.
            if (textBlockCounts[block] > 1024) {
                textBlockCounts[block] = 1024;
            }
            textBlockOffsets[block] = new int[textBlockCounts[block] + 1];
            for (int i = 1; i < textBlockCounts[block] + 1; i++) {
                textBlockOffsets[block][i] = readCountedInt(inputStream);
            }
            // With offsets 0, 5, 9, 14 the data is 14 bytes and string 1 spans bytes 5 to 8.
            textBlockData[block] = new byte[textBlockOffsets[block][textBlockCounts[block]]];
            readCountedBytes(inputStream, textBlockData[block], 0, textBlockData[block].length);
        } catch (Exception exc) {
        }
        return block;
    }

    /**
     * Handles one-, two- and three-byte sequences, and a malformed or truncated sequence empties
     * the whole result; each char takes at least one byte, so length chars always suffice.
     */
    private static String decodeUtf8(byte[] data, int offset, int length) {
        char[] output = new char[length];
        int oIndex = 0;
        int i = offset;
        int end = offset + length;
        while (i < end) {
            if ((data[i] & 0x80) == 0) {
                output[oIndex++] = (char)(data[i++] & 0x7F);
            } else if ((data[i] & 0xE0) == 0xE0 && i + 2 < end
                    && (data[i + 1] & 0xC0) == 0x80
                    && (data[i + 2] & 0xC0) == 0x80) {
                int ch = ((data[i] & 0x0F) << 12)
                        | ((data[i + 1] & 0x3F) << 6)
                        | (data[i + 2] & 0x3F);
                output[oIndex++] = (char) ch;
                i += 3;
            } else if ((data[i] & 0xC0) == 0xC0 && i + 1 < end
                    && (data[i + 1] & 0xC0) == 0x80) {
                // C3 A9 gives (3 << 6) | 0x29 = 0xE9.
                int ch = ((data[i] & 0x1F) << 6)
                        | (data[i + 1] & 0x3F);
                output[oIndex++] = (char) ch;
                i += 2;
            } else {
                return "";
            }
        }
        return new String(output, 0, oIndex);
    }

    /** Text ids hold the block in the bits above 10 and the index inside the block in the low 10 bits. */
    static String getText(int id) {
        String str = null;
        // Id 2053 is block 2, index 5.
        int block = id >> 10;
        int index = id & 1023;
        if (textBlockStrings != null && textBlockStrings[block] != null) {
            return textBlockStrings[block][index];
        }
        try {
            int len = textBlockOffsets[block][index + 1] - textBlockOffsets[block][index];
            // An empty slice yields null, not an empty string; any failure, such as a block that
            // is not loaded, also returns null.
            if (len == 0) {
                return null;
            }
            if (!textEncoding.equals("UTF-8")) {
                str = new String(textBlockData[block], textBlockOffsets[block][index], len, textEncoding);
            } else {
                str = decodeUtf8(textBlockData[block], textBlockOffsets[block][index], len);
            }
            return str;
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Needs textBlockStrings to be allocated; a block with no strings is left as it is.
     */
    private static void cacheTextBlock(int block) {
        if (textBlockCounts[block] == 0) {
            return;
        }
        String[] strArr = new String[textBlockCounts[block]];
        int nS = block << 10;
        for (int nS2 = 0; nS2 < textBlockCounts[block]; nS2++) {
            strArr[nS2] = getText(nS2 + nS);
        }
        // Assigned only after the loop, since getText would otherwise read the still-empty cache
        // instead of the raw bytes.
        textBlockStrings[block] = strArr;
        textBlockOffsets[block] = null;
        textBlockData[block] = null;
        System.gc();
    }

    /**
     * Clears the decoded strings, raw data and count of the slot's block and marks the slot -1; a
     * free slot or a missing slot table does nothing.
     */
    private static void releaseTextBlock(int slot) {
        if (textBlockSlots != null && textBlockSlots[slot] != -1) {
            int stringId = textBlockSlots[slot];
            if (textBlockStrings[stringId] != null) {
                for (int it = 0; it < textBlockCounts[stringId]; it++) {
                    textBlockStrings[stringId][it] = null;
                }
                textBlockStrings[stringId] = null;
            }
            textBlockOffsets[stringId] = null;
            textBlockData[stringId] = null;
            textBlockCounts[stringId] = 0;
            textBlockSlots[slot] = -1;
        }
    }

    /**
     * Groups digits in threes with a separator chosen by type; values under 1000 and unknown types
     * are returned unchanged.
     */
    private static String formatNumber(int value, int type) {
        String space = " ";
        if (value < 1000) {
            return "" + value;
        }
        String separator = "";
        switch (type) {
            case 0:
            case 7:
            case 8:
            case 9:
            case 15:
            case 17:
                separator = ",";
                break;
            case 1:
            case 3:
            case 5:
            case 16:
                separator = ".";
                break;
            // A space is used only from five digits up, so 1234 stays 1234 while 12345 becomes 12
            // 345.
            case 2:
            case 4:
            case 6:
            case 10:
                if (value >= 10000) {
                    separator = space;
                }
                break;
            case 11:
            case 14:
                if (value >= 10000) {
                    separator = ".";
                }
                break;
            case 12:
            case 13:
                separator = space;
                break;
            default:
                return "" + value;
        }

        String result = "";
        int modulus = value % 1000;
        if (modulus < 0) {
            modulus = -modulus;
        }
        int quotient = value / 1000;

        // Builds from the lowest group up, padding each to three digits: 1234567 with a comma
        // gives 567, then ,567, then 234,567, and finally 1,234,567.
        while (modulus != 0 || quotient != 0) {
            if (modulus < 10) {
                result = "00" + (modulus < 0 ? -modulus : modulus) + result;
            } else if (modulus < 100) {
                result = "0" + (modulus < 0 ? -modulus : modulus) + result;
            } else {
                result = (modulus < 0 ? -modulus : modulus) + result;
            }

            modulus = quotient % 1000;
            quotient /= 1000;

            // When no higher group is left, the top group is added unpadded and modulus is zeroed
            // to end the loop; 1005 with an empty separator gives 005, then 1005.
            if (quotient != 0) {
                result = separator + result;
            } else if (modulus != 0) {
                result = modulus + separator + result;
                modulus = 0;
            }
        }

        return result;
    }
}
