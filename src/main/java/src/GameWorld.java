/*
 * Runs two menu screens and the per-level slot drawing for a MIDP canvas, all through static state
 * shared by every method. updateMenuState and updateDeckState are handlers chosen by mode: 0 sets
 * the scene up, 1 handles input and timers each frame, 2 draws, 3 runs on leaving, and the menu's
 * 4 restarts music. Per-level progress sits in arrays indexed by a level and one of 16 slots, with
 * currentLevel3 naming the level in use. Drawing rebuilds a back buffer only when fadeChanged is
 * set, then copies it each frame and draws the changing parts on top. A screen change is asked for
 * by setting nextMode, gameState to 4 and cursorDir to -1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
	private static int menuState;
	private static int[] palette;
	private static int sceneId;
	private static int nextMode;
	private static int dialogX;
	private static int dialogY;
	public static int score;
	public static int currentLevel;
	private static int confirmState;
	private static int holdState;
	private static int[] itemFlags;
	private static int gameState;
	private static boolean inputLocked;
	private static boolean needsRedraw;
	private static int dialogType;
	private static int colOffset;
	private static int dialogChoice;
	private static int dialogContentHeight;
	private static int dialogAnchor;
	private static int cursorX3;
	private static int cursorY;
	private static int bufferPos;
	private static Unit playerSprite;
	private static Graphics backBuffer;
	private static Graphics screenGraphics2;
	private static boolean[] itemEnabled;
	private static byte[] levelData4;
	private static boolean[] keyPressed;
	public static int coinsEarned;
	public static int keyDown;
	private static int currentLevel2;
	private static int currentLevel3;
	private static boolean[] achievementAwarded;
	private static int[][] bubbleColors;
	private static int coins2;
	private static int goalScore;
	/**
	 * Indexed [level][slot]; initSlots uses it to choose which cell of each slot+45 / slot+61 pair
	 * is active, and drawEnemyRow draws only flagged slots.
	 */
	private static boolean[][] blockFlags;
	/**
	 * Indexed [level][slot] with 16 slots; slot 0 gates a level's menu icon, and slot 15 opens
	 * only through updateLevelClear.
	 */
	private static boolean[][] cellUnlocked;
	private static boolean bonusActive;
	private static boolean needsRedraw2;
	private static byte[][] levelData3;
	private static byte[][] cellHints;
	private static boolean bossPresent;
	private static boolean fadeOut;
	private static boolean introDone;
	private static boolean aiEnabled;
	private static boolean hintShown2;
	public static final int[] colorTable;
	private static int bgOffset;
	private static boolean animating2;
	private static boolean canPause;
	private static boolean chooseLeft;
	private static boolean backPending;
	/**
	 * Shared scratch for x, y, width and height; every getCellPosition or getFrameBounds call
	 * overwrites it, so read it right after the call that fills it.
	 */
	public static int[] clipRect;
	private static Effect[] buttons;
	private static boolean[] attackIsPlayer;
	private static boolean hintsEnabled;
	private static boolean hintShown;
	static boolean[] enabledFlags;
	private static int animRange;
	private static int dragFromY;
	private static boolean canPause2;
	private static boolean[] categoryDone;
	private static int lastKey;
	private static boolean hasSidebar;
	private static int hintTimer2;
	private static int delayTimer;
	private static int timeLeft;
	private static int highlightIndex;
	private static boolean menuLocked;
	private static boolean hardMode;
	private static int leftDeckIndex;
	private static int rightDeckIndex;
	private static int savedLeft;
	private static int savedRight;
	private static boolean pendingAction2;
	private static int bearing;
	public static SpriteSheet[] sprites;
	private static String cachedText;
	private static int cursorDir;
	private static long elapsed;
	private static int pendingAction3;
	private static boolean fadeChanged;
	private static boolean needRepaintB;
	/**
	 * Global draw target used by the helper calls; mode 2 points it at the back buffer for a
	 * redraw and must point it back afterwards.
	 */
	public static Graphics screenGraphics = null;
	private static Graphics fallbackGraphics = null;
	static int screenWidth = 400;
	static int screenHeight = 240;
	static int frameDelta;
	static int animTick;
	static final int quarterTurn;
	private static int pointerX3;
	private static int pointerY2;
	private static int flashTicks;
	private static int pressY;

	// Index of the first still-locked cell of the current level, or -1 if all are unlocked.
	private static int findFirstLockedCell() {
		int index = -1;

		// The loop condition stops at the first match, so the lowest locked slot is returned;
		// currentLevel3 must be a valid level, not -1.
		for(int cell = 0; cell < 16 && index == -1; ++cell) {
			if(!cellUnlocked[currentLevel3][cell]) {
				index = cell;
			}
		}

		return index;
	}

	private static void loadLevelSprites() {
		// Field 5 of cell 2+currentLevel3 gives the sprite slot; the pack index is that value
		// minus 79, so 91 gives pack 12 and 95 gives 16.
		short spriteId = getSpriteValue(12, 2 + currentLevel3, 5);
		int packIndex = spriteId - 91 + 12;
		// The pack must be loaded before the sprite is created from it, and finishSpriteLoad
		// closes the load before the cell switches to mode 1.
		loadPack("/12");
		sprites[spriteId] = createSpriteFromPacks(packIndex, 1, 0, 0);
		finishSpriteLoad();
		setCellMode(12, 2 + currentLevel3, 1);
	}

	private static void drawStarRows() {
		int slot;
		// The first pass draws template cell 14 at each slot with a non-negative levelData3 entry;
		// the second pass below does the same with cell 15 and cellHints.
		for(slot = 0; slot < 16; ++slot) {
			if(levelData3[currentLevel3][slot] >= 0) {
				short x = getSpriteValue(12, slot + 45, 2);
				int[] position = new int[]{
					x,
					getSpriteValue(12, slot + 45, 3)
				};
				// The slot's position is copied onto the one shared template cell before each
				// draw, so a single cell is reused for all 16 slots.
				setSpriteValue(12, 14, 2, position[0]);
				setSpriteValue(12, 14, 3, position[1]);
				int[] progress = new int[2];
				short state;
				// When field 10 of cell slot+45 is 1, that cell's field 20 is used; otherwise the
				// paired cell slot+61 supplies it, matching the pair initSlots switches between.
				if((state = getSpriteValue(12, slot + 45, 10)) == 1) {
					progress[0] = getSpriteValue(12, slot + 45, 20);
				} else {
					progress[0] = getSpriteValue(12, slot + 61, 20);
				}

				progress[1] = 0;
				// Integer math left to right: a value of 6400 gives 12, and 6780 gives 380/19=20,
				// 20*32=640, 640/100=6, so 18; both truncations drop remainders.
				int offsetX = 12 + (progress[0] - 6400) / 19 * 32 / 100;
				drawCell(12, 14, false, offsetX, progress[1] - 4);
			}
		}

		for(slot = 0; slot < 16; ++slot) {
			if(cellHints[currentLevel3][slot] >= 0) {
				short x = getSpriteValue(12, slot + 45, 2);
				int[] position = new int[]{
					x,
					getSpriteValue(12, slot + 45, 3)
				};
				setSpriteValue(12, 15, 2, position[0]);
				setSpriteValue(12, 15, 3, position[1]);
				int[] progress = new int[2];
				short state;
				if((state = getSpriteValue(12, slot + 45, 10)) == 1) {
					progress[0] = getSpriteValue(12, slot + 45, 20);
				} else {
					progress[0] = getSpriteValue(12, slot + 61, 20);
				}

				progress[1] = 0;
				// Same formula as the first pass, but from base 51 and with no -4 vertical shift.
				int offsetX = 51 + (progress[0] - 6400) / 19 * 32 / 100;
				drawCell(12, 15, false, offsetX, progress[1]);
			}
		}

	}

	private static void drawSlotButtons() {
		// Only locked slots get a button frame; slot 15 also gets a frame with the number it needs
		// printed on it.
		for(int slot = 0; slot < 16; ++slot) {
			if(!cellUnlocked[currentLevel3][slot]) {
				short x = getSpriteValue(12, slot + 45, 2);
				short y = getSpriteValue(12, slot + 45, 3);
				if(slot == 15) {
					// The required value comes from field 5 of cell 65+currentLevel3 in group 75,
					// the same source updateLevelClear checks against.
					short goal = getSpriteValue(75, 65 + currentLevel3, 5);
					sprites[14].getFrameBounds(122, 0, clipRect, 0);
					sprites[14].paintFrame(screenGraphics, 122, x, y, 0, 0, 0);
					sprites[14].paintFrame(screenGraphics, 123, x, y, 0, 0, 0);
					// Frame 121 is added only while goalScore, cached from totalStars when the
					// screen opened, is below the requirement.
					if(goalScore < goal) {
						sprites[14].paintFrame(screenGraphics, 121, x, y, 0, 0, 0);
					}

					sprites[4].setPalette(0);
					// The number is centred in frame 122's bounds plus 3: bounds [0,0,40,20] at
					// (100,50) put it at (123,63).
					sprites[4].drawString(screenGraphics, (new StringBuffer()).append("").append(goal).toString(), x + clipRect[0] + (clipRect[2] >> 1) + 3, y + clipRect[1] + (clipRect[3] >> 1) + 3, 10);
				} else {
					sprites[14].paintFrame(screenGraphics, 123, x, y, 0, 0, 0);
				}
			}
		}

	}

	private static void initSlots(int offset) {
		for(int slot = 0; slot < 16; ++slot) {
			// Each slot reads its spot from cell slot+29 shifted by offset, then copies it into
			// both cells of its pair so whichever is active sits in the same place.
			getCellPosition(12, slot + 29, offset, 0, clipRect);
			setSpriteValue(12, slot + 45, 2, clipRect[0]);
			setSpriteValue(12, slot + 45, 3, clipRect[1]);
			setSpriteValue(12, slot + 61, 2, clipRect[0]);
			setSpriteValue(12, slot + 61, 3, clipRect[1]);
			// Exactly one cell of each pair is active: slot+61 for a flagged slot, slot+45
			// otherwise.
			if(blockFlags[currentLevel3][slot]) {
				setActiveFlag(12, slot + 45, false);
				setActiveFlag(12, slot + 61, true);
			} else {
				setActiveFlag(12, slot + 45, true);
				setActiveFlag(12, slot + 61, false);
			}
		}

	}

	private static void drawEnemyRow(int offset) {
		int frame;
		// The bound is the length of the bubbleColors row, so the blockFlags row for the level
		// must be at least that long.
		for(int slot = 0; slot < bubbleColors[currentLevel3].length; ++slot) {
			if(blockFlags[currentLevel3][slot]) {
				int count = bubbleColors[currentLevel3][slot];
				getCellPosition(12, slot + 29, offset, -4, clipRect);

				// Frames 117 to 119 form the base; a count of 0 draws only these.
				for(frame = 0; frame < 3; ++frame) {
					sprites[14].paintFrame(screenGraphics, frame + 117, clipRect[0], clipRect[1], 0, 0, 0);
				}

				// Draws frames 10 up to 10+count-1, so a count of 3 adds frames 10, 11 and 12.
				for(frame = 0; frame < count; ++frame) {
					sprites[14].paintFrame(screenGraphics, frame + 10, clipRect[0], clipRect[1], 0, 0, 0);
				}
			}
		}

	}

	private static void updateLevelClear(int level) {
		// Slot 15 is opened only after slot 14 and never closed again; stars from sumWorldStars
		// are compared with field 5 of cell level+65 in group 75.
		if(cellUnlocked[level][14]) {
			if(!cellUnlocked[level][15]) {
				int stars = sumWorldStars(level);
				int required = getSpriteValue(75, level + 65, 5);
				if(stars >= required) {
					cellUnlocked[level][15] = true;
				}
			}

		}
	}

	private static void setSoundIcons(int visible) {
		setSpriteValue(12, 77, 25, visible);
		setSpriteValue(12, 78, 25, visible);
	}

	// 1 for a swipe to the left, 2 for a swipe to the right, 0 otherwise.
	private static int getTouchDirection() {
		// Compares the drag from (flashTicks, pressY) to (pointerX3, pointerY2); a mostly vertical
		// move gives 0, and more than 12 px is needed sideways. A move of -20,5 gives 1, one of
		// 10,0 gives 0, and one of 15,15 is not vertical, so it gives 2.
		if(!isState3(0)) {
			return 0;
		} else {
			int deltaX = pointerX3 - flashTicks;
			int deltaY = pointerY2 - pressY;
			if((deltaY < 0? -deltaY : deltaY) > (deltaX < 0? -deltaX : deltaX)) {
				return 0;
			} else if(deltaX < -12) {
				return 1;
			} else {
				return deltaX > 12? 2 : 0;
			}
		}
	}

	private static void resetDrawState() {
		// Sets field 25 of cells 77 and 78 to 1 and of 90 and 91 to 0, and clears the remembered
		// key.
		lastKey = -1;
		setSpriteValue(12, 77, 25, 1);
		setSpriteValue(12, 78, 25, 1);
		setSpriteValue(12, 90, 25, 0);
		setSpriteValue(12, 91, 25, 0);
		setSlots(0, -1);
	}

	private static void updateMenuState(int mode) {
		int result;
		if(mode == 0) {
			cursorDir = 1;
			elapsed = 0L;
			fadeChanged = true;
			pendingAction3 = 1;
			hasSidebar = false;
			hintTimer2 = 0;
			// Music starts only if channel 0 is silent and menuState is 4, so reopening the menu
			// doesn't restart a track that is playing.
			if(!SoundPlayer.isPlaying(0) && menuState == 4) {
				playMusic(0, 1);
			}

			loadScene(11);
			refreshLevelIcons();
			delayTimer = 0;
			// Countdown for the timeout overlay in mode 2; it runs only while bonusActive is
			// false.
			timeLeft = 300;
			goalScore = totalStars();
			menuLocked = false;
			if(!bonusActive) {
				setSpriteValue(11, 5, 9, 0);
				setSlots(-1, -1);
			} else {
				setSlots(0, -1);
			}

			// A pending currentLevel2 opens the popup: the HUD hides, cell 21 shows and mode 1
			// then accepts only a touch on cell 21.
			if(currentLevel2 != -1) {
				menuLocked = true;
				setSpriteValue(11, 21, 25, 1);
				setHudVisible(0);
				setSlots(-1, -1);
				playSoundEffect(23, 1, false, false);
			}

			setSpriteValue(11, 17, 25, 0);
			highlightIndex = -1;
			needRepaintB = true;
			hardMode = true;
		}

		if(mode == 3) {
			itemFlags[6] = 0;
			// Saves once and clears the flag, so leaving again does not save a second time.
			if(canPause2) {
				canPause2 = false;
				saveGameState();
			}
		}

		if(mode == 1) {
			// Read once each frame; only the cursorDir==0 branch uses it.
			int command = findFreeSlot();
			if(menuLocked) {
				if((result = consumeActivatedSprite(11)) == 21) {
					menuLocked = false;
					setSpriteValue(11, 21, 25, 0);
					setHudVisible(1);
					setSlots(0, -1);
				}
			} else if(delayTimer > 0) {
				// Counts down by frameDelta; from 800 at 50 per frame that takes 16 frames. When
				// it runs out, the chosen level starts with nextMode 8 and its sprites are loaded.
				delayTimer -= frameDelta;
				if(delayTimer <= 0) {
					delayTimer = 0;
					if(currentLevel3 == -1) {
						currentLevel3 = 0;
					} else {
						currentLevel3 = currentLevel;
						nextMode = 8;
						gameState = 4;
						cursorDir = -1;
						loadLevelSprites();
					}
				}
			} else if(cursorDir == 0) {
				int touched = consumeActivatedSprite(11);
				highlightIndex = -1;
				int level;
				// Touched ids 2 to 9 map to levels 0 to 7, so touching 4 picks level 2 and starts
				// the 800 delay.
				if(bonusActive && touched >= 2 && touched <= 9) {
					level = touched - 2;
					delayTimer = 800;
					currentLevel3 = level;
					currentLevel = level;
					highlightIndex = level;
				}

				// Covers levels 0 to 6; the last one whose field 20 is 1 wins the highlight. Each
				// unlocked level gets field 15 set to 0 if highlighted and to 1 if not.
				for(level = 0; level < 7; ++level) {
					if((result = getSpriteValue(11, level + 5, 20)) == 1) {
						highlightIndex = level;
					}

					if(cellUnlocked[level][0]) {
						setSpriteValue(11, level + 5, 15, level != highlightIndex?1:0);
					}
				}

				if(command != 18 && command != 5 && command != 11) {
					// Opens a dialog on scene 11 (position 1,6, gameState 1); if touched is also
					// 19 in this frame, the branch below runs later and its nextMode 30 stands.
					if(command == 19 && bonusActive && getSpriteValue(11, 17, 25) == 0) {
						sceneId = 11;
						nextMode = 4;
						dialogX = 1;
						dialogY = 6;
						gameState = 1;
						cursorDir = -1;
						playSoundEffect(49, 1, false, false);
					}
				}

				if(bonusActive) {
					// Touches 19, 11 and 12 switch to modes 30, 23 and 32.
					if(touched == 19) {
						nextMode = 30;
						gameState = 4;
						cursorDir = -1;
					} else if(touched == 11) {
						nextMode = 23;
						gameState = 4;
						cursorDir = -1;
					} else if(touched == 12) {
						nextMode = 32;
						gameState = 4;
						cursorDir = -1;
					}
				}

				if(hintTimer2 > 0) {
					hintTimer2 -= frameDelta;
				} else {
					hasSidebar = false;
				}

				if(!bonusActive) {
					timeLeft -= frameDelta;
				}

				// Touch 27 turns on bonus mode: it hides overlay cell 17, sets field 9 of cell 5
				// to 3, shows the HUD and refreshes the icons.
				if(!bonusActive && touched == 27) {
					setSpriteValue(11, 17, 25, 0);
					setSpriteValue(11, 5, 9, 3);
					bonusActive = true;
					setHudVisible(1);
					refreshLevelIcons();
					setSlots(0, -1);
				}
			}

			// Field 19 of cell 5 is reset to 6400 before the animations run, and the pending
			// level's cell gets its own value after them.
			if(currentLevel2 != -1 && (result = getSpriteValue(11, 5 + currentLevel2, 20)) == 0) {
				setSpriteValue(11, 5, 19, 6400);
			}

			updateAnimations(11);
			updateFade(true);
			if(currentLevel2 != -1 && (result = getSpriteValue(11, 5 + currentLevel2, 20)) == 0) {
				// The phase moves 7 units each tick. scaled is sine*80 rounded, and offset is that
				// over 256 rounded, so a sine of 256 gives offset 80 and a field of 6560.
				int angle = animTick * 7;
				int scaled;
				int sine;
				sine = fixedSin(quarterTurn - angle);
				scaled = (int)((long)sine * 20480L + 128L >> 8);
				int offset = scaled + 128 >> 8;
				setSpriteValue(11, 5 + currentLevel2, 19, offset + 6480);
			}
		}

		if(mode == 2) {
			if(fadeChanged) {
				fadeChanged = false;
				// The static layer goes into backBuffer, with fallbackGraphics used if it is null.
				// screenGraphics must be pointed back after this, or every later draw lands in the
				// buffer.
				if((screenGraphics = backBuffer) == null) {
					screenGraphics = fallbackGraphics;
				}

				setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);
				renderOverlay(11, true, 0, 0);
				if(cursorDir != 0) {
					setSpriteValue(11, 5, 19, 6400);
					renderBackground(11, false, 0, 0);
					// During a transition the coin count is drawn into the buffer unscrolled; when
					// interactive it is drawn again each frame at scrollOffset below.
					drawCellText((new StringBuffer()).append("").append(formatNumber(coins2, bearing)).toString(), 11, 4, 0, 0);
				}

				if((screenGraphics = screenGraphics2) == null) {
					screenGraphics = fallbackGraphics;
				}

				needRepaintB = false;
			}

			int scrollOffset;
			scrollOffset = computeScrollOffset();
			if(cursorDir == 0) {
				drawBackBuffer(screenGraphics);
				renderClip(11, false, scrollOffset, 0);
				drawCellText((new StringBuffer()).append("").append(formatNumber(coins2, bearing)).toString(), 11, 4, scrollOffset, 0);
				if(highlightIndex >= 0) {
					drawCellSprite(11, 5 + highlightIndex, 0, 0);
				}

				// The sound plays only on the first timed-out frame, because field 25 of cell 17
				// is set to 1 after the check.
				if(!bonusActive && timeLeft <= 0) {
					if(getSpriteValue(11, 17, 25) == 0) {
						playSoundEffect(23, 1, false, false);
					}

					setHudVisible(0);
					setSpriteValue(11, 17, 25, 1);
					drawCellBox(11, 16, 0, 0, screenWidth, screenHeight);
					drawCellSprite(11, 17, 0, 0);
				}

				// The popup is drawn last so it covers the rest of the frame.
				if(menuLocked) {
					drawCellBox(11, 16, 0, 0, screenWidth, screenHeight);
					drawCell(11, 18, false, scrollOffset, 0);
					drawCellHighlight(11, 19, scrollOffset, 0);
					drawTileIndex(78 + currentLevel2, 11, 20, scrollOffset, 0);
					drawCellSprite(11, 21, 0, 0);
				}
			} else {
				drawTransition(screenGraphics, scrollOffset, 0, 0, 4);
			}
		}

		if(mode == 4) {
			clearSoundChannels();
			playMusic(0, 1);
		}

	}

	private static void refreshLevelIcons() {
		// Covers levels 1 to 7, which map to cell level+5 (level 3 gives cell 8); level 0's icon
		// is left alone.
		for(int level = 1; level < 8; ++level) {
			if(!cellUnlocked[level][0]) {
				setCellState(11, level + 6 - 1, 0);
			} else {
				setCellState(11, level + 6 - 1, 1);
			}
		}

	}

	private static void setHudVisible(int visible) {
		for(int level = 0; level < 8; ++level) {
			// Cells 5 to 12 show only if visible is 1 and the level is unlocked; cells 13 to 15
			// take the flag directly. cellUnlocked needs at least 8 rows.
			setSpriteValue(11, level + 5, 25, visible == 1 && cellUnlocked[level][0]?1:0);
		}

		setSpriteValue(11, 13, 25, visible);
		setSpriteValue(11, 14, 25, visible);
		setSpriteValue(11, 15, 25, visible);
	}

	private static void updateDeckState(int mode) {
		if(mode == 0) {
			cursorDir = 1;
			elapsed = 0L;
			fadeChanged = true;
			pendingAction3 = 1;
			loadScene(14);
			goalScore = totalStars();
			// The indices on entry are kept so a later change can be detected and a cancel can
			// restore them.
			savedLeft = leftDeckIndex;
			savedRight = rightDeckIndex;
			setActiveFlag(14, 7 + leftDeckIndex, true);
			setActiveFlag(14, 22 + rightDeckIndex, true);
			bgOffset = 0;
			setCellState(14, 38, 0);
			refreshDeckButtons();
			// needsRedraw2 is set only by mode 3, so the first visit and later visits set up
			// different slots.
			if(needsRedraw2) {
				setSlots(0, -1);
			} else {
				setSlots(-1, 1);
			}

			pendingAction2 = false;
		}

		if(mode == 3) {
			needsRedraw2 = true;
		}

		if(mode == 1) {
			int input;
			if(cursorDir == 0) {
				// Finishes a deferred confirm once needsRedraw is true again: it stores the deck
				// pair, saves and launches, then clears all three flags.
				if(needsRedraw && pendingAction2) {
					needsRedraw = false;
					if(chooseLeft) {
						animRange = leftDeckIndex;
						dragFromY = rightDeckIndex;
						saveGameState();
						launchLevel();
					} else if(backPending) {
						setSlots(0, -1);
						if(needsRedraw2 && (!categoryDone[leftDeckIndex] || !categoryDone[rightDeckIndex])) {
							setSlots(0, -1);
						} else {
							setSlots(-1, 1);
						}
					}

					pendingAction2 = false;
					chooseLeft = false;
					backPending = false;
				}

				short overlayState = getSpriteValue(14, 38, 15);
				updateAnimations(14);
				input = consumeActivatedSprite(14);
				// The index range is 4 decks once needsRedraw2 is set, 2 before; indices wrap
				// inside it.
				int deckCount = 4;
				if(!needsRedraw2) {
					deckCount = 2;
				}

				if(input != -1) {
					// 23 and 24 step the left deck back and forward, 25 and 26 the right one. If
					// the two meet, the other deck moves the same way, so with 2 decks, left 0 and
					// right 1, pressing 24 gives left 1 and right 0.
					if(input == 23) {
						setActiveFlag(14, 7 + leftDeckIndex, false);
						// The old deck's cell is turned off and its field 16 set to -1;
						// refreshDeckButtons sets it again to 170+index for the new choice.
						setSpriteValue(14, 14 + leftDeckIndex, 16, -1);
						if(--leftDeckIndex < 0) {
							leftDeckIndex = deckCount - 1;
						}

						if(leftDeckIndex == rightDeckIndex) {
							setActiveFlag(14, 22 + rightDeckIndex, false);
							setSpriteValue(14, 29 + rightDeckIndex, 16, -1);
							if(--rightDeckIndex < 0) {
								rightDeckIndex = deckCount - 1;
							}
						}

						// Setting this to 0 lets the description panel draw again, since mode 2
						// draws it only while bgOffset is below 5000.
						bgOffset = 0;
					} else if(input == 24) {
						sprites[4].drawString(screenGraphics, "k_gameDeck_Team = 14", 5, 5, 20);
						sprites[4].drawString(screenGraphics, (new StringBuffer()).append("k_Deck_Team_MAIN_Image_Boy = ").append(7 + leftDeckIndex).toString(), 5, 15, 20);
						setActiveFlag(14, 7 + leftDeckIndex, false);
						setSpriteValue(14, 14 + leftDeckIndex, 16, -1);
						if(++leftDeckIndex >= deckCount) {
							leftDeckIndex = 0;
						}

						if(leftDeckIndex == rightDeckIndex) {
							setActiveFlag(14, 22 + rightDeckIndex, false);
							setSpriteValue(14, 29 + rightDeckIndex, 16, -1);
							if(++rightDeckIndex >= deckCount) {
								rightDeckIndex = 0;
							}
						}

						bgOffset = 0;
					} else if(input == 25) {
						setActiveFlag(14, 22 + rightDeckIndex, false);
						setSpriteValue(14, 29 + rightDeckIndex, 16, -1);
						if(--rightDeckIndex < 0) {
							rightDeckIndex = deckCount - 1;
						}

						if(rightDeckIndex == leftDeckIndex) {
							setActiveFlag(14, 7 + leftDeckIndex, false);
							setSpriteValue(14, 14 + leftDeckIndex, 16, -1);
							if(--leftDeckIndex < 0) {
								leftDeckIndex = deckCount - 1;
							}
						}

						bgOffset = 0;
					} else if(input == 26) {
						setActiveFlag(14, 22 + rightDeckIndex, false);
						setSpriteValue(14, 29 + rightDeckIndex, 16, -1);
						if(++rightDeckIndex >= deckCount) {
							rightDeckIndex = 0;
						}

						if(rightDeckIndex == leftDeckIndex) {
							setActiveFlag(14, 7 + leftDeckIndex, false);
							setSpriteValue(14, 14 + leftDeckIndex, 16, -1);
							if(++leftDeckIndex >= deckCount) {
								leftDeckIndex = 0;
							}
						}

						bgOffset = 0;
					}

					refreshDeckButtons();
				}

				// overlayState was read before updateAnimations, so a touch on 27 closes the
				// overlay only if it was showing at the start of the frame.
				if(overlayState == 1 && input == 27) {
					setCellState(14, 38, 0);
				}

				input = findFreeSlot();
				// Button input is ignored while input is locked or a deferred confirm is waiting.
				if(input != 5 && input != 11 && !inputLocked && !pendingAction2) {
					// Button 19 goes back to the saved decks and launches if either chosen
					// category isn't done, or, once needsRedraw2 is set, if nothing changed.
					if(input == 19 && holdState == 0 && (!categoryDone[leftDeckIndex] || !categoryDone[rightDeckIndex] || needsRedraw2 && leftDeckIndex == savedLeft && rightDeckIndex == savedRight)) {
						leftDeckIndex = savedLeft;
						rightDeckIndex = savedRight;
						launchLevel();
					} else if(input == 18 && confirmState == 1 && needsRedraw2) {
						needsRedraw = false;
						playSound(629, 0, true, false, 200, -1, -1);
						inputLocked = true;
						pendingAction2 = true;
					} else if(input == 18 && confirmState == 1 && !needsRedraw2) {
						launchLevel();
					}
				}
			}

			updateFade(true);
		}

		if(mode == 2) {
			short overlayState = getSpriteValue(14, 38, 15);
			if(fadeChanged) {
				fadeChanged = false;
				if((screenGraphics = backBuffer) == null) {
					screenGraphics = fallbackGraphics;
				}

				setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);
				renderOverlay(14, true, 0, 0);
				if(cursorDir != 0) {
					renderBackground(14, false, 0, 0);
				}

				if((screenGraphics = screenGraphics2) == null) {
					screenGraphics = fallbackGraphics;
				}
			}

			int scrollOffset = computeScrollOffset();
			if(cursorDir == 0) {
				drawBackBuffer(screenGraphics);
				drawCell(14, 3, false, 2, 3);
				renderClip(14, false, scrollOffset, 0);
				// The panel text is string field 16 of cell 37 plus leftDeckIndex, wrapped to the
				// panel width minus 20. With a line height of 24 the filled band is 17 high, the
				// frame 42 high from textY-27, and the text sits at textY-4.
				if(bgOffset < 5000 && categoryDone[leftDeckIndex] && !inputLocked) {
					int textId = getSpriteValue(14, 37, 16) + leftDeckIndex;
					int textY = getSpriteValue(14, 37, 3);
					cachedText = sprites[4].wrapText(getString(textId), Tickable.PANEL_WIDTH - 20);
					sprites[4].layoutText(cachedText, null);
					int lineHeight = SpriteSheet.textHeight;
					int boxHeight = lineHeight + 30;

					screenGraphics.setColor(-570425345);
					screenGraphics.fillRect(Tickable.PANEL_X + 22, textY - (lineHeight >> 1) - 7 + 10, Tickable.PANEL_WIDTH - 50, lineHeight + 15 - 22);
					drawFrame(Tickable.PANEL_X, textY - (boxHeight >> 1) + 15 - 15, Tickable.PANEL_WIDTH - 15 + 13, boxHeight - 12);
					sprites[4].drawSubstring(screenGraphics, cachedText, screenWidth >> 1, textY + 10 - 14, 3, 0, cachedText.length());
				}

				if(overlayState == 1) {
					drawCellBox(14, 39, 0, 0, screenWidth, screenHeight);
					drawCellSprite(14, 38, 0, 0);
				}
			} else {
				drawTransition(screenGraphics, scrollOffset, 0, 0, 4);
			}
		}

	}

	private static void refreshDeckButtons() {
		// A side whose category isn't done shows its lock cell (11 or 26) and sets field 17 to 1;
		// a done side shows its deck with field 16 set to 170+index.
		if(!categoryDone[leftDeckIndex]) {
			setActiveFlag(14, 11, true);
			setSpriteValue(14, 18, 17, 1);
		} else {
			setActiveFlag(14, 11, false);
			setSpriteValue(14, 18, 17, 0);
			setActiveFlag(14, 7 + leftDeckIndex, true);
			setSpriteValue(14, 14 + leftDeckIndex, 16, 170 + leftDeckIndex);
		}

		if(!categoryDone[rightDeckIndex]) {
			setActiveFlag(14, 26, true);
			setSpriteValue(14, 33, 17, 1);
		} else {
			setActiveFlag(14, 26, false);
			setSpriteValue(14, 33, 17, 0);
			setActiveFlag(14, 22 + rightDeckIndex, true);
			setSpriteValue(14, 29 + rightDeckIndex, 16, 170 + rightDeckIndex);
		}

		// Choosing setSlots(-1, 1) depends on both sides being done and the pair differing from
		// the saved one. Without needsRedraw2 the final call always sets (-1, 1).
		if(categoryDone[leftDeckIndex] && categoryDone[rightDeckIndex] && (leftDeckIndex != savedLeft || rightDeckIndex != savedRight)) {
			setSlots(-1, 1);
		} else {
			setSlots(0, -1);
		}

		if(!needsRedraw2) {
			setSlots(-1, 1);
		}

	}

	private static void launchLevel() {
		// The next mode is 15 while canPause2 is set and 23 otherwise; leaving the menu through
		// its mode 3 clears canPause2 after saving.
		if(canPause2) {
			nextMode = 15;
			gameState = 4;
			cursorDir = -1;
		} else {
			nextMode = 23;
			gameState = 4;
			cursorDir = -1;
		}

		playSoundEffect(49, 1, false, false);
	}

}
