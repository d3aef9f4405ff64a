/**
 * Manages a fixed pool of game pieces in 16.16 fixed-point coordinates. Each piece is a flying
 * shot (side -1), a piece held on a board (side 0 or more) or a piece falling away (side -2).
 * updateFrame drives each frame in this order: freeze, unfreeze and unsettle events, then
 * compacting removed units to the end of unitList and resetting them, then refreshing the 8-pixel
 * spatial grid, then tick on every live unit from a rotating start, then updateCounts. A shot
 * advances in sub-steps, bounces between minX and maxX, and finds contacts through gatherNear and
 * tryMove; resolveMove then attaches it to the touched board and applies neighbour reactions and
 * applyHit matching. Removal is deferred: scheduleMove sets a cooldown, tick runs the type's
 * effect when it reaches zero, and flag 0x10000 makes the next updateFrame recycle the slot.
 * Statics such as bumpTarget, angleSlot, targetX/Y, scratchX/Y and hitBuffer carry results between
 * these calls, so the order of calls matters.
 */
public final class Unit {
    /**
     * Screen width in 8-pixel cells, the same cell size the spatial grid uses.
     */
    private static int initSeed = Platform.getWidth() >> 3;
    static boolean ready;
    private static int typeMask;
    /**
     * Counts side-wall bounces; tick adds one each time a shot reflects off minX or maxX.
     */
    static int bounceCount;
    static boolean started;
    /**
     * Set by isActive as soon as it meets a unit with the falling flag 0x2000000; updateCounts
     * clears it before each scan.
     */
    static boolean fieldCleared;
    /**
     * Lets a pushBoard attack happen only once per frame when a reserve powerup saves a board;
     * updateFrame clears it every frame.
     */
    private static boolean attackedFlag = false;
    /**
     * Slot in units[]; it stays fixed while unitList is reordered, so updateFrame can find the
     * same object again through units[index].
     */
    private short index;
    // positions and velocities are 16.16 fixed point
    int xPos;
    int yPos;
    int xVel;
    int yVel;
    /**
     * Hex direction 0 to 5 set by updateDirection. resolveMove compares it with neighbour slots,
     * and the curve-path branch of tick uses value 5 to choose its mirroring.
     */
    private int direction;
    /**
     * Together with drawOffsetY, holds either the impact velocity of a shot or a blasted unit's
     * offset from the blast source. resolveMove passes it to applyImpact and applyHit as the push
     * direction.
     */
    private int drawOffsetX;
    private int drawOffsetY;
    /**
     * Whole-pixel position derived from xPos by syncTile; drawing and most range tests use it.
     */
    int tileX;
    int tileY;
    /**
     * Tile position saved at the last snapshot or grid refresh; tick compares it with the current
     * tile to detect that a board piece moved.
     */
    private int prevTileX;
    private int prevTileY;
    /**
     * wobblePhase, wobbleAmp, wobbleTimer and wobbleDuration are set together by startMove and
     * used up by draw, which shifts the sprite and decrements wobbleTimer once per drawn frame.
     */
    private int wobblePhase;
    private int wobbleAmp;
    private int wobbleTimer;
    private int wobbleDuration;
    /**
     * Cell this unit occupies in grid, or -1 when it occupies none; updateGridCell uses it to
     * clear the old cell before it writes a new one.
     */
    private int gridX;
    private int gridY;
    int type;
    /**
     * Last sprite frame drawn. setStun copies it into baseType so the old look stays visible while
     * the stun counts down; some callers overwrite it first to choose that look, such as 55 or 39.
     */
    private int prevType;
    /**
     * -1 means a flying shot, -2 a unit sent away by sendAway, and 0 or more is the index of the
     * board in Game.boards that holds the unit.
     */
    int side;
    /**
     * Side at the start of this tick, so recycle refreshes the board the unit belonged to even if
     * side changed during the tick.
     */
    private int lastSide;
    /**
     * Column and row on the owning board, turned into a screen position by placeAt.
     */
    int offsetX;
    int offsetY;
    /**
     * Removal countdown: -1 means idle, a positive value counts down by frameDelta, and 0 means
     * tick runs the type's removal action this frame.
     */
    int moveCooldown;
    int flags;
    int extraFlags;
    int level;
    private int baseType;
    /**
     * stunTimer counts down from 9 once stunDelay ticks have passed. While stunTimer is 5 or more,
     * draw shows baseType instead of the current frame.
     */
    private int stunTimer;
    private int stunDelay;
    private boolean pendingRemoval;
    int labelValue;
    /**
     * Units with a parent defer to their root: setStun, startMove and scheduleMove all walk up
     * this chain and act on the topmost unit.
     */
    Unit parent;
    /**
     * Six hex neighbour slots. Each link is kept on both sides through oppositeSide, so
     * detachNeighbors can clear both ends.
     */
    Unit[] neighbors;
    byte stackCount;
    Sprite effect;
    private int shotTimer;
    private int respawnTimer;
    /**
     * Holds two bytes read for token units: the low byte in bits 0 to 7 and the second byte from
     * bit 16, read back by getPayloadLow and getPayloadHigh.
     */
    private int payload;
    /**
     * Output of placeAt, read right after the call by restorePosition, canMoveTo and resolveMove.
     */
    static int scratchX;
    static int scratchY;
    private static SpriteSheet spriteSheet;
    private static SpriteSheet spriteSheetB;
    public static SpriteSheet overlaySprites;
    /**
     * Per-type counts of active units of the seven basic types, rebuilt by updateCounts.
     */
    private static int[] countsByType = new int[7];
    /**
     * Bit n is set when a free, idle, non-falling unit of basic type n exists; getTypeBits exposes
     * it.
     */
    private static int typeBits;
    /**
     * Number of units for which isMoving holds and that are not marked for removal, recounted
     * every frame.
     */
    private static int activeCount;
    /**
     * Despite its name, updateCounts sets this true when any flying unit of a non-bonus type
     * exists.
     */
    private static boolean noSpawnLeft;
    public static boolean mainTurnDone;
    /**
     * Set when a shot reflects off a side wall. applyHit uses it to nudge a board after a
     * non-matching hit, and updateCounts clears it once no non-bonus shot is flying.
     */
    private static boolean pathBlocked;
    public static boolean dirtyFlag;
    public static int escapedCount;
    public static int lastType;
    public static int exitSide;
    /**
     * Unit last bounced off. A deflecting hit is skipped while the shot still touches the same
     * unit in later sub-steps, so it does not reflect twice off one contact.
     */
    private static Unit lastBumped;
    public static int focusX;
    public static int focusY;
    /**
     * Tile of the last unit whose removal countdown reached zero, unless it was falling or under
     * gravity.
     */
    public static int markX;
    public static int markY;
    public static int comboCount;
    public static int missStreak;
    /**
     * Units off the flying side whose moveCooldown is not -1; when this drops from above zero to
     * zero, updateCounts posts event 31.
     */
    private static int pendingClearCount;
    public static boolean collided;
    public static int failCount;
    private static int moveCount;
    private static int rotation;
    /**
     * Wall positions in pixels and, in minX and maxX, in 16.16; computeBounds sets them.
     */
    private static int leftEdge;
    private static int rightEdge;
    public static int minX;
    public static int maxX;
    private static int spawnCooldown;
    /**
     * Crowding score from the depth bands, weighted 1, 2, 4 and 8 from nearest to farthest.
     */
    private static int weightedTotal;
    private static int nearCount;
    private static int midCount;
    private static int farCount;
    private static int farthestCount;
    public static int overCount;
    public static boolean clearOfEnemies;
    public static boolean pendingFlush;
    private static int topMost;
    /**
     * Cycles 0 to 4, advanced once per updateFrame.
     */
    private static int tickIndex;
    public static int resetCount;
    /**
     * tileDx and tileDy give the column and row step for each of the six neighbour slots;
     * oppositeSide maps a slot to the slot that points back.
     */
    public static byte[] tileDx;
    public static byte[] tileDy;
    /**
     * Indexed by dx+1 and dy+1 through neighborOf and gives a slot number or -1; for example
     * neighborOf(0,-1) reads row 1, column 0 and gives 2, and the centre (0,0) gives -1.
     */
    private static byte[][] neighborTable = new byte[][]{{-1, 3, 4}, {2, -1, 5}, {1, 0, -1}};
    public static byte[] oppositeSide;
    public static byte[] spareBytes;
    /**
     * One extra cell per axis so a position at the right or bottom edge still falls inside the
     * grid.
     */
    private static int gridW = (Platform.getWidth() >> 3) + 1;
    private static int gridH = (Platform.getHeight() >> 3) + 1;
    /**
     * Coarse collision grid of 8-pixel cells holding only board units; each cell holds at most one
     * unit, and the last write wins.
     */
    private static Unit[][] grid = new Unit[gridW][gridH];
    /**
     * Sized for the largest window gatherNear is asked for, 5 by 5 cells.
     */
    private static Unit[] hitBuffer = new Unit[25];
    private static int hitCount;
    public static Unit bumpTarget;
    /**
     * Hex slot of the last contact, set by tryMove and read by resolveMove to choose the attach
     * cell.
     */
    private static int angleSlot;
    /**
     * Position just before contact found by tryMove's back-stepping; tick moves the shot there
     * before it reflects it.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Pop animations started by animate and not yet reported finished through event 26.
     */
    private static int activeEffects;
    public static boolean alertFlag;
    public static int maxUnits = 250;
    /**
     * Indexed by fixed slot. unitList holds the same objects in changing order: the first
     * unitCount entries are live and the rest form the free pool, already in reset state.
     */
    private static Unit[] units = new Unit[maxUnits];
    static Unit[] unitList = new Unit[maxUnits];
    static Unit[] spareList = new Unit[maxUnits];
    public static int unitCount;
    public static int reserved;

