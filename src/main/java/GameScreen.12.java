/**
 * Keeps a fixed pool of actors in static arrays and moves them each frame with fixed-point physics
 * chosen by each actor's type. initSprites2 must run before anything that reads entities[index].
 * setPosition and setSprite place and configure an actor, and updateSprites then advances every
 * active one from elapsedMillis and pushes the result to its Sprite. Positions are 16.16 fixed
 * point, since they are shifted right by 16 before reaching Sprite.setPosition. Angles wrap into
 * [0, 92160), and each actor's cosAngle and sinAngle cache the trig of its current angle;
 * collidesWithBounds and Sprite2.projectToScreen read that cache.
 */
public final class GameScreen extends BaseCanvas {
  private static boolean debugOverlay = false;
  private static String[] labels;
  private static boolean loaded;
  private static boolean enabled;
  private static byte[] tileData;
  private static byte[] levelData;
  private static int[] baseX;
  private static int[] baseY;
  private static String debugText;
  private static boolean altColor;
  private static byte[] imageData;
  private static byte[] bubbleData;
  private static boolean[] keyStates;
  static int frameCounter;
  public static int gameMode2;
  private static int[] thresholds;
  private static byte[] buffer;
  private static short[] bonusTable;
  private static byte[] angleTable2;
  private static short[] boardLeft;
  private static int gravity;
  public static int screenId;
  static short[] cellTypes;
  public static final int[] colorPalette2;
  private static byte[] fileBuffer;
  public static int baseY3;
  public static int cameraTargetZ;
  public static int cameraLookX;
  public static int cameraLookY;
  private static int exitPortal;
  private static int enemyCount;
  private static int bubbleCount;
  static Actor[] entities;
  private static Sprite[] bubbleImages;
  private static Sprite[] backupTiles;
  public static Sequence[] sprites;

  // Direction of the vector (dx, dy) on a 1024-step circle, read from the lookup table.
  public static final int angle(int dx, int dy) {
    // A horizontal vector maps straight to one of two fixed directions, so the table is never
    // read. For example, (5, 0) gives 256 and (-5, 0) gives 768.
    if (dy == 0) {
      return dx >= 0 ? 256 : 768;
    } else if (dy > 0) {
      // Each octant divides the smaller magnitude by the larger and scales it to 0..255 before the
      // table lookup. For example, (3, 6) reads sineAt(127).
      if (dx >= 0) {
        if (dy >= dx) {
          return sineAt(dx * 255 / dy);
        }
        if (dx == 0) {
          (new Throwable("")).printStackTrace();
        }
        return 256 - sineAt(dy * 255 / dx);
      } else if (dy >= -dx) {
        return 1024 - sineAt(-dx * 255 / dy);
      } else {
        return 768 + sineAt(dy * 255 / -dx);
      }
    } else {
      // Negative dy is mirrored to positive, so the octants below the axis reuse the same ratios
      // with flipped offsets. For example, (3, -6) returns 512 - sineAt(127).
      dy = -dy;
      if (dx >= 0) {
        if (dy >= dx) {
          return 512 - sineAt(dx * 255 / dy);
        }
        if (dx == 0) {
          (new Throwable("")).printStackTrace();
        }
        return 256 + sineAt(dy * 255 / dx);
      } else if (dy >= -dx) {
        return 512 + sineAt(-dx * 255 / dy);
      } else {
        if (-dx == 0) {
          (new Throwable("")).printStackTrace();
        }
        return 768 - sineAt(dy * 255 / -dx);
      }
    }
  }

  /**
   * Clamps the index to the table, so a ratio that falls outside it reads the first or last entry
   * instead of throwing. The byte is sign-extended to int.
   */
  private static int sineAt(int index) {
    if (index < 0) {
      index = 0;
    } else if (index > fileBuffer.length - 1) {
      index = fileBuffer.length - 1;
    }

    return fileBuffer[index];
  }

  /**
   * Fills only the empty slots among the first enemyCount entries, so existing actors and their
   * unit arrays are reused. The 301 unit slots match the length that clearSpriteState clears.
   */
  public static final void initSprites2() {
    for (int index = 0; index < enemyCount; index++) {
      if (entities[index] == null) {
        entities[index] = new Actor();
        entities[index].units = new Sprite2[301];
      }
    }

    // A reset follows even for newly created actors, so every actor starts from the same cleared
    // field values.
    resetSprites();
  }

