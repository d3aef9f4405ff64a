/*
 * Drives the game screen as a frame-by-frame state machine in which all data is static and shared
 * across calls. updateFrame is the per-frame entry: it tracks redraw frames, matches cheat key
 * sequences, performs any pending state swap, then routes update and draw work into
 * handleStateEvent. handleStateEvent switches on gameState and passes a type code: 0 on entering a
 * state, 1 for its per-frame update, 2 for drawing, and 3 just before leaving it. While a popup is
 * visible, updateFrame handles its keys and overlay itself and the state's update runs only once
 * the popup closes. beginTransition and finishTransition time transitions toward transitionTarget.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {

    /**
     * State that was active before the most recent swap, recorded by updateFrame just before
     * gameState takes the value of nextState.
     */
    private static int previousState;
    private static int gameState;
    private static int nextState;
    /**
     * Set together with nextState to request a swap; updateFrame consumes it at the start of the
     * next frame, running the old state's leave handler first.
     */
    private static boolean leaveStatePending;
    private static boolean enterStatePending;
    /**
     * Frame count and elapsed milliseconds since the current state was entered; both are zeroed
     * right before its enter handler runs, and stateTime grows by 100 per frame.
     */
    private static int stateFrames;
    private static int stateTime;
    private static int layoutCode;
    /**
     * While true, draw passes repaint the whole state; updateFrame clears it once fullRedrawFrames
     * counts down to zero.
     */
    private static boolean fullRedraw = true;
    /**
     * Last cursor value seen on state 32 or 33, so that moving that cursor forces a 15-frame full
     * redraw.
     */
    private static int lastSelection = 0;
    /**
     * Remaining frames of forced full redraw; handleStateEvent decrements it on each draw pass
     * while input is allowed.
     */
    private static int fullRedrawFrames = 3;
    private static boolean soundMuted = false;
    private static String[] menuTexts;
    private static int transitionEffect;
    private static int transitionTarget;
    private static int secondEffect;
    private static int queuedState;
    /**
     * Transition progress: transitionTick restarts at 0 in beginTransition and transitionLength
     * comes from getStateDuration(transitionEffect).
     */
    private static int transitionFrame;
    private static int transitionTick;
    private static int transitionLength;
    private static boolean transitionActive;
    private static boolean transitionDone;
    /**
     * Fade timing, which is reset only when a transition is not chained, so a chained second
     * transition continues the running fade.
     */
    private static int fadeTick;
    private static int fadeLength;
    /**
     * Set by finishTransition when the target is 4, so the following beginTransition keeps the
     * fade already in progress.
     */
    private static boolean chainedTransition;
    private static boolean fadeActive;
    private static int menuScroll;
    public static int levelIndex;
    public static int mode;
    private static byte[] recordData;
    private static byte[] settingsData;
    private static boolean inputLocked;
    private static int scrollX;
    private static int scrollY;
    private static int dialogResult;
    private static int[] baseY;
    private static boolean popupVisible;
    private static boolean advancePending;
    private static int popupStyle;
    private static String popupMessage;
    private static int popupChoice;
    private static int popupTextHeight;
    private static int popupCenterY;
    private static int popupHeight;
    private static int popupX;
    private static int popupY;
    private static int popupIconHeight;
    private static int fontIndex;
    private static int popupCountdown;
    private static int iconSprite;
    private static int iconFrame;
    private static boolean backDisabled;
    private static boolean resumeRequested;
    private static Image backgroundImage;
    private static Graphics graphics;
    private static byte[] stateData;
    private static boolean altColor;
    private static boolean dirty;
    private static byte[] levelData;
    private static byte[] itemData;
    private static int[] playingSound;
    /**
     * Milliseconds left before channel 0 may be unlocked; decremented by 100 per frame.
     */
    private static int[] soundCooldown;
    private static boolean[] soundLocked;
    private static int soundRequests;
    private static int[] soundQueue;
    static boolean delayedSoundPending;
    static int delayedSound;
    /**
     * Wall-clock start time for delayedSound, which plays once more than 1500 ms have passed.
     */
    static long delayedSoundTime;
    private static int pendingSound;
    /**
     * Frames left before pendingSound is queued; pendingSound is -1 when nothing is waiting.
     */
    private static int pendingSoundDelay;
    private static int pendingSoundMode;
    private static int bannerTimer;
    private static int bannerId;
    private static Sprite heroSprite;
    private static Sprite markerSprite;
    private static int bannerY;
    private static String bannerText;
    private static int bannerX;
    public static int gameMode2;
    private static boolean levelStarted;
    private static int[] scoreDigits;
    private static int[] enemyData;
    private static byte[] tileFlags;
    private static byte[] mapData;
    private static boolean mapLoaded;
    private static byte[] objectData;
    private static short[] pathData;
    public static boolean backlightOn;
    public static int playerCount;
    public static int lives;
    private static int bonusScore;
    public static int subState;
    private static int aimX;
    private static boolean tilesReady;
    private static short[][][] tileGrid;
    private static short[][][] levelMapsB;
    private static int[] colorRamp;
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static String[] coinLabels;
    private static int[] idsGroupA;
    private static int coins;
    private static boolean[][] unlockedLevels;
    private static boolean hintShown;
    private static boolean levelFailed;
    private static boolean pausePending;
    private static boolean continueAllowed;
    private static boolean tutorialDone;
    private static boolean exitRequested;
    private static int eventCode;
    private static boolean resetEventPending;
    private static boolean animRunning;
    private static boolean hasShield;
    public static int aiMode;
    private static int baseScore;
    private static int focusIndex2;
    private static String[] cheatCodes;
    /**
     * Per cheat code, the index of the last matched character, or -1 when no prefix has matched.
     */
    private static int[] cheatProgress;
    private static boolean overlayBackground;
    private static boolean backPressed;
    private static int gameOverCursor;
    private static boolean redrawRequested;
    private static boolean adPlaying;
    private static long lastSoundCheck;
    private static boolean hasSaveSlot;
    private static ScrollBanner activeDialog;
    private static int levelCompleteCursor;
    private static int drawX;
    private static int drawY;
    private static int scrollSpeed;
    private static int drawCount;
    private static int splashFrame;
    private static int hudValue;
    private static boolean levelLoaded2;
    private static int stepCount;
    public static Sequence[] sprites;
    private static Sequence[] effectTextures;
    private static String caption;
    private static int phase3;
    private static long delayTicks;
    private static int scrollDirection;
    private static boolean needsRedraw2;

    /**
     * Runs one phase of the current state, selected by type, and for draw passes also counts down
     * fullRedrawFrames. Most states delegate to their own handler, while states 1, 2, 3 and 14 are
     * handled inline.
     */
    private void handleStateEvent(int type) {
        // Without a full redraw only the game-over and level-complete screens repaint
        if (!fullRedraw && type == 2 && isInputAllowed()) {
            if (gameState != 32 && gameState != 33) {
                return;
            }
            // With adPlaying set, state 32 is also skipped when no full redraw is pending, so only
            // state 33 still draws.
            if (adPlaying && gameState != 33) {
                return;
            }
        }
        switch (gameState) {
            case 1:
                if (type == 0) {
                    // Every later sprite slot index, up to 106, relies on this array being
                    // allocated here in state 1.
                    sprites = new Sequence[107];
                    levelLoaded2 = false;
                    Sequence.init();
                    Sequence.setPoolSize(0, 100);
                    Sequence.setPoolSize(1, 300);
                    Sequence.setPoolSize(2, 40);
                }

                if (type == 1) {
                    // State 1 does no loading of its own and requests state 2 on its first update.
                    handleEvent2(2);
                }
                break;
            case 2:
                if (type == 0) {
                    // On entry only the splash sprite is loaded, so it can be shown before the
                    // heavy loading begins.
                    selectResource("/17");
                    sprites[0] = createSprite(0, 1, true);
                    closeResource();
                    needsRedraw2 = true;
                    stepCount = 0;
                }

                if (type == 1) {
                    // stepCount delays the bulk load to the third update, after the splash has had
                    // a chance to draw. The state then stays until stateTime passes 3000: at 100
                    // ms per frame, the update of frame 31 sees 3100 and starts transition effect
                    // 0 toward state 3.
                    if (stateTime > 3000 && stepCount > 2) {
                        transitionEffect = 0;
                        transitionTarget = 3;
                        handleEvent2(4);
                    } else if (stepCount == 2) {
                        try {
                            // If loading this resource throws, the exception is dropped and the
                            // load sequence continues with the default encoding setup.
                            loadResource("/1");
                        } catch (Exception e) {
                        }

                        setEncoding("UTF-8");
                        hudValue = baseY[0];
                        selectResource("/13");
                        tileGrid = new short[68][][];
                        levelMapsB = new short[68][][];
                        colorRamp = new int[68];

                        int imageHeight;
                        // imageHeight is used first as the loop index over the 68 slots, and later
                        // receives the screen height. Every slot starts with no tiles and with
                        // frameCount - 1 in colorRamp.
                        for (imageHeight = 0; imageHeight < 68; ++imageHeight) {
                            tileGrid[imageHeight] = null;
                            levelMapsB[imageHeight] = null;
                            colorRamp[imageHeight] = frameCount - 1;
                        }

                        coinLabels = new String[100];

                        // Tiles are loaded only for ids in idsGroupA whose slot is still empty.
                        for (imageHeight = 0; imageHeight < idsGroupA.length; ++imageHeight) {
                            if (tileGrid[idsGroupA[imageHeight]] == null) {
                                loadTiles(idsGroupA[imageHeight], false);
                            }
                        }

                        ensureGroupA();
                        closeResource();
                        // Creates an off-screen image the size of the screen. Its graphics object
                        // is kept in graphics, and later code draws into it by bracketing
                        // setGraphics(graphics) with setGraphics(null).
                        backgroundImage = Image.createImage(getScreenWidth(), imageHeight = getScreenHeight());
                        graphics = backgroundImage.getGraphics();
                        setGraphics(graphics);
                        setGraphics((Graphics) null);
                        loadSlot("/RU", 0);
                        effectTextures = new Sequence[4];
                        selectResource("/2");
                        sprites[4] = createSprite(3, 15, false);
                        sprites[3] = createSprite(1, 15, false);
                        // Slots 5 and 6 hold the same objects as slots 3 and 4, so a palette
                        // applied to one pair also affects the other.
                        sprites[5] = sprites[3];
                        sprites[6] = sprites[4];
                        short[] sheetData = (short[]) readObject(0);
                        sprites[4].applyPalette(sheetData);
                        sprites[5].applyPalette(sheetData);
                        sprites[3].applyPalette(sheetData);
                        sprites[6].applyPalette(sheetData);
                        closeResource();
                        // The four effect textures point at the shared sprites, so they need no
                        // separate loading or release.
                        effectTextures[0] = sprites[4];
                        effectTextures[1] = sprites[5];
                        effectTextures[2] = sprites[3];
                        effectTextures[3] = sprites[6];
                        selectResource("/17");
                        sprites[72] = createSprite(8, 3, true);
                        sprites[13] = createSprite(4, 1, true);
                        sprites[11] = createSprite(1, 1, true);
                        closeResource();
                        selectResource("/3");
                        sprites[36] = createSprite(9, 3, true);
                        sprites[45] = createSprite(10, 31, true);
                        sprites[35] = createSprite(7, 1, true);
                        closeResource();
                        // Clears the popup outcome flags that state 3 later reads after its popup
                        // is answered.
                        animRunning = false;
                        hasShield = false;
                    }

                    ++stepCount;
                }

                if (type == 2) {
                    // The splash is drawn once after entry unless rendering forces a repaint.
                    if (needsRedraw2 || rendering) {
                        sprites[0].drawFrame(currentGraphics, 0, drawX, drawY, 0);
                        needsRedraw2 = false;
                    }
                }

                if (type == 3) {
                    // Drops the splash sprite on leave so its memory can be reclaimed.
                    sprites[0] = null;
                }
                break;
            case 3:
                if (type == 0) {
                    setMarkers(-1, -1);
                    setTile(1, 3, 6, 27);
                    // Entering state 3 opens menu 25 as a popup. While it is visible, updateFrame
                    // handles its keys and sets advancePending, animRunning or hasShield.
                    openMenu(25, 0, false, false);
                    popupVisible = true;
                    phase3 = 1;
                    delayTicks = 0L;
                    setGraphics(graphics);
                    // Pre-fills the off-screen buffer with the background colour, so
                    // drawBackground has a plain backdrop.
                    fillBackground(-13859588);
                    setGraphics((Graphics) null);
                }

                if (type == 1) {
                    // animRunning means the 18/5/11 key group answered the popup, which sets dirty
                    // and altColor. hasShield means key 19 answered it, which clears them. Either
                    // way transition effect 1 toward state 5 starts.
                    if (advancePending) {
                        advancePending = false;
                        if (animRunning) {
                            dirty = true;
                            altColor = true;
                            playSound(48, 1, false, false);
                        } else if (hasShield) {
                            dirty = false;
                            altColor = false;
                        }

                        transitionEffect = 1;
                        transitionTarget = 5;
                        handleEvent2(4);
                        scrollDirection = -1;
                    }

                    updateFade();
                    findFreeKeySlot();
                }

                if (type == 2) {
                    drawBackground(currentGraphics);
                }

                if (type == 3) {
                    setTile(1, 3, 6, 17);
                }
                break;
            case 4:
                handleScreenEvent(type);
                break;
            case 5:
                dispatchTitle(type);
                break;
            case 6:
                dispatchGame(type);
                break;
            case 7:
                runMainMenu(type);
                break;
            case 8:
                runLevelScreen(type);
                break;
            case 10:
                updateMainMenu(type);
                break;
            case 13:
                runGameplay(type);
                break;
            case 14:
                if (type == 0) {
                    lastSoundCheck = 0L;
                    phase3 = 1;
                    delayTicks = 0L;
                    needsRedraw2 = true;
                    scrollDirection = 1;
                    // The previous tile set of slot 61 is restored on entry. Slot 7 is restored on
                    // leave.
                    restoreTiles(61);
                    // The marker pair depends on hasSaveSlot, matching which key can leave this
                    // screen in the update handler.
                    if (hasSaveSlot) {
                        setMarkers(-1, 1);
                    } else {
                        setMarkers(0, -1);
                    }

                    // The caption is the localized string 184 formatted with the MIDlet-Version
                    // application property.
                    caption = format(caption = getSlotString(184), midlet.getAppProperty("MIDlet-Version"));
                    setTile(61, 2, 17, 0);
                    caption = format(caption = getSlotString(184), midlet.getAppProperty("MIDlet-Version"));
                    setTile(61, 2, 17, 0);
                    layoutCode = 9036;
                    // The banner rectangle is read from entries 2, 3, 5 and 6 of frame 2 of sprite
                    // 61, so a layout change in that data moves the scroll area.
                    short bannerLeft = getSpriteCoord(61, 2, 2);
                    short bannerTop = getSpriteCoord(61, 2, 3);
                    short bannerWidth = getSpriteCoord(61, 2, 5);
                    short bannerHeight = getSpriteCoord(61, 2, 6);
                    ScrollBanner banner = new ScrollBanner(caption, sprites[4], bannerWidth, bannerHeight);
                    activeDialog = banner;
                    banner.scratchA = bannerLeft;
                    banner.scratchB = bannerTop;
                    activeDialog.width = bannerWidth;
                    activeDialog.height = bannerHeight;
                    activeDialog.backgroundColor = -13859588;
                    // The banner buffer is cleared to the same background colour that
                    // fillBackground uses, so the scrolled text blends with the screen.
                    activeDialog.bufferGraphics.setColor(activeDialog.backgroundColor);
                    activeDialog.bufferGraphics.fillRect(0, 0, activeDialog.width, activeDialog.height);
                    setTile(61, 2, 17, 0);
                    if (!isSoundLoaded(0)) {
                        queueSound(0, 1);
                    }
                }

                if (type == 3) {
                    restoreTiles(7);
                    scrollSpeed = 1;
                    ScrollBanner banner = activeDialog;
                    // Releases the banner's image, graphics, text and font and then runs the
                    // garbage collector before the dialog reference is cleared, freeing the
                    // off-screen buffer promptly.
                    banner.bufferGraphics = null;
                    banner.buffer = null;
                    banner.text = null;
                    banner.font = null;
                    System.gc();
                    activeDialog = null;
                }

                if (type == 1) {
                    long now = System.currentTimeMillis();
                    // Re-queues sound 0 at most once per second while it is not loaded.
                    // lastSoundCheck starts at 0 on entry, so the first check passes immediately.
                    if (now - lastSoundCheck > 1000L && !isSoundLoaded(0)) {
                        queueSound(0, 1);
                        lastSoundCheck = now;
                    }

                    // Input and tile updates wait until phase3 drops to 0. Entry sets it to 1, and
                    // only the shown fade and transition code can change it.
                    if (phase3 == 0) {
                        setTile(61, 5, 20, 0);
                        setTile(61, 4, 20, 0);
                        if (isKeyDown(8) || isKeyDown(1)) {
                            setTile(61, 5, 20, 1);
                            // scrollSpeed stays between 1 and drawCount. For example, with
                            // drawCount 4, repeated presses of 14 or 2 step it 1, 2, 3, 4 and stop
                            // there.
                            if (scrollSpeed > 1) {
                                --scrollSpeed;
                            }
                        }

                        if (isKeyDown(14) || isKeyDown(2)) {
                            setTile(61, 4, 20, 1);
                            if (scrollSpeed < 1 * drawCount) {
                                ++scrollSpeed;
                            }
                        }

                        int keySlot = findFreeKeySlot();
                        // Keys 18, 5 and 11 lead toward state 6 only when a save slot exists. Key
                        // 19 leads toward state 10 only when none exists. Both paths set
                        // dialogResult 4 and reverse scrollDirection.
                        if (keySlot == 18 || keySlot == 5 || keySlot == 11) {
                            if (hasSaveSlot) {
                                transitionTarget = 6;
                                dialogResult = 4;
                                scrollDirection = -1;
                                playSound(49, 1, false, false);
                            }
                        } else if (keySlot == 19 && !hasSaveSlot) {
                            transitionTarget = 10;
                            dialogResult = 4;
                            scrollDirection = -1;
                            playSfx(49);
                        }

                        updateTiles(61);
                    }

                    updateFade();
                    // The banner scrolls by scrollSpeed on every update, including while phase3 is
                    // not 0.
                    activeDialog.scroll(scrollSpeed);
                }

                if (type == 2) {
                    // After entry, the clip on the off-screen graphics is reset once to the full
                    // screen.
                    if (needsRedraw2) {
                        needsRedraw2 = false;
                        setGraphics(graphics);
                        setClip(0, 0, getScreenWidth(), getScreenHeight());
                        setGraphics((Graphics) null);
                    }

                    int shake = getShake();
                    if (phase3 == 0) {
                        drawBackground(currentGraphics);
                        fillBackground(-13859588);
                        processTiles(61, false, shake, 0);
                        ScrollBanner sb = activeDialog;
                        Graphics gfx = currentGraphics;
                        int left = sb.scratchA;
                        int top = sb.scratchB;
                        if (sb.bufferGraphics != null) {
                            // The buffer is drawn twice so the text wraps around while scrolling
                            setClip(gfx, left, top, sb.width, sb.height - 10);
                            gfx.drawImage(sb.buffer, left, top - sb.offset - 10, 20);
                            gfx.drawImage(sb.buffer, left, top + (sb.height - sb.offset) - 10, 20);
                            // The clip is restored to a fixed 128 by 160 area, not to the queried
                            // screen size.
                            setClip(gfx, 0, 0, 128, 160);
                        }
                    }
                }

                // Type 4 restarts sound 0 in mode 0 and stamps lastSoundCheck, so the
                // once-per-second re-queue waits a full second.
                if (type == 4) {
                    lastSoundCheck = System.currentTimeMillis();
                    queueSound(0, 0);
                }

                if (type == 5 && !isSoundLoaded(0)) {
                    stopSounds();
                }
                break;
            case 15:
                runMenuScreen(type);
                break;
            case 21:
                updateSubMenu(type);
                break;
            case 23:
                updateMainMenu2(type);
                break;
            case 24:
                updateLevelSelect(type);
                break;
            case 25:
                updateTierSelect(type);
                break;
            case 26:
                updateOptions(type);
                break;
            case 29:
                dispatchCredits(type);
                break;
            case 30:
                runTitleScreen(type);
                break;
            case 31:
                updateState(type);
                break;
            case 32:
                handleEvent(type);
                break;
            case 33:
                handleScreenEvent2(type);
                break;
            case 34:
                updateSoundMenu(type);
                break;
            default:
                // An unknown state only builds a message that is never used, so nothing runs for
                // it.
                new StringBuffer().append("State [").append(gameState).append("] is undefined.");
                break;
        }

        // The countdown only runs on draw passes while input is allowed. For example, after a
        // cursor move sets 15, fifteen such draws clear fullRedraw.
        if (type == 2 && isInputAllowed() && fullRedrawFrames > 0) {
            --fullRedrawFrames;
        }
    }

    /**
     * Advances one frame. It forces redraws, checks cheat keys, applies pending state swaps, runs
     * the popup or the normal update and draw, then advances timers, delayed sounds and the sound
     * channel state.
     */
    private void updateFrame() {
        // Every frame counts as exactly 100 ms, so stateTime, popupCountdown and soundCooldown
        // advance by this step rather than by real time.
        elapsedMillis = 100;
        if (lastSelection != gameOverCursor && gameState == 32) {
            lastSelection = gameOverCursor;
            fullRedrawFrames = 15;
            fullRedraw = true;
        } else if (lastSelection != levelCompleteCursor && gameState == 33) {
            lastSelection = levelCompleteCursor;
            fullRedrawFrames = 15;
            fullRedraw = true;
        }

        if (redrawRequested && (gameState == 32 || gameState == 33)) {
            fullRedraw = true;
            adPlaying = false;
            fullRedrawFrames = 3;
        }

        // Because && binds tighter than ||, rendering alone forces a redraw. Otherwise, any key
        // seen after state 1, with 3 or fewer redraw frames left, resets the count to 3.
        if (fullRedrawFrames <= 3 && gameState > 1 && findFreeKeySlot() != -1 || rendering) {
            fullRedraw = true;
            adPlaying = false;
            fullRedrawFrames = 3;
        }

        if (gameState == 1) {
            // Cheat progress is reset to -1 for every code on each frame of state 1.
            cheatProgress = new int[cheatCodes.length];

            for (int i = 0; i < cheatCodes.length; i++) {
                cheatProgress[i] = -1;
            }
        } else {
            char keyChar;
            // Match typed keys against the cheat code sequences
            if ((gameState == 6 || gameState == 32 || subState == 9 || gameState == 13) && !inputLocked && (keyChar = keyCodeToChar(findFreeKeySlot())) != '@') {
                for (int i = 0; i < cheatCodes.length; i++) {
                    // Each code compares the key with its next expected character. A mismatch sets
                    // progress back to -1 without retesting the key against the first character.
                    if (cheatCodes[i].charAt(cheatProgress[i] + 1) == keyChar) {
                        ++cheatProgress[i];
                    } else {
                        cheatProgress[i] = -1;
                    }

                    // A code completes when progress reaches its last index. For a 4-character
                    // code, progress goes -1, 0, 1, 2, 3, and 3 >= 3 fires it and resets progress
                    // to -1.
                    if (cheatProgress[i] >= cheatCodes[i].length() - 1) {
                        cheatProgress[i] = -1;
                        switch (i) {
                            case 0:
                                dialogResult = 2;
                                popupCenterY = 64;
                                fontIndex = 4;
                                popupStyle = 0;
                                popupMessage = getSlotString(95);
                                iconSprite = -1;
                                iconFrame = -1;
                                caption = sprites[fontIndex].wrapText(popupMessage, 64);
                                sprites[fontIndex].prepareText(caption);
                                popupTextHeight = Sequence.getTextHeight();
                                needsRedraw2 = true;
                                // Marks all 12 by 10 entries of unlockedLevels as unlocked.
                                for (int row = 0; row < 12; row++) {
                                    for (int col = 0; col < 10; col++) {
                                        unlockedLevels[row][col] = true;
                                    }
                                }
                                break;
                            case 1:
                                // Code 1 has no effect outside subState 9 and gameState 13.
                                if (subState != 9 && gameState != 13) {
                                    break;
                                }
                                backlightOn = true;
                                baseScore = 0;
                                phase3 = 1;
                                delayTicks = 0L;
                                aimX = 0;
                                subState = 25;
                                break;
                            case 2:
                                // Codes 2 to 5 fall through to the shared action. Each earlier
                                // case first chooses a focusIndex2, and the checks for less than 0
                                // keep a value already set. For example, code 3 with focusIndex2
                                // at -1 sets 2, skips case 4's change and then runs case 5.
                                focusIndex2 = 1;
                            case 3:
                                if (focusIndex2 < 0) {
                                    focusIndex2 = 2;
                                }
                            case 4:
                                if (focusIndex2 < 0) {
                                    focusIndex2 = 3;
                                }
                            case 5:
                                if (aiMode != -1) {
                                    beginSpecialPhase();
                                } else {
                                    queueCommand(50);
                                    // When aiMode is -1, the score is topped up only while
                                    // baseScore is under 4000.
                                    if (baseScore < 4000) {
                                        addScore(4000, 0);
                                    }
                                }
                                break;
                            case 6:
                                coins += 1000;
                                break;
                            case 7:
                                coins = 0;
                                break;
                            case 8:
                                queueCommand(85);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        if (resetEventPending) {
            resetEventPending = false;
            // A pending reset turns into event code 257 for one frame.
            eventCode = 257;
        }

        if (leaveStatePending) {
            // The leave handler runs while gameState still holds the old state, so each state
            // cleans up its own resources before the swap.
            handleStateEvent(3);
            leaveStatePending = false;
            enterStatePending = true;
            previousState = gameState;
            gameState = nextState;
            // nextState and the banner are cleared so that a stale target or title does not carry
            // into the new state.
            nextState = -1;
            bannerId = -1;
            bannerTimer = -1;
        }

        if (enterStatePending) {
            enterStatePending = false;
            // Entry runs in the same frame as the swap, with counters zeroed first so the enter
            // handler and the first update see time 0.
            stateFrames = 0;
            stateTime = 0;
            handleStateEvent(0);
        }

        if (popupVisible) {
            if (gameState == 6) {
                setCellVisible(9, 9, false);
            }

            // In gameState 13, with subState from 3 to 19 while rendering and before sprites are
            // marked loaded, the level state is reset under the popup.
            if (gameState == 13 && subState < 20 && subState >= 3 && rendering && !levelLoaded2) {
                resetLevelState();
            }

            // For popupStyle 1, keys 18, 5 and 11 set animRunning, while key 19 sets hasShield and
            // backPressed unless backDisabled is set. Both paths set eventCode 11 and
            // advancePending, which the state reads once the popup closes.
            if (popupStyle == 1) {
                int keySlot = findFreeKeySlot();
                setTile(1, 2, 20, 0);
                setTile(1, 3, 20, 0);
                if (keySlot != 18 && keySlot != 5 && keySlot != 11) {
                    if (!backDisabled && keySlot == 19) {
                        backPressed = true;
                        eventCode = 11;
                        hasShield = true;
                        advancePending = true;
                        playSound(49, 1, false, false);
                    }
                } else {
                    eventCode = 11;
                    animRunning = true;
                    advancePending = true;
                    playSound(48, 1, false, false);
                }
            }

            int keySlot = findFreeKeySlot();
            if (popupStyle == 9) {
                needsRedraw2 = true;
                // A style 9 popup ignores keys and only counts down 100 ms per frame, redrawing
                // each time.
                popupCountdown -= elapsedMillis;
            }

            if (popupStyle != 9) {
                if (popupStyle == 1 && (keySlot == 5 || keySlot == 11)) {
                    dialogResult = 3;
                    advancePending = true;
                    Sprite.freeBucket(9);
                }

                if (popupStyle != 1 && (keySlot == 18 || keySlot == 5 || keySlot == 11)) {
                    dialogResult = 3;
                    advancePending = true;
                    Sprite.freeBucket(9);
                    // This test sits inside the branch where popupStyle is not 1, so it is never
                    // true there and sound 48 always plays.
                    if (popupStyle == 1 && popupChoice == 0) {
                        playSound(49, 1, false, false);
                    } else {
                        playSound(48, 1, false, false);
                    }
                }
            }

            // In gameplay, key 19 closes the popup directly, clears both outcome flags, resets the
            // level and requests a resume.
            if (keySlot == 19 && gameState == 13) {
                popupVisible = false;
                advancePending = true;
                animRunning = false;
                hasShield = false;
                resetLevelState();
                resumeRequested = true;
            }

            updateFade();
            if (needsRedraw2 && fullRedraw) {
                // The state draws itself first and the popup box is laid over it. The box is at
                // least 150 pixels high. For example, a text height of 40 gives 104, which is
                // raised to 150, so the fill starts 75 above popupCenterY.
                handleStateEvent(2);
                needsRedraw2 = false;
                if (popupVisible) {
                    setClip(0, 0, getScreenWidth(), getScreenHeight());
                    int boxHeight;
                    if ((boxHeight = popupTextHeight + 64) < 150) {
                        boxHeight = 150;
                    }

                    if (popupStyle != 0) {
                        if (popupStyle == 2) {
                            currentGraphics.setColor(-570425345);
                            currentGraphics.fillRect(27, popupCenterY - (boxHeight >> 1), 73, boxHeight);
                        } else if (popupStyle == 1 && (gameState != 13 && gameState != 6 || gameState == 6 && overlayBackground)) {
                            fillBackground(-13859588);
                        }
                    }
                }
            }

            if (popupVisible && fullRedraw) {
                if (gameState == 7) {
                    currentGraphics.setClip(0, 0, 128, 160);
                    drawBackground(currentGraphics);
                }

                if (gameState == 32) {
                    fillBackground(-13859588);
                }

                if (popupStyle == 0) {
                    drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 2);
                } else if (popupStyle == 1) {
                    if (gameState != 7 && gameState != 6 && gameState != 10 && subState != 27) {
                        if (gameState == 13 && popupVisible && gameMode2 == 2) {
                            drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 4);
                        } else if (gameState == 3) {
                            drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 1);
                        } else {
                            drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 3);
                        }
                    } else {
                        drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 2);
                    }

                    if (iconSprite >= 0 && iconFrame >= 0) {
                        sprites[fontIndex].drawText(currentGraphics, caption, popupX + 46, (getScreenHeight() >> 1) - 20, 3);
                        // The icon's y position is popupY plus half the popup height and half the
                        // text height, minus a quarter of the icon height. The -20 and +20 cancel
                        // out.
                        sprites[iconSprite].drawFrameTransformed(currentGraphics, iconFrame, popupX + 46, popupY + (popupHeight >> 1) + (popupTextHeight >> 1) - (popupIconHeight >> 2) - 20 + 20, 0, 0, 0);
                    } else {
                        sprites[fontIndex].setAnchor(2);
                        // In gameplay with gameMode2 2, the message is re-wrapped to width 103
                        // before drawing, instead of the width used when the popup was set up.
                        if (gameState == 13 && popupVisible && gameMode2 == 2) {
                            caption = sprites[fontIndex].wrapText(popupMessage, 103);
                        }

                        sprites[fontIndex].drawText(currentGraphics, caption, popupX + 46, getScreenHeight() >> 1, 3);
                    }
                }

                if (popupStyle == 2) {
                    drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 3);
                } else if (popupStyle == 3) {
                    drawIcon(getScreenWidth() >> 1, getScreenHeight() >> 1, 3);
                }

                // Setting needsRedraw2 again keeps the overlay repainting on every frame while the
                // popup stays open.
                needsRedraw2 = true;
                drawMenu();
            }

            // Once the popup closes, stale keys are cleared and the state's update runs in this
            // same frame.
            if (!popupVisible) {
                currentGraphics.setClip(0, 0, 128, 160);
                clearKeys();
                handleStateEvent(1);
            }
        } else {
            // Normal path: update, then advance the banner timer, then draw the state unless the
            // update opened a popup.
            handleStateEvent(1);
            if (bannerTimer != -1) {
                updateText();
            }

            if (!popupVisible) {
                handleStateEvent(2);
                // The title banner is drawn over the state only when both its id and timer are set
                // and subState is not 29.
                if (bannerId != -1 && bannerTimer != -1 && subState != 29) {
                    setClip(0, 0, getScreenWidth(), getScreenHeight());
                    drawTitle(bannerText, bannerX, bannerY);
                }
            }
        }

        // Since bannerId is never below -1 in the shown code, the status is drawn in every state
        // above 2 except state 4.
        if (gameState > 2 && gameState != 4 && bannerId >= -1) {
            drawStatus();
        }

        if (gameState == 13 && (playerCount == 3 || levelIndex == 9) && mode > 3) {
            drawStatus();
        }

        if (fullRedrawFrames == 0) {
            fullRedraw = false;
        }

        ++stateFrames;
        stateTime += elapsedMillis;
        // pendingSoundDelay counts frames. For example, a delay of 3 queues the sound on the third
        // frame, after which pendingSound is cleared to -1.
        if (pendingSound >= 0 && --pendingSoundDelay == 0) {
            queueSound(pendingSound, pendingSoundMode);
            pendingSound = -1;
        }

        if (delayedSoundPending && System.currentTimeMillis() - delayedSoundTime > 1500L) {
            playSound(delayedSound, 1, false, false);
            delayedSoundPending = false;
        }

        SoundEngine.ensureThread();
        soundRequests = 0;

        // Only channel 0 is handled. A cooldown of 250 becomes 150, then 50, then -50, and the
        // lock is released on that third frame.
        for (int channel = 0; channel < 1; ++channel) {
            if (isSoundLoaded(0)) {
                playingSound[0] = SoundEngine.getPlayingIndex();
            } else {
                playingSound[0] = -1;
            }

            if (soundCooldown[0] >= 0) {
                soundCooldown[0] -= elapsedMillis;
            }

            if (soundCooldown[0] < 0 && soundLocked[0]) {
                soundLocked[0] = false;
            }
        }

        removeCommand(87);
    }

    /**
     * Starts a timed transition using the length of transitionEffect. When the transition enters
     * or leaves gameplay state 13, any playing sound is stopped first.
     */
    private static void beginTransition() {
        transitionDone = false;
        transitionActive = true;
        transitionTick = 0;
        transitionLength = getStateDuration(transitionEffect);
        if ((gameState == 13 || transitionTarget == 13) && isSoundPlaying()) {
            stopSounds();
        }

        fadeActive = false;
        // A fresh fade covers the whole transition. When the target is 4 it also covers the second
        // effect. For example, effect 0 (19) with secondEffect 1 (3) gives a fade length of 22.
        if (!chainedTransition) {
            fadeTick = 0;
            fadeLength = transitionLength;
            if (transitionTarget == 4) {
                fadeLength += getStateDuration(secondEffect);
            }

            fadeActive = true;
        }

        // The chained flag applies to one transition only, so the next unchained transition starts
        // its own fade.
        chainedTransition = false;
    }

    /**
     * Maps a transition effect index to its length in ticks. Index 5 and any unlisted index give
     * 0.
     */
    private static int getStateDuration(int state) {
        switch (state) {
            case 0:
                return 19;
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 28;
            case 4:
                return 4;
            case 5:
            default:
                return 0;
            case 6:
                return 4;
            case 7:
                return 6;
            case 8:
                return 8;
            case 9:
                return 3;
            case 10:
                return 4;
            case 11:
                return 2;
            case 12:
                return 2;
            case 13:
                return 2;
        }
    }

    /**
     * Once the running transition is marked done, this switches to its target, promotes
     * queuedState to be the next target, clears the queue to -1 and returns true. Otherwise it
     * changes nothing and returns false.
     */
    private static boolean finishTransition() {
        if (transitionActive && transitionDone) {
            if (transitionTarget == 4) {
                // Target 4 is marked as chained, so the following beginTransition continues the
                // current fade instead of restarting it.
                chainedTransition = true;
            }

            handleEvent2(transitionTarget);
            transitionActive = false;
            transitionTarget = queuedState;
            queuedState = -1;
            return true;
        } else {
            return false;
        }
    }
}
