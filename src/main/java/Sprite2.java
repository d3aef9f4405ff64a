/**
 * Runs a fixed pool of game units held in 16.16 fixed-point screen coordinates: they fly, bounce
 * off the side walls, attach to an owner's six-neighbour board on contact and play out timed
 * removal effects. Each frame updateAll applies queued commands, moves units flagged with bit 16
 * behind the live range, refreshes grid cells, ticks every live unit from a rotating start, then
 * recounts in updateStats; renderAll draws three layers. An ownerId of -1 takes the free-flight
 * path in tick, a non-negative one indexes GameScreen.entities, and kill sets -2. findHit and
 * projectToScreen return results through shared statics that the caller reads straight after the
 * call.
 */
public final class Sprite2 {
    /**
     * Six rows of five (x, y) board offsets; assignNeighbors picks a row by impact sector 0..5 and
     * reads each pair at indices 2i and 2i+1.
     */
    private static int[][] neighborOffsets;
    /**
     * Bit mask of the combatant types (below 7) among the units spawned by the last loadLevel.
     */
    private static int typeMask;
    /**
     * Counts side-wall bounces over all sub-steps; nothing in this class resets it.
     */
    static int bounceCount;
    /**
     * Set by isAlive when it meets a unit with bit 25 set, and cleared at the start of each
     * updateStats.
     */
    static boolean stateDirty;
    // Cleared by GameScreen at the start of each tutorial step; no code sets it.
    static boolean effectFlag;
    /**
     * Lets the lane push at the bottom line in tick happen at most once per frame; updateAll
     * clears it before ticking.
     */
    private static boolean fired;
    /**
     * Fixed slot of this object in pool; units is reordered by swaps and shuffles, so updateAll
     * goes through index to find the pooled object.
     */
    private short index;
    /**
     * Position and velocity are 16.16 fixed point; velocity is per second, because tick scales it
     * by elapsedMillis / 1000.
     */
    int posX;
    int posY;
    int velX;
    int velY;
    /**
     * Six-way heading 0..5 from updateFacing, or -1 after reset.
     */
    private int facing;
    /**
     * Holds the impact velocity saved by assignTarget, or the offset from a unit that set off a
     * chain, and is later passed on as the push direction.
     */
    private int targetOffX;
    private int targetOffY;
    /**
     * Whole-pixel copy of posX and posY, refreshed by updateTile.
     */
    int tileX;
    int tileY;
    /**
     * Tile position snapshotted by updateAll while bit 18 is set; tick compares it with the
     * current tile to detect that an attached unit moved.
     */
    private int lastTileX;
    private int lastTileY;
    /**
     * Direction, peak offset in pixels and frame counters of the short offset that render applies
     * after a hit.
     */
    private int wanderAngle;
    private int wobbleAmplitude;
    private int wobbleTime;
    private int wobbleDuration;
    /**
     * Cell of grid that holds this unit, or -1 for none; posX >> 19 is the pixel column divided by
     * 8.
     */
    private int gridX;
    private int gridY;
    /**
     * Values below 7 are combatant types; larger values pick special behaviour in tick,
     * assignTarget and both applyEffect overloads.
     */
    int type;
    /**
     * Frame that render drew last; setBusy copies it into restType so the old frame stays up
     * during the first stun ticks.
     */
    private int prevType;
    /**
     * -1 while flying free, -2 after kill, otherwise the index into GameScreen.entities of the
     * owner that holds this unit.
     */
    int ownerId;
    private int prevOwner;
    /**
     * Board cell coordinates; projectToScreen turns them into a screen position.
     */
    int anchorX;
    int anchorY;
    /**
     * -1 means no pending removal; a positive value counts down in milliseconds, and 0 resolves
     * the unit on its next tick.
     */
    int timer;
    /**
     * Bit flags: bit 0 disabled, bit 16 removed at the next updateAll, bit 18 refresh the tile
     * snapshot and grid cell, bit 19 gravity, bit 25 falling after kill.
     */
    int flags;
    int extraFlags;
    /**
     * Added to the delay that raiseAlarm gives this unit.
     */
    int level;
    /**
     * Frame drawn while stunTicks is 5 or more.
     */
    private int restType;
    /**
     * Stun frames left, set to 9 by setBusy; stunDelay ticks pass before the first decrement.
     */
    private int stunTicks;
    private int stunDelay;
    /**
     * Set by stun; when the stun runs out, tick calls engage once instead of spawnMarker.
     */
    private boolean busy;
    /**
     * Picks the overlay marker in render.
     */
    int effectCount;
    /**
     * A unit with a leader hands stun, timer and wander requests to the root of the leader chain.
     */
    Sprite2 leader;
    /**
     * One neighbour per direction 0..5; the neighbour holds this unit back at slotMap[i], which
     * detachSlots relies on.
     */
    Sprite2[] slots;
    byte rank;
    /**
     * Animation attached to this unit; while it is non-null, render draws nothing for the unit
     * itself.
     */
    Sprite effect;
    private int fadeTimer;
    private int respawnTimer;
    /**
     * Two loaded bytes for type 51: the low byte in bits 0-7 and the high byte from bit 16 up.
     */
    private int payload;
    // Spread-booster countdown run by GameScreen.updateGameplay; 0 means not spreading.
    int spreadTimer;
    /**
     * Outputs of projectToScreen in 16.16, on whole pixels.
     */
    static int projX;
    static int projY;
    private static Sequence spriteSheet;
    private static Sequence arrowSheet;
    public static Sequence particles;
    /**
     * Live units per combatant type 0..6, rebuilt by updateStats.
     */
    private static int[] typeCounts;
    /**
     * One bit per combatant type that has at least one enabled, idle, non-falling unit.
     */
    private static int typeBits;
    /**
     * Live units that canRetarget allows, that are not removed and not of type 39.
     */
    private static int activeCount;
    /**
     * True while some free-flying unit is of a type outside isSpecialType.
     */
    private static boolean hasHostiles;
    /**
     * Set by updateStats in two-player games while any unit flies free; nothing in this class
     * clears it.
     */
    public static boolean alarm;
    /**
     * Set by each side-wall bounce and cleared by updateStats once nothing hostile flies; engage
     * pushes a lane on a small group only while it is set.
     */
    private static boolean fireReady;
    /**
     * Set when a unit escapes off-screen, cleared by spawn.
     */
    public static boolean alertFlag;
    public static int escapedCount;
    /**
     * Type of the last unit to take the free-flight path in tick.
     */
    public static int lastType;
    /**
     * 0 if the last unit to drop below skinBx was moving right, 3 otherwise.
     */
    public static int exitSide;
    /**
     * Unit hit on the previous sub-step, so that one contact is not handled twice while a shot
     * stays inside the hit radius.
     */
    private static Sprite2 prevTarget;
    /**
     * Counts of consecutive attaches that did or did not schedule a removal; assignTarget resets
     * each when the other grows.
     */
    public static int streak;
    public static int idleStreak;
    /**
     * Units whose ownerId is not -1 and whose timer is not -1; its fall to zero queues command 31.
     */
    private static int fightCount;
    /**
     * Set when a shot attaches during this frame; updateAll clears it.
     */
    public static boolean resetQueued;
    public static int attackCount;
    /**
     * Attached units whose tile changed, reset at each updateAll.
     */
    private static int movedCount;
    /**
     * Start index of the tick loop; grows by one for each moved attached unit and is reduced
     * modulo count.
     */
    private static int rotation;
    /**
     * Side margins in pixels and the matching wall positions in 16.16, all set by computeBounds.
     */
    private static int leftMargin;
    private static int rightMargin;
    public static int leftLimit;
    public static int rightLimit;
    /**
     * Milliseconds during which a newly attached unit does not trigger the bottom-line checks;
     * updateAll subtracts the elapsed time each frame.
     */
    private static int cooldown;
    /**
     * Attached units per height band, and above GameScreen.transparentArc, counted by updateStats.
     */
    private static int nearCount;
    private static int midCount;
    private static int farCount;
    private static int farthestCount;
    public static int aboveLimitCount;
    /**
     * True when every attached unit other than type 39 has anchorY 0.
     */
    public static boolean allIdle;
    /**
     * Makes the next updateAll rebuild the whole grid.
     */
    public static boolean gridDirty;
    /**
     * Smallest tileY among attached units, starting from the screen height.
     */
    private static int topEdge;
    /**
     * Cycles 0..4, one step per updateAll.
     */
    static int frameSlot;
    public static int maxStreak;
    /**
     * Board offsets to the neighbouring cell in each direction 0..5.
     */
    public static byte[] dirOffsetX;
    public static byte[] dirOffsetY;
    /**
     * 3 by 3 table read by getTurnRule with arguments in -1..1.
     */
    private static byte[][] turnTable;
    /**
     * For a slot direction, gives the slot in which the neighbour holds this unit back.
     */
    public static byte[] slotMap;
    /**
     * Spatial grid of 8-pixel cells, each holding at most one attached unit.
     */
    private static int gridCols;
    private static int gridRows;
    private static Sprite2[][] grid;
    /**
     * Results of gridHasUnits; 25 entries cover a 5 by 5 query.
     */
    private static Sprite2[] nearby;
    private static int nearbyCount;
    /**
     * Unit found by findHit, read by tick, assignTarget and engage.
     */
    public static Sprite2 target;
    /**
     * Direction 0..5 from the hit unit to the contact point, set by findHit and used for
     * placement.
     */
    private static int dirIndex;
    /**
     * 16.16 contact point set by findHit.
     */
    private static int hitX;
    private static int hitY;
    /**
     * Removal animations started by applyEffect and not yet acknowledged by command 26.
     */
    private static int pendingEffects;
    /**
     * Set by the scheduling applyEffect; assignTarget clears it first to learn whether an attach
     * scheduled anything.
     */
    public static boolean pathing;
    public static int capacity;
    /**
     * pool keeps each object at its index; units holds the same objects, the first count of them
     * live, in shuffled order.
     */
    private static Sprite2[] pool;
    static Sprite2[] units;
    static Sprite2[] spare;
    public static int count;

    static {
        int[] codes = {58, 71, 45, 83, 32, 97, 20, 109};
        int[] thresholds = {32, 64, 96};
        neighborOffsets = new int[][]{{1, 0, 1, -1, 2, -1, 2, 0, 2, -2}, {0, -1, 1, -1, 1, -2, 0, -2, 2, -2},
                {-1, 0, 0, -1, -1, -1, -2, 0, 0, -2}, {-1, 0, -1, 1, -2, 1, -2, 0, -2, 2},
                {-1, 1, 0, 1, -1, 2, -2, 2, 0, 2}, {0, 1, 1, 0, 1, 1, 0, 2, 2, 0}};
        fired = false;
        typeCounts = new int[7];
        turnTable = new byte[][]{{-1, 3, 4}, {2, -1, 5}, {1, 0, -1}};
        // One cell per 8 pixels plus one spare: a 240-pixel-wide screen gives 31 columns.
        gridCols = (BaseCanvas.getScreenWidth() >> 3) + 1;
        gridRows = (BaseCanvas.getScreenHeight() >> 3) + 1;
        grid = new Sprite2[gridCols][gridRows];
        nearby = new Sprite2[25];
        capacity = 300;
        pool = new Sprite2[300];
        units = new Sprite2[capacity];
        spare = new Sprite2[capacity];
    }

