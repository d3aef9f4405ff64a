/*
 * Runs one screen of a piece-matching board game: updateGame advances the play state by one tick
 * and drawGame paints the resulting frame. All state is static and shared between the two methods.
 * updateGame polls input, advances timers and animations, runs the rules for the current gameMode,
 * then handles the face reactions, a carrier that delivers a new piece into a board slot, bonus
 * spawns and combo messages. drawGame composes the frame back to front: a background cached in its
 * own buffer, board layers, direction pointers, pieces, depth-sorted characters, sparkles,
 * banners, the item slot, the score and overlays. The two methods pass work to each other through
 * numbered events, which raiseEvent queues and takeEvent checks.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so only one game state exists at a time and any code in the program can
 * change it.
 */
public final class GameScreen extends BaseCanvas {
    private static int lastScreen;
    private static int screen;
    private static int nextScreen;
    private static boolean started = false;
    private static boolean firstRun = true;
    private static String[] texts;
    private static boolean menuOpen;
    private static boolean menuDirty;
    public static int screenVariant;
    public static int screenLayout;
    private static byte[] levelData;
    private static byte[] saveData;
    private static boolean initialized;
    private static boolean tutorialShown;
    private static int bonusTimer;
    private static int carrierCooldown;
    private static int carrierDelay;
    private static boolean soundOn;
    private static boolean musicOn;
    private static Graphics backgroundGraphics;
    private static boolean keyRepeat;
    private static boolean hintsOn;
    private static byte[] layoutData;
    private static byte[] textData;
    private static byte[] spriteData;
    private static int boardLeft;
    private static int boardTop;
    private static int boardWidth;
    private static int boardHeight;
    private static int rowCount;
    private static int columnCount;
    private static int scrollOffset;
    private static int scrollSpeed;
    private static Sprite cursorSprite;
    private static int scoreBounce;
    private static long startTime;
    public static int gameMode;
    private static int[] limits;
    private static byte[] rowData;
    /**
     * Once true, drawGame stops re-rendering the cached background into backgroundGraphics and
     * only blits it with drawBackground.
     */
    private static boolean backgroundReady;
    private static short[] scoreTable;
    private static byte[] colorData;
    public static boolean backgroundDirty;
    public static boolean paused;
    public static boolean menuActive;
    public static int controlMode;
    private static int elapsedTime;
    public static int gameState;
    private static boolean musicPlaying;
    public static int playfieldHeight;
    public static int marginLeft;
    public static int marginRight;
    private static boolean vibrate;
    public static boolean clearing;
    private static short[][][] tables;
    private static boolean demoMode;
    private static boolean carrierDisabled;
    static short[] itemsUsed;
    static short[] itemsTotal;
    private static int itemX;
    private static int selectedItem;
    private static int itemState;
    private static int itemFrame;
    private static int[] bounds;
    private static int[] headerBounds;
    static Layer[] layers;
    public static int viewMode;
    private static int eventType;
    private static int eventVariant;
    private static int eventCount;
    private static Sprite carrierSprite;
    private static Sprite cargoSprite;
    /**
     * 0 means idle, 1 means flying in toward the target slot, 2 means a short hold at the slot,
     * and 3 or 4 means flying back off-screen.
     */
    private static int carrierState;
    /**
     * Counts down by BaseCanvas.elapsedMillis each tick; the state changes when it reaches zero or
     * below.
     */
    private static int carrierTime;
    private static int carrierDuration;
    private static int carrierX;
    private static int carrierY;
    private static int carrierTargetX;
    private static int carrierTargetY;
    private static int carrierOriginX;
    private static int carrierOriginY;
    private static Piece carrierTarget;
    private static int carrierSlot;
    private static int carrierType;
    private static boolean carrierFromRight;
    private static int carrierQueue;
    private static Sprite[] characterSprites;
    private static Sprite[] characterOverlays;
    /**
     * Scratch array, refilled from characterSprites every frame before sorting; each sprite's
     * order field keeps its original index.
     */
    private static Sprite[] sortedSprites;
    private static int[] characterStates;
    private static boolean[] slotActive;
    private static int currentBoardOffset;
    private static int tutorialStage;
    private static int tutorialValue;
    private static int idleTime;
    public static int baselineY;
    private static int comboTimer;
    private static Piece aimPiece;
    private static int hurtTimer;
    private static int tickCount;
    private static boolean overlayVisible;
    private static int overlayLayout;
    private static boolean bannerVisible;
    private static int targetScore;
    private static short[] comboThresholds;
    /**
     * Countdown in ticks that sits at -1 when idle; the combo message fires on the tick it reaches
     * 0.
     */
    private static int comboDelay;
    private static int sparkleColor;
    private static boolean sparklesOn;
    private static short[][] sparklePositions;
    private static boolean[] sparkleVisible;
    private static int[] sparkleColors;
    private static byte[] shotsPerRow;
    private static byte[] rowsPerLevel;
    private static int rowsCleared;
    private static int pendingRows;
    private static int levelIndex;
    private static int level;
    private static int rowInterval;
    private static int rowTimer;
    private static int levelBannerTime;
    private static int maxRows;
    private static int pendingSpawns;
    private static int startBannerTime;
    private static int boardOffset;
    private static int boardStep;
    private static int lastBoardOffset;
    private static boolean boardDropPending;
    private static int shakeCount;
    private static int shakeAmount;
    private static Sprite bodySprite;
    private static int bodyX;
    private static int bodyY;
    private static int bodyBaseY;
    private static Sprite faceSprite;
    private static int faceAnimation;
    private static int faceX;
    private static int faceY;
    private static int faceBaseY;
    private static Sprite bodyBackSprite;
    private static Sprite frameSprite;
    private static int frameX;
    private static int frameY;
    private static int frameBaseY;
    private static byte[] bannerText;
    private static int scoreCounter;
    private static String levelTitle;
    /**
     * drawGame reads the first ten entries and skips null ones.
     */
    private static Piece[] pointers;
    private static int scoreDigits;
    public static Sequence[] sprites;

