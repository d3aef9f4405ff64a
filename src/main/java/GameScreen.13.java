/*
 * Keeps groups of bubbles (Sprite2) attached to lanes (Actor records in entities) and moves those
 * lanes in 16.16 fixed point. Each bubble holds its lane in ownerId, a grid cell in
 * anchorX/anchorY, and up to six neighbour links in slots. addBubble attaches a bubble and links
 * it both ways to its neighbours. removeBubble, clearLane and shiftLane detach bubbles, kill them
 * and score them, and moveToNewLane splits a cut-off group into a free lane. countConnected walks
 * the neighbour links and sets flag 0x8000 on every bubble it reaches; callers run
 * Sprite2.clearSelection first and read that mark straight after. All state is static and shared
 * across these calls.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen
extends BaseCanvas {
    private static boolean paused3;
    private static boolean paused2 = false;
    private static boolean debugOverlay = false;
    private static String[] labels;
    private static boolean queueSize;
    private static boolean enabled;
    private static boolean dirtySlots;
    public static int mode;
    private static byte[] tileData;
    private static byte[] levelData;
    private static boolean active2;
    private static int[] baseX;
    private static boolean busy2;
    private static boolean advancePending;
    private static int cursorOffset;
    private static Graphics graphics;
    private static boolean[] glyphFlags;
    private static boolean altColor;
    private static boolean dirty;
    private static byte[] dataBlockH;
    private static byte[] imageData;
    private static byte[] bubbleData;
    /**
     * Accumulated in ms through BaseCanvas.elapsedMillis by callers not shown; stepLane reads only
     * the per-frame step.
     */
    private static long elapsedTime;
    private static boolean forceRefresh;
    public static int gameMode2;
    private static byte[] blob;
    private static byte[] decodeBuffer;
    private static byte[] buffer;
    private static short[] bubbleTypes;
    private static byte[] nextPieceTypes;
    public static boolean backlightOn;
    private static int bonusCount3;
    private static int dropCount;
    private static int bestScore3;
    private static int blinkTicks;
    public static int screenId;
    public static int baseY2;
    public static boolean gameEnded;
    private static boolean flagO;
    private static boolean flagV;
    static short[] cellTypes;
    private static int enemyCount;
    /**
     * Total bubbles attached across all lanes; addBubble adds one, and removeBubble and
     * moveToNewLane each take one away.
     */
    private static int bubbleCount;
    /**
     * Visit order stamped into sweepId by countConnected; countConnectedFrom resets it to 0 before
     * each sweep.
     */
    private static int sweepCounter;
    private static int laneColor;
    private static boolean collisionFlag;
    /**
     * Lane records indexed by a bubble's ownerId; only the first enemyCount entries are scanned as
     * lanes.
     */
    static Actor[] entities;
    private static Sprite[] bubbleImages;
    private static int dialogTimer;
    private static Sprite2 bossEntity;
    /**
     * Points per dropped bubble; shiftLane and clearLane score dropCnt * dropDelay.
     */
    private static int dropDelay;
    /**
     * Explicit stack for countConnected, reallocated at Sprite2.poolSize on every sweep;
     * queueSize2 is its top index and -1 means empty.
     */
    private static Sprite2[] eventQueue;
    private static int lastGameTime;
    private static int queueSize2;
    public static Sequence[] sprites;

    /**
     * Integrates one frame for a lane, scaling every velocity by elapsedMillis / 1000 so that
     * rates are per second. It adds gravity of 9830400, which is 150 << 16, to velY. A spring
     * pulls the lane back once its distance from the sprite anchor exceeds radius, and damping is
     * applied in steps of 100 ms.
     */
    private static void stepLane(int laneIndex) {
        Actor e = entities[laneIndex];
        e.fixedX += e.velX * BaseCanvas.elapsedMillis / 1000;
        e.fixedY += e.velY * BaseCanvas.elapsedMillis / 1000;
        e.angle += e.angVel * BaseCanvas.elapsedMillis / 1000;
        e.velY += 9830400 * BaseCanvas.elapsedMillis / 1000;
        // Integer pixel offset of the lane from its sprite's anchor, taken after dropping the 16
        // fractional bits.
        int ex = (e.fixedX >> 16) - e.sprite.anchorX;
        int ey = (e.fixedY >> 16) - e.sprite.anchorY;
        int length = BaseCanvas.sqrtFixed(ex * ex + ey * ey);
        e.distance = length - e.radius;
        // pull back towards the anchor once stretched past the radius
        if (e.distance > 0) {
            // Unit direction in 16.16, so the velocity change below grows with how far the stretch
            // passes radius, at 40/1000 per ms.
            int dx = (ex << 16) / length;
            int dy = (ey << 16) / length;
            e.velX -= dx * e.distance * 40 / 1000 * BaseCanvas.elapsedMillis;
            e.velY -= dy * e.distance * 40 / 1000 * BaseCanvas.elapsedMillis;
            int dir = GameScreen.wrapDelta(BaseCanvas.atan2Angle(ex, ey) - BaseCanvas.QUARTER_TURN, e.angle / 360);
            e.angVel += dir * 180 * e.distance * BaseCanvas.elapsedMillis / 1000;
        }
        e.timer += BaseCanvas.elapsedMillis;
        // Every full 100 ms scales linear speed to 95% and spin to 90%. A 250 ms frame runs twice
        // and keeps 50 ms in timer for the next frame, so damping does not depend on frame rate.
        while (e.timer > 100) {
            e.velX = e.velX * 95 / 100;
            e.velY = e.velY * 95 / 100;
            e.angVel = e.angVel * 90 / 100;
            e.timer -= 100;
        }
        GameScreen.clampAngle(e);
    }

    /**
     * Attaches s2 in the cell next to placed in the direction side. Does nothing when placed is
     * not in a lane, because ownerId is then negative.
     */
    public static final void placeNear(Sprite2 s2, Sprite2 placed, int side) {
        if (placed.ownerId < 0) {
            return;
        }
        int x2 = placed.anchorX + Sprite2.getOffsetX(side);
        int y2 = placed.anchorY + Sprite2.getOffsetY(side);
        GameScreen.addBubble(s2, placed.ownerId, x2, y2);
    }

    /**
     * Attaches s2 to lane id at cell (x2, y2) relative to the lane anchor. The first bubble of a
     * lane lazily creates its sprite. A bubble flagged 0x4000, or one placed at (0,0), becomes the
     * lane anchor. Bubbles flagged 0x10 also get a slot entry keyed by x2.
     */
    public static final void addBubble(Sprite2 s2, int id, int x2, int y2) {
        Sprite2 tSpr;
        if (s2 == null) {
            return;
        }
        if (id < 0) {
            return;
        }
        if ((s2.extraFlags & 0x10) != 0) {
            s2.extraFlags &= ~0x10;
            bossEntity = null;
        }
        // If the cell is taken, the bubble goes into the first free neighbour direction of the
        // occupant. If all six of its slots are full, the bubble keeps the taken cell.
        if ((tSpr = GameScreen.bubbleAt(id, x2, y2)) != null) {
            for (int i = 0; i < 6; ++i) {
                if (tSpr.slots[i] != null) continue;
                x2 += Sprite2.getOffsetX(i);
                y2 += Sprite2.getOffsetY(i);
                break;
            }
        }
        ++bubbleCount;
        Actor e = entities[id];
        ++e.useCount;
        ++e.hitCount;
        // Lane sprite setup runs once per lane; each laneType chooses its sprite sequence and
        // layer.
        if (!e.started) {
            e.started = true;
            if (e.laneType == 0) {
                e.spriteType = e.spriteType > 0 ? e.spriteType : 24;
                e.sprite = Sprite.createAnimated(sprites[e.spriteType], laneColor, e.fixedX >> 16, e.fixedY >> 16, e.spriteLayer, 600, 20, 15);
                if (gameMode2 == 3 || gameMode2 == 10 || gameMode2 == 10) {
                    Sprite.setVisible(e.sprite, false);
                }
            } else if (e.laneType == 1) {
                e.iconSprite = Sprite.createAnimated(sprites[29], 0, e.fixedX >> 16, baseY2 + 11, id < e.threshold ? 0 : 1, 100, 20, 1);
                e.spriteType = 29;
                e.sprite = Sprite.createAnimated(sprites[e.spriteType], 0, e.fixedX >> 16, 0, 4, 600, 20, 15);
            } else if (e.laneType == 4 || e.laneType == 8) {
                e.sprite = Sprite.createAnimated(sprites[28], 0, e.fixedX >> 16, e.fixedY >> 16, 32, 600, 20, 15);
            } else if (e.laneType == 15) {
                e.spriteType = 28;
                e.sprite = Sprite.createAnimated(sprites[e.spriteType], 0, e.fixedX >> 16, e.fixedY >> 16, 53, 600, 20, 15);
            } else if (e.laneType == 16) {
                e.spriteType = 28;
                e.sprite = Sprite.createAnimated(sprites[e.spriteType], 0, e.fixedX >> 16, e.fixedY >> 16, 54, 600, 20, 15);
            } else if (e.laneType == 6) {
                e.spriteType = 29;
                e.sprite = Sprite.createAnimated(sprites[e.spriteType], 0, e.fixedX >> 16, (e.fixedY >> 16) - 4, 4, 600, 20, 15);
            } else if (e.laneType == 9) {
                e.spriteType = 29;
                e.sprite = Sprite.createAnimated(sprites[e.spriteType], 0, e.fixedX >> 16, baseY2, 4, 600, 20, 15);
                // For these lane types, radius becomes the rest length from baseY2 down to the
                // lane, and stepLane pulls the lane back to it.
                e.radius = (e.fixedY >> 16) - baseY2;
            } else if (e.laneType == 11) {
                e.spriteType = 29;
                e.sprite = Sprite.createAnimated(sprites[e.spriteType], 0, e.fixedX >> 16, baseY2, 4, 600, 20, 15);
                e.radius = (e.fixedY >> 16) - baseY2;
            } else if (e.laneType == 13) {
                e.spriteType = 28;
                e.sprite = Sprite.createAnimated(sprites[e.spriteType], 0, e.fixedX >> 16, e.fixedY >> 16, 55, 600, 20, 15);
            } else if (e.laneType == 18) {
                e.spriteType = 28;
                e.sprite = Sprite.createAnimated(sprites[e.spriteType], 0, e.fixedX >> 16, e.fixedY >> 16, 56, 600, 20, 15);
            }
        }
        // Appended at memberCount; removal elsewhere swaps with the last member, so member order
        // carries no meaning.
        e.members[e.memberCount] = s2;
        ++e.memberCount;
        if (s2.isDisabled()) {
            ++e.activeCount;
        }
        if (((s2.flags & 0x4000) != 0) || x2 == 0 && y2 == 0) {
            e.anchor = s2;
            s2.flags |= 0x4000;
        }
        if ((s2.flags & 0x10) != 0) {
            // Slot arrays are allocated on first use with room for 30 entries.
            if (e.slotKeys == null) {
                e.slotKeys = new int[30];
                e.slotSprites = new Sprite[30];
                e.slotTypes = new int[30];
            }
            if (e.laneType == 0) {
                e.slotTypes[e.slotCount] = 24;
                e.slotSprites[e.slotCount] = Sprite.createAnimated(sprites[24], laneColor, 0, 0, e.spriteLayer, 600, 20, 15);
            }
            e.slotKeys[e.slotCount] = x2;
            ++e.slotCount;
            e.dirtyFlag = true;
        }
        // Cell coordinates are stored as bytes, so they must stay within -128..127.
        s2.ownerId = (byte)id;
        s2.anchorX = (byte)x2;
        s2.anchorY = (byte)y2;
        int intoImm = e.memberCount;
        // Links s2 to every member one cell away in each axis. getTurnRule gives the side, and
        // slotMap gives the matching side on the neighbour, so the two links always point at each
        // other.
        for (int i = 0; i < intoImm; ++i) {
            Sprite2 nSprite = e.members[i];
            int ox = nSprite.anchorX - x2;
            int oy = nSprite.anchorY - y2;
            if (ox >= -1 && ox <= 1 && oy >= -1 && oy <= 1) {
                int side = Sprite2.getTurnRule(ox, oy);
                if (side != -1) {
                    s2.slots[side] = nSprite;
                    nSprite.slots[Sprite2.slotMap[side]] = s2;
                }
            }
        }
        s2.velX = 0;
        s2.velY = 0;
        s2.onAttached();
        // The anchor chooses two colours for the lane, both different from its own type. Example:
        // type 3 draws colorA 3, which becomes 4; colorB then draws 4 and steps to 5. The while
        // loop ends because only two of the seven values are excluded.
        if ((s2.flags & 0x4000) != 0) {
            int type = s2.type;
            if (e.colorA == -1) {
                e.colorA = BaseCanvas.randomRange(0, 7);
                if (e.colorA == type) {
                    e.colorA = (e.colorA + 1) % 7;
                }
            }
            if (e.colorB == -1) {
                e.colorB = BaseCanvas.randomRange(0, 7);
                while (e.colorB == type || e.colorB == e.colorA) {
                    e.colorB = (e.colorB + 1) % 7;
                }
            }
        }
        GameScreen.queueCommand(81);
    }

    /**
     * Points the neighbours of every big bubble in the lane at that big bubble.
     */
    public static final void prepareBigBubbles(int laneIndex) {
        Actor e = entities[laneIndex];
        // Goes through the members in reverse; a bubble flagged 8 overwrites the anchor of each of
        // its neighbours.
        for (int i = e.memberCount - 1; i >= 0; --i) {
            Sprite2 s2 = e.members[i];
            if ((s2.flags & 8) != 0) {
                new StringBuffer().append("PREPARE BIG BUBBLE ").append(i);
                for (int j = 0; j < 6; ++j) {
                    Sprite2 sc = s2.slots[j];
                    if (sc != null) {
                        sc.anchor = s2;
                    }
                }
            }
        }
    }

    /**
     * Breaks up a whole lane: every member is detached and its ownerId set to -2. On screen 17
     * bubbles are flung outward at twice their offset from the lane centre. Otherwise each is
     * killed, except for flag 0x4000000, type 39, or lane type 18. Lanes that were never started
     * are skipped.
     */
    private static void shiftLane(int laneIndex, boolean keepBubble) {
        Actor e = entities[laneIndex];
        if (e == null || !e.started) {
            return;
        }
        if (GameScreen.isSpecialKind(e.laneType) || e.laneType == 18) {
            Sprite.setVisible(e.sprite, false);
        }
        boolean canAct = false;
        // keepBubble, or gameMode2 3, stops this break from counting toward dropCount and
        // bonusCount3.
        if (gameMode2 != 3 && !keepBubble && GameScreen.canAct(200)) {
            canAct = true;
            ++dropCount;
        }
        int dropCnt = 0;
        int intoImm = e.memberCount;
        for (int i = 0; i < intoImm; ++i) {
            Sprite2 s2 = e.members[i];
            if (s2 == null) continue;
            if (canAct && s2.timer < 0) {
                ++bonusCount3;
            }
            s2.ownerId = -2;
            s2.detachSlots();
            if (screenId == 17) {
                s2.velX = s2.posX - e.fixedX << 1;
                s2.velY = s2.posY - e.fixedY << 1;
                s2.flags |= 0x80000;
                Sprite2.moveTo(s2, GameScreen.randomBetween(2, 8), false);
            } else if ((s2.flags & 0x4000000) == 0 && s2.type != 39) {
                if (e.laneType != 18) {
                    ++dropCnt;
                    Sprite2.kill(s2);
                }
                if ((s2.flags & 1) != 0) {
                    Sprite2.checkVictory((s2.flags & 0x40000000) == 0);
                }
            }
        }
        // Drops score only on screen 9 or while backlightOn, and never in gameMode2 2.
        if ((screenId == 9 || backlightOn) && gameMode2 != 2) {
            bestScore3 += dropCnt;
            GameScreen.addScore(dropCnt * dropDelay, 1);
        }
        // Lane types 1, 6, 15 and 16 keep their sprite through clearSpriteState unless keepBubble
        // is set; every other lane is released.
        if (keepBubble || e.laneType != 1 && e.laneType != 6 && e.laneType != 16 && e.laneType != 15) {
            GameScreen.releaseSprite(laneIndex, false);
        } else {
            GameScreen.clearSpriteState(laneIndex);
        }
        if (dialogTimer == 10) {
            GameScreen.beginSpecialPhase();
        }
    }

    private static void shiftAllLanes(boolean keepBubbles) {
        int intoImm = enemyCount;
        for (int i = 0; i < intoImm; ++i) {
            GameScreen.shiftLane(i, keepBubbles);
        }
    }

    /**
     * Detaches one bubble from its lane. Removing the anchor of a lane with no slotted bubbles
     * breaks up the whole lane through shiftLane, and in that case bubbleCount is not decremented
     * here.
     */
    public static final void removeBubble(Sprite2 s2) {
        int id = s2.ownerId;
        if (id < 0) {
            return;
        }
        boolean wasBoss = s2.type == 39;
        Actor e = entities[id];
        if (s2.isDisabled()) {
            --e.activeCount;
        }
        if ((s2.flags & 0x4000) != 0 && e.slotCount == 0) {
            GameScreen.shiftLane(id, false);
        } else {
            // When the anchor leaves, a slotted bubble is promoted first so that the lane keeps an
            // anchor.
            if ((s2.flags & 0x4000) != 0 && e.slotCount > 0) {
                GameScreen.swapBigBubble(id);
            }
            --bubbleCount;
            int n = e.memberCount;
            // Swap-removal: the last member fills the gap. Example: [A,B,C] minus A becomes [C,B].
            for (int j = 0; j < n; ++j) {
                if (e.members[j] == s2) {
                    e.members[j] = e.members[n - 1];
                    e.members[n - 1] = null;
                    --e.memberCount;
                    break;
                }
            }
            if ((s2.flags & 0x10) != 0) {
                GameScreen.detachBubble(s2, true, null);
                if (GameScreen.canAct(200)) {
                    ++dropCount;
                }
            }
        }
        s2.detachSlots();
        s2.ownerId = -2;
        // Type 39 gets flag 0x10000, which countConnected never crosses.
        if (wasBoss) {
            s2.flags |= 0x10000;
        }
    }

    /**
     * Pops the bubbles connected to the lane's anchor and adds them to the score.
     */
    public static final void clearLane(int laneIndex, boolean thisColor) {
        // A negative lane index means no lane and is ignored.
        if (laneIndex < 0) {
            return;
        }
        Actor laneEntity = entities[laneIndex];
        boolean ok = false;
        // Lane type 0 with slotted bubbles first splits off a cut-off slotted group into its own
        // lane.
        if (laneEntity.slotCount > 0 && laneEntity.laneType == 0) {
            GameScreen.moveToNewLane(laneIndex);
        }
        Sprite2 startNode = laneEntity.anchor;
        if (startNode != null) {
            Sprite2.clearSelection();
            // The sweep from the anchor marks everything still joined to it with 0x8000.
            GameScreen.countConnectedFrom(startNode, 0);
            ok = true;
        }
        if (ok) {
            int dropCnt = 0;
            int i = 0;
            // Removes owned members that the sweep did not mark. i only advances on a skip,
            // because removeBubble moves the last member into index i and shrinks memberCount.
            while (i < laneEntity.memberCount) {
                Sprite2 s2 = laneEntity.members[i];
                if (s2.ownerId != laneIndex || (s2.flags & 0x8000) != 0) {
                    ++i;
                    continue;
                }
                if (s2.timer < 0) {
                    ++bonusCount3;
                }
                if ((s2.flags & 0x4000000) == 0 && s2.type != 39) {
                    ++dropCnt;
                    GameScreen.removeBubble(s2);
                    Sprite2.kill(s2);
                    if ((s2.flags & 1) != 0) {
                        Sprite2.checkVictory((s2.flags & 0x40000000) == 0);
                    }
                } else {
                    GameScreen.removeBubble(s2);
                }
                if (screenId == 17) {
                    s2.velX = s2.posX - laneEntity.fixedX << 1;
                    s2.velY = s2.posY - laneEntity.fixedY << 1;
                    s2.flags |= 0x80000;
                    Sprite2.moveTo(s2, GameScreen.randomBetween(2, 8), false);
                }
            }
            bestScore3 += dropCnt;
            if (!collisionFlag) {
                collisionFlag = true;
            }
            // Example: 3 bubbles dropped with dropDelay 10 add 30 through addScore.
            GameScreen.addScore(dropCnt * dropDelay, 1);
        }
    }

    /**
     * Moves the bubbles joined to the lane's last slotted bubble into a free lane.
     */
    private static void moveToNewLane(int laneIndex) {
        Actor laneEntity = entities[laneIndex];
        Sprite2 startNode = laneEntity.anchor;
        if (startNode == null) {
            return;
        }
        Sprite2 fixedReference = null;
        Sprite2.clearSelection();
        GameScreen.countConnectedFrom(startNode, 0);
        // Takes the last owned, slotted member that the anchor sweep did not reach, and clears its
        // 0x10 flag (-17 is ~0x10).
        for (int i = laneEntity.memberCount - 1; i >= 0; --i) {
            Sprite2 s2 = laneEntity.members[i];
            if (s2.ownerId == laneIndex && (s2.flags & 0x8000) == 0 && (s2.flags & 0x10) != 0) {
                fixedReference = s2;
                break;
            }
        }
        if (fixedReference == null) {
            return;
        }
        fixedReference.flags &= -17;
        int oLane = -1;
        // The first lane that has not started receives the group.
        for (int i = 0; i < enemyCount; ++i) {
            if (!entities[i].started) {
                oLane = i;
                break;
            }
        }
        int nLane = oLane;
        Actor oLaneEnt = laneEntity;
        int nX = fixedReference.anchorX;
        int nY = fixedReference.anchorY;
        Actor laneEnt = entities[nLane];
        GameScreen.setPosition(nLane, fixedReference.posX, fixedReference.posY);
        GameScreen.setSprite(nLane, oLaneEnt.laneType, -1, 0, 0, 0, 0);
        laneEnt.dirtyFlag = true;
        // Drops the slot entry from the old lane. Passing laneEnt lets the new lane inherit that
        // slot's sprite type.
        GameScreen.detachBubble(fixedReference, false, laneEnt);
        Sprite2.clearSelection();
        GameScreen.countConnectedFrom(fixedReference, 0);
        // In gameMode2 9 the new lane is set up but no bubbles are moved into it.
        if (gameMode2 == 9) {
            return;
        }
        // Moves every bubble marked by the second sweep, with coordinates relative to
        // fixedReference. fixedReference lands at (0,0) and becomes the new anchor. Going
        // backwards means each swap brings in a member that was already checked.
        for (int i = oLaneEnt.memberCount - 1; i >= 0; --i) {
            Sprite2 s2 = oLaneEnt.members[i];
            if ((s2.flags & 0x8000) != 0) {
                if ((s2.flags & 0x10) != 0) {
                    GameScreen.detachBubble(s2, false, null);
                }
                GameScreen.addBubble(s2, nLane, s2.anchorX - nX, s2.anchorY - nY);
                if (s2.isDisabled()) {
                    --oLaneEnt.activeCount;
                }
                oLaneEnt.members[i] = oLaneEnt.members[oLaneEnt.memberCount - 1];
                oLaneEnt.members[oLaneEnt.memberCount - 1] = null;
                --oLaneEnt.memberCount;
                // addBubble counted the bubble again, so this keeps the total unchanged.
                --bubbleCount;
            }
        }
        oLaneEnt.snapshotCount = oLaneEnt.memberCount;
        laneEnt.snapshotCount = laneEnt.memberCount;
        // Gives the new lane the old lane's last movement (fixedX - prevX), so the split group
        // keeps moving with it.
        GameScreen.nudgeLane(nLane, oLaneEnt.fixedX - oLaneEnt.prevX, oLaneEnt.fixedY - oLaneEnt.prevY);
    }

    /**
     * Removes the slot entry whose key matches the bubble's column; slots are keyed by anchorX
     * only. For lane type 0 the slot sprite fades out when nolayer is set and is released
     * otherwise. The last entry fills the gap, and slotCount always drops by one.
     */
    private static void detachBubble(Sprite2 s2, boolean nolayer, Actor laneEnt) {
        Actor nEnt = entities[s2.ownerId];
        int i = 0;
        while (i < nEnt.slotCount) {
            if (s2.anchorX == nEnt.slotKeys[i]) {
                if (nEnt.laneType == 0) {
                    if (nolayer) {
                        Sprite.setMode(nEnt.slotSprites[i], 5, 10);
                    } else {
                        Sprite.releaseSprite(nEnt.slotSprites[i]);
                    }
                    if (laneEnt != null) {
                        laneEnt.spriteType = nEnt.slotTypes[i];
                    }
                    nEnt.slotSprites[i] = nEnt.slotSprites[nEnt.slotCount - 1];
                    nEnt.slotTypes[i] = nEnt.slotTypes[nEnt.slotCount - 1];
                }
                nEnt.slotKeys[i] = nEnt.slotKeys[nEnt.slotCount - 1];
                break;
            }
            ++i;
        }
        --nEnt.slotCount;
    }

    /**
     * Promotes the last slotted member to anchor, and the old anchor becomes a slotted bubble. For
     * lane type 0 the lane origin moves to the new anchor, and every anchorX and slot key shifts
     * by diff. Example: anchor at column 0 and new anchor at 2 gives diff -2. Returns the index of
     * the slot entry whose key reached 0, or -1.
     */
    private static int swapBigBubble(int laneIndex) {
        int ind = -1;
        Actor e = entities[laneIndex];
        Sprite2 nS = null;
        for (int i = e.memberCount - 1; i >= 0; --i) {
            Sprite2 s2 = e.members[i];
            if ((s2.flags & 0x10) != 0) {
                nS = s2;
                break;
            }
        }
        if (nS != null) {
            if (e.laneType == 0) {
                GameScreen.setPosition(laneIndex, nS.posX, nS.posY);
                int diff = e.anchor.anchorX - nS.anchorX;
                for (int i = e.memberCount - 1; i >= 0; --i) {
                    e.members[i].anchorX += diff;
                }
                for (int i = 0; i < e.slotCount; ++i) {
                    e.slotKeys[i] = e.slotKeys[i] + diff;
                    if (e.slotKeys[i] == 0) {
                        e.slotKeys[i] = e.slotKeys[i] + diff;
                        // Slot sprites sit 8 pixels apart per key unit, since 524288 is 8 << 16.
                        Sprite.setPosition(e.slotSprites[i], e.fixedX + e.slotKeys[i] * 524288 >> 16, e.fixedY >> 16);
                        ind = i;
                    }
                }
            }
            e.anchor.flags &= ~0x4000;
            e.anchor.flags |= 0x10;
            nS.flags |= 0x4000;
            nS.flags &= ~0x10;
            e.anchor = nS;
        }
        return ind;
    }

    /**
     * Only lane type 0 reacts. Types 28 and 7 remove one slot, or break up the lane when no slots
     * remain. Any other type sets skipFlag instead.
     */
    public static final void removeFromLane(int id, int slot, int type) {
        Actor e = entities[id];
        if (e.laneType != 0) {
            return;
        }
        if (type == 28 || type == 7) {
            if (e.slotCount > 0) {
                // A slot of -1 means the current anchor; swapBigBubble first hands the anchor role
                // to a slotted bubble and supplies the slot index.
                if (slot == -1) {
                    slot = GameScreen.swapBigBubble(id);
                }
                Sprite.setMode(e.slotSprites[slot], 5, 10);
                GameScreen.bubbleAt(id, e.slotKeys[slot], 0).flags &= ~0x10;
                --e.slotCount;
                e.slotKeys[slot] = e.slotKeys[e.slotCount];
                e.slotSprites[slot] = e.slotSprites[e.slotCount];
                if (GameScreen.canAct(200)) {
                    ++dropCount;
                }
            } else {
                GameScreen.shiftLane(id, false);
            }
            ++blinkTicks;
        } else {
            e.skipFlag = true;
        }
    }

    /**
     * Recomputes each lane's bounding box of member positions relative to the lane origin. Every
     * bound starts at 0, so the box always contains the origin and else-if is enough.
     */
    public static final void updateLaneBounds() {
        for (int i = 0; i < enemyCount; ++i) {
            Actor e = entities[i];
            e.minX = 0;
            e.minY = 0;
            e.maxX = 0;
            e.maxY = 0;
            for (int j = e.memberCount - 1; j >= 0; --j) {
                int x2 = e.members[j].posX - e.fixedX;
                int y2 = e.members[j].posY - e.fixedY;
                if (x2 < e.minX) {
                    e.minX = x2;
                } else if (x2 > e.maxX) {
                    e.maxX = x2;
                }
                if (y2 < e.minY) {
                    e.minY = y2;
                } else if (y2 > e.maxY) {
                    e.maxY = y2;
                }
            }
        }
    }

    /**
     * Counts lanes that have members. Unless last is set, lanes of kind 15, 16 or 17 that hold
     * only their anchored single member are left out.
     */
    public static final int countActiveLanes(boolean last) {
        int count = 0;
        int intoImm = enemyCount;
        for (int i = 0; i < intoImm; ++i) {
            Actor se = entities[i];
            int kind = se.laneType;
            if (!(se.memberCount <= 0 || !last && (kind == 15 || kind == 16 || kind == 17) && se.memberCount == 1 && se.anchor != null)) {
                ++count;
            }
        }
        return count;
    }

    private static void updateLaneSpeed(int laneIndex) {
        Actor e = entities[laneIndex];
        // Velocities are shifted down 8 bits before hypotFixed and the result shifted back up,
        // which keeps the squared terms within int range.
        e.magnitude = BaseCanvas.hypotFixed(e.velX >> 8, e.velY >> 8) << 8;
        if (e.magnitude > 0) {
            // unit direction in 16.16, rounded
            e.dirX = (int)((((long)e.velX << 16 << 1) / (long)e.magnitude + 1L)) >> 1;
            e.dirY = (int)((((long)e.velY << 16 << 1) / (long)e.magnitude + 1L)) >> 1;
        }
    }

    /**
     * Adds flag to prevY and grew to velY. Unless gameMode2 is 5, it also adds dx to prevX and
     * eaten to velX, and turns the sprite by the sign of dx. Modes 2, 3, 10 and 11 ignore the
     * call. The speed and direction are then recomputed from the new velocity.
     */
    public static final void moveLane(int id, int dx, int flag, int eaten, int grew) {
        if (gameMode2 == 2 || gameMode2 == 3 || gameMode2 == 10 || gameMode2 == 11) {
            return;
        }
        Actor e = entities[id];
        e.prevY += flag;
        e.velY += grew;
        if (gameMode2 != 5) {
            e.prevX += dx;
            e.velX += eaten;
            if (!GameScreen.isSpecialKind(e.laneType) && e.laneType != 18) {
                if (dx > 0) {
                    Sprite.setMode(e.sprite, 6, 30);
                    Sprite.setTarget(e.sprite, e.spriteLayer);
                } else if (dx < 0) {
                    Sprite.setMode(e.sprite, 7, 30);
                    Sprite.setTarget(e.sprite, e.spriteLayer);
                }
            }
        }
        GameScreen.updateLaneSpeed(id);
    }

    /**
     * Offsets the lane's previous position without changing its velocity.
     */
    private static void nudgeLane(int id, int dx, int flag) {
        GameScreen.moveLane(id, dx, flag, 0, 0);
    }

    /**
     * Returns the bubble of the lane at the given cell, or null if the cell is free.
     */
    public static final Sprite2 bubbleAt(int laneIndex, int x2, int y2) {
        Actor e = entities[laneIndex];
        int intoImm = e.memberCount;
        // Linear scan that returns the first member at the cell.
        for (int i = 0; i < intoImm; ++i) {
            Sprite2 s2 = e.members[i];
            if (s2.anchorX == x2 && s2.anchorY == y2) {
                return s2;
            }
        }
        return null;
    }

    /**
     * Counts connected bubbles and marks every visited one with flag 0x8000.
     *
     * @param start First bubble to start sweep.
     * @param searchType 0 = follow any neighbour without flag 0x10000, 1 = follow neighbours of the selected color
     * @param bubbleColor If using type 1, selected color.
     */
    public static final int countConnected(Sprite2 start, int searchType, int bubbleColor) {
        int count = 1;
        start.flags |= 0x8000;
        start.sweepId = sweepCounter;
        ++sweepCounter;
        // Stack capacity is the sprite pool size. Each bubble is marked right after it is pushed
        // and marked bubbles are skipped, so no bubble is pushed twice.
        int qSize = Sprite2.poolSize;
        eventQueue = null;
        eventQueue = new Sprite2[qSize];
        queueSize2 = -1;
        lastGameTime = qSize;
        GameScreen.enqueueEvent(start);
        // Pops from the top, so the walk runs depth-first.
        while (!(queueSize2 < 0)) {
            Sprite2 sc = eventQueue[queueSize2];
            --queueSize2;
            for (int i = 0; i < 6; ++i) {
                Sprite2 nS = sc.slots[i];
                // Skips neighbours already visited (0x8000) or blocked (0x10000).
                if (nS == null || (nS.flags & 0x18000) != 0) continue;
                switch (searchType) {
                    case 0: {
                        if ((nS.flags & 0x10000) == 0) break;
                        continue;
                    }
                    case 1: {
                        int trueType = nS.type;
                        if (nS.anchor != null) {
                            trueType = nS.anchor.type;
                        }
                        // A neighbour matches when its effective type equals bubbleColor, is 10,
                        // or is special. A bubble under a big bubble uses the big bubble's type.
                        // Disabled bubbles never match.
                        if ((trueType != bubbleColor && trueType != 10 && !Sprite2.isSpecial(trueType)) || nS.isDisabled()) continue;
                        // bubbles under a big bubble and special bubbles are visited but not counted
                        if (nS.anchor != null || Sprite2.isSpecial(trueType)) {
                            --count;
                        }
                        break;
                    }
                    // Any other searchType follows no links, so only the start is counted and 1 is
                    // returned.
                    default:
                        continue;
                }
                GameScreen.enqueueEvent(nS);
                ++count;
                nS.flags |= 0x8000;
                nS.sweepId = sweepCounter;
                ++sweepCounter;
            }
        }
        return count;
    }

    /**
     * Starts a sweep with sweepId numbering from 0 and uses the start bubble's own type as the
     * colour for searchType 1.
     */
    public static final int countConnectedFrom(Sprite2 s2, int bType) {
        sweepCounter = 0;
        return GameScreen.countConnected(s2, bType, s2.type);
    }

}
