/*
 * Runs one game screen with three jobs: a timed alarm that moves, converts or reshuffles flagged
 * units when it runs out; area blasts that tag nearby units and push special actors away; and a
 * loading/selection overlay. All state is held in static fields, so every method reads and changes
 * the same shared values. handleScreenEvent picks its work by event code: 0 sets up, 3 tears down,
 * 2 draws and 1 handles the per-tick update and input. The ten-slot target list is filled by
 * addTarget, emptied by removeTarget and clearTargets, and read by aimAtNearestTarget.
 * arrangeUnits borrows the inventory arrays as scratch space.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    private static boolean dirtyFlag;
    private static String[] labels;
    private static int cursorRow;
    private static int cursorCol;
    private static int animFrameC;
    private static int animFrameD;
    private static int frameOffset;
    private static boolean loaded;
    private static boolean enabled;
    private static int animStart;
    private static int animEnd;
    private static int bestScore2;
    private static boolean dirty3;
    public static int levelIndex;
    private static byte[] tileData;
    private static byte[] levelData;
    private static boolean active2;
    /**
     * Current overlay option, from 0 to 4. Options 0, 1 and 2 need an available unlock of type 3,
     * 1 or 2; option 3 needs active2; 4 is the fallback when nothing else applies.
     */
    private static int selectedIndex;
    private static int animStep;
    private static int transitionType;
    private static boolean busy2;
    private static boolean advancePending;
    private static String debugText;
    private static Graphics graphics;
    private static byte[] dataBlockH;
    private static byte[] imageData;
    private static byte[] bubbleData;
    private static int[] colorTable2;
    private static int[] bonusSteps;
    static boolean needsRedraw;
    private static int cursorIndex2;
    private static int cursorMax;
    private static int msgX;
    private static int msgY;
    private static int pageIndex;
    private static int fadeTarget;
    private static int blinkTimer;
    public static int gameMode2;
    private static int[] colCounts;
    private static byte[] buffer;
    private static short[] bonusTable;
    private static byte[] tileData2;
    public static boolean backlightOn;
    private static byte[] actionQueue;
    public static int backgroundIndex;
    public static int playerGold;
    public static int levelIndex4;
    private static boolean hitFlag;
    private static int aimX;
    public static int boardOffsetX;
    private static boolean freezeInput;
    private static short[][][] tileGrid;
    private static int currentRow;
    private static boolean[][] visitedCells;
    private static boolean flagO;
    /**
     * Unlock counts, one per entry in sprite sheet 65. A type counts as available only when an
     * entry of that type has a count above zero.
     */
    static short[] unlockCounts;
    public static int bubbleSizeY;
    private static int enemyCount;
    private static int[] barRect;
    static Actor[] entities;
    public static int aiMode;
    public static int bottomY;
    public static int playerLevelCap;
    private static Sequence dialogBox;
    /**
     * Alarm countdown in milliseconds, reduced by BaseCanvas.elapsedMillis each tick; any value
     * above zero means the alarm is running.
     */
    private static int alarmTicks;
    /**
     * Number of effect bursts still to show while the alarm runs. It is compared against the whole
     * seconds left.
     */
    private static int alarmFrames;
    /**
     * The four inventory arrays double as scratch buffers in arrangeUnits: wanted type per slot,
     * current type per slot, collected types, and a per-type tally that needs at least seven
     * entries.
     */
    private static int[] inventoryIds;
    private static int[] inventoryAmounts;
    private static int[] inventoryDurability;
    private static int[] inventoryTypes;
    /**
     * Ten-slot target list with null marking a free slot; aimAtNearestTarget scans it.
     */
    private static Sprite2[] actors2;
    private static boolean isBossAlive;
    private static boolean isBossVisible;
    private static boolean bossEnraged;
    /**
     * Option tables for the overlay. The three index fields below pick one entry from each, and an
     * entry of -1 blocks that option.
     */
    private static int[] bossSkills;
    private static int[] bossCooldowns;
    private static int[] bossDamage;
    private static int bossSpawnDelay;
    private static int bossHealthMax;
    private static int bossHealthNow;
    private static boolean bossDefeated;
    private static boolean bossIntro;
    static boolean isConfirmed;
    /**
     * Chosen overlay option: -1 means none, and 1 to 3 record the option confirmed in the event-1
     * handler.
     */
    private static int pauseMenuIndex;
    private static ScrollBanner activeDialog;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int lastGameTime;
    public static Sequence[] sprites;
    private static int phase3;

    /**
     * Called each tick. While the countdown is running it fires catch-up effect bursts; on the
     * tick it reaches zero or below it resolves every flagged unit once. A unit keeps flag 0x2000
     * only when its branch ends in continue.
     */
    private static void updateAlarm() {
        if (alarmTicks > 0) {
            alarmTicks -= BaseCanvas.elapsedMillis;
            if (alarmTicks <= 0) {
                // timer expired: handle every unit still carrying flag 0x2000
                int moved = 0;
                // Walks every Sprite2 instance and skips those with flag bit 1 set. moved counts
                // the units sent through moveTo, so their first argument steps 0, 3, 6 and so on.
                for (int idx = 0; idx < Sprite2.spriteCount; idx++) {
                    Sprite2 unit = Sprite2.instances[idx];
                    if ((unit.extraFlags & 0x2000) != 0 && (unit.flags & 0x1) == 0) {
                        if (unit.isCombatant()) {
                            unit.engage(3);
                        } else if (unit.type == 40) {
                            if (unit.rank != 1) {
                                // A type-40 unit whose rank is not 1 is moved like the listed
                                // types and keeps its flag. Rank 1 instead turns into type 53 and
                                // drops through to clear the flag.
                                Sprite2.moveTo(unit, moved * 3, false);
                                moved++;
                                continue;
                            }
                            unit.type = 53;
                        } else if (unit.type == 7 || unit.type == 8 || unit.type == 9 || unit.type == 44 || unit.type == 53) {
                            Sprite2.moveTo(unit, moved * 3, false);
                            moved++;
                            continue;
                        } else if (unit.type == 10) {
                            // Type 10 takes its rank as its new type only when the rank is a
                            // combat type. It keeps flag 0x2000 either way.
                            if (Sprite2.isCombatType(unit.rank)) {
                                unit.type = unit.rank;
                                unit.flags |= 262144;
                                unit.halt();
                            }
                            continue;
                        } else if (unit.type == 42) {
                            // Type 42 first redistributes the types of its slot members, then
                            // moves with a zero step and true. It does not advance moved.
                            arrangeUnits(unit);
                            Sprite2.moveTo(unit, 0, true);
                            continue;
                        } else if (unit.type == 41) {
                            Sprite2.moveTo(unit, moved * 3, false);
                            moved++;
                            continue;
                        }
                        // Reached by combatants, converted rank-1 type-40 units and any type not
                        // listed above. Only these lose the flag.
                        unit.extraFlags &= ~0x2000;
                    }
                }
            } else if (alarmTicks / 1000 < alarmFrames) {
                // Centre of sprite 35 in sheet 3: left plus half the width, and top plus half the
                // height.
                int cx = getSpriteCoord(3, 35, 2) + (getSpriteCoord(3, 35, 5) >> 1);
                int cy = getSpriteCoord(3, 35, 3) + (getSpriteCoord(3, 35, 6) >> 1);
                Sprite.createEffect(alarmFrames, 5, cx, cy);
                alarmFrames--;
            }
        }
    }

    public static boolean isTimerRunning() {
        return alarmTicks > 0;
    }

    /**
     * Redistributes types among the six slot members of unit, plays sound 33 first, and queues
     * command 98 when aiMode is 2. It tries a targeted swap first and falls back to a random
     * shuffle.
     */
    static final void arrangeUnits(Sprite2 unit) {
        playSound(33, 1, false, false);
        // Resets the scratch arrays: -1 means no wanted type for inventoryAmounts and an empty
        // slot for inventoryDurability.
        for (int i = 0; i < 6; i++) {
            inventoryAmounts[i] = -1;
            inventoryDurability[i] = -1;
        }
        for (int i = 0; i < 6; i++) {
            Sprite2 member;
            if ((member = unit.slots[i]) != null) {
                int slot = i;
                Sprite2 owner = member;
                inventoryAmounts[slot] = -1;
                // Clears the per-type tally for the seven types counted below.
                for (int k = 0; k < 7; k++) {
                    inventoryTypes[k] = 0;
                }
                // count types of the slot and its two neighbours, wrapping around six slots
                for (int k = -1; k < 2; k++) {
                    int ny;
                    int nx;
                    // Wraps the index across six slots. For slot 0 with k = -1 this gives 5, and
                    // for slot 5 with k = 1 it gives 0.
                    int wrapped = (nx = (ny = slot + k) < 0 ? 5 : ny) > 5 ? 0 : nx;
                    Sprite2 neighbour;
                    if ((neighbour = owner.slots[wrapped]) != null && neighbour.isCombatant()) {
                        // The tally is indexed by type, so neighbour types must stay within the
                        // tally's length.
                        inventoryTypes[neighbour.type]++;
                    }
                }
                int bestCount = 0;
                // Only types 0 to 5 are considered, and a type must appear at least twice. The
                // strict comparison keeps the lower type on a tie: two of type 1 and two of type 3
                // give 1.
                for (int k = 0; k < 6; k++) {
                    if (inventoryTypes[k] > 1 && inventoryTypes[k] > bestCount) {
                        inventoryAmounts[slot] = k;
                        bestCount = inventoryTypes[k];
                    }
                }
                // Records the member's current type; the swap pass below rewrites it.
                inventoryDurability[i] = member.type;
            }
        }
        boolean swapped = false;
        // For each slot that wants a type, swaps its current type with every slot that holds the
        // wanted one. Example: slot 0 holds type 2 and wants 4, and slot 3 holds 4; after the swap
        // slot 0 holds 4 and slot 3 holds 2.
        for (int i = 0; i < 6; i++) {
            if (inventoryAmounts[i] != -1) {
                for (int k = 0; k < 6; k++) {
                    if (inventoryAmounts[i] == inventoryDurability[k]) {
                        int tmp = inventoryDurability[i];
                        inventoryDurability[i] = inventoryAmounts[i];
                        inventoryDurability[k] = tmp;
                        swapped = true;
                    }
                }
            }
        }
        // Applies the swapped types only when at least one swap happened. Each member that is
        // present is stunned, including those whose type did not change.
        if (swapped) {
            for (int i = 0; i < 6; i++) {
                Sprite2 member;
                if ((member = unit.slots[i]) != null) {
                    member.type = inventoryDurability[i];
                    member.stun();
                }
            }
        } else {
            // Fallback shuffle: the types of all combatant members are gathered, then each
            // combatant draws one at random.
            Sprite2 host = unit;
            int count = 0;
            for (int k = 0; k < 6; k++) {
                Sprite2 member;
                if ((member = host.slots[k]) != null && member.isCombatant()) {
                    inventoryIds[count] = member.type;
                    count++;
                }
            }
            // shuffle the collected types back onto the members
            for (int k = 0; k < 6; k++) {
                Sprite2 member;
                if ((member = host.slots[k]) != null && count > 0 && member.isCombatant()) {
                    // pick is drawn with randomRange over the first count entries of the collected
                    // types.
                    int pick = BaseCanvas.randomRange(0, count);
                    member.type = inventoryIds[pick];
                    member.stun();
                    // Shifts the later entries down one place to remove the drawn type, so the
                    // remaining pool shrinks with count.
                    while (pick < 5) {
                        inventoryIds[pick] = inventoryIds[pick + 1];
                        pick++;
                    }
                    count--;
                }
            }
        }
        if (aiMode == 2) {
            queueCommand(98);
        }
    }

    /**
     * Per-tick update for a special actor. While waiting, its countdown running below zero sets
     * off a radius-30 blast at its position, applies effect 13 to its owner and shifts the owner's
     * lane. Otherwise a positive countdown is run down to exactly zero, and sprite mode 56/20 is
     * set once on the tick it arrives there.
     */
    private static void tickSpecial(Actor actor) {
        if (actor.waiting) {
            actor.countdown -= BaseCanvas.elapsedMillis;
            if (actor.countdown < 0) {
                applyBlastRadius(actor.posX, actor.posY, 30);
                Sprite2.applyEffect(actor.owner, 13);
                shiftLane(actor.owner.ownerId, false);
            }
        } else if (actor.countdown > 0) {
            actor.countdown -= BaseCanvas.elapsedMillis;
            if (actor.countdown <= 0) {
                actor.countdown = 0;
                Sprite.setMode(actor.sprite, 56, 20);
            }
        }
    }

    /**
     * px and py are 16.16 fixed-point values; shifting right by 16 gives the tile coordinates that
     * units are compared in. Returns true when at least one unit was inside the radius.
     */
    public static final boolean applyBlastRadius(int px, int py, int radius) {
        boolean hit = false;
        // The radius is squared so distances can be compared without square roots. Radius 30 gives
        // 900 for units.
        int radiusSq = radius * radius;
        int tx = px >> 16;
        int ty = py >> 16;
        for (int idx = 0; idx < Sprite2.spriteCount; idx++) {
            Sprite2 unit;
            // Each unit inside the radius gets flag 4096, is moved with zero and true, and adds a
            // score award.
            if ((unit = Sprite2.instances[idx]).isAlive() && unit != null && distanceSquared(unit.tileX, unit.tileY, tx, ty) <= radiusSq) {
                hit = true;
                unit.extraFlags |= 4096;
                Sprite2.moveTo(unit, 0, true);
                addScore(playerLevelCap, 0);
            }
        }
        for (int idx = 0; idx < enemyCount; idx++) {
            Actor actor;
            // Only active actors of kind 18 are pushed. Actors still waiting on a non-negative
            // countdown are skipped.
            if (!(actor = entities[idx]).active || actor.kind != 18 || actor.waiting && actor.countdown >= 0) continue;
            // Actors use double the squared radius, about 1.41 times the radius: 1800 against 900
            // for radius 30.
            if (distanceSquared(actor.posX >> 16, actor.posY >> 16, tx, ty) <= (radiusSq << 1)) {
                int dx = px - actor.posX;
                // The angle points from the actor toward the blast, and the negated cos and sin
                // times 60 set a velocity away from it. The owner's lane speed is then
                // recalculated.
                int angle = angle(py - actor.posY, dx);
                int sinVal = sin2(angle);
                actor.velX = -(cos2(angle) * 60);
                actor.velY = -(sinVal * 60);
                updateLaneSpeed(actor.owner.ownerId);
            }
        }
        return hit;
    }

    static final void clearTargets() {
        for (int i = 0; i < 10; i++) {
            if (actors2[i] != null) {
                actors2[i] = null;
            }
        }
    }

    static final void addTarget(Sprite2 unit) {
        // Places unit in the first free slot. When all ten are taken the unit is dropped without
        // notice.
        for (int i = 0; i < 10; i++) {
            if (actors2[i] == null) {
                actors2[i] = unit;
                return;
            }
        }
    }

    /**
     * Clears every slot holding this unit, so a unit added twice is fully removed.
     */
    static final void removeTarget(Sprite2 unit) {
        for (int i = 0; i < 10; i++) {
            if (actors2[i] != null && actors2[i] == unit) {
                actors2[i] = null;
            }
        }
    }

    /**
     * Picks the guard in the target list whose line of sight the unit lies closest to, and changes
     * the unit's type to that guard's low payload. The change passes a bonus of 10 when a guard
     * that became best shares the unit's ownerId.
     */
    static final void aimAtNearestTarget(Sprite2 unit) {
        int bestDist = 9999;
        int bestSlot = -1;
        int bonus = 0;
        for (int i = 0; i < 10; i++) {
            if (actors2[i] != null) {
                Sprite2 actor = actors2[i];
                Sprite2 target = unit;
                Sprite2 guard = actor;
                // Default is the screen height in fixed point. A guard that is not facing the unit
                // keeps this value, and it fails the later check of being under 4 unless the
                // screen is that short.
                int value = BaseCanvas.toFixed(BaseCanvas.getScreenHeight());
                // only targets on the side the guard faces are measured
                switch (guard.getFacing()) {
                    case 0:
                        if (target.tileY < guard.tileY) {
                            short spriteCoord = getSpriteCoord(3, 6, 3);
                            value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX, spriteCoord, target.tileX, target.tileY);
                        }
                        break;
                    case 1:
                        if (target.tileY < guard.tileY) {
                            if (target.tileX > guard.tileX) {
                                value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX + bubbleSizeY, guard.tileY - bubbleSizeY, target.tileX, target.tileY);
                            }
                        }
                        break;
                    case 2:
                        if (target.tileX > guard.tileX) {
                            value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX + BaseCanvas.getScreenWidth(), guard.tileY, target.tileX, target.tileY);
                        }
                        break;
                    case 3:
                        if (target.tileX > guard.tileX && target.tileY > guard.tileY) {
                            value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX + bubbleSizeY, guard.tileY + bubbleSizeY, target.tileX, target.tileY);
                        }
                        break;
                    case 4:
                        if (target.tileY > guard.tileY) {
                            value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX, bottomY, target.tileX, target.tileY);
                        }
                        break;
                    case 5:
                        if (target.tileY > guard.tileY && target.tileX < guard.tileX) {
                            value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX - bubbleSizeY, guard.tileY + bubbleSizeY, target.tileX, target.tileY);
                        }
                        break;
                    case 6:
                        if (target.tileX < guard.tileX) {
                            value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX - BaseCanvas.getScreenWidth(), guard.tileY, target.tileX, target.tileY);
                        }
                        break;
                    case 7:
                        if (target.tileX < guard.tileX && target.tileY < guard.tileY) {
                            value = BaseCanvas.distanceFalloff(guard.tileX, guard.tileY, guard.tileX - bubbleSizeY, guard.tileY - bubbleSizeY, target.tileX, target.tileY);
                        }
                        break;
                }
                int delta;
                // Only guards whose falloff converts to a magnitude below 4 compete, and the
                // smallest delta wins.
                if (((delta = BaseCanvas.fromFixed(value)) < 0 ? -delta : delta) < 4) {
                    if (delta < bestDist) {
                        bestDist = delta;
                        bestSlot = actors2[i].getPayloadLow();
                        if (actors2[i].ownerId == unit.ownerId) {
                            bonus = 10;
                        }
                    }
                }
            }
        }
        // Nothing changes when no guard qualified, since bestSlot stays -1.
        if (bestSlot >= 0) {
            unit.changeType(bestSlot, true, bonus);
        }
    }

    /**
     * Maps key codes to keypad characters. Codes 1 to 4 give the direction digits 2, 8, 4 and 6,
     * and 5 gives '5'. Codes 6 to 15 give '0' to '9' (9 gives '3'), 16 and 17 give '*' and '#',
     * and anything else gives '@'.
     */
    private static char keyCodeToChar(int code) {
        switch (code) {
            case 1:
                return '2';
            case 2:
                return '8';
            case 3:
                return '4';
            case 4:
                return '6';
            case 5:
                return '5';
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return (char) (code + '0' - 6);
            case 16:
                return '*';
            case 17:
                return '#';
            default:
                return '@';
        }
    }

    /**
     * Event 0 prepares the overlay, 3 restores state when leaving, 2 draws, and 1 runs input and
     * the update. Events other than 1 return after the setup, teardown and draw blocks.
     */
    private void handleScreenEvent(int event) {
        if (event == 0) {
            if (cursorRow != 0) {
                setMarkers(-1, -1);
            }
            // Marker clearing, tile restore and menu reset are skipped on row 0.
            beginTransition();
            if (cursorRow != 0) {
                restoreTiles(25);
                initMenuItems();
            }
            bossEnraged = false;
            pauseMenuIndex = -1;
            isBossVisible = false;
            isBossAlive = false;
            // Sprites for row 3 are loaded from resource "/3". Each selectResource needs its
            // closeResource once the creates are done.
            if (cursorRow == 3) {
                BaseCanvas.selectResource("/3");
                sprites[42] = createSprite(2, 1, true);
                sprites[43] = createSprite(3, 1, true);
                sprites[38] = createSprite(4, 1, true);
                sprites[28] = createSprite(5, 1, true);
                sprites[40] = createSprite(6, 1, true);
                sprites[76] = createSprite(8, 127, true);
                BaseCanvas.closeResource();
            }
            // Sprite 18 is loaded only for row 6, column 31, and dropped for row 8, column 32;
            // other positions leave it as it was.
            if (cursorRow == 6 && cursorCol == 31) {
                BaseCanvas.selectResource("/8");
                sprites[18] = createSprite(0, 1, true);
                BaseCanvas.closeResource();
            } else if (cursorRow == 8 && cursorCol == 32) {
                sprites[18] = null;
            }
            if (cursorRow == 9 && cursorCol == 4 && animFrameC == 3) {
                isBossAlive = true;
                if (frameOffset == 0) {
                    // bestScore2 becomes 388 plus five times a value from randomRange(0, 2). It is
                    // picked only when frameOffset is zero.
                    bestScore2 = 388 + 5 * BaseCanvas.randomRange(0, 2);
                }
            } else if (cursorRow == 3 || cursorCol == 4 && animFrameC == 3) {
                isBossAlive = true;
                int savedStep = animStep;
                if (dirty3) {
                    // With dirty3 set, animStep is redrawn between 1 and one plus the next
                    // unsigned short read; otherwise its earlier value is kept.
                    animStep = BaseCanvas.randomRange(1, 1 + readUnsignedShort());
                } else {
                    animStep = savedStep;
                }
            } else if (cursorRow != 0 && cursorCol != 34 && (cursorCol != 4 || animFrameD != 34)) {
                isBossVisible = true;
                if (dirty3) {
                    bestScore2 = 388 + 5 * BaseCanvas.randomRange(0, 2);
                }
            }
            // Starts on the first option whose type is available, checking types 3, 1 and 2 for
            // options 0, 1 and 2. It falls back to option 3 when active2 is set, and to 4
            // otherwise.
            if (hasAvailableType(3)) {
                selectedIndex = 0;
            } else if (hasAvailableType(1)) {
                selectedIndex = 1;
            } else if (hasAvailableType(2)) {
                selectedIndex = 2;
            } else if (active2) {
                selectedIndex = 3;
            } else {
                selectedIndex = 4;
            }
        }
        if (event == 3) {
            // bossDefeated is a one-shot flag set by option 3 below. When it is set, cursorRow
            // keeps the new row rather than being restored from animFrameC.
            if (!bossDefeated) {
                cursorRow = animFrameC;
                animFrameC = -1;
                if (bossEnraged) {
                    commitPending();
                }
            } else {
                bossDefeated = false;
            }
            resetStacks();
            resetWorld();
        }
        if (event != 1) {
            if (event == 2) {
                // Draws over the whole screen. The background is drawn only on row 0 and is then
                // covered by the full-screen fill.
                BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                if (cursorRow == 0) {
                    drawBackground(BaseCanvas.currentGraphics);
                }
                BaseCanvas.currentGraphics.setColor(-13859588);
                BaseCanvas.currentGraphics.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                // On the listed rows and columns, shows a bar filled to its full width. The
                // caption blinks because bit 1024 of the clock changes about once a second; column
                // -1 shows a steady caption instead.
                if (enabled && (isBossAlive || isBossVisible) && cursorRow < 9 && cursorRow != 4 && cursorRow != 2 && cursorRow != 6 && cursorRow != 8 && cursorCol != 6 && cursorCol != 32 && cursorCol != 33 && cursorCol != 15 && cursorCol != 8 && cursorCol != 5) {
                    BaseCanvas.setColor(16777215);
                    BaseCanvas.drawRect(barX, barY, barWidth, 5);
                    BaseCanvas.setColor(3924479);
                    BaseCanvas.fillRect(barX + 1, barY + 1, barWidth - 1, 4);
                    if (cursorCol == -1) {
                        drawText(4, 0, new StringBuffer().append(getString2(32)).append(". . .").toString(), BaseCanvas.getScreenWidth() >> 1, barY + 9, 1);
                    } else if ((System.currentTimeMillis() & 1024L) != 0L) {
                        drawText(4, 0, getString2(34), BaseCanvas.getScreenWidth() >> 1, barY + 9, 1);
                    }
                } else {
                    sprites[72].drawInRect(0, 0, barRect, 0);
                    // Progress fill is barWidth times animStart over animEnd, kept one pixel
                    // inside the border. Example: width 100 with 3 of 4 done gives 75. animEnd
                    // zero leaves the bar empty.
                    int barH = barWidth;
                    int fill = 0;
                    if (animEnd != 0) {
                        fill = barH * animStart / animEnd;
                    }
                    if (fill >= barH) {
                        fill = barH - 1;
                    }
                    BaseCanvas.setColor(16777215);
                    BaseCanvas.drawRect(barX, barY, barWidth, 5);
                    BaseCanvas.setColor(3924479);
                    BaseCanvas.fillRect(barX + 1, barY + 1, fill, 4);
                    drawText(4, 0, new StringBuffer().append(getString2(32)).append(". . .").toString(), BaseCanvas.getScreenWidth() >> 1, barY + 9, 1);
                }
                if (isBossAlive && !bossEnraged && !enabled) {
                    drawItem(bestScore2, 6, 0, 0);
                }
                if (cursorRow != 0 && cursorRow != 8) {
                    activateTiles(25);
                }
                if (pauseMenuIndex != -1 && bossEnraged && enabled && (cursorCol == 12 || cursorCol == 13)) {
                    sprites[35].draw(BaseCanvas.currentGraphics, 0, getSpriteCoord(8, 1, 2), getSpriteCoord(8, 1, 3), 0, 0, 0);
                }
            }
            return;
        }
        // Event 1: advances the screen and tiles, then reads one key slot that later branches
        // compare against.
        tickScreen();
        updateTiles(6);
        int slotKey = findFreeKeySlot();
        if ((isBossVisible || isBossAlive) && cursorCol != 4 && cursorRow != 4 && cursorRow != 2 && cursorRow != 8 && cursorRow != 6 && cursorCol != 6 && cursorCol != 32 && cursorCol != 33 && cursorCol != 15 && cursorCol != 8 && cursorCol != 5 && slotKey != 5 && slotKey != 11) {
            if (enabled && cursorRow == 3 && !hitFlag) {
                updateTiles(25);
                // Builds the option menu once. This happens when the current cell has no code, was
                // already visited, or gameMode2 is 11 or 2. Each option index starts at 1 when its
                // table exists and at 0 when it is null.
                if (!bossEnraged && (lookupCode(currentRow, levelIndex) == -1 || visitedCells[currentRow][levelIndex] || gameMode2 == 11 || gameMode2 == 2)) {
                    initMenuItems();
                    bossEnraged = true;
                    initStacks();
                    bossSpawnDelay = bossSkills == null ? 0 : 1;
                    bossHealthMax = bossCooldowns == null ? 0 : 1;
                    bossHealthNow = bossDamage == null ? 0 : 1;
                    isConfirmed = false;
                }
                int tileHit = findActiveTileValue(25);
                if ((slotKey == 11 || slotKey == 5) && bossEnraged && pauseMenuIndex != -1) {
                    pauseMenuIndex = -1;
                    playSfx(48);
                } else if (slotKey == 11 || slotKey == 5 && bossEnraged && pauseMenuIndex == -1) {
                    isConfirmed = false;
                    releaseTiles();
                    System.gc();
                    finishTransition();
                    playSfx(48);
                } else if (slotKey == 19 && bossEnraged) {
                    playSfx(48);
                    if (pauseMenuIndex == -1) {
                        releaseTiles();
                        System.gc();
                        if (bossEnraged && pauseMenuIndex >= 0) {
                            pauseMenuIndex = -1;
                        } else {
                            initMenuLayout();
                        }
                    }
                } else if (slotKey == 4 || slotKey == 12) {
                    if (pauseMenuIndex == -1) {
                        if (selectedIndex == 2) {
                            if (hasAvailableType(3)) {
                                selectedIndex = 0;
                            } else if (hasAvailableType(1)) {
                                selectedIndex = 1;
                            }
                        } else if (selectedIndex == 3) {
                            if (hasAvailableType(2)) {
                                selectedIndex = 2;
                            } else if (hasAvailableType(1)) {
                                selectedIndex = 1;
                            }
                            if (hasAvailableType(3)) {
                                selectedIndex = 0;
                            }
                        } else if (selectedIndex == 1) {
                            if (hasAvailableType(2)) {
                                selectedIndex = 2;
                            } else if (hasAvailableType(3)) {
                                selectedIndex = 0;
                            }
                        } else if (selectedIndex == 0) {
                            if (hasAvailableType(1)) {
                                selectedIndex = 1;
                            } else if (hasAvailableType(2)) {
                                selectedIndex = 2;
                            }
                        }
                    }
                } else if (slotKey == 3 || slotKey == 10) {
                    if (pauseMenuIndex == -1) {
                        if (selectedIndex == 0) {
                            if (hasAvailableType(2)) {
                                selectedIndex = 2;
                            } else if (hasAvailableType(1)) {
                                selectedIndex = 1;
                            }
                        } else if (selectedIndex == 3) {
                            if (hasAvailableType(3)) {
                                selectedIndex = 0;
                            } else if (hasAvailableType(1)) {
                                selectedIndex = 1;
                            } else if (hasAvailableType(2)) {
                                selectedIndex = 2;
                            }
                        } else if (selectedIndex == 1) {
                            if (hasAvailableType(3)) {
                                selectedIndex = 0;
                            } else if (hasAvailableType(2)) {
                                selectedIndex = 2;
                            }
                        } else if (selectedIndex == 2) {
                            if (hasAvailableType(1)) {
                                selectedIndex = 1;
                            } else if (hasAvailableType(3)) {
                                selectedIndex = 0;
                            }
                        }
                    }
                } else if (slotKey == 1 || slotKey == 8) {
                    if (pauseMenuIndex == -1) {
                        if (selectedIndex == 3) {
                            if (hasAvailableType(3)) {
                                selectedIndex = 0;
                            } else if (hasAvailableType(1)) {
                                selectedIndex = 1;
                            } else if (hasAvailableType(2)) {
                                selectedIndex = 2;
                            }
                        }
                    }
                } else if (slotKey == 2 || slotKey == 14) {
                    if (pauseMenuIndex == -1 && active2 && selectedIndex >= 0 && selectedIndex <= 2) {
                        selectedIndex = 3;
                    }
                } else if (slotKey == 11 || slotKey == 5) {
                    // Confirming a typed option needs both an available unlock and a table entry
                    // other than -1; it then records the option and starts the main flow. Option 3
                    // with active2 jumps to row 10, column 4, stores 8 and 33 for teardown, and
                    // sets bossDefeated so event 3 keeps that row.
                    if (bossEnraged && pauseMenuIndex == -1) {
                        switch (selectedIndex) {
                            case 0:
                                if (hasAvailableType(3) && bossSkills[bossSpawnDelay] != -1) {
                                    pauseMenuIndex = 3;
                                    startMain();
                                }
                                break;
                            case 1:
                                if (hasAvailableType(1) && bossCooldowns[bossHealthMax] != -1) {
                                    pauseMenuIndex = 1;
                                    startMain();
                                }
                                break;
                            case 2:
                                if (hasAvailableType(2) && bossDamage[bossHealthNow] != -1) {
                                    pauseMenuIndex = 2;
                                    startMain();
                                }
                                break;
                            case 3: {
                                releaseTiles();
                                System.gc();
                                if (active2) {
                                    cursorRow = 10;
                                    cursorCol = 4;
                                    animFrameC = 8;
                                    animFrameD = 33;
                                    phase3 = 0;
                                    handleEvent2(4);
                                    bossDefeated = true;
                                    bossIntro = true;
                                }
                                break;
                            }
                        }
                    }
                }
                // Cell 40 is shown only while the menu is built, and cell 35 is always hidden
                // here.
                setCellVisible(25, 40, bossEnraged);
                setCellVisible(25, 35, false);
                if (tileHit == 13) {
                    pauseMenuIndex = -1;
                }
                updateFade();
            }
            return;
        }
        // Outside the menu state the screen closes. Unless hitFlag is set it first clears pending
        // work and plays sound 48, then releases the tiles and asks for garbage collection before
        // the transition ends.
        if (!hitFlag) {
            clearPending();
            playSfx(48);
        }
        releaseTiles();
        System.gc();
        finishTransition();
    }

    /**
     * Puts the menu cells of grid 25 back into their starting state. Cell 35 has its frame reset
     * when active2 is set; otherwise cell 36 has its flag cleared.
     */
    private static void initMenuItems() {
        setTile(25, 3, 11, 0);
        setTile(25, 4, 17, 0);
        setFlag10(25, 5, false);
        setFlag10(25, 6, false);
        setFlag10(25, 7, false);
        setFlag10(25, 8, false);
        setCellVisible(25, 12, false);
        setFlag10(25, 13, false);
        setCellVisible(25, 17, false);
        setFlag10(25, 18, false);
        setCellVisible(25, 22, false);
        setFlag10(25, 23, false);
        setTile(25, 24, 17, 0);
        setTile(25, 25, 17, 0);
        setFlag10(25, 26, false);
        setTile(25, 27, 17, 0);
        setTile(25, 28, 17, 0);
        setFlag10(25, 29, false);
        setTile(25, 30, 17, 0);
        setTile(25, 31, 17, 0);
        setFlag10(25, 32, false);
        setFlag10(25, 33, false);
        setFlag10(25, 34, false);
        setFlag10(25, 37, false);
        setTile(25, 38, 17, 0);
        if (active2) {
            setCellFrame(25, 35, 0);
        } else {
            setFlag10(25, 36, false);
        }
        setCellFrame(25, 39, 0);
        setCellFrame(25, 40, 0);
    }

    /**
     * True when any unlock entry has field 9 of its sheet-65 sprite equal to type and a count
     * above zero. The index goes through clampSlot before the lookup.
     */
    private static boolean hasAvailableType(int type) {
        for (int i = 0; i < unlockCounts.length; i++) {
            if (getSpriteCoord(65, clampSlot(i), 9) == type && unlockCounts[i] > 0) return true;
        }
        return false;
    }

    /**
     * Counts the same matches that hasAvailableType stops at, so it returns zero exactly when that
     * method returns false.
     */
    private static int countAvailableType(int type) {
        int count = 0;
        for (int i = 0; i < unlockCounts.length; i++) {
            if (getSpriteCoord(65, clampSlot(i), 9) == type && unlockCounts[i] > 0) count++;
        }
        return count;
    }
}