    /**
     * Paints back to front and resets the clip to the full screen first, so no clip is left over
     * from the last frame. From gameState 30 upward, only the background (and layer 14 in mode 3)
     * is drawn beneath the popups.
     */
    private static void drawGame(boolean fullRedraw) {
        BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        if (gameState < 30) {
            if (!backgroundReady) {
                // render the static background once into its own buffer
                BaseCanvas.setGraphics(backgroundGraphics);
                // Below state 28 the whole screen is cached. Otherwise the cache is clipped to the
                // bottom edge of frame 7 of sprites[60], so the area below it is drawn fresh every
                // frame.
                if (gameState < 28) {
                    BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                } else {
                    sprites[60].getFrameBounds(0, 7, bounds, 0);
                    // bounds holds x, y, width and height, so y plus height is the frame's bottom
                    // edge. For example, y 10 and height 20 give a clip height of 30.
                    int top = bounds[1] + bounds[3];
                    BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), top);
                }
                Sprite.drawLayer(6);
                if (gameMode != 3) {
                    Sprite.drawLayer(14);
                }
                // The flag is set before prepareBackground runs and its exceptions are swallowed,
                // so a failure there does not cause the cache to be rendered again every frame.
                backgroundReady = true;
                BaseCanvas.setGraphics((Graphics) null);
                try {
                    prepareBackground();
                } catch (Exception ignored) {}
            }
            drawBackground(BaseCanvas.graphics);
            Sprite.drawLayer(5);
            Sprite.drawLayer(11);
            // In mode 3, layer 14 was left out of the cache, so it is drawn live here along with
            // the board frame. drawBoardFrame may change the clip, hence the reset right after.
            if (gameMode == 3 || viewMode == 2) {
                drawBoardFrame();
                Sprite.drawLayer(14);
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            }
            endLayer();
            drawPieces(7);
            drawParticles();
            // Layer 7 is skipped only in viewMode 2 during gameState 18 when no menu is active.
            if (viewMode != 2 || gameState != 18 || menuActive) {
                Sprite.drawLayer(7);
            }
            endLayer();
            sprites[60].getFrameBounds(0, 6, bounds, 0);
            short bottomOffset = tableValue(3, 6, 3);
            int top = bounds[1] + bounds[3];
            // The board clip runs from the header's bottom edge to baselineY - 53 + bottomOffset +
            // 15, and layout 2 with variant 0 or 9 gets 15 more pixels. For example, baselineY
            // 200, bottomOffset 10 and top 30 give a height of 142, so the clip ends at y 172.
            if (screenLayout == 2 && screenVariant == 0 || screenLayout == 2 && screenVariant == 9) {
                BaseCanvas.setClip(marginLeft, top, BaseCanvas.getScreenWidth() - marginLeft - marginRight, baselineY - 53 + bottomOffset - top + 15 + 15);
            } else {
                BaseCanvas.setClip(marginLeft, top, BaseCanvas.getScreenWidth() - marginLeft - marginRight, baselineY - 53 + bottomOffset - top + 15);
            }
            // Even directions use frame base 151 and odd ones use 158, plus the pointer's own
            // frame offset. The last argument picks the transform per direction, and directions 0
            // and 4 are nudged one pixel right. Any other direction draws nothing.
            for (int n = 0; n < 10; n++) {
                if (pointers[n] != null) {
                    switch (pointers[n].getDirection()) {
                        case 0:
                            sprites[28].drawFrame(BaseCanvas.graphics, 151 + pointers[n].getFrameOffset(), pointers[n].screenX + 1, pointers[n].screenY, 5);
                            break;
                        case 1:
                            sprites[28].drawFrame(BaseCanvas.graphics, 158 + pointers[n].getFrameOffset(), pointers[n].screenX, pointers[n].screenY, 2);
                            break;
                        case 2:
                            sprites[28].drawFrame(BaseCanvas.graphics, 151 + pointers[n].getFrameOffset(), pointers[n].screenX, pointers[n].screenY, 0);
                            break;
                        case 3:
                            sprites[28].drawFrame(BaseCanvas.graphics, 158 + pointers[n].getFrameOffset(), pointers[n].screenX, pointers[n].screenY, 0);
                            break;
                        case 4:
                            sprites[28].drawFrame(BaseCanvas.graphics, 151 + pointers[n].getFrameOffset(), pointers[n].screenX + 1, pointers[n].screenY, 4);
                            break;
                        case 5:
                            sprites[28].drawFrame(BaseCanvas.graphics, 158 + pointers[n].getFrameOffset(), pointers[n].screenX, pointers[n].screenY, 1);
                            break;
                        case 6:
                            sprites[28].drawFrame(BaseCanvas.graphics, 151 + pointers[n].getFrameOffset(), pointers[n].screenX, pointers[n].screenY, 1);
                            break;
                        case 7:
                            sprites[28].drawFrame(BaseCanvas.graphics, 158 + pointers[n].getFrameOffset(), pointers[n].screenX, pointers[n].screenY, 5);
                            break;
                        default:
                            break;
                    }
                }
            }
            endLayer();
            drawParticles();
            Sprite.drawLayer(7);
            Piece.drawFlying();
            drawPieces(1);
            drawParticles();
            Sprite.drawLayer(10);
            endLayer();
            Sprite.drawLayer(15);
            int distance;
            // The absolute vertical distance is computed inline, so the aim piece is drawn only
            // within 8 pixels of baselineY. For example, screenY 195 against baseline 200 gives 5,
            // so it is drawn; 210 gives 10, so it is not.
            if (aimPiece != null && ((distance = aimPiece.screenY - baselineY) < 0 ? -distance : distance) < 8) {
                aimPiece.draw();
            }
            endLayer();
            boolean anyActive = false;
            // order records each sprite's slot before sorting, so that characterOverlays, which
            // are indexed by slot, still match their sprite after sorting.
            for (int n = 0; n < 5; n++) {
                sortedSprites[n] = characterSprites[n];
                sortedSprites[n].order = n;
                if (characterStates[n] != 0) {
                    anyActive = true;
                }
            }
            // When every characterStates entry is 0, no character or overlay is drawn at all.
            if (anyActive) {
                sortSprites(sortedSprites, 0, sortedSprites.length - 1);
                for (int n = 0; n < 5; n++) {
                    if (sortedSprites[n] != null) {
                        sortedSprites[n].draw();
                        Sprite overlay;
                        if ((overlay = characterOverlays[sortedSprites[n].order]) != null) {
                            overlay.draw();
                        }
                    }
                }
            }
            Sprite.drawLayer(3);
            sprites[60].getFrameBounds(0, 6, headerBounds, 0);
            int headerBottom = headerBounds[1] + headerBounds[3];
            getLayoutRect(3, 7, 0, 0, bounds);
            // Layer 4 is clipped to layout rect 3/7 shifted down by the header's bottom edge, and
            // the clip runs to the screen bottom.
            BaseCanvas.setClip(bounds[0], bounds[1] + headerBottom, bounds[2], BaseCanvas.getScreenHeight() - (bounds[1] + headerBottom));
            Sprite.drawLayer(4);
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            Sprite.drawLayer(1);
            if (sparklesOn) {
                // Each visible sparkle is a small plus shape, a 4x2 bar crossed by a 2x4 bar in
                // the selected colour, with a one-pixel white centre.
                for (int n = 0; n < 6; n++) {
                    if (sparkleVisible[n]) {
                        BaseCanvas.setColor(sparkleColors[sparkleColor]);
                        BaseCanvas.fillRect(sparklePositions[n][0], sparklePositions[n][1], 4, 2);
                        BaseCanvas.fillRect(sparklePositions[n][0] + 1, sparklePositions[n][1] - 1, 2, 4);
                        BaseCanvas.setColor(16777215);
                        BaseCanvas.fillRect(sparklePositions[n][0] + 1, sparklePositions[n][1], 1, 1);
                    }
                }
            }
            // blinking level banner
            if (gameMode == 2 && !paused && levelBannerTime > 0 && (System.currentTimeMillis() & 0x100L) != 0L) {
                sprites[3].setPalette(0);
                sprites[3].drawString(BaseCanvas.graphics, new StringBuffer().append(BaseCanvas.getString(133)).append(" ").append(level + 1).toString(),
                        BaseCanvas.getScreenWidth() >> 1, playfieldHeight >> 1, 3);
            }
            // Mode 11 always shows level 1 in the same blinking banner.
            if (gameMode == 11 && !paused && startBannerTime > 0 && (System.currentTimeMillis() & 0x100L) != 0L) {
                sprites[3].setPalette(0);
                sprites[3].drawString(BaseCanvas.graphics, new StringBuffer().append(BaseCanvas.getString(133)).append(" ").append(1).toString(), BaseCanvas.getScreenWidth() >> 1,
                        playfieldHeight >> 1, 3);
            }
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            if (gameMode != 10 && screen == 13 && gameState == 9 && !tutorialShown) {
                setElementProperty(3, 12, 2, 111);
                setElementProperty(3, 13, 2, 111);
                drawLayoutElement(3, 12, false, -111, 0);
                // From tutorial stage 7 on, element 13 keeps whatever value it was last given.
                if (tutorialStage < 7) {
                    setElementProperty(3, 13, 8, tutorialValue);
                }
                drawLayoutElement(3, 13, false, -111, 0);
            }
            // itemX is fixed point with 8 fractional bits. The slot sits 55 pixels above the
            // screen bottom, and its icon sheet and frame come from columns 10 and 11 of table 65.
            if (gameState < 10 && itemState != -1 && selectedItem >= 0) {
                int x = (itemX >> 8) - 5;
                int y = BaseCanvas.getScreenHeight() - 55;
                int item = selectedItem;
                short iconSheet = tableValue(65, item, 10);
                short iconFrame = tableValue(65, item, 11);
                int slotHeight = sprites[48].getFrameHeight(0);
                sprites[48].paintFrame(BaseCanvas.graphics, itemFrame, x, y, 0, 0, 0);
                sprites[iconSheet].paintFrame(BaseCanvas.graphics, iconFrame, x, y - (slotHeight >> 1) + 2, 0, 0, 0);
                if (selectedItem >= 0 && selectedItem <= 2) {
                    // While itemState is 0, the selected item still counts as available. For
                    // example, total 3 and used 1 with itemState 0 give 3.
                    int remaining = itemsTotal[item] - itemsUsed[item] + (itemState == 0 ? 1 : 0);
                    sprites[4].setPalette(2);
                    sprites[4].drawText(BaseCanvas.graphics, new StringBuffer().append("").append(remaining).toString(), x, y - slotHeight, 3);
                }
            }
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            if (gameState >= 28) {
                Sprite.drawLayer(5);
            }
            Sprite.drawLayer(12);
            sprites[60].getFrameBounds(0, 0, bounds, 0);
            // The score is centred in frame 0 of sprites[60] and lifted by scoreBounce plus 2
            // pixels. The text style switches to 1 once the displayed counter passes targetScore.
            drawLayoutText(3, targetScore - BaseCanvas.getCounter(scoreCounter) < 0 ? 1 : 0, BaseCanvas.formatNumber(BaseCanvas.getCounter(scoreCounter), scoreDigits), bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1) - scoreBounce - 2, 3);
            // Modes 5, 6 and 7 show no title. Mode 2 shows levelTitle and mode 11 shows the
            // encoded bannerText, neither during state 28.
            if (gameMode != 5 && gameMode != 7 && gameMode != 6) {
                if (gameMode == 2) {
                    if (gameState != 28) {
                        drawLayoutText(3, 0, levelTitle, 110, 8, 3);
                    }
                } else if (gameMode == 11 && gameState != 28) {
                    byte[] text = bannerText;
                    sprites[3].setPalette(0);
                    sprites[3].drawEncodedText(BaseCanvas.graphics, text, 110, 8, 3);
                }
            }
            // Nothing here is drawn before state 5. The overlay also needs controlMode 2 or a
            // visible banner.
            if (gameState > 4 && (controlMode == 2 || bannerVisible)) {
                if (overlayVisible) {
                    drawLayout(overlayLayout, false, 0, 0);
                }
                if (bannerVisible) {
                    drawLayoutElement(54, 0, false, 0, 0);
                }
            }
        } else {
            BaseCanvas.graphics.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            drawBackground(BaseCanvas.graphics);
            if (gameMode == 3) {
                Sprite.drawLayer(14);
            }
        }
        // Popups and layer 13 are drawn last in both branches, so they sit above everything else.
        drawPopups();
        Sprite.drawLayer(13);
    }

    /**
     * Advances one tick. The mode-specific rules run before the shared piece, carrier, bonus and
     * combo logic, so events they raise in this tick can be consumed later in the same tick.
     */
    private static void updateGame() {
        pollInput();
        tickTimers(3);
        Sprite.updateAll();
        if (gameMode == 2 && !paused) {
            // A row queued by the check below is pushed on the next tick, because this check runs
            // first.
            if (pendingRows > 0) {
                pushRow();
                pendingRows--;
                rowTimer = 0;
                refreshRows();
            }
            // The shot counter resets when it reaches the level's shotsPerRow or when exactly 15
            // pieces exist.
            if (Piece.shotCount >= shotsPerRow[levelIndex] || Piece.count == 15) {
                Piece.shotCount = 0;
                pendingRows++;
            }
            // rowInterval is computed from levelIndex as it stands after setLevel. For example, 4
            // shots per row give 15 / 4 + 1 = 4.
            if (rowsCleared >= rowsPerLevel[levelIndex]) {
                setLevel(++level);
                levelBannerTime = 2000;
                rowInterval = 15 / shotsPerRow[levelIndex] + 1;
            }
            if (levelBannerTime > 0) {
                levelBannerTime -= BaseCanvas.elapsedMillis;
            }
        }
        if (gameMode == 11 && !paused) {
            // takeEvent is evaluated first throughout this method, so each event is consumed even
            // when the other conditions in the same test fail.
            if (takeEvent(96)) {
                int popped = 0;
                for (int n = 0; n < Piece.count; n++) {
                    Piece piece;
                    // Matching pieces are flagged 0x400 and popped with staggered delays of 20,
                    // 25, 30 and so on, so they burst one after another.
                    if ((piece = Piece.all[n]).type == 7 || piece.type == 8 || piece.type == 9 || piece.type == 42 || piece.type == 41) {
                        piece.flags |= 0x400;
                        Piece.pop(piece, 20 + popped * 5, false);
                        popped++;
                    }
                }
                clearing = true;
            }
            if (takeEvent(97)) {
                raiseEvent(50);
            }
            // At most one row is spawned per tick, and only while at least 80 places of
            // Piece.capacity remain free.
            if (pendingSpawns > 0 && Piece.count < Piece.capacity - 80) {
                spawnRow(true);
                pendingSpawns--;
                updateRowCount();
            }
            // position is 16.16 fixed point, so its integer part is compared with (maxRows - 1) *
            // 6; for example, maxRows 10 gives 54. A spawn is queued on every tick that stays
            // below that line.
            if (layers[0].position >> 16 < (maxRows - 1) * 6 && !clearing) {
                pendingSpawns++;
            }
            // These checks hold on every tick past the limit until clearing is set. Event 40 comes
            // one second before limits[3], and event 96 comes at the limit itself.
            if (elapsedTime >= limits[3] - 1000 && !clearing) {
                raiseEvent(40);
            }
            if (elapsedTime >= limits[3] && !clearing) {
                raiseEvent(96);
                Sprite.spawnEffect(52, 3, 1, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenWidth() >> 1, 1, false, 100);
            }
            if (startBannerTime > 0) {
                startBannerTime -= BaseCanvas.elapsedMillis;
            }
            if (takeEvent(95)) {
                // search from a random start for a piece that can be targeted
                Piece piece = null;
                // The scan starts at a random index, wraps to 0 and gives up after Piece.count
                // tries. If nothing qualifies, event 95 is raised again so the search is retried
                // on the next tick.
                int index = randomIndex(Piece.count - 1);
                int tries = 0;
                while (tries < Piece.count && ((piece = Piece.all[index]).cell <= -1 || !piece.isVisible() || !piece.isMatchable())) {
                    index++;
                    index = index >= Piece.count ? 0 : index;
                    tries++;
                }
                if (piece != null && tries < Piece.count) {
                    Piece.target(piece);
                } else {
                    raiseEvent(95);
                }
            }
            if (clearing) {
                // finished once no piece is still marked for clearing
                boolean anyMarked = false;
                for (int n = 0; n < Piece.count; n++) {
                    if ((Piece.all[n].flags & 0x400) != 0) {
                        anyMarked = true;
                        break;
                    }
                }
                // Event 97 waits until pops are finished as well as until the flags are cleared.
                if (!anyMarked && !Piece.busy) {
                    raiseEvent(97);
                }
            }
        }
        if (gameMode == 3 && !paused && !isGameOver()) {
            if (Piece.danger && controlMode != 2) {
                raiseEvent(50);
            }
            // The drop waits until no piece is moving. For example, offset 80 with step 10 gives
            // 70, which is clamped up to 75.
            if (boardDropPending && !Piece.isMoving() && !paused) {
                boardOffset -= boardStep;
                boardOffset = boardOffset < 75 ? 75 : boardOffset > 160 ? 160 : boardOffset;
                boardDropPending = false;
                Piece.needsRedraw = true;
            }
            // Warning sounds play two shots and then one shot before limits[5], and only on ticks
            // when a shot landed.
            if (Piece.shotLanded && Piece.shotCount == limits[5] - 2) {
                playSound(24);
            }
            if (Piece.shotLanded && Piece.shotCount == limits[5] - 1) {
                playSound(36);
            }
            // Reaching the limit queues a drop and stops any shake still running.
            if (Piece.shotCount >= limits[5]) {
                boardDropPending = true;
                Piece.shotCount = 0;
                shakeCount = 0;
            }
            int offset = boardOffset;
            // The shake alternates sign each tick while counting down. For example, count 3 and
            // amount 2 give -2, then +2, then -2. viewMode 2 never shakes.
            if (viewMode != 2 && shakeCount > 0) {
                offset += (shakeCount & 1) == 0 ? shakeAmount : -shakeAmount;
                shakeCount--;
            }
            frameY = frameBaseY + offset;
            bodyY = bodyBaseY + offset;
            faceY = faceBaseY + offset;
            currentBoardOffset = offset;
            // The OR keeps a dirty flag already set elsewhere, and an offset change sets it.
            backgroundDirty |= offset != lastBoardOffset;
            lastBoardOffset = offset;
        }
        // Face reactions also run while paused in gameState 18.
        if (!paused || gameState == 18) {
            if (comboTimer > 0 && isFaceIdle()) {
                playReaction(8, 20, 0, 20);
            }
            // These are chained with else-if, so at most one of events 100, 101 and 102 is
            // consumed per tick. A landed shot reacts only when none of them was consumed.
            if (takeEvent(100)) {
                playReaction(11, 30, 0, 20);
                Sprite.play(faceSprite, 29);
            } else if (takeEvent(101)) {
                playReaction(15, 30, 0, 20);
                Sprite.play(faceSprite, 30);
            } else if (takeEvent(102)) {
                Sprite.play(faceSprite, 33);
            } else if (Piece.shotLanded) {
                int chain = Piece.chain;
                int dropped = Piece.dropped;
                // A chain of 2 plays animation 25, a chain of 3 plays 26, and a chain of 4 or more
                // plays 27 with reaction 14. Otherwise, with no danger, dropping 4, 5 or 6+ pieces
                // plays 21, 22 or 23.
                if (chain >= 2) {
                    int animation;
                    int reaction;
                    if (chain >= 4) {
                        animation = 27;
                        reaction = 14;
                    } else if (chain >= 3) {
                        animation = 26;
                        reaction = 5;
                    } else {
                        animation = 25;
                        reaction = 5;
                    }
                    Sprite.playBlend(faceSprite, animation, 30, faceAnimation, 20, 0);
                    playReaction(reaction, 30, 0, 20);
                } else if (Piece.dangerLevel == 0 && dropped >= 4) {
                    int animation;
                    if (dropped >= 6) {
                        animation = 23;
                    } else if (dropped >= 5) {
                        animation = 22;
                    } else {
                        animation = 21;
                    }
                    Sprite.playBlend(faceSprite, animation, 30, faceAnimation, 20, 0);
                }
            }
            int idleAnimation;
            // Priority order is hurt, then danger, then more than 6000 of idle time, then the
            // default.
            if (hurtTimer > 0) {
                idleAnimation = 22;
            } else if (Piece.dangerLevel > 0) {
                idleAnimation = 20;
            } else if (idleTime > 6000) {
                idleAnimation = 18;
            } else {
                idleAnimation = 19;
            }
            // The base animation is reset only when it changes, and track 30 is cleared first.
            if (idleAnimation != faceAnimation) {
                faceAnimation = idleAnimation;
                Sprite.clearTrack(faceSprite, 30);
                Sprite.setBaseAnimation(faceSprite, faceAnimation);
            }
            // Positions are re-synced every tick from the offsets computed above, including the
            // shake.
            Sprite.setPosition(bodyBackSprite, bodyX, bodyY);
            Sprite.setPosition(bodySprite, bodyX, bodyY);
            Sprite.setPosition(faceSprite, faceX, faceY);
            Sprite.setPosition(frameSprite, frameX, frameY);
        }
        Piece.updateAll();
        Piece.updateFlying();
        boolean triggered = false;
        switch (eventType) {
            case 1:
                {
                    short period = tableValue(63, 14 + eventVariant, 5);
                    // The roll happens only on ticks that are multiples of the period from row 14
                    // + variant of table 63, and only while eventCount equals that multiple's
                    // index. For example, with period 50 and tick 100, eventCount must be 2 before
                    // the chance from row 17 + variant is rolled.
                    triggered = tickCount % period == 0 && eventCount == tickCount / period && BaseCanvas.randomInt(0, 100) < tableValue(63, 17 + eventVariant, 5);
                    break;
                }
            default:
                break;
        }
        if (triggered) {
            switch (eventType) {
                case 1:
                    raiseEvent(88);
                    break;
                default:
                    break;
            }
            eventCount++;
        }
        if (!carrierDisabled) {
            if (takeEvent(28)) {
                launchCarrier();
            }
            // A queued launch starts only once the carrier is no longer busy, and only one is
            // taken per tick.
            if (!isCarrierBusy() && carrierQueue > 0) {
                carrierQueue--;
                launchCarrier();
            }
            if (carrierState != 0) {
                int elapsed = 0;
                if (carrierState == 1) {
                    // The target slot's position is looked up again every tick in case the target
                    // moves. The carrier is cancelled if the target left the grid, gained a
                    // parent, or had that slot filled.
                    if (carrierTarget.cell >= 0 && carrierTarget.parent < 0 && carrierTarget.slots[carrierSlot] == null) {
                        Piece.locate(carrierTarget.cell, carrierTarget.gridX + Piece.slotOffsetX(carrierSlot), carrierTarget.gridY + Piece.slotOffsetY(carrierSlot), true);
                        carrierTargetX = Piece.foundX >> 16;
                        carrierTargetY = Piece.foundY >> 16;
                        elapsed = carrierTime;
                    } else {
                        cancelCarrier();
                    }
                }
                if (carrierState == 3 || carrierState == 4) {
                    // When leaving, elapsed counts up from 0 as the timer runs down.
                    elapsed = carrierDuration - carrierTime;
                }
                // eased 16.16 progress between the target and the off-screen origin
                int progress = 65536 - easeOut(256 - (elapsed << 8) / carrierDuration);
                // Progress 0 puts the carrier on the target and 65536 puts it on the origin;
                // values in between are interpolated linearly.
                carrierX = carrierTargetX - ((carrierTargetX - carrierOriginX) * progress >> 16);
                carrierY = carrierTargetY - ((carrierTargetY - carrierOriginY) * progress >> 16);
                Sprite.setPosition(carrierSprite, carrierX, carrierY);
                Sprite.setPosition(cargoSprite, carrierX, carrierY);
                if ((carrierTime -= BaseCanvas.elapsedMillis) <= 0) {
                    switch (carrierState) {
                        case 1:
                            carrierState = 2;
                            // The hold at the slot is a 6 ms state.
                            carrierDuration = 6;
                            carrierTime = 6;
                            break;
                        case 2:
                            {
                                carrierState = 3;
                                carrierOriginX = !carrierFromRight ? -50 : BaseCanvas.getScreenWidth() + 50;
                                carrierOriginY = playfieldHeight >> 1;
                                // The exit flight time grows with horizontal distance. For
                                // example, 192 pixels give 192 * 1000 / 16 / 12 = 1000 ms.
                                carrierTime = carrierDuration = (carrierX - carrierOriginX < 0 ? -(carrierX - carrierOriginX) : carrierX - carrierOriginX) * 1000 / 16 / 12;
                                Piece piece;
                                (piece = Piece.create()).type = carrierType;
                                // The new piece of carrierType is attached to the target slot when
                                // the carrier starts to leave, and the cargo sprite is hidden at
                                // the same moment.
                                attachPiece(piece, carrierTarget, carrierSlot);
                                Sprite.playTimed(carrierSprite, carrierFromRight ? 6 : 5, 20);
                                Sprite.setVisible(cargoSprite, false);
                                break;
                            }
                        case 3:
                        case 4:
                            // Finishing a flight hides the carrier, drops the target reference and
                            // raises event 29.
                            Sprite.setVisible(carrierSprite, false);
                            carrierState = 0;
                            carrierTarget = null;
                            raiseEvent(29);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Event 88 spawns a normal bonus and event 99 spawns one with the flag set.
        if (takeEvent(88)) {
            spawnBonus(false);
        }
        if (takeEvent(99)) {
            spawnBonus(true);
        }
        for (int slot = 0; slot < 5; slot++) {
            updateSlot(slot);
        }
        // Counting down from 3, the message fires at 0 and the delay then settles at -1.
        if (comboDelay >= 0) {
            comboDelay--;
        }
        if (comboDelay == 0) {
            int rank;
            // rank counts leading thresholds met until the first miss. For example, thresholds
            // {2,4,6} with a chain of 5 give rank 2, which shows message 110.
            for (rank = 0; rank < comboThresholds.length && Piece.chain >= comboThresholds[rank]; rank++) {}
            if (rank > 0) {
                Sprite.showMessage(rank + 109 - 1, 3, 0);
            }
        }
        // The combo message is armed only for chains of 2 or more with play unpaused and
        // controlMode not 2.
        if (takeEvent(31) && !paused && controlMode != 2 && Piece.chain >= 2) {
            comboDelay = 3;
        }
        updateScore();
        updateIndicators();
        updateEffects();
        updateTutorial();
    }
}
