/*
 * Runs the coin shop screen (screen 24), plus a few helpers for audio toggles, an item detail
 * panel and the level-name banner. runPhase3 is called with a phase number: 0 builds the shop, 1
 * handles input each frame, 2 paints, and 3 saves on leave. setOption turns the purchase state
 * reported by DeviceCheck into one dialog layout and stores that state in currentCategory.
 * refreshSetting re-runs setOption only when that state has changed. Static flags such as
 * dialogOpen, amountSale, saleItems, inputCode, resultPending and purchaseDone carry shop state
 * from one phase call to the next.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field below is static, so all instances of this canvas share one shop, menu and audio
 * state.
 */
public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
    private static int[] sharedValues;
    private static int targetScreen;
    private static int exitMode;
    private static int exitParam;
    private static int exitSubParam;
    private static int menuIndex;
    private static int menuCount;
    private static int menuOffset;
    private static int menuTop;
    private static int menuBottom;
    public static int levelIndex;
    public static boolean[] levelFlags;
    private static byte[] levelBytes;
    private static byte[] recordBytes;
    private static boolean iapAvailable;
    private static int cursorY;
    private static int cursorX;
    private static int exitStep;
    private static boolean subScreenOpened;
    private static boolean subScreenClosed;
    private static int[] layerIndices;
    private static Scene activeScene;
    private static Image bufferImage;
    private static Graphics backGraphics;
    private static Graphics screenGraphics;
    private static char[] textChars;
    private static int[] tempValues;
    private static boolean[] buttonFlags;
    private static byte[] byteTable;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static int[] musicTracks;
    private static boolean[] cellFlags;
    private static int savedTrack;
    public static int gameMode;
    private static String selectedPriceText;
    private static String[] textSlots;
    private static int[] packageValues;
    private static int worldIndex;
    private static int returnIndex;
    private static int coins;
    private static boolean sceneReady;
    private static boolean textReady;
    private static boolean codeEntryActive;
    private static byte[][] soundData;
    private static boolean inputLocked;
    private static boolean keyHeld;
    private static boolean touchActive;
    private static boolean popupShown;
    private static boolean screenDirty;
    public static final int[] spriteTable;
    private static boolean clearSelectionOnClose;
    public static int[] hitBox;
    private static Actor[] actors;
    private static boolean[] pointerEvents;
    static boolean[] stringFlags;
    private static int stageNumber;
    private static byte[] timerDigits;
    private static boolean returnToGame;
    private static boolean returnBlocked;
    private static boolean resumeSavedTrack;
    private static boolean exitRequested;
    private static boolean openedFromMenu;
    /**
     * Number of valid leading entries in saleItems. It bounds every loop over market slots, so
     * slots past this count are never tapped or highlighted.
     */
    private static int amountSale;
    /**
     * True while an overlay covers the item grid (package confirm, loading, code prompt, result or
     * thank-you). While it is set, item taps are ignored and rebuildSaleList keeps the grid
     * disabled.
     */
    private static boolean dialogOpen;
    /**
     * Row indices into table 77 for the items listed in the market, in table order. Unused entries
     * hold -1.
     */
    private static int[] saleItems;
    /**
     * Table 77 row of the item tapped last. confirmTransaction reads its name, icons and coin
     * amount from that row.
     */
    private static int selectedItem;
    /**
     * Last DeviceCheck state applied by setOption. Input handling and painting branch on it: 10/6
     * list items, 2/8 enter a code, 3/11 show a result, and 1/9/12 are loading states.
     */
    private static int currentCategory;
    /**
     * Digits typed on the keypad, at most five. It is parsed with Integer.parseInt, so it must
     * hold digits only.
     */
    private static String inputCode;
    /**
     * Read from DeviceCheck when a result dialog opens. Painting uses its absolute value to choose
     * string 631 + |errorCode|.
     */
    private static int errorCode;
    /**
     * Set while a result dialog is shown. It stops refreshSetting from replacing that dialog, and
     * it makes key 19 do nothing until the dialog is dismissed.
     */
    private static boolean resultPending;
    private static boolean resultShown;
    /**
     * Set once coins have been credited. Command 42 then dismisses the thank-you dialog instead of
     * reopening the keypad.
     */
    private static boolean purchaseDone;
    private static boolean waitingSubScreen;
    /**
     * Set after a purchase request is started, so phase 1 polls refreshSetting every frame. The
     * setOption cases that end a transaction clear it again.
     */
    private static boolean transactionUpdated;
    private static int languageIndex;
    /**
     * While this is nonzero, phase 1 skips all shop input and phase 2 paints only the scrolling
     * background.
     */
    private static int introState;
    private static long startTime;
    /**
     * Set to 1 when the shop opens and to -1 on every exit path.
     */
    private static int shopStatus;
    /**
     * Requests one full background repaint into the back buffer on the next paint phase.
     */
    private static boolean refreshAll;
    /**
     * Current drawing target. Phase 2 points it at the back buffer for the background, then at the
     * screen graphics for the rest.
     */
    public static Graphics graphics = null;
    private static Graphics defaultGraphics = null;
    static int selectionIndex;
    static int screenWidth = 400;
    static int screenHeight = 240;

    /**
     * Hides the package confirmation overlay (widgets 95 and 98) and re-enables the item cells and
     * the cursor, undoing what command 17 opens. Field 27 of widget 98 goes back to 0, which marks
     * the overlay as closed.
     */
    private static void closePackageDialog() {
        setSpriteValue(24, 95, 11, 0);
        setCellFlag(24, 96, true);
        setSpriteValue(24, 98, 27, 0);
        setCellFlag(24, 98, false);
        setCellActive(true);
        setCursor(0, -1);
        dialogOpen = false;
    }

    /**
     * Phase 0 prepares the shop, 1 processes input, 2 paints, and 3 runs when the shop is left.
     * Because the phases are tested with separate ifs, only one block runs for a given value.
     */
    private void runPhase3(int phase) {
        if (phase == 0) {
            introState = 1;
            startTime = 0L;
            refreshAll = true;
            shopStatus = 1;
            resetScreen(24);
            resetScreen(2);
            refreshHud();
            // All four slots are hidden first; rebuildSaleList, reached through setOption, shows
            // the priced ones again.
            for (int i = 0; i < 4; i++) {
                resetMarketSlot(i);
            }
            amountSale = 0;
            setCursor(0, -1);
            dialogOpen = false;
            resultPending = false;
            // Without in-app purchase, a message dialog (string 538 in widget 86, OK cell 87) is
            // shown and DeviceCheck is never asked for a state. Otherwise the current state is
            // applied at once.
            if (!iapAvailable) {
                setSpriteValue(24, 84, 11, 1);
                setActiveFlag(24, 85, true);
                setSpriteValue(24, 86, 16, 538);
                setSpriteValue(24, 86, 17, 1);
                setCellFlag(24, 87, true);
            } else {
                setOption(DeviceCheck.getState());
            }
            resultShown = false;
            setSpriteValue(24, 10, 17, 1);
            setSpriteValue(24, 10, 18, 2);
            setCellFlag(24, 99, false);
            // If code entry was under way, the keypad reopens with an empty code and the item
            // cells disabled.
            if (iapAvailable && codeEntryActive) {
                inputCode = "";
                resetConsumeText();
                setKeypadVisible(true);
                setCellActive(false);
                setCellFlag(24, 96, false);
            }
            // Right after setOption this call changes nothing, unless DeviceCheck's state has
            // moved on in the meantime.
            refreshSetting();
        }
        if (phase == 3) {
            // Saves before the HUD refresh so that coins credited during the visit are kept.
            saveGame();
            refreshHud();
            openedFromMenu = false;
        }
        if (phase == 1) {
            // A started purchase is polled every frame until its state changes.
            if (iapAvailable && !purchaseDone && transactionUpdated) {
                refreshSetting();
            }
            if (introState == 0) {
                updateButtonFilters(24);
                // The close of the confirm sub-screen opened by command 28 is consumed once here.
                // The selection is reset only if clearSelectionOnClose asks for it.
                if (waitingSubScreen && subScreenClosed) {
                    subScreenClosed = false;
                    waitingSubScreen = false;
                    if (clearSelectionOnClose) {
                        selectionIndex = -1;
                    }
                }
                // The branches below compare the value from getCommand(24) against fixed cell ids.
                int command = getCommand(24);
                // Leaves to screen 11 with exit values 4/5/31, the same exit taken by the back key
                // when the shop was opened from the menu.
                if (command == 10) {
                    targetScreen = 11;
                    exitMode = 4;
                    exitParam = 5;
                    exitSubParam = 31;
                    exitStep = 1;
                    shopStatus = -1;
                    exitRequested = true;
                } else if (command >= 31 && command <= 40) {
                    // Numeric keypad: append the digit to the entered code
                    int val = command - 31;
                    // Caps the code at five digits: "1234" plus 7 gives "12347", and any later
                    // digit is dropped.
                    if (inputCode.length() < 5 && val >= 0 && val <= 9) {
                        inputCode = inputCode + "" + val;
                    }
                } else if (command == 27) {
                    DeviceCheck.cancelRequest();
                } else if (command == 15) {
                    // An empty code skips verification and counts as a failure. At most five
                    // digits are parsed, so the int cannot overflow.
                    boolean check = false;
                    if (inputCode.length() > 0) {
                        check = DeviceCheck.verifyCode(Integer.parseInt(inputCode));
                    }
                    if (!check) {
                        // A wrong short code shows message 649 and keeps the digits. A wrong
                        // five-digit code is cleared and shows message 539. Both paths hide the
                        // keypad through loadAreaInternal and end code entry.
                        if (inputCode.length() < 5) {
                            loadAreaInternal(649);
                        } else {
                            inputCode = "";
                            loadAreaInternal(539);
                        }
                    } else {
                        confirmTransaction();
                    }
                } else if (command == 41) {
                    // Backspace
                    if (inputCode.length() > 0) {
                        inputCode = inputCode.substring(0, inputCode.length() - 1);
                    }
                } else if (command == 17) {
                    // Acts as a toggle. With the overlay closed (field 27 is 0) and at least one
                    // item listed, it opens the confirm overlay priced from saleItems[0], the
                    // first listed package. In every other case it closes the overlay.
                    if (getSpriteValue(24, 98, 27) == 0 && amountSale > 0) {
                        int contentId = typePackage(getSpriteValue(77, 0 + saleItems[0], 6));
                        selectedPriceText = "" + DeviceCheck.getPriceLabel(contentId, "Coin");
                        setSpriteValue(24, 95, 11, 1);
                        setSpriteValue(24, 98, 27, 1);
                        setCellFlag(24, 96, false);
                        setCellFlag(24, 98, true);
                        setCellActive(false);
                        setCursor(-1, -1);
                        dialogOpen = true;
                    } else {
                        closePackageDialog();
                    }
                } else if (command == 28) {
                    // Opens confirm dialog 35 as a sub-screen; the two flags let a later frame
                    // notice when it closes.
                    showConfirmDialog(35, 0, true, false);
                    subScreenOpened = true;
                    waitingSubScreen = true;
                } else if (command == 42) {
                    // In the code-entry states 2 and 8 before any purchase, this reopens the
                    // keypad. Otherwise it dismisses the thank-you dialog, clears purchaseDone and
                    // requests exit mode 32, rebuilding the list if it is empty.
                    if (!purchaseDone && (currentCategory == 2 || currentCategory == 8)) {
                        if (dialogOpen) {
                            resetConsumeText();
                            setKeypadVisible(true);
                            setCellActive(false);
                        } else {
                            setSpriteValue(24, 84, 11, 0);
                            setActiveValue(24, 85, 0);
                            setSpriteValue(24, 86, 17, 0);
                            setCellFlag(24, 87, false);
                            setKeypadVisible(true);
                            setCellActive(false);
                            setCursor(0, -1);
                        }
                    } else {
                        setSpriteValue(24, 88, 11, 0);
                        setActiveFlag(24, 89, false);
                        setSpriteValue(24, 94, 17, 42);
                        setSpriteValue(24, 91, 17, 0);
                        setActiveFlag(24, 92, false);
                        setSpriteValue(24, 90, 17, 0);
                        setCellFlag(24, 94, false);
                        setCellActive(true);
                        setCursor(0, -1);
                        if (amountSale > 0) {
                            setCellFlag(24, 96, true);
                        }
                        dialogOpen = false;
                        purchaseDone = false;
                        exitMode = 32;
                        String debugTag = "Bao Lan 22222222222";
                        exitStep = 4;
                        shopStatus = -1;
                        if (amountSale == 0) {
                            rebuildSaleList(0);
                        }
                    }
                } else if ((currentCategory == 10 || currentCategory == 6) && !dialogOpen) {
                    for (int i = 0; i < amountSale; i++) {
                        getSpriteHitBox(24, i * 6 + 13, 0, 0, hitBox);
                        if (isPointerEvent(0) && isPointerInBounds(hitBox)) {
                            selectedItem = saleItems[i];
                            int contentId = typePackage(getSpriteValue(77, 0 + selectedItem, 6));
                            DeviceCheck.purchase(contentId, "Coin");
                            transactionUpdated = true;
                        }
                    }
                }
                // Back handling runs only when the key is not 18, 5 or 11, and either the key is
                // 19 or command 22 fired this frame.
                int key = findFreeSlot();
                if (key != 18 && key != 5 && key != 11 && (key == 19 || command == 22)) {
                    // On a result dialog (states 11/3), a key other than 19 closes it and resets
                    // DeviceCheck's result. It also clears resultPending before re-reading the
                    // state, so refreshSetting is allowed to switch layouts again.
                    if (key != 19 && (currentCategory == 11 || currentCategory == 3)) {
                        setSpriteValue(24, 84, 11, 0);
                        setActiveValue(24, 85, 0);
                        setSpriteValue(24, 86, 16, -1);
                        setSpriteValue(24, 86, 17, 0);
                        setCellFlag(24, 87, false);
                        setCellActive(true);
                        setCursor(0, -1);
                        setCellFlag(24, 96, true);
                        dialogOpen = false;
                        DeviceCheck.resetResult();
                        textSlots[10] = "" + formatNumber(coins, languageIndex);
                        enableTransition(true);
                        resultPending = false;
                        setOption(DeviceCheck.getState());
                        refreshSetting();
                        refreshSetting();
                        return;
                    }
                    // Back is ignored in the loading states.
                    if (currentCategory == 9 || currentCategory == 1 || currentCategory == 12) {
                        return;
                    }
                    if (key == 19 && resultPending) {
                        return;
                    }
                    // Exit paths are tried in order: first close an open package overlay, then
                    // leave to the menu if the shop came from there, then return to the game to
                    // screen 11 with values 2/13, and otherwise request exit mode 32.
                    if (getSpriteValue(24, 98, 27) == 1 && amountSale > 0 && key != 19) {
                        closePackageDialog();
                    } else if (openedFromMenu) {
                        targetScreen = 11;
                        exitMode = 4;
                        exitParam = 5;
                        exitSubParam = 31;
                        exitStep = 1;
                        shopStatus = -1;
                        exitRequested = true;
                        playSound(49, 1, false, false);
                    } else if (returnToGame && !returnBlocked) {
                        returnToGame = false;
                        returnIndex = 0;
                        exitStep = 1;
                        targetScreen = 11;
                        exitMode = 4;
                        exitParam = 2;
                        exitSubParam = 13;
                        shopStatus = -1;
                        playSound(49, 1, false, false);
                    } else {
                        returnBlocked = false;
                        exitMode = 32;
                        String debugTag = "Bao Lan 11111";
                        exitStep = 4;
                        shopStatus = -1;
                        playSound(49, 1, false, false);
                    }
                }
            }
            // Refreshes the coin text every update frame, formatted for the current language.
            textSlots[10] = "" + formatNumber(coins, languageIndex);
            enableTransition(true);
        }
        if (phase == 2) {
            if (refreshAll) {
                String separator1 = "###############################";
                String separator2 = "###############################";
                String separator3 = "###############################";
                new StringBuffer().append("s_refreshAll ").append(refreshAll).toString();
                refreshAll = false;
                // The background is painted once into the back buffer when refreshAll is set.
                // Drawing then switches to the screen graphics, falling back to defaultGraphics
                // when a buffer is missing.
                if (backGraphics == null) {
                    graphics = defaultGraphics;
                } else {
                    graphics = backGraphics;
                }
                setClipArea(graphics, 0, 0, screenWidth, screenHeight, true);
                paintScreenBackground(24, false, 0, 0);
                if (screenGraphics == null) {
                    graphics = defaultGraphics;
                } else {
                    graphics = screenGraphics;
                }
            }
            // The offset from setNeet shifts the screen and its text horizontally.
            int offset = setNeet();
            if (introState == 0) {
                topBanner(graphics);
                paintScreen(24, false, offset, 0);
                // The list states need only paintScreen. The code-entry states draw the typed
                // digits in cell 75 when its field 17 is 1, which setKeypadVisible sets.
                if (currentCategory != 10 && currentCategory != 6) {
                    if (currentCategory == 2 || currentCategory == 8) {
                        if (getSpriteValue(24, 75, 17) == 1) {
                            drawTextAt(inputCode, 24, 75, 0, 0);
                        }
                        return;
                    }
                    if (currentCategory == 11 || currentCategory == 3) {
                        int contentId = typePackage(getSpriteValue(77, 0 + saleItems[0], 6));
                        // Example: errorCode -2 gives costIndex 633. If the payment type is
                        // "http_2d", string 659 is drawn in place of 633; any other type draws
                        // string 633.
                        int costIndex = 631 + (errorCode < 0 ? -errorCode : errorCode);
                        if (!"http_2d".equals(DeviceCheck.getPaymentType(contentId, "Cash"))) {
                            drawTextAt(getString(costIndex), 24, 86, offset, 0);
                            return;
                        }
                        if (costIndex == 633) {
                            drawTextAt(getString(659), 24, 86, offset, 0);
                        } else {
                            drawTextAt(getString(costIndex), 24, 86, offset, 0);
                        }
                    }
                }
            } else {
                drawScrollingBackground(graphics, offset, 0, 0, 4);
            }
        }
    }

    /*
        rebuildSaleList determines which items are available for purchase
        in the market and lays them out.
     */
    private void rebuildSaleList(int currentCategory) {
        // Hide all market slots; active slots are shown again below.
        for (int i = 0; i < 4; i++) {
            resetMarketSlot(i);
        }

        // All eight entries are reset to -1 before the scan refills them.
        for (int i = 0; i < 8; i++) {
            saleItems[i] = -1;
        }

        int amount = 0;

        // Collect shop items that have a coin price.
        for (int i = 0; i < 22; i++) {
            short iAP_STATUS = getSpriteValue(77, i, 9);
            short iItemName = getSpriteValue(77, i, 6);

            if (iAP_STATUS == 0) {
                int contentId = typePackage(iItemName);
                String res = DeviceCheck.getPrice(contentId, "Coin");
                new StringBuffer().append("IAP_priceCoin0: ").append(res).append(" for iItemName: ").append(iItemName)
                        .append(" and contentId: ").append(contentId).toString();

                // Price check.
                if (res != null && res.length() > 0 && !res.equals(" ")) {
                    // Kept items stay in table order, packed at the front of saleItems.
                    saleItems[amount] = i;
                    amount++;
                }
            }
        }
        amountSale = amount;

        // Display all available items in the market.
        for (int i = 0; i < amountSale; i++) {
            int itemIndex = saleItems[i];

            // Starting widget index of the item row.
            int indexID = i * 6;
            short iItemName = getSpriteValue(77, itemIndex, 6);
            short spid1 = getSpriteValue(77, itemIndex, 10);
            short spid2 = getSpriteValue(77, itemIndex, 11);

            // Each listed item owns six widget ids starting at 11 + 6i. For example, i = 2 uses
            // ids 23 to 28: frame, icon, tappable cell, two price texts and the name frame.
            setActiveFlag(24, indexID + 11, true);

            // Icon
            setSpriteValue(24, indexID + 12, 5, spid1);
            setSpriteValue(24, indexID + 12, 6, spid2);
            setActiveFlag(24, indexID + 12, true);

            int contentid = typePackage(iItemName);

            String iapPrice = DeviceCheck.getPrice(contentid, "Coin");

            // The same price string goes into both text slots of the row.
            textSlots[indexID + 14] = "" + iapPrice;
            textSlots[indexID + 15] = "" + iapPrice;

            // Price frame
            setSpriteValue(24, indexID + 16, 17, 1);
            setSpriteValue(24, indexID + 16, 16, iItemName);

            setCellFlag(24, indexID + 13, true);

            // Layout adjustments for single or third-item display
            if (amountSale == 1 && i == 0 || amountSale == 3 && i == 2) {
                // Offset to center.
                int oWidth = 57;
                // Offsets are taken from the original x (field 2) of slot 0's widgets. The
                // centered item therefore lands 57 to the right of the first slot, even when it is
                // the third row: for i = 2, widget 23 gets widget 11's original x + 57.
                setSpriteValue(24, indexID + 11, 2, getOriginalSpriteValue(24, 11, 2) + oWidth);
                setSpriteValue(24, indexID + 12, 2, getOriginalSpriteValue(24, 12, 2) + oWidth);
                setSpriteValue(24, indexID + 14, 2, getOriginalSpriteValue(24, 14, 2) + oWidth);
                setSpriteValue(24, indexID + 15, 2, getOriginalSpriteValue(24, 15, 2) + oWidth);
                setSpriteValue(24, indexID + 16, 2, getOriginalSpriteValue(24, 16, 2) + oWidth);
                setSpriteValue(24, indexID + 13, 2, getOriginalSpriteValue(24, 13, 2) + oWidth);
            }
        }

        // If an overlay is already open, the freshly shown cells stay disabled and the cursor
        // stays hidden.
        if (dialogOpen) {
            setCellActive(false);
            setCursor(-1, -1);
            setCellFlag(24, 99, false);
        }
    }

    /**
     * Hides the six widgets of slot i (0 to 3). Field 17 set to 0 hides the price and name texts.
     */
    private static void resetMarketSlot(int i) {
        int indexID = i * 6;

        // Hide the slot's widgets
        setActiveFlag(24, indexID + 11, false);
        setActiveFlag(24, indexID + 12, false);
        setSpriteValue(24, indexID + 14, 17, 0);
        setSpriteValue(24, indexID + 16, 17, 0);
        setCellFlag(24, indexID + 13, false);
    }

    /**
     * Ends code entry and shows the message dialog (widgets 84 to 87) with string id_521 and its
     * OK cell, disabling the grid and the cursor.
     */
    private static void loadAreaInternal(int id_521) {
        setKeypadVisible(false);
        codeEntryActive = false;
        setSpriteValue(24, 84, 11, 1);
        setActiveFlag(24, 85, true);
        setSpriteValue(24, 86, 16, id_521);
        setSpriteValue(24, 86, 17, 1);
        setSpriteValue(24, 87, 17, 42);
        setCellFlag(24, 87, true);
        setCellActive(false);
        setCursor(-1, -1);
        setCellFlag(24, 99, false);
    }

    /**
     * Shows overlay 35 to 37 with string 541 over a disabled grid and sets dialogOpen.
     * hideLoadingScreen reverses it and always re-enables the cells and the cursor.
     */
    private static void showLoadingScreen() {
        setKeypadVisible(false);
        setSpriteValue(24, 35, 11, 1);
        setActiveFlag(24, 36, true);
        setSpriteValue(24, 37, 16, 541);
        setSpriteValue(24, 37, 17, 1);
        setCellActive(false);
        setCursor(-1, -1);
        setCellFlag(24, 99, false);
        dialogOpen = true;
    }

    private static void hideLoadingScreen() {
        setSpriteValue(24, 35, 11, 0);
        setActiveValue(24, 36, 0);
        setSpriteValue(24, 37, 17, 0);
        setCellActive(true);
        setCursor(0, -1);
        dialogOpen = false;
    }

    /**
     * Hides the code-entry prompt (widgets 76 to 83) and puts the cursor back on the first cell.
     */
    private static void resetConsumeText() {
        setSpriteValue(24, 76, 11, 0);
        setActiveValue(24, 77, 0);
        setSpriteValue(24, 78, 17, 0);
        setCellFlag(24, 81, false);
        setCellFlag(24, 83, false);
        setCursor(0, -1);
        dialogOpen = false;
    }

    private static void confirmTransaction() {
        // The loading overlay is removed before the thank-you dialog is built over the grid.
        hideLoadingScreen();

        short iItemName = getSpriteValue(77, selectedItem, 6);
        short spid_ICON1 = getSpriteValue(77, selectedItem, 10);
        short spid_ICON2 = getSpriteValue(77, selectedItem, 11);

        setKeypadVisible(false);
        codeEntryActive = false;

        // Updates the thank you message and icons.
        setSpriteValue(24, 88, 11, 1);
        setActiveFlag(24, 89, true);
        setSpriteValue(24, 91, 16, iItemName);
        setSpriteValue(24, 91, 17, 1);
        setSpriteValue(24, 92, 5, spid_ICON1);
        setSpriteValue(24, 92, 6, spid_ICON2);
        setActiveFlag(24, 92, true);
        setSpriteValue(24, 90, 16, 534);
        setSpriteValue(24, 90, 17, 1);
        setSpriteValue(24, 94, 17, 42);
        setCellFlag(24, 94, true);
        setCellActive(false);
        setCellFlag(24, 96, false);
        setCursor(-1, -1);
        dialogOpen = true;
        playSound(50, 1, false, false);

        // Add the purchased amount to the coin balance.
        short bonus = getSpriteValue(77, selectedItem, 5);
        // Field 5 of the item's table 77 row is the amount credited.
        coins += bonus;

        // The state is set to 6 and saved before purchaseDone, so the credited coins are stored
        // before command 42 can dismiss the dialog.
        currentCategory = 6;
        saveGame();
        purchaseDone = true;
    }

    /**
     * Toggles the keypad panel (38/39), the ten digit cells 40 to 49, cells 70 to 72, and field 17
     * of text cell 75, which phase 2 checks before drawing inputCode.
     */
    private static void setKeypadVisible(boolean visible) {
        int state = visible ? 1 : 0;
        setSpriteValue(24, 38, 11, state);
        setActiveFlag(24, 39, visible);
        for (int i = 0; i < 10; i++) {
            // Numerical keypad button
            setCellFlag(24, i + 40, visible);
        }
        setCellFlag(24, 70, visible);
        setCellFlag(24, 71, visible);
        setCellFlag(24, 72, visible);
        setSpriteValue(24, 75, 17, state);
    }

    // Maps an item name id to its package content id, -1 if none.
    private static int typePackage(int response) {
        // Example: 453 maps to 2. Any id outside 451 to 454 gives -1, which is still passed on to
        // DeviceCheck.
        switch (response) {
            case 451: {
                return 4;
            }
            case 452: {
                return 3;
            }
            case 453: {
                return 2;
            }
            case 454: {
                return 1;
            }
        }

        return -1;
    }

    private static void setCellActive(boolean active) {
        // Only the first amountSale cells are toggled, matching the slots rebuildSaleList showed.
        for (int i = 0; i < amountSale; i++) {
            setCellHighlight(24, 13 + i * 6, active);
        }
    }

    /**
     * Records the new state first, then builds the matching layout. State 0 passes a two-letter
     * language code to DeviceCheck, or null when languageIndex is above 17. States 1/9 show
     * loading, 2/8 open code entry, 3/11 show a result, 7 credits a purchase, and 10 drops loading
     * before listing items as 6 does.
     */
    private void setOption(int packageIndex) {
        currentCategory = packageIndex;
        switch (packageIndex) {
            case 0: {
                setKeypadVisible(false);
                String language;
                switch (languageIndex) {
                    case 0:
                        language = "EN";
                        break;
                    case 1:
                        language = "DE";
                        break;
                    case 2:
                        language = "FR";
                        break;
                    case 3:
                        language = "IT";
                        break;
                    case 4:
                        language = "ES";
                        break;
                    case 5:
                        language = "BR";
                        break;
                    case 6:
                        language = "PT";
                        break;
                    case 7:
                        language = "JP";
                        break;
                    case 8:
                        language = "CN";
                        break;
                    case 9:
                        language = "KR";
                        break;
                    case 10:
                        language = "RU";
                        break;
                    case 11:
                        language = "TR";
                        break;
                    case 12:
                        language = "PL";
                        break;
                    case 13:
                        language = "CZ";
                        break;
                    case 14:
                        language = "NL";
                        break;
                    case 15:
                        language = "TH";
                        break;
                    case 16:
                        language = "VI";
                        break;
                    case 17:
                        language = "AR";
                        break;
                    default:
                        language = null;
                        break;
                }
                DeviceCheck.setLanguage(language);
                return;
            }
            case 1:
            case 9:
                setKeypadVisible(false);
                showLoadingScreen();
                setCellFlag(24, 96, false);
                setCursor(-1, -1);
                return;
            case 2:
                // A second visit to state 2 during code entry reopens the keypad with an empty
                // code. The first visit shows the prompt and sets codeEntryActive, then saves so
                // that flag is stored.
                if (iapAvailable && codeEntryActive) {
                    inputCode = "";
                    resetConsumeText();
                    setKeypadVisible(true);
                    setCellActive(false);
                    setCellFlag(24, 96, false);
                } else {
                    hideLoadingScreen();
                    codeEntryActive = true;
                    setKeypadVisible(false);
                    setSpriteValue(24, 76, 11, 1);
                    setActiveFlag(24, 77, true);
                    setSpriteValue(24, 78, 17, 1);
                    setCellFlag(24, 81, true);
                    setCellFlag(24, 83, true);
                    setCellActive(false);
                    setCursor(-1, -1);
                    dialogOpen = true;
                    setCellFlag(24, 96, false);
                    inputCode = "";
                    saveGame();
                }
                transactionUpdated = false;
                return;
            case 3:
            case 11: {
                hideLoadingScreen();
                setKeypadVisible(false);
                // The error code is captured when the result dialog opens, and phase 2 paints from
                // it. resultPending keeps this dialog up until a key closes it.
                errorCode = DeviceCheck.getErrorCode();
                setSpriteValue(24, 84, 11, 1);
                setActiveFlag(24, 85, true);
                setSpriteValue(24, 86, 16, -1);
                setSpriteValue(24, 86, 17, 1);
                setSpriteValue(24, 87, 17, 22);
                setCellFlag(24, 87, true);
                setCellActive(false);
                setCursor(-1, -1);
                setCellFlag(24, 96, false);
                dialogOpen = true;
                resultPending = true;
                resultShown = true;
                transactionUpdated = false;
                return;
            }
            case 5:
                return;
            case 10:
                hideLoadingScreen();
                // falls through
            case 6:
                rebuildSaleList(0);
                // The package cell 96 is enabled only when there is something to buy and no
                // overlay is open.
                if (amountSale > 0 && !dialogOpen) {
                    setCellFlag(24, 96, true);
                }
                if (!dialogOpen) {
                    setCursor(0, -1);
                    return;
                }
                break;
            case 7:
                confirmTransaction();
                transactionUpdated = false;
                break;
            case 8:
                hideLoadingScreen();
                setKeypadVisible(true);
                setCellActive(false);
                setCellFlag(24, 96, false);
                inputCode = "";
                saveGame();
                return;
            case 12:
                showLoadingScreen();
                setCellFlag(24, 96, false);
                return;
            default:
                break;
        }
    }

    private void refreshSetting() {
        // A state change is skipped while resultPending is set, so a shown result is not replaced
        // until the user dismisses it.
        int state = DeviceCheck.getState();
        if (currentCategory != state && !resultPending) {
            setOption(state);
        }
    }

    private static void setAudioOptions(boolean sound, boolean music) {
        // Only changed settings are applied. When sound is turned on with a single audio channel
        // and music playing, the music is stopped so the confirmation sound can play.
        if (soundEnabled != sound) {
            soundEnabled = sound;
            if (sound) {
                if (DeviceSettings.audioChannels == 1 && musicTracks[0] != -1) {
                    stopMusic();
                }
                playSound(48, 1, false, false);
            }
        }
        if (musicEnabled != music) {
            musicEnabled = music;
            if (!music) {
                SoundPlayer.stop(0);
            } else if (musicTracks[0] == -1) {
                if (resumeSavedTrack) {
                    if (savedTrack >= 0) {
                        playMusic(savedTrack, 1);
                    }
                } else {
                    playMusic(0, 1);
                }
            }
        }
        // Field 6 of widgets 14 and 18 on screen 27 is 2 for on and 1 for off.
        setSpriteValue(27, 14, 6, soundEnabled ? 2 : 1);
        setSpriteValue(27, 18, 6, musicEnabled ? 2 : 1);
    }

    private static void showItemDetails(int param1) {
        // Copies fields 5 to 13 of row param1 in table 79 into the detail widgets of screen 26,
        // with fields 8/9 and 12/13 as icon pairs. The panel widget 7 is hidden through field 17.
        setSpriteValue(26, 6, 16, getSpriteValue(79, param1 + 0, 5));
        short value1 = getSpriteValue(79, param1 + 0, 6);
        short value2 = getSpriteValue(79, param1 + 0, 7);
        short value3 = getSpriteValue(79, param1 + 0, 8);
        short value4 = getSpriteValue(79, param1 + 0, 9);
        setSpriteValue(26, 10, 16, value1);
        setSpriteValue(26, 11, 16, value2);
        setSpriteValue(26, 12, 5, value3);
        setSpriteValue(26, 12, 6, value4);
        short value5 = getSpriteValue(79, param1 + 0, 10);
        short value6 = getSpriteValue(79, param1 + 0, 11);
        short value7 = getSpriteValue(79, param1 + 0, 12);
        short value8 = getSpriteValue(79, param1 + 0, 13);
        setSpriteValue(26, 13, 16, value5);
        setSpriteValue(26, 14, 16, value6);
        setSpriteValue(26, 15, 5, value7);
        setSpriteValue(26, 15, 6, value8);
        setSpriteValue(26, 7, 17, 0);
    }

    private static void drawLevelName() {
        if (gameMode == 11) {
            drawTileIndex(52, 5, 20, 0, 0);
            // When the first byte of timerDigits is 54, a fixed "01:00" is shown. Otherwise the
            // digit bytes are appended after "00:".
            String s = timerDigits[0] == 54 ? new String("01:00")
                    : new String(new StringBuffer().append("00:").append(new String(timerDigits)).toString());
            drawTextAt(s, 5, 21, 0, 0);
            return;
        }
        if (gameMode == 2) {
            drawTileIndex(51, 5, 20, 0, 0);
            // Stage numbers are shown starting at 1.
            drawTextAt(getString(186) + " " + (stageNumber + 1), 5, 21, 0, 0);
            return;
        }
        drawTileIndex(78 + worldIndex, 5, 20, 0, 0);
        // Levels are shown as two digits out of 15: levelIndex 4 draws string 186 followed by
        // "05/15". From levelIndex 15 on, string 189 is drawn instead.
        if (levelIndex + 1 < 16) {
            drawTextAt(getString(186) + " " + ((levelIndex + 1 < 10) ? "0" : "") + (levelIndex + 1) + "/15", 5, 21, 0, 0);
            return;
        }
        drawTextAt(getString(189), 5, 21, 0, 0);
    }
}
