/*
 * Draws color gradients onto a canvas and keeps a small static state value for pointer hit tests.
 * fillGradient steps each RGB channel in 16.16 fixed point and paints one solid line per column or
 * row. drawGradientTiles builds an ARGB strip in a shared pixel buffer and blits it in chunks
 * through drawIndexedImage onto screenGraphics, which must be set before that call. commitState
 * moves the state held in multiplier, and isPointerInRect checks the last pointer position against
 * a rectangle and then against that state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
    public static int score;
    private static int progress;
    private static boolean needsRedraw2;
    private static byte[][] collisionMatrix;
    private static boolean dirty4;
    private static boolean[] activeStates;
    private static boolean[] attackIsPlayer;
    private static boolean[] buttonPressed;
    private static Effect activeButton;
    private static boolean[] groupSolid;
    private static int[][] groupLinks;
    public static Graphics screenGraphics = null;
    /**
     * Current state read by every isState check; commitState maps 1 to 4 and 2 to 0 and leaves
     * other values unchanged.
     */
    private static int multiplier;
    /**
     * Last pointer position tested by isPointerInRect, together with pointerY2.
     */
    private static int pointerX3;
    private static int pointerY2;
    private static int flashTicks;
    private static int pressY;
    /**
     * commitState copies this into flashTicks, just as it copies pendingY into pressY.
     */
    private static int checkpoint;
    private static int pendingY;

    // mode 4/8: vertical lines starting at the right/left edge; 16/32: horizontal lines starting at the bottom/top edge
    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int mode) {
        int startR = (startColor >> 16) & 255;
        int startG = (startColor >> 8) & 255;
        int startB = startColor & 255;
        int endR = (endColor >> 16) & 255;
        int endG = (endColor >> 8) & 255;
        int endB = endColor & 255;
        int dR = endR - startR;
        int dG = endG - startG;
        int dB = endB - startB;
        int right = (x + width) - 1;
        int bottom = (y + height) - 1;
        // Channels are held in 16.16 fixed point so fractional steps add up without drift; for a
        // 256-pixel run from red 0 to 255 the span is 255 and stepR is (255 << 16) / 255 = 65536,
        // exactly one level per line.
        int accR = startR << 16;
        int accG = startG << 16;
        int accB = startB << 16;
        if (mode == 4) {
            // The span is the pixel count minus one so the last line painted reaches endColor;
            // this loop runs right to left, so the right column gets startColor.
            int span = right - x;
            int stepR = (dR << 16) / span;
            int stepG = (dG << 16) / span;
            int stepB = (dB << 16) / span;
            for (int col = right; col >= x; col--) {
                int b = accB >> 16;
                int g = accG >> 16;
                int r = accR >> 16;
                graphics.setColor((r << 16) | (g << 8) | b);
                drawLine(graphics, col, y, col, bottom);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (mode == 8) {
            int span = right - x;
            int stepR = (dR << 16) / span;
            int stepG = (dG << 16) / span;
            int stepB = (dB << 16) / span;
            for (int col = x; col <= right; col++) {
                int b = accB >> 16;
                int g = accG >> 16;
                int r = accR >> 16;
                graphics.setColor((r << 16) | (g << 8) | b);
                drawLine(graphics, col, y, col, bottom);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (mode == 16) {
            int span = bottom - y;
            int stepR = (dR << 16) / span;
            int stepG = (dG << 16) / span;
            int stepB = (dB << 16) / span;
            for (int row = bottom; row >= y; row--) {
                int b = accB >> 16;
                int g = accG >> 16;
                int r = accR >> 16;
                graphics.setColor((r << 16) | (g << 8) | b);
                drawLine(graphics, x, row, right, row);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (mode == 32) {
            int span = bottom - y;
            int stepR = (dR << 16) / span;
            int stepG = (dG << 16) / span;
            int stepB = (dB << 16) / span;
            for (int row = y; row <= bottom; row++) {
                int b = accB >> 16;
                int g = accG >> 16;
                int r = accR >> 16;
                graphics.setColor((r << 16) | (g << 8) | b);
                drawLine(graphics, x, row, right, row);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        }
    }

    // Fills a shared pixel buffer with an ARGB gradient strip and draws it in chunks that fit the buffer
    private static void drawGradientTiles(int x, int y, int tileW, int tileH, int startColor, int endColor, int mode) {
        int w = tileW;
        int h = tileH;
        // For horizontal modes w and h swap, so w always counts gradient steps and h counts the
        // lines each step covers.
        if (mode == 16 || mode == 32) {
            w = tileH;
            h = tileW;
        }
        // Swapping colors for modes 4 and 16 lets the strip always be built from index 0 upward
        // while startColor still lands at the right or bottom edge, as in fillGradient.
        if (mode == 4 || mode == 16) {
            int swap = startColor;
            startColor = endColor;
            endColor = swap;
        }
        int[] pixels = ImageBuffer.getPixels((int[]) null);
        // Chunk height is capped by how many full w-wide lines fit in the buffer; with 4096
        // pixels, w = 64 and h = 100 it is 64, so two chunks are drawn.
        int rowsPerChunk = h < pixels.length / w ? h : pixels.length / w;
        int startA = startColor >>> 24;
        int startR = (startColor >> 16) & 255;
        int startG = (startColor >> 8) & 255;
        int startB = startColor & 255;
        int endA = endColor >>> 24;
        int endR = (endColor >> 16) & 255;
        int endG = (endColor >> 8) & 255;
        int endB = endColor & 255;
        int stepA = ((endA - startA) << 16) / (w - 1);
        int stepR = ((endR - startR) << 16) / (w - 1);
        int stepG = ((endG - startG) << 16) / (w - 1);
        int stepB = ((endB - startB) << 16) / (w - 1);
        int accA = startA << 16;
        int accR = startR << 16;
        int accG = startG << 16;
        int accB = startB << 16;
        int stride = 1;
        int skip = 0;
        // Vertical modes lay the buffer out row-major, tileW wide, so each step fills one column;
        // skip rewinds to the top of the next column, e.g. tileW = 64 and 64 rows leave idx at
        // 4096 and skip = -4095 brings it to 1.
        if (mode == 4 || mode == 8) {
            stride = tileW;
            skip = (1 - (tileW * rowsPerChunk)) + 0;
        }
        int idx = 0;
        for (int col = 0; col < w; col++) {
            int i = rowsPerChunk;
            while (true) {
                i--;
                if (i < 0) {
                    break;
                }
                // The color is written before it is advanced, so the first step uses the unchanged
                // start color.
                pixels[idx] = startColor;
                idx += stride;
            }
            accA += stepA;
            accR += stepR;
            accG += stepG;
            accB += stepB;
            // Repacks the accumulators' integer parts: alpha moves from bits 16-23 up to 24-31,
            // red stays at 16-23, and green and blue shift down into their bytes.
            startColor = ((accA << 8) & ~0xffffff) | (accR & 0xff0000) | ((accG >> 8) & 0xff00) | ((accB >> 16) & 0xff);
            idx += skip;
        }
        if (mode == 4 || mode == 8) {
            // The strip varies only along the gradient, so the same buffer is reused for every
            // chunk while y advances.
            while (h > 0) {
                drawIndexedImage(screenGraphics, pixels, 0, tileW, x, y, tileW, h < rowsPerChunk ? h : rowsPerChunk, true, true, 0, -1, true);
                h -= rowsPerChunk;
                y += rowsPerChunk;
            }
        } else if (mode == 16 || mode == 32) {
            while (h > 0) {
                // The scan length here is rowsPerChunk, so each gradient step forms one image row
                // and the chunks advance along x.
                drawIndexedImage(screenGraphics, pixels, 0, rowsPerChunk, x, y, h < rowsPerChunk ? h : rowsPerChunk, tileH, true, true, 0, -1, true);
                h -= rowsPerChunk;
                x += rowsPerChunk;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    /**
     * The state advances only from 1 or 2, but the pending pair is copied in every case.
     */
    private static void commitState() {
        switch (multiplier) {
            case 1:
                setState(4);
                break;
            case 2:
                setState(0);
                break;
        }
        flashTicks = checkpoint;
        pressY = pendingY;
    }

    private static final void setState(int state) {
        multiplier = state;
    }

    /**
     * These checks ignore their argument and read multiplier directly.
     */
    private static boolean isState2(int state) {
        return multiplier == 2;
    }

    private static boolean isState1(int state) {
        return multiplier == 1;
    }

    private static boolean isState3(int state) {
        return multiplier == 3;
    }

    private static boolean isState0(int state) {
        return multiplier == 0;
    }

    private static boolean isState4(int state) {
        return multiplier == 4;
    }

    private static boolean isState1Or3Or4(int state) {
        return multiplier == 4 || multiplier == 1 || multiplier == 3;
    }

    /**
     * Expects x, y, width and height in the first four elements of coords.
     */
    private static boolean isPointerInBounds(int[] coords) {
        return isPointerInRect(coords[0], coords[1], coords[2], coords[3]);
    }

    private static boolean isPointerInRect(int x, int y, int w, int h) {
        int state = multiplier;
        // Bounds are exclusive on every side: with x = 10 and w = 20, only pointerX3 values from
        // 11 to 29 count as inside.
        if (pointerX3 <= x || pointerX3 >= x + w || pointerY2 <= y || pointerY2 >= y + h) {
            return false;
        }
        // Each case compares multiplier with the value it was switched on, so the result is true
        // for states 0 to 4 and false for any other value.
        switch (state) {
            case 0:
                return isState0(0);
            case 1:
                return isState1(0);
            case 2:
                return isState2(0);
            case 3:
                return isState3(0);
            case 4:
                return isState4(0);
            default:
                return false;
        }
    }
}
