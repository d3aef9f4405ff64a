/*
 * Runs a shop screen whose item rows, tabs, scrolling and purchase panels are all driven by
 * writing values into sprite tables (mainly 23 for the shop layout, 2 for pop-up panels, and 77 as
 * the item catalogue). runPhase2 is the entry point: phase 0 sets up, phase 1 handles input and
 * animation each frame, phase 2 draws, and phase 3 saves. setMenuPage fills up to eight rows from
 * catalogue rows of one category, shown as two pages of four. buyItem spends coins2, updates owned
 * counts and opens a result panel. Static fields carry the shared state between calls: netPort for
 * the selected item, netSeq and netAck for the scroll position, and isBusy and inShop to block
 * input while a panel is open.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and method is static, so all shop methods read and write one shared set of values
 * rather than state held by an instance.
 */
public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, java.lang.Runnable {

	public static Graphics screenGraphics = null;
	private static Graphics fallbackGraphics = null;

	/**
	 * Default screen size; phase 2 clips drawing to these bounds, and messages are placed at
	 * screenHeight >> 1, which is 120 for a height of 240.
	 */
	static int screenWidth = 400;
	static int screenHeight = 240;

	static MIDlet midlet;

	/**
	 * Step added to or taken from netSeq each frame while a page slides; with a 500-unit page, a
	 * delta of 50 finishes the slide in ten frames.
	 */
	static int frameDelta;

	public static int keyDown;
	public static int bonusMultiplier;
	public static int touchState;

	private static int pendingAction3;

	private static int attemptCount;

	private static int bearing;
	private static int gameState;
	private static int sceneId;
	/**
	 * Coin balance: buyItem checks prices against it and subtracts them, and phase 2 draws it with
	 * formatNumber.
	 */
	private static int coins2;
	/**
	 * Which half of the item list is shown: 0 accepts taps on item indices 0 to 3, 1 accepts taps
	 * on indices 4 to 7.
	 */
	private static int sidePage;
	private static int lastMenuId;
	private static int nextMode;
	private static int dialogY;
	private static int dialogX;
	private static int focusIndex;
	/**
	 * Current menu page (1 to 5), as last passed to setMenuPage; the one-time rewards in phase 1
	 * also test it.
	 */
	private static int hintDelay;
	/**
	 * Number of catalogue rows placed on the current page by setMenuPage; purchase and tap loops
	 * run only up to this count.
	 */
	private static int itemsOnSale;
	/**
	 * netSeq is the current scroll position and netAck its target; the target is only ever 0 or
	 * 500.
	 */
	private static int netSeq;
	private static int netAck;
	private static int scrollOffsetY;

	private static boolean backPending;
	private static boolean chooseLeft;
	private static boolean gameOver;
	private static boolean gameOver3;
	private static boolean bossEnraged;
	private static boolean bossStunned;
	private static boolean needsRedraw;
	private static boolean needsRedraw2;
	private static boolean isBusy;
	/**
	 * True while the item detail view is open; setDetailView keeps it equal to its visible
	 * argument, and tab changes are ignored while it is set.
	 */
	private static boolean inShop;
	private static boolean canScroll;
	private static boolean screenDirty;

	/**
	 * Index of the item shown in the detail view, or -1 when none is selected; setDetailView reads
	 * playerLevels at this index.
	 */
	private static int netPort;
	/**
	 * Set to 1 on entry; the phase 1 frame logic runs only while it is 0, and phase 2 draws the
	 * overlay only while it is non-zero.
	 */
	private static int cursorDir;
	/**
	 * Set after a one-time message is shown; while it is true the selection reset in phase 1 is
	 * skipped and phase 2 keeps drawing the full shop.
	 */
	private static boolean busy2;

	/**
	 * Charges held for item 458; shown as its owned count and compared against the earned limit in
	 * isItemAvailable.
	 */
	private static byte bonusCharges;
	private static boolean bonusUsed;

	private static boolean featureA;
	private static boolean featureB;
	private static boolean featureC;
	private static boolean featureD;
	private static boolean featureE;

	private static boolean isSplashDone;

	private static boolean hardMode;

	private static boolean soundOn3;

	private static byte[][] collisionMatrix;

	private static boolean fireButton;
	private static boolean downButton;

	private static Image bufferImage;
	private static Graphics backBuffer;
	private static Graphics screenGraphics2;

	private static long elapsed;

	private static boolean fadeChanged;

	private static int[] cellIndex;
	private static int[] slotTable;
	private static Effect[] buttons;
	private static boolean[] buttonPressed;
	private static Effect activeButton;

	private static boolean[] keyPressed;
	private static boolean[] keyReleased;

	/**
	 * Shared scratch rectangle filled by getSpriteHitBox and getSpriteBounds, then read as four
	 * ints by the pointer tests.
	 */
	public static int[] clipRect;

	private static byte[] levelData4;
	private static int[] itemUseCounts;

	private static byte[][] levelData3;

	private static byte[] categoryLevels;
	private static boolean[] achieved;
	/**
	 * Maps each shown item index (0 to 7) to its row in catalogue table 77; setMenuPage fills it
	 * with -1 for unused entries.
	 */
	private static int[] playerLevels;
	private static boolean[] categoryDone;

	private static int[][] pathTable;

	/**
	 * Owned count for each slot returned by getItemSlot; buyItem refuses to raise a count past 99.
	 */
	static short[] hitCounts;
	/**
	 * Running total of coins spent, increased by each price that buyItem deducts.
	 */
	private static int hitCount2;

	public static final int[] colorTable;

	static boolean iapChecked;

	private static int[] actionKeys;

	/**
	 * Phase 0 resets the screen, 1 runs one frame of input and animation, 2 draws, and 3 saves;
	 * any other value does nothing.
	 */
	private static void runPhase2(int phase) {
		if (phase == 0) {
			cursorDir = 1;
			elapsed = 0L;
			fadeChanged = true;
			pendingAction3 = 1;

			// Tables 23 and 2 are restored before new flags are written, so values left from an
			// earlier visit do not carry over.
			restoreLevelSprites(23);
			restoreLevelSprites(2);

			setSlots(0, -1);
			itemsOnSale = 0;
			sidePage = 0;
			netPort = -1;
			inShop = false;

			// Both panel resets clear isBusy, so item taps are accepted from the first frame.
			resetMainPanel();
			resetSidePanel();
			setMenuPage(hintDelay);

			netSeq = 0;
			netAck = 0;
			canScroll = false;
			bonusUsed = false;
			if (!soundOn3) {
				setCellFlag(23, 6, false);
				setActiveFlag(23, 7, true);
			}
		}

		if (phase == 3) {
			saveGameState();
		}

		if (phase == 1) {
			if (cursorDir == 0) {
				if (!busy2 && (chooseLeft || backPending)) {
					setSpriteValue(23, 98, 11, 0);
					chooseLeft = false;
					backPending = false;
					needsRedraw = false;
				}

				// First-visit message; the early return skips the rest of this frame, including
				// updateFade and selectPending.
				if (!featureB) {
					setSpriteValue(23, 98, 11, 1);
					if (soundOn3) {
						showMessage(223, 1, false, true, screenHeight >> 1);
					} else {
						showMessage(660, 1, false, true, screenHeight >> 1);
					}

					busy2 = true;
					featureB = true;
					return;
				}

				// One-time bonus item granted when a category is first opened
				if (!featureC && hintDelay == 3) {
					short iconAnim = getSpriteValue(77, 6, 10);
					short iconFrame = getSpriteValue(77, 6, 11);
					setSpriteValue(23, 98, 11, 1);
					showMessage(226, 1, false, true, screenHeight >> 1, iconAnim, iconFrame);
					busy2 = true;
					featureC = true;
					// The free item goes straight into hitCounts, and setMenuPage is called again
					// so the row's owned-count badge shows it at once.
					int slot = getItemSlot(getSpriteValue(77, 6, 6));
					++hitCounts[slot];
					setMenuPage(hintDelay);
				}

				if (!featureD && hintDelay == 1) {
					short iconAnim = getSpriteValue(77, 0, 10);
					short iconFrame = getSpriteValue(77, 0, 11);
					setSpriteValue(23, 98, 11, 1);
					showMessage(224, 1, false, true, screenHeight >> 1, iconAnim, iconFrame);
					busy2 = true;
					featureD = true;
					int slot = getItemSlot(getSpriteValue(77, 0, 6));
					++hitCounts[slot];
					setMenuPage(hintDelay);
				}

				if (!featureE && hintDelay == 2) {
					short iconAnim = getSpriteValue(77, 3, 10);
					short iconFrame = getSpriteValue(77, 3, 11);
					setSpriteValue(23, 98, 11, 1);
					showMessage(225, 1, false, true, screenHeight >> 1, iconAnim, iconFrame);
					busy2 = true;
					featureE = true;
					int slot = getItemSlot(getSpriteValue(77, 3, 6));
					++hitCounts[slot];
					setMenuPage(hintDelay);
				}

				// Slide the current scroll position towards its target
				if (netSeq != netAck) {
					// Moves netSeq toward netAck and clamps it at the target; for example, going
					// from 0 to 500 with frameDelta 60 gives 60, 120, up to 480, then 540, which
					// is clamped to 500.
					if (netAck > netSeq) {
						netSeq += frameDelta;
						if (netSeq >= netAck) {
							netSeq = netAck;
						}
					} else {
						netSeq -= frameDelta;
						if (netSeq <= netAck) {
							netSeq = netAck;
						}
					}
				} else {
					// Sprite animations advance only once the slide has settled.
					updateAnimations(23);
					updateAnimations(2);
				}

				// Converts scroll units to pixels: netSeq 500 gives -240 (a full page), and 250
				// gives -120.
				int offset = -(netSeq * 240 / 500);

				// Each of the eight rows uses nine sprites, base+23 to base+31. Each x value is
				// rebuilt from the original value plus the offset, so offsets never add up across
				// frames.
				for (int row = 0; row < 8; ++row) {
					int base = row * 9;
					setSpriteValue(23, base + 23, 2, getOriginalSpriteValue(23, base + 23, 2) + offset);
					setSpriteValue(23, base + 24, 2, getOriginalSpriteValue(23, base + 24, 2) + offset);
					setSpriteValue(23, base + 29, 2, getOriginalSpriteValue(23, base + 29, 2) + offset);
					setSpriteValue(23, base + 28, 2, getOriginalSpriteValue(23, base + 28, 2) + offset);
					setSpriteValue(23, base + 30, 2, getOriginalSpriteValue(23, base + 30, 2) + offset);
					setSpriteValue(23, base + 26, 2, getOriginalSpriteValue(23, base + 26, 2) + offset);
					setSpriteValue(23, base + 27, 2, getOriginalSpriteValue(23, base + 27, 2) + offset);
					setSpriteValue(23, base + 25, 2, getOriginalSpriteValue(23, base + 25, 2) + offset);
					setSpriteValue(23, base + 31, 2, getOriginalSpriteValue(23, base + 31, 2) + offset);
				}

				int activated;
				if (isBusy) {
					// While a result panel is open, only the panel table is polled for
					// activations, so shop buttons under it cannot fire.
					activated = consumeActivatedSprite(2);
				} else {
					activated = consumeActivatedSprite(23);
				}

				// Sprites 23 to 27 are tabs that select pages 5, 2, 1, 3 and 4, and each one
				// resets the scroll to the first half.
				if (activated == 23 && !inShop) {
					restoreLevelSprites(23);
					netSeq = 0;
					netAck = 0;
					sidePage = 0;
					setMenuPage(5);
					if (!soundOn3) {
						setCellFlag(23, 6, false);
						setActiveFlag(23, 7, true);
					}
				} else if (activated == 24 && !inShop) {
					restoreLevelSprites(23);
					netSeq = 0;
					netAck = 0;
					sidePage = 0;
					setMenuPage(2);
					if (!soundOn3) {
						setCellFlag(23, 6, false);
						setActiveFlag(23, 7, true);
					}
				} else if (activated == 25 && !inShop) {
					restoreLevelSprites(23);
					netSeq = 0;
					netAck = 0;
					sidePage = 0;
					setMenuPage(1);
					if (!soundOn3) {
						setCellFlag(23, 6, false);
						setActiveFlag(23, 7, true);
					}
				} else if (activated == 26 && !inShop) {
					restoreLevelSprites(23);
					netSeq = 0;
					netAck = 0;
					sidePage = 0;
					setMenuPage(3);
					if (!soundOn3) {
						setCellFlag(23, 6, false);
						setActiveFlag(23, 7, true);
					}
				} else if (activated == 27 && !inShop) {
					restoreLevelSprites(23);
					netSeq = 0;
					netAck = 0;
					sidePage = 0;
					setMenuPage(4);
					if (!soundOn3) {
						setCellFlag(23, 6, false);
						setActiveFlag(23, 7, true);
					}
				} else if (activated == 28) {
					// setDetailView reads playerLevels[netPort], so it must run before netPort is
					// cleared to -1.
					setDetailView(false);
					setSlots(0, -1);
					buyItem(netPort);
					netPort = -1;
				} else if (activated == 13) {
					// Closes the detail view without buying.
					setDetailView(false);
					setSlots(0, -1);
					netPort = -1;
				} else if (activated == 22) {
					// Leaves the shop for scene 11 through gameState 1.
					sceneId = 11;
					nextMode = 4;
					dialogX = 5;
					dialogY = 31;
					gameState = 1;
					pendingAction3 = -1;
					bonusUsed = true;
				} else if (activated == 30) {
					// Does nothing unless soundOn3 is set.
					if (soundOn3) {
						nextMode = 33;
						gameState = 4;
						pendingAction3 = -1;
						bossStunned = true;
					}
				} else if (activated == 21) {
					// Dismisses the result panel and rebuilds the page so owned counts are
					// current.
					setMenuButtonsEnabled(true);
					resetSidePanel();
					resetMainPanel();
					setMenuPage(hintDelay);
				} else if (netSeq == netAck && !inShop && !isBusy) {
					// Only items on the currently shown page react to taps
					for (int index = 0; index < itemsOnSale; ++index) {
						// Sprite base+31 opens the detail view for the row, while base+25 (next
						// loop) buys directly; both need the scroll settled and no item selected.
						getSpriteHitBox(23, index * 9 + 31, 0, 0, clipRect);
						if (isState2(0)
								&& isPointerInBounds(clipRect)
								&& netPort == -1
								&& (sidePage == 0 && index < 4 || sidePage == 1 && index >= 4)) {
							netPort = index;
							setDetailView(true);
							setSlots(-1, -1);
							break;
						}
					}

					for (int index = 0; index < itemsOnSale; ++index) {
						getSpriteHitBox(23, index * 9 + 25, 0, 0, clipRect);
						if (isState2(0)
								&& isPointerInBounds(clipRect)
								&& netPort == -1
								&& (sidePage == 0 && index < 4 || sidePage == 1 && index >= 4)) {
							buyItem(index);
							break;
						}
					}
				}

				// Touches that start inside sprite 10's bounds never change the page.
				getSpriteBounds(23, 10, 0, 0, clipRect);
				if (netPort == -1) {
					// A swipe in direction 1 (or activation 0) moves to the second half, but only
					// when more than four items exist. Clearing canScroll limits one touch to one
					// page change.
					if (canScroll
							&& (getTouchDirection() == 1 || activated == 0)
							&& netAck == 0
							&& itemsOnSale > 4
							&& sidePage == 0
							&& !isPointerInRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3])
							&& !hasActiveSprite(9)
							&& !hasActiveSprite(8)
							&& !isBusy) {
						canScroll = false;
						netAck += 500;
						sidePage = 1;
					} else if (canScroll
							&& (getTouchDirection() == 2 || activated == 1 || itemsOnSale == 4 && netSeq != 0)
							&& netAck == 500
							&& sidePage == 1
							&& !isPointerInRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3])
							&& !hasActiveSprite(9)
							&& !hasActiveSprite(8)
							&& !isBusy) {
						canScroll = false;
						netAck -= 500;
						sidePage = 0;
					}
				}

				if (isState0(0)) {
					// A new touch in state 0 allows the next page change.
					canScroll = true;
				}

				// Arrow sprites 96 and 97 show only when no panel is open and the scroll has
				// settled: 96 when more items lie to the right, 97 on the second half.
				if (!inShop && !isBusy) {
					if (netSeq == netAck) {
						if (itemsOnSale > 4 && sidePage == 0) {
							setCellFlag(23, 97, false);
							setCellFlag(23, 96, true);
						} else if (sidePage == 1) {
							setCellFlag(23, 97, true);
							setCellFlag(23, 96, false);
						} else {
							setCellFlag(23, 97, false);
							setCellFlag(23, 96, false);
						}
					} else {
						setCellFlag(23, 97, false);
						setCellFlag(23, 96, false);
					}
				} else {
					setCellFlag(23, 97, false);
					setCellFlag(23, 96, false);
				}

				// Sets sprite 108 to 1 only when the page has no items.
				setSpriteValue(23, 108, 17, itemsOnSale == 0 ? 1 : 0);
				int result;
				// Only a findFreeSlot result of 19 passes this test, and only while the detail
				// view is closed.
				if ((result = findFreeSlot()) != 18 && result != 5 && result != 11 && result == 19 && !inShop) {
					if (isBusy) {
						// With a panel open, the result is handled only when sprite 8 of table 2
						// has value 1, and then the panel closes.
						if (getSpriteValue(2, 8, 10) == 1) {
							setMenuButtonsEnabled(true);
							resetSidePanel();
							resetMainPanel();
							setMenuPage(hintDelay);
						}
					} else if (bossEnraged) {
						bossEnraged = false;
						attemptCount = 0;
						gameState = 1;
						sceneId = 11;
						nextMode = 4;
						dialogX = 2;
						dialogY = 13;
						pendingAction3 = -1;
						playSoundEffect(49, 1, false, false);
					} else {
						// Leaves the shop; hardMode picks the next mode (15 instead of 6).
						if (!hardMode) {
							nextMode = 6;
						} else {
							nextMode = 15;
						}

						gameState = 4;
						pendingAction3 = -1;
						playSoundEffect(49, 1, false, false);
					}
				}
			}

			// Reached on every phase 1 frame unless the first-visit message returned early.
			updateFade(true);
			selectPending();
		}

		if (phase == 2) {
			// The overlay is drawn only once into the back buffer; screenGraphics is then pointed
			// back at screenGraphics2, or at fallbackGraphics when either target is null.
			if (fadeChanged) {
				fadeChanged = false;
				Graphics target;
				if ((target = backBuffer) == null) {
					screenGraphics = fallbackGraphics;
				} else {
					screenGraphics = target;
				}

				setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);
				if (cursorDir != 0) {
					renderOverlay(23, false, 0, 0);
				}

				if ((target = screenGraphics2) == null) {
					screenGraphics = fallbackGraphics;
				} else {
					screenGraphics = target;
				}
			}

			int scroll = computeScrollOffset();
			// The full shop, coin count and panel table are drawn when the frame logic is active
			// or a message is up; otherwise only the scrolling background is drawn.
			if (cursorDir == 0 || busy2) {
				drawBackground(screenGraphics);
				renderClip(23, false, scroll, 0);
				drawTextAt("" + formatNumber(coins2, bearing), 23, 9, scroll, 0);
				drawLevel(2, false, scroll, 0);
				return;
			}

			drawScrollingBackground(screenGraphics, scroll, 0, 0, 4);
		}
	}

	/**
	 * Clears all four tabs and eight rows, highlights the tab for the page, then fills
	 * playerLevels and the row sprites from catalogue table 77.
	 */
	private static void setMenuPage(int page) {
		hintDelay = page;

		int i;
		for (i = 0; i < 4; ++i) {
			setCellFlag(23, i + 11, true);
			setActiveFlag(23, i + 15, false);
			setSpriteValue(23, i + 19, 17, 0);
		}

		for (i = 0; i < 8; ++i) {
			int base = i * 9;
			setActiveFlag(23, base + 23, false);
			setSpriteValue(23, base + 26, 17, 0);
			setCellFlag(23, base + 31, false);
			setCellFlag(23, base + 25, false);
			setActiveFlag(23, base + 24, false);
			setActiveFlag(23, base + 29, false);
			setSpriteValue(23, base + 28, 17, 0);
			setSpriteValue(23, base + 30, 17, 0);
			setActiveFlag(23, base + 24, false);
			setSpriteValue(23, base + 30, 18, 1);
			setSpriteValue(23, base + 30, 16, -1);
		}

		int tab;
		// Page 4 and unknown pages map to -1, so sprites 10, 14 and 18 are written instead of a
		// tab in the 11 to 14 range.
		switch (page) {
			case 1:
				tab = 2;
				break;
			case 2:
				tab = 1;
				break;
			case 3:
				tab = 3;
				break;
			case 4:
			default:
				tab = -1;
				break;
			case 5:
				tab = 0;
		}

		setCellFlag(23, tab + 11, false);
		setActiveFlag(23, tab + 15, true);
		setSpriteValue(23, tab + 11, 17, 1);
		setSpriteValue(23, tab + 19, 17, 1);

		for (i = 0; i < 8; ++i) {
			playerLevels[i] = -1;
		}

		// Collect the rows of table 77 that belong to this page
		int count = 0;

		// Scans all 22 catalogue rows in order. Column 9 is the category: page 3 lists category 4,
		// page 5 lists category 5 rows that pass isItemAvailable, and other pages list the
		// matching category.
		for (int row = 0; row < 22; ++row) {
			int category = getSpriteValue(77, row, 9);
			int itemId = getSpriteValue(77, row, 6);
			if (page == 3 && category == 4) {
				playerLevels[count] = row;
				++count;
			} else if (page == 5 && category == 5) {
				if (isItemAvailable(itemId)) {
					playerLevels[count] = row;
					++count;
				}

			} else if (category == page) {
				playerLevels[count] = row;
				++count;
			}
		}

		itemsOnSale = count;
		"s_iItemsToShow".concat("").concat(String.valueOf(itemsOnSale));

		// Each row gets its price on sprites 26 and 27, its icon on 24 and its item id on 28;
		// categories 1 to 3 and item 458 also show an owned count on sprite 30 when it is above
		// zero.
		for (int index = 0; index < itemsOnSale; ++index) {
			int row = playerLevels[index];
			int base = index * 9;
			int itemId = getSpriteValue(77, row, 6);
			int category = getSpriteValue(77, row, 9);
			int price = getSpriteValue(77, row, 5);
			int iconAnim = getSpriteValue(77, row, 10);
			int iconFrame = getSpriteValue(77, row, 11);
			setActiveFlag(23, base + 23, true);
			if (category == 3 || category == 2 || category == 1) {
				int slot = getItemSlot(itemId);
				if (hitCounts[slot] > 0) {
					setActiveFlag(23, base + 29, true);
				}
			}

			if (itemId == 458 && bonusCharges > 0) {
				setActiveFlag(23, base + 29, true);
			}

			setSpriteValue(23, base + 26, 16, price);
			setSpriteValue(23, base + 27, 16, price);
			setSpriteValue(23, base + 24, 5, iconAnim);
			setSpriteValue(23, base + 24, 6, iconFrame);
			setActiveFlag(23, base + 24, true);
			setSpriteValue(23, base + 30, 17, 1);
			setSpriteValue(23, base + 28, 17, 1);
			setSpriteValue(23, base + 28, 16, itemId);
			setCellFlag(23, base + 31, true);
			setCellFlag(23, base + 25, true);
			if (category == 3 || category == 2 || category == 1) {
				int slot = getItemSlot(itemId);
				int owned;
				if ((owned = hitCounts[slot]) > 0) {
					setSpriteValue(23, base + 30, 18, 0);
					setSpriteValue(23, base + 30, 16, owned);
				}
			}

			if (itemId == 458 && bonusCharges > 0) {
				setSpriteValue(23, base + 30, 18, 0);
				setSpriteValue(23, base + 30, 16, bonusCharges);
			}
		}
	}

	/**
	 * netPort must hold a valid item index before this is called. The view also disables item and
	 * menu buttons while it is shown and sets inShop to match.
	 */
	private static void setDetailView(boolean visible) {
		int shown = visible ? 1 : 0;

		for (int i = 0; i < 4; ++i) {
			setActiveFlag(23, i + 100, false);
		}

		int itemId = getSpriteValue(77, 0 + playerLevels[netPort], 6);
		int description = getSpriteValue(77, 0 + playerLevels[netPort], 7);
		int iconAnim = getSpriteValue(77, 0 + playerLevels[netPort], 10);
		int iconFrame = getSpriteValue(77, 0 + playerLevels[netPort], 11);
		setSpriteValue(23, 98, 11, shown);
		setActiveFlag(23, 99, visible);
		setSpriteValue(23, 105, 5, iconAnim);
		setSpriteValue(23, 105, 6, iconFrame);
		setActiveFlag(23, 105, visible);
		setSpriteValue(23, 104, 16, itemId);
		setSpriteValue(23, 104, 17, shown);
		setSpriteValue(23, 106, 16, description);
		setSpriteValue(23, 106, 17, shown);
		setCellFlag(23, 107, visible);
		setItemButtonsEnabled(!visible);
		setMenuButtonsEnabled(!visible);
		setSpriteValue(23, 95, 25, visible ? 0 : 1);
		setCellActive(23, 6, !visible);
		inShop = visible;
		if (visible) {
			playSoundEffect(23, 1, false, false);
		}
	}

	/**
	 * Enables or disables both tap targets (base+31 and base+25) of each shown row.
	 */
	private static void setItemButtonsEnabled(boolean enabled) {
		for (int i = 0; i < itemsOnSale; ++i) {
			setCellActive(23, 31 + i * 9, enabled);
			setCellActive(23, 25 + i * 9, enabled);
		}
	}

	private static void setMenuButtonsEnabled(boolean enabled) {
		setCellActive(23, 11, enabled);
		setCellActive(23, 14, enabled);
		setCellActive(23, 13, enabled);
		setCellActive(23, 12, enabled);
		setCellActive(23, 95, enabled);
		setCellActive(23, 6, enabled);
	}

	/**
	 * The purchase goes ahead only when the price is above 0 and no more than coins2; for example,
	 * coins2 100 and price 30 leave 70 and add 30 to hitCount2.
	 */
	private static final void buyItem(int index) {
		int itemId = getSpriteValue(77, 0 + playerLevels[index], 6);
		int category = getSpriteValue(77, 0 + playerLevels[index], 9);
		int price;
		if ((price = getSpriteValue(77, 0 + playerLevels[index], 5)) > 0 && price <= coins2) {
			if (category == 3 || category == 2 || category == 1) {
				int slot = getItemSlot(itemId);
				if (hitCounts[slot] >= 99) {
					showError(623);
					return;
				}

				++hitCounts[slot];
			} else if (category == 4) {
				int slot = -1;
				// Category 4 items count in itemUseCounts: 455 uses slot 2, and 456 and 457 use
				// slot 1.
				switch (itemId) {
					case 455:
						slot = 2;
						break;
					case 456:
					case 457:
						slot = 1;
				}

				++itemUseCounts[slot];
			} else if (category == 5) {
				applyEvent(itemId);
			}

			coins2 -= price;
			hitCount2 += price;
			int row = playerLevels[index];
			int shownId = getSpriteValue(77, row + 0, 6);
			int iconAnim = getSpriteValue(77, row + 0, 10);
			int iconFrame = getSpriteValue(77, row + 0, 11);
			// Opens the result panel (sprites 0 to 6 of table 2) with message 534 and the item's
			// name and icon, and locks all shop buttons until it is dismissed.
			setSpriteValue(2, 0, 11, 1);
			setActiveFlag(2, 1, true);
			setSpriteValue(2, 2, 16, 534);
			setSpriteValue(2, 2, 17, 1);
			setSpriteValue(2, 3, 17, 0);
			setSpriteValue(2, 4, 16, shownId);
			setSpriteValue(2, 4, 17, 1);
			setSpriteValue(2, 5, 5, iconAnim);
			setSpriteValue(2, 5, 6, iconFrame);
			setActiveFlag(2, 5, true);
			setCellFlag(2, 6, true);
			setItemButtonsEnabled(false);
			setMenuButtonsEnabled(false);
			setSpriteValue(23, 95, 25, 0);
			setSlots(-1, -1);
			isBusy = true;
			playSoundEffect(50, 1, false, false);
			// Saved after coins and counts have changed, so the purchase persists.
			saveGameState();
			featureA = true;
			focusIndex = -1;

			// Steps focusIndex through findNextAchievement until it returns -1.
			while ((focusIndex = findNextAchievement(focusIndex)) != -1) {
			}
		} else if (soundOn3) {
			// When soundOn3 is set, an unaffordable item opens the side panel (sprites 7 to 11)
			// instead of an error message.
			setSpriteValue(2, 7, 11, 1);
			setActiveFlag(2, 8, true);
			setSpriteValue(2, 9, 17, 1);
			setCellFlag(2, 10, true);
			setCellFlag(2, 11, true);
			setItemButtonsEnabled(false);
			setMenuButtonsEnabled(false);
			setSlots(-1, -1);
			isBusy = true;
			playSoundEffect(45, 1, false, false);
		} else {
			showError(654);
		}
	}

	/**
	 * Hides the result panel and re-enables item buttons; menu buttons are not re-enabled here, so
	 * callers that need them call setMenuButtonsEnabled(true) as well.
	 */
	private static void resetMainPanel() {
		setSpriteValue(2, 0, 11, 0);
		setActiveFlag(2, 1, false);
		setSpriteValue(2, 2, 17, 0);
		setSpriteValue(2, 3, 17, 0);
		setSpriteValue(2, 4, 17, 0);
		setActiveFlag(2, 5, false);
		setCellFlag(2, 6, false);
		isBusy = false;
		setItemButtonsEnabled(true);
		setSpriteValue(23, 95, 25, 1);
		setSlots(0, -1);
	}

	/**
	 * Uses the same panel as a purchase but shows only the message text in sprite 3, with no item
	 * name or icon.
	 */
	private static void showError(int messageId) {
		setSpriteValue(2, 0, 11, 1);
		setActiveFlag(2, 1, true);
		setSpriteValue(2, 2, 17, 0);
		setSpriteValue(2, 3, 16, messageId);
		setSpriteValue(2, 3, 17, 1);
		setSpriteValue(2, 4, 17, 0);
		setActiveFlag(2, 5, false);
		setCellFlag(2, 6, true);
		setItemButtonsEnabled(false);
		setMenuButtonsEnabled(false);
		setSlots(-1, -1);
		isBusy = true;
		playSoundEffect(45, 1, false, false);
	}

	private static void resetSidePanel() {
		setSpriteValue(2, 7, 11, 0);
		setActiveFlag(2, 8, false);
		setSpriteValue(2, 9, 17, 0);
		setCellFlag(2, 10, false);
		setCellFlag(2, 11, false);
		isBusy = false;
	}

	/**
	 * Maps twelve item ids to slots 0 to 11, counting down within each group of three; any other
	 * id gives -1.
	 */
	private static int getItemSlot(int itemId) {
		int slot = -1;
		switch (itemId) {
			case 445:
				slot = 2;
				break;
			case 446:
				slot = 1;
				break;
			case 447:
				slot = 0;
				break;
			case 448:
				slot = 5;
				break;
			case 449:
				slot = 4;
				break;
			case 450:
				slot = 3;
				break;
			case 464:
				slot = 8;
				break;
			case 465:
				slot = 7;
				break;
			case 466:
				slot = 6;
				break;
			case 467:
				slot = 11;
				break;
			case 468:
				slot = 10;
				break;
			case 469:
				slot = 9;
				break;
			default:
				break;
		}

		return slot;
	}

	/**
	 * Item 458 stays available while bonusCharges is below 2 per achieved entry minus the sum of
	 * categoryLevels; for example, two achieved and levels summing to 1 give 4 - 1 = 3, so it is
	 * available while bonusCharges < 3.
	 */
	private static final boolean isItemAvailable(int itemId) {
		boolean available;
		switch (itemId) {
			case 458: {
				int used = 0;
				int earned = 0;

				for (int i = 0; i < 4; ++i) {
					used += categoryLevels[i];
					earned += achieved[i] ? 2 : 0;
				}

				available = bonusCharges < earned - used;
				break;
			}
			case 459:
				available = !achieved[2];
				break;
			case 460:
				available = !achieved[3];
				break;
			case 461:
				available = !achieved[1];
				break;
			case 462:
				available = !categoryDone[3];
				break;
			case 463:
				available = !categoryDone[2];
				break;
			default:
				available = true;
				break;
		}

		return available;
	}

	/**
	 * True only when the IAP-EnableIAP application property is exactly "1"; a missing or empty
	 * property gives false.
	 */
	private static boolean isIapEnabled() {
		String property;
		return (property = midlet.getAppProperty("IAP-EnableIAP")) != null && property.length() != 0 && property.equals("1");
	}

	private static boolean isIapLocked() {
		return !isIapEnabled();
	}

}
