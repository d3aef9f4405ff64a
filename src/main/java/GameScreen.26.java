/*
 * Runs two screens of the game canvas through runMenuScreen (tile layer 10) and runLevelScreen
 * (tile layer 11), each called with a phase code: 0 sets the screen up, 1 handles keys and timers
 * once per frame, 2 draws, 3 (menu only) stores the cursor, and 4 stops sounds and queues sound 0.
 * Both share static state: blockedMap marks open rows and slots, visitedCells and cellValues hold
 * per-slot progress, and currentRow carries the row picked on the menu to the level page. A screen
 * is left by setting cursorCol, transitionType and direction2 = -1 together.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {

    /**
     * Compared on menu entry with 4, 23, 30 and 32 to decide whether sound 0 is requeued and the
     * 1500 ms sound deadline restarted.
     */
    private static int prevScreen;

    private static boolean resumeOnReturn = false;

    private static boolean mainInitDone = false;

    private static boolean layoutReady = false;

    private static String[] textTable;

    private static int cursorRow;

    private static int cursorCol;

    private static int animFrameC;

    private static int animFrameD;

    private static int frameDelay2;

    private static int frameOffset;

    private static int frameLength;

    private static int animStart;

    private static int animEnd;

    private static int readPos;

    private static int writePos;

    public static int selectedLevel;

    public static int mode;

    private static byte[] levelData;

    private static int rightMarker;

    private static int leftMarker;

    private static int[] savedSelections;

    private static int selectedIndex;

    private static int transitionType;

    /**
     * Set when the level page opens a menu for a row with slots 0–8 done; goMainMenu only cancels
     * a running animation while this and animRunning are both true.
     */
    private static boolean busy2;

    private static boolean animating;

    private static Graphics graphics;

    private static byte[] resourceData;

    static boolean needsRedraw;

    static long elapsedMs;

    private static Asset currentAsset;

    public static int backgroundIndex;

    private static int[] valueTable;

    private static int[] indexTable;

    private static byte[] byteBuffer;

    private static byte[] dataBytes;

    private static short[] shortBuffer;

    public static int activeLayer;

    private static int aimTicks;

    private static int gravity;

    private static int spacing;

    private static int clientTimeOffset;

    public static int tickCount;

    private static short[][][] spriteCoordTable;

    private static int lastRow;

    private static int currentRow;

    /**
     * Indexed [row][slot]; drawSlotMarkers draws this many numbered marker frames for a visited
     * slot, and the row's length bounds its loop.
     */
    private static int[][] cellValues;

    private static int bestScore4;

    private static int lastTimeMs;

    /**
     * Indexed [row][slot]; a true entry selects cell 32+slot instead of 22+slot in drawLevelSlots
     * and enables the slot's markers.
     */
    private static boolean[][] visitedCells;

    /**
     * Indexed [row][slot]; a false entry is what the code treats as locked: it is masked, skipped
     * by navigation and found by findFirstLockedSlot, and column 0 of rows 0 and 2–4 gates the
     * menu entries.
     */
    private static boolean[][] blockedMap;

    private static boolean flagO;

    private static boolean flagP;

    private static int[] cellOffsets;

    private static boolean animRunning;

    /**
     * Scratch array filled by getTileBounds; only elements 0 and 1, read as x and y, are used, and
     * every slot overwrites them.
     */
    private static int[] barRect;

    private static boolean levelLoaded2;

    public static Sequence[] sprites;

    private static long delayTicks;

    private static int direction2;

    /**
     * Set on entry to either screen so the next draw pass repaints the static tiles into graphics
     * exactly once.
     */
    private static boolean needsRedraw2;

    /**
     * Cancels a running animation begun while busy2 was set, marking it to resume, then resets the
     * menu cursor and savedSelections[2] and passes event 7 to handleEvent2.
     */
    private static void goMainMenu() {
        if (busy2 && animRunning) {
            animRunning = false;
            animating = false;
            resumeOnReturn = true;
            transitionType = 0;
        }

        selectedIndex = 0;
        levelLoaded2 = true;
        savedSelections[2] = 0;
        handleEvent2(7);
    }



    // ===== 等级选关页面 =====
    private static int highScoreSlot;

    /**
     * Which page arrow holds the level-page cursor: 1 the forward arrow on the first page, -1 the
     * back arrow on the second, 0 a level slot.
     */
    private static int direction;

    /**
     * While false, confirm keys do not pick a level; cleared when the menu for a row with slots
     * 0–8 done opens, and set again by the next confirm press.
     */
    private static boolean bonusAutoTimer;

    private static boolean backPressed = false;

    /**
     * 关卡选择页面
     */
    private static void runLevelScreen(final int constId) {
        // Phase 0 starts the page at the first scroll position with the cursor on slot 0 and
        // counts the visit in entryCount; phase3 = 1 keeps input off until it becomes 0.
        if (constId == 0) {
            direction = 0;
            bonusAutoTimer = true;
            entryCount++;
            phase3 = 1;
            delayTicks = 0;
            needsRedraw2 = true;
            restoreTiles(11);
            if (!isSoundPlaying()) {
                isLocalPlayer = true;
            }

            if (flagO) {
                setMarkers(0, 1);
            } else {
                setMarkers(-1, -1);
            }

            highScoreSlot = 0;
            lastScore = -1;
            lastRank = -1;
            // lastTimeMs is drawn in the header as sum/30; a row sum of 12 shows as 12/30.
            lastTimeMs = rowSum(currentRow);
            isFirstRun = false;
            runCount = 0;
            bonusTimer6 = 300;
            direction2 = 1;
            timeWarning = 0;
            timeRemaining = 0;
            enemyScaleLevel = 0;
            resetGateTimers(11, 0, 0);
            isHardMode = false;
            // Runs before saveGame so that an unlock of slot 9 earned by the current sum is stored
            // with it.
            unlockBonusLevel(currentRow);
            // Clearing lastRow keeps the menu from showing its result panel on the next entry.
            lastRow = -1;
            saveGame();

            // Until flagO is set, isCoopMode stays true and blocks slot navigation, leaving only
            // the confirm handling further down that sets flagO.
            if (flagO) {
                isCoopMode = false;
            } else {
                isCoopMode = true;
            }
        }

        if (constId == 1) {
            // n is this frame's key code; codes are tested in pairs (2/14, 1/8, 3/10, 4/12), with
            // 18, 5 and 11 acting as confirm and 19 as back.
            int n = findFreeKeySlot();
            // Packs the cursor as slot*100 + direction so one compare detects any move; slot 3
            // gives 300, and the forward arrow (slot -1, direction 1) gives -99.
            selectedIndex_4 = highScoreSlot * 100 + direction;

            long l2;
            // Once more than 1000 ms have passed since serverTime, and only if entry found no
            // sound playing, sound 0 is queued once if not loaded; serverTime is refreshed at each
            // such check.
            if ((l2 = System.currentTimeMillis()) - serverTime > 1000L && isLocalPlayer) {
                if (!isSoundLoaded(0)) {
                    queueSound(0, 1);
                    isLocalPlayer = false;
                }
                serverTime = l2;
            }

            // On the first frame with input enabled, if slots 0–8 are open, slot 9 is locked and
            // slot 8 is visited, a menu opens (685, or 88 for row 4) and level picking waits for
            // bonusAutoTimer.
            if (phase3 == 0 && !isHardMode) {
                isHardMode = true;
                if (findFirstLockedSlot() == 9 && visitedCells[currentRow][8]) {
                    if (currentRow != 4) {
                        openMenuAt(685, 1, true, true, 80);
                    } else {
                        openMenuAt(88, 1, true, true, 80);
                    }

                    bonusAutoTimer = false;
                    busy2 = true;
                }
            } else if (flagO && lastScore == -1 && timeRemaining != timeWarning) {
                if (timeWarning > timeRemaining) {
                    timeRemaining = timeRemaining + BaseCanvas.elapsedMillis;
                    if (timeRemaining >= timeWarning) {
                        timeRemaining = timeWarning;
                        resetTimers(11);
                    }
                } else {
                    timeRemaining = timeRemaining - BaseCanvas.elapsedMillis;
                    if (timeRemaining <= timeWarning) {
                        timeRemaining = timeWarning;
                        resetTimers(11);
                    }
                }
            } else {
                // Slots 0–5 sit on the first page (timeWarning 0) and 6–9 on the second
                // (timeWarning 500); the key handling below keeps highScoreSlot inside the current
                // page and moves only onto open slots.
                if (phase3 == 0) {
                    if ((n == 2 || n == 14) && !isCoopMode) {
                        // From the forward arrow this key scrolls to the second page and places
                        // the cursor on its back arrow.
                        if (direction == 1) {
                            timeWarning += 500;
                            highScoreSlot = -1;
                            direction = -1;
                        } else if (direction == -1 && blockedMap[currentRow][6]) {
                            direction = 0;
                            highScoreSlot = 6;
                        } else if (highScoreSlot != 4 && highScoreSlot != 5 && (highScoreSlot >= 4 || blockedMap[currentRow][highScoreSlot + 2]) || timeWarning != 0) {
                            if (highScoreSlot >= 0 && highScoreSlot != 4 && highScoreSlot != 5 && highScoreSlot < 8 && direction == 0
                                    && blockedMap[currentRow][highScoreSlot + 2]) {
                                highScoreSlot += 2;
                            }
                        } else {
                            direction = 1;
                            highScoreSlot = -1;
                        }

                        // A changed packed cursor plays sound 47 and is stored, so holding still
                        // stays silent.
                        if (selectedIndex_4 != highScoreSlot * 100 + direction) {
                            playSfx(47);
                            selectedIndex_4 = highScoreSlot * 100 + direction;
                        }
                    }

                    // The opposite key: from the back arrow it scrolls back onto the forward
                    // arrow; from the forward arrow it returns to slot 4, else 2, else 0,
                    // whichever is open first.
                    if ((n == 1 || n == 8) && !isCoopMode) {
                        if (direction == -1) {
                            timeWarning -= 500;
                            highScoreSlot = -1;
                            direction = 1;
                        } else if (direction == 1) {
                            direction = 0;

                            if (blockedMap[currentRow][4]) {
                                highScoreSlot = 4;
                            } else if (blockedMap[currentRow][2]) {
                                highScoreSlot = 2;
                            } else {
                                highScoreSlot = 0;
                            }
                        } else if ((highScoreSlot != 6 && highScoreSlot != 7) || timeWarning != 500) {
                            if (highScoreSlot > 1) {
                                highScoreSlot -= 2;
                            }
                        } else {
                            direction = -1;
                            highScoreSlot = 0;
                        }

                        if (selectedIndex_4 != highScoreSlot * 100 + direction) {
                            playSfx(47);
                            selectedIndex_4 = highScoreSlot * 100 + direction;
                        }
                    }

                    // Single sideways steps keep to slots 0–5 on the first page and 6–9 on the
                    // second, and only apply while no arrow is selected and the target slot is
                    // open.
                    if ((n == 3 || n == 10) && ((timeWarning == 500 && highScoreSlot > 6) || (timeWarning == 0 && highScoreSlot > 0))
                            && blockedMap[currentRow][highScoreSlot - 1] && !isCoopMode && direction != 1 && direction != -1) {
                        highScoreSlot--;
                        if (selectedIndex_4 != highScoreSlot * 100 + direction) {
                            playSfx(47);
                            selectedIndex_4 = highScoreSlot * 100 + direction;
                        }
                    }

                    if ((n == 4 || n == 12) && ((timeWarning == 500 && highScoreSlot < 9) || (timeWarning == 0 && highScoreSlot < 5 && highScoreSlot < 5))
                            && blockedMap[currentRow][highScoreSlot + 1] && !isCoopMode && direction != 1 && direction != -1) {
                        highScoreSlot++;
                    }

                    if (selectedIndex_4 != highScoreSlot * 100 + direction) {
                        playSfx(47);
                        selectedIndex_4 = highScoreSlot * 100 + direction;
                    }

                    // Confirm on an arrow scrolls the page and flips which arrow is selected. On a
                    // slot, provided flagO and bonusAutoTimer are set, it records the slot in
                    // lastRank and selectedLevel and starts a type-1 transition.
                    if (n == 18 || n == 5 || n == 11) {
                        if (direction == 1 || direction == -1) {
                            if (direction == 1) {
                                timeWarning += 500;
                                direction = -1;
                            } else {
                                timeWarning -= 500;
                                direction = 1;
                            }
                        } else {
                            if (flagO && bonusAutoTimer) {
                                lastRank = selectedLevel = highScoreSlot;
                                transitionType = 1;
                                cursorRow = 12;
                                cursorCol = 4;
                                animFrameC = 3;
                                animFrameD = 13;
                                playSfx(48);
                                direction2 = -1;
                                playSfx(48);
                            }
                        }
                    }

                    // Once a level is picked, property 19 of its cells 22+slot and 32+slot is set
                    // to 1 on every update frame.
                    try {
                        if (lastRank != -1) {
                            setTile(11, 22 + lastRank, 19, 1);
                            setTile(11, 32 + lastRank, 19, 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        new StringBuffer().append("m_selectLevel = ").append(highScoreSlot);
                    }

                    if ((n = findFreeKeySlot()) != 18 && n != 5 && n != 11 && n == 19 && flagO) {
                        backPressed = true;
                        cursorCol = 15;
                        transitionType = 1;
                        direction2 = -1;
                        playSfx(49);
                    }

                    if (runCount > 0) {
                        runCount = runCount - BaseCanvas.elapsedMillis;
                    } else {
                        isFirstRun = false;
                    }
                    // Without flagO the 300 ms countdown runs; at 0 the draw phase shows the
                    // overlay with cell 44.
                    if (!flagO) {
                        bonusTimer6 = bonusTimer6 - BaseCanvas.elapsedMillis;
                    }

                    // A confirm before flagO is set makes it true, hides cell 44, releases
                    // navigation by clearing isCoopMode, and then calls clearKeys.
                    if ((n == 18 || n == 5 || n == 11) && !flagO) {
                        isCoopMode = false;
                        setTile(11, 44, 25, 0);
                        flagO = true;
                        setSelectionMarker(1);
                        BaseCanvas.clearKeys();
                        setMarkers(0, -1);
                    }

                    // Any confirm press re-enables level picking after the menu opened above
                    // cleared bonusAutoTimer.
                    if ((n == 18 || n == 5 || n == 11) && !bonusAutoTimer) {
                        bonusAutoTimer = true;
                    }
                }

            }
            // Layout runs on every update frame, even mid-scroll: slot positions follow
            // scrollOffset, and the getShake value is passed to resetGateTimers together with the
            // scroll.
            n = scrollOffset();
            drawLevelSlots(n);
            updateTiles(11);
            updateFade();
            enemyScaleLevel = getShake();
            resetGateTimers(11, enemyScaleLevel + n, 0);

            // Markers are shown only while no level is picked and navigation is enabled.
            if (lastScore == -1 && !isCoopMode) {
                if (flagO) {
                    setMarkers(0, 1);
                } else {
                    setMarkers(-1, 1);
                }
            } else {
                setMarkers(-1, -1);
            }
            updateSelectionArrows();
        }


        if (constId == 2) {
            // Draw phase: the static layer is painted into graphics once after entry at offset 0,
            // then the moving parts are overlaid each frame with the shake offset.
            int scrollOffset = scrollOffset();
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                drawTiles(11, true);
                if (phase3 != 0) {
                    processTiles(11, false, 0, 0);
                    drawLockedSlots();
                    drawItem(78 + currentRow, 11, 5, 0);
                    drawTextAt(new StringBuffer().append("").append(lastTimeMs).append("/").append(30).toString(), 11, 8, 0, 0);
                    drawSlotMarkers(scrollOffset);
                    drawBlank(0);
                }
                BaseCanvas.setGraphics(null);
            }

            if (phase3 == 0 || busy2 || transitionType == 2 || transitionType == 3) {
                drawBackground(BaseCanvas.currentGraphics);
                processTiles(11, false, enemyScaleLevel, 0);
                int n3;
                // Arrows are drawn only at a rest position (0 or 500). highScoreCount is set to 1
                // during a scroll and counts down per still frame, so an arrow first reappears on
                // the third still frame (1, then 0, then -1 draws).
                if (timeRemaining % 500 == 0) {
                    if (highScoreCount < 0) {
                        if (direction == 1) {
                            sprites[35].drawFrame(BaseCanvas.currentGraphics, 15, getSpriteCoord(11, 43, 2), getSpriteCoord(11, 43, 3), 0);
                        } else if (direction == -1) {
                            sprites[35].drawFrame(BaseCanvas.currentGraphics, 13, getSpriteCoord(11, 42, 2), getSpriteCoord(11, 42, 3), 0);
                        } else if (timeRemaining == 500) {
                            sprites[35].drawFrame(BaseCanvas.currentGraphics, 12, getSpriteCoord(11, 42, 2), getSpriteCoord(11, 42, 3), 0);
                        }
                    } else {
                        highScoreCount--;
                    }
                } else {
                    highScoreCount = 1;
                }
                drawLockedSlots();

                if (lastScore == -1) {
                    drawItem(78 + currentRow, 11, 5, enemyScaleLevel);
                }

                drawTextAt(new StringBuffer().append("").append(lastTimeMs).append("/").append(30).toString(), 11, 8, enemyScaleLevel, 0);
                drawSlotMarkers(enemyScaleLevel + scrollOffset);
                drawBlank(enemyScaleLevel);
                // Cursor frame 40 is placed at cell 32+slot, whose coordinates drawLevelSlots
                // refreshed in the update phase.
                n3 = getSpriteCoord(11, 32 + highScoreSlot, 2);
                int n2 = getSpriteCoord(11, 32 + highScoreSlot, 3);
                if (highScoreSlot != -1) {
                    sprites[14].drawFrame(BaseCanvas.currentGraphics, 40, n3, n2, 0);
                }

                // After the 300 ms countdown on a visit without flagO, cell 44 and sprite 35 are
                // drawn over a 0xFF2C84FC fill. Sound 23 plays only on the frame cell 44 turns
                // visible, because property 25 is set to 1 right after the check.
                if (!flagO && bonusTimer6 <= 0) {
                    fillBackground(0xFF2C84FC);
                    if (getSpriteCoord(11, 44, 25) == 0) {
                        playSfx(23);
                    }
                    setSelectionMarker(0);
                    setTile(11, 44, 25, 1);
                    drawCellOffset(11, 44, 0, 0);

                    sprites[35].drawAnimFrame(BaseCanvas.currentGraphics, 0, getSpriteCoord(8, 1, 2), getSpriteCoord(8, 1, 3), 0, 0, 0);

                }
            }
        }

        if (constId == 4) {
            stopSounds();
            queueSound(0, 1);
        }
    }

    /** 查找第一个未解锁的关卡槽位 */
    private static int findFirstLockedSlot() {
        // Scans slots 0–9 of the current row and returns the first with a false blockedMap entry,
        // or -1 when all ten are open; open 0–8 with 9 closed gives 9.
        int n = -1;

        for (int i = 0; i < 10 && n == -1; i++) {
            if (!blockedMap[currentRow][i]) {
                n = i;
            }
        }
        return n;
    }

    private static int scrollOffset() {
        // Maps scroll time to pixels: 0 gives 0, 250 gives -80 and 500 gives -160, so one page is
        // 160 pixels wide; integer division truncates toward zero.
        return -(timeRemaining * 160 / 500);
    }


    /** 绘制被锁定遮罩的关卡槽位 */
    private static void drawLockedSlots() {
        // Slots with a false blockedMap entry get mask frame 41+slot at cell 22+slot's position,
        // so the mask tracks the scroll.
        for (int i = 0; i < 10; i++) {
            if (!blockedMap[currentRow][i]) {
                int x = getSpriteCoord(11, i + 22, 2);
                int y = getSpriteCoord(11, i + 22, 3);
                sprites[14].drawFrame(BaseCanvas.currentGraphics, i + 41, x, y, 0);
            }
        }
    }

    /**
     * Copies each slot's x and y, taken from tile 12+slot at scroll offset n, into cells 22+slot
     * and 32+slot. It then passes true to setFlag10 for cell 32+slot on visited slots and for cell
     * 22+slot on the rest; the draw phase reads these coordinates.
     */
    private static void drawLevelSlots(int n) {
        for (int i = 0; i < 10; i++) {
            getTileBounds(11, i + 12, 0, n, barRect);
            setTile(11, i + 22, 2, barRect[0]);
            setTile(11, i + 22, 3, barRect[1]);

            setTile(11, i + 32, 2, barRect[0]);
            setTile(11, i + 32, 3, barRect[1]);

            if (visitedCells[currentRow][i]) {
                setFlag10(11, i + 22, false);
                setFlag10(11, i + 32, true);
            } else {
                setFlag10(11, i + 22, true);
                setFlag10(11, i + 32, false);
            }
        }
    }

    /**
     * For each visited slot, draws frames 30–32 and then frames 1 through cellValues[row][slot] at
     * the slot's bounds; a value of 2 adds frames 1 and 2, and 0 adds none.
     */
    private static void drawSlotMarkers(final int n) {
        for (int i = 0; i < cellValues[currentRow].length; i++) {
            if (visitedCells[currentRow][i]) {
                final int n2 = cellValues[currentRow][i];
                getTileBounds(11, i + 12, 0, n, barRect);
                for (int j = 0; j < 3; j++) {
                    sprites[14].drawFrame(BaseCanvas.currentGraphics, j + 30, barRect[0], barRect[1], 0);
                }
                for (int k = 0; k < n2; k++) {
                    sprites[14].drawFrame(BaseCanvas.currentGraphics, k + 1, barRect[0], barRect[1], 0);
                }
            }
        }
    }

    private static void drawBlank(final int n) {
    }

    /**
     * Opens slot 9 of row n when slot 8 is open and visited and the row sum reaches a threshold
     * from getSpriteCoord(0x3F, 0x1A, 5), lowered by 5 except on row 4. A lookup of 25 needs 25 on
     * row 4 and 20 elsewhere; slot 9 is never closed here.
     */
    private static void unlockBonusLevel(final int n) {
        if (blockedMap[n][8] && visitedCells[n][8]) {
            if (!blockedMap[n][9]) {
                final int rowSum2 = rowSum(n);
                int n2;
                if (n == 4) {
                    n2 = getSpriteCoord(0x3F, 0x1A, 5);
                } else {
                    n2 = getSpriteCoord(0x3F, 0x1A, 5) - 5;
                }

                if (rowSum2 >= n2) {
                    blockedMap[n][9] = true;
                }
            }
        }
    }




    /**
     * Writes property 25 of both arrow cells 42 and 43 together.
     */
    private static void setSelectionMarker(final int n) {
        setTile(11, 42, 25, n);
        setTile(11, 43, 25, n);
    }

    /**
     * Arrow cells are enabled only at rest: 43 on the first page, 42 on the second, and neither
     * mid-scroll.
     */
    private static void updateSelectionArrows() {
        if (timeRemaining == 0) {
            setCellEnabled(11, 43, true);
            setCellEnabled(11, 42, false);
        } else if (timeRemaining == 500) {
            setCellEnabled(11, 43, false);
            setCellEnabled(11, 42, true);
        } else {
            setCellEnabled(11, 43, false);
            setCellEnabled(11, 42, false);
        }
    }


    // ===== 主菜单画面 =====
    private static boolean canPlay;

    /**
     * Frame countdown that delays the level-page arrows after a scroll, as traced in the draw
     * phase.
     */
    private static int highScoreCount;

    private static int lastScore;

    private static int lastRank;

    private static boolean isFirstRun;

    private static int runCount;

    private static int selectedIndex_4;

    private static int entryCount;

    /**
     * Milliseconds left, starting from 800, before a chosen menu entry opens the level page.
     */
    private static int selectDelay;

    /**
     * Current level-page scroll position, from 0 to 500, moved toward timeWarning each frame.
     */
    private static int timeRemaining;

    /**
     * Target page of the level page: 0 for slots 0–5, 500 for slots 6–9.
     */
    private static int timeWarning;

    private static boolean isHardMode;

    private static int enemyScaleLevel;

    /**
     * While true, level-page navigation keys are ignored.
     */
    private static boolean isCoopMode;

    private static boolean isLocalPlayer;

    private static long serverTime;

    /**
     * A 300 ms countdown from entry that runs only before the first confirm (flagO or mainInitDone
     * unset); at 0 the overlay is drawn.
     */
    private static int bonusTimer6;

    /**
     * Menu row entry 0–3 whose property 20 is 1, or -1; the draw phase adds cell 4+retryCounter on
     * top.
     */
    private static int retryCounter;

    /**
     * True while the menu shows the result panel for lastRow; directional keys are ignored until a
     * confirm clears it.
     */
    private static boolean isReconnecting;

    private static long reconnectDeadline;

    private static boolean isServerAlive;

    /**
     * Set to 1 on entry to either screen; input handling and the per-frame overlay run only when
     * it is 0.
     */
    private static int phase3;


    private static void runMenuScreen(final int n) {
        // Phase 0: the sound deadline restarts on first open or when coming from screen 23 or 30,
        // and sound 0 is requeued if nothing plays on first open or when coming from screen 23,
        // 30, 32 or 4.
        if (n == 0) {
            backPressed = false;
            phase3 = 1;
            delayTicks = 0;
            needsRedraw2 = true;
            direction2 = 1;
            isFirstRun = false;
            runCount = 0;
            if (!isSoundLoaded(0) && prevScreen == 4) {
                queueSound(0, 1);
            }

            if (!mainInitDone || prevScreen == 23 || prevScreen == 30) {
                isServerAlive = true;
                reconnectDeadline = System.currentTimeMillis();
            }

            if (!mainInitDone || prevScreen == 23 || prevScreen == 30 || prevScreen == 32 || prevScreen == 4) {
                if (!isSoundPlaying()) {
                    queueSound(0, 1);
                }
            }

            restoreTiles(10);
            drawMenuItems();
            selectDelay = 0;
            bonusTimer6 = 300;
            lastTimeMs = totalSum();
            isReconnecting = false;
            if (!mainInitDone) {
                setTile(10, 4, 9, 0);
                setMarkers(-1, -1);
            } else {
                setMarkers(0, -1);
            }

            // A lastRow other than -1 means the menu opens right after a row: isReconnecting shows
            // the result panel, highlights are cleared and startMain runs.
            if (lastRow != -1) {
                isReconnecting = true;
                setMenuHighlights(0);
                setMarkers(-1, -1);
                startMain();
            }

            // The cursor returns to that row's entry as lastRow - 1, so row 3 gives entry 2;
            // otherwise it starts on entry 0.
            if (mainInitDone) {
                if (lastRow != -1) {
                    selectedIndex = lastRow - 1;
                } else {
                    selectedIndex = 0;
                }
            } else {
                selectedIndex = 0;
            }

            setTile(10, 16, 25, 0);
            retryCounter = -1;

            int n2;
            for (n2 = 0; n2 < 4; ++n2) {
                setTile(10, n2 + 4, 20, 2);
            }

            setTile(10, 13, 20, 2);
            setTile(10, 14, 20, 2);
            if (isReconnecting) {
                setTile(10, 17, 17, 0);
            }
        }

        // Phase 3 stores the menu cursor in savedSelections[6] and saves once if canPlay is set.
        if (n == 3) {
            savedSelections[6] = selectedIndex;
            if (canPlay) {
                canPlay = false;
                saveGame();
            }
        }

        if (n == 1) {
            // 1500 ms after the deadline was reset, sound 0 is queued if not loaded; isServerAlive
            // makes this check happen once.
            if (isServerAlive && System.currentTimeMillis() - reconnectDeadline > 1500L) {
                if (!isSoundLoaded(0)) {
                    queueSound(0, 1);
                }
                isServerAlive = false;
            }
            int n2 = findFreeKeySlot();
            // Before mainInitDone, and while the result panel is up, these directional codes
            // return at once, skipping layout and animation for that frame.
            if (!mainInitDone || isReconnecting) {
                if (n2 == 1 || n2 == 8 || n2 == 3 || n2 == 10) {
                    return;
                }
            }

            // Confirm closes the result panel, forgets lastRow and restores the highlights and
            // markers.
            if (isReconnecting) {
                if (n2 == 18 || n2 == 5 || n2 == 11) {
                    lastRow = -1;
                    isReconnecting = false;
                    setMenuHighlights(1);
                    setTile(10, 17, 17, 1);
                    setMarkers(0, 1);
                }
            } else if (selectDelay > 0 && selectedIndex < 4) {
                selectDelay = selectDelay - BaseCanvas.elapsedMillis;
                if (selectDelay <= 0) {
                    selectDelay = 0;
                    if (currentRow == -1) {
                        currentRow = 0;
                    } else {
                        currentRow = mode;
                        cursorCol = 8;
                        transitionType = 1;
                        direction2 = -1;
                    }
                }
            } else if (phase3 == 0) {
                // A confirm starts a row only when layer 10's active tile value is 2 to 6. Entry 0
                // maps to row 0 and entry k>0 to row k+1 (entry 2 to row 3), so row 1 is never
                // chosen here.
                int n3 = findActiveTileValue(10);
                retryCounter = -1;
                if (mainInitDone && (n2 == 18 || n2 == 5 || n2 == 11) && n3 >= 2 && n3 <= 6) {
                    selectDelay = 800;
                    if (selectedIndex == 0) {
                        mode = currentRow = selectedIndex;
                        retryCounter = selectedIndex;
                    } else {
                        mode = currentRow = selectedIndex + 1;
                        retryCounter = selectedIndex;
                    }
                }

                int i;
                // Finds the entry whose property 20 is 1 and sets property 15 to 0 on it and 1 on
                // the other open entries; entry 0 is gated by blockedMap[0][0], entries 1–3 by
                // blockedMap[entry+1][0].
                for (i = 0; i < 4; ++i) {
                    if (getSpriteCoord(10, i + 4, 20) == 1) {
                        retryCounter = i;
                    }

                    if (i > 0 && blockedMap[i + 1][0]) {
                        setTile(10, i + 4, 15, i != retryCounter ? 1 : 0);
                    } else if (blockedMap[0][0]) {
                        setTile(10, 4, 15, retryCounter != 0 ? 1 : 0);
                    }
                }

                // Cell 8 gets 78 plus the entry's row, the numbering drawItem(78 + currentRow)
                // uses on the level page; entry 2 gives 81.
                if (selectedIndex < 4) {
                    setTile(10, 8, 17, 1);
                    if (selectedIndex > 0) {
                        setTile(10, 8, 16, 78 + selectedIndex + 1);
                    } else {
                        setTile(10, 8, 16, 78 + selectedIndex);
                    }
                } else {
                    setTile(10, 8, 17, 0);
                }

                // Back (code 19) after mainInitDone starts a type-1 transition with cursorCol 4,
                // unless cell 16's property 25 is non-zero.
                if (n2 != 18 && n2 != 5 && n2 != 11 && n2 == 19 && mainInitDone) {
                    if (getSpriteCoord(10, 16, 25) == 0) {
                        cursorRow = 12;
                        cursorCol = 4;
                        animFrameC = 2;
                        animFrameD = 6;
                        transitionType = 1;
                        direction2 = -1;
                        playSfx(49);
                    }
                    playSfx(49);
                }

                // Codes 5 and 11 on entries 6 and 5 start type-4 transitions with cursorCol 30 and
                // 23; code 18 starts a type-1 transition with cursorCol 32 on any entry.
                if (mainInitDone) {
                    if ((n2 == 5 || n2 == 11) && selectedIndex == 6) {
                        cursorCol = 30;
                        transitionType = 4;
                        direction2 = -1;
                        playSfx(48);
                    } else if ((n2 == 5 || n2 == 11) && selectedIndex == 5) {
                        cursorCol = 23;
                        transitionType = 4;
                        direction2 = -1;
                        playSfx(48);
                    } else if (n2 == 18) {
                        cursorCol = 32;
                        transitionType = 1;
                        direction2 = -1;
                        playSfx(48);
                    }
                }

                if (runCount > 0) {
                    runCount = runCount - BaseCanvas.elapsedMillis;
                } else {
                    isFirstRun = false;
                }
                if (!mainInitDone) {
                    bonusTimer6 = bonusTimer6 - BaseCanvas.elapsedMillis;
                }

                // A confirm here sets mainInitDone, hides cell 16, and refreshes the entry frames
                // and highlights.
                if (n2 == 18 || n2 == 5 || n2 == 11 && !mainInitDone) {
                    setTile(10, 16, 25, 0);
                    setTile(10, 4, 9, 3);
                    mainInitDone = true;
                    setMenuHighlights(1);
                    drawMenuItems();
                    playSfx(48);
                    setMarkers(0, -1);
                }
            }

            // While a returning row's entry is not highlighted, cell 4's property 19 is reset to
            // 6400, the low end of the swing set below.
            if (lastRow != -1 && getSpriteCoord(10, 4 + lastRow - 1, 20) == 0) {
                setTile(10, 4, 19, 6400);
            }

            // Property 20 is 2 on the selected row entry and 0 on the others; cells 14, 13 and 15
            // get 1 when entries 4, 5 and 6 are selected.
            for (int n3 = 0; n3 < 4; ++n3) {
                if (selectedIndex > -1 && selectedIndex < 4 && selectedIndex == n3) {
                    setTile(10, 4 + selectedIndex, 20, 2);
                } else {
                    setTile(10, n3 + 4, 20, 0);
                }
            }

            setTile(10, 13, 20, 0);
            setTile(10, 14, 20, 0);
            setTile(10, 15, 20, 0);
            if (selectedIndex == 4) {
                setTile(10, 14, 20, 1);
            } else if (selectedIndex == 5) {
                setTile(10, 13, 20, 1);
            }

            if (selectedIndex == 6 && !isReconnecting) {
                setTile(10, 15, 20, 1);
            }

            // Left does nothing on entries 4 and 5; the other keys are checked as usual
            if ((n2 == 1 || n2 == 8) && selectedIndex != 4 && selectedIndex != 5) {
                if (selectedIndex == 0) {
                    selectedIndex = 5;
                } else if (selectedIndex == 2) {
                    selectedIndex = 6;
                } else if (selectedIndex == 1) {
                    selectedIndex = 0;
                } else if (selectedIndex == 3) {
                    selectedIndex = 2;
                }
            } else if (n2 == 3 || n2 == 10) {
                if (selectedIndex == 3) {
                    selectedIndex = 1;
                } else if (selectedIndex == 2) {
                    selectedIndex = 0;
                } else if (selectedIndex == 6) {
                    selectedIndex = 5;
                }
            } else if (n2 == 2 || n2 == 14) {
                if (selectedIndex == 0 && blockedMap[2][0]) {
                    selectedIndex = 1;
                } else if (selectedIndex == 5) {
                    selectedIndex = 0;
                } else if (selectedIndex == 6 && blockedMap[3][0]) {
                    selectedIndex = 2;
                } else if (selectedIndex == 6 && !blockedMap[3][0]) {
                    selectedIndex = 0;
                } else if (selectedIndex == 2 && blockedMap[4][0]) {
                    selectedIndex = 3;
                }
            } else if (n2 == 4 || n2 == 12) {
                if (selectedIndex == 5) {
                    selectedIndex = 6;
                } else if (selectedIndex == 0 && blockedMap[3][0]) {
                    selectedIndex = 2;
                } else if (selectedIndex == 1 && blockedMap[4][0]) {
                    selectedIndex = 3;
                }
            } else if ((n2 == 18 || n2 == 5 || n2 == 11) && selectedIndex > -1 && selectedIndex < 4) {
                setTile(10, 4 + selectedIndex, 20, 2);
                playSfx(48);
            }

            advanceAnimations(10);
            updateFade();
            // The returning row's entry has property 19 swing with cos(frameCount*7) scaled by 320
            // around 6720, covering 6400 to 7040.
            if (lastRow != -1 && getSpriteCoord(10, 4 + lastRow - 1, 20) == 0) {
                int n3 = BaseCanvas.fromFixed(BaseCanvas.mulFixed(BaseCanvas.cos(BaseCanvas.frameCount * 7), BaseCanvas.toFixed(320)));
                setTile(10, 4 + lastRow - 1, 19, n3 + 6720);
            }
        }

        if (n == 2) {
            // The draw phase mirrors the level page: a one-time static repaint into graphics, then
            // per-frame overlays with the shake offset while phase3 is 0.
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                drawTiles(10, true);
                if (phase3 != 0) {
                    processTiles(10, false, 0, 0);
                    drawTextAt(new StringBuffer().append("").append(getText(bestScore4)).toString(), 10, 3, 0, 0);
                }

                BaseCanvas.setGraphics(null);
            }


            final int shake = getShake();
            if (phase3 == 0) {
                drawBackground(BaseCanvas.currentGraphics);
                processTiles(10, false, shake, 0);
                int n3 = bestScore4;
                drawTextAt(new StringBuffer().append("").append(getText(n3)).toString(), 10, 3, shake, 0);
                if (retryCounter >= 0 && retryCounter < 4) {
                    drawCellOffset(10, 4 + retryCounter, 0, 0);
                }

                drawBlank(shake);

                // Before mainInitDone and after the 300 ms countdown, cell 16 and sprite 35 are
                // drawn over a 0xFF2C84FC fill, and entry highlights are cleared.
                if (!mainInitDone && bonusTimer6 <= 0) {
                    fillBackground(0xFF2C84FC);
                    setMenuHighlights(0);
                    setTile(10, 16, 25, 1);
                    drawCellOffset(10, 16, 0, 0);

                    sprites[35].drawAnimFrame(BaseCanvas.currentGraphics, 0, getSpriteCoord(8, 1, 2), getSpriteCoord(8, 1, 3), 0, 0, 0);

                }

                // Cell 14's property 15 follows the panel: drawResultPanel sets it to 0, and the
                // other branch sets it to 1.
                if (isReconnecting) {
                    drawResultPanel(shake);
                } else {
                    setTile(10, 14, 15, 1);
                    if (mainInitDone) {
                        setMarkers(0, -1);
                    }
                }
            }
        }





        if (n == 4) {
            stopSounds();
            queueSound(0, 1);
        }
    }

    private static void drawMenuItems() {
        // Rows 2–4 map to cells 5–7 (entries 1–3), which get frame 1 when the row's column-0 flag
        // is true and frame 0 otherwise.
        for (int i = 2; i < 5; ++i) {
            if (!blockedMap[i][0]) {
                setCellFrame(10, i + 5 - 2, 0);
            } else {
                setCellFrame(10, i + 5 - 2, 1);
            }
        }
    }

    /**
     * Draws the result panel at shake offset n, with item 78 + lastRow in the same numbering as
     * the menu entries.
     */
    private static void drawResultPanel(final int n) {
        setTile(10, 14, 15, 0);
        drawCell(10, 9, false, n, 0);
        drawEntry(10, 10, n, 0);
        drawItem(78 + lastRow, 10, 11, n);
        drawCellOffset(10, 12, 0, 0);
    }

    private static void setMenuHighlights(final int n) {
        // Cells 4–6, for rows 0–2, get property 25 = 1 only when n is 1 and the row is open; cells
        // 13 and 14 take n, and cell 15 takes n only while the result panel is up and 0 otherwise.
        for (int i = 0; i < 3; ++i) {
            setTile(10, i + 4, 25, (n == 1 && blockedMap[i][0])? 1 : 0);
        }

        setTile(10, 13, 25, n);
        setTile(10, 14, 25, n);
        if (!isReconnecting) {
            setTile(10, 15, 25, 0);
            return;
        }
        setTile(10, 15, 25, n);
    }



}
