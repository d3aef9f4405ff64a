/**
 * Holds a game screen's shared state as static fields, most starting at -1, 0 or false, plus fixed
 * lookup tables of ids, offsets and colours. A static initializer then sets more fields once at
 * class load, including layout values computed from the screen size. isInputAllowed gates input on
 * the current phase, with some phases accepted only while a companion flag has a given value.
 * handleEvent2 records an incoming event and its redraw flags first, and only for event 4 during
 * sound playback in certain phases does it stop sounds and pause the calling thread. Everything is
 * static, so every caller reads and writes one shared copy.
 */
public final class GameScreen extends BaseCanvas {
    private static String[] deviceModels = {"W890", "K850", "K800", "K790", "W580", "W760", "W980", "W850", "G502", "S500"};
    private static char[] charBuffer = new char[200]; // 0xC8
    /**
     * The twelve strings run consecutively from "/18" to "/29", so entry i equals "/" followed by
     * 18 + i; for example, index 3 gives "/21".
     */
    private static String[] labels = {"/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25", "/26", "/27", "/28", "/29"};
    /**
     * Starts at -1 rather than Java's default 0, as do many int fields below, so a test against 0
     * cannot tell whether one of these fields has been assigned yet.
     */
    private static int animFrameC = -1; // 0xFFFFFFFF
    private static int animFrameD = -1; // 0xFFFFFFFF
    private static boolean dirty2 = false;
    private static boolean dirty3 = true;
    private static boolean active2 = false;
    private static int cursorX2 = -1; // 0xFFFFFFFF
    private static int cursorY = -1; // 0xFFFFFFFF
    private static int[] baseX = new int[21]; // 0x15
    /**
     * Seventeen entries: indexes 0 to 5 hold two-letter codes, 6 to 14 hold empty strings, and 15
     * and 16 hold "TH" and "VI", so any lookup by index must allow for an empty result.
     */
    private static String[] languages = {"EN", "DE", "FR", "IT", "ES", "BR", "", "", "", "", "", "", "", "", "", "TH", "VI"};
    /**
     * This is a one-element array whose single value is 10, not an array of length 10 like the
     * sized arrays around it.
     */
    private static int[] baseY = new int[]{10}; // 0x0A
    private static int fontIndex = 4;
    private static int bulletY = -1; // 0xFFFFFFFF
    private static int bulletSpeed = -1; // 0xFFFFFFFF
    private static boolean animating = false;
    private static boolean active = false;
    /**
     * Fifty-seven entries, indexed 0x00 to 0x38, and only 0x16 and 0x18 are true; an index of 0x39
     * or higher throws ArrayIndexOutOfBoundsException.
     */
    private static boolean[] glyphFlags = {
        false, // 0x00
        false, // 0x01
        false, // 0x02
        false, // 0x03
        false, // 0x04
        false, // 0x05
        false, // 0x06
        false, // 0x07
        false, // 0x08
        false, // 0x09
        false, // 0x0A
        false, // 0x0B
        false, // 0x0C
        false, // 0x0D
        false, // 0x0E
        false, // 0x0F
        false, // 0x10
        false, // 0x11
        false, // 0x12
        false, // 0x13
        false, // 0x14
        false, // 0x15
        true,  // 0x16
        false, // 0x17
        true,  // 0x18
        false, // 0x19
        false, // 0x1A
        false, // 0x1B
        false, // 0x1C
        false, // 0x1D
        false, // 0x1E
        false, // 0x1F
        false, // 0x20
        false, // 0x21
        false, // 0x22
        false, // 0x23
        false, // 0x24
        false, // 0x25
        false, // 0x26
        false, // 0x27
        false, // 0x28
        false, // 0x29
        false, // 0x2A
        false, // 0x2B
        false, // 0x2C
        false, // 0x2D
        false, // 0x2E
        false, // 0x2F
        false, // 0x30
        false, // 0x31
        false, // 0x32
        false, // 0x33
        false, // 0x34
        false, // 0x35
        false, // 0x36
        false, // 0x37
        false, // 0x38
    };
    private static boolean altColor = false;
    private static boolean dirty = false;
    /**
     * This and the next three arrays have a single slot, so index 0 is the only valid index until
     * the field is replaced.
     */
    private static int[] activeSlots = new int[1];
    private static byte[] bubbleData = new byte[1];
    private static int[] colorTable2 = new int[1];
    private static boolean[] keyStates = new boolean[1];
    private static int cameraX = -1; // 0xFFFFFFFF
    private static int activeSounds = 0;
    private static int cameraZoom = -1; // 0xFFFFFFFF
    private static int cameraAngle = -1; // 0xFFFFFFFF
    private static int[] bonusSteps = {3, 7, 9, 11};
    static int gameMode = -1; // 0xFFFFFFFF
    static boolean needsRedraw = false;
    static int frameCounter = -1; // 0xFFFFFFFF
    private static int comboCount = -1; // 0xFFFFFFFF
    private static int comboCount2 = -1; // 0xFFFFFFFF
    private static int delayArg = -1; // 0xFFFFFFFF
    /**
     * These seven fields start at 1 through 7 in declaration order, unlike the -1 starts of the
     * fields on either side.
     */
    private static int bubblesLeft = 1;
    private static int bonusTicks = 2;
    private static int ammoCount = 3;
    private static int countR = 4;
    private static int coinCount = 5;
    private static int comboCount3 = 6;
    private static int doorCount = 7;
    private static int bonusTicks2 = -1; // 0xFFFFFFFF
    private static int actionKind = -1; // 0xFFFFFFFF
    private static int countX = -1; // 0xFFFFFFFF
    private static int spawnTimer = -1; // 0xFFFFFFFF
    private static long elapsedTicks = 0;
    private static long elapsedTime = 0;
    private static int actionTimer = 0;
    public static int currentTrack = -1; // 0xFFFFFFFF
    private static int bossPhase = -1; // 0xFFFFFFFF
    private static int bossTimer = -1; // 0xFFFFFFFF
    /**
     * The rows are ragged, holding three to six ids each, so code must use each row's own length;
     * 286 appears both at the end of the fifth row and at the end of the eighth.
     */
    private static int[][] blockShapes = {
        {251, 252, 253},
        {254, 255, 256},
        {257, 258, 259},
        {260, 261, 262},
        {263, 264, 265, 266, 286},
        {268, 269, 270, 271},
        {272, 273, 274, 275, 276},
        {281, 282, 283, 284, 285, 286},
    };
    /**
     * Sixteen slots, the same length as tableD and tableE below.
     */
    private static int[] thresholds = new int[16];
    private static int[] colorIndexes = new int[6]; // 6
    private static int[] colCounts = new int[6]; // 6
    private static int[] colorBuffer = new int[6]; // 6
    private static byte[] blob = new byte[6]; // 6
    private static byte[] decodeBuffer = new byte[6]; // 6
    private static byte[] buffer = new byte[6]; // 6
    private static boolean dropFlag = false;
    private static short[] bonusTable = new short[6];
    private static short[] bubbleTypes = new short[6];
    private static byte[] layerBytesA = new byte[6];
    private static byte[] tileData2 = new byte[6];
    private static byte[] angleTable2 = new byte[6];
    private static short[] boardLeft = new short[6];
    private static short[] boardTop = new short[6];
    private static byte[] nextPieceTypes = new byte[6];
    private static byte[] animFrames2 = new byte[6];
    private static byte[] colorSeq = new byte[6];
    public static boolean soundOn = false;
    public static boolean backlightOn = false;
    public static int playerCount = 1;
    private static byte[] actionQueue = new byte[60]; // 0x3C
    private static boolean hitFlag = false;
    private static boolean alive = false;
    private static boolean endless = false;
    private static boolean freezeInput = false;
    static int cooldownTimer = 0;
    public static boolean soundOn2 = false;
    public static boolean gameEnded = false;
    private static int clipShift = -1; // 0xFFFFFFFF
    /**
     * This and the next two fields start null, so any access before they are assigned throws
     * NullPointerException.
     */
    private static short[][][] tileGrid = null;
    private static short[][][] levelMapsB = null;
    private static int[] colorRamp = null;
    private static int lineHeight = 40;
    private static String coinLabel = "";
    private static int[] idsGroupA = {6, 65, 7, 8};
    /**
     * These id groups overlap: for example, 25 appears in this array, in fireKeys and in groupE,
     * and 66 and 64 appear both here and in groupC.
     */
    private static int[] bubbleCounts = {0, 1, 2, 9, 22, 23, 17, 25, 67, 61, 20, 19, 18, 66, 64};
    private static int[] downKeys = {1, 2, 10, 16};
    private static int[] groupC = {11, 12, 13, 14, 15, 18, 66, 64};
    private static int[] fireKeys = {24, 19, 20, 21, 25, 63};
    private static int[] groupE = {1, 2, 3, 5, 16, 25};
    /**
     * Holds every integer from 26 to 54 in order, twenty-nine values, so its entry at index i is
     * 26 + i.
     */
    private static int[] groupF = {26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54};
    private static int[] groupG = {22, 23, 55, 56, 57, 58, 59, 60, 62, 63, 67};
    private static boolean flagV = false;
    /**
     * Twelve entries, as in tableB and labels; only indexes 2, 4, 7 and 11 are non-zero.
     */
    private static int[] tableA = {0, 0, 30, 0, 3, 0, 0, 3, 0, 0, 0, 3};
    private static int[] tableB = {15, 8, 10, 15, 6, 6, 10, 10, 10, 15, 20, 15};
    /**
     * The rows have lengths from one to six, so every row must be read up to its own length.
     */
    private static int[][] tableC = {{0, 6}, {0, 6}, {3, 1, 6}, {3, 5, 0, 9, 1, 8}, {5, 0, 9, 1, 7}, {2}, {2}, {4, 2}};
    private static boolean disabled = false;
    private static int level = 0;
    public static boolean adsEnabled = false;
    private static int playTime = 0;
    private static int hardDropCount = 0;
    private static short bestTileA = -1;
    private static short bestTileB = -1;
    static short bonusTimer2 = -1;
    static short[] cellTypes = new short[9]; // 9
    static short[] unlockCounts = new short[9]; // 9
    static boolean debugMode = false;
    private static boolean bgmPlaying = false;
    static boolean airborne = false;
    private static boolean freezeMode = false;
    /**
     * Sixteen entries, paired by index with tableE; each tableE value is greater than or equal to
     * the tableD value at the same index, for example 81 versus 77 at index 0 and 43 versus 43 at
     * index 15.
     */
    private static int[] tableD = {77, 149, 97, 117, 71, 117, 92, 82, 68, 83, 49, 73, 27, 58, 48, 43};
    private static int[] tableE = {81, 150, 100, 120, 77, 118, 96, 86, 71, 86, 54, 76, 32, 61, 53, 43};
    private static int cursorPos = 0;
    private static int cursorLane = -1; // 0xFFFFFFFF
    private static int cursorState = -1; // 0xFFFFFFFF
    private static int inputMode = 0;
    private static int cursorFrame = 0;
    private static int bonusTime = 0;
    /**
     * The first six entries repeat 0, 1, 2 twice; the last six are 0, 10, 20 followed by 1, 11,
     * 21, which steps by 10 within each run of three.
     */
    private static int[] cellOffsets = {0, 1, 2, 0, 1, 2, 0, 10, 20, 1, 11, 21};
    public static final int[] colorPalette2 = {7, 8, 9, 10, 42, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 41};
    /**
     * Six ids, indexed in parallel with enemyHealths below; each of them also appears in
     * colorPalette2.
     */
    private static int[] enemyTypes = {7, 10, 42, 8, 9, 41};
    private static int[] enemyHealths = {4, 8, 10, 10, 10, 69};
    private static int currentEnemy = 0;
    private static int enemyKills = 257;
    private static boolean keyLatched = false;
    private static boolean animRunning = false;
    private static boolean hasShield = false;
    /**
     * Must stay declared above entities, bubbleImages and adjacency, which are sized from it,
     * because static field initializers run in textual order.
     */
    private static int enemyCount = 10;
    private static int[] barRect = new int[4];
    private static int[] barRectAlt = new int[4];
    private static int cursorOldX = -1; // 0xFFFFFFFF
    private static int cursorOldY = -1; // 0xFFFFFFFF
    /**
     * Given enemyCount of 10, this array has ten slots and every slot starts null.
     */
    static Actor[] entities = new Actor[enemyCount]; // 10
    private static Sprite[] bubbleImages = new Sprite[enemyCount]; // 10
    public static int bestScore = 0;
    /**
     * Ten by ten, and every entry starts at 0.
     */
    private static byte[][] adjacency = new byte[enemyCount][enemyCount]; // 10x10
    private static int[] laneOffsets = new int[7];
    private static Sprite[] backupTiles = new Sprite[3]; // 3
    private static int dialogTimer = 0;
    /**
     * Only the outer array is allocated, so all four rows are null until each is assigned its own
     * int array.
     */
    private static int[][] extraShapes = new int[4][]; // 4
    private static int chaseDx = 170;
    private static int chaseDy = 50;
    private static int aiState = 0;
    private static int aiTimer = 0;
    private static int aiTargetX = 0;
    private static int aiTargetY = 0;
    private static int aiSpeed = 0;
    private static int aiAggression = 0;
    private static int activePointer = -1; // 0xFFFFFFFF
    private static int eventKind = 0;
    private static int delayBase = 0;
    private static Sprite[] cursorSprites = new Sprite[5]; // 5
    private static Sprite[] altSprites = new Sprite[5]; // 5
    private static Sprite[] middleIcons = new Sprite[5]; // 5
    /**
     * This and the hitbox and position arrays that follow each hold five ints, the same length as
     * the five-slot Sprite and Sprite2 arrays around them, so one index can address all of them.
     */
    private static int[] hitboxLeft = new int[5]; // 5
    private static int[] hitboxRight = new int[5]; // 5
    private static int[] hitboxTop = new int[5]; // 5
    private static int[] curX = new int[5]; // 5
    private static int[] curY = new int[5]; // 5
    private static int[] hitboxOffsetY = new int[5]; // 5
    private static int[] hitboxWidth = new int[5]; // 5
    private static int[] hitboxHeight = new int[5]; // 5
    private static int[] hitboxDepth = new int[5]; // 5
    private static Sprite2[] actors = new Sprite2[5]; // 5
    private static Sprite2[] currentTargets = new Sprite2[5]; // 5
    private static int[] menuRowsA = new int[5]; // 5
    private static int[] menuRowsB = new int[5]; // 5
    private static boolean[] cellFilled = new boolean[5]; // 5
    private static boolean[] cellLocked = new boolean[5]; // 5
    private static int[] menuCounts = new int[5]; // 5
    private static boolean allBlocked = false;
    private static byte[] dialogTextBytes = new byte[22]; // 22
    private static byte[] defaultFlags = new byte[22]; // 22
    private static Sprite2 bossEntity = null;
    /**
     * Starts true, unlike most boolean fields here.
     */
    private static boolean canFire = true;
    private static int bonusTimer5 = 0;
    private static int dialogY = 0;
    private static int[] dialogRowsA = new int[20]; // 20
    private static int[] dialogRowsB = new int[20]; // 20
    static boolean[] boolTable = new boolean[10]; // 10
    private static boolean blinkOn = false;
    private static boolean exitReady = false;
    private static boolean flashOn = false;
    private static boolean resumeOnReturn = false;
    private static int[] bonusScores = new int[4]; // 4
    private static int bonusIndex = -1; // 0xFFFFFFFF
    private static int[] bonusTimers = new int[40]; // 0x28
    /**
     * Six rows of two shorts each, one row per entry of iconLit on the next line.
     */
    private static short[][] iconRects = new short[6][2];
    private static boolean[] iconLit = new boolean[6]; // 6
    /**
     * Eight entries, the last being 0.
     */
    private static int[] colorPalette = new int[]{30668, 16711680, 65280, 16776960, 16744448, 16711935, 10040319, 0};
    private static int[] colorCodes = new int[]{7, 8, 9, 42};
    private static int fadeLevel2 = 0;
    private static int fadeTarget2 = 0;
    private static int[] hiddenRows = new int[5]; // 5
    private static int[] hiddenCols = new int[5]; // 5
    private static int[] lockedRows = new int[5]; // 5
    private static int[] lockedCols = new int[5]; // 5
    private static int[] particleLife = new int[5]; // 5
    private static int[] particleSize = new int[5]; // 5
    private static int[] menuOrder = new int[5]; // 5
    private static int cursorSlot = 0;
    /**
     * Contains each of the values 0 to 7 exactly once, so it is a reordering of eight slots, not a
     * set of distances.
     */
    private static int[] explosionY = new int[]{0, 3, 5, 4, 2, 1, 7, 6};