    /**
     * Advances one unit by one frame, in three stages: movement by side (flying shot, board piece,
     * or sent away), then the removal cooldown, then the stun countdown. A stage may return early
     * and skip the later ones, for example when a shot sticks or a stun is still running.
     */
    private void tick() {
        lastSide = side;
        // shotTimer only counts down while the unit carries an animated effect.
        if (hasAnim()) shotTimer -= Platform.frameDelta;
        // A flying or sent-away unit more than 16 pixels outside the screen or field is marked
        // with 0x10000 so updateFrame removes it next frame; flags 0x20000000 and 0x8000000 exempt
        // it.
        if ((side == -2 || side == -1) && (flags & 0x20000000) == 0 && (flags & 0x8000000) == 0 && (tileX < -16 || tileX > Platform.getWidth() + 16 || tileY < -16 || tileY > Game.fieldBottom + 16)) {
            flags |= 0x10000;
            // Escaped shots other than type 28 are counted, unless altEscapeMode turns the escape
            // into event 8.
            if (side == -1 && type != 28) if (Game.altEscapeMode) Game.triggerEvent(8); else {
                escapedCount = escapedCount + 1;
                dirtyFlag = true;
                Game.escapeTotal++;
            }
        }
        if (side == -1) {
            // Bonus shots after stage 17 return here, skipping movement, cooldown and stun
            // handling for this frame.
            if (isBonus(type) && Game.stage > 17) return;
            flags |= 0x20000;
            flags |= 0x40000;
            lastType = type;
            if ((flags & 0x8000000) == 0) {
                // Gravity for units with 0x80000: xVel and yVel are in 16.16 pixels per second, so
                // with a frameDelta of 20 the added speed is 204*20/1000 = 4 pixels per second; a
                // frameDelta of 4 or less adds nothing because of integer division.
                if ((flags & 0x80000) != 0) yVel += 204 * Platform.frameDelta / 1000 << 16;
                // the frame's movement is split into sub-steps so collisions are not skipped
                int steps;
                // With a frameDelta of 20 this gives 4000/1000/4 = 1 step, and with 100 it gives
                // 5; it never drops below one.
                if ((steps = 200 * Platform.frameDelta / 1000 / 4) <= 0) steps = 1;
                // Dividing by 1000 before multiplying keeps the product inside int range; for
                // example xVel 300<<16 gives 19660*20 = 393200, about 6 pixels for a 20 ms frame.
                int moveX = xVel / 1000 * Platform.frameDelta;
                int moveY = yVel / 1000 * Platform.frameDelta;
                int stepX = moveX / steps;
                int stepY = moveY / steps;
                // A wall-passing shot whose effect animation has finished is released and takes no
                // further part in this tick.
                if ((flags & 0x100000) != 0 && isColored() && effect != null && effect.anim.isFinished()) {
                    Sprite.release(effect);
                    effect = null;
                    return;
                }
                for (int step = 0; step < steps; step++) {
                    xPos += stepX;
                    yPos += stepY;
                    boolean bounced = false;
                    boolean verticalHit = false;
                    // Reflects about the wall: with minX at 10 pixels and xPos at 8, the new xPos
                    // is 8 + 2*2 = 12. The step, total move and velocity are all negated so the
                    // remaining sub-steps continue in the mirrored direction.
                    if (xPos < minX && !passesWalls()) {
                        xPos += 2 * (minX - xPos);
                        stepX = -stepX;
                        moveX = -moveX;
                        xVel = -xVel;
                        updateDirection();
                        pathBlocked = true;
                        bounced = true;
                    } else if (xPos > maxX && !passesWalls()) {
                        xPos -= 2 * (xPos - maxX);
                        stepX = -stepX;
                        moveX = -moveX;
                        xVel = -xVel;
                        updateDirection();
                        pathBlocked = true;
                        bounced = true;
                    } else if ((flags & 0x100000) != 0 && !passesWalls()) {
                        int top = Game.layoutValue(3, 6, 3) + 8;
                        if (yPos < top << 16) {
                            yPos += 2 * ((top << 16) - yPos);
                            stepY = -stepY;
                            yVel = -yVel;
                            updateDirection();
                            verticalHit = true;
                        } else if (yPos >= Game.deadLine + 48 << 16 && hasAnim()) {
                            if (!isBonus(type) || (flags & 0x10000) == 0) scheduleMove(this, 0, true);
                            verticalHit = true;
                        }
                    }
                    if (bounced) {
                        bounceCount++;
                        // Flag 0x1000000 makes Game.bounceShots count each shot at most once,
                        // however often it bounces.
                        if ((flags & 0x1000000) == 0) {
                            Game.bounceShots++;
                            flags |= 0x1000000;
                        }
                        int currentFlags = flags;
                    }
                    // Spark effect at the wall or line that was hit, skipped in game modes 2 and 3
                    // and for 0x100000 units.
                    if ((bounced || verticalHit) && Game.gameMode != 2 && Game.gameMode != 3 && (flags & 0x100000) == 0) {
                        int sparkX;
                        int sparkY;
                        if (bounced) {
                            // The velocity has already been reversed, so a negative xVel means the
                            // right wall was hit.
                            sparkX = xVel < 0 ? Platform.getWidth() - rightEdge : leftEdge;
                            sparkY = tileY;
                            Game.angle(yVel, -moveX);
                        } else {
                            sparkX = tileX;
                            sparkY = yVel < 0 ? Game.deadLine : Game.exitLine;
                            Game.angle(yVel, -moveX);
                        }
                        Sprite.spawnAnimationDefault(spriteSheetB, 0, sparkX, sparkY, 0, 0, 10, 1);
                    }
                    // Contact tests only run once the shot is below the top of the screen.
                    if (yPos > 0) {
                        boolean hit;
                        // On a hit, tryMove has set bumpTarget, angleSlot, targetX and targetY; a
                        // sub-step without contact clears lastBumped so the same unit can deflect
                        // this shot again later.
                        if (!(hit = tryMove(xPos, yPos, stepX, stepY))) lastBumped = null;
                        if (hit) {
                            // A type 28 shot never sticks: it reflects off settled units and
                            // schedules any other unit it touches for removal.
                            if (type == 28) {
                                if ((bumpTarget.flags & 1) != 0) {
                                    if (bumpTarget != lastBumped) {
                                        xPos = targetX;
                                        yPos = targetY;
                                        int toTarget = Platform.angleOf(bumpTarget.xPos - xPos >> 16, bumpTarget.yPos - yPos >> 16);
                                        int heading;
                                        int diff = Game.angleDiff(heading = Platform.angleOf(xVel >> 16, yVel >> 16), toTarget);
                                        // The new heading mirrors the old one about the line to
                                        // the target centre. The velocity is then rebuilt at full
                                        // Game.shotSpeed, so the hit resets the speed as well as
                                        // the direction.
                                        int reflected = heading + 128 - (diff << 1);
                                        xVel = Platform.cos(reflected) * Game.shotSpeed << 8;
                                        yVel = Platform.sin(reflected) * Game.shotSpeed << 8;
                                        // The step sizes are recomputed so the remaining sub-steps
                                        // of this frame already follow the new direction.
                                        moveX = xVel / 1000 * Platform.frameDelta;
                                        int newMoveY = yVel / 1000 * Platform.frameDelta;
                                        stepX = moveX / steps;
                                        stepY = newMoveY / steps;
                                        updateDirection();
                                    }
                                } else {
                                    scheduleMove(bumpTarget, 0, false);
                                }
                                lastBumped = bumpTarget;
                            } else if (bumpTarget.type == 44) {
                                bumpTarget.expire();
                            } else if (bumpTarget.type == 81) {
                                scheduleMove(this, 2, false);
                                Game.addScore(Game.matchScore, 0);
                                Game.explode(bumpTarget.xPos, bumpTarget.yPos, 45);
                                animate(bumpTarget, 4);
                            } else {
                                // Any other target except the type 43 deflector makes the shot
                                // stick: resolveMove attaches it and tick ends here.
                                if (bumpTarget.type != 43) {
                                    collided = true;
                                    resolveMove();
                                    lastBumped = bumpTarget;
                                    return;
                                }
                                if (bumpTarget != lastBumped) {
                                    xPos = targetX;
                                    yPos = targetY;
                                    int toTarget = Platform.angleOf(bumpTarget.xPos - xPos >> 16, bumpTarget.yPos - yPos >> 16);
                                    int heading = Platform.angleOf(xVel >> 16, yVel >> 16);
                                    int deflection;
                                    // A non-zero result of Game.deflect shifts both angles before
                                    // the reflection, giving the 43 deflector its own bounce.
                                    if ((deflection = Game.deflect(toTarget, heading)) != 0) {
                                        toTarget += deflection;
                                        heading += Game.deflectAngle(heading);
                                    }
                                    int reflected = heading + 128 - (Game.angleDiff(heading, toTarget) << 1);
                                    xVel = Platform.cos(reflected) * Game.shotSpeed << 8;
                                    yVel = Platform.sin(reflected) * Game.shotSpeed << 8;
                                    moveX = xVel / 1000 * Platform.frameDelta;
                                    int newMoveY = yVel / 1000 * Platform.frameDelta;
                                    stepX = moveX / steps;
                                    stepY = newMoveY / steps;
                                    updateDirection();
                                    lastBumped = bumpTarget;
                                }
                            }
                            lastBumped = bumpTarget;
                        } else if (Game.hitsObstacle(xPos, yPos)) {
                            if (type != 28) {
                                scheduleMove(this, 0, true);
                                extraFlags |= 0x8000;
                            }
                            Game.onObstacleHit(Game.obstacleX, Game.obstacleY, type);
                        }
                    }
                    syncTile();
                    if (Game.playMode == 3) Game.recordUnit(this);
                    Game.updateUnitState(this);
                    if (yPos >> 16 < 227) Game.checkTopArea(this);
                    // Ends the sub-steps early once the shot has left flight, through resolveMove,
                    // or has a removal pending.
                    if (side != -1 || moveCooldown >= 0) break;
                }
                // Remembers which way a shot below exitLine was heading: 0 when moving right,
                // otherwise 3.
                if (tileY > Game.exitLine) exitSide = xVel > 0 ? 0 : 3;
            } else {
                // Curve path for 0x8000000 units: x advances by the whole-pixel part of xVel per
                // tick, whatever frameDelta is, and y comes from Game.curveOffset of x. Direction
                // 5 moves along positive x; other directions run the same curve mirrored.
                int curveX;
                if (direction == 5) {
                    curveX = (xPos >> 16) + (xVel >> 16);
                    xPos = curveX << 16;
                } else {
                    curveX = 0 - (xPos >> 16) + (xVel >> 16);
                    xPos = 0 - curveX << 16;
                }
                yPos = 0 - Game.curveOffset(0, 0, curveX) << 16;
                syncTile();
                if (isBonusType(type) && tileY >= Game.deadLine + 32) scheduleMove(this, 0, true);
            }
        } else {
            // Units already marked for removal do nothing more this frame.
            if ((flags & 0x10000) != 0) return;
            // Board pieces snap back to their cell every tick, so they follow any movement of the
            // board.
            if (side >= 0) restorePosition(); else {
                xPos += (xVel / 1000) * Platform.frameDelta;
                yPos += (yVel / 1000) * Platform.frameDelta;
                // Falling units with 0x2000000 gain about 17600*frameDelta/65536 pixels per tick,
                // about 5 pixels for 20 ms. This is skipped on the frame sendAway started the
                // fall, since it stamps fallStartTime with that frame's time.
                if ((flags & 0x80000) != 0) yVel += 204 * Platform.frameDelta / 1000 << 16; else if ((flags & 0x2000000) != 0) {
                    if (Game.fallStartTime != Platform.frameTime) {
                        yPos += 176 * 100 * Platform.frameDelta;
                        respawnTimer -= Platform.frameDelta;
                        if (respawnTimer < 0 && Game.isFallTick()) respawnTimer = 1 * 150;
                    }
                    // A falling unit that reaches deadLine pops with mode 2 and is marked for
                    // removal.
                    if (yPos >= Game.deadLine << 16) {
                        animate(this, 2);
                        flags |= 0x10000;
                    }
                }
            }
            syncTile();
            if (yPos >> 16 < 227) Game.checkTopArea(this);
            // A board piece within 15 pixels above deadLine starts the warning timer, unless one
            // is already running or spawnCooldown has not elapsed.
            if (!Game.gameOver && side >= 0 && spawnCooldown <= 0 && tileY > Game.deadLine - 15 && Game.warningTimer <= 0) Game.warningTimer = 100 * 100;
            // A board piece past deadLine first tries a reserve powerup; without one, event 51 is
            // posted. In play mode 2 the round is lost instead.
            if (!Game.gameOver && side >= 0 && spawnCooldown <= 0 && tileY > Game.deadLine) {
                if (Game.playMode != 2) {
                    if (!trySpawnReserve()) {
                        if (Game.selectedPowerup >= 0) Game.lastPowerupUses = Game.powerupUses[Game.selectedPowerup];
                        Game.postEvent(51);
                    } else if (Game.isAttackKind(Game.boards[side].kind) && !attackedFlag) {
                        Game.pushBoard(side, 0, 0, 0, -6553600);
                        attackedFlag = true;
                    }
                } else {
                    Game.loseRound();
                }
            }
            // A board piece whose tile changed since the last snapshot counts as a move; rotation
            // also sets the tick start offset in updateFrame.
            int x = prevTileX - tileX;
            int y = prevTileY - tileY;
            if (x != 0 || y != 0) {
                moveCount = moveCount + 1;
                rotation = rotation + 1;
                flags |= 0x20000;
                flags |= 0x40000;
            }
        }
        if (effect != null && effect.anim.isFinished()) {
            Sprite.release(effect);
            effect = null;
        }
        // The countdown clamps at zero, so the removal action runs on a later tick, not on the
        // tick the timer runs out.
        if (moveCooldown > 0) {
            moveCooldown = moveCooldown - Platform.frameDelta;
            if (moveCooldown < 0) moveCooldown = 0;
        } else if (moveCooldown == 0) {
            boolean bl = true;
            if ((flags & 0x80000) == 0 && (flags & 0x2000000) == 0) {
                markX = tileX;
                markY = tileY;
            }
            switch (type) {
                case 7:
                    explodeNeighbors();
                    break;
                // Line bombs clear along their axis in both directions: type 8 uses slots 5 then
                // 2, type 9 uses 3 then 0. Each unit further out gets a delay one higher, about 62
                // ms more each, and a run stops at an empty slot or a settled unit.
                case 8:
                case 9:
                    if (side >= 0) {
                        int dir = type == 9 ? 3 : 5;
                        int i = 1;
                        for (int k = 0; k < 2; k++) {
                            for (Unit other = neighbors[dir]; other != null && (other.flags & 1) == 0; other = other.neighbors[dir]) {
                                other.drawOffsetX = other.xPos - xPos;
                                other.drawOffsetY = other.yPos - yPos;
                                Game.addScore(Game.blastScore, 0);
                                other.extraFlags |= 4096;
                                scheduleMove(other, i, true);
                                i++;
                            }
                            dir = type == 9 ? 0 : 2;
                            i = 1;
                        }
                    }
                    Game.detachUnit(this);
                    animate(this, 0);
                    Game.markDirty();
                    Game.bombCount++;
                    if (Game.ruleSet == 2) Game.postEvent(98);
                    break;
                default:
                    // Settled board pieces survive their countdown outside play mode 3: the
                    // cooldown is set back to -1 instead of recycling.
                    if ((flags & 1) != 0 && side >= 0 && Game.playMode != 3) {
                        bl = false;
                        break;
                    }
                    // Units with flag 8 also detach every board neighbour.
                    if ((flags & 0x8) != 0) {
                        for (int i = 0; i < 6; i++) {
                            Unit other;
                            if ((other = neighbors[i]) != null && other.side >= 0) Game.detachUnit(other);
                        }
                    }
                    Game.detachUnit(this);
                    animate(this, 3);
            }
            if (bl) recycle(); else moveCooldown = -1;
        }
        if (stunTimer > 0) {
            // stunDelay is the number of ticks to wait before the countdown starts. With a delay
            // of 0, the first tick already moves stunTimer from 9 to 8.
            if (stunDelay-- <= 0) {
                stunTimer = stunTimer - 1;
                flags |= 0x40000;
            }
            if (stunTimer > 0) {
                Game.needsRedraw = true;
                return;
            }
            // When the stun ends, a unit marked by markForRemoval gets applyHit, except when sent
            // away, and tick returns. Otherwise replaceWithRandom gives it a new random type.
            if (pendingRemoval) {
                if (side != -2) applyHit(0);
                pendingRemoval = false;
                return;
            }
            replaceWithRandom(this);
        }
    }

