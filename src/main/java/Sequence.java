import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet that is also a font. It holds placeholder frames (plain coloured rectangles),
 * animations over those frames, palettes, and a system font for text.
 *
 * Data: one pack entry, as returned by BaseCanvas.readBytes(index) (the entry's header byte is
 * already stripped); load(data, 0) reads it from the given offset. All numbers are little-endian.
 *
 *   u8  P                    palettes, 1 to 32
 *   u8  C                    colours per palette, at least 1
 *   P*C x u32 colour         0xAARRGGBB, so the bytes are B, G, R, A; colour c of palette p is
 *                            entry p*C+c; alpha 0 hides what uses it
 *   u8  fontSize             0 small, 1 medium, 2 large (system font for all text of this sheet)
 *   u8  fontStyle            MIDP style bits: 0 plain, 1 bold, 2 italic, 4 underlined
 *   u16 F                    frames, 1 to 1024
 *   F x { u8 colour; s16 width; s16 height; s16 anchorX; s16 anchorY }   (9 bytes each)
 *                            drawn at x,y a frame fills (x-anchorX, y-anchorY, width, height)
 *                            with colour number `colour` of the current palette, with a
 *                            1-pixel border of half that brightness
 *   u16 A                    animations, at least 1
 *   A x { u8 N (at least 1); N x { u16 frame; u8 duration; s8 dx; s8 dy } }   (5 bytes a step)
 *                            duration is in ticks (callers scale it by their tick length);
 *                            dx, dy move the frame
 *
 * applyPalette(short[]) later replaces the colours with ARGB4444 shorts (0xARGB), C per palette.
 * Frame, animation, step and palette indices wrap around their counts, so a short placeholder
 * sheet answers every id the code asks for. Text takes colour 0 of the current palette.
 * Flags bit 0 mirrors a frame horizontally and bit 1 vertically, around the draw point.
 * Text anchors are the MIDP Graphics ones (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP,
 * 32 BOTTOM, 64 BASELINE, treated as BOTTOM); each line of a text is aligned on its own.
 * A line table (splitLines) is short[1 + 2n]: [0] = n, then start and end of every line.
 */
final class Sequence {
    // image pools: per pool, the key (palette << 10 | frame) and the sheet of each cached image
    static short[][] keys;
    static Sequence[][] handles;
    private static int[] poolNext;

    // characters of the char[] that drawChars draws
    static int charRangeStart;
    static int charRangeLength;

    // results of the last measureText
    private static int lastTextWidth;
    private static int lastTextHeight;
    private static int lineHeight;

    private int paletteCount;
    private int colourCount;
    private int[] colours;
    private int palette;
    private int savedPalette;
    private Font font;

    private int frameCount;
    private byte[] frameColour;
    private short[] frameWidth;
    private short[] frameHeight;
    private short[] anchorX;
    private short[] anchorY;

    private short[][] animFrames;
    private byte[][] animDurations;
    private byte[][] animDx;
    private byte[][] animDy;

    // rendered frames, index palette * frameCount + frame
    private Image[] images;
    private int pool = -1;
    private boolean acquired;

    static void init() {
        keys = new short[3][0];
        handles = new Sequence[3][0];
        poolNext = new int[3];
    }

    static void setPoolSize(int index, int size) {
        keys[index] = new short[size];
        for (int i = 0; i < size; i++) {
            keys[index][i] = -1;
        }
        handles[index] = new Sequence[size];
        poolNext[index] = 0;
    }

    /** Drops every image held in pool index. */
    static void releaseChannel(int index) {
        for (int i = 0; i < keys[index].length; i++) {
            if (handles[index][i] != null) {
                handles[index][i].release(keys[index][i] >> 10, keys[index][i] & 0x3FF);
                handles[index][i] = null;
            }
            keys[index][i] = -1;
        }
        poolNext[index] = 0;
    }