  /**
   * Releases every actor with instant set, so no fading sprite is kept in bubbleImages. Then it
   * drops the three backup tiles and the shared bubble total.
   */
  public static final void resetSprites() {
    for (int index = 0; index < enemyCount; index++) {
      releaseSprite(index, true);
      bubbleImages[index] = null;
    }

    for (int i = 0; i < 3; i++) {
      backupTiles[i] = null;
    }

    bubbleCount = 0;
  }

  /**
   * Leaves the Actor object in its slot and puts its fields back to defaults, so initSprites2 can
   * reuse it later.
   */
  private static void releaseSprite(int index, boolean instant) {
    Actor actor = entities[index];
    // Runs first so that the actor's unitCount is subtracted from bubbleCount before the units are
    // dropped.
    clearSpriteState(index);
    if (actor != null) {
      // Type 19 on screen 9 adds to gravity and plays sound 41 on every release, including
      // releases made by resetSprites.
      if (actor.type == 19 && screenId == 9) {
        gravity++;
        playSound(41, 1, false, false);
      }

      if (actor.active) {
        // When released gradually, an active type-0 actor keeps its sprite, switched to mode 5
        // with its sub-sprites and stored in bubbleImages, instead of releasing it. Other active
        // types release their sprite at once.
        if (actor.type == 0) {
          if (!instant) {
            Sprite.setMode(actor.sprite, 5, 10);
            bubbleImages[index] = actor.sprite;

            for (int i = 0; i < actor.subCount; i++) {
              Sprite.setMode(actor.subSprites[i], 5, 10);
            }
          }
        } else {
          Sprite.releaseSprite(actor.sprite);
        }
      }

      actor.tickAccum = 0;
      actor.moveFlag = 0;
      actor.type = 0;
      actor.target = -1;
      actor.active = false;
      actor.scale = 0;
      actor.prevCount = 0;
      actor.x = 0;
      actor.y = 0;
      actor.prevX = 0;
      actor.prevY = 0;
      actor.lastHitX = 0;
      actor.dirX = 0;
      actor.dirY = 0;
      actor.velX = 0;
      actor.velY = 0;
      actor.skipFrame = false;
      actor.animIndex = 0;
      actor.sprite = null;
      actor.offsets = null;
      actor.subSprites = null;
      actor.shadowSprite = null;
      actor.lastDir = -1;
      actor.prevFrame = 0;
      actor.pendingAnim = false;
      actor.angle = 0;
      actor.cosAngle = 0;
      // After the reset, angle is 0 with cosAngle 0 and sinAngle TRIG_SCALE.
      actor.sinAngle = TRIG_SCALE;
      actor.spin = 0;
      actor.extra = 0;
      actor.subCount = 0;
      actor.subOffsets = null;
      actor.needsPull = false;
      actor.radius = 0;
      actor.phase = 0;
      actor.counter = 0;
      actor.resetFlag = false;
      actor.floorY = 0;
    }
  }

  /**
   * Keeps bubbleCount equal to the sum of unitCount over all actors by subtracting this actor's
   * count before it is zeroed.
   */
  private static void clearSpriteState(int index) {
    Actor actor;
    if ((actor = entities[index]) != null) {
      bubbleCount -= actor.unitCount;

      for (int i = 0; i < 301; i++) {
        actor.units[i] = null;
      }

      actor.unitCount = 0;
      actor.leadUnit = null;
      actor.stackA = 0;
      actor.stackB = 0;
      actor.frameIndex = 0;
      actor.leftExtent = 0;
      actor.rightExtent = 0;
      actor.topExtent = 0;
      actor.bottomExtent = 0;
    }
  }

  /**
   * Sets both the current and the target position, so the spring steps in updateSprites start with
   * no pull.
   */
  public static final void setPosition(int index, int x, int y) {
    Actor actor;
    (actor = entities[index]).x = x;
    actor.y = y;
    actor.prevX = actor.x;
    actor.prevY = actor.y;
  }

