/*
 * Keeps groups of bubble units ("bunches", one LevelObject per slot of units) in step as bubbles
 * attach, detach, pop or split. addBubble places a bubble at a map offset inside a bunch, links it
 * to its six possible neighbours through the squad arrays and builds the bunch's effects the first
 * time. removeBubble, popBubble, popBunch and dropBunch take bubbles out, pass root status on,
 * score the popped ones and tear down empty bunches. relocateRootBubble moves a cut-off part into
 * a free slot as a new bunch. All state is static and shared, so the reachability marks from
 * countReachable must be read before the next walk clears them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
    private static int[] lookupTable;
    private static boolean active;
    private static boolean running;
    public static int score;
    public static boolean[] flags;
    private static byte[] resourceData;
    private static byte[] extraData;
    private static boolean enabled;
    private static int[] intBuffer;
    private static String currentText;
    private static int[] indexTable;
    private static boolean ready;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Graphics screenGraphics;
    private static char[] charBuffer;
    private static byte[] byteTable;
    private static byte[] levelData;
    private static byte[] mapData;
    private static byte[] tileData;
    private static int[] coordinateTable;
    private static int[] offsetTable;
    private static boolean[] unlocked;
    private static int[] counterTable;
    private static long lastTime;
    public static int selection;
    private static Effect panelEffect;
    public static int gameState2;
    private static int[] valueTable;
    private static byte[] itemData;
    private static byte[] unitData;
    private static byte[] paletteData;
    private static byte[] layerData;
    private static short[] shortTable;
    public static boolean gameWon;
    public static boolean gameOver5;
    public static boolean dirty5;
    private static int missCount;
    private static int hitCounter;
    private static int bonusPoints2;
    private static int kills;
    public static int screenId;
    public static int bunchTop;
    private static boolean waveShown;
    private static short[][][] frameTable;
    private static String statusText;
    private static int[][] gridTable;
    private static boolean optionEnabled;
    private static int comboLevel;
    private static int comboIndex;
    private static boolean comboActive;
    private static short bonusValue;
    static short cfgA;
    static short[] costTable;
    private static int bubbleTotal;
    public static int activeIndex;
    private static int bunchColorBase;
    private static boolean bunchFinished;
    /**
     * Indexed by the bunch number that bubbles keep in mapIndex; computeBunchBounds and the
     * free-slot search walk slots 0 to 79, so at least 80 entries must exist.
     */
    static LevelObject[] units;
    private static Effect dynamicBubbleEffect;
    private static Unit[][] unitsPool;
    static int[][] cellTable;
    private static int frameTick;
    private static Unit activeSprite;
    private static int bunchSpacing;
    private static boolean canSave;
    public static SpriteSheet[] sprites;

    public static final void addBubble(Unit ball, int mapIndexn, int mapXn, int mapYn)
    {

        // A negative index means the bubble is not being put in any bunch, so nothing is changed.
        if( ball == null || mapIndexn < 0 )
        {
            String message = "Cannot add bubble to bunch.";
            return;
        }
        // Bit 0x10 in extraFlags ties this ball to activeSprite; attaching it clears both.
        if( (ball.extraFlags & 0x10) != 0 )
        {
            ball.extraFlags &= ~0x10;
            activeSprite = null;
        }

        Unit other;
        // If the target cell is taken, the ball goes into the first empty neighbour slot (0 to 5)
        // of the occupant, offset by that slot's dx/dy. If all six are full, the ball gets bit
        // 0x10000 and is never added.
        if( (other = findCellAt( mapIndexn, mapXn, mapYn)) != null )
        {
            String message = "OCCUPIED BUBBLE POSITION DETECTED";
            boolean OKMapping = false;
            for( int i = 0; i < 6; i++ )
            {
                if( other.squad[i] == null )
                {
                    mapXn += Unit.offsetDX[i];
                    mapYn += Unit.offsetDY[i];
                    String note = "  found free neighbor (workaround)";
                    OKMapping = true;
                    break;
                }
            }
            if( !OKMapping )
            {
                String note = "  kill bubble (sad workaround)";
                ball.flags |= 0x10000;
                return;
            }
        }

        bubbleTotal++;
        LevelObject curBunch = units[mapIndexn];

        // For kind 25 on row -1 or 0, a side insert at mapX ±1 moves into the next or previous
        // segment instead. Which direction counts as forward depends on routeLeadsOut. Past either
        // end it wraps: for example, from the first segment with mapX 1 and an outward route, it
        // jumps to lastSegmentOf and resets mapX to 0.
        if( curBunch.kind == 25 && (mapYn == -1 || mapYn == 0) )
        {      // left/right insert
            ball.flags |= 0x400000;
            if( mapXn == 1 && routeLeadsOut(units[mapIndexn].side) ||
                    mapXn == -1 && !routeLeadsOut(units[mapIndexn].side))
            {
                if( mapIndexn == firstSegmentOf(mapIndexn) )
                {
                    mapIndexn = lastSegmentOf(mapIndexn);
                }
                else
                {
                    mapIndexn--;
                }
                mapXn = 0;
                curBunch = units[mapIndexn];
                units[mapIndexn].kind = 25;
            }
            else if( mapXn == -1 && routeLeadsOut(units[mapIndexn].side) ||
                    mapXn == 1 && !routeLeadsOut(units[mapIndexn].side))
            {
                if( mapIndexn == lastSegmentOf(mapIndexn) )
                {
                    mapIndexn = firstSegmentOf(mapIndexn);
                }
                else
                {
                    mapIndexn++;
                }
                mapXn = 0;
                curBunch = units[mapIndexn];
                units[mapIndexn].kind = 25;
            }
            // On kind 25, row -1 inserts count as effect-bearing bubbles (bit 0x10), like the
            // matching case for kind 19 below.
            if( mapYn == -1 )
                ball.flags |= 0x10;
        }
        else if( curBunch.kind == 19 && (ball.flags & 0x4000) == 0 && Unit.isDirection(mapXn, mapYn) )
        {
            ball.flags |= 0x10;
        }
        else if( curBunch.kind == 20 )
        {
            setGridTile(mapXn, mapYn, ball, false);
        }

        // Both counters grow even when the bubble is later moved to another bunch, since this runs
        // before any split.
        curBunch.ageCounter++;
        curBunch.frameCounter++;

        // the first bubble of a bunch creates the bunch's visuals
        if( !curBunch.started )
        {
            curBunch.started = true;
            if( curBunch.kind == 0 ) {
                curBunch.effectTile = curBunch.effectTile > 0 ? curBunch.effectTile : spawnDelay();
                curBunch.mainEffect = Effect.createEffect(sprites[curBunch.effectTile], bunchColorBase,
                        curBunch.posX16 >> 16,
                        curBunch.posY16 >> 16,
                        curBunch.tint, 600, 20, 15);
                // In these game states the new kind-0 effect is created but hidden.
                if( gameState2 == 3 || gameState2 == 10 || gameState2 == 10 ) {
                    Effect.setEffectVisible(curBunch.mainEffect, false);
                }
            } else if( curBunch.kind == 1 ) {
                // Kind 1 gets a second, corner effect on the bunchTop line; its frame is 0 or 1
                // depending on whether this index lies before splitIndex.
                curBunch.cornerEffect = Effect.createEffect(
                        sprites[29], 0,
                        curBunch.posX16 >> 16,
                        bunchTop + 5,
                        mapIndexn < curBunch.splitIndex ? 0 : 1, 100, 20, 1);
                curBunch.effectTile = 29;
                curBunch.mainEffect = Effect.createEffect(sprites[curBunch.effectTile], 0,
                        curBunch.posX16 >> 16,
                        0,
                        4, 600, 20, 15);
            } else if( curBunch.kind != 4 && curBunch.kind != 8 ) {
                if( curBunch.kind == 15 ) {
                    curBunch.effectTile = 28;
                    curBunch.mainEffect = Effect.createEffect(sprites[curBunch.effectTile], 0,
                            curBunch.posX16 >> 16,
                            curBunch.posY16 >> 16,
                            54, 600, 20, 15);
                } else if( curBunch.kind == 16 ) {
                    curBunch.effectTile = 28;
                    curBunch.mainEffect = Effect.createEffect(sprites[curBunch.effectTile], 0,
                            curBunch.posX16 >> 16,
                            curBunch.posY16 >> 16,
                            56, 600, 20, 15);
                } else if( curBunch.kind == 6 ) {
                    curBunch.effectTile = 29;
                    curBunch.mainEffect = Effect.createEffect(sprites[curBunch.effectTile], 0,
                            curBunch.posX16 >> 16,
                            (curBunch.posY16 >> 16) - 9,
                            4, 600, 20, 15);
                } else if( curBunch.kind == 9 ) {
                    curBunch.effectTile = 29;
                    curBunch.mainEffect = Effect.createEffect(sprites[curBunch.effectTile], 0,
                            curBunch.posX16 >> 16,
                            bunchTop,
                            4, 600, 20, 15);
                    // Kinds 9 and 11 draw their effect at bunchTop, so offsetY keeps the gap down
                    // to the bunch's real Y position.
                    curBunch.offsetY = (curBunch.posY16 >> 16) - bunchTop;
                } else if( curBunch.kind == 11 ) {
                    curBunch.effectTile = 29;
                    curBunch.mainEffect = Effect.createEffect(sprites[curBunch.effectTile], 0,
                            curBunch.posX16 >> 16,
                            bunchTop,
                            4, 600, 20, 15);
                    curBunch.offsetY = (curBunch.posY16 >> 16) - bunchTop;
                } else if( curBunch.kind == 13 ) {
                    curBunch.effectTile = 28;
                    curBunch.mainEffect = Effect.createEffect(sprites[curBunch.effectTile], 0,
                            curBunch.posX16 >> 16,
                            curBunch.posY16 >> 16,
                            57, 600, 20, 15);
                } else if( curBunch.kind == 18 ) {
                    curBunch.effectTile = 28;
                    curBunch.mainEffect = Effect.createEffect(sprites[curBunch.effectTile], 0,
                            curBunch.posX16 >> 16,
                            curBunch.posY16 >> 16,
                            58, 600, 20, 15);
                } else if( curBunch.kind == 19 ) {
                    curBunch.effectTile = 20;
                    curBunch.mainEffect = Effect.createEffect(sprites[20], 0,
                            curBunch.posX16 >> 16,
                            curBunch.posY16 >> 16,
                            0, 600, 20, 15);
                } else if( curBunch.kind == 20 ) {
                    curBunch.effectTile = 102;
                    curBunch.mainEffect = Effect.createEffect(sprites[102], 0,
                            curBunch.posX16 >> 16,
                            curBunch.posY16 >> 16,
                            0, 600, 20, 15);
                    // The kind-20 effect is also kept in dynamicBubbleEffect and shown right away.
                    Effect.setEffectVisible(dynamicBubbleEffect = curBunch.mainEffect, true);
                }
            } else {
                curBunch.mainEffect = Effect.createEffect(sprites[28], 0,
                        curBunch.posX16 >> 16,
                        curBunch.posY16 >> 16,
                        32, 600, 20, 15);
            }
        }
        // Members are appended with no bounds check, so the members array must have room for every
        // bubble the bunch can hold.
        curBunch.members[curBunch.memberCount] = ball;
        curBunch.memberCount++;

        if( (ball.flags & 1) != 0 )
        {
            curBunch.flyingCount++;
        }

        // A ball that is already a root (0x4000) or sits at offset (0,0) becomes the bunch root.
        // This is how a relocated bubble at offset (0,0) takes over a new bunch.
        if( (ball.flags & 0x4000) != 0 ||
                (mapXn == 0 && mapYn == 0) )
        {
            curBunch.rootUnit = ball;
            ball.flags |= 0x4000;
        }

        // Each 0x10 ball adds one entry whose connectedCount holds its mapX. The three arrays are
        // allocated once with 30 slots, which caps these entries at 30 per bunch. Only kind 0 also
        // creates a per-entry effect and records its tile in effectSlots.
        if( (ball.flags & 0x10) != 0 )
        {
            if( curBunch.connectedCount == null )
            {
                curBunch.connectedCount = new int[30];
                curBunch.effects = new Effect[30];
                curBunch.effectSlots = new int[30];
            }
            if( curBunch.kind == 0 )
            {
                int effectTile = spawnDelay();
                curBunch.effectSlots[curBunch.effectCount] = effectTile;
                curBunch.effects[curBunch.effectCount] = Effect.createEffect(sprites[effectTile], bunchColorBase,
                        0,
                        0,
                        curBunch.tint, 600, 20, 15);

            }
            curBunch.connectedCount[curBunch.effectCount] = mapXn;
            curBunch.effectCount++;
            curBunch.needsRedraw = true;
        }

        // Map coordinates are stored as bytes, so index and offsets must stay within -128..127.
        ball.mapIndex = (byte)mapIndexn;
        ball.mapX = (byte)mapXn;
        ball.mapY = (byte)mapYn;

        // link the new bubble with its direct neighbours in the bunch
        for( int i = 0, j = curBunch.memberCount; i < j; i++ )
        {
            other = curBunch.members[i];
            int dx = other.mapX - mapXn;
            int dy = other.mapY - mapYn;
            byte slot;

            if( dx >= -1 && dx <= 1 && dy >= -1 && dy <= 1 &&
                    (slot = Unit.slotRemap[dx+1][dy+1]) != -1 )
            {
                ball.squad[slot] = other;
                other.squad[Unit.oppositeSlot[slot]] = ball;
            }
        }

        // all newly attached units get stopped
        ball.velX = 0;
        ball.velY = 0;
        ball.updateMapPos();

        // a root bubble gets two colours that differ from its own kind
        if( (ball.flags & 0x4000) != 0 )
        {
            int kind = ball.kind;
            LevelObject ubunch = units[mapIndexn];
            // Colours are picked only while still -1, so a bunch keeps its first pair. A clash is
            // fixed by stepping mod 7. For example, with kind 3: colorA 3 becomes 4, then colorB 4
            // steps to 5 to avoid colorA. With kind 6, colorA 6 wraps to 0.
            if( ubunch.colorA == -1 )
            {
                ubunch.colorA = randomInRange(0, 7);
                if( ubunch.colorA == kind )
                    ubunch.colorA = (ubunch.colorA + 1) % 7;
            }
            if( ubunch.colorB == -1 )
            {
                ubunch.colorB = randomInRange(0, 7);
                while( ubunch.colorB == kind || ubunch.colorB == ubunch.colorA )
                    ubunch.colorB = (ubunch.colorB + 1) % 7;
            }
        }

        pushMessage(81);
    }


    /**
     * For every member with bit 8, makes that member the rootUnit of each of its non-null
     * neighbours. Members are scanned from last to first.
     */
    public static final void markBigBubbleNeighbors(int mapIndexn)
    {
        LevelObject bunch = units[mapIndexn];
        for(int i = bunch.memberCount - 1; i >= 0; i--)
        {
            Unit curBubble;
            if( ((curBubble = bunch.members[i]).flags & 8) != 0 )
            {
                new StringBuffer()
                        .append("PREPARE BIG BUBBLE ").append(i).toString();
                for(int j = 0; j < 6; j++ )
                {
                    Unit curNeigh;
                    if( (curNeigh = curBubble.squad[j]) == null )
                    {
                        continue;
                    }
                    curNeigh.rootUnit = curBubble;
                }
            }
        }
    }

    /**
     * Breaks up a whole bunch: every member is detached and, depending on its kind and the screen,
     * explodes, ends the level, flies off or is scored. The slot is then released, or for some
     * kinds only its sprite buffers are.
     */
    private static void dropBunch(int mapIndexn, boolean death)
    {
        LevelObject bunch = units[mapIndexn];
        if( bunch == null || !bunch.started ) {
            return;
        }
        if( bunch.kind == 13
                || bunch.kind == 19
                || bunch.kind == 20
                || bunch.kind == 18 ) {
            Effect.setEffectVisible(bunch.mainEffect, false);
        }

        boolean normalOS;
        // hitCounter grows only when all of these hold: state is not 3, this is not a death,
        // screenId is 9, and either gameOver5 is false or dirty5 is set.
        if( normalOS = ( gameState2 != 3 && !death &&
                !(gameOver5 && !dirty5 || screenId != 9) ) )
        {
            hitCounter++;
        }

        int pts = 0;
        for( int i = 0, j = bunch.memberCount; i < j; i++ )
        {
            Unit ball;
            if( (ball = bunch.members[i]) == null )
            {
                continue;
            }
            if( normalOS && ball.actionTimer < 0 )
            {
                missCount++;
            }
            // mapIndex -2 marks the ball as detached; removeBubble returns early for any negative
            // index, so a dropped ball can't be removed twice.
            ball.mapIndex = -2;

            ball.releaseSquad();

            if( screenId == 17 )
            {
                // On screen 17 balls scatter outward, with a velocity of twice their offset from
                // the bunch origin. For example, a ball 3 units right of the origin gets velX 6.
                ball.velX = (ball.posX - bunch.posX16) << 1;
                ball.velY = (ball.posY - bunch.posY16) << 1;
                ball.flags |= 0x80000;
                Unit.moveAlongPath(ball, randomBetween(2,8), false);
            }
            else if( (ball.flags & 0x4000000) == 0 && ball.kind != 39 )
            {
                if( ball.kind == 53 && (screenId == 9 || dirty5) ) {
                    Unit.explodeUnit(ball);
                } else if( ball.kind == 52 ) {
                    Unit.endLevelCleanup(ball);
                } else {
                    // Bunch kind 18 neither scores nor launches its balls, though kinds 53 and 52
                    // are still handled.
                    if( bunch.kind != 18 ) {
                        spawnHitEffect(ball.screenX, ball.screenY, ball.kind);
                        pts++;
                        Unit.launchProjectile(ball);
                    }
                    if( (ball.flags & 1) != 0 )
                        Unit.checkRoutDefeat((ball.flags & 0x40000000) == 0);
                }
            }
        }

        // Points count towards bonusPoints2 and accumulateMove only on screen 9 or when dirty5 is
        // set; spawnWave still runs for any positive count.
        if( screenId == 9 || dirty5 ) {
            bonusPoints2 += pts;
            accumulateMove(pts*bunchSpacing, 1);
        }

        if( pts > 0 )
            spawnWave(pts);
        // A drop that is not a death keeps kinds 1, 6, 15 and 16 alive, releasing only their
        // sprite buffers instead of clearing the slot.
        if( !death && (bunch.kind == 1
                || bunch.kind == 6
                || bunch.kind == 16
                || bunch.kind == 15) )
        {
            releaseSpriteBuffers(mapIndexn);
            return;
        }
        clearSprite(mapIndexn, false);
    }

    /**
     * Takes one ball out of its bunch. If it was the root and nothing can take over, the whole
     * bunch is dropped instead. The ball always ends detached with mapIndex -2.
     */
    public static final void removeBubble(Unit ball)
    {
        int mapIndexn;

        if( (mapIndexn = ball.mapIndex) < 0 ) {
            return;
        }
        boolean vengeful = ball.kind == 39;
        LevelObject bunch = units[mapIndexn];

        // flyingCount must drop here to match the increment in addBubble for balls with bit 1.
        if( (ball.flags & 1) != 0 )
        {
            bunch.flyingCount--;
        }

        // If the root goes and no 0x10 ball is left to promote, the bunch can't keep a root, so it
        // is dropped (kind 25 excepted). Otherwise the root role moves first, before the ball is
        // unlinked.
        if( (ball.flags & 0x4000) != 0 &&
                bunch.effectCount == 0 &&
                bunch.kind != 25 )
        {
            String message = "Removing root bubble from bunch -> destroy bunch.";
            dropBunch(mapIndexn, false);
        }
        else
        {
            if( (ball.flags & 0x4000) != 0 && bunch.effectCount > 0 )
            {
                promoteRootBubble(mapIndexn);
            }

            bubbleTotal--;
            // Swap-remove: the last member fills the gap, so member order is not kept. popBunch
            // relies on this by re-checking the same index after a removal.
            for( int i = 0, j = bunch.memberCount; i < j; i++ )
            {
                if( bunch.members[i] == ball )
                {
                    bunch.members[i] = bunch.members[j-1];
                    bunch.members[j-1] = null;
                    bunch.memberCount--;
                    break;
                }
            }
            // An effect-bearing ball also gives up its connectedCount entry, with a visible fade.
            if( (ball.flags & 0x10) != 0 && bunch.kind != 25 )
            {
                clearBunchCache(ball, true, null);
                if( !(gameOver5 && !dirty5 || screenId != 9) )
                {
                    hitCounter++;
                }
            }
        }

        ball.releaseSquad();
        ball.mapIndex = -2;
        if( vengeful )
            ball.flags |= 0x10000;
    }

    /**
     * Pops every member that the root can no longer reach, then scores the popped ones. For kind
     * 0, an unreachable effect-bearing part is first split off into a new bunch, so those balls
     * survive.
     */
    public static final void popBunch(int mapIndexn, boolean vengeful)
    {
        if( mapIndexn < 0 )
        {
            return;
        }

        LevelObject bunch = units[mapIndexn];
        boolean ok5 = false;

        if( bunch.effectCount > 0 && bunch.kind == 0 )
        {
            relocateRootBubble(mapIndexn);
        }

        // Without a root there is no walk, so nothing is popped.
        Unit test = bunch.rootUnit;
        if( test != null )
        {
            Unit.clearMoveFlags();
            Unit rootUnit = test;
            activeIndex = 0;
            // countReachable starts from the root with that root's kind; the pass below keeps
            // members still flagged 0x8000 and pops the rest.
            countReachable(rootUnit, 0, rootUnit.kind);
            ok5 = true;
        }
        if( ok5 )
        {
            int pts = 0;
            // bubbles no longer reachable from the root are popped
            for( int i = 0; i < bunch.memberCount; )
            {
                Unit ball;
                if( (ball = bunch.members[i]).mapIndex != mapIndexn
                        || (ball.flags & 0x8000) != 0 )
                {
                    i++;
                    continue;
                }
                if( ball.actionTimer < 0 )
                    missCount++;

                if( (ball.flags & 0x4000000) == 0 && ball.kind != 39 )
                {
                    // Kind 53 explodes only on screen 9 or when dirty5 is set, and only once its
                    // actionTimer is not positive; otherwise it is popped like a normal ball.
                    if( ball.kind == 53 && (screenId == 9 || dirty5) && ball.actionTimer <= 0 )
                    {
                        removeBubble(ball);
                        Unit.explodeUnit(ball);
                    }
                    else if( ball.kind == 52 ) {
                        removeBubble(ball);
                        Unit.endLevelCleanup(ball);
                    }
                    else {
                        spawnHitEffect(ball.screenX, ball.screenY, ball.kind);
                        pts++;
                        removeBubble(ball);
                        Unit.launchProjectile(ball);
                        if( (ball.flags & 1) != 0 )
                            Unit.checkRoutDefeat((ball.flags & 0x40000000) == 0);
                    }
                } else
                    removeBubble(ball);
                // The scatter here runs after removeBubble, so every ball that was taken out,
                // whatever its kind, flies outward on screen 17.
                if( screenId == 17 )
                {
                    ball.velX = (ball.posX - bunch.posX16) << 1;
                    ball.velY = (ball.posY - bunch.posY16) << 1;
                    ball.flags |= 0x80000;
                    Unit.moveAlongPath(ball, randomBetween(2,8), false);
                }
            }

            bonusPoints2 += pts;

            // The combo check runs once per bunchFinished cycle. A combo at level 10 stays active
            // only if pops come on consecutive ticks: for example, comboIndex 41 and frameTick 42
            // keeps it, while frameTick 44 ends it.
            if( !bunchFinished )
            {
                if( comboLevel == 10 && comboActive )
                {
                    if( comboIndex + 1 != frameTick )
                        comboActive = false;
                    comboIndex = frameTick;
                }
                bunchFinished = true;
            }
            accumulateMove(pts*bunchSpacing, 1);
            if( pts > 0 )
            {
                spawnWave(pts);
            }
        }
    }

    /**
     * Kinds 7 and above give no effect. The hit is also queued only on screen 9 outside states 2
     * and 11.
     */
    private static void spawnHitEffect(int screenXn, int screenYn, int kind)
    {
        if( kind >= 7 )
        {
            return;
        }
        if( screenId == 9
                && gameState2 != 2
                && gameState2 != 11 ) {
            // The hit's position and kind are stored at the totalCreated index, while the effect
            // starts from the reserveShortC/D entry at pendingCount.
            Unit.reserveShortA[Unit.totalCreated] = (short)screenXn;
            Unit.reserveShortB[Unit.totalCreated] = (short)screenYn;
            Unit.reserveIntA[Unit.totalCreated] = kind;
            // Sound failures are ignored so a missing tone doesn't stop the effect.
            try {
                Effect.playTone(84, 100, 12);
            }
            catch (Exception ex) {
            }
            try {
                Effect.playTone(102, 50, 12);
            } catch (Exception ex) {
            }
            canSave = true;
            // An exception while building the effect, such as an index past the pool's end, skips
            // both counter increments, so that pool index is reused.
            try {
                Unit.effectPool[Unit.totalCreated] = Effect.createEffect(sprites[28], 0,
                        Unit.reserveShortC[Unit.pendingCount],
                        Unit.reserveShortD[Unit.pendingCount],
                        kind+82, 300-Unit.pendingCount, 30, 12, 0);
                Effect.setEffectOffset(Unit.effectPool[Unit.totalCreated], kind+89, 30);
                Effect.setEffectDelay(Unit.effectPool[Unit.totalCreated], randomInRange(0,600));
                Effect.startEffect(Unit.effectPool[Unit.totalCreated]);
                Unit.pendingCount++;
                Unit.totalCreated++;
            } catch(Exception ex) { }
        }
    }

    /**
     * Finds the last member that is cut off from the root yet carries bit 0x10, and makes it the
     * root of a new bunch in the first unstarted slot. It then moves everything reachable from
     * that ball into the new bunch.
     */
    private static void relocateRootBubble(int mapIndexn)
    {
        LevelObject bunch = units[mapIndexn];
        Unit rootBall;
        if( (rootBall = bunch.rootUnit) != null )
        {
            Unit tutRootBall = null;
            Unit.clearMoveFlags();
            Unit rootUnit = rootBall;
            activeIndex = 0;
            countReachable(rootUnit, 0, rootUnit.kind);
            Unit ball;
            for( int i = bunch.memberCount-1; i >= 0; i-- )
            {
                if( (ball = bunch.members[i]).mapIndex != mapIndexn
                        || (ball.flags & 0x8000) != 0
                        || (ball.flags & 0x10) == 0 )
                {
                    continue;
                }
                tutRootBall = ball;
                break;
            }

            if( tutRootBall != null )
            {
                tutRootBall.flags &= ~0x10;
                int freeUnitIndex = -1;
                // The first slot among 0 to 79 that is not started becomes the new bunch;
                // freeUnitIndex stays -1 if all are in use.
                for( int iCount = 0; iCount < 80; iCount++ )
                {
                    if( !units[iCount].started )
                    {
                        freeUnitIndex = iCount;
                        break;
                    }
                }
                if( freeUnitIndex == -1 )
                {
                    tutRootBall.flags |= 0x10;
                    return;
                }
                int mni = freeUnitIndex;
                LevelObject cb = null;
                int bbx = tutRootBall.mapX;
                int bby = tutRootBall.mapY;
                // A new bunch is set up only when the ball's current bunch is not kind 25;
                // otherwise cb stays null.
                boolean notRat = !(tutRootBall.mapIndex > -1 &&
                        units[tutRootBall.mapIndex].kind == 25);
                if( notRat )
                {
                    cb = units[mni];
                    setSpritePosition(mni, tutRootBall.posX, tutRootBall.posY);
                    configureSprite(mni, bunch.kind, -1, 0,
                            0, 0, 0);
                    cb.needsRedraw = true;
                }
                // Passing cb moves the cut-off entry's effect tile across to the new bunch; visual
                // is false, so the old effect is removed without a fade.
                clearBunchCache(tutRootBall, false, cb);
                Unit.clearMoveFlags();
                Unit tutRootUnit = tutRootBall;
                activeIndex = 0;
                // This second walk starts at the new root, so the 0x8000 marks now show what
                // belongs with it.
                countReachable(tutRootUnit, 0, tutRootUnit.kind);

                if( gameState2 == 9 )
                {
                    return;
                }
                // move everything reachable from the new root into the new bunch
                for( int i = bunch.memberCount-1; i >= 0; i-- )
                {
                    Unit curBubble;
                    if( ((curBubble = bunch.members[i]).flags & 0x8000) == 0 )
                    {
                        continue;
                    }
                    if( (curBubble.flags & 0x10) != 0 )
                    {
                        clearBunchCache(curBubble, false, null);
                    }
                    // Offsets are taken relative to the new root, so it lands at (0,0) and
                    // addBubble makes it the root. For example, a member at (4,-1) with the root
                    // at (3,-1) is added at (1,0).
                    addBubble(curBubble, mni, curBubble.mapX - bbx, curBubble.mapY - bby);
                    if( (curBubble.flags & 1) != 0 )
                    {
                        bunch.flyingCount--;
                    }
                    // Swap-remove from the old bunch while counting down, so the member moved into
                    // slot i has already been visited.
                    bunch.members[i] = bunch.members[bunch.memberCount - 1];
                    bunch.members[bunch.memberCount-1] = null;
                    bunch.memberCount--;
                    bubbleTotal--;
                }
                // savedCount on both bunches is set to their counts after the split.
                bunch.savedCount = bunch.memberCount;
                cb.savedCount = cb.memberCount;
                // The new bunch is moved to the old bunch's position minus its anchor.
                moveUnit(mni, bunch.posX16
                        - bunch.anchorX, bunch.posY16
                        - bunch.anchorY, 0, 0);
            }
        }
    }

    /**
     * Removes the first effect entry whose connectedCount equals the ball's mapX by swapping in
     * the last entry. For kind 0 the entry's effect is faded when visual is true and removed
     * otherwise.
     */
    private static void clearBunchCache(Unit ball, boolean visual, LevelObject newbunch)
    {
        LevelObject bunch = units[ball.mapIndex];
        for( int i = 0, j = bunch.effectCount; i < j; i++ )
        {
            // Entries are matched only by column (mapX); the row is not stored.
            if( ball.mapX != bunch.connectedCount[i] )
            {
                continue;
            }
            if( bunch.kind == 0 )
            {
                if( visual )
                {
                    Effect.fadeEffect(bunch.effects[i], 5,
                            10);
                } else {
                    Effect.removeEffect(bunch.effects[i]);
                }
                if( newbunch != null ) {
                    newbunch.effectTile = bunch.effectSlots[i];
                }
                bunch.effects[i] = bunch.effects[j-1];
                bunch.effectSlots[i] = bunch.effectSlots[j-1];
            }
            bunch.connectedCount[i] = bunch.connectedCount[j-1];
            break;
        }
        bunch.effectCount--;
    }

    /**
     * Picks the last member with bit 0x10 as the new root and swaps flags, so the old root becomes
     * an ordinary 0x10 ball. It returns the index of the effect entry that ended at column 0, or
     * -1 if none did or no candidate was found.
     */
    private static int promoteRootBubble(int mapIndexn)
    {
        int moved2 = -1;
        LevelObject bunch = units[mapIndexn];
        Unit trbl = null;
        for( int i = bunch.memberCount-1; i >= 0; i-- )
        {
            Unit ball;
            if( ((ball = bunch.members[i]).flags & 0x10) == 0 )
            {
                continue;
            }
            trbl = ball;
            break;
        }

        if( trbl != null )
        {
            if( bunch.kind == 0 ) {
                setSpritePosition(mapIndexn, trbl.posX, trbl.posY);
                // For kind 0 every mapX is shifted so the new root takes the old root's column.
                // For example, with the old root at 0 and the new one at 2, the shift is -2, so
                // the new root moves to 0 and the old root to -2.
                int shift = bunch.rootUnit.mapX - trbl.mapX;
                for( int i = bunch.memberCount - 1; i >= 0; i-- )
                {
                    Unit ball = bunch.members[i];
                    ball.mapX += shift;
                }
                for( int i = 0; i < bunch.effectCount; i++ )
                {
                    bunch.connectedCount[i] += shift;
                    if( bunch.connectedCount[i] != 0 )
                    {
                        continue;
                    }
                    bunch.connectedCount[i] += shift;
                    // 1245184 is 19 << 16, so each column step puts the effect 19 pixels from the
                    // bunch origin in 16.16 fixed point.
                    Effect.moveEffect(bunch.effects[i],
                            ((bunch.posX16 + bunch.connectedCount[i] * 1245184) >> 16),
                            bunch.posY16 >> 16);
                    moved2 = i;
                }
            }
            bunch.rootUnit.flags &= ~0x4000;
            bunch.rootUnit.flags |= 0x10;

            trbl.flags |= 0x4000;
            trbl.flags &= ~0x10;
            bunch.rootUnit = trbl;
        }
        return moved2;
    }

    /**
     * Pops one effect-bearing ball of a kind-0 bunch when hit with tile 28 or 7; any other tile
     * only sets deferred. If no effect entries remain, the whole bunch is dropped. kills counts
     * both outcomes but not the deferred case.
     */
    public static final void popBubble(int mapIndexn, int slot, int effectTile)
    {
        LevelObject bunch = units[mapIndexn];
        if( bunch.kind != 0 )
        {
            return;
        }
        if( effectTile != 28 && effectTile != 7 ) {
            bunch.deferred = true;
            return;
        }

        if( bunch.effectCount > 0 )
        {
            // Slot -1 means the root was hit; the root role passes on first, and the entry that
            // lands on column 0 is faded.
            if( slot == -1 )
                slot = promoteRootBubble(mapIndexn);
            Effect.fadeEffect(bunch.effects[slot], 5, 10);
            // The ball is looked up in row 0 only, at the entry's column, and loses bit 0x10 so it
            // is no longer tied to an effect.
            Unit ball = findCellAt(mapIndexn, bunch.connectedCount[slot], 0);
            ball.flags &= ~0x10;
            bunch.effectCount--;
            bunch.connectedCount[slot] = bunch.connectedCount[bunch.effectCount];
            bunch.effects[slot] = bunch.effects[bunch.effectCount];

            if( !(gameOver5 && !dirty5 || screenId != 9) )
                hitCounter++;

        }
        else {
            dropBunch(mapIndexn, false);
        }
        kills++;
    }

    /**
     * Works out, for all 80 bunches, the smallest and largest offset of its members from the bunch
     * origin in fixed point. The box is reset to 0 first, so it always contains the origin.
     */
    public static final void computeBunchBounds() {
        for( int i = 0; i < 80; i++ )
        {
            LevelObject bunch = units[i];
            bunch.minX = 0;
            bunch.minY = 0;
            bunch.maxX = 0;
            bunch.maxY = 0;
            for( int j = bunch.memberCount-1; j >= 0; j-- )
            {
                int dx = bunch.members[j].posX - bunch.posX16;
                int dy = bunch.members[j].posY - bunch.posY16;

                // else-if works because minX stays ≤ 0 ≤ maxX, so an offset can't lower the
                // minimum and raise the maximum at once. For example, offsets -3 and 5 give minX
                // -3 and maxX 5.
                if( dx < bunch.minX )
                    bunch.minX = dx;
                else if( dx > bunch.maxX )
                    bunch.maxX = dx;
                if( dy < bunch.minY )
                    bunch.minY = dy;
                else if( dy > bunch.maxY )
                    bunch.maxY = dy;
            }
        }
    }


}
