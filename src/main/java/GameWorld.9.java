/*
 * Keeps the game's state in static fields of one canvas class and uses it to prepare a level and
 * draw overlay screens. resetAll clears the round counters and rebuilds the HUD, button and aim
 * effects through the Effect helpers. It then sets up boss actors and effects according to
 * bossType and difficulty, and stores touch target centres taken from sprite sheet 60.
 * renderScreen reads screenId, gameMode, bossType and the death and transition counters that other
 * code advances, and draws the matching overlay onto screenGraphics. All of this state is static,
 * so resetAll needs sprites, clipRect, actors and the other arrays filled in before it runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * GameWorld - main game canvas; holds the game state and draws the screens.
 */
public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
    private static int tickCount;
    private static int lastTick;
    private static int[] valueBuffer;
    private static boolean paused;
    public static int score;
    public static int currentLevel;
    public static boolean[] unlocked;
    private static byte[] saveData;
    private static boolean soundOn;
    private static int[] colorTable;
    private static boolean running;
    private static boolean exitToMenuRequested;
    private static String statusText;
    private static int[] offsetTable;
    private static int loadStep;
    private static boolean hudVisible;
    private static boolean menuOpen;
    private static boolean inputLocked;
    private static Graphics bufferGraphics;
    private static char[] textBuffer;
    private static byte[] levelData;
    private static boolean needsRepaint;
    private static boolean vibrationOn;
    private static int[] layerOffsets;
    private static int[] rowData;
    private static boolean[] keyPressed;
    private static int[] columnData;
    private static long startTime;
    private static long lastFrameTime;
    private static int comboCount;
    private static long elapsedTime;
    /**
     * Picks the stage of the screen 29 transition in renderScreen: 0 fades in over the HUD, 1
     * fades out over the level overlay, 2 draws transitionFrame.
     */
    private static int deathPhase;
    /**
     * Read against 2000 to derive the fade alpha in renderScreen. Values outside 0..2000 give
     * alphas outside 0..255 and spill into other bits of the colour.
     */
    private static int deathTimer;
    private static int transitionFrame;
    private static int[][] frameRects;
    public static int gameMode;
    private static int[] tileBuffer;
    private static byte[] mapData;
    public static boolean soundEnabled;
    public static boolean bonusActive;
    public static boolean stageCleared;
    public static int playMode;
    private static int hitTotal;
    private static int missTotal;
    public static int roundScore;
    public static int roundBonus;
    private static int chainCount;
    private static int chainBest;
    public static int roundKills;
    public static int roundShots;
    private static int streakCount;
    private static int streakTimer;
    private static int streakBest;
    private static int penaltyCount;
    private static int penaltyTimer;
    public static int roundTime;
    private static int bonusTimer;
    private static int bonusCount;
    private static int bonusStep;
    /**
     * Chooses the overlay that renderScreen draws (5, 20, 28 or 29). resetAll sets it to 0, which
     * falls to the default branch and draws nothing.
     */
    public static int screenId;
    private static int _wS_counter;
    public static int screenHeight2;
    /**
     * Step counter for the screen 20 end-of-round sequence. 0 runs the bubble cleanup and moves to
     * 1, 1 waits for a choice, 2 pushes the result message and moves to 3.
     */
    private static int hitCount;
    /**
     * Compared with 500, 1000, 1550 and 3250 in screen 20 to decide which phase of the result text
     * is shown.
     */
    private static int deathCount;
    private static String currentMessage;
    public static int barWidth;
    public static int barHeight;
    private static boolean gameOver;
    public static boolean levelComplete;
    private static short[][][] animFrames;
    private static boolean loaded;
    private static int profileIndex;
    public static int pendingScore;
    public static int accumulatedScore;
    private static boolean demoMode;
    /**
     * Indexed as stageTable[profileIndex][score] in resetAll, so score must stay inside the row
     * length for the current profile.
     */
    private static byte[][] stageTable;
    private static byte[][] stageFlags;
    private static int stageValue;
    public static int lineCount;
    private static int dropCount;
    private static boolean hintShown;
    public static boolean hintActive;
    private static boolean leftEnabled;
    private static boolean rightEnabled;
    private static boolean dropEnabled;
    public static int comboLevel;
    private static boolean tutorialDone;
    public static final int[] scoreTable;
    private static boolean musicOn;
    private static boolean chooseLeft;
    /**
     * Shared scratch array that getFrameRect fills. The code reads [0] and [1] as x and y and [2]
     * and [3] as width and height, and each call overwrites the previous rectangle.
     */
    public static int[] clipRect;
    /**
     * resetAll scans indices 0..79 and reads kind on each one, so the boss 0 and 2 setups need at
     * least 80 non-null entries.
     */
    static Actor[] actors;
    /**
     * -1 means no boss. Values 0 to 3 select a setup branch in resetAll, and any other value in
     * renderScreen switches the stage title to the boss text.
     */
    public static int bossType;
    private static Effect bossPanel;
    private static int catchSlot;
    private static int bossAnim;
    private static Effect bossBar;
    private static int actionRows;
    private static boolean bossReady;
    private static int activeActorIndex;
    private static int hudPickupSlots;
    private static int activeOptionCount;
    private static int bossTicks;
    private static Unit[][] unitGrid;
    static final int centerY;
    private static Effect bossGfx;
    private static int focusedEnemy;
    private static Unit attackTile;
    private static boolean attackReady;
    /**
     * One row per actor for the first four actors, with four ints per unit: mapX, mapY, state and
     * a zero.
     */
    private static int[][] savedUnitStates;
    private static int bossSpeed;
    private static int bossHpBarX;
    private static int bossPhase;
    private static int bossRage;
    private static int bossAttackIndex;
    private static Unit activeEffect;
    static int difficulty;
    private static int menuCursor;
    private static Effect hudBar;
    private static Effect hudTimerBar;
    private static int warningTimer;
    private static boolean warningShown;
    private static int warningCount;
    private static boolean flashOn;
    private static boolean[] activeStates;
    private static Effect catchSprite;
    private static int catchState;
    private static Unit curPickup;
    private static boolean catchActive;
    private static int aimHeight;
    private static int pauseX;
    private static int pauseAlpha;
    private static int pauseY;
    private static int hudWidth;
    public static int hudAlpha;
    private static int hudOffsetY;
    private static int pauseWidth;
    private static int aiMove;
    private static SpriteSheet aimImage;
    private static Effect aimSprite;
    private static Effect menuLabel;
    private static Effect activeButton;
    private static int stageSelectState;
    public static int bottomY;
    private static int cameraX4;
    private static int inputDelay;
    static boolean[] roundFlags;
    private static boolean pauseRequested;
    public static Unit selectedUnit;
    private static boolean hostFlag;
    private static boolean clientFlag;
    private static boolean overrideActive;
    private static boolean resumeRequested;
    private static int[] _wS_perfectBossFightCount;
    private static int moveCount;
    private static int fireHeld;
    private static int shotTimer;
    private static int scrollX;
    private static int scrollY;
    private static int baseScreenHeight;
    private static int bossIntroTimer;
    private static int bossIntroStep;
    /**
     * resetAll restores the identity order [0,1,2,3,4], so slot i starts in position i.
     */
    private static int[] slotOrder;
    private static int selectedSlot;
    private static int slotTimer;
    private static int slotOffset;
    private static int slotCount;
    private static int queueLength;
    private static Effect actionButton;
    private static Effect buttonA;
    private static Effect buttonA2;
    private static Effect buttonB;
    private static Effect buttonC;
    private static Effect buttonE;
    private static Effect buttonF;
    private static Effect buttonG;
    private static int ActButton;
    private static String labelText;
    private static int comboTotal;
    private static int comboTimer;
    private static int controlScheme;
    private static Effect menuSpriteC;
    private static Effect overlaySprite;
    private static int pieceCount;
    private static int dropTimer;
    private static int lockTimer;
    private static int hintIndex;
    private static int hudFocus;
    private static int aimY;
    private static Unit hintUnit;
    private static boolean waitingForInput;
    /**
     * Indexed by fixed ids. Entries 27, 28, 30, 31 and 60 must be loaded before resetAll runs, and
     * entry 87 is loaded on demand by the boss 2 setup.
     */
    public static SpriteSheet[] sprites;
    public static Graphics screenGraphics = null;
    /**
     * renderScreen centres text at half of these sizes, so the defaults place it at 200 across and
     * 120 down.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;

    /**
     * Resets the round, HUD and boss state before a level starts.
     */
    private static void resetAll() {
        String debugText = "ResetAll()";
        // Row 1 frame 1 and then row 1 frame 2 of sheet 60 go through the same clipRect, so each
        // width (index 2) has to be read right after its own fetch.
        sprites[60].getFrameRect(1, 1, clipRect, 0);
        barWidth = clipRect[2];
        sprites[60].getFrameRect(1, 2, clipRect, 0);
        barHeight = clipRect[2];
        Unit.initCollisionFrames();
        fireHeld = 0;
        slotCount = 0;
        selectedSlot = -1;
        slotTimer = 0;
        slotOffset = 0;
        // Only the first five slots are reset here, which matches the five resetSlot calls further
        // down.
        for (int i = 0; i < 5; i++) {
            slotOrder[i] = i;
        }
        chainCount = 0;
        missTotal = 0;
        roundScore = 0;
        hitTotal = 0;
        roundTime = 0;
        roundBonus = 0;
        chainBest = 0;
        roundKills = 0;
        roundShots = 0;
        streakCount = 0;
        bonusTimer = 0;
        bonusCount = 0;
        bonusStep = 0;
        lineCount = 0;
        pieceCount = 0;
        comboLevel = 0;
        // _wS_counter is cleared only in modes 2 and 11. Every other mode keeps its value across
        // levels.
        if (gameMode == 2 || gameMode == 11){
            _wS_counter = 0;
        }
        shotTimer = 0;
        streakBest = 0;
        streakTimer = 0;
        penaltyCount = 0;
        penaltyTimer = 0;
        queueLength = 0;
        bonusActive = false;
        moveCount = 0;
        for (int i = 0; i < 4; i++) {
            _wS_perfectBossFightCount[i] = 0;
        }
        bossIntroTimer = 0;
        // Records screenHeight2 now. The boss 2 setup in mode 3 later uses baseScreenHeight -
        // screenHeight2 as a vertical offset.
        baseScreenHeight = screenHeight2;
        lockTimer = 0;
        dropTimer = 0;
        // Modes other than 2 and 11 re-enable left, right and drop, clear the hint state and
        // reload stageValue for the current profile and stage.
        if (gameMode != 2 && gameMode != 11) {
            hintShown = false;
            hintActive = false;
            leftEnabled = true;
            rightEnabled = true;
            dropCount = 0;
            dropEnabled = true;
            stageValue = stageTable[profileIndex][score];
        }
        resetRoundState();
        roundFlags[0] = false;
        roundFlags[1] = false;
        roundFlags[2] = false;
        if (gameMode != 2 && gameMode != 11) {
            // overrideActive is true whenever lookupOverride(0, 3) returns anything other than -1.
            // Modes 2 and 11 keep the previous value.
            overrideActive = lookupOverride(0, 3) != -1;
        }
        levelComplete = false;
        scrollX = 0;
        scrollY = 0;
        selectedUnit = null;
        pendingScore = 0;
        Effect.stop(menuSpriteC);
        resetHook(63);
        resumeRequested = false;
        pauseRequested = false;
        warningTimer = 0;
        warningCount = 0;
        warningShown = false;
        // The old hudBar is removed before a new one replaces it, so only one instance is
        // registered. The new bar starts hidden until other code shows it.
        Effect.remove(hudBar);
        hudBar = Effect.create(sprites[27], 0, 0, 0, 0, 400, 20, 3);
        Effect.setVisible(hudBar, false);
        Effect.register(hudBar);
        // The timer bar is recreated hidden in the same way as hudBar, but it is not registered
        // here.
        Effect.remove(hudTimerBar);
        hudTimerBar = Effect.create(sprites[28], 0, 0, 0, 0, 399, 20, 3);
        Effect.setVisible(hudTimerBar, false);
        for (int i = 0; i < 5; i++) {
            resetSlot(i, true);
        }
        // This first switch clears state that only one difficulty uses: 2 clears three
        // activeStates, 3 drops the catch sprite and pickup, 4 resets five lanes. Values outside 1
        // to 4 set menuCursor.
        switch (difficulty) {
        case 1:
            break;
        case 2:
            for (int i = 0; i < 3; i++) {
                activeStates[i] = false;
            }
            break;
        case 3:
            catchState = 0;
            Effect.remove(catchSprite);
            curPickup = null;
            catchSprite = null;
            catchActive = false;
            break;
        case 4:
            for (int i = 0; i < 5; i++) {
                resetLane(i);
            }
            break;
        default:
            menuCursor = 1;
            break;
        }
        // After this switch menuCursor is 1 for every difficulty except 2, which keeps the value
        // it had before.
        switch (difficulty) {
        case 1:
            menuCursor = 1;
            break;
        case 2:
            break;
        case 3:
            menuCursor = 1;
            break;
        case 4:
            menuCursor = 1;
            break;
        default:
            menuCursor = 1;
            break;
        }
        // Both branches set pauseX to screenHeight2 and bottomY 63 above it. For example,
        // screenHeight2 = 240 gives bottomY 177 and an aim sprite at y 207. Mode 10 keeps
        // menuLabel hidden and skips the AI move and piece advance. Other modes show activeButton
        // and menuLabel.
        if (gameMode == 10) {
            bottomY = (pauseX = screenHeight2) - 63;
            pauseAlpha = 0;
            pauseY = 0;
            hudWidth = 0;
            hudAlpha = 400;
            hudOffsetY = 0;
            hudFocus = aimHeight;
            aimY = pauseX - 33;
            hintIndex = 0;
            hintUnit = null;
            // The aim sprite is created and registered as a background in one call. As in the
            // other branch, an earlier aimSprite is removed first.
            Effect.remove(aimSprite);
            Effect.registerBackground(aimSprite = Effect.create(aimImage, 0, aimHeight, pauseX - 33,
                    0, 300, 20, 1));
            Effect.remove(menuLabel);
            menuLabel = Effect.create(sprites[28], 0, 0, 0, 0, 500, 20,
                    1);
            Effect.setVisible(menuLabel, false);
            pauseWidth = -1;
            stageSelectState = 0;
            cameraX4 = 0;
            refreshPanels();
            waitingForInput = false;
        } else {
            bottomY = (pauseX = screenHeight2) - 63;
            pauseAlpha = 0;
            pauseY = 0;
            hudWidth = 0;
            hudAlpha = 400;
            hudOffsetY = 0;
            SpriteSheet spritesheet = sprites[28];
            Effect.remove(activeButton);
            activeButton = Effect.create(spritesheet, 0, 0, 0, 0, 401, 20, 1);
            Effect.setVisible(activeButton, true);
            Effect.register(activeButton);
            Effect.remove(menuLabel);
            menuLabel = Effect.create(spritesheet, 0, 0, 0, 0, 405, 20, 1);
            Effect.setVisible(menuLabel, true);
            Effect.register(menuLabel);
            Effect.remove(aimSprite);
            aimSprite = Effect.create(aimImage, 0, aimHeight, pauseX - 33, 0, 300,
                    20, 1);
            Effect.registerBackground(aimSprite);
            pauseWidth = -1;
            // The AI move is chosen before advancePiece runs, and both happen before the panels
            // are refreshed.
            aiMove = pickAiMove();
            advancePiece();
            stageSelectState = 0;
            cameraX4 = 0;
            refreshPanels();
            inputDelay = 0;
        }
        // Characters are reset before the boss branch, which then changes specific actors' effects
        // and states.
        resetCharacters();
        bossReady = false;
        if (bossType != -1) {
            switch (bossType) {
            // Boss 0 takes the first active actor of kind 0, moves its effect to sheet 27 and adds
            // a panel and a bar 28 pixels above it. The flag ends the scan after the first match.
            case 0:
                Effect.remove(bossPanel);
                bossAnim = 27;
                boolean flag = false;
                catchSlot = 0;
                actionRows = 1;
                hudPickupSlots = getSpriteValue(75, 3
                        + getSlotState(), 5);
                activeOptionCount = getSpriteValue(75, 5
                        + getSlotState(), 5);
                bossTicks = 0;
                for (int k = 0; k < 80 && !flag; k++) {
                    Actor actor;
                    if ((actor = actors[k]).kind == 0
                            && actor.active) {
                        actor.spriteId = 27;
                        flag = true;
                        // The actor's previous effect is disposed before the replacement is
                        // created, so the old one is not left behind.
                        Effect.dispose(actor.effect);
                        actor.effect = Effect.create(sprites[actor.spriteId], 0,
                                actor.posX >> 16, actor.posY >> 16,
                                actor.frame, 300, 20, 1);
                        Effect.setVisible(actor.effect, false);
                        activeActorIndex = k;
                        bossPanel = Effect.create(sprites[actor.spriteId],
                                1, actor.posX >> 16,
                                (actor.posY >> 16) - 28, 11,
                                300, 20, 1);
                        Effect.register(bossPanel);
                        bossBar = Effect.create(sprites[actor.spriteId], 0,
                                actor.posX >> 16,
                                (actor.posY >> 16) - 28, 12,
                                300, 20, 1);
                        Effect.register(bossBar);
                        // The same state 39 and flag bit 4 are applied to the kind 21 actor in the
                        // boss 2 setup.
                        actor.body.state = 39;
                        actor.body.flags |= 4;
                    }
                }

                break;

            case 1:
                catchSlot = 0;
                actionRows = 1;
                bossAnim = 102;
                break;

            case 2:
                // Sheet 87 is loaded from resource "/12" only when the slot is empty. The open and
                // close calls bracket the load.
                if (sprites[87] == null) {
                    openResource("/12");
                    sprites[87] = loadSpriteSheet(8, 1, 0, 0);
                    closeResource();
                }
                // banner frame depends on the current level
                int bannerFrame;
                // Level 3 uses banner frame 2, level 4 uses frame 1 and every other level uses
                // frame 0.
                switch (currentLevel) {
                case 3:
                    bannerFrame = 2;
                    break;
                case 4:
                    bannerFrame = 1;
                    break;
                default:
                    bannerFrame = 0;
                    break;
                }
                // Two copies of the banner are placed at x 180 and x 0 on the centerY line.
                Effect.create(sprites[30], bannerFrame, 180, centerY, 2, 100, 10, 10);
                Effect.create(sprites[30], bannerFrame, 0, centerY, 2, 100, 10, 10);
                bossPanel = Effect.create(sprites[31], 0, 0, 297, 2, 100, 30, 7);

                Effect.setOffset(bossPanel, 0, 20);
                // The offset stays 0 unless the mode is 3, where it is the height change since
                // baseScreenHeight was recorded.
                int offset = 0;
                if (gameMode == 3){
                    offset = baseScreenHeight - screenHeight2;
                }
                if (overlaySprite != null){
                    Effect.moveBy(overlaySprite, 0, offset);
                }
                catchSlot = 0;
                actionRows = 1;
                bossAnim = 31;
                // Finds the first actor of kind 21 among indices 0..79. If none is found,
                // focusedEnemy keeps its earlier value, and that value is used just below.
                int k = 0;
                do {
                    if (k >= 80) {
                        break;
                    }
                    if (actors[k].kind == 21) {
                        focusedEnemy = k;
                        actors[focusedEnemy].active = true;
                        actors[k].body.state = 39;
                        actors[k].body.flags |= 4;
                        setSpritePosition(k, actors[k].posX, -16187392);
                        break;
                    }
                    k++;
                } while (true);
                // Runs whether or not the scan matched, so focusedEnemy must index a valid actor
                // even when no kind 21 actor exists.
                setSpritePosition(focusedEnemy, actors[focusedEnemy].posX,
                        -16187392);

                bossGfx = Effect.create(sprites[31], 0, actors[focusedEnemy].posX >> 16, actors[focusedEnemy].posY >> 16, 1, 400, 20, 7);
                Effect.setVisible(bossGfx, true);
                bossIntroTimer = 50;
                bossIntroStep = 1;
                positionSlots(15, 20);
                Effect.setPosition(actionButton, 20, 20);
                // Control schemes 0, 2 and 3 get an attack tile placed at x 180 and 65 pixels
                // above centerY.
                if (controlScheme == 0 || controlScheme == 2 || controlScheme == 3) {
                    attackTile = Unit.allocUnit();
                    attackTile.state = 39;
                    attackTile.x = 180 << 16;
                    // + binds tighter than <<, so this is (centerY - 65) << 16. For example,
                    // centerY 120 gives 55 in 16.16 form.
                    attackTile.y = -65 + centerY << 16;
                    attackTile.direction = -2;
                }
                attackReady = false;

                break;
            case 3:
                // Boss 3 resets each of the first four actors and keeps a snapshot of their units,
                // so their positions and states can be referred to later.
                for (int i = 0; i < 4; i++) {
                    Actor actor = actors[i];
                    int slot = i;
                    if (actor == null) {
                        continue;
                    }
                    resetActor(slot);
                    // Four ints per unit, so three units give 12 entries with unit i1 at i1*4 to
                    // i1*4+3. Entries for null units stay 0.
                    savedUnitStates[i] = new int[actor.unitCount << 2];
                    for (int i1 = 0; i1 < actor.unitCount; i1++) {
                        Unit unit;
                        if ((unit = actor.units[i1]) != null) {
                            savedUnitStates[i][i1 << 2] = unit.mapX;
                            savedUnitStates[i][(i1 << 2) + 1] = unit.mapY;
                            savedUnitStates[i][(i1 << 2) + 2] = unit.state;
                            savedUnitStates[i][(i1 << 2) + 3] = 0;
                        }
                    }
                }
                if (controlScheme == 0 || controlScheme == 2 || controlScheme == 3) {
                    activeEffect = Unit.allocUnit();
                    activeEffect.state = 39;
                    activeEffect.x = 120 << 16;
                    activeEffect.y = 200 << 16;
                    activeEffect.direction = -2;
                }
                bossPhase = 0;
                bossSpeed = getSpriteValue(75, 15, 5);
                bossHpBarX = getSpriteValue(75, 17, 5);
                // Scales the value from an 800-wide range to this 400-wide screen and subtracts
                // 10. For example, 500 becomes 240.
                bossHpBarX = bossHpBarX * 400 / 800 - 10;
                bossPanel = Effect.create(sprites[27], 1, -1, -1, 11, 100, 20, 10);
                Effect.register(bossPanel);
                bossRage = 0;
                bossAttackIndex = 0;
                break;
            default:
                debugText = "*****************************************";
                debugText = "No boss type selected for ResetBoss";
                debugText = "*****************************************";
                break;
            }
        }
        // The HUD is set up only after the boss branch has created its panels.
        initHud();
        if (gameMode == 2) {
            // In mode 2 labelText becomes "1". Other modes leave labelText unchanged.
            labelText = (new StringBuffer()).append("").append(1).toString();
        } else {
            (new StringBuffer()).append("").append(accumulatedScore);
        }
        buttonA = Effect.create(sprites[60], 0, 0, 0, 37, 100, 20, 5);
        buttonA2 = Effect.create(sprites[60], 0, 0, 0, 38, 200, 20, 12);
        buttonB = Effect.create(sprites[60], 0, 0, 0, 39, 200, 20, 12);
        buttonC = Effect.create(sprites[60], 0, 0, 0, 40, 200, 20, 12);
        // Buttons A2, B and C are shown only in modes 2 and 11 or when playMode is 3.
        if (gameMode == 2 || gameMode == 11 || playMode == 3) {
            Effect.setVisible(buttonA2, true);
            Effect.setVisible(buttonB, true);
            Effect.setVisible(buttonC, true);
        } else {
            Effect.setVisible(buttonA2, false);
            Effect.setVisible(buttonB, false);
            Effect.setVisible(buttonC, false);
        }
        // Modes 2 and 11 use frames 28 and 29 for buttons E and F. Other modes use frames 0 and
        // 26.
        if (gameMode == 2 || gameMode == 11) {
            buttonE = Effect.create(sprites[60], 0, 0, 0, 28, 300, 20, 5);
            buttonF = Effect.create(sprites[60], 0, 0, 0, 29, 100, 20, 12);
        } else {
            buttonE = Effect.create(sprites[60], 0, 0, 0, 0, 300, 20, 5);
            buttonF = Effect.create(sprites[60], 0, 0, 0, 26, 100, 20, 12);
        }
        buttonG = Effect.create(sprites[60], 0, 0, 0, 10, 100, 20, 5);
        ActButton = 0;
        // For each frame of animation 49 on sheet 60, stores the rectangle centre as a touch
        // point. For example, a rect at (10,20) sized 30x40 gives (25,40). The remaining entries
        // up to 200 get -100, which is off screen. The loop always runs to 200, so both offset
        // arrays need at least 200 entries, and frames past 200 are ignored.
        int total = sprites[60].getFrameCount(49);
        for (int i = 0; i < 200; i++) {
            if (i < total) {
                sprites[60].getFrameRect(49, i, clipRect, 0);
                Unit.touchOffsetsX[i] = (short) (clipRect[0] + (clipRect[2] >> 1));
                Unit.touchOffsetsY[i] = (short) (clipRect[1] + (clipRect[3] >> 1));
            } else {
                Unit.touchOffsetsX[i] = -100;
                Unit.touchOffsetsY[i] = -100;
            }
        }

        comboCount = 0;
        comboTotal = 0;
        comboTimer = 0;
        // After the screen is cleared, screenId 0 keeps renderScreen from drawing an overlay until
        // other code selects one.
        clearScreen();
        screenId = 0;
    }

    /**
     * Draws the current screen overlay: stage title, result messages and fades.
     */
    private static void renderScreen() {
        // Each case draws one overlay state. The timers and counters it reads are advanced
        // elsewhere, and case 20 also advances hitCount itself.
        switch(screenId){
            case 5:
                if (screenId == 6) {
                    currentMessage = getString(187);
                }
                else if (screenId == 5) {
                    // Modes 2 and 11 use fixed titles. Boss fights use string 189, and normal
                    // levels get string 186 followed by a level label.
                    if (gameMode == 2) {
                        currentMessage = getString(51);
                    } else if (gameMode == 11) {
                        currentMessage = getString(52);
                    } else if (bossType == -1){
                        // Levels 0 to 7 show "level-stage", for example currentLevel 2 and score 4
                        // give "3-5". Levels 8 to 10 show one number (currentLevel - 8) * 10 +
                        // score + 1, for example 9 and 3 give "14". Higher levels reuse the
                        // previous currentMessage.
                        if (currentLevel < 8) {
                            currentMessage = new StringBuffer().append(currentLevel + 1).append("-").append(score + 1).toString();
                        } else if (currentLevel < 11) {
                            currentMessage = new StringBuffer().append("").append((currentLevel - 8) * 10 + score + 1).toString();
                        }
                        currentMessage = new StringBuffer().append(getString(186)).append(" ").append(currentMessage).toString();
                    } else {
                        currentMessage = getString(189);
                    }
                }
                // For bosses, the title uses style 1 on sheet 5, and subtitle 190 is drawn with
                // sheet 3 one font height plus 40 pixels below the centre.
                if (bossType != -1) {
                    sprites[5].setStyle(1);
                    SpriteSheet spritesheet = sprites[5];
                    String tempMessage = currentMessage;
                    spritesheet.setText(tempMessage, null);
                    final int i1 = SpriteSheet.fontHeight;
                    spritesheet = sprites[3];
                    final String subtitle = (new StringBuffer()).append("").append(getString(190)).toString();
                    spritesheet.drawString(screenGraphics, subtitle, screenWidth >> 1, (screenHeight >> 1) + i1 + 40, 3, 0, subtitle.length());
                }
                // Anchor 3 centres the title on (screenWidth/2, screenHeight/2), for example (200,
                // 120) at the default size.
                sprites[5].endBatch();
                sprites[5].drawString(screenGraphics, currentMessage, screenWidth >> 1, screenHeight >> 1, 3, 0, currentMessage.length());
                break;
            case 20: // '\024'
                Effect.drawLayer(9);
                // On the first pass, with hitCount 0 or deathCount at most 500, the else branch
                // below sets hitCount to 1 and removes speech bubbles from flagged units.
                if(hitCount != 0 && deathCount > 500)
                {
                    if(hitCount == 1)
                    {
                        // With both choices set, the host path is taken and the sequence moves to
                        // step 2. A client with created units and a warp shows message 191 once
                        // and stays at step 1. Otherwise the sequence moves to step 2 unless
                        // running is set.
                        if(exitToMenuRequested && chooseLeft)
                        {
                            exitToMenuRequested = false;
                            chooseLeft = false;
                            hostFlag = true;
                            hitCount = 2;
                        } else
                        if(clientFlag && !hostFlag && Unit.totalCreated > 0 && hasWarpHere() && !running)
                        {
                            exitToMenuRequested = false;
                            chooseLeft = false;
                            showMessage(191, 1, false, true, 200);
                            running = true;
                        } else
                        if(!running)
                            hitCount = 2;
                    } else
                    if(hitCount == 2 || deathCount > 500 && deathCount < 1000)
                    {
                        // Step 2 moves to step 3 once. A cleared stage calls clearItems and leaves
                        // the switch, skipping message 86.
                        if(hitCount == 2)
                        {
                            hitCount = 3;
                            if(stageCleared)
                            {
                                clearItems();
                                break;
                            }
                            pushMessage(86);
                        }
                    } else
                    if(deathCount < 1550)
                    {
                        // String 105 is shown for a cleared stage and 106 otherwise.
                        sprites[5].clearBuffer();
                        sprites[5].drawStringAt(screenGraphics, getString(stageCleared ? 105 : 106), screenWidth >> 1, screenHeight2 >> 1, 3);
                    } else
                    if(deathCount < 3250)
                    {
                        final String s2 = getString(stageCleared ? 105 : 106);
                        sprites[5].drawString(screenGraphics, s2, screenWidth >> 1, screenHeight2 >> 1, 3, 0, s2.length());
                    }
                } else
                {
                    hitCount = 1;
                    for(int i1 = 0; i1 < Unit.unitCount; i1++)
                    {
                        Unit unit;
                        if(((unit = Unit.unitList[i1]).flags & 0x8000000) != 0 && unit.bubble != null)
                        {
                            Effect.remove(unit.bubble);
                            unit.bubble = null;
                        }
                    }

                }
                break;
            case 28: // '\034'
                drawHud();
                break;
            case 29: // '\035'
                switch(deathPhase)
                {
                case 0: // '\0'
                {
                    // * and / are applied before <<, so the alpha ends up in the top byte. For
                    // example, deathTimer 1000 gives 127 and the colour 0x7F000000, which darkens
                    // more as the timer rises.
                    int fade = deathTimer * 255 / 2000 << 24;
                    drawHud();
                    drawGradientTiles(0, 0, screenWidth, screenHeight, fade, fade, 0x20);
                    break;
                }
                case 1: // '\001'
                {
                    // The mirror of phase 0. deathTimer 500 gives (1500 * 255 / 2000) = 191, so
                    // the overlay lightens as the timer rises.
                    int fade = (2000 - deathTimer) * 255 / 2000 << 24;
                    drawOverlayText(currentLevel+65, false, 0, 0);
                    drawGradientTiles(0, 0, screenWidth, screenHeight, fade, fade, 0x20);
                    break;
                }
                case 2: // '\002'
                    // transitionFrame is written into sprite 64's value before the level overlay
                    // and overlay 64 are drawn, so the frame shown follows the counter.
                    setSpriteValue(64, 0, 28, transitionFrame);
                    drawOverlayText(currentLevel+65, false, 0, 0);
                    drawOverlayText(64, false, 0, 0);
                    break;
                }
                break;
            default:
                break;
        }
    }



}
