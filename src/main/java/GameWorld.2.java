/*
 * A full-screen MIDP canvas that holds one game's state in static fields: keys and touch input,
 * menus, resource loading, levels, players, enemies, items, shop, scores, effects and dialogs. The
 * static initializer sets every field to its starting value and builds the constant tables once,
 * when the class is first loaded. The fields are static, so every instance and every caller reads
 * and writes the same copies. The only method shown, requestState, records a target state and
 * raises a flag, leaving the switch itself to whatever code reads that flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Extending Canvas gives a drawable screen that can receive key and pointer events. Declared
 * final, so it cannot be subclassed. Because all the fields are static, creating more than one
 * instance would not give each its own state.
 */
public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
	/**
	 * Flat table read in 38 groups of five ints, so group k starts at index 5*k. Each group's
	 * first value is parsed from the digits after the leading slash while the class loads, so "/3"
	 * becomes 3. For example the group at index 5 reads 3, 1, 0, -1, 1.
	 */
	private static int[] actionTable;
	/**
	 * Zero-length rather than null, so a caller can take its length or loop over it without a null
	 * check.
	 */
	private static int[] emptyActions;
	/**
	 * A single five-int group with the same width as an actionTable group: 12, 8, 1, 1, 0 once
	 * parsed.
	 */
	private static int[] introActions;
	/**
	 * Six ints read as 3, 6, 3, 7, 18, 7 once the strings are parsed.
	 */
	private static int[] actionPairs;
	/**
	 * Both start at -1 instead of 0, so index 0 is not taken as chosen before any code assigns
	 * them.
	 */
	private static int selectedAction;
	private static int pendingAction;
	private static boolean firstRun;
	private static boolean menuVisible;
	private static boolean redrawNeeded;
	/**
	 * Public and mutable, so any class can read or set it directly; requestState only writes the
	 * separate pending value and flag.
	 */
	public static int gameState;
	private static boolean stateChanged;
	private static int nextState;
	private static boolean stateChangeRequested;
	private static int lastKey;
	private static int lastKeyAction;
	/**
	 * Sized to 21 slots by the initializer.
	 */
	private static int[] keyStates;
	/**
	 * Starts as a one-entry array holding 0, while languageCount is set to 4, so the two are not
	 * kept equal by the initializer.
	 */
	private static int[] languageIndices;
	private static int languageCount;
	private static int[] softKeyLabels;
	private static int leftSoftKey;
	private static int rightSoftKey;
	private static boolean keyDown;
	private static boolean keyUp;
	private static boolean keyHeld;
	private static boolean pointerDown;
	private static Graphics graphics;
	/**
	 * Fixed 200-char buffer allocated once and reused, so text longer than 200 chars cannot fit in
	 * it without a new array.
	 */
	private static char[] textBuffer;
	/**
	 * 55 flags, mostly false. The true ones sit at indices 21, 23, 25, 28, 34 through 39, 46, 51
	 * and 53, so for example levelFlags[21] is true and levelFlags[22] is false.
	 */
	private static boolean[] levelFlags;
	private static boolean soundLoaded;
	private static boolean musicLoaded;
	/**
	 * These four arrays are parallel and sized to ResourceTable.count, so one resource index is
	 * valid in all of them at once.
	 */
	private static int[] soundIds;
	private static byte[] resourceStates;
	private static int[] resourceOffsets;
	private static boolean[] resourceLoaded;
	/**
	 * loadingResource, loadStart and loadEnd start at -1, a value no array index can take. Code
	 * reading them must check for -1 before indexing.
	 */
	private static int loadingResource;
	private static int loadedCount;
	private static int loadStart;
	private static int loadEnd;
	/**
	 * Copied from ResourceTable.count at class load, so it does not follow that count if the count
	 * changes later.
	 */
	private static int resourceTotal;
	/**
	 * Sixteen ids running from 3 through 18 in order.
	 */
	private static int[] menuItemIds;
	private static int menuSelection;
	private static int menuPrevious;
	/**
	 * The menu slot fields are fixed at 0 through 7 in the order play, options, help, about,
	 * sound, language, scores, exit.
	 */
	private static int menuPlay;
	private static int menuOptions;
	private static int menuHelp;
	private static int menuAbout;
	private static int menuSound;
	private static int menuLanguage;
	private static int menuScores;
	private static int menuExit;
	/**
	 * The touch coordinates start at -1, which lies outside the screen, so the first pointer event
	 * can be told apart from a touch at 0,0.
	 */
	private static int touchStartX;
	private static int touchStartY;
	private static int touchEndX;
	private static int touchEndY;
	private static long frameStartTime;
	private static long lastFrameTime;
	private static long elapsedTime;
	private static int frameCount;
	/**
	 * Public and starting at -1, so no level is current until code assigns one; nextLevel and
	 * previousLevel start the same way.
	 */
	public static int currentLevel;
	private static int nextLevel;
	private static int previousLevel;
	/**
	 * Ragged array whose rows hold 3, 3, 3, 3, 5, 4, 5 and 6 ids, so a caller must use each row's
	 * own length. The ids run on from 251 to 276 and then resume at 281.
	 */
	private static int[][] textIdGroups;
	private static int[] levelScores;
	/**
	 * The player arrays are parallel with six slots each, so slot i of playerX, playerY,
	 * playerHealth, direction, frame and state describe the same entry.
	 */
	private static int[] playerX;
	private static int[] playerY;
	private static int[] playerHealth;
	private static byte[] playerDirection;
	private static byte[] playerFrame;
	private static byte[] playerState;
	private static boolean playersReady;
	/**
	 * Enemy and item positions are shorts, which limits coordinates to the range -32768 to 32767.
	 * Both sets are parallel arrays of six.
	 */
	private static short[] enemyX;
	private static short[] enemyY;
	private static byte[] enemyDirection;
	private static byte[] enemyFrame;
	private static byte[] enemyState;
	private static short[] itemX;
	private static short[] itemY;
	private static byte[] itemType;
	private static byte[] itemFrame;
	private static byte[] itemState;
	public static boolean paused;
	public static boolean gameOver;
	public static int difficulty;
	/**
	 * Fixed 60-byte block allocated once at class load.
	 */
	private static byte[] saveData;
	private static boolean saving;
	private static boolean loading;
	private static boolean dataChanged;
	private static boolean dataValid;
	static int tickCount;
	public static boolean vibrationOn;
	public static boolean soundOn;
	private static int textScroll;
	private static int textLine;
	private static int textWidth;
	/**
	 * The three map arrays stay null until some other code fills them, so readers must check for
	 * null first.
	 */
	private static short[][][] tileLayers;
	private static short[][][] collisionLayers;
	private static int[] tileMap;
	/**
	 * Set to 1000 / Config.fps, the milliseconds given to each frame, with integer division
	 * rounding down. At 20 fps that is 50 ms; at 30 fps it is 33 ms. A Config.fps of 0 would throw
	 * during class loading.
	 */
	private static int frameDelay;
	private static String statusText;
	private static int[] hudSprites;
	private static int[] playerSprites;
	private static int[] menuSprites;
	private static int[] enemySprites;
	private static int[] effectSprites;
	private static int[] uiSprites;
	private static int[] levelSprites;
	private static int[] bonusSprites;
	private static boolean spritesLoaded;
	private static boolean levelLoaded;
	/**
	 * weaponDamage and weaponDelay are parallel 12-entry tables read at the same index. For
	 * example index 2 gives damage 30 and delay 10, and index 0 gives damage 0 and delay 15.
	 */
	private static int[] weaponDamage;
	private static int[] weaponDelay;
	/**
	 * Ragged rows of different lengths, from one value up to six, so callers must read each row's
	 * length.
	 */
	private static int[][] unlockChains;
	private static boolean tutorialShown;
	private static boolean hintShown;
	private static int hintTimer;
	private static int hintIndex;
	public static boolean bossActive;
	private static int bossTimer;
	private static int bossPhase;
	/**
	 * The item selection fields are shorts starting at -1, so no inventory slot counts as selected
	 * at start.
	 */
	private static short selectedItem;
	private static short hoverItem;
	static short activeItem;
	/**
	 * inventoryIds and inventoryCounts are parallel 12-slot arrays that start all zero.
	 */
	static short[] inventoryIds;
	static short[] inventoryCounts;
	static boolean inventoryOpen;
	private static boolean shopOpen;
	private static boolean mapOpen;
	private static boolean dialogOpen;
	static boolean cutsceneActive;
	private static boolean fadingIn;
	private static boolean fadingOut;
	private static int fadeLevel;
	private static int fadeTarget;
	private static int fadeNextState;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTimer;
	/**
	 * Twelve values: 0, 1, 2 repeated twice, then 0, 10, 20 and 1, 11, 21.
	 */
	private static int[] starThresholds;
	/**
	 * The final modifier fixes only the array reference. Because the field is public, any code can
	 * still change its 20 elements.
	 */
	public static final int[] collectibleIds;
	/**
	 * Every id here also appears in collectibleIds. shopPrices is read at the same index, so
	 * shopItemIds[5], id 41, costs 105, and id 7 at index 0 costs 4.
	 */
	private static int[] shopItemIds;
	private static int[] shopPrices;
	private static int coins;
	/**
	 * Set to 500, well above the highest listed price of 105.
	 */
	private static int coinLimit;
	private static boolean shopChanged;
	/**
	 * Both camera coordinates start at 257.
	 */
	private static int cameraX;
	private static int cameraY;
	private static boolean cameraLocked;
	private static int cameraSpeed;
	private static int targetCount;
	private static int targetX;
	private static int targetY;
	private static int dragX;
	private static int dragY;
	private static int dropX;
	private static int dropY;
	private static int aimX;
	private static int aimY;
	private static boolean dragging;
	private static boolean aiming;
	private static int aimWidth;
	private static int aimHeight;
	private static boolean shotFired;
	private static boolean shotHit;
	private static boolean shotMissed;
	/**
	 * The four score and record arrays each hold four slots. scoreIndex and timeIndex start at -1
	 * so no slot is marked before a result is recorded.
	 */
	public static int[] scores;
	private static int[] bestScores;
	private static int[] bestTimes;
	private static int[] bestStars;
	private static int scoreIndex;
	private static int timeIndex;
	/**
	 * Fixed pool of 80 objects with a matching 80-slot animation array. objectCount gives how many
	 * slots are in use, so slots at or beyond it should not be read as live.
	 */
	static GameObject[] objects;
	private static Animation[] objectAnimations;
	public static int objectCount;
	/**
	 * An 80 by 80 byte matrix of 6,400 bytes, one entry for each ordered pair of object slots;
	 * [a][b] and [b][a] are separate entries.
	 */
	private static byte[][] objectLinks;
	private static int[] objectTypeCounts;
	private static Animation[] effectAnimations;
	private static boolean effectsActive;
	private static int effectTimer;
	private static int effectWidth;
	private static int effectHeight;
	private static int effectFrame;
	/**
	 * Six rows of 12 ints each, matching the six rows of the 6 by 6 gridValues and gridSprites
	 * arrays.
	 */
	private static int[][] neighborOffsets;
	private static int[][] gridValues;
	private static SpriteSheet[][] gridSprites;
	private static boolean[] rowCleared;
	private static int[] rowScores;
	/**
	 * Blank static final, assigned exactly once in the initializer below. Java forbids a second
	 * assignment.
	 */
	static final int GROUND_LEVEL;
	/**
	 * Created as new int[4][], so the four rows stay null until filled. pathsReady starts false so
	 * readers can check it first.
	 */
	static int[][] pathPoints;
	private static boolean pathsReady;
	private static int[][] pathLengths;
	private static int panelX;
	private static int panelY;
	private static int panelOffset;
	private static int panelSpeed;
	private static int panelTarget;
	private static int panelTimer;
	private static int scrollX;
	private static int scrollY;
	private static SpriteSheet panelSprite;
	private static int panelItem;
	static int panelState;
	private static int panelFrame;
	private static boolean panelVisible;
	private static Animation[] unitAnimations;
	private static Animation[] unitShadows;
	private static Animation[] unitEffects;
	private static int[] unitX;
	private static int[] unitY;
	private static int[] unitSpeedX;
	private static int[] unitSpeedY;

	static {
		// The angle values use a circle of 256 units. Each is found as degrees * 256 / 360: 90
		// gives 64, 180 gives 128, 270 gives 192 and 360 gives 256, so a full turn fits one byte's
		// range and halfCircle is 128.
		halfCircle = 256 >> 1;
		fullCircle = 256;
		angle90 = 90 * fullCircle / 360;
		angle180 = 180 * fullCircle / 360;
		angle270 = 270 * fullCircle / 360;
		angle360 = 360 * fullCircle / 360;
		trigTableLength = 804;
		rotation = 0;
		rotationSpeed = 0;
		encoding = "UTF-8";
		textCapacity = 200;
		textReady = false;
		textWrap = true;
		textCentered = false;
		textOffset = 0;
		fontImage = null;
		fontWidths = null;
		fontMap = null;
		stringTable = null;
		stringCount = 0;
		stringOffset = 0;
		String[] supportedModels = {"W890", "K850", "K800", "K790", "W580", "W760", "W980", "W850", "G502", "S500"};
		// groups of five values per action
		actionTable = new int[]{Integer.parseInt("/3".substring(1)), 1, 0, -1, 0, Integer.parseInt("/3".substring(1)), 1, 0, -1,
				1, Integer.parseInt("/3".substring(1)), 1, 0, -1, 2, Integer.parseInt("/3".substring(1)), 1, 0, -1, 3,
				Integer.parseInt("/3".substring(1)), 1, 0, -1, 4, Integer.parseInt("/3".substring(1)), 1, 0, -1, 5,
				Integer.parseInt("/3".substring(1)), 1, 0, -1, 6, Integer.parseInt("/3".substring(1)), 0, 0, -1, 0,
				Integer.parseInt("/3".substring(1)), 0, 0, -1, 1, Integer.parseInt("/3".substring(1)), 0, 0, -1, 2,
				Integer.parseInt("/3".substring(1)), 0, 0, -1, 3, Integer.parseInt("/3".substring(1)), 0, 0, -1, 4,
				Integer.parseInt("/3".substring(1)), 0, 0, -1, 5, Integer.parseInt("/3".substring(1)), 0, 0, -1, 6,
				Integer.parseInt("/3".substring(1)), 8, 0, -1, 0, Integer.parseInt("/3".substring(1)), 8, 0, -1, 1,
				Integer.parseInt("/3".substring(1)), 8, 0, -1, 2, Integer.parseInt("/3".substring(1)), 8, 0, -1, 3,
				Integer.parseInt("/3".substring(1)), 8, 0, -1, 4, Integer.parseInt("/3".substring(1)), 8, 0, -1, 5,
				Integer.parseInt("/3".substring(1)), 8, 0, -1, 6, Integer.parseInt("/3".substring(1)), 5, 0, -1, 0,
				Integer.parseInt("/3".substring(1)), 6, 0, -1, 0, Integer.parseInt("/3".substring(1)), 7, 0, -1, 0,
				Integer.parseInt("/3".substring(1)), 11, 0, -1, 0, Integer.parseInt("/3".substring(1)), 10, 0, -1, 0,
				Integer.parseInt("/6".substring(1)), 1, 0, 11, 0, Integer.parseInt("/6".substring(1)), 2, 0, 8, 0,
				Integer.parseInt("/6".substring(1)), 3, 0, 10, 0, Integer.parseInt("/16".substring(1)), 1, 48, 65, 0,
				Integer.parseInt("/18".substring(1)), 3, 6, 13, 0, Integer.parseInt("/18".substring(1)), 4, 0, -1, 0,
				Integer.parseInt("/18".substring(1)), 7, 0, -1, 0, Integer.parseInt("/3".substring(1)), 4, 0, -1, 0,
				Integer.parseInt("/2".substring(1)), 3, 12, 14, 1, Integer.parseInt("/2".substring(1)), 3, 18, 18, 1,
				Integer.parseInt("/15".substring(1)), 0, 0, -1, 0, Integer.parseInt("/9".substring(1)), 0, 0, -1, 0};
		emptyActions = new int[0];
		introActions = new int[]{Integer.parseInt("/12".substring(1)), 8, 1, 1, 0};
		actionPairs = new int[]{Integer.parseInt("/3".substring(1)), 6, Integer.parseInt("/3".substring(1)), 7,
				Integer.parseInt("/18".substring(1)), 7};
		selectedAction = -1;
		pendingAction = -1;
		firstRun = true;
		menuVisible = false;
		redrawNeeded = true;
		stateChanged = false;
		lastKey = -1;
		lastKeyAction = -1;
		// Twenty-one key slots, all starting at zero.
		keyStates = new int[21];
		String[] languageCodes = {"EN", "DE", "FR", "IT", "ES", "BR", "", "", "", "", "", "", "", "", "", "TH", "VI"};
		languageIndices = new int[]{0};
		languageCount = 4;
		softKeyLabels = new int[4];
		leftSoftKey = -1;
		rightSoftKey = -1;
		keyDown = false;
		keyUp = false;
		keyHeld = false;
		pointerDown = false;
		graphics = null;
		textBuffer = new char[200];
		// Fifty-five entries; see the field's comment for where the true values sit.
		levelFlags = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, true, false, true, false, true, false, false,
				true, false, false, false, false, false, true, true, true, true, true, true, false, false, false, false,
				false, false, true, false, false, false, false, true, false, true, false};
		soundLoaded = false;
		musicLoaded = false;
		soundIds = new int[ResourceTable.count];
		resourceStates = new byte[ResourceTable.count];
		resourceOffsets = new int[ResourceTable.count];
		resourceLoaded = new boolean[ResourceTable.count];
		loadingResource = -1;
		loadedCount = 0;
		loadStart = -1;
		loadEnd = -1;
		resourceTotal = ResourceTable.count;
		menuItemIds = new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
		menuSelection = -1;
		menuPrevious = -1;
		menuPlay = 0;
		menuOptions = 1;
		menuHelp = 2;
		menuAbout = 3;
		menuSound = 4;
		menuLanguage = 5;
		menuScores = 6;
		menuExit = 7;
		touchStartX = -1;
		touchStartY = -1;
		touchEndX = -1;
		touchEndY = -1;
		frameStartTime = 0L;
		lastFrameTime = 0L;
		elapsedTime = 0L;
		frameCount = 0;
		currentLevel = -1;
		nextLevel = -1;
		previousLevel = -1;
		// The rows differ in length on purpose; nothing pads them to the same width.
		textIdGroups = new int[][]{{251, 252, 253}, {254, 255, 256}, {257, 258, 259}, {260, 261, 262}, {263, 264, 265, 266, 267},
				{268, 269, 270, 271}, {272, 273, 274, 275, 276}, {281, 282, 283, 284, 285, 286}};
		levelScores = new int[16];
		playerX = new int[6];
		playerY = new int[6];
		playerHealth = new int[6];
		playerDirection = new byte[6];
		playerFrame = new byte[6];
		playerState = new byte[6];
		playersReady = false;
		enemyX = new short[6];
		enemyY = new short[6];
		enemyDirection = new byte[6];
		enemyFrame = new byte[6];
		enemyState = new byte[6];
		itemX = new short[6];
		itemY = new short[6];
		itemType = new byte[6];
		itemFrame = new byte[6];
		itemState = new byte[6];
		paused = false;
		gameOver = false;
		difficulty = 1;
		// Zero-filled at start, so dataValid stays false until real data is loaded.
		saveData = new byte[60];
		saving = false;
		loading = false;
		dataChanged = false;
		dataValid = false;
		tickCount = 0;
		vibrationOn = false;
		soundOn = false;
		textScroll = 0;
		textLine = -1;
		textWidth = 200;
		tileLayers = null;
		collisionLayers = null;
		tileMap = null;
		// Config.fps is read once here, so changing it after the class loads does not change the
		// frame delay.
		frameDelay = 1000 / Config.fps;
		statusText = "";
		hudSprites = new int[]{7, 77, 8, 9};
		playerSprites = new int[]{0, 1, 2, 10, 26, 27, 21, 29, 79, 73, 24, 23, 22, 78, 76};
		menuSprites = new int[]{1, 2, 11, 20};
		enemySprites = new int[]{12, 13, 14, 15, 16, 22, 78, 76, 18};
		effectSprites = new int[]{28, 23, 24, 29, 25, 75};
		uiSprites = new int[]{1, 2, 3, 5, 20, 29, 63};
		// Thirty-three sprite ids running from 30 through 62 in order.
		levelSprites = new int[]{30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53,
				54, 55, 56, 57, 58, 59, 60, 61, 62};
		bonusSprites = new int[]{26, 27, 64, 65, 66, 67, 68, 69, 70, 71, 72, 74, 75, 79};
		spritesLoaded = false;
		levelLoaded = false;
		weaponDamage = new int[]{0, 0, 30, 0, 3, 0, 0, 3, 0, 0, 0, 3};
		weaponDelay = new int[]{15, 8, 10, 15, 6, 6, 10, 10, 10, 15, 20, 15};
		unlockChains = new int[][]{{0, 6}, {0, 6}, {3, 1, 6}, {3, 5, 0, 9, 1, 8}, {5, 0, 9, 1, 7}, {2}, {2}, {4, 2}};
		tutorialShown = false;
		hintShown = false;
		hintTimer = 0;
		hintIndex = 0;
		bossActive = false;
		bossTimer = 0;
		bossPhase = 0;
		selectedItem = -1;
		hoverItem = -1;
		activeItem = -1;
		inventoryIds = new short[12];
		inventoryCounts = new short[12];
		inventoryOpen = false;
		shopOpen = false;
		mapOpen = false;
		dialogOpen = false;
		cutsceneActive = false;
		fadingIn = false;
		fadingOut = false;
		fadeLevel = 0;
		fadeTarget = -1;
		fadeNextState = -1;
		shakeX = 0;
		shakeY = 0;
		shakeTimer = 0;
		starThresholds = new int[]{0, 1, 2, 0, 1, 2, 0, 10, 20, 1, 11, 21};
		// Twenty entries. 42 and 41 stand outside the otherwise rising run, at the fifth and last
		// positions.
		collectibleIds = new int[]{7, 8, 9, 10, 42, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 41};
		shopItemIds = new int[]{7, 10, 42, 8, 9, 41};
		// Read at the same index as shopItemIds above, so the two arrays must stay the same length
		// and order.
		shopPrices = new int[]{4, 8, 10, 16, 16, 105};
		coins = 0;
		coinLimit = 500;
		shopChanged = false;
		cameraX = 257;
		cameraY = 257;
		cameraLocked = false;
		cameraSpeed = 0;
		int[] pathXs = {145, 280, 182, 220, 134, 220, 174, 155, 128, 156, 92, 138, 52, 110, 90, 81};
		int[] pathYs = {152, 283, 189, 225, 145, 223, 181, 163, 134, 163, 102, 143, 61, 115, 101, 82};
		targetCount = 0;
		targetX = -1;
		targetY = -1;
		dragX = -1;
		dragY = -1;
		dropX = -1;
		dropY = -1;
		aimX = -1;
		aimY = -1;
		dragging = false;
		aiming = false;
		aimWidth = 40;
		aimHeight = 40;
		shotFired = false;
		shotHit = false;
		shotMissed = false;
		scores = new int[4];
		bestScores = new int[4];
		bestTimes = new int[4];
		bestStars = new int[4];
		scoreIndex = -1;
		timeIndex = -1;
		// Every array of 80 below must stay the same size as this pool, because the same slot
		// index is used across them.
		objects = new GameObject[80];
		objectAnimations = new Animation[80];
		objectCount = 0;
		// Allocates all 6,400 bytes at class load, even though objectCount starts at 0.
		objectLinks = new byte[80][80];
		objectTypeCounts = new int[7];
		effectAnimations = new Animation[3];
		effectsActive = false;
		int[] spawnOffsets = {100, 0, -100, 0, 50, -50, -50, -50, 150, -50, -150, -50};
		int[] spawnSides = {0, 1, 0, 1, 0, 1};
		effectTimer = 0;
		effectWidth = 40;
		effectHeight = 35;
		effectFrame = 0;
		// Each row holds 12 values, and every row differs from the others.
		neighborOffsets = new int[][]{{-2, 2, -1, 2, -1, 3, -2, 3, -2, 4, 0, 2}, {0, 2, 1, 1, 1, 2, 2, 1, 2, 2, 2, 0},
				{2, 0, 2, -1, 3, -2, 3, -1, 4, -2, 2, -2}, {2, -2, 1, -2, 1, -3, 2, -3, 2, -4, 0, -2},
				{0, 1, -1, -1, -2, -1, -1, -2, -2, -2, -2, 0}, {-2, 0, -2, 1, -3, 2, -3, 1, -4, 2, -2, 2}};
		gridValues = new int[6][6];
		gridSprites = new SpriteSheet[6][6];
		rowCleared = new boolean[6];
		rowScores = new int[6];
		// The single assignment the blank final needs; moving or repeating it would not compile.
		GROUND_LEVEL = 305;
		// Only the outer array of four exists at this point; pathLengths is built the same way.
		pathPoints = new int[4][];
		pathsReady = false;
		pathLengths = new int[4][];
		panelX = 170;
		panelY = 50;
		panelOffset = 0;
		panelSpeed = 0;
		panelTarget = 0;
		panelTimer = 0;
		scrollX = 0;
		scrollY = 0;
		panelSprite = null;
		panelItem = -1;
		panelState = 0;
		panelFrame = 0;
		panelVisible = false;
		unitAnimations = new Animation[5];
		unitShadows = new Animation[5];
		unitEffects = new Animation[5];
		unitX = new int[5];
		unitY = new int[5];
		unitSpeedX = new int[5];
		unitSpeedY = new int[5];
		unitTargetX = new int[5];
		unitTargetY = new int[5];
		unitState = new int[5];
		unitTimer = new int[5];
		unitFrame = new int[5];
		unitSprites = new SpriteSheet[5];
		unitShadowSprites = new SpriteSheet[5];
		unitHealth = new int[5];
		unitScore = new int[5];
		unitActive = new boolean[5];
		unitHit = new boolean[5];
		unitType = new int[5];
		unitsMoving = false;
		activeUnits = 0;
		lanesBlocked = new boolean[3];
		projectileType = new int[5];
		projectileAnimations = new Animation[5];
		projectileSprites = new SpriteSheet[5];
		projectileX = new int[5];
		projectileY = new int[5];
		projectileSpeedX = new int[5];
		projectileSpeedY = new int[5];
		projectileTimer = new int[5];
		projectileActive = new boolean[5];
		levelStars = new byte[22];
		levelStates = new byte[22];
		backgroundImage = null;
		backgroundVisible = true;
		backgroundScrolling = false;
		backgroundX = 0;
		backgroundY = 0;
		backgroundFrame = 0;
		cloudsVisible = false;
		cloudSpeed = 12;
		cloudGap = 12;
		cloudAnimations = new Animation[8];
		particleX = new int[20];
		particleY = new int[20];
		particleActive = new boolean[10];
		particlesEnabled = true;
		shadowsEnabled = true;
		lightningActive = false;
		lightningSprite = null;
		rainActive = false;
		snowActive = false;
		windActive = false;
		fogActive = false;
		nightActive = false;
		weatherTimers = new int[4];
		weatherType = -1;
		starPositions = new int[40];
		starAnimations = new Animation[10];
		powerUpIds = new int[]{7, 8, 9, 42};
		powerUpTimer = 0;
		powerUpIndex = 0;
		bonusX = new int[5];
		bonusY = new int[5];
		bonusType = new int[5];
		bonusTimer = new int[5];
		bonusFrame = new int[5];
		bonusSpeed = new int[5];
		bonusValue = new int[5];
		bonusCount = 0;
		// Holds each value from 0 to 7 exactly once, so it is a reordering of eight directions and
		// no direction is missing.
		directionOrder = new int[]{0, 3, 5, 4, 2, 1, 7, 6};
		explosionAnimations = new Animation[3];
		explosionStates = new byte[5];
		explosionIndex = -1;
		explosionActive = false;
		comboValues = new int[6];
		comboTimers = new int[6];
		comboMultipliers = new int[6];
		statCounters = new int[7];
		multiplier = 1;
		streak = 0;
		bestStreak = 0;
		hits = 0;
		misses = 0;
		bonusDuration = 500;
		bonusElapsed = 0;
		bonusStart = 0;
		bonusPoints = 0;
		roundDuration = 800;
		roundElapsed = 0;
		roundLimit = 800;
		roundCount = 0;
		roundSprite = null;
		roundFrame = 0;
		roundOver = false;
		launchX = 400;
		launchY = 670;
		launching = false;
		launched = false;
		landed = false;
		bounced = false;
		debrisType = new int[15];
		debrisAnimations = new Animation[15];
		debrisSprites = new SpriteSheet[15];
		debrisX = new int[15];
		debrisY = new int[15];
		debrisSpeedX = new int[15];
		debrisSpeedY = new int[15];
		debrisActive = new boolean[15];
		debrisEnabled = false;
		groundShaking = false;
		groundCracked = false;
		groundOffset = 0;
		groundTimer = 0;
		skyOffset = -700;
		gravity = 50;
		minForce = 1;
		maxForce = 3;
		forceX = 0;
		forceY = 0;
		velocityX = 0;
		velocityY = 0;
		trajectoryVisible = false;
		trajectoryLength = 1200;
		trajectorySprites = new SpriteSheet[10];
		idleTimeout = 3000;
		idle = false;
		idleTimer = 0;
		idleFrame = 0;
		idleAnimation = 0;
		helpVisible = false;
		helpScrolling = false;
		helpFinished = false;
		helpAvailable = true;
		helpPage = -1;
		creditsVisible = false;
		creditsScroll = 0;
		creditsFinished = false;
		promptEnabled = true;
		promptVisible = false;
		promptAccepted = false;
		promptDeclined = false;
		promptPending = false;
		// Four values, 8, 10, 9 and 11, in that order.
		keyOrder = new int[]{8, 10, 9, 11};
		focusedKey = -1;
		keyTimer = 0;
		keyRepeat = 0;
		keyHold = 0;
		keyDelay = 0;
		rankThresholds = new int[3];
		rank = 0;
		rankProgress = 0;
		rankTimer = 0;
		rankFrame = 0;
		rankVisible = true;
		medalIndex = 0;
		medalTimer = 0;
		medalFrame = 0;
		medalAwarded = false;
		medalShown = false;
		recordBroken = false;
		recordShown = false;
		levelUnlocked = false;
		unlockShown = false;
		allUnlocked = false;
		unlockTimer = 0;
		unlockIds = new int[3];
		unlockTime = 0L;
		achievementPending = false;
		achievementShown = false;
		achievementSaved = false;
		achievementIndex = 0;
		achievementTimer = 0;
		achievementFrame = 0;
		maxLives = 5;
		lives = 0;
		livesLost = 0;
		livesTimer = 0;
		levelStarted = false;
		levelPaused = false;
		levelWon = false;
		levelLost = false;
		levelRestarted = false;
		levelSkipped = false;
		levelSaved = false;
		levelTimer = 0;
		doorsOpen = new boolean[4];
		switchesOn = new boolean[4];
		keysCollected = new boolean[3];
		doorStates = new byte[4];
		switchTargets = new int[8];
		selectedDoor = -1;
		selectedSwitch = -1;
		messageText = "";
		messageId = -1;
		messageVisible = false;
		messageQueued = false;
		messageBlocking = false;
		messageClosed = false;
		messageScrolling = false;
		messageCentered = false;
		messageFlashing = false;
		messageRead = false;
		messageSkipped = false;
		messageTimer = 0;
		messageLine = -1;
		dialogVisible = false;
		dialogQueued = false;
		dialogAnswered = false;
		dialogAccepted = false;
		dialogClosed = false;
		dialogChoice = -1;
		dialogBlocking = false;
		dialogId = -1;
		dialogNext = -1;
		dialogResult = -1;
		dialogAnimated = false;
		dialogX = 0;
		dialogY = 0;
		dialogWidth = 0;
		dialogHeight = 0;
		dialogEnabled = true;
		dialogFrame = 0;
		dialogIcon = -1;
		iconsEnabled = true;
		iconIndex = 0;
		iconStep = 1;
		iconOffset = 0;
		iconScale = 1;
		iconTimer = 0;
		iconFrame = 0;
		iconBlinking = false;
		blinkTimer = 0;
		blinkCount = 0;
		blinkTarget = -1;
		blinkPhase = 0;
		loopingSound = false;
		int[] pagePositions = {109, 134, 85, 157, 61, 182, 38, 205};
		// Three limits of 60, 120 and 180, each a multiple of 60.
		timeLimits = new int[]{60, 120, 180};
		timeBonus = 200;
		timeLeft = 0;
		timeElapsed = 0;
		timerEnabled = true;
		timerId = -1;
		timerExpired = false;
		timerSprite = null;
	}

	// stores the state to switch to and flags the change
	private static void requestState(int state) {
		// This only records the value. Calling it twice before the flag is read keeps only the
		// later state, and no state change happens inside this method.
		nextState = state;
		stateChangeRequested = true;
	}
}
