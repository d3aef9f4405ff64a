/*
 * Game canvas that keeps the backlight pulsing while frames run and switches game mode as the
 * canvas is hidden or shown. Each renderFrame call may flash the backlight, then runs updateFrame,
 * catching any exception so none leaves renderFrame.
 */
import javax.microedition.lcdui.Display;

public final class GameScreen extends BaseCanvas {

    public static int gameMode2;
    // Time of the last backlight pulse
    private static long lastFlashTime;

    private static Sprite2[] eventQueue;
    private static byte[] buffer;
    private static byte[] tileData2;
    private static String[] labels;
    private static boolean active2;
    private static int phase;
    private static boolean dirtyFlag;

    private static int cursorX;
    private static int focus;

    private static int aimY;
    private static boolean paused3;

    private static int bonusTimer3;
    private static int animTick;
    private static void clearSprites() {
        eventQueue = null;
    }

    /**
     * All fields are static, so every new instance overwrites the values left by earlier ones.
     */
    GameScreen(Object first, Object second) {
        super(first, second);
        this.phase = 1;
        this.cursorX = -1;
        this.focus = -1;
        this.dirtyFlag = false;
        this.paused3 = true;
        this.animTick = 0;
        this.bonusTimer3 = 0;
    }

    /**
     * Pulses the backlight at most every 400 ms unless a key slot is in use,
     * then runs the frame update.
     */
    final void renderFrame() {
        // Whenever findFreeKeySlot returns an index, the timer restarts, so a pulse needs 400 ms
        // of it returning -1.
        if (findFreeKeySlot() != -1) {
            lastFlashTime = System.currentTimeMillis();
        }
        // With the last pulse at 1000 ms, a call at 1300 takes the else branch and one at 1401
        // pulses and stores 1401.
        if (System.currentTimeMillis() - lastFlashTime > 400L) {
            Display.getDisplay(GloftBUB3.midlet).flashBacklight(100);
            Display.getDisplay(GloftBUB3.midlet).flashBacklight(0);
            lastFlashTime = System.currentTimeMillis();
        } else {
            Display.getDisplay(GloftBUB3.midlet).flashBacklight(0);
        }

        try {
            updateFrame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void hideNotify() {
        super.hideNotify();
        setGameMode(5);
    }

    public final void showNotify() {
        super.showNotify();
        setGameMode(4);
    }
}
