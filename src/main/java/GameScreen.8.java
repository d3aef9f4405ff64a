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
public final class GameScreen extends BaseCanvas {

	private static int menuTicks;
	private static int animFrame;
	private static int animTimer;
	private static int animPhase2;
	private static int frameDelay2;
	private static String[] slotTexts;
	private static int minOverflow;
	private static int menuLayer;
	private static int aimAngle;
	private static int animPhase4;
	private static int lastMenuId;
	public static int levelIndex;
	public static int mode;
	private static byte[] animFrameD1;
	private static byte[] animFrameD2;
	private static int slowdownTimer;
	private static int slowdownTimer2;
	private static boolean busy2;
	private static boolean focus;
	private static int animFrameC;
	private static int scrollMode;
	private static int animFrameD;
	private static int cellSize2;
	private static boolean fogEnabled;
	private static byte[] extraShapes;
	private static int cursorRow;
	private static int cursorCol2;
	private static int cameraZoom;
	private static int cameraAngle;
	static boolean soundOn2;
	private static int cursorOffset;
	private static int dialogHeight;
	private static int cursorMax;
	private static Sprite hudPanel;
	private static int bonusCounter;
	private static int previousBest;
	private static int boardOffsetY;
	private static int subState;
	private static int bossPhase0;
	public static int boardOffsetX;
	public static int gameMode2;
	private static int cursorIndex2;
	private static int[] coinAnim;
	private static int entityCount;
	private static int[] colCounts;
	private static byte[] levelData;
	private static boolean dropFlag;
	private static short[] bonusTable;
	private static byte[] threatFlags;
	private static int bonusFlag;
	private static short[] frameIndices;
	private static byte[] threatTypes;
	public static boolean gameOver;
	public static boolean backlightOn;
	public static int playerCount;
	private static int shotCount;
	private static int bonusCount;
	public static int aiSpeed;
	public static int aiAggression;
	private static int dragCount;
	private static int flickCount;
	public static int aiTargetX;
	public static int aiTargetY;
	private static int comboCount;
	private static int levelIndex4;
	private static int elapsedMs2;
	private static int cellSize;
	private static int cellOffset;
	public static int fuel;
	private static int cannonHitCount;
	public static int screenId;
	private static int entityIndex;
	private static int levelsLoaded;
	private static int clearCount;
	private static boolean hitFlag;
	public static int spacing;
	private static int fpsCounter;
	private static int aimX;
	private static int stageTimer;
	private static String statusText;
	public static int boardTop;
	public static int fadeCounter;
	private static boolean alive;
	private static boolean endless;
	private static boolean freezeInput;
	static int cooldownTimer;
	public static boolean soundOn3;
	private static short[][][] tileGrid;
	private static int[] entityOffsets;
	private static int currentRow;
	private static int[][] cellValues;
	private static boolean[][] levelCleared;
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
	private static boolean paused;
	private static boolean runtimeFlag;
	private static boolean aegisIntercept;
	private static int[] barRect;
	static Actor[] entities;
	public static int aiMode;
	private static Sprite dialogPanel;
	private static int animStep4;
	private static int[][] actorSnapshots;
	private static int markerX;
	private static int markerY;
	private static int snapshotIndex;
	private static int snapshotTimer;
	private static int snapshotPhase;
	private static int eventType2;
	private static int eventCount;
	private static Sprite cameraSprite;
	private static Sprite cameraSprite2;
	private static int bounceTimer;
	private static int idleCount2;
	private static int anchorY2;
	private static int cursorY2;
	private static int queueCount;
	public static int fadeLevel;
	private static int fadeTarget2;
	private static int lastDelta;
	private static int dangerValue;
	private static Sprite heartSprite;
	private static Sprite buttonPanel;
	private static int bonusTimer;
	public static int cursorY;
	private static int bumpTicks;
	private static int comboTimer;
	private static short[] intensity;
	private static int bonusTimer5;
	static boolean[] boolTable;
	private static boolean collectPhase;
	private static boolean needsRedraw;
	private static int[] playerScores;
	private static int score;
	private static int bonusScore;
	private static boolean newRecord;
	private static int menuCursor;
	private static boolean bossPhase2;
	private static int glowTimer;
	private static short[][] iconRects;
	private static boolean[] iconLit;
	private static int menuRound;
	private static int pulseCount;
	private static int pulseTimer;
	private static int bottomY;
	private static int bonusTimer2;
	private static int[] entityHashes;
	private static int flagO;
	private static int bonusTimer3;
	private static int animStep2;
	private static int animStep3;
	private static int stateFlags;
	private static Sequence dialogBox;
	private static Sprite cannonSprite;
	private static Sequence iconSprite;
	private static Sprite hudIconB;
	private static int iconKind;
	private static Sprite buttonSprite;
	private static Sequence cornerSprite;
	private static Sprite cursorPanel;
	private static int cursorBaseX;
	private static int cursorBaseY;
	private static Sprite bannerSprite;
	private static int flashTimer;
	private static int flashTimer2;
	private static int comboTimer2;
	private static boolean hasSaveSlot;
	private static int cursorCol3;
	private static int cursorRow3;
	private static int side;
	private static boolean scrollEnabled;
	public static Sequence[] sprites;
	private static int phase3;
	private static long startPlayTime;

