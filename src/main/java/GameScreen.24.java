/**
 * Runs a coin store and two menu screens by setting fields on the cells of tile layers 20, 22 and
 * 23, with all state held in static fields. refreshCoinList scans table 65 for rows that are
 * offered and have a price. It lays each one out as a six-cell slot on layer 20, and
 * adRewardAmounts maps each slot to its row. pollState sends each change in
 * BaseCanvas.getRecordCount() to onStateChanged, which opens or closes the loading, purchase,
 * result and list dialogs; busy3 and confirmQuit record that a modal dialog is up. updateMainMenu
 * and updateSubMenu take event codes (0 enter, 1 update, 2 draw, 3 and 4 leave). They change
 * screens by setting cursorCol, transitionType and direction2 -1, and keyPressed/keyReleased remap
 * keys while phase is 33.
 */
public final class GameScreen extends BaseCanvas {
    private static int cursorX;
    private static int phase;
    private static int focus;
    private static int animTick;
    private static int bonusTimer3;
    private static int cursorMode;
    private static boolean paused2 = false;
    private static boolean soundOn3 = true;
    private static int menuIndex = 0;
    private static int frameCountdown = 3;
    private static String[] labels;

    private static int cursorRow;
    private static int cursorCol;
    private static int animFrameC;
    private static int animFrameD;
    private static byte[] tileData;
    private static byte[] levelData;
    private static boolean active2;
    private static int cursorY;
    private static int selectedIndex;
    private static int transitionType;
    private static boolean busy2;
    private static boolean advancePending;
    private static boolean altColor;
    private static boolean dirty;
    private static int[] activeSlots;
    private static int cameraZoom;
    private static int[] colCounts;
    private static int[] colorBuffer;
    private static byte[] blob;
    private static byte[] tileData2;
    private static short[] boardTop;
    private static int bonusCount3;
    private static int bonusTimer4;
    private static int bonusCount4;
    private static int bonusStep;
    private static int comboCount5;
    private static int dropCount;
    public static int bestScore3;
    private static int blinkTicks;
    private static int ammo;
    private static int dialogHeight;
    private static int elapsedMs2;
    private static int cellSize;
    private static int cellSpacing;
    private static short[][][] tileGrid;

    private static String[] coinLabels;
    private static int bonusType;
    private static boolean[][] visitedCells;
    private static boolean flagV;
    static short bonusTimer2;
    private static boolean animRunning;
    private static boolean hasShield;
    public static int bubbleSizeY;
    private static boolean canPlay;
    private static boolean confirmed;
    private static boolean creditsOpen;
    private static boolean menuLocked;
    private static int cursorDepth;
    private static int coinCount2;
    private static boolean busy3;
    private static int[] adRewardAmounts;
    private static int adTimer;
    private static boolean adShowing;
    private static int adCooldown;
    private static String adUrl;
    private static int adDuration;
    private static int phase2;
    private static boolean confirmQuit;
    private static boolean coinWarning;
    private static boolean bonusRoundActive;
    private static boolean hasHelp;
    private static boolean assetsLoaded;
    private static long lastSaveTime;
    private static int autosaveInterval;
    private static boolean autosaveEnabled;
    private static boolean inDelay;
    private static int menuSelection;
    private static int menuItemCount;
    private static int hudValue;
    private static int phase3;
    private static long delayTicks;
    private static int direction2;
    private static boolean needsRedraw2;

    private static void selectItem(int index) {
        // index is a slot in the list, not a table row; adRewardAmounts turns it into the row, and
        // an unfilled slot holds -1. The row is kept in adTimer so that confirmPurchase can read
        // the same row later.
        adTimer = adRewardAmounts[index];
        // Column 6 of the chosen row holds the item id, and contentIdToIndex turns ids 451–454
        // into 4–1 before the purchase is requested under "Coin". hasHelp is set here and cleared
        // by onStateChanged in cases 2, 3/11 and 7.
        BaseCanvas.buyItem(contentIdToIndex(getSpriteCoord(65, 0 + adTimer, 6)), "Coin");
        hasHelp = true;
    }

