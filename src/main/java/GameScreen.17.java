/*
 * Holds the game's state as shared static fields and runs several routines over it: a scripted
 * step machine, a bounded command queue, the aim-guide points and the endless-mode row generator.
 * loadLevels fills per-step dialog rows and the drop dialog from a resource. updateState2 then
 * moves through states 0 to 4, kept in equippedWeapon, using colIndex as the step index and
 * opening dialogs through openMenuAt. Commands go through queueCommand into bonusTimers/queueSize
 * and are polled with removeCommand. Endless mode draws from one LCG seed (nextRandom) and
 * per-level byte tables to build a 15-slot colour pattern and push a new bubble row. Nothing here
 * is synchronized.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {

    private static boolean dropFlag;
    private static boolean soundOn3 = true;
    private static String[] textLines;
    private static int readPos;
    public static int levelIndex;
    public static int mode;
    private static boolean paused;
    private static boolean advancePending;
    private static int cameraX;
    private static Graphics graphics;
    private static byte[] decodeBuffer;
    private static int delayArg;
    private static int comboCount;
    private static int comboCount2;
    private static int comboCount3;
    private static int countR;
    private static int cellTypes;
    private static int cellDangerLevel;
    private static int bonusBase;
    private static int aiStep;
    private static int dangerRow;
    private static Sprite cursorSprite;
    private static long startTime;
    public static int bestScore4;
    public static int bonusScore2;
    public static int gameMode2;
    private static boolean clearedFlag;
    private static byte[] tileData2;
    private static byte[] colorSeq;
    private static boolean paused3;
    private static short[] bubbleTypes;
    private static byte[] animFrames2;
    private static byte[] levelDataBlockH;
    private static byte[] buffer;
    public static boolean soundOn;
    public static boolean gameOver;
    public static boolean backlightOn;
    public static int aiMode;
    private static int bonusTimer4;
    private static int bonusCount4;
    private static int randomSeed;
    private static int cellSize;
    private static int bubblesLeft;
    public static int screenId;
    public static int playerCount;
    public static int spacing;
    public static int boardOffsetX;
    public static int boardOffsetY;
    private static boolean pendingFlag;
    private static short[][][] tileGrid;
    private static int[] counters;
    private static boolean[][] visitedCells;
    static short[] coordTable;
    private static boolean enemyMix;
    private static int[] enemyTypes;
    private static boolean animRunning;
    public static int bubbleSizeY;
    private static int[] barRect;
    private static int[] barRectAlt;
    static Actor[] entities;
    private static byte[][] adjacency;
    public static int layoutMode;
    private static Sprite2[] bubblePool;
    private static boolean cellFilled[];
    private static boolean cellLocked[];
    private static int anchorX2;
    private static int anchorY2;
    private static int anchorZ;
    private static int cameraAngle;
    private static int fadeTimer;
    private static int lastDelta;
    private static int blinkPhase;
    private static int dangerValue;
    private static int buttonState;
    private static int dangerTimer;
    private static int bonusCount5;
    private static int decisionStep;
    private static int equippedWeapon;
    private static int equippedArmor;
    private static int colIndex;
    private static int equippedRing;
    public static boolean inputLocked;
    private static int[] dialogRowsA;
    private static int[] dialogRowsB;
    static boolean[] boolTable;
    private static int dropCol;
    private static int dropY;
    private static byte[] keyCols;
    private static byte[] keyRows;
    private static byte[] costCodes;
    private static int[][] blockList;
    private static int[][] cellList;
    private static int[][] attackRules;
    private static int fogDensity;
    private static boolean fogEnabled;
    private static boolean gotCellB;
    private static int cellValue;
    private static int branchType;
    private static int branchArg;
    private static boolean accelerating;
    private static boolean dirRight;
    private static boolean flashOn;
    private static int[] bonusScores;
    private static int baseScore;
    public static int playerRank;
    public static int playerLevelCap;
    private static int dropDelay;
    private static int[] bonusTimers;
    private static int queueSize;
    private static int angleIndex;
    private static int messageScroll;
    private static boolean bounceOn;
    private static int messageColor;
    private static short[][] iconRects;
    private static boolean[] iconLit;
    private static int endlessLevels;
    private static byte[] levelDataD;
    private static byte[] levelDataF;
    private static byte[][] colorTable;
    private static byte[] ambientBufferA;
    private static byte[] ambientBufferB;
    private static byte[] ambientBufferC;
    private static byte[] ambientBufferD;
    private static byte[] levelDataL;
    private static byte[] levelDataM;
    private static byte[][] levelDataBlockD;
    private static byte[][] ambientBanks;
    private static int rowsAdded;
    private static int animIndex;
    private static int patternEnabled;
    private static int levelIndex2;
    private static int animPhase;
    private static int[] animFrameIds;
    private static int rowOffset;
    private static int destroyedTotal;
    private static int boardBottom;
    private static int bumpTicks;
    private static boolean exiting;
    public static Sequence[] sprites;

    /**
     * Returns the cost code for cell (x, y) from the parallel arrays keyRows, keyCols and
     * costCodes. It returns -1 when no entry matches, when exiting is set, or when the cell is
     * already visited. The visited test applies only outside modes 2 and 11, and only then is
     * visitedCells indexed, so x and y must be within its bounds.
     */
    private static int lookupCode(int x, int y) {
        if (gameMode2 != 2 && gameMode2 != 11 && visitedCells[x][y]) {
            return -1;
        }
        int i = -1;
        if (exiting) {
            return -1;
        }
        // The scan stops at the first match whose code is zero or more; a negative code keeps it
        // scanning.
        for (int j = 0; j < keyRows.length && i < 0; ++j) {
            if (keyRows[j] != x || keyCols[j] != y)
                continue;
            i = costCodes[j];
        }
        return i;
    }

    /**
     * Reads the dialog table from resource {@code /30}, skipping the entries
     * of the first {@code totalLevels} levels.
     */
    private static void loadLevels(int totalLevels) {
        try {
            int i;
            byte[] data;
            BaseCanvas.selectResource("/30");
            data = BaseCanvas.readBytes(1);
            BaseCanvas.closeResource();
            // Parsing restarts at the beginning of the freshly read bytes.
            readPos = 0;
            // The first int is the number of levels held; if it is below the requested count, the
            // method returns and leaves every field unchanged.
            if (readInt(data) < totalLevels)
                return;
            // Each earlier level is a count followed by that many pairs of shorts, read and
            // discarded.
            for (i = 0; i < totalLevels; ++i) {
                for (int k = readInt(data); k-- > 0; ) {
                    readShort(data);
                    readShort(data);
                }
            }
            int cnt = readInt(data);
            // Entries come in pairs, one pair per step, so this is the step count: for example cnt
            // 7 gives 6 entries and fogDensity 3.
            fogDensity = cnt - 1 >> 1;
            for (int positionIndex = 0; positionIndex < cnt - 1; positionIndex++) {
                // One is subtracted so that a stored 0 becomes -1, which updateState2 and
                // startDropSequence treat as "no dialog".
                dialogRowsA[positionIndex] = readShort(data) - 1;
                dialogRowsB[positionIndex] = readShort(data);
            }
            int dropSpec = readShort(data);
            dropCol = dropSpec - 1;
            // Scales the stored Y by 160/800; for example 400 becomes 80.
            dropY = readShort(data) * 160 / 800;
            // Restarts the step machine at step 0, state 0, with both per-tick match flags
            // cleared.
            colIndex = 0;
            equippedWeapon = 0;
            fogEnabled = false;
            gotCellB = false;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Performs one tick of the step machine, and only when aiMode is 2 and nothing is paused.
     * State 0 opens the step's first dialog and looks up its branch rule. State 1 waits for that
     * rule's condition. State 2 decides whether to go to the next step, finish or restart. State 3
     * reloads the level, and state 4 sets aiMode to 1, which stops further ticks.
     */
    private static void updateState2() {
        if (aiMode == 2 && !paused) {
            int i;
            int j, l, i1;
            // During the first two steps of level 0 in mode 0, command 38 is queued on every tick.
            if (mode == 0 && levelIndex == 0 && (colIndex == 0 ||
                    colIndex == 1))
                queueCommand(38);
            int j1;
            // Both flags are cleared each tick because the state-1 scans set them again from
            // scratch.
            fogEnabled = false;
            gotCellB = false;
            switch (equippedWeapon) {
                case 0:
                    // Each step owns two dialog slots: the even slot, read here, and the odd slot,
                    // read by startDropSequence. Step 2, for example, uses slots 4 and 5.
                    i = dialogRowsA[colIndex << 1];
                    j = dialogRowsB[colIndex << 1] * 160 / 800;
                    // Once both advancePending and animRunning are set, the dialog is skipped and
                    // the machine moves to state 1.
                    if (advancePending && animRunning) {
                        advancePending = false;
                        animRunning = false;
                        equippedWeapon = 1;
                        break;
                    }
                    // When the step has a dialog, it is opened at the scaled Y and paused blocks
                    // further ticks. The state remains 0, so after unpausing the step only moves
                    // on through the check above.
                    if (i >= 0 && !paused) {
                        advancePending = false;
                        openMenuAt(i + 193, 1, false, true, j);
                        paused = true;
                    } else
                        equippedWeapon = 1;
                    // These per-step counters and the two Sprite2 flags are reset whenever state 0
                    // runs.
                    cellSize = 0;
                    equippedRing = 0;
                    Sprite2.effectFlag = false;
                    Sprite2.alarm = false;
                    branchType = -1;
                    j1 = equippedArmor;
                    l = colIndex;
                    i1 = j1;
                    // attackRules rows are {armor, step, branchType, arg}, and the first row
                    // matching the current armor and step wins. branchType stays -1 when no row
                    // matches.
                    for (j1 = 0; j1 < attackRules.length && branchType < 0; j1
                            ++) {
                        if (attackRules[j1][0] != i1 || attackRules[j1][1] != l)
                            continue;
                        branchType = attackRules[j1][2];
                        branchArg = attackRules[j1][3];
                    }
                    dirRight = false;
                    // With armor above 1, commands 39 and 41 are queued whatever rule applies. The
                    // queue drops them if they are already present, because bit 0x100 is not set.
                    if (equippedArmor > 1) {
                        queueCommand(39);
                        queueCommand(41);
                    }
                    // Each branch type queues its own opening commands. Types 1 and 3 to 6 use the
                    // same 39/41 pair, and type 0 also clears accelerating.
                    if (branchType == 0) {
                        queueCommand(38);
                        accelerating = false;
                        break;
                    }
                    if (branchType == 1) {
                        queueCommand(39);
                        queueCommand(41);
                        break;
                    }
                    if (branchType == 2) {
                        queueCommand(38);
                        queueCommand(40);
                        break;
                    }
                    if (branchType == 3) {
                        queueCommand(39);
                        queueCommand(41);
                        break;
                    }
                    if (branchType == 4) {
                        queueCommand(39);
                        queueCommand(41);
                        break;
                    }
                    if (branchType == 5) {
                        queueCommand(39);
                        queueCommand(41);
                        break;
                    }
                    if (branchType == 6) {
                        queueCommand(39);
                        queueCommand(41);
                    }
                    break;
                case 1:
                    // flag ends the step through its closing dialog. flag1 advances to the next
                    // step.
                    boolean flag = false;
                    boolean flag1 = false;
                    // The free key slot is compared with fixed values only by branch types 5 and
                    // 6.
                    int k = findFreeKeySlot();
                    if (branchType >= 0) {
                        if (branchType == 0) {
                            if (findFreeKeySlot() != -1 && accelerating) {
                                queueCommand(39);
                                queueCommand(41);
                                flag1 = true;
                            }
                        } else if (branchType == 1) {
                            if (Sprite2.alarm)
                                flag1 = true;
                        } else if (branchType == 2) {
                            // Type 2 completes once cellSize reaches the rule's argument (with arg
                            // 3, once cellSize is 3 or more), or as soon as the alarm is raised.
                            if (cellSize >= branchArg || Sprite2.alarm)
                                flag1 = true;
                        } else if (branchType == 3) {
                            // Type 3 depends on fadeTimer together with dirRight: fadeTimer 0 with
                            // dirRight advances the step, and fadeTimer 1 without it ends the
                            // step.
                            if (fadeTimer == 0 && dirRight) {
                                queueCommand(39);
                                queueCommand(41);
                                flag1 = true;
                            }
                            if (fadeTimer == 1 && !dirRight) {
                                queueCommand(39);
                                queueCommand(41);
                                flag = true;
                            }
                        } else if (branchType == 4) {
                            // Type 4 uses the rule's argument as an index into boolTable: true
                            // advances the step, false ends it.
                            if (boolTable[branchArg])
                                flag1 = true;
                            else
                                flag = true;
                        } else if (branchType == 5) {
                            if ((k == 3 || k == 10) && fadeTimer == 0) {
                                flag1 = true;
                            }
                        } else if (branchType == 6) {
                            if ((k == 4 || k == 12) && fadeTimer == 0) {
                                flag1 = true;
                            }
                        }
                    } else if (Sprite2.alarm && !Sprite2.hasHostiles() && !inputLocked) {
                        if (boolTable[colIndex])
                            flag1 = true;
                        else
                            flag = true;
                    } else if (!Sprite2.alarm) {
                        int j2 = equippedArmor;
                        int l2 = colIndex;
                        int l1 = j2;
                        // blockList rows are matched on {armor, step}, and the scan stops at the
                        // first hit.
                        for (j2 = 0; j2 < blockList.length && !fogEnabled
                                ; j2++) {
                            if (blockList[j2][0] != l1 || blockList[j2][1] !=
                                    l2)
                                continue;
                            fogEnabled = true;
                        }
                    }
                    int k2 = equippedArmor;
                    int i3 = colIndex;
                    int i2 = k2;
                    // cellList rows are {armor, step, value}. A hit passes its value to
                    // setExitValue on every state-1 tick.
                    for (k2 = 0; k2 < cellList.length && !gotCellB;
                         ++k2) {
                        if (cellList[k2][0] != i2 || cellList[k2][1] != i3)
                            continue;
                        gotCellB = true;
                        cellValue = cellList[k2][2];
                    }
                    if (gotCellB)
                        setExitValue(cellValue);
                    // flashOn forces the advance. Advancing counts the step in bestScore4 before
                    // state 2 checks it against bonusScore2.
                    if (flag1 || flashOn) {
                        colIndex++;
                        bestScore4++;
                        equippedWeapon = 2;
                        branchType = -1;
                    } else if (flag)
                        startDropSequence();
                    break;
                case 2:
                    // A dialog opened in state 2 is closed out through this check, which then
                    // finishes at state 4.
                    if (advancePending && animRunning) {
                        advancePending = false;
                        animRunning = false;
                        equippedWeapon = 4;
                        break;
                    }
                    branchType = -1;
                    // equippedRing is 0 on arrival from state 0, so the first state-2 tick only
                    // decrements it to -1, and the decision is made on the next tick.
                    if (equippedRing != 0 || bestScore4 < bonusScore2) {
                        if (equippedRing < 0) {
                            // All steps are done when bestScore4 has reached bonusScore2 and
                            // colIndex has reached the step count. The level's drop dialog then
                            // opens, or the machine goes straight to state 4 if there is none.
                            if (bestScore4 >= bonusScore2 && colIndex >=
                                    fogDensity) {
                                int k3;
                                if ((k3 = dropCol) >= 0 && !paused) {
                                    advancePending = false;
                                    openMenuAt(k3 + 193, 1, false, true, dropY);
                                    paused = true;
                                } else if (k3 < 0)
                                    equippedWeapon = 4;
                            } else if (bestScore4 >= bonusScore2) {
                                bestScore4--;
                                equippedWeapon = 0;
                                buttonState = 0;
                            } else {
                                Sprite2.resetAll();
                                equippedWeapon = 3;
                            }
                        }
                    }
                    equippedRing--;
                    break;
                case 3:
                    branchType = -1;
                    // The level is reloaded but colIndex is kept, so play resumes at the current
                    // step in state 0.
                    loadLevel();
                    lastDelta = 0;
                    buttonState = 0;
                    bonusTimer4 = bonusCount4;
                    dangerValue = chooseAction();
                    setupPanels();
                    equippedWeapon = 0;
                    break;
                case 4:
                    branchType = -1;
                    // Leaving aiMode 2 stops this method from doing anything on later ticks.
                    aiMode = 1;
                    queueCommand(39);
                    queueCommand(41);
                    break;
            }
            // inputLocked is cleared at the end of every tick that runs.
            inputLocked = false;
            return;
        }
    }

    /**
     * Opens the second dialog of the current step, if it has one and no
     * dialog is shown, then moves to the final state.
     */
    public static final void startDropSequence() {
        // The odd slot of the step's pair holds its closing dialog.
        int actionId = dialogRowsA[(colIndex << 1) + 1];
        int dialogY = dialogRowsB[(colIndex << 1) + 1] * 160 / 800;
        if (actionId >= 0 && !paused) {
            advancePending = false;
            openMenuAt(actionId + 193, 1, false, true, dialogY);
            paused = true;
        }
        // State 4 is set whether or not a dialog was opened.
        equippedWeapon = 4;
    }

    /** Linear congruential generator: returns a value in [0, x). */
    public static int nextRandom(int x) {
        // Returning early avoids a modulo by zero and leaves the seed unchanged.
        if (x == 0)
            return 0;
        // After the unsigned shift, the value before the modulo lies in 0..65535. Results are
        // therefore never negative and never exceed 65535, even for a larger x.
        return ((randomSeed = 1664525 * randomSeed + 1013904223) >>> 16) % x;
    }

    /**
     * Yields lo up to hi - 1; for example (3, 7) gives 3..6, and equal bounds give lo.
     */
    public static int nextRandomRange(int lo, int hi) {
        return nextRandom(hi - lo) + lo;
    }

    /** Returns the bit offset of the n-th set bit in val (1-based). */
    private static int findNthSetBit(int val, int n) {
        // A count larger than the number of set bits wraps around and counts again. For example,
        // val 0b101 with n 3 returns 0, because bit 0 is first, bit 2 second and bit 0 third.
        if (val == 0 || n < 1)
            return -1;
        int offset = 0;
        while (true) {
            if ((val & 1 << offset) != 0 && --n == 0)
                return offset;
            offset++;
            // Wrapping after bit 31 makes the loop cycle over the set bits; it ends because val
            // has at least one set bit.
            offset %= 32;
        }
    }

    /**
     * Clears all sprites, the score and the bubble count. Mode 3 also clears bumpTicks, and the
     * reset finishes with countX and cursorTimer.
     */
    private static void resetBoard() {
        Sprite2.resetAll();
        baseScore = 0;
        bubblesLeft = 0;
        if (gameMode2 == 3)
            bumpTicks = 0;
        countX();
        cursorTimer();
    }

    private static void initSprites() {
        playerRank = getSpriteCoord(63, 3, 5);
        playerLevelCap = getSpriteCoord(63, 4, 5);
        dropDelay = getSpriteCoord(63, 5, 5);
    }

    /**
     * The slot total takes any signed amount, while baseScore is clamped at zero: base 10 with
     * amount -25 gives 0. slot must index bonusScores, and the method always returns true.
     */
    public static final boolean addScore(int amount, int slot) {
        bonusScores[slot] += amount;
        if (baseScore + amount < 0)
            baseScore -= baseScore;
        else
            baseScore += amount;
        return true;
    }

    private static boolean canAct(int i) {
        // Reads as (gameOver and not backlightOn) or not screen 9, so acting is allowed only on
        // screen 9, and during game over only while backlightOn is set.
        if (gameOver && !backlightOn || screenId != 9)
            return false;
        return true;
    }

    /**
     * Appends a command to the queue. Skipped if the queue is full, if the low
     * byte is 0, or if it is already queued unless bit 0x100 is set.
     */
    public static final void queueCommand(int cmd) {
        // The queue holds 40 entries, and commands arriving when it is full are dropped.
        if (queueSize >= 40)
            return;
        if ((cmd & 0xff) == 0)
            return;
        // Duplicates are judged on the low byte alone. A second 38 is skipped, but 38 | 0x100 is
        // added as another entry.
        if ((cmd & 0x100) != 0 || !isQueued(cmd)) {
            bonusTimers[queueSize] = cmd;
            queueSize++;
        }
    }

    private static boolean isQueued(int cmd) {
        if (indexOfCommand(cmd) >= 0)
            return true;
        else
            return false;
    }

    /**
     * Removes a command from the queue unless it carries bit 0x200.
     * Returns true if it was found.
     */
    public static final boolean removeCommand(int cmd) {
        int idx;
        // Only the first entry with the same low byte is considered.
        if ((idx = indexOfCommand(cmd)) == -1)
            return false;
        // An entry carrying 0x200 stays queued but still reports true, so each poll for it keeps
        // succeeding.
        if ((bonusTimers[idx] & 0x200) == 0) {
            queueSize--;
            // Later entries shift down one place, keeping the queue order.
            for (; idx < queueSize; idx++)
                bonusTimers[idx] = bonusTimers[idx + 1];
        }
        return true;
    }

    /** Returns the index of {@code cmd} in the queue, or -1. Comparison is by
     * low 8 bits. */
    private static int indexOfCommand(int cmd) {
        // Flag bits above the low byte are ignored when matching.
        int key = cmd & 0xff;
        for (int i = 0; i < queueSize; i++) {
            if ((bonusTimers[i] & 0xff) == key)
                return i;
        }
        return -1;
    }

    private static void drawHud() {
        sprites[60].play(0, 6, barRect, 0);
        // The clip starts at the bar's bottom edge, its y plus its height, and spans the full
        // screen width.
        BaseCanvas.setClip(0, barRect[1] + barRect[3], BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
    }

    public static final void setBoardClip() {
        sprites[60].play(0, 6, barRect, 0);
        // The clip spans the width between the two board offsets and starts one pixel above the
        // bar's bottom. Its height reaches the sprite-derived bottom plus a 50-pixel margin: value
        // + baseY - yPos + 50.
        int value = getSpriteCoord(3, 6, 6);
        short baseY = getSpriteCoord(3, 6, 3);
        int yPos = barRect[1] + barRect[3];
        if (gameMode2 == 3)
            value = value + (boardBottom - spacing);
        BaseCanvas.setClip(boardOffsetX, yPos - 1, BaseCanvas.getScreenWidth() - boardOffsetX - boardOffsetY, (value + (baseY - yPos)) + 50);
    }

    private static void drawBottomBar() {
        sprites[60].play(0, 6, barRectAlt, 0);
        int bottom = barRectAlt[1] + barRectAlt[3];
        // barRect is passed to getTileBounds before it is read, so the clip below uses whatever
        // that call leaves in it, not the HUD bar.
        getTileBounds(3, 7, 0, 0, barRect);
        // Mode 3 and layout 2 use a taller board by boardBottom - spacing.
        if (gameMode2 == 3 || layoutMode == 2)
            barRect[3] += boardBottom - spacing;
        // The clip starts below the alternate bar's bottom edge and is shortened by the same
        // amount.
        BaseCanvas.setClip(barRect[0], barRect[1] + bottom, barRect[2], barRect[3] - bottom);
    }

    private static void updateTrajectory() {
        int v11, v12, v13, v14, i1;
        // Both calls always run, so commands 42 and 43 are both consumed in the same tick.
        if (removeCommand(42))
            soundOn = true;
        if (removeCommand(43))
            soundOn = true;
        // The integer part of the 16.16 cameraAngle, offset by 512, is the index passed to sin2
        // and cos2.
        angleIndex = (cameraAngle >> 16) + 512;
        // messageScroll follows blinkPhase but never goes above 7.
        if (messageScroll != blinkPhase)
            messageScroll = blinkPhase < 7 ? blinkPhase : 7;
        v11 = sin2(angleIndex);
        v12 = cos2(angleIndex);
        // Guide points above this cutoff, half a bubble height over anchorY2, are not shown.
        v13 = anchorY2 - 50 * bubbleSizeY / 100;
        // messageColor wraps at 312, so v14 cycles through 0..14; 156 gives 7. The starting offset
        // of the first point therefore changes with time.
        v14 = 15 * messageColor / 312;
        messageColor += BaseCanvas.elapsedMillis;
        if (messageColor >= 312)
            messageColor %= 312;
        // While bumpTicks is positive, the guide starts from anchorZ instead of anchorY2.
        int v16 = bumpTicks > 0 ? anchorZ : anchorY2;
        // Positions are 16.16 fixed point, and each step advances by 15 times the sin2/cos2
        // values.
        int px = (anchorX2 << 16) + (v14 + 15) * v11;
        int py = (v16 << 16) + (v14 + 15) * v12;
        int dx = 15 * v11;
        int dy = 15 * v12;
        boolean lastVisible = false;
        // Up to six aim-guide points, mirrored at the side walls; stops at the first blocked one
        for (i1 = 0; i1 < 6; i1++) {
            // After the first blocked point, or when bounceOn is off, all remaining points are
            // switched off.
            if (!lastVisible && bounceOn) {
                // A point past a wall is mirrored back inside and its x step reversed: one that is
                // 3 units left of boundMin ends up 3 units right of it.
                if (px < Sprite2.boundMin) {
                    px += 2 * (Sprite2.boundMin - px);
                    dx = -dx;
                } else if (px > Sprite2.boundMax) {
                    px -= 2 * (px - Sprite2.boundMax);
                    dx = -dx;
                }
                // A point is blocked when it lies within 11 of a defender, hits a unit, or rises
                // above the cutoff.
                if (!Sprite2.isNearDefender(px, py, 11) && !hitTestUnits(px, py) && !(i1 >= 6 || py >> 16 < v13)) {
                    iconRects[i1][0] = (short) (px >> 16);
                    iconRects[i1][1] = (short) (py >> 16);
                    iconLit[i1] = true;
                    px += dx;
                    py += dy;
                } else {
                    lastVisible = true;
                    iconLit[i1] = false;
                }
            } else
                iconLit[i1] = false;
        }
    }

    /**
     * Walks from the middle of the level's table (levelDataBlockD if
     * which==0, else ambientBanks) to the slot whose range holds key.
     * Returns 0 when it runs off either end.
     */
    private static int pickIndex(int which, int key) {
        byte[] table;
        if (which == 0)
            table = levelDataBlockD[levelIndex2];
        else
            table = ambientBanks[levelIndex2];
        int length, mid;
        length = table.length;
        mid = length >> 1;
        // With the ascending table {0,10,30,60,100}, the walk starts at index 2. Key 45 steps up
        // to 3 and returns 3 because 30 < 45 < 60; key 5 steps down to 1 and returns 1. The walk
        // assumes ascending values.
        do {
            if (mid == 0 || mid == length)
                return 0;
            if (key < table[mid]) {
                if (key > table[mid - 1])
                    break;
                mid--;
            } else if (key == table[mid])
                return mid;
            else
                mid++;
        } while (true);
        return mid;
    }

    /**
     * Random block-pattern generator. Builds {@code animFrameIds[]} as a 15-slot
     * pattern: some matched triples, some pairs, plus random fill, with
     * occasional enemy types mixed in.
     */
    private static void buildPattern() {
        // The triple and pair counts come from the per-level tables using a percentile roll.
        int triples = pickIndex(0, nextRandom(100));
        int doubles = pickIndex(1, nextRandom(100));
        // Pairs are capped to the slots that triples leave free; 3 triples leave 6 slots, which
        // allows at most 3 pairs.
        if (doubles << 1 > 15 - triples * 3)
            doubles = 15 - triples * 3 >> 1;
        new StringBuffer().append("num of triples: ").append(triples);
        new StringBuffer().append("num of doubles: ").append(doubles);
        // Triples go left to right without overlap. With one triple the start falls in 0..12, so
        // the last cell is at most 14, and each placement raises the bound by 3 for the next.
        int bitmaskFree = 16 - (triples * 3);
        int positionIndex = 0;
        int usedColsMask = 0;
        for (int i = 0; i < triples; i++) {
            int triplet = nextRandom(levelDataD[levelIndex2]);
            positionIndex += nextRandom(bitmaskFree - positionIndex);
            new StringBuffer().append("filling triple at pos: ").append(positionIndex);
            // The mask records the three used slots, so later pairs and the random fill skip them.
            usedColsMask |= 7 << positionIndex;
            animFrameIds[positionIndex++] = triplet;
            animFrameIds[positionIndex++] = triplet;
            animFrameIds[positionIndex++] = triplet;
            bitmaskFree += 3;
        }
        for (int i = 0; i < doubles; i++) {
            int c;
            int column = nextRandom(levelDataD[levelIndex2]);
            // Pair slots are found by probing forward from a random start to the first unmarked
            // slot. The second cell is the following slot, wrapping from 14 to 0.
            for (c = nextRandom(15); (usedColsMask & 1 << c) != 0; c = (c + 1) % 15)
                ;
            new StringBuffer().append("filling double at pos: ").append(c);
            usedColsMask |= 1 << c;
            animFrameIds[c++] = column;
            if (c == 15)
                c = 0;
            usedColsMask |= 1 << c;
            animFrameIds[c] = column;
        }
        // 32767 covers the 15 slots, and any slot not yet marked gets a random colour from the
        // level's colour count.
        if ((usedColsMask ^ 32767) != 0) {
            for (int i = 0; i < 15; i++) {
                if ((usedColsMask & 1 << i) == 0)
                    animFrameIds[i] = nextRandom(levelDataD[levelIndex2]);
            }
        }
        if (enemyMix) {
            for (int i = 0; i < 15; i++) {
                // Values 0..5 of 100 pass, giving each slot a 6 in 100 chance of becoming an enemy
                // type.
                if (nextRandom(100) <= 5) {
                    int idx = nextRandom(enemyTypes.length);
                    animFrameIds[i] = enemyTypes[idx];
                }
            }
        }
    }

    /**
     * Creates a bubble of type 39 at grid (j, k) with extra flags l; cell (0, 0) also gets 0x4000.
     * The flags are set before syncPosition and updateGridCell.
     */
    private static Sprite2 spawnBubble(int i, int j, int k, int l) {
        Sprite2 cross = Sprite2.spawn();
        if (j == 0 && k == 0)
            cross.flags |= 0x4000;
        cross.type = 39;
        addBubble(cross, 0, j, k);
        cross.flags |= l;
        cross.syncPosition();
        cross.updateGridCell();
        return cross;
    }

    private static void applyEndlessRow() {
        Sprite2 prevList;
        soundOn = true;
        Sprite2.rowFlag = true;
        // Odd rows are offset one column left and drawn 4 pixels left of the screen centre.
        boolean startsRightShift = (rowsAdded & 1) != 0;
        prevList = entities[0].nextActor;
        Sprite2 sprite;
        int i1 = startsRightShift ? -1 : 0;
        int k1 = 1;
        // 4194308 is 0x400004. Bit 0x400000 is what onBubbleDestroyed counts in animIndex, and bit
        // 4 is cleared again for row-0 units below.
        int l1 = 4194308;
        int j1 = i1;
        sprite = spawnBubble(39, j1, k1, l1);
        // Fifteen bubbles are spawned in row 1, spreading out from the centre column to 7 on each
        // side.
        for (int i = 1; i <= 7; i++) {
            spawnBubble(39, j1 + i, k1, l1);
            spawnBubble(39, j1 - i, k1, l1);
        }
        // The centre bubble becomes the new head after entities[0], and flag 0x4000 moves from the
        // old head to it.
        entities[0].nextActor = sprite;
        prevList.flags &= -16385;
        sprite.flags |= 0x4000;
        setPosition(0, (BaseCanvas.getScreenWidth() >> 1) + (startsRightShift ? -4 : 0) << 16, rowOffset);
        // The power-up chance grows by the level's step each row. Once it beats a 0..99 roll, it
        // resets to the level's base value.
        animPhase += ambientBufferC[levelIndex2];
        int framesMask = 0;
        new StringBuffer().append("m_endless_currentLinePowerupProbability ").append(animPhase);
        if (animPhase > nextRandom(100)) {
            animPhase = ambientBufferB[levelIndex2];
            int count = 1;
            // Starts at one power-up and adds another with a 1 in 4 chance each time, up to the
            // level's maximum in levelDataF.
            while (count < levelDataF[levelIndex2]) {
                if (nextRandom(4) != 0)
                    break;
                count++;
            }
            int i = 32767;
            int j;
            // Each pass clears one random remaining bit among the 15 - j still set, so the chosen
            // columns are distinct. framesMask is the inverse, with the chosen columns set.
            for (j = 0; count-- > 0; ++j) {
                int k = findNthSetBit(i, nextRandom(15 - j) + 1);
                i ^= 1 << k;
            }
            framesMask = ~i;
        }
        // shift every live bubble one row down and colour the new top row
        for (int unitIndex = 0; unitIndex < Sprite2.unitCount; unitIndex++) {
            Sprite2 unit = Sprite2.unitList[unitIndex];
            if (unit.ownerId < 0) continue;
            // On even rows the unit at column -7 of row 0 is removed and marked with 0x10000
            // instead of being shifted.
            if (!startsRightShift && unit.anchorY == 0 && unit.anchorX == -7) {
                removeBubble(unit);
                unit.flags |= 0x10000;
            } else {
                // Units in row 0 get their colour now. The decrement below moves them to row -1
                // and brings this call's row-1 spawns into row 0.
                if (unit.anchorY == 0) {
                    unit.flags &= ~4;
                    // Bit anchorX + 7 maps columns -7..7 to mask bits 0..14.
                    if ((1 << (unit.anchorX + 7) & framesMask) != 0) {
                        unit.type = pickColor(levelIndex2);
                    } else {
                        if (patternEnabled != 0 && unit.anchorX + 7 < 15) {
                            unit.type = animFrameIds[unit.anchorX + 7];
                        } else {
                            unit.type = nextRandom(levelDataD[levelIndex2]);
                        }
                    }
                }
                // On odd rows i1 is -1, so every unit moves one column right; spawns at -8..6 land
                // on -7..7.
                unit.anchorX = unit.anchorX - i1;
                unit.anchorY = unit.anchorY - 1;
            }
        }
        // The parity of rowsAdded decides the offset of the next row.
        rowsAdded++;
    }

    private static void startEndlessLevel(int levelId) {
        // The label is set from the requested id before it is clamped to the last endless level;
        // with 5 levels, id 8 plays level 4.
        setLevelLabel(levelId);
        if (levelId >= endlessLevels)
            levelId = endlessLevels - 1;
        levelIndex2 = levelId;
        fadeTimer = 0;
        Sprite2.spawnCount = 0;
        animIndex = 0;
        animPhase = ambientBufferA[levelIndex2];
        dangerTimer = ambientBufferD[levelIndex2];
        bonusCount5 = levelDataL[levelIndex2];
        decisionStep = levelDataM[levelIndex2];
        new StringBuffer().append("m_endless_currentLevel ").append(levelId);
    }

    /**
     * Bubble-destroy hook — counts destroyed bubbles in endless mode.
     */
    public static final void onBubbleDestroyed(Sprite2 bubble) {
        if (gameMode2 == 2 && !gameOver) {
            // Every destroyed bubble is added to destroyedTotal, but only those spawned with flag
            // 0x400000 also count in animIndex.
            if ((bubble.flags & 0x400000) != 0)
                animIndex++;
            destroyedTotal++;
            new StringBuffer().append("endless mode destroyed bubbles: ").append(destroyedTotal);
            return;
        }
    }

    /**
     * Picks, from a random starting slot, the first of the level's five
     * colour entries that is at least 7; 0 if none is.
     */
    private static int pickColor(int ambientIndex) {
        int rowStart = BaseCanvas.randomRange(0, 5);
        for (int colourSlot = 0; colourSlot < 5; ++colourSlot) {
            // Slots are checked in order with wrap-around; a start of 3 checks slots 3, 4, 0, 1
            // and then 2.
            int slot = (rowStart + colourSlot) % 5;
            if (colorTable[ambientIndex][slot] >= 7)
                return colorTable[ambientIndex][slot];
        }
        return 0;
    }
}