    /**
     * gridX and gridY start at -1 so the updateGridCell inside reset has no old cell to clear.
     */
    private Unit(short index) {
        this.index = index;
        neighbors = new Unit[6];
        gridX = -1;
        gridY = -1;
        reset();
    }

    private void reset() {
        // Parks the unit at -1000 pixels on both axes, far off-screen. updateGridCell runs before
        // side changes, and this negative position gives no valid cell, so any grid cell the unit
        // held is vacated.
        xPos = -65536000;
        yPos = -65536000;
        xVel = 0;
        yVel = 0;
        direction = -1;
        tileX = 0;
        tileY = 0;
        prevTileX = 0;
        prevTileY = 0;
        wobbleTimer = 0;
        updateGridCell();
        type = 0;
        prevType = 0;
        side = -1;
        offsetX = 0;
        offsetY = 0;
        moveCooldown = -1;
        stunTimer = 0;
        pendingRemoval = false;
        stunDelay = 0;
        labelValue = 0;
        parent = null;
        flags = 0;
        extraFlags = 0;
        // Flag 0x40000 asks updateFrame to refresh the previous tile and grid cell when the slot
        // is used again.
        flags = flags | 0x40000;
        for (int i = 0; i < 6; i++) neighbors[i] = null;
        stackCount = 0;
        Sprite.release(effect);
        effect = null;
        shotTimer = 0;
        respawnTimer = 0;
        payload = 0;
    }

    /**
     * Attaches a shot that tryMove found touching bumpTarget and applies the hit's effects. The
     * neighbour slot comes from angleSlot; it turns by one slot when the cell beside the target
     * would lie past a side wall. Each new neighbour then reacts to the shot by type and flags.
     * With at least one neighbour, the board takes the impact, matches are scored, and the combo
     * or miss streak is updated.
     */
    private void resolveMove() {
        Unit target = bumpTarget;
        int targetSide = bumpTarget.side;
        Game.postEvent(21);
        // Every attach outside practice mode adds to failCount.
        if (!Game.isPracticeMode()) failCount++;
        Game.shotLanded = true;
        focusX = tileX;
        focusY = tileY;
        // Cleared here so any scheduleMove during this call sets it again, which marks the shot as
        // having caused a removal.
        alertFlag = false;
        // Delays the bottom-line checks in tick: 500 ms after a coloured shot and 1250 ms after
        // any other.
        spawnCooldown = isColored() ? 500 : 1250;
        drawOffsetX = xVel;
        drawOffsetY = yVel;
        if (targetSide >= 0) {
            Board board = Game.boards[targetSide];
            if (target != null) {
                Unit focusTile = board.focusTile;
                // placeAt gives the cell beside the target in angleSlot. If that cell lies left of
                // minX or right of maxX, the slot turns one step clockwise or counter-clockwise
                // toward a free neighbour of the target, depending on whether the shot is below or
                // above it; (angleSlot + 5) % 6 is one slot back, for example 0 becomes 5.
                placeAt(bumpTarget.side, bumpTarget.offsetX + tileDx[angleSlot], bumpTarget.offsetY + tileDy[angleSlot], true);
                if (scratchX < minX) {
                    if (yPos >= bumpTarget.yPos) {
                        if (bumpTarget.neighbors[(angleSlot + 5) % 6] == null) angleSlot = (angleSlot + 5) % 6;
                    } else if (bumpTarget.neighbors[(angleSlot + 1) % 6] == null) angleSlot = (angleSlot + 1) % 6;
                }
                if (scratchX > maxX) {
                    if (yPos >= bumpTarget.yPos) {
                        if (bumpTarget.neighbors[(angleSlot + 1) % 6] == null) angleSlot = (angleSlot + 1) % 6;
                    } else if (bumpTarget.neighbors[(angleSlot + 5) % 6] == null) angleSlot = (angleSlot + 5) % 6;
                }
                Game.attachAt(this, target, angleSlot);
            } else {
                Game.attachToBoard(this, targetSide, 0, 0);
            }
            updateGridCell();
            int totalX = 0;
            int totalY = 0;
            int count = 0;
            // Sums the positions of the new neighbours for the impact point and lets each one
            // react to the new arrival.
            for (int slot = 0; slot < 6; slot++) {
                Unit neighbor;
                if ((neighbor = neighbors[slot]) != null) {
                    totalX += neighbor.xPos;
                    totalY += neighbor.yPos;
                    count++;
                    if (!neighbor.isSettled() && neighbor.type != 51) neighbor.startMove(slot, false);
                    // Touching a unit with flag 32, 64 or 128 sets the matching key flag that
                    // loadLevel cleared for it.
                    if ((neighbor.flags & 32) != 0) Game.keyFlags[0] = true;
                    if ((neighbor.flags & 64) != 0) Game.keyFlags[1] = true;
                    if ((neighbor.flags & 128) != 0) Game.keyFlags[2] = true;
                    // Landing next to a type 7 bomb makes the shot itself play a pop animation.
                    if (neighbor.type == 7) animate(this, 3);
                    // Flag 2 is cleared with a stun that shows frame 55 as the old look.
                    if ((neighbor.flags & 2) != 0) {
                        neighbor.prevType = 55;
                        Object o = null;
                        neighbor.setStun(0);
                        neighbor.flags &= ~2;
                    }
                    // Practice mode only counts contacts on touched special units and skips the
                    // other reactions.
                    if (Game.isPracticeMode()) {
                        bumpCounter(this, type);
                        if (!neighbor.isColored()) bumpCounter(neighbor, type);
                    } else if ((neighbor.flags & 1) != 0) {
                        if ((neighbor.flags & 1073741824) != 0) neighbor.flags &= ~0x40000000; else neighbor.flags |= 1073741824;
                        Game.playSound(29);
                        checkLastAlive((neighbor.flags & 1073741824) != 0);
                    } else if (neighbor.type == 7 || neighbor.type == 9 || neighbor.type == 8) {
                        if (!neighbor.isSettled()) {
                            neighbor.drawOffsetX = drawOffsetX;
                            neighbor.drawOffsetY = drawOffsetY;
                            scheduleMove(neighbor, 0, false);
                        }
                    } else if (neighbor.type == 10) {
                        if (isColored()) {
                            neighbor.type = type;
                            if ((neighbor.flags & 16384) != 0) {
                                neighbor.flags = flags & ~0x408000;
                                neighbor.flags |= 16384;
                            } else neighbor.flags = flags & ~0x408000;
                            neighbor.flags |= 262144;
                            Object o = null;
                            neighbor.setStun(0);
                            Game.playSound(23);
                        }
                    } else if (neighbor.type == 42) {
                        if (isColored()) {
                            Game.triggerSpecial(neighbor);
                            scheduleMove(neighbor, 0, true);
                        }
                    } else if (neighbor.type == 41) {
                        if ((neighbor.flags & 1) == 0) scheduleMove(neighbor, 0, false);
                    } else if (neighbor.type == 40) {
                        if ((neighbor.flags & 1) == 0) {
                            neighbor.type = 53;
                            Game.playSound(27);
                        }
                    } else if (neighbor.type == 53) {
                        if ((neighbor.flags & 1) == 0) scheduleMove(neighbor, 0, false);
                    } else if (neighbor.type == 44) neighbor.expire();
                }
            }
            // Everything below needs at least one neighbour; the average of their positions is
            // where the impact lands.
            if (count != 0) {
                Game.applyImpact(targetSide, totalX / count, totalY / count, drawOffsetX, drawOffsetY);
                int hitScore = 0;
                // On a kind 18 board every shot is removed right away.
                if (Game.boards[targetSide].kind == 18) {
                    scheduleMove(this, 0, true);
                    extraFlags |= 32768;
                } else if (isColored()) hitScore += applyHit(drawOffsetX); else if (type == 10) {
                    // a wildcard takes the colour of the nearest coloured neighbour
                    Unit nearestEnemy = null;
                    // 6 is higher than any real ring distance, so it also marks that nothing has
                    // been found yet.
                    int distance = 6;
                    for (int slot = 0; slot < 6; slot++) {
                        Unit neighbor;
                        if ((neighbor = neighbors[slot]) != null && (neighbor.isColored() || (neighbor.parent != null && neighbor.parent.isColored()))) {
                            int distance2;
                            // Distance around the six-slot ring: direction 0 and slot 5 give 5,
                            // which wraps to 1.
                            if ((distance2 = Math.abs(direction - slot)) > 3) distance2 = 6 - distance2;
                            if (distance == 6 || distance2 < distance) {
                                nearestEnemy = neighbor;
                                distance = distance2;
                            }
                        }
                    }
                    // A child unit stands in for its parent, so the wildcard copies the root's
                    // type.
                    if (nearestEnemy != null && nearestEnemy.parent != null) nearestEnemy = nearestEnemy.parent;
                    if (nearestEnemy != null) {
                        type = nearestEnemy.type;
                        flags = nearestEnemy.flags & ~0x408008;
                        flags |= 262144;
                        setStun(0);
                        Game.playSound(38);
                        hitScore += applyHit(drawOffsetX);
                    }
                } else if (type == 42) {
                    Game.triggerSpecial(this);
                    scheduleMove(this, 0, true);
                } else if (type == 40) {
                    type = 53;
                    Game.playSound(27);
                } else if (type == 53) scheduleMove(this, 0, true); else if (type == 44) scheduleMove(this, 0, true);
                Game.addBoardScore(targetSide, hitScore);
                if (type == 7 || type == 9 || type == 8) scheduleMove(this, 0, true);
                // A removal during this call continues the combo; otherwise the combo resets and
                // the miss streak grows.
                if (alertFlag) {
                    comboCount = comboCount + 1;
                    missStreak = 0;
                } else {
                    comboCount = 0;
                    missStreak++;
                }
                // The board wobbles from the side opposite the contact.
                startMove(oppositeSide[angleSlot], true);
                if (!alertFlag) Game.playSound(23);
            }
        }
    }

