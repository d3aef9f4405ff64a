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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game screen; its state is held in static fields shared by all of its methods.
public final class GameScreen
        extends BaseCanvas {
    /**
     * Like every int field here without an initializer, this starts at 0 when the class is
     * initialized. An integer division by it before it is assigned would throw
     * ArithmeticException.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int screenCenterX;
    /**
     * Boolean fields without an initializer, such as this one, start false.
     */
    private static boolean touchEnabled;
    private static boolean paused;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    /**
     * The explicit false is the same as the default. Static initializers like this run once, in
     * declaration order, when the class is initialized, not each time a GameScreen is constructed.
     */
    private static boolean demoMode = false;
    /**
     * showIntro is the only boolean in the class whose initializer sets it to true; every other
     * boolean starts false.
     */
    private static boolean showIntro = true;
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
    private static int dialogY;
    private static boolean dialogOpen;
    private static int dialogTimer;
    private static boolean dialogWaiting;
    private static int dialogResult;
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
    private static byte[] tileMap;
    private static byte[] collisionMap;
    private static boolean mapLoaded;
    private static int mapWidth;
    private static int mapHeight;
    private static int[] tileOffsets;
    private static int cameraX;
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
    private static int scoreValue;
    private static int displayedScore;
    private static int highScore;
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
    private static byte[] levelStars;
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
    private static int loadDelay;
    private static int[] loadOrder;
    /**
     * Having no access modifier makes this group package-private. With no package declaration the
     * file is in the unnamed package, so any other class there can read and write these fields.
     */
    static int frameCount;
    /**
     * running and the other plain boolean fields are not volatile. Under the Java memory model, a
     * write made on one thread is therefore not guaranteed to be seen by another thread without
     * synchronization.
     */
    static boolean running;
    static int frameDelay;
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
    private static int levelCount;
    private static int levelTheme;
    /**
     * References to the program's SpriteImage type start null. Each must be assigned before any
     * call through it, or that call throws NullPointerException.
     */
    private static SpriteImage playerSprite;
    private static SpriteImage weaponSprite;
    private static SpriteImage effectSprite;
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
    private static int enemyCount;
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
    private static int[] bulletY;
    private static int[] bulletSpeedX;
    private static int[] bulletSpeedY;
    private static byte[] bulletType;
    private static byte[] bulletOwner;
    private static byte[] bulletDamage;
    private static boolean bulletsActive;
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
    private static byte[] particleLife;
    private static int debrisCount;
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
    public static boolean soundEnabled;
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
    public static int coinCount;
    private static int coinTimer;
    private static int coinFrame;
    public static int bombCount;
    public static int keyCount;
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
    public static int bossPhase;
    private static int bossTimer;
    private static int bossFrame;
    private static int bossAttack;
    private static boolean bossActive;
    public static int comboCount;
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
    /**
     * A three-level array of shorts is an array of array references, and each level is allocated
     * separately. Inner arrays may therefore differ in length or be null, and a lookup like
     * animFrames[a][b][c] can fail at any of its three levels.
     */
    private static short[][][] animFrames;
    private static short[][][] animOffsets;
    private static int[] animLengths;
    private static int animIndex;
    private static int animTick;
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
    private static int spawnTimer;
    private static int[][] pathNodes;
    /**
     * In a freshly allocated boolean[][], every element of every allocated row is false. Rows of a
     * two-level allocation such as new boolean[h][w] all have length w.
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
    /**
     * Final fixes only the reference: it can be assigned once, during class initialization, and
     * never replaced afterwards. Because it is a public array, any class can still overwrite its
     * elements.
     */
    public static final int[] soundLengths;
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
    /**
     * Package-private like frameCount, so classes in the same package may replace this array or
     * its elements. The Actor elements of a new array start null.
     */
    static Actor[] actors;
    private static SpriteImage[] actorSprites;
    public static int actorCount;
    private static byte[][] actorData;
    public static int targetX;
    public static int targetY;
    private static int[] targetList;
    private static SpriteImage[] iconSprites;
    public static int iconCount;
    private static SpriteImage cursorSprite;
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
    private static SpriteImage backgroundSprite;
    private static SpriteImage foregroundSprite;
    private static int cloudX;
    private static int cloudY;
    private static int cloudSpeed;
    private static int waterLevel;
    private static int waterTimer;
    private static int lavaLevel;
    private static int lavaTimer;
    private static int weatherType;
    private static int weatherTimer;
    private static Animation weatherAnimation;
    private static int lightningTimer;
    private static int lightningX;
    private static boolean lightningActive;
    private static int fadeLevel;
    private static SpriteImage[] enemySprites;
    private static SpriteImage[] bossSprites;
    private static SpriteImage[] itemSprites;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyType;
    private static int[] enemyState;
    private static int[] enemyHealth;
    private static int[] enemyTimer;
    private static int[] enemyFrame;
    private static int[] enemySpeedX;
    private static int[] enemySpeedY;
    private static Animation[] enemyAnimations;
    private static Animation[] itemAnimations;
    private static int[] itemX;
    private static int[] itemY;
    private static boolean[] itemActive;
    private static boolean[] itemCollected;
    private static int[] itemType;
    private static boolean itemsSpawned;
    private static short[] itemValues;
    private static int itemCount;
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
    private static int explosionX;
    private static int explosionY;
    private static int explosionFrame;
    private static SpriteImage explosionSprite;
    private static SpriteImage smokeSprite;
    private static int smokeX;
    private static int smokeY;
    private static int smokeFrame;
    private static int smokeTimer;
    private static int smokeAlpha;
    private static byte[] messageData;
    private static byte[] messageIndex;
    public static int messageId;
    private static int messageTimer;
    private static int messageLine;
    private static Animation messageAnimation;
    private static short[] messageOffsets;
    private static short[] messageLengths;
    private static boolean messageVisible;
    private static int messageScroll;
    private static boolean messageWaiting;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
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
    private static int[] checkpointX;
    private static byte[] checkpointFlags;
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
    private static Entity primaryEntity;
    private static SpriteImage primarySprite;
    private static int primaryX;
    private static int primaryY;
    private static int primaryFrame;
    private static Entity secondaryEntity;
    private static SpriteImage secondarySprite;
    private static int secondaryX;
    private static int secondaryY;
    private static int secondaryFrame;
    private static int secondaryTimer;
    private static SpriteImage companionSprite;
    private static Entity companionEntity;
    private static SpriteImage companionIcon;
    private static int companionX;
    private static int companionY;
    private static int companionState;
    private static SpriteImage[] digitSprites;
    private static boolean[] digitVisible;
    private static int[] digitValues;
    private static int[] digitPositions;
    private static SpriteImage fontSprite;
    private static SpriteImage[] buttonSprites;
    private static byte[] buttonStates;
    private static int buttonIndex;
    private static String buttonText;
    private static int buttonX;
    private static int buttonY;
    private static int[] menuX;
    private static int[] menuY;
    private static int[] menuWidth;
    private static int[] menuHeight;
    private static Animation[] menuAnimations;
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
    /**
     * Starts null, like every object reference here.
     */
    private static ResourcePack resourcePack;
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
     * difficulty is a byte, so its range is -128 to 127. It is promoted to int when used in
     * arithmetic and needs a cast to be stored back.
     */
    private static byte difficulty;
    private static int enemySpeed;
    private static int enemyDamage;
    private static int enemyAccuracy;
    private static int enemyRange;
    private static int enemyReaction;
    private static int enemyAggression;
    private static int enemyHealthBonus;
    private static int enemyScoreBonus;
    private static int enemyLimit;
    private static Animation[] effectAnimations;
    private static int effectCount;
    private static int effectIndex;
    private static int effectTimer;
    private static boolean effectsEnabled;
    private static int effectLimit;
    private static boolean effectsPaused;
    /**
     * The public entities array can be replaced or changed by any class, while entityPool and
     * entityTypes are private. Nothing in these declarations keeps entityCount within either
     * array's length.
     */
    public static Entity[] entities;
    private static Entity[] entityPool;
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
    private static int keyRepeat;
    private static boolean keyHeld;
    /**
     * keyTime and lastKeyTime are longs like lastFrameTime. Subtracting one from the other stays
     * in 64-bit arithmetic, and the result needs an explicit cast before it is stored in an int
     * field.
     */
    private static long lastKeyTime;
}
