/*
 * GameWorld is a canvas whose game state is kept in static fields shared by static methods.
 * updateBoss runs once per frame and branches on bossType (0 to 3, or -1 for no boss). For each
 * type it steps a small state machine held in bossState or bossPhase, and it moves the panel, the
 * groups and the effect sprites with 16.16 fixed-point positions scaled by frameDelta. Phases
 * mostly change when a numbered message is taken with removeMessage, and the code answers with
 * pushMessage, so the order of messages drives each fight. deflectBubble tests a bubble against
 * the current frame of the boss panel. endBoss moves each boss type into its ending state, which
 * later updateBoss calls then play out.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so one fight's state lives here at a time, and the static methods below
 * read and write it without passing anything.
 */
public final class GameWorld extends Canvas implements KeyManager, Renderable, Updatable, Runnable {

    public static int score;
    public static int currentLevel;
    public static boolean[] flags;
    private static byte[] mapData;
    private static byte[] saveData2;
    /**
     * Positions in units, bubbles and the boss panel below are mostly 16.16 fixed point: the pixel
     * value sits in the upper 16 bits, so x >> 16 gives whole pixels and n << 16 builds a
     * position.
     */
    private static int[] cellIndex;
    private static boolean exitToMenuRequested;
    private static String statusText;
    private static boolean needsRedraw;
    private static Bubble playerSprite;
    private static boolean soundOn;
    private static boolean gameOver2;
    private static Image bufferImage;
    private static Graphics screenGraphics2;
    private static char[] charBuffer;
    private static int[] tileIds;
    private static byte[] itemLevel;
    private static boolean exitRequested;
    private static boolean actionPending;
    private static byte[] levelData4;
    private static int[] bubbleBunchIndex;
    private static int[] bunchCount;
    private static int[] bunchOffsets;
    private static boolean dialogCloseable;
    private static long startTime;
    private static long lastFrameTime;
    public static int gameState2;
    private static boolean musicPlaying;
    private static int[] angleTable;
    private static byte[] tileFlags;
    public static int screenId;
    public static int screenHeight2;
    private static boolean isSplashDone;
    private static int[][] bossParts;
    private static boolean isAutoPlay;
    private static boolean gameOver;
    private static boolean busy;
    public static final int[] colorTable;
    public static int[] clipRect;
    /**
     * collideI and collideJ name two units in units that overlap; -1 means no pair. The type 3
     * update uses a pair only when both are at least 0, then resets both to -1 so the push-apart
     * is applied once.
     */
    private static int collideI;
    private static int collideJ;
    static BubbleGroup[] units;
    public static int bossType;
    private static AnimSprite bossPanel;
    private static int bossState;
    private static int bossSheetIndex;
    private static AnimSprite bossBar;
    private static int activeActorIndex;
    private static int attackLimit;
    private static int attackChance;
    /**
     * bossTicks goes up by one for each message 28 that boss type 0 pushes and down by one for
     * each message 29 it takes back, so a new 28 is pushed only while it is below 1.
     */
    private static int bossTicks;
    private static int[][] attackOffsets;
    private static int[][] attackDamage;
    private static Bubble[][] bubbleGrid;
    /**
     * attackReady and attackStartTime are indexed by row of bubbleGrid: attackReady marks a row
     * seen with a gap, and attackStartTime stores the hintIndex value read when that gap was first
     * seen.
     */
    private static boolean[] attackReady;
    private static int[] attackStartTime;
    static BubbleGroup activeGroup;
    static int bossIndex;
    static final int centerY;
    private static AnimSprite bossGfx;
    private static int focusedEnemy;
    private static Bubble attackTile;
    static int[][] bossLayouts;
    private static boolean dirty3;
    private static int[][] animTable;
    /**
     * spawnX and spawnY are speeds in pixels per second, applied to type 3 units in phase 1 by
     * multiplying with the 8.8 frame time.
     */
    private static int spawnX;
    private static int spawnY;
    private static int respawnWait;
    private static int bossHpBarX;
    private static int bossHpBarY;
    private static int bossPhase;
    /**
     * bossRage and bossAttackIndex hold the boss panel's x and y in 16.16 while type 3 moves it in
     * phases 2, 3 and 5, so the fraction of a pixel carries over from frame to frame.
     */
    private static int bossRage;
    private static int bossAttackIndex;
    private static int lastEffect;
    private static boolean fireRequested;
    private static int hintIndex;
    private static int animBase;
    /**
     * shakeTimer counts shake frames for boss type 2: above 0 it jitters, at 0 the base offset is
     * held, and below 0 the background is not repositioned at all.
     */
    private static int shakeTimer;
    private static int delayFlag;
    private static int animY;
    private static int animBaseY;
    private static int animX1;
    private static int animBaseX;
    private static int animX;
    private static int animBaseX2;
    private static AnimSprite backgroundEffect;
    private static boolean gameOver4;
    private static int bossVariant;
    private static AnimSprite overlaySprite;
    public static SpriteSheet[] sprites;
    static int screenWidth = 400;
    private static Display display;
    /**
     * frameDelta is the frame's elapsed time; the updates divide it by 1000 to get seconds in 8.8
     * fixed point before multiplying it by a speed.
     */
    static int frameDelta;

