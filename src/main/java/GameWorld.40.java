/*
 * Holds the game canvas's shared static state and the drawing and storage helpers that work on it.
 * Persistent data goes through one record store: each read or write opens it, uses record 1 and
 * closes it again, with XXTEA applied whenever a key is given. Drawing builds on a one-slot cache
 * of solid 36×36 tiles and on drawScaledRgb, which scales, mirrors and alpha-blends ARGB pixels
 * band by band. The bitmask in bonus chooses the drawing path, and its bits are changed through
 * setFlag and clearFlag. Sizes and settings are shared through static fields, so callers must run
 * these helpers from one thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
    private static int[] palette;
    /**
     * Also holds the game canvas's shared static state and its drawing and storage helpers.
     */
    public static int score;
    private static int bufferSize;
    private static byte[] levelData4;
    private static int[][] attackDamage;
    private static boolean dirty3;
    private static int[][] animTable;
    private static SpriteSheet backgroundSprite;
    public static Graphics screenGraphics = null;
    /**
     * Only open while a read or write is running; closeStore sets it back to null.
     */
    private static RecordStore recordStore;
    /**
     * Slot in images that drawTiledRect draws; cacheTileImage sets it.
     */
    private static int currentImageIndex;
    /**
     * colorIndices, frames and images are parallel arrays of length 1, so only one tile colour is
     * cached at a time.
     */
    private static int[] colorIndices;
    private static int[][] frames;
    private static Image[] images;
    /**
     * Bitmask of drawing modes: drawScaledRgb tests bits of it, and setFlag and clearFlag change
     * them.
     */
    static int bonus;
    /**
     * Per-mode settings; rows 12 and 13 hold the alpha mode, the alpha or scale values, and the
     * fallbacks read by getSettingOrThird and getSettingOrFourth.
     */
    static int[][] rules;
    /**
     * Records whether the last draw call asked for alpha handling or ran applyAlpha.
     */
    static boolean alphaApplied;
    /**
     * coins, fuel, ammo2 and scaledHeight publish the sizes of the last drawScaledRgb call; coins
     * and ammo2 also serve as swap temporaries when width and height trade places.
     */
    static int coins;
    static int ammo2;
    static int fuel;
    static int scaledHeight;
    /**
     * Mirrors bits 0–4 of bonus.
     */
    private static int hudX2;

    /**
     * Any failure to close is ignored, and the field is always reset, so the next openStore starts
     * fresh.
     */
    private static void closeStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        recordStore = null;
    }

    /**
     * Passing true creates the store when it does not exist yet, so a first read finds zero
     * records instead of failing.
     */
    private static void openStore(String storeName) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(storeName, true);
    }

    /**
     * The bytes of defaultValue become the decryption key; a null or empty string gives a null
     * key, so the stored bytes are returned unchanged.
     */
    private static byte[] loadRecordDefault(String storeName, String defaultValue) {
        byte[] defaultBytes = null;
        if (!"".equals(defaultValue) && defaultValue != null) {
            defaultBytes = defaultValue.getBytes();
        }
        return readEncryptedRecord(storeName, defaultBytes);
    }

    /**
     * Returns record 1 of the store, decrypted with defaultValue as the key when one is given.
     * Returns null when the store is empty or cannot be read.
     */
    private static byte[] readEncryptedRecord(String storeName, byte[] defaultValue) {
        byte[] recordData = null;
        try {
            openStore(storeName);
            if (recordStore.getNumRecords() > 0) {
                recordData = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            recordData = null;
        }

        // A null key or an empty record skips decryption and returns the raw bytes.
        if (defaultValue != null && recordData != null && recordData.length != 0) {
            // XXTEA decryption of the stored record
            int[] ints = bytesToInts(recordData, false, null);
            int[] keyInts = bytesToInts(defaultValue, false, null);
            int n = ints.length - 1;
            // The cipher needs at least two ints. Shorter data is only converted back to bytes.
            if (n >= 1) {
                // Short keys are padded with zero ints up to 128 bits.
                if (keyInts.length < 4) {
                    int[] paddedKey = new int[4];
                    System.arraycopy(keyInts, 0, paddedKey, 0, keyInts.length);
                    keyInts = paddedKey;
                }

                int delta = -1640531527;
                // Same round count as encryption: two ints give 6 + 52/2 = 32 rounds, ten ints
                // give 6 + 52/10 = 11 rounds.
                int rounds = 6 + 52 / (n + 1);
                // Starts from the last round's sum and subtracts delta each pass until it reaches
                // zero, which undoes the encryption rounds in reverse order.
                int sum = rounds * delta;
                int z = ints[0];
                int p = 0;

                while (sum != 0) {
                    int keyIndex = sum >>> 2 & 3;

                    for (p = n; p > 0; p--) {
                        int y = ints[p - 1];
                        z = ints[p] -= (y >>> 5 ^ z << 2) + (y << 4 ^ z >>> 3) ^ (sum ^ z) + (y ^ keyInts[p & 3 ^ keyIndex]);
                    }

                    // After the loop p is 0, so this step undoes the wrap-around from ints[n] to
                    // ints[0].
                    int y = ints[n];
                    z = ints[p] -= (y >>> 5 ^ z << 2) + (y << 4 ^ z >>> 3) ^ (sum ^ z) + (y ^ keyInts[p & 3 ^ keyIndex]);
                    sum -= delta;
                }
            }

            recordData = intsToBytes(ints, true, null);
        }

        // The store is closed on every path, including after a read error.
        closeStore();
        return recordData;
    }

    /**
     * Writes data into record 1, replacing it if it exists. When defaultValue is non-null, it is
     * used as the key and the whole array is encrypted first.
     */
    private static void writeEncryptedRecord(String storeName, byte[] data, int offset, int len, byte[] defaultValue) {
        if (defaultValue != null) {
            // An empty array is stored as is, with length 0.
            if (data.length != 0) {
                // XXTEA encryption before storing
                int[] ints = bytesToInts(data, true, null);
                int[] keyInts = bytesToInts(defaultValue, false, null);
                int n = ints.length - 1;
                if (n >= 1) {
                    if (keyInts.length < 4) {
                        int[] paddedKey = new int[4];
                        System.arraycopy(keyInts, 0, paddedKey, 0, keyInts.length);
                        keyInts = paddedKey;
                    }

                    int delta = -1640531527;
                    int sum = 0;
                    // With three ints, n is 2 and this gives 6 + 52/3 = 23 rounds.
                    int rounds = 6 + 52 / (n + 1);
                    int y = ints[n];

                    while (rounds-- > 0) {
                        sum += delta;
                        int keyIndex = sum >>> 2 & 3;

                        int z;
                        for (z = 0; z < n; z++) {
                            int y0 = ints[z + 1];
                            y = ints[z] += (y >>> 5 ^ y0 << 2) + (y0 >>> 3 ^ y << 4) ^ (sum ^ y0) + (y ^ keyInts[z & 3 ^ keyIndex]);
                        }

                        int y0 = ints[0];
                        // The loop leaves z equal to n, so the key index for the last element uses
                        // n & 3.
                        y = ints[n] += (y >>> 5 ^ y0 << 2) + (y0 >>> 3 ^ y << 4) ^ (sum ^ y0) + (y ^ keyInts[z & 3 ^ keyIndex]);
                    }
                }

                byte[] encrypted = intsToBytes(ints, false, null);
                data = encrypted;
            }
            // With a key, the stored length is the full encrypted array, whatever len was passed
            // in.
            len = data.length;
        }

        // Write errors are swallowed, so a caller cannot tell whether the save worked.
        try {
            openStore(storeName);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, offset, len);
            } else {
                recordStore.addRecord(data, offset, len);
            }
        } catch (RecordStoreException e) {
        }

        closeStore();
    }

    /**
     * Makes tile the current image for drawTiledRect. When the value is not already in the single
     * cache slot, slot 0 is rebuilt as a 36×36 image filled with tile as its ARGB colour.
     */
    public static void cacheTileImage(int tile) {
        int imageIndex = -1;
        if (colorIndices == null) {
            colorIndices = new int[1];
            frames = new int[1][];
            images = new Image[1];
        }

        for (int i = 0; i < colorIndices.length; i++) {
            if (colorIndices[i] == tile) {
                imageIndex = i;
                break;
            }
        }

        if (imageIndex == -1 || images == null) {
            currentImageIndex++;
            imageIndex = 0;
            colorIndices[imageIndex] = tile;
            // Uses the shared SpriteSheet.defaultFrame buffer when one exists, so that buffer's
            // contents are overwritten with the fill colour.
            frames[imageIndex] = SpriteSheet.defaultFrame;
            if (frames[imageIndex] == null) {
                frames[imageIndex] = new int[1296];
            }

            // i is decremented in the body before the update stores into it, so indices 1295 down
            // to 0 are filled.
            for (int i = 1296; i > 0; frames[imageIndex][i] = tile) {
                i--;
            }

            // true keeps the alpha byte of tile, so a colour with zero alpha gives a transparent
            // tile.
            images[imageIndex] = Image.createRGBImage(frames[imageIndex], 36, 36, true);
        }

        currentImageIndex = imageIndex;
    }

    /**
     * Fills the part of the rectangle inside the current clip with copies of the current 36-pixel
     * tile. The caller's clip is restored afterwards.
     */
    public static void drawTiledRect(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Intersects the rectangle with the clip. For example, x=10, width=100 and clip 0..50 give
        // left=10 and visibleWidth=40.
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
        int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
        if (visibleWidth > 0 && visibleHeight > 0) {
            setClipArea(graphics, left, top, visibleWidth, visibleHeight, true);

            // The tile grid starts at the visible corner, not at x,y, so a clipped rectangle
            // shifts the pattern.
            for (int tileX = left; tileX < left + visibleWidth; tileX += 36) {
                for (int tileY = top; tileY < top + visibleHeight; tileY += 36) {
                    try {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Drawing failures are
                        // swallowed per tile.
                        graphics.drawImage(images[currentImageIndex], tileX, tileY, 20);
                    } catch (Exception e) {
                    }
                }
            }

            setClipArea(graphics, clipX, clipY, clipWidth, clipHeight, true);
        }
    }

    /**
     * Writes pixelCount pixels into targetPixels and returns it. Because each index is read before
     * it is written, source and target may be the same array.
     */
    private static final int[] applyAlpha(int[] sourcePixels, int[] targetPixels, int pixelCount, int alpha, boolean flag, boolean flag2) {
        // Clamps alpha to 0..255 first, so out-of-range values cannot leak into the colour bits.
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }

        int alphaByte = alpha & 0xff;
        // Scales each pixel's own alpha by alpha/256. With alpha 255, a pixel of alpha 255 becomes
        // 254, because of the shift by 8.
        if (flag2) {
            while (pixelCount > 0) {
                pixelCount--;
                int srcAlpha = sourcePixels[pixelCount] >>> 24;
                if (srcAlpha != 0) {
                    srcAlpha = srcAlpha * alphaByte >> 8;
                    srcAlpha &= 0xff;
                    targetPixels[pixelCount] = srcAlpha << 24 | sourcePixels[pixelCount] & 0xffffff;
                } else {
                    targetPixels[pixelCount] = 0;
                }
            }
        } else if (flag) {
            int alphaBits = alphaByte << 24;
            while (pixelCount > 0) {
                pixelCount--;
                if ((sourcePixels[pixelCount] & 0xff000000) != 0) {
                    targetPixels[pixelCount] = alphaBits | sourcePixels[pixelCount] & 0xffffff;
                } else {
                    targetPixels[pixelCount] = 0;
                }
            }
        } else {
            // Replaces the alpha of every pixel, including transparent ones, so hidden areas
            // become visible.
            int alphaBits = alphaByte << 24;
            while (pixelCount > 0) {
                pixelCount--;
                targetPixels[pixelCount] = alphaBits | sourcePixels[pixelCount] & 0xffffff;
            }
        }

        alphaApplied = true;
        return targetPixels;
    }

    /**
     * Passes the pixels to drawIndexedImage with the same fixed extra arguments on every call.
     */
    private static final void drawArgbPixels(Graphics graphics, int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        drawIndexedImage(graphics, pixels, 0, scanlength, x, y, width, height, processAlpha, true, 0, -1, true);
    }

    /**
     * Only cases 12, 13 and 16 write anything, and rules must already hold rows long enough for
     * those indices.
     */
    private static void applyDefaults(int index) {
        switch (index) {
            case 0:
                return;
            case 1:
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 14:
            case 15:
            default:
                break;
            case 9:
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
                rules[12][0] = -1;
                rules[12][1] = 0xff;
                return;
            case 13:
                // In row 13, -1 in slots 0 and 2 leaves the alpha mode to the caller and chooses
                // the unfaded path in drawScaledRgb. The 100s mean 100% scale.
                rules[13][0] = -1;
                rules[13][1] = 100;
                rules[13][2] = -1;
                rules[13][3] = 100;
                rules[13][4] = 100;
                break;
            case 16:
                rules[16][0] = 0;
        }
    }

    /**
     * Sets bit index of bonus. The second parameter is not read.
     */
    final static void setFlag(int index, boolean mutuallyExclusive) {
        bonus |= 1 << index;
        // For an index whose bit is in 0x9ff, the other bits of 0–8 and 11 of bonus are then cleared.
        if ((1 << index & 0x9ff) != 0) {
            bonus &= 0xfffff600 | 1 << index;
        }

        // Bits 0–4 are also mirrored into hudX2.
        if (((1 << index) & 0x1f) != 0) {
            hudX2 |= 1 << index;
        }
    }

    final static void clearFlag(int index, boolean unused) {
        bonus &= ~(1 << index);
        if (((1 << index) & 0x1f) != 0) {
            hudX2 &= ~(1 << index);
        }
    }

    /**
     * The value 100 in rules[13][1] means "use the per-axis value". For example, [1]=150 returns
     * 150, while [1]=100 with [3]=80 returns 80. Used as the horizontal scale percentage.
     */
    final static int getSettingOrThird() {
        int value = rules[13][1];
        return value != 100 ? value : rules[13][3];
    }

    /**
     * Vertical counterpart of getSettingOrThird, falling back to rules[13][4].
     */
    final static int getSettingOrFourth() {
        int value = rules[13][1];
        return value != 100 ? value : rules[13][4];
    }

    /**
     * Writes all three slots, so both axes return the same value afterwards.
     */
    final static void setSetting(int value) {
        rules[13][1] = value;
        rules[13][3] = value;
        rules[13][4] = value;
    }

    /**
     * Transforms, scales and alpha-adjusts width×height ARGB pixels, depending on the bits of
     * bonus. With drawNow it draws them and returns null; otherwise it returns the filled buffer.
     * When the image is larger than one band, that buffer holds only the last band written.
     */
    final static int[] drawScaledRgb(Graphics graphics, int[] rgbData, int x, int y, int width, int height,
                                     int drawMode, boolean applyAlpha, boolean useAlpha, boolean drawNow) {
        alphaApplied = applyAlpha;
        // Publishes the unscaled size first. The scaling path later overwrites fuel and
        // scaledHeight with the scaled size.
        coins = fuel = width;
        ammo2 = scaledHeight = height;

        if ((bonus & 22016) != 0) {
            // Bit 4 of drawMode swaps the axes, so width and height trade places before the
            // transform.
            if ((drawMode & 4) != 0) {
                coins = height;
                ammo2 = width;
                width = coins;
                height = ammo2;
            }

            rgbData = SpriteSheet.transformPixels(rgbData, width, height, drawMode, null);
        }

        int[] out = SpriteSheet.fitPixels(rgbData, width, height);
        if ((bonus & 8192) != 0) {
            int alphaMode = rules[13][0];
            // An alpha mode of 1 forces false and 2 forces true; any other value, such as the
            // default -1, keeps the caller's useAlpha.
            boolean hardEdge = alphaMode == 1 ? false : alphaMode == 2 ? true : useAlpha;

            int scaleW = getSettingOrThird();
            int scaleH = getSettingOrFourth();
            int alpha = rules[13][2];
            int transformedWidth = width;
            int transformedHeight = height;
            int outOffset = 0;
            // The mirror bit 1 is dropped here and applied later, while sampling. When bit 4 is
            // set, the whole mode goes to transformPixels and no mirroring happens while sampling.
            int transformed2 = drawMode & ~1;
            if ((drawMode & 4) != 0) {
                transformed2 = drawMode;
                drawMode = 0;
            }

            if (transformed2 != 0) {
                if ((transformed2 & 4) != 0) {
                    coins = transformedHeight;
                    ammo2 = transformedWidth;
                    transformedWidth = coins;
                    transformedHeight = ammo2;
                }

                rgbData = SpriteSheet.transformPixels(rgbData, transformedWidth, transformedHeight, transformed2, null);
                out = SpriteSheet.fitPixels(rgbData, transformedWidth, transformedHeight);
            }

            // scaled size in percent, rounded up
            int targetWidth = transformedWidth * scaleW / 100 + (transformedWidth * scaleW % 100 != 0 ? 1 : 0);
            // Example: a height of 35 at 150% gives 5250/100 = 52 with a remainder, so 53 rows.
            int targetHeight = transformedHeight * scaleH / 100 + (transformedHeight * scaleH % 100 != 0 ? 1 : 0);
            fuel = targetWidth;
            scaledHeight = targetHeight;
            if (targetWidth > 0 && targetHeight > 0) {
                // 8.8 fixed-point source steps per target pixel
                int colStep = (transformedWidth << 8) / targetWidth;
                // Example: 35 source rows over 53 target rows gives (35<<8)/53 = 169, about 0.66
                // of a source row per target row.
                int rowStep = (transformedHeight << 8) / targetHeight;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int clippedWidth = targetWidth;
                int srcColumn = 0;
                int maxColumn = targetWidth;
                int targetRow = 0;
                // Left clipping skips target columns: srcColumn counts the skipped ones, and x
                // moves to the clip edge.
                if (x < clipX) {
                    targetWidth -= clipX - x;
                    if (targetWidth <= 0) {
                        return null;
                    }

                    srcColumn = clipX - x;
                    x = clipX;
                }

                if (y < clipY) {
                    targetHeight -= clipY - y;
                    if (targetHeight <= 0) {
                        return null;
                    }

                    targetRow = clipY - y;
                    y = clipY;
                }

                // Right clipping ends the column range at maxColumn. Without it, maxColumn stays
                // the full scaled width.
                if (x + targetWidth > clipX + clipWidth) {
                    targetWidth = clipX + clipWidth - x;
                    if (targetWidth <= 0) {
                        return null;
                    }

                    maxColumn = srcColumn + targetWidth;
                }

                if (y + targetHeight > clipY + clipHeight) {
                    targetHeight = clipY + clipHeight - y;
                    if (targetHeight <= 0) {
                        return null;
                    }
                }

                // rows that fit into the output buffer at once
                int maxBand = out.length / targetWidth;
                if (maxBand <= 0) {
                    return null;
                }

                // out is reused for each band of maxBand rows, which is drawn once it is full.
                int rowsLeft = maxBand;
                int currentBand = y;
                // A negative alpha copies pixels unchanged and fills from the bottom row up.
                if (alpha < 0) {
                    // bands are filled bottom-up, each row right to left
                    int bandSize = maxBand * targetWidth;
                    int targetOffset;
                    int xStep;
                    // The row is written right to left, so starting at the leftmost kept column
                    // and stepping forward mirrors it. Starting at maxColumn-1 and stepping back
                    // keeps the normal orientation.
                    if ((drawMode & 1) != 0) {
                        targetOffset = (clippedWidth - maxColumn) * colStep;
                        xStep = colStep;
                    } else {
                        targetOffset = (maxColumn - 1) * colStep;
                        xStep = -colStep;
                    }

                    // The first band drawn, at the bottom, takes the leftover rows so that every
                    // later band is full. For example, 10 rows with maxBand 4 are drawn as rows
                    // 8–9, then 4–7, then 0–3.
                    int bandHeight = targetHeight - targetHeight / maxBand * maxBand;
                    if (bandHeight == 0) {
                        bandHeight = maxBand;
                    }

                    int fullyDrawn = bandHeight;
                    outOffset = bandHeight * targetWidth;
                    currentBand = y + targetHeight - bandHeight;
                    int row = targetHeight;
                    // The cursor is decremented before each use, so the first row sampled is the
                    // last visible target row.
                    int rowCursor = (targetHeight + targetRow) * rowStep;
                    while (--row >= 0) {
                        // The source row index times transformedWidth is shifted into 8.8 form, so
                        // adding the fixed-point x and shifting back by 8 gives the array index.
                        int sampleI = (((rowCursor -= rowStep) >> 8) * transformedWidth << 8) + targetOffset;
                        int column = maxColumn;
                        while (--column >= srcColumn) {
                            outOffset--;
                            out[outOffset] = rgbData[sampleI >> 8];
                            sampleI += xStep;
                        }

                        if (--bandHeight == 0) {
                            if (drawNow) {
                                // This branch passes applyAlpha through, while the other branches
                                // always pass true.
                                drawArgbPixels(graphics, out, 0, targetWidth, x, currentBand, targetWidth, fullyDrawn, applyAlpha);
                            }

                            fullyDrawn = maxBand;
                            currentBand -= maxBand;
                            bandHeight = maxBand;
                            // Bands are filled from the end of the buffer, so each new full band
                            // starts writing at bandSize.
                            outOffset = bandSize;
                        }
                    }
                } else {
                    int startX;
                    int stepX;
                    // Top-down filling: a mirrored row starts at the rightmost kept source column
                    // and steps left.
                    if ((drawMode & 1) != 0) {
                        startX = (clippedWidth - srcColumn - 1) * colStep;
                        stepX = -colStep;
                    } else {
                        startX = srcColumn * colStep;
                        stepX = colStep;
                    }

                    // Sets the given alpha on every sampled pixel, including transparent ones.
                    if (!hardEdge && !applyAlpha) {
                        int alphaBits = (alpha & 255) << 24;
                        int row = 0;
                        int rowCursor = targetRow * rowStep;
                        while (row < targetHeight) {
                            int rowBase = (rowCursor >> 8) * transformedWidth;
                            int column = 0;
                            int colCursor = startX;
                            while (column < targetWidth) {
                                out[outOffset++] = alphaBits | rgbData[rowBase + (colCursor >> 8)] & 0xffffff;
                                column++;
                                colCursor += stepX;
                            }

                            if (--rowsLeft == 0) {
                                if (drawNow) {
                                    drawArgbPixels(graphics, out, 0, targetWidth, x, currentBand, targetWidth, maxBand, true);
                                }

                                currentBand += maxBand;
                                rowsLeft = maxBand;
                                outOffset = 0;
                            }

                            row++;
                            rowCursor += rowStep;
                        }
                    } else if (!hardEdge && applyAlpha) {
                        int alphaBits = (alpha & 255) << 24;
                        int row = 0;
                        int rowCursor = targetRow * rowStep;
                        while (row < targetHeight) {
                            int rowBase = (rowCursor >> 8) * transformedWidth;
                            int column = 0;
                            int colCursor = startX;
                            while (column < targetWidth) {
                                int color = rgbData[rowBase + (colCursor >> 8)] & 0xffffff;
                                // magenta and black count as transparent
                                if (color != 16711935 && color != 0) {
                                    out[outOffset++] = alphaBits | color;
                                } else {
                                    out[outOffset++] = 0;
                                }

                                column++;
                                colCursor += stepX;
                            }

                            if (--rowsLeft == 0) {
                                if (drawNow) {
                                    drawArgbPixels(graphics, out, 0, targetWidth, x, currentBand, targetWidth, maxBand, true);
                                }

                                currentBand += maxBand;
                                rowsLeft = maxBand;
                                outOffset = 0;
                            }

                            row++;
                            rowCursor += rowStep;
                        }
                    } else {
                        int row = 0;
                        int rowCursor = targetRow * rowStep;
                        while (row < targetHeight) {
                            int rowBase = (rowCursor >> 8) * transformedWidth;
                            int column = 0;
                            int colCursor = startX;
                            while (column < targetWidth) {
                                int sampleI = rowBase + (colCursor >> 8);
                                int sourceAlpha = rgbData[sampleI];
                                sourceAlpha >>>= 24;
                                sourceAlpha = sourceAlpha * alpha >> 8;
                                sourceAlpha &= 255;
                                out[outOffset++] = sourceAlpha << 24 | rgbData[sampleI] & 0xffffff;
                                column++;
                                colCursor += stepX;
                            }

                            if (--rowsLeft == 0) {
                                if (drawNow) {
                                    drawArgbPixels(graphics, out, 0, targetWidth, x, currentBand, targetWidth, maxBand, true);
                                }

                                currentBand += maxBand;
                                rowsLeft = maxBand;
                                outOffset = 0;
                            }

                            row++;
                            rowCursor += rowStep;
                        }
                    }

                    // Draws a last, partly filled band of maxBand - rowsLeft rows. The bottom-up
                    // branch needs no such step, because its short band comes first.
                    if (drawNow && rowsLeft != maxBand) {
                        drawArgbPixels(graphics, out, 0, targetWidth, x, currentBand, targetWidth, maxBand - rowsLeft, true);
                    }
                }

                if (drawNow) {
                    return null;
                }

                return out;
            }

            return null;
        }

        // Either of these bits turns the call into a no-op that returns null.
        if ((bonus & 131072) != 0 || (bonus & 65536) != 0) {
            return null;
        }

        if ((bonus & 4096) != 0) {
            int alphaMode = rules[12][0];
            boolean hardEdge = alphaMode == 1 ? false : alphaMode == 2 ? true : useAlpha;

            // Argument order: applyAlpha selects keeping transparent pixels transparent, and
            // hardEdge selects scaling each pixel's own alpha.
            return applyAlpha(rgbData, out, width * height, rules[12][1], applyAlpha, hardEdge);
        }

        return null;
    }

    /**
     * Draws on screenGraphics, which starts as null and must be set before this is called.
     */
    public static void drawRegion(int x, int y, int width, int height, int color1, int color2, int count) {
        fillGradient(screenGraphics, x, y, width, height, color1, color2, count);
    }
}
