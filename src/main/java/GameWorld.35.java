/*
 * Runs two menu screens of a Canvas-based game and a few helpers, all on shared static state. Each
 * screen handler is called with a phase code: 0 builds its layout and state, 1 handles input and
 * animation for one frame, 2 draws, 3 releases or loads a layout resource, and 4 clears the sound
 * channels and restarts sample 0. The screens never switch directly. They request a change by
 * setting nextMode, gameState = 4 and pendingAction3 = -1. On entry, the level-select handler also
 * rolls random bonus and hint cells for the current world's 16-cell grid and saves the result, and
 * its later phases read those per-world tables.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so the screen handlers share one set of state. screenGraphics is briefly
 * pointed at backBuffer to draw static layers once, then pointed back at screenGraphics2.
 */
public final class GameWorld
extends Canvas
implements Renderable,
Updatable,
Tickable,
Runnable {
    private static int holdState;
    private static int holdTimer;
    private static int[] dataTable;
    private static int sceneId;
    private static int nextMode;
    private static int dialogX;
    private static int dialogY;
    public static int chosenLevel;
    private static int optionItem;
    private static int[] itemFlags;
    private static int pendingValue;
    private static int pendingParam;
    /**
     * Set to 4 together with nextMode to ask for a screen change, and to 1 by selectLevelOne; the
     * level-select draw phase also treats values 2 and 3 as needing a full redraw.
     */
    private static int gameState;
    private static boolean busy2;
    private static int storedIndex;
    private static int storedCount;
    private static int storedOffset;
    private static int storedLimit;
    private static int[] workArray;
    private static Unit playerSprite;
    private static int cycleCount;
    private static boolean busy;
    private static Graphics backBuffer;
    private static Graphics screenGraphics2;
    private static boolean[] visibleFlags;
    private static byte[] byteData;
    private static boolean[] pressedFlags;
    private static int[] offsets;
    /**
     * Written when a key goes down.
     */
    public static int keyDown;
    public static int bonusMultiplier;
    public static int coinsEarned;
    public static int score;
    private static int pendingWorld;
    private static int currentWorld;
    private static int attemptCount;
    private static boolean[] itemTaken;
    private static int goalScore;
    private static int[][] gridValues;
    private static boolean[][] blockFlags;
    private static boolean[][] cellUnlocked;
    private static boolean sfxOn;
    private static boolean screenReady;
    private static boolean downButton;
    private static boolean gameOver3;
    /**
     * Per world, 16 bonus-cell bytes; -1 means no bonus, otherwise a kind from randomInt(0, 12)
     * that indexes costTable and the bonus strings.
     */
    private static byte[][] levelData3;
    /**
     * Per world, 16 hint-cell bytes; -1 means no hint, otherwise an entry taken from worldItemPool
     * for that world.
     */
    private static byte[][] cellHints;
    private static int bonusVariant;
    private static boolean confirmPressed;
    private static int[] costTable;
    private static int[][] worldItemPool;
    private static boolean stateFlag;
    private static boolean modeFlag;
    static short savedCode;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean musicEnabled;
    private static boolean hintsEnabled;
    public static final int[] keyPressed;
    private static boolean chooseLeft;
    public static int[] hitRect;
    private static int[] clipRect;
    private static Effect[] buttons;
    private static boolean[] pointerReleasedFlags;
    private static boolean[] pointerMovedFlags;
    private static Effect activeButton;
    private static boolean[] pointerDownFlags;
    static boolean[] levelFlags;
    private static boolean joinedFlag;
    private static Effect[] choiceItems;
    private static boolean bonusLevel;
    private static int panelSlot;
    private static int lastKey;
    private static int panelOrder;
    /**
     * Cleared when hintTimer2 runs out.
     */
    private static boolean hasSidebar;
    /**
     * Counted down by frameDelta each level-select frame while positive.
     */
    private static int hintTimer2;
    /**
     * Counts entries into the level-select screen; the value 1 picks the first-visit probability
     * rows.
     */
    private static int visitCount;
    /**
     * Current horizontal page position, moving toward sideW; 0 is the first page and 500 the
     * second, converted to pixels as value * 240 / 500.
     */
    private static int scrollOffset;
    /**
     * Target page position, always set to 0 or 500 and moved by ±500 when the user pages.
     */
    private static int sideW;
    private static boolean entryChecked;
    private static int panelOffset;
    private static int upperY;
    private static int lowerY;
    private static int arrowY;
    private static boolean choosing;
    private static int chosenKind;
    private static boolean canScroll;
    /**
     * Starts at 300 on entry and drops by frameDelta while sfxOn is false; at or below zero the
     * draw phase shows the prompt at item 80.
     */
    private static int timeLeft;
    private static boolean needsRedraw2;
    public static SpriteSheet[] sprites;
    private static String cachedText;
    private static int introState;
    private static long elapsedMs;
    private static int pendingAction3;
    private static boolean fadeChanged;
    public static Graphics screenGraphics = null;
    private static Graphics fallbackGraphics = null;
    /**
     * Default screen size; both values feed backdrop and overlay drawing.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    static MIDlet midlet;
    /**
     * Time step for the current frame; timers, holdTimer and page scrolling all advance by
     * multiples of it.
     */
    static int frameDelta;

    /**
     * Starts a UrlChecker thread only when the application property allows it. The thread then
     * gets a 500 ms head start before the caller continues. Any exception, including an
     * interrupted sleep, is ignored.
     */
    private static void startUrlCheck() {
        if (!GameWorld.isUrlSupported()) {
            return;
        }
        try {
            UrlChecker urlChecker = new UrlChecker();
            urlChecker.start();
            Thread.sleep(500L);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Returns true when URL-SUPPORT is present, non-empty and not "0". For example "1" gives true,
     * while a missing property or "0" gives false. The null test runs first, so length() and
     * equals() are never called on null.
     */
    private static boolean isUrlSupported() {
        String value;
        if ((value = GameWorld.midlet.getAppProperty("URL-SUPPORT")) != null && value.length() != 0 && !value.equals("0")) {
            return true;
        }
        return false;
    }

    /**
     * Drives the about screen through the phase code n. Phase 0 builds the layout and the version
     * text. Phase 1 reads held and tapped items while introState is 0. Phase 2 draws, rebuilding
     * the back buffer only when fadeChanged is set.
     */
    private static void handleAboutScreen(int n) {
        if (n == 0) {
            // While introState is nonzero, phase 1 skips all input and phase 2 draws only the
            // scrolling background; nothing in this method clears it.
            introState = 1;
            elapsedMs = 0L;
            fadeChanged = true;
            pendingAction3 = 1;
            loadLayout(73);
            setSlots(0, -1);
            cachedText = getString(184);
            // Inserts the MIDlet-Version application property into string 184 to make the version
            // line drawn in row 2 of layout 73.
            cachedText = formatText(cachedText, new String[]{GameWorld.midlet.getAppProperty("MIDlet-Version")});
            setSpriteValue(73, 2, 17, 0);
            // The choice of sprite values for layout 8 depends on bonusLevel, and phase 1 tests
            // the same flag to decide how the back action leaves.
            if (bonusLevel) {
                setSpriteValue(8, optionItem, 6, 17);
                setSpriteValue(8, optionItem, 7, 22);
            } else {
                setSpriteValue(8, optionItem, 6, 27);
                setSpriteValue(8, optionItem, 7, 28);
            }
            for (int i = 0; i < choiceItems.length; ++i) {
                Effect.resetItem(choiceItems[i]);
            }
            cachedText = getString(184);
            cachedText = formatText(cachedText, new String[]{GameWorld.midlet.getAppProperty("MIDlet-Version")});
            setSpriteValue(73, 2, 17, 0);
            holdTimer = 0;
        }
        if (n == 3) {
            loadLayout(8);
        }
        if (n == 1) {
            if (!isMusicPlaying()) {
                playSample(0, 1);
            }
            if (introState == 0) {
                Effect.updateAll();
                collectAttack(73);
                // Holding item 5 lowers holdTimer by 10 per frameDelta unit, and holding item 4
                // raises it by 6. For example, frameDelta 3 gives -30 or +18; the float result is
                // truncated by the int cast.
                if (getSpriteValue(73, 5, 20) == 1) {
                    holdTimer = (int)(holdTimer - frameDelta * 10.0f);
                } else if (getSpriteValue(73, 4, 20) == 1) {
                    holdTimer = (int)(holdTimer + frameDelta * 6.0f);
                }
                switch (findFreeSlot()) {
                    case 5: 
                    case 11: 
                    case 18: {
                        break;
                    }
                    // Back action: in a bonus level it leaves, to mode 6, only when layout 9 or
                    // layout 8 reports item 13. Otherwise it always leaves to mode 10.
                    case 19: {
                        if (bonusLevel) {
                            int leftItem = collectAttack(9);
                            int rightItem = collectAttack(8);
                            if (leftItem == 13 || rightItem == 13) {
                                nextMode = 6;
                                gameState = 4;
                                pendingAction3 = -1;
                                playSoundEffect(49, 1, false, false);
                            }
                        } else {
                            nextMode = 10;
                            gameState = 4;
                            pendingAction3 = -1;
                            playSoundEffect(49, 1, false, false);
                        }
                        break;
                    }
                }
                updateLayer(73);
            }
            updateAnimations(true);
        }
        if (n == 2) {
            // Static layers are drawn once into backBuffer after a change. screenGraphics is then
            // restored, so later frames can copy the buffer instead of redrawing.
            if (fadeChanged) {
                fadeChanged = false;
                screenGraphics = backBuffer == null ? fallbackGraphics : backBuffer;
                Effect.render(6);
                Effect.render(11);
                drawBackdrop(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                screenGraphics = screenGraphics2 == null ? fallbackGraphics : screenGraphics2;
            }
            // The same offset is applied to the layer content and to the version row, so both
            // slide together.
            int offset = computeScrollOffset();
            if (introState == 0) {
                drawBackground(screenGraphics);
                Effect.render(11);
                drawLayerContent(73, false, offset, 0);
                drawRow(cachedText, 73, 2, offset, 0);
            } else {
                drawScrollingBackground(screenGraphics, offset, 0, 0, 4);
            }
        }
        if (n == 4) {
            clearSoundChannels();
            playSample(0, 1);
        }
    }

    /**
     * Clears chooseLeft, busy and gameState and sets joinedFlag, but only when busy2 and
     * chooseLeft are both set. It then always marks a redraw, zeroes itemFlags[2] and moves to
     * screen 7.
     */
    private static void resetSession() {
        if (busy2 && chooseLeft) {
            chooseLeft = false;
            busy = false;
            joinedFlag = true;
            gameState = 0;
        }
        needsRedraw2 = true;
        itemFlags[2] = 0;
        setScreen(7);
    }

    /**
     * Drives the world's level-select grid: two pages of 16 cells, each cell possibly carrying one
     * bonus or one hint. Phase 0 picks the starting page, randomizes bonuses and hints and saves.
     * Phase 1 handles paging, cell presses, the confirmation prompt and the info panel. Phase 2
     * draws the grid and whichever overlay is open.
     */
    private static void handleLevelSelectScreen(int n) {
        if (n == 0) {
            ++visitCount;
            introState = 1;
            elapsedMs = 0L;
            fadeChanged = true;
            loadLayout(12);
            if (!SoundPlayer.isPlaying(0) && holdState == 4) {
                playSample(0, 1);
            }
            if (holdState == 4) {
                buildFirstItem();
            } else {
                setCellState(12, 2 + currentWorld, 1);
            }
            if (sfxOn) {
                setSlots(0, -1);
            } else {
                setSlots(-1, -1);
            }
            panelSlot = -1;
            lastKey = -1;
            panelOrder = -1;
            // Star total for this world, shown as "total/48".
            goalScore = sumWorldStars(currentWorld);
            hasSidebar = false;
            hintTimer2 = 0;
            timeLeft = 300;
            pendingAction3 = 1;
            // Chooses the starting page. With cell 15 blocked, chosenLevel 8 or higher opens page
            // 500. Otherwise a last slot of -1 or above 8 opens page 500, so slot 10 gives 500 and
            // slot 3 gives 0. With sfxOn false the first page is always used.
            int target;
            if (sfxOn) {
                int lastSlot = findFreeSlot2();
                if (blockFlags[currentWorld][15]) {
                    target = chosenLevel >= 8 ? 500 : 0;
                } else if (lastSlot == -1) {
                    target = 500;
                } else if (lastSlot > 8) {
                    target = 500;
                } else {
                    target = 0;
                }
            } else {
                target = 0;
            }
            sideW = target;
            scrollOffset = target;
            panelOffset = 0;
            setLayerOffset(12, 0, 0);
            entryChecked = false;
            updateLevelClear(currentWorld);
            pendingWorld = -1;
            // The base Y of items 90, 91 and 81 is kept because the draw phase moves them by the
            // page scroll. Property 25 is then set to 0, and it is set to 1 wherever these panels
            // are shown.
            upperY = getSpriteValue(12, 90, 2);
            lowerY = getSpriteValue(12, 91, 2);
            arrowY = getSpriteValue(12, 81, 2);
            setSpriteValue(12, 90, 25, 0);
            setSpriteValue(12, 91, 25, 0);
            setSpriteValue(12, 80, 25, 0);
            setSpriteValue(12, 81, 25, 0);
            choosing = false;
            confirmPressed = false;
            canScroll = true;
            // roll how many bonus cells this world gets
            int bonusCount = 0;
            int roll = randomInt(0, 100);
            // The defaults are always overwritten by cumulative sums from layout 75, using one row
            // for the first visit and another for later visits. With parts 20, 30, 25, 20 and 5
            // the limits become 20, 50, 75, 95, 100. A roll of 60 then falls in [50, 75) and gives
            // 1 bonus.
            int[] thresholds = new int[]{20, 50, 75, 95, 100};
            if (visitCount == 1) {
                thresholds[0] = getSpriteValue(75, 82, 5);
                thresholds[1] = thresholds[0] + getSpriteValue(75, 83, 5);
                thresholds[2] = thresholds[1] + getSpriteValue(75, 84, 5);
                thresholds[3] = thresholds[2] + getSpriteValue(75, 85, 5);
                thresholds[4] = thresholds[3] + getSpriteValue(75, 86, 5);
            } else {
                thresholds[0] = getSpriteValue(75, 87, 5);
                thresholds[1] = thresholds[0] + getSpriteValue(75, 88, 5);
                thresholds[2] = thresholds[1] + getSpriteValue(75, 89, 5);
                thresholds[3] = thresholds[2] + getSpriteValue(75, 90, 5);
                thresholds[4] = thresholds[3] + getSpriteValue(75, 91, 5);
            }
            // A roll below the first limit leaves this world's bonus cells exactly as they were.
            // Any other roll clears and re-rolls them, and a roll at or past the last limit gives
            // 0 bonuses.
            if (roll >= thresholds[0]) {
                if (roll >= thresholds[0] && roll < thresholds[1]) {
                    bonusCount = 0;
                } else if (roll >= thresholds[1] && roll < thresholds[2]) {
                    bonusCount = 1;
                } else if (roll >= thresholds[2] && roll < thresholds[3]) {
                    bonusCount = 2;
                } else if (roll >= thresholds[3] && roll < thresholds[4]) {
                    bonusCount = 3;
                }
                for (int i = 0; i < 16; ++i) {
                    levelData3[currentWorld][i] = -1;
                }
                // Counts unlocked cells; the random start of each placement walk is drawn from 0
                // to this count.
                int unlocked = 0;
                for (int i = 0; i < 16; ++i) {
                    if (!cellUnlocked[currentWorld][i]) continue;
                    ++unlocked;
                }
                boolean[] free = new boolean[16];
                for (int i = 0; i < 16; ++i) {
                    free[i] = false;
                }
                int freeCount = 0;
                for (int i = 0; i < 16; ++i) {
                    // A cell can take a bonus only if it has no hint, is unlocked, has no override
                    // and no bonus, and is not cell 15.
                    if (cellHints[currentWorld][i] != -1 || !cellUnlocked[currentWorld][i] || lookupOverride(currentWorld, i) != -1 || levelData3[currentWorld][i] != -1 || i == 15) continue;
                    free[i] = true;
                    ++freeCount;
                }
                // Clamps the count between 0 and the number of free cells, so rolling 3 bonuses
                // with 2 free cells places 2.
                int count = bonusCount < 0 ? 0 : (bonusCount > freeCount ? freeCount : bonusCount);
                for (int placed = 0; placed < count; ++placed) {
                    int tries = 0;
                    int cell;
                    // walk forward from a random cell until a free one is found
                    for (cell = randomInt(0, unlocked); !free[cell] && ++tries <= 16; cell = ++cell < 0 ? unlocked - 1 : (cell > unlocked - 1 ? 0 : cell)) {
                    }
                    free[cell] = false;
                    // The kind indexes costTable and picks the bonus name and text strings in the
                    // draw phase.
                    levelData3[currentWorld][cell] = (byte)randomInt(0, 12);
                }
                // Used only for kind 8, whose description string is 656 + (bonusVariant - 4).
                bonusVariant = randomInt(4, 6);
            }
            // roll how many hint cells this world gets
            int hintCount = 0;
            int hintRoll = randomInt(0, 100);
            // The defaults are again replaced by cumulative layout-75 values. With 10, 10 and 80
            // the limits are 10, 20 and 100. A roll of 5 keeps the old hints, 15 clears them and
            // places none, and 50 places one.
            int[] hintThresholds = new int[]{10, 10, 80};
            hintThresholds[1] += hintThresholds[0];
            hintThresholds[2] += hintThresholds[1];
            if (visitCount == 1) {
                hintThresholds[0] = getSpriteValue(75, 76, 5);
                hintThresholds[1] = hintThresholds[0] + getSpriteValue(75, 77, 5);
                hintThresholds[2] = hintThresholds[1] + getSpriteValue(75, 78, 5);
            } else {
                hintThresholds[0] = getSpriteValue(75, 79, 5);
                hintThresholds[1] = hintThresholds[0] + getSpriteValue(75, 80, 5);
                hintThresholds[2] = hintThresholds[1] + getSpriteValue(75, 81, 5);
            }
            if (hintRoll >= hintThresholds[0]) {
                if (hintRoll >= hintThresholds[0] && hintRoll < hintThresholds[1]) {
                    hintCount = 0;
                } else if (hintRoll >= hintThresholds[1] && hintRoll < hintThresholds[2]) {
                    hintCount = 1;
                }
                for (int i = 0; i < 16; ++i) {
                    cellHints[currentWorld][i] = -1;
                }
                int unlocked = 0;
                for (int i = 0; i < 16; ++i) {
                    if (!cellUnlocked[currentWorld][i]) continue;
                    ++unlocked;
                }
                boolean[] free = new boolean[16];
                for (int i = 0; i < 16; ++i) {
                    free[i] = false;
                }
                int freeCount = 0;
                for (int i = 0; i < 16; ++i) {
                    // Same free-cell rule as for bonuses, except that a cell holding a bonus is
                    // already excluded. In world 0, cell 0 never gets a hint.
                    if (cellHints[currentWorld][i] != -1 || currentWorld == 0 && i == 0 || !cellUnlocked[currentWorld][i] || lookupOverride(currentWorld, i) != -1 || levelData3[currentWorld][i] != -1 || i == 15) continue;
                    free[i] = true;
                    ++freeCount;
                }
                int count = hintCount < 0 ? 0 : (hintCount > freeCount ? freeCount : hintCount);
                for (int placed = 0; placed < count; ++placed) {
                    int tries = 0;
                    int cell;
                    for (cell = randomInt(0, unlocked); !free[cell] && ++tries <= 16; cell = ++cell < 0 ? unlocked - 1 : (cell > unlocked - 1 ? 0 : cell)) {
                    }
                    free[cell] = false;
                    byte[] hints = cellHints[currentWorld];
                    int world = currentWorld;
                    // pick an item of this world's pool that is not taken yet, or -1
                    int length = worldItemPool[world].length;
                    int index = randomInt(0, length);
                    int item = worldItemPool[world][index];
                    int attempts = 0;
                    int picked;
                    while (true) {
                        if (!itemTaken[item]) {
                            picked = item;
                            break;
                        }
                        index = ++index < 0 ? length - 1 : (index > length - 1 ? 0 : index);
                        item = worldItemPool[world][index];
                        if (++attempts > length) {
                            picked = -1;
                            break;
                        }
                    }
                    // A stored -1 leaves the cell with no hint, even though it was taken out of
                    // the free set.
                    hints[cell] = (byte)picked;
                }
            }
            // Saves the freshly rolled bonus and hint tables.
            GameWorld.saveGameState();
        }
        if (n == 3) {
            // Clears the sprite sheet entry whose index is stored for this world in layout 12.
            short spriteIndex = getSpriteValue(12, 2 + currentWorld, 5);
            sprites[spriteIndex] = null;
        }
        if (n == 1) {
            // The first frame after the intro shows message 88 and sets busy2 when findFreeSlot2
            // returns 15.
            if (introState == 0 && !entryChecked) {
                entryChecked = true;
                if (findFreeSlot2() == 15) {
                    showMessage(88, 1, true, true, 320);
                    busy2 = true;
                }
            } else if (sfxOn && !choosing && lastKey == -1 && scrollOffset != sideW) {
                if (sideW > scrollOffset) {
                    if ((scrollOffset += frameDelta) >= sideW) {
                        scrollOffset = sideW;
                        stopAllAnimations(12);
                    }
                } else if ((scrollOffset -= frameDelta) <= sideW) {
                    scrollOffset = sideW;
                    stopAllAnimations(12);
                }
            } else if (introState == 0) {
                // Converts the page position to pixels: 500 gives -240 and 250 gives -120.
                int shift = -(scrollOffset * 240 / 500);
                int tapped = collectAttack(12);
                // Tapping item 0, or swiping in direction 1 while on page 0 with layouts 9 and 8
                // inactive, moves to page 500. canScroll then stays false until isState0 sets it
                // back, so one swipe moves only one page.
                if (sfxOn && lastKey == -1 && !choosing && (tapped == 0 || canScroll && getTouchDirection() == 1 && !hasActiveSprite(9) && !hasActiveSprite(8) && sideW == 0)) {
                    canScroll = false;
                    sideW += 500;
                } else if (sfxOn && lastKey == -1 && !choosing && (tapped == 1 || canScroll && getTouchDirection() == 2 && !hasActiveSprite(9) && !hasActiveSprite(8) && sideW == 500)) {
                    canScroll = false;
                    sideW -= 500;
                } else if (sfxOn && !choosing && lastKey == -1 && ((isState4(0) || isState3(0)) && panelSlot == -1 || isState2(0) && panelSlot != -1)) {
                    boolean found = false;
                    for (int i = 0; i < 16; ++i) {
                        getSpriteBounds(12, i + 29, shift, 0, hitRect);
                        // Blocked cells get a hit area extended vertically by 30, matching the
                        // vertical adjustment of the clip test further down.
                        if (blockFlags[currentWorld][i]) {
                            hitRect[1] -= 30;
                            hitRect[3] += 30;
                        }
                        if (!isState4(0) && !isState3(0) || !isPointerInBounds(hitRect)) {
                            if (isState2(0) && panelSlot == i && isPointerInBounds(hitRect)) {
                                // Releasing on a cell with neither a bonus nor a hint starts the
                                // level at once.
                                if (levelData3[currentWorld][i] < 0 && cellHints[currentWorld][i] < 0 || lastKey != -1 || choosing) {
                                    selectLevelOne();
                                } else {
                                    if (levelData3[currentWorld][i] >= 0) {
                                        chosenKind = 1;
                                    } else if (cellHints[currentWorld][i] >= 0) {
                                        chosenKind = 2;
                                    }
                                    // For each kind, the confirmation prompt (item 81, frame 234
                                    // or 235) appears only until it has been dismissed once.
                                    // downButton and gameOver3 remember this, so later taps open
                                    // the info panel directly.
                                    if (chosenKind == 1 && !downButton || chosenKind == 2 && !gameOver3) {
                                        setSpriteValue(12, 81, 2, arrowY + scrollOffset * 240 / 500);
                                        setSpriteValue(12, 81, 28, chosenKind == 1 ? 234 : 235);
                                        setSpriteValue(12, 77, 25, 0);
                                        setSpriteValue(12, 78, 25, 0);
                                        setSpriteValue(12, 81, 25, 1);
                                        choosing = true;
                                        setSlots(-1, -1);
                                        playSoundEffect(23, 1, false, false);
                                    } else {
                                        lastKey = panelSlot;
                                        setSpriteValue(12, 77, 25, 0);
                                        setSpriteValue(12, 78, 25, 0);
                                        setSpriteValue(12, 90, 25, 1);
                                        setSpriteValue(12, 91, 25, 1);
                                        setSlots(-1, -1);
                                        playSoundEffect(23, 1, false, false);
                                    }
                                }
                            }
                        } else if (!cellUnlocked[currentWorld][i]) {
                            // A locked cell only plays a sound and is never selected.
                            playSoundEffect(45, 1, false, false);
                        } else {
                            panelSlot = i;
                            lastKey = -1;
                            panelOrder = i;
                            found = true;
                        }
                    }
                    // panelOrder returns to -1 when the pointer is over no unlocked cell, which
                    // removes the highlight.
                    if (!found) {
                        panelOrder = -1;
                    }
                } else if (sfxOn && lastKey != -1 && !choosing) {
                    if (tapped == 28) {
                        confirmPressed = true;
                        selectLevelOne();
                    }
                    if (tapped == 24) {
                        closeLevelInfo();
                    }
                } else if (lastKey == -1 && panelSlot != -1 && !choosing) {
                    getSpriteBounds(12, 29 + panelSlot, shift, 0, clipRect);
                    if (blockFlags[currentWorld][panelSlot]) {
                        clipRect[1] -= 30;
                        clipRect[3] += 30;
                    }
                    if (!isPointerInBounds(clipRect)) {
                        panelSlot = -1;
                        lastKey = -1;
                    }
                }
                try {
                    // Highlights the two sprites of the cell under the pointer.
                    if (panelOrder != -1) {
                        setSpriteValue(12, 45 + panelOrder, 19, 1);
                        setSpriteValue(12, 61 + panelOrder, 19, 1);
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    new StringBuffer().append("m_selectLevel = ").append(panelSlot).toString();
                }
                switch (findFreeSlot()) {
                    case 5: 
                    case 11: 
                    case 18: {
                        break;
                    }
                    case 19: {
                        // Back closes an open info panel first. It leaves to mode 15 only when
                        // prompts 80 and 81 are both hidden.
                        if (sfxOn && !choosing) {
                            if (lastKey != -1) {
                                closeLevelInfo();
                                panelSlot = -1;
                            } else if (getSpriteValue(12, 80, 25) == 0 && getSpriteValue(12, 81, 25) == 0) {
                                nextMode = 15;
                                gameState = 4;
                                pendingAction3 = -1;
                            }
                            playSoundEffect(49, 1, false, false);
                        }
                        break;
                    }
                }
                if (hintTimer2 > 0) {
                    hintTimer2 -= frameDelta;
                } else {
                    hasSidebar = false;
                }
                // Runs the countdown that later makes the draw phase show the prompt at item 80.
                if (!sfxOn) {
                    timeLeft -= frameDelta;
                }
                // Accepting the prompt with item 27 sets sfxOn, which enables paging and cell
                // selection.
                if (!sfxOn && tapped == 27) {
                    setSpriteValue(12, 80, 25, 0);
                    sfxOn = true;
                    setSoundIcons(1);
                    setSlots(0, -1);
                }
                // Dismissing the confirmation prompt records the kind as seen and opens the info
                // panel for the chosen cell.
                if (choosing && tapped == 27) {
                    choosing = false;
                    setItemFrame(12, 81, 0);
                    setSpriteValue(12, 77, 25, 0);
                    setSpriteValue(12, 78, 25, 0);
                    setSpriteValue(12, 90, 25, 1);
                    setSpriteValue(12, 91, 25, 1);
                    if (chosenKind == 1) {
                        downButton = true;
                    } else {
                        gameOver3 = true;
                    }
                    lastKey = panelSlot;
                }
                if (isState0(0)) {
                    canScroll = true;
                }
            } else {
                // While introState is nonzero, any selection is dropped and commitState runs
                // instead of input handling.
                panelSlot = -1;
                lastKey = -1;
                commitState();
            }
            int scrollShift = -(scrollOffset * 240 / 500);
            setScrollPosition(scrollShift);
            updateLayer(12);
            updateAnimations(true);
            panelOffset = computeScrollOffset();
            setLayerOffset(12, panelOffset + scrollShift, 0);
            // The first arrow flag is set only on page 0 and the second only on page 500; both are
            // cleared while scrolling between pages.
            if (scrollOffset == 0) {
                setSidebarFlag(12, 77, true);
                setSidebarFlag(12, 78, false);
            } else if (scrollOffset == 500) {
                setSidebarFlag(12, 77, false);
                setSidebarFlag(12, 78, true);
            } else {
                setSidebarFlag(12, 77, false);
                setSidebarFlag(12, 78, false);
            }
        }
        if (n == 2) {
            int shift = -(scrollOffset * 240 / 500);
            // As on the about screen, static layers are drawn into backBuffer only when
            // fadeChanged is set.
            if (fadeChanged) {
                fadeChanged = false;
                screenGraphics = backBuffer == null ? fallbackGraphics : backBuffer;
                drawBackdrop(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                drawLayer(12, true, 0, 0);
                if (introState != 0) {
                    drawLayerContent(12, false, 0, 0);
                    drawSlotButtons();
                    drawText(78 + currentWorld, 12, 17, 0, 0);
                    drawRow(new StringBuffer().append("").append(goalScore).append("/").append(48).toString(), 12, 20, 0, 0);
                    drawEnemyRow(shift);
                    drawStarRows();
                }
                screenGraphics = screenGraphics2 == null ? fallbackGraphics : screenGraphics2;
            }
            // During the intro, with no message and gameState not 2 or 3, the cached buffer is
            // scrolled instead of redrawing everything.
            if (introState != 0 && !busy2 && gameState != 2 && gameState != 3) {
                drawScrollingBackground(screenGraphics, panelOffset, 0, 0, 4);
            } else {
                drawBackground(screenGraphics);
                drawSpriteItem(12, 1, false, 2, 3);
                drawLayerItem(12, false, panelOffset, 0);
                drawSlotButtons();
                if (lastKey == -1) {
                    drawText(78 + currentWorld, 12, 17, panelOffset, 0);
                }
                drawRow(new StringBuffer().append("").append(goalScore).append("/").append(48).toString(), 12, 20, panelOffset, 0);
                drawEnemyRow(panelOffset + shift + 2);
                drawStarRows();
                // Once the countdown has expired, sound 23 plays the first time the prompt becomes
                // visible, and the prompt is then drawn over a full-screen overlay.
                if (!sfxOn && timeLeft <= 0) {
                    if (getSpriteValue(12, 80, 25) == 0) {
                        playSoundEffect(23, 1, false, false);
                    }
                    setSoundIcons(0);
                    setSpriteValue(12, 80, 25, 1);
                    drawOverlay(12, 79, 0, 0, screenWidth, screenHeight);
                    drawItem(12, 80, 0, 0);
                }
            }
            if (choosing) {
                drawOverlay(12, 79, 0, 0, -1, -1);
                drawItem(12, 81, 0, 0);
            }
            if (lastKey != -1) {
                // The panels move by the page offset, adding 240 on page 500, which cancels the
                // layer shift and keeps them in place on screen.
                setSpriteValue(12, 90, 2, upperY + scrollOffset * 240 / 500);
                setSpriteValue(12, 91, 2, lowerY + scrollOffset * 240 / 500);
                drawOverlay(12, 79, 0, 0, -1, -1);
                drawSpriteItem(12, 83, false, 0, 0);
                if (chosenKind == 1) {
                    drawSpriteItem(12, 89, false, 0, 0);
                    drawSpriteItem(12, 84, false, 0, 0);
                } else {
                    drawSpriteItem(12, 85, false, 0, 0);
                }
                drawItem(12, 90, 0, -7);
                drawItem(12, 91, 0, -7);
                if (chosenKind == 1) {
                    // Bonus name string 404 + kind; description 416 + kind, or the variant text
                    // for kind 8. The reward comes from costTable and is doubled when isIapLocked
                    // is true, so a cost of 25 is shown as "+50".
                    drawRow(getString(404 + levelData3[currentWorld][lastKey]), 12, 86, 0, 0);
                    if (levelData3[currentWorld][lastKey] == 8) {
                        drawRow(getString(656 + (bonusVariant - 4)), 12, 87, 0, 0);
                    } else {
                        drawText(416 + levelData3[currentWorld][lastKey], 12, 87, 0, 0);
                    }
                    if (isIapLocked()) {
                        int doubled = costTable[levelData3[currentWorld][lastKey]] << 1;
                        drawRow(new StringBuffer().append("+").append(doubled).toString(), 12, 88, 0, 0);
                    } else {
                        drawRow(new StringBuffer().append("+").append(costTable[levelData3[currentWorld][lastKey]]).toString(), 12, 88, 0, 0);
                    }
                } else {
                    // Hint text is string 347 plus the item index stored in the cell.
                    drawText(347 + cellHints[currentWorld][lastKey], 12, 86, 0, 0);
                    drawText(440, 12, 87, 0, 0);
                }
            }
        }
        if (n == 4) {
            clearSoundChannels();
            playSample(0, 1);
        }
    }

    /**
     * Starts the selected cell's level: panelSlot becomes chosenLevel and panelOrder, the attempt
     * count resets, and the transition fields are set to gameState 1, sceneId 11 and nextMode 4.
     * pendingAction3 = -1 matches the other exits from these screens.
     */
    private static void selectLevelOne() {
        panelOrder = chosenLevel = panelSlot;
        attemptCount = 0;
        gameState = 1;
        sceneId = 11;
        nextMode = 4;
        dialogX = 2;
        dialogY = 13;
        playSoundEffect(48, 1, false, false);
        pendingAction3 = -1;
    }
}
