/*
 * Drives three menu screens of a MIDP game canvas, each identified by a level id passed to the
 * sprite helpers: a category picker with upgrades (15), a three-row wrapping list (16) and a paged
 * screen of four options per page (18). Each screen handler is a phase dispatcher; phase 0 resets
 * shared statics, phase 1 reads activated sprites and findFreeSlot results, and phase 2 renders.
 * Shared flags tie the phases together: cursorDir gates input, fadeChanged triggers a one-time
 * overlay render, and timeLeft counts down a locked prompt. Leaving a screen always sets nextMode
 * 23, gameState 4 and pendingAction3 -1. The constructor registers the singleton and builds the
 * key-code maps.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable
{
    private static int menuState;
    private static int currentState;
    private static int activeScreen;
    private static boolean keysLocked;
    private static boolean stateEntered;
    private static int cursorX;
    private static int elapsedTime;
    private static int elapsedMs;
    private static int[] palette;
    private static int nextMode;
    public static int stateFlag;
    private static int confirmState;
    private static int holdState;
    private static int gameState;
    private static int[] lookupTable;
    private static boolean messageShown;
    private static boolean busy2;
    private static int buttonAX;
    private static int bufferLength;
    private static int bottomRightY;
    private static int bottomRightX;
    private static int bottomRightMargin;
    private static Unit playerSprite;
    private static Graphics backBuffer;
    private static Graphics screenGraphics2;
    private static boolean[] itemEnabled;
    private static byte[] levelData4;
    private static boolean[] keyPressed;
    private static int focusIndex;
    private static boolean[] achievementDone;
    private static boolean[] blockedFlags;
    private static int goalScore;
    private static boolean needsRedraw2;
    private static boolean hintsOn;
    private static boolean needsRedraw;
    private static boolean fullScreen2;
    private static byte[][] levelData3;
    static short[] costTable;
    public static final int[] colorTable;
    private static boolean fireKeyDown;
    private static boolean dragging2;
    private static boolean chooseLeft;
    private static boolean backPending;
    private static Effect[] buttons;
    static boolean[] enabledFlags;
    private static int bonusCount2;
    private static boolean[] achieved;
    private static byte[] categoryLevels;
    private static int dpadDirection;
    /**
     * Set to 300 on entering the main and select screens and reduced by frameDelta on each update
     * while the screen is still locked; once it is zero or below, the locked screen draws its
     * prompt box instead of the normal content.
     */
    private static int timeLeft;
    /**
     * Category shown on the main menu, kept in 0..3 by the arrow handlers; it indexes achieved and
     * categoryLevels and picks highlight sprite 5 + activeSlot.
     */
    private static int activeSlot;
    private static int defaultItem;
    private static boolean pendingAction2;
    /**
     * Upgrade charges, spent one per category level and drawn as plain text on the main menu.
     */
    private static byte bonusCharges;
    private static int menuLevel;
    private static int optionIndex;
    private static int sectionIndex;
    public static SpriteSheet[] sprites;
    /**
     * Set to 1 on entering any screen; the handlers only read input and draw the full screen when
     * it is 0, otherwise they draw only the scrolling background.
     */
    private static int cursorDir;
    private static long elapsed;
    private static int pendingAction3;
    /**
     * Set on every screen entry and cleared by the next draw phase, so the static overlay is
     * rendered into the back buffer once per entry.
     */
    private static boolean fadeChanged;
    /**
     * Target for the drawing helpers; draw phases point it at backBuffer while rendering the
     * overlay and then at screenGraphics2, using fallbackGraphics when either is null.
     */
    public static Graphics screenGraphics = null;
    private static Graphics fallbackGraphics = null;
    static int cursorX2;
    /**
     * Logical screen size used for clips and full-screen boxes; 400 by 240 unless assigned
     * elsewhere.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static Display display;
    private static boolean initialized;
    static MIDlet midlet;
    private long lastUpdateTime;
    /**
     * Time step subtracted from timeLeft on each locked update.
     */
    static int frameDelta;
    private static long startTime2;
    static GameWorld instance;
    /**
     * Both maps take Integer key codes to Integer internal codes and are filled by the
     * constructor.
     */
    private static Hashtable keyMapA;
    private static Hashtable keyMapB;

    // phase 0 enters the screen, 1 updates it, 2 draws it, 3 unlocks it
    private static void updateMainMenu(int phase)
    {
        if(phase == 0)
        {
            // Entry blocks input through cursorDir and requests an overlay render through
            // fadeChanged.
            cursorDir = 1;
            elapsed = 0L;
            fadeChanged = true;
            pendingAction3 = 1;
            restoreLevelSprites(15);
            // The starting category is the saved bonusCount2; defaultItem remembers it so that
            // leaving without confirmation can fall back to it.
            goalScore = totalStars();
            defaultItem = activeSlot = bonusCount2;
            timeLeft = 300;
            // Sprites 12, 14 and 15 show a frame equal to a base of 175, 158 or 179 plus
            // activeSlot; for slot 2 that is 177, 160 and 181.
            setActiveFlag(15, 5 + activeSlot, true);
            setSpriteValue(15, 12, 16, 175 + activeSlot);
            setSpriteValue(15, 12, 17, 1);
            setSpriteValue(15, 14, 16, 158 + activeSlot);
            setSpriteValue(15, 14, 17, 1);
            setSpriteValue(15, 15, 16, 179 + activeSlot);
            setSpriteValue(15, 15, 17, 1);
            // While locked, every sprite found for 312 gets field 25 cleared; the unlock branch in
            // phase 1 writes 1 back to the same group.
            if(!hintsOn)
            {
                short[] indices = findSpriteIndices(15, 312);

                for(int i = 0; i < indices.length; ++i)
                {
                    setSpriteValue(15, indices[i], 25, 0);
                }
            }

            setSpriteValue(15, 19, 25, 0);
            pendingAction2 = false;
            setupMainMenuItems();
            // Runs after setupMainMenuItems, so every entry starts with setSlots(0, -1) even when
            // it chose setSlots(-1, 1).
            setSlots(0, -1);
        }

        if(phase == 3)
        {
            // Phase 3 unlocks without the countdown or the 27 press.
            hintsOn = true;
        }

        if(phase == 1)
        {
            if(cursorDir == 0)
            {
                // Resolves the confirmation opened by the slot 18 branch once busy2 becomes true
                // while pendingAction2 is set: chooseLeft saves activeSlot as the category and
                // leaves, backPending restores the layout. All three flags are cleared either way,
                // so each answer is handled once.
                if(busy2 && pendingAction2)
                {
                    busy2 = false;
                    if(chooseLeft)
                    {
                        nextMode = 23;
                        gameState = 4;
                        pendingAction3 = -1;
                        bonusCount2 = activeSlot;
                        saveGameState();
                    }
                    else if(backPending)
                    {
                        setSlots(0, -1);
                        setupMainMenuItems();
                    }

                    pendingAction2 = false;
                    chooseLeft = false;
                    backPending = false;
                }

                updateAnimations(15);
                // Yields the sprite id activated this frame or -1; arrows and upgrades only count
                // once the screen is unlocked.
                int activated = consumeActivatedSprite(15);
                Effect.updateAll(1);
                if(hintsOn && activated != -1)
                {
                    // Arrows clear the old highlight and wrap activeSlot, so 0 going left becomes
                    // 3 and 3 going right becomes 0; setupMainMenuItems then lights the new slot
                    // if it is achieved.
                    if(activated == 23)
                    {
                        setActiveFlag(15, 5 + activeSlot, false);
                        if(--activeSlot < 0)
                        {
                            activeSlot = 3;
                        }
                    }
                    else if(activated == 24)
                    {
                        setActiveFlag(15, 5 + activeSlot, false);
                        if(++activeSlot >= 4)
                        {
                            activeSlot = 0;
                        }
                    }
                    else if(activated == 25 && categoryLevels[activeSlot] < 2 && bonusCharges > 0)
                    {
                        ++categoryLevels[activeSlot];
                        --bonusCharges;
                        short effectX = getSpriteValue(15, 5 + activeSlot, 2);
                        short effectY = getSpriteValue(15, 5 + activeSlot, 3);
                        Effect.spawn(sprites[19], 0, effectX, effectY, 0, 200, 10, 1, 0);

                        saveGameState();
                    }

                    setupMainMenuItems();
                }

                if(!hintsOn)
                {
                    timeLeft -= frameDelta;
                }

                // Pressing 27 unlocks: sprite 19 goes to cell state 0, the 312 group gets field 25
                // set to 1 and sprite 19 keeps 0.
                if(!hintsOn && activated == 27)
                {
                    setCellState(15, 19, 0);
                    hintsOn = true;
                    setupMainMenuItems();
                    short[] indices = findSpriteIndices(15, 312);

                    for(int i = 0; i < indices.length; ++i)
                    {
                        setSpriteValue(15, indices[i], 25, 1);
                    }

                    setSpriteValue(15, 19, 25, 0);
                }

                int slot;
                // findFreeSlot results 5 and 11 are ignored on this screen.
                if((slot = findFreeSlot()) != 5 && slot != 11)
                {
                    // Slot 19 leaves only with no message or confirmation pending and sprite 19
                    // field 25 at 0, and only if the shown category is unachieved or already the
                    // default; activeSlot is reset to defaultItem, so choosing another achieved
                    // category must go through slot 18.
                    if(slot == 19 && holdState == 0 && !messageShown && !pendingAction2 && getSpriteValue(15, 19, 25) == 0)
                    {
                        if(!achieved[activeSlot] || activeSlot == defaultItem)
                        {
                            activeSlot = defaultItem;
                            nextMode = 23;
                            gameState = 4;
                            pendingAction3 = -1;
                            playSoundEffect(49, 1, false, false);
                        }
                    }
                    else if(slot == 18 && confirmState == 1 && !messageShown && !pendingAction2)
                    {
                        // busy2 is cleared before message 630 opens, so the check above waits for
                        // the answer to this message.
                        busy2 = false;
                        showMessage(630, 0, true, false, 200, -1, -1);
                        messageShown = true;
                        pendingAction2 = true;
                    }
                }
            }

            // Runs every update, including while input is blocked by cursorDir.
            updateFade(true);
        }

        if(phase == 2)
        {
            if(fadeChanged)
            {
                fadeChanged = false;
                Graphics target;
                // Renders the overlay into backBuffer, or into fallbackGraphics when there is
                // none, over a full-screen clip.
                if((target = backBuffer) == null)
                {
                    target = fallbackGraphics;
                }

                screenGraphics = target;
                setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);

                renderOverlay(15, true, 0, 0);
                // The second overlay pass runs only while cursorDir is nonzero.
                if(cursorDir != 0)
                {
                    renderOverlay(15, false, 0, 0);
                }

                if((target = screenGraphics2) == null)
                {
                    target = fallbackGraphics;
                }

                // Drawing after this point goes to screenGraphics2 or the fallback.
                screenGraphics = target;
            }

            int scrollOffset = computeScrollOffset();
            if(cursorDir == 0)
            {
                drawBackground(screenGraphics);
                drawCell(15, 2, false, 2, 3);
                renderClip(15, false, scrollOffset, 0);
                // While unlocked or before the timer expires, draws the charge count only when
                // sprite 26 field 17 is 1, which setupMainMenuItems ties to canUpgrade, then the
                // effects.
                if(hintsOn || timeLeft > 0)
                {
                    if(getSpriteValue(15, 26, 17) == 1)
                    {
                        drawTextAt(new StringBuffer().append("").append(bonusCharges).toString(), 15, 26, 0, 0);
                    }

                    Effect.drawAll(1);
                    return;
                }

                // Timer expired while locked: when sprite 19 field 25 is 0, plays sound 23 and
                // calls setSlots(-1, -1); the prompt box and sprite 19 are then drawn over the
                // menu.
                if(getSpriteValue(15, 19, 25) == 0)
                {
                    playSoundEffect(23, 1, false, false);
                    setSlots(-1, -1);
                }

                setCellState(15, 19, 1);
                drawCellBox(15, 18, 0, 0, screenWidth, screenHeight);
                drawCellSprite(15, 19, 0, 0);
                return;
            }

            // During a transition only the scrolling background is drawn.
            drawScrollingBackground(screenGraphics, scrollOffset, 0, 0, 4);
        }
    }

    /**
     * Brings the main menu sprites in line with activeSlot, categoryLevels and bonusCharges;
     * called on entry, after arrows or an upgrade, on unlock and when a confirmation is backed
     * out.
     */
    private static void setupMainMenuItems() {
        // Category indicators
        if (achieved[activeSlot]) {
            // Achieved categories hide sprite 9 and light their own sprite; unachieved ones show
            // sprite 9 instead.
            setActiveFlag(15, 9, false);
            setActiveFlag(15, 5 + activeSlot, true);
        } else {
            setActiveFlag(15, 9, true);
        }
        setSpriteValue(15, 12, 16, 175 + activeSlot);
        setSpriteValue(15, 12, 17, 1);
        setSpriteValue(15, 14, 16, 158 + activeSlot);
        setSpriteValue(15, 14, 17, 1);
        setSpriteValue(15, 15, 16, 179 + activeSlot);
        setSpriteValue(15, 15, 17, 1);

        // Level 0 gives field values 4 and 4, level 1 gives 5 and 4, and level 2 gives 5 and 5.
        setSpriteValue(15, 21, 6, categoryLevels[activeSlot] >= 1 ? 5 : 4);
        setSpriteValue(15, 22, 6, categoryLevels[activeSlot] >= 2 ? 5 : 4);

        // Upgrade button visibility
        boolean canUpgrade = achieved[activeSlot] && categoryLevels[activeSlot] < 2 && bonusCharges > 0;
        // canUpgrade repeats the phase 1 upgrade checks plus achieved and drives the button cell
        // and four sprite fields together.
        setCellFlag(15, 23, canUpgrade);
        setSpriteValue(15, 23, 15, canUpgrade ? 1 : 0);
        setSpriteValue(15, 24, 17, canUpgrade ? 1 : 0);
        setSpriteValue(15, 25, 10, canUpgrade ? 1 : 0);
        setSpriteValue(15, 26, 17, canUpgrade ? 1 : 0);

        // An achieved category other than the default gets setSlots(-1, 1); every other case gets
        // setSlots(0, -1).
        if(achieved[activeSlot] && defaultItem != activeSlot)
        {
            setSlots(-1, 1);
        }
        else
        {
            setSlots(0, -1);
        }
    }

    private static void updateSelectScreen(int phase)
    {
        if (phase == 0)
        {
            // Same entry pattern as the main menu, except elapsedMs is set to 1 and setSlots
            // depends on whether the screen is already unlocked.
            cursorDir = 1;
            elapsed = 0L;
            fadeChanged = true;
            pendingAction3 = 1;
            elapsedMs = 1;
            restoreLevelSprites(16);
            setSlots(fullScreen2 ? 0 : -1, -1);
            goalScore = totalStars();
            // menuLevel persists across visits and goes through wrapIndex before use.
            menuLevel = wrapIndex(menuLevel, 0, 24);
            timeLeft = 300;
            // The empty loop keeps calling findNextAchievement until it returns -1, so focusIndex
            // always ends at -1 and findNextAchievement must eventually return -1.
            for (focusIndex = -1; (focusIndex = findNextAchievement(focusIndex)) != -1;)
                ;

            if (!fullScreen2)
            {
                short[] indices = findSpriteIndices(16, 312);
                for (int i = 0; i < indices.length; ++i)
                    setSpriteValue(16, indices[i], 25, 0);

                // While locked, sprite 26 field 25 is set to 1 and the 312 group to 0, the
                // opposite of the unlock at 27.
                setSpriteValue(16, 26, 25, 1);
            }
        }

        if (phase == 3)
            fullScreen2 = true;

        if (phase == 1)
        {
            if (cursorDir == 0)
            {
                updateAnimations(16);
                int activated = consumeActivatedSprite(16);

                // Scrolling works only once unlocked; moving up sets cell flag 5 and moving down
                // sets flag 4.
                if (fullScreen2)
                {
                    if (activated == 23)
                    {
                        menuLevel = wrapIndex(--menuLevel, 0, 24);
                        setCellFlag(16, 5, true);
                    }
                    else if (activated == 24)
                    {
                        menuLevel = wrapIndex(++menuLevel, 0, 24);
                        setCellFlag(16, 4, true);
                    }
                }

                if (!fullScreen2)
                    timeLeft -= frameDelta;

                int slot = findFreeSlot();

                if (!fullScreen2 && activated == 27)
                {
                    setCellState(16, 26, 0);
                    fullScreen2 = true;
                    setSlots(0, -1);
                    short[] indices = findSpriteIndices(16, 312);
                    for (int i = 0; i < indices.length; ++i)
                        setSpriteValue(16, indices[i], 25, 1);

                    setSpriteValue(16, 26, 25, 0);
                }

                // Only slot 19 leaves, and only while unlocked or while timeLeft is still
                // positive.
                if (slot != 18 && slot != 5 && slot != 11 && slot == 19 && (fullScreen2 || timeLeft > 0))
                {
                    nextMode = 23;
                    gameState = 4;
                    pendingAction3 = -1;
                    playSoundEffect(49, 1, false, false);
                }
            }

            updateFade(true);
        }

        if (phase == 2)
        {
            if (fadeChanged)
            {
                fadeChanged = false;
                Graphics target;
                if ((target = backBuffer) == null)
                {
                    target = fallbackGraphics;
                }

                screenGraphics = target;
                setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);

                renderOverlay(16, true, 0, 0);

                if (cursorDir != 0)
                {
                    renderOverlay(16, false, 0, 0);
                }

                if ((target = screenGraphics2) == null)
                {
                    target = fallbackGraphics;
                }

                screenGraphics = target;
            }

            int scrollOffset = computeScrollOffset();
            if (cursorDir == 0)
            {
                drawBackground(screenGraphics);
                drawCell(16, 2, false, 2, 3);
                renderClip(16, false, scrollOffset, 0);

                for (int row = 0; row < 3; ++row)
                {
                    // Three rows start at menuLevel; entry e takes its first line from string e +
                    // 293 and its second from e + 318.
                    int entry = wrapIndex(menuLevel + row, 0, 24);
                    // Completed entries use cell 6 + row with text sprites 9 + row and 12 + row;
                    // others use 15 + row, 18 + row and 21 + row. For menuLevel 5, row 1 shows
                    // entry 6 with strings 299 and 324, in sprites 10 and 13 if done or 19 and 22
                    // if not.
                    if (achievementDone[entry])
                    {
                        drawCell(16, row + 6, false, scrollOffset, 0);
                        drawTextAt(getString(entry + 293), 16, row + 9, scrollOffset, 0);
                        drawTextAt(getString(entry + 318), 16, row + 12, scrollOffset, 0);
                    }
                    else
                    {
                        drawCell(16, row + 15, false, scrollOffset, 0);
                        drawTextAt(getString(entry + 293), 16, row + 18, scrollOffset, 0);
                        drawTextAt(getString(entry + 318), 16, row + 21, scrollOffset, 0);
                    }
                }

                // Locked with the timer expired: the prompt box and sprite 26 cover the list.
                if (!fullScreen2 && timeLeft <= 0)
                {
                    setCellState(16, 26, 1);
                    drawCellBox(16, 27, 0, 0, screenWidth, screenHeight);
                    drawCellSprite(16, 26, 0, 0);
                }
            }
            else
            {
                drawScrollingBackground(screenGraphics, scrollOffset, 0, 0, 4);
            }
        }
    }

    private static void updateOptionsScreen(int phase)
    {
        if(phase == 0)
        {
            // Each entry returns to page 0 with nothing selected.
            cursorDir = 1;
            elapsed = 0L;
            fadeChanged = true;
            pendingAction3 = 1;
            restoreLevelSprites(18);
            setSlots(0, -1);
            goalScore = totalStars();
            sectionIndex = 0;
            clearSelection();
            refreshChoices();
        }

        if(phase == 3)
        {
            // Phase 3 only drops the selection.
            optionIndex = -1;
        }

        if(phase == 1)
        {
            if(cursorDir == 0)
            {
                // Message 245 is shown once; needsRedraw is set here and never cleared by this
                // screen.
                if(!needsRedraw)
                {
                    showMessageText(getString(245), 1, false, true);
                    messageShown = true;
                    needsRedraw = true;
                }

                updateAnimations(18);
                int activated = consumeActivatedSprite(18);
                // Runs before input handling so the item cells follow blockedFlags every frame.
                refreshChoices();
                if(activated == 23)
                {
                    selectItem(23);
                }
                else if(activated == 24)
                {
                    selectItem(24);
                }
                else if(activated == 25)
                {
                    selectItem(25);
                }
                else if(activated == 26)
                {
                    selectItem(26);
                }
                else if(activated == 27)
                {
                    selectItem(27);
                }
                else if(activated == 1)
                {
                    sectionIndex = wrapIndex(sectionIndex - 1, 0, 2);
                    clearSelection();
                    refreshChoices();
                }
                else if(activated == 0)
                {
                    sectionIndex = wrapIndex(sectionIndex + 1, 0, 2);
                    clearSelection();
                    refreshChoices();
                }

                int slot;
                // Slot 19 leaves; slots 5 and 11 fall to the dpadDirection paging below.
                if((slot = findFreeSlot()) != 5 && slot != 11)
                {
                    if(slot == 19)
                    {
                        nextMode = 23;
                        gameState = 4;
                        pendingAction3 = -1;
                        playSoundEffect(49, 1, false, false);
                    }
                }
                else if(dpadDirection == 1)
                {
                    dpadDirection = -1;
                    sectionIndex = wrapIndex(sectionIndex + 1, 0, 2);
                    clearSelection();
                    refreshChoices();
                }
                else if(dpadDirection == -1)
                {
                    dpadDirection = 1;
                    sectionIndex = wrapIndex(sectionIndex - 1, 0, 2);
                    clearSelection();
                    refreshChoices();
                }
            }

            updateFade(true);
        }

        if(phase == 2)
        {
            if(fadeChanged)
            {
                fadeChanged = false;
                Graphics target;
                if((target = backBuffer) == null)
                {
                    target = fallbackGraphics;
                }

                screenGraphics = target;
                setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);

                renderOverlay(18, true, 0, 0);
                if(cursorDir != 0)
                {
                    renderOverlay(18, false, 0, 0);
                }

                if((target = screenGraphics2) == null)
                {
                    target = fallbackGraphics;
                }

                screenGraphics = target;
            }

            int scrollOffset = computeScrollOffset();
            if(cursorDir == 0)
            {
                drawBackground(screenGraphics);
                drawCell(18, 2, false, 2, 3);
                renderClip(18, false, scrollOffset, 0);
                // The page title is string 435 + sectionIndex.
                drawTextAt(getString(435 + sectionIndex), 18, 25, scrollOffset, 0);
                // Four options per page: page 2 option 1 reads blockedFlags[9], showing string 444
                // in sprite 28 when unblocked, or string 356 (8 + 347 + 1) in sprite 27 when
                // blocked. The length check skips both.
                int sectionStart = sectionIndex << 2;
                if(optionIndex != -1 && sectionStart + optionIndex < blockedFlags.length && !blockedFlags[sectionStart + optionIndex])
                {
                    drawTextAt(getString(444), 18, 28, scrollOffset, 0);
                }
                else if(optionIndex != -1 && sectionStart + optionIndex < blockedFlags.length && blockedFlags[sectionStart + optionIndex])
                {
                    drawTextAt(getString(sectionStart + 347 + optionIndex), 18, 27, scrollOffset, 0);
                }

                // Page label, for example 2/3 on page 1.
                drawTextAt(new StringBuffer().append("").append(sectionIndex + 1).append("/3").toString(), 18, 30, 0, 0);

                for(int item = 0; item < 4; ++item)
                {
                    // blink the highlight while an item is pressed
                    if((getSpriteValue(18, item + 12, 20) == 1 || getSpriteValue(18, item + 4, 20) == 1) && (System.currentTimeMillis() & 0x100L) != 0L)
                    {
                        // Bit 0x100 of the clock is set for 256 ms out of every 512, so in those
                        // halves the selection is dropped, all four highlights are cleared and
                        // only the pressed item's cell is drawn; this draw phase therefore changes
                        // optionIndex.
                        optionIndex = -1;

                        for(int other = 0; other < 4; ++other)
                        {
                            setActiveFlag(18, other + 16, false);
                        }

                        drawCell(18, item + 16, false, 0, 0);
                    }
                }

                // Returning skips the transition background.
                return;
            }

            drawScrollingBackground(screenGraphics, scrollOffset, 0, 0, 4);
        }
    }

    /**
     * Hides highlight sprites 16..19 and forgets the selected option; used whenever the page
     * changes.
     */
    private static void clearSelection()
    {
        for(int i = 0; i < 4; ++i)
        {
            setActiveFlag(18, i + 16, false);
        }

        optionIndex = -1;
    }

    /**
     * For each of the four items on the page, shows open cell 12 + i, or blocked cell 4 + i with
     * sprite 8 + i whose field 6 is idx + i; items 2 and 3 on page 2 get neither. Indexes past
     * blockedFlags.length count as blocked, and page 1 item 3 reads blockedFlags[7].
     */
    private static void refreshChoices() {
        int idx = sectionIndex << 2;
        for (int i = 0; i < 4; ++i) {
            if (sectionIndex == 2 && i >= 2) {
                setCellFlag(18, i + 12, false);
                setCellFlag(18, i + 4, false);
                setActiveFlag(18, i + 8, false);
            } else if (idx + i < blockedFlags.length && !blockedFlags[idx + i]) {
                setCellFlag(18, i + 12, true);
                setCellFlag(18, i + 4, false);
                setActiveFlag(18, i + 8, false);
            } else {
                setCellFlag(18, i + 12, false);
                setCellFlag(18, i + 4, true);
                setSpriteValue(18, i + 8, 6, idx + i);
                setActiveFlag(18, i + 8, true);
            }
        }
    }

    /**
     * Subtracts 23 to turn a sprite id into an item, lights only highlight sprite 16 + item and
     * records optionIndex; id 24 gives item 1 and sprite 17.
     */
    private static void selectItem(int spriteId)
    {
        int item = spriteId - 23;

        for(int i = 0; i < 4; ++i)
        {
            setActiveFlag(18, i + 16, false);
        }

        setActiveFlag(18, item + 16, true);
        optionIndex = item;
    }

    /**
     * Empties every slot of the three SpriteSheet cell tables, handing each occupied slot back to
     * its owner.
     */
    private static void releaseCache() {
        for (int arrIdx = 0; arrIdx < 3; ++arrIdx) {
            for (int slot = 0; slot < SpriteSheet.cellValues[arrIdx].length; ++slot) {
                short packedVal = SpriteSheet.cellValues[arrIdx][slot];
                // The slot is marked -1 first and the owner is nulled after the release, so a
                // repeated call releases nothing for that slot.
                SpriteSheet.cellValues[arrIdx][slot] = -1;
                if (SpriteSheet.cellOwners[arrIdx][slot] != null) {
                    // The packed value holds a high part above bit 10 and a 10-bit low part: 3077
                    // splits into 3 and 5.
                    SpriteSheet.cellOwners[arrIdx][slot]
                        .releaseCell(packedVal >> 10, packedVal & 0x3ff);
                    SpriteSheet.cellOwners[arrIdx][slot] = null;
                }
            }
        }
    }

    /**
     * Registers this canvas as the shared instance; the casts throw ClassCastException if the
     * arguments are not a MIDlet and a Display.
     */
    GameWorld(Object midletObject, Object displayObject)
    {
        instance = this;
        cursorX2 = -1;
        initialized = true;
        midlet = (MIDlet)midletObject;
        display = (Display)displayObject;
        initBottomRight();
        keyMapB = new Hashtable();
        (keyMapA = new Hashtable()).put(new Integer(48), new Integer(6));
        keyMapA.put(new Integer(49), new Integer(7));
        keyMapA.put(new Integer(50), new Integer(1));
        keyMapA.put(new Integer(51), new Integer(9));
        keyMapA.put(new Integer(52), new Integer(3));
        keyMapA.put(new Integer(53), new Integer(5));
        keyMapA.put(new Integer(54), new Integer(4));
        keyMapA.put(new Integer(55), new Integer(13));
        keyMapA.put(new Integer(56), new Integer(2));
        keyMapA.put(new Integer(57), new Integer(15));
        keyMapA.put(new Integer(35), new Integer(17));
        keyMapA.put(new Integer(42), new Integer(16));
        keyMapA.put(new Integer(-6), new Integer(18));
        keyMapA.put(new Integer(-7), new Integer(19));
        keyMapA.put(new Integer(-8), new Integer(24));
        // keyMapB holds only negative codes: -1..-4 map to 1..4 and -5 to 5, the same internal
        // code as '5' in keyMapA.
        keyMapB.put(new Integer(-5), new Integer(5));
        keyMapB.put(new Integer(-1), new Integer(1));
        keyMapB.put(new Integer(-2), new Integer(2));
        keyMapB.put(new Integer(-3), new Integer(3));
        keyMapB.put(new Integer(-4), new Integer(4));
        // Both clocks start equal, so the first time step is measured from construction.
        startTime2 = System.currentTimeMillis();
        this.lastUpdateTime = startTime2;
        // Starts in state 1 with no menu or screen chosen, both marked by -1.
        currentState = 1;
        menuState = -1;
        activeScreen = -1;
        keysLocked = false;
        stateEntered = true;
        cursorX = 0;
        elapsedTime = 0;
    }
}
