/*
 * Loads and frees the game screen's resources in small numbered steps, so the work spreads over
 * many frames. Each call to tickScreen runs one step of the script chosen by cursorRow, then moves
 * frameOffset on until frameLength is reached. Steps open a resource with selectResource, build
 * Sequences into the shared sprites slots, and close it; every step between an open and its close
 * reads from that open resource. Stage bytes are read once into rawTextureBytes, and later parsers
 * rewind the shared readPos cursor to stageReadEnd. Some scripts tear down instead: they null
 * sprite slots, empty pools and run the garbage collector.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {

	private static int phase;
	private static int menuIndex = 0;
	private static int frameCountdown = 3;
	/**
	 * Resource names indexed by mode; loadStageData and loadLevel use them to pick which resource
	 * holds level entries.
	 */
	private static String[] labels;
	private static int cursorRow;
	private static int cursorCol;
	private static int animFrameC;
	private static int animFrameD;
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
	private static int animStart;
	private static int animEnd;
	/**
	 * Cursor shared by every byte parser here; it is reset to 0 before each new buffer and rewound
	 * to stageReadEnd before the stage body is read again.
	 */
	private static int readPos;
	public static int levelIndex;
	public static int mode;
	public static boolean[] flagsArray;
	private static byte[] headerData;
	private static byte[] footerData;
	private static boolean iapAvailable;
	private static int waitTicks;
	private static boolean paused;
	private static boolean redrawNeeded;
	private static int scrollY;
	private static int scrollX;
	private static int scrollSpeed;
	private static boolean gameOver;
	private static boolean levelCleared;
	private static Graphics graphics;
	private static boolean menuOpen;
	private static boolean dialogOpen;
	private static byte[] levelFlags;
	private static int targetRow;
	private static int targetCol;
	private static int shotCount;
	private static int comboCount;
	private static int dropCount;
	private static int aimAngle;
	private static int aimSpeed;
	private static int shakeTimer;
	private static int shakeOffset;
	private static boolean shooting;
	public static int fontIndex;
	public static int bonusScore2;
	public static int bestScore5;
	public static int gameType;
	private static int optionFlags;
	private static int bubbleRow;
	private static boolean hintShown;
	private static byte[] colorsLeft;
	private static boolean ceilingDropped;
	public static boolean levelStarted;
	public static int playerCount;
	/**
	 * Start-of-level bubble bytes, filled by initStageState from the last index down; the array
	 * must already hold at least the stored count.
	 */
	private static byte[] firstBubbles;
	private static int firstBubbleCursor;
	private static int firstBubbleCount;
	private static int dialogHeight;
	private static int elapsedMs2;
	public static int stageNumber;
	private static int score;
	private static int bonusScore;
	/**
	 * When true, script 3 keeps the resources already loaded and jumps from step 4 to step 19.
	 */
	private static boolean forceRefresh;
	public static int playTop;
	public static int bestScore4;
	public static int bonusScore3;
	private static int tileCount;
	private static int spriteCount;
	private static boolean timeAttack;
	private static boolean hurryMode;
	private static boolean warningShown;
	private static short[][][] tileGrid;
	private static boolean ceilingMoving;
	private static int[] rowOffsets;
	private static boolean fastForward;
	static short[] anchorTable;
	private static int[] frameTable;
	private static byte[] frameFlags;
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
	private static int launcherY;
	private static int spritesMax;
	private static Sprite2[] rowSprites;
	private static short[] animFrames;
	private static short[] animDelays;
	private static short[] animFlags;
	private static int equippedArmor;
	static boolean[] visibleFlags;
	private static short[] animLinks;
	private static int endlessLevelCount;
	/**
	 * Per-level tables for gameType 2, each sized for 20 levels; only the first endlessLevelCount
	 * entries are filled.
	 */
	private static byte[] endlessLevelKind;
	private static byte[] endlessRowDelay;
	private static byte[] endlessColorCount;
	private static byte[] endlessSpecialRate;
	private static byte[][] endlessColorSet;
	private static byte[][] endlessColorOdds;
	private static byte[] endlessBombRate;
	private static byte[] endlessStoneRate;
	private static byte[] endlessRainbowRate;
	private static byte[] endlessStarRate;
	private static byte[] endlessIceRate;
	private static byte[] endlessChainRate;
	private static byte[][] endlessThresholds;
	private static byte[][] endlessBonuses;
	private static int endlessRowCount;
	private static int endlessScore;
	private static int endlessLines;
	private static int endlessLevel;
	private static int endlessStep;
	private static int[] endlessQueue;
	private static int endlessRowY;
	private static int endlessRowPeriod;
	private static int endlessRowTimer;
	private static int endlessTimer;
	private static int endlessBonus;
	private static int loadCounter;
	/**
	 * Sequence slots; a null entry means not loaded, so steps test for null before creating and
	 * teardown scripts null them to let them go.
	 */
	public static Sequence[] sprites;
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
						gameType = 99;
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
						gameType = 99;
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
						int resourceId = getResourceId(mode, levelIndex);
						int levelType;
						if ((levelType = getLevelType(mode, levelIndex)) >= 0) {
							playerCount = 3;
							setState(levelType);
						} else if (resourceId >= 0) {
							playerCount = 2;
							equippedArmor = resourceId;
							loadResourceLevel(resourceId);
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
						loadLevels(forceRefresh, bubbleRow);
						break;
					}
					default:
						break;
				}
			} else if (cursorRow == 3) {
				switch (frameOffset) {
					case 0:
						loadStageData(levelIndex, mode);
						loadLevels(forceRefresh, bubbleRow);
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
						// bestScore4 takes the first grid value, and bonusScore3 is that value
						// plus a second one.
						bonusScore3 = (bestScore4 = tileGridValue(3, 9, 3)) + tileGridValue(3, 9, 6);
						for (int i = 0; i < visibleFlags.length; i++) {
							visibleFlags[i] = true;
						}
						// A fresh load starts with four false flags; step 13 reads flagsArray[0]
						// and step 14 drops the array.
						if (!forceRefresh) {
							flagsArray = new boolean[4];
							for (int j = 0; j < 4; j++) {
								flagsArray[j] = false;
							}
							loadGameData();
							randomPick();
						}
						int resourceId = getResourceId(mode, levelIndex);
						int levelType;
						if ((levelType = getLevelType(mode, levelIndex)) >= 0) {
							playerCount = 3;
							setState(levelType);
						} else if (resourceId >= 0) {
							playerCount = 2;
							equippedArmor = resourceId;
							if (!forceRefresh) {
								loadResourceLevel(resourceId);
							}
						} else {
							playerCount = 1;
						}
						// With forceRefresh, frameOffset becomes 18 and the increment below makes
						// it 19, so steps 5 to 18 are skipped.
						if (!forceRefresh) {
							finishLoad();
							break loading;
						}
						frameOffset = 18;
						break loading;
					}
					case 5:
						// gameTypes 2 and 11 set channel volumes 10, 10 and 20; all others set
						// 100, 300 and 40.
						if (gameType != 2 && gameType != 11) {
							releaseTiles();
							Sequence.releaseChannel(0);
							Sequence.releaseChannel(1);
							Sequence.releaseChannel(2);
							Sequence.setChannelVolume(0, 100);
							Sequence.setChannelVolume(1, 300);
							Sequence.setChannelVolume(2, 40);
							break loading;
						}
						releaseTiles();
						Sequence.releaseChannel(0);
						Sequence.releaseChannel(1);
						Sequence.releaseChannel(2);
						Sequence.setChannelVolume(0, 10);
						Sequence.setChannelVolume(1, 10);
						Sequence.setChannelVolume(2, 20);
						break loading;
					case 6:
						if (!forceRefresh) {
							selectResource("/4");
							sprites[48] = createSprite(3, 1, true);
							playTop = tileGridValue(3, 9, 3);
						}
						break loading;
					case 7:
						initMenus();
						break loading;
					case 8:
						if (!forceRefresh) {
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
						if (!forceRefresh) {
							selectResource("/34");
						}
						break loading;
					case 10:
						setupStage();
						break loading;
					case 12:
						if (!forceRefresh) {
							closeResource();
						}
						break loading;
					case 13:
						if (!forceRefresh) {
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
						if (!forceRefresh) {
							closeResource();
							flagsArray = null;
						}
						break loading;
					case 15:
						if (!forceRefresh && playerCount == 3) {
							selectResource("/5");
						}
						break loading;
					case 16:
						if (!forceRefresh) {
							closeResource();
						}
						break loading;
					case 17:
						if (!forceRefresh) {
						}
						break loading;
					case 18:
						if (!forceRefresh) {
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
						gameType = 99;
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
						if (!forceRefresh) {
						}
						break;
					case 1:
						shiftAllLanes(true);
						Sprite.freeAllSprites();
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
						if (!forceRefresh) {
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
						if (!forceRefresh) {
						}
						break;
					case 1:
						shiftAllLanes(true);
						Sprite.freeAllSprites();
						// Clears the first 700 pool entries by hand after freeAllSprites, which
						// script 9 does not do.
						for (int j = 0; j < 700; j++) {
							Sprite.pool[j] = null;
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
						releaseEffects();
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
		// onLoadingDone runs right after the step with frameOffset 19.
		if (!enabled) {
			frameOffset++;
			animStart++;
			if (frameOffset >= frameLength) {
				onLoadingDone();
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
			animFrames = readShortArray(bytes);
			animDelays = readShortArray(bytes);
			animFlags = readShortArray(bytes);
			Sprite2.spriteTypes = readByteArray(bytes);
			Sprite2.spawnMax = readByteArray(bytes);
			Sprite2.max9 = readByteArray(bytes);
			// This byte array is read only to move readPos past it.
			readByteArray(bytes);
			animLinks = readShortArray(bytes);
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
			frameTable = table;
			frameFlags = readByteArray(tableBytes);
			// Replaces the table just read with a fixed list of the values 7 to 28.
			animFrames = new short[] { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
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
			// Reset to these values before the header is parsed.
			fontIndex = 0;
			bestScore5 = -1;
			bonusScore2 = 1;
			readLevelHeader(rawTextureBytes);
			stageReadEnd = readPos;
			return;
		} catch (Exception _ex) {
			return;
		}
	}

	/**
	 * Parses the stage body from just past the header; only gameType 0 has a body to load here.
	 */
	private static void finishLoad() {
		readPos = stageReadEnd;
		switch (gameType) {
		case 0:
			Sprite2.loadLevel(rawTextureBytes);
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
		skinBx = tileGridValue(3, 6, 3);
		skinBy = tileGridValue(3, 6, 6);
		short originX = tileGridValue(3, 6, 3);
		short gridHeight = tileGridValue(3, 8, 6);
		// Each mark is originX plus a share of gridHeight, in 16.16; for example, a gridHeight of
		// 200 gives 50, 100, 150 and 180 added before the shift.
		skinBz = (originX << 16) + (gridHeight * 25 / 100 << 16);
		wallBlock = (originX << 16) + (gridHeight * 50 / 100 << 16);
		cameraLookYAlt = (originX << 16) + (gridHeight * 75 / 100 << 16);
		transparentArc = (originX << 16) + (gridHeight * 90 / 100 << 16);
		readPos = stageReadEnd;
		// gameTypes 2 and 11 allow 300 sprites with a spritesMax of 1; all others allow 100 and
		// 10.
		if (gameType != 11 && gameType != 2) {
			Sprite2.maxSprites = 100;
			spritesMax = 10;
		} else {
			Sprite2.maxSprites = 300;
			spritesMax = 1;
		}

		Sprite2.initGameState();

		switch (gameType) {
		case 0:
			Sprite2.loadLayout(rawTextureBytes);
			break;

		case 2: {
			byte bytes[] = rawTextureBytes;
			try {
				byte startRows = readByte(bytes);
				endlessLevelCount = readShort(bytes);
				new StringBuffer().append("m_endless_num_levels ").append(endlessLevelCount);
				endlessLevelKind = new byte[20];
				endlessRowDelay = new byte[20];
				endlessColorCount = new byte[20];
				endlessSpecialRate = new byte[20];
				endlessColorSet = new byte[20][5];
				endlessColorOdds = new byte[20][5];
				endlessBombRate = new byte[20];
				endlessStoneRate = new byte[20];
				endlessRainbowRate = new byte[20];
				endlessStarRate = new byte[20];
				endlessIceRate = new byte[20];
				endlessChainRate = new byte[20];
				endlessBonuses = new byte[20][6];
				endlessThresholds = new byte[20][4];
				// Each level takes 30 bytes in this order. A count above 20 overflows the tables,
				// and the catch below then stops the parsing.
				for (int i = 0; i < endlessLevelCount; i++) {
					endlessLevelKind[i] = readByte(bytes);
					endlessRowDelay[i] = readByte(bytes);
					endlessColorCount[i] = readByte(bytes);
					endlessSpecialRate[i] = readByte(bytes);
					for (int j = 0; j < 5; j++) {
						endlessColorSet[i][j] = readByte(bytes);
					}
					for (int j = 0; j < 5; j++) {
						endlessColorOdds[i][j] = readByte(bytes);
					}
					endlessBombRate[i] = readByte(bytes);
					endlessStoneRate[i] = readByte(bytes);
					endlessRainbowRate[i] = readByte(bytes);
					endlessStarRate[i] = readByte(bytes);
					endlessIceRate[i] = readByte(bytes);
					endlessChainRate[i] = readByte(bytes);
					endlessThresholds[i][0] = readByte(bytes);
					endlessThresholds[i][1] = readByte(bytes);
					endlessThresholds[i][2] = readByte(bytes);
					endlessThresholds[i][3] = readByte(bytes);
					endlessBonuses[i][0] = readByte(bytes);
					endlessBonuses[i][1] = readByte(bytes);
					endlessBonuses[i][2] = readByte(bytes);
					endlessBonuses[i][3] = readByte(bytes);
					endlessBonuses[i][4] = readByte(bytes);
					endlessBonuses[i][5] = readByte(bytes);
				}
				endlessLevel = 0;
				endlessStep = 0;
				endlessLines = 0;
				endlessScore = 0;
				endlessBonus = 0;
				// 524288 is 8 << 16, so the row sits at playTop + 8 in 16.16; for example, a
				// playTop of 40 gives 48 << 16.
				endlessRowY = (playTop + 4 + 12 << 16) - 524288;
				placeBubble(39, 0, 0, 4194308);
				setAnchor(0, BaseCanvas.getScreenWidth() >> 1 << 16, endlessRowY);
				// Together with the call above, this places bubbles at offsets 0 and ±1 to ±7,
				// fifteen in all.
				for (int step = 1; step <= 7; step++) {
					placeBubble(39, step, 0, 4194308);
					placeBubble(39, -step, 0, 4194308);
				}
				endlessRowCount = 0;
				spawnRow(0);
				for (int i = 0; i < startRows; i++) {
					addEndlessRow();
				}
				endlessQueue = new int[15];
				fillEndlessQueue();
				// The period is 15 divided by the level's row delay, plus 1, and the timer starts
				// at its negative; for example, a delay of 3 gives a period of 6 and a timer of
				// -6. A delay of 0 throws, which the catch absorbs.
				endlessRowTimer = -(endlessRowPeriod = 15 / endlessRowDelay[endlessLevel] + 1);
				endlessTimer = 0;
				Sprite2.refresh();
				break;
			} catch (Exception _ex) {
				break;
			}
		}

		case 3:
			loadType3Level(rawTextureBytes);
			break;

		case 11:
			loadType11Level(rawTextureBytes);
			break;

		default:
			break;
		}
		// Bit 0 of optionFlags turns on both Sprite2 flags.
		if ((optionFlags & 1) != 0) {
			Sprite2.applyFlags(true, true);
		}
		// The stored count sets both the cursor and the count. The bytes are stored from the last
		// index down, so with a count of 3 the first byte read goes to firstBubbles[2].
		int count = readShort(rawTextureBytes);
		firstBubbleCursor = count;
		firstBubbleCount = count;
		int i = count;
		new StringBuffer().append("m_nFirstBubbleCount ").append(firstBubbleCount).append(" m_nFirstBubbleCursor ")
				.append(firstBubbleCursor);
		while (i-- > 0) {
			firstBubbles[i] = readByte(rawTextureBytes);
		}
		readLevelTrailer(rawTextureBytes);
		// launcherY adds two of slot 29's frame sizes and 4 to playTop, in 16.16; it stays 0 when
		// slot 29 is not loaded.
		if (sprites[29] != null) {
			launcherY = playTop + sprites[29].getFrameSize(0) + sprites[29].getFrameSize(4) + 4 << 16;
			return;
		}
		launcherY = 0;
	}

	/**
	 * Re-reads the current level entry from its start without updating rawTextureBytes or
	 * stageReadEnd. Only gameTypes 0 and 3 parse the body here.
	 */
	public static void loadLevel() {
		try {
			int index2 = mode;
			selectResource(labels[index2]);
			byte bytes[] = readBytes(levelIndex);
			closeResource();
			readPos = 0;
			readLevelHeader(bytes);
			switch (gameType) {
			case 0:
				Sprite2.loadLayout(bytes);
				return;

			case 3:
				loadType3Level(bytes);
				return;

			default:
				break;
			}
			return;
		} catch (Exception _ex) {
			return;
		}
	}
}