    /**
     * Counts the group that matches this unit's type and, when the group is big enough, pops it
     * and pushes the board. The pops happen in addScore, which acts on the units that carry flag
     * 0x8000 after the clear below, as set during the Game.countMatches calls. Returns matched
     * minus 2; for example 5 matched gives 3 points, and no match gives 0.
     */
    final int applyHit(int push) {
        int points = 0;
        clearStackFlags();
        if (Game.isPracticeMode()) return 0;
        int matched = Game.countMatches(this, 1);
        // With several active boards, the first free same-type unit on another board within 32
        // pixels (Manhattan distance 2048*1024 in 16.16) adds its own group to the count.
        if (Game.activeBoardCount(false) > 1) {
            for (int i = 0; i < unitCount; i++) {
                Unit other;
                if ((other = unitList[i]).side != side && other.type == type && !other.isSettled() && distance(this, other) < 2048 * 1024) {
                    matched += Game.countMatchesOfType(other, 1, type);
                    break;
                }
            }
        }
        Board board = Game.boards[side];
        // A group pops at 3 units, or at 2 for type 44.
        if ((type != 44 && matched >= 3) || (type == 44 && matched >= 2)) {
            board.reserveC--;
            if (board.kind == 0) {
                // board.health acts as the board's x origin, as in placeAt, so the push points
                // away from the side of the board the hit target sits on, and the spin grows with
                // its distance from that origin.
                int pushX = (board.health - bumpTarget.xPos < 0 ? -6 : 6) << 16;
                int spin = (board.health - bumpTarget.xPos) >> 2 << 16;
                Game.pushBoard(side, pushX, 0, spin, 0);
            }
            addScore(matched);
            points = matched - 2;
        } else if (pathBlocked && board.kind == 0) Game.pushBoard(side, (push < 0 ? -6 : 6) << 16, 0, 0, 0);
        return points;
    }

    /**
     * Pops every unit that carries flag 0x8000. Each gets flag 0x4000000, which animate later
     * turns into sound 24, and a burst effect. Deeper units wait longer: delay 1+level is 62 ms
     * for level 0 and 125 ms for level 1.
     */
    static final void addScore(int matched) {
        Game.poppedTotal += matched;
        Game.poppedRound += matched;
        for (int k = 0; k < unitCount; k++) {
            Unit unit;
            if (((unit = unitList[k]).flags & 32768) != 0) {
                unit.flags |= 67108864;
                int frame;
                // Coloured units use burst frame 67 plus their type, type 44 uses 75, and all
                // others use 67.
                if (unit.isColored()) frame = 67 + unit.type; else if (unit.type == 44) frame = 75; else frame = 67;
                if (unit.effect != null) {
                    Sprite.release(unit.effect);
                    unit.effect = null;
                }
                unit.effect = Sprite.spawnAnimationDefault(Game.sheets[28], 0, unit.tileX, unit.tileY, frame, 200, 3 * 10, 3 * 5);
                scheduleMove(unit, 1 + unit.level, true);
                int x = unit.tileX;
                int y = unit.tileY;
                int n = unit.type;
            }
        }
        Game.matchCount++;
        if (matched > Game.bestMatch) Game.bestMatch = matched;
        Game.addScore(matched * Game.matchScore, 0);
    }

    final boolean isSettled() {
        if ((flags & 1) != 0) return true;
        return false;
    }

    /**
     * Also sets fieldCleared when it meets a unit carrying the falling flag 0x2000000.
     */
    final boolean isActive() {
        boolean z = (flags & 0x2000000) == 0;
        if (!fieldCleared && !z) fieldCleared = true;
        return z;
    }

    /**
     * Only the seven basic types count, and only while the unit is not settled.
     */
    final boolean isColored() {
        if (type < 7 && !isSettled()) return true;
        return false;
    }

    /**
     * Unlike isColored, this ignores the settled state.
     */
    public static final boolean isBasicType(int i) {
        if (i < 7) return true;
        return false;
    }

    final void markForRemoval() {
        setStun(0);
        pendingRemoval = true;
    }

    /**
     * Always acts on the root of the parent chain. It starts a 9-step countdown in which the frame
     * stored in prevType stays visible until stunTimer falls below 5. loadLevel passes the unit's
     * index as the delay so units appear one after another.
     */
    private void setStun(int aa) {
        Unit root;
        for (root = this; root.parent != null; root = root.parent) ;
        root.stunDelay = aa;
        root.baseType = root.prevType;
        root.stunTimer = 9;
        Game.needsRedraw = true;
    }

    final void stun() {
        setStun(0);
    }

    /**
     * Starts a draw wobble on the root unit. It does nothing in game modes 2, 3, 10 and 11 and for
     * type 51. The phase falls inside the 170-unit sector of the given slot; for slot 2 that is
     * 255 to 424.
     */
    private void startMove(int slot, boolean small) {
        Unit unit = this;
        while (Game.gameMode != 2 && Game.gameMode != 3 && Game.gameMode != 11 && Game.gameMode != 10 && unit.type != 51) {
            if (unit.parent != null) {
                unit = unit.parent;
                continue;
            }
            unit.wobblePhase = slot * 170 - 85 + Game.random(170);
            int boardAngle;
            // A rotated board shifts the phase by its difficulty value times 4/360.
            if (unit.side >= 0 && (boardAngle = Game.boards[unit.side].difficulty) != 0) unit.wobblePhase += (boardAngle << 2) / 360;
            int minAmp = 6;
            int maxAmp = 12;
            if (small) {
                minAmp = 3;
                maxAmp = 6;
            }
            // A shot arriving, marked small, uses 3 to 6 pixels and a touched neighbour 6 to 12;
            // both last 6 to 8 drawn frames.
            unit.wobbleAmp = Game.randomRange(minAmp, maxAmp);
            unit.wobbleDuration = unit.wobbleTimer = Game.randomRange(6, 8);
            return;
        }
    }

    /**
     * Maps the velocity to a hex direction. Mostly horizontal motion gives 0 (right) or 3 (left).
     * Steeper motion gives 4 or 5 when moving up and 2 or 1 when moving down, with the side chosen
     * by the sign of xVel. For example xVel -5 and yVel -10 is steep and leftward, so 4. Zero xVel
     * picks either side at random.
     */
    final void updateDirection() {
        int absY = Platform.abs(yVel);
        int upDir = yVel < 0 ? 4 : 2;
        int downDir = yVel < 0 ? 5 : 1;
        Unit unit;
        int dir;
        if (xVel < 0) {
            if (-xVel > absY) {
                unit = this;
                dir = 3;
            } else {
                unit = this;
                dir = upDir;
            }
        } else if (xVel > 0) {
            if (xVel > absY) {
                unit = this;
                dir = 0;
            } else {
                unit = this;
                dir = downDir;
            }
        } else {
            unit = this;
            if (Game.random(2) == 0) {
                dir = upDir;
            } else {
                dir = downDir;
            }
        }
        unit.direction = dir;
    }