    /**
     * Rebuilds the store list from scratch. It first hides slots 0 and 1 and resets all five
     * slot-to-row entries to -1, so rows left over from an earlier build are dropped before the
     * new rows are counted.
     */
    private void refreshCoinList(int index) {
        for (int col = 0; col < 2; col++) {
            resetSlot2(col);
        }
        for (int col = 0; col < 5; col++) {
            adRewardAmounts[col] = -1;
        }
        int count = 0;
        // A row is listed only if column 9 is 0 and its price text is non-null, non-empty and not
        // a single space. Example: if only rows 3 and 7 pass, adRewardAmounts becomes {3, 7, -1,
        // -1, -1} and coinCount2 becomes 2.
        for (int row = 0; row < 18; row++) {
            short status = getSpriteCoord(65, row, 9);
            short itemId = getSpriteCoord(65, row, 6);
            if (status == 0) {
                int contentId;
                // An item id outside 451–454 gives a content index of -1, which is passed to
                // getText as it is.
                String price = BaseCanvas.getText(contentId = contentIdToIndex(itemId), "Coin");
                // builds a debug message that is never printed
                new StringBuffer().append("IAP_priceCoin0: ").append(price).append(" for iItemName: ").append(itemId).append(" and contentId: ").append(contentId);
                if (price != null && price.length() > 0 && !price.equals(" ")) {
                    adRewardAmounts[count] = row;
                    count++;
                }
            }
        }
        coinCount2 = count;
        // Slot n uses the six cells 11+6n to 16+6n, so slot 0 uses cells 11–16 and slot 1 uses
        // cells 17–22. Cells +11 and +12 are shown, +12 gets columns 10 and 11 in fields 5 and 6,
        // +14 and +15 get the price label, +16 shows the item id with field 17 set to 1, and +13
        // is enabled.
        for (int slot = 0; slot < coinCount2; slot++) {
            int rowIndex = adRewardAmounts[slot];
            int pos = slot;
            int col = slot * 6;
            short itemId = getSpriteCoord(65, rowIndex, 6);
            short valueA = getSpriteCoord(65, rowIndex, 10);
            short valueB = getSpriteCoord(65, rowIndex, 11);
            setCellVisible(20, col + 11, true);
            setTile(20, col + 12, 5, valueA);
            setTile(20, col + 12, 6, valueB);
            setCellVisible(20, col + 12, true);
            String label = BaseCanvas.getText(contentIdToIndex(itemId), "Coin");
            // String.valueOf stores the text "null" when getText returns null, so a label slot is
            // never left null.
            coinLabels[col + 14] = String.valueOf(label);
            coinLabels[col + 15] = String.valueOf(label);
            setTile(20, col + 16, 17, 1);
            setTile(20, col + 16, 16, itemId);
            setCellEnabledAt(20, col + 13, true);
        }
        // If a dialog opened while the list was being rebuilt, the new rows are hidden again and
        // the markers cleared, so the list does not appear over the dialog.
        if (busy3) {
            setAllRowsVisible(false);
            setMarkers(-1, -1);
            setCellEnabledAt(20, 76, false);
        }
    }

    /**
     * Hides only the first two slots, cells 11–22, the same two that refreshCoinList clears before
     * it rebuilds.
     */
    private static void resetSlots() {
        for (int col = 0; col < 2; col++) {
            resetSlot2(col);
        }

    }

    /**
     * Reverses the layout that refreshCoinList gives slot n. It hides the two frame cells, clears
     * field 17 of the +14 and +16 cells, and disables the +13 cell.
     */
    private static void resetSlot2(int slot) {
        int col = slot * 6;
        setCellVisible(20, col + 11, false);
        setCellVisible(20, col + 12, false);
        setTile(20, col + 14, 17, 0);
        setTile(20, col + 16, 17, 0);
        setCellEnabledAt(20, col + 13, false);
    }

    /**
     * Adds delta to the value that updateCellState2 returns for each cell of every listed slot and
     * writes the sum into field 2. Only a list of exactly 4 or exactly 3 slots is moved; any other
     * count leaves the cells unchanged.
     */
    private static void shiftRows(int delta) {
        int slot;
        if (coinCount2 == 4) {
            for (slot = 0; slot < 4; slot++) {
                int i = slot * 6;
                setTile(20, i + 11, 2, updateCellState2(20, i + 11) + delta);
                setTile(20, i + 12, 2, updateCellState2(20, i + 12) + delta);
                setTile(20, i + 13, 2, updateCellState2(20, i + 13) + delta);
                setTile(20, i + 14, 2, updateCellState2(20, i + 14) + delta);
                setTile(20, i + 15, 2, updateCellState2(20, i + 15) + delta);
                setTile(20, i + 16, 2, updateCellState2(20, i + 16) + delta);
            }
            return;
        }
        if (coinCount2 == 3) {
            for (slot = 0; slot < 3; slot++) {
                int i = slot * 6;
                setTile(20, i + 11, 2, updateCellState2(20, i + 11) + delta);
                setTile(20, i + 12, 2, updateCellState2(20, i + 12) + delta);
                setTile(20, i + 13, 2, updateCellState2(20, i + 13) + delta);
                setTile(20, i + 14, 2, updateCellState2(20, i + 14) + delta);
                setTile(20, i + 15, 2, updateCellState2(20, i + 15) + delta);
                setTile(20, i + 16, 2, updateCellState2(20, i + 16) + delta);
                // With three slots and cursorDepth 1, after the third slot (cells 23–28) has been
                // moved, its field 2 is written again from slot 0's cells 11–16 plus 30. This
                // replaces the delta that was just applied to that slot.
                if (slot == 2 && cursorDepth == 1) {
                    setTile(20, 23, 2, updateCellState2(20, 11) + 30);
                    setTile(20, 24, 2, updateCellState2(20, 12) + 30);
                    setTile(20, 26, 2, updateCellState2(20, 14) + 30);
                    setTile(20, 27, 2, updateCellState2(20, 15) + 30);
                    setTile(20, 28, 2, updateCellState2(20, 16) + 30);
                    setTile(20, 25, 2, updateCellState2(20, 13) + 30);
                }
            }
        }
    }

