/*
 * Runs a MIDP game canvas and supplies the shared services its game code calls: a frame loop,
 * per-frame key states, 8.8 fixed-point and table-driven trigonometry, readers for chunked binary
 * resources and string tables, number and text formatting, record-store saving and small drawing
 * helpers, all kept in static fields. The constructor builds the key maps, startGame allocates the
 * key arrays and queues run() with Display.callSerially, and run() repaints, sleeps out the frame
 * and queues itself again until runState drops below zero, then destroys the MIDlet. Each paint()
 * snapshots key hold counts into keyState, measures elapsedMillis and calls the subclass's
 * renderFrame() with currentGraphics set to that frame's Graphics. loadResource must run before
 * sin, cos, atan2Angle or sqrtFixed, because it loads their tables. seekChunk, readObject and
 * readBytes share one stream whose position is tracked in bytesRead, which loadStrings saves and
 * restores when it borrows the stream.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class BaseCanvas extends Canvas implements Runnable {

    /**
     * Target of the static drawing helpers; paint() points it at the frame's Graphics before
     * renderFrame(), and setGraphics can redirect it.
     */
    public static Graphics currentGraphics = null;
    /**
     * The Graphics passed to the current paint(); setGraphics(null) restores currentGraphics to
     * it.
     */
    private static Graphics backupGraphics = null;
    static boolean paused;
    /**
     * -1 while stopped or not yet started, 0 while running: startGame returns early unless it is
     * negative, and run() shuts the MIDlet down once it is negative again.
     */
    private static int runState;
    private static long frameTimeMillis;
    static boolean rendering;
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    private static Display display;
    /**
     * True from construction until the first run(), and during each paint(); while it is set,
     * paint() skips its body, which keeps it from re-entering, and resume() does not request a
     * repaint.
     */
    private static boolean busy;
    static MIDlet midlet;
    private static int frameDelay = 100;
    /**
     * Time at which run() finished its last sleep; the next frame's sleep is measured from it.
     */
    private long lastTickMillis;
    /**
     * Milliseconds since the previous paint(), clamped to 0..1000 so a long stall advances game
     * time by at most one second.
     */
    static int elapsedMillis;
    private static long startMillis;
    /**
     * Sum of the clamped elapsedMillis over all frames whose body ran; frameCount counts those
     * frames.
     */
    private static int accumulatedMillis;
    static int frameCount;
    static BaseCanvas instance;
    static boolean urlPending = false;
    private static String url = null;
    /**
     * Per-frame snapshot of keyHoldCounts, indexed by the codes from keyToCode: 1 on the first
     * frame a key is down, larger while it stays down, negative on the frame after release, 0 when
     * idle.
     */
    static byte[] keyState;
    /**
     * Live key counters updated by keyPressed and keyReleased and advanced by paint(): a positive
     * value counts frames held, capped at 126 so the byte never overflows, and a negative value
     * marks a release no frame has seen yet.
     */
    private static byte[] keyHoldCounts;
    private static int timer;
    private static Hashtable keyMap;
    private static Hashtable keyMapAlt;
    /**
     * Size of both key arrays; keyToCode yields codes 0..24, with 0 for any key without a mapping.
     */
    private static int keyCount = 25;
    /**
     * TRIG_SCALE is 1.0 in the 8-bit fixed-point format of the math helpers (256), and HALF_SCALE
     * is half of it, added for rounding.
     */
    static final int TRIG_SCALE;
    static final int HALF_SCALE;
    private static Random random;
    /**
     * Outputs of computeBezier, read by callers after each call.
     */
    static int resultX;
    static int resultY;
    /**
     * sinTable holds one quarter turn, indices 0..QUARTER_TURN, and rootTable needs 256 entries,
     * the largest index sqrtFixed uses; loadResource fills both.
     */
    private static int[] sinTable;
    private static int[] rootTable;
    /**
     * Built on first use by atan2Angle with TRIG_SCALE + 1 entries, one per slope ratio i/256.
     */
    private static int[] angleTable;
    /**
     * Angles are measured in 1/256 of a turn: ANGLE_SCALE 256 gives QUARTER_TURN 64, HALF_TURN
     * 128, THREE_QUARTER_TURN 192 and FULL_TURN 256, all set in the static block.
     */
    static final int ANGLE_SCALE;
    static final int QUARTER_TURN;
    static int HALF_TURN;
    private static int THREE_QUARTER_TURN;
    private static int FULL_TURN;
    /**
     * State of the shared resource reader: the selected name, the open stream and how openStream
     * obtains it (resourceMode 1 opens a JAR resource, 3 wraps resourceCache).
     */
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourceMode;
    private static byte[] resourceCache;
    private static int chunkPos;
    /**
     * Bytes consumed from resourceStream since it was opened; every read helper adds to it, and
     * seekChunk compares it with entry offsets to decide whether to skip forward or reopen.
     */
    private static int bytesRead;
    /**
     * chunkCount is the total number of entries, chunkTotal the number of chunk files, chunkBase
     * the index of the first entry in each file, and chunkStarts the byte offsets of the current
     * chunk's entries plus one end offset.
     */
    private static short chunkCount;
    private static int[] chunkStarts;
    private static short chunkTotal;
    private static short[] chunkBase;
    private static int currentChunk;
    /**
     * First byte of the entry last positioned by seekChunk; the entry readers start after it.
     */
    static int lastByte;
    private static byte[] scratch;
    private static byte[][] strings;
    private static int jarPos;
    private static InputStream jarStream;
    /**
     * Bytes counted by readRawByte and readBytesFrom during one readValue call, so callers can
     * bring their own position counters up to date.
     */
    private static int readCount;
    private static String encoding;
    /**
     * Loaded text slots: slotIds[0] records the one slot currently held, and for each slot the
     * entry count, the entry start offsets and the raw text bytes.
     */
    private static int[] slotIds;
    private static byte[][] slotData;
    private static int[] slotCount;
    private static int[][] slotOffsets;
    private static RecordStore recordStore;
    /**
     * Solid-color pixel buffers for drawClipped: bucketKeys holds each buffer's color, bucketData
     * its 256 pixels, and bucketIndex the buffer touchBucket selected.
     */
    private static int bucketIndex;
    private static int[] bucketKeys;
    private static int[][] bucketData;

    /**
     * Draws one frame with currentGraphics; paint() calls it only while neither paused nor busy,
     * and an exception thrown from it sets runState to -1, which ends the game on the next run().
     */
    abstract void renderFrame();

    public BaseCanvas(final Object midlet_, final Object display_) {
        super();

        // A new canvas starts stopped and busy; nothing is drawn until startGame queues the loop
        // and run() releases busy.
        instance = this;
        runState = -1;
        busy = true;


        midlet = (MIDlet)midlet_;
        display = (Display)display_;


        enterFullScreen();


        keyMapAlt = new Hashtable();


        keyMap = new Hashtable();


        // Key codes 48..57 are Canvas.KEY_NUM0..KEY_NUM9, 35 is KEY_POUND and 42 KEY_STAR; 6, 7
        // and 8 map to 18, 19 and 24, which paint() treats as single-tick keys because they are 18
        // or above.
        keyMap.put(new Integer(48), new Integer(6));

        keyMap.put(new Integer(49), new Integer(7));

        keyMap.put(new Integer(50), new Integer(1));

        keyMap.put(new Integer(51), new Integer(9));

        keyMap.put(new Integer(52), new Integer(3));

        keyMap.put(new Integer(53), new Integer(5));

        keyMap.put(new Integer(54), new Integer(4));

        keyMap.put(new Integer(55), new Integer(13));

        keyMap.put(new Integer(56), new Integer(2));

        keyMap.put(new Integer(57), new Integer(15));

        keyMap.put(new Integer(35), new Integer(17));

        keyMap.put(new Integer(42), new Integer(16));

        keyMap.put(new Integer(6), new Integer(18));

        keyMap.put(new Integer(7), new Integer(19));

        keyMap.put(new Integer(8), new Integer(24));


        // Codes 1..5 have no keyMap entry, so they reach this table and map to themselves;
        // keyToCode folds negative key codes first, so -1..-5 land here too.
        keyMapAlt.put(new Integer(5), new Integer(5));

        keyMapAlt.put(new Integer(1), new Integer(1));

        keyMapAlt.put(new Integer(2), new Integer(2));

        keyMapAlt.put(new Integer(3), new Integer(3));

        keyMapAlt.put(new Integer(4), new Integer(4));


        // Baseline for the first frame's elapsedMillis and for run()'s first sleep.
        startMillis = System.currentTimeMillis();
        lastTickMillis = startMillis;
    }

    final protected void startGame() {
        // Only a stopped canvas can start; calling startGame again while it runs changes nothing.
        if (runState >= 0) {
            return;
        }


        // Restores the default screen size; a later sizeChanged notification overwrites it.
        screenWidth = 128;
        screenHeight = 160;


        // Fresh arrays drop any held keys; key events before this point are ignored because
        // keyPressed and keyReleased return while keyHoldCounts is null.
        keyState = new byte[keyCount];
        keyHoldCounts = new byte[keyCount];


        final long defaultseed = System.currentTimeMillis();


        // The generator is kept across restarts and only reseeded from the clock.
        if (random == null) {
            random = new Random(defaultseed);
        } else {
            random.setSeed(defaultseed);
        }

        runState = 0;


        // Queues the first run() on the event thread; each run() then queues the next, which forms
        // the game loop.
        if (BaseCanvas.display != null) {
            BaseCanvas.display.callSerially((Runnable) this);
        }
    }

    static protected void pause() {
        if (!paused) {
            // Only the first call of a pause changes anything, so SoundEngine.update() runs once
            // as the game enters pause.
            paused = true;


            SoundEngine.update();
        }
    }

    final protected void resume() {
        if (paused) {
            // Restarts every timing baseline at the current time, so time spent paused is not
            // counted into the next frame's elapsedMillis or run()'s sleep.
            frameTimeMillis = startMillis = (lastTickMillis = System.currentTimeMillis());

            paused = false;
            enterFullScreen();



            rendering = true;

            // While busy, either a frame is being drawn or the loop has not started, so no extra
            // repaint is queued.
            if (!busy) {
                this.repaint();
            }


            // Drops keys held or released during the interruption so they do not act on the first
            // frame back.
            clearKeys();
        }
    }

    /**
     * The platform calls hideNotify when the canvas leaves the screen and showNotify when it
     * returns; these pause and resume the game.
     */
    public void hideNotify() {
        pause();
    }

    public void showNotify() {
        resume();
    }

    public void sizeChanged(final int width, final int height) {
        // Stores the new size for getScreenWidth and getScreenHeight; startGame resets it to 128
        // by 160.
        BaseCanvas.screenWidth = width;
        BaseCanvas.screenHeight = height;
    }

    private void enterFullScreen() {
        this.setFullScreenMode(true);

        // Switches the display to this canvas only when another displayable is shown.
        if (BaseCanvas.display != null && BaseCanvas.display.getCurrent() != this) {
            BaseCanvas.display.setCurrent(this);
        }
    }

    /**
     * Marks the game stopped; the next run() then releases the key arrays and destroys the MIDlet.
     */
    static final protected void resetRunState() {
        runState = -1;
    }

    // Sets the minimum length of a frame in milliseconds; run() sleeps out the rest of it.
    static final void setFrameDelay(final int delay) {
        frameDelay = delay;
    }

    public void run() {
        boolean shutdown = false;

        try {
            // Releasing busy here lets paint() do its work; it stays true from construction until
            // the loop's first pass.
            busy = false;



            if (runState >= 0) {
                if (!paused) {
                    // repaint() followed by serviceRepaints() draws the frame synchronously,
                    // before the frame time is measured.
                    this.repaint();
                    this.serviceRepaints();


                    final long now = System.currentTimeMillis();
                    // Keeps lastTickMillis from lying in the future after the clock moves back, so
                    // the elapsed time below is never negative.
                    lastTickMillis = ((lastTickMillis < now) ? lastTickMillis : now);


                    // Sleeps out the rest of frameDelay, at least 1 ms. Example: with frameDelay
                    // 100, a frame that took 30 ms sleeps 70 ms and a 130 ms frame sleeps 1 ms.
                    Thread.sleep(Math.max(1L, frameDelay - (now - lastTickMillis)));


                    lastTickMillis = System.currentTimeMillis();
                }
                else {
                    // While paused nothing is drawn; the loop idles in 1 ms steps and keeps
                    // queueing itself, so it picks up again without a new startGame.
                    lastTickMillis = ((lastTickMillis < System.currentTimeMillis()) ? lastTickMillis : System.currentTimeMillis());
                    Thread.sleep(1L);
                }


                // Queues the next pass and returns with shutdown still false, so the finally block
                // does nothing.
                BaseCanvas.display.callSerially((Runnable) this);
                return;
            }
            // runState is below zero: quitGame, resetRunState or a failed frame ended the game.
            shutdown = true;
        }
        catch (Exception ex) {
            // Any failure in the loop, including an interrupted sleep, ends the game.
            runState = -1;
            shutdown = true;
        }
        finally {
            if (shutdown) {

                // Drops the large arrays before the platform is told the MIDlet is destroyed.
                keyState = null;
                keyHoldCounts = null;
                strings = null;


                System.gc();


                midlet.notifyDestroyed();
            }
        }
    }

    public void paint(final Graphics g) {
        if (!paused && !busy) {
            busy = true;


            // Moves each counter into keyState and advances it. Example for a normal key: a press
            // sets 1, the next frame sees 1 and stores 2, later frames see 2, 3 and so on up to
            // 126; after release the count is -n, the next frame sees -n and resets it to 0.
            for (int i = 0; i < keyCount; ++i) {
                keyState[i] = keyHoldCounts[i];


                if (keyHoldCounts[i] != 0) {
                    if (keyHoldCounts[i] < 0) {
                        keyHoldCounts[i] = 0;
                    }
                    else if (keyHoldCounts[i] < 126) {
                        ++keyHoldCounts[i];


                        // keys from index 18 on only register a single tick
                        if (i >= 18) {
                            BaseCanvas.keyHoldCounts[i] = (byte)(-BaseCanvas.keyHoldCounts[i]);
                        }
                    }
                }
            }


            if (BaseCanvas.timer > 0) {
                if (BaseCanvas.timer != Integer.MAX_VALUE) {
                    BaseCanvas.timer -= elapsedMillis;
                }

                clearKeys();
            }


            // Elapsed time since the previous frame; the current time is also kept as
            // frameTimeMillis.
            elapsedMillis = (int)((frameTimeMillis = System.currentTimeMillis()) - startMillis);


            // A clock that moved backwards gives a step of 0 rather than a negative one.
            if (elapsedMillis < 0) {
                elapsedMillis = 0;
            }


            // Caps the step at one second; example: after a 5000 ms stall elapsedMillis is 1000.
            if (elapsedMillis > 1000) {
                elapsedMillis = 1000;
            }


            startMillis = frameTimeMillis;


            accumulatedMillis += elapsedMillis;
            ++frameCount;


            try {

                // Both point at this frame's Graphics so setGraphics(null) can return to it after
                // drawing elsewhere.
                BaseCanvas.backupGraphics = g;
                BaseCanvas.currentGraphics = g;


                this.renderFrame();
            }
            catch (Exception ex) {
                // A failing frame stops the game: run() sees runState -1 on its next pass and
                // destroys the MIDlet.
                runState = -1;
            }

            busy = false;
        }

        // Cleared on every call, even when the frame body was skipped, ending the period resume()
        // opened.
        rendering = false;
    }

    static public final void openUrl(final String str) {
        // The URL is kept for quitGame, which passes it to platformRequest before exiting; a new
        // UrlLauncher thread is started for it.
        urlPending = true;

        url = str;

        new Thread(new UrlLauncher()).start();
    }

    static final public void quitGame() {
        // Clears the pending flag and, if openUrl stored a URL, hands it to the platform, ignoring
        // failures, before destroying the MIDlet.
        urlPending = false;

        if (url != null) {
            try {
                midlet.platformRequest(url);
            }
            catch (Exception ex) {}
        }

        runState = -1;

        midlet.notifyDestroyed();
    }

    @Override
    protected void keyPressed(final int keyCode) {

        // The code is mapped before the null check; keyToCode only reads the maps.
        final byte code = keyToCode(keyCode);


        if (keyHoldCounts == null) {
            return;
        }


        // A key already counted as held ignores repeated press events.
        if (keyHoldCounts[code] > 0) {
            return;
        }


        // A key pressed again before a frame consumed its release starts over at 1, so it counts
        // as a fresh press.
        if (keyHoldCounts[code] < 0) {
            keyHoldCounts[code] = 0;
        }


        if (keyHoldCounts[code] < 126) {
            ++keyHoldCounts[code];
        }
    }

    @Override
    protected void keyReleased(final int keyCode) {

        final byte code = keyToCode(keyCode);


        if (keyHoldCounts == null) {
            return;
        }


        // a negative count marks a released key
        if (keyHoldCounts[code] > 0) {
            // Example: a key held for 3 frames becomes -3; paint() shows -3 for one frame and then
            // resets it to 0. A key not counted as held is left unchanged.
            keyHoldCounts[code] = (byte)(-keyHoldCounts[code]);
        }
    }

    static private byte keyToCode(int keyCode) {
        // Negative codes are folded, so -6 and 6 both map to code 18.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }


        final Integer key = new Integer(keyCode);
        if (keyMap == null) {
            // Before the constructor builds the maps, every key maps to 0.
            return 0;
        }

        Integer code;
        if ((code = (Integer) keyMap.get(key)) != null) {
            return code.byteValue();
        }

        if ((code = (Integer) keyMapAlt.get(key)) != null) {
            return code.byteValue();
        }


        // All unmapped keys share code 0.
        return 0;
    }

    /**
     * Zeroes both arrays so no key reads as down or pressed; it does nothing before startGame
     * allocates them.
     */
    static public void clearKeys() {
        if (keyState == null || keyHoldCounts == null) {
            return;
        }


        for (int i = 0; i < keyCount; ++i) {
            keyState[i] = (keyHoldCounts[i] = 0);
        }
    }

    /**
     * True while the key is held, including its first frame; keyState must exist, so call only
     * after startGame.
     */
    static public boolean isKeyDown(final int key) {
        if (keyState[key] > 0) {
            return true;
        }

        return false;
    }

    /**
     * True only on the first frame of a press, when the snapshot count is exactly 1.
     */
    static public boolean isKeyPressed(final int key) {
        if (keyState[key] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Selects the named chunked resource, reads entries 0 and 1 as the sine and root tables and
     * closes the stream; this must run before sin, cos, atan2Angle or sqrtFixed.
     */
    static void loadResource(final String loadres_name) {

        selectResource(loadres_name);


        sinTable = (int[])readObject(0);
        rootTable = (int[])readObject(1);

        closeResource();
    }

    final static int toFixed(final int value) {
        // Converts an integer to 8.8 fixed point: 3 becomes 768.
        return value << 8;
    }

    final static int fromFixed(final int value) {
        // Rounds to the nearest integer with halves going up: 383 gives 1, 384 (1.5) gives 2 and
        // -384 gives -1.
        return value + 128 >> 8;
    }

    final static boolean sameSign(final int first, final int second) {
        // The sign bit of the xor is clear exactly when both signs match; zero counts as
        // non-negative, so sameSign(0, -1) is false.
        if ((first ^ second) >= 0) {
            return true;
        }

        return false;
    }

    static int randomRange(final int min, final int max) {
        // For max greater than min the result lies in min..max-1. Example: min 5, max 10 and a
        // draw of 1234 give 5 + 1234 % 5 = 9. Equal bounds return that bound without drawing.
        if (max != min) {
            int nextInt = 0;
            if ((nextInt = BaseCanvas.random.nextInt()) < 0) {
                nextInt = -nextInt;
            }


            return min + nextInt % (max - min);
        }


        return max;
    }

    /**
     * Converts degrees to 1/256 turns, truncating: 90 gives 64.
     */
    static private int scaleAngle(final int degrees) {
        return degrees * BaseCanvas.ANGLE_SCALE / 360;
    }

    /**
     * Converts 1/256 turns back to degrees: 64 gives 90.
     */
    final static int fixedToDegrees(final int angle) {
        return angle * 360 >> 8;
    }

    /**
     * Shifts by a quarter turn into sin(); example: cos(0) reads sin(64), entry 64 of sinTable.
     */
    final static int cos(final int angle) {
        return sin(BaseCanvas.QUARTER_TURN - angle);
    }

    /**
     * Reads angles in 256ths of a turn from the first quadrant of sinTable, which must hold
     * QUARTER_TURN + 1 entries (indices 0..64). The quadrant signs and sin(-a) = sin(a) make this
     * an even wave: with the cosine quadrant that /1 holds, it returns the cosine, the x part of an
     * atan2Angle heading (and cos() the y part), as tangent() and the shots' reflections need.
     */
    static int sin(int angle) {
        if (angle < 0) {
            angle = -angle;
        }


        // Masking with FULL_TURN - 1 wraps any angle into 0..255, which works because FULL_TURN is
        // a power of two; the first quadrant, 64 included, reads the table directly.
        if ((angle = (angle & BaseCanvas.FULL_TURN - 1)) <= BaseCanvas.QUARTER_TURN) {
            return BaseCanvas.sinTable[angle];
        }


        if (angle < BaseCanvas.HALF_TURN) {
            // Second quadrant: the mirrored entry, negated. Example: 100 reads entry 28, negated.
            final int mirrored = BaseCanvas.HALF_TURN - angle;

            return -BaseCanvas.sinTable[mirrored];
        }


        // Third quadrant, 128..192: the shifted entry, negated. Example: 150 reads entry 22,
        // negated.
        if (angle <= BaseCanvas.THREE_QUARTER_TURN) {
            final int shifted = angle - BaseCanvas.HALF_TURN;

            return -BaseCanvas.sinTable[shifted];
        }


        // Fourth quadrant: the mirrored entry. Example: 220 reads entry 36.
        final int remaining = BaseCanvas.FULL_TURN - angle;

        return BaseCanvas.sinTable[remaining];
    }

    /**
     * Divides cos by sin keeping 8 fractional bits; when sin is 0 it returns Integer.MAX_VALUE
     * instead of dividing.
     */
    static private int tangent(final int angle) {
        final int sin = sin(angle);

        if (sin == 0) {
            return Integer.MAX_VALUE;
        }


        return (cos(angle) << 8) / sin;
    }

    /**
     * Bisects the angle range while it holds more than two values, moving low up when target
     * exceeds tangent(middle) and high down otherwise, then returns high if its tangent already
     * reaches target, else low. The bisection needs tangent to be nondecreasing over low..high.
     */
    static private int binarySearchAngle(int low, int high, final int target) {
        while (low + 1 < high) {
            final int middle = low + high >> 1;


            if (target > tangent(middle)) {
                low = middle;
            }
            else {
                high = middle;
            }
        }


        if (target >= tangent(high)) {
            return high;
        }


        return low;
    }

    /**
     * Maps a direction vector to an angle in 1/256 turns, 0..FULL_TURN inclusive, through one
     * table of first-octant angles indexed by the smaller magnitude over the larger times 256.
     * Components must stay small enough that multiplying them by 256 does not overflow an int.
     */
    static int atan2Angle(final int dx, final int dy) {
        if (BaseCanvas.angleTable == null) {
            BaseCanvas.angleTable = new int[BaseCanvas.TRIG_SCALE + 1];


            for (int i = 0; i < BaseCanvas.TRIG_SCALE + 1; ++i) {
                // With TRIG_SCALE at 256 the scaled ratio equals i, so entry i is
                // binarySearchAngle(0, QUARTER_TURN, i) and entry 0 is 0.
                BaseCanvas.angleTable[i] = ((BaseCanvas.TRIG_SCALE > 0) ? ((i > 0) ? binarySearchAngle(0, BaseCanvas.QUARTER_TURN, i * BaseCanvas.TRIG_SCALE / BaseCanvas.TRIG_SCALE) : ((i == 0) ? 0 : binarySearchAngle(BaseCanvas.THREE_QUARTER_TURN, BaseCanvas.FULL_TURN, i * BaseCanvas.TRIG_SCALE / BaseCanvas.TRIG_SCALE))) : ((BaseCanvas.TRIG_SCALE == 0) ? ((i > 0) ? BaseCanvas.QUARTER_TURN : ((i == 0) ? 0 : BaseCanvas.THREE_QUARTER_TURN)) : ((i > 0) ? binarySearchAngle(BaseCanvas.QUARTER_TURN, BaseCanvas.HALF_TURN, i * BaseCanvas.TRIG_SCALE / BaseCanvas.TRIG_SCALE) : ((i == 0) ? BaseCanvas.HALF_TURN : binarySearchAngle(BaseCanvas.HALF_TURN, BaseCanvas.THREE_QUARTER_TURN, i * BaseCanvas.TRIG_SCALE / BaseCanvas.TRIG_SCALE)))));
            }
        }



        // Axis cases avoid a division by zero; the zero vector gives 0.
        if (dx == 0) {
            if (dy > 0) {
                return BaseCanvas.QUARTER_TURN;
            }

            if (dy == 0) {
                return 0;
            }


            return BaseCanvas.THREE_QUARTER_TURN;
        }
        else if (dx > 0) {
            if (dy >= 0) {
                if (dx >= dy) {
                    // Each branch divides the smaller magnitude by the larger so the index stays
                    // within 0..256, then mirrors the table angle into its octant. Example: dx
                    // 100, dy 50 reads entry 128; dx 50, dy 100 gives 64 minus that entry.
                    return BaseCanvas.angleTable[dy * BaseCanvas.TRIG_SCALE / dx];
                }


                return BaseCanvas.QUARTER_TURN - BaseCanvas.angleTable[dx * BaseCanvas.TRIG_SCALE / dy];
            }
            else {
                if (dx >= -dy) {
                    // Below the x axis the angle counts back from a full turn: dx 100, dy -50
                    // gives 256 minus entry 128, and a very flat vector can give 256 itself.
                    return BaseCanvas.FULL_TURN - BaseCanvas.angleTable[-dy * BaseCanvas.TRIG_SCALE / dx];
                }


                return BaseCanvas.THREE_QUARTER_TURN + BaseCanvas.angleTable[dx * BaseCanvas.TRIG_SCALE / -dy];
            }
        }
        else if (dy >= 0) {
            if (-dx >= dy) {
                // Example: dx -100, dy 50 gives 128 minus entry 128.
                return BaseCanvas.HALF_TURN - BaseCanvas.angleTable[dy * BaseCanvas.TRIG_SCALE / -dx];
            }


            return BaseCanvas.QUARTER_TURN + BaseCanvas.angleTable[-dx * BaseCanvas.TRIG_SCALE / dy];
        }
        else {
            if (-dx >= -dy) {
                return BaseCanvas.HALF_TURN + BaseCanvas.angleTable[-dy * BaseCanvas.TRIG_SCALE / -dx];
            }


            return BaseCanvas.THREE_QUARTER_TURN - BaseCanvas.angleTable[-dx * BaseCanvas.TRIG_SCALE / -dy];
        }
    }

    /**
     * Takes an integer square root through rootTable: each branch shifts value right by an even
     * count 2k so the index falls within 64..255 (0..255 below 256), and the output shift is
     * always k - 4, because dividing the argument by 4^k divides its root by 2^k. Example: 70000
     * reads entry 70000 >> 10 = 68 and shifts it left by 1. Negative values give 0.
     */
    static int sqrtFixed(final int value) {
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return BaseCanvas.rootTable[value >> 24] << 8;
                    }


                    return BaseCanvas.rootTable[value >> 22] << 7;
                }
                else {
                    if (value >= 67108864) {
                        return BaseCanvas.rootTable[value >> 20] << 6;
                    }


                    return BaseCanvas.rootTable[value >> 18] << 5;
                }
            }
            else if (value >= 1048576) {
                if (value >= 4194304) {
                    return BaseCanvas.rootTable[value >> 16] << 4;
                }


                return BaseCanvas.rootTable[value >> 14] << 3;
            }
            else {
                if (value >= 262144) {
                    return BaseCanvas.rootTable[value >> 12] << 2;
                }


                return BaseCanvas.rootTable[value >> 10] << 1;
            }
        }
        else if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return BaseCanvas.rootTable[value >> 8];
                }


                return BaseCanvas.rootTable[value >> 6] >> 1;
            }
            else {
                if (value >= 1024) {
                    return BaseCanvas.rootTable[value >> 4] >> 2;
                }


                return BaseCanvas.rootTable[value >> 2] >> 3;
            }
        }
        else if (value >= 0) {
            return BaseCanvas.rootTable[value] >> 4;
        }


        return 0;
    }

    /**
     * Scales the point's distance from the origin by the cosine of the angle between the
     * origin-to-point and origin-to-direction lines; sqrtFixed gets the plain squared distance, so
     * the distance is in input units, multiplied by a sinTable value.
     */
    static int distanceFalloff(final int originX, final int originY, final int directionX, final int directionY, final int pointX, final int pointY) {
        final int baseAngle = atan2Angle(directionX - originX, directionY - originY);

        final int dx = pointX - originX;

        final int dy = pointY - originY;

        final int distance = sqrtFixed(dx * dx + dy * dy);

        final int pointAngle = atan2Angle(dx, dy);

        return distance * cos(Math.abs(baseAngle - pointAngle));
    }

    static final private int blendCoord(final int p0, final int p1, final int p2, final int cross, final int inverseSquared, final int tSquared) {
        return (p0 * inverseSquared + (p1 << 1) * cross + p2 * tSquared) / 65536;
    }

    /**
     * Evaluates a quadratic Bezier curve at t in 0..256 (0 the start, 256 the end) into resultX
     * and resultY. The weights (256-t)², 2t(256-t) and t² always sum to 65536, which blendCoord
     * divides out. Example: t 128 gives weights 16384, 32768 and 16384, the point p0/4 + p1/2 +
     * p2/4. Coordinates beyond about 32767 overflow the int products.
     */
    static void computeBezier(final int x0, final int y0, final int x1, final int y1, final int x2, final int y2, final int t) {

        final int tSquared = t * t;
        final int inverse = BaseCanvas.TRIG_SCALE - t;
        final int inverseCopy = inverse;
        final int inverseSquared = inverse * inverse;
        final int cross = inverseCopy * t;


        BaseCanvas.resultX = blendCoord(x0, x1, x2, cross, inverseSquared, tSquared);

        BaseCanvas.resultY = blendCoord(y0, y1, y2, cross, inverseSquared, tSquared);
    }

    /**
     * Multiplies two 8.8 values in long and rounds: 384 (1.5) times 512 (2.0) gives 768 (3.0).
     */
    static final int mulFixed(final int value, final int factor) {
        return (int)(value * (long)factor + 128L >> 8);
    }

    /**
     * Divides in 8.8 with one extra bit for rounding halves up: 256 / 512 computes 131072 / 512 =
     * 256, then (256 + 1) >> 1 = 128 (0.5). A zero divisor throws ArithmeticException.
     */
    static final int divFixed(final int value, final int divisor) {
        return (int)(((long)value << 8 << 1) / divisor + 1L) >> 1;
    }

    /**
     * Returns the length of (x, y) in 8.8 fixed point: the squared length is first brought back to
     * 8.8 with rounding, then its square root is taken bit by bit.
     */
    static final int hypotFixed(final int x, final int y) {
        final long sumSquares = x * (long)x + y * (long)y + BaseCanvas.HALF_SCALE >> 8;


        // Lengths 0 and 1.0 (256) are their own roots and skip the loop.
        if (sumSquares == 0L || sumSquares == BaseCanvas.TRIG_SCALE) {
            return (int)sumSquares;
        }


        if (sumSquares < 2147483647L) {
            int value = 0;
            if ((value = (int)sumSquares) == 0 || value == BaseCanvas.TRIG_SCALE) {
                return value;
            }


            // bitwise integer square root
            long remainder = value;
            long root = 0L;


            // Each pass tries the next lower bit of the root against the remainder, which doubles
            // each pass in place of shifting the trial. Example: x 512, y 0 gives a squared value
            // of 1024; the only subtraction happens at bit 2^20, leaving root 2^21, and 2^21 >> 12
            // = 512 (2.0).
            for (long bit = 1 << 30; bit >= 256L; bit >>= 1) {
                final long trial = bit + root;


                if (remainder >= trial) {
                    remainder -= trial;
                    root = trial + bit;
                }


                remainder <<= 1;
            }


            return (int)(root >> 12);
        }


        // Sums too large for an int take a second trial-subtraction loop on long values.
        int shift = 22;
        int bit = 1073741824;
        int result = 0;

        long remainder = sumSquares;

        do {
            final long trial = (long)(result + result + bit) << shift;


            if (remainder >= trial) {
                result += bit;
                remainder -= trial;
            }


            bit >>= 1;
        }
        while (shift-- >= 0);


        return result;
    }

    final static int absInt(final int value) {
        return Math.abs(value);
    }

    final static int maxInt(final int first, final int second) {
        return Math.max(first, second);
    }

    final static int capAt7680(final int value, final int unused) {
        return Math.min(value, 7680);
    }

    /**
     * Reads the current chunk's offset table, one 32-bit little-endian offset per entry plus an
     * end offset, so entry i spans chunkStarts[i] to chunkStarts[i+1]. Example: 10 entries with
     * chunkBase {0, 6} give chunk 0 six entries and seven offsets, chunk 1 four entries and five
     * offsets. The stream must sit at the table: after the header in the first file, at the start
     * of each later file.
     */
    static private void loadChunk() {
        int entryCount = 0;


        if (BaseCanvas.currentChunk == BaseCanvas.chunkTotal - 1) {
            entryCount = BaseCanvas.chunkCount - BaseCanvas.chunkBase[BaseCanvas.currentChunk];
        }
        else {
            entryCount = BaseCanvas.chunkBase[BaseCanvas.currentChunk + 1] - BaseCanvas.chunkBase[BaseCanvas.currentChunk];
        }


        BaseCanvas.chunkStarts = new int[entryCount + 1];


        for (int i = 0; i < entryCount + 1; ++i) {
            BaseCanvas.chunkStarts[i] = ((readUnsignedByte() & 0xFF) | (readUnsignedByte() & 0xFF) << 8 | (readUnsignedByte() & 0xFF) << 16 | (readUnsignedByte() & 0xFF) << 24);
        }
    }

    /**
     * Loads through String's class, so a name without a leading '/' resolves inside the java/lang
     * package rather than the JAR root.
     */
    static private InputStream openResource(final String name) {
        return "".getClass().getResourceAsStream(name);
    }

    final static String getResourceName() {
        return BaseCanvas.resourceName;
    }

    /**
     * Opens the named chunked resource and reads its little-endian header: entry count, chunk file
     * count, the first entry index of each chunk file, then chunk 0's offset table. Selecting the
     * name already open keeps the stream and its position; any other name closes the old stream
     * first.
     */
    final static void selectResource(final String name) {

        BaseCanvas.resourceMode = 1;


        if (BaseCanvas.resourceName == null || name == null || name.compareTo(BaseCanvas.resourceName) != 0) {
            closeResource();


            BaseCanvas.resourceName = name;
            BaseCanvas.resourceCache = null;

            BaseCanvas.chunkPos = 0;


            BaseCanvas.resourceStream = openStream(BaseCanvas.resourceName);


            BaseCanvas.chunkCount = (short)readUnsignedShort();


            BaseCanvas.chunkBase = new short[(BaseCanvas.chunkTotal = (short)readUnsignedShort())];


            for (int i = 0; i < BaseCanvas.chunkTotal; ++i) {
                BaseCanvas.chunkBase[i] = (short)readUnsignedShort();
            }


            BaseCanvas.currentChunk = 0;


            loadChunk();
        }
    }

    /**
     * resourceMode 3 wraps resourceCache and 1 opens a JAR resource; any other mode, including the
     * initial 0, yields null, so loadStrings needs an earlier selectResource.
     */
    static private InputStream openStream(final String name) {
        InputStream inputStream = null;

        if (BaseCanvas.resourceMode == 3) {

            inputStream = new ByteArrayInputStream(BaseCanvas.resourceCache, 0, BaseCanvas.resourceCache.length);
        }
        else if (BaseCanvas.resourceMode != 2) {
            if (BaseCanvas.resourceMode == 1) {

                inputStream = openResource(name);
            }
        }

        return inputStream;
    }

    /**
     * resourceName and the chunk tables survive, so seekChunk can reopen the same resource later;
     * only the stream and, in mode 3, the cache are released.
     */
    final static void closeResource() {

        closeStream();



        if (BaseCanvas.resourceMode == 3) {
            BaseCanvas.resourceCache = null;
        }



        System.gc();
    }

    private static final void closeStream() {

        if (BaseCanvas.resourceStream != null) {
            try {
                BaseCanvas.resourceStream.close();
            }
            catch (Exception ex) {}

            BaseCanvas.resourceStream = null;
        }

        // A reopened stream starts at offset 0, so the position counter restarts with it.
        BaseCanvas.bytesRead = 0;
    }

    // positions the stream at the given entry and returns its remaining length
    static private int seekChunk(final int index) {
        int chunk;

        // Finds the last chunk whose first entry index is at most index. Example: chunkBase {0, 6}
        // and index 7 give chunk 1 and entry 1 within it.
        for (chunk = BaseCanvas.chunkTotal - 1; chunk >= 0 && BaseCanvas.chunkBase[chunk] > index; --chunk) {}


        // Changing chunks reopens: for chunk 0, resourceName is cleared so selectResource rereads
        // the main file's header and offsets; any other chunk opens the file named resourceName +
        // "." + chunk and reads its own offset table.
        if (BaseCanvas.currentChunk != chunk) {

            BaseCanvas.currentChunk = chunk;
            closeResource();


            if (BaseCanvas.currentChunk == 0) {
                final String name = BaseCanvas.resourceName;

                BaseCanvas.resourceName = null;
                selectResource(name);
            }
            else {
                BaseCanvas.resourceStream = openStream(BaseCanvas.resourceName + "." + BaseCanvas.currentChunk);
                loadChunk();
            }
        }
        else if (BaseCanvas.resourceStream == null) {
            // Same chunk but the stream was closed, for example by closeResource after the last
            // read: reopen without rereading a later chunk's table, since chunkStarts still holds
            // it.
            if (BaseCanvas.currentChunk == 0) {
                final String name = BaseCanvas.resourceName;

                BaseCanvas.resourceName = null;
                selectResource(name);
            }
            else {
                BaseCanvas.resourceStream = openStream(BaseCanvas.resourceName + "." + BaseCanvas.currentChunk);
            }
        }


        final int entry = index - BaseCanvas.chunkBase[BaseCanvas.currentChunk];


        // Offsets count from the start of the chunk's file, header included, which is why they
        // compare directly with bytesRead.
        int start = BaseCanvas.chunkStarts[entry];
        int length = BaseCanvas.chunkStarts[entry + 1] - BaseCanvas.chunkStarts[entry];


        if (BaseCanvas.bytesRead != start) {
            // A stream cannot seek backwards, so an earlier entry reopens the file and skips from
            // 0; a later entry skips only the difference.
            if (BaseCanvas.bytesRead > start) {

                closeStream();


                if (BaseCanvas.currentChunk == 0) {
                    BaseCanvas.resourceStream = openStream(BaseCanvas.resourceName);
                }
                else {
                    BaseCanvas.resourceStream = openStream(BaseCanvas.resourceName + "." + BaseCanvas.currentChunk);
                }
            }
            else {
                start -= BaseCanvas.bytesRead;
            }


            skipBytes(start);
        }


        if (length > 0) {

            // The entry's first byte is consumed here into lastByte; the returned length excludes
            // it.
            BaseCanvas.lastByte = (readUnsignedByte() & 0xFF);


            --length;
        }

        return length;
    }

    /**
     * Returns the entry's bytes after its first byte, which seekChunk left in lastByte.
     */
    static final byte[] readBytes(final int index) {
        final byte[] array = new byte[seekChunk(index)];

        readFully(array, 0, array.length);

        return array;
    }

    /**
     * Mode 3 skips in the byte array directly; resource streams are skipped by reading through the
     * 256-byte scratch buffer, which also keeps bytesRead current through readFully.
     */
    static private void skipBytes(int count) {
        if (count == 0) {
            return;
        }


        if (BaseCanvas.resourceMode == 3) {

            BaseCanvas.bytesRead += count;
            try {
                while (count > 0) {
                    count -= (int)BaseCanvas.resourceStream.skip(count);
                }

            }
            catch (Exception ex) {}

            return;
        }


        if (BaseCanvas.scratch == null) {
            BaseCanvas.scratch = new byte[256];
        }


        while (count > 256) {
            readFully(BaseCanvas.scratch, 0, 256);
            count -= 256;
        }


        if (count > 0) {
            readFully(BaseCanvas.scratch, 0, count);
        }
    }

    /**
     * Returns -1 at the end of the stream and 0 if the read throws; callers mask with 0xFF,
     * turning -1 into 255. bytesRead advances either way.
     */
    static private int readUnsignedByte() {
        int read = 0;
        try {
            read = BaseCanvas.resourceStream.read();
        }
        catch (Exception ex) {}


        ++BaseCanvas.bytesRead;

        return read;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    static int readUnsignedShort() {
        return (readUnsignedByte() & 0xFF) | (readUnsignedByte() & 0xFF) << 8;
    }

    /**
     * Loops because read may return fewer bytes than asked; bytesRead advances by the full
     * requested length.
     */
    static private int readFully(final byte[] buffer, final int offset, final int length) {
        int position = 0;
        int remaining = length;

        try {
            while (remaining > 0) {

                final int read = BaseCanvas.resourceStream.read(buffer, position, remaining);


                remaining -= read;


                position += read;
            }
        }
        catch (Exception ex) {}

        BaseCanvas.bytesRead += length;

        return length;
    }

    /**
     * Positions at the entry, consuming its first byte, then decodes the rest with readValue.
     * readValue reads the stream directly, so the bytes it counted in readCount are added to
     * bytesRead to keep later seeks correct.
     */
    final static Object readObject(final int index) {

        seekChunk(index);


        BaseCanvas.readCount = 0;


        final Object value = readValue(BaseCanvas.resourceStream);


        BaseCanvas.bytesRead += BaseCanvas.readCount;

        return value;
    }

    /**
     * Loads the string table once; later calls return at once, even with another name. Format: a
     * count byte, then for each string a length byte and its bytes, so at most 255 strings of 255
     * bytes each.
     */
    static void loadStrings(final String name) {
        if (BaseCanvas.strings == null) {


            // The shared stream and its position are saved and restored, so a chunked resource
            // being read continues where it stopped.
            final InputStream resourceStream = BaseCanvas.resourceStream;
            final int savedBytesRead = BaseCanvas.bytesRead;

            BaseCanvas.resourceStream = openStream(name);


            BaseCanvas.strings = new byte[readUnsignedByte()][];


            for (int i = 0; i < BaseCanvas.strings.length; ++i) {

                final int length = readUnsignedByte();


                final byte[] array = new byte[length];

                BaseCanvas.strings[i] = array;


                readFully(array, 0, length);
            }

            try {
                BaseCanvas.resourceStream.close();
            }
            catch (Exception ex) {}

            BaseCanvas.resourceStream = resourceStream;
            BaseCanvas.bytesRead = savedBytesRead;
        }
    }

    /**
     * Decodes the stored bytes as UTF-8; an index past the table or a decoding failure gives an
     * empty result.
     */
    static String getString(final int index) {
        if (index >= BaseCanvas.strings.length) {
            return "";
        }

        try {
            return new String(BaseCanvas.strings[index], "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }

    /**
     * Redirects the static drawing helpers; null returns them to the current frame's Graphics.
     */
    final static void setGraphics(final Graphics graphics) {
        if (graphics == null) {
            BaseCanvas.currentGraphics = BaseCanvas.backupGraphics;
            return;
        }


        BaseCanvas.currentGraphics = graphics;
    }

    final static int getScreenWidth() {

        return BaseCanvas.screenWidth;
    }

    final static int getScreenHeight() {

        return BaseCanvas.screenHeight;
    }

    final static void collectGarbage() {

        System.gc();
    }

    final static void setColor(final int color) {

        BaseCanvas.currentGraphics.setColor(color);
    }

    // sets the color from separate red, green and blue components
    static private void setClipRect(final Graphics graphics, final int red, final int green, final int blue) {

        // Example: 255, 128 and 0 give 0xFF8000.
        graphics.setColor(red << 16 | green << 8 | blue);
    }

    final static int getClipX() {

        return BaseCanvas.currentGraphics.getClipX();
    }

    final static int getClipY() {

        return BaseCanvas.currentGraphics.getClipY();
    }

    final static int getClipWidth() {

        return BaseCanvas.currentGraphics.getClipWidth();
    }

    final static int getClipHeight() {

        return BaseCanvas.currentGraphics.getClipHeight();
    }

    final static void setClip(final int x, final int y, final int width, final int height) {
        setClip(BaseCanvas.currentGraphics, x, y, width, height);
    }

    final static int getClipX(final Graphics graphics) {

        return graphics.getClipX();
    }

    final static int getClipY(final Graphics graphics) {

        return graphics.getClipY();
    }

    final static int getClipWidth(final Graphics graphics) {

        return graphics.getClipWidth();
    }

    final static int getClipHeight(final Graphics graphics) {

        return graphics.getClipHeight();
    }

    final static void setClip(final Graphics graphics, final int x, final int y, final int width, final int height) {

        graphics.setClip(x, y, width, height);
    }

    final static boolean hasGraphics(final Graphics graphics) {
        if (graphics != null) {
            return true;
        }

        return false;
    }

    final static void drawLine(final int x1, final int y1, final int x2, final int y2) {
        drawLine(BaseCanvas.currentGraphics, x1, y1, x2, y2);
    }

    final static void drawLine(final Graphics graphics, final int x1, final int y1, final int x2, final int y2) {

        graphics.drawLine(x1, y1, x2, y2);
    }

    final static void fillRect(final int x, final int y, final int width, final int height) {
        fillRect(BaseCanvas.currentGraphics, x, y, width, height);
    }

    final static void fillRect(final Graphics graphics, final int x, final int y, final int width, final int height) {

        graphics.fillRect(x, y, width, height);
    }

    final static void drawRect(final int x, final int y, final int width, final int height) {
        drawRect(BaseCanvas.currentGraphics, x, y, width, height);
    }

    final static void drawRect(final Graphics graphics, final int x, final int y, final int width, final int height) {

        graphics.drawRect(x, y, width, height);
    }

    final static void fillArc(final Graphics graphics, final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {

        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    final static void drawArc(final Graphics graphics, final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {

        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    final static void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        fillTriangle(BaseCanvas.currentGraphics, x1, y1, x2, y2, x3, y3);
    }

    /**
     * The three edges are drawn with drawLine as well as filled, so the outline pixels come from
     * the line routine.
     */
    final static void fillTriangle(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        drawLine(graphics, x1, y1, x2, y2);
        drawLine(graphics, x1, y1, x3, y3);
        drawLine(graphics, x3, y3, x2, y2);



        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    final static Image createImage(final int[] rgb, final int width, final int height, final boolean processAlpha) {

        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    static private void drawPixels(final Graphics graphics, final int[] rgb, final int offset, int scanLength, final int x, final int y, int width, int height, final boolean processAlpha) {
        final int transform = 0;
        int[] pixels = rgb;
        if (transform != 0) {
            int savedWidth = 0;
            if ((transform & 0x4) != 0x0) {
                savedWidth = width;
                width = height;
                height = scanLength;
                scanLength = width;
            }


            pixels = Sequence.transformPixels(pixels, width, height, transform);

            if ((transform & 0x4) != 0x0) {
                height = savedWidth;
            }
        }

        // Draws from index 0 of the buffer, always with alpha processing, so each pixel's top byte
        // acts as its transparency.
        graphics.drawRGB(pixels, 0, scanLength, x, y, width, height, true);
    }

    /**
     * Wraps MIDlet.platformRequest; any exception gives false.
     */
    static final boolean platformRequest(final String s) {
        try {
            return BaseCanvas.midlet.platformRequest(s);
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * The write helpers store little-endian and return the next free position. Example:
     * writeInt(a, 4, 0x12345678) stores 0x78, 0x56, 0x34, 0x12 at 4..7 and returns 8.
     */
    static int writeByte(final byte[] array, int position, final byte value) {
        array[position++] = value;

        return position;
    }

    static int writeShort(final byte[] array, int position, final short value) {
        array[position++] = (byte)value;
        array[position++] = (byte)(value >>> 8);

        return position;
    }

    static int writeInt(final byte[] array, int position, final int value) {
        array[position++] = (byte)value;
        array[position++] = (byte)(value >>> 8);
        array[position++] = (byte)(value >>> 16);
        array[position++] = (byte)(value >> 24);

        return position;
    }

    /**
     * Always writes the eight bytes at 1301..1308, low byte first, so the array needs at least
     * 1309 entries; it returns 1309, the position after them, and readLong reads the same
     * positions.
     */
    static int writeLong(final byte[] array, final long value) {
        array[1301] = (byte)(value & 0xFFL);
        array[1302] = (byte)(value >>> 8 & 0xFFL);
        array[1303] = (byte)(value >>> 16 & 0xFFL);
        array[1304] = (byte)(value >>> 24 & 0xFFL);
        array[1305] = (byte)(value >>> 32 & 0xFFL);
        array[1306] = (byte)(value >>> 40 & 0xFFL);
        array[1307] = (byte)(value >>> 48 & 0xFFL);
        array[1308] = (byte)(value >>> 56 & 0xFFL);

        return 1309;
    }

    static byte readByte(final byte[] array, final int position) {
        return array[position];
    }

    /**
     * Little-endian; the short cast sign-extends, so bytes 0xFF, 0xFF read as -1.
     */
    static short readShort(final byte[] array, int position) {
        final int first = position++;

        return (short)((array[first] & 0xFF) | (array[position] & 0xFF) << 8);
    }

    static int readInt(final byte[] array, int position) {
        final int first = position++;

        return (array[first] & 0xFF) | (array[position++] & 0xFF) << 8 | (array[position++] & 0xFF) << 16 | (array[position] & 0xFF) << 24;
    }

    static long readLong(final byte[] array) {
        return (array[1301] & 0xFF) | (long)(array[1302] & 0xFF) << 8 | (long)(array[1303] & 0xFF) << 16 | (long)(array[1304] & 0xFF) << 24 | (long)(array[1305] & 0xFF) << 32 | (long)(array[1306] & 0xFF) << 40 | (long)(array[1307] & 0xFF) << 48 | (long)(array[1308] & 0xFF) << 56;
    }

    /**
     * Decodes the value at a byte offset of the resource /888 through one kept-open stream: later
     * offsets skip ahead from jarPos, earlier ones reopen the stream first. Returns null on an IO
     * failure.
     */
    static protected Object loadObject(final int offset) {
        Object value = null;

        try {
            if (BaseCanvas.jarStream == null || offset < BaseCanvas.jarPos) {
                if (BaseCanvas.jarStream != null) {
                    BaseCanvas.jarStream.close();
                }

                BaseCanvas.jarStream = openResource("/888");


                BaseCanvas.jarPos = 0;
            }


            BaseCanvas.jarStream.skip(offset - BaseCanvas.jarPos);


            final int available = BaseCanvas.jarStream.available();

            value = readValue(BaseCanvas.jarStream);




            // jarPos moves past the decoded value by the drop in available() across readValue.
            BaseCanvas.jarPos = offset + (available - BaseCanvas.jarStream.available());
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        return value;
    }

    // header byte: upper bits give element width or depth, low three bits give the array type,
    // bit 3 selects a 16-bit length
    static private Object readValue(final InputStream in) {


        Object o = null;


        try {

            final int header;
            final int width = (header = readRawByte(in)) >> 4;


            final int type = header & 0x7;


            int count;

            if ((header & 0x8) != 0x0) {
                count = readShortFrom(in);
            }
            else {
                count = readRawByte(in);
            }


            // Examples: header 0x12 gives an int[] of signed 16-bit values with a one-byte count;
            // header 0x2C gives a byte[][] with a 16-bit count whose elements are each another
            // header-prefixed value. Multi-byte numbers are little-endian.
            switch (type) {
                case 0: {
                    final byte[] bytes = new byte[count];


                    for (int i = 0; i < count; ++i) {
                        bytes[i] = (byte)readRawByte(in);
                    }


                    o = bytes;
                    break;
                }

                case 1: {
                    final short[] shorts = new short[count];

                    // Width 0 stores each element as one signed byte, widened.
                    if (width == 0) {

                        for (int i = 0; i < count; ++i) {
                            shorts[i] = (byte)readRawByte(in);
                        }

                    }
                    else {

                        for (int i = 0; i < count; ++i) {
                            shorts[i] = (short)readShortFrom(in);
                        }
                    }

                    o = shorts;
                    break;
                }

                case 2: {
                    final int[] ints = new int[count];

                    if (width == 0) {

                        for (int i = 0; i < count; ++i) {
                            ints[i] = (byte)readRawByte(in);
                        }

                    }
                    else if (width == 1) {

                        for (int i = 0; i < count; ++i) {
                            ints[i] = (short)readShortFrom(in);
                        }

                    }
                    else {

                        for (int i = 0; i < count; ++i) {
                            ints[i] = readIntFrom(in);
                        }
                    }

                    o = ints;
                    break;
                }

                // Types 3..7 are arrays of arrays: type & 3 picks byte, short or int elements (2
                // and 3 both give int), width 2 one nesting level and any other width two.
                default: {

                    Object[] array = null;



                    switch (type & 0x3) {
                        case 0: {
                            if (width == 2) {
                                array = (Object[])new byte[count][];
                                break;
                            }

                            array = (Object[])new byte[count][][];
                            break;
                        }

                        case 1: {
                            if (width == 2) {
                                array = (Object[])new short[count][];
                                break;
                            }

                            array = (Object[])new short[count][][];
                            break;
                        }

                        default: {
                            if (width == 2) {
                                array = (Object[])new int[count][];
                                break;
                            }

                            array = (Object[])new int[count][][];
                            break;
                        }
                    }


                    // Each element is read recursively; an element of the wrong array type raises
                    // an ArrayStoreException, and like any other failure this leaves the result
                    // null.
                    for (int i = 0; i < count; ++i) {
                        array[i] = readValue(in);
                    }


                    o = array;
                    break;
                }
            }
        }
        catch (Exception ex2) {}

        return o;
    }

    /**
     * Only real bytes are counted, so the end-of-stream -1 does not advance readCount.
     */
    static private int readRawByte(final InputStream in) throws IOException {
        final int read = in.read();


        if (read >= 0) {
            ++BaseCanvas.readCount;
        }

        return read;
    }

    static private int readShortFrom(final InputStream in) throws IOException {
        return (readRawByte(in) & 0xFF) | (readRawByte(in) & 0xFF) << 8;
    }

    static private int readIntFrom(final InputStream in) throws IOException {
        return (readRawByte(in) & 0xFF) | (readRawByte(in) & 0xFF) << 8 | (readRawByte(in) & 0xFF) << 16 | (readRawByte(in) & 0xFF) << 24;
    }

    /**
     * Adds the requested length to readCount whatever the stream delivered.
     */
    static private int readBytesFrom(final InputStream in, final byte[] b, final int offset, final int length) {
        int position = 0;


        int remaining = length;

        try {
            while (remaining > 0) {

                final int read = in.read(b, position, remaining);


                remaining -= read;


                position += read;
            }
        }
        catch (Exception ex) {}

        BaseCanvas.readCount += length;

        return length;
    }

    /**
     * Maps language indices 0..17 to two-letter codes and anything else to null; formatNumber uses
     * the same indices.
     */
    static String languageCode(final int language) {
        switch (language) {
            case 0: {
                return "EN";
            }

            case 1: {
                return "DE";
            }

            case 2: {
                return "FR";
            }

            case 3: {
                return "IT";
            }

            case 4: {
                return "ES";
            }

            case 5: {
                return "BR";
            }

            case 6: {
                return "PT";
            }

            case 7: {
                return "JP";
            }

            case 8: {
                return "CN";
            }

            case 9: {
                return "KR";
            }

            case 10: {
                return "RU";
            }

            case 11: {
                return "TR";
            }

            case 12: {
                return "PL";
            }

            case 13: {
                return "CZ";
            }

            case 14: {
                return "NL";
            }

            case 15: {
                return "TH";
            }

            case 16: {
                return "VI";
            }

            case 17: {
                return "AR";
            }

            default: {
                return null;
            }
        }
    }

    /**
     * Reads one slot block: the slot number byte, a 32-bit entry count capped at 1024, that many
     * 32-bit end offsets stored from index 1 (index 0 stays 0), then offsets[count] bytes of text.
     * Returns the slot number read even if a later step failed.
     */
    static private int readSlot(final InputStream in) {
        int slot = 0;


        try {

            slot = readRawByte(in);


            BaseCanvas.slotCount[slot] = readIntFrom(in);


            if (BaseCanvas.slotCount[slot] > 1024) {
                BaseCanvas.slotCount[slot] = 1024;
            }


            final int[] array = new int[BaseCanvas.slotCount[slot] + 1];

            BaseCanvas.slotOffsets[slot] = array;


            for (int i = 1; i < BaseCanvas.slotCount[slot] + 1; ++i) {
                BaseCanvas.slotOffsets[slot][i] = readIntFrom(in);
            }

            BaseCanvas.slotData[slot] = new byte[BaseCanvas.slotOffsets[slot][BaseCanvas.slotCount[slot]]];

            readBytesFrom(in, BaseCanvas.slotData[slot], 0, BaseCanvas.slotData[slot].length);
        }
        catch (Exception ex) {}


        return slot;
    }

    /**
     * Keeps one slot at a time: the slot named in slotIds[0] is freed before the resource's entry
     * 0 is read as the new slot. The 32-slot arrays are allocated on first use.
     */
    static void loadSlot(final String name, final int id) {
        int previous = 0;

        if (BaseCanvas.slotIds != null && (previous = BaseCanvas.slotIds[0]) != -1) {

            BaseCanvas.slotOffsets[previous] = null;
            BaseCanvas.slotData[previous] = null;
            BaseCanvas.slotCount[previous] = 0;


            BaseCanvas.slotIds[0] = -1;
        }

        selectResource(name);
        // Positions at entry 0, whose first byte goes to lastByte, so readSlot starts at the slot
        // number.
        seekChunk(0);


        if (BaseCanvas.slotIds == null) {

            BaseCanvas.slotIds = new int[32];


            for (int i = 0; i < 32; ++i) {
                BaseCanvas.slotIds[i] = -1;
            }

            BaseCanvas.slotData = new byte[32][];
            BaseCanvas.slotOffsets = new int[32][];
            BaseCanvas.slotCount = new int[32];
        }



        BaseCanvas.slotIds[0] = readSlot(BaseCanvas.resourceStream);


        closeResource();
    }

    final static void setEncoding(final String encoding) {
        BaseCanvas.encoding = encoding;
    }

    // the upper bits select the slot, the lower ten bits the entry
    static String getSlotString(final int id) {
        // Example: id 2053 is slot 2, entry 5, the bytes from offsets[5] to offsets[6]. Empty
        // entries, missing slots and decoding failures give null.
        final int slot = id >> 10;
        final int entry = id & 0x3FF;


        try {
            final int length;
            if ((length = BaseCanvas.slotOffsets[slot][entry + 1] - BaseCanvas.slotOffsets[slot][entry]) == 0) {
                return null;
            }

            // Decoded with the encoding from setEncoding, UTF-8 unless changed.
            return new String(BaseCanvas.slotData[slot], BaseCanvas.slotOffsets[slot][entry], length, BaseCanvas.encoding);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Groups digits in threes with a separator chosen by language index; values below 1000 return
     * as plain digits.
     */
    static String formatNumber(final int value, final int language) {
        final String space = " ";

        if (value < 1000) {
            return "" + value;
        }


        String separator = "";


        switch (language) {

            case 1:
            case 3:
            case 5:
            case 16: {
                separator = ".";
                break;
            }

            case 2:
            case 4:
            case 6:
            case 10: {
                // For 2, 4, 6 and 10 four-digit values stay unseparated: 5000 gives "5000" but
                // 12000 gives "12 000".
                if (value >= 10000) {
                    separator = space;
                }
                break;
            }

            case 11:
            case 14: {
                if (value >= 10000) {
                    separator = ".";
                    break;
                }
                break;
            }

            case 0:
            case 7:
            case 8:
            case 9:
            case 15:
            case 17: {
                separator = ",";
                break;
            }

            case 12:
            case 13: {
                separator = space;
                break;
            }

            // Unknown language indices fall back to plain digits.
            default: {
                return "" + value;
            }
        }


        String string = "";

        // The loop builds the string from the lowest group up, zero-padding each full group to
        // three digits and writing the topmost group unpadded. Example with ",": 1234567 gives
        // "567", ",567", "234,567" and finally "1,234,567".
        int group = (value % 1000 < 0) ? (-(value % 1000)) : (value % 1000);

        int rest = value / 1000;


        while (group != 0 || rest != 0) {
            if (group < 10) {
                string = "00" + (group < 0 ? (-group) : group) + string;
            }
            else if (group < 100) {
                string = "0" + (group < 0 ? (-group) : group) + string;
            }
            else {
                string = (group < 0 ? (-group) : group) + string;
            }


            group = rest % 1000;


            if ((rest /= 1000) != 0) {
                string = separator + string;
            }
            else {
                if (group == 0) {
                    continue;
                }

                string = group + separator + string;

                group = 0;
            }
        }


        return string;
    }

    // replaces "%s0" with the given argument
    static final public String format(final String template, final String argument) {
        String string = "";


        // Example: "Score: %s0 pts" with "42" gives "Score: 42 pts". A '%' that does not start
        // "%s" plus a digit is copied through unchanged, as is one at the very end.
        if (template.indexOf('%') < 0) {
            return template;
        }

        final String[] array = { argument };


        int start = 0;
        int position = 0;

        do {

            position = template.indexOf('%', position);

            if (position < 0 || position == template.length() - 1) {

                string += template.substring(start);

                position = -1;
            }
            else {

                if (template.charAt(position + 1) == 's') {

                    int argumentIndex = -1;


                    if (position + 2 < template.length()) {
                        argumentIndex = template.charAt(position + 2) - 48;
                    }


                    if (argumentIndex >= 0 && argumentIndex <= 9) {

                        string += template.substring(start, position);


                        string += array[argumentIndex];


                        // Resumes after the three-character placeholder, and the next copied run
                        // starts there.
                        position = (start = position + 3);
                    }
                    else {

                        ++position;
                    }
                }
                else {

                    ++position;
                }
            }

        } while (position >= 0);

        return string;
    }

    static private void closeRecords() {
        if (BaseCanvas.recordStore == null) {
            return;
        }


        try {
            BaseCanvas.recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {}

        BaseCanvas.recordStore = null;
    }

    /**
     * Creates the store if it does not exist yet.
     */
    static private void openRecords(final String name) throws RecordStoreException {
        BaseCanvas.recordStore = RecordStore.openRecordStore(name, true);
    }

    static byte[] loadSaveData(final String name, final String key) {
        byte[] bytes = null;

        if (!"".equals(key) && key != null) {
            bytes = key.getBytes();
        }

        return readRecord(name, bytes);
    }

    /**
     * Returns record 1 of the named store, or null when the store is empty or fails; the store is
     * closed again before returning.
     */
    static private byte[] readRecord(final String name, final byte[] key) {
        byte[] record = null;

        try {
            openRecords(name);


            if (BaseCanvas.recordStore.getNumRecords() > 0) {
                record = BaseCanvas.recordStore.getRecord(1);
            }

        }
        catch (RecordStoreException ex) {
            record = null;
        }


        closeRecords();

        return record;
    }

    /**
     * Keeps the save as a single record: record 1 is overwritten when present, otherwise added as
     * the first record. Store errors are ignored and the store is closed afterwards.
     */
    static void writeRecord(final String name, final byte[] data, final String key) {
        final int length = data.length;

        try {
            openRecords(name);


            if (BaseCanvas.recordStore.getNumRecords() > 0) {

                BaseCanvas.recordStore.setRecord(1, data, 0, length);
            }
            else {

                BaseCanvas.recordStore.addRecord(data, 0, length);
            }
        }
        catch (RecordStoreException ex) {}


        closeRecords();
    }

    /**
     * Selects a 256-pixel buffer filled with the given ARGB color for drawClipped, refilling only
     * when the color differs from the stored one; with a single buffer, a new color overwrites it.
     */
    static public void touchBucket(final int color) {
        if (BaseCanvas.bucketKeys == null) {
            BaseCanvas.bucketKeys = new int[1];
            BaseCanvas.bucketData = new int[1][];
        }


        int bucketIndex = -1;

        for (int i = 0; i < BaseCanvas.bucketKeys.length; ++i) {
            if (BaseCanvas.bucketKeys[i] == color) {
                bucketIndex = i;
                break;
            }
        }


        // The first call always fills, since the buffer starts out null even when its stored key,
        // 0, matches.
        if (bucketIndex == -1 || BaseCanvas.bucketData[bucketIndex] == null) {

            bucketIndex = 0;
            ++BaseCanvas.bucketIndex;


            BaseCanvas.bucketKeys[bucketIndex] = color;


            if (BaseCanvas.bucketData[bucketIndex] == null) {
                BaseCanvas.bucketData[bucketIndex] = new int[256];
            }

            int remaining = 256;

            while (remaining > 0) {

                BaseCanvas.bucketData[bucketIndex][--remaining] = color;
            }
        }

        BaseCanvas.bucketIndex = bucketIndex;
    }

    /**
     * Fills a rectangle with the buffer chosen by touchBucket, limited to the current clip, whose
     * settings it restores afterwards. Example: clip 0,0,128,160 and rectangle 120,150,20,20 leave
     * an 8 by 10 area, 80 pixels, drawn with one drawRGB call.
     */
    static public void drawClipped(final Graphics graphics, final int x, final int y, final int width, final int height) {

        final int clipX = graphics.getClipX();

        final int clipY = graphics.getClipY();

        final int clipWidth = graphics.getClipWidth();

        final int clipHeight = graphics.getClipHeight();



        final int left = (x > clipX) ? x : clipX;

        final int top = (y > clipY) ? y : clipY;

        final int visibleWidth = ((x + width < clipX + clipWidth) ? (x + width) : (clipX + clipWidth)) - left;

        final int visibleHeight = ((y + height < clipY + clipHeight) ? (y + height) : (clipY + clipHeight)) - top;


        if (visibleWidth > 0 && visibleHeight > 0) {

            setClip(graphics, left, top, visibleWidth, visibleHeight);


            // the fill buffer holds 256 pixels, larger areas are drawn in 16x16 tiles
            if (visibleWidth * visibleHeight < 256) {
                drawPixels(graphics, BaseCanvas.bucketData[BaseCanvas.bucketIndex], 0, visibleWidth, left, top, visibleWidth, visibleHeight, true);
            }
            else {


                // Tiles start at the area's top-left corner; the narrowed clip trims the last row
                // and column of tiles where they overhang.
                for (int right = visibleWidth + left, bottom = visibleHeight + top, tileX = left; tileX < right; tileX += 16) {
                    for (int tileY = top; tileY < bottom; tileY += 16) {

                        drawPixels(graphics, BaseCanvas.bucketData[BaseCanvas.bucketIndex], 0, 16, tileX, tileY, 16, 16, true);
                    }
                }
            }


            setClip(graphics, clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Draws a linear gradient one line at a time, each line's color interpolated in 16.16 fixed
     * point: rule 4 runs columns right to left, 8 columns left to right, 16 rows bottom to top and
     * 32 rows top to bottom, each starting at fromColor; other rule values draw nothing.
     */
    static public void drawGradientRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int fromColor, final int toColor, final int rule) {

        final int fromRed = (fromColor >> 16) & 0xFF;

        final int fromGreen = (fromColor >> 8) & 0xFF;

        final int fromBlue = fromColor & 0xFF;

        final int toRed = (toColor >> 16) & 0xFF;

        final int toGreen = (toColor >> 8) & 0xFF;

        final int toBlue = toColor & 0xFF;

        final int deltaRed = toRed - fromRed;

        final int deltaGreen = toGreen - fromGreen;

        final int deltaBlue = toBlue - fromBlue;

        final int right = x + width - 1;

        final int bottom = y + height - 1;

        int red = fromRed << 16;

        int green = fromGreen << 16;

        int blue = fromBlue << 16;


        if (rule == 4) {

            // The step spreads the change over width - 1 columns (height - 1 rows for the row
            // rules) so the last line reaches toColor; a width or height of 1 divides by zero and
            // throws. Example: width 5, red 0 to 255 gives a step of 63.75 and reds 0, 63, 127,
            // 191, 255.
            final int redStep = (deltaRed << 16) / (right - x);

            final int greenStep = (deltaGreen << 16) / (right - x);

            final int blueStep = (deltaBlue << 16) / (right - x);


            for (int i = right; i >= x; --i) {

                setClipRect(graphics, red >> 16, green >> 16, blue >> 16);


                drawLine(graphics, i, y, i, bottom);


                red += redStep;

                green += greenStep;

                blue += blueStep;
            }

        }
        else if (rule == 8) {

            final int redStep = (deltaRed << 16) / (right - x);

            final int greenStep = (deltaGreen << 16) / (right - x);

            final int blueStep = (deltaBlue << 16) / (right - x);


            for (int i = x; i <= right; ++i) {

                setClipRect(graphics, red >> 16, green >> 16, blue >> 16);


                drawLine(graphics, i, y, i, bottom);


                red += redStep;

                green += greenStep;

                blue += blueStep;
            }

        }
        else if (rule == 16) {

            final int redStep = (deltaRed << 16) / (bottom - y);

            final int greenStep = (deltaGreen << 16) / (bottom - y);

            final int blueStep = (deltaBlue << 16) / (bottom - y);


            for (int i = bottom; i >= y; --i) {

                setClipRect(graphics, red >> 16, green >> 16, blue >> 16);


                drawLine(graphics, x, i, right, i);


                red += redStep;

                green += greenStep;

                blue += blueStep;
            }

        }
        else if (rule == 32) {

            final int redStep = (deltaRed << 16) / (bottom - y);

            final int greenStep = (deltaGreen << 16) / (bottom - y);

            final int blueStep = (deltaBlue << 16) / (bottom - y);


            for (int i = y; i <= bottom; ++i) {

                setClipRect(graphics, red >> 16, green >> 16, blue >> 16);


                drawLine(graphics, x, i, right, i);


                red += redStep;

                green += greenStep;

                blue += blueStep;
            }
        }
    }

    public void addCommand(final Command command) {
        super.addCommand(command);
    }

    /**
     * Touch input is not handled; all three pointer callbacks are empty.
     */
    protected void pointerReleased(final int x, final int y) {
    }

    protected void pointerPressed(final int x, final int y) {
    }

    protected void pointerDragged(final int x, final int y) {
    }

    /**
     * Each of these passes its arguments unchanged to the Services method of the same name;
     * getLabel also supplies the text "Cash".
     */
    static public boolean isOptionEnabled() {
        return Services.isOptionEnabled();
    }

    static public void saveString(final String text) {
        Services.saveString(text);
    }

    static public void setValue(final int index, final String text) {
        Services.setValue(index, text);
    }

    static public void clearStore() {
        Services.clearStore();
    }

    static public int getRecordCount() {
        return Services.getRecordCount();
    }

    static public boolean hasItem(final int index) {
        return Services.hasItem(index);
    }

    static public int getTotal() {
        return Services.getTotal();
    }

    static public String getText(final int index, final String text) {
        return Services.getText(index, text);
    }

    static public String getLabel(final int index) {

        final String s = "Cash";

        return Services.getLabel(index, s);
    }

    static public String lookupString(final int index, final String text) {
        return Services.lookupString(index, text);
    }

    static public void flushData() {
        Services.flushData();
    }

    static {
        // ANGLE_SCALE must be assigned before the scaleAngle calls below, which read it; with 256
        // the turn constants become 64, 128, 192 and 256.
        TRIG_SCALE = 256;
        HALF_SCALE = 128;
        ANGLE_SCALE = 256;
        QUARTER_TURN = scaleAngle(90);
        BaseCanvas.HALF_TURN = scaleAngle(180);
        BaseCanvas.THREE_QUARTER_TURN = scaleAngle(270);
        BaseCanvas.FULL_TURN = scaleAngle(360);
        jarPos = 0;
        readCount = 0;
        encoding = "UTF-8";
    }
}
