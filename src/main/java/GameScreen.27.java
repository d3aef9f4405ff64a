/*
 * Runs a set of menu-style screens plus one sound-pausing HUD screen, each as a static handler
 * driven by an integer event: 0 prepares the screen, 1 reads one key and changes state, 2 paints,
 * 3 sets a flag the other events read, and 4 or 5 tick the HUD. The screens share this class's
 * static state: setup puts phase3 at 1, and key handling and the normal per-frame drawing wait
 * until phase3 is 0, while needsRedraw2 asks for a single full redraw into the stored graphics
 * target. A screen asks to leave by writing a target into cursorCol together with transitionType 4
 * and direction2 -1, and updateFade runs on every update. The level and tier screens confirm
 * through a menu opened with openMenuFull, then act only when advancePending and actionPending are
 * both set, reading animRunning to accept or hasShield to refresh. releaseTiles and enqueueEvent
 * are small helpers over shared tables.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    private static int cursorMode;
    private static String[] labels;
    private static int cursorCol;
    private static byte[] tileData;
    private static byte[] levelData;
    private static int cursorX2;
    private static int cursorY;
    /**
     * Main menu choice, 0 to 2; setup resets any other value to 0 and otherwise keeps the choice
     * from the last visit.
     */
    private static int selectedIndex;
    private static int animStep;
    /**
     * Written together with cursorCol and direction2 whenever a screen asks to leave; every exit
     * here uses 4.
     */
    private static int transitionType;
    /**
     * Set when a confirm menu is opened; while true the level screen hides its caption and the
     * tier screen ignores back and confirm.
     */
    private static boolean busy2;
    /**
     * Cleared just before a confirm menu opens; a screen reads the menu result only when this is
     * true again while actionPending is set.
     */
    private static boolean advancePending;
    private static int bonusCount;
    private static int fadeCounter;
    private static int fontIndex;
    /**
     * Target passed to BaseCanvas.setGraphics for the one-shot full redraw, reset to null right
     * after.
     */
    private static Graphics graphics;
    private static boolean altColor;
    private static boolean dirty;
    private static byte[] dataBlockH;
    private static byte[] bubbleData;
    private static int[][] blockShapes;
    private static int[] colCounts;
    private static byte[] blob;
    private static byte[] tileData2;
    public static int backgroundIndex;
    private static int levelsLoaded;
    private static int bonusCount2;
    private static int fpsCounter;
    private static int aimX;
    private static short[][][] tileGrid;
    /**
     * Indexed by a wrapped idleTime value on the options screen; true selects the achieved cell
     * and text layout for that row.
     */
    private static boolean[] achieved;
    private static int lastTimeMs;
    private static boolean flagO;
    private static boolean flagP;
    /**
     * On the tier screen, false means the intro prompt is still up: only confirm does anything and
     * bonusTimer6 counts down.
     */
    private static boolean firstFrame;
    /**
     * Same role as firstFrame, for the options screen.
     */
    private static boolean bonusDone;
    private static int currentEnemy;
    private static boolean animRunning;
    private static boolean hasShield;
    private static int cursorRow2;
    private static int cursorCol2;
    private static int cursorSlot;
    private static boolean canPlay;
    /**
     * Indexed by cursorCol3 and cursorRow3, so it needs at least as many entries as the largest
     * limit (4); false shows that selector as locked.
     */
    private static boolean[] cellOpen;
    /**
     * Indexed by clearCount, 0 to 3; only a true entry can be confirmed on the tier screen.
     */
    private static boolean[] flagsM;
    /**
     * Milliseconds left before the intro hint is drawn; setup sets 300 and each update subtracts
     * BaseCanvas.elapsedMillis while the intro is up, so it may go negative.
     */
    private static int bonusTimer6;
    /**
     * Level screen selectors, each kept in 0..limit-1 by wrap-around.
     */
    private static int cursorCol3;
    private static int cursorRow3;
    /**
     * Snapshot of cursorCol3 and cursorRow3 (with prevRow) taken at level setup; back restores
     * them and confirm needs at least one selector to differ.
     */
    private static int lastHeartbeat;
    private static int prevRow;
    /**
     * On the level screen, 0 makes left and right move cursorCol3 and 1 makes them move
     * cursorRow3.
     */
    private static int maxPlayers;
    /**
     * Tier value being edited, 0 to 3; lobbyState holds its value from setup so back can restore
     * it and confirm can tell whether it changed.
     */
    private static int clearCount;
    private static int lobbyState;
    /**
     * Set when a confirm menu is opened and cleared once its result is handled, so one result is
     * acted on only once.
     */
    private static boolean actionPending;
    /**
     * First of the three achievement rows shown on the options screen; wrapIndex keeps it between
     * 0 and 17.
     */
    private static int idleTime;
    private static Sprite2[] eventQueue;
    private static int lastGameTime;
    private static int queueSize2;
    public static Sequence[] sprites;
    private static String caption;
    private static int phase3;
    /**
     * Zero on every setup, 200 whenever a confirm menu is opened.
     */
    private static long delayTicks;
    private static int direction2;
    private static boolean needsRedraw2;

    // event 0 sets the screen up, 1 updates it, 2 paints it
    private static void updateMainMenu2(int event) {
        if (event == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            restoreTiles(12);
            setMarkers(0, 1);
            lastTimeMs = totalSum();
            // Guards the highlight loop and the key branches below, which only handle 0, 1 and 2.
            if (selectedIndex < 0 || selectedIndex > 2)
                selectedIndex = 0;
        }
        if (event == 1) {
            // Keys are ignored until phase3 drops to 0; setup always leaves it at 1.
            if (phase3 == 0) {
                updateTiles(12);
                int key = findFreeKeySlot();
                // Items sit on tiles 3, 5 and 7 (3 + 2*i); field 20 is set to 1 on the chosen one
                // and 0 on the others each update.
                for (int i = 0; i < 3; i++) {
                    if (selectedIndex != i)
                        setTile(12, 3 + (i << 1), 20, 0);
                    else
                        setTile(12, 3 + 2 * selectedIndex, 20, 1);
                }
                // Back requests target 15 and plays a different sound from confirm.
                if (key == 19) {
                    cursorCol = 15;
                    transitionType = 4;
                    direction2 = -1;
                    playSound(49, 1, false, false);
                } else if ((key == 2) || (key == 14) || (key == 1) || (key == 8)) {
                    // This key group maps 1 to 0, 0 to 1 and 2 to 1, so it never reaches item 2.
                    if (selectedIndex == 1)
                        selectedIndex = 0;
                    else if (selectedIndex == 0)
                        selectedIndex = 1;
                    else if (selectedIndex == 2)
                        selectedIndex = 1;
                    playSound(47, 1, false, false);
                } else if ((key == 3) || (key == 4) || (key == 10) || (key == 12)) {
                    // This group swaps 0 and 2 and leaves 1 alone; with the group above, any item
                    // reaches any other within two presses, e.g. 1 to 0 to 2.
                    if (selectedIndex == 0)
                        selectedIndex = 2;
                    else if (selectedIndex == 2)
                        selectedIndex = 0;
                    playSound(47, 1, false, false);
                } else if ((key == 18) || (key == 5) || (key == 11)) {
                    // Confirm maps items 0, 1 and 2 to targets 24, 25 and 26.
                    if (selectedIndex == 0) {
                        cursorCol = 24;
                        transitionType = 4;
                        direction2 = -1;
                    } else if (selectedIndex == 1) {
                        cursorCol = 25;
                        transitionType = 4;
                        direction2 = -1;
                    } else if (selectedIndex == 2) {
                        cursorCol = 26;
                        transitionType = 4;
                        direction2 = -1;
                    }
                    playSound(48, 1, false, false);
                }
            }
            // Runs on every update, including while phase3 is non-zero and input is ignored.
            updateFade();
        }
        if (event == 2) {
            // The full redraw happens once per setup: a pass with true, then a pass with false
            // only while phase3 is non-zero, because once phase3 is 0 the false pass is drawn
            // every frame below with the shake offset.
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                processTiles(12, true, 0, 0);
                if (phase3 != 0)
                    processTiles(12, false, 0, 0);
                // Resets the target so the per-frame drawing goes to BaseCanvas.currentGraphics.
                BaseCanvas.setGraphics(null);
            }
            // Passed as the x offset of the tile pass, so the whole layer moves sideways by it.
            int shake = getShake();
            if (phase3 == 0) {
                drawBackground(BaseCanvas.currentGraphics);
                processTiles(12, false, shake, 0);
            }
        }
    }

    /**
     * Setup reads flagP, so event 3 changes setup only when it arrives before event 0; without
     * flagP the screen offers two values per selector and no back or confirm menu.
     */
    private static void updateLevelSelect(int event) {
        if (event == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            restoreTiles(13);
            lastTimeMs = totalSum();
            // Snapshot of the entry values; back copies them back and the flagP confirm requires a
            // change from them.
            lastHeartbeat = cursorCol3;
            prevRow = cursorRow3;
            setFlag10(13, 4 + cursorCol3, true);
            setFlag10(13, 18 + cursorRow3, true);
            currentEnemy = 0;
            maxPlayers = 0;
            // Arrow cells 9, 10, 23 and 24 start hidden; the switch in the update shows the pair
            // for the active selector.
            setCellFrame(13, 33, 0);
            setCellVisible(13, 23, false);
            setCellVisible(13, 24, false);
            setCellVisible(13, 9, false);
            setCellVisible(13, 10, false);
            // Must run after the snapshot and flag setup above, since it reads both selectors,
            // cellOpen and flagP.
            refreshLevelCells();
            if (flagP) {
                setMarkers(0, 1);
                setTile(8, cursorX2, 15, 0);
            } else setMarkers(-1, 1);
            actionPending = false;
        }
        if (event == 3) {
            flagP = true;
            maxPlayers = 0;
        }
        if (event == 1) {
            if (phase3 == 0) {
                // Result of the confirm menu: animRunning stores both selectors in cursorRow2 and
                // cursorCol2, saves and leaves, while hasShield only calls setMarkers again.
                if (advancePending) {
                    if (actionPending) {
                        advancePending = false;
                        if (animRunning) {
                            cursorRow2 = cursorCol3;
                            cursorCol2 = cursorRow3;
                            saveGame();
                            selectNextState();
                        } else if (hasShield)
                            setMarkers(0, 1);
                        // All three flags are cleared whatever the result, so the next menu starts
                        // clean.
                        actionPending = false;
                        animRunning = false;
                        hasShield = false;
                    }
                }
                // Read before updateTiles so it reflects the state before this update's tile
                // changes.
                short coord = getSpriteCoord(13, 33, 15);
                updateTiles(13);
                int key = findFreeKeySlot();
                // Example: with flagP false, limit 2, so a selector at 1 moved right wraps to 0.
                int limit = 4;
                if (!flagP)
                    limit = 2;
                // Field 20 on the four arrow tiles is cleared every update and set to 1 only on
                // the arrow whose key was pressed this update.
                setTile(13, 10, 20, 0);
                setTile(13, 9, 20, 0);
                setTile(13, 23, 20, 0);
                setTile(13, 24, 20, 0);
                if (key == 19) {
                    if (flagP) {
                        // Back exists only with flagP and throws away any edits by restoring the
                        // snapshot.
                        cursorCol3 = lastHeartbeat;
                        cursorRow3 = prevRow;
                        selectNextState();
                        playSound(49, 1, false, false);
                    }
                } else if ((key == 18) || (key == 5) || (key == 11)) {
                    if (flagP) {
                        // The menu opens only if both chosen entries are open and at least one
                        // differs from the snapshot; otherwise confirm is silent.
                        if (cellOpen[cursorCol3] && cellOpen[cursorRow3] && ((cursorCol3 != lastHeartbeat) || (cursorRow3 != prevRow))) {
                            advancePending = false;
                            delayTicks = 200L;
                            openMenuFull(629, 1, true, false, 80, -1, -1);
                            busy2 = true;
                            actionPending = true;
                            playSound(48, 1, false, false);
                        }
                    } else {
                        // Without flagP confirm saves and leaves at once, with no menu.
                        cursorRow2 = cursorCol3;
                        cursorCol2 = cursorRow3;
                        saveGame();
                        selectNextState();
                    }
                } else if ((key == 1) || (key == 8))
                {
                    // Only 0 and 1 are used, so both this key group and the next simply toggle
                    // between them.
                    maxPlayers--;
                    if (maxPlayers < 0)
                        maxPlayers = 1;
                    playSound(47, 1, false, false);
                } else if ((key == 2) || (key == 14))
                {
                    maxPlayers++;
                    if (maxPlayers > 1)
                        maxPlayers = 0;
                    playSound(47, 1, false, false);
                }

                // Moving one selector onto the other pushes the other one step the same way, so
                // two distinct values stay distinct; example with limit 4: cursorCol3 3,
                // cursorRow3 0, right gives cursorCol3 4, wrapped to 0, equal to cursorRow3, which
                // moves to 1.
                switch (maxPlayers)
                {
                    case 0:
                        setCellVisible(13, 23, false);
                        setCellVisible(13, 24, false);
                        setCellVisible(13, 9, true);
                        setCellVisible(13, 10, true);
                        if ((key == 12) || (key == 4)) {
                            // The old value's flag and field 16 are cleared before moving;
                            // refreshLevelCells after the switch sets them for the new value.
                            setFlag10(13, 4 + cursorCol3, false);
                            setTile(13, 11 + cursorCol3, 16, -1);
                            cursorCol3--;
                            if (cursorCol3 < 0)
                                cursorCol3 = limit - 1;
                            if (cursorCol3 == cursorRow3) {
                                setFlag10(13, 18 + cursorRow3, false);
                                setTile(13, 25 + cursorRow3, 16, -1);
                                cursorRow3--;
                                if (cursorRow3 < 0)
                                    cursorRow3 = limit - 1;
                            }
                            // Reset on every move.
                            currentEnemy = 0;
                            setTile(13, 10, 20, 1);
                            playSound(47, 1, false, false);
                        } else if ((key == 10) || (key == 3)) {
                            setFlag10(13, 4 + cursorCol3, false);
                            setTile(13, 11 + cursorCol3, 16, -1);
                            cursorCol3++;
                            if (cursorCol3 >= limit)
                                cursorCol3 = 0;
                            if (cursorCol3 == cursorRow3) {
                                setFlag10(13, 18 + cursorRow3, false);
                                setTile(13, 25 + cursorRow3, 16, -1);
                                cursorRow3++;
                                if (cursorRow3 >= limit)
                                    cursorRow3 = 0;
                            }
                            currentEnemy = 0;
                            setTile(13, 9, 20, 1);
                            playSound(47, 1, false, false);
                        }
                        refreshLevelCells();
                        break;
                    case 1:
                        setCellVisible(13, 9, false);
                        setCellVisible(13, 10, false);
                        setCellVisible(13, 23, true);
                        setCellVisible(13, 24, true);
                        if ((key == 12) || (key == 4)) {
                            setFlag10(13, 18 + cursorRow3, false);
                            setTile(13, 25 + cursorRow3, 16, -1);
                            cursorRow3--;
                            if (cursorRow3 < 0)
                                cursorRow3 = limit - 1;
                            // Mirror of the case above with the selectors swapped: cursorRow3
                            // moves and cursorCol3 is pushed on a collision.
                            if (cursorRow3 == cursorCol3) {
                                setFlag10(13, 4 + cursorCol3, false);
                                setTile(13, 11 + cursorCol3, 16, -1);
                                cursorCol3--;
                                if (cursorCol3 < 0)
                                    cursorCol3 = limit - 1;
                            }
                            currentEnemy = 0;
                            setTile(13, 24, 20, 1);
                            playSound(47, 1, false, false);
                        } else if ((key == 10) || (key == 3)) {
                            setFlag10(13, 18 + cursorRow3, false);
                            setTile(13, 25 + cursorRow3, 16, -1);
                            cursorRow3++;
                            if (cursorRow3 >= limit)
                                cursorRow3 = 0;
                            if (cursorRow3 == cursorCol3) {
                                setFlag10(13, 4 + cursorCol3, false);
                                setTile(13, 11 + cursorCol3, 16, -1);
                                cursorCol3++;
                                if (cursorCol3 >= limit)
                                    cursorCol3 = 0;
                            }
                            currentEnemy = 0;
                            setTile(13, 23, 20, 1);
                            playSound(47, 1, false, false);
                        }
                        refreshLevelCells();
                        break;
                }


                // Resets frame 0 on cell 33, which the paint draws only while its coordinate value
                // is 1.
                if ((key == 18) || (key == 5) || ((key == 11) && (coord == 1)))
                    setCellFrame(13, 33, 0);
            }
            updateFade();
        }
        if (event == 2) {
            short coord = getSpriteCoord(13, 33, 15);
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                processTiles(13, true, 0, 0);
                if (phase3 != 0)
                    processTiles(13, false, 0, 0);
                BaseCanvas.setGraphics(null);
            }
            int shake = getShake();
            if (phase3 == 0) {
                drawBackground(BaseCanvas.currentGraphics);
                processTiles(13, false, shake, 0);
                if (cellOpen[cursorCol3] && !busy2) {
                    // The caption slot is the value read from cell 32 plus cursorCol3, so each
                    // selector value shows its own string: base 400 with cursorCol3 2 gives slot
                    // 402.
                    int index = getSpriteCoord(13, 32, 16) + cursorCol3;
                    // Wrapped to 120 pixels, then an icon and the text are drawn centred
                    // horizontally at y 120 with anchor 3.
                    caption = sprites[4].wrap(BaseCanvas.getSlotString(index), 120);
                    sprites[4].setText(caption);
                    drawIcon(BaseCanvas.getScreenWidth() >> 1, 120, 5);
                    sprites[fontIndex].draw(BaseCanvas.currentGraphics, caption, BaseCanvas.getScreenWidth() >> 1, 120, 3);
                }
                if (coord == 1)
                    drawCellOffset(13, 33, 0, 0);
            }
        }
    }

    /**
     * Syncs both selectors' cells with cellOpen: a locked entry sets the lock flag (8 or 22) and
     * field 17 to 1, an open one clears them and gives field 16 the value 170 plus the entry
     * index.
     */
    private static void refreshLevelCells() {
        if (!cellOpen[cursorCol3]) {
            setFlag10(13, 8, true);
            setTile(13, 15, 17, 1);
        } else {
            setFlag10(13, 8, false);
            setTile(13, 15, 17, 0);
            setFlag10(13, 4 + cursorCol3, true);
            // 170 + cursorCol3 gives each entry its own value, e.g. entry 3 gets 173.
            setTile(13, 11 + cursorCol3, 16, 170 + cursorCol3);
        }
        if (!cellOpen[cursorRow3]) {
            setFlag10(13, 22, true);
            setTile(13, 29, 17, 1);
        } else {
            setFlag10(13, 22, false);
            setTile(13, 29, 17, 0);
            setFlag10(13, 18 + cursorRow3, true);
            setTile(13, 25 + cursorRow3, 16, 170 + cursorRow3);
        }
        // Without flagP the marker and tile 8 updates below are skipped.
        if (!flagP)
            return;
        // Same test as the confirm condition, so field 15 on tile 8 is 1 exactly when confirm
        // would open the menu.
        if (cellOpen[cursorCol3] && cellOpen[cursorRow3] && ((cursorCol3 != lastHeartbeat) || (cursorRow3 != prevRow))) {
            setMarkers(0, 1);
            setTile(7, cursorY, 15, 1);
            setTile(8, cursorX2, 15, 1);
        } else {
            setTile(7, cursorY, 15, 1);
            setTile(8, cursorX2, 15, 0);
        }
        if (!flagP)
        setMarkers(-1, 1);
    }

    /**
     * Chooses the exit target from canPlay, 15 when set and 23 otherwise, with the same transition
     * values as every other exit.
     */
    private static void selectNextState() {
    if (canPlay) {
        cursorCol = 15;
        transitionType = 4;
        direction2 = -1;
    } else {
        cursorCol = 23;
        transitionType = 4;
        direction2 = -1;
    }
    }

    private static void updateTierSelect(int event) {
        if (event == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            restoreTiles(14);
            lastTimeMs = totalSum();
            // Both copies start from cursorSlot, so confirm stays inactive until clearCount is
            // moved off the entry value.
            clearCount = cursorSlot;
            lobbyState = cursorSlot;
            // 300 ms before the intro hint appears.
            bonusTimer6 = 300;
            setFlag10(14, 4 + clearCount, true);
            setTile(14, 11, 16, 175 + clearCount);
            setTile(14, 11, 17, 1);
             // Value 0 hides the second cell by setting its field 17 to 0; values 1 to 3 each set
             // its field 16 to a fixed value and show it.
             if (clearCount > 0) {
                if (clearCount == 1)
                    setTile(14, 12, 16, 488);
                else if (clearCount == 2)
                    setTile(14, 12, 16, 486);
                else if (clearCount == 3)
                    setTile(14, 12, 16, 487);
                setTile(14, 12, 17, 1);
            } else
                setTile(14, 12, 17, 0);
            // While the intro is pending, field 25 of every tile found with findSpecialTiles(14,
            // 312) is set to 0; dismissing the intro sets them back to 1.
            if (!firstFrame) {
                short[] specials = findSpecialTiles(14, 312);
                for (int i = 0; i < specials.length; i++)
                    setTile(14, specials[i], 25, 0);
            }
            setTile(14, 14, 25, 0);
            actionPending = false;
            refreshTierCells();
            setMarkers(0, 1);
        }
        if (event == 3)
            firstFrame = true;
        if (event == 1) {
            if (phase3 == 0) {
                // Accepting stores clearCount in cursorSlot and saves while requesting target 23;
                // a refusal with hasShield only redraws the tier cells.
                if (advancePending) {
                    if (actionPending) {
                        advancePending = false;
                        if (animRunning) {
                            cursorCol = 23;
                            transitionType = 4;
                            direction2 = -1;
                            cursorSlot = clearCount;
                            saveGame();
                        } else if (hasShield)
                            refreshTierCells();
                        actionPending = false;
                        animRunning = false;
                        hasShield = false;
                    }
                }
                updateTiles(14);
                // Bucket 1 is updated every update but drawn only once the intro is gone or while
                // its timer has not run out.
                Sprite.updateBucket(1);
                int key = findFreeKeySlot();
                setTile(14, 9, 20, 0);
                setTile(14, 10, 20, 0);
                // Back needs the intro dismissed and no confirm menu pending, and restores the
                // entry value before leaving.
                if ((key == 19) && !busy2 && !actionPending && firstFrame) {
                    clearCount = lobbyState;
                    cursorCol = 23;
                    transitionType = 4;
                    direction2 = -1;
                    playSound(49, 1, false, false);
                } else if (((key == 18) || (key == 5) || (key == 11)) && !busy2 && !actionPending && flagsM[clearCount] && (clearCount != lobbyState)) {
                    // Reached only when the new value is unlocked in flagsM and differs from the
                    // entry value.
                    advancePending = false;
                    delayTicks = 200L;
                    openMenuFull(630, 1, true, false, 80, -1, -1);
                    busy2 = true;
                    actionPending = true;
                }
                if (firstFrame) {
                    // Keys 4 and 12 raise the value and 3 and 10 lower it, wrapping within 0 to 3,
                    // e.g. 3 raised gives 0.
                    if ((key == 4) || (key == 12)) {
                        setTile(14, 10, 20, 1);
                        // Clears the old value's flag; refreshTierCells below sets the new one if
                        // it is unlocked.
                        setFlag10(14, 4 + clearCount, false);
                        clearCount++;
                        if (clearCount >= 4)
                            clearCount = 0;
                        playSound(47, 1, false, false);
                    } else if ((key == 3) || (key == 10)) {
                        setTile(14, 9, 20, 1);
                        setFlag10(14, 4 + clearCount, false);
                        clearCount--;
                        if (clearCount < 0)
                            clearCount = 3;
                        playSound(47, 1, false, false);
                    }
                    refreshTierCells();
                }
                // The timer runs only while the intro is up, so it stops once confirm dismisses
                // it.
                if (!firstFrame)
                    bonusTimer6 -= BaseCanvas.elapsedMillis;
                // The first confirm only dismisses the intro; because firstFrame is false, the
                // arrow and back handling above did not run this update.
                if (((key == 18) || (key == 5) || (key == 11)) && !firstFrame) {
                    setCellFrame(14, 14, 0);
                    firstFrame = true;
                    refreshTierCells();
                    short[] specials = findSpecialTiles(14, 312);
                    for (int i = 0; i < specials.length; i++)
                        setTile(14, specials[i], 25, 1);
                    setTile(14, 14, 25, 0);
                    playSound(48, 1, false, false);
                }
            }
            updateFade();
        }
        if (event == 2) {
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                processTiles(14, true, 0, 0);
                if (phase3 != 0)
                    processTiles(14, false, 0, 0);
                BaseCanvas.setGraphics(null);
            }
            int shake = getShake();
            if (phase3 == 0) {
                drawBackground(BaseCanvas.currentGraphics);
                processTiles(14, false, shake, 0);
                // After 300 ms without a dismissal the hint cell and frame 0 of sprite 35 are
                // drawn instead of bucket 1.
                if (!firstFrame && (bonusTimer6 <= 0)) {
                    setCellFrame(14, 14, 1);
                    drawCellOffset(14, 14, 0, 0);
                    sprites[35].drawFrame(BaseCanvas.currentGraphics, 0, getSpriteCoord(8, 1, 2), getSpriteCoord(8, 1, 3), 0, 0, 0);
                } else {
                    Sprite.drawBucket(1);
                }
            }
        }
    }

    private static void refreshTierCells() {
        // An unlocked value clears lock flag 8 and sets its own flag at 4 + clearCount; a locked
        // one sets flag 8 and frame 1 on tile cursorY of layout 7.
        if (flagsM[clearCount]) {
            setFlag10(14, 8, false);
            setFlag10(14, 4 + clearCount, true);
        } else {
            setFlag10(14, 8, true);
            setCellFrame(7, cursorY, 1);
        }
        setTile(14, 11, 16, 175 + clearCount);
        setTile(14, 11, 17, 1);
        if (clearCount > 0) {
            if (clearCount == 1)
                setTile(14, 12, 16, 488);
            else if (clearCount == 2)
                setTile(14, 12, 16, 486);
            else if (clearCount == 3)
                setTile(14, 12, 16, 487);
            setTile(14, 12, 17, 1);
        } else
            setTile(14, 12, 17, 0);
        setTile(14, 11, 16, 175 + clearCount);
        // -1 in cursorX2 means no tile to update; otherwise field 15 on that tile is 1 only when
        // confirm would open the menu.
        if (cursorX2 != -1)
            if (flagsM[clearCount] && (clearCount != lobbyState)) {
                setTile(8, cursorX2, 6, 8);
                setTile(8, cursorX2, 7, 8);
                setTile(8, cursorX2, 15, 1);
            } else
                setTile(8, cursorX2, 15, 0);
        setTile(7, cursorY, 6, 17);
        setTile(7, cursorY, 7, 18);
    }

    private static void updateOptions(int event) {
        if (event == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            // Set to 1 only here.
            cursorMode = 1;
            restoreTiles(15);
            // bonusDone chooses the first setMarkers argument, 0 once the intro has been dismissed
            // and -1 before.
            if (bonusDone)
                setMarkers(0, -1);
            else
                setMarkers(-1, -1);
            lastTimeMs = totalSum();
            // Brings a stored idleTime back within 0 to 17 before it is used to index achieved.
            idleTime = wrapIndex(idleTime, 0, 17);
            bonusTimer6 = 300;
            // Runs before the paint reads achieved.
            checkAchievements();
            if (!bonusDone) {
                short[] specials = findSpecialTiles(15, 312);
                for (int i = 0; i < specials.length; i++)
                    setTile(15, specials[i], 25, 0);
                setTile(15, 24, 25, 1);
            }
        }
        if (event == 3)
            bonusDone = true;
        if (event == 1) {
            if (phase3 == 0) {
                updateTiles(15);
                int key = findFreeKeySlot();
                setTile(15, 3, 20, 0);
                setTile(15, 4, 20, 0);
                // Back works only after the intro has been dismissed.
                if ((key == 19) && bonusDone) {
                    cursorCol = 23;
                    transitionType = 4;
                    direction2 = -1;
                    playSound(49, 1, false, false);
                }
                if (bonusDone) {
                    // Each press moves the first visible row by one with wrap-around, sets field
                    // 20 on the pressed arrow tile and shows the cell on the other side.
                    if ((key == 2) || (key == 14)) {
                        setTile(15, 4, 20, 1);
                        idleTime++;
                        idleTime = wrapIndex(idleTime, 0, 17);
                        setCellVisible(15, 3, true);
                        playSound(47, 1, false, false);
                    } else if ((key == 1) || (key == 8)) {
                        setTile(15, 3, 20, 1);
                        idleTime--;
                        idleTime = wrapIndex(idleTime, 0, 17);
                        setCellVisible(15, 4, true);
                        playSound(47, 1, false, false);
                    }
                }
                // The timer runs only while the intro is up.
                if (!bonusDone)
                    bonusTimer6 -= BaseCanvas.elapsedMillis;
                // The first confirm dismisses the intro, restores field 25 on the special tiles
                // and hides tile 24.
                if (((key == 18) || (key == 5) || (key == 11)) && !bonusDone) {
                    setCellFrame(15, 24, 0);
                    bonusDone = true;
                    setMarkers(0, -1);
                    short[] specials = findSpecialTiles(15, 312);
                    for (int i = 0; i < specials.length; i++)
                        setTile(15, specials[i], 25, 1);
                    setTile(15, 24, 25, 0);
                    playSound(48, 1, false, false);
                }
            }
            updateFade();
        }
        if (event == 2) {
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                processTiles(15, true, 0, 0);
                if (phase3 != 0)
                    processTiles(15, false, 0, 0);
                BaseCanvas.setGraphics(null);
            }
            int shake = getShake();
            if (phase3 == 0) {
                drawBackground(BaseCanvas.currentGraphics);
                processTiles(15, false, shake, 0);
                // Three rows show values idleTime, idleTime+1 and idleTime+2, each wrapped, so
                // with idleTime at the top the rows wrap back to the start.
                for (int i = 0; i < 3; i++) {
                    // Every row is drawn with the same shake offset as the tile layer.
                    int tileValue = wrapIndex(idleTime + i, 0, 17);
                    if (achieved[tileValue]) {
                        drawCell(15, i + 5, false, shake, 0);
                        // Two strings per value, from bases 293 and 318 plus an offset that grows
                        // by group: value 0 uses 293 and 318, value 2 uses 296 and 321, value 4
                        // uses 301 and 326, value 9 uses 307 and 332, value 14 uses 313 and 338.
                        if (tileValue == 0) {
                            // For achieved rows, values 0 to 3 put their text on cells i+8 and
                            // i+11, while higher values use cells i+17 and i+20.
                            drawTextAt(BaseCanvas.getSlotString(293), 15, i + 8, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(318), 15, i + 11, shake, 0);
                        } else if ((tileValue > 0) && (tileValue < 4)) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 294), 15, i + 8, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 319), 15, i + 11, shake, 0);
                        } else if ((tileValue >= 4) && (tileValue < 9)) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 297), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 322), 15, i + 20, shake, 0);
                        } else if ((tileValue >= 9) && (tileValue < 14)) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 298), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 323), 15, i + 20, shake, 0);
                        } else if (tileValue >= 14) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 299), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 324), 15, i + 20, shake, 0);
                        }
                    } else {
                        // Rows not yet achieved use cell i+14 and always put their text on cells
                        // i+17 and i+20, with the same string numbering as above.
                        drawCell(15, i + 14, false, shake, 0);
                        if (tileValue == 0) {
                            drawTextAt(BaseCanvas.getSlotString(293), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(318), 15, i + 20, shake, 0);
                        } else if ((tileValue > 0) && (tileValue < 4)) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 294), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 319), 15, i + 20, shake, 0);
                        } else if ((tileValue >= 4) && (tileValue < 9)) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 297), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 322), 15, i + 20, shake, 0);
                        } else if ((tileValue >= 9) && (tileValue < 14)) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 298), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 323), 15, i + 20, shake, 0);
                        } else if (tileValue >= 14) {
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 299), 15, i + 17, shake, 0);
                            drawTextAt(BaseCanvas.getSlotString(tileValue + 324), 15, i + 20, shake, 0);
                        }
                    }
                }
                // After 300 ms without a dismissal the hint cell and frame 0 of sprite 35 are
                // drawn over the list.
                if (!bonusDone && (bonusTimer6 <= 0)) {
                    setCellFrame(15, 24, 1);
                    drawCellOffset(15, 24, 0, 0);
                    sprites[35].drawFrame(BaseCanvas.currentGraphics, 0, getSpriteCoord(8, 1, 2), getSpriteCoord(8, 1, 3), 0, 0, 0);
                }
            }
        }
    }

    /**
     * Screen built on Hud: setup pauses SoundEngine and sets the label from slot 32, update maps a
     * key to a HUD id, and paint and events 4 and 5 go to Hud.
     */
    private static void updateSoundMenu(int event) {
        if (event == 0) {
            for (int i = 0; i < 1; i++)
                SoundEngine.pause();
            setMarkers(-1, -1);
            Hud.setLabel(BaseCanvas.getSlotString(32), 0);
        }
        // SoundEngine.resume is called once for each of altColor and dirty that is set, so twice
        // when both are.
        if (event == 3) {
            if (altColor) {
                for (int i = 0; i < 1; i++)
                    SoundEngine.resume();
            }
            if (dirty)
                SoundEngine.resume();
        }
        if (event == 1) {
            int key = findFreeKeySlot();
            // Stays 0 when the key matches no case, so Hud.isActive(0) is asked on updates without
            // a mapped key.
            int i = 0;
            switch (key) {
                case 18:
                case 5:
                case 11:
                    i = 25;
                    break;
                case 19:
                    i = 26;
                    break;
                case 1:
                case 8:
                    i = 21;
                    break;
                case 2:
                case 14:
                    i = 32;
                    break;
                case 3:
                case 10:
                    i = 23;
                    break;
                case 4:
                case 12:
                    i = 24;
                    break;
            }
            // handleEvent2(6) runs only when the HUD reports the mapped id as active.
            if (Hud.isActive(i))
                handleEvent2(6);
        }
        if (event == 2) {
            Hud.draw(BaseCanvas.currentGraphics);
        }
        // Events 4 and 5 both just advance the HUD.
        if (event == 4)
            Hud.tick();
        if (event == 5)
            Hud.tick();
    }

    /**
     * Empties the three rows of Sequence.keys and Sequence.handles, releasing each non-null handle
     * with the values unpacked from its key.
     */
    private static void releaseTiles() {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < Sequence.keys[row].length; col++) {
                // a key holds an id above bit 10 and an index in the low 10 bits
                short packed = Sequence.keys[row][col];
                // The key is copied before it is reset to -1, so the release still receives the
                // old value; a slot with a null handle is only reset.
                Sequence.keys[row][col] = -1;
                if (Sequence.handles[row][col] != null) {
                    // Example: packed 3077 gives 3077 >> 10 = 3 and 3077 & 0x3FF = 5; >> keeps the
                    // sign, so a key of -1 unpacks to -1 and 1023.
                    Sequence.handles[row][col].release(packed >> 10, packed & 0x3FF);
                    Sequence.handles[row][col] = null;
                }
            }
        }
    }

    // the event is dropped once the queue is full
    private static void enqueueEvent(Sprite2 sprite)
    {
        // queueSize2 is raised before the store, so it is the index of the newest entry and the
        // highest index written is lastGameTime - 1; with lastGameTime 5 and queueSize2 at 3 the
        // sprite goes to index 4 and the next call drops its sprite.
        if (queueSize2 < lastGameTime - 1)
        {
            queueSize2++;
            eventQueue[queueSize2] = sprite;
        }
    }

}