    private static void updateBoss() {
        // With no boss selected there is nothing to step; endBoss and deflectBubble make the same
        // check.
        if (bossType == -1) {
            return;
        }
        switch (bossType) {
            case 3: {

                // In the first phase of boss type 3 on screen 9, one actor appears at once if
                // respawnWait is 0. After that, each time hintIndex reaches lastEffect another may
                // appear, provided respawnWait is under the limit read from sprite data, and the
                // next deadline moves bossHpBarX further on.
                if (bossPhase == 0 && screenId == 9) {
                    if (respawnWait == 0) {
                        spawnActor();
                    }
                    if (hintIndex != 0 && hintIndex >= lastEffect) {
                        short spawnLimit = getSpriteValue(75, 16, 5);
                        if (respawnWait < spawnLimit) {
                            spawnActor();
                        }
                        lastEffect += bossHpBarX;
                    }
                }

                // Only the first four units take part in the type 3 fight.
                for (int i = 0; i < 4; i++) {
                    BubbleGroup u = units[i];
                    if (u != null) {
                        switch (u.phase) {
                            case 1: {
                                // frameDelta / 1000 as 8.8 fixed point
                                int step = (int) (((long) (frameDelta << 8) << 8 << 1) / (1000 << 8) + 1L) >> 1;
                                // Worked example: frameDelta 50 gives 50 * 131072 / 256000 = 25 by
                                // integer division, then (25 + 1) >> 1 = 13, about 0.05 s in 8.8.
                                // With spawnX 40 the product 13 * 10240 = 133120, plus 128 and
                                // shifted right 8 gives 520, and shifted left 8 gives 133120 in
                                // 16.16, about 2.03 pixels this frame.
                                u.x += (int) ((long) step * (spawnX << 8) + 128 >> 8) << 8;
                                u.y += (int) ((long) step * (spawnY << 8) + 128 >> 8) << 8;
                                if ((collideI == i && collideJ >= 0) || (collideJ == i && collideI >= 0)) {
                                    BubbleGroup u1 = units[collideI];
                                    BubbleGroup u2 = units[collideJ];
                                    //find vector of correction
                                    if (u1 != null && u2 != null) {
                                        int ix, dx, dy;

                                        // dx and dy are in whole pixels from u1 to u2. The other
                                        // unit of the pair is moved a quarter of that vector, back
                                        // in 16.16, and the vector is negated when the current
                                        // unit is collideJ, so the other unit always moves away
                                        // from the current one.
                                        dx = (u2.x >> 16) - (u1.x >> 16);
                                        dy = (u2.y >> 16) - (u1.y >> 16);

                                        if (collideI == i) {
                                            ix = collideJ;
                                        } else {
                                            ix = collideI;
                                            dx = -dx;
                                            dy = -dy;
                                        }
                                        moveUnit(ix, 0, 0, dx >> 2 << 16, dy >> 2 << 16);
                                        collideI = -1;
                                        collideJ = -1;
                                    }
                                }
                                if (bossPhase == 1) {
                                    // The panel rides 28 pixels above the unit. Once the unit's x
                                    // lies strictly between a quarter of screenWidth and 50 pixels
                                    // short of the right edge (100 and 350 at width 400), the unit
                                    // and the boss both go to phase 2. The panel's current pixel
                                    // position is copied into the 16.16 accumulators so phase 2
                                    // continues from where it stands.
                                    AnimSprite.setPosition(bossPanel, u.x >> 16, (u.y >> 16) - 28);
                                    if (u.x >> 16 > screenWidth >> 2 && u.x >> 16 < screenWidth - 50) {
                                        u.phase = 2;
                                        bossPhase = 2;
                                        bossRage = bossPanel.x << 16;
                                        bossAttackIndex = bossPanel.y << 16;
                                        moveUnit(i, 0, 0, 4587520, 1310720);//70,20
                                    }
                                }
                                break;
                            }
                            case 2:
                                if (bossPhase < 3 && screenId <= 9) {
                                    // In phase 2 the unit keeps drifting vertically at bossHpBarY
                                    // pixels per second, but only until the boss reaches phase 3
                                    // and only on screens up to 9.
                                    int step = (int) (((long) (frameDelta << 8) << 8 << 1) / (1000 << 8) + 1L) >> 1;
                                    u.y += (int) ((long) step * (bossHpBarY << 8) + 128 >> 8) << 8;
                                }

                                // An unfilled unit is built once from animTable[i], which holds
                                // four ints per bubble: column, row, type and extra flags. The
                                // length shifted right by 2 is the bubble count. Then the core is
                                // flagged, the unit is disabled and the actor is reset, so later
                                // frames skip this block once filled is set.
                                if (!u.filled) {
                                    units[i].mode = 13;
                                    Bubble ls;
                                    for (int j = 0; j < animTable[i].length >> 2; j++) {
                                        ls = Bubble.obtain();
                                        int xx = animTable[i][(j << 2) + 0];
                                        int yy = animTable[i][(j << 2) + 1];
                                        ls.type = animTable[i][(j << 2) + 2];
                                        ls.flags |= animTable[i][(j << 2) + 3];

                                        addBubble(ls, i, xx, yy);

                                        ls.flags |= 0x400000;
                                        ls.reset();
                                        ls.refresh();

                                    }
                                    units[i].core.flags |= 4;
                                    units[i].enabled = false;
                                    resetActor(i);
                                }

                                break;
                            default:
                                break;
                        }
                    }
                }
                switch (bossPhase) {
                    case 0:
                    case 1:
                        break;
                    case 2: {
                        int step = (int) (((long) (frameDelta << 8) << 8 << 1) / (1000 << 8) + 1L) >> 1;
                        // 10240 and -15360 are 40 and -60 pixels per second in 8.8, so the panel
                        // flies right and up until it passes the top or goes more than 20 pixels
                        // past the right edge, then the boss returns to phase 0.
                        bossRage += (int) ((long) step * 10240 + 128 >> 8) << 8;
                        bossAttackIndex += (int) ((long) step * -15360 + 128 >> 8) << 8;
                        AnimSprite.setPosition(bossPanel, bossRage >> 16, bossAttackIndex >> 16);
                        if (bossPanel.y >= 0 && bossPanel.x <= screenWidth + 20) {
                            break;
                        }
                        bossPhase = 0;
                        break;
                    }
                    case 3: {
                        // The speed is proportional to the remaining distance to (120, 200), so
                        // the panel eases in and slows as it nears the target. Within 10 pixels on
                        // both axes it settles in phase 4 without snapping to the target.
                        int dx = (120 - bossPanel.x);
                        int dy = (200 - bossPanel.y);

                        int step = (int) (((long) (frameDelta << 8) << 8 << 1) / (1000 << 8) + 1L) >> 1;
                        bossRage += (int) ((long) step * (dx << 8) + 128 >> 8) << 8;
                        bossAttackIndex += (int) ((long) step * (dy << 8) + 128 >> 8) << 8;

                        AnimSprite.setPosition(bossPanel, bossRage >> 16, bossAttackIndex >> 16);

                        if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                            bossPhase = 4;
                        }
                        break;
                    }
                    case 5: {
                        // The speed works out to 2 * (y - 200), with at least 100 pixels per
                        // second, so the fall speeds up. At y 200 the clamp gives 100 px/s; at y
                        // 300 it is 200 px/s. Reaching y 342 ends the fall.
                        int diff = 342 - bossPanel.y;
                        diff -= 142;
                        diff *= -2;
                        if (diff < 100) {
                            diff = 100;
                        }

                        int step = (int) (((long) (frameDelta << 8) << 8 << 1) / (1000 << 8) + 1L) >> 1;
                        bossAttackIndex += (int) ((long) step * (diff << 8) + 128 >> 8) << 8;
                        AnimSprite.setPosition(bossPanel, bossRage >> 16, bossAttackIndex >> 16);
                        if (bossPanel.y >= 342) {
                            bossPhase = 4;
                            pushMessage(69);
                            SpriteSheet lg = sprites[30];
                            int frame;
                            // The effect frame depends on the level: level 3 uses frame 2, level 4
                            // frame 1, and every other level frame 0. The same mapping appears
                            // twice in the type 2 branch.
                            switch (currentLevel) {
                                case 3:
                                    frame = 2;
                                    break;
                                case 4:
                                    frame = 1;
                                    break;
                                default:
                                    frame = 0;
                                    break;
                            }
                            AnimSprite.spawnEffect(lg, frame, screenWidth >> 1, centerY, 1, 100, 10, 10);
                        }
                        break;
                    }
                    case 4:
                        //boss defeated
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2: {
                // Message 68 moves boss type 2 into its state 1001 from any state; the other boss
                // types do the same with their own state setters.
                if (removeMessage(68)) {
                    setBossState(1001);
                }
                if (shakeTimer >= 0) {
                    // While shakeTimer counts down, the offset swings by plus delayFlag on even
                    // counts and minus on odd counts. For example, animBase 4 and delayFlag 3 give
                    // 7, 1, 7, 1 … until the count reaches 0 and the plain base 4 is used. All
                    // three anim positions and both background sprites shift by the same amount.
                    int adjust = animBase;
                    if (shakeTimer > 0) {
                        adjust += ((shakeTimer & 1) == 0 ? delayFlag : -delayFlag);
                        shakeTimer--;
                    }
                    animX = animBaseX2 + adjust;
                    animY = animBaseY + adjust;
                    animX1 = animBaseX + adjust;
                    AnimSprite.setPosition(backgroundEffect, 0, adjust - screenHeight2);
                    AnimSprite.setPosition(overlaySprite, 0, adjust - screenHeight2);
                }
                switch (bossState) {
                    case 0:

                        // State 0 keeps the focused group disabled and waits for message 98 before
                        // letting it move. Meanwhile the gfx follows the group 9 pixels above it,
                        // and the panel and the attack tile follow the shake offset.
                        if (removeMessage(98)) {
                            units[focusedEnemy].enabled = true;
                            setBossState(2);
                        }

                        // dirty3 is raised when a released bubble of type 52 is found below, so
                        // message 85 is sent on the next frame in state 0.
                        if (dirty3) {
                            dirty3 = false;
                            pushMessage(85);
                        }

                        AnimSprite.setPosition(bossGfx, units[focusedEnemy].x >> 16, (units[focusedEnemy].y >> 16) - 9);
                        AnimSprite.setPosition(bossPanel, 0, 297 + animBase - screenHeight2);
                        if (attackTile != null) {
                            attackTile.posY = (centerY - 85 + animBase - screenHeight2) << 16; //instant sync
                        }

                        break;

                    case 2:
                        AnimSprite.setPosition(bossGfx, units[focusedEnemy].x >> 16, (units[focusedEnemy].y >> 16) - 9);

                        // group left the top of the screen: release it and rebuild from a random layout
                        if (units[focusedEnemy].y < -16187392 && !gameOver4) {
                            int previous = focusedEnemy;
                            for (int i = 0; i < Bubble.count; i++) {
                                Bubble ls;
                                if ((ls = Bubble.active[i]) != null && (ls.flags & 0x2000000) == 0) {
                                    if (ls.type == 52) {
                                        dirty3 = true;
                                    }
                                    ls.flags |= 0x10000;
                                }
                            }
                            clearGroup(previous, true);
                            int group = focusedEnemy;
                            // Each new layout in bossLayouts uses the same four-int records as
                            // animTable. The group gets a random x position twice, before and
                            // after the bubbles are added, and the second position is the one that
                            // remains.
                            int layout = randomInRange(0, bossLayouts.length);
                            setGroupPosition(group, randomInRange(50, 175) << 16, -16187392);
                            for (int i = 0; i < bossLayouts[layout].length >> 2; i++) {
                                Bubble ls = Bubble.obtain();
                                int xx = bossLayouts[layout][i << 2];
                                int yy = bossLayouts[layout][(i << 2) + 1];
                                ls.type = bossLayouts[layout][(i << 2) + 2];
                                ls.flags |= bossLayouts[layout][(i << 2) + 3];
                                addBubble(ls, group, xx, yy);
                                ls.flags |= 0x400000;
                                ls.reset();
                                ls.refresh();
                            }
                            units[group].mode = 21;
                            units[group].core.type = 39;
                            units[group].core.flags |= 4;
                            units[group].enabled = false;
                            setGroupPosition(group, randomInRange(50, 175) << 16, -16187392);
                            if (bossVariant == 0 || bossVariant == 2 || bossVariant == 3) {
                                attackTile = Bubble.obtain();
                                attackTile.type = 39;
                                // 11796480 is 180 pixels in 16.16. The tile's y is set 65 pixels
                                // above centerY; state 0 then keeps it 85 pixels above centerY
                                // plus the shake offset.
                                attackTile.posX = 11796480;
                                attackTile.posY = centerY - 65 << 16;
                                attackTile.groupIndex = -2;
                            }
                            pushMessage(41);
                            setBossState(0);
                        }

                        // A message 98 that arrives while the group is already free is consumed
                        // here, so it cannot release the next group early.
                        removeMessage(98);

                        break;
                    case 1000:
                        removeMessage(69);
                        AnimSprite.setPosition(bossGfx, units[focusedEnemy].x >> 16, (units[focusedEnemy].y >> 16) - 9);
                        break;
                    case 1001: {
                        // In state 1001 the gfx moves up 9 pixels every frame from wherever it is.
                        // Message 70 starts two level-coloured effects, at x 180 and at x 0, and
                        // the first one gets an extra argument of 70.
                        int aq = AnimSprite.getX(bossGfx);
                        int ar = AnimSprite.getY(bossGfx);
                        AnimSprite.setPosition(bossGfx, aq, ar - 9);

                        if (removeMessage(70)) {

                            SpriteSheet lg = sprites[30];
                            int frame;
                            switch (currentLevel) {
                                case 3:
                                    frame = 2;
                                    break;
                                case 4:
                                    frame = 1;
                                    break;
                                default:
                                    frame = 0;
                                    break;
                            }
                            AnimSprite.spawnEffect(lg, frame, 180, centerY, 1, 100, 10, 10, 70);

                            SpriteSheet lg2 = sprites[30];
                            switch (currentLevel) {
                                case 3:
                                    frame = 2;
                                    break;
                                case 4:
                                    frame = 1;
                                    break;
                                default:
                                    frame = 0;
                                    break;
                            }
                            AnimSprite.spawnEffect(lg2, frame, 0, centerY, 1, 100, 10, 10);

                        }
                        AnimSprite.setPosition(bossPanel, 0, 297 + animBase - screenHeight2);

                        break;
                    }
                    case 1002:
                        removeMessage(69);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1: {
                if (removeMessage(68)) {
                    setPlayerState(1001);
                }
                switch (bossState) {
                    case 0: {

                        // The group scrolls only on screen 9, and only on frames when nothing
                        // touched it. The flag is cleared right after, so a touch holds the group
                        // for one frame.
                        if (!activeGroup.touched && !gameOver4 && screenId == 9) {
                            short time = getSpriteValue(75, 9 + getSlotState(), 5);
                            // The rounding collapses to time * 16 exactly, and << 6 makes that
                            // time * 1024 in 16.16. For example, time 64 moves the group 1 pixel
                            // per frame, whatever frameDelta is.
                            int scrollSpeed = (int) (((long) (time << 8) << 8 << 1) / 4096 + 1L) >> 1;
                            activeGroup.y += scrollSpeed << 6;
                        }
                        activeGroup.touched = false;

                        for (int i = 0; i < 6; i++) {
                            boolean hasGap = false;
                            for (int j = 0; j < 6; j++) {
                                // A row has a gap when any of its six slots holds a bubble that no
                                // longer belongs to the boss group.
                                if (bubbleGrid[i][j].groupIndex < 0 || bubbleGrid[i][j].groupIndex != bossIndex) {
                                    hasGap = true;
                                    break;
                                }
                            }
                            if (hasGap) {
                                // The first frame with a gap records hintIndex. The refill runs
                                // on each frame once the elapsed count reaches the delay from
                                // sprite data, and a row with no gap clears its ready flag
                                // so timing starts again.
                                if (!attackReady[i]) {
                                    attackReady[i] = true;
                                    attackStartTime[i] = hintIndex;
                                } else {
                                    int elapsedTime = hintIndex - attackStartTime[i];
                                    short delay = getSpriteValue(75, 11 + getSlotState(), 5);
                                    if (elapsedTime >= delay) {
                                        //now grab tiles up to next empty slot
                                        for (int j = 0; j < 6; j++) {
                                            if (bubbleGrid[i][j] == null || bubbleGrid[i][j].groupIndex == -1 || bubbleGrid[i][j].groupIndex != bossIndex
                                                    || bubbleGrid[i][j].col != attackOffsets[i][j * 2]
                                                    || bubbleGrid[i][j].row != attackOffsets[i][j * 2 + 1]
                                                    ) {
                                                // target i,j on the hex grid (16.16 fixed point)
                                                int targetX, targetY;
                                                int offsetX = attackOffsets[i][j * 2];
                                                int offsetY = attackOffsets[i][j * 2 + 1];
                                                BubbleGroup u = units[bossIndex];
                                                // The hex layout puts a column 19 pixels apart
                                                // (1245184 = 19 << 16) and offsets each row by 9.5
                                                // pixels sideways and 17 pixels upward. For example,
                                                // column 2 and row 1 sit 47.5 pixels right of and 17
                                                // pixels above the group origin, truncated to pixels
                                                // here.
                                                targetX = u.x + offsetX * 1245184 + offsetY * 622592 >> 16;
                                                targetY = u.y + 0 + offsetY * -1114112 >> 16;

                                                boolean valid = true;
                                                BubbleGroup other;
                                                // Other groups are first tested on their bounds
                                                // widened by 18 pixels. Only then is each of their
                                                // bubbles tested as an 18 by 18 box against the
                                                // target's own 18 by 18 box.
                                                for (int k = 0; k < 80; k++) {
                                                    if ((other = units[k]).size > 0 && other != u) {
                                                        int x1, x2, y1, y2;
                                                        x1 = (other.minX + other.x) >> 16;
                                                        x2 = (other.maxX + other.x) >> 16;
                                                        y1 = (other.minY + other.y) >> 16;
                                                        y2 = (other.maxY + other.y) >> 16;

                                                        if (targetX >= x1 - 18 && targetX <= x2 + 18 && targetY >= y1 - 18 && targetY <= y2 + 18) {
                                                            //test against each sprite.
                                                            for (int b = 0; b < other.size; b++) {
                                                                Bubble activeS = other.bubbles[b];

                                                                x1 = activeS.x - 9;
                                                                x2 = activeS.x + 9;
                                                                y1 = activeS.y - 9;
                                                                y2 = activeS.y + 9;
                                                                if (targetX + 9 >= x1 && targetX - 9 <= x2 && targetY + 9 >= y1 && targetY - 9 <= y2) {
                                                                    valid = false;
                                                                    break;

                                                                }
                                                            }
                                                        }
                                                    }

                                                    if (!valid) {
                                                        break; //don't keep testing if no good
                                                    }
                                                }
                                                // A blocked slot stops the refill of this row at
                                                // that slot, and the later slots stay empty until
                                                // another refill.
                                                if (!valid) {
                                                    break;
                                                }
                                                //should be good to place here
                                                Bubble ls = Bubble.obtain();

                                                // The value from sprite data is a percentage chance
                                                // that the new bubble is type 40 instead of the
                                                // row's usual attackDamage type.
                                                short critChance = getSpriteValue(75, 7 + getSlotState(), 5);
                                                if (randomInRange(0, 100) < critChance) {
                                                    ls.type = 40;
                                                } else {
                                                    ls.type = attackDamage[i][j];
                                                }
                                                ls.baseType = 39;
                                                ls.setState(0);
                                                bubbleGrid[i][j] = ls;
                                                addBubble(ls, bossIndex, attackOffsets[i][j * 2], attackOffsets[i][j * 2 + 1]);
                                            }
                                        }
                                    }
                                }
                            } else {
                                attackReady[i] = false;
                            }
                        }

                        Bubble ls = null;
                        boolean found = false;
                        //position in front of first partition sighted
                        for (int i = 0; i < Bubble.count; i++) {
                            if (((ls = Bubble.active[i]).statusFlags & 0x10) != 0) {
                                found = true;
                                break;
                            }
                        }
                        int dir = AnimSprite.getAnimation(bossPanel); //1,2 = south,north,0=neutral
                        // The panel turns toward the first flagged bubble once it lies more than
                        // half the sprite's width to either side. Inside that band it keeps its
                        // current animation, and with no flagged bubble it goes back to animation
                        // 0.
                        int limit = sprites[bossSheetIndex].getWidth(0) >> 1;
                        if (found && ls.x < AnimSprite.getX(bossPanel) - limit && dir != 1) {
                            AnimSprite.setAnimation(bossPanel, 1, 20);
                        } else if (found && ls.x >= AnimSprite.getX(bossPanel) + limit && dir != 2) {
                            AnimSprite.setAnimation(bossPanel, 2, 20);
                        } else if (!found && dir != 0) {
                            AnimSprite.setAnimation(bossPanel, 0, 20);
                        }

                        break;
                    }
                    case 1000:
                        // In state 1000, message 69 returns the player fight to state 0. In state
                        // 1002 the message is only consumed.
                        if (removeMessage(69)) {
                            setPlayerState(0);
                        }
                        break;
                    case 1001:
                        break;
                    case 1002:
                        removeMessage(69);
                        break;
                    default:
                        break;
                }

                break;
            }
            case 0: {
                if (removeMessage(68)) {
                    setMenuState(1001);
                }
                // Message 29 gives back one outstanding shot, so bossTicks drops and the next
                // message 28 can be pushed.
                if (removeMessage(29)) {
                    bossTicks--;
                }

                switch (bossState) {
                    case 0:
                        //follow elevator with panel
                        AnimSprite.setPosition(bossBar, units[activeActorIndex].x >> 16, (units[activeActorIndex].y >> 16) - 28);
                        AnimSprite.setPosition(bossPanel, units[activeActorIndex].x >> 16, (units[activeActorIndex].y >> 16) - 28);

                        // A shot is allowed only while fewer than attackLimit bubbles are active
                        // and no shot is outstanding. attackChance is the percentage chance that
                        // the shot also raises fireRequested.
                        if (Bubble.count < attackLimit) {
                            if (bossTicks < 1) {
                                if (randomInRange(0, 100) < attackChance) {
                                    fireRequested = true;
                                }
                                pushMessage(28);
                                bossTicks++;
                            }
                        }
                        break;
                    case 1000:
                        if (removeMessage(69)) {
                            setMenuState(0);
                        }
                        break;
                    case 1001:
                        break;
                    case 1002:
                        if (removeMessage(69)) {
                            setMenuState(0);
                        }
                        break;
                    default:
                        break;
                }

                break;
            }
            default: {
                String header = "*****************************************";
                String message = "No boss type selected for Boss_Update";
                String footer = "*****************************************";
                break;
            }
        }
    }

    public static final void deflectBubble(Bubble lsq) {
        // Only boss types other than 1, 2 and 3 deflect, and never while the boss is in state
        // 1001.
        if (bossType == -1 || bossState == 1001 || bossType == 1 || bossType == 2 || bossType == 3) {
            return;
        }
        Animation anim = bossPanel.animation;

        // The current animation frame's rectangle is written into clipRect relative to the sprite,
        // then moved to screen space by adding the panel's position. clipRect is shared, so its
        // contents are overwritten on each call.
        anim.sheet
                .getFrameRect(anim.animIndex, anim.frame, 0, clipRect, 0, true);

        clipRect[0] += AnimSprite.getX(bossPanel);
        clipRect[1] += AnimSprite.getY(bossPanel);

        if (lsq.intersects(clipRect[0], clipRect[1], clipRect[2], clipRect[3])) {
            //deflect it

            lsq.groupIndex = -2;

            // The bubble is detached with group index -2, its horizontal speed is halved and
            // reversed, and its vertical speed is dropped. The shift rounds toward minus infinity,
            // so 6 << 16 becomes -(3 << 16), while a raw -3 would become 2.
            lsq.velX >>= 1;
            lsq.velX = -lsq.velX;
            lsq.velY = 0;

            lsq.flags |= 0x80000;
        }
    }

    private static void endBoss() {
        // State 1000 marks an ending that has already started for types 0 to 2, so repeated calls
        // do nothing.
        if (bossType == -1 || bossState == 1000) {
            return;
        }
        switch (bossType) {
            case 0:
                setMenuState(1000);
                return;
            case 1:
                setPlayerState(1000);
                return;
            case 2:
                setBossState(1000);
                return;

            case 3:
                // Boss type 3 has no state setter. It switches the panel's animation, sends
                // message 50, and sets phase 5, which updateBoss plays out as the fall to y 342
                // that ends in phase 4.
                AnimSprite.setAnimation(bossPanel, 13, 20);
                pushMessage(50);
                bossPhase = 5;//send up
                break;
            default:
                break;
        }

    }
}