  /**
   * Despite the name, this stores floorY, and updateSprites keeps the type-0 target prevY at least
   * 524288 (8 pixels) past it.
   */
  public static final void setSpriteWidth(int index, int floorY) {
    entities[index].floorY = floorY;
  }

  /**
   * The actor must already exist in entities[index]. For type 16, entities[target] must already
   * hold the orbit centre.
   */
  public static final void setSprite(
      int index, int type, int target, int param1, int param2, int param3, int mode) {
    Actor actor;
    (actor = entities[index]).type = type;
    actor.target = target;
    actor.param1 = param1;
    actor.param2 = param2;
    actor.param3 = param3;
    actor.mode2 = mode;
    if (actor.type == 16) {
      // Orbiting actor: remember the centre, the distance to it and the starting phase.
      Actor center = entities[actor.target];
      // Radius and phase are taken only while radius is still 0, so calling setSprite again keeps
      // the current orbit. The radius is measured between whole-pixel positions.
      if (actor.radius == 0) {
        actor.originX = center.x;
        actor.originY = center.y;
        actor.radius = sqrtFixed(distanceSquared(center.x >> 16, center.y >> 16, actor.x >> 16, actor.y >> 16));
        actor.phase = toFixed(
            fixedToDegrees(atan2Angle(actor.x - center.x >> 16, actor.y - center.y >> 16))
        );
      }
    }
  }