    /**
     * Writes field 2 of slot 0's six cells as their updateCellState2 value plus 30. This is the
     * same offset shiftRows applies to the third slot when cursorDepth is 1.
     */
    private static void highlightRows() {
        setTile(20, 11, 2, updateCellState2(20, 11) + 30);
        setTile(20, 12, 2, updateCellState2(20, 12) + 30);
        setTile(20, 14, 2, updateCellState2(20, 14) + 30);
        setTile(20, 15, 2, updateCellState2(20, 15) + 30);
        setTile(20, 16, 2, updateCellState2(20, 16) + 30);
        setTile(20, 13, 2, updateCellState2(20, 13) + 30);
    }

    /**
     * Shows dialog cells 61–64 with value 538 in field 16 of cell 63. Unlike startPurchase, it
     * leaves the screen state, the list rows and the markers as they are.
     */
    private static void showPurchaseDialog() {
        setTile(20, 61, 11, 1);
        setCellVisible(20, 62, true);
        setTile(20, 63, 16, 538);
        setTile(20, 63, 17, 1);
        setCellEnabledAt(20, 64, true);
    }

    /**
     * Opens the same dialog, cells 61–64, with the caller's value in cell 63 and sets confirmQuit.
     * setScreenActive(false) also runs resetMenu, and hiding the rows and clearing the markers
     * keeps input off the list until cancelPurchase or resetStore closes the dialog.
     */
    private static void startPurchase(int i) {
        confirmQuit = true;
        setScreenActive(false);
        flagV = false;
        setTile(20, 61, 11, 1);
        setCellVisible(20, 62, true);
        setTile(20, 63, 16, i);
        setTile(20, 63, 17, 1);
        setTile(20, 64, 17, 42);
        // Fields 2 and 3 of the button cell are copied from row 1 of table 8; cells 51, 58 and 71
        // take the same values.
        setTile(20, 64, 2, getSpriteCoord(8, 1, 2));
        setTile(20, 64, 3, getSpriteCoord(8, 1, 3));
        setCellEnabledAt(20, 64, true);
        setAllRowsVisible(false);
        setMarkers(-1, -1);
        setCellEnabledAt(20, 76, false);
    }

    /**
     * Closes the dialog that startPurchase opened and turns the screen back on. The list rows stay
     * hidden, while the markers are set back to (0, -1).
     */
    private static void cancelPurchase() {
        confirmQuit = false;
        setTile(20, 61, 11, 0);
        clearFlag10(62);
        setTile(20, 63, 17, 0);
        setCellEnabledAt(20, 64, false);
        setScreenActive(true);
        setAllRowsVisible(false);
        setMarkers(0, -1);
    }

    /**
     * Shows the waiting dialog, cells 45–47 with value 541, hides the list and sets busy3.
     * Clearing the keys stops a press made just before the dialog from acting on it;
     * beginTransaction closes this dialog again.
     */
    private static void startLoading() {
        setScreenActive(false);
        setTile(20, 45, 11, 1);
        setCellVisible(20, 46, true);
        setTile(20, 47, 16, 541);
        setTile(20, 47, 17, 1);
        setAllRowsVisible(false);
        setMarkers(-1, -1);
        setCellEnabledAt(20, 76, false);
        busy3 = true;
        BaseCanvas.clearKeys();
    }

    /**
     * Closes the waiting dialog and makes the list usable again, then resets soundOn3, adShowing
     * and frameCountdown (to 3). onStateChanged calls it first in several cases so that a waiting
     * dialog is gone before the next dialog opens. lastSaveTime is set to the current time in
     * milliseconds.
     */
    private static void beginTransaction() {
        lastSaveTime = System.currentTimeMillis();
        setTile(20, 45, 11, 0);
        clearFlag10(46);
        setTile(20, 47, 17, 0);
        setAllRowsVisible(true);
        setMarkers(0, -1);
        busy3 = false;
        BaseCanvas.clearKeys();
        soundOn3 = true;
        adShowing = false;
        frameCountdown = 3;
    }

    /**
     * Closes the dialog at cells 48–55 that onStateChanged case 2 opens and clears assetsLoaded
     * and busy3. It passes true to updateCellState for cells 0–10, where case 2 passed false.
     */
    private static void resetMenu() {
        assetsLoaded = false;
        setTile(20, 48, 11, 0);
        clearFlag10(49);
        setTile(20, 50, 17, 0);
        setTile(20, 51, 2, getSpriteCoord(8, 1, 2));
        setTile(20, 51, 3, getSpriteCoord(8, 1, 3));
        setCellEnabledAt(20, 51, false);
        setCellEnabledAt(20, 53, false);
        setCellEnabledAt(20, 55, false);
        setMarkers(0, -1);
        busy3 = false;
        for (int col = 0; col < 11; col++) {
            updateCellState(20, col, true);
        }
    }

