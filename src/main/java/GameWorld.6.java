/*
 * A static-state canvas holding the game's shared state, plus helpers for dialogs, panels,
 * fixed-point math, solid triangle fills and sound channel choice. All data lives in static
 * fields, so every method reads and writes the same dialog, slide, tile-buffer and channel state.
 * showDialog lays out a dialog from font and sprite measurements, then plays its open sound
 * through playSoundEffect. A triangle fill needs fillTileBuffer to set the colour first;
 * drawTexturedTriangle then walks rows and hands each span to drawTileRow. Sound requests pass
 * through a queue, per-channel priorities, a per-frame cap and cooldowns before a channel is
 * taken.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Renderable, Updatable,
        Tickable, Runnable {
    private static int GameState;
    private static int BigLevelState;
    private static int[] stateTable;
    public static int publicState;
    private static byte[] dataBuffer;
    private static boolean pendingFlag;
    private static int menuState;
    private static boolean transitionLocked;
    private static boolean dialogClosing;
    private static int GameScreenDrawType;
    private static int dialogCounter;
    private static String dialogText;
    private static int dialogTime;
    private static boolean dialogBlocking;
    private static int dialogContentHeight;
    private static int dialogTimeTotal;
    private static int screenDrawCursor;
    private static int dialogHeight;
    private static int dialogX;
    private static int dialogY;
    private static int leftButtonX;
    private static int rightButtonX;
    private static int leftButtonY;
    private static int rightButtonY;
    private static int dialogIconHeight;
    private static int screenDrawI;
    private static int[] frameBounds;
    private static Unit currentUnit;
    private static int dialogIconSheet;
    private static int dialogIconFrame;
    private static boolean dialogSingleButton;
    private static boolean dialogFinished;
    private static Image backgroundImage;
    private static int[] tileBuffer;
    private static int tileBufferColor;
    private static byte[] soundTable;
    private static byte[] soundPriorities;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static int[] channelSounds;
    private static byte[] channelPriorities;
    private static int[] channelCooldowns;
    private static boolean[] channelStarted;
    private static int soundsThisFrame;
    private static int maxSoundsPerFrame;
    private static int[] channelValues;
    private static int queuedSound;
    private static int queuedSoundDelay;
    public static boolean active;
    private static int slideDuration;
    private static short[][][] frameData;
    private static boolean[][] flagGrid;
    private static byte[][] levelData;
    static short currentId;
    public static int[] colorTable;
    private static boolean dialogConfirmed;
    private static boolean dialogCancelled;
    private static boolean redrawPending;
    static boolean[] enabledFlags;
    private static boolean allowPausedSounds;
    public static SpriteSheet[] sprites;
    private static String dialogWrappedText;
    private static int slideDirection;
    private static long slideTime;
    private static int slidePage;
    private static boolean dialogActive;

    public static Graphics priGraphics = null;
    /**
     * siirka and magassag are used throughout as the screen width and height, for example by
     * fillScreen and the strip clipping in drawBackground.
     */
    static int siirka = 400;
    static int magassag = 240;
    /**
     * One pixel in 8.8 fixed point; the triangle loops step y by this so each pass draws one pixel
     * row.
     */
    private static int unitScale = 256;

    /**
     * Resets every dialog flag and counter, so a new dialog fully replaces any earlier one; null
     * text is shown as the literal "NULL".
     */
    private static void showDialog(String text, int time, boolean blocking, boolean singleButton,
                                   int centerY, int iconSheet, int iconFrame) {
        screenDrawCursor = magassag >> 1;
        screenDrawI = 4;
        GameScreenDrawType = 1;
        dialogClosing = false;
        dialogBlocking = blocking;
        dialogCounter = 0;
        dialogText = text == null ? "NULL" : text;
        dialogTime = time;
        dialogTimeTotal = time;
        dialogConfirmed = false;
        dialogCancelled = false;
        dialogFinished = false;
        dialogSingleButton = singleButton;
        dialogIconSheet = iconSheet;
        dialogIconFrame = iconFrame;
        // The wrap width works out to DIALOG_WIDTH + 8, using font sheet 4, which screenDrawI has
        // just selected.
        dialogWrappedText = sprites[screenDrawI].wrapText(
                dialogText, Tickable.DIALOG_WIDTH - 40 + 15 + 33);
        // measureText leaves its result in the static SpriteSheet.textHeight, so it must be read
        // right after this call and before any other text is measured.
        sprites[screenDrawI].measureText(dialogWrappedText, null);
        dialogContentHeight = SpriteSheet.textHeight;
        // The icon only counts when both sheet and frame are non-negative; its frame height plus
        // 20 of spacing is added to the content.
        if (dialogIconSheet >= 0 && dialogIconFrame >= 0) {
            dialogIconHeight = sprites[dialogIconSheet].getFrameHeight(dialogIconFrame) + 20;
            dialogContentHeight += dialogIconHeight;
        }
        // Adds 64 of padding and then clamps to 45..1000; for example, 30 of text and no icon
        // gives a height of 94.
        dialogHeight = dialogContentHeight + 64;
        if (dialogHeight < 45) {
            dialogHeight = 45;
        }
        if (dialogHeight > 1000) {
            dialogHeight = 1000;
        }
        dialogX = (siirka >> 1) - (Tickable.DIALOG_WIDTH >> 1);
        // The dialog is centred on centerY and then raised 13; with centerY 120 and height 94 this
        // gives 120 - 47 - 13 = 60.
        dialogY = centerY - (dialogHeight >> 1) - 13;
        short leftHeight = getSpriteValue(1, 3, 13);
        short rightHeight = getSpriteValue(1, 4, 13);
        short leftX = getSpriteValue(1, 3, 2);
        short rightX = getSpriteValue(1, 4, 2);
        if (dialogSingleButton) {
            // a single button sits between the two button positions
            leftButtonX = leftX + rightX >> 1;
        } else {
            leftButtonX = leftX;
            rightButtonX = rightX;
        }
        // Each button sits below the dialog's bottom edge by two thirds of its own height; a
        // height of 30 adds 20.
        leftButtonY = dialogY + dialogHeight + (leftHeight << 1) / 3;
        rightButtonY = dialogY + dialogHeight + (rightHeight << 1) / 3;
        dialogActive = true;
        // Sound 23 is one of the queued ids, so while no queued sound is pending it is stored
        // instead of played at once.
        playSoundEffect(23, 1, false, false);
    }

    /**
     * Builds a framed panel from sheet 13. Frame 0's bounds give the corner size, a backing
     * rectangle is filled, edge frames 4–7 are drawn clipped to the span between corners, and
     * corner frames 0–3 are drawn on top.
     */
    private static void drawPanel(int x, int y, int width, int height) {
        sprites[13].getFrameBounds(0, 0, frameBounds, 0);
        int cornerWidth = frameBounds[2];
        int cornerHeight = frameBounds[3];
        int innerWidth = width - (cornerWidth << 1);
        int innerHeight = height - (cornerHeight << 1);
        priGraphics.setColor(-570425345);
        // The backing fill starts a quarter corner in and spans the inner size plus 1.5 corners;
        // with width 200 and corner 16 it covers x+4 to x+196, which keeps it under the corner
        // art.
        priGraphics.fillRect(x + (cornerWidth >> 2), y + (cornerHeight >> 2),
                innerWidth + cornerWidth * 3 / 2, innerHeight + cornerHeight * 3 / 2);
        // The caller's clip is saved here so it can be restored after each clipped edge draw.
        int clipX = priGraphics.getClipX();
        int clipY = priGraphics.getClipY();
        int clipWidth = priGraphics.getClipWidth();
        int clipHeight = priGraphics.getClipHeight();
        int innerX = x + cornerWidth;
        int innerY = y + cornerHeight;
        int right = x + width;
        int bottom = y + height;
        // edges, each clipped to the span between the corners
        clipRect(priGraphics, innerX, 0, innerWidth, 400, true);
        sprites[13].drawFrame(priGraphics, 4, x, y, 0, 0, 0);
        setClip(priGraphics, clipX, clipY, clipWidth, clipHeight, true);
        clipRect(priGraphics, 0, innerY, 240, innerHeight, true);
        sprites[13].drawFrame(priGraphics, 5, right, y, 0, 0, 0);
        setClip(priGraphics, clipX, clipY, clipWidth, clipHeight, true);
        clipRect(priGraphics, 0, innerY, 240, innerHeight, true);
        sprites[13].drawFrame(priGraphics, 6, x, bottom, 0, 0, 0);
        setClip(priGraphics, clipX, clipY, clipWidth, clipHeight, true);
        clipRect(priGraphics, innerX, 0, innerWidth, 400, true);
        sprites[13].drawFrame(priGraphics, 7, right, bottom, 0, 0, 0);
        setClip(priGraphics, clipX, clipY, clipWidth, clipHeight, true);
        // corners
        sprites[13].drawFrame(priGraphics, 0, x, y, 0, 0, 0);
        sprites[13].drawFrame(priGraphics, 1, right, y, 0, 0, 0);
        sprites[13].drawFrame(priGraphics, 2, x, bottom, 0, 0, 0);
        sprites[13].drawFrame(priGraphics, 3, right, bottom, 0, 0, 0);
    }

    /**
     * Squared distance lets callers compare ranges without a square root; it overflows int once a
     * delta passes about 46340.
     */
    private static int distanceSquared(int x1, int y1, int x2, int y2) {
        int deltaX = x1 - x2;
        int deltaY = y1 - y2;
        return deltaX * deltaX + deltaY * deltaY;
    }

    /**
     * Linear blend in 8.8 fixed point with rounding. For 0 to 240 at time 5 of 10, the fraction is
     * 128/256 and the result is 120. Once currentTime reaches maxTime the target is returned
     * without dividing.
     */
    private static int interpolate(int startValue, int targetValue, int currentTime, int maxTime) {
        if (currentTime >= maxTime) {
            return targetValue;
        }
        return startValue + (((targetValue - startValue) * ((currentTime << 8) / maxTime)) + 128 >> 8);
    }

    private static String getMessageText(int textId) {
        return getText(textId);
    }

    // Replaces each "%s<digit>" in the pattern with the argument of that index.
    private static String formatString(String pattern, String[] args) {
        String result = "";
        if (pattern.indexOf(37) < 0) {
            return pattern;
        }
        int copyFrom = 0;
        int pos = 0;
        do {
            if ((pos = pattern.indexOf(37, pos)) >= 0 && pos < pattern.length() - 2) {
                if (pattern.charAt(pos + 1) != 's') {
                    new StringBuffer().append("Invalid string format pattern '").append(pattern).append("'").toString();
                }
                int argIndex;
                if ((argIndex = pattern.charAt(pos + 2) - 48) >= 0 && argIndex <= 9) {
                    result += pattern.substring(copyFrom, pos);
                    result += args[argIndex];
                    pos = copyFrom = pos + 3;
                } else {
                    pos++;
                }
            } else {
                // No further '%' remains, or it is among the last two chars: the rest of the
                // pattern is appended and the loop ends.
                result += pattern.substring(copyFrom);
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    private static void drawBackground(Graphics graphics) {
        // Anchor 0 is handled in MIDP as top-left, so the image covers the screen from the origin.
        graphics.drawImage(backgroundImage, 0, 0, 0);
    }

    // Draws the background in four horizontal strips, shifted alternately left and right.
    private static void drawBackground(Graphics g, int shift, int y, int width, int height) {
        for (int i = 0; i < 4; i++) {
            int startY = i * magassag / 4;
            setClip(priGraphics, 0, startY, siirka, magassag / 4, true);
            int direction = (i % 2 == 0) ? 1 : -1;
            g.drawImage(backgroundImage, direction * shift, 0, 0);
        }
        setClip(priGraphics, 0, 0, siirka, magassag, true);
    }

    private static void fillScreen(int color) {
        priGraphics.setColor(color);
        priGraphics.fillRect(0, 0, siirka, magassag);
    }

    /**
     * A parabolic arc that is 0 at times 0 and duration and peaks at height halfway; duration 20,
     * height 30, time 10 gives 30*4*100/400 = 30.
     */
    static int parabola(int duration, int height, int time) {
        return height * 4 * (duration * time - time * time) / (duration * duration);
    }

    /**
     * Both bounds are exclusive, so a value equal to min or max is outside.
     */
    private static boolean isBetween(int value, int min, int max) {
        if (value > min && value < max) {
            return true;
        }
        return false;
    }

    private static boolean isInsideRect(int px, int py, int x, int y, int width, int height) {
        if (px > x && px < x + width && py > y && py < y + height) {
            return true;
        }
        return false;
    }

    /**
     * Inside the first zone the result is the distance to x 240 (x 230 gives 10); inside the
     * second it is negative toward 147 (x 150 gives -3). Outside both zones it is 0.
     */
    static int getHorizontalPush(int x, int y) {
        int push = 0;
        if (isBetween(x, 220, 240) && isBetween(y, 200, 260)) {
            push = 240 - x;
        } else if (isBetween(x, 147, 160) && isBetween(y, 160, 185)) {
            push = 147 - x;
        }
        return push;
    }

    /**
     * Depends only on y: 210 gives 10 toward 220 and 180 gives -10 toward 170, in the same y bands
     * that getHorizontalPush tests.
     */
    static int getVerticalPush(int y) {
        int push = 0;
        if (isBetween(y, 200, 260)) {
            push = 220 - y;
        } else if (isBetween(y, 160, 185)) {
            push = 170 - y;
        }
        return push;
    }

    // Cubic ease-out in 8.8 fixed point over a time span of 3840.
    private static int easeOutCubic(int time, int start, int change, int duration) {
        int progress = (int) (((long) time << 8 << 1) / 3840 + 1L) >> 1;
        int shifted = progress - 256;
        int cube = (int) ((long) shifted * (int) ((long) shifted * shifted + 128 >> 8) + 128 >> 8);
        return (int) ((long) change * (cube + 256) + 128 >> 8) + start;
    }

    /**
     * Maps any value into min..max inclusive; with min 0 and max 4, -1 gives 4 and 6 gives 1. The
     * negative branch is needed because Java's % keeps the sign of the dividend.
     */
    private static int wrapIndex(int value, int min, int max) {
        int offset;
        if ((offset = (value - min) % (max - min + 1)) < 0) {
            return max + 1 + offset;
        }
        return min + offset;
    }

    /**
     * Horizontal page offset for the sliding menu, and 0 in menu states 2 and 3 or while
     * transitions are locked. Direction 1 eases from slidePage*240 toward 0 over slideDuration, so
     * page 2 at half time gives 240. With no slide running, the offset stays at page*-240 unless
     * BigLevelState is -1.
     */
    private static int getSlideOffset() {
        int offset = 0;
        if (menuState != 2 && menuState != 3 && !transitionLocked) {
            if (slideDirection == 1) {
                offset = interpolate(slidePage * 240, 0, (int) slideTime, slideDuration);
            } else if (slideDirection == -1) {
                offset = interpolate(slidePage * -240, 0, (int) slideTime, slideDuration);
                // The -1 direction also clears the screen to a fixed colour as a side effect, so
                // callers get a painted background.
                fillScreen(-13859588);
            } else if (BigLevelState != -1) {
                offset = slidePage * -240;
            }
        }
        return offset;
    }

    /**
     * Hoare-partition quicksort on sortKey over the inclusive range low..high; it is not stable.
     * The left part is sorted by recursion and the right part by looping again. Equal keys stop
     * both scans, so the pivot keeps the scans inside the range.
     */
    private static void quickSort(SortItem[] items, int low, int high) {
        while (true) {
            int left = low;
            int right = high;
            SortItem pivot = items[(low + high) / 2];
            while (left <= right) {
                for (; items[left].sortKey < pivot.sortKey; left++) {}
                for (; items[right].sortKey > pivot.sortKey; right--) {}
                if (left <= right) {
                    SortItem swap = items[left];
                    items[left] = items[right];
                    items[right] = swap;
                    left++;
                    right--;
                }
            }
            if (low < left - 1) {
                quickSort(items, low, left - 1);
            }
            if (left >= high) {
                return;
            }
            low = left;
        }
    }

    private static void drawText(int fontID, int palette, String text, int x, int y, int anchor) {
        // The palette stays set on the shared sheet after the call, so later draws with this font
        // inherit it.
        sprites[fontID].setPalette(palette);
        sprites[fontID].drawString(priGraphics, text, x, y, anchor);
    }

    // Draws one horizontal span (8.8 fixed point) from the tile buffer, 1296 pixels at a time.
    private static void drawTileRow(int startX, int endX, int y) {
        int lastX = startX;
        int step = 1296 << 8;
        for (int x = startX; x <= endX - step; x += step) {
            drawIndexedImage(priGraphics, tileBuffer, 0,
                    36, x + 128 >> 8, y + 128 >> 8,
                    1296, 1, true, true, 0, -1, true);
            lastX = x;
        }
        int x = lastX + step;
        int width;
        // Pixel widths come from 8.8 coordinates rounded by +128 >> 8.
        if ((width = (endX - x) + 128 >> 8) > 0) {
            drawIndexedImage(priGraphics, tileBuffer, 0, width,
                    x + 128 >> 8, y + 128 >> 8, width, 1, true, true, 0, -1,
                    true);
            return;
        }
        if (width < 0) {
            int prevX = x - step;
            int prevWidth;
            if ((prevWidth = (endX - prevX) + 128 >> 8) > 0) {
                drawIndexedImage(priGraphics, tileBuffer, 0, prevWidth,
                        prevX + 128 >> 8, y + 128 >> 8, prevWidth, 1, true, true, 0,
                        -1, true);
                return;
            }
            if (prevWidth < 0) {
                drawIndexedImage(priGraphics, tileBuffer, 0, -prevWidth,
                        (prevX + 128 >> 8) + prevWidth, y + 128 >> 8, -prevWidth, 1, true,
                        true, 0, -1, true);
            }
        }
    }

    /**
     * Fills a triangle one pixel row at a time with the colour held in tileBuffer, so
     * fillTileBuffer must run first. Coordinates go to 8.8 fixed point, and three compare-swaps
     * order the vertices by y.
     */
    private static void drawTexturedTriangle(int ax, int ay, int bx, int by, int cx, int cy) {
        int x1 = ax << 8;
        int y1 = ay << 8;
        int x2 = bx << 8;
        int y2 = by << 8;
        int x3 = cx << 8;
        int y3 = cy << 8;
        // sort the vertices by y
        if (y1 > y2) {
            int tmpX = x1;
            int tmpY = y1;
            x1 = x2;
            y1 = y2;
            x2 = tmpX;
            y2 = tmpY;
        }
        if (y2 > y3) {
            int tmpX = x2;
            int tmpY = y2;
            x2 = x3;
            y2 = y3;
            x3 = tmpX;
            y3 = tmpY;
        }
        if (y1 > y2) {
            int tmpX = x1;
            int tmpY = y1;
            x1 = x2;
            y1 = y2;
            x2 = tmpX;
            y2 = tmpY;
        }
        // Slope is dx per pixel row in 8.8, rounded by the <<1, +1, >>1 steps; from (0,0) to
        // (10,20) it gives 128, half a pixel per row. Flat edges get slope 0 so there is no
        // division by zero.
        int slope12 = (y2 - y1 > 0)
                ? (int) ((((long) (x2 - x1) << 8) << 1) / (long) (y2 - y1)
                + 1L) >> 1
                : 0;
        int slope13 = (y3 - y1 > 0)
                ? (int) ((((long) (x3 - x1) << 8) << 1) / (long) (y3 - y1)
                + 1L) >> 1
                : 0;
        int slope23 = (y3 - y2 > 0)
                ? (int) ((((long) (x3 - x2) << 8) << 1) / (long) (y3 - y2)
                + 1L) >> 1
                : 0;
        int rightX = x1;
        int leftX = x1;
        int y = y1;
        // A larger slope12 puts vertex 2 right of the long edge 1→3, so edge 1–3 bounds the left
        // side and edges 1–2 then 2–3 bound the right; the else branch mirrors this.
        if (slope12 > slope13) {
            for (/**/; y <= y2; y += unitScale) {
                drawTileRow(leftX, rightX, y);
                leftX += slope13;
                rightX += slope12;
            }
            int lowerRightX = x2;
            for (/**/; y <= y3; y += unitScale) {
                drawTileRow(leftX, lowerRightX, y);
                leftX += slope13;
                lowerRightX += slope23;
            }
        } else {
            for (/**/; y <= y2; y += unitScale) {
                drawTileRow(leftX, rightX, y);
                leftX += slope12;
                rightX += slope13;
            }
            int lowerLeftX = x2;
            int lowerY = y2;
            for (/**/; lowerY <= y3; lowerY += unitScale) {
                drawTileRow(lowerLeftX, rightX, lowerY);
                lowerLeftX += slope23;
                rightX += slope13;
            }
        }
    }

    /**
     * The buffer is allocated on first use and refilled only when the colour changes, so repeated
     * fills of one colour cost nothing.
     */
    private static void fillTileBuffer(int color) {
        if (color != tileBufferColor || tileBuffer == null) {
            tileBufferColor = color;
            if (tileBuffer == null) {
                tileBuffer = new int[1296];
            }
            for (int i = 1296; i > 0; i--) {
                tileBuffer[i - 1] = color;
            }
        }
    }

    /**
     * Ids 55 and above are ignored. Lower numbers win in playSoundEffect, and a priority of 16 or
     * more can never play, since a free channel sets the bar at 16.
     */
    private static void setSoundPriority(int soundId, int priority) {
        if (soundId < 55)
            soundPriorities[soundId] = (byte) priority;
    }

    /**
     * Stops every sound and marks each channel free (-1), so playSoundEffect will see all of them
     * as available.
     */
    static void clearSoundChannels() {
        try {
            Thread.yield();
        } catch (Exception exception) {
        }
        SoundManager.stopAll();
        for (int i = 0; i < SoundChannels.count; i++)
            channelSounds[i] = -1;
    }

    /**
     * The argument is not read; only channel 0 is stopped and marked free.
     */
    private static void stopFirstChannel(int ignored) {
        try {
            Thread.yield();
        } catch (Exception exception) {
        }
        SoundManager.stop(0);
        channelSounds[0] = -1;
    }

    private static void pauseAllChannels() {
        for (int i = 0; i < SoundChannels.count; i++)
            SoundManager.pause(i);
    }

    /**
     * Channel 0 is resumed for music even when effects are off, because isFirstChannelBusy treats
     * ids 0–20 on channel 0 as music.
     */
    private static void resumeChannels() {
        if (soundEnabled) {
            for (int i = 0; i < SoundChannels.count; i++)
                SoundManager.resume(i);
        }
        if (musicEnabled)
            SoundManager.resume(0);
    }

    static void playSound(int soundId) {
        playSoundEffect(soundId, 1, false, false);
    }

    /**
     * The override argument is not read; this call always skips the channel cooldown check.
     */
    private static void playSoundOverride(int soundId, boolean override) {
        playSoundEffect(soundId, 1, true, false);
    }

    /**
     * Listed ids are queued with a delay of 4 when nothing is queued, and return before the enable
     * and pause checks. Other sounds are dropped when effects are off, when GameState is 4 without
     * allowPausedSounds, when not loaded, or when already playing on any channel.
     */
    static void playSoundEffect(int soundId, int loopCount, boolean overrideCheck, boolean isLooping) {
        // these effects are queued while no other queued effect is pending
        if ((soundId == 45 || soundId == 50 || soundId == 35 || soundId == 41
                || soundId == 23 || soundId == 44 || soundId == 22
                || soundId == 29 || soundId == 30) && queuedSound < 0) {
            queuedSound = soundId;
            queuedSoundDelay = 4;
        } else {
            if (!soundEnabled)
                return;
            if ((GameState == 4) && (!allowPausedSounds))
                return;
            new StringBuffer().append("SND_PlaySFXSound(").append(soundId)
                    .append(") ->").toString();
            if (!SoundManager.isLoaded(soundId)) {
                new StringBuffer().append("Not Loaded ").append(soundId)
                        .toString();
                return;
            }
            for (int i = 0; i < SoundChannels.count; i++) {
                if (channelSounds[i] == soundId)
                    return;
            }
            int targetChannel = -1;
            byte bestPriority = -1;
            int playingSound = -1;
            // Scans channels from the highest index down, and the first free one is taken at once.
            // Otherwise the busy channel whose sound has the largest priority number is chosen; a
            // channel reporting no playing sound is never picked.
            for (int channel = SoundChannels.count;
                 channel-- > 0; ) {
                boolean busy = channelSounds[channel] != -1;
                if (!busy) {
                    targetChannel = channel;
                    bestPriority = 16;
                    break;
                }
                if ((playingSound = SoundManager.getPlayingSound(channel)) >= 0
                        && soundPriorities[playingSound] > bestPriority) {
                    bestPriority = soundPriorities[playingSound];
                    targetChannel = channel;
                }
            }
            if (targetChannel == -1)
                return;
            // The new sound must have a smaller priority number than the one it would replace.
            // With busy priorities 5 and 9, a sound of 7 replaces the 9, but one of 10 is refused.
            if (soundPriorities[soundId] >= bestPriority)
                return;
            // Caps starts per frame; the counter only grows here.
            if (soundsThisFrame >= maxSoundsPerFrame)
                return;
            if (!overrideCheck) {
                if ((channelCooldowns[targetChannel]) > 0)
                    return;
            }
            if (((playingSound) >= 0)) {
                SoundManager.stop(targetChannel);
            }
            SoundManager.play(targetChannel, soundId, 1, 100, 15);
            soundsThisFrame++;
            channelPriorities[targetChannel] = (soundPriorities[soundId]);
            channelSounds[targetChannel] = soundId;
            // A cooldown of 120 stops later non-override sounds from taking this channel while it
            // is positive.
            channelCooldowns[targetChannel] = 120;
            channelStarted[targetChannel] = true;
        }
    }

    /**
     * Channel 0 counts as busy only while it holds a sound id from 0 to 20.
     */
    static boolean isFirstChannelBusy() {
        if (channelSounds[0] >= 0
                && channelSounds[0] <= 20)
            return true;
        return false;
    }
}