  public static final void updateSprites() {
    // The whole update is skipped while the timer runs, so neither positions nor prevCount and
    // prevFrame move.
    if (isTimerRunning()) {
      return;
    }

    for (int index = 0; index < enemyCount; index++) {
      Actor actor;
      if ((actor = entities[index]).active) {
        if (actor.type == 0) {
          // Type-0 actors stand still in game modes 2, 3, 10 and 11.
          if (gameMode2 != 2 && gameMode2 != 3 && gameMode2 != 10 && gameMode2 != 11) {
            // Rise and sink steps depend on the band the actor is in.
            int riseStep;
            int nudgeAmount;
            int bottom;
            // The if chains assume cameraTargetZ < cameraLookX < cameraLookY. The first band a
            // point falls in picks the steps, with larger rise steps in the upper bands and larger
            // sink steps in the lower ones.
            if ((bottom = actor.bottomExtent + actor.y + 262144) < cameraTargetZ) {
              riseStep = 327680;
              nudgeAmount = 1966080;
            } else if (bottom < cameraLookX) {
              riseStep = 262144;
              nudgeAmount = 1310720;
            } else if (bottom < cameraLookY) {
              riseStep = 196608;
              nudgeAmount = 983040;
            } else {
              riseStep = 131072;
              nudgeAmount = 327680;
            }

            int sinkStep;
            int top;
            if ((top = actor.y - 262144) < cameraTargetZ) {
              sinkStep = 131072;
            } else if (top < cameraLookX) {
              sinkStep = 131072;
            } else if (top < cameraLookY) {
              sinkStep = 196608;
            } else {
              sinkStep = 262144;
            }

            // The target Y moves once per unit added or removed since the last frame. For example,
            // 3 units growing to 5 in the first band add 2 * 327680 to prevY, while losing one
            // unit subtracts one sinkStep.
            int countDelta = actor.unitCount - actor.prevCount;
            actor.prevY += countDelta * (countDelta > 0 ? riseStep : sinkStep);

            int mode = -1;
            int animIndex = -1;
            int action = -1;
            short frame = actor.frameIndex;
            // Runs only when frameIndex changed. A multiple of thresholds[0] starts the pending
            // animation, and otherwise animIndex counts down to the next multiple. With a period
            // of 5, frame 9 gives 3, frame 8 gives 2, frame 7 gives 1 and frame 6 gives 0.
            if (actor.frameIndex != actor.prevFrame) {
              int period = thresholds[0];
              if (frame % period == 0) {
                actor.pendingAnim = true;
              } else if (actor.sprite != null) {
                animIndex = 0;
                if ((frame + 1) % period == 0) {
                  animIndex = 3;
                } else if ((frame + 2) % period == 0) {
                  animIndex = 2;
                } else if ((frame + 3) % period == 0) {
                  animIndex = 1;
                }

                actor.animIndex = animIndex;
                if (Sprite.getAnimPos(actor.sprite) != animIndex) {
                  action = 30;
                }
              }
            }

            // A pending animation nudges the lane by the band's amount, switches to mode 4 and
            // forces the target to 0, overriding the countdown above.
            if (actor.pendingAnim) {
              nudgeLane(index, 0, nudgeAmount);
              mode = 4;
              actor.animIndex = 0;
              animIndex = actor.animIndex;
              actor.pendingAnim = false;
            }

            // Mode, action and target are applied in this order to the main sprite and to every
            // sub-sprite, so they stay in step.
            if (mode != -1) {
              Sprite.setMode(actor.sprite, mode, 30);

              for (int i = 0; i < actor.subCount; i++) {
                Sprite.setMode(actor.subSprites[i], mode, 30);
              }
            }

            if (action != -1) {
              Sprite.setAction(actor.sprite, action);

              for (int i = 0; i < actor.subCount; i++) {
                Sprite.setAction(actor.subSprites[i], action);
              }
            }

            if (animIndex != -1) {
              Sprite.setTarget(actor.sprite, animIndex);

              for (int i = 0; i < actor.subCount; i++) {
                Sprite.setTarget(actor.subSprites[i], animIndex);
              }
            }

            if (actor.prevY - 524288 < actor.floorY) {
              actor.prevY += actor.floorY - actor.prevY + 524288;
            }

            // Spring towards the target position, then damp.
            int velX = actor.velX << 1;
            int velY = actor.velY << 1;
            // Acceleration is 5% of the distance to the target, scaled by 16/1000 per millisecond.
            // For example, an offset of 100000 gives 5000, then 80000, then 80, which over 20 ms
            // is 1600.
            int newVelX = velX + ((actor.prevX - actor.x) * 5 / 100 << 4) / 1000 * elapsedMillis;
            int newVelY = velY + ((actor.prevY - actor.y) * 5 / 100 << 4) / 1000 * elapsedMillis;

            // Damping is applied once per whole 100 ms and the remainder carries over in
            // tickAccum, so short frames still damp at the same rate overall. Y keeps 87% per step
            // and X keeps 74%.
            for (actor.tickAccum += elapsedMillis; actor.tickAccum > 100; actor.tickAccum -= 100) {
              newVelY = newVelY * 87 / 100;
              newVelX = newVelX * 74 / 100;
            }

            // Each axis is capped at ±32768 before being stored, so a long frame cannot produce a
            // huge jump.
            if (newVelX > 32768) {
              newVelX = 32768;
            } else if (newVelX < -32768) {
              newVelX = -32768;
            }

            if (newVelY > 32768) {
              newVelY = 32768;
            } else if (newVelY < -32768) {
              newVelY = -32768;
            }

            actor.velX = newVelX;
            actor.velY = newVelY;
            actor.x += (newVelX << 4) * elapsedMillis / 1000;
            actor.y += (newVelY << 4) * elapsedMillis / 1000;
            // Above the top of sprites[60], the actor and its target both move down 262144
            // together, so the spring offset does not change.
            if (actor.y >> 16 < sprites[60].frameAt(0)) {
              actor.y += 262144;
              actor.prevY += 262144;
            }

            // The actor is clamped inside the bounds. The target is pulled in only when it lies
            // further out, so the spring does not keep pushing against the wall.
            if (actor.x + actor.rightExtent > Sprite2.boundRight) {
              actor.x = Sprite2.boundRight - actor.rightExtent;
              if (actor.prevX > actor.x) {
                actor.prevX = Sprite2.boundRight - actor.rightExtent;
              }
            }

            if (actor.x + actor.leftExtent < Sprite2.boundLeft) {
              actor.x = Sprite2.boundLeft - actor.leftExtent;
              if (actor.prevX < actor.x) {
                actor.prevX = Sprite2.boundLeft - actor.leftExtent;
              }
            }

            Sprite.setPosition(actor.sprite, actor.x >> 16, actor.y >> 16);
            if (actor.subCount > 0) {
              // Sub-sprites sit 8 pixels (524288) apart per offset unit, at the actor's own Y.
              for (int i = 0; i < actor.subCount; i++) {
                Sprite.setPosition(
                    actor.subSprites[i], actor.x + actor.subOffsets[i] * 524288 >> 16, actor.y >> 16);
              }
            } else if (actor.needsPull) {
              slowDown(index);
            }
          }
        } else if (actor.type == 1) {
          // Balance pair: the two actors share a midpoint and are offset by their unit counts.
          Actor partner = entities[actor.target];
          // Only the lower-indexed actor of a pair sets both targets, so the shared midpoint is
          // worked out once per frame.
          int middle = actor.y + partner.y >> 1;
          if (actor.target > index) {
            // With units on both sides, each difference of one unit spreads them 393216 apart. For
            // example, 3 units against 1 gives 786432 (12 pixels) above and below the midpoint. If
            // one side is empty the spread is ±middle, and if both are empty it is zero.
            int spread = actor.unitCount != 0 && partner.unitCount != 0
                ? (actor.unitCount - partner.unitCount) * 393216
                : actor.unitCount == 0 && partner.unitCount == 0 ? 0 : actor.unitCount == 0 ? -middle : middle;
            // The spread is limited so that neither target goes past exitPortal.
            if (middle + spread < exitPortal) {
              spread = exitPortal - middle;
            } else if (middle - spread < exitPortal) {
              spread = middle - exitPortal;
            }

            actor.prevY = middle + spread;
            partner.prevY = middle - spread;
          }

          int speed = actor.velY + ((actor.prevY - actor.y) * 5 / 100 << 4) / 1000 * elapsedMillis;

          for (actor.tickAccum += elapsedMillis; actor.tickAccum > 100; actor.tickAccum -= 100) {
            speed = speed * 87 / 100;
          }

          if (speed > 262144) {
            speed = 262144;
          } else if (speed < -262144) {
            speed = -262144;
          }

          actor.velY = speed;
          actor.y += (speed << 4) / 1000 * elapsedMillis;
          // When an actor reaches exitPortal, both actors stop. The partner is mirrored to the
          // same distance on the other side of the midpoint.
          if (actor.y < exitPortal) {
            actor.y = exitPortal;
            actor.prevY = actor.y;
            actor.velY = 0;
            partner.y = (middle << 1) - exitPortal;
            partner.prevY = partner.y;
            partner.velY = 0;
          }

          Sprite.setPosition(actor.sprite, actor.x >> 16, (actor.y >> 16) - 4);
        } else if (actor.type == 4) {
          // Leaving the horizontal bounds marks the unit ready through setUnitReady.
          if (actor.x + actor.rightExtent > Sprite2.boundRight
              || actor.x + actor.leftExtent < Sprite2.boundLeft) {
            setUnitReady(actor);
          }

          if (actor.skipFrame) {
            advanceUnit(actor);
          } else {
            actor.moveFlag = 0;
            if (actor.sprite != null) {
              Sprite.setPosition(actor.sprite, actor.x >> 16, actor.y >> 16);
            }
          }

          if (!actor.skipFrame) {
            // param3 is the time in milliseconds for a full 92160 turn, so it must not be zero.
            // For example, param3 2000 over 50 ms adds 2304.
            actor.angle += 92160 * elapsedMillis / actor.param3;
          }

          // skipFrame lasts only one frame and is cleared here whichever branch ran.
          actor.skipFrame = false;
          if (actor.unitCount == 1 && actor.leadUnit != null) {
            shiftLane(index, false);
          }
        } else if (actor.type == 16) {
          if (actor.x + actor.rightExtent > Sprite2.boundRight
              || actor.x + actor.leftExtent < Sprite2.boundLeft) {
            setUnitReady(actor);
          }

          if (actor.skipFrame) {
            advanceUnit(actor);
          } else {
            int elapsed = elapsedMillis;
            actor.moveFlag = 0;
            // mode2 0 or 2 turns forwards and 1 turns backwards. Any other value leaves phase and
            // angle unchanged.
            if (actor.mode2 == 2 || actor.mode2 == 0) {
              actor.phase += (elapsed * 92160) / actor.param3;
              actor.angle += (elapsed * 92160) / actor.param3;
            } else if (actor.mode2 == 1) {
              actor.phase -= (elapsed * 92160) / actor.param3;
              actor.angle -= (elapsed * 92160) / actor.param3;
            }

            // Adding 92160 before the remainder keeps a phase that went negative inside the range,
            // provided one step never exceeds a full turn.
            actor.phase = (actor.phase + 92160) % 92160;
            actor.angle = (actor.angle + 92160) % 92160;
            // The position is rebuilt from the stored centre, radius and phase each frame, not
            // moved incrementally, so rounding errors do not build up.
            actor.x = offsetX(actor.originX >> 16, actor.radius, actor.phase) << 16;
            actor.y = offsetY(actor.originY >> 16, actor.radius, actor.phase) << 16;
            Sprite.setPosition(actor.sprite, actor.x >> 16, actor.y >> 16);
          }

          actor.skipFrame = false;
        } else if (actor.type == 15) {
          if (actor.skipFrame) {
            advanceUnit(actor);
          } else {
            actor.moveFlag = 0;
          }

          actor.skipFrame = false;
        } else if (actor.type == 8) {
          // spin is in angle units per second. If the turn would push the actor further outside
          // the bounds, spin is dropped and the angle stays as it is.
          int step = (actor.spin * elapsedMillis) / 1000;
          if (collidesWithBounds(index, step)) {
            actor.spin = 0;
          } else {
            actor.angle += step;
          }

          // Spin keeps 95% per 100 ms.
          for (actor.tickAccum += elapsedMillis; actor.tickAccum > 100; actor.tickAccum -= 100) {
            actor.spin = actor.spin * 95 / 100;
          }

          if (actor.unitCount == 1) {
            shiftLane(index, false);
          }
        } else if (actor.type == 6) {
          if (actor.unitCount > 0) {
            slowDown(index);
          }
        } else if (actor.type == 9) {
          // Pendulum swinging back towards angle zero.
          for (actor.tickAccum += elapsedMillis; actor.tickAccum > 100; actor.tickAccum -= 100) {
            // An angle near 0 with spin under toFixed(1) snaps to rest so the swing does not drift
            // forever.
            if (fromFixed(actor.angle) == 0 && absInt(actor.spin) < toFixed(1)) {
              actor.angle = 0;
              actor.spin = 0;
            }

            // The restoring push is half the angle, taken towards the nearer way back to zero,
            // with 97% kept each step.
            if (actor.angle < toFixed(180)) {
              actor.spin = (actor.spin - (actor.angle >> 1)) * 97 / 100;
            } else {
              actor.spin = (actor.spin + ((92160 - actor.angle) >> 1)) * 97 / 100;
            }
          }

          int step = (actor.spin * elapsedMillis) / 1000;
          actor.angle += step;
          int degrees = actor.angle / 360;
          int dx = -cos(degrees) * actor.scale;
          int dy = sin(degrees) * actor.scale;
          // The position hangs off the sprite's current pixel position by the scaled cosine and
          // sine. setPosition also sets the target, so no spring pull follows.
          setPosition(index, (actor.sprite.x << 16) + (dx << 8), (actor.sprite.y << 16) + (dy << 8));
        } else if (actor.type == 11) {
          stepLane(index);
        } else if (isSpecialKind(actor.type)) {
          int step = (actor.spin * elapsedMillis) / 1000;
          actor.angle += step;

          for (actor.tickAccum += elapsedMillis; actor.tickAccum > 100; actor.tickAccum -= 100) {
            // Spin keeps 60% per 100 ms.
            actor.spin = actor.spin * 60 / 100;
          }

          // The move uses the velocity from before this frame's deceleration, doubled.
          int moveX = actor.velX << 1;
          int moveY = actor.velY << 1;
          // Deceleration acts against the stored direction at 200 per second. Each axis stops at
          // zero once slowing would reverse its sign.
          if (actor.velX != 0 || actor.velY != 0) {
            int accelX = -actor.dirX * 200;
            int accelY = -actor.dirY * 200;
            int nextVelX = actor.velX + ((accelX * elapsedMillis) / 1000);
            int nextVelY = actor.velY + ((accelY * elapsedMillis) / 1000);
            if (actor.velX != 0 && sameSign(nextVelX, actor.velX)) {
              actor.velX = nextVelX;
            } else {
              actor.velX = 0;
            }

            if (actor.velY != 0 && sameSign(nextVelY, actor.velY)) {
              actor.velY = nextVelY;
            } else {
              actor.velY = 0;
            }
          }

          actor.x += (moveX * elapsedMillis) / 1000;
          actor.y += (moveY * elapsedMillis) / 1000;
          // At the right edge the actor is clamped and its X velocity and direction flip. At the
          // left edge it flips only while still moving left.
          if (actor.x + actor.rightExtent > Sprite2.boundRight) {
            actor.x = Sprite2.boundRight - actor.rightExtent;
            if (actor.velX > 0) {
              actor.velX = -actor.velX;
              actor.dirX = -actor.dirX;
            }
          }

          if (actor.x + actor.leftExtent < Sprite2.boundLeft && actor.velX < 0) {
            actor.x = Sprite2.boundLeft - actor.leftExtent;
            actor.velX = -actor.velX;
            actor.dirX = -actor.dirX;
          }

          if (actor.y >> 16 < sprites[60].frameAt(0)) {
            actor.y += 262144;
            actor.prevY += 262144;
          }

          // Only the top edge at baseY3 bounces. Nothing limits downward motion here.
          if (actor.y + actor.topExtent < baseY3 << 16 && actor.velY < 0) {
            actor.velY = -actor.velY;
            actor.dirY = -actor.dirY;
          }

          Sprite.setPosition(actor.sprite, actor.x >> 16, actor.y >> 16);
          if (actor.unitCount == 1 && actor.leadUnit != null) {
            shiftLane(index, false);
          }
        } else if (actor.type == 18) {
          // Moves the same way as the branch above, but edges only reverse velocity without
          // clamping the position, and the angle is not turned.
          int moveX = actor.velX << 1;
          int moveY = actor.velY << 1;
          if (actor.velX != 0 || actor.velY != 0) {
            int accelX = -actor.dirX * 200;
            int accelY = -actor.dirY * 200;
            int nextVelX = actor.velX + ((accelX * elapsedMillis) / 1000);
            int nextVelY = actor.velY + ((accelY * elapsedMillis) / 1000);
            if (actor.velX != 0 && sameSign(nextVelX, actor.velX)) {
              actor.velX = nextVelX;
            } else {
              actor.velX = 0;
            }

            if (actor.velY != 0 && sameSign(nextVelY, actor.velY)) {
              actor.velY = nextVelY;
            } else {
              actor.velY = 0;
            }
          }

          actor.x += (moveX * elapsedMillis) / 1000;
          actor.y += (moveY * elapsedMillis) / 1000;
          if (actor.x + actor.rightExtent > Sprite2.boundRight && actor.velX > 0) {
            actor.velX = -actor.velX;
            actor.dirX = -actor.dirX;
          }

          if (actor.x + actor.leftExtent < Sprite2.boundLeft && actor.velX < 0) {
            actor.velX = -actor.velX;
            actor.dirX = -actor.dirX;
          }

          if (actor.y + actor.topExtent < baseY3 << 16 && actor.velY < 0) {
            actor.velY = -actor.velY;
            actor.dirY = -actor.dirY;
          }

          Sprite.setPosition(actor.sprite, actor.x >> 16, actor.y >> 16);
          tickSpecial(actor);
        }

        // Every active actor has its angle wrapped and its trig cache refreshed, which
        // collidesWithBounds and projection read.
        actor.angle = (actor.angle + 92160) % 92160;
        actor.cosAngle = cos(actor.angle / 360);
        actor.sinAngle = sin(actor.angle / 360);
      }

      // Runs for inactive actors too, so an actor with no units always shifts its lane.
      if (actor.unitCount == 0) {
        shiftLane(index, true);
      }

      // Saved for the next frame, when the unit-count change and the frame change are measured
      // against them.
      actor.prevCount = actor.unitCount;
      actor.prevFrame = actor.frameIndex;
    }
  }

