/*
 * Runs the per-frame flow of one round as a state machine keyed on screenId. updateFrame is called
 * once per frame: it checks the global reset message first, then runs the branch for the current
 * screenId, and most branches end by writing the next screenId. Branches talk to each other and to
 * the rest of the program through a message queue (pushMessage, removeMessage, indexOfMessage) and
 * through shared static fields. frameDelta drives every timer. The states run from setup (0–7)
 * through play (9), post-round cleanup (11–18), the results tally (20–28) and an optional
 * slideshow (29), and end in state 30, which routes to the next scene through setScreen(4).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * All round state is kept in static fields shared with the rest of the program, so only one round
 * exists at a time.
 */
public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
    /**
     * Every field below is static, so it keeps its value from one round to the next unless a
     * branch of updateFrame or other code resets it.
     */
    private static int layoutMode;
    private static int layoutIndex;
    private static int[] valueTable;
    private static int targetScene;
    private static int nextMode;
    private static int dialogX;
    private static int dialogY;
    private static int lastMenuId;
    /**
     * Used with currentLevel as the second index into blockFlags, blockFlags2 and bestScores.
     * State 30 increments it and wraps it to 0 at 16.
     */
    public static int score;
    public static int currentLevel;
    /**
     * Public so that input handling outside this method can set entries.
     */
    public static boolean[] keyStates;
    private static byte[] resourceBytes;
    private static byte[] levelBytes;
    private static int[] offsetTable;
    private static boolean busy2;
    private static boolean busy;
    private static int bufferPos;
    private static int dialogChoice;
    private static boolean menuVisible;
    private static int[] screenStack;
    private static int transitionDelay;
    private static Unit playerSprite;
    private static int closeStream;
    private static boolean soundEnabled;
    private static boolean pathReady;
    private static boolean isLoaded;
    private static Graphics bufferGraphics;
    private static boolean[] slotVisible;
    private static boolean updatePending;
    private static boolean[] slotEnabled;
    private static int bonusLevel;
    private static int cursorY2;
    private static int[] skillValues;
    private static boolean levelLoaded;
    private static int phaseIntro;
    private static int phaseSpawn;
    private static int phaseFight;
    private static int phaseEnd;
    private static int phaseHold;
    private static int finalRank;
    private static int phaseDone;
    private static int highlightedItem;
    private static int pendingAction2;
    private static int lastState;
    private static long startTime;
    private static long frameStartTime;
    private static long lastFrameTime;
    private static int frameCount;
    private static int currentStage;
    private static int phaseProgress;
    private static Effect cursorSprite2;
    private static Effect effectPainter;
    private static Effect currentBubble;
    private static int bonusCredits;
    private static int baseScore;
    private static String statusText;
    private static int bossAnimStep;
    private static int bossAnimPos;
    private static long elapsedTime2;
    private static int messageKind;
    private static int pendingAction;
    private static int curPickup;
    private static int effectTrack;
    /**
     * Per-level rows of entries that state 29 shows one at a time, indexed by effectTrack.
     */
    private static int[][] bubbleGrid2;
    public static int sceneId;
    private static boolean timerRunning;
    private static int focusIndex;
    /**
     * Only entries 13, 14 and 15 are read here. They are the tally values at which the three
     * result icons in state 28 appear.
     */
    private static int[] thresholds;
    private static int trackCount;
    private static int[] labelIds;
    private static int[] trackFlags;
    private static byte[] cellBytes;
    private static boolean animating4;
    private static int cameraMax;
    private static byte[] messageBytes;
    public static boolean gameOver5;
    public static boolean gameOver2;
    public static int difficulty2;
    private static int levelKills;
    private static int levelCoins;
    private static int levelMoves;
    private static int frameCounter;
    private static int levelPoints;
    private static int elapsedSeconds;
    private static int fadeAlpha;
    public static int levelBonus;
    /**
     * The selector for updateFrame's switch. Values with no case fall to default and do nothing
     * until other code changes the value.
     */
    public static int screenId;
    private static int spawnDelay;
    private static int spawnCounter;
    private static int levelTimer;
    /**
     * When true, state 11 and state 30 take the restart route instead of the normal exit. It also
     * makes paintScreen run on the frames where it is set.
     */
    private static boolean fadeActive;
    public static int screenHeight2;
    /**
     * One counter reused by several states: a countdown in 12, 16 and 17, a count-up in 20 and a
     * zero reset in 13. Each state sets it on entry, so its meaning depends on screenId.
     */
    private static int deathPhase;
    private static int deathCount;
    private static int idleTimer;
    private static boolean paused;
    private static boolean nextMode2;
    private static boolean exitToMenuRequested;
    static int cooldownTimer;
    private static int resultDelay;
    private static boolean musicEnabled;
    private static int currentLevel3;
    private static int unlockedLevel;
    private static boolean[] unlockFlags;
    private static boolean[] achievementAwarded;
    private static int[][] cellTable;
    private static boolean[][] blockFlags;
    private static boolean[][] blockFlags2;
    /**
     * Best tally per [currentLevel][score]. State 25 replaces an entry only when accumulatedMove
     * is strictly greater.
     */
    private static int[][] bestScores;
    private static boolean vibrationEnabled;
    private static boolean tutorialShown;
    private static boolean hintShown;
    private static int totalBonus;
    private static int totalPoints;
    private static int totalKills;
    private static int coinsEarned;
    private static int totalMoves;
    private static int bestScoreA;
    private static int bestScoreB;
    private static byte[][] soundData;
    private static byte[][] warpData;
    private static boolean animating2;
    private static boolean specialActive;
    private static boolean autoAim;
    private static int autoFireTimer;
    private static int autoFireInterval;
    public static boolean activePowerup;
    private static int spreadTimer;
    private static int spreadWave;
    private static short bonusValue;
    private static short lastTileB;
    /**
     * Entries 3 to 5 are set to 1 when the matching powerup fires. Entry 4 equal to 1 also doubles
     * the powerup timers and the auto-fire interval in state 9.
     */
    static short[] costTable2;
    /**
     * Entries 3 to 5 must be above zero before the matching powerup can start.
     */
    static short[] hitCounts;
    static boolean iapChecked;
    private static boolean bonusSevenPending;
    private static boolean fireHeld;
    private static boolean bonusEightPending;
    static boolean gameOverFlag;
    private static boolean bonusNinePending;
    /**
     * Horizontal position in 8.8 fixed point; shifting it right by 8 gives whole pixels.
     */
    private static int dragX3;
    /**
     * Any value of zero or more turns on the slide animation in state 9. It is set to -1 once the
     * position passes 315.
     */
    private static int dragActive;
    /**
     * Slide phase: 0 moves toward targetX, 1 waits 1000 of frame time, 2 moves right until past
     * 315.
     */
    private static int dragPhase;
    private static int dragTimer;
    /**
     * Counts up to the powerup timeout. Then it is parked at the limit (200000, or 400000 when
     * costTable2[4] is 1), which shuts off the whole powerup block for the rest of the round.
     */
    private static int powerupTimer;
    public static final int[] spriteValues;
    private static boolean restartRequested;
    private static boolean backPending;
    public static int[] clipRect;
    static LevelObject[] units;
    private static Effect[] effectSlots;
    private static byte[][] imageData;
    public static int bossType;
    private static Effect bossPanel;
    private static boolean bossLevelLost;
    private static boolean[] pointerStates;
    private static int hudFocus;
    private static Effect playfieldEffect;
    private static Effect menuLabel;
    private static Effect activeButton;
    public static boolean warpLocked;
    public static Unit cursorSprite;
    private static boolean spawnPhaseActive;
    private static boolean clientFlag;
    /**
     * Entries 0 and 1 give the tally widths that move state 28 from the intro stage to the spawn
     * stage and then to the fight stage.
     */
    private static int[] counterArray;
    /**
     * The round total that state 28 counts phaseProgress up to and state 25 compares with the
     * stored best.
     */
    private static int accumulatedMove;
    private static boolean hasNewBest;
    private static int peakScoreB;
    private static int scrollOffset;
    private static int latchedBits;
    private static SpriteSheet hudSheet;
    private static Effect centerSlot;
    private static Effect actionButton;
    private static Effect creditsButton;
    private static Effect exitButton;
    public static Effect headerPanel;
    private static Effect helpButton;
    private static boolean gameOver4;
    private static int bossSpawnTimer;
    private static int bossSpawnCount;
    private static int bossSpawnLimit;
    private static boolean blinking;
    private static boolean bonusLevel2;
    private static int targetX;
    private static boolean inputEnabled;
    public static SpriteSheet[] sprites;
    private static int dialogResult;
    private static long elapsed;
    private static boolean warpInProgress;
    private static boolean fadeChanged;
    /**
     * Default canvas size, used in state 28 as the tap area that skips the tally.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static Display display;
    /**
     * Time step of the current frame, added to or taken from every timer in updateFrame. It also
     * scales the drag speed and the tally rate.
     */
    static int frameDelta;

    private static void updateFrame() {
		// Message 72 arriving before play has started jumps straight to state 9 and pushes 41 and
		// 39, as the normal route through state 6 does. indexOfMessage only peeks, so the reset
		// check below still consumes the message.
		if (screenId < 9 && indexOfMessage(72) >= 0) {
			screenId = 9;
			pushMessage(41);
			pushMessage(39);
		}
		// removeMessage consumes message 72. Scene 3 restarts through state 18 with a zeroed
		// counter, and other scenes go directly to state 30. fadeActive makes state 30 take its
		// restart branch.
		if (removeMessage(72)) {
			String status = "RESET GAME!!!";
			gameOver2 = false;
			fadeActive = true;
			if (sceneId == 3) {
				deathCount = 0;
				screenId = 18;
			} else {
				screenId = 30;
			}
			animating4 = true;
			if (fadeActive) {
				paintScreen(false, false, 0);
			}
		}
		switch(screenId) {
		// One-shot start: play the bonusLevel sample if one is set (a negative value means none),
		// post 38 and 40, and move on to state 2.
		case 0:
			screenId = 2;
			fadeActive = false;
			if (bonusLevel >= 0) {
				playSample(bonusLevel, cursorY2);
			}
 			pushMessage(38);
			pushMessage(40);
			break;
		case 2:
			// A consumed busy flag, or disabled input, with dialogChoice 3 skips entries already
			// flagged in trackFlags, so a skipping player does not step through them one per
			// frame.
			if (busy || !inputEnabled) {
				busy = false;
				if (dialogChoice == 3 || !inputEnabled) {
					// skip over entries that are already flagged
					while(spawnDelay < trackCount - 1 && trackFlags[spawnDelay] != 0) {
						spawnDelay++;
					}
				}
			}
			// spawnDelay advances one entry per frame up to trackCount - 1. With trackCount 5 and
			// no skipping, the playfield appears on the fifth frame.
			if (spawnDelay < trackCount - 1) {
				busy2 = true;
				spawnDelay++;
			} else {
				Effect.setVisible(playfieldEffect, true);
				// When difficulty2 is 2, states 3 and 4 are skipped and the idle wait starts at
				// once.
				if (difficulty2 == 2) {
					screenId = 5;
					idleTimer = 0;
					setSlots(-1, 2);
				} else {
					screenId = 3;
				}
			}
			break;
		case 3:
			setSlots(-1, 2);
			pushMessage(38);
			pushMessage(40);
			screenId = 4;
			break;
		case 4:
			screenId = 5;
			idleTimer = 0;
			break;
		case 5: {
			// The idle wait lasts 3000 of frame time, or 5000 when a boss type is set. Any
			// non-negative bossType adds the extra 2000.
			idleTimer += frameDelta;
			int bossDelay = 0;
			if (bossType != -1) {
				bossDelay = 2000;
			}
			// In scenes 2 and 11 the tutorial steps every frame while an override exists for this
			// level and score. clientFlag marks that it ran.
			if ((sceneId == 2 || sceneId == 11) && lookupOverride(currentLevel, score) != -1) {
				stepTutorial();
				clientFlag = true;
			}
			if (idleTimer > 3000 + bossDelay) {
				clientFlag = false;
				screenId = 6;
				int bonus5 = lastTileB;
				// lastTileB selects a single one-shot bonus when the wait ends. Only value 6 acts
				// here; the other values raise flags that other code reads.
				if (bonus5 == 6) {
					setPageFor(6);
					fireHeld = true;
					int count = randomInRange(0, 4);
					int done = 0;
					for(int i = 0; i < Unit.unitCount; i++) {
						Unit unit;
						if ((unit = Unit.unitList[i]).isSoldier()) {
							unit.changeKind(pickWeightedCandidate(), false, 0);
							Effect.spawn(sprites[28], 0, unit.screenX, unit.screenY, 142, 500, 10, 15, 0);
							done++;
							// The check comes after the conversion, so even when randomInRange
							// returns 0, one soldier is converted if any exists.
							if (done >= count) {
								break;
							}
						}
					}
				} else if (bonus5 == 9) {
					bonusNinePending = true;
				} else if (bonus5 == 7) {
					bonusSevenPending = true;
				} else if (bonus5 == 10) {
					gameOverFlag = true;
				} else if (bonus5 == 8) {
					bonusEightPending = true;
				} else if (bonus5 == 11) {
					iapChecked = true;
				}
			}
			break;
		}
		case 6: {
			// A star is present when any of cost slots 3 to 5 is positive. Unless difficulty2 is
			// 2, an overlay effect is shown and state 7 waits before play starts.
			boolean levelHasStars = costTable2[3] > 0 || costTable2[4] > 0 || costTable2[5] > 0;
			if (levelHasStars && difficulty2 != 2) {
				int cursorH = hudSheet.getFrameHeight(0);
				Effect.hold(Effect.spawn(sprites[69], 0, Effect.getX(centerSlot), Effect.getY(centerSlot) - (cursorH >> 1), 0, 500, 10, 1, 76));
				screenId = 7;
				Effect.overlayActive = true;
				int slot = 44;
				playSoundEffect(slot, 1, false, false);
				break;
			}
			screenId = 9;
			// Outside scenes 2 and 11, a tutorial override for this level and score skips posting
			// 41 and 39.
			if (lookupOverride(currentLevel, score) != -1 && sceneId != 2 && sceneId != 11) {
				break;
			}
 			pushMessage(41);
 			pushMessage(39);
			break;
		}
		case 7:
			// State 7 holds until message 76 arrives. It then picks the first positive cost slot
			// in the order 3, 4, 5 (or -1 if none) to choose the panel, and enters play.
			if (removeMessage(76)) {
				int slot = -1;
				if (costTable2[3] > 0) {
					slot = 3;
				} else if (costTable2[4] > 0) {
					slot = 4;
				} else if (costTable2[5] > 0) {
					slot = 5;
				}
				Effect.overlayActive = false;
				int kind = getSpriteValue(77, validIndex(slot), 6);
				drawPanel(kind);
				screenId = 9;
 				pushMessage(41);
 				pushMessage(39);
			}
			// Message 71 is discarded on every frame spent in state 7, so it never carries over
			// into play.
			removeMessage(71);
			break;
		case 9: {
			frameCounter++;
			advanceTimer();
			// Message 9 zeroes elapsedSeconds and clears bit 9 (value 512) of latchedBits. Without
			// it the counter keeps growing by frameDelta. Message 10 does the same for fadeAlpha
			// and bit 11.
			if (removeMessage(9)) {
				elapsedSeconds = 0;
				latchedBits &= 0xFFFFFDFF;
			} else {
				elapsedSeconds += frameDelta;
			}
			if (removeMessage(10)) {
				fadeAlpha = 0;latchedBits &= 0xFFFFF7FF;
			} else {
				fadeAlpha += frameDelta;
			}
			if (cooldownTimer > 0) {
				cooldownTimer -= frameDelta;
			}
			if(dragActive >= 0) {
				int ax = 0;
				if(dragPhase == 0) {
					// Phase 0 snaps to the pause phase once the whole-pixel position is within 5
					// of targetX, and spawns an effect 45 pixels to its left.
					if(Math.abs(ax = targetX - (dragX3 >> 8)) <= 5) {
						dragPhase = 1;
						dragTimer = 0;
						int cursorH = sprites[48].getFrameHeight(0);
						Effect.spawn(sprites[28], 0, (dragX3 >> 8) - 45, screenHeight - (cursorH >> 1) + 1, 142, 500, 10, 12, 0);
					}
				} else if(dragPhase == 1) {
					dragTimer += frameDelta;
					if(dragTimer >= 1000) {
						dragTimer = 0;
						dragPhase = 2;
					}
				} else if(dragPhase == 2) {
					// The two uses of 315 cancel, so ax is the position minus targetX. A value
					// under 5 is raised to 5 so the slide never stalls before passing 315.
					if(Math.abs(ax = 315 - targetX - (315 - (dragX3 >> 8))) < 5) {
						ax = 5;
					}
					if (dragX3 >> 8 > 315) {
						dragPhase = -1;
						dragActive = -1;
					}
				}
				if(Math.abs(ax) >= 1) {
					// 8.8 fixed-point step scaled by the frame time
					int rate = (int) (((long) (frameDelta << 8) << 9) / (1000 << 8) + 1L) >> 1;
					// rate works out to frameDelta·256/1000, rounded. With frameDelta 50, rate is
					// 13 and each frame adds 13·ax·4 in 1/256 px. For ax 100 that is 5200, about
					// 20 pixels, so the step shrinks as the target nears.
					dragX3 += (int) ((long) rate * ((ax << 2) << 8) + 128 >> 8);
				}
			}
			if(costTable2[4] == 1) {
				autoFireInterval = 600;
			} else {
				autoFireInterval = 300;
			}
			// The labelled block lets the timeout path skip activation, the key-15 check and the
			// auto-fire and spread updates for this frame.
			powerupCheck: {
				if((bonusValue == 3 || bonusValue == 4) && (bossType != -1 || sceneId == 2 || sceneId == 11)) {
					int timer = 0;
					if(costTable2[4] == 1) {
						// Timeouts: 20000 normally and 5000 with a boss, doubled when
						// costTable2[4] is 1. Powerup 3 with a boss gets 10000 or 20000. For
						// example, no boss with slot 4 used gives 40000.
						timer = bossType != -1 ? 10000 : 40000;
					} else {
						timer = bossType != -1 ? 5000 : 20000;
					}
					if(bonusValue == 3 && bossType != -1) {
						if(costTable2[4] == 1) {
							timer = 20000;
						} else {
							timer = 10000;
						}
					}
					int limit = 0;
					if(costTable2[4] == 1) {
						limit = 400000;
					} else {
						limit = 200000;
					}
					// Once powerupTimer has been parked at the limit, this block is skipped on
					// every later frame of the round.
					if(powerupTimer >= limit) {
						break powerupCheck;
					}
					if(powerupTimer < timer) {
						powerupTimer += frameDelta;
					}
					// On reaching the timeout, panel 643 is shown, activePowerup is cleared and
					// the timer is parked at the limit. The 5000 window only matters if the timer
					// overshoots.
					if(powerupTimer >= timer && powerupTimer < timer + 5000) {
						drawPanel(643);
						if(activePowerup) {
							activePowerup = false;
						}
						if(autoAim) {
							autoAim = false;
						}
						if(costTable2[4] == 1) {
							powerupTimer = 400000;
						} else {
							powerupTimer = 200000;
						}
						break powerupCheck;
					}
				}
				if(isKeyHeld(15)) {
					pushMessage(85);
				}
				// A powerup starts only when none of the three is active. An empty branch ends the
				// chain in that case, so only one can start per frame.
				if(bonusValue == 3 && hitCounts[3] > 0 && ((activePowerup || autoAim || specialActive) != false)) {
				} else if(bonusValue == 3 && hitCounts[3] > 0 && ((activePowerup || autoAim || specialActive) == false)) {
					costTable2[3] = 1;
					activePowerup = true;
					setPageFor(3);
					beginTileSelect(2);
					beginSecondSelect(2);
					spreadWave = 0;
				} else if(bonusValue == 4 && hitCounts[4] > 0 && ((activePowerup || autoAim || specialActive) != false)) {
				} else if(bonusValue == 4 && hitCounts[4] > 0 && ((activePowerup || autoAim || specialActive) == false)) {
					costTable2[4] = 1;
					autoAim = true;
					setPageFor(4);
				} else if(bonusValue == 5 && hitCounts[5] > 0 && ((activePowerup || autoAim || specialActive) != false)) {
				} else if(bonusValue == 5 && hitCounts[5] > 0 && ((activePowerup || autoAim || specialActive) == false)) {
					costTable2[5] = 1;
					specialActive = true;
					setPageFor(5);
					triggerSkill();
				}
				// While autoAim is on and busy2 is clear, message 99 is posted every
				// autoFireInterval (300, or 600 when slot 4 is used).
				if(autoAim && !busy2) {
					autoFireTimer += frameDelta;
					if(autoFireTimer > autoFireInterval) {
						autoFireTimer = 0;
						pushMessage(99);
					}
				}
				if(activePowerup && !busy2) {
					spreadTimer += frameDelta;
					// Units with effectTimer between 1 and 9999 tick toward the 4000 mark and then
					// change kind: kinds 14–20 become 16, all others become 2. A roll of 0 on
					// randomInRange(0, 2) resets the timer to 0, which makes the unit eligible to
					// be marked again.
					for(int i1 = 0; i1 < Unit.unitCount; i1++) {
						Unit unit1;
						if((unit1 = Unit.unitList[i1]).effectTimer > 0 && unit1.effectTimer < 10000) {
							unit1.effectTimer += frameDelta;
						}
						if(unit1.effectTimer > 4000) {
							if(unit1.kind >= 14 && unit1.kind <= 20) {
								unit1.changeKind(16, false, 0);
							} else {
								unit1.changeKind(2, false, 0);
							}
							if(randomInRange(0, 2) == 0) {
								unit1.effectTimer = 0;
							}
						}
					}
					if(spreadTimer > 1200) {
						spreadTimer = 0;
						Unit[] candidates = Unit.scratchList;
						Unit unit3;
						int count = 0;
						for(int i1 = 0; i1 < Unit.unitCount; i1++) {
							if((unit3 = Unit.unitList[i1]).kind == 2) {
								candidates[count++] = unit3;
							}
						}
						// Every 1200 of frame time a spread wave runs. On the first wave, or when
						// no unit has kind 2, one eligible member of each of the 80 groups is
						// marked. Later waves let each kind-2 unit mark squad neighbours on a roll
						// of 0 from randomInRange(0, 5).
						if(count != 0 && spreadWave != 0) {
							for(int i1 = 0; i1 < count; i1++) {
								Unit unit1 = candidates[i1];
								for(int i2 = 0; i2 < 6; i2++) {
									Unit unit5;
									if(randomInRange(0, 5) == 0 && (unit5 = unit1.squad[i2]) != null && unit5.kind != 2 && unit5.effectTimer == 0 && isAllowedKey(unit5.kind)) {
										unit5.effectTimer = 1;
									}
								}
							}
						} else {
							for(int i1 = 0; i1 < 80; i1++) {
								if(units[i1] != null) {
									for(int i2 = 0; i2 < units[i1].members.length; i2++) {
										Unit unit2;
										if((unit2 = units[i1].members[i2]) != null && unit2.kind != 2 && unit2.effectTimer == 0 && isAllowedKey(unit2.kind)) {
											unit2.effectTimer = 1;
											break;
										}
									}
								}
							}
						}
						spreadWave++;
					}
				}
			}
			stepTutorial();
			// Message 51 ends the round as a loss, except in scene 2, where it posts message 50
			// instead.
			if(removeMessage(51)) {
				if(sceneId == 2) {
					pushMessage(50);
				} else {
					playSample(2, 1);
					String status = "YOU LOSE!!!";
					gameOver2 = false;
					screenId = 11;
					levelTimer = levelTimer + 1;
				}
			}
			// A win sets gameOver2. The 300 ms sleep blocks this thread before the win sample
			// plays. The reset message is checked only on frames with no win.
			if(removeMessage(50)) {
				String status = "YOU WIN!!!";
				try {
					Thread.sleep(300L);
				} catch(Exception exception1) {
				}
				playSample(1, 1);
				screenId = 11;
				gameOver2 = true;
			} else {
				if(removeMessage(72)) {
					String status = "RESET GAME!!!";
					gameOver2 = false;
					screenId = 11;
					fadeActive = true;
					animating4 = false;
				}
			}
			if(fadeActive) {
				paintScreen(false, false, 0);
			}
			break;
		}
		case 10:
			// State 10 only advances the frame counter and the timer; no messages are handled.
			frameCounter++;
			advanceTimer();
			break;
		case 11: {
			String status = "k_POSTGAME_INIT";
			Effect.setVisible(playfieldEffect, false);
			spawnCounter = 0;
			gameOver5 = true;
			// Scene 11 skips cleanup. Otherwise all 80 bunches are dropped, unless a boss round
			// was lost. In that case bossLevelLost is set and the state change depends on
			// bossType, and types 0 and 3 still drop the bunches.
			if (sceneId != 11) {
				if(bossType == -1) {
					for(int i1 = 0; i1 < 80; i1++) {
						dropBunch(i1, false);
					}
					if(sceneId == 9) {
						disposeMarkers();
					}
				} else {
					if(gameOver2) {
						for(int i1 = 0; i1 < 80; i1++) {
							dropBunch(i1, false);
						}
						if(sceneId == 9) {
							disposeMarkers();
						}
					} else {
						bossLevelLost = true;
						switch(bossType) {
						case 0:
							setMenuState(1);

							break;
						case 1:
							setPlayerState(1);

							break;

						case 2:
							setBossState(1);
							break;

						default:
							String as1[] = {"*****************************************", "No boss type selected for BossLevelLost", "*****************************************"};
							break;
						}
						if(bossType == 0 || bossType == 3) {
							for(int i1 = 0; i1 < 80; i1++) {
								dropBunch(i1, false);
							}
							if(sceneId == 9) {
								disposeMarkers();
							}
						}
					}
				}
			}
			pushMessage(40);
			if(menuLabel != null) {
				Effect.finish(menuLabel);
			}
			if(activeButton != null) {
				Effect.finish(activeButton);
			}
			hudFocus = 6;
			if(fadeActive) {
				String label = "Restart";
				if (sceneId == 3) {
					deathCount = 0;
					screenId = 18;
				} else {
					screenId = 30;
				}
			} else {
				String label = "Exit";
				// A win uses animation 28 and a random slot from randomInRange(11, 14); a loss
				// uses 22 and randomInRange(9, 11). State 12 then waits 300 of frame time.
				int slot = gameOver2 ? 28 : 22;
				Effect.setAnimation(actionButton, slot, 20);
				int slot2 = randomInRange(9, 11);
				int slot3 = randomInRange(11, 14);
				slot = gameOver2 ? slot3 : slot2;
				positionSlots(slot, 20);
				screenId = 12;
				deathCount = 300;
			}
			focusIndex = -1;
			break;
		}
		case 12:
			deathCount -= frameDelta;
			if(deathCount < 0) {
				screenId = 13;
			}
			break;
		case 13:
			deathCount = 0;
			deathPhase = 0;
			// A win in scenes 0, 3, 9 or 10 with units left in reserve (or level 7 with boss type
			// 2) runs the release phase: through state 18 for scene 3, otherwise through state 16
			// after 1400. All other outcomes go to the results in state 20, and a win is saved
			// first.
			if (gameOver2 && (sceneId == 0 || sceneId == 10 || sceneId == 3 || sceneId == 9) && (Unit.totalCreated > 0 || currentLevel3 == 7 && bossType == 2)) {
				if (sceneId == 3) {
					deathCount = 0;
					screenId = 18;
				} else {
					deathCount = 1400;
					screenId = 16;
				}
			} else {
 				screenId = 20;
				if (gameOver2) {
					recordLevelResult();
					saveGameState();
				}
			}
			break;
		case 16:
			deathCount -= frameDelta;
			// With difficulty2 3, message 69 triggers the boss signal, and boss type 2 also
			// restarts the 1400 wait. The release phase starts only once no boss panel is left and
			// gameOver4 is clear.
			if (difficulty2 == 3) {
				if (removeMessage(69)) {
					if (bossType == 2) {
						deathCount = 1400;
					}
					handleBossSignal();
				}
				if (deathCount < 0 && bossPanel == null && !gameOver4) {
					screenId = 17;
					drawHud2();
					initCounters();
					activateWarps();
				}
			} else {
				if (deathCount < 0 && !gameOver4) {
					screenId = 17;
					drawHud2();
					initCounters();
					activateWarps();
				}
			}
			break;
		case 17: {
			spawnPhaseActive = true;
			deathCount -= frameDelta;
			// busy arriving while a warp is loaded and not locked locks warps and drops the cursor
			// unit. Otherwise a cursor unit standing on a warp starts a transfer with a 2000
			// delay.
			if (busy && !warpLocked && isLoaded) {
				warpLocked = true;
				cursorSprite = null;
				busy = false;
				isLoaded = false;
				int slot = 52;
				playSoundEffect(slot, 1, false, false);
			}
			if (!warpLocked && hasWarpHere() && cursorSprite != null) {
				busy = false;
				Unit cursorUnit = cursorSprite;
				bufferPos = 9;
				closeStream = 0;
				playerSprite = cursorUnit;
				warpInProgress = true;
				transitionDelay = 2000;
				pathReady = false;
				isLoaded = false;
				busy2 = true;
				int slot = 53;
				playSoundEffect(slot, 1, false, false);
			}
			// A hard timeout: once the counter falls below -15000, the level state is reset no
			// matter how many units remain.
			if (deathCount < -15000) {
				resetLevelState();
				break;
			}

			if (deathCount < 0) {
				boolean win = false;
				// Level 7, score 15 releases three kind-6 units in formation whenever the counter
				// is below bossSpawnLimit, up to 160 in total. Setting the counter to -1 makes the
				// next release wait for it to fall again.
				if (currentLevel3 == 7 && score == 15) {
					if (bossSpawnCount < 160) {
						if (bossSpawnCount >= 160) {
							deathCount = -2000;
						} else {
							if (deathCount < bossSpawnLimit) {
								for(int i1 = 0; i1 < 3; i1++) {
									Unit unit1;
									(unit1 = Unit.allocUnit()).kind = randomInRange(6, 6);
									bossSpawnCount++;
									unit1.placeInFormation(bossSpawnCount);
								}
								deathCount = -1;
							}
							// Every 200 of frame time a decorative effect appears at a random
							// point, x from 50 and y from 236.
							bossSpawnTimer += frameDelta;
							if(bossSpawnTimer > 200) {
								bossSpawnTimer = 0;
								int spawnX = 50 + randomInRange(0, 100);
								int spawnY = 236 + randomInRange(0, 40);
								Effect.spawn(sprites[38], 0, spawnX, spawnY, 0, 200, 10, 1, 0);
							}
							win = true;
						}
					}
				} else {
					if (Unit.removedCount < Unit.totalCreated) {
						if (Unit.removedCount >= Unit.totalCreated) {
							win = false;
						} else {
							// Reserve units are released last first. With totalCreated 12, the
							// first release uses index 11, then 10, and so on.
							int j1 = (Unit.totalCreated - 1) - Unit.removedCount;
							Unit unit1;
							(unit1 = Unit.allocUnit()).kind = Unit.reserveIntA[j1];
							if (Unit.effectPool[j1] != null) {
								// The kind is clamped into 0–6 on the unit itself before picking
								// animation 96 + kind for its pooled effect, which is then
								// released.
								if(unit1.kind >= 7 || unit1.kind < 0) {
									unit1.kind = 0;
								}
								Effect.setAnimation(Unit.effectPool[j1], 96 + unit1.kind, 10);
								Unit.effectPool[j1] = null;
							}
							Unit.removedCount++;
							unit1.launchFromSpawn();
							// Gap before the next release: 1000 for the first ten releases, 900
							// for the next ten, then 800. For example, removedCount 25 gives 25 /
							// 10 = 2 and a gap of 800.
							int level2 = Unit.removedCount / 10;
							if (level2 > 2) {
								level2 = 2;
							}
							deathCount = 1000 - level2 * 100;
							win = true;
						}
					}
				}
				if (!win) {
					// With nothing left to release, the phase waits while a hostile is visible,
					// holding the counter at 0 so it checks again next frame. It ends only when no
					// unit of kind 46–50 or 86 lacks flag 0x10000.
					if (Unit.hostileVisible) {
						deathCount = 0;
						break;
					}
					boolean alive = false;
					for(int i3 = 0; i3 < Unit.unitCount; i3++) {
						Unit unit4;
						int kind3 = (unit4 = Unit.unitList[i3]).kind;
						if(((kind3 >= 46 && kind3 <= 50) || kind3 == 86) && (unit4.flags & 0x10000) == 0) {
							alive = true;
							break;
						}
					}
					if (!alive) {
						resetLevelState();
					}
				}
				break;
			}
			break;
		}
		case 18:
			// State 18 waits for scrollOffset to reach screenHeight2, then goes either to the
			// restart route or to the 1400 wait in state 16.
			if (scrollOffset >= screenHeight2) {
				if (fadeActive) {
					String label = "Restart";
					screenId = 30;
				} else {
					deathCount = 1400;
					screenId = 16;
				}
			}
			break;
		case 20: {
			setSlots(-1, -1);
			// The three staggered effects fire on the single frame where the count-up crosses
			// 1950. For example, 1930 with a frameDelta of 40 reaches 1970.
			if (gameOver2 && deathCount < 1950 && (deathCount + frameDelta) >= 1950) {
				Effect.spawnAt(38, 0, screenWidth >> 1, screenHeight2 >> 1, 38, 100, 10, 7, 0, 0, 1);
				Effect.spawnAt(38, 0, (screenWidth >> 1) - 50, (screenHeight2 >> 1) - 50, 38, 100, 10, 7, 0, 200, 1);
				Effect.spawnAt(38, 0, (screenWidth >> 1) + 50, (screenHeight2 >> 1) - 75, 38, 100, 10, 7, 0, 450, 1);
				int slot = 53;
				playSoundEffect(slot, 1, false, false);
			}
			// After 3250, scenes 2 and 11 paint the overlay, keep the higher bests and jump
			// straight to state 25. Other scenes go to state 21.
			if (deathCount > 3250) {
				if(sceneId != 2 && sceneId != 11) {
					screenId = 21;
				} else {
					paintScreen(false, true, -872415232);
					if(levelPoints > bestScoreA) {
						bestScoreA = levelPoints;
					}
					if(peakScoreB > bestScoreB) {
						bestScoreB = peakScoreB;
					}
					screenId = 25;
					elapsed = 0L;
					deathCount = 0;
				}
				Effect.clearLayer(9);
			}
			// While deathPhase is 3 the count-up is frozen until message 86 moves it to phase 4.
			if (deathPhase == 3) {
				if (removeMessage(86)) {
					deathPhase = 4;
				}
			} else {
				deathCount += frameDelta;
			}
			break;
		}
		case 21:
			// spawnCounter steps once per frame up to cameraMax whatever the outcome. Then a win
			// goes to the tally in state 25 and a loss goes to state 27.
			if (gameOver2 && spawnCounter < cameraMax) {
				busy2 = true;
				spawnCounter++;
			} else if (!gameOver2 && spawnCounter < cameraMax) {
				busy2 = true;
				spawnCounter++;
			} else {
				setSlots(-1, -1);
				if (gameOver2) {
					screenId = 25;
				} else {
					screenId = 27;
					busy = false;
					animating4 = false;
				}
				paintScreen(false, false, 0);
			}
			break;
		case 25:
			dialogResult = -1;
			deathCount = resultDelay;
			// In scenes 2 and 11, this level and score are marked as completed and every unit gets
			// flag 0x10000. The old best is kept in baseScore for the final-rank animation before
			// it is replaced.
			if(sceneId == 2 || sceneId == 11) {
				blockFlags[currentLevel][score] = true;
				screenId = 28;
				for(int i3 = 0; i3 < Unit.unitCount; i3++)
					(Unit.unitList[i3]).flags |= 0x10000;
				resetGame();
				baseScore = bestScores[currentLevel][score];
				if(accumulatedMove > bestScores[currentLevel][score]) {
					bestScores[currentLevel][score] = accumulatedMove;
					hasNewBest = true;
				} else {
					hasNewBest = false;
				}
			} else {
				screenId = 28;
				resetGame();
			}
			break;
		case 27:
			// The loss screen shows message 103 each frame until busy arrives. Then
			// restartRequested takes the restart route and backPending resumes the channels and
			// exits.
			if (busy) {
				busy = false;
				if (restartRequested) {
					if (sceneId == 3) {
						deathCount = 0;
						screenId = 18;
					} else {
						screenId = 30;
					}
				fadeActive = true;
				fadeChanged = false;
				break;
				}
				if (backPending) {
					backPending = false;
					resumeChannels();
					screenId = 30;
				}
				break;
			}
			showMessage(103, 0, true, false);
			dialogResult = 1;
			busy2 = true;
			break;
		case 28:
			{
			int bonusScore;
			elapsed += frameDelta;
			if(currentStage < phaseEnd) {
				// The tally grows by accumulatedMove·frameDelta/5000 per frame, at least 1. A
				// total of 5000 at frameDelta 50 gives 50 per frame, about 5000 of frame time in
				// all.
				int inc = (accumulatedMove * frameDelta) / 5000;
				if(inc > 1) {
					bonusScore = inc;
				} else {
					bonusScore = 1;
				}
				phaseProgress += bonusScore;
				// A tap anywhere on the screen ends the count at once. Setting elapsedTime2 to
				// 2800 makes the clock checks below pass immediately.
				if(phaseProgress >= accumulatedMove || isPointerDown(0) && isPointerInRect(0, 0, screenWidth, screenHeight)) {
					clearSoundChannels();
					phaseProgress = accumulatedMove;
					currentStage = phaseEnd;
					startTime = elapsed;
					frameCount = 0;
				}
				if(isPointerDown(0) && isPointerInRect(0, 0, screenWidth, screenHeight)) {
					elapsedTime2 = 2800L;
				}
			}
			if(sceneId != 2 && sceneId != 11) {
				int firstThreshold = thresholds[13];
				int secondThreshold = thresholds[14];
				int thirdThreshold = thresholds[15];
				// Each result icon is spawned only once (its field stays non-null), when the tally
				// passes its threshold and the clock check passes.
				if(cursorSprite2 == null && phaseProgress >= firstThreshold && System.currentTimeMillis() - elapsedTime2 > 800) {
					short curX = getSpriteValue(20, 20, 2);
					short curY = getSpriteValue(20, 20, 3);
					cursorSprite2 = Effect.spawn(sprites[60], 0, curX, curY, 27, 200, 30, 13, 0);
					setActiveFlag(20, 20, true);
					isSpecialActiveDummy();
				}
				if(effectPainter == null && phaseProgress >= secondThreshold && System.currentTimeMillis() - elapsedTime2 > 1800) {
					short curX = getSpriteValue(20, 21, 2);
					short curY = getSpriteValue(20, 21, 3);
					effectPainter = Effect.spawn(sprites[60], 0, curX, curY, 27, 200, 30, 13, 0);
					setActiveFlag(20, 21, true);
					isSpecialActiveDummy();
				}
				if(currentBubble == null && phaseProgress >= thirdThreshold && System.currentTimeMillis() - elapsedTime2 > 2800) {
					short curX = getSpriteValue(20, 22, 2);
					short curY = getSpriteValue(20, 22, 3);
					currentBubble = Effect.spawn(sprites[60], 0, curX, curY, 27, 200, 30, 13, 0);
					setActiveFlag(20, 22, true);
					isSpecialActiveDummy();
				}
			}
			int showSoldier = counterArray[0];
			int showEnemies = counterArray[0] + counterArray[1];
			// Stages advance by tally: intro at once, spawn after counterArray[0], fight after
			// counterArray[0] + counterArray[1]. With {300, 200}, spawn starts at 300 and fight at
			// 500. The >= checks rely on the stage values ascending.
			if(currentStage == 0 && phaseProgress >= 0) {
				currentStage = phaseIntro;
			}
			if(currentStage == phaseIntro && phaseProgress >= showSoldier) {
				currentStage = phaseSpawn;
			}
			if(currentStage == phaseSpawn && phaseProgress >= showEnemies) {
				currentStage = phaseFight;
			}
			// With a new best, the hold stage starts 500 of frame time after the end stage. The
			// final-rank animation starts after 200 more and the clock check.
			if(currentStage == phaseEnd && hasNewBest) {
				long pauseMs = elapsed - startTime;
				if(pauseMs > 500L) {
					currentStage = phaseHold;
					lastFrameTime = elapsed;
				}
			}
			boolean tileVisible1 = isSpecialActive(20, 6);
			boolean tileVisible2 = isSpecialActive(20, 7);
			boolean tileVisible3 = isSpecialActive(20, 11);
			boolean tileVisible4 = isSpecialActive(20, 12);
			if(currentStage == phaseHold) {
				long delayMs = elapsed - lastFrameTime;
				if(delayMs > 200L && System.currentTimeMillis() - elapsedTime2 > 3800) {
					currentStage = finalRank;
					frameStartTime = elapsed;
					setActiveFlag(20, 12, false);
					setActiveFlag(20, 7, false);setActiveFlag(20, 10, false);
					setActiveFlag(20, 6, false);
					setActiveFlag(20, 11, false);
					setActiveFlag(20, 8, true);
					int slot = 53;
					playSoundEffect(slot, 1, false, false);
				}
			}
			if(currentStage == finalRank) {
				// bossAnimStep grows by 92 per frame, whatever the frameDelta, up to 2000, so the
				// animation lasts 22 frames. With a base of 1000, a tally of 2000 and a step of
				// 920, the position is 1460.
				int speedBonus = (bossAnimStep += 92);
				if(speedBonus < 0) {
					speedBonus = 0;
				} else if(speedBonus > 2000) {
					speedBonus = 2000;
				}
				bossAnimPos = baseScore + ((phaseProgress - baseScore) * speedBonus) / 2000;
				if(speedBonus >= 2000) {
					currentStage = phaseDone;
					setActiveFlag(20, 8, false);
				}
			}
			if(currentStage >= phaseEnd) {
				int result4;
				// Selection 20 leaves for the next scene (or the menu in scenes 2 and 11), 21
				// restarts, and 22 sets paused, which state 30 treats as going on to the next
				// entry.
				if((result4 = pollSelection(20)) == 20) {
					if(sceneId != 2 && sceneId != 11) {
						nextMode2 = true;
					} else {
						exitToMenuRequested = true;
					}
					resumeChannels();
				} else if(result4 == 21) {
					fadeActive = true;
				} else if(result4 == 22) {
					paused = true;
					resumeChannels();
				}
				if(exitToMenuRequested || nextMode2 || fadeActive || paused) {
					// With difficulty2 3 the exit passes through the slideshow in state 29
					// starting from the level's first entry; otherwise it goes straight to state
					// 30. The three result icons are destroyed either way.
					if(difficulty2 == 3) {
						screenId = 29;
						setActiveFlag(20, 23, true);
						setActiveFlag(20, 24, true);setActiveFlag(20, 25, true);
						restoreLevelSprites(65 + currentLevel);
						restoreLevelSprites(64);
						messageKind = 0;
						pendingAction = 0;
						effectTrack = 0;
						curPickup = bubbleGrid2[currentLevel][effectTrack];
					} else {
						stopFirstChannel(1);
						screenId = 30;
					}
					if(cursorSprite2 != null) {
						Effect.destroy(cursorSprite2);
						cursorSprite2 = null;
					}
					if(effectPainter != null) {
						Effect.destroy(effectPainter);
						effectPainter = null;
					}
					if(currentBubble != null) {
						Effect.destroy(currentBubble);
						currentBubble = null;
					}
				}
			}
			// The visibility flags were read earlier this frame, so each stage's label and sound
			// appear once, on the frame the stage is first reached.
			if(!tileVisible1 && currentStage >= phaseIntro && currentStage != finalRank) {
				setActiveFlag(20, 6, true);
				drawLabel(13);
				int slot = 21;
				playSoundEffect(slot, 1, false, false);
			}
			if(!tileVisible2 && currentStage >= phaseSpawn && currentStage != finalRank) {
				setActiveFlag(20, 7, true);
				setActiveFlag(20, 10, true);
				drawLabel(14);
				int slot = 21;
				playSoundEffect(slot, 1, false, false);
			}
			if( (sceneId != 2 && sceneId != 11) && !tileVisible3 && currentStage >= phaseFight && currentStage != finalRank) {
				setActiveFlag(20, 11, true);
				drawLabel(15);
				int slot = 21;
				playSoundEffect(slot, 1, false, false);
			}
			if( (sceneId != 2 && sceneId != 11) && !tileVisible4 && currentStage >= phaseEnd && currentStage != finalRank) {
				setActiveFlag(20, 12, true);
				drawLabel(16);
				int slot = 21;
				playSoundEffect(slot, 1, false, false);
			}
			if(currentStage >= phaseEnd) {
				clearSlots();
				setCellData2(20, 33, 11, 0);
				setCellData2(20, 34, 17, 0);
				blinking = false;
				if(difficulty2 != 3) {
					setCellState(20, 17, 1);
					setCellState(20, 18, 1);
				}
				if(sceneId != 2 && sceneId != 11) {
					setCellState(20, 19, 1);
				}
			}
			updateAnimations(20);
			sprites[60].getFrameRect(1, 7, clipRect, 0);
			// The target is the bottom edge (y + height) of the rectangle that getFrameRect writes
			// into clipRect. Layers 5 and 12 slide up by the same step until bonusCredits reaches
			// it.
			bonusScore = clipRect[1] + clipRect[3];
			if(bonusCredits < bonusScore) {
				int inc = (bonusScore * frameDelta) / 1000;
				bonusCredits += inc;
				Effect.moveLayer(5, 0, -inc);
				Effect.moveLayer(12, 0, -inc);
			}
			break;
			}
		case 29:
			updateAnimations(64);
			// messageKind 0 waits 2000 and hides the HUD, 1 waits 2000 and shows the cell, and 2
			// pages through the level's entries on each selection 22. It goes to state 30 after
			// the last entry.
			switch(messageKind) {
			case 0:
				pendingAction += frameDelta;
				if(pendingAction >= 2000) {
					pendingAction = 0;
					Effect.setVisible(headerPanel, false);
					Effect.setVisible(helpButton, false);
					Effect.setVisible(creditsButton, false);
					Effect.setVisible(centerSlot, false);
					Effect.setVisible(exitButton, false);
					Effect.setVisible(actionButton, false);
					Effect.setVisible(bossPanel, false);
					messageKind = 1;
				}
				break;
			case 1:
				pendingAction += frameDelta;
				if(pendingAction >= 2000) {
					messageKind = 2;
					pendingAction = 0;
					setCellState(64, 0, 1);
					int slot = 23;
					playSoundEffect(slot, 1, false, false);
				}
				break;
			case 2: {
				int result3;
				if((result3 = pollSelection(64)) == 22) {
					paused = true;
					if(++effectTrack >= bubbleGrid2[currentLevel].length) {
						screenId = 30;
						restoreLevelSprites(65 + currentLevel);
						restoreLevelSprites(64);
						setCellState(64, 0, 0);
					} else {
						curPickup = bubbleGrid2[currentLevel][effectTrack];
					}
					int slot = 48;
					playSoundEffect(slot, 1, false, false);
				}
				break;
			}
			default:
				break;
			}
			break;
		case 30: {
			// The first 25 award flags are cleared before every route out of the round.
			for(int i5 = 0; i5 < 25; i5++) {
				achievementAwarded[i5] = false;
			}
			pendingAction2 = -1;
			lastState = -1;
			highlightedItem = -1;
			if(fadeActive) {
				String as3[] = {"@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "Restart level"};
				targetScene = 8;
				nextMode = 4;
				dialogX = 3;
				dialogY = 13;
				setScreen(4);
			} else {
				coinsEarned += levelCoins;
				totalKills += levelKills;
				totalPoints += levelPoints;
				totalBonus += levelBonus;
				totalMoves += levelMoves;
				int i6 = score;
				int j2 = currentLevel;
				// A win on the last entry (score 15) on levels below 7 unlocks the next level, but
				// only when this is the newest unlocked level.
				if(gameOver2) {
					if(i6 >= 15 && j2 < 7) {
						if(j2 == unlockedLevel) {
							unlockedLevel++;
						}
					}
					saveGameState();
				}
				// paused here means "next" was chosen. The score wraps to 0 at 16, and level 7
				// after a win also sets bonusLevel2.
				if(paused) {
					paused = false;
					score++;
					animating2 = false;
					if(score >= 16) {
						if(gameOver2 && score == 16 && currentLevel == 7) {
							score = 0;
							targetScene = 9;
							nextMode = 4;
							dialogX = 1;
							dialogY = 14;
							bonusLevel2 = true;
						} else {
							score = 0;
							targetScene = 9;
							nextMode = 4;
							dialogX = 7;
							dialogY = 15;
						}
					} else {
						// If the next entry is not allowed in blockFlags2, the score is reset to 0
						// and scene 9 is used instead.
						if(!blockFlags2[currentLevel][score]) {
							score = 0;
							targetScene = 9;
							nextMode = 4;
							dialogX = 7;
							dialogY = 8;
						} else {
							targetScene = 8;
							nextMode = 4;
							dialogX = 2;
							dialogY = 13;
						}
					}
					String as4[] = {"@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "Next level"};
				} else {
					if(exitToMenuRequested) {
						exitToMenuRequested = false;
						targetScene = 8;
						nextMode = 4;
						if(sceneId == 2 || sceneId == 11) {
							dialogX = 7;
							dialogY = 30;
						} else {
							dialogX = 1;
							dialogY = 6;
						}
					} else {
						// Scene 9 is picked when the previous menu id was 8 or nextMode2 is set.
						// Otherwise scene 8 is used with the same dialog position.
						if(lastMenuId == 8 || nextMode2) {
							nextMode2 = false;
							targetScene = 9;
							nextMode = 4;
							dialogX = 7;
							dialogY = 8;
						} else {
							targetScene = 8;
							nextMode = 4;
							dialogX = 7;
							dialogY = 8;
						}
					}
				}
				String as5[] = {"@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "Main menu"};
				// lastMenuId is recorded so that the next pass through this state can check it.
				lastMenuId = 13;
				setScreen(4);
			}
			break;
		}
		default:
			break;
		}
	}
}