    /**
     * Closes dialog 61–64 and resets field 16 of cell 63 to -1. It then shows the rows again,
     * re-enables cell 73 and clears both busy3 and confirmQuit, leaving the store ready for input.
     */
    private static void resetStore() {
        setTile(20, 61, 11, 0);
        clearFlag10(62);
        setTile(20, 63, 16, -1);
        setTile(20, 63, 17, 0);
        setCellEnabledAt(20, 64, false);
        setAllRowsVisible(true);
        setMarkers(0, -1);
        setCellEnabledAt(20, 73, true);
        busy3 = false;
        confirmQuit = false;
    }

    /**
     * Shows the purchase result for the row that selectItem saved in adTimer. The dialog uses
     * cells 65–71 and shows that row's item and its column 10 and 11 values. It adds column 5 of
     * the row to bonusType and saves the game, and the dialog stays modal (busy3,
     * bonusRoundActive) until finishPurchase.
     */
    private static void confirmPurchase() {
        beginTransaction();
        // Despite the name, status holds column 6, the column refreshCoinList reads as the item
        // id; it is shown in field 16 of cell 68.
        short status = getSpriteCoord(65, adTimer, 6);
        short valueA = getSpriteCoord(65, adTimer, 10);
        short valueB = getSpriteCoord(65, adTimer, 11);
        setScreenActive(false);
        flagV = false;
        setTile(20, 65, 11, 1);
        setCellVisible(20, 66, true);
        setTile(20, 68, 16, status);
        setTile(20, 68, 17, 1);
        setTile(20, 69, 5, valueA);
        setTile(20, 69, 6, valueB);
        setCellVisible(20, 69, true);
        setTile(20, 67, 16, 534);
        setTile(20, 67, 17, 1);
        setTile(20, 71, 2, getSpriteCoord(8, 1, 2));
        setTile(20, 71, 3, getSpriteCoord(8, 1, 3));
        setTile(20, 71, 17, 42);
        setCellEnabledAt(20, 71, true);
        setAllRowsVisible(false);
        setCellEnabledAt(20, 73, false);
        setMarkers(-1, -1);
        busy3 = true;
        playSound(50, 1, false, false);
        short amount = getSpriteCoord(65, adTimer, 5);
        // The amount is added, not assigned, so every confirmed purchase adds to bonusType.
        bonusType += amount;
        // pollState compares adCooldown with the record count, so setting it to 6 makes the next
        // poll call onStateChanged again unless the count is also 6.
        adCooldown = 6;
        saveGame();
        bonusRoundActive = true;
    }

    /**
     * Closes the result dialog and shows the list again. Cell 73 is re-enabled only if at least
     * one item is listed. It then asks for a change to screen 32 with transitionType 1 and
     * direction2 -1, the same three fields the menus set when they leave.
     */
    private static void finishPurchase() {
        setTile(20, 65, 11, 0);
        setCellVisible(20, 66, false);
        setTile(20, 71, 17, 42);
        setTile(20, 68, 17, 0);
        setCellVisible(20, 69, false);
        setTile(20, 67, 17, 0);
        setCellEnabledAt(20, 71, false);
        setAllRowsVisible(true);
        setMarkers(0, -1);
        if (coinCount2 > 0) {
            setCellEnabledAt(20, 73, true);
        }
        busy3 = false;
        bonusRoundActive = false;
        cursorCol = 32;
        transitionType = 1;
        direction2 = -1;
    }

    /**
     * Turns the store screen's own cells on or off together: cell 56 field 11, cell 57 shown, cell
     * 58 enabled, cell 59 field 17 (read by checkPendingPurchase) and cell 60's flag. Turning it
     * off also closes the 48–55 dialog through resetMenu. Turning it on sets phase2 to 2, which
     * makes the key handlers swallow arrow keys. Cells 0–10 always get the opposite of active.
     */
    private static void setScreenActive(boolean active) {
        int value = active ? 1 : 0;
        setTile(20, 56, 11, value);
        if (!active) {
            resetMenu();
        }
        setCellVisible(20, 57, active);
        setTile(20, 58, 2, getSpriteCoord(8, 1, 2));
        setTile(20, 58, 3, getSpriteCoord(8, 1, 3));
        setCellEnabledAt(20, 58, active);
        setTile(20, 59, 17, value);
        setTileFlag17(20, 60, active);
        if (active) {
            phase2 = 2;
        }
        setCellEnabledAt(20, 76, false);
        for (int col = 0; col < 11; col++) {
            updateCellState(20, col, !active);
        }
    }

    private static void checkPendingPurchase() {
        // adUrl is drawn in cell 59 only while setScreenActive(true) has left that cell's field 17
        // at 1.
        if (getSpriteCoord(20, 59, 17) == 1) {
            drawTextAt(adUrl, 20, 59, 0, 0);
        }
    }