  /**
   * Limits spin to ±toFixed(180).
   */
  private static void clampAngle(Actor actor) {
    int limit = toFixed(180);
    if (actor.spin > limit) {
      actor.spin = limit;
      return;
    }
    if (actor.spin < -limit) {
      actor.spin = -limit;
    }
  }

  // Tells whether turning the actor by the given step would push it further out of the bounds.
  private static boolean collidesWithBounds(int index, int spinStep) {
    Actor actor = entities[index];
    // entities[index] is the same object as actor, so rotated and actor share fields.
    int overLeft = maxInt(0, Sprite2.boundLeft - (actor.x + actor.leftExtent));
    int overRight = maxInt(0, actor.x + actor.rightExtent - Sprite2.boundRight);
    int newAngle = actor.angle + spinStep;
    Actor rotated;
    // The trial angle's trig is set only while the extents are rebuilt. Afterwards cosAngle and
    // sinAngle are restored, but the extents stay at the values for the trial angle.
    int savedCos = (rotated = entities[index]).cosAngle;
    int savedSin = rotated.sinAngle;
    int wrapped = (newAngle + 92160) % 92160;
    rotated.cosAngle = cos(wrapped / 360);
    rotated.sinAngle = sin(wrapped / 360);
    // Extents start at zero, so the box always includes the actor's own origin. That is why one
    // else-if can test both sides.
    rotated.leftExtent = 0;
    rotated.topExtent = 0;
    rotated.rightExtent = 0;
    rotated.bottomExtent = 0;

    for (int i = rotated.unitCount - 1; i >= 0; i--) {
      Sprite2 unit = rotated.units[i];
      Sprite2.projectToScreen(index, unit.anchorX, unit.anchorY, false);
      int unitX = Sprite2.screenX;
      int unitY = Sprite2.screenY;
      if (unitX < rotated.leftExtent) {
        rotated.leftExtent = unitX;
      } else if (unitX > rotated.rightExtent) {
        rotated.rightExtent = unitX;
      }

      if (unitY < rotated.topExtent) {
        rotated.topExtent = unitY;
      } else if (unitY > rotated.bottomExtent) {
        rotated.bottomExtent = unitY;
      }
    }

    rotated.cosAngle = savedCos;
    rotated.sinAngle = savedSin;
    int newOverLeft = maxInt(0, Sprite2.boundLeft - (actor.x + actor.leftExtent));
    int newOverRight = maxInt(0, actor.x + actor.rightExtent - Sprite2.boundRight);
    // The result is true only when an overhang grows. A turn that keeps or reduces an existing
    // overhang is allowed.
    return newOverLeft > overLeft || newOverRight > overRight;
  }