    /**
     * Moves the unit for this frame, then resolves a timer that reached zero, then advances the
     * stun animation; early returns skip the later parts.
     */
    private void tick() {
        // Kept so that remove can clear the lane of the owner held at frame start, even if
        // attaching changes ownerId during this tick.
        prevOwner = ownerId;
        if (hasEffect())
            fadeTimer -= BaseCanvas.elapsedMillis;
        // A unit more than 8 pixels past any screen edge is marked for removal unless bit 27 or 29
        // is set; on a 240-pixel screen tileX 249 qualifies.
        if ((ownerId == -2 || ownerId == -1) && (flags & 1 << 29) == 0 && (flags & 1 << 27) == 0 && (tileX < -8 || tileX > BaseCanvas.getScreenWidth() + 8 || tileY < -8 || tileY > BaseCanvas.getScreenHeight() + 8)) {
            flags |= 1 << 16;
            // Only a free-flying unit of a type other than 28 counts as an escape.
            if (ownerId == -1 && type != 28)
                if (GameScreen.debugMode) {
                    // In debug mode an escape switches screens instead of being counted.
                    GameScreen.setTransition(8);
                } else {
                    escapedCount++;
                    alertFlag = true;
                    GameScreen.escapeCount++;
                }
        }
        if (ownerId == -1) {
            // Past screen 17, special types skip the rest of tick, timer handling included.
            if (isSpecial(type) && GameScreen.screenId > 17)
                return;
            // Bit 18 makes the next updateAll take a tile snapshot and refresh the grid cell;
            // render clears bit 17 again.
            flags |= 1 << 17;
            flags |= 1 << 18;
            lastType = type;
            if ((flags & 1 << 27) != 0) {
                // Moves along a fixed arc instead of flying freely
                int x;
                // The arc advances velX >> 16 pixels per call, not scaled by time: from pixel 100
                // with a step of 3, facing 5 moves to 103 and any other facing to 97, and
                // arcHeight gets 103 or -97.
                if (facing == 5) {
                    x = (posX >> 16) + (velX >> 16);
                    posX = x << 16;
                } else {
                    x = velX >> 16;
                    x = 0 - (posX >> 16) + x;
                    posX = 0 - x << 16;
                }
                posY = 0 - GameScreen.arcHeight(0, 0, x) << 16;
                updateTile();
                // A special type that reaches 16 pixels below bottomY is scheduled for removal at
                // once.
                if (isSpecialType(type) && tileY >= GameScreen.bottomY + 16)
                    applyEffect(this, 0, true);
            } else {
                // Gravity of 204 pixels per second squared: with 50 ms elapsed, 204 * 50 / 1000 =
                // 10, so velY grows by 10 << 16.
                if ((flags & 1 << 19) != 0)
                    velY += 204 * BaseCanvas.elapsedMillis / 1000 << 16;
                int divisor = 4;
                // One sub-step per 20 ms: 50 ms gives 200 * 50 / 1000 / 4 = 2 steps, and anything
                // under 20 ms gives 0, clamped to 1.
                int steps = 200 * BaseCanvas.elapsedMillis / 1000 / divisor;
                if (steps < 1)
                    steps = 1;
                // Dividing by 1000 before multiplying keeps the product in range: velX of 120 <<
                // 16 over 50 ms gives 7864 * 50 = 393200, about 6 pixels.
                int mx = velX / 1000 * BaseCanvas.elapsedMillis;
                int my = velY / 1000 * BaseCanvas.elapsedMillis;
                // The remainder of the division is dropped, so the sub-steps together can fall a
                // little short of mx.
                int sx = mx / steps;
                int sy = my / steps;
                // A bit-20 combatant whose animation has finished drops it and ends the tick
                // there, before the timer and stun parts.
                if ((flags & 1 << 20) != 0 && isCombatant())
                    if (effect != null && effect.anim.isFinished()) {
                        Sprite.release(effect);
                        effect = null;
                        return;
                    }
                boolean collide = false;
                boolean hit2 = false;
                int s = 0;
                // Sub-step the movement so fast shots don't skip over units
                while (s < steps) {
                    posX += sx;
                    posY += sy;
                    collide = false;
                    hit2 = false;
                    // The position is mirrored across the wall and the velocity flips: leftLimit 8
                    // << 16 with posX 5 << 16 gives posX 11 << 16.
                    if (posX < leftLimit && !isWaitingForEffect()) {
                        posX += 2 * (leftLimit - posX);
                        sx = -sx;
                        mx = -mx;
                        velX = -velX;
                        updateFacing();
                        fireReady = true;
                        collide = true;
                    } else if (posX > rightLimit && !isWaitingForEffect()) {
                        posX -= 2 * (posX - rightLimit);
                        sx = -sx;
                        mx = -mx;
                        velX = -velX;
                        updateFacing();
                        fireReady = true;
                        collide = true;
                    } else if ((flags & 1 << 20) != 0 && !isWaitingForEffect()) {
                        // The ceiling height comes from GameScreen.getSpriteCoord plus a 4-pixel
                        // base, converted to 16.16.
                        int ceiling = (GameScreen.getSpriteCoord(3, 6, 3) + 4) << 16;
                        // The ceiling reflects the same way, on the vertical axis.
                        if (posY < ceiling) {
                            posY += 2 * (ceiling - posY);
                            sy = -sy;
                            velY = -velY;
                            updateFacing();
                            hit2 = true;
                        } else if (posY >= GameScreen.bottomY + 24 << 16 && hasEffect()) {
                            // A bit-20 unit with an animation that is 24 pixels below bottomY is
                            // scheduled now; a special type is spared once bit 16 is set.
                            if (!isSpecial(type) || (flags & 1 << 16) == 0)
                                applyEffect(this, 0, true);
                            hit2 = true;
                        }
                    }
                    if (collide) {
                        bounceCount++;
                        // Bit 24 makes GameScreen.newCount count each unit once, however many
                        // times it bounces.
                        if ((flags & 1 << 24) == 0) {
                            GameScreen.newCount++;
                            flags |= 1 << 24;
                        }
                    }
                    if ((collide || hit2) && GameScreen.gameMode != 2 && GameScreen.gameMode != 3 && (flags & 1 << 20) == 0) {
                        int indX;
                        int indY;
                        if (collide) {
                            // velX has already been flipped, so velX < 0 means the right wall was
                            // hit and the indicator goes by the right margin; a top or bottom hit
                            // places it at bottomY or skinBx by vertical direction.
                            indX = (velX < 0) ? (BaseCanvas.getScreenWidth() - rightMargin) : leftMargin;
                            indY = tileY;
                            GameScreen.angle(velY, -mx);
                        } else {
                            indX = tileX;
                            if (velY < 0) {
                                indY = GameScreen.bottomY;
                            } else {
                                indY = GameScreen.skinBx;
                            }
                            GameScreen.angle(velY, -mx);
                        }
                        Sprite.spawnAnimationDefault(arrowSheet, 0, indX, indY, 0, 0, 10, 1);
                    }
                    // Hits are tested only below the top of the screen.
                    if (posY > 0) {
                        boolean hit = findHit(posX, posY, sx, sy);
                        // Clearing prevTarget lets the same unit be hit again once the shot has
                        // left its radius.
                        if (!hit)
                            prevTarget = null;
                        if (hit) {
                            // A type 28 shot bounces off a disabled target and schedules any other
                            // target without halting it.
                            if (type == 28) {
                                if ((target.flags & 0x1) != 0) {
                                    if (target != prevTarget) {
                                        posX = hitX;
                                        posY = hitY;
                                        // When wrapDelta returns 0 the new heading is angle2 +
                                        // HALF_TURN, a straight reversal; otherwise the turn is
                                        // reduced by twice the returned delta.
                                        int angle1 = BaseCanvas.atan2Angle(target.posX - posX >> 16, target.posY - posY >> 16);
                                        int angle2 = BaseCanvas.atan2Angle(velX >> 16, velY >> 16);
                                        int bounce = GameScreen.wrapDelta(angle2, angle1);
                                        int newAngle = angle2 + BaseCanvas.HALF_TURN - (bounce << 1);
                                        // The new speed is GameScreen.launchSpeed along the reflected
                                        // heading, not the old speed. mx, my, sx and sy are recomputed so
                                        // the rest of this frame follows the new path.
                                        velX = BaseCanvas.sin(newAngle) * GameScreen.launchSpeed << 8;
                                        velY = BaseCanvas.cos(newAngle) * GameScreen.launchSpeed << 8;
                                        mx = velX / 1000 * BaseCanvas.elapsedMillis;
                                        my = velY / 1000 * BaseCanvas.elapsedMillis;
                                        sx = mx / steps;
                                        sy = my / steps;
                                        updateFacing();
                                    }
                                } else {
                                    applyEffect(target, 0, false);
                                }
                                prevTarget = target;
                            } else if (target.type == 44) {
                                // A type 44 target is taken off through despawn.
                                target.despawn();
                            } else if (target.type == 81) {
                                // A type 81 target ends this shot with effect 2, scores, applies a
                                // 30-pixel blast around the target and plays animation 13 on it.
                                applyEffect(this, 2, false);
                                GameScreen.addScore(GameScreen.playerRank, 0);
                                GameScreen.applyBlastRadius(target.posX, target.posY, 30);
                                applyEffect(target, 13);
                            } else {
                                // Any target other than 43 makes this shot attach next to it; the
                                // tick ends so the sub-step loop does not move it further.
                                if (target.type != 43) {
                                    resetQueued = true;
                                    assignTarget();
                                    prevTarget = target;
                                    return;
                                }
                                // A type 43 target bounces the shot like type 28, with hitOffsetX
                                // and hitOffsetY adjusting both angles first when hitOffsetX is
                                // non-zero.
                                if (target != prevTarget) {
                                    posX = hitX;
                                    posY = hitY;
                                    int startAngle = BaseCanvas.atan2Angle(target.posX - posX >> 16, target.posY - posY >> 16);
                                    int endAngle = BaseCanvas.atan2Angle(velX >> 16, velY >> 16);
                                    int adj;
                                    if ((adj = GameScreen.hitOffsetX(startAngle, endAngle)) != 0) {
                                        startAngle += adj;
                                        endAngle += GameScreen.hitOffsetY(endAngle);
                                    }
                                    adj = GameScreen.wrapDelta(endAngle, startAngle);
                                    int n = endAngle + BaseCanvas.HALF_TURN - (adj << 1);
                                    velX = BaseCanvas.sin(n) * GameScreen.launchSpeed << 8;
                                    velY = BaseCanvas.cos(n) * GameScreen.launchSpeed << 8;
                                    mx = velX / 1000 * BaseCanvas.elapsedMillis;
                                    my = velY / 1000 * BaseCanvas.elapsedMillis;
                                    sx = mx / steps;
                                    sy = my / steps;
                                    updateFacing();
                                    prevTarget = target;
                                }
                            }
                            prevTarget = target;
                        } else if (GameScreen.hitTestUnits(posX, posY)) {
                            // A shot that hits a lane unit ends at once and gets 0x8000 in
                            // extraFlags, type 28 excepted; the lane unit is removed either way.
                            if (type != 28) {
                                applyEffect(this, 0, true);
                                extraFlags |= 0x8000;
                            }
                            GameScreen.removeFromLane(GameScreen.hitUnitIndex, GameScreen.hitPartIndex, type);
                        }
                    }
                    // Tile, drop and aiming checks run on every sub-step, not once per frame.
                    updateTile();
                    if (GameScreen.playerCount == 3)
                        GameScreen.handleSpriteCollision(this);
                    GameScreen.aimAtNearestTarget(this);
                    // Units above pixel row 106 are handed to GameScreen.checkDropCollision on
                    // every sub-step.
                    if (posY >> 16 < 106)
                        GameScreen.checkDropCollision(this);
                    // Stops sub-stepping once the unit has attached or its timer has started, so
                    // it does not travel on after contact.
                    if (ownerId != -1 || timer >= 0)
                        break;
                    s++;
                }
                // Records which way the shot was heading when it passed below skinBx.
                if (tileY > GameScreen.skinBx)
                    exitSide = (velX > 0) ? 0 : 3;
            }
        } else {
            // A unit already marked removed does nothing more this tick.
            if ((flags & 1 << 16) != 0)
                return;
            // Attached units are snapped to their board position each tick.
            if (ownerId >= 0) {
                restorePosition();
            } else {
                // Units with ownerId below -1 move by their velocity once per tick, without
                // sub-steps.
                int mx = velX / 1000 * BaseCanvas.elapsedMillis;
                int my = velY / 1000 * BaseCanvas.elapsedMillis;
                posX += mx;
                posY += my;
                if ((flags & 1 << 19) != 0) {
                    velY += 204 * BaseCanvas.elapsedMillis / 1000 << 16;
                } else if ((flags & 1 << 25) != 0) {
                    // The fall begins on a frame after the kill, whose frame number kill stored;
                    // it then drops 17600 per millisecond, about 0.27 pixel, and respawnTimer
                    // restarts at 150 once it goes below 0 during play.
                    if (GameScreen.lastRespawnFrame != BaseCanvas.frameCount) {
                        posY += 17600 * BaseCanvas.elapsedMillis;
                        respawnTimer -= BaseCanvas.elapsedMillis;
                        if (respawnTimer < 0 && GameScreen.isPlaying())
                            respawnTimer = 150;
                    }
                    // Reaching bottomY plays effect 2 and marks the unit removed.
                    if (posY >= GameScreen.bottomY << 16) {
                        applyEffect(this, 2);
                        flags |= 1 << 16;
                    }
                }
            }
            updateTile();
            if (posY >> 16 < 106)
                GameScreen.checkDropCollision(this);
            // GameScreen.hurtTimer is set only when it is not already positive and only after the
            // cooldown has run out.
            if (!GameScreen.gameOver && ownerId >= 0 && cooldown <= 0 && tileY > GameScreen.bottomY - 15 && GameScreen.hurtTimer <= 0)
                GameScreen.hurtTimer = 10000;
            // An attached unit past bottomY after the cooldown ends the round: two-player games
            // start the drop sequence; otherwise a reinforcement is tried and, when none is
            // available, command 51 is queued.
            if (!GameScreen.gameOver && ownerId >= 0 && cooldown <= 0 && tileY > GameScreen.bottomY) {
                if (GameScreen.playerCount == 2) {
                    GameScreen.startDropSequence();
                } else if (!tryCallReinforcement()) {
                    if (GameScreen.ammo2 >= 0)
                        GameScreen.currentTrack = GameScreen.cellTypes[GameScreen.ammo2];
                    GameScreen.queueCommand(51);
                } else if (GameScreen.isSpecialKind(GameScreen.entities[ownerId].kind) && !fired) {
                    // After a reinforcement, a special owner's lane moves by -100 << 16, at most
                    // once per frame.
                    GameScreen.moveLane(ownerId, 0, 0, 0, -6553600);
                    fired = true;
                }
            }
            // A change of tile since the last snapshot counts as movement and advances the tick
            // rotation.
            int dx = lastTileX - tileX;
            int dy = lastTileY - tileY;
            if (dx != 0 || dy != 0) {
                movedCount++;
                rotation++;
                flags |= 1 << 17;
                flags |= 1 << 18;
            }
        }
        // A finished animation is released so render draws the unit again.
        if (effect != null && effect.anim.isFinished()) {
            Sprite.release(effect);
            effect = null;
        }
        // The countdown clamps at 0, so resolution happens on the following tick: timer 30 with 50
        // ms elapsed becomes 0, not -20.
        if (timer > 0) {
            timer -= BaseCanvas.elapsedMillis;
            if (timer < 0)
                timer = 0;
        } else if (timer == 0) {
            // remove stays true for every case except a kept disabled unit.
            boolean remove = true;
            switch (type) {
                case 7:
                    performSpecialAbility();
                    break;
                case 8:
                case 9:
                    if (ownerId >= 0) {
                        // The chain is walked along one slot direction, then the opposite (type 9
                        // uses 3 then 0, type 8 uses 5 then 2), stopping at an empty slot or a
                        // disabled unit; each unit's delay is one step longer, 62 ms, 125 ms and
                        // so on.
                        int slot = (type == 9) ? 3 : 5;
                        int count = 1;
                        for (int i = 0; i < 2; i++) {
                            for (Sprite2 unit = slots[slot]; unit != null && (unit.flags & 0x1) == 0; unit = unit.slots[slot]) {
                                unit.targetOffX = unit.posX - posX;
                                unit.targetOffY = unit.posY - posY;
                                GameScreen.addScore(GameScreen.playerLevelCap, 0);
                                unit.extraFlags |= 0x1000;
                                applyEffect(unit, count, true);
                                count++;
                            }
                            slot = (type == 9) ? 0 : 2;
                            count = 1;
                        }
                    }
                    GameScreen.removeBubble(this);
                    applyEffect(this, 0);
                    GameScreen.killCount++;
                    if (GameScreen.aiMode == 2)
                        GameScreen.queueCommand(98);
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                    // Types 21 to 27 recolour the cells ahead of the impact direction before
                    // going.
                    if (ownerId >= 0)
                        assignNeighbors(targetOffX >> 16, targetOffY >> 16);
                    GameScreen.removeBubble(this);
                    applyEffect(this, 3);
                    break;
                default:
                    // A disabled unit still on a board is kept. Its timer goes back to -1 instead
                    // of it being removed, except when GameScreen.playerCount is 3.
                    if ((flags & 0x1) != 0 && ownerId >= 0 && GameScreen.playerCount != 3) {
                        remove = false;
                        break;
                    }
                    // A bit-3 unit also takes its attached neighbours off through removeBubble.
                    if ((flags & 0x8) != 0)
                        for (int j = 0; j < 6; j++) {
                            Sprite2 unit = slots[j];
                            if (unit != null && unit.ownerId >= 0)
                                GameScreen.removeBubble(unit);
                        }
                    GameScreen.removeBubble(this);
                    applyEffect(this, 3);
                    break;
            }
            // A kept unit gets timer -1 so it is not resolved again next tick.
            if (remove) {
                remove();
            } else {
                timer = -1;
            }
        }
        // Waits stunDelay ticks, then lowers stunTicks by one per tick; while frames remain, the
        // background is redrawn and the tick ends here.
        if (stunTicks > 0) {
            if (stunDelay-- <= 0) {
                stunTicks--;
                flags |= 1 << 18;
            }
            if (stunTicks > 0) {
                GameScreen.backgroundDirty = true;
                return;
            }
            // A stun started by stun calls engage once when it ends, except for killed units, and
            // no marker is spawned.
            if (busy) {
                if (ownerId != -2)
                    engage(0);
                busy = false;
                return;
            }
            // Any other finished stun restores the unit's lasting marker, if its type has one.
            spawnMarker(this);
        }
    }

