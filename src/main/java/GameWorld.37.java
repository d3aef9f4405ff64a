/*
 * Runs one frame of a MIDP canvas game: drawFrame paints into a 240x400 back buffer, turns queued
 * pointer events and a hidden six-digit key sequence into game input, switches states through
 * runState, then either drives a modal dialog or draws a sliding popup over the current screen.
 * runState gets a phase number: 3 while the old state is still current, 0 right after a switch, 1
 * on frames with no dialog open, 2 to repaint the screen under a dialog or popup, 4 and 5 from
 * showNotify and hideNotify. All fields are static, so flags such as busy2, fadeChanged and
 * nextScreen carry decisions from one frame to the next.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
	/**
	 * Receives the state that was current before the last switch.
	 */
	private static int menuState;
	private static int currentState;
	/**
	 * Target of a pending state switch, applied on the next frame when keysLocked is set and reset
	 * to -1 afterwards.
	 */
	private static int activeScreen;
	private static boolean keysLocked;
	/**
	 * Makes the next frame reset cursorX and elapsedTime and call runState(0) for the current
	 * state.
	 */
	private static boolean stateEntered;
	/**
	 * Counts frames since the current state was entered; elapsedTime counts milliseconds the same
	 * way, using frameDelta.
	 */
	private static int cursorX;
	private static int elapsedTime;
	private static int[] palette;
	public static int score;
	public static int currentLevel;
	private static boolean soundOn3;
	private static int sessionState;
	private static int gameState;
	/**
	 * True while a modal dialog is shown; while it stays set, runState(1) is not called and the
	 * dialog consumes input.
	 */
	private static boolean busy2;
	private static boolean needsRedraw;
	/**
	 * Dialog layout: 1 has two buttons, 9 has a tappable cell region, and 0, 2 and 3 are text
	 * panels placed differently around dialogAnchor.
	 */
	private static int dialogType;
	private static int dialogTextId;
	private static String statusText;
	private static int dialogChoice;
	private static boolean keyControl;
	private static int dialogContentHeight;
	private static int bufferPos;
	private static int dialogAnchor;
	private static int cursorY;
	private static int dialogX2;
	private static int cachedStamp;
	private static int buttonAX;
	private static int bufferLength;
	private static int bottomLeftY;
	private static int bottomRightY;
	private static int bufferSize;
	private static int fontIndex;
	private static int dialogTimer;
	private static Unit playerSprite;
	private static int closeStream;
	private static int iconSheetIndex;
	private static int blinkTimer;
	private static boolean busy;
	private static boolean gameOver;
	private static boolean hintsEnabled;
	private static boolean dialogCloseable;
	private static Graphics screenGraphics2;
	private static int[] offsets;
	private static boolean[] animFlags;
	private static byte[] data;
	private static boolean[] cellFlags;
	/**
	 * Sound id to play after pendingSoundTimer frames, or -1 when none is queued.
	 */
	private static int pendingSound;
	private static int pendingSoundTimer;
	/**
	 * Index of the popup message being animated, or -1 when none; messageKind chooses which string
	 * set it uses.
	 */
	private static int messageIndex;
	private static int messageKind;
	private static long lastTick;
	/**
	 * Milliseconds into the popup timeline; it is clamped to 0..4000 when read.
	 */
	private static int frameCount;
	private static int messageY;
	private static String statusText2;
	private static int lives;
	private static int messageLevel;
	public static boolean dirty5;
	public static int selectedItem;
	public static int screenId;
	private static int deathCount;
	private static int cameraMax;
	private static int currentLevel2;
	private static int[][] bubbleColors;
	private static int coins2;
	private static boolean[][] blockFlags;
	private static boolean[][] cellUnlocked;
	private static boolean ready;
	private static boolean loaded;
	private static byte[][] soundData;
	private static int[] costTable;
	static short currentSlot;
	public static final int[] spriteTable;
	/**
	 * The value 257 means nothing is pending, for both nextScreen and nextBubbleType.
	 */
	private static int nextScreen;
	private static int nextBubbleType;
	private static boolean canPause;
	private static int lastDragX;
	private static int lastDragY;
	private static int dragX;
	private static int dragY;
	private static int pressX;
	private static int pressY;
	private static int pressStartX;
	private static int pressStartY;
	private static boolean fireKeyDown;
	private static boolean dragging2;
	private static boolean chooseLeft;
	private static boolean backPending;
	public static int[] clipRect;
	static Entity[] entities;
	private static Effect[] effects;
	private static byte[][] tileData;
	private static int[][] tileCache;
	private static boolean[] keyStates;
	private static boolean[] keyLatches;
	private static boolean initialized;
	private static boolean started;
	static boolean[] unlockFlags;
	private static int[][] grid;
	private static int accumulatedMove;
	/**
	 * Digits entered so far; cheatCode collects them as a decimal number, cheatBase starts at
	 * 100000 and cheatTimer limits how long digits stay pending.
	 */
	private static int cheatLength;
	private static int cheatCode;
	private static int cheatBase;
	private static int cheatTimer;
	private static boolean cleared;
	public static SpriteSheet[] sprites;
	private static String cachedText;
	private static int cursorDir;
	private static long elapsed;
	/**
	 * When set, the next dialog frame calls runState(2) to repaint the screen under the dialog
	 * before drawing it.
	 */
	private static boolean fadeChanged;
	private static boolean animating3;
	/**
	 * Off-screen portrait buffer that all drawing goes to; each frame copies it to the previous
	 * graphics target.
	 */
	private static Image backImage;
	private static Graphics backGraphics;
	public static Graphics screenGraphics = null;
	private static boolean hasItems;
	/**
	 * Logical screen size; a value larger than the 240x400 buffer triggers sizeChanged on the next
	 * frame.
	 */
	static int screenWidth = 400;
	static int screenHeight = 240;
	static int frameDelta;
	/**
	 * Kind of pointer event queued for this frame: 0 none, 1 or 4 press, 2 drag, 3 release;
	 * pointerX3 and pointerY2 hold its raw coordinates.
	 */
	private static int multiplier;
	private static int pointerX3;
	private static int pointerY2;

	private void drawFrame() {
		try {
			// The first call only creates the buffer; from then on each frame first shows the last
			// frame's buffer and then points screenGraphics and screenGraphics2 at backGraphics.
			if (backImage == null) {
				backImage = Image.createImage(240, 400);
				backGraphics = backImage.getGraphics();
			} else {
				Graphics previousGraphics = screenGraphics;
				screenGraphics2 = screenGraphics = backGraphics;
				// The buffer is 240 wide and 400 tall while screenWidth and screenHeight start at
				// 400 and 240, so the transform argument maps the portrait buffer onto the target.
				previousGraphics.drawRegion(backImage, 0, 0, 240, 400, 6, 0, 0,
						0);
			}

			if (screenWidth > 240 || screenHeight > 400) {
				sizeChanged(240, 400);
			}

			try {
				// Entering state 1 clears any partial code and sets cheatBase to 10^5 by five
				// multiplications, giving 100000.
				if (currentState == 1) {
					cheatCode = 0;
					cheatLength = 0;
					cheatBase = 1;
					for (int i = 1; i < 6; ++i) {
						cheatBase *= 10;
					}
				} else if (currentState == 6 || currentState == 32
						|| screenId == 9 || currentState == 13) {
					if (!soundOn3) {
						if (cheatBase != 0) {
							// cheat codes are entered as a sequence of six digits
							if (hasEntityAt(0, 5, 0, 0)) {
								recordKey(1);
							}
							if (hasEntityAt(0, 6, 0, 0)) {
								recordKey(2);
							}
							if (hasEntityAt(0, 7, 0, 0)) {
								recordKey(3);
							}
							if (hasEntityAt(0, 8, 0, 0)) {
								recordKey(4);
							}
							// Six digits complete a code; whether or not it matches, the code is
							// cleared afterwards so the next six digits start over.
							if (cheatLength >= 6) {
								switch (cheatCode) {
								// Shows a type 0 dialog with string 95 and marks all 12x16 entries
								// of cellUnlocked as true.
								case 121212:
									gameState = 2;
									dialogAnchor = 120;
									fontIndex = 4;
									dialogType = 0;
									dialogTextId = 95;
									statusText = getString(95);
									iconSheetIndex = -1;
									blinkTimer = -1;
									cachedText = sprites[fontIndex].wrapText(
											statusText, Tickable.DIALOG_WIDTH - 40);
									sprites[fontIndex].layout(cachedText, null);
									dialogContentHeight = SpriteSheet.textHeight;
									fadeChanged = true;
									for (int i = 0; i < 12; ++i) {
										for (int j = 0; j < 16; ++j) {
											cellUnlocked[i][j] = true;
										}
									}
									break;
								case 211112:
									if (currentState == 32) {
										coins2 += 1000;
									}
									break;
								case 222211:
									// Marks the current level and score entry complete, unlocks
									// the next entry in the row, or the first entry of the next
									// level when score is 15, saves, and moves to screen 25.
									if (screenId == 9 || currentState == 13) {
										dirty5 = true;
										accumulatedMove = 0;
										cursorDir = 1;
										elapsed = 0L;
										deathCount = cameraMax;
										blockFlags[currentLevel][score] = true;
										if (score + 1 < 15) {
											cellUnlocked[currentLevel][score + 1] = true;
										} else if (score == 15
												&& currentLevel + 1 < 8
												&& !cellUnlocked[currentLevel + 1][0]) {
											cellUnlocked[currentLevel + 1][0] = true;
											currentLevel2 = currentLevel + 1;
										}
										saveGameState();
										screenId = 25;
									}
									break;
								case 222222:
									// Same completion path as 222211, but also sets
									// accumulatedMove to 15000 and the bubble color for the entry
									// to 3.
									if (screenId == 9 || currentState == 13) {
										dirty5 = true;
										accumulatedMove = 15000;
										cursorDir = 1;
										elapsed = 0L;
										deathCount = cameraMax;
										blockFlags[currentLevel][score] = true;
										bubbleColors[currentLevel][score] = 3;
										if (score + 1 < 15) {
											cellUnlocked[currentLevel][score + 1] = true;
										} else if (score == 15
												&& currentLevel + 1 < 8
												&& !cellUnlocked[currentLevel + 1][0]) {
											cellUnlocked[currentLevel + 1][0] = true;
											currentLevel2 = currentLevel + 1;
										}
										saveGameState();
										screenId = 25;
									}
									break;
								default:
									break;
								}
								cheatCode = 0;
								cheatLength = 0;
							}
							// Every time cheatTimer drops below zero, pending digits are discarded
							// and the timer restarts at 3000; for example, with frameDelta 50 that
							// takes about 61 frames.
							if (cheatTimer >= 0) {
								cheatTimer -= frameDelta;
							} else {
								cheatCode = 0;
								cheatLength = 0;
								cheatTimer = 3000;
							}
						}
					}
				}

				// pending pointer event
				switch (multiplier) {
				// With no event this frame, a finished drag clears the press position, and the
				// last drag point moves to lastDragX and lastDragY so one frame can still read it.
				case 0:
					if (fireKeyDown) {
						pressStartX = -1;
						pressStartY = -1;
						pressX = -1;
						pressY = -1;
						fireKeyDown = false;
					}
					lastDragX = dragX;
					lastDragY = dragY;
					dragX = -1;
					dragY = -1;
					break;
				case 1:
				case 4:
					// Raw pointer coordinates are halved for game use; a press at (300, 500)
					// becomes (150, 250), while Platform still receives the raw values.
					pressX = pointerX3 >> 1;
					pressY = pointerY2 >> 1;
					pressStartX = pressX;
					pressStartY = pressY;
					Platform.onPress(pointerX3, pointerY2);
					break;
				case 2:
					dragX = pointerX3 >> 1;
					dragY = pointerY2 >> 1;
					fireKeyDown = true;
					if (dragging2) {
						dragging2 = false;
					}
					Platform.onDrag(pointerX3, pointerY2);
					break;
				case 3:
					dragging2 = true;
					Platform.onRelease(pointerX3, pointerY2);
					break;
				default:
					break;
				}

				// A pause request cancels any screen change queued in nextScreen or
				// nextBubbleType.
				if (canPause) {
					canPause = false;
					nextScreen = 257;
					nextBubbleType = 257;
				}

				// The switch order matters: runState(3) runs while currentState still holds the
				// old state, and runState(0) runs in the stateEntered block only after
				// currentState holds the new one.
				if (keysLocked) {
					this.runState(3);
					keysLocked = false;
					stateEntered = true;
					menuState = currentState;
					currentState = activeScreen;
					activeScreen = -1;
					messageKind = -1;
					messageIndex = -1;
				}

				if (stateEntered) {
					stateEntered = false;
					cursorX = 0;
					elapsedTime = 0;
					this.runState(0);
				}

				if (busy2) {
					if (currentState == 13 && screenId < 20 && screenId >= 3
							&& hasItems && !cleared) {
						resetSession();
					}

					dialogInput: {
						if (dialogType == 1) {
							// Button sizes are read from sprite fields 12 and 13; field 20 is then
							// set to 1 to highlight the button under the pointer, and 0 on both
							// when neither is hit.
							short buttonAWidth = getSpriteValue(1, 3, 12);
							short buttonAHeight = getSpriteValue(1, 3, 13);
							short buttonBWidth = getSpriteValue(1, 4, 12);
							short buttonBHeight = getSpriteValue(1, 4, 13);
							if (!needsRedraw && isState1(0)
									&& isPointerInRect(buttonAX, bottomLeftY
											- buttonAHeight - 20, buttonAWidth, buttonAHeight)) {
								setSpriteValue(1, 3, 20, 1);
							} else if (!needsRedraw
									&& isState1(0)
									&& isPointerInRect(bufferLength,
											bottomRightY - buttonBHeight - 20, buttonBWidth, buttonBHeight)) {
								// While busy is set, the right button is neither highlighted,
								// drawn nor selectable.
								if (!busy) {
									setSpriteValue(1, 4, 20, 1);
								}
							} else {
								setSpriteValue(1, 3, 20, 0);
								setSpriteValue(1, 4, 20, 0);
							}

							int key = findFreeSlot();
							// A game over closes the dialog at once without reading any button,
							// and resets the session.
							if (gameOver) {
								gameOver = false;
								nextScreen = 11;
								busy2 = false;
								needsRedraw = true;
								chooseLeft = false;
								backPending = false;
								resetSession();
								gameState = 0;
								break dialogInput;
							}

							// Left button chosen by tap or by key 19 with bufferPos 1; the right
							// button by tap or key 19 with bufferPos 0, and only when not busy.
							if (!needsRedraw && isState2(0)
									&& isPointerInRect(buttonAX, bottomLeftY
											- buttonAHeight - 20, buttonAWidth, buttonAHeight)
									|| keyControl && !busy && key == 19 && bufferPos == 1) {
								nextScreen = 11;
								chooseLeft = true;
								needsRedraw = true;
								vibrate(100);
								playSoundEffect(48, 1, false, false);
							} else if (!needsRedraw && !busy && isState2(0)
									&& isPointerInRect(bufferLength,
											bottomRightY - buttonBHeight - 20, buttonBWidth, buttonBHeight)
									|| !busy && keyControl && key == 19 && bufferPos == 0) {
								nextScreen = 11;
								backPending = true;
								needsRedraw = true;
								vibrate(100);
								playSoundEffect(49, 1, false, false);
							}
						} else if (isPointerInside(0, 0, 240, 400)) {
							nextScreen = 11;
						}

						int key = findFreeSlot();
						if (dialogType == 9) {
							fadeChanged = true;
							dialogTimer -= frameDelta;
							if (closeStream == 0) {
								if (gameOver) {
									gameOver = false;
									nextScreen = 11;
									busy2 = false;
									needsRedraw = true;
									chooseLeft = false;
									backPending = false;
									resetSession();
									gameState = 0;
									break dialogInput;
								}

								// Fills clipRect with the bounds of cell 3 in set 59; a press
								// inside it closes the dialog and sends the player gliding,
								// setting flag 0 or 1 of set 60 depending on whether the player is
								// right of x 120.
								fillCellRect(59, 2, 2, 3, clipRect);
								if (isState3(0) && containsPointer(clipRect)) {
									gameState = 0;
									busy2 = false;
									cursorDir = 1;
									needsRedraw = true;
									hintsEnabled = true;
									playerSprite.setTargetAndGlide(true);
									if (playerSprite.screenX > 120) {
										setSpecialFlag(60, 0, true);
										setSpecialFlag(60, 1, false);
									} else {
										setSpecialFlag(60, 0, false);
										setSpecialFlag(60, 1, true);
									}
								}

								updateAnimations(59);
							}
						}
						// Keys 5 and 11 close any dialog except type 9, and key 18 closes those
						// other than type 1; closing sets gameState 3 and starts effect 9.
						if (dialogType != 9) {
							if (dialogType == 1 && (key == 5 || key == 11)) {
								gameState = 3;
								needsRedraw = true;
								Effect.start(9);
							}
							if (dialogType != 1 && (key == 18 || key == 5 || key == 11)) {
								gameState = 3;
								needsRedraw = true;
								Effect.start(9);
								if (dialogType == 1 && dialogChoice == 0) {
									playSoundEffect(49, 1, false, false);
								} else {
									playSoundEffect(48, 1, false, false);
								}
							}
						}
						updateFade(true);
					}

					if (fadeChanged) {
						this.runState(2);
						fadeChanged = false;
						if (busy2) {
							setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight,
									true);

							// Panel height is the text height plus 64, at least 45; text 20 pixels
							// high gives 84, while a computed value of 34 becomes 45.
							int boxHeight = dialogContentHeight + 64;
							if (boxHeight < 45) {
								boxHeight = 45;
							}
							if (dialogType == 0) {
								screenGraphics.setColor(-570425345);
								screenGraphics.fillRect(Tickable.DIALOG_X - 30,
										dialogAnchor - (boxHeight >> 1),
										Tickable.DIALOG_WIDTH + 60,
										boxHeight - 29 - 30 - 50);
							} else if (dialogType == 2) {
								screenGraphics.setColor(-570425345);
								screenGraphics.fillRect(Tickable.DIALOG_X - 30,
										dialogAnchor - (boxHeight >> 1),
										Tickable.DIALOG_WIDTH + 60, boxHeight);
							} else if (dialogType == 1) {
								short red = getSpriteValue(2, 0, 8);
								short green = getSpriteValue(2, 0, 9);
								short blue = getSpriteValue(2, 0, 10);
								int alpha = getSpriteValue(2, 0, 7);
								// The dialog background color is assembled as ARGB from sprite
								// fields 7 to 10; dialogCloseable raises alpha by half once, for
								// example 100 to 150, and is then cleared.
								if (dialogCloseable) {
									alpha = alpha * 3 >> 1;
									dialogCloseable = false;
								}
								cacheTileImage(alpha << 24 | red << 16 | green << 8 | blue);
								drawTiledRect(screenGraphics, 0, 0, 240, 400);
							}
						}
					}
					if (busy2) {
						int boxHeight = dialogContentHeight + 64;
						if (boxHeight < 45) {
							boxHeight = 45;
						}
						if (dialogType == 0) {
							drawPanel(Tickable.DIALOG_X, dialogAnchor - (boxHeight >> 1)
									- 20 + 13, Tickable.DIALOG_WIDTH, boxHeight + 20 + 26);
						} else if (dialogType == 1) {
							// Type 1 uses the box position and size computed elsewhere in
							// dialogX2, cachedStamp and cursorY, not the boxHeight formula.
							drawPanel(dialogX2 - 12, cachedStamp,
									Tickable.DIALOG_WIDTH + 22, cursorY);
							// With an icon set, the text is raised by half of bufferSize and the
							// icon drawn below it; otherwise the text is centred in the box.
							if (iconSheetIndex >= 0 && blinkTimer >= 0) {
								sprites[fontIndex]
										.drawString(screenGraphics, cachedText, dialogX2
												+ (Tickable.DIALOG_WIDTH >> 1), cachedStamp
												+ (cursorY >> 1)
												- (bufferSize >> 1), 3, 0,
												cachedText.length());
								sprites[iconSheetIndex]
										.drawTile(screenGraphics,
												blinkTimer,
												dialogX2 + (Tickable.DIALOG_WIDTH >> 1),
												cachedStamp + (cursorY >> 1)
														+ (dialogContentHeight >> 1)
														- (bufferSize >> 2)
														+ 5, 0, 0, 0);
							} else {
								sprites[fontIndex].setStyle(2);
								sprites[fontIndex]
										.drawString(screenGraphics, cachedText, dialogX2
												+ (Tickable.DIALOG_WIDTH >> 1), cachedStamp
												+ (cursorY >> 1), 3, 0,
												cachedText.length());
							}
						}
						if (dialogType == 2) {
							drawPanel(Tickable.DIALOG_X, dialogAnchor - (boxHeight >> 1),
									Tickable.DIALOG_WIDTH, boxHeight);
						} else if (dialogType == 3) {
							drawPanel(Tickable.DIALOG_X, dialogAnchor - boxHeight,
									Tickable.DIALOG_WIDTH, boxHeight);
						} else if (dialogType == 9 && closeStream == 0) {
							drawCellLabel(59, 7, 2, 3);
							drawCellLabel(59, 8, 2, 3);
						}
						// Kept true while the dialog is open so the next frame again repaints the
						// screen underneath before drawing the dialog.
						fadeChanged = true;

						setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);

						int textY = dialogAnchor + 16;
						sprites[fontIndex].setStyle(2);
						if (dialogType == 0) {
							if (iconSheetIndex >= 0 && blinkTimer >= 0) {
								sprites[fontIndex]
										.drawString(screenGraphics, cachedText, screenWidth >> 1,
												textY - (bufferSize >> 1), 3,
												0, cachedText.length());

								sprites[iconSheetIndex]
										.drawTile(screenGraphics,
												blinkTimer,
												screenWidth >> 1,
												textY
														+ (dialogContentHeight >> 1)
														- (bufferSize >> 2), 0,
												0, 0);
							} else {
								sprites[fontIndex].drawString(screenGraphics,
										cachedText, screenWidth >> 1, textY, 3, 0,
										cachedText.length());
							}
						} else if (dialogType == 2) {
							sprites[fontIndex].drawString(screenGraphics, cachedText,
									screenWidth >> 1, textY, 3, 0,
									cachedText.length());
						} else if (dialogType == 1) {
							// Button sprites are moved to the dialog's button positions only for
							// drawing, then their x fields are restored so other screens keep
							// their layout.
							short savedAX = getSpriteValue(1, 3, 2);
							short savedBX = getSpriteValue(1, 4, 2);
							setSpriteValue(1, 3, 2, buttonAX);
							setSpriteValue(1, 3, 3, bottomLeftY);
							setSpriteValue(1, 4, 2, bufferLength);
							setSpriteValue(1, 4, 3, bottomRightY);
							drawCellSprite(1, 3, 0, -20);
							if (!busy) {
								drawCellSprite(1, 4, 0, -20);
							}

							setSpriteValue(1, 3, 2, savedAX);
							setSpriteValue(1, 4, 2, savedBX);
						}
					}
					// Once the dialog has closed, the clip is reset to the full buffer and the
					// normal update runs in the same frame.
					if (!busy2) {
						screenGraphics.setClip(0, 0, 240, 400);
						clearDialog();
						this.runState(1);
					}
				} else {
					this.runState(1);
					if (messageIndex != -1) {
						// popup message slides in, holds and slides out over four seconds
						int progress = (frameCount += frameDelta) < 0 ? 0
								: frameCount > 4000 ? 4000 : frameCount;
						int[] steps = {20, 50, 80};
						int startY = screenHeight + 190;
						int travel = -((screenHeight >> 1) - 100) - 20;
						int offset = 0;
						if (progress < 1000) {
							messageLevel = 0;
							offset = progress;
							if (messageKind == 0) {
								statusText2 = getString(345);
								lives = 3;
							}

							if (messageKind == 1) {
								statusText2 = getString(428);
								lives = 3;
							}

							if (messageKind == 2) {
								statusText2 = getString(357);
								lives = 3;
							}

							if (messageKind == 3) {
								statusText2 = getString(429);
								lives = 3;
							}
						} else if (progress >= 1000 && progress < 2000) {
							messageLevel = 1;
							offset = 1000;
							if (progress < 1200 && messageKind < 3) {
								playSoundEffect(53, 1, true, false);
							}
						} else if (progress >= 2000 && progress < 3000) {
							messageLevel = 2;
							offset = 1000;
							if (messageKind == 0) {
								statusText2 = getString(293 + messageIndex);
								lives = 2;
							}

							if (messageKind == 1) {
								// The cost shown is doubled when isIapLocked is true, so a table
								// value of 50 displays as 100.
								int costIndex = messageIndex;
								statusText2 = new StringBuffer()
										.append(getString(430)).append("\n\n   ")
										.append(isIapLocked() ? costTable[costIndex] << 1
												: costTable[costIndex])
										.toString();
								lives = 2;
							}

							if (messageKind == 2) {
								statusText2 = getString(347 + messageIndex);
								lives = 2;
							}

							if (messageKind == 3) {
								statusText2 = getString(429);
								lives = 2;
							}
						} else if (progress >= 3000 && progress < 4000) {
							messageLevel = 3;
							offset = 1000 - (progress - 3000);
						} else if (progress == 4000) {
							messageIndex = -1;
						}

						// With screenHeight 240, startY is 430 and travel is -40; at 500 ms the
						// offset is 500, giving messageY 410, and it rests at 390 during the hold.
						messageY = startY + offset * travel / 1000;
					}
					if (!busy2) {
						this.runState(2);
						if (messageKind != -1 && screenId != 29) {
							setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight,
									true);

							String text = statusText2;
							int style = lives;
							int centerX = screenWidth >> 1;
							int boxY = messageY - 110;
							// For width 400, textWidth is 240 and boxX is (400 - 240) >> 1 = 80;
							// text is wrapped to 280 pixels.
							int textWidth = (screenWidth >> 1) + 40;
							int boxX = screenWidth - textWidth >> 1;
							cachedText = sprites[4].wrapText(text, textWidth - 40 + 80);
							sprites[4].layout(cachedText, null);

							int boxHeight = SpriteSheet.textHeight + 64 + 25;
							if (boxHeight < 45) {
								boxHeight = 45;
							}
							drawPanel(boxX - 20, boxY - (boxHeight >> 1) + 20,
									textWidth + 40, boxHeight - 47);
							screenGraphics.setColor(-570425345);
							sprites[4].setStyle(style);
							sprites[4].drawString(screenGraphics, cachedText,
									centerX, boxY + 12 - 13, 3,
									0, cachedText.length());

							short iconSheet = getSpriteValue(20, 26, 5);
							short iconFrame = getSpriteValue(20, 26, 6);
							int iconWidth = sprites[iconSheet].getFrameWidth(iconFrame);
							int iconHeight = sprites[iconSheet].getFrameWidth(iconFrame);
							setSpriteValue(20, 26, 2, (screenWidth >> 1) - (iconWidth >> 1) - 10);
							setSpriteValue(20, 26, 3, boxY - (boxHeight >> 1) - (iconHeight >> 1) - 10);
							drawCell(20, 26, false, 0, 16);

							// The price icon is moved under the cost text only for this draw and
							// its position is restored afterwards.
							if (messageLevel >= 2 && messageKind == 1) {
								short savedX = getSpriteValue(20, 11, 2);
								short savedY = getSpriteValue(20, 11, 3);
								setSpriteValue(20, 11, 2, (screenWidth >> 1) - 5);
								setSpriteValue(20, 11, 3, boxY + 33);
								drawCell(20, 11, false, 0, -21);
								setSpriteValue(20, 11, 2, savedX);
								setSpriteValue(20, 11, 3, savedY);
							}
						}
					}
				}

				// Level sets 9 and 8 are drawn over the screen in state 13 (except screen 27 and
				// screens 30 and up), or in other states above 4 only when no dialog, cursorDir 0
				// and gameState 0 hold.
				if (currentState > 2
						&& currentState != 4
						&& (currentState != 2 && currentState != 1)
						&& (currentState == 13 || cursorDir == 0 && !busy2
								&& gameState == 0)
						&& (currentState != 13 || screenId != 27 && screenId < 30)) {
					if (currentState == 13 && screenId < 20) {
						setCellState(9, 2, 1);
					}

					setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);
					updateAnimations(9);
					updateAnimations(8);
					makeBlur(consumeActivatedSprite(9));
					makeBlur(consumeActivatedSprite(8));
					drawLevel(9, false, 0, 0);
					drawLevel(8, false, 0, 0);
					int pendingScreen;
					// nextScreen always ends up with the queued nextBubbleType, or 257 when none
					// was queued.
					if ((pendingScreen = nextBubbleType) != 257) {
						nextScreen = pendingScreen;
						nextBubbleType = 257;
					} else {
						nextScreen = pendingScreen;
					}
				}

				++cursorX;
				elapsedTime += frameDelta;
				// The queued sound plays when its frame countdown reaches zero; a timer of 3 plays
				// on the third frame from now.
				if (pendingSound >= 0 && --pendingSoundTimer == 0) {
					playSoundEffect(pendingSound, 1, false, false);
					pendingSound = -1;
				}

				refreshSlots();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (currentState == 13 || animating3 || currentState == 22) {
				screenGraphics.getClipX();
				screenGraphics.getClipY();
				screenGraphics.getClipWidth();
				screenGraphics.getClipHeight();
			}

			// The short sleep gives other threads time between frames; any Throwable from it or
			// from buffer setup is passed to rethrow.
			Thread.sleep(10L);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final void hideNotify() {
		// Pausing happens before the state is told with phase 5, and resumeGame before phase 4, so
		// the state sees the game already paused or resumed.
		pauseGame();
		this.runState(5);
	}

	public final void showNotify() {
		resumeGame();
		this.runState(4);
	}

}