  // Tilts the actor towards the side its units lean to.
  private static void slowDown(int index) {
    Actor actor;
    if (!(actor = entities[index]).skipFrame) {
      int offsetSum = 0;

      // The units' average horizontal offset from the actor sets the pull, so unitCount must be
      // above zero.
      for (int i = 0; i < actor.unitCount; i++) {
        offsetSum += actor.units[i].posX - actor.x;
      }

      int pull = offsetSum / actor.unitCount >> 8;
      int spin = actor.spin;
      // Below TRIG_SCALE of pull, with spin under a quarter of it, the pull is dropped so that a
      // small imbalance does not start the actor turning from rest.
      if (absInt(pull) < TRIG_SCALE && absInt(spin) < TRIG_SCALE >> 2) {
        pull = 0;
      }

      int newSpin = spin + (pull * 5 / 100 << 4) * elapsedMillis / 1000;

      for (actor.tickAccum += elapsedMillis; actor.tickAccum > 100; actor.tickAccum -= 100) {
        // Spin keeps 93% per 100 ms and is then capped at ±262144.
        newSpin = newSpin * 93 / 100;
      }

      if (newSpin > 262144) {
        newSpin = 262144;
      } else if (newSpin < -262144) {
        newSpin = -262144;
      }

      actor.spin = newSpin;
      if (collidesWithBounds(index, actor.spin)) {
        actor.spin = 0;
      }

      actor.angle += (actor.spin << 4) * elapsedMillis / 1000;
    }

    // Cleared even when the frame was skipped, so a skip lasts one frame.
    actor.skipFrame = false;
  }
}