    /**
     * Only initPool builds units; slots is allocated once and reused across every reset.
     */
    private Sprite2(short i) {
        index = i;
        slots = new Sprite2[6];
        // -1 before reset so that its updateGridCell call finds no old cell to clear.
        gridX = -1;
        gridY = -1;
        reset();
    }

    private void reset() {
        // A negative position gives updateGridCell no cell, and since it runs while the old
        // ownerId is still in place, the old cell is cleared either way.
        posX = -65536000;
        posY = -65536000;
        velX = 0;
        velY = 0;
        facing = -1;
        tileX = tileY = 0;
        lastTileX = lastTileY = 0;
        wobbleTime = 0;
        updateGridCell();
        type = 0;
        prevType = 0;
        ownerId = -1;
        anchorX = 0;
        anchorY = 0;
        timer = -1;
        stunTicks = 0;
        busy = false;
        stunDelay = 0;
        effectCount = 0;
        leader = null;
        extraFlags = flags = 0;
        // So that the next updateAll snapshots the tile.
        flags |= 1 << 18;
        for (int i = 0; i < 6; i++)
            slots[i] = null;
        rank = 0;
        Sprite.release(effect);
        effect = null;
        fadeTimer = 0;
        respawnTimer = 0;
        payload = 0;
        spreadTimer = 0;
    }