    static {
        // Runs once at class load, after all the field initializers above, so every value set here
        // is in place before any method of this class can run.
        reflectionSprites = new Sprite[3];
        timeText = new byte[5];
        inventoryIds = new int[6];
        inventoryAmounts = new int[6];
        inventoryDurability = new int[6];
        inventoryTypes = new int[7];
        actors2 = new Sprite2[10];
        focusIndex2 = -1;
        cheatCodes = new String[]{"123412", "*172#0", "*1842#1", "*152#2", "*162#3", "*11111", "*10000", "*20000", "*2222#"};
        bossEnraged = false;
        bossSpawnDelay = 0;
        bossHealthMax = 0;
        bossHealthNow = 0;
        bossDefeated = false;
        bossIntro = false;
        bossOutro = false;
        isConfirmed = true;
        pauseMenuIndex = -1;
        menuOpen = false;
        // Starting true means handleEvent2 can stop sounds in phase 6 as soon as the class loads,
        // unless canPlay is cleared first.
        canPlay = true;
        confirmed = false;
        creditsOpen = false;
        fadeOut = false;
        exiting = false;
        menuLocked = false;
        changed = false;
        int[] order = {0, 2, 1, 3};
        fadeInTicks = 0;
        fadeOutTicks = -1;
        flashTicks = 0;
        flashColor = 0;
        countdown = 0;
        stepCounters = new int[3];
        cameraShakeX = 0;
        cameraShakeY = 0;
        cameraShakeTime = 0;
        cameraShakeDecay = 0;
        cameraLocked = true;
        checkpointX = 0;
        checkpointY = 0;
        checkpointIndex = 0;
        timeExpired = false;
        hapticPulse = false;
        levelLoaded = false;
        musicMuted = false;
        comboCounter = 0;
        powerups = new int[3];
        deadline = 0L;
        hudVisible = false;
        networkConnected = false;
        autoAdvance = false;
        gameState = 0;
        networkError = false;
        dirAxis = 0;
        cursorDepth = 0;
        coinCount2 = 0;
        currentCategory = 5;
        focusIndex3 = 0;
        cursorPos2 = 0;
        inputReady = 1;
        jitterMs = 1;
        packetLoss = 3;
        isEnding = false;
        leaderboardRank = 0;
        scrollTarget = 0;
        busy3 = false;
        achievementUnlocked = false;
        achievementShown = false;
        achievementsSaved = false;
        gotCoin = false;
        gotShield = false;
        gotBonus = false;
        bestTime2 = 0;
        cellOpen = new boolean[4];
        flagsM = new boolean[4];
        adRewardFlags = new boolean[3];
        adRewardBytes = new byte[4];
        adRewardAmounts = new int[5];
        adTimer = -1;
        adShowing = false;
        adCooldown = -1;
        adUrl = "";
        adDuration = -1;
        rewardGold = -1;
        phase2 = 0;
        rewardItemId = 0;
        confirmQuit = false;
        coinWarning = false;
        bonusRoundActive = false;
        bonusRoundEnded = false;
        bonusRoundWon = false;
        bonusRoundLost = false;
        hasHelp = false;
        assetsLoaded = false;
        autosaveInterval = 0;
        autosaveEnabled = false;
        inDelay = false;
        menuSelection = 0;
        exitTimer = -1;
        startGameRequested = false;
        optionsRequested = false;
        creditsRolling = false;
        creditsFinished = false;
        gameOverShown = false;
        lastFrameTime = 0L;
        hasSaveSlot = false;
        highScoreCount = 1;
        highScoreSlot = -1;
        lastScore = -1;
        lastRank = -1;
        isFirstRun = false;
        bestTime = 0;
        isTimedMode = false;
        timeLimit = 0;
        timeRemaining = 0;
        timeWarning = 0;
        direction = 0;
        isLocalPlayer = false;
        serverTime = 0L;
        retryCounter = -1;
        isServerAlive = false;
        cursorCol3 = 0;
        cursorRow3 = 1;
        lastHeartbeat = 0;
        prevRow = 1;
        maxPlayers = 0;
        clearCount = 0;
        lobbyState = 0;
        actionPending = false;
        flagByte = 0;
        extraCounter = 0;
        int[] steps = {58, 71, 45, 83, 32, 97, 20, 109};
        int[] offsets = {32, 64, 96};
        // Width and height are read once, at class load; the values are halved with a right shift,
        // so an odd size rounds down, for example a width of 241 gives 120.
        difficulty = BaseCanvas.getScreenWidth() >> 1;
        idleTime = BaseCanvas.getScreenHeight() >> 1;
        // Uses one eighth of the screen width, rounded down; for example, a width of 240 gives 30.
        drawX = BaseCanvas.getScreenWidth() >> 3;
        drawY = BaseCanvas.getScreenHeight() >> 1;
        // Depends on drawX having been set two lines earlier; with a width of 240, drawX is 30 and
        // barX becomes 240 - 60 = 180, which leaves a margin of drawX on each side.
        barX = BaseCanvas.getScreenWidth() - (drawX << 1);
        barY = 111;
        barWidth = 1;
        targetX = 2;
        hasLeftMenu = true;
        lastFlashTime = 0L;
    }

