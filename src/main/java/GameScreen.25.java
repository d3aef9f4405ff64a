/*
 * Runs three screens of a canvas game as event handlers: a title screen with two choices, an
 * in-game menu with up to seven entries, and the gameplay tick. Each handler takes an event code.
 * 0 prepares its state, 1 reads input and advances logic for one tick, and 2 draws; codes 3 and 4
 * are handled only where they appear. All state is in static fields shared by the handlers, so
 * levelIndex is the cursor of whichever menu is active, and dialog flags set in one screen are
 * read in another. Menus pass control on by filling the loader fields and calling setScreen, or by
 * setting pending flags that act once a dialog answer is confirmed.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member shown is static, so all screens share one copy of each field.
 */
public final class GameScreen extends BaseCanvas {
    /**
     * Current screen number; it is compared with 4 and 7 to choose what happens on entry.
     */
    private static int screenId;
    private static int previousScreenId;
    private static int auxValue;
    private static boolean loadedFlag = false;
    private static boolean suspended = false;
    private static String[] textLines;
    /**
     * These loader fields are filled as a set by the menus: a mode, the screen to go to next, a
     * first and last block number and, from the title screen only, a seed.
     */
    private static int loaderMode;
    private static int loaderNextScreen;
    private static int loaderFirstBlock;
    private static int loaderLastBlock;
    private static int loaderSeed;
    public static int bestLevel;
    public static int selectedGameMode;
    private static byte[] levelLayout;
    private static byte[] levelColors;
    private static int centerX;
    private static int centerY;
    private static int[] fieldStarState;
    /**
     * Cursor of the active menu. It is 0 or 1 on the title screen, 0 to 5 (or 6 with a support
     * URL) on the in-game menu, and it is preset when gameplay exits.
     */
    private static int levelIndex;
    private static int pendingMode;
    /**
     * dialogOpen marks a confirmation dialog as up. dialogFinished is set once it is answered,
     * with the answer in dialogConfirmed, and dialogDeferred asks for dialogOpen to be raised
     * again when play resumes.
     */
    private static boolean dialogOpen;
    private static boolean dialogFinished;
    private static boolean dialogShown;
    private static boolean dialogDeferred;
    private static Graphics graphics;
    private static boolean pendingPause;
    private static byte[] screenData;
    private static byte[] rectData;
    private static int shotResult;
    static long lastTickTime;
    private static int panelIndex;
    private static int trajectoryLength;
    private static Sprite markerSprite;
    private static Sprite cursorSprite;
    private static boolean nextBallShown;
    private static int pendingCount;
    public static int gameMode;
    private static int[] scoreTable;
    private static int[] paletteColors;
    private static byte[] keyStates;
    private static byte[] menuItems;
    private static byte[] optionValues;
    private static short[] soundIds;
    private static byte[] ballWeights;
    public static boolean gameBeat;
    public static boolean demoMode;
    public static int numPlayers;
    private static int hintShotThreshold;
    private static int hintMode;
    public static int scorePoints;
    private static int levelTimeMs;
    private static int menuColumn;
    public static int levelScore;
    private static int highlightX;
    public static int sprites;
    private static int remainingBonus;
    public static int shareResource;
    public static boolean timerRunning;
    private static int worldIndex;
    private static boolean overlayVisible;
    public static int swapCount;
    static boolean tutorialMode;
    private static boolean dialogConfirmed;
    private static boolean shotHintShown;
    private static int cursorX;
    private static int cursorY;
    private static int cursorAltY;
    /**
     * aimAngle keeps 16 fraction bits, and only its integer part (aimAngle >> 16) reaches cos and
     * sin; maxAimAngle bounds it in both directions.
     */
    private static int aimAngle;
    private static int maxAimAngle;
    /**
     * Turning rate built up while a turn key is held; its sign gives the direction.
     */
    private static int accumulatorX;
    public static int launchSpeed;
    private static int freezeCounter;
    /**
     * Shot state machine run by runGameplay. 0 is aiming, 1 waits to release the ball, 2 and 3
     * follow the launch, 4 waits for restore and resume commands, 5 is frozen until command 41,
     * and 6 is idle.
     */
    private static int jGrounded;
    /**
     * State saved when command 40 freezes the launcher, restored by command 41.
     */
    private static int direction;
    /**
     * Copies of the two balls taken before hint replacement, so command 48 in state 4 can put them
     * back.
     */
    private static int savedCurrentBall;
    private static int savedNextBall;
    private static int currentBall;
    private static int nextBall;
    private static Sprite currentBallSprite;
    private static Sprite nextBallSprite;
    /**
     * Milliseconds left in the swap animation; while it is above zero the balls follow a curve and
     * key 18 cannot swap again.
     */
    private static int swapTimer;
    /**
     * Milliseconds since the last shot, counted only while sprites is 9 and the game is not
     * beaten.
     */
    private static int shotInterval;
    public static int bottomY;
    /**
     * Number of consecutive shots fired less than 500 ms apart.
     */
    private static int rapidShotCount;
    /**
     * Milliseconds before firing is allowed again; it keeps falling below zero once it expires.
     */
    private static int fireCooldown;
    private static Projectile lastProjectile;
    private static short[] keyCodes;
    private static short[] frameIndices;
    private static boolean fireLocked;
    /**
     * A swap raises this to at least 2 and each shot lowers it by one; a swap right after a shot
     * counts only while it is still positive.
     */
    private static int swapCooldown;
    private static boolean justFired;
    private static int shotCount;
    private static int launchTimer;
    private static int opponentState;
    private static boolean aimMoved;
    private static boolean swapped;
    private static boolean dialogResultSaved;
    private static boolean readyToFire;
    private static int endlessStage;
    private static int energyGain;
    private static int energy;
    private static int shotTime;
    private static int shotScore;
    private static int scrollOffset;
    private static int altLaunchCount;
    private static Sprite launcherSprite;
    private static int railY;
    private static int railBaseY;
    private static Sprite trailSprite;
    private static int trailFrame;
    private static int frameY;
    private static int frameBaseY;
    private static int panelY;
    private static int panelBaseY;
    private static Sprite supportSprite;
    private static byte[] timeDigits;
    private static int highlightIndex;
    private static boolean optionsFromPause;
    private static boolean menuEntered;
    private static int optionsEntry;
    private static boolean restartPending;
    private static boolean levelSelectPending;
    private static boolean mainMenuPending;
    private static boolean quitPending;
    private static boolean menuTitle;
    private static boolean pauseMenuOpen;
    public static Sequence[] spriteFrameSets;
    /**
     * Screen-local phase. The title screen handles input only while it is 0, and the in-game menu
     * sets it to 0.
     */
    private static int state;
    private static long animCounter;
    private static int titleChoice;
    /**
     * Requests one full redraw on the next draw event; handlers set it on entry and clear it when
     * the redraw is done.
     */
    private static boolean needsRedraw;