    /**
     * Attaches this shot to the board of target in direction dirIndex, lets each new neighbour
     * react, pulls the board toward the neighbours' average, scores the matching group, then sets
     * the streak counters and wobble.
     */
    private void assignTarget() {
        Sprite2 target1 = target;
        // This local is the target's owner and shadows the field.
        int ownerId = target.ownerId;
        Sprite2 shell = target1;
        Sprite2 unit = this;
        GameScreen.queueCommand(21);
        if (!GameScreen.isTimerRunning())
            attackCount++;
        GameScreen.attackStarted = true;
        pathing = false;
        // A combatant shot waits 500 ms, any other 1250 ms, before tick checks it against the
        // bottom line.
        cooldown = unit.isCombatant() ? 500 : 1250;
        // The incoming velocity is saved so that neighbours and GameScreen.applyPull can use the
        // impact direction.
        unit.targetOffX = unit.velX;
        unit.targetOffY = unit.velY;
        if (ownerId >= 0) {
            if (shell != null) {
                // The cell in direction dirIndex is projected; past a wall, dirIndex turns one
                // step, chosen by whether the shot is below the target, when that slot is free;
                // (dirIndex + 5) % 6 is one step back, so 0 becomes 5.
                projectToScreen(target.ownerId, target.anchorX + dirOffsetX[dirIndex], target.anchorY + dirOffsetY[dirIndex], true);
                // Near the side walls, prefer a free neighbouring slot facing inward
                if (projX < leftLimit) {
                    if (unit.posY >= target.posY) {
                        if (target.slots[(dirIndex + 5) % 6] == null)
                            dirIndex = (dirIndex + 5) % 6;
                    } else if (target.slots[(dirIndex + 1) % 6] == null) {
                        dirIndex = (dirIndex + 1) % 6;
                    }
                }
                if (projX > rightLimit)
                    if (unit.posY >= target.posY) {
                        if (target.slots[(dirIndex + 1) % 6] == null)
                            dirIndex = (dirIndex + 1) % 6;
                    } else if (target.slots[(dirIndex + 5) % 6] == null) {
                        dirIndex = (dirIndex + 5) % 6;
                    }
                // placeNear puts the shot in the board slot next to target.
                GameScreen.placeNear(unit, shell, dirIndex);
            } else {
                GameScreen.addBubble(unit, ownerId, 0, 0);
            }
            unit.updateGridCell();
            int avgX = 0;
            int avgY = 0;
            int neighbors = 0;
            // Each neighbour reacts in turn; most branches end with continue, so a neighbour gets
            // at most one type reaction.
            for (int i = 0; i < 6; i++) {
                Sprite2 slot = unit.slots[i];
                if (slot != null) {
                    avgX += slot.posX;
                    avgY += slot.posY;
                    neighbors++;
                    // Enabled neighbours other than type 51 wobble away from the shot's side.
                    if (!slot.isDisabled() && slot.type != 51)
                        slot.assignWander(i, false);
                    // Bits 5 to 7 set entries of GameScreen.boolTable; loadLevel clears the same
                    // entries for units carrying these bits.
                    if ((slot.flags & 1 << 5) != 0)
                        GameScreen.boolTable[0] = true;
                    if ((slot.flags & 1 << 6) != 0)
                        GameScreen.boolTable[1] = true;
                    if ((slot.flags & 1 << 7) != 0)
                        GameScreen.boolTable[2] = true;
                    // A type 7 neighbour plays removal animation 3 on the incoming shot; that
                    // overload schedules nothing.
                    if (slot.type == 7)
                        applyEffect(unit, 3);
                    // Bit 1 is cleared after starting a stun that returns from frame 55.
                    if ((slot.flags & 0x2) != 0) {
                        slot.prevType = 55;
                        slot.setBusy(0);
                        slot.flags &= 0xFFFFFFFD;
                    }
                    // While GameScreen's timer runs, neighbours are only marked through
                    // setDirection and skip the other reactions.
                    if (GameScreen.isTimerRunning()) {
                        setDirection(unit, unit.type);
                        if (!slot.isCombatant())
                            setDirection(slot, unit.type);
                        continue;
                    }
                    // Touching a disabled neighbour toggles its bit 30, and checkVictory then
                    // looks at the bit-30 state it now has.
                    if ((slot.flags & 0x1) != 0) {
                        if ((slot.flags & 1 << 30) != 0) {
                            slot.flags &= 0xBFFFFFFF;
                        } else {
                            slot.flags |= 1 << 30;
                        }
                        GameScreen.playSfx(29);
                        checkVictory(((slot.flags & 1 << 30) != 0));
                        continue;
                    }
                    // Bomb-type neighbours take the shot's impact vector and are scheduled at
                    // once.
                    if (slot.type == 7 || slot.type == 9 || slot.type == 8 || (slot.type >= 21 && slot.type <= 27)) {
                        if (slot.isDisabled())
                            continue;
                        slot.targetOffX = unit.targetOffX;
                        slot.targetOffY = unit.targetOffY;
                        applyEffect(slot, 0, false);
                        continue;
                    }
                    // Types 14 to 20 schedule every enabled unit of type (type - 14), 62 ms apart:
                    // a type 16 neighbour sets the type 2 units at 0, 62 and 125 ms.
                    if (slot.type >= 14 && slot.type <= 20) {
                        int level = slot.type - 14;
                        int ord = 0;
                        for (int j = 0; j < count; j++) {
                            Sprite2 s = units[j];
                            if (s.type == level && !s.isDisabled()) {
                                applyEffect(s, ord, true);
                                ord++;
                            }
                        }
                        applyEffect(slot, 0, false);
                        continue;
                    }
                    // A type 10 neighbour takes the combatant shot's type and its flags without
                    // bits 15 and 22, keeping bit 14 if it had it.
                    if (slot.type == 10) {
                        if (unit.isCombatant()) {
                            slot.type = unit.type;
                            if ((slot.flags & 0x4000) != 0) {
                                slot.flags = unit.flags & 0xFFBF7FFF;
                                slot.flags |= 0x4000;
                            } else {
                                slot.flags = unit.flags & 0xFFBF7FFF;
                            }
                            slot.flags |= 1 << 18;
                            slot.setBusy(0);
                            if (!GameScreen.isSoundPlaying())
                                GameScreen.stopCurrentSound();
                            GameScreen.playSfx(23);
                        }
                        continue;
                    }
                    // A type 42 neighbour rearranges units and is scheduled, but only for a
                    // combatant shot.
                    if (slot.type == 42) {
                        if (unit.isCombatant()) {
                            GameScreen.arrangeUnits(slot);
                            applyEffect(slot, 0, true);
                        }
                        continue;
                    }
                    if (slot.type == 41) {
                        if ((slot.flags & 0x1) == 0)
                            applyEffect(slot, 0, false);
                        continue;
                    }
                    // An enabled type 40 neighbour turns into type 53, which a later contact
                    // schedules.
                    if (slot.type == 40) {
                        if ((slot.flags & 0x1) == 0) {
                            slot.type = 53;
                            GameScreen.playSfx(27);
                        }
                        continue;
                    }
                    if (slot.type == 53) {
                        if ((slot.flags & 0x1) == 0)
                            applyEffect(slot, 0, false);
                        continue;
                    }
                    if (slot.type == 44)
                        slot.despawn();
                }
            }
            // With no neighbour the attach ends here, skipping the pull, scoring, streak counts
            // and wobble.
            if (neighbors == 0)
                return;
            avgX /= neighbors;
            avgY /= neighbors;
            // The pull uses the neighbours' mean position and the saved impact velocity.
            GameScreen.applyPull(ownerId, avgX, avgY, unit.targetOffX, unit.targetOffY);
            int score = 0;
            // Owner kind 18 schedules the shot for removal at once.
            if (GameScreen.entities[ownerId].kind == 18) {
                applyEffect(unit, 0, true);
                unit.extraFlags |= 0x8000;
            } else if (unit.isCombatant()) {
                // engage gives group size minus 2 for a cleared group, 0 otherwise.
                score += unit.engage(unit.targetOffX);
            } else if (unit.type == 10) {
                // Take over the type of the nearest combatant neighbour
                Sprite2 leader = unit;
                Sprite2 slot = null;
                // dist counts steps around the six directions between the shot's facing and the
                // slot, at most 3: facing 0 with slot 5 gives 5, folded to 1; 6 marks no candidate
                // yet, and ties keep the earlier slot.
                int dist = 6;
                int i = 0;
                while (i < 6) {
                    Sprite2 s = leader.slots[i];
                    if (s != null && (s.isCombatant() || (s.leader != null && s.leader.isCombatant()))) {
                        int diff = Math.abs(leader.facing - i);
                        if (diff > 3)
                            diff = 6 - diff;
                        if (dist == 6 || diff < dist) {
                            slot = s;
                            dist = diff;
                        }
                    }
                    i++;
                }
                // A follower is replaced by its leader before its type is copied.
                if (slot != null && slot.leader != null)
                    slot = slot.leader;
                if (slot != null) {
                    unit.type = slot.type;
                    unit.flags = slot.flags;
                    // Copies the neighbour's flags minus bits 3, 15 and 22.
                    unit.flags &= 0xFFBF7FF7;
                    unit.flags |= 1 << 18;
                    unit.setBusy(0);
                    GameScreen.playSfx(38);
                    score += unit.engage(unit.targetOffX);
                }
            } else if (unit.type == 42) {
                GameScreen.arrangeUnits(unit);
                applyEffect(unit, 0, true);
            } else if (unit.type == 40) {
                unit.type = 53;
                GameScreen.playSfx(27);
            } else if (unit.type == 53) {
                applyEffect(unit, 0, true);
            } else if (unit.type == 44) {
                applyEffect(unit, 0, true);
            }
            GameScreen.boostEntity(ownerId, score);
            // A shot of type 7, 8 or 9 is scheduled at once after landing.
            if (unit.type == 7 || unit.type == 9 || unit.type == 8) {
                applyEffect(unit, 0, true);
            } else if (unit.type >= 21 && unit.type <= 27) {
                // Types 21 to 27 turn combatant and type 10 neighbours into type - 21 (type 23
                // gives 2), then go.
                int newType = unit.type - 21;
                for (int j = 0; j < 6; j++) {
                    Sprite2 slot = unit.slots[j];
                    if (slot != null && (slot.isCombatant() || slot.type == 10)) {
                        slot.type = newType;
                        slot.setBusy(0);
                    }
                }
                applyEffect(unit, 0, true);
            }
            // pathing was cleared at entry, so it is true only if this attach scheduled some
            // removal.
            if (pathing) {
                streak++;
                idleStreak = 0;
            } else {
                streak = 0;
                idleStreak++;
            }
            // The wobble is smaller when the attach scheduled something.
            unit.assignWander(slotMap[dirIndex], true);
            if (!pathing)
                GameScreen.playSfx(23);
        }
    }

    /**
     * Counts the connected same-type group around this unit; a large enough group is cleared
     * through raiseAlarm and its size minus 2 returned, otherwise the owner's lane may be pushed
     * and 0 returned.
     */
    final int engage(int dir) {
        int kills = 0;
        // Clears bit 15 on every unit before GameScreen.countConnectedFrom runs.
        clearSelection();
        // Nothing happens while GameScreen's timer runs.
        if (GameScreen.isTimerRunning()) {
            return 0;
        }
        int alarm = GameScreen.countConnectedFrom(this, 1);
        // With more than one active lane, the first enabled same-type unit on another owner within
        // 16 pixels Manhattan (1048576 = 16 << 16) adds its own group.
        if (GameScreen.countActiveLanes(false) > 1) {
            for (int i = 0; i < count; i++) {
                Sprite2 unit = units[i];
                if (unit.ownerId != ownerId && unit.type == type && !unit.isDisabled() && distanceBetween(this, unit) < 1048576) {
                    alarm += GameScreen.countConnected(unit, 1, type);
                    break;
                }
            }
        }
        Actor owner = GameScreen.entities[ownerId];
        // A group clears at 3 units, or at 2 for type 44.
        if ((type != 44 && alarm < 3) || (type == 44 && alarm < 2)) {
            if (fireReady && owner.kind == 0) {
                // Only after a wall bounce and for owner kind 0: the lane is pushed 6 pixels,
                // negative when dir is negative.
                GameScreen.moveLane(ownerId, ((dir < 0) ? -6 : 6) << 16, 0, 0, 0);
            }
        } else {
            owner.frameIndex--;
            if (owner.kind == 0) {
                // The lane moves sideways away from the static target by 6 pixels, and vertically
                // by a quarter of the horizontal gap.
                int mx = ((owner.x - target.posX < 0) ? -6 : 6) << 16;
                int my = owner.x - target.posX >> 2;
                GameScreen.moveLane(ownerId, mx, 0, my, 0);
            }
            raiseAlarm(alarm);
            kills = alarm - 2;
        }
        return kills;
    }

    /**
     * Adds amount to the totals, then animates and schedules every unit still carrying bit 15, and
     * scores amount times playerRank.
     */
    static final void raiseAlarm(int amount) {
        GameScreen.alarmTotal += amount;
        GameScreen.fuel += amount;
        for (int i = 0; i < count; i++) {
            Sprite2 unit = units[i];
            if ((unit.flags & 1 << 15) != 0) {
                // Bit 26 makes the later removal animation play cue 24.
                unit.flags |= 1 << 26;

                int offset;
                Sprite2 unit2 = unit;
                if (unit.isCombatant()) {
                    // Animation frame: 67 plus type for combatants, 75 for type 44, 67 otherwise.
                    offset = 67 + unit2.type;
                } else if (unit2.type == 44) {
                    offset = 75;
                } else {
                    offset = 67;
                }
                // Any old animation is released first, so the unit holds only the new one.
                if (unit2.effect != null) {
                    Sprite.release(unit2.effect);
                    unit2.effect = null;
                }

                unit2.effect = Sprite.spawnAnimationDefault(GameScreen.sprites[28], 0,
                        unit2.tileX, unit2.tileY, offset, 200, 30, 15);

                // Delay is (1 + level) * 1000 / 16 ms: level 0 gives 62 ms, level 1 gives 125 ms.
                applyEffect(unit, 1 + unit.level, true);
            }
        }
        GameScreen.turnCount++;
        if (amount > GameScreen.maxAlarm)
            GameScreen.maxAlarm = amount;

        GameScreen.addScore(amount * GameScreen.playerRank, 0);
    }

    /**
     * Turns the impact vector into one of six sectors and recolours enabled combatant or type 10
     * units in that sector's five cells to type - 21.
     */
    private void assignNeighbors(int boardX, int boardY) {
        int base = type - 21;
        // The angle is scaled to 0..6, and exactly 6 wraps to 0; an angle of half ANGLE_SCALE
        // gives sector 3.
        int angle = BaseCanvas.atan2Angle(boardX, boardY) * 6 / BaseCanvas.ANGLE_SCALE;
        if (angle == 6)
            angle = 0;
        for (int i = 0; i < 5; i++) {
            int tx = anchorX + neighborOffsets[angle][(i << 1) + 0];
            int ty = anchorY + neighborOffsets[angle][(i << 1) + 1];
            Sprite2 n = GameScreen.bubbleAt(ownerId, tx, ty);
            if (n != null && (n.isCombatant() || n.type == 10)) {
                n.type = base;
                n.setBusy(0);
            }
        }
    }

    final boolean isDisabled() {
        return ((flags & 0x1) != 0);
    }

    /**
     * True unless bit 25, set by kill, is present; the first falling unit seen also sets
     * stateDirty.
     */
    final boolean isAlive() {
        boolean present = ((flags & 1 << 25) == 0);
        if (!stateDirty && !present)
            stateDirty = true;
        return present;
    }

    /**
     * Disabled units never count as combatants, whatever their type.
     */
    final boolean isCombatant() {
        return (type < 7 && !isDisabled());
    }

    public static final boolean isCombatType(int t) {
        return (t < 7);
    }

    /**
     * busy is set on this unit, while setBusy puts the stun counters on the root of its leader
     * chain.
     */
    final void stun() {
        setBusy(0);
        busy = true;
    }

    /**
     * Starts a 9-tick stun on the root of the leader chain: render keeps the saved frame for ticks
     * 9 to 5, then shows the current one.
     */
    private void setBusy(int del) {
        Sprite2 sprite2;
        for (sprite2 = this; sprite2.leader != null; sprite2 = sprite2.leader)
            ;
        sprite2.stunDelay = del;
        sprite2.restType = sprite2.prevType;
        sprite2.stunTicks = 9;
        GameScreen.backgroundDirty = true;
    }

