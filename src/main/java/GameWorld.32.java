/*
 * Runs a tiered prize-spin screen. Entering loads the level, slides a tracked effect into place
 * and resets the buttons. Each update tick moves a small menuState machine forward on queued
 * messages and activated sprites. It charges coins or uses a 12-hour free spin, makes a weighted
 * roll within the chosen tier, applies the prize to item counts or unlock flags, and saves.
 * Drawing repaints the static layers when redrawNeeded is set, then draws the effects, the level,
 * the blinking marker, the coin amount and the free-spin countdown. The helpers below switch
 * sprite values in table 22 on and off, find the scroll limits, and map tiers to row ranges of
 * table 78.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all instances of this canvas share one menu state, one coin balance
 * and one free-spin timer.
 */
public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
    private static int[] intBuffer;
    private static int sceneId;
    private static int nextMode;
    private static int transitionId;
    private static int nextMenuId;
    public static int globalState;
    public static boolean[] flags;
    private static byte[] byteData;
    private static boolean extendedMode;
    private static int selectedItem;
    private static int sceneStep;
    private static int[] indexTable;
    private static boolean messageShown;
    private static boolean messageConfirmed;
    private static GameObject activeObject;
    private static boolean dirtyFlag;
    private static Graphics backGraphics;
    private static Graphics frontGraphics;
    private static char[] charBuffer;
    private static boolean[] enabledFlags;
    private static byte[] dataBytes;
    private static int[] intValues;
    private static boolean[] stateFlags;
    private static long timestamp;
    public static int currentIndex;
    private static int achievementIndex;
    public static int selectedType;
    static int typeCount;
    private static int textColorOverride;
    private static short[][][] levelData;
    private static String textValue;
    private static int[] itemIds;
    /**
     * Balance spent by the three spin buttons: 30 for tier 0, 100 for tier 1 and 200 for tier 2.
     * It is checked before each deduction, so a purchase never takes it below zero.
     */
    private static int coins;
    private static boolean isReady;
    private static boolean isActive;
    private static boolean isLoaded;
    private static byte[][] byteTables;
    private static int[][] intGrid;
    static short[] itemCounts;
    public static final int[] constants;
    private static boolean returnAllowed;
    public static int[] bounds;
    private static Effect[] effects;
    private static boolean[] keyStates;
    static boolean[] unlockFlags;
    public static Effect mainEffect;
    private static Effect fadeEffect;
    private static int[] slotLevels;
    private static int scrollCenter;
    private static int scrollMin;
    private static int scrollMax;
    private static int scrollSpeed;
    private static boolean scrollForward;
    /**
     * Tier picked by the last spin button: 0, 1 or 2. It chooses the row range of table 78 to roll
     * from and the animation offset from 18.
     */
    private static int selectedTier;
    /**
     * Copy of selectedTier taken when the roll happens. The reveal steps use it for animation and
     * sprite values even after selectedTier changes.
     */
    private static int lastTier;
    /**
     * Absolute row in table 78 of the item won by the last roll. It is 0 until a roll picks
     * another row.
     */
    private static int rolledItem;
    /**
     * True once freeSpinTime has passed. Each update refreshes it from the clock, and it decides
     * whether tier 0 costs coins.
     */
    private static boolean freeSpinAvailable;
    private static boolean menuVisible;
    private static boolean firstButtonPressed;
    private static boolean secondButtonPressed;
    private static boolean thirdButtonPressed;
    private static boolean rewardPending;
    private static boolean rewardClaimed;
    private static int spinCount;
    /**
     * Time in epoch milliseconds when the next free spin opens. The countdown is freeSpinTime
     * minus the current time.
     */
    private static long freeSpinTime;
    private static boolean blinking;
    private static boolean messagePending;
    private static boolean leavingMenu;
    /**
     * Spin sequence state. 0 slides the effect in. 1 shows the menu. 2 means a spin was bought. 3
     * scrolls the marker. 4 has rolled. 6 and 7 play the reveal.
     */
    private static int menuState;
    private static boolean[] unlockedExtras;
    private static boolean[] unlockedItems;
    private static boolean introSeen;
    private static byte bonusCount;
    private static int coinFormat;
    public static SpriteSheet[] sprites;
    private static String timerText;
    /**
     * Update logic and normal drawing run only while this is 0. Entering the screen sets it to 1.
     */
    private static int loadingStage;
    private static long loadStart;
    private static int exitPhase;
    /**
     * Set whenever the static layers need repainting. Drawing clears it after repainting them into
     * the back graphics.
     */
    private static boolean redrawNeeded;
    public static Graphics screenGraphics = null;
    private static Graphics fallbackGraphics = null;
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static Display display;

    // state 0: enter, 3: exit, 1: update, 2: draw
    private static void enterState(int state) {
        // Entry resets the button-press flags and the menu state before any update runs. This
        // keeps a stale pressed flag from shifting sprites back on the first tick.
        if (state == 0) { // ON ENTER
            loadingStage = 1;
            loadStart = 0L;
            redrawNeeded = true;
            exitPhase = 1;
            loadLevel(false, 8);
            restoreLevelSprites(22);
            restoreLevelSprites(76);
            // The old mainEffect is removed before a new one is assigned. The field only ever
            // holds the latest effect.
            Effect.remove(mainEffect);
            short spriteId = getSpriteValue(22, 0, 5);
            short y = getSpriteValue(22, 0, 3);
            // The effect starts at screenWidth - 120 (280 on a 400-wide screen) with type 13. The
            // menuState 0 branch in the update then moves it left toward its target x.
            mainEffect = Effect.createTracked(sprites[spriteId], 0, screenWidth - 120, y, 13, 300, 20, 1);
            fadeEffect = Effect.create(sprites[87], 0, 0, 0, 8, 500, 20, 1);
            setSlots(0, -1);
            menuState = 0;
            // Outside extended mode, cell 42 is cleared and cell 43 is activated. The activated ==
            // 21 handler reverses this when extendedMode is set.
            if (!extendedMode) {
                setCellFlag(22, 42, false);
                setActiveFlag(22, 43, true);
            }
            playSample(19, 1);
            firstButtonPressed = false;
            secondButtonPressed = false;
            thirdButtonPressed = false;
            setSpriteValue(22, 2, 17, 0);
            leavingMenu = false;
        }
        // Exit clears rewardPending and saves, so a pending reward does not survive leaving the
        // screen.
        if (state == 3) { // ON EXIT
            rewardPending = false;
            flushState(1);
            saveGameState();
        }
        if (state == 1) { // ON RUN
            if (loadingStage == 0) {
                // A confirmed message always clears both flags. The screen is left only when
                // returnAllowed is true, otherwise it stays where it is.
                if (messagePending && messageConfirmed) {
                    messageConfirmed = false;
                    messagePending = false;
                    if (returnAllowed) {
                        setMenuVisible(false);
                        sceneId = 10;
                        nextMode = 4;
                        transitionId = 7;
                        nextMenuId = 33;
                        sceneStep = 1;
                        exitPhase = 1;
                        leavingMenu = true;
                    }
                }
                // Each state waits until removeMessage(1) succeeds before it advances. Because
                // this is an else-if chain, at most one step runs per tick. A consumed message in
                // state 0 also takes precedence over the sliding branch further down.
                if (menuState == 0 && removeMessage(1)) {
                    menuState = 1;
                    Effect.setAnimation(mainEffect, 15, 30);
                    Effect.setLoopMode(mainEffect, 1);
                } else if (menuState == 1 && removeMessage(1)) {
                    setMenuVisible(true);
                    refreshSelectionHints();
                } else if (menuState == 2 && removeMessage(1)) {
                    menuState = 3;
                    initScrollLayout();
                    setBlinking(true);
                    Effect.remove(mainEffect);
                    short spriteId = getSpriteValue(22, 0, 5);
                    short x = getSpriteValue(22, 0, 2);
                    short y = getSpriteValue(22, 0, 3);
                    // The effect is recreated at the position stored in row 0 of table 22, with
                    // type 11, while the marker starts scrolling.
                    mainEffect = Effect.createTracked(sprites[spriteId], 0, x, y, 11, 300, 30, 1);
                    Effect.setOffset(mainEffect, 0, 20);
                } else if (menuState == 4 && removeMessage(1)) {
                    menuState = 6;
                    // Animation 15 + lastTier picks one clip per tier: tier 0 gives 15 and tier 2
                    // gives 17.
                    Effect.setAnimation(mainEffect, 15 + lastTier, 30);
                    Effect.setLoopMode(mainEffect, 1);
                } else if (menuState == 6 && removeMessage(1)) {
                    menuState = 7;
                    short spriteId = getSpriteValue(22, 1, 5);
                    short x = getSpriteValue(22, 1, 2);
                    short y = getSpriteValue(22, 1, 3);
                    short frame = getSpriteValue(22, 1, 7);
                    // The second argument is 6 - selectedTier, so tier 0 passes 6 and tier 2
                    // passes 4.
                    Effect.createOneShot(sprites[spriteId], 6 - selectedTier, x, y, frame, 500, 10, 1, 1);
                } else if (menuState == 7 && removeMessage(1)) {
                    menuState = 7;
                    int sound = 54;
                    // The reveal stops the blinking and copies the rolled item's values from row
                    // rolledItem of table 78 into rows 10 to 12 of table 22.
                    playSoundEffect(sound, 1, false, false);
                    setBlinking(false);
                    short itemId = getSpriteValue(78, rolledItem, 6);
                    short itemFrame = getSpriteValue(78, rolledItem, 7);
                    short iconSprite = getSpriteValue(78, rolledItem, 11);
                    short iconFrame = getSpriteValue(78, rolledItem, 12);
                    setActiveFlag(22, 5, true);
                    // Sprite values are offset by tier. For example, lastTier 1 writes 6 into row
                    // 11 and 11 into row 12.
                    setSpriteValue(22, 11, 8, 5 + lastTier);
                    setSpriteValue(22, 12, 8, 10 + lastTier);
                    setSpriteValue(22, 11, 16, itemId);
                    setSpriteValue(22, 12, 16, itemFrame);
                    setSpriteValue(22, 11, 17, 1);
                    setSpriteValue(22, 12, 17, 1);
                    setSpriteValue(22, 10, 5, iconSprite);
                    setSpriteValue(22, 10, 6, iconFrame);
                    setActiveFlag(22, 10, true);
                    setCellState(22, 13, 1);
                    setSlots(0, -1);
                    short effectId = getSpriteValue(78, rolledItem, 6);
                    short effectType = getSpriteValue(78, rolledItem, 9);
                    // types 1 to 3 are counted items, type 5 triggers a special event
                    if (effectType == 3 || effectType == 2 || effectType == 1) {
                        int index = countOfTypeIndex(effectId);
                        itemCounts[index]++;
                    } else if (effectType == 5) {
                        applyEvent(effectId);
                    }
                    // The search restarts at -1, and findNextAchievement is called until it
                    // returns -1. All the work happens inside those calls, so the loop body is
                    // empty.
                    achievementIndex = -1;
                    while ((achievementIndex = findNextAchievement(achievementIndex)) != -1) {}
                    selectPending();
                    spinCount++;
                    // The game is saved right after the prize and spinCount change, so the result
                    // persists before the next tick.
                    saveGameState();
                } else if (menuState == 0 && Effect.getType(mainEffect) == 13) {
                    int x = Effect.getX(mainEffect);
                    int y = Effect.getY(mainEffect);
                    short targetX = getSpriteValue(22, 0, 2);
                    if (x >= targetX) {
                        Effect.setPosition(mainEffect, x - 7, y);
                    } else {
                        Effect.setPosition(mainEffect, targetX, y);
                        pushMessage(1);
                    }
                } else if (isState2(0) && menuState == 3) {
                    menuState = 4;
                    Effect.setAnimation(mainEffect, 18 + selectedTier, 30);
                    Effect.setLoopMode(mainEffect, 1);
                    lastTier = selectedTier;
                    rolledItem = 0;
                    // Rows of the tier are scanned in order while their weights are added up. For
                    // weights 50, 30 and 20 and a probability of 60, row 0 fails (50 is not above
                    // 60) and row 1 wins (80 is above 60). An unavailable item still adds its
                    // weight to base. If no row matches, rolledItem keeps the 0 set above.
                    int probability = randomBetween(0, 100);
                    int base = 0;
                    // pick an available item of the tier by its weight
                    for (int i = 0; i < countOfType(selectedTier); i++) {
                        // The row is the tier's offset plus i. This needs the rows of table 78 to
                        // be stored contiguously in tier order 0, 1, 2, as getOffsetOfType
                        // assumes.
                        short prob = getSpriteValue(78, getOffsetOfType(selectedTier) + i, 10);
                        short itemId = getSpriteValue(78, getOffsetOfType(selectedTier) + i, 6);
                        boolean available = isItemAvailable(itemId);
                        if (base + prob > probability && available) {
                            rolledItem = getOffsetOfType(selectedTier) + i;
                            break;
                        }
                        base += prob;
                    }
                    // Blinking stops and scrollSpeed becomes 0, which freezes the marker where the
                    // roll happened. The marker rows stay active.
                    blinking = false;
                    scrollSpeed = 0;
                    vibrate(100);
                    flushState(1);
                    playSample(20, 1);
                }

                // Remaining time is the gap to freeSpinTime, read through Calendar fields. Any
                // hour, minute or second below 10 gets a leading "0", so 5 minutes shows as "05".
                Date now = new Date();
                long remaining;
                if ((remaining = freeSpinTime - now.getTime()) > 0L) {
                    freeSpinAvailable = false;
                    Date left = new Date();
                    left.setTime(remaining);

                    Calendar dc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    dc.setTime(left);

                    int h = dc.get(Calendar.HOUR_OF_DAY);
                    int m = dc.get(Calendar.MINUTE);
                    int s = dc.get(Calendar.SECOND);

                    String zero = "";
                    int textId = 625;
                    timerText = new StringBuffer().append(getString(textId)).append(" ").append(h > 9 ? zero : "0").append(h).append(":")
                            .append(m > 9 ? zero : "0").append(m).append(":").append(s > 9 ? zero : "0").append(s).toString();
                } else if (!freeSpinAvailable) {
                    freeSpinAvailable = true;
                    if (menuState == 1) {
                        setMenuVisible(true);
                    }
                }

                if (menuState == 1 && menuVisible) {
                    refreshSelectionHints();
                }

                // Example with scrollMin 100, scrollMax 200 and speed 12: moving forward from x =
                // 195 gives 207. That exceeds 200 by 7, so the position reflects to 193 and the
                // direction flips.
                switch (menuState) {
                    case 3:
                    case 4:
                    case 6: {
                        // bounce the marker between the scroll limits
                        short x = getSpriteValue(22, 4, 2);
                        int pos;
                        if (scrollForward) {
                            pos = x + scrollSpeed;
                        } else {
                            pos = x - scrollSpeed;
                        }
                        if (pos > scrollMax) {
                            pos = scrollMax - (pos - scrollMax);
                            scrollForward = false;
                        } else if (pos < scrollMin) {
                            pos = scrollMin + (scrollMin - pos);
                            scrollForward = true;
                        }
                        setSpriteValue(22, 4, 2, pos);
                        break;
                    }
                    default:
                        break;
                }

                // Effects and level animations advance once per tick, after the state logic has
                // set their positions and clips.
                Effect.updateAll();

                updateAnimations(22);

                // Column 20 of rows 16, 24 and 32 reports whether each button is pressed. On
                // press, rows 17 to 22 are shifted by (5, 5); on release they shift back by (-5,
                // -5). The pressed flags allow only one shift per transition, so the sprites never
                // drift.
                if (getSpriteValue(22, 16, 20) == 1 && !firstButtonPressed) {
                    firstButtonPressed = true;
                    shiftSprites(5, 5, 17, 23);
                    redrawNeeded = true;
                } else if (getSpriteValue(22, 16, 20) != 1 && firstButtonPressed) {
                    firstButtonPressed = false;
                    shiftSprites(-5, -5, 17, 23);
                    redrawNeeded = true;
                }
                if (getSpriteValue(22, 24, 20) == 1 && !secondButtonPressed) {
                    secondButtonPressed = true;
                    shiftSprites(5, 5, 25, 31);
                    redrawNeeded = true;
                } else if (getSpriteValue(22, 24, 20) != 1 && secondButtonPressed) {
                    secondButtonPressed = false;
                    shiftSprites(-5, -5, 25, 31);
                    redrawNeeded = true;
                }
                if (getSpriteValue(22, 32, 20) == 1 && !thirdButtonPressed) {
                    thirdButtonPressed = true;
                    shiftSprites(5, 5, 33, 41);
                    redrawNeeded = true;
                } else if (getSpriteValue(22, 32, 20) != 1 && thirdButtonPressed) {
                    thirdButtonPressed = false;
                    shiftSprites(-5, -5, 33, 41);
                    redrawNeeded = true;
                }

                int activated;
                // Activated ids 23, 24 and 25 buy tiers 0, 1 and 2. Id 21 returns to the menu, and
                // ids 22 and 30 leave the screen. A purchase that fails returns early, which skips
                // updateFade for that tick.
                if ((activated = consumeActivatedSprite(22)) == 23) {
                    // Tier 0 goes ahead if a free spin is open or the balance is at least 30. With
                    // 25 coins and no free spin, it is refused.
                    if (!freeSpinAvailable && coins < 30) {
                        int failSound = 45;
                        playSoundEffect(failSound, 1, false, false);
                        if (extendedMode) {
                            showMessage(535, 0, true, false);
                            messagePending = true;
                            messageShown = true;
                        } else {
                            showMessage(654, 1, true, true);
                        }
                        messageShown = true;
                        return;
                    }
                    int sound = 50;
                    playSoundEffect(sound, 1, false, false);
                    selectedTier = 0;
                    // Coins are deducted only for a paid tier-0 spin. A free spin costs nothing.
                    if (!freeSpinAvailable) {
                        coins -= 30;
                    }
                    menuState = 2;
                    setMenuVisible(false);
                    Effect.setAnimation(mainEffect, 14, 30);
                    Effect.setLoopMode(mainEffect, 1);
                    setSlots(-1, -1);
                    setCellFlag(22, 42, false);
                    setActiveFlag(22, 43, true);
                    // The timer is reset only when a free spin is used, so paid spins never push
                    // it back. On the next tick, remaining is above 0 and freeSpinAvailable turns
                    // false again.
                    if (freeSpinAvailable) {
                        // next free spin in 12 hours
                        Date spinTime;
                        freeSpinTime = (spinTime = new Date()).getTime() + 43200000L;
                    }
                } else if (activated == 24) {
                    // Tier 1 has no free option and needs at least 100 coins before it deducts.
                    if (coins < 100) {
                        int failSound = 45;
                        playSoundEffect(failSound, 1, false, false);
                        if (extendedMode) {
                            showMessage(535, 0, true, false);
                            messagePending = true;
                            messageShown = true;
                        } else {
                            showMessage(654, 1, true, true);
                        }
                        messageShown = true;
                        return;
                    }
                    int sound = 50;
                    playSoundEffect(sound, 1, false, false);
                    selectedTier = 1;
                    coins -= 100;
                    menuState = 2;
                    setMenuVisible(false);
                    Effect.setAnimation(mainEffect, 14, 30);
                    Effect.setLoopMode(mainEffect, 1);
                    setSlots(-1, -1);
                    setCellFlag(22, 42, false);
                    setActiveFlag(22, 43, true);
                } else if (activated == 25) {
                    // Tier 2 needs at least 200 coins. On failure it also sets redrawNeeded before
                    // returning.
                    if (coins < 200) {
                        int failSound = 45;
                        playSoundEffect(failSound, 1, false, false);
                        if (extendedMode) {
                            showMessage(535, 0, true, false);
                            messagePending = true;
                            messageShown = true;
                        } else {
                            showMessage(654, 1, true, true);
                        }
                        messageShown = true;
                        redrawNeeded = true;
                        return;
                    }
                    int sound = 50;
                    playSoundEffect(sound, 1, false, false);
                    selectedTier = 2;
                    coins -= 200;
                    menuState = 2;
                    setMenuVisible(false);
                    Effect.setAnimation(mainEffect, 14, 30);
                    Effect.setLoopMode(mainEffect, 1);
                    setSlots(-1, -1);
                    setCellFlag(22, 42, false);
                    setActiveFlag(22, 43, true);
                } else if (activated == 21) {
                    // Both level tables are restored before returning to state 1, which undoes the
                    // values written during the reveal.
                    restoreLevelSprites(22);
                    restoreLevelSprites(76);
                    menuState = 1;
                    initScrollLayout();
                    setMenuVisible(true);
                    setBlinking(false);
                    refreshSelectionHints();
                    boolean playing;
                    // The menu music restarts only when channel 0 is silent, so music already
                    // playing is not cut.
                    if (!(playing = SoundPlayer.isPlaying(0))) {
                        playSample(19, 1);
                    }
                    setSlots(0, -1);
                    if (extendedMode) {
                        setCellFlag(22, 42, true);
                        setActiveFlag(22, 43, false);
                    } else {
                        setCellFlag(22, 42, false);
                        setActiveFlag(22, 43, true);
                    }
                } else if (activated == 22) {
                    // The exit target is menu 33 while a reward is pending and unclaimed, and menu
                    // 32 otherwise. Only the first case sets leavingMenu.
                    if (rewardPending && !rewardClaimed) {
                        nextMenuId = 33;
                        leavingMenu = true;
                    } else {
                        nextMenuId = 32;
                    }
                    setMenuVisible(false);
                    sceneId = 10;
                    nextMode = 4;
                    transitionId = 7;
                    sceneStep = 1;
                    exitPhase = 1;
                } else if (activated == 30) {
                    setMenuVisible(false);
                    sceneId = 10;
                    nextMode = 4;
                    transitionId = 7;
                    nextMenuId = 33;
                    sceneStep = 1;
                    exitPhase = 1;
                    leavingMenu = true;
                }

                int freeSlot;
                if ((freeSlot = findFreeSlot()) != 18 && freeSlot != 5 && freeSlot != 11 && freeSlot == 19 && selectedItem != -1) {
                    if (rewardPending && !rewardClaimed) {
                        nextMenuId = 33;
                    } else {
                        nextMenuId = 32;
                    }
                    setMenuVisible(false);
                    // Whether intro has been seen decides the scene: scene 1 if not, scene 10 with
                    // transition 7 if so.
                    if (!introSeen) {
                        sceneId = 1;
                        nextMode = 4;
                    } else {
                        sceneId = 10;
                        nextMode = 4;
                        transitionId = 7;
                    }
                    sceneStep = 1;
                    exitPhase = 1;
                    int sound = 49;
                    playSoundEffect(sound, 1, false, false);
                }
            }

            // updateFade runs on every update tick, even while loading, unless a failed purchase
            // returned earlier.
            updateFade(true);
        }
        if (state == 2) { // ON DRAW
            // The static layers are repainted into the back graphics, and screenGraphics then
            // points at the front graphics. If either graphics object is null, fallbackGraphics is
            // used instead.
            if (redrawNeeded) {
                redrawNeeded = false;
                Graphics back;
                if ((back = backGraphics) == null) {
                    screenGraphics = fallbackGraphics;
                } else {
                    screenGraphics = back;
                }
                fillScreen(0xFF2C84FC);
                setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                Effect.drawLayer(6);
                Effect.drawLayer(11);
                // While loading, layer-1 effects are drawn except those whose sheet is
                // sprites[87], the sheet fadeEffect was created from.
                if (loadingStage != 0) {
                    for (Effect e = Effect.layers[1]; e != null; e = e.next) {
                        if (!e.sound.sheet.equals(sprites[87])) {
                            e.draw();
                        }
                    }
                }
                drawLevel(22, false, 0, 0);
                Graphics front;
                if ((front = frontGraphics) == null) {
                    screenGraphics = fallbackGraphics;
                } else {
                    screenGraphics = front;
                }
            }
            int scrollX = getScrollX();
            // When loaded, every frame draws the background, the non-fade effects and the level
            // scrolled by scrollX. The blinking marker is drawn on top.
            if (loadingStage == 0) {
                if (redrawNeeded) {
                    redrawNeeded = false;
                    Graphics back;
                    if ((back = backGraphics) == null) {
                        screenGraphics = fallbackGraphics;
                    } else {
                        screenGraphics = back;
                    }
                    setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                    Effect.drawLayer(6);
                    Effect.drawLayer(11);
                    Graphics front;
                    if ((front = frontGraphics) == null) {
                        screenGraphics = fallbackGraphics;
                    } else {
                        screenGraphics = front;
                    }
                }
                drawBackground(screenGraphics);
                for (Effect e = Effect.layers[1]; e != null; e = e.next) {
                    if (!e.sound.sheet.equals(sprites[87])) {
                        e.draw();
                    }
                }
                drawLevel(22, false, scrollX, 0);
                // blink roughly every half second
                if ((System.currentTimeMillis() & 0x200L) != 0L && blinking) {
                    drawSprite(22, 2, 0, 0);
                }
            } else {
                drawLayers(screenGraphics, scrollX, 0, 0, 4);
            }
            // The coin amount is drawn every frame at level 22 row 45, offset by scrollX.
            drawText(new StringBuffer().append("").append(formatAmount(coins, coinFormat)).toString(), 22, 45, scrollX, 0);
            if (menuState == 1 && menuVisible && !freeSpinAvailable) {
                // The text colour is taken from row 36 column 5 times 4. It is reset to -1 right
                // after, so later text is not tinted.
                textColorOverride = getSpriteValue(22, 36, 5) << 2;
                drawText(timerText, 22, 36, 8, 0);
                textColorOverride = -1;
            }
        }
    }

    /**
     * Rows 35 and 40 follow freeSpinAvailable only while the menu is visible. This is called every
     * tick in state 1, so the hint flips when the timer runs out.
     */
    private static void refreshSelectionHints() {
        if (menuVisible) {
            setSpriteValue(22, 35, 17, freeSpinAvailable ? 1 : 0);
            setSpriteValue(22, 40, 17, freeSpinAvailable ? 1 : 0);
        }
    }

    /**
     * Shows or hides the three button groups: rows 14 to 23, 24 to 31 and 32 to 41. Rows 21 and 29
     * become active when shown, while rows 23 and 31 stay off either way.
     */
    private static void setMenuVisible(boolean visible) {
        menuVisible = visible;
        int value = visible ? 1 : 0;
        setSpriteValue(22, 14, 11, value);
        setSpriteValue(22, 15, 17, value);
        setActiveFlag(22, 17, visible);
        setActiveFlag(22, 18, visible);
        setActiveFlag(22, 19, visible);
        setSpriteValue(22, 20, 17, value);
        setSpriteValue(22, 16, 25, value);

        if (visible) {
            setActiveFlag(22, 21, true);
            setActiveFlag(22, 23, false);
            setSpriteValue(22, 22, 17, 1);
        } else {
            setActiveFlag(22, 21, visible);
            setActiveFlag(22, 23, visible);
            setSpriteValue(22, 22, 17, value);
        }

        setActiveFlag(22, 25, visible);
        setActiveFlag(22, 26, visible);
        setActiveFlag(22, 27, visible);
        setSpriteValue(22, 28, 17, value);
        setSpriteValue(22, 24, 25, value);

        if (visible) {
            setActiveFlag(22, 29, true);
            setActiveFlag(22, 31, false);
            setSpriteValue(22, 30, 17, 1);
        } else {
            setActiveFlag(22, 29, false);
            setActiveFlag(22, 31, false);
            setSpriteValue(22, 30, 17, 0);
        }

        setActiveFlag(22, 33, visible);
        setActiveFlag(22, 34, visible);
        setActiveFlag(22, 37, visible);
        setSpriteValue(22, 35, 17, value);
        setSpriteValue(22, 32, 25, value);

        // The last group chooses its variant from freeSpinAvailable. Free shows row 40 and hides
        // row 39, paid does the opposite, and hidden clears both.
        if (visible && freeSpinAvailable) {
            setActiveFlag(22, 38, true);
            setActiveFlag(22, 41, false);
            setSpriteValue(22, 39, 17, 0);
            setSpriteValue(22, 40, 17, 1);
        } else if (visible) {
            setActiveFlag(22, 38, true);
            setActiveFlag(22, 41, false);
            setSpriteValue(22, 39, 17, 1);
            setSpriteValue(22, 40, 17, 0);
        } else {
            setActiveFlag(22, 38, false);
            setActiveFlag(22, 41, false);
            setSpriteValue(22, 39, 17, 0);
            setSpriteValue(22, 40, 17, 0);
        }

        setSlots(0, -1);
    }

    /**
     * Rows 3 and 4 are switched with the flag. Row 4 is the marker moved by the scroll code, and
     * the draw step blinks row 2 only while blinking is true.
     */
    private static void setBlinking(boolean blink) {
        setActiveFlag(22, 3, blink);
        setActiveFlag(22, 4, blink);

        blinking = blink;
    }

    /**
     * Scroll limits come from the frame bounds of row 3's sprite, using bounds[0] as the left
     * offset and bounds[2] as the width. With x = 50, offset 10 and width 160, the center is 140,
     * the limits are 60 and 220, and the speed is 10.
     */
    private static void initScrollLayout() {
        short x = getSpriteValue(22, 3, 2);
        short id = getSpriteValue(22, 3, 5);
        short frame = getSpriteValue(22, 3, 6);
        sprites[id].getFrameBounds(frame, 0, bounds, 0);
        scrollCenter = x + bounds[0] + (bounds[2] >> 1);
        scrollMin = scrollCenter - (bounds[2] >> 1);
        scrollMax = scrollCenter + (bounds[2] >> 1);
        scrollSpeed = bounds[2] / 16;
        scrollForward = true;

        lastTier = 0;
        rolledItem = 0;
        // Every slot level is reset to 2 whenever the layout is set up again.
        for (int k = 0; k < 3; k++) {
            slotLevels[k] = 2;
        }
    }

    /**
     * Rows are taken to be grouped by tier. With 6 rows in each tier, the offsets are 0, 6 and 12.
     * Any i of 2 or more returns the tier-2 offset.
     */
    private static int getOffsetOfType(int i) {
        if (i == 0) {
            return 0;
        }
        if (i == 1) {
            return 0 + countOfType(0);
        }
        return 0 + countOfType(0) + countOfType(1);
    }

    /**
     * Scans the 18 rows of table 78 and counts those whose column 8 equals i. The weighted roll
     * calls this on every loop iteration.
     */
    private static int countOfType(int i) {
        int outCount = 0;
        for (int k = 0; k < 18; k++) {
            if (i == getSpriteValue(78, k + 0, 8)) {
                outCount++;
            }
        }
        return outCount;
    }

    /**
     * Id 458 adds a bonus. Ids 459 to 463 set single unlock flags, and any other id changes
     * nothing.
     */
    private static void applyEvent(int effect) {
        switch (effect) {
            case 458:
                bonusCount++;
                break;
            case 459:
                unlockedItems[2] = true;
                return;
            case 460:
                unlockedItems[3] = true;
                return;
            case 461:
                unlockedItems[1] = true;
                return;
            case 462:
                unlockedExtras[3] = true;
                return;
            case 463:
                unlockedExtras[2] = true;
                return;
            default:
                break;
        }
    }

    /**
     * The end index is exclusive, so start 17 and end 23 move rows 17 to 22. Applying the same
     * delta with the opposite sign restores the original positions exactly.
     */
    private final static void shiftSprites(int dx, int dy, int start, int end) {
        for (int index = start; index < end; index++) {
            int x = getSpriteValue(22, index, 2);
            int y = getSpriteValue(22, index, 3);

            x += dx;
            y += dy;

            setSpriteValue(22, index, 2, x);
            setSpriteValue(22, index, 3, y);
        }
    }
}