    /**
     * Title screen whose choice, 0 or 1, is held in levelIndex. Event 0 restores tile group 24 and
     * sets state to 1, event 1 moves or takes the choice while state is 0 and always advances the
     * fade, event 2 draws, and event 4 stops sounds and queues sound 0 again.
     */
    private static void runTitleScreen(int event) {
        if (event == 0) {
            state = 1;
            animCounter = 0L;
            needsRedraw = true;
            titleChoice = 1;
            // Sound 0 is queued on entry only when it is not already loaded and the current screen
            // id is 4.
            if (!isSoundLoaded(0) && screenId == 4) {
                queueSound(0, 1);
            }
            restoreTiles(24);
            setMarkers(0, 1);
            levelIndex = 0;
        }

        if (event == 1) {
            if (state == 0) {
                updateTiles(24);

                int k = findFreeKeySlot();

                // Exactly one of the two cells, at columns 4 and 6 (4 + i * 2), gets tile value 1
                // and the other is reset to 0.
                for (int i = 0; i < 2; i++) {
                    if (levelIndex != i)
                        setTile(24, 4 + (i << 1), 20, 0);
                    else
                        setTile(24, 4 + (levelIndex << 1), 20, 1);
                }

                // Code 19 records screen 15 as the next target with pending mode 4 and sets
                // titleChoice to -1, leaving levelIndex unchanged.
                if (k == 19) {
                    loaderNextScreen = 15;
                    pendingMode = 4;
                    titleChoice = -1;

                    playSound(49, 1, false, false);
                } else if ((k == 1) || (k == 8)) {
                    levelIndex -= 1;
                    if (levelIndex < 0) {
                        levelIndex = 1;
                    }
                    playSound(47, 1, false, false);
                } else if ((k == 2) || (k == 14)) {
                    levelIndex += 1;
                    if (levelIndex > 1) {
                        levelIndex = 0;
                    }
                    playSound(47, 1, false, false);
                }

                // Codes 18, 5 and 11 take the highlighted choice. The two branches differ only in
                // bestLevel, which becomes the choice index. loaderSeed is 388 plus five times
                // randomRange(0, 2), so a result of 1 gives 393.
                if ((k == 18) || (k == 5) || (k == 11)) {
                    if (levelIndex == 0) {
                        selectedGameMode = 11;
                        bestLevel = 0;
                        pendingMode = 1;
                        loaderMode = 12;
                        loaderNextScreen = 4;
                        loaderFirstBlock = 3;
                        loaderLastBlock = 13;
                        loaderSeed = 388 + 5 * BaseCanvas.randomRange(0, 2);
                    } else if (levelIndex == 1) {
                        selectedGameMode = 11;
                        bestLevel = 1;
                        pendingMode = 1;
                        loaderMode = 12;
                        loaderNextScreen = 4;
                        loaderFirstBlock = 3;
                        loaderLastBlock = 13;
                        loaderSeed = 388 + 5 * BaseCanvas.randomRange(0, 2);
                    }
                    playSound(48, 1, false, false);
                }
            }

            // The fade advances every tick, even while state is not 0 and input is ignored.
            updateFade();
        }

        if (event == 2) {
            // The full redraw paints into the stored graphics target. It passes true for the first
            // pass of tile group 24, adds a second pass unless state is 0, and then detaches the
            // target with setGraphics(null).
            if (needsRedraw) {
                needsRedraw = false;

                BaseCanvas.setGraphics(graphics);

                fillBackground(-13859588);

                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());

                processTiles(24, true, 0, 0);

                if (state != 0) {
                    processTiles(24, false, 0, 0);
                }

                BaseCanvas.setGraphics(null);
            }

            int shake = getShake();

            // While state is 0 the background is repainted every frame, and tile group 24 is drawn
            // on top, offset sideways by getShake().
            if (state == 0) {
                drawBackground(BaseCanvas.currentGraphics);

                processTiles(24, false, shake, 0);
            }
        }

