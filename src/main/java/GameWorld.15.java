/*
 * Advances every level object by one frame in 16.16 fixed point, as a Canvas whose game state
 * lives entirely in static fields. updatePhysics walks the 80 slots of units and picks a behaviour
 * by kind: spring towards a target, linked pairs, orbits, a pendulum, a rope swing, falling, and
 * bouncing with drag. It then wraps each phase and caches its sine and cosine. wouldLeaveBounds,
 * applySteering and clampAngularSpeed are helpers that read and write the same LevelObject fields.
 * Each slot's subCount and state are saved at the end of its visit, because the next frame
 * compares against them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
    private static int[] indexTable;
    private static boolean needsRedraw;
    private static boolean animating;
    private static boolean musicPlaying;
    private static boolean soundOn;
    public static int score;
    public static boolean[] flags;
    private static byte[] buffer;
    private static int[] indexTable2;
    private static boolean isPaused;
    private static boolean running;
    private static String statusText;
    private static boolean dialogCloseable;
    private static int[] indexTable3;
    private static Unit playerSprite;
    private static boolean busy;
    private static boolean gameOver;
    private static boolean dirty;
    private static boolean active;
    private static Image bufferImage;
    private static Graphics backBuffer;
    private static char[] charBuffer;
    private static int[] tileIds;
    private static boolean[] itemEnabled;
    private static byte[] itemKind;
    private static boolean exitConfirmed;
    private static boolean debugEnabled;
    private static byte[] saveData;
    private static int[] levelOffsets;
    private static int[] levelOffsets2;
    private static int[] levelWordCounts;
    private static boolean loading;
    private static long startTime;
    private static Effect currentBubble;
    private static long elapsedTime;
    private static int[][] bestScores;
    public static int lives;
    public static int gameState2;
    private static boolean waitingForKey;
    private static int[] thresholds;
    private static int[] cellIndex;
    private static boolean soundLoaded;
    public static boolean isLoaded;
    public static int screenId;
    private static String currentMessage;
    private static int[] numData;
    private static boolean[] achievementAwarded;
    private static int[][] leaderboard;
    static short cfgA;
    public static final int[] constantTable;
    /**
     * Pixel Y of the top wall; it is shifted left by 16 before it is compared with 16.16
     * positions.
     */
    public static int topY;
    /**
     * lowThreshold, midThreshold and highThreshold are compared directly with 16.16 Y values and
     * are tested in that order, so the bands only make sense if they ascend.
     */
    public static int lowThreshold;
    public static int midThreshold;
    public static int highThreshold;
    /**
     * Lower limit in 16.16 for the Y of linked pairs (kind 1).
     */
    private static int floorY;
    /**
     * updatePhysics dereferences indices 0 to 79 without a null check, and linkIndex values index
     * into this array too, so every slot must hold an object.
     */
    static LevelObject[] units;
    private static boolean bossLevelLost;
    private static Unit[][] bubbleGrid;
    /**
     * Pixel Y past which a falling object (kind 24) has its bunch dropped.
     */
    public static int bottomY;
    private static int bonusTimer2;
    private static int pauseCounter;
    /**
     * Elapsed frame time: every rate is multiplied by it and divided by 1000, and damping timers
     * consume it in steps of 100.
     */
    static int frameDelta;
    static GameWorld instance;
    /**
     * Dead-zone size in applySteering: an offset below this, while spin is below a quarter of it,
     * counts as zero.
     */
    private static int unitScale = 256;
    /**
     * Subtracted from a degree angle so that fixedSin returns the cosine term, as stored in cosA.
     */
    static final int quarterTurn;

    // Positions are 16.16 fixed point; a full turn of phase is 360 << 8 = 92160.
    public static final void updatePhysics() {
        // While fading, nothing moves and no snapshots are taken, so the next frame still sees the
        // older subCount and state.
        if (isFading()) {
            return;
        }
        for (int index = 0; index < 80; ++index) {
            LevelObject obj = units[index];
            if (obj.alive) {
                if (obj.kind == 0) {
                    // In these four states kind 0 objects freeze, but their snapshot is still
                    // updated below.
                    if (gameState2 != 2 && gameState2 != 3 && gameState2 != 10 && gameState2 != 11) {
                        int riseGain;
                        int pendingTarget;
                        int edge;
                        int fallGain;
                        // 589824 is 9 << 16, so the band comes from the bottom extent plus 9 px.
                        // For example, an edge below lowThreshold gives riseGain 10 px and
                        // pendingTarget 60 px (0x3C0000).
                        if ((edge = obj.maxOffY + obj.posY + 589824) < lowThreshold) {
                            riseGain = 0xA0000;
                            pendingTarget = 0x3C0000;
                        }
                        else if (edge < midThreshold) {
                            riseGain = 0x80000;
                            pendingTarget = 0x280000;
                        }
                        else if (edge < highThreshold) {
                            riseGain = 0x60000;
                            pendingTarget = 0x1E0000;
                        }
                        else {
                            riseGain = 0x40000;
                            pendingTarget = 0xA0000;
                        }
                        // The fall gain comes from the top edge minus 9 px. The two lowest bands
                        // both give 4 px, and the gain grows to 8 px in the highest band.
                        if ((edge = obj.posY - 589824) < lowThreshold) {
                            fallGain = 0x40000;
                        }
                        else if (edge < midThreshold) {
                            fallGain = 0x40000;
                        }
                        else if (edge < highThreshold) {
                            fallGain = 0x60000;
                        }
                        else {
                            fallGain = 0x80000;
                        }
                        // Change in subCount since the last frame. Gaining 2 sub-units in the
                        // lowest band adds 2 × 10 px to targetY. Losing one in the top band
                        // subtracts 8 px.
                        int countDelta = obj.subCount - obj.prevSubCount;
                        obj.targetY += countDelta * (countDelta > 0 ? riseGain : fallGain);
                        int animation = -1;
                        int pose = -1;
                        int poseOverride = -1;
                        short state = obj.state;
                        // A state change is measured against the period thresholds[0]. On a
                        // multiple of it, a pending move is armed. The three states before a
                        // multiple pick frames 3, 2 and 1. With period 5: state 9 gives frame 3,
                        // state 7 gives frame 1, and state 6 gives frame 0.
                        if (obj.gravity == 0 && obj.state != obj.prevState) {
                            final int period = thresholds[0];
                            if (state % period == 0) {
                                obj.pendingFlag = true;
                            }
                            else if (obj.effect != null) {
                                int frame = 0;
                                if ((state + 1) % period == 0) frame = 3;
                                else if ((state + 2) % period == 0) frame = 2;
                                else if ((state + 3) % period == 0) frame = 1;
                                obj.frameIndex = frame;
                                // Pose 30 is forced only when the effect's current pose differs
                                // from the chosen frame.
                                if (Effect.getPose(obj.effect) != frame) {
                                    poseOverride = 30;
                                }
                                pose = frame;
                            }
                        }
                        // The flag is always cleared here, even when gravity is not zero and no
                        // move is made, so an armed move is lost in that case.
                        if (obj.pendingFlag) {
                            if (obj.gravity == 0) {
                                // The band-chosen pendingTarget is handed to moveUnit, and
                                // animation 4 is queued for the main effect and all sub-effects.
                                moveUnit(index, 0, pendingTarget, 0, 0);
                                animation = 4;
                                obj.frameIndex = 0;
                                pose = obj.frameIndex;
                            }
                            obj.pendingFlag = false;
                        }
                        // Changes are applied in this order: animation, then the pose override,
                        // then pose speed. Each goes to the main effect and then to every
                        // sub-effect.
                        if (animation != -1) {
                            Effect.setAnimation(obj.effect, animation, 30);
                            for (int k = 0; k < obj.effectCount; ++k) {
                                Effect.setAnimation(obj.subEffects[k], animation, 30);
                            }
                        }
                        if (poseOverride != -1) {
                            Effect.setPose(obj.effect, poseOverride);
                            for (int k = 0; k < obj.effectCount; ++k) {
                                Effect.setPose(obj.subEffects[k], poseOverride);
                            }
                        }
                        if (pose != -1) {
                            Effect.setPoseSpeed(obj.effect, pose, 20);
                            for (int k = 0; k < obj.effectCount; ++k) {
                                Effect.setPoseSpeed(obj.subEffects[k], pose, 20);
                            }
                        }
                        // 524288 is 8 << 16, so targetY is kept at least 8 px above floor by
                        // setting it to floor + 8 px.
                        if (obj.targetY - 524288 < obj.floor) {
                            obj.targetY += obj.floor - obj.targetY + 524288;
                        }
                        // Spring step: 10% of the distance, shifted left by 4, divided by 1000,
                        // then multiplied by frameDelta. A 10 px gap (655360) gives 65536, then
                        // 1048576, then 1048, then 16768 at frameDelta 16. Distances under about
                        // 625 units add nothing because of the early division.
                        int newVelX = obj.velX + ((obj.targetX - obj.posX) * 10 / 100 << 4) / 1000 * frameDelta;
                        int newVelY = obj.velY + ((obj.targetY - obj.posY) * 10 / 100 << 4) / 1000 * frameDelta;
                        obj.timer += frameDelta;
                        // Every 100 units of accumulated time, Y velocity keeps 87% and X keeps
                        // 74%. The remainder carries over to the next frame.
                        while (obj.timer > 100) {
                            newVelY = newVelY * 87 / 100;
                            newVelX = newVelX * 74 / 100;
                            obj.timer -= 100;
                        }
                        // Velocities are capped at ±32768; after the shift by 4 this moves at most
                        // 8 px per 1000 time units.
                        if (newVelX > 32768) {
                            obj.velX = 32768;
                        }
                        else if (newVelX < -32768) {
                            obj.velX = -32768;
                        }
                        else {
                            obj.velX = newVelX;
                        }
                        if (newVelY > 32768) {
                            obj.velY = 32768;
                        }
                        else if (newVelY < -32768) {
                            obj.velY = -32768;
                        }
                        else {
                            obj.velY = newVelY;
                        }
                        obj.posX += (obj.velX << 4) * frameDelta / 1000;
                        // When gravity is not zero it replaces the spring's vertical motion with a
                        // constant drift, but the Y velocity is still updated.
                        if (obj.gravity == 0) {
                            obj.posY += (obj.velY << 4) * frameDelta / 1000;
                        }
                        else {
                            obj.posY += obj.gravity * frameDelta / 1000;
                        }
                        // Past a side bound and still heading outward, the target is pulled back
                        // inside. The position itself is not clamped, so the spring does the
                        // return.
                        if (obj.posX + obj.maxOffX > Unit.maxX && obj.targetX > obj.posX) {
                            obj.targetX = Unit.maxX - obj.maxOffX;
                        }
                        if (obj.posX + obj.minOffX < Unit.minX && obj.targetX < obj.posX) {
                            obj.targetX = Unit.minX - obj.minOffX;
                        }
                        Effect.setPosition(obj.effect, obj.posX >> 16, obj.posY >> 16);
                        if (obj.effectCount > 0) {
                            for (int k = 0; k < obj.effectCount; ++k) {
                                // 1245184 is 19 << 16, so sub-effects sit 19 px apart per step of
                                // subOffsets, on the same row.
                                Effect.setPosition(obj.subEffects[k], (obj.posX + obj.subOffsets[k] * 1245184 >> 16), obj.posY >> 16);
                            }
                        }
                        else if (obj.needsWander && obj.subCount > 0) {
                            applySteering(index);
                        }
                    }
                }
                else if (obj.kind == 1) {
                    // Midpoint of this object and its partner, in 16.16. Only the lower index of
                    // each pair sets both targets, so a pair is resolved once per frame.
                    final int midY = (obj.posY + units[obj.linkIndex].posY) >> 1;
                    if (obj.linkIndex > index) {
                        int spread;
                        // 393216 is 6 << 16. SubCounts 3 and 1 give a 12 px spread: this object
                        // aims at mid + 12 px and its partner at mid − 12 px. If only one side is
                        // empty, the spread is ±midY, sending the empty one's target to 0 and the
                        // other's to twice midY, before the floor check.
                        if (obj.subCount != 0 && units[obj.linkIndex].subCount != 0) {
                            spread = (obj.subCount - units[obj.linkIndex].subCount) * 393216;
                        }
                        else if (obj.subCount == 0 && units[obj.linkIndex].subCount == 0) {
                            spread = 0;
                        }
                        else if (obj.subCount == 0) {
                            spread = -midY;
                        }
                        else {
                            spread = midY;
                        }
                        // The spread is shrunk so that neither partner's target falls below
                        // floorY.
                        if (midY + spread < floorY) {
                            spread = floorY - midY;
                        }
                        else if (midY - spread < floorY) {
                            spread = midY - floorY;
                        }
                        obj.targetY = midY + spread;
                        units[obj.linkIndex].targetY = midY - spread;
                    }
                    // The same spring as kind 0 but vertical only, with a ±4 px (262144) cap. Here
                    // the division by 1000 happens before the multiplication by frameDelta.
                    int newVelY = obj.velY + ((obj.targetY - obj.posY) * 10 / 100 << 4) / 1000 * frameDelta;
                    obj.timer += frameDelta;
                    while (obj.timer > 100) {
                        newVelY = newVelY * 87 / 100;
                        obj.timer -= 100;
                    }
                    if (newVelY > 262144) {
                        obj.velY = 262144;
                    }
                    else if (newVelY < -262144) {
                        obj.velY = -262144;
                    }
                    else {
                        obj.velY = newVelY;
                    }
                    obj.posY += (obj.velY << 4) / 1000 * frameDelta;
                    // On reaching the floor, the partner is mirrored about the midpoint so the
                    // pair's sum is kept. With mid 50 px and floor 40 px, the partner is set to 60
                    // px and both stop.
                    if (obj.posY < floorY) {
                        obj.posY = floorY;
                        obj.targetY = obj.posY;
                        obj.velY = 0;
                        units[obj.linkIndex].posY = (midY << 1) - floorY;
                        units[obj.linkIndex].targetY = units[obj.linkIndex].posY;
                        units[obj.linkIndex].velY = 0;
                    }
                    // Drawn 9 px higher than its pixel position.
                    Effect.setPosition(obj.effect, obj.posX >> 16, (obj.posY >> 16) - 9);
                }
                else if (obj.kind == 4) {
                    // Leaving the side bounds flags the object. A hit object goes through
                    // tickActor instead of moving.
                    if (obj.posX + obj.maxOffX > Unit.maxX || obj.posX + obj.minOffX < Unit.minX) {
                        flagActor(obj);
                    }
                    if (obj.hitFlag) {
                        tickActor(obj);
                    }
                    else {
                        obj.hitMark = 0;
                        if (obj.effect != null) {
                            Effect.setPosition(obj.effect, obj.posX >> 16, obj.posY >> 16);
                        }
                    }
                    if (!obj.hitFlag) {
                        // The phase advances one full turn per period of time. With period 2000
                        // and frameDelta 20 it gains 921, about 3.6 degrees.
                        obj.phase += 92160 * frameDelta / obj.period;
                    }
                    // hitFlag lasts one frame; it must be set again before each update to keep an
                    // object in the hit path.
                    obj.hitFlag = false;
                    // With one sub-unit left and a target set, the bunch is dropped.
                    if (obj.subCount == 1 && obj.target != null) {
                        dropBunch(index, false);
                    }
                }
                else if (obj.kind == 16) {
                    if (obj.posX + obj.maxOffX > Unit.maxX || obj.posX + obj.minOffX < Unit.minX) {
                        flagActor(obj);
                    }
                    if (obj.hitFlag) {
                        tickActor(obj);
                    }
                    else {
                        int step = frameDelta;
                        obj.hitMark = 0;
                        // Orbit: modes 0 and 2 increase the angle and mode 1 decreases it. Any
                        // other mode leaves both angles unchanged.
                        if (obj.mode == 2 || obj.mode == 0) {
                            obj.angleA += step * 92160 / obj.period;
                            obj.phase += step * 92160 / obj.period;
                        }
                        else if (obj.mode == 1) {
                            obj.angleA -= step * 92160 / obj.period;
                            obj.phase -= step * 92160 / obj.period;
                        }
                        // Adding a full turn before the modulo keeps the result in 0 to 92159 for
                        // steps smaller than one turn.
                        obj.angleA = (obj.angleA + 92160) % 92160;
                        obj.phase = (obj.phase + 92160) % 92160;
                        // Computed in whole pixels: the centre pixel plus radius × sine, with +128
                        // to round before the shift right by 8, then moved back to 16.16. Any
                        // sub-pixel part of the centre is dropped.
                        obj.posX = (obj.centerX >> 16) + ((obj.radius * fixedSin(obj.angleA / 360)) + 128 >> 8) << 16;
                        int centerY, radius, angle;
                        centerY = obj.centerY >> 16;
                        radius = obj.radius;
                        angle = obj.angleA;

                        // Y uses the cosine term, so angle 0 lies along the centre's Y axis.
                        obj.posY = centerY + ((radius * fixedSin(quarterTurn - angle / 360)) + 128 >> 8) << 16;
                        Effect.setPosition(obj.effect, obj.posX >> 16, obj.posY >> 16);
                    }
                    obj.hitFlag = false;
                }
                else if (obj.kind == 21) {
                    // Unless paused or lost, a hit lowers posY by 9 px. An alive object on screen
                    // 9 with bonusTimer2 expired moves by half the looked-up value in pixels (×
                    // 400 / 800).
                    if (!((pauseCounter != 0) || bossLevelLost)) {
                        if (obj.hitFlag) {
                            obj.posY -= 589824;
                        }
                        else if (obj.alive && bonusTimer2 <= 0 && screenId == 9) {
                            obj.posY += getSpriteValue(75, 13 + getSlotState(), 5) * 400 / 800 << 16;
                        }
                    }
                    else if ((pauseCounter != 0)) {
                        // While pauseCounter is not zero, posY drops by 9 px every frame whether
                        // or not the object was hit.
                        obj.posY -= 589824;
                    }
                }
                else if (obj.kind == 15) {
                    // Kind 15 has no motion of its own; it only runs hit handling and clears the
                    // flag.
                    if (obj.hitFlag) {
                        tickActor(obj);
                    }
                    else {
                        obj.hitMark = 0;
                    }
                    obj.hitFlag = false;
                }
                else if (obj.kind == 8) {
                    // Spin is per 1000 time units. If the turn would push the object further out
                    // of bounds, spin is zeroed instead of being applied.
                    int turn = obj.spin * frameDelta / 1000;
                    if (wouldLeaveBounds(index, turn)) {
                        obj.spin = 0;
                    }
                    else {
                        obj.phase += turn;
                    }
                    obj.timer += frameDelta;
                    while (obj.timer > 100) {
                        // Spin loses 5% per 100 units of time.
                        obj.spin = obj.spin * 95 / 100;
                        obj.timer -= 100;
                    }
                    if (obj.subCount == 1) {
                        dropBunch(index, false);
                    }
                }
                else if (obj.kind == 6) {
                    // The guard keeps subCount, the divisor in applySteering, above zero.
                    if (obj.subCount > 0) {
                        applySteering(index);
                    }
                }
                else if (obj.kind == 9) {
                    obj.timer += frameDelta;
                    while (obj.timer > 100) {
                        // Snaps to rest when the phase rounds to 0 degrees and spin is under 256.
                        if (obj.phase + 128 >> 8 == 0 && Math.abs(obj.spin) < 256) {
                            obj.phase = 0;
                            obj.spin = 0;
                        }
                        // Restoring force towards phase 0: below 180 degrees, spin is reduced by
                        // half the phase; above, it is increased by half the distance to a full
                        // turn. Either way 3% is damped off. At 90 degrees (23040) spin drops by
                        // 11520 each step.
                        if (obj.phase < 180 << 8) {
                            obj.spin = (obj.spin - (obj.phase >> 1)) * 97 / 100;
                        }
                        else {
                            obj.spin = (obj.spin + (92160 - obj.phase >> 1)) * 97 / 100;
                        }
                        obj.timer -= 100;
                    }
                    int turn = obj.spin * frameDelta / 1000;
                    obj.phase += turn;
                    // The object hangs from its effect's pixel position at distance scale.
                    // fixedSin returns eight fraction bits, so the offsets are shifted left by 8
                    // to reach 16.16.
                    final int degrees = obj.phase / 360;
                    final int offsetX = -fixedSin(quarterTurn - degrees) * obj.scale;
                    final int offsetY = fixedSin(degrees) * obj.scale;
                    setSpritePosition(index, (obj.effect.posX << 16) + (offsetX << 8), (obj.effect.posY << 16) + (offsetY << 8));
                }
                else if (obj.kind == 11) {
                    final LevelObject swing = units[index];
                    // Rope swing: velocity is integrated first, and gravity adds 300 px (19660800
                    // = 300 << 16) of Y velocity per 1000 time units.
                    swing.posX += swing.velX * frameDelta / 1000;
                    swing.posY += swing.velY * frameDelta / 1000;
                    swing.phase += swing.spin * frameDelta / 1000;
                    swing.velY += 19660800 * frameDelta / 1000;
                    final int dx = (swing.posX >> 16) - swing.effect.posX;
                    final int dy = (swing.posY >> 16) - swing.effect.posY;
                    // The rope's anchor is the effect's pixel position, and scale is the rope
                    // length in pixels.
                    final int dist = fixedSqrt(dx * dx + dy * dy);
                    swing.overshoot = dist - swing.scale;
                    // A positive overshoot means dist is larger than scale, so dist is nonzero for
                    // the divisions whenever scale is not negative. The pull back along the unit
                    // direction grows with the overshoot.
                    if (swing.overshoot > 0) {
                        final int normX = (dx << 16) / dist;
                        final int normY = (dy << 16) / dist;
                        swing.velX -= normX * swing.overshoot * 80 / 1000 * frameDelta;
                        swing.velY -= normY * swing.overshoot * 80 / 1000 * frameDelta;
                        // Both angles are in degrees. Spin is pushed towards the rope's direction
                        // in proportion to the angle gap and the overshoot.
                        final int ropeAngle = fixedAngle(dx, dy) - quarterTurn;
                        final int turnDelta = angleDelta(ropeAngle, swing.phase / 360);
                        swing.spin += turnDelta * 180 * swing.overshoot * frameDelta / 1000;
                    }
                    // Every 100 units, linear velocity loses 5% and spin loses 10%.
                    // clampAngularSpeed then caps the spin.
                    for (swing.timer += frameDelta; swing.timer > 100; swing.timer -= 100) {
                        swing.velX = swing.velX * 95 / 100;
                        swing.velY = swing.velY * 95 / 100;
                        swing.spin = swing.spin * 90 / 100;
                    }
                    clampAngularSpeed(swing);
                }
                else if (obj.kind == 24) {
                    // Falls at 76 px per 1000 units (4980736 = 76 << 16), capped at 8.5 px
                    // (557056) per frame so long frames cannot jump far. The bunch drops once the
                    // pixel Y passes bottomY.
                    int fall = 4980736 * frameDelta / 1000;
                    final int step = Math.min(fall, 557056);
                    setSpritePosition(index, obj.posX, obj.posY + step);
                    if ((obj.posY >> 16) > bottomY) {
                        dropBunch(index, false);
                    }
                }
                else if (obj.kind == 13 || obj.kind == 19 || obj.kind == 20) {
                    int turn = obj.spin * frameDelta / 1000;
                    obj.phase += turn;
                    obj.timer += frameDelta;
                    while (obj.timer > 100) {
                        // Spin keeps only 40% every 100 units, so spinning dies out quickly.
                        obj.spin = obj.spin * 40 / 100;
                        obj.timer -= 100;
                    }
                    int oldVelX = obj.velX;
                    int oldVelY = obj.velY;
                    // Drag of 80 opposes dirX and dirY. The XOR sign test stops an axis once drag
                    // would flip its sign, so drag never reverses the motion. Movement below uses
                    // the velocity from before the drag.
                    if (obj.velX != 0 || obj.velY != 0) {
                        final int dragX = -obj.dirX * 80;
                        final int dragY = -obj.dirY * 80;
                        final int newVelX = obj.velX + dragX * frameDelta / 1000;
                        final int newVelY = obj.velY + dragY * frameDelta / 1000;
                        if (obj.velX != 0 && (newVelX ^ obj.velX) >= 0) {
                            obj.velX = newVelX;
                        }
                        else {
                            obj.velX = 0;
                        }
                        if (obj.velY != 0 && (newVelY ^ obj.velY) >= 0) {
                            obj.velY = newVelY;
                        }
                        else {
                            obj.velY = 0;
                        }
                    }
                    obj.posX += oldVelX * frameDelta / 1000;
                    if (obj.gravity == 0) {
                        obj.posY += oldVelY * frameDelta / 1000;
                    }
                    else {
                        obj.posY += (oldVelY + obj.gravity) * frameDelta / 1000;
                    }
                    // The side and top walls reflect both velocity and direction, and only when
                    // the object is moving into the wall; there is no bottom wall.
                    if (obj.posX + obj.maxOffX > Unit.maxX && obj.velX > 0) {
                        obj.velX = -obj.velX;
                        obj.dirX = -obj.dirX;
                    }
                    if (obj.posX + obj.minOffX < Unit.minX && obj.velX < 0) {
                        obj.velX = -obj.velX;
                        obj.dirX = -obj.dirX;
                    }
                    if (obj.posY + obj.minOffY < topY << 16 && obj.velY < 0) {
                        obj.velY = -obj.velY;
                        obj.dirY = -obj.dirY;
                    }
                    int drawOffsetY = 0;
                    int dropCount = 1;
                    // Kind 19 is drawn 9 px lower and drops its bunch when empty. Kinds 13 and 20
                    // drop with one sub-unit left and a target set.
                    if (obj.kind == 19) {
                        drawOffsetY = 9;
                        dropCount = 0;
                    }
                    Effect.setPosition(obj.effect, obj.posX >> 16, (obj.posY >> 16) + drawOffsetY);
                    if (obj.subCount == dropCount && obj.target != null) {
                        dropBunch(index, false);
                    }
                }
                else if (obj.kind == 18) {
                    // Moves at twice its stored velocity, computed before the drag and wall
                    // bounces below.
                    int moveX = obj.velX << 1;
                    int moveY = obj.velY << 1;
                    if (obj.velX != 0 || obj.velY != 0) {
                        final int dragX = -obj.dirX * 80;
                        final int dragY = -obj.dirY * 80;
                        final int newVelX = obj.velX + dragX * frameDelta / 1000;
                        final int newVelY = obj.velY + dragY * frameDelta / 1000;
                        if (obj.velX != 0 && (newVelX ^ obj.velX) >= 0) {
                            obj.velX = newVelX;
                        }
                        else {
                            obj.velX = 0;
                        }
                        if (obj.velY != 0 && (newVelY ^ obj.velY) >= 0) {
                            obj.velY = newVelY;
                        }
                        else {
                            obj.velY = 0;
                        }
                    }
                    obj.posX += moveX * frameDelta / 1000;
                    obj.posY += moveY * frameDelta / 1000;
                    if (obj.posX + obj.maxOffX > Unit.maxX && obj.velX > 0) {
                        obj.velX = -obj.velX;
                        obj.dirX = -obj.dirX;
                    }
                    if (obj.posX + obj.minOffX < Unit.minX && obj.velX < 0) {
                        obj.velX = -obj.velX;
                        obj.dirX = -obj.dirX;
                    }
                    if (obj.posY + obj.minOffY < topY << 16 && obj.velY < 0) {
                        obj.velY = -obj.velY;
                        obj.dirY = -obj.dirY;
                    }
                    Effect.setPosition(obj.effect, obj.posX >> 16, obj.posY >> 16);
                    final LevelObject bomb = obj;
                    // While dying, the countdown ends in damageNearby at radius 42 around the
                    // position, reaction 14 on the target and a drop of the target's bunch.
                    if (obj.dying) {
                        bomb.lifeLeft -= frameDelta;
                        if (bomb.lifeLeft < 0) {
                            damageNearby(bomb.posX, bomb.posY, 42);
                            Unit.showReaction(bomb.target, 14);
                            dropBunch(bomb.target.bunchIndex, false);
                        }
                    }
                    else if (bomb.lifeLeft > 0) {
                        bomb.lifeLeft -= frameDelta;
                        if (bomb.lifeLeft <= 0) {
                            bomb.lifeLeft = 0;
                            Effect.setAnimation(bomb.effect, 58, 20);
                        }
                    }
                }
                // Every alive object, whatever its kind, has its phase wrapped and its cosine and
                // sine cached for later projections.
                obj.phase = (obj.phase + 92160) % 92160;
                int degrees = obj.phase / 360;
                obj.cosA = fixedSin(quarterTurn - degrees);
                obj.sinA = fixedSin(obj.phase / 360);
            }
            // Runs for dead slots too: any empty slot except kind 25 calls dropBunch with true on
            // every frame.
            if (obj.subCount == 0 && obj.kind != 25) {
                dropBunch(index, true);
            }
            // Snapshots for the next frame's countDelta and state-change test.
            obj.prevSubCount = obj.subCount;
            obj.prevState = obj.state;
        }
    }

    /**
     * Caps spin at ±180 << 8 (46080) either way.
     */
    private static void clampAngularSpeed(LevelObject obj) {
        final int limit = 180 << 8;
        if (obj.spin > limit) {
            obj.spin = limit;
            return;
        }
        if (obj.spin < -limit) {
            obj.spin = -limit;
        }
    }

    // Tests whether turning the object by the given phase step pushes it further out of the horizontal bounds.
    private static boolean wouldLeaveBounds(final int n, final int step) {
        final LevelObject g;
        final LevelObject g2 = g = units[n];
        // Overhang past each side bound before the trial rotation; it is zero when inside.
        final int overLeft = Math.max(0, Unit.minX - (g.posX + g.minOffX));
        final int overRight = Math.max(0, g.posX + g.maxOffX - Unit.maxX);
        int newPhase = g2.phase + step;
        final int cosA = g2.cosA;
        final int sinA = g2.sinA;
        final int degrees = (newPhase + 92160) % 92160 / 360;
        // The trial angle's cosine and sine are written in for the projection loop, then the saved
        // values are restored.
        g2.cosA = fixedSin(quarterTurn - degrees);
        g2.sinA = fixedSin(degrees);
        // The extents restart at 0, so the box always contains the origin. They stay rebuilt for
        // the trial angle afterwards, even when the turn is rejected.
        g2.minOffX = 0;
        g2.minOffY = 0;
        g2.maxOffX = 0;
        g2.maxOffY = 0;
        for (int k = g2.subCount - 1; k >= 0; --k) {
            final Unit unit = g2.subUnits[k];
            Unit.projectIsometric(n, unit.mapX, unit.mapY, false, true);
            final int projX = Unit.scratchX;
            final int projY = Unit.scratchY;
            if (projX < g2.minOffX) {
                g2.minOffX = projX;
            }
            else if (projX > g2.maxOffX) {
                g2.maxOffX = projX;
            }
            if (projY < g2.minOffY) {
                g2.minOffY = projY;
            }
            else if (projY > g2.maxOffY) {
                g2.maxOffY = projY;
            }
        }
        g2.cosA = cosA;
        g2.sinA = sinA;
        final int newOverLeft = Math.max(0, Unit.minX - (g.posX + g.minOffX));
        final int newOverRight = Math.max(0, g.posX + g.maxOffX - Unit.maxX);
        // True only if the overhang grows on some side, so an object that is already out can still
        // turn as long as it gets no worse.
        return newOverLeft > overLeft || newOverRight > overRight;
    }

    private static void applySteering(int n) {
        LevelObject g;
        // Steering is skipped for a hit object, but hitFlag is still cleared at the end.
        if (!(g = units[n]).hitFlag) {
            int sum = 0;
            for (int k = 0; k < g.subCount; ++k) {
                sum += g.subUnits[k].posX - g.posX;
            }
            // Mean horizontal offset of the sub-units from the object, shifted right by 8.
            // subCount must be above zero here.
            int offset = (sum / g.subCount) >> 8;
            int spin = g.spin;
            // Dead zone: a small offset with slow spin is treated as zero, so the object settles
            // instead of jittering.
            if (Math.abs(offset) < unitScale) {
                if (Math.abs(spin) < unitScale >> 2) {
                    offset = 0;
                }
            }
            // Spin gains 10% of the offset, shifted left by 4 and scaled by frameDelta. It then
            // decays 7% per 100 units and is capped at ±4 << 16.
            spin += (offset * 10 / 100 << 4) * frameDelta / 1000;
            g.timer += frameDelta;
            while (g.timer > 100) {
                spin = spin * 93 / 100;
                g.timer -= 100;
            }
            if (spin > 262144) {
                spin = 262144;
            }
            else if (spin < -262144) {
                spin = -262144;
            }
            g.spin = spin;
            // The whole spin value, not this frame's scaled step, is passed to the bounds test.
            if (wouldLeaveBounds(n, g.spin)) {
                g.spin = 0;
            }
            g.phase += (g.spin << 4) * frameDelta / 1000;
        }
        g.hitFlag = false;
    }

    public static final void addBubbleToBunch(final Unit unit, final Unit unit2, final int n) {
        // A unit with a negative bunchIndex belongs to no bunch, and nothing is added.
        if (unit2.bunchIndex < 0) {
            final String s = "Cannot add bubble to bunch.";
            return;
        }
        // The new bubble goes in the neighbouring cell of unit2, in direction n, taken from
        // offsetDX and offsetDY.
        addBubble(unit, unit2.bunchIndex, unit2.mapX + Unit.offsetDX[n], unit2.mapY + Unit.offsetDY[n]);
    }
}
