/*
 * Runs one frame of game logic on a Canvas whose state lives entirely in static fields, so the
 * rendering, input and helper methods read and write the same values that updateGame2 changes.
 * updateGame2 first advances animations and effects. It then runs the block for the current
 * gameState2 (2, 11, 3 or 9), then the HUD and cursor bar, and then a five-stage power sequence in
 * pauseCounter that moves forward only when a numbered message is pushed and later removed. After
 * that it updates units, tests the trigger table, builds the clock digits, eases the displayed
 * move value and handles the end-of-level countdown. The parts talk to each other through
 * pushMessage/removeMessage ids, so a message pushed in one frame is usually handled at the
 * matching removeMessage check in a later frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameWorld
        extends Canvas
        implements Renderable, Updatable, Tickable, Runnable {
    private static int previousState;
    private static int currentState;
    private static int[] keyMap;
    private static int[] keyStates;
    private static boolean initialized;
    public static int currentLevel;
    public static int currentWorld;
    public static boolean[] unlockedLevels;
    private static byte[] saveData;
    private static byte[] settingsData;
    private static int[] levelScores;
    private static String statusText;
    private static int[] soundIds;
    private static Unit selectedUnit;
    private static boolean soundEnabled;
    private static Graphics graphics;
    private static char[] textBuffer;
    private static int[] colorTable;
    private static boolean[] levelFlags;
    private static byte[] tileData;
    private static boolean vibrationEnabled;
    private static boolean musicEnabled;
    private static byte[] mapData;
    private static byte[] layoutData;
    private static int[] menuOffsets;
    private static byte[] fontWidths;
    private static int[] menuItems;
    private static boolean[] menuEnabled;
    private static int[] menuValues;
    private static long lastFrameTime;
    private static long startTime;
    public static int scoreTotal;
    public static int highScore;
    /**
     * Chooses which mode block of updateGame2 runs: 2 spawns combo rows, 11 runs the blitz rules,
     * 3 drives the scrolling camera and 9 animates moving groups. Mode 3 also changes how the
     * power sequence offsets its ground height.
     */
    public static int gameState2;
    private static boolean isLevelTimed;
    /**
     * Index 3 is the millisecond limit that elapsedMillis is checked against. Index 5 is the
     * attack count that starts a camera scroll in mode 3.
     */
    private static int[] thresholds;
    private static int[] levelTargets;
    private static byte[] levelModes;
    private static byte[] levelGoals;
    private static boolean animating;
    private static short[] bunchOffsets;
    private static byte[] bunchGroups;
    public static boolean debugMode;
    /**
     * While set, the mode blocks for 2, 11 and 3 are skipped, and the HUD block runs only on
     * screen 18.
     */
    public static boolean gameOver5;
    /**
     * Value 2 stops a redraw from pushing message 50 and stops the streak banner. Value 3 together
     * with bossType 3 resets the boss panel when a charge is spent.
     */
    public static int difficulty2;
    private static int cameraX;
    /**
     * Used for the on-screen clock: shown as is, or as thresholds[3] minus this value when
     * isLevelTimed is set.
     */
    private static int elapsedMillis;
    public static int score;
    public static int screenId;
    private static boolean levelLoaded;
    public static int screenHeight2;
    private static String levelTitle;
    private static boolean pauseRequested;
    private static boolean resumeRequested;
    private static boolean menuVisible;
    public static boolean debugMode2;
    private static int redrawStep;
    private static short[][][] animationFrames;
    private static boolean hintShown;
    private static boolean tutorialActive;
    private static int[] easingTable;
    public static int accumulatedScore;
    private static int[][] levelGrid;
    private static boolean[][] visitedCells;
    private static boolean scoreChanged;
    private static boolean fadeActive;
    private static boolean bossActive;
    private static byte[][] stringTable;
    private static boolean comboActive;
    private static short bonusValue;
    static short[] bonusTable;
    private static boolean isSplashDone;
    static boolean inputLocked;
    private static boolean soundPlaying;
    public static final int[] SPRITE_TABLE;
    private static boolean soundQueued;
    private static boolean vibrateQueued;
    private static boolean redrawQueued;
    private static boolean saveQueued;
    public static int[] clipRect;
    private static int[] pointerBoundsA;
    private static int[] iconYs;
    static Bunch[] units;
    private static Effect[] effects;
    /**
     * The value -1 lets the power sequence pick a target kind by attackMode; any other value calls
     * exitBossState once the power has hit. Value 2 turns off the camera shake and fixes the wave
     * count at 1.
     */
    public static int bossType;
    private static Effect bossPanel;
    private static int[][] touchZones;
    static Bunch activeBunch;
    private static int bossPhase;
    private static int bossRage;
    private static int bossAttackIndex;
    private static boolean levelComplete;
    /**
     * Holds the camera offset including shake from the last mode-3 frame; baseY is copied from it
     * when a shake starts.
     */
    private static int aimHeight;
    private static int baseY;
    private static int idleTicks;
    private static int cooldown;
    private static int hurryTimer;
    /**
     * Number of moving groups; every per-group array below is indexed from 0 to groupCount-1.
     */
    static int groupCount;
    /**
     * Group origin in 16.16 fixed point, read with >>16; centerX/centerY2 below are plain pixel
     * positions.
     */
    private static int[] groupX;
    private static int[] groupY;
    private static int[] centerX;
    private static int[] centerY2;
    /**
     * Per-group speed in units per second; zero means the group is halted and waiting to be
     * emptied.
     */
    private static int[] counterA;
    private static int[] baseSpeed;
    private static byte[][] groupFrames;
    /**
     * Holds, per group, how many bunches belong to it. A group's bunch range starts at the sum of
     * the earlier entries.
     */
    private static int[] groupFirst;
    /**
     * Animation offset at which a bunch wraps back to the start.
     */
    private static int[] groupPeriods;
    private static int[] groupSteps;
    /**
     * Two images per group: entry 2*i is drawn at the group origin and entry 2*i+1 at its center.
     */
    private static Effect[] groupImages;
    /**
     * Milliseconds a halted group has stayed occupied. This drives how far it shakes and, at
     * 20000, forces its members out.
     */
    private static int[] counterB;
    private static boolean[] groupDead;
    /**
     * When true, a halted group counts as occupied whatever its members' flags are.
     */
    private static boolean[] groupSolid;
    private static int[][] groupRanges;
    public static Unit activeUnit;
    /**
     * Target value for smoothedMove, which is kept with 8 extra fraction bits and eased towards
     * this each frame.
     */
    private static int accumulatedMove;
    /**
     * Streak levels for the banner: the banner number is taken from how many leading entries the
     * current streak reaches.
     */
    private static short[] streakThresholds;
    /**
     * Frame countdown for the streak banner: it is set to 3 and decremented once per frame while
     * it is at least 0, and the banner fires on the frame it reaches 0.
     */
    private static int activeMenu;
    /**
     * Indexed by bonusCount: the number of attacks that queues one more combo row. It also sets
     * fillRate.
     */
    private static byte[] hudDigitsA;
    /**
     * Indexed by bonusCount: the comboTimer2 value at which the next level starts.
     */
    private static byte[] spawnIntervals;
    private static int comboTimer2;
    private static int comboStep;
    private static int bonusCount;
    private static int peakScoreB;
    private static int fillRate;
    private static int comboReset;
    private static int bonusTimer;
    /**
     * In mode 11, the first bunch's integer x is compared with (blitzLineCount - 1) * 16 to decide
     * whether more lines are needed.
     */
    private static int blitzLineCount;
    private static int blitzLevel;
    private static int blitzPopCount;
    private static int blitzMisses;
    /**
     * blitzMisses and blitzBonus keep cameraX and score as they were at the last kind change, so
     * the next change sees only the growth since then.
     */
    private static int blitzBonus;
    /**
     * Camera offset for mode 3. After each scroll it is kept within 189 to 400.
     */
    private static int lastCameraY;
    private static int cameraStep;
    private static int drawnCameraY;
    private static boolean scrollPending;
    /**
     * Frames of camera shake left; delayFlag is the size of the shake in pixels.
     */
    private static int bonusTimer2;
    private static int delayFlag;
    /**
     * These rank arrays form a trigger table indexed by trigger id. rankScores is the message
     * pushed, rankLevels holds bits that must be set in inputBits, rankKills bits that must be
     * clear in inputBits, rankDeaths bits required in inputBitsB and rankAssists bits required in
     * inputBitsC.
     */
    private static int[] rankScores;
    /**
     * Bit 0 marks a one-shot trigger that is removed from the active list after it fires.
     */
    private static int[] rankTimes;
    private static int[] rankLevels;
    private static int[] rankKills;
    private static int[] rankDeaths;
    private static int[] rankAssists;
    /**
     * List of trigger ids; the first triggerCount entries are active, and removed ones are swapped
     * past that count.
     */
    private static int[] rankCombos;
    private static int triggerCount;
    private static int inputBits;
    private static int inputBitsB;
    private static int inputBitsC;
    private static SpriteSheet backgroundSprite;
    private static Effect centerSlot;
    private static int cameraX4;
    private static int animY1;
    private static int animBaseY;
    private static Effect actionButton;
    private static int actionButtonY;
    private static int hudX;
    private static int animX1;
    private static int animBaseX;
    private static Effect creditsButton;
    private static Effect exitButton;
    public static Effect cursorSprite;
    private static int barState;
    private static Effect helpButton;
    private static Effect footerButton;
    private static int pointerX2;
    private static int animX;
    private static int animBaseX2;
    private static Effect backgroundEffect;
    private static Effect foregroundEffect;
    /**
     * ASCII output for the clock: five bytes "MM:SS" normally, or only the first two bytes in mode
     * 11.
     */
    private static byte[] blitzBubbleCounts;
    /**
     * Displayed move value with 8 fraction bits; it chases accumulatedMove << 8.
     */
    private static int smoothedMove;
    /**
     * Allows the reset effect for message 84 once; it is cleared after use.
     */
    private static boolean canSave;
    /**
     * Milliseconds until the level ends; endSoundId is the next countdown number still to show.
     */
    private static int endDelay;
    private static int endSoundId;
    private static int comboCounter;
    private static int dropRow;
    private static int bossTimer;
    /**
     * fadeTimer and fadeOutTimer drop by a fixed 42 each frame, not by frameDelta, while the
     * background slides.
     */
    private static int fadeTimer;
    private static int fadeOutTimer;
    private static int bossCooldown;
    private static int bossThreshold;
    /**
     * Background offset with 8 fraction bits; it is rounded with +128 >> 8 before it is compared
     * with the pixel targets startX/startY.
     */
    private static int bgX;
    private static int bgY;
    private static int startX;
    private static int startY;
    private static int bgStep;
    private static Animator levelName;
    private static int levelScore2;
    private static boolean paused;
    /**
     * Chooses the power action of the sequence: 0 an arcing shot, 1 activating a unit kind, 2 a
     * rising and falling column, 3 a wave of particles.
     */
    private static int bossVariant;
    /**
     * Stage of the power sequence, 0 to 4. Each of stages 0 to 3 waits for its own message, and
     * stage 4 runs every frame until message 78.
     */
    private static int pauseCounter;
    private static int attackMode;
    private static SpriteSheet backgroundImage;
    private static Effect menuSpriteA;
    private static Effect menuSpriteB;
    private static Effect menuSpriteC;
    private static Effect overlaySprite;
    /**
     * horizonY holds the x coordinate of the shot's start and groundY its y coordinate, both read
     * from table 3 row 11.
     */
    private static int horizonY;
    private static int groundY;
    private static int moveDistance;
    private static int moveDeltaY;
    private static int moveSteps;
    private static Unit targetSprite;
    private static int targetX2;
    private static boolean menuReverse;
    private static int pointerIndex;
    private static Unit altTargetSprite;
    private static boolean altReverse;

    /**
     * Advances one frame. Mode blocks run before Unit.updateUnits, and triggers are tested after
     * units have updated, so conditions set by this frame's unit changes are seen the same frame.
     */
    private static void updateGame2()
    {
        // Animations and effects step first, before the mode blocks below set positions for this
        // frame.
        updateAnimations(3);
        Effect.updateAll();

        // Mode 2 spawns at most one combo row per frame, so a comboStep of 3 takes three frames to
        // empty.
        if (gameState2 == 2 && !gameOver5) {
            if (comboStep > 0) {
                spawnComboRow();
                comboStep--;
                comboReset = 0;
                refreshComboHud();
            }

            // attackCount is cleared as it crosses the threshold, so each full batch adds one row.
            // For example, with hudDigitsA[bonusCount] at 4, the fourth attack queues a row.
            // Exactly 12 units also queues one.
            if (Unit.attackCount >= hudDigitsA[bonusCount] || Unit.unitCount == 12) {
                Unit.attackCount = 0;
                comboStep++;
            }

            // Starts the next level with peakScoreB raised by one and opens a 2000 ms bonus
            // window. fillRate is 12 / entry + 1, for example 4 gives 4 and 5 gives 3.
            if (comboTimer2 >= spawnIntervals[bonusCount]) {
                startLevel(++peakScoreB);
                bonusTimer = 2000;
                fillRate = 12 / hudDigitsA[bonusCount] + 1;
            }
            // Counts down by the frame's milliseconds; it can pass below zero, since only a
            // positive value is tested.
            if (bonusTimer > 0) {
                bonusTimer -= frameDelta;
            }
        }

        // Mode 11, the blitz mode. It finishes in two steps: message 96 sends the marked kinds
        // off, then message 97 follows once they are all gone.
        if (gameState2 == 11 && !gameOver5) {
            // Units of kinds 7, 8, 9, 41 and 42 are flagged 0x400 and sent along their paths with
            // staggered values 20, 25, 30 and so on. Setting debugMode2 stops new lines and the
            // time check.
            if (removeMessage(96)) {
                int n = 0;
                for (int i = 0; i < Unit.unitCount; i++) {
                    Unit unit;
                    if ((unit = Unit.unitList[i]).kind == 7 || unit.kind == 8 || unit.kind == 9 || unit.kind == 42 || unit.kind == 41) {
                        unit.extraFlags |= 0x400;
                        Unit.moveAlongPath(unit, 20 + n * 5, false);
                        n++;
                    }
                }
                debugMode2 = true;
            }
            if (removeMessage(97)) {
                pushMessage(50);
            }
            // Adds at most one line per frame while lines are owed, and only while there are fewer
            // than 120 units.
            if (blitzLevel > 0 && Unit.unitCount < 120) {
                addBlitzLine(true);
                blitzLevel--;
                buildBlitzRow();
            }
            // The shift binds tighter than the comparison: the test is (posX >> 16) <
            // ((blitzLineCount - 1) << 4). For 5 lines, a first bunch left of x 64 owes another
            // line.
            if (units[0].posX >> 16 < blitzLineCount - 1 << 4 && !debugMode2) {
                blitzLevel++;
            }
            // This fires on one frame only: message 96 is removed at the top of the next frame's
            // block, which sets debugMode2 and makes this check false.
            if (elapsedMillis >= thresholds[3] && !debugMode2) {
                pushMessage(40);
                pushMessage(96);
                Effect.spawnPopup(52, 3, 1, screenWidth >> 1, screenWidth >> 1, 1, false, 100);
            }
            if (blitzPopCount > 0) {
                blitzPopCount -= frameDelta;
            }

            // Message 95 changes the kind of one random on-map, idle soldier. The scan starts at a
            // random index and wraps around once over all units.
            if (removeMessage(95)) {
                Unit unit = null;
                int n = randomBelow(Unit.unitCount - 1);
                int n2 = 0;
                while (n2 < Unit.unitCount && ((unit = Unit.unitList[n]).mapIndex <= -1 || !unit.isIdleReady() || !unit.isSoldier())) {
                    n++;
                    n = n >= Unit.unitCount ? 0 : n;
                    n2++;
                }
                if (n2 < Unit.unitCount) {
                    int n3;
                    int n4;
                    Unit unit2 = unit;
                    if (unit.bubble != null) {
                        Effect.remove(unit2.bubble);
                        unit2.bubble = null;
                    }
                    // n5 is how much cameraX plus score has grown since the last change. With
                    // limits 100, 200 and 300, a growth of 250 gives kind 8 or 9, and 50 gives 42.
                    int n5 = cameraX - blitzMisses + (score - blitzBonus);
                    blitzMisses = cameraX;
                    blitzBonus = score;
                    short limitA = getSpriteValue(75, 73, 5);
                    short limitB = getSpriteValue(75, 74, 5);
                    short limitC = getSpriteValue(75, 75, 5);
                    if (n5 < limitA) {
                        n3 = 42;
                    } else if (limitA <= n5 && n5 < limitB) {
                        n3 = 7;
                    } else if (limitB <= n5 && n5 < limitC) {
                        // When randomInRange(0, 2) returns 0 the kind is 9, otherwise 8.
                        n3 = n4 = randomInRange(0, 2) == 0 ? 9 : 8;
                    } else {
                        n3 = 41;
                    }
                    unit2.kind = n3;
                    unit2.beginRecover(0);
                } else {
                    // No unit to change, so the request is queued again for a later frame.
                    pushMessage(95);
                }
            }

            // Once the blitz has ended, message 97 is pushed every frame once no unit carries
            // 0x400 and spawnedFlag is clear. Its handler at the top of the block turns it into
            // message 50.
            if (debugMode2) {
                boolean bl = true;
                for (int i = 0; i < Unit.unitCount; i++) {
                    if ((Unit.unitList[i].extraFlags & 0x400) == 0)
                        continue;
                    bl = false;
                    break;
                }
                if (bl && !Unit.spawnedFlag) {
                    pushMessage(97);
                }
            }
        }

        // Mode 3 scrolls the camera. Nothing here runs while a fade is in progress.
        if (gameState2 == 3 && !gameOver5 && !isFading()) {

            if (Unit.redrawNeeded && difficulty2 != 2) {
                pushMessage(50);
            }

            // The scroll waits until Unit.effectCount has dropped to zero. Example: lastCameraY
            // 200 with cameraStep 20 gives 180, which is clamped up to 189.
            if (scrollPending && Unit.effectCount <= 0 && !gameOver5) {
                lastCameraY -= cameraStep;

                lastCameraY = lastCameraY < 189 ? 189 : (lastCameraY > 400 ? 400 : lastCameraY);

                scrollPending = false;
                Unit.pendingTurnEnd = true;
            }

            // As a skipped turn brings the attack count within two of the scroll threshold, the
            // camera shakes 24 frames. Within one it shakes 36 frames. Both shakes are 1 pixel in
            // size.
            if (Unit.turnSkipped && Unit.attackCount == thresholds[5] - 2) {
                bonusTimer2 = 24;
                delayFlag = 1;
                baseY = aimHeight;
            }

            if (Unit.turnSkipped && Unit.attackCount == thresholds[5] - 1) {
                bonusTimer2 = 36;
                delayFlag = 1;
                baseY = aimHeight;
            }

            // Reaching the threshold queues the scroll for the next frame in which effects are
            // idle, and cancels any shake still running.
            if (Unit.attackCount >= thresholds[5]) {
                scrollPending = true;
                Unit.attackCount = 0;
                bonusTimer2 = 0;
                if (gameState2 == 3) {
                    redrawNeeded2 = true;
                    redrawStep = 0;
                    animating = false;
                }
            }

            int n;
            n = lastCameraY;

            // shake the camera up and down while the timer runs
            if (bossType != 2 && bonusTimer2 > 0) {
                // Odd and even frames shift in opposite directions. With lastCameraY 300 and
                // delayFlag 1, the offset alternates 301, 299, 301 and so on until the timer runs
                // out.
                n += (bonusTimer2 & 1) == 0 ? delayFlag : -delayFlag;

                bonusTimer2--;
            }

            // The HUD anchors follow the camera offset, so the HUD block below moves its buttons
            // with the scrolled view.
            animX = animBaseX2 + n;
            animY1 = animBaseY + n;
            animX1 = animBaseX + n;

            aimHeight = n;

            // Offsetting by screenHeight2 puts both layers at y 0 when the camera offset equals
            // screenHeight2.
            Effect.setPosition(backgroundEffect, 0, n - screenHeight2);
            Effect.setPosition(foregroundEffect, 0, n - screenHeight2);

            // The flag is only ORed here, so any frame that moves the camera leaves it set until
            // it is cleared elsewhere.
            debugMode |= n != drawnCameraY;
            drawnCameraY = n;
            if (overlaySprite != null) {
                Effect.setPosition(overlaySprite, 0, n - screenHeight2);
            }
        }

        // Mode 9 moves groups of bunches. A group with zero speed is halted, shakes while occupied
        // and finally throws its members out.
        if (gameState2 == 9 && !paused) {

            for (int i = 0; i < groupCount; i++) {
                int n;
                n = i;

                // A halted group is occupied if it is solid or if any member of its bunches has
                // flag 0x10000000. The labeled break stops at the first such member.
                if (counterA[n] == 0) {
                    boolean bl;
                    int n2 = n;
                    if (!groupSolid[n2]) {
                        bl = false;
                        block7: for (int bunch = firstBunchOfGroup(n2); bunch < lastBunchOfGroup(n2) + 1; bunch++) {
                            for (int j = 0; j < units[bunch].count; j++) {
                                Unit unit;
                                if ((unit = units[bunch].members[j]) == null || (unit.flags
                                        & 0x10000000) == 0)
                                    continue;
                                bl = true;
                                break block7;
                            }
                        }
                    } else {
                        bl = true;
                    }
                    if (bl) {
                        int n4 = n;
                        // Occupied time builds up in milliseconds, and it is reset only when the
                        // group is found empty.
                        counterB[n4] += frameDelta;

                        // the shaking grows with the time the group has been occupied
                        int n5 = counterB[n4] * 19 / 160000 + 1;

                        Effect.setPosition(groupImages[n4 * 2], (groupX[n4] >> 16)
                                + randomInRange(0, n5) - (n5 >> 1), (groupY[n4] >> 16)
                                + randomInRange(0, n5 + 1) - (n5 >> 1));

                        // When the group's last frame entry is 3, the center image gets a side
                        // offset: -84 when centerX is right of the group origin, otherwise 84. Two
                        // world/level pairs adjust it further.
                        if (groupFrames[n4][groupFrames[n4].length - 1] != 3) {
                            Effect.setPosition(groupImages[n4 * 2 + 1], centerX[n4] + randomInRange(0, n5)
                                    - (n5 >> 1), centerY2[n4] + randomInRange(0, n5 + 1)
                                    - (n5 >> 1));

                        } else {
                            int n7;
                            int n8 = (n7 = centerX[n4] - (groupX[n4] >> 16)) > 0 ? -84 : 84;
                            if (currentWorld == 5 && currentLevel == 14) {
                                n8 += 6;
                            } else if (currentWorld == 6 && currentLevel == 11) {
                                n8 += 2;
                                if (n7 > (screenWidth >> 1) + 86) {
                                    n8 -= 8;
                                }
                            }
                            Effect.setPosition(groupImages[n4 * 2 + 1], centerX[n4] + randomInRange(0, n5)
                                    - (n5 >> 1) + n8, centerY2[n4] + randomInRange(0, n5 + 1)
                                    - (n5 >> 1));

                        }

                        // From 20000 ms on, every flagged member gets flags 0x200, and kind 52
                        // also triggers resetProgress2. Each is sent along its path, and
                        // accumulateMove(-1000, 3) runs once per frame in which any member was
                        // sent.
                        if (counterB[n4] >= 20000) {
                            boolean bl2;
                            int n9 = n4;
                            bl2 = false;
                            for (int bunch = firstBunchOfGroup(n9); bunch < lastBunchOfGroup(n9) + 1; bunch++) {
                                for (int j = 0; j < units[bunch].count; j++) {
                                    Unit unit;
                                    if ((unit = units[bunch].members[j]) == null || (unit.flags
                                            & 0x10000000) == 0)
                                        continue;
                                    boolean bl3 = unit.kind == 52;
                                    if (bl3) {
                                        resetProgress2();
                                    }
                                    unit.flags |= 0x200;
                                    unit.extraFlags |= 0x200;
                                    Unit.moveAlongPath(unit, 0, false);
                                    bl2 = true;
                                }
                            }
                            if (bl2) {
                                accumulateMove(-1000, 3);
                            }
                        }
                    } else {
                        // An empty halted group starts again at its base speed with its timer and
                        // dead flag cleared.
                        counterA[i] = baseSpeed[i];
                        counterB[i] = 0;
                        groupDead[i] = false;
                    }
                }
                // j is the sum of groupFirst before i and k is j plus groupFirst[i], giving the
                // group's bunch range. With {3, 2, 4}, group 1 covers bunches 3 and 4.
                int j = 0;
                int k = groupFirst[0];
                for (int l = 0; l < i; l++) {
                    j += groupFirst[l];
                    k += groupFirst[l + 1];
                }

                // counterA is a rate per second. Example: 200 at a 50 ms frame advances 10 this
                // frame; a halted group advances 0.
                groupSteps[i] = counterA[i] * frameDelta / 1000;

                for (int p = j; p < k; p++) {
                    units[p].animOffset += groupSteps[i];
                    // Only one period is subtracted, so a step is expected to stay below
                    // groupPeriods[i].
                    if (units[p].animOffset >= groupPeriods[i]) {
                        units[p].animOffset -= groupPeriods[i];
                    }
                }
                setButtonsEnabled2(i, true);
            }

            // When no unit is active any more, the game-over message 50 is queued every frame in
            // which this holds.
            if (!gameOver5 && countActiveUnits(false) == 0)
                pushMessage(50);
        }

        if (cursorSprite != null) {
            // The cursor bar is idle in state 1 and moving in state 2. A cursor in state 8 is left
            // alone in both.
            switch (barState) {
                case 1:
                    if (Effect.getState(cursorSprite) == 8)
                        break;
                    // Any left or right input, whether keys 12 and 4, keys 10 and 3, or a pointer
                    // inside pointerBoundsA or iconYs, starts the bar moving.
                    if (isKeyHeld(12) || isKeyHeld(4) || isStateNot1Or3Or4(0)
                            && isPointerInBounds(pointerBoundsA) || isKeyHeld(10) || isKeyHeld(3) || isStateNot1Or3Or4(0)
                            && isPointerInBounds(iconYs)) {
                        setBarState(2);
                    }
                    break;
                case 2: {
                    if (Effect.getState(cursorSprite) == 8)
                        break;
                    int x = Effect.getX(cursorSprite);
                    int y = Effect.getY(cursorSprite);

                    // Right input moves both sprites 7 pixels right until x reaches 6/7 of the
                    // width. Otherwise left input moves them 7 left until x drops to a tenth of
                    // the width. On a 240 wide screen the limits are 205 and 24. Without input the
                    // bar goes back to state 1.
                    if (!isKeyHeld(12) && !isKeyHeld(4) && (!isStateNot1Or3Or4(0)
                            || !isPointerInBounds(pointerBoundsA)) || x >= screenWidth * 6 / 7) {
                        if (!isKeyHeld(10) && !isKeyHeld(3) && (!isStateNot1Or3Or4(0)
                                || !isPointerInBounds(iconYs)) || x <= screenWidth / 10) {
                            setBarState(1);
                        } else {
                            Effect.setPosition(cursorSprite, x - 7, y);
                            Effect.setPosition(helpButton, x - 7, y);
                        }
                    } else {
                        Effect.setPosition(cursorSprite, x + 7, y);
                        Effect.setPosition(helpButton, x + 7, y);
                    }

                    // Right input flips the sprites and left input unflips them. With no input the
                    // flip is left unchanged.
                    if (!isKeyHeld(12) && !isKeyHeld(4) && (!isStateNot1Or3Or4(0)
                            || !isPointerInBounds(pointerBoundsA))) {
                        if (!isKeyHeld(10) && !isKeyHeld(3) && (!isStateNot1Or3Or4(0)
                                || !isPointerInBounds(iconYs))) {
                            break;
                        }
                        Effect.setFlipped(cursorSprite, false);
                        Effect.setFlipped(helpButton, false);
                        break;
                    }
                    Effect.setFlipped(cursorSprite, true);
                    Effect.setFlipped(helpButton, true);
                    break;
                }
                default:
                    break;
            }
        }

        // On screen 17 the slot sprites slide left at 90 pixels per second until x reaches -75,
        // and the action button slides right until it passes the screen edge by 75. A 50 ms frame
        // moves them 4 pixels.
        if (screenId == 17) {

            int slotX = Effect.getX(centerSlot);
            int n = Effect.getX(actionButton);

            if (slotX > -75) {
                int n2 = slotX - 90 * frameDelta / 1000;

                int n3 = Effect.getY(centerSlot);

                int n4 = n2;

                Effect.setPosition(creditsButton, n4, n3);
                Effect.setPosition(centerSlot, n4, n3);
                Effect.setPosition(exitButton, n4, n3);
            }
            if (n < screenWidth + 75) {
                Effect.setPosition(actionButton, n + 90 * frameDelta / 1000, Effect.getY(actionButton));
            }
        }

        // HUD block. It runs while the game is not over, and also on screen 18 after it ends.
        if (!gameOver5 || screenId == 18) {
            if (cooldown > 0 && isCenterSlotReady()) {
                placeSlots(8, 20, 0, 20);
            }
            // The else-if chain removes at most one of messages 100, 101 and 102 per frame, in
            // that order. The others stay queued for later frames.
            if (removeMessage(100)) {
                placeSlots(11, 30, 0, 20);
                Effect.setAnimation(actionButton, 29, 30, 19, 20);
            } else if (removeMessage(101)) {
                placeSlots(15, 30, 0, 20);
                Effect.setAnimation(actionButton, 30, 30, 19, 20);
            } else if (removeMessage(102)) {
                Effect.setAnimation(actionButton, 33, 30, 19, 20);
            } else if (Unit.turnSkipped) {
                int n;
                int n2;
                n = Unit.streak;
                n2 = Unit.misses;
                if (n >= 2) {
                    int n3;
                    int n4;
                    if (n >= 4) {
                        n3 = 27;
                        n4 = 14;
                    } else if (n >= 3) {
                        n3 = 26;
                        n4 = 5;
                    } else {
                        n3 = 25;
                        n4 = 5;
                    }
                    Effect.queueAnimation(actionButton, n3, 30, actionButtonY, 20, 0);
                    placeSlots(n4, 30, 0, 20);
                } else if (Unit.overflowCount == 0 && n2 >= 4) {
                    int n5;
                    if (n2 >= 6) {
                        n5 = 23;
                    } else if (n2 >= 5) {
                        n5 = 22;
                    } else {
                        n5 = 21;
                    }
                    Effect.queueAnimation(actionButton, n5, 30, actionButtonY, 20, 0);
                }
            }
            // Default button animation by priority: hurry 22, overflow 20, more than 6000 idle
            // ticks 18, otherwise 19. actionButtonY stores this animation id, and it is applied
            // only when it changes so the running loop is not restarted.
            int n;
            if (hurryTimer > 0) {
                n = 22;
            } else if (Unit.overflowCount > 0) {
                n = 20;
            } else if (idleTicks > 6000) {
                n = 18;
            } else {
                n = 19;
            }
            if (n != actionButtonY) {
                actionButtonY = n;
                Effect.stopAnimation(actionButton, 30);
                Effect.setDefaultAnimation(actionButton, actionButtonY, 20);
            }

            // Slots, action button and footer are placed at the camera-following anchors set in
            // mode 3.
            int n4 = cameraX4;

            n = animY1;
            int n5 = n4;
            Effect.setPosition(creditsButton, n5, n);
            Effect.setPosition(centerSlot, n5, n);
            Effect.setPosition(exitButton, n5, n);

            Effect.setPosition(actionButton, hudX, animX1);

            Effect.setPosition(footerButton, pointerX2, animX);
        }

        if (isKeyPressed(16)) {
            triggerSkill();
        }

        // Message 78 ends the power sequence from any stage. Away from screen 9 it only clears the
        // screen. On screen 9 it queues messages 41 and 39, then checks the bonus or queues 92
        // when levelScore2 is not positive.
        menuFlow: {
            if (removeMessage(78)) {
                pauseCounter = 0;
                if (screenId != 9) {
                    clearScreen();
                    break menuFlow;
                }
                if (Effect.getState(centerSlot) == 6) {
                    positionSlots(0, 20);
                }

                pushMessage(41);
                pushMessage(39);
                clearScreen();
                if (levelScore2 > 0) {
                    checkBonus();
                } else {
                    pushMessage(92);
                }
            }

            // Each stage removes only its own message, so a message for another stage stays queued
            // until its stage is reached.
            switch (pauseCounter) {
                case 0:
                    if (!removeMessage(83))
                        break;
                    if (screenId != 9) {
                        clearScreen();
                        break;
                    }
                    pushMessage(80);
                    pauseCounter = 1;
                    break;

                case 1:
                    if (!removeMessage(80))
                        break;
                    // A charge is needed. Without one, the screen is cleared and the sequence
                    // stays at stage 1.
                    if (Unit.charges > 0) {
                        Unit.chargesUsed++;
                        // Variants 0 to 3 start an effect created with message id 76, which stage
                        // 2 waits for. Effects are frozen meanwhile. Other variants end the
                        // sequence at once with 78.
                        if (screenId == 9 && currentState == 13) {
                            switch (bossVariant) {
                                case 0:
                                case 1:
                                case 2:
                                case 3: {
                                    int n = backgroundSprite.getHeight(0);

                                    Effect.add(Effect.createWithMessage(sprites[69], 0, Effect.getX(centerSlot), Effect.getY(centerSlot)
                                            - (n >> 1), 0, 500, 10, 1, 76));

                                    Effect.frozen = true;
                                    assetsReady = false;
                                    positionSlots(6, 30);
                                    pushMessage(40);
                                    pushMessage(38);
                                    break;
                                }
                                default:
                                    pushMessage(78);
                                    break;
                            }
                        }

                        pauseCounter = 2;

                        // For difficulty 3 with boss type 3, the boss phase is forced to 3 and the
                        // panel and overlay are repositioned.
                        if (difficulty2 == 3 && bossType == 3) {
                            bossPhase = 3;
                            bossRage = -1;
                            bossAttackIndex = -1;
                            Effect.setPosition(bossPanel, bossRage >> 16, bossAttackIndex >> 16);
                            if (overlaySprite != null) {
                                Effect.setPosition(overlaySprite, 0, 0);
                            }
                        }
                        break;
                    }
                    clearScreen();
                    break;

                case 2:
                    if (!removeMessage(76))
                        break;
                    // Column 17 of table 63 marks which row is shown. Normally it is row
                    // bossVariant. In mode 3 it is row 8 + variant while lastCameraY is below 560,
                    // else row 4 + variant. The sprite built from the table carries message 77 for
                    // stage 3.
                    if (screenId == 9 && currentState == 13) {
                        int n = backgroundSprite.getHeight(0);

                        Effect.add(Effect.create(sprites[69], 0, Effect.getX(centerSlot),
                                Effect.getY(centerSlot) - (n >> 1), 1, 200, 10, 1));

                        loadTable(63);

                        setSpriteValue(63, 0 + bossVariant, 17, 1);
                        if (gameState2 == 3) {
                            setSpriteValue(63, 0 + bossVariant, 17, 0);
                            if (lastCameraY < 560) {
                                setSpriteValue(63, 8 + bossVariant, 17, 1);
                            } else {
                                setSpriteValue(63, 4 + bossVariant, 17, 1);
                            }
                        }

                        Effect.add(menuSpriteC = Effect.createFromTable(63, 1000, 0, 0, 12, 77));

                        pauseCounter = 3;
                        break;
                    }
                    pushMessage(78);
                    break;

                case 3: {
                    if (!removeMessage(77))
                        break;
                    // Effects are unfrozen, and the chosen variant starts. Success moves to stage
                    // 4, failure ends with 78.
                    Effect.frozen = false;

                    boolean bl2 = false;

                    switch (bossVariant) {
                        case 0: {
                            // Variant 0 fires an arc from the table start point to a target. If
                            // the start is less than 26 pixels right of the target, it moves to 52
                            // pixels left of the target and the arc is mirrored.
                            if ((targetSprite = findTarget()) == null) {
                                bl2 = false;
                                break;
                            }

                            menuReverse = false;
                            horizonY = getSpriteValue(3, 11, 2);
                            groundY = getSpriteValue(3, 11, 3);
                            if (gameState2 == 3) {
                                // In mode 3 the table ground height is shifted by the camera, so
                                // it matches the scrolled view.
                                groundY += lastCameraY - screenHeight2;
                            }
                            targetX2 = targetSprite.screenX;
                            if (horizonY < targetX2 + 26) {
                                horizonY = targetX2 - 52;
                                menuReverse = true;
                            }

                            // Horizontal distance is doubled and split into steps of 26. Example:
                            // start 200 with target x 120 gives 160 and 6 pixels per frame.
                            moveDistance = (horizonY - targetSprite.screenX < 0 ? -(horizonY - targetSprite.screenX)
                                    : horizonY - targetSprite.screenX) << 1;

                            moveDeltaY = groundY - targetSprite.screenY < 0 ? -(groundY - targetSprite.screenY)
                                    : groundY - targetSprite.screenY;

                            moveSteps = moveDistance / 26;

                            int rev = menuReverse ? 1 : 0;

                            menuSpriteA = Effect.create(backgroundImage, 0, horizonY, groundY,
                                    rev + 0, 100, 20, 7);

                            SpriteSheet lg = sprites[30];
                            int variant;
                            // World 3 uses variant 2 of sheet 30 and world 4 uses variant 1. All
                            // other worlds use variant 0, the same mapping as below.
                            switch (currentWorld) {
                                case 3:
                                    variant = 2;
                                    break;
                                case 4:
                                    variant = 1;
                                    break;
                                default:
                                    variant = 0;
                                    break;
                            }

                            Effect.create(lg, variant, horizonY, groundY, 0, 100, 10, 7);

                            bl2 = true;
                            break;
                        }
                        case 1: {
                            boolean picked;
                            pick: {
                                choose: {
                                    // Only boss type -1 picks a kind by attackMode. Other boss
                                    // types skip the pick and go straight to the spark and
                                    // exitBossState.
                                    if (bossType == -1) {
                                        switch (attackMode) {
                                            case 0: {
                                                // the kind with the fewest units left
                                                int n = 0;
                                                int kindIndex = 0;
                                                // Any count replaces a zero best, and afterwards
                                                // only smaller positive counts do. With {0, 5, 2, 3}
                                                // the pick is kind 2. If all counts are zero, the
                                                // power fails.
                                                for (int j = 0; j < Unit.kindCounts.length; j++) {
                                                    if (n != 0 && (Unit.kindCounts[j] <= 0 || Unit.kindCounts[j] >= n))
                                                        continue;
                                                    n = Unit.kindCounts[j];
                                                    kindIndex = j;
                                                }
                                                if (n == 0) {
                                                    picked = false;
                                                    break pick;
                                                }
                                                pointerIndex = kindIndex;
                                                activateType(kindIndex);
                                                break choose;
                                            }
                                            case 1:
                                                break;
                                            case 2: {
                                                boolean found = false;
                                                // The last unit that is on the map, idle,
                                                // positioned, flagged 0x4000, a soldier and in a
                                                // bunch of more than one wins. If none qualifies,
                                                // the random pick below is used.
                                                for (int n = 0; n < Unit.unitCount; n++) {
                                                    Unit unit;
                                                    if ((unit = Unit.unitList[n]).mapIndex != -1 && unit.mapIndex != -2
                                                            && unit.isIdleReady() && unit.screenX != 0 && unit.screenY != 0
                                                            && (unit.flags & 0x4000) != 0 && units[unit.mapIndex].count > 1
                                                            && unit.isSoldier()) {
                                                        found = true;
                                                        pointerIndex = unit.kind;
                                                    }
                                                }
                                                if (!found) {
                                                    break;
                                                }
                                                activateType(pointerIndex);
                                                break choose;
                                            }
                                            default:
                                                picked = false;
                                                break pick;
                                        }

                                        // any kind with units left, starting from a random one
                                        boolean found = false;
                                        int kindIndex = 0;
                                        // The scan starts at a random kind and wraps modulo 7. For
                                        // example, start 5 checks 5, 6, 0, 1 and so on, and takes
                                        // the first kind with units left.
                                        int start = randomInRange(0, 7);
                                        for (int k = 0; k < Unit.kindCounts.length; k++) {
                                            int l = (start + k) % 7;
                                            if (Unit.kindCounts[l] > 0) {
                                                kindIndex = l;
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            picked = false;
                                            break pick;
                                        }
                                        pointerIndex = kindIndex;
                                        activateType(kindIndex);
                                    }
                                }

                                // A spark is shown 25 pixels up and left of the center slot for
                                // every successful pick.
                                Effect.add(Effect.create(sprites[106], 0,
                                        Effect.getX(centerSlot) - 25, Effect.getY(centerSlot) - 25, 0, 500, 10, 1));

                                if (bossType != -1) {
                                    exitBossState();
                                }
                                picked = true;
                            }
                            bl2 = picked;
                            break;
                        }
                        case 2: {
                            // Variant 2 starts a column at the target's x on the ground. It rises
                            // to 19 pixels above the target and then falls back.
                            if ((altTargetSprite = findTarget()) == null) {
                                bl2 = false;
                                break;
                            }

                            altReverse = true;
                            horizonY = getSpriteValue(3, 11, 2);
                            groundY = getSpriteValue(3, 11, 3);
                            if (gameState2 == 3) {
                                groundY += lastCameraY - screenHeight2;
                            }
                            targetX2 = altTargetSprite.screenX;
                            targetY = altTargetSprite.screenY - 19;
                            menuSpriteA = Effect.create(backgroundImage, 0, targetX2, groundY, 139, 100, 20, 7);

                            SpriteSheet lg = sprites[30];
                            int variant;
                            switch (currentWorld) {
                                case 3:
                                    variant = 2;
                                    break;
                                case 4:
                                    variant = 1;
                                    break;
                                default:
                                    variant = 0;
                                    break;
                            }

                            menuSpriteB = Effect.create(lg, variant, targetX2, groundY, 1, 300, 20, 7);

                            bl2 = true;
                            break;
                        }
                        case 3:
                            if (bossType != 2) {
                                // Wave count is a random value between columns 5 and 6 of table 75
                                // row 93 + attackMode, with the upper bound included by the +1.
                                // Boss type 2 always gets one wave.
                                waveIndex = randomInRange(getSpriteValue(75, 93 + attackMode, 5),
                                        getSpriteValue(75, 93 + attackMode, 6) + 1);
                            } else {
                                waveIndex = 1;
                            }
                            bl2 = true;
                            break;

                        default:
                            break;
                    }

                    if (bl2) {
                        // A started power counts a gem, shows button animation 34 and moves to
                        // stage 4, which runs every frame.
                        gemsCollected++;
                        placeSlots(7, 30, 0, 20);
                        Effect.setAnimation(actionButton, 34, 30, 19, 20);

                        pauseCounter = 4;
                        break;
                    }

                    pushMessage(78);
                    break;
                }

                case 4:
                    switch (bossVariant) {
                        case 0: {
                            if (menuSpriteA == null) {
                                pushMessage(78);
                                break;
                            }
                            // While the shot sprite is in state 0 or 1, distance and step are
                            // recomputed from the target's current position. This way the arc
                            // follows a target that moves.
                            if (Effect.getState(menuSpriteA) == 0 || Effect.getState(menuSpriteA) == 1) {
                                moveDistance = (horizonY - targetSprite.screenX < 0 ? -(horizonY - targetSprite.screenX)
                                        : horizonY - targetSprite.screenX) << 1;

                                moveDeltaY = groundY - targetSprite.screenY < 0 ? -(groundY - targetSprite.screenY)
                                        : groundY - targetSprite.screenY;
                                moveSteps = (moveDistance + (targetX2 - targetSprite.screenX < 0 ? -(targetX2 - targetSprite.screenX)
                                        : targetX2 - targetSprite.screenX)) / 26;
                            }

                            int i;
                            if (menuReverse) {
                                i = Effect.getX(menuSpriteA) + moveSteps;
                            } else {
                                i = Effect.getX(menuSpriteA) - moveSteps;
                            }

                            // j is the arc height at the horizontal distance already covered. A
                            // height within 9 of the full rise counts as a hit while the sprite is
                            // still in state 0 or 1.
                            int j = parabolicOffset(moveDistance, moveDeltaY, horizonY - i < 0 ? -(horizonY - i) : horizonY - i);
                            if (j >= moveDeltaY - 9
                                    && (Effect.getState(menuSpriteA) == 0 || Effect.getState(menuSpriteA) == 1)) {
                                int rev = menuReverse ? 1 : 0;

                                Effect.remove(menuSpriteA);
                                menuSpriteA = Effect.create(backgroundImage, 0, i, groundY - j, rev + 2, 100,
                                        20, 10);

                                Unit unit = targetSprite;
                                // The bunch index is read before the squad and the target are
                                // handled, so popBunch works on the bunch the target was in at
                                // impact.
                                int savedMapIndex = unit.mapIndex;
                                for (int k = 0; k < 6; k++) {
                                    Unit unit2;
                                    if ((unit2 = unit.squad[k]) != null) {
                                        if ((unit2.flags & 1) == 0 && unit2.kind != 39) {
                                            // Each free squad member keeps its offset from the
                                            // target in prevVelX/prevVelY. Then kind 53 explodes,
                                            // kind 52 ends with cleanup, and others are flagged
                                            // 0x800 and sent off.
                                            unit2.prevVelX = unit2.posX
                                                    - unit.posX;
                                            unit2.prevVelY = unit2.posY
                                                    - unit.posY;

                                            if (unit2.kind == 53) {
                                                Unit.explodeUnit(unit2);
                                            } else if (unit2.kind == 52) {
                                                Unit.endLevelCleanup(unit2);
                                            } else {
                                                unit2.extraFlags |= 0x800;
                                                Unit.moveAlongPath(unit2, 0,
                                                        true);
                                            }
                                        }
                                    }
                                }

                                removeBubble(unit);

                                if (unit.kind == 53) {
                                    Unit.explodeUnit(unit);
                                } else if (unit.kind == 52) {
                                    Unit.endLevelCleanup(unit);
                                } else {
                                    unit.extraFlags |= 0x800;
                                    Unit.showReaction(unit, 0);
                                    unit.flags |= 0x10000;
                                }

                                popBunch(savedMapIndex, false);
                                if (bossType != -1) {
                                    exitBossState();
                                }
                                break;
                            }
                            // The arc is back at ground height without a hit, so a ground effect
                            // is shown and the sequence ends.
                            if (j <= 0) {
                                SpriteSheet lg = sprites[30];
                                int variant;
                                switch (currentWorld) {
                                    case 3:
                                        variant = 2;
                                        break;
                                    case 4:
                                        variant = 1;
                                        break;
                                    default:
                                        variant = 0;
                                        break;
                                }

                                Effect.add(Effect.create(lg, variant, i, groundY, 0, 100, 10, 10));

                                Effect.remove(menuSpriteA);
                                pushMessage(78);
                                menuSpriteA = null;
                                break;
                            }
                            Effect.setPosition(menuSpriteA, i, groundY - j);
                            break;
                        }
                        case 1: {
                            // Variant 1 finishes once no unit still has extraFlags bit 8.
                            boolean n = true;
                            for (int i = 0; i < Unit.unitCount; i++) {
                                if ((Unit.unitList[i].extraFlags & 8) == 0)
                                    continue;
                                n = false;
                                break;
                            }

                            if (n) {
                                pushMessage(78);
                            }
                            break;
                        }
                        case 2: {
                            int n = Effect.getY(menuSpriteA);

                            // Once falling, the column ends as soon as it drops below groundY.
                            if (!altReverse && n > groundY) {
                                pushMessage(78);
                                break;
                            }

                            int n2;
                            int n3;
                            n2 = Effect.getX(menuSpriteA);
                            n3 = Effect.getY(menuSpriteA);

                            if (altReverse) {
                                Effect.setPosition(menuSpriteA, n2, n3 - 10);
                                // The column turns round once it reaches targetY, and
                                // exitBossState is called at that moment only.
                                if (n3 - 10 <= targetY) {
                                    altReverse = false;
                                    if (bossType != -1) {
                                        exitBossState();
                                    }
                                }
                            } else {
                                Effect.setPosition(menuSpriteA, n2, n3 + 10);
                            }

                            n2 = Effect.getX(menuSpriteA);
                            n3 = Effect.getY(menuSpriteA);

                            int n4;
                            int n5;
                            // The hit box is the width of frame 139 plus 19, centered on the
                            // column. It runs from the column's top down to groundY, and covers
                            // only units on the map.
                            n4 = backgroundImage.getWidth(139) + 19;
                            n5 = groundY - n3;

                            for (int i = 0; i < Unit.unitCount; i++) {
                                Unit unit;
                                if ((unit = Unit.unitList[i]).screenX < n2 - (n4 >> 1)
                                        || unit.screenX > n2 + (n4 >> 1)
                                        || unit.screenY < n3 || unit.screenY > n3 + n5 || unit.mapIndex < 0)
                                    continue;

                                if (unit.kind == 53) {
                                    Unit.explodeUnit(unit);
                                } else if (unit.kind == 52) {
                                    Unit.endLevelCleanup(unit);
                                } else {
                                    unit.extraFlags |= 0x800;
                                    Unit.moveAlongPath(unit, 0, true);
                                }
                                popBunch(unit.mapIndex, false);
                            }
                            break;
                        }
                        case 3: {
                            // Variant 3 launches one particle every 350 ms while waves remain.
                            // waveIndex drops even when no slot is free or no target is found.
                            waveTimer -= frameDelta;

                            if (waveIndex > 0 && waveTimer < 0) {
                                int slot;
                                // particleX holds the slot state: 0 free, 1 rising, 2 following
                                // the target, 4 falling, 5 to reset. The first free of the 15
                                // slots is taken.
                                for (slot = 0; slot < 15 && particleX[slot] != 0; slot++) {
                                }
                                if (slot < 15) {
                                    resetSlot(slot);
                                    int n2 = slot;
                                    Unit chosen = null;
                                    boolean assigned;

                                    // Most boss types aim at the last idle commander on the map
                                    // without flags 0x100 or 0x4000. Marking it 0x4000 keeps later
                                    // launches off it. Boss types 0, 2 and 3 aim at getActiveTile,
                                    // but only from slot 0.
                                    if (bossType != 2 && bossType != 3 && bossType != 0 || n2 != 0) {
                                        if (bossType != 2 && bossType != 3 && bossType != 0) {
                                            for (int i = 0; i < Unit.unitCount; i++) {
                                                Unit unit;
                                                if ((unit = Unit.unitList[i]).mapIndex > -1
                                                        && unit.isIdleReady() && unit.isCommander()
                                                        && (unit.extraFlags & 0x100) == 0
                                                        && (unit.extraFlags & 0x4000) == 0) {
                                                    chosen = unit;
                                                }
                                            }

                                            if (chosen != null) {
                                                particleTexts[n2] = chosen;
                                                particleTexts[n2].extraFlags |= 0x4000;
                                                assigned = true;
                                            } else {
                                                assigned = false;
                                            }
                                        } else {
                                            assigned = false;
                                        }
                                    } else {
                                        particleTexts[n2] = getActiveTile();
                                        if (particleTexts[n2] != null
                                                && particleTexts[n2].screenX != 0
                                                && particleTexts[n2].screenY != 0) {
                                            particleTexts[n2].extraFlags |= 0x4000;
                                            assigned = true;
                                        } else {
                                            assigned = false;
                                        }
                                    }

                                    if (assigned) {
                                        int i = slot;

                                        // particleVX/VY keep the target position at launch.
                                        // particleLife keeps the launch height, which is the table
                                        // ground plus the camera offset in mode 3.
                                        particleVX[i] = particleTexts[i].screenX;
                                        particleVY[i] = particleTexts[i].screenY;
                                        particleLife[i] = getSpriteValue(3, 11, 3);
                                        if (gameState2 == 3) {
                                            particleLife[i] += lastCameraY
                                                    - screenHeight2;
                                        }

                                        SpriteSheet lg = sprites[30];
                                        int variant;
                                        switch (currentWorld) {
                                            case 3:
                                                variant = 2;
                                                break;
                                            case 4:
                                                variant = 1;
                                                break;
                                            default:
                                                variant = 0;
                                                break;
                                        }

                                        Effect.add(Effect.create(lg, variant, particleVX[i], particleLife[i], 0, 100, 10,
                                                7));

                                        particleSprites[i] = Effect.create(sprites[47], 0, particleVX[i], particleLife[i],
                                                0, 100, 20, 10);
                                        Effect.add(particleSprites[i]);
                                        particleAlive[i] = true;
                                        particleX[i] = 1;
                                        particleSize[i] = 0;

                                        playSound(43);
                                    }
                                }
                                waveIndex--;
                                waveTimer = 350;
                            }

                            for (int i = 0; i < 15; i++) {
                                switch (particleX[i]) {
                                    case 1: {
                                        // particleSize counts frames. Height eases from the launch
                                        // height to the target's y over 3840 in 8.8 fixed point.
                                        // The target is taken as stored while it lacks flag
                                        // 0x2000, and live while it has it.
                                        particleSize[i]++;
                                        int dy;
                                        int x;
                                        if (particleTexts[i] != null
                                                && (particleTexts[i].flags & 0x2000) == 0) {
                                            dy = particleVY[i];
                                            x = Effect.getX(particleSprites[i]);
                                        } else {
                                            dy = particleTexts[i].screenY;
                                            x = particleTexts[i].screenX;
                                        }
                                        int y;
                                        if ((y = computeSmoothStep(particleSize[i] << 8,
                                                particleLife[i] << 8, (dy - particleLife[i])
                                                        << 8, 3840) >> 8) > getBottomLimit()
                                                && particleAlive[i]) {
                                            Effect.release(particleSprites[i]);
                                            particleSprites[i] = Effect.create(sprites[47], 0, x, y, 0,
                                                    300, 20, 10);
                                            Effect.add(particleSprites[i]);
                                            particleAlive[i] = false;
                                        }
                                        Effect.setPosition(particleSprites[i], x, y);

                                        // On reaching the target's height, a target with flag
                                        // 0x2000 is followed in state 2. Otherwise the slot is
                                        // released.
                                        if (y <= dy) {
                                            if (particleTexts[i] != null
                                                    && (particleTexts[i].flags & 0x2000) != 0) {
                                                Effect.playAnimation(particleSprites[i], 1, 20);
                                                particleX[i] = 2;
                                                particleSize[i] = 0;
                                                break;
                                            }
                                            releaseParticle(i);
                                        }
                                        break;
                                    }
                                    case 2:
                                        // A following particle stays on its target for at most 20
                                        // frames, and only while the target keeps flag 0x2000 and
                                        // the sprite is within the bottom limit.
                                        particleSize[i]++;
                                        if (Effect.getY(particleSprites[i]) <= getBottomLimit()) {
                                            if ((particleTexts[i].flags & 0x2000) != 0 && particleSize[i] < 20) {
                                                Effect.setPosition(particleSprites[i], particleTexts[i].screenX,
                                                        particleTexts[i].screenY);
                                                break;
                                            }
                                            releaseParticle(i);
                                            break;
                                        }
                                        // below the limit the slot is reset like a finished one
                                    case 5:
                                        resetSlot(i);
                                        break;

                                    case 4: {
                                        particleSize[i]++;

                                        int n4 = particleLife[i];
                                        short groundLevel = getSpriteValue(3, 11, 3);
                                        int time = particleSize[i] << 8;
                                        int start = particleLife[i] << 8;
                                        int distance = (groundLevel - particleLife[i]) << 8;
                                        // step is the rounded value of time * 256 / 3840. At frame
                                        // 15, time is 3840 and step = ((3840 << 9) / 3840 + 1) >>
                                        // 1 = 256, the full 1.0 in 8.8.
                                        int step = (int) (((long) time << 8 << 1) / 3840 + 1L) >> 1;
                                        int eased = easeValue(step);
                                        // Reading the shifts in order: ((distance * ((step * eased
                                        // + 128) >> 8) + 128) >> 8) + start, then >> 8 back to
                                        // pixels.
                                        int n6 = (int) ((long) distance
                                                * (int) ((long) step * eased + 128 >> 8) + 128 >> 8) + start >> 8;
                                        if (n6 > getBottomLimit() && !particleAlive[i]) {
                                            Effect.release(particleSprites[i]);
                                            particleSprites[i] = Effect.create(sprites[47], 0, n4, n6, 0,
                                                    100, 20, 10);
                                            Effect.add(particleSprites[i]);
                                            particleAlive[i] = true;
                                        }
                                        Effect.setPosition(particleSprites[i], n4, n6);

                                        // Passing ground level shows a ground effect and removes
                                        // the sprite. State 5 resets the slot on the next frame.
                                        if (n6 > groundLevel) {
                                            SpriteSheet lg = sprites[30];
                                            int variant;
                                            switch (currentWorld) {
                                                case 3:
                                                    variant = 2;
                                                    break;
                                                case 4:
                                                    variant = 1;
                                                    break;
                                                default:
                                                    variant = 0;
                                                    break;
                                            }

                                            Effect.add(Effect.create(lg, variant, n4, n6, 0, 100, 10, 7));

                                            Effect.remove(particleSprites[i]);
                                            particleSprites[i] = null;

                                            particleX[i] = 5;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                            boolean finished;
                            // The wave power ends only when no waves remain and all 15 slots are
                            // free again.
                            if (waveIndex <= 0) {
                                finished = true;
                                for (int i = 0; i < 15; i++) {
                                    if (particleX[i] != 0) {
                                        finished = false;
                                        break;
                                    }
                                }
                            } else {
                                finished = false;
                            }
                            if (finished) {
                                pushMessage(78);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }

        // Units update after all mode and power logic has set this frame's flags and paths.
        Unit.updateUnits();

        // Every queued message 26 is removed this frame, and each one drops the effect count by
        // one. spawnedFlag clears when the count was 1 or less before the drop.
        while (removeMessage(26)) {
            if (Unit.effectCount <= 1)
                Unit.spawnedFlag = false;
            Unit.effectCount--;
        }
        updateCharacters();

        if (activeMenu >= 0) {
            activeMenu--;
        }
        if (activeMenu == 0) {
            int i;
            // i counts the leading thresholds that the streak reaches. With {2, 4, 6} and streak
            // 5, i is 2 and banner 110 is shown.
            for (i = 0; i < streakThresholds.length && Unit.streak >= streakThresholds[i]; i++) {
            }
            if (i > 0) {
                Effect.spawnBanner(i + 109 - 1, 3, 3, 1, true, 70);
            }
        }

        // Message 31 is removed before the other tests, so it is used up even when no banner
        // follows. The banner then shows three frames later.
        if (removeMessage(31) && !gameOver5 && difficulty2 != 2
                && Unit.streak >= 2 && !Unit.warned) {
            activeMenu = 3;
        }

        // inputBitsB and inputBitsC start each frame cleared. fixedHypotSetup runs before the
        // first test and again after every fired trigger.
        inputBitsB = 0;
        inputBitsC = 0;
        fixedHypotSetup();

        int i = 0;
        while (i < triggerCount) {
            int j = rankCombos[i];

            int n = rankTimes[j];
            int k = rankLevels[j];
            int n2 = rankKills[j];

            int n3 = rankDeaths[j];
            int n4 = rankAssists[j];
            // A trigger fires when all rankLevels bits are set in inputBits, all rankKills bits
            // are clear there, and its rankDeaths and rankAssists bits are present in inputBitsB
            // and inputBitsC.
            if ((inputBits & k) == k && (~inputBits & n2) == n2
                    && (inputBitsB & n3) == n3 && (inputBitsC & n4) == n4) {
                pushMessage(rankScores[j]);

                // A one-shot trigger is swapped with the last active one and the count shrinks,
                // with i held so the swapped-in trigger is tested next. Example: {4, 7, 9} with 4
                // firing becomes {9, 7, 4} with count 2.
                if ((n & 1) != 0) {
                    int removed = i;
                    if (i >= triggerCount) {
                        logError("Error: trying to remove an unassigned trigger.");
                    } else {
                        triggerCount--;
                        int swap = rankCombos[triggerCount];

                        rankCombos[triggerCount] = rankCombos[removed];
                        rankCombos[removed] = swap;
                    }
                } else {
                    // A repeating trigger that fired moves on, so it fires at most once per frame.
                    i++;
                }
                fixedHypotSetup();
                continue;
            }
            i++;
        }

        int n;
        // The clock shows the seconds left for a timed level, or the seconds elapsed otherwise,
        // and never goes below zero.
        n = isLevelTimed ? thresholds[3] - elapsedMillis : elapsedMillis;

        n /= 1000;

        if (n < 0) {
            n = 0;
        }
        byte[] arrby2 = blitzBubbleCounts;
        int x = n;
        if (gameState2 == 11) {
            int n2;
            // Mode 11 writes only two digits of the seconds modulo 61. For example, 75 seconds
            // shows 14.
            n2 = x % 61;
            arrby2[0] = (byte) (48 + n2 / 10 % 10);
            arrby2[1] = (byte) (48 + n2 % 10);
        } else {
            if (arrby2.length < 5) {
                logError("Error: SecondsToString - Out array too small");
            } else {
                int n3;
                int n4;
                // "MM:SS" in ASCII digits with ':' between. For example, 125 seconds gives
                // "02:05". Minutes wrap at 100 because only two digits are kept.
                n3 = x / 60;
                n4 = x % 60;
                arrby2[0] = (byte) (48 + n3 / 10 % 10);
                arrby2[1] = (byte) (48 + n3 % 10);
                arrby2[2] = 58;
                arrby2[3] = (byte) (48 + n4 / 10 % 10);
                arrby2[4] = (byte) (48 + n4 % 10);
            }
        }

        // move the shown value towards the accumulated one
        int n3 = accumulatedMove << 8;
        // The speed is four times the gap per second, but at least twice minMoveSpeed. Example:
        // target 10 gives 2560 against 0, so speed is 10240 and a 50 ms frame adds 512. Only
        // upward moves are clamped at the target.
        int n4 = n3 - smoothedMove;
        int n5 = (n4 < 0 ? -n4 : n4) << 2;
        int n6 = minMoveSpeed << 1;
        n5 = n5 < n6 ? n6
                : n5;
        if (n4 < 0) {
            smoothedMove -= n5 * frameDelta / 1000;
        } else if (n4 > 0) {
            if ((smoothedMove += n5 * frameDelta / 1000) > n3) {
                smoothedMove = n3;
            }
        }

        new StringBuffer().append("").append(accumulatedScore);

        // Message 84 is removed before canSave is tested, so it is used up even when saving is
        // off.
        if (removeMessage(84) && canSave) {
            // clipRect receives a frame rectangle as x, y, width and height. The effect is
            // centered on it, and every active pooled effect restarts at frame 0 after a random
            // delay of 0 to 400 ms.
            sprites[60].getFrameRect(1, 5, clipRect, 0);

            Effect.add(Effect.create(sprites[9], 0, clipRect[0]
                    + (clipRect[2] >> 1), clipRect[1]
                    + (clipRect[3] >> 1), 1, 200, 10, 12));

            canSave = false;
            for (int k = 0; k < 200; k++) {
                if (Unit.effectPool[k] != null
                        && Effect.isActive(Unit.effectPool[k])) {
                    Effect.reset(Unit.effectPool[k]);
                    Effect.setDelay(Unit.effectPool[k], randomInRange(0, 400));

                    Effect.setFrame(Unit.effectPool[k], 0);
                }
            }
        }

        isFadingTick();

        // Screens 9 to 19, except 17 and outside state 7, slide the background diagonally by
        // bgStep while a fade timer runs. It stops once the rounded position passes startX/startY,
        // for example when bgX 1000 rounds to 4.
        if (screenId >= 9 && screenId <= 19 && currentState != 7 && screenId != 17) {
            levelName.update(frameDelta);
            if (fadeTimer > 0) {
                fadeTimer -= 42;
                if (startX < bgX + 128 >> 8
                        && startY > bgY + 128 >> 8) {
                    bgX -= bgStep;
                    bgY += bgStep;
                }
            }

            if (fadeOutTimer > 0) {
                fadeOutTimer -= 42;
                if (startX > bgX + 128 >> 8
                        && startY < bgY + 128 >> 8) {
                    bgX += bgStep;
                    bgY -= bgStep;
                }
            }

            // While a timer runs, bossCooldown falls by the frame time and is reset to 500 after
            // passing -500, so it cycles about every 1000 ms.
            if ((bossTimer > 0 && bossTimer < 4000 || fadeTimer > 0 || fadeOutTimer > 0)
                    && (bossCooldown -= frameDelta) < -500) {
                bossCooldown = 500;
            }
            // Message 85 is pushed and removed in the same frame, so target selection runs here
            // once all the combo, row and background conditions hold.
            if (comboCounter >= 10 && dropRow >= bossThreshold
                    && bgY + 128 >> 8 >= startY && !assetsReady
                    && hasPendingSprite() && !debugMode2) {
                pushMessage(85);
            }
            if (removeMessage(85)) {
                selectTarget(false);
                if (isSplashDone) {
                    selectTarget(true);

                    setPageFor(8);
                }
            }
        }

        if (endDelay > 0) {
            // When the delay runs out, updateCharacters2 runs and the frame ends.
            if ((endDelay -= frameDelta) <= 0) {
                updateCharacters2();

                return;
            }

            // Each whole second shows one countdown number at the center of table 3 row 56.
            // Example: endSoundId 3 shows 3 at 2950 ms left and 2 at 1950 ms.
            if (endDelay / 1000 < endSoundId) {
                int n9 = getSpriteValue(3, 56, 2)
                        + (getSpriteValue(3, 56, 5) >> 1);
                int n10 = getSpriteValue(3, 56, 3)
                        + (getSpriteValue(3, 56, 6) >> 1);

                Effect.spawnCountdown(endSoundId, 5, 1, n9, n10, 12, false);

                endSoundId--;
            }
        }
    }
}
