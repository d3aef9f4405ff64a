/**
 * Runs up to five units that fly in from off screen, take a Piece and either carry it to a cell
 * beside another piece or leave with it, together with the choice of the next action value and the
 * loading of rule tables from a resource. startAttack claims a free slot and picks a target.
 * updateUnit is then called for each slot every frame: it moves both slot sprites along eased legs
 * and steps the slot through its states until the slot is free again. setUnitIdle and retreatUnit
 * cut a run short and send the unit off screen. chooseAction feeds setupPanels, which keeps two
 * consecutive choices on two sprites. All state lives in static fields, and every per-slot array
 * is indexed by the same slot number.
 */
public final class GameScreen
extends BaseCanvas {

    private static boolean started = false;
    private static boolean firstRun = true;
    private static String[] texts;
    private static boolean soundOn;
    private static int readPos;
    private static byte[] resourceData;
    private static int[] tempInts;
    private static boolean loaded;
    private static int loadStep;
    private static boolean pauseRequested;
    private static boolean menuOpen;
    private static boolean helpShown;
    private static boolean gameOver;
    private static byte[] levelBytes;
    private static byte[] mapBytes;
    private static byte[] tileBytes;
    private static int boardWidth;
    private static int boardHeight;
    private static int boardRows;
    private static boolean levelLoaded;
    private static long lastTime;
    public static int gameMode;
    private static byte[] rowBytes;
    private static byte[] colBytes;
    private static byte[] typeBytes;
    /**
     * Queued action values that chooseAction consumes from the back; bonusTimer4 is both the
     * number left and the next index plus one.
     */
    private static byte[] actionQueue;
    private static int bonusTimer4;
    /**
     * Refill count for bonusTimer4 when a queue run ends; bonusStep counts the refills left, and
     * -1 means refill without limit.
     */
    private static int bonusCount4;
    private static int bonusStep;
    public static int score;
    public static int highScore;
    /**
     * Half of this value is the y at which units enter and leave the screen.
     */
    public static int spacing;
    private static short[][][] tuningTable;
    private static int[] tileCounts;
    private static boolean paused;
    public static boolean adsEnabled;
    private static boolean freezeMode;
    private static int enemyCount;
    /**
     * Lanes indexed by Piece.laneIndex; the first enemyCount entries are scanned by the loops in
     * chooseAction and updateUnit.
     */
    static Lane[] entities;
    /**
     * Scratch counters for types 0 to 6, used by chooseAction to tally the types in the
     * best-scoring lane.
     */
    private static int[] laneOffsets;
    /**
     * When this is 2, a slot whose cellLocked is already set targets the active piece with the
     * largest y.
     */
    public static int aiMode;
    /**
     * Offset added to the rows passed to getSpriteCoord when reading the hover time and the hit
     * chance.
     */
    private static int delayBase;
    /**
     * One per slot: the unit's own sprite, whose animation number encodes its side and its action.
     */
    private static Sprite[] cursorSprites;
    /**
     * One per slot: shows the carried piece, animated with its type, and visible only while
     * something is carried.
     */
    private static Sprite[] altSprites;
    // slot state: 0 free, 1 fly to target, 2 hover over target, 3 carry to actor, 4 drop, 5 fly out
    private static int[] hitboxLeft;
    /**
     * Time left in the current leg, reduced by BaseCanvas.frameTime on each update.
     */
    private static int[] hitboxRight;
    /**
     * Full length of the current leg, used as the divisor of the easing fraction, so startAttack
     * keeps it at least 1.
     */
    private static int[] hitboxTop;
    /**
     * Where the unit was last drawn; setUnitIdle and the fly-out legs start from here.
     */
    private static int[] drawX;
    private static int[] drawY;
    /**
     * Far end of the current leg: the projected target in states 1 and 3, the followed piece in
     * state 2 and the start point in state 5; hitboxWidth holds the matching y.
     */
    private static int[] hitboxOffsetY;
    private static int[] hitboxWidth;
    /**
     * Near end of the leg: the off-screen entry in state 1, the pickup point in state 3 and the
     * off-screen exit in state 5; curY holds the matching y.
     */
    private static int[] curX;
    private static int[] curY;
    /**
     * Piece beside which the carried piece is dropped, read in states 3 and 4.
     */
    private static Piece[] actors;
    /**
     * Piece each slot aims at and takes; startAttack rejects a pick that another busy slot already
     * holds.
     */
    private static Piece[] currentTargets;
    /**
     * Direction index used with Piece.neighbors, Piece.getOffsetX and Piece.getOffsetY to find the
     * drop cell beside the actor.
     */
    private static int[] menuRowsA;
    /**
     * Type of the taken piece, used as the altSprites animation and as the type of any piece
     * spawned on drop or release.
     */
    private static int[] menuRowsB;
    /**
     * Side flag: true enters at x = -50 and selects animations 6, 7, 9, 1 and 3; false enters at
     * the right edge plus 50 and selects 5, 8, 10, 0 and 2.
     */
    private static boolean[] cellFilled;
    /**
     * Set from startAttack's argument; a locked slot hovers for zero time and takes a valid target
     * straight off screen instead of to an actor.
     */
    private static boolean[] cellLocked;
    /**
     * True when every piece has flag 0x4000 or 0x10 set, which includes the case of no pieces at
     * all.
     */
    private static boolean allBlocked;
    /**
     * Action values indexed by the position picked from the 22 weights in dialogTextBytes.
     */
    private static short[] scoreTable;
    /**
     * Set to the screen's horizontal centre by resetTimers; the panel sprites and effects are
     * placed relative to anchorX2 and anchorY2.
     */
    private static int anchorX2;
    private static int anchorY2;
    private static int anchorZ;
    /**
     * When this is zero or less, unlocked units enter from the left.
     */
    private static int blinkPhase;
    private static int colorMask;
    private static int lastDelta;
    private static int phaseB;
    private static int maxStamina;
    private static int experienceNext;
    /**
     * Value shown on heartSprite; dangerValue is the value already chosen after it and is shown on
     * buttonPanel.
     */
    private static int dangerTimer;
    private static int dangerValue;
    private static Sprite heartSprite;
    private static Sprite buttonPanel;
    private static int flashTimer3;
    /**
     * Percent threshold for chooseAction's special branch; it grows by decisionStep per call while
     * no queue runs and resets to bonusCount5 when the branch fires.
     */
    private static int colorCount;
    private static int bonusCount5;
    private static int decisionStep;
    /**
     * Twenty-two weights for the roulette pick in chooseAction; a total of zero falls back to
     * pickWeightedRandom.
     */
    private static byte[] dialogTextBytes;
    private static int bonusKind;
    private static boolean canFire;
    public static boolean inputLocked;
    static boolean[] boolTable;
    /**
     * Filled by loadTables from the first record block, with one entry per record shared with
     * keyRows and costCodes.
     */
    private static byte[] keyCols;
    private static byte[] keyRows;
    private static byte[] costCodes;
    /**
     * Records of four ints from loadTables: a byte plus 26, a byte and two shorts.
     */
    private static int[][] blockList;
    /**
     * Records of three ints from loadTables: two bytes and a short plus 26.
     */
    private static int[][] cellList;
    /**
     * Records of four ints from loadTables: two bytes, a byte minus one and a short.
     */
    private static int[][] attackRules;
    private static int branchType;
    /**
     * Rows indexed by levelIndex, five entries each, scanned in gameMode 2 for a value of 7 or
     * more.
     */
    private static byte[][] actionTable;
    private static int levelIndex;

    /**
     * Claims the first of five free slots and sends its unit in from off screen toward a randomly
     * chosen candidate piece. It gives up, leaving the slot reset, when no slot is free, there is
     * no candidate, or the pick is already held by another busy slot. The locked argument becomes
     * the slot's cellLocked.
     */
    private static void startAttack(boolean locked) {
        int slot;
        // The loop stops at the first slot whose state is zero; slot reaches 5 when every slot is
        // busy.
        for (slot = 0; slot < 5 && hitboxLeft[slot] != 0; slot++) {}
        if (slot >= 5) {
            return;
        }
        resetSlot(slot);
        currentTargets[slot] = null;
        // Read after resetSlot but before cellLocked is assigned below, so it holds the slot's
        // value at this point, not the new locked argument.
        boolean placed = cellLocked[slot];
        Piece[] candidates = Piece.candidateBuffer;
        int count = 0;
        allBlocked = true;
        // allBlocked ends true unless some piece has neither 0x4000 nor 0x10; the loop stops at
        // the first such piece.
        for (int i = 0; i < Piece.spriteCount; i++) {
            Piece piece = Piece.allSprites[i];
            if (allBlocked && (piece.flags & 0x4000) == 0
                    && (piece.flags & 0x10) == 0) {
                allBlocked = false;
                break;
            }
        }
        boolean found = false;
        // A placed slot in aiMode 2 has only one candidate, the active piece with the largest y;
        // pieces at y 0 or less never qualify because topY starts at 0.
        if (placed && aiMode == 2) {
            int topY = 0;
            Piece topPiece = null;
            for (int i = 0; i < Piece.spriteCount; i++) {
                Piece piece = Piece.allSprites[i];
                if (piece.y > topY && piece.isActive()) {
                    topY = piece.y;
                    topPiece = piece;
                }
            }
            if (topPiece != null) {
                candidates[0] = topPiece;
                count++;
            }
        } else {
            // Otherwise a piece is a candidate when canPlaceAt accepts direction 1, 2, 3 or 0;
            // pieces in a lane whose spawnFlag is set may also qualify through direction 4 or 5.
            for (int i = 0; i < Piece.spriteCount; i++) {
                Piece piece = Piece.allSprites[i];
                if (canPlaceAt(piece, 1, placed)
                        || canPlaceAt(piece, 2, placed)
                        || canPlaceAt(piece, 3, placed)
                        || canPlaceAt(piece, 0, placed)) {
                    candidates[count] = piece;
                    count++;
                } else if (piece.laneIndex >= 0
                           && entities[piece.laneIndex].spawnFlag != 0) {
                    if (canPlaceAt(piece, 4, placed)
                            || canPlaceAt(piece, 5, placed)) {
                        candidates[count] = piece;
                        count++;
                    }
                }
            }
        }
        if (count > 0) {
            // The pick is random among count candidates; found falls back to false when another
            // busy slot already aims at the same piece, so two units never chase one piece.
            currentTargets[slot] = candidates[nextRandom(count)];
            found = true;
            for (int j = 0; j < 5; j++) {
                if (hitboxLeft[j] != 0 && slot != j
                        && currentTargets[slot] == currentTargets[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                // The shared Piece.candidateBuffer is emptied so no picked pieces linger in it.
                for (int k = 0; k < candidates.length; k++) {
                    candidates[k] = null;
                }
                menuRowsB[slot] = currentTargets[slot].type;
            }
        }
        if (!found) {
            resetSlot(slot);
            return;
        }
        // Unlocked runs take their side from blinkPhase; locked runs pick the side with
        // randomRange instead.
        cellFilled[slot] = blinkPhase <= 0;
        if (locked) {
            cellFilled[slot] = BaseCanvas.randomRange(0, 2) == 0;
        }
        cellLocked[slot] = locked;
        // The entry point lies 50 past the left or right edge, at half of spacing in height.
        curX[slot] = cellFilled[slot] ? -50 : BaseCanvas.getScreenWidth() + 50;
        curY[slot] = spacing >> 1;
        int dist = curX[slot] - currentTargets[slot].x;
        if (dist < 0) {
            dist = -dist;
        }
        // The leg length scales with horizontal distance: a distance of 192 gives 192 * 1000 / 16
        // / 12 = 1000. The floor of 1 keeps hitboxTop usable as a divisor in updateUnit.
        hitboxRight[slot] = hitboxTop[slot] = dist * 1000 / 16 / 12;
        if (hitboxTop[slot] == 0) {
            hitboxTop[slot] = hitboxRight[slot] = 1;
        }
        // State 1 begins. The unit plays animation 6 from the left and 5 from the right, and
        // altSprites gets the target's type but stays hidden until a pickup.
        hitboxLeft[slot] = 1;
        int attackMode = cellFilled[slot] ? 6 : 5;
        Sprite.setAnimation(cursorSprites[slot], attackMode, 20);
        Sprite.setPosition(cursorSprites[slot], curX[slot], curY[slot]);
        Sprite.setVisible(cursorSprites[slot], true);
        Sprite.setAnimation(altSprites[slot], menuRowsB[slot], 20);
        Sprite.setPosition(altSprites[slot], curX[slot], curY[slot]);
        Sprite.setVisible(altSprites[slot], false);
    }

    /**
     * Advances one slot by one frame. It refreshes the leg end for the current state, places both
     * sprites on the eased path and counts the leg down; when the leg runs out, it switches to the
     * next state and sets up the new leg. Free slots are ignored. State 4 has no movement case, so
     * the sprites hold still during the drop.
     */
    private static void updateUnit(int slot) {
        if (hitboxLeft[slot] != 0) {
            int progress = 0;
            switch (hitboxLeft[slot]) {
            // While the target sits in a lane with a negative detachTimer, the leg end follows the
            // target's projected cell, converted from 16.16 fixed point; otherwise the unit is
            // sent away and progress stays 0.
            case 1:
                if (currentTargets[slot].laneIndex >= 0
                        && currentTargets[slot].detachTimer < 0) {
                    Piece.projectToScreen(
                        currentTargets[slot].laneIndex,
                        currentTargets[slot].col,
                        currentTargets[slot].row,
                        true);
                    hitboxOffsetY[slot] = Piece.projectedX >> 16;
                    hitboxWidth[slot] = Piece.projectedY >> 16;
                    progress = hitboxRight[slot];
                } else {
                    setUnitIdle(
                        slot, false);
                }
                // The sin2 index rises from 0 to 256 as the remaining time falls to zero: a full
                // hitboxRight gives 256 - 256 = 0, and half the time left gives 128. A blend of
                // 65536 draws the unit at curX, and a blend of 0 draws it at the far end.
                int blend =
                    65536 - sin2(
                        256 - (progress << 8)
                        / hitboxTop[slot]);
                drawX[slot] =
                    hitboxOffsetY[slot]
                    - ((hitboxOffsetY[slot]
                        - curX[slot])
                       * blend >> 16);
                drawY[slot] =
                    hitboxWidth[slot]
                    - ((hitboxWidth[slot]
                        - curY[slot])
                       * blend >> 16);
                break;
            case 2:
                {
                    // Hovering tracks the target directly while it stays attached in a lane and
                    // carries neither 0x10000 nor 0x2000000; otherwise the unit leaves.
                    if (currentTargets[slot].laneIndex >= 0
                            && currentTargets[slot].detachTimer < 0
                            && (currentTargets[slot].flags & 0x10000) == 0
                            && (currentTargets[slot].flags & 0x2000000) == 0) {
                        hitboxOffsetY[slot] = currentTargets[slot].x;
                        hitboxWidth[slot] = currentTargets[slot].y;
                        drawX[slot] = currentTargets[slot].x;
                        drawY[slot] = currentTargets[slot].y;
                    } else {
                        setUnitIdle(
                            slot, false);
                    }
                    break;
                }
            case 3:
                // Carrying stays valid only while the actor is attached in a lane, the cell in
                // direction menuRowsA is empty and the slot is unlocked; the leg end is that
                // neighbouring cell projected to screen.
                if (actors[slot].laneIndex >= 0
                        && actors[slot].detachTimer < 0
                        && actors[slot].neighbors[menuRowsA[slot]] == null
                        && !cellLocked[slot]) {
                    Piece.projectToScreen(
                        actors[slot].laneIndex,
                        actors[slot].col
                        + Piece.getOffsetX(
                            menuRowsA[slot]),
                        actors[slot].row
                        + Piece.getOffsetY(
                            menuRowsA[slot]),
                        true);
                    hitboxOffsetY[slot] =
                        Piece.projectedX >> 16;
                    hitboxWidth[slot] =
                        Piece.projectedY >> 16;
                    progress =
                        hitboxRight[slot];
                } else {
                    setUnitIdle(
                        slot, false);
                }
                int r2 =
                    65536 - sin2(
                        256 - (progress << 8)
                        / hitboxTop[slot]);
                drawX[slot] =
                    hitboxOffsetY[slot]
                    - ((hitboxOffsetY[slot]
                        - curX[slot])
                       * r2 >> 16);
                drawY[slot] =
                    hitboxWidth[slot]
                    - ((hitboxWidth[slot]
                        - curY[slot])
                       * r2 >> 16);
                break;
            case 5:
                // The fly-out uses elapsed time, so the index starts at 256 and falls to 0, moving
                // the unit from hitboxOffsetY toward the off-screen curX.
                int r3 =
                    65536 - sin2(
                        256 - ((hitboxTop[
                                    slot]
                                - hitboxRight[
                                    slot])
                               << 8)
                        / hitboxTop[slot]);
                drawX[slot] =
                    hitboxOffsetY[slot]
                    - ((hitboxOffsetY[slot]
                        - curX[slot])
                       * r3 >> 16);
                drawY[slot] =
                    hitboxWidth[slot]
                    - ((hitboxWidth[slot]
                        - curY[slot])
                       * r3 >> 16);
                break;
            }
            // Both sprites share one position, so a carried piece moves with its unit.
            Sprite.setPosition(
                cursorSprites[slot],
                drawX[slot],
                drawY[slot]);
            Sprite.setPosition(altSprites[slot],
                       drawX[slot], drawY[slot]);
            // A leg ends once the accumulated frame time reaches its length, and the switch below
            // then sets up the next state.
            hitboxRight[slot] -=
                BaseCanvas.frameTime;
            if (hitboxRight[slot] <= 0) {
                switch (hitboxLeft[
                            slot]) {
                case 1:
                    // The hover length comes from getSpriteCoord; a locked slot gets zero, so its
                    // hover ends on the next update.
                    hitboxLeft[slot] = 2;
                    hitboxRight[slot] =
                        hitboxTop[slot] =
                            getSpriteCoord(
                                63,
                                20 + delayBase,
                                5);
                    if (cellLocked[slot]) {
                        hitboxRight[slot] =
                            hitboxTop[slot] =
                                0;
                    }
                    // Animation 7 or 8 plays once and is followed by 9 or 10, chosen by side.
                    int a =
                        cellFilled[slot]
                        ? 7 : 8;
                    Sprite.setAnimation(
                        cursorSprites[slot],
                        a, 30);
                    int b =
                        cellFilled[slot]
                        ? 9 : 10;
                    Sprite.setNextAnimation(cursorSprites[slot], b);
                    return;
                case 2:
                    // hitT is compared with a roll from randomRange(0, 100); a roll at or above it
                    // counts as a miss.
                    short hitT =
                        getSpriteCoord(
                            63, 23 + delayBase,
                            5);
                    int miss =
                        BaseCanvas.randomRange(
                            0, 100) >= hitT
                        ? 1 : 0;
                    // A locked slot whose target passes isValidTile takes the piece regardless of
                    // the roll. The setUnitIdle call at the end turns state 3 straight into the
                    // fly-out, so the piece leaves the screen without reaching an actor.
                    if (cellLocked[slot]
                            && isValidTile(
                                currentTargets[
                                    slot].type)) {
                        hitboxLeft[slot] = 3;
                        removeBubble(
                            currentTargets[
                                slot]);
                        currentTargets[slot].flags
                        |= 0x10000;
                        curX[slot] =
                            Sprite.getX(cursorSprites[slot]);
                        curY[slot] =
                            Sprite.getY(cursorSprites[slot]);
                        // A nonzero length here; setUnitIdle below replaces it with the fly-out
                        // leg.
                        hitboxTop[slot] =
                            1;
                        int s =
                            cellFilled[slot]
                            ? 1 : 0;
                        Sprite.setAnimation(
                            cursorSprites[slot],
                            s, 20);
                        Sprite.setPosition(
                            cursorSprites[slot],
                            curX[slot],
                            curY[slot]);
                        Sprite.setVisible(
                            cursorSprites[slot],
                            true);
                        Sprite.setAnimation(altSprites[slot],
                                   menuRowsB[slot], 20);
                        Sprite.setPosition(altSprites[slot],
                                   curX[slot],
                                   curY[slot]);
                        Sprite.setVisible(altSprites[slot],
                                   true);
                        // After a piece is taken, every lane is passed to clearLane(p, false); the
                        // unlocked pickup below does the same.
                        for (int p = 0; p < enemyCount; p++) {
                            if (entities[p]
                                    != null) {
                                clearLane(
                                    p, false);
                            }
                        }
                        setUnitIdle(slot,
                                    false);
                        return;
                    }
                    // An unlocked grab needs a hit and a true result from pickSlotTarget(slot).
                    boolean ok = miss
                                 == 0
                                 && pickSlotTarget(
                                     slot);
                    if (ok) {
                        Piece nbr =
                            currentTargets[
                                slot];
                        boolean good =
                            false;
                        int p =
                            nbr.laneIndex;
                        // While the target carries 0x10000, a pass from the lane leader runs
                        // through countConnectedFrom, with visits reset before and after. If any
                        // other member still in lane p then lacks 0x8000, good is set and the grab
                        // is refused.
                        nbr.flags |= 0x10000;
                        if (p >= 0) {
                            Lane platform =
                                entities[p];
                            boolean host =
                                false;
                            // Lanes of kind 4 skip the check, so their pieces can always be taken;
                            // a kind 0 lane with a positive cooldown is first passed to
                            // moveToNewLane.
                            if (platform.kind != 4) {
                                if (platform.cooldown > 0
                                        && platform.kind == 0) {
                                    moveToNewLane(p);
                                }
                                Piece b2 = platform.leader;
                                if (b2 != null) {
                                    Piece.resetVisited();
                                    countConnectedFrom(
                                        b2, 0);
                                    host = true;
                                }
                            }
                            if (host) {
                                for (int j =
                                            0;
                                        j < platform.memberCount;
                                        j++) {
                                    Piece c =
                                        platform.members[j];
                                    if (c
                                            != nbr
                                            && c.laneIndex
                                            == p
                                            && (c.flags
                                                & 0x8000)
                                            == 0) {
                                        good =
                                            true;
                                        break;
                                    }
                                }
                            }
                            // The temporary flag is cleared in either case; the pickup below sets
                            // it again.
                            nbr.flags &= ~0x10000;
                            Piece.resetVisited();
                        }
                        ok = !good;
                    }
                    if (!ok) {
                        // On a refusal or a miss, the unit crosses to the edge opposite the one it
                        // entered from and leaves the piece in place.
                        hitboxLeft[slot] = 5;
                        curX[slot] =
                            !cellFilled[slot]
                            ? -50
                            : BaseCanvas.getScreenWidth()
                            + 50;
                        curY[slot] =
                            spacing >> 1;
                        int dx =
                            drawX[slot] - curX[slot];
                        if (dx < 0) {
                            dx = -dx;
                        }
                        hitboxRight[slot] =
                            hitboxTop[slot] =
                                dx * 1000
                                / 16 / 12;
                        int i =
                            cellFilled[slot]
                            ? 6 : 5;
                        Sprite.setAnimation(
                            cursorSprites[slot],
                            i, 20);
                        return;
                    }
                    // The carry leg starts at the unit's current sprite position and heads for the
                    // drop cell beside the actor.
                    hitboxLeft[slot] = 3;
                    removeBubble(
                        currentTargets[
                            slot]);
                    currentTargets[slot].flags
                    |= 0x10000;
                    curX[slot] =
                        Sprite.getX(cursorSprites[slot]);
                    curY[slot] =
                        Sprite.getY(cursorSprites[slot]);
                    // The side flag is recomputed so the carry animation faces the actor: it is
                    // true when the actor lies at or to the right of the unit.
                    cellFilled[slot] = curX[slot]
                                       <= actors[
                                           slot].x;
                    int dx =
                        curX[slot] -
                        actors[slot].x;
                    if (dx < 0) {
                        dx = -dx;
                    }
                    int dy =
                        curY[slot] -
                        actors[slot].y;
                    if (dy < 0) {
                        dy = -dy;
                    }
                    // The carry length uses dx + dy with a floor of 750: a dx of 48 and a dy of 48
                    // give 96 * 1000 / 16 / 12 = 500, which is raised to 750.
                    hitboxRight[slot] =
                        hitboxTop[slot] =
                            (dx + dy)
                            * 1000 / 16 / 12;
                    if (hitboxTop[slot] < 750) {
                        hitboxTop[slot] =
                            hitboxRight[slot] =
                                750;
                    }
                    int n =
                        cellFilled[slot]
                        ? 1 : 0;
                    Sprite.setAnimation(
                        cursorSprites[slot],
                        n, 20);
                    Sprite.setPosition(
                        cursorSprites[slot],
                        curX[slot],
                        curY[slot]);
                    Sprite.setVisible(
                        cursorSprites[slot],
                        true);
                    Sprite.setAnimation(altSprites[slot],
                               menuRowsB[slot], 20);
                    Sprite.setPosition(altSprites[slot],
                               curX[slot],
                               curY[slot]);
                    Sprite.setVisible(altSprites[slot],
                               true);
                    for (int p = 0; p < enemyCount; p++) {
                        if (entities[p]
                                != null) {
                            clearLane(p,
                                      false);
                        }
                    }
                    return;
                case 3:
                    // The drop state lasts 6 units of frame time.
                    hitboxLeft[
                    slot] = 4;
                    hitboxTop[slot] =
                        hitboxRight[
                                slot] =
                                    6;
                    return;
                case 4:
                    // After the drop, the unit leaves at -50 when cellFilled is false and at the
                    // right edge plus 50 when it is true.
                    hitboxLeft[slot] = 5;
                    curX[slot] =
                        !cellFilled[slot]
                        ? -50
                        : BaseCanvas.getScreenWidth()
                        + 50;
                    curY[slot] =
                        spacing >> 1;
                    int dx2 =
                        drawX[slot] - curX[slot];
                    if (dx2 < 0) {
                        dx2 = -dx2;
                    }
                    hitboxRight[slot] =
                        hitboxTop[
                                slot] =
                                    dx2 * 1000
                                    / 16
                                    / 12;
                    // The carried type becomes a new Piece placed beside the actor in direction
                    // menuRowsA, and altSprites is hidden because nothing is carried any more.
                    Piece sc = Piece.spawn();
                    sc.type =
                        menuRowsB[slot];
                    prepareSprite(sc);
                    placeNear(
                        sc,
                        actors[slot],
                        menuRowsA[
                            slot]);
                    Sprite.setVisible(altSprites[slot],
                               false);
                    int d =
                        cellFilled[slot]
                        ? 6 : 5;
                    Sprite.setAnimation(cursorSprites[slot],
                               d,
                               20);
                    return;
                case 5:
                    // The end of the fly-out frees the slot for startAttack.
                    resetSlot(slot);
                    break;
                }
            }
        }
    }

    /**
     * Aborts a slot's run and switches it to the fly-out, starting from where it was last drawn.
     * Free slots are left alone, and a slot that is already leaving reacts only to doGo, through
     * retreatUnit. With doGo, a carrying unit goes through retreatUnit and other units play 3 or 2
     * before 6 or 5; without doGo, only the plain carry or fly animation is set.
     */
    private static void setUnitIdle(int slot, boolean doGo) {
        if (hitboxLeft[slot] == 0 || hitboxLeft[slot] == 5) {
            if (hitboxLeft[slot] == 5 && doGo) {
                retreatUnit(slot);
            }
            return;
        }
        if (hitboxLeft[slot] == 3) {
            if (doGo) {
                retreatUnit(slot);
            } else {
                int a = cellFilled[slot] ? 1 : 0;
                Sprite.setAnimation(
                    cursorSprites[slot], a,
                    20);
            }
        } else {
            int a = cellFilled[slot] ? 6 : 5;
            if (doGo) {
                int b = cellFilled[slot] ? 3 : 2;
                Sprite.setAnimation(
                    cursorSprites[slot], b,
                    30);
                Sprite.setNextAnimation(cursorSprites[slot],
                           a);
            } else {
                Sprite.setAnimation(
                    cursorSprites[slot], a,
                    20);
            }
        }
        hitboxLeft[slot] = 5;
        // The fly-out runs from the last drawn point to 50 past the left edge when cellFilled is
        // false, or past the right edge when it is true, with the same distance formula as
        // startAttack.
        hitboxOffsetY[slot] =
            drawX[slot];
        hitboxWidth[slot] =
            drawY[slot];
        curX[slot] =
            !cellFilled[slot]
            ? -50
            : BaseCanvas.getScreenWidth() + 50;
        curY[slot] = spacing >> 1;
        int dx = drawX[slot] - curX[slot];
        if (dx < 0) {
            dx = -dx;
        }
        hitboxRight[slot] =
            hitboxTop[slot] =
                dx * 1000 / 16 / 12;
    }

    /**
     * Plays animation 3 or 2, then 6 or 5, unless 3 or 2 is already showing, which keeps repeated
     * calls from restarting it. A visible carried piece is first released as a new Piece at the
     * unit's position, with laneIndex -2 and flag 0x80000.
     */
    private static void retreatUnit(int slot) {
        if (Sprite.getAnimation(cursorSprites[slot]) == 3
                || Sprite.getAnimation(cursorSprites[slot]) == 2) {
            return;
        }
        if (Sprite.isVisible(altSprites[slot])) {
            Piece del = Piece.spawn();
            del.type = menuRowsB[slot];
            del.laneIndex = -2;
            del.setPosition(
                drawX[slot], drawY[slot]);
            del.flags |= 0x80000;
            Sprite.setVisible(altSprites[slot],
                       false);
        }
        int a = cellFilled[slot] ? 6 : 5;
        int b = cellFilled[slot] ? 3 : 2;
        Sprite.setAnimation(cursorSprites[slot], b, 30);
        Sprite.setNextAnimation(cursorSprites[slot],
                   a);
    }

    /**
     * Accepts every type except 39; updateUnit uses it only to let locked units take their target.
     */
    private static boolean isValidTile(int tile) {
        return tile != 39;
    }

    /**
     * Puts anchorX2 at half the screen width, copies the current anchorY2 into anchorZ, clears
     * bonusKind and enables canFire.
     */
    private static void resetTimers() {
        anchorX2 = BaseCanvas.getScreenWidth() >> 1;
        colorMask = 14352384;
        bonusKind = 0;
        canFire = true;
        anchorZ = anchorY2;
    }

    /**
     * Picks one set bit of Piece.availableTypeMask by counting the bits and passing a 1-based rank
     * to findNthSetBit; a mask of zero or less falls back to nextRandom(7). For example, the mask
     * 0b100101 has three bits, so the rank is nextRandom(3) + 1.
     */
    private static int pickWeightedRandom() {
        int ends = Piece.availableTypeMask();
        if (ends > 0) {
            int total = 0;
            // b visits all 32 bit positions and becomes 0 after the top bit, which ends the loop.
            for (int b = 1; b != 0; b <<= 1) {
                if ((ends & b) != 0) {
                    total++;
                }
            }
            total = nextRandom(total) + 1;
            return findNthSetBit(
                ends, total);
        }
        return nextRandom(7);
    }

    /**
     * Returns the next action value. With no queue running and a roll under colorCount, it takes a
     * special branch: a table scan in gameMode 2, otherwise a weighted pick from 22 weights.
     * Otherwise it tries the adsEnabled, freezeMode and gameMode 6 rules, then the queued values,
     * then a random type allowed by the mask.
     */
    private static int chooseAction() {
        int ends = Piece.availableTypeMask();
        // An empty mask counts as all seven types 0 to 6 being available.
        if (ends == 0) {
            ends = (1 << 7) - 1;
        }
        int action;
        if (bonusTimer4 == 0
                && colorCount > nextRandom(100)) {
            if (gameMode
                    == 2) {
                // Scans the five entries of the level's row from a random index, wrapping around,
                // and takes the first value of 7 or more; the result is 0 if none qualifies.
                int row = levelIndex;
                int start = BaseCanvas.randomRange(0, 5);
                action = 0;
                for (int p = 0; p < 5;
                        p++) {
                    int idx = (start + p) % 5;
                    if (actionTable[row][
                                idx]
                            >= 7) {
                        action =
                            actionTable[row][
                                idx];
                        break;
                    }
                }
            } else {
                // In this roulette pick, the loop stops at the first index whose running total
                // reaches r. With weights 3, 0, 5 and r = 4, the totals are 3, 3 and 8, so it
                // stops at p = 3 and returns scoreTable[2].
                int sum = 0;
                for (int p = 0; p < 22; p++) {
                    sum += dialogTextBytes[p];
                }
                if (sum > 0) {
                    int r = nextRandom(sum);
                    int sum2 = 0;
                    int p = 0;
                    do {
                        sum2 += dialogTextBytes[p];
                        p++;
                    } while (r > sum2
                             && p <= 22);
                    action = scoreTable[p - 1];
                } else {
                    action = pickWeightedRandom();
                }
            }
            // The special branch restarts its threshold at bonusCount5.
            colorCount = bonusCount5;
        } else {
            action = -1;
            // Later rules overwrite earlier ones, so a successful gameMode 6 pick beats
            // freezeMode, which in turn beats adsEnabled.
            if (adsEnabled) {
                action = 2;
            }
            if (freezeMode
                    && BaseCanvas.randomRange(0, 11) == 0) {
                setTransition(
                    6);
                action = pickSpawnType();
            }
            // This finds the nonempty lane with the highest positive score and counts its active,
            // attached members by type, skipping the type in dangerTimer. The most common type
            // wins, and a tie replaces the leader when randomRange(0, 3) returns 0; because max2
            // starts at 0, a type with no members can also win a tie.
            if (gameMode == 6
                    && BaseCanvas.randomRange(0, 2) == 0) {
                int cur = dangerTimer;
                int max = 0;
                Lane best = null;
                for (int p = 0; p < enemyCount;
                        p++) {
                    Lane lane =
                        entities[p];
                    if (lane.memberCount > 0
                            && lane.score
                            > max) {
                        max =
                            lane.score;
                        best = lane;
                    }
                }
                int maxT = -1;
                if (best != null) {
                    for (int i = 0; i < 7;
                            i++) {
                        laneOffsets[i] =
                            0;
                    }
                    for (int p = 0; p
                                    < best.memberCount; p++) {
                        Piece c =
                            best.members[p];
                        if (c.type
                                != cur
                                && c.isActive()
                                && c.detachTimer
                                < 0) {
                            laneOffsets[c.type]++;
                        }
                    }
                    int max2 = 0;
                    maxT = -1;
                    for (int i = 0; i < 7;
                            i++) {
                        if (laneOffsets[i] > max2
                                || laneOffsets[i] == max2
                                && BaseCanvas.randomRange(0, 3) == 0) {
                            max2 =
                                laneOffsets[i];
                            maxT = i;
                        }
                    }
                }
                if (maxT != -1) {
                    action = maxT;
                }
            }
            if (action == -1) {
                // Queued values are taken from the back. When the queue empties, it is refilled to
                // bonusCount4 while bonusStep is -1 or positive, and a positive bonusStep drops by
                // one per refill.
                if (bonusTimer4 > 0) {
                    action =
                        actionQueue[--bonusTimer4];
                    if (bonusTimer4 == 0
                            && (bonusStep == -1
                                || bonusStep > 0)) {
                        bonusTimer4 = bonusCount4;
                        if (bonusStep > 0) {
                            bonusStep--;
                        }
                    }
                } else {
                    // Up to 20 random draws are made for a type allowed by ends; after that the
                    // last draw is kept.
                    int tries = 0;
                    do {
                        action =
                            nextRandom(7);
                    } while ((ends
                              & (1 << action))
                             == 0
                             && ++tries
                             < 20);
                }
            }
        }
        // The threshold grows only while no queue runs, and this also applies right after the
        // reset in the special branch.
        if (bonusTimer4 == 0) {
            colorCount += decisionStep;
        }
        return action;
    }

    /**
     * Moves the previous choice into dangerTimer, draws a new one into dangerValue and shows them
     * on heartSprite and buttonPanel, so the pair always holds the current value and the one after
     * it. buttonPanel starts at y -100, flashTimer3 at 250, and lastDelta and phaseB at 3.
     */
    private static void setupPanels() {
        lastDelta = 3;
        phaseB = 3;
        dangerTimer = dangerValue;
        dangerValue = chooseAction();
        Sprite.setAnimation(heartSprite,
                   dangerTimer, 20);
        Sprite.setVisible(heartSprite, true);
        Sprite.setPosition(heartSprite,
                   anchorX2 + 16,
                   anchorY2 + 7);
        Sprite.setAnimation(buttonPanel,
                   dangerValue, 20);
        Sprite.setVisible(buttonPanel, true);
        Sprite.setPosition(buttonPanel, 0, -100);
        flashTimer3 = 250;
    }

    /**
     * Stores idx in maxStamina, spawns an effect from Piece.particles at the anchor point and sets
     * lastDelta to 4.
     */
    private static void showCursorA(int idx) {
        maxStamina = idx;
        Piece sc = Piece.particles;
        Sprite s = Sprite.createEffect(
            sc, 0, anchorX2, anchorY2, 0, 400,
            10, 1, 49);
        Sprite.setAnimationRange(s, 48, 3);
        lastDelta = 4;
    }

    /**
     * Same as showCursorA, but it stores into experienceNext and places the effect at anchorX2 +
     * 16, anchorY2 + 7, where heartSprite sits.
     */
    private static void showCursorB(int idx) {
        experienceNext = idx;
        Piece sc = Piece.particles;
        Sprite s =
            Sprite.createEffect(sc, 0, anchorX2 + 16,
                       anchorY2 + 7, 0,
                       400, 10, 1, 49);
        Sprite.setAnimationRange(s, 48, 3);
        lastDelta = 4;
    }

    /**
     * Removes whichever panel sprites exist, skipping null ones, and sets lastDelta to 6.
     */
    private static void clearPanels() {
        if (heartSprite != null) {
            Sprite.remove(heartSprite);
        }
        if (buttonPanel != null) {
            Sprite.remove(buttonPanel);
        }
        lastDelta = 6;
    }

    /**
     * Parses entry 0 of resource /30 into four tables, each written as a count followed by that
     * many records: the keyRows, keyCols and costCodes triples, then blockList, cellList and
     * attackRules. It then sets branchType to -1, clears inputLocked and sets every boolTable
     * entry to true.
     */
    private static void loadTables() {
        try {
            BaseCanvas.openResource("/30");
            byte[] d =
                BaseCanvas.readEntry(0);
            // The resource is closed before parsing, so everything after this point reads only
            // from d.
            BaseCanvas.closeResource();
            readPos = 0;
            int n = readInt(d);
            keyCols = new byte[n];
            keyRows = new byte[n];
            costCodes = new byte[n];
            for (int p = 0; p < n; p++) {
                // Each record stores the row before the column.
                keyRows[p] = readByte(d);
                keyCols[p] = readByte(d);
                costCodes[p] = readByte(d);
            }
            n = readInt(d);
            blockList = new int[n][];
            for (int p = 0; p < n; p++) {
                int[] b = new int[4];
                blockList[p] = b;
                // The first field is stored with 26 added; cellList does the same to its third
                // field.
                b[0] = 26 + readByte(d);
                b[1] = readByte(d);
                b[2] = readShort(d);
                b[3] = readShort(d);
            }
            n = readInt(d);
            cellList = new int[n][];
            for (int p = 0; p < n; p++) {
                int[] b = new int[3];
                cellList[p] = b;
                b[0] = readByte(d);
                b[1] = readByte(d);
                b[2] = 26
                           + readShort(d);
            }
            n = readInt(d);
            attackRules = new int[n][];
            for (int p = 0; p < n; p++) {
                int[] r = new int[4];
                attackRules[p] = r;
                r[0] = readByte(d);
                r[1] = readByte(d);
                // The third field is stored one lower than in the data, so a 0 becomes -1.
                r[2] = readByte(d) - 1;
                r[3] = readShort(d);
            }
            branchType = -1;
            inputLocked = false;
            for (int p = 0; p < boolTable.length;
                    p++) {
                boolTable[p] = true;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
