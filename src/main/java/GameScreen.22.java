/*
 * Runs the shop screen as a phase-driven state machine: updateShop is called with phase 0 on
 * entry, 1 on each update, 2 to paint and 3 on leave, and all screen state lives in static fields
 * so it survives between visits. On entry and on every tab change, showCategory scans the item
 * rows of layer 65, fills visibleItems and lays the matches out into up to five slot groups of
 * eight elements each in layer 19. Input moves focus between the tab row, the item slots and the
 * page arrows, while scrollPos follows scrollTarget and scrollItems shifts the slots page by page.
 * setDetailOpen, setTabsEnabled and setItemSlotsEnabled switch which elements are shown and
 * selectable when an item's detail opens or closes. Leaving is requested by setting exitFlag, the
 * target fields and screenResult to -1.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Engine {
    private static int gameMode;
    private static boolean backgroundVisible = true;
    /**
     * Holds the scrollTarget value seen at entry; it is only written here, in phase 0.
     */
    private static int lastScrollTarget = 0;
    private static String[] texts;
    /**
     * targetState, targetSubState, targetParam and targetIndex are filled in just before exitFlag
     * is set, so they describe where to go when the screen is left.
     */
    private static int targetState;
    private static int targetSubState;
    private static int targetParam;
    private static int targetIndex;
    private static byte[] primaryData;
    private static byte[] secondaryData;
    private static boolean fullVersion;
    private static int stateTimer;
    /**
     * Tabs 0 to 3 select an item category, and tab 4 is the extra element 7 that only fullVersion
     * can reach.
     */
    private static int selectedTab;
    private static int exitFlag;
    private static boolean popupActive;
    private static boolean popupFlag;
    private static Graphics bufferGraphics;
    private static byte[] layerData;
    private static byte[] frameData;
    static boolean featureEnabled;
    private static int pendingItem;
    public static int scoreValue;
    public static int bonusValue;
    private static int timerValue;
    private static int delayValue;
    private static int repeatValue;
    private static int[] valueTable;
    private static byte[] stageData;
    private static byte[] shopData;
    private static int loopCounter;
    public static int activeLayer;
    public static int selectedIndex;
    private static short[][][] layerProperties;
    private static int[] ownedCounts;
    private static int[] equippedItems;
    private static int currency;
    private static boolean[][] layerVisibility;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean paused;
    private static boolean loaded;
    private static boolean dirty;
    private static boolean initialized;
    public static int purchaseCount;
    private static boolean confirmYes;
    private static boolean confirmNo;
    public static int purchaseId;
    private static boolean returnToGame;
    private static boolean purchaseRequested;
    private static boolean helpRequested;
    private static int pendingDirection;
    /**
     * Current page of the item list, from 0 to 2; each page holds two slots and is 500
     * scrollTarget units wide.
     */
    private static int pageIndex;
    /**
     * Number of items showCategory found for the current category; the slot groups only go up to
     * five, so at most five are laid out.
     */
    private static int itemsToShow;
    private static int currentCategory;
    /**
     * Slot index whose detail view is open, or -1 when none is; setDetailOpen reads visibleItems
     * at this index.
     */
    private static int openedItem;
    /**
     * -1 means focus is on the tab row and -2 means it is on a page arrow. Even values 0, 2, 4, 6
     * and 8 are item slots, so the slot number is focusIndex / 2.
     */
    private static int focusIndex;
    /**
     * Set to 1 at the start of each input pass, so the dialog confirm check later in the same pass
     * always sees 1.
     */
    private static int confirmEnabled;
    private static int lastAction;
    /**
     * Copied from selectedTab in phase 3 and restored in phase 0 once the intro has been shown, so
     * a return visit reopens the last tab.
     */
    private static int savedTab;
    private static boolean selectReady;
    private static int scrollPos;
    /**
     * scrollPos is the animated offset and scrollTarget the wanted one; both count in steps of 500
     * per page.
     */
    private static int scrollTarget;
    private static boolean detailOpen;
    private static boolean dialogOpen;
    private static boolean introShown;
    private static boolean tipShownCategory3;
    private static boolean tipShownCategory1;
    private static boolean tipShownCategory2;
    /**
     * Maps a visible slot (0 to 4) to a row index of layer 65, with -1 for an empty slot.
     */
    private static int[] visibleItems;
    private static boolean navLocked;
    private boolean resetPending = false;
    /**
     * -1 means the backward page arrow has focus, 1 the forward arrow and 0 neither; the two arrow
     * branches set focusIndex to -2 when they give an arrow focus.
     */
    private static int arrowFocus;
    public static Actor[] sprites;
    /**
     * The whole update body in phase 1 and the painting in phase 2 run only while this is 0; phase
     * 0 sets it to 1.
     */
    private static int loadDelay;
    private static long popupTimer;
    /**
     * Set to 1 on entry and to -1 whenever an exit is requested.
     */
    private static int screenResult;
    /**
     * When true, the next paint phase draws layer 19 once into bufferGraphics before the normal
     * drawing.
     */
    private static boolean redrawBackground;

    // phase 0: enter, 1: update, 2: paint, 3: leave
    private void updateShop(int phase) {
        // Entry resets paging, focus and the open item before the first update, then rebuilds the
        // currency display, item states and the current category layout.
        if (phase == 0) {
            loadDelay = 1;
            popupTimer = 0L;
            redrawBackground = true;
            screenResult = 1;
            initLayer(19);
            initLayer(2);
            setSoftKeys(0, -1);
            itemsToShow = 0;
            pageIndex = 0;
            openedItem = -1;
            detailOpen = false;
            updateItemStates();
            updateCurrencyDisplay();
            showCategory(currentCategory);
            scrollPos = 0;
            scrollTarget = 0;
            selectReady = false;
            focusIndex = -1;
            // The starting tab has a fixed order of priority: tab 0 when gameMode is 4 with a
            // pending targetSubState, then the tab saved at the last exit once the intro has been
            // shown, else tab 3.
            if (gameMode == 4 && targetSubState != -1) {
                selectedTab = 0;
            } else if (introShown) {
                selectedTab = savedTab;
            } else {
                selectedTab = 3;
            }
            arrowFocus = 0;
            helpRequested = false;
            // When fullVersion is false, element 7 is hidden and element 8 is shown instead. This
            // is repeated after each category change further down.
            if (!fullVersion) {
                setVisible(19, 7, false);
                setActive(19, 8, true);
            }
            lastScrollTarget = scrollTarget;
            if (resetPending) {
                resetPending = false;
            }
        }
        if (phase == 3) {
            // The tab is saved before onScreenExit so that the next phase 0 can restore it.
            savedTab = selectedTab;
            onScreenExit();
        }
        if (phase == 1) {
            if (loadDelay == 0) {
                // While a dialog is open, element 6 of layer 2 is shown only when no item is
                // pending and property 15 of its element 10 is not 1.
                if (dialogOpen) {
                    if (pendingItem == -1 && getElementProperty(2, 10, 15) != 1) {
                        setVisible(2, 6, true);
                    } else {
                        setVisible(2, 6, false);
                    }
                }
                // The three markers 85, 86 and 87 are cleared every frame and at most one is set
                // again. Marker 87 shows when focus is on the tab row with tab 4 selected, 85 when
                // focus is on an even slot and 86 when it is on an odd slot, and only while no
                // detail, dialog or arrow focus is active.
                setElementProperty(19, 85, 17, 0);
                setElementProperty(19, 86, 17, 0);
                setElementProperty(19, 87, 17, 0);
                if (!detailOpen && !dialogOpen && arrowFocus == 0 && itemsToShow > 0 && selectedTab == 4 && focusIndex == -1) {
                    setElementProperty(19, 87, 17, 1);
                }
                if (!detailOpen && !dialogOpen && arrowFocus == 0 && itemsToShow > 0) {
                    if (focusIndex % 2 == 0 && focusIndex >= 0 && arrowFocus == 0) {
                        setElementProperty(19, 85, 17, 1);
                    } else if (focusIndex > 0 && focusIndex % 2 == 1 && arrowFocus == 0) {
                        setElementProperty(19, 86, 17, 1);
                    }
                }
                // Once the popup has closed, the pending confirm state and the overlay flag
                // (property 11 of element 74) are cleared, so the next popup starts clean.
                if (!popupActive && (confirmYes || confirmNo)) {
                    setElementProperty(19, 74, 11, 0);
                    confirmYes = false;
                    confirmNo = false;
                    popupFlag = false;
                }
                // first visit shows an introduction popup
                if (!introShown) {
                    // The intro popup is timed for 200, uses text 223 or 660 depending on
                    // fullVersion, and returns at once, so no input is read on that frame.
                    setElementProperty(19, 74, 11, 1);
                    popupTimer = 200L;
                    if (fullVersion) {
                        showPopup(223, 1, false, true, Engine.getScreenHeight() >> 1);
                    } else {
                        showPopup(660, 1, false, true, Engine.getScreenHeight() >> 1);
                    }
                    popupActive = true;
                    introShown = true;
                    return;
                }
                // Each category tip is shown at most once while its flag stays set. It is placed
                // at the position stored in properties 10 and 11 of one layer 65 row, marks that
                // row's item as seen, and rebuilds the category so the change shows straight away.
                if (!tipShownCategory3 && currentCategory == 3) {
                    short popupX = getElementProperty(65, 5, 10);
                    short popupY = getElementProperty(65, 5, 11);
                    setElementProperty(19, 74, 11, 1);
                    popupTimer = 200L;
                    showPopupAt(226, 1, false, true, Engine.getScreenHeight() >> 1, popupX, popupY);
                    popupActive = true;
                    tipShownCategory3 = true;
                    markItemSeen(findItemSlot(getElementProperty(65, 5, 6)));
                    showCategory(currentCategory);
                }
                if (!tipShownCategory1 && currentCategory == 1) {
                    short popupX = getElementProperty(65, 0, 10);
                    short popupY = getElementProperty(65, 0, 11);
                    setElementProperty(19, 74, 11, 1);
                    popupTimer = 200L;
                    showPopupAt(224, 1, false, true, Engine.getScreenHeight() >> 1, popupX, popupY);
                    popupActive = true;
                    tipShownCategory1 = true;
                    markItemSeen(findItemSlot(getElementProperty(65, 0, 6)));
                    showCategory(currentCategory);
                }
                if (!tipShownCategory2 && currentCategory == 2) {
                    short popupX = getElementProperty(65, 3, 10);
                    short popupY = getElementProperty(65, 3, 11);
                    setElementProperty(19, 74, 11, 1);
                    popupTimer = 200L;
                    showPopupAt(225, 1, false, true, Engine.getScreenHeight() >> 1, popupX, popupY);
                    popupActive = true;
                    tipShownCategory2 = true;
                    markItemSeen(findItemSlot(getElementProperty(65, 3, 6)));
                    showCategory(currentCategory);
                }
                // move the scroll position towards its target
                if (scrollPos != scrollTarget) {
                    // scrollPos moves by Engine.frameTime per update and is clamped so it never
                    // overshoots. For example, with pos 0, target 500 and frameTime 60, it reaches
                    // 500 on the ninth step. Layers 19 and 2 are only updated once the scroll has
                    // settled.
                    if (scrollTarget > scrollPos) {
                        if ((scrollPos += Engine.frameTime) >= scrollTarget) {
                            scrollPos = scrollTarget;
                        }
                    } else if ((scrollPos -= Engine.frameTime) <= scrollTarget) {
                        scrollPos = scrollTarget;
                    }
                } else {
                    updateLayer(19);
                    updateLayer(2);
                }
                // This runs every frame, so the slots follow the animated target. Each 500 of
                // scrollTarget is one page of 128 pixels, e.g. a target of 1000 gives an offset of
                // -(1000*128)/500 = -256.
                scrollItems(-(scrollTarget << 7) / 500);
                int key = readKey();
                // Property 20 of elements 72 and 73 marks which page arrow is focused, and both
                // are cleared when arrowFocus is 0.
                switch (arrowFocus) {
                    case -1:
                        setElementProperty(19, 73, 20, 0);
                        setElementProperty(19, 72, 20, 1);
                        break;
                    case 0:
                        setElementProperty(19, 72, 20, 0);
                        setElementProperty(19, 73, 20, 0);
                        break;
                    case 1:
                        setElementProperty(19, 72, 20, 0);
                        setElementProperty(19, 73, 20, 1);
                        break;
                    default:
                        break;
                }
                if (selectedTab != 4) {
                    setElementProperty(19, 7, 20, 0);
                } else {
                    setElementProperty(19, 7, 20, 1);
                }
                // The five slot highlights (26, 34, 42, 50, 58, spaced 8 apart) are cleared and
                // only the one for the even focusIndex is set. Exit and help keys are handled only
                // while no item detail is open.
                if (openedItem == -1) {
                    setElementProperty(19, 26, 20, 0);
                    setElementProperty(19, 34, 20, 0);
                    setElementProperty(19, 42, 20, 0);
                    setElementProperty(19, 50, 20, 0);
                    setElementProperty(19, 58, 20, 0);
                    for (int slot = 0; slot < (itemsToShow << 1) + 1; slot++) {
                        if (slot == focusIndex) {
                            if (focusIndex == 0) {
                                setElementProperty(19, 26, 20, 1);
                            } else if (focusIndex == 2) {
                                setElementProperty(19, 34, 20, 1);
                            } else if (focusIndex == 4) {
                                setElementProperty(19, 42, 20, 1);
                            } else if (focusIndex == 6) {
                                setElementProperty(19, 50, 20, 1);
                            } else if (focusIndex == 8) {
                                setElementProperty(19, 58, 20, 1);
                            }
                        }
                    }
                    // Key 19 leaves the screen only if returnToGame is set (going to state 12/4)
                    // or the last action was a dialog confirm (substate 15). The sound plays in
                    // either case.
                    if (key == 19 && !dialogOpen) {
                        if (returnToGame) {
                            returnToGame = false;
                            exitFlag = 1;
                            targetState = 12;
                            targetSubState = 4;
                            targetParam = 3;
                            targetIndex = 13;
                            screenResult = -1;
                        } else if (lastAction == 1) {
                            targetSubState = 15;
                            exitFlag = 1;
                            screenResult = -1;
                        }
                        playSound(49);
                    } else if (key == 18 && !dialogOpen) {
                        targetState = 12;
                        targetSubState = 4;
                        targetParam = 6;
                        targetIndex = 31;
                        exitFlag = 1;
                        screenResult = -1;
                        helpRequested = true;
                        playSound(48);
                    } else if (((key == 5 || key == 11) && selectedTab == 4
                            || (key == 5 || key == 11 || key == 18) && dialogOpen && selectReady) && fullVersion) {
                        targetSubState = 33;
                        if (!fullVersion) {
                            openBuyDialog();
                        }
                        exitFlag = 1;
                        screenResult = -1;
                        purchaseRequested = true;
                        selectReady = false;
                    }
                }
                confirmEnabled = 1;
                if (focusIndex == -1) {
                    // focus is on the category tabs
                    if (key != 4 && key != 12 || selectedTab == 4) {
                        if (key != 3 && key != 10 || selectedTab == 4) {
                            if (key != 1 && key != 8) {
                                if (key == 2 || key == 14) {
                                    if (selectedTab == 4) {
                                        selectedTab = 3;
                                    } else if (itemsToShow > 0) {
                                        focusIndex = 0;
                                    }
                                    playSound(47);
                                }
                            } else {
                                if (fullVersion && (selectedTab == 0 || selectedTab == 1 || selectedTab == 2 || selectedTab == 3)) {
                                    selectedTab = 4;
                                }
                                playSound(47);
                            }
                        } else {
                            selectedTab--;
                            playSound(47);
                            if (selectedTab < 0) {
                                selectedTab = 3;
                            }
                        }
                    } else {
                        selectedTab++;
                        playSound(47);
                        if (selectedTab > 3) {
                            selectedTab = 0;
                        }
                    }
                    // This switch sits outside the key checks, so it runs on every frame with tab
                    // focus. While no detail is open, the category is rebuilt and scroll and page
                    // are reset each time. The mapping is tab 0 to category 3, tab 1 to 1, tab 2
                    // to 2 and tab 3 to 5.
                    switch (selectedTab) {
                        case 0:
                            if (!detailOpen) {
                                scrollPos = 0;
                                scrollTarget = 0;
                                pageIndex = 0;
                                showCategory(3);
                                if (!fullVersion) {
                                    setVisible(19, 7, false);
                                    setActive(19, 8, true);
                                }
                            }
                            break;
                        case 1:
                            if (!detailOpen) {
                                scrollPos = 0;
                                scrollTarget = 0;
                                pageIndex = 0;
                                showCategory(1);
                                if (!fullVersion) {
                                    setVisible(19, 7, false);
                                    setActive(19, 8, true);
                                }
                            }
                            break;
                        case 2:
                            if (!detailOpen) {
                                scrollPos = 0;
                                scrollTarget = 0;
                                pageIndex = 0;
                                showCategory(2);
                                if (!fullVersion) {
                                    setVisible(19, 7, false);
                                    setActive(19, 8, true);
                                }
                            }
                            break;
                        case 3:
                            if (!detailOpen) {
                                scrollPos = 0;
                                scrollTarget = 0;
                                pageIndex = 0;
                                showCategory(5);
                                if (!fullVersion) {
                                    setVisible(19, 7, false);
                                    setActive(19, 8, true);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // focus is on the item list
                    if (key == 16 && scrollPos == scrollTarget && !detailOpen && !dialogOpen && focusIndex % 2 == 0) {
                        if (arrowFocus != 1 && arrowFocus != -1) {
                            openedItem = focusIndex / 2;
                            setDetailOpen(true);
                            setSoftKeys(-1, -1);
                        }
                    } else if (key != 5 && key != 11 || scrollPos != scrollTarget || detailOpen || dialogOpen || focusIndex % 2 != 0) {
                        // With a dialog open, a confirm key (or key 19 when ready and no item is
                        // open) refreshes tabs, currency, item states and the list, provided no
                        // item is pending. lastAction then becomes 1, which later lets key 19
                        // exit.
                        if (key != 19 && key != 16 || dialogOpen || openedItem == -1) {
                            if (((key == 5 || key == 11 || key == 18) && confirmEnabled == 1 && dialogOpen
                                    || key == 19 && dialogOpen && selectReady && openedItem == -1) && pendingItem == -1) {
                                setTabsEnabled(true);
                                updateCurrencyDisplay();
                                updateItemStates();
                                showCategory(currentCategory);
                                lastAction = 1;
                            }
                        } else {
                            // The detail is closed while openedItem still points at the slot,
                            // because setDetailOpen reads visibleItems[openedItem]; only then is
                            // the slot cleared to -1.
                            if (openedItem != -1) {
                                setDetailOpen(false);
                                setSoftKeys(0, -1);
                                openedItem = -1;
                            }
                            playSound(49);
                        }
                    } else if (arrowFocus != 1 && arrowFocus != -1) {
                        // After selectItem, focus steps back one slot when it is left past the end
                        // of the list. When the item at focus 8, or at focus 4 with fewer than
                        // four items, is no longer available outside category 1, focus also moves
                        // back a page and scrollTarget drops by 500.
                        selectItem(focusIndex / 2);
                        lastAction = 0;
                        if (focusIndex != 8 && (focusIndex != 4 || itemsToShow >= 4) || !isItemAvailable(focusIndex / 2) || currentCategory == 1) {
                            if (focusIndex == 6 && itemsToShow < 5 && currentCategory == 5 || focusIndex == 2 && itemsToShow < 3 && currentCategory != 2) {
                                focusIndex -= 2;
                            }
                        } else {
                            focusIndex -= 2;
                            pageIndex--;
                            scrollTarget -= 500;
                        }
                    } else if (arrowFocus == 1) {
                        pendingDirection = 1;
                    } else if (arrowFocus == -1) {
                        pendingDirection = -1;
                    }
                    // List navigation is skipped while a dialog is open. Keys 2 and 14 are only
                    // ignored here while a detail is open.
                    if (!dialogOpen && (key != 2 && key != 14 || detailOpen)) {
                        if (key != 1 && key != 8 || detailOpen || arrowFocus != 0) {
                            if (key != 4 && key != 12 && pendingDirection != 1 || detailOpen) {
                                if ((key == 3 || key == 10 || pendingDirection == -1) && !detailOpen) {
                                    pendingDirection = 0;
                                    // Slots on page p have focus values p*4 and p*4+2. For
                                    // example, on page 1 the slots are 4 and 6, and stepping back
                                    // from 6 gives 4.
                                    if (pageIndex < 3 && pageIndex >= 0) {
                                        switch (arrowFocus) {
                                            case -1:
                                                // Stepping back from the backward arrow turns the
                                                // page, with scrollTarget going down by 500, and
                                                // then leaves focus on the forward arrow of the new
                                                // page.
                                                if (pageIndex != 0) {
                                                    focusIndex = -2;
                                                    pageIndex--;
                                                    scrollTarget -= 500;
                                                    arrowFocus = 1;
                                                    playSound(47);
                                                }
                                                break;
                                            case 0:
                                                // From the first slot of a page, stepping back goes
                                                // to the backward arrow unless this is page 0, where
                                                // focus stays put.
                                                if (focusIndex != (pageIndex << 2) + 2 && focusIndex != (pageIndex << 2) + 3) {
                                                    if (pageIndex != 0) {
                                                        arrowFocus = -1;
                                                        focusIndex = -2;
                                                    }
                                                    break;
                                                }
                                                focusIndex -= 2;
                                                break;
                                            case 1:
                                                focusIndex = (pageIndex << 2) + 2;
                                                arrowFocus = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (focusIndex == 2 || focusIndex == 3 || focusIndex == 6 || focusIndex == 7 || focusIndex == 11 || focusIndex == 10) {
                                        focusIndex -= 2;
                                    }
                                }
                            } else {
                                pendingDirection = 0;
                                if (pageIndex < 3 && pageIndex >= 0) {
                                    switch (arrowFocus) {
                                        case -1:
                                            // From the backward arrow, stepping forward focuses
                                            // the first slot of the current page.
                                            focusIndex = pageIndex << 2;
                                            arrowFocus = 0;
                                            break;
                                        case 0:
                                            // From the first slot, focus moves to the second only
                                            // if another item exists. From the second slot, focus
                                            // moves to the forward arrow unless this is the last
                                            // item, e.g. with three items, focus 2 (item 1) goes
                                            // on to the arrow.
                                            if (focusIndex != (pageIndex << 2) + 2 && focusIndex != (pageIndex << 2) + 3) {
                                                if (focusIndex / 2 < itemsToShow - 1) {
                                                    focusIndex += 2;
                                                }
                                                break;
                                            }
                                            if (focusIndex / 2 == itemsToShow - 1) {
                                                arrowFocus = 0;
                                                break;
                                            }
                                            arrowFocus = 1;
                                            focusIndex = -2;
                                            break;
                                        case 1:
                                            // The forward arrow turns the page only while
                                            // pageIndex is below 2, so there are never more than
                                            // three pages.
                                            if (pageIndex != 2) {
                                                focusIndex = -2;
                                                pageIndex++;
                                                scrollTarget += 500;
                                                arrowFocus = -1;
                                                playSound(47);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (focusIndex != 10 && focusIndex != 11 && focusIndex != 2 && focusIndex != 3 && focusIndex + 2 <= (itemsToShow << 1) - 1) {
                                    focusIndex += 2;
                                }
                            }
                        } else if (focusIndex != 0 && focusIndex != 2 && focusIndex != 4 && focusIndex != 6 && focusIndex != 8 && focusIndex != 10) {
                            if (focusIndex % 2 == 0) {
                                focusIndex -= 4;
                            }
                        } else {
                            focusIndex = -1;
                        }
                    }
                }
                updateArrows();
                // An empty category always puts focus back on the tab row and shows the empty
                // marker (element 84).
                focusIndex = itemsToShow == 0 ? -1 : focusIndex;
                setElementProperty(19, 84, 17, itemsToShow == 0 ? 1 : 0);
                // The tab highlight (element 15) is moved to the position of element 19 -
                // selectedTab (tab 0 uses element 19, tab 3 uses element 16) and is hidden while
                // focus is in the list or on tab 4.
                if (focusIndex == -1 && selectedTab < 4) {
                    setElementProperty(19, 15, 2, getElementProperty(19, 19 - selectedTab, 2));
                    setElementProperty(19, 15, 3, getElementProperty(19, 19 - selectedTab, 3));
                    setElementProperty(19, 15, 10, 1);
                } else {
                    setElementProperty(19, 15, 10, 0);
                }
            }
            // Dialog and popup updates run even while loadDelay is non-zero.
            updateDialog();
            updatePopup();
        }
        if (phase == 2) {
            // Layer 19 is drawn once into bufferGraphics with a full-screen clip, and the graphics
            // target is reset to null afterwards so later draws go to the normal target.
            if (redrawBackground) {
                redrawBackground = false;
                Engine.setGraphics(bufferGraphics);
                Engine.setClip(0, 0, Engine.getScreenWidth(), Engine.getScreenHeight());
                renderLayer(19);
                Engine.setGraphics((Graphics) null);
            }
            int drawOffset = getDrawOffset();
            if (loadDelay == 0 || popupActive) {
                if (backgroundVisible) {
                    paintBackground(Engine.graphics);
                }
                paintLayer(19, drawOffset);
                if (!popupActive && !detailOpen) {
                    // The currency value is hidden while a popup or the item detail covers the
                    // screen.
                    drawLayerText(new StringBuffer().append("").append(formatNumber(currency)).toString(), 19, 10, drawOffset, 0);
                }
                sprites[36].draw(0);
                drawLayer(2, false, drawOffset, 0);
            }
        }
    }

    /**
     * Rebuilds the list for one category. It resets the tab and slot elements, highlights the tab
     * for the category, collects the matching layer 65 rows into visibleItems, then fills each
     * used slot group with the icon, image, id and owned count. Slot s uses elements 24 + s*8 to
     * 31 + s*8.
     */
    private static void showCategory(int category) {
        currentCategory = category;
        for (int i1 = 0; i1 < 4; i1++) {
            setVisible(19, i1 + 11, true);
            setActive(19, i1 + 16, false);
            setElementProperty(19, i1 + 20, 17, 0);
        }
        for (int i1 = 0; i1 < 5; i1++) {
            int base = i1 << 3;
            setActive(19, base + 24, false);
            setElementProperty(19, base + 27, 17, 0);
            setVisible(19, base + 26, false);
            setActive(19, base + 25, false);
            setActive(19, base + 30, false);
            setElementProperty(19, base + 29, 17, 0);
            setElementProperty(19, base + 31, 17, 0);
            setActive(19, base + 25, false);
            // Property 18 of element 31 is set to 1 here and only set back to 0 for slots that
            // show an owned count.
            setElementProperty(19, base + 31, 18, 1);
            setElementProperty(19, base + 31, 16, -1);
        }
        int tabIndex;
        // Category to tab element offset: 5 uses 0, 2 uses 1, 1 uses 2 and 3 uses 3. Any other
        // category gives -1.
        switch (category) {
            case 1:
                tabIndex = 2;
                break;
            case 2:
                tabIndex = 1;
                break;
            case 3:
                tabIndex = 3;
                break;
            case 5:
                tabIndex = 0;
                break;
            default:
                tabIndex = -1;
                break;
        }
        int tab = tabIndex;
        setVisible(19, tab + 11, false);
        setActive(19, tab + 16, true);
        setElementProperty(19, tab + 11, 17, 1);
        setElementProperty(19, tab + 20, 17, 1);
        for (int slot = 0; slot < 5; slot++) {
            visibleItems[slot] = -1;
        }
        // collect the items that belong to this category
        int count = 0;
        // All 18 rows of layer 65 are scanned in order. Category 3 takes item types 4 and 3 (the
        // second through the final equality check). Category 5 takes type 5 rows only when
        // isItemUnlocked, and a locked type 5 row is skipped even then. Other categories take rows
        // whose type equals the category.
        for (int item = 0; item < 18; item++) {
            short itemType = getElementProperty(65, item, 9);
            short itemId = getElementProperty(65, item, 6);
            if (category == 3 && itemType == 4) {
                visibleItems[count] = item;
                count++;
            } else if (category == 5 && itemType == 5) {
                if (isItemUnlocked(itemId)) {
                    visibleItems[count] = item;
                    count++;
                }
            } else if (itemType == category) {
                visibleItems[count] = item;
                count++;
            }
        }
        itemsToShow = count;
        new StringBuffer().append("s_iItemsToShow").append(itemsToShow);
        for (int slot = 0; slot < itemsToShow; slot++) {
            int item = visibleItems[slot];
            int base = slot << 3;
            short itemId = getElementProperty(65, item, 6);
            short itemType = getElementProperty(65, item, 9);
            short icon = getElementProperty(65, item, 5);
            short imageCol = getElementProperty(65, item, 10);
            short imageRow = getElementProperty(65, item, 11);
            setActive(19, base + 24, true);
            // The owned-count element (30) and its number are shown only for stackable types with
            // at least one owned.
            if (isStackable(itemType) && getOwnedCount(itemId) > 0) {
                setActive(19, base + 30, true);
            }
            setElementProperty(19, base + 27, 16, icon);
            setElementProperty(19, base + 28, 16, icon);
            setElementProperty(19, base + 25, 5, imageCol);
            setElementProperty(19, base + 25, 6, imageRow);
            setActive(19, base + 25, true);
            setElementProperty(19, base + 31, 17, 1);
            setElementProperty(19, base + 29, 17, 1);
            setElementProperty(19, base + 29, 16, itemId);
            setVisible(19, base + 26, true);
            int owned;
            if (isStackable(itemType) && (owned = getOwnedCount(itemId)) > 0) {
                setElementProperty(19, base + 31, 18, 0);
                setElementProperty(19, base + 31, 16, owned);
            }
        }
    }

    private static void updateArrows() {
        if (!detailOpen && !dialogOpen) {
            navLocked = false;
            if (scrollPos == scrollTarget) {
                if (itemsToShow > 2 && pageIndex == 0) {
                    setVisible(19, 72, false);
                    setVisible(19, 73, true);
                    return;
                }
                if (pageIndex == 1) {
                    setVisible(19, 72, true);
                    if (selectedTab == 0 && pageIndex == 1) {
                        setVisible(19, 73, false);
                        return;
                    }
                    if (itemsToShow > 4) {
                        setVisible(19, 73, true);
                        return;
                    }
                    return;
                }
                if (pageIndex == 2) {
                    setVisible(19, 72, true);
                    return;
                }
            }
            setVisible(19, 72, false);
            setVisible(19, 73, false);
            return;
        }
        setVisible(19, 72, false);
        setVisible(19, 73, false);
        if (!detailOpen) {
            navLocked = true;
        }
    }

    /**
     * Every one of the eight elements in each slot is placed at its base position plus offset.
     * Because this works from the base each time, calling it every frame never adds up the offset.
     */
    private static void scrollItems(int offset) {
        for (int slot = 0; slot < 5; slot++) {
            int base = slot << 3;
            setElementProperty(19, base + 24, 2, getBasePosition(19, base + 24) + offset);
            setElementProperty(19, base + 25, 2, getBasePosition(19, base + 25) + offset);
            setElementProperty(19, base + 30, 2, getBasePosition(19, base + 30) + offset);
            setElementProperty(19, base + 29, 2, getBasePosition(19, base + 29) + offset);
            setElementProperty(19, base + 31, 2, getBasePosition(19, base + 31) + offset);
            setElementProperty(19, base + 27, 2, getBasePosition(19, base + 27) + offset);
            setElementProperty(19, base + 28, 2, getBasePosition(19, base + 28) + offset);
            setElementProperty(19, base + 26, 2, getBasePosition(19, base + 26) + offset);
        }
    }

    /**
     * Shows or hides the detail view for openedItem, and makes the slots, tabs and elements 5 and
     * 7 unselectable while it is open. openedItem must index a filled slot on both open and close.
     */
    private static void setDetailOpen(boolean open) {
        int openFlag = open ? 1 : 0;
        // The four elements 76 to 79 are always turned off, whichever way the view goes.
        for (int i2 = 0; i2 < 4; i2++) {
            setActive(19, i2 + 76, false);
        }
        short itemId = getElementProperty(65, 0 + visibleItems[openedItem], 6);
        short itemInfo = getElementProperty(65, 0 + visibleItems[openedItem], 7);
        short imageCol = getElementProperty(65, 0 + visibleItems[openedItem], 10);
        short imageRow = getElementProperty(65, 0 + visibleItems[openedItem], 11);
        setElementProperty(19, 74, 11, openFlag);
        setActive(19, 75, open);
        setElementProperty(19, 81, 5, imageCol);
        setElementProperty(19, 81, 6, imageRow);
        setActive(19, 81, open);
        setElementProperty(19, 80, 16, itemId);
        setElementProperty(19, 80, 17, openFlag);
        setElementProperty(19, 82, 16, itemInfo);
        setElementProperty(19, 82, 17, openFlag);
        setVisible(19, 83, open);
        // Element 83 takes the position stored in properties 2 and 3 of layer 7's element 0.
        setElementProperty(19, 83, 2, getElementProperty(7, 0, 2));
        setElementProperty(19, 83, 3, getElementProperty(7, 0, 3));
        setItemSlotsEnabled(!open);
        setTabsEnabled(!open);
        setElementProperty(19, 5, 25, open ? 0 : 1);
        setSelectable(19, 7, !open);
        detailOpen = open;
        if (open) {
            triggerEffect(23, 1, false, false);
        }
    }

    /**
     * Only the slots that currently hold items (itemsToShow of them) are changed; unused slots
     * keep their state.
     */
    private static void setItemSlotsEnabled(boolean enabled) {
        for (int slot = 0; slot < itemsToShow; slot++) {
            setSelectable(19, 26 + (slot << 3), enabled);
        }
    }

    /**
     * Covers the four tab elements 11 to 14 together with elements 5 and 7, which setDetailOpen
     * also disables during detail.
     */
    private static void setTabsEnabled(boolean enabled) {
        setSelectable(19, 11, enabled);
        setSelectable(19, 14, enabled);
        setSelectable(19, 13, enabled);
        setSelectable(19, 12, enabled);
        setSelectable(19, 5, enabled);
        setSelectable(19, 7, enabled);
    }
}
