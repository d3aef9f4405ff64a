/*
 * A game world drawn on a Canvas that keeps almost all of its state in static fields, so every
 * method reads and writes one shared world. The methods shown cover area damage around a point, a
 * ten-level progress bar, target selection in several modes, fifteen effect slots, a ten-entry
 * unit queue used to retarget units, a key-combo recorder, a button table reset and item lookups.
 * The bar methods share one pattern: resetLevelPosition or spawnWave first snapshots the current
 * bar geometry into 8.8 fixed-point fields and starts a timer, then the level and step counters
 * change, and updateBarPosition computes the new pixel targets and the speed toward them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so state is shared by all callers whatever instance is used.
 */
public final class GameWorld extends Canvas
        implements Renderable, Updatable, Tickable, Runnable {

    private static int menuIndex;
    private static int subState;
    private static int menuCursor;
    private static int menuScroll;
    private static int menuTimer;
    private static int[] keyStates;
    public static int score;
    public static int currentLevel;
    private static boolean soundOn3;
    private static int[] workValues;
    private static int[] workOffsets;
    private static Graphics backGraphics;
    private static Graphics screenGraphics;
    private static int[] palette;
    private static byte[] resourceData;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static int[] layerOffsets;
    private static Effect cursorEffect;
    private static String statusText;
    public static int frameCount;
    public static int gameState2;
    private static int[] slotValues;
    private static byte[] levelFlags;
    private static short[] itemCounts;
    public static boolean paused;
    public static int purchaseState;
    public static int gameScreen;
    private static boolean barVisible;
    private static boolean menuOpen;
    private static boolean helpShown;
    private static boolean slotsReset;
    private static boolean[] slotEnabled;
    private static boolean[] unlocked;
    private static boolean redrawAll;
    private static boolean redrawHud;
    private static boolean bossActive;
    private static byte[][] soundData;
    private static boolean skillReady;
    private static boolean clearLocked;
    private static short bonusValue;
    static short[] attackPower2;
    private static boolean boostActive;
    public static final int[] colorTable;
    public static int dropPercent;
    public static int mapHeight;
    public static int[] clipRect;
    private static int[] ammoAmounts;
    private static int[] iconYs;
    /**
     * damageNearby reads the first 80 entries and dereferences each one, so this array must hold
     * at least 80 non-null objects.
     */
    static LevelObject[] units;
    public static int bossType;
    private static int bossState;
    private static boolean selectionExhausted;
    private static boolean hudDirty;
    public static int bottomY;
    private static boolean bossWarning;
    private static boolean bossIntro;
    private static boolean bossOutro;
    public static Unit activeUnit;
    public static int ammo;
    private static int aimAngle;
    private static int bonusCount2;
    private static Effect panelEffect;
    public static Effect mainSprite2;
    private static int barPrevious;
    private static Effect helpButton;
    private static int animX;
    /**
     * barLevel runs from 1 to 10 and barStep from 0 to stepsPerLevel; the bar geometry is derived
     * from these two counters.
     */
    private static int barLevel;
    private static int barStep;
    private static int stepInterval;
    private static int riseTimer;
    private static int fallTimer;
    private static int barFlashTimer;
    private static int stepsPerLevel;
    /**
     * barBaseY, barTopY and barFillPos hold 8.8 fixed-point values (pixels shifted left by 8),
     * while targetTopY and targetFillPos hold plain pixels.
     */
    private static int barBaseY;
    private static int barTopY;
    private static int barFillPos;
    private static int targetTopY;
    private static int targetFillPos;
    private static int barSpeed;
    private static int bonusCharges;
    private static boolean bonusActive;
    private static int modeIndex;
    private static int modeStep;
    private static int targetMode;
    private static SpriteSheet modeSprite;
    private static Effect menuSpriteA;
    private static Effect menuSpriteB;
    private static Effect overlaySprite;
    private static int modeTimer;
    private static Unit modeUnit;
    private static boolean targetSelected;
    private static boolean allowAnyKind;
    private static int slotTimer;
    private static int[] slotStates;
    private static Effect[] slotEffects;
    private static Unit[] slotUnits;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotTimers;
    private static boolean[] slotActive;
    static boolean aborted;
    private static boolean bossDefeated;
    public static int baseDamage;
    public static int depthScale;
    public static int depthLimit;
    public static int critBonus;
    public static int depthB;
    public static int depthD;
    public static int armorBonus;
    private static Effect focusLayer;
    private static int pointerIndex;
    private static int startY;
    private static Unit lockedTarget;
    /**
     * A queue of up to 10 units in which null marks a free entry; enqueue, dequeue, clearQueue and
     * pickTurretTarget all scan it linearly.
     */
    private static Unit[] messageBoxes;
    /**
     * comboKey packs recent key codes as decimal digits, comboBase bounds how many are kept, and
     * comboTimer3 is restarted on each key.
     */
    private static int comboCount5;
    private static int comboKey;
    private static int comboBase;
    private static int comboTimer3;
    private static byte[] categoryLevels;
    public static SpriteSheet[] sprites;
    /**
     * Default screen size; selectTarget, pickTarget and pickTurretTarget use it for the centre
     * line and bounds.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    static GameWorld instance;
    private static Random random;

    /**
     * Hits units within range pixels of (x, y), which is given in 16.16 fixed point, and pushes
     * type-18 level objects outward from that point; it returns true if at least one unit was hit.
     */
    public static final boolean damageNearby(int x, int y, int range) {
        boolean affected = false;
        // Squared distances are compared so no square root is needed; for example, range 30 gives
        // 900.
        int sqrRange = range * range;

        // Shifting right by 16 drops the fraction so the centre is compared against the units'
        // pixel screen coordinates.
        int x_ = (x >> 16);
        int y_ = (y >> 16);

        for (int i = 0; i < Unit.unitCount; i++) {
            Unit u = Unit.unitList[i];
            if (!u.isGrounded() || u == null) {
                continue;
            }
            int sqrDist = distanceSquared(u.screenX, u.screenY, x_, y_);

            if (sqrDist <= sqrRange) {
                affected = true;
                // Kind 52 is ended through endLevelCleanup rather than being flagged and sent
                // along its path.
                if (u.kind == 52) {
                    Unit.endLevelCleanup(u);
                } else {
                    u.extraFlags |= 0x1000;
                    Unit.moveAlongPath(u, 0, true);
                }

                // Called once per unit hit, so a blast that catches three units adds the current
                // ammo three times.
                accumulateMove(ammo, 0);
            }
        }

        // The level-object array is always scanned to a fixed 80 entries, whatever the unit count.
        for (int i = 0; i < 80; i++) {
            LevelObject lo = units[i];
            if (!lo.enabled || lo.type != 18) {
                continue;
            }

            // A stopped object is only skipped while its countdown is not negative; once the
            // countdown drops below zero it can be pushed again.
            if ((lo.stopped) && (lo.countdown >= 0)) {
                continue;
            }

            int sqrDist = distanceSquared(lo.posX >> 16, lo.posY >> 16, x_, y_);

            // Doubling the squared range widens the radius by about 1.41 for objects; range 30
            // gives 1800, so anything within about 42 pixels is pushed.
            if (sqrDist <= sqrRange << 1) {
                // push the object away from the blast centre
                int dx = x - lo.posX;
                int dy = y - lo.posY;
                int bulletAngle = atan2Lookup(dy, dx);
                int sinB = sinLookup(bulletAngle);
                // Cosine is taken as sine shifted by 256 table units, so 256 units is a quarter
                // turn in this table's scale.
                int cosB = sinLookup(bulletAngle + 256);
                int bSpeed = 50;
                lo.velX = -(cosB * bSpeed);
                lo.velY = -(sinB * bSpeed);
                updateUnitDirection(lo.owner.mapIndex);
            }
        }

        return affected;
    }

    /**
     * Sets the bar to level 1 step 0 with both Y positions at 643 << 8 and the fill at 256 (one
     * pixel in 8.8).
     */
    private static void resetCounters() {
        barLevel = 1;
        barStep = 0;
        stepInterval = 0;
        riseTimer = 0;
        fallTimer = 0;
        barBaseY = (363 + 280) << 8;
        barTopY = (363 + 280) << 8;
        barFillPos = 256;
        targetTopY = 0;
        targetFillPos = 1300 - 500;
        bonusActive = false;
        bonusCharges = 0;
        // The clamp matters because every bar method divides 61 by stepsPerLevel; with mapHeight
        // below 20 this would otherwise be zero.
        stepsPerLevel = mapHeight / 20;
        if (stepsPerLevel == 0) {
            stepsPerLevel = 1;
        }
    }

    /**
     * Only acts on screen 9, substate 13: it scales baseQty, advances the bar one step per
     * resulting unit, and starts a rise animation toward the new position.
     */
    private static void spawnWave(int baseQty) {
        if (gameScreen == 9 && subState == 13) {
            int n0;
            if (fallTimer > 0) {
                fallTimer = 0;
            }
            // stepsPerLevel is recomputed from the live unit count each call, so the pixels per
            // step change as units come and go.
            stepsPerLevel = Unit.unitCount / 20;
            if (stepsPerLevel <= 0) {
                stepsPerLevel = 1;
            }

            // Pixels per step inside one 64-pixel level band; 3 steps give 20 pixels each, and
            // more than 61 steps give 0, so the bar then moves only on level changes.
            int PROGRESS_C = 61 / stepsPerLevel;
            // The current position is snapshotted only when no rise is running, so a rise in
            // progress continues from where it is; level 1 step 0 gives a top of 81 + 576 + 61 =
            // 718 pixels and a fill of 3.
            if (riseTimer <= 0) {
                barTopY = (81 + 64 * (10 - barLevel) + (61 - PROGRESS_C * barStep)) << 8;
                n0 = 3 + ((barLevel - 1) << 6) + PROGRESS_C * barStep;
                barFillPos = n0 << 8;
            }

            riseTimer = 1000;
            barFlashTimer = 500;

            // Adds a quarter with integer division: baseQty 8 gives 10.
            n0 = baseQty + baseQty / 4;
            if (boostActive) {
                short v = getSpriteValue(75, 96, 5);
                // The clamp to 1 keeps the division below from dividing by zero; with n0 10 and v
                // 5, n0 becomes 13.
                if (v <= 0) {
                    v = 1;
                }
                n0 += n0 / v + 1;

                setPageFor(7);
            }

            // advance the progress bar one step per unit, moving up a level when full
            for (int k = 0; k < n0; k++) {
                if (gameScreen == 9 && subState == 13) {
                    // Each unit adds one step, and stepInterval shrinks with level: level 3 gives
                    // 60000 / 3 = 20000.
                    barStep++;
                    stepInterval = 60000 / barLevel;
                    if (barStep >= stepsPerLevel && (gameScreen == 9 && subState == 13)) {
                        // On filling a level the bar moves up and the step restarts at 0; at level
                        // 10 the step is held at stepsPerLevel instead, so the bar stays full.
                        if (barLevel < 10) {
                            barLevel++;
                            barStep = 0;
                        } else {
                            if (barLevel == 10 && barStep >= stepsPerLevel) {
                                barStep = stepsPerLevel;
                            }
                        }
                        stepInterval = 60000 / barLevel;
                    }
                }
            }
            // Runs once after all steps so the animation targets the final level and step, not
            // each intermediate one.
            updateBarPosition();
        }
    }

    /**
     * Drops the bar one level on screens 9 to 19, except screen 17 or substate 7; the step count
     * is kept, except at level 1 where it resets to 0.
     */
    public static void stepDownLevel() {
        if (!(gameScreen >= 9 && gameScreen <= 19) || subState == 7 || gameScreen == 17) {
            return;
        }
        // The snapshot must come before barLevel changes so the fall animation starts from the old
        // position.
        resetLevelPosition();
        if (barLevel > 1) {
            barLevel--;
        } else {
            if (barLevel == 1) {
                barStep = 0;
            }
        }
        updateBarPosition();
    }

    /**
     * Cancels any rise and, unless a fall is already running, snapshots the current top and fill
     * in 8.8 fixed point from the level and step; then it restarts the fall and flash timers.
     */
    private static void resetLevelPosition() {
        if (riseTimer > 0) {
            riseTimer = 0;
        }
        int PROGRESS_C = 61 / stepsPerLevel;
        int n0;
        if (fallTimer <= 0) {
            barTopY = (81 + 64 * (10 - barLevel) + (61 - PROGRESS_C * barStep)) << 8;
            n0 = 3 + ((barLevel - 1) << 6) + PROGRESS_C * barStep;
            barFillPos = n0 << 8;
        }
        fallTimer = 1000;
        barFlashTimer = 500;
    }

    /**
     * Sets the pixel targets for the current level and step, and a fill speed proportional to the
     * distance left: a 64-pixel gap is 16384 in 8.8, and 16384 * 12800 / 256000 gives 819.
     */
    private static void updateBarPosition() {
        int PROGRESS_C = 61 / stepsPerLevel;
        targetTopY = 81 + 64 * (10 - barLevel) + (61 - PROGRESS_C * barStep);
        int n0 = 3 + ((barLevel - 1) << 6) + PROGRESS_C * barStep;
        targetFillPos = n0;
        barSpeed = ((((n0 << 8)) - barFillPos) > 0 ? ((n0 << 8) - barFillPos) : -((n0 << 8) - barFillPos)) * 12800 / (1000 << 8);
    }

    /**
     * Starts a fall from the current position, then sets the counters back to level 1 step 0 so
     * the bar animates down to empty.
     */
    static void resetProgress2() {
        resetLevelPosition();

        barLevel = 1;
        barStep = 0;

        updateBarPosition();
    }

    private static void openTargetMode() {
        // clearScreen runs with the modeIndex left from the previous call, before it is replaced
        // by bonusCount2 below.
        clearScreen();

        modeIndex = bonusCount2;
        // A sprite is assigned only while modeSprite is null, and only for modes 0 to 2; mode 3
        // leaves it as it is.
        if (modeSprite == null && modeIndex == 0) {
            modeSprite = sprites[68];
        } else if (modeSprite == null && modeIndex == 1) {
            modeSprite = sprites[106];
        } else if (modeSprite == null && modeIndex == 2) {
            modeSprite = sprites[28];
        }
        targetSelected = false;
    }

    /**
     * Releases the two menu effects, unfreezes effects and reads targetMode for the current
     * modeIndex from categoryLevels; mode 3 also empties all 15 slots.
     */
    private static void clearScreen() {
        Effect.release(menuSpriteA);
        menuSpriteA = null;

        Effect.release(menuSpriteB);
        menuSpriteB = null;

        Effect.frozen = false;
        bonusActive = false;
        modeStep = 0;
        switch (modeIndex) {
            case 0x00000000:
                targetMode = categoryLevels[0];
                return;

            case 0x00000001:
                modeTimer = 0;
                targetMode = categoryLevels[1];
                return;

            case 0x00000002:
                modeTimer = 0;
                targetMode = categoryLevels[2];
                modeUnit = null;
                return;

            case 0x00000003:
                slotTimer = 0;
                targetMode = categoryLevels[3];
                for (int l = 0; l < 15; l++) {
                    resetSlot(l);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Chooses the eligible unit lowest on screen, breaking ties by nearness to the horizontal
     * centre, and converts it with transformToMine.
     */
    private static void selectTarget(boolean camp) {
        // Starting at 0 means units with a negative screenY never qualify.
        int topY = 0x00000000;
        int midX = 0x00000000;

        Unit u = null;

        for (int i = 0; i < Unit.unitCount; i++) {
            Unit c = Unit.unitList[i];
            // Eligible units are on the map, idle-ready, below kind 7 unless allowAnyKind is set,
            // not a strike kind or kind 39, lack flag 0x10000000 and have no effect timer running.
            if (c.mapIndex > -1 && c.isIdleReady()
                    && (allowAnyKind || c.kind < 0x00000007) && !Unit.isStrikeKind(c)
                    && c.kind != 0x00000027 && ((c.flags & 0x10000000) == 0)
                    && c.effectTimer <= 0) {
                // select only the closest to bottom, in case of draw, the
                // closest to center
                if (c.screenY >= topY
                        && (u == null
                        || (c.screenY > topY)
                        || (c.screenY == topY
                        && ((midX - (screenWidth >> 1) < 0 ? -(midX - (screenWidth
                                                >> 1)) : midX - (screenWidth >> 1)) > ((c.screenX - (screenWidth >> 1)) < 0 ? -((c.screenX)
                                        - (screenWidth >> 1)) : (c.screenX) - (screenWidth >> 1)))))) {
                    u = c;
                    topY = c.screenY;
                    midX = c.screenX;
                    // Any successful pick turns the widened any-kind search back off.
                    allowAnyKind = false;
                }
            }
        }

        if (u != null) {
            Unit.transformToMine(u);
            targetSelected = true;

            if (camp) {
                Effect.spawnTimed(sprites[28], 0, u.screenX, u.screenY, 142, 500, 10, 15, 0);
            }
        }

        // The first failed narrow search outside camp mode widens the next search and posts
        // message 0x55; a failed widened search marks selection as exhausted and empties the
        // progress bar.
        if (!allowAnyKind && u == null && !camp) {
            allowAnyKind = true;

            pushMessage(0x00000055);
        } else if (allowAnyKind && u == null) {
            selectionExhausted = true;
            resetProgress2();
        }
    }

    /**
     * Spends one bonus charge when none is active, a charge is banked and a sprite is pending, on
     * screen 9 substate 13 only.
     */
    private static void checkBonus() {
        if (gameScreen == 9 && subState == 13) {
            if (!bonusActive && bonusCharges > 0
                    && hasPendingSprite()) {
                pushMessage(0x00000053);
                bonusActive = true;
                bonusCharges--;
            }
        }
    }

    /**
     * For boss types other than 0, 2 and 3 the choice follows targetMode; otherwise getActiveTile
     * supplies the target.
     */
    private static Unit findTarget() {
        Unit best = null;

        if (bossType != 0 && bossType != 2 && bossType != 3) {
            switch (targetMode) {
                case 0x00000000:
                    // Mode 0 returns the first eligible unit in list order; units at screen x or y
                    // exactly 0 never qualify here or in the fallback.
                    for (int i = 0; i < Unit.unitCount; i++) {
                        Unit c = Unit.unitList[i];
                        if (c.mapIndex > -1 && c.isIdleReady()
                                && c.screenX != 0x00000000
                                && c.screenY != 0x00000000
                                && c.kind != 0x00000027) {
                            return c;
                        }
                    }
                    return best;

                case 0x00000001:
                    // Mode 1 goes straight to the fallback search below.
                    break;

                case 0x00000002:
                    // Mode 2 searches only when gameState2 is 0 or 9, for a unit with flag 0x4000
                    // whose level object has variant above 1, and falls back otherwise.
                    if (gameState2 != 0x00000000 && gameState2 != 0x00000009) {
                        break;
                    }
                    for (int i = 0; i < Unit.unitCount; i++) {
                        Unit c = Unit.unitList[i];
                        if (c.mapIndex > -1 && c.isIdleReady()
                                && c.screenX != 0x00000000
                                && c.screenY != 0x00000000
                                && (c.flags & 0x00004000) != 0
                                && units[c.mapIndex].variant > 0x00000001) {
                            return c;
                        }
                    }
                    break;

                default:
                    // Any other targetMode returns null without the fallback.
                    return best;
            }
            // fall back to the unit with the most active allies
            int maxMs = 0;
            // Counts, over the six ally slots, allies lacking flag bit 1; the first eligible unit
            // is always taken, and on ties the earlier unit stays.
            for (int i = 0; i < Unit.unitCount; i++) {
                Unit c = Unit.unitList[i];
                int ms = 0;
                if (c.mapIndex > -1 && c.isIdleReady()
                        && c.screenX != 0x00000000
                        && c.screenY != 0x00000000
                        && c.kind != 0x00000027) {
                    for (int j = 0; j < 6; j++) {
                        Unit cJ = c.allies[j];
                        if (cJ != null) {
                            if ((cJ.flags & 0x00000001) == 0) {
                                ms++;
                            }
                        }
                    }
                    if (best == null || ms > maxMs) {
                        maxMs = ms;
                        best = c;
                    }
                }
            }
        } else {
            best = getActiveTile();
        }
        return best;
    }

    /**
     * Sends every idle soldier of the given kind along its path with flags 0x8, 0x800 and 0x200
     * set.
     */
    private static void activateType(int kind) {
        int activateCount = 0x00000000;
        for (int i = 0; i < Unit.unitCount; i++) {
            Unit unit = Unit.unitList[i];
            if (unit.mapIndex > -1 && unit.isIdleReady()
                    && unit.isSoldier() && unit.kind == kind) {
                unit.extraFlags |= 0x00000008;
                unit.extraFlags |= 0x00000800;
                unit.flags |= 0x00000200;
                Unit.moveAlongPath(
                        unit,
                        30
                                + ((gameState2 == 0x0000000B) ? 0x00000000 : activateCount++)
                                * 5, false);
            }
        }
    }

    /**
     * Banks a charge before calling checkBonus, so the charge can be spent at once if a sprite is
     * pending.
     */
    public static final void triggerSkill() {
        bonusCharges++;
        skillReady = false;

        int soundId = 37;
        playSoundEffect(soundId, 1, false, false);

        checkBonus();

        if ((currentLevel == 4 && score == 15)
                || (currentLevel == 6 && score == 15)) {
            aborted = true;
        }
    }

    /**
     * Clearing flag 0x4000 first releases the unit from the slot before the reference is dropped.
     */
    private static void resetSlot(int slot) {
        slotStates[slot] = 0;
        Effect.release(slotEffects[slot]);
        if (slotUnits[slot] != null) {
            slotUnits[slot].extraFlags &= ~0x4000;
        }
        slotUnits[slot] = null;
        slotActive[slot] = false;
        slotTimers[slot] = 0;
    }

    /**
     * Plays animation 0, puts the slot in state 4 and keeps the effect's last position in slotX
     * and slotY.
     */
    private static void restoreSlot(int slot) {
        Effect.setAnimation(slotEffects[slot], 0x00000000, 20);
        slotStates[slot] = 0x00000004;
        slotTimers[slot] = 0x00000000;
        slotX[slot] = Effect.getX(slotEffects[slot]);
        slotY[slot] = Effect.getY(slotEffects[slot]);
        slotActive[slot] = false;
        if (slotUnits[slot] != null && (slotUnits[slot].flags & 0x00002000) != 0) {
            slotUnits[slot].extraFlags &= ~0x4000;
            // Kind 53 explodes, kind 52 is cleaned up, and any other unit gets flag 0x800 and is
            // sent along its path.
            if (slotUnits[slot].kind == 0x00000035) {
                Unit.explodeUnit(slotUnits[slot]);
            } else {
                if (slotUnits[slot].kind == 0x00000034) {
                    Unit.endLevelCleanup(slotUnits[slot]);
                } else {
                    slotUnits[slot].extraFlags |= 0x00000800;
                    Unit.moveAlongPath(slotUnits[slot], 0, true);
                }
            }
            if (bossType != -1 && bossState == 0) {
                exitBossState();
            }
        }
        slotUnits[slot] = null;
    }

    /**
     * Loads base damage, depth scale and depth limit from rows 0 to 2, column 5 of table 75.
     */
    private static void initCounters() {
        depthB = 0x00000000;
        depthD = 0x00000000;
        armorBonus = 0x00000000;
        baseDamage = getSpriteValue(75, 0x00000000, 5);
        depthScale = getSpriteValue(75, 0x00000001, 5);
        depthLimit = getSpriteValue(75, 0x00000002, 5);

        // When locked, the scale triples and the limit loses half its base value; base scale 4 and
        // limit 10 become 12 and 5.
        if (isIapLocked()) {
            depthScale = 3 * getSpriteValue(75, 0x00000001, 5);
            depthLimit -= getSpriteValue(75, 0x00000002, 5) >> 1;
        }

        critBonus = 0x00000000;

        Unit.rateCounter = 0;
    }

    /**
     * In gameState2 11 only message 0x56 is posted; otherwise units outside kinds 46 to 50 and not
     * kind 86 get flag 0x10000, and unflagged units of those kinds start a fight.
     */
    private static void clearItems() {
        if (gameState2 == 0x0000000B) {
            pushMessage(0x00000056);
            return;
        }
        for (int i = 0; i < Unit.unitCount; i++) {
            Unit c = Unit.unitList[i];
            if ((c.kind < 0x0000002e || c.kind > 0x00000032)
                    && c.kind != 0x00000056) {
                c.flags |= 0x00010000;
            } else {
                if ((c.flags & 0x00010000) == 0) {
                    Unit.startFight(c, false);
                } else {
                    c.flags |= 0x00010000;
                }
            }
        }
        pushMessage(0x00000056);
    }

    /**
     * Sets up the HUD panel: it positions the slots, fills iconYs and ammoAmounts with sprite
     * bounds, and restarts the panel at alpha 100 on layer 15.
     */
    private static void drawHud2() {
        if (currentLevel == 7 && score == 15) {
            bossDefeated = true;
        }

        positionSlots(0x00000010, 20);

        Effect.setAnimation(panelEffect, 0x00000023, 20);
        // getSpriteBounds writes its result into the array passed in, so iconYs and ammoAmounts
        // must already be allocated.
        getSpriteBounds(0x00000003, 0x0000001f, 0x00000000, 0x00000000, iconYs);

        getSpriteBounds(0x00000003, 0x00000022, 0x00000000, 0x00000000, ammoAmounts);

        // The looping sprite and help button are created only when sprites 55 and 56 are both
        // loaded; their y is animX + 10.
        if (sprites[55] != null && sprites[56] != null) {
            mainSprite2 = Effect.spawnLooping(sprites[55], 0x00000000, screenWidth - 120, animX - 120 + 130, 7, 600, 20, 1);
            helpButton = Effect.spawn(sprites[55], 0x00000000, screenWidth - 120, animX - 120 + 130, 21, 200, 20, 0x0000000f);
            barPrevious = 2;
            setBarState(2);
        }

        panelEffect.restart();
        panelEffect.alpha = 100;

        Effect.setVisible(overlaySprite, false);
        Effect.setLayer(panelEffect, 0x0000000f);
    }

    /**
     * Keeps the current lock and returns false while a locked target is still on the map and deep
     * is false; otherwise it releases the lock and casts a new aim line.
     */
    private static boolean pickTarget(boolean deep) {
        if (lockedTarget != null && (lockedTarget == null || !deep)
                && (lockedTarget == null || lockedTarget.mapIndex > -1)) {
            return false;
        }
        if (lockedTarget != null) {
            lockedTarget.extraFlags &= ~0x20;
            Effect.stop(focusLayer);
            lockedTarget = null;
        }

        // The ray starts at pointerIndex, 10 pixels above startY, in 16.16, and advances by table
        // sine and cosine times 15 each step.
        int cx = (pointerIndex << 16);
        int cy = ((startY - 10) << 16);
        int dx = (sinLookup(aimAngle) * 15);
        int dy = (sinLookup(aimAngle + 256) * 15);
        getSpriteBounds(0x00000003, 0x00000008, 0x00000000, 0x00000000, clipRect);
        // step along the aim line until it leaves the field or hits something
        for (; isInsideRect(cx >> 16, cy >> 16, 0,
                clipRect[1], screenWidth, startY) && !Unit.checkCollision(cx, cy, dx, dy); cx += dx, cy += dy) {
        }

        // A lock needs the end point still inside the field and a focus target that is not blocked
        // and not kind 39.
        if (isInsideRect(cx >> 16, cy >> 16, 0,
                0, screenWidth, startY)
                && Unit.focusTarget != null && !isBlocked(Unit.focusTarget)
                && Unit.focusTarget.kind != 39) {
            lockedTarget = Unit.focusTarget;
            lockedTarget.extraFlags |= 0x00000020;

            Effect.attach(focusLayer = Effect.spawn(sprites[28], 0x00000000, lockedTarget.screenX, lockedTarget.screenY, 129, 800, 20, 0x0000000f));
            return true;
        }
        lockedTarget = null;
        return false;
    }

    /**
     * The level counts as clear only when it is not locked, no kind count exceeds 2, and no unit
     * of kinds 7, 8, 9, 14 to 27 or 52 remains.
     */
    private static boolean isLevelClear() {
        if (clearLocked) {
            return false;
        }
        for (int i = 0; i < Unit.kindCounts.length; i++) {
            if (Unit.kindCounts[i] > 2) {
                return false;
            }
        }
        for (int i = 0; i < Unit.unitCount; i++) {
            Unit unit = Unit.unitList[i];
            if (unit.kind == 0x00000007 || (unit.kind >= 0x0000000e && unit.kind <= 0x00000014) || (unit.kind >= 0x00000015 && unit.kind <= 0x0000001b) || unit.kind == 0x00000034 || unit.kind == 0x00000009 || unit.kind == 0x00000008) {
                return false;
            }
        }
        return true;
    }

    static final void clearQueue() {
        for (int i = 0; i < 10; i++) {
            if (messageBoxes[i] != null) {
                messageBoxes[i] = null;
            }
        }
    }

    /**
     * Adds a unit to the first free queue slot.
     *
     * @param u The unit to queue.
     */
    static final void enqueue(Unit u) {
        // When all 10 entries are taken the unit is silently not queued.
        for (int i = 0; i < 10; i++) {
            if (messageBoxes[i] == null) {
                messageBoxes[i] = u;
                return;
            }
        }
    }

    /**
     * Removes every entry that refers to u, not just the first.
     */
    static final void dequeue(Unit u) {
        for (int i = 0; i < 10; i++) {
            if (messageBoxes[i] != null) {
                if (messageBoxes[i] == u) {
                    messageBoxes[i] = null;
                }
            }
        }
    }

    /**
     * Retargets u using the queued units: each order count 0 to 7 is a direction (up, up-right,
     * right, down-right, down, down-left, left, up-left) and u is measured against the line from t
     * that way.
     */
    static final void pickTurretTarget(Unit u) {
        int bestAngle = 9999;
        int bestOrder = -1;
        int unitBonus = 0x00000000;
        for (int i = 0; i < 10; i++) {
            if (messageBoxes[i] != null) {
                Unit t = messageBoxes[i];
                // The default, 240 << 8, rounds to 240, so a unit on the wrong side of t can never
                // be chosen.
                int angle = screenHeight << 8;
                // distance of the unit from the queued unit's facing line
                switch (t.getOrderCount()) {
                    case 0x00000000:
                        if (u.screenY < t.screenY) {
                            short j7 = getSpriteValue(3, 7, 3);
                            angle = damageNearby2(t.screenX, t.screenY, t.screenX, j7, u.screenX, u.screenY);
                        }
                        break;

                    case 0x00000001:
                        if (u.screenY < t.screenY && u.screenX > t.screenX) {
                            angle = damageNearby2(t.screenX, t.screenY, t.screenX + dropPercent, t.screenY - dropPercent, u.screenX, u.screenY);
                        }
                        break;

                    case 0x00000002:
                        if (u.screenX > t.screenX) {
                            angle = damageNearby2(t.screenX, t.screenY, t.screenX + screenWidth, t.screenY, u.screenX, u.screenY);
                        }
                        break;

                    case 0x00000003:
                        if (u.screenX > t.screenX && u.screenY > t.screenY) {
                            angle = damageNearby2(t.screenX, t.screenY, t.screenX + dropPercent, t.screenY + dropPercent, u.screenX, u.screenY);
                        }
                        break;

                    case 0x00000004:
                        if (u.screenY > t.screenY) {
                            angle = damageNearby2(t.screenX, t.screenY, t.screenX, bottomY, u.screenX, u.screenY);
                        }
                        break;

                    case 0x00000005:
                        if (u.screenY > t.screenY && u.screenX < t.screenX) {
                            angle = damageNearby2(t.screenX, t.screenY, t.screenX - dropPercent, t.screenY + dropPercent, u.screenX, u.screenY);
                        }
                        break;

                    case 0x00000006:
                        if (u.screenX < t.screenX) {
                            angle = damageNearby2(t.screenX, t.screenY, t.screenX - screenWidth, t.screenY, u.screenX, u.screenY);
                        }
                        break;

                    case 0x00000007:
                        if (u.screenX < t.screenX && u.screenY < t.screenY) {
                            angle = damageNearby2(t.screenX, t.screenY, t.screenX - dropPercent, t.screenY - dropPercent, u.screenX, u.screenY);
                        }
                        break;

                    default:
                        break;
                }
                // Rounds from 8.8 to whole pixels: 2000 becomes 8 and is accepted, while 2200
                // becomes 9 and is rejected.
                angle = (angle + 128) >> 8;
                if ((angle < 0 ? -angle : angle) < 9 && angle < bestAngle) {
                    bestAngle = angle;
                    bestOrder = messageBoxes[i].getOrderType();
                    unitBonus = 0x00000000;
                    if (messageBoxes[i].mapIndex == u.mapIndex) {
                        // A bonus of 10 applies when the chosen queued unit shares u's map index.
                        unitBonus = 0x0000000a;
                    }
                }
            }
        }
        if (bestOrder >= 0) {
            u.changeKind(bestOrder, true, unitBonus);
        }
    }

    /**
     * Keeps only the digits below comboBase and appends the new key; with comboBase 1000, comboKey
     * 4271 and key 5, it becomes 271 and then 2715.
     */
    private static void recordKey(int keyCode) {
        comboCount5++;
        comboKey %= comboBase;
        comboKey = comboKey * 10 + keyCode;
        comboTimer3 = 3000;
    }

    /**
     * Resets the cells of table 29 to their default values and flags; the sound setting decides
     * whether cell 36 is reset or cell 37 is cleared.
     */
    private static void layoutButtons(boolean initial) {
        setSpriteValue(29, 4, 11, 0);
        setSpriteValue(29, 5, 17, 0);
        setActiveFlag(29, 6, false);
        setActiveFlag(29, 7, false);
        setActiveFlag(29, 8, false);
        setActiveFlag(29, 9, false);
        setCellFlag(29, 13, false);
        setActiveFlag(29, 14, false);
        setCellFlag(29, 18, false);
        setActiveFlag(29, 19, false);
        setCellFlag(29, 23, false);
        setActiveFlag(29, 24, false);
        setSpriteValue(29, 25, 17, 0);
        setSpriteValue(29, 26, 17, 0);
        setActiveFlag(29, 27, false);
        setSpriteValue(29, 28, 17, 0);
        setSpriteValue(29, 29, 17, 0);
        setActiveFlag(29, 30, false);
        setSpriteValue(29, 31, 17, 0);
        setSpriteValue(29, 32, 17, 0);
        setActiveFlag(29, 33, false);
        setActiveFlag(29, 34, false);
        setActiveFlag(29, 35, false);
        setActiveFlag(29, 38, false);
        setSpriteValue(29, 39, 17, 0);

        if (soundOn3) {
            setCellState(29, 36, 0);
        } else {
            setActiveFlag(29, 37, false);
        }

        setCellState(29, 40, 0);
        setCellState(29, 41, 0);
    }

    /**
     * An item type counts as held only if some entry of table 77, column 9 has that type and a
     * positive amount in attackPower2.
     */
    private static boolean hasItem(int itemType) {
        for (int i = 0; i < attackPower2.length; i++) {
            short itemTypeCheck = getSpriteValue(77, validIndex(i), 9);
            if (itemTypeCheck == itemType && attackPower2[i] > 0) {
                return true;
            }
        }
        return false;
    }

    private static int countItems(int itemType) {
        int count = 0;
        for (int i = 0; i < attackPower2.length; i++) {
            short itemTypeCheck = getSpriteValue(77, validIndex(i), 9);
            if (itemTypeCheck == itemType && attackPower2[i] > 0) {
                count++;
            }
        }
        return count;
    }
}