    final void halt() {
        setBusy(0);
    }

    /**
     * The loop climbs the leader chain and runs once at the root; game modes 2, 3, 10 and 11 and
     * type 51 leave the wobble as it was.
     */
    private void assignWander(int index, boolean bPathing) {
        Sprite2 unit = this;
        // Wander is not assigned in GameScreen.gameMode 2, 3, 10 or 11, or for type 51.
        // Followers pass the request to their root.
        while (GameScreen.gameMode != 2 && GameScreen.gameMode != 3 && GameScreen.gameMode != 11 && GameScreen.gameMode != 10) {
            if (unit.type == 51)
                return;
            if (unit.leader != null) {
                unit = unit.leader;
                continue;
            }
            // Direction index times 170, less 85, plus a random spread: index 2 gives 255 plus
            // nextRandom(170).
            unit.wanderAngle = index * 170 - 85 + GameScreen.nextRandom(170);
            int rot = 0;
            // The owner's angle is added after (angle << 2) / 360, the same conversion findHit
            // uses.
            if (unit.ownerId >= 0 && (rot = GameScreen.entities[unit.ownerId].angle) != 0)
                unit.wanderAngle += (rot << 2) / 360;
            int amount = 4;
            int amount2 = 8;
            if (bPathing) {
                amount = 2;
                amount2 = 4;
            }
            // Amplitude 4 to 8 pixels, or 2 to 4 when pathing; the duration of 6 to 8 is counted
            // in render calls.
            unit.wobbleAmplitude = GameScreen.randomRange(amount, amount2);
            unit.wobbleDuration = unit.wobbleTime = GameScreen.randomRange(6, 8);
            break;
        }
    }

    /**
     * Maps the velocity to a six-way heading: 0 right, 3 left, 1 or 2 for right or left with velY
     * >= 0, and 5 or 4 with velY < 0. A horizontal heading needs |velX| strictly above |velY|;
     * with velX 0 one of the two diagonals is picked at random.
     */
    final void updateFacing() {
        int absY = BaseCanvas.absInt(velY);
        int f1 = ((velY < 0) ? 4 : 2);
        int f2 = ((velY < 0) ? 5 : 1);
        if (velX < 0) {
            if (-velX > absY) {
                facing = 3;
            } else {
                facing = f1;
            }
        } else if (velX > 0) {
            if (velX > absY) {
                facing = 0;
            } else {
                facing = f2;
            }
        } else {
            facing = (GameScreen.nextRandom(2) == 0) ? f1 : f2;
        }
    }

    /**
     * Draws the unit's frame, shifted by wobble and shake, then the overlay marker and stun
     * particles; prevType records the drawn frame for setBusy.
     */
    final void render() {
        if ((flags & 1 << 16) != 0 || type == 39 || effect != null)
            return;
        int x = tileX;
        int y = tileY;
        if (wobbleTime > 0) {
            // The wobble phase runs 0 to 768 over the duration: duration 6 and wobbleTime 3 give
            // 256 * 3 * 3 / 6 = 384; past 256 the sine is halved and raised by 32768, then scaled
            // by the amplitude.
            int frac = 256 * 3 * (wobbleDuration - wobbleTime) / wobbleDuration;
            int s = GameScreen.sin2(frac);
            if (frac > 256)
                s = s / 2 + 32768;
            s = s * wobbleAmplitude >> 16;
            int sy = GameScreen.sin2(wanderAngle);
            int cy = GameScreen.cos2(wanderAngle);
            x += cy * s >> 16;
            y += sy * s >> 16;
            wobbleTime--;
        }
        int spr = type;
        // Disabled units draw frame 12 or 54, chosen by bit 30.
        if ((flags & 0x1) != 0)
            if ((flags & 1 << 30) != 0) {
                spr = 12;
            } else {
                spr = 54;
            }
        // During ticks 9 to 5 the stun shows restType; otherwise a held unit (bit 23) or a bit-1
        // unit shows frame 55.
        if (stunTicks < 5) {
            if ((flags & 0x800000) != 0 || (flags & 0x2) != 0)
                spr = 55;
        } else if (!isDisabled()) {
            spr = restType;
        }
        // Bit 3 picks the alternate frames: combatant frames plus 60, and frame 67 in place of 55.
        if ((flags & 1 << 3) != 0)
            if (spr < 7) {
                spr += 60;
            } else if (spr == 55) {
                spr = 67;
            }
        // Random shake of up to 3 pixels while extraFlags bit 3, 7 or 13 is set.
        if ((extraFlags & 0x8) != 0 ||
                (extraFlags & 0x80) != 0 ||
                (extraFlags & 0x2000) != 0) {
            x += BaseCanvas.randomRange(-3, 3);
            y += BaseCanvas.randomRange(-3, 3);
        }
        spriteSheet.drawFrame(BaseCanvas.currentGraphics, spr, x, y, 0);
        // No marker is drawn when effectCount is 0 or exactly 2000.
        if (GameScreen.showOverlay)
            if (effectCount > 0 && effectCount < 2000) {
                GameScreen.sprites[28].drawFrame(BaseCanvas.currentGraphics, 209, tileX, tileY, 0, 0, 0);
            } else if (effectCount > 2000) {
                GameScreen.sprites[28].drawFrame(BaseCanvas.currentGraphics, 210, tileX, tileY, 0, 0, 0);
            }
        prevType = spr;
        if (stunTicks > 0 && stunDelay <= 0)
            particles.drawAnimationFrame(BaseCanvas.currentGraphics, ((flags & 1 << 3) != 0) ? 4 : 0, stunTicks, x, y, 0, 0, 0);
        // Clears bit 17.
        flags &= 0xFFFDFFFF;
    }

    final void moveToTile(int bx, int by) {
        posX = bx << 16;
        posY = by << 16;
    }

    final void syncPosition() {
        updateTile();
        lastTileX = tileX;
        lastTileY = tileY;
        flags |= 1 << 18;
    }

    final void restorePosition() {
        if (ownerId >= 0) {
            projectToScreen(ownerId, anchorX, anchorY, true);
            posX = projX;
            posY = projY;
            updateTile();
        }
    }

    /**
     * Board to screen in 16.16: x = 8 * boardX + 3.5 * boardY pixels (524288 = 8 << 16, 229376 =
     * 3.5 * 65536) and y = -8 * boardY pixels; cell (1, 2) gives x 15 and y -16 before rotation
     * and owner offset.
     */
    static final void projectToScreen(int ownerId, int boardX, int boardY, boolean withOffset) {
        Actor owner = GameScreen.entities[ownerId];
        projX = boardX * 524288 + boardY * 229376;
        projY = 0 + boardY * -524288;
        // For a rotated owner, 8 bits are shifted off before mulFixed and restored after.
        if (owner.angle != 0) {
            projX >>= 8;
            projY >>= 8;
            int tx = BaseCanvas.mulFixed(projX, owner.sinAngle) - BaseCanvas.mulFixed(projY, owner.cosAngle);
            int ty = BaseCanvas.mulFixed(projX, owner.cosAngle) + BaseCanvas.mulFixed(projY, owner.sinAngle);
            projX = tx << 8;
            projY = ty << 8;
        }
        // Drops the fraction so results land on whole pixels.
        projX &= 0xFFFF0000;
        projY &= 0xFFFF0000;
        if (withOffset) {
            projX += owner.x;
            projY += owner.y;
        }
    }

    /**
     * Keeps the attached animation on the unit's pixel position.
     */
    final void updateTile() {
        tileX = posX >> 16;
        tileY = posY >> 16;
        if (hasEffect())
            Sprite.setPosition(effect, tileX, tileY);
    }

    /**
     * Inclusive test against the rectangle widened by 4 pixels on every side.
     */
    final boolean overlaps(int xx, int yy, int w, int h) {
        if (tileX >= xx - 4 && tileX <= xx + w + 4 && tileY >= yy - 4 && tileY <= yy + h + 4)
            return true;
        return false;
    }

    /**
     * Unlinks both directions, so no neighbour keeps a reference to a unit that is about to be
     * recycled.
     */
    final void detachSlots() {
        for (int i = 0; i < 6; i++) {
            Sprite2 slot = slots[i];
            if (slot != null) {
                slots[i] = null;
                slot.slots[slotMap[i]] = null;
            }
        }
    }

    /**
     * True when the cell in that direction lies between playTop and bottomY, not above the owner's
     * y and between the walls; projX and projY are left set to that cell.
     */
    final boolean canReach(int direction, boolean lock) {
        if (ownerId < 0)
            return false;
        Actor owner = GameScreen.entities[ownerId];
        int twx = anchorX + dirOffsetX[direction];
        int twy = anchorY + dirOffsetY[direction];
        projectToScreen(ownerId, twx, twy, true);
        if (projY > GameScreen.bottomY << 16)
            return false;
        if (projY < GameScreen.playTop << 16)
            return false;
        if (projY < owner.y)
            return false;
        if (projX < leftLimit || projX > rightLimit)
            return false;
        return true;
    }

    /**
     * Creates only missing pool objects, so repeat calls keep existing objects and their order in
     * units; count goes to 0, the grid is cleared and the sprite sheets are fetched after
     * GameScreen.initSprites2.
     */
    public static final void initPool() {
        count = 0;
        for (short i = 0; i < capacity; i++) {
            if (pool[i] == null) {
                Sprite2 s = new Sprite2(i);
                pool[i] = s;
                units[i] = s;
            }
        }
        pendingEffects = 0;
        hasHostiles = false;
        cooldown = 0;
        escapedCount = 0;
        streak = 0;
        idleStreak = 0;
        maxStreak = 0;
        attackCount = 0;
        lastType = -1;
        clearStatic();
        GameScreen.initSprites2();
        spriteSheet = GameScreen.sprites[28];
        arrowSheet = GameScreen.sprites[42];
        particles = GameScreen.sprites[43];
    }

    /**
     * Drops every unit and owner; initPool must run again before any further use.
     */
    public static final void releasePool() {
        for (short i = 0; i < capacity; i++) {
            pool[i] = null;
            units[i] = null;
        }
        GameScreen.clearTargets();
        for (int i = 0; i < GameScreen.entities.length; i++) {
            if (GameScreen.entities[i] != null)
                GameScreen.entities[i].members = null;
            GameScreen.entities[i] = null;
        }
        pendingEffects = 0;
        spriteSheet = null;
        arrowSheet = null;
        particles = null;
    }

    /**
     * Each margin is GameScreen's plus 4: a 240-pixel screen with marginRight 10 gives rightMargin
     * 14 and rightLimit 226 << 16.
     */
    public static final void computeBounds() {
        int marginbase = 4;
        leftMargin = GameScreen.marginLeft + marginbase;
        rightMargin = GameScreen.marginRight + marginbase;
        leftLimit = leftMargin << 16;
        rightLimit = BaseCanvas.getScreenWidth() - rightMargin << 16;
    }

    public static final int getOffsetX(int index) {
        return dirOffsetX[index];
    }

    public static final int getOffsetY(int index) {
        return dirOffsetY[index];
    }

    /**
     * Both arguments range over -1..1 and are shifted by one to index the table.
     */
    public static final int getTurnRule(int i, int j) {
        return turnTable[i + 1][j + 1];
    }

    /**
     * Clears bit 15 on live units only, indices below count.
     */
    public static final void clearSelection() {
        for (int i = 0; i < count; i++) {
            Sprite2 s = units[i];
            s.flags &= 0xFFFF7FFF;
        }
    }