    /**
     * Unconditionally true for phases 3, 6, 7, 10, 11, 21, 24, 25, 29, 32 and 33. Phases 8, 13, 15
     * and 26 also depend on a flag: phase 15 only while boardReady is false, 26 only while
     * bonusDone is false, 8 only while flagO is false, and 13 only while busy2 is true. Every
     * other phase returns false; for example, phase 15 with boardReady set gives false.
     */
    private static boolean isInputAllowed() {
        return phase == 7 || phase == 32 || phase == 33 || phase == 6 || phase == 29 || phase == 3 || phase == 24
                || (phase == 15 && !boardReady)
                || (phase == 26 && !bonusDone)
                || phase == 25
                || (phase == 8 && !flagO)
                || phase == 10
                || phase == 11
                || phase == 21
                || (phase == 13 && busy2);
    }

    private static void handleEvent2(int event) {
        // These four assignments happen for every event before the sound check, so the event is
        // always recorded whether or not sound is stopped afterwards.
        dirtyFlag = true;
        // The countdown is reset to 7 on each call, so events arriving in quick succession keep
        // restarting it rather than adding to it.
        frameCountdown = 7;
        focus = event;
        eventPending = true;

        // Only event 4 can stop sounds, and only while isSoundPlaying reports true; for any other
        // event the method returns once the fields above are set.
        if (focus == 4 && isSoundPlaying()) {
            // Three cases qualify: phase 8 while battle is false, phase 30 in all cases, and phase
            // 6 while canPlay is true.
            if ((phase == 8 && !battle)
                    || (phase == 30)
                    || (phase == 6 && canPlay)) {
                stopSounds();
                // Blocks the calling thread for 500 milliseconds after the sounds are stopped; any
                // exception, including an interrupt, is caught and ignored, so the method still
                // returns normally.
                try {
                    Thread.sleep(500);
                } catch (Exception e3) {
                }
            }
        }
    }
}