    /**
     * Maps content ids to indexes in reverse order, for example 451 to 4 and 454 to 1. Any other
     * id, 452 giving 3 aside, returns -1.
     */
    private static int contentIdToIndex(int i) {
        int i2 = -1;
        switch (i) {
            case 451 :
                i2 = 4;
                break;
            case 452 :
                i2 = 3;
                break;
            case 453 :
                i2 = 2;
                break;
            case 454 :
                i2 = 1;
                break;
        }
        return i2;
    }

    private static void setAllRowsVisible(boolean visible) {
        // Covers only the cells of listed slots, coinCount2 × 6 cells from cell 11. With 2 slots
        // that is cells 11–22; with none, nothing changes.
        for (int i = 0; i < coinCount2 * 6; i++) {
            updateCellState(20, i + 11, visible);
        }
    }

    private void onStateChanged(int newState) {
        // newState is stored before the switch, so pollState calls this method once for each
        // change. A value that no case lists is still stored and has no other effect.
        adCooldown = newState;
        switch (newState) {
            case 0 :
                setScreenActive(false);
                // State 0 turns the screen off and passes hudValue through languageCode to
                // fromFixed.
                BaseCanvas.fromFixed(BaseCanvas.languageCode(hudValue));
                return;
            case 1 :
            case 9 :
                setScreenActive(false);
                startLoading();
                setCellEnabledAt(20, 73, false);
                setMarkers(-1, -1);
                return;
            case 2 :
                // The first branch runs only when active2 and flagV are both set. Otherwise the
                // 48–55 dialog opens with two markers and phase2 set to 3, so keys 53 and SELECT
                // become FIRE. The branch also sets flagV, so the next state 2 with active2 takes
                // the first branch.
                if (active2 && flagV) {
                    adUrl = "";
                    resetMenu();
                    setScreenActive(true);
                    setAllRowsVisible(false);
                    setCellEnabledAt(20, 73, false);
                } else {
                    beginTransaction();
                    flagV = true;
                    setScreenActive(false);

                    setTile(20, 48, 11, 1);
                    setCellVisible(20, 49, true);
                    setTile(20, 50, 17, 1);
                    setTile(20, 51, 2, getSpriteCoord(8, 1, 2));
                    setTile(20, 51, 3, getSpriteCoord(8, 1, 3));
                    setCellEnabledAt(20, 51, true);
                    setCellEnabledAt(20, 53, true);
                    setCellEnabledAt(20, 55, true);
                    setAllRowsVisible(false);
                    setMarkers(0, 1);
                    busy3 = true;
                    phase2 = 3;
                    for (int col = 0; col < 11; col++) {
                        updateCellState(20, col, false);
                    }
                    assetsLoaded = true;
                    setCellEnabledAt(20, 73, false);
                    adUrl = "";
                    saveGame();
                }
                hasHelp = false;
                return;
            case 3 :
            case 11 :
                beginTransaction();
                setScreenActive(false);
                // States 3 and 11 save BaseCanvas.getTotal() in adDuration and open dialog 61–64
                // with -1 in cell 63 and 22 in cell 64. Setting coinWarning stops pollState from
                // passing on any further changes while it stays set.
                adDuration = BaseCanvas.getTotal();
                setTile(20, 61, 11, 1);
                setCellVisible(20, 62, true);
                setTile(20, 63, 16, -1);
                setTile(20, 63, 17, 1);
                setTile(20, 64, 17, 22);
                setTile(20, 64, 2, getSpriteCoord(8, 1, 2));
                setTile(20, 64, 3, getSpriteCoord(8, 1, 3));
                confirmQuit = true;
                setCellEnabledAt(20, 64, true);
                setAllRowsVisible(false);
                setMarkers(-1, -1);
                setCellEnabledAt(20, 73, false);
                busy3 = true;
                coinWarning = true;
                hasHelp = false;
                return;
            case 5 :
                return;
            // State 10 first closes the waiting dialog and then falls into state 6, which rebuilds
            // the store list.
            case 10 :
                beginTransaction();
                // falls through
            case 6 :
                refreshCoinList(0);
                if (coinCount2 > 0 && !busy3) {
                    setCellEnabledAt(20, 73, true);
                }
                // With no dialog up, the markers are restored; with busy3 set they stay cleared.
                // The break ends the method the same way as the return.
                if (!busy3) {
                    setMarkers(0, -1);
                    return;
                } else {
                    break;
                }
            // State 7 shows the result of the purchase of the row held in adTimer.
            case 7 :
                confirmPurchase();
                hasHelp = false;
                break;
            // State 8 closes the waiting dialog, turns the screen on with the list rows hidden,
            // clears adUrl and saves.
            case 8 :
                beginTransaction();
                setScreenActive(true);
                setAllRowsVisible(false);
                setCellEnabledAt(20, 73, false);
                adUrl = "";
                saveGame();
                return;
            // State 12 shows the waiting dialog again and disables cell 73 without turning the
            // screen off first.
            case 12 :
                startLoading();
                setCellEnabledAt(20, 73, false);
                return;
        }
        return;
    }