    /**
     * Recomputes every counter from scratch over the live, non-falling units; updateAll calls it
     * after ticking.
     */
    public static final void updateStats() {
        allIdle = true;
        stateDirty = false;
        for (int i = 0; i < 7; i++)
            typeCounts[i] = 0;
        hasHostiles = false;
        typeBits = 0;
        activeCount = 0;
        aboveLimitCount = 0;
        farthestCount = 0;
        farCount = 0;
        midCount = 0;
        nearCount = 0;
        int prevFight = fightCount;
        fightCount = 0;
        topEdge = BaseCanvas.getScreenHeight();
        for (int i = 0; i < count; i++) {
            Sprite2 unit = units[i];
            if (!unit.isAlive())
                continue;
            if (unit.type < 7) {
                typeCounts[unit.type]++;
                // Only idle, enabled units mark their type in typeBits.
                if (!unit.isDisabled() &&
                        unit.timer < 0 &&
                        (unit.flags & 1 << 25) == 0)
                    typeBits |= 1 << unit.type;
            }
            if (unit.canRetarget() && (unit.flags & 1 << 16) == 0 && unit.type != 39)
                activeCount++;
            if (unit.ownerId != -1 && unit.timer != -1)
                fightCount++;
            if (unit.ownerId >= 0) {
                if (unit.anchorY != 0 && unit.type != 39)
                    allIdle = false;
                // posY shifted down 4 pixels (1 << 18 = 4 << 16) is compared against GameScreen's
                // band limits.
                int height = unit.posY + (1 << 18);
                if (height < GameScreen.skinBz) {
                    nearCount++;
                } else if (height < GameScreen.wallBlock) {
                    midCount++;
                } else if (height < GameScreen.cameraLookYAlt) {
                    farCount++;
                } else {
                    farthestCount++;
                }
                if (height > GameScreen.transparentArc)
                    aboveLimitCount++;
                if (unit.tileY < topEdge)
                    topEdge = unit.tileY;
            }
            if (unit.ownerId == -1) {
                if (!isSpecialType(unit.type))
                    hasHostiles = true;
                if (GameScreen.playerCount == 2)
                    alarm = true;
            }
        }
        if (!hasHostiles)
            fireReady = false;
        // Command 31 is queued on the frame the last running fight ends.
        if (prevFight > 0 && fightCount == 0)
            GameScreen.queueCommand(31);
    }

    public static final int getTypeBits() {
        return typeBits;
    }

    public static final boolean hasHostiles() {
        return hasHostiles;
    }

