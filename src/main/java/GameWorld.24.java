/*
 * Parses a level's byte data into groups of moving units. Each group record gives a start point,
 * an end point and a speed, rescaled to screen coordinates, followed by its units and their two
 * attached objects. For every group a route is built as an array of segment codes, its length is
 * summed in 16.16 fixed point, and the end point is then moved to where that route actually
 * finishes. A second pass gives each group its contiguous block of units, spaces them along the
 * route, calls advanceRoute and creates start and end marker effects. All of this lives in static
 * parallel arrays indexed by group and sized from the first byte read. sprites, units and
 * groupImages must already be allocated, because they are only written into here.
 */
import javax.microedition.lcdui.Canvas;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {

    private static byte[] mapData;
    private static int[] terrainData;
    private static int[] pathStep;
    private static byte[] tileData;
    private static byte[] levelBuffer;
    private static Effect[] groupImages;
    public static SpriteSheet[] sprites;
    public static int score;
    public static int currentLevel;
    private static boolean fadeActive;
    private static boolean paused;
    private static boolean fullscreen;
    private static boolean soundEnabled;
    public static boolean running;
    private static boolean vibrationEnabled;
    private static boolean menuVisible;
    private static boolean loading;
    private static boolean levelComplete;
    public static final int[] COLORS;
    /**
     * Upper bound when clamping a group's end X into 0..screenWidth. Two thirds of it is the
     * threshold for horizontal steps in path type 4, which is 266 for a width of 400.
     */
    static int screenWidth = 400;
    static Unit[] units;
    /**
     * Start position of each group in 16.16 fixed point, with the integer coordinate in the upper
     * 16 bits, so every read of it uses >> 16.
     */
    private static int[] groupX;
    private static int[] groupY;
    /**
     * End position of each group as plain integers, not fixed point. loadLevels overwrites the
     * value read from data with the point where the built route ends.
     */
    private static int[] groupCenterX;
    private static int[] groupCenterY;
    /**
     * Per-group speed in 16.16 fixed point, copied into baseSpeed when loaded.
     */
    private static int[] counterA;
    private static int[] baseSpeed;
    private static int[] counterB;
    private static boolean[] groupDead;
    private static boolean[] groupSolid;
    /**
     * Unit count per group. Group i owns a contiguous run of units that starts after the units of
     * all earlier groups.
     */
    private static int[] groupedEnemies;
    /**
     * Route shape built for the group: 0 straight, 1 one end on the Y floor, 2 both ends on it, 4
     * differing X, 3 the fallback.
     */
    private static int[] pathType;
    /**
     * Sum of the route's segment lengths in 16.16 fixed point. Each straight segment adds 65536,
     * and each corner adds 41177 or 88531 depending on isSpecialTile.
     */
    private static int[] pathLength;
    /**
     * Route of each group as segment codes. 0 and 2 are horizontal, with 0 used when the end lies
     * to the right; 1 and 3 are vertical. Every other code is a corner, which the extent pass
     * counts as 55 in both axes.
     */
    private static byte[][] groupFrames;
    private static String statusText;
    private static long startTime;
    public static boolean[] flags;
    static int groupCount;
    private static int[] groupSteps;
    /**
     * For each group, the units indices it owns, in route order.
     */
    private static int[][] spriteIndex;
    private static int[][] spriteDead;


    /**
     * The sequence of readByte, readShort and readInt calls defines the record layout, so reads
     * must stay in exactly this order. Per group that is five shorts, then an int unit count, then
     * a byte and an int for each attached object.
     */
    private static void loadLevels(byte[] data) {
        try {
            // The first byte fixes how many group records follow, and every per-group array below
            // is sized from it.
            groupCount = readByte(data);

            groupX = new int[groupCount];
            groupY = new int[groupCount];
            groupCenterX = new int[groupCount];
            groupCenterY = new int[groupCount];
            counterA = new int[groupCount];
            baseSpeed = new int[groupCount];
            counterB = new int[groupCount];
            groupDead = new boolean[groupCount];
            groupSolid = new boolean[groupCount];
            pathType = new int[groupCount];
            groupedEnemies = new int[groupCount];
            groupFrames = new byte[groupCount][];
            pathLength = new int[groupCount];
            spriteIndex = new int[groupCount][];
            spriteDead = new int[groupCount][];
            groupSteps = new int[groupCount];
            for (int i = 0; i < groupCount; i++) {
                // Read enemy information from file. Note each value is scaled by about half.
                short x = readShort(data);
                // Shorts are read as start X, start Y, end X, end Y and speed, in that order.
                // Example: x = 300 becomes 150, stored as 150 << 16.
                groupX[i] = (x * 240 / 480) << 16;
                groupY[i] = (readShort(data) * 400 / 800) << 16;
                short centerX = readShort(data);
                // End X keeps its raw offset from the start but is anchored on the halved start: x
                // = 300 and centerX = 500 give 150 + 500 - 300 = 350.
                groupCenterX[i] = x * 240 / 480 + centerX - x;
                groupCenterY[i] = readShort(data) * 400 / 800;
                // Speed is divided by 1000 into 16.16 fixed point. A stored 500 gives (500 << 16)
                // / 1000 = 32768, half a unit.
                counterA[i] = (readShort(data) << 16) / 1000;
                baseSpeed[i] = counterA[i];
                counterB[i] = 0;
                groupDead[i] = false;
                // Protect against missing the zero line
                if ((groupY[i] >> 16) < getSpriteValue(3, 7, 3))
                    groupY[i] = getSpriteValue(3, 7, 3) << 16;
                // The same floor from getSpriteValue(3, 7, 3) is applied to end Y, which is a
                // plain integer and needs no shift.
                if (groupCenterY[i] < getSpriteValue(3, 7, 3))
                    groupCenterY[i] = getSpriteValue(3, 7, 3);
                // Build the group's path as a sequence of straight and corner segments.
                int k = i;
                sprites[62].setFrame(1);
                // distX and distY are absolute start-to-end differences in whole pixels. They size
                // the route array and are consumed by the segment loops below.
                int distX = ((groupX[k] >> 16) - groupCenterX[k] < 0) ? -((groupX[k] >> 16) - groupCenterX[k]) : ((groupX[k] >> 16) - groupCenterX[k]);
                int distY = ((groupY[k] >> 16) - groupCenterY[k] < 0) ? -((groupY[k] >> 16) - groupCenterY[k]) : ((groupY[k] >> 16) - groupCenterY[k]);
                int dist = (distX + distY) / 100;
                // The route gets dist + 21 entries. Example: distX = 200 and distY = 100 give dist
                // = 3, n = 23 and 24 entries.
                int n = dist + 20;
                groupFrames[k] = new byte[1 + n];
                pathLength[k] = 0;
                boolean pathDetermined = false;
                // Path type 0 applies when start and end share a row above the floor. Every entry
                // gets the same horizontal code, so pathLength becomes (1 + n) * 65536.
                if ((groupY[k] >> 16) == groupCenterY[k] && (groupY[k] >> 16) > getSpriteValue(3, 7, 3)) {
                    pathType[k] = 0;
                    int type = groupCenterX[k] > (groupX[k] >> 16) ? 0 : 2;
                    for (int j = 0; j < 1 + n; j++) {
                        groupFrames[k][j] = (byte) type;
                        pathLength[k] += 65536;
                    }
                    pathDetermined = true;
                } else if ((((groupY[k] >> 16) == getSpriteValue(3, 7, 3)) && (groupCenterY[k] != getSpriteValue(3, 7, 3))) || ((groupCenterY[k] == getSpriteValue(3, 7, 3)) && (groupY[k] >> 16) != getSpriteValue(3, 7, 3))) {
                    pathType[k] = 1;
                    int i2 = 0;
                    // When the start is off the floor, the route steps horizontally while more
                    // than 165 remains, turns with corner 10 or 7, then fills the rest with
                    // vertical code 3.
                    if ((groupY[k] >> 16) != getSpriteValue(3, 7, 3)) {
                        int type = groupCenterX[k] > (groupX[k] >> 16) ? 0 : 2;
                        while (distX > 165) {
                            groupFrames[k][i2] = (byte) type;
                            distX -= 110;
                            pathLength[k] += 65536;
                            i2++;
                        }
                        type = groupCenterX[k] > (groupX[k] >> 16) ? 10 : 7;
                        groupFrames[k][i2] = (byte) type;
                        pathLength[k] += isSpecialTile(type, k) ? 41177 : 88531;
                        i2++;
                        while (i2 < 1 + n) {
                            groupFrames[k][i2] = 3;
                            pathLength[k] += 65536;
                            i2++;
                        }
                    } else {
                        // When the start is on the floor, the route steps vertically with code 1,
                        // turns with corner 4 or 11, then fills the rest horizontally toward the
                        // end.
                        int type;
                        while (distY > 165) {
                            groupFrames[k][i2] = 1;
                            distY -= 110;
                            pathLength[k] += 65536;
                            i2++;
                        }
                        if (groupCenterX[k] > (groupX[k] >> 16)) {
                            type = 4;
                            groupFrames[k][i2] = (byte) type;
                            pathLength[k] += isSpecialTile(type, k) ? 41177 : 88531;
                            i2++;
                            type = 0;
                        } else {
                            type = 11;
                            groupFrames[k][i2] = (byte) type;
                            pathLength[k] += isSpecialTile(type, k) ? 41177 : 88531;
                            i2++;
                            type = 2;
                        }
                        while (i2 < 1 + n) {
                            groupFrames[k][i2] = (byte) type;
                            pathLength[k] += 65536;
                            i2++;
                        }
                    }
                    pathDetermined = true;
                } else if (((groupY[k] >> 16) == groupCenterY[k]) && ((groupY[k] >> 16) == getSpriteValue(3, 7, 3))) {
                    pathType[k] = 2;
                    groupFrames[k] = new byte[6];
                    int i2 = 0;
                    groupFrames[k][i2] = 1;
                    pathLength[k] += 65536;
                    i2++;
                    int type = groupCenterX[k] > (groupX[k] >> 16) ? 9 : 6;
                    groupFrames[k][i2] = (byte) type;
                    pathLength[k] += isSpecialTile(type, k) ? 41177 : 88531;
                    i2++;
                    type = groupCenterX[k] > (groupX[k] >> 16) ? 0 : 2;
                    groupFrames[k][i2] = (byte) type;
                    pathLength[k] += 65536;
                    i2++;
                    groupFrames[k][i2] = (byte) type;
                    pathLength[k] += 65536;
                    i2++;
                    type = groupCenterX[k] > (groupX[k] >> 16) ? 10 : 7;
                    groupFrames[k][i2] = (byte) type;
                    pathLength[k] += isSpecialTile(type, k) ? 41177 : 88531;
                    i2++;
                    groupFrames[k][i2] = 3;
                    pathLength[k] += 65536;
                    i2++;
                    pathDetermined = true;
                } else if ((groupX[k] >> 16) != groupCenterX[k]) {
                    pathType[k] = 4;
                    int i2 = 0;
                    int type = groupCenterX[k] > (groupX[k] >> 16) ? 0 : 2;
                    int type2 = 0;
                    // The first corner depends on horizontal direction and on whether the end has
                    // a larger Y than the start.
                    if (type == 0)
                        type2 = groupCenterY[k] > (groupY[k] >> 16) ? 5 : 10;
                    else
                        type2 = groupCenterY[k] > (groupY[k] >> 16) ? 8 : 7;
                    // Horizontal steps continue only while distX exceeds two thirds of
                    // screenWidth. Each straight step consumes 110 of distance in its axis, and
                    // each corner consumes 55 in each axis it turns through.
                    while ((distX > 2 * screenWidth / 3) && (i2 < 1 + n)) {
                        groupFrames[k][i2] = (byte) type;
                        distX -= 110;
                        pathLength[k] += 65536;
                        i2++;
                    }
                    groupFrames[k][i2] = (byte) type2;
                    distX -= 55;
                    distY -= 55;
                    pathLength[k] += isSpecialTile(type2, k) ? 41177 : 88531;
                    i2++;
                    // Code 1 is used when the end has the larger Y, and 3 otherwise.
                    while ((distY > 55) && (i2 < 1 + n)) {
                        type2 = groupCenterY[k] > (groupY[k] >> 16) ? 1 : 3;
                        groupFrames[k][i2] = (byte) type2;
                        distY -= 110;
                        pathLength[k] += 65536;
                        i2++;
                    }
                    int type3;
                    if (type == 0)
                        type3 = groupCenterY[k] > (groupY[k] >> 16) ? 9 : 4;
                    else
                        type3 = groupCenterY[k] > (groupY[k] >> 16) ? 6 : 11;
                    groupFrames[k][i2] = (byte) type3;
                    distX -= 55;
                    pathLength[k] += isSpecialTile(type3, k) ? 41177 : 88531;
                    i2++;
                    // Horizontal distance left after the second corner is used up here. Entries
                    // never written keep their default code 0.
                    while ((distX > 0) && (i2 < 1 + n)) {
                        groupFrames[k][i2] = (byte) type;
                        distX -= 110;
                        pathLength[k] += 65536;
                        i2++;
                    }
                    pathDetermined = true;
                }
                // Path type 3 is the fallback: a fixed eight-entry route whose directions depend
                // only on whether end X is 0 and whether the end lies below the start. It runs one
                // horizontal step, a corner, two vertical steps, a corner, then three horizontal
                // steps in the opposite direction.
                if (!pathDetermined) {
                    groupFrames[k] = new byte[8];
                    pathType[k] = 3;
                    pathLength[k] = 0;

                    int i2 = 0;
                    final int type = (groupCenterX[k] == 0) ? 0 : 2;
                    groupFrames[k][i2] = (byte) type;
                    pathLength[k] += 65536;
                    i2++;
                    final int type2 = (groupCenterY[k] > (groupY[k] >> 16)) ? ((groupCenterX[k] == 0) ? 5 : 8) : ((groupCenterX[k] == 0) ? 10 : 7);
                    groupFrames[k][i2] = (byte) type2;
                    pathLength[k] += isSpecialTile(type2, k) ? 41177 : 88531;
                    i2++;

                    final int type3 = (groupCenterY[k] > (groupY[k] >> 16)) ? 1 : 3;
                    groupFrames[k][i2] = (byte) type3;
                    pathLength[k] += 65536;
                    i2++;
                    groupFrames[k][i2] = (byte) type3;
                    pathLength[k] += 65536;
                    i2++;

                    final int type4 = (groupCenterY[k] > (groupY[k] >> 16)) ? ((groupCenterX[k] == 0) ? 6 : 9) : ((groupCenterX[k] == 0) ? 11 : 4);
                    groupFrames[k][i2] = (byte) type4;
                    pathLength[k] += isSpecialTile(type4, k) ? 41177 : 88531;
                    i2++;

                    final int type5 = (groupCenterX[k] == 0) ? 2 : 0;
                    groupFrames[k][i2] = (byte) type5;
                    pathLength[k] += 65536;
                    i2++;
                    groupFrames[k][i2] = (byte) type5;
                    pathLength[k] += 65536;
                    i2++;
                    groupFrames[k][i2] = (byte) type5;
                    pathLength[k] += 65536;
                    i2++;

                }
                // Measure the horizontal and vertical extent of the path.
                int speedX = 0;
                // Straight codes add 110 to one axis, and every other code adds 55 to both.
                // Example: codes {0, 0, 10, 3} give speedX = 275 and speedY = 165.
                int speedY = 0;
                for (int i2 = 0; i2 < groupFrames[k].length; i2++) {
                    if (groupFrames[k][i2] == 0 || groupFrames[k][i2] == 2) {
                        speedX += 110;
                    } else if (groupFrames[k][i2] == 3 || groupFrames[k][i2] == 1) {
                        speedY += 110;
                    } else {
                        speedX += 55;
                        speedY += 55;
                    }
                }
                // endX keeps the unadjusted end X so the Y branches below can tell whether start
                // and end shared a column.
                int endX = groupCenterX[k];
                // End X moves to start X plus the horizontal extent plus 9, in the route's
                // direction, clamped into 0..screenWidth. An end X equal to the start is left as
                // is.
                if ((groupCenterX[k] > (groupX[k] >> 16))) {
                    groupCenterX[k] = ((groupX[k] >> 16) + speedX + 9 > screenWidth) ? screenWidth : (groupX[k] >> 16) + speedX + 9;
                } else if ((groupCenterX[k] < (groupX[k] >> 16))) {
                    groupCenterX[k] = ((groupX[k] >> 16) - speedX - 9 < 0) ? 0 : (groupX[k] >> 16) - speedX - 9;
                }
                // End Y is only rewritten when it is off the floor and differs from start Y. Ends
                // above the start are clamped to the floor; ends below add the extent plus 4, or
                // the extent minus 9 when start and end shared X.
                if (groupCenterY[k] < (groupY[k] >> 16) && groupCenterY[k] != getSpriteValue(3, 7, 3)) {
                    groupCenterY[k] = ((groupY[k] >> 16) - speedY < getSpriteValue(3, 7, 3)) ? getSpriteValue(3, 7, 3) : (groupY[k] >> 16) - speedY;
                } else if (groupCenterY[k] != getSpriteValue(3, 7, 3) && groupCenterY[k] != (groupY[k] >> 16) && (groupX[k] >> 16) != endX) {
                    groupCenterY[k] = (groupY[k] >> 16) + speedY + 4;
                } else if (groupCenterY[k] != getSpriteValue(3, 7, 3) && groupCenterY[k] != (groupY[k] >> 16) && (groupX[k] >> 16) == endX) {
                    groupCenterY[k] = (groupY[k] >> 16) + speedY - 9;
                }
                // Determine the spacing between enemies in the group.
                int spacing = 0;
                // count becomes the number of 21845 steps, a third of 65536, taken until spacing
                // reaches pathLength - 21845. Example: pathLength 131072 gives count 6.
                int count = 0;
                while (spacing < (pathLength[k] - 21845)) {
                    spacing += 21845;
                    count++;
                }
                int period = count;
                // The stored unit count is halved, like the coordinates.
                groupedEnemies[i] = readInt(data) >> 1;
                for (int j = 0; j < groupedEnemies[i]; j++) {
                    // Spawn each unit of the group together with its two attached objects.
                    int offset = 0;
                    // Group 0 starts at unit 0; later groups start at the index segmentOffset
                    // returns.
                    if (i == 0) {
                        offset = 0;
                    } else {
                        offset = segmentOffset(i);
                    }
                    if (j < groupedEnemies[i]) {
                        // Each unit is reset through setActiveFlag and given two LevelObjects,
                        // each built from a type byte and an int of flag bits, with bit 22 always
                        // set. The second object also gets bit 4 and is attached with a last
                        // argument of -1 instead of 0.
                        setActiveFlag(j + offset, 25, -1, 0, 0, 0, 0);
                        LevelObject ene = LevelObject.create();
                        ene.type = readByte(data);
                        ene.flags |= readInt(data);
                        ene.flags |= 1 << 22;
                        addBubble(ene, j + offset, 0, 0);
                        LevelObject ene2 = LevelObject.create();
                        ene2.type = readByte(data);
                        ene2.flags |= readInt(data);
                        ene2.flags |= 1 << 22;
                        ene2.flags |= 1 << 4;
                        addBubble(ene2, j + offset, 0, -1);
                    } else {
                        setActiveFlag(j + offset, 25, -1, 0, 0, 0, 0);
                        units[j + offset].hidden = true;
                    }
                }

            }

            // Data following the last group record goes to LevelObject.loadLevelUnits, so this
            // call must come after every group has been read.
            LevelObject.loadLevelUnits(data);
        } catch (Exception e) {
        }

        // Assign the units to their groups and place them along the path.
        for (int i = 0; i < groupCount; i++) {
            groupSteps[i] = 0;
            spriteDead[i] = new int[groupedEnemies[i]];
            spriteIndex[i] = new int[groupedEnemies[i]];
            // minIndex sums the counts of earlier groups and maxIndex the counts through group i,
            // so group i owns units[minIndex .. maxIndex - 1]. Example: counts {3, 4} give group 1
            // the indices 3 to 6.
            int minIndex = 0;
            int maxIndex = groupedEnemies[0];
            for (int j = 0; j < i; j++) {
                minIndex += groupedEnemies[j];
                maxIndex += groupedEnemies[j + 1];
            }
            for (int j = minIndex; j < maxIndex; j++) {
                spriteIndex[i][j - minIndex] = j;
                units[j].pathIndex = 0;
                // Units start a third of a segment apart in 16.16 fixed point, so the third unit
                // of a group begins at 2 * 21845 = 43690.
                units[j].pathPosition = 21845 * (j - minIndex);
                units[j].stepTimer = 0;
                units[j].offsetX = 0;
                units[j].offsetY = 0;
                units[j].state = 0;
                units[j].animFrame = 0;
                units[j].group = i;
            }
            // advanceRoute runs only after every unit of the group holds its initial path
            // position.
            advanceRoute(i, false);
            // Set up the helper images shown for each group.
            int k = i;
            // The start marker is chosen by the first route code: codes 0, 2 and 1 pass 1, 2 and 3
            // as the fifth argument. Any other first code leaves slot k * 2 unset.
            if (groupFrames[k][0] == 0) {
                groupImages[k * 2] = Effect.create(sprites[62], 0, groupX[k] >> 16, groupY[k] >> 16, 1, 900, 20, 15);
            } else if (groupFrames[k][0] == 2) {
                groupImages[k * 2] = Effect.create(sprites[62], 0, groupX[k] >> 16, groupY[k] >> 16, 2, 900, 20, 15);
            } else if (groupFrames[k][0] == 1) {
                groupImages[k * 2] = Effect.create(sprites[62], 0, groupX[k] >> 16, groupY[k] >> 16, 3, 900, 20, 15);
            }
            // The end marker goes in slot k * 2 + 1 and follows the last route code. Horizontal
            // codes are mapped the opposite way from the start marker.
            if (groupFrames[k][groupFrames[k].length - 1] == 0) {
                groupImages[k * 2 + 1] = Effect.create(sprites[62], 0, groupCenterX[k], groupCenterY[k], 2, 900, 20, 15);
            } else if (groupFrames[k][groupFrames[k].length - 1] == 2) {
                groupImages[k * 2 + 1] = Effect.create(sprites[62], 0, groupCenterX[k], groupCenterY[k], 1, 900, 20, 15);
            } else if (groupFrames[k][groupFrames[k].length - 1] == 3) {
                final int diff = groupCenterX[k] - (groupX[k] >> 16);
                // When the last code is vertical, the marker is shifted 84 left if the end lies
                // right of the start, and 84 right otherwise. At level 5 with score 14 it gets an
                // extra 6.
                int xDisplacement = (diff > 0) ? -84 : 84;

                if ((currentLevel == 5) && (score == 14))
                    xDisplacement += 6;
                else if ((currentLevel == 6) && (score == 11)) {
                    // At level 6 with score 11 the marker moves 2 further. It is pulled back 8
                    // when the horizontal spread exceeds half of screenWidth plus 86, which is 286
                    // for a width of 400.
                    xDisplacement += 2;
                    if (diff > (screenWidth>>1) + 86) {
                        xDisplacement -= 8;
                    }
                }
                groupImages[k * 2 + 1] = Effect.create(sprites[62], 0, groupCenterX[k] + xDisplacement, groupCenterY[k], (diff > 0) ? 3 : 4, 900, 20, 15);
            }
        }
    }

}