	private static void initLevel() {
		// getFrameBounds writes into barRect, and the second call overwrites it, so boardTop must
		// be read before frame 2's bounds are fetched.
		sprites[60].getFrameBounds(0, 1, barRect, 0);
		boardTop = barRect[2] - 2;
		sprites[60].getFrameBounds(0, 2, barRect, 0);
		fadeCounter = barRect[2] - 2;
		Sprite2.computeBounds();
		menuCursor = 0;
		animStep3 = 0;
		flagO = -1;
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
		aiTargetX = 0;
		aiTargetY = 0;
		comboCount = 0;
		cannonHitCount = 0;
		playerGold2 = 0;
		// Only modes 2 and 11 restart clearCount; in other modes it carries over between levels
		// and grows in updateScreen case 9 each time command 51 ends a round.
		if (gameMode2 == 2 || gameMode2 == 11) {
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
			playerScores[i] = 0;
		}
		bonusTimer2 = 0;
		// Case 18 of updateScreen waits for bottomY >= spacing, so this starting value lets that
		// wait pass as long as bottomY has not been lowered.
		bottomY = spacing;
		resetWorld();
		boolTable[0] = false;
		boolTable[1] = false;
		boolTable[2] = false;
		soundOn3 = false;
		pulseCount = 0;
		pulseTimer = 0;
		needsRedraw = false;
		collectPhase = false;
		bounceTimer = 0;
		idleCount2 = 0;
		// Each sprite is released before being recreated so the previous level's instance is not
		// left behind; cameraSprite2 is created here but not activated.
		Sprite.releaseSprite(cameraSprite);
		Sprite.setLooping(cameraSprite = Sprite.createAnimated(sprites[27], 0, 0, 0, 0, 400, 20, 3), false);
		Sprite.activate(cameraSprite);
		Sprite.releaseSprite(cameraSprite2);
		Sprite.setLooping(cameraSprite2 = Sprite.createAnimated(sprites[28], 0, 0, 0, 0, 399, 20, 3), false);
		for (int i = 0; i < 5; i++) {
			resetUnit(i);
		}
		switch (eventType2) {
			case 1:
				break;
            default: {
				eventCount = 1;
				break;
			}
		}
		// After this second switch eventCount is 1 for every eventType2.
		switch (eventType2) {
			case 1:
				eventCount = 1;
				break;
            default:  {
				eventCount = 1;
				break;
			}
		}
		// The chained assignment sets anchorY2 to spacing and cursorY 8 pixels above it, for
		// example spacing 40 gives cursorY 32.
		cursorY = (anchorY2 = spacing) - 8;
		cursorY2 = 0;
		queueCount = 0;
		fadeLevel = 200;
		fadeTarget2 = 0;
		Sequence panelSequence = sprites[28];
		Sprite.releaseSprite(buttonPanel);
		Sprite.setLooping(buttonPanel = Sprite.createAnimated(panelSequence, 0, 0, 0, 0, 401, 20, 1), true);
		Sprite.activate(buttonPanel);
		Sprite.releaseSprite(heartSprite);
		Sprite.setLooping(heartSprite = Sprite.createAnimated(panelSequence, 0, 0, 0, 0, 405, 20, 1), true);
		lastDelta = -1;
		dangerValue = computeDangerValue();
		chooseAction();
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
		if (cannonSprite != null) {
			Sprite.releaseSprite(cannonSprite);
			cannonSprite = null;
		}
		if (buttonSprite != null) {
			Sprite.releaseSprite(buttonSprite);
			buttonSprite = null;
		}
		// count picks the frame for cannonSprite and frame picks it for hudIconB: each is 1 when
		// cursorCol3 or cursorRow3 is above 1, otherwise 0.
		int count = 0;
		int frame = 0;
		if (cursorCol3 > 1)
			count = 1;
		if (cursorRow3 > 1)
			frame = 1;
		buttonSprite = Sprite.createAnimated(sprites[104], side, 0, 0, 0,
				500, 20, 1);
		cannonSprite = Sprite.createLooped(dialogBox, count, 0, 410);
		setSpriteFrame(0, 20);
		iconKind = 19;
		if (hudIconB != null) {
			Sprite.releaseSprite(hudIconB);
		}
		hudIconB = Sprite.createLooped(iconSprite, frame, iconKind, 400);
		Sprite.setMode(hudIconB, iconKind, 20);
		cursorPanel = Sprite.createAnimated(cornerSprite, 0, cursorBaseX,
				cursorBaseY, 0, 300, 20, 1);
		comboTimer = 0;
		// Only aiMode 3 captures a snapshot of up to four actors' items, together with the marker
		// position and dialogPanel used later.
		switch (aiMode) {
			case 3: {
				for (int u = 0; u < 4; u++) {
					Actor actor = entities[u];
					if (actor != null) {
						refreshActor(u);
					}
					// four values per item: x, y, type and a zero slot
					actorSnapshots[u] = new int[actor.itemCount << 2];
					for (int k = 0; k < actor.itemCount; k++) {
						Sprite2 item;
						if ((item = actor.items[k]) != null) {
							actorSnapshots[u][k << 2] = item.x;
							actorSnapshots[u][(k << 2) + 1] = item.y;
							actorSnapshots[u][(k << 2) + 2] = item.type;
							actorSnapshots[u][(k << 2) + 3] = 0;
						}
					}
				}
				snapshotIndex = 0;
				markerX = lookupValue(63, 0, 5);
				// The looked-up value is multiplied before the integer division, so 400 gives 400
				// * 160 / 800 - 10 = 70.
				markerY = (markerY = lookupValue(63, 2, 5)) * 160 / 800 - 10;
				// dialogPanel stays non-null while it exists, and updateScreen case 16 will not
				// leave its countdown in three-player games until it is cleared.
				Sprite.activate(dialogPanel = Sprite.createAnimated(sprites[27], 1, -1, -1, 11, 100, 20, 10));
				snapshotTimer = 0;
				snapshotPhase = 0;
				animStep4 = 0;
				break;
			}
		}
		resetState();
		switch (gameMode2) {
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
		switch (gameMode2) {
			default: {
				bannerSprite = Sprite.createAnimated(sprites[60], 0, 0,
						0, 0, 300, 20, 5);
				break;
			}
			case 2:
            case 11: {
				bannerSprite = Sprite.createAnimated(sprites[60], 0, 0,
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
						sprites[5].drawTextAnimated(graphics, getSlotString(backlightOn ? 105 : 106),
								getScreenWidth() >> 1, spacing >> 1, 3);
						return;
					}
					else if(aimX < 3250) {
						sprites[5].drawText(graphics, getSlotString(backlightOn ? 105 : 106),
								getScreenWidth() >> 1, spacing >> 1, 3);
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
					if (gameMode2 == 2) {
						statusText = getSlotString(51);
					} else if (gameMode2 == 11) {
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
					sprites[5].setFontMode(1);
					sprites[5].prepareText(statusText);
					int lineHeight = Sequence.getLineHeight();
					sprites[3].drawText(graphics,
							(new StringBuffer()).append("")
									.append(getSlotString(190))
									.toString(), getScreenWidth() >> 1,
							(getScreenHeight() >> 1) + lineHeight, 3);
				}
				// The font mode is reset before the label is drawn at a quarter of the screen
				// height, so the label never uses mode 1.
				sprites[5].resetFontMode();
				sprites[5].drawText(graphics, statusText, getScreenWidth() >> 1, getScreenHeight() >> 2,
						3);
				break;
			}
			case 28: {
				drawResultScreen();
				break;
			}
			// saveFontMode and resetFontMode enclose the subState drawing, so whatever font mode
			// the tile passes set does not carry into later drawing.
			case 29: {
				sprites[3].saveFontMode();
				switch (subState) {
					default:
						break;
					case 0:
						drawResultScreen();
						break;
					case 1:
						processTiles(mode + 56, false, 0, 0);
						break;
					case 2:
						// Sets tile 55 with bossPhase0 before both tile layers are processed;
						// layer mode + 56 is processed first.
						setTile(55, 0, 16, bossPhase0);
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

			if(gameMode2 == 3) {
				aimX = 0;
				screenId = 18;
			} else {
				screenId = 30;
			}

			dropFlag = false;
			if(hitFlag) renderFrame(false);
		}

		switch (screenId) {
			default:
				break;
			// Waits for bottomY to reach spacing; a hit round then goes to the summary, otherwise
			// screen 16 counts down 1400 ms.
			case 18: {
				if (bottomY >= spacing) {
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
						&& (gameMode2 == 0 || gameMode2 == 10 || gameMode2 == 3 || gameMode2 == 9)
						&& currentRow == 7 && aiMode == 2) {
					if (gameMode2 == 3) {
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
					switch (gameMode2) {
						default:
							screenId = 21;
							break;
						case 2:
						case 11: {
							renderFrame(false);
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
				updatePlayer();
				updateGameplay();
				updateState2();
				// In mode 2, command 51 becomes command 50, handled by the win branch below; in
				// other modes it is a loss that plays sound 2 and adds to clearCount.
				if (removeCommand(51)) {
					if (gameMode2 == 2) {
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
					renderFrame(false);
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
				if (gameMode2 != 11) {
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
				clearClearState();
			
			
				if (hitFlag) {
					if (gameMode2 == 3) {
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
			// Moves entityIndex forward one entry per tick and keeps busy2 set. When focus is set
			// or scrolling is off, entries whose colCounts value is non-zero are skipped at once.
			// Two-player games then go straight to screen 5, and all others pass through 3 and 4
			// first.
			case 2: {
				if (focus || !scrollEnabled) {
					focus = false;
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
				if (gameMode2 == 2 || gameMode2 == 11) {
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
					focus = false;
					dropFlag = false;
				}
				renderFrame(false);
				break;
			}
			case 25: {
				phase3 = -1;
				aimX = 0;
				if (gameMode2 != 2 && gameMode2 != 11) {
					screenId = 28;
					storeResults();
					prepareResultScreen();
					break;
				}
				// previousBest is read before the record is replaced. With a best of 900, a score
				// of 700 and a bonus of 300, the total of 1000 becomes the new best and newRecord
				// is set; a tie does not count as a record.
				levelCleared[mode][levelIndex] = true;
				screenId = 28;
				saveLevelState();
				storeResults();
				prepareResultScreen();
				previousBest = bestCounts[mode][levelIndex];
				if (score + bonusScore > bestCounts[mode][levelIndex]) {
					bestCounts[mode][levelIndex] = score + bonusScore;
					newRecord = true;
					break;
				}
				newRecord = false;
				break;
			}
			// The first pass opens menu 103 and waits for focus. After that, runtimeFlag leaves as
			// a hit round and aegisIntercept flushes pending work and goes to the summary; with
			// neither set, focus is already cleared, so the menu opens again on the next tick.
			case 27: {
				if (!focus) {
					openMenu(103, 0, true, false);
					phase3 = 1;
					busy2 = true;
					break;
				}
				focus = false;
				if (runtimeFlag) {
					if (gameMode2 == 3) {
						aimX = 0;
						screenId = 18;
					} else {
						screenId = 30;
					}
					hitFlag = true;
					break;
				} else if (aegisIntercept) {
					aegisIntercept = false;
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
					nextValue = selectHint();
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
				// A hint pauses sprites and waits on screen 7, except in two-player games.
				// Otherwise play starts, and commands 41 and 39 are queued only when the level has
				// no code or the mode is 2 or 11.
				if (hasHint() && playerCount != 2) {
					queueCommand(76);
					screenId = 7;
					Sprite.paused = true;
					playSound(44, 1, false, false);
					break;
				}
				screenId = 9;
				if (lookupCode(mode, levelIndex) == -1 || gameMode2 == 2 || gameMode2 == 11) {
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
			// First tick after initLevel: it plays the stored sound only when cameraZoom is not
			// negative, then moves to screen 2.
			case 0: {
				screenId = 2;
				hitFlag = false;
				if (cameraZoom >= 0) {
					queueSound(cameraZoom, cameraAngle);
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
					minOverflow = 9;
					menuLayer = 4;
					aimAngle = 4;
					animPhase4 = 13;
					handleEvent(4);
				} else {
					comboCount4 += bonusCount;
					shotTotal += shotCount;
					timeTotal += elapsedMs2;
					bonusTotal += fuel;
					damageTaken += comboCount;
					if (backlightOn) {
						advanceStreak(levelIndex, mode);
					}
					if (alive) {
						alive = false;
						// Moves to the next level: levelIndex 9 becomes 10, which returns to 0.
						// Winning the tenth level of mode 4 also sets hasSaveSlot, and a level
						// that is not set in blockedMap also sends levelIndex back to 0.
						levelIndex++;
						if (levelIndex >= 10) {
							if (backlightOn && levelIndex == 10
									&& mode == 4) {
								levelIndex = 0;
								minOverflow = 10;
								menuLayer = 4;
								aimAngle = 2;
								animPhase4 = 14;
								hasSaveSlot = true;
							} else {
								levelIndex = 0;
								minOverflow = 10;
								menuLayer = 4;
								aimAngle = 8;
								animPhase4 = 15;
							}
						} else if (!blockedMap[mode][levelIndex]) {
							levelIndex = 0;
							minOverflow = 10;
							menuLayer = 4;
							aimAngle = 8;
							animPhase4 = 8;
						} else {
							minOverflow = 9;
							menuLayer = 4;
							aimAngle = 3;
							animPhase4 = 13;
						}
					} else if (freezeInput) {
						freezeInput = false;
						minOverflow = 9;
						menuLayer = 4;
						switch (gameMode2) {
							case 2:
							case 11: {
								aimAngle = 8;
								animPhase4 = 30;
								break;
							}
							default: {
								aimAngle = 2;
								animPhase4 = 6;
							} break;
						}
					} else if (lastMenuId != 8 && !endless) {
						minOverflow = 9;
						menuLayer = 4;
						aimAngle = 8;
						animPhase4 = 8;
					} else {
						endless = false;
						minOverflow = 10;
						menuLayer = 4;
						aimAngle = 8;
						animPhase4 = 8;
					}
					// lastMenuId is set to 13 after the check above, so the next summary sees a
					// value other than 8 unless something else sets it.
					lastMenuId = 13;
					handleEvent(4);
				}
				// The background track is started whether or not the round was a hit.
				playBGM(48);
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
		if (gameMode2 == 11
				&& (Sprite2.stateDirty || Sprite2.hasEffect
						|| isTimerRunning())) {
			return;
		} else {
			elapsedMs2 += BaseCanvas.elapsedMillis;
			return;
		}
	}

}