    /**
     * Returns pixels transformed by bit 0 (mirror x), bit 1 (mirror y) and bit 2 (swap axes).
     * width and height are those of the result; with bit 2 the source is height wide.
     */
    static int[] transformPixels(int[] pixels, int width, int height, int transform) {
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = (transform & 1) != 0 ? width - 1 - x : x;
                int sy = (transform & 2) != 0 ? height - 1 - y : y;
                out[y * width + x] = (transform & 4) != 0 ? pixels[sx * height + sy] : pixels[sy * width + sx];
            }
        }
        return out;
    }

    static void setCharRange(int start, int length) {
        charRangeStart = start;
        charRangeLength = length;
    }

    static int getLastTextWidth() {
        return lastTextWidth;
    }

    static int getTextHeight() {
        return lastTextHeight;
    }

    static int getLineHeight() {
        return lineHeight;
    }

    final void load(byte[] data, int offset) {
        int p = offset;
        paletteCount = data[p++] & 0xFF;
        colourCount = data[p++] & 0xFF;
        colours = new int[paletteCount * colourCount];
        for (int i = 0; i < colours.length; i++, p += 4) {
            colours[i] = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF) << 16 | data[p + 3] << 24;
        }
        int size = data[p++];
        font = Font.getFont(Font.FACE_SYSTEM, data[p++], size == 0 ? Font.SIZE_SMALL : size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        frameCount = readShort(data, p);
        p += 2;
        frameColour = new byte[frameCount];
        frameWidth = new short[frameCount];
        frameHeight = new short[frameCount];
        anchorX = new short[frameCount];
        anchorY = new short[frameCount];
        for (int i = 0; i < frameCount; i++, p += 9) {
            frameColour[i] = data[p];
            frameWidth[i] = (short) readShort(data, p + 1);
            frameHeight[i] = (short) readShort(data, p + 3);
            anchorX[i] = (short) readShort(data, p + 5);
            anchorY[i] = (short) readShort(data, p + 7);
        }
        int animCount = readShort(data, p);
        p += 2;
        animFrames = new short[animCount][];
        animDurations = new byte[animCount][];
        animDx = new byte[animCount][];
        animDy = new byte[animCount][];
        for (int i = 0; i < animCount; i++) {
            int steps = data[p++] & 0xFF;
            animFrames[i] = new short[steps];
            animDurations[i] = new byte[steps];
            animDx[i] = new byte[steps];
            animDy[i] = new byte[steps];
            for (int j = 0; j < steps; j++, p += 5) {
                animFrames[i][j] = (short) readShort(data, p);
                animDurations[i][j] = data[p + 2];
                animDx[i][j] = data[p + 3];
                animDy[i][j] = data[p + 4];
            }
        }
        palette = 0;
        savedPalette = 0;
        images = null;
    }

    private static int readShort(byte[] data, int p) {
        return (data[p] & 0xFF) | data[p + 1] << 8;
    }

    private static int wrap(int index, int count) {
        return (index % count + count) % count;
    }

    /** Selects the image pool (0, 1 or 2) that holds this sheet's frame images. */
    final void setPlayType(int index) {
        pool = index;
    }

    /** Keeps this sheet's images outside the pools until release(). */
    final void acquire() {
        acquired = true;
    }

    /** Drops all of this sheet's images. */
    final void release() {
        images = null;
        acquired = false;
    }

    /** Drops the image of one frame in one palette. */
    final void release(int paletteIndex, int frame) {
        if (images != null && paletteIndex < paletteCount && frame < frameCount) {
            images[paletteIndex * frameCount + frame] = null;
        }
    }

    final void setPalette(int index) {
        palette = index;
    }

    final int getPalette() {
        return palette;
    }

    final void saveFontMode() {
        savedPalette = palette;
    }

    /** Puts back the palette kept by saveFontMode (0 if none was kept). */
    final void resetFontMode() {
        palette = savedPalette;
    }

    /** Replaces the palettes with ARGB4444 colours, colour c of palette p at p*C+c. */
    final void applyPalette(short[] data) {
        paletteCount = data.length / colourCount;
        colours = new int[paletteCount * colourCount];
        for (int i = 0; i < colours.length; i++) {
            int c = data[i];
            colours[i] = (c >> 12 & 0xF) * 0x11000000 | (c >> 8 & 0xF) * 0x110000 | (c >> 4 & 0xF) * 0x1100 | (c & 0xF) * 0x11;
        }
        images = null;
    }

    final int getFrameCount(int anim) {
        return animFrames[wrap(anim, animFrames.length)].length;
    }

    final int getFrameDuration(int anim, int step) {
        byte[] durations = animDurations[wrap(anim, animFrames.length)];
        return durations[wrap(step, durations.length)] & 0xFF;
    }

    final int getFrameWidth(int frame) {
        return frameWidth[wrap(frame, frameCount)];
    }

    final int getFrameHeight(int frame) {
        return frameHeight[wrap(frame, frameCount)];
    }

    /** Writes x, y, width, height of animation step's frame, relative to the draw point. */
    final void getFrameRect(int anim, int step, int[] rect, int flags) {
        anim = wrap(anim, animFrames.length);
        step = wrap(step, animFrames[anim].length);
        int frame = wrap(animFrames[anim][step], frameCount);
        int w = frameWidth[frame];
        int h = frameHeight[frame];
        int x = animDx[anim][step] - anchorX[frame];
        int y = animDy[anim][step] - anchorY[frame];
        rect[0] = (flags & 1) != 0 ? -x - w : x;
        rect[1] = (flags & 2) != 0 ? -y - h : y;
        rect[2] = w;
        rect[3] = h;
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags, 0, 0);
    }

    /** dx, dy move the frame and are mirrored with it. */
    final void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        frame = wrap(frame, frameCount);
        Image image = getImage(frame, wrap(palette, paletteCount));
        if (image != null) {
            int left = dx - anchorX[frame];
            int top = dy - anchorY[frame];
            g.drawImage(image, x + ((flags & 1) != 0 ? -left - frameWidth[frame] : left),
                    y + ((flags & 2) != 0 ? -top - frameHeight[frame] : top), Graphics.TOP | Graphics.LEFT);
        }
    }

    final void drawAnimationFrame(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy) {
        anim = wrap(anim, animFrames.length);
        step = wrap(step, animFrames[anim].length);
        drawFrame(g, animFrames[anim][step], x, y, flags, dx + animDx[anim][step], dy + animDy[anim][step]);
    }

    /** Returns the frame's image in the palette, rendering it (and taking a pool slot) if needed. */
    private Image getImage(int frame, int paletteIndex) {
        int colour = colours[paletteIndex * colourCount + wrap(frameColour[frame] & 0xFF, colourCount)];
        int w = frameWidth[frame];
        int h = frameHeight[frame];
        if ((colour >>> 24) == 0 || w <= 0 || h <= 0) {
            return null;
        }
        if (images == null) {
            images = new Image[paletteCount * frameCount];
        }
        int index = paletteIndex * frameCount + frame;
        if (images[index] == null) {
            if (pool >= 0 && !acquired && keys[pool].length > 0) {
                int slot = poolNext[pool];
                poolNext[pool] = (slot + 1) % keys[pool].length;
                if (handles[pool][slot] != null) {
                    handles[pool][slot].release(keys[pool][slot] >> 10, keys[pool][slot] & 0x3FF);
                }
                keys[pool][slot] = (short) (paletteIndex << 10 | frame);
                handles[pool][slot] = this;
            }
            int border = colour & 0xFF000000 | (colour & 0xFEFEFE) >> 1;
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = x == 0 || y == 0 || x == w - 1 || y == h - 1 ? border : colour;
                }
            }
            images[index] = Image.createRGBImage(pixels, w, h, true);
        }
        return images[index];
    }

    /** Sets the last text width (widest line), height (lines times line height) and line height. */
    final void measureText(String text) {
        short[] lines = splitLines(text, Integer.MAX_VALUE, false);
        int width = 0;
        for (int i = 0; i < lines[0]; i++) {
            width = Math.max(width, font.substringWidth(text, lines[1 + 2 * i], lines[2 + 2 * i] - lines[1 + 2 * i]));
        }
        lastTextWidth = width;
        lineHeight = font.getHeight();
        lastTextHeight = lines[0] * lineHeight;
    }

    final int getTextHeight(int lineCount) {
        return lineCount * font.getHeight();
    }

    /**
     * Splits text into lines at '\n' and where a line would get wider than width: at the last
     * space (which is dropped), or before the character that does not fit when breakAnywhere is
     * set or the line has no space. A line holds at least one character.
     */
    final short[] splitLines(String text, int width, boolean breakAnywhere) {
        short[] lines = new short[9];
        int count = 0;
        int length = text.length();
        int start = 0;
        while (start < length) {
            int end = start;
            int space = -1;
            int lineWidth = 0;
            int next;
            while (true) {
                if (end == length) {
                    next = end + 1;
                    break;
                }
                char c = text.charAt(end);
                if (c == '\n') {
                    next = end + 1;
                    break;
                }
                if (c == ' ') {
                    space = end;
                }
                lineWidth += font.charWidth(c);
                if (lineWidth > width && end > start) {
                    if (!breakAnywhere && space > start) {
                        end = space;
                        next = space + 1;
                    } else {
                        next = end;
                    }
                    break;
                }
                end++;
            }
            if (1 + 2 * count + 2 > lines.length) {
                short[] grown = new short[lines.length * 2];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
            }
            lines[1 + 2 * count] = (short) start;
            lines[2 + 2 * count] = (short) end;
            count++;
            start = next;
        }
        lines[0] = (short) count;
        return lines;
    }

    /** Returns text with '\n' at the line breaks of splitLines(text, width, false). */
    final String wrapText(String text, int width) {
        short[] lines = splitLines(text, width, false);
        StringBuffer wrapped = new StringBuffer();
        for (int i = 0; i < lines[0]; i++) {
            if (i > 0) {
                wrapped.append('\n');
            }
            wrapped.append(text.substring(lines[1 + 2 * i], lines[2 + 2 * i]));
        }
        return wrapped.toString();
    }

    final void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawLines(g, text, splitLines(text, Integer.MAX_VALUE, false), x, y, 0, -1, anchor, false);
    }

    /** Like drawString, with the characters bobbing up and down over time. */
    final void drawTextAnimated(Graphics g, String text, int x, int y, int anchor) {
        drawLines(g, text, splitLines(text, Integer.MAX_VALUE, false), x, y, 0, -1, anchor, true);
    }

    /**
     * Draws chars (fromChars) or text, either the charRangeLength characters from
     * charRangeStart (inRange) or all of them.
     */
    final void drawChars(Graphics g, String text, char[] chars, int x, int y, int anchor, boolean fromChars, boolean inRange) {
        if (fromChars) {
            text = inRange ? new String(chars, charRangeStart, charRangeLength) : new String(chars);
        } else if (inRange) {
            text = text.substring(charRangeStart, charRangeStart + charRangeLength);
        }
        drawString(g, text, x, y, anchor);
    }

    /** Draws count lines (all when negative) of a splitLines table from line first on. */
    final void drawLines(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
        drawLines(g, text, lines, x, y, first, count, anchor, false);
    }

    private void drawLines(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor, boolean wave) {
        int last = count < 0 || first + count > lines[0] ? lines[0] : first + count;
        if (first < 0) {
            first = 0;
        }
        int height = font.getHeight();
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= (last - first) * height >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top -= (last - first) * height;
        }
        g.setFont(font);
        g.setColor(colours[wrap(palette, paletteCount) * colourCount]);
        long time = System.currentTimeMillis() / 60;
        for (int i = first; i < last; i++, top += height) {
            int start = lines[1 + 2 * i];
            int length = lines[2 + 2 * i] - start;
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= font.substringWidth(text, start, length) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= font.substringWidth(text, start, length);
            }
            if (!wave) {
                g.drawSubstring(text, start, length, left, top, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            for (int j = 0; j < length; j++) {
                char c = text.charAt(start + j);
                int phase = (int) ((time + j) & 7);
                g.drawChar(c, left, top + (phase < 4 ? phase : 8 - phase) - 2, Graphics.TOP | Graphics.LEFT);
                left += font.charWidth(c);
            }
        }
    }
}
