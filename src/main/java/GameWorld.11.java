/*
 * Runs a menu and level-result system in which every screen is a set of numbered layers of plain
 * short records, each record one object such as a sprite, text, rectangle, triangle, hotspot or
 * button. loadLayer parses a layer's byte data into a default copy and a live copy. resetLayer can
 * copy the defaults back over the live copy at any time. Each frame, updateLayer moves buttons
 * through idle, pressed and clicked from pointer input and advances animation timers. drawLayerAt
 * then renders each object by its type. A layer must be loaded before any of these calls touch it,
 * and getClickedButton reads the click state that updateLayer has just set. The level-end code
 * scores a finished level into stars, best scores, unlocks and coins, and then saves.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
    /**
     * Compared with layerFrameStamps so that sprite frames in a layer advance at most once per
     * stamp value, even if updateLayer runs on that layer several times.
     */
    private static int frameStamp;
    /**
     * Grows by frameDelta on every updateLayer call, so it advances once per layer updated rather
     * than once per frame.
     */
    private static int animationClock;
    private static int[] intTable;
    public static int levelToLoad;
    public static int worldToLoad;
    private static int[] indexTable;
    private static int auxValue;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static Graphics overlayGraphics;
    private static boolean[] flags;
    private static byte[] byteData;
    private static boolean running;
    private static long startTime;
    private static long lastTime;
    private static int previousBest;
    public static int gameState;
    private static boolean initialized;
    private static int achievementCursor;
    private static int[] levelParams;
    private static boolean loaded;
    public static boolean levelWon;
    private static int playTime;
    public static int endDelay;
    private static boolean hudVisible;
    private static int endStep;
    private static int endTimer;
    private static String message;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean menuOpen;
    /**
     * objects[layer][index] is one live record. Field 0 is the type, 1 the id, 2 and 3 the
     * position, and 4 a count n of extra fields, giving a length of 5 + n. A layer's entry stays
     * null until loadLayer fills it.
     */
    private static short[][][] objects;
    /**
     * Holds the values as parsed for each layer, which resetLayer copies back into objects to undo
     * runtime changes.
     */
    private static short[][][] objectDefaults;
    private static int[] layerFrameStamps;
    /**
     * Multiplies every frame duration taken from AnimatedSprite before it is compared with an
     * object's timer. That timer counts frames or frameDelta units, depending on
     * Settings.timingMode.
     */
    private static int frameDurationScale;
    private static int markerIndex;
    /**
     * These two flags limit drawLayerAt to objects up to, or from, the first type-2002 object,
     * which is drawn in both modes.
     */
    private static boolean drawBeforeMarkerOnly;
    private static boolean drawAfterMarkerOnly;
    /**
     * Indexed by object index alone, so objects at the same index in different layers share one
     * text slot. clearObjectTexts empties the first 100 slots.
     */
    private static String[] objectTexts;
    private static int[] mainLayers;
    private static int[] pauseLayers;
    private static int[] resultLayers;
    private static int[] popupLayers;
    private static int[] mapLayers;
    private static int[] shopLayers;
    private static int[] optionLayers;
    private static int unlockedWorld;
    /**
     * Best star count per world and level; saveLevelResult only ever raises it.
     */
    private static int[][] levelStars;
    private static int totalCoins;
    public static int levelCoins;
    /**
     * Bit mask per level with bits 1, 2 and 4, one for each star threshold ever reached,
     * accumulated with OR across plays.
     */
    private static int[][] starFlags;
    private static boolean[][] completedLevels;
    private static boolean[][] unlockedLevels;
    private static int[][] bestScores;
    private static boolean levelStarted;
    private static boolean levelEnded;
    private static boolean tutorialShown;
    private static boolean waitingInput;
    private static byte[][] byteTables;
    static short[] shortTable;
    private static boolean active;
    public static final int[] constantTable;
    private static int pointerX;
    private static int pointerY;
    private static byte[][] resourceBytes;
    private static boolean[] flagTable;
    private static Button shopButton;
    private static int[][] gridTable;
    private static int levelScore;
    private static boolean newRecord;
    private static boolean paused;
    /**
     * While this is -1, buttons of kind 4 (field 9) take part in press handling; otherwise their
     * state is left unchanged.
     */
    private static int selectedButton;
    public static AnimatedSprite[] sprites;
    public static Graphics screenGraphics = null;
    /**
     * Elapsed time for the current frame, added to playTime and to the animation timers, and
     * scaled into the field 19/20 ramps as 6400 * frameDelta / 1000 per update.
     */
    static int frameDelta;
    private static InputStream resourceStream;

    /**
     * Sums the stars of levels 0 to 15 of one world; the world must have at least 16 entries in
     * levelStars.
     */
    private static int getWorldStars(int world) {
        int total = 0;
        for (int level = 0; level < 16; level++) {
            total += levelStars[world][level];
        }
        return total;
    }

    /**
     * Reads 12 worlds of 16 levels each, so levelStars must have at least that shape.
     */
    private static int getTotalStars() {
        int total = 0;
        for (int world = 0; world < 12; world++) {
            for (int level = 0; level < 16; level++) {
                total += levelStars[world][level];
            }
        }
        return total;
    }

    /**
     * Switches to screen 3 and restarts the end-sequence counters, endDelay starting at 20, so the
     * end sequence always begins from step 0.
     */
    private static void finishLevel() {
        setScreen(3);
        endTimer = 0;
        endDelay = 20;
        endStep = 0;
        // Results are prepared and recorded before saveGame, so the saved data already holds this
        // level's stars, best score and coins. A lost level changes nothing here.
        if (levelWon) {
            prepareResults();
            saveLevelResult();
            saveGame();
        }
    }

    private static void updatePlayTime() {
        // During gameState 11, the clock stops while paused or while a message box or dialog is
        // showing or pending. In every other state it always runs.
        if (gameState == 11 && (paused || MessageBox.showing || MessageBox.pending || isDialogOpen())) {
            return;
        }
        playTime += frameDelta;
    }

    private static void saveLevelResult() {
        new StringBuffer().append("s_worldToLoad ===================================================== ").append(worldToLoad)
                .toString();
        new StringBuffer().append("s_levelToLoad ===================================================== ").append(levelToLoad)
                .toString();
        // Unlocking runs before, and apart from, the levelWon check below, so it happens whenever
        // this method is called. Finishing level 15 opens level 0 of the next world only if that
        // world index is below 8 and still locked, and only then moves unlockedWorld.
        if (levelToLoad + 1 < 15) {
            unlockedLevels[worldToLoad][levelToLoad + 1] = true;
        } else if (levelToLoad == 15 && worldToLoad + 1 < 8 && !unlockedLevels[worldToLoad + 1][0]) {
            unlockedLevels[worldToLoad + 1][0] = true;
            unlockedWorld = worldToLoad + 1;
        }
        if (levelWon) {
            completedLevels[worldToLoad][levelToLoad] = true;
            int stars = 0;
            // Star thresholds are levelParams[13..15] for one, two and three stars, and each one
            // is tested on its own against levelScore.
            int oneStarScore = levelParams[13];
            int twoStarScore = levelParams[14];
            int threeStarScore = levelParams[15];
            // Example with thresholds 100, 200 and 300 and a score of 250: stars becomes 2 and the
            // flags gain bits 1 and 2, giving a value of 3.
            if (levelScore >= oneStarScore) {
                stars++;
                starFlags[worldToLoad][levelToLoad] |= 1;
            }
            if (levelScore >= twoStarScore) {
                stars++;
                starFlags[worldToLoad][levelToLoad] |= 2;
            }
            if (levelScore >= threeStarScore) {
                stars++;
                starFlags[worldToLoad][levelToLoad] |= 4;
            }
            // A worse replay never lowers the stored star count.
            if (stars > levelStars[worldToLoad][levelToLoad]) {
                levelStars[worldToLoad][levelToLoad] = stars;
            }
            // The old best is kept in previousBest before it may be overwritten, so the result
            // screen can show both. A score equal to the best does not count as a new record.
            previousBest = bestScores[worldToLoad][levelToLoad];
            if (levelScore > bestScores[worldToLoad][levelToLoad]) {
                bestScores[worldToLoad][levelToLoad] = levelScore;
                newRecord = true;
            } else {
                newRecord = false;
            }
            achievementCursor = -1;
            // The empty loop body calls findNextAchievement, starting after the cursor, until it
            // returns -1, so every pending achievement is walked in one pass.
            while ((achievementCursor = findNextAchievement(achievementCursor)) != -1) {}
            // levelCoins is added to totalCoins only after calculateReward has run.
            calculateReward();
            totalCoins += levelCoins;
        }
        // Runs whether or not the level was won.
        updateWorldProgress(worldToLoad);
    }

    // Indices of all buttons (type 312) in the layer, or null if there are none.
    private static short[] getButtonIndices(int layer, int reserved) {
        // Two passes are made: the first counts the buttons so that the result array can be sized
        // exactly, and the second fills it in layer order.
        int count = 0;
        for (int index = 0; index < objects[layer].length; index++) {
            if (getObjectValue(layer, index, 0) == 312) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        short[] indices = new short[count];
        int next = 0;
        for (int index = 0; index < objects[layer].length; index++) {
            if (getObjectValue(layer, index, 0) == 312) {
                indices[next] = (short) index;
                next++;
            }
        }
        return indices;
    }

    /**
     * Each of these loaders skips layers that are already loaded instead of calling loadLayer on
     * them, so loaded layers keep their live state rather than being reset.
     */
    private static void loadMainLayers() {
        for (int index = 0; index < mainLayers.length; index++) {
            if (objects[mainLayers[index]] == null) {
                loadLayer(mainLayers[index], false);
            }
        }
    }

    private static void loadMapLayers() {
        for (int index = 0; index < mapLayers.length; index++) {
            if (objects[mapLayers[index]] == null) {
                loadLayer(mapLayers[index], false);
            }
        }
    }

    private static void loadShopLayers() {
        for (int index = 0; index < shopLayers.length; index++) {
            if (objects[shopLayers[index]] == null) {
                loadLayer(shopLayers[index], false);
            }
        }
    }

    private static void loadOptionLayers() {
        for (int index = 0; index < optionLayers.length; index++) {
            if (objects[optionLayers[index]] == null) {
                loadLayer(optionLayers[index], false);
            }
        }
    }

    private static void loadPauseLayers() {
        for (int index = 0; index < pauseLayers.length; index++) {
            if (objects[pauseLayers[index]] == null) {
                loadLayer(pauseLayers[index], false);
            }
        }
    }

    private static void loadResultLayers() {
        for (int index = 0; index < resultLayers.length; index++) {
            if (objects[resultLayers[index]] == null) {
                loadLayer(resultLayers[index], false);
            }
        }
    }

    private static void loadPopupLayers() {
        for (int index = 0; index < popupLayers.length; index++) {
            if (objects[popupLayers[index]] == null) {
                loadLayer(popupLayers[index], false);
            }
        }
    }

    private static void loadLayer(int layer, boolean preload) {
        int useStream = 0;
        // Calling loadLayer on a loaded layer does not re-read it; it reverts every object to its
        // parsed defaults.
        if (objects[layer] != null) {
            if (objectDefaults[layer] != null) {
                resetLayer(layer);
            }
            return;
        }
        if (useStream != 0) {
            openResource("/14");
        }
        byte[] data = readLayerData(layer);
        // each record: 8 header bytes, then (value count + 1) shorts
        int count = 0;
        // Each record is 8 header bytes, then (n + 1) shorts, where n is the short at byte 8,
        // which is field 4. A record with n = 27 takes 8 + 56 = 64 bytes, which is 32 shorts, or 5
        // + n.
        for (int pos = 0; pos < data.length; pos += 8, pos += readShort(data, pos) + 1 << 1) {
            count++;
        }
        int offset = 0;
        objects[layer] = new short[count][];
        objectDefaults[layer] = new short[count][];
        for (int index = 0; index < count; index++) {
            // The length comes from field 4 of the record, read as the short at byte 8 from the
            // record's start.
            int length = 5 + readShort(data, offset + 8);
            objectDefaults[layer][index] = new short[length];
            objects[layer][index] = new short[length];
            short[] obj = objectDefaults[layer][index];
            for (int field = 0; field < length; field++) {
                obj[field] = readShort(data, offset);
                offset += 2;
            }
            // Sprite records get 6400 in field 20. A load-time frame value of -3 or -2 becomes bit
            // 0x400 or 0x200 on the animation number, and the frame is set to 0. updateLayer plays
            // such animations once instead of looping them.
            if (obj[0] == 301) {
                obj[20] = 6400;
                int animation;
                if ((animation = obj[7]) >= 0) {
                    switch (obj[6]) {
                        case -3:
                            animation |= 0x400;
                            break;
                        case -2:
                            animation |= 0x200;
                            break;
                        default:
                            break;
                    }
                    obj[6] = 0;
                    obj[7] = (short) animation;
                }
            }
            // Buttons start with 6400 in field 19, the resting value of their ramp in updateLayer.
            if (obj[0] == 312) {
                obj[19] = 6400;
            }
        }
        // The live copy is filled only through resetLayer, so live and default arrays always start
        // out equal.
        resetLayer(layer);
        if (useStream != 0) {
            closeResource();
        }
    }

    // Copies the loaded default values back into the live objects of the layer.
    private static void resetLayer(int layer) {
        // Copies only 5 + field 4 values per record, the same length that loadLayer allocated.
        for (int index = objectDefaults[layer].length - 1; index >= 0; index--) {
            int length;
            for (int field = (length = 5 + objectDefaults[layer][index][4]) - 1; field >= 0; field--) {
                objects[layer][index][field] = objectDefaults[layer][index][field];
            }
        }
    }

    private static void clearObjectTexts() {
        for (int index = 0; index < 100; index++) {
            objectTexts[index] = null;
        }
    }

    /**
     * There is no check here, so the layer must already be loaded and index and field must be in
     * range, or the array access throws.
     */
    static short getObjectValue(int layer, int index, int field) {
        return objects[layer][index][field];
    }

    private static short getDefaultX(int layer, int index, int field) {
        return objectDefaults[layer][index][2];
    }

    private static void setObjectValue(int layer, int index, int field, int value) {
        objects[layer][index][field] = (short) value;
    }

    /**
     * Returns the first object in the layer whose field 1 equals id, or -1 if none does.
     * drawLayerAt passes this index straight to the draw helpers.
     */
    private static int findObjectById(int layer, int id) {
        for (int index = 0; index < objects[layer].length; index++) {
            if (id == getObjectValue(layer, index, 1)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Walks layer 12, whatever layer is passed in. It writes offsetX into field 22 and 0 into
     * field 23 of every button there; both fields shift the hit area and the drawn label and icon.
     */
    private static void setButtonsOffset(int layer, int offsetX, int offsetY) {
        for (int index = 0; index < objects[12].length; index++) {
            short[] obj;
            if ((obj = objects[12][index])[0] == 312) {
                obj[22] = (short) offsetX;
                obj[23] = 0;
            }
        }
    }

    /**
     * Returns clicked buttons and buttons switched to display state 2 to visible, idle, frame 0
     * and timer 0. This lets buttons of kinds other than 0 and 4, which stay clicked, be pressed
     * again.
     */
    private static void resetButtons(int layer) {
        for (int index = 0; index < objects[layer].length; index++) {
            short[] obj;
            if ((obj = objects[layer][index])[0] == 312) {
                if (obj[15] == 2) {
                    obj[15] = 1;
                    obj[20] = 0;
                    obj[21] = 0;
                    obj[24] = 0;
                } else if (obj[20] == 2) {
                    obj[15] = 1;
                    obj[20] = 0;
                    obj[21] = 0;
                    obj[24] = 0;
                }
            }
        }
    }

    // Returns the action of the first clicked button in the layer, or -1.
    private static int getClickedButton(int layer) {
        for (int index = 0; index < objects[layer].length; index++) {
            short[] obj;
            // Only a button in state 2 counts. The state is not cleared here, so the same button
            // is returned on every call until updateLayer or resetButtons moves it back.
            if ((obj = objects[layer][index])[0] == 312 && obj[20] == 2) {
                short action = obj[17];
                // Every click vibrates, except object 19 of layer 27.
                if (layer != 27 || index != 19) {
                    vibrate(100);
                }
                int sound = -1;
                // Field 29 picks the click sound; values outside 0 to 4 play nothing.
                switch (obj[29]) {
                    case 0:
                        sound = 48;
                        break;
                    case 1:
                        sound = 47;
                        break;
                    case 2:
                        sound = 49;
                        break;
                    case 3:
                        sound = 45;
                        break;
                    case 4:
                        sound = 50;
                        break;
                    default:
                        break;
                }
                if (sound > 0) {
                    playSound(sound, 1, false, false);
                }
                return action;
            }
        }
        return -1;
    }

    /**
     * True while any button in the layer is held down, that is, in state 1.
     */
    private static boolean hasHighlightedButton(int layer) {
        for (int index = 0; index < objects[layer].length; index++) {
            short[] obj;
            if ((obj = objects[layer][index])[0] == 312 && obj[20] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run before drawLayerAt and getClickedButton in a frame. It updates hover and press
     * state and ramps on every call, but advances sprite frames only once per frameStamp.
     */
    static void updateLayer(int layer) {
        animationClock += frameDelta;
        for (int index = 0; index < objects[layer].length; index++) {
            short[] obj;
            // For a hotspot, field 11 becomes 1 while the pointer is inside the rectangle at
            // fields 2 and 3 with size fields 5 and 6, becomes 2 if it was tapped there, and is 0
            // otherwise.
            if ((obj = objects[layer][index])[0] == 310) {
                short x = obj[2];
                short y = obj[3];
                short width = obj[5];
                short height = obj[6];
                if (pointerX >= x && pointerX <= x + width && pointerY >= y && pointerY <= y + height) {
                    obj[11] = 1;
                } else {
                    obj[11] = 0;
                }
                if (isTappedIn(obj[2], obj[3], obj[5], obj[6])) {
                    obj[11] = 2;
                }
            } else if (obj[0] == 312) {
                // The hit area is the position plus the local offset in fields 10 and 11 plus the
                // shift in fields 22 and 23, with width and height from fields 12 and 13.
                int hitX = obj[2] + obj[10] + obj[22];
                int hitY = obj[3] + obj[11] + obj[23];
                // button state in obj[20]: 0 idle, 1 pressed, 2 clicked
                if (obj[9] != 4 || selectedButton == -1) {
                    // A field 25 of 0 disables the button and holds it idle.
                    if (obj[25] == 0) {
                        obj[20] = 0;
                    } else if (obj[20] == 0) {
                        // A press only starts from idle and only inside the hit area. Entering
                        // state 1 restarts the button animation at frame 0.
                        if (isPointerPressed(0) && isPointerInside(hitX, hitY, obj[12], obj[13])) {
                            obj[20] = 1;
                            obj[21] = 0;
                            obj[24] = 0;
                        }
                    } else if (obj[20] == 1) {
                        // Release inside the area makes a click. A cancel or dragging outside the
                        // area drops back to idle without a click.
                        if (isPointerReleased(0) && isPointerInside(hitX, hitY, obj[12], obj[13])) {
                            obj[20] = 2;
                        } else if (isPointerCancelled(0) || !isPointerInside(hitX, hitY, obj[12], obj[13])) {
                            obj[20] = 0;
                            obj[21] = 0;
                            obj[24] = 0;
                        }
                    } else if (obj[20] == 2) {
                        // On the next update after a click, kinds 0 and 4 return to idle. Other
                        // kinds stay in state 2 and set field 15 to 2 until resetButtons.
                        if (obj[9] != 0 && obj[9] != 4) {
                            obj[15] = 2;
                        } else {
                            obj[20] = 0;
                            obj[21] = 0;
                            obj[24] = 0;
                        }
                    }
                }
                // Kinds 2 and 3 latch field 18 once touched, so their ramp stays raised.
                if (obj[20] != 0 && (obj[9] == 2 || obj[9] == 3)) {
                    obj[18] = 1;
                }
                // The ramp moves by 6400 * frameDelta / 1000 per update. With frameDelta at 50,
                // that is 320, so it goes from 6400 to the 6720 cap in one update.
                if (obj[18] == 1) {
                    obj[19] += 6400 * frameDelta / 1000;
                    obj[19] = (short) Math.min(obj[19], 6720);
                } else if (obj[19] > 6400) {
                    obj[19] -= 6400 * frameDelta / 1000;
                    obj[19] = (short) Math.max(obj[19], 6400);
                }
            } else if (obj[0] == 301) {
                if (obj[19] == 1) {
                    obj[20] += 6400 * frameDelta / 1000;
                    obj[20] = (short) Math.min(obj[20], 6720);
                } else if (obj[20] > 6400) {
                    obj[20] -= 6400 * frameDelta / 1000;
                    obj[20] = (short) Math.max(obj[20], 6400);
                }
            }
        }
        // advance sprite animations once per frame stamp
        if (layerFrameStamps[layer] != frameStamp) {
            layerFrameStamps[layer] = frameStamp;
            for (int index = 0; index < objects[layer].length; index++) {
                short[] obj;
                if ((obj = objects[layer][index])[0] == 301) {
                    short spriteIndex = obj[5];
                    AnimatedSprite sprite = sprites[spriteIndex];
                    short frame = obj[6];
                    short animation;
                    // Animations with a negative number, or whose sprite slot is null, are frozen.
                    if ((animation = obj[7]) >= 0 && sprite != null) {
                        int time = obj[13];
                        // A timingMode of 1000 counts updates instead of elapsed time.
                        if (Settings.timingMode == 1000) {
                            time++;
                        } else {
                            time += frameDelta;
                        }
                        // Play-once animations stop on their last frame and set field 12 to 1
                        // instead of wrapping.
                        if ((animation & 0x600) != 0) {
                            int baseAnimation = animation & ~0x600;
                            int frameCount = sprite.getFrameCount(baseAnimation);
                            if (frame < frameCount - 1) {
                                if (time >= sprite.getFrameDuration(baseAnimation, frame) * frameDurationScale) {
                                    time = 0;
                                    obj[6] = (short) ((frame + 1) % frameCount);
                                }
                            } else {
                                obj[12] = 1;
                            }
                        } else {
                            int frameCount = sprite.getFrameCount(animation);
                            // Looping example: if duration * frameDurationScale is 100 and
                            // frameDelta is 40, the timer reads 40, 80 and then 120, so the frame
                            // advances on the third update and wraps with modulo frameCount.
                            if (time >= sprite.getFrameDuration(animation, frame) * frameDurationScale) {
                                time = 0;
                                obj[6] = (short) ((frame + 1) % frameCount);
                            }
                        }
                        obj[13] = (short) time;
                    }
                } else if (obj[0] == 312) {
                    short spriteIndex = obj[5];
                    short animation = obj[6];
                    // A pressed or clicked button switches to its alternate animation in field 7
                    // if one is set. Frame and timer are shared between both animations.
                    if (obj[7] >= 0 && (obj[20] == 1 || obj[20] == 2)) {
                        animation = obj[7];
                    }
                    short frame = obj[21];
                    AnimatedSprite sprite;
                    if ((sprite = sprites[spriteIndex]) != null) {
                        int time = obj[24];
                        if (Settings.timingMode == 1000) {
                            time++;
                        } else {
                            time += frameDelta;
                        }
                        int frameCount = sprite.getFrameCount(animation);
                        if (time >= sprite.getFrameDuration(animation, frame) * frameDurationScale) {
                            time = 0;
                            obj[21] = (short) ((frame + 1) % frameCount);
                        }
                        obj[24] = (short) time;
                    }
                }
            }
        }
    }

    private static void drawLayer(int layer) {
        drawLayerAt(layer, false, 0, 0);
    }

    private static void drawLayerSkipButtons(int layer, boolean skipButtons) {
        drawLayerAt(layer, skipButtons, 0, 0);
    }

    static void drawLayerAt(int layer, boolean skipButtons, int offsetX, int offsetY) {
        // object type 2002 marks the split point for partial drawing
        markerIndex = -1;
        // If the layer has no type-2002 object, markerIndex stays -1. In before-only mode nothing
        // is then drawn, and in after-only mode everything is.
        for (int index = 0; index < objects[layer].length; index++) {
            if (objects[layer][index][0] == 2002) {
                markerIndex = index;
                break;
            }
        }
        for (int index = 0; index < objects[layer].length; index++) {
            if ((!drawBeforeMarkerOnly || index <= markerIndex) && (!drawAfterMarkerOnly || index >= markerIndex)) {
                short[] obj = objects[layer][index];
                switch (obj[0]) {
                    case 301:
                        if (obj[10] != 0) {
                            drawSprite(layer, index, skipButtons, offsetX, offsetY);
                        }
                        break;
                    case 302:
                        // A text object is drawn only when field 17 is 1. Field 18 then picks the
                        // mode: 1 draws the object, 0 draws the number in field 16, and 2 draws
                        // objectTexts[index].
                        if (obj[17] == 1 && obj[18] == 1) {
                            drawObject(layer, index, offsetX, offsetY);
                            break;
                        }
                        if (obj[17] == 1 && obj[18] == 0) {
                            drawNumberText(new StringBuffer().append("").append(obj[16]).toString(), layer, index, offsetX, offsetY);
                            break;
                        }
                        if (obj[17] == 1 && obj[18] == 2) {
                            drawText(objectTexts[index], null, layer, index, offsetX, offsetY);
                        }
                        break;
                    case 304:
                        if (obj[11] != 0) {
                            drawImageObject(layer, index, offsetX, offsetY, -1, -1);
                        }
                        break;
                    case 305:
                        if (obj[7] != 0) {
                            int left = obj[2] + offsetX;
                            int top = obj[3] + offsetY;
                            short width = obj[5];
                            short height = obj[6];
                            // Each colour channel is masked to 8 bits and packed as ARGB. For
                            // example, field 9 at 255 and fields 10 to 12 at 255, 0 and 0 give
                            // 0xFFFF0000.
                            int alphaFrom = obj[9] & 0xff;
                            int colorFrom = alphaFrom << 24 | (obj[10] & 0xff) << 16 | (obj[11] & 0xff) << 8 | obj[12] & 0xff;
                            int alphaTo = obj[13] & 0xff;
                            int colorTo = alphaTo << 24 | (obj[14] & 0xff) << 16 | (obj[15] & 0xff) << 8 | obj[16] & 0xff;
                            // Field 8, from 0 to 3, maps to 16, 32, 4 and 8, the values of
                            // Graphics.TOP, BOTTOM, LEFT and RIGHT; any other value keeps 16.
                            int direction = 16;
                            switch (obj[8]) {
                                case 0:
                                    direction = 16;
                                    break;
                                case 1:
                                    direction = 32;
                                    break;
                                case 2:
                                    direction = 4;
                                    break;
                                case 3:
                                    direction = 8;
                                    break;
                                default:
                                    break;
                            }
                            // Fully opaque and equal colours give a plain fillRect, opaque but
                            // differing colours go to drawGradient, and any translucency goes to
                            // drawBlendedGradient.
                            if (alphaFrom == 255 && alphaTo == 255) {
                                if (colorFrom == colorTo) {
                                    screenGraphics.setColor(colorFrom);
                                    screenGraphics.fillRect(left, top, width, height);
                                    break;
                                }
                                drawGradient(left, top, width, height, colorFrom, colorTo, direction);
                                break;
                            }
                            drawBlendedGradient(left, top, width, height, colorFrom, colorTo, direction);
                        }
                        break;
                    case 307:
                        if (obj[13] != 0) {
                            short x1 = obj[2];
                            short y1 = obj[3];
                            short x2 = obj[5];
                            short y2 = obj[6];
                            short x3 = obj[7];
                            short y3 = obj[8];
                            int red = obj[10] & 0xff;
                            int green = obj[11] & 0xff;
                            int blue = obj[12] & 0xff;
                            int alpha;
                            int color = (alpha = obj[9] & 0xff) << 24 | red << 16 | green << 8 | blue;
                            if (alpha != 0) {
                                // Triangles use their points without offsetX or offsetY. A fully
                                // transparent colour draws nothing, and field 15 chooses a filled
                                // triangle over three outline lines.
                                if (obj[15] == 1) {
                                    screenGraphics.setColor(color);
                                    fillTriangle(screenGraphics, x1, y1, x2, y2, x3, y3);
                                    break;
                                }
                                screenGraphics.setColor(color);
                                drawLine(screenGraphics, x1, y1, x2, y2);
                                drawLine(screenGraphics, x2, y2, x3, y3);
                                drawLine(screenGraphics, x3, y3, x1, y1);
                            }
                        }
                        break;
                    case 310:
                        // A visible hotspot draws the sprite whose id is in field 9 when not
                        // hovered, and the one in field 10 when hovered or tapped.
                        if (obj[8] != 0) {
                            if (obj[11] == 0) {
                                if (obj[9] > 0) {
                                    drawSprite(layer, findObjectById(layer, obj[9]), skipButtons, offsetX, offsetY);
                                }
                                break;
                            }
                            if (obj[10] > 0) {
                                drawSprite(layer, findObjectById(layer, obj[10]), skipButtons, offsetX, offsetY);
                            }
                        }
                        break;
                    case 312:
                        // A button draws its body, then its label (field 14, or field 26 while
                        // pressed), then its icon (field 30, or field 31 while pressed). Label and
                        // icon are shifted by fields 22 and 23.
                        if (obj[15] != 0 && !skipButtons) {
                            drawButton(layer, index, offsetX, offsetY);
                            if (obj[14] > 0) {
                                if (obj[20] == 1 && obj[26] > 0) {
                                    drawObject(layer, findObjectById(layer, obj[26]), offsetX + obj[22], offsetY + obj[23]);
                                } else {
                                    drawObject(layer, findObjectById(layer, obj[14]), offsetX + obj[22], offsetY + obj[23]);
                                }
                            }
                            if (obj[20] == 1 && obj[31] > 0) {
                                drawSprite(layer, findObjectById(layer, obj[31]), false, offsetX + obj[22], offsetY + obj[23]);
                                break;
                            }
                            if (obj[30] > 0) {
                                drawSprite(layer, findObjectById(layer, obj[30]), false, offsetX + obj[22], offsetY + obj[23]);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Writes x, y, width and height into bounds[0..3]; the caller supplies an array of at least
     * four.
     */
    private static void getObjectBounds(int layer, int index, int offsetX, int offsetY, int[] bounds) {
        short[] obj = objects[layer][index];
        bounds[0] = obj[2] + offsetX;
        bounds[1] = obj[3] + offsetY;
        bounds[2] = obj[5];
        bounds[3] = obj[6];
    }

    /**
     * Fills bounds from the button's position plus its local offset in fields 10 and 11, with size
     * from fields 12 and 13; offsetX and offsetY are not added.
     */
    private static void getButtonHitBounds(int layer, int index, int offsetX, int offsetY, int[] bounds) {
        short[] obj = objects[layer][index];
        bounds[0] = obj[2] + obj[10];
        bounds[1] = obj[3] + obj[11];
        bounds[2] = obj[12];
        bounds[3] = obj[13];
    }

    /**
     * Writes field 17 of object index in layer 60, the flag drawLayerAt checks before drawing a
     * type-302 text.
     */
    private static void setDialogTextVisible(int layer, int index, boolean visible) {
        if (visible) {
            objects[60][index][17] = 1;
            return;
        }
        objects[60][index][17] = 0;
    }

    /**
     * Reads field 10 of object index in layer 60's counterpart, layer 20, and is true only for the
     * exact value 1.
     */
    private static boolean isMenuObjectVisible(int layer, int index) {
        if (objects[20][index][10] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Field 10 is the flag drawLayerAt checks for sprites, where any nonzero value draws.
     */
    private static void setObjectVisible(int layer, int index, boolean visible) {
        if (visible) {
            objects[layer][index][10] = 1;
            return;
        }
        objects[layer][index][10] = 0;
    }

    /**
     * Stores any value in field 10; for sprites, any nonzero value makes them visible.
     */
    private static void setObjectVisibility(int layer, int index, int value) {
        objects[layer][index][10] = (short) value;
    }
}