    /**
     * Called repeatedly; it acts only when the record count differs from the last state handled,
     * and not at all while coinWarning is set.
     */
    private void pollState() {
        int current = BaseCanvas.getRecordCount();
        if (adCooldown != current && !coinWarning) {
            onStateChanged(current);
        }

    }

    /**
     * While phase is 33, keys are remapped before the base class sees them. If phase2 is 2 (screen
     * on), SELECT becomes FIRE and the four arrow keys are dropped. For any phase2 other than 0 or
     * 2, key code 53 and SELECT both become FIRE. In all other phases, keys pass through
     * unchanged.
     */
    protected final void keyPressed(int keyCode) {
        if (phase == 33 && phase2 == 2) {
            if (keyCode == KeyCodes.SELECT) {
                keyCode = KeyCodes.FIRE;
            } else if (keyCode == KeyCodes.UP || keyCode == KeyCodes.DOWN || keyCode == KeyCodes.LEFT
                    || keyCode == KeyCodes.RIGHT) {
                return;
            }

        } else if (phase == 33 && phase2 != 2 && phase2 != 0) {
            if (keyCode == 53 || keyCode == KeyCodes.SELECT) {
                keyCode = KeyCodes.FIRE;
            }

        }
        super.keyPressed(keyCode);
    }

    /**
     * Uses the same remapping as keyPressed, so every press and its release reach the base class
     * as the same key code and a dropped arrow press has no matching release.
     */
    protected final void keyReleased(int keyCode) {
        if (phase == 33 && phase2 == 2) {
            if (keyCode == KeyCodes.SELECT) {
                keyCode = KeyCodes.FIRE;
            } else if (keyCode == KeyCodes.UP || keyCode == KeyCodes.DOWN || keyCode == KeyCodes.LEFT
                    || keyCode == KeyCodes.RIGHT) {
                return;
            }

        } else if (phase == 33 && phase2 != 2 && phase2 != 0) {
            if (keyCode == 53 || keyCode == KeyCodes.SELECT) {
                keyCode = KeyCodes.FIRE;
            }

        }
        super.keyReleased(keyCode);
    }

