/*
 * Runs three screens as event-driven state machines and holds the item-stack bookkeeping they
 * share, all in static fields. Each dispatch method takes one event code: 0 enters the screen, 1
 * updates a frame, 2 paints, 3 exits and 4 stops sounds. Moving between screens is never a direct
 * call; an update sets the cursorZ, transitionType and revealType trio and then calls updateFade.
 * Painting has two layers: when needsRedraw2 is set, the static parts are drawn once into the
 * cached graphics, and every frame then draws the changing parts with BaseCanvas.currentGraphics.
 * The stack helpers work in order: initStacks seeds the per-kind arrays, commitPending copies
 * their tops into the ammo fields, and flushPending subtracts the pending amounts from colCounts
 * and saves.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    private static int previousScreen;
    private static int pendingScreen;
    private static boolean paused = false;
    private static String[] messages;
    private static int cursorY;
    private static int cursorZ;
    private static int cursorOffset;
    private static int spawnOffset;
    private static int returnState;
    private static int shownScore;
    public static int levelIndex;
    public static int mode;
    private static byte[] levelData;
    private static byte[] tileData;
    private static boolean active2;
    private static int rowIndex;
    private static int[] menuSelections;
    private static int selectedIndex;
    private static int transitionType;
    private static boolean busy2;
    /**
     * Treated as the signal that an opened dialog has been answered. It is cleared before each
     * dialog opens, and each pending-action block in dispatchGame's update consumes it. A block
     * that clears it hides it from the blocks after it, so only one block handles each answer.
     */
    private static boolean advancePending;
    private static int fontIndex;
    private static Graphics graphics;
    private static boolean dirty;
    private static byte[] animData;
    public static int currentTrack;
    private static Sprite background;
    private static Sprite cursor;
    private static int scoreValue;
    private static int bonusValue;
    private static int streakCount;
    private static int lineCount;
    private static int dropSpeed;
    private static int levelTimer;
    public static int gameMode2;
    private static int[] animSpeeds;
    private static int[] colorTable;
    private static byte[] mapData;
    private static byte[] stateData;
    private static short[] soundIds;
    public static boolean backlightOn;
    private static byte[] typeData;
    public static int boardOffsetX;
    public static int backgroundIndex;
    private static boolean hitFlag;
    private static int bossCooldown;
    public static int stageIndex;
    private static short[][][] tileMap;
    private static boolean animPaused;
    private static boolean isBossLevel;
    private static int currentRow;
    private static boolean freshStart;
    private static boolean showIntro;
    private static boolean showTips;
    private static boolean firstFrame;
    private static boolean firstRound;
    private static boolean bonusDone;
    private static boolean firstLevel;
    private static boolean firstBoss;
    private static short ammo1;
    private static short ammo3;
    static short ammo2;
    /**
     * Pending amounts per type. commitPending zeroes indices 0 to 8, and flushPending subtracts
     * indices 3 to 8 from colCounts.
     */
    static short[] resourcePool;
    /**
     * Per-type counts indexed by type. tryCast only considers a type whose count is positive.
     */
    static short[] colCounts;
    private static int[] comboLengths;
    private static boolean animRunning;
    private static boolean hasShield;
    private static boolean blinkOn;
    private static boolean exitReady;
    private static boolean bossEnraged;
    private static int item1[];
    private static int item2[];
    private static int item3[];
    private static int item1Index;
    private static int item2Index;
    private static int item3Index;
    private static boolean menuReady;
    private static boolean bossIntro;
    /**
     * While true, commitPending stops after clearing and flushPending does nothing, so colCounts
     * and the save are left untouched.
     */
    static boolean isConfirmed;
    private static boolean menuOpen;
    private static boolean canPlay;
    private static boolean bossAttacking;
    private static boolean creditsOpen;
    private static boolean fadeOut;
    private static boolean exiting;
    private static boolean menuLocked;
    private static boolean changed;
    private static int savedSelection;
    private static int dialogCategory;
    private static int flashTicks;
    private static int flashColor;
    private static int countdown;
    private static boolean achievementShown;
    private static boolean achievementsSaved;
    private static boolean gotCoin;
    private static boolean gotShield;
    private static boolean gotBonus;
    private static int phase;
    private static boolean creditsFinished;
    private static boolean confirmPending;
    private static boolean hasSaveSlot;
    private static int idleTicks;
    public static Atlas[] sprites;
    private static String caption;
    /**
     * Zero means the screen is settled and takes input, and every update gates its input handling
     * on this. Enter handlers set it to 1, and the title paint treats 1 and -1 as the two sliding
     * phases.
     */
    private static int cursorX;
    /**
     * Progress value for dialogs and slides. Enter handlers reset it to 0, it is set to 200 before
     * a dialog opens, and the title paint passes it to clampX.
     */
    private static long delayTicks;
    private static int revealType;
    /**
     * When true, paint redraws the static layers into the cached graphics and clears the flag, so
     * that work happens once per change instead of every frame.
     */
    private static boolean needsRedraw2;

    /**
     * Scans every colCounts index and keeps the type whose getSpriteCoord(65, type, 9) equals
     * kind, whose count is positive and whose comboLengths entry is largest. Because the test is a
     * strict greater-than, a tie keeps the earlier index; with lengths {2, 5, 5} all matching, the
     * result is type 1. The winner goes into slot 1 of the caller's array and stays -1 when
     * nothing matches.
     */
    private static final void tryCast(int kind, int[] bestIndex) {
        // Starting at -1 lets a matching type with a combo length of 0 still be chosen.
        int bestValue = -1;
        int bestType = -1;
        int type = 0;
        for (int i = 0; i < colCounts.length; i++) {
            type = clampType(i);
            if ((getSpriteCoord(65, type, 9) == kind) && (colCounts[i] > 0) && (comboLengths[i] > bestValue)) {
                bestValue = comboLengths[i];
                bestType = type;
            }
        }
        // Only slot 1 is written; slot 0 keeps whatever the caller put there.
        if (bestIndex.length > 0) {
            bestIndex[1] = bestType;
        }
    }
    
    /**
     * Returns indices 0 to 8 unchanged and -2 for any other index. With more than nine columns,
     * the extra indices reach getSpriteCoord as type -2.
     */
    private static int clampType(int index) {
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            default:
                return -2;
        }
    }
    
    /**
     * Builds one array per kind, sized to that kind's available count plus one. The index is set
     * to 0, slot 0 is set to -1, and tryCast puts the best type into slot 1. Kind 3 fills item1,
     * kind 1 fills item2 and kind 2 fills item3; commitPending later maps these to ammo3, ammo2
     * and ammo1. A kind with a count of 0 leaves its array as it was, which is null after
     * resetStacks.
     */
    private static void initStacks() {
        int color = countAvailableType(3);
        int index = countAvailableType(1);
        int score = countAvailableType(2);
        if (color > 0) {
            item1 = new int[color + 1];
            item1Index = 0;
            item1[item1Index] = -1;
            tryCast(3, item1);
        }
        if (index > 0) {
            item2 = new int[index + 1];
            item2Index = 0;
            item2[item2Index] = -1;
            tryCast(1, item2);
        }
        if (score > 0) {
            item3 = new int[score + 1];
            item3Index = 0;
            item3[item3Index] = -1;
            tryCast(2, item3);
        }
    }

    /**
     * Drops all three arrays and rewinds their indices, so initStacks must run again before
     * commitPending reads them.
     */
    private static void resetStacks() {
        item1 = item2 = item3 = null;
        item3Index = item2Index = item1Index = 0;
        bossEnraged = false;
    }
    
    /**
     * Zeroes the first nine pool entries, so resourcePool needs at least nine elements. It then
     * resets all ammo to -1 and, unless confirmed, copies each stack's current entry into its ammo
     * field. Right after initStacks every index is 0 and slot 0 holds -1, so nothing is copied
     * until an index moves.
     */
    private static final void commitPending() {
        for (int i = 0; i < 9; i++) {
            resourcePool[i] = 0;
        }
        clearPending();
        if (isConfirmed) {
            return;
        }
        // The && short-circuits, so item1 is only indexed when hasAvailableType(3) is true. The
        // int is narrowed to byte before it is stored in the short.
        if (hasAvailableType(3) && item1[item1Index] > -1) {
            ammo3 = (byte) item1[item1Index];
        }
        if (hasAvailableType(1) && item2[item2Index] > -1) {
            ammo2 = (byte) item2[item2Index];
        }
        if (hasAvailableType(2) && item3[item3Index] > -1) {
            ammo1 = (byte) item3[item3Index];
        }
    }
    
    /**
     * Returns early when confirmed or when hitFlag is set. The selected ammo2 type loses
     * currentTrack when that is non-negative and otherwise its own pool amount. For example, with
     * ammo2 at 1, currentTrack at -1 and resourcePool[1] at 2, colCounts[1] drops by 2.
     */
    private static void flushPending() {
        if (isConfirmed || hitFlag) {
            return;
        }
        if (ammo2 >= 0) {
            if (currentTrack >= 0) {
                colCounts[ammo2] -= currentTrack;
            } else {
                colCounts[ammo2] -= resourcePool[ammo2];
            }
        }
        // Only types 3 to 8 are charged and cleared here; pool entries 0 to 2 stay until
        // commitPending zeroes them.
        for (int i = 3; i < 9; i++) {
            colCounts[i] -= resourcePool[i];
            resourcePool[i] = 0;
        }
        // Resetting currentTrack to -1 makes the next flush fall back to the pool amount for
        // ammo2, and the updated counts are then persisted.
        currentTrack = -1;
        saveGame();
    }

    /**
     * Sets the layout and transition parameters and starts animation 4, then raises menuReady and
     * bossIntro.
     */
    private static void initMenuLayout() {
        cursorY = 10;
        cursorZ = 4;
        cursorOffset = 8;
        spawnOffset = 32;
        cursorX = 0;
        startAnim(4);
        menuReady = true;
        bossIntro = true;
    }
    
    private static void clearPending() {
        // -1 marks "no selection"; flushPending tests ammo2 >= 0 before it indexes colCounts.
        ammo1 = ammo2 = ammo3 = -1;
    }
    
    /**
     * Title screen: a blinking prompt waits for a confirm key, then starts a transition out.
     */
    private static void dispatchTitle(int param) {
        switch (param) {
            
            case 0: // onEnter
                // Enter puts cursorX at 1, so the title begins in its sliding-in phase, and queues
                // sound 0 only when dirty is set.
                moveCursor(-1, -1);
                cursorX = 1;
                delayTicks = 0L;
                needsRedraw2 = true;
                revealType = 1;
                resetTimers(0);
                if (dirty) {
                    queueSound(0, 1);
                }   
                break; // onEnter
                
            case 1: // onUpdate
                if (cursorX == 0) {
                    focusSlot(0);
                    int key = findFreeKeySlot();
                    // blink the prompt
                    if (((System.currentTimeMillis() & 0b1000000000) != 0)) {
                        setTile(0, 1, 17, 1);
                    } else {
                        setTile(0, 1, 17, 0);
                    }
                    // Keys 5 and 11 confirm. They are ignored while busy2 shows a dialog is open.
                    if ((key == 5 || key == 11) && !busy2) {
                        menuSelections[1] = 0;
                        // Sets the transition trio to target 6 with type 4 and revealType -1, the
                        // same pattern the other screens use to leave.
                        cursorZ = 6;
                        transitionType = 4;
                        revealType = -1;
                        playSound(48, 1, false, false);
                    }
                }
                updateFade(); 
                break; // onUpdate
       
            case 2: // onPaint
                // The static tiles go into the cached graphics once. The second tile pass only
                // runs while the screen is still sliding.
                if (needsRedraw2) {
                    needsRedraw2 = false;
                    BaseCanvas.setGraphics(graphics);
                    BaseCanvas.mSetClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                    processTiles(0, true, 0, 0);
                    if ((cursorX != 0)) {
                        processTiles(0, false, 0, 0);
                    }
                    BaseCanvas.setGraphics((Graphics) null);
                }
                int globalX = 0;
                // Transition types 2 and 3 never slide, so globalX stays 0 for them. Otherwise
                // cursorX 1 slides in from 128 times revealType, and cursorX -1 slides out the
                // opposite way and also fills the background.
                if ((cursorX == 1) && (transitionType != 2) && (transitionType != 3)) {
                    globalX = clampX(128 * revealType, 0, (int)delayTicks, 0);
                } else if (cursorX == -1 && (transitionType != 2) && (transitionType != 3)) {
                    globalX = clampX(128 * -1 * revealType, 0, (int)delayTicks, 0);
                    fillBackground(0xFF2C84FC);            
                } else if ((pendingScreen != -1) && (transitionType != 2) && (transitionType != 3)) {
                    globalX = 128 * -1 * revealType;
                }
                // Tiles are drawn every frame only when settled or during transition types 2 and
                // 3.
                if ((cursorX == 0) || (transitionType == 2) || (transitionType == 3)) {
                    drawBackground(BaseCanvas.currentGraphics);
                    processTiles(0, false, globalX, 0);
                }
                break; // onPaint
            
            case 3: // onExit
                // Drops the reference to atlas 23 and releases the tiles. It then resets prompt
                // tiles 1 and 2 so a later visit starts with them hidden.
                sprites[23] = null;
                releaseTiles();
                setTile(0, 1, 17, 0);
                setTile(0, 2, 17, 0);
                break; // onExit
                
            case 4: // onExit2
                stopSounds();
                break; // onExit2
        }
    }
    
    /**
     * Main menu: a 2x2 grid of entries, an optional saved-game cell, and dialogs whose answers are
     * handled on later frames.
     */
    private static void dispatchGame(int param) {
        if (param == 0) { // onEnter
            // Atlas 3 is acquired on enter and released on exit; these two calls must stay paired.
            sprites[3].acquire();
            changed = true;
            gameMode2 = 99;
            moveCursor(-1, 1);
            cursorX = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            revealType = 1;
            // The music is only queued when arriving from screen 4, when it is not already loaded
            // and when the menu is not locked.
            if (!isSoundLoaded(0) && (previousScreen == 4) && !menuLocked) {
                queueSound(0, 1);
            }
            dialogCategory = -1;
            resetTimers(9);
            // Arriving from screen 4 always starts on entry 0; any other arrival restores the
            // selection saved at the last exit.
            selectedIndex = (previousScreen == 4) ? 0 : savedSelection;
            if (!canPlay) {
                setTile(9, 5, 16, 41);
            }
            bossAttacking = false;
            fadeOut = false;
            animRunning = false;
            if (SaveStore.hasSavedGame()) {
                setCellVisible(9, 9, true);
            }
            menuOpen = false;
        }
        
        if (param == 3) { // onExit
            // Keeps the selection both for the next visit and in menuSelections[0], sets
            // returnState to 6 and frees sprite bucket 1.
            sprites[3].release();
            savedSelection = selectedIndex;
            returnState = 6;
            menuSelections[0] = selectedIndex;
            Sprite.tryToFreeBucket(1);
        }
        
        if (param == 1) { // onUpdate
            if (cursorX == 0) {
                menuLocked = false;
                
                // In each pending-action block, animRunning selects the affirmative outcome and
                // hasShield the rebuild-layout outcome.
                if (confirmPending && advancePending) { // perform delayed action
                    advancePending = false;
                    confirmPending = false;
                    if (animRunning) {
                        saveGame();
                        BaseCanvas.rewardPlayer();
                    }
                    if (hasShield) {
                        needsRedraw2 = true;
                        if (SaveStore.hasSavedGame()) {
                            setCellVisible(9, 9, true);
                        }
                        reloadLayout(9);
                        setCellVisible(9, 3, true);
                        dialogCategory = -1;
                    }
                }
                
                // Second answer to the cmd 19 dialog. Accepting resets progress, saves and opens a
                // new dialog. Setting fadeOut means that dialog's answer is handled by the next
                // block, which leaves with target 29.
                if (bossAttacking && advancePending) { // perform delayed action
                    advancePending = false;
                    bossAttacking = false;
                    if (animRunning) {
                        resetProgress();
                        saveGame();
                        openMenuAt(53, 1, false, true, 120);
                        busy2 = true;
                        reloadLayout(9);
                        setTile(9, 5, 16, 620);
                        fadeOut = true;
                    }
                    if (hasShield) {
                        reloadLayout(9);
                        setCellVisible(9, 2, true);
                        dialogCategory = -1;
                    }
                }
                
                if (fadeOut && advancePending) { // perform delayed action
                    advancePending = false;
                    fadeOut = false;
                    if (animRunning) {
                        cursorZ = 29;
                        transitionType = 4;
                        revealType = -1;
                    }
                    focusSlot(9);
                }

                findFreeKeySlot();
                // Reads the active tile value of layout 9: 16, 18, 42, 19 and 23 each start a
                // different action, and any other value does nothing.
                int cmd = findActiveTileValue(9);
                if (cmd == 16) {
                    playSound(55, 1, true, false);
                    dialogCategory = 0;
                    // On the first start every one-time flag is raised and canPlay is cleared, so
                    // this branch runs only once. Later starts take the else branch with different
                    // layout values.
                    if (canPlay) {
                        canPlay = false;
                        blinkOn = true;
                        exitReady = true;
                        freshStart = true;
                        showIntro = true;
                        showTips = true;
                        firstFrame = true;
                        firstRound = true;
                        bonusDone = true;
                        firstLevel = true;
                        firstBoss = true;
                        achievementShown = true;
                        achievementsSaved = true;
                        gotCoin = true;
                        gotShield = true;
                        gotBonus = true;
                        exiting = true;
                        // Adds 0, 5 or 10 to 388 depending on randomRange(0, 2); a result of 1
                        // gives 393.
                        shownScore = 388 + 5 * BaseCanvas.randomRange(0, 2);
                        levelIndex = 0;
                        mode = 0;
                        currentRow = 0;
                        transitionType = 1;
                        cursorY = 13;
                        cursorZ = 4;
                        cursorOffset = 3;
                        spawnOffset = 13;
                        revealType = -1;
                    } else {
                        cursorY = 13;
                        cursorZ = 4;
                        cursorOffset = 8;
                        spawnOffset = 15;
                        transitionType = 1;
                        revealType = 1;
                    }
                } else if (cmd == 18) {
                    playSound(55, 1, true, false);
                    dialogCategory = 1;
                    creditsOpen = false;
                    phase = 0;
                    creditsFinished = false;
                    cursorZ = 10;
                    transitionType = 4;
                    revealType = -1;
                } else if (cmd == 42) {
                    playSound(55, 1, true, false);
                    dialogCategory = 3;
                    advancePending = false;
                    delayTicks = 200L;
                    openMenu(37, 1, false, false);
                    busy2 = true;
                    // confirmPending routes this dialog's answer to the first pending-action
                    // block.
                    confirmPending = true;
                } else if (cmd == 19) {
                    playSound(55, 1, true, false);
                    dialogCategory = 2;
                    // When canPlay is set, this leaves at once with target 29. Otherwise a dialog
                    // opens, message 90 when active2 is set and 684 otherwise, and its answer goes
                    // to the bossAttacking block.
                    if (canPlay) {
                        cursorZ = 29;
                        transitionType = 4;
                        revealType = -1;
                    } else {
                        advancePending = false;
                        delayTicks = 200L;
                        int message = 684;
                        if (active2) {
                            message = 90;
                        }
                        openMenu(message, 0, true, false);
                        busy2 = true;
                        bossAttacking = true;
                    }
                } else if (cmd == 23) {
                    // Leaves with target 34 only when no menu action has set a dialog category
                    // during this visit.
                    if (dialogCategory == -1) {
                        cursorZ = 34;
                        transitionType = 4;
                        revealType = -1;
                    }
                }
                
                // Any answer not taken by the keyed blocks ends up here. Accepting leaves with
                // target 34, and either way the menu flags are reset and a redraw is forced.
                if (advancePending) { // perform delayed action
                    advancePending = false;
                    if (animRunning) {
                        cursorZ = 34;
                        transitionType = 4;
                        revealType = -1;
                    }
                    menuOpen = false;
                    needsRedraw2 = true;
                    animRunning = false;
                    hasShield = false;
                }
                
                // A saved-game prompt is raised only when a save exists; otherwise the request is
                // just cleared.
                if (hasSaveSlot) { // perform delayed action
                    hasSaveSlot = false;
                    advancePending = false;
                    delayTicks = 200L;
                    if (SaveStore.hasSavedGame()) {
                        openMenu(400, 1, true, true);
                        busy2 = true;
                        menuOpen = true;
                    }
                }
            }
                
            // Everything from here runs every update, even while sliding or while a dialog is
            // open.
            Sprite.updateAll();

            int dirK = findFreeKeySlot();
            // Value 4 highlights cell 12 and clears all four grid highlights. The direction keys
            // never move into or out of 4.
            if (selectedIndex == 4) {
                setTile(9, 12, 20, 1);
                for (int i = 0; i < 4; i++) {
                    setTile(9, i, 20, 0);
                }
            } else {
                setTile(9, 12, 20, 0);
            }

            // move the selection within the 2x2 grid of entries
            if ((dirK == 3) || (dirK == 10) || (dirK == 4) || (dirK == 12)) {
                if (selectedIndex == 0) {
                    selectedIndex = 2;
                } else if (selectedIndex == 2) {
                    selectedIndex = 0;
                } else if (selectedIndex == 1) {
                    selectedIndex = 3;
                } else if (selectedIndex == 3) {
                    selectedIndex = 1;
                }
            } else if ((dirK == 2) || (dirK == 14) || (dirK == 1) || (dirK == 8)) {
                if (selectedIndex == 0) {
                    selectedIndex = 1;
                } else if (selectedIndex == 1) {
                    selectedIndex = 0;
                } else if (selectedIndex == 2) {
                    selectedIndex = 3;
                } else if (selectedIndex == 3) {
                    selectedIndex = 2;
                }
            }

            for (int i = 0; i < 4; i++) {
                if (selectedIndex == i) {
                    setTile(9, i, 20, 1);
                } else {
                    setTile(9, i, 20, 0);
                }
            }
            
            // Keys 18, 5 and 11 mark the selected entry as pressed with state 2. Key 19 does the
            // same for the saved-game cell only when a save exists.
            if ((dirK == 18) || (dirK == 5) || (dirK == 11)) {
                setTile(9, 0 + selectedIndex, 20, 2);
            } else
            if ((dirK == 19) && SaveStore.hasSavedGame()) {
                setTile(9, 9, 20, 2);
            }
            
            updateFade(); 
            idleTicks = 0;
        }
        if (param == 2) { // onPaint
            // Painting is skipped entirely while the saved-game dialog is pending or open, leaving
            // the dialog's drawing on screen.
            if ((hasSaveSlot || menuOpen) && SaveStore.hasSavedGame()) {
                return;
            }
            if (changed && ((cursorX == 0) || busy2 || (transitionType == 2) || (transitionType == 3))) {
                if (needsRedraw2) {
                    BaseCanvas.setGraphics(graphics);
                    BaseCanvas.mSetClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                    Sprite.drawBucket(6);
                    if ((cursorX != 0)) {
                        Sprite.drawBucket(1);
                    }
                    Sprite.drawBucket(11);
                    processTiles(9, false, 0, 0);
                    BaseCanvas.setGraphics((Graphics) null);
                    needsRedraw2 = false;
                }
                drawBackground(BaseCanvas.currentGraphics);
                // An entry with a non-zero state is drawn with frame option+4 of atlas 71 at its
                // cell coordinates, plus its label entry option+5.
                for (int option = 0; option < 4; option++) {
                    short cellX = getSpriteCoord(9, option, 2);
                    short cellY = getSpriteCoord(9, option, 3);
                    int flags = getSpriteCoord(9, option, 20);
                    if (flags != 0) {
                        sprites[71].drawFrame(BaseCanvas.currentGraphics, option + 4, cellX, cellY, 0);
                        drawEntry(9, option + 5, 0, 0);
                    }
                }
                // The save cell and its label are hidden while a dialog is busy. Entry 11 is added
                // only while the cell's state is 1.
                if (SaveStore.hasSavedGame() && !busy2) {
                    drawCellOffset(9, 9, 0, 0);
                    drawEntry(9, 10, 0, 0);
                    if (getSpriteCoord(9, 9, 20) == 1) {
                        drawEntry(9, 11, 0, 0);
                    }
                }
                Sprite.drawBucket(1);
            }
        }
        // Event 4 stops all sounds and then requeues sound 0, so the menu music restarts.
        if (param == 4) {
            stopSounds();
            queueSound(0, 1);
        }
    }
    
    /**
     * Caption sequence: a staged setup followed by four captions, each advanced by a confirm key.
     */
    private static void dispatchCredits(int param) {
        if (param == 0) {
            cursorX = 1;
            delayTicks = 0L;
            needsRedraw2 = true;
            revealType = 1;
            resetTimers(17);
            moveCursor(-1, -1);
            flashTicks = 0;
            flashColor = 0;
            // Each confirm press decrements this from 4. Caption index 5 - countdown then runs
            // from 1 to 4.
            countdown = 4;
        }
        if (param == 1) {
            if (cursorX == 0) {
                flashTicks += BaseCanvas.elapsedMillis;
                // Stage 0 queues command 1 and moves to stage 1. Each time removeCommand(1)
                // succeeds the stage advances: stage 2 queues the command again, and stage 3 shows
                // cell 0 of layout 17.
                if (flashColor == 1 && removeCommand(1)) {
                    flashColor = 2;
                    queueCommand(1);
                }
                if (flashColor == 2 && removeCommand(1)) {
                    flashColor = 3;
                    setCellVisible(17, 0, true);
                }
                if (flashColor == 0) {
                    flashColor = 1;
                    queueCommand(1);
                }
                
                Sprite.updateAll();
                int key = findFreeKeySlot();
                
                // Every confirm press plays a sound. The press that brings countdown to 0 hides
                // the cell and starts the transition out.
                if ((key == 18) || key == 5 || key == 11) {
                    countdown--;
                    if (countdown <= 0) {
                        setCellVisible(17, 0, false);
                        cursorY = 13;
                        cursorZ = 4;
                        cursorOffset = 8;
                        spawnOffset = 24;
                        transitionType = 1;
                        revealType = 1;
                    }
                    playSound(48, 1, false, false);
                }
            }
            updateFade(); 
        }
        if (param == 3) {
            Sprite.tryToFreeBucket(1);
            Sprite.tryToFreeBucket(10);
        }
        if (param == 2) {
            if (needsRedraw2) {
                needsRedraw2 = false;
                BaseCanvas.setGraphics(graphics);
                fillBackground(0xFF2C84FC);
                BaseCanvas.mSetClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                Sprite.drawBucket(6);
                Sprite.drawBucket(11);
                processTiles(17, false, 0, 0);
                BaseCanvas.setGraphics((Graphics) null);
            }
            // getShake gives the horizontal offset applied to the tiles of layout 17 this frame.
            int dx = getShake();
            
            if (cursorX == 0) {
                if (needsRedraw2) {
                    needsRedraw2 = false;
                    BaseCanvas.setGraphics(graphics);
                    BaseCanvas.mSetClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                    Sprite.drawBucket(6);
                    Sprite.drawBucket(11);
                    BaseCanvas.setGraphics((Graphics) null);
                }
                drawBackground(BaseCanvas.currentGraphics);
                Sprite.drawBucket(1);
                // Captions are only shown once stage 3 is reached and while presses remain. For
                // example, with countdown 3 the text comes from row 2.
                if ((flashColor == 3) && (countdown > 0)) {
                    short id = getSpriteCoord(17, 5 - countdown, 16);
                    // Wraps the slot string to a width of 93 in atlas 4. The wrapped text is then
                    // drawn centred with the atlas chosen by fontIndex.
                    caption = sprites[4].wrapText(BaseCanvas.getSlotString(id), 93);
                    sprites[4].setText(caption);
                    drawIcon(BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1, 3);
                    sprites[4].setStyle(2);
                    sprites[fontIndex].drawString(BaseCanvas.currentGraphics, caption, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1, 3);
                }
                processTiles(17, false, dx, 0);
            }
            
        }
    }
    
}
