/*
 * Keeps the static state of a canvas game screen: per-channel sound bookkeeping, rate-limited
 * vibration, per-level setup, a results screen that reveals its figures step by step, and an event
 * selector. initializeEntities resets score, timers, effects and messages and chooses levelTarget
 * before anything is drawn. drawHud then compares resultStep against the tally, time and final
 * thresholds to decide which figures appear. clearPropertyEntries refreshes the channel arrays
 * from SoundManager each frame, counting timers down by frameDelta. cacheDrawMethod fills
 * currentEvent from one of several sources and records which one in eventSource.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
    private static int[] lookupTable;
    public static int mode;
    private static boolean active;
    private static boolean visible;
    private static boolean ready;
    private static boolean running;
    private static boolean finished;
    private static Graphics bufferGraphics;
    private static byte[] sampleSettings;
    private static boolean soundEnabled;
    private static int[] channelSounds;
    private static byte[] channelFlags;
    private static int[] channelTimers;
    private static boolean[] channelLocked;
    private static int activeSounds;
    private static boolean vibrationEnabled;
    private static int firstTallyStep;
    private static int secondTallyStep;
    private static int thirdTallyStep;
    private static int timeStep;
    private static int finalStep;
    private static int currentEvent;
    private static int eventSource;
    private static int pendingEvent;
    private static int deferredEvent;
    private static long accumulatedTime;
    private static long lastTickTime;
    private static int eventTimer;
    public static int levelTarget;
    private static int resultStep;
    private static int score;
    private static Effect primaryEffect;
    private static Effect secondaryEffect;
    private static Effect tertiaryEffect;
    private static int messageTime;
    private static int bonusScore;
    private static int textOffset;
    private static String messageText;
    private static int displayMode;
    private static int introTimer;
    private static int totalScore;
    private static long levelStartTime;
    public static int gameMode;
    private static int[] statsTable;
    private static boolean levelComplete;
    public static int firstTally;
    private static int secondTally;
    private static int elapsedMillis;
    private static boolean[] queuedEvents;
    public static int thirdTally;
    private static byte[][] byteTables;
    static short currentLevel;
    static short[] levelTargets;
    public static final int[] constantTable;
    static boolean[] stateFlags;
    private static String timeText;
    private static boolean blinkEnabled;
    private static boolean vibrationAvailable;
    private static int digitCount;
    public static SpriteSheet[] spriteSheets;
    private static long pausedTime;
    public static Graphics screenGraphics = null;
    private static long currentTime;
    private static Display display;
    static int frameDelta;
    private static long nextVibrationTime;

    /**
     * Resets activeSounds, then for each channel stores the playing sound or -1. It counts the
     * timer down only while it is non-negative and unlocks the channel once it goes negative.
     * Example: timer 30 with frameDelta 50 becomes -20 and the lock clears that same frame. After
     * that the timer stays negative and is not decremented again.
     */
    private static void clearPropertyEntries() {
        SoundManager.update();
        activeSounds = 0;
        for (int channel = 0; channel < SoundConfig.channelCount; channel++) {
            boolean playing = SoundManager.isPlaying(channel);
            if (playing) {
                channelSounds[channel] = SoundManager.getPlayingSound(channel);
            } else {
                channelSounds[channel] = -1;
            }
            if (channelTimers[channel] >= 0) {
                channelTimers[channel] -= frameDelta;
            }
            if (channelTimers[channel] < 0 && channelLocked[channel]) {
                channelLocked[channel] = false;
            }
        }
        removeMessage(87);
    }

    /**
     * Only acts when soundEnabled is set, and always uses channel 0, stopping whatever plays there
     * first. The signed byte from sampleSettings is masked with 0xff, so a stored -1 is passed as
     * 255.
     */
    private static void playSample(int sound, int param) {
        if (soundEnabled) {
            int setting = sampleSettings[sound] & 0xff;
            SoundManager.stop(0);
            SoundManager.play(0, sound, param, 100, setting);
            channelSounds[0] = sound;
            channelFlags[0] = 1;
            activeSounds++;
        }
    }

    /**
     * Measures the 200 ms gap against currentTime rather than reading the clock, so it depends on
     * the last value stored there. If display.vibrate throws, the exception is swallowed and
     * nextVibrationTime is not advanced.
     */
    static void vibrate(int duration) {
        if (vibrationEnabled && vibrationAvailable) {
            try {
                // at most one vibration every 200 ms
                if (nextVibrationTime < currentTime) {
                    display.vibrate(duration);
                    nextVibrationTime = currentTime + 200L;
                }
                return;
            } catch (Exception unused) {
                return;
            }
        }
    }

    private static void initializeEntities() {
        introTimer = -92;
        score = 0;
        levelStartTime = System.currentTimeMillis();
        pausedTime = 0L;
        lastTickTime = 0L;
        accumulatedTime = 0L;
        resetScreen(20);
        resultStep = 0;
        primaryEffect = null;
        secondaryEffect = null;
        tertiaryEffect = null;
        levelComplete = false;
        messageTime = 0;
        messageText = "";
        displayMode = 2;
        textOffset = 0;
        eventSource = -1;
        // A negative currentLevel means there is no target, so levelTarget becomes -1 instead of
        // indexing levelTargets.
        if (currentLevel >= 0) {
            levelTarget = levelTargets[currentLevel];
        } else {
            levelTarget = -1;
        }
        // Stays false while the elements are loaded and becomes true only at the end, so drawHud
        // does not blink element 34 during setup.
        blinkEnabled = false;
        loadAnimation(20, 34, 17, 0);
        // Game modes 2 and 11 turn off elements 20 to 22 and add 50 to field 2 (the x position
        // read by drawLabel) of five elements. drawHud likewise skips the third tally and the time
        // for these modes.
        if (gameMode == 2 || gameMode == 11) {
            colorize(20, 20, false);
            colorize(20, 21, false);
            colorize(20, 22, false);
            loadAnimation(20, 6, 2, statusScreen(20, 6, 2) + 50);
            loadAnimation(20, 13, 2, statusScreen(20, 13, 2) + 50);
            loadAnimation(20, 7, 2, statusScreen(20, 7, 2) + 50);
            loadAnimation(20, 14, 2, statusScreen(20, 14, 2) + 50);
            loadAnimation(20, 10, 2, statusScreen(20, 10, 2) + 50);
        }
        loadAnimation(20, 33, 11, 1);
        blinkEnabled = true;
    }

    private static void drawHud() {
        paintButton(20, false, 0, 0);
        drawShortText(formatNumber(score, digitCount), 20, 3);
        // Once resultStep reaches finalStep, totalScore replaces bonusScore in the same slot.
        if (resultStep >= finalStep) {
            drawShortText(formatNumber(totalScore, digitCount), 20, 5);
        } else {
            drawShortText(formatNumber(bonusScore, digitCount), 20, 5);
        }
        // Each tally appears once its step threshold is reached and disappears again exactly at
        // finalStep.
        if (resultStep >= firstTallyStep && resultStep != finalStep) {
            drawShortText(String.valueOf(String.valueOf(new StringBuffer().append("x ").append(firstTally))), 20, 13);
        }
        if (resultStep >= secondTallyStep && resultStep != finalStep) {
            drawShortText(String.valueOf(String.valueOf(new StringBuffer().append("x ").append(secondTally))), 20, 14);
        }
        if (gameMode != 2 && gameMode != 11 && resultStep >= thirdTallyStep && resultStep != finalStep) {
            drawShortText(String.valueOf(String.valueOf(new StringBuffer().append("x ").append(thirdTally))), 20, 15);
        }
        if (gameMode != 2 && gameMode != 11 && resultStep >= timeStep && resultStep != finalStep) {
            StringBuffer stringbuffer = new StringBuffer().append("");
            // Example: elapsedMillis 125000 gives 125 s, so 2 minutes and 5 seconds, printed as
            // "02:05". Minutes above 99 print all their digits.
            int totalSeconds = elapsedMillis / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            timeText = "";
            if (minutes < 10) {
                timeText = String.valueOf(String.valueOf(new StringBuffer().append(timeText).append("0").append(minutes)));
            } else {
                timeText = String.valueOf(String.valueOf(new StringBuffer().append(timeText).append("").append(minutes)));
            }
            timeText = String.valueOf(String.valueOf(new StringBuffer().append(timeText).append(":")));
            if (seconds < 10) {
                timeText = String.valueOf(String.valueOf(new StringBuffer().append(timeText).append("0").append(seconds)));
            } else {
                timeText = String.valueOf(String.valueOf(new StringBuffer().append(timeText).append("").append(seconds)));
            }
            drawShortText(String.valueOf(String.valueOf(stringbuffer.append(timeText))), 20, 16);
        }
        // element 34 blinks
        if (blinkEnabled && (System.currentTimeMillis() & 0x200L) != 0L) {
            drawElement(20, 34, 0, 0);
        }
        // Centres string 107 inside element 9's box. Fields 2 and 3 give the left and top corner,
        // and fields 5 and 6 give the size, which is halved by the shifts. Anchor 3 is passed to
        // drawString.
        if (resultStep == finalStep) {
            int left = statusScreen(20, 9, 2);
            short top = statusScreen(20, 9, 3);
            int halfWidth = statusScreen(20, 9, 5) >> 1;
            int halfHeight = statusScreen(20, 9, 6) >> 1;
            short color = statusScreen(20, 9, 8);
            spriteSheets[3].setColor(color);
            String text = String.valueOf(String.valueOf(new StringBuffer().append("").append(getString(107))));
            spriteSheets[3].drawString(screenGraphics, text, left + halfWidth, top + halfHeight, 3, 0, text.length());
        }
    }

    /**
     * Does nothing while an event is already current. eventTimer is reset to 0 whenever any source
     * supplies an event.
     */
    private static void cacheDrawMethod() {
        // pick the next event: queued first, then pending, then deferred
        if (currentEvent == -1) {
            // Scans the queue lowest index first and consumes only the first flagged entry.
            for (int index = 0; index < 25; index++) {
                if (!queuedEvents[index]) {
                    continue;
                }
                eventTimer = 0;
                currentEvent = index;
                queuedEvents[index] = false;
                eventSource = 0;
                break;
            }
        }
        if (currentEvent == -1 && pendingEvent >= 0) {
            eventTimer = 0;
            currentEvent = pendingEvent;
            pendingEvent = -1;
            eventSource = 1;
        }
        if (currentEvent == -1 && deferredEvent >= 0) {
            eventTimer = 0;
            currentEvent = deferredEvent;
            deferredEvent = -1;
            eventSource = 2;
        }
        // The special value -1000 fails the >= 0 test above, so it is only taken after the
        // deferred event. It becomes currentEvent itself, with eventSource 3.
        if (currentEvent == -1 && pendingEvent == -1000) {
            eventTimer = 0;
            currentEvent = pendingEvent;
            pendingEvent = -1;
            eventSource = 3;
        }
    }

    private static void drawLabel(int element) {
        short x = statusScreen(20, element, 2);
        int y = statusScreen(20, element, 3) + (statusScreen(20, element, 6) >> 1);
        // Spawns the effect at the element's x and at the vertical middle of its box (top plus
        // half of field 6).
        Effect.spawn(spriteSheets[9], 0, x, y, 1, 200, 10, 13, 0);
    }

    private static void showMenu() {
        playSoundEffect(46, 1, false, false);
    }
}