    /**
     * Main-menu handler driven by an event code. Event 0 sets the screen up and plays the fade-in
     * (direction2 1). Event 1 reads input and updates the fade, event 2 draws, event 3 stores the
     * selection, and event 4 stops sounds.
     */
    private static void updateMainMenu(int event) {
        if (event == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            restoreTiles(23);
            setMarkers(0, 1);
            // The selection is restored from autosaveInterval, where event 3 stored it, so the
            // menu reopens on the item last chosen.
            selectedIndex = autosaveInterval;

            // Cell 3 (item 0) is disabled while creditsOpen is set, and cell 11 (item 4) is
            // disabled when canPlay or creditsOpen is set; this matches the wrap ranges used
            // further down.
            setCellEnabledAt(23, 3, !creditsOpen);

            if (canPlay || creditsOpen) {
                setCellEnabledAt(23, 11, false);
            } else {
                setCellEnabledAt(23, 11, true);
            }
            // Calling setToggles with the current values changes no setting; it only refreshes the
            // two toggle icons.
            setToggles(altColor, dirty);
            inDelay = false;
        }

        if (event == 3) {
            menuLocked = true;
            autosaveInterval = selectedIndex;
        }

        if (event == 1) {
            // Input is read only when phase3 is 0; event 0 sets it to 1, so nothing responds until
            // it returns to 0.
            if (phase3 == 0) {
                int action;
                int key;
                // A pending confirmation is used once: both flags are cleared. If animRunning is
                // set, the game is reset and saved, another menu opens after a 200-tick delay, and
                // the selection goes back to 0 with autosaveEnabled set.
                if (confirmed && advancePending) {
                    advancePending = false;
                    confirmed = false;

                    if (animRunning) {
                        resetGame();
                        saveGame();

                        delayTicks = 200L;
                        openMenuAt(53, 1, false, true, 120);
                        busy2 = true;
                        resetTimers(23);
                        setCellEnabledAt(23, 11, false);
                        autosaveEnabled = true;
                        selectedIndex = 0;
                    }

                    if (hasShield) {
                        updateTiles(23);
                    }

                    inDelay = false;
                }

                updateTiles(23);

                // findActiveTileValue gives an action from the tile layer that matches the key
                // choices: 24 acts like item 0, 23 like item 1, 25 and 26 flip the two toggles, 28
                // opens the confirm menu like item 4, and 29 changes to screen 11.
                if ((action = findActiveTileValue(23)) == 23) {
                    cursorCol = 21;
                    transitionType = 4;
                    direction2 = -1;
                } else if (action == 24) {
                    cursorCol = 14;
                    transitionType = 4;
                    direction2 = -1;
                } else if (action == 25) {
                    setToggles(!altColor, dirty);
                } else if (action == 26) {
                    setToggles(altColor, !dirty);
                } else if (action == 28) {
                    advancePending = false;
                    delayTicks = 200L;
                    int menuWidth = 684;
                    if (active2) {
                        menuWidth = 90;
                    }
                    // The first argument to openMenu is 684, or 90 when active2 is set. busy2 then
                    // blocks further confirm keys, and confirmed marks the menu as open so the
                    // branch above can act on it.
                    openMenu(menuWidth, 0, true, false);
                    busy2 = true;
                    confirmed = true;
                } else if (action == 29) {
                    cursorCol = 11;
                    transitionType = 4;
                    direction2 = -1;
                }

                key = readKey();
                // All five highlight cells (3, 5, 7, 9, 11 for items 0–4) are cleared and then
                // only the selected one is set, so at most one item is shown as selected.
                setTile(23, 5, 20, 0);
                setTile(23, 3, 20, 0);
                setTile(23, 7, 20, 0);
                setTile(23, 9, 20, 0);
                setTile(23, 11, 20, 0);

                if (selectedIndex == 0) {
                    setTile(23, 3, 20, 1);
                } else if (selectedIndex == 1) {
                    setTile(23, 5, 20, 1);
                } else if (selectedIndex == 2) {
                    setTile(23, 7, 20, 1);
                } else if (selectedIndex == 3) {
                    setTile(23, 9, 20, 1);
                } else if (selectedIndex == 4) {
                    setTile(23, 11, 20, 1);
                }

                // Keys 1 or 8 step the selection back and keys 2 or 14 step it forward, wrapping
                // within 1–3 while creditsOpen, 0–3 with canPlay, and 0–4 otherwise. Example: with
                // creditsOpen, going back from 1 gives 0, which wraps to 3.
                if (key == 1 || key == 8) {
                    selectedIndex--;
                    if (creditsOpen) {
                        if (selectedIndex < 1) {
                            selectedIndex = 3;
                        }
                    } else if (canPlay) {
                        if (selectedIndex < 0) {
                            selectedIndex = 3;
                        }
                    } else if (selectedIndex < 0) {
                        selectedIndex = 4;
                    }
                    playSound(47, 1, false, false);
                } else if (key == 2 || key == 14) {
                    selectedIndex++;
                    if (creditsOpen) {
                        if (selectedIndex > 3) {
                            selectedIndex = 1;
                        }
                    } else if (canPlay) {
                        if (selectedIndex > 3) {
                            selectedIndex = 0;
                        }
                    } else if (selectedIndex > 4) {
                        selectedIndex = 0;
                    }
                    playSound(47, 1, false, false);
                } else if ((key == 18 || key == 5 || key == 11) && !busy2) {
                    switch (selectedIndex) {
                        case 0 :
                            cursorCol = 14;
                            transitionType = 4;
                            direction2 = -1;
                            playSound(48, 1, false, false);
                            break;
                        case 1 :
                            cursorCol = 21;
                            transitionType = 4;
                            direction2 = -1;
                            playSound(48, 1, false, false);
                            break;
                        case 2 :
                            setToggles(!altColor, dirty);
                            break;
                        case 3 :
                            setToggles(altColor, !dirty);
                            break;
                        case 4 :
                            advancePending = false;
                            delayTicks = 200L;
                            inDelay = true;
                            int menuWidth = 684;
                            if (active2) {
                                menuWidth = 90;
                            }
                            openMenu(menuWidth, 0, true, false);
                            busy2 = true;
                            confirmed = true;
                            playSound(48, 1, false, false);
                            break;
                    }
                } else if (key == 19) {
                    saveGame();
                    if (autosaveEnabled && !creditsOpen) {
                        cursorRow = 13;
                        cursorCol = 4;
                        animFrameC = 2;
                        animFrameD = 6;
                        transitionType = 1;
                        direction2 = -1;
                        playSound(49, 1, false, false);
                    } else {
                        if (creditsOpen) {
                            cursorCol = 7;
                            selectedIndex = 2;
                        } else {
                            cursorCol = 6;
                        }
                        transitionType = 4;
                        direction2 = -1;
                        playSound(49, 1, false, false);
                    }
                }
            }

            // The fade is updated on every update event, even while input is locked.
            updateFade();
        }

        if (event == 2) {
            // The background and the static tiles (processTiles with true) are drawn only once
            // after needsRedraw2 is set. While phase3 is still nonzero, the moving tiles are drawn
            // once with them; after that, the moving tiles are drawn every frame with the shake
            // offset. Nothing is drawn while inDelay is set.
            if (needsRedraw2 && !inDelay) {
                needsRedraw2 = false;
                fillBackground(-13859588);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                processTiles(23, true, 0, 0);

                if (phase3 != 0) {
                    processTiles(23, false, 0, 0);
                }
            }

            int shake = getShake();

            if (phase3 == 0 && !inDelay) {
                processTiles(23, false, shake, 0);
            }
        }

        if (event == 4) {
            stopSounds();
        }
    }