    /**
     * Reads through a record list laid out as in loadLevel, keeping only whether some order type
     * is 1, 6, 9 or 11; any exception, such as running out of data, ends the read quietly.
     */
    public static final void readOrders(byte[] data) {
        try {
            // len is a signed byte, so a count above 127 reads negative and the loop does not run.
            byte len = GameScreen.readByte(data);
            for (int i = 0; i < len; i++) {
                GameScreen.readShort(data);
                GameScreen.readShort(data);
                GameScreen.readByte(data);
                byte orderType = GameScreen.readByte(data);
                GameScreen.readByte(data);
                GameScreen.readByte(data);
                GameScreen.readByte(data);
                GameScreen.readShort(data);
                GameScreen.readByte(data);
                switch (orderType) {
                    case 1:
                    case 6:
                    case 9:
                    case 11:
                        GameScreen.flagsArray[0] = true;
                        break;
                }
                int subCount = GameScreen.readInt(data);
                for (int j = 0; j < subCount; j++) {
                    GameScreen.readByte(data);
                    GameScreen.readByte(data);
                    byte subAttr = GameScreen.readByte(data);
                    GameScreen.readInt(data);
                    // A type 51 entry carries two extra bytes.
                    if (hasPayload(subAttr)) {
                        GameScreen.readByte(data);
                        GameScreen.readByte(data);
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Reads each owner's record and places it, spawns only units whose level equals
     * GameScreen.currentLevel and reads past the rest; afterwards positions are snapped,
     * statistics rebuilt and the update order shuffled. An exception ends the record loop, but the
     * steps after it still run.
     */
    public static final void loadLevel(byte[] data) {
        try {
            // From level 1 on, outside two-player games, the units appear through staggered stuns.
            boolean bConquer = (GameScreen.currentLevel > 0);
            if (GameScreen.playerCount == 2)
                bConquer = false;
            byte len = GameScreen.readByte(data);
            typeMask = 0;
            GameScreen.loadedUnits = 0;
            GameScreen.unitsSpawned = 0;
            GameScreen.resetSprites();
            for (int i = 0; i < len; i++) {
                short offx = GameScreen.readShort(data);
                short offy = GameScreen.readShort(data);

                // Both offsets are per-mille: offx 500 on a 240-pixel screen gives x 120, and y is
                // skinBx plus offy per-mille of skinBy.
                int px = offx * BaseCanvas.getScreenWidth() / 1000;
                int py = GameScreen.skinBx + offy * GameScreen.skinBy / 1000;

                if (GameScreen.mode == 4 && GameScreen.levelIndex == 2)
                    py += 10;

                GameScreen.setPosition(i, px << 16, py << 16);
                GameScreen.setSpriteWidth(i, py << 16);
                byte level = GameScreen.readByte(data);
                byte orientation = GameScreen.readByte(data);
                byte rotated = GameScreen.readByte(data);
                byte state = GameScreen.readByte(data);
                byte damage = GameScreen.readByte(data);
                short flags = GameScreen.readShort(data);
                byte count = GameScreen.readByte(data);
                // Orientation 0 places the owner 8 pixels lower (512 * 1024 = 8 << 16).
                if (orientation == 0)
                    GameScreen.setPosition(i, px << 16, (py << 16) + 512 * 1024);
                GameScreen.setSprite(i, orientation, rotated, state, damage,
                        flags, count);
                // waveCount ends up one above the highest level in the data.
                if (level >= GameScreen.waveCount)
                    GameScreen.waveCount = level + 1;
                int unitCount = GameScreen.readInt(data);
                GameScreen.loadedUnits += unitCount;
                for (int it = 0; it < unitCount; it++) {
                    if (level == GameScreen.currentLevel) {
                        GameScreen.unitsSpawned++;
                        Sprite2 unit = spawn();
                        byte ownerId = GameScreen.readByte(data);
                        byte type = GameScreen.readByte(data);
                        // The entry's second byte goes to addBubble; the third becomes the unit
                        // type.
                        unit.type = GameScreen.readByte(data);
                        unit.flags |= GameScreen.readInt(data);
                        // Enabled units get their lasting marker, if their type has one.
                        if ((unit.flags & 1) == 0)
                            spawnMarker(unit);
                        if (hasPayload(unit.type)) {
                            byte low = GameScreen.readByte(data);
                            // Low byte into bits 0-7, high byte into bits 16-23, read back by
                            // getPayloadLow and getPayloadHigh.
                            unit.payload |= low & 0xFF;
                            byte high = GameScreen.readByte(data);
                            unit.payload |= (high & 0xFF) << 16;
                            GameScreen.addTarget(unit);
                        }
                        if ((unit.flags & 1 << 5) != 0)
                            GameScreen.boolTable[0] = false;
                        if ((unit.flags & 1 << 6) != 0)
                            GameScreen.boolTable[1] = false;
                        if ((unit.flags & 1 << 7) != 0)
                            GameScreen.boolTable[2] = false;
                        if (unit.isCombatant())
                            typeMask |= 1 << unit.type;
                        GameScreen.addBubble(unit, i, ownerId, type);
                        unit.flags |= 1 << 22;
                        unit.syncPosition();
                        unit.updateGridCell();
                        // Each unit's stun is delayed by its position it within the owner, and
                        // frame 39 shows first.
                        if (bConquer) {
                            unit.prevType = 39;
                            unit.setBusy(it);
                        }
                        continue;
                    }
                    // A unit of another level is read field by field and discarded.
                    GameScreen.readByte(data);
                    GameScreen.readByte(data);
                    byte skipType = GameScreen.readByte(data);
                    GameScreen.readInt(data);
                    if (hasPayload(skipType)) {
                        GameScreen.readByte(data);
                        GameScreen.readByte(data);
                    }
                }
                GameScreen.prepareBigBubbles(i);
                Actor owner = GameScreen.entities[i];
                owner.prevCount = owner.memberCount;
                owner.prevFrame = 0;
                owner.frameIndex = 0;
            }
        } catch (Exception e) {
        }
        // Snaps every attached unit onto its owner's board.
        for (int i = 0; i < count; i++)
            units[i].restorePosition();
        updateStats();
        // The height bands counted by updateStats are zeroed again.
        aboveLimitCount = farthestCount = farCount = midCount = nearCount = 0;
        // Shuffle the update order
        for (int i1 = 0; i1 < count; i1++) {
            // Each position is swapped with one picked by nextRandom(count - 1).
            int r = GameScreen.nextRandom(count - 1);
            Sprite2 temp = units[i1];
            units[i1] = units[r];
            units[r] = temp;
        }
    }

    /**
     * Hold on: attached units not yet held and not of type 56 remember their type and get bit 23,
     * which render shows as frame 55; hold off returns them through a stun that starts from frame
     * 55. bQuiet skips the stun, and every unit gets bit 18.
     */
    public static final void setHold(boolean bHold, boolean bQuiet) {
        if (bHold)
            GameScreen.resetPositions();
        for (int i = 0; i < count; i++) {
            Sprite2 unit = units[i];
            if (bHold) {
                if ((unit.flags & 0x800000) == 0 &&
                        unit.ownerId >= 0 &&
                        unit.type != 56) {
                    unit.prevType = unit.type;
                    if (!bQuiet)
                        unit.setBusy(0);
                    unit.flags |= 0x800000;
                }
            } else if ((unit.flags & 0x800000) != 0) {
                unit.prevType = 55;
                if (!bQuiet)
                    unit.setBusy(0);
                unit.flags &= 0xFF7FFFFF;
            }
            unit.flags |= 1 << 18;
        }
    }

    /**
     * True when an attached unit in the 4 by 4 cells around the point lies within 11 pixels
     * Manhattan.
     */
    public static final boolean isNearDefender(int wx, int wy, int type) {
        boolean result = false;
        if (gridHasUnits(wx, wy, 4)) {
            for (int i = 0; i < nearbyCount; i++) {
                Sprite2 d = nearby[i];
                int dx = wx - d.posX;
                int dy = wy - d.posY;
                if (((dx < 0) ? -dx : dx) + ((dy < 0) ? -dy : dy) <=
                        11 << 16) {
                    result = true;
                    break;
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Manhattan distance in 16.16.
     */
    public static final int distanceBetween(Sprite2 unit, Sprite2 target) {
        int dx = target.posX - unit.posX;
        int dy = target.posY - unit.posY;
        return ((dx < 0) ? -dx : dx) + ((dy < 0) ? -dy : dy);
    }

    public static final int manhattan(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return ((dx < 0) ? -dx : dx) + ((dy < 0) ? -dy : dy);
    }

    public static final void updateAll() {
        frameSlot = ++frameSlot % 5;
        if (GameScreen.removeCommand(44))
            setHold(true, false);
        if (GameScreen.removeCommand(45))
            setHold(false, false);
        // Command 24 re-enables every disabled unit with a stun, clearing bits 0 and 30 and
        // lowering its owner's activeCount.
        if (GameScreen.removeCommand(24))
            for (int i = 0; i < count; i++) {
                Sprite2 unit = units[i];
                if ((unit.flags & 0x1) != 0) {
                    unit.setBusy(0);
                    unit.flags &= 0xFFFFFFFE;
                    unit.flags &= 0xBFFFFFFF;
                    if (unit.ownerId >= 0)
                        GameScreen.entities[unit.ownerId].activeCount--;
                }
            }
        GameScreen.updateAlarm();
        // Move removed units behind the active range and recycle them
        for (int i1 = 0; i1 < count; i1++) {
            // A removed unit trades places with the last live one: with count 5 and a removal at
            // 1, units[1] takes units[4], the removed one goes to 4, count becomes 4 and index 1
            // is checked again.
            Sprite2 unit1 = units[i1];
            if ((unit1.flags & 1 << 16) != 0) {
                short idx = unit1.index;
                Sprite2 u2 = (idx == -1) ? null : pool[idx];
                count--;
                GameScreen.removeTarget(u2);
                u2.detachSlots();
                int s = 0;
                while (units[s] != u2)
                    s++;
                units[s] = units[count];
                units[count] = u2;
                u2.reset();
                i1--;
            }
        }
        // Snapshots run before tick, so movement is measured against the previous frame.
        for (int u1 = 0; u1 < count; u1++) {
            Sprite2 unit1 = units[u1];
            if ((unit1.flags & 1 << 18) != 0) {
                unit1.flags &= 0xFFFBFFFF;
                unit1.lastTileX = unit1.tileX;
                unit1.lastTileY = unit1.tileY;
                if (GameScreen.gameMode != 8 && GameScreen.gameMode != 9)
                    unit1.updateGridCell();
            }
        }
        // In game modes 8 and 9 the grid is rebuilt whole instead of cell by cell.
        if (GameScreen.gameMode == 8 || GameScreen.gameMode == 9)
            rebuildGrid();
        resetQueued = false;
        fired = false;
        movedCount = 0;
        // Changing the start index spreads who moves first across frames.
        if (count > 0)
            rotation %= count;
        int start = rotation;
        for (int loop = 0; loop < count; loop++) {
            Sprite2 unit1 = units[(loop + start) % count];
            unit1.tick();
        }
        updateStats();
        GameScreen.updateLaneBounds();
        GameScreen.resolveCollisions();
        // Single player in mode 0 or 8: once no lane is active, currentLevel advances and the next
        // wave loads, or command 50 is queued after the last.
        if ((GameScreen.gameMode == 0 || GameScreen.gameMode == 8) &&
                GameScreen.playerCount == 1 &&
                GameScreen.countActiveLanes(false) == 0 &&
                !GameScreen.gameOver &&
                GameScreen.lastLevel != GameScreen.currentLevel)
            if (++GameScreen.currentLevel < GameScreen.waveCount && GameScreen.lastLevel != GameScreen.currentLevel) {
                GameScreen.loadLevel();
            } else {
                GameScreen.queueCommand(50);
            }
        // cooldown keeps falling below zero; assignTarget sets it again.
        cooldown -= BaseCanvas.elapsedMillis;
        if (gridDirty) {
            rebuildGrid();
            gridDirty = false;
        }
    }

    /**
     * Three passes, each drawn over the last: bit-3 units, then other combatants, then all other
     * types.
     */
    public static final void renderAll() {
        GameScreen.setBoardClip();
        for (int i = 0; i < count; i++) {
            Sprite2 unit = units[i];
            if ((unit.flags & 1 << 3) != 0)
                unit.render();
        }
        for (int i1 = 0; i1 < count; i1++) {
            Sprite2 unit1 = units[i1];
            if ((unit1.flags & 1 << 3) == 0 && unit1.type < 7)
                unit1.render();
        }
        for (int u2 = 0; u2 < count; u2++) {
            Sprite2 unit1 = units[u2];
            if ((unit1.flags & 1 << 3) == 0 && unit1.type >= 7)
                unit1.render();
        }
    }

    /**
     * Clears the grid only; units keep their gridX and gridY.
     */
    private static void clearStatic() {
        for (int y = 0; y < grid[0].length; y++)
            for (int x = 0; x < grid.length; x++)
                grid[x][y] = null;
    }

    /**
     * When two units share a cell, the later one in units keeps it.
     */
    private static void rebuildGrid() {
        clearStatic();
        for (int i = 0; i < count; i++) {
            Sprite2 unit = units[i];
            if (unit != null)
                if (unit.ownerId >= 0) {
                    unit.gridX = unit.posX >> 19;
                    unit.gridY = unit.posY >> 19;
                    if (unit.gridX < 0 || unit.gridX >= grid.length || unit.gridY < 0 || unit.gridY >= grid[0].length) {
                        unit.gridY = unit.gridX = -1;
                    } else {
                        grid[unit.gridX][unit.gridY] = unit;
                    }
                } else {
                    unit.gridY = unit.gridX = -1;
                }
        }
    }

    /**
     * Collects the units in a size by size block around the point's cell, clipped to the grid:
     * size 4 spans cx - 2 to cx + 1 and size 5 spans cx - 2 to cx + 2.
     */
    private static boolean gridHasUnits(int wx, int wy, int size) {
        int cy = wy >> 19;
        int cx = wx >> 19;
        nearbyCount = 0;
        int x0 = cx - (size >> 1);
        int x1 = x0 + size;
        if (x0 < 0)
            x0 = 0;
        if (x1 >= gridCols)
            x1 = gridCols;
        int y0 = cy - (size >> 1);
        int y1 = y0 + size;
        if (y0 < 0)
            y0 = 0;
        if (y1 >= gridRows)
            y1 = gridRows;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                Sprite2 u = grid[x][y];
                if (u != null) {
                    nearby[nearbyCount] = u;
                    nearbyCount++;
                }
            }
        }
        if (nearbyCount > 0)
            return true;
        return false;
    }

    /**
     * An unattached unit leaves its cell; an attached unit with positive coordinates inside the
     * grid takes the cell of its position, replacing any occupant.
     */
    final void updateGridCell() {
        if (ownerId < 0) {
            Sprite2 unit = this;
            int x = gridX;
            int y = unit.gridY;
            if (x >= 0 && y >= 0)
                grid[x][y] = null;
            unit.gridX = -1;
            unit.gridY = -1;
        }
        int ogx = gridX;
        int ogy = gridY;
        int ngx = -1;
        int ngy = -1;
        // A position of 0 or below gives no cell.
        if (posX > 0 && posY > 0) {
            ngx = posX >> 19;
            ngy = posY >> 19;
        }
        if (ogx != ngx || ogy != ngy) {
            if (ogx >= 0)
                grid[ogx][ogy] = null;
            if (ownerId >= 0 && ngx >= 0 && ngx < gridCols && ngy >= 0 && ngy < gridRows) {
                grid[ngx][ngy] = this;
            } else {
                ngx = -1;
                ngy = -1;
            }
            gridX = ngx;
            gridY = ngy;
        }
    }

    /**
     * Finds the first attached, idle unit within 10 pixels, then walks the step from its start in
     * one-pixel strides to place the contact in hitX and hitY and its direction in dirIndex; the
     * unit goes to target.
     */
    private static boolean findHit(int wx, int wy, int xOff, int yOff) {
        boolean found = false;
        gridHasUnits(wx, wy, 5);
        for (int i = 0; i < nearbyCount; i++) {
            Sprite2 d = nearby[i];
            // Once a hit is found the other candidates are skipped; each passes a 16-pixel box
            // test before the radius test, distance squared below 100.
            if (!found && d.ownerId >= 0 && d.timer < 0)
                if ((((d.tileX - (wx >> 16) < 0) ? -(d.tileX - (wx >> 16)) : (d.tileX - (wx >> 16))) <= 16)) {
                    if ((((d.tileY - (wy >> 16) < 0) ? -(d.tileY - (wy >> 16)) : (d.tileY - (wy >> 16))) <= 16))
                        if ((d.tileX - (wx >> 16)) * (d.tileX - (wx >> 16)) +
                                (d.tileY - (wy >> 16)) * (d.tileY - (wy >> 16)) < 10 * 10) {
                            // Walk back along this step's path to find the first contact point
                            int w = ((xOff < 0) ? -xOff : xOff) >> 16;
                            int h = ((yOff < 0) ? -yOff : yOff) >> 16;
                            // span is the step's larger axis in pixels; a step shorter than one
                            // pixel on both axes gives span 0, the walk does not run and no hit is
                            // reported.
                            int span = (w > h) ? w : h;
                            int sx = wx - xOff;
                            int sy = wy - yOff;
                            int dx;
                            int dy;
                            if (span != 0) {
                                dx = xOff / span;
                                dy = yOff / span;
                            } else {
                                dx = 0;
                                dy = 0;
                            }
                            while (span-- > 0) {
                                int xx = sx >> 16;
                                int yy = sy >> 16;
                                if ((d.tileX - xx) * (d.tileX - xx) +
                                        (d.tileY - yy) * (d.tileY - yy) < 10 * 10) {
                                    Actor on = GameScreen.entities[d.ownerId];
                                    // The angle from the target to the contact point is turned
                                    // back by the owner's rotation and kept in 0..1023.
                                    int angle = GameScreen.angle(yy - d.tileY,
                                            xx - d.tileX);
                                    if (on.angle != 0) {
                                        angle -= (on.angle << 2) / 360;
                                        if (angle < 0)
                                            angle += 1024;
                                    }
                                    // Rounds to the nearest of six directions, 170 units each:
                                    // angle 0 gives 0, 170 gives 1, and 1020 gives 1105 / 170 = 6,
                                    // which wraps to 0.
                                    dirIndex = (angle + 85) / 170 % 6;
                                    // Directions 4 and 5 are accepted only for an owner kind other
                                    // than 0, an owner with no slots that needs a pull, or a
                                    // target with negative anchorY; otherwise the walk goes on.
                                    if (on.kind != 0 || on.slotCount == 0 && on.needsPull || d.anchorY < 0 || (dirIndex != 4 && dirIndex != 5)) {
                                        target = d;
                                        found = true;
                                        hitX = sx;
                                        hitY = sy;
                                        break;
                                    }
                                }
                                sx += dx;
                                sy += dy;
                            }
                        }
                }
        }
        return found;
    }

    /**
     * Schedules removal of the root of unit's leader chain after effect * 1000 / 16 ms (0 is now,
     * 1 is 62, 3 is 187), unless bit 2 protects it or, in aiMode 1, bit 14 or type 39 does.
     */
    public static final void applyEffect(Sprite2 unit, int effect, boolean mode) {

        while (true) {

            if ((unit.flags & 0x4) != 0)
                break;

            if (GameScreen.aiMode == 1 && ((unit.flags & 0x4000) != 0 || unit.type == 39))
                break;

            if (unit.leader != null) {
                unit = unit.leader;
                continue;
            }

            int time = effect * 1000 / 16;
            // Set even when the timer is left as it was.
            pathing = true;

            if ((unit.flags & 0x2) != 0) {
                unit.prevType = 55;
                unit.setBusy(0);

                unit.flags &= 0xFFFFFFFD;
            }

            // Only ever shortens: timer 100 with a new 62 becomes 62, while timer 30 stays 30.
            if (unit.timer < 0 || unit.timer > time) {
                unit.timer = time;

                // mode also halts the unit and turns off gravity.
                if (mode) {
                    unit.velX = 0;
                    unit.velY = 0;
                    unit.flags &= ~(1 << 19);
                }
            }

            break;
        }
    }

    /**
     * Plays the removal animation and sound cue for unit; it schedules nothing.
     */
    public static final void applyEffect(Sprite2 unit, int effect) {
        int wait = -1;
        // The cue is chosen by type first; bit 26 and type 53 override it.
        if (unit.type == 7 || unit.type == 8 || unit.type == 9 ||
                (unit.type >= 14 && unit.type <= 20) ||
                unit.type >= 81 || (unit.extraFlags & 0x800) != 0) {
            if (!isSpecialType(unit.type))
                wait = 25;
        } else if (unit.type >= 21 && unit.type <= 27) {
            wait = 26;
        }
        if ((unit.flags & 1 << 26) != 0)
            wait = 24;
        // Bit 9 forces frame 0.
        if ((unit.flags & 1 << 9) != 0)
            effect = 0;
        if (effect == 3)
            effect = 10;
        // Sheet and frame: types 40 and 53 use frame 125 on sheet 28 unless effect is 2; types 10,
        // 42 and 21 to 27 use frame 10 on sheet 38.
        int sheet = 38;
        if (unit.type == 53 || unit.type == 40) {
            if (effect != 2) {
                sheet = 28;
                effect = 125;
            }
        } else if (unit.type == 10 || unit.type == 42) {
            effect = 10;
            sheet = 38;
        } else if (unit.type >= 21 && unit.type <= 27) {
            effect = 10;
            sheet = 38;
        }
        if (unit.type == 53)
            wait = 28;
        // Frames below 3 run at speed 100, others at 200.
        int speed = (effect < 3) ? 100 : 200;
        if (isSpecialType(unit.type)) {
            effect = 10;
            sheet = 38;
        } else if (GameScreen.gameOver && !GameScreen.backlightOn) {
            effect = 0;
            sheet = 38;
        }
        Sprite fx = null;
        // Effect 2 plays no animation, only cue 22.
        if (effect == 2) {
            wait = 22;
        } else {
            fx = Sprite.spawnAnimation(GameScreen.sprites[sheet], 0, unit.tileX, unit.tileY, effect, speed, 10, 4, 282);
        }
        // Each animation started counts in pendingEffects until a command 26 acknowledges it.
        if (fx != null) {
            pendingEffects++;
            Sprite.setForeground(fx);
        }
        if (GameScreen.screenId == 9 && unit.type == 41 && (GameScreen.gameMode != 11 || !GameScreen.clearing)) {
            GameScreen.stopSounds();
            if (!GameScreen.isSoundPlaying())
                GameScreen.stopCurrentSound();
            wait = 30;
        }
        // Outside screen 17, an effect 2 without extraFlags bit 9 also adds to the alarm and fuel
        // totals.
        if (GameScreen.screenId != 17 &&
                (unit.extraFlags & 0x200) == 0 && effect == 2) {
            GameScreen.alarmTotal++;
            GameScreen.fuel++;
        }
        if (GameScreen.gameMode == 11 && !GameScreen.timerRunning && !GameScreen.clearing) {
            Sprite.spawnDefault();
            GameScreen.timerRunning = true;
        }
        if (GameScreen.airborne) {
            int type = unit.type;
            boolean bHide = false;
            for (int i = 0; i < GameScreen.colorPalette2.length; i++) {
                if (type == GameScreen.colorPalette2[i]) {
                    bHide = true;
                    break;
                }
            }
            if (bHide)
                GameScreen.dropBubble(unit);
        }
        // When the previous cue was 25, cue 22 is handed to GameScreen as a delayed sound with the
        // current time instead of playing now.
        if (wait >= 0) {
            if (GameScreen.lastCue == 25 && wait == 22) {
                GameScreen.delayedSoundPending = true;
                GameScreen.delayedSound = wait;
                GameScreen.delayedSoundTime = System.currentTimeMillis();
                return;
            }
            if (!GameScreen.delayedSoundPending && wait == 35 && GameScreen.isSoundLoaded(0) && !GameScreen.isSoundPlaying()) {
                GameScreen.stopCurrentSound();
                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                }
            }
            GameScreen.playSfx(wait);
            GameScreen.lastCue = wait;
        }
    }

    /**
     * Consumes every queued command 26, one pendingEffects each; pathing clears when the last one
     * is taken.
     */
    public static final void resetSelection() {
        while (GameScreen.removeCommand(26)) {
            if (pendingEffects <= 1)
                pathing = false;
            pendingEffects--;
        }
    }

    public static final boolean hasPending() {
        return (pendingEffects > 0);
    }

    /**
     * Takes the next object after the live range, which is where updateAll parks recycled units;
     * returns null when all capacity objects are live.
     */
    public static final Sprite2 spawn() {
        if (count >= capacity)
            return null;
        Sprite2 unit = units[count];
        alertFlag = false;
        count++;
        // Bit 13 marks a unit that came from spawn.
        unit.flags |= 1 << 13;
        return unit;
    }

    /**
     * Resets every pool object and empties the live range; the order in units is kept.
     */
    public static final void resetAll() {
        for (short i = 0; i < capacity; i++) {
            if (pool[i] != null)
                pool[i].reset();
        }
        count = 0;
        GameScreen.clearTargets();
        clearStatic();
    }

    public static void kill(Sprite2 unit) {
        unit.ownerId = -2;
        unit.velX = 0;
        unit.velY = 0;
        unit.flags |= 1 << 25;
        // tick starts the fall only on a later frame, whose number differs from this one.
        GameScreen.lastRespawnFrame = BaseCanvas.frameCount;
        unit.respawnTimer = 150;
    }

    static final boolean isSpecial(int t) {
        return isSpecialType(t);
    }

    /**
     * Types 46 to 50 and 84.
     */
    private static boolean isSpecialType(int t) {
        return ((t >= 46 && t <= 50) || t == 84);
    }

    private boolean hasEffect() {
        return (effect != null && effect.anim != null);
    }

    /**
     * Bit 20 without an animation: such a unit passes the walls and ceiling without bouncing.
     */
    private boolean isWaitingForEffect() {
        return ((flags & 1 << 20) != 0 && !hasEffect());
    }

    /**
     * False with any of bits 20, 25, 27 or 29, when disabled, or while a timer runs.
     */
    final boolean canRetarget() {
        return ((flags & 0x2000000) == 0 &&
                (flags & 0x100000) == 0 &&
                (flags & 0x8000000) == 0 &&
                (flags & 0x20000000) == 0 &&
                !isDisabled() &&
                timer < 0);
    }

    /**
     * Turns the unit into type 81, which a shot turns into a blast in tick.
     */
    final void startDeath() {
        type = 81;
        effect = Sprite.spawnAnimationDefault(GameScreen.sprites[28], 0, tileX, tileY, 50 + 7, 200, 20, 15);
        GameScreen.playSfx(31);
    }

    /**
     * engage runs first while the unit is still attached, then it leaves its board and is marked
     * removed.
     */
    private void despawn() {
        engage(0);
        GameScreen.removeBubble(this);
        GameScreen.clearLane(ownerId, false);
        applyEffect(this, 3);
        flags |= 1 << 16;
    }

    private static boolean hasPayload(int t) {
        return (t == 51);
    }

    /**
     * With bLimit only enabled combatants change; the same type is ignored; otherwise a stun with
     * delay frames shows the change.
     */
    final void changeType(int i, boolean bLimit, int delay) {
        if (bLimit && !isCombatant())
            return;
        if (i != type) {
            prevType = type;
            type = i;
            setBusy(delay);
            GameScreen.playSfx(38);
        }
    }

    final int getPayloadLow() {
        if (hasPayload(type))
            return payload & 0xFF;
        return -1;
    }

    final int getPayloadHigh() {
        if (hasPayload(type))
            return payload >> 16;
        return -1;
    }

    /**
     * Uses the reinforcement chosen by ammo2 if its count in cellTypes is below unlockCounts, then
     * raises that count; returns false when GameScreen.isConfirmed is set or nothing is left.
     */
    private boolean tryCallReinforcement() {
        boolean success = false;
        if (GameScreen.isConfirmed)
            return false;
        if (GameScreen.ammo2 == 2 && GameScreen.cellTypes[2] < GameScreen.unlockCounts[2]) {
            GameScreen.cellTypes[2]++;
            GameScreen.setTransition(2);
            int lim = tileY - 20;
            for (int u = 0; u < count; u++) {
                Sprite2 unit = units[u];
                if (unit.tileY > lim) {
                    Sprite2 unit2 = unit;
                    if (unit != null && !unit2.isDisabled()) {
                        unit2.extraFlags |= 0x1000;
                        applyEffect(unit2, 0, true);
                        applyEffect(unit2, 0);
                    }
                }
            }
            GameScreen.playSfx(25);
            GameScreen.showCursorA(2);
            success = true;
        } else if (GameScreen.ammo2 == 1 && GameScreen.cellTypes[1] < GameScreen.unlockCounts[1]) {
            // Option 1 blasts a 30-pixel radius around this unit, option 0 a 20-pixel one.
            GameScreen.cellTypes[1]++;
            GameScreen.setTransition(1);
            GameScreen.applyBlastRadius(posX, posY, 30);
            applyEffect(this, 13);
            GameScreen.playSfx(25);
            GameScreen.showCursorA(1);
            success = true;
        } else if (GameScreen.ammo2 == 0 && GameScreen.cellTypes[0] < GameScreen.unlockCounts[0]) {
            GameScreen.cellTypes[0]++;
            GameScreen.setTransition(0);
            GameScreen.applyBlastRadius(posX, posY, 20);
            applyEffect(this, 0);
            GameScreen.playSfx(25);
            GameScreen.showCursorA(0);
            success = true;
        }
        if (success && GameScreen.aiMode == 2)
            GameScreen.queueCommand(98);
        return success;
    }

    /**
     * Each enabled neighbour not of type 39 is scheduled 62 ms after the previous, and for each of
     * them the lane is nudged back by this unit's offset from its owner; then this unit goes.
     */
    private void performSpecialAbility() {
        int count = 1;
        for (int slot = 0; slot < 6; slot++) {
            Sprite2 unit = slots[slot];
            if (unit != null && !unit.isDisabled() &&
                    unit.type != 39) {
                unit.targetOffX = unit.posX - posX;
                unit.targetOffY = unit.posY - posY;
                GameScreen.addScore(GameScreen.playerLevelCap, 0);
                unit.extraFlags |= 0x1000;
                applyEffect(unit, count++, true);
                Actor owner = GameScreen.entities[ownerId];
                int dx = posX - owner.x;
                int dy = posY - owner.y;
                GameScreen.nudgeLane(ownerId, -dx, -dy);
            }
        }
        GameScreen.removeBubble(this);
        applyEffect(this, 0);
        GameScreen.killCount++;
        if (GameScreen.aiMode == 2)
            GameScreen.queueCommand(98);
    }

    /**
     * The lane is cleared for the owner held at the start of the tick.
     */
    private void remove() {
        flags |= 1 << 16;
        if (prevOwner >= 0)
            GameScreen.clearLane(prevOwner, false);
        GameScreen.onBubbleDestroyed(this);
    }

    /**
     * Among live attached disabled units, counts those whose bit 30 equals bPlayer and stops at
     * the second one that differs; command 24, which re-enables all, is queued when none differs,
     * or one differs and none matches.
     */
    static void checkVictory(boolean bPlayer) {
        int active = 0;
        int blocked = 0;
        for (int i = 0; i < count; i++) {
            Sprite2 unit = units[i];
            if ((unit.flags & 1 << 25) == 0 &&
                    unit.ownerId > -1) {
                if ((unit.flags & 0x1) == 0 || ((unit.flags & 1 << 30) != 0) == bPlayer) {
                    if ((unit.flags & 0x1) != 0)
                        active++;
                } else {
                    if (blocked != 0)
                        return;
                    blocked++;
                }
            }
        }
        if (blocked == 0 || (blocked == 1 && active == 0)) {
            GameScreen.queueCommand(24);
            GameScreen.playSfx(30);
        }
    }

    /**
     * Only types 7 and 84 get a lasting marker animation; any other unit just loses its animation.
     */
    static void spawnMarker(Sprite2 unit) {
        if (unit.effect != null) {
            Sprite.release(unit.effect);
            unit.effect = null;
        }
        int offset;
        switch (unit.type) {
            case 7:
                offset = 7;
                break;
            case 84:
                offset = 50 + 9;
                break;
            default:
                return;
        }
        unit.effect = Sprite.spawnAnimationDefault(GameScreen.sprites[28], 0, unit.tileX, unit.tileY, offset, 800, 20, 15);
        Sprite.setForeground(unit.effect);
    }

    /**
     * Replaces the type with GameScreen.getSpeedTier and shows it through a stun.
     */
    static final void respawnAsRandom(Sprite2 dead) {
        if (dead.effect != null) {
            Sprite.release(dead.effect);
            dead.effect = null;
        }
        dead.type = GameScreen.getSpeedTier();
        dead.setBusy(0);
    }

    /**
     * extraFlags bit 13 makes render shake the unit; type 10 stores type in rank, while types 40
     * and 53 count hits in rank.
     */
    private static void setDirection(Sprite2 u, int type) {
        u.extraFlags |= 0x2000;
        if (u.type == 10) {
            u.rank = (byte) type;
        } else if (u.type == 40 || u.type == 53) {
            u.rank++;
        }
    }

    /**
     * True for types 79, 80 and 81.
     */
    static boolean isLeaderType(Sprite2 u) {
        return (u.type == 79 || u.type == 80 || u.type == 81);
    }
}