    /**
     * Draws one unit unless it is marked for removal, of type 39, or showing an effect sprite. The
     * frame comes from type, then the settled state, then the stun, then flag 8. drawX and drawY
     * add the wobble and a random shake.
     */
    final void draw() {
        if ((flags & 0x10000) == 0 && type != 39 && effect == null) {
            boolean nearBottom = tileY > Game.deadLine - 16;
            if (!Game.shotLanded && !nearBottom && (flags & 0x40020) == 0 && (flags & 0x40040) == 0) {
                int currentFlags = flags;
            }
            int drawX = tileX;
            int drawY = tileY;
            if (wobbleTimer > 0) {
                int phase;
                // phase runs from 0 to 768 over the wobble; with a duration of 8 it is 0 on the
                // first frame and 384 halfway. Past 256 the envelope is halved and lifted by half
                // of 1.0 in 16.16, so the motion settles instead of stopping dead.
                int envelope = Game.sinTable(phase = (wobbleDuration - wobbleTimer) * 768 / wobbleDuration);
                if (phase > 256) envelope = envelope / 2 + 32768;
                int amount = envelope * wobbleAmp >> 16;
                int sinPhase = Game.sinTable(wobblePhase);
                drawX += Game.cosTable(wobblePhase) * amount >> 16;
                drawY += sinPhase * amount >> 16;
                wobbleTimer--;
            }
            int frame = type;
            // Settled units show frame 12 or 54 depending on bit 30, which resolveMove toggles.
            if ((flags & 1) != 0) {
                if ((flags & 1073741824) != 0) frame = 12; else frame = 54;
            }
            // Late in a stun, or with no stun, frozen or flag-2 units show frame 55. Early in a
            // stun, while stunTimer is 5 or more, the stored baseType is shown.
            if (stunTimer < 5) {
                if ((flags & 8388608) != 0 || (flags & 2) != 0) frame = 55;
            } else if (!isSettled()) frame = baseType;
            if ((flags & 8) != 0) {
                // Flag 8 turns a basic colour into its variant 60 frames later, and frame 55 into
                // 67.
                if (frame < 7) frame += 60; else if (frame == 55) frame = 67;
            }
            if ((extraFlags & 8) != 0 || (extraFlags & 128) != 0 || (extraFlags & 8192) != 0) {
                drawX += Platform.randomBetween(-3, 3);
                drawY += Platform.randomBetween(-3, 3);
            }
            spriteSheet.draw(Platform.graphics, frame, drawX, drawY, 0);
            if (Game.showLabels) {
                // A labelValue from 1 to 1999 shows marker frame 250 and one above 2000 shows 251;
                // exactly 2000 shows neither.
                if (labelValue > 0 && labelValue < 2000) {
                    Game.sheets[28].drawFrame(Platform.graphics, 250, tileX, tileY, 0, 0, 0);
                } else if (labelValue > 2000) {
                    Game.sheets[28].drawFrame(Platform.graphics, 251, tileX, tileY, 0, 0, 0);
                }
            }
            // Stored so the next setStun keeps showing what was on screen.
            prevType = frame;
            Board board;
            if (side >= 0 && (board = Game.boards[side]).kind == 0 && board.itemsEnabled && (flags & 0x4000) == 0) {
                int currentFlags = flags;
            }
            flags &= ~0x20000;
        }
    }

    final void setPosition(int x, int y) {
        xPos = x << 16;
        yPos = y << 16;
    }

    /**
     * Used after placement so the next tick does not count the new position as a move.
     */
    final void snapshotTile() {
        syncTile();
        prevTileX = tileX;
        prevTileY = tileY;
        flags |= 0x40000;
    }

    /**
     * Only board pieces have a cell to return to; other units keep their position.
     */
    final void restorePosition() {
        if (side >= 0) {
            placeAt(side, offsetX, offsetY, true);
            xPos = scratchX;
            yPos = scratchY;
            syncTile();
        }
    }

    // computes the position of a board cell into scratchX / scratchY
    static final void placeAt(int boardIndex, int column, int row, boolean absolute) {
        // A column step is 16 pixels (1048576) along x. A row shifts x by 7.5 pixels (491520) and
        // y by -14 pixels (-917504), giving the staggered hex layout. For example column 2, row 1
        // gives x = 39.5 and y = -14 pixels before rotation.
        Board board = Game.boards[boardIndex];
        scratchX = column * 1048576 + row * 491520;
        scratchY = 0 + row * -917504;
        // For a rotated board, the value is shifted down 8 bits so Platform.mulFixed stays inside
        // int range. It is then rotated using board.spawnDelay and board.angleSin and shifted
        // back.
        if (board.difficulty != 0) {
            scratchX >>= 8;
            scratchY >>= 8;
            int rotatedX = Platform.mulFixed(scratchX, board.spawnDelay) - Platform.mulFixed(scratchY, board.angleSin);
            int rotatedY = Platform.mulFixed(scratchX, board.angleSin) + Platform.mulFixed(scratchY, board.spawnDelay);
            scratchX = rotatedX << 8;
            scratchY = rotatedY << 8;
        }
        // Rounds down to a whole pixel, so 39.5 becomes 39.
        scratchX &= -65536;
        scratchY &= -65536;
        // absolute adds the board origin, board.health for x and board.score for y.
        if (absolute) {
            scratchX += board.health;
            scratchY += board.score;
        }
    }

    final void syncTile() {
        tileX = xPos >> 16;
        tileY = yPos >> 16;
        if (hasAnim()) Sprite.setPosition(effect, tileX, tileY);
    }

    /**
     * True when the tile lies inside the rectangle grown by 8 pixels on every side.
     */
    final boolean inRange(int x, int y, int width, int height) {
        if (tileX >= x - 8 && tileX <= x + width + 8 && tileY >= y - 8 && tileY <= y + height + 8) return true;
        return false;
    }

    /**
     * Clears both ends of every link, so no neighbour keeps pointing at this unit.
     */
    final void detachNeighbors() {
        for (int i = 0; i < 6; i++) {
            Unit neighbor;
            if ((neighbor = neighbors[i]) != null) {
                neighbors[i] = null;
                neighbor.neighbors[oppositeSide[i]] = null;
            }
        }
    }

    /**
     * Tests whether the neighbour cell in slot is on screen: above deadLine, not above topLimit or
     * the board origin, and between the side walls. Free units never can.
     */
    final boolean canMoveTo(int slot) {
        if (side < 0) return false;
        Board board = Game.boards[side];
        int column = offsetX + tileDx[slot];
        int row = offsetY + tileDy[slot];
        placeAt(side, column, row, true);
        int cellX = scratchX;
        int cellY;
        if ((cellY = scratchY) > Game.deadLine << 16) return false;
        if (cellY < Game.topLimit << 16) return false;
        if (cellY < board.score) return false;
        if (cellX < minX || cellX > maxX) return false;
        return true;
    }

    /**
     * Creates pool entries only where a slot is empty, so units survive repeated calls. It also
     * clears counters and the grid and fetches sprite sheets 28, 42 and 43 from Game.sheets.
     */
    public static final void init() {
        short i = 0;
        unitCount = 0;
        while (i < maxUnits) {
            if (units[i] == null) {
                Unit unit = new Unit(i);
                units[i] = unit;
                unitList[i] = unit;
            }
            i++;
        }
        activeEffects = 0;
        noSpawnLeft = false;
        spawnCooldown = 0;
        escapedCount = 0;
        comboCount = 0;
        missStreak = 0;
        resetCount = 0;
        failCount = 0;
        lastType = -1;
        clearGrid();
        Game.resetBoards();
        spriteSheet = Game.sheets[28];
        spriteSheetB = Game.sheets[42];
        overlaySprites = Game.sheets[43];
    }

    /**
     * Drops every unit and board and the sheet references; init must run again before units are
     * used.
     */
    public static final void releasePool() {
        short i = 0;
        while (i < maxUnits) {
            units[i] = null;
            unitList[i] = null;
            i++;
        }
        Game.clearBoards();
        for (int i2 = 0; i2 < Game.boards.length; i2++) {
            if (Game.boards[i2] != null) Game.boards[i2].content = null;
            Game.boards[i2] = null;
        }
        activeEffects = 0;
        spriteSheet = null;
        spriteSheetB = null;
        overlaySprites = null;
    }

    /**
     * Each wall sits 8 pixels inside the margin; with leftMargin 10, minX is 18 pixels in 16.16.
     */
    public static final void computeBounds() {
        leftEdge = Game.leftMargin + 8;
        rightEdge = Game.rightMargin + 8;
        minX = leftEdge << 16;
        maxX = Platform.getWidth() - rightEdge << 16;
    }

    public static final int tileDxOf(int i) {
        return tileDx[i];
    }

    public static final int tileDyOf(int i) {
        return tileDy[i];
    }

    public static final int neighborOf(int dx, int dy) {
        return neighborTable[dx + 1][dy + 1];
    }

    public static final void clearStackFlags() {
        // -32769 is every bit except 0x8000, the flag that marks units in the group to pop.
        for (int i = 0; i < unitCount; i++) unitList[i].flags &= -32769;
    }

    /**
     * Rescans the live units for counts used elsewhere: per-type totals, typeBits, active count,
     * pending removals, four depth bands and the topmost board piece. Posts event 31 when the last
     * pending removal has finished.
     */
    public static final void updateCounts() {
        clearOfEnemies = true;
        fieldCleared = false;
        for (int i = 0; i < 7; i++) countsByType[i] = 0;
        noSpawnLeft = false;
        typeBits = 0;
        activeCount = 0;
        overCount = 0;
        farthestCount = 0;
        farCount = 0;
        midCount = 0;
        nearCount = 0;
        int previousPending = pendingClearCount;
        pendingClearCount = 0;
        topMost = Game.fieldBottom;
        boolean nearBottom = false;
        for (int i = 0; i < unitCount; i++) {
            Unit unit;
            if ((unit = unitList[i]).isActive()) {
                if (unit.type < 7) {
                    countsByType[unit.type]++;
                    if (!unit.isSettled() && unit.moveCooldown < 0 && (unit.flags & 0x2000000) == 0) typeBits |= 1 << unit.type;
                }
                if (unit.isMoving() && (unit.flags & 65536) == 0 && unit.type != 39) activeCount++;
                if (unit.side != -1 && unit.moveCooldown != -1) pendingClearCount++;
                if (unit.side >= 0) {
                    int n = unit.type;
                    if (unit.offsetY != 0 && unit.type != 39) clearOfEnemies = false;
                    int depth;
                    // Depth is yPos plus 8 pixels, sorted into the band it first falls below:
                    // nearLimit, midLimit, farLimit, else farthest.
                    if ((depth = unit.yPos + 8 * 64 * 1024) < Game.nearLimit) nearCount++; else if (depth < Game.midLimit) midCount++; else if (depth < Game.farLimit) farCount++; else farthestCount++;
                    if (depth > Game.overLimit) overCount++;
                    if (unit.tileY + 8 > Game.deadLine) nearBottom = true;
                    if (unit.tileY < topMost) topMost = unit.tileY;
                }
                if (unit.side == -1) {
                    if (!isBonusType(unit.type)) noSpawnLeft = true;
                    if (Game.playMode == 2) mainTurnDone = true;
                }
                int stun = unit.stunTimer;
            }
        }
        Game.nearBottom = nearBottom;
        int previousWeighted = weightedTotal;
        // For example 3 near and 2 mid units score 3 + 4 = 7.
        weightedTotal = nearCount + (midCount << 1) + (farCount << 2) + (farthestCount << 3);
        if (!noSpawnLeft) pathBlocked = false;
        if (previousPending > 0 && pendingClearCount == 0) Game.postEvent(31);
    }