    /**
     * Side effects happen only when a value actually changes. Turning altColor on stops sounds if
     * channelMode is 1 and slot 0 is in use, then plays sound 48. Turning dirty off stops music
     * channel 0. Turning it on, with slot 0 free, queues track cameraZoom while credits are open
     * (only if it is not negative) and track 0 otherwise.
     */
    private static void setToggles(boolean newAltColor, boolean newDirty) {
        if (altColor != newAltColor) {
            altColor = newAltColor;
            if (newAltColor) {
                if (SoundEngine.channelMode == 1 && activeSlots[0] != -1) {
                    stopSounds();
                }
                playSound(48, 1, false, false);
            }
        }
        if (dirty != newDirty) {
            dirty = newDirty;
            if (!newDirty) {
                MusicPlayer.stop(0);
            } else if (activeSlots[0] == -1) {
                if (creditsOpen) {
                    if (cameraZoom >= 0) {
                        queueSound(cameraZoom, 1);
                    }
                } else {
                    queueSound(0, 1);
                }
            }
        }

        // The icons are written on every call, 70/71 for altColor and 68/69 for dirty, so this
        // method also serves to refresh them.
        setTile(23, 8, 16, altColor ? 70 : 71);
        setTile(23, 10, 16, dirty ? 68 : 69);
    }

    /**
     * Pages through the rows of table 67. There are 24 entries, or 23 without active2, so the last
     * row can only be reached when active2 is set. The counter and both highlight arrows are drawn
     * from menuSelection.
     */
    private static void updateSubMenu(int event) {
        int key;
        if (event == 0) {
            phase3 = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            direction2 = 1;
            restoreTiles(22);
            setMarkers(0, -1);
            menuItemCount = 24;
            if (!active2) {
                menuItemCount--;
            }
            showItemInfo(menuSelection);
        }

        if (event == 1) {
            if (phase3 == 0) {
                key = readKey();
                setTile(22, 5, 20, 0);
                setTile(22, 6, 20, 0);

                if (key == 12 || key == 4) {
                    // Keys 12 or 4 step forward and keys 10 or 3 step back, and wrapIndex holds
                    // the selection within 0 to menuItemCount-1. Only the arrow cell for the
                    // direction of the last step is lit, because both are cleared on each update.
                    menuSelection++;
                    menuSelection = wrapIndex(menuSelection, 0, menuItemCount - 1);
                    showItemInfo(menuSelection);
                    setTile(22, 5, 20, 1);
                    setTile(22, 6, 20, 0);
                    playSound(47, 1, false, false);
                } else if (key == 10 || key == 3) {
                    menuSelection--;
                    menuSelection = wrapIndex(menuSelection, 0, menuItemCount - 1);
                    showItemInfo(menuSelection);
                    setTile(22, 5, 20, 0);
                    setTile(22, 6, 20, 1);
                    playSound(47, 1, false, false);
                }

                key = readKey();
                // Confirm keys do nothing on this screen; key 19 returns to screen 10 with
                // transitionType 4.
                if (key == 18 || key == 5 || key == 11) {
                } else if (key == 19) {
                    cursorCol = 10;
                    transitionType = 4;
                    direction2 = -1;
                    playSound(49, 1, false, false);
                }

                advanceAnimations(22);
            }

            updateFade();
        }

        if (event == 2) {
            if (needsRedraw2) {
                needsRedraw2 = false;
                fillBackground(-13859588);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            }

            int shake = getShake();

            if (phase3 == 0) {
                processTiles(22, false, shake, 0);
                // The counter is 1-based, so selection 0 of 24 entries shows "1/24".
                drawTextAt(new StringBuffer().append("").append(menuSelection + 1).append("/").append(menuItemCount).toString(), 22, 4, 0, 0);
            }
        }

        if (event == 4) {
            stopSounds();
        }
    }

    /**
     * Copies columns 5, 6, 7, 10 and 11 of table 67's row into field 16 of cells 3, 7, 8, 9 and 10
     * of layer 22. It does no range check, so the caller must keep index within the table.
     */
    private static void showItemInfo(int index) {
        setTile(22, 3, 16, getSpriteCoord(67, index, 5));
        short valueA = getSpriteCoord(67, index, 6);
        short valueB = getSpriteCoord(67, index, 7);
        setTile(22, 7, 16, valueA);
        setTile(22, 8, 16, valueB);

        short valueC = getSpriteCoord(67, index, 10);
        short valueD = getSpriteCoord(67, index, 11);
        setTile(22, 9, 16, valueC);
        setTile(22, 10, 16, valueD);

        // Field 17 of cell 4 is cleared; updateSubMenu draws the counter text into that cell
        // itself.
        setTile(22, 4, 17, 0);
    }

}
