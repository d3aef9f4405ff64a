/*
 * Runs one screen of the game, drawn from level layer 10, through a single phase method, plus
 * helpers that keep per-slot counters and slot choices in step. Phase 0 builds the screen state
 * and its sprites. Phase 1 reads dialog answers and input each frame, slides the main sprite
 * toward the chosen entry and moves the background objects. Phase 2 draws the screen, phase 3
 * tears it down and phase 4 restarts sound. All state sits in static fields shared by the phases,
 * so phase 0 must run before phases 1 and 2, because it allocates the per-object arrays they
 * index.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// Phase codes for runPhase(): 0 = init, 1 = update, 2 = render, 3 = leave-state, 4 = sound reset.
public final class GameWorld extends Canvas
        implements Renderable, Updatable, Tickable, Runnable {

    private static int menuState;
    private static int pendingScreen;
    private static int stateCounter;
    private static int[] intBuffer;
    private static int targetGroup;
    private static int nextScreen;
    private static int targetPage;
    private static int targetSlot;
    private static int lastMenuId;
    private static boolean suspended;
    private static int startValue;
    private static boolean waiting;
    public static int score;
    public static int currentLevel;
    private static byte[] saveBuffer;
    private static boolean altDialog;
    private static int[] itemFlags;
    /**
     * Phase 1 sets this to 1, 2 or 4 to request a screen change. Phase 2 treats 2 and 3 as states
     * in which the scrolling panel is not drawn.
     */
    private static int transitionMode;
    private static boolean dialogShown;
    /**
     * Set when a dialog is answered. Each dialog handler in phase 1 clears it, so only one handler
     * consumes a given answer.
     */
    private static boolean dialogConfirmed;
    private static Unit playerSprite;
    private static boolean dialogLocked;
    private static Graphics backBuffer;
    private static Graphics screenGraphics2;
    private static boolean[] flagTable;
    private static int[] valueTable;
    private static long lastTime;
    public static int bonusPoints;
    public static int gameState2;
    private static short[] shortTable;
    private static boolean fadeActive;
    private static int transitionDuration;
    /**
     * Per-level tables of short rows. Phase 1 reads columns 2 and 3 as a row's base position and
     * columns 22 and 23 as its offset.
     */
    private static short[][][] mapLayers;
    private static int offsetA;
    private static int offsetB;
    private static boolean[] enabledFlags;
    private static int[][] gridValues;
    private static boolean featureA;
    private static boolean featureB;
    private static boolean featureC;
    private static boolean featureD;
    private static boolean featureE;
    private static boolean featureF;
    private static boolean featureG;
    private static boolean featureH;
    private static byte[][] levelData;
    private static short bonusValue;
    private static short lastTileB;
    /**
     * Selected slot index into hitCounts, or -1 when clearSlots has reset it.
     */
    static short cfgA;
    /**
     * Pending per-slot costs, twelve entries. applyPending deducts them from hitCounts, and
     * resetSlots zeroes them.
     */
    static short[] costTable2;
    /**
     * Per-slot counts. pickBestIndex only considers slots whose count is above zero.
     */
    static short[] hitCounts;
    private static int[] paletteIndex;
    public static int[] colorTable;
    private static int animLength;
    private static boolean moveTriggered;
    private static boolean answerYes;
    private static boolean answerNo;
    private static boolean idle;
    private static Effect[] buttons;
    private static boolean menuVisible;
    private static boolean menuDirty;
    static boolean[] itemEnabled;
    public static boolean unlocked;
    private static boolean extrasUnlocked;
    private static Effect exitButton;
    private static int buttonX;
    private static int buttonY;
    private static Effect creditsButton;
    private static int creditsX;
    private static int creditsY;
    private static Effect centerSlot;
    private static Effect actionButton;
    private static Effect footerButton;
    private static int footerX;
    private static int footerY;
    private static int[] selectionA;
    private static int[] selectionB;
    private static int[] selectionC;
    private static int bossHp;
    private static int bossMaxHp;
    private static int bossPhase2;
    static boolean hasTarget;
    /**
     * randomTable, scaleXY and positionXY each hold one int pair per drifting object: the target
     * point, the velocity and the current position. All three are allocated in phase 0.
     */
    private static int[][] randomTable;
    private static int[][] scaleXY;
    private static int[][] positionXY;
    private static Effect mainSprite;
    private static boolean isRestarting;
    private static boolean pendingPaint;
    private static boolean canPause2;
    private static boolean isNetConnected;
    private static boolean helpPending;
    private static boolean isTimeout;
    private static boolean bonusF;
    /**
     * Row indices into mapLayers[10] for the drifting background objects. Its length sizes the
     * three per-object arrays.
     */
    private static int[] objectTypes;
    /**
     * The chosen menu entry, 8 to 11, which is also the mapLayers[10] row the main sprite slides
     * to. It is -1 while nothing has been chosen.
     */
    private static int recordSlot;
    /**
     * Time spent on the current slide, built up from frameTime and compared with animLength. It is
     * not reset when a slide ends, so a slide runs again only after this is set back to 0.
     */
    private static int animOffset;
    private static boolean bonusA;
    private static boolean bonusB;
    private static boolean bonusC;
    private static boolean bonusD;
    private static boolean bonusE;
    private static boolean helpSeen;
    private static boolean quitPending;
    private static boolean restartRequested;
    /**
     * Horizontal shift of the scrolling panel, recomputed every update from the slide direction
     * and elapsed time.
     */
    private static int panelOffset;
    private static boolean hardMode;
    private static boolean transitionSound;
    public static SpriteSheet[] sprites;
    /**
     * 1 while the screen slides in, -1 while it slides out, 0 while interactive. Phase 1 handles
     * input only when this is 0.
     */
    private static int cursorDir;
    private static long elapsed;
    /**
     * Sign of the panel slide, 1 or -1. It is multiplied by 240 to get the panel's starting
     * offset.
     */
    private static int pendingAction3;
    private static boolean fadeChanged;
    /**
     * Requests that layers 6 and 11 be drawn into the back buffer. Phase 0 sets it, and phase 2
     * clears it once a pending redraw has been handled.
     */
    private static boolean needRepaintB;

    /** Current drawing target, and the one used when no buffer is set. */
    public static Graphics screenGraphics = null;
    /**
     * Used as the drawing target whenever backBuffer or screenGraphics2 is null.
     */
    private static Graphics fallbackGraphics = null;

    static int selectionIndex;
    static int screenWidth = 400;
    static int screenHeight = 240;

    private static Display display;

    /**
     * Frame duration. The update code divides products of this value by 1000, so velocities act as
     * units per second with this value in milliseconds.
     */
    static int frameTime;

    /**
     * Scans every hitCounts slot for the one whose sprite value equals key, whose count is
     * positive and whose paletteIndex is highest, then stores its index in numbers[1]. Because big
     * starts at -1, an entry of 0 still qualifies. The comparison is strict, so on a tie the first
     * slot wins. If nothing matches, -1 is stored. For example, if matching slots 2 and 5 have
     * entries 3 and 7, slot 5 is chosen.
     */
    private static final void pickBestIndex(int key, int[] numbers) {
        int big = -1;
        int num = -1;
        for (int i = 0; i < hitCounts.length; i++) {
            int convIndex = validIndex(i);
            if (getSpriteValue(77, convIndex, 9) == key) {
                if (hitCounts[i] > (short) (0) && paletteIndex[i] > big) {
                    big = paletteIndex[i];
                    num = convIndex;
                }
            }
        }
        if (numbers.length > 0) {
            numbers[1] = num;
        }
    }

    /**
     * Maps 0 to 11 onto themselves and returns -2 for any other input, so 12 or -1 both give -2.
     */
    public static final int validIndex(int index) {
        int value = -2;
        switch (index) {
            case 0: {
                value = 0;
                break;
            }
            case 1: {
                value = 1;
                break;
            }
            case 2: {
                value = 2;
                break;
            }
            case 3: {
                value = 3;
                break;
            }
            case 4: {
                value = 4;
                break;
            }
            case 5: {
                value = 5;
                break;
            }
            case 6: {
                value = 6;
                break;
            }
            case 7: {
                value = 7;
                break;
            }
            case 8: {
                value = 8;
                break;
            }
            case 9: {
                value = 9;
                break;
            }
            case 10: {
                value = 10;
                break;
            }
            case 11: {
                value = 11;
                break;
            }
        }
        return value;
    }

    /**
     * Clears the twelve pending costs and all three slot choices. When hasTarget is false, it then
     * restores each choice from its selection array, but only if the matching item is held and the
     * stored entry is not negative.
     */
    private static final void resetSlots() {
        for (int i = 0; i < 12; i++) {
            costTable2[i] = (short) (0);
        }
        clearSlots();
        if (hasTarget) {
            return;
        }
        if (hasItem(3) && selectionA[bossHp] > -1) {
            lastTileB = (byte) (selectionA[bossHp]);
        }
        if (hasItem(1) && selectionB[bossMaxHp] > -1) {
            cfgA = (byte) (selectionB[bossMaxHp]);
        }
        if (hasItem(2) && selectionC[bossPhase2] > -1) {
            bonusValue = (byte) (selectionC[bossPhase2]);
        }
    }

    /**
     * Commits pending costs, except while hasTarget or fadeActive is set. The chosen slot loses
     * bonusPoints when that is not negative, and otherwise loses its own cost. For example, with
     * cfgA 1, bonusPoints 5 and hitCounts[1] 8, the count becomes 3.
     */
    private static void applyPending() {
        if (hasTarget || fadeActive) {
            return;
        }
        if (cfgA >= (short) (0)) {
            if (bonusPoints >= (short) (0)) {
                hitCounts[cfgA] = (short) (hitCounts[cfgA] - bonusPoints);
            } else {
                hitCounts[cfgA] = (short) (hitCounts[cfgA] - costTable2[cfgA]);
            }
        }
        // Slots 3 to 11 lose their pending cost, and the cost is zeroed so a second call deducts
        // nothing more.
        for (int i = 3; i < 12; i++) {
            hitCounts[i] = (short) (hitCounts[i] - costTable2[i]);
            costTable2[i] = (short) (0);
        }
        // Resetting to -1 makes the next commit fall back to costTable2 unless bonusPoints is set
        // again.
        bonusPoints = -1;

        saveGameState();
    }

    private static void clearSlots() {
        bonusValue = -1;
        lastTileB = -1;
        cfgA = -1;
    }

    /**
     * Phases are tested with separate ifs rather than else-ifs, in the order 0, 3, 1, 4, 2. Each
     * call passes one code.
     */
    private static void runPhase(int phase) {

        if (phase == 0) {
            gameState2 = 99;

            resetCharacters();
            resetSlots2();
            // Starting with cursorDir 1 makes phase 1 slide the panel in rather than take input.
            // Setting fadeChanged forces the first draw to refresh the back buffer.
            cursorDir = 1;
            elapsed = 0;
            fadeChanged = true;

            pendingAction3 = 1;

            // The three per-object arrays are rebuilt here each time the screen is entered, sized
            // by objectTypes.
            randomTable = new int[objectTypes.length][];
            scaleXY = new int[objectTypes.length][];
            positionXY = new int[objectTypes.length][];

            for (int i = 0; i < objectTypes.length; i++) {
                randomTable[i] = new int[2];
                scaleXY[i] = new int[2];
                positionXY[i] = new int[2];
                positionXY[i][0] = 0;
                positionXY[i][1] = 0;
                // Each object starts at position zero before setRotationEntry(i) is applied. Phase
                // 1 calls the same method again whenever an object passes its target.
                setRotationEntry(i);
            }

            short posX = getSpriteValue(10, 4, 7);
            short posY = getSpriteValue(10, 4, 2);
            short baseY = getSpriteValue(10, 4, 3);
            // The main sprite uses sheet 28, placed at the row 4 values read just above. It is
            // kept in mainSprite so later phases can move, hide or remove it.
            Effect.setLayer(mainSprite = Effect.create(sprites[28], 1, posY, baseY, posX, 500, 20, 1), 10, 2);

            // Sample 0 is started only when channel 0 is silent and menuState is 4, so returning
            // to this screen does not restart music that is already playing.
            if (!SoundPlayer.isPlaying(0) && menuState == 4) {
                playSample(0, 1);
            }
            recordSlot = -1;
            animOffset = 0;

            showActionButton();

            restoreLevelSprites(10);

            // While canPause2 is false, row 12 gets value 41 in column 16 of layer 10.
            if (!canPause2) {
                setSpriteValue(10, 12, 16, 41);
            }

            isNetConnected = false;
            needRepaintB = true;
            isTimeout = false;
            answerYes = false;
            // On devices with pointer events, cell flag 16 of layer 10 is switched on.
            if (Platform.hasPointerEvents()) {
                setCellFlag(10, 16, true);
            }
            isRestarting = false;
            hardMode = true;
        }
        // Leaving the screen removes the main sprite and clears effect layer 1, which phase 2
        // otherwise draws.
        if (phase == 3) {
            lastMenuId = 6;
            itemFlags[0] = 0;
            Effect.remove(mainSprite);
            Effect.clearLayer(1);
        }
        if (phase == 1) {
            if (cursorDir == 0) {
                // answer to the quit dialog
                if (quitPending && dialogConfirmed) {
                    dialogConfirmed = false;
                    quitPending = false;
                    // A yes answer saves first and then sets transitionMode 2, which also stops
                    // phase 2 from drawing the scrolling panel.
                    if (answerYes) {
                        saveGameState();
                        transitionMode = 2;
                        selectionIndex = -1;
                    }
                    // A no answer puts the main sprite back at the row 4 start point and clears
                    // recordSlot, so another entry can be chosen.
                    if (answerNo) {
                        fadeChanged = true;
                        resetLevelSprites(10);
                        setCellFlag(10, 11, true);
                        recordSlot = -1;
                        animOffset = 0;
                        short startX = getSpriteValue(10, 4, 2);
                        short startY = getSpriteValue(10, 4, 3);
                        Effect.moveTo(mainSprite, startX, startY);
                        Effect.setVisible(mainSprite, true);
                    }
                }
                // answer to the reset dialog
                if (isNetConnected && dialogConfirmed) {
                    dialogConfirmed = false;
                    isNetConnected = false;
                    if (answerYes) {
                        clearProgress();
                        saveGameState();
                        showTimedMessage(53, 1, false, true, 300);
                        dialogShown = true;
                        resetLevelSprites(10);
                        setSpriteValue(10, 12, 16, 620);
                        isTimeout = true;
                    }
                    if (answerNo) {
                        resetLevelSprites(10);
                        setCellFlag(10, 10, true);
                        recordSlot = -1;
                        animOffset = 0;
                        short startX = getSpriteValue(10, 4, 2);
                        short startY = getSpriteValue(10, 4, 3);
                        Effect.moveTo(mainSprite, startX, startY);
                        Effect.setVisible(mainSprite, true);
                    }
                }
                // Third step of the reset chain: a yes answer moves to screen 29. Layer 10 is
                // refreshed whichever answer is given.
                if (isTimeout && dialogConfirmed) {
                    dialogConfirmed = false;
                    isTimeout = false;
                    if (answerYes) {
                        nextScreen = 29;
                        transitionMode = 4;
                        pendingAction3 = -1;
                    }
                    refreshLevel(10);
                }
                // Focus picks the entry: row 16 gives 8, row 18 gives 9 and row 19 gives 10. Row
                // 42, or pressed item 19, gives 11. With nothing chosen yet, row 23 jumps straight
                // to screen 34. The pressed check comes before row 19, so focus 19 with press 19
                // selects 11.
                int pressedItem = getPressedItem();
                int focusedItem = getFocusedItem(10);
                if (focusedItem == 16) {
                    // startSelection runs only on the first choice. Moving between entries
                    // afterwards just changes recordSlot.
                    if (recordSlot == -1) {
                        startSelection();
                    }
                    recordSlot = 8;
                } else if (focusedItem == 18) {
                    if (recordSlot == -1) {
                        startSelection();
                    }
                    recordSlot = 9;
                } else if (focusedItem != 42 && pressedItem != 19) {
                    if (focusedItem == 19) {
                        if (recordSlot == -1) {
                            startSelection();
                        }
                        recordSlot = 10;
                    } else if (focusedItem == 23 && recordSlot == -1) {
                        nextScreen = 34;
                        transitionMode = 4;
                        pendingAction3 = -1;
                        transitionSound = false;
                    }
                } else {
                    if (recordSlot == -1) {
                        startSelection();
                    }
                    recordSlot = 11;
                }
                // Confirm key 79 acts on whichever entry is currently chosen.
                if (isKeyPressed(79)) {
                    if (recordSlot == 8) {
                        // When canPause2 is set, entry 8 starts a new game. It unlocks all
                        // features and bonuses, zeroes score, level and offsets, draws startValue
                        // from 384 to 399, and heads to screen 4, page 2, slot 13. Otherwise it
                        // goes to page 7, slot 15, with the opposite slide sign.
                        if (canPause2) {
                            canPause2 = false;
                            unlocked = true;
                            extrasUnlocked = true;
                            featureA = true;
                            featureB = true;
                            featureC = true;
                            featureD = true;
                            featureE = true;
                            featureF = true;
                            featureG = true;
                            featureH = true;
                            bonusA = true;
                            bonusB = true;
                            bonusC = true;
                            bonusD = true;
                            bonusE = true;
                            bonusF = true;
                            startValue = randomInRange(384, 399);
                            score = 0;
                            currentLevel = 0;
                            offsetA = 0;
                            offsetB = 0;
                            transitionMode = 1;
                            targetGroup = 12;
                            nextScreen = 4;
                            targetPage = 2;
                            targetSlot = 13;
                            pendingAction3 = -1;
                        } else {
                            targetGroup = 12;
                            nextScreen = 4;
                            targetPage = 7;
                            targetSlot = 15;
                            transitionMode = 1;
                            pendingAction3 = 1;
                        }
                    } else if (recordSlot == 9) {
                        nextScreen = 10;
                        transitionMode = 4;
                        helpPending = false;
                        helpSeen = false;
                        pendingAction3 = -1;
                    } else if (recordSlot == 10) {
                        // With canPause2, entry 10 goes straight to screen 29. Otherwise it opens
                        // a confirmation dialog, message 90 when altDialog is set and 684 when
                        // not, and routes the answer to the reset handler.
                        if (canPause2) {
                            nextScreen = 29;
                            transitionMode = 4;
                            pendingAction3 = -1;
                        } else {
                            dialogConfirmed = false;
                            int messageId = 684;
                            if (altDialog) {
                                messageId = 90;
                            }
                            showMessage(messageId, 0, true, false);
                            dialogShown = true;
                            isNetConnected = true;
                        }
                    } else if (recordSlot == 11) {
                        String text = getText(37);
                        dialogConfirmed = false;
                        showTextMessage(text, 1, true, false);
                        dialogShown = true;
                        quitPending = true;
                    }
                }
                // A confirmation that no handler above consumed counts as the restart prompt's
                // answer. A yes answer goes to screen 34, and both answers are cleared afterwards.
                if (dialogConfirmed) {
                    dialogConfirmed = false;
                    if (answerYes) {
                        nextScreen = 34;
                        transitionMode = 4;
                        pendingAction3 = -1;
                        transitionSound = false;
                    }
                    isRestarting = false;
                    fadeChanged = true;
                    answerYes = false;
                    answerNo = false;
                }
                // The request flag is cleared on every device, but the prompt is shown only where
                // pointer events exist.
                if (restartRequested) {
                    restartRequested = false;
                    dialogConfirmed = false;
                    if (Platform.hasPointerEvents()) {
                        showMessage(400, 1, true, true);
                        dialogShown = true;
                        dialogLocked = true;
                        isRestarting = true;
                    }
                }
            }
            // Buttons are pinned back to their stored coordinates every frame, after effects
            // update.
            Effect.updateAll();
            Effect.moveTo(centerSlot, buttonX, buttonY);
            Effect.moveTo(exitButton, buttonX, buttonY);
            Effect.moveTo(actionButton, buttonX, buttonY);
            Effect.moveTo(creditsButton, creditsX, creditsY);
            Effect.moveTo(footerButton, footerX, footerY);
            // Key 25 arms the slide. The slide then advances only while an entry is chosen and
            // animOffset is below animLength.
            if (isKeyPressed(25)) {
                moveTriggered = true;
            }
            // slide the main sprite towards the chosen entry
            if (recordSlot != -1 && moveTriggered && animOffset < animLength) {
                int slot = recordSlot;
                animOffset += frameTime;
                short startX = getSpriteValue(10, 4, 2);
                short startY = getSpriteValue(10, 4, 3);
                short[] target = mapLayers[10][slot];
                // The target is the row's base position plus its offset.
                int targetX = target[2] + target[22];
                int targetY = target[3] + target[23];
                // Each axis is interpolated between the row 4 start and the target, using the
                // fraction animOffset over animLength.
                int x = interpolate(startX, targetX, animOffset, animLength);
                int y = interpolate(startY, targetY, animOffset, animLength);
                Effect.moveTo(mainSprite, x, y);
                // When the slide completes, the sprite is hidden and an effect from sheet 69 is
                // spawned at the target. Entry 8 uses frame 1, 9 uses frame 3, 10 uses frame 2 and
                // 11 uses frame 0. Sound 24 plays and the slide is disarmed.
                if (animOffset >= animLength) {
                    Effect.setVisible(mainSprite, false);
                    setSpriteFrame(10, slot, 0);
                    int frame = 0;
                    switch (recordSlot) {
                        case 8:
                            frame = 1;
                            break;
                        case 9:
                            frame = 3;
                            break;
                        case 10:
                            frame = 2;
                            break;
                        case 11:
                            frame = 0;
                            break;
                        default:
                            break;
                    }
                    Effect.spawn(sprites[69], frame, targetX, targetY, 1, 10, 10, 1, 79);
                    startSound(24, 1, false, false);
                    moveTriggered = false;
                }
            }
            // drifting background objects, positions in 8.8 fixed point
            for (int i = 0; i < objectTypes.length; i++) {
                // Velocity is scaled by frameTime over 1000 with integer division. For example, a
                // velocity of 512 over a 50 ms frame adds 25, since 25.6 is truncated.
                positionXY[i][0] += scaleXY[i][0] * frameTime / 1000;
                positionXY[i][1] += scaleXY[i][1] * frameTime / 1000;
                // An object that has passed its target on either axis, in its direction of travel,
                // gets a new entry. Otherwise its whole-pixel position is written into columns 22
                // and 23, but only for rows whose column 0 is 312.
                if (scaleXY[i][0] < 0 && positionXY[i][0] < randomTable[i][0]
                        || scaleXY[i][0] > 0 && positionXY[i][0] > randomTable[i][0]
                        || scaleXY[i][1] < 0 && positionXY[i][1] < randomTable[i][1]
                        || scaleXY[i][1] > 0 && positionXY[i][1] > randomTable[i][1]) {
                    setRotationEntry(i);
                } else {
                    short[] data = mapLayers[10][objectTypes[i]];
                    if (data[0] == 312) {
                        data[22] = (short) (positionXY[i][0] >> 8);
                        data[23] = (short) (positionXY[i][1] >> 8);
                    }
                }
            }
            refreshLevel(10);
            updateButtons(true);
            // While sliding in, the panel moves from pendingAction3 times 240 toward 0. While
            // sliding out, it moves from the negated value toward 0 and sets the fade colour. When
            // idle with a screen pending, it holds at pendingAction3 times -240. For example,
            // pendingAction3 -1 sliding in starts at -240.
            panelOffset = 0;
            if (cursorDir == 1) {
                panelOffset = interpolate(pendingAction3 * 240, 0, (int) elapsed, transitionDuration);
            } else if (cursorDir == -1) {
                panelOffset = interpolate(pendingAction3 * -240, 0, (int) elapsed, transitionDuration);
                setFadeColor(-13859588);
            } else if (pendingScreen != -1) {
                panelOffset = pendingAction3 * -240;
            }
        }
        // Clears every sound channel, then restarts sample 0.
        if (phase == 4) {
            clearSoundChannels();
            playSample(0, 1);
        }
        if (phase == 2) {
            // While a restart prompt is pending or showing on a pointer device, nothing is drawn
            // at all.
            if ((restartRequested || isRestarting) && Platform.hasPointerEvents()) {
                return;
            }
            // During a slide, with no dialog and no mode 2 or 3, layers 6 and 11 are redrawn into
            // the back buffer only when a repaint is pending. The drawing target is then switched
            // back before the scrolling panel is drawn at panelOffset.
            if (cursorDir != 0 && !dialogShown && transitionMode != 2 && transitionMode != 3) {
                if (fadeChanged || pendingPaint) {
                    fadeChanged = false;
                    pendingPaint = false;
                    if (needRepaintB) {
                        screenGraphics = backBuffer != null ? backBuffer : fallbackGraphics;
                        setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                        Effect.drawLayer(6);
                        Effect.drawLayer(11);
                        screenGraphics = screenGraphics2 != null ? screenGraphics2 : fallbackGraphics;
                    }
                    needRepaintB = false;
                }
                drawScrollingBackground(screenGraphics, panelOffset, 0, 0, 4);
            } else {
                // In the interactive or dialog state, the back buffer is refreshed once,
                // pendingPaint is set, and the background, level 10 and effect layer 1 are drawn
                // directly every frame.
                if (fadeChanged) {
                    if (needRepaintB) {
                        screenGraphics = backBuffer != null ? backBuffer : fallbackGraphics;
                        setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                        Effect.drawLayer(6);
                        Effect.drawLayer(11);
                        screenGraphics = screenGraphics2 != null ? screenGraphics2 : fallbackGraphics;
                        pendingPaint = true;
                        fadeChanged = false;
                    }
                    // needRepaintB is cleared as soon as fadeChanged has been handled, so the back
                    // buffer layers are not drawn again until it is set once more.
                    needRepaintB = false;
                }
                drawBackground(screenGraphics);
                drawLevel(10, false, 0, 0);
                Effect.drawLayer(1);
            }
        }
    }

}
