/*
 * Composes one full frame of the game screen by drawing effect layers, units, arrows, HUD icons,
 * gauges and overlays in a fixed back-to-front order. The shared static screenGraphics is swapped
 * between backBuffer (or fallbackGraphics when it is null) and screenGraphics2. Helpers such as
 * drawBackground, drawCell and Effect.drawLayer run against whichever target is current, so the
 * order of the swaps decides where each layer lands. The clip is repeatedly narrowed to HUD
 * regions measured from sprite frame rectangles and then reset to the whole screen. Counters and
 * flags kept across calls, such as cameraX, animating4, introDone2 and selectedSlot2, make some
 * work happen only on early frames or only when a value changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All fields are static, so every instance and every helper reads and writes one shared set of
 * screen, HUD and gameplay values.
 */
public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {

	private static int currentState;
	public static int currentMode;
	public static boolean[] flags;
	private static byte[] levelData;
	private static int[] gridState;
	private static boolean paused;
	private static Unit playerSprite;
	/**
	 * Target for the background layers drawn on early frames and on the one-off redraw; when it is
	 * null, fallbackGraphics is used instead.
	 */
	private static Graphics backBuffer;
	private static Graphics screenGraphics2;
	private static int[] tileIds;
	private static byte[] chunkData;
	private static boolean dirty;
	private static boolean[] slotFlags;
	private static int[] bubbleCounts;
	private static Effect highlightEffect;
	private static int barOffsetY;
	public static int gameState2;
	private static int[] thresholds;
	private static byte[] dialogData;
	/**
	 * Set once cameraX passes 6; after that, later frames skip drawing the background layers into
	 * backBuffer.
	 */
	private static boolean animating4;
	public static boolean warningEnabled;
	public static boolean gameOver5;
	public static boolean dirty5;
	public static int difficulty2;
	public static int screenId;
	public static int viewHeight;
	public static int barWidth;
	public static int barHeight;
	/**
	 * Counts game-branch frames; it is tested before being incremented at the end of each game
	 * frame.
	 */
	private static int cameraX;
	private static short[][][] mapLayers;
	static short[] costTable2;
	static short[] hitCounts;
	private static int dragX3;
	private static int dragActive;
	private static int dragPhase;
	private static int menuRows;
	public static final int[] colorTable;
	private static boolean debugRender;
	private static int comboCount;
	/**
	 * Scratch rectangle holding x, y, width and height, filled by getFrameRect and
	 * getSpriteBounds; each fill overwrites the last, so values must be used before the next fill.
	 */
	public static int[] clipRect;
	private static int[] ammoAmounts;
	public static int bossType;
	private static int[][] attackDamage;
	/**
	 * hudIcons is refilled from hudSlots every frame and then sorted, so hudSlots keeps slot order
	 * while hudIcons holds draw order.
	 */
	private static Effect[] hudSlots;
	private static Effect[] hudBars;
	private static Effect[] hudIcons;
	/**
	 * A nonzero entry in any of the first five slots makes the HUD icons draw this frame.
	 */
	private static int[] dirty2;
	private static int aimHeight;
	private static int camX;
	private static int frameTick;
	private static int aimIndex;
	private static int fallbackType;
	public static int bottomY;
	private static Unit activeSprite;
	static boolean[] enabledFlags;
	private static boolean isExitingMenu;
	private static int angleA;
	private static int angleB;
	private static boolean eventFound;
	private static int eventId;
	private static boolean bonusActive;
	private static boolean fireHeld;
	private static int gaugeLimit;
	private static int bonusCount;
	private static int peakScoreB;
	private static int bonusTimer;
	private static int blitzPopCount;
	private static Effect bunchAt;
	private static Effect bunchMax;
	private static Effect bunchBomb;
	private static byte[] blitzBubbleCounts;
	/**
	 * Fixed point with 8 fraction bits; (v + 128) >> 8 rounds to the nearest integer, e.g. 640
	 * becomes 768 >> 8 = 3.
	 */
	private static int buttonFocus;
	private static String labelText;
	/**
	 * Last gauge range index, kept so that highlight effects are switched only when the range
	 * changes.
	 */
	private static int selectedSlot2;
	private static int fadeTimer;
	private static int cursorX5;
	private static int bgY;
	private static SoundPlayer warningSound;
	private static boolean bossDefeated;
	private static boolean introDone2;
	private static Unit[] messageBoxes;
	private static int bearing;
	public static SpriteSheet[] sprites;
	private static boolean fadeChanged;

	public static Graphics screenGraphics = null;

	private static Graphics fallbackGraphics = null;

	static int screenWidth = 400;
	static int screenHeight = 240;
	static int animTick;

	/**
	 * Main screen composition method.
	 */
	private static void paintScreen(boolean paint, boolean paintPause, int paintSpecial) {
		// Reused in turn as a clip bottom, as a flag for dirty HUD slots, and as the count shown
		// next to the dragged item.
		int someY3 = 0;
		setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);

		if (screenId < 30) {

			// Main game painting sequence
			if (!animating4) {

				// Set screenGraphics to buffered or fallback graphics
				screenGraphics = ((backBuffer == null) ? fallbackGraphics : backBuffer);

				// Screens 28 and up limit the background draw to the area above the bottom edge (y
				// + height) of frame 7 of sprite 60.
				if (screenId < 28) {
					setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);
				} else {
					sprites[60].getFrameRect(1, 7, clipRect, 0);
					someY3 = clipRect[1] + clipRect[3];
					setClipArea(screenGraphics, 0, 0, screenWidth, someY3, true);
				}
				Effect.drawLayer(6);

				Effect.drawLayer(14);

				if (screenId < 28) {
					Effect.drawLayer(5);
				}

				// Once cameraX exceeds 6 here, animating4 is set, so the block above is skipped
				// from the next call on.
				if (cameraX > 6) {
					animating4 = true;
				}

				// Switches back to the live target so everything after this draws on
				// screenGraphics2 or the fallback.
				screenGraphics = ((screenGraphics2 == null) ? fallbackGraphics : screenGraphics2);
			}

			// Special handling for specific screen IDs
			if (bossDefeated || screenId == 29) {
				// Redraws layers 14 and 5 into backBuffer once per trigger; clearing bossDefeated
				// stops the repeat, and introDone2 suppresses layer 10 for later frames.
				screenGraphics = ((backBuffer == null) ? fallbackGraphics : backBuffer);
				screenGraphics.setClip(0, 0, screenWidth, screenHeight);
				Effect.drawLayer(14);
				Effect.drawLayer(5);
				screenGraphics = ((screenGraphics2 == null) ? fallbackGraphics : screenGraphics2);
				introDone2 = true;
				bossDefeated = false;
			}

			drawBackground(screenGraphics);

			Effect.drawLayer(11);

			drawStatusBar();

			drawUnits(7);
			drawPreviewLane();

			// Layer 7 is skipped only when bossType is 2 on screen 18 and dirty5 is still false.
			if (bossType != 2 || screenId != 18 || dirty5) {
				Effect.drawLayer(7);
			}

			drawStatusBar();

			Unit.drawAll();

			Effect.drawLayer(15);

			drawUnits(1);

			sprites[60].getFrameRect(1, 6, clipRect, 0);
			short offsetY2 = getSpriteValue(3, 7, 3);
			int y5 = clipRect[1] + clipRect[3];
			// The playfield clip runs from barWidth to barHeight short of the right edge and ends
			// at bottomY + offsetY2 - 27; e.g. y5 40, bottomY 200, offsetY2 10 gives a height of
			// 143.
			setClipArea(screenGraphics, barWidth, y5, screenWidth - barWidth - barHeight,
					bottomY + offsetY2 - 53 - y5 + 26, true);

			// Even directions use base frame 226 and odd directions 233, plus each box's frame
			// offset; the directions differ in the transform argument, and directions 0 and 4 also
			// shift x by 2.
			for (int i = 0; i < 10; i++) {
				if (messageBoxes[i] != null) {
					// Draw the arrow based on its direction and position
					switch (messageBoxes[i].getDirection()) {
						case 0:
							sprites[28].drawFrame(screenGraphics, 226 + messageBoxes[i].getFrameOffset(),
									messageBoxes[i].x + 2, messageBoxes[i].y, 5, 0, 0);
							break;
						case 1:
							sprites[28].drawFrame(screenGraphics, 233 + messageBoxes[i].getFrameOffset(),
									messageBoxes[i].x, messageBoxes[i].y, 2, 0, 0);
							break;
						case 2:
							sprites[28].drawFrame(screenGraphics, 226 + messageBoxes[i].getFrameOffset(),
									messageBoxes[i].x, messageBoxes[i].y, 0, 0, 0);
							break;
						case 3:
							sprites[28].drawFrame(screenGraphics, 233 + messageBoxes[i].getFrameOffset(),
									messageBoxes[i].x, messageBoxes[i].y, 0, 0, 0);
							break;
						case 4:
							sprites[28].drawFrame(screenGraphics, 226 + messageBoxes[i].getFrameOffset(),
									messageBoxes[i].x + 2, messageBoxes[i].y, 4, 0, 0);
							break;
						case 5:
							sprites[28].drawFrame(screenGraphics, 233 + messageBoxes[i].getFrameOffset(),
									messageBoxes[i].x, messageBoxes[i].y, 1, 0, 0);
							break;
						case 6:
							sprites[28].drawFrame(screenGraphics, 226 + messageBoxes[i].getFrameOffset(),
									messageBoxes[i].x, messageBoxes[i].y, 1, 0, 0);
							break;
						case 7:
							sprites[28].drawFrame(screenGraphics, 233 + messageBoxes[i].getFrameOffset(),
									messageBoxes[i].x, messageBoxes[i].y, 5, 0, 0);
							break;
						default:
							break;
					}
				}
			}

			drawStatusBar();
			drawPreviewLane();
			drawPreviewLane();

			if (!introDone2) {
				Effect.drawLayer(10);
			}

			drawStatusBar();

			Effect.drawLayer(15);

			// Settle the active sprite once it is close to the bottom line
			if ((activeSprite != null) && (Math.abs(activeSprite.y - bottomY) < 19)) {
				// Settling happens within 18 pixels of bottomY, e.g. y 185 against bottomY 200
				// differs by 15 and settles.
				activeSprite.settle();
			}

			drawStatusBar();

			someY3 = 0;
			for (int i = 0; i < 5; i++) {
				hudIcons[i] = hudSlots[i];
				// slotIndex records the original slot, so after sorting each icon still finds its
				// matching hudBars entry.
				hudIcons[i].slotIndex = i;

				if (dirty2[i] != 0) {
					someY3 = 1;
				}
			}

			if (someY3 != 0) {
				// Sorts all five icons, indices 0 to 4, before they are drawn.
				sortByKey(hudIcons, 0, hudIcons.length - 1);
				for (int i = 0; i < 5; i++) {
					if (hudIcons[i] != null) {
						hudIcons[i].draw();
						if (hudBars[hudIcons[i].slotIndex] != null) {
							hudBars[hudIcons[i].slotIndex].draw();
						}
					}
				}
			}

			Effect.drawLayer(3);

			sprites[60].getFrameRect(1, 6, ammoAmounts, 0);
			// Bottom edge of frame 6, used as a vertical offset added to the bounds of sprite
			// value 8 to clip layer 4.
			int realtiveZ = ammoAmounts[1] + ammoAmounts[3];

			getSpriteBounds(3, 8, 0, 0, clipRect);
			setClipArea(screenGraphics, clipRect[0], clipRect[1] + realtiveZ, clipRect[2],
					screenHeight - (clipRect[1] + realtiveZ), true);

			Effect.drawLayer(4);

			// Clipped to whole screen
			setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);

			Effect.drawLayer(1);

			// Blinking combo message
			if ((gameState2 == 2) && !gameOver5 && bonusTimer > 0
					&& ((System.currentTimeMillis() & 256) != 0)) {
				sprites[3].setPalette(0);
				String comboText = getString(133) + " " + (peakScoreB + 1);
				sprites[3].drawSubstring(screenGraphics, comboText, screenWidth >> 1, viewHeight >> 1, 3, 0,
						comboText.length());
			}

			// The blitz mode blinks the same label but always with the number 1.
			if ((gameState2 == 11) && !gameOver5 && blitzPopCount > 0
					&& ((System.currentTimeMillis() & 256) != 0)) {
				sprites[3].setPalette(0);
				String comboText = getString(133) + " " + (1);
				sprites[3].drawSubstring(screenGraphics, comboText, screenWidth >> 1, viewHeight >> 1, 3, 0,
						comboText.length());
			}

			setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);

			comboCount++;

			getSpriteBounds(3, 34, 0, 0, ammoAmounts);
			// The aiming cells draw only in state 13 on screen 9 while not paused and no bonus is
			// active; cells 14, 16 and 15 also need frameTick and bonusCount at zero.
			if ((currentState == 13) && (screenId == 9) && !paused && !bonusActive) {
				if ((gameState2 != 10) && !bonusActive) {
					drawCell(3, 13, false, 2, 0);

					if (aimIndex < 7) {
						setSpriteValue(3, 17, 8, fallbackType);
					}
					drawCell(3, 17, false, 2, 0);

					if ((frameTick == 0) && (bonusCount == 0) && (screenId < 16)) {
						drawCell(3, 14, false, 2, 3);

						drawCell(3, 16, false, 2, 3);

						drawCell(3, 15, false, 2, 3);
					}
				}
			} else if (bonusActive) {
				if ((frameTick == 0) && (screenId < 16)) {
					drawCell(3, 14, false, 2, 3);

					drawCell(3, 16, false, 2, 3);

					drawCell(3, 15, false, 2, 3);
				}
			}

			if ((screenId < 10) && (dragPhase != -1) && (dragActive >= 0)) {

				// dragX3 is fixed point with 8 fraction bits and is truncated here, e.g. 1300 >> 8
				// = 5.
				int dragXs = (dragX3 >> 8);

				int screenHeight3 = screenHeight;
				// Fields 10 and 11 of sprite value row 77 give the sprite sheet and the frame for
				// the dragged item's icon.
				short itemX = getSpriteValue(77, dragActive, 10);
				short itemY = getSpriteValue(77, dragActive, 11);
				int amount = sprites[48].getFrameHeight(0);

				sprites[48].drawFrame(screenGraphics, menuRows, dragXs, screenHeight3, 0, 0, 0);
				sprites[itemX].drawFrame(screenGraphics, itemY, dragXs + 5, (screenHeight3 - (amount >> 1)) + 10, 0, 0,
						0);

				if ((dragActive >= 0) && (dragActive <= 2)) {

					// The shown count is hitCounts minus costTable2, plus one during phase 0; e.g.
					// 5 minus 2 in phase 0 shows 4.
					someY3 = hitCounts[dragActive] - costTable2[dragActive] + ((dragPhase == 0) ? 1 : 0);

					sprites[4].setPalette(2);
					sprites[4].drawString(screenGraphics, "" + someY3, dragXs + 21, screenHeight3 - amount, 3);
				}
			}

			// Reset clip to the whole screen
			setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);

			if (screenId >= 28) {
				Effect.drawLayer(5);
			}

			Effect.drawLayer(12);

			sprites[60].getFrameRect(1, 0, clipRect, 0);

			// The range gauge is drawn in every mode except 2 and 11, which show their own label
			// instead.
			if ((gameState2 != 2) && (gameState2 != 11)) {

				int savedClipX = screenGraphics.getClipX();
				int savedClipY = screenGraphics.getClipY();
				int savedClipWidth = screenGraphics.getClipWidth();
				int savedClipHeight = screenGraphics.getClipHeight();

				int tmp = 100;

				int range1 = GameWorld.thresholds[13];
				int range2 = GameWorld.thresholds[14];
				int range3 = GameWorld.thresholds[15];

				int accuracyInt = (buttonFocus + 128) >> 8;

				// Fill percentage within the current range and the range index
				int i = -1;
				// The thresholds must rise strictly and range1 must be positive, or a division
				// below is by zero. Example: range1 50, range2 150 and a value of 100 give tmp 50
				// and i 1. In range 3, tmp keeps 100 and the bar shows full.
				if (accuracyInt < range1) {
					tmp = (accuracyInt * 100) / range1;
					i = 0;
				} else if ((accuracyInt >= range1) && (accuracyInt < range2)) {
					tmp = ((accuracyInt - range1) * 100) / (range2 - range1);
					i = 1;
				} else if ((accuracyInt >= range2) && (accuracyInt < range3)) {
					tmp = ((accuracyInt - range2) * 100) / (range3 - range2);
					i = 2;
				} else if (accuracyInt >= range3) {
					i = 3;
				}

				// Effects are toggled, and one sprite 38 burst is spawned at frame i - 1 of group
				// 100, only on a range change; range 0 turns all three off and spawns nothing.
				if (selectedSlot2 != i) {
					selectedSlot2 = i;
					switch (i) {
						case 0:
							Effect.setActive(bunchAt, false);
							Effect.setActive(bunchMax, false);
							Effect.setActive(bunchBomb, false);
							break;
						case 1:
							Effect.setActive(bunchAt, true);
							Effect.setActive(bunchMax, false);
							Effect.setActive(bunchBomb, false);
							sprites[60].getFrameRect(100, 0, ammoAmounts, 0);

							Effect.spawn(sprites[38], 0, ammoAmounts[0], ammoAmounts[1], 28, 300, 10, 12);

							break;
						case 2:
							Effect.setActive(bunchAt, false);
							Effect.setActive(bunchMax, true);
							Effect.setActive(bunchBomb, false);
							sprites[60].getFrameRect(100, 1, ammoAmounts, 0);

							Effect.spawn(sprites[38], 0, ammoAmounts[0], ammoAmounts[1], 28, 300, 10, 12);
							break;
						case 3:
							Effect.setActive(bunchAt, false);
							Effect.setActive(bunchMax, false);
							Effect.setActive(bunchBomb, true);
							sprites[60].getFrameRect(100, 2, ammoAmounts, 0);

							Effect.spawn(sprites[38], 0, ammoAmounts[0], ammoAmounts[1], 28, 300, 10, 12);
							break;
						default:
							break;
					}
				}

				// Compute the current percentage from the full bar image size
				int x = clipRect[0];
				int y = clipRect[1];
				// A width of 200 at tmp 50 reveals 100 pixels; the height is the full screen, so
				// only the width limits the bar.
				int w = clipRect[2] * tmp / 100;
				int h = screenHeight;

				setClipArea(screenGraphics, x, y, w, h, true);

				// The bar image is drawn at a fixed position, and the clip alone decides how much
				// of it shows.
				sprites[60].drawFrame(screenGraphics, 104, 0, -barOffsetY, 0, 0, 0);

				// Return to old clip
				setClipArea(screenGraphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight, true);

			}
			// clipRect still holds frame 0 read before the gauge, so the number is centred on it;
			// palette 1 is used when the value exceeds gaugeLimit.
			drawText(3, gaugeLimit - ((buttonFocus + 128) >> 8) < 0 ? 1 : 0,
					formatNumber((buttonFocus + 128) >> 8, bearing),
					clipRect[0] + (clipRect[2] >> 1), clipRect[1] + (clipRect[3] >> 1) - barOffsetY, 3);

			if ((gameState2 != 5) && (gameState2 != 7) && (gameState2 != 6)) {
				if (gameState2 == 2) {
					sprites[60].getFrameRect(1, 8, clipRect, 0);
					// The added constants give a net shift of 2 to the right and 2 upward from the
					// frame centre.
					drawText(3, 0, labelText, clipRect[0] + (clipRect[2] >> 1) + 220 - 218,
							clipRect[1] + (clipRect[3] >> 1) - barOffsetY - 4 + 2, 3);
				} else if (gameState2 == 11) {
					sprites[60].getFrameRect(1, 8, clipRect, 0);

					int textX = clipRect[0] + (clipRect[2] >> 1) + 190 - 218 + 26;
					int textY = clipRect[1] + (clipRect[3] >> 1) - barOffsetY - 5 + 4;
					sprites[3].setPalette(0);
					// The byte array is turned into text with the platform default charset every
					// frame.
					sprites[3].drawStringStyled(screenGraphics, new String(blitzBubbleCounts), textX, textY, 3, true);
				}
			}

			// The wind bar shows on screens 9 to 19, except screen 17 and state 7.
			if ((screenId >= 9) && (screenId <= 19) && (currentState != 7) && (screenId != 17)) {
				if (fadeTimer > 0) {
					warningSound.update();
				}

				sprites[60].getFrameRect(1, 3, clipRect, 0);
				// interpolate, given 0, the bar width and the rounded bgY and cursorX5, yields vw,
				// which is used as the revealed width of the wind bar.
				int vw = interpolate(0, clipRect[2], ((bgY + 128) >> 8), ((cursorX5 + 128) >> 8));

				int savedClipX = screenGraphics.getClipX();
				int savedClipY = screenGraphics.getClipY();
				int savedClipWidth = screenGraphics.getClipWidth();
				int savedClipHeight = screenGraphics.getClipHeight();

				setClipArea(screenGraphics, clipRect[0], clipRect[1], vw, clipRect[3], true);

				// Draw wind effect
				int windX = clipRect[0];
				int windY = clipRect[1] + clipRect[3];

				int frameCount = sprites[61].getFrameCount(0);
				// animTick modulo the frame count loops the animation; sprite 61 must have at
				// least one frame in sequence 0.
				sprites[61].drawAnimFrame(screenGraphics, 0, animTick % frameCount, windX, windY, 0, 0, 0);

				// Return to old clip
				setClipArea(screenGraphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight, true);

				sprites[60].getFrameRect(1, 4, clipRect, 0);

				// Draw wind effect mask
				if ((windX + vw > clipRect[0]) && ((windX + vw) < (clipRect[0] + clipRect[2]))) {
					sprites[61].drawFrame(screenGraphics, 2, windX + vw, windY, 0, 0, 0);
				}
			}

			if ((screenId > 4) && ((difficulty2 == 2) || fireHeld)) {
				if (isExitingMenu) {
					tileBuffer(-1862336904);

					// The centre is held in 16.16 fixed point and sits 33 pixels above camX.
					int centerX = aimHeight << 16;
					int centerY = (camX - 33) << 16;

					// Offsets of 512 and 768 into sinLookup give the two components for each
					// angle; each point is the centre plus 100 times the lookup value, then
					// shifted down 16 bits.
					int firstPointX = (centerX + sinLookup(angleA + 512) * 100) >> 16;
					int firstPointY = (centerY + sinLookup(angleA + 512 + 256) * 100) >> 16;

					int secondPointX = (centerX + sinLookup(angleB + 512) * 100) >> 16;
					int secondPointY = (centerY + sinLookup(angleB + 512 + 256) * 100) >> 16;

					drawTexturedTriangle(firstPointX, firstPointY, secondPointX, secondPointY, centerX >> 16,
							centerY >> 16);
				}

				if (eventFound) {
					drawEventCell(eventId, false, 0, 0);
				}

				if (fireHeld) {
					drawCell(58, 0, false, 0, 0);
				}
			}

			setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);

			if (paintPause == true) {
				// Caches the tile image for paintSpecial and then blits it over the whole screen.
				cacheTileImage(paintSpecial);

				blitTileCache(screenGraphics, 0, 0, screenWidth, screenHeight);
			}

			if (cameraX > 6) {
				fadeChanged = false;
			}
			// Incremented after the cameraX > 6 test, so fadeChanged is cleared on the same frames
			// that animating4 is set.
			cameraX++;

		}
		// Game not started yet
		else {
			// Outside the game screens only the background is drawn, clipped directly on the
			// current target.
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			drawBackground(screenGraphics);
		}

		// renderScreen and layer 13 run for both branches, which makes layer 13 the top-most
		// layer.
		renderScreen();

		Effect.drawLayer(13);

		// On screen 17, cells 14 and 16 are drawn last, above every other layer.
		if (screenId == 17) {
			drawCell(3, 14, false, 2, 3);
			drawCell(3, 16, false, 2, 3);
		}
	}
}
