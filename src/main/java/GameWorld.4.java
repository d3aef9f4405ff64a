/*
 * Runs the game's loading and unloading in small steps, so the caller can draw a progress display
 * between calls. loadStep picks a sequence by loadingMode, runs the case for loadingStep, then
 * advances loadingStep and loadingProgress. When loadingStep reaches loadingStepCount it collects
 * garbage, sleeps 100 ms and sets loadingDone, after which further calls return at once. Steps
 * share the open pack through openPack/closePack: one step may open a pack, later steps read from
 * it and a later step closes it, so steps must run in order. Mode 0 loads the shared assets,
 * tables, sounds and settings; modes 2 and 3 build a stage; modes 8 to 12 release level and menu
 * data.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {

	private static int frameCount;
	private static int tickCount;
	private static int[] keyCodes;
	private static int loadingMode;
	/**
	 * Index of the case that the next loadStep call runs. It is reset to 17 in mode 2 so that a
	 * reload skips ahead.
	 */
	private static int loadingStep;
	/**
	 * Number of steps in the current sequence. loadStep sets loadingDone once loadingStep reaches
	 * this value.
	 */
	private static int loadingStepCount;
	private static boolean repaintPending;
	/**
	 * Once true, loadStep returns at once without running a case or advancing any counter.
	 */
	private static boolean loadingDone;
	/**
	 * Advances with loadingStep on every completed call but is never moved by the jump to step 17,
	 * so the two can differ after a reload.
	 */
	private static int loadingProgress;
	private static boolean paused;
	/**
	 * Reset to 0 before each table entry is parsed, and set to levelDataOffset before the mode 2
	 * layout load.
	 */
	private static int dataOffset;
	public static int stage;
	public static int world;
	public static boolean[] bonusFlags;
	private static byte[] pickupColumns;
	private static byte[] pickupKinds;
	private static byte[] pickupRows;
	private static boolean canSave;
	private static String statusText;
	private static int keyStates;
	private static int keysPressed;
	private static Actor playerActor;
	private static boolean vibrationEnabled;
	private static boolean musicEnabled;
	private static Graphics bufferGraphics;
	private static Graphics backGraphics;
	private static boolean[] soundLoops;
	/**
	 * One byte per sound index, 55 in all. Set to -1 for every index during startup step 14.
	 */
	private static byte[] soundSlots;
	private static byte[] soundStates;
	private static boolean soundEnabled;
	private static byte[] itemSprite;
	private static byte[] itemPoints;
	private static byte[] itemEffect;
	private static byte[] channelVolumes;
	private static int[] scoreDigits;
	private static int lastMusic;
	private static int currentMusic;
	private static int musicState;
	/**
	 * Step 14 treats its first and last entries as the bounds of the music indices. Music
	 * selection reads the pair that starts at index range << 1.
	 */
	private static int[] musicRanges;
	public static int gameState;
	private static int checkpoint;
	/**
	 * Set to 3 when findBoss matches the stage, 2 when only findSpecial matches, and 1 otherwise.
	 */
	public static int levelType;
	private static int scoreTicks;
	private static int scoreTimer;
	private static int deathTimer;
	private static int bonusTimer;
	/**
	 * When true, mode 2 keeps the previous stage's loaded sprites and tables and jumps from step 3
	 * to the object setup. Modes 8 and 9 also read it before releasing anything.
	 */
	private static boolean reloading;
	public static int hudY;
	public static int hudTop;
	public static int hudBottom;
	private static boolean menuOpen;
	private static boolean dialogOpen;
	private static boolean gameOver;
	private static boolean stageClear;
	private static boolean bonusActive;
	private static int musicIndex;
	private static int[] highScores;
	private static int bonusCount;
	private static int highScoreCount;
	public static int highScoreRank;
	private static int[][] paths;
	private static boolean[][] solidTiles;
	private static boolean twoPlayers;
	private static boolean continueOffered;
	private static boolean demoRunning;
	private static boolean timeUp;
	private static boolean hurryUp;
	static boolean cheatsEnabled;
	private static boolean bossAwake;
	public static final int[] extendScores;
	private static boolean extendComplete;
	private static GameObject[] objects;
	public static int bossIndex;
	/**
	 * Sprite slot chosen for the current boss in mode 2 step 14. It is -1 until that step runs.
	 */
	private static int bossSpriteSlot;
	private static byte[] bubbleColumns;
	private static byte[] bubbleKinds;
	private static byte[] bubbleRows;
	private static boolean bubblesFrozen;
	static int extraMode;
	private static GameObject cloudObject;
	private static GameObject effectObject;
	private static boolean lightningActive;
	private static boolean floodActive;
	private static GameObject shieldObject;
	private static int shieldTimer;
	private static Actor shieldOwner;
	private static boolean fireActive;
	private static Sprite overlaySprite;
	private static GameObject mapObject;
	private static boolean windActive;
	private static int specialIndex;
	public static boolean entriesLoaded;
	static boolean[] dirtyFlags;
	private static byte[] enemyColumns;
	private static byte[] enemyKinds;
	private static byte[] enemyRows;
	private static int[][] animations;
	private static int[][] animationLinks;
	private static int[][] hitAreas;
	private static int[][] spawnPoints;
	private static int selectedEntry;
	private static boolean levelCleared;
	private static int itemCount;
	public static int gravity;
	public static int jumpSpeed;
	private static int walkSpeed;
	public static int fallSpeed;
	public static int bubbleSpeed;
	public static int floatSpeed;
	private static int bonusScore;
	private static int gemCount;
	private static int characterType;
	public static GameObject cursorObject;
	private static int[] bonusTable;
	private static Media loadingAnim;
	private static GameObject titleObject;
	/**
	 * Sprite table shared by all steps. Many loads are guarded by a null check so a sprite already
	 * present is kept, and the unload modes null entries out so they can be reloaded later.
	 */
	public static Sprite[] sprites;
	private static byte[] levelData;
	private static int levelDataOffset;
	public static Graphics graphics = null;
	private static Graphics screenGraphics = null;
	static int screenWidth = 400;
	static int screenHeight = 240;
	static GameWorld instance;
	private static InputStream input;
	private static int soundFormat;
	private static boolean countersReady;
	static int activeCounters;
	/**
	 * Allocated with 18 slots in startup step 2. Only slots 12 and 13 are created and reset there.
	 */
	static int[][] counters;
	private static int counterIndex;
	private static int viewWidth;
	private static int viewHeight;

	// Runs one step of the current loading sequence; loadingDone is set once all steps have run.
	private void loadStep() {
		// Guards against running a step after the sequence has finished. Neither the step index
		// nor the progress value moves past the end.
		if (loadingDone) {
			return;
		}
		// Mode 0 is the startup sequence. It fills the sprite table, counters, data tables, sound
		// setup and saved settings, and ends by initialising the platform layer.
		if (loadingMode == 0) {
			switch (loadingStep) {
			case 0: {
				Graphics buffer;
				if ((buffer = bufferGraphics) == null) {
					graphics = screenGraphics;
				} else {
					graphics = buffer;
				}
				Graphics back;
				if ((back = backGraphics) == null) {
					graphics = screenGraphics;
				} else {
					graphics = back;
				}
				// This pack is opened without a matching closePack in this step.
				openPack("/18");
				sprites[11] = loadSprite(1, 1, 0, 0);
				break;
			}
			case 1:
				openPack("/3");
				sprites[36] = loadSprite(9, 3, 0, 0);
				sprites[45] = loadSprite(10, 31, 0, 0);
				sprites[35] = loadSprite(7, 1, 0, 0);
				closePack();
				break;
			case 2:
				// Uses the current screen size as the view size and marks the counters ready only
				// after slots 12 and 13 have been reset.
				activeCounters = 0;
				viewWidth = screenWidth;
				viewHeight = screenHeight;
				counters = new int[18][];
				counters[12] = new int[2];
				resetCounter(12);
				counters[13] = new int[5];
				resetCounter(13);
				counterIndex = 0;
				countersReady = true;
				break;
			case 3:
				// Opening, reading and closing this pack are spread over steps 3, 4 and 6. Step 5
				// has no case in this mode, so it only advances the counters.
				openPack("/7");
				break;
			case 4:
				sprites[23] = loadSprite(0, 1, 0, 0);
				break;
			case 6:
				closePack();
				break;
			case 7:
				openPack("/15");
				break;
			case 8:
				sprites[9] = loadSprite(0, 1, 0, 0);
				break;
			case 9:
				closePack();
				break;
			case 10:
				openPack("/3");
				break;
			case 11:
				sprites[39] = loadSprite(0, 127, 0, 0);
				sprites[32] = loadSprite(1, 255, 0, 0);
				sprites[42] = loadSprite(2, 1, 0, 0);
				sprites[43] = loadSprite(3, 1, 0, 0);
				sprites[38] = loadSprite(4, 1, 0, 0);
				sprites[28] = loadSprite(5, 1, 0, 0);
				sprites[40] = loadSprite(6, 1, 0, 0);
				sprites[60] = loadSprite(11, 1, 0, 0);
				sprites[76] = loadSprite(8, 127, 0, 0);
				(loadingAnim = new Media(sprites[60], 0, 0)).play(25, -1);
				// Empties all 200 entries of the shared actor pool before any level is built.
				for (int i = 0; i < 200; i++) {
					Actor.pool[i] = null;
				}
				break;
			case 12:
				closePack();
				break;
			case 13:
				// Each table is parsed in its own try block. A read failure leaves that table as
				// far as it was filled, and the following tables are still attempted.
				try {
					openPack("/31");
					byte[] data = readEntry(0);
					closePack();
					dataOffset = 0;
					int count;
					// Each record is three bytes read as kind, column, row. All three arrays share
					// the count that is read first.
					enemyColumns = new byte[count = readCount(data)];
					enemyKinds = new byte[count];
					enemyRows = new byte[count];
					for (int i = 0; i < count; i++) {
						enemyKinds[i] = readByte(data);
						enemyColumns[i] = readByte(data);
						enemyRows[i] = readByte(data);
					}
					int animationCount;
					animations = new int[animationCount = readCount(data)][];
					for (int i = 0; i < animationCount; i++) {
						animations[i] = new int[4];
						// The first field of each animation is stored with 30 added to the byte
						// read.
						animations[i][0] = 30 + readByte(data);
						animations[i][1] = readByte(data);
						animations[i][2] = readShort(data);
						animations[i][3] = readShort(data);
					}
					int linkCount;
					animationLinks = new int[linkCount = readCount(data)][];
					for (int i = 0; i < linkCount; i++) {
						animationLinks[i] = new int[3];
						animationLinks[i][0] = readByte(data);
						animationLinks[i][1] = readByte(data);
						// The third field of each link is stored with 30 added, the same offset as
						// the animation's first field.
						animationLinks[i][2] = 30 + readShort(data);
					}
					int areaCount;
					hitAreas = new int[areaCount = readCount(data)][];
					for (int i = 0; i < areaCount; i++) {
						hitAreas[i] = new int[4];
						hitAreas[i][0] = readByte(data);
						hitAreas[i][1] = readByte(data);
						hitAreas[i][2] = readShort(data);
						hitAreas[i][3] = readShort(data);
					}
					int spawnCount;
					spawnPoints = new int[spawnCount = readCount(data)][];
					for (int i = 0; i < spawnCount; i++) {
						spawnPoints[i] = new int[4];
						spawnPoints[i][0] = readByte(data);
						spawnPoints[i][1] = readByte(data);
						// The third spawn field is stored minus one, so a stored 0 becomes -1.
						spawnPoints[i][2] = readByte(data) - 1;
						spawnPoints[i][3] = readShort(data);
					}
					selectedEntry = -1;
					entriesLoaded = false;
					// Marks every entry dirty so it is rebuilt after the new tables are in place.
					for (int i = 0; i < dirtyFlags.length; i++) {
						dirtyFlags[i] = true;
					}
				} catch (Exception e) {}
				try {
					openPack("/34");
					byte[] data = readEntry(0);
					closePack();
					dataOffset = 0;
					int count;
					bubbleKinds = new byte[count = readCount(data)];
					bubbleColumns = new byte[count];
					bubbleRows = new byte[count];
					for (int i = 0; i < count; i++) {
						bubbleKinds[i] = readByte(data);
						bubbleColumns[i] = readByte(data);
						bubbleRows[i] = readByte(data);
					}
				} catch (Exception e) {}
				// Clears the boss selection before the pickup table is read. Mode 2 or 3 sets it
				// again for boss stages.
				bossIndex = -1;
				bossSpriteSlot = -1;
				try {
					openPack("/32");
					byte[] data = readEntry(0);
					closePack();
					dataOffset = 0;
					int count;
					pickupKinds = new byte[count = readCount(data)];
					pickupColumns = new byte[count];
					pickupRows = new byte[count];
					for (int i = 0; i < count; i++) {
						pickupKinds[i] = readByte(data);
						pickupColumns[i] = readByte(data);
						pickupRows[i] = readByte(data);
					}
				} catch (Exception e) {}
				break;
			case 14:
				try {
					openPack("/33");
					byte[] data = readEntry(0);
					closePack();
					dataOffset = 0;
					int count;
					// Entries are stored by the id read from the data, not by loop position. For
					// example, count 3 with ids 2, 0, 1 fills all three slots. An id of 3 or more
					// throws, the empty catch swallows it, and the remaining records stay zero.
					itemSprite = new byte[count = readCount(data)];
					itemPoints = new byte[count];
					itemEffect = new byte[count];
					for (int i = 0; i < count; i++) {
						byte id = readByte(data);
						byte sprite = readByte(data);
						byte points = readByte(data);
						byte effect = readByte(data);
						itemSprite[id] = sprite;
						itemPoints[id] = points;
						itemEffect[id] = effect;
					}
				} catch (Exception e) {}
				try {
					// Sound setup failing is ignored, so the slot and state arrays below are still
					// created.
					openSoundPack("/0");
					Media.initSounds(55);
					Media.setVolume(100);
				} catch (Exception e) {}
				soundSlots = new byte[55];
				for (int i = 0; i < 55; i++) {
					soundSlots[i] = -1;
				}
				soundStates = new byte[55];
				for (int i = 0; i < 55; i++) {
					soundStates[i] = 0;
				}
				// Every channel starts at volume 15.
				for (int i = 0; i < SoundConfig.channelCount; i++) {
					channelVolumes[i] = 15;
				}
				// Assigns sound indices 21 to 54 to numbered groups one call at a time. Note that
				// index 50 is set before 45.
				setSoundGroup(21, 2);
				setSoundGroup(22, 3);
				setSoundGroup(23, 2);
				setSoundGroup(24, 2);
				setSoundGroup(25, 2);
				setSoundGroup(26, 2);
				setSoundGroup(27, 3);
				setSoundGroup(28, 2);
				setSoundGroup(29, 2);
				setSoundGroup(30, 2);
				setSoundGroup(31, 2);
				setSoundGroup(32, 2);
				setSoundGroup(33, 2);
				setSoundGroup(34, 1);
				setSoundGroup(35, 1);
				setSoundGroup(36, 2);
				setSoundGroup(37, 2);
				setSoundGroup(38, 3);
				setSoundGroup(39, 4);
				setSoundGroup(40, 2);
				setSoundGroup(41, 1);
				setSoundGroup(42, 2);
				setSoundGroup(43, 2);
				setSoundGroup(44, 1);
				setSoundGroup(50, 1);
				setSoundGroup(45, 1);
				setSoundGroup(46, 4);
				setSoundGroup(47, 3);
				setSoundGroup(48, 2);
				setSoundGroup(49, 3);
				setSoundGroup(51, 2);
				setSoundGroup(52, 2);
				setSoundGroup(53, 2);
				setSoundGroup(54, 2);
				// Everything outside the music range is cached as a sound effect up front.
				try {
					openPack("/35");
					// Only indices below the first music bound or above the last are loaded here.
					// For example, if the bounds were 10 and 20, indices 0 to 9 and 21 to 54 would
					// be cached and 10 to 20 left for the music step.
					for (int i = 0; i < 55; i++) {
						if (i < musicRanges[0] || i > musicRanges[musicRanges.length - 1]) {
							new StringBuffer().append("cache sound ").append(i).append(" is ").append(soundLoops[i])
									.toString();
							Media.loadSound(readEntry(i), soundFormat, i, soundLoops[i], 1);
						}
					}
				} catch (Exception e) {} finally {
					// The finally block closes the pack even when a sound fails to load part way
					// through the loop.
					closePack();
				}
				break;
			case 15:
				// Clears the table and ranks before loadSettings and loadHighScores fill them.
				highScores = new int[12];
				highScoreCount = 0;
				highScoreRank = 0;
				loadSettings();
				loadHighScores();
				// Saving is enabled only when both the support check and storage availability
				// pass.
				canSave = hasSaveSupport() && Storage.isAvailable();
				break;
			case 16:
				loadInterface(true);
				break;
			case 17:
				// Puts the game in state 99 before the object and game reset, then sets up the
				// stage at checkpoint 8.
				gameState = 99;
				GameObject.resetAll();
				resetGame();
				openPack("/18");
				sprites[71] = loadSprite(7, 1, 0, 0);
				closePack();
				setupStage(false, 8);
				break;
			case 18:
				// Runs last in the startup sequence, after every asset and setting above has been
				// loaded.
				Platform.init(GloftBUB3.instance, instance, screenWidth, screenHeight);
				break;
			default:
				break;
			}
		} else if (loadingMode == 1) {
			switch (loadingStep) {
			case 0:
				// Mode 1 repeats the state 99 reset and stage setup, reloads slot 71, then loads
				// the menu texts and interface.
				gameState = 99;
				GameObject.resetAll();
				resetGame();
				setupStage(false, 8);
				openPack("/18");
				break;
			case 1:
				sprites[71] = loadSprite(7, 1, 0, 0);
				break;
			case 2:
				closePack();
				break;
			case 3:
				openPack("/14");
				// The texts are read while the pack is open, and it is closed before the interface
				// is loaded.
				loadMenuTexts();
				closePack();
				loadInterface(true);
				break;
			default:
				break;
			}
		} else if (loadingMode == 3) {
			switch (loadingStep) {
			case 0:
				openPack("/14");
				loadGameTextsBegin();
				break;
			case 1:
				loadGameTextsContinue();
				break;
			case 2:
				loadGameTextsFinish();
				closePack();
				break;
			case 3: {
				// Mode 3 rebuilds a stage without the asset steps of mode 2. A boss match takes
				// precedence over a special stage, and the special's data is reloaded here
				// unconditionally.
				int special = findSpecial(world, stage);
				int boss;
				if ((boss = findBoss(world, stage)) >= 0) {
					levelType = 3;
					bossIndex = boss;
					bossSpriteSlot = -1;
				} else if (special >= 0) {
					levelType = 2;
					specialIndex = special;
					loadSpecial(special);
				} else {
					levelType = 1;
				}
				// setStage runs before the object reset and init calls, which rely on the selected
				// stage.
				setStage(stage, world);
				GameObject.resetAll();
				initPlayers();
				initEnemies();
				initItems();
				initBubbles();
				scoreTimer = 0;
				scoreTicks = 0;
				initCamera();
				GameObject.activate(mapObject, false);
				startFade(40);
				deathTimer = 0;
				setupStage(reloading, checkpoint);
				initHud();
				break;
			}
			default:
				break;
			}
		} else if (loadingMode == 2) {
			switch (loadingStep) {
			case 0:
				openPack("/14");
				loadGameTextsBegin();
				break;
			case 1:
				loadGameTextsContinue();
				break;
			case 2:
				loadGameTextsFinish();
				closePack();
				break;
			case 3: {
				// Movement constants are read from table 75, fields 18 to 23, each with 5 as the
				// last argument.
				gravity = tableValue(75, 18, 5);
				jumpSpeed = tableValue(75, 19, 5);
				walkSpeed = tableValue(75, 20, 5);
				fallSpeed = tableValue(75, 21, 5);
				bubbleSpeed = tableValue(75, 22, 5);
				floatSpeed = tableValue(75, 23, 5);
				// hudTop and hudBottom both come from table 3 field 10: hudBottom is hudTop plus
				// the value read with argument 6.
				hudBottom = (hudTop = tableValue(3, 10, 3)) + tableValue(3, 10, 6);
				levelCleared = false;
				for (int i = 0; i < dirtyFlags.length; i++) {
					dirtyFlags[i] = true;
				}
				// A fresh load clears the four bonus flags and resets the game. A reload keeps
				// both.
				if (!reloading) {
					bonusFlags = new boolean[4];
					for (int i = 0; i < 4; i++) {
						bonusFlags[i] = false;
					}
					resetGame();
					int bonus = bonusTable[random(0, bonusCount + 1)];
				}
				int special = findSpecial(world, stage);
				int boss;
				if ((boss = findBoss(world, stage)) >= 0) {
					levelType = 3;
					bossIndex = boss;
					bossSpriteSlot = -1;
				} else if (special >= 0) {
					levelType = 2;
					specialIndex = special;
					// A reload skips loadSpecial because the special stage data is still loaded.
					if (!reloading) {
						loadSpecial(special);
					}
				} else {
					levelType = 1;
				}
				setStage(stage, world);
				if (!reloading) {
					// The layout is read from levelData starting at levelDataOffset, and only
					// while gameState is 0.
					dataOffset = levelDataOffset;
					switch (gameState) {
					case 0:
						Actor.loadLayout(levelData);
						break;
					default:
						break;
					}
					// A fresh load leaves the switch here, so the next call runs step 4.
					break;
				}
				// A reload skips the asset steps and goes straight to the object setup.
				loadingStep = 17;
				break;
			}
			case 5:
				if (!reloading) {
					openPack("/4");
					sprites[61] = loadSprite(1, 1, 0, 0);
					sprites[62] = loadSprite(0, 3, 0, 0);
					sprites[73] = loadSprite(2, 1, 0, 0);
					sprites[48] = loadSprite(3, 1, 0, 0);
					// Slot 75 is loaded only for stages 0 and 3 of world 0.
					if (world == 0 && (stage == 0 || stage == 3)) {
						sprites[75] = loadSprite(4, 1, 0, 0);
					}
					hudY = tableValue(3, 10, 3);
				}
				break;
			case 6:
				loadInterface(false);
				break;
			case 7:
				if (!reloading) {
					openPack("/9");
					int frames;
					// World 3 gets a four-frame sprite, world 4 two frames, and all other worlds
					// one frame.
					switch (world) {
					case 3:
						frames = 4;
						break;
					case 4:
						frames = 2;
						break;
					default:
						frames = 1;
						break;
					}
					sprites[30] = loadSprite(7, frames, 0, 0);
					// The null checks keep sprites that are already loaded. The character and
					// extra-mode checks load only the variant that is needed.
					if (sprites[68] == null && characterType == 0) {
						sprites[68] = loadSprite(0, 1, 0, 0);
					}
					if (sprites[106] == null && characterType == 1) {
						sprites[106] = loadSprite(4, 1, 0, 0);
					}
					if (sprites[69] == null) {
						sprites[69] = loadSprite(1, 1, 0, 0);
					}
					if (sprites[103] == null && extraMode == 3) {
						sprites[103] = loadSprite(3, 1, 0, 0);
					}
					if (sprites[47] == null) {
						sprites[47] = loadSprite(5, 1, 0, 0);
					}
					if (sprites[20] == null && extraMode == 2) {
						sprites[20] = loadSprite(6, 1, 0, 0);
					}
					if (sprites[27] == null) {
						int boss;
						// Bosses 0 and 3 get a three-frame sprite in slot 27. Other values,
						// including -1 for no boss, get one frame.
						if ((boss = bossIndex) != 0 && boss != 3) {
							sprites[27] = loadSprite(2, 1, 0, 0);
						} else {
							sprites[27] = loadSprite(2, 3, 0, 0);
						}
					}
					closePack();
				}
				break;
			case 8:
				if (!reloading) {
					openPack("/35");
				}
				break;
			case 9: {
				int music;
				// State 11 always uses track 17. Otherwise state 2 picks one of 7 ranges at random
				// and other states use musicIndex.
				if (gameState == 11) {
					music = 17;
				} else {
					int range = gameState == 2 ? random(0, 7) : musicIndex;
					int first;
					int pick;
					// Pick one of the two tracks of the range, avoiding the one played last.
					if ((music = wrap(pick = (first = musicRanges[range << 1]) + random(0, 2), first, first + 2 - 1)) == lastMusic) {
						music++;
						music = wrap(music, first, first + 2 - 1);
					}
				}
				// The chosen track is stored as both current and last, so the next selection
				// avoids repeating it.
				currentMusic = music;
				musicState = 1;
				lastMusic = music;
				// The track is loaded as a looping sound. The pack is closed in finally, so a
				// failed read still closes it.
				if (music >= 0) {
					try {
						openPack("/35");
						byte[] data = readEntry(music);
						Media.loadSound(data, soundFormat, music, true, 1);
					} catch (Exception e) {} finally {
						closePack();
					}
				}
				break;
			}
			case 11:
				if (!reloading) {
					closePack();
				}
				break;
			case 12:
				if (!reloading) {
					openPack("/6");
					if (sprites[24] == null) {
						sprites[24] = loadSprite(1, 1, 0, 0);
					}
					if (sprites[25] == null) {
						sprites[25] = loadSprite(2, 1, 0, 0);
					}
					if (sprites[26] == null) {
						sprites[26] = loadSprite(3, 1, 0, 0);
					}
					// Slot 29 is loaded only when bonus flag 0 is set. The flags are discarded in
					// the next step.
					if (bonusFlags[0]) {
						sprites[29] = loadSprite(0, 1, 0, 0);
					}
				}
				break;
			case 13:
				if (!reloading) {
					closePack();
					// Only set to null on a fresh load, so a reload keeps the flags set in step 3.
					bonusFlags = null;
				}
				break;
			case 14:
				if (!reloading && levelType == 3) {
					openPack("/5");
					int boss;
					// Boss 0 reuses slot 27, already loaded in step 7. The break statements leave
					// the switch once a boss is matched.
					if ((boss = bossIndex) == 0) {
						bossSpriteSlot = 27;
						break;
					}
					if (boss == 1) {
						sprites[102] = loadSprite(1, 1, 0, 0);
						bossSpriteSlot = 102;
						break;
					}
					if (boss == 2) {
						sprites[31] = loadSprite(0, 1, 0, 0);
						bossSpriteSlot = 31;
					}
				}
				break;
			case 15:
				if (!reloading) {
					closePack();
				}
				break;
			case 16:
				if (!reloading) {}
				break;
			case 17:
				if (!reloading) {
					closePack();
				}
				break;
			case 18:
				// Steps 18 to 23 run for both fresh loads and reloads: object reset, players,
				// enemies, items and bubbles, then camera, fade and HUD.
				GameObject.resetAll();
				break;
			case 19:
				initPlayers();
				break;
			case 21:
				initEnemies();
				break;
			case 22:
				initItems();
				initBubbles();
				break;
			case 23:
				scoreTimer = 0;
				scoreTicks = 0;
				initCamera();
				GameObject.activate(mapObject, false);
				startFade(40);
				deathTimer = 0;
				// The stage setup uses reloading and checkpoint, so a reload resumes from the
				// stored checkpoint.
				setupStage(reloading, checkpoint);
				bonusTimer = 0;
				initHud();
				// initTimers and the bonusTimer reset happen only in this mode; mode 3 ends at
				// initHud.
				initTimers();
				break;
			default:
				break;
			}
		} else if (loadingMode == 5) {
			switch (loadingStep) {
			case 0:
				// Mode 5 resets to state 99 and loads the sprites in slots 13, 105, 55, 56, 30 and
				// 69 from three packs.
				gameState = 99;
				GameObject.resetAll();
				resetGame();
				openPack("/18");
				break;
			case 1:
				sprites[13] = loadSprite(4, 15, 0, 0);
				sprites[105] = loadSprite(3, 1, 0, 0);
				break;
			case 2:
				closePack();
				break;
			case 3:
				openPack("/8");
				if (sprites[55] == null) {
					sprites[55] = loadSprite(8, 1, 0, 0);
				}
				if (sprites[56] == null) {
					sprites[56] = loadSprite(9, 1, 0, 0);
				}
				closePack();
				openPack("/9");
				sprites[30] = loadSprite(7, 1, 0, 0);
				sprites[69] = loadSprite(1, 127, 0, 0);
				closePack();
				break;
			default:
				break;
			}
		} else if (loadingMode == 7) {
			switch (loadingStep) {
			case 1:
				// Mode 7 has no step 0, so its first call only advances. Its texts are read over
				// three calls, and the pack stays open from step 1 to step 3.
				openPack("/14");
				loadExtraTextsBegin();
				break;
			case 2:
				loadExtraTextsContinue();
				break;
			case 3:
				loadExtraTextsFinish();
				closePack();
				break;
			case 4:
				openPack("/16");
				break;
			case 5:
				sprites[14] = loadSprite(1, 1, 0, 0);
				closePack();
				break;
			case 6:
				// Loads slot 87 only when it is absent, so this pack is never opened if the sprite
				// is already loaded.
				if (sprites[87] == null) {
					openPack("/12");
					sprites[87] = loadSprite(8, 1, 0, 0);
					closePack();
				}
				break;
			case 7:
				openPack("/18");
				if (sprites[105] == null) {
					sprites[105] = loadSprite(3, 1, 0, 0);
				}
				if (sprites[11] == null) {
					sprites[11] = loadSprite(1, 1, 0, 0);
				}
				if (sprites[21] == null) {
					sprites[21] = loadSprite(2, 1, 0, 0);
				}
				if (sprites[16] == null) {
					sprites[16] = loadSprite(6, 1, 0, 0);
				}
				if (sprites[19] == null) {
					sprites[19] = loadSprite(5, 1, 0, 0);
				}
				if (sprites[13] == null) {
					sprites[13] = loadSprite(4, 1, 0, 0);
				}
				closePack();
				break;
			default:
				break;
			}
		} else if (loadingMode == 8) {
			switch (loadingStep) {
			case 0:
				if (!reloading) {}
				break;
			case 1:
				// Mode 8 tears down a level. It releases the first 80 objects, closes a bonus
				// stage, then clears actors, bubbles, items, enemies, effects and shields.
				for (int i = 0; i < 80; i++) {
					releaseObject(i, true);
				}
				if (gameState == 9) {
					endBonusStage();
				}
				GameObject.stopAll();
				GameObject.removeAll();
				Actor.resetAll();
				itemCount = 0;
				// The bonus score is cleared only when leaving state 3.
				if (gameState == 3) {
					bonusScore = 0;
				}
				clearBubbles();
				clearItems();
				clearEnemies();
				// Each object is removed from GameObject before its field is nulled, so no
				// reference to it stays behind.
				GameObject.remove(cloudObject);
				cloudObject = null;
				GameObject.remove(effectObject);
				effectObject = null;
				for (int i = 0; i < 5; i++) {
					clearPlayerEffects(i);
				}
				shieldTimer = 0;
				GameObject.remove(shieldObject);
				shieldOwner = null;
				shieldObject = null;
				for (int i = 0; i < 5; i++) {
					clearPlayerShots(i);
				}
				overlaySprite = null;
				GameObject.destroy(mapObject);
				mapObject = null;
				// Drops the tile data along with the map object so the next level starts from an
				// empty layout.
				Actor.count = 0;
				Actor.tiles = null;
				Actor.tileFlags = null;
				Actor.tileLinks = null;
				clearLevel();
				// Menu texts are loaded as soon as the level is cleared, in the same step.
				openPack("/14");
				loadMenuTexts();
				closePack();
				break;
			case 2:
				// Level sprites are freed only when not reloading, so a reload keeps them for mode
				// 2 to reuse.
				if (!reloading) {
					sprites[17] = null;
					sprites[18] = null;
					sprites[29] = null;
					sprites[46] = null;
					sprites[53] = null;
					sprites[51] = null;
					sprites[57] = null;
					sprites[61] = null;
					sprites[62] = null;
					sprites[63] = null;
					sprites[64] = null;
					sprites[31] = null;
					sprites[102] = null;
					sprites[73] = null;
					sprites[48] = null;
					sprites[75] = null;
					sprites[68] = null;
					sprites[69] = null;
					sprites[106] = null;
					sprites[103] = null;
					sprites[20] = null;
					sprites[47] = null;
					sprites[27] = null;
					sprites[24] = null;
					sprites[25] = null;
					sprites[26] = null;
					sprites[30] = null;
					releaseLevelSprites();
					releaseResources();
					System.gc();
				}
				break;
			default:
				break;
			}
		} else if (loadingMode == 9) {
			switch (loadingStep) {
			case 0:
				if (!reloading) {}
				break;
			case 1:
				// Mode 9 performs the same teardown as mode 8.
				for (int i = 0; i < 80; i++) {
					releaseObject(i, true);
				}
				if (gameState == 9) {
					endBonusStage();
				}
				GameObject.stopAll();
				GameObject.removeAll();
				Actor.resetAll();
				itemCount = 0;
				if (gameState == 3) {
					bonusScore = 0;
				}
				clearBubbles();
				clearItems();
				clearEnemies();
				GameObject.remove(cloudObject);
				cloudObject = null;
				GameObject.remove(effectObject);
				effectObject = null;
				for (int i = 0; i < 5; i++) {
					clearPlayerEffects(i);
				}
				shieldTimer = 0;
				GameObject.remove(shieldObject);
				shieldOwner = null;
				shieldObject = null;
				for (int i = 0; i < 5; i++) {
					clearPlayerShots(i);
				}
				overlaySprite = null;
				GameObject.destroy(mapObject);
				mapObject = null;
				Actor.count = 0;
				Actor.tiles = null;
				Actor.tileFlags = null;
				Actor.tileLinks = null;
				clearLevel();
				openPack("/14");
				loadMenuTexts();
				closePack();
				break;
			case 2:
				// Unlike mode 8, these releases run even when reloading.
				sprites[29] = null;
				sprites[46] = null;
				sprites[53] = null;
				sprites[51] = null;
				sprites[57] = null;
				sprites[61] = null;
				sprites[62] = null;
				sprites[63] = null;
				sprites[64] = null;
				sprites[31] = null;
				sprites[102] = null;
				sprites[73] = null;
				sprites[48] = null;
				sprites[75] = null;
				sprites[68] = null;
				sprites[69] = null;
				sprites[106] = null;
				sprites[20] = null;
				sprites[103] = null;
				sprites[47] = null;
				sprites[27] = null;
				sprites[24] = null;
				sprites[25] = null;
				sprites[26] = null;
				sprites[30] = null;
				releaseLevelSprites();
				releaseResources();
				System.gc();
				break;
			// The extra step also frees the menu sprites and the current music track. A failure to
			// free the track is ignored.
			case 3:
				sprites[17] = null;
				sprites[18] = null;
				sprites[104] = null;
				sprites[55] = null;
				sprites[56] = null;
				releaseResources();
				try {
					Media.freeSound(currentMusic);
				} catch (Exception e) {}
				System.gc();
				break;
			default:
				break;
			}
		} else if (loadingMode == 11) {
			switch (loadingStep) {
			// Mode 11 has no step 0 and releases the sprites that mode 7 loaded into slots 14,
			// 105, 21, 16 and 19.
			case 1:
				sprites[14] = null;
				sprites[105] = null;
				sprites[21] = null;
				sprites[16] = null;
				sprites[19] = null;
				releaseResources();
				break;
			default:
				break;
			}
		} else if (loadingMode == 12) {
			switch (loadingStep) {
			// Mode 12 clears the bubbles and level sprites first, then the shared slots in the
			// next call.
			case 0:
				clearBubbles();
				releaseLevelSprites();
				sprites[69] = null;
				break;
			case 1:
				sprites[22] = null;
				sprites[71] = null;
				sprites[18] = null;
				sprites[17] = null;
				sprites[104] = null;
				releaseResources();
				break;
			default:
				break;
			}
		} else if (loadingMode == 10) {
			switch (loadingStep) {
			case 0:
				// Mode 10 releases the title and cursor objects before nulling their sprite slots.
				GameObject.release(titleObject);
				GameObject.release(cursorObject);
				releaseLevelSprites();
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
		// For example, with loadingStepCount 4, calls run steps 0 to 3, the fourth call raises
		// loadingStep to 4 and loadingDone is set. A reload's jump to 17 counts the same way.
		if (!loadingDone) {
			loadingStep++;
			loadingProgress++;
			if (loadingStep >= loadingStepCount) {
				System.gc();
				try {
					// The 100 ms pause runs after the garbage collection request and before
					// completion is signalled. An interrupt is ignored.
					Thread.sleep(100L);
				} catch (Exception e) {}
				loadingDone = true;
			}
		}
	}

}