    public static final int getTypeBits() {
        return typeBits;
    }

    public static final boolean isNoSpawnLeft() {
        return noSpawnLeft;
    }

    /**
     * Walks a level blob without creating units, only to set featureFlags[0] when any board has
     * kind 1, 6, 9 or 11. The reads follow the same record layout as loadLevel so the position
     * stays aligned; any exception ends the scan silently.
     */
    public static final void readPreset(byte[] bs) {
        try {
            byte boardTotal = Game.readByte(bs);
            for (int i = 0; i < boardTotal; i++) {
                Game.readShort(bs);
                Game.readShort(bs);
                Game.readByte(bs);
                byte boardKind = Game.readByte(bs);
                Game.readByte(bs);
                Game.readByte(bs);
                Game.readByte(bs);
                Game.readShort(bs);
                Game.readByte(bs);
                switch (boardKind) {
                    case 1:
                    case 6:
                    case 9:
                    case 11:
                        Game.featureFlags[0] = true;
                        break;
                }
                int unitTotal = Game.readInt(bs);
                for (int i2 = 0; i2 < unitTotal; i2++) {
                    Game.readByte(bs);
                    Game.readByte(bs);
                    byte unitType = Game.readByte(bs);
                    Game.readInt(bs);
                    if (isTokenType(unitType)) {
                        Game.readByte(bs);
                        Game.readByte(bs);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the boards of a level blob and the units of the current wave. Units of other waves
     * are read and discarded so the stream stays aligned, but they still count in levelUnitTotal.
     * If the pool runs out, acquireUnit returns null and the resulting exception ends loading
     * through the catch. Afterwards units are placed, counted and shuffled.
     */
    public static final void loadLevel(byte[] bs) {
        try {
            // From wave 1 on, outside play mode 2, units appear through a staggered stun.
            boolean flag = Game.wave > 0;
            if (Game.playMode == 2) flag = false;
            byte boardTotal;
            Game.boardCount = boardTotal = Game.readByte(bs);
            typeMask = 0;
            Game.levelUnitTotal = 0;
            Game.waveUnitTotal = 0;
            Game.clearLevel();
            for (int b = 0; b < boardTotal; b++) {
                short relX = Game.readShort(bs);
                short relY = Game.readShort(bs);
                // Board positions are stored in thousandths: relX 500 on a 240-pixel-wide screen
                // gives x = 120.
                int boardX = relX * Platform.getWidth() / 1000;
                int boardY = Game.fieldTop + relY * Game.fieldHeight / 1000;
                Game.setBoardPosition(b, boardX << 16, boardY - 8 << 16);
                Game.setBoardBase(b, boardY - 8 << 16);
                byte boardWave = Game.readByte(bs);
                byte boardKind = Game.readByte(bs);
                byte param1 = Game.readByte(bs);
                byte param2 = Game.readByte(bs);
                byte param3 = Game.readByte(bs);
                short param4 = Game.readShort(bs);
                byte param5 = Game.readByte(bs);
                // Kind 0 boards sit 8 pixels lower (524288 in 16.16).
                if (boardKind == 0) Game.setBoardPosition(b, boardX << 16, (boardY - 8 << 16) + 524288);
                Game.configureBoard(b, boardKind, param1, param2, param3, param4, param5);
                // waveCount grows to one past the highest wave any board names.
                if (boardWave >= Game.waveCount) Game.waveCount = boardWave + 1;
                int unitTotal = Game.readInt(bs);
                Game.levelUnitTotal += unitTotal;
                for (int u = 0; u < unitTotal; u++) {
                    if (boardWave == Game.wave) {
                        Game.waveUnitTotal++;
                        Unit unit = acquireUnit();
                        byte column = Game.readByte(bs);
                        byte row = Game.readByte(bs);
                        unit.type = Game.readByte(bs);
                        unit.flags |= Game.readInt(bs);
                        // Units that do not start settled get their type's overlay sprite, if any.
                        if ((unit.flags & 1) == 0) setTypeEffect(unit);
                        if (isTokenType(unit.type)) {
                            byte low = Game.readByte(bs);
                            // The two extra bytes of a token are packed into payload, the first in
                            // bits 0 to 7 and the second from bit 16.
                            unit.payload |= low & 255;
                            byte high = Game.readByte(bs);
                            unit.payload |= (high & 255) << 16;
                            Game.registerToken(unit);
                        }
                        // Key flags start false when a unit carrying that key exists; resolveMove
                        // sets them when such a unit is touched.
                        if ((unit.flags & 32) != 0) Game.keyFlags[0] = false;
                        if ((unit.flags & 64) != 0) Game.keyFlags[1] = false;
                        if ((unit.flags & 128) != 0) Game.keyFlags[2] = false;
                        if (unit.isColored()) typeMask |= 1 << unit.type;
                        Game.attachToBoard(unit, b, column, row);
                        // Bit 0x400000 marks units created by level loading.
                        unit.flags |= 4194304;
                        unit.snapshotTile();
                        unit.updateGridCell();
                        if (flag) {
                            // Frame 39 is shown first, so after a delay of u ticks each unit
                            // reveals itself in turn.
                            unit.prevType = 39;
                            unit.setStun(u);
                        }
                    } else {
                        Game.readByte(bs);
                        Game.readByte(bs);
                        byte skippedType = Game.readByte(bs);
                        Game.readInt(bs);
                        if (isTokenType(skippedType)) {
                            Game.readByte(bs);
                            Game.readByte(bs);
                        }
                    }
                }
                Game.finishBoard(b);
                Board board = Game.boards[b];
                board.spawnX = board.hasExit;
                board.spawnY = 0;
                board.reserveC = 0;
            }
        } catch (Exception ignored) {
        }
        // Places every unit at its cell before the counts, then clears the depth bands that
        // updateCounts just filled.
        for (int i = 0; i < unitCount; i++) unitList[i].restorePosition();
        updateCounts();
        overCount = 0;
        farthestCount = 0;
        farCount = 0;
        midCount = 0;
        nearCount = 0;
        // Shuffles the live part of unitList so draw and tick order do not follow the file order.
        for (int i = 0; i < unitCount; i++) {
            Unit unit;
            int swapIndex = Game.random(unitCount - 1);
            unit = unitList[i];
            unitList[i] = unitList[swapIndex];
            unitList[swapIndex] = unit;
        }
    }

    /**
     * flag true freezes every board piece except type 56, remembering its type as the look kept
     * during the stun. flag false unfreezes, showing frame 55 as the old look. flag1 skips the
     * stun animation. Every unit is marked for a grid refresh either way.
     */
    public static final void setStackedAll(boolean flag, boolean flag1) {
        if (flag) Game.onFreeze();
        for (int i = 0; i < unitCount; i++) {
            Unit unit = unitList[i];
            if (flag) {
                if ((unit.flags & 8388608) == 0 && unit.side >= 0 && unit.type != 56) {
                    unit.prevType = unit.type;
                    if (!flag1) unit.setStun(0);
                    unit.flags |= 8388608;
                }
            } else if ((unit.flags & 8388608) != 0) {
                unit.prevType = 55;
                if (!flag1) unit.setStun(0);
                unit.flags &= ~8388608;
            }
            unit.flags |= 262144;
        }
    }

    /**
     * True when any grid unit in the 4 by 4 cell window lies within 16 pixels of the point, by
     * Manhattan distance in 16.16.
     */
    public static final boolean isOccupied(int x, int y) {
        boolean z = false;
        if (gatherNear(x, y, 4)) {
            for (int i = 0; i < hitCount; i++) {
                Unit other = hitBuffer[i];
                int dx = x - other.xPos;
                int dy = y - other.yPos;
                if ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy) <= 16 * 64 * 1024) return true;
            }
            return z;
        }
        return z;
    }

    /**
     * Manhattan distance in 16.16 units, cheaper than a true distance and used only with
     * thresholds.
     */
    public static final int distance(Unit from, Unit to) {
        int dx = to.xPos - from.xPos;
        int dy = to.yPos - from.yPos;
        return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
    }

    public static final int distance4(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
    }

    /**
     * Runs one frame of the whole pool in the order the overview gives. It also advances the wave
     * on boards that are all cleared and counts down spawnCooldown.
     */
    public static final void updateFrame() {
        tickIndex = ++tickIndex % 5;
        if (Game.pollEvent(44)) setStackedAll(true, false);
        if (Game.pollEvent(45)) setStackedAll(false, false);
        // Event 24 unsettles every settled unit with a stun and lowers the owning board's settled
        // count.
        if (Game.pollEvent(24)) {
            for (int i = 0; i < unitCount; i++) {
                Unit unit;
                if (((unit = unitList[i]).flags & 1) != 0) {
                    unit.setStun(0);
                    unit.flags &= ~1;
                    unit.flags &= -1073741825;
                    if (unit.side >= 0) Game.boards[unit.side].settledCount--;
                }
            }
        }
        Game.preUpdate();
        for (int i = 0; i < unitCount; i++) {
            Unit unit;
            if (((unit = unitList[i]).flags & 65536) != 0) {
                short slot;
                Unit removed;
                // The removed unit swaps places with the last live entry and is reset, so the live
                // prefix of unitList stays contiguous and the slot returns to the free pool.
                int removedFlags = (removed = (slot = unit.index) == -1 ? null : units[slot]).flags;
                unitCount--;
                Game.onUnitRemoved(removed);
                removed.detachNeighbors();
                int pos;
                for (pos = 0; unitList[pos] != removed; pos++) ;
                unitList[pos] = unitList[unitCount];
                unitList[unitCount] = removed;
                removed.reset();
            }
        }
        for (int i = 0; i < unitCount; i++) {
            Unit unit;
            // Flag 0x40000 marks units whose previous tile and grid cell need refreshing. Game
            // modes 8 and 9 rebuild the whole grid instead.
            if (((unit = unitList[i]).flags & 262144) != 0) {
                unit.flags &= -262145;
                unit.prevTileX = unit.tileX;
                unit.prevTileY = unit.tileY;
                if (Game.gameMode != 8 && Game.gameMode != 9) unit.updateGridCell();
            }
        }
        if (Game.gameMode == 8 || Game.gameMode == 9) rebuildGrid();
        collided = false;
        attackedFlag = false;
        moveCount = 0;
        // Keeping rotation below unitCount keeps the start offset inside the list.
        if (unitCount > 0) rotation %= unitCount;
        int start = rotation;
        // start at a rotating offset so no unit always updates first
        for (int i = 0; i < unitCount; i++) {
            // The wrap through the modulo visits each live unit exactly once per frame.
            int pos = (i + start) % unitCount;
            unitList[pos].tick();
        }
        updateCounts();
        Game.postUpdate();
        Game.updateBoards();
        // In modes 0 and 8 of play mode 1, once no board is active the wave advances; past the
        // last wave event 50 is posted.
        if (((Game.gameMode == 0 || Game.gameMode == 8) && Game.playMode == 1) && Game.activeBoardCount(false) == 0 && !Game.gameOver && Game.finalWave != Game.wave) {
            int nextWave = Game.wave + 1;
            Game.wave = nextWave;
            if (nextWave < Game.waveCount && Game.finalWave != Game.wave) Game.nextWave(); else Game.postEvent(50);
        }
        spawnCooldown = spawnCooldown - Platform.frameDelta;
        if (pendingFlush) {
            rebuildGrid();
            pendingFlush = false;
        }
    }

    /**
     * Three passes set the layering: flag-8 units are drawn first, then basic types, then all
     * other types on top.
     */
    public static final void drawAll() {
        Game.beginDraw();
        for (int i = 0; i < unitCount; i++) {
            Unit unit;
            if (((unit = unitList[i]).flags & 8) != 0) unit.draw();
        }
        for (int i = 0; i < unitCount; i++) {
            Unit unit;
            if (((unit = unitList[i]).flags & 8) == 0 && unit.type < 7) unit.draw();
        }
        for (int i = 0; i < unitCount; i++) {
            Unit unit;
            if (((unit = unitList[i]).flags & 8) == 0 && unit.type >= 7) unit.draw();
        }
    }

    private static void clearGrid() {
        for (int y = 0; y < gridH; y++) {
            for (int x = 0; x < gridW; x++) grid[x][y] = null;
        }
    }

    /**
     * Rebuilds the grid from board pieces only. Units outside the grid get cell -1 so
     * updateGridCell will not clear a cell they never held.
     */
    private static void rebuildGrid() {
        clearGrid();
        for (int i = 0; i < unitCount; i++) {
            Unit unit;
            if ((unit = unitList[i]) != null) {
                if (unit.side >= 0) {
                    unit.gridX = unit.xPos >> 19;
                    unit.gridY = unit.yPos >> 19;
                    if (unit.gridX >= 0 && unit.gridX < grid.length && unit.gridY >= 0 && unit.gridY < grid[0].length) {
                        grid[unit.gridX][unit.gridY] = unit;
                    } else {
                        unit.gridY = -1;
                        unit.gridX = -1;
                    }
                } else {
                    unit.gridY = -1;
                    unit.gridX = -1;
                }
            }
        }
    }

    // collects grid units in a size x size cell window around (x, y) into hitBuffer
    private static boolean gatherNear(int x, int y, int size) {
        // Cells are 8 pixels, so shifting 16.16 by 19 gives the cell. Size 5 covers cells cellX-2
        // to cellX+2 and size 4 covers cellX-2 to cellX+1; near the edge the window is clipped, so
        // cellX 0 with size 5 scans cells 0 to 2.
        int cellY = y >> 19;
        int cellX = x >> 19;
        hitCount = 0;
        int fromX;
        int toX = (fromX = cellX - (size >> 1)) + size;
        if (fromX < 0) fromX = 0;
        if (toX >= gridW) toX = gridW;
        int fromY;
        int toY = (fromY = cellY - (size >> 1)) + size;
        if (fromY < 0) fromY = 0;
        if (toY >= gridH) toY = gridH;
        for (int gx = fromX; gx < toX; gx++) {
            for (int gy = fromY; gy < toY; gy++) {
                Unit unit;
                if ((unit = grid[gx][gy]) != null) {
                    hitBuffer[hitCount] = unit;
                    hitCount = hitCount + 1;
                }
            }
        }
        if (hitCount > 0) return true;
        return false;
    }

    /**
     * Keeps grid in step with this unit. A free unit gives up its cell; a board unit with a
     * positive position inside the grid takes the cell of its position; any other case stores -1.
     */
    final void updateGridCell() {
        if (this.side < 0) {
            int oldX = gridX;
            int oldY = gridY;
            if (oldX >= 0 && oldY >= 0) grid[oldX][oldY] = null;
            gridX = -1;
            gridY = -1;
        }
        int oldX = gridX;
        int oldY = gridY;
        int newX = -1;
        int newY = -1;
        if (xPos > 0 && yPos > 0) {
            newX = xPos >> 19;
            newY = yPos >> 19;
        }
        if (oldX != newX || oldY != newY) {
            if (oldX >= 0) grid[oldX][oldY] = null;
            if (side >= 0 && newX >= 0 && newX < gridW && newY >= 0 && newY < gridH) {
                grid[newX][newY] = this;
            } else {
                newX = -1;
                newY = -1;
            }
            gridX = newX;
            gridY = newY;
        }
    }

    /**
     * Finds the first board unit the step into (x, y) touches: within 21 pixels on both axes and
     * within a 15-pixel radius (225 = 15 squared). On a hit it walks the step again in about
     * 1-pixel samples to find the first point of contact. That point sets targetX and targetY; the
     * angle from the target to it sets angleSlot.
     */
    private static boolean tryMove(int x, int y, int stepX, int stepY) {
        boolean z = false;
        gatherNear(x, y, 5);
        for (int i = 0; i < hitCount; i++) {
            Unit other = hitBuffer[i];
            if (!z && other.side >= 0 && other.moveCooldown < 0) {
                int dx;
                int absDx = (dx = other.tileX - (x >> 16)) < 0 ? -dx : dx;
                int dy;
                if (absDx <= 21 && ((dy = other.tileY - (y >> 16)) < 0 ? -dy : dy) <= 21 && dx * dx + dy * dy < 225) {
                    // walk back along the step to find where contact began
                    int absStepX = (stepX < 0 ? -stepX : stepX) >> 16;
                    int absStepY = (stepY < 0 ? -stepY : stepY) >> 16;
                    // A step shorter than a pixel on both axes gives no samples, so no contact is
                    // reported for it.
                    int samples = absStepX > absStepY ? absStepX : absStepY;
                    int probeX = x - stepX;
                    int probeY = y - stepY;
                    int incX;
                    int incY;
                    if (samples != 0) {
                        incX = stepX / samples;
                        incY = stepY / samples;
                    } else {
                        incX = 0;
                        incY = 0;
                    }
                    while (samples-- > 0) {
                        int px = probeX >> 16;
                        int py = probeY >> 16;
                        int ddx = other.tileX - px;
                        int ddy = other.tileY - py;
                        if (ddx * ddx + ddy * ddy < 225) {
                            Board board = Game.boards[other.side];
                            int offX = px - other.tileX;
                            int hitAngle = Game.angle(py - other.tileY, offX);
                            if (board.difficulty != 0 && (hitAngle -= (board.difficulty << 2) / 360) < 0) hitAngle += 1024;
                            // Angles wrap at 1024, and adding 85 centres each 170-unit slot: angle
                            // 0 gives slot 0 and angle 300 gives (385/170) = 2. A rotated board's
                            // angle is subtracted first so the slot is relative to the board.
                            angleSlot = (hitAngle + 85) / 170 % 6;
                            // On a kind 0 board with items disabled or pending items, a contact in
                            // slot 4 or 5 of a unit with row offset 0 or more is not accepted.
                            if (board.kind != 0 || (board.pendingCount == 0 && board.itemsEnabled) || other.offsetY < 0 || (angleSlot != 4 && angleSlot != 5)) {
                                bumpTarget = other;
                                z = true;
                                targetX = probeX;
                                targetY = probeY;
                                break;
                            }
                        }
                        probeX += incX;
                        probeY += incY;
                    }
                }
            }
        }
        return z;
    }

    /**
     * Schedules the removal of the root of the unit's parent chain. It does nothing for flag-4
     * units and, under rule set 1, for 0x4000 units and type 39. delay becomes delay*1000/16 ms: 1
     * gives 62 and 2 gives 125. An earlier pending removal is kept, so an existing 62 is not
     * replaced by 125. stop also halts the unit and clears its gravity flag.
     */
    public static final void scheduleMove(Unit unit, int delay, boolean stop) {
        while ((unit.flags & 4) == 0 && (Game.ruleSet != 1 || ((unit.flags & 16384) == 0 && unit.type != 39))) {
            if (unit.parent != null) {
                unit = unit.parent;
                continue;
            }
            int cooldown = delay * 1000 / 16;
            // Set even when the existing cooldown is kept; resolveMove reads this as a sign that
            // the shot caused a removal.
            alertFlag = true;
            if ((unit.flags & 2) != 0) {
                unit.prevType = 55;
                unit.setStun(0);
                unit.flags &= -3;
            }
            if (unit.moveCooldown < 0 || unit.moveCooldown > cooldown) {
                unit.moveCooldown = cooldown;
                if (stop) {
                    unit.xVel = 0;
                    unit.yVel = 0;
                    unit.flags &= -524289;
                }
            }
            return;
        }
    }

    /**
     * Plays the pop of a removed unit and its sound. mode 3 behaves as 1. Mode 2 starts no sprite,
     * plays sound 22 and counts as popped, unless in stage 17 or with extraFlags 512. Types 40 and
     * 53 use sheet 28 set 125 unless mode is 2. Bonus types always use sheet 38 mode 1.
     */
    public static final void animate(Unit unit, int mode) {
        int sound = -1;
        if (unit.type != 7 && unit.type != 8 && unit.type != 9 && unit.type < 81 && (unit.extraFlags & 2048) == 0) {
            int stage = Game.stage;
        } else if (!isBonusType(unit.type)) {
            sound = 25;
            Game.markDirty();
        }
        if ((unit.flags & 67108864) != 0) sound = 24;
        if ((unit.flags & 512) != 0) mode = 0;
        if (mode == 3) mode = 1;
        int sheet = 38;
        if (unit.type != 53 && unit.type != 40 || mode == 2) {
            if (unit.type == 10 || unit.type == 42) {
                sheet = 38;
                mode = 1;
            }
        } else {
            mode = 125;
            sheet = 28;
            Game.markDirty();
        }
        if (unit.type == 53) {
            sound = 28;
            Game.markDirty();
        }
        // Only modes 0 to 2 last 100; mode 4 and the remapped 125 last 200.
        int duration = mode < 3 ? 100 : 200;
        if (isBonusType(unit.type)) {
            sheet = 38;
            mode = 1;
        } else if (Game.gameOver && !Game.continueAllowed) {
            sheet = 38;
            mode = 0;
        }
        Sprite popEffect = null;
        if (mode == 2) sound = 22; else popEffect = Sprite.spawnAnimation(Game.sheets[sheet], 0, unit.tileX, unit.tileY, mode, duration, 10, 4, 282);
        if (popEffect != null) {
            activeEffects++;
            if (unit.type < 7) {
                int n = unit.type;
            }
            Sprite.setForeground(popEffect);
        }
        if (Game.stage == 9 && unit.type == 41 && (Game.gameMode != 11 || !Game.demoFinished)) {
            Game.onSpecialPopped();
            sound = 30;
        }
        if (Game.stage != 17 && (unit.extraFlags & 512) == 0 && mode == 2) {
            Game.poppedTotal++;
            Game.poppedRound++;
        }
        if (Game.gameMode == 11 && !Game.demoEffectShown && !Game.demoFinished) {
            Sprite.spawnDefault();
            Game.demoEffectShown = true;
        }
        // When target tracking is on, a unit whose type appears in Game.targetTypes is recorded.
        if (Game.trackTargets) {
            int unitType = unit.type;
            int i = 0;
            while (true) {
                int found;
                if (i < Game.targetTypes.length) {
                    if (unitType == Game.targetTypes[i]) found = 1; else {
                        i++;
                        continue;
                    }
                } else found = 0;
                if (found != 0) Game.recordTarget(unit);
                break;
            }
        }
        if (sound >= 0) {
            // Sound 22 directly after sound 25 is deferred through the soundDelayed fields. While
            // a sound is deferred, later sounds only update lastSound.
            if (Game.lastSound == 25 && sound == 22) {
                Game.soundDelayed = true;
                Game.delayedSound = sound;
                Game.delayedSoundTime = System.currentTimeMillis();
            } else {
                if (!Game.soundDelayed) Game.playSound(sound);
                Game.lastSound = sound;
            }
        }
    }

    /**
     * Each event 26 means one pop animation has finished; when the last one finishes, alertFlag is
     * cleared.
     */
    public static final void clearEffects() {
        while (Game.pollEvent(26)) {
            if (activeEffects <= 1) alertFlag = false;
            activeEffects--;
        }
    }

    public static final boolean hasEffects() {
        if (activeEffects > 0) return true;
        return false;
    }

    /**
     * Takes the first free entry after the live prefix. It is already in reset state, since
     * removal resets units. Returns null when all maxUnits are live.
     */
    public static final Unit acquireUnit() {
        if (unitCount >= maxUnits) return null;
        Unit unit;
        unit = unitList[unitCount];
        dirtyFlag = false;
        unitCount++;
        unit.flags = unit.flags | 8192;
        return unit;
    }

    public static final void resetAll() {
        short i = 0;
        while (i < maxUnits) {
            if (units[i] != null) units[i].reset();
            i++;
        }
        unitCount = 0;
        Game.clearBoards();
        clearGrid();
    }

    /**
     * Switches the unit to side -2 and the fall handled by tick. respawnTimer starts at 150 and is
     * reset to 150 whenever it runs out on a fall tick.
     */
    public static void sendAway(Unit unit) {
        unit.side = -2;
        unit.xVel = 0;
        unit.yVel = 0;
        unit.flags |= 0x2000000;
        Game.fallStartTime = Platform.frameTime;
        unit.respawnTimer = 1 * 150;
    }

    static final boolean isBonus(int i) {
        return isBonusType(i);
    }

    private static boolean isBonusType(int i) {
        // Bonus types are 46 to 50 and 84.
        if ((i >= 46 && i <= 50) || i == 84) return true;
        return false;
    }

    private boolean hasAnim() {
        if (effect != null && effect.anim != null) return true;
        return false;
    }

    /**
     * Flag 0x100000 units ignore the walls only while they have no animated effect.
     */
    private boolean passesWalls() {
        if ((flags & 0x100000) != 0 && !hasAnim()) return true;
        return false;
    }

    /**
     * True for an idle unit that is not falling, not on the wall-passing or curve paths, not
     * flagged 0x20000000 and not settled.
     */
    final boolean isMoving() {
        if ((flags & 0x2000000) == 0 && (flags & 0x100000) == 0 && ((flags & 0x8000000) == 0) & ((flags & 0x20000000) == 0) && !isSettled() && moveCooldown < 0) return true;
        return false;
    }

    /**
     * Turns the unit into type 81 with a looping frame-57 effect; shots that hit it are used up
     * and score a match.
     */
    final void becomeSpawner() {
        type = 81;
        effect = Sprite.spawnAnimationDefault(Game.sheets[28], 0, tileX, tileY, 57, 200, 20, 15);
        Game.playSound(31);
    }

    /**
     * Scores any match, detaches and pops the unit, then marks it for removal next frame.
     */
    private void expire() {
        applyHit(0);
        Game.detachUnit(this);
        Game.refreshBoard(side);
        animate(this, 3);
        flags |= 0x10000;
    }

    private static boolean isTokenType(int i) {
        if (i == 51) return true;
        return false;
    }

    /**
     * Changes type with a stun that shows the old type at first, staggered by delay. With
     * onlyColored, only free basic-type units change; the same type is ignored.
     */
    final void changeType(int newType, boolean onlyColored, int delay) {
        if (onlyColored && !isColored()) return;
        if (newType != type) {
            prevType = type;
            type = newType;
            setStun(delay);
            Game.playSound(38);
        }
    }

    /**
     * -1 means the unit is not a token.
     */
    final int getPayloadLow() {
        if (isTokenType(type)) return payload & 255;
        return -1;
    }

    final int getPayloadHigh() {
        if (isTokenType(type)) return payload >> 16;
        return -1;
    }

    /**
     * Uses the selected powerup if it has uses left, checked only for powerup 2, 1 or 0. Powerup 2
     * removes every unsettled unit lower than 30 pixels above this one, this one included;
     * powerups 1 and 0 explode at this unit with radius 45 or 30. Returns false when powerups are
     * disabled or none is usable, which lets tick post the losing event.
     */
    private boolean trySpawnReserve() {
        if (Game.powerupsDisabled) return false;
        boolean z;
        if (Game.selectedPowerup == 2 && Game.powerupUses[2] < Game.powerupLimits[2]) {
            Game.powerupUses[2] = Game.powerupUses[2] + 1;
            Game.triggerEvent(2);
            int limitY = tileY - 30;
            for (int i = 0; i < unitCount; i++) {
                Unit unit;
                if ((unit = unitList[i]).tileY > limitY) {
                    if (unit != null && !unit.isSettled()) {
                        unit.extraFlags |= 4096;
                        scheduleMove(unit, 0, true);
                        animate(unit, 0);
                    }
                }
            }
            Game.playSound(25);
            Game.showPowerup(2);
            z = true;
        } else if (Game.selectedPowerup == 1 && Game.powerupUses[1] < Game.powerupLimits[1]) {
            Game.powerupUses[1] = Game.powerupUses[1] + 1;
            Game.triggerEvent(1);
            Game.explode(xPos, yPos, 45);
            animate(this, 4);
            Game.playSound(25);
            Game.showPowerup(1);
            z = true;
        } else if (Game.selectedPowerup == 0 && Game.powerupUses[0] < Game.powerupLimits[0]) {
            Game.powerupUses[0] = Game.powerupUses[0] + 1;
            Game.triggerEvent(0);
            Game.explode(xPos, yPos, 30);
            animate(this, 0);
            Game.playSound(25);
            Game.showPowerup(0);
            z = true;
        } else z = false;
        if (z && Game.ruleSet == 2) Game.postEvent(98);
        return z;
    }

    /**
     * Removes every unsettled neighbour except type 39 with delays 1, 2, 3 and so on, so they pop
     * one after another. Each one shakes the board away from the bomb's offset to the board
     * origin, then the bomb itself pops.
     */
    private void explodeNeighbors() {
        int delay = 1;
        for (int i = 0; i < 6; i++) {
            Unit neighbor;
            if ((neighbor = neighbors[i]) != null && !neighbor.isSettled() && neighbor.type != 39) {
                neighbor.drawOffsetX = neighbor.xPos - xPos;
                neighbor.drawOffsetY = neighbor.yPos - yPos;
                Game.addScore(Game.blastScore, 0);
                neighbor.extraFlags |= 4096;
                scheduleMove(neighbor, delay++, true);
                Board board = Game.boards[side];
                int dx = xPos - board.health;
                int dy = yPos - board.score;
                Game.shakeBoard(side, -dx, -dy);
            }
        }
        Game.detachUnit(this);
        animate(this, 0);
        Game.markDirty();
        Game.bombCount++;
        if (Game.ruleSet == 2) Game.postEvent(98);
    }

    /**
     * Marks the unit for removal and refreshes the board it held at the start of the tick.
     */
    private void recycle() {
        flags |= 0x10000;
        if (lastSide >= 0) {
            Game.refreshBoard(lastSide);
            Board[] boards = Game.boards;
            int boardIndex = lastSide;
        }
        Game.recycleUnit(this);
    }

    /**
     * Counts settled board units whose bit 30 differs from z and stops at a second one. Event 24,
     * which unsettles every settled unit, is posted when none differ, or when the only settled
     * unit is the one that differs.
     */
    static void checkLastAlive(boolean z) {
        int settled = 0;
        int mismatched = 0;
        for (int i = 0; i < unitCount; i++) {
            Unit unit;
            if (((unit = unitList[i]).flags & 0x2000000) == 0 && unit.side >= 0) {
                if ((unit.flags & 1) != 0 && (unit.flags & 1073741824) != 0 != z) {
                    if (mismatched != 0) return;
                    mismatched++;
                } else if ((unit.flags & 1) != 0) settled++;
            }
        }
        if (mismatched == 0 || (mismatched == 1 && settled == 0)) {
            Game.postEvent(24);
            Game.playSound(30);
        }
    }

    /**
     * Only types 7 and 84 get a looping overlay, frames 7 and 59; any other type just loses its
     * old effect.
     */
    private static void setTypeEffect(Unit unit) {
        if (unit.effect != null) {
            Sprite.release(unit.effect);
            unit.effect = null;
        }
        int frame;
        switch (unit.type) {
            case 7:
                frame = 7;
                break;
            case 84:
                frame = 59;
                break;
            default:
                return;
        }
        unit.effect = Sprite.spawnAnimationDefault(Game.sheets[28], 0, unit.tileX, unit.tileY, frame, 800, 20, 15);
        Sprite.setForeground(unit.effect);
    }

    /**
     * Drops the unit's effect and gives it a random type from Game.randomType, shown through a
     * stun.
     */
    static final void replaceWithRandom(Unit unit) {
        if (unit.effect != null) {
            Sprite.release(unit.effect);
            unit.effect = null;
        }
        unit.type = Game.randomType();
        unit.setStun(0);
    }

    /**
     * Marks the unit for the draw shake. A type 10 unit stores value in stackCount, and types 40
     * and 53 count up by one.
     */
    private static void bumpCounter(Unit unit, int value) {
        unit.extraFlags |= 8192;
        if (unit.type == 10) {
            unit.stackCount = (byte) value;
            return;
        } else if (unit.type == 40 || unit.type == 53) unit.stackCount++;
    }

    /**
     * Types 79, 80 and 81 count.
     */
    static boolean isTurretType(Unit unit) {
        if (unit.type != 79 && unit.type != 80 && unit.type != 81) return false;
        return true;
    }

}