        if (event == 4) {
            stopSounds();
            queueSound(0, 1);
        }
    }

    /**
     * In-game menu over tile group 5 with entries 0 to 5, plus entry 6 when hasSupportUrl() is
     * true. Entry 0 resumes, entries 1, 3, 4 and 5 open a confirmation and arm a pending flag,
     * entry 2 opens screen 10, and entry 6 opens the support URL. A pending action runs only once
     * dialogFinished is set with dialogConfirmed true.
     */
    private static void runMainMenu(int event) {
        if (event == 0) {
            menuEntered = false;
            restoreTiles(5);
            state = 0;
            animCounter = 0L;
            needsRedraw = true;
            restartPending = false;
            levelSelectPending = false;
            quitPending = false;
            mainMenuPending = false;
            dialogFinished = false;
            dialogOpen = false;
            if ((gameMode == 11) || (gameMode == 2))
                setTile(5, 9, 16, 50);
            else {
                setTile(5, 9, 16, 56);
            }

            menuTitle = false;

            // Without a support URL, cell 15 is hidden; this matches the cursor range, which then
            // stops at 5.
            if (!hasSupportUrl()) {
                setCellVisible(5, 15, false);
            }

            if (isSoundPlaying()) {
                stopSounds();
            }
        }

        // Event 3 stores the menu cursor in fieldStarState[2].
        if (event == 3)
            fieldStarState[2] = levelIndex;

        if (event == 1) {
            // While BaseCanvas.rendering is set, the cursor is forced back to entry 0 and a full
            // redraw is requested every tick.
            if (BaseCanvas.rendering) {
                levelIndex = 0;
                needsRedraw = true;
            }

            int k = 0;

            // After a dialog answer the keys are cleared and k stays 0, so nothing is navigated on
            // that tick.
            if (dialogFinished) {
                BaseCanvas.clearKeys();
            } else
                k = findFreeKeySlot();

            // Highlight pass: entry 6 lights cell 15 and clears cells 0 to 5, and any other entry
            // lights its own cell and clears cell 15. The same pass is repeated after each cursor
            // move so the highlight follows the new index within the tick.
            if (levelIndex == 6) {
                setTile(5, 15, 20, 1);

                for (int kk = 0; kk < 6; kk++)
                    setTile(5, kk, 20, 0);
            } else {
                setTile(5, 15, 20, 0);

                for (int kk = 0; kk < 6; kk++) {
                    if (levelIndex != kk)
                        setTile(5, 0 + kk, 20, 0);
                    else
                        setTile(5, 0 + levelIndex, 20, 1);
                }
            }

            // Code 19 resumes the game only when the cursor is not on entry 0; on entry 0 it does
            // nothing.
            if ((k == 19) && (levelIndex != 0)) {
                pauseMenuOpen = false;
                SoundEngine.resume();

                setScreen(13);

                playSound(49, 1, false, false);
            } else if ((k == 1) || (k == 8)) {
                levelIndex -= 1;
                if (levelIndex < 0) {
                    if (hasSupportUrl()) {
                        levelIndex = 6;
                    } else {
                        levelIndex = 5;
                    }
                }
                if (levelIndex == 6) {
                    setTile(5, 15, 20, 1);

                    for (int kk = 0; kk < 6; kk++)
                        setTile(5, kk, 20, 0);
                } else {
                    setTile(5, 15, 20, 0);

                    for (int kk = 0; kk < 6; kk++) {
                        if (levelIndex != kk)
                            setTile(5, 0 + kk, 20, 0);
                        else
                            setTile(5, 0 + levelIndex, 20, 1);
                    }
                }

                // menuTitle asks the next draw event to repaint the background under the moved
                // highlight.
                menuTitle = true;
                playSound(47, 1, false, false);
            } else if ((k == 2) || (k == 14)) {
                levelIndex += 1;
                // Moving down past the last entry wraps to 0. For example, without a support URL,
                // 5 becomes 6 and is reset to 0 here.
                if (((levelIndex == 6) && (!hasSupportUrl())) || ((levelIndex == 7) && (hasSupportUrl()))) {
                    levelIndex = 0;
                }
                if (levelIndex == 6) {
                    setTile(5, 15, 20, 1);

                    for (int kk = 0; kk < 6; kk++)
                        setTile(5, kk, 20, 0);
                } else {
                    setTile(5, 15, 20, 0);

                    for (int kk = 0; kk < 6; kk++) {
                        if (levelIndex != kk)
                            setTile(5, 0 + kk, 20, 0);
                        else
                            setTile(5, 0 + levelIndex, 20, 1);
                    }
                }
                menuTitle = true;
                playSound(47, 1, false, false);
            }

            // Codes 18, 5 and 11 activate the entry under the cursor. The select sound plays and
            // the keys are cleared whatever the entry does.
            if ((k == 18) || (k == 5) || (k == 11)) {
                switch (levelIndex) {
                    // Resume closes the menu to screen 13 and reopens a deferred dialog.
                    case 0:
                        pauseMenuOpen = false;
                        SoundEngine.resume();

                        setScreen(13);

                        dialogFinished = false;

                        if (dialogDeferred) {
                            dialogOpen = true;
                            dialogDeferred = false;
                        }
                        break;
                    case 1:
                        // Each of entries 1, 3, 4 and 5 opens a dialog and arms exactly one
                        // pending flag, which the answer handling below reads.
                        openMenu(653, 1, false, false);
                        dialogOpen = true;
                        dialogDeferred = false;
                        restartPending = true;
                        break;
                    case 2:
                        // optionsEntry 1 and optionsFromPause record that the options screen was
                        // reached from this menu.
                        setScreen(10);

                        optionsEntry = 1;
                        optionsFromPause = true;
                        break;
                    case 3:
                        // Message 652 is used in modes 2 and 11, and 651 otherwise.
                        openMenu((gameMode == 2) || (gameMode == 11) ? 652 : 651, 1, false, false);
                        dialogOpen = true;
                        dialogDeferred = false;
                        levelSelectPending = true;
                        break;
                    case 4:
                        // This dialog is built from slot string 101 rather than a message number,
                        // and it is placed using half the screen height.
                        openDialog(BaseCanvas.getSlotString(101), 1, false, false, BaseCanvas.getScreenHeight() >> 1, -1, -1);
                        dialogOpen = true;
                        dialogDeferred = false;
                        mainMenuPending = true;
                        break;
                    case 5:
                        openMenu(37, 1, true, false);
                        dialogOpen = true;
                        dialogDeferred = false;
                        quitPending = true;
                        break;
                    case 6:
                        if (hasSupportUrl()) {
                            String url = BaseCanvas.midlet.getAppProperty("URL-SUPPORT");
                            if (!url.toLowerCase().startsWith("http://")) {
                                url = "http://" + url;
                            }
                            if (BaseCanvas.platformRequest(url)) {
                                stopSounds();
                                BaseCanvas.resetRunState();
                            }
                        }
                        break;
                    default:
                        break;
                }

                playSound(48, 1, false, false);

                BaseCanvas.clearKeys();
            }

            // a confirmation dialog opened from this menu has been answered
            if (dialogFinished) {
                BaseCanvas.clearKeys();
                dialogFinished = false;

                // Each confirmed action picks its own follow-up. An unconfirmed answer runs none
                // of them, and every pending flag is cleared below either way, so a stale flag
                // cannot act on a later answer.
                if ((restartPending) && (dialogConfirmed)) {
                    // Restart queues command 72 and returns to screen 13.
                    queueCommand(72);

                    setScreen(13);
                } else if ((levelSelectPending) && (dialogConfirmed)) {
                    loaderMode = 10;
                    loaderNextScreen = 4;

                    if ((gameMode == 2) || (gameMode == 11)) {
                        loaderFirstBlock = 8;
                        loaderLastBlock = 30;
                    } else {
                        loaderFirstBlock = 8;
                        loaderLastBlock = 8;
                    }

                    state = 0;
                    flushPending();
                    setScreen(4);
                } else if ((mainMenuPending) && (dialogConfirmed)) {
                    loaderMode = 10;
                    loaderNextScreen = 4;
                    loaderFirstBlock = 2;
                    loaderLastBlock = 6;
                    state = 0;

                    flushPending();

                    setScreen(4);
                } else if ((quitPending) && (dialogConfirmed)) {
                    quitPending = false;

                    flushPending();
                    saveGame();

                    BaseCanvas.resetRunState();
                }

                quitPending = false;
                levelSelectPending = false;
                restartPending = false;
                mainMenuPending = false;
            }

            // This runs every tick: entry 0 sets centerX and centerY to -1, restores tile groups 7
            // and 8 and sets markers with -1, and any other entry sets markers with 0.
            if (levelIndex != 0) {
                setMarkers(0, 1);
            } else {
                centerY = -1;
                centerX = -1;
                restoreTiles(7);
                restoreTiles(8);
                setMarkers(-1, 1);
            }
        }

        if (event == 2) {
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());

            // A full redraw draws buckets 6 and 14, with mode 3 preparing the panels first and
            // resetting the clip after. It adds the status text and background, then returns, so
            // the menu tiles are skipped for that frame.
            if (needsRedraw) {
                needsRedraw = false;

                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());

                Sprite.drawBucket(6);

                if (gameMode != 3) {
                    Sprite.drawBucket(14);
                } else {
                    setupPanels();

                    Sprite.drawBucket(14);

                    BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                }

                drawStatusText();

                needsRedraw = false;

                drawBackground(BaseCanvas.currentGraphics);

                return;
            }
            // Otherwise the background is repainted only after a cursor move or while rendering is
            // set, and the menu tiles and status text are drawn on top.
            if (menuTitle || BaseCanvas.rendering) {
                menuTitle = false;

                drawBackground(BaseCanvas.currentGraphics);
            }

            blendCoord(5, 12, 0, 0, -1, -1);

            processTiles(5, false, 0, 0);

            // Mode 11 shows a time built from timeDigits: when the first byte equals 54 the text
            // is fixed at 01:00, otherwise the bytes follow "00:". Mode 2 shows slot string 186
            // and endlessStage + 1.
            if (gameMode == 11) {
                drawItem(52, 5, 13, 0);
                drawTextAt(new String((timeDigits[0] == 54 ? "01:00" : new StringBuffer().append("00:").append(new String(timeDigits)).toString())), 5, 14, 0, 0);
            } else if (gameMode == 2) {
                drawItem(51, 5, 13, 0);
                drawTextAt(new StringBuffer().append(BaseCanvas.getSlotString(186)).append(" ").append(endlessStage + 1).toString(), 5, 14, 0, 0);
            } else {
                drawItem(78 + worldIndex, 5, 13, 0);

                // Other modes show level bestLevel + 1 out of 10, with a leading zero below 10;
                // for example, bestLevel 3 gives 04/10. At 10 or above, world 4 shows slot string
                // 189 instead.
                if (bestLevel + 1 < 10) {
                    drawTextAt(new StringBuffer().append(BaseCanvas.getSlotString(186)).append(" ").append(bestLevel + 1
                            < 10 ? "0" : "").append(bestLevel + 1).append("/10").toString(), 5, 14, 0, 0);
                } else if (worldIndex == 4)
                    drawTextAt(BaseCanvas.getSlotString(189), 5, 14, 0, 0);
                else {
                    drawTextAt(new StringBuffer().append(BaseCanvas.getSlotString(186)).append(" ").append(bestLevel + 1 < 10 ? "0" : "").append(bestLevel + 1).append("/10").toString(), 5, 14, 0, 0);
                }
            }

            drawStatusText();
        }
    }

    /**
     * Draws the mode icon into cell 13 and the status line into cell 14 of tile group 5. It uses
     * the same rules as the menu draw event: a time in mode 11, a stage number in mode 2, and the
     * level out of 10 otherwise.
     */
    private static void drawStatusText() {
        if (gameMode == 11) {
            drawItem(52, 5, 13, 0);
            drawTextAt(new String((timeDigits[0] == 54 ? "01:00" : new StringBuffer().append("00:").append(new String(timeDigits)).toString())), 5, 14, 0, 0);
        } else if (gameMode == 2) {
            drawItem(51, 5, 13, 0);
            drawTextAt(new StringBuffer().append(BaseCanvas.getSlotString(186)).append(" ").append(endlessStage + 1).toString(), 5, 14, 0, 0);
        } else {
            drawItem(78 + worldIndex, 5, 13, 0);

            if (bestLevel + 1 < 10) {
                drawTextAt(new StringBuffer().append(BaseCanvas.getSlotString(186)).append(" ").append(bestLevel + 1
                        < 10 ? "0" : "").append(bestLevel + 1).append("/10").toString(), 5, 14, 0, 0);
            } else if (worldIndex == 4)
                drawTextAt(BaseCanvas.getSlotString(189), 5, 14, 0, 0);
            else
                drawTextAt(new StringBuffer().append(BaseCanvas.getSlotString(186)).append(" ").append(bestLevel + 1 < 10 ? "0" : "").append(bestLevel + 1).append("/10").toString(), 5, 14, 0, 0);
        }
    }

    /**
     * True only when the URL-SUPPORT property is present, non-empty and not "0"; callers rely on
     * this before reading the property again.
     */
    private static boolean hasSupportUrl() {
        String url = BaseCanvas.midlet.getAppProperty("URL-SUPPORT");
        return (url != null) && (url.length() != 0) && (!url.equals("0"));
    }

    /**
     * Gameplay screen. Event 0 prepares the level and replays a saved dialog answer. Event 1
     * handles aiming, ball choice and swapping, runs the shot state machine in jGrounded, and
     * scrolls the view. Event 2 renders, and event 4 leaves for the pause menu or back to screen
     * 13.
     */
    private static void runGameplay(int event) {
        if (event == 0) {
            highlightIndex = -1;

            // Markers change only when sprites is strictly between 2 and 20.
            if ((sprites > 2) && (sprites < 20)) {
                setMarkers(-1, 2);
            }

            loaderMode = -1;

            // Command 43 is queued when bonus remains, 42 otherwise.
            if (remainingBonus > 0)
                queueCommand(43);
            else {
                queueCommand(42);
            }

            state = 1;
            animCounter = 0L;
            pauseMenuOpen = false;

            if (screenId == 7) {
                needsRedraw = true;
            }

            // A dialog answer saved by event 4 is replayed here as a finished, confirmed dialog,
            // and the saved flag is then consumed.
            if (dialogResultSaved) {
                dialogConfirmed = true;
                dialogFinished = true;
            }

            dialogResultSaved = false;
        }

        if (event == 1)
            try {
                updateActors();
                updateBoard();

                // bottomY is recomputed every tick as 8 above the launcher's cursorY.
                bottomY = (cursorY - 8);

                // Keys 10 or 3 turn one way, and keys 12 or 4 the other. The rate grows by
                // 0x480000 per tick up to 78643200, and it drops to 0 on release, on the first
                // tick of a reversal, or while frozen in state 5. From rest the cap is reached on
                // the 17th tick, since 16 steps give only 75497472.
                if (jGrounded != 5) {
                    if ((BaseCanvas.isKeyDown(10)) || (BaseCanvas.isKeyDown(3))) {
                        aimMoved = true;
                        if (accumulatorX >= 0) {
                            accumulatorX += 0x480000;
                            if (accumulatorX > 78643200)
                                accumulatorX = 78643200;
                        } else {
                            accumulatorX = 0;
                        }
                    } else if ((BaseCanvas.isKeyDown(12)) || (BaseCanvas.isKeyDown(4))) {
                        aimMoved = true;
                        if (accumulatorX <= 0) {
                            accumulatorX -= 0x480000;
                            if (accumulatorX < -78643200)
                                accumulatorX = -78643200;
                        } else {
                            accumulatorX = 0;
                        }
                    } else
                        accumulatorX = 0;
                } else {
                    accumulatorX = 0;
                }

                // The rate is applied per millisecond. For example, a rate of 4718592 gives 4718
                // per ms, so a 50 ms tick adds 235900 to aimAngle before it is clamped to plus or
                // minus maxAimAngle.
                aimAngle += (accumulatorX / 1000) * BaseCanvas.elapsedMillis;

                if (aimAngle > maxAimAngle) {
                    aimAngle = maxAimAngle;
                }

                if (aimAngle < -maxAimAngle) {
                    aimAngle = -maxAimAngle;
                }

                // ilp is 0 only in two-player games, where it makes firing wait for no Projectile
                // units and makes state 3 wait for the swap animation.
                int ilp = numPlayers == 2 ? 0 : 1;

                if (removeCommand(30)) {
                    Sprite.createSpriteFull(114, 3, 1, 70, 100, 1, false, 100);
                }

                // Only one of these applies per tick. Sprites at 11 or above locks firing and
                // freezes the launcher without saving direction. Otherwise command 40 freezes it
                // and saves the current state unless it is already frozen, and commands 38 and 39
                // lock and unlock firing.
                if (sprites >= 11) {
                    fireLocked = true;
                    jGrounded = 5;
                } else if (removeCommand(40)) {
                    if (jGrounded != 5) {
                        direction = jGrounded;
                    }
                    jGrounded = 5;
                } else if (removeCommand(38))
                    fireLocked = true;
                else if (removeCommand(39)) {
                    fireLocked = false;
                }

                // Ball choice, swapping and the fire cooldown run only while the launcher is not
                // frozen.
                if (jGrounded != 5) {
                    int s = -1;

                    // The first queued command found in keyCodes selects the entry of frameIndices
                    // at the same index as the current ball, so the two arrays must stay parallel.
                    for (int i = 0; i < keyCodes.length; i++) {
                        if (removeCommand(keyCodes[i])) {
                            s = i;
                            break;
                        }

                    }

                    if (s >= 0) {
                        setCurrentBall(frameIndices[s]);
                    }

                    // current and next ball are swapping places
                    if (swapTimer > 0) {
                        // While a dialog is open the swap animation holds still and its timer does
                        // not advance.
                        if (!dialogOpen) {
                            // angle is the remaining time as a 16-bit fraction of 250 ms. At
                            // swapTimer 125 it is 32768, which puts the current ball 8 right of
                            // cursorX and 3 lower, minus the cosine lift. The next ball slides
                            // from cursorY + 13 at 250 ms to cursorY + 7 at 0.
                            int angle = (swapTimer << 16) / 250;

                            int x = cursorX + (angle << 4 >> 16);
                            int y = cursorY + (angle * 7 >> 16) - ((cos(angle << 9 >> 16) * 20) >> 16);

                            Sprite.setPosition(currentBallSprite, x, y);

                            x = cursorX + 16;
                            y = cursorY + 7 + ((6 * swapTimer) / 250);

                            Sprite.setPosition(nextBallSprite, x, y);

                            swapTimer -= BaseCanvas.elapsedMillis;

                            // On reaching zero the timer is clamped, and a next ball above 7 gets
                            // an extra animated sprite at its resting spot.
                            if (swapTimer < 0) {
                                swapTimer = 0;

                                if (nextBall > 7) {
                                    Sprite.createAnimatedFull(spriteFrameSets[28], 0, x, y, 136, 500, 10, 12, 0);
                                }
                            }

                            // In mode 2, energy rises by energyGain once, on the tick the swap
                            // ends, and is capped at 15.
                            if ((gameMode == 2) && (swapTimer == 0) && (energy < 15)) {
                                energy += energyGain;
                                if (energy > 15)
                                    energy = 15;
                            }
                        }

                    } else {
                        // Key 18 swaps the current and next balls, except in mode 10, and only
                        // when no swap animation is running.
                        if ((gameMode != 10) && (BaseCanvas.isKeyPressed(18))) {
                            int nxt = nextBall;

                            playSound(23, 1, false, false);

                            int ctm = currentBall;

                            currentBall = nxt;
                            Sprite.setMode(currentBallSprite, currentBall, 20);
                            Sprite.setVisible(currentBallSprite, true);
                            nextBall = ctm;
                            Sprite.setMode(nextBallSprite, nextBall, 20);
                            Sprite.setVisible(nextBallSprite, true);
                            Sprite.startAnimFull(trailSprite, 17, 30, trailFrame, 20, 0);

                            // A swap counts only if a shot came after the last swap while
                            // swapCooldown was positive. For example, swap (cooldown 2), fire (1),
                            // swap counts, but swap, fire, fire (0), swap does not. In tutorial
                            // mode it triggers transition 8 instead of command 28 and the counter.
                            if ((swapCooldown > 0) && (justFired)) {
                                if (tutorialMode) {
                                    setTransition(8);
                                } else {
                                    queueCommand(28);
                                    swapCount += 1;
                                }
                            }

                            Projectile.swapTotal += 1;
                            if (swapCooldown < 2)
                                swapCooldown = 2;
                            justFired = false;
                            swapped = true;
                        }

                        // Outside the animation, both balls are pinned to the launcher every tick:
                        // the current ball at the cursor and the next ball 16 right and 7 below.
                        Sprite.setPosition(currentBallSprite, cursorX, cursorY);
                        Sprite.setPosition(nextBallSprite, cursorX + 16, cursorY + 7);
                    }

                    // This call runs once, on the tick the cooldown crosses from positive to zero
                    // or below.
                    if ((fireCooldown > 0) && (fireCooldown - BaseCanvas.elapsedMillis <= 0)) {
                        setSpriteRect(0, 20, -1, -1);
                    }

                    fireCooldown -= BaseCanvas.elapsedMillis;
                }

                switch (jGrounded) {
                    case 0: {
                        Sprite.setVisible(currentBallSprite, true);
                        Sprite.setVisible(nextBallSprite, true);

                        // Firing needs the cooldown expired, firing unlocked, and key 5 or 11 held
                        // or command 37 queued.
                        readyToFire = !(fireCooldown > 0);

                        if ((readyToFire) && (!fireLocked) && ((BaseCanvas.isKeyDown(5)) || (BaseCanvas.isKeyDown(11)) || (removeCommand(37)))) {
                            // Further conditions: in two-player games no Projectile units may
                            // exist, the launcher animation must not be at position 1, and with
                            // two players no pages may exist and opponentState must not be 2.
                            if (((ilp != 0) || (!Projectile.hasUnits())) && (!(Sprite.getAnimPos(launcherSprite) == 1)) && ((numPlayers != 2) || ((!Projectile.havePages()) && (opponentState != 2)))) {
                                // A shot under 500 ms after the previous one raises
                                // rapidShotCount, and a slower shot resets it; the count is
                                // checked when the ball is released in state 1.
                                if (shotInterval < 500)
                                    rapidShotCount += 1;
                                else
                                    rapidShotCount = 0;
                                if (swapCooldown > 0)
                                    swapCooldown -= 1;
                                justFired = true;

                                playSound(55, 1, false, false);

                                setSpriteRect(1, 30, 0, 20);

                                Sprite.setMarks(launcherSprite, 25, 1);

                                Sprite.startAnimFull(trailSprite, 17, 30, trailFrame, 20, 0);

                                // Firing moves to state 1, restarts its wait and resets the combo
                                // count; mode 11 also stops its timer.
                                shotCount += 1;
                                shotInterval = 0;
                                jGrounded = 1;

                                launchTimer = 0;

                                Projectile.comboCount = 0;

                                if (gameMode == 11) {
                                    timerRunning = false;
                                }

                                shotHintShown = false;
                            }
                        } else {
                            int colors;
                            // While idle in a one-player game, once freezeCounter reaches
                            // hintShotThreshold and hintMode is not -1, balls of a type below 7
                            // whose colour bit is missing from availableColors are replaced by
                            // chooseAction(). For example, colours 0b101 with currentBall 1 gives
                            // (1 << 1) & 5 == 0, so that ball is replaced. The old pair is saved
                            // first for command 48.
                            if ((freezeCounter >= hintShotThreshold) && (hintMode != -1) && (numPlayers != 2) && ((colors = Projectile.availableColors()) > 0)) {
                                savedCurrentBall = currentBall;
                                savedNextBall = nextBall;
                                // replace balls whose colour is no longer on the board
                                if ((currentBall < 7) && (((1 << currentBall) & colors) == 0)) {
                                    setCurrentBall(chooseAction());
                                }
                                if ((nextBall < 7) && (((1 << nextBall) & colors) == 0)) {
                                    setNextBall(chooseAction());
                                }
                            }
                        }

                        break;
                    }
                    case 1:
                        readyToFire = false;

                        launchTimer += BaseCanvas.elapsedMillis;

                        // The ball is released on command 25 or after more than 3000 ms, and
                        // freezeCounter counts the releases.
                        if ((removeCommand(25)) || (launchTimer > 3000)) {
                            launchTimer = 0;
                            freezeCounter += 1;

                            Projectile ball;

                            // addBall may return null; the state still advances to 2 whether or
                            // not a ball was added.
                            if ((ball = Projectile.addBall()) != null) {
                                // The start height is cursorAltY while altLaunchCount is positive.
                                // The velocity is cos and sin of aimAngle's integer part plus 512,
                                // scaled by launchSpeed. The type comes from currentBall, and flag
                                // 16 is added.
                                int cy = altLaunchCount > 0 ? cursorAltY : cursorY;

                                ball.setPosition(cursorX, cy);
                                ball.velX = cos((aimAngle >> 16) + 512);
                                ball.velY = sin((aimAngle >> 16) + 512);
                                ball.velX *= launchSpeed;
                                ball.velY *= launchSpeed;
                                ball.updateFacing();
                                ball.type = currentBall;
                                ball.updateTile();
                                ball.extraFlags |= 16;
                                lastProjectile = ball;
                            }

                            jGrounded = 2;

                            // Two or more rapid shots set a 3000 ms cooldown, which blocks firing
                            // in state 0 until it runs out.
                            if (rapidShotCount >= 2) {
                                rapidShotCount = 0;
                                fireCooldown = 3000;
                            }
                            // Mode 11 records the level time and score at the moment of release.
                            if (gameMode == 11) {
                                shotTime = levelTimeMs;
                                shotScore = levelScore;
                            }
                        }
                        break;
                    case 2:
                        readyToFire = false;

                        // State 2 calls onShotLaunched exactly once before moving to state 3.
                        onShotLaunched();

                        jGrounded = 3;

                        break;
                    case 3:
                        readyToFire = false;

                        // State 3 returns to aiming at once in one-player games, and in two-player
                        // games only after the swap animation ends.
                        if ((ilp != 0) || (!(swapTimer > 0))) {
                            jGrounded = 0;
                        }
                        break;
                    case 4:
                        readyToFire = false;

                        // Command 48 restores the balls saved before hint replacement and command
                        // 49 resumes aiming; both can be taken in the same tick.
                        if (removeCommand(48)) {
                            currentBall = savedCurrentBall;
                            Sprite.setMode(currentBallSprite, currentBall, 20);

                            nextBall = savedNextBall;
                            Sprite.setMode(nextBallSprite, nextBall, 20);
                        }

                        if (removeCommand(49)) {
                            jGrounded = 0;
                        }
                        break;
                    case 5:
                        readyToFire = false;

                        // Command 41 leaves the frozen state for the state saved in direction.
                        if (removeCommand(41))
                            jGrounded = direction;
                        break;
                    case 6:
                        readyToFire = false;
                        break;
                    default:
                        break;
                }

                if ((!gameBeat) && (sprites == 9)) {
                    shotInterval += BaseCanvas.elapsedMillis;
                }

                updateTrajectory();

                int k;

                if (sprites == 18) {
                    // When sprites is 18 the view scrolls 100 per second, so a 40 ms tick adds 4.
                    // The panels, rail, frame and cursor take k before it is clamped to
                    // shareResource, and only scrollOffset keeps the clamped value.
                    k = scrollOffset + BaseCanvas.elapsedMillis * 100 / 1000;

                    panelY = (panelBaseY + k);
                    railY = (railBaseY + k);
                    frameY = (frameBaseY + k);
                    cursorY = k;

                    if (k > shareResource)
                        k = shareResource;
                    scrollOffset = k;
                }

                k = findFreeKeySlot();

                // Code 19, or rendering while no pause menu is open, resets the level state when
                // sprites is from 3 to 19. The select sound plays only if no sound is already
                // playing.
                if (((sprites >= 3) && (sprites < 20)) && ((k == 19) || ((BaseCanvas.rendering) && (!pauseMenuOpen)))) {
                    if (!isSoundPlaying()) {
                        playSound(48, 1, false, false);
                    }

                    resetLevelState();
                }
            } catch (Exception exception) {
            }
        if (event == 2) {
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());

            renderFrame(false);
        }

        // On exit, the answer of a confirmed open dialog is stored in dialogResultSaved, and event
        // 0 replays it on return.
        if ((event == 4) && ((dialogOpen) && (dialogConfirmed))) {
            dialogConfirmed = false;
            dialogShown = false;
            dialogResultSaved = true;

            pendingMode = 0;
        }

        if (event == 4) {
            // centerY 2 opens the pause menu on screen 7 with its stored cursor at 0. Any other
            // value resumes on screen 13 and reopens a deferred dialog.
            if (centerY == 2) {
                pauseMenuOpen = true;
                fieldStarState[2] = 0;
                setScreen(7);
            } else {
                pauseMenuOpen = false;
                SoundEngine.resume();

                setScreen(13);

                dialogFinished = false;

                if (dialogDeferred) {
                    dialogOpen = true;
                    dialogDeferred = false;
                }

                playSound(48, 1, false, false);
            }

            // When coming from screen 13 with sprites at 28 and no dialog open, levelIndex is
            // preset to 0 in modes 2 and 11 and to 1 otherwise.
            if ((previousScreenId == 13) && (sprites == 28) && (!dialogOpen)) {
                if ((gameMode == 2) || (gameMode == 11)) {
                    levelIndex = 0;
                } else
                    levelIndex = 1;
            }
        }
    }

}
