/*
 * Declares GameScreen, a final subclass of BaseCanvas, so no other class can extend it. Its body
 * is a large block of fields: primitive counters and flags, one-, two- and three-dimensional
 * arrays, strings, and references to the lcdui Image and Graphics types and to the program's own
 * sprite, animation, actor, entity and resource types. Every field except the instance flag
 * initialized is static, so its value belongs to the class, lasts while the class stays loaded,
 * and is not reset when another GameScreen is constructed. Only a few fields have initializers;
 * the rest start at Java's defaults of 0, false or null, and every array reference is null until
 * something allocates it. Public fields can be read and overwritten by any class, and unmarked
 * ones by any class in the same package, so a change to one has to be checked against every class
 * that uses it.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game screen; its state is held in static fields shared by all of its methods.
public final class GameScreen
        extends BaseCanvas {
    private static int screenCenterX;
    /**
     * Boolean fields without an initializer, such as this one, start false.
     */
    private static boolean touchEnabled;
    private static int keyPressed;
    /**
     * The explicit false is the same as the default. Static initializers like this run once, in
     * declaration order, when the class is initialized, not each time a GameScreen is constructed.
     */
    public static boolean demoMode = false;
    private static int menuSelection = 0;
    /**
     * Starts at 3 while menuLabels below starts null, so this count is a separate value and is not
     * taken from the array's length. Indexing menuLabels before it is allocated throws
     * NullPointerException, and indexing it with a value at or past its length throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int menuItemCount = 3;
    private static boolean menuOpen = false;
    private static String[] menuLabels;
    private static int textScroll;
    private static int textLineCount;
    private static int textPageCount;
    private static int textPage;
    private static int textWidth;
    private static int textHeight;
    private static int textColor;
    private static boolean textWrapped;
    private static boolean textVisible;
    private static int dialogX;
    /**
     * busy2 marks a confirmation dialog as up. advancePending is set once it is answered,
     * with the answer in animRunning (yes) or hasShield (no), and dialogDeferred asks for busy2
     * to be raised again when play resumes. While busy2 is set the level screen hides its caption
     * and the tier screen ignores back and confirm.
     */
    private static boolean busy2;
    private static boolean dialogWaiting;
    /**
     * These two are public and non-final, so any class can write gameState and nextGameState
     * directly, and nothing in this class can intercept such a write.
     */
    public static int gameState;
    public static int nextGameState;
    /**
     * Because this reference is public and non-final, any class can replace the array or set it to
     * null. Anyone holding the reference can change its elements. Until it is allocated, indexing
     * it throws NullPointerException.
     */
    public static boolean[] keyFlags;
    /**
     * Java bytes are signed, so elements of these arrays hold -128 to 127. A value stored as
     * (byte) 0xC8 reads back as -56, and getting 200 back needs (b & 0xFF).
     */
    private static byte[] levelData;
    private static byte[] collisionMap;
    private static boolean mapLoaded;
    private static int mapWidth;
    private static int mapHeight;
    private static int[] tileOffsets;
    private static int cameraY;
    private static int cameraSpeed;
    private static int[] cameraBounds;
    private static boolean scrollLocked;
    private static boolean scrollDirty;
    private static int scrollStep;
    /**
     * A String field with no initializer is null, not empty. Concatenating it gives the four
     * characters "null", and calling a method on it throws NullPointerException.
     */
    private static String statusText;
    private static int statusTimer;
    private static int statusX;
    private static int statusY;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    /**
     * int fields hold at most 2147483647. Adding past that wraps silently to a negative value, so
     * 2147483647 + 1 becomes -2147483648.
     */
    public static int scoreValue;
    private static int displayedScore;
    public static int highScore;
    private static int bonusScore;
    private static boolean newHighScore;
    private static boolean scoreChanged;
    /**
     * Image and Graphics come from MIDP's lcdui package. An lcdui Graphics can be obtained for an
     * Image only when that Image is mutable; getGraphics on an immutable image throws
     * IllegalStateException.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Each char is an unsigned 16-bit UTF-16 unit from 0 to 65535. The array stays null until
     * allocated.
     */
    private static char[] textChars;
    private static boolean[] levelUnlocked;
    private static byte[] levelRecords;
    private static boolean saveDirty;
    private static boolean saveLoaded;
    private static byte[] saveBuffer;
    private static byte[] settingsData;
    private static byte[] fontWidths;
    private static int[] fontOffsets;
    private static byte[] fontMap;
    /**
     * Like the other array fields, this is a reference only. Its length is fixed when it is
     * allocated and cannot grow, so a larger table means allocating a new array and reassigning
     * the field.
     */
    private static int[] paletteColors;
    private static boolean[] spriteLoaded;
    private static int loadProgress;
    private static int loadStep;
    private static int loadTotal;
    private static int[] loadOrder;
    /**
     * running and the other plain boolean fields are not volatile. Under the Java memory model, a
     * write made on one thread is therefore not guaranteed to be seen by another thread without
     * synchronization.
     */
    static boolean running;
    /**
     * A long, so it holds values past 2147483647; an int at that size would wrap to -2147483648.
     * The other long fields in the class have the same range.
     */
    static long lastFrameTime;
    private static int playerX;
    private static int playerY;
    private static int playerSpeedX;
    private static int playerSpeedY;
    private static int playerDirection;
    private static int playerFrame;
    private static int playerAnimTimer;
    private static int playerState;
    private static int playerHealth;
    private static int playerMaxHealth;
    private static int playerLives;
    private static int playerAmmo;
    private static int playerWeapon;
    private static int playerArmor;
    private static long playerHitTime;
    private static long playerInvulnerableUntil;
    private static int playerScore;
    /**
     * Public, unlike levelCount and levelTheme below, so other classes can set currentLevel
     * directly and no range check against levelCount happens on such a write.
     */
    public static int currentLevel;
    /**
     * Total rows built at setup: one initial row plus this value minus one pushed rows.
     */
    private static int levelCount;
    /**
     * References to the program's SpriteImage type start null. Each must be assigned before any
     * call through it, or that call throws NullPointerException.
     */
    private static Sprite playerSprite;
    private static Sprite weaponSprite;
    private static Sprite effectSprite;
    private static int effectX;
    private static int effectY;
    private static int effectFrame;
    private static String levelName;
    private static int levelNameTimer;
    private static int levelIntroTimer;
    private static boolean levelIntro;
    private static int levelTime;
    private static int levelTimeLimit;
    private static int levelKills;
    private static long levelStartTime;
    private static int enemiesKilled;
    private static int enemySpawnTimer;
    private static int enemySpawnDelay;
    private static int[][] enemyWaves;
    /**
     * The view fields are public, so other classes can read or move them without going through
     * this class.
     */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    private static int shakeTimer;
    private static int shakeStrength;
    private static boolean shaking;
    /**
     * bulletCount and bulletLimit are plain ints. Nothing in these declarations ties them to the
     * length of bulletX or of the other bullet arrays, or the arrays to each other.
     */
    private static int bulletCount;
    private static int[] bulletX;
    private static int bulletLimit;
    private static int[] bulletSpeedX;
    private static int[] bulletSpeedY;
    private static byte[] bulletType;
    private static byte[] bulletOwner;
    private static byte[] bulletDamage;
    private static boolean bulletsActive;
    // 触发器数量。
    private static int particleCount;
    /**
     * Short elements hold -32768 to 32767. Arithmetic on them is done in int, and storing a result
     * back needs a cast that wraps silently, so (short) 40000 is stored as -25536.
     */
    private static short[] particleX;
    private static short[] particleY;
    /**
     * Byte elements wrap the same way: (byte) 200 is stored as -56, so any value kept here must
     * fit in -128 to 127.
     */
    private static byte[] particleSpeedX;
    private static byte[] particleSpeedY;
    private static int bodyX;
    private static short[] debrisX;
    private static short[] debrisY;
    private static byte[] debrisSpeedX;
    private static byte[] debrisSpeedY;
    private static byte[] debrisLife;
    /**
     * These public fields start false, and volume starts 0, until some code assigns them. Any
     * class may change them at any time.
     */
    public static boolean musicEnabled;
    public static boolean vibrationEnabled;
    public static int volume;
    private static int volumeStep;
    private static byte[] optionValues;
    private static int optionIndex;
    private static int optionCount;
    private static int optionScroll;
    private static int optionX;
    private static int optionY;
    public static int pickupCount;
    private static int coinTimer;
    private static int coinFrame;
    public static int bombCount;
    private static int doorX;
    private static int doorY;
    private static int doorState;
    private static int doorTimer;
    private static int switchState;
    public static int bossHealth;
    public static int bossMaxHealth;
    private static int bossX;
    private static int bossY;
    private static int bossState;
    private static int bossFrame;
    private static int bossAttack;
    private static boolean bossActive;
    public static int comboTimer;
    public static int comboBest;
    private static int multiplier;
    private static int multiplierTimer;
    private static int bonusTimer;
    private static String bonusText;
    public static int stageIndex;
    public static int stageCount;
    private static boolean stageCleared;
    private static boolean stageFailed;
    private static boolean stageStarted;
    static int tick;
    public static boolean gameOver;
    public static boolean victory;
    private static int gameOverTimer;
    private static short[][][] animOffsets;
    private static int[] animLengths;
    private static boolean animLooping;
    private static boolean animFinished;
    private static String titleText;
    private static String[] creditLines;
    /**
     * Each of these int arrays is a separate object. Their declarations do not make them the same
     * length, and objectCount and objectLimit below are independent ints.
     */
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectType;
    private static int[] objectState;
    private static int[] objectTimer;
    private static int[] objectWidth;
    private static int[] objectHeight;
    private static int[] objectFrame;
    private static int objectCount;
    private static int objectLimit;
    private static int[] objectFlags;
    private static int selectedObject;
    private static boolean[] objectActive;
    private static boolean[] objectVisible;
    private static boolean[] objectSolid;
    /**
     * A jagged array like animFrames: each row is its own int[] with its own length, and a row can
     * be null even after the outer array exists.
     */
    private static int[][] spawnPoints;
    private static int spawnIndex;
    private static int spawnCount;
    private static int[][] pathNodes;
    /**
     * In a freshly allocated boolean[][], every element of every allocated row is false. Rows of a
     * two-level allocation such as new boolean[h][w] all have length w.
     */
    /**
     * Indexed [row][slot]; a true entry selects cell 32+slot instead of 22+slot in drawLevelSlots
     * and enables the slot's markers.
     */
    private static boolean[][] visitedCells;
    private static boolean[][] blockedCells;
    private static int[][] distanceMap;
    private static boolean pathFound;
    private static boolean pathDirty;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean firePressed;
    private static boolean jumpPressed;
    private static int pointerX;
    private static int pointerY;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int pointerHoldTime;
    private static boolean pointerDown;
    /**
     * softKeyLeft is public while softKeyRight is private, so only the left one can be read or set
     * from other classes.
     */
    public static int softKeyLeft;
    private static boolean pointerDragged;
    private static int softKeyRight;
    public static boolean inputLocked;
    private static int inputDelay;
    private static int repeatDelay;
    /**
     * tempoValue and musicPosition are shorts, so values above 32767 wrap to negative once cast
     * back. musicLength, musicNotes and musicDurations below are package-private, so other classes
     * in the package can change them.
     */
    private static short tempoValue;
    private static short musicPosition;
    static short musicLength;
    static short[] musicNotes;
    static short[] musicDurations;
    static boolean musicPlaying;
    private static boolean musicLooping;
    static boolean soundPlaying;
    private static boolean soundQueued;
    private static int soundId;
    private static int soundPriority;
    private static int soundTimer;
    private static int nextSoundId;
    private static int musicTrack;
    private static int musicVolume;
    private static int[] soundQueue;
    public static int[] soundLengths;
    private static int[] soundDelays;
    private static int[] soundRepeats;
    /**
     * Both start at 0, so queueHead and queueTail are equal until one of them is assigned.
     */
    private static int queueHead;
    private static int queueTail;
    private static boolean audioReady;
    private static boolean audioFailed;
    private static boolean audioMuted;
    private static int[] weaponDamage;
    private static byte[] weaponLevels;
    public static int weaponIndex;
    public static int weaponCooldown;
    public static int weaponRange;
    public static int weaponSpread;
    public static int reloadTimer;
    public static int reloadTime;
    private static int shotTimer;
    private static int shotCount;
    private static int shotDelay;
    public static int experience;
    public static int experienceNeeded;
    private static int rank;
    private static int rankProgress;
    private static int[] statsValues;
    private static int[] statsBonus;
    private static boolean statsChanged;
    private static int statsIndex;
    private static int statsCount;
    private static Sprite[] actorSprites;
    public static int actorCount;
    private static byte[][] actorData;
  /**
   * Screen x, in whole pixels, where the cursor animation stops before it slides back out.
   */
    public static int targetX;
    public static int targetY;
    private static int[] targetList;
    private static Sprite[] iconSprites;
    public static int iconCount;
    private static byte[] tileFlags;
    private static byte[] tileTypes;
    private static byte[] tileVariants;
    private static int tileSize;
    private static int[][] tileLayers;
    private static int layerCount;
    private static int layerOffsetX;
    private static int layerOffsetY;
    private static int parallaxX;
    private static int parallaxY;
    private static int backgroundX;
    private static int backgroundY;
    private static int backgroundWidth;
    private static int backgroundHeight;
    private static int backgroundColor;
    private static int foregroundColor;
    private static int skyColor;
    private static Sprite backgroundSprite;
    private static Sprite foregroundSprite;
    private static int cloudX;
    private static int cloudY;
    private static int cloudSpeed;
    private static int waterLevel;
    private static int waterTimer;
    private static int lavaLevel;
    private static int lavaTimer;
    private static int weatherType;
    private static int weatherTimer;
    private static SoundEngine weatherAnimation;
    private static int lightningTimer;
    private static int lightningX;
    private static boolean lightningActive;
    public static int fadeLevel;
    private static Sprite[] enemySprites;
    private static Sprite[] bossSprites;
    private static Sprite[] itemSprites;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyType;
    private static int[] enemyState;
    private static int[] enemyHealth;
    private static int[] enemyTimer;
    private static int[] enemyFrame;
    private static int[] enemySpeedX;
    private static int[] enemySpeedY;
    private static SoundEngine[] enemyAnimations;
    private static SoundEngine[] itemAnimations;
    private static boolean[] itemActive;
    private static boolean[] itemCollected;
    private static boolean itemsSpawned;
    private static short[] itemValues;
    public static int itemCount;
    private static int itemTimer;
    private static int magnetRange;
    private static int magnetTimer;
    private static int shieldTimer;
    private static int speedBoostTimer;
    public static int powerUpType;
    private static int powerUpTimer;
    private static int powerUpX;
    private static int powerUpY;
    private static int powerUpFrame;
    private static int explosionFrame;
    private static Sprite explosionSprite;
    private static Sprite smokeSprite;
    private static int smokeX;
    private static int smokeY;
    private static int smokeFrame;
    private static int smokeTimer;
    private static int smokeAlpha;
    private static byte[] messageData;
    public static int messageId;
    private static int messageTimer;
    private static int messageLine;
    private static SoundEngine messageAnimation;
    private static short[] messageOffsets;
    private static short[] messageLengths;
    private static boolean messageVisible;
    private static int messageScroll;
    private static boolean messageWaiting;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupType;
    public static boolean popupOpen;
    private static int[] popupButtons;
    private static int[] popupValues;
    /**
     * Package-private, so other classes in the package may set entries directly. Every element of
     * a freshly allocated boolean[] is false.
     */
    static boolean[] achievementsUnlocked;
    private static int achievementIndex;
    private static int achievementTimer;
    private static byte[] achievementProgress;
    private static byte[] achievementTargets;
    private static byte[] achievementRewards;
    /**
     * Each of these three is an array of int[] rows. Nothing in the declarations makes the rows of
     * rankingScores, rankingLevels and rankingTimes the same size.
     */
    private static int[][] rankingScores;
    private static int[][] rankingLevels;
    private static int[][] rankingTimes;
    private static int rankingIndex;
    private static boolean rankingLoaded;
    private static boolean rankingShown;
    private static int rankingScroll;
    private static int rankingCount;
    private static int rankingPage;
    private static boolean tutorialActive;
    private static boolean tutorialDone;
    private static boolean tutorialPaused;
    private static boolean hintActive;
    private static boolean hintDone;
    private static boolean hintPaused;
    private static int[] tutorialSteps;
    private static int tutorialIndex;
    private static int tutorialTimer;
    private static boolean tutorialBlink;
    private static short[] tutorialTextIds;
    public static int shopItem;
    public static int shopPrice;
    private static int shopScroll;
    private static int shopCount;
    private static int[] shopPrices;
    private static int shopSelection;
    private static String shopText;
    private static int shopMessageTimer;
    private static int money;
    private static boolean purchaseDone;
    private static int purchaseResult;
    /**
     * Rows are short[] arrays, each allocated separately, and no element can exceed 32767.
     */
    private static short[][] upgradeCosts;
    private static boolean[] upgradeOwned;
    private static int[] upgradeLevels;
    private static int upgradeIndex;
    private static byte[] mapRow;
    private static byte[] mapColumn;
    private static byte[] mapNodeType;
    private static byte[] mapNodeState;
    /**
     * These byte[][] tables are jagged like spawnPoints. Each byte in them is signed, so a value
     * above 127 reads back negative unless masked with 0xFF.
     */
    private static byte[][] mapLinks;
    private static byte[][] mapRoutes;
    private static byte[] worldTiles;
    private static byte[] worldObjects;
    private static byte[] worldDoors;
    private static byte[] worldKeys;
    private static byte[] worldSwitches;
    private static byte[] worldSecrets;
    private static byte[][] roomLayouts;
    private static byte[][] roomExits;
    private static int roomIndex;
    private static int roomCount;
    private static int roomX;
    private static int roomY;
    private static int roomWidth;
    private static int roomHeight;
    private static int[] roomOrder;
    private static int exitX;
    private static int exitY;
    private static int exitDirection;
    private static int entryX;
    private static int entryY;
    private static byte[] checkpointFlags;
	/**
	 * Row of table 66 picked as the reward.
	 */
    private static int checkpointIndex;
    private static int checkpointCount;
    private static byte[] trapType;
    private static byte[] trapState;
    /**
     * As a byte, a value counted upward past 127 turns negative: (byte) 128 is stored as -128.
     */
    private static byte[] trapTimer;
    private static byte[] platformType;
    private static byte[] platformState;
    private static byte[] platformTimer;
    private static byte[][] platformPaths;
    private static byte[][] trapPatterns;
    private static int platformCount;
    private static int trapCount;
    private static int platformSpeed;
    private static int[] platformX;
    private static int slopeX;
    private static int slopeY;
    private static int fallSpeed;
    private static int gravity;
    private static int jumpSpeed;
    private static int jumpTimer;
    private static int jumpHeight;
    private static int landTimer;
    private static boolean onGround;
    private static int groundY;
    private static int ceilingY;
    private static int[] projectileX;
    private static int[] projectileY;
    private static int[] projectileSpeedX;
    private static int[] projectileSpeedY;
    private static int[] projectileType;
    private static int[] projectileTimer;
    private static int[] projectileOwner;
    private static int projectileCount;
    private static int projectileLimit;
    private static int laserX;
    private static int laserY;
    private static int laserLength;
    private static int laserTimer;
    private static int beamX;
    private static int beamY;
    private static int beamTimer;
    /**
     * These Entity and SpriteImage references start null and are separate fields. Assigning
     * primaryEntity does not change primarySprite or primaryX, primaryY and primaryFrame.
     */
    private static Actor primaryEntity;
    private static Sprite primarySprite;
    private static int primaryX;
    private static int primaryY;
    private static int primaryFrame;
    private static Actor secondaryEntity;
    private static Sprite secondarySprite;
    private static int secondaryX;
    private static int secondaryY;
    private static int secondaryFrame;
    private static int secondaryTimer;
    private static Sprite companionSprite;
    private static Actor companionEntity;
    private static Sprite companionIcon;
    private static int companionX;
    private static int companionY;
    private static int companionState;
    private static Sprite[] digitSprites;
    private static boolean[] digitVisible;
    private static int[] digitValues;
    private static int[] digitPositions;
    private static Sprite fontSprite;
    private static Sprite[] buttonSprites;
    private static int buttonIndex;
    private static String buttonText;
    private static int buttonX;
    private static int buttonY;
    private static int[] menuX;
    private static int[] menuY;
    private static int[] menuWidth;
    private static int[] menuHeight;
    private static SoundEngine[] menuAnimations;
    private static int menuDepth;
    private static String[] menuTitles;
    private static int[] menuStack;
    private static boolean menuChanged;
    private static boolean menuAnimating;
    private static boolean menuClosing;
    private static int[] sliderValues;
    private static int[] sliderMin;
    private static int[] sliderMax;
    private static int sliderIndex;
    private static int sliderX;
    private static int sliderY;
    private static boolean confirmOpen;
    private static boolean confirmResult;
    private static boolean confirmPending;
    /**
     * Package-private, so other classes in the package can set exitRequested. The private request
     * flags below can be set only from inside GameScreen.
     */
    static boolean exitRequested;
    private static int exitTimer;
    private static boolean saveRequested;
    private static boolean loadRequested;
    private static boolean resetRequested;
    private static boolean restartRequested;
    private static boolean resumeRequested;
    private static boolean pauseRequested;
    private static boolean quitRequested;
    private static boolean continueRequested;
    private static int continueCount;
    private static int continueTimer;
    private static int retryCount;
    private static int deathCount;
    private static int deathTimer;
    private static int[] deathPositions;
    private static int respawnX;
    private static int respawnY;
    private static int respawnTimer;
    private static int respawnDelay;
    private static boolean respawning;
    private static int bonusStageIndex;
    private static int bonusStageTimer;
    private static int bonusStageScore;
    private static boolean bonusStageActive;
    private static int bonusStageCount;
    private static long bonusStageStartTime;
    private static boolean timeAttackMode;
    private static boolean survivalMode;
    private static boolean endlessMode;
    private static boolean practiceMode;
    private static int modeIndex;
    private static int[] modeRecords;
    private static long modeStartTime;
    private static boolean clockRunning;
    private static boolean clockPaused;
    private static boolean clockExpired;
    private static int clockSeconds;
    private static boolean warningShown;
    private static int warningTimer;
    private static int warningX;
    private static int warningY;
    private static int arrowX;
    private static int arrowY;
    private static int arrowFrame;
    private static int arrowDirection;
    private static int arrowTimer;
    private static int arrowTarget;
    private static boolean arrowVisible;
    private static int markerX;
    private static int markerY;
    private static boolean markerVisible;
    private static boolean radarVisible;
    private static boolean mapVisible;
    private static boolean hudVisible;
    private static boolean fpsVisible;
    private static boolean debugVisible;
    private static boolean gridVisible;
    private static int radarRange;
    private static boolean[] radarBlips;
    private static boolean[] mapRevealed;
    private static boolean[] roomVisited;
    private static byte[] roomKeys;
    private static int[] roomScores;
    private static int roomTimer;
    private static boolean roomCleared;
    private static int roomBonus;
    private static String roomName;
    private static int roomNameTimer;
    private static int roomNameX;
    private static int roomNameY;
    private static int roomNameWidth;
    private static boolean cutsceneActive;
    private static boolean cutsceneSkipped;
    private static boolean cutsceneFinished;
    private static boolean endingActive;
    private static boolean endingFinished;
    private static boolean creditsActive;
    /**
     * The only instance field. Each GameScreen object gets its own copy, set to false by this
     * initializer on every construction, while all the static fields around it are shared by every
     * instance.
     */
    private boolean initialized = false;
    private static boolean creditsFinished;
    private static boolean logoShown;
    private static long logoStartTime;
    private static int logoFrame;
    private static boolean splashShown;
    private static boolean splashFinished;
    private static int splashTimer;
    private static int splashAlpha;
    private static boolean resourcesLoaded;
    private static boolean imagesLoaded;
    private static boolean soundsLoaded;
    private static boolean levelLoaded;
    private static boolean fontLoaded;
    private static long loadStartTime;
    private static boolean loadFailed;
    private static int resourceIndex;
    private static int resourceCount;
    private static int resourceSize;
    private static int resourceOffset;
    private static boolean streamOpen;
    private static int streamPosition;
    private static int streamLength;
    private static boolean recordOpen;
    private static int recordId;
    private static int recordSize;
    private static int recordCount;
    private static boolean recordDirty;
    private static int autosaveTimer;
    private static int autosaveInterval;
    private static boolean autosaveEnabled;
    private static boolean autosavePending;
   /**
    * Time stamp used to debounce: confirming the first option is ignored within 1000 ms of it, and
    * key 17 works only more than 1000 ms after it.
    */
    private static long lastSaveTime;
    private static int playTimeSeconds;
    private static int playTimeMinutes;
    private static int playTimeHours;
    private static boolean playTimeRunning;
    private static long playTimeStart;
    private static boolean statsShown;
    private static int totalKills;
    private static int totalDeaths;
    private static int totalShots;
    private static int totalHits;
    private static int totalJumps;
    private static int totalCoins;
    private static int totalItems;
    private static boolean statsLoaded;
    /**
     * bonusLevel is a byte, so its range is -128 to 127. It is promoted to int when used in
     * arithmetic and needs a cast to be stored back.
     */
    private static byte bonusLevel;
    private static int enemySpeed;
    private static int enemyDamage;
    private static int enemyAccuracy;
    private static int enemyRange;
    private static int enemyReaction;
    private static int enemyAggression;
    private static int enemyHealthBonus;
    private static int enemyScoreBonus;
    private static int enemyLimit;
    private static SoundEngine[] effectAnimations;
    private static int effectCount;
    private static int effectIndex;
    private static int effectTimer;
    private static boolean effectsEnabled;
    private static int effectLimit;
    private static boolean effectsPaused;
    private static Actor[] entityPool;
    private static byte[] entityTypes;
    private static int entityCount;
    /**
     * These Strings are null until assigned. Calling length() or any other method on one before
     * then throws NullPointerException.
     */
    private static String versionText;
    private static String vendorText;
    private static int keyCode;
    private static long keyTime;
    private static boolean keyHeld;
    /**
     * keyTime and lastKeyTime are longs like lastFrameTime. Subtracting one from the other stays
     * in 64-bit arithmetic, and the result needs an explicit cast before it is stored in an int
     * field.
     */
    private static long lastKeyTime;

    /**
     * Holds a game screen's shared state as static fields, most starting at -1, 0 or false, plus fixed
     * lookup tables of ids, offsets and colours. A static initializer then sets more fields once at
     * class load, including layout values computed from the screen size. isInputAllowed gates input on
     * the current phase, with some phases accepted only while a companion flag has a given value.
     * handleEvent2 records an incoming event and its redraw flags first, and only for event 4 during
     * sound playback in certain phases does it stop sounds and pause the calling thread. Everything is
     * static, so every caller reads and writes one shared copy.
     */
    private static String[] deviceModels = {"W890", "K850", "K800", "K790", "W580", "W760", "W980", "W850", "G502", "S500"};
    /**
     * Scratch array that the char-based draw path fills from a StringBuffer.
     */
    private static char[] charBuffer = new char[200]; // 0xC8
    /**
     * The twelve strings run consecutively from "/18" to "/29", so entry i equals "/" followed by
     * 18 + i; for example, index 3 gives "/21".
     */
	/**
	 * Resource names indexed by mode; loadStageData and loadLevel use them to pick which resource
	 * holds level entries.
	 */
    /*
     * Keeps the game's shared state in static fields and provides saving, resetting, achievement
     * checks, special-mode effects on the bubble pool, a sliding cursor animation, a fade timer and a
     * table-based sine. saveGame writes the 12x10 grids, flags and counters into a 1314-byte record at
     * fixed offsets, and resetGame sets those same fields back to new-game values, so the two must
     * change together. updateGameplay and handleStageMode read bestTileA and bestTileB to switch on
     * modes such as adsEnabled, disabled or freezeMode, which then change bubbles in Bubble.all each
     * frame through changeType and spreadTimer. setTransition arms the cursor animation that
     * updateTransition advances each frame using BaseCanvas.elapsedMillis.
     */
    /*
     * Runs a screen where one of three paid options, or a free one once a countdown has run out, is
     * chosen from a credit balance, and then a weighted random reward is drawn from table 66 and
     * granted. updateState is the single entry point: 0 sets up, 1 handles input and advances
     * wheelState, 2 draws, 3 saves on exit. Once the queued command reports done, wheelState steps
     * from the menu (1) through purchase (2), a back-and-forth sweep (3, 4, 6) and the reveal (7).
     * Static fields carry all state between frames, so the update and draw calls share them.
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
    public static int[] baseX = new int[21]; // 0x15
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
    public static int fontIndex = 4;
    private static int bulletY = -1; // 0xFFFFFFFF
    private static int bulletSpeed = -1; // 0xFFFFFFFF
    private static boolean animating = false;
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
     * the field is replaced. soundLoadStatus holds the sound id now on channel 0, or -1 when the
     * channel is treated as empty.
     */
    private static int[] soundLoadStatus = new int[1];
    private static byte[] lastBytN = new byte[1];
    /**
     * Milliseconds left before channel 0 may be unlocked; decremented by 100 per frame.
     */
    private static int[] soundCooldown = new int[1];
    private static boolean[] soundLocked = new boolean[1];
    private static int pendingSound = -1; // 0xFFFFFFFF
    private static int soundPlayCount = 0;
    private static int nextMusic = -1; // 0xFFFFFFFF
    private static int cameraAngle = -1; // 0xFFFFFFFF
    private static int[] musicRange = {3, 7, 9, 11};
    /*
     * Runs the shop screen as a phase-driven state machine: updateShop is called with phase 0 on
     * entry, 1 on each update, 2 to paint and 3 on leave, and all screen state lives in static fields
     * so it survives between visits. On entry and on every tab change, showCategory scans the item
     * rows of layer 65, fills visibleItems and lays the matches out into up to five slot groups of
     * eight elements each in layer 19. Input moves focus between the tab row, the item slots and the
     * page arrows, while scrollPos follows scrollTarget and scrollItems shifts the slots page by page.
     * setDetailOpen, setTabsEnabled and setItemSlotsEnabled switch which elements are shown and
     * selectable when an item's detail opens or closes. Leaving is requested by setting
     * transitionType, the target fields and direction2 to -1.
     */
    public static int gameMode = -1; // 0xFFFFFFFF
    /**
     * Requests one full redraw on the next draw event; handlers set it on entry and clear it when
     * the redraw is done.
     */
    static boolean needsRedraw = false;
    static int frameCounter = -1; // 0xFFFFFFFF
    public static int comboCount = -1; // 0xFFFFFFFF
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
    public static int coinCount = 5;
    private static int comboCount3 = 6;
    private static int doorCount = 7;
    private static int bonusTicks2 = -1; // 0xFFFFFFFF
    private static int actionKind = -1; // 0xFFFFFFFF
    private static int countX = -1; // 0xFFFFFFFF
    private static int spawnTimer = -1; // 0xFFFFFFFF
    private static long elapsedTicks = 0;
    private static int actionTimer = 0;
    public static int currentTrack = -1; // 0xFFFFFFFF
    public static int bossPhase = -1; // 0xFFFFFFFF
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
	// score targets of the current level
    /**
     * Index 0 is the divisor for flag 0x10, indexes 1 and 2 are the buttonState limits, index 3 is
     * both the cellSize limit and the countdown length in milliseconds, and index 4 is the
     * cellOffset limit.
     */
    private static int[] thresholds = new int[16];
    private static int[] entityX = new int[6]; // 6
    private static int[] entityY = new int[6]; // 6
    private static byte[] entityFacing = new byte[6]; // 6
    private static byte[] entityState = new byte[6]; // 6
    private static byte[] entityFlag = new byte[6]; // 6
    /*
     * Holds the game's state as shared static fields and runs several routines over it: a scripted
     * step machine, a bounded command queue, the aim-guide points and the endless-mode row generator.
     * loadLevels fills per-step dialog rows and the drop dialog from a resource. updateState2 then
     * moves through states 0 to 4, kept in equippedWeapon, using colIndex as the step index and
     * opening dialogs through openMenuAt. Commands go through queueCommand into bonusTimers/queueSize
     * and are polled with removeCommand. Endless mode draws from one LCG seed (nextRandom) and
     * per-level byte tables to build a 15-slot colour pattern and push a new bubble row. Nothing here
     * is synchronized.
     */
    private static boolean dropFlag = false;
    private static short[] itemX = new short[6];
    private static short[] itemY = new short[6];
    private static byte[] itemType = new byte[6];
    private static byte[] itemStates = new byte[6];
    private static byte[] itemValue = new byte[6];
    private static short[] triggerX = new short[6];
    private static byte[] triggerType = new byte[6];
    private static byte[] triggerState = new byte[6];
    private static byte[] triggerValue = new byte[6];
    public static boolean soundOn = false;
    public static boolean backlightOn = false;
    public static int playerCount = 1;
    /**
     * Queued action values that chooseAction consumes from the back; bonusTimer4 is both the
     * number left and the next index plus one.
     */
    private static byte[] actionQueue = new byte[60]; // 0x3C
    /**
     * A restart of the level (retry, pause restart, command 72): the loading scripts then keep
     * the level's resources, and updateScreen case 0 clears it once the level runs again.
     */
    private static boolean hitFlag = false;
    static int cooldownTimer = 0;
    /**
     * When positive, replaces the computed horizontal scroll period in drawLabel.
     */
	/**
	 * Text offset used only around the countdown draw, then set back to -1.
	 */
    private static int clipShift = -1; // 0xFFFFFFFF
    /**
     * This and the next two fields start null, so any access before they are assigned throws
     * NullPointerException.
     */
	/**
	 * Indexed as group, entry, slot: slot 0 is the entry type and slot 4 the length word, so each
	 * record holds 5 plus that many shorts.
	 */
    /**
     * Indexed as [group][cell][slot]; slot 0 holds a type code that updateCellState switches on.
     */
    private static short[][][] tileGrid = null;
	/**
	 * Holds the values as loaded, in the same shape as tileGrid; restoreTiles copies these over
	 * tileGrid.
	 */
    private static short[][][] levelMapsB = null;
	// last animation tick processed for each tile group
    private static int[] colorRamp = null;
    private static int lineHeight = 40;
   /**
    * Text of the coin label, built from the first shop slot's content id without a trailing
    * period; bonusRoundLost stops it from being rebuilt on every paint.
    */
    private static String coinLabel = "";
    private static int[] idsGroupA = {6, 65, 7, 8};
    /**
     * These id groups overlap: for example, 25 appears in this array, in _menuTiles and in
     * aiEntityGroupB, and 66 and 64 appear both here and in bossLevelTiles.
     */
    private static int[] levelFeatureGroups = {0, 1, 2, 9, 22, 23, 17, 25, 67, 61, 20, 19, 18, 66, 64};
    private static int[] aiEntityGroupA = {1, 2, 10, 16};
    private static int[] bossLevelTiles = {11, 12, 13, 14, 15, 18, 66, 64};
    private static int[] _menuTiles = {24, 19, 20, 21, 25, 63};
    private static int[] aiEntityGroupB = {1, 2, 3, 5, 16, 25};
    /**
     * Holds every integer from 26 to 54 in order, twenty-nine values, so its entry at index i is
     * 26 + i.
     */
    private static int[] aiEntityGroupC = {26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54};
    private static int[] helperSpriteGroup = {22, 23, 55, 56, 57, 58, 59, 60, 62, 63, 67};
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
    /**
     * Pending amounts per type. commitPending zeroes indices 0 to 8, and flushPending subtracts
     * indices 3 to 8 from unlockCounts.
     */
    static short[] cellTypes = new short[9]; // 9
    /**
     * Unlock counts, one per entry in sprite sheet 65. A type counts as available only when an
     * entry of that type has a count above zero.
     */
   /**
    * Per-item counts indexed through mapItemToIndex; a purchase is refused once an entry reaches
    * 99.
    */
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
    // 特殊颜色池，开启 bgmPlaying 时随机混入新行。
    private static int[] enemyTypes = {7, 10, 42, 8, 9, 41};
    private static int[] enemyHealths = {4, 8, 10, 10, 10, 69};
    private static int currentEnemy = 0;
    private static int eventCode = 257;
    private static boolean resetEventPending = false;
    private static boolean animRunning = false;
    private static boolean hasShield = false;
    /**
     * Must stay declared above entities, bubbleImages and adjacency, which are sized from it,
     * because static field initializers run in textual order.
     */
    private static int enemyCount = 10;
	/**
	 * Out-array for Sequence.getFrameBounds; drawEntities reads barRect[1] and barRect[3] to find
	 * where the pair-beam bar starts.
	 */
	/**
	 * Frame bounds filled by getFrameBounds: index 0 is the x offset and index 2 the width.
	 */
    /**
     * Scratch array filled by getTileBounds; only elements 0 and 1, read as x and y, are used, and
     * every slot overwrites them.
     */
    private static int[] barRect = new int[4];
    private static int[] barRectAlt = new int[4];
	/**
	 * The pair of lanes most recently passed to bounce by resolveCollisions, written just before
	 * each call.
	 */
    private static int cursorOldX = -1; // 0xFFFFFFFF
    private static int cursorOldY = -1; // 0xFFFFFFFF
    /**
     * Given enemyCount of 10, this array has ten slots and every slot starts null.
     */
    /**
     * The public entities array can be replaced or changed by any class, while entityPool and
     * entityTypes are private. Nothing in these declarations keeps entityCount within either
     * array's length.
     */
    /**
     * Lane records indexed by a bubble's ownerId; only the first enemyCount entries are scanned as
     * lanes.
     */
	/**
	 * Only the first enemyCount entries are read; the index of an actor here is the lane number
	 * passed to bounce, pushEntity, steer and the other methods.
	 */
    /**
     * Lanes indexed by Piece.laneIndex; the first enemyCount entries are scanned by the loops in
     * chooseAction and updateUnit.
     */
    /**
     * Entry 0 holds the current head bubble of the newest row; updateFlags reads a counter through
     * the current bubble's actorIndex.
     */
    public static Actor[] entities = new Actor[enemyCount]; // 10
    private static Sprite[] bubbleImages = new Sprite[enemyCount]; // 10
    public static int bestScore = 0;
    /**
     * Ten by ten, and every entry starts at 0.
     */
	/**
	 * Square flag matrix indexed by lane, rebuilt on every resolveCollisions call. Bit 1 means the
	 * reach boxes overlap, and bits 2 and 4 mark end-point hits. The diagonal cell collects every
	 * flag its lane received, so it shows whether a lane is involved at all.
	 */
    private static byte[][] adjacency = new byte[enemyCount][enemyCount]; // 10x10
    /**
     * Scratch counters for types 0 to 6, used by chooseAction to tally the types in the
     * best-scoring lane.
     */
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
    public static int aiTargetY = 0;
    public static int aiSpeed = 0;
    public static int aiAggression = 0;
    private static int activePointer = -1; // 0xFFFFFFFF
    private static int eventKind = 0;
    /**
     * Offset added to the rows passed to getSpriteCoord when reading the hover time and the hit
     * chance.
     */
    private static int delayBase = 0;
    /**
     * One per slot: the unit's own sprite, whose animation number encodes its side and its action.
     */
    private static Sprite[] cursorSprites = new Sprite[5]; // 5
    /**
     * One per slot: shows the carried piece, animated with its type, and visible only while
     * something is carried.
     */
    private static Sprite[] altSprites = new Sprite[5]; // 5
    private static Sprite[] middleIcons = new Sprite[5]; // 5
    /**
     * This and the hitbox and position arrays that follow each hold five ints, the same length as
     * the five-slot Sprite and Sprite2 arrays around them, so one index can address all of them.
     */
    // slot state: 0 free, 1 fly to target, 2 hover over target, 3 carry to actor, 4 drop, 5 fly out
    private static int[] hitboxLeft = new int[5]; // 5
    /**
     * Time left in the current leg, reduced by BaseCanvas.elapsedMillis on each update.
     */
    private static int[] hitboxRight = new int[5]; // 5
    /**
     * Full length of the current leg, used as the divisor of the easing fraction, so startAttack
     * keeps it at least 1.
     */
    private static int[] hitboxTop = new int[5]; // 5
    /**
     * Near end of the leg: the off-screen entry in state 1, the pickup point in state 3 and the
     * off-screen exit in state 5; curY holds the matching y.
     */
    private static int[] curX = new int[5]; // 5
    private static int[] curY = new int[5]; // 5
    /**
     * Far end of the current leg: the projected target in states 1 and 3, the followed piece in
     * state 2 and the start point in state 5; hitboxWidth holds the matching y.
     */
    private static int[] hitboxOffsetY = new int[5]; // 5
    private static int[] hitboxWidth = new int[5]; // 5
    private static int[] hitboxHeight = new int[5]; // 5
    private static int[] hitboxDepth = new int[5]; // 5
    /**
     * Direction index used with Piece.neighbors, Piece.getOffsetX and Piece.getOffsetY to find the
     * drop cell beside the actor.
     */
    private static int[] menuRowsA = new int[5]; // 5
    /**
     * Type of the taken piece, used as the altSprites animation and as the type of any piece
     * spawned on drop or release.
     */
    private static int[] menuRowsB = new int[5]; // 5
    /**
     * Side flag: true enters at x = -50 and selects animations 6, 7, 9, 1 and 3; false enters at
     * the right edge plus 50 and selects 5, 8, 10, 0 and 2.
     */
    private static boolean[] cellFilled = new boolean[5]; // 5
    /**
     * Set from startAttack's argument; a locked slot hovers for zero time and takes a valid target
     * straight off screen instead of to an actor.
     */
    private static boolean[] cellLocked = new boolean[5]; // 5
    private static int[] menuCounts = new int[5]; // 5
    /**
     * True when every piece has flag 0x4000 or 0x10 set, which includes the case of no pieces at
     * all.
     */
    private static boolean allBlocked = false;
    /**
     * Twenty-two weights for the roulette pick in chooseAction; a total of zero falls back to
     * pickWeightedRandom.
     */
    private static byte[] dialogTextBytes = new byte[22]; // 22
    /**
     * loadLevel writes the same 22 bytes into both defaultFlags and dialogTextBytes.
     */
    private static byte[] defaultFlags = new byte[22]; // 22
    private static Sprite2 bossEntity = null;
    /**
     * Starts true, unlike most boolean fields here; drawGame draws the aim guide only while it is
     * set.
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
    /**
     * Pool of power-up colors that stepLevel draws from for the columns picked as power-ups.
     */
    private static int[] colorCodes = new int[]{7, 8, 9, 42};
    /**
     * Value of bestScore3 at the previous getSpeedTier call.
     */
    private static int fadeLevel2 = 0;
    /**
     * Value of fuel at the previous getSpeedTier call.
     */
    private static int fadeTarget2 = 0;
    // 触发器数据：命令、选项、置位条件、清零条件、上升沿条件、下降沿条件。
    private static int[] hiddenRows = new int[5]; // 5
    /**
     * Options for each trigger slot; bit 0 makes a trigger fire once and then leave the list.
     */
    private static int[] hiddenCols = new int[5]; // 5
    /**
     * Bits that must all be set in eventFlags for the trigger to fire.
     */
    private static int[] lockedRows = new int[5]; // 5
    /**
     * Bits that must all be clear in eventFlags.
     */
    private static int[] lockedCols = new int[5]; // 5
    /**
     * Bits that must all have risen during the current applyTriggers pass.
     */
    private static int[] particleLife = new int[5]; // 5
    /**
     * Bits that must all have fallen during the current applyTriggers pass.
     */
    private static int[] particleSize = new int[5]; // 5
    // 触发器的检查顺序。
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
        timeBytes = new byte[5];
        inventoryIds = new int[6];
        inventoryAmounts = new int[6];
        inventoryDurability = new int[6];
        inventoryTypes = new int[7];
        actors2 = new Sprite2[10];
        focusIndex2 = -1;
        cheatCodes = new String[]{"123412", "*172#0", "*1842#1", "*152#2", "*162#3", "*11111", "*10000", "*20000", "*2222#"};
        bossEnraged = false;
        item1Index = 0;
        item2Index = 0;
        item3Index = 0;
        bossDefeated = false;
        bossIntro = false;
        purchaseRequested = false;
        isConfirmed = true;
        pauseMenuIndex = -1;
        menuOpen = false;
        // Starting true means handleEvent2 can stop sounds in state 6 as soon as the class loads,
        // unless canPlay is cleared first.
        canPlay = true;
        confirmed = false;
        creditsOpen = false;
        fadeOut = false;
        exiting = false;
        menuLocked = false;
        changed = false;
        int[] order = {0, 2, 1, 3};
        savedSelection = 0;
        dialogCategory = -1;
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
        wheelState = 0;
        networkError = false;
        pendingDirection = 0;
        cursorDepth = 0;
        coinCount2 = 0;
        currentCategory = 5;
        focusIndex3 = 0;
        cursorPos2 = 0;
        confirmEnabled = 1;
        lastAction = 1;
        savedTab = 3;
        selectReady = false;
        leaderboardRank = 0;
        scrollTarget = 0;
        busy3 = false;
        achievementUnlocked = false;
        achievementShown = false;
        introShown = false;
        tipShownCategory3 = false;
        tipShownCategory1 = false;
        tipShownCategory2 = false;
        bestTime2 = 0;
        cellOpen = new boolean[4];
        flagsM = new boolean[4];
        adRewardFlags = new boolean[3];
        adRewardBytes = new byte[4];
        adRewardAmounts = new int[5];
        adTimer = -1;
        selectReady = false;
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
        creditsFinished = false;
        confirmPending = false;
        lastFrameTime = 0L;
        hasSaveSlot = false;
        highScoreCount = 1;
        highScoreSlot = -1;
        lastRank = -1;
        isFirstRun = false;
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
        int[] steps = {58, 71, 45, 83, 32, 97, 20, 109};
        int[] offsets = {32, 64, 96};
        // Width and height are read once, at class load; the values are halved with a right shift,
        // so an odd size rounds down, for example a width of 241 gives 120.
        splashX = BaseCanvas.getScreenWidth() >> 1;
        splashY = BaseCanvas.getScreenHeight() >> 1;
        // Uses one eighth of the screen width, rounded down; for example, a width of 240 gives 30.
        barX = BaseCanvas.getScreenWidth() >> 3;
        barY = BaseCanvas.getScreenHeight() >> 1;
        // Depends on barX having been set two lines earlier; with a width of 240, barX is 30 and
        // barWidth becomes 240 - 60 = 180, which leaves a margin of barX on each side.
        barWidth = BaseCanvas.getScreenWidth() - (GameScreen.barX << 1);
        targetX = 2;
        lastFlashTime = 0L;
    }

    /**
     * Unconditionally true for phases 3, 6, 7, 10, 11, 21, 24, 25, 29, 32 and 33. Phases 8, 13, 15
     * and 26 also depend on a flag: phase 15 only while mainInitDone is false, 26 only while
     * bonusDone is false, 8 only while flagO is false, and 13 only while busy2 is true. Every
     * other phase returns false; for example, phase 15 with mainInitDone set gives false.
     */
    private static boolean isInputAllowed() {
        return gameState == 7 || gameState == 32 || gameState == 33 || gameState == 6 || gameState == 29 || gameState == 3 || gameState == 24
                || (gameState == 15 && !mainInitDone)
                || (gameState == 26 && !bonusDone)
                || gameState == 25
                || (gameState == 8 && !flagO)
                || gameState == 10
                || gameState == 11
                || gameState == 21
                || (gameState == 13 && busy2);
    }

    private static void handleEvent2(int event) {
        // These four assignments happen for every event before the sound check, so the event is
        // always recorded whether or not sound is stopped afterwards.
        leaveStatePending = true;
        // The countdown is reset to 7 on each call, so events arriving in quick succession keep
        // restarting it rather than adding to it.
        fullRedrawFrames = 7;
        nextState = event;
        fullRedraw = true;

        // Only event 4 can stop sounds, and only while isSoundPlaying reports true; for any other
        // event the method returns once the fields above are set.
        if (nextState == 4 && isSoundPlaying()) {
            // Three cases qualify: state 8 while backPressed is false, state 30 in all cases, and
            // state 6 while canPlay is true.
            if ((gameState == 8 && !backPressed)
                    || (gameState == 30)
                    || (gameState == 6 && canPlay)) {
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

    /*
     * Drives the game screen as a frame-by-frame state machine in which all data is static and shared
     * across calls. updateFrame is the per-frame entry: it tracks redraw frames, matches cheat key
     * sequences, performs any pending state swap, then routes update and draw work into
     * handleStateEvent. handleStateEvent switches on gameState and passes a type code: 0 on entering a
     * state, 1 for its per-frame update, 2 for drawing, and 3 just before leaving it. While a popup is
     * visible, updateFrame handles its keys and overlay itself and the state's update runs only once
     * the popup closes. beginTransition and finishTransition time transitions toward cursorCol.
     */
    /**
     * State that was active before the most recent swap, recorded by updateFrame just before
     * gameState takes the value of nextState.
     */
    private static int previousState;
    private static int nextState;
    /**
     * Set together with nextState to request a swap; updateFrame consumes it at the start of the
     * next frame, running the old state's leave handler first.
     */
    private static boolean leaveStatePending;
    private static boolean enterStatePending;
    /**
     * Frame count and elapsed milliseconds since the current state was entered; both are zeroed
     * right before its enter handler runs, and stateTime grows by the frame's elapsedMillis.
     */
    private static int stateFrames;
    private static int stateTime;
    private static int layoutCode;
    /**
     * While true, draw passes repaint the whole state; updateFrame clears it once fullRedrawFrames
     * counts down to zero.
     */
    private static boolean fullRedraw = true;
    /**
     * Last cursor value seen on state 32 or 33, so that moving that cursor forces a 15-frame full
     * redraw.
     */
    private static int lastSelection = 0;
    /**
     * Remaining frames of forced full redraw; handleStateEvent decrements it on each draw pass
     * while input is allowed.
     */
    private static int fullRedrawFrames = 3;
    private static boolean soundMuted = false;
    private static String[] menuTexts;
    private static int transitionFrame;
    private static boolean transitionActive;
    /**
     * Set by finishTransition when the target is 4, so the following beginTransition keeps the
     * fade already in progress.
     */
    private static boolean chainedTransition;
    private static int menuScroll;
	/**
	 * World and level indices used for every per-level table, as in
	 * visitedCells[mode][levelIndex].
	 */
    /**
     * Cursor of the active menu. It is 0 or 1 on the title screen, and it is preset when gameplay
     * exits.
     */
    public static int levelIndex;
    public static int mode;
    private static byte[] recordData;
    private static int scrollX;
    private static int scrollY;
    /**
     * Treated as the signal that an opened dialog has been answered. It is cleared before each
     * dialog opens, and each pending-action block in dispatchGame's update consumes it. A block
     * that clears it hides it from the blocks after it, so only one block handles each answer.
     */
    /**
     * Cleared just before a confirm menu opens; a screen reads the menu result only when this is
     * true again while actionPending is set.
     */
    private static boolean advancePending;
    private static int popupStyle;
    private static String popupMessage;
    private static int popupChoice;
    private static int popupTextHeight;
    private static int popupCenterY;
    private static int popupIconHeight;
    private static int popupCountdown;
    private static boolean backDisabled;
    private static Image backgroundImage;
	/**
	 * Off-screen target that the static layers are drawn into only when networkError is set.
	 */
   /**
    * Target for the one-off full overlay redraw in paint; it is installed with
    * BaseCanvas.setGraphics only for the length of that redraw.
    */
    /**
     * Target passed to BaseCanvas.setGraphics for the one-shot full redraw, reset to null right
     * after.
     */
    private static Graphics graphics;
    private static byte[] stateData;
    private static byte[] itemData;
    static boolean delayedSoundPending;
    static int delayedSound;
    /**
     * Wall-clock start time for delayedSound, which plays once more than 1500 ms have passed.
     */
    static long delayedSoundTime;
    /**
     * Frames left before pendingSound is queued; pendingSound is -1 when nothing is waiting.
     */
    private static int pendingSoundDelay;
    private static int pendingSoundMode;
    private static Sprite heroSprite;
    private static Sprite markerSprite;
    private static int bannerY;
    private static String bannerText;
    private static int bannerX;
    /*
     * Game canvas that keeps the backlight pulsing while frames run and switches game mode as the
     * canvas is hidden or shown. Each renderFrame call may flash the backlight, then runs updateFrame,
     * catching any exception so none leaves renderFrame.
     */
    public static boolean levelStarted;
    private static int[] enemyData;
    private static byte[] mapData;
    private static byte[] objectData;
    private static short[] pathData;
    public static int lives;
    private static int aimX;
    private static boolean tilesReady;
    private static boolean musicOn;
    private static boolean vibrationOn;
   /**
    * Entry 8 holds the balance text and is rewritten from bonusType at the end of each input pass
    * and after a store reset.
    */
    private static String[] coinLabels;
    private static boolean hintShown;
    private static boolean levelFailed;
    private static boolean pausePending;
    private static boolean continueAllowed;
    /**
     * When this is 2, a locked run targets the active piece with the largest y.
     */
    public static int aiMode;
    /**
     * Target that updateTimer moves displayTime toward, after conversion with toFixed.
     */
    private static int baseScore;
    private static int focusIndex2;
    private static String[] cheatCodes;
    /**
     * Per cheat code, the index of the last matched character, or -1 when no prefix has matched.
     */
    private static int[] cheatProgress;
    private static int gameOverCursor;
    private static boolean redrawRequested;
    private static boolean adPlaying;
    private static long lastSoundCheck;
    private static boolean hasSaveSlot;
    private static ScrollBanner activeDialog;
    private static int levelCompleteCursor;
    private static int scrollSpeed = 1;
    private static int drawCount = 4;
    private static int splashFrame;
    private static int hudValue;
    private static boolean levelLoaded2;
    private static int stepCount;
	/**
	 * Sequence slots; a null entry means not loaded, so steps test for null before creating and
	 * teardown scripts null them to let them go.
	 */
	// animation sets indexed by sprite id
    public static Sequence[] sprites;
    private static Sequence[] effectTextures;
    private static String caption;
   /**
    * Input is processed only while this is 0; entering the screen sets it to 1.
    */
    /**
     * Set to 1 on entry to either screen; input handling and the per-frame overlay run only when
     * it is 0.
     */
    private static int phase3;
  /**
   * Counts fade time in milliseconds; updateFade adds or subtracts at most 100 per frame.
   */
    /**
     * Progress value for dialogs and slides. Enter handlers reset it to 0, it is set to 200 before
     * a dialog opens, and the title paint passes it to clampX.
     */
    /**
     * Zero on every setup, 200 whenever a confirm menu is opened.
     */
    private static long delayTicks;
    /**
     * When true, paint redraws the static layers into the cached graphics and clears the flag, so
     * that work happens once per change instead of every frame.
     */
   /**
    * Requests a full overlay redraw on the next paint; it is set on entry and by event 4 and
    * cleared once the redraw is done.
    */
    /**
     * Set on entry to either screen so the next draw pass repaints the static tiles into graphics
     * exactly once.
     */
    private static boolean needsRedraw2;

    /**
     * Runs one phase of the current state, selected by type, and for draw passes also counts down
     * fullRedrawFrames. Most states delegate to their own handler, while states 1, 2, 3 and 14 are
     * handled inline.
     */
    private void handleStateEvent(int type) {
        // Without a full redraw only the game-over and level-complete screens repaint
        if (!fullRedraw && type == 2 && isInputAllowed()) {
            if (gameState != 32 && gameState != 33) {
                return;
            }
            // With adPlaying set, state 32 is also skipped when no full redraw is pending, so only
            // state 33 still draws.
            if (adPlaying && gameState != 33) {
                return;
            }
        }
        switch (gameState) {
            case 1:
                if (type == 0) {
                    // Every later sprite slot index, up to 106, relies on this array being
                    // allocated here in state 1.
                    sprites = new Sequence[107];
                    levelLoaded2 = false;
                    Sequence.init();
                    Sequence.setPoolSize(0, 100);
                    Sequence.setPoolSize(1, 300);
                    Sequence.setPoolSize(2, 40);
                }

                if (type == 1) {
                    // State 1 does no loading of its own and requests state 2 on its first update.
                    handleEvent2(2);
                }
                break;
            case 2:
                if (type == 0) {
                    // On entry only the splash sprite is loaded, so it can be shown before the
                    // heavy loading begins.
                    selectResource("/17");
                    sprites[0] = createSprite(0, 1, true);
                    closeResource();
                    needsRedraw2 = true;
                    stepCount = 0;
                }

                if (type == 1) {
                    // stepCount delays the bulk load to the third update, after the splash has had
                    // a chance to draw. The state then stays until stateTime passes 3000: at 100
                    // ms per frame, the update of frame 31 sees 3100 and starts transition effect
                    // 0 toward state 3.
                    if (stateTime > 3000 && stepCount > 2) {
                        cursorRow = 0;
                        cursorCol = 3;
                        handleEvent2(4);
                    } else if (stepCount == 2) {
                        try {
                            // If loading this resource throws, the exception is dropped and the
                            // load sequence continues with the default encoding setup.
                            loadResource("/1");
                        } catch (Exception e) {
                        }

                        setEncoding("UTF-8");
                        hudValue = baseY[0];
                        selectResource("/13");
                        tileGrid = new short[68][][];
                        levelMapsB = new short[68][][];
                        colorRamp = new int[68];

                        int imageHeight;
                        // imageHeight is used first as the loop index over the 68 slots, and later
                        // receives the screen height. Every slot starts with no tiles and with
                        // frameCount - 1 in colorRamp.
                        for (imageHeight = 0; imageHeight < 68; ++imageHeight) {
                            tileGrid[imageHeight] = null;
                            levelMapsB[imageHeight] = null;
                            colorRamp[imageHeight] = frameCount - 1;
                        }

                        coinLabels = new String[100];

                        // Tiles are loaded only for ids in idsGroupA whose slot is still empty.
                        for (imageHeight = 0; imageHeight < idsGroupA.length; ++imageHeight) {
                            if (tileGrid[idsGroupA[imageHeight]] == null) {
                                loadTiles(idsGroupA[imageHeight], false);
                            }
                        }

                        ensureGroupA();
                        closeResource();
                        // Creates an off-screen image the size of the screen. Its graphics object
                        // is kept in graphics, and later code draws into it by bracketing
                        // setGraphics(graphics) with setGraphics(null).
                        backgroundImage = Image.createImage(getScreenWidth(), imageHeight = getScreenHeight());
                        graphics = backgroundImage.getGraphics();
                        setGraphics(graphics);
                        setGraphics((Graphics) null);
                        loadSlot("/RU", 0);
                        effectTextures = new Sequence[4];
                        selectResource("/2");
                        sprites[4] = createSprite(3, 15, false);
                        sprites[3] = createSprite(1, 15, false);
                        // Slots 5 and 6 hold the same objects as slots 3 and 4, so a palette
                        // applied to one pair also affects the other.
                        sprites[5] = sprites[3];
                        sprites[6] = sprites[4];
                        short[] sheetData = (short[]) readObject(0);
                        sprites[4].applyPalette(sheetData);
                        sprites[5].applyPalette(sheetData);
                        sprites[3].applyPalette(sheetData);
                        sprites[6].applyPalette(sheetData);
                        closeResource();
                        // The four effect textures point at the shared sprites, so they need no
                        // separate loading or release.
                        effectTextures[0] = sprites[4];
                        effectTextures[1] = sprites[5];
                        effectTextures[2] = sprites[3];
                        effectTextures[3] = sprites[6];
                        selectResource("/17");
                        sprites[72] = createSprite(8, 3, true);
                        sprites[13] = createSprite(4, 1, true);
                        sprites[11] = createSprite(1, 1, true);
                        closeResource();
                        selectResource("/3");
                        sprites[36] = createSprite(9, 3, true);
                        sprites[45] = createSprite(10, 31, true);
                        sprites[35] = createSprite(7, 1, true);
                        closeResource();
                        // Clears the popup outcome flags that state 3 later reads after its popup
                        // is answered.
                        animRunning = false;
                        hasShield = false;
                    }

                    ++stepCount;
                }

                if (type == 2) {
                    // The splash is drawn once after entry unless rendering forces a repaint.
                    if (needsRedraw2 || rendering) {
                        sprites[0].drawFrame(currentGraphics, 0, splashX, splashY, 0);
                        needsRedraw2 = false;
                    }
                }

                if (type == 3) {
                    // Drops the splash sprite on leave so its memory can be reclaimed.
                    sprites[0] = null;
                }
                break;
            case 3:
                if (type == 0) {
                    setMarkers(-1, -1);
                    setTile(1, 3, 6, 27);
                    // Entering state 3 opens menu 25 as a popup. While it is visible, updateFrame
                    // handles its keys and sets advancePending, animRunning or hasShield.
                    openMenu(25, 0, false, false);
                    busy2 = true;
                    phase3 = 1;
                    delayTicks = 0L;
                    setGraphics(graphics);
                    // Pre-fills the off-screen buffer with the background colour, so
                    // drawBackground has a plain backdrop.
                    fillBackground(-13859588);
                    setGraphics((Graphics) null);
                }

                if (type == 1) {
                    // animRunning means the 18/5/11 key group answered the popup, which sets dirty
                    // and altColor. hasShield means key 19 answered it, which clears them. Either
                    // way transition effect 1 toward state 5 starts.
                    if (advancePending) {
                        advancePending = false;
                        if (animRunning) {
                            dirty = true;
                            altColor = true;
                            playSound(48, 1, false, false);
                        } else if (hasShield) {
                            dirty = false;
                            altColor = false;
                        }

                        cursorRow = 1;
                        cursorCol = 5;
                        handleEvent2(4);
                        direction2 = -1;
                    }

                    updateFade();
                    findFreeKeySlot();
                }

                if (type == 2) {
                    drawBackground(currentGraphics);
                }

                if (type == 3) {
                    setTile(1, 3, 6, 17);
                }
                break;
            case 4:
                handleScreenEvent(type);
                break;
            case 5:
                dispatchTitle(type);
                break;
            case 6:
                dispatchGame(type);
                break;
            case 7:
                runMainMenu(type);
                break;
            case 8:
                runLevelScreen(type);
                break;
            case 10:
                updateMainMenu(type);
                break;
            case 13:
                runGameplay(type);
                break;
            case 14:
                if (type == 0) {
                    lastSoundCheck = 0L;
                    phase3 = 1;
                    delayTicks = 0L;
                    needsRedraw2 = true;
                    direction2 = 1;
                    // The previous tile set of slot 61 is restored on entry. Slot 7 is restored on
                    // leave.
                    restoreTiles(61);
                    // The marker pair depends on hasSaveSlot, matching which key can leave this
                    // screen in the update handler.
                    if (hasSaveSlot) {
                        setMarkers(-1, 1);
                    } else {
                        setMarkers(0, -1);
                    }

                    // The caption is the localized string 184 formatted with the MIDlet-Version
                    // application property.
                    caption = format(caption = getSlotString(184), midlet.getAppProperty("MIDlet-Version"));
                    setTile(61, 2, 17, 0);
                    caption = format(caption = getSlotString(184), midlet.getAppProperty("MIDlet-Version"));
                    setTile(61, 2, 17, 0);
                    layoutCode = 9036;
                    // The banner rectangle is read from entries 2, 3, 5 and 6 of frame 2 of sprite
                    // 61, so a layout change in that data moves the scroll area.
                    short bannerLeft = getSpriteCoord(61, 2, 2);
                    short bannerTop = getSpriteCoord(61, 2, 3);
                    short bannerWidth = getSpriteCoord(61, 2, 5);
                    short bannerHeight = getSpriteCoord(61, 2, 6);
                    ScrollBanner banner = new ScrollBanner(caption, sprites[4], bannerWidth, bannerHeight);
                    activeDialog = banner;
                    banner.scratchA = bannerLeft;
                    banner.scratchB = bannerTop;
                    activeDialog.width = bannerWidth;
                    activeDialog.height = bannerHeight;
                    activeDialog.bgColor = -13859588;
                    // The banner buffer is cleared to the same background colour that
                    // fillBackground uses, so the scrolled text blends with the screen.
                    activeDialog.bufferGraphics.setColor(activeDialog.bgColor);
                    activeDialog.bufferGraphics.fillRect(0, 0, activeDialog.width, activeDialog.height);
                    setTile(61, 2, 17, 0);
                    if (!isSoundLoaded(0)) {
                        queueSound(0, 1);
                    }
                }

                if (type == 3) {
                    restoreTiles(7);
                    scrollSpeed = 1;
                    ScrollBanner banner = activeDialog;
                    // Releases the banner's image, graphics, text and font and then runs the
                    // garbage collector before the dialog reference is cleared, freeing the
                    // off-screen buffer promptly.
                    banner.bufferGraphics = null;
                    banner.buffer = null;
                    banner.text = null;
                    banner.renderer = null;
                    System.gc();
                    activeDialog = null;
                }

                if (type == 1) {
                    long now = System.currentTimeMillis();
                    // Re-queues sound 0 at most once per second while it is not loaded.
                    // lastSoundCheck starts at 0 on entry, so the first check passes immediately.
                    if (now - lastSoundCheck > 1000L && !isSoundLoaded(0)) {
                        queueSound(0, 1);
                        lastSoundCheck = now;
                    }

                    // Input and tile updates wait until phase3 drops to 0. Entry sets it to 1, and
                    // only the shown fade and transition code can change it.
                    if (phase3 == 0) {
                        setTile(61, 5, 20, 0);
                        setTile(61, 4, 20, 0);
                        if (isKeyDown(8) || isKeyDown(1)) {
                            setTile(61, 5, 20, 1);
                            // scrollSpeed stays between 1 and drawCount. For example, with
                            // drawCount 4, repeated presses of 14 or 2 step it 1, 2, 3, 4 and stop
                            // there.
                            if (scrollSpeed > 1) {
                                --scrollSpeed;
                            }
                        }

                        if (isKeyDown(14) || isKeyDown(2)) {
                            setTile(61, 4, 20, 1);
                            if (scrollSpeed < 1 * drawCount) {
                                ++scrollSpeed;
                            }
                        }

                        int keySlot = findFreeKeySlot();
                        // Keys 18, 5 and 11 lead toward state 6 only when a save slot exists. Key
                        // 19 leads toward state 10 only when none exists. Both paths set
                        // transitionType 4 and reverse direction2.
                        if (keySlot == 18 || keySlot == 5 || keySlot == 11) {
                            if (hasSaveSlot) {
                                cursorCol = 6;
                                transitionType = 4;
                                direction2 = -1;
                                playSound(49, 1, false, false);
                            }
                        } else if (keySlot == 19 && !hasSaveSlot) {
                            cursorCol = 10;
                            transitionType = 4;
                            direction2 = -1;
                            playSfx(49);
                        }

                        updateTiles(61);
                    }

                    updateFade();
                    // The banner scrolls by scrollSpeed on every update, including while phase3 is
                    // not 0.
                    activeDialog.scroll(scrollSpeed);
                }

                if (type == 2) {
                    // After entry, the clip on the off-screen graphics is reset once to the full
                    // screen.
                    if (needsRedraw2) {
                        needsRedraw2 = false;
                        setGraphics(graphics);
                        setClip(0, 0, getScreenWidth(), getScreenHeight());
                        setGraphics((Graphics) null);
                    }

                    int shake = getShake();
                    if (phase3 == 0) {
                        drawBackground(currentGraphics);
                        fillBackground(-13859588);
                        processTiles(61, false, shake, 0);
                        ScrollBanner sb = activeDialog;
                        Graphics gfx = currentGraphics;
                        int left = sb.scratchA;
                        int top = sb.scratchB;
                        if (sb.bufferGraphics != null) {
                            // The buffer is drawn twice so the text wraps around while scrolling
                            setClip(gfx, left, top, sb.width, sb.height - 10);
                            gfx.drawImage(sb.buffer, left, top - sb.offset - 10, 20);
                            gfx.drawImage(sb.buffer, left, top + (sb.height - sb.offset) - 10, 20);
                            // The clip is restored to a fixed 128 by 160 area, not to the queried
                            // screen size.
                            setClip(gfx, 0, 0, 128, 160);
                        }
                    }
                }

                // Type 4 restarts sound 0 in mode 0 and stamps lastSoundCheck, so the
                // once-per-second re-queue waits a full second.
                if (type == 4) {
                    lastSoundCheck = System.currentTimeMillis();
                    queueSound(0, 0);
                }

                if (type == 5 && !isSoundLoaded(0)) {
                    stopSounds();
                }
                break;
            case 15:
                runMenuScreen(type);
                break;
            case 21:
                updateSubMenu(type);
                break;
            case 23:
                updateMainMenu2(type);
                break;
            case 24:
                updateLevelSelect(type);
                break;
            case 25:
                updateTierSelect(type);
                break;
            case 26:
                updateOptions(type);
                break;
            case 29:
                dispatchCredits(type);
                break;
            case 30:
                runTitleScreen(type);
                break;
            case 31:
                updateState(type);
                break;
            case 32:
                updateShop(type);
                break;
            case 33:
                handleScreenEvent2(type);
                break;
            case 34:
                updateSoundMenu(type);
                break;
            default:
                // An unknown state only builds a message that is never used, so nothing runs for
                // it.
                new StringBuffer().append("State [").append(gameState).append("] is undefined.");
                break;
        }

        // The countdown only runs on draw passes while input is allowed. For example, after a
        // cursor move sets 15, fifteen such draws clear fullRedraw.
        if (type == 2 && isInputAllowed() && fullRedrawFrames > 0) {
            --fullRedrawFrames;
        }
    }

    /**
     * Advances one frame. It forces redraws, checks cheat keys, applies pending state swaps, runs
     * the popup or the normal update and draw, then advances timers, delayed sounds and the sound
     * channel state.
     */
    private void updateFrame() {
        if (lastSelection != gameOverCursor && gameState == 32) {
            lastSelection = gameOverCursor;
            fullRedrawFrames = 15;
            fullRedraw = true;
        } else if (lastSelection != levelCompleteCursor && gameState == 33) {
            lastSelection = levelCompleteCursor;
            fullRedrawFrames = 15;
            fullRedraw = true;
        }

        if (redrawRequested && (gameState == 32 || gameState == 33)) {
            fullRedraw = true;
            adPlaying = false;
            fullRedrawFrames = 3;
        }

        // Because && binds tighter than ||, rendering alone forces a redraw. Otherwise, any key
        // seen after state 1, with 3 or fewer redraw frames left, resets the count to 3.
        if (fullRedrawFrames <= 3 && gameState > 1 && findFreeKeySlot() != -1 || rendering) {
            fullRedraw = true;
            adPlaying = false;
            fullRedrawFrames = 3;
        }

        if (gameState == 1) {
            // Cheat progress is reset to -1 for every code on each frame of state 1.
            cheatProgress = new int[cheatCodes.length];

            for (int i = 0; i < cheatCodes.length; i++) {
                cheatProgress[i] = -1;
            }
        } else {
            char keyChar;
            // Match typed keys against the cheat code sequences
            if ((gameState == 6 || gameState == 32 || screenId == 9 || gameState == 13) && !inputLocked && (keyChar = keyCodeToChar(findFreeKeySlot())) != '@') {
                for (int i = 0; i < cheatCodes.length; i++) {
                    // Each code compares the key with its next expected character. A mismatch sets
                    // progress back to -1 without retesting the key against the first character.
                    if (cheatCodes[i].charAt(cheatProgress[i] + 1) == keyChar) {
                        ++cheatProgress[i];
                    } else {
                        cheatProgress[i] = -1;
                    }

                    // A code completes when progress reaches its last index. For a 4-character
                    // code, progress goes -1, 0, 1, 2, 3, and 3 >= 3 fires it and resets progress
                    // to -1.
                    if (cheatProgress[i] >= cheatCodes[i].length() - 1) {
                        cheatProgress[i] = -1;
                        switch (i) {
                            case 0:
                                transitionType = 2;
                                popupCenterY = 64;
                                fontIndex = 4;
                                popupStyle = 0;
                                popupMessage = getSlotString(95);
                                shakeTextIconSprite2 = -1;
                                shakeTextIconId = -1;
                                caption = sprites[fontIndex].wrapText(popupMessage, 64);
                                sprites[fontIndex].measureText(caption);
                                popupTextHeight = Sequence.getTextHeight();
                                needsRedraw2 = true;
                                // Marks all 12 by 10 entries of blockedMap as unlocked.
                                for (int row = 0; row < 12; row++) {
                                    for (int col = 0; col < 10; col++) {
                                        blockedMap[row][col] = true;
                                    }
                                }
                                break;
                            case 1:
                                // Code 1 has no effect outside screenId 9 and gameState 13.
                                if (screenId != 9 && gameState != 13) {
                                    break;
                                }
                                backlightOn = true;
                                baseScore = 0;
                                phase3 = 1;
                                delayTicks = 0L;
                                aimX = 0;
                                screenId = 25;
                                break;
                            case 2:
                                // Codes 2 to 5 fall through to the shared action. Each earlier
                                // case first chooses a focusIndex2, and the checks for less than 0
                                // keep a value already set. For example, code 3 with focusIndex2
                                // at -1 sets 2, skips case 4's change and then runs case 5.
                                focusIndex2 = 1;
                            case 3:
                                if (focusIndex2 < 0) {
                                    focusIndex2 = 2;
                                }
                            case 4:
                                if (focusIndex2 < 0) {
                                    focusIndex2 = 3;
                                }
                            case 5:
                                if (aiMode != -1) {
                                    beginSpecialPhase();
                                } else {
                                    queueCommand(50);
                                    // When aiMode is -1, the score is topped up only while
                                    // baseScore is under 4000.
                                    if (baseScore < 4000) {
                                        addScore(4000, 0);
                                    }
                                }
                                break;
                            case 6:
                                bonusType += 1000;
                                break;
                            case 7:
                                bonusType = 0;
                                break;
                            case 8:
                                queueCommand(85);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        if (resetEventPending) {
            resetEventPending = false;
            // A pending reset turns into event code 257 for one frame.
            eventCode = 257;
        }

        if (leaveStatePending) {
            // The leave handler runs while gameState still holds the old state, so each state
            // cleans up its own resources before the swap.
            handleStateEvent(3);
            leaveStatePending = false;
            enterStatePending = true;
            previousState = gameState;
            gameState = nextState;
            // nextState and the banner are cleared so that a stale target or title does not carry
            // into the new state.
            nextState = -1;
            messageType = -1;
            messageIndex = -1;
        }

        if (enterStatePending) {
            enterStatePending = false;
            // Entry runs in the same frame as the swap, with counters zeroed first so the enter
            // handler and the first update see time 0.
            stateFrames = 0;
            stateTime = 0;
            handleStateEvent(0);
        }

        if (busy2) {
            if (gameState == 6) {
                setCellVisible(9, 9, false);
            }

            // In gameState 13, with screenId from 3 to 19 while rendering and before sprites are
            // marked loaded, goMainMenu opens the pause menu under the popup.
            if (gameState == 13 && screenId < 20 && screenId >= 3 && rendering && !levelLoaded2) {
                goMainMenu();
            }

            // For popupStyle 1, keys 18, 5 and 11 set animRunning, while key 19 sets hasShield and
            // backPressed unless backDisabled is set. Both paths set eventCode 11 and
            // advancePending, which the state reads once the popup closes.
            if (popupStyle == 1) {
                int keySlot = findFreeKeySlot();
                setTile(1, 2, 20, 0);
                setTile(1, 3, 20, 0);
                if (keySlot != 18 && keySlot != 5 && keySlot != 11) {
                    if (!backDisabled && keySlot == 19) {
                        backPressed = true;
                        eventCode = 11;
                        hasShield = true;
                        advancePending = true;
                        playSound(49, 1, false, false);
                    }
                } else {
                    eventCode = 11;
                    animRunning = true;
                    advancePending = true;
                    playSound(48, 1, false, false);
                }
            }

            int keySlot = findFreeKeySlot();
            if (popupStyle == 9) {
                needsRedraw2 = true;
                // A style 9 popup ignores keys and only counts down the frame's time, redrawing
                // each time.
                popupCountdown -= elapsedMillis;
            }

            if (popupStyle != 9) {
                if (popupStyle == 1 && (keySlot == 5 || keySlot == 11)) {
                    transitionType = 3;
                    advancePending = true;
                    Sprite.freeBucket(9);
                }

                if (popupStyle != 1 && (keySlot == 18 || keySlot == 5 || keySlot == 11)) {
                    transitionType = 3;
                    advancePending = true;
                    Sprite.freeBucket(9);
                    // This test sits inside the branch where popupStyle is not 1, so it is never
                    // true there and sound 48 always plays.
                    if (popupStyle == 1 && popupChoice == 0) {
                        playSound(49, 1, false, false);
                    } else {
                        playSound(48, 1, false, false);
                    }
                }
            }

            // In gameplay, key 19 closes the popup directly, clears both outcome flags, opens the
            // pause menu through goMainMenu and requests a resume.
            if (keySlot == 19 && gameState == 13) {
                busy2 = false;
                advancePending = true;
                animRunning = false;
                hasShield = false;
                goMainMenu();
                resumeRequested = true;
            }

            updateFade();
            if (needsRedraw2 && fullRedraw) {
                // The state draws itself first and the popup box is laid over it. The box is at
                // least 150 pixels high. For example, a text height of 40 gives 104, which is
                // raised to 150, so the fill starts 75 above popupCenterY.
                handleStateEvent(2);
                needsRedraw2 = false;
                if (busy2) {
                    setClip(0, 0, getScreenWidth(), getScreenHeight());
                    int boxHeight;
                    if ((boxHeight = popupTextHeight + 64) < 150) {
                        boxHeight = 150;
                    }

                    if (popupStyle != 0) {
                        if (popupStyle == 2) {
                            currentGraphics.setColor(-570425345);
                            currentGraphics.fillRect(27, popupCenterY - (boxHeight >> 1), 73, boxHeight);
                        } else if (popupStyle == 1 && (gameState != 13 && gameState != 6 || gameState == 6 && menuOpen)) {
                            fillBackground(-13859588);
                        }
                    }
                }
            }

            if (busy2 && fullRedraw) {
                if (gameState == 7) {
                    currentGraphics.setClip(0, 0, 128, 160);
                    drawBackground(currentGraphics);
                }

                if (gameState == 32) {
                    fillBackground(-13859588);
                }

                if (popupStyle == 0) {
                    drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 2);
                } else if (popupStyle == 1) {
                    if (gameState != 7 && gameState != 6 && gameState != 10 && screenId != 27) {
                        if (gameState == 13 && busy2 && gameMode == 2) {
                            drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 4);
                        } else if (gameState == 3) {
                            drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 1);
                        } else {
                            drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 3);
                        }
                    } else {
                        drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 2);
                    }

                    if (shakeTextIconSprite2 >= 0 && shakeTextIconId >= 0) {
                        sprites[fontIndex].drawString(currentGraphics, caption, popupX + 46, (getScreenHeight() >> 1) - 20, 3);
                        // The icon's y position is popupY plus half the popup height and half the
                        // text height, minus a quarter of the icon height. The -20 and +20 cancel
                        // out.
                        sprites[shakeTextIconSprite2].drawFrame(currentGraphics, shakeTextIconId, popupX + 46, popupY + (popupHeight >> 1) + (popupTextHeight >> 1) - (popupIconHeight >> 2) - 20 + 20, 0, 0, 0);
                    } else {
                        sprites[fontIndex].setPalette(2);
                        // In gameplay with gameMode 2, the message is re-wrapped to width 103
                        // before drawing, instead of the width used when the popup was set up.
                        if (gameState == 13 && busy2 && gameMode == 2) {
                            caption = sprites[fontIndex].wrapText(popupMessage, 103);
                        }

                        sprites[fontIndex].drawString(currentGraphics, caption, popupX + 46, getScreenHeight() >> 1, 3);
                    }
                }

                if (popupStyle == 2) {
                    drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 3);
                } else if (popupStyle == 3) {
                    drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 3);
                }

                // Setting needsRedraw2 again keeps the overlay repainting on every frame while the
                // popup stays open.
                needsRedraw2 = true;
                drawMenu();
            }

            // Once the popup closes, stale keys are cleared and the state's update runs in this
            // same frame.
            if (!busy2) {
                currentGraphics.setClip(0, 0, 128, 160);
                clearKeys();
                handleStateEvent(1);
            }
        } else {
            // Normal path: update, then advance the sliding message, then draw the state unless the
            // update opened a popup.
            handleStateEvent(1);
            if (messageIndex != -1) {
                updateText();
            }

            if (!busy2) {
                handleStateEvent(2);
                // The message is drawn over the state only while one is showing (type and index
                // set) and screenId is not 29.
                if (messageType != -1 && messageIndex != -1 && screenId != 29) {
                    setClip(0, 0, getScreenWidth(), getScreenHeight());
                    showWrappedMessage(messageText, messageStyle, messageY);
                }
            }
        }

        // Since messageType is never below -1 in the shown code, the status is drawn in every state
        // above 2 except state 4.
        if (gameState > 2 && gameState != 4 && messageType >= -1) {
            drawStatus();
        }

        if (gameState == 13 && (playerCount == 3 || levelIndex == 9) && mode > 3) {
            drawStatus();
        }

        if (fullRedrawFrames == 0) {
            fullRedraw = false;
        }

        ++stateFrames;
        stateTime += elapsedMillis;
        // pendingSoundDelay counts frames. For example, a delay of 3 queues the sound on the third
        // frame, after which pendingSound is cleared to -1.
        if (pendingSound >= 0 && --pendingSoundDelay == 0) {
            queueSound(pendingSound, pendingSoundMode);
            pendingSound = -1;
        }

        if (delayedSoundPending && System.currentTimeMillis() - delayedSoundTime > 1500L) {
            playSound(delayedSound, 1, false, false);
            delayedSoundPending = false;
        }

        SoundEngine.ensureThread();
        soundPlayCount = 0;

        // Only channel 0 is handled. At 100 ms a frame, a cooldown of 250 becomes 150, then 50,
        // then -50, and the lock is released on that third frame.
        for (int channel = 0; channel < 1; ++channel) {
            if (isSoundLoaded(0)) {
                soundLoadStatus[0] = SoundEngine.getPlayingIndex();
            } else {
                soundLoadStatus[0] = -1;
            }

            if (soundCooldown[0] >= 0) {
                soundCooldown[0] -= elapsedMillis;
            }

            if (soundCooldown[0] < 0 && soundLocked[0]) {
                soundLocked[0] = false;
            }
        }

        removeCommand(87);
    }

    /**
     * Starts a timed transition using the step count of loading script cursorRow. When the
     * transition enters or leaves gameplay state 13, any playing sound is stopped first.
     */
    private static void beginTransition() {
        enabled = false;
        transitionActive = true;
        frameOffset = 0;
        frameLength = getStateDuration(cursorRow);
        if ((gameState == 13 || cursorCol == 13) && isSoundPlaying()) {
            stopSounds();
        }

        dirty3 = false;
        // A fresh fade covers the whole transition. When the target is 4 it also covers the second
        // effect. For example, effect 0 (19) with animFrameC 1 (3) gives a fade length of 22.
        if (!chainedTransition) {
            animStart = 0;
            animEnd = frameLength;
            if (cursorCol == 4) {
                animEnd += getStateDuration(animFrameC);
            }

            dirty3 = true;
        }

        // The chained flag applies to one transition only, so the next unchained transition starts
        // its own fade.
        chainedTransition = false;
    }

    /**
     * Maps a transition effect index to its length in ticks. Index 5 and any unlisted index give
     * 0.
     */
    private static int getStateDuration(int state) {
        switch (state) {
            case 0:
                return 19;
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 28;
            case 4:
                return 4;
            case 5:
            default:
                return 0;
            case 6:
                return 4;
            case 7:
                return 6;
            case 8:
                return 8;
            case 9:
                return 3;
            case 10:
                return 4;
            case 11:
                return 2;
            case 12:
                return 2;
            case 13:
                return 2;
        }
    }

    /**
     * Once the running transition is marked done, this switches to its target, promotes
     * animFrameD to be the next target, clears the queue to -1 and returns true. Otherwise it
     * changes nothing and returns false.
     */
    private static boolean finishTransition() {
        if (transitionActive && enabled) {
            if (cursorCol == 4) {
                // Target 4 is marked as chained, so the following beginTransition continues the
                // current fade instead of restarting it.
                chainedTransition = true;
            }

            handleEvent2(cursorCol);
            transitionActive = false;
            cursorCol = animFrameD;
            animFrameD = -1;
            return true;
        } else {
            return false;
        }
    }

    /*
     * Loads and frees the game screen's resources in small numbered steps, so the work spreads over
     * many frames. Each call to tickScreen runs one step of the script chosen by cursorRow, then moves
     * frameOffset on until frameLength is reached. Steps open a resource with selectResource, build
     * Sequences into the shared sprites slots, and close it; every step between an open and its close
     * reads from that open resource. Stage bytes are read once into rawTextureBytes, and later parsers
     * rewind the shared readPos cursor to stageReadEnd. Some scripts tear down instead: they null
     * sprite slots, empty pools and run the garbage collector.
     */
    /**
     * Draws layout cells stored in tileGrid and restores saved progress from a fixed byte record. Each
     * cell is a short array whose slots hold position, size, sprite or font index, frame, palette and
     * mode values, and the same slot can mean different things to different helpers. Drawing helpers
     * read a cell's slots and pass them to Sequence sprites or fonts through
     * BaseCanvas.currentGraphics, and several of them save a palette or clip first and put it back
     * afterward. Text goes through drawLabel, which picks an anchor from alignment slots and scrolls
     * text that overflows its box as stateTime grows. All state is static and shared, so fields such
     * as gameState, selectedIndex, cursorPos2 and focusIndex3, set elsewhere, decide which frames are
     * highlighted.
     */
	private static int menuIndex = 0;
	private static int frameCountdown = 3;
	private static int cursorRow;
	private static int cursorCol;
	private static int frameDelay2;
	/**
	 * Index of the step that the next tickScreen call runs; the scripts set it to 18 to skip
	 * steps.
	 */
	private static int frameOffset;
	/**
	 * Number of steps in the current script; loading ends once frameOffset reaches it.
	 */
	private static int frameLength;
	/**
	 * Set once the script has finished; while it is true, tickScreen returns at once.
	 */
	private static boolean loaded;
	private static boolean enabled;
	/**
	 * Fade timing, which is reset only when a transition is not chained, so a chained second
	 * transition continues the running fade.
	 */
	private static int animStart;
	private static int animEnd;
	/**
	 * Cursor shared by every byte parser here; it is reset to 0 before each new buffer and rewound
	 * to stageReadEnd before the stage body is read again.
	 */
  /**
   * Shared read cursor for all read helpers. loadTileData and loadSoundData set it to 0
   * themselves, but loadLevel does not, so its caller must position it.
   */
    // 读取流当前位置。
	private static int readPos;
	public static boolean[] flagsArray;
	private static byte[] headerData;
	private static byte[] footerData;
	private static boolean iapAvailable;
	private static int waitTicks;
	private static boolean redrawNeeded;
	private static int targetRow;
	private static int targetCol;
	private static int dropCount;
    /**
     * aimAngle keeps 16 fraction bits, and only its integer part (aimAngle >> 16) reaches cos and
     * sin; maxAimAngle bounds it in both directions.
     */
	private static int aimAngle;
	private static int aimSpeed;
	private static int shakeOffset;
	private static boolean shooting;
	public static int bonusScore2;
	public static int bestScore5;
	private static int optionFlags;
	private static int bubbleRow;
	private static byte[] colorsLeft;
	private static boolean ceilingDropped;
    /**
     * A value of exactly 1 sets condition bit 0x1.
     */
	private static int dialogHeight;
	private static int elapsedMs2;
	public static int stageNumber;
	public static int score;
	public static int playTop;
	public static int bestScore4;
	public static int bonusScore3;
	public static int tileCount;
	private static int spriteCount;
	private static boolean timeAttack;
	private static boolean hurryMode;
	private static boolean ceilingMoving;
	private static int[] rowOffsets;
	private static boolean fastForward;
	static short[] anchorTable;
	/**
	 * These positions are 16.16 fixed point; initStageState fills them from the stage's grid
	 * values.
	 */
	public static int skinBx;
	public static int skinBy;
	public static int skinBz;
	public static int wallBlock;
	public static int cameraLookYAlt;
	public static int transparentArc;
	private static int exitPortal;
	private static Sprite2[] rowSprites;
	private static int equippedArmor;
	private static int endlessLevelCount;
	/**
	 * Per-level tables for gameMode 2, each sized for 20 levels; only the first endlessLevelCount
	 * entries are filled.
	 */
	private static byte[] endlessColorRange;
	private static byte[] endlessMaxPowerups;
	private static byte[][] endlessColorSet;
	private static byte[][] endlessBallSet;
	private static byte[] endlessPowerupStart;
	private static byte[] endlessPowerupReset;
	private static byte[] endlessPowerupStep;
	private static byte[] endlessSpecialStart;
	private static byte[] endlessSpecialReset;
	private static byte[] endlessSpecialStep;
	private static byte[][] endlessTripleOdds;
	private static byte[][] endlessPairOdds;
	private static int endlessLevel;
	private static int[] endlessQueue;
	private static int endlessRowY;
	private static int loadCounter;
	private static byte[] rawTextureBytes;
	/**
	 * Offset in rawTextureBytes just past the level header, saved so the body can be parsed more
	 * than once.
	 */
	private static int stageReadEnd;

	// Runs one step of the loading sequence chosen by cursorRow; frameOffset is the current step.
	private static void tickScreen() {
		// Once loading is done, calls do nothing until enabled is cleared elsewhere.
		if (enabled) {
			return;
		}
		// The label lets script 3 leave its switch without running the shared group reload that
		// follows it.
		loading: {
			// Steps with no case, such as 2 or 5 here, do no work but still count toward
			// frameLength.
			if (cursorRow == 0) {
				switch (frameOffset) {
					case 0:
						setGraphics(graphics);
						setGraphics((Graphics) null);
						selectResource("/17");
						sprites[11] = createSprite(1, 1, true);
						break;
					case 1:
						selectResource("/3");
						sprites[36] = createSprite(9, 3, true);
						sprites[45] = createSprite(10, 31, true);
						sprites[35] = createSprite(7, 1, true);
						closeResource();
						break;
					// The resource opened at step 3 stays open through step 4's createSprite and
					// is closed at step 6.
					case 3:
						selectResource("/7");
						break;
					case 4:
						sprites[23] = createSprite(0, 1, true);
						break;
					case 6:
						closeResource();
						break;
					case 10:
						selectResource("/3");
						break;
					case 11:
						sprites[60] = createSprite(11, 1, true);
						break;
					case 12:
						closeResource();
						break;
					case 13:
						loadTables();
						loadTables2();
						loadTileData();
						break;
					case 14:
						loadSoundData();
						loadSounds();
						loadSoundCache();
						break;
					// Slot 105 is only created when empty, so a Sequence kept from an earlier load
					// is reused.
					case 17:
						gameMode = 99;
						Sprite.initPool();
						loadGameData();
						selectResource("/17");
						if (sprites[105] == null) {
							sprites[105] = createSprite(3, 1, true);
						}
						sprites[71] = createSprite(7, 1, true);
						closeResource();
						loadLevels(false, 8);
						break;
					case 18:
						Hud.draw(GloftBUB3.midlet, BaseCanvas.instance, BaseCanvas.getScreenWidth(),
								BaseCanvas.getScreenHeight());
						break;
					default:
						break;
				}
			} else if (cursorRow == 1) {
				switch (frameOffset) {
					case 1:
						initBoard();
						loadSettings();
						break;
					case 2:
						// The flag is set only when both checks pass.
						iapAvailable = isIapEnabled() && BaseCanvas.isOptionEnabled();
						break;
					default:
						break;
				}
			} else if (cursorRow == 2) {
				switch (frameOffset) {
					case 0:
						gameMode = 99;
						Sprite.initPool();
						loadGameData();
						loadLevels(false, 8);
						selectResource("/17");
						break;
					case 1:
						if (sprites[105] == null) {
							sprites[105] = createSprite(3, 1, true);
						}
						sprites[71] = createSprite(7, 1, true);
						break;
					case 2:
						closeResource();
						break;
					case 3:
						loadGroupsBCD();
						loadGroupsEFG();
						selectResource("/13");
						ensureGroupA();
						closeResource();
						break;
					default:
						break;
				}
			} else if (cursorRow == 4) {
				switch (frameOffset) {
					case 0:
						loadGroupA();
						loadGroupsBCD();
						selectResource("/13");
						ensureGroupE();
						break;
					case 1:
						ensureGroupF();
						break;
					case 2:
						ensureGroupG();
						closeResource();
						break;
					case 3: {
						// playerCount is 3 when a level type is found, 2 when only a resource id
						// is found, and 1 otherwise; for example, a level type of -1 and a
						// resource id of 5 give 2, with equippedArmor set to 5.
						int resourceId = lookupCode(mode, levelIndex);
						int levelType;
						if ((levelType = lookupTypeValue(mode, levelIndex)) >= 0) {
							playerCount = 3;
							setState(levelType);
						} else if (resourceId >= 0) {
							playerCount = 2;
							equippedArmor = resourceId;
							loadLevels(resourceId);
						} else {
							playerCount = 1;
						}
						// This must run before initStageState, which rewinds readPos to the
						// stageReadEnd saved here.
						loadStageData(levelIndex, mode);
						Sprite.initPool();
						initStageState();
						resetTimers();
						initActors();
						elapsedMs2 = 0;
						dialogHeight = 0;
						initLevel();
						setFrameDelay(40);
						score = 0;
						loadLevels(hitFlag, bubbleRow);
						break;
					}
					default:
						break;
				}
			} else if (cursorRow == 3) {
				switch (frameOffset) {
					case 0:
						loadStageData(levelIndex, mode);
						loadLevels(hitFlag, bubbleRow);
						break;
					case 1:
						break;
					case 2:
						ensureGroupF();
						break loading;
					case 3:
						ensureGroupG();
						closeResource();
						break loading;
					case 4: {
						initSprites();
						// playTop takes the play area top, and bonusScore3 is that value
						// plus a second one.
						bonusScore3 = (playTop = getSpriteCoord(3, 9, 3)) + getSpriteCoord(3, 9, 6);
						for (int i = 0; i < boolTable.length; i++) {
							boolTable[i] = true;
						}
						// A fresh load starts with four false flags; step 13 reads flagsArray[0]
						// and step 14 drops the array.
						if (!hitFlag) {
							flagsArray = new boolean[4];
							for (int j = 0; j < 4; j++) {
								flagsArray[j] = false;
							}
							loadGameData();
							randomPick();
						}
						int resourceId = lookupCode(mode, levelIndex);
						int levelType;
						if ((levelType = lookupTypeValue(mode, levelIndex)) >= 0) {
							playerCount = 3;
							setState(levelType);
						} else if (resourceId >= 0) {
							playerCount = 2;
							equippedArmor = resourceId;
							if (!hitFlag) {
								loadLevels(resourceId);
							}
						} else {
							playerCount = 1;
						}
						// With hitFlag (a restart), frameOffset becomes 18 and the increment below makes
						// it 19, so steps 5 to 18 are skipped.
						if (!hitFlag) {
							finishLoad();
							break loading;
						}
						frameOffset = 18;
						break loading;
					}
					case 5:
						// gameModes 2 and 11 set channel volumes 10, 10 and 20; all others set
						// 100, 300 and 40.
						if (gameMode != 2 && gameMode != 11) {
							releaseTiles();
							Sequence.releaseChannel(0);
							Sequence.releaseChannel(1);
							Sequence.releaseChannel(2);
							Sequence.setPoolSize(0, 100);
							Sequence.setPoolSize(1, 300);
							Sequence.setPoolSize(2, 40);
							break loading;
						}
						releaseTiles();
						Sequence.releaseChannel(0);
						Sequence.releaseChannel(1);
						Sequence.releaseChannel(2);
						Sequence.setPoolSize(0, 10);
						Sequence.setPoolSize(1, 10);
						Sequence.setPoolSize(2, 20);
						break loading;
					case 6:
						if (!hitFlag) {
							selectResource("/4");
							sprites[48] = createSprite(3, 1, true);
							playTop = getSpriteCoord(3, 9, 3);
						}
						break loading;
					case 7:
						initMenus();
						break loading;
					case 8:
						if (!hitFlag) {
							selectResource("/9");
							if (sprites[27] == null) {
								int state;
								// Slot 27 gets 3 frames when getState returns 0 or 3, and 1 frame
								// otherwise.
								if ((state = getState()) != 0 && state != 3) {
									sprites[27] = createSprite(2, 1, true);
								} else {
									sprites[27] = createSprite(2, 3, true);
								}
							}
							closeResource();
						}
						break loading;
					case 9:
						if (!hitFlag) {
							selectResource("/34");
						}
						break loading;
					case 10:
						setupStage();
						break loading;
					case 12:
						if (!hitFlag) {
							closeResource();
						}
						break loading;
					case 13:
						if (!hitFlag) {
							selectResource("/6");
							if (sprites[24] == null) {
								sprites[24] = createSprite(1, 1, true);
							}
							// flagsArray was rebuilt at step 4 on this same non-refresh path, so
							// it exists here.
							if (flagsArray[0]) {
								sprites[29] = createSprite(0, 1, true);
							}
						}
						break loading;
					case 14:
						if (!hitFlag) {
							closeResource();
							flagsArray = null;
						}
						break loading;
					case 15:
						if (!hitFlag && playerCount == 3) {
							selectResource("/5");
						}
						break loading;
					case 16:
						if (!hitFlag) {
							closeResource();
						}
						break loading;
					case 17:
						if (!hitFlag) {
						}
						break loading;
					case 18:
						if (!hitFlag) {
							closeResource();
						}
						break loading;
					case 19:
						Sprite.initPool();
						break loading;
					case 20:
						initStageState();
						break loading;
					case 22:
						resetTimers();
						break loading;
					case 23:
						initActors();
						break loading;
					case 24:
						elapsedMs2 = 0;
						dialogHeight = 0;
						initLevel();
						setFrameDelay(40);
						score = 0;
						bonusScore = 0;
						break loading;
					case 27:
						exitGame();
						break loading;
					default:
						break loading;
				}
				// steps 0 and 1 also reload the shared graphics groups
				if (sprites[105] != null) {
					sprites[105].release();
					sprites[105] = null;
				}
				loadGroupA();
				loadGroupsBCD();
				selectResource("/13");
				ensureGroupE();
			} else if (cursorRow == 6) {
				switch (frameOffset) {
					case 0:
						gameMode = 99;
						Sprite.initPool();
						loadGameData();
						selectResource("/17");
						break;
					case 1:
						sprites[13] = createSprite(4, 15, true);
						sprites[105] = createSprite(3, 1, true);
						break;
					case 2:
						closeResource();
						break;
					case 3:
						selectResource("/8");
						closeResource();
						selectResource("/9");
						closeResource();
						break;
					default:
						break;
				}
			} else if (cursorRow == 8) {
				switch (frameOffset) {
					case 0:
						loadGroupA();
						break;
					case 1:
						selectResource("/13");
						ensureGroupB();
						break;
					case 2:
						ensureGroupC();
						break;
					case 3:
						ensureGroupD();
						closeResource();
						break;
					case 4:
						selectResource("/15");
						break;
					case 5:
						sprites[14] = createSprite(1, 1, true);
						closeResource();
						break;
					case 7:
						selectResource("/17");
						if (sprites[105] == null) {
							sprites[105] = createSprite(3, 1, true);
						}
						if (sprites[11] == null) {
							sprites[11] = createSprite(1, 1, true);
						}
						if (sprites[21] == null) {
							sprites[21] = createSprite(2, 1, true);
						}
						if (sprites[16] == null) {
							sprites[16] = createSprite(6, 1, true);
						}
						if (sprites[19] == null) {
							sprites[19] = createSprite(5, 1, true);
						}
						if (sprites[13] == null) {
							sprites[13] = createSprite(4, 1, true);
						}
						closeResource();
						break;
					default:
						break;
				}
			} else if (cursorRow == 9) {
				switch (frameOffset) {
					case 0:
						if (!hitFlag) {
						}
						break;
					case 1:
						disposeMenu();
						shiftAllLanes(true);
						Sprite.releaseAll();
						Sprite.freeAllBuckets();
						resetBoard();
						releaseAll();
						Sprite2.releasePool();
						freeSprites();
						loadGroupsEFG();
						selectResource("/13");
						ensureGroupA();
						closeResource();
						clearSprites();
						break;
					case 2:
						if (!hitFlag) {
							sprites[17] = null;
							sprites[18] = null;
							sprites[29] = null;
							sprites[46] = null;
							sprites[53] = null;
							sprites[51] = null;
							sprites[57] = null;
							sprites[63] = null;
							sprites[64] = null;
							sprites[48] = null;
							sprites[106] = null;
							sprites[27] = null;
							sprites[24] = null;
							sprites[39] = null;
							sprites[42] = null;
							sprites[43] = null;
							sprites[38] = null;
							sprites[28] = null;
							sprites[52] = null;
							sprites[40] = null;
							sprites[76] = null;
							releaseTiles();
							System.gc();
						}
						break;
					default:
						break;
				}
			} else if (cursorRow == 10) {
				switch (frameOffset) {
					case 0:
						if (!hitFlag) {
						}
						break;
					case 1:
						disposeMenu();
						shiftAllLanes(true);
						Sprite.releaseAll();
						// Clears the first 700 pool entries by hand after freeAllSprites, which
						// script 9 does not do.
						for (int j = 0; j < 700; j++) {
							Sprite.allSprites[j] = null;
						}
						Sprite.freeAllBuckets();
						resetBoard();
						releaseAll();
						Sprite2.releasePool();
						freeSprites();
						loadGroupsEFG();
						selectResource("/13");
						ensureGroupA();
						closeResource();
						clearSprites();
						break;
					case 2:
						sprites[29] = null;
						sprites[46] = null;
						sprites[53] = null;
						sprites[51] = null;
						sprites[57] = null;
						sprites[63] = null;
						sprites[64] = null;
						sprites[48] = null;
						sprites[106] = null;
						sprites[27] = null;
						sprites[24] = null;
						sprites[39] = null;
						sprites[42] = null;
						sprites[43] = null;
						sprites[38] = null;
						sprites[28] = null;
						sprites[52] = null;
						sprites[40] = null;
						sprites[76] = null;
						releaseTiles();
						System.gc();
						break;
					// Unlike script 9, this also drops slots 17, 18 and 104 and releases sound.
					case 3:
						sprites[17] = null;
						sprites[18] = null;
						sprites[104] = null;
						releaseTiles();
						releaseSound();
						System.gc();
						break;
					default:
						break;
				}
			} else if (cursorRow == 12) {
				switch (frameOffset) {
					case 1:
						sprites[14] = null;
						sprites[21] = null;
						sprites[16] = null;
						sprites[19] = null;
						releaseTiles();
						break;
					default:
						break;
				}
			} else if (cursorRow == 13) {
				switch (frameOffset) {
					case 0:
						resetSprites();
						releaseActors();
						sprites[69] = null;
						break;
					case 1:
						sprites[22] = null;
						sprites[71] = null;
						sprites[18] = null;
						sprites[17] = null;
						sprites[104] = null;
						releaseTiles();
						break;
					default:
						break;
				}
			} else if (cursorRow == 11) {
				switch (frameOffset) {
					case 0:
						releaseActors();
						break;
					case 1:
						sprites[22] = null;
						sprites[69] = null;
						sprites[13] = null;
						sprites[30] = null;
						System.gc();
						break;
					default:
						break;
				}
			}
		}
		// animStart moves on once per step alongside frameOffset. With frameLength 20,
		// runGc runs right after the step with frameOffset 19.
		if (!enabled) {
			frameOffset++;
			animStart++;
			if (frameOffset >= frameLength) {
				runGc();
				enabled = true;
			}
		}
	}

	/**
	 * Builds a Sequence from entry index of the selected resource. The play type comes from the
	 * resource name: "/11" keeps the default, "/2" gives 0, "/8" with index 0 to 3 gives 2, and
	 * anything else gives 1; for example, "/8" with index 5 gives 1.
	 */
	private static Sequence createSprite(int index, int frame, boolean bit) {
		Sequence sequence = new Sequence();
		sequence.load(readBytes(index), 0);
		int playType;
		if ((playType = BaseCanvas.getResourceName().equals("/11") ? -1
				: BaseCanvas.getResourceName().equals("/2") ? 0
				: BaseCanvas.getResourceName().equals("/8")
						&& (index == 0 || index == 1 || index == 2 || index == 3) ? 2 : 1) != -1) {
			sequence.setPlayType(playType);
		}
		return sequence;
	}

	/**
	 * Reads entries 0 and 1 of "/12"; the read calls must follow the order in which the data is
	 * stored.
	 */
	private static void loadGameData() {
		try {
			selectResource("/12");
			byte bytes[] = readBytes(0);
			readPos = 0;
			scoreTable = readShortArray(bytes);
			keyCodes = readShortArray(bytes);
			frameIndices = readShortArray(bytes);
			Sprite2.dirOffsetX = readByteArray(bytes);
			Sprite2.dirOffsetY = readByteArray(bytes);
			Sprite2.slotMap = readByteArray(bytes);
			// This byte array is read only to move readPos past it.
			readByteArray(bytes);
			comboThresholds = readShortArray(bytes);
			byte tableBytes[] = readBytes(1);
			// The second buffer is parsed from its own start; the resource can close first because
			// both buffers are already in memory.
			readPos = 0;
			closeResource();
			// big-endian int count followed by that many big-endian ints
			int table[] = new int[(tableBytes[readPos++] & 0xff) << 24 | (tableBytes[readPos++] & 0xff) << 16
					| (tableBytes[readPos++] & 0xff) << 8 | tableBytes[readPos++] & 0xff];
			for (int i = 0; i < table.length; i++) {
				table[i] = (tableBytes[readPos++] & 0xff) << 24 | (tableBytes[readPos++] & 0xff) << 16
						| (tableBytes[readPos++] & 0xff) << 8 | tableBytes[readPos++] & 0xff;
			}
			intTable = table;
			fileBuffer = readByteArray(tableBytes);
			// Replaces the table just read with a fixed list of the values 7 to 28.
			scoreTable = new short[] { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
					27, 28 };
			return;
		} catch (Exception _ex) {
			return;
		}
	}

	/**
	 * labelIndex picks the resource through labels and index picks the entry. The bytes are kept
	 * in rawTextureBytes for later body parsing.
	 */
	private static void loadStageData(int index, int labelIndex) {
		try {
			selectResource(labels[labelIndex]);
			rawTextureBytes = readBytes(index);
			closeResource();
			readPos = 0;
			// Reset to these values before the header is parsed; a new level starts at wave 0 and
			// the board loader counts its waves again.
			bestScore4 = 0;
			bestScore5 = -1;
			bonusScore2 = 1;
			currentLevel = 0;
			waveCount = 0;
			loadLevel(rawTextureBytes);
			stageReadEnd = readPos;
			return;
		} catch (Exception _ex) {
			return;
		}
	}

	/**
	 * Parses the stage body from just past the header; only gameMode 0 has a body to load here.
	 */
	private static void finishLoad() {
		readPos = stageReadEnd;
		switch (gameMode) {
		case 0:
			Sprite2.readOrders(rawTextureBytes);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets stage positions, sprite limits and per-type level state from rawTextureBytes, starting
	 * at stageReadEnd.
	 */
	private static void initStageState() {
		skinBx = getSpriteCoord(3, 6, 3);
		skinBy = getSpriteCoord(3, 6, 6);
		short originX = getSpriteCoord(3, 6, 3);
		short gridHeight = getSpriteCoord(3, 8, 6);
		// Each mark is originX plus a share of gridHeight, in 16.16; for example, a gridHeight of
		// 200 gives 50, 100, 150 and 180 added before the shift.
		skinBz = (originX << 16) + (gridHeight * 25 / 100 << 16);
		wallBlock = (originX << 16) + (gridHeight * 50 / 100 << 16);
		cameraLookYAlt = (originX << 16) + (gridHeight * 75 / 100 << 16);
		transparentArc = (originX << 16) + (gridHeight * 90 / 100 << 16);
		readPos = stageReadEnd;
		// gameModes 2 and 11 allow 300 pieces on one lane (enemyCount 1); all others allow 100 on
		// ten lanes.
		if (gameMode != 11 && gameMode != 2) {
			Sprite2.capacity = 100;
			enemyCount = 10;
		} else {
			Sprite2.capacity = 300;
			enemyCount = 1;
		}

		Sprite2.initPool();

		switch (gameMode) {
		case 0:
			Sprite2.loadLevel(rawTextureBytes);
			break;

		case 2: {
			byte bytes[] = rawTextureBytes;
			try {
				byte startRows = readByte(bytes);
				endlessLevelCount = readShort(bytes);
				new StringBuffer().append("m_endless_num_levels ").append(endlessLevelCount);
				endlessColorRange = new byte[20];
				shotsPerRow = new byte[20];
				endlessMaxPowerups = new byte[20];
				rowsPerLevel = new byte[20];
				endlessColorSet = new byte[20][5];
				endlessBallSet = new byte[20][5];
				endlessPowerupStart = new byte[20];
				endlessPowerupReset = new byte[20];
				endlessPowerupStep = new byte[20];
				endlessSpecialStart = new byte[20];
				endlessSpecialReset = new byte[20];
				endlessSpecialStep = new byte[20];
				endlessPairOdds = new byte[20][6];
				endlessTripleOdds = new byte[20][4];
				// Each level takes 30 bytes in this order. A count above 20 overflows the tables,
				// and the catch below then stops the parsing.
				for (int i = 0; i < endlessLevelCount; i++) {
					endlessColorRange[i] = readByte(bytes);
					shotsPerRow[i] = readByte(bytes);
					endlessMaxPowerups[i] = readByte(bytes);
					rowsPerLevel[i] = readByte(bytes);
					for (int j = 0; j < 5; j++) {
						endlessColorSet[i][j] = readByte(bytes);
					}
					for (int j = 0; j < 5; j++) {
						endlessBallSet[i][j] = readByte(bytes);
					}
					endlessPowerupStart[i] = readByte(bytes);
					endlessPowerupReset[i] = readByte(bytes);
					endlessPowerupStep[i] = readByte(bytes);
					endlessSpecialStart[i] = readByte(bytes);
					endlessSpecialReset[i] = readByte(bytes);
					endlessSpecialStep[i] = readByte(bytes);
					endlessTripleOdds[i][0] = readByte(bytes);
					endlessTripleOdds[i][1] = readByte(bytes);
					endlessTripleOdds[i][2] = readByte(bytes);
					endlessTripleOdds[i][3] = readByte(bytes);
					endlessPairOdds[i][0] = readByte(bytes);
					endlessPairOdds[i][1] = readByte(bytes);
					endlessPairOdds[i][2] = readByte(bytes);
					endlessPairOdds[i][3] = readByte(bytes);
					endlessPairOdds[i][4] = readByte(bytes);
					endlessPairOdds[i][5] = readByte(bytes);
				}
				endlessLevel = 0;
				rowsCleared = 0;
				pendingRows = 0;
				levelIndex2 = 0;
				destroyedTotal = 0;
				// 524288 is 8 << 16, so the row sits at playTop + 8 in 16.16; for example, a
				// playTop of 40 gives 48 << 16.
				endlessRowY = (playTop + 4 + 12 << 16) - 524288;
				spawnBubble(39, 0, 0, 4194308);
				setPosition(0, BaseCanvas.getScreenWidth() >> 1 << 16, endlessRowY);
				// Together with the call above, this places bubbles at offsets 0 and ±1 to ±7,
				// fifteen in all.
				for (int step = 1; step <= 7; step++) {
					spawnBubble(39, step, 0, 4194308);
					spawnBubble(39, -step, 0, 4194308);
				}
				rowsAdded = 0;
				startEndlessLevel(0);
				for (int i = 0; i < startRows; i++) {
					applyEndlessRow();
				}
				endlessQueue = new int[15];
				buildPattern();
				// The period is 15 divided by the level's row delay, plus 1, and the timer starts
				// at its negative; for example, a delay of 3 gives a period of 6 and a timer of
				// -6. A delay of 0 throws, which the catch absorbs.
				rowTimer = -(rowInterval = 15 / shotsPerRow[endlessLevel] + 1);
				levelBannerTime = 0;
				Sprite2.updateStats();
				break;
			} catch (Exception _ex) {
				break;
			}
		}

		case 3:
			startGame(rawTextureBytes);
			break;

		case 11:
			loadConfig(rawTextureBytes);
			break;

		default:
			break;
		}
		// Bit 0 of optionFlags turns on both Sprite2 flags.
		if ((optionFlags & 1) != 0) {
			Sprite2.setHold(true, true);
		}
		// The stored count sets both the cursor and the count. The bytes are stored from the last
		// index down, so with a count of 3 the first byte read goes to actionQueue[2].
		int count = readShort(rawTextureBytes);
		bonusTimer4 = count;
		bonusCount4 = count;
		int i = count;
		new StringBuffer().append("m_nFirstBubbleCount ").append(bonusCount4).append(" m_nFirstBubbleCursor ")
				.append(bonusTimer4);
		while (i-- > 0) {
			actionQueue[i] = readByte(rawTextureBytes);
		}
		loadTriggers(rawTextureBytes);
		// exitPortal adds two of slot 29's frame sizes and 4 to playTop, in 16.16; it stays 0 when
		// slot 29 is not loaded.
		if (sprites[29] != null) {
			exitPortal = playTop + sprites[29].getFrameHeight(0) + sprites[29].getFrameHeight(4) + 4 << 16;
			return;
		}
		exitPortal = 0;
	}

	/**
	 * Re-reads the current level entry from its start without updating rawTextureBytes or
	 * stageReadEnd. Only gameModes 0 and 3 parse the body here.
	 */
	public static void loadLevel() {
		try {
			int index2 = mode;
			selectResource(labels[index2]);
			byte bytes[] = readBytes(levelIndex);
			closeResource();
			readPos = 0;
			loadLevel(bytes);
			switch (gameMode) {
			case 0:
				Sprite2.loadLevel(bytes);
				return;

			case 3:
				startGame(bytes);
				return;

			default:
				break;
			}
			return;
		} catch (Exception _ex) {
			return;
		}
	}

    /*
     * Parses packed binary resources into static tables: the level layout with its header, goals,
     * stats, params, entities, items and triggers, plus a tile progress table and sound metadata.
     * Every reader moves one shared cursor, readPos, through a byte array, so each parse must start
     * with readPos at the first byte of its buffer. openDialog stores dialog state that drawMenu later
     * draws, and drawStatus renders the tile layers 7 and 8 depending on the current state. Sound
     * playback uses a single channel, slot 0 of soundLoadStatus, soundCooldown, lastBytN and
     * soundLocked, and per-sound priorities in literalDataSize decide when one sound may cut off
     * another.
     */

    // Reads level, tile and sound data from resources, draws dialogs and status,
    // and holds the helper routines those use.
  private static String[] stringTable;
  public static boolean[] unlockFlags;
  /**
   * tileData, spriteData and levelData are parallel arrays filled by loadTileData, where one index
   * is one record; maxTileValue compares the first two against mode and levelIndex.
   */
  private static byte[] spriteData;
  private static byte[] tileData;
  private static int transitionLastStateID;
  private static int transitionStateID;
  private static boolean isShaking;
  private static int shakeTextIconSprite2;
  private static int shakeTextIconId;
  private static boolean[] soundCached;
  private static byte[] soundSlots;
  /**
   * Per-sound priority for the 56 sound ids, set by setSoundPriority. playSound lets a new sound
   * start only if its value is strictly lower than that of the sound already playing.
   */
  private static byte[] literalDataSize;
  private static byte[] keys;
  private static byte[] dataBlockH;
  private static byte[] imageData;
  static boolean pendingUpdate;
  static long lastUpdateTime;
  public static int extraValue;
  private static Sprite focusSprite;
  private static boolean redrawPending;
  public static int selectedOption;
  private static int levelFlags;
  private static int[] entityType = new int[6];
  private static int triggerCount;
  private static short[] triggerY = new short[6];
  public static int roundNumber;
  private static boolean keyReleased;
  private static boolean gamePaused;
  private static short[][][] spriteCoords;
  private static boolean introShown;
  private static boolean outroShown;
  private static boolean startPoint;
  private static int startOffset;
  private static int goalCount;
  private static int loadedLeftStyle;
  private static int loadedRightStyle;
  private static boolean introSoundAllowed;
  private static int mainPage;
  private static boolean isTaskCompleted;
  private static int leftStyle;
  private static int rightStyle;
  private static int sysGiftState;
  private static boolean isTextInitialized;

  /**
   * Reads one level record, starting at readPos, with multi-byte fields in little-endian order.
   * The target arrays must already be allocated with room for the counts in the data. Any
   * exception, such as an index out of range, ends the parse silently, and the fields read up to
   * that point keep their new values.
   */
  private static void loadLevel(byte[] data)
  {
    try
    {
      gameMode = readByte(data);
      optionFlags = readByte(data);
      levelFlags = readShort(data);
      // Reads that discard their result still advance readPos past header fields this code does
      // not use, so the later offsets stay aligned.
      readByte(data);
      readByte(data);
      readShort(data);
      readByte(data);
      readByte(data);
      readShort(data);
      bonusStep = readByte(data);
      // The level's clock counts down from thresholds[3] when this byte is set.
      clearedFlag = readByte(data) != 0;
      readByte(data);
      readByte(data);
      readInt(data);
      readInt(data);
      readInt(data);
      readInt(data);
      delayBase = readByte(data);
      goalCount = readByte(data);
      colorCount = readByte(data);
      bonusCount5 = readByte(data);
      decisionStep = readByte(data);
      // Exactly 22 stat bytes follow the goal fields.
      for (int i = 0; i < 22; i++)
      {
        byte value = readByte(data);
        dialogTextBytes[i] = value;
        defaultFlags[i] = value;
      }
      int paramCount = readInt(data);
      if (paramCount != 16) {
        new StringBuffer().append("numparams ").append(paramCount);
      }
      for (int i = 0; i < 16; i++) {
        // Only paramCount ints are taken from the stream, and the rest of the 16 slots become 0.
        // For example, paramCount 12 leaves thresholds[12] to [15] at 0.
        thresholds[i] = i < paramCount ? readInt(data) : 0;
      }
      startOffset = thresholds[6];
      startOffset = 0;
      // Each entity record is 9 bytes: x and y as shorts, then type, facing, state and flag, then
      // one unused byte.
      entityCount = readInt(data);
      for (int i = 0; i < entityCount; i++)
      {
        entityX[i] = readShort(data);
        entityY[i] = readShort(data);
        entityType[i] = readByte(data);
        entityFacing[i] = readByte(data);
        entityState[i] = readByte(data);
        entityFlag[i] = readByte(data);
        readByte(data);
      }
      // Skips 7 bytes (two shorts and five bytes) between the entity block and the item block.
      readShort(data);
      readShort(data);
      readByte(data);
      readByte(data);
      readByte(data);
      readByte(data);
      readByte(data);
      // Item records are 7 bytes: x, y, type, state, two skipped bytes, then value.
      itemCount = readInt(data);
      for (int i = 0; i < itemCount; i++)
      {
        itemX[i] = readShort(data);
        itemY[i] = readShort(data);
        itemType[i] = readByte(data);
        itemStates[i] = readByte(data);
        readByte(data);
        readByte(data);
        itemValue[i] = readByte(data);
      }
      // Trigger records have the same 7-byte layout as item records.
      triggerCount = readInt(data);
      for (int i = 0; i < triggerCount; i++)
      {
        triggerX[i] = readShort(data);
        triggerY[i] = readShort(data);
        triggerType[i] = readByte(data);
        triggerState[i] = readByte(data);
        readByte(data);
        readByte(data);
        triggerValue[i] = readByte(data);
      }
    }
    catch (Exception localException1) {}
  }
  
  /**
   * Returns the byte as signed, so 0xFF reads as -1.
   */
  public static byte readByte(byte[] data)
  {
    return data[(readPos++)];
  }
  
  /**
   * Little-endian with the low byte first: bytes 0x34, 0x12 give 0x1234. The cast to short makes
   * 0xFF, 0xFF give -1.
   */
  public static short readShort(byte[] data)
  {
    return (short)((data[(readPos++)] & 0xFF) << 0 | (data[(readPos++)] & 0xFF) << 8);
  }
  
  /**
   * Little-endian 32-bit read: bytes 0x10, 0, 0, 0 give 16.
   */
  public static int readInt(byte[] data)
  {
    return (data[(readPos++)] & 0xFF) << 0 | (data[(readPos++)] & 0xFF) << 8 | (data[(readPos++)] & 0xFF) << 16 | (data[(readPos++)] & 0xFF) << 24;
  }
  
  /**
   * Unlike readShort, both the length prefix and each element here are big-endian. Bytes 00 00 00
   * 01 12 34 give a one-element array holding 0x1234. A negative length throws to the caller.
   */
  private static short[] readShortArray(byte[] data)
  {
    int len = (data[(readPos++)] & 0xFF) << 24 | (data[(readPos++)] & 0xFF) << 16 | (data[(readPos++)] & 0xFF) << 8 | (data[(readPos++)] & 0xFF) << 0;
    short[] arr = new short[len];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = ((short)((data[(readPos++)] & 0xFF) << 8 | (data[(readPos++)] & 0xFF) << 0));
    }
    return arr;
  }
  
  /**
   * Reads a big-endian int length, then that many raw bytes. Prefix 00 00 00 03 consumes three
   * more bytes.
   */
  private static byte[] readByteArray(byte[] data)
  {
    int len = (data[(readPos++)] & 0xFF) << 24 | (data[(readPos++)] & 0xFF) << 16 | (data[(readPos++)] & 0xFF) << 8 | (data[(readPos++)] & 0xFF) << 0;
    byte[] arr = new byte[len];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = readByte(data);
    }
    return arr;
  }
  
  /**
   * Reads an int count followed by count interleaved triples (tile, sprite, level). A count of 2
   * therefore needs 4 + 6 = 10 bytes. Any failure is swallowed, which can leave the arrays null or
   * partly filled.
   */
  private static void loadTileData()
  {
    try
    {
      selectResource("/31");
      byte[] buffer = readBytes(0);
      closeResource();
      
      readPos = 0;
      int size = readInt(buffer);
      tileData = new byte[size];
      spriteData = new byte[size];
      levelData = new byte[size];
      for (int i = 0; i < size; i++)
      {
        tileData[i] = readByte(buffer);
        spriteData[i] = readByte(buffer);
        levelData[i] = readByte(buffer);
      }
    }
    catch (Exception localException) {}
  }
  
  /**
   * Walks the records in order and stops at the first one whose (tileData, spriteData) pair is
   * past the current (mode, levelIndex). It returns the largest levelData seen before that point.
   * Because of the early break, the table must be sorted ascending for later records to count.
   * With mode 2 and levelIndex 3, a record (2, 5) ends the scan. The result never drops below 0, and
   * a failed loadTileData leaves tileData null here.
   */
  private static int maxTileValue()
  {
    int maxValue = 0;
    for (int i = 0; i < tileData.length; i++)
    {
      if ((mode < tileData[i]) || ((mode == tileData[i]) && (levelIndex < spriteData[i]))) {
        break;
      }
      if (maxValue < levelData[i]) {
        maxValue = levelData[i];
      }
    }
    return maxValue;
  }
  
  /**
   * Must run with resource "/8" selected, which it does itself. Slots 18 and 17 are built only
   * when empty, so a later style change does not replace them. Slot 104 is rebuilt on every call
   * from the current leftStyle.
   */
  private static void initMenus()
  {
    loadedLeftStyle = leftStyle;
    loadedRightStyle = rightStyle;
    
    selectResource("/8");
    if (sprites[18] == null)
    {
      if ((loadedLeftStyle == 0) || (loadedLeftStyle == 2))
      {
        sprites[18] = createSprite(0, 1, true);
      }
      else
      {
        sprites[18] = createSprite(1, 1, true);
      }
    }
    if (sprites[17] == null)
    {
      if ((loadedRightStyle == 0) || (loadedRightStyle == 2))
      {
        sprites[17] = createSprite(0, 1, true);
      }
      else
      {
        sprites[17] = createSprite(1, 1, true);
      }
    }
    if ((leftStyle == 0) || (leftStyle == 2))
    {
      sprites[104] = createSprite(10, 1, true);
    }
    else
    {
      sprites[104] = createSprite(11, 1, true);
    }
    closeResource();
  }
  
  /**
   * Note the parameter order: y marks layer 7 and x marks layer 8. Both layers are restored first
   * so that only the newly chosen cells show frame 1. Passing -1 leaves that layer unmarked.
   */
  private static void setMarkers(int y, int x)
  {
    transitionLastStateID = x;
    transitionStateID = y;
    restoreTiles(7);
    restoreTiles(8);
    if (transitionLastStateID != -1) {
      setCellFrame(8, transitionLastStateID, 1);
    }
    if (transitionStateID != -1) {
      setCellFrame(7, transitionStateID, 1);
    }
  }
  
  private static void drawStatus()
  {
    // The guards skip drawing in states 1 and 2, in state 25 before startPoint, and outside state
    // 13 while an animation, key handling or modal is active. In state 13 they skip it at
    // screenId 27 or 30 and above.
    if ((gameState == 25) && (!startPoint)) {
      return;
    }
    if ((gameState == 2) || (gameState == 1)) {
      return;
    }
    if ((gameState != 13) && ((phase3 != 0) || (busy2) || (transitionType != 0))) {
      return;
    }
    if ((gameState == 13) && ((screenId == 27) || (screenId >= 30))) {
      return;
    }
    if ((gameState == 13) && (screenId < 20))
    {
      setCellFrame(8, 2, 1);
    }
    setClip(0, 0, getScreenWidth(), getScreenHeight());
    // Layer 8 is updated and processed before layer 7, so layer 7 is drawn on top.
    updateTiles(8);
    
    updateTiles(7);
    if ((gameState == 13) && ((playerCount == 3) || (levelIndex == 9)) && (mode > 3))
    {
      setTile(7, 0, 15, 0);
      if (screenId > 28) {
        setTile(7, 1, 15, 1);
      } else {
        setTile(7, 1, 15, 0);
      }
    }
    processTiles(8, false, 0, 0);
    // Layer 7 is left out at screenId 29, and in state 33 on page 3 until the task is completed.
    if ((screenId != 29) && ((gameState != 33) || (mainPage != 3) || (isTaskCompleted))) {
      processTiles(7, false, 0, 0);
    }
  }
  
  /**
   * Centers the dialog anchor at half the screen height.
   */
  private static void openMenu(int txtID, int mode, boolean effect_show, boolean skillMode)
  {
    openMenuAt(txtID, mode, effect_show, skillMode, getScreenHeight() >> 1);
  }
  
  private static void openMenuAt(int txtID, int mode, boolean effect_show, boolean skillMode, int dstY)
  {
    openMenuFull(txtID, mode, effect_show, skillMode, dstY, -1, -1);
  }
  
  private static void openMenuFull(int txtID, int mode, boolean effect_show, boolean skillMode, int dstY, int iconSpriteID, int iconFrame)
  {
    openDialog(getSlotString(txtID), mode, effect_show, skillMode, dstY, iconSpriteID, iconFrame);
  }
  
  /**
   * Resets the dialog state for drawMenu. A null message is shown as "NULL", and the text is
   * wrapped at width 93. popupCenterY is always set to half the screen height, so dstY only affects
   * popupY.
   */
  private static void openDialog(String message, int mode, boolean effect_show, boolean skillMode, int dstY, int iconSpriteID, int iconFrame)
  {
    popupCenterY = getScreenHeight() >> 1;
    fontIndex = 4;
    popupStyle = 1;
    isShaking = false;
    popupMessage = (message != null ? message : "NULL");
    popupCountdown = mode;
    hasShield = false;
    animRunning = false;
    backDisabled = skillMode;
    shakeTextIconSprite2 = iconSpriteID;
    shakeTextIconId = iconFrame;
    caption = sprites[fontIndex].wrapText(popupMessage, 93);
    sprites[fontIndex].measureText(caption);
    popupTextHeight = Sequence.getTextHeight();
    if ((shakeTextIconSprite2 >= 0) && (shakeTextIconId >= 0))
    {
      popupIconHeight = sprites[shakeTextIconSprite2].getFrameHeight(shakeTextIconId);
      popupIconHeight += 20;
      popupTextHeight += popupIconHeight;
    }
    // Box size is the text height, plus the icon height and 20 when an icon is given, plus 64,
    // clamped to the range 150 to 1000. For example, a text height of 60 with no icon gives 124,
    // which is raised to 150, so popupY becomes dstY - 75.
    popupHeight = (popupTextHeight + 64);
    if (popupHeight < 150) {
      popupHeight = 150;
    }
    if (popupHeight > 1000) {
      popupHeight = 1000;
    }
    popupX = (getScreenWidth() >> 1);
    popupX -= 46;
    popupY = (dstY - (popupHeight >> 1));
    
    isTextInitialized = true;
  }
  
  /**
   * The value of popupStyle picks the layout. With 0 the wrapped text is drawn at 64,80, plus an
   * optional icon. With 2 the text is centered on screen. With 1 the dialog is drawn from tile
   * cells borrowed from layers 7 and 8.
   */
  private static void drawMenu()
  {
    setClip(0, 0, getScreenWidth(), getScreenHeight());
    int dstY = popupCenterY;
    
    sprites[fontIndex].setPalette(2);
    if (popupStyle == 0)
    {
      if ((shakeTextIconSprite2 < 0) || (shakeTextIconId < 0))
      {
        sprites[fontIndex].drawString(currentGraphics, caption, 64, 80, 3);
      }
      else
      {
        sprites[fontIndex].drawString(currentGraphics, caption, 64, 80, 3);
        sprites[shakeTextIconSprite2].drawFrame(currentGraphics, shakeTextIconId, getScreenWidth() >> 1, dstY + (popupTextHeight >> 1) - (popupIconHeight >> 2), 0, 0, 0);
      }
    }
    else if (popupStyle == 2)
    {
      sprites[fontIndex].drawString(currentGraphics, caption, getScreenWidth() >> 1, dstY, 3);
    }
    else if (popupStyle == 1)
    {
      // Saves index 2 of the two layer-1 cells before they are overwritten. Index 3 is not saved,
      // so it keeps the copied values after the draw.
      short oldMaxX = getSpriteCoord(1, 2, 2);
      short oldMaxY = getSpriteCoord(1, 3, 2);
      
      setTile(1, 2, 2, getSpriteCoord(8, 1, 2));
      setTile(1, 2, 3, getSpriteCoord(8, 1, 3));
      setTile(1, 3, 2, getSpriteCoord(7, 0, 2));
      setTile(1, 3, 3, getSpriteCoord(7, 0, 3));
      drawCellOffset(1, 2, 0, 0);
      if (!backDisabled) {
        drawCellOffset(1, 3, 0, 0);
      }
      if ((gameState == 13) && (backDisabled))
      {
        drawCellOffset(8, 2, 0, 0);
        drawCellOffset(8, 2, 0, 0);
      }
      setTile(1, 2, 2, oldMaxX);
      setTile(1, 3, 2, oldMaxY);
    }
  }
  
  /**
   * Maps icon 0 to 5 onto frames 11 to 16 of sprite 13, and any other value onto frame 11. For
   * example, icon 3 uses frame 14. The clip is fixed at 128x160, not the screen size.
   */
  private static void drawIcon(int x, int y, int icon)
  {
    int temp = icon;
    currentGraphics.setClip(0, 0, 128, 160);
    switch (temp)
    {
    case 1: 
      temp = 12;
      break;
    case 2: 
      temp = 13;
      break;
    case 3: 
      temp = 14;
      break;
    case 4: 
      temp = 15;
      break;
    case 5: 
      temp = 16;
      break;
    case 0: 
    default: 
      temp = 11;
    }
    sprites[13].drawFrame(currentGraphics, temp, x, y, 0);
  }
  
  /**
   * The angle is integer-divided by 360 before the lookup, so every angle from 0 to 359 uses
   * sin(0). fromFixed converts the scaled product back to whole units. offsetY does the same with
   * cos.
   */
  private static int offsetX(int x, int range, int angle)
  {
    return x + fromFixed(range * sin(angle / 360));
  }
  
  private static int offsetY(int y, int range, int angle)
  {
    return y + fromFixed(range * cos(angle / 360));
  }
  
  /**
   * Returns the squared distance, so it is compared against a squared radius with no square root.
   * Very large coordinate differences overflow int.
   */
  private static int distanceSquared(int x1, int y1, int x2, int y2)
  {
    x1 -= x2;
    y1 -= y2;
    return x1 * x1 + y1 * y1;
  }
  
  private static int clampX(int x, int minX, int maxX, int minY)
  {
    if (maxX >= 0) {
      return 0;
    }
    return x + fromFixed((0 - x) * (toFixed(maxX) / 0));
  }
  
  private static String getString2(int id)
  {
    return getSlotString(id);
  }
  
  private static void drawBackground(Graphics g)
  {
    g.drawImage(backgroundImage, 0, 0, 0);
  }
  
  private static void fillBackground(int color)
  {
    currentGraphics.setColor(color);
    currentGraphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
  }
  
  /**
   * Asks for a collection, then pauses 100 ms. An interrupt during the pause is ignored.
   */
  private static void runGc()
  {
    System.gc();
    try
    {
      Thread.sleep(100L);
    }
    catch (Exception localException) {}
  }
  
  /**
   * Both ends are excluded: inRange(220, 220, 240) is false.
   */
  private static boolean inRange(int value, int min, int max)
  {
    if ((value <= min) || (value >= max)) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns how far srcX is from the right edge of whichever of the two boxes contains the point,
   * or 0 if neither does. The point (230, 210) gives 10, and (150, 170) gives -3.
   */
  static int hitOffsetX(int srcX, int srcY)
  {
    int mapX = 0;
    if ((inRange(srcX, 220, 240)) && (inRange(srcY, 200, 260))) {
      mapX = 240 - srcX;
    } else if ((inRange(srcX, 147, 160)) && (inRange(srcY, 160, 185))) {
      mapX = 147 - srcX;
    }
    return mapX;
  }
  
  /**
   * Uses one coordinate against the two bands: 210 gives 10, 170 gives 0, and 190 gives 0.
   */
  static int hitOffsetY(int srcX)
  {
    int mapY = 0;
    if (inRange(srcX, 200, 260)) {
      mapY = 220 - srcX;
    } else if (inRange(srcX, 160, 185)) {
      mapY = 170 - srcX;
    }
    return mapY;
  }
  
  private static String getText(int id)
  {
    return formatNumber(id, sysGiftState);
  }
  
  /**
   * Wraps n cyclically into the inclusive range [min, max]. With min 0 and max 4, n = 7 gives 2
   * and n = -1 gives 4. The negative branch is needed because Java's % keeps the sign of n.
   */
  private static int wrapIndex(int n, int min, int max)
  {
    int temp = (n - min) % (max - min + 1);
    if (temp < 0) {
      return max + 1 + temp;
    }
    return min + temp;
  }
  
  /**
   * Scales value by elapsedMillis / 1000 in fixed point, so 500 ms with value 10 gives 5 in
   * fixed-point form.
   */
  private static int getScaled(int value)
  {
    return mulFixed(divFixed(toFixed(elapsedMillis), toFixed(1000)), toFixed(value));
  }
  
  private static int getShake()
  {
    int shakeOffset = 0;
    // No offset is applied while modal 2 or 3 is open or a key event is being handled.
    if ((transitionType != 2) && (transitionType != 3) && (!busy2))
    {
      if (phase3 == 1) {
        shakeOffset = clampX(direction2 << 7, 0, (int)delayTicks, 0);
      } else if (phase3 == -1)
      {
        shakeOffset = direction2 * -128;
        shakeOffset = clampX(shakeOffset, 0, (int)delayTicks, 0);
        fillBackground(-13859588);
      }
      else if (nextState != -1)
      {
        shakeOffset = direction2 * -128;
      }
    }
    return shakeOffset;
  }
  
  // Quicksort by the sprites' y coordinate.
  private static void sortSprites(Sprite[] sprite, int x, int y)
  {
    int i = x;
    int k = y;
    Sprite pivot = sprite[((x + y) / 2)];
    while (i <= k)
    {
      while (sprite[i].y < pivot.y) {
        i++;
      }
      while (sprite[k].y > pivot.y) {
        k--;
      }
      if (i <= k)
      {
        Sprite tmp = sprite[i];
        sprite[i] = sprite[k];
        sprite[k] = tmp;
        i++;
        k--;
      }
    }
    if (x < i - 1) {
      sortSprites(sprite, x, i - 1);
    }
    if (i < y) {
      sortSprites(sprite, i, y);
    }
  }
  
  /**
   * The alignment set here stays on that sprite for later draws.
   */
  private static void drawText(int id, int align, String msg, int x, int y, int direction)
  {
    sprites[id].setPalette(align);
    sprites[id].drawString(currentGraphics, msg, x, y, direction);
  }
  
  /**
   * If the string load or SoundPlayer setup fails, the error is swallowed and the tables below are
   * still built. Ids 0 to 20 never get a priority and stay at 0, the strongest value, so they can
   * interrupt any sound that has a higher value. lastBytN must already be allocated.
   */
  private static void loadSounds()
  {
    try
    {
      loadStrings("/0");
      SoundEngine.initialize(56);
    }
    catch (Exception localException1) {}
    soundSlots = new byte[56];
    for (int i = 0; i < 56; i++) {
      soundSlots[i] = -1;
    }
    soundCached = new boolean[56];
    literalDataSize = new byte[56];
    for (int i = 0; i < 56; i++) {
      literalDataSize[i] = 0;
    }
    for (int i = 0; i < 1; i++) {
      lastBytN[i] = 15;
    }
    setSoundPriority(21, 2);
    
    setSoundPriority(22, 4);
    
    setSoundPriority(23, 3);
    
    setSoundPriority(24, 2);
    
    setSoundPriority(25, 2);
    
    setSoundPriority(26, 2);
    
    setSoundPriority(27, 3);
    
    setSoundPriority(28, 2);
    
    setSoundPriority(29, 2);
    
    setSoundPriority(30, 2);
    
    setSoundPriority(31, 2);
    
    setSoundPriority(32, 2);
    
    setSoundPriority(33, 2);
    
    setSoundPriority(34, 2);
    
    setSoundPriority(35, 3);
    
    setSoundPriority(36, 2);
    setSoundPriority(37, 2);
    setSoundPriority(38, 3);
    
    setSoundPriority(39, 4);
    
    setSoundPriority(40, 2);
    
    setSoundPriority(41, 2);
    
    setSoundPriority(42, 2);
    
    setSoundPriority(43, 2);
    
    setSoundPriority(44, 2);
    
    setSoundPriority(50, 2);
    
    setSoundPriority(45, 3);
    
    setSoundPriority(46, 4);
    
    setSoundPriority(47, 3);
    
    setSoundPriority(48, 2);
    
    setSoundPriority(49, 3);
    
    setSoundPriority(51, 2);
    
    setSoundPriority(52, 2);
    
    setSoundPriority(53, 2);
    
    setSoundPriority(54, 2);
    
    setSoundPriority(55, 3);
  }
  
  /**
   * Each record is 4 bytes with the id first, and the remaining three bytes are stored at index
   * id, not in record order. Every id must therefore be below the record count.
   */
  private static void loadSoundData()
  {
    try
    {
      selectResource("/32");
      byte[] buffer = readBytes(0);
      closeResource();
      
      readPos = 0;
      int size = readInt(buffer);
      keys = new byte[size];
      dataBlockH = new byte[size];
      imageData = new byte[size];
      for (int i = 0; i < size; i++)
      {
        byte id = readByte(buffer);
        byte key = readByte(buffer);
        byte f = readByte(buffer);
        byte im = readByte(buffer);
        keys[id] = ((byte)key);
        dataBlockH[id] = ((byte)f);
        imageData[id] = ((byte)im);
      }
    }
    catch (Exception localException) {}
  }
  
  /**
   * Stores every sample whose id lies outside the span from musicRange's first to its last
   * element, so musicRange must be sorted. The finally block closes the resource on both the
   * normal and the exception path.
   */
  private static void loadSoundCache()
  {
    try
    {
      selectResource("/34");
      for (int i = 0; i < 56; i++) {
        if ((i < musicRange[0]) || (i > musicRange[musicRange.length - 1]))
        {
          new StringBuffer().append("cache sound ").append(i).append(" is ").append(soundCached[i]);
          SoundEngine.storeSample(readBytes(i), lastByte, i);
        }
      }
    }
    catch (Exception localException)
    {
      return;
    }
    finally
    {
      closeResource();
    }
  }
  
  /**
   * Ids of 56 or more are ignored, and a negative id throws.
   */
  private static void setSoundPriority(int boss, int id)
  {
    if (boss < 56) {
      literalDataSize[boss] = ((byte)id);
    }
  }
  
  /**
   * Marks channel 0 as empty so playSound no longer sees the old sound there.
   */
  static void stopSounds()
  {
    SoundEngine.stopAll();
    for (int i = 0; i < 1; i++)
    {
      soundLoadStatus[i] = -1;
    }
  }
  
  static void stopCurrentSound()
  {
    SoundEngine.stop2(0);
    soundLoadStatus[0] = -1;
  }
  
  static void playSfx(int boss)
  {
    playSound(boss, 1, false, false);
  }
  
  /**
   * When the channel is free, the bar is 16, so any sound with a priority below 16 starts. When it
   * is busy, the bar becomes the playing sound's priority. If that sound has 3, a new sound with 2
   * stops it and plays, while one with 3 or more is dropped. A request for the sound already
   * playing returns at once.
   */
  private static void playSound(int boss, int fireCount, boolean force, boolean isZoom)
  {
    int proirity = isZoom ? 1 : 0;
    if (!altColor) {
      return;
    }
    if ((gameState == 4) && (!introSoundAllowed)) {
      return;
    }
    new StringBuffer().append("SND_PlaySFXSound(").append(boss).append(") ->");
    if (!SoundEngine.hasSample(boss))
    {
      new StringBuffer().append("Not Loaded ").append(boss);
      return;
    }
    int soundIndex = 1;
    for (int i = 0; i < soundIndex; i++) {
      if (soundLoadStatus[0] == boss) {
        return;
      }
    }
    soundIndex = -1;
    int soundChannel = -1;
    int updateCount = 1;
    while (updateCount-- > 0)
    {
      boolean bParam = soundLoadStatus[0] != -1;
      if (!bParam)
      {
        soundChannel = 0;
        proirity = 16;
        break;
      }
      soundIndex = SoundEngine.getPlayingIndex();
      if (soundIndex >= 0) {
        if (literalDataSize[soundIndex] > -1)
        {
          proirity = literalDataSize[soundIndex];
          soundChannel = 0;
        }
      }
    }
    if (soundChannel == -1) {
      return;
    }
    if (literalDataSize[boss] >= proirity) {
      return;
    }
    // Playback also stops once soundPlayCount reaches 1, or while soundCooldown[0] is positive
    // unless force is set. Each successful play sets the cooldown to 300.
    if (soundPlayCount >= 1) {
      return;
    }
    if ((!force) && (soundCooldown[0] > 0)) {
      return;
    }
    if (soundIndex >= 0) {
      SoundEngine.stop2(0);
    }
    SoundEngine.playSound(boss, 1, 15);
    
    soundPlayCount++;
    lastBytN[0] = ((byte)literalDataSize[boss]);
    soundLoadStatus[0] = boss;
    soundCooldown[0] = 300;
    soundLocked[0] = true;
  }
  
  /**
   * True only when channel 0 holds an id from 0 to 20, which are the ids loadSounds leaves at
   * priority 0.
   */
  static boolean isSoundPlaying()
  {
    if ((soundLoadStatus[0] >= 0) && (soundLoadStatus[0] <= 20)) {
      return true;
    }
    return false;
  }
  
  /**
   * The argument is ignored. The method reports whether channel 0 is playing, and returns true if
   * the query throws.
   */
  public static final boolean isSoundLoaded(int le)
  {
    boolean temp = true;
    try
    {
      temp = SoundEngine.isReady(0);
    }
    catch (Exception localException) {}
    return temp;
  }
  
  /**
   * A call while pendingSound is negative only records the id and argument, and updateFrame calls
   * again with them 3 frames later. Other calls play at once when music is on (dirty), reading the
   * priority byte as unsigned and pausing 20 ms after stopping channel 0.
   */
  private static void queueSound(int id, int inParam1)
  {
    if (pendingSound < 0)
    {
      pendingSound = id;
      pendingSoundDelay = 3;
      pendingSoundMode = inParam1;
      return;
    }
    if (dirty)
    {
      int prior = literalDataSize[id] & 0xFF;
      
      SoundEngine.stop2(0);
      try
      {
        Thread.sleep(20L);
      }
      catch (Exception localException) {}
      SoundEngine.playSound(id, inParam1, prior);
      soundLoadStatus[0] = id;
      lastBytN[0] = 1;
      
      soundPlayCount++;
    }
  }
  
  /**
   * Clears the sample of the stage music track nextMusic and ignores any error.
   */
  private static void releaseSound()
  {
    try
    {
      SoundEngine.clearSample(nextMusic);
    }
    catch (Exception localException) {}
  }

    // One part of the game screen class: the result screen that counts up the score,
    // the award messages shown over it and the ending pages after the last stage.
    // Members called here but not declared in this file are declared in the other
    // parts of this class.
    private static final byte S_RESUME = 23;
    private static final byte PAUSE_BG = 60;
    private static final int SOUND_PANEL_LOAD = 21;
    private static final byte S_FLYIN = 46;
    private static final byte S_HUD = 47;
    private static final byte S_HUD_CONFIRM = 48;
    private static final byte S_SELECT = 53;

    private static String[] strings;
    private static byte[] byteBuffer;
    private static int cursor;
    private static byte[] resourceBytes;
    private static int musicIndex;
    private static int musicState;
    private static int stepFirst = 1;
    private static int stepSecond = 2;
    private static int stepThird = 3;
    private static int stepCounted = 4;
    private static int stepReady = 5;
    private static int stepTotal = 6;
    private static int stepFinished = 7;
    private static int messageIndex = -1;
    private static int messageType = -1;
    private static int queuedRecord;
    private static int queuedBonus;
    private static long countEndTime;
    private static long waitStartTime;
    public static int selectedItem;
    private static int resultStep;
    private static int shownScore;
    private static Sprite badge1;
    private static Sprite badge2;
    private static Sprite badge3;
    private static int scrolled;
    private static int messageY;
    private static String messageText;
    private static int messageStyle;
    private static int messagePhase;
    private static boolean inputReady;
    private static int tallyTimer;
    private static int animatedTotal;
    private static long resultStartTime;
    private static int outroStep;
    private static int outroTimer;
    private static int endingPage;
    private static int endingPageIndex;
    // Text ids of the ending pages per world (layouts 56 + world); only the last world, 4, ends
    // the game with pages.
    private static int[][] endingPages = {{}, {}, {}, {}, {686, 687, 688}};
    private static boolean resultSaved;
    private static byte[] tempBytes;
    /**
     * Current screen number; it is compared with 4 and 7 to choose what happens on entry.
     */
    public static int screenId;
    private static boolean selectSecond;
    private static boolean leaveNormal;
    private static boolean leaveSpecial;
    private static short[][][] layouts;
    private static boolean ready;
    private static boolean[] achievedNew;
    private static int tallyCount3;
    private static boolean hintsOn;
    private static boolean demoActive;
    private static boolean tutorialShown;
    private static boolean resumeAvailable;
    static short selectedSlot;
    static short[] slotItems;
    private static Sprite extraSprite;
    // 时间显示文本（ASCII）。
    private static String timeText;
    private static Sprite overlay1;
    private static Sprite overlay2;
    private static Sprite overlay3;
    private static boolean focusVisible;
    private static long resultTime;

    // Picks a music track for the stage, avoiding the one played last.
    private static void setupStage() {
        // Modes 11 and 2 are special-cased: mode 11 always gets track 11, and mode 2 picks its
        // music area at random from 0 to 3. Other modes take the area from mode, lowered by one
        // when it is above zero.
        int track;
        if (gameMode == 11) {
            track = 11;
        } else {
            int area = gameMode == 2 ? randomRange(0, 3) : mode > 0 ? mode - 1 : mode;
            int base;
            // The candidate comes from wrapIndex over the area's base. If it equals musicIndex,
            // the one played last, the next index is wrapped the same way so the same track is not
            // picked twice in a row.
            if ((track = wrapIndex((base = musicRange[area]) + randomRange(0, 1), base, base + 1 - 1)) == musicIndex) {
                track++;
                track = wrapIndex(track, base, base + 1 - 1);
            }
        }
        // nextMusic, musicState and musicIndex are set before loading starts, so they name the new
        // track even if the load below fails.
        nextMusic = track;
        musicState = 1;
        musicIndex = track;
        if (track >= 0) {
            // Any exception while reading or loading the sample just ends the method. The finally
            // block still closes the resource, so selectResource and closeResource always come in
            // pairs.
            try {
                selectResource("/34");
                SoundEngine.loadSample(readBytes(track), lastByte, track);
            } catch (Exception e) {
                return;
            } finally {
                closeResource();
            }
            return;
        }
    }

    private static void startMain() {
        playSound(S_RESUME, 1, false, false);
    }

    private static void resetState() {
        // Starts at -92 because the tally step adds 92 before clamping, so the first counting
        // frame yields exactly 0.
        tallyTimer = -92;
        shownScore = 0;
        // Wall-clock start of the result screen. The badge delays (1, 4 and 7 s) and the 10 s wait
        // before the total is counted up are measured against it.
        resultStartTime = System.currentTimeMillis();
        resultTime = 0L;
        countEndTime = 0L;
        restoreTiles(16);
        resultStep = 0;
        badge1 = null;
        badge2 = null;
        badge3 = null;
        // Bonus is a percentage of baseScore using integer division. For example, bonusLevel 2
        // with baseScore 1234 gives 1234 * 15 / 100 = 185; any other level gives 0.
        if (bonusLevel == 1) {
            bonusScore = baseScore * 10 / 100;
        } else if (bonusLevel == 2) {
            bonusScore = baseScore * 15 / 100;
        } else if (bonusLevel == 3) {
            bonusScore = baseScore * 20 / 100;
        } else {
            bonusScore = 0;
        }
        resultSaved = false;
        scrolled = 0;
        messageText = "";
        messageStyle = 2;
        messageY = 0;
        messageType = -1;
        // A negative selectedSlot means no slot is chosen, and selectedItem is then -1 instead of
        // an index into slotItems.
        if (selectedSlot >= 0) {
            selectedItem = slotItems[selectedSlot];
        } else {
            selectedItem = -1;
        }
        focusVisible = false;
        setTile(16, 33, 17, 0);
        // Modes 2 and 11 have no badges, so flags 20 to 22 are cleared. Cells 6, 12, 7, 13 and 9
        // have their x coordinate (index 2) moved 16 pixels right, from +26 - 10, to fill the
        // space.
        if (gameMode == 2 || gameMode == 11) {
            setFlag10(16, 20, false);
            setFlag10(16, 21, false);
            setFlag10(16, 22, false);
            setTile(16, 6, 2, getSpriteCoord(16, 6, 2) + 26 - 10);
            setTile(16, 12, 2, getSpriteCoord(16, 12, 2) + 26 - 10);
            setTile(16, 7, 2, getSpriteCoord(16, 7, 2) + 26 - 10);
            setTile(16, 13, 2, getSpriteCoord(16, 13, 2) + 26 - 10);
            setTile(16, 9, 2, getSpriteCoord(16, 9, 2) + 26 - 10);
        }
        // Normal modes offer two options on the result menu and modes 2 and 11 offer one. The
        // cursor starts on the last option.
        if (gameMode != 2 && gameMode != 11) {
            optionCount = 2;
        } else {
            optionCount = 1;
        }
        cursor = optionCount - 1;
        setTile(16, 32, 11, 1);
        focusVisible = true;
    }

    private static void clearInput() {
        // Clears the 18 award flags that pickAction scans. Both queues are reset to -1, which
        // pickAction treats as empty.
        for (int i = 0; i < 18; i++) {
            achievedNew[i] = false;
        }
        queuedRecord = -1;
        queuedBonus = -1;
        messageType = -1;
    }

    private static void drawResults() {
        processTiles(16, false, 0, 0);
        // Slot 3 shows the running score. Slot 5 shows previousBest until the total step, then the
        // animated total counted up by updateGame.
        showText(formatNumber(shownScore, hudValue), 3);
        if (resultStep >= stepTotal) {
            showText(formatNumber(animatedTotal, hudValue), 5);
        } else {
            showText(formatNumber(previousBest, hudValue), 5);
        }
        // Each tally line appears once its step is reached and is hidden only while resultStep
        // equals stepTotal. These >= tests assume the step fields hold ascending values.
        if (resultStep >= stepFirst && resultStep != stepTotal) {
            showText("x " + fuel, 12);
        }
        if (resultStep >= stepSecond && resultStep != stepTotal) {
            showText("x " + bestScore3, 13);
        }
        if (gameMode != 2 && gameMode != 11 && resultStep >= stepThird && resultStep != stepTotal) {
            showText("x " + tallyCount3, 14);
        }
        if (gameMode != 2 && gameMode != 11 && resultStep >= stepCounted && resultStep != stepTotal) {
            // Play time is shown as zero-padded minutes and seconds. For example, 125000 ms gives
            // 125 s, 2 min 5 s, and the text "02:05". Minutes are not capped, so 100 or more shows
            // three digits.
            int total = elapsedMs2 / 1000;
            int minutes = total / 60;
            int seconds = total % 60;
            timeText = "";
            if (minutes < 10) {
                timeText = timeText + "0" + minutes;
            } else {
                timeText = timeText + "" + minutes;
            }
            timeText = timeText + ":";
            if (seconds < 10) {
                timeText = timeText + "0" + seconds;
            } else {
                timeText = timeText + "" + seconds;
            }
            showText("" + timeText, 15);
        }
        if (resultStep >= stepCounted && resultStep != stepTotal) {
            drawTextAt(getLabel(366), 16, 16, 0, 0);
            showText("" + bonusScore, 17);
        }
        // Bit 0x200 of the millisecond clock flips every 512 ms, so the focus entry blinks on and
        // off at that rate while focusVisible is set.
        if (focusVisible && (System.currentTimeMillis() & 0x200L) != 0L) {
            drawEntry(16, 33, 0, 0);
        }
        if (resultStep == stepTotal) {
            // The label is drawn with anchor 3 at the centre of cell 8, found by adding half the
            // cell's width (index 5) and height (index 6) to its x and y.
            short x = getSpriteCoord(16, 8, 2);
            short y = getSpriteCoord(16, 8, 3);
            int halfWidth = getSpriteCoord(16, 8, 5) >> 1;
            int halfHeight = getSpriteCoord(16, 8, 6) >> 1;
            short frame = getSpriteCoord(16, 8, 8);
            sprites[3].setPalette(frame);
            sprites[3].drawString(BaseCanvas.currentGraphics, "" + getLabel(107), x + halfWidth, y + halfHeight, 3);
        }
    }

    private static void updateGame() {
        // The key is read once per frame and used for skipping, moving the cursor and confirming
        // below.
        int key = findFreeKeySlot();
        resultTime += (long) elapsedMillis;
        inputReady = true;
        if (resultStep < stepCounted) {
            // The count-up step covers baseScore + bonusScore in about 2500 ms of frame time, and
            // is never less than 1. For example, a total of 5000 at elapsedMillis 50 adds 100 per
            // frame, done in 50 frames.
            int step = (baseScore + bonusScore) * elapsedMillis / 2500;
            int increment = step > 1 ? step : 1;
            // When the count reaches the total, or key 5 or 11 skips it, the score is pinned to
            // the exact total and the counting step ends. inputReady goes false so the same key
            // press cannot also confirm a menu option on this frame.
            if ((shownScore += increment) >= baseScore + bonusScore || key == 5 || key == 11) {
                stopSounds();
                shownScore = baseScore + bonusScore;
                resultStep = stepCounted;
                countEndTime = resultTime;
                messageTimer = 0;
                inputReady = false;
            }
            if (key == 5 || key == 11) {
                // On a skip, resultStartTime becomes 7000, so the current time minus it is far
                // above every delay below. Badges and the total step then no longer wait on the
                // clock.
                resultStartTime = 7000L;
            }
        }
        if (gameMode != 2 && gameMode != 11) {
            // Badge thresholds are entries 13 to 15 of thresholds. Each badge is created at
            // most once, because of the null check, once the shown score reaches its threshold and
            // its delay since the result started has passed.
            int first = thresholds[13];
            int second = thresholds[14];
            int third = thresholds[15];
            if (badge1 == null && shownScore >= first && System.currentTimeMillis() - resultStartTime > 1000L) {
                short x = getSpriteCoord(16, 20, 2);
                short y = getSpriteCoord(16, 20, 3);
                badge1 = Sprite.spawnAnimation(sprites[PAUSE_BG], 0, x, y, 19, 200, 30, 13, 0);
                setFlag10(16, 23, true);
                playCueAgain();
            }
            if (badge2 == null && shownScore >= second && System.currentTimeMillis() - resultStartTime > 4000L) {
                short x = getSpriteCoord(16, 21, 2);
                short y = getSpriteCoord(16, 21, 3);
                badge2 = Sprite.spawnAnimation(sprites[PAUSE_BG], 0, x, y, 19, 200, 30, 13, 0);
                setFlag10(16, 24, true);
                playCueAgain();
            }
            if (badge3 == null && shownScore >= third && System.currentTimeMillis() - resultStartTime > 7000L) {
                short x = getSpriteCoord(16, 22, 2);
                short y = getSpriteCoord(16, 22, 3);
                badge3 = Sprite.spawnAnimation(sprites[PAUSE_BG], 0, x, y, 19, 200, 30, 13, 0);
                setFlag10(16, 25, true);
                playCueAgain();
            }
        }

        // Cumulative score marks for the tally lines: the second line needs bonusScores[0] +
        // bonusScores[1].
        int s1Count = bonusScores[0];
        int s2Count = bonusScores[0] + bonusScores[1];

        // These checks run in order within one frame, so a large jump in shownScore can advance
        // through several steps at once.
        if (resultStep == 0 && shownScore >= 0) {
            resultStep = stepFirst;
        }

        if (resultStep == stepFirst && shownScore >= s1Count) {
            resultStep = stepSecond;
        }

        if (resultStep == stepSecond && shownScore >= s2Count) {
            resultStep = stepThird;
        }

        // After counting ends, the screen waits 500 ms of resultTime, and for newRecord, before
        // entering the ready step.
        if (resultStep == stepCounted && newRecord && resultTime - countEndTime > 500L) {
            resultStep = stepReady;
            waitStartTime = resultTime;
        }

        // The panel flags are read before the transitions below change them, so each panel's sound
        // plays only on the frame its flag is first turned on.
        boolean shownFirst = isFlagged(6);
        boolean shownSecond = isFlagged(7);
        boolean shownThird = isFlagged(10);
        boolean shownTime = isFlagged(11);

        // The total step needs 200 ms in the ready step and 10 s since the result started. It then
        // hides the tally panels so only the total remains.
        if (resultStep == stepReady && resultTime - waitStartTime > 200L && System.currentTimeMillis() - resultStartTime > 10000L) {
            resultStep = stepTotal;

            setFlag10(16, 11, false);
            setFlag10(16, 7, false);
            setFlag10(16, 9, false);
            setFlag10(16, 6, false);
            setFlag10(16, 10, false);

            playSound(S_SELECT, 1, false, false);
        }

        // Counts the total up over 2000 steps of the tally timer
        if (resultStep == stepTotal) {
            // tallyTimer grows by 92 per frame and is clamped to 0..2000. The total is
            // interpolated linearly. For example, previousBest 1000, shownScore 3000 and t 920 give
            // 1000 + 2000 * 920 / 2000 = 1920. It takes 23 frames from the -92 start to finish.
            int t = (tallyTimer += 92) < 0 ? 0 : tallyTimer > 2000 ? 2000 : tallyTimer;
            animatedTotal = previousBest + (shownScore - previousBest) * t / 2000;
            if (t >= 2000) {
                resultStep = stepFinished;
            }
        }

        if (resultStep >= stepCounted) {
            if (levelIndex == 9) {
                setMarkers(-1, 1);
            } else {
                setMarkers(0, 1);
            }

            // In touch mode the cursor is fixed to the last option for the mode, so key navigation
            // below changes it only for that frame.
            if (touchEnabled) {
                if (gameMode != 2 && gameMode != 11) {
                    cursor = 1;
                } else {
                    cursor = 0;
                }
            }

            if (key == 3 || key == 10) {
                // With playerCount 3 the cursor is held at 1. Otherwise it wraps within
                // 0..optionCount-1; with a single option it stays at 0.
                if (playerCount != 3) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = optionCount - 1;
                    }
                } else {
                    cursor = 1;
                }

                playSound(S_HUD, 1, false, false);
            } else if (key == 4 || key == 12) {
                if (playerCount != 3) {
                    cursor++;
                    if (cursor > optionCount - 1) {
                        cursor = 0;
                    }
                } else {
                    cursor = 1;
                }
                playSound(S_HUD, 1, false, false);
            }

            // Keys 18, 5 and 11 confirm the focused option only when inputReady is set, which
            // stops the count-skip press from also confirming. Option 0 replays the level as a
            // restart (hitFlag, so the used items are not charged); option 1 goes on to the next
            // level.
            if ((key == 18 || key == 5 || key == 11) && inputReady) {
                if (cursor == 0) {
                    hitFlag = true;
                } else if (cursor == 1) {
                    selectSecond = true;
                    flushPending();
                }
            }

            // Key 19 leaves the screen except when levelIndex is 9. The flag chosen depends on
            // whether the mode is normal (back to the level page) or one of 2 and 11 (back to the
            // arcade choice).
            if (key == 19 && levelIndex != 9) {
                if (gameMode != 2 && gameMode != 11) {
                    leaveNormal = true;
                } else {
                    leaveSpecial = true;
                }
                flushPending();
            }

            if (leaveSpecial || leaveNormal || hitFlag || selectSecond) {
                // With playerCount not 3 and levelIndex not 9, or with mode 3 or lower, the screen
                // goes to 30. Otherwise it goes to 29, which shows the ending pages for this mode,
                // starting at page index 0 and driven by updateSub.
                if (playerCount != 3 && levelIndex != 9 || mode <= 3) {
                    stopCurrentSound();
                    screenId = 30;
                } else {
                    screenId = 29;

                    setFlag10(16, 23, true);
                    setFlag10(16, 24, true);
                    setFlag10(16, 25, true);
                    restoreTiles(56 + mode);
                    restoreTiles(55);

                    outroStep = 0;
                    outroTimer = 0;
                    endingPageIndex = 0;
                    endingPage = endingPages[mode][endingPageIndex];
                }
                // Badges are released through Sprite.release and set to null on every exit path, so
                // they do not linger into the next screen.
                if (badge1 != null) {
                    Sprite.release(badge1);
                    badge1 = null;
                }
                if (badge2 != null) {
                    Sprite.release(badge2);
                    badge2 = null;
                }
                if (badge3 != null) {
                    Sprite.release(badge3);
                    badge3 = null;
                }
            }
        }

        // Each tally panel is turned on with a load sound when its step is first reached. The
        // third panel and the time panel exist only in normal modes.
        if (!shownFirst && resultStep >= stepFirst && resultStep != stepTotal) {
            setFlag10(16, 6, true);
            playSound(SOUND_PANEL_LOAD, 1, false, false);
        }

        if (!shownSecond && resultStep >= stepSecond && resultStep != stepTotal) {
            setFlag10(16, 7, true);
            setFlag10(16, 9, true);
            playSound(SOUND_PANEL_LOAD, 1, false, false);
        }

        if (gameMode != 2 && gameMode != 11 && !shownThird && resultStep >= stepThird && resultStep != stepTotal) {
            setFlag10(16, 10, true);
            playSound(SOUND_PANEL_LOAD, 1, false, false);
        }

        if (gameMode != 2 && gameMode != 11 && !shownTime && resultStep >= stepCounted && resultStep != stepTotal) {
            setFlag10(16, 11, true);
            playSound(SOUND_PANEL_LOAD, 1, false, false);
        }

        // From the counting step on, queued messages are started and the menu highlights are
        // updated every frame. The blinking focus entry used during counting is turned off.
        if (resultStep >= stepCounted) {
            pickAction();
            setTile(16, 32, 11, 0);
            setTile(16, 33, 17, 0);
            focusVisible = false;
            if (playerCount != 3) {
                setCellFrame(16, 18, 1);
            }
            if (gameMode != 2 && gameMode != 11) {
                setCellFrame(16, 19, 1);
            }

            // Only the cell at index 18 + cursor gets highlight value 1. The other option cells,
            // 18 up to 18 + optionCount - 1, are set to 0.
            for (int i = 0; i < optionCount; i++) {
                if (cursor != i) {
                    setTile(16, i + 18, 20, 0);
                } else {
                    setTile(16, 18 + cursor, 20, 1);
                }
            }
        }

        // Buckets 5 and 12 scroll upward at the speed of one frame-rect extent per second (its y
        // plus height) until the total scrolled reaches that extent.
        sprites[PAUSE_BG].getFrameRect(0, 7, barRect, 0);
        int offset = barRect[1] + barRect[3];
        if (scrolled < offset) {
            int offsetStep = offset * elapsedMillis / 1000;
            scrolled += offsetStep;
            Sprite.shiftBucket(5, -offsetStep);
            Sprite.shiftBucket(12, -offsetStep);
        }
    }

    // Takes the next queued message: awards first, then a record, then a bonus.
    private static void pickAction() {
        // A new message is taken only while none is showing (messageIndex -1), and at most one per
        // call. Awards go first, lowest index first, then a record, then a bonus.
        if (messageIndex == -1) {
            for (int i = 0; i < 18; i++) {
                if (achievedNew[i]) {
                    messageTimer = 0;
                    messageIndex = i;
                    achievedNew[i] = false;
                    messageType = 0;
                    break;
                }
            }
        }

        if (messageIndex == -1 && queuedRecord >= 0) {
            messageTimer = 0;
            messageIndex = queuedRecord;
            queuedRecord = -1;
            messageType = 1;
        }

        if (messageIndex == -1 && queuedBonus >= 0) {
            messageTimer = 0;
            messageIndex = queuedBonus;
            queuedBonus = -1;
            messageType = 2;
        }

        // A queuedRecord of -1000 is a separate case: it becomes message type 3, and messageIndex
        // takes the value -1000.
        if (messageIndex == -1 && queuedRecord == -1000) {
            messageTimer = 0;
            messageIndex = queuedRecord;
            queuedRecord = -1;
            messageType = 3;
        }
    }

    // Moves the message in from below, holds it and moves it back out over 4000 ms.
    private static void updateText() {
        // The timer is clamped to 0..4000 for the phase choice. messageTimer itself keeps growing
        // until pickAction resets it to 0 for the next message.
        int t = (messageTimer += elapsedMillis) < 0 ? 0 : messageTimer > 4000 ? 4000 : messageTimer;
        int[] frames = {20, 50, 80};
        int startY = getScreenHeight() + 150;
        // The message slides from 150 pixels below the screen bottom by this distance. For
        // example, a screen height of 320 gives startY 470 and distance -35, so the message
        // settles at y 435.
        int distance = -((getScreenHeight() >> 1) - 125);

        int progress = 0;

        if (t < 1000) {
            messagePhase = 0;
            progress = t;

            if (messageType == 0) {
                messageText = getLabel(345);
                messageStyle = 3;
            }

            if (messageType == 1) {
                messageText = getLabel(428);
                messageStyle = 3;
            }

            if (messageType == 2) {
                messageText = getLabel(357);
                messageStyle = 3;
            }

            if (messageType == 3) {
                messageText = getLabel(429);
                messageStyle = 3;
            }
        } else if (t >= 1000 && t < 2000) {
            messagePhase = 1;
            progress = 1000;

            // The cue sound plays only in the first 200 ms of the hold phase, and not for type 3.
            if (t < 1200 && messageType < 3) {
                playSound(S_SELECT, 1, true, false);
            }
        } else if (t >= 2000 && t < 3000) {
            messagePhase = 2;
            progress = 1000;

            // Award detail labels are mapped in ranges that skip some label numbers. Index 0 uses
            // 293, 1 to 3 use 295 to 297, 4 to 8 use 301 to 305, 9 to 13 use 307 to 311, and 14 or
            // higher start at 313. For example, award 5 uses label 302.
            if (messageType == 0) {
                if (messageIndex == 0) {
                    messageText = getLabel(293 + messageIndex);
                } else if (messageIndex > 0 && messageIndex < 4) {
                    messageText = getLabel(294 + messageIndex);
                } else if (messageIndex >= 4 && messageIndex < 9) {
                    messageText = getLabel(297 + messageIndex);
                } else if (messageIndex >= 9 && messageIndex < 14) {
                    messageText = getLabel(298 + messageIndex);
                } else if (messageIndex >= 14) {
                    messageText = getLabel(299 + messageIndex);
                }
                messageStyle = 2;
            }

            if (messageType == 2) {
                messageText = getLabel(347 + messageIndex);
                messageStyle = 2;
            }

            if (messageType == 3) {
                messageText = getLabel(429);
                messageStyle = 2;
            }
        } else if (t >= 3000 && t < 4000) {
            messagePhase = 3;
            progress = 1000 - (t - 3000);
        } else if (t == 4000) {
            messageIndex = -1;
        }

        messageY = startY + progress * distance / 1000;
    }

    private static void showWrappedMessage(String text, int frame, int y) {
        // Text is wrapped to half the screen width, because maxWidth - 40 equals screenWidth / 2.
        int maxWidth = (getScreenWidth() >> 1) + 40;
        caption = sprites[4].wrapText(text, maxWidth - 40);

        sprites[4].measureText(caption);

        int boxHeight;
        // The box height is the wrapped text height plus 89, never less than 150. It is used only
        // to place cell 26 above the message.
        if ((boxHeight = Sequence.getTextHeight() + 64 + 25) < 150) {
            boxHeight = 150;
        }

        drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 1);

        BaseCanvas.currentGraphics.setColor(-570425345);
        sprites[4].setPalette(frame);

        sprites[fontIndex].drawString(BaseCanvas.currentGraphics, caption, getScreenWidth() >> 1, getScreenHeight() >> 1, 3);
        short mapID = getSpriteCoord(16, 26, 5);
        short mapFrame = getSpriteCoord(16, 26, 6);
        int moreWidth = sprites[mapID].getFrameWidth(mapFrame);
        int moreHeight = sprites[mapID].getFrameWidth(mapFrame);

        setTile(16, 26, 2, (getScreenWidth() >> 1) - (moreWidth >> 1) - 10);
        setTile(16, 26, 3, y - (boxHeight >> 1) - (moreHeight >> 1) - 10);
        drawCell(16, 26, false, 0, 0);

        // The record icon, cell 10, is moved under the message only for its draw. Its layout
        // position is saved and put back afterwards, so the result panel that uses cell 10 is
        // unaffected.
        if (messagePhase >= 2 && messageType == 1) {
            short iconX = getSpriteCoord(16, 10, 2);
            short iconY = getSpriteCoord(16, 10, 3);

            setTile(16, 10, 2, (getScreenWidth() >> 1) - 5);
            setTile(16, 10, 3, y + 33);
            drawCell(16, 10, false, 0, 0);

            setTile(16, 10, 2, iconX);
            setTile(16, 10, 3, iconY);
        }
    }

    private static void playCueAgain() {
        playSound(S_FLYIN, 1, false, false);
    }

    // Hides the overlays, then shows the ending pages one key press at a time.
    private static void updateSub() {
        int k = findFreeKeySlot();
        // The outro runs in three steps. Step 0 waits 2000 ms and hides the overlays. Step 1 waits
        // another 2000 ms, sets exit value 1 and plays the resume sound. Step 2 waits for a
        // confirm key to advance through the pages.
        switch (outroStep) {
            case 0:
                if ((outroTimer += elapsedMillis) >= 2000) {
                    outroTimer = 0;
                    Sprite.setEnabled(null, false);
                    Sprite.setEnabled(overlay3, false);
                    Sprite.setEnabled(overlay1, false);
                    Sprite.setEnabled(overlay2, false);
                    Sprite.setEnabled(extraSprite, false);
                    outroStep = 1;
                    return;
                }
                break;
            case 1:
                if ((outroTimer += elapsedMillis) >= 2000) {
                    outroStep = 2;
                    outroTimer = 0;
                    setExitValue(1);
                    playSound(S_RESUME, 1, false, false);
                    return;
                }
                break;
            case 2:
                if (k != 18 && k != 5 && k != 11) {
                    break;
                }
                selectSecond = true;
                // Each confirm moves to the next page of endingPages[mode]. After the last page
                // the screen goes to 30, the ending tiles are restored and the exit value goes
                // back to 0.
                if (++endingPageIndex >= endingPages[mode].length) {
                    screenId = 30;
                    restoreTiles(56 + mode);
                    restoreTiles(55);
                    setExitValue(0);
                } else {
                    endingPage = endingPages[mode][endingPageIndex];
                }
                playSound(S_HUD_CONFIRM, 1, false, false);
                break;
            default:
                break;
        }
    }

    /*
     * Runs one screen of a piece-matching board game: updateBoard advances the play state by one tick
     * and drawGame paints the resulting frame. All state is static and shared between the two methods.
     * updateBoard polls input, advances timers and animations, runs the rules for the current gameMode,
     * then handles the face reactions, a carrier that delivers a new piece into a board slot, bonus
     * spawns and combo messages. drawGame composes the frame back to front: a background cached in its
     * own buffer, board layers, direction pointers, pieces, depth-sorted characters, the aim guide,
     * banners, the item slot, the score and overlays. The two methods pass work to each other through
     * numbered events, which queueCommand queues and removeCommand checks.
     */

    /**
     * Every member is static, so only one game state exists at a time and any code in the program can
     * change it.
     */
    private static int lastScreen;
    private static int nextScreen;
    /*
     * Runs a round's actors, which are the units in entities, the helper units that enter from the
     * left and the targeting icon, and keeps their state in static fields shared by every method.
     * Positions are mostly 16.16 fixed point, with the pixel value taken by >>16. When aiMode is 3,
     * updateState drives the helper units, with spawnUnit sending them in and resetUnit parking them
     * again, and it also steps the dialogPanel through the states held in cursorSeed. pickTarget,
     * finalizeTarget and checkDropCollision form a cycle keyed on carrierState: 0 means idle, 1 means
     * aiming and 3 means dropped. The five slot arrays, which are indexed 0..4, are rebuilt by
     * resetSlot and released by releaseAll.
     */
    /**
     * Runs up to five units that fly in from off screen, take a Piece and either carry it to a cell
     * beside another piece or leave with it, together with the choice of the next action value and the
     * loading of rule tables from a resource. startAttack claims a free slot and picks a target.
     * updateUnit is then called for each slot every frame: it moves both slot sprites along eased legs
     * and steps the slot through its states until the slot is free again. setUnitIdle and retreatUnit
     * cut a run short and send the unit off screen. chooseAction feeds setupPanels, which keeps two
     * consecutive choices on two sprites. All state lives in static fields, and every per-slot array
     * is indexed by the same slot number.
     */
    private static boolean started = false;
    private static boolean firstRun = true;
    private static String[] texts;
    private static boolean menuDirty;
    public static int screenVariant;
    public static int screenLayout;
    private static byte[] saveData;
    private static int carrierCooldown;
    private static int carrierDelay;
    private static boolean keyRepeat;
    private static byte[] layoutData;
    private static byte[] textData;
    private static int boardWidth;
    private static int boardHeight;
    private static int rowCount;
    private static int columnCount;
    private static Sprite cursorSprite;
    private static int scoreBounce;
    private static long startTime;
    private static byte[] rowData;
    /**
     * Action values indexed by the position picked from the 22 weights in dialogTextBytes.
     */
    private static short[] scoreTable;
    private static byte[] colorData;
    /**
     * While set, drawGame re-renders the cached background into graphics and clears it; otherwise
     * it only blits the cache with drawBackground.
     */
    public static boolean backgroundDirty;
    public static boolean menuActive;
    public static int controlMode;
    public static int marginLeft;
    public static int marginRight;
    private static boolean vibrate;
    public static boolean clearing;
    private static short[][][] tables;
    private static boolean carrierDisabled;
    private static int itemState;
    private static int itemFrame;
    static Actor[] layers;
    public static int viewMode;
    private static int eventType;
    private static int eventVariant;
    private static int eventCount;
    private static Sprite carrierSprite;
    private static Sprite cargoSprite;
    /**
     * 0 means idle, 1 means flying in toward the target slot, 2 means a short hold at the slot,
     * and 3 or 4 means flying back off-screen.
     */
    private static int carrierState;
    /**
     * Counts down by BaseCanvas.elapsedMillis each tick; the state changes when it reaches zero or
     * below.
     */
    private static int carrierTime;
    private static int carrierDuration;
    private static int carrierX;
    private static int carrierY;
    private static int carrierTargetX;
    private static int carrierTargetY;
    private static int carrierOriginX;
    private static int carrierOriginY;
    private static Sprite2 carrierTarget;
    private static int carrierSlot;
    private static int carrierType;
    private static boolean carrierFromLeft;
    private static int carrierQueue;
    /**
     * Scratch array, refilled from cursorSprites every frame before sorting; each sprite's
     * order field keeps its original index.
     */
    private static Sprite[] sortedSprites = new Sprite[5];
    private static boolean[] slotActive;
    private static int tutorialStage;
    private static int tutorialValue;
    /**
     * First of the three achievement rows shown on the options screen; wrapIndex keeps it between
     * 0 and 17.
     */
    private static int idleTime;
    public static int baselineY;
    private static Sprite2 aimPiece;
    static int hurtTimer;
    public static int tickCount;
    private static boolean overlayVisible;
    private static int overlayLayout;
    private static boolean bannerVisible;
    private static int targetScore;
    private static short[] comboThresholds;
    /**
     * Countdown in ticks that sits at -1 when idle; the combo message fires on the tick it reaches
     * 0.
     */
    private static int comboDelay;
    private static byte[] shotsPerRow;
    private static byte[] rowsPerLevel;
    private static int rowsCleared;
    private static int pendingRows;
    private static int rowInterval;
    private static int rowTimer;
    private static int levelBannerTime;
    private static int pendingSpawns;
    private static int startBannerTime;
    private static int boardOffset;
    private static int cameraStep;
    private static int lastBoardOffset;
    private static boolean boardDropPending;
    private static Sprite bodySprite;
    private static int bodyY;
    private static int bodyBaseY;
    private static Sprite faceSprite;
    /**
     * Animation position of faceSprite that sets condition bit 0x4.
     */
    private static int faceAnimation;
    private static int faceX;
    private static int faceY;
    private static int faceBaseY;
    private static Sprite bodyBackSprite;
    private static Sprite frameSprite;
    private static int frameX;
    private static int frameY;
    private static int frameBaseY;
    private static int scoreDigits;

    /**
     * Paints back to front and resets the clip to the full screen first, so no clip is left over
     * from the last frame. From screenId 30 upward, only the background (and layer 14 in mode 3)
     * is drawn beneath the popups.
     */
    private static void drawGame(boolean fullRedraw) {
        BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        if (screenId < 30) {
            if (backgroundDirty) {
                // render the static background once into its own buffer
                BaseCanvas.setGraphics(graphics);
                // Below state 28 the whole screen is cached. Otherwise the cache is clipped to the
                // bottom edge of frame 7 of sprites[60], so the area below it is drawn fresh every
                // frame.
                if (screenId < 28) {
                    BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                } else {
                    sprites[60].getFrameRect(0, 7, barRect, 0);
                    // barRect holds x, y, width and height, so y plus height is the frame's bottom
                    // edge. For example, y 10 and height 20 give a clip height of 30.
                    int top = barRect[1] + barRect[3];
                    BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), top);
                }
                Sprite.drawBucket(6);
                if (gameMode != 3) {
                    Sprite.drawBucket(14);
                }
                // The flag is cleared before runGc runs and its exceptions are swallowed, so a failure
                // there does not cause the cache to be rendered again every frame.
                backgroundDirty = false;
                BaseCanvas.setGraphics((Graphics) null);
                try {
                    runGc();
                } catch (Exception ignored) {}
            }
            drawBackground(BaseCanvas.currentGraphics);
            Sprite.drawBucket(5);
            Sprite.drawBucket(11);
            // In mode 3, layer 14 was left out of the cache, so it is drawn live here along with
            // the board frame. drawHud may change the clip, hence the reset right after.
            if (gameMode == 3 || viewMode == 2) {
                drawHud();
                Sprite.drawBucket(14);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            }
            setBoardClip();
            drawEntities(7);
            drawBottomBar();
            // Layer 7 is skipped only in viewMode 2 during screenId 18 when no menu is active.
            if (viewMode != 2 || screenId != 18 || menuActive) {
                Sprite.drawBucket(7);
            }
            setBoardClip();
            sprites[60].getFrameRect(0, 6, barRect, 0);
            short bottomOffset = getSpriteCoord(3, 6, 3);
            int top = barRect[1] + barRect[3];
            // The board clip runs from the header's bottom edge to baselineY - 53 + bottomOffset +
            // 15, and layout 2 with variant 0 or 9 gets 15 more pixels. For example, baselineY
            // 200, bottomOffset 10 and top 30 give a height of 142, so the clip ends at y 172.
            if (screenLayout == 2 && screenVariant == 0 || screenLayout == 2 && screenVariant == 9) {
                BaseCanvas.setClip(marginLeft, top, BaseCanvas.getScreenWidth() - marginLeft - marginRight, baselineY - 53 + bottomOffset - top + 15 + 15);
            } else {
                BaseCanvas.setClip(marginLeft, top, BaseCanvas.getScreenWidth() - marginLeft - marginRight, baselineY - 53 + bottomOffset - top + 15);
            }
            // Even directions use frame base 151 and odd ones use 158, plus the pointer's own
            // frame offset. The last argument picks the transform per direction, and directions 0
            // and 4 are nudged one pixel right. Any other direction draws nothing.
            for (int n = 0; n < 10; n++) {
                if (actors2[n] != null) {
                    switch (actors2[n].getPayloadHigh()) {
                        case 0:
                            sprites[28].drawFrame(BaseCanvas.currentGraphics, 151 + Sprite2.frameSlot, actors2[n].tileX + 1, actors2[n].tileY, 5);
                            break;
                        case 1:
                            sprites[28].drawFrame(BaseCanvas.currentGraphics, 158 + Sprite2.frameSlot, actors2[n].tileX, actors2[n].tileY, 2);
                            break;
                        case 2:
                            sprites[28].drawFrame(BaseCanvas.currentGraphics, 151 + Sprite2.frameSlot, actors2[n].tileX, actors2[n].tileY, 0);
                            break;
                        case 3:
                            sprites[28].drawFrame(BaseCanvas.currentGraphics, 158 + Sprite2.frameSlot, actors2[n].tileX, actors2[n].tileY, 0);
                            break;
                        case 4:
                            sprites[28].drawFrame(BaseCanvas.currentGraphics, 151 + Sprite2.frameSlot, actors2[n].tileX + 1, actors2[n].tileY, 4);
                            break;
                        case 5:
                            sprites[28].drawFrame(BaseCanvas.currentGraphics, 158 + Sprite2.frameSlot, actors2[n].tileX, actors2[n].tileY, 1);
                            break;
                        case 6:
                            sprites[28].drawFrame(BaseCanvas.currentGraphics, 151 + Sprite2.frameSlot, actors2[n].tileX, actors2[n].tileY, 1);
                            break;
                        case 7:
                            sprites[28].drawFrame(BaseCanvas.currentGraphics, 158 + Sprite2.frameSlot, actors2[n].tileX, actors2[n].tileY, 5);
                            break;
                        default:
                            break;
                    }
                }
            }
            setBoardClip();
            drawBottomBar();
            Sprite.drawBucket(7);
            Sprite2.renderAll();
            drawEntities(1);
            drawBottomBar();
            Sprite.drawBucket(10);
            setBoardClip();
            Sprite.drawBucket(15);
            int distance;
            // The absolute vertical distance is computed inline, so the aim piece is drawn only
            // within 8 pixels of baselineY. For example, screenY 195 against baseline 200 gives 5,
            // so it is drawn; 210 gives 10, so it is not.
            if (aimPiece != null && ((distance = aimPiece.tileY - baselineY) < 0 ? -distance : distance) < 8) {
                aimPiece.render();
            }
            setBoardClip();
            boolean anyActive = false;
            // order records each sprite's slot before sorting, so that altSprites, which
            // are indexed by slot, still match their sprite after sorting.
            for (int n = 0; n < 5; n++) {
                sortedSprites[n] = cursorSprites[n];
                sortedSprites[n].textId = n;
                if (hitboxLeft[n] != 0) {
                    anyActive = true;
                }
            }
            // When every hitboxLeft entry is 0, no slot sprite or overlay is drawn at all.
            if (anyActive) {
                sortSprites(sortedSprites, 0, sortedSprites.length - 1);
                for (int n = 0; n < 5; n++) {
                    if (sortedSprites[n] != null) {
                        sortedSprites[n].draw();
                        Sprite overlay;
                        if ((overlay = altSprites[sortedSprites[n].textId]) != null) {
                            overlay.draw();
                        }
                    }
                }
            }
            Sprite.drawBucket(3);
            sprites[60].getFrameRect(0, 6, barRect, 0);
            int headerBottom = barRect[1] + barRect[3];
            getTileBounds(3, 7, 0, 0, barRect);
            // Layer 4 is clipped to layout rect 3/7 shifted down by the header's bottom edge, and
            // the clip runs to the screen bottom.
            BaseCanvas.setClip(barRect[0], barRect[1] + headerBottom, barRect[2], BaseCanvas.getScreenHeight() - (barRect[1] + headerBottom));
            Sprite.drawBucket(4);
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            Sprite.drawBucket(1);
            if (canFire) {
                // Each lit aim-guide point is a small plus shape, a 4x2 bar crossed by a 2x4 bar
                // in the current ball's colour, with a one-pixel white centre.
                for (int n = 0; n < 6; n++) {
                    if (iconLit[n]) {
                        BaseCanvas.setColor(colorPalette[messageScroll]);
                        BaseCanvas.fillRect(iconRects[n][0], iconRects[n][1], 4, 2);
                        BaseCanvas.fillRect(iconRects[n][0] + 1, iconRects[n][1] - 1, 2, 4);
                        BaseCanvas.setColor(16777215);
                        BaseCanvas.fillRect(iconRects[n][0] + 1, iconRects[n][1], 1, 1);
                    }
                }
            }
            // blinking endlessLevel banner
            if (gameMode == 2 && !busy2 && levelBannerTime > 0 && (System.currentTimeMillis() & 0x100L) != 0L) {
                sprites[3].setPalette(0);
                sprites[3].drawString(BaseCanvas.currentGraphics, new StringBuffer().append(BaseCanvas.getString(133)).append(" ").append(endlessLevel + 1).toString(),
                        BaseCanvas.getScreenWidth() >> 1, getScreenHeight() >> 1, 3);
            }
            // Mode 11 always shows endlessLevel 1 in the same blinking banner.
            if (gameMode == 11 && !busy2 && startBannerTime > 0 && (System.currentTimeMillis() & 0x100L) != 0L) {
                sprites[3].setPalette(0);
                sprites[3].drawString(BaseCanvas.currentGraphics, new StringBuffer().append(BaseCanvas.getString(133)).append(" ").append(1).toString(), BaseCanvas.getScreenWidth() >> 1,
                        getScreenHeight() >> 1, 3);
            }
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            if (gameMode != 10 && gameState == 13 && screenId == 9 && !tutorialShown) {
                setTile(3, 12, 2, 111);
                setTile(3, 13, 2, 111);
                drawCell(3, 12, false, -111, 0);
                // From tutorial stage 7 on, element 13 keeps whatever value it was last given.
                if (tutorialStage < 7) {
                    setTile(3, 13, 8, tutorialValue);
                }
                drawCell(3, 13, false, -111, 0);
            }
            // itemX is fixed point with 8 fractional bits. The slot sits 55 pixels above the
            // screen bottom, and its icon sheet and frame come from columns 10 and 11 of table 65.
            if (screenId < 10 && itemState != -1 && selectedItem >= 0) {
                int x = (cursorPos >> 8) - 5;
                int y = BaseCanvas.getScreenHeight() - 55;
                int item = selectedItem;
                short iconSheet = getSpriteCoord(65, item, 10);
                short iconFrame = getSpriteCoord(65, item, 11);
                int slotHeight = sprites[48].getFrameHeight(0);
                sprites[48].drawFrame(BaseCanvas.currentGraphics, itemFrame, x, y, 0, 0, 0);
                sprites[iconSheet].drawFrame(BaseCanvas.currentGraphics, iconFrame, x, y - (slotHeight >> 1) + 2, 0, 0, 0);
                if (selectedItem >= 0 && selectedItem <= 2) {
                    // While itemState is 0, the selected item still counts as available. For
                    // example, total 3 and used 1 with itemState 0 give 3.
                    int remaining = unlockCounts[item] - cellTypes[item] + (itemState == 0 ? 1 : 0);
                    sprites[4].setPalette(2);
                    sprites[4].drawString(BaseCanvas.currentGraphics, new StringBuffer().append("").append(remaining).toString(), x, y - slotHeight, 3);
                }
            }
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            if (screenId >= 28) {
                Sprite.drawBucket(5);
            }
            Sprite.drawBucket(12);
            sprites[60].getFrameRect(0, 0, barRect, 0);
            // The score is centred in frame 0 of sprites[60] and lifted by scoreBounce plus 2
            // pixels. The text style switches to 1 once the displayed counter passes targetScore.
            drawText(3, targetScore - BaseCanvas.fromFixed(displayTime) < 0 ? 1 : 0, BaseCanvas.formatNumber(BaseCanvas.fromFixed(displayTime), scoreDigits), barRect[0] + (barRect[2] >> 1), barRect[1] + (barRect[3] >> 1) - scoreBounce - 2, 3);
            // Modes 5, 6 and 7 show no title. Mode 2 shows levelLabel and mode 11 shows the
            // encoded timeBytes, neither during state 28.
            if (gameMode != 5 && gameMode != 7 && gameMode != 6) {
                if (gameMode == 2) {
                    if (screenId != 28) {
                        drawText(3, 0, levelLabel, 110, 8, 3);
                    }
                } else if (gameMode == 11 && screenId != 28) {
                    String text = new String(timeBytes).trim();
                    sprites[3].setPalette(0);
                    sprites[3].drawString(BaseCanvas.currentGraphics, text, 110, 8, 3);
                }
            }
            // Nothing here is drawn before state 5. The overlay also needs controlMode 2 or a
            // visible banner.
            if (screenId > 4 && (controlMode == 2 || bannerVisible)) {
                if (overlayVisible) {
                    processTiles(overlayLayout, false, 0, 0);
                }
                if (bannerVisible) {
                    drawCell(54, 0, false, 0, 0);
                }
            }
        } else {
            BaseCanvas.currentGraphics.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            drawBackground(BaseCanvas.currentGraphics);
            if (gameMode == 3) {
                Sprite.drawBucket(14);
            }
        }
        // Popups and layer 13 are drawn last in both branches, so they sit above everything else.
        drawStatus2();
        Sprite.drawBucket(13);
    }

    /**
     * Advances one tick. The mode-specific rules run before the shared piece, carrier, bonus and
     * combo logic, so events they raise in this tick can be consumed later in the same tick.
     */
    private static void updateBoard() {
        findFreeKeySlot();
        updateTiles(3);
        Sprite.updateAll();
        if (gameMode == 2 && !busy2) {
            // A row queued by the check below is pushed on the next tick, because this check runs
            // first.
            if (pendingRows > 0) {
                applyEndlessRow();
                pendingRows--;
                rowTimer = 0;
                buildPattern();
            }
            // The shot counter resets when it reaches the endlessLevel's shotsPerRow or when exactly 15
            // pieces exist.
            if (Sprite2.attackCount >= shotsPerRow[levelIndex2] || Sprite2.count == 15) {
                Sprite2.attackCount = 0;
                pendingRows++;
            }
            // rowInterval uses levelIndex2 as it stands after startEndlessLevel. For example, 4
            // shots per row give 15 / 4 + 1 = 4.
            if (rowsCleared >= rowsPerLevel[levelIndex2]) {
                startEndlessLevel(++endlessLevel);
                levelBannerTime = 2000;
                rowInterval = 15 / shotsPerRow[levelIndex2] + 1;
            }
            if (levelBannerTime > 0) {
                levelBannerTime -= BaseCanvas.elapsedMillis;
            }
        }
        if (gameMode == 11 && !busy2) {
            // removeCommand is evaluated first throughout this method, so each event is consumed
            // even when the other conditions in the same test fail.
            if (removeCommand(96)) {
                int popped = 0;
                for (int n = 0; n < Sprite2.count; n++) {
                    Sprite2 piece;
                    // Matching pieces are flagged 0x400 and popped with staggered delays of 20,
                    // 25, 30 and so on, so they burst one after another.
                    if ((piece = Sprite2.units[n]).type == 7 || piece.type == 8 || piece.type == 9 || piece.type == 42 || piece.type == 41) {
                        piece.flags |= 0x400;
                        Sprite2.applyEffect(piece, 20 + popped * 5, false);
                        popped++;
                    }
                }
                clearing = true;
            }
            if (removeCommand(97)) {
                queueCommand(50);
            }
            // At most one row is spawned per tick, and only while at least 80 places of
            // Piece.capacity remain free.
            if (pendingSpawns > 0 && Sprite2.count < Sprite2.capacity - 80) {
                stepLevel(true);
                pendingSpawns--;
                fillLine();
            }
            // position is 16.16 fixed point, so its integer part is compared with (levelCount - 1) *
            // 6; for example, levelCount 10 gives 54. A spawn is queued on every tick that stays
            // below that line.
            if (entities[0].y >> 16 < (levelCount - 1) * 6 && !clearing) {
                pendingSpawns++;
            }
            // These checks hold on every tick past the limit until clearing is set. Event 40 comes
            // one second before thresholds[3], and event 96 comes at the limit itself.
            if (elapsedMs2 >= thresholds[3] - 1000 && !clearing) {
                queueCommand(40);
            }
            if (elapsedMs2 >= thresholds[3] && !clearing) {
                queueCommand(96);
                Sprite.spawnLabel(52, 3, 1, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenWidth() >> 1, 1, false, 100);
            }
            if (startBannerTime > 0) {
                startBannerTime -= BaseCanvas.elapsedMillis;
            }
            if (removeCommand(95)) {
                // search from a random start for a piece that can be targeted
                Sprite2 piece = null;
                // The scan starts at a random index, wraps to 0 and gives up after Piece.count
                // tries. If nothing qualifies, event 95 is raised again so the search is retried
                // on the next tick.
                int index = nextRandom(Sprite2.count - 1);
                int tries = 0;
                while (tries < Sprite2.count && ((piece = Sprite2.units[index]).ownerId <= -1 || !piece.canRetarget() || !piece.isCombatant())) {
                    index++;
                    index = index >= Sprite2.count ? 0 : index;
                    tries++;
                }
                if (piece != null && tries < Sprite2.count) {
                    Sprite2.respawnAsRandom(piece);
                } else {
                    queueCommand(95);
                }
            }
            if (clearing) {
                // finished once no piece is still marked for clearing
                boolean anyMarked = false;
                for (int n = 0; n < Sprite2.count; n++) {
                    if ((Sprite2.units[n].flags & 0x400) != 0) {
                        anyMarked = true;
                        break;
                    }
                }
                // Event 97 waits until pops are finished as well as until the flags are cleared.
                if (!anyMarked && !Sprite2.pathing) {
                    queueCommand(97);
                }
            }
        }
        if (gameMode == 3 && !busy2 && !isTimerRunning()) {
            if (Sprite2.allIdle && controlMode != 2) {
                queueCommand(50);
            }
            // The drop waits until no piece is moving. For example, offset 80 with step 10 gives
            // 70, which is clamped up to 75.
            if (boardDropPending && !Sprite2.hasPending() && !busy2) {
                boardOffset -= cameraStep;
                boardOffset = boardOffset < 75 ? 75 : boardOffset > 160 ? 160 : boardOffset;
                boardDropPending = false;
                Sprite2.gridDirty = true;
            }
            // The board shakes for 24 ticks two shots before thresholds[5] and for 36 ticks one shot
            // before it, and only on ticks when a shot landed.
            if (Sprite2.resetQueued && Sprite2.attackCount == thresholds[5] - 2) {
                beginLevel(24);
            }
            if (Sprite2.resetQueued && Sprite2.attackCount == thresholds[5] - 1) {
                beginLevel(36);
            }
            // Reaching the limit queues a drop and stops any shake still running.
            if (Sprite2.attackCount >= thresholds[5]) {
                boardDropPending = true;
                Sprite2.attackCount = 0;
                bumpTicks = 0;
            }
            int offset = boardOffset;
            // The shake alternates sign each tick while counting down. For example, count 3 and
            // amount 2 give -2, then +2, then -2. viewMode 2 never shakes.
            if (viewMode != 2 && bumpTicks > 0) {
                offset += (bumpTicks & 1) == 0 ? bumpAmount : -bumpAmount;
                bumpTicks--;
            }
            frameY = frameBaseY + offset;
            bodyY = bodyBaseY + offset;
            faceY = faceBaseY + offset;
            anchorY2 = offset;
            // The OR keeps a dirty flag already set elsewhere, and an offset change sets it.
            backgroundDirty |= offset != lastBoardOffset;
            lastBoardOffset = offset;
        }
        // Face reactions also run under a dialog in screenId 18.
        if (!busy2 || screenId == 18) {
            if (comboTimer > 0 && isActiveState()) {
                setSpriteRect(8, 20, 0, 20);
            }
            // These are chained with else-if, so at most one of events 100, 101 and 102 is
            // consumed per tick. A landed shot reacts only when none of them was consumed.
            if (removeCommand(100)) {
                setSpriteRect(11, 30, 0, 20);
                Sprite.startAnimation(faceSprite, 29);
            } else if (removeCommand(101)) {
                setSpriteRect(15, 30, 0, 20);
                Sprite.startAnimation(faceSprite, 30);
            } else if (removeCommand(102)) {
                Sprite.startAnimation(faceSprite, 33);
            } else if (Sprite2.resetQueued) {
                int chain = Sprite2.streak;
                int dropped = Sprite2.idleStreak;
                // A chain of 2 plays animation 25, a chain of 3 plays 26, and a chain of 4 or more
                // plays 27 with reaction 14. Otherwise, with no danger, dropping 4, 5 or 6+ pieces
                // plays 21, 22 or 23.
                if (chain >= 2) {
                    int animation;
                    int reaction;
                    if (chain >= 4) {
                        animation = 27;
                        reaction = 14;
                    } else if (chain >= 3) {
                        animation = 26;
                        reaction = 5;
                    } else {
                        animation = 25;
                        reaction = 5;
                    }
                    Sprite.startAnimationFull(faceSprite, animation, 30, faceAnimation, 20, 0);
                    setSpriteRect(reaction, 30, 0, 20);
                } else if (Sprite2.aboveLimitCount == 0 && dropped >= 4) {
                    int animation;
                    if (dropped >= 6) {
                        animation = 23;
                    } else if (dropped >= 5) {
                        animation = 22;
                    } else {
                        animation = 21;
                    }
                    Sprite.startAnimationFull(faceSprite, animation, 30, faceAnimation, 20, 0);
                }
            }
            // The hurt look set by Sprite2 when a piece nears the loss line lasts its 10000 ms.
            if (hurtTimer > 0) {
                hurtTimer -= BaseCanvas.elapsedMillis;
            }
            int idleAnimation;
            // Priority order is hurt, then danger, then more than 6000 ms since the last shot,
            // then the default.
            if (hurtTimer > 0) {
                idleAnimation = 22;
            } else if (Sprite2.aboveLimitCount > 0) {
                idleAnimation = 20;
            } else if (shotInterval > 6000) {
                idleAnimation = 18;
            } else {
                idleAnimation = 19;
            }
            // The base animation is reset only when it changes, and track 30 is cleared first.
            if (idleAnimation != faceAnimation) {
                faceAnimation = idleAnimation;
                Sprite.setMode(faceSprite, 30);
                Sprite.setTarget(faceSprite, faceAnimation);
            }
            // Positions are re-synced every tick from the offsets computed above, including the
            // shake.
            Sprite.setPosition(bodyBackSprite, bodyX, bodyY);
            Sprite.setPosition(bodySprite, bodyX, bodyY);
            Sprite.setPosition(faceSprite, faceX, faceY);
            Sprite.setPosition(frameSprite, frameX, frameY);
        }
        Sprite2.updateAll();
        Sprite2.resetSelection();
        boolean triggered = false;
        switch (eventType) {
            case 1:
                {
                    short period = getSpriteCoord(63, 14 + eventVariant, 5);
                    // The roll happens only on ticks that are multiples of the period from row 14
                    // + variant of table 63, and only while eventCount equals that multiple's
                    // index. For example, with period 50 and tick 100, eventCount must be 2 before
                    // the chance from row 17 + variant is rolled.
                    triggered = tickCount % period == 0 && eventCount == tickCount / period && BaseCanvas.randomRange(0, 100) < getSpriteCoord(63, 17 + eventVariant, 5);
                    break;
                }
            default:
                break;
        }
        if (triggered) {
            switch (eventType) {
                case 1:
                    queueCommand(88);
                    break;
                default:
                    break;
            }
            eventCount++;
        }
        if (!carrierDisabled) {
            if (removeCommand(28)) {
                pickTarget();
            }
            // A queued launch starts only once the carrier is no longer busy, and only one is
            // taken per tick.
            if (!isTargeting() && carrierQueue > 0) {
                carrierQueue--;
                pickTarget();
            }
            if (carrierState != 0) {
                int elapsed = 0;
                if (carrierState == 1) {
                    // The target slot's position is looked up again every tick in case the target
                    // moves. The carrier is cancelled if the target left the grid, gained a
                    // parent, or had that slot filled.
                    if (carrierTarget.ownerId >= 0 && carrierTarget.timer < 0 && carrierTarget.slots[carrierSlot] == null) {
                        Sprite2.projectToScreen(carrierTarget.ownerId, carrierTarget.anchorX + Sprite2.getOffsetX(carrierSlot), carrierTarget.anchorY + Sprite2.getOffsetY(carrierSlot), true);
                        carrierTargetX = Sprite2.projX >> 16;
                        carrierTargetY = Sprite2.projY >> 16;
                        elapsed = carrierTime;
                    } else {
                        finalizeTarget();
                    }
                }
                if (carrierState == 3 || carrierState == 4) {
                    // When leaving, elapsed counts up from 0 as the timer runs down.
                    elapsed = carrierDuration - carrierTime;
                }
                // eased 16.16 progress between the target and the off-screen origin
                int progress = 65536 - sin2(256 - (elapsed << 8) / carrierDuration);
                // Progress 0 puts the carrier on the target and 65536 puts it on the origin;
                // values in between are interpolated linearly.
                carrierX = carrierTargetX - ((carrierTargetX - carrierOriginX) * progress >> 16);
                carrierY = carrierTargetY - ((carrierTargetY - carrierOriginY) * progress >> 16);
                Sprite.setPosition(carrierSprite, carrierX, carrierY);
                Sprite.setPosition(cargoSprite, carrierX, carrierY);
                if ((carrierTime -= BaseCanvas.elapsedMillis) <= 0) {
                    switch (carrierState) {
                        case 1:
                            carrierState = 2;
                            // The hold at the slot is a 6 ms state.
                            carrierDuration = 6;
                            carrierTime = 6;
                            break;
                        case 2:
                            {
                                carrierState = 3;
                                carrierOriginX = !carrierFromLeft ? -50 : BaseCanvas.getScreenWidth() + 50;
                                carrierOriginY = getScreenHeight() >> 1;
                                // The exit flight time grows with horizontal distance. For
                                // example, 192 pixels give 192 * 1000 / 16 / 12 = 1000 ms.
                                carrierTime = carrierDuration = (carrierX - carrierOriginX < 0 ? -(carrierX - carrierOriginX) : carrierX - carrierOriginX) * 1000 / 16 / 12;
                                Sprite2 piece;
                                (piece = Sprite2.spawn()).type = carrierType;
                                // The new piece of carrierType is attached to the target slot when
                                // the carrier starts to leave, and the cargo sprite is hidden at
                                // the same moment.
                                placeNear(piece, carrierTarget, carrierSlot);
                                Sprite.setAnimationMode(carrierSprite, carrierFromLeft ? 6 : 5, 20);
                                Sprite.setEnabled(cargoSprite, false);
                                break;
                            }
                        case 3:
                        case 4:
                            // Finishing a flight hides the carrier, drops the target reference and
                            // raises event 29.
                            Sprite.setEnabled(carrierSprite, false);
                            carrierState = 0;
                            carrierTarget = null;
                            queueCommand(29);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Event 88 spawns a normal bonus and event 99 spawns one with the flag set.
        if (removeCommand(88)) {
            startAttack(false);
        }
        if (removeCommand(99)) {
            startAttack(true);
        }
        for (int slot = 0; slot < 5; slot++) {
            updateUnit(slot);
        }
        // Counting down from 3, the message fires at 0 and the delay then settles at -1.
        if (comboDelay >= 0) {
            comboDelay--;
        }
        if (comboDelay == 0) {
            int rank;
            // rank counts leading thresholds met until the first miss. For example, thresholds
            // {2,4,6} with a chain of 5 give rank 2, which shows message 110.
            for (rank = 0; rank < comboThresholds.length && Sprite2.streak >= comboThresholds[rank]; rank++) {}
            if (rank > 0) {
                Sprite.spawnPiece(rank + 109 - 1);
            }
        }
        // The combo message is armed only for chains of 2 or more with play unpaused and
        // controlMode not 2.
        if (removeCommand(31) && !busy2 && controlMode != 2 && Sprite2.streak >= 2) {
            comboDelay = 3;
        }
        applyTriggers();
        updateTimer();
        updateState();
        updateScreen();
        updateAlarm();
    }

    /**
     * Runs one level's flow as a state machine keyed on screenId, with all state held in static
     * fields. initLevel zeroes the per-level counters, rebuilds the HUD and camera sprites and sets
     * screenId to 0. updateScreen is then called each tick and moves screenId through intro, play (9),
     * end of round, result and summary screens; it reacts to numbered commands via removeCommand and
     * isQueued and measures delays in BaseCanvas.elapsedMillis. drawStatus2 draws the overlay text for
     * the current screenId, using the same aimX timer that updateScreen advances. rowSum and totalSum
     * add up the 12 by 10 cellValues grid, and advanceTimers feeds elapsedMs2, which is later kept as
     * a best time and added to running totals.
     */
    // 本轮新置位的条件位标。
	private static int menuTicks;
	private static int animFrame;
	private static int animTimer;
	private static int animPhase2;
	private static String[] slotTexts;
	private static int lastMenuId;
	private static byte[] animFrameD1;
	private static byte[] animFrameD2;
	private static int slowdownTimer;
	private static int slowdownTimer2;
	private static int scrollMode;
	private static int cellSize2;
	private static boolean fogEnabled;
	private static int cursorCol2;
	private static int cursorMax;
	private static Sprite hudPanel;
	private static int bonusCounter;
	private static int previousBest;
	public static int boardOffsetY;
	public static int boardOffsetX;
	private static int cursorIndex2;
	private static int[] coinAnim;
	private static byte[] threatFlags;
	private static int bonusFlag;
	private static short[] frameIndices;
	private static byte[] threatTypes;
	public static int bonusCount;
	private static int dragCount;
	private static int flickCount;
	public static int levelIndex4;
    /**
     * Counter compared with thresholds[3]; updateFlags sets it back to zero when it passes the
     * limit.
     */
	private static int cellSize;
    /**
     * Counter compared with thresholds[4]; it is reset the same way as cellSize.
     */
	private static int cellOffset;
    /**
     * Added to the score growth in getSpeedTier.
     */
	public static int fuel;
	private static int cannonHitCount;
	private static int entityIndex;
	private static int levelsLoaded;
    /**
     * Tier value being edited, 0 to 3; lobbyState holds its value from setup so back can restore
     * it and confirm can tell whether it changed.
     */
	private static int clearCount;
	private static int fpsCounter;
	private static int stageTimer;
	private static int[] entityOffsets;
	private static int currentRow;
    /**
     * Indexed [row][slot]; drawSlotMarkers draws this many numbered marker frames for a visited
     * slot, and the row's length bounds its loop. It holds the best count of score targets
     * reached per level, from 0 to 3; it only ever rises.
     */
	private static int[][] cellValues;
    /**
     * Indexed [row][slot]; a false entry is what the code treats as locked: it is masked, skipped
     * by navigation and found by findFirstLockedSlot, and column 0 of rows 0 and 2–4 gates the
     * menu entries.
     */
	private static boolean[][] blockedMap;
	private static int[][] bestCounts;
	private static boolean flagP;
	private static boolean needsReposition3;
	private static boolean armed2;
	private static boolean frozen;
	private static boolean scrolling;
	private static int bonusTotal;
	private static int timeTotal;
	private static int shotTotal;
	private static int comboCount4;
	private static int damageTaken;
	private static int timeTrial7;
	private static int bestRound2;
	public static int playerGold2;
	private static Sprite dialogPanel;
	private static int animStep4;
	private static int snapshotIndex;
	private static int snapshotTimer;
	private static int snapshotPhase;
	private static int bounceTimer;
	private static int idleCount2;
	private static int anchorY2;
	private static int cursorY2;
	private static int bumpTicks;
	private static short[] intensity;
	private static boolean collectPhase;
	private static boolean newRecord;
	private static int menuCursor;
	private static boolean bossPhase2;
	private static int glowTimer;
    // 上一次的条件位标。
	private static int menuRound;
	private static int pulseCount;
	private static int pulseTimer;
	public static int bottomY;
	static int bonusTimer2;
	private static int[] entityHashes = new int[5];
	private static int bonusTimer3;
	private static int animStep2;
	private static int animStep3;
	private static int stateFlags;
	private static Sequence dialogBox;
	private static Sequence iconSprite;
	private static Sequence cornerSprite;
	private static Sprite bannerSprite;
	private static int flashTimer;
	private static int flashTimer2;
	private static int comboTimer2;
    /**
     * Level screen selectors, each kept in 0..limit-1 by wrap-around.
     */
	private static int cursorCol3;
	private static int cursorRow3;
	private static int side;
	private static boolean scrollEnabled;
	private static long startPlayTime;

	private static void initLevel() {
		// getFrameBounds writes into barRect, and the second call overwrites it, so marginLeft must
		// be read before frame 2's bounds are fetched.
		sprites[60].getFrameRect(0, 1, barRect, 0);
		marginLeft = barRect[2] - 2;
		sprites[60].getFrameRect(0, 2, barRect, 0);
		marginRight = barRect[2] - 2;
		Sprite2.computeBounds();
		menuCursor = 0;
		animStep3 = 0;
		selectedSlot = -1;
		bonusTimer3 = 0;
		animStep2 = 0;
		// Fills entityHashes with 0 to 4, one entry per slot.
		for (int i = 0; i < 5; i++) {
			entityHashes[i] = i;
		}
		dragCount = 0;
		bonusCount = 0;
		aiSpeed = 0;
		shotCount = 0;
		fuel = 0;
		aiAggression = 0;
		flickCount = 0;
		bestScore3 = 0;
		aiTargetY = 0;
		comboCount = 0;
		cannonHitCount = 0;
		playerGold2 = 0;
		// Only modes 2 and 11 restart clearCount; in other modes it carries over between levels
		// and grows in updateScreen case 9 each time command 51 ends a round.
		if (gameMode == 2 || gameMode == 11) {
			clearCount = 0;
		}
		elapsedMs2 = 0;
		levelIndex4 = 0;
		cellSize = 0;
		cellOffset = 0;
		stateFlags = 0;
		gameOver = false;
		score = 0;
		for (int i = 0; i < 4; i++) {
			bonusScores[i] = 0;
		}
		bonusTimer2 = 0;
		// Case 18 of updateScreen waits for boardOffset >= the screen height, so this starting value
		// lets that wait pass as long as the view has not come down.
		boardOffset = getScreenHeight();
		resetWorld();
		boolTable[0] = false;
		boolTable[1] = false;
		boolTable[2] = false;
		pulseCount = 0;
		pulseTimer = 0;
		needsRedraw = false;
		backgroundDirty = true;
		collectPhase = false;
		bounceTimer = 0;
		idleCount2 = 0;
		// Each sprite is released before being recreated so the previous level's instance is not
		// left behind; cargoSprite is created here but not activated.
		Sprite.release(carrierSprite);
		Sprite.setEnabled(carrierSprite = Sprite.spawnAnimationDefault(sprites[27], 0, 0, 0, 0, 400, 20, 3), false);
		Sprite.setForeground(carrierSprite);
		Sprite.release(cargoSprite);
		Sprite.setEnabled(cargoSprite = Sprite.spawnAnimationDefault(sprites[28], 0, 0, 0, 0, 399, 20, 3), false);
		for (int i = 0; i < 5; i++) {
			resetSlot(i);
		}
		switch (eventType) {
			case 1:
				break;
            default: {
				eventCount = 1;
				break;
			}
		}
		// After this second switch eventCount is 1 for every eventType.
		switch (eventType) {
			case 1:
				eventCount = 1;
				break;
            default:  {
				eventCount = 1;
				break;
			}
		}
		// The chained assignment sets anchorY2 to the screen height and bottomY 8 pixels above it, for
		// example a height of 160 gives bottomY 152.
		bottomY = (anchorY2 = getScreenHeight()) - 8;
		cursorY2 = 0;
		queueSize = 0;
		fadeLevel = 200;
		freezeCounter = 0;
		Sequence panelSequence = sprites[28];
		Sprite.release(nextBallSprite);
		Sprite.setEnabled(nextBallSprite = Sprite.spawnAnimationDefault(panelSequence, 0, 0, 0, 0, 401, 20, 1), true);
		Sprite.setForeground(nextBallSprite);
		Sprite.release(currentBallSprite);
		Sprite.setEnabled(currentBallSprite = Sprite.spawnAnimationDefault(panelSequence, 0, 0, 0, 0, 405, 20, 1), true);
		jGrounded = -1;
		nextBall = chooseAction();
		setupPanels();
		bonusTimer = 0;
		bumpTicks = 0;
		for (int i = 0; i < 6; i++) {
			iconRects[i][0] = -1;
			iconRects[i][1] = -1;
			iconLit[i] = false;
		}
		glowTimer = 0;
		bossPhase2 = false;
		bonusTimer5 = 0;
		if (bodySprite != null) {
			Sprite.release(bodySprite);
			bodySprite = null;
		}
		if (bodyBackSprite != null) {
			Sprite.release(bodyBackSprite);
			bodyBackSprite = null;
		}
		// count picks the frame for bodySprite and frame picks it for faceSprite: each is 1 when
		// cursorCol3 or cursorRow3 is above 1, otherwise 0.
		int count = 0;
		int frame = 0;
		if (cursorCol3 > 1)
			count = 1;
		if (cursorRow3 > 1)
			frame = 1;
		bodyBackSprite = Sprite.spawnAnimationDefault(sprites[104], side, 0, 0, 0,
				500, 20, 1);
		bodySprite = Sprite.spawnAnimationAtOrigin(dialogBox, count, 0, 410);
		setSpriteFrame(0, 20);
		faceAnimation = 19;
		if (faceSprite != null) {
			Sprite.release(faceSprite);
		}
		faceSprite = Sprite.spawnAnimationAtOrigin(iconSprite, frame, faceAnimation, 400);
		Sprite.setAnimationMode(faceSprite, faceAnimation, 20);
		frameSprite = Sprite.spawnAnimationDefault(cornerSprite, 0, frameX,
				frameY, 0, 300, 20, 1);
		comboTimer = 0;
		// Only aiMode 3 captures a snapshot of up to four actors' items, together with the sink
		// speed, spawn spacing and dialogPanel used later.
		switch (aiMode) {
			case 3: {
				for (int u = 0; u < 4; u++) {
					Actor actor = entities[u];
					if (actor == null) {
						continue;
					}
					resetUnit(u);
					// four values per item: x, y, type and a zero slot
					extraShapes[u] = new int[actor.memberCount << 2];
					for (int k = 0; k < actor.memberCount; k++) {
						Sprite2 item;
						if ((item = actor.members[k]) != null) {
							extraShapes[u][k << 2] = item.anchorX;
							extraShapes[u][(k << 2) + 1] = item.anchorY;
							extraShapes[u][(k << 2) + 2] = item.type;
							extraShapes[u][(k << 2) + 3] = 0;
						}
					}
				}
				cursorSeed = 0;
				aiTargetY = getSpriteCoord(63, 0, 5);
				// The looked-up value is multiplied before the integer division, so 400 gives 400
				// * 160 / 800 - 10 = 70.
				aiTimer = (aiTimer = getSpriteCoord(63, 2, 5)) * 160 / 800 - 10;
				// dialogPanel stays non-null while it exists, and updateScreen case 16 will not
				// leave its countdown in three-player games until it is cleared.
				Sprite.setForeground(dialogPanel = Sprite.spawnAnimationDefault(sprites[27], 1, -1, -1, 11, 100, 20, 10));
				aiSpeed = 0;
				aiAggression = 0;
				animStep4 = 0;
				break;
			}
		}
		resetState();
		switch (gameMode) {
			case 2: {
				setLevelLabel(0);
				break;
			}
			default: {
				logState();
			}
		}
		// The banner is created the same way for every mode except its fifth argument, which is 20
		// for modes 2 and 11 and 0 otherwise.
		switch (gameMode) {
			default: {
				bannerSprite = Sprite.spawnAnimationDefault(sprites[60], 0, 0,
						0, 0, 300, 20, 5);
				break;
			}
			case 2:
            case 11: {
				bannerSprite = Sprite.spawnAnimationDefault(sprites[60], 0, 0,
						0, 20, 300, 20, 5);
				break;
			}
		}
		flashTimer = 0;
		bonusCounter = 0;
		flashTimer2 = 0;
		comboTimer2 = 0;
		// Starting at screenId 0 makes the next updateScreen call run the intro branch, which
		// moves on to screen 2.
		screenId = 0;
	}

	private static void drawStatus2() {
		switch (screenId) {
			case 20: {
				byte card = 9;
				Sprite.drawBucket(card);
				// aimX is advanced by updateScreen case 20, so the text is animated from 500 to
				// 1550 ms, drawn static until 3250 ms and then not drawn at all. The else branch
				// sets fpsCounter to 1 and draws nothing, and this covers both the first frame
				// after case 13 resets fpsCounter and any time aimX is still 500 or less.
				if(fpsCounter != 0 && aimX > 500) {
					if(aimX < 1550) {
						// Text slot 105 is used when backlightOn is set and 106 otherwise.
						sprites[5].drawTextAnimated(BaseCanvas.currentGraphics, getSlotString(backlightOn ? 105 : 106),
								getScreenWidth() >> 1, getScreenHeight() >> 1, 3);
						return;
					}
					else if(aimX < 3250) {
						sprites[5].drawString(BaseCanvas.currentGraphics, getSlotString(backlightOn ? 105 : 106),
								getScreenWidth() >> 1, getScreenHeight() >> 1, 3);
						return;
					} else break;
				} else {
					fpsCounter = 1;
					return;
				}
			}
			case 5: {
				if (screenId == 6) {
					statusText = getSlotString(187);
				} else if (screenId == 5) {
					if (gameMode == 2) {
						statusText = getSlotString(51);
					} else if (gameMode == 11) {
						statusText = getSlotString(52);
					} else if (aiMode == -1) {
						// Builds the level label: mode 0, level 0 gives "1-1"; mode 3, level 4
						// gives "3-5"; modes 8 to 10 give one number, so mode 9, level 3 gives 14.
						// For mode 11 or higher statusText keeps its earlier value before slot 186
						// and a space are put in front.
						if (mode < 8) {
							if (mode == 0) {
								statusText = new StringBuffer().append(
										mode + 1).append("-")
										.append(levelIndex + 1)
										.toString();
							} else {

								statusText = new StringBuffer().append(
										(mode)).append("-")
										.append((levelIndex + 1))
										.toString();
							}
						} else if (mode < 8 + 3) {

							statusText = (new StringBuffer())
									.append("")
									.append(
											(mode - 8) * 10
													+ levelIndex + 1)
									.toString();
						}

						statusText = (new StringBuffer()).append(
								getSlotString(186)).append(" ")
								.append(statusText).toString();
					} else {
						statusText = getSlotString(189);
					}
				}
				// When an AI mode is active, an extra line from slot 190 is drawn one line height
				// below the screen centre; the height is read after prepareText has measured
				// statusText in font mode 1.
				if (aiMode != -1) {
					sprites[5].setPalette(1);
					sprites[5].measureText(statusText);
					int lineHeight = Sequence.getLineHeight();
					sprites[3].drawString(BaseCanvas.currentGraphics,
							(new StringBuffer()).append("")
									.append(getSlotString(190))
									.toString(), getScreenWidth() >> 1,
							(getScreenHeight() >> 1) + lineHeight, 3);
				}
				// The font mode is reset before the label is drawn at a quarter of the screen
				// height, so the label never uses mode 1.
				sprites[5].resetFontMode();
				sprites[5].drawString(BaseCanvas.currentGraphics, statusText, getScreenWidth() >> 1, getScreenHeight() >> 2,
						3);
				break;
			}
			case 28: {
				drawResults();
				break;
			}
			// saveFontMode and resetFontMode enclose the outroStep drawing, so whatever font mode
			// the tile passes set does not carry into later drawing.
			case 29: {
				sprites[3].saveFontMode();
				switch (outroStep) {
					default:
						break;
					case 0:
						drawResults();
						break;
					case 1:
						processTiles(mode + 56, false, 0, 0);
						break;
					case 2:
						// Sets tile 55 with endingPage before both tile layers are processed;
						// layer mode + 56 is processed first.
						setTile(55, 0, 16, endingPage);
						processTiles(mode + 56, false, 0, 0);
						processTiles(55, false, 0, 0);
						break;
				}
				sprites[3].resetFontMode();
				break;
			}
		}
	}

	private static void updateScreen() {
		// nextValue is reused: as the extra wait added in case 5 and as the hint id in case 7.
		int nextValue = 0;
		// A pending command 72 before play has started moves straight to the play screen with
		// commands 41 and 39 queued, and the command 72 test just below runs in the same call.
		if(screenId < 9 && isQueued(72)) {
			screenId = 9;
			queueCommand(41);
			queueCommand(39);
		}

		// Command 72 ends the round as a loss with hitFlag set; mode 3 goes to screen 18 with aimX
		// reset and every other mode goes to 30. Since hitFlag was just set, renderFrame always
		// runs here.
		if(removeCommand(72)) {
			backlightOn = false;
			hitFlag = true;

			if(gameMode == 3) {
				aimX = 0;
				screenId = 18;
			} else {
				screenId = 30;
			}

			dropFlag = false;
			if(hitFlag) drawGame(false);
		}

		switch (screenId) {
			default:
				break;
			// Waits for the view (boardOffset) to be back at the screen height; a hit round then goes to
			// the summary, otherwise screen 16 counts down 1400 ms.
			case 18: {
				if (boardOffset >= getScreenHeight()) {
					if (hitFlag) {
						screenId = 30;
						break;
					}
					aimX = 1400;
					screenId = 16;
					break;
				}
				break;
			}
			// A win in modes 0, 10, 3 or 9 with currentRow 7 and aiMode 2 takes the detour through
			// screen 18 or 16; everything else goes to screen 20, and onLevelComplete runs only on
			// a win.
			case 13: {
				aimX = 0;
				fpsCounter = 0;
				if (backlightOn
						&& (gameMode == 0 || gameMode == 10 || gameMode == 3 || gameMode == 9)
						&& currentRow == 7 && aiMode == 2) {
					if (gameMode == 3) {
						aimX = 0;
						screenId = 18;
						break;
					}
					aimX = 1400;
					screenId = 16;
					break;
				}
				screenId = 20;
				if (backlightOn) {
					onLevelComplete();
				}
				break;
			}
			case 20: {
				setMarkers(-1, -1);
				// 3250 ms matches the end of the text window in drawStatus2. Modes 2 and 11 keep
				// the largest elapsedMs2 and menuRound seen as timeTrial7 and bestRound2; other
				// modes go to screen 21.
				if (aimX > 3250) {
					switch (gameMode) {
						default:
							screenId = 21;
							break;
						case 2:
						case 11: {
							drawGame(false);
							if (elapsedMs2 > timeTrial7) {
								timeTrial7 = elapsedMs2;
							}
							if (menuRound > bestRound2) {
								bestRound2 = menuRound;
							}
							screenId = 25;
							startPlayTime = 0L;
							aimX = 0;
							break;
						}
					}
					Sprite.freeBucket(9);
				}
				// aimX stops advancing while fpsCounter is 3, and then command 86 moves it to 4.
				if (fpsCounter != 3) {
					aimX += BaseCanvas.elapsedMillis;
					break;
				}
				if (removeCommand(86)) {
					fpsCounter = 4;
				}
				break;
			}
			// Main play tick. levelIndex4 counts ticks, while cellSize and cellOffset count
			// milliseconds since commands 9 and 10 were last received. Those commands also clear
			// bit 9 (512) and bit 11 (2048) of stateFlags.
			case 9: {
				levelIndex4++;
				advanceTimers();
				if (removeCommand(9)) {
					cellSize = 0;
					stateFlags &= 0xfffffdff;
				} else {
					cellSize += BaseCanvas.elapsedMillis;
				}
				if (removeCommand(10)) {
					cellOffset = 0;
					stateFlags &= 0xfffff7ff;
				}
				else {
					cellOffset += BaseCanvas.elapsedMillis;
				}
				// cooldownTimer is lowered only while positive, so it stops just at or below 0,
				// down to minus one frame's elapsedMillis.
				if (cooldownTimer > 0) {
					cooldownTimer -= BaseCanvas.elapsedMillis;
				}
				updateTransition();
				updateGameplay();
				updateState2();
				// In mode 2, command 51 becomes command 50, handled by the win branch below; in
				// other modes it is a loss that plays sound 2 and adds to clearCount.
				if (removeCommand(51)) {
					if (gameMode == 2) {
						queueCommand(50);
					} else {
						queueSound(2, 1);
						backlightOn = false;
						screenId = 11;
						clearCount++;
					}
				}
				// Command 50 is a win and command 72 a loss with hitFlag set; both end play by
				// moving to screen 11.
				if (removeCommand(50)) {
					queueSound(1, 1);
					screenId = 11;
					backlightOn = true;
				} else if (removeCommand(72)) {
					backlightOn = false;
					screenId = 11;
					hitFlag = true;
					dropFlag = false;
				}
				if (hitFlag) {
					drawGame(false);
				}
				break;
			}
			// Screen 10 advances only the tick count and timers, without updatePlayer or
			// updateGameplay.
			case 10: {
				levelIndex4++;
				advanceTimers();
				break;
			}
			// End of round. Mode 11 never shifts lanes; otherwise shiftAllLanes(false) runs when
			// aiMode is -1, after a win, or when aiMode is 3. A hit round goes straight to the
			// summary, while others lay out the result and wait 300 ms in screen 12.
			case 11: {
				levelsLoaded = 0;
				gameOver = true;
				if (gameMode != 11) {
					switch (aiMode) {
						case -1: {
							shiftAllLanes(false);
							break;
						}
						default: {
							if(backlightOn) shiftAllLanes(false);
							else {
								switch (aiMode) {
									case 3: {
										shiftAllLanes(false);
									}
								}
							}
							break;
						}
					}
				}
				queueCommand(40);
				clearPanels();
			
			
				if (hitFlag) {
					if (gameMode == 3) {
						aimX = 0;
						screenId = 18;
					} else {
						screenId = 30;
					}
				} else {
					updateLayout(backlightOn);
					screenId = 12;
					aimX = 300;
				}
				cursorIndex2 = -1;
				break;
			}
			case 12: {
				aimX -= BaseCanvas.elapsedMillis;
				if (aimX < 0) {
					screenId = 13;
				}
				break;
			}
			// Moves entityIndex forward one entry per tick and keeps busy2 set. When a popup was
			// answered or scrolling is off, entries whose colCounts value is non-zero are skipped at once.
			// Tutorial levels (playerCount 2) then go straight to screen 5, and all others pass through 3 and 4
			// first.
			case 2: {
				if (advancePending || !scrollEnabled) {
					advancePending = false;
					if (scrollMode == 3 || !scrollEnabled) {
						while (entityIndex < entityCount - 1 && colCounts[entityIndex] != 0) {
							entityIndex++;
						}
					}
				}
				if (entityIndex < entityCount - 1) {
					busy2 = true;
					entityIndex++;
					break;
				} else if (playerCount != 2) {
					screenId = 3;
					break;
				}
				screenId = 5;
				stageTimer = 0;
				setMarkers(-1, 2);
				break;
			}
			case 3: {
				setMarkers(-1, 2);
				queueCommand(38);
				queueCommand(40);
				screenId = 4;
				break;
			}
			case 4: {
				screenId = 5;
				stageTimer = 0;
				break;
			}
			case 5: {
				stageTimer += BaseCanvas.elapsedMillis;
				switch (aiMode) {
					case -1: {
						break;
					}
					default: {
						nextValue = 2000;
					} break;
				}
				// In modes 2 and 11 with a level code, updateState2 runs on every tick of this
				// screen and needsRedraw stays set until the wait ends.
				if (gameMode == 2 || gameMode == 11) {
					if (lookupCode(mode, levelIndex) != -1) {
						updateState2();
						needsRedraw = true;
					}
				}
				// The wait is 3000 ms, or 5000 ms when aiMode is not -1, which leaves time for the
				// extra line that drawStatus2 shows in that case.
				if (stageTimer > (nextValue + 3000)) {
					needsRedraw = false;
					screenId = 6;
					handleStageMode();
				}
				break;
			}
			case 21: {
				// Both halves test the same thing, so the condition is levelsLoaded < bonusFlag
				// whatever backlightOn is; one step is counted per tick.
				if (backlightOn && levelsLoaded < bonusFlag || !backlightOn
						&& levelsLoaded < bonusFlag) {
					busy2 = true;
					levelsLoaded++;
					break;
				}
				setMarkers(-1, -1);
				if (backlightOn) {
					screenId = 25;
				} else {
					screenId = 27;
					advancePending = false;
					dropFlag = false;
				}
				drawGame(false);
				break;
			}
			case 25: {
				phase3 = -1;
				aimX = 0;
				if (gameMode != 2 && gameMode != 11) {
					screenId = 28;
					loadGameData();
					resetState();
					break;
				}
				// previousBest is read before the record is replaced. With a best of 900, a baseScore
				// of 700 and a bonus of 300, the total of 1000 becomes the new best and newRecord
				// is set; a tie does not count as a record.
				visitedCells[mode][levelIndex] = true;
				screenId = 28;
				markAllDirty();
				loadGameData();
				resetState();
				previousBest = bestCounts[mode][levelIndex];
				if (baseScore + bonusScore > bestCounts[mode][levelIndex]) {
					bestCounts[mode][levelIndex] = baseScore + bonusScore;
					newRecord = true;
					break;
				}
				newRecord = false;
				break;
			}
			// The first pass opens the retry prompt 103 and waits for its answer (advancePending).
			// Yes (animRunning) replays the level as a hit round; no (hasShield) flushes pending
			// work and goes to the summary; with neither set the prompt opens again on the next tick.
			case 27: {
				if (!advancePending) {
					openMenu(103, 0, true, false);
					phase3 = 1;
					busy2 = true;
					break;
				}
				advancePending = false;
				if (animRunning) {
					if (gameMode == 3) {
						aimX = 0;
						screenId = 18;
					} else {
						screenId = 30;
					}
					hitFlag = true;
					break;
				} else if (hasShield) {
					hasShield = false;
					flushPending();
					screenId = 30;
				}
				break;
			}
			// Counts aimX down from its preset value. In three-player games command 69 closes the
			// menu, restarts the count at 1400 when aiMode is 2, and the screen holds while
			// dialogPanel exists.
			case 16: {
				aimX -= BaseCanvas.elapsedMillis;
				if (playerCount == 3) {
					if (removeCommand(69)) {
						if (aiMode == 2) {
							aimX = 1400;
						}
						disposeMenu();
					}
					if (aimX >= 0 || dialogPanel != null) {
						break;
					}
					screenId = 20;
					break;
				} else if (aimX < 0) {
					screenId = 20;
				}
				break;
			}
			case 7: {
				// Command 76, queued by screen 6, unpauses sprites, shows the chosen hint and
				// starts play with commands 41 and 39 queued.
				if (removeCommand(76)) {
					nextValue = getBossWorld();
					Sprite.paused = false;
					showHint(nextValue);
					screenId = 9;
					queueCommand(41);
					queueCommand(39);
				}
				if (removeCommand(71)) {
					break;
				}
				break;
			}
			case 6: {
				// A hint pauses sprites and waits on screen 7, except in tutorial levels.
				// Otherwise play starts, and commands 41 and 39 are queued only when the level has
				// no code or the mode is 2 or 11.
				if (hasBossUnlocked() && playerCount != 2) {
					queueCommand(76);
					screenId = 7;
					Sprite.paused = true;
					playSound(44, 1, false, false);
					break;
				}
				screenId = 9;
				if (lookupCode(mode, levelIndex) == -1 || gameMode == 2 || gameMode == 11) {
					queueCommand(41);
					queueCommand(39);
					break;
				}
				break;
			}
			case 28: {
				updateGame();
				break;
			}
			case 29: {
				updateSub();
				break;
			}
			// First tick after initLevel: it plays the stage music nextMusic only when it is not
			// negative, then moves to screen 2.
			case 0: {
				screenId = 2;
				hitFlag = false;
				if (nextMusic >= 0) {
					queueSound(nextMusic, musicState);
				}
				queueCommand(38);
				queueCommand(40);
				break;
			}
			case 30: {
				clearInput();
				// A hit round skips the totals and opens the event with preset values 9, 4, 4 and
				// 13; other rounds add their counters into the running totals first.
				if (hitFlag) {
					cursorRow = 9;
					cursorCol = 4;
					animFrameC = 4;
					animFrameD = 13;
					handleEvent2(4);
				} else {
					comboCount4 += bonusCount;
					shotTotal += shotCount;
					timeTotal += elapsedMs2;
					bonusTotal += fuel;
					damageTaken += comboCount;
					if (backlightOn) {
						advanceStreak(levelIndex, mode);
					}
					if (selectSecond) {
						selectSecond = false;
						// Moves to the next level: levelIndex 9 becomes 10, which returns to 0.
						// Winning the tenth level of mode 4 also sets hasSaveSlot, and a level
						// that is not set in blockedMap also sends levelIndex back to 0.
						levelIndex++;
						if (levelIndex >= 10) {
							if (backlightOn && levelIndex == 10
									&& mode == 4) {
								levelIndex = 0;
								cursorRow = 10;
								cursorCol = 4;
								animFrameC = 2;
								animFrameD = 14;
								hasSaveSlot = true;
							} else {
								levelIndex = 0;
								cursorRow = 10;
								cursorCol = 4;
								animFrameC = 8;
								animFrameD = 15;
							}
						} else if (!blockedMap[mode][levelIndex]) {
							levelIndex = 0;
							cursorRow = 10;
							cursorCol = 4;
							animFrameC = 8;
							animFrameD = 8;
						} else {
							cursorRow = 9;
							cursorCol = 4;
							animFrameC = 3;
							animFrameD = 13;
						}
					} else if (leaveSpecial) {
						leaveSpecial = false;
						cursorRow = 9;
						cursorCol = 4;
						switch (gameMode) {
							case 2:
							case 11: {
								animFrameC = 8;
								animFrameD = 30;
								break;
							}
							default: {
								animFrameC = 2;
								animFrameD = 6;
							} break;
						}
					} else if (lastMenuId != 8 && !leaveNormal) {
						cursorRow = 9;
						cursorCol = 4;
						animFrameC = 8;
						animFrameD = 8;
					} else {
						leaveNormal = false;
						cursorRow = 10;
						cursorCol = 4;
						animFrameC = 8;
						animFrameD = 8;
					}
					// lastMenuId is set to 13 after the check above, so the next summary sees a
					// value other than 8 unless something else sets it.
					lastMenuId = 13;
					handleEvent2(4);
				}
				// The background track is started whether or not the round was a hit.
				playSfx(48);
				break;
			}
		}
	}

	static final boolean isPlaying() {
		int i = screenId;
		// Reports true during play (screen 9) and also on any later screen after a win, since
		// backlightOn stays set.
		if (i != 9 && !backlightOn) {
			return false;
		} else {
			return true;
		}
	}

	private static int rowSum(int row) {
		int total = 0;
		// Adds the 10 cells of one row; row must be between 0 and 11.
		for (int i = 0; i < 10; i++) {
			total += cellValues[row][i];
		}
		return total;
	}

	private static int totalSum() {
		int total = 0;
		// Adds all 120 cells, the same as calling rowSum for rows 0 to 11.
		for (int r = 0; r < 12; r++) {
			for (int c = 0; c < 10; c++) {
				total += cellValues[r][c];
			}
		}
		return total;
	}

	private static void advanceTimers() {
		// In mode 11 the clock stops while Sprite2 has a pending state or effect or a timer is
		// running, so those pauses do not count toward elapsedMs2, the best time or the total
		// time.
		if (gameMode == 11
				&& (Sprite2.stateDirty || Sprite2.hasPending()
						|| isTimerRunning())) {
			return;
		} else {
			elapsedMs2 += BaseCanvas.elapsedMillis;
			return;
		}
	}

    /*
     * Keeps a level's tile data as groups of short records, loads them from byte resources, animates
     * and draws them each frame, and records the results when a level ends. loadTiles parses a
     * resource into two parallel tables: levelMapsB keeps the loaded values and tileGrid is the
     * working copy that play changes, and restoreTiles copies the first over the second. The group
     * helpers load or release whole lists of group indices. Each frame, updateTiles moves value timers
     * and then calls advanceAnimations, and processTiles walks one group and chooses drawing code by
     * the type word in slot 0 of each record. onLevelComplete opens later levels and updates stars,
     * bonus and high score, and all of this state is static and shared.
     */
	private static boolean s_isAppletLoading;
	private static boolean s_paused2;
	private static int animationTick;
	private static int s_bonusTimer;
	private static boolean levelClearMessagePending = false;
	private static boolean s_soundOn3 = true;
	private static int s_menuIndex = 0;
	private static int s_frameCountdown = 3;
    /**
     * Keeps a fixed pool of actors in static arrays and moves them each frame with fixed-point physics
     * chosen by each actor's type. initSprites2 must run before anything that reads entities[index].
     * setPosition and setSprite place and configure an actor, and updateSprites then advances every
     * active one from elapsedMillis and pushes the result to its Sprite. Positions are 16.16 fixed
     * point, since they are shifted right by 16 before reaching Sprite.setPosition. Angles wrap into
     * [0, 92160), and each actor's cosAngle and sinAngle cache the trig of its current angle;
     * collidesWithBounds and Sprite2.projectToScreen read that cache.
     */
	private static boolean debugOverlay = false;
	private static int s_actionHeight;
	private static int s_menuCodeA;
	private static int s_menuCodeB;
	private static int animStrip;
	private static int animFrameA;
	private static int waveAnimID;
	private static int waveOriginal;
	private static int levelProgress;



	private static int animFrameB;
	private static int groupId;
	private static boolean levelsReleased;
	private static int bestCounts2;

	/**
	 * Multiplier applied to every frame duration in advanceAnimations.
	 */
	private static int groupExtent;
	// index of the 2002 marker entry in the group being drawn
	private static int soundLength;
	private static boolean drawMarks;
	private static boolean gridDirty;



	private static int lastRow; // ultimo mundo desbloqueado
	private static int bonusThisLevel;



	/**
	 * Opens the next level or world in blockedMap first, then scores the level only while
	 * backlightOn is set; unlockBonusLevel runs in both cases.
	 */
	private static void onLevelComplete()
	{
		//logica de desbloqueo de niveles
	    new StringBuffer().append("s_worldToLoad ===================================================== ").append(mode);
	    new StringBuffer().append("s_levelToLoad ===================================================== ").append(levelIndex);
		
		// Levels 0 to 7 open the following level of the same world.
		if ((levelIndex + 1) < 9) {
			//NEXT Level Available
			blockedMap[mode][levelIndex + 1] = true;
			 
		} else if ((levelIndex == 9) && (!blockedMap[2][0]) && (mode==0))
		{
			// Finishing level 9 of world 0 opens world index 2 at level 0, and the visited check
			// stops this from running again once it is open.
			blockedMap[2][0] = true; // abrimos mundo 3 nivel 1
			lastRow = 2;
		} else if ((levelIndex == 9) && ((mode + 1) < 5) && (!blockedMap[mode+1][0]) && (mode!=0))
		{
			 
			// Other worlds open mode + 1 while it stays below 5, and lastRow records the newest
			// world.
			blockedMap[mode+1][0] = true; // abrimos el siguiente mundo al terminar el 10mo el nivel
			lastRow = mode+1;
		}
		
		if(backlightOn)
    	{
		visitedCells[mode][levelIndex] = true;
		
		// Only when bestCounts2 is positive is a new random base bonus drawn; otherwise
		// bonusThisLevel keeps its earlier value. Below 10 the ranges are 1-5 or 6-10, from 10
		// upward they are 6-10 or 11-15, and iapAvailable always picks the lower range.
		if(bestCounts2 > 0){
			if(bestCounts2 < 10){
				if (iapAvailable) {
					bonusThisLevel = randomRange(1, 5);
				} else {
					bonusThisLevel = randomRange(6, 10);
				}
				 
			} else {
				if (iapAvailable) {
					bonusThisLevel = randomRange(6, 10);
				} else {
					bonusThisLevel = randomRange(11, 15);
				}
				 
			}
		}
		// calculamos los bonus
					
	
		int newVal1 = 0;
	
	//aqui obtenemos el valor favorable y comprobamos si (mejor puntaje) >= (algun objetivo)  si lo es, anotamos ese objetivo conseguido en 1 + bonus extra
		int objetivoBronce = thresholds[13];
		int objetivoPlata = thresholds[14];
		int objetivoOro = thresholds[15];
		
		
	  // Integer percentage of baseScore: with baseScore 1234 and bonusLevel 2, 18510 / 100 gives
	  // 185. Any value other than 1, 2 or 3 gives no bonus.
	  if(bonusLevel == 1) // 10%
	  {
		  bonusScore = (baseScore * 10)/100; 
	  } else if(bonusLevel == 2) // 15%
	  {
		  bonusScore = (baseScore * 15)/100;
	  }  else if(bonusLevel == 3) // 20%
	  {
		  bonusScore = (baseScore * 20)/100;
	  } else
	  {
		  bonusScore = 0; // 0%
	  }
  	  
	  
	  // Each target is checked on its own against baseScore + bonusScore. A total of 1419 against
	  // targets 1000, 1400 and 1800 sets bits 0 and 1 (value 3), makes newVal1 2, and adds 2, or 4
	  // when iapAvailable is false.
	  if( (baseScore+bonusScore) >= objetivoBronce){
		  //bronce
		  newVal1++;
		  collectedFlags[mode][levelIndex] |= (1 << 0);
		  if(iapAvailable){
				bonusThisLevel++;  //extra bonus por lograr un logro
			  } else{
				bonusThisLevel+=2;  //extra bonus por lograr un logro
			  }
	  }
	  
	  if( (baseScore+bonusScore) >= objetivoPlata){
		  //plata
		  newVal1++;
		  collectedFlags[mode][levelIndex] |= (1 << 1);
		  if(iapAvailable){
			bonusThisLevel++;  //extra bonus por lograr un logro
		  } else{
			bonusThisLevel+=2;  //extra bonus por lograr un logro
		  }
	  } 
	  
	  if( (baseScore+bonusScore) >= objetivoOro){
	      //oro
		  newVal1++;  
		  collectedFlags[mode][levelIndex] |= (1 << 2);
		  if(iapAvailable){
			bonusThisLevel++;  //extra bonus por lograr un logro
		  } else{
			bonusThisLevel+=2;  //extra bonus por lograr un logro
		  }
	  }
	  
	  
	 
	  
	 // Stars only go up, so a weaker replay keeps the earlier count.
	 if(newVal1>cellValues[mode][levelIndex]){
				cellValues[mode][levelIndex] = newVal1;
	 }  
		  
		//anotamos la mejor puntuacion
	previousBest = bestCounts[mode][levelIndex];
	// previousBest keeps the old best before it is overwritten, and newRecord is true only for a
	// strictly higher total; a tie leaves it false.
	if( (baseScore+bonusScore) > bestCounts[mode][levelIndex] )
	{
		   
		bestCounts[mode][levelIndex] = (baseScore+bonusScore); //actualizamos el score
		newRecord = true;
	} else
	{
		newRecord = false;
	}
	
	
	    //verificar si ganamos un achievement    
	    checkAchievements();
	    
	   
	   // The running total grows only inside the backlightOn branch.
	   bonusType = bonusType+bonusThisLevel; // el total global de bonus obtenidos
	    
    	}
		unlockBonusLevel(mode);
	}

	
	/**
	 * Binds the stored graphics, clips to the full screen and calls Sprite.drawBucket(6), then
	 * detaches the graphics. Any exception from clearLevels is swallowed, so levelsReleased is
	 * always set.
	 */
	private static void exitGame()
	{
		setGraphics(graphics);
		setClip(0, 0, getScreenWidth(), getScreenHeight());
		Sprite.drawBucket(6);
		setGraphics(null);
		try
		{
		clearLevels();
		}
		catch(Exception e)
		{
	
		}
		levelsReleased = true;
	}

	/**
	 * Makes two passes: the first counts the entries of type 312 and the second fills an array of
	 * exactly that size with their indices. Types 301, 312, 305, 312 give {1, 3}, and a group with
	 * none returns null.
	 */
	private static short[] findSpecialTiles(int index, int type)
	{
		int count = 0;
		for(int z = 0; z < tileGrid[index].length; z++)
		{
			if(getSpriteCoord(index, z, 0) == 312)
			{
				count++;
			}
		}
		if(count == 0)
		{
			return null;
		}
		short[] tiles = new short[count];
		int count2 = 0;
		for(int z = 0; z < tileGrid[index].length; z++)
		{
			if(getSpriteCoord(index, z, 0) == 312)
			{
				tiles[count2] = (short)z;
				count2++;
			}
		}
		
		
		
		return tiles;
	}

	/**
	 * Releases every group listed in levelFeatureGroups that is still loaded and skips those
	 * already null.
	 */
	private static void loadGroupA()
	{
		 // Level sprites.
		for (int k = 0; k < levelFeatureGroups.length; k++)
		{
			if (tileGrid[levelFeatureGroups[k]] != null) {
				releaseTiles(levelFeatureGroups[k], false);
			}
		}
		
	}

	/**
	 * Releases the loaded groups from aiEntityGroupB, aiEntityGroupC and helperSpriteGroup,
	 * matching ensureGroupE, F and G.
	 */
	private static void loadGroupsEFG()
	{
		
		for (int k = 0; k < aiEntityGroupB.length; k++)
		{
			if (tileGrid[aiEntityGroupB[k]] != null) {
				releaseTiles(aiEntityGroupB[k], false);
			}
		}

		for (int k = 0; k < aiEntityGroupC.length; k++)
		{
			if (tileGrid[aiEntityGroupC[k]] != null) {
				releaseTiles(aiEntityGroupC[k], false);
			}
		}
		
		for (int k = 0; k < helperSpriteGroup.length; k++)
		{
			if (tileGrid[helperSpriteGroup[k]] != null) {
				releaseTiles(helperSpriteGroup[k], false);
			}
		}
	}

	/**
	 * Releases the loaded groups from aiEntityGroupA, bossLevelTiles and _menuTiles, matching
	 * ensureGroupB, C and D.
	 */
	private static void loadGroupsBCD()
	{
		
		// tile sprites.
		for (int k = 0; k < aiEntityGroupA.length; k++)
		{
			if (tileGrid[aiEntityGroupA[k]] != null) {
				releaseTiles(aiEntityGroupA[k], false);
			}
		}

		for (int k = 0; k < bossLevelTiles.length; k++)
		{
			if (tileGrid[bossLevelTiles[k]] != null) {
				releaseTiles(bossLevelTiles[k], false);
			}
		}

		for (int k = 0; k < _menuTiles.length; k++)
		{
			if (tileGrid[_menuTiles[k]] != null) {
				releaseTiles(_menuTiles[k], false);
			}
		}

	}


	/**
	 * Loads only groups that are still null, so repeated calls do no work and never reset tiles
	 * that are already loaded.
	 */
	private static void ensureGroupA()
	{		// Level sprites.
		for (int k = 0; k < levelFeatureGroups.length; k++)
		{
			if (tileGrid[levelFeatureGroups[k]] == null) {
				loadTiles(levelFeatureGroups[k], false);
			}
		}
	}

	private static void ensureGroupE()
	{
		for (int k = 0; k < aiEntityGroupB.length; k++)
		{
			if (tileGrid[aiEntityGroupB[k]] == null) {
				loadTiles(aiEntityGroupB[k], false);
			}}
	}

	private static void ensureGroupF()
	{
		for (int k = 0; k < aiEntityGroupC.length; k++)
		{
			if (tileGrid[aiEntityGroupC[k]] == null) {
				loadTiles(aiEntityGroupC[k], false);
			}}
	}

	private static void ensureGroupG()
	{
		
		for (int k = 0; k < helperSpriteGroup.length; k++)
		{
			if (tileGrid[helperSpriteGroup[k]] == null) {
				loadTiles(helperSpriteGroup[k], false);
			}
		}
	}

	private static void ensureGroupB()
	{
		// tile sprites.
		for (int k = 0; k < aiEntityGroupA.length; k++)
		{
			if (tileGrid[aiEntityGroupA[k]] == null) {
				loadTiles(aiEntityGroupA[k], false);
			}
		}
	}

	private static void ensureGroupC()
	{
		for (int k = 0; k < bossLevelTiles.length; k++)
		{
			if (tileGrid[bossLevelTiles[k]] == null) {
				loadTiles(bossLevelTiles[k], false);
			}
		}
	}

	private static void ensureGroupD()
	{
		for (int k = 0; k < _menuTiles.length; k++)
		{
			if (tileGrid[_menuTiles[k]] == null) {
				loadTiles(_menuTiles[k], false);
			}
		}
	}


	/**
	 * Clears both the working and loaded tables for the group, so the next loadTiles reads the
	 * resource again. The early return happens only when both tables are null.
	 */
	private static void releaseTiles(int index, boolean flag)
	{
		if(tileGrid == null && levelMapsB == null)
		{
			return;
		}
		if(tileGrid[index] != null)
		{
			for(int x = 0; x < tileGrid[index].length; x++)
			{
				tileGrid[index][x] = null;
			}
			tileGrid[index] = null;
		}
		if(levelMapsB[index] != null)
		{
			for(int x = 0; x < levelMapsB[index].length; x++)
			{
				levelMapsB[index][x] = null;
			}
			levelMapsB[index] = null;
		}
		
	}

	/**
	 * If the group is already loaded it is not read again; the working copy is just reset from
	 * levelMapsB.
	 */
	private static void loadTiles(int index2, boolean flag)
	{
		if(tileGrid[index2] != null)
		{
			if(levelMapsB[index2] != null)
			{
				restoreTiles(index2);
			}
			return;
		}
		byte[] data = BaseCanvas.readBytes(index2);
		int index = 0;
		int total = 0;
		
		// each entry: 8 header bytes followed by (length + 1) shorts
		for(int x = 0; x < data.length;)
		{
			total++;
			x += 8;
			// First pass only counts entries; the length word sits at byte 8 of each entry. A
			// length of 20 makes the entry 8 + 42 = 50 bytes.
			x += (BaseCanvas.readShort(data, x) + 1) << 1;
		}
		index = 0;
		tileGrid[index2] = new short[total][];
		levelMapsB[index2] = new short[total][];
		for(int x = 0; x < total; x++)
		{
			 
			// 5 + length shorts equals the 8 header bytes plus the (length + 1) shorts, so index
			// advances by exactly one entry: length 20 gives 25 shorts, which is 50 bytes.
			int length = 5 + BaseCanvas.readShort(data, (index + 8));
			levelMapsB[index2][x] = new short[length];
			tileGrid[index2][x] = new short[length];
			// array points at the loaded copy, so the fix-ups below are kept in levelMapsB and
			// reach tileGrid through restoreTiles.
			short[] array = levelMapsB[index2][x];
			for(int j = 0; j < length; j++)
			{
				array[j] = BaseCanvas.readShort(data, index);
				index += 2;
			}
			// For type 301 records, slot 20 starts at 6400. When slot 7 is non-negative, slot 6
			// values -3 and -2 become bits 0x400 and 0x200 of slot 7 and slot 6 is zeroed; slot 6
			// of -2 with slot 7 of 3 gives 515. advanceAnimations tests these bits.
			if(array[0] == 301)
			{
				array[20] = 6400;
				int num4;
				if((num4 = array[7]) >= 0)
				{
					switch(array[6])
					{
					case -3:
						num4 |= 0x400;
						break;
					case -2:
						num4 |= 0x200;
						break;
					}
					array[6] = 0;
					array[7] = (short)num4;
				}
			}
			// Type 312 records start slot 19 at 6400, the floor that updateTiles returns it to.
			if(array[0] == 312)
			{
				array[19] = 6400;
			}
		}
		restoreTiles(index2);
	}

	/**
	 * Copies 5 + slot 4 shorts of each record, which is the whole record because both copies were
	 * sized from the same length word.
	 */
	private static void restoreTiles(int index)
	{
		for(int x = levelMapsB[index].length - 1; x >= 0; x--)
		{
			for(int z = (5 + levelMapsB[index][x][4]) - 1; z >= 0; z--)
			{
				tileGrid[index][x][z] = levelMapsB[index][x][z];
			}
		}
	}

/**
 * Clears only the first 100 labels, so coinLabels must hold at least 100 entries.
 */
private static void clearMessages()
{
    for (int i = 0; i < 100; i++) {
        coinLabels[i] = null;
    }
}

	/**
	 * Reads the working copy: group, entry, slot.
	 */
	static short getSpriteCoord(int type, int index1, int index2)
	{
		return tileGrid[type][index1][index2];
	}

	/**
	 * Reads slot 2 from the loaded copy, so changes made by setTile do not show here.
	 */
	private static short getTileKind(int index1, int index2)
	{
		return levelMapsB[index1][index2][2];
	}

	private static void setTile(int index1, int index2, int index3,int val)
	{
		tileGrid[index1][index2][index3] = (short)val;
	}

	/**
	 * Returns the first entry whose slot 1 equals type, or -1 when none does.
	 */
	private static int findTileIndex(int index1, int type)
	{
		for(int x = 0; x < tileGrid[index1].length; x++)
		{
			if(type == getSpriteCoord(index1, x, 1))
			{
				return x;
			}
		}
		return -1;
	}

	/**
	 * Sets slot 22 to y and slot 23 to 0 on every type 312 entry of group 11; processTiles adds
	 * these slots as x and y offsets when it draws an entry's attachments.
	 */
	private static void resetGateTimers(int z, int y, int x)
	{
		for(int i = 0; i < tileGrid[11].length; i++)
		{
			short[] sprite;
			if((sprite = tileGrid[11][i])[0] == 312)
			{
				sprite[22] = (short)y;
				sprite[23] = 0;
			}
		}
	}

	/**
	 * A type 312 entry with slot 15 or slot 20 equal to 2 goes back to slot 15 = 1 with slots 20,
	 * 21 and 24 cleared. Those last two are the frame step and frame timer, so its animation
	 * restarts at frame 0.
	 */
	private static void resetTimers(int index)
	{
		for(int x = 0; x < tileGrid[index].length; x++)
		{
			short[] sprite;
			if((sprite = tileGrid[index][x])[0] == 312)
			{
				if(sprite[15] == 2)
				{
					sprite[15] = 1;
					sprite[20] = 0;
					sprite[21] = 0;
					sprite[24] = 0;
				}
				else if(sprite[20] == 2)
				{
					sprite[15] = 1;
					sprite[20] = 0;
					sprite[21] = 0;
					sprite[24] = 0;
				}
			}
		}
	}

	/**
	 * Returns slot 17 of the first type 312 entry whose slot 20 is 2, or -1.
	 */
	private static int findActiveTileValue(int index)
	{
		for(int x = 0; x < tileGrid[index].length; x++)
		{
			short[] sprite;
			if((sprite = tileGrid[index][x])[0] == 312)
			{
				if(sprite[20] == 2)
				{
					return sprite[17];
				}
			}
		}
		return -1;
	}

	/**
	 * s_bonusTimer runs in every phase except 14. For type 312, slot 18 latches to 1 once slot 20
	 * is nonzero and slot 9 is 2 or 3, and nothing here clears it again. While it is set, slot 19
	 * rises toward 7680; otherwise it falls back to 6400. Type 301 does the same with slot 19 as
	 * the switch and slot 20 as the value.
	 */
	private static void updateTiles(int index)
	{
		if (gameState !=14) {
			s_bonusTimer += BaseCanvas.elapsedMillis;
		}
		for(int x = 0; x < tileGrid[index].length; x++)
		{
			short[] sprite;
			if((sprite = tileGrid[index][x])[0] == 312)
			{
				if (((sprite[20] != 0) && (sprite[9] == 2 || sprite[9] == 3))) {
					sprite[18] = 1;
				}
				if(sprite[18] == 1)
				{
					// Rises at 6400 per second in integer math: at 50 ms per frame it adds 320, so
					// it goes from 6400 to 7680 in 4 frames.
					sprite[19] += 6400 * BaseCanvas.elapsedMillis / 1000;
					sprite[19] = (short)BaseCanvas.capAt7680(sprite[19], 7680);
				}
				else if(sprite[19] > 6400)
				{
					sprite[19] -= 6400 * BaseCanvas.elapsedMillis / 1000;
					sprite[19] = (short)BaseCanvas.maxInt(sprite[19], 6400);
				}
			}
			else if(sprite[0] == 301)
			{
				if(sprite[19] == 1)
				{
					sprite[20] += 6400 * BaseCanvas.elapsedMillis / 1000;
					sprite[20] = (short)BaseCanvas.capAt7680(sprite[20], 7680);
				}
				else if(sprite[20] > 6400)
				{
					sprite[20] -= 6400 * BaseCanvas.elapsedMillis / 1000;
					sprite[20] = (short)BaseCanvas.maxInt(sprite[20], 6400);
				}
			}
		}
		advanceAnimations(index);
	}

	/**
	 * Must run after updateTiles in the same frame. The tick guard stops a group from advancing
	 * twice when it is updated more than once per tick.
	 */
	private static void advanceAnimations(int index)
	{
		short step2;
		int i;
		short step;
		Sequence seq;
		// each group advances at most once per tick
		if (colorRamp[index] == animationTick)
		{
			return;
		}
		colorRamp[index] = animationTick;

		//animaciones 301
		for(int x = 0; x < tileGrid[index].length; x++)
		{
			short[] sprite;
			if((sprite = tileGrid[index][x])[0] == 301)
			{
				short type = sprite[5];
				seq = sprites[type];
				step2 = sprite[6];
				short chain;
				if((chain = sprite[7]) >= 0 && seq != null)
				{
					// The frame changes when the accumulated time reaches duration × groupExtent,
					// and then the timer restarts at 0 and drops any surplus. A duration of 2 with
					// groupExtent 50 needs 100 ms; at 40 ms per frame that happens on the third
					// tick.
					int timer = sprite[13] + BaseCanvas.elapsedMillis;
					if((chain & 0x600) != 0)
					{
						// one-shot animation: stops on its last frame
						int sub = chain & -1537;
						// -1537 is ~0x600, so this clears the two mode bits and leaves the
						// animation index.
						i = seq.getFrameCount(sub);
						if(step2 < i - 1)
						{
							if(timer >= seq.getFrameDuration(sub, step2) * groupExtent)
							{
								timer = 0;
								sprite[6] = (short)((step2 + 1) % i);
							}
						}
						else
						{
							// Slot 12 marks that the last frame has been reached.
							sprite[12] = 1;
						}
					}
					else
					{
						i = seq.getFrameCount(chain);
						if(timer >= seq.getFrameDuration(chain, step2) * groupExtent)
						{
							timer = 0;
							sprite[6] = (short)((step2 + 1) % i);
						}
					}
					sprite[13] = (short)timer;
				}
			}
			
		}
		
//animaciones 312	
for(int x = 0; x < tileGrid[index].length; x++)
		{
			short[] sprite;
			if((sprite = tileGrid[index][x])[0] == 312)
			{
				short type = sprite[5];
				short frame = sprite[6];
				// While slot 20 is 1 or 2 and slot 7 is non-negative, slot 7 replaces slot 6 as
				// the animation; the step is kept in slot 21 and the timer in slot 24.
				if(sprite[7] >= 0 && (sprite[20] == 1 || sprite[20] == 2))
				{
					frame = sprite[7];
				}
				step = sprite[21];
				if((seq = sprites[type]) != null)
				{
					int timer = sprite[24] + BaseCanvas.elapsedMillis;
					i = seq.getFrameCount(frame);
					if(timer >= seq.getFrameDuration(frame, step) * groupExtent)
					{
						timer = 0;
						sprite[21] = (short)((step + 1) % i);
					}
					sprite[24] = (short)timer;
				}
			}
			
		}
}

	/**
	 * Runs processTiles on group 25 with isDrawing false, which is the only mode in which type 312
	 * entries are drawn.
	 */
	private static void activateTiles(int index)
	{
		processTiles(25, false, 0, 0);

	}


	/**
	 * With isDrawing true, type 312 entries are skipped and the flag is passed on to drawCell.
	 */
	private static void drawTiles(int index, boolean flag)
	{
		processTiles(index, true, 0, 0);
	}

	/**
	 * drawMarks limits the pass to entries up to the 2002 marker and gridDirty skips the entries
	 * before it, so with both set only the marker is handled. With no marker the index is -1:
	 * drawMarks then skips every entry, while gridDirty skips none.
	 */
	private static void processTiles(int index, boolean isDrawing, int offsetX, int offsetY)
	{
		soundLength = -1;
		for(int i = 0; i < tileGrid[index].length; i++)
		{
			if(tileGrid[index][i][0] == 2002)
			{
				soundLength = i;
				break;
			}
		}

		for(int x = 0; x < tileGrid[index].length; x++)
		{
			if(!(drawMarks && x > soundLength))
			{
				if(gridDirty && x < soundLength)
				{
					continue;
				}
				short[] array;
				short type = (array = tileGrid[index][x])[0];
				// In phases 32 and 33 with s_soundOn3 off, only type 302 entries get through.
				if (s_soundOn3 || !(gameState == 32 || gameState == 33) || type == 302)
				{
				switch(type)
				{
				case 304:
					if(array[11] != 0)
					{
						blendCoord(index, x, offsetX, 0, -1, -1);
					}
					break;
				// Sets debugOverlay, then, when slot 17 is 1, slot 18 picks the output: 1 draws
				// the entry, 0 draws slot 16 as text, and 2 draws coinLabels at this entry's
				// index.
				case 302:
				    debugOverlay = true;
				    if (array[17] == 1 && array[18] == 1)
				    {
				        drawEntry(index, x, offsetX, 0);
				        break;
				    }
				    if (array[17] == 1 && array[18] == 0)
				    {
				        drawTextAt(new StringBuffer().append("").append(array[16]).toString(), index, x, offsetX, 0);
				        break;
				    }
				    if (array[17] == 1 && array[18] == 2)
				    {
				        drawLabel(coinLabels[x], null, index, x, offsetX, 0);
				        break;
				    }
				    break;
				// Filled rectangle when slot 7 is set: x and y from slots 2 and 3, size from slots
				// 5 and 6. Only x is shifted by offsetX.
				case 305:
					if(array[7] != 0)
					{
						int x2 = ((array = tileGrid[index][x])[2] + offsetX);
						int y2 = array[3];
						int width = (array[5] + x2);
						int height = (array[6] + y2);
						// Slot 9 goes in the top byte: slots 255, 16, 32, 48 give 0xFF102030.
						int rgb = ((array[9] & 255) << 24) | ((array[10] & 255) << 16) | ((array[11] & 255) << 8) | ((array[12] & 255) << 0);
						BaseCanvas.currentGraphics.setColor(rgb);
						BaseCanvas.currentGraphics.fillRect(x2, y2, width - x2, height - y2);
					}
					break;
				// Triangle with corners in slots 2-3, 5-6 and 7-8, drawn only when slot 13 is set
				// and slot 9 is nonzero. Slot 15 equal to 1 fills it; anything else draws three
				// lines.
				case 307:
					if(array[13] != 0)
					{
						int x2 = (array = tileGrid[index][x])[2];
						int y2 = array[3];
						int x3 = array[5];
						int y3 = array[6];
						int x4 = array[7];
						int y4 = array[8];
						int r = array[10] & 255;
						int g = array[11] & 255;
						int b = array[12] & 255;
						int rgb = ((array[9] & 255));
						if(rgb != 0)
						{
							rgb <<= 24;
							rgb |= (r << 16);
							rgb |= (g << 8);
							rgb |= (b << 0);
							if(array[15] == 1)
							{
								BaseCanvas.setColor(rgb);
								fillTriangle(x2, y2, x3, y3, x4, y4);
							}
							else
							{
								BaseCanvas.setColor(rgb);
								drawLine(x2, y2, x3, y3);
								drawLine(x3, y3, x4, y4);
								drawLine(x4, y4, x2, y2);
							}
						}
					}
					break;
				// Slot 8 turns it on. When slot 11 is zero the id in slot 9 is drawn, otherwise
				// the id in slot 10, found by matching slot 1 through findTileIndex; only positive
				// ids are drawn.
				case 310:
					if(array[8] == 0)
					{
						break;
					}
					if(array[11] == 0)
					{
						if(array[9] > 0)
						{
							drawCell(index, findTileIndex(index, array[9]), isDrawing, offsetX, 0);
						}
					}
					else if(array[10] > 0)
					{
						drawCell(index, findTileIndex(index, array[10]), isDrawing, offsetX, 0);
					}
					break;
				case 301:
					if(array[10] != 0)
					{
						drawCell(index, x, isDrawing, offsetX, 0);
					}
					break;
				// Drawn only in the non-drawing pass and only when slot 15 is set. Attachments are
				// offset by slots 22 and 23, and when slot 20 is 1 the positive ids in slots 26
				// and 31 replace those in 14 and 30.
				case 312:
					if(array[15] != 0 && !isDrawing)
					{
						debugOverlay = false;
						if (s_soundOn3 || !(gameState == 32 || gameState == 33) || array[14] > 0)
						{
						drawCellOffset(index, x, offsetX, 0);
						if(array[14] > 0)
						{
							if (array[20] == 1 && array[26] > 0)
							{
								drawEntry(index, findTileIndex(index, array[26]), offsetX + array[22], 0 + array[23]);
							}
							else
							{
								drawEntry(index, findTileIndex(index, array[14]), offsetX + array[22], 0 + array[23]);
							}
						}


						if (array[20] == 1 && array[31] > 0)
						{
							drawCell(index, findTileIndex(index, array[31]), false, offsetX + array[22], 0 + array[23]);
						} else if (array[30] > 0)
						{
							drawCell(index, findTileIndex(index, array[30]), false, offsetX + array[22], 0 + array[23]);
						}


					}
					}
					break;
				}
				}
			}
		}
	}

	/**
	 * Only y gets the offset; result needs at least four elements, and slots 5 and 6 are copied as
	 * stored.
	 */
	private static void getTileBounds(int row, int index, int offsetX, int offsetY, int[] result)
	{
		short[] tileData = tileGrid[row][index];
		result[0] = tileData[2];
		result[1] = (tileData[3] + offsetY);
		result[2] = tileData[5];
		result[3] = tileData[6];
		
	}
	
	/**
	 * Writes slot 17 of an entry in group 20, the value processTiles checks on type 302 entries.
	 */
	private static void setTileFlag17(int row, int index, boolean flag) {
	    if (flag) {
	        tileGrid[20][index][17] = (short)1;
	    } else {
	        tileGrid[20][index][17] = (short)0;
	    }
	}

	/**
	 * Stores the value in slot 17 of entry 0 of group 55.
	 */
	private static void setExitValue(int value) {
	    tileGrid[55][0][17] = (short)value;
	}

	
	/**
	 * Slot 10 is the switch processTiles checks before drawing a type 301 entry.
	 */
	private static boolean isFlagged(int i) {
	    return tileGrid[16][i][10] == 1;
	}

    private static void setFlag10(int tileIndex, int flagIndex, boolean flag) {
        if (flag) {
            tileGrid[tileIndex][flagIndex][10] = (short)1;
        } else {
            tileGrid[tileIndex][flagIndex][10] = (short)0;
        }
    }

	private static void clearFlag10(int z) {
	    tileGrid[20][z][10] = (short)0;
	}

   /**
    * In coin-label mode this moves by ten times elapsedMillis per input frame while a left or
    * right key is held, and is reset to 0 whenever that mode is entered or left.
    */
    /*
     * Runs a set of menu-style screens plus one sound-pausing HUD screen, each as a static handler
     * driven by an integer event: 0 prepares the screen, 1 reads one key and changes state, 2 paints,
     * 3 sets a flag the other events read, and 4 or 5 tick the HUD. The screens share this class's
     * static state: setup puts phase3 at 1, and key handling and the normal per-frame drawing wait
     * until phase3 is 0, while needsRedraw2 asks for a single full redraw into the stored graphics
     * target. A screen asks to leave by writing a target into cursorCol together with transitionType 4
     * and direction2 -1, and updateFade runs on every update. The level and tier screens confirm
     * through a menu opened with openMenuFull, then act only when advancePending and actionPending are
     * both set, reading animRunning to accept or hasShield to refresh. releaseTiles and enqueueEvent
     * are small helpers over shared tables.
     */
    public static boolean soundOn3 = true;
    private static String[] strRecordTime;
    /**
     * Current overlay option, from 0 to 4. Options 0, 1 and 2 need an available unlock of type 3,
     * 1 or 2; option 3 needs iapAvailable; 4 is the fallback when nothing else applies.
     */
	/**
	 * Menu cursor: 0 to 2, or 0 to 3 when iapAvailable is set; -1 disables the cursor after a
	 * purchase.
	 */
    /**
     * Main menu choice, 0 to 2; setup resets any other value to 0 and otherwise keeps the choice
     * from the last visit.
     */
    public static int selectedIndex;
    private static int aimTicks;
    private static int[] comboCounts;
    private static int hintIndex;
    /**
     * Indexed by a wrapped idleTime value on the options screen; true selects the achieved cell
     * and text layout for that row.
     */
    private static boolean[] achieved;
	/**
	 * Credit balance; options cost 200, 100 and 30, and option 2 is free once timeExpired is set.
	 */
   /**
    * Spendable balance that shop prices are compared against and taken from.
    */
    private static int bonusType;
    // bit flags of the score targets reached per level
    private static int[][] collectedFlags;
    private static boolean flagO;
    /**
     * On the tier screen, false means the intro prompt is still up: only confirm does anything and
     * bonusTimer6 counts down.
     */
    private static boolean firstFrame;
    private static boolean flagR;
    /**
     * Same role as firstFrame, for the options screen.
     */
    private static boolean bonusDone;
    private static boolean flagT;
    private static boolean flagU;
    // ===== 主菜单画面 =====
    private static boolean canPlay;
    private static boolean exiting;
    private static int comboCounter;
    private static int[] powerups;
  /**
   * Read by nothing shown here, but saveGame still stores it so that it survives a reload.
   */
	//countdown
    private static long deadline;
   /**
    * -1 means nothing has focus and the main key handling runs; any other value makes key 19 only
    * clear the focus.
    * In the shop it is the slot whose detail view is open, or -1 when none is; setDetailOpen
    * reads visibleItems at this index.
    */
    private static int focusIndex3;
   /**
    * Cursor slot on the current page: 1 and 3 lie on the first page, 5 and 7 on the second, and -2
    * means the cursor sits on a scroll arrow.
    * In the shop, -1 means focus is on the tab row and -2 means it is on a page arrow; even values
    * 0, 2, 4, 6 and 8 are item slots, so the slot number is cursorPos2 / 2.
    */
    private static int cursorPos2;
   /**
    * True while the coin-label panel is up; navigation, selection and confirmation check it before
    * acting.
    */
    private static boolean busy3;
    private static boolean achievementShown;
   /**
    * Running total of everything spent in the shop; each successful purchase adds its price.
    */
    private static int bestTime2;
    /**
     * Indexed by cursorCol3 and cursorRow3, so it needs at least as many entries as the largest
     * limit (4); false shows that selector as locked.
     */
    private static boolean[] cellOpen;
    /**
     * Indexed by clearCount, 0 to 3; only a true entry can be confirmed on the tier screen.
     */
    private static boolean[] flagsM;
    private static int adTimer;
   /**
    * Mode selector checked throughout: 9, 1 and 12 make the back and confirm keys do nothing, 11
    * and 3 turn back into a store reset, 10 and 6 allow selecting a slot, and 2 and 8 send paint
    * to checkPendingPurchase.
    */
    private static int adCooldown;
   /**
    * Input state: 0 browsing, 1 after picking an even slot, 2 typing digits into adUrl, 3 choosing
    * between two options with rewardItemId, 4 coin-label mode.
    */
    private static int phase2;
   /**
    * True while coin-label mode is on; it is entered with key 16 and left with key 18 or 11.
    */
    private static boolean bonusRoundWon;
    /**
     * State saved when command 40 freezes the launcher, restored by command 41.
     */
    /**
     * Which page arrow holds the level-page cursor: 1 the forward arrow on the first page, -1 the
     * back arrow on the second, 0 a level slot. In the shop, -1 means the backward page arrow has
     * focus, 1 the forward arrow and 0 neither; the two arrow branches set cursorPos2 to -2 when
     * they give an arrow focus.
     */
    private static int direction;

    /**
     * Draws one cell's sprite at its slot 2 and 3 position plus the offset (n3, n4). With bl true,
     * cells whose slot 21 is 0 are skipped; with bl false, cells whose slot 21 is 1 are skipped;
     * any other slot 21 value passes both.
     */
    private static void drawCell(int n, int n2, boolean bl, int n3, int n4) {
        short[] arrs = tileGrid[n][n2];
        if (bl && arrs[21] == 0 || !bl && arrs[21] == 1) {
            return;
        }
        short s = arrs[5];
        short s2 = arrs[6];
        short s3 = arrs[7];
        short s4 = arrs[17];
        Sequence sequence = sprites[s];
        short s5 = arrs[18];
        if (sequence == null) {
            return;
        }
        // The current palette is saved so it can be put back on every exit after this point,
        // including the early return for suppressed animations.
        int n5 = sequence.getPalette();
        if (arrs[9] == 1) {
            sequence.setPalette(arrs[8]);
        }
        // Draws only when slot 7 is non-negative or slot 18 is negative; with slot 7 at -1 and
        // slot 18 at 0, nothing is drawn but the palette is still restored.
        if (s3 >= 0 || s5 <= -1) {
            // A negative slot 7 means a static frame: slot 6 is the frame and slot 17 is passed as
            // the transform.
            if (s3 < 0) {
                // some menu screens swap in a highlighted frame for the selected entry
                if (gameState == 31) {
                    if (s2 == 0) {
                        if (selectedIndex == 0 && n2 == 17) {
                            sequence.drawFrame(BaseCanvas.currentGraphics, 45, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        } else {
                            sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        }
                    } else if (s2 == 1) {
                        if (selectedIndex == 1 && n2 == 24) {
                            sequence.drawFrame(BaseCanvas.currentGraphics, 46, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        } else {
                            sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        }
                    } else if (s2 == 2) {
                        if (selectedIndex == 2 && n2 == 31) {
                            sequence.drawFrame(BaseCanvas.currentGraphics, 47, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        } else {
                            sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        }
                    } else {
                        sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                    }
                } else if (gameState == 32) {
                    // Frame 9 is swapped for frame 10 on the cell that matches the even cursor
                    // position, which is cell 24 + 4 * cursorPos2, so position 4 gives cell 40.
                    // This happens only while focusIndex3 is -1.
                    if (s2 == 9) {
                        if (focusIndex3 == -1) {
                            // The two end positions, 0 and 8, also require direction to be neither
                            // 1 nor -1.
                            if (cursorPos2 == 0 && n2 == 24 && direction != 1 && direction != -1) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else if (cursorPos2 == 2 && n2 == 32) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else if (cursorPos2 == 4 && n2 == 40) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else if (cursorPos2 == 6 && n2 == 48) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else if (cursorPos2 == 8 && n2 == 56 && direction != 1 && direction != -1) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else {
                                sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            }
                        } else {
                            sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        }
                    } else {
                        sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                    }
                } else if (gameState == 33) {
                    // The same swap for odd cursor positions, where the cell is 8 + 3 *
                    // cursorPos2, so position 5 gives cell 23.
                    if (s2 == 9) {
                        if (focusIndex3 == -1) {
                            if (cursorPos2 == 1 && n2 == 11) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else if (cursorPos2 == 3 && n2 == 17) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else if (cursorPos2 == 5 && n2 == 23) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else if (cursorPos2 == 7 && n2 == 29) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else {
                                sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            }
                        } else {
                            sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        }
                    } else {
                        sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                    }
                } else {
                    sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                }
            } else {
                // A non-negative slot 7 is an animation id. Bit 0x400 together with a nonzero slot
                // 12 suppresses the draw, and the palette is restored before returning.
                if ((s3 & 0x400) != 0 && arrs[12] != 0) {
                    sequence.setPalette(n5);
                    return;
                }
                // Masking with ~0x600 clears the 0x400 and 0x200 flag bits before the id is used,
                // so 0x405 becomes animation 5.
                sequence.drawAnimationFrame(BaseCanvas.currentGraphics, s3 & ~0x600, s2, arrs[2] + n3, arrs[3] + n4, 0, 0, 0);
            }
        }
        sequence.setPalette(n5);
    }

    /**
     * Writes the same value to slots 15 and 25. A value of zero also clears slot 20.
     */
    private static void setCellFrame(int n, int n2, int n3) {
        tileGrid[n][n2][15] = (short)n3;
        tileGrid[n][n2][25] = (short)n3;
        if (n3 == 0) {
            tileGrid[n][n2][20] = 0;
        }
    }

    private static void setCellVisible(int n, int n2, boolean bl) {
        setCellFrame(n, n2, bl ? 1 : 0);
    }

    /**
     * Touches only group 19 and only slot 25, so unlike setCellFrame it leaves slot 15 unchanged.
     */
    private static void setBottomRow(int n, int n2, boolean bl) {
        int n3;
        tileGrid[19][n2][25] = (short)(n3 = bl ? 1 : 0);
        if (n3 == 0) {
            tileGrid[19][n2][20] = 0;
        }
    }

    /**
     * Writes only slot 15; unlike setCellFrame it never clears slot 20.
     */
    private static void setCellEnabled(int n, int n2, boolean bl) {
        int n3;
        tileGrid[n][n2][15] = (short)(n3 = bl ? 1 : 0);
    }

    /**
     * Draws a cell as an animation frame. Here slot 21 is the second animation argument, and slots
     * 22 and 23 add to the offset.
     */
    private static void drawCellOffset(int n, int n2, int n3, int n4) {
        short[] arrs;
        short s = (arrs = tileGrid[n][n2])[5];
        short s2 = arrs[6];
        // A non-negative slot 7 replaces the slot 6 frame only while slot 20 is 1 or 2.
        if (arrs[7] >= 0 && (arrs[20] == 1 || arrs[20] == 2)) {
            s2 = arrs[7];
        }
        short s3 = arrs[21];
        Sequence sequence;
        if ((sequence = sprites[s]) == null) {
            return;
        }
        int n5 = n3 + arrs[22];
        int n6 = n4 + arrs[23];
        int palette = sequence.getPalette();
        sequence.setPalette(arrs[8]);
        // Slot 27 set to 1 shows a centered message instead of the sprite. The text comes from
        // string slot 28 when that slot is non-negative, otherwise from coinLabel with no icon.
        if (arrs[27] == 1) {
            if (arrs[28] >= 0) {
                if (BaseCanvas.getSlotString(arrs[28]) != null) {
                    showMessage(BaseCanvas.getSlotString(arrs[28]), 2, 3);
                }
            } else {
                showMessage(coinLabel, 0, -1);
            }
        }
        // Only slot 27 equal to 0 draws the sprite; any other value besides 1 draws nothing.
        if (arrs[27] == 0) {
            sequence.drawAnimationFrame(BaseCanvas.currentGraphics, s2, s3, arrs[2] + n5, arrs[3] + n6, 0, 0, 0);
        }
        sequence.setPalette(palette);
    }

    /**
     * Centers a caption on the screen using half the width and height. The text is first fitted
     * with fitText at limit 83, then measured, and drawn with sprites[4]. An n2 of -1 skips the
     * icon.
     */
    private static void showMessage(String string, int n, int n2) {
        int n3 = BaseCanvas.getScreenWidth() >> 1;
        int n4 = BaseCanvas.getScreenHeight() >> 1;
        caption = sprites[4].wrapText(string, 83);
        sprites[4].measureText(caption);
        if (n2 != -1) {
            drawIcon(n3, n4, n2);
        }
        sprites[4].setPalette(n);
        sprites[4].drawString(BaseCanvas.currentGraphics, caption, n3, n4, 3);
    }

    /**
     * Fills or outlines a rectangle whose color is packed from the cell's slots: slot 7 is alpha,
     * slots 8, 9 and 10 are red, green and blue, and slots 5 and 6 serve as width and height.
     */
    private static void blendCoord(int n, int n2, int n3, int n4, int n5, int n6) {
        int n7 = tileGrid[n][n2][2] + n3;
        int n8 = tileGrid[n][n2][3] + n4;
        int n9 = tileGrid[n][n2][5];
        int n10 = tileGrid[n][n2][6];
        // Masking with 255 keeps only the low byte, so each short becomes a 0 to 255 channel. For
        // example, alpha 255, red 16, green 32 and blue 48 pack to 0xFF102030.
        int n11 = tileGrid[n][n2][8] & 255;
        int n12 = tileGrid[n][n2][9] & 255;
        int n13 = tileGrid[n][n2][10] & 255;
        int n14 = tileGrid[n][n2][7] & 255;
        int n15 = n14 << 24 | n11 << 16 | n12 << 8 | n13;
        // An alpha of zero means nothing is drawn.
        if (n14 == 0) return;
        // Slot 13 equal to 1 fills the rectangle; any other value draws only its outline.
        if (tileGrid[n][n2][13] == 1) {
            BaseCanvas.setColor(n15);
            BaseCanvas.fillRect(n7, n8, n9, n10);
            return;
        }
        BaseCanvas.setColor(n15);
        BaseCanvas.drawRect(n7, n8, n9, n10);
    }

    private static void drawItem(int n, int n2, int n3, int n4) {
        String string = BaseCanvas.getSlotString(n);
        drawTextAt(string, n2, n3, n4, 0);
    }

    /**
     * Always draws in cell group 16 with no offset.
     */
    private static void showText(String string, int n) {
        drawTextAt(string, 16, n, 0, 0);
    }

    private static void drawTextAt(String string, int n, int n2, int n3, int n4) {
        drawLabel(string, null, n, n2, n3, n4);
    }

    /**
     * Chooses the text from the mode value returned for key 18: mode 1 uses the string slot given
     * by key 16, mode 0 prints the key 16 value as a decimal number, and mode 2 uses coinLabels
     * indexed by cell n2.
     */
    private static void drawEntry(int n, int n2, int n3, int n4) {
        short s = getSpriteCoord(n, n2, 16);
        short s2 = getSpriteCoord(n, n2, 18);
        // In mode 1 a negative key 16 value matches none of the branches, so nothing is drawn.
        if (s >= 0 && s2 == 1) {
            String string = BaseCanvas.getSlotString(s);
            drawLabel(string, null, n, n2, n3, n4);
            return;
        }
        if (s2 == 0) {
            String string = "" + s;
            drawLabel(string, null, n, n2, n3, n4);
            return;
        }
        if (s2 == 2) {
            drawLabel(coinLabels[n2], null, n, n2, n3, n4);
        }
    }

    /**
     * Draws a string in cell [n][n2], anchored by the cell's alignment slots and clipped to its
     * box. Slot 12 selects the mode: 1 scrolls a single line horizontally, 3 wraps and scrolls
     * vertically, and 2 wraps without scrolling.
     */
    private static void drawLabel(String string, StringBuffer stringBuffer, int n, int n2, int n3, int n4) {
        // With soundOn3 false and busy3 true, phase 32 hides every cell except 82.
        if (!soundOn3 && busy3 && n2 != 82) {
            if (gameState == 32) return;
        }
        if ((n2 == 52 || n2 == 54) && gameState == 33 && phase2 == 2) return;
        short[] arrs = tileGrid[n][n2];
        // With soundOn3 false, only cells in modes 1 and 3 are drawn.
        if (!soundOn3 && arrs[12] != 1) {
            if (arrs[12] != 3) return;
        }
        // Keeps the caller's offsets because n3 and n4 are overwritten by the scroll position
        // below.
        int n5 = n3;
        int n6 = n4;
        short s = arrs[9];
        // Saves the clip so the final setClip can restore it whatever branch ran.
        int n7 = BaseCanvas.getClipX();
        int n8 = BaseCanvas.getClipY();
        int n9 = BaseCanvas.getClipWidth();
        int n10 = BaseCanvas.getClipHeight();
        if (arrs[12] == 1) {
            effectTextures[arrs[7]].measureText(string);
            // text wider than its box scrolls horizontally over time
            if (Sequence.getLastTextWidth() > arrs[5]) {
                // Scrolling starts at the box's right edge and moves left by (stateTime * 3 /
                // 1000) modulo the period. With a box of 50, text of 80 and clipShift of 0, the
                // period is 133, and a stateTime of 10000 gives 30, so x = n5 + 20.
                int n11 = n5 + arrs[5];
                // Forces left alignment while scrolling.
                s = 0;
                int n12;
                // A negative stateTime is clamped to 0, so the text stays at its start position.
                if ((n12 = stateTime) < 0) {
                    n12 = 0;
                }
                n3 = n11 - n12 * 3 / 1000 % (clipShift > 0 ? clipShift : Sequence.getLastTextWidth() + arrs[5] + 3);
            }
            // Clips to the cell's box, extended 3 pixels above and below so text is not cut off at
            // the edges.
            BaseCanvas.setClip(BaseCanvas.currentGraphics, arrs[2] + n5, arrs[3] + n6 - 3, arrs[5], arrs[6] + 6);
            if (!soundOn3 && (gameState == 32 || gameState == 33) && debugOverlay) {
                // The debug fill uses a different color for boxes in the bottom quarter of the
                // screen.
                if (arrs[3] > BaseCanvas.getScreenHeight() * 3 / 4) {
                    BaseCanvas.setColor(1140428);
                } else {
                    BaseCanvas.setColor(0xFFFFFF);
                }
                BaseCanvas.fillRect(BaseCanvas.currentGraphics, arrs[2] + n5, arrs[3] + n6 - 3, arrs[5], arrs[6] + 6);
            }
        } else if (arrs[12] == 3) {
            effectTextures[arrs[7]].measureText(string);
            // The first entry of the line split at box width is what gets passed to getTextHeight.
            short s2 = effectTextures[arrs[7]].splitLines(string, arrs[5], false)[0];
            int n11;
            // text taller than its box scrolls vertically over time
            if ((n11 = effectTextures[arrs[7]].getTextHeight(s2)) > arrs[6]) {
                // Vertical scrolling starts half the text height plus half the box height below
                // the box's top offset. Its period is the text height plus the box height plus 3.
                int n12 = n6 + ((n11 >> 1) + (arrs[6] >> 1));
                int n13 = n11 + arrs[6] + 3;
                n4 = n12 - wrapIndex(stateTime * 3 / 1000, 0, n13) % n13;
            }
            BaseCanvas.setClip(BaseCanvas.currentGraphics, arrs[2] + n3, arrs[3] + n6 - 3, arrs[5], arrs[6] + 6);
            if (!soundOn3 && (gameState == 32 || gameState == 33) && debugOverlay) {
                if (arrs[3] > BaseCanvas.getScreenHeight() * 3 / 4) {
                    BaseCanvas.setColor(1140428);
                } else {
                    BaseCanvas.setColor(0xFFFFFF);
                }
                BaseCanvas.fillRect(BaseCanvas.currentGraphics, arrs[2] + n3, arrs[3] + n6 - 3, arrs[5], arrs[6] + 6);
            }
        }
        // Modes 2 and 3 draw wrapped lines; other modes draw a single line.
        boolean bl = arrs[12] == 2 || arrs[12] == 3;
        int n11 = arrs[2] + n3;
        // While bonusRoundWon is set, all labels are lifted 50 pixels.
        int n12 = arrs[3] + n4 + (!bonusRoundWon ? 0 : -50);
        short s3 = arrs[5];
        short s4 = arrs[6];
        short s5 = arrs[10];
        short s6 = arrs[7];
        short s7 = arrs[8];
        if (string != null) {
            int n13 = 0;
            int n14 = 0;
            int n15 = 0;
            // Slot 10 sets the vertical anchor bit (16, 2 or 32) and the y reference: the top, the
            // middle, or the bottom minus 3. Any other value leaves both at 0.
            switch (s5) {
                case 0:
                    n13 = 16;
                    n15 = n12;
                    break;
                case 1:
                    n13 = 2;
                    n15 = n12 + (s4 >> 1);
                    break;
                case 2:
                    n13 = 32;
                    n15 = n12 + s4 - 3;
                    break;
                default:
                    break;
            }
            // Slot 9 adds the horizontal anchor bit (4, 1 or 8) at the box's left edge, center or
            // right edge. Scrolling has already forced this to 0.
            switch (s) {
                case 0:
                    n13 |= 4;
                    n14 = n11;
                    break;
                case 1:
                    n13 |= 1;
                    n14 = n11 + (s3 >> 1);
                    break;
                case 2:
                    n13 |= 8;
                    n14 = n11 + s3;
                    break;
                default:
                    break;
            }
            // A negative slot 8 keeps the font's current palette; otherwise it is switched for
            // this draw and restored afterward.
            int n16 = effectTextures[s6].getPalette();
            if (s7 >= 0) {
                effectTextures[s6].setPalette(s7);
            }
            if (bl) {
                if (string == null) {
                    string = new String(stringBuffer.toString());
                }
                // Wraps the text to the box width before drawing the lines.
                short[] arrs2 = effectTextures[s6].splitLines(string, s3, false);
                effectTextures[s6].drawLines(BaseCanvas.currentGraphics, string, arrs2, n14, n15, 0, -1, n13);
            } else if (string == null) {
                int n17 = Sequence.charRangeStart;
                int n18 = Sequence.charRangeLength;
                char[] arrc = charBuffer;
                stringBuffer.getChars(0, stringBuffer.length(), arrc, 0);
                Sequence.setCharRange(0, stringBuffer.length());
                effectTextures[s6].drawChars(BaseCanvas.currentGraphics, string, arrc, n14, n15, n13, true, true);
                Sequence.setCharRange(n17, n18);
            } else {
                effectTextures[s6].drawString(BaseCanvas.currentGraphics, string, n14, n15, n13);
            }
            effectTextures[s6].setPalette(n16);
        }
        // Runs even when string is null, so the caller's clip is always restored.
        BaseCanvas.setClip(BaseCanvas.currentGraphics, n7, n8, n9, n10);
    }

    private static void drawOverlayOnce(int n) {
        // processTiles runs with drawMarks true, and the flag is cleared as soon as it returns.
        drawMarks = true;
        processTiles(n, false, 0, 0);
        drawMarks = false;
    }

    private static void drawHint(int n, int n2) {
        // gridDirty is true only for this processTiles call, and n2 is passed through as its third
        // argument.
        gridDirty = true;
        processTiles(n, false, n2, 0);
        gridDirty = false;
    }

    /**
     * Dispatches on the type code in slot 0 of group 20 cell n2. Code 301 sets flag 10, 302 sets
     * tile flag 17, and 312 enables or disables the cell; other codes do nothing.
     */
    private static void updateCellState(int n, int n2, boolean bl) {
        switch (tileGrid[20][n2][0]) {
            case 301: {
                setFlag10(20, n2, bl);
                return;
            }
            case 302: {
                setTileFlag17(20, n2, bl);
                return;
            }
            case 312: {
                setCellEnabled(20, n2, bl);
                return;
            }
        }
    }

    private static void initBoard() {
        // Allocates 12 zeroed combo counters and clears the bonus fields before resetGame runs.
        comboCounts = new int[12];
        bonusType = 0;
        bonusThisLevel = 0;
        resetGame();
    }

    private static void advanceStreak(int n, int n2) {
        // hintIndex rises by one only when n is at least 10 and n2 equals hintIndex and is below
        // 3, so it climbs one step at a time and stops at 3. For example, hintIndex 1 with n = 12
        // and n2 = 1 becomes 2.
        if (n >= 10 && n2 < 3 && n2 == hintIndex) {
            ++hintIndex;
        }
        // Progress is saved on every call, even when hintIndex does not change.
        saveGame();
    }

    // restores progress from the save record, or resets when it is missing or invalid
    private static void loadSettings() {
        byte[] arrby;
        // The record is used only if it exists, has at least 1314 bytes and its first byte is 1.
        // The last field read, a four-byte int at 1310, ends exactly at byte 1314.
        if ((arrby = BaseCanvas.loadSaveData("bubble_bash_3v46", "4_()23aAvF")) != null && arrby.length >= 1314 && arrby[0] == 1) {
            // Start offsets of the bulk blocks: two 120-byte boolean maps at 22 and 142, two
            // 240-byte short tables at 262 and 502, and a 480-byte int table at 742 that ends at
            // 1222. The achievement flags start at 1225 and the unlock counts at 1245.
            int n = 22;
            int n2 = 142;
            int n3 = 262;
            int n4 = 502;
            int n5 = 742;
            int n6 = 1225;
            int n7 = 1245;
            // Bytes 6 through 21 each hold one boolean, stored as 1 for true.
            flagV = BaseCanvas.readByte(arrby, 6) == 1;
            blinkOn = BaseCanvas.readByte(arrby, 7) == 1;
            exitReady = BaseCanvas.readByte(arrby, 8) == 1;
            mainInitDone = BaseCanvas.readByte(arrby, 9) == 1;
            flagO = BaseCanvas.readByte(arrby, 10) == 1;
            flagP = BaseCanvas.readByte(arrby, 11) == 1;
            firstFrame = BaseCanvas.readByte(arrby, 12) == 1;
            flagR = BaseCanvas.readByte(arrby, 13) == 1;
            bonusDone = BaseCanvas.readByte(arrby, 14) == 1;
            flagT = BaseCanvas.readByte(arrby, 15) == 1;
            flagU = BaseCanvas.readByte(arrby, 16) == 1;
            achievementShown = BaseCanvas.readByte(arrby, 17) == 1;
            introShown = BaseCanvas.readByte(arrby, 18) == 1;
            tipShownCategory3 = BaseCanvas.readByte(arrby, 19) == 1;
            tipShownCategory1 = BaseCanvas.readByte(arrby, 20) == 1;
            tipShownCategory2 = BaseCanvas.readByte(arrby, 21) == 1;
            int n8 = 0;
            // Each 12 by 10 table is stored row by row, ten entries per row.
            while (n8 < 12) {
                int n9 = 0;
                while (n9 < 10) {
                    visitedCells[n8][n9] = BaseCanvas.readByte(arrby, n++) == 1;
                    ++n9;
                }
                ++n8;
            }
            n8 = 0;
            while (n8 < 12) {
                int n9 = 0;
                while (n9 < 10) {
                    blockedMap[n8][n9] = BaseCanvas.readByte(arrby, n2++) == 1;
                    ++n9;
                }
                ++n8;
            }
            n8 = 0;
            while (n8 < 12) {
                int n9 = 0;
                while (n9 < 10) {
                    cellValues[n8][n9] = BaseCanvas.readShort(arrby, n3);
                    n3 += 2;
                    ++n9;
                }
                ++n8;
            }
            n8 = 0;
            while (n8 < 12) {
                int n9 = 0;
                while (n9 < 10) {
                    collectedFlags[n8][n9] = BaseCanvas.readShort(arrby, n4);
                    n4 += 2;
                    ++n9;
                }
                ++n8;
            }
            n8 = 0;
            while (n8 < 12) {
                int n9 = 0;
                while (n9 < 10) {
                    bestCounts[n8][n9] = BaseCanvas.readInt(arrby, n5);
                    n5 += 4;
                    ++n9;
                }
                ++n8;
            }
            cursorCol3 = cursorRow2 = BaseCanvas.readByte(arrby, 1222);
            cursorRow3 = cursorCol2 = BaseCanvas.readByte(arrby, 1223);
            // Byte 1224 is loaded into both clearCount and cursorSlot.
            clearCount = cursorSlot = BaseCanvas.readByte(arrby, 1224);
            n8 = 0;
            while (n8 < 18) {
                achieved[n8] = BaseCanvas.readByte(arrby, n6++) == 1;
                ++n8;
            }
            lastRow = BaseCanvas.readShort(arrby, 1243);
            n8 = 0;
            while (n8 < 9) {
                unlockCounts[n8] = BaseCanvas.readShort(arrby, n7);
                n7 += 2;
                ++n8;
            }
            score = BaseCanvas.readShort(arrby, 1263);
            aimTicks = BaseCanvas.readShort(arrby, 1265);
            comboCounter = BaseCanvas.readShort(arrby, 1267);
            bestTime2 = BaseCanvas.readShort(arrby, 1269);
            // Byte 1271 sets both canPlay and blinkOn, replacing the blinkOn value read from byte
            // 7.
            canPlay = blinkOn = BaseCanvas.readByte(arrby, 1271) == 1;
            bonusType = BaseCanvas.readInt(arrby, 1272);
            bonusLevel = BaseCanvas.readByte(arrby, 1288);
            int n10 = 0;
            int n11 = 1276;
            // Three ints at 1276, 1280 and 1284 end right before the bonusLevel byte at 1288.
            while (n10 < 3) {
                powerups[n10] = BaseCanvas.readInt(arrby, n11);
                n11 += 4;
                ++n10;
            }
            // The first powerup count goes up by one on every successful load.
            powerups[0] = powerups[0] + 1;
            n10 = 0;
            n11 = 1289;
            while (n10 < 4) {
                cellOpen[n10] = BaseCanvas.readByte(arrby, n11) == 1;
                ++n11;
                ++n10;
            }
            n10 = 0;
            n11 = 1293;
            while (n10 < 4) {
                flagsM[n10] = BaseCanvas.readByte(arrby, n11) == 1;
                ++n11;
                ++n10;
            }
            adTimer = BaseCanvas.readInt(arrby, 1297);
            deadline = BaseCanvas.readLong(arrby);
            exiting = BaseCanvas.readByte(arrby, 1309) == 1;
            adCooldown = BaseCanvas.readInt(arrby, 1310);
        } else {
            // A missing, short or wrongly marked record falls back to a full reset.
            resetGame();
        }
    }

  private static int animStep;
    /**
     * Written together with cursorCol and direction2 whenever a screen asks to leave, and read by
     * updateFade: 4 slides to cursorCol, 1 goes through loading state 4, 2 opens the popup and 3
     * closes it.
     */
  private static int transitionType;
  private static int freezeCounter;
  private static int fadeTimer2;
  private static int scanTimer;
  private static byte[] dataBlock;
  private static int[] entitySpeeds;
  private static byte[] layerBytes;
  public static int dayCount;
  private static boolean[] flags;
  private static int damageDealt;
  private static int comboWindow;
  private static int bestRound;
  private static int[] intTable;
  private static int animSpeed;
  private static int cursorRow2;
  private static int currentCategory;
  private static boolean[] adRewardFlags;
  private static byte[] adRewardBytes;

  // Packs the progress into a fixed-layout record and stores it.
  private static void saveGame() {
    byte[] save;
    // Byte 0 is always set to 1; bytes 1 to 5 are left at zero, and the flags fill bytes 6 to 21.
    BaseCanvas.writeByte(save = new byte[1314], 0, (byte) 1);
    BaseCanvas.writeByte(save, 6, flagV ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 7, blinkOn ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 8, exitReady ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 9, mainInitDone ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 10, flagO ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 11, flagP ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 12, firstFrame ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 13, flagR ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 14, bonusDone ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 15, flagT ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 16, flagU ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 17, achievementShown ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 18, introShown ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 19, tipShownCategory3 ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 20, tipShownCategory1 ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 21, tipShownCategory2 ? (byte) 1 : (byte) 0);

    // visitedCells fills bytes 22 to 141, one byte per cell, row by row (12 x 10 = 120).
    int pos = 22;
    for (int i2 = 0; i2 < 12; i2++) {
      for (int i3 = 0; i3 < 10; i3++)
        BaseCanvas.writeByte(save, pos++, visitedCells[i2][i3] ? (byte) 1 : (byte) 0);

    }
    // blockedMap uses the next 120 bytes, from 142 to 261.
    pos = 142;
    for (int i4 = 0; i4 < 12; i4++) {
      for (int i5 = 0; i5 < 10; i5++)
        BaseCanvas.writeByte(save, pos++, blockedMap[i4][i5] ? (byte) 1 : (byte) 0);

    }
    // cellValues are stored as shorts, 2 x 120 = 240 bytes from 262 to 501; each cast keeps only
    // the low 16 bits.
    pos = 262;
    for (int i6 = 0; i6 < 12; i6++) {
      for (int i7 = 0; i7 < 10; i7++) {
        BaseCanvas.writeShort(save, pos, (short) cellValues[i6][i7]);
        pos += 2;
      }

    }
    // collectedFlags also use shorts, from 502 to 741.
    pos = 502;
    for (int i8 = 0; i8 < 12; i8++) {
      for (int i9 = 0; i9 < 10; i9++) {
        BaseCanvas.writeShort(save, pos, (short) collectedFlags[i8][i9]);
        pos += 2;
      }

    }
    // bestCounts are full ints, 4 x 120 = 480 bytes from 742 to 1221.
    pos = 742;
    for (int i10 = 0; i10 < 12; i10++) {
      for (int i11 = 0; i11 < 10; i11++) {
        BaseCanvas.writeInt(save, pos, bestCounts[i10][i11]);
        pos += 4;
      }

    }
    // The cursor values are cut to one byte each, so they must stay in the byte range to load back
    // unchanged.
    BaseCanvas.writeByte(save, 1222, (byte) cursorRow2);
    BaseCanvas.writeByte(save, 1223, (byte) cursorCol2);
    BaseCanvas.writeByte(save, 1224, (byte) cursorSlot);
    // The 18 achievement flags fill bytes 1225 to 1242.
    pos = 1225;
    for (int i12 = 0; i12 < 18; i12++)
      BaseCanvas.writeByte(save, pos++, achieved[i12] ? (byte) 1 : (byte) 0);

    // lastRow is -1 after a reset, and the signed short keeps that value.
    BaseCanvas.writeShort(save, 1243, (short) lastRow);
    // The nine unlockCounts take bytes 1245 to 1262.
    pos = 1245;
    for (int i13 = 0; i13 < 9; i13++) {
      BaseCanvas.writeShort(save, pos, unlockCounts[i13]);
      pos += 2;
    }
    BaseCanvas.writeShort(save, 1263, (short) score);
    BaseCanvas.writeShort(save, 1265, (short) aimTicks);
    BaseCanvas.writeShort(save, 1267, (short) comboCounter);
    BaseCanvas.writeShort(save, 1269, (short) bestTime2);
    BaseCanvas.writeByte(save, 1271, canPlay ? (byte) 1 : (byte) 0);
    // bonusType fills 1272 to 1275; the three powerups then take 1276 to 1287, so bonusLevel at
    // 1288 comes right after them even though it is written first.
    BaseCanvas.writeInt(save, 1272, bonusType);
    BaseCanvas.writeByte(save, 1288, bonusLevel);
    pos = 1276;
    for (int i14 = 0; i14 < 3; i14++) {
      BaseCanvas.writeInt(save, pos, powerups[i14]);
      pos += 4;
    }
    // cellOpen takes 1289 to 1292 and flagsM 1293 to 1296, with adTimer at 1297.
    pos = 1289;
    for (int i15 = 0; i15 < 4; i15++)
      BaseCanvas.writeByte(save, pos++, cellOpen[i15] ? (byte) 1 : (byte) 0);

    pos = 1293;
    for (int i16 = 0; i16 < 4; i16++)
      BaseCanvas.writeByte(save, pos++, flagsM[i16] ? (byte) 1 : (byte) 0);

    BaseCanvas.writeInt(save, 1297, adTimer);
    BaseCanvas.writeLong(save, deadline);
    BaseCanvas.writeByte(save, 1309, exiting ? (byte) 1 : (byte) 0);
    // adCooldown ends on byte 1313, the last byte of the 1314-byte buffer.
    BaseCanvas.writeInt(save, 1310, adCooldown);
    BaseCanvas.writeRecord("bubble_bash_3v46", save, "4_()23aAvF");
  }

  /**
   * Sets every field that saveGame stores back to its new-game value, along with other per-run
   * counters, and builds fresh grid and achievement arrays.
   */
  private static void resetGame() {
    flagV = false;
    blinkOn = false;
    exitReady = false;
    mainInitDone = false;
    flagO = false;
    flagP = false;
    firstFrame = false;
    flagR = false;
    bonusDone = false;
    flagT = false;
    flagU = false;
    cellValues = new int[12][10];
    collectedFlags = new int[12][10];
    visitedCells = new boolean[12][10];
    blockedMap = new boolean[12][10];
    bestCounts = new int[12][10];
    for (int i = 0; i < 9; i++)
      unlockCounts[i] = 0;

    for (int i2 = 0; i2 < 12; i2++) {
      for (int i3 = 0; i3 < 10; i3++) {
        cellValues[i2][i3] = 0;
        collectedFlags[i2][i3] = 0;
        visitedCells[i2][i3] = false;
        bestCounts[i2][i3] = 0;
        blockedMap[i2][i3] = false;
      }

    }
    // The top-left cell is the only one marked in blockedMap at the start.
    blockedMap[0][0] = true;
    cursorRow2 = 0;
    cursorCol3 = 0;
    cursorCol2 = 1;
    cursorRow3 = 1;
    cursorSlot = 0;
    clearCount = 0;
    achieved = new boolean[18];
    achievedNew = new boolean[18];
    flags = new boolean[10];
    bonusType = 0;
    bonusLevel = 0;
    for (int i4 = 0; i4 < 3; i4++)
      powerups[i4] = 0;

    // Only the first powerup slot starts at 1; the other two start at zero.
    powerups[0] = 1;
    // Cells 0 and 1 start open, and 2 and 3 start closed; achievement 5 needs both 2 and 3 open.
    for (int i5 = 0; i5 < 4; i5++)
      if (i5 == 0 || i5 == 1)
        cellOpen[i5] = true;
      else
        cellOpen[i5] = false;

    for (int i6 = 0; i6 < 4; i6++)
      if (i6 == 0)
        flagsM[0] = true;
      else
        flagsM[i6] = false;

    for (int i7 = 0; i7 < 3; i7++)
      if (i7 == 0)
        adRewardFlags[0] = true;
      else
        adRewardFlags[i7] = false;

    for (int i8 = 0; i8 < 4; i8++)
      adRewardBytes[i8] = 0;

    // -1 marks that no row has been recorded yet.
    lastRow = -1;
    score = 0;
    aimTicks = 0;
    gravity = 0;
    comboCounter = 0;
    bestTime2 = 0;
    deadline = 0L;
    achievementShown = false;
    introShown = false;
    tipShownCategory3 = false;
    tipShownCategory1 = false;
    tipShownCategory2 = false;
    adCooldown = -1;
    currentCategory = 5;
    exiting = false;
    idleTime = 0;
    menuSelection = 0;
    // Every bestCounts2 entry starts at -2.
    for (int i9 = 0; i9 < 12; i9++) {
      bestCounts3[i9] = -2;
    }
    hintIndex = 0;
    for (int i10 = 0; i10 < 18; i10++) {
      achieved[i10] = false;
      achievedNew[i10] = false;
    }

    for (int i11 = 0; i11 < 10; i11++)
      flags[i11] = false;

    currentRow = -1;
    currentRow = -1;
    comboTimer = 0;
    comboTimer2 = 0;
    damageDealt = 0;
    damageTaken = 0;
    comboWindow = 0;
    levelIndex = 0;
    bestRound = 0;
    canPlay = true;
    baseScore = 0;
  }

  // Unlocks every achievement whose condition now holds; leaves achievementIndex at -1.
  private static void checkAchievements() {
    // Each pass of the outer loop scans the indices after achievementIndex, unlocks the first one
    // whose condition holds and records it, and the next pass resumes after that index; the loop
    // ends when a scan finds nothing. Lower indices are not looked at again within one call.
    achievementIndex = -1;
    int found;
    do {
      int index = achievementIndex;
      boolean flag = false;
      index++;
      while (true) {
        if (index >= 18) {
          found = -1;
          break;
        }
        if (!achieved[index]) {
          switch (index) {
            case 0:
              flag = visitedCells[0][9];
              break;

            case 1:
              flag = visitedCells[2][9];
              break;

            case 2:
              flag = visitedCells[3][9];
              break;

            case 3:
              flag = visitedCells[4][9];
              break;

            case 4:
              // Index 4 itself is not yet achieved, so a count of 17 means every other achievement
              // is already unlocked.
              int j = 0;
              for (int i = 0; i < 18; i++)
                j += achieved[i] ? 1 : 0;

              if (j == 17)
                flag = true;
              break;

            case 5:
              flag = cellOpen[3] && cellOpen[2];
              break;

            case 6:
              flag = score >= 5000;
              break;

            case 7:
              flag = aimTicks >= 1;
              break;

            case 8:
              flag = bestTime2 >= 100;
              break;

            case 9:
              // The coordinates are 1-based, so (1, 10) reads cellValues[0][9]. The arrays are
              // built again on each call, so the in-place decrement in allStarsAt never builds up.
              flag = allStarsAt(new int[] {1, 3, 4, 5}, new int[] {10, 9, 7, 6});
              break;

            case 10:
              flag = comboCounter >= 20;
              break;

            case 11:
              flag = comboCounter >= 50;
              break;

            case 12:
              flag = comboCounter >= 80;
              break;

            case 13:
              flag = baseScore >= 25000;
              break;

            case 14:
              flag = allStarsAt(new int[] {1, 4, 5}, new int[] {6, 5, 2});
              break;

            case 15:
              // Adds up all 50 cells in rows 0 to 4; the condition holds only when the total is
              // exactly 120.
              int k1 = 0;
              int i2 = 0;
              for (int l2 = 0; l2 < 4; l2++) {
                for (int i3 = 0; i3 < 10; i3++)
                  i2 += cellValues[l2][i3];

              }

              for (int i4 = 0; i4 < 10; i4++)
                k1 += cellValues[4][i4];

              flag = (i2 + k1) == 120;
              new StringBuffer().append("OBTAIN ALL STARS OF THE GAME ").append(flag);
              break;

            case 16:
              flag = true;
              // Holds only when all four flagsM entries are true.
              for (int j1 = 0; j1 < 4; j1++)
                flag &= flagsM[j1];
              break;

            case 17:
              flag = animSpeed >= 19;
              break;
          }
          if (flag) {
            // A new unlock is also marked in achievedNew, which resetGame clears.
            achieved[index] = true;
            achievedNew[index] = true;
            found = index;
            break;
          }
        }
        index++;
      }
      achievementIndex = found;
    } while (found != -1);
  }

  // Takes 1-based coordinates (decremented in place) and checks that each cell holds 3 stars.
  private static boolean allStarsAt(int rows[], int cols[]) {
    int j = 0;
    for (int k = 0; k < rows.length; k++) {
      rows[k]--;
      cols[k]--;
      j += cellValues[rows[k]][cols[k]];
    }
    // The cells pass when their sum is three times their count; for example, four cells need a
    // total of 12.
    if (j == rows.length * 3)
      return true;
    return false;
  }

  /**
   * Clears the per-session mode flags, then marks in cellTypes the slots named by bestTileA and
   * bestTileB when they are not negative.
   */
  private static void resetWorld() {
    disabled = false;
    adsEnabled = false;
    debugMode = false;
    bgmPlaying = false;
    airborne = false;
    freezeMode = false;
    for (int i = 0; i < 9; i++)
      cellTypes[i] = 0;

    if (bestTileA >= 0)
      cellTypes[bestTileA] = 1;
    if (bestTileB >= 0)
      cellTypes[bestTileB] = 1;
    // cursorPos is fixed-point with 8 fractional bits: 43008 >> 8 is 168, the same x past which
    // updateTransition ends its animation.
    cursorPos = 43008;
    bonusTime = 0;
    level = 0;
    // -1 means no cursor animation is running.
    cursorLane = -1;
    cursorState = -1;
    inputMode = 0;
  }

  /**
   * Applies the effect chosen by bestTileB: 5 changes the type of some active bubbles, 6 and 7 set
   * a mode flag, and 8 sets debugMode.
   */
  private static void handleStageMode() {
    if (bestTileB == 5) {
      setTransition(5);
      bgmPlaying = true;
      addScore(20, 0);
      Sprite.spawnLabel(680, 3, 0, 120, 40, 1, false, 50);
      // k is checked only after a bubble has been converted, so at least one active bubble changes
      // even when i is 0; for example, with i = 2, the first two active bubbles change and the
      // method returns.
      int i = BaseCanvas.randomRange(0, 4);
      int k = 0;
      for (int j = 0; j < Sprite2.count; j++) {
        Sprite2 bubble = Sprite2.units[j];
        if (!bubble.isCombatant())
          continue;
        bubble.changeType(pickSpawnType(), false, 0);
        Sprite.spawnAnimation(sprites[28], 0, bubble.tileX, bubble.tileY, 136, 500, 10, 15, 0);
        k++;
        if (k >= i)
          return;
      }

    } else if (bestTileB == 6) {
      freezeMode = true;
      addScore(20, 0);
      Sprite.spawnLabel(680, 3, 0, 120, 40, 1, false, 50);
    } else if (bestTileB == 7) {
      airborne = true;
      addScore(20, 0);
      Sprite.spawnLabel(680, 3, 0, 120, 40, 1, false, 50);
    } else if (bestTileB == 8) {
      debugMode = true;
    }
  }

  /**
   * Gives the first active bubble in the pool the trigger's type, with an effect sprite at its
   * place. The transition still starts when no bubble is active.
   */
  public static final void dropBubble(Sprite2 trigger) {
    for (int i = 0; i < Sprite2.count; i++) {
      Sprite2 bubble = Sprite2.units[i];
      if (!bubble.isCombatant())
        continue;
      bubble.changeType(trigger.type, false, 0);
      Sprite.spawnAnimation(sprites[28], 0, bubble.tileX, bubble.tileY, 136, 500, 10, 15, 0);
      break;
    }

    // Lane 7 falls in the 5 to 8 range, so setTransition gives it cursorFrame 1.
    setTransition(7);
  }

  private static void updateGameplay() {
    // bonusTime counts milliseconds up to a limit that depends on the mode. Reaching it shows the
    // popup once and sets bonusTime to 200000, which makes the early return below skip this block
    // on every later frame.
    if ((bestTileA == 3 || bestTileA == 4) && (aiMode != -1 || gameMode == 2 || gameMode == 11)) {
      // For example, with aiMode set the limit is 5000 ms, or 10000 when bestTileA is 3; without
      // aiMode it is 20000.
      int i = aiMode != -1 ? 5000 : 20000;
      if (bestTileA == 3 && aiMode != -1)
        i = 10000;
      if (bonusTime >= 200000)
        return;
      if (bonusTime < i)
        bonusTime += BaseCanvas.elapsedMillis;
      if (bonusTime >= i && bonusTime < i + 5000) {
        showPopup(643);
        if (adsEnabled)
          adsEnabled = false;
        if (disabled)
          disabled = false;
        bonusTime = 200000;
        return;
      }
    }
    // isBossActive turns true once adsEnabled or disabled is set here, so each branch runs only
    // once until those flags are cleared.
    if ((bestTileA == 3) && unlockCounts[3] > 0 && !isBossActive()) {
      cellTypes[3] = 1;
      adsEnabled = true;
      addScore(75, 0);
      Sprite.spawnLabel(681, 3, 0, 120, 50, 1, false, 50);
      setTransition(3);
      showCursorA(2);
      showCursorB(2);
      // Setting this to zero makes the first spread tick below seed new bubbles instead of
      // spreading.
      hardDropCount = 0;
    } else if ((bestTileA == 4) && unlockCounts[4] > 0 && !isBossActive()) {
      cellTypes[4] = 1;
      disabled = true;
      addScore(100, 0);
      Sprite.spawnLabel(682, 3, 0, 120, 50, 1, false, 50);
      setTransition(4);
    }
    if (disabled && !(busy2)) {
      // Sends command 99 about every 300 ms while the mode is active and busy2 is not set.
      level += BaseCanvas.elapsedMillis;
      if (level > 300) {
        level = 0;
        queueCommand(99);
      }
    }
    if (adsEnabled && !(busy2)) {
      playTime += BaseCanvas.elapsedMillis;
      for (int j = 0; j < Sprite2.count; j++) {
        Sprite2 b = Sprite2.units[j];
        // spreadTimer counts up from 1, stops counting at 10000, and turns the bubble's type over
        // once it passes 4000. Types 14 to 20 become 16 and all others become 2.
        if (b.spreadTimer > 0 && b.spreadTimer < 10000)
          b.spreadTimer += BaseCanvas.elapsedMillis;
        if (b.spreadTimer > 4000) {
          if (b.type >= 14 && b.type <= 20)
            b.changeType(16, false, 0);
          else
            b.changeType(2, false, 0);
          // The reset is random, so a bubble whose timer is not reset changes type again on later
          // frames.
          if (BaseCanvas.randomRange(0, 2) == 0)
            b.spreadTimer = 0;
        }
      }

      // Runs about every 1200 ms. It gathers every bubble that currently has type 2 into
      // Bubble.scratch.
      if (playTime > 1200) {
        playTime = 0;
        Sprite2 scratch[] = Sprite2.spare;
        int c = 0;
        for (int l = 0; l < Sprite2.count; l++) {
          Sprite2 xx = Sprite2.units[l];
          if (xx.type == 2)
            scratch[c++] = xx;
        }

        // On the first tick, or when no type-2 bubble exists, each entity starts the timer on its
        // first member that can take it.
        if (c == 0 || hardDropCount == 0) {
          // Seed one bubble in each group.
          for (int j2 = 0; j2 < enemyCount; j2++) {
            if (entities[j2] == null)
              continue;
            for (int i3 = 0; i3 < entities[j2].members.length; i3++) {
              Sprite2 ctx = entities[j2].members[i3];
              if (ctx == null)
                continue;
              if (ctx.type == 2)
                continue;
              if (!((ctx).spreadTimer == 0))
                continue;
              if (!isSpawnable(ctx.type))
                continue;
              ctx.spreadTimer = 1;
              break;
            }

          }

        } else {
          // Spread randomly to the neighbours of converted bubbles.
          for (int i1 = 0; i1 < c; i1++) {
            Sprite2 main = scratch[i1];
            for (int h = 0; h < 6; h++) {
              // Each of the six neighbours is chosen only when randomRange returns 0, and the
              // chosen ones start their spreadTimer.
              if (BaseCanvas.randomRange(0, 5) != 0)
                continue;
              Sprite2 x = main.slots[h];
              if (x == null)
                continue;
              if (x.type == 2)
                continue;
              if (!((x).spreadTimer == 0))
                continue;
              if (!isSpawnable(x.type))
                continue;
              x.spreadTimer = 1;
            }

          }

        }
        hardDropCount++;
      }
    }
  }

  public static final void setTransition(int i) {
    // Starts the cursor state machine at state 0 with a cleared timer. cursorFrame is 2 for lanes
    // 0 to 2, 1 for lanes 5 to 8, and 0 for any other lane.
    cursorLane = i;
    cursorState = 0;
    inputMode = 0;
    cursorFrame = 0;
    if (cursorLane >= 0 && cursorLane <= 2)
      cursorFrame = 2;
    else if (cursorLane >= 5 && cursorLane <= 8)
      cursorFrame = 1;
  }

  private static void updateTransition() {
    if (cursorLane >= 0) {
      int deltaTarget = 0;
      if (cursorState == 0) {
        // State 0 moves toward targetX; for example, x = 168 and targetX = 100 give -68, so the
        // cursor moves left. Within 5 pixels it switches to state 1 and spawns an effect near the
        // bottom of the screen.
        deltaTarget = targetX - (cursorPos >> 8);
        if (BaseCanvas.absInt(deltaTarget) <= 5) {
          cursorState = 1;
          inputMode = 0;
          int spriteHeight = sprites[48].getFrameHeight(0);
          Sprite.spawnAnimation(sprites[28], 0, (cursorPos >> 8) - 24,
              BaseCanvas.getScreenHeight() - (spriteHeight >> 1) + 1, 136, 500, 10, 12, 0);
        }
      } else if (cursorState == 1) {
        inputMode += BaseCanvas.elapsedMillis;
        // State 1 waits 1000 ms before the cursor moves out.
        if (inputMode >= 1000) {
          inputMode = 0;
          cursorState = 2;
        }
      } else if (cursorState == 2) {
        // This works out to x - targetX. A magnitude below 5 is replaced by +5, so the cursor
        // always keeps moving right until x passes 168, which ends the animation.
        deltaTarget = 168 - targetX - (168 - (cursorPos >> 8));
        if (BaseCanvas.absInt(deltaTarget) < 5)
          deltaTarget = 5;
        if (cursorPos >> 8 > 168) {
          cursorState = -1;
          cursorLane = -1;
        }
      }

      if (BaseCanvas.absInt(deltaTarget) >= 1)
        cursorPos += getScaled(deltaTarget << 2);
    }
  }

  /**
   * Returns false for the listed type ids; the spreading code uses it to skip those bubbles.
   */
  private static boolean isSpawnable(int typeId) {
    if (typeId == 76 || typeId == 77 || typeId == 39 || typeId == 7 || typeId == 8 || typeId == 9 || typeId == 40
        || typeId == 53 || typeId == 43 || typeId == 16)
      return false;
    return true;
  }

  // Picks a random type allowed at the current progress, giving up after 100 tries.
  private static int pickSpawnType() {
    int tries = 0;
    int typeIndex;
    do {
      // An index is accepted when currentRow * 10 + levelIndex reaches enemyHealths at that index;
      // for example, row 2 and levelIndex 3 give 23, so an entry of 30 is drawn again. After 100
      // rejections the last index drawn is returned anyway.
      typeIndex = BaseCanvas.randomRange(0, enemyTypes.length);
    } while (++tries <= 100 && (currentRow * 10) + levelIndex < enemyHealths[typeIndex]);
    return enemyTypes[typeIndex];
  }

  private static boolean hasBossUnlocked() {
    if (cellTypes[3] <= 0 && cellTypes[4] <= 0)
      return false;
    return true;
  }

  /**
   * True while either boss mode flag is set.
   */
  private static boolean isBossActive() {
    if (!adsEnabled && !disabled)
      return false;
    return true;
  }

  /**
   * World 3 is checked before world 4 when both are marked.
   */
  private static int getBossWorld() {
    if (cellTypes[3] > 0)
      return 3;
    if (cellTypes[4] > 0)
      return 4;
    return -1;
  }

  private static boolean updateFade() {
    // currentEnemy gathers elapsed time on every call, whatever the fade phase.
    currentEnemy += BaseCanvas.elapsedMillis;
    // A pending transitionType starts the fade-out (phase3 -1) only when no fade is running.
    if (transitionType != 0 && phase3 == 0) {
      phase3 = -1;
      needsRedraw2 = true;
    }
    if (phase3 > 0) {
      // Each frame adds at most 100 ms so that a long frame cannot skip the fade.
      if (BaseCanvas.elapsedMillis > 100)
        delayTicks += 100L;
      else
        delayTicks += (long) BaseCanvas.elapsedMillis;
      needsRedraw2 = true;
      // Since delayTicks starts at 0 here, this phase ends on the first frame that adds any
      // positive time.
      if (delayTicks > 0L) {
        delayTicks = 0L;
        phase3 = 0;
        return true;
      }
    } else if (phase3 < 0) {
      if (BaseCanvas.elapsedMillis > 100)
        delayTicks -= 100L;
      else
        delayTicks -= (long) BaseCanvas.elapsedMillis;
      if (delayTicks <= 0L) {
        delayTicks = 0L;
        // When the fade-out ends, transitionType decides what happens: 4 switches to the state in
        // cursorCol, 1 switches to state 4, 2 sets busy2 and starts the phase3 > 0 branch, and 3
        // clears busy2.
        if (transitionType == 4)
          handleEvent2(cursorCol);
        else if (transitionType == 1)
          handleEvent2(4);
        else if (transitionType == 2) {
          busy2 = true;
          phase3 = 1;
        } else if (transitionType == 3) {
          busy2 = false;
          delayTicks = 0L;
          phase3 = 0;
        }
        transitionType = 0;
        return true;
      }
    }
    return false;
  }

  private static int findFreeKeySlot() {
    // 257 works as a no-value mark. Any other value is returned as it is and sets resetEventPending.
    if (eventCode != 257) {
      resetEventPending = true;
      return eventCode;
    } else {
      // Otherwise returns the first of the 20 keyState entries that is negative, or -1 when there
      // is none.
      for (int j = 0; j < 20; j++) {
        if (BaseCanvas.keyState[j] < 0)
          return j;
      }

      return -1;
    }
  }

  // Sine over a 1024-step circle, built from a quarter-wave table.
  public static final int sin2(int i) {
    int angle;
    // The mask maps any int, including negative ones, into 0 to 1023, a full circle of four
    // 256-step quarters. For example, 300 falls in the second quarter and reads intTable[255 - 44]
    // = intTable[211].
    if ((angle = i & 1023) < 256)
      return intTable[angle];
    if (angle < 512)
      return intTable[255 - (angle & 255)];
    // In the second half the first-half values are negated.
    if (angle < 768)
      return -intTable[angle & 255];
    else
      return -intTable[255 - (angle & 255)];
  }

  public static final int cos2(int i) {
    // Adding a quarter circle (256 steps) turns sine into cosine.
    return sin2(i + 256);
  }

  private static String debugText;
  private static byte[] fileBuffer;
  public static int baseY3;
    /**
     * Total bubbles attached across all lanes; addBubble adds one, and removeBubble and
     * moveToNewLane each take one away.
     */
  private static int bubbleCount;

  // Direction of the vector (dx, dy) on a 1024-step circle, read from the lookup table.
  public static final int angle(int dx, int dy) {
    // A horizontal vector maps straight to one of two fixed directions, so the table is never
    // read. For example, (5, 0) gives 256 and (-5, 0) gives 768.
    if (dy == 0) {
      return dx >= 0 ? 256 : 768;
    } else if (dy > 0) {
      // Each octant divides the smaller magnitude by the larger and scales it to 0..255 before the
      // table lookup. For example, (3, 6) reads sineAt(127).
      if (dx >= 0) {
        if (dy >= dx) {
          return sineAt(dx * 255 / dy);
        }
        if (dx == 0) {
          (new Throwable("")).printStackTrace();
        }
        return 256 - sineAt(dy * 255 / dx);
      } else if (dy >= -dx) {
        return 1024 - sineAt(-dx * 255 / dy);
      } else {
        return 768 + sineAt(dy * 255 / -dx);
      }
    } else {
      // Negative dy is mirrored to positive, so the octants below the axis reuse the same ratios
      // with flipped offsets. For example, (3, -6) returns 512 - sineAt(127).
      dy = -dy;
      if (dx >= 0) {
        if (dy >= dx) {
          return 512 - sineAt(dx * 255 / dy);
        }
        if (dx == 0) {
          (new Throwable("")).printStackTrace();
        }
        return 256 + sineAt(dy * 255 / dx);
      } else if (dy >= -dx) {
        return 512 + sineAt(-dx * 255 / dy);
      } else {
        if (-dx == 0) {
          (new Throwable("")).printStackTrace();
        }
        return 768 - sineAt(dy * 255 / -dx);
      }
    }
  }

  /**
   * Clamps the index to the table, so a ratio that falls outside it reads the first or last entry
   * instead of throwing. The byte is sign-extended to int.
   */
  private static int sineAt(int index) {
    if (index < 0) {
      index = 0;
    } else if (index > fileBuffer.length - 1) {
      index = fileBuffer.length - 1;
    }

    return fileBuffer[index];
  }

  /**
   * Fills only the empty slots among the first enemyCount entries, so existing actors and their
   * unit arrays are reused. The 301 unit slots match the length that clearSpriteState clears.
   */
  public static final void initSprites2() {
    for (int index = 0; index < enemyCount; index++) {
      if (entities[index] == null) {
        entities[index] = new Actor();
        entities[index].members = new Sprite2[301];
      }
    }

    // A reset follows even for newly created actors, so every actor starts from the same cleared
    // field values.
    resetSprites();
  }

  /**
   * Releases every actor with instant set, so no fading sprite is kept in bubbleImages. Then it
   * drops the three backup tiles and the shared bubble total.
   */
  public static final void resetSprites() {
    for (int index = 0; index < enemyCount; index++) {
      releaseSprite(index, true);
      bubbleImages[index] = null;
    }

    for (int i = 0; i < 3; i++) {
      backupTiles[i] = null;
    }

    bubbleCount = 0;
  }

  /**
   * Leaves the Actor object in its slot and puts its fields back to defaults, so initSprites2 can
   * reuse it later.
   */
  private static void releaseSprite(int index, boolean instant) {
    Actor actor = entities[index];
    // Runs first so that the actor's unitCount is subtracted from bubbleCount before the units are
    // dropped.
    clearSpriteState(index);
    if (actor != null) {
      // Type 19 on screen 9 adds to gravity and plays sound 41 on every release, including
      // releases made by resetSprites.
      if (actor.kind == 19 && screenId == 9) {
        gravity++;
        playSound(41, 1, false, false);
      }

      if (actor.active) {
        // When released gradually, an active type-0 actor keeps its sprite, switched to mode 5
        // with its sub-sprites and stored in bubbleImages, instead of releasing it. Other active
        // types release their sprite at once.
        if (actor.kind == 0) {
          if (!instant) {
            Sprite.setAnimationMode(actor.sprite, 5, 10);
            bubbleImages[index] = actor.sprite;

            for (int i = 0; i < actor.slotCount; i++) {
              Sprite.setAnimationMode(actor.slotSprites[i], 5, 10);
            }
          }
        } else {
          Sprite.release(actor.sprite);
        }
      }

      actor.tickAccum = 0;
      actor.moveFlag = 0;
      actor.kind = 0;
      actor.target = -1;
      actor.active = false;
      actor.scale = 0;
      actor.prevCount = 0;
      actor.x = 0;
      actor.y = 0;
      actor.prevX = 0;
      actor.prevY = 0;
      actor.strength = 0;
      actor.dirX = 0;
      actor.dirY = 0;
      actor.velX = 0;
      actor.velY = 0;
      actor.skipFrame = false;
      actor.animIndex = 0;
      actor.sprite = null;
      actor.shadow = null;
      actor.slotSprites = null;
      actor.slotTypes = null;
      actor.spriteType = -1;
      actor.prevFrame = 0;
      actor.pendingAnim = false;
      actor.angle = 0;
      actor.cosAngle = 0;
      // After the reset, angle is 0 with cosAngle 0 and sinAngle TRIG_SCALE.
      actor.sinAngle = TRIG_SCALE;
      actor.spin = 0;
      actor.distance = 0;
      actor.slotCount = 0;
      actor.slotKeys = null;
      actor.needsPull = false;
      // phase is left as it is: a cleared helper (aiMode 3) keeps its state for updateState to
      // rebuild it, and an orbit takes a new phase from setSprite because radius is 0.
      actor.radius = 0;
      actor.countdown = 0;
      actor.resetFlag = false;
      actor.floorY = 0;
    }
  }

  /**
   * Keeps bubbleCount equal to the sum of unitCount over all actors by subtracting this actor's
   * count before it is zeroed.
   */
  private static void clearSpriteState(int index) {
    Actor actor;
    if ((actor = entities[index]) != null) {
      bubbleCount -= actor.memberCount;

      for (int i = 0; i < 301; i++) {
        actor.members[i] = null;
      }

      actor.memberCount = 0;
      actor.anchor = null;
      actor.activeCount = 0;
      actor.hitCount = 0;
      actor.frameIndex = 0;
      actor.leftExtent = 0;
      actor.rightExtent = 0;
      actor.topExtent = 0;
      actor.bottomExtent = 0;
    }
  }

  /**
   * Sets both the current and the target position, so the spring steps in updateSprites start with
   * no pull.
   */
  public static final void setPosition(int index, int x, int y) {
    Actor actor;
    (actor = entities[index]).x = x;
    actor.y = y;
    actor.prevX = actor.x;
    actor.prevY = actor.y;
  }

  /**
   * Despite the name, this stores floorY, and updateSprites keeps the type-0 target prevY at least
   * 524288 (8 pixels) past it.
   */
  public static final void setSpriteWidth(int index, int floorY) {
    entities[index].floorY = floorY;
  }

  /**
   * The actor must already exist in entities[index]. For type 16, entities[target] must already
   * hold the orbit centre.
   */
  public static final void setSprite(
      int index, int type, int target, int param1, int param2, int param3, int mode) {
    Actor actor;
    (actor = entities[index]).kind = type;
    actor.target = target;
    actor.colorA = param1;
    actor.colorB = param2;
    actor.param3 = param3;
    actor.mode2 = mode;
    if (actor.kind == 16) {
      // Orbiting actor: remember the centre, the distance to it and the starting phase.
      Actor center = entities[actor.target];
      // Radius and phase are taken only while radius is still 0, so calling setSprite again keeps
      // the current orbit. The radius is measured between whole-pixel positions.
      if (actor.radius == 0) {
        actor.originX = center.x;
        actor.originY = center.y;
        actor.radius = sqrtFixed(distanceSquared(center.x >> 16, center.y >> 16, actor.x >> 16, actor.y >> 16));
        actor.phase = toFixed(
            fixedToDegrees(atan2Angle(actor.x - center.x >> 16, actor.y - center.y >> 16))
        );
      }
    }
  }

  public static final void updateSprites() {
    // The whole update is skipped while the timer runs, so neither positions nor prevCount and
    // prevFrame move.
    if (isTimerRunning()) {
      return;
    }

    for (int index = 0; index < enemyCount; index++) {
      Actor actor;
      if ((actor = entities[index]).active) {
        if (actor.kind == 0) {
          // Type-0 actors stand still in game modes 2, 3, 10 and 11.
          if (gameMode != 2 && gameMode != 3 && gameMode != 10 && gameMode != 11) {
            // Rise and sink steps depend on the band the actor is in.
            int riseStep;
            int nudgeAmount;
            int bottom;
            // The if chains assume skinBz < wallBlock < cameraLookYAlt. The first band a
            // point falls in picks the steps, with larger rise steps in the upper bands and larger
            // sink steps in the lower ones.
            if ((bottom = actor.bottomExtent + actor.y + 262144) < skinBz) {
              riseStep = 327680;
              nudgeAmount = 1966080;
            } else if (bottom < wallBlock) {
              riseStep = 262144;
              nudgeAmount = 1310720;
            } else if (bottom < cameraLookYAlt) {
              riseStep = 196608;
              nudgeAmount = 983040;
            } else {
              riseStep = 131072;
              nudgeAmount = 327680;
            }

            int sinkStep;
            int top;
            if ((top = actor.y - 262144) < skinBz) {
              sinkStep = 131072;
            } else if (top < wallBlock) {
              sinkStep = 131072;
            } else if (top < cameraLookYAlt) {
              sinkStep = 196608;
            } else {
              sinkStep = 262144;
            }

            // The target Y moves once per unit added or removed since the last frame. For example,
            // 3 units growing to 5 in the first band add 2 * 327680 to prevY, while losing one
            // unit subtracts one sinkStep.
            int countDelta = actor.memberCount - actor.prevCount;
            actor.prevY += countDelta * (countDelta > 0 ? riseStep : sinkStep);

            int mode = -1;
            int animIndex = -1;
            int action = -1;
            short frame = actor.frameIndex;
            // Runs only when frameIndex changed. A multiple of thresholds[0] starts the pending
            // animation, and otherwise animIndex counts down to the next multiple. With a period
            // of 5, frame 9 gives 3, frame 8 gives 2, frame 7 gives 1 and frame 6 gives 0.
            if (actor.frameIndex != actor.prevFrame) {
              int period = thresholds[0];
              if (frame % period == 0) {
                actor.pendingAnim = true;
              } else if (actor.sprite != null) {
                animIndex = 0;
                if ((frame + 1) % period == 0) {
                  animIndex = 3;
                } else if ((frame + 2) % period == 0) {
                  animIndex = 2;
                } else if ((frame + 3) % period == 0) {
                  animIndex = 1;
                }

                actor.animIndex = animIndex;
                if (Sprite.getFrame(actor.sprite) != animIndex) {
                  action = 30;
                }
              }
            }

            // A pending animation nudges the lane by the band's amount, switches to mode 4 and
            // forces the target to 0, overriding the countdown above.
            if (actor.pendingAnim) {
              nudgeLane(index, 0, nudgeAmount);
              mode = 4;
              actor.animIndex = 0;
              animIndex = actor.animIndex;
              actor.pendingAnim = false;
            }

            // Mode, action and target are applied in this order to the main sprite and to every
            // sub-sprite, so they stay in step.
            if (mode != -1) {
              Sprite.setAnimationMode(actor.sprite, mode, 30);

              for (int i = 0; i < actor.slotCount; i++) {
                Sprite.setAnimationMode(actor.slotSprites[i], mode, 30);
              }
            }

            if (action != -1) {
              Sprite.setMode(actor.sprite, action);

              for (int i = 0; i < actor.slotCount; i++) {
                Sprite.setMode(actor.slotSprites[i], action);
              }
            }

            if (animIndex != -1) {
              Sprite.setTarget(actor.sprite, animIndex);

              for (int i = 0; i < actor.slotCount; i++) {
                Sprite.setTarget(actor.slotSprites[i], animIndex);
              }
            }

            if (actor.prevY - 524288 < actor.floorY) {
              actor.prevY += actor.floorY - actor.prevY + 524288;
            }

            // Spring towards the target position, then damp.
            int velX = actor.velX;
            int velY = actor.velY;
            // Acceleration is 5% of the distance to the target, scaled by 16/1000 per millisecond.
            // For example, an offset of 100000 gives 5000, then 80000, then 80, which over 20 ms
            // is 1600.
            int newVelX = velX + ((actor.prevX - actor.x) * 5 / 100 << 4) / 1000 * elapsedMillis;
            int newVelY = velY + ((actor.prevY - actor.y) * 5 / 100 << 4) / 1000 * elapsedMillis;

            // Damping is applied once per whole 100 ms and the remainder carries over in
            // tickAccum, so short frames still damp at the same rate overall. Y keeps 87% per step
            // and X keeps 74%.
            for (actor.tickAccum += elapsedMillis; actor.tickAccum > 100; actor.tickAccum -= 100) {
              newVelY = newVelY * 87 / 100;
              newVelX = newVelX * 74 / 100;
            }

            // Each axis is capped at ±32768 before being stored, so a long frame cannot produce a
            // huge jump.
            if (newVelX > 32768) {
              newVelX = 32768;
            } else if (newVelX < -32768) {
              newVelX = -32768;
            }

            if (newVelY > 32768) {
              newVelY = 32768;
            } else if (newVelY < -32768) {
              newVelY = -32768;
            }

            actor.velX = newVelX;
            actor.velY = newVelY;
            actor.x += (newVelX << 4) * elapsedMillis / 1000;
            actor.y += (newVelY << 4) * elapsedMillis / 1000;
            // Above the top of sprites[60], the actor and its target both move down 262144
            // together, so the spring offset does not change.
            if (actor.y >> 16 < sprites[60].getFrameHeight(0)) {
              actor.y += 262144;
              actor.prevY += 262144;
            }

            // The actor is clamped inside the bounds. The target is pulled in only when it lies
            // further out, so the spring does not keep pushing against the wall.
            if (actor.x + actor.rightExtent > Sprite2.rightLimit) {
              actor.x = Sprite2.rightLimit - actor.rightExtent;
              if (actor.prevX > actor.x) {
                actor.prevX = Sprite2.rightLimit - actor.rightExtent;
              }
            }

            if (actor.x + actor.leftExtent < Sprite2.leftLimit) {
              actor.x = Sprite2.leftLimit - actor.leftExtent;
              if (actor.prevX < actor.x) {
                actor.prevX = Sprite2.leftLimit - actor.leftExtent;
              }
            }

            Sprite.setPosition(actor.sprite, actor.x >> 16, actor.y >> 16);
            if (actor.slotCount > 0) {
              // Sub-sprites sit 8 pixels (524288) apart per offset unit, at the actor's own Y.
              for (int i = 0; i < actor.slotCount; i++) {
                Sprite.setPosition(
                    actor.slotSprites[i], actor.x + actor.slotKeys[i] * 524288 >> 16, actor.y >> 16);
              }
            } else if (actor.needsPull && actor.memberCount > 0) {
              slowDown(index);
            }
          }
        } else if (actor.kind == 1) {
          // Balance pair: the two actors share a midpoint and are offset by their unit counts.
          Actor partner = entities[actor.target];
          // Only the lower-indexed actor of a pair sets both targets, so the shared midpoint is
          // worked out once per frame.
          int middle = actor.y + partner.y >> 1;
          if (actor.target > index) {
            // With units on both sides, each difference of one unit spreads them 393216 apart. For
            // example, 3 units against 1 gives 786432 (12 pixels) above and below the midpoint. If
            // one side is empty the spread is ±middle, and if both are empty it is zero.
            int spread = actor.memberCount != 0 && partner.memberCount != 0
                ? (actor.memberCount - partner.memberCount) * 393216
                : actor.memberCount == 0 && partner.memberCount == 0 ? 0 : actor.memberCount == 0 ? -middle : middle;
            // The spread is limited so that neither target goes past exitPortal.
            if (middle + spread < exitPortal) {
              spread = exitPortal - middle;
            } else if (middle - spread < exitPortal) {
              spread = middle - exitPortal;
            }

            actor.prevY = middle + spread;
            partner.prevY = middle - spread;
          }

          int speed = actor.velY + ((actor.prevY - actor.y) * 5 / 100 << 4) / 1000 * elapsedMillis;

          for (actor.tickAccum += elapsedMillis; actor.tickAccum > 100; actor.tickAccum -= 100) {
            speed = speed * 87 / 100;
          }

          if (speed > 262144) {
            speed = 262144;
          } else if (speed < -262144) {
            speed = -262144;
          }

          actor.velY = speed;
          actor.y += (speed << 4) / 1000 * elapsedMillis;
          // When an actor reaches exitPortal, both actors stop. The partner is mirrored to the
          // same distance on the other side of the midpoint.
          if (actor.y < exitPortal) {
            actor.y = exitPortal;
            actor.prevY = actor.y;
            actor.velY = 0;
            partner.y = (middle << 1) - exitPortal;
            partner.prevY = partner.y;
            partner.velY = 0;
          }

          Sprite.setPosition(actor.sprite, actor.x >> 16, (actor.y >> 16) - 4);
        } else if (actor.kind == 4) {
          // Leaving the horizontal bounds marks the unit ready through setUnitReady.
          if (actor.x + actor.rightExtent > Sprite2.rightLimit
              || actor.x + actor.leftExtent < Sprite2.leftLimit) {
            setUnitReady(actor);
          }

          if (actor.skipFrame) {
            advanceUnit(actor);
          } else {
            actor.moveFlag = 0;
            if (actor.sprite != null) {
              Sprite.setPosition(actor.sprite, actor.x >> 16, actor.y >> 16);
            }
          }

          if (!actor.skipFrame) {
            // param3 is the time in milliseconds for a full 92160 turn, so it must not be zero.
            // For example, param3 2000 over 50 ms adds 2304.
            actor.angle += 92160 * elapsedMillis / actor.param3;
          }

          // skipFrame lasts only one frame and is cleared here whichever branch ran.
          actor.skipFrame = false;
          if (actor.memberCount == 1 && actor.anchor != null) {
            shiftLane(index, false);
          }
        } else if (actor.kind == 16) {
          if (actor.x + actor.rightExtent > Sprite2.rightLimit
              || actor.x + actor.leftExtent < Sprite2.leftLimit) {
            setUnitReady(actor);
          }

          if (actor.skipFrame) {
            advanceUnit(actor);
          } else {
            int elapsed = elapsedMillis;
            actor.moveFlag = 0;
            // mode2 0 or 2 turns forwards and 1 turns backwards. Any other value leaves phase and
            // angle unchanged.
            if (actor.mode2 == 2 || actor.mode2 == 0) {
              actor.phase += (elapsed * 92160) / actor.param3;
              actor.angle += (elapsed * 92160) / actor.param3;
            } else if (actor.mode2 == 1) {
              actor.phase -= (elapsed * 92160) / actor.param3;
              actor.angle -= (elapsed * 92160) / actor.param3;
            }

            // Adding 92160 before the remainder keeps a phase that went negative inside the range,
            // provided one step never exceeds a full turn.
            actor.phase = (actor.phase + 92160) % 92160;
            actor.angle = (actor.angle + 92160) % 92160;
            // The position is rebuilt from the stored centre, radius and phase each frame, not
            // moved incrementally, so rounding errors do not build up.
            actor.x = offsetX(actor.originX >> 16, actor.radius, actor.phase) << 16;
            actor.y = offsetY(actor.originY >> 16, actor.radius, actor.phase) << 16;
            Sprite.setPosition(actor.sprite, actor.x >> 16, actor.y >> 16);
          }

          actor.skipFrame = false;
        } else if (actor.kind == 15) {
          if (actor.skipFrame) {
            advanceUnit(actor);
          } else {
            actor.moveFlag = 0;
          }

          actor.skipFrame = false;
        } else if (actor.kind == 8) {
          // spin is in angle units per second. If the turn would push the actor further outside
          // the bounds, spin is dropped and the angle stays as it is.
          int step = (actor.spin * elapsedMillis) / 1000;
          if (collidesWithBounds(index, step)) {
            actor.spin = 0;
          } else {
            actor.angle += step;
          }

          // Spin keeps 95% per 100 ms.
          for (actor.tickAccum += elapsedMillis; actor.tickAccum > 100; actor.tickAccum -= 100) {
            actor.spin = actor.spin * 95 / 100;
          }

          if (actor.memberCount == 1) {
            shiftLane(index, false);
          }
        } else if (actor.kind == 6) {
          if (actor.memberCount > 0) {
            slowDown(index);
          }
        } else if (actor.kind == 9) {
          // Pendulum swinging back towards angle zero.
          for (actor.tickAccum += elapsedMillis; actor.tickAccum > 100; actor.tickAccum -= 100) {
            // An angle near 0 with spin under toFixed(1) snaps to rest so the swing does not drift
            // forever.
            if (fromFixed(actor.angle) == 0 && absInt(actor.spin) < toFixed(1)) {
              actor.angle = 0;
              actor.spin = 0;
            }

            // The restoring push is half the angle, taken towards the nearer way back to zero,
            // with 97% kept each step.
            if (actor.angle < toFixed(180)) {
              actor.spin = (actor.spin - (actor.angle >> 1)) * 97 / 100;
            } else {
              actor.spin = (actor.spin + ((92160 - actor.angle) >> 1)) * 97 / 100;
            }
          }

          int step = (actor.spin * elapsedMillis) / 1000;
          actor.angle += step;
          int degrees = actor.angle / 360;
          int dx = -cos(degrees) * actor.scale;
          int dy = sin(degrees) * actor.scale;
          // The position hangs off the sprite's current pixel position by the scaled cosine and
          // sine. setPosition also sets the target, so no spring pull follows.
          setPosition(index, (actor.sprite.x << 16) + (dx << 8), (actor.sprite.y << 16) + (dy << 8));
        } else if (actor.kind == 11) {
          stepLane(index);
        } else if (isSpecialKind(actor.kind)) {
          int step = (actor.spin * elapsedMillis) / 1000;
          actor.angle += step;

          for (actor.tickAccum += elapsedMillis; actor.tickAccum > 100; actor.tickAccum -= 100) {
            // Spin keeps 60% per 100 ms.
            actor.spin = actor.spin * 60 / 100;
          }

          // The move uses the velocity from before this frame's deceleration, doubled.
          int moveX = actor.velX << 1;
          int moveY = actor.velY << 1;
          // Deceleration acts against the stored direction at 200 per second. Each axis stops at
          // zero once slowing would reverse its sign.
          if (actor.velX != 0 || actor.velY != 0) {
            int accelX = -actor.dirX * 200;
            int accelY = -actor.dirY * 200;
            int nextVelX = actor.velX + ((accelX * elapsedMillis) / 1000);
            int nextVelY = actor.velY + ((accelY * elapsedMillis) / 1000);
            if (actor.velX != 0 && sameSign(nextVelX, actor.velX)) {
              actor.velX = nextVelX;
            } else {
              actor.velX = 0;
            }

            if (actor.velY != 0 && sameSign(nextVelY, actor.velY)) {
              actor.velY = nextVelY;
            } else {
              actor.velY = 0;
            }
          }

          actor.x += (moveX * elapsedMillis) / 1000;
          actor.y += (moveY * elapsedMillis) / 1000;
          // At the right edge the actor is clamped and its X velocity and direction flip. At the
          // left edge it flips only while still moving left.
          if (actor.x + actor.rightExtent > Sprite2.rightLimit) {
            actor.x = Sprite2.rightLimit - actor.rightExtent;
            if (actor.velX > 0) {
              actor.velX = -actor.velX;
              actor.dirX = -actor.dirX;
            }
          }

          if (actor.x + actor.leftExtent < Sprite2.leftLimit && actor.velX < 0) {
            actor.x = Sprite2.leftLimit - actor.leftExtent;
            actor.velX = -actor.velX;
            actor.dirX = -actor.dirX;
          }

          if (actor.y >> 16 < sprites[60].getFrameHeight(0)) {
            actor.y += 262144;
            actor.prevY += 262144;
          }

          // Only the top edge at baseY3 bounces. Nothing limits downward motion here.
          if (actor.y + actor.topExtent < baseY3 << 16 && actor.velY < 0) {
            actor.velY = -actor.velY;
            actor.dirY = -actor.dirY;
          }

          Sprite.setPosition(actor.sprite, actor.x >> 16, actor.y >> 16);
          if (actor.memberCount == 1 && actor.anchor != null) {
            shiftLane(index, false);
          }
        } else if (actor.kind == 18) {
          // Moves the same way as the branch above, but edges only reverse velocity without
          // clamping the position, and the angle is not turned.
          int moveX = actor.velX << 1;
          int moveY = actor.velY << 1;
          if (actor.velX != 0 || actor.velY != 0) {
            int accelX = -actor.dirX * 200;
            int accelY = -actor.dirY * 200;
            int nextVelX = actor.velX + ((accelX * elapsedMillis) / 1000);
            int nextVelY = actor.velY + ((accelY * elapsedMillis) / 1000);
            if (actor.velX != 0 && sameSign(nextVelX, actor.velX)) {
              actor.velX = nextVelX;
            } else {
              actor.velX = 0;
            }

            if (actor.velY != 0 && sameSign(nextVelY, actor.velY)) {
              actor.velY = nextVelY;
            } else {
              actor.velY = 0;
            }
          }

          actor.x += (moveX * elapsedMillis) / 1000;
          actor.y += (moveY * elapsedMillis) / 1000;
          if (actor.x + actor.rightExtent > Sprite2.rightLimit && actor.velX > 0) {
            actor.velX = -actor.velX;
            actor.dirX = -actor.dirX;
          }

          if (actor.x + actor.leftExtent < Sprite2.leftLimit && actor.velX < 0) {
            actor.velX = -actor.velX;
            actor.dirX = -actor.dirX;
          }

          if (actor.y + actor.topExtent < baseY3 << 16 && actor.velY < 0) {
            actor.velY = -actor.velY;
            actor.dirY = -actor.dirY;
          }

          Sprite.setPosition(actor.sprite, actor.x >> 16, actor.y >> 16);
          tickSpecial(actor);
        }

        // Every active actor has its angle wrapped and its trig cache refreshed, which
        // collidesWithBounds and projection read.
        actor.angle = (actor.angle + 92160) % 92160;
        actor.cosAngle = cos(actor.angle / 360);
        actor.sinAngle = sin(actor.angle / 360);
      }

      // Runs for inactive actors too, so an actor with no units always shifts its lane.
      if (actor.memberCount == 0) {
        shiftLane(index, true);
      }

      // Saved for the next frame, when the unit-count change and the frame change are measured
      // against them.
      actor.prevCount = actor.memberCount;
      actor.prevFrame = actor.frameIndex;
    }
  }

  /**
   * Limits spin to ±toFixed(180).
   */
  private static void clampAngle(Actor actor) {
    int limit = toFixed(180);
    if (actor.spin > limit) {
      actor.spin = limit;
      return;
    }
    if (actor.spin < -limit) {
      actor.spin = -limit;
    }
  }

  // Tells whether turning the actor by the given step would push it further out of the bounds.
  private static boolean collidesWithBounds(int index, int spinStep) {
    Actor actor = entities[index];
    // entities[index] is the same object as actor, so rotated and actor share fields.
    int overLeft = maxInt(0, Sprite2.leftLimit - (actor.x + actor.leftExtent));
    int overRight = maxInt(0, actor.x + actor.rightExtent - Sprite2.rightLimit);
    int newAngle = actor.angle + spinStep;
    Actor rotated;
    // The trial angle's trig is set only while the extents are rebuilt. Afterwards cosAngle and
    // sinAngle are restored, but the extents stay at the values for the trial angle.
    int savedCos = (rotated = entities[index]).cosAngle;
    int savedSin = rotated.sinAngle;
    int wrapped = (newAngle + 92160) % 92160;
    rotated.cosAngle = cos(wrapped / 360);
    rotated.sinAngle = sin(wrapped / 360);
    // Extents start at zero, so the box always includes the actor's own origin. That is why one
    // else-if can test both sides.
    rotated.leftExtent = 0;
    rotated.topExtent = 0;
    rotated.rightExtent = 0;
    rotated.bottomExtent = 0;

    for (int i = rotated.memberCount - 1; i >= 0; i--) {
      Sprite2 unit = rotated.members[i];
      Sprite2.projectToScreen(index, unit.anchorX, unit.anchorY, false);
      int unitX = Sprite2.projX;
      int unitY = Sprite2.projY;
      if (unitX < rotated.leftExtent) {
        rotated.leftExtent = unitX;
      } else if (unitX > rotated.rightExtent) {
        rotated.rightExtent = unitX;
      }

      if (unitY < rotated.topExtent) {
        rotated.topExtent = unitY;
      } else if (unitY > rotated.bottomExtent) {
        rotated.bottomExtent = unitY;
      }
    }

    rotated.cosAngle = savedCos;
    rotated.sinAngle = savedSin;
    int newOverLeft = maxInt(0, Sprite2.leftLimit - (actor.x + actor.leftExtent));
    int newOverRight = maxInt(0, actor.x + actor.rightExtent - Sprite2.rightLimit);
    // The result is true only when an overhang grows. A turn that keeps or reduces an existing
    // overhang is allowed.
    return newOverLeft > overLeft || newOverRight > overRight;
  }

  // Tilts the actor towards the side its units lean to.
  private static void slowDown(int index) {
    Actor actor;
    if (!(actor = entities[index]).skipFrame) {
      int offsetSum = 0;

      // The units' average horizontal offset from the actor sets the pull, so unitCount must be
      // above zero.
      for (int i = 0; i < actor.memberCount; i++) {
        offsetSum += actor.members[i].posX - actor.x;
      }

      int pull = offsetSum / actor.memberCount >> 8;
      int spin = actor.spin;
      // Below TRIG_SCALE of pull, with spin under a quarter of it, the pull is dropped so that a
      // small imbalance does not start the actor turning from rest.
      if (absInt(pull) < TRIG_SCALE && absInt(spin) < TRIG_SCALE >> 2) {
        pull = 0;
      }

      int newSpin = spin + (pull * 5 / 100 << 4) * elapsedMillis / 1000;

      for (actor.tickAccum += elapsedMillis; actor.tickAccum > 100; actor.tickAccum -= 100) {
        // Spin keeps 93% per 100 ms and is then capped at ±262144.
        newSpin = newSpin * 93 / 100;
      }

      if (newSpin > 262144) {
        newSpin = 262144;
      } else if (newSpin < -262144) {
        newSpin = -262144;
      }

      actor.spin = newSpin;
      if (collidesWithBounds(index, actor.spin)) {
        actor.spin = 0;
      }

      actor.angle += (actor.spin << 4) * elapsedMillis / 1000;
    }

    // Cleared even when the frame was skipped, so a skip lasts one frame.
    actor.skipFrame = false;
  }

    /*
     * Keeps groups of bubbles (Sprite2) attached to lanes (Actor records in entities) and moves those
     * lanes in 16.16 fixed point. Each bubble holds its lane in ownerId, a grid cell in
     * anchorX/anchorY, and up to six neighbour links in slots. addBubble attaches a bubble and links
     * it both ways to its neighbours. removeBubble, clearLane and shiftLane detach bubbles, kill them
     * and score them, and moveToNewLane splits a cut-off group into a free lane. countConnected walks
     * the neighbour links and sets flag 0x8000 on every bubble it reaches; callers run
     * Sprite2.clearSelection first and read that mark straight after. All state is static and shared
     * across these calls.
     */
    /**
     * Runs a bubble board that grows by rows, together with its trigger, layout and timer state, all
     * held in static fields that every method shares. loadConfig reads probability tables from a byte
     * stream and lays the first 15-column row. It then calls fillLine, which chooses the colors for
     * the next row, and stepLevel, which spawns a row and moves every bubble up one row, once for each
     * remaining row. loadTriggers stores condition masks that applyTriggers tests against bits that
     * updateFlags recomputes, including rising and falling edges. loadLevels reads decoration elements
     * in two passes over one resource, and updateTimer formats the clock text and moves the shown
     * score toward its target.
     */
    private static boolean paused2 = false;
    private static boolean dirtySlots;
    private static int bonusCount3;
    /**
     * getSpeedTier measures how much this grows between calls.
     */
    public static int bestScore3;
    private static int blinkTicks;
    /**
     * Visit order stamped into sweepId by countConnected; countConnectedFrom resets it to 0 before
     * each sweep.
     */
    private static int sweepCounter;
    private static int laneColor;
    private static boolean collisionFlag;
    /**
     * Points per dropped bubble; shiftLane and clearLane score dropCnt * dropDelay.
     */
    private static int dropDelay;
    /**
     * Explicit stack for countConnected, reallocated at Sprite2.poolSize on every sweep;
     * queueSize2 is its top index and -1 means empty.
     */
    private static Sprite2[] eventQueue;
    private static int lastGameTime;
    private static int queueSize2;

    /**
     * Integrates one frame for a lane, scaling every velocity by elapsedMillis / 1000 so that
     * rates are per second. It adds gravity of 9830400, which is 150 << 16, to velY. A spring
     * pulls the lane back once its distance from the sprite anchor exceeds radius, and damping is
     * applied in steps of 100 ms.
     */
    private static void stepLane(int laneIndex) {
        Actor e = entities[laneIndex];
        e.x += e.velX * BaseCanvas.elapsedMillis / 1000;
        e.y += e.velY * BaseCanvas.elapsedMillis / 1000;
        e.angle += e.spin * BaseCanvas.elapsedMillis / 1000;
        e.velY += 9830400 * BaseCanvas.elapsedMillis / 1000;
        // Integer pixel offset of the lane from its sprite's anchor, taken after dropping the 16
        // fractional bits.
        int ex = (e.x >> 16) - e.sprite.x;
        int ey = (e.y >> 16) - e.sprite.y;
        int length = BaseCanvas.sqrtFixed(ex * ex + ey * ey);
        e.distance = length - e.scale;
        // pull back towards the anchor once stretched past the radius
        if (e.distance > 0) {
            // Unit direction in 16.16, so the velocity change below grows with how far the stretch
            // passes radius, at 40/1000 per ms.
            int dx = (ex << 16) / length;
            int dy = (ey << 16) / length;
            e.velX -= dx * e.distance * 40 / 1000 * BaseCanvas.elapsedMillis;
            e.velY -= dy * e.distance * 40 / 1000 * BaseCanvas.elapsedMillis;
            int dir = GameScreen.wrapDelta(BaseCanvas.atan2Angle(ex, ey) - BaseCanvas.QUARTER_TURN, e.angle / 360);
            e.spin += dir * 180 * e.distance * BaseCanvas.elapsedMillis / 1000;
        }
        e.tickAccum += BaseCanvas.elapsedMillis;
        // Every full 100 ms scales linear speed to 95% and spin to 90%. A 250 ms frame runs twice
        // and keeps 50 ms in timer for the next frame, so damping does not depend on frame rate.
        while (e.tickAccum > 100) {
            e.velX = e.velX * 95 / 100;
            e.velY = e.velY * 95 / 100;
            e.spin = e.spin * 90 / 100;
            e.tickAccum -= 100;
        }
        GameScreen.clampAngle(e);
    }

    /**
     * Attaches s2 in the cell next to placed in the direction side. Does nothing when placed is
     * not in a lane, because ownerId is then negative.
     */
    public static final void placeNear(Sprite2 s2, Sprite2 placed, int side) {
        if (placed.ownerId < 0) {
            return;
        }
        int x2 = placed.anchorX + Sprite2.getOffsetX(side);
        int y2 = placed.anchorY + Sprite2.getOffsetY(side);
        GameScreen.addBubble(s2, placed.ownerId, x2, y2);
    }

    /**
     * Attaches s2 to lane id at cell (x2, y2) relative to the lane anchor. The first bubble of a
     * lane lazily creates its sprite. A bubble flagged 0x4000, or one placed at (0,0), becomes the
     * lane anchor. Bubbles flagged 0x10 also get a slot entry keyed by x2.
     */
    public static final void addBubble(Sprite2 s2, int id, int x2, int y2) {
        Sprite2 tSpr;
        if (s2 == null) {
            return;
        }
        if (id < 0) {
            return;
        }
        if ((s2.extraFlags & 0x10) != 0) {
            s2.extraFlags &= ~0x10;
            bossEntity = null;
        }
        // If the cell is taken, the bubble goes into the first free neighbour direction of the
        // occupant. If all six of its slots are full, the bubble keeps the taken cell.
        if ((tSpr = GameScreen.bubbleAt(id, x2, y2)) != null) {
            for (int i = 0; i < 6; ++i) {
                if (tSpr.slots[i] != null) continue;
                x2 += Sprite2.getOffsetX(i);
                y2 += Sprite2.getOffsetY(i);
                break;
            }
        }
        ++bubbleCount;
        Actor e = entities[id];
        ++e.frameIndex;
        ++e.hitCount;
        // Lane sprite setup runs once per lane; each laneType chooses its sprite sequence and
        // layer.
        if (!e.active) {
            e.active = true;
            if (e.kind == 0) {
                e.spriteType = e.spriteType > 0 ? e.spriteType : 24;
                e.sprite = Sprite.spawnAnimationDefault(sprites[e.spriteType], laneColor, e.x >> 16, e.y >> 16, e.animIndex, 600, 20, 15);
                if (gameMode == 3 || gameMode == 10 || gameMode == 10) {
                    Sprite.setEnabled(e.sprite, false);
                }
            } else if (e.kind == 1) {
                e.shadow = Sprite.spawnAnimationDefault(sprites[29], 0, e.x >> 16, playTop + 11, id < e.target ? 0 : 1, 100, 20, 1);
                e.spriteType = 29;
                e.sprite = Sprite.spawnAnimationDefault(sprites[e.spriteType], 0, e.x >> 16, 0, 4, 600, 20, 15);
            } else if (e.kind == 4 || e.kind == 8) {
                e.sprite = Sprite.spawnAnimationDefault(sprites[28], 0, e.x >> 16, e.y >> 16, 32, 600, 20, 15);
            } else if (e.kind == 15) {
                e.spriteType = 28;
                e.sprite = Sprite.spawnAnimationDefault(sprites[e.spriteType], 0, e.x >> 16, e.y >> 16, 53, 600, 20, 15);
            } else if (e.kind == 16) {
                e.spriteType = 28;
                e.sprite = Sprite.spawnAnimationDefault(sprites[e.spriteType], 0, e.x >> 16, e.y >> 16, 54, 600, 20, 15);
            } else if (e.kind == 6) {
                e.spriteType = 29;
                e.sprite = Sprite.spawnAnimationDefault(sprites[e.spriteType], 0, e.x >> 16, (e.y >> 16) - 4, 4, 600, 20, 15);
            } else if (e.kind == 9) {
                e.spriteType = 29;
                e.sprite = Sprite.spawnAnimationDefault(sprites[e.spriteType], 0, e.x >> 16, playTop, 4, 600, 20, 15);
                // For these lane types, radius becomes the rest length from playTop down to the
                // lane, and stepLane pulls the lane back to it.
                e.scale = (e.y >> 16) - playTop;
            } else if (e.kind == 11) {
                e.spriteType = 29;
                e.sprite = Sprite.spawnAnimationDefault(sprites[e.spriteType], 0, e.x >> 16, playTop, 4, 600, 20, 15);
                e.scale = (e.y >> 16) - playTop;
            } else if (e.kind == 13) {
                e.spriteType = 28;
                e.sprite = Sprite.spawnAnimationDefault(sprites[e.spriteType], 0, e.x >> 16, e.y >> 16, 55, 600, 20, 15);
            } else if (e.kind == 18) {
                e.spriteType = 28;
                e.sprite = Sprite.spawnAnimationDefault(sprites[e.spriteType], 0, e.x >> 16, e.y >> 16, 56, 600, 20, 15);
            }
        }
        // Appended at memberCount; removal elsewhere swaps with the last member, so member order
        // carries no meaning.
        e.members[e.memberCount] = s2;
        ++e.memberCount;
        if (s2.isDisabled()) {
            ++e.activeCount;
        }
        if (((s2.flags & 0x4000) != 0) || x2 == 0 && y2 == 0) {
            e.anchor = s2;
            s2.flags |= 0x4000;
        }
        if ((s2.flags & 0x10) != 0) {
            // Slot arrays are allocated on first use with room for 30 entries.
            if (e.slotKeys == null) {
                e.slotKeys = new int[30];
                e.slotSprites = new Sprite[30];
                e.slotTypes = new int[30];
            }
            if (e.kind == 0) {
                e.slotTypes[e.slotCount] = 24;
                e.slotSprites[e.slotCount] = Sprite.spawnAnimationDefault(sprites[24], laneColor, 0, 0, e.animIndex, 600, 20, 15);
            }
            e.slotKeys[e.slotCount] = x2;
            ++e.slotCount;
            e.needsPull = true;
        }
        // Cell coordinates are stored as bytes, so they must stay within -128..127.
        s2.ownerId = (byte)id;
        s2.anchorX = (byte)x2;
        s2.anchorY = (byte)y2;
        int intoImm = e.memberCount;
        // Links s2 to every member one cell away in each axis. getTurnRule gives the side, and
        // slotMap gives the matching side on the neighbour, so the two links always point at each
        // other.
        for (int i = 0; i < intoImm; ++i) {
            Sprite2 nSprite = e.members[i];
            int ox = nSprite.anchorX - x2;
            int oy = nSprite.anchorY - y2;
            if (ox >= -1 && ox <= 1 && oy >= -1 && oy <= 1) {
                int side = Sprite2.getTurnRule(ox, oy);
                if (side != -1) {
                    s2.slots[side] = nSprite;
                    nSprite.slots[Sprite2.slotMap[side]] = s2;
                }
            }
        }
        s2.velX = 0;
        s2.velY = 0;
        s2.restorePosition();
        // The anchor chooses two colours for the lane, both different from its own type. Example:
        // type 3 draws colorA 3, which becomes 4; colorB then draws 4 and steps to 5. The while
        // loop ends because only two of the seven values are excluded.
        if ((s2.flags & 0x4000) != 0) {
            int type = s2.type;
            if (e.colorA == -1) {
                e.colorA = BaseCanvas.randomRange(0, 7);
                if (e.colorA == type) {
                    e.colorA = (e.colorA + 1) % 7;
                }
            }
            if (e.colorB == -1) {
                e.colorB = BaseCanvas.randomRange(0, 7);
                while (e.colorB == type || e.colorB == e.colorA) {
                    e.colorB = (e.colorB + 1) % 7;
                }
            }
        }
        GameScreen.queueCommand(81);
    }

    /**
     * Points the neighbours of every big bubble in the lane at that big bubble.
     */
    public static final void prepareBigBubbles(int laneIndex) {
        Actor e = entities[laneIndex];
        // Goes through the members in reverse; a bubble flagged 8 overwrites the anchor of each of
        // its neighbours.
        for (int i = e.memberCount - 1; i >= 0; --i) {
            Sprite2 s2 = e.members[i];
            if ((s2.flags & 8) != 0) {
                new StringBuffer().append("PREPARE BIG BUBBLE ").append(i);
                for (int j = 0; j < 6; ++j) {
                    Sprite2 sc = s2.slots[j];
                    if (sc != null) {
                        sc.leader = s2;
                    }
                }
            }
        }
    }

    /**
     * Breaks up a whole lane: every member is detached and its ownerId set to -2. On screen 17
     * bubbles are flung outward at twice their offset from the lane centre. Otherwise each is
     * killed, except for flag 0x4000000, type 39, or lane type 18. Lanes that were never started
     * are skipped.
     */
    private static void shiftLane(int laneIndex, boolean keepBubble) {
        Actor e = entities[laneIndex];
        if (e == null || !e.active) {
            return;
        }
        if (GameScreen.isSpecialKind(e.kind) || e.kind == 18) {
            Sprite.setEnabled(e.sprite, false);
        }
        boolean canAct = false;
        // keepBubble, or gameMode 3, stops this break from counting toward dropCount and
        // bonusCount3.
        if (gameMode != 3 && !keepBubble && GameScreen.canAct(200)) {
            canAct = true;
            ++dropCount;
        }
        int dropCnt = 0;
        int intoImm = e.memberCount;
        for (int i = 0; i < intoImm; ++i) {
            Sprite2 s2 = e.members[i];
            if (s2 == null) continue;
            if (canAct && s2.timer < 0) {
                ++bonusCount3;
            }
            s2.ownerId = -2;
            s2.detachSlots();
            if (screenId == 17) {
                s2.velX = s2.posX - e.x << 1;
                s2.velY = s2.posY - e.y << 1;
                s2.flags |= 0x80000;
                Sprite2.applyEffect(s2, GameScreen.nextRandomRange(2, 8), false);
            } else if ((s2.flags & 0x4000000) == 0 && s2.type != 39) {
                if (e.kind != 18) {
                    ++dropCnt;
                    Sprite2.kill(s2);
                }
                if ((s2.flags & 1) != 0) {
                    Sprite2.checkVictory((s2.flags & 0x40000000) == 0);
                }
            }
        }
        // Drops score only on screen 9 or while backlightOn, and never in gameMode 2.
        if ((screenId == 9 || backlightOn) && gameMode != 2) {
            bestScore3 += dropCnt;
            GameScreen.addScore(dropCnt * dropDelay, 1);
        }
        // Lane types 1, 6, 15 and 16 keep their sprite through clearSpriteState unless keepBubble
        // is set; every other lane is released.
        if (keepBubble || e.kind != 1 && e.kind != 6 && e.kind != 16 && e.kind != 15) {
            GameScreen.releaseSprite(laneIndex, false);
        } else {
            GameScreen.clearSpriteState(laneIndex);
        }
        if (dialogTimer == 10) {
            GameScreen.beginSpecialPhase();
        }
    }

    private static void shiftAllLanes(boolean keepBubbles) {
        int intoImm = enemyCount;
        for (int i = 0; i < intoImm; ++i) {
            GameScreen.shiftLane(i, keepBubbles);
        }
    }

    /**
     * Detaches one bubble from its lane. Removing the anchor of a lane with no slotted bubbles
     * breaks up the whole lane through shiftLane, and in that case bubbleCount is not decremented
     * here.
     */
    public static final void removeBubble(Sprite2 s2) {
        int id = s2.ownerId;
        if (id < 0) {
            return;
        }
        boolean wasBoss = s2.type == 39;
        Actor e = entities[id];
        if (s2.isDisabled()) {
            --e.activeCount;
        }
        if ((s2.flags & 0x4000) != 0 && e.slotCount == 0) {
            GameScreen.shiftLane(id, false);
        } else {
            // When the anchor leaves, a slotted bubble is promoted first so that the lane keeps an
            // anchor.
            if ((s2.flags & 0x4000) != 0 && e.slotCount > 0) {
                GameScreen.swapBigBubble(id);
            }
            --bubbleCount;
            int n = e.memberCount;
            // Swap-removal: the last member fills the gap. Example: [A,B,C] minus A becomes [C,B].
            for (int j = 0; j < n; ++j) {
                if (e.members[j] == s2) {
                    e.members[j] = e.members[n - 1];
                    e.members[n - 1] = null;
                    --e.memberCount;
                    break;
                }
            }
            if ((s2.flags & 0x10) != 0) {
                GameScreen.detachBubble(s2, true, null);
                if (GameScreen.canAct(200)) {
                    ++dropCount;
                }
            }
        }
        s2.detachSlots();
        s2.ownerId = -2;
        // Type 39 gets flag 0x10000, which countConnected never crosses.
        if (wasBoss) {
            s2.flags |= 0x10000;
        }
    }

    /**
     * Pops the bubbles connected to the lane's anchor and adds them to the score.
     */
    public static final void clearLane(int laneIndex, boolean thisColor) {
        // A negative lane index means no lane and is ignored.
        if (laneIndex < 0) {
            return;
        }
        Actor laneEntity = entities[laneIndex];
        boolean ok = false;
        // Lane type 0 with slotted bubbles first splits off a cut-off slotted group into its own
        // lane.
        if (laneEntity.slotCount > 0 && laneEntity.kind == 0) {
            GameScreen.moveToNewLane(laneIndex);
        }
        Sprite2 startNode = laneEntity.anchor;
        if (startNode != null) {
            Sprite2.clearSelection();
            // The sweep from the anchor marks everything still joined to it with 0x8000.
            GameScreen.countConnectedFrom(startNode, 0);
            ok = true;
        }
        if (ok) {
            int dropCnt = 0;
            int i = 0;
            // Removes owned members that the sweep did not mark. i only advances on a skip,
            // because removeBubble moves the last member into index i and shrinks memberCount.
            while (i < laneEntity.memberCount) {
                Sprite2 s2 = laneEntity.members[i];
                if (s2.ownerId != laneIndex || (s2.flags & 0x8000) != 0) {
                    ++i;
                    continue;
                }
                if (s2.timer < 0) {
                    ++bonusCount3;
                }
                if ((s2.flags & 0x4000000) == 0 && s2.type != 39) {
                    ++dropCnt;
                    GameScreen.removeBubble(s2);
                    Sprite2.kill(s2);
                    if ((s2.flags & 1) != 0) {
                        Sprite2.checkVictory((s2.flags & 0x40000000) == 0);
                    }
                } else {
                    GameScreen.removeBubble(s2);
                }
                if (screenId == 17) {
                    s2.velX = s2.posX - laneEntity.x << 1;
                    s2.velY = s2.posY - laneEntity.y << 1;
                    s2.flags |= 0x80000;
                    Sprite2.applyEffect(s2, GameScreen.nextRandomRange(2, 8), false);
                }
            }
            bestScore3 += dropCnt;
            if (!collisionFlag) {
                collisionFlag = true;
            }
            // Example: 3 bubbles dropped with dropDelay 10 add 30 through addScore.
            GameScreen.addScore(dropCnt * dropDelay, 1);
        }
    }

    /**
     * Moves the bubbles joined to the lane's last slotted bubble into a free lane.
     */
    private static void moveToNewLane(int laneIndex) {
        Actor laneEntity = entities[laneIndex];
        Sprite2 startNode = laneEntity.anchor;
        if (startNode == null) {
            return;
        }
        Sprite2 fixedReference = null;
        Sprite2.clearSelection();
        GameScreen.countConnectedFrom(startNode, 0);
        // Takes the last owned, slotted member that the anchor sweep did not reach, and clears its
        // 0x10 flag (-17 is ~0x10).
        for (int i = laneEntity.memberCount - 1; i >= 0; --i) {
            Sprite2 s2 = laneEntity.members[i];
            if (s2.ownerId == laneIndex && (s2.flags & 0x8000) == 0 && (s2.flags & 0x10) != 0) {
                fixedReference = s2;
                break;
            }
        }
        if (fixedReference == null) {
            return;
        }
        fixedReference.flags &= -17;
        int oLane = -1;
        // The first lane that has not started receives the group.
        for (int i = 0; i < enemyCount; ++i) {
            if (!entities[i].active) {
                oLane = i;
                break;
            }
        }
        if (oLane == -1) {
            fixedReference.flags |= 0x10;
            return;
        }
        int nLane = oLane;
        Actor oLaneEnt = laneEntity;
        int nX = fixedReference.anchorX;
        int nY = fixedReference.anchorY;
        Actor laneEnt = entities[nLane];
        GameScreen.setPosition(nLane, fixedReference.posX, fixedReference.posY);
        GameScreen.setSprite(nLane, oLaneEnt.kind, -1, 0, 0, 0, 0);
        laneEnt.needsPull = true;
        // Drops the slot entry from the old lane. Passing laneEnt lets the new lane inherit that
        // slot's sprite type.
        GameScreen.detachBubble(fixedReference, false, laneEnt);
        Sprite2.clearSelection();
        GameScreen.countConnectedFrom(fixedReference, 0);
        // In gameMode 9 the new lane is set up but no bubbles are moved into it.
        if (gameMode == 9) {
            return;
        }
        // Moves every bubble marked by the second sweep, with coordinates relative to
        // fixedReference. fixedReference lands at (0,0) and becomes the new anchor. Going
        // backwards means each swap brings in a member that was already checked.
        for (int i = oLaneEnt.memberCount - 1; i >= 0; --i) {
            Sprite2 s2 = oLaneEnt.members[i];
            if ((s2.flags & 0x8000) != 0) {
                if ((s2.flags & 0x10) != 0) {
                    GameScreen.detachBubble(s2, false, null);
                }
                GameScreen.addBubble(s2, nLane, s2.anchorX - nX, s2.anchorY - nY);
                if (s2.isDisabled()) {
                    --oLaneEnt.activeCount;
                }
                oLaneEnt.members[i] = oLaneEnt.members[oLaneEnt.memberCount - 1];
                oLaneEnt.members[oLaneEnt.memberCount - 1] = null;
                --oLaneEnt.memberCount;
                // addBubble counted the bubble again, so this keeps the total unchanged.
                --bubbleCount;
            }
        }
        oLaneEnt.prevCount = oLaneEnt.memberCount;
        laneEnt.prevCount = laneEnt.memberCount;
        // Gives the new lane the old lane's last movement (fixedX - prevX), so the split group
        // keeps moving with it.
        GameScreen.nudgeLane(nLane, oLaneEnt.x - oLaneEnt.prevX, oLaneEnt.y - oLaneEnt.prevY);
    }

    /**
     * Removes the slot entry whose key matches the bubble's column; slots are keyed by anchorX
     * only. For lane type 0 the slot sprite fades out when nolayer is set and is released
     * otherwise. The last entry fills the gap, and slotCount always drops by one.
     */
    private static void detachBubble(Sprite2 s2, boolean nolayer, Actor laneEnt) {
        Actor nEnt = entities[s2.ownerId];
        int i = 0;
        while (i < nEnt.slotCount) {
            if (s2.anchorX == nEnt.slotKeys[i]) {
                if (nEnt.kind == 0) {
                    if (nolayer) {
                        Sprite.setAnimationMode(nEnt.slotSprites[i], 5, 10);
                    } else {
                        Sprite.release(nEnt.slotSprites[i]);
                    }
                    if (laneEnt != null) {
                        laneEnt.spriteType = nEnt.slotTypes[i];
                    }
                    nEnt.slotSprites[i] = nEnt.slotSprites[nEnt.slotCount - 1];
                    nEnt.slotTypes[i] = nEnt.slotTypes[nEnt.slotCount - 1];
                }
                nEnt.slotKeys[i] = nEnt.slotKeys[nEnt.slotCount - 1];
                break;
            }
            ++i;
        }
        --nEnt.slotCount;
    }

    /**
     * Promotes the last slotted member to anchor, and the old anchor becomes a slotted bubble. For
     * lane type 0 the lane origin moves to the new anchor, and every anchorX and slot key shifts
     * by diff. Example: anchor at column 0 and new anchor at 2 gives diff -2. Returns the index of
     * the slot entry whose key reached 0, or -1.
     */
    private static int swapBigBubble(int laneIndex) {
        int ind = -1;
        Actor e = entities[laneIndex];
        Sprite2 nS = null;
        for (int i = e.memberCount - 1; i >= 0; --i) {
            Sprite2 s2 = e.members[i];
            if ((s2.flags & 0x10) != 0) {
                nS = s2;
                break;
            }
        }
        if (nS != null) {
            if (e.kind == 0) {
                GameScreen.setPosition(laneIndex, nS.posX, nS.posY);
                int diff = e.anchor.anchorX - nS.anchorX;
                for (int i = e.memberCount - 1; i >= 0; --i) {
                    e.members[i].anchorX += diff;
                }
                for (int i = 0; i < e.slotCount; ++i) {
                    e.slotKeys[i] = e.slotKeys[i] + diff;
                    if (e.slotKeys[i] == 0) {
                        e.slotKeys[i] = e.slotKeys[i] + diff;
                        // Slot sprites sit 8 pixels apart per key unit, since 524288 is 8 << 16.
                        Sprite.setPosition(e.slotSprites[i], e.x + e.slotKeys[i] * 524288 >> 16, e.y >> 16);
                        ind = i;
                    }
                }
            }
            e.anchor.flags &= ~0x4000;
            e.anchor.flags |= 0x10;
            nS.flags |= 0x4000;
            nS.flags &= ~0x10;
            e.anchor = nS;
        }
        return ind;
    }

    /**
     * Only lane type 0 reacts. Types 28 and 7 remove one slot, or break up the lane when no slots
     * remain. Any other type sets skipFlag instead.
     */
    public static final void removeFromLane(int id, int slot, int type) {
        Actor e = entities[id];
        if (e.kind != 0) {
            return;
        }
        if (type == 28 || type == 7) {
            if (e.slotCount > 0) {
                // A slot of -1 means the current anchor; swapBigBubble first hands the anchor role
                // to a slotted bubble and supplies the slot index.
                if (slot == -1) {
                    slot = GameScreen.swapBigBubble(id);
                }
                Sprite.setAnimationMode(e.slotSprites[slot], 5, 10);
                GameScreen.bubbleAt(id, e.slotKeys[slot], 0).flags &= ~0x10;
                --e.slotCount;
                e.slotKeys[slot] = e.slotKeys[e.slotCount];
                e.slotSprites[slot] = e.slotSprites[e.slotCount];
                e.slotTypes[slot] = e.slotTypes[e.slotCount];
                if (GameScreen.canAct(200)) {
                    ++dropCount;
                }
            } else {
                GameScreen.shiftLane(id, false);
            }
            ++blinkTicks;
        } else {
            e.pendingAnim = true;
        }
    }

    /**
     * Recomputes each lane's bounding box of member positions relative to the lane origin. Every
     * bound starts at 0, so the box always contains the origin and else-if is enough.
     */
    public static final void updateLaneBounds() {
        for (int i = 0; i < enemyCount; ++i) {
            Actor e = entities[i];
            e.leftExtent = 0;
            e.topExtent = 0;
            e.rightExtent = 0;
            e.bottomExtent = 0;
            for (int j = e.memberCount - 1; j >= 0; --j) {
                int x2 = e.members[j].posX - e.x;
                int y2 = e.members[j].posY - e.y;
                if (x2 < e.leftExtent) {
                    e.leftExtent = x2;
                } else if (x2 > e.rightExtent) {
                    e.rightExtent = x2;
                }
                if (y2 < e.topExtent) {
                    e.topExtent = y2;
                } else if (y2 > e.bottomExtent) {
                    e.bottomExtent = y2;
                }
            }
        }
    }

    /**
     * Counts lanes that have members. Unless last is set, lanes of kind 15, 16 or 17 that hold
     * only their anchored single member are left out.
     */
    public static final int countActiveLanes(boolean last) {
        int count = 0;
        int intoImm = enemyCount;
        for (int i = 0; i < intoImm; ++i) {
            Actor se = entities[i];
            int kind = se.kind;
            if (!(se.memberCount <= 0 || !last && (kind == 15 || kind == 16 || kind == 17) && se.memberCount == 1 && se.anchor != null)) {
                ++count;
            }
        }
        return count;
    }

    private static void updateLaneSpeed(int laneIndex) {
        Actor e = entities[laneIndex];
        // Velocities are shifted down 8 bits before hypotFixed and the result shifted back up,
        // which keeps the squared terms within int range.
        e.strength = BaseCanvas.hypotFixed(e.velX >> 8, e.velY >> 8) << 8;
        if (e.strength > 0) {
            // unit direction in 16.16, rounded
            e.dirX = (int)((((long)e.velX << 16 << 1) / (long)e.strength + 1L)) >> 1;
            e.dirY = (int)((((long)e.velY << 16 << 1) / (long)e.strength + 1L)) >> 1;
        }
    }

    /**
     * Adds flag to prevY and grew to velY. Unless gameMode is 5, it also adds dx to prevX and
     * eaten to velX, and turns the sprite by the sign of dx. Modes 2, 3, 10 and 11 ignore the
     * call. The speed and direction are then recomputed from the new velocity.
     */
    public static final void moveLane(int id, int dx, int flag, int eaten, int grew) {
        if (gameMode == 2 || gameMode == 3 || gameMode == 10 || gameMode == 11) {
            return;
        }
        Actor e = entities[id];
        e.prevY += flag;
        e.velY += grew;
        if (gameMode != 5) {
            e.prevX += dx;
            e.velX += eaten;
            if (!GameScreen.isSpecialKind(e.kind) && e.kind != 18) {
                if (dx > 0) {
                    Sprite.setAnimationMode(e.sprite, 6, 30);
                    Sprite.setTarget(e.sprite, e.animIndex);
                } else if (dx < 0) {
                    Sprite.setAnimationMode(e.sprite, 7, 30);
                    Sprite.setTarget(e.sprite, e.animIndex);
                }
            }
        }
        GameScreen.updateLaneSpeed(id);
    }

    /**
     * Offsets the lane's previous position without changing its velocity.
     */
    static void nudgeLane(int id, int dx, int flag) {
        GameScreen.moveLane(id, dx, flag, 0, 0);
    }

    /**
     * Returns the bubble of the lane at the given cell, or null if the cell is free.
     */
    public static final Sprite2 bubbleAt(int laneIndex, int x2, int y2) {
        Actor e = entities[laneIndex];
        int intoImm = e.memberCount;
        // Linear scan that returns the first member at the cell.
        for (int i = 0; i < intoImm; ++i) {
            Sprite2 s2 = e.members[i];
            if (s2.anchorX == x2 && s2.anchorY == y2) {
                return s2;
            }
        }
        return null;
    }

    /**
     * Counts connected bubbles and marks every visited one with flag 0x8000.
     *
     * @param start First bubble to start sweep.
     * @param searchType 0 = follow any neighbour without flag 0x10000, 1 = follow neighbours of the selected color
     * @param bubbleColor If using type 1, selected color.
     */
    public static final int countConnected(Sprite2 start, int searchType, int bubbleColor) {
        int count = 1;
        start.flags |= 0x8000;
        start.level = sweepCounter;
        ++sweepCounter;
        // Stack capacity is the sprite pool size. Each bubble is marked right after it is pushed
        // and marked bubbles are skipped, so no bubble is pushed twice.
        int qSize = Sprite2.count;
        eventQueue = null;
        eventQueue = new Sprite2[qSize];
        queueSize2 = -1;
        lastGameTime = qSize;
        GameScreen.enqueueEvent(start);
        // Pops from the top, so the walk runs depth-first.
        while (!(queueSize2 < 0)) {
            Sprite2 sc = eventQueue[queueSize2];
            --queueSize2;
            for (int i = 0; i < 6; ++i) {
                Sprite2 nS = sc.slots[i];
                // Skips neighbours already visited (0x8000) or blocked (0x10000).
                if (nS == null || (nS.flags & 0x18000) != 0) continue;
                switch (searchType) {
                    case 0: {
                        if ((nS.flags & 0x10000) == 0) break;
                        continue;
                    }
                    case 1: {
                        int trueType = nS.type;
                        if (nS.leader != null) {
                            trueType = nS.leader.type;
                        }
                        // A neighbour matches when its effective type equals bubbleColor, is 10,
                        // or is special. A bubble under a big bubble uses the big bubble's type.
                        // Disabled bubbles never match.
                        if ((trueType != bubbleColor && trueType != 10 && !Sprite2.isSpecial(trueType)) || nS.isDisabled()) continue;
                        // bubbles under a big bubble and special bubbles are visited but not counted
                        if (nS.leader != null || Sprite2.isSpecial(trueType)) {
                            --count;
                        }
                        break;
                    }
                    // Any other searchType follows no links, so only the start is counted and 1 is
                    // returned.
                    default:
                        continue;
                }
                GameScreen.enqueueEvent(nS);
                ++count;
                nS.flags |= 0x8000;
                nS.level = sweepCounter;
                ++sweepCounter;
            }
        }
        return count;
    }

    /**
     * Starts a sweep with sweepId numbering from 0 and uses the start bubble's own type as the
     * colour for searchType 1.
     */
    public static final int countConnectedFrom(Sprite2 s2, int bType) {
        sweepCounter = 0;
        return GameScreen.countConnected(s2, bType, s2.type);
    }

    /**
     * Keeps the playfield's actors in shared static arrays and drives their contact physics and
     * overlay drawing. resolveCollisions first fills the adjacency matrix from widened reach boxes,
     * then tests individual parts of flagged pairs and routes each contact through bounce, which picks
     * a response by kind and calls pushEntity on both lanes in opposite directions. steer, boostEntity
     * and applyPull are outside entry points that change velocity, strength or spin, and all of them
     * do nothing while isTimerRunning() holds. Actor positions are 16.16 fixed point, so ">> 16"
     * turns them into pixels. drawEntities reads the same arrays to draw beams and bars.
     */
	private static boolean des = true;

	/**
	 * Actor kind codes compared against Actor.kind; the numbering has gaps, and kinds handled
	 * through isSpecialKind or isKindNineteen are not listed here.
	 */
	static final int KIND_NORMAL = 0;
	static final int KIND_PAIR_BEAM = 1;
	static final int KIND_HOOK = 4;
	static final int KIND_BOMBER = 6;
	static final int KIND_ARC_LASER = 8;
	static final int KIND_SWEEPER = 9;
	static final int KIND_PIERCING = 11;
	static final int KIND_MISSILE_BOOST = 13;
	static final int KIND_SENTRY = 15;
	static final int KIND_CHARGER = 16;
	static final int KIND_KAMIKAZE = 18;



	private static long timestamp;
    /**
     * When set, updateTimer counts down from thresholds[3] instead of counting elapsedMs2 up.
     */
	private static boolean clearedFlag;
	private static byte[] fontData;
	private static byte[] blockData;
	private static byte[] cacheData;
	private static int[] valueTable;
	private static boolean[] laneFlags;


	/**
	 * Layer 7 draws the sweeper and piercing lines from the actor's sprite x at playTop down to its
	 * position. Any other layer draws pair-beam and bomber bars. From screenId 17 upward, nothing
	 * is drawn; instead every actor's sprite and shadow is hidden, including inactive ones.
	 */
	private static void drawEntities(int layer) {
		if (screenId >= 17) {
			for (int i = 0; i < enemyCount; i++) {
				Actor en = entities[i];
				if (en.sprite != null) Sprite.setEnabled(en.sprite, false);
				if (en.shadow != null) Sprite.setEnabled(en.shadow, false);
			}
			return;
		}
		for (int i = 0; i < enemyCount; i++) {
			Actor els = entities[i];
			if (!els.active) continue;

			if (layer == 7) {
				if (els.kind == KIND_SWEEPER) {
					int startX = els.sprite.x;
					int endX = els.x >> 16;
					int endY = els.y >> 16;
					BaseCanvas.setColor(0xFF8800);
					BaseCanvas.drawLine(startX, playTop, endX, endY);
					BaseCanvas.setColor(0xAA5500);
					BaseCanvas.drawLine(startX + 1, playTop, endX + 1, endY);
				} else if (els.kind == KIND_PIERCING) {
					int startX = els.sprite.x;
					int endX = els.x >> 16;
					int endY = els.y >> 16;
					if (els.distance >= 0) {
						BaseCanvas.setColor(0xAA00);
						BaseCanvas.drawLine(startX, playTop, endX, endY);
						BaseCanvas.setColor(0x7700);
						BaseCanvas.drawLine(startX + 1, playTop, endX + 1, endY);
					} else {
						// curved beam drawn in five segments
						int ctrlX = (startX + endX >> 1) - els.distance;
						int ctrlY = playTop + endY >> 1;
						int startY = playTop;
						int prevX = startX, prevY = startY;
						for (int s = 1; s <= 5; s++) {
							BaseCanvas.computeBezier(startX, startY, ctrlX, ctrlY, endX, endY, s * BaseCanvas.TRIG_SCALE / 5);
							BaseCanvas.setColor(0xAA00);
							BaseCanvas.drawLine(prevX, prevY, BaseCanvas.resultX, BaseCanvas.resultY);
							BaseCanvas.setColor(0x7700);
							BaseCanvas.drawLine(prevX + 1, prevY, BaseCanvas.resultX + 1, BaseCanvas.resultY);
							prevX = BaseCanvas.resultX;
							prevY = BaseCanvas.resultY;
						}
					}
				}
			} else {
				if (els.kind == KIND_PAIR_BEAM) {
					Sequence laserSeq = sprites[29];
					laserSeq.getFrameRect(0, 0, barRect, 0);
					int barH = barRect[1] + barRect[3];
					drawBar(els.x >> 16, barH, (els.y >> 16) - 4 - laserSeq.getFrameHeight(4));

					// The horizontal link between two paired beams is drawn once per pair, by the
					// member with the lower index.
					if (i < els.target) {
						Actor p = entities[els.target];
						int x0 = els.x >> 16;
						int y = barRect[1] + 20;
						int x1 = p.x >> 16;
						BaseCanvas.setClip(x0, 0, x1 - x0 + 1, BaseCanvas.getScreenWidth());
						BaseCanvas.setColor(0xEEBB99);
						BaseCanvas.drawLine(x0, y, x1, y);
						BaseCanvas.setColor(0x993300);
						BaseCanvas.drawLine(x0, y + 1, x1, y + 1);
						BaseCanvas.setColor(0xDD8822);
						int len = (x1 - x0) / 2;
						int dotX = x0;
						// Dots every 2 px along the link. len is half the span, so a 20 px gap
						// gets 10 dots.
						for (int d = 0; d < len; d++) {
							BaseCanvas.drawLine(dotX, y, dotX, y);
							dotX += 2;
						}
						// The clip set for the link is reset to the full screen so that later
						// drawing is not cut off.
						BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
					}
				} else if (els.kind == KIND_BOMBER) {
					Sequence laserSeq = sprites[29];
					int y = baseY3;
					drawBar(els.x >> 16, y, (els.y >> 16) - 4 - laserSeq.getFrameHeight(4));
				}
			}
		}
	}

	/**
	 * Draws a two-tone vertical bar from y1 to y2 with the clip limited to that span. A lighter
	 * dot is placed every 2 px; for example, y1 10 and y2 20 give dots at 10, 12, 14, 16 and 18.
	 * The clip is restored to the full screen at the end.
	 */
	private static void drawBar(int x, int y1, int y2) {
		BaseCanvas.setClip(0, y1, BaseCanvas.getScreenWidth(), y2 - y1 + 1);
		BaseCanvas.setColor(0xEEBB99);
		BaseCanvas.drawLine(x, y1, x, y2);
		BaseCanvas.setColor(0x993300);
		BaseCanvas.drawLine(x + 1, y1, x + 1, y2);
		BaseCanvas.setColor(0xDD8822);
		int len = (y2 - y1) / 2;
		for (int i = 0; i < len; i++) {
			BaseCanvas.drawLine(x, y1, x, y1);
			y1 += 2;
		}
		BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
	}

	/**
	 * Nothing happens while the timer runs or when fewer than two lanes are active. The broad
	 * phase compares each unordered pair once: with enemyCount 3 it visits (2,1), (2,0) and (1,0).
	 * The narrow phase then tests parts of flagged pairs. Several outcomes return early: a
	 * kamikaze impulse, or a leader of type 7, 8 or 9.
	 */
	public static final void resolveCollisions() {
		if (isTimerRunning()) return;
		if (countActiveLanes(true) < 2) return;
		for (int i = 0; i < enemyCount; i++)
			for (int j = 0; j < enemyCount; j++)
				adjacency[i][j] = 0;
		int totalCollisions = 0;
		// Reach boxes are widened by 4 px on each side, vertically by 8 px for a pair in which a
		// kind-nineteen actor takes part.
		final int dx = 0x40000;
		int dy = 0x40000;
		int limit = enemyCount;
		// bit 1: boxes overlap; bits 2 and 4: an end point lies inside the other's box
		while (--limit > 0) {
			Actor els = entities[limit];
			if (els.memberCount <= 0) continue;
			int other = limit;
			dy = isKindNineteen(els.kind) ? 0x80000 : 0x40000;
			int left1 = els.x + els.leftExtent - dx;
			int right1 = els.x + els.rightExtent + dx;
			int top1 = els.y + els.topExtent - dy;
			int bottom1 = els.y + els.bottomExtent + dy;
			while (--other >= 0) {
				Actor els2 = entities[other];
				if (els2.memberCount <= 0) continue;
				if (adjacency[limit][other] != 0) continue;
				dy = isKindNineteen(els.kind) || isKindNineteen(els2.kind) ? 0x80000 : 0x40000;
				int left2 = els2.x + els2.leftExtent - dx;
				int right2 = els2.x + els2.rightExtent + dx;
				int top2 = els2.y + els2.topExtent - dy;
				int bottom2 = els2.y + els2.bottomExtent + dy;
				if (boxesOverlap(left1, right1, top1, bottom1, left2, right2, top2, bottom2)) {
					adjacency[limit][other] |= 1;
					adjacency[limit][limit] |= 1;
					adjacency[other][limit] |= 1;
					adjacency[other][other] |= 1;
					++totalCollisions;
				}
				// A KIND_NORMAL actor's end points are its own position (i == -1) and each offsets
				// entry times 8 px (<< 19 in 16.16). Each end point is tested as a zero-size box,
				// and the first hit is enough.
				if (els.kind == KIND_NORMAL) {
					for (int i = els.slotCount - 1; i >= -1; i--) {
						int endPos = i == -1 ? 0 : els.slotKeys[i] << 19;
						if (boxesOverlap(els.x + endPos, els.x + endPos, els.y, els.y, left2, right2, top2, bottom2)) {
							adjacency[other][limit] |= 2;
							adjacency[other][other] |= 2;
							adjacency[limit][other] |= 4;
							adjacency[limit][limit] |= 4;
							++totalCollisions;
							break;
						}
					}
				}
				if (els2.kind == KIND_NORMAL) {
					for (int k = els2.slotCount - 1; k >= -1; k--) {
						int endPos = k == -1 ? 0 : els2.slotKeys[k] << 19;
						if (boxesOverlap(els2.x + endPos, els2.x + endPos, els2.y, els2.y, left1, right1, top1, bottom1)) {
							adjacency[limit][other] |= 2;
							adjacency[limit][limit] |= 2;
							adjacency[other][limit] |= 4;
							adjacency[other][other] |= 4;
							++totalCollisions;
							break;
						}
					}
				}
			}
		}
		if (totalCollisions <= 0) return;
		int first = enemyCount;
		boolean found = false;
		Sprite2 salien1 = null;
		Sprite2 salien2 = null;
		// The test box for els3 spans 4 px to either side of posX and from 4 px above posY down to
		// posY. The part loops stop once a same-type match sets found, so every pair checked after
		// that does nothing.
		while (--first > 0) {
			Actor els3 = entities[first];
			if (els3.memberCount <= 0) continue;
			if (adjacency[first][first] == 0) continue;
			int boxBack = els3.x - 0x40000;
			int boxDown = els3.y - 0x40000;
			int boxFront = els3.x + 0x40000;
			int boxUp = els3.y;
			int second = first;
			while (--second >= 0) {
				Actor els4 = entities[second];
				byte pairFlags = adjacency[first][second];
				byte reverseFlags = adjacency[second][first];
				if (els4.memberCount <= 0) continue;
				if (pairFlags == 0) continue;
				boolean flier1 = (pairFlags & 4) > 0;
				boolean flier2 = (reverseFlags & 4) > 0;
				boolean touching = (pairFlags & 1) > 0;
				boolean handled = false;
				Sprite2[] partsA = els3.members;
				Sprite2[] partsB = els4.members;
				int otherBack = els4.x - 0x40000;
				int otherDown = els4.y - 0x40000;
				int otherFront = els4.x + 0x40000;
				int otherUp = els4.y;
				for (int pa = els3.memberCount - 1; pa >= 0 && !found; pa--) {
					Sprite2 partA = partsA[pa];
					// Bit 4 on the reverse cell means an end point of els4 touched els3's box.
					// Each part of els3 is checked against the small boxes around those end
					// points, and the first hit bounces along the vector from the part to the end
					// point.
					if (flier2 && !handled) {
						for (int offsetIdx = els4.slotCount - 1; offsetIdx >= -1; offsetIdx--) {
							int shift = offsetIdx == -1 ? 0 : els4.slotKeys[offsetIdx] << 19;
							if (partA.posX >= otherBack + shift && partA.posX <= otherFront + shift
									&& partA.posY >= otherDown && partA.posY <= otherUp) {
								partA.flags |= 0x200000;
								handled = true;
								cursorOldX = first;
								cursorOldY = second;
								bounce(first, second, els4.x + shift - partA.posX, els4.y - partA.posY);
								break;
							}
						}
					}
					for (int pb = els4.memberCount - 1; pb >= 0 && !found; pb--) {
						Sprite2 partB = partsB[pb];
						if (flier1 && !handled) {
							for (int offsetIdx = els3.slotCount - 1; offsetIdx >= -1; offsetIdx--) {
								int shift = offsetIdx == -1 ? 0 : els3.slotKeys[offsetIdx] << 19;
								if (partB.posX >= boxBack + shift && partB.posX <= boxFront + shift
										&& partB.posY >= boxDown && partB.posY <= boxUp) {
									partB.flags |= 0x200000;
									handled = true;
									cursorOldX = first;
									cursorOldY = second;
									bounce(first, second, partB.posX - (els3.x + shift), partB.posY - els3.y);
									break;
								}
							}
						}
						// This is the resting case. Kind-nineteen actors that are stacked, or
						// already in contact, with both velY at zero and parts within 9 px
						// horizontally and 36 px vertically, only have their contact flag set and
						// are not bounced.
						if (touching
								&& (isKindNineteen(els3.kind) && !isKindNineteen(els4.kind) && partA.posY < partB.posY
									|| !isKindNineteen(els3.kind) && isKindNineteen(els4.kind) && partB.posY < partA.posY
									|| isKindNineteen(els3.kind) && isKindNineteen(els4.kind) && (els3.contact || els4.contact))
								&& els3.velY == 0 && els4.velY == 0
								&& Sprite2.distanceBetween(partA, partB) < 2949120
								&& partB.posX >= partA.posX - 589824
								&& partB.posX <= partA.posX + 589824
								&& partB.posY >= partA.posY - 2359296
								&& partB.posY <= partA.posY + 2359296) {
							if (!handled) {
								handled = true;
								if (isKindNineteen(els3.kind)) els3.contact = true;
								if (isKindNineteen(els4.kind)) els4.contact = true;
							}
						} else if (touching
								&& Sprite2.distanceBetween(partA, partB) < 737280
								&& partB.posX >= partA.posX - 589824
								&& partB.posX <= partA.posX + 589824
								&& partB.posY >= partA.posY - 589824
								&& partB.posY <= partA.posY + 589824) {
							partA.flags |= 0x200000;
							partB.flags |= 0x200000;
							if (!handled) {
								handled = true;
								if (els3.kind == KIND_KAMIKAZE && els3.countdown > 0) {
									applyImpulse(first, second, partB);
									return;
								}
								if (els4.kind == KIND_KAMIKAZE && els4.countdown > 0) {
									applyImpulse(second, first, partA);
									return;
								}
								if (isKindNineteen(els3.kind)) els3.contact = false;
								if (isKindNineteen(els4.kind)) els4.contact = false;
								cursorOldX = first;
								cursorOldY = second;
								bounce(first, second, partB.posX - partA.posX, partB.posY - partA.posY);
							}
							// A part with no leader counts as its own leader. The first pair of
							// same-type combatant leaders is kept for the chain count after the
							// loops.
							Sprite2 leaderA = partA.leader != null ? partA.leader : partA;
							Sprite2 leaderB = partB.leader != null ? partB.leader : partB;
							if (!found && leaderA.isCombatant() && leaderA.type == leaderB.type) {
								salien1 = partA;
								salien2 = partB;
								found = true;
							} else {
								if (leaderA.type == 7 || leaderA.type == 9 || leaderA.type == 8) {
									Sprite2.clearSelection();
									Sprite2.applyEffect(leaderA, 0, true);
									Sprite2.applyEffect(leaderB, 0, true);
									boostEntity(leaderA.ownerId, 3);
									boostEntity(leaderB.ownerId, 3);
									return;
								}
								if (leaderB.type == 7 || leaderB.type == 9 || leaderB.type == 8) {
									Sprite2.clearSelection();
									Sprite2.applyEffect(leaderB, 0, true);
									Sprite2.applyEffect(leaderA, 0, true);
									boostEntity(leaderA.ownerId, 3);
									boostEntity(leaderB.ownerId, 3);
									return;
								}
							}
						}
					}
				}
			}
		}
		// The two connected counts are added together. If the total is 3 or more, both owners are
		// boosted by total minus 2; for example, 2 + 2 gives a boost of 2.
		if (found) {
			Sprite2.clearSelection();
			int connected = countConnectedFrom(salien1, 1) + countConnectedFrom(salien2, 1);
			if (connected >= 3) {
				Sprite2.raiseAlarm(connected);
				boostEntity(salien1.ownerId, connected - 2);
				boostEntity(salien2.ownerId, connected - 2);
			}
		}
	}

	/**
	 * a0..a1 and b0..b1 are x ranges and a2..a3 and b2..b3 are y ranges. Edges count as overlap,
	 * so boxes that only touch return true. A point test passes the same value as both ends.
	 */
	private static boolean boxesOverlap(int a0, int a1, int a2, int a3, int b0, int b1, int b2, int b3) {
		if (!(a1 < b0) && !(a0 > b1)) {
			if (a3 < b2) return false;
			if (a2 > b3) return false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes the angle from the hit part's tile to the source actor and turns it by dst.drag,
	 * wrapping within 0..0x400. It then maps the angle into one of six sectors 170 wide, with
	 * sector 0 centred on 0. For example, 200 becomes (285/170)%6 = 1, and 1000 becomes 6%6 = 0.
	 */
	private static void applyImpulse(int from, int to, Sprite2 hit) {
		Actor src = entities[from];
		Actor dst = entities[to];
		int xa = src.x >> 16;
		int ya = src.y >> 16;
		int xb = hit.tileX;
		int yb = hit.tileY;
		int angle = angle(ya - yb, xa - xb);
		if (dst.angle != 0) {
			angle -= (dst.angle << 2) / 360;
			if (angle < 0) angle += 0x400;
		}
		int seg = (angle + 85) / 170 % 6;
		Sprite2 fx = Sprite2.spawn();
		fx.startDeath();
		placeNear(fx, hit, seg);
		shiftLane(from, false);
		dst.prevCount = dst.memberCount;
	}

	/**
	 * The response depends on kind. bounce calls this for both lanes with opposite vectors, so the
	 * two are pushed apart.
	 */
	private static void pushEntity(int lane, int dx, int dy) {
		Actor els = entities[lane];
		if (els.kind == KIND_NORMAL) {
			int angle = angle(dy, dx);
			int sin = sin2(angle);
			int cos = cos2(angle);
			int vx, vy;
			// A normal actor gets twice the unit direction, or eight times it with a half-unit
			// spin when it has no neighbours and fastStart is set. nudgeLane receives the actor's
			// last step minus that vector.
			if (els.slotCount != 0 || !els.needsPull) {
				vx = cos << 1;
				vy = sin << 1;
			} else {
				vx = cos << 3;
				vy = sin << 3;
				els.spin = BaseCanvas.toFixed(vx > 0 ? 1 : -1) >> 1;
			}
			els.velX = 0;
			els.velY = 0;
			nudgeLane(lane, els.x - els.prevX - vx, els.y - els.prevY - vy);
		} else if (els.kind == KIND_PAIR_BEAM) {
			// Both beam partners undo their last vertical step and stop, which keeps the pair
			// level.
			els.y -= els.velY;
			els.prevY = els.y;
			els.velY = 0;
			Actor partner = entities[els.target];
			partner.y -= partner.velY;
			partner.prevY = partner.y;
			partner.velY = 0;
		} else if (els.kind == KIND_HOOK || els.kind == KIND_CHARGER || els.kind == KIND_SENTRY) {
			setUnitReady(els);
		} else if (els.kind == KIND_BOMBER) {
			setUnitReady(els);
		} else if (isSpecialKind(els.kind) || els.kind == KIND_KAMIKAZE) {
			int angle = angle(dy, dx);
			int sin = sin2(angle);
			int cos = cos2(angle);
			// Spin is halved, and its sign is flipped when cos <= 0. Velocity is set against the
			// push direction, scaled by the integer part of strength.
			els.spin = (cos > 0 ? els.spin : -els.spin) >> 1;
			els.velX = -(cos * (els.strength >> 16));
			els.velY = -(sin * (els.strength >> 16));
			updateLaneSpeed(lane);
		}
	}

	/**
	 * A sweeper exchanges angular velocity only when the spin difference points toward the other
	 * lane. Its impulse has the form -2·diff / (1/count1 + 1/count2), shared out by partCount, so
	 * both part counts must be nonzero.
	 */
	private static void bounce(int a, int b, int dx, int dy) {
		if (isTimerRunning()) return;
		Actor lane1 = entities[a];
		Actor lane2 = entities[b];
		if (lane1.kind == KIND_SWEEPER) {
			short count1 = lane1.memberCount;
			short count2 = lane2.memberCount;
			int diff = lane1.spin - lane2.spin;
			if (diff < 0 && lane1.x < lane2.x || diff > 0 && lane1.x > lane2.x) {
				int impulse = BaseCanvas.divFixed(-BaseCanvas.mulFixed(BaseCanvas.TRIG_SCALE << 1, diff),
					BaseCanvas.TRIG_SCALE / count1 + BaseCanvas.TRIG_SCALE / count2);
				lane1.spin += impulse / count1;
				lane2.spin -= impulse / count2;
				clampAngle(lane1);
				clampAngle(lane2);
			}
		} else if (!isSpecialKind(lane1.kind) && !isSpecialKind(lane2.kind) && lane1.kind != KIND_KAMIKAZE && lane2.kind != KIND_KAMIKAZE) {
			pushEntity(a, dx, dy);
			pushEntity(b, -dx, -dy);
		} else {
			// shared is a quarter of the two strengths combined. With 100 and 20 it is 30, so when
			// both lanes are special the weaker one rises to 30 and the stronger keeps 100.
			int shared = lane1.strength + lane2.strength >> 2;
			if ((isSpecialKind(lane2.kind) || lane2.kind == KIND_KAMIKAZE)
					&& (isSpecialKind(lane1.kind) || lane1.kind == KIND_KAMIKAZE)) {
				updateLaneSpeed(a);
				updateLaneSpeed(b);
				if (shared > lane1.strength) {
					lane1.strength = shared;
				}
				if (shared > lane2.strength) {
					lane2.strength = shared;
				}
			} else if (isSpecialKind(lane1.kind) || lane1.kind == KIND_KAMIKAZE) {
				// half is read before updateLaneSpeed runs, so the halving is based on the
				// strength from before that update.
				int half = lane1.strength >> 1;
				updateLaneSpeed(a);
				lane1.strength = half;
			} else if (isSpecialKind(lane2.kind) || lane2.kind == KIND_KAMIKAZE) {
				int half = lane2.strength >> 1;
				updateLaneSpeed(b);
				lane2.strength = half;
			}
			pushEntity(a, dx, dy);
			pushEntity(b, -dx, -dy);
		}
	}

	/**
	 * Turns (vx, vy) into a 16.16 unit vector and adds 105 times it to the velocity. Afterwards
	 * strength is capped at 105 along dirX/dirY. A zero vector returns early. The magnitude is
	 * taken at 8 bits lower precision and then shifted back.
	 */
	public static final void steer(int index, int vx, int vy) {
		if (isTimerRunning()) return;
		Actor els = entities[index];
		if (isSpecialKind(els.kind) || els.kind == KIND_KAMIKAZE) {
			int speed = BaseCanvas.hypotFixed(vx >> 8, vy >> 8) << 8;
			if (speed == 0) return;
			// Rounded division: (2q + 1) >> 1. With vx = 3<<16 and vy = 4<<16, speed is 5<<16, and
			// fx = (78643 + 1) >> 1 = 39322.
			int fx = (int)((((long)vx << 16) << 1) / speed + 1L) >> 1;
			int fy = (int)((((long)vy << 16) << 1) / speed + 1L) >> 1;
			els.velX += fx * 105;
			els.velY += fy * 105;
			updateLaneSpeed(index);
			if (els.strength > 105) {
				els.strength = 105;
				els.velX = els.dirX * 105;
				els.velY = els.dirY * 105;
			}
		}
	}

	public static final void boostEntity(int index, int k) {
		if (isTimerRunning()) return;
		Actor els = entities[index];
		if (els.kind != KIND_MISSILE_BOOST) return;
		// Only the sign of k matters: any positive k sets the speed to the same table value along
		// the current direction.
		if (k > 0) {
			short speedBoost = getSpriteCoord(63, 36, 5);
			els.velX = els.dirX * speedBoost;
			els.velY = els.dirY * speedBoost;
			els.strength = speedBoost;
		}
	}

	public static final void applyPull(int index, int tx, int ty, int dx, int dy) {
		if (isTimerRunning()) return;
		Actor els = entities[index];
		// For a kamikaze, the first call arms a 3000 cooldown. A second call while the cooldown is
		// still running clears it and sets usedSpecial, after which no more toggles happen.
		if (els.kind == KIND_KAMIKAZE && !els.waiting) {
			if (els.countdown > 0) {
				els.countdown = 0;
				els.waiting = true;
				Sprite.setAnimationMode(els.sprite, 58, 20);
			} else {
				els.countdown = 3000;
				Sprite.setAnimationMode(els.sprite, 57, 20);
			}
		}
		if (isSpecialKind(els.kind) || els.kind == KIND_KAMIKAZE) {
			int cgx = 0;
			int cgy = 0;
			for (int i = 0; i < els.memberCount; i++) {
				Sprite2 part = els.members[i];
				cgx += part.posX;
				cgy += part.posY;
			}
			// Uses the centroid of the parts, so partCount must be positive here.
			cgx /= els.memberCount;
			cgy /= els.memberCount;
			int gx = tx - cgx;
			int gy = ty - cgy;
			int entityAngle = BaseCanvas.atan2Angle((gx >> 16) - 1, gy >> 16);
			int impactAngle = BaseCanvas.atan2Angle(gx + (dx / 16) >> 16, gy + (dy / 16) >> 16);
			int rel = wrapDelta(impactAngle, entityAngle);
			// Squared pixel distance from the centroid, with a floor of 128 so that pulls near the
			// centre still turn the actor.
			int dist = (gx >> 16) * (gx >> 16) + (gy >> 16) * (gy >> 16);
			if (dist < 128) {
				dist = 128;
			}
			// Evaluated left to right, so the division happens before multiplying by dist. Larger
			// screens weaken the torque.
			int force = rel * 0x168 * 0xF0 / (BaseCanvas.getScreenWidth() * BaseCanvas.getScreenWidth() + getScreenHeight() * getScreenHeight()) * dist;
			els.spin += force;
			clampAngle(els);
			els.velX += dx >> 3;
			els.velY += dy >> 3;
			updateLaneSpeed(index);
			// After updateLaneSpeed has refreshed dirX/dirY, the speed is reset to a fixed 60
			// along the new direction.
			els.velX = els.dirX * 60;
			els.velY = els.dirY * 60;
		} else if (els.kind == KIND_ARC_LASER || els.kind == KIND_PIERCING) {
			int sprIdx = tx - els.x;
			int sprIdy = ty - els.y;
			int baseAngle = BaseCanvas.atan2Angle(sprIdx >> 8, sprIdy >> 8);
			int rel = wrapDelta(BaseCanvas.atan2Angle(sprIdx + (dx / 16) >> 8, sprIdy + (dy / 16) >> 8), baseAngle);
			int cellX = sprIdx >> 16;
			int cellY = sprIdy >> 16;
			int dist = cellX * cellX + cellY * cellY;
			int torque = rel * 0x168 * 0xA0 / (BaseCanvas.getScreenWidth() * BaseCanvas.getScreenWidth() + anchorY2 * anchorY2) * dist;
			// Torque is clamped to ±25000; the sweeper branch below clamps to ±20000.
			if ((torque < 0 ? -torque : torque) > 25000) torque = (torque < 0 ? -1 : 1) * 25000;
			els.spin += torque;
			clampAngle(els);
			if (els.kind == KIND_PIERCING) {
				els.velX += dx * 3 / 8;
				els.velY += dy * 3 / 8;
			}
		} else if (els.kind == KIND_SWEEPER) {
			int torque = (dx >> 8) * 3 / 8;
			if ((torque < 0 ? -torque : torque) > 20000) torque = (torque < 0 ? -1 : 1) * 20000;
			els.spin -= torque;
			clampAngle(els);
		}
	}

	/**
	 * Returns a - b wrapped once into about ±ANGLE_SCALE/2. For example, 0.9 turn minus 0.1 turn
	 * gives -0.2 turn. A single correction assumes both inputs lie within one turn.
	 */
	public static final int wrapDelta(int a, int b) {
		int delta = a - b;
		if (delta > BaseCanvas.ANGLE_SCALE >> 1) {
			delta -= BaseCanvas.ANGLE_SCALE;
		} else if (delta < -(BaseCanvas.ANGLE_SCALE >> 1)) {
			delta += BaseCanvas.ANGLE_SCALE;
		}
		return delta;
	}

	private static boolean redrawAll;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static boolean fullRepaint;
	private static byte[] layerData;
	private static long lastTime;
	private static int ammo;
	static short[][][] coordTable;
	private static int[] tileValues;
	public static int activeGroup;
	public static int hitUnitIndex;
	public static int hitPartIndex;
	private static byte[] textureData;
	private static byte[] normalData;
	private static byte[] specularData;
	private static int cursorSeed;
	private static int focusIndex;
	private static int fallbackKind;
	public static boolean autoPlay;


	/**
	 * Scans entities[0..enemyCount) and checks only kind 0 units that still have members. The hit
	 * point sits 1966080 (30<<16) above the unit, and a hit needs a Manhattan distance under
	 * 983040 (15<<16). Each slot p is tested at an extra slotOffsets[p]*8 pixels. The first match
	 * sets hitUnitIndex, and it sets hitPartIndex to the slot, or to -1 when the body was hit.
	 */
	public static final boolean hitTestUnits(int x, int y) {
		Actor unit;
		for (int i = 0; i < enemyCount; i++) {
			if ((unit = entities[i]).memberCount <= 0 || unit.kind != 0) {
				continue;
			}

			if (Sprite2.manhattan(x, y, unit.x, unit.y - 1966080) < 983040) {
				hitUnitIndex = i;
				hitPartIndex = -1;
				return true;
			}

			for (int p = 0; p < unit.slotCount; p++) {
				if (Sprite2.manhattan(x, y, unit.x + unit.slotKeys[p] * 524288, unit.y - 1966080) < 983040) {
					hitUnitIndex = i;
					hitPartIndex = p;
					return true;
				}
			}
		}

		return false;
	}

	private static void advanceUnit(Actor unit) {
		unit.moveFlag += elapsedMillis;
		// The shake amplitude grows with elapsed time. For example, elapsed 20000 gives 1 +
		// 160000/160000 = 2, and elapsed 40000 gives 3. Subtracting t>>1 roughly centres the
		// jitter on the true position.
		int t = 1 + (unit.moveFlag << 3) / 160000;

		// The sprite shakes harder the longer the unit has been advancing
		Sprite.setPosition(unit.sprite, (unit.x >> 16) + randomRange(0, t) - (t >> 1), (unit.y >> 16) + randomRange(0, t + 1) - (t >> 1));

		// Before 20000 units of accumulated time, the unit only shakes. Once past that, every call
		// runs the member pass below.
		if (unit.moveFlag < 20000) {
			return;
		}

		boolean deployed = false;

		unit.leftExtent = 0;
		unit.rightExtent = 0;
		unit.topExtent = 0;
		unit.bottomExtent = 0;

		for (int m = unit.memberCount - 1; m >= 0; m--) {
			int x = unit.members[m].posX;

			switch (unit.kind) {
				case 4:
				case 16:
				case 15:
					if ((unit.members[m].flags & 0x4000) != 0) {
						break;
					}

					// A member stays put if it is inside [laneMin, laneMax] and lacks flag
					// 0x200000. It also stays put if it has 0x4000. Otherwise it is flagged 0x200
					// in both words and moved.
					if (x >= Sprite2.leftLimit && x <= Sprite2.rightLimit && (unit.members[m].flags & 0x200000) == 0) {
						break;
					}

					unit.members[m].flags |= 0x200;
					unit.members[m].extraFlags |= 0x200;

					Sprite2.applyEffect(unit.members[m], 0, false);
					deployed = true;
					break;

				default:
					break;
			}
		}

		// If any member was moved, debug mode switches to transition 8. Otherwise it costs 1000
		// points and bumps activeGroup, and this happens once per call, not once per member.
		if (deployed) {
			if (debugMode) {
				setTransition(8);
			} else {
				activeGroup++;
				addScore(-1000, 3);
			}
		}
	}

	private static void setUnitReady(Actor unit) {
		// For kind 16, every kind 16 entity with the same groupId is marked pending as well,
		// including this unit again.
		unit.skipFrame = true;

		if (unit.kind != 16) {
			return;
		}

		for (int i = 0; i < enemyCount; i++) {
			if (entities[i].kind == 16 && entities[i].target == unit.target) {
				entities[i].skipFrame = true;
			}
		}
	}

	public static final boolean isSpecialKind(int kind) {
		return (kind == 13) || (kind == 19);
	}

	private static boolean isKindNineteen(int k) {
		return k == 19;
	}

	// Reads the lookup triples from resource "/33"
	private static void loadTables2() {
		try {
			selectResource("/33");
			// The resource holds an int count followed by count interleaved byte triples, read
			// into three parallel arrays. Any read error is swallowed, and aiMode is reset to -1
			// either way.
			byte[] data = readBytes(0);
			closeResource();

			readPos = 0;
			int len = readInt(data);
			normalData = new byte[len];
			textureData = new byte[len];
			specularData = new byte[len];

			for (int i = 0; i < len; i++) {
				normalData[i] = readByte(data);
				textureData[i] = readByte(data);
				specularData[i] = readByte(data);
			}
		} catch (Exception e) {
		}

		aiMode = -1;
	}

	// Returns the value stored for the given pair, or -1 if there is none
	private static int lookupTypeValue(int type, int id) {
		byte result = -1;

		// This is a linear scan that stops at the first row matching both type and id. A stored
		// negative value does not end the loop, so a later match can replace it.
		for (int i = 0; i < normalData.length && result < 0; i++) {
			if (normalData[i] == type && textureData[i] == id) {
				result = specularData[i];
			}
		}

		return result;
	}

	private static void setState(int s) {
		aiMode = s;
	}

	private static int getState() {
		return aiMode;
	}

	private static void disposeMenu() {
		if (aiMode == -1) {
			return;
		}

		// Only mode 3 has extra teardown, which resets the spawn counter dialogTimer. Every mode
		// frees the panel and returns aiMode to -1.
		switch (aiMode) {
			case 3:
				Sprite.releaseIfNotNull(dialogPanel);
				Sprite.releaseIfNotNull(null);
				dialogTimer = 0;
				break;
			default:
				break;
		}

		Sprite.release(dialogPanel);
		dialogPanel = null;
		aiMode = -1;
	}

	private static void updateState() {
		if (aiMode == -1) {
			return;
		}

		switch (aiMode) {
			case 3:
				// New helpers enter only while fewer than 10 have been spawned, no panel animation
				// is running (cursorSeed 0) and screenId is 9. One helper is sent in whenever none
				// are active.
				if (dialogTimer < 10 && cursorSeed == 0 && screenId == 9) {
					if (aiState == 0) {
						spawnUnit();
					}

					// Once bonusTimer5 reaches activePointer, another helper may join while the
					// active count aiState is below the table limit. activePointer then moves on
					// by aiTimer, which spaces out the extra spawns.
					if (bonusTimer5 != 0 && bonusTimer5 >= activePointer) {
						short max = getSpriteCoord(63, 1, 5);

						if (aiState < max) {
							spawnUnit();
						}

						activePointer += aiTimer;
					}
				}

				// Only entities 0..3 act as helper units here, and null entries are skipped.
				for (int i = 0; i < 4; i++) {
					Actor e = entities[i];
					int j = i;

					if (e != null) {
						switch (e.phase) {
							case 1:
								e.x += getScaled(chaseDx) << 8;
								e.y += getScaled(chaseDy) << 8;

								// cursorOldX and cursorOldY hold a pending pair of entity indices.
								// When this entity is one of them, the other is pushed by a
								// quarter of their pixel offset, and the pair is then cleared so
								// the push happens once. For example, left x 100 and right x 140
								// give dx 40, which becomes a push of 10<<16.
								if ((cursorOldX == j && cursorOldY >= 0)
										|| (cursorOldY == j && cursorOldX >= 0)) {
									Actor left = entities[cursorOldX];
									Actor right = entities[cursorOldY];

									if (left != null && right != null) {
										int dx = (right.x >> 16) - (left.x >> 16);
										int dy = (right.y >> 16) - (left.y >> 16);
										int idx;

										if (cursorOldX == j) {
											idx = cursorOldY;
										} else {
											idx = cursorOldX;
											dx = -dx;
											dy = -dy;
										}

										moveLane(idx, 0, 0, (dx >> 2) << 16, (dy >> 2) << 16);
										cursorOldX = -1;
										cursorOldY = -1;
									}
								}

								if (cursorSeed == 1) {
									Sprite.setPosition(dialogPanel, e.x >> 16, (e.y >> 16) - 12);

									// The panel rides 12 pixels above the helper until the helper
									// is between a quarter of the screen and 26 pixels from the
									// right edge. It is then released into state 2, starting from
									// its current pixel position kept in 16.16.
									if (e.x >> 16 > (getScreenWidth() >> 2)
											&& e.x >> 16 < getScreenWidth() - 26) {
										e.phase = 2;
										cursorSeed = 2;
										aiSpeed = dialogPanel.x << 16;
										aiAggression = dialogPanel.y << 16;
										moveLane(j, 0, 0, 70 << 16, 20 << 16);
									}
								}
								break;

							case 2:
								if (cursorSeed < 3 && screenId <= 9) {
									// A helper in phase 2 sinks by aiTargetY each step while
									// cursorSeed is below 3 and screenId is at most 9.
									e.y += getScaled(aiTargetY) << 8;
								}

								// When the helper is no longer armed, it becomes kind 13. It
								// spawns one sprite for each quadruple in extraShapes[idx], read
								// as x, y, type and flags, and then parks through resetUnit.
								if (!e.active) {
									int idx = j;
									entities[idx].kind = 13;

									for (int k = 0; k < extraShapes[idx].length >> 2; k++) {
										Sprite2 ns = Sprite2.spawn();
										int nx = extraShapes[idx][k << 2];
										int ny = extraShapes[idx][(k << 2) + 1];

										ns.type = extraShapes[idx][(k << 2) + 2];
										ns.flags |= extraShapes[idx][(k << 2) + 3];

										addBubble(ns, idx, nx, ny);
										ns.flags |= 0x400000;
										ns.syncPosition();
										ns.updateGridCell();
									}

									entities[idx].anchor.flags |= 4;
									entities[idx].skipFrame = false;
									resetUnit(idx);
								}
								break;
							default:
								break;
						}
					}
				}

				switch (cursorSeed) {
					case 0:
						break;

					case 2:
						// State 2 drifts the panel right and up until it leaves the top or passes
						// 20 pixels beyond the right edge. It then frees the panel for the next
						// spawn.
						aiSpeed += getScaled(40) << 8;
						aiAggression += getScaled(-60) << 8;
						Sprite.setPosition(dialogPanel, aiSpeed >> 16, aiAggression >> 16);

						if (dialogPanel.y < 0 || dialogPanel.x > getScreenWidth() + 20) {
							cursorSeed = 0;
						}
						break;

					case 3:
						// State 3 eases the panel toward (64,200) by a step scaled from the
						// remaining distance. It settles into state 4 once both gaps are under 10
						// pixels.
						int dx = 64 - dialogPanel.x;
						int dy = 200 - dialogPanel.y;

						aiSpeed += getScaled(dx) << 8;
						aiAggression += getScaled(dy) << 8;
						Sprite.setPosition(dialogPanel, aiSpeed >> 16, aiAggression >> 16);

						if (absInt(dx) < 10 && absInt(dy) < 10) {
							cursorSeed = 4;
						}
						break;

					case 4:
						break;

					case 5:
						// State 5 drops the panel with speed 2*(y-200), clamped to at least 100.
						// For example, y 100 gives -200, which is clamped to 100. At y 147 or
						// below on screen, it stops and queues command 69.
						int v = (147 - dialogPanel.y + 53) * -2;

						if (v < 100) {
							v = 100;
						}

						aiAggression += getScaled(v) << 8;
						Sprite.setPosition(dialogPanel, aiSpeed >> 16, aiAggression >> 16);

						if (dialogPanel.y >= 147) {
							cursorSeed = 4;
							queueCommand(69);
						}
						break;
				}
				break;
			default:
				break;
		}
	}

	// Deflects a sprite that hits the active dialog panel
	public static final void handleSpriteCollision(Sprite2 s) {
		if (aiMode == -1 || aiMode == 3) {
			return;
		}

		// The bounds of the current animation frame are relative to the sprite, so they are
		// shifted by the panel's position before the overlap test.
		dialogPanel.anim.getSequence().getFrameRect(dialogPanel.anim.getTrack(), dialogPanel.anim.getPosition(), barRect, 0);
		barRect[0] += Sprite.getX(dialogPanel);
		barRect[1] += Sprite.getY(dialogPanel);

		if (s.overlaps(barRect[0], barRect[1], barRect[2], barRect[3])) {
			s.ownerId = -2;
			// On a hit, the sprite's horizontal speed is halved and reversed (velX 6 becomes -3),
			// its vertical speed is zeroed, and the sprite is reassigned to owner -2.
			s.velX >>= 1;
			s.velX = -s.velX;
			s.velY = 0;
			s.flags |= 0x80000;
		}
	}

	private static void beginSpecialPhase() {
		if (aiMode == -1) {
			return;
		}

		switch (aiMode) {
			case 3:
				Sprite.setAnimationMode(dialogPanel, 12, 20);
				queueCommand(50);
				// Entering state 5 starts the panel's fall handled in updateState.
				cursorSeed = 5;
				break;
			default:
				break;
		}
	}

	private static void resetUnit(int i) {
		Actor unit;

		(unit = entities[i]).y = 28 << 16;
		// Each helper parks off the left edge at its own distance. For example, index 2 sits at x
		// -900.
		unit.x = (-300 - i * 300) << 16;

		Sprite.setPosition(unit.sprite, -300 - i * 300, 140);

		unit.phase = 0;
		unit.active = false;

		// aiState counts active helpers and never drops below 0 here.
		if (aiState > 0) {
			aiState--;
		}
	}

	private static void spawnUnit() {
		Actor[] idle = new Actor[4];
		int i = 0;

		// Picks at random among the first four entities that are idle (phase 0), and returns if
		// none are idle.
		for (int j = 0; j < 4; j++) {
			Actor e;

			if ((e = entities[j]) != null && e.phase == 0) {
				idle[i++] = e;
			}
		}

		Actor e = i == 0 ? null : idle[randomRange(0, i)];

		if (e == null) {
			return;
		}

		if (dialogPanel != null) {
			Sprite.setPosition(dialogPanel, aiSpeed >> 16, aiAggression >> 16);
		}

		// The helper enters from x -50 armed. The panel goes into state 1 so it follows this
		// helper, and both the active count and the total spawn count rise.
		e.x = -50 << 16;
		e.phase = 1;
		e.active = true;
		cursorSeed = 1;
		aiState++;
		dialogTimer++;
	}

	private static void releaseAll() {
		Sprite.release(carrierSprite);
		carrierSprite = null;
		Sprite.release(cargoSprite);
		cargoSprite = null;

		for (int i = 0; i < 5; i++) {
			Sprite.release(cursorSprites[i]);
			cursorSprites[i] = null;
			Sprite.release(altSprites[i]);
			altSprites[i] = null;
			actors[i] = null;
			hitboxLeft[i] = 0;
		}
	}

	public static final void checkDropCollision(Sprite2 s) {
		Sprite2 target = s;
		Sprite2 spr = target;
		int i;

		// The drop zone is a 20x10 box centred on (carrierX, carrierY). Catching a sprite here fires the
		// icon's drop, takes the sprite away and awards points plus ammo.
		if (carrierState != 0 && spr.overlaps(carrierX - 10, carrierY - 5, 20, 10)) {
			Sprite.setAnimationMode(carrierSprite, carrierFromLeft ? 3 : 2, 30);
			Sprite.setTarget(carrierSprite, carrierFromLeft ? 1 : 0);

			finalizeTarget();

			Sprite2.applyEffect(spr, 0, false);
			queueCommand(45);
			playSound(40, 1, false, false);
			addScore(getSpriteCoord(63, 10, 5), 0);

			spr.extraFlags |= 0x8000;

			ammo++;
			bonusTimer++;
			goalCount++;
		}

		Sprite2 dropped = s;

		// The same sprite is also tested against each of the five active slot boxes, so one call
		// can score more than once.
		for (i = 0; i < 5; i++) {
			spr = dropped;

			if (hitboxLeft[i] != 0 && spr.overlaps(curX[i] - 10, curY[i] - 5, 20, 10)) {
				setUnitIdle(i, true);

				Sprite2.applyEffect(spr, 0, false);
				addScore(getSpriteCoord(63, 10, 5), 0);
				playSound(40, 1, false, false);
				spr.extraFlags |= 0x8000;

				bonusTimer++;
				goalCount++;
			}
		}
	}

	private static boolean canTarget(Sprite2 sprite, int slot) {
		// Type 39 and leader sprites are never targets. Any other sprite qualifies when the slot
		// is in range and empty, the sprite can reach it and the owner is not -1.
		if (sprite.type == 39 || Sprite2.isLeaderType(sprite)) {
			return false;
		}

		return sprite.ownerId != -1 && slot > -1 && sprite.slots[slot] == null
				&& sprite.canReach(slot, false);
	}

	private static void pickTarget() {
		// While an icon cycle is running, this only counts idle calls.
		if (isTargeting()) {
			carrierQueue++;
			return;
		}

		carrierTarget = null;

		Sprite2[] candidates = Sprite2.spare;
		int count = 0;

		search:
		{
			for (int n = 0; n < Sprite2.count; n++) {
				Sprite2 s = Sprite2.units[n];

				// Slots 1, 2, 3 and 0 always count. Slots 4 and 5 count only when the owner is a
				// real entity whose advancePending is nonzero.
				if (canTarget(s, 1)
						|| canTarget(s, 2)
						|| canTarget(s, 3)
						|| canTarget(s, 0)) {
					candidates[count] = s;
				} else {
					if ((s.ownerId < 0 || entities[s.ownerId].angle == 0)
							|| (!canTarget(s, 4) && !canTarget(s, 5))) {
						continue;
					}

					candidates[count] = s;
				}

				count++;
			}

			if (count > 0) {
				carrierTarget = candidates[nextRandom(count)];

				// tempList is a shared buffer, so it is cleared after the pick.
				for (int i = 0; i < candidates.length; i++) {
					candidates[i] = null;
				}

				// Tries slots in the order 1, 2, 3, 4, 5, 0. If none fits, carrierSlot is left at
				// 0.
				for (int i = 0; i < 6; i++) {
					carrierSlot = (i + 1) % 6;

					if (canTarget(carrierTarget, carrierSlot)) {
						break;
					}
				}

				// An alert uses spawnType unless it is negative or 28. A running swap cooldown forces
				// 0x28. Otherwise the kind is weighted random, and a roll of 0x28 is replaced by
				// fallbackKind.
				if (Sprite2.alertFlag) {
					carrierType = Sprite2.lastType >= 0 && Sprite2.lastType != 28
							? Sprite2.lastType
							: pickWeightedRandom();
				} else if (swapCooldown > 0) {
					carrierType = 0x28;
				} else if ((carrierType = pickWeightedRandom()) == 0x28) {
					carrierType = fallbackKind;
				}

				break search;
			}

			return;
		}

		carrierFromLeft = Sprite2.exitSide == 3;
		// The icon starts 50 pixels off-screen, on the left when carrierFromLeft and on the right
		// otherwise, at half the screen height.
		carrierOriginX = carrierFromLeft ? -50 : getScreenWidth() + 50;
		carrierOriginY = getScreenHeight() >> 1;

		int px = carrierTarget.posX;
		px = px + Sprite2.getOffsetX(carrierSlot) * 524288;
		// Because + binds tighter than >>, the whole 16.16 sum is turned into pixels. It is posX
		// plus offsetX*8 plus offsetY*3.5.
		px = px + Sprite2.getOffsetY(carrierSlot) * 229376 >> 16;
		int distTicks = carrierOriginX - px < 0 ? -(carrierOriginX - px) : carrierOriginX - px;

		// The travel time comes from the horizontal pixel distance. For example, 192 pixels gives
		// 192*1000/16/12 = 1000. It is forced to at least 1.
		carrierTime = carrierDuration = (distTicks * 1000 / 16 / 12);

		if (carrierDuration == 0) {
			carrierDuration = 1;
			carrierTime = 1;
		}

		carrierState = 1;

		Sprite.setAnimationMode(carrierSprite, carrierFromLeft ? 1 : 0, 20);
		Sprite.setPosition(carrierSprite, carrierOriginX, carrierOriginY);
		Sprite.setEnabled(carrierSprite, true);

		Sprite.setAnimationMode(cargoSprite, carrierType, 20);
		Sprite.setEnabled(cargoSprite, true);
	}

	private static void finalizeTarget() {
		// This acts only while aiming (carrierState 1), and moves the cycle to the dropped state 3.
		if (carrierState != 1) {
			return;
		}

		carrierState = 3;
		carrierTargetX = carrierX;
		carrierTargetY = carrierY;
		// The exit side is the opposite of the entry side chosen in pickTarget.
		carrierOriginX = !carrierFromLeft ? -50 : getScreenWidth() + 50;
		carrierOriginY = getScreenHeight() >> 1;

		int distTicks = carrierX - carrierOriginX < 0 ? -(carrierX - carrierOriginX) : carrierX - carrierOriginX;

		carrierTime = carrierDuration = (distTicks * 1000 / 16 / 12);

		// The dropped item is a motionless sprite of carrierType at the camera point, owned by -2
		// and carrying a pinned animated effect.
		Sprite2 p = Sprite2.spawn();

		p.type = carrierType;
		p.ownerId = -2;
		p.velX = 0;
		p.velY = 0;

		p.moveToTile(carrierX, carrierY);

		p.flags |= 0x80000;

		Sprite.setAnimationMode(carrierSprite, carrierFromLeft ? 6 : 5, 20);
		Sprite.setEnabled(cargoSprite, false);

		p.effect = Sprite.spawnAnimationDefault(sprites[28], 0, p.tileX, p.tileY, p.type, 100, 20, 10);

		Sprite.setForeground(p.effect);
	}

	private static boolean isTargeting() {
		return carrierState != 0;
	}

	private static void resetSlot(int i) {
		hitboxLeft[i] = 0;

		Sprite.release(cursorSprites[i]);
		Sprite.release(altSprites[i]);

		// Rebuilds both sprites for slot i hidden, resets its counter to 2000 and empties the
		// slot's target.
		cursorSprites[i] = Sprite.spawnAnimationDefault(sprites[27], 0, 0, 0, 6, 400, 20, 2);
		Sprite.setEnabled(cursorSprites[i], false);
		Sprite.setForeground(cursorSprites[i]);

		altSprites[i] = Sprite.spawnAnimationDefault(sprites[28], 0, 0, 0, 0, 399, 20, 2);
		Sprite.setEnabled(altSprites[i], false);

		menuCounts[i] = 2000;
		actors[i] = null;

		for (int j = 0; j < Sprite2.spare.length; j++) {
			Sprite2.spare[j] = null;
		}
	}

	private static boolean pickSlotTarget(int i) {
		boolean ok = false;
		actors[i] = null;

		Sprite2[] candidates = Sprite2.spare;
		int count = 0;

		search:
		{
			for (int n = 0; n < Sprite2.count; n++) {
				Sprite2 s = Sprite2.units[n];

				if (isFreeSlot(s, 1)
						|| isFreeSlot(s, 2)
						|| isFreeSlot(s, 3)
						|| isFreeSlot(s, 0)) {
					candidates[count] = s;
				} else {
					if ((s.ownerId < 0 || entities[s.ownerId].angle == 0)
							|| (!isFreeSlot(s, 4) && !isFreeSlot(s, 5))) {
						continue;
					}

					candidates[count] = s;
				}

				count++;
			}

			// This mirrors pickTarget's candidate rule but uses isFreeSlot. Nothing is chosen
			// while disabled is set. On success it stores the target in actors[i] and the first
			// fitting slot, tried in the order 1..5 then 0, in menuRowsA[i].
			if (count > 0 && !disabled) {
				actors[i] = candidates[nextRandom(count)];

				for (int j = 0; j < candidates.length; j++) {
					candidates[j] = null;
				}

				for (int j = 0; j < 6; j++) {
					menuRowsA[i] = (j + 1) % 6;

					if (isFreeSlot(actors[i], menuRowsA[i])) {
						break;
					}
				}

				ok = true;
				break search;
			}

			return ok;
		}

		return ok;
	}

	private static boolean canPlaceAt(Sprite2 s, int slot, boolean isMine) {
		if (isMine) {
			// For own placements, allBlocked reverses the flag test. When it is set, 0x4000 or
			// 0x10 must be present. When it is clear, both must be absent. In mode 2, both paths
			// also require a nonzero anchorY.
			if (s.ownerId != -1 && slot > -1 && s.slots[slot] == null
					&& ((allBlocked && ((s.flags & 0x4000) != 0 || (s.flags & 0x10) != 0))
					|| (!allBlocked && (s.flags & 0x4000) == 0 && (s.flags & 0x10) == 0))
					&& (gameMode != 2 || s.anchorY != 0) && isValidTile(s.type) && !Sprite2.isLeaderType(s)) {
				return true;
			}
		} else if (s.ownerId != -1 && slot > -1
				&& s.slots[slot] == null && s.canReach(slot, false) && (s.flags & 0x4000) == 0 && (s.flags & 0x10) == 0 && s.isCombatant()) {
			return gameMode != 2 || s.anchorY != 0;
		}

		return false;
	}

	private static boolean isFreeSlot(Sprite2 s, int slot) {
		// This is the canTarget test without the type 39 and leader exclusions.
		if (s.ownerId != -1 && slot > -1 && s.slots[slot] == null && s.canReach(slot, false)) {
			return true;
		}

		return false;
	}

    private static byte[] resourceData;
    private static int[] tempInts;
    private static boolean helpShown;
    private static byte[] levelBytes;
    private static byte[] mapBytes;
    private static byte[] tileBytes;
    private static int boardRows;
    private static byte[] rowBytes;
    private static byte[] colBytes;
    private static byte[] typeBytes;
    private static int bonusTimer4;
    /**
     * Refill count for bonusTimer4 when a queue run ends; bonusStep counts the refills left, and
     * -1 means refill without limit.
     */
    private static int bonusCount4;
    private static int bonusStep;
    private static short[][][] tuningTable;
    private static int[] tileCounts;
    /**
     * Where the unit was last drawn; setUnitIdle and the fly-out legs start from here.
     */
    private static int[] drawX = new int[5];
    private static int[] drawY = new int[5];
    /**
     * Piece beside which the carried piece is dropped, read in states 3 and 4.
     */
    /**
     * Package-private like frameCount, so classes in the same package may replace this array or
     * its elements. The Actor elements of a new array start null.
     */
    static Sprite2[] actors = new Sprite2[5];
    /**
     * Piece each slot aims at and takes; startAttack rejects a pick that another busy slot already
     * holds.
     */
    private static Sprite2[] currentTargets = new Sprite2[5];
    /**
     * Set to the screen's horizontal centre by resetTimers; the panel sprites and effects are
     * placed relative to anchorX2 and anchorY2.
     */
    private static int anchorX2;
    private static int anchorZ;
    /**
     * When this is zero or less, unlocked units enter from the left.
     */
    private static int blinkPhase;
    private static int phaseB;
    /**
     * Percent threshold for chooseAction's special branch; it grows by decisionStep per call while
     * no queue runs and resets to bonusCount5 when the branch fires.
     */
    private static int colorCount;
    private static int bonusCount5;
    private static int decisionStep;
    /**
     * Filled by loadTables from the first record block, with one entry per record shared with
     * keyRows and costCodes.
     */
    private static byte[] keyCols;
    private static byte[] keyRows;
    private static byte[] costCodes;
    /**
     * Records of four ints from loadTables: a byte plus 26, a byte and two shorts.
     */
    private static int[][] blockList;
    /**
     * Records of three ints from loadTables: two bytes and a short plus 26.
     */
    private static int[][] cellList;
    /**
     * Records of four ints from loadTables: two bytes, a byte minus one and a short.
     */
    private static int[][] attackRules;
    private static int branchType;
    /**
     * Rows indexed by levelIndex, five entries each, scanned in gameMode 2 for a value of 7 or
     * more.
     */

    /**
     * Claims the first of five free slots and sends its unit in from off screen toward a randomly
     * chosen candidate piece. It gives up, leaving the slot reset, when no slot is free, there is
     * no candidate, or the pick is already held by another busy slot. The locked argument becomes
     * the slot's cellLocked.
     */
    private static void startAttack(boolean locked) {
        int slot;
        // The loop stops at the first slot whose state is zero; slot reaches 5 when every slot is
        // busy.
        for (slot = 0; slot < 5 && hitboxLeft[slot] != 0; slot++) {}
        if (slot >= 5) {
            return;
        }
        resetSlot(slot);
        currentTargets[slot] = null;
        boolean placed = locked;
        Sprite2[] candidates = Sprite2.spare;
        int count = 0;
        allBlocked = true;
        // allBlocked ends true unless some piece has neither 0x4000 nor 0x10; the loop stops at
        // the first such piece.
        for (int i = 0; i < Sprite2.count; i++) {
            Sprite2 piece = Sprite2.units[i];
            if (allBlocked && (piece.flags & 0x4000) == 0
                    && (piece.flags & 0x10) == 0) {
                allBlocked = false;
                break;
            }
        }
        boolean found = false;
        // A placed slot in aiMode 2 has only one candidate, the active piece with the largest y;
        // pieces at y 0 or less never qualify because topY starts at 0.
        if (placed && aiMode == 2) {
            int topY = 0;
            Sprite2 topPiece = null;
            for (int i = 0; i < Sprite2.count; i++) {
                Sprite2 piece = Sprite2.units[i];
                if (piece.tileY > topY && piece.isCombatant()) {
                    topY = piece.tileY;
                    topPiece = piece;
                }
            }
            if (topPiece != null) {
                candidates[0] = topPiece;
                count++;
            }
        } else {
            // Otherwise a piece is a candidate when canPlaceAt accepts direction 1, 2, 3 or 0;
            // pieces in a lane whose spawnFlag is set may also qualify through direction 4 or 5.
            for (int i = 0; i < Sprite2.count; i++) {
                Sprite2 piece = Sprite2.units[i];
                if (canPlaceAt(piece, 1, placed)
                        || canPlaceAt(piece, 2, placed)
                        || canPlaceAt(piece, 3, placed)
                        || canPlaceAt(piece, 0, placed)) {
                    candidates[count] = piece;
                    count++;
                } else if (piece.ownerId >= 0
                           && entities[piece.ownerId].angle != 0) {
                    if (canPlaceAt(piece, 4, placed)
                            || canPlaceAt(piece, 5, placed)) {
                        candidates[count] = piece;
                        count++;
                    }
                }
            }
        }
        if (count > 0) {
            // The pick is random among count candidates; found falls back to false when another
            // busy slot already aims at the same piece, so two units never chase one piece.
            currentTargets[slot] = candidates[nextRandom(count)];
            found = true;
            for (int j = 0; j < 5; j++) {
                if (hitboxLeft[j] != 0 && slot != j
                        && currentTargets[slot] == currentTargets[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                // The shared Piece.candidateBuffer is emptied so no picked pieces linger in it.
                for (int k = 0; k < candidates.length; k++) {
                    candidates[k] = null;
                }
                menuRowsB[slot] = currentTargets[slot].type;
            }
        }
        if (!found) {
            resetSlot(slot);
            return;
        }
        // Unlocked runs take their side from blinkPhase; locked runs pick the side with
        // randomRange instead.
        cellFilled[slot] = blinkPhase <= 0;
        if (locked) {
            cellFilled[slot] = BaseCanvas.randomRange(0, 2) == 0;
        }
        cellLocked[slot] = locked;
        // The entry point lies 50 past the left or right edge, at half the screen height.
        curX[slot] = cellFilled[slot] ? -50 : BaseCanvas.getScreenWidth() + 50;
        curY[slot] = getScreenHeight() >> 1;
        int dist = curX[slot] - currentTargets[slot].tileX;
        if (dist < 0) {
            dist = -dist;
        }
        // The leg length scales with horizontal distance: a distance of 192 gives 192 * 1000 / 16
        // / 12 = 1000. The floor of 1 keeps hitboxTop usable as a divisor in updateUnit.
        hitboxRight[slot] = hitboxTop[slot] = dist * 1000 / 16 / 12;
        if (hitboxTop[slot] == 0) {
            hitboxTop[slot] = hitboxRight[slot] = 1;
        }
        // State 1 begins. The unit plays animation 6 from the left and 5 from the right, and
        // altSprites gets the target's type but stays hidden until a pickup.
        hitboxLeft[slot] = 1;
        int attackMode = cellFilled[slot] ? 6 : 5;
        Sprite.setAnimationMode(cursorSprites[slot], attackMode, 20);
        Sprite.setPosition(cursorSprites[slot], curX[slot], curY[slot]);
        Sprite.setEnabled(cursorSprites[slot], true);
        Sprite.setAnimationMode(altSprites[slot], menuRowsB[slot], 20);
        Sprite.setPosition(altSprites[slot], curX[slot], curY[slot]);
        Sprite.setEnabled(altSprites[slot], false);
    }

    /**
     * Advances one slot by one frame. It refreshes the leg end for the current state, places both
     * sprites on the eased path and counts the leg down; when the leg runs out, it switches to the
     * next state and sets up the new leg. Free slots are ignored. State 4 has no movement case, so
     * the sprites hold still during the drop.
     */
    private static void updateUnit(int slot) {
        if (hitboxLeft[slot] != 0) {
            int progress = 0;
            switch (hitboxLeft[slot]) {
            // While the target sits in a lane with a negative detachTimer, the leg end follows the
            // target's projected cell, converted from 16.16 fixed point; otherwise the unit is
            // sent away and progress stays 0.
            case 1:
                if (currentTargets[slot].ownerId >= 0
                        && currentTargets[slot].timer < 0) {
                    Sprite2.projectToScreen(
                        currentTargets[slot].ownerId,
                        currentTargets[slot].anchorX,
                        currentTargets[slot].anchorY,
                        true);
                    hitboxOffsetY[slot] = Sprite2.projX >> 16;
                    hitboxWidth[slot] = Sprite2.projY >> 16;
                    progress = hitboxRight[slot];
                } else {
                    setUnitIdle(
                        slot, false);
                }
                // The sin2 index rises from 0 to 256 as the remaining time falls to zero: a full
                // hitboxRight gives 256 - 256 = 0, and half the time left gives 128. A blend of
                // 65536 draws the unit at curX, and a blend of 0 draws it at the far end.
                int blend =
                    65536 - sin2(
                        256 - (progress << 8)
                        / hitboxTop[slot]);
                drawX[slot] =
                    hitboxOffsetY[slot]
                    - ((hitboxOffsetY[slot]
                        - curX[slot])
                       * blend >> 16);
                drawY[slot] =
                    hitboxWidth[slot]
                    - ((hitboxWidth[slot]
                        - curY[slot])
                       * blend >> 16);
                break;
            case 2:
                {
                    // Hovering tracks the target directly while it stays attached in a lane and
                    // carries neither 0x10000 nor 0x2000000; otherwise the unit leaves.
                    if (currentTargets[slot].ownerId >= 0
                            && currentTargets[slot].timer < 0
                            && (currentTargets[slot].flags & 0x10000) == 0
                            && (currentTargets[slot].flags & 0x2000000) == 0) {
                        hitboxOffsetY[slot] = currentTargets[slot].tileX;
                        hitboxWidth[slot] = currentTargets[slot].tileY;
                        drawX[slot] = currentTargets[slot].tileX;
                        drawY[slot] = currentTargets[slot].tileY;
                    } else {
                        setUnitIdle(
                            slot, false);
                    }
                    break;
                }
            case 3:
                // Carrying stays valid only while the actor is attached in a lane, the cell in
                // direction menuRowsA is empty and the slot is unlocked; the leg end is that
                // neighbouring cell projected to screen.
                if (actors[slot].ownerId >= 0
                        && actors[slot].timer < 0
                        && actors[slot].slots[menuRowsA[slot]] == null
                        && !cellLocked[slot]) {
                    Sprite2.projectToScreen(
                        actors[slot].ownerId,
                        actors[slot].anchorX
                        + Sprite2.getOffsetX(
                            menuRowsA[slot]),
                        actors[slot].anchorY
                        + Sprite2.getOffsetY(
                            menuRowsA[slot]),
                        true);
                    hitboxOffsetY[slot] =
                        Sprite2.projX >> 16;
                    hitboxWidth[slot] =
                        Sprite2.projY >> 16;
                    progress =
                        hitboxRight[slot];
                } else {
                    setUnitIdle(
                        slot, false);
                }
                int r2 =
                    65536 - sin2(
                        256 - (progress << 8)
                        / hitboxTop[slot]);
                drawX[slot] =
                    hitboxOffsetY[slot]
                    - ((hitboxOffsetY[slot]
                        - curX[slot])
                       * r2 >> 16);
                drawY[slot] =
                    hitboxWidth[slot]
                    - ((hitboxWidth[slot]
                        - curY[slot])
                       * r2 >> 16);
                break;
            case 5:
                // The fly-out uses elapsed time, so the index starts at 256 and falls to 0, moving
                // the unit from hitboxOffsetY toward the off-screen curX.
                int r3 =
                    65536 - sin2(
                        256 - ((hitboxTop[
                                    slot]
                                - hitboxRight[
                                    slot])
                               << 8)
                        / hitboxTop[slot]);
                drawX[slot] =
                    hitboxOffsetY[slot]
                    - ((hitboxOffsetY[slot]
                        - curX[slot])
                       * r3 >> 16);
                drawY[slot] =
                    hitboxWidth[slot]
                    - ((hitboxWidth[slot]
                        - curY[slot])
                       * r3 >> 16);
                break;
            }
            // Both sprites share one position, so a carried piece moves with its unit.
            Sprite.setPosition(
                cursorSprites[slot],
                drawX[slot],
                drawY[slot]);
            Sprite.setPosition(altSprites[slot],
                       drawX[slot], drawY[slot]);
            // A leg ends once the accumulated frame time reaches its length, and the switch below
            // then sets up the next state.
            hitboxRight[slot] -=
                BaseCanvas.elapsedMillis;
            if (hitboxRight[slot] <= 0) {
                switch (hitboxLeft[
                            slot]) {
                case 1:
                    // The hover length comes from getSpriteCoord; a locked slot gets zero, so its
                    // hover ends on the next update.
                    hitboxLeft[slot] = 2;
                    hitboxRight[slot] =
                        hitboxTop[slot] =
                            getSpriteCoord(
                                63,
                                20 + delayBase,
                                5);
                    if (cellLocked[slot]) {
                        hitboxRight[slot] =
                            hitboxTop[slot] =
                                0;
                    }
                    // Animation 7 or 8 plays once and is followed by 9 or 10, chosen by side.
                    int a =
                        cellFilled[slot]
                        ? 7 : 8;
                    Sprite.setAnimationMode(
                        cursorSprites[slot],
                        a, 30);
                    int b =
                        cellFilled[slot]
                        ? 9 : 10;
                    Sprite.setTarget(cursorSprites[slot], b);
                    return;
                case 2:
                    // hitT is compared with a roll from randomRange(0, 100); a roll at or above it
                    // counts as a miss.
                    short hitT =
                        getSpriteCoord(
                            63, 23 + delayBase,
                            5);
                    int miss =
                        BaseCanvas.randomRange(
                            0, 100) >= hitT
                        ? 1 : 0;
                    // A locked slot whose target passes isValidTile takes the piece regardless of
                    // the roll. The setUnitIdle call at the end turns state 3 straight into the
                    // fly-out, so the piece leaves the screen without reaching an actor.
                    if (cellLocked[slot]
                            && isValidTile(
                                currentTargets[
                                    slot].type)) {
                        hitboxLeft[slot] = 3;
                        removeBubble(
                            currentTargets[
                                slot]);
                        currentTargets[slot].flags
                        |= 0x10000;
                        curX[slot] =
                            Sprite.getX(cursorSprites[slot]);
                        curY[slot] =
                            Sprite.getY(cursorSprites[slot]);
                        // A nonzero length here; setUnitIdle below replaces it with the fly-out
                        // leg.
                        hitboxTop[slot] =
                            1;
                        int s =
                            cellFilled[slot]
                            ? 1 : 0;
                        Sprite.setAnimationMode(
                            cursorSprites[slot],
                            s, 20);
                        Sprite.setPosition(
                            cursorSprites[slot],
                            curX[slot],
                            curY[slot]);
                        Sprite.setEnabled(
                            cursorSprites[slot],
                            true);
                        Sprite.setAnimationMode(altSprites[slot],
                                   menuRowsB[slot], 20);
                        Sprite.setPosition(altSprites[slot],
                                   curX[slot],
                                   curY[slot]);
                        Sprite.setEnabled(altSprites[slot],
                                   true);
                        // After a piece is taken, every lane is passed to clearLane(p, false); the
                        // unlocked pickup below does the same.
                        for (int p = 0; p < enemyCount; p++) {
                            if (entities[p]
                                    != null) {
                                clearLane(
                                    p, false);
                            }
                        }
                        setUnitIdle(slot,
                                    false);
                        return;
                    }
                    // An unlocked grab needs a hit and a true result from pickSlotTarget(slot).
                    boolean ok = miss
                                 == 0
                                 && pickSlotTarget(
                                     slot);
                    if (ok) {
                        Sprite2 nbr =
                            currentTargets[
                                slot];
                        boolean good =
                            false;
                        int p =
                            nbr.ownerId;
                        // While the target carries 0x10000, a pass from the lane leader runs
                        // through countConnectedFrom, with visits reset before and after. If any
                        // other member still in lane p then lacks 0x8000, good is set and the grab
                        // is refused.
                        nbr.flags |= 0x10000;
                        if (p >= 0) {
                            Actor platform =
                                entities[p];
                            boolean host =
                                false;
                            // Lanes of kind 4 skip the check, so their pieces can always be taken;
                            // a kind 0 lane with a positive cooldown is first passed to
                            // moveToNewLane.
                            if (platform.kind != 4) {
                                if (platform.slotCount > 0
                                        && platform.kind == 0) {
                                    moveToNewLane(p);
                                }
                                Sprite2 b2 = platform.anchor;
                                if (b2 != null) {
                                    Sprite2.clearSelection();
                                    countConnectedFrom(
                                        b2, 0);
                                    host = true;
                                }
                            }
                            if (host) {
                                for (int j =
                                            0;
                                        j < platform.memberCount;
                                        j++) {
                                    Sprite2 c =
                                        platform.members[j];
                                    if (c
                                            != nbr
                                            && c.ownerId
                                            == p
                                            && (c.flags
                                                & 0x8000)
                                            == 0) {
                                        good =
                                            true;
                                        break;
                                    }
                                }
                            }
                            // The temporary flag is cleared in either case; the pickup below sets
                            // it again.
                            nbr.flags &= ~0x10000;
                            Sprite2.clearSelection();
                        }
                        ok = !good;
                    }
                    if (!ok) {
                        // On a refusal or a miss, the unit crosses to the edge opposite the one it
                        // entered from and leaves the piece in place.
                        hitboxLeft[slot] = 5;
                        curX[slot] =
                            !cellFilled[slot]
                            ? -50
                            : BaseCanvas.getScreenWidth()
                            + 50;
                        curY[slot] =
                            getScreenHeight() >> 1;
                        int dx =
                            drawX[slot] - curX[slot];
                        if (dx < 0) {
                            dx = -dx;
                        }
                        hitboxRight[slot] =
                            hitboxTop[slot] =
                                dx * 1000
                                / 16 / 12;
                        int i =
                            cellFilled[slot]
                            ? 6 : 5;
                        Sprite.setAnimationMode(
                            cursorSprites[slot],
                            i, 20);
                        return;
                    }
                    // The carry leg starts at the unit's current sprite position and heads for the
                    // drop cell beside the actor.
                    hitboxLeft[slot] = 3;
                    removeBubble(
                        currentTargets[
                            slot]);
                    currentTargets[slot].flags
                    |= 0x10000;
                    curX[slot] =
                        Sprite.getX(cursorSprites[slot]);
                    curY[slot] =
                        Sprite.getY(cursorSprites[slot]);
                    // The side flag is recomputed so the carry animation faces the actor: it is
                    // true when the actor lies at or to the right of the unit.
                    cellFilled[slot] = curX[slot]
                                       <= actors[
                                           slot].tileX;
                    int dx =
                        curX[slot] -
                        actors[slot].tileX;
                    if (dx < 0) {
                        dx = -dx;
                    }
                    int dy =
                        curY[slot] -
                        actors[slot].tileY;
                    if (dy < 0) {
                        dy = -dy;
                    }
                    // The carry length uses dx + dy with a floor of 750: a dx of 48 and a dy of 48
                    // give 96 * 1000 / 16 / 12 = 500, which is raised to 750.
                    hitboxRight[slot] =
                        hitboxTop[slot] =
                            (dx + dy)
                            * 1000 / 16 / 12;
                    if (hitboxTop[slot] < 750) {
                        hitboxTop[slot] =
                            hitboxRight[slot] =
                                750;
                    }
                    int n =
                        cellFilled[slot]
                        ? 1 : 0;
                    Sprite.setAnimationMode(
                        cursorSprites[slot],
                        n, 20);
                    Sprite.setPosition(
                        cursorSprites[slot],
                        curX[slot],
                        curY[slot]);
                    Sprite.setEnabled(
                        cursorSprites[slot],
                        true);
                    Sprite.setAnimationMode(altSprites[slot],
                               menuRowsB[slot], 20);
                    Sprite.setPosition(altSprites[slot],
                               curX[slot],
                               curY[slot]);
                    Sprite.setEnabled(altSprites[slot],
                               true);
                    for (int p = 0; p < enemyCount; p++) {
                        if (entities[p]
                                != null) {
                            clearLane(p,
                                      false);
                        }
                    }
                    return;
                case 3:
                    // The drop state lasts 6 units of frame time.
                    hitboxLeft[
                    slot] = 4;
                    hitboxTop[slot] =
                        hitboxRight[
                                slot] =
                                    6;
                    return;
                case 4:
                    // After the drop, the unit leaves at -50 when cellFilled is false and at the
                    // right edge plus 50 when it is true.
                    hitboxLeft[slot] = 5;
                    curX[slot] =
                        !cellFilled[slot]
                        ? -50
                        : BaseCanvas.getScreenWidth()
                        + 50;
                    curY[slot] =
                        getScreenHeight() >> 1;
                    int dx2 =
                        drawX[slot] - curX[slot];
                    if (dx2 < 0) {
                        dx2 = -dx2;
                    }
                    hitboxRight[slot] =
                        hitboxTop[
                                slot] =
                                    dx2 * 1000
                                    / 16
                                    / 12;
                    // The carried type becomes a new Piece placed beside the actor in direction
                    // menuRowsA, and altSprites is hidden because nothing is carried any more.
                    Sprite2 sc = Sprite2.spawn();
                    sc.type =
                        menuRowsB[slot];
                    Sprite2.spawnMarker(sc);
                    placeNear(
                        sc,
                        actors[slot],
                        menuRowsA[
                            slot]);
                    Sprite.setEnabled(altSprites[slot],
                               false);
                    int d =
                        cellFilled[slot]
                        ? 6 : 5;
                    Sprite.setAnimationMode(cursorSprites[slot],
                               d,
                               20);
                    return;
                case 5:
                    // The end of the fly-out frees the slot for startAttack.
                    resetSlot(slot);
                    break;
                }
            }
        }
    }

    /**
     * Aborts a slot's run and switches it to the fly-out, starting from where it was last drawn.
     * Free slots are left alone, and a slot that is already leaving reacts only to doGo, through
     * retreatUnit. With doGo, a carrying unit goes through retreatUnit and other units play 3 or 2
     * before 6 or 5; without doGo, only the plain carry or fly animation is set.
     */
    private static void setUnitIdle(int slot, boolean doGo) {
        if (hitboxLeft[slot] == 0 || hitboxLeft[slot] == 5) {
            if (hitboxLeft[slot] == 5 && doGo) {
                retreatUnit(slot);
            }
            return;
        }
        if (hitboxLeft[slot] == 3) {
            if (doGo) {
                retreatUnit(slot);
            } else {
                int a = cellFilled[slot] ? 1 : 0;
                Sprite.setAnimationMode(
                    cursorSprites[slot], a,
                    20);
            }
        } else {
            int a = cellFilled[slot] ? 6 : 5;
            if (doGo) {
                int b = cellFilled[slot] ? 3 : 2;
                Sprite.setAnimationMode(
                    cursorSprites[slot], b,
                    30);
                Sprite.setTarget(cursorSprites[slot],
                           a);
            } else {
                Sprite.setAnimationMode(
                    cursorSprites[slot], a,
                    20);
            }
        }
        hitboxLeft[slot] = 5;
        // The fly-out runs from the last drawn point to 50 past the left edge when cellFilled is
        // false, or past the right edge when it is true, with the same distance formula as
        // startAttack.
        hitboxOffsetY[slot] =
            drawX[slot];
        hitboxWidth[slot] =
            drawY[slot];
        curX[slot] =
            !cellFilled[slot]
            ? -50
            : BaseCanvas.getScreenWidth() + 50;
        curY[slot] = getScreenHeight() >> 1;
        int dx = drawX[slot] - curX[slot];
        if (dx < 0) {
            dx = -dx;
        }
        hitboxRight[slot] =
            hitboxTop[slot] =
                dx * 1000 / 16 / 12;
    }

    /**
     * Plays animation 3 or 2, then 6 or 5, unless 3 or 2 is already showing, which keeps repeated
     * calls from restarting it. A visible carried piece is first released as a new Piece at the
     * unit's position, with laneIndex -2 and flag 0x80000.
     */
    private static void retreatUnit(int slot) {
        if (Sprite.getFrame(cursorSprites[slot]) == 3
                || Sprite.getFrame(cursorSprites[slot]) == 2) {
            return;
        }
        if (Sprite.isEnabled(altSprites[slot])) {
            Sprite2 del = Sprite2.spawn();
            del.type = menuRowsB[slot];
            del.ownerId = -2;
            del.moveToTile(
                drawX[slot], drawY[slot]);
            del.flags |= 0x80000;
            Sprite.setEnabled(altSprites[slot],
                       false);
        }
        int a = cellFilled[slot] ? 6 : 5;
        int b = cellFilled[slot] ? 3 : 2;
        Sprite.setAnimationMode(cursorSprites[slot], b, 30);
        Sprite.setTarget(cursorSprites[slot],
                   a);
    }

    /**
     * Accepts every type except 39; updateUnit uses it only to let locked units take their target.
     */
    private static boolean isValidTile(int tile) {
        return tile != 39;
    }

    /**
     * Puts anchorX2 at half the screen width, limits the aim to 219 of 1024 steps (16.16) either
     * side of straight up, copies the current anchorY2 into anchorZ, clears swapCooldown and
     * enables canFire.
     */
    private static void resetTimers() {
        anchorX2 = BaseCanvas.getScreenWidth() >> 1;
        maxAimAngle = 14352384;
        swapCooldown = 0;
        canFire = true;
        anchorZ = anchorY2;
    }

    /**
     * Picks one set bit of Piece.availableTypeMask by counting the bits and passing a 1-based rank
     * to findNthSetBit; a mask of zero or less falls back to nextRandom(7). For example, the mask
     * 0b100101 has three bits, so the rank is nextRandom(3) + 1.
     */
    private static int pickWeightedRandom() {
        int ends = Sprite2.getTypeBits();
        if (ends > 0) {
            int total = 0;
            // b visits all 32 bit positions and becomes 0 after the top bit, which ends the loop.
            for (int b = 1; b != 0; b <<= 1) {
                if ((ends & b) != 0) {
                    total++;
                }
            }
            total = nextRandom(total) + 1;
            return findNthSetBit(
                ends, total);
        }
        return nextRandom(7);
    }

    /**
     * Returns the next action value. With no queue running and a roll under colorCount, it takes a
     * special branch: a table scan in gameMode 2, otherwise a weighted pick from 22 weights.
     * Otherwise it tries the adsEnabled, freezeMode and gameMode 6 rules, then the queued values,
     * then a random type allowed by the mask.
     */
    private static int chooseAction() {
        int ends = Sprite2.getTypeBits();
        // An empty mask counts as all seven types 0 to 6 being available.
        if (ends == 0) {
            ends = (1 << 7) - 1;
        }
        int action;
        if (bonusTimer4 == 0
                && colorCount > nextRandom(100)) {
            if (gameMode
                    == 2) {
                // Scans the five entries of the level's row from a random index, wrapping around,
                // and takes the first value of 7 or more; the result is 0 if none qualifies.
                int row = levelIndex2;
                int start = BaseCanvas.randomRange(0, 5);
                action = 0;
                for (int p = 0; p < 5;
                        p++) {
                    int idx = (start + p) % 5;
                    if (endlessBallSet[row][
                                idx]
                            >= 7) {
                        action =
                            endlessBallSet[row][
                                idx];
                        break;
                    }
                }
            } else {
                // In this roulette pick, the loop stops at the first index whose running total
                // exceeds r. With weights 3, 0, 5 and r = 4, the totals are 3, 3 and 8, so it
                // stops at p = 3 and returns scoreTable[2].
                int sum = 0;
                for (int p = 0; p < 22; p++) {
                    sum += dialogTextBytes[p];
                }
                if (sum > 0) {
                    int r = nextRandom(sum);
                    int sum2 = 0;
                    int p = 0;
                    do {
                        sum2 += dialogTextBytes[p];
                        p++;
                    } while (r >= sum2
                             && p <= 22);
                    action = scoreTable[p - 1];
                } else {
                    action = pickWeightedRandom();
                }
            }
            // The special branch restarts its threshold at bonusCount5.
            colorCount = bonusCount5;
        } else {
            action = -1;
            // Later rules overwrite earlier ones, so a successful gameMode 6 pick beats
            // freezeMode, which in turn beats adsEnabled.
            if (adsEnabled) {
                action = 2;
            }
            if (freezeMode
                    && BaseCanvas.randomRange(0, 11) == 0) {
                setTransition(
                    6);
                action = pickSpawnType();
            }
            // This finds the nonempty lane with the highest positive score and counts its active,
            // attached members by type, skipping the type in currentBall. The most common type
            // wins, and a tie replaces the leader when randomRange(0, 3) returns 0; because max2
            // starts at 0, a type with no members can also win a tie.
            if (gameMode == 6
                    && BaseCanvas.randomRange(0, 2) == 0) {
                int cur = currentBall;
                int max = 0;
                Actor best = null;
                for (int p = 0; p < enemyCount;
                        p++) {
                    Actor lane =
                        entities[p];
                    if (lane.memberCount > 0
                            && lane.y
                            > max) {
                        max =
                            lane.y;
                        best = lane;
                    }
                }
                int maxT = -1;
                if (best != null) {
                    for (int i = 0; i < 7;
                            i++) {
                        laneOffsets[i] =
                            0;
                    }
                    for (int p = 0; p
                                    < best.memberCount; p++) {
                        Sprite2 c =
                            best.members[p];
                        if (c.type
                                != cur
                                && c.isCombatant()
                                && c.timer
                                < 0) {
                            laneOffsets[c.type]++;
                        }
                    }
                    int max2 = 0;
                    maxT = -1;
                    for (int i = 0; i < 7;
                            i++) {
                        if (laneOffsets[i] > max2
                                || laneOffsets[i] == max2
                                && BaseCanvas.randomRange(0, 3) == 0) {
                            max2 =
                                laneOffsets[i];
                            maxT = i;
                        }
                    }
                }
                if (maxT != -1) {
                    action = maxT;
                }
            }
            if (action == -1) {
                // Queued values are taken from the back. When the queue empties, it is refilled to
                // bonusCount4 while bonusStep is -1 or positive, and a positive bonusStep drops by
                // one per refill.
                if (bonusTimer4 > 0) {
                    action =
                        actionQueue[--bonusTimer4];
                    if (bonusTimer4 == 0
                            && (bonusStep == -1
                                || bonusStep > 0)) {
                        bonusTimer4 = bonusCount4;
                        if (bonusStep > 0) {
                            bonusStep--;
                        }
                    }
                } else {
                    // Up to 20 random draws are made for a type allowed by ends; after that the
                    // last draw is kept.
                    int tries = 0;
                    do {
                        action =
                            nextRandom(7);
                    } while ((ends
                              & (1 << action))
                             == 0
                             && ++tries
                             < 20);
                }
            }
        }
        // The threshold grows only while no queue runs, and this also applies right after the
        // reset in the special branch.
        if (bonusTimer4 == 0) {
            colorCount += decisionStep;
        }
        return action;
    }

    /**
     * Moves the previous choice into currentBall, draws a new one into nextBall and shows them
     * on currentBallSprite and nextBallSprite, so the pair always holds the current value and the one after
     * it. nextBallSprite starts at y -100, swapTimer at 250, and jGrounded and phaseB at 3.
     */
    private static void setupPanels() {
        jGrounded = 3;
        phaseB = 3;
        currentBall = nextBall;
        nextBall = chooseAction();
        Sprite.setAnimationMode(currentBallSprite,
                   currentBall, 20);
        Sprite.setEnabled(currentBallSprite, true);
        Sprite.setPosition(currentBallSprite,
                   anchorX2 + 16,
                   anchorY2 + 7);
        Sprite.setAnimationMode(nextBallSprite,
                   nextBall, 20);
        Sprite.setEnabled(nextBallSprite, true);
        Sprite.setPosition(nextBallSprite, 0, -100);
        swapTimer = 250;
    }

    /**
     * Stores idx in savedCurrentBall, spawns an effect from Piece.particles at the anchor point and sets
     * jGrounded to 4.
     */
    static void showCursorA(int idx) {
        savedCurrentBall = idx;
        Sequence sc = Sprite2.particles;
        Sprite s = Sprite.spawnAnimation(
            sc, 0, anchorX2, anchorY2, 0, 400,
            10, 1, 49);
        Sprite.setSpriteOffset(s, 48, 3);
        jGrounded = 4;
    }

    /**
     * Same as showCursorA, but it stores into savedNextBall and places the effect at anchorX2 +
     * 16, anchorY2 + 7, where currentBallSprite sits.
     */
    private static void showCursorB(int idx) {
        savedNextBall = idx;
        Sequence sc = Sprite2.particles;
        Sprite s =
            Sprite.spawnAnimation(sc, 0, anchorX2 + 16,
                       anchorY2 + 7, 0,
                       400, 10, 1, 49);
        Sprite.setSpriteOffset(s, 48, 3);
        jGrounded = 4;
    }

    /**
     * Removes whichever panel sprites exist, skipping null ones, and sets jGrounded to 6.
     */
    private static void clearPanels() {
        if (currentBallSprite != null) {
            Sprite.release(currentBallSprite);
        }
        if (nextBallSprite != null) {
            Sprite.release(nextBallSprite);
        }
        jGrounded = 6;
    }

    /**
     * Parses entry 0 of resource /30 into four tables, each written as a count followed by that
     * many records: the keyRows, keyCols and costCodes triples, then blockList, cellList and
     * attackRules. It then sets branchType to -1, clears inputLocked and sets every boolTable
     * entry to true.
     */
    private static void loadTables() {
        try {
            BaseCanvas.selectResource("/30");
            byte[] d =
                BaseCanvas.readBytes(0);
            // The resource is closed before parsing, so everything after this point reads only
            // from d.
            BaseCanvas.closeResource();
            readPos = 0;
            int n = readInt(d);
            keyCols = new byte[n];
            keyRows = new byte[n];
            costCodes = new byte[n];
            for (int p = 0; p < n; p++) {
                // Each record stores the row before the column.
                keyRows[p] = readByte(d);
                keyCols[p] = readByte(d);
                costCodes[p] = readByte(d);
            }
            n = readInt(d);
            blockList = new int[n][];
            for (int p = 0; p < n; p++) {
                int[] b = new int[4];
                blockList[p] = b;
                // The first field is stored with 26 added; cellList does the same to its third
                // field.
                b[0] = 26 + readByte(d);
                b[1] = readByte(d);
                b[2] = readShort(d);
                b[3] = readShort(d);
            }
            n = readInt(d);
            cellList = new int[n][];
            for (int p = 0; p < n; p++) {
                int[] b = new int[3];
                cellList[p] = b;
                b[0] = readByte(d);
                b[1] = readByte(d);
                b[2] = 26
                           + readShort(d);
            }
            n = readInt(d);
            attackRules = new int[n][];
            for (int p = 0; p < n; p++) {
                int[] r = new int[4];
                attackRules[p] = r;
                r[0] = readByte(d);
                r[1] = readByte(d);
                // The third field is stored one lower than in the data, so a 0 becomes -1.
                r[2] = readByte(d) - 1;
                r[3] = readShort(d);
            }
            branchType = -1;
            inputLocked = false;
            for (int p = 0; p < boolTable.length;
                    p++) {
                boolTable[p] = true;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static String[] textLines;
    private static int cellDangerLevel;
    private static int bonusBase;
    private static int aiStep;
    private static int dangerRow;
    private static byte[] levelDataBlockH;
    private static int randomSeed;
    private static boolean pendingFlag;
    private static int[] counters;
    private static boolean enemyMix;
    public static int layoutMode;
    private static Sprite2[] bubblePool;
    /**
     * Compared against thresholds[1] and thresholds[2] to set bits 0x80 and 0x100.
     */
    private static int buttonState;
    private static int equippedWeapon;
    private static int colIndex;
    private static int equippedRing;
    private static int dropCol;
    private static int dropY;
    private static int fogDensity;
    private static boolean gotCellB;
    private static int cellValue;
    private static int branchArg;
    private static boolean accelerating;
    private static boolean dirRight;
    public static int playerRank;
    public static int playerLevelCap;
    private static int queueSize;
    private static int angleIndex;
    private static int messageColor;
    private static int rowsAdded;
    private static int levelIndex2;
    private static int animPhase;
    private static int destroyedTotal;
    private static int boardBottom;

    /**
     * Returns the cost code for cell (x, y) from the parallel arrays keyRows, keyCols and
     * costCodes. It returns -1 when no entry matches, when exiting is set, or when the cell is
     * already visited. The visited test applies only outside modes 2 and 11, and only then is
     * visitedCells indexed, so x and y must be within its bounds.
     */
    private static int lookupCode(int x, int y) {
        if (gameMode != 2 && gameMode != 11 && visitedCells[x][y]) {
            return -1;
        }
        int i = -1;
        if (exiting) {
            return -1;
        }
        // The scan stops at the first match whose code is zero or more; a negative code keeps it
        // scanning.
        for (int j = 0; j < keyRows.length && i < 0; ++j) {
            if (keyRows[j] != x || keyCols[j] != y)
                continue;
            i = costCodes[j];
        }
        return i;
    }

    /**
     * Reads the dialog table from resource {@code /30}, skipping the entries
     * of the first {@code totalLevels} levels.
     */
    private static void loadLevels(int totalLevels) {
        try {
            int i;
            byte[] data;
            BaseCanvas.selectResource("/30");
            data = BaseCanvas.readBytes(1);
            BaseCanvas.closeResource();
            // Parsing restarts at the beginning of the freshly read bytes.
            readPos = 0;
            // The first int is the number of levels held; if it is below the requested count, the
            // method returns and leaves every field unchanged.
            if (readInt(data) < totalLevels)
                return;
            // Each earlier level is a count followed by that many pairs of shorts, read and
            // discarded.
            for (i = 0; i < totalLevels; ++i) {
                for (int k = readInt(data); k-- > 0; ) {
                    readShort(data);
                    readShort(data);
                }
            }
            int cnt = readInt(data);
            // Entries come in pairs, one pair per step, so this is the step count: for example cnt
            // 7 gives 6 entries and fogDensity 3.
            fogDensity = cnt - 1 >> 1;
            for (int positionIndex = 0; positionIndex < cnt - 1; positionIndex++) {
                // One is subtracted so that a stored 0 becomes -1, which updateState2 and
                // startDropSequence treat as "no dialog".
                dialogRowsA[positionIndex] = readShort(data) - 1;
                dialogRowsB[positionIndex] = readShort(data);
            }
            int dropSpec = readShort(data);
            dropCol = dropSpec - 1;
            // Scales the stored Y by 160/800; for example 400 becomes 80.
            dropY = readShort(data) * 160 / 800;
            // Restarts the step machine at step 0, state 0, with both per-tick match flags
            // cleared.
            colIndex = 0;
            equippedWeapon = 0;
            fogEnabled = false;
            gotCellB = false;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Performs one tick of the step machine, and only on a tutorial level (playerCount 2) while
     * no dialog is up (busy2).
     * State 0 opens the step's first dialog and looks up its branch rule. State 1 waits for that
     * rule's condition. State 2 decides whether to go to the next step, finish or restart. State 3
     * reloads the level, and state 4 sets playerCount to 1, which stops further ticks.
     */
    private static void updateState2() {
        if (playerCount == 2 && !busy2) {
            int i;
            int j, l, i1;
            // During the first two steps of level 0 in mode 0, command 38 is queued on every tick.
            if (mode == 0 && levelIndex == 0 && (colIndex == 0 ||
                    colIndex == 1))
                queueCommand(38);
            int j1;
            // Both flags are cleared each tick because the state-1 scans set them again from
            // scratch.
            fogEnabled = false;
            gotCellB = false;
            switch (equippedWeapon) {
                case 0:
                    // Each step owns two dialog slots: the even slot, read here, and the odd slot,
                    // read by startDropSequence. Step 2, for example, uses slots 4 and 5.
                    i = dialogRowsA[colIndex << 1];
                    j = dialogRowsB[colIndex << 1] * 160 / 800;
                    // Once both advancePending and animRunning are set, the dialog is skipped and
                    // the machine moves to state 1.
                    if (advancePending && animRunning) {
                        advancePending = false;
                        animRunning = false;
                        equippedWeapon = 1;
                        break;
                    }
                    // When the step has a dialog, it is opened at the scaled Y and busy2 blocks
                    // further ticks until it closes. The state remains 0, so afterwards the step
                    // only moves on through the check above.
                    if (i >= 0 && !busy2) {
                        advancePending = false;
                        openMenuAt(i + 193, 1, false, true, j);
                        busy2 = true;
                    } else
                        equippedWeapon = 1;
                    // These per-step counters and the two Sprite2 flags are reset whenever state 0
                    // runs.
                    cellSize = 0;
                    equippedRing = 0;
                    Sprite2.effectFlag = false;
                    Sprite2.alarm = false;
                    branchType = -1;
                    j1 = equippedArmor;
                    l = colIndex;
                    i1 = j1;
                    // attackRules rows are {armor, step, branchType, arg}, and the first row
                    // matching the current armor and step wins. branchType stays -1 when no row
                    // matches.
                    for (j1 = 0; j1 < attackRules.length && branchType < 0; j1
                            ++) {
                        if (attackRules[j1][0] != i1 || attackRules[j1][1] != l)
                            continue;
                        branchType = attackRules[j1][2];
                        branchArg = attackRules[j1][3];
                    }
                    dirRight = false;
                    // With armor above 1, commands 39 and 41 are queued whatever rule applies. The
                    // queue drops them if they are already present, because bit 0x100 is not set.
                    if (equippedArmor > 1) {
                        queueCommand(39);
                        queueCommand(41);
                    }
                    // Each branch type queues its own opening commands. Types 1 and 3 to 6 use the
                    // same 39/41 pair, and type 0 also clears accelerating.
                    if (branchType == 0) {
                        queueCommand(38);
                        accelerating = false;
                        break;
                    }
                    if (branchType == 1) {
                        queueCommand(39);
                        queueCommand(41);
                        break;
                    }
                    if (branchType == 2) {
                        queueCommand(38);
                        queueCommand(40);
                        break;
                    }
                    if (branchType == 3) {
                        queueCommand(39);
                        queueCommand(41);
                        break;
                    }
                    if (branchType == 4) {
                        queueCommand(39);
                        queueCommand(41);
                        break;
                    }
                    if (branchType == 5) {
                        queueCommand(39);
                        queueCommand(41);
                        break;
                    }
                    if (branchType == 6) {
                        queueCommand(39);
                        queueCommand(41);
                    }
                    break;
                case 1:
                    // flag ends the step through its closing dialog. flag1 advances to the next
                    // step.
                    boolean flag = false;
                    boolean flag1 = false;
                    // The free key slot is compared with fixed values only by branch types 5 and
                    // 6.
                    int k = findFreeKeySlot();
                    if (branchType >= 0) {
                        if (branchType == 0) {
                            if (findFreeKeySlot() != -1 && accelerating) {
                                queueCommand(39);
                                queueCommand(41);
                                flag1 = true;
                            }
                        } else if (branchType == 1) {
                            if (Sprite2.alarm)
                                flag1 = true;
                        } else if (branchType == 2) {
                            // Type 2 completes once cellSize reaches the rule's argument (with arg
                            // 3, once cellSize is 3 or more), or as soon as the alarm is raised.
                            if (cellSize >= branchArg || Sprite2.alarm)
                                flag1 = true;
                        } else if (branchType == 3) {
                            // Type 3 depends on freezeCounter together with dirRight: freezeCounter 0 with
                            // dirRight advances the step, and freezeCounter 1 without it ends the
                            // step.
                            if (freezeCounter == 0 && dirRight) {
                                queueCommand(39);
                                queueCommand(41);
                                flag1 = true;
                            }
                            if (freezeCounter == 1 && !dirRight) {
                                queueCommand(39);
                                queueCommand(41);
                                flag = true;
                            }
                        } else if (branchType == 4) {
                            // Type 4 uses the rule's argument as an index into boolTable: true
                            // advances the step, false ends it.
                            if (boolTable[branchArg])
                                flag1 = true;
                            else
                                flag = true;
                        } else if (branchType == 5) {
                            if ((k == 3 || k == 10) && freezeCounter == 0) {
                                flag1 = true;
                            }
                        } else if (branchType == 6) {
                            if ((k == 4 || k == 12) && freezeCounter == 0) {
                                flag1 = true;
                            }
                        }
                    } else if (Sprite2.alarm && !Sprite2.hasHostiles() && !inputLocked) {
                        if (boolTable[colIndex])
                            flag1 = true;
                        else
                            flag = true;
                    } else if (!Sprite2.alarm) {
                        int j2 = equippedArmor;
                        int l2 = colIndex;
                        int l1 = j2;
                        // blockList rows are matched on {armor, step}, and the scan stops at the
                        // first hit.
                        for (j2 = 0; j2 < blockList.length && !fogEnabled
                                ; j2++) {
                            if (blockList[j2][0] != l1 || blockList[j2][1] !=
                                    l2)
                                continue;
                            fogEnabled = true;
                        }
                    }
                    int k2 = equippedArmor;
                    int i3 = colIndex;
                    int i2 = k2;
                    // cellList rows are {armor, step, value}. A hit passes its value to
                    // setExitValue on every state-1 tick.
                    for (k2 = 0; k2 < cellList.length && !gotCellB;
                         ++k2) {
                        if (cellList[k2][0] != i2 || cellList[k2][1] != i3)
                            continue;
                        gotCellB = true;
                        cellValue = cellList[k2][2];
                    }
                    if (gotCellB)
                        setExitValue(cellValue);
                    // flashOn forces the advance. Advancing counts the step in bestScore4 before
                    // state 2 checks it against bonusScore2.
                    if (flag1 || flashOn) {
                        colIndex++;
                        bestScore4++;
                        equippedWeapon = 2;
                        branchType = -1;
                    } else if (flag)
                        startDropSequence();
                    break;
                case 2:
                    // A dialog opened in state 2 is closed out through this check, which then
                    // finishes at state 4.
                    if (advancePending && animRunning) {
                        advancePending = false;
                        animRunning = false;
                        equippedWeapon = 4;
                        break;
                    }
                    branchType = -1;
                    // equippedRing is 0 on arrival from state 0, so the first state-2 tick only
                    // decrements it to -1, and the decision is made on the next tick.
                    if (equippedRing != 0 || bestScore4 < bonusScore2) {
                        if (equippedRing < 0) {
                            // All steps are done when bestScore4 has reached bonusScore2 and
                            // colIndex has reached the step count. The level's drop dialog then
                            // opens, or the machine goes straight to state 4 if there is none.
                            if (bestScore4 >= bonusScore2 && colIndex >=
                                    fogDensity) {
                                int k3;
                                if ((k3 = dropCol) >= 0 && !busy2) {
                                    advancePending = false;
                                    openMenuAt(k3 + 193, 1, false, true, dropY);
                                    busy2 = true;
                                } else if (k3 < 0)
                                    equippedWeapon = 4;
                            } else if (bestScore4 >= bonusScore2) {
                                bestScore4--;
                                equippedWeapon = 0;
                                buttonState = 0;
                            } else {
                                Sprite2.resetAll();
                                equippedWeapon = 3;
                            }
                        }
                    }
                    equippedRing--;
                    break;
                case 3:
                    branchType = -1;
                    // The level is reloaded but colIndex is kept, so play resumes at the current
                    // step in state 0.
                    loadLevel();
                    jGrounded = 0;
                    buttonState = 0;
                    bonusTimer4 = bonusCount4;
                    nextBall = chooseAction();
                    setupPanels();
                    equippedWeapon = 0;
                    break;
                case 4:
                    branchType = -1;
                    // Leaving playerCount 2 stops this method from doing anything on later ticks.
                    playerCount = 1;
                    queueCommand(39);
                    queueCommand(41);
                    break;
            }
            // inputLocked is cleared at the end of every tick that runs.
            inputLocked = false;
            return;
        }
    }

    /**
     * Opens the second dialog of the current step, if it has one and no
     * dialog is shown, then moves to the final state.
     */
    public static final void startDropSequence() {
        // The odd slot of the step's pair holds its closing dialog.
        int actionId = dialogRowsA[(colIndex << 1) + 1];
        int dialogY = dialogRowsB[(colIndex << 1) + 1] * 160 / 800;
        if (actionId >= 0 && !busy2) {
            advancePending = false;
            openMenuAt(actionId + 193, 1, false, true, dialogY);
            busy2 = true;
        }
        // State 4 is set whether or not a dialog was opened.
        equippedWeapon = 4;
    }

    /** Linear congruential generator: returns a value in [0, x). */
    public static int nextRandom(int x) {
        // Returning early avoids a modulo by zero and leaves the seed unchanged.
        if (x == 0)
            return 0;
        // After the unsigned shift, the value before the modulo lies in 0..65535. Results are
        // therefore never negative and never exceed 65535, even for a larger x.
        return ((randomSeed = 1664525 * randomSeed + 1013904223) >>> 16) % x;
    }

    /**
     * Yields lo up to hi - 1; for example (3, 7) gives 3..6, and equal bounds give lo.
     */
    public static int nextRandomRange(int lo, int hi) {
        return nextRandom(hi - lo) + lo;
    }

    /** Returns the bit offset of the n-th set bit in val (1-based). */
    private static int findNthSetBit(int val, int n) {
        // A count larger than the number of set bits wraps around and counts again. For example,
        // val 0b101 with n 3 returns 0, because bit 0 is first, bit 2 second and bit 0 third.
        if (val == 0 || n < 1)
            return -1;
        int offset = 0;
        while (true) {
            if ((val & 1 << offset) != 0 && --n == 0)
                return offset;
            offset++;
            // Wrapping after bit 31 makes the loop cycle over the set bits; it ends because val
            // has at least one set bit.
            offset %= 32;
        }
    }

    /**
     * Clears all sprites, the score and the bubble count. Mode 3 also clears bumpTicks, and the
     * reset finishes with resetSprites and clearPanels.
     */
    private static void resetBoard() {
        Sprite2.resetAll();
        baseScore = 0;
        bubblesLeft = 0;
        if (gameMode == 3)
            bumpTicks = 0;
        resetSprites();
        clearPanels();
    }

    private static void initSprites() {
        playerRank = getSpriteCoord(63, 3, 5);
        playerLevelCap = getSpriteCoord(63, 4, 5);
        dropDelay = getSpriteCoord(63, 5, 5);
        launchSpeed = getSpriteCoord(63, 6, 5);
    }

    /**
     * The slot total takes any signed amount, while baseScore is clamped at zero: base 10 with
     * amount -25 gives 0. slot must index bonusScores, and the method always returns true.
     */
    public static final boolean addScore(int amount, int slot) {
        bonusScores[slot] += amount;
        if (baseScore + amount < 0)
            baseScore -= baseScore;
        else
            baseScore += amount;
        return true;
    }

    private static boolean canAct(int i) {
        // Reads as (gameOver and not backlightOn) or not screen 9, so acting is allowed only on
        // screen 9, and during game over only while backlightOn is set.
        if (gameOver && !backlightOn || screenId != 9)
            return false;
        return true;
    }

    /**
     * Appends a command to the queue. Skipped if the queue is full, if the low
     * byte is 0, or if it is already queued unless bit 0x100 is set.
     */
    public static final void queueCommand(int cmd) {
        // The queue holds 40 entries, and commands arriving when it is full are dropped.
        if (queueSize >= 40)
            return;
        if ((cmd & 0xff) == 0)
            return;
        // Duplicates are judged on the low byte alone. A second 38 is skipped, but 38 | 0x100 is
        // added as another entry.
        if ((cmd & 0x100) != 0 || !isQueued(cmd)) {
            bonusTimers[queueSize] = cmd;
            queueSize++;
        }
    }

    private static boolean isQueued(int cmd) {
        if (indexOfCommand(cmd) >= 0)
            return true;
        else
            return false;
    }

    /**
     * Removes a command from the queue unless it carries bit 0x200.
     * Returns true if it was found.
     */
    public static final boolean removeCommand(int cmd) {
        int idx;
        // Only the first entry with the same low byte is considered.
        if ((idx = indexOfCommand(cmd)) == -1)
            return false;
        // An entry carrying 0x200 stays queued but still reports true, so each poll for it keeps
        // succeeding.
        if ((bonusTimers[idx] & 0x200) == 0) {
            queueSize--;
            // Later entries shift down one place, keeping the queue order.
            for (; idx < queueSize; idx++)
                bonusTimers[idx] = bonusTimers[idx + 1];
        }
        return true;
    }

    /** Returns the index of {@code cmd} in the queue, or -1. Comparison is by
     * low 8 bits. */
    private static int indexOfCommand(int cmd) {
        // Flag bits above the low byte are ignored when matching.
        int key = cmd & 0xff;
        for (int i = 0; i < queueSize; i++) {
            if ((bonusTimers[i] & 0xff) == key)
                return i;
        }
        return -1;
    }

    private static void drawHud() {
        sprites[60].getFrameRect(0, 6, barRect, 0);
        // The clip starts at the bar's bottom edge, its y plus its height, and spans the full
        // screen width.
        BaseCanvas.setClip(0, barRect[1] + barRect[3], BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
    }

    public static final void setBoardClip() {
        sprites[60].getFrameRect(0, 6, barRect, 0);
        // The clip spans the width between the two board offsets and starts one pixel above the
        // bar's bottom. Its height reaches the sprite-derived bottom plus a 50-pixel margin: value
        // + baseY - yPos + 50.
        int value = getSpriteCoord(3, 6, 6);
        short baseY = getSpriteCoord(3, 6, 3);
        int yPos = barRect[1] + barRect[3];
        if (gameMode == 3)
            value = value + (boardBottom - getScreenHeight());
        BaseCanvas.setClip(boardOffsetX, yPos - 1, BaseCanvas.getScreenWidth() - boardOffsetX - boardOffsetY, (value + (baseY - yPos)) + 50);
    }

    private static void drawBottomBar() {
        sprites[60].getFrameRect(0, 6, barRectAlt, 0);
        int bottom = barRectAlt[1] + barRectAlt[3];
        // barRect is passed to getTileBounds before it is read, so the clip below uses whatever
        // that call leaves in it, not the HUD bar.
        getTileBounds(3, 7, 0, 0, barRect);
        // Mode 3 and layout 2 use a taller board by boardBottom - the screen height.
        if (gameMode == 3 || layoutMode == 2)
            barRect[3] += boardBottom - getScreenHeight();
        // The clip starts below the alternate bar's bottom edge and is shortened by the same
        // amount.
        BaseCanvas.setClip(barRect[0], barRect[1] + bottom, barRect[2], barRect[3] - bottom);
    }

    private static void updateTrajectory() {
        int v11, v12, v13, v14, i1;
        // Both calls always run, so commands 42 and 43 are both consumed in the same tick.
        if (removeCommand(42))
            backgroundDirty = true;
        if (removeCommand(43))
            backgroundDirty = true;
        // The integer part of the 16.16 aimAngle, offset by 512, is the index passed to sin2
        // and cos2.
        angleIndex = (aimAngle >> 16) + 512;
        // messageScroll follows currentBall but never goes above 7.
        if (messageScroll != currentBall)
            messageScroll = currentBall < 7 ? currentBall : 7;
        v11 = sin2(angleIndex);
        v12 = cos2(angleIndex);
        // Guide points above this cutoff, half a bubble height over anchorY2, are not shown.
        v13 = anchorY2 - 50 * skinBy / 100;
        // messageColor wraps at 312, so v14 cycles through 0..14; 156 gives 7. The starting offset
        // of the first point therefore changes with time.
        v14 = 15 * messageColor / 312;
        messageColor += BaseCanvas.elapsedMillis;
        if (messageColor >= 312)
            messageColor %= 312;
        // While bumpTicks is positive, the guide starts from anchorZ instead of anchorY2.
        int v16 = bumpTicks > 0 ? anchorZ : anchorY2;
        // Positions are 16.16 fixed point, and each step advances by 15 times the sin2/cos2
        // values.
        int px = (anchorX2 << 16) + (v14 + 15) * v11;
        int py = (v16 << 16) + (v14 + 15) * v12;
        int dx = 15 * v11;
        int dy = 15 * v12;
        boolean lastVisible = false;
        // Up to six aim-guide points, mirrored at the side walls; stops at the first blocked one
        for (i1 = 0; i1 < 6; i1++) {
            // After the first blocked point, or while the launcher is not ready to fire, all
            // remaining points are switched off.
            if (!lastVisible && readyToFire) {
                // A point past a wall is mirrored back inside and its x step reversed: one that is
                // 3 units left of boundMin ends up 3 units right of it.
                if (px < Sprite2.leftLimit) {
                    px += 2 * (Sprite2.leftLimit - px);
                    dx = -dx;
                } else if (px > Sprite2.rightLimit) {
                    px -= 2 * (px - Sprite2.rightLimit);
                    dx = -dx;
                }
                // A point is blocked when it lies within 11 of a defender, hits a unit, or rises
                // above the cutoff.
                if (!Sprite2.isNearDefender(px, py, 11) && !hitTestUnits(px, py) && !(i1 >= 6 || py >> 16 < v13)) {
                    iconRects[i1][0] = (short) (px >> 16);
                    iconRects[i1][1] = (short) (py >> 16);
                    iconLit[i1] = true;
                    px += dx;
                    py += dy;
                } else {
                    lastVisible = true;
                    iconLit[i1] = false;
                }
            } else
                iconLit[i1] = false;
        }
    }

    /**
     * Walks from the middle of the level's table (endlessTripleOdds if
     * which==0, else endlessPairOdds) to the slot whose range holds key.
     * Returns 0 when it runs off either end.
     */
    private static int pickIndex(int which, int key) {
        byte[] table;
        if (which == 0)
            table = endlessTripleOdds[levelIndex2];
        else
            table = endlessPairOdds[levelIndex2];
        int length, mid;
        length = table.length;
        mid = length >> 1;
        // With the ascending table {0,10,30,60,100}, the walk starts at index 2. Key 45 steps up
        // to 3 and returns 3 because 30 < 45 < 60; key 5 steps down to 1 and returns 1. The walk
        // assumes ascending values.
        do {
            if (mid == 0 || mid == length)
                return 0;
            if (key < table[mid]) {
                if (key > table[mid - 1])
                    break;
                mid--;
            } else if (key == table[mid])
                return mid;
            else
                mid++;
        } while (true);
        return mid;
    }

    /**
     * Random block-pattern generator. Builds {@code endlessQueue[]} as a 15-slot
     * pattern: some matched triples, some pairs, plus random fill, with
     * occasional enemy types mixed in.
     */
    private static void buildPattern() {
        // The triple and pair counts come from the per-level tables using a percentile roll.
        int triples = pickIndex(0, nextRandom(100));
        int doubles = pickIndex(1, nextRandom(100));
        // Pairs are capped to the slots that triples leave free; 3 triples leave 6 slots, which
        // allows at most 3 pairs.
        if (doubles << 1 > 15 - triples * 3)
            doubles = 15 - triples * 3 >> 1;
        new StringBuffer().append("num of triples: ").append(triples);
        new StringBuffer().append("num of doubles: ").append(doubles);
        // Triples go left to right without overlap. With one triple the start falls in 0..12, so
        // the last cell is at most 14, and each placement raises the bound by 3 for the next.
        int bitmaskFree = 16 - (triples * 3);
        int positionIndex = 0;
        int usedColsMask = 0;
        for (int i = 0; i < triples; i++) {
            int triplet = nextRandom(endlessColorRange[levelIndex2]);
            positionIndex += nextRandom(bitmaskFree - positionIndex);
            new StringBuffer().append("filling triple at pos: ").append(positionIndex);
            // The mask records the three used slots, so later pairs and the random fill skip them.
            usedColsMask |= 7 << positionIndex;
            endlessQueue[positionIndex++] = triplet;
            endlessQueue[positionIndex++] = triplet;
            endlessQueue[positionIndex++] = triplet;
            bitmaskFree += 3;
        }
        for (int i = 0; i < doubles; i++) {
            int c;
            int column = nextRandom(endlessColorRange[levelIndex2]);
            // Pair slots are found by probing forward from a random start to the first unmarked
            // slot. The second cell is the following slot, wrapping from 14 to 0.
            for (c = nextRandom(15); (usedColsMask & 1 << c) != 0; c = (c + 1) % 15)
                ;
            new StringBuffer().append("filling double at pos: ").append(c);
            usedColsMask |= 1 << c;
            endlessQueue[c++] = column;
            if (c == 15)
                c = 0;
            usedColsMask |= 1 << c;
            endlessQueue[c] = column;
        }
        // 32767 covers the 15 slots, and any slot not yet marked gets a random colour from the
        // level's colour count.
        if ((usedColsMask ^ 32767) != 0) {
            for (int i = 0; i < 15; i++) {
                if ((usedColsMask & 1 << i) == 0)
                    endlessQueue[i] = nextRandom(endlessColorRange[levelIndex2]);
            }
        }
        if (enemyMix) {
            for (int i = 0; i < 15; i++) {
                // Values 0..5 of 100 pass, giving each slot a 6 in 100 chance of becoming an enemy
                // type.
                if (nextRandom(100) <= 5) {
                    int idx = nextRandom(enemyTypes.length);
                    endlessQueue[i] = enemyTypes[idx];
                }
            }
        }
    }

    /**
     * Creates a bubble of type 39 at grid (j, k) with extra flags l; cell (0, 0) also gets 0x4000.
     * The flags are set before syncPosition and updateGridCell.
     */
    private static Sprite2 spawnBubble(int i, int j, int k, int l) {
        Sprite2 cross = Sprite2.spawn();
        if (j == 0 && k == 0)
            cross.flags |= 0x4000;
        cross.type = 39;
        addBubble(cross, 0, j, k);
        cross.flags |= l;
        cross.syncPosition();
        cross.updateGridCell();
        return cross;
    }

    private static void applyEndlessRow() {
        Sprite2 prevList;
        backgroundDirty = true;
        Sprite2.gridDirty = true;
        // Odd rows are offset one column left and drawn 4 pixels left of the screen centre.
        boolean startsRightShift = (rowsAdded & 1) != 0;
        prevList = entities[0].anchor;
        Sprite2 sprite;
        int i1 = startsRightShift ? -1 : 0;
        int k1 = 1;
        // 4194308 is 0x400004. Bit 0x400000 is what onBubbleDestroyed counts in rowsCleared, and bit
        // 4 is cleared again for row-0 units below.
        int l1 = 4194308;
        int j1 = i1;
        sprite = spawnBubble(39, j1, k1, l1);
        // Fifteen bubbles are spawned in row 1, spreading out from the centre column to 7 on each
        // side.
        for (int i = 1; i <= 7; i++) {
            spawnBubble(39, j1 + i, k1, l1);
            spawnBubble(39, j1 - i, k1, l1);
        }
        // The centre bubble becomes the new head after entities[0], and flag 0x4000 moves from the
        // old head to it.
        entities[0].anchor = sprite;
        prevList.flags &= -16385;
        sprite.flags |= 0x4000;
        setPosition(0, (BaseCanvas.getScreenWidth() >> 1) + (startsRightShift ? -4 : 0) << 16, endlessRowY);
        // The power-up chance grows by the level's step each row. Once it beats a 0..99 roll, it
        // resets to the level's base value.
        animPhase += endlessPowerupStep[levelIndex2];
        int framesMask = 0;
        new StringBuffer().append("m_endless_currentLinePowerupProbability ").append(animPhase);
        if (animPhase > nextRandom(100)) {
            animPhase = endlessPowerupReset[levelIndex2];
            int count = 1;
            // Starts at one power-up and adds another with a 1 in 4 chance each time, up to the
            // level's maximum in endlessMaxPowerups.
            while (count < endlessMaxPowerups[levelIndex2]) {
                if (nextRandom(4) != 0)
                    break;
                count++;
            }
            int i = 32767;
            int j;
            // Each pass clears one random remaining bit among the 15 - j still set, so the chosen
            // columns are distinct. framesMask is the inverse, with the chosen columns set.
            for (j = 0; count-- > 0; ++j) {
                int k = findNthSetBit(i, nextRandom(15 - j) + 1);
                i ^= 1 << k;
            }
            framesMask = ~i;
        }
        // shift every live bubble one row down and colour the new top row
        for (int unitIndex = 0; unitIndex < Sprite2.count; unitIndex++) {
            Sprite2 unit = Sprite2.units[unitIndex];
            if (unit.ownerId < 0) continue;
            // On even rows the unit at column -7 of row 0 is removed and marked with 0x10000
            // instead of being shifted.
            if (!startsRightShift && unit.anchorY == 0 && unit.anchorX == -7) {
                removeBubble(unit);
                unit.flags |= 0x10000;
            } else {
                // Units in row 0 get their colour now. The decrement below moves them to row -1
                // and brings this call's row-1 spawns into row 0.
                if (unit.anchorY == 0) {
                    unit.flags &= ~4;
                    // Bit anchorX + 7 maps columns -7..7 to mask bits 0..14.
                    if ((1 << (unit.anchorX + 7) & framesMask) != 0) {
                        unit.type = pickColor(levelIndex2);
                    } else {
                        if (pendingRows != 0 && unit.anchorX + 7 < 15) {
                            unit.type = endlessQueue[unit.anchorX + 7];
                        } else {
                            unit.type = nextRandom(endlessColorRange[levelIndex2]);
                        }
                    }
                }
                // On odd rows i1 is -1, so every unit moves one column right; spawns at -8..6 land
                // on -7..7.
                unit.anchorX = unit.anchorX - i1;
                unit.anchorY = unit.anchorY - 1;
            }
        }
        // The parity of rowsAdded decides the offset of the next row.
        rowsAdded++;
    }

    private static void startEndlessLevel(int levelId) {
        // The label is set from the requested id before it is clamped to the last endless level;
        // with 5 levels, id 8 plays level 4.
        setLevelLabel(levelId);
        if (levelId >= endlessLevelCount)
            levelId = endlessLevelCount - 1;
        levelIndex2 = levelId;
        freezeCounter = 0;
        Sprite2.idleStreak = 0;
        rowsCleared = 0;
        animPhase = endlessPowerupStart[levelIndex2];
        colorCount = endlessSpecialStart[levelIndex2];
        bonusCount5 = endlessSpecialReset[levelIndex2];
        decisionStep = endlessSpecialStep[levelIndex2];
        new StringBuffer().append("m_endless_currentLevel ").append(levelId);
    }

    /**
     * Bubble-destroy hook — counts destroyed bubbles in endless mode.
     */
    public static final void onBubbleDestroyed(Sprite2 bubble) {
        if (gameMode == 2 && !gameOver) {
            // Every destroyed bubble is added to destroyedTotal, but only those spawned with flag
            // 0x400000 also count in rowsCleared.
            if ((bubble.flags & 0x400000) != 0)
                rowsCleared++;
            destroyedTotal++;
            new StringBuffer().append("endless mode destroyed bubbles: ").append(destroyedTotal);
            return;
        }
    }

    /**
     * Picks, from a random starting slot, the first of the level's five
     * colour entries that is at least 7; 0 if none is.
     */
    private static int pickColor(int ambientIndex) {
        int rowStart = BaseCanvas.randomRange(0, 5);
        for (int colourSlot = 0; colourSlot < 5; ++colourSlot) {
            // Slots are checked in order with wrap-around; a start of 3 checks slots 3, 4, 0, 1
            // and then 2.
            int slot = (rowStart + colourSlot) % 5;
            if (endlessColorSet[ambientIndex][slot] >= 7)
                return endlessColorSet[ambientIndex][slot];
        }
        return 0;
    }


    private static String[] TOKENS;


































    public  static int        effectVolume;







    private static short[][][] grid;



    static short[]         event;

















    /**
     * Entry 0 is the number of ordinary colors; every random color is nextRandom of this value.
     */
    private static byte[]  musicRawBytes;


    private static int             configCount;

    /**
     * Entry 0 is the starting power-up chance.
     */
    private static byte[]  loopBytes;

    /**
     * Entry 0 is the chance a power-up row resets to.
     */
    private static byte[]  introBytes;

    /**
     * Entry 0 is added to the power-up chance on every pushed row.
     */
    private static byte[]  outroBytes;

    private static byte[]  battleBytes;

    private static byte[]  probF;

    private static byte[]  defeatBytes;

    // 三连数量的概率分段表。
    private static byte[][]  bgmBanks;

    // 二连数量的概率分段表。
    private static byte[][]  doubleTable;

    // 已生成的行数。
    private static int     bgmVolume;


    // 当前行出现强化球的概率。
    private static int     bgmFadeStep;

    // 下一行 15 列的颜色。
    private static int[]   bgmTrackIds;

    /**
     * Row Y in 16.16 fixed point, shared by loadConfig and stepLevel.
     */
    private static int     bgmPosition;

    private static int     bgmLength;






    private static int     seFadeStep;

    private static boolean   isSoundBusy;


    private static int    bumpAmount;









    // 当前帧满足的条件位标。
    private static int      eventFlags;


    // 本轮新清零的条件位标。
    private static int      clearFlags;


    // 持续保持的条件位标。
    private static int      emitterX;


















    /**
     * One animation per type-1 element of the loaded level, in file order.
     */
    private static Sprite[]        explosionFrames;

    /**
     * One flag per sprites[] slot (107 entries) that marks slots loaded for the level; element
     * types 0 to 20 map to slots 79 to 99.
     */
    private static boolean[]       explosionActive;

    /**
     * One frame bit mask per element type (21 entries); it resets to 1 when levels are cleared.
     */
    private static int[]        explosionX;



    private static Sprite[]        reflectionSprites;


    // 当前显示的分数，逐步追向目标分数。
    private static int         displayTime;

    private static String       levelLabel;

    /**
     * Alarm countdown in milliseconds, reduced by BaseCanvas.elapsedMillis each tick; any value
     * above zero means the alarm is running.
     */
    private static int      alarmTicks;

    /**
     * Number of effect bursts still to show while the alarm runs. It is compared against the whole
     * seconds left.
     */
    private static int      alarmFrames;


    /**
     * Reads levelCount as a byte and configCount as an int, then one record per config, then
     * builds the whole starting board; the shared readPos cursor must already point at the start
     * of this block.
     */
    private static void loadConfig(final byte[] data)
    {
        try
        {
            levelCount    = readByte(data);
            configCount   = readInt(data);

            new StringBuffer().append("m_blitzmode_num_configs ").append(configCount);

            // Each table holds one entry, and only index 0 of any of them is read by the code
            // here.
            musicRawBytes  = new byte[1];
            loopBytes      = new byte[1];
            introBytes     = new byte[1];
            outroBytes     = new byte[1];
            battleBytes    = new byte[1];
            probF          = new byte[1];
            defeatBytes    = new byte[1];
            doubleTable    = new byte[1][6];
            bgmBanks       = new byte[1][4];

            int index = 0x00000000;

            while (index < configCount)
            {
                // Each record is 17 bytes in this fixed order: seven single values, four
                // triple-count bands, then six double-count bands.
                musicRawBytes[index] = readByte(data);
                loopBytes[index]     = readByte(data);
                introBytes[index]    = readByte(data);
                outroBytes[index]    = readByte(data);
                battleBytes[index]   = readByte(data);
                probF[index]         = readByte(data);
                defeatBytes[index]   = readByte(data);

                bgmBanks[index][0] = readByte(data);
                bgmBanks[index][1] = readByte(data);
                bgmBanks[index][2] = readByte(data);
                bgmBanks[index][3] = readByte(data);

                doubleTable[index][0] = readByte(data);
                doubleTable[index][1] = readByte(data);
                doubleTable[index][2] = readByte(data);
                doubleTable[index][3] = readByte(data);
                doubleTable[index][4] = readByte(data);
                doubleTable[index][5] = readByte(data);

                index ++;
            }

            // Zeroing the getSpeedTier baselines makes its first delta equal bestScore3 plus fuel.
            pendingSpawns  = 0;
            clearing     = false;
            timerRunning = false;
            fadeLevel2   = 0;
            fadeTarget2  = 0;
            // The + binds before <<, so this is (playTop + 16) << 16 minus 8 << 16; playTop = 100
            // gives 108 << 16.
            bgmPosition  = (playTop + 4 + 12 << 16) - 524288;

            // 第一行：中心列及左右各 7 列
            spawnBubble(39, 0, 0, 4194308);
            setPosition(0, (BaseCanvas.getScreenWidth() >> 1) << 16, bgmPosition);
            for (int offset = 1; offset <= 7; offset++)
            {
                spawnBubble(39,  offset, 0, 4194308);
                spawnBubble(39, -offset, 0, 4194308);
            }

            bgmVolume       = 0;
            freezeCounter       = 0;
            Sprite2.idleStreak    = 0;
            // The power-up chance starts here; stepLevel raises it for each row and drops it back
            // after a power-up row.
            bgmFadeStep     = loopBytes[0];
            colorCount      = battleBytes[0];
            bonusCount5     = probF[0];
            decisionStep    = defeatBytes[0];
            pendingSpawns     = 0;

            new StringBuffer().append("m_blitzmode_currentLevel ").append(0);

            // One color per column, indexed by column + 7, so column -7 uses entry 0 and column 7
            // uses entry 14.
            bgmTrackIds = new int[15];

            // 预先推入其余的行
            for (int i = 0; i < levelCount - 1; i++)
            {
                fillLine();
                stepLevel(true);
            }

            bgmLength = 0;
            Sprite2.updateStats();

            // timeBytes must already hold at least five bytes; updateTimer later writes digits into
            // them.
            for (int i = 0; i < 5; i++)
                timeBytes[i] = (byte)0;
            return;
        }
        catch (Exception E)
        {
            return;
        }
    }

    /**
     * Spawns the next row at row 1, colors the bubbles that were on row 0, and moves every live
     * bubble up one row, with a column shift on odd counts. It must follow a fillLine call,
     * because the colors come from bgmTrackIds.
     */
    private static void stepLevel(boolean flag)
    {
        backgroundDirty = true;

        Sprite2.gridDirty = true;

        // The parity of the rows pushed so far picks the staggered layout for this row.
        final int oddLine = ((bgmVolume & 0x01) != 0) ? 1 : 0;

        final Sprite2 previousHead = entities[0].anchor;

        // 奇数行整体左移一列
        final int shift = oddLine != 0 ? -1 : 0;
        final Sprite2 newHead = spawnBubble( 39,      shift, 1,       4194308);
        for (int offset=1; offset<=7; offset++){
            spawnBubble(39,shift+offset,1, 4194308);
            spawnBubble(39,shift-offset,1, 4194308);
        }
        // The new center bubble replaces the old head, and bit 0x4000 moves from the old head to
        // the new one.
        entities[0].anchor = newHead;

        previousHead.flags &= ~0x4000;
        newHead.flags |= 0x4000;
        // Odd rows also place the anchor 4 units left of screen center before the shift to 16.16.
        final int moverIndex          = oddLine != 0 ? -4 : 0;
        setPosition   ( 0, ((BaseCanvas.getScreenWidth() >> 1) + moverIndex)                    << 16, bgmPosition);

        // Example: a start of 10 and a step of 5 gives 15, so this row gets power-ups when
        // nextRandom(100) returns less than 15.
        bgmFadeStep += outroBytes[0];

        int powerupMask = 0;
        new StringBuffer().append("m_blitzmode_currentLinePowerupProbability ").append(   bgmFadeStep);
        if (bgmFadeStep > nextRandom(100))
        {
            bgmFadeStep = introBytes[0];

            int picks = 3;
            // 0x7FFF has one bit for each of the 15 columns; each pick clears one bit, and the
            // draw range shrinks from 15 to 13 so it counts only the bits still set.
            int freeBits = 0x00008000 - 0x00000001;

            int picked = 0x00000000;

            // 在 15 列中随机挑出 3 列放强化球
            while (picks-- > 0)
            {
                freeBits = freeBits ^ (0x00000001 << findNthSetBit( freeBits, nextRandom(15-picked)+1 ));
                picked ++;
            }

            // Inverting turns the three cleared bits into the power-up columns; all bits above 14
            // are set as well.
            powerupMask = freeBits ^ 0xFFFFFFFF;
        }

        int index = 0x00000000;

        while (index < Sprite2.count)
        {
            final Sprite2 bubble;

            if ((bubble = Sprite2.units[index]).ownerId >= 0)
            {
                final boolean evenLine = oddLine == 0;
                final boolean topRow   = bubble.anchorY == 0;
                final boolean leftEdge = bubble.anchorX == -7;

                // On even rows the row-0 bubble at column -7 is removed and tagged with 0x10000,
                // so it gets neither a color nor a move.
                if (evenLine && topRow && leftEdge)
                {
                    removeBubble                  (bubble);
                    bubble.flags |= 0x10000;
                }
                else
                {
                    // Coloring happens before the row decrement, so only bubbles that started this
                    // call on row 0 are colored.
                    if (bubble.anchorY == 0)
                    {
                        bubble.flags &= ~4;

                        // A zero bit takes the color that fillLine prepared, or a fresh random
                        // color if column + 7 is past 14; a set bit takes a random color from
                        // colorCodes.
                        switch (powerupMask & (0x00000001 << (bubble.anchorX + 7)))
                        {
                            case 0x0000:
                                if ((bubble.anchorX + 7) >= 0x000F) bubble.type = nextRandom(musicRawBytes[0]);
                                else                 bubble.type = bgmTrackIds[(bubble.anchorX + 7)];
                                break;

                            default:
                                bubble.type = (colorCodes[ BaseCanvas.randomRange(0, colorCodes.length)]);
                                break;
                        }
                    }

                    // On odd rows shift is -1, so every live bubble's column goes up by one; a
                    // bubble spawned at shift - 7 = -8 ends at -7.
                    bubble.anchorX -= shift;
                    bubble.anchorY --;
                }
            }

            index ++;
        }

        // The new count sets the parity for the next call.
        bgmVolume ++;
    }

    // 生成下一行 15 列的颜色：随机数量的三连、二连，其余单个随机
    private static void fillLine()
    {
        // findIndex turns a draw from nextRandom(100) into a band index in the triple table or the
        // double table, and that index is the number of runs.
        final int triples  = findIndex( 0x00000000, nextRandom(100) );
        int doubles        = findIndex( 0x00000001, nextRandom(100) );
        final int tripleCells = triples * 3;

        // Doubles are capped to fit the columns left after the triples: 2 triples use 6 cells,
        // leaving 9, so at most 4 doubles.
        if ( (doubles << 1) > (15 - tripleCells) )
            doubles = (15 - tripleCells) >> 1;

        new StringBuffer().append("num of triples: ").append(triples);
        new StringBuffer().append("num of doubles: ").append(doubles);

        // Triples go left to right, and pos only grows by the draws. Example: two triples give a
        // limit of 10; a draw of 4 fills columns 4 to 6, pos becomes 7 and limit 13, so the second
        // draw ranges over 13 - 7 = 6 values.
        int limit    = 16 - tripleCells;
        int pos      = 0x00000000;
        int usedMask = 0x00000000;

        for (int n = 0; n < triples; n++)
        {
            final int color = nextRandom(musicRawBytes[0]);

            pos += nextRandom(limit - pos);

            new StringBuffer().append("filling triple at pos: ").append(pos);
            // usedMask marks occupied columns as bits 0 to 14, and the double and fill-in passes
            // read it.
            usedMask |= (0x00000007 << pos);

            bgmTrackIds[pos ++] = color;
            bgmTrackIds[pos ++] = color;
            bgmTrackIds[pos ++] = color;

            limit += 3;
        }

        for (int n = 0; n < doubles; n++)
        {
            final int color = nextRandom(musicRawBytes[0]);

            // 从随机列起向右找空列
            int first = nextRandom(15);

            // The scan wraps with % 15, so a taken column 14 moves the search on to column 0.
            while ((usedMask & (0x00000001 << first)) != 0x00000000)
                first = ( (first+1)%(15) );

            new StringBuffer().append("filling double at pos: ").append(first);

            usedMask = ( usedMask | (0x00000001 << first) );

            // The post-increment makes first the column of the second cell.
            bgmTrackIds[first ++] = color;

            // 第二格超出最右列时回到第 0 列
            final int second = first == 15 ? 0x00000000 : first;

            usedMask = ( usedMask | (0x00000001 << second) );
            bgmTrackIds[second] = color;
        }

        // Every column still clear in usedMask gets its own random color; when all 15 bits are set
        // the XOR is zero and this step is skipped.
        if ((usedMask ^ 0x7FFF) != 0x00000000)
        {
            for (int k=0;k< 15;k++)
                if ((usedMask & (0x00000001<<k))==0x00000000)
                    bgmTrackIds[k] = nextRandom(musicRawBytes[0]);
        }

        // A column is replaced when its draw is 5 or less, and this replacement ignores the runs
        // placed above.
        if (bgmPlaying)
            for (int k=0;k< 15;k++)
                if (nextRandom(100)<=5)
                {
                    final int pick = nextRandom(enemyTypes.length);
                    bgmTrackIds[k] = enemyTypes[pick];
                }
    }

    /**
     * Table 0 selects the triple bands and any other value selects the double bands. Example with
     * bands {10,40,70,90} and value 50: pos starts at 2, 50 < 70 and 50 > 40, so it returns 2.
     * With value 5 it steps down to 0 and returns 0. On an ascending table the walk moves in only
     * one direction.
     */
    private static int findIndex(final int table, final int value)
    {
        final byte[] steps;

        if (  table == 0x00000000 ) steps = bgmBanks[0];
        else                        steps = doubleTable[0];

        // 从中间开始逐格移动，找到 value 所在的区间
        final int length = steps.length;
        int pos = length >> 1;

        while (pos != 0x00000000 && pos != length)
        {
            if (value < steps[pos])
                 if (value > steps[pos-1])
                    return pos;
                else
                    pos--;
            else
                if (value == steps[pos])
                    return pos;
                else
                    pos++;
        }

        // Reaching either end returns 0, so a value below the first band or past the last band
        // gives no runs.
        return 0x00000000;
    }

    /**
     * Adds the growth in bestScore3 and fuel since the previous call, stores the current values as
     * the new baselines, and sorts the sum by three limits read with getSpriteCoord. It returns
     * 42, 7, 9 or 8 chosen at random, or 41, as the sum rises.
     */
    public static final int getSpeedTier()
    {
        // Example: bestScore3 rising from 100 to 130 with fuel unchanged gives delta 30.
        int delta   = bestScore3 - fadeLevel2;
            delta  += (fuel   - fadeTarget2);

        fadeLevel2 = bestScore3;
        fadeTarget2 = fuel;

        final short low  = getSpriteCoord(63, 0x001B, 0x0005);
        final short mid  = getSpriteCoord(63, 0x001C, 0x0005);
        final short high = getSpriteCoord(63, 0x001D, 0x0005);

        if (delta < low )                    return 42;
        if (low  <= delta && delta < mid )   return 7;
        // In the middle band the result is 9 when randomRange(0, 2) returns 0, and 8 otherwise.
        if (mid <= delta && delta < high )   return BaseCanvas.randomRange(0, 2)==0
           ? 9
           : 8;

        return 41;
    }

    /**
     * Sets bit 0x10000 on every bubble in Sprite2.all, the same bit stepLevel puts on a bubble it
     * removes.
     */
    private static void markAllDirty()
    {
        for (int index = 0x00000000; index < Sprite2.count; index ++)
            Sprite2.units[index].flags |= 0x10000;
    }

    /**
     * Loads a level through Sprite2.loadLevel and places index bestScore4 at screen center. Any
     * exception ends the call quietly, and the later fields are then left as they were.
     */
    private static void startGame(final byte[] data)
    {
        try
        {
            seFadeStep = bestScore4;

            Sprite2.loadLevel( data );

            Sprite2.gridDirty = true;

            // The Y is (playTop + 14 - 8) in 16.16 fixed point: playTop = 100 gives 106 << 16, two
            // units above the row Y that loadConfig uses.
            setPosition   (
                    seFadeStep,
                    (BaseCanvas.getScreenWidth() >>  1) << 16,
                    ((playTop+4+10)<<16) - 524288
            );

            cameraStep = 13;
            boardOffset = boardBottom = getScreenHeight();

            isSoundBusy = false;
            return;
        }
        catch (Exception E)
        {
            return;
        }
    }

    private static void beginLevel(final int score2)
    {
        bumpTicks     = score2;
        bumpAmount     = 0x00000001;
        anchorZ = anchorY2;
    }

    // 读取触发器：数量，然后每条为 选项、重复次数、置位条件、清零条件、上升沿条件、下降沿条件、命令
    private static void loadTriggers(final byte[] data)
    {
        // The count is reset first, so a read failure keeps only the triggers stored before it.
        particleCount = 0x00000000;

        try
        {
            int remaining = readInt(data);
            new StringBuffer().append("Total triggers ").append(remaining);

            // Only five records are read, matching the five-slot limit below; a count of 7 becomes
            // 5 and the last two records are never read.
            if (remaining >= 0x00000005) { new StringBuffer().append("count ").append(remaining); remaining = 0x00000005; }

            while (remaining-- > 0x00000000)
            {
                final int options    = readInt(data);
                final int repeat     = readInt(data);
                final int setMask    = readInt(data);
                final int clearMask  = readInt(data);
                final int risenMask  = readInt(data);
                final int fallenMask = readInt(data);
                final int command    = readInt(data);

                // A record is stored repeat times in consecutive slots: repeat 3 fills three
                // slots, zero or a negative value stores nothing, and copies past slot five are
                // dropped.
                int copies = repeat;
                while (copies-- > 0x00000000)
                {
                    if (particleCount<5)
                    {
                        hiddenRows[particleCount] = command;
                        hiddenCols[particleCount] = options;
                        lockedRows[particleCount] = setMask;
                        lockedCols[particleCount] = clearMask;
                        particleLife[particleCount] = risenMask;
                        particleSize[particleCount] = fallenMask;
                        particleCount++;
                    }
                }
            }
        }
        catch (Exception e) {}

        // This sets the baseline bits, so conditions already true at load time do not count as
        // rising edges on the first applyTriggers pass.
        updateFlags();
    }

    // 检查所有触发器，条件满足时执行其命令
    private static void applyTriggers()
    {
        // The edge totals restart on each pass, so risen and fallen requirements match only
        // changes seen during this pass.
        menuTicks = 0x00000000;
        clearFlags = 0x00000000;

        updateFlags();

        int slot  = 0x00000000;

        while (slot  < particleCount)
        {
            // menuOrder maps the current position to a trigger slot; one-shot removals reorder it.
            final int trigger    = menuOrder[slot ];
            final int options    = hiddenCols[trigger];
            final int setMask    = lockedRows[trigger];
            final int clearMask  = lockedCols[trigger];
            final int risenMask  = particleLife[trigger];
            final int fallenMask = particleSize[trigger];

            // A trigger fires when every required bit matches. Example: set mask 0x2 with risen
            // mask 0x2 fires only in a pass where bit 0x2 turned on.
            if ( (eventFlags & setMask)==setMask
                    && (~eventFlags & clearMask)==clearMask
                    && (menuTicks & risenMask)==risenMask
                    && (clearFlags & fallenMask)==fallenMask
                    )
            {
                queueCommand(hiddenRows[trigger]);
                // 一次性触发器：与末尾交换后移出列表
                if ((options&1)!=0x00000000)
                {
                    final int current = slot;
                    // slot is not advanced, so the trigger swapped in from the end is tested next.
                    // With three triggers, a one-shot at position 0 trades places with position 2
                    // and the count drops to 2.
                    if (current<particleCount)
                    {
                        particleCount--;
                        final int last = menuOrder[particleCount];
                         menuOrder[particleCount] = menuOrder[current];
                         menuOrder[current      ] = last;
                    }
                }
                else
                {
                    slot ++;
                }

                // Flags are recomputed after each firing, so later triggers see the current state,
                // and any new edges join this pass's totals.
                updateFlags();
            }
            else
            {
                slot ++;
            }
        }
    }

    // 重新计算条件位标，并累计上升沿与下降沿
    private static void updateFlags()
    {
        menuRound = eventFlags;
        eventFlags = 0x00000000;

        if (dialogHeight == 0x00000001)
            eventFlags |= 0x00000001;

        if (isActiveState())
            eventFlags |= 0x00000002;

        if (faceSprite != null && Sprite.getFrame(faceSprite) == faceAnimation)
                                                       eventFlags |= 0x00000004;
        if (Sprite2.resetQueued)                   eventFlags |= 0x00000008;

        // Bit 0x10 needs the current actor's counter to be a positive multiple of thresholds[0]:
        // with a divisor of 5, counters 5 and 10 set it, and 0 and 7 do not.
        final int divisor  = thresholds[0];
        if (Sprite2.target != null && Sprite2.target.ownerId >=0x0000)
        {
            final short value = entities[Sprite2.target.ownerId].frameIndex;
            if (value > 0x00000000 && value%divisor == 0x00000000)
                eventFlags |= 0x00000010;
        }
        if (Sprite2.pathing && screenId < 0x00000011)
            eventFlags |= 0x00000020;
        if (Sprite2.frameSlot == 0x00000001)
            eventFlags |= 0x00000040;

        // The two buttonState limits are skipped while playerCount is 2.
        if (playerCount != 0x00000002)
        {
            if (buttonState > thresholds[1])
                eventFlags |= 0x00000080;
            if (buttonState > thresholds[2])
                eventFlags |= 0x00000100;
        }

        // Passing the limit latches 0x200 in emitterX, sets 0x400 for this update only, and zeroes
        // cellSize. Later updates keep 0x200 through the latch, while 0x400 drops and so records a
        // falling edge.
        if (thresholds[0x00000003] > 0x00000000)
        {
            if (cellSize > thresholds[3])
            {
                emitterX |=0x00000200;
                eventFlags |= 0x00000200;
                eventFlags |= 0x00000400;
                cellSize = 0x00000000;
            }
            else if ((emitterX &0x00000200)!=0x00000000)
            {
                eventFlags |= 0x00000200;
            }
        }
        // Same latch for cellOffset with bits 0x800 and 0x1000, used only when thresholds[4] is
        // positive.
        if (thresholds[0x00000004] > 0x00000000)
        {
            if (cellOffset > thresholds[4])
            {
                emitterX |=0x00000800;
                eventFlags |= 0x00000800;
                eventFlags |= 0x00001000;
                cellOffset = 0x00000000;
            }
            else if ((emitterX &0x00000800)!=0x00000000)
            {
                eventFlags |= 0x00000800;
            }
        }

        // Example: old bits 0x3 and new bits 0x6 differ in 0x5, so 0x4 is added as risen and 0x1
        // as fallen.
        menuTicks |= (menuRound  ^ eventFlags) & eventFlags;
        clearFlags  |= (menuRound  ^ eventFlags) & menuRound ;
    }

    /**
     * Caches sprites[18], [17] and [40] only if they are not already cached. Outside mode 99 it
     * reads three coordinate pairs from table 3; each pair gets a value minus the screen height and
     * that value plus the screen height, which equals the raw coordinate. Example: coordinate 150
     * on a 160 high screen gives bodyBaseY -10 and bodyY 150.
     */
    private static void initActors()
    {
        if (dialogBox        == null) dialogBox        = sprites[ 0x12];
        if (iconSprite       == null) iconSprite       = sprites[ 0x11];
        if (cornerSprite == null)        cornerSprite   = sprites[ 40];

        if (gameMode != 99)
        {
            bodyBaseY = getSpriteCoord(3, 0, 3) - getScreenHeight();
            bodyX   = getSpriteCoord(3, 0, 2);
            bodyY   = bodyBaseY + getScreenHeight();
            faceBaseY        = getSpriteCoord(3, 2, 3) - getScreenHeight();
            faceX        = getSpriteCoord(3, 2, 2);
            faceY        = faceBaseY + getScreenHeight();
            frameBaseY     = getSpriteCoord(3, 1, 3) - getScreenHeight();
            frameX   = getSpriteCoord(3, 1, 2);
            frameY   = frameBaseY + getScreenHeight();
        }
    }

    /**
     * Cached sequences are only dropped, while the four sprites are freed and nulled, so the next
     * initActors takes fresh entries from sprites[].
     */
    private static void releaseActors()
    {
        dialogBox = null;
        iconSprite = null;
        Sprite.release(bodySprite); bodySprite = null;
        Sprite.release(faceSprite);       faceSprite = null;
        Sprite.release(bodyBackSprite);  bodyBackSprite = null;
        cornerSprite = null;
        Sprite.release(frameSprite);        frameSprite = null;
    }

    /**
     * Sets faceSprite's target to faceAnimation, the position that updateFlags compares for bit 0x4, and
     * sets the cannon's target to 0.
     */
    public static final void resetPositions()
    {
        Sprite.setAnimationMode(faceSprite, 21, 30);
        Sprite.setTarget      (faceSprite,  faceAnimation);
        setSpriteFrame(15, 30);
        Sprite.setTarget      (bodySprite,  0);
    }

    /**
     * alternate selects mode 28 and a frame from randomRange(11, 14); otherwise it selects mode 22
     * and randomRange(9, 11); attr is 20 in both cases.
     */
    private static void updateLayout(final boolean alternate)
    {
        Sprite.setAnimationMode(faceSprite, alternate ? 28 : 22, 20);

        final int normalFrame    = BaseCanvas.randomRange(9, 11);
        final int alternateFrame = BaseCanvas.randomRange(11, 14);

        setSpriteFrame(alternate ? alternateFrame : normalFrame, 20);
    }

    /**
     * Returns false when there is no cannon sprite, and otherwise true only for animation
     * positions 0, 5, 10, 14 and 15; the result feeds condition bit 0x2.
     */
    private static boolean isActiveState()
    {
        if (bodySprite == null) return false;
        return Sprite.getFrame(bodySprite) == 0x0000
                || Sprite.getFrame(bodySprite) == 0x000A
                || Sprite.getFrame(bodySprite) == 0x000E
                || Sprite.getFrame(bodySprite) == 0x0005
                || Sprite.getFrame(bodySprite) == 0x000F;
    }

    /**
     * Keeps bodyBackSprite and bodySprite on the same mode and attr.
     */
    private static void setSpriteFrame(final int mode, final int attr)
    {
        Sprite.setAnimationMode         (bodyBackSprite  , mode, attr);
        Sprite.setAnimationMode         (bodySprite  , mode, attr);
    }

    /**
     * Both sprites get the same rectangle; the cannon starts at frame 25 when its current position
     * is 1, and the button always starts at 0.
     */
    private static void setSpriteRect(final int x, final int y,final int width,final int height)
    {
        int startFrame = 0x00000000;

        if (Sprite.getFrame(bodySprite)==0x00000001) startFrame = 25;

        Sprite.startAnimationFull(bodyBackSprite , x, y,width,height,0   );
        Sprite.startAnimationFull(bodySprite , x, y,width,height,startFrame);
    }

    /**
     * Looks up a position in table 65 for the slot that clampSlot gives and shows it as a popup.
     */
    static final void showHint(final int coin)
    {
        showPopup(getSpriteCoord(65, clampType(coin), 0x0006));
    }

    private static void showPopup(final int pos)
    {
        // Places the popup at column 2 plus half of column 5 and column 3 plus half of column 6 of
        // entry 36 in table 3; for example 20 and 40 give an x of 40.
        Sprite.spawnLabel(pos, 3, 0, getSpriteCoord(3,36,2) + (getSpriteCoord(3,36,5) >> 1), getSpriteCoord(3,36,3) + (getSpriteCoord(3,36,6) >> 1), 0x00000001, false, 100);
    }

    /**
     * Undoes loadLevels: it clears all 107 slot flags and nulls every flagged sprite except slot
     * 87, resets the 21 frame masks to 1, and frees all element animations.
     */
    private static void clearLevels()
    {
        for (int index = 0x00000000; index < 0x0000006B; index++)
        {
            if (explosionActive[index])
            {
                if (index != 0x00000057)
                    sprites[index] = null;

                explosionActive[index] = false;
            }
        }

        for (int index = 0x00000000; index < 0x00000015; index++)
            explosionX[index] = 1;

        for (int index = 0x00000000; index < explosionFrames.length; index++)
        {
            Sprite.release(explosionFrames[index]);
            explosionFrames[index] = null;
        }

        explosionFrames = null;
    }

    // 读取关卡元素：第一遍统计并标记所需精灵，第二遍创建动画
    private static void loadLevels(final boolean keepSprites, final int resourceId)
    {
        // Both tables are created on first use, so clearLevels and later calls reuse them.
        if (explosionActive == null)
        {
            explosionActive = new boolean[0x6B];

            for (int index = 0x00000000; index < 0x6B; index ++)
                explosionActive[index] = false;
        }

        if (explosionX == null)
        {
            explosionX = new int[0x00000015];

            for (int index = 0x00000000; index < 0x00000015; index ++)
                explosionX[index] = 0x00000001;
        }

        // Without keepSprites, the previously flagged sprites are dropped before new ones are
        // flagged.
        if (!keepSprites)
        {
            for (int index = 0x00000000; index < 0x0000006B; index++)
            {
                if (explosionActive[index])
                {
                    sprites[index] = null;
                    explosionActive[index] = false;
                }
            }
        }

        BaseCanvas.selectResource("/10");

        final byte[] levelBytes = BaseCanvas.readBytes(resourceId);

        BaseCanvas.closeResource();

        int starCount = 0x00000000;
        int ballCount = 0x00000000;

        if (explosionFrames != null)
            for (int index = 0x00000000; index < explosionFrames.length; index++)
            {
                Sprite.release(explosionFrames[index]);
                explosionFrames[index] = null;
            }

        explosionFrames = null;

        // Both passes restart the shared readPos cursor; the loop depends on readShort moving it
        // forward past each value.
        readPos = 0x00000000;

        while (readPos < levelBytes.length)
        {
            // Each element is one type byte and two shorts, followed by three shorts for types 1
            // and 2; other types carry only that header.
            final int type = levelBytes[readPos++]&0x000000FF;

            readShort(levelBytes);
            readShort(levelBytes);

            if (type == 1)
            {
                final short sprType = readShort( levelBytes);
                readShort(levelBytes);
                // The stored frame value is a bit index: a frame of 2 gives mask 4.
                final int frameMask = (0x00000001 << readShort( levelBytes));
                // Slot 87 (type 8) is never flagged here. For another type, such as type 3, slot
                // 82 is flagged and explosionX[3] is set to the mask, and a later element of the
                // same type replaces that mask.
                if ((sprType+79)!=0x00000057)
                {
                    explosionActive[sprType+79] = true;
                    explosionX[sprType] = frameMask;
                }
                starCount++;
            }
            else if (type == 2)
            {
                final short sprType = readShort( levelBytes);
                readShort( levelBytes);
                readShort( levelBytes);

                if ((sprType+79)!=0x00000057)
                    explosionActive[sprType+79] = true;

                ballCount++;
            }
        }

        // Sprites are built only for the flagged types, from resource "/11", and only when they
        // were not kept.
        if (!keepSprites)
        {
            BaseCanvas.selectResource("/11");

            for (int index = 0x00000000; index < 0x00000015; index++)
                if (explosionActive[index+79]) sprites[index+79] = createSprite(index, explosionX[index], true);

            BaseCanvas.closeResource();
        }

        // Sized by the first pass, so every type-1 element has a place in file order.
        explosionFrames = new Sprite[starCount];

        int starIndex = 0x00000000;

        readPos = 0x00000000;

        // elementIndex counts elements of every type, and each animation gets its index plus 1, so
        // the first element is 1.
        int elementIndex = 0x00000000;
        while (readPos < levelBytes.length)
        {
            final int type = levelBytes[readPos++] & 0x000000FF;
            final short spr_x = readShort(levelBytes);
            final short spr_y = readShort(levelBytes);

            if (type == 1)
            {
                final short sprType = readShort(levelBytes);
                final short param   = readShort( levelBytes);
                final short frame   = readShort( levelBytes);

                if (sprites[sprType+79] != null) explosionFrames[starIndex] = Sprite.spawnAnimationDefault(sprites[sprType+79], frame, spr_x, spr_y, param, elementIndex+1, 20, 6);

                starIndex ++;
            }
            else if (type == 2)
            {
                final short sprType = readShort( levelBytes);
                final short param   = readShort( levelBytes);
                final short frame   = readShort( levelBytes);

                if (sprites[sprType+79] != null)
                    Sprite.spawnAnimationDefault(sprites[sprType+79], frame, spr_x, spr_y, param, elementIndex+1, 20, 11);

                ballCount++;
            }

            elementIndex ++;
        }
    }

    private static int randomPick()
    {
        // The index comes from randomRange(0, hintIndex + 1), so hintIndex limits which entries of
        // explosionY can be picked.
        return explosionY[BaseCanvas.randomRange( 0x00000000, (hintIndex+1) )];
    }

    /**
     * Frees the banner and the three reflection sprites, skipping null entries, then clears the
     * label and the per-level bonus.
     */
    private static void freeSprites()
    {
        if (bannerSprite != null)
        {
            Sprite.release(bannerSprite);
            bannerSprite = null;
        }

        for (int index = 0x00000000; index < 0x00000003; index++)
            if (reflectionSprites[index] != null)
            {
                Sprite.release(reflectionSprites[index]);
                reflectionSprites[index] = null;
            }

        levelLabel = null;
        bonusThisLevel       = 0x00000000;
    }

    // 刷新时间文本，并让显示分数逐步追向目标分数
    private static void updateTimer()
    {
        int seconds;
        // A countdown from thresholds[3] when clearedFlag is set, otherwise the elapsed time, then
        // whole seconds clamped at 0; 60000 ms with 45500 elapsed gives 14.
        if ((seconds = (clearedFlag ? thresholds[3] - elapsedMs2 : elapsedMs2) / 1000) < 0)
            seconds = 0x00000000;

        final byte[] tc = timeBytes;

        // Mode 11 writes only two digits of seconds % 61, covering 0 to 60.
        if (gameMode == 11)
        {
            final int sec = seconds % 61;
            tc[0] = (byte)(0x30+(sec/0x0A)%0x0A);
            tc[1] = (byte)(0x30+(sec  )%0x0A);
        }
        else if (tc.length>=0x00000005)
        {
            // Writes MM:SS in ASCII, where 0x30 is '0' and 0x3A is ':'; 125 seconds shows as
            // 02:05, and minutes wrap past 99 because each digit is taken % 10.
            final int min = seconds / 60;
            final int sec = seconds % 60;
            tc[0] = (byte)(0x30+(min/0x0A)%0x0A);
            tc[1] = (byte)(0x30+(min  )%0x0A);
            tc[2] = (byte)0x03A;
            tc[3] = (byte)(0x30+(sec/0x0A)%0x0A);
            tc[4] = (byte)(0x30+(sec  )%0x0A);
        }

        final int target = BaseCanvas.toFixed(baseScore);
        final int diff   = target - displayTime;

        // The speed per second is four times the gap, with a floor of 2 * TRIG_SCALE. Example: a
        // gap of 1000 gives 4000 per second, so a 50 ms frame moves 200.
        int step = (diff < 0 ? -diff : diff) << 2;

        if (step < BaseCanvas.TRIG_SCALE<<1)
            step = BaseCanvas.TRIG_SCALE<<1;

        if (diff<0)
        {
            displayTime -= step*BaseCanvas.elapsedMillis/1000;
        }
        else if (diff>0)
        {
            // Upward moves are clamped at the target.
            displayTime += step*BaseCanvas.elapsedMillis/1000; if (displayTime>target) displayTime = target;
        }

        logState();

        removeCommand(0x00000054);
    }

    private static void setLevelLabel(final int level)
    {
        // The label is one-based, so level 0 shows as "1".
        levelLabel = new StringBuffer().append("").append(level+1).toString();
    }

    private static void logState()
    {
        new StringBuffer().append("").append(bonusThisLevel);
    }

    public static void setTimeLimit()
    {
        alarmTicks = 5000;
        alarmFrames = 5;
    }

    /*
     * Runs one game screen with three jobs: a timed alarm that moves, converts or reshuffles flagged
     * units when it runs out; area blasts that tag nearby units and push special actors away; and a
     * loading/selection overlay. All state is held in static fields, so every method reads and changes
     * the same shared values. handleScreenEvent picks its work by event code: 0 sets up, 3 tears down,
     * 2 draws and 1 handles the per-tick update and input. The ten-slot target list is filled by
     * addTarget, emptied by removeTarget and clearTargets, and read by aimAtNearestTarget.
     * arrangeUnits borrows the inventory arrays as scratch space.
     */
    public static int bestScore2;
    private static int msgX;
    private static int msgY;
    /**
     * Current page of the item list, from 0 to 2; each page holds two slots and is 500
     * scrollTarget units wide.
     */
    private static int pageIndex;
    private static int fadeTarget;
    private static int blinkTimer;
    public static int backgroundIndex;
    public static int playerGold;
    /**
     * The four inventory arrays double as scratch buffers in arrangeUnits: wanted type per slot,
     * current type per slot, collected types, and a per-type tally that needs at least seven
     * entries.
     */
    private static int[] inventoryIds;
    private static int[] inventoryAmounts;
    private static int[] inventoryDurability;
    private static int[] inventoryTypes;
    /**
     * Ten-slot target list with null marking a free slot; aimAtNearestTarget scans it and drawGame
     * draws each entry as a direction pointer.
     */
    private static Sprite2[] actors2;
    private static boolean isBossAlive;
    private static boolean isBossVisible;
    private static boolean bossEnraged;
    private static boolean bossDefeated;
    private static boolean bossIntro;
    /**
     * While true, commitPending stops after clearing and flushPending does nothing, so unlockCounts
     * and the save are left untouched.
     */
    static boolean isConfirmed;
    /**
     * Chosen overlay option: -1 means none, and 1 to 3 record the option confirmed in the event-1
     * handler.
     */
    private static int pauseMenuIndex;
    private static int barX;
    private static int barY;
    private static int barWidth;

    /**
     * Called each tick. While the countdown is running it fires catch-up effect bursts; on the
     * tick it reaches zero or below it resolves every flagged unit once. A unit keeps flag 0x2000
     * only when its branch ends in continue.
     */
    static void updateAlarm() {
        if (alarmTicks > 0) {
            alarmTicks -= BaseCanvas.elapsedMillis;
            if (alarmTicks <= 0) {
                // timer expired: handle every unit still carrying flag 0x2000
                int moved = 0;
                // Walks every Sprite2 instance and skips those with flag bit 1 set. moved counts
                // the units sent through moveTo, so their first argument steps 0, 3, 6 and so on.
                for (int idx = 0; idx < Sprite2.count; idx++) {
                    Sprite2 unit = Sprite2.units[idx];
                    if ((unit.extraFlags & 0x2000) != 0 && (unit.flags & 0x1) == 0) {
                        if (unit.isCombatant()) {
                            unit.engage(3);
                        } else if (unit.type == 40) {
                            if (unit.rank != 1) {
                                // A type-40 unit whose rank is not 1 is moved like the listed
                                // types and keeps its flag. Rank 1 instead turns into type 53 and
                                // drops through to clear the flag.
                                Sprite2.applyEffect(unit, moved * 3, false);
                                moved++;
                                continue;
                            }
                            unit.type = 53;
                        } else if (unit.type == 7 || unit.type == 8 || unit.type == 9 || unit.type == 44 || unit.type == 53) {
                            Sprite2.applyEffect(unit, moved * 3, false);
                            moved++;
                            continue;
                        } else if (unit.type == 10) {
                            // Type 10 takes its rank as its new type only when the rank is a
                            // combat type. It keeps flag 0x2000 either way.
                            if (Sprite2.isCombatType(unit.rank)) {
                                unit.type = unit.rank;
                                unit.flags |= 262144;
                                unit.halt();
                            }
                            continue;
                        } else if (unit.type == 42) {
                            // Type 42 first redistributes the types of its slot members, then
                            // moves with a zero step and true. It does not advance moved.
                            arrangeUnits(unit);
                            Sprite2.applyEffect(unit, 0, true);
                            continue;
                        } else if (unit.type == 41) {
                            Sprite2.applyEffect(unit, moved * 3, false);
                            moved++;
                            continue;
                        }
                        // Reached by combatants, converted rank-1 type-40 units and any type not
                        // listed above. Only these lose the flag.
                        unit.extraFlags &= ~0x2000;
                    }
                }
            } else if (alarmTicks / 1000 < alarmFrames) {
                // Centre of sprite 35 in sheet 3: left plus half the width, and top plus half the
                // height.
                int cx = getSpriteCoord(3, 35, 2) + (getSpriteCoord(3, 35, 5) >> 1);
                int cy = getSpriteCoord(3, 35, 3) + (getSpriteCoord(3, 35, 6) >> 1);
                Sprite.spawnNumber(alarmFrames, cx, cy);
                alarmFrames--;
            }
        }
    }

    public static boolean isTimerRunning() {
        return alarmTicks > 0;
    }

    /**
     * Redistributes types among the six slot members of unit, plays sound 33 first, and queues
     * command 98 when aiMode is 2. It tries a targeted swap first and falls back to a random
     * shuffle.
     */
    static final void arrangeUnits(Sprite2 unit) {
        playSound(33, 1, false, false);
        // Resets the scratch arrays: -1 means no wanted type for inventoryAmounts and an empty
        // slot for inventoryDurability.
        for (int i = 0; i < 6; i++) {
            inventoryAmounts[i] = -1;
            inventoryDurability[i] = -1;
        }
        for (int i = 0; i < 6; i++) {
            Sprite2 member;
            if ((member = unit.slots[i]) != null) {
                int slot = i;
                Sprite2 owner = member;
                inventoryAmounts[slot] = -1;
                // Clears the per-type tally for the seven types counted below.
                for (int k = 0; k < 7; k++) {
                    inventoryTypes[k] = 0;
                }
                // count types of the slot and its two neighbours, wrapping around six slots
                for (int k = -1; k < 2; k++) {
                    int ny;
                    int nx;
                    // Wraps the index across six slots. For slot 0 with k = -1 this gives 5, and
                    // for slot 5 with k = 1 it gives 0.
                    int wrapped = (nx = (ny = slot + k) < 0 ? 5 : ny) > 5 ? 0 : nx;
                    Sprite2 neighbour;
                    if ((neighbour = owner.slots[wrapped]) != null && neighbour.isCombatant()) {
                        // The tally is indexed by type, so neighbour types must stay within the
                        // tally's length.
                        inventoryTypes[neighbour.type]++;
                    }
                }
                int bestCount = 0;
                // Only types 0 to 5 are considered, and a type must appear at least twice. The
                // strict comparison keeps the lower type on a tie: two of type 1 and two of type 3
                // give 1.
                for (int k = 0; k < 6; k++) {
                    if (inventoryTypes[k] > 1 && inventoryTypes[k] > bestCount) {
                        inventoryAmounts[slot] = k;
                        bestCount = inventoryTypes[k];
                    }
                }
                // Records the member's current type; the swap pass below rewrites it.
                inventoryDurability[i] = member.type;
            }
        }
        boolean swapped = false;
        // For each slot that wants a type, swaps its current type with every slot that holds the
        // wanted one. Example: slot 0 holds type 2 and wants 4, and slot 3 holds 4; after the swap
        // slot 0 holds 4 and slot 3 holds 2.
        for (int i = 0; i < 6; i++) {
            if (inventoryAmounts[i] != -1) {
                for (int k = 0; k < 6; k++) {
                    if (inventoryAmounts[i] == inventoryDurability[k]) {
                        int tmp = inventoryDurability[i];
                        inventoryDurability[i] = inventoryAmounts[i];
                        inventoryDurability[k] = tmp;
                        swapped = true;
                    }
                }
            }
        }
        // Applies the swapped types only when at least one swap happened. Each member that is
        // present is stunned, including those whose type did not change.
        if (swapped) {
            for (int i = 0; i < 6; i++) {
                Sprite2 member;
                if ((member = unit.slots[i]) != null) {
                    member.type = inventoryDurability[i];
                    member.stun();
                }
            }
        } else {
            // Fallback shuffle: the types of all combatant members are gathered, then each
            // combatant draws one at random.
            Sprite2 host = unit;
            int count = 0;
            for (int k = 0; k < 6; k++) {
                Sprite2 member;
                if ((member = host.slots[k]) != null && member.isCombatant()) {
                    inventoryIds[count] = member.type;
                    count++;
                }
            }
            // shuffle the collected types back onto the members
            for (int k = 0; k < 6; k++) {
                Sprite2 member;
                if ((member = host.slots[k]) != null && count > 0 && member.isCombatant()) {
                    // pick is drawn with randomRange over the first count entries of the collected
                    // types.
                    int pick = BaseCanvas.randomRange(0, count);
                    member.type = inventoryIds[pick];
                    member.stun();
                    // Shifts the later entries down one place to remove the drawn type, so the
                    // remaining pool shrinks with count.
                    while (pick < 5) {
                        inventoryIds[pick] = inventoryIds[pick + 1];
                        pick++;
                    }
                    count--;
                }
            }
        }
        if (aiMode == 2) {
            queueCommand(98);
        }
    }

    /**
     * Per-tick update for a special actor. While waiting, its countdown running below zero sets
     * off a radius-30 blast at its position, applies effect 13 to its owner and shifts the owner's
     * lane. Otherwise a positive countdown is run down to exactly zero, and sprite mode 56/20 is
     * set once on the tick it arrives there.
     */
    private static void tickSpecial(Actor actor) {
        if (actor.waiting) {
            actor.countdown -= BaseCanvas.elapsedMillis;
            if (actor.countdown < 0) {
                applyBlastRadius(actor.x, actor.y, 30);
                Sprite2.applyEffect(actor.anchor, 13);
                shiftLane(actor.anchor.ownerId, false);
            }
        } else if (actor.countdown > 0) {
            actor.countdown -= BaseCanvas.elapsedMillis;
            if (actor.countdown <= 0) {
                actor.countdown = 0;
                Sprite.setAnimationMode(actor.sprite, 56, 20);
            }
        }
    }

    /**
     * px and py are 16.16 fixed-point values; shifting right by 16 gives the tile coordinates that
     * units are compared in. Returns true when at least one unit was inside the radius.
     */
    public static final boolean applyBlastRadius(int px, int py, int radius) {
        boolean hit = false;
        // The radius is squared so distances can be compared without square roots. Radius 30 gives
        // 900 for units.
        int radiusSq = radius * radius;
        int tx = px >> 16;
        int ty = py >> 16;
        for (int idx = 0; idx < Sprite2.count; idx++) {
            Sprite2 unit;
            // Each unit inside the radius gets flag 4096, is moved with zero and true, and adds a
            // score award.
            if ((unit = Sprite2.units[idx]).isAlive() && unit != null && distanceSquared(unit.tileX, unit.tileY, tx, ty) <= radiusSq) {
                hit = true;
                unit.extraFlags |= 4096;
                Sprite2.applyEffect(unit, 0, true);
                addScore(playerLevelCap, 0);
            }
        }
        for (int idx = 0; idx < enemyCount; idx++) {
            Actor actor;
            // Only active actors of kind 18 are pushed. Actors still waiting on a non-negative
            // countdown are skipped.
            if (!(actor = entities[idx]).active || actor.kind != 18 || actor.waiting && actor.countdown >= 0) continue;
            // Actors use double the squared radius, about 1.41 times the radius: 1800 against 900
            // for radius 30.
            if (distanceSquared(actor.x >> 16, actor.y >> 16, tx, ty) <= (radiusSq << 1)) {
                int dx = px - actor.x;
                // The angle points from the actor toward the blast, and the negated cos and sin
                // times 60 set a velocity away from it. The owner's lane speed is then
                // recalculated.
                int angle = angle(py - actor.y, dx);
                int sinVal = sin2(angle);
                actor.velX = -(cos2(angle) * 60);
                actor.velY = -(sinVal * 60);
                updateLaneSpeed(actor.anchor.ownerId);
            }
        }
        return hit;
    }

    static final void clearTargets() {
        for (int i = 0; i < 10; i++) {
            if (actors2[i] != null) {
                actors2[i] = null;
            }
        }
    }

    /*
     * Board-unit state that Sprite2 keeps in the main class: counters it raises while units fly,
     * attach and pop, the waves of a multi-wave level, the last cue it played, and the arc used by
     * units that follow a fixed path (flag 1 << 27).
     */
    // Pops, counted by Sprite2.raiseAlarm and by every pop effect; fuel holds this level's share.
    static int alarmTotal;
    // Chains of three or more, and the longest chain.
    static int turnCount;
    static int maxAlarm;
    // Bombs (types 7, 8 and 9) that went off.
    static int killCount;
    // Shots that bounced off a side wall at least once.
    static int newCount;
    // Shots that left the screen.
    static int escapeCount;
    // Set whenever a flying unit attaches to a lane.
    static boolean attackStarted;
    // frameCount of the last Sprite2.kill, so falling units advance only once per frame.
    static int lastRespawnFrame;
    // Cue 22 right after cue 25 is delayed through delayedSound instead of played at once.
    static int lastCue;
    // Draws a marker over units whose effectCount is set.
    static boolean showOverlay;
    // waveCount is one past the highest wave in the level data, and loadedUnits and
    // unitsSpawned count the units in the data and in the current wave. Waves stop advancing
    // once currentLevel equals lastLevel; -1 lets every wave run.
    static int waveCount;
    static int lastLevel = -1;
    static int loadedUnits;
    static int unitsSpawned;

    /**
     * Height above the start of a parabola that spans range and peaks at height halfway, at
     * distance along it. It is zero or less at either end, so range must not be zero.
     */
    static int arcHeight(int range, int height, int distance) {
        return (height << 2) * distance * (range - distance) / (range * range);
    }

    static final void addTarget(Sprite2 unit) {
        // Places unit in the first free slot. When all ten are taken the unit is dropped without
        // notice.
        for (int i = 0; i < 10; i++) {
            if (actors2[i] == null) {
                actors2[i] = unit;
                return;
            }
        }
    }

    /**
     * Clears every slot holding this unit, so a unit added twice is fully removed.
     */
    static final void removeTarget(Sprite2 unit) {
        for (int i = 0; i < 10; i++) {
            if (actors2[i] != null && actors2[i] == unit) {
                actors2[i] = null;
            }
        }
    }

    /**
     * Picks the guard in the target list whose line of sight the unit lies closest to, and changes
     * the unit's type to that guard's low payload. The change passes a bonus of 10 when a guard
     * that became best shares the unit's ownerId.
     */
    static final void aimAtNearestTarget(Sprite2 unit) {
        int bestDist = 9999;
        int bestSlot = -1;
        int bonus = 0;
        for (int i = 0; i < 10; i++) {
            if (actors2[i] != null) {
                Sprite2 actor = actors2[i];
                Sprite2 target = unit;
                Sprite2 guard = actor;
                // Default is the screen height in fixed point. A guard that is not facing the unit
                // keeps this value, and it fails the later check of being under 4 unless the
                // screen is that short.
                int value = BaseCanvas.toFixed(BaseCanvas.getScreenHeight());
                // only targets on the side the guard faces are measured
                switch (guard.getPayloadHigh()) {
                    case 0:
                        if (target.tileY < guard.tileY) {
                            short spriteCoord = getSpriteCoord(3, 6, 3);
                            value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX, spriteCoord, target.tileX, target.tileY);
                        }
                        break;
                    case 1:
                        if (target.tileY < guard.tileY) {
                            if (target.tileX > guard.tileX) {
                                value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX + skinBy, guard.tileY - skinBy, target.tileX, target.tileY);
                            }
                        }
                        break;
                    case 2:
                        if (target.tileX > guard.tileX) {
                            value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX + BaseCanvas.getScreenWidth(), guard.tileY, target.tileX, target.tileY);
                        }
                        break;
                    case 3:
                        if (target.tileX > guard.tileX && target.tileY > guard.tileY) {
                            value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX + skinBy, guard.tileY + skinBy, target.tileX, target.tileY);
                        }
                        break;
                    case 4:
                        if (target.tileY > guard.tileY) {
                            value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX, bottomY, target.tileX, target.tileY);
                        }
                        break;
                    case 5:
                        if (target.tileY > guard.tileY && target.tileX < guard.tileX) {
                            value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX - skinBy, guard.tileY + skinBy, target.tileX, target.tileY);
                        }
                        break;
                    case 6:
                        if (target.tileX < guard.tileX) {
                            value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX - BaseCanvas.getScreenWidth(), guard.tileY, target.tileX, target.tileY);
                        }
                        break;
                    case 7:
                        if (target.tileX < guard.tileX && target.tileY < guard.tileY) {
                            value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX - skinBy, guard.tileY - skinBy, target.tileX, target.tileY);
                        }
                        break;
                }
                int delta;
                // Only guards whose falloff converts to a magnitude below 4 compete, and the
                // smallest delta wins.
                if (((delta = BaseCanvas.fromFixed(value)) < 0 ? -delta : delta) < 4) {
                    if (delta < bestDist) {
                        bestDist = delta;
                        bestSlot = actors2[i].getPayloadLow();
                        bonus = 0;
                        if (actors2[i].ownerId == unit.ownerId) {
                            bonus = 10;
                        }
                    }
                }
            }
        }
        // Nothing changes when no guard qualified, since bestSlot stays -1.
        if (bestSlot >= 0) {
            unit.changeType(bestSlot, true, bonus);
        }
    }

    /**
     * Maps key codes to keypad characters. Codes 1 to 4 give the direction digits 2, 8, 4 and 6,
     * and 5 gives '5'. Codes 6 to 15 give '0' to '9' (9 gives '3'), 16 and 17 give '*' and '#',
     * and anything else gives '@'.
     */
    private static char keyCodeToChar(int code) {
        switch (code) {
            case 1:
                return '2';
            case 2:
                return '8';
            case 3:
                return '4';
            case 4:
                return '6';
            case 5:
                return '5';
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return (char) (code + '0' - 6);
            case 16:
                return '*';
            case 17:
                return '#';
            default:
                return '@';
        }
    }

    /**
     * Event 0 prepares the overlay, 3 restores state when leaving, 2 draws, and 1 runs input and
     * the update. Events other than 1 return after the setup, teardown and draw blocks.
     */
    private void handleScreenEvent(int event) {
        if (event == 0) {
            if (cursorRow != 0) {
                setMarkers(-1, -1);
            }
            // Marker clearing, tile restore and menu reset are skipped on row 0.
            beginTransition();
            if (cursorRow != 0) {
                restoreTiles(25);
                initMenuItems();
            }
            bossEnraged = false;
            pauseMenuIndex = -1;
            isBossVisible = false;
            isBossAlive = false;
            // Sprites for row 3 are loaded from resource "/3". Each selectResource needs its
            // closeResource once the creates are done.
            if (cursorRow == 3) {
                BaseCanvas.selectResource("/3");
                sprites[42] = createSprite(2, 1, true);
                sprites[43] = createSprite(3, 1, true);
                sprites[38] = createSprite(4, 1, true);
                sprites[28] = createSprite(5, 1, true);
                sprites[40] = createSprite(6, 1, true);
                sprites[76] = createSprite(8, 127, true);
                BaseCanvas.closeResource();
            }
            // Sprite 18 is loaded only for row 6, column 31, and dropped for row 8, column 32;
            // other positions leave it as it was.
            if (cursorRow == 6 && cursorCol == 31) {
                BaseCanvas.selectResource("/8");
                sprites[18] = createSprite(0, 1, true);
                BaseCanvas.closeResource();
            } else if (cursorRow == 8 && cursorCol == 32) {
                sprites[18] = null;
            }
            if (cursorRow == 9 && cursorCol == 4 && animFrameC == 3) {
                isBossAlive = true;
                if (frameOffset == 0) {
                    // bestScore2 becomes 388 plus five times a value from randomRange(0, 2). It is
                    // picked only when frameOffset is zero.
                    bestScore2 = 388 + 5 * BaseCanvas.randomRange(0, 2);
                }
            } else if (cursorRow == 3 || cursorCol == 4 && animFrameC == 3) {
                isBossAlive = true;
                int savedStep = animStep;
                if (dirty3) {
                    // With dirty3 set, animStep is redrawn between 1 and one plus the next
                    // unsigned short read; otherwise its earlier value is kept.
                    animStep = BaseCanvas.randomRange(1, 1 + readUnsignedShort());
                } else {
                    animStep = savedStep;
                }
            } else if (cursorRow != 0 && cursorCol != 34 && (cursorCol != 4 || animFrameD != 34)) {
                isBossVisible = true;
                if (dirty3) {
                    bestScore2 = 388 + 5 * BaseCanvas.randomRange(0, 2);
                }
            }
            // Starts on the first option whose type is available, checking types 3, 1 and 2 for
            // options 0, 1 and 2. It falls back to option 3 when iapAvailable is set, and to 4
            // otherwise.
            if (hasAvailableType(3)) {
                selectedIndex = 0;
            } else if (hasAvailableType(1)) {
                selectedIndex = 1;
            } else if (hasAvailableType(2)) {
                selectedIndex = 2;
            } else if (iapAvailable) {
                selectedIndex = 3;
            } else {
                selectedIndex = 4;
            }
        }
        if (event == 3) {
            // bossDefeated is a one-shot flag set by option 3 below. When it is set, cursorRow
            // keeps the new row rather than being restored from animFrameC.
            if (!bossDefeated) {
                cursorRow = animFrameC;
                animFrameC = -1;
                if (bossEnraged) {
                    commitPending();
                }
            } else {
                bossDefeated = false;
            }
            resetStacks();
            resetWorld();
        }
        if (event != 1) {
            if (event == 2) {
                // Draws over the whole screen. The background is drawn only on row 0 and is then
                // covered by the full-screen fill.
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                if (cursorRow == 0) {
                    drawBackground(BaseCanvas.currentGraphics);
                }
                BaseCanvas.currentGraphics.setColor(-13859588);
                BaseCanvas.currentGraphics.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                // On the listed rows and columns, shows a bar filled to its full width. The
                // caption blinks because bit 1024 of the clock changes about once a second; column
                // -1 shows a steady caption instead.
                if (enabled && (isBossAlive || isBossVisible) && cursorRow < 9 && cursorRow != 4 && cursorRow != 2 && cursorRow != 6 && cursorRow != 8 && cursorCol != 6 && cursorCol != 32 && cursorCol != 33 && cursorCol != 15 && cursorCol != 8 && cursorCol != 5) {
                    BaseCanvas.setColor(16777215);
                    BaseCanvas.drawRect(barX, barY, barWidth, 5);
                    BaseCanvas.setColor(3924479);
                    BaseCanvas.fillRect(barX + 1, barY + 1, barWidth - 1, 4);
                    if (cursorCol == -1) {
                        drawText(4, 0, new StringBuffer().append(getString2(32)).append(". . .").toString(), BaseCanvas.getScreenWidth() >> 1, barY + 9, 1);
                    } else if ((System.currentTimeMillis() & 1024L) != 0L) {
                        drawText(4, 0, getString2(34), BaseCanvas.getScreenWidth() >> 1, barY + 9, 1);
                    }
                } else {
                    sprites[72].getFrameRect(0, 0, barRect, 0);
                    // Progress fill is barWidth times animStart over animEnd, kept one pixel
                    // inside the border. Example: width 100 with 3 of 4 done gives 75. animEnd
                    // zero leaves the bar empty.
                    int barH = barWidth;
                    int fill = 0;
                    if (animEnd != 0) {
                        fill = barH * animStart / animEnd;
                    }
                    if (fill >= barH) {
                        fill = barH - 1;
                    }
                    BaseCanvas.setColor(16777215);
                    BaseCanvas.drawRect(barX, barY, barWidth, 5);
                    BaseCanvas.setColor(3924479);
                    BaseCanvas.fillRect(barX + 1, barY + 1, fill, 4);
                    drawText(4, 0, new StringBuffer().append(getString2(32)).append(". . .").toString(), BaseCanvas.getScreenWidth() >> 1, barY + 9, 1);
                }
                if (isBossAlive && !bossEnraged && !enabled) {
                    drawItem(bestScore2, 6, 0, 0);
                }
                if (cursorRow != 0 && cursorRow != 8) {
                    activateTiles(25);
                }
                if (pauseMenuIndex != -1 && bossEnraged && enabled && (cursorCol == 12 || cursorCol == 13)) {
                    sprites[35].drawFrame(BaseCanvas.currentGraphics, 0, getSpriteCoord(8, 1, 2), getSpriteCoord(8, 1, 3), 0, 0, 0);
                }
            }
            return;
        }
        // Event 1: advances the screen and tiles, then reads one key slot that later branches
        // compare against.
        tickScreen();
        updateTiles(6);
        int slotKey = findFreeKeySlot();
        if ((isBossVisible || isBossAlive) && cursorCol != 4 && cursorRow != 4 && cursorRow != 2 && cursorRow != 8 && cursorRow != 6 && cursorCol != 6 && cursorCol != 32 && cursorCol != 33 && cursorCol != 15 && cursorCol != 8 && cursorCol != 5 && (bossEnraged || slotKey != 5 && slotKey != 11)) {
            if (enabled && cursorRow == 3 && !hitFlag) {
                updateTiles(25);
                // Builds the option menu once, when a booster kind is owned. This happens when the
                // current cell has no code, was already visited, or gameMode is 11 or 2. Each option
                // index starts at 1 when its table exists and at 0 when it is null.
                if (!bossEnraged && (hasAvailableType(3) || hasAvailableType(1) || hasAvailableType(2)) && (lookupCode(currentRow, levelIndex) == -1 || visitedCells[currentRow][levelIndex] || gameMode == 11 || gameMode == 2)) {
                    initMenuItems();
                    bossEnraged = true;
                    initStacks();
                    item1Index = item1 == null ? 0 : 1;
                    item2Index = item2 == null ? 0 : 1;
                    item3Index = item3 == null ? 0 : 1;
                    isConfirmed = false;
                }
                int tileHit = findActiveTileValue(25);
                if ((slotKey == 11 || slotKey == 5) && bossEnraged && pauseMenuIndex != -1) {
                    pauseMenuIndex = -1;
                    playSfx(48);
                } else if (pauseMenuIndex != -1 && bossEnraged) {
                    // An option confirmed with fire (the switch below) starts the level with it.
                    isConfirmed = false;
                    releaseTiles();
                    System.gc();
                    finishTransition();
                    playSfx(48);
                } else if (slotKey == 19 && bossEnraged) {
                    playSfx(48);
                    if (pauseMenuIndex == -1) {
                        releaseTiles();
                        System.gc();
                        if (bossEnraged && pauseMenuIndex >= 0) {
                            pauseMenuIndex = -1;
                        } else {
                            initMenuLayout();
                        }
                    }
                } else if (slotKey == 4 || slotKey == 12) {
                    if (pauseMenuIndex == -1) {
                        if (selectedIndex == 2) {
                            if (hasAvailableType(3)) {
                                selectedIndex = 0;
                            } else if (hasAvailableType(1)) {
                                selectedIndex = 1;
                            }
                        } else if (selectedIndex == 3) {
                            if (hasAvailableType(2)) {
                                selectedIndex = 2;
                            } else if (hasAvailableType(1)) {
                                selectedIndex = 1;
                            }
                            if (hasAvailableType(3)) {
                                selectedIndex = 0;
                            }
                        } else if (selectedIndex == 1) {
                            if (hasAvailableType(2)) {
                                selectedIndex = 2;
                            } else if (hasAvailableType(3)) {
                                selectedIndex = 0;
                            }
                        } else if (selectedIndex == 0) {
                            if (hasAvailableType(1)) {
                                selectedIndex = 1;
                            } else if (hasAvailableType(2)) {
                                selectedIndex = 2;
                            }
                        }
                    }
                } else if (slotKey == 3 || slotKey == 10) {
                    if (pauseMenuIndex == -1) {
                        if (selectedIndex == 0) {
                            if (hasAvailableType(2)) {
                                selectedIndex = 2;
                            } else if (hasAvailableType(1)) {
                                selectedIndex = 1;
                            }
                        } else if (selectedIndex == 3) {
                            if (hasAvailableType(3)) {
                                selectedIndex = 0;
                            } else if (hasAvailableType(1)) {
                                selectedIndex = 1;
                            } else if (hasAvailableType(2)) {
                                selectedIndex = 2;
                            }
                        } else if (selectedIndex == 1) {
                            if (hasAvailableType(3)) {
                                selectedIndex = 0;
                            } else if (hasAvailableType(2)) {
                                selectedIndex = 2;
                            }
                        } else if (selectedIndex == 2) {
                            if (hasAvailableType(1)) {
                                selectedIndex = 1;
                            } else if (hasAvailableType(3)) {
                                selectedIndex = 0;
                            }
                        }
                    }
                } else if (slotKey == 1 || slotKey == 8) {
                    if (pauseMenuIndex == -1) {
                        if (selectedIndex == 3) {
                            if (hasAvailableType(3)) {
                                selectedIndex = 0;
                            } else if (hasAvailableType(1)) {
                                selectedIndex = 1;
                            } else if (hasAvailableType(2)) {
                                selectedIndex = 2;
                            }
                        }
                    }
                } else if (slotKey == 2 || slotKey == 14) {
                    if (pauseMenuIndex == -1 && iapAvailable && selectedIndex >= 0 && selectedIndex <= 2) {
                        selectedIndex = 3;
                    }
                } else if (slotKey == 11 || slotKey == 5) {
                    // Confirming a typed option needs both an available unlock and a table entry
                    // other than -1; it then records the option and starts the main flow. Option 3
                    // with iapAvailable jumps to row 10, column 4, stores 8 and 33 for teardown,
                    // and sets bossDefeated so event 3 keeps that row.
                    if (bossEnraged && pauseMenuIndex == -1) {
                        switch (selectedIndex) {
                            case 0:
                                if (hasAvailableType(3) && item1[item1Index] != -1) {
                                    pauseMenuIndex = 3;
                                    startMain();
                                }
                                break;
                            case 1:
                                if (hasAvailableType(1) && item2[item2Index] != -1) {
                                    pauseMenuIndex = 1;
                                    startMain();
                                }
                                break;
                            case 2:
                                if (hasAvailableType(2) && item3[item3Index] != -1) {
                                    pauseMenuIndex = 2;
                                    startMain();
                                }
                                break;
                            case 3: {
                                releaseTiles();
                                System.gc();
                                if (iapAvailable) {
                                    cursorRow = 10;
                                    cursorCol = 4;
                                    animFrameC = 8;
                                    animFrameD = 33;
                                    phase3 = 0;
                                    handleEvent2(4);
                                    bossDefeated = true;
                                    bossIntro = true;
                                }
                                break;
                            }
                        }
                    }
                }
                // Cell 40 is shown only while the menu is built, and cell 35 is always hidden
                // here.
                setCellVisible(25, 40, bossEnraged);
                setCellVisible(25, 35, false);
                // Options 0-2 (kinds 3, 1, 2) show cells 12, 17 and 22 while their stack exists,
                // labelled by cells 24, 27 and 30 with the owned count of the booster they apply;
                // option 3 shows cell 39 while iapAvailable. The selected option is lit.
                for (int i = 0; i < 4; i++) {
                    int[] stack = i == 0 ? item1 : i == 1 ? item2 : i == 2 ? item3 : null;
                    int cell = i < 3 ? 12 + 5 * i : 39;
                    setCellVisible(25, cell, bossEnraged && (i < 3 ? stack != null : iapAvailable));
                    setTile(25, cell, 20, selectedIndex == i ? 1 : 0);
                    if (stack != null) {
                        setTile(25, 24 + 3 * i, 16, unlockCounts[stack[1]]);
                    }
                }
                if (tileHit == 13) {
                    pauseMenuIndex = -1;
                }
                updateFade();
            }
            return;
        }
        // Outside the menu state the screen closes. Unless hitFlag is set it first clears pending
        // work and plays sound 48, then releases the tiles and asks for garbage collection before
        // the transition ends.
        if (!hitFlag) {
            clearPending();
            playSfx(48);
        }
        releaseTiles();
        System.gc();
        finishTransition();
    }

    /**
     * Puts the menu cells of grid 25 back into their starting state. Cell 35 has its frame reset
     * when iapAvailable is set; otherwise cell 36 has its flag cleared.
     */
    private static void initMenuItems() {
        setTile(25, 3, 11, 0);
        setTile(25, 4, 17, 0);
        setFlag10(25, 5, false);
        setFlag10(25, 6, false);
        setFlag10(25, 7, false);
        setFlag10(25, 8, false);
        setCellVisible(25, 12, false);
        setFlag10(25, 13, false);
        setCellVisible(25, 17, false);
        setFlag10(25, 18, false);
        setCellVisible(25, 22, false);
        setFlag10(25, 23, false);
        setTile(25, 24, 17, 0);
        setTile(25, 25, 17, 0);
        setFlag10(25, 26, false);
        setTile(25, 27, 17, 0);
        setTile(25, 28, 17, 0);
        setFlag10(25, 29, false);
        setTile(25, 30, 17, 0);
        setTile(25, 31, 17, 0);
        setFlag10(25, 32, false);
        setFlag10(25, 33, false);
        setFlag10(25, 34, false);
        setFlag10(25, 37, false);
        setTile(25, 38, 17, 0);
        if (iapAvailable) {
            setCellFrame(25, 35, 0);
        } else {
            setFlag10(25, 36, false);
        }
        setCellFrame(25, 39, 0);
        setCellFrame(25, 40, 0);
    }

    /**
     * True when any unlock entry has field 9 of its sheet-65 sprite equal to type and a count
     * above zero. The index goes through clampSlot before the lookup.
     */
    private static boolean hasAvailableType(int type) {
        for (int i = 0; i < unlockCounts.length; i++) {
            if (getSpriteCoord(65, clampType(i), 9) == type && unlockCounts[i] > 0) return true;
        }
        return false;
    }

    /**
     * Counts the same matches that hasAvailableType stops at, so it returns zero exactly when that
     * method returns false.
     */
    private static int countAvailableType(int type) {
        int count = 0;
        for (int i = 0; i < unlockCounts.length; i++) {
            if (getSpriteCoord(65, clampType(i), 9) == type && unlockCounts[i] > 0) count++;
        }
        return count;
    }

    /*
     * Runs three screens as event-driven state machines and holds the item-stack bookkeeping they
     * share, all in static fields. Each dispatch method takes one event code: 0 enters the screen, 1
     * updates a frame, 2 paints, 3 exits and 4 stops sounds. Moving between screens is never a direct
     * call; an update sets the cursorCol, transitionType and direction2 trio and then calls updateFade.
     * Painting has two layers: when needsRedraw2 is set, the static parts are drawn once into the
     * cached graphics, and every frame then draws the changing parts with BaseCanvas.currentGraphics.
     * The stack helpers work in order: initStacks seeds the per-kind arrays, commitPending copies
     * their tops into the ammo fields, and flushPending subtracts the pending amounts from
     * unlockCounts and saves.
     */
    private static String[] messages;
    private static int returnState;
    private static int rowIndex;
    /**
     * Menu cursor kept per screen: 0 main menu, 1 title, 2 pause menu, 6 world map.
     */
    private static int[] menuSelections = new int[7];
    private static byte[] animData;
    private static Sprite background;
    public static int bonusValue;
    private static int streakCount;
    private static int lineCount;
    private static int dropSpeed;
    private static int levelTimer;
    private static int[] animSpeeds;
    private static short[] soundIds;
    private static byte[] typeData;
    private static int bossCooldown;
    private static short[][][] tileMap;
    private static boolean animPaused;
    private static boolean isBossLevel;
    static short ammo2;
    static short[] colCounts;
    /**
     * Option tables for the overlay. The three index fields below pick one entry from each, and an
     * entry of -1 blocks that option.
     */
    private static int item1[];
    private static int item2[];
    private static int item3[];
    private static int item1Index;
    private static int item2Index;
    private static int item3Index;
    private static boolean bossAttacking;
    private static boolean creditsOpen;
    private static boolean fadeOut;
    private static boolean menuLocked;
    private static boolean changed;
    private static int savedSelection;
    private static int dialogCategory;
    private static int flashTicks;
    private static int flashColor;
    private static int countdown;
    private static int idleTicks;
    /**
     * Zero means the screen is settled and takes input, and every update gates its input handling
     * on this. Enter handlers set it to 1, and the title paint treats 1 and -1 as the two sliding
     * phases.
     */
    /**
     * Runs a coin store and two menu screens by setting fields on the cells of tile layers 20, 22 and
     * 23, with all state held in static fields. refreshCoinList scans table 65 for rows that are
     * offered and have a price. It lays each one out as a six-cell slot on layer 20, and
     * adRewardAmounts maps each slot to its row. pollState sends each change in
     * BaseCanvas.getRecordCount() to onStateChanged, which opens or closes the loading, purchase,
     * result and list dialogs; busy3 and confirmQuit record that a modal dialog is up. updateMainMenu
     * and updateSubMenu take event codes (0 enter, 1 update, 2 draw, 3 and 4 leave). They change
     * screens by setting cursorCol, transitionType and direction2 -1, and keyPressed/keyReleased remap
     * keys while phase is 33.
     */
    private static int cursorX;

    /**
     * Scans every unlockCounts index and keeps the type whose getSpriteCoord(65, type, 9) equals
     * kind, whose count is positive and whose comboCounts entry is largest. Because the test is a
     * strict greater-than, a tie keeps the earlier index; with lengths {2, 5, 5} all matching, the
     * result is type 1. The winner goes into slot 1 of the caller's array and stays -1 when
     * nothing matches.
     */
    private static final void tryCast(int kind, int[] bestIndex) {
        // Starting at -1 lets a matching type with a combo length of 0 still be chosen.
        int bestValue = -1;
        int bestType = -1;
        int type = 0;
        for (int i = 0; i < unlockCounts.length; i++) {
            type = clampType(i);
            if ((getSpriteCoord(65, type, 9) == kind) && (unlockCounts[i] > 0) && (comboCounts[i] > bestValue)) {
                bestValue = comboCounts[i];
                bestType = type;
            }
        }
        // Only slot 1 is written; slot 0 keeps whatever the caller put there.
        if (bestIndex.length > 0) {
            bestIndex[1] = bestType;
        }
    }
    
    /**
     * Returns indices 0 to 8 unchanged and -2 for any other index. With more than nine columns,
     * the extra indices reach getSpriteCoord as type -2.
     */
    private static int clampType(int index) {
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            default:
                return -2;
        }
    }
    
    /**
     * Builds one array per kind, sized to that kind's available count plus one. The index is set
     * to 0, slot 0 is set to -1, and tryCast puts the best type into slot 1. Kind 3 fills item1,
     * kind 1 fills item2 and kind 2 fills item3; commitPending later maps these to bestTileB, ammo2
     * and bestTileA. A kind with a count of 0 leaves its array as it was, which is null after
     * resetStacks.
     */
    private static void initStacks() {
        int color = countAvailableType(3);
        int index = countAvailableType(1);
        int score = countAvailableType(2);
        if (color > 0) {
            item1 = new int[color + 1];
            item1Index = 0;
            item1[item1Index] = -1;
            tryCast(3, item1);
        }
        if (index > 0) {
            item2 = new int[index + 1];
            item2Index = 0;
            item2[item2Index] = -1;
            tryCast(1, item2);
        }
        if (score > 0) {
            item3 = new int[score + 1];
            item3Index = 0;
            item3[item3Index] = -1;
            tryCast(2, item3);
        }
    }

    /**
     * Drops all three arrays and rewinds their indices, so initStacks must run again before
     * commitPending reads them.
     */
    private static void resetStacks() {
        item1 = item2 = item3 = null;
        item3Index = item2Index = item1Index = 0;
        bossEnraged = false;
    }
    
    /**
     * Zeroes the first nine pool entries, so cellTypes needs at least nine elements. It then
     * resets all ammo to -1 and, unless confirmed, copies the chosen kind's current stack entry
     * into its ammo field. Right after initStacks every index is 0 and slot 0 holds -1, so nothing
     * is copied until an index moves.
     */
    private static final void commitPending() {
        for (int i = 0; i < 9; i++) {
            cellTypes[i] = 0;
        }
        clearPending();
        if (isConfirmed) {
            return;
        }
        // Only the kind chosen in the menu (pauseMenuIndex) is copied. The && short-circuits, so
        // item1 is only indexed when hasAvailableType(3) is true. The int is narrowed to byte
        // before it is stored in the short.
        if (pauseMenuIndex == 3 && hasAvailableType(3) && item1[item1Index] > -1) {
            bestTileB = (byte) item1[item1Index];
        }
        if (pauseMenuIndex == 1 && hasAvailableType(1) && item2[item2Index] > -1) {
            ammo2 = (byte) item2[item2Index];
        }
        if (pauseMenuIndex == 2 && hasAvailableType(2) && item3[item3Index] > -1) {
            bestTileA = (byte) item3[item3Index];
        }
    }
    
    /**
     * Returns early when confirmed or when hitFlag is set. The selected ammo2 type loses
     * currentTrack when that is non-negative and otherwise its own pool amount. For example, with
     * ammo2 at 1, currentTrack at -1 and cellTypes[1] at 2, unlockCounts[1] drops by 2.
     */
    private static void flushPending() {
        if (isConfirmed || hitFlag) {
            return;
        }
        if (ammo2 >= 0) {
            if (currentTrack >= 0) {
                unlockCounts[ammo2] -= currentTrack;
            } else {
                unlockCounts[ammo2] -= cellTypes[ammo2];
            }
        }
        // Only types 3 to 8 are charged and cleared here; pool entries 0 to 2 stay until
        // commitPending zeroes them.
        for (int i = 3; i < 9; i++) {
            unlockCounts[i] -= cellTypes[i];
            cellTypes[i] = 0;
        }
        // Resetting currentTrack to -1 makes the next flush fall back to the pool amount for
        // ammo2, and the updated counts are then persisted.
        currentTrack = -1;
        saveGame();
    }

    /**
     * Sets the layout and transition parameters and starts animation 4, then raises bossDefeated
     * (so the loading exit keeps row 10) and bossIntro.
     */
    private static void initMenuLayout() {
        cursorRow = 10;
        cursorCol = 4;
        animFrameC = 8;
        animFrameD = 32;
        phase3 = 0;
        handleEvent2(4);
        bossDefeated = true;
        bossIntro = true;
    }
    
    private static void clearPending() {
        // -1 marks "no selection"; flushPending tests ammo2 >= 0 before it indexes unlockCounts.
        bestTileB = ammo2 = bestTileA = -1;
    }
    
    /**
     * Title screen: a blinking prompt waits for a confirm key, then starts a transition out.
     */
    private static void dispatchTitle(int param) {
        switch (param) {
            
            case 0: // onEnter
                // Enter puts phase3 at 1, so the title begins in its sliding-in phase, and queues
                // sound 0 only when dirty is set.
                setMarkers(-1, -1);
                phase3 = 1;
                delayTicks = 0L;
                needsRedraw2 = true;
                direction2 = 1;
                resetTimers(0);
                if (dirty) {
                    queueSound(0, 1);
                }   
                break; // onEnter
                
            case 1: // onUpdate
                if (phase3 == 0) {
                    updateTiles(0);
                    int key = findFreeKeySlot();
                    // blink the prompt
                    if (((System.currentTimeMillis() & 0b1000000000) != 0)) {
                        setTile(0, 1, 17, 1);
                    } else {
                        setTile(0, 1, 17, 0);
                    }
                    // Keys 5 and 11 confirm. They are ignored while busy2 shows a dialog is open.
                    if ((key == 5 || key == 11) && !busy2) {
                        menuSelections[1] = 0;
                        // Sets the transition trio to target 6 with type 4 and direction2 -1, the
                        // same pattern the other screens use to leave.
                        cursorCol = 6;
                        transitionType = 4;
                        direction2 = -1;
                        playSound(48, 1, false, false);
                    }
                }
                updateFade(); 
                break; // onUpdate
       
            case 2: // onPaint
                // The static tiles go into the cached graphics once. The second tile pass only
                // runs while the screen is still sliding.
                if (needsRedraw2) {
                    needsRedraw2 = false;
                    BaseCanvas.setGraphics(graphics);
                    BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                    processTiles(0, true, 0, 0);
                    if ((phase3 != 0)) {
                        processTiles(0, false, 0, 0);
                    }
                    BaseCanvas.setGraphics((Graphics) null);
                }
                int globalX = 0;
                // Transition types 2 and 3 never slide, so globalX stays 0 for them. Otherwise
                // phase3 1 slides in from 128 times direction2, and phase3 -1 slides out the
                // opposite way and also fills the background.
                if ((phase3 == 1) && (transitionType != 2) && (transitionType != 3)) {
                    globalX = clampX(128 * direction2, 0, (int)delayTicks, 0);
                } else if (phase3 == -1 && (transitionType != 2) && (transitionType != 3)) {
                    globalX = clampX(128 * -1 * direction2, 0, (int)delayTicks, 0);
                    fillBackground(0xFF2C84FC);            
                } else if ((nextState != -1) && (transitionType != 2) && (transitionType != 3)) {
                    globalX = 128 * -1 * direction2;
                }
                // Tiles are drawn every frame only when settled or during transition types 2 and
                // 3.
                if ((phase3 == 0) || (transitionType == 2) || (transitionType == 3)) {
                    drawBackground(BaseCanvas.currentGraphics);
                    processTiles(0, false, globalX, 0);
                }
                break; // onPaint
            
            case 3: // onExit
                // Drops the reference to atlas 23 and releases the tiles. It then resets prompt
                // tiles 1 and 2 so a later visit starts with them hidden.
                sprites[23] = null;
                releaseTiles();
                setTile(0, 1, 17, 0);
                setTile(0, 2, 17, 0);
                break; // onExit
                
            case 4: // onExit2
                stopSounds();
                break; // onExit2
        }
    }
    
    /**
     * Main menu: a 2x2 grid of entries, an optional saved-game cell, and dialogs whose answers are
     * handled on later frames.
     */
    private static void dispatchGame(int param) {
        if (param == 0) { // onEnter
            // Atlas 3 is acquired on enter and released on exit; these two calls must stay paired.
            sprites[3].acquire();
            changed = true;
            gameMode = 99;
            setMarkers(-1, 1);
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            // The music is only queued when arriving from screen 4, when it is not already loaded
            // and when the menu is not locked.
            if (!isSoundLoaded(0) && (previousState == 4) && !menuLocked) {
                queueSound(0, 1);
            }
            dialogCategory = -1;
            resetTimers(9);
            // Arriving from screen 4 always starts on entry 0; any other arrival restores the
            // selection saved at the last exit.
            selectedIndex = (previousState == 4) ? 0 : savedSelection;
            if (!canPlay) {
                setTile(9, 5, 16, 41);
            }
            bossAttacking = false;
            fadeOut = false;
            animRunning = false;
            if (SaveStore.hasSavedGame()) {
                setCellVisible(9, 9, true);
            }
            menuOpen = false;
        }
        
        if (param == 3) { // onExit
            // Keeps the selection both for the next visit and in menuSelections[0], sets
            // returnState to 6 and frees sprite bucket 1.
            sprites[3].release();
            savedSelection = selectedIndex;
            returnState = 6;
            menuSelections[0] = selectedIndex;
            Sprite.freeBucket(1);
        }
        
        if (param == 1) { // onUpdate
            if (phase3 == 0) {
                menuLocked = false;
                
                // In each pending-action block, animRunning selects the affirmative outcome and
                // hasShield the rebuild-layout outcome.
                if (confirmPending && advancePending) { // perform delayed action
                    advancePending = false;
                    confirmPending = false;
                    if (animRunning) {
                        saveGame();
                        BaseCanvas.resetRunState();
                    }
                    if (hasShield) {
                        needsRedraw2 = true;
                        if (SaveStore.hasSavedGame()) {
                            setCellVisible(9, 9, true);
                        }
                        restoreTiles(9);
                        setCellVisible(9, 3, true);
                        dialogCategory = -1;
                    }
                }
                
                // Second answer to the cmd 19 dialog. Accepting resets progress, saves and opens a
                // new dialog. Setting fadeOut means that dialog's answer is handled by the next
                // block, which leaves with target 29.
                if (bossAttacking && advancePending) { // perform delayed action
                    advancePending = false;
                    bossAttacking = false;
                    if (animRunning) {
                        resetGame();
                        saveGame();
                        openMenuAt(53, 1, false, true, 120);
                        busy2 = true;
                        restoreTiles(9);
                        setTile(9, 5, 16, 620);
                        fadeOut = true;
                    }
                    if (hasShield) {
                        restoreTiles(9);
                        setCellVisible(9, 2, true);
                        dialogCategory = -1;
                    }
                }
                
                if (fadeOut && advancePending) { // perform delayed action
                    advancePending = false;
                    fadeOut = false;
                    if (animRunning) {
                        cursorCol = 29;
                        transitionType = 4;
                        direction2 = -1;
                    }
                    updateTiles(9);
                }

                findFreeKeySlot();
                // Reads the active tile value of layout 9: 16, 18, 42, 19 and 23 each start a
                // different action, and any other value does nothing.
                int cmd = findActiveTileValue(9);
                if (cmd == 16) {
                    playSound(55, 1, true, false);
                    dialogCategory = 0;
                    // On the first start every one-time flag is raised and canPlay is cleared, so
                    // this branch runs only once. Later starts take the else branch with different
                    // layout values.
                    if (canPlay) {
                        canPlay = false;
                        blinkOn = true;
                        exitReady = true;
                        mainInitDone = true;
                        flagO = true;
                        flagP = true;
                        firstFrame = true;
                        flagR = true;
                        bonusDone = true;
                        flagT = true;
                        flagU = true;
                        achievementShown = true;
                        introShown = true;
                        tipShownCategory3 = true;
                        tipShownCategory1 = true;
                        tipShownCategory2 = true;
                        exiting = true;
                        // Adds 0, 5 or 10 to 388 depending on randomRange(0, 2); a result of 1
                        // gives 393.
                        shownScore = 388 + 5 * BaseCanvas.randomRange(0, 2);
                        levelIndex = 0;
                        mode = 0;
                        currentRow = 0;
                        transitionType = 1;
                        cursorRow = 13;
                        cursorCol = 4;
                        animFrameC = 3;
                        animFrameD = 13;
                        direction2 = -1;
                    } else {
                        cursorRow = 13;
                        cursorCol = 4;
                        animFrameC = 8;
                        animFrameD = 15;
                        transitionType = 1;
                        direction2 = 1;
                    }
                } else if (cmd == 18) {
                    playSound(55, 1, true, false);
                    dialogCategory = 1;
                    creditsOpen = false;
                    autosaveInterval = 0;
                    creditsFinished = false;
                    cursorCol = 10;
                    transitionType = 4;
                    direction2 = -1;
                } else if (cmd == 42) {
                    playSound(55, 1, true, false);
                    dialogCategory = 3;
                    advancePending = false;
                    delayTicks = 200L;
                    openMenu(37, 1, false, false);
                    busy2 = true;
                    // confirmPending routes this dialog's answer to the first pending-action
                    // block.
                    confirmPending = true;
                } else if (cmd == 19) {
                    playSound(55, 1, true, false);
                    dialogCategory = 2;
                    // When canPlay is set, this leaves at once with target 29. Otherwise a dialog
                    // opens, message 90 when iapAvailable is set and 684 otherwise, and its answer
                    // goes to the bossAttacking block.
                    if (canPlay) {
                        cursorCol = 29;
                        transitionType = 4;
                        direction2 = -1;
                    } else {
                        advancePending = false;
                        delayTicks = 200L;
                        int message = 684;
                        if (iapAvailable) {
                            message = 90;
                        }
                        openMenu(message, 0, true, false);
                        busy2 = true;
                        bossAttacking = true;
                    }
                } else if (cmd == 23) {
                    // Leaves with target 34 only when no menu action has set a dialog category
                    // during this visit.
                    if (dialogCategory == -1) {
                        cursorCol = 34;
                        transitionType = 4;
                        direction2 = -1;
                    }
                }
                
                // Any answer not taken by the keyed blocks ends up here. Accepting leaves with
                // target 34, and either way the menu flags are reset and a redraw is forced.
                if (advancePending) { // perform delayed action
                    advancePending = false;
                    if (animRunning) {
                        cursorCol = 34;
                        transitionType = 4;
                        direction2 = -1;
                    }
                    menuOpen = false;
                    needsRedraw2 = true;
                    animRunning = false;
                    hasShield = false;
                }
                
                // A saved-game prompt is raised only when a save exists; otherwise the request is
                // just cleared.
                if (hasSaveSlot) { // perform delayed action
                    hasSaveSlot = false;
                    advancePending = false;
                    delayTicks = 200L;
                    if (SaveStore.hasSavedGame()) {
                        openMenu(400, 1, true, true);
                        busy2 = true;
                        menuOpen = true;
                    }
                }
            }
                
            // Everything from here runs every update, even while sliding or while a dialog is
            // open.
            Sprite.updateAll();

            int dirK = findFreeKeySlot();
            // Value 4 highlights cell 12 and clears all four grid highlights. The direction keys
            // never move into or out of 4.
            if (selectedIndex == 4) {
                setTile(9, 12, 20, 1);
                for (int i = 0; i < 4; i++) {
                    setTile(9, i, 20, 0);
                }
            } else {
                setTile(9, 12, 20, 0);
            }

            // move the selection within the 2x2 grid of entries
            if ((dirK == 3) || (dirK == 10) || (dirK == 4) || (dirK == 12)) {
                if (selectedIndex == 0) {
                    selectedIndex = 2;
                } else if (selectedIndex == 2) {
                    selectedIndex = 0;
                } else if (selectedIndex == 1) {
                    selectedIndex = 3;
                } else if (selectedIndex == 3) {
                    selectedIndex = 1;
                }
            } else if ((dirK == 2) || (dirK == 14) || (dirK == 1) || (dirK == 8)) {
                if (selectedIndex == 0) {
                    selectedIndex = 1;
                } else if (selectedIndex == 1) {
                    selectedIndex = 0;
                } else if (selectedIndex == 2) {
                    selectedIndex = 3;
                } else if (selectedIndex == 3) {
                    selectedIndex = 2;
                }
            }

            for (int i = 0; i < 4; i++) {
                if (selectedIndex == i) {
                    setTile(9, i, 20, 1);
                } else {
                    setTile(9, i, 20, 0);
                }
            }
            
            // Keys 18, 5 and 11 mark the selected entry as pressed with state 2. Key 19 does the
            // same for the saved-game cell only when a save exists.
            if ((dirK == 18) || (dirK == 5) || (dirK == 11)) {
                setTile(9, 0 + selectedIndex, 20, 2);
            } else
            if ((dirK == 19) && SaveStore.hasSavedGame()) {
                setTile(9, 9, 20, 2);
            }
            
            updateFade(); 
            idleTicks = 0;
        }
        if (param == 2) { // onPaint
            // Painting is skipped entirely while the saved-game dialog is pending or open, leaving
            // the dialog's drawing on screen.
            if ((hasSaveSlot || menuOpen) && SaveStore.hasSavedGame()) {
                return;
            }
            if (changed && ((phase3 == 0) || busy2 || (transitionType == 2) || (transitionType == 3))) {
                if (needsRedraw2) {
                    BaseCanvas.setGraphics(graphics);
                    BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                    Sprite.drawBucket(6);
                    if ((phase3 != 0)) {
                        Sprite.drawBucket(1);
                    }
                    Sprite.drawBucket(11);
                    processTiles(9, false, 0, 0);
                    BaseCanvas.setGraphics((Graphics) null);
                    needsRedraw2 = false;
                }
                drawBackground(BaseCanvas.currentGraphics);
                // An entry with a non-zero state is drawn with frame option+4 of atlas 71 at its
                // cell coordinates, plus its label entry option+5.
                for (int option = 0; option < 4; option++) {
                    short cellX = getSpriteCoord(9, option, 2);
                    short cellY = getSpriteCoord(9, option, 3);
                    int flags = getSpriteCoord(9, option, 20);
                    if (flags != 0) {
                        sprites[71].drawFrame(BaseCanvas.currentGraphics, option + 4, cellX, cellY, 0);
                        drawEntry(9, option + 5, 0, 0);
                    }
                }
                // The save cell and its label are hidden while a dialog is busy. Entry 11 is added
                // only while the cell's state is 1.
                if (SaveStore.hasSavedGame() && !busy2) {
                    drawCellOffset(9, 9, 0, 0);
                    drawEntry(9, 10, 0, 0);
                    if (getSpriteCoord(9, 9, 20) == 1) {
                        drawEntry(9, 11, 0, 0);
                    }
                }
                Sprite.drawBucket(1);
            }
        }
        // Event 4 stops all sounds and then requeues sound 0, so the menu music restarts.
        if (param == 4) {
            stopSounds();
            queueSound(0, 1);
        }
    }
    
    /**
     * Caption sequence: a staged setup followed by four captions, each advanced by a confirm key.
     */
    private static void dispatchCredits(int param) {
        if (param == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            resetTimers(17);
            setMarkers(-1, -1);
            flashTicks = 0;
            flashColor = 0;
            // Each confirm press decrements this from 4. Caption index 5 - countdown then runs
            // from 1 to 4.
            countdown = 4;
        }
        if (param == 1) {
            if (phase3 == 0) {
                flashTicks += BaseCanvas.elapsedMillis;
                // Stage 0 queues command 1 and moves to stage 1. Each time removeCommand(1)
                // succeeds the stage advances: stage 2 queues the command again, and stage 3 shows
                // cell 0 of layout 17.
                if (flashColor == 1 && removeCommand(1)) {
                    flashColor = 2;
                    queueCommand(1);
                }
                if (flashColor == 2 && removeCommand(1)) {
                    flashColor = 3;
                    setCellVisible(17, 0, true);
                }
                if (flashColor == 0) {
                    flashColor = 1;
                    queueCommand(1);
                }
                
                Sprite.updateAll();
                int key = findFreeKeySlot();
                
                // Every confirm press plays a sound. The press that brings countdown to 0 hides
                // the cell and starts the transition out.
                if ((key == 18) || key == 5 || key == 11) {
                    countdown--;
                    if (countdown <= 0) {
                        setCellVisible(17, 0, false);
                        cursorRow = 13;
                        cursorCol = 4;
                        animFrameC = 8;
                        animFrameD = 24;
                        transitionType = 1;
                        direction2 = 1;
                    }
                    playSound(48, 1, false, false);
                }
            }
            updateFade(); 
        }
        if (param == 3) {
            Sprite.freeBucket(1);
            Sprite.freeBucket(10);
        }
        if (param == 2) {
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                fillBackground(0xFF2C84FC);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                Sprite.drawBucket(6);
                Sprite.drawBucket(11);
                processTiles(17, false, 0, 0);
                BaseCanvas.setGraphics((Graphics) null);
            }
            // getShake gives the horizontal offset applied to the tiles of layout 17 this frame.
            int dx = getShake();
            
            if (phase3 == 0) {
                if (needsRedraw2) {
                    needsRedraw2 = false;
                    BaseCanvas.setGraphics(graphics);
                    BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                    Sprite.drawBucket(6);
                    Sprite.drawBucket(11);
                    BaseCanvas.setGraphics((Graphics) null);
                }
                drawBackground(BaseCanvas.currentGraphics);
                Sprite.drawBucket(1);
                // Captions are only shown once stage 3 is reached and while presses remain. For
                // example, with countdown 3 the text comes from row 2.
                if ((flashColor == 3) && (countdown > 0)) {
                    short id = getSpriteCoord(17, 5 - countdown, 16);
                    // Wraps the slot string to a width of 93 in atlas 4. The wrapped text is then
                    // drawn centred with the atlas chosen by fontIndex.
                    caption = sprites[4].wrapText(BaseCanvas.getSlotString(id), 93);
                    sprites[4].measureText(caption);
                    drawIcon(BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1, 3);
                    sprites[4].setPalette(2);
                    sprites[fontIndex].drawString(BaseCanvas.currentGraphics, caption, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1, 3);
                }
                processTiles(17, false, dx, 0);
            }
            
        }
    }
    





	private static int offsetY;




	private static Sprite bgSprite;

	private static int gridCols;
	private static int gridRows;
	private static int baseX2;


	private static int phase4;


	private static byte[] tile;
	private static byte[] tile2;

	public static boolean keyNew;


	static int cooldownTimer2;






	private static boolean animRunning2;





   /**
    * Counters bumped by type-4 shop items: item 455 increments entry 2, and items 456 and 457
    * increment entry 1.
    */
	private static int[] stepCounters;

	/**
	 * Sweep values: cameraShakeX is the center, cameraShakeY the left bound, cameraShakeTime the
	 * right bound, cameraShakeDecay the step per frame.
	 */
	private static int cameraShakeX;
	private static int cameraShakeY;
	private static int cameraShakeTime;
	private static int cameraShakeDecay;

	/**
	 * Sweep direction: true moves right, false moves left.
	 */
	private static boolean cameraLocked;

	/**
	 * Tier of the bought option (2, 1 or 0), later used as the reward type in table 66.
	 */
	private static int checkpointX;
	private static int checkpointY;

	private static boolean checkpointReached;

	private static int idleCounter;

	/**
	 * Holds a System.currentTimeMillis value, compared in milliseconds by updateCursor.
	 */
	private static long frameStartNanos;

	private static boolean timeExpired;
	private static boolean hapticPulse;
	private static boolean musicMuted;

	private static int rewardCount;


	private static boolean networkConnected;
	private static boolean autoAdvance;


	/**
	 * Request to repaint the static layers once; init and every purchase set it.
	 */
	private static boolean networkError;




	/**
	 * Formatted countdown text built each update and drawn while the menu is visible.
	 */
	private static String shaderName;


	/**
	 * Dispatches on state: 0 initialises, 1 updates, 2 draws, 3 stops sound and saves; values
	 * other than these do nothing.
	 */
	private static void updateState(int state) {	
		
		int key;
	
	if (state == 0)
	{
		// Starts at 1, and the update body below runs only while phase3 is 0.
		phase3 = 1;
		delayTicks = 0L;
		needsRedraw2 = true;
		networkError = true;
		direction2 = 1;
		loadLevels(false, 8);
		restoreTiles(18);
		restoreTiles(0x40);
		queueCommand(1);
		setMarkers(0, -1);
		wheelState = 1;
		if( !iapAvailable ) {
			setCellVisible(18, 39, false);
			setFlag10(18, 40, true );
		}
		
		queueSound(19, 1);
		selectedIndex = 0;
		checkpointReached = false;
		idleCounter = 0;
		setTile(18, 0, 17, 0);
		autoAdvance = false;
	}
	
	
	if (state == 3)
	{
		levelLoaded = false;	
		stopCurrentSound();
		saveGame();
	}
	
	if (state == 1)
	{			
		// Both key and nextKey come from findFreeKeySlot; key is read before the phase3 check and
		// drives menu movement and purchases.
		key = findFreeKeySlot();
		
		if (phase3 == 0) {
		
		int nextKey = findFreeKeySlot();
		
		if( idleCounter < 30 ) idleCounter ++;
		
		// Both flags must be set; networkConnected is set when an unaffordable option opens menu
		// 535.
		if (networkConnected && advancePending) {
			advancePending = false;
			networkConnected = false;
			if (animRunning) {
				setMenuVisible(false);
				cursorRow = 11;
				cursorCol = 4;
				animFrameC = 8;
				animFrameD = 33;
				transitionType = 1;
				direction2 = 1;
				autoAdvance = true;
			}
		}
			
			//advance the purchase sequence once the queued command has finished
			if (wheelState == 1 && removeCommand(1)) {
				// Defaults the cursor to the costliest affordable option; 150 credits sets index
				// 2, then 1. Below 30 the index is left as it was.
				if (bonusType >= 30) selectedIndex = 2;
				if (bonusType >= 100) selectedIndex = 1;
				if (bonusType >= 200) selectedIndex = 0;
				setMenuVisible(true);
				refreshOptionIcons();
			} else if (wheelState == 2 && removeCommand(1)) {
				wheelState = 3;
				initBoard2();
				setSoundFlags(true);
			} else if (wheelState == 4 && removeCommand(1)) {
				wheelState = 6;
			} else if (wheelState == 6 && removeCommand(1)) {
				wheelState = 7;
				queueCommand(1);
			} else if (wheelState == 7 && removeCommand(1)) {
				// The reward's type (column 9) decides its use: 1 to 3 unlock the item in column
				// 6, 5 passes column 6 to applyCode, anything else grants nothing before the
				// rewards are committed and saved.
				setMarkers(-1, -1);
				wheelState = 7;
				stopCurrentSound();
				playSound(54, 1, false, false);
				showLevelInfo();
				short reward = getSpriteCoord(66, 0 + checkpointIndex, 6);
				short rewardKind = getSpriteCoord(66, 0 + checkpointIndex, 9);
				if (isPlayableCode(rewardKind)) {
					incrementUnlock(mapItemToIndex(reward));
				} else if (rewardKind == 5) {
					applyCode(reward);
				}
				checkAchievements();
				pickAction();
				rewardCount++;
				saveGame();
			} else if ((nextKey == 5 || nextKey == 11) && wheelState == 3) {
				// Records when the sweep stops, so updateCursor can queue the next command 4000 ms
				// later in state 6.
				frameStartNanos = System.currentTimeMillis();
				wheelState = 4;
				queueCommand(1);
				pickStartLevel();
				hudVisible = false;
				cameraShakeDecay = 0;
				stopCurrentSound();
				queueSound(20, 1);
			}
			
			
			Date currentTime = new Date();
			long diff = deadline - currentTime.getTime(); //get time difference between current time and timer
			
			// Only a positive remainder is shown; the first update past the deadline sets
			// timeExpired once and reopens the menu so the free variant appears.
			if( diff > 0L ) { //if we have not exceeded the max time
			
				timeExpired = false;
				Date diffTime = new Date();
				diffTime.setTime( diff ); 
				// The remainder is read as a time of day in GMT, so its fields are the hours,
				// minutes and seconds left whatever the phone's zone.
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				calendar.setTime( diffTime );
			
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minutes = calendar.get( Calendar.MINUTE );
				int seconds = calendar.get( Calendar.SECOND );
			
				// Each field is padded to two digits, so 5 minutes prints as 05.
				shaderName = new StringBuffer().append( BaseCanvas.getSlotString ( 625) ).append( " " ).append( hour > 9 ? "" : "0" ).append( hour ).append( ":" ).append( minutes > 9 ? "" : "0" ).append( minutes ).append( ":" ).append( seconds > 9 ? "" : "0" ).append( seconds ).toString();
			}
			
			else if( !timeExpired ) {
				timeExpired = true;
				if (wheelState == 1)
				{
					setMenuVisible(true);
				}
			}
			
			if (wheelState == 1 && hapticPulse)
			{
				refreshOptionIcons();
			}
			
			updateCursor();
			Sprite.updateAll();
			
			if( selectedIndex != 3 ) {
				setTile(18, 39, 20, 0 );
			} else {
				setTile( 18, 39, 20, 1);
			}

			// Moving up past 0 wraps to the last option: 3 with iapAvailable, otherwise 2.
			if( (key == 1 || key == 8) && wheelState == 1) {
				//out of bounds, return the opposite end of the selection
				
				if(--selectedIndex < 0) {
					if( iapAvailable ) {
						selectedIndex = 3;		
					} else {
						selectedIndex = 2;
					}
				}
				playSound(47,1,false,false);
			}
			
			else if( (key == 2 || key == 14) && wheelState == 1) {
				//out of bounds, return the opposite end of the selection
				if( (++selectedIndex > 3 && iapAvailable) || (selectedIndex > 2 && !iapAvailable)) {
					selectedIndex = 0;
				}

				playSound(47,1,false,false);
			}
			
			else if((nextKey == 19) && !checkpointReached && selectedIndex != -1) {
				// The exit transition sets the same group of fields used elsewhere; animFrameD is
				// 33 only when levelLoaded is set and musicMuted is not. It runs while setMarkers keeps
				// a layer-7 mark (transitionStateID), as the menu's setup and its return leave it.
				if( transitionStateID != -1 ) {
					if (levelLoaded && !musicMuted) {
						animFrameD = 33;
					} else {
						animFrameD = 32;
					}
					
					setMenuVisible( false);
					cursorRow = 11;
					cursorCol = 4;
					animFrameC = 8;
					transitionType = 1;
					direction2 = 1;
				} else {
					delayTicks = 200L;
					// Opens menu 627 at half the screen height.
					openMenuAt( 627, 1, true, true, BaseCanvas.getScreenHeight() >> 1);
					busy2 = true;
				}
				playSound(49,1,false,false);
			}
			
			else if( ( key == 18 || key == 5 || key == 11 ) && wheelState == 1) {
				switch( selectedIndex ) {
				case 3:
		
					setMenuVisible(false);
					animFrameC = 8;
					cursorRow = 11;
					cursorCol = 4;
					animFrameD = 33;
					transitionType = 1;
					direction2 = 1;
					autoAdvance = true;
					playSfx(48);
				break;
				
				case 0:
						// Too few credits: the error sound plays, a menu opens, and the early
						// return skips both clearing the cursor and updateFade for this frame.
						if (bonusType < 200) //not enough credit
						{
							playSound(45,1,false,false);

							
							delayTicks = 200L;
		
							if(iapAvailable) {
								openMenu(535, 0, true, false);
								networkConnected = true;
								busy2 = true;
							} else {
								openMenu( 654, 1, true, true);
							}
							
							busy2 = true;
							needsRedraw2 = true;
							return;	
						}
						
						// Buying deducts the price, records the tier for pickStartLevel and moves
						// to wheelState 2, which waits for the queued command.
						checkpointX = 2;
		
						bonusType -= 200;
						
						wheelState = 2;
						setMenuVisible(false);
						queueCommand(1);
						needsRedraw2 = true;
						networkError = true;
							
						setCellVisible(18, 39, false);
						setFlag10(18, 40, true);
									
						setMarkers( -1, -1);
						playSound(48,1,false,false);
				break;
							
				case 1:
						if (bonusType < 100)
						{
							playSfx(45);

							delayTicks = 200L;
		
							if(iapAvailable) {
								openMenu(535, 0, true, false);
								networkConnected = true;
								busy2 = true;
							} else {
								openMenu( 654, 1, true, true);
							}
							
							busy2 = true;
							return;	
						}
					
						checkpointX = 1;
						bonusType -= 100;
						
						wheelState = 2;
						setMenuVisible(false);
						queueCommand(1);
						needsRedraw2 = true;			
						networkError = true;
							
						setMarkers( -1, -1);
						setCellVisible(18, 39, false);
						setFlag10(18, 40, true);		
						playSfx(48);
					
				break;
							
				case 2:
						//free play once the countdown has run out
						if(timeExpired || bonusType >= 30) {
							checkpointX = 0;
							if(!timeExpired) bonusType -= 30;
							
							wheelState = 2;
							setMenuVisible(false);
							queueCommand(1);
							needsRedraw2 = true;
							networkError = true;
							
							setMarkers(-1,-1);
							setCellVisible( 18, 39, false );
							setFlag10( 18, 40, true);
						
							if(timeExpired) {
								deadline = new Date().getTime() + 43200000L;
							}
							
							playSfx(48);
						} else {
							playSfx(45);
							
							delayTicks = 200L;
		
							if(iapAvailable) {
								openMenu(535, 0, true, false);
								networkConnected = true;
								busy2 = true;
							} else {
								openMenu( 654, 1, true, true);
							}
							
							busy2 = true;
							return;
						}
					
				break;
				}
		
				// Reached only after option 3 or a successful purchase, because every unaffordable
				// path returns first.
				selectedIndex = -1; //disable cursor
				
			}
				
				// After the reward is shown, key 19 leaves the screen and key 18 resets to the
				// menu.
				if( selectedIndex == -1 && checkpointReached ) {
					
					if( key == 19 ) {

						if (levelLoaded && !musicMuted) {
							animFrameD = 33;
							autoAdvance = true;
						} else {
							animFrameD = 32;
						}
							
						setMenuVisible(false);
							
						cursorRow = 11;
						cursorCol = 4;
						animFrameC = 8;
						transitionType = 1;
						direction2 = 1;
						
						playSfx( 49 );
					}
					
					else if( key == 18) {//go back to menu normally
						selectedIndex = 0;
						checkpointReached = false;
								
						restoreTiles( 18);
						restoreTiles( 0x40);
						wheelState = 1;
						initBoard2();
						setMenuVisible( true);
						setSoundFlags(false);
						refreshOptionIcons();
						
						if( !isSoundLoaded(0) ) {
							queueSound(19,1);
						}

						// Same default as on the first menu, except that fewer than 30 credits
						// also selects option 2.
						if (bonusType >= 30) selectedIndex = 2;
						if (bonusType >= 100) selectedIndex = 1;
						if (bonusType >= 200) selectedIndex = 0;
						if (bonusType < 30) selectedIndex = 2;
						
						setMarkers(0, 1);
						if( iapAvailable ) {
							setCellVisible(18, 39, true );
							setFlag10(18, 40, false );
						} else {
							setCellVisible(18, 39, false );
							setFlag10(18, 40, true );
						}
						playSfx(49);
					}			
				}
		}
		
		updateFade();
	}
	
	if (state == 2)
	{
	
		// Cleared before drawing, so the cached layers are painted once per request rather than
		// every frame.
		if( networkError ) {
			networkError = false;
		
			BaseCanvas.setGraphics( graphics );
			fillBackground( 0xff2c84fc );
			BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight() );
			Sprite.drawBucket(6);
			Sprite.drawBucket(11);
			if( phase3 != 0 ) Sprite.drawBucket(1);
			processTiles(18, false, 0, 0 );
			BaseCanvas.setGraphics( (Graphics) null);
		}
		
		final int shake = getShake();	
		
		if (phase3 == 0) {
			drawBackground(BaseCanvas.currentGraphics);
			Sprite.drawBucket(1);
			processTiles(18, false, shake, 0 );
			// Bit 0x200 of the clock flips every 512 ms, making entry 0 blink while hudVisible is
			// set.
			if( (System.currentTimeMillis() & 0x200) != 0 && hudVisible ) {
				drawEntry(18, 0, 0, 0 );
			}
		}
		
		if( phase3 != -1 ) {
			drawTextAt(new StringBuffer().append( "" ).append( getText( bonusType ) ).toString(), 18, 42, shake, 0 );
		
		}
		
		if (wheelState == 1 && hapticPulse && !timeExpired) {
		
			// The text offset comes from column 5 of entry 33 shifted left by 2, and is reset so
			// later text is unaffected.
			clipShift = getSpriteCoord( 18, 33, 5) << 2;
			drawTextAt( shaderName, 18, 33, 8, 0 );
			
			clipShift = -1;
		}
	}
	}


	/**
	 * Does nothing while the menu is hidden; otherwise tiles 32 and 37 take frame 1 once the
	 * countdown has expired, else frame 0.
	 */
	private static void refreshOptionIcons() {
		
		if (!hapticPulse) return;
		if (timeExpired) {
			setTile(18, 32, 17, 1);
			setTile(18, 37, 17, 1);
		} else {
			setTile(18, 32, 17, 0);
			setTile(18, 37, 17, 0);
		}
	}


	/**
	 * Shows or hides every option widget together and records the state in hapticPulse, which
	 * gates the countdown text and refreshOptionIcons.
	 */
	private static void setMenuVisible(boolean visible) {
		hapticPulse = visible;
		
		int _visible;
		if (visible) {
			_visible = 1;
		} else {
			_visible = 0;
		}
		
		setTile(18, 14, 10, _visible);
		setTile(18, 15, 17, _visible);
		setFlag10(18, 16, visible);
		setFlag10(18, 17, visible);
		setTile(18, 18, 17, _visible);
		setTile(18, 19, 25, _visible);

		if (visible) {
			setFlag10(18, 20, true);
			setFlag10(18, 22, false);
			setTile(18, 21, 17, 1);
		} else {
			setFlag10(18, 20, visible);
			setFlag10(18, 22, visible);
			setTile(18, 21, 17, _visible);
		}

		setFlag10(18, 23, visible);
		setFlag10(18, 24, visible);
		setTile(18, 25, 17, _visible);
		setTile(18, 26, 25, _visible);

		if (visible) {
			setFlag10(18, 27, true);
			setFlag10(18, 29, false);
			setTile(18, 28, 17, 1);
		} else {
			setFlag10(18, 27, false);
			setFlag10(18, 29, false);
			setTile(18, 28, 17, 0);
		}

		setFlag10(18, 30, visible);
		setFlag10(18, 31, visible);
		setTile(18, 32, 17, _visible);
		setTile(18, 34, 25, _visible);

		// Tiles 36 and 37 are alternatives for the 30-credit option: 37 is shown once the
		// countdown has expired, 36 before it.
		if (visible && timeExpired) {
			setFlag10(18, 35, true);
			setFlag10(18, 38, false);
			setTile(18, 36, 17, 0);
			setTile(18, 37, 17, 1);
		} else if (visible) {
			setFlag10(18, 35, true);
			setFlag10(18, 38, false);
			setTile(18, 36, 17, 1);
			setTile(18, 37, 17, 0);
		} else {
			setFlag10(18, 35, false);
			setFlag10(18, 38, false);
			setTile(18, 36, 17, 0);
			setTile(18, 37, 17, 0);
		}

		setMarkers(0, 1);
	}


	/**
	 * Toggles entries 1 to 3 and hudVisible, which gates the blinking entry in the draw step.
	 */
	private static void setSoundFlags(boolean flagsM12) {
		setFlag10(18, 1, flagsM12);
		setFlag10(18, 2, flagsM12);
		setFlag10(18, 3, flagsM12);
		hudVisible = flagsM12;
	}

	/**
	 * Derives the sweep range from the frame bounds of entry 1. Example: x plus offset 10 and
	 * width 64 give center 42, bounds 10 and 74, and step (64/16)*3 = 12. Widths below 16 give
	 * step 0.
	 */
	private static void initBoard2() {
		short baseY = getSpriteCoord( 18, 1, 2);
		int spriteIndex = getSpriteCoord( 18, 1, 5);
		int frame = getSpriteCoord( 18, 1, 6);
		sprites[ spriteIndex ].getFrameRect( frame, 0, barRect, 0);
		cameraShakeY = baseY + barRect[0];
		cameraShakeX = cameraShakeY + (barRect[2] >> 1);
		
		cameraShakeY = cameraShakeX - (barRect[2] >> 1);
		cameraShakeTime = 	cameraShakeX + (barRect[2] >> 1);
		cameraShakeDecay = (barRect[2] / 16 ) * 3;
		cameraLocked = true;
		

		checkpointY = 0;
		checkpointIndex = 0;
		
		// Resets all three step counters to 2.
		for( int id = 0; id < 3; id++ ) {
			stepCounters[ id ] = 2;
		}
	}
	
	private static void updateCursor() {
		switch( wheelState ) {
			case 6:
				// State 6 queues a command once 4000 ms have passed since the sweep stopped, then
				// falls through to keep the sweep moving.
				if( System.currentTimeMillis() - frameStartNanos > 4000L ) {
					queueCommand( 1 );
				}
			case 3:
			case 4:
			
			//sweep back and forth between the two bounds
			int strafeX = getSpriteCoord( 18, 2, 2);
			if( cameraLocked ) {
				strafeX += cameraShakeDecay;
			} else {
				strafeX -= cameraShakeDecay;
			}
			// An overshoot is reflected back inside and flips direction. Example: bound 74, x 70,
			// step 12 gives 82, which becomes 66 moving left.
			if( strafeX > cameraShakeTime ) {
				strafeX = cameraShakeTime - (strafeX - cameraShakeTime);
				cameraLocked = false;
			} else if ( strafeX < cameraShakeY ) {
				strafeX = cameraShakeY + (cameraShakeY - strafeX);
				cameraLocked = true;
			}
			setTile(18, 2, 2, strafeX );
			
			break;
		}
		
	}


	/**
	 * Picks a row whose weight range covers a random value. Example: weights 50, 30, 20 and value
	 * 60 skip the first (50 ≤ 60) and pick the second (80 > 60). Rows whose column 6 fails
	 * isButtonEnabled are skipped but still add their weight; if none matches, the index stays 0.
	 */
	private static void pickStartLevel() {
		checkpointY = checkpointX;
		checkpointIndex = 0;

		//weighted random pick among the entries of this type
		int randomValue = nextRandomRange(  0, 100);
		int accumulator = 0;
		
		for( int id = 0; id < countOfType( checkpointX ); id++ ) {
			final short score = getSpriteCoord( 66, 0 + countBefore( checkpointX) + id, 10);
			final boolean inRange = isButtonEnabled( getSpriteCoord( 66, 0 + countBefore(checkpointX) + id, 6) );
			if( accumulator + score > randomValue && inRange ) {
				checkpointIndex = 0 + countBefore( checkpointX) + id;
				return;
			}
			accumulator += score;
		}
	}


	/**
	 * Marks the reward as shown, hides the HUD and fills the reveal widgets from the chosen row.
	 * The tier shifts the frames of entries 10 and 11 by 5 and 10.
	 */
	private static void showLevelInfo() {
		checkpointReached = true;
		setSoundFlags(false);
		
		final short movie = getSpriteCoord( 66, 0 + checkpointIndex, 6);
		final short video = getSpriteCoord( 66, 0 + checkpointIndex, 7);
		final short subtitle = getSpriteCoord( 66, 0 + checkpointIndex, 11);
		final short song = getSpriteCoord( 66, 0 + checkpointIndex, 12);
		
		setFlag10( 18, 4, true);
		setTile(18, 10, 8, 5 + checkpointY );
		setTile(18, 11, 8, 10 + checkpointY );
		
		setTile(18, 10, 16, movie );
		setTile(18, 11, 16, video );
		
		setTile(18, 10, 17, 1);
		setTile(18, 11, 17, 1);

		setTile(18, 9, 5, subtitle );
		setTile(18, 9, 6, song );
		setFlag10( 18, 9, true );
		
		setCellFrame(18, 13, 1);
		
		setMarkers(0, -1);
	}

	/**
	 * Rows of table 66 are taken as grouped by type in the order 0, 1, 2, so a type's first row is
	 * the sum of the counts before it; any id other than 0 or 1 gets the count of types 0 and 1
	 * together.
	 */
	private static int countBefore( int id ) {
		if( id == 0 ) return 0;
		if( id == 1 ) return 0 + countOfType( 0 );
		
		return 0 + countOfType( 0 ) + countOfType( 1 );
	}
	
	/**
	 * Scans the 14 rows of table 66 and counts those whose column 8 equals id.
	 */
	private static int countOfType( int id ) {
		int count = 0;
		for( int i = 0; i < 14; i ++ ) {
			if( id == getSpriteCoord( 66, i, 8) ) {
				count ++;
			}
		}
		return count;
	}
	
	/**
	 * Only reward kinds 1, 2 and 3 unlock an item.
	 */
	private static boolean isPlayableCode( int id ) {
		if( id != 3 && id != 2 && id != 1 ) return false;
		return true;
	}

	//namely unlockable options
	private static void applyCode( int id ) {

		// Each known code increments bonusLevel or sets one flag; any other code is ignored.
		switch( id ) {
		case 0x1ca:
			bonusLevel ++;
			break;
		case 0x1cb:
			flagsM[ 2 ] = true;
			return;
		case 0x1cc:
			flagsM[ 3 ] = true;
			return;
		case 0x1cd:
			flagsM[ 1 ] = true;
			return;
		case 0x1ce:
			cellOpen[ 3 ] = true;
			return;
		case 0x1cf:
			cellOpen[ 2 ] = true;
			return;
		default:
			break;
		}
	}
	
	/**
	 * Maps an item id to its slot and returns that slot's unlock count.
	 */
	private static final int getTileValue(int paramInt)
	{
		int i = mapItemToIndex(paramInt);
		return unlockCounts[i];
	}
	

    private static boolean backgroundVisible = true;
    /**
     * Holds the scrollTarget value seen at entry; it is only written here, in phase 0.
     */
    private static int lastScrollTarget = 0;
    private static byte[] primaryData;
    private static byte[] secondaryData;
    private static int stateTimer;
    /**
     * Tabs 0 to 3 select an item category, and tab 4 is the extra element 7 that only iapAvailable
     * can reach.
     */
    private static int selectedTab;
    private static byte[] frameData;
    static boolean featureEnabled;
    private static int timerValue;
    private static int delayValue;
    private static int repeatValue;
    private static byte[] stageData;
    private static byte[] shopData;
    private static int loopCounter;
    public static int activeLayer;
    private static short[][][] layerProperties;
    private static int[] ownedCounts;
    private static int[] equippedItems;
    private static boolean[][] layerVisibility;
    public static int purchaseCount;
    public static int purchaseId;
    private static boolean purchaseRequested;
    private static boolean helpRequested;
    private static int pendingDirection;
    /**
     * Number of items showCategory found for the current category; the slot groups only go up to
     * five, so at most five are laid out.
     */
    private static int itemsToShow;
    /**
     * Set to 1 at the start of each input pass, so the dialog confirm check later in the same pass
     * always sees 1.
     */
    private static int confirmEnabled;
    private static int lastAction;
    /**
     * Copied from selectedTab in phase 3 and restored in phase 0 once the intro has been shown, so
     * a return visit reopens the last tab.
     */
    private static int savedTab;
    private static boolean selectReady;
    private static int scrollPos;
    /**
     * scrollPos is the animated offset and scrollTarget the wanted one; both count in steps of 500
     * per page.
     */
   /**
    * Scroll destination, moved in steps of 500; 0 is the first page and 500 the second.
    */
    private static int scrollTarget;
    private static boolean detailOpen;
    private static boolean tipShownCategory3;
    private static boolean tipShownCategory1;
    private static boolean tipShownCategory2;
    /**
     * Maps a visible slot to a row index of layer 65, with -1 for an empty slot; sized for all 18
     * rows showCategory scans.
     */
    private static int[] visibleItems = new int[18];
    private static boolean navLocked;
    private boolean resetPending = false;
    /**
     * Set to 1 on entry and to -1 whenever an exit is requested.
     */
    private static int direction2;

    // phase 0: enter, 1: update, 2: paint, 3: leave
    private void updateShop(int phase) {
        // Entry resets paging, focus and the open item before the first update, then closes the
        // purchase and buy-coins panels and rebuilds the current category layout.
        if (phase == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            restoreTiles(19);
            restoreTiles(2);
            setMarkers(0, -1);
            itemsToShow = 0;
            pageIndex = 0;
            focusIndex3 = -1;
            detailOpen = false;
            resetLayout();
            clearDialogState();
            showCategory(currentCategory);
            scrollPos = 0;
            scrollTarget = 0;
            selectReady = false;
            cursorPos2 = -1;
            // The starting tab has a fixed order of priority: tab 0 when gameMode is 4 with a
            // pending cursorCol, then the tab saved at the last exit once the intro has been
            // shown, else tab 3.
            if (gameMode == 4 && cursorCol != -1) {
                selectedTab = 0;
            } else if (introShown) {
                selectedTab = savedTab;
            } else {
                selectedTab = 3;
            }
            direction = 0;
            helpRequested = false;
            // When iapAvailable is false, element 7 is hidden and element 8 is shown instead. This
            // is repeated after each category change further down.
            if (!iapAvailable) {
                setCellVisible(19, 7, false);
                setFlag10(19, 8, true);
            }
            lastScrollTarget = scrollTarget;
            if (resetPending) {
                resetPending = false;
            }
        }
        if (phase == 3) {
            // The tab is saved before the save so that the next phase 0 can restore it.
            savedTab = selectedTab;
            saveGame();
        }
        if (phase == 1) {
            if (phase3 == 0) {
                // While a dialog is open, element 6 of layer 2 is shown only when no item is
                // pending and property 15 of its element 10 is not 1.
                if (achievementUnlocked) {
                    if (rewardGold == -1 && getSpriteCoord(2, 10, 15) != 1) {
                        setCellVisible(2, 6, true);
                    } else {
                        setCellVisible(2, 6, false);
                    }
                }
                // The three markers 85, 86 and 87 are cleared every frame and at most one is set
                // again. Marker 87 shows when focus is on the tab row with tab 4 selected, 85 when
                // focus is on an even slot and 86 when it is on an odd slot, and only while no
                // detail, dialog or arrow focus is active.
                setTile(19, 85, 17, 0);
                setTile(19, 86, 17, 0);
                setTile(19, 87, 17, 0);
                if (!detailOpen && !achievementUnlocked && direction == 0 && itemsToShow > 0 && selectedTab == 4 && cursorPos2 == -1) {
                    setTile(19, 87, 17, 1);
                }
                if (!detailOpen && !achievementUnlocked && direction == 0 && itemsToShow > 0) {
                    if (cursorPos2 % 2 == 0 && cursorPos2 >= 0 && direction == 0) {
                        setTile(19, 85, 17, 1);
                    } else if (cursorPos2 > 0 && cursorPos2 % 2 == 1 && direction == 0) {
                        setTile(19, 86, 17, 1);
                    }
                }
                // Once the popup has closed, the pending confirm state and the overlay flag
                // (property 11 of element 74) are cleared, so the next popup starts clean.
                if (!busy2 && (animRunning || hasShield)) {
                    setTile(19, 74, 11, 0);
                    animRunning = false;
                    hasShield = false;
                    advancePending = false;
                }
                // first visit shows an introduction popup
                if (!introShown) {
                    // The intro popup is timed for 200, uses text 223 or 660 depending on
                    // iapAvailable, and returns at once, so no input is read on that frame.
                    setTile(19, 74, 11, 1);
                    delayTicks = 200L;
                    if (iapAvailable) {
                        openMenuAt(223, 1, false, true, BaseCanvas.getScreenHeight() >> 1);
                    } else {
                        openMenuAt(660, 1, false, true, BaseCanvas.getScreenHeight() >> 1);
                    }
                    busy2 = true;
                    introShown = true;
                    return;
                }
                // Each category tip is shown at most once while its flag stays set. It is placed
                // at the position stored in properties 10 and 11 of one layer 65 row, marks that
                // row's item as seen, and rebuilds the category so the change shows straight away.
                if (!tipShownCategory3 && currentCategory == 3) {
                    short popupX = getSpriteCoord(65, 5, 10);
                    short popupY = getSpriteCoord(65, 5, 11);
                    setTile(19, 74, 11, 1);
                    delayTicks = 200L;
                    openMenuFull(226, 1, false, true, BaseCanvas.getScreenHeight() >> 1, popupX, popupY);
                    busy2 = true;
                    tipShownCategory3 = true;
                    incrementUnlock(mapItemToIndex(getSpriteCoord(65, 5, 6)));
                    showCategory(currentCategory);
                }
                if (!tipShownCategory1 && currentCategory == 1) {
                    short popupX = getSpriteCoord(65, 0, 10);
                    short popupY = getSpriteCoord(65, 0, 11);
                    setTile(19, 74, 11, 1);
                    delayTicks = 200L;
                    openMenuFull(224, 1, false, true, BaseCanvas.getScreenHeight() >> 1, popupX, popupY);
                    busy2 = true;
                    tipShownCategory1 = true;
                    incrementUnlock(mapItemToIndex(getSpriteCoord(65, 0, 6)));
                    showCategory(currentCategory);
                }
                if (!tipShownCategory2 && currentCategory == 2) {
                    short popupX = getSpriteCoord(65, 3, 10);
                    short popupY = getSpriteCoord(65, 3, 11);
                    setTile(19, 74, 11, 1);
                    delayTicks = 200L;
                    openMenuFull(225, 1, false, true, BaseCanvas.getScreenHeight() >> 1, popupX, popupY);
                    busy2 = true;
                    tipShownCategory2 = true;
                    incrementUnlock(mapItemToIndex(getSpriteCoord(65, 3, 6)));
                    showCategory(currentCategory);
                }
                // move the scroll position towards its target
                if (scrollPos != scrollTarget) {
                    // scrollPos moves by elapsedMillis per update and is clamped so it never
                    // overshoots. For example, with pos 0, target 500 and elapsedMillis 60, it reaches
                    // 500 on the ninth step. Layers 19 and 2 are only updated once the scroll has
                    // settled.
                    if (scrollTarget > scrollPos) {
                        if ((scrollPos += BaseCanvas.elapsedMillis) >= scrollTarget) {
                            scrollPos = scrollTarget;
                        }
                    } else if ((scrollPos -= BaseCanvas.elapsedMillis) <= scrollTarget) {
                        scrollPos = scrollTarget;
                    }
                } else {
                    updateTiles(19);
                    updateTiles(2);
                }
                // This runs every frame, so the slots follow the animated target. Each 500 of
                // scrollTarget is one page of 128 pixels, e.g. a target of 1000 gives an offset of
                // -(1000*128)/500 = -256.
                scrollItems(-(scrollTarget << 7) / 500);
                int key = findFreeKeySlot();
                // Property 20 of elements 72 and 73 marks which page arrow is focused, and both
                // are cleared when direction is 0.
                switch (direction) {
                    case -1:
                        setTile(19, 73, 20, 0);
                        setTile(19, 72, 20, 1);
                        break;
                    case 0:
                        setTile(19, 72, 20, 0);
                        setTile(19, 73, 20, 0);
                        break;
                    case 1:
                        setTile(19, 72, 20, 0);
                        setTile(19, 73, 20, 1);
                        break;
                    default:
                        break;
                }
                if (selectedTab != 4) {
                    setTile(19, 7, 20, 0);
                } else {
                    setTile(19, 7, 20, 1);
                }
                // The five slot highlights (26, 34, 42, 50, 58, spaced 8 apart) are cleared and
                // only the one for the even cursorPos2 is set. Exit and help keys are handled only
                // while no item detail is open.
                if (focusIndex3 == -1) {
                    setTile(19, 26, 20, 0);
                    setTile(19, 34, 20, 0);
                    setTile(19, 42, 20, 0);
                    setTile(19, 50, 20, 0);
                    setTile(19, 58, 20, 0);
                    for (int slot = 0; slot < (itemsToShow << 1) + 1; slot++) {
                        if (slot == cursorPos2) {
                            if (cursorPos2 == 0) {
                                setTile(19, 26, 20, 1);
                            } else if (cursorPos2 == 2) {
                                setTile(19, 34, 20, 1);
                            } else if (cursorPos2 == 4) {
                                setTile(19, 42, 20, 1);
                            } else if (cursorPos2 == 6) {
                                setTile(19, 50, 20, 1);
                            } else if (cursorPos2 == 8) {
                                setTile(19, 58, 20, 1);
                            }
                        }
                    }
                    // Key 19 leaves the screen only if bossIntro is set (going to state 12/4)
                    // or the last action was a dialog confirm (substate 15). The sound plays in
                    // either case.
                    if (key == 19 && !achievementUnlocked) {
                        if (bossIntro) {
                            bossIntro = false;
                            transitionType = 1;
                            cursorRow = 12;
                            cursorCol = 4;
                            animFrameC = 3;
                            animFrameD = 13;
                            direction2 = -1;
                        } else if (lastAction == 1) {
                            cursorCol = 15;
                            transitionType = 1;
                            direction2 = -1;
                        }
                        playSfx(49);
                    } else if (key == 18 && !achievementUnlocked) {
                        cursorRow = 12;
                        cursorCol = 4;
                        animFrameC = 6;
                        animFrameD = 31;
                        transitionType = 1;
                        direction2 = -1;
                        helpRequested = true;
                        playSfx(48);
                    } else if (((key == 5 || key == 11) && selectedTab == 4
                            || (key == 5 || key == 11 || key == 18) && achievementUnlocked && selectReady) && iapAvailable) {
                        cursorCol = 33;
                        if (!iapAvailable) {
                            openBuyDialog();
                        }
                        transitionType = 1;
                        direction2 = -1;
                        purchaseRequested = true;
                        selectReady = false;
                    }
                }
                confirmEnabled = 1;
                if (cursorPos2 == -1) {
                    // focus is on the category tabs
                    if (key != 4 && key != 12 || selectedTab == 4) {
                        if (key != 3 && key != 10 || selectedTab == 4) {
                            if (key != 1 && key != 8) {
                                if (key == 2 || key == 14) {
                                    if (selectedTab == 4) {
                                        selectedTab = 3;
                                    } else if (itemsToShow > 0) {
                                        cursorPos2 = 0;
                                    }
                                    playSfx(47);
                                }
                            } else {
                                if (iapAvailable && (selectedTab == 0 || selectedTab == 1 || selectedTab == 2 || selectedTab == 3)) {
                                    selectedTab = 4;
                                }
                                playSfx(47);
                            }
                        } else {
                            selectedTab--;
                            playSfx(47);
                            if (selectedTab < 0) {
                                selectedTab = 3;
                            }
                        }
                    } else {
                        selectedTab++;
                        playSfx(47);
                        if (selectedTab > 3) {
                            selectedTab = 0;
                        }
                    }
                    // This switch sits outside the key checks, so it runs on every frame with tab
                    // focus. While no detail is open, the category is rebuilt and scroll and page
                    // are reset each time. The mapping is tab 0 to category 3, tab 1 to 1, tab 2
                    // to 2 and tab 3 to 5.
                    switch (selectedTab) {
                        case 0:
                            if (!detailOpen) {
                                scrollPos = 0;
                                scrollTarget = 0;
                                pageIndex = 0;
                                showCategory(3);
                                if (!iapAvailable) {
                                    setCellVisible(19, 7, false);
                                    setFlag10(19, 8, true);
                                }
                            }
                            break;
                        case 1:
                            if (!detailOpen) {
                                scrollPos = 0;
                                scrollTarget = 0;
                                pageIndex = 0;
                                showCategory(1);
                                if (!iapAvailable) {
                                    setCellVisible(19, 7, false);
                                    setFlag10(19, 8, true);
                                }
                            }
                            break;
                        case 2:
                            if (!detailOpen) {
                                scrollPos = 0;
                                scrollTarget = 0;
                                pageIndex = 0;
                                showCategory(2);
                                if (!iapAvailable) {
                                    setCellVisible(19, 7, false);
                                    setFlag10(19, 8, true);
                                }
                            }
                            break;
                        case 3:
                            if (!detailOpen) {
                                scrollPos = 0;
                                scrollTarget = 0;
                                pageIndex = 0;
                                showCategory(5);
                                if (!iapAvailable) {
                                    setCellVisible(19, 7, false);
                                    setFlag10(19, 8, true);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // focus is on the item list
                    if (key == 16 && scrollPos == scrollTarget && !detailOpen && !achievementUnlocked && cursorPos2 % 2 == 0) {
                        if (direction != 1 && direction != -1) {
                            focusIndex3 = cursorPos2 / 2;
                            setDetailOpen(true);
                            setMarkers(-1, -1);
                        }
                    } else if (key != 5 && key != 11 || scrollPos != scrollTarget || detailOpen || achievementUnlocked || cursorPos2 % 2 != 0) {
                        // With a dialog open, a confirm key (or key 19 when ready and no item is
                        // open) re-enables the tabs, closes both panels and rebuilds the list,
                        // provided no item is pending. lastAction then becomes 1, which later lets
                        // key 19 exit.
                        if (key != 19 && key != 16 || achievementUnlocked || focusIndex3 == -1) {
                            if (((key == 5 || key == 11 || key == 18) && confirmEnabled == 1 && achievementUnlocked
                                    || key == 19 && achievementUnlocked && selectReady && focusIndex3 == -1) && rewardGold == -1) {
                                setTabsEnabled(true);
                                clearDialogState();
                                resetLayout();
                                showCategory(currentCategory);
                                lastAction = 1;
                            }
                        } else {
                            // The detail is closed while focusIndex3 still points at the slot,
                            // because setDetailOpen reads visibleItems[focusIndex3]; only then is
                            // the slot cleared to -1.
                            if (focusIndex3 != -1) {
                                setDetailOpen(false);
                                setMarkers(0, -1);
                                focusIndex3 = -1;
                            }
                            playSfx(49);
                        }
                    } else if (direction != 1 && direction != -1) {
                        // After handleItemUse, focus steps back one slot when it is left past the
                        // end of the list. When the item at focus 8, or at focus 4 with fewer than
                        // four items, is no longer available outside category 1, focus also moves
                        // back a page and scrollTarget drops by 500.
                        handleItemUse(cursorPos2 / 2);
                        lastAction = 0;
                        if (cursorPos2 != 8 && (cursorPos2 != 4 || itemsToShow >= 4) || !hasStock(cursorPos2 / 2) || currentCategory == 1) {
                            if (cursorPos2 == 6 && itemsToShow < 5 && currentCategory == 5 || cursorPos2 == 2 && itemsToShow < 3 && currentCategory != 2) {
                                cursorPos2 -= 2;
                            }
                        } else {
                            cursorPos2 -= 2;
                            pageIndex--;
                            scrollTarget -= 500;
                        }
                    } else if (direction == 1) {
                        pendingDirection = 1;
                    } else if (direction == -1) {
                        pendingDirection = -1;
                    }
                    // List navigation is skipped while a dialog is open. Keys 2 and 14 are only
                    // ignored here while a detail is open.
                    if (!achievementUnlocked && (key != 2 && key != 14 || detailOpen)) {
                        if (key != 1 && key != 8 || detailOpen || direction != 0) {
                            if (key != 4 && key != 12 && pendingDirection != 1 || detailOpen) {
                                if ((key == 3 || key == 10 || pendingDirection == -1) && !detailOpen) {
                                    pendingDirection = 0;
                                    // Slots on page p have focus values p*4 and p*4+2. For
                                    // example, on page 1 the slots are 4 and 6, and stepping back
                                    // from 6 gives 4.
                                    if (pageIndex < 3 && pageIndex >= 0) {
                                        switch (direction) {
                                            case -1:
                                                // Stepping back from the backward arrow turns the
                                                // page, with scrollTarget going down by 500, and
                                                // then leaves focus on the forward arrow of the new
                                                // page.
                                                if (pageIndex != 0) {
                                                    cursorPos2 = -2;
                                                    pageIndex--;
                                                    scrollTarget -= 500;
                                                    direction = 1;
                                                    playSfx(47);
                                                }
                                                break;
                                            case 0:
                                                // From the first slot of a page, stepping back goes
                                                // to the backward arrow unless this is page 0, where
                                                // focus stays put.
                                                if (cursorPos2 != (pageIndex << 2) + 2 && cursorPos2 != (pageIndex << 2) + 3) {
                                                    if (pageIndex != 0) {
                                                        direction = -1;
                                                        cursorPos2 = -2;
                                                    }
                                                    break;
                                                }
                                                cursorPos2 -= 2;
                                                break;
                                            case 1:
                                                cursorPos2 = (pageIndex << 2) + 2;
                                                direction = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (cursorPos2 == 2 || cursorPos2 == 3 || cursorPos2 == 6 || cursorPos2 == 7 || cursorPos2 == 11 || cursorPos2 == 10) {
                                        cursorPos2 -= 2;
                                    }
                                }
                            } else {
                                pendingDirection = 0;
                                if (pageIndex < 3 && pageIndex >= 0) {
                                    switch (direction) {
                                        case -1:
                                            // From the backward arrow, stepping forward focuses
                                            // the first slot of the current page.
                                            cursorPos2 = pageIndex << 2;
                                            direction = 0;
                                            break;
                                        case 0:
                                            // From the first slot, focus moves to the second only
                                            // if another item exists. From the second slot, focus
                                            // moves to the forward arrow unless this is the last
                                            // item, e.g. with three items, focus 2 (item 1) goes
                                            // on to the arrow.
                                            if (cursorPos2 != (pageIndex << 2) + 2 && cursorPos2 != (pageIndex << 2) + 3) {
                                                if (cursorPos2 / 2 < itemsToShow - 1) {
                                                    cursorPos2 += 2;
                                                }
                                                break;
                                            }
                                            if (cursorPos2 / 2 == itemsToShow - 1) {
                                                direction = 0;
                                                break;
                                            }
                                            direction = 1;
                                            cursorPos2 = -2;
                                            break;
                                        case 1:
                                            // The forward arrow turns the page only while
                                            // pageIndex is below 2, so there are never more than
                                            // three pages.
                                            if (pageIndex != 2) {
                                                cursorPos2 = -2;
                                                pageIndex++;
                                                scrollTarget += 500;
                                                direction = -1;
                                                playSfx(47);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (cursorPos2 != 10 && cursorPos2 != 11 && cursorPos2 != 2 && cursorPos2 != 3 && cursorPos2 + 2 <= (itemsToShow << 1) - 1) {
                                    cursorPos2 += 2;
                                }
                            }
                        } else if (cursorPos2 != 0 && cursorPos2 != 2 && cursorPos2 != 4 && cursorPos2 != 6 && cursorPos2 != 8 && cursorPos2 != 10) {
                            if (cursorPos2 % 2 == 0) {
                                cursorPos2 -= 4;
                            }
                        } else {
                            cursorPos2 = -1;
                        }
                    }
                }
                updateArrows();
                // An empty category always puts focus back on the tab row and shows the empty
                // marker (element 84).
                cursorPos2 = itemsToShow == 0 ? -1 : cursorPos2;
                setTile(19, 84, 17, itemsToShow == 0 ? 1 : 0);
                // The tab highlight (element 15) is moved to the position of element 19 -
                // selectedTab (tab 0 uses element 19, tab 3 uses element 16) and is hidden while
                // focus is in the list or on tab 4.
                if (cursorPos2 == -1 && selectedTab < 4) {
                    setTile(19, 15, 2, getSpriteCoord(19, 19 - selectedTab, 2));
                    setTile(19, 15, 3, getSpriteCoord(19, 19 - selectedTab, 3));
                    setTile(19, 15, 10, 1);
                } else {
                    setTile(19, 15, 10, 0);
                }
            }
            // Dialog and popup updates run even while phase3 is non-zero.
            updateFade();
            pickAction();
        }
        if (phase == 2) {
            // Layer 19 is drawn once into graphics with a full-screen clip, and the graphics
            // target is reset to null afterwards so later draws go to the normal target.
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                drawOverlayOnce(19);
                BaseCanvas.setGraphics((Graphics) null);
            }
            int drawOffset = getShake();
            if (phase3 == 0 || busy2) {
                if (backgroundVisible) {
                    drawBackground(BaseCanvas.currentGraphics);
                }
                drawHint(19, drawOffset);
                if (!busy2 && !detailOpen) {
                    // The currency value is hidden while a popup or the item detail covers the
                    // screen.
                    drawTextAt(new StringBuffer().append("").append(getText(bonusType)).toString(), 19, 10, drawOffset, 0);
                }
                Sprite.drawBucket(0);
                processTiles(2, false, drawOffset, 0);
            }
        }
    }

    /**
     * Rebuilds the list for one category. It resets the tab and slot elements, highlights the tab
     * for the category, collects the matching layer 65 rows into visibleItems, then fills each
     * used slot group with the icon, image, id and owned count. Slot s uses elements 24 + s*8 to
     * 31 + s*8.
     */
    private static void showCategory(int category) {
        currentCategory = category;
        for (int i1 = 0; i1 < 4; i1++) {
            setCellVisible(19, i1 + 11, true);
            setFlag10(19, i1 + 16, false);
            setTile(19, i1 + 20, 17, 0);
        }
        for (int i1 = 0; i1 < 5; i1++) {
            int base = i1 << 3;
            setFlag10(19, base + 24, false);
            setTile(19, base + 27, 17, 0);
            setCellVisible(19, base + 26, false);
            setFlag10(19, base + 25, false);
            setFlag10(19, base + 30, false);
            setTile(19, base + 29, 17, 0);
            setTile(19, base + 31, 17, 0);
            setFlag10(19, base + 25, false);
            // Property 18 of element 31 is set to 1 here and only set back to 0 for slots that
            // show an owned count.
            setTile(19, base + 31, 18, 1);
            setTile(19, base + 31, 16, -1);
        }
        int tabIndex;
        // Category to tab element offset: 5 uses 0, 2 uses 1, 1 uses 2 and 3 uses 3. Any other
        // category gives -1.
        switch (category) {
            case 1:
                tabIndex = 2;
                break;
            case 2:
                tabIndex = 1;
                break;
            case 3:
                tabIndex = 3;
                break;
            case 5:
                tabIndex = 0;
                break;
            default:
                tabIndex = -1;
                break;
        }
        int tab = tabIndex;
        setCellVisible(19, tab + 11, false);
        setFlag10(19, tab + 16, true);
        setTile(19, tab + 11, 17, 1);
        setTile(19, tab + 20, 17, 1);
        for (int slot = 0; slot < 5; slot++) {
            visibleItems[slot] = -1;
        }
        // collect the items that belong to this category
        int count = 0;
        // All 18 rows of layer 65 are scanned in order. Category 3 takes item types 4 and 3 (the
        // second through the final equality check). Category 5 takes type 5 rows only when
        // isButtonEnabled, and a locked type 5 row is skipped even then. Other categories take rows
        // whose type equals the category.
        for (int item = 0; item < 18; item++) {
            short itemType = getSpriteCoord(65, item, 9);
            short itemId = getSpriteCoord(65, item, 6);
            if (category == 3 && itemType == 4) {
                visibleItems[count] = item;
                count++;
            } else if (category == 5 && itemType == 5) {
                if (isButtonEnabled(itemId)) {
                    visibleItems[count] = item;
                    count++;
                }
            } else if (itemType == category) {
                visibleItems[count] = item;
                count++;
            }
        }
        itemsToShow = count;
        new StringBuffer().append("s_iItemsToShow").append(itemsToShow);
        for (int slot = 0; slot < itemsToShow; slot++) {
            int item = visibleItems[slot];
            int base = slot << 3;
            short itemId = getSpriteCoord(65, item, 6);
            short itemType = getSpriteCoord(65, item, 9);
            short icon = getSpriteCoord(65, item, 5);
            short imageCol = getSpriteCoord(65, item, 10);
            short imageRow = getSpriteCoord(65, item, 11);
            setFlag10(19, base + 24, true);
            // The owned-count element (30) and its number are shown only for stackable types with
            // at least one owned.
            if (isPlayableCode(itemType) && getTileValue(itemId) > 0) {
                setFlag10(19, base + 30, true);
            }
            setTile(19, base + 27, 16, icon);
            setTile(19, base + 28, 16, icon);
            setTile(19, base + 25, 5, imageCol);
            setTile(19, base + 25, 6, imageRow);
            setFlag10(19, base + 25, true);
            setTile(19, base + 31, 17, 1);
            setTile(19, base + 29, 17, 1);
            setTile(19, base + 29, 16, itemId);
            setCellVisible(19, base + 26, true);
            int owned;
            if (isPlayableCode(itemType) && (owned = getTileValue(itemId)) > 0) {
                setTile(19, base + 31, 18, 0);
                setTile(19, base + 31, 16, owned);
            }
        }
    }

    private static void updateArrows() {
        if (!detailOpen && !achievementUnlocked) {
            navLocked = false;
            if (scrollPos == scrollTarget) {
                if (itemsToShow > 2 && pageIndex == 0) {
                    setCellVisible(19, 72, false);
                    setCellVisible(19, 73, true);
                    return;
                }
                if (pageIndex == 1) {
                    setCellVisible(19, 72, true);
                    if (selectedTab == 0 && pageIndex == 1) {
                        setCellVisible(19, 73, false);
                        return;
                    }
                    if (itemsToShow > 4) {
                        setCellVisible(19, 73, true);
                        return;
                    }
                    return;
                }
                if (pageIndex == 2) {
                    setCellVisible(19, 72, true);
                    return;
                }
            }
            setCellVisible(19, 72, false);
            setCellVisible(19, 73, false);
            return;
        }
        setCellVisible(19, 72, false);
        setCellVisible(19, 73, false);
        if (!detailOpen) {
            navLocked = true;
        }
    }

    /**
     * Every one of the eight elements in each slot is placed at its base position plus offset.
     * Because this works from the base each time, calling it every frame never adds up the offset.
     */
    private static void scrollItems(int offset) {
        for (int slot = 0; slot < 5; slot++) {
            int base = slot << 3;
            setTile(19, base + 24, 2, getTileKind(19, base + 24) + offset);
            setTile(19, base + 25, 2, getTileKind(19, base + 25) + offset);
            setTile(19, base + 30, 2, getTileKind(19, base + 30) + offset);
            setTile(19, base + 29, 2, getTileKind(19, base + 29) + offset);
            setTile(19, base + 31, 2, getTileKind(19, base + 31) + offset);
            setTile(19, base + 27, 2, getTileKind(19, base + 27) + offset);
            setTile(19, base + 28, 2, getTileKind(19, base + 28) + offset);
            setTile(19, base + 26, 2, getTileKind(19, base + 26) + offset);
        }
    }

    /**
     * Shows or hides the detail view for focusIndex3, and makes the slots, tabs and elements 5 and
     * 7 unselectable while it is open. focusIndex3 must index a filled slot on both open and close.
     */
    private static void setDetailOpen(boolean open) {
        int openFlag = open ? 1 : 0;
        // The four elements 76 to 79 are always turned off, whichever way the view goes.
        for (int i2 = 0; i2 < 4; i2++) {
            setFlag10(19, i2 + 76, false);
        }
        short itemId = getSpriteCoord(65, 0 + visibleItems[focusIndex3], 6);
        short itemInfo = getSpriteCoord(65, 0 + visibleItems[focusIndex3], 7);
        short imageCol = getSpriteCoord(65, 0 + visibleItems[focusIndex3], 10);
        short imageRow = getSpriteCoord(65, 0 + visibleItems[focusIndex3], 11);
        setTile(19, 74, 11, openFlag);
        setFlag10(19, 75, open);
        setTile(19, 81, 5, imageCol);
        setTile(19, 81, 6, imageRow);
        setFlag10(19, 81, open);
        setTile(19, 80, 16, itemId);
        setTile(19, 80, 17, openFlag);
        setTile(19, 82, 16, itemInfo);
        setTile(19, 82, 17, openFlag);
        setCellVisible(19, 83, open);
        // Element 83 takes the position stored in properties 2 and 3 of layer 7's element 0.
        setTile(19, 83, 2, getSpriteCoord(7, 0, 2));
        setTile(19, 83, 3, getSpriteCoord(7, 0, 3));
        setItemSlotsEnabled(!open);
        setTabsEnabled(!open);
        setTile(19, 5, 25, open ? 0 : 1);
        setBottomRow(19, 7, !open);
        detailOpen = open;
        if (open) {
            playSound(23, 1, false, false);
        }
    }

    /**
     * Only the slots that currently hold items (itemsToShow of them) are changed; unused slots
     * keep their state.
     */
    private static void setItemSlotsEnabled(boolean enabled) {
        for (int slot = 0; slot < itemsToShow; slot++) {
            setBottomRow(19, 26 + (slot << 3), enabled);
        }
    }

    /**
     * Covers the four tab elements 11 to 14 together with elements 5 and 7, which setDetailOpen
     * also disables during detail.
     */
    private static void setTabsEnabled(boolean enabled) {
        setBottomRow(19, 11, enabled);
        setBottomRow(19, 14, enabled);
        setBottomRow(19, 13, enabled);
        setBottomRow(19, 12, enabled);
        setBottomRow(19, 5, enabled);
        setBottomRow(19, 7, enabled);
    }

    /*
     * Runs a shop screen in which items from shop slots are bought against a balance held in
     * bonusType. The screen's panels are drawn by switching cells of tile group 2 (result and error
     * panels) and tile group 20 (the screen itself and the coin label) on and off. handleScreenEvent2
     * is the per-screen callback: entry resets every static that the input pass reads, input drives a
     * state machine keyed on phase2 plus a cursor that walks positions 1, 3, 5 and 7 across two pages
     * scrolled 500 units apart, and paint draws whichever panel is active. All state is static and
     * shared with the class's other members. showCoinLabel and hideCoinLabel run on every paint, so
     * busy3 ends up following bonusRoundWon.
     */

    // This file is one section of the GameScreen class; the other sections hold the rest of its members.
    // This section covers item handling, purchases, coin labels, and the per-screen event handler.
   private static int layoutX;
   private static int layoutY;
   private static int layoutWidth;
   private static int layoutHeight;
   private static int messageCount;
   private static boolean waitingInput;
   private static byte[] recordBuffer;
   private static byte[] recordBackup;
   private static int saveSlot;
   public static int textOffset;
   public static int hintOffset;
   private static int frameDelay;
   private static int[] fadeColors;
   private static byte[] keyMap;
   private static int coinLabelWidth;
   private static byte[] keyBuffer;
   private static int coinLabelX;
   private static int slotCount;
   private static int highlightRow;
   private static int purchaseState;
   private static int purchaseStep;
   private static int menuRow;
   private static int storeRow;
   private static int confirmTimer;
   private static int finishTimer;
   private static int pendingTimer;
   private static int pollCounter;
   private static short[][][] spriteTable;
   private static int[] iapPrices;
   private static int[] buttonStates;
   private static int[] stockLevels;
   private static boolean resumePending;
   private static int cursorDepth;
   /**
    * Used by navigation as a count: with 1 the rows are highlighted and forward moves make no
    * sound, with 2 the cursor cannot pass position 3, and with 3 or 4 the rows are shifted with
    * the scroll.
    */
   private static int coinCount2;
   /**
    * Animated scroll position that chases scrollTarget by elapsedMillis per input frame; the
    * arrows stay hidden until the two are equal.
    */
   private static int leaderboardRank;
   /**
    * Set while a result or error panel from handleItemUse or showErrorDialog covers the screen;
    * the input pass then hides both arrows and returns early.
    */
   private static boolean achievementUnlocked;
   private static boolean arrowsIdle;
   /**
    * Holds the digits typed in phase 2, at most five, which are parsed and checked with
    * BaseCanvas.hasItem on confirm.
    */
   private static String adUrl;
   /**
    * Its absolute value is added to 631 to pick the message slot drawn in modes 11 and 3.
    */
   private static int adDuration;
   /**
    * Cursor slot halved when a slot is picked with an even position; -1 means nothing is picked.
    */
   private static int rewardGold;
   /**
    * Option chosen in phase 3, either 0 or 1; the tile at row 53 or row 55 is lit to show which
    * one.
    */
   private static int rewardItemId;
   private static boolean confirmQuit;
   private static boolean coinWarning;
   private static boolean bonusRoundActive;
   private static boolean bonusRoundEnded;
   /**
    * Guards the one-time build of coinLabel; it is cleared only when the screen is left.
    */
   private static boolean bonusRoundLost;
   /**
    * Set once finishPurchase has saved, so that leaving the screen skips a second save.
    */
   private boolean isInitialized = false;
   private static boolean hasHelp;
   private static boolean assetsLoaded;

   // Buys the item in the given shop slot if the balance covers its price.
   private static final void handleItemUse(int slot) {
      // All four values come from the same row of sprite table 65, chosen through visibleItems,
      // reading columns 6, 9 and 5.
      short itemId = getSpriteCoord(65, 0 + visibleItems[slot], 6);
      short itemType = getSpriteCoord(65, 0 + visibleItems[slot], 9);
      short price = getSpriteCoord(65, 0 + visibleItems[slot], 5);
      // A price of 0 or less never buys anything. For example, with bonusType 300 and a price of
      // 120 the purchase goes ahead, while a price of 400 falls through to the active or error
      // branch.
      if(price > 0 && price <= bonusType) {
         if(isPlayableCode(itemType)) {
            int index = mapItemToIndex(itemId);
            // At 99 the error panel is shown and the method returns before the price is taken, so
            // the player is not charged.
            if(unlockCounts[index] >= 99) {
               showErrorDialog(623);
               return;
            }

            incrementUnlock(index);
         } else if(itemType == 4) {
            short stepItem = itemId;
            int counter = -1;
            switch(stepItem) {
            case 455:
               counter = 2;
               break;
            case 456:
            case 457:
               counter = 1;
               break;
            default:
               break;
            }

            // For item 455 counter is 2, and for 456 or 457 it is 1.
            ++powerups[counter];
         } else if(itemType == 5) {
            applyCode(itemId);
         }

         // The price is taken only after the item has been granted. With bonusType 300 and price
         // 120, bonusType becomes 180 and bestTime2 grows by 120.
         bonusType -= price;
         bestTime2 += price;
         // The slot row is read again here to place the bought item's icon and frame coordinates
         // into rows 4 and 5 of the result panel.
         int slotId = visibleItems[slot];
         short iconId = getSpriteCoord(65, slotId, 6);
         short frameX = getSpriteCoord(65, slotId, 10);
         short frameY = getSpriteCoord(65, slotId, 11);
         // Rows 0 to 6 of group 2 form the result panel that resetLayout later clears; slots,
         // buttons and markers are hidden so that input cannot reach the shop behind it.
         setTile(2, 0, 11, 1);
         setFlag10(2, 1, true);
         setTile(2, 2, 16, 534);
         setTile(2, 2, 17, 1);
         setTile(2, 3, 17, 0);
         setTile(2, 4, 16, iconId);
         setTile(2, 4, 17, 1);
         setTile(2, 5, 5, frameX);
         setTile(2, 5, 6, frameY);
         setFlag10(2, 5, true);
         setCellVisible(2, 6, true);
         setTile(2, 6, 2, getSpriteCoord(8, 1, 2));
         setTile(2, 6, 3, getSpriteCoord(8, 1, 3));
         setItemSlotsEnabled(false);
         setTabsEnabled(false);
         setTile(19, 5, 25, 0);
         setMarkers(-1, -1);
         achievementUnlocked = true;
         selectReady = false;
         focusIndex3 = -1;
         playSound(50, 1, false, false);
         // The save comes after the balance change, so the stored balance already includes this
         // purchase.
         saveGame();
         achievementShown = true;
         checkAchievements();
      } else if(iapAvailable) {
         setTile(2, 7, 11, 1);
         setFlag10(2, 8, true);
         setTile(2, 9, 17, 1);
         setTile(2, 10, 2, getSpriteCoord(8, 1, 2));
         setTile(2, 10, 3, getSpriteCoord(8, 1, 3));
         setTile(2, 11, 2, getSpriteCoord(7, 0, 2));
         setTile(2, 11, 3, getSpriteCoord(7, 0, 3));
         setCellVisible(2, 10, true);
         setCellVisible(2, 11, true);
         setItemSlotsEnabled(false);
         setTabsEnabled(false);
         setMarkers(-1, -1);
         achievementUnlocked = true;
         playSound(45, 1, false, false);
         selectReady = true;
      } else {
         // When the item cannot be paid for and active is false, only the plain message panel with
         // text 654 is shown.
         showErrorDialog(654);
      }

   }

   /**
    * Undoes the panel that handleItemUse or showErrorDialog built in rows 0 to 6 of group 2, turns
    * the shop slots back on, and puts markers back to (0, -1), the same state that screen entry
    * sets.
    */
   private static void resetLayout() {
      setTile(2, 0, 11, 0);
      setFlag10(2, 1, false);
      setTile(2, 2, 17, 0);
      setTile(2, 3, 17, 0);
      setTile(2, 4, 17, 0);
      setFlag10(2, 5, false);
      setCellVisible(2, 6, false);
      achievementUnlocked = false;
      setItemSlotsEnabled(true);
      setTile(19, 5, 25, 1);
      setMarkers(0, -1);
   }

   /**
    * Shows a message panel that reuses rows 0 to 6 of the result panel, but with messageId in row
    * 3 and the item rows 2 and 4 switched off; it sets achievementUnlocked like a purchase does,
    * so resetLayout is what closes it.
    */
   private static void showErrorDialog(int messageId) {
      setTile(2, 0, 11, 1);
      setFlag10(2, 1, true);
      setTile(2, 2, 17, 0);
      setTile(2, 3, 16, messageId);
      setTile(2, 3, 17, 1);
      setTile(2, 4, 17, 0);
      setFlag10(2, 5, false);
      setCellVisible(2, 6, true);
      setTile(2, 6, 2, getSpriteCoord(8, 1, 2));
      setTile(2, 6, 3, getSpriteCoord(8, 1, 3));
      setItemSlotsEnabled(false);
      setTabsEnabled(false);
      setMarkers(-1, -1);
      achievementUnlocked = true;
      playSound(45, 1, false, false);
   }

   /**
    * Closes the rows 7 to 11 panel opened by the unaffordable branch of handleItemUse. It does not
    * restore the slots or markers; those belong to resetLayout.
    */
   private static void clearDialogState() {
      setTile(2, 7, 11, 0);
      setFlag10(2, 8, false);
      setTile(2, 9, 17, 0);
      setCellVisible(2, 10, false);
      setCellVisible(2, 11, false);
      achievementUnlocked = false;
   }

   /**
    * Converts the nine listed shop item ids into the indices 0 to 8 of unlockCounts; every other
    * id gives -1.
    */
   private static int mapItemToIndex(int itemId) {
      int index = -1;
      switch(itemId) {
      case 445:
         index = 2;
         break;
      case 446:
         index = 1;
         break;
      case 447:
         index = 0;
         break;
      case 449:
         index = 4;
         break;
      case 450:
         index = 3;
         break;
      case 466:
         index = 5;
         break;
      case 467:
         index = 8;
         break;
      case 468:
         index = 7;
         break;
      case 469:
         index = 6;
         break;
      default:
         break;
      }

      return index;
   }

   /**
    * No cap is checked here; handleItemUse checks the 99 limit before calling this.
    */
   private static final void incrementUnlock(int index) {
      ++unlockCounts[index];
   }

   /**
    * Returns false for buttons 459 to 463 when their matching flag is set (459 with flagsM[2], 460
    * with flagsM[3], 461 with flagsM[1], 462 with cellOpen[3], 463 with cellOpen[2]); every other
    * id is always enabled.
    */
   private static final boolean isButtonEnabled(int buttonId) {
      boolean result;
      decide: {
         boolean enabled = true;
         switch(buttonId) {
         case 459:
            if(!flagsM[2]) {
               break;
            }

            enabled = false;
            break;
         case 460:
            if(!flagsM[3]) {
               break;
            }

            enabled = false;
            break;
         case 461:
            if(!flagsM[1]) {
               break;
            }

            enabled = false;
            break;
         case 462:
            if(!cellOpen[3]) {
               break;
            }

            enabled = false;
            break;
         case 463:
            if(cellOpen[2]) {
               enabled = false;
            }
            break;
         default:
         }

         if(!enabled) {
            result = false;
            break decide;
         }

         result = true;
      }

      return result;
   }

   /**
    * Reads the application property through the MIDlet; only the exact value "1" turns purchases
    * on, and a missing or empty property turns them off.
    */
   private static boolean isIapEnabled() {
      String value = BaseCanvas.midlet.getAppProperty("IAP-EnableIAP");
      boolean enabled;
      if(value != null && value.length() != 0 && value.equals("1")) {
         enabled = true;
      } else {
         enabled = false;
      }

      return enabled;
   }

   /**
    * Uses the same test as handleItemUse: it is true only when the slot's price is positive and no
    * greater than bonusType.
    */
   private static boolean hasStock(int slot) {
      short price = getSpriteCoord(65, 0 + visibleItems[slot], 5);
      boolean affordable;
      if(price > 0 && price <= bonusType) {
         affordable = true;
      } else {
         affordable = false;
      }

      return affordable;
   }

   private static void showCoinLabel() {
      // The label is taken from the item in shop slot 0, whatever slot the cursor is on.
      int index = contentIdToIndex(getSpriteCoord(65, 0 + adRewardAmounts[0], 6));
      if(!bonusRoundLost) {
         coinLabel = new StringBuffer().append("").append(BaseCanvas.lookupString(index, "Coin")).toString();
         // 46 is the char code of '.', so a single trailing period is removed from the looked-up
         // text.
         if(coinLabel.charAt(coinLabel.length() - 1) == 46) {
            coinLabel = coinLabel.substring(0, coinLabel.length() - 1);
         }
      }

      // Setting this flag before the cells are shown means later paints reuse the text already
      // built.
      bonusRoundLost = true;
      setTile(20, 72, 11, 1);
      setTile(20, 78, 10, 1);
      setTile(20, 80, 15, 1);
      setTile(20, 81, 15, 1);
      setTile(20, 77, 15, 1);
      setMarkers(-1, -1);
      // Paint calls this every frame while bonusRoundWon is true, so busy3 stays true for the
      // whole of coin-label mode.
      busy3 = true;
   }

   /**
    * Runs on every paint outside coin-label mode, so busy3 is cleared and markers are reset to (0,
    * -1) each frame; it also clears row 79, which showCoinLabel never sets.
    */
   private static void hideCoinLabel() {
      setTile(20, 72, 11, 0);
      setTile(20, 78, 10, 0);
      setTile(20, 79, 17, 0);
      setTile(20, 80, 15, 0);
      setTile(20, 81, 15, 0);
      setTile(20, 77, 15, 0);
      setMarkers(0, -1);
      busy3 = false;
   }

   // Screen callback: 0 enters, 1 handles input, 2 paints, 3 leaves, 4 requests a full redraw.
   private void handleScreenEvent2(int event) {
      // Entry resets scrolling, cursor, phase and coin state so the input pass starts on page one
      // at position 1 with nothing picked.
      if(event == 0) {
         confirmQuit = false;
         assetsLoaded = false;
         bonusRoundWon = false;
         phase3 = 1;
         delayTicks = 0L;
         needsRedraw2 = true;
         direction2 = 1;
         restoreTiles(20);
         restoreTiles(2);
         clearMessages();
         resetSlots();
         coinCount2 = 0;
         rewardGold = -1;
         setMarkers(0, -1);
         busy3 = false;
         coinWarning = false;
         // When iapAvailable is false the purchase dialog opens straight away; otherwise the screen
         // is brought up to date with the current record count.
         if(!iapAvailable) {
            showPurchaseDialog();
         } else {
            this.onStateChanged(BaseCanvas.getRecordCount());
         }

         rewardItemId = 0;
         cursorPos2 = 1;
         focusIndex3 = -1;
         direction = 0;
         setTile(20, 8, 17, 1);
         setTile(20, 8, 18, 2);
         setCellVisible(20, 76, false);
         // With both iapAvailable and flagV set, the typed digits are cleared and the rows are
         // hidden behind the reset menu.
         if(iapAvailable && flagV) {
            adUrl = "";
            resetMenu();
            setScreenActive(true);
            setAllRowsVisible(false);
            setCellVisible(20, 73, false);
         }

         cursorDepth = 0;
         leaderboardRank = 0;
         scrollTarget = 0;
         focusIndex3 = -1;
         pollState();
         // menuIndex takes direction, which is 0 at this point.
         menuIndex = direction;
      }

      // Leaving the screen saves unless finishPurchase has already saved; clearing bonusRoundLost
      // makes the next coin-label display rebuild its text.
      if(event == 3) {
         if(!isInitialized) {
            saveGame();
         }

         clearMessages();
         autoAdvance = false;
         bonusRoundLost = false;
      }

      if(event == 1) {
         // The rows 73 and 74 cells are switched on only while the cursor is on a slot (direction
         // 0) in phase 0, and are switched off while it is on a scroll arrow.
         if(direction != 1 && direction != -1) {
            byte idle;
            if(phase2 == 0) {
               idle = 1;
            } else {
               idle = 0;
            }

            if(idle != 0) {
               setTile(20, 73, 15, 1);
               setTile(20, 74, 15, 1);
            }
         } else {
            setTile(20, 73, 15, 0);
            setTile(20, 74, 15, 0);
         }

         // In coin-label mode, keys 8 or 1 move stateTime down and keys 14 or 2 move it up by
         // elapsedMillis times 10 (50 ms gives 500); the lit arrow follows the key held.
         if(bonusRoundWon) {
            soundOn3 = true;
            if(BaseCanvas.isKeyDown(8) || BaseCanvas.isKeyDown(1)) {
               stateTime = (int)((float)stateTime - BaseCanvas.elapsedMillis * 10.0F);
               setTile(20, 81, 20, 1);
               setTile(20, 80, 20, 0);
            } else if(!BaseCanvas.isKeyDown(14) && !BaseCanvas.isKeyDown(2)) {
               setTile(20, 80, 20, 0);
               setTile(20, 81, 20, 0);
            } else {
               stateTime = (int)((float)stateTime + BaseCanvas.elapsedMillis * 10.0F);
               setTile(20, 80, 20, 1);
               setTile(20, 81, 20, 0);
            }
         }

         // Polling runs every input frame in this case, not only on entry.
         if(iapAvailable && !bonusRoundActive && hasHelp) {
            this.pollState();
         }

         arrowsIdle = false;
         if(phase3 == 0) {
            updateTiles(20);
            int keyCode = this.findFreeKeySlot();
            // A bonus round flagged by the confirm branch is closed once advancePending is also
            // set.
            if(bonusRoundEnded && advancePending) {
               advancePending = false;
               bonusRoundEnded = false;
               if(animRunning) {
                  BaseCanvas.resetRunState();
               }
            }

            boolean confirming;
            if(phase2 == 3) {
               confirming = true;
            } else {
               confirming = false;
            }

            if(confirming) {
               setTile(20, 53, 20, 0);
               setTile(20, 55, 20, 0);
               if(rewardItemId == 0) {
                  setTile(20, 53, 20, 1);
               } else if(rewardItemId == 1) {
                  setTile(20, 55, 20, 1);
               }
            }

            // Eases the scroll: with leaderboardRank 0, scrollTarget 500 and elapsedMillis 40, it
            // takes 13 frames, and the last step is clamped to exactly 500.
            if(leaderboardRank != scrollTarget) {
               if(scrollTarget > leaderboardRank) {
                  leaderboardRank += BaseCanvas.elapsedMillis;
                  if(leaderboardRank >= scrollTarget) {
                     leaderboardRank = scrollTarget;
                  }
               } else {
                  leaderboardRank -= BaseCanvas.elapsedMillis;
                  if(leaderboardRank <= scrollTarget) {
                     leaderboardRank = scrollTarget;
                  }
               }
            }

            // Uses the target, not the animated value. For example, scrollTarget 500 gives -(500
            // << 7) / 500 = -128, and 0 gives no shift.
            int rowShift = -(scrollTarget << 7) / 500;
            if(coinCount2 == 1) {
               highlightRows();
            } else if(coinCount2 == 3 || coinCount2 == 4) {
               shiftRows(rowShift);
            }

            // Direction 1 lights tile 35, -1 lights tiles 35 and 36, and 0 lights neither.
            if(direction == 0) {
               setTile(20, 36, 20, 0);
               setTile(20, 35, 20, 0);
            } else if(direction == 1) {
               setTile(20, 35, 20, 1);
               setTile(20, 36, 20, 0);
            } else if(direction == -1) {
               setTile(20, 36, 20, 1);
               setTile(20, 35, 20, 1);
            }

            // Positions 1, 3, 5 and 7 light rows 13, 19, 25 and 31; -2 turns all four off.
            if(cursorPos2 != -1) {
               setTile(20, 31, 20, 0);
               setTile(20, 25, 20, 0);
               setTile(20, 19, 20, 0);
               setTile(20, 13, 20, 0);
               if(cursorPos2 == 1) {
                  setTile(20, 13, 20, 1);
               } else if(cursorPos2 == 3) {
                  setTile(20, 19, 20, 1);
               } else if(cursorPos2 == 5) {
                  setTile(20, 25, 20, 1);
               } else if(cursorPos2 == 7) {
                  setTile(20, 31, 20, 1);
               }
            }

            if(focusIndex3 == -1) {
               // Back key. In modes 11 and 3 it resets the store and returns. In modes 9, 1 and 12
               // it is ignored. Otherwise it starts a leaving transition or closes phase 1, and in
               // every case drops back to phase 0.
               if(keyCode == 19 && phase2 != 4 && phase2 != 3 && !busy3) {
                  if(adCooldown == 11 || adCooldown == 3) {
                     resetStore();
                     BaseCanvas.flushData();
                     coinLabels[8] = new StringBuffer().append("").append(getText(bonusType)).toString();
                     updateFade();
                     coinWarning = false;
                     this.onStateChanged(BaseCanvas.getRecordCount());
                     rewardGold = -1;
                     phase2 = 0;
                     pollState();
                     pollState();
                     return;
                  }

                  if(adCooldown != 9 && adCooldown != 1 && adCooldown != 12) {
                     if(autoAdvance) {
                        animFrameC = 12;
                        animFrameD = 4;
                        cursorRow = 6;
                        cursorCol = 31;
                        transitionType = 1;
                        direction2 = -1;
                     } else if(bossIntro && (phase2 == 0 || phase2 == 2 || phase2 == 3) && !purchaseRequested) {
                        bossIntro = false;
                        transitionType = 1;
                        animFrameC = 12;
                        animFrameD = 4;
                        cursorRow = 3;
                        cursorCol = 13;
                        direction2 = -1;
                     } else if(phase2 == 0 || phase2 == 2 || phase2 == 3) {
                        purchaseRequested = false;
                        cursorCol = 32;
                        transitionType = 1;
                        direction2 = -1;
                     } else if(phase2 == 1) {
                        rewardGold = -1;
                     }
                  } else {
                     return;
                  }

                  phase2 = 0;
                  playSfx(49);
               } else if(keyCode == 19 && flagV) {
                  resetMenu();
                  cursorCol = 32;
                  transitionType = 1;
                  direction2 = -1;
                  phase2 = 0;
                  playSfx(49);
               } else if(keyCode == 18) {
                  if(adCooldown != 9 && adCooldown != 1 && adCooldown != 12) {
                     if((phase2 == 3 || phase2 == 1 || phase2 == 2 || phase2 == 4) && (busy3 || phase2 != 0)) {
                        if(phase2 == 3 || phase2 == 0) {
                           if(rewardItemId == 0 && flagV && !coinWarning) {
                              // Debounces against lastSaveTime so that one press cannot open the
                              // menu twice within one second.
                              if(System.currentTimeMillis() - lastSaveTime < 1000L) {
                                 return;
                              }

                              this.openMenu(35, 0, true, false);
                              busy2 = true;
                              bonusRoundEnded = true;
                           } else if(!coinWarning && (rewardItemId == 1 && (!flagV || flagV) || rewardItemId == 0 && phase2 == 3)) {
                              // In modes 2 and 8 with no bonus round running, confirming either
                              // closes the coin panel or cancels the purchase instead of finishing
                              // it.
                              if(!bonusRoundActive && (adCooldown == 2 || adCooldown == 8)) {
                                 if(busy3) {
                                    resetMenu();
                                    setScreenActive(true);
                                    setAllRowsVisible(false);
                                 } else {
                                    this.cancelPurchase();
                                 }
                              } else {
                                 this.finishPurchase();
                                 rewardGold = -1;
                                 phase2 = 0;
                                 saveGame();
                                 this.isInitialized = true;
                                 // With no coins the list is refreshed at index 0 right after the
                                 // purchase.
                                 if(coinCount2 == 0) {
                                    refreshCoinList(0);
                                 }
                              }
                           } else if(phase2 == 3 && coinWarning && (adCooldown == 11 || adCooldown == 3)) {
                              resetStore();
                              BaseCanvas.flushData();
                              coinLabels[8] = new StringBuffer().append("").append(getText(bonusType)).toString();
                              updateFade();
                              coinWarning = false;
                              this.onStateChanged(BaseCanvas.getRecordCount());
                              rewardGold = -1;
                              phase2 = 0;
                              pollState();
                           }

                           playSfx(48);
                        } else if(phase2 == 2) {
                           boolean valid = false;
                           if(adUrl.length() > 0) {
                              valid = BaseCanvas.hasItem(Integer.parseInt(adUrl));
                           }

                           if(!valid) {
                              if(adUrl.length() < 5) {
                                 this.startPurchase(649);
                              } else {
                                 adUrl = "";
                                 this.startPurchase(539);
                              }
                           } else {
                              this.confirmPurchase();
                           }

                           phase2 = 3;
                           playSfx(48);
                        }
                     }
                  } else {
                     return;
                  }
               } else if(keyCodeToChar(keyCode) != 64 && phase2 == 2) {
                  char typed = keyCodeToChar(keyCode);
                  if(adUrl.length() < 5 && typed >= 48 && typed <= 57) {
                     if(typed >= 48 && typed <= 57) {
                        adUrl = new StringBuffer().append(adUrl).append("").append(typed - 48).toString();
                     }
                  } else if(typed == 42 && adUrl.length() > 0) {
                     adUrl = adUrl.substring(0, adUrl.length() - 1);
                  }
               }
            } else if(keyCode == 19) {
               focusIndex3 = -1;
               playSfx(49);
            }

            // Direction keys flip the phase 3 choice between 0 and 1 (1 - 0 = 1, 1 - 1 = 0) and
            // always make the click sound.
            if(keyCode == 2 || keyCode == 14 || keyCode == 1 || keyCode == 8) {
               if(phase2 != 0 && phase2 == 3 && (rewardItemId == 0 || rewardItemId == 1)) {
                  rewardItemId = 1 - rewardItemId;
               }

               playSfx(47);
            } else if(keyCode != 3 && keyCode != 10 || phase2 != 0 || coinCount2 <= 1) {
               if(keyCode != 4 && keyCode != 12 || phase2 != 0 || coinCount2 <= 1 || coinCount2 == 3 && cursorPos2 == 5) {
                  if(keyCode != 5 && keyCode != 11) {
                     if(keyCode == 16 && direction == 0) {
                        // Coin-label mode opens only from phase 0 with at least one coin and when
                        // the group 20 cell at row 75, column 27 reads 0.
                        if(phase2 == 0 && (getSpriteCoord(20, 75, 27) == 0 && coinCount2 > 0)) {
                           bonusRoundWon = true;
                           stateTime = 0;
                           phase2 = 4;
                        }
                     } else if((keyCode == 18 || keyCode == 11) && phase2 == 4) {
                        if(bonusRoundWon || coinCount2 <= 0) {
                           bonusRoundWon = false;
                           stateTime = 0;
                           phase2 = 0;
                        }
                     } else if(keyCode == 17 && !bonusRoundActive && (phase2 == 2 || phase2 == 3) && !confirmQuit && System.currentTimeMillis() - lastSaveTime > 1000L) {
                        if(adCooldown != 9 && adCooldown != 1 && adCooldown != 12 && adCooldown != 10) {
                           BaseCanvas.clearStore();
                           lastSaveTime = 0L;
                        } else {
                           return;
                        }
                     }
                  } else {
                     // Select on a scroll arrow acts as scrolling: from direction 1 it goes down a
                     // page, and from -1 it goes back up.
                     if(direction == 1) {
                        cursorPos2 = -2;
                        cursorDepth = 1;
                        scrollTarget += 500;
                        direction = -1;
                        return;
                     }

                     if(direction == -1) {
                        cursorPos2 = -2;
                        --cursorDepth;
                        scrollTarget -= 500;
                        direction = 1;
                        return;
                     }

                     // Selecting a slot: even positions store the half and go to phase 1, odd ones
                     // also call selectItem and go to phase 3. For example, position 5 gives 2 and
                     // phase 3, and position -2 gives -1 and phase 1.
                     if((adCooldown == 10 || adCooldown == 6) && !busy3 && phase2 == 0) {
                        if(cursorPos2 % 2 == 0) {
                           rewardGold = cursorPos2 / 2;
                           phase2 = 1;
                        } else {
                           rewardGold = cursorPos2 / 2;
                           this.selectItem(rewardGold);
                           phase2 = 3;
                        }

                        playSfx(48);
                     }
                  }
               } else {
                  // Forward movement runs along 1, 3, the down arrow, a 500-unit scroll, the up
                  // arrow, 5, then 7. A count of 2 stops it at 3, and a count of 1 moves silently.
                  switch(direction) {
                  case -1:
                     cursorPos2 = 5;
                     direction = 0;
                     break;
                  case 0:
                     if(cursorPos2 == 3) {
                        if(coinCount2 == 2) {
                           return;
                        }

                        direction = 1;
                        cursorPos2 = -2;
                     } else if(cursorPos2 == 1) {
                        cursorPos2 = 3;
                        if(coinCount2 == 2) {
                           return;
                        }
                     } else if(cursorPos2 == 5) {
                        cursorPos2 = 7;
                     }
                     break;
                  case 1:
                     cursorPos2 = -2;
                     cursorDepth = 1;
                     scrollTarget += 500;
                     direction = -1;
                  }

                  if(coinCount2 == 1) {
                     return;
                  }

                  playSfx(47);
               }
            } else {
               // Backward movement runs the same chain in reverse: 7, 5, the up arrow, a scroll
               // back of 500 when cursorDepth is not 0, the down arrow, 3, then 1.
               switch(direction) {
               case -1:
                  if(cursorDepth != 0) {
                     cursorPos2 = -2;
                     --cursorDepth;
                     scrollTarget -= 500;
                     direction = 1;
                  }
                  break;
               case 0:
                  if(cursorPos2 == 3) {
                     cursorPos2 = 1;
                  } else if(cursorPos2 == 5) {
                     direction = -1;
                     cursorPos2 = -2;
                  } else if(cursorPos2 == 7) {
                     cursorPos2 = 5;
                  }
                  break;
               case 1:
                  cursorPos2 = 3;
                  direction = 0;
               }

               playSfx(47);
            }

            // Arrow cells: both stay hidden while the scroll is still animating. On page one with
            // more than 2 coins only cell 35 can show, and on page two only cell 36; either shows
            // only in phase 0.
            if(!busy3 && !achievementUnlocked) {
               arrowsIdle = false;
               if(leaderboardRank != scrollTarget) {
                  setCellVisible(20, 36, false);
                  setCellVisible(20, 35, false);
               } else if(coinCount2 > 2 && cursorDepth == 0) {
                  setCellVisible(20, 36, false);
                  if(phase2 == 0) {
                     setCellVisible(20, 35, true);
                  }
               } else if(cursorDepth == 1) {
                  if(phase2 == 0) {
                     setCellVisible(20, 36, true);
                  }

                  setCellVisible(20, 35, false);
               } else {
                  arrowsIdle = true;
               }
            } else {
               // Returning here skips the balance text refresh below while a panel or the coin
               // label is up.
               arrowsIdle = true;
               setCellVisible(20, 36, false);
               setCellVisible(20, 35, false);
               return;
            }
         }

         coinLabels[8] = new StringBuffer().append("").append(getText(bonusType)).toString();
         updateFade();
      }

      if(event == 2) {
         // Repeats the input pass's arrow highlighting so that the painted state matches the keys
         // held even on frames with no input pass.
         if(bonusRoundWon) {
            if(BaseCanvas.isKeyDown(8) || BaseCanvas.isKeyDown(1)) {
               setTile(20, 81, 20, 1);
               setTile(20, 80, 20, 0);
            } else if(!BaseCanvas.isKeyDown(14) && !BaseCanvas.isKeyDown(2)) {
               setTile(20, 80, 20, 0);
               setTile(20, 81, 20, 0);
            } else {
               setTile(20, 80, 20, 1);
               setTile(20, 81, 20, 0);
            }
         }

         if(bonusRoundWon) {
            this.showCoinLabel();
         } else {
            this.hideCoinLabel();
         }

         // The full overlay is drawn into the graphics field with a full-screen clip, then the
         // target is set back to null so that later drawing does not land in that buffer.
         if(needsRedraw2) {
            new StringBuffer().append("s_refreshAll ").append(needsRedraw2);
            needsRedraw2 = false;
            BaseCanvas.setGraphics(graphics);
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            drawOverlayOnce(20);
            BaseCanvas.setGraphics((Graphics)null);
         }

         // Coin-label mode draws only its own cells, with coinLabel in row 79, over the
         // background.
         if(bonusRoundWon) {
            drawBackground(BaseCanvas.currentGraphics);
            blendCoord(20, 72, 0, 0, -1, -1);
            drawCell(20, 78, false, 0, 0);
            drawLabel(coinLabel, null, 20, 79, 0, 0);
            drawCellOffset(20, 80, 0, 0);
            drawCellOffset(20, 81, 0, 0);
            drawCellOffset(20, 77, 0, 0);
         } else {
            int shake = getShake();
            // Normal content is painted only once phase3 is 0; soundOn3 decides whether the
            // background is drawn first.
            if(phase3 == 0) {
               if(soundOn3) {
                  drawBackground(BaseCanvas.currentGraphics);
               }

               drawHint(20, shake);
               if(adCooldown != 10 && adCooldown != 6) {
                  if(adCooldown != 2 && adCooldown != 8) {
                     // Modes 11 and 3 draw message slot 631 plus the absolute value of adDuration
                     // (-1 and 1 both give 632). When the slot 0 item's label is "http_2d", a
                     // value of 2, which would give 633, shows slot 659 instead.
                     if(adCooldown == 11 || adCooldown == 3) {
                        if("http_2d".equals(BaseCanvas.getLabel(contentIdToIndex(getSpriteCoord(65, 0 + adRewardAmounts[0], 6))))) {
                           int duration;
                           if(adDuration < 0) {
                              duration = -adDuration;
                           } else {
                              duration = adDuration;
                           }

                           if(631 + duration == 633) {
                              drawTextAt(BaseCanvas.getSlotString(659), 20, 63, shake, 0);
                           } else {
                              int absDuration;
                              if(adDuration < 0) {
                                 absDuration = -adDuration;
                              } else {
                                 absDuration = adDuration;
                              }

                              drawTextAt(BaseCanvas.getSlotString(631 + absDuration), 20, 63, shake, 0);
                           }
                        } else {
                           int absDuration;
                           if(adDuration < 0) {
                              absDuration = -adDuration;
                           } else {
                              absDuration = adDuration;
                           }

                           drawTextAt(BaseCanvas.getSlotString(631 + absDuration), 20, 63, shake, 0);
                        }
                     }
                  } else {
                     this.checkPendingPurchase();
                  }
               }

               // Phase 4 adds frame 0 of sprite 35 at the position stored in table 8, row 1,
               // columns 2 and 3, the same point the result panel uses for its cell 6.
               if(phase2 == 4) {
                  sprites[35].drawFrame(BaseCanvas.currentGraphics, 0, getSpriteCoord(8, 1, 2), getSpriteCoord(8, 1, 3), 0, 0, 0);
               }
            }
         }
      }

      // This only marks the overlay; the redraw happens on the next paint event.
      if(event == 4) {
         needsRedraw2 = true;
      }

   }


    private static int comboCount5;
    private static int cellSpacing;

    private static boolean confirmed;
    private static int[] adRewardAmounts;
    private static boolean inDelay;

    private static void selectItem(int index) {
        // index is a slot in the list, not a table row; adRewardAmounts turns it into the row, and
        // an unfilled slot holds -1. The row is kept in adTimer so that confirmPurchase can read
        // the same row later.
        adTimer = adRewardAmounts[index];
        // Column 6 of the chosen row holds the item id, and contentIdToIndex turns ids 451–454
        // into 4–1 before the purchase is requested under "Coin". hasHelp is set here and cleared
        // by onStateChanged in cases 2, 3/11 and 7.
        BaseCanvas.setValue(contentIdToIndex(getSpriteCoord(65, 0 + adTimer, 6)), "Coin");
        hasHelp = true;
    }

    /**
     * Rebuilds the store list from scratch. It first hides slots 0 and 1 and resets all five
     * slot-to-row entries to -1, so rows left over from an earlier build are dropped before the
     * new rows are counted.
     */
    private void refreshCoinList(int index) {
        for (int col = 0; col < 2; col++) {
            resetSlot2(col);
        }
        for (int col = 0; col < 5; col++) {
            adRewardAmounts[col] = -1;
        }
        int count = 0;
        // A row is listed only if column 9 is 0 and its price text is non-null, non-empty and not
        // a single space. Example: if only rows 3 and 7 pass, adRewardAmounts becomes {3, 7, -1,
        // -1, -1} and coinCount2 becomes 2.
        for (int row = 0; row < 18; row++) {
            short status = getSpriteCoord(65, row, 9);
            short itemId = getSpriteCoord(65, row, 6);
            if (status == 0) {
                int contentId;
                // An item id outside 451–454 gives a content index of -1, which is passed to
                // getText as it is.
                String price = BaseCanvas.getText(contentId = contentIdToIndex(itemId), "Coin");
                // builds a debug message that is never printed
                new StringBuffer().append("IAP_priceCoin0: ").append(price).append(" for iItemName: ").append(itemId).append(" and contentId: ").append(contentId);
                if (price != null && price.length() > 0 && !price.equals(" ")) {
                    adRewardAmounts[count] = row;
                    count++;
                }
            }
        }
        coinCount2 = count;
        // Slot n uses the six cells 11+6n to 16+6n, so slot 0 uses cells 11–16 and slot 1 uses
        // cells 17–22. Cells +11 and +12 are shown, +12 gets columns 10 and 11 in fields 5 and 6,
        // +14 and +15 get the price label, +16 shows the item id with field 17 set to 1, and +13
        // is enabled.
        for (int slot = 0; slot < coinCount2; slot++) {
            int rowIndex = adRewardAmounts[slot];
            int pos = slot;
            int col = slot * 6;
            short itemId = getSpriteCoord(65, rowIndex, 6);
            short valueA = getSpriteCoord(65, rowIndex, 10);
            short valueB = getSpriteCoord(65, rowIndex, 11);
            setFlag10(20, col + 11, true);
            setTile(20, col + 12, 5, valueA);
            setTile(20, col + 12, 6, valueB);
            setFlag10(20, col + 12, true);
            String label = BaseCanvas.getText(contentIdToIndex(itemId), "Coin");
            // String.valueOf stores the text "null" when getText returns null, so a label slot is
            // never left null.
            coinLabels[col + 14] = String.valueOf(label);
            coinLabels[col + 15] = String.valueOf(label);
            setTile(20, col + 16, 17, 1);
            setTile(20, col + 16, 16, itemId);
            setCellVisible(20, col + 13, true);
        }
        // If a dialog opened while the list was being rebuilt, the new rows are hidden again and
        // the markers cleared, so the list does not appear over the dialog.
        if (busy3) {
            setAllRowsVisible(false);
            setMarkers(-1, -1);
            setCellVisible(20, 76, false);
        }
    }

    /**
     * Hides only the first two slots, cells 11–22, the same two that refreshCoinList clears before
     * it rebuilds.
     */
    private static void resetSlots() {
        for (int col = 0; col < 2; col++) {
            resetSlot2(col);
        }

    }

    /**
     * Reverses the layout that refreshCoinList gives slot n. It hides the two frame cells, clears
     * field 17 of the +14 and +16 cells, and disables the +13 cell.
     */
    private static void resetSlot2(int slot) {
        int col = slot * 6;
        setFlag10(20, col + 11, false);
        setFlag10(20, col + 12, false);
        setTile(20, col + 14, 17, 0);
        setTile(20, col + 16, 17, 0);
        setCellVisible(20, col + 13, false);
    }

    /**
     * Adds delta to the value that updateCellState2 returns for each cell of every listed slot and
     * writes the sum into field 2. Only a list of exactly 4 or exactly 3 slots is moved; any other
     * count leaves the cells unchanged.
     */
    private static void shiftRows(int delta) {
        int slot;
        if (coinCount2 == 4) {
            for (slot = 0; slot < 4; slot++) {
                int i = slot * 6;
                setTile(20, i + 11, 2, getTileKind(20, i + 11) + delta);
                setTile(20, i + 12, 2, getTileKind(20, i + 12) + delta);
                setTile(20, i + 13, 2, getTileKind(20, i + 13) + delta);
                setTile(20, i + 14, 2, getTileKind(20, i + 14) + delta);
                setTile(20, i + 15, 2, getTileKind(20, i + 15) + delta);
                setTile(20, i + 16, 2, getTileKind(20, i + 16) + delta);
            }
            return;
        }
        if (coinCount2 == 3) {
            for (slot = 0; slot < 3; slot++) {
                int i = slot * 6;
                setTile(20, i + 11, 2, getTileKind(20, i + 11) + delta);
                setTile(20, i + 12, 2, getTileKind(20, i + 12) + delta);
                setTile(20, i + 13, 2, getTileKind(20, i + 13) + delta);
                setTile(20, i + 14, 2, getTileKind(20, i + 14) + delta);
                setTile(20, i + 15, 2, getTileKind(20, i + 15) + delta);
                setTile(20, i + 16, 2, getTileKind(20, i + 16) + delta);
                // With three slots and cursorDepth 1, after the third slot (cells 23–28) has been
                // moved, its field 2 is written again from slot 0's cells 11–16 plus 30. This
                // replaces the delta that was just applied to that slot.
                if (slot == 2 && cursorDepth == 1) {
                    setTile(20, 23, 2, getTileKind(20, 11) + 30);
                    setTile(20, 24, 2, getTileKind(20, 12) + 30);
                    setTile(20, 26, 2, getTileKind(20, 14) + 30);
                    setTile(20, 27, 2, getTileKind(20, 15) + 30);
                    setTile(20, 28, 2, getTileKind(20, 16) + 30);
                    setTile(20, 25, 2, getTileKind(20, 13) + 30);
                }
            }
        }
    }

    /**
     * Writes field 2 of slot 0's six cells as their updateCellState2 value plus 30. This is the
     * same offset shiftRows applies to the third slot when cursorDepth is 1.
     */
    private static void highlightRows() {
        setTile(20, 11, 2, getTileKind(20, 11) + 30);
        setTile(20, 12, 2, getTileKind(20, 12) + 30);
        setTile(20, 14, 2, getTileKind(20, 14) + 30);
        setTile(20, 15, 2, getTileKind(20, 15) + 30);
        setTile(20, 16, 2, getTileKind(20, 16) + 30);
        setTile(20, 13, 2, getTileKind(20, 13) + 30);
    }

    /**
     * Shows dialog cells 61–64 with value 538 in field 16 of cell 63. Unlike startPurchase, it
     * leaves the screen state, the list rows and the markers as they are.
     */
    private static void showPurchaseDialog() {
        setTile(20, 61, 11, 1);
        setFlag10(20, 62, true);
        setTile(20, 63, 16, 538);
        setTile(20, 63, 17, 1);
        setCellVisible(20, 64, true);
    }

    /**
     * Opens the same dialog, cells 61–64, with the caller's value in cell 63 and sets confirmQuit.
     * setScreenActive(false) also runs resetMenu, and hiding the rows and clearing the markers
     * keeps input off the list until cancelPurchase or resetStore closes the dialog.
     */
    private static void startPurchase(int i) {
        confirmQuit = true;
        setScreenActive(false);
        flagV = false;
        setTile(20, 61, 11, 1);
        setFlag10(20, 62, true);
        setTile(20, 63, 16, i);
        setTile(20, 63, 17, 1);
        setTile(20, 64, 17, 42);
        // Fields 2 and 3 of the button cell are copied from row 1 of table 8; cells 51, 58 and 71
        // take the same values.
        setTile(20, 64, 2, getSpriteCoord(8, 1, 2));
        setTile(20, 64, 3, getSpriteCoord(8, 1, 3));
        setCellVisible(20, 64, true);
        setAllRowsVisible(false);
        setMarkers(-1, -1);
        setCellVisible(20, 76, false);
    }

    /**
     * Closes the dialog that startPurchase opened and turns the screen back on. The list rows stay
     * hidden, while the markers are set back to (0, -1).
     */
    private static void cancelPurchase() {
        confirmQuit = false;
        setTile(20, 61, 11, 0);
        clearFlag10(62);
        setTile(20, 63, 17, 0);
        setCellVisible(20, 64, false);
        setScreenActive(true);
        setAllRowsVisible(false);
        setMarkers(0, -1);
    }

    /**
     * Shows the waiting dialog, cells 45–47 with value 541, hides the list and sets busy3.
     * Clearing the keys stops a press made just before the dialog from acting on it;
     * beginTransaction closes this dialog again.
     */
    private static void startLoading() {
        setScreenActive(false);
        setTile(20, 45, 11, 1);
        setFlag10(20, 46, true);
        setTile(20, 47, 16, 541);
        setTile(20, 47, 17, 1);
        setAllRowsVisible(false);
        setMarkers(-1, -1);
        setCellVisible(20, 76, false);
        busy3 = true;
        BaseCanvas.clearKeys();
    }

    /**
     * Closes the waiting dialog and makes the list usable again, then resets soundOn3, selectReady
     * and frameCountdown (to 3). onStateChanged calls it first in several cases so that a waiting
     * dialog is gone before the next dialog opens. lastSaveTime is set to the current time in
     * milliseconds.
     */
    private static void beginTransaction() {
        lastSaveTime = System.currentTimeMillis();
        setTile(20, 45, 11, 0);
        clearFlag10(46);
        setTile(20, 47, 17, 0);
        setAllRowsVisible(true);
        setMarkers(0, -1);
        busy3 = false;
        BaseCanvas.clearKeys();
        soundOn3 = true;
        selectReady = false;
        frameCountdown = 3;
    }

    /**
     * Closes the dialog at cells 48–55 that onStateChanged case 2 opens and clears assetsLoaded
     * and busy3. It passes true to updateCellState for cells 0–10, where case 2 passed false.
     */
    private static void resetMenu() {
        assetsLoaded = false;
        setTile(20, 48, 11, 0);
        clearFlag10(49);
        setTile(20, 50, 17, 0);
        setTile(20, 51, 2, getSpriteCoord(8, 1, 2));
        setTile(20, 51, 3, getSpriteCoord(8, 1, 3));
        setCellVisible(20, 51, false);
        setCellVisible(20, 53, false);
        setCellVisible(20, 55, false);
        setMarkers(0, -1);
        busy3 = false;
        for (int col = 0; col < 11; col++) {
            updateCellState(20, col, true);
        }
    }

    /**
     * Closes dialog 61–64 and resets field 16 of cell 63 to -1. It then shows the rows again,
     * re-enables cell 73 and clears both busy3 and confirmQuit, leaving the store ready for input.
     */
    private static void resetStore() {
        setTile(20, 61, 11, 0);
        clearFlag10(62);
        setTile(20, 63, 16, -1);
        setTile(20, 63, 17, 0);
        setCellVisible(20, 64, false);
        setAllRowsVisible(true);
        setMarkers(0, -1);
        setCellVisible(20, 73, true);
        busy3 = false;
        confirmQuit = false;
    }

    /**
     * Shows the purchase result for the row that selectItem saved in adTimer. The dialog uses
     * cells 65–71 and shows that row's item and its column 10 and 11 values. It adds column 5 of
     * the row to bonusType and saves the game, and the dialog stays modal (busy3,
     * bonusRoundActive) until finishPurchase.
     */
    private static void confirmPurchase() {
        beginTransaction();
        // Despite the name, status holds column 6, the column refreshCoinList reads as the item
        // id; it is shown in field 16 of cell 68.
        short status = getSpriteCoord(65, adTimer, 6);
        short valueA = getSpriteCoord(65, adTimer, 10);
        short valueB = getSpriteCoord(65, adTimer, 11);
        setScreenActive(false);
        flagV = false;
        setTile(20, 65, 11, 1);
        setFlag10(20, 66, true);
        setTile(20, 68, 16, status);
        setTile(20, 68, 17, 1);
        setTile(20, 69, 5, valueA);
        setTile(20, 69, 6, valueB);
        setFlag10(20, 69, true);
        setTile(20, 67, 16, 534);
        setTile(20, 67, 17, 1);
        setTile(20, 71, 2, getSpriteCoord(8, 1, 2));
        setTile(20, 71, 3, getSpriteCoord(8, 1, 3));
        setTile(20, 71, 17, 42);
        setCellVisible(20, 71, true);
        setAllRowsVisible(false);
        setCellVisible(20, 73, false);
        setMarkers(-1, -1);
        busy3 = true;
        playSound(50, 1, false, false);
        short amount = getSpriteCoord(65, adTimer, 5);
        // The amount is added, not assigned, so every confirmed purchase adds to bonusType.
        bonusType += amount;
        // pollState compares adCooldown with the record count, so setting it to 6 makes the next
        // poll call onStateChanged again unless the count is also 6.
        adCooldown = 6;
        saveGame();
        bonusRoundActive = true;
    }

    /**
     * Closes the result dialog and shows the list again. Cell 73 is re-enabled only if at least
     * one item is listed. It then asks for a change to screen 32 with transitionType 1 and
     * direction2 -1, the same three fields the menus set when they leave.
     */
    private static void finishPurchase() {
        setTile(20, 65, 11, 0);
        setFlag10(20, 66, false);
        setTile(20, 71, 17, 42);
        setTile(20, 68, 17, 0);
        setFlag10(20, 69, false);
        setTile(20, 67, 17, 0);
        setCellVisible(20, 71, false);
        setAllRowsVisible(true);
        setMarkers(0, -1);
        if (coinCount2 > 0) {
            setCellVisible(20, 73, true);
        }
        busy3 = false;
        bonusRoundActive = false;
        cursorCol = 32;
        transitionType = 1;
        direction2 = -1;
    }

    /**
     * Turns the store screen's own cells on or off together: cell 56 field 11, cell 57 shown, cell
     * 58 enabled, cell 59 field 17 (read by checkPendingPurchase) and cell 60's flag. Turning it
     * off also closes the 48–55 dialog through resetMenu. Turning it on sets phase2 to 2, which
     * makes the key handlers swallow arrow keys. Cells 0–10 always get the opposite of active.
     */
    private static void setScreenActive(boolean active) {
        int value = active ? 1 : 0;
        setTile(20, 56, 11, value);
        if (!active) {
            resetMenu();
        }
        setCellVisible(20, 57, active);
        setTile(20, 58, 2, getSpriteCoord(8, 1, 2));
        setTile(20, 58, 3, getSpriteCoord(8, 1, 3));
        setCellVisible(20, 58, active);
        setTile(20, 59, 17, value);
        setTileFlag17(20, 60, active);
        if (active) {
            phase2 = 2;
        }
        setCellVisible(20, 76, false);
        for (int col = 0; col < 11; col++) {
            updateCellState(20, col, !active);
        }
    }

    private static void checkPendingPurchase() {
        // adUrl is drawn in cell 59 only while setScreenActive(true) has left that cell's field 17
        // at 1.
        if (getSpriteCoord(20, 59, 17) == 1) {
            drawTextAt(adUrl, 20, 59, 0, 0);
        }
    }

    /**
     * Maps content ids to indexes in reverse order, for example 451 to 4 and 454 to 1. Any other
     * id, 452 giving 3 aside, returns -1.
     */
    private static int contentIdToIndex(int i) {
        int i2 = -1;
        switch (i) {
            case 451 :
                i2 = 4;
                break;
            case 452 :
                i2 = 3;
                break;
            case 453 :
                i2 = 2;
                break;
            case 454 :
                i2 = 1;
                break;
        }
        return i2;
    }

    private static void setAllRowsVisible(boolean visible) {
        // Covers only the cells of listed slots, coinCount2 × 6 cells from cell 11. With 2 slots
        // that is cells 11–22; with none, nothing changes.
        for (int i = 0; i < coinCount2 * 6; i++) {
            updateCellState(20, i + 11, visible);
        }
    }

    private void onStateChanged(int newState) {
        // newState is stored before the switch, so pollState calls this method once for each
        // change. A value that no case lists is still stored and has no other effect.
        adCooldown = newState;
        switch (newState) {
            case 0 :
                setScreenActive(false);
                // State 0 turns the screen off and passes hudValue through languageCode to
                // saveString.
                BaseCanvas.saveString(BaseCanvas.languageCode(hudValue));
                return;
            case 1 :
            case 9 :
                setScreenActive(false);
                startLoading();
                setCellVisible(20, 73, false);
                setMarkers(-1, -1);
                return;
            case 2 :
                // The first branch runs only when iapAvailable and flagV are both set. Otherwise
                // the 48–55 dialog opens with two markers and phase2 set to 3, so keys 53 and
                // SELECT become FIRE. The branch also sets flagV, so the next state 2 with
                // iapAvailable takes the first branch.
                if (iapAvailable && flagV) {
                    adUrl = "";
                    resetMenu();
                    setScreenActive(true);
                    setAllRowsVisible(false);
                    setCellVisible(20, 73, false);
                } else {
                    beginTransaction();
                    flagV = true;
                    setScreenActive(false);

                    setTile(20, 48, 11, 1);
                    setFlag10(20, 49, true);
                    setTile(20, 50, 17, 1);
                    setTile(20, 51, 2, getSpriteCoord(8, 1, 2));
                    setTile(20, 51, 3, getSpriteCoord(8, 1, 3));
                    setCellVisible(20, 51, true);
                    setCellVisible(20, 53, true);
                    setCellVisible(20, 55, true);
                    setAllRowsVisible(false);
                    setMarkers(0, 1);
                    busy3 = true;
                    phase2 = 3;
                    for (int col = 0; col < 11; col++) {
                        updateCellState(20, col, false);
                    }
                    assetsLoaded = true;
                    setCellVisible(20, 73, false);
                    adUrl = "";
                    saveGame();
                }
                hasHelp = false;
                return;
            case 3 :
            case 11 :
                beginTransaction();
                setScreenActive(false);
                // States 3 and 11 save BaseCanvas.getTotal() in adDuration and open dialog 61–64
                // with -1 in cell 63 and 22 in cell 64. Setting coinWarning stops pollState from
                // passing on any further changes while it stays set.
                adDuration = BaseCanvas.getTotal();
                setTile(20, 61, 11, 1);
                setFlag10(20, 62, true);
                setTile(20, 63, 16, -1);
                setTile(20, 63, 17, 1);
                setTile(20, 64, 17, 22);
                setTile(20, 64, 2, getSpriteCoord(8, 1, 2));
                setTile(20, 64, 3, getSpriteCoord(8, 1, 3));
                confirmQuit = true;
                setCellVisible(20, 64, true);
                setAllRowsVisible(false);
                setMarkers(-1, -1);
                setCellVisible(20, 73, false);
                busy3 = true;
                coinWarning = true;
                hasHelp = false;
                return;
            case 5 :
                return;
            // State 10 first closes the waiting dialog and then falls into state 6, which rebuilds
            // the store list.
            case 10 :
                beginTransaction();
                // falls through
            case 6 :
                refreshCoinList(0);
                if (coinCount2 > 0 && !busy3) {
                    setCellVisible(20, 73, true);
                }
                // With no dialog up, the markers are restored; with busy3 set they stay cleared.
                // The break ends the method the same way as the return.
                if (!busy3) {
                    setMarkers(0, -1);
                    return;
                } else {
                    break;
                }
            // State 7 shows the result of the purchase of the row held in adTimer.
            case 7 :
                confirmPurchase();
                hasHelp = false;
                break;
            // State 8 closes the waiting dialog, turns the screen on with the list rows hidden,
            // clears adUrl and saves.
            case 8 :
                beginTransaction();
                setScreenActive(true);
                setAllRowsVisible(false);
                setCellVisible(20, 73, false);
                adUrl = "";
                saveGame();
                return;
            // State 12 shows the waiting dialog again and disables cell 73 without turning the
            // screen off first.
            case 12 :
                startLoading();
                setCellVisible(20, 73, false);
                return;
        }
        return;
    }

    /**
     * Called repeatedly; it acts only when the record count differs from the last state handled,
     * and not at all while coinWarning is set.
     */
    private void pollState() {
        int current = BaseCanvas.getRecordCount();
        if (adCooldown != current && !coinWarning) {
            onStateChanged(current);
        }

    }

    /**
     * While phase is 33, keys are remapped before the base class sees them. If phase2 is 2 (screen
     * on), SELECT becomes FIRE and the four arrow keys are dropped. For any phase2 other than 0 or
     * 2, key code 53 and SELECT both become FIRE. In all other phases, keys pass through
     * unchanged.
     */
    protected final void keyPressed(int keyCode) {
        if (gameState == 33 && phase2 == 2) {
            if (keyCode == KeyCodes.SELECT) {
                keyCode = KeyCodes.FIRE;
            } else if (keyCode == KeyCodes.UP || keyCode == KeyCodes.DOWN || keyCode == KeyCodes.LEFT
                    || keyCode == KeyCodes.RIGHT) {
                return;
            }

        } else if (gameState == 33 && phase2 != 2 && phase2 != 0) {
            if (keyCode == 53 || keyCode == KeyCodes.SELECT) {
                keyCode = KeyCodes.FIRE;
            }

        }
        super.keyPressed(keyCode);
    }

    /**
     * Uses the same remapping as keyPressed, so every press and its release reach the base class
     * as the same key code and a dropped arrow press has no matching release.
     */
    protected final void keyReleased(int keyCode) {
        if (gameState == 33 && phase2 == 2) {
            if (keyCode == KeyCodes.SELECT) {
                keyCode = KeyCodes.FIRE;
            } else if (keyCode == KeyCodes.UP || keyCode == KeyCodes.DOWN || keyCode == KeyCodes.LEFT
                    || keyCode == KeyCodes.RIGHT) {
                return;
            }

        } else if (gameState == 33 && phase2 != 2 && phase2 != 0) {
            if (keyCode == 53 || keyCode == KeyCodes.SELECT) {
                keyCode = KeyCodes.FIRE;
            }

        }
        super.keyReleased(keyCode);
    }

    /**
     * Main-menu handler driven by an event code. Event 0 sets the screen up and plays the fade-in
     * (direction2 1). Event 1 reads input and updates the fade, event 2 draws, event 3 stores the
     * selection, and event 4 stops sounds.
     */
    private static void updateMainMenu(int event) {
        if (event == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            restoreTiles(23);
            setMarkers(0, 1);
            // The selection is restored from autosaveInterval: event 3 stores it there, so the menu
            // reopens on the item last chosen, and the screens that open options set it (0, about,
            // from the main menu; 1, help, from the pause menu).
            selectedIndex = autosaveInterval;

            // Cell 3 (item 0) is disabled while creditsOpen is set, and cell 11 (item 4) is
            // disabled when canPlay or creditsOpen is set; this matches the wrap ranges used
            // further down.
            setCellVisible(23, 3, !creditsOpen);

            if (canPlay || creditsOpen) {
                setCellVisible(23, 11, false);
            } else {
                setCellVisible(23, 11, true);
            }
            // Calling setToggles with the current values changes no setting; it only refreshes the
            // two toggle icons.
            setToggles(altColor, dirty);
            inDelay = false;
        }

        if (event == 3) {
            menuLocked = true;
            autosaveInterval = selectedIndex;
        }

        if (event == 1) {
            // Input is read only when phase3 is 0; event 0 sets it to 1, so nothing responds until
            // it returns to 0.
            if (phase3 == 0) {
                int action;
                int key;
                // A pending confirmation is used once: both flags are cleared. If animRunning is
                // set, the game is reset and saved, another menu opens after a 200-tick delay, and
                // the selection goes back to 0 with autosaveEnabled set.
                if (confirmed && advancePending) {
                    advancePending = false;
                    confirmed = false;

                    if (animRunning) {
                        resetGame();
                        saveGame();

                        delayTicks = 200L;
                        openMenuAt(53, 1, false, true, 120);
                        busy2 = true;
                        resetTimers(23);
                        setCellVisible(23, 11, false);
                        autosaveEnabled = true;
                        selectedIndex = 0;
                    }

                    if (hasShield) {
                        updateTiles(23);
                    }

                    inDelay = false;
                }

                updateTiles(23);

                // findActiveTileValue gives an action from the tile layer that matches the key
                // choices: 24 acts like item 0, 23 like item 1, 25 and 26 flip the two toggles, 28
                // opens the confirm menu like item 4, and 29 changes to screen 11.
                if ((action = findActiveTileValue(23)) == 23) {
                    cursorCol = 21;
                    transitionType = 4;
                    direction2 = -1;
                } else if (action == 24) {
                    cursorCol = 14;
                    transitionType = 4;
                    direction2 = -1;
                } else if (action == 25) {
                    setToggles(!altColor, dirty);
                } else if (action == 26) {
                    setToggles(altColor, !dirty);
                } else if (action == 28) {
                    advancePending = false;
                    delayTicks = 200L;
                    int menuWidth = 684;
                    if (iapAvailable) {
                        menuWidth = 90;
                    }
                    // The first argument to openMenu is 684, or 90 when iapAvailable is set. busy2
                    // then blocks further confirm keys, and confirmed marks the menu as open so the
                    // branch above can act on it.
                    openMenu(menuWidth, 0, true, false);
                    busy2 = true;
                    confirmed = true;
                } else if (action == 29) {
                    cursorCol = 11;
                    transitionType = 4;
                    direction2 = -1;
                }

                key = findFreeKeySlot();
                // All five highlight cells (3, 5, 7, 9, 11 for items 0–4) are cleared and then
                // only the selected one is set, so at most one item is shown as selected.
                setTile(23, 5, 20, 0);
                setTile(23, 3, 20, 0);
                setTile(23, 7, 20, 0);
                setTile(23, 9, 20, 0);
                setTile(23, 11, 20, 0);

                if (selectedIndex == 0) {
                    setTile(23, 3, 20, 1);
                } else if (selectedIndex == 1) {
                    setTile(23, 5, 20, 1);
                } else if (selectedIndex == 2) {
                    setTile(23, 7, 20, 1);
                } else if (selectedIndex == 3) {
                    setTile(23, 9, 20, 1);
                } else if (selectedIndex == 4) {
                    setTile(23, 11, 20, 1);
                }

                // Keys 1 or 8 step the selection back and keys 2 or 14 step it forward, wrapping
                // within 1–3 while creditsOpen, 0–3 with canPlay, and 0–4 otherwise. Example: with
                // creditsOpen, going back from 1 gives 0, which wraps to 3.
                if (key == 1 || key == 8) {
                    selectedIndex--;
                    if (creditsOpen) {
                        if (selectedIndex < 1) {
                            selectedIndex = 3;
                        }
                    } else if (canPlay) {
                        if (selectedIndex < 0) {
                            selectedIndex = 3;
                        }
                    } else if (selectedIndex < 0) {
                        selectedIndex = 4;
                    }
                    playSound(47, 1, false, false);
                } else if (key == 2 || key == 14) {
                    selectedIndex++;
                    if (creditsOpen) {
                        if (selectedIndex > 3) {
                            selectedIndex = 1;
                        }
                    } else if (canPlay) {
                        if (selectedIndex > 3) {
                            selectedIndex = 0;
                        }
                    } else if (selectedIndex > 4) {
                        selectedIndex = 0;
                    }
                    playSound(47, 1, false, false);
                } else if ((key == 18 || key == 5 || key == 11) && !busy2) {
                    switch (selectedIndex) {
                        case 0 :
                            cursorCol = 14;
                            transitionType = 4;
                            direction2 = -1;
                            playSound(48, 1, false, false);
                            break;
                        case 1 :
                            cursorCol = 21;
                            transitionType = 4;
                            direction2 = -1;
                            playSound(48, 1, false, false);
                            break;
                        case 2 :
                            setToggles(!altColor, dirty);
                            break;
                        case 3 :
                            setToggles(altColor, !dirty);
                            break;
                        case 4 :
                            advancePending = false;
                            delayTicks = 200L;
                            inDelay = true;
                            int menuWidth = 684;
                            if (iapAvailable) {
                                menuWidth = 90;
                            }
                            openMenu(menuWidth, 0, true, false);
                            busy2 = true;
                            confirmed = true;
                            playSound(48, 1, false, false);
                            break;
                    }
                } else if (key == 19) {
                    saveGame();
                    if (autosaveEnabled && !creditsOpen) {
                        cursorRow = 13;
                        cursorCol = 4;
                        animFrameC = 2;
                        animFrameD = 6;
                        transitionType = 1;
                        direction2 = -1;
                        playSound(49, 1, false, false);
                    } else {
                        if (creditsOpen) {
                            cursorCol = 7;
                            selectedIndex = 2;
                        } else {
                            cursorCol = 6;
                        }
                        transitionType = 4;
                        direction2 = -1;
                        playSound(49, 1, false, false);
                    }
                }
            }

            // The fade is updated on every update event, even while input is locked.
            updateFade();
        }

        if (event == 2) {
            // The background and the static tiles (processTiles with true) are drawn only once
            // after needsRedraw2 is set. While phase3 is still nonzero, the moving tiles are drawn
            // once with them; after that, the moving tiles are drawn every frame with the shake
            // offset. Nothing is drawn while inDelay is set.
            if (needsRedraw2 && !inDelay) {
                needsRedraw2 = false;
                fillBackground(-13859588);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                processTiles(23, true, 0, 0);

                if (phase3 != 0) {
                    processTiles(23, false, 0, 0);
                }
            }

            int shake = getShake();

            if (phase3 == 0 && !inDelay) {
                processTiles(23, false, shake, 0);
            }
        }

        if (event == 4) {
            stopSounds();
        }
    }

    /**
     * Side effects happen only when a value actually changes. Turning altColor on stops sounds if
     * CHANNEL_COUNT is 1 and slot 0 is in use, then plays sound 48. Turning dirty off stops music
     * channel 0. Turning it on, with slot 0 free, queues track nextMusic while credits are open
     * (only if it is not negative) and track 0 otherwise.
     */
    private static void setToggles(boolean newAltColor, boolean newDirty) {
        if (altColor != newAltColor) {
            altColor = newAltColor;
            if (newAltColor) {
                if (SoundEngine.CHANNEL_COUNT == 1 && soundLoadStatus[0] != -1) {
                    stopSounds();
                }
                playSound(48, 1, false, false);
            }
        }
        if (dirty != newDirty) {
            dirty = newDirty;
            if (!newDirty) {
                SoundEngine.stop2(0);
            } else if (soundLoadStatus[0] == -1) {
                if (creditsOpen) {
                    if (nextMusic >= 0) {
                        queueSound(nextMusic, 1);
                    }
                } else {
                    queueSound(0, 1);
                }
            }
        }

        // The icons are written on every call, 70/71 for altColor and 68/69 for dirty, so this
        // method also serves to refresh them.
        setTile(23, 8, 16, altColor ? 70 : 71);
        setTile(23, 10, 16, dirty ? 68 : 69);
    }

    /**
     * Pages through the rows of table 67. There are 24 entries, or 23 without iapAvailable, so the
     * last row can only be reached when iapAvailable is set. The counter and both highlight arrows
     * are drawn from menuSelection.
     */
    private static void updateSubMenu(int event) {
        int key;
        if (event == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            restoreTiles(22);
            setMarkers(0, -1);
            menuItemCount = 24;
            if (!iapAvailable) {
                menuItemCount--;
            }
            showItemInfo(menuSelection);
        }

        if (event == 1) {
            if (phase3 == 0) {
                key = findFreeKeySlot();
                setTile(22, 5, 20, 0);
                setTile(22, 6, 20, 0);

                if (key == 12 || key == 4) {
                    // Keys 12 or 4 step forward and keys 10 or 3 step back, and wrapIndex holds
                    // the selection within 0 to menuItemCount-1. Only the arrow cell for the
                    // direction of the last step is lit, because both are cleared on each update.
                    menuSelection++;
                    menuSelection = wrapIndex(menuSelection, 0, menuItemCount - 1);
                    showItemInfo(menuSelection);
                    setTile(22, 5, 20, 1);
                    setTile(22, 6, 20, 0);
                    playSound(47, 1, false, false);
                } else if (key == 10 || key == 3) {
                    menuSelection--;
                    menuSelection = wrapIndex(menuSelection, 0, menuItemCount - 1);
                    showItemInfo(menuSelection);
                    setTile(22, 5, 20, 0);
                    setTile(22, 6, 20, 1);
                    playSound(47, 1, false, false);
                }

                key = findFreeKeySlot();
                // Confirm keys do nothing on this screen; key 19 returns to screen 10 with
                // transitionType 4.
                if (key == 18 || key == 5 || key == 11) {
                } else if (key == 19) {
                    cursorCol = 10;
                    transitionType = 4;
                    direction2 = -1;
                    playSound(49, 1, false, false);
                }

                advanceAnimations(22);
            }

            updateFade();
        }

        if (event == 2) {
            if (needsRedraw2) {
                needsRedraw2 = false;
                fillBackground(-13859588);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            }

            int shake = getShake();

            if (phase3 == 0) {
                processTiles(22, false, shake, 0);
                // The counter is 1-based, so selection 0 of 24 entries shows "1/24".
                drawTextAt(new StringBuffer().append("").append(menuSelection + 1).append("/").append(menuItemCount).toString(), 22, 4, 0, 0);
            }
        }

        if (event == 4) {
            stopSounds();
        }
    }

    /**
     * Copies columns 5, 6, 7, 10 and 11 of table 67's row into field 16 of cells 3, 7, 8, 9 and 10
     * of layer 22. It does no range check, so the caller must keep index within the table.
     */
    private static void showItemInfo(int index) {
        setTile(22, 3, 16, getSpriteCoord(67, index, 5));
        short valueA = getSpriteCoord(67, index, 6);
        short valueB = getSpriteCoord(67, index, 7);
        setTile(22, 7, 16, valueA);
        setTile(22, 8, 16, valueB);

        short valueC = getSpriteCoord(67, index, 10);
        short valueD = getSpriteCoord(67, index, 11);
        setTile(22, 9, 16, valueC);
        setTile(22, 10, 16, valueD);

        // Field 17 of cell 4 is cleared; updateSubMenu draws the counter text into that cell
        // itself.
        setTile(22, 4, 17, 0);
    }

    /*
     * Runs three screens of a canvas game as event handlers: a title screen with two choices, an
     * in-game menu with up to seven entries, and the gameplay tick. Each handler takes an event code.
     * 0 prepares its state, 1 reads input and advances logic for one tick, and 2 draws; codes 3 and 4
     * are handled only where they appear. All state is in static fields shared by the handlers, so
     * levelIndex is the cursor of whichever menu is active, and dialog flags set in one screen are
     * read in another. Menus pass control on by filling the loader fields and calling handleEvent2,
     * or by setting pending flags that act once a dialog answer is confirmed.
     */

    /**
     * Every member shown is static, so all screens share one copy of each field.
     */
    private static int previousScreenId;
    private static int auxValue;
    private static boolean loadedFlag = false;
    private static boolean suspended = false;
    private static byte[] levelLayout;
    private static byte[] levelColors;
    private static int centerX;
    private static int centerY;
    private static boolean dialogShown;
    private static boolean dialogDeferred;
    private static boolean pendingPause;
    private static byte[] screenData;
    private static byte[] rectData;
    private static int shotResult;
    static long lastTickTime;
    private static int panelIndex;
    private static int trajectoryLength;
    private static boolean nextBallShown;
    private static int pendingCount;
    private static byte[] menuItems;
    private static byte[] ballWeights;
    public static boolean gameBeat;
    public static int scorePoints;
    private static int levelTimeMs;
    private static int menuColumn;
    public static int levelScore;
    private static int highlightX;
    private static int remainingBonus;
    public static boolean timerRunning;
    public static int swapCount;
    private static boolean shotHintShown;
    private static int maxAimAngle;
    /**
     * Turning rate built up while a turn key is held; its sign gives the direction.
     */
    private static int accumulatorX;
    public static int launchSpeed;
    /**
     * Shot state machine run by runGameplay. 0 is aiming, 1 waits to release the ball, 2 and 3
     * follow the launch, 4 waits for restore and resume commands, 5 is frozen until command 41,
     * and 6 is idle.
     */
    private static int jGrounded;
    /**
     * Copies of the two balls taken before hint replacement, so command 48 in state 4 can put them
     * back.
     */
    private static int savedCurrentBall;
    private static int savedNextBall;
    /**
     * Ball type shown on currentBallSprite; nextBall is the type already chosen after it and is
     * shown on nextBallSprite.
     */
    private static int currentBall;
    private static int nextBall;
    private static Sprite currentBallSprite;
    private static Sprite nextBallSprite;
    /**
     * Milliseconds left in the swap animation; while it is above zero the balls follow a curve and
     * key 18 cannot swap again.
     */
    private static int swapTimer;
    /**
     * Milliseconds since the last shot, counted only while screenId is 9 and the game is not
     * beaten.
     */
    private static int shotInterval;
    /**
     * Number of consecutive shots fired less than 500 ms apart.
     */
    private static int rapidShotCount;
    /**
     * Milliseconds before firing is allowed again; it keeps falling below zero once it expires.
     */
    private static int fireCooldown;
    private static Sprite2 lastProjectile;
    private static short[] keyCodes;
    private static boolean fireLocked;
    /**
     * A swap raises this to at least 2 and each shot lowers it by one; a swap right after a shot
     * counts only while it is still positive.
     */
    private static int swapCooldown;
    private static boolean justFired;
    private static int launchTimer;
    private static int opponentState;
    private static boolean aimMoved;
    private static boolean swapped;
    private static boolean dialogResultSaved;
    private static boolean readyToFire;
    private static int endlessStage;
    private static int shotTime;
    private static int shotScore;
    private static Sprite supportSprite;
    private static int highlightIndex;
    private static boolean menuEntered;
    private static boolean restartPending;
    private static boolean levelSelectPending;
    private static boolean mainMenuPending;
    private static boolean quitPending;
    private static boolean menuTitle;
    private static boolean pauseMenuOpen;
    /**
     * Screen-local phase of the in-game menu, which sets it to 0.
     */
    private static int state;
    private static long animCounter;
    /**
     * Cursor of the in-game (pause) menu, 0 to 5 (or 6 with a support URL); menuSelections[2]
     * keeps it while the options screen is shown.
     */
    private static int pauseCursor;

    /**
     * Title screen whose choice, 0 or 1, is held in levelIndex. Event 0 restores tile group 24 and
     * starts the fade-in (phase3 1), event 1 moves or takes the choice while phase3 is 0 and always
     * advances the fade, event 2 draws, and event 4 stops sounds and queues sound 0 again.
     */
    private static void runTitleScreen(int event) {
        if (event == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            // Sound 0 is queued on entry only when it is not already loaded and the current screen
            // id is 4.
            if (!isSoundLoaded(0) && screenId == 4) {
                queueSound(0, 1);
            }
            restoreTiles(24);
            setMarkers(0, 1);
            levelIndex = 0;
        }

        if (event == 1) {
            if (phase3 == 0) {
                updateTiles(24);

                int k = findFreeKeySlot();

                // Exactly one of the two cells, at columns 4 and 6 (4 + i * 2), gets tile value 1
                // and the other is reset to 0.
                for (int i = 0; i < 2; i++) {
                    if (levelIndex != i)
                        setTile(24, 4 + (i << 1), 20, 0);
                    else
                        setTile(24, 4 + (levelIndex << 1), 20, 1);
                }

                // Code 19 records screen 15 as the next target with pending mode 4 and sets
                // direction2 to -1, leaving levelIndex unchanged.
                if (k == 19) {
                    cursorCol = 15;
                    transitionType = 4;
                    direction2 = -1;

                    playSound(49, 1, false, false);
                } else if ((k == 1) || (k == 8)) {
                    levelIndex -= 1;
                    if (levelIndex < 0) {
                        levelIndex = 1;
                    }
                    playSound(47, 1, false, false);
                } else if ((k == 2) || (k == 14)) {
                    levelIndex += 1;
                    if (levelIndex > 1) {
                        levelIndex = 0;
                    }
                    playSound(47, 1, false, false);
                }

                // Codes 18, 5 and 11 take the highlighted choice: pack mode 11, entry levelIndex (0
                // endless, 1 blitz), which the two branches keep as they found it.
                // bestScore2 is 388 plus five times randomRange(0, 2), so a result of 1 gives 393.
                if ((k == 18) || (k == 5) || (k == 11)) {
                    if (levelIndex == 0) {
                        mode = 11;
                        transitionType = 1;
                        cursorRow = 12;
                        cursorCol = 4;
                        animFrameC = 3;
                        animFrameD = 13;
                        bestScore2 = 388 + 5 * BaseCanvas.randomRange(0, 2);
                    } else if (levelIndex == 1) {
                        mode = 11;
                        transitionType = 1;
                        cursorRow = 12;
                        cursorCol = 4;
                        animFrameC = 3;
                        animFrameD = 13;
                        bestScore2 = 388 + 5 * BaseCanvas.randomRange(0, 2);
                    }
                    playSound(48, 1, false, false);
                }
            }

            // The fade advances every tick, even while phase3 is not 0 and input is ignored.
            updateFade();
        }

        if (event == 2) {
            // The full redraw paints into the stored graphics target. It passes true for the first
            // pass of tile group 24, adds a second pass unless phase3 is 0, and then detaches the
            // target with setGraphics(null).
            if (needsRedraw2) {
                needsRedraw2 = false;

                BaseCanvas.setGraphics(graphics);

                fillBackground(-13859588);

                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());

                processTiles(24, true, 0, 0);

                if (phase3 != 0) {
                    processTiles(24, false, 0, 0);
                }

                BaseCanvas.setGraphics(null);
            }

            int shake = getShake();

            // While phase3 is 0 the background is repainted every frame, and tile group 24 is drawn
            // on top, offset sideways by getShake().
            if (phase3 == 0) {
                drawBackground(BaseCanvas.currentGraphics);

                processTiles(24, false, shake, 0);
            }
        }

        if (event == 4) {
            stopSounds();
            queueSound(0, 1);
        }
    }

    /**
     * In-game menu over tile group 5 with entries 0 to 5, plus entry 6 when hasSupportUrl() is
     * true. Entry 0 resumes, entries 1, 3, 4 and 5 open a confirmation and arm a pending flag,
     * entry 2 opens screen 10, and entry 6 opens the support URL. A pending action runs only once
     * advancePending is set with animRunning true.
     */
    private static void runMainMenu(int event) {
        if (event == 0) {
            menuEntered = false;
            restoreTiles(5);
            state = 0;
            animCounter = 0L;
            needsRedraw = true;
            restartPending = false;
            levelSelectPending = false;
            quitPending = false;
            mainMenuPending = false;
            advancePending = false;
            busy2 = false;
            pauseCursor = menuSelections[2];
            if ((gameMode == 11) || (gameMode == 2))
                setTile(5, 9, 16, 50);
            else {
                setTile(5, 9, 16, 56);
            }

            menuTitle = false;

            // Without a support URL, cell 15 is hidden; this matches the cursor range, which then
            // stops at 5.
            if (!hasSupportUrl()) {
                setCellVisible(5, 15, false);
            }

            if (isSoundPlaying()) {
                stopSounds();
            }
        }

        // Event 3 stores the menu cursor in menuSelections[2].
        if (event == 3)
            menuSelections[2] = pauseCursor;

        if (event == 1) {
            // While BaseCanvas.rendering is set, the cursor is forced back to entry 0 and a full
            // redraw is requested every tick.
            if (BaseCanvas.rendering) {
                pauseCursor = 0;
                needsRedraw = true;
            }

            int k = 0;

            // After a dialog answer the keys are cleared and k stays 0, so nothing is navigated on
            // that tick.
            if (advancePending) {
                BaseCanvas.clearKeys();
            } else
                k = findFreeKeySlot();

            // Highlight pass: entry 6 lights cell 15 and clears cells 0 to 5, and any other entry
            // lights its own cell and clears cell 15. The same pass is repeated after each cursor
            // move so the highlight follows the new index within the tick.
            if (pauseCursor == 6) {
                setTile(5, 15, 20, 1);

                for (int kk = 0; kk < 6; kk++)
                    setTile(5, kk, 20, 0);
            } else {
                setTile(5, 15, 20, 0);

                for (int kk = 0; kk < 6; kk++) {
                    if (pauseCursor != kk)
                        setTile(5, 0 + kk, 20, 0);
                    else
                        setTile(5, 0 + pauseCursor, 20, 1);
                }
            }

            // Code 19 resumes the game only when the cursor is not on entry 0; on entry 0 it does
            // nothing.
            if ((k == 19) && (pauseCursor != 0)) {
                pauseMenuOpen = false;
                SoundEngine.resume();

                handleEvent2(13);

                playSound(49, 1, false, false);
            } else if ((k == 1) || (k == 8)) {
                pauseCursor -= 1;
                if (pauseCursor < 0) {
                    if (hasSupportUrl()) {
                        pauseCursor = 6;
                    } else {
                        pauseCursor = 5;
                    }
                }
                if (pauseCursor == 6) {
                    setTile(5, 15, 20, 1);

                    for (int kk = 0; kk < 6; kk++)
                        setTile(5, kk, 20, 0);
                } else {
                    setTile(5, 15, 20, 0);

                    for (int kk = 0; kk < 6; kk++) {
                        if (pauseCursor != kk)
                            setTile(5, 0 + kk, 20, 0);
                        else
                            setTile(5, 0 + pauseCursor, 20, 1);
                    }
                }

                // menuTitle asks the next draw event to repaint the background under the moved
                // highlight.
                menuTitle = true;
                playSound(47, 1, false, false);
            } else if ((k == 2) || (k == 14)) {
                pauseCursor += 1;
                // Moving down past the last entry wraps to 0. For example, without a support URL,
                // 5 becomes 6 and is reset to 0 here.
                if (((pauseCursor == 6) && (!hasSupportUrl())) || ((pauseCursor == 7) && (hasSupportUrl()))) {
                    pauseCursor = 0;
                }
                if (pauseCursor == 6) {
                    setTile(5, 15, 20, 1);

                    for (int kk = 0; kk < 6; kk++)
                        setTile(5, kk, 20, 0);
                } else {
                    setTile(5, 15, 20, 0);

                    for (int kk = 0; kk < 6; kk++) {
                        if (pauseCursor != kk)
                            setTile(5, 0 + kk, 20, 0);
                        else
                            setTile(5, 0 + pauseCursor, 20, 1);
                    }
                }
                menuTitle = true;
                playSound(47, 1, false, false);
            }

            // Codes 18, 5 and 11 activate the entry under the cursor. The select sound plays and
            // the keys are cleared whatever the entry does.
            if ((k == 18) || (k == 5) || (k == 11)) {
                switch (pauseCursor) {
                    // Resume closes the menu to screen 13 and reopens a deferred dialog.
                    case 0:
                        pauseMenuOpen = false;
                        SoundEngine.resume();

                        handleEvent2(13);

                        advancePending = false;

                        if (dialogDeferred) {
                            busy2 = true;
                            dialogDeferred = false;
                        }
                        break;
                    case 1:
                        // Each of entries 1, 3, 4 and 5 opens a dialog and arms exactly one
                        // pending flag, which the answer handling below reads.
                        openMenu(653, 1, false, false);
                        busy2 = true;
                        dialogDeferred = false;
                        restartPending = true;
                        break;
                    case 2:
                        // autosaveInterval 1 starts the options screen on help, the first entry
                        // shown while creditsOpen records that it was reached from this menu.
                        handleEvent2(10);

                        autosaveInterval = 1;
                        creditsOpen = true;
                        break;
                    case 3:
                        // Message 652 is used in modes 2 and 11, and 651 otherwise.
                        openMenu((gameMode == 2) || (gameMode == 11) ? 652 : 651, 1, false, false);
                        busy2 = true;
                        dialogDeferred = false;
                        levelSelectPending = true;
                        break;
                    case 4:
                        // This dialog is built from slot string 101 rather than a message number,
                        // and it is placed using half the screen height.
                        openDialog(BaseCanvas.getSlotString(101), 1, false, false, BaseCanvas.getScreenHeight() >> 1, -1, -1);
                        busy2 = true;
                        dialogDeferred = false;
                        mainMenuPending = true;
                        break;
                    case 5:
                        openMenu(37, 1, true, false);
                        busy2 = true;
                        dialogDeferred = false;
                        quitPending = true;
                        break;
                    case 6:
                        // UrlLauncher reads URL-SUPPORT again and passes it to platformRequest.
                        if (hasSupportUrl()) {
                            BaseCanvas.openUrl(BaseCanvas.midlet.getAppProperty("URL-SUPPORT"));
                        }
                        break;
                    default:
                        break;
                }

                playSound(48, 1, false, false);

                BaseCanvas.clearKeys();
            }

            // a confirmation dialog opened from this menu has been answered
            if (advancePending) {
                BaseCanvas.clearKeys();
                advancePending = false;

                // Each confirmed action picks its own follow-up. An unconfirmed answer runs none
                // of them, and every pending flag is cleared below either way, so a stale flag
                // cannot act on a later answer.
                if ((restartPending) && (animRunning)) {
                    // Restart queues command 72 and returns to screen 13.
                    queueCommand(72);

                    handleEvent2(13);
                } else if ((levelSelectPending) && (animRunning)) {
                    cursorRow = 10;
                    cursorCol = 4;

                    if ((gameMode == 2) || (gameMode == 11)) {
                        animFrameC = 8;
                        animFrameD = 30;
                    } else {
                        animFrameC = 8;
                        animFrameD = 8;
                    }

                    state = 0;
                    flushPending();
                    handleEvent2(4);
                } else if ((mainMenuPending) && (animRunning)) {
                    cursorRow = 10;
                    cursorCol = 4;
                    animFrameC = 2;
                    animFrameD = 6;
                    state = 0;

                    flushPending();

                    handleEvent2(4);
                } else if ((quitPending) && (animRunning)) {
                    quitPending = false;

                    flushPending();
                    saveGame();

                    BaseCanvas.resetRunState();
                }

                quitPending = false;
                levelSelectPending = false;
                restartPending = false;
                mainMenuPending = false;
            }

            // This runs every tick: entry 0 sets centerX and centerY to -1, restores tile groups 7
            // and 8 and sets markers with -1, and any other entry sets markers with 0.
            if (pauseCursor != 0) {
                setMarkers(0, 1);
            } else {
                centerY = -1;
                centerX = -1;
                restoreTiles(7);
                restoreTiles(8);
                setMarkers(-1, 1);
            }
        }

        if (event == 2) {
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());

            // A full redraw draws buckets 6 and 14, with mode 3 preparing the panels first and
            // resetting the clip after. It adds the status text and background, then returns, so
            // the menu tiles are skipped for that frame.
            if (needsRedraw) {
                needsRedraw = false;

                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());

                Sprite.drawBucket(6);

                if (gameMode != 3) {
                    Sprite.drawBucket(14);
                } else {
                    setupPanels();

                    Sprite.drawBucket(14);

                    BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                }

                drawStatusText();

                needsRedraw = false;

                drawBackground(BaseCanvas.currentGraphics);

                return;
            }
            // Otherwise the background is repainted only after a cursor move or while rendering is
            // set, and the menu tiles and status text are drawn on top.
            if (menuTitle || BaseCanvas.rendering) {
                menuTitle = false;

                drawBackground(BaseCanvas.currentGraphics);
            }

            blendCoord(5, 12, 0, 0, -1, -1);

            processTiles(5, false, 0, 0);

            // Mode 11 shows a time built from timeBytes: when the first byte equals 54 the text
            // is fixed at 01:00, otherwise the bytes follow "00:". Mode 2 shows slot string 186
            // and endlessStage + 1.
            if (gameMode == 11) {
                drawItem(52, 5, 13, 0);
                drawTextAt(new String((timeBytes[0] == 54 ? "01:00" : new StringBuffer().append("00:").append(new String(timeBytes)).toString())), 5, 14, 0, 0);
            } else if (gameMode == 2) {
                drawItem(51, 5, 13, 0);
                drawTextAt(new StringBuffer().append(BaseCanvas.getSlotString(186)).append(" ").append(endlessStage + 1).toString(), 5, 14, 0, 0);
            } else {
                drawItem(78 + mode, 5, 13, 0);

                // Other modes show level levelIndex + 1 out of 10, with a leading zero below 10;
                // for example, levelIndex 3 gives 04/10. At 10 or above, world 4 shows slot string
                // 189 instead.
                if (levelIndex + 1 < 10) {
                    drawTextAt(new StringBuffer().append(BaseCanvas.getSlotString(186)).append(" ").append(levelIndex + 1
                            < 10 ? "0" : "").append(levelIndex + 1).append("/10").toString(), 5, 14, 0, 0);
                } else if (mode == 4)
                    drawTextAt(BaseCanvas.getSlotString(189), 5, 14, 0, 0);
                else {
                    drawTextAt(new StringBuffer().append(BaseCanvas.getSlotString(186)).append(" ").append(levelIndex + 1 < 10 ? "0" : "").append(levelIndex + 1).append("/10").toString(), 5, 14, 0, 0);
                }
            }

            drawStatusText();
        }
    }

    /**
     * Draws the mode icon into cell 13 and the status line into cell 14 of tile group 5. It uses
     * the same rules as the menu draw event: a time in mode 11, a stage number in mode 2, and the
     * level out of 10 otherwise.
     */
    private static void drawStatusText() {
        if (gameMode == 11) {
            drawItem(52, 5, 13, 0);
            drawTextAt(new String((timeBytes[0] == 54 ? "01:00" : new StringBuffer().append("00:").append(new String(timeBytes)).toString())), 5, 14, 0, 0);
        } else if (gameMode == 2) {
            drawItem(51, 5, 13, 0);
            drawTextAt(new StringBuffer().append(BaseCanvas.getSlotString(186)).append(" ").append(endlessStage + 1).toString(), 5, 14, 0, 0);
        } else {
            drawItem(78 + mode, 5, 13, 0);

            if (levelIndex + 1 < 10) {
                drawTextAt(new StringBuffer().append(BaseCanvas.getSlotString(186)).append(" ").append(levelIndex + 1
                        < 10 ? "0" : "").append(levelIndex + 1).append("/10").toString(), 5, 14, 0, 0);
            } else if (mode == 4)
                drawTextAt(BaseCanvas.getSlotString(189), 5, 14, 0, 0);
            else
                drawTextAt(new StringBuffer().append(BaseCanvas.getSlotString(186)).append(" ").append(levelIndex + 1 < 10 ? "0" : "").append(levelIndex + 1).append("/10").toString(), 5, 14, 0, 0);
        }
    }

    /**
     * True only when the URL-SUPPORT property is present, non-empty and not "0"; callers rely on
     * this before reading the property again.
     */
    private static boolean hasSupportUrl() {
        String url = BaseCanvas.midlet.getAppProperty("URL-SUPPORT");
        return (url != null) && (url.length() != 0) && (!url.equals("0"));
    }

    /**
     * Gameplay screen. Event 0 prepares the level and replays a saved dialog answer. Event 1
     * handles aiming, ball choice and swapping, runs the shot state machine in jGrounded, and
     * scrolls the view. Event 2 renders, and event 4 leaves for the pause menu or back to screen
     * 13.
     */
    private static void runGameplay(int event) {
        if (event == 0) {
            highlightIndex = -1;

            // Markers change only when screenId is strictly between 2 and 20.
            if ((screenId > 2) && (screenId < 20)) {
                setMarkers(-1, 2);
            }

            cursorRow = -1;

            // Command 43 is queued when bonus remains, 42 otherwise.
            if (remainingBonus > 0)
                queueCommand(43);
            else {
                queueCommand(42);
            }

            state = 1;
            animCounter = 0L;
            pauseMenuOpen = false;

            if (screenId == 7) {
                needsRedraw = true;
            }

            // A dialog answer saved by event 4 is replayed here as a finished, confirmed dialog,
            // and the saved flag is then consumed.
            if (dialogResultSaved) {
                animRunning = true;
                advancePending = true;
            }

            dialogResultSaved = false;
        }

        if (event == 1)
            try {
                updateSprites();
                resolveCollisions();
                updateBoard();

                // bottomY is recomputed every tick as 8 above the launcher's anchorY2.
                bottomY = (anchorY2 - 8);

                // Keys 10 or 3 turn one way, and keys 12 or 4 the other. The rate grows by
                // 0x480000 per tick up to 78643200, and it drops to 0 on release, on the first
                // tick of a reversal, or while frozen in state 5. From rest the cap is reached on
                // the 17th tick, since 16 steps give only 75497472.
                if (jGrounded != 5) {
                    if ((BaseCanvas.isKeyDown(10)) || (BaseCanvas.isKeyDown(3))) {
                        aimMoved = true;
                        if (accumulatorX >= 0) {
                            accumulatorX += 0x480000;
                            if (accumulatorX > 78643200)
                                accumulatorX = 78643200;
                        } else {
                            accumulatorX = 0;
                        }
                    } else if ((BaseCanvas.isKeyDown(12)) || (BaseCanvas.isKeyDown(4))) {
                        aimMoved = true;
                        if (accumulatorX <= 0) {
                            accumulatorX -= 0x480000;
                            if (accumulatorX < -78643200)
                                accumulatorX = -78643200;
                        } else {
                            accumulatorX = 0;
                        }
                    } else
                        accumulatorX = 0;
                } else {
                    accumulatorX = 0;
                }

                // The rate is applied per millisecond. For example, a rate of 4718592 gives 4718
                // per ms, so a 50 ms tick adds 235900 to aimAngle before it is clamped to plus or
                // minus maxAimAngle.
                aimAngle += (accumulatorX / 1000) * BaseCanvas.elapsedMillis;

                if (aimAngle > maxAimAngle) {
                    aimAngle = maxAimAngle;
                }

                if (aimAngle < -maxAimAngle) {
                    aimAngle = -maxAimAngle;
                }

                // ilp is 0 only in tutorial levels (playerCount 2), where it makes firing wait for no Projectile
                // units and makes state 3 wait for the swap animation.
                int ilp = playerCount == 2 ? 0 : 1;

                if (removeCommand(30)) {
                    Sprite.spawnLabel(114, 3, 1, 70, 100, 1, false, 100);
                }

                // Only one of these applies per tick. Sprites at 11 or above locks firing and
                // freezes the launcher without saving phaseB. Otherwise command 40 freezes it
                // and saves the current state unless it is already frozen, and commands 38 and 39
                // lock and unlock firing.
                if (screenId >= 11) {
                    fireLocked = true;
                    jGrounded = 5;
                } else if (removeCommand(40)) {
                    if (jGrounded != 5) {
                        phaseB = jGrounded;
                    }
                    jGrounded = 5;
                } else if (removeCommand(38))
                    fireLocked = true;
                else if (removeCommand(39)) {
                    fireLocked = false;
                }

                // Ball choice, swapping and the fire cooldown run only while the launcher is not
                // frozen.
                if (jGrounded != 5) {
                    int s = -1;

                    // The first queued command found in keyCodes selects the entry of frameIndices
                    // at the same index as the current ball, so the two arrays must stay parallel.
                    for (int i = 0; i < keyCodes.length; i++) {
                        if (removeCommand(keyCodes[i])) {
                            s = i;
                            break;
                        }

                    }

                    if (s >= 0) {
                        showCursorA(frameIndices[s]);
                    }

                    // current and next ball are swapping places
                    if (swapTimer > 0) {
                        // While a dialog is open the swap animation holds still and its timer does
                        // not advance.
                        if (!busy2) {
                            // angle is the remaining time as a 16-bit fraction of 250 ms. At
                            // swapTimer 125 it is 32768, which puts the current ball 8 right of
                            // anchorX2 and 3 lower, minus the cosine lift. The next ball slides
                            // from anchorY2 + 13 at 250 ms to anchorY2 + 7 at 0.
                            int angle = (swapTimer << 16) / 250;

                            int x = anchorX2 + (angle << 4 >> 16);
                            int y = anchorY2 + (angle * 7 >> 16) - ((sin2(angle << 9 >> 16) * 20) >> 16);

                            Sprite.setPosition(currentBallSprite, x, y);

                            x = anchorX2 + 16;
                            y = anchorY2 + 7 + ((6 * swapTimer) / 250);

                            Sprite.setPosition(nextBallSprite, x, y);

                            swapTimer -= BaseCanvas.elapsedMillis;

                            // On reaching zero the timer is clamped, and a next ball above 7 gets
                            // an extra animated sprite at its resting spot.
                            if (swapTimer < 0) {
                                swapTimer = 0;

                                if (nextBall > 7) {
                                    Sprite.spawnAnimation(sprites[28], 0, x, y, 136, 500, 10, 12, 0);
                                }
                            }

                            // In mode 2, rowTimer rises by rowInterval once, on the tick the swap
                            // ends, and is capped at 15.
                            if ((gameMode == 2) && (swapTimer == 0) && (rowTimer < 15)) {
                                rowTimer += rowInterval;
                                if (rowTimer > 15)
                                    rowTimer = 15;
                            }
                        }

                    } else {
                        // Key 18 swaps the current and next balls, except in mode 10, and only
                        // when no swap animation is running.
                        if ((gameMode != 10) && (BaseCanvas.isKeyPressed(18))) {
                            int nxt = nextBall;

                            playSound(23, 1, false, false);

                            int ctm = currentBall;

                            currentBall = nxt;
                            Sprite.setAnimationMode(currentBallSprite, currentBall, 20);
                            Sprite.setEnabled(currentBallSprite, true);
                            nextBall = ctm;
                            Sprite.setAnimationMode(nextBallSprite, nextBall, 20);
                            Sprite.setEnabled(nextBallSprite, true);
                            Sprite.startAnimationFull(faceSprite, 17, 30, faceAnimation, 20, 0);

                            // A swap counts only if a shot came after the last swap while
                            // swapCooldown was positive. For example, swap (cooldown 2), fire (1),
                            // swap counts, but swap, fire, fire (0), swap does not. In debugMode
                            // it triggers transition 8 instead of command 28 and the counter.
                            if ((swapCooldown > 0) && (justFired)) {
                                if (debugMode) {
                                    setTransition(8);
                                } else {
                                    queueCommand(28);
                                    swapCount += 1;
                                }
                            }

                            Sprite2.maxStreak += 1;
                            if (swapCooldown < 2)
                                swapCooldown = 2;
                            justFired = false;
                            swapped = true;
                        }

                        // Outside the animation, both balls are pinned to the launcher every tick:
                        // the current ball at the cursor and the next ball 16 right and 7 below.
                        Sprite.setPosition(currentBallSprite, anchorX2, anchorY2);
                        Sprite.setPosition(nextBallSprite, anchorX2 + 16, anchorY2 + 7);
                    }

                    // This call runs once, on the tick the cooldown crosses from positive to zero
                    // or below.
                    if ((fireCooldown > 0) && (fireCooldown - BaseCanvas.elapsedMillis <= 0)) {
                        setSpriteRect(0, 20, -1, -1);
                    }

                    fireCooldown -= BaseCanvas.elapsedMillis;
                }

                switch (jGrounded) {
                    case 0: {
                        Sprite.setEnabled(currentBallSprite, true);
                        Sprite.setEnabled(nextBallSprite, true);

                        // Firing needs the cooldown expired, firing unlocked, and key 5 or 11 held
                        // or command 37 queued.
                        readyToFire = !(fireCooldown > 0);

                        if ((readyToFire) && (!fireLocked) && ((BaseCanvas.isKeyDown(5)) || (BaseCanvas.isKeyDown(11)) || (removeCommand(37)))) {
                            // Further conditions: in tutorial levels no Projectile units may
                            // exist, the launcher animation must not be at position 1, and with
                            // a tutorial no pages may exist and opponentState must not be 2.
                            if (((ilp != 0) || (!Sprite2.hasHostiles())) && (!(Sprite.getFrame(bodySprite) == 1)) && ((playerCount != 2) || ((!Sprite2.hasPending()) && (opponentState != 2)))) {
                                // A shot under 500 ms after the previous one raises
                                // rapidShotCount, and a slower shot resets it; the count is
                                // checked when the ball is released in state 1.
                                if (shotInterval < 500)
                                    rapidShotCount += 1;
                                else
                                    rapidShotCount = 0;
                                if (swapCooldown > 0)
                                    swapCooldown -= 1;
                                justFired = true;

                                playSound(55, 1, false, false);

                                setSpriteRect(1, 30, 0, 20);

                                Sprite.setSpriteOffset(bodySprite, 25, 1);

                                Sprite.startAnimationFull(faceSprite, 17, 30, faceAnimation, 20, 0);

                                // Firing moves to state 1, restarts its wait and resets the combo
                                // count; mode 11 also stops its timer.
                                shotCount += 1;
                                bonusTimer5++;
                                shotInterval = 0;
                                jGrounded = 1;

                                launchTimer = 0;

                                Sprite2.bounceCount = 0;

                                if (gameMode == 11) {
                                    timerRunning = false;
                                }

                                shotHintShown = false;
                            }
                        } else {
                            int colors;
                            // While idle in a one-player game, once freezeCounter reaches
                            // bonusCount4 and bonusStep is not -1, balls of a type below 7
                            // whose colour bit is missing from availableColors are replaced by
                            // chooseAction(). For example, colours 0b101 with currentBall 1 gives
                            // (1 << 1) & 5 == 0, so that ball is replaced. The old pair is saved
                            // first for command 48.
                            if ((freezeCounter >= bonusCount4) && (bonusStep != -1) && (playerCount != 2) && ((colors = Sprite2.getTypeBits()) > 0)) {
                                savedCurrentBall = currentBall;
                                savedNextBall = nextBall;
                                // replace balls whose colour is no longer on the board
                                if ((currentBall < 7) && (((1 << currentBall) & colors) == 0)) {
                                    showCursorA(chooseAction());
                                }
                                if ((nextBall < 7) && (((1 << nextBall) & colors) == 0)) {
                                    showCursorB(chooseAction());
                                }
                            }
                        }

                        break;
                    }
                    case 1:
                        readyToFire = false;

                        launchTimer += BaseCanvas.elapsedMillis;

                        // The ball is released on command 25 or after more than 3000 ms, and
                        // freezeCounter counts the releases.
                        if ((removeCommand(25)) || (launchTimer > 3000)) {
                            launchTimer = 0;
                            freezeCounter += 1;

                            Sprite2 ball;

                            // addBall may return null; the state still advances to 2 whether or
                            // not a ball was added.
                            if ((ball = Sprite2.spawn()) != null) {
                                // The start height is anchorZ while bumpTicks is positive.
                                // The velocity is cos and sin of aimAngle's integer part plus 512,
                                // scaled by launchSpeed. The type comes from currentBall, and flag
                                // 16 is added.
                                int cy = bumpTicks > 0 ? anchorZ : anchorY2;

                                ball.moveToTile(anchorX2, cy);
                                ball.velX = sin2((aimAngle >> 16) + 512);
                                ball.velY = cos2((aimAngle >> 16) + 512);
                                ball.velX *= launchSpeed;
                                ball.velY *= launchSpeed;
                                ball.updateFacing();
                                ball.type = currentBall;
                                ball.updateTile();
                                ball.extraFlags |= 16;
                                lastProjectile = ball;
                            }

                            jGrounded = 2;

                            // Two or more rapid shots set a 3000 ms cooldown, which blocks firing
                            // in state 0 until it runs out.
                            if (rapidShotCount >= 2) {
                                rapidShotCount = 0;
                                fireCooldown = 3000;
                            }
                            // Mode 11 records the level time and score at the moment of release.
                            if (gameMode == 11) {
                                shotTime = levelTimeMs;
                                shotScore = levelScore;
                            }
                        }
                        break;
                    case 2:
                        readyToFire = false;

                        // State 2 calls setupPanels exactly once before moving to state 3.
                        setupPanels();

                        jGrounded = 3;

                        break;
                    case 3:
                        readyToFire = false;

                        // State 3 returns to aiming at once outside tutorials, and in tutorial
                        // levels only after the swap animation ends.
                        if ((ilp != 0) || (!(swapTimer > 0))) {
                            jGrounded = 0;
                        }
                        break;
                    case 4:
                        readyToFire = false;

                        // Command 48 restores the balls saved before hint replacement and command
                        // 49 resumes aiming; both can be taken in the same tick.
                        if (removeCommand(48)) {
                            currentBall = savedCurrentBall;
                            Sprite.setAnimationMode(currentBallSprite, currentBall, 20);

                            nextBall = savedNextBall;
                            Sprite.setAnimationMode(nextBallSprite, nextBall, 20);
                        }

                        if (removeCommand(49)) {
                            jGrounded = 0;
                        }
                        break;
                    case 5:
                        readyToFire = false;

                        // Command 41 leaves the frozen state for the state saved in phaseB.
                        if (removeCommand(41))
                            jGrounded = phaseB;
                        break;
                    case 6:
                        readyToFire = false;
                        break;
                    default:
                        break;
                }

                if ((!gameBeat) && (screenId == 9)) {
                    shotInterval += BaseCanvas.elapsedMillis;
                }

                updateTrajectory();

                int k;

                if (screenId == 18) {
                    // When screenId is 18 the view scrolls 100 per second, so a 40 ms tick adds 4.
                    // The panels, rail, frame and cursor take k before it is clamped to the
                    // board's bottom (boardBottom), and only boardOffset keeps the clamped value.
                    k = boardOffset + BaseCanvas.elapsedMillis * 100 / 1000;

                    faceY = (faceBaseY + k);
                    bodyY = (bodyBaseY + k);
                    frameY = (frameBaseY + k);
                    anchorY2 = k;

                    if (k > boardBottom)
                        k = boardBottom;
                    boardOffset = k;
                }

                k = findFreeKeySlot();

                // Code 19, or rendering while no pause menu is open, opens the pause menu when
                // screenId is from 3 to 19. The select sound plays only if no sound is already
                // playing.
                if (((screenId >= 3) && (screenId < 20)) && ((k == 19) || ((BaseCanvas.rendering) && (!pauseMenuOpen)))) {
                    if (!isSoundPlaying()) {
                        playSound(48, 1, false, false);
                    }

                    goMainMenu();
                }
            } catch (Exception exception) {
            }
        if (event == 2) {
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());

            drawGame(false);
        }

        // On exit, the answer of a confirmed open dialog is stored in dialogResultSaved, and event
        // 0 replays it on return.
        if ((event == 4) && ((busy2) && (animRunning))) {
            animRunning = false;
            dialogShown = false;
            dialogResultSaved = true;

            transitionType = 0;
        }

        if (event == 4) {
            // centerY 2 opens the pause menu on screen 7 with its stored cursor at 0. Any other
            // value resumes on screen 13 and reopens a deferred dialog.
            if (centerY == 2) {
                pauseMenuOpen = true;
                menuSelections[2] = 0;
                handleEvent2(7);
            } else {
                pauseMenuOpen = false;
                SoundEngine.resume();

                handleEvent2(13);

                advancePending = false;

                if (dialogDeferred) {
                    busy2 = true;
                    dialogDeferred = false;
                }

                playSound(48, 1, false, false);
            }

            // When coming from screen 13 with screenId at 28 and no dialog open, levelIndex is
            // preset to 0 in modes 2 and 11 and to 1 otherwise.
            if ((previousScreenId == 13) && (screenId == 28) && (!busy2)) {
                if ((gameMode == 2) || (gameMode == 11)) {
                    levelIndex = 0;
                } else
                    levelIndex = 1;
            }
        }
    }

    /*
     * Runs two screens of the game canvas through runMenuScreen (tile layer 10) and runLevelScreen
     * (tile layer 11), each called with a phase code: 0 sets the screen up, 1 handles keys and timers
     * once per frame, 2 draws, 3 (menu only) stores the cursor, and 4 stops sounds and queues sound 0.
     * Both share static state: blockedMap marks open rows and slots, visitedCells and cellValues hold
     * per-slot progress, and currentRow carries the row picked on the menu to the level page. A screen
     * is left by setting cursorCol, transitionType and direction2 = -1 together.
     */
    /**
     * Compared on menu entry with 4, 23, 30 and 32 to decide whether sound 0 is requeued and the
     * 1500 ms sound deadline restarted.
     */


    private static boolean mainInitDone = false;

    private static boolean layoutReady = false;

    private static String[] textTable;











    private static int writePos;




    private static int rightMarker;

    private static int leftMarker;









    static long elapsedMs;




    private static int[] indexTable;


    private static byte[] dataBytes;

    private static short[] shortBuffer;





    private static int clientTimeOffset;


    private static short[][][] spriteCoordTable;





    private static int lastTimeMs;













    /**
     * A confirmed answer of an open popup is taken back and kept in dialogResultSaved, which the
     * pause menu replays on entry; then the menu cursor and menuSelections[2] are reset and event 7
     * is passed to handleEvent2.
     */
    private static void goMainMenu() {
        if (busy2 && animRunning) {
            animRunning = false;
            animating = false;
            dialogResultSaved = true;
            transitionType = 0;
        }

        selectedIndex = 0;
        levelLoaded2 = true;
        menuSelections[2] = 0;
        handleEvent2(7);
    }



    // ===== 等级选关页面 =====
    private static int highScoreSlot;


    /**
     * While false, confirm keys do not pick a level; cleared when the menu for a row with slots
     * 0–8 done opens, and set again by the next confirm press.
     */
    private static boolean bonusAutoTimer;

    private static boolean backPressed = false;

    /**
     * 关卡选择页面
     */
    private static void runLevelScreen(final int constId) {
        // Phase 0 starts the page at the first scroll position with the cursor on slot 0 and
        // counts the visit in entryCount; phase3 = 1 keeps input off until it becomes 0.
        if (constId == 0) {
            direction = 0;
            bonusAutoTimer = true;
            entryCount++;
            phase3 = 1;
            delayTicks = 0;
            needsRedraw2 = true;
            restoreTiles(11);
            if (!isSoundPlaying()) {
                isLocalPlayer = true;
            }

            if (flagO) {
                setMarkers(0, 1);
            } else {
                setMarkers(-1, -1);
            }

            highScoreSlot = 0;
            lastRank = -1;
            // lastTimeMs is drawn in the header as sum/30; a row sum of 12 shows as 12/30.
            lastTimeMs = rowSum(currentRow);
            isFirstRun = false;
            runCount = 0;
            bonusTimer6 = 300;
            direction2 = 1;
            timeWarning = 0;
            timeRemaining = 0;
            enemyScaleLevel = 0;
            resetGateTimers(11, 0, 0);
            isHardMode = false;
            // Runs before saveGame so that an unlock of slot 9 earned by the current sum is stored
            // with it.
            unlockBonusLevel(currentRow);
            // Clearing lastRow keeps the menu from showing its result panel on the next entry.
            lastRow = -1;
            saveGame();

            // Until flagO is set, isCoopMode stays true and blocks slot navigation, leaving only
            // the confirm handling further down that sets flagO.
            if (flagO) {
                isCoopMode = false;
            } else {
                isCoopMode = true;
            }
        }

        if (constId == 1) {
            // n is this frame's key code; codes are tested in pairs (2/14, 1/8, 3/10, 4/12), with
            // 18, 5 and 11 acting as confirm and 19 as back.
            int n = findFreeKeySlot();
            // Packs the cursor as slot*100 + direction so one compare detects any move; slot 3
            // gives 300, and the forward arrow (slot -1, direction 1) gives -99.
            selectedIndex_4 = highScoreSlot * 100 + direction;

            long l2;
            // Once more than 1000 ms have passed since serverTime, and only if entry found no
            // sound playing, sound 0 is queued once if not loaded; serverTime is refreshed at each
            // such check.
            if ((l2 = System.currentTimeMillis()) - serverTime > 1000L && isLocalPlayer) {
                if (!isSoundLoaded(0)) {
                    queueSound(0, 1);
                    isLocalPlayer = false;
                }
                serverTime = l2;
            }

            // On the first frame with input enabled, if slots 0–8 are open, slot 9 is locked and
            // slot 8 is visited, a menu opens (685, or 88 for row 4) and level picking waits for
            // bonusAutoTimer.
            if (phase3 == 0 && !isHardMode) {
                isHardMode = true;
                if (findFirstLockedSlot() == 9 && visitedCells[currentRow][8]) {
                    if (currentRow != 4) {
                        openMenuAt(685, 1, true, true, 80);
                    } else {
                        openMenuAt(88, 1, true, true, 80);
                    }

                    bonusAutoTimer = false;
                    busy2 = true;
                }
            } else if (flagO && lastRank == -1 && timeRemaining != timeWarning) {
                if (timeWarning > timeRemaining) {
                    timeRemaining = timeRemaining + BaseCanvas.elapsedMillis;
                    if (timeRemaining >= timeWarning) {
                        timeRemaining = timeWarning;
                        resetTimers(11);
                    }
                } else {
                    timeRemaining = timeRemaining - BaseCanvas.elapsedMillis;
                    if (timeRemaining <= timeWarning) {
                        timeRemaining = timeWarning;
                        resetTimers(11);
                    }
                }
            } else {
                // Slots 0–5 sit on the first page (timeWarning 0) and 6–9 on the second
                // (timeWarning 500); the key handling below keeps highScoreSlot inside the current
                // page and moves only onto open slots.
                if (phase3 == 0) {
                    if ((n == 2 || n == 14) && !isCoopMode) {
                        // From the forward arrow this key scrolls to the second page and places
                        // the cursor on its back arrow.
                        if (direction == 1) {
                            timeWarning += 500;
                            highScoreSlot = -1;
                            direction = -1;
                        } else if (direction == -1 && blockedMap[currentRow][6]) {
                            direction = 0;
                            highScoreSlot = 6;
                        } else if (highScoreSlot != 4 && highScoreSlot != 5 && (highScoreSlot >= 4 || blockedMap[currentRow][highScoreSlot + 2]) || timeWarning != 0) {
                            if (highScoreSlot >= 0 && highScoreSlot != 4 && highScoreSlot != 5 && highScoreSlot < 8 && direction == 0
                                    && blockedMap[currentRow][highScoreSlot + 2]) {
                                highScoreSlot += 2;
                            }
                        } else {
                            direction = 1;
                            highScoreSlot = -1;
                        }

                        // A changed packed cursor plays sound 47 and is stored, so holding still
                        // stays silent.
                        if (selectedIndex_4 != highScoreSlot * 100 + direction) {
                            playSfx(47);
                            selectedIndex_4 = highScoreSlot * 100 + direction;
                        }
                    }

                    // The opposite key: from the back arrow it scrolls back onto the forward
                    // arrow; from the forward arrow it returns to slot 4, else 2, else 0,
                    // whichever is open first.
                    if ((n == 1 || n == 8) && !isCoopMode) {
                        if (direction == -1) {
                            timeWarning -= 500;
                            highScoreSlot = -1;
                            direction = 1;
                        } else if (direction == 1) {
                            direction = 0;

                            if (blockedMap[currentRow][4]) {
                                highScoreSlot = 4;
                            } else if (blockedMap[currentRow][2]) {
                                highScoreSlot = 2;
                            } else {
                                highScoreSlot = 0;
                            }
                        } else if ((highScoreSlot != 6 && highScoreSlot != 7) || timeWarning != 500) {
                            if (highScoreSlot > 1) {
                                highScoreSlot -= 2;
                            }
                        } else {
                            direction = -1;
                            highScoreSlot = 0;
                        }

                        if (selectedIndex_4 != highScoreSlot * 100 + direction) {
                            playSfx(47);
                            selectedIndex_4 = highScoreSlot * 100 + direction;
                        }
                    }

                    // Single sideways steps keep to slots 0–5 on the first page and 6–9 on the
                    // second, and only apply while no arrow is selected and the target slot is
                    // open.
                    if ((n == 3 || n == 10) && ((timeWarning == 500 && highScoreSlot > 6) || (timeWarning == 0 && highScoreSlot > 0))
                            && blockedMap[currentRow][highScoreSlot - 1] && !isCoopMode && direction != 1 && direction != -1) {
                        highScoreSlot--;
                        if (selectedIndex_4 != highScoreSlot * 100 + direction) {
                            playSfx(47);
                            selectedIndex_4 = highScoreSlot * 100 + direction;
                        }
                    }

                    if ((n == 4 || n == 12) && ((timeWarning == 500 && highScoreSlot < 9) || (timeWarning == 0 && highScoreSlot < 5 && highScoreSlot < 5))
                            && blockedMap[currentRow][highScoreSlot + 1] && !isCoopMode && direction != 1 && direction != -1) {
                        highScoreSlot++;
                    }

                    if (selectedIndex_4 != highScoreSlot * 100 + direction) {
                        playSfx(47);
                        selectedIndex_4 = highScoreSlot * 100 + direction;
                    }

                    // Confirm on an arrow scrolls the page and flips which arrow is selected. On a
                    // slot, provided flagO and bonusAutoTimer are set, it records the slot in
                    // lastRank and levelIndex and starts a type-1 transition.
                    if (n == 18 || n == 5 || n == 11) {
                        if (direction == 1 || direction == -1) {
                            if (direction == 1) {
                                timeWarning += 500;
                                direction = -1;
                            } else {
                                timeWarning -= 500;
                                direction = 1;
                            }
                        } else {
                            if (flagO && bonusAutoTimer) {
                                lastRank = levelIndex = highScoreSlot;
                                transitionType = 1;
                                cursorRow = 12;
                                cursorCol = 4;
                                animFrameC = 3;
                                animFrameD = 13;
                                playSfx(48);
                                direction2 = -1;
                                playSfx(48);
                            }
                        }
                    }

                    // Once a level is picked, property 19 of its cells 22+slot and 32+slot is set
                    // to 1 on every update frame.
                    try {
                        if (lastRank != -1) {
                            setTile(11, 22 + lastRank, 19, 1);
                            setTile(11, 32 + lastRank, 19, 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        new StringBuffer().append("m_selectLevel = ").append(highScoreSlot);
                    }

                    if ((n = findFreeKeySlot()) != 18 && n != 5 && n != 11 && n == 19 && flagO) {
                        backPressed = true;
                        cursorCol = 15;
                        transitionType = 1;
                        direction2 = -1;
                        playSfx(49);
                    }

                    if (runCount > 0) {
                        runCount = runCount - BaseCanvas.elapsedMillis;
                    } else {
                        isFirstRun = false;
                    }
                    // Without flagO the 300 ms countdown runs; at 0 the draw phase shows the
                    // overlay with cell 44.
                    if (!flagO) {
                        bonusTimer6 = bonusTimer6 - BaseCanvas.elapsedMillis;
                    }

                    // A confirm before flagO is set makes it true, hides cell 44, releases
                    // navigation by clearing isCoopMode, and then calls clearKeys.
                    if ((n == 18 || n == 5 || n == 11) && !flagO) {
                        isCoopMode = false;
                        setTile(11, 44, 25, 0);
                        flagO = true;
                        setSelectionMarker(1);
                        BaseCanvas.clearKeys();
                        setMarkers(0, -1);
                    }

                    // Any confirm press re-enables level picking after the menu opened above
                    // cleared bonusAutoTimer.
                    if ((n == 18 || n == 5 || n == 11) && !bonusAutoTimer) {
                        bonusAutoTimer = true;
                    }
                }

            }
            // Layout runs on every update frame, even mid-scroll: slot positions follow
            // scrollOffset, and the getShake value is passed to resetGateTimers together with the
            // scroll.
            n = scrollOffset();
            drawLevelSlots(n);
            updateTiles(11);
            updateFade();
            enemyScaleLevel = getShake();
            resetGateTimers(11, enemyScaleLevel + n, 0);

            // Markers are shown only while no level is picked and navigation is enabled.
            if (lastRank == -1 && !isCoopMode) {
                if (flagO) {
                    setMarkers(0, 1);
                } else {
                    setMarkers(-1, 1);
                }
            } else {
                setMarkers(-1, -1);
            }
            updateSelectionArrows();
        }


        if (constId == 2) {
            // Draw phase: the static layer is painted into graphics once after entry at offset 0,
            // then the moving parts are overlaid each frame with the shake offset.
            int scrollOffset = scrollOffset();
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                drawTiles(11, true);
                if (phase3 != 0) {
                    processTiles(11, false, 0, 0);
                    drawLockedSlots();
                    drawItem(78 + currentRow, 11, 5, 0);
                    drawTextAt(new StringBuffer().append("").append(lastTimeMs).append("/").append(30).toString(), 11, 8, 0, 0);
                    drawSlotMarkers(scrollOffset);
                    drawBlank(0);
                }
                BaseCanvas.setGraphics(null);
            }

            if (phase3 == 0 || busy2 || transitionType == 2 || transitionType == 3) {
                drawBackground(BaseCanvas.currentGraphics);
                processTiles(11, false, enemyScaleLevel, 0);
                int n3;
                // Arrows are drawn only at a rest position (0 or 500). highScoreCount is set to 1
                // during a scroll and counts down per still frame, so an arrow first reappears on
                // the third still frame (1, then 0, then -1 draws).
                if (timeRemaining % 500 == 0) {
                    if (highScoreCount < 0) {
                        if (direction == 1) {
                            sprites[35].drawFrame(BaseCanvas.currentGraphics, 15, getSpriteCoord(11, 43, 2), getSpriteCoord(11, 43, 3), 0);
                        } else if (direction == -1) {
                            sprites[35].drawFrame(BaseCanvas.currentGraphics, 13, getSpriteCoord(11, 42, 2), getSpriteCoord(11, 42, 3), 0);
                        } else if (timeRemaining == 500) {
                            sprites[35].drawFrame(BaseCanvas.currentGraphics, 12, getSpriteCoord(11, 42, 2), getSpriteCoord(11, 42, 3), 0);
                        }
                    } else {
                        highScoreCount--;
                    }
                } else {
                    highScoreCount = 1;
                }
                drawLockedSlots();

                if (lastRank == -1) {
                    drawItem(78 + currentRow, 11, 5, enemyScaleLevel);
                }

                drawTextAt(new StringBuffer().append("").append(lastTimeMs).append("/").append(30).toString(), 11, 8, enemyScaleLevel, 0);
                drawSlotMarkers(enemyScaleLevel + scrollOffset);
                drawBlank(enemyScaleLevel);
                // Cursor frame 40 is placed at cell 32+slot, whose coordinates drawLevelSlots
                // refreshed in the update phase.
                n3 = getSpriteCoord(11, 32 + highScoreSlot, 2);
                int n2 = getSpriteCoord(11, 32 + highScoreSlot, 3);
                if (highScoreSlot != -1) {
                    sprites[14].drawFrame(BaseCanvas.currentGraphics, 40, n3, n2, 0);
                }

                // After the 300 ms countdown on a visit without flagO, cell 44 and sprite 35 are
                // drawn over a 0xFF2C84FC fill. Sound 23 plays only on the frame cell 44 turns
                // visible, because property 25 is set to 1 right after the check.
                if (!flagO && bonusTimer6 <= 0) {
                    fillBackground(0xFF2C84FC);
                    if (getSpriteCoord(11, 44, 25) == 0) {
                        playSfx(23);
                    }
                    setSelectionMarker(0);
                    setTile(11, 44, 25, 1);
                    drawCellOffset(11, 44, 0, 0);

                    sprites[35].drawFrame(BaseCanvas.currentGraphics, 0, getSpriteCoord(8, 1, 2), getSpriteCoord(8, 1, 3), 0, 0, 0);

                }
            }
        }

        if (constId == 4) {
            stopSounds();
            queueSound(0, 1);
        }
    }

    /** 查找第一个未解锁的关卡槽位 */
    private static int findFirstLockedSlot() {
        // Scans slots 0–9 of the current row and returns the first with a false blockedMap entry,
        // or -1 when all ten are open; open 0–8 with 9 closed gives 9.
        int n = -1;

        for (int i = 0; i < 10 && n == -1; i++) {
            if (!blockedMap[currentRow][i]) {
                n = i;
            }
        }
        return n;
    }

    private static int scrollOffset() {
        // Maps scroll time to pixels: 0 gives 0, 250 gives -80 and 500 gives -160, so one page is
        // 160 pixels wide; integer division truncates toward zero.
        return -(timeRemaining * 160 / 500);
    }


    /** 绘制被锁定遮罩的关卡槽位 */
    private static void drawLockedSlots() {
        // Slots with a false blockedMap entry get mask frame 41+slot at cell 22+slot's position,
        // so the mask tracks the scroll.
        for (int i = 0; i < 10; i++) {
            if (!blockedMap[currentRow][i]) {
                int x = getSpriteCoord(11, i + 22, 2);
                int y = getSpriteCoord(11, i + 22, 3);
                sprites[14].drawFrame(BaseCanvas.currentGraphics, i + 41, x, y, 0);
            }
        }
    }

    /**
     * Copies each slot's x and y, taken from tile 12+slot at scroll offset n, into cells 22+slot
     * and 32+slot. It then passes true to setFlag10 for cell 32+slot on visited slots and for cell
     * 22+slot on the rest; the draw phase reads these coordinates.
     */
    private static void drawLevelSlots(int n) {
        for (int i = 0; i < 10; i++) {
            getTileBounds(11, i + 12, 0, n, barRect);
            setTile(11, i + 22, 2, barRect[0]);
            setTile(11, i + 22, 3, barRect[1]);

            setTile(11, i + 32, 2, barRect[0]);
            setTile(11, i + 32, 3, barRect[1]);

            if (visitedCells[currentRow][i]) {
                setFlag10(11, i + 22, false);
                setFlag10(11, i + 32, true);
            } else {
                setFlag10(11, i + 22, true);
                setFlag10(11, i + 32, false);
            }
        }
    }

    /**
     * For each visited slot, draws frames 30–32 and then frames 1 through cellValues[row][slot] at
     * the slot's bounds; a value of 2 adds frames 1 and 2, and 0 adds none.
     */
    private static void drawSlotMarkers(final int n) {
        for (int i = 0; i < cellValues[currentRow].length; i++) {
            if (visitedCells[currentRow][i]) {
                final int n2 = cellValues[currentRow][i];
                getTileBounds(11, i + 12, 0, n, barRect);
                for (int j = 0; j < 3; j++) {
                    sprites[14].drawFrame(BaseCanvas.currentGraphics, j + 30, barRect[0], barRect[1], 0);
                }
                for (int k = 0; k < n2; k++) {
                    sprites[14].drawFrame(BaseCanvas.currentGraphics, k + 1, barRect[0], barRect[1], 0);
                }
            }
        }
    }

    private static void drawBlank(final int n) {
    }

    /**
     * Opens slot 9 of row n when slot 8 is open and visited and the row sum reaches a threshold
     * from getSpriteCoord(0x3F, 0x1A, 5), lowered by 5 except on row 4. A lookup of 25 needs 25 on
     * row 4 and 20 elsewhere; slot 9 is never closed here.
     */
    private static void unlockBonusLevel(final int n) {
        if (blockedMap[n][8] && visitedCells[n][8]) {
            if (!blockedMap[n][9]) {
                final int rowSum2 = rowSum(n);
                int n2;
                if (n == 4) {
                    n2 = getSpriteCoord(0x3F, 0x1A, 5);
                } else {
                    n2 = getSpriteCoord(0x3F, 0x1A, 5) - 5;
                }

                if (rowSum2 >= n2) {
                    blockedMap[n][9] = true;
                }
            }
        }
    }




    /**
     * Writes property 25 of both arrow cells 42 and 43 together.
     */
    private static void setSelectionMarker(final int n) {
        setTile(11, 42, 25, n);
        setTile(11, 43, 25, n);
    }

    /**
     * Arrow cells are enabled only at rest: 43 on the first page, 42 on the second, and neither
     * mid-scroll.
     */
    private static void updateSelectionArrows() {
        if (timeRemaining == 0) {
            setCellEnabled(11, 43, true);
            setCellEnabled(11, 42, false);
        } else if (timeRemaining == 500) {
            setCellEnabled(11, 43, false);
            setCellEnabled(11, 42, true);
        } else {
            setCellEnabled(11, 43, false);
            setCellEnabled(11, 42, false);
        }
    }



    /**
     * Frame countdown that delays the level-page arrows after a scroll, as traced in the draw
     * phase.
     */
    private static int highScoreCount;


    private static int lastRank;

    private static boolean isFirstRun;

    private static int runCount;

    private static int selectedIndex_4;

    private static int entryCount;

    /**
     * Milliseconds left, starting from 800, before a chosen menu entry opens the level page.
     */
    private static int selectDelay;

    /**
     * Current level-page scroll position, from 0 to 500, moved toward timeWarning each frame.
     */
    private static int timeRemaining;

    /**
     * Target page of the level page: 0 for slots 0–5, 500 for slots 6–9.
     */
    private static int timeWarning;

    private static boolean isHardMode;

    private static int enemyScaleLevel;

    /**
     * While true, level-page navigation keys are ignored.
     */
    private static boolean isCoopMode;

    private static boolean isLocalPlayer;

    private static long serverTime;

    /**
     * A 300 ms countdown from entry that runs only before the first confirm (flagO or mainInitDone
     * unset); at 0 the overlay is drawn.
     */
    /**
     * Milliseconds left before the intro hint is drawn; setup sets 300 and each update subtracts
     * BaseCanvas.elapsedMillis while the intro is up, so it may go negative.
     */
    private static int bonusTimer6;

    /**
     * Menu row entry 0–3 whose property 20 is 1, or -1; the draw phase adds cell 4+retryCounter on
     * top.
     */
    private static int retryCounter;

    /**
     * True while the menu shows the result panel for lastRow; directional keys are ignored until a
     * confirm clears it.
     */
    private static boolean isReconnecting;

    private static long reconnectDeadline;

    private static boolean isServerAlive;



    private static void runMenuScreen(final int n) {
        // Phase 0: the sound deadline restarts on first open or when coming from screen 23 or 30,
        // and sound 0 is requeued if nothing plays on first open or when coming from screen 23,
        // 30, 32 or 4.
        if (n == 0) {
            backPressed = false;
            phase3 = 1;
            delayTicks = 0;
            needsRedraw2 = true;
            direction2 = 1;
            isFirstRun = false;
            runCount = 0;
            if (!isSoundLoaded(0) && previousState == 4) {
                queueSound(0, 1);
            }

            if (!mainInitDone || previousState == 23 || previousState == 30) {
                isServerAlive = true;
                reconnectDeadline = System.currentTimeMillis();
            }

            if (!mainInitDone || previousState == 23 || previousState == 30 || previousState == 32 || previousState == 4) {
                if (!isSoundPlaying()) {
                    queueSound(0, 1);
                }
            }

            restoreTiles(10);
            drawMenuItems();
            selectDelay = 0;
            bonusTimer6 = 300;
            lastTimeMs = totalSum();
            isReconnecting = false;
            if (!mainInitDone) {
                setTile(10, 4, 9, 0);
                setMarkers(-1, -1);
            } else {
                setMarkers(0, -1);
            }

            // A lastRow other than -1 means the menu opens right after a row: isReconnecting shows
            // the result panel, highlights are cleared and startMain runs.
            if (lastRow != -1) {
                isReconnecting = true;
                setMenuHighlights(0);
                setMarkers(-1, -1);
                startMain();
            }

            // The cursor returns to that row's entry as lastRow - 1, so row 3 gives entry 2;
            // otherwise it starts on entry 0.
            if (mainInitDone) {
                if (lastRow != -1) {
                    selectedIndex = lastRow - 1;
                } else {
                    selectedIndex = 0;
                }
            } else {
                selectedIndex = 0;
            }

            setTile(10, 16, 25, 0);
            retryCounter = -1;

            int n2;
            for (n2 = 0; n2 < 4; ++n2) {
                setTile(10, n2 + 4, 20, 2);
            }

            setTile(10, 13, 20, 2);
            setTile(10, 14, 20, 2);
            if (isReconnecting) {
                setTile(10, 17, 17, 0);
            }
        }

        // Phase 3 stores the menu cursor in menuSelections[6] and saves once if canPlay is set.
        if (n == 3) {
            menuSelections[6] = selectedIndex;
            if (canPlay) {
                canPlay = false;
                saveGame();
            }
        }

        if (n == 1) {
            // 1500 ms after the deadline was reset, sound 0 is queued if not loaded; isServerAlive
            // makes this check happen once.
            if (isServerAlive && System.currentTimeMillis() - reconnectDeadline > 1500L) {
                if (!isSoundLoaded(0)) {
                    queueSound(0, 1);
                }
                isServerAlive = false;
            }
            int n2 = findFreeKeySlot();
            // Before mainInitDone, and while the result panel is up, these directional codes
            // return at once, skipping layout and animation for that frame.
            if (!mainInitDone || isReconnecting) {
                if (n2 == 1 || n2 == 8 || n2 == 3 || n2 == 10) {
                    return;
                }
            }

            // Confirm closes the result panel, forgets lastRow and restores the highlights and
            // markers.
            if (isReconnecting) {
                if (n2 == 18 || n2 == 5 || n2 == 11) {
                    lastRow = -1;
                    isReconnecting = false;
                    setMenuHighlights(1);
                    setTile(10, 17, 17, 1);
                    setMarkers(0, 1);
                }
            } else if (selectDelay > 0 && selectedIndex < 4) {
                selectDelay = selectDelay - BaseCanvas.elapsedMillis;
                if (selectDelay <= 0) {
                    selectDelay = 0;
                    if (currentRow == -1) {
                        currentRow = 0;
                    } else {
                        currentRow = mode;
                        cursorCol = 8;
                        transitionType = 1;
                        direction2 = -1;
                    }
                }
            } else if (phase3 == 0) {
                // A confirm starts a row only when layer 10's active tile value is 2 to 6. Entry 0
                // maps to row 0 and entry k>0 to row k+1 (entry 2 to row 3), so row 1 is never
                // chosen here.
                int n3 = findActiveTileValue(10);
                retryCounter = -1;
                if (mainInitDone && (n2 == 18 || n2 == 5 || n2 == 11) && n3 >= 2 && n3 <= 6) {
                    selectDelay = 800;
                    if (selectedIndex == 0) {
                        mode = currentRow = selectedIndex;
                        retryCounter = selectedIndex;
                    } else {
                        mode = currentRow = selectedIndex + 1;
                        retryCounter = selectedIndex;
                    }
                }

                int i;
                // Finds the entry whose property 20 is 1 and sets property 15 to 0 on it and 1 on
                // the other open entries; entry 0 is gated by blockedMap[0][0], entries 1–3 by
                // blockedMap[entry+1][0].
                for (i = 0; i < 4; ++i) {
                    if (getSpriteCoord(10, i + 4, 20) == 1) {
                        retryCounter = i;
                    }

                    if (i > 0 && blockedMap[i + 1][0]) {
                        setTile(10, i + 4, 15, i != retryCounter ? 1 : 0);
                    } else if (blockedMap[0][0]) {
                        setTile(10, 4, 15, retryCounter != 0 ? 1 : 0);
                    }
                }

                // Cell 8 gets 78 plus the entry's row, the numbering drawItem(78 + currentRow)
                // uses on the level page; entry 2 gives 81.
                if (selectedIndex < 4) {
                    setTile(10, 8, 17, 1);
                    if (selectedIndex > 0) {
                        setTile(10, 8, 16, 78 + selectedIndex + 1);
                    } else {
                        setTile(10, 8, 16, 78 + selectedIndex);
                    }
                } else {
                    setTile(10, 8, 17, 0);
                }

                // Back (code 19) after mainInitDone starts a type-1 transition with cursorCol 4,
                // unless cell 16's property 25 is non-zero.
                if (n2 != 18 && n2 != 5 && n2 != 11 && n2 == 19 && mainInitDone) {
                    if (getSpriteCoord(10, 16, 25) == 0) {
                        cursorRow = 12;
                        cursorCol = 4;
                        animFrameC = 2;
                        animFrameD = 6;
                        transitionType = 1;
                        direction2 = -1;
                        playSfx(49);
                    }
                    playSfx(49);
                }

                // Codes 5 and 11 on entries 6 and 5 start type-4 transitions with cursorCol 30 and
                // 23; code 18 starts a type-1 transition with cursorCol 32 on any entry.
                if (mainInitDone) {
                    if ((n2 == 5 || n2 == 11) && selectedIndex == 6) {
                        cursorCol = 30;
                        transitionType = 4;
                        direction2 = -1;
                        playSfx(48);
                    } else if ((n2 == 5 || n2 == 11) && selectedIndex == 5) {
                        cursorCol = 23;
                        transitionType = 4;
                        direction2 = -1;
                        playSfx(48);
                    } else if (n2 == 18) {
                        cursorCol = 32;
                        transitionType = 1;
                        direction2 = -1;
                        playSfx(48);
                    }
                }

                if (runCount > 0) {
                    runCount = runCount - BaseCanvas.elapsedMillis;
                } else {
                    isFirstRun = false;
                }
                if (!mainInitDone) {
                    bonusTimer6 = bonusTimer6 - BaseCanvas.elapsedMillis;
                }

                // A confirm here sets mainInitDone, hides cell 16, and refreshes the entry frames
                // and highlights.
                if (n2 == 18 || n2 == 5 || n2 == 11 && !mainInitDone) {
                    setTile(10, 16, 25, 0);
                    setTile(10, 4, 9, 3);
                    mainInitDone = true;
                    setMenuHighlights(1);
                    drawMenuItems();
                    playSfx(48);
                    setMarkers(0, -1);
                }
            }

            // While a returning row's entry is not highlighted, cell 4's property 19 is reset to
            // 6400, the low end of the swing set below.
            if (lastRow != -1 && getSpriteCoord(10, 4 + lastRow - 1, 20) == 0) {
                setTile(10, 4, 19, 6400);
            }

            // Property 20 is 2 on the selected row entry and 0 on the others; cells 14, 13 and 15
            // get 1 when entries 4, 5 and 6 are selected.
            for (int n3 = 0; n3 < 4; ++n3) {
                if (selectedIndex > -1 && selectedIndex < 4 && selectedIndex == n3) {
                    setTile(10, 4 + selectedIndex, 20, 2);
                } else {
                    setTile(10, n3 + 4, 20, 0);
                }
            }

            setTile(10, 13, 20, 0);
            setTile(10, 14, 20, 0);
            setTile(10, 15, 20, 0);
            if (selectedIndex == 4) {
                setTile(10, 14, 20, 1);
            } else if (selectedIndex == 5) {
                setTile(10, 13, 20, 1);
            }

            if (selectedIndex == 6 && !isReconnecting) {
                setTile(10, 15, 20, 1);
            }

            // Left does nothing on entries 4 and 5; the other keys are checked as usual
            if ((n2 == 1 || n2 == 8) && selectedIndex != 4 && selectedIndex != 5) {
                if (selectedIndex == 0) {
                    selectedIndex = 5;
                } else if (selectedIndex == 2) {
                    selectedIndex = 6;
                } else if (selectedIndex == 1) {
                    selectedIndex = 0;
                } else if (selectedIndex == 3) {
                    selectedIndex = 2;
                }
            } else if (n2 == 3 || n2 == 10) {
                if (selectedIndex == 3) {
                    selectedIndex = 1;
                } else if (selectedIndex == 2) {
                    selectedIndex = 0;
                } else if (selectedIndex == 6) {
                    selectedIndex = 5;
                }
            } else if (n2 == 2 || n2 == 14) {
                if (selectedIndex == 0 && blockedMap[2][0]) {
                    selectedIndex = 1;
                } else if (selectedIndex == 5) {
                    selectedIndex = 0;
                } else if (selectedIndex == 6 && blockedMap[3][0]) {
                    selectedIndex = 2;
                } else if (selectedIndex == 6 && !blockedMap[3][0]) {
                    selectedIndex = 0;
                } else if (selectedIndex == 2 && blockedMap[4][0]) {
                    selectedIndex = 3;
                }
            } else if (n2 == 4 || n2 == 12) {
                if (selectedIndex == 5) {
                    selectedIndex = 6;
                } else if (selectedIndex == 0 && blockedMap[3][0]) {
                    selectedIndex = 2;
                } else if (selectedIndex == 1 && blockedMap[4][0]) {
                    selectedIndex = 3;
                }
            } else if ((n2 == 18 || n2 == 5 || n2 == 11) && selectedIndex > -1 && selectedIndex < 4) {
                setTile(10, 4 + selectedIndex, 20, 2);
                playSfx(48);
            }

            advanceAnimations(10);
            updateFade();
            // The returning row's entry has property 19 swing with cos(frameCount*7) scaled by 320
            // around 6720, covering 6400 to 7040.
            if (lastRow != -1 && getSpriteCoord(10, 4 + lastRow - 1, 20) == 0) {
                int n3 = BaseCanvas.fromFixed(BaseCanvas.mulFixed(BaseCanvas.cos(BaseCanvas.frameCount * 7), BaseCanvas.toFixed(320)));
                setTile(10, 4 + lastRow - 1, 19, n3 + 6720);
            }
        }

        if (n == 2) {
            // The draw phase mirrors the level page: a one-time static repaint into graphics, then
            // per-frame overlays with the shake offset while phase3 is 0.
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                drawTiles(10, true);
                if (phase3 != 0) {
                    processTiles(10, false, 0, 0);
                    drawTextAt(new StringBuffer().append("").append(getText(bonusType)).toString(), 10, 3, 0, 0);
                }

                BaseCanvas.setGraphics(null);
            }


            final int shake = getShake();
            if (phase3 == 0) {
                drawBackground(BaseCanvas.currentGraphics);
                processTiles(10, false, shake, 0);
                int n3 = bonusType;
                drawTextAt(new StringBuffer().append("").append(getText(n3)).toString(), 10, 3, shake, 0);
                if (retryCounter >= 0 && retryCounter < 4) {
                    drawCellOffset(10, 4 + retryCounter, 0, 0);
                }

                drawBlank(shake);

                // Before mainInitDone and after the 300 ms countdown, cell 16 and sprite 35 are
                // drawn over a 0xFF2C84FC fill, and entry highlights are cleared.
                if (!mainInitDone && bonusTimer6 <= 0) {
                    fillBackground(0xFF2C84FC);
                    setMenuHighlights(0);
                    setTile(10, 16, 25, 1);
                    drawCellOffset(10, 16, 0, 0);

                    sprites[35].drawFrame(BaseCanvas.currentGraphics, 0, getSpriteCoord(8, 1, 2), getSpriteCoord(8, 1, 3), 0, 0, 0);

                }

                // Cell 14's property 15 follows the panel: drawResultPanel sets it to 0, and the
                // other branch sets it to 1.
                if (isReconnecting) {
                    drawResultPanel(shake);
                } else {
                    setTile(10, 14, 15, 1);
                    if (mainInitDone) {
                        setMarkers(0, -1);
                    }
                }
            }
        }





        if (n == 4) {
            stopSounds();
            queueSound(0, 1);
        }
    }

    private static void drawMenuItems() {
        // Rows 2–4 map to cells 5–7 (entries 1–3), which get frame 1 when the row's column-0 flag
        // is true and frame 0 otherwise.
        for (int i = 2; i < 5; ++i) {
            if (!blockedMap[i][0]) {
                setCellFrame(10, i + 5 - 2, 0);
            } else {
                setCellFrame(10, i + 5 - 2, 1);
            }
        }
    }

    /**
     * Draws the result panel at shake offset n, with item 78 + lastRow in the same numbering as
     * the menu entries.
     */
    private static void drawResultPanel(final int n) {
        setTile(10, 14, 15, 0);
        drawCell(10, 9, false, n, 0);
        drawEntry(10, 10, n, 0);
        drawItem(78 + lastRow, 10, 11, n);
        drawCellOffset(10, 12, 0, 0);
    }

    private static void setMenuHighlights(final int n) {
        // Cells 4–6, for rows 0–2, get property 25 = 1 only when n is 1 and the row is open; cells
        // 13 and 14 take n, and cell 15 takes n only while the result panel is up and 0 otherwise.
        for (int i = 0; i < 3; ++i) {
            setTile(10, i + 4, 25, (n == 1 && blockedMap[i][0])? 1 : 0);
        }

        setTile(10, 13, 25, n);
        setTile(10, 14, 25, n);
        if (!isReconnecting) {
            setTile(10, 15, 25, 0);
            return;
        }
        setTile(10, 15, 25, n);
    }

    /**
     * Snapshot of cursorCol3 and cursorRow3 (with prevRow) taken at level setup; back restores
     * them and confirm needs at least one selector to differ.
     */
    private static int lastHeartbeat;
    private static int prevRow;
    /**
     * On the level screen, 0 makes left and right move cursorCol3 and 1 makes them move
     * cursorRow3.
     */
    private static int maxPlayers;
    private static int lobbyState;
    /**
     * Set when a confirm menu is opened and cleared once its result is handled, so one result is
     * acted on only once.
     */
    private static boolean actionPending;

    // event 0 sets the screen up, 1 updates it, 2 paints it
    private static void updateMainMenu2(int event) {
        if (event == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            restoreTiles(12);
            setMarkers(0, 1);
            lastTimeMs = totalSum();
            // Guards the highlight loop and the key branches below, which only handle 0, 1 and 2.
            if (selectedIndex < 0 || selectedIndex > 2)
                selectedIndex = 0;
        }
        if (event == 1) {
            // Keys are ignored until phase3 drops to 0; setup always leaves it at 1.
            if (phase3 == 0) {
                updateTiles(12);
                int key = findFreeKeySlot();
                // Items sit on tiles 3, 5 and 7 (3 + 2*i); field 20 is set to 1 on the chosen one
                // and 0 on the others each update.
                for (int i = 0; i < 3; i++) {
                    if (selectedIndex != i)
                        setTile(12, 3 + (i << 1), 20, 0);
                    else
                        setTile(12, 3 + 2 * selectedIndex, 20, 1);
                }
                // Back requests target 15 and plays a different sound from confirm.
                if (key == 19) {
                    cursorCol = 15;
                    transitionType = 4;
                    direction2 = -1;
                    playSound(49, 1, false, false);
                } else if ((key == 2) || (key == 14) || (key == 1) || (key == 8)) {
                    // This key group maps 1 to 0, 0 to 1 and 2 to 1, so it never reaches item 2.
                    if (selectedIndex == 1)
                        selectedIndex = 0;
                    else if (selectedIndex == 0)
                        selectedIndex = 1;
                    else if (selectedIndex == 2)
                        selectedIndex = 1;
                    playSound(47, 1, false, false);
                } else if ((key == 3) || (key == 4) || (key == 10) || (key == 12)) {
                    // This group swaps 0 and 2 and leaves 1 alone; with the group above, any item
                    // reaches any other within two presses, e.g. 1 to 0 to 2.
                    if (selectedIndex == 0)
                        selectedIndex = 2;
                    else if (selectedIndex == 2)
                        selectedIndex = 0;
                    playSound(47, 1, false, false);
                } else if ((key == 18) || (key == 5) || (key == 11)) {
                    // Confirm maps items 0, 1 and 2 to targets 24, 25 and 26.
                    if (selectedIndex == 0) {
                        cursorCol = 24;
                        transitionType = 4;
                        direction2 = -1;
                    } else if (selectedIndex == 1) {
                        cursorCol = 25;
                        transitionType = 4;
                        direction2 = -1;
                    } else if (selectedIndex == 2) {
                        cursorCol = 26;
                        transitionType = 4;
                        direction2 = -1;
                    }
                    playSound(48, 1, false, false);
                }
            }
            // Runs on every update, including while phase3 is non-zero and input is ignored.
            updateFade();
        }
        if (event == 2) {
            // The full redraw happens once per setup: a pass with true, then a pass with false
            // only while phase3 is non-zero, because once phase3 is 0 the false pass is drawn
            // every frame below with the shake offset.
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                processTiles(12, true, 0, 0);
                if (phase3 != 0)
                    processTiles(12, false, 0, 0);
                // Resets the target so the per-frame drawing goes to BaseCanvas.currentGraphics.
                BaseCanvas.setGraphics(null);
            }
            // Passed as the x offset of the tile pass, so the whole layer moves sideways by it.
            int shake = getShake();
            if (phase3 == 0) {
                drawBackground(BaseCanvas.currentGraphics);
                processTiles(12, false, shake, 0);
            }
        }
    }

    /**
     * Setup reads flagP, so event 3 changes setup only when it arrives before event 0; without
     * flagP the screen offers two values per selector and no back or confirm menu.
     */
    private static void updateLevelSelect(int event) {
        if (event == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            restoreTiles(13);
            lastTimeMs = totalSum();
            // Snapshot of the entry values; back copies them back and the flagP confirm requires a
            // change from them.
            lastHeartbeat = cursorCol3;
            prevRow = cursorRow3;
            setFlag10(13, 4 + cursorCol3, true);
            setFlag10(13, 18 + cursorRow3, true);
            currentEnemy = 0;
            maxPlayers = 0;
            // Arrow cells 9, 10, 23 and 24 start hidden; the switch in the update shows the pair
            // for the active selector.
            setCellFrame(13, 33, 0);
            setCellVisible(13, 23, false);
            setCellVisible(13, 24, false);
            setCellVisible(13, 9, false);
            setCellVisible(13, 10, false);
            // Must run after the snapshot and flag setup above, since it reads both selectors,
            // cellOpen and flagP.
            refreshLevelCells();
            if (flagP) {
                setMarkers(0, 1);
                setTile(8, transitionLastStateID, 15, 0);
            } else setMarkers(-1, 1);
            actionPending = false;
        }
        if (event == 3) {
            flagP = true;
            maxPlayers = 0;
        }
        if (event == 1) {
            if (phase3 == 0) {
                // Result of the confirm menu: animRunning stores both selectors in cursorRow2 and
                // cursorCol2, saves and leaves, while hasShield only calls setMarkers again.
                if (advancePending) {
                    if (actionPending) {
                        advancePending = false;
                        if (animRunning) {
                            cursorRow2 = cursorCol3;
                            cursorCol2 = cursorRow3;
                            saveGame();
                            selectNextState();
                        } else if (hasShield)
                            setMarkers(0, 1);
                        // All three flags are cleared whatever the result, so the next menu starts
                        // clean.
                        actionPending = false;
                        animRunning = false;
                        hasShield = false;
                    }
                }
                // Read before updateTiles so it reflects the state before this update's tile
                // changes.
                short coord = getSpriteCoord(13, 33, 15);
                updateTiles(13);
                int key = findFreeKeySlot();
                // Example: with flagP false, limit 2, so a selector at 1 moved right wraps to 0.
                int limit = 4;
                if (!flagP)
                    limit = 2;
                // Field 20 on the four arrow tiles is cleared every update and set to 1 only on
                // the arrow whose key was pressed this update.
                setTile(13, 10, 20, 0);
                setTile(13, 9, 20, 0);
                setTile(13, 23, 20, 0);
                setTile(13, 24, 20, 0);
                if (key == 19) {
                    if (flagP) {
                        // Back exists only with flagP and throws away any edits by restoring the
                        // snapshot.
                        cursorCol3 = lastHeartbeat;
                        cursorRow3 = prevRow;
                        selectNextState();
                        playSound(49, 1, false, false);
                    }
                } else if ((key == 18) || (key == 5) || (key == 11)) {
                    if (flagP) {
                        // The menu opens only if both chosen entries are open and at least one
                        // differs from the snapshot; otherwise confirm is silent.
                        if (cellOpen[cursorCol3] && cellOpen[cursorRow3] && ((cursorCol3 != lastHeartbeat) || (cursorRow3 != prevRow))) {
                            advancePending = false;
                            delayTicks = 200L;
                            openMenuFull(629, 1, true, false, 80, -1, -1);
                            busy2 = true;
                            actionPending = true;
                            playSound(48, 1, false, false);
                        }
                    } else {
                        // Without flagP confirm saves and leaves at once, with no menu.
                        cursorRow2 = cursorCol3;
                        cursorCol2 = cursorRow3;
                        saveGame();
                        selectNextState();
                    }
                } else if ((key == 1) || (key == 8))
                {
                    // Only 0 and 1 are used, so both this key group and the next simply toggle
                    // between them.
                    maxPlayers--;
                    if (maxPlayers < 0)
                        maxPlayers = 1;
                    playSound(47, 1, false, false);
                } else if ((key == 2) || (key == 14))
                {
                    maxPlayers++;
                    if (maxPlayers > 1)
                        maxPlayers = 0;
                    playSound(47, 1, false, false);
                }

                // Moving one selector onto the other pushes the other one step the same way, so
                // two distinct values stay distinct; example with limit 4: cursorCol3 3,
                // cursorRow3 0, right gives cursorCol3 4, wrapped to 0, equal to cursorRow3, which
                // moves to 1.
                switch (maxPlayers)
                {
                    case 0:
                        setCellVisible(13, 23, false);
                        setCellVisible(13, 24, false);
                        setCellVisible(13, 9, true);
                        setCellVisible(13, 10, true);
                        if ((key == 12) || (key == 4)) {
                            // The old value's flag and field 16 are cleared before moving;
                            // refreshLevelCells after the switch sets them for the new value.
                            setFlag10(13, 4 + cursorCol3, false);
                            setTile(13, 11 + cursorCol3, 16, -1);
                            cursorCol3--;
                            if (cursorCol3 < 0)
                                cursorCol3 = limit - 1;
                            if (cursorCol3 == cursorRow3) {
                                setFlag10(13, 18 + cursorRow3, false);
                                setTile(13, 25 + cursorRow3, 16, -1);
                                cursorRow3--;
                                if (cursorRow3 < 0)
                                    cursorRow3 = limit - 1;
                            }
                            // Reset on every move.
                            currentEnemy = 0;
                            setTile(13, 10, 20, 1);
                            playSound(47, 1, false, false);
                        } else if ((key == 10) || (key == 3)) {
                            setFlag10(13, 4 + cursorCol3, false);
                            setTile(13, 11 + cursorCol3, 16, -1);
                            cursorCol3++;
                            if (cursorCol3 >= limit)
                                cursorCol3 = 0;
                            if (cursorCol3 == cursorRow3) {
                                setFlag10(13, 18 + cursorRow3, false);
                                setTile(13, 25 + cursorRow3, 16, -1);
                                cursorRow3++;
                                if (cursorRow3 >= limit)
                                    cursorRow3 = 0;
                            }
                            currentEnemy = 0;
                            setTile(13, 9, 20, 1);
                            playSound(47, 1, false, false);
                        }
                        refreshLevelCells();
                        break;
                    case 1:
                        setCellVisible(13, 9, false);
                        setCellVisible(13, 10, false);
                        setCellVisible(13, 23, true);
                        setCellVisible(13, 24, true);
                        if ((key == 12) || (key == 4)) {
                            setFlag10(13, 18 + cursorRow3, false);
                            setTile(13, 25 + cursorRow3, 16, -1);
                            cursorRow3--;
                            if (cursorRow3 < 0)
                                cursorRow3 = limit - 1;
                            // Mirror of the case above with the selectors swapped: cursorRow3
                            // moves and cursorCol3 is pushed on a collision.
                            if (cursorRow3 == cursorCol3) {
                                setFlag10(13, 4 + cursorCol3, false);
                                setTile(13, 11 + cursorCol3, 16, -1);
                                cursorCol3--;
                                if (cursorCol3 < 0)
                                    cursorCol3 = limit - 1;
                            }
                            currentEnemy = 0;
                            setTile(13, 24, 20, 1);
                            playSound(47, 1, false, false);
                        } else if ((key == 10) || (key == 3)) {
                            setFlag10(13, 18 + cursorRow3, false);
                            setTile(13, 25 + cursorRow3, 16, -1);
                            cursorRow3++;
                            if (cursorRow3 >= limit)
                                cursorRow3 = 0;
                            if (cursorRow3 == cursorCol3) {
                                setFlag10(13, 4 + cursorCol3, false);
                                setTile(13, 11 + cursorCol3, 16, -1);
                                cursorCol3++;
                                if (cursorCol3 >= limit)
                                    cursorCol3 = 0;
                            }
                            currentEnemy = 0;
                            setTile(13, 23, 20, 1);
                            playSound(47, 1, false, false);
                        }
                        refreshLevelCells();
                        break;
                }


                // Resets frame 0 on cell 33, which the paint draws only while its coordinate value
                // is 1.
                if ((key == 18) || (key == 5) || ((key == 11) && (coord == 1)))
                    setCellFrame(13, 33, 0);
            }
            updateFade();
        }
        if (event == 2) {
            short coord = getSpriteCoord(13, 33, 15);
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                processTiles(13, true, 0, 0);
                if (phase3 != 0)
                    processTiles(13, false, 0, 0);
                BaseCanvas.setGraphics(null);
            }
            int shake = getShake();
            if (phase3 == 0) {
                drawBackground(BaseCanvas.currentGraphics);
                processTiles(13, false, shake, 0);
                if (cellOpen[cursorCol3] && !busy2) {
                    // The caption slot is the value read from cell 32 plus cursorCol3, so each
                    // selector value shows its own string: base 400 with cursorCol3 2 gives slot
                    // 402.
                    int index = getSpriteCoord(13, 32, 16) + cursorCol3;
                    // Wrapped to 120 pixels, then an icon and the text are drawn centred
                    // horizontally at y 120 with anchor 3.
                    caption = sprites[4].wrapText(BaseCanvas.getSlotString(index), 120);
                    sprites[4].measureText(caption);
                    drawIcon(BaseCanvas.getScreenWidth() >> 1, 120, 5);
                    sprites[fontIndex].drawString(BaseCanvas.currentGraphics, caption, BaseCanvas.getScreenWidth() >> 1, 120, 3);
                }
                if (coord == 1)
                    drawCellOffset(13, 33, 0, 0);
            }
        }
    }

    /**
     * Syncs both selectors' cells with cellOpen: a locked entry sets the lock flag (8 or 22) and
     * field 17 to 1, an open one clears them and gives field 16 the value 170 plus the entry
     * index.
     */
    private static void refreshLevelCells() {
        if (!cellOpen[cursorCol3]) {
            setFlag10(13, 8, true);
            setTile(13, 15, 17, 1);
        } else {
            setFlag10(13, 8, false);
            setTile(13, 15, 17, 0);
            setFlag10(13, 4 + cursorCol3, true);
            // 170 + cursorCol3 gives each entry its own value, e.g. entry 3 gets 173.
            setTile(13, 11 + cursorCol3, 16, 170 + cursorCol3);
        }
        if (!cellOpen[cursorRow3]) {
            setFlag10(13, 22, true);
            setTile(13, 29, 17, 1);
        } else {
            setFlag10(13, 22, false);
            setTile(13, 29, 17, 0);
            setFlag10(13, 18 + cursorRow3, true);
            setTile(13, 25 + cursorRow3, 16, 170 + cursorRow3);
        }
        // Without flagP the marker and tile 8 updates below are skipped.
        if (!flagP)
            return;
        // Same test as the confirm condition, so field 15 on tile 8 is 1 exactly when confirm
        // would open the menu.
        if (cellOpen[cursorCol3] && cellOpen[cursorRow3] && ((cursorCol3 != lastHeartbeat) || (cursorRow3 != prevRow))) {
            setMarkers(0, 1);
            setTile(7, transitionStateID, 15, 1);
            setTile(8, transitionLastStateID, 15, 1);
        } else {
            setTile(7, transitionStateID, 15, 1);
            setTile(8, transitionLastStateID, 15, 0);
        }
        if (!flagP)
        setMarkers(-1, 1);
    }

    /**
     * Chooses the exit target from canPlay, 15 when set and 23 otherwise, with the same transition
     * values as every other exit.
     */
    private static void selectNextState() {
    if (canPlay) {
        cursorCol = 15;
        transitionType = 4;
        direction2 = -1;
    } else {
        cursorCol = 23;
        transitionType = 4;
        direction2 = -1;
    }
    }

    private static void updateTierSelect(int event) {
        if (event == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            restoreTiles(14);
            lastTimeMs = totalSum();
            // Both copies start from cursorSlot, so confirm stays inactive until clearCount is
            // moved off the entry value.
            clearCount = cursorSlot;
            lobbyState = cursorSlot;
            // 300 ms before the intro hint appears.
            bonusTimer6 = 300;
            setFlag10(14, 4 + clearCount, true);
            setTile(14, 11, 16, 175 + clearCount);
            setTile(14, 11, 17, 1);
             // Value 0 hides the second cell by setting its field 17 to 0; values 1 to 3 each set
             // its field 16 to a fixed value and show it.
             if (clearCount > 0) {
                if (clearCount == 1)
                    setTile(14, 12, 16, 488);
                else if (clearCount == 2)
                    setTile(14, 12, 16, 486);
                else if (clearCount == 3)
                    setTile(14, 12, 16, 487);
                setTile(14, 12, 17, 1);
            } else
                setTile(14, 12, 17, 0);
            // While the intro is pending, field 25 of every tile found with findSpecialTiles(14,
            // 312) is set to 0; dismissing the intro sets them back to 1.
            if (!firstFrame) {
                short[] specials = findSpecialTiles(14, 312);
                for (int i = 0; i < specials.length; i++)
                    setTile(14, specials[i], 25, 0);
            }
            setTile(14, 14, 25, 0);
            actionPending = false;
            refreshTierCells();
            setMarkers(0, 1);
        }
        if (event == 3)
            firstFrame = true;
        if (event == 1) {
            if (phase3 == 0) {
                // Accepting stores clearCount in cursorSlot and saves while requesting target 23;
                // a refusal with hasShield only redraws the tier cells.
                if (advancePending) {
                    if (actionPending) {
                        advancePending = false;
                        if (animRunning) {
                            cursorCol = 23;
                            transitionType = 4;
                            direction2 = -1;
                            cursorSlot = clearCount;
                            saveGame();
                        } else if (hasShield)
                            refreshTierCells();
                        actionPending = false;
                        animRunning = false;
                        hasShield = false;
                    }
                }
                updateTiles(14);
                // Bucket 1 is updated every update but drawn only once the intro is gone or while
                // its timer has not run out.
                Sprite.updateBucket(1);
                int key = findFreeKeySlot();
                setTile(14, 9, 20, 0);
                setTile(14, 10, 20, 0);
                // Back needs the intro dismissed and no confirm menu pending, and restores the
                // entry value before leaving.
                if ((key == 19) && !busy2 && !actionPending && firstFrame) {
                    clearCount = lobbyState;
                    cursorCol = 23;
                    transitionType = 4;
                    direction2 = -1;
                    playSound(49, 1, false, false);
                } else if (((key == 18) || (key == 5) || (key == 11)) && !busy2 && !actionPending && flagsM[clearCount] && (clearCount != lobbyState)) {
                    // Reached only when the new value is unlocked in flagsM and differs from the
                    // entry value.
                    advancePending = false;
                    delayTicks = 200L;
                    openMenuFull(630, 1, true, false, 80, -1, -1);
                    busy2 = true;
                    actionPending = true;
                }
                if (firstFrame) {
                    // Keys 4 and 12 raise the value and 3 and 10 lower it, wrapping within 0 to 3,
                    // e.g. 3 raised gives 0.
                    if ((key == 4) || (key == 12)) {
                        setTile(14, 10, 20, 1);
                        // Clears the old value's flag; refreshTierCells below sets the new one if
                        // it is unlocked.
                        setFlag10(14, 4 + clearCount, false);
                        clearCount++;
                        if (clearCount >= 4)
                            clearCount = 0;
                        playSound(47, 1, false, false);
                    } else if ((key == 3) || (key == 10)) {
                        setTile(14, 9, 20, 1);
                        setFlag10(14, 4 + clearCount, false);
                        clearCount--;
                        if (clearCount < 0)
                            clearCount = 3;
                        playSound(47, 1, false, false);
                    }
                    refreshTierCells();
                }
                // The timer runs only while the intro is up, so it stops once confirm dismisses
                // it.
                if (!firstFrame)
                    bonusTimer6 -= BaseCanvas.elapsedMillis;
                // The first confirm only dismisses the intro; because firstFrame is false, the
                // arrow and back handling above did not run this update.
                if (((key == 18) || (key == 5) || (key == 11)) && !firstFrame) {
                    setCellFrame(14, 14, 0);
                    firstFrame = true;
                    refreshTierCells();
                    short[] specials = findSpecialTiles(14, 312);
                    for (int i = 0; i < specials.length; i++)
                        setTile(14, specials[i], 25, 1);
                    setTile(14, 14, 25, 0);
                    playSound(48, 1, false, false);
                }
            }
            updateFade();
        }
        if (event == 2) {
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                processTiles(14, true, 0, 0);
                if (phase3 != 0)
                    processTiles(14, false, 0, 0);
                BaseCanvas.setGraphics(null);
            }
            int shake = getShake();
            if (phase3 == 0) {
                drawBackground(BaseCanvas.currentGraphics);
                processTiles(14, false, shake, 0);
                // After 300 ms without a dismissal the hint cell and frame 0 of sprite 35 are
                // drawn instead of bucket 1.
                if (!firstFrame && (bonusTimer6 <= 0)) {
                    setCellFrame(14, 14, 1);
                    drawCellOffset(14, 14, 0, 0);
                    sprites[35].drawFrame(BaseCanvas.currentGraphics, 0, getSpriteCoord(8, 1, 2), getSpriteCoord(8, 1, 3), 0, 0, 0);
                } else {
                    Sprite.drawBucket(1);
                }
            }
        }
    }

    private static void refreshTierCells() {
        // An unlocked value clears lock flag 8 and sets its own flag at 4 + clearCount; a locked
        // one sets flag 8 and frame 1 on tile transitionStateID of layout 7.
        if (flagsM[clearCount]) {
            setFlag10(14, 8, false);
            setFlag10(14, 4 + clearCount, true);
        } else {
            setFlag10(14, 8, true);
            setCellFrame(7, transitionStateID, 1);
        }
        setTile(14, 11, 16, 175 + clearCount);
        setTile(14, 11, 17, 1);
        if (clearCount > 0) {
            if (clearCount == 1)
                setTile(14, 12, 16, 488);
            else if (clearCount == 2)
                setTile(14, 12, 16, 486);
            else if (clearCount == 3)
                setTile(14, 12, 16, 487);
            setTile(14, 12, 17, 1);
        } else
            setTile(14, 12, 17, 0);
        setTile(14, 11, 16, 175 + clearCount);
        // -1 in transitionLastStateID means no tile to update; otherwise field 15 on that tile is 1
        // only when confirm would open the menu.
        if (transitionLastStateID != -1)
            if (flagsM[clearCount] && (clearCount != lobbyState)) {
                setTile(8, transitionLastStateID, 6, 8);
                setTile(8, transitionLastStateID, 7, 8);
                setTile(8, transitionLastStateID, 15, 1);
            } else
                setTile(8, transitionLastStateID, 15, 0);
        setTile(7, transitionStateID, 6, 17);
        setTile(7, transitionStateID, 7, 18);
    }

    private static void updateOptions(int event) {
        if (event == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            // Set to 1 only here.
            stateTime = 1;
            restoreTiles(15);
            // bonusDone chooses the first setMarkers argument, 0 once the intro has been dismissed
            // and -1 before.
            if (bonusDone)
                setMarkers(0, -1);
            else
                setMarkers(-1, -1);
            lastTimeMs = totalSum();
            // Brings a stored idleTime back within 0 to 17 before it is used to index achieved.
            idleTime = wrapIndex(idleTime, 0, 17);
            bonusTimer6 = 300;
            // Runs before the paint reads achieved.
            checkAchievements();
            if (!bonusDone) {
                short[] specials = findSpecialTiles(15, 312);
                for (int i = 0; i < specials.length; i++)
                    setTile(15, specials[i], 25, 0);
                setTile(15, 24, 25, 1);
            }
        }
        if (event == 3)
            bonusDone = true;
        if (event == 1) {
            if (phase3 == 0) {
                updateTiles(15);
                int key = findFreeKeySlot();
                setTile(15, 3, 20, 0);
                setTile(15, 4, 20, 0);
                // Back works only after the intro has been dismissed.
                if ((key == 19) && bonusDone) {
                    cursorCol = 23;
                    transitionType = 4;
                    direction2 = -1;
                    playSound(49, 1, false, false);
                }
                if (bonusDone) {
                    // Each press moves the first visible row by one with wrap-around, sets field
                    // 20 on the pressed arrow tile and shows the cell on the other side.
                    if ((key == 2) || (key == 14)) {
                        setTile(15, 4, 20, 1);
                        idleTime++;
                        idleTime = wrapIndex(idleTime, 0, 17);
                        setCellVisible(15, 3, true);
                        playSound(47, 1, false, false);
                    } else if ((key == 1) || (key == 8)) {
                        setTile(15, 3, 20, 1);
                        idleTime--;
                        idleTime = wrapIndex(idleTime, 0, 17);
                        setCellVisible(15, 4, true);
                        playSound(47, 1, false, false);
                    }
                }
                // The timer runs only while the intro is up.
                if (!bonusDone)
                    bonusTimer6 -= BaseCanvas.elapsedMillis;
                // The first confirm dismisses the intro, restores field 25 on the special tiles
                // and hides tile 24.
                if (((key == 18) || (key == 5) || (key == 11)) && !bonusDone) {
                    setCellFrame(15, 24, 0);
                    bonusDone = true;
                    setMarkers(0, -1);
                    short[] specials = findSpecialTiles(15, 312);
                    for (int i = 0; i < specials.length; i++)
                        setTile(15, specials[i], 25, 1);
                    setTile(15, 24, 25, 0);
                    playSound(48, 1, false, false);
                }
            }
            updateFade();
        }
        if (event == 2) {
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                processTiles(15, true, 0, 0);
                if (phase3 != 0)
                    processTiles(15, false, 0, 0);
                BaseCanvas.setGraphics(null);
            }
            int shake = getShake();
            if (phase3 == 0) {
                drawBackground(BaseCanvas.currentGraphics);
                processTiles(15, false, shake, 0);
                // Three rows show values idleTime, idleTime+1 and idleTime+2, each wrapped, so
                // with idleTime at the top the rows wrap back to the start.
                for (int i = 0; i < 3; i++) {
                    // Every row is drawn with the same shake offset as the tile layer.
                    int tileValue = wrapIndex(idleTime + i, 0, 17);
                    if (achieved[tileValue]) {
                        drawCell(15, i + 5, false, shake, 0);
                        // Two strings per value, from bases 293 and 318 plus an offset that grows
                        // by group: value 0 uses 293 and 318, value 2 uses 296 and 321, value 4
                        // uses 301 and 326, value 9 uses 307 and 332, value 14 uses 313 and 338.
                        if (tileValue == 0) {
                            // For achieved rows, values 0 to 3 put their text on cells i+8 and
                            // i+11, while higher values use cells i+17 and i+20.
                            drawTextAt(BaseCanvas.getSlotString(293), 15, i + 8, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(318), 15, i + 11, shake, 0);
                        } else if ((tileValue > 0) && (tileValue < 4)) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 294), 15, i + 8, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 319), 15, i + 11, shake, 0);
                        } else if ((tileValue >= 4) && (tileValue < 9)) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 297), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 322), 15, i + 20, shake, 0);
                        } else if ((tileValue >= 9) && (tileValue < 14)) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 298), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 323), 15, i + 20, shake, 0);
                        } else if (tileValue >= 14) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 299), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 324), 15, i + 20, shake, 0);
                        }
                    } else {
                        // Rows not yet achieved use cell i+14 and always put their text on cells
                        // i+17 and i+20, with the same string numbering as above.
                        drawCell(15, i + 14, false, shake, 0);
                        if (tileValue == 0) {
                            drawTextAt(BaseCanvas.getSlotString(293), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(318), 15, i + 20, shake, 0);
                        } else if ((tileValue > 0) && (tileValue < 4)) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 294), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 319), 15, i + 20, shake, 0);
                        } else if ((tileValue >= 4) && (tileValue < 9)) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 297), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 322), 15, i + 20, shake, 0);
                        } else if ((tileValue >= 9) && (tileValue < 14)) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 298), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 323), 15, i + 20, shake, 0);
                        } else if (tileValue >= 14) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 299), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 324), 15, i + 20, shake, 0);
                        }
                    }
                }
                // After 300 ms without a dismissal the hint cell and frame 0 of sprite 35 are
                // drawn over the list.
                if (!bonusDone && (bonusTimer6 <= 0)) {
                    setCellFrame(15, 24, 1);
                    drawCellOffset(15, 24, 0, 0);
                    sprites[35].drawFrame(BaseCanvas.currentGraphics, 0, getSpriteCoord(8, 1, 2), getSpriteCoord(8, 1, 3), 0, 0, 0);
                }
            }
        }
    }

    /**
     * Screen built on Hud: setup pauses SoundEngine and sets the label from slot 32, update maps a
     * key to a HUD id, and paint and events 4 and 5 go to Hud.
     */
    private static void updateSoundMenu(int event) {
        if (event == 0) {
            for (int i = 0; i < 1; i++)
                SoundEngine.pause();
            setMarkers(-1, -1);
            Hud.setLabel(BaseCanvas.getSlotString(32), 0);
        }
        // SoundEngine.resume is called once for each of altColor and dirty that is set, so twice
        // when both are.
        if (event == 3) {
            if (altColor) {
                for (int i = 0; i < 1; i++)
                    SoundEngine.resume();
            }
            if (dirty)
                SoundEngine.resume();
        }
        if (event == 1) {
            int key = findFreeKeySlot();
            // Stays 0 when the key matches no case, so Hud.isActive(0) is asked on updates without
            // a mapped key.
            int i = 0;
            switch (key) {
                case 18:
                case 5:
                case 11:
                    i = 25;
                    break;
                case 19:
                    i = 26;
                    break;
                case 1:
                case 8:
                    i = 21;
                    break;
                case 2:
                case 14:
                    i = 32;
                    break;
                case 3:
                case 10:
                    i = 23;
                    break;
                case 4:
                case 12:
                    i = 24;
                    break;
            }
            // handleEvent2(6) runs only when the HUD reports the mapped id as active.
            if (Hud.isActive(i))
                handleEvent2(6);
        }
        if (event == 2) {
            Hud.draw(BaseCanvas.currentGraphics);
        }
        // Events 4 and 5 both just advance the HUD.
        if (event == 4)
            Hud.tick();
        if (event == 5)
            Hud.tick();
    }

    /**
     * Empties the three rows of Sequence.keys and Sequence.handles, releasing each non-null handle
     * with the values unpacked from its key.
     */
    private static void releaseTiles() {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < Sequence.keys[row].length; col++) {
                // a key holds an id above bit 10 and an index in the low 10 bits
                short packed = Sequence.keys[row][col];
                // The key is copied before it is reset to -1, so the release still receives the
                // old value; a slot with a null handle is only reset.
                Sequence.keys[row][col] = -1;
                if (Sequence.handles[row][col] != null) {
                    // Example: packed 3077 gives 3077 >> 10 = 3 and 3077 & 0x3FF = 5; >> keeps the
                    // sign, so a key of -1 unpacks to -1 and 1023.
                    Sequence.handles[row][col].release(packed >> 10, packed & 0x3FF);
                    Sequence.handles[row][col] = null;
                }
            }
        }
    }

    // the event is dropped once the queue is full
    private static void enqueueEvent(Sprite2 sprite)
    {
        // queueSize2 is raised before the store, so it is the index of the newest entry and the
        // highest index written is lastGameTime - 1; with lastGameTime 5 and queueSize2 at 3 the
        // sprite goes to index 4 and the next call drops its sprite.
        if (queueSize2 < lastGameTime - 1)
        {
            queueSize2++;
            eventQueue[queueSize2] = sprite;
        }
    }

    // Time of the last backlight pulse
    private static long lastFlashTime;



    private static int aimY;

    private static void clearSprites() {
        eventQueue = null;
    }

    /**
     * All fields are static, so every new instance overwrites the values left by earlier ones.
     */
    GameScreen(Object first, Object second) {
        super(first, second);
        this.gameState = 1;
        this.previousState = -1;
        this.nextState = -1;
        this.leaveStatePending = false;
        this.enterStatePending = true;
        this.stateFrames = 0;
        this.stateTime = 0;
    }

    /**
     * Clock digits of the blitz mode as ASCII bytes: updateTimer writes them and drawGame shows
     * them in mode 11. The static initializer allocates the five bytes.
     */
    private static byte[] timeBytes;
    /**
     * Centre of the splash drawn in state 2, set once at class load.
     */
    private static int splashX;
    private static int splashY;
    /**
     * Step of the prize wheel that updateState(int) and updateCursor advance: 1 menu, 2 purchase,
     * 3, 4 and 6 the sweep, 7 the reveal.
     */
    private static int wheelState;
    /**
     * State byte of each item record read by the level loader.
     */
    /**
     * Twelve entries that resetGame sets to -2.
     */
    private static int[] bestCounts3 = new int[12];

    /**
     * Opens the buy-coins panel in rows 7 to 11 of group 2, the panel handleItemUse shows for an
     * item the balance cannot cover; clearDialogState closes it again.
     */
    private static void openBuyDialog() {
        setTile(2, 7, 11, 1);
        setFlag10(2, 8, true);
        setTile(2, 9, 17, 1);
        setTile(2, 10, 2, getSpriteCoord(8, 1, 2));
        setTile(2, 10, 3, getSpriteCoord(8, 1, 3));
        setTile(2, 11, 2, getSpriteCoord(7, 0, 2));
        setTile(2, 11, 3, getSpriteCoord(7, 0, 3));
        setCellVisible(2, 10, true);
        setCellVisible(2, 11, true);
        setItemSlotsEnabled(false);
        setTabsEnabled(false);
        setMarkers(-1, -1);
        achievementUnlocked = true;
        playSound(45, 1, false, false);
        selectReady = true;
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
        handleStateEvent(5);
    }

    public final void showNotify() {
        super.showNotify();
        handleStateEvent(4);
    }
}
