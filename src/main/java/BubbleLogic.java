/**
 * Simulates and draws the bubble groups ("actors") of a bubble-shooter level, and runs the game's
 * launcher and carrier visitors, the results screen and the loading of level and layout data. Each
 * frame, updateActors moves every active actor according to its type. checkCollisions then
 * resolves contacts into hits, bounces, chain reactions and colour matches. Removal runs through
 * releaseActor, removeFromActor and popActorPieces, which keep pieceCount, the global pieceTotal
 * and the anchor and child-sprite flags in step. Positions and velocities are 16.16 fixed point (x
 * >> 16 gives pixels), and one full turn of spin is 92160 units (256 × 360). Every resource loader
 * shares the static readPos cursor, so each one resets readPos before it reads a record.
 */
public final class BubbleLogic extends Game {

   /**
    * Advances every active actor by one frame, branching on type. Whatever the type, spin is then
    * wrapped and cosA/sinA are cached. The bookkeeping after the active check runs for inactive
    * actors too: an actor with no pieces is released quietly, and prevPieceCount and prevKey are
    * latched. This lets the next call see how many pieces were gained or lost and whether key
    * changed.
    */
   public static final void updateActors() {
      // isHalted gates the whole step, so while it returns true nothing moves and no empty actor
      // is released by this method.
      if (isHalted()) {
         return;
      }

      for(int a = 0; a < actorCount; ++a) {
         Actor ln;
         if ((ln = actors[a]).active) {
            if (ln.type == 0) {
               // Type 0 groups follow the spring physics only outside modes 2, 3, 10 and 11. In
               // those modes they still get the spin refresh and the empty-group release at the
               // end of the loop.
               if (mode != 2 && mode != 3 && mode != 10 && mode != 11) {
                  int bottom;
                  int acc;
                  int fastAcc;
                  // Picks the step that targetY moves for each added piece from the zone that the
                  // group's bottom edge falls in. The bottom edge is maxY + y plus a 4-pixel
                  // margin (262144 = 4 << 16), and the smaller that value, the larger the step.
                  // fastAcc is the push passed to releaseLayer when the group pops. Example: a
                  // bottom below zoneLow gives acc 327680, which moves the target 5 pixels per new
                  // piece.
                  if ((bottom = ln.maxY + ln.y + 262144) < zoneLow) {
                     acc = 327680;
                     fastAcc = 1966080;
                  } else if (bottom < zoneMid) {
                     acc = 262144;
                     fastAcc = 1310720;
                  } else if (bottom < zoneHigh) {
                     acc = 196608;
                     fastAcc = 983040;
                  } else {
                     acc = 131072;
                     fastAcc = 327680;
                  }

                  int slow;
                  int slowAcc;
                  // slowAcc is used when pieces were lost, and its zone comes from y minus 4
                  // pixels. Here a larger y gives the larger step, the reverse of the acc table.
                  if ((slow = ln.y - 262144) < zoneLow) {
                     slowAcc = 131072;
                  } else if (slow < zoneMid) {
                     slowAcc = 131072;
                  } else if (slow < zoneHigh) {
                     slowAcc = 196608;
                  } else {
                     slowAcc = 262144;
                  }

                  // grown is the number of pieces gained since the last frame. A positive value
                  // adds grown × acc; a negative value adds grown × slowAcc, which moves the
                  // target the other way; zero changes nothing. Example: losing 3 pieces with y
                  // between zoneMid and zoneHigh adds -3 × 196608, which is 9 pixels.
                  int grown = ln.pieceCount - ln.prevPieceCount;
                  ln.targetY += grown * (grown > 0 ? acc : slowAcc);

                  int newAnim = -1;
                  int newSlot = -1;
                  int newOpacity = -1;
                  short key = ln.key;
                  // Reacts only on the frame in which key changes. A key that is a multiple of
                  // params[0] flags a pop. Otherwise slot counts how near the next multiple is: 1
                  // away gives slot 3, 2 gives 2, 3 gives 1, and further gives 0. Example: period
                  // 5 and key 9 gives slot 3. params[0] must be non-zero for the remainder.
                  if (ln.key != ln.prevKey) {
                     int period = params[0];
                     if (key % period == 0) {
                        ln.popPending = true;
                     } else if (ln.sprite != null) {
                        newSlot = 0;
                        if ((key + 1) % period == 0) {
                           newSlot = 3;
                        } else if ((key + 2) % period == 0) {
                           newSlot = 2;
                        } else if ((key + 3) % period == 0) {
                           newSlot = 1;
                        }

                        ln.slot = newSlot;
                        // Opacity 30 is applied only when the sprite's current frame differs from
                        // the new slot, so a key change that keeps the same slot leaves the
                        // opacity alone.
                        if (SpriteOps.getFrame(ln.sprite) != newSlot) {
                           newOpacity = 30;
                        }
                     }
                  }

                  // A pending pop (set here or by popPiece) pushes the group through releaseLayer
                  // with fastAcc, selects frame 4 and resets the slot to 0. The flag is cleared so
                  // the pop fires once.
                  if (ln.popPending) {
                     releaseLayer(a, 0, fastAcc);
                     newAnim = 4;
                     ln.slot = 0;
                     newSlot = ln.slot;
                     ln.popPending = false;
                  }

                  int i;
                  // The three sprite changes use -1 to mean no change. Each change is copied to
                  // every child sprite so the pieces stay in step with the main sprite.
                  if (newAnim != -1) {
                     SpriteOps.setFrame(ln.sprite, newAnim, 30);

                     for(i = 0; i < ln.childCount; ++i) {
                        SpriteOps.setFrame(ln.pieceSprites[i], newAnim, 30);
                     }
                  }

                  if (newOpacity != -1) {
                     SpriteOps.setOpacity(ln.sprite, newOpacity);

                     for(i = 0; i < ln.childCount; ++i) {
                        SpriteOps.setOpacity(ln.pieceSprites[i], newOpacity);
                     }
                  }

                  if (newSlot != -1) {
                     SpriteOps.setAnimation(ln.sprite, newSlot);

                     for(i = 0; i < ln.childCount; ++i) {
                        SpriteOps.setAnimation(ln.pieceSprites[i], newSlot);
                     }
                  }

                  // Keeps targetY at least 8 pixels (524288) past minBound. If targetY - 8 px
                  // falls below minBound, targetY is raised to exactly minBound + 8 px.
                  if (ln.targetY - 524288 < ln.minBound) {
                     ln.targetY += ln.minBound - ln.targetY + 524288;
                  }

                  // The spring starts from the stored velocity and adds 5% of the distance
                  // to the target, shifted left by 4, per 1000 ms of deltaTime. Example: 100 px of
                  // distance (6553600) gives 327680, then 5242880, then 5242 per ms, so a 16 ms
                  // frame adds 83872.
                  int velX = ln.vx;
                  int velY = ln.vy;
                  int newXVel = velX + ((ln.targetX - ln.x) * 5 / 100 << 4) / 1000 * Engine.deltaTime;
                  int newYVel = velY + ((ln.targetY - ln.y) * 5 / 100 << 4) / 1000 * Engine.deltaTime;
                  // Damping is applied once per whole 100 ms collected in timer, and the remainder
                  // carries to the next frame, so the decay rate does not depend on frame length.
                  // Each tick keeps 87% of the vertical speed and 74% of the horizontal speed.
                  for(ln.timer += Engine.deltaTime; ln.timer > 100; ln.timer -= 100) {
                     newYVel = newYVel * 87 / 100;
                     newXVel = newXVel * 74 / 100;
                  }

                  // Each axis speed is capped at ±32768 before it is stored.
                  if (newXVel > 32768) {
                     newXVel = 32768;
                  } else if (newXVel < -32768) {
                     newXVel = -32768;
                  }

                  if (newYVel > 32768) {
                     newYVel = 32768;
                  } else if (newYVel < -32768) {
                     newYVel = -32768;
                  }

                  ln.vx = newXVel;
                  ln.vy = newYVel;
                  // Position moves by the velocity shifted left by 4, scaled by deltaTime in ms.
                  ln.x += (newXVel << 4) * Engine.deltaTime / 1000;
                  ln.y += (newYVel << 4) * Engine.deltaTime / 1000;
                  // When y in pixels is above the width of frame 0 of sheet 60, the group and its
                  // target are pushed 4 px down. Repeated each frame, this walks the group back
                  // inside.
                  if (ln.y >> 16 < fonts[60].getWidth(0)) {
                     ln.y += 262144;
                     ln.targetY += 262144;
                  }

                  // Clamps the group's extent to the side edges. targetX is pulled in only when it
                  // points further out than the clamped x, so a target that is already inside is
                  // kept.
                  if (ln.x + ln.maxX > Bubble.rightEdge) {
                     ln.x = Bubble.rightEdge - ln.maxX;
                     if (ln.targetX > ln.x) {
                        ln.targetX = Bubble.rightEdge - ln.maxX;
                     }
                  }

                  if (ln.x + ln.minX < Bubble.leftEdge) {
                     ln.x = Bubble.leftEdge - ln.minX;
                     if (ln.targetX < ln.x) {
                        ln.targetX = Bubble.leftEdge - ln.minX;
                     }
                  }

                  // Child sprites sit at pieceOffsets columns 8 pixels (524288) apart, on the main
                  // sprite's row.
                  SpriteOps.setPosition(ln.sprite, ln.x >> 16, ln.y >> 16);
                  if (ln.childCount > 0) {
                     for(i = 0; i < ln.childCount; ++i) {
                        SpriteOps.setPosition(ln.pieceSprites[i], ln.x + ln.pieceOffsets[i] * 524288 >> 16, ln.y >> 16);
                     }
                  } else if (ln.hasChildren) {
                     updateSlide(a);
                  }
               }
            } else if (ln.type == 1) {
               // Type 1 is paired with actors[parent], and aimY is the midpoint of their two y
               // values. Only the member whose parent has a higher index sets new targets for
               // both, so each pair is balanced once per frame.
               Actor n2 = actors[ln.parent];
               int aimY = ln.y + n2.y >> 1;
               if (ln.parent > a) {
                  int spread;
                  // spread is 6 pixels (393216) per piece of difference. When only one side is
                  // empty, spread is ±aimY, which the floorY clamp below then cuts back. Example:
                  // 5 pieces against 3 gives 12 pixels, so this side's target is 12 px more than
                  // aimY and the parent's is 12 px less.
                  if (ln.pieceCount != 0 && n2.pieceCount != 0) {
                     spread = (ln.pieceCount - n2.pieceCount) * 393216;
                  } else if (ln.pieceCount == 0 && n2.pieceCount == 0) {
                     spread = 0;
                  } else if (ln.pieceCount == 0) {
                     spread = -aimY;
                  } else {
                     spread = aimY;
                  }

                  // Neither target may go below floorY. The clamp sets spread so that the smaller
                  // of aimY + spread and aimY - spread equals floorY exactly.
                  if (aimY + spread < floorY) {
                     spread = floorY - aimY;
                  } else if (aimY - spread < floorY) {
                     spread = aimY - floorY;
                  }

                  ln.targetY = aimY + spread;
                  n2.targetY = aimY - spread;
               }

               // This is the type 0 spring with the stored vy used undoubled, the same 87% damping
               // and a wider cap of 262144.
               int newYVel = ln.vy + ((ln.targetY - ln.y) * 5 / 100 << 4) / 1000 * Engine.deltaTime;
               for(ln.timer += Engine.deltaTime; ln.timer > 100; ln.timer -= 100) {
                  newYVel = newYVel * 87 / 100;
               }

               if (newYVel > 262144) {
                  newYVel = 262144;
               } else if (newYVel < -262144) {
                  newYVel = -262144;
               }

               ln.vy = newYVel;
               ln.y += (newYVel << 4) / 1000 * Engine.deltaTime;
               // Reaching floorY stops this side and places the parent at the mirror position 2 ×
               // aimY - floorY, which keeps the pair's midpoint. Both velocities are zeroed and
               // both targets set to the new positions.
               if (ln.y < floorY) {
                  ln.y = floorY;
                  ln.targetY = ln.y;
                  ln.vy = 0;
                  n2.y = (aimY << 1) - floorY;
                  n2.targetY = n2.y;
                  n2.vy = 0;
               }

               // Drawn 4 px above y. drawActors subtracts the same 4 px when it draws this type's
               // hanging line.
               SpriteOps.setPosition(ln.sprite, ln.x >> 16, (ln.y >> 16) - 4);
            } else if (ln.type == 4) {
               // Types 4, 16 and 15 share one pattern. When skipPhysics was set for this frame,
               // bounceActor handles the actor; otherwise collideFlags is cleared. skipPhysics is
               // then reset, so it lasts exactly one frame. An out-of-bounds type 4 goes through
               // wrapActor first.
               if (ln.x + ln.maxX > Bubble.rightEdge || ln.x + ln.minX < Bubble.leftEdge) {
                  wrapActor(ln);
               }

               if (ln.skipPhysics) {
                  bounceActor(ln);
               } else {
                  ln.collideFlags = 0;
                  if (ln.sprite != null) {
                     SpriteOps.setPosition(ln.sprite, ln.x >> 16, ln.y >> 16);
                  }
               }

               if (!ln.skipPhysics) {
                  // spin advances one full turn (92160) every period ms. Example: period 2000 and
                  // a 20 ms frame add 921. period must not be zero.
                  ln.spin += 92160 * Engine.deltaTime / ln.period;
               }

               ln.skipPhysics = false;
               // A type 4 group down to one piece while it still has an anchor is released, not
               // quietly.
               if (ln.pieceCount == 1 && ln.anchor != null) {
                  releaseActor(a, false);
               }
            } else if (ln.type == 16) {
               if (ln.x + ln.maxX > Bubble.rightEdge || ln.x + ln.minX < Bubble.leftEdge) {
                  wrapActor(ln);
               }

               if (ln.skipPhysics) {
                  bounceActor(ln);
               } else {
                  int dt = Engine.deltaTime;
                  ln.collideFlags = 0;
                  // Subtypes 0 and 2 turn forward, subtype 1 turns backward and any other subtype
                  // does not turn. Adding one turn before the remainder keeps angle and spin in
                  // 0..92159, as long as a single step back is less than a full turn.
                  if (ln.subtype != 2 && ln.subtype != 0) {
                     if (ln.subtype == 1) {
                        ln.angle -= dt * 92160 / ln.period;
                        ln.spin -= dt * 92160 / ln.period;
                     }
                  } else {
                     ln.angle += dt * 92160 / ln.period;
                     ln.spin += dt * 92160 / ln.period;
                  }

                  ln.angle = (ln.angle + 92160) % 92160;
                  ln.spin = (ln.spin + 92160) % 92160;
                  // Position is recomputed every frame through orbitX/orbitY from the centre hx/hy
                  // that initActor captured, from gAngle and from the current angle, so no error
                  // builds up from frame to frame.
                  ln.x = orbitX(ln.hx >> 16, ln.gAngle, ln.angle) << 16;
                  ln.y = orbitY(ln.hy >> 16, ln.gAngle, ln.angle) << 16;
                  SpriteOps.setPosition(ln.sprite, ln.x >> 16, ln.y >> 16);
               }

               ln.skipPhysics = false;
            } else if (ln.type == 15) {
               if (ln.skipPhysics) {
                  bounceActor(ln);
               } else {
                  ln.collideFlags = 0;
               }

               ln.skipPhysics = false;
            } else if (ln.type == 8) {
               // Type 8 turns by distance units per second. If the turn would push the group
               // further past a side edge than it already is, the turn is dropped and distance set
               // to 0. Otherwise speed decays to 95% per 100 ms tick.
               int step = ln.distance * Engine.deltaTime / 1000;
               if (wouldLeaveScreen(a, step)) {
                  ln.distance = 0;
               } else {
                  ln.spin += step;
               }

               for(ln.timer += Engine.deltaTime; ln.timer > 100; ln.timer -= 100) {
                  ln.distance = ln.distance * 95 / 100;
               }

               if (ln.pieceCount == 1) {
                  releaseActor(a, false);
               }
            } else if (ln.type == 6) {
               // Type 6 rolls only while it holds pieces, because updateSlide divides by
               // pieceCount.
               if (ln.pieceCount > 0) {
                  updateSlide(a);
               }
            } else if (ln.type == 9) {
               // Type 9 swings as a damped pendulum. When spin is below angleUnits(180), distance
               // is pulled back by half of spin; otherwise it is pushed by half of what remains of
               // the turn. Then 97% is kept. Once spin is 0 and distance is under one degree, both
               // snap to 0 and it rests.
               for(ln.timer += Engine.deltaTime; ln.timer > 100; ln.timer -= 100) {
                  if (Engine.sign(ln.spin) == 0 && Engine.abs(ln.distance) < Engine.angleUnits(1)) {
                     ln.spin = 0;
                     ln.distance = 0;
                  }

                  if (ln.spin < Engine.angleUnits(180)) {
                     ln.distance = (ln.distance - (ln.spin >> 1)) * 97 / 100;
                  } else {
                     ln.distance = (ln.distance + (92160 - ln.spin >> 1)) * 97 / 100;
                  }
               }

               int step = ln.distance * Engine.deltaTime / 1000;
               ln.spin += step;
               int angle;
               // The bob's offset from the sprite's frameX/frameY is -cos and sin of spin/360
               // times radius, shifted left by 8 into 16.16. setPosition also resets the targets.
               int cx = -Engine.cos(angle = ln.spin / 360) * ln.radius;
               int cy = Engine.sin(angle) * ln.radius;
               setPosition(a, (ln.sprite.frameX << 16) + (cx << 8), (ln.sprite.frameY << 16) + (cy << 8));
            } else if (ln.type == 11) {
               updateBallPhysics(a);
            } else if (isFlyingType(ln.type)) {
               // Flying types (13 and 19) spin with a speed that decays to 60% per tick. They move
               // by the doubled velocity taken before this frame's deceleration. Deceleration is
               // 200 per second against dirX/dirY, and an axis whose velocity would change sign
               // stops at 0 instead of reversing.
               int step = ln.distance * Engine.deltaTime / 1000;
               ln.spin += step;

               for(ln.timer += Engine.deltaTime; ln.timer > 100; ln.timer -= 100) {
                  ln.distance = ln.distance * 60 / 100;
               }

               int velX = ln.vx << 1;
               int velY = ln.vy << 1;
               if (ln.vx != 0 || ln.vy != 0) {
                  int accX = -ln.dirX * 200;
                  int accY = -ln.dirY * 200;
                  int newXVel = ln.vx + accX * Engine.deltaTime / 1000;
                  int newYVel = ln.vy + accY * Engine.deltaTime / 1000;
                  if (ln.vx != 0 && Engine.sameSign(newXVel, ln.vx)) {
                     ln.vx = newXVel;
                  } else {
                     ln.vx = 0;
                  }

                  if (ln.vy != 0 && Engine.sameSign(newYVel, ln.vy)) {
                     ln.vy = newYVel;
                  } else {
                     ln.vy = 0;
                  }
               }

               ln.x += velX * Engine.deltaTime / 1000;
               ln.y += velY * Engine.deltaTime / 1000;
               // The side walls reflect flying groups: velocity and direction on that axis flip
               // only while moving outward. The right wall also clamps x, while the left wall
               // clamps only when reflecting.
               if (ln.x + ln.maxX > Bubble.rightEdge) {
                  ln.x = Bubble.rightEdge - ln.maxX;
                  if (ln.vx > 0) {
                     ln.vx = -ln.vx;
                     ln.dirX = -ln.dirX;
                  }
               }

               if (ln.x + ln.minX < Bubble.leftEdge && ln.vx < 0) {
                  ln.x = Bubble.leftEdge - ln.minX;
                  ln.vx = -ln.vx;
                  ln.dirX = -ln.dirX;
               }

               if (ln.y >> 16 < fonts[60].getWidth(0)) {
                  ln.y += 262144;
                  ln.targetY += 262144;
               }

               // floorRow in pixels acts as the top wall. Upward motion (vy < 0) past it is
               // reflected.
               if (ln.y + ln.minY < floorRow << 16 && ln.vy < 0) {
                  ln.vy = -ln.vy;
                  ln.dirY = -ln.dirY;
               }

               SpriteOps.setPosition(ln.sprite, ln.x >> 16, ln.y >> 16);
               if (ln.pieceCount == 1 && ln.anchor != null) {
                  releaseActor(a, false);
               }
            } else if (ln.type == 18) {
               // Type 18 moves like a flying group, but its walls only flip the velocity without
               // clamping x. clampActor runs after the sprite is placed.
               int velX = ln.vx << 1;
               int velY = ln.vy << 1;
               if (ln.vx != 0 || ln.vy != 0) {
                  int accX = -ln.dirX * 200;
                  int accY = -ln.dirY * 200;
                  int newXVel = ln.vx + accX * Engine.deltaTime / 1000;
                  int newYVel = ln.vy + accY * Engine.deltaTime / 1000;
                  if (ln.vx != 0 && Engine.sameSign(newXVel, ln.vx)) {
                     ln.vx = newXVel;
                  } else {
                     ln.vx = 0;
                  }

                  if (ln.vy != 0 && Engine.sameSign(newYVel, ln.vy)) {
                     ln.vy = newYVel;
                  } else {
                     ln.vy = 0;
                  }
               }

               ln.x += velX * Engine.deltaTime / 1000;
               ln.y += velY * Engine.deltaTime / 1000;
               if (ln.x + ln.maxX > Bubble.rightEdge && ln.vx > 0) {
                  ln.vx = -ln.vx;
                  ln.dirX = -ln.dirX;
               }

               if (ln.x + ln.minX < Bubble.leftEdge && ln.vx < 0) {
                  ln.vx = -ln.vx;
                  ln.dirX = -ln.dirX;
               }

               if (ln.y + ln.minY < floorRow << 16 && ln.vy < 0) {
                  ln.vy = -ln.vy;
                  ln.dirY = -ln.dirY;
               }

               SpriteOps.setPosition(ln.sprite, ln.x >> 16, ln.y >> 16);
               clampActor(ln);
            }

            // Every active actor ends with spin wrapped into one turn and cosA/sinA cached from
            // spin/360. wouldLeaveScreen swaps these two values temporarily around Bubble.track.
            ln.spin = (ln.spin + 92160) % 92160;
            ln.cosA = Engine.cos(ln.spin / 360);
            ln.sinA = Engine.sin(ln.spin / 360);
         }

         // This check sits outside the active test. An actor with no pieces goes through a quiet
         // releaseActor each frame, and releaseActor ignores actors that are already inactive.
         if (ln.pieceCount == 0) {
            releaseActor(a, true);
         }

         ln.prevPieceCount = ln.pieceCount;
         ln.prevKey = ln.key;
      }
   }

   /**
    * Resolves contacts between actors in two passes. The first pass fills collisionMatrix for
    * pairs whose margin-grown boxes overlap (bit 1), or where a type 0 sprite point lies in the
    * other box (bits 2 and 4); the diagonal cell notes that an actor is involved at all. The
    * second pass tests the bubbles of flagged pairs. It can report hits, bounce a type 18 group,
    * set off types 7 to 9, or record one same-type pair, which pops when three or more connected
    * bubbles result.
    */
   public static final void checkCollisions() {
      if (isHalted()) {
         return;
      }

      // Contacts need at least two actors holding pieces; countActiveActors(true) counts every
      // such actor.
      if (countActiveActors(true) < 2) {
         return;
      }

      // Only the actorCount by actorCount corner is cleared, and both passes read only cells
      // inside it.
      for(int i = 0; i < actorCount; ++i) {
         for(int j = 0; j < actorCount; ++j) {
            collisionMatrix[i][j] = 0;
         }
      }

      // Both passes visit pairs with first > second, so each unordered pair is tested once, and
      // actor 0 only ever appears as second.
      int first = actorCount;
      int marginX = 262144;
      int marginY = 262144;
      int hits = 0;

      while(--first > 0) {
         Actor n1;
         if ((n1 = actors[first]).pieceCount > 0) {
            int second = first;
            // marginY becomes 8 px once any type 19 actor is seen and is never set back during the
            // call, so every later pair is tested with the larger vertical margin.
            if (isSpecialType(n1.type)) {
               marginY = 524288;
            }

            int rx0 = n1.minX + n1.x - marginX;
            int rx1 = n1.maxX + n1.x + marginX;
            int ry0 = n1.minY + n1.y - marginY;
            int ry1 = n1.maxY + n1.y + marginY;

            while(--second >= 0) {
               Actor n2;
               if ((n2 = actors[second]).pieceCount > 0 && collisionMatrix[first][second] == 0) {
                  if (isSpecialType(n2.type) && !isSpecialType(n1.type)) {
                     marginY = 524288;
                  }

                  int rx0b = n2.minX + n2.x - marginX;
                  int rx1b = n2.maxX + n2.x + marginX;
                  int ry0b = n2.minY + n2.y - marginY;
                  int ry1b = n2.maxY + n2.y + marginY;
                  if (rectsOverlap(rx0, rx1, ry0, ry1, rx0b, rx1b, ry0b, ry1b)) {
                     collisionMatrix[first][second] |= 1;
                     collisionMatrix[first][first] |= 1;
                     collisionMatrix[second][first] |= 1;
                     collisionMatrix[second][second] |= 1;
                     ++hits;
                  }

                  // For a type 0 first actor, each sprite point is tested as a zero-size box
                  // against second's grown box. The points are the main position (c = -1) and each
                  // child column, 8 px apart. The first point inside sets bit 2 on second's row
                  // and ends the loop.
                  if (n1.type == 0) {
                     for(int c = n1.childCount - 1; c >= -1; --c) {
                        int offset = c == -1 ? 0 : n1.pieceOffsets[c] * 524288;
                        if (rectsOverlap(n1.x + offset, n1.x + offset, n1.y, n1.y, rx0b, rx1b, ry0b, ry1b)) {
                           collisionMatrix[second][first] |= 2;
                           collisionMatrix[second][second] |= 2;
                           ++hits;
                           break;
                        }
                     }
                  }

                  // The reverse test for a type 0 second sets bit 2 on first's row and bit 4 on
                  // second's row. In the second pass, bit 4 of [inner][outer] signals that inner's
                  // sprite points reached outer's box.
                  if (n2.type == 0) {
                     for(int c = n2.childCount - 1; c >= -1; --c) {
                        int offset = c == -1 ? 0 : n2.pieceOffsets[c] * 524288;
                        if (rectsOverlap(n2.x + offset, n2.x + offset, n2.y, n2.y, rx0, rx1, ry0, ry1)) {
                           collisionMatrix[first][second] |= 2;
                           collisionMatrix[first][first] |= 2;
                           collisionMatrix[second][first] |= 4;
                           collisionMatrix[second][second] |= 4;
                           ++hits;
                           break;
                        }
                     }
                  }
               }
            }
         }
      }

      // hits counts every flag set above. With none set, there is nothing for the second pass to
      // examine.
      if (hits <= 0) {
         return;
      }

      int outer = actorCount;
      int found = 0;
      Bubble matchA = null;
      Bubble matchB = null;

      // The ax/ay box covers 4 px on each side of outer's position and reaches from 4 px above y
      // down to y. It is shifted by each child offset when another group's bubbles are tested
      // against outer's sprite points.
      while(--outer > 0) {
         Actor n1;
         if ((n1 = actors[outer]).pieceCount > 0 && collisionMatrix[outer][outer] != 0) {
            int ax0 = n1.x - 262144;
            int ay0 = n1.y - 262144;
            int ax1 = n1.x + 262144;
            int ay1 = n1.y;
            int inner = outer;

            while(--inner >= 0) {
               Actor n2 = actors[inner];
               byte flags1 = collisionMatrix[outer][inner];
               byte flags2 = collisionMatrix[inner][outer];
               if (n2.pieceCount > 0 && flags1 != 0) {
                  int firstChildHit = (flags1 & 4) > 0 ? 1 : 0;
                  int secondChildHit = (flags2 & 4) > 0 ? 1 : 0;
                  int boxesOverlap = (flags1 & 1) > 0 ? 1 : 0;
                  int handled = 0;
                  Bubble[] piecesA = n1.pieces;
                  Bubble[] piecesB = n2.pieces;
                  int bx0 = n2.x - 262144;
                  int by0 = n2.y - 262144;
                  int bx1 = n2.x + 262144;
                  int by1 = n2.y;

                  // Both bubble loops stop once found is set, because only one colour match is
                  // resolved per call.
                  for(int w = n1.pieceCount - 1; w >= 0 && found == 0; --w) {
                     Bubble lp1 = piecesA[w];
                     // When inner's sprite points reached outer's box, each outer bubble is
                     // checked against inner's sprite boxes. A match marks the bubble 0x200000 and
                     // reports the hit with the offset from the bubble to that sprite point.
                     // handled then stops later branches from reporting again for this pair.
                     if (secondChildHit != 0 && handled == 0) {
                        for(int c = n2.childCount - 1; c >= -1; --c) {
                           int offset = c == -1 ? 0 : n2.pieceOffsets[c] * 524288;
                           if (lp1.x >= bx0 + offset && lp1.x <= bx1 + offset && lp1.y >= by0 && lp1.y <= by1) {
                              lp1.flags |= 0x200000;
                              handled = 1;
                              hitActorA = outer;
                              hitActorB = inner;
                              reportHit(outer, inner, n2.x + offset - lp1.x, n2.y - lp1.y);
                              break;
                           }
                        }
                     }

                     for(int v = n2.pieceCount - 1; v >= 0 && found == 0; --v) {
                        Bubble lp2 = piecesB[v];
                        if (firstChildHit != 0 && handled == 0) {
                           for(int c = n1.childCount - 1; c >= -1; --c) {
                              int offset = c == -1 ? 0 : n1.pieceOffsets[c] * 524288;
                              if (lp2.x >= ax0 + offset && lp2.x <= ax1 + offset && lp2.y >= ay0 && lp2.y <= ay1) {
                                 lp2.flags |= 0x200000;
                                 handled = 1;
                                 hitActorA = outer;
                                 hitActorB = inner;
                                 reportHit(outer, inner, lp2.x - (n1.x + offset), lp2.y - n1.y);
                                 break;
                              }
                           }
                        }

                        // Handles contacts involving type 19. With exactly one type 19 side, the
                        // pair counts only when that side's bubble has the smaller y. With two
                        // type 19 sides, one must already have hitFlag set. Both groups must have
                        // vy of 0, and the bubbles must be under 45 px apart (2949120) within a 9
                        // px by 36 px window. This branch only sets hitFlag; it never reports or
                        // pops.
                        if (boxesOverlap != 0 && (isSpecialType(n1.type) && !isSpecialType(n2.type) && lp1.y < lp2.y
                              || !isSpecialType(n1.type) && isSpecialType(n2.type) && lp2.y < lp1.y
                              || isSpecialType(n1.type) && isSpecialType(n2.type) && (n1.hitFlag || n2.hitFlag)) && n1.vy == 0 && n2.vy == 0
                              && Bubble.distance(lp1, lp2) < 2949120 && lp2.x >= lp1.x - 589824
                              && lp2.x <= lp1.x + 589824 && lp2.y >= lp1.y - 2359296
                              && lp2.y <= lp1.y + 2359296) {
                           if (handled == 0) {
                              handled = 1;
                              if (isSpecialType(n1.type)) {
                                 n1.hitFlag = true;
                              }

                              if (isSpecialType(n2.type)) {
                                 n2.hitFlag = true;
                              }
                           }
                        } else if (boxesOverlap != 0 && Bubble.distance(lp1, lp2) < 737280 && lp2.x >= lp1.x - 589824
                              && lp2.x <= lp1.x + 589824 && lp2.y >= lp1.y - 589824
                              && lp2.y <= lp1.y + 589824) {
                           // An ordinary contact is two bubbles under 11.25 px apart (737280)
                           // inside a 9 px window, and both get 0x200000. The first contact of the
                           // pair either bounces a type 18 group that has bounces left and ends
                           // the call, because bounceOff releases that group, or clears the type
                           // 19 hitFlags and reports the hit.
                           lp1.flags |= 0x200000;
                           lp2.flags |= 0x200000;
                           if (handled == 0) {
                              handled = 1;
                              if (n1.type == 18 && n1.bounces > 0) {
                                 bounceOff(outer, inner, lp2);
                                 return;
                              }

                              if (n2.type == 18 && n2.bounces > 0) {
                                 bounceOff(inner, outer, lp1);
                                 return;
                              }

                              if (isSpecialType(n1.type)) {
                                 n1.hitFlag = false;
                              }

                              if (isSpecialType(n2.type)) {
                                 n2.hitFlag = false;
                              }

                              hitActorA = outer;
                              hitActorB = inner;
                              reportHit(outer, inner, lp2.x - lp1.x, lp2.y - lp1.y);
                           }

                           // Matching compares the link targets when the bubbles have them. The
                           // first matchable same-type pair is remembered for the end. Otherwise a
                           // type 7, 8 or 9 on either side launches both bubbles, boosts both
                           // groups and ends the call.
                           Bubble lp1Link = lp1.link != null ? lp1.link : lp1;
                           Bubble lp2Link = lp2.link != null ? lp2.link : lp2;
                           if (found == 0 && lp1Link.isMatchable() && lp1Link.type == lp2Link.type) {
                              matchA = lp1;
                              matchB = lp2;
                              found = 1;
                           } else {
                              // bubble types 7, 8 and 9 set both touching bubbles off
                              if (lp1Link.type == 7 || lp1Link.type == 9 || lp1Link.type == 8) {
                                 Bubble.clearPending();
                                 Bubble.launch(lp1Link, 0, true);
                                 Bubble.launch(lp2Link, 0, true);
                                 boostActor(lp1Link.actor, 3);
                                 boostActor(lp2Link.actor, 3);
                                 return;
                              }

                              if (lp2Link.type == 7 || lp2Link.type == 9 || lp2Link.type == 8) {
                                 Bubble.clearPending();
                                 Bubble.launch(lp2Link, 0, true);
                                 Bubble.launch(lp1Link, 0, true);
                                 boostActor(lp1Link.actor, 3);
                                 boostActor(lp2Link.actor, 3);
                                 return;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Both halves are counted by markConnected after a single clearPending. Three or more in
      // total pops them all and boosts both groups by total - 2. Example: 2 + 3 = 5 pops and
      // boosts by 3, which matters only for type 13 groups.
      if (found != 0) {
         Bubble.clearPending();
         int total;
         if ((total = markConnected(matchA, 1) + markConnected(matchB, 1)) >= 3) {
            Bubble.popAll(total);
            boostActor(matchA.actor, total - 2);
            boostActor(matchB.actor, total - 2);
         }
      }
   }

   /**
    * Reads record levelIndex from the resource for levelGroup and closes the resource before
    * parsing. readPos is reset so parseLevel starts at byte 0. mode, which parseLevel sets, then
    * picks the layout loader. Any exception, a missing resource included, is caught and the method
    * returns with whatever was set so far.
    */
   public static void loadStage() {
      try {
         Engine.openResource(stagePath(levelGroup));
         byte[] data = Engine.readResource(levelIndex);
         Engine.closeResource();
         readPos = 0;
         parseLevel(data);
         switch(mode) {
         case 0:
            Bubble.loadBubbles(data);
            return;
         case 3:
            loadLayout(data);
            return;
         default:
            break;
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Traces up to six dots along the aim line from the cannon, reflecting off the side walls. The
    * trace stops at the first point that collides with a bubble, touches a type 0 sprite circle
    * (hitsBubble), or goes above minY. previewValid tells the drawing code which of the six points
    * hold positions.
    */
   public static final void updateAimPreview() {
      if (isKeyPressed(42)) {
         aimLeft = true;
      }

      if (isKeyPressed(43)) {
         aimLeft = true;
      }

      // aimDirection is 16.16. Its integer part plus 512 is the angle passed to cosAngle and
      // sinAngle.
      aimAngle = (aimDirection >> 16) + 512;
      if (previewColor != currentType) {
         // Types 7 and above all share preview colour 7.
         previewColor = currentType < 7 ? currentType : 7;
      }

      int cs = cosAngle(aimAngle);
      int sn = sinAngle(aimAngle);
      int minY = cannonY - 50 * topMargin / 100;
      // wobble runs from 0 to 14 over each 312 ms and slides the first dot along the line so the
      // dots appear to move. It is computed before phaseTimer advances. Example: phaseTimer 156
      // gives 15 × 156 / 312 = 7.
      int wobble = 15 * phaseTimer / 312;
      if ((phaseTimer += Engine.deltaTime) >= 312) {
         phaseTimer %= 312;
      }

      int baseY;
      // While recoil runs, the trace starts from cannonYSaved instead of the current cannonY.
      if (recoilTimer > 0) {
         baseY = cannonYSaved;
      } else {
         baseY = cannonY;
      }

      // The first dot sits 15 + wobble steps along the direction given by cs and sn, and the dots
      // are 15 steps apart. cs and sn are added to the 16.16 coordinates directly.
      int cx = (cannonX << 16) + (wobble + 15) * cs;
      int cy = (baseY << 16) + (wobble + 15) * sn;
      int horizStep = cs * 15;
      int vertStep = sn * 15;
      boolean blocked = false;

      for(int i = 0; i < 6; ++i) {
         if (!blocked && previewActive) {
            // reflect the trace off the side walls
            if (cx < Bubble.leftEdge) {
               // A point that has crossed a wall is mirrored back: 3 px past the left edge lands 3
               // px inside. The horizontal step flips so later dots continue on the reflected
               // line. Only one bounce per step is handled.
               cx += 2 * (Bubble.leftEdge - cx);
               horizStep = -horizStep;
            } else if (cx > Bubble.rightEdge) {
               cx -= 2 * (cx - Bubble.rightEdge);
               horizStep = -horizStep;
            }

            if (!Bubble.collides(cx, cy, 11) && !hitsBubble(cx, cy) && i < 6 && cy >> 16 >= minY) {
               previewPoints[i][0] = (short)(cx >> 16);
               previewPoints[i][1] = (short)(cy >> 16);
               previewValid[i] = true;
               cx += horizStep;
               cy += vertStep;
               continue;
            }

            blocked = true;
         }

         // Reached for the blocking point, every point after it, and all six points when
         // previewActive is false.
         previewValid[i] = false;
      }
   }

   /**
    * Zeroes the nine optionValues and calls readOptions. Unless optionsLocked is set, it copies
    * the settingA/B/C entry at the current option index into valueA/B/C when isOptionSet reports
    * that option. An entry of -1 or below keeps the old value.
    */
   public static final void applySettings() {
      for(int a = 0; a < 9; ++a) {
         optionValues[a] = 0;
      }

      readOptions();
      if (!optionsLocked) {
         if (isOptionSet(3) && settingA[optionA] > -1) {
            valueA = (byte)settingA[optionA];
         }

         if (isOptionSet(1) && settingB[optionB] > -1) {
            valueB = (byte)settingB[optionB];
         }

         if (isOptionSet(2) && settingC[optionC] > -1) {
            valueC = (byte)settingC[optionC];
         }

      }
   }

   /**
    * Moves launcher i one frame through its states. State 1 flies in towards aimTargets, 2 hovers
    * over it, 3 carries the taken bubble to a free cell next to launchTargets, 4 pauses before the
    * drop, and 5 flies off screen. The position blends startX/Y and launcherX/Y by a scale of
    * 65536 minus cosAngle of a phase taken from the timer, and the switch below changes state when
    * the timer runs out.
    */
   public static final void updateLauncher(int i) {
      if (launcherState[i] != 0) {
         int d = 0;
         switch(launcherState[i]) {
         case 1: {
            // While the aimed bubble still belongs to a group and its lockTimer is negative, the
            // endpoint follows its current position through Bubble.track, so a rotating group is
            // followed. Otherwise stopLauncher sends the launcher away, and d stays 0 for this
            // frame's blend.
            if (aimTargets[i].actor >= 0 && aimTargets[i].lockTimer < 0) {
               Bubble.track(aimTargets[i].actor, aimTargets[i].col, aimTargets[i].row, true);
               launcherX[i] = Bubble.trackX >> 16;
               launcherY[i] = Bubble.trackY >> 16;
               d = timers[i];
            } else {
               stopLauncher(i, false);
            }

            int scale = 65536 - cosAngle(256 - (d << 8) / durations[i]);
            curX[i] = launcherX[i] - ((launcherX[i] - startX[i]) * scale >> 16);
            curY[i] = launcherY[i] - ((launcherY[i] - startY[i]) * scale >> 16);
            break;
         }
         // Hovering copies the target's screen position until it leaves its group, gets a
         // non-negative lockTimer, or gains flag 0x10000 (the mark that launchers put on bubbles
         // they take) or 0x2000000.
         case 2:
            if (aimTargets[i].actor >= 0 && aimTargets[i].lockTimer < 0 && (aimTargets[i].flags & 0x10000) == 0
                  && (aimTargets[i].flags & 0x2000000) == 0) {
               launcherX[i] = aimTargets[i].screenX;
               launcherY[i] = aimTargets[i].screenY;
               curX[i] = aimTargets[i].screenX;
               curY[i] = aimTargets[i].screenY;
               break;
            }

            stopLauncher(i, false);
            break;
         case 3: {
            // Carrying follows the chosen neighbour cell of launchTargets: its col and row shifted
            // by Bubble.dx/dy of aimSlot. It aborts if that cell has filled or autoFire is set.
            if (launchTargets[i].actor >= 0 && launchTargets[i].lockTimer < 0 && launchTargets[i].neighbors[aimSlot[i]] == null && !autoFire[i]) {
               Bubble.track(launchTargets[i].actor, launchTargets[i].col + Bubble.dx(aimSlot[i]), launchTargets[i].row + Bubble.dy(aimSlot[i]), true);
               launcherX[i] = Bubble.trackX >> 16;
               launcherY[i] = Bubble.trackY >> 16;
               d = timers[i];
            } else {
               stopLauncher(i, false);
            }

            int scale = 65536 - cosAngle(256 - (d << 8) / durations[i]);
            curX[i] = launcherX[i] - ((launcherX[i] - startX[i]) * scale >> 16);
            curY[i] = launcherY[i] - ((launcherY[i] - startY[i]) * scale >> 16);
            break;
         }
         case 5: {
            int scale = 65536 - cosAngle(256 - (durations[i] - timers[i] << 8) / durations[i]);
            curX[i] = launcherX[i] - ((launcherX[i] - startX[i]) * scale >> 16);
            curY[i] = launcherY[i] - ((launcherY[i] - startY[i]) * scale >> 16);
            break;
         }
         default:
            break;
         }

         SpriteOps.setPosition(launcherSprite[i], curX[i], curY[i]);
         SpriteOps.setPosition(aimSprite[i], curX[i], curY[i]);
         // The timer runs down by frame time. The state change below happens once it reaches zero
         // or less, and the states that move on return before the position is drawn again.
         timers[i] -= Engine.deltaTime;
         if (timers[i] <= 0) {
            switch(launcherState[i]) {
            case 1: {
               launcherState[i] = 2;
               // Hover time comes from layout table 63, row 20 + difficulty. autoFire launchers
               // skip the hover and decide on the next frame.
               timers[i] = durations[i] = layoutValue(63, 20 + difficulty, 5);
               if (autoFire[i]) {
                  timers[i] = 0;
                  durations[i] = 0;
               }

               int anim = flipped[i] ? 7 : 8;
               SpriteOps.setFrame(launcherSprite[i], anim, 30);
               int nextAnim = flipped[i] ? 9 : 10;
               SpriteOps.setAnimation(launcherSprite[i], nextAnim);
               return;
            }
            case 2: {
               // stayChance is a percentage. A roll from Engine.random(0, 100) at or above it
               // makes the launcher leave without taking anything.
               short stayChance = layoutValue(63, 23 + difficulty, 5);
               int leave = Engine.random(0, 100) >= stayChance ? 1 : 0;
               // An autoFire launcher takes its aimed bubble outright when canFireAt accepts the
               // type. It then drops any group bubbles left unconnected through popActorPieces and
               // goes straight to leaving.
               if (autoFire[i] && canFireAt(aimTargets[i].type)) {
                  launcherState[i] = 3;
                  removeFromActor(aimTargets[i]);
                  aimTargets[i].flags |= 0x10000;
                  startX[i] = SpriteOps.getX(launcherSprite[i]);
                  startY[i] = SpriteOps.getY(launcherSprite[i]);
                  durations[i] = 1;
                  int anim = flipped[i] ? 1 : 0;
                  SpriteOps.setFrame(launcherSprite[i], anim, 20);
                  SpriteOps.setPosition(launcherSprite[i], startX[i], startY[i]);
                  SpriteOps.setVisible(launcherSprite[i], true);
                  SpriteOps.setFrame(aimSprite[i], aimType[i], 20);
                  SpriteOps.setPosition(aimSprite[i], startX[i], startY[i]);
                  SpriteOps.setVisible(aimSprite[i], true);

                  for(int j = 0; j < actorCount; ++j) {
                     if (actors[j] != null) {
                        popActorPieces(j, false);
                     }
                  }

                  stopLauncher(i, false);
                  return;
               }

               // Before taking the target, a trial run: the target is flagged 0x10000 while its
               // group is traced from the anchor, splitting a type 0 group with children first.
               // wouldDrop is set if any other piece still in that group lacks 0x8000 afterwards.
               // The flag is removed again either way. Loose bubbles and type 4 groups are never
               // blocked.
               if (leave == 0 && findTarget(i)) {
                  Bubble target = aimTargets[i];
                  int wouldDrop = 0;
                  int owner = target.actor;
                  target.flags |= 0x10000;
                  int blocked;
                  if (owner < 0) {
                     blocked = 0;
                  } else {
                     // taking the bubble is refused if it would leave other bubbles unattached
                     Actor ln = actors[owner];
                     int marked = 0;
                     if (ln.type != 4) {
                        if (ln.childCount > 0 && ln.type == 0) {
                           splitActor(owner);
                        }

                        Bubble anchor;
                        if ((anchor = ln.anchor) != null) {
                           Bubble.clearPending();
                           markConnected(anchor, 0);
                           marked = 1;
                        }
                     }

                     if (marked != 0) {
                        for(int k = 0; k < ln.pieceCount; ++k) {
                           Bubble other;
                           if ((other = ln.pieces[k]) != target && other.actor == owner && (other.flags & 0x8000) == 0) {
                              wouldDrop = 1;
                              break;
                           }
                        }
                     }

                     target.flags &= ~0x10000;
                     Bubble.clearPending();
                     blocked = wouldDrop;
                  }

                  if (blocked == 0) {
                     launcherState[i] = 3;
                     removeFromActor(aimTargets[i]);
                     aimTargets[i].flags |= 0x10000;
                     startX[i] = SpriteOps.getX(launcherSprite[i]);
                     startY[i] = SpriteOps.getY(launcherSprite[i]);
                     flipped[i] = startX[i] <= launchTargets[i].screenX;
                     int targetX = launchTargets[i].screenX;
                     int targetY = launchTargets[i].screenY;
                     // Flight time is the Manhattan distance in pixels times 1000 / 16 / 12, which
                     // is 192 pixels per second, with a 750 ms floor. Example: 120 px across and
                     // 60 px down gives 180 × 1000 / 16 / 12 = 937 ms.
                     timers[i] = durations[i] = ((startX[i] - targetX < 0 ? -(startX[i] - targetX) : startX[i] - targetX)
                           + (startY[i] - targetY < 0 ? -(startY[i] - targetY) : startY[i] - targetY)) * 1000 / 16
                           / 12;
                     if (durations[i] < 750) {
                        durations[i] = 750;
                        timers[i] = 750;
                     }

                     int anim = flipped[i] ? 1 : 0;
                     SpriteOps.setFrame(launcherSprite[i], anim, 20);
                     SpriteOps.setPosition(launcherSprite[i], startX[i], startY[i]);
                     SpriteOps.setVisible(launcherSprite[i], true);
                     SpriteOps.setFrame(aimSprite[i], aimType[i], 20);
                     SpriteOps.setPosition(aimSprite[i], startX[i], startY[i]);
                     SpriteOps.setVisible(aimSprite[i], true);

                     // popActorPieces runs on every actor, so a group left split by the removal
                     // drops its loose pieces.
                     for(int j = 0; j < actorCount; ++j) {
                        if (actors[j] != null) {
                           popActorPieces(j, false);
                        }
                     }

                     return;
                  }
               }

               // Leaves towards the side opposite the one it entered from, since spawnLauncher
               // starts a flipped launcher at -50. The time is based on horizontal distance only.
               launcherState[i] = 5;
               startX[i] = !flipped[i] ? -50 : Engine.getWidth() + 50;
               startY[i] = screenHeight >> 1;
               timers[i] = (curX[i] - startX[i] < 0 ? -(curX[i] - startX[i]) : curX[i] - startX[i]) * 1000 / 16 / 12;
               durations[i] = timers[i];
               int anim = flipped[i] ? 6 : 5;
               SpriteOps.setFrame(launcherSprite[i], anim, 20);
               return;
            }
            case 3:
               // After arriving, the launcher waits 6 ms before state 4 drops the bubble.
               launcherState[i] = 4;
               durations[i] = 6;
               timers[i] = 6;
               return;
            case 4: {
               launcherState[i] = 5;
               startX[i] = !flipped[i] ? -50 : Engine.getWidth() + 50;
               startY[i] = screenHeight >> 1;
               timers[i] = durations[i] = (curX[i] - startX[i] < 0 ? -(curX[i] - startX[i]) : curX[i] - startX[i]) * 1000 / 16 / 12;
               // A new bubble of aimType is created, registered and attached to launchTargets at
               // aimSlot. The carried sprite is hidden and the launcher flies off.
               Bubble lp;
               (lp = Bubble.obtain()).type = aimType[i];
               registerBubble(lp);
               attachBubble(lp, launchTargets[i], aimSlot[i]);
               SpriteOps.setVisible(aimSprite[i], false);
               int anim = flipped[i] ? 6 : 5;
               SpriteOps.setFrame(launcherSprite[i], anim, 20);
               return;
            }
            case 5:
               // Reaching the edge frees the slot and recreates its sprites.
               resetLauncher(i);
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Reads the game's header values from record 0 of resource "/12" and its font and size counts
    * from record 1. readPos is reset before each record because the read helpers share it. The
    * fourth int of record 0 is read only to keep later fields aligned. Exceptions are caught and
    * end the load with earlier fields set.
    */
   public static void loadGameConfig() {
      try {
         Engine.openResource("/12");
         byte[] data = Engine.readResource(0);
         readPos = 0;
         bubbleTypes = readShortValue(data);
         gridRows = readShortValue(data);
         gridBase = readShortValue(data);
         Bubble.radiusA = readIntValue(data);
         Bubble.radiusB = readIntValue(data);
         Bubble.radiusC = readIntValue(data);
         readIntValue(data);
         tileCount = readShortValue(data);
         byte[] extra = Engine.readResource(1);
         readPos = 0;
         Engine.closeResource();
         fontCount = readBytesValue(extra);
         sizeCount = readIntValue(extra);
         bubbleTypes = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28};
      } catch (Exception ex) {
      }

   }

   /**
    * Record 0 of "/31" holds a count followed by that many byte triples, which are spread column
    * by column into tableA, tableB and tableC. Exceptions are caught, and the tables may then be
    * missing or partly filled.
    */
   public static void loadTables() {
      try {
         Engine.openResource("/31");
         byte[] data = Engine.readResource(0);
         Engine.closeResource();
         readPos = 0;
         int count;
         tableA = new byte[count = readInt(data)];
         tableB = new byte[count];
         tableC = new byte[count];

         for(int b = 0; b < count; ++b) {
            tableA[b] = readByte(data);
            tableB[b] = readByte(data);
            tableC[b] = readByte(data);
         }

      } catch (Exception ex) {
      }
   }

   /**
    * Makes two passes over the screen record. The first only counts decor entries and marks which
    * of the 21 layer sheets (font slots 79 to 99) are used and at what scale. The second creates
    * the sprites in file order, each drawn at its entry index + 1. With keepSheets true no sheets
    * are loaded, so a sheet not already in fonts stays null and its sprites are skipped.
    */
   public static void loadLayer(boolean keepSheets, int screen) {
      // spriteLoaded and layerScale are created on first use and kept across calls, with every
      // scale starting at 1.
      if (spriteLoaded == null) {
         spriteLoaded = new boolean[107];

         for(int i = 0; i < 107; ++i) {
            spriteLoaded[i] = false;
         }
      }

      if (layerScale == null) {
         layerScale = new int[21];

         for(int i = 0; i < 21; ++i) {
            layerScale[i] = 1;
         }
      }

      // Dropping the sheets first means the first pass rebuilds the set of needed sheets from this
      // record alone.
      if (!keepSheets) {
         for(int i = 0; i < 107; ++i) {
            if (spriteLoaded[i]) {
               fonts[i] = null;
               spriteLoaded[i] = false;
            }
         }
      }

      Engine.openResource("/10");
      byte[] data = Engine.readResource(screen);
      Engine.closeResource();
      int decorCount = 0;
      int otherCount = 0;
      // The previous screen's decor sprites are released before the new set is built.
      if (decorSprites != null) {
         for(int i = 0; i < decorSprites.length; ++i) {
            SpriteOps.releaseSprite(decorSprites[i]);
            decorSprites[i] = null;
         }
      }

      decorSprites = null;
      readPos = 0;

      while(readPos < data.length) {
         // Every entry starts with a kind byte and x and y shorts. Kinds 1 and 2 each carry three
         // more shorts; for kind 1 the third is read here as a shift giving scale = 1 << value.
         // Entries of any other kind carry nothing more.
         int kind = data[readPos++] & 0xff;
         readShort(data);
         readShort(data);
         if (kind == 1) {
            short sheet = readShort(data);
            readShort(data);
            int scale = 1 << readShort(data);
            // Slot 87 (sheet 8) is never marked here, and neither is the scale of sheet 8.
            if (sheet + 79 != 87) {
               spriteLoaded[sheet + 79] = true;
               layerScale[sheet] = scale;
            }

            ++decorCount;
            continue;
         }

         if (kind == 2) {
            short sheet = readShort(data);
            readShort(data);
            readShort(data);
            if (sheet + 79 != 87) {
               spriteLoaded[sheet + 79] = true;
            }

            ++otherCount;
         }
      }

      if (!keepSheets) {
         Engine.openResource("/11");

         // Each marked sheet is loaded from "/11" at its scale while the resource stays open, then
         // it is closed once.
         for(int i = 0; i < 21; ++i) {
            if (spriteLoaded[i + 79]) {
               fonts[i + 79] = loadFont(i, layerScale[i], true);
            }
         }

         Engine.closeResource();
      }

      // decorIndex advances for every kind 1 entry, even when its sheet is missing, so
      // decorSprites keeps one slot per entry, null where skipped.
      decorSprites = new SpriteOps[decorCount];
      int decorIndex = 0;
      readPos = 0;
      int order = 0;

      while(readPos < data.length) {
         int kind = data[readPos++] & 0xff;
         short x = readShort(data);
         short y = readShort(data);
         if (kind == 1) {
            short sheet = readShort(data);
            short anim = readShort(data);
            short frame = readShort(data);
            if (fonts[sheet + 79] != null) {
               decorSprites[decorIndex] = SpriteOps.createSprite(fonts[sheet + 79], frame, x, y, anim, order + 1, 20, 6);
            }

            ++decorIndex;
         } else if (kind == 2) {
            short sheet = readShort(data);
            short anim = readShort(data);
            short frame = readShort(data);
            if (fonts[sheet + 79] != null) {
               // type-2 sprites have no array to go to, so they are created without being stored
               SpriteOps.createSprite(fonts[sheet + 79], frame, x, y, anim, order + 1, 20, 11);
            }

            ++otherCount;
         }

         ++order;
      }

   }

   public static final void countSpriteRegistry(int i) {
      frameCounts[i]++;
   }

   /**
    * Active only while a game mode other than -1 and 3 is set. The mode sprite's bounds go into
    * boundsBuffer and are moved by the sprite's position. A bubble inside them is detached (actor
    * -2), its vx halved and reversed, its vy zeroed, and it is given flag 0x80000.
    */
   public static final void checkModeHit(Bubble lp) {
      if (gameMode != -1 && gameMode != 3) {
         modeSprite.sprites.bounds().update(modeSprite.sprites.origin(), modeSprite.sprites.size(), 0, boundsBuffer);
         boundsBuffer[0] += SpriteOps.getX(modeSprite);
         boundsBuffer[1] += SpriteOps.getY(modeSprite);
         if (lp.intersects(boundsBuffer[0], boundsBuffer[1], boundsBuffer[2], boundsBuffer[3])) {
            lp.actor = -2;
            lp.vx >>= 1;
            lp.vx = -lp.vx;
            lp.vy = 0;
            lp.flags |= 0x80000;
         }
      }
   }

   /**
    * Runs the results screen once per frame. It counts displayedScore up to levelScore +
    * bonusScore, shows the star banners and the result lines as phase advances, and handles the
    * menu once counting ends. It also scrolls layers 5 and 12 into place. The >= comparisons
    * assume that phaseA to phaseG increase in that order.
    */
   public static void updateGameState() {
      int action = pollAction();
      elapsed += (long)Engine.deltaTime;
      redraw = true;
      if (phase < phaseD) {
         int step;
         // The step is total × deltaTime / 2500 and at least 1, so counting takes about 2.5 s
         // whatever the total. Example: a total of 5000 with 20 ms frames adds 40 per frame.
         int inc = (step = (levelScore + bonusScore) * Engine.deltaTime / 2500) > 1 ? step : 1;
         // Finishing the count, or skipping it with action 5 or 11, snaps to the total, enters
         // phaseD and stamps phaseStart. redraw is set false, which blocks a confirm on this same
         // frame.
         if ((displayedScore += inc) >= levelScore + bonusScore || action == 5 || action == 11) {
            refreshStatus();
            displayedScore = levelScore + bonusScore;
            phase = phaseD;
            phaseStart = elapsed;
            flagLast = 0;
            redraw = false;
         }

         if (action == 5 || action == 11) {
            // Skipping sets resultsStartTime to 5000, so every currentTimeMillis difference below
            // is already large and all due banners and phases open at once.
            resultsStartTime = 5000L;
         }
      }

      if (mode != 2 && mode != 11) {
         int star1 = params[13];
         int star2 = params[14];
         int star3 = params[15];
         // The three banners need the score to reach params[13], [14] and [15], and 1, 3 and 5
         // seconds to pass since resultsStartTime. Each appears once, because its field then stays
         // non-null until released.
         if (bannerA == null && displayedScore >= star1 && System.currentTimeMillis() - resultsStartTime > 1000L) {
            short bx = layoutValue(16, 20, 2);
            short by = layoutValue(16, 20, 3);
            bannerA = SpriteOps.createAnimatedSprite(fonts[60], 0, bx, by, 19, 200, 30, 13, 0);
            setItemVisible(16, 23, true);
            showBannerMessage();
         }

         if (bannerB == null && displayedScore >= star2 && System.currentTimeMillis() - resultsStartTime > 3000L) {
            short bx = layoutValue(16, 21, 2);
            short by = layoutValue(16, 21, 3);
            bannerB = SpriteOps.createAnimatedSprite(fonts[60], 0, bx, by, 19, 200, 30, 13, 0);
            setItemVisible(16, 24, true);
            showBannerMessage();
         }

         if (bannerC == null && displayedScore >= star3 && System.currentTimeMillis() - resultsStartTime > 5000L) {
            short bx = layoutValue(16, 22, 2);
            short by = layoutValue(16, 22, 3);
            bannerC = SpriteOps.createAnimatedSprite(fonts[60], 0, bx, by, 19, 200, 30, 13, 0);
            setItemVisible(16, 25, true);
            showBannerMessage();
         }
      }

      // Phases A, B and C follow from the score: A at once, B at stageMarks[0], C at stageMarks[0]
      // + stageMarks[1]. The checks run in order, so one frame can pass through several.
      int markB = stageMarks[0];
      int markC = stageMarks[0] + stageMarks[1];
      if (phase == 0 && displayedScore >= 0) {
         phase = phaseA;
      }

      if (phase == phaseA && displayedScore >= markB) {
         phase = phaseB;
      }

      if (phase == phaseB && displayedScore >= markC) {
         phase = phaseC;
      }

      // phaseE follows 500 ms after phaseD once levelReady is set. phaseF needs another 200 ms and
      // 7 s since resultsStartTime; it hides the result lines and starts the final tally.
      if (phase == phaseD && levelReady && elapsed - phaseStart > 500L) {
         phase = phaseE;
         fxTime = elapsed;
      }

      boolean shownA = isItemVisible(6);
      boolean shownB = isItemVisible(7);
      boolean shownC = isItemVisible(10);
      boolean shownD = isItemVisible(11);
      if (phase == phaseE && elapsed - fxTime > 200L && System.currentTimeMillis() - resultsStartTime > 7000L) {
         phase = phaseF;
         setItemVisible(16, 11, false);
         setItemVisible(16, 7, false);
         setItemVisible(16, 9, false);
         setItemVisible(16, 6, false);
         setItemVisible(16, 10, false);
         playSound(53);
      }

      if (phase == phaseF) {
         // scoreAcc rises 92 per call, counted in calls rather than time, starting from -92 as set
         // by initResults. scoreDisplay moves from scoreBase towards displayedScore as progress
         // runs from 0 to 2000, so the tally takes about 23 calls.
         int progress = (scoreAcc += 92) < 0 ? 0 : scoreAcc > 2000 ? 2000 : scoreAcc;
         scoreDisplay = scoreBase + (displayedScore - scoreBase) * progress / 2000;
         if (progress >= 2000) {
            phase = phaseG;
         }
      }

      // Menu input is handled only once counting has ended.
      if (phase >= phaseD) {
         if (levelIndex == 9) {
            setSoftKeys(-1, 1);
         } else {
            setSoftKeys(0, 1);
         }

         if (Engine.pointerUsed) {
            if (mode != 2 && mode != 11) {
               selection = 1;
            } else {
               selection = 0;
            }
         }

         // Actions 3 and 10 move the selection back and 4 and 12 move it forward, wrapping around
         // itemCount. Variant 3 holds the selection at 1.
         if (action != 3 && action != 10) {
            if (action == 4 || action == 12) {
               if (variant != 3) {
                  if (++selection > itemCount - 1) {
                     selection = 0;
                  }
               } else {
                  selection = 1;
               }

               playSound(47);
            }
         } else {
            if (variant != 3) {
               if (--selection < 0) {
                  selection = itemCount - 1;
               }
            } else {
               selection = 1;
            }

            playSound(47);
         }

         // A confirm needs redraw, which is false on the frame the count ended, so the key that
         // skipped the count does not also confirm.
         if ((action == 18 || action == 5 || action == 11) && redraw) {
            if (selection == 0) {
               requestA = true;
            } else if (selection == 1) {
               requestB = true;
               clearRequests();
            }
         }

         if (action == 19 && levelIndex != 9) {
            if (mode != 2 && mode != 11) {
               requestC = true;
            } else {
               requestD = true;
            }

            clearRequests();
         }

         // Any request leaves the screen. Ordinary levels reset and set state 30. Variant 3, or
         // level 9, with levelGroup above 3 sets state 29 and shows the star items instead. The
         // banner sprites are released in both cases.
         if (requestD || requestC || requestA || requestB) {
            if (variant != 3 && levelIndex != 9 || levelGroup <= 3) {
               resetLevel();
               stateCode = 30;
            } else {
               stateCode = 29;
               setItemVisible(16, 23, true);
               setItemVisible(16, 24, true);
               setItemVisible(16, 25, true);
               hideBanners();
            }

            if (bannerA != null) {
               SpriteOps.releaseSprite(bannerA);
               bannerA = null;
            }

            if (bannerB != null) {
               SpriteOps.releaseSprite(bannerB);
               bannerB = null;
            }

            if (bannerC != null) {
               SpriteOps.releaseSprite(bannerC);
               bannerC = null;
            }
         }
      }

      // shownA to shownD were read before this frame's phase changes, so each reveal plays its
      // sound only on the frame its line first appears.
      if (!shownA && phase >= phaseA && phase != phaseF) {
         setItemVisible(16, 6, true);
         playSound(21);
      }

      if (!shownB && phase >= phaseB && phase != phaseF) {
         setItemVisible(16, 7, true);
         setItemVisible(16, 9, true);
         playSound(21);
      }

      if (mode != 2 && mode != 11 && !shownC && phase >= phaseC && phase != phaseF) {
         setItemVisible(16, 10, true);
         playSound(21);
      }

      if (mode != 2 && mode != 11 && !shownD && phase >= phaseD && phase != phaseF) {
         setItemVisible(16, 11, true);
         playSound(21);
      }

      if (phase >= phaseD) {
         clearHud();
         setLayoutValue(16, 32, 11, 0);
         setLayoutValue(16, 33, 17, 0);
         redrawHud = false;
         if (variant != 3) {
            setItemState(16, 18, 1);
         }

         if (mode != 2 && mode != 11) {
            setItemState(16, 19, 1);
         }

         for(int item = 0; item < itemCount; ++item) {
            if (selection != item) {
               setLayoutValue(16, item + 18, 20, 0);
            } else {
               setLayoutValue(16, 18 + selection, 20, 1);
            }
         }
      }

      // Scrolls in: while scrollLimit is below the bottom of frame 7 of sheet 60, layers 5 and 12
      // move up by bottom × deltaTime / 1000, which finishes in about one second.
      fonts[60].getFrameBounds(0, 7, boundsBuffer, 0);
      int bottom = boundsBuffer[1] + boundsBuffer[3];
      if (scrollLimit < bottom) {
         int step = bottom * Engine.deltaTime / 1000;
         scrollLimit += step;
         SpriteOps.setPositionAll(5, -step);
         SpriteOps.setPositionAll(12, -step);
      }

   }

   /**
    * Resets every actor immediately, with no falling frame, and drops the references to slot and
    * layer sprites. pieceTotal is then set to 0.
    */
   public static final void clearLevel() {
      int loop;
      for(loop = 0; loop < actorCount; ++loop) {
         resetActor(loop, true);
         slotSprites[loop] = null;
      }

      for(loop = 0; loop < 3; ++loop) {
         layerSprites[loop] = null;
      }

      pieceTotal = 0;
   }

   /**
    * Removes the actor's pieces and returns it to a blank state. For an active type 0, a
    * non-immediate reset plays frame 5 on its sprites and keeps the main sprite in slotSprites,
    * where it outlives the actor. Other active types have their sprite removed. A type 19 reset
    * during stateCode 9 counts a bonus and plays sound 41.
    */
   private static void resetActor(int actorIndex, boolean immediate) {
      Actor ln = actors[actorIndex];
      clearActorPieces(actorIndex);
      if (ln != null) {
         if (ln.type == 19 && stateCode == 9) {
            ++bonusCount;
            playSound(41);
         }

         if (ln.active) {
            if (ln.type == 0) {
               if (!immediate) {
                  SpriteOps.setFrame(ln.sprite, 5, 10);
                  slotSprites[actorIndex] = ln.sprite;

                  for(int loop = 0; loop < ln.childCount; ++loop) {
                     SpriteOps.setFrame(ln.pieceSprites[loop], 5, 10);
                  }
               }
            } else {
               SpriteOps.removeSprite(ln.sprite);
            }
         }

         ln.timer = 0;
         ln.collideFlags = 0;
         ln.type = 0;
         ln.parent = -1;
         ln.active = false;
         ln.radius = 0;
         ln.prevPieceCount = 0;
         ln.x = 0;
         ln.y = 0;
         ln.targetX = 0;
         ln.targetY = 0;
         ln.speed = 0;
         ln.dirX = 0;
         ln.dirY = 0;
         ln.vx = 0;
         ln.vy = 0;
         ln.skipPhysics = false;
         ln.slot = 0;
         ln.sprite = null;
         ln.shadow = null;
         ln.pieceSprites = null;
         ln.pieceSlots = null;
         ln.ownSlot = -1;
         ln.prevKey = 0;
         ln.popPending = false;
         ln.spin = 0;
         ln.cosA = 0;
         ln.sinA = Engine.angleRange;
         ln.distance = 0;
         ln.dist = 0;
         ln.childCount = 0;
         ln.pieceOffsets = null;
         ln.hasChildren = false;
         ln.gAngle = 0;
         ln.angle = 0;
         ln.bounces = 0;
         ln.marked = false;
         ln.minBound = 0;
      }
   }

   /**
    * Subtracts pieceCount from the global pieceTotal and clears all 301 piece slots whatever the
    * count. The bubbles themselves are left as they are.
    */
   private static void clearActorPieces(int actorIndex) {
      Actor ln;
      if ((ln = actors[actorIndex]) != null) {
         pieceTotal -= ln.pieceCount;

         for(int loop = 0; loop < 301; ++loop) {
            ln.pieces[loop] = null;
         }

         ln.pieceCount = 0;
         ln.anchor = null;
         ln.touchCount = 0;
         ln.touchCount2 = 0;
         ln.key = 0;
         ln.minX = 0;
         ln.maxX = 0;
         ln.minY = 0;
         ln.maxY = 0;
      }
   }

   /**
    * The targets are set to the new position too, so the updateActors spring starts at rest there.
    */
   public static final void setPosition(int actorIndex, int x, int y) {
      Actor ln;
      (ln = actors[actorIndex]).x = x;
      ln.y = y;
      ln.targetX = ln.x;
      ln.targetY = ln.y;
   }

   /**
    * For type 16, the first call while gAngle is still 0 captures the parent's position as the
    * centre hx/hy, sets gAngle to the square root of distanceBetween the two and sets angle from
    * atan2 of the offset. The actor's x and y must therefore be set before this call.
    */
   public static final void initActor(int actor, int type, int parent, int offsetX, int offsetY, int period, int subtype) {
      Actor ln;
      (ln = actors[actor]).type = type;
      ln.parent = parent;
      ln.offsetX = offsetX;
      ln.offsetY = offsetY;
      ln.period = period;
      ln.subtype = subtype;
      if (ln.type == 16) {
         Actor n2 = actors[ln.parent];
         if (ln.gAngle == 0) {
            ln.hx = n2.x;
            ln.hy = n2.y;
            ln.gAngle = Engine.sqrt(distanceBetween(n2.x >> 16, n2.y >> 16, ln.x >> 16, ln.y >> 16));
            ln.angle = Engine.angleUnits(Engine.toUnits(Engine.atan2(ln.x - n2.x >> 16, ln.y - n2.y >> 16)));
         }
      }

   }

   /**
    * Limits the turning speed held in distance to ±angleUnits(180).
    */
   public static final void clampSpin(Actor ln) {
      int lim = Engine.angleUnits(180);
      if (ln.distance > lim) {
         ln.distance = lim;
      } else if (ln.distance < -lim) {
         ln.distance = -lim;
      }

   }

   /**
    * Tries a rotation by degrees. It sets cosA/sinA for the future spin, rebuilds the extent from
    * Bubble.track of each piece, then restores cosA/sinA. It returns true only when the overhang
    * past either side would grow, so a group already over an edge may still turn if that shrinks
    * the overhang. The rebuilt extent, which always includes 0, stays in the actor whatever the
    * caller decides.
    */
   private static boolean wouldLeaveScreen(int a, int degrees) {
      Actor n1 = actors[a];
      int leftBefore = Engine.max(0, Bubble.leftEdge - (n1.x + n1.minX));
      int rightBefore = Engine.max(0, n1.x + n1.maxX - Bubble.rightEdge);
      int futureSpin = n1.spin + degrees;
      int savedCos = n1.cosA;
      int savedSin = n1.sinA;
      int wrapped = (futureSpin + 92160) % 92160;
      n1.cosA = Engine.cos(wrapped / 360);
      n1.sinA = Engine.sin(wrapped / 360);
      n1.minX = 0;
      n1.minY = 0;
      n1.maxX = 0;
      n1.maxY = 0;

      for(int b2 = n1.pieceCount - 1; b2 >= 0; --b2) {
         Bubble lp = n1.pieces[b2];
         Bubble.track(a, lp.col, lp.row, false);
         int newX = Bubble.trackX;
         int newY = Bubble.trackY;
         if (newX < n1.minX) {
            n1.minX = newX;
         } else if (newX > n1.maxX) {
            n1.maxX = newX;
         }

         if (newY < n1.minY) {
            n1.minY = newY;
         } else if (newY > n1.maxY) {
            n1.maxY = newY;
         }
      }

      n1.cosA = savedCos;
      n1.sinA = savedSin;
      int leftAfter = Engine.max(0, Bubble.leftEdge - (n1.x + n1.minX));
      int rightAfter = Engine.max(0, n1.x + n1.maxX - Bubble.rightEdge);
      // Example: 2 px past the left edge before the turn and 3 px after gives true, and the caller
      // cancels the turn.
      return !(leftAfter <= leftBefore && rightAfter <= rightBefore);
   }

   /**
    * Rolls a group by its imbalance. offsets is the mean horizontal distance of the pieces from x,
    * shifted right by 8. Small imbalances while the turn is slow are ignored. The torque adds 5%
    * of the offset, damping keeps 93% per 100 ms, and the speed is capped at ±262144. The turn is
    * then cancelled if it would push the group further off screen. pieceCount must be non-zero.
    */
   private static void updateSlide(int a) {
      Actor ln = actors[a];
      if (!ln.skipPhysics) {
         int offsets = 0;

         for(int b = 0; b < ln.pieceCount; ++b) {
            offsets += ln.pieces[b].x - ln.x;
         }

         offsets = offsets / ln.pieceCount >> 8;
         int cy = ln.distance;
         if (Engine.abs(offsets) < Engine.angleRange && Engine.abs(cy) < Engine.angleRange >> 2) {
            offsets = 0;
         }

         cy = cy + (offsets * 5 / 100 << 4) * Engine.deltaTime / 1000;

         for(ln.timer += Engine.deltaTime; ln.timer > 100; ln.timer -= 100) {
            cy = cy * 93 / 100;
         }

         if (cy > 262144) {
            cy = 262144;
         } else if (cy < -262144) {
            cy = -262144;
         }

         ln.distance = cy;
         if (wouldLeaveScreen(a, ln.distance)) {
            ln.distance = 0;
         }

         // spin changes by distance shifted left by 4 per second of deltaTime.
         ln.spin += (ln.distance << 4) * Engine.deltaTime / 1000;
      }

      // skipPhysics is cleared even on frames it suppressed, so it lasts one frame.
      ln.skipPhysics = false;
   }

   /**
    * Type 11 moves freely under gravity (9830400 per second, 150 px/s² in 16.16) on a rope of
    * length radius from the sprite's frame point. Past that length (dist > 0), a spring pulls back
    * along the rope and the spin is steered towards the rope's angle. A negative dist means slack,
    * which drawActors draws as a sagging bar.
    */
   private static void updateBallPhysics(int a) {
      Actor n1 = actors[a];
      n1.x += n1.vx * Engine.deltaTime / 1000;
      n1.y += n1.vy * Engine.deltaTime / 1000;
      n1.spin += n1.distance * Engine.deltaTime / 1000;
      n1.vy += 9830400 * Engine.deltaTime / 1000;
      int xval = (n1.x >> 16) - n1.sprite.frameX;
      int yval = (n1.y >> 16) - n1.sprite.frameY;
      int rval = Engine.sqrt(xval * xval + yval * yval);
      n1.dist = rval - n1.radius;
      if (n1.dist > 0) {
         // pull back towards the anchor once the rope is stretched
         int nx = (xval << 16) / rval;
         int ny = (yval << 16) / rval;
         n1.vx -= nx * n1.dist * 40 / 1000 * Engine.deltaTime;
         n1.vy -= ny * n1.dist * 40 / 1000 * Engine.deltaTime;
         int e = angleDiff(Engine.atan2(xval, yval) - Engine.targetAngle, n1.spin / 360);
         n1.distance += e * 180 * n1.dist * Engine.deltaTime / 1000;
      }

      // Each 100 ms tick keeps 95% of the velocity and 90% of the spin speed, and clampSpin then
      // caps the spin.
      for(n1.timer += Engine.deltaTime; n1.timer > 100; n1.timer -= 100) {
         n1.vx = n1.vx * 95 / 100;
         n1.vy = n1.vy * 95 / 100;
         n1.distance = n1.distance * 90 / 100;
      }

      clampSpin(n1);
   }

   /**
    * Breaks up a group. Every piece is detached (actor -2) and reset. In stateCode 17 it is then
    * thrown outward; otherwise it falls through Bubble.release, unless it has flag 0x4000000, is
    * type 39 or belongs to a type 18 group. Sealed pieces (flag 1) break their seal. Missing or
    * inactive actors are ignored.
    */
   public static final void releaseActor(int a, boolean quiet) {
      Actor n1;
      if ((n1 = actors[a]) != null && n1.active) {
         if (isFlyingType(n1.type) || n1.type == 18) {
            SpriteOps.setVisible(n1.sprite, false);
         }

         int lucky = 0;
         // In a non-quiet release outside mode 3, a successful chance(200) raises sfxCount, and
         // each piece with a negative lockTimer then adds to popCount.
         if (mode != 3 && !quiet && chance(200)) {
            lucky = 1;
            ++sfxCount;
         }

         short count = n1.pieceCount;
         int released = 0;

         for(int b = 0; b < count; ++b) {
            Bubble lp;
            if ((lp = n1.pieces[b]) != null) {
               if (lucky != 0 && lp.lockTimer < 0) {
                  ++popCount;
               }

               lp.actor = -2;
               lp.reset();
               if (stateCode == 17) {
                  // The outward velocity is twice the piece's offset from the group's position.
                  lp.vx = lp.x - n1.x << 1;
                  lp.vy = lp.y - n1.y << 1;
                  lp.flags |= 0x80000;
                  Bubble.launch(lp, randomBetween(2, 8), false);
               } else if ((lp.flags & 0x4000000) == 0 && lp.type != 39) {
                  if (n1.type != 18) {
                     ++released;
                     Bubble.release(lp);
                  }

                  if ((lp.flags & 1) != 0) {
                     Bubble.breakSeal((lp.flags & 0x40000000) == 0);
                  }
               }
            }
         }

         if ((stateCode == 9 || inBonus) && mode != 2) {
            bubbleTotal += released;
            addScore(released * scorePerBubble, 1);
         }

         // A non-quiet release of type 1, 6, 16 or 15 only empties the group and leaves it active.
         // The next updateActors frame then releases it quietly, which resets it. Every other
         // release resets now with the falling frame.
         if (!quiet && (n1.type == 1 || n1.type == 6 || n1.type == 16 || n1.type == 15)) {
            clearActorPieces(a);
         } else {
            resetActor(a, false);
         }

         if (sfxMode == 10) {
            refreshGameMode();
         }

      }
   }

   /**
    * Releases every actor in turn with the same quiet setting.
    */
   public static final void releaseAll(boolean quiet) {
      for(int i = 0; i < actorCount; ++i) {
         releaseActor(i, quiet);
      }

   }

   /**
    * Takes one bubble out of its group. Removing the anchor (0x4000) of a group with no children
    * releases the whole group; with children, reparentPieces moves the anchor role first. The
    * bubble leaves the array by swap-with-last, so piece order is not kept. A piece with a child
    * sprite (0x10) also loses that sprite, shown falling. Bubbles with no group (actor < 0) are
    * ignored.
    */
   public static final void removeFromActor(Bubble lp) {
      int a;
      if ((a = lp.actor) < 0) {
         return;
      }

      boolean bonusBubble = lp.type == 39;
      Actor n1 = actors[a];
      if (lp.isFloating()) {
         --n1.touchCount;
      }

      if ((lp.flags & 0x4000) != 0 && n1.childCount == 0) {
         releaseActor(a, false);
      } else {
         if ((lp.flags & 0x4000) != 0 && n1.childCount > 0) {
            reparentPieces(a);
         }

         --pieceTotal;
         short count = n1.pieceCount;

         for(int b2 = 0; b2 < count; ++b2) {
            if (n1.pieces[b2] == lp) {
               n1.pieces[b2] = n1.pieces[count - 1];
               n1.pieces[count - 1] = null;
               --n1.pieceCount;
               break;
            }
         }

         if ((lp.flags & 0x10) != 0) {
            detachPieceFrom(lp, true, null);
            if (chance(200)) {
               ++sfxCount;
            }
         }
      }

      lp.reset();
      lp.actor = -2;
      // Bonus bubbles get 0x10000 after the reset, the same flag launchers put on the bubbles they
      // take.
      if (bonusBubble) {
         lp.flags |= 0x10000;
      }

   }

   /**
    * Drops every piece that lacks 0x8000 after markConnected runs from the anchor. Type 0 groups
    * with child sprites are split first. Pieces without 0x4000000 that are not type 39 fall and
    * score; others are only removed. A group without an anchor, or a negative index, is left
    * alone.
    */
   public static final void popActorPieces(int a, boolean quiet) {
      if (a < 0) {
         return;
      }

      Actor n1 = actors[a];
      int marked = 0;
      if (n1.childCount > 0 && n1.type == 0) {
         splitActor(a);
      }

      Bubble anchorBubble;
      if ((anchorBubble = n1.anchor) != null) {
         Bubble.clearPending();
         markConnected(anchorBubble, 0);
         marked = 1;
      }

      if (marked != 0) {
         int b2 = 0;
         int hits = 0;

         // pieces no longer connected to the anchor are removed in place, so the index only advances past kept ones
         while(b2 < n1.pieceCount) {
            Bubble lp;
            if ((lp = n1.pieces[b2]).actor == a && (lp.flags & 0x8000) == 0) {
               if (lp.lockTimer < 0) {
                  ++popCount;
               }

               if ((lp.flags & 0x4000000) == 0 && lp.type != 39) {
                  ++hits;
                  removeFromActor(lp);
                  Bubble.release(lp);
                  if ((lp.flags & 1) != 0) {
                     Bubble.breakSeal((lp.flags & 0x40000000) == 0);
                  }
               } else {
                  removeFromActor(lp);
               }

               // In stateCode 17, removed pieces are also thrown outward at twice their offset
               // from the group.
               if (stateCode == 17) {
                  lp.vx = lp.x - n1.x << 1;
                  lp.vy = lp.y - n1.y << 1;
                  lp.flags |= 0x80000;
                  Bubble.launch(lp, randomBetween(2, 8), false);
               }

               continue;
            }

            ++b2;
         }

         bubbleTotal += hits;
         if (!pendingFlag) {
            pendingFlag = true;
         }

         addScore(hits * scorePerBubble, 1);
      }

   }

   /**
    * Splits a type 0 group. It takes the last child-sprite piece left without 0x8000 after tracing
    * from the anchor and turns a free actor slot into a new group at that piece. Every piece then
    * marked from it moves over, with col and row relative to it. The new group gets a push through
    * releaseLayer equal to the old group's offset from its target.
    */
   private static void splitActor(int a) {
      Actor ln;
      Bubble anchorBubble;
      if ((anchorBubble = (ln = actors[a]).anchor) != null) {
         Bubble lp = null;
         Bubble.clearPending();
         markConnected(anchorBubble, 0);

         for(int b2 = ln.pieceCount - 1; b2 >= 0; --b2) {
            Bubble lp1;
            if ((lp1 = ln.pieces[b2]).actor == a && (lp1.flags & 0x8000) == 0 && (lp1.flags & 0x10) != 0) {
               lp = lp1;
               break;
            }
         }

         if (lp != null) {
            // -17 is ~0x10, so this piece no longer counts as a child sprite of the old group.
            lp.flags &= -17;
            int empty = -1;

            for(int i = 0; i < actorCount; ++i) {
               if (!actors[i].active) {
                  empty = i;
                  break;
               }
            }

            if (empty == -1) {
               lp.flags |= 16;
               return;
            }

            int newActor = empty;
            int col = lp.col;
            int row = lp.row;
            Actor ln1 = actors[newActor];
            setPosition(newActor, lp.x, lp.y);
            initActor(newActor, ln.type, -1, 0, 0, 0, 0);
            ln1.hasChildren = true;
            detachPieceFrom(lp, false, ln1);
            Bubble.clearPending();
            markConnected(lp, 0);
            // In mode 9 only the new group is set up, and no pieces move to it.
            if (mode == 9) {
               return;
            }

            for(int b2 = ln.pieceCount - 1; b2 >= 0; --b2) {
               Bubble lp1;
               if (((lp1 = ln.pieces[b2]).flags & 0x8000) != 0) {
                  if ((lp1.flags & 0x10) != 0) {
                     detachPieceFrom(lp1, false, null);
                  }

                  attachTo(lp1, newActor, lp1.col - col, lp1.row - row);
                  if (lp1.isFloating()) {
                     --ln.touchCount;
                  }

                  ln.pieces[b2] = ln.pieces[ln.pieceCount - 1];
                  ln.pieces[ln.pieceCount - 1] = null;
                  --ln.pieceCount;
                  --pieceTotal;
               }
            }

            // prevPieceCount is synced on both groups so that updateActors does not see the move
            // as gained or lost pieces.
            ln.prevPieceCount = ln.pieceCount;
            ln1.prevPieceCount = ln1.pieceCount;
            releaseLayer(newActor, ln.x - ln.targetX, ln.y - ln.targetY);
         }
      }
   }

   /**
    * Removes the child-sprite entry whose column matches the bubble by swapping the last entry
    * into its place. With fall the sprite plays frame 5 instead of being removed, and ln2 takes
    * over the entry's slot. Sprites and slots are moved only for type 0 groups.
    */
   private static void detachPieceFrom(Bubble lp, boolean fall, Actor ln2) {
      Actor ln1 = actors[lp.actor];

      for(int b2 = 0; b2 < ln1.childCount; ++b2) {
         if (lp.col == ln1.pieceOffsets[b2]) {
            if (ln1.type == 0) {
               if (fall) {
                  SpriteOps.setFrame(ln1.pieceSprites[b2], 5, 10);
               } else {
                  SpriteOps.removeSprite(ln1.pieceSprites[b2]);
               }

               if (ln2 != null) {
                  ln2.ownSlot = ln1.pieceSlots[b2];
               }

               ln1.pieceSprites[b2] = ln1.pieceSprites[ln1.childCount - 1];
               ln1.pieceSlots[b2] = ln1.pieceSlots[ln1.childCount - 1];
            }

            ln1.pieceOffsets[b2] = ln1.pieceOffsets[ln1.childCount - 1];
            break;
         }
      }

      --ln1.childCount;
   }

   /**
    * Gives the anchor role to the last piece with a child sprite (0x10). For type 0 the group
    * moves to that piece, and every column and offset shifts by the old anchor's column minus the
    * new one's, so the new anchor takes the old column. Returns the index of the child entry whose
    * offset reached 0, or -1.
    */
   private static int reparentPieces(int a) {
      int b2 = -1;
      Actor ln1 = actors[a];
      Bubble bestPiece = null;

      for(int i = ln1.pieceCount - 1; i >= 0; --i) {
         Bubble lp;
         if (((lp = ln1.pieces[i]).flags & 0x10) != 0) {
            bestPiece = lp;
            break;
         }
      }

      if (bestPiece != null) {
         if (ln1.type == 0) {
            setPosition(a, bestPiece.x, bestPiece.y);
            int delta = ln1.anchor.col - bestPiece.col;

            int i;
            for(i = ln1.pieceCount - 1; i >= 0; --i) {
               ln1.pieces[i].col += delta;
            }

            for(i = 0; i < ln1.childCount; ++i) {
               ln1.pieceOffsets[i] += delta;
               if (ln1.pieceOffsets[i] == 0) {
                  ln1.pieceOffsets[i] += delta;
                  SpriteOps.setPosition(ln1.pieceSprites[i], ln1.x + ln1.pieceOffsets[i] * 524288 >> 16, ln1.y >> 16);
                  b2 = i;
               }
            }
         }

         // -16385 is ~0x4000 and -17 is ~0x10, so the old anchor becomes a child-sprite piece and
         // the new anchor stops being one.
         ln1.anchor.flags &= -16385;
         ln1.anchor.flags |= 16;
         bestPiece.flags |= 16384;
         bestPiece.flags &= -17;
         ln1.anchor = bestPiece;
      }

      return b2;
   }

   /**
    * Acts on type 0 groups only. Piece types other than 28 and 7 flag a pop for the next
    * updateActors. Types 28 and 7 remove one child sprite, either pieceIdx or the one
    * reparentPieces returns when pieceIdx is -1, or release the whole group when it has no
    * children.
    */
   public static final void popPiece(int a, int pieceIdx, int pieceType) {
      Actor n1;
      if ((n1 = actors[a]).type != 0) {
         return;
      }

      if (pieceType != 28 && pieceType != 7) {
         n1.popPending = true;
      } else {
         if (n1.childCount > 0) {
            int b2 = pieceIdx;
            if (pieceIdx == -1) {
               b2 = reparentPieces(a);
            }

            SpriteOps.setFrame(n1.pieceSprites[b2], 5, 10);
            // findPieceAt with row 0 finds the piece in that child column, and its 0x10 bit is
            // cleared.
            findPieceAt(a, n1.pieceOffsets[b2], 0).flags &= -17;
            --n1.childCount;
            n1.pieceOffsets[b2] = n1.pieceOffsets[n1.childCount];
            n1.pieceSprites[b2] = n1.pieceSprites[n1.childCount];
            n1.pieceSlots[b2] = n1.pieceSlots[n1.childCount];
            if (chance(200)) {
               ++sfxCount;
            }
         } else {
            releaseActor(a, false);
         }

         ++popTotal;
      }
   }

   /**
    * Counts groups holding pieces. With all false, a type 15, 16 or 17 group holding only its
    * anchor is left out.
    */
   public static final int countActiveActors(boolean all) {
      int b = 0;

      for(int a1 = 0; a1 < actorCount; ++a1) {
         Actor ln;
         int a2 = (ln = actors[a1]).type;
         if (ln.pieceCount > 0 && (all || a2 != 15 && a2 != 16 && a2 != 17 || ln.pieceCount != 1 || ln.anchor == null)) {
            ++b;
         }
      }

      return b;
   }

   /**
    * Speed is Engine.length of the velocity components shifted right by 8, with the result shifted
    * back left by 8. dirX/dirY are the unit direction in 16.16, rounded to nearest by dividing the
    * doubled value, adding 1 and halving. Example: vx equal to speed gives exactly 65536. Zero
    * speed leaves the old direction.
    */
   public static final void updateSpeedAngle(int a) {
      Actor ln;
      int len = Engine.length((ln = actors[a]).vx >> 8, ln.vy >> 8) << 8;
      ln.speed = len;
      if (ln.speed > 0) {
         ln.dirX = (int)(((long)ln.vx << 16 << 1) / (long)ln.speed + 1L) >> 1;
         ln.dirY = (int)(((long)ln.vy << 16 << 1) / (long)ln.speed + 1L) >> 1;
      }

   }

   /**
    * Linear search that returns null when no piece of the group sits at that col and row.
    */
   public static final Bubble findPieceAt(int a, int col, int row) {
      Actor ln;
      short count = (ln = actors[a]).pieceCount;

      for(int b2 = 0; b2 < count; ++b2) {
         Bubble lp;
         if ((lp = ln.pieces[b2]).col == col && lp.row == row) {
            return lp;
         }
      }

      return null;
   }

   /**
    * From stateCode 17 on, this hides every actor sprite and shadow instead of drawing. Otherwise
    * layer 7 draws the ropes of types 9 and 11 as two offset lines in two colours from ropeTopY to
    * the bob. Other layers draw the hanging lines of types 1 and 6 and the dashed bar that joins
    * each type 1 to its parent.
    */
   public static final void drawActors(int layer) {
      if (stateCode >= 17) {
         for(int b = 0; b < actorCount; ++b) {
            Actor ln;
            if ((ln = actors[b]).sprite != null) {
               SpriteOps.setVisible(ln.sprite, false);
            }

            if (ln.shadow != null) {
               SpriteOps.setVisible(ln.shadow, false);
            }
         }

         return;
      }

      for(int b = 0; b < actorCount; ++b) {
         Actor n1;
         if ((n1 = actors[b]).active) {
            if (layer == 7) {
               if (n1.type == 9) {
                  int anchorX = n1.sprite.frameX;
                  int endX = n1.x >> 16;
                  int endY = n1.y >> 16;
                  Engine.setColor(16746496);
                  Engine.drawLine(anchorX, ropeTopY, endX, endY);
                  Engine.setColor(11162880);
                  Engine.drawLine(anchorX + 1, ropeTopY, endX + 1, endY);
               } else if (n1.type == 11) {
                  int anchorX = n1.sprite.frameX;
                  int endX = n1.x >> 16;
                  int endY = n1.y >> 16;
                  // A slack type 11 rope (dist negative) goes through drawBar with its midpoint
                  // pushed sideways by -dist.
                  if (n1.dist >= 0) {
                     Engine.setColor(43520);
                     Engine.drawLine(anchorX, ropeTopY, endX, endY);
                     Engine.setColor(30464);
                     Engine.drawLine(anchorX + 1, ropeTopY, endX + 1, endY);
                  } else {
                     int midX = (anchorX + endX >> 1) - n1.dist;
                     int midY = ropeTopY + endY >> 1;
                     drawBar(anchorX, ropeTopY, midX, midY, endX, endY, 5, true, 43520, 30464);
                  }
               }
            } else if (n1.type == 1) {
               SpriteSheet sheet;
               (sheet = fonts[29]).getFrameBounds(0, 0, boundsBuffer, 0);
               drawIcon(n1.x >> 16, boundsBuffer[1] + boundsBuffer[3], (n1.y >> 16) - 4 - sheet.getWidth(4));
               // The bar of a type 1 pair is drawn once, by the member with the lower index, and
               // clipped to the span between the two.
               if (b < n1.parent) {
                  Actor n3 = actors[n1.parent];
                  int fromX = n1.x >> 16;
                  int lineY = boundsBuffer[1] + 20;
                  int toX = n3.x >> 16;
                  int dashY = lineY;
                  int dashX = fromX;
                  Engine.setClip(fromX, 0, toX - dashX + 1, Engine.getHeight());
                  Engine.setColor(15645593);
                  Engine.drawLine(dashX, dashY, toX, dashY);
                  Engine.setColor(10040064);
                  Engine.drawLine(dashX, dashY + 1, toX, dashY + 1);
                  Engine.setColor(14518306);
                  // Single-pixel highlight dots every 2 px along the bar.
                  int dashes = (toX - dashX) / 2;

                  for(int k = 0; k < dashes; ++k) {
                     Engine.drawLine(dashX, dashY, dashX, dashY);
                     dashX += 2;
                  }

                  Engine.setClip(0, 0, Engine.getWidth(), Engine.getHeight());
               }
            } else if (n1.type == 6) {
               SpriteSheet sheet = fonts[29];
               drawIcon(n1.x >> 16, floorRow, (n1.y >> 16) - 4 - sheet.getWidth(4));
            }
         }
      }
   }

   /**
    * Draws a two-tone vertical line at x and x + 1 from y1 to y2, with dots every 2 px, clipped to
    * that span, then restores the full-screen clip.
    */
   private static void drawIcon(int x, int y1, int y2) {
      int b2 = y1;
      Engine.setClip(0, y1, Engine.getWidth(), y2 - y1 + 1);
      Engine.setColor(15645593);
      Engine.drawLine(x, y1, x, y2);
      Engine.setColor(10040064);
      Engine.drawLine(x + 1, y1, x + 1, y2);
      Engine.setColor(14518306);
      int lines = (y2 - y1) / 2;

      for(int k = 0; k < lines; ++k) {
         Engine.drawLine(x, b2, x, b2);
         b2 += 2;
      }

      Engine.setClip(0, 0, Engine.getWidth(), Engine.getHeight());
   }

   /**
    * The intervals are closed, so boxes that only touch count as overlapping.
    */
   private static boolean rectsOverlap(int ax0, int ax1, int ay0, int ay1, int bx0, int bx1, int by0, int by1) {
      return ax1 >= bx0 && ax0 <= bx1 && ay1 >= by0 && ay0 <= by1;
   }

   /**
    * A type 18 group hitting bubble lp leaves a new bubble beside lp. angleOf from lp to the group
    * picks one of six slots after the rotation of lp's group is removed. The type 18 group is then
    * released, and n2's prevPieceCount is synced so the added bubble does not count as growth.
    */
   private static void bounceOff(int a, int b, Bubble lp) {
      Actor n1 = actors[a];
      Actor n2 = actors[b];
      int x = n1.x >> 16;
      int y = n1.y >> 16;
      int dx = x - lp.screenX;
      int angle = angleOf(y - lp.screenY, dx);
      if (n2.spin != 0 && (angle -= (n2.spin << 2) / 360) < 0) {
         angle += 1024;
      }

      // Slots are 170 units wide on a 1024-unit turn, with +85 rounding to the nearest slot. (spin
      // << 2) / 360 turns spin into the same units, since 92160 × 4 / 360 = 1024. Example: angle
      // 300 gives 385 / 170 = slot 2.
      int slot = (angle + 85) / 170 % 6;
      Bubble lpx;
      (lpx = Bubble.obtain()).init();
      attachBubble(lpx, lp, slot);
      releaseActor(a, false);
      n2.prevPieceCount = n2.pieceCount;
   }

   /**
    * Acts only on type 13 with a positive level. The velocity becomes dir times the speed from
    * layout table 63, so every positive level gives the same boost.
    */
   public static final void boostActor(int a, int level) {
      if (!isHalted()) {
         Actor ln;
         if ((ln = actors[a]).type == 13 && level > 0) {
            short speed = layoutValue(63, 36, 5);
            ln.vx = ln.dirX * speed;
            ln.vy = ln.dirY * speed;
            ln.speed = speed;
         }

      }
   }

   /**
    * Applies a shot's impact at (x, y) with velocity (vx, vy). Type 9 swings by 3/8 of vx, capped
    * at 20000. Types 8 and 11 spin by how the impact turns the angle to the hit point, weighted by
    * squared distance and capped at 25000, and 11 also gains velocity. Flying types and 18 spin
    * about their pieces' centroid, and their speed is reset to 60. Other types ignore it.
    */
   public static final void applyImpulse(int a, int x, int y, int vx, int vy) {
      if (isHalted()) {
         return;
      }

      Actor ln;
      if ((ln = actors[a]).type == 18) {
         nudgeActor(ln);
      }

      if (!isFlyingType(ln.type) && ln.type != 18) {
         if (ln.type != 8 && ln.type != 11) {
            if (ln.type == 9) {
               int push;
               if (((push = (vx >> 8) * 3 / 8) < 0 ? -push : push) > 20000) {
                  push = (push < 0 ? -1 : 1) * 20000;
               }

               ln.distance -= push;
               clampSpin(ln);
            }

            return;
         }

         int dx = x - ln.x;
         int dy = y - ln.y;
         int aimAngle = Engine.atan2(dx >> 8, dy >> 8);
         int turn = angleDiff(Engine.atan2(dx + vx / 16 >> 8, dy + vy / 16 >> 8), aimAngle);
         int dx1 = dx >> 16;
         int dy1 = dy >> 16;
         int torque;
         if (((torque = turn * 360 * 160 / (Engine.getWidth() * Engine.getWidth() + cannonY * cannonY) * (dx1 * dx1 + dy1 * dy1)) < 0 ? -torque : torque) > 25000) {
            torque = (torque < 0 ? -1 : 1) * 25000;
         }

         ln.distance += torque;
         clampSpin(ln);
         if (ln.type == 11) {
            ln.vx += vx * 3 / 8;
            ln.vy += vy * 3 / 8;
         }

         return;
      }

      int sumX = 0;
      int sumY = 0;

      for(int d = 0; d < ln.pieceCount; ++d) {
         Bubble lp = ln.pieces[d];
         sumX += lp.x;
         sumY += lp.y;
      }

      int centerX = sumX / ln.pieceCount;
      int centerY = sumY / ln.pieceCount;
      int dx1 = x - centerX;
      int dy1 = y - centerY;
      int before = Engine.atan2((dx1 >> 16) - 1, dy1 >> 16);
      int turn = angleDiff(Engine.atan2(dx1 + vx / 16 >> 16, dy1 + vy / 16 >> 16), before);
      int cellX = dx1 >> 16;
      int cellY = dy1 >> 16;
      int distSq;
      // Hits closer than about 11 px (distSq below 128) count as 128, so a hit near the centre
      // still turns the group.
      if ((distSq = cellX * cellX + cellY * cellY) < 128) {
         distSq = 128;
      }

      int torque = turn * 360 * 240 / (Engine.getWidth() * Engine.getWidth() + screenHeight * screenHeight) * distSq;
      ln.distance += torque;
      clampSpin(ln);
      ln.vx += vx >> 3;
      ln.vy += vy >> 3;
      updateSpeedAngle(a);
      // updateSpeedAngle turns the nudged velocity into a unit direction, and the velocity is then
      // rebuilt at a fixed 60 along it.
      ln.vx = ln.dirX * 60;
      ln.vy = ln.dirY * 60;
   }

   /**
    * Wraps a difference into ±half a turn of Engine.turnUnits. Only one wrap is applied, so the
    * inputs must differ by less than one and a half turns. Example: a1 at 0.9 turn and a2 at 0.1
    * turn gives -0.2 turn.
    */
   public static final int angleDiff(int a1, int a2) {
      int diff;
      if ((diff = a1 - a2) > Engine.turnUnits >> 1) {
         diff -= Engine.turnUnits;
      } else if (diff < -(Engine.turnUnits >> 1)) {
         diff += Engine.turnUnits;
      }

      return diff;
   }

   /**
    * Tests the point against the circles of type 0 sprites. There is one for the main sprite and
    * one per child column 8 px apart, each centred 30 px (1966080) from the group's y, with a
    * 983040 limit on Bubble.distanceTo. The first hit is stored in hitActor, with hitPiece -1 for
    * the main sprite or the child index.
    */
   public static final boolean hitsBubble(int x, int y) {
      for(int n1 = 0; n1 < actorCount; ++n1) {
         Actor n2;
         if ((n2 = actors[n1]).pieceCount > 0 && n2.type == 0) {
            if (Bubble.distanceTo(x, y, n2.x, n2.y - 1966080) < 983040) {
               hitActor = n1;
               hitPiece = -1;
               return true;
            }

            for(int i = 0; i < n2.childCount; ++i) {
               if (Bubble.distanceTo(x, y, n2.x + n2.pieceOffsets[i] * 524288, n2.y - 1966080) < 983040) {
                  hitActor = n1;
                  hitPiece = i;
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Types 13 and 19 share the flying movement and wall reflection in updateActors.
    */
   public static final boolean isFlyingType(int type) {
      return type == 13 || type == 19;
   }

   /**
    * Type 19 is the only type that gets the larger collision margin and the hitFlag contact rules.
    */
   private static boolean isSpecialType(int type) {
      return type == 19;
   }

   /**
    * Loads the mapA/mapB/mapC triples from record 0 of "/33", as loadTables does. gameMode is set
    * to -1 even when loading fails.
    */
   public static final void loadMap() {
      try {
         Engine.openResource("/33");
         byte[] data = Engine.readResource(0);
         Engine.closeResource();
         readPos = 0;
         int count;
         mapA = new byte[count = readInt(data)];
         mapB = new byte[count];
         mapC = new byte[count];

         for(int a2 = 0; a2 < count; ++a2) {
            mapA[a2] = readByte(data);
            mapB[a2] = readByte(data);
            mapC[a2] = readByte(data);
         }
      } catch (Exception ex) {
      }

      gameMode = -1;
   }

   /**
    * Returns mapC of the first entry whose mapA and mapB equal a1 and a2, or -1. A negative mapC
    * value lets the search continue. mapA must already be loaded.
    */
   public static final int lookupTile(int a1, int a2) {
      byte b1 = -1;

      for(int b2 = 0; b2 < mapA.length && b1 < 0; ++b2) {
         if (mapA[b2] == a1 && mapB[b2] == a2) {
            b1 = mapC[b2];
         }
      }

      return b1;
   }

   public static final void setGameMode(int newMode) {
      gameMode = newMode;
   }

   public static final int getGameMode() {
      return gameMode;
   }

   /**
    * Mode 3 has its own cleanup. Every active mode then releases modeSprite and sets gameMode to
    * -1.
    */
   public static final void endGameMode() {
      if (gameMode != -1) {
         switch(gameMode) {
         case 3:
            releaseMode3();
            break;
         default:
            break;
         }

         SpriteOps.releaseSprite(modeSprite);
         modeSprite = null;
         gameMode = -1;
      }

   }

   public static final void updateGameMode() {
      if (gameMode != -1) {
         switch(gameMode) {
         case 3:
            updateMode3();
            return;
         default:
            return;
         }
      }

   }

   public static final void refreshGameMode() {
      if (gameMode != -1) {
         switch(gameMode) {
         case 3:
            tickMode3();
            break;
         default:
            break;
         }
      }

   }

   /**
    * Releases the carrier, the cargo and all five launcher sprite pairs and sets every launcher
    * idle.
    */
   public static final void clearCarriers() {
      SpriteOps.releaseSprite(carrierSprite);
      carrierSprite = null;
      SpriteOps.releaseSprite(cargoSprite);
      cargoSprite = null;

      for(int a = 0; a < 5; ++a) {
         SpriteOps.releaseSprite(launcherSprite[a]);
         launcherSprite[a] = null;
         SpriteOps.releaseSprite(aimSprite[a]);
         aimSprite[a] = null;
         launchTargets[a] = null;
         launcherState[a] = 0;
      }

   }

   /**
    * A flying bubble hitting the active carrier's 20×10 box makes it drop its cargo. The bubble is
    * sent off through launch, scores, gets 0x8000 in extraFlags and is counted. The same box
    * around each active launcher stops that launcher stunned, so one bubble can hit several in one
    * call.
    */
   public static final void checkCarrierHit(Bubble lp) {
      Bubble lp1 = lp;
      if (carrierState != 0 && lp1.intersects(carrierX - 10, carrierY - 5, 20, 10)) {
         SpriteOps.setFrame(carrierSprite, carrierFromLeft ? 3 : 2, 30);
         SpriteOps.setAnimation(carrierSprite, carrierFromLeft ? 1 : 0);
         dropCargo();
         Bubble.launch(lp1, 0, false);
         playEffect(45);
         playSound(40);
         addScore(layoutValue(63, 10, 5), 0);
         lp1.extraFlags |= 0x8000;
         ++carrierHits;
         ++bonusHits;
         ++totalHits;
      }

      for(int i = 0; i < 5; ++i) {
         if (launcherState[i] != 0 && lp1.intersects(curX[i] - 10, curY[i] - 5, 20, 10)) {
            stopLauncher(i, true);
            Bubble.launch(lp1, 0, false);
            addScore(layoutValue(63, 10, 5), 0);
            playSound(40);
            lp1.extraFlags |= 0x8000;
            ++bonusHits;
            ++totalHits;
         }
      }

   }

   /**
    * A bubble can take a neighbour in slot only if it is not type 39, is not locked, has actor
    * other than -1, has that neighbour empty and is accepted by canTargetSlot.
    */
   private static boolean canAttach(Bubble lp, int slot) {
      return lp.type == 39 ? false : !Bubble.isLocked(lp) && lp.actor != -1 && slot > -1 && lp.neighbors[slot] == null && lp.canTargetSlot(slot, false);
   }

   /**
    * Picks a random bubble with a free slot from 0 to 3, or 4 and 5 on a rotating group. Slots are
    * tried from 1 round to 0. It chooses a cargo type and starts the carrier flying in from
    * spawnSide. Nothing starts when no bubble qualifies, and while isSlotBusy returns true the
    * call only counts a wait.
    */
   public static final void spawnCarrier() {
      if (isSlotBusy()) {
         ++waitCount;
         return;
      }

      carrierTarget = null;
      Bubble[] candidates = Bubble.sortBuffer;
      int count = 0;

      for(int a2 = 0; a2 < Bubble.bubbleCount; ++a2) {
         Bubble lp;
         if (!canAttach(lp = Bubble.bubbles[a2], 1) && !canAttach(lp, 2) && !canAttach(lp, 3) && !canAttach(lp, 0)) {
            if (lp.actor >= 0 && actors[lp.actor].spin != 0 && (canAttach(lp, 4) || canAttach(lp, 5))) {
               candidates[count] = lp;
               ++count;
            }
         } else {
            candidates[count] = lp;
            ++count;
         }
      }

      int found;
      if (count > 0) {
         carrierTarget = candidates[randomIndex(count)];

         // sortBuffer is shared scratch space and is cleared once the pick is made.
         for(int k = 0; k < candidates.length; ++k) {
            candidates[k] = null;
         }

         for(int k = 0; k < 6; ++k) {
            carrierSlot = (k + 1) % 6;
            if (canAttach(carrierTarget, carrierSlot)) {
               break;
            }
         }

         // In spawnMode the cargo is the pending type, unless that is missing or 28. While
         // bonusTimer runs it is 40. Otherwise it is a random colour on the board, with nextType
         // used instead when that pick gives 40.
         if (Bubble.spawnMode) {
            carrierType = Bubble.pendingType >= 0 && Bubble.pendingType != 28 ? Bubble.pendingType : pickBubbleColor();
         } else if (bonusTimer > 0) {
            carrierType = 40;
         } else if ((carrierType = pickBubbleColor()) == 40) {
            carrierType = nextType;
         }

         found = 1;
      } else {
         found = 0;
      }

      if (found == 0) {
         return;
      }

      carrierStartX = (carrierFromLeft = Bubble.spawnSide == 3) ? -50 : Engine.getWidth() + 50;
      carrierStartY = screenHeight >> 1;
      // Target x is the neighbour cell: 8 px per dx step and 3.5 px (229376) per dy step,
      // converted to pixels. Only horizontal distance sets the flight time, which is at least 1.
      int targetX = carrierTarget.x + Bubble.dx(carrierSlot) * 524288 + Bubble.dy(carrierSlot) * 229376 >> 16;
      carrierTimer = carrierDuration = (carrierStartX - targetX < 0 ? -(carrierStartX - targetX) : carrierStartX - targetX) * 1000 / 16 / 12;
      if (carrierDuration == 0) {
         carrierDuration = 1;
         carrierTimer = 1;
      }

      carrierState = 1;
      int anim = carrierFromLeft ? 1 : 0;
      SpriteOps.setFrame(carrierSprite, anim, 20);
      SpriteOps.setPosition(carrierSprite, carrierStartX, carrierStartY);
      SpriteOps.setVisible(carrierSprite, true);
      SpriteOps.setFrame(cargoSprite, carrierType, 20);
      SpriteOps.setVisible(cargoSprite, true);
   }

   /**
    * Works only while the carrier is arriving (state 1). It turns the carrier to leave by the far
    * side and creates a loose bubble of carrierType at its position with zero velocity, flag
    * 0x80000 and a sprite of its own.
    */
   public static final void dropCargo() {
      if (carrierState == 1) {
         carrierState = 3;
         dropX = carrierX;
         dropY = carrierY;
         carrierStartX = !carrierFromLeft ? -50 : Engine.getWidth() + 50;
         carrierStartY = screenHeight >> 1;
         carrierTimer = carrierDuration = (carrierX - carrierStartX < 0 ? -(carrierX - carrierStartX) : carrierX - carrierStartX) * 1000 / 16 / 12;
         Bubble lp;
         (lp = Bubble.obtain()).type = carrierType;
         lp.actor = -2;
         lp.vx = 0;
         lp.vy = 0;
         lp.moveTo(carrierX, carrierY);
         lp.flags |= 0x80000;
         SpriteOps.setFrame(carrierSprite, carrierFromLeft ? 6 : 5, 20);
         SpriteOps.setVisible(cargoSprite, false);
         lp.sprite = SpriteOps.createSprite(fonts[28], 0, lp.screenX, lp.screenY, lp.type, 100, 20, 10);
         SpriteOps.setMode(lp.sprite);
      }

   }

   /**
    * Sets slot i idle (state 0), recreates its hidden sprites, sets a 2000 ms idle timer, forgets
    * the launch target and clears the shared sortBuffer.
    */
   public static final void resetLauncher(int i) {
      launcherState[i] = 0;
      SpriteOps.releaseSprite(launcherSprite[i]);
      SpriteOps.releaseSprite(aimSprite[i]);
      launcherSprite[i] = SpriteOps.createSprite(fonts[27], 0, 0, 0, 6, 400, 20, 2);
      SpriteOps.setVisible(launcherSprite[i], false);
      SpriteOps.setMode(launcherSprite[i]);
      aimSprite[i] = SpriteOps.createSprite(fonts[28], 0, 0, 0, 0, 399, 20, 2);
      SpriteOps.setVisible(aimSprite[i], false);
      idleTimers[i] = 2000;
      launchTargets[i] = null;

      for(int b2 = 0; b2 < Bubble.sortBuffer.length; ++b2) {
         Bubble.sortBuffer[b2] = null;
      }

   }

   /**
    * Chooses a random bubble with a free neighbour slot as launchTargets[i], with aimSlot being
    * the first free slot tried from 1 round to 0. Returns false when none qualifies or
    * lockedLaunch is set.
    */
   private static boolean findTarget(int i) {
      boolean found = false;
      launchTargets[i] = null;
      Bubble[] sorted = Bubble.sortBuffer;
      int count = 0;

      for(int j = 0; j < Bubble.bubbleCount; ++j) {
         Bubble lp;
         if (!canTargetPiece(lp = Bubble.bubbles[j], 1) && !canTargetPiece(lp, 2) && !canTargetPiece(lp, 3) && !canTargetPiece(lp, 0)) {
            if (lp.actor >= 0 && actors[lp.actor].spin != 0 && (canTargetPiece(lp, 4) || canTargetPiece(lp, 5))) {
               sorted[count] = lp;
               ++count;
            }
         } else {
            sorted[count] = lp;
            ++count;
         }
      }

      if (count > 0 && !lockedLaunch) {
         launchTargets[i] = sorted[randomIndex(count)];

         for(int b3 = 0; b3 < sorted.length; ++b3) {
            sorted[b3] = null;
         }

         for(int b3 = 0; b3 < 6; ++b3) {
            aimSlot[i] = (b3 + 1) % 6;
            if (canTargetPiece(launchTargets[i], aimSlot[i])) {
               break;
            }
         }

         return true;
      }

      return found;
   }

   /**
    * For autoFire, with allowSpecial only anchor or child-sprite pieces qualify, and without it
    * only plain pieces; the type must also pass canFireAt and the bubble must not be locked.
    * Manual targets must be plain, matchable and accepted by canTargetSlot. Neither kind may be on
    * row 0 in mode 2.
    */
   private static boolean canTarget(Bubble lp, int slot, boolean autoFire) {
      if (autoFire) {
         if (lp.actor != -1 && slot > -1 && lp.neighbors[slot] == null && (allowSpecial && ((lp.flags & 0x4000) != 0 || (lp.flags & 0x10) != 0)
               || !allowSpecial && (lp.flags & 0x4000) == 0 && (lp.flags & 0x10) == 0) && (mode != 2 || lp.row != 0)
               && canFireAt(lp.type) && !Bubble.isLocked(lp)) {
            return true;
         }

         return false;
      }

      if (lp.actor != -1 && slot > -1 && lp.neighbors[slot] == null && lp.canTargetSlot(slot, false) && (lp.flags & 0x4000) == 0 && (lp.flags & 0x10) == 0
            && lp.isMatchable() && (mode != 2 || lp.row != 0)) {
         return true;
      }

      return false;
   }

   private static boolean canTargetPiece(Bubble lp, int slot) {
      return lp.actor != -1 && slot > -1 && lp.neighbors[slot] == null && lp.canTargetSlot(slot, false);
   }

   /**
    * Starts the first of five idle launchers. allowSpecial stays true only if every bubble is an
    * anchor or child-sprite piece. With auto set in game mode 2, the target is the
    * matchable bubble with the largest screenY; otherwise it is a random valid target. A target
    * already held by another active launcher cancels the spawn.
    */
   public static final void spawnLauncher(boolean auto) {
      int i;
      for(i = 0; i < 5 && launcherState[i] != 0; ++i) {
      }

      if (i >= 5) {
         return;
      }

      resetLauncher(i);
      aimTargets[i] = null;
      boolean slotAuto = auto;
      Bubble[] sorted = Bubble.sortBuffer;
      int count = 0;
      allowSpecial = true;

      for(int a3 = 0; a3 < Bubble.bubbleCount; ++a3) {
         Bubble lp = Bubble.bubbles[a3];
         if (allowSpecial && (lp.flags & 0x4000) == 0 && (lp.flags & 0x10) == 0) {
            allowSpecial = false;
            break;
         }
      }

      int found;
      pick: {
         if (slotAuto && gameMode == 2) {
            int highest = 0;
            Bubble best = null;

            for(int k = 0; k < Bubble.bubbleCount; ++k) {
               Bubble lp;
               if ((lp = Bubble.bubbles[k]).screenY > highest && lp.isMatchable()) {
                  highest = lp.screenY;
                  best = lp;
               }
            }

            if (best == null) {
               found = 0;
               break pick;
            }

            sorted[0] = best;
            ++count;
         } else {
            for(int k = 0; k < Bubble.bubbleCount; ++k) {
               Bubble lp;
               if (!canTarget(lp = Bubble.bubbles[k], 1, slotAuto) && !canTarget(lp, 2, slotAuto) && !canTarget(lp, 3, slotAuto) && !canTarget(lp, 0, slotAuto)) {
                  if (lp.actor >= 0 && actors[lp.actor].spin != 0 && (canTarget(lp, 4, slotAuto) || canTarget(lp, 5, slotAuto))) {
                     sorted[count] = lp;
                     ++count;
                  }
               } else {
                  sorted[count] = lp;
                  ++count;
               }
            }
         }

         if (count > 0) {
            aimTargets[i] = sorted[randomIndex(count)];
            int other = 0;

            while(true) {
               if (other >= 5) {
                  for(int k = 0; k < sorted.length; ++k) {
                     sorted[k] = null;
                  }

                  aimType[i] = aimTargets[i].type;
                  found = 1;
                  break pick;
               }

               // another active launcher already goes for this bubble
               if (launcherState[other] != 0 && i != other && aimTargets[i] == aimTargets[other]) {
                  break;
               }

               ++other;
            }
         }

         found = 0;
      }

      if (found == 0) {
         resetLauncher(i);
         return;
      }

      // A launcher is flipped when aimDirection is not positive, while auto launchers pick a side
      // at random. Flipped launchers enter from -50, the others from the screen width + 50.
      flipped[i] = aimDirection <= 0;
      if (auto) {
         flipped[i] = Engine.random(0, 2) == 0;
      }

      autoFire[i] = auto;
      startX[i] = flipped[i] ? -50 : Engine.getWidth() + 50;
      startY[i] = screenHeight >> 1;
      int targetX = aimTargets[i].screenX;
      timers[i] = durations[i] = (startX[i] - targetX < 0 ? -(startX[i] - targetX) : startX[i] - targetX) * 1000 / 16 / 12;
      if (durations[i] == 0) {
         durations[i] = 1;
         timers[i] = 1;
      }

      launcherState[i] = 1;
      int anim = flipped[i] ? 6 : 5;
      SpriteOps.setFrame(launcherSprite[i], anim, 20);
      SpriteOps.setPosition(launcherSprite[i], startX[i], startY[i]);
      SpriteOps.setVisible(launcherSprite[i], true);
      SpriteOps.setFrame(aimSprite[i], aimType[i], 20);
      SpriteOps.setPosition(aimSprite[i], startX[i], startY[i]);
      SpriteOps.setVisible(aimSprite[i], false);
   }

   /**
    * Sends a launcher into state 5, leaving by the side opposite its entry. A carrying launcher
    * (state 3) that is stunned starts its launch through startLaunch, while others show a stun
    * frame. A stunned launcher already leaving also launches. Idle launchers are untouched.
    */
   private static void stopLauncher(int i, boolean stunned) {
      if (launcherState[i] != 0 && launcherState[i] != 5) {
         int n;
         if (launcherState[i] == 3) {
            if (stunned) {
               startLaunch(i);
            } else {
               n = flipped[i] ? 1 : 0;
               SpriteOps.setFrame(launcherSprite[i], n, 20);
            }
         } else {
            n = flipped[i] ? 6 : 5;
            if (stunned) {
               SpriteOps.setFrame(launcherSprite[i], flipped[i] ? 3 : 2, 30);
               SpriteOps.setAnimation(launcherSprite[i], n);
            } else {
               SpriteOps.setFrame(launcherSprite[i], n, 20);
            }
         }

         launcherState[i] = 5;
         launcherX[i] = curX[i];
         launcherY[i] = curY[i];
         startX[i] = !flipped[i] ? -50 : Engine.getWidth() + 50;
         startY[i] = screenHeight >> 1;
         timers[i] = durations[i] = (curX[i] - startX[i] < 0 ? -(curX[i] - startX[i]) : curX[i] - startX[i]) * 1000 / 16 / 12;
      } else if (launcherState[i] == 5 && stunned) {
         startLaunch(i);
      }

   }

   /**
    * Centres the cannon, restores its power, ends any bonus and saves cannonY for the recoil in
    * updateAimPreview.
    */
   public static final void resetCannon() {
      cannonX = Engine.getWidth() >> 1;
      cannonPower = 14352384;
      bonusTimer = 0;
      aimReady = true;
      cannonYSaved = cannonY;
   }

   /**
    * Bubble.countTypes is used as a mask of the colours present, and a random one of them is
    * chosen through colorCount and colorAt. With none present, any of seven is chosen.
    */
   private static int pickBubbleColor() {
      int a8;
      if ((a8 = Bubble.countTypes()) > 0) {
         return colorAt(a8, randomIndex(colorCount(a8)) + 1);
      }

      return randomIndex(7);
   }

   /**
    * When the scripted queue is empty and bonusLimit beats a roll of randomIndex(100), it makes a
    * special pick, from bonusFor in mode 2 or the weighted type table otherwise, and refills
    * bonusLimit. Otherwise the colour comes from the scripted pendingTypes queue or a random
    * colour on the board. Each call that ends with the queue empty raises bonusLimit by bonusStep.
    */
   public static final int pickNextColor() {
      int a8;
      if ((a8 = Bubble.countTypes()) == 0) {
         a8 = 127;
      }

      int color;
      if (pendingCount == 0 && bonusLimit > randomIndex(100)) {
         if (mode == 2) {
            color = bonusFor(bonusLevel);
         } else {
            int total = 0;

            for(int k = 0; k < 22; ++k) {
               total += weights[k];
            }

            if (total > 0) {
               // weighted pick from the level's bubble type table
               int roll = randomIndex(total);
               int sum = 0;
               int k = 0;

               do {
                  sum += weights[k];
                  ++k;
               } while(roll >= sum && k <= 22);

               color = bubbleTypes[k - 1];
            } else {
               color = pickBubbleColor();
            }
         }

         bonusLimit = bonusRefill;
      } else {
         color = -1;
         // The overrides are applied in order, and later ones win: forceSpecial gives 2,
         // randomSpecial when Engine.random(0, 11) returns 0 gives specialType(), and mode 6 may
         // target the lowest group.
         if (forceSpecial) {
            color = 2;
         }

         if (randomSpecial && Engine.random(0, 11) == 0) {
            setSpecial(6);
            color = specialType();
         }

         if (mode == 6 && Engine.random(0, 2) == 0) {
            int current = currentType;
            Actor lowest = null;
            int lowestY = 0;

            for(int k = 0; k < actorCount; ++k) {
               Actor other;
               if ((other = actors[k]).pieceCount > 0 && other.y > lowestY) {
                  lowestY = other.y;
                  lowest = other;
               }
            }

            int best;
            if (lowest != null) {
               // most common matchable type in the lowest group
               for(int k = 0; k < 7; ++k) {
                  typeCounts[k] = 0;
               }

               for(int k = 0; k < lowest.pieceCount; ++k) {
                  Bubble lp;
                  if ((lp = lowest.pieces[k]).type != current && lp.isMatchable() && lp.lockTimer < 0) {
                     typeCounts[lp.type]++;
                  }
               }

               int bestType = -1;
               int bestCount = 0;

               for(int k = 0; k < 7; ++k) {
                  // An equal count replaces the current best only when Engine.random(0, 3) returns
                  // 0, so ties do not always favour the lowest type.
                  if (typeCounts[k] > bestCount || typeCounts[k] == bestCount && Engine.random(0, 3) == 0) {
                     bestCount = typeCounts[k];
                     bestType = k;
                  }
               }

               best = bestType;
            } else {
               best = -1;
            }

            int chosen = best;
            if (best != -1) {
               color = chosen;
            }
         }

         if (color == -1) {
            if (pendingCount <= 0) {
               int tries = 0;

               // Up to 20 tries for a colour whose bit is set in the present-colour mask. The
               // value 127 used for an empty board sets all seven bits.
               do {
                  color = randomIndex(7);
                  ++tries;
               } while((1 << color & a8) == 0 && tries < 20);
            } else {
               // The queue is read from the end. When it runs out, it rewinds to pendingTotal
               // while repeats remain, and pendingRepeat -1 means it repeats forever.
               color = pendingTypes[--pendingCount];
               if (pendingCount == 0 && (pendingRepeat == -1 || pendingRepeat > 0)) {
                  pendingCount = pendingTotal;
                  if (pendingRepeat > 0) {
                     --pendingRepeat;
                  }
               }
            }
         }
      }

      if (pendingCount == 0) {
         bonusLimit += bonusStep;
      }

      return color;
   }

   /**
    * Moves the next colour into current and draws a new next colour. Current is shown beside the
    * cannon and next is parked off screen at y -100, and both shot state fields are set to 3.
    */
   public static final void advanceQueue() {
      shotState = 3;
      shotPhase = 3;
      currentType = nextType;
      nextType = pickNextColor();
      SpriteOps.setFrame(currentSprite, currentType, 20);
      SpriteOps.setVisible(currentSprite, true);
      SpriteOps.setPosition(currentSprite, cannonX + 16, cannonY + 7);
      SpriteOps.setFrame(nextSprite, nextType, 20);
      SpriteOps.setVisible(nextSprite, true);
      SpriteOps.setPosition(nextSprite, 0, -100);
      bannerTimer = 250;
   }

   /**
    * Stores the value, plays the burst effect at the cannon and sets shot state 4.
    */
   public static final void burstAtCannon(int value) {
      cannonBurst = value;
      SpriteOps.setAnimationSpeed(SpriteOps.createAnimatedSprite(Bubble.effectSheet, 0, cannonX, cannonY, 0, 400, 10, 1, 49), 48, 3);
      shotState = 4;
   }

   public static final void burstAtQueue(int value) {
      queueBurst = value;
      SpriteOps.setAnimationSpeed(SpriteOps.createAnimatedSprite(Bubble.effectSheet, 0, cannonX + 16, cannonY + 7, 0, 400, 10, 1, 49), 48, 3);
      shotState = 4;
   }

   /**
    * Removes whichever queue sprites exist and sets shot state 6.
    */
   public static final void hideQueue() {
      if (currentSprite != null) {
         SpriteOps.removeSprite(currentSprite);
      }

      if (nextSprite != null) {
         SpriteOps.removeSprite(nextSprite);
      }

      shotState = 6;
   }

   /**
    * Screens 7 and 8 hold the left and right key items. They are cleared, and -1 leaves that side
    * empty.
    */
   public static void setSoftKeys(int left, int right) {
      rightSoftKey = right;
      leftSoftKey = left;
      clearScreenItems(7);
      clearScreenItems(8);
      if (rightSoftKey != -1) {
         setItemState(8, rightSoftKey, 1);
      }

      if (leftSoftKey != -1) {
         setItemState(7, leftSoftKey, 1);
      }

   }

   /**
    * Nothing is drawn on screen 25 unless softKeysOnSplash is set, or on screens 1 and 2. Other
    * screens skip drawing while a popup, menu or overlay is open, except screen 13, which instead
    * skips in state 27 or from 30 on.
    */
   public static void drawSoftKeys() {
      if (screenId == 25 && !softKeysOnSplash) {
         return;
      }

      if (screenId != 2 && screenId != 1) {
         if (screenId != 13 && (popupState != 0 || menuOpen || overlayState != 0)) {
            return;
         }

         if (screenId == 13 && (stateCode == 27 || stateCode >= 30)) {
            return;
         }

         if (screenId == 13 && stateCode < 20) {
            setItemState(8, 2, 1);
         }

         Engine.setClip(0, 0, Engine.getWidth(), Engine.getHeight());
         drawLayer(8);
         drawLayer(7);
         if (screenId == 13 && (variant == 3 || levelIndex == 9) && levelGroup > 3) {
            setLayoutValue(7, 0, 15, 0);
            if (stateCode > 28) {
               setLayoutValue(7, 1, 15, 1);
            } else {
               setLayoutValue(7, 1, 15, 0);
            }
         }

         drawLayerBody(8, false);
         if (stateCode != 29 && (screenId != 33 || tutorialStep != 3 || tutorialDone)) {
            drawLayerBody(7, false);
         }
      }
   }

   /**
    * Resets the results screen. The bonus is 10, 15 or 20% of levelScore for ratings 1 to 3 and 0
    * otherwise. Modes 2 and 11 hide the star items, move five rows 16 along (+26 - 10) and offer
    * one menu item instead of two. Selection starts on the last item.
    */
   public static void initResults() {
      // -92 means the first +92 in updateGameState gives progress 0.
      scoreAcc = -92;
      displayedScore = 0;
      resultsStartTime = System.currentTimeMillis();
      elapsed = 0L;
      phaseStart = 0L;
      clearScreenItems(16);
      phase = 0;
      bannerA = null;
      bannerB = null;
      bannerC = null;
      if (bonusRating == 1) {
         bonusScore = levelScore * 10 / 100;
      } else if (bonusRating == 2) {
         bonusScore = levelScore * 15 / 100;
      } else if (bonusRating == 3) {
         bonusScore = levelScore * 20 / 100;
      } else {
         bonusScore = 0;
      }

      resultsSaved = false;
      scrollLimit = 0;
      resultsText = "";
      resultsRow = 2;
      resultsCol = 0;
      focusItem = -1;
      if (valueB >= 0) {
         selectedOption = optionValues[valueB];
      } else {
         selectedOption = -1;
      }

      redrawHud = false;
      setLayoutValue(16, 33, 17, 0);
      if (mode == 2 || mode == 11) {
         setItemVisible(16, 20, false);
         setItemVisible(16, 21, false);
         setItemVisible(16, 22, false);
         setLayoutValue(16, 6, 2, layoutValue(16, 6, 2) + 26 - 10);
         setLayoutValue(16, 12, 2, layoutValue(16, 12, 2) + 26 - 10);
         setLayoutValue(16, 7, 2, layoutValue(16, 7, 2) + 26 - 10);
         setLayoutValue(16, 13, 2, layoutValue(16, 13, 2) + 26 - 10);
         setLayoutValue(16, 9, 2, layoutValue(16, 9, 2) + 26 - 10);
      }

      if (mode != 2 && mode != 11) {
         itemCount = 2;
      } else {
         itemCount = 1;
      }

      selection = itemCount - 1;
      setLayoutValue(16, 32, 11, 1);
      redrawHud = true;
   }

   public static void resetFocus() {
      for(int n = 0; n < 18; ++n) {
         itemChecked[n] = false;
      }

      focusRow = -1;
      focusCol = -1;
      focusItem = -1;
   }

   /**
    * Result lines appear with their phases and are hidden during phaseF, when the tally and text
    * 107 are drawn instead. The prompt item 33 blinks on bit 512 of the clock, changing about
    * every half second.
    */
   public static void drawResults() {
      drawScreen(16, false, 0, 0);
      drawItemText(Engine.formatNumber(displayedScore, numberFormat), 3);
      if (phase >= phaseF) {
         drawItemText(Engine.formatNumber(scoreDisplay, numberFormat), 5);
      } else {
         drawItemText(Engine.formatNumber(scoreBase, numberFormat), 5);
      }

      if (phase >= phaseA && phase != phaseF) {
         drawItemText("x " + chainCount, 12);
      }

      if (phase >= phaseB && phase != phaseF) {
         drawItemText("x " + bubbleTotal, 13);
      }

      if (mode != 2 && mode != 11 && phase >= phaseC && phase != phaseF) {
         drawItemText("x " + comboCount, 14);
      }

      if (mode != 2 && mode != 11 && phase >= phaseD && phase != phaseF) {
         drawItemText("" + formatTime(playTime / 1000), 15);
      }

      if (phase >= phaseD && phase != phaseF) {
         drawCaption(366);
         drawItemText("" + bonusScore, 17);
      }

      if (redrawHud && (System.currentTimeMillis() & 512L) != 0L) {
         drawItem(16, 33, 0, 0);
      }

      if (phase == phaseF) {
         short x = layoutValue(16, 8, 2);
         short y = layoutValue(16, 8, 3);
         int dx = layoutValue(16, 8, 5) >> 1;
         int dy = layoutValue(16, 8, 6) >> 1;
         short colorIdx = layoutValue(16, 8, 8);
         fonts[3].setColor(colorIdx);
         fonts[3].draw(Engine.graphics, "" + Engine.getText(107), x + dx, y + dy, 3);
      }

   }

   /**
    * Starts a transition lasting transitionFrames(transitionType). The outgoing part also runs
    * unless skipOut is set, lengthened by returnType's frames when the target is screen 4. skipOut
    * is used up by this call.
    */
   public static void beginTransition() {
      transitionDone = false;
      transitionActive = true;
      transitionTime = 0;
      transitionLength = transitionFrames(transitionType);
      if ((screenId == 13 || targetScreen == 13) && needsRefresh()) {
         refreshStatus();
      }

      transitionRunning = false;
      if (!skipOut) {
         outTime = 0;
         outLength = transitionLength;
         if (targetScreen == 4) {
            outLength += transitionFrames(returnType);
         }

         transitionRunning = true;
      }

      skipOut = false;
   }

   /**
    * Frame count for each transition type, with type 5 and unknown types taking 0.
    */
   private static int transitionFrames(int n) {
      switch(n) {
      case 0:
         return 19;
      case 1:
         return 3;
      case 2:
         return 4;
      case 3:
         return 28;
      case 4:
         return 4;
      case 5:
      default:
         return 0;
      case 6:
         return 4;
      case 7:
         return 6;
      case 8:
         return 8;
      case 9:
         return 3;
      case 10:
         return 4;
      case 11:
         return 2;
      case 12:
         return 2;
      case 13:
         return 2;
      }
   }

   /**
    * Once the running transition is done, this enters targetScreen and promotes queuedScreen as
    * the next target. Entering screen 4 arms skipOut, so the next transition skips its outgoing
    * part.
    */
   public static boolean finishTransition() {
      if (transitionActive && transitionDone) {
         if (targetScreen == 4) {
            skipOut = true;
         }

         enterScreen(targetScreen);
         transitionActive = false;
         targetScreen = queuedScreen;
         queuedScreen = -1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Mode 0 draws the message at the fixed point (64, 80), with an optional icon centred
    * horizontally. Mode 2 centres the message at messageY. Mode 1 moves the two confirm items to
    * the soft key positions, draws them, then restores their column-2 layout values.
    */
   public static void drawLoading() {
      Engine.setClip(0, 0, Engine.getWidth(), Engine.getHeight());
      int ydiff = messageY;
      fonts[messageFont].setColor(2);
      if (messageMode == 0) {
         if (iconFont >= 0 && iconFrame >= 0) {
            fonts[messageFont].draw(Engine.graphics, messageText, 64, 80, 3);
            fonts[iconFont].drawAt(Engine.graphics, iconFrame, Engine.getWidth() >> 1, ydiff + (messageHeight >> 1) - (iconHeight >> 2), 0, 0, 0);
         } else {
            fonts[messageFont].draw(Engine.graphics, messageText, 64, 80, 3);
         }
      } else if (messageMode == 2) {
         fonts[messageFont].draw(Engine.graphics, messageText, Engine.getWidth() >> 1, ydiff, 3);
      } else if (messageMode == 1) {
         short x = layoutValue(1, 2, 2);
         short y = layoutValue(1, 3, 2);
         setLayoutValue(1, 2, 2, layoutValue(8, 1, 2));
         setLayoutValue(1, 2, 3, layoutValue(8, 1, 3));
         setLayoutValue(1, 3, 2, layoutValue(7, 0, 2));
         setLayoutValue(1, 3, 3, layoutValue(7, 0, 3));
         drawItemAt(1, 2, 0, 0);
         if (!confirmOnly) {
            drawItemAt(1, 3, 0, 0);
         }

         if (screenId == 13 && confirmOnly) {
            drawItemAt(8, 2, 0, 0);
            drawItemAt(8, 2, 0, 0);
         }

         setLayoutValue(1, 2, 2, x);
         setLayoutValue(1, 3, 2, y);
      }

   }

   /**
    * Alignments 0 to 5 use frames 11 to 16 of sheet 13, and any other value uses 11. The clip is
    * fixed at 128×160.
    */
   public static void drawArrow(int x, int y, int alignment) {
      Engine.graphics.setClip(0, 0, 128, 160);
      int idx;
      switch(alignment) {
      case 0:
         idx = 11;
         break;
      case 1:
         idx = 12;
         break;
      case 2:
         idx = 13;
         break;
      case 3:
         idx = 14;
         break;
      case 4:
         idx = 15;
         break;
      case 5:
         idx = 16;
         break;
      default:
         idx = 11;
      }

      fonts[13].drawFrame(Engine.graphics, idx, x, y, 0);
   }

   /**
    * The zones are 25, 50, 75 and 90% of the layout height past floorRow, in 16.16, and
    * updateActors compares group edges with them. Example: row 20 and height 200 give zoneLow = 70
    * << 16.
    */
   public static void initLevel() {
      floorRow = layoutValue(3, 6, 3);
      topMargin = layoutValue(3, 6, 6);
      short x = layoutValue(3, 6, 3);
      short y = layoutValue(3, 8, 6);
      zoneLow = (x << 16) + (y * 25 / 100 << 16);
      zoneMid = (x << 16) + (y * 50 / 100 << 16);
      zoneHigh = (x << 16) + (y * 75 / 100 << 16);
      zoneTop = (x << 16) + (y * 90 / 100 << 16);
      readPos = levelDataStart;
      // Modes 2 and 11 use one actor and a 300-bubble pool; other modes use five actors and 100.
      if (mode != 11 && mode != 2) {
         Bubble.capacity = 100;
         actorCount = 5;
      } else {
         Bubble.capacity = 300;
         actorCount = 1;
      }

      Bubble.resetPool();
      switch(mode) {
      case 0:
         Bubble.loadBubbles(levelData);
         break;
      case 2:
         loadPuzzleLayout(levelData);
         break;
      case 3:
         loadLayout(levelData);
         break;
      case 11:
         loadSurvivalLayout(levelData);
         break;
      default:
         break;
      }

      if ((levelFlags & 1) != 0) {
         Bubble.prepareLayout(true, true);
      }

      // After the layout, readPos is at the scripted first-bubble queue: a count, then that many
      // bytes. They are stored reversed so that pickNextColor, which reads from the end, gets them
      // in file order.
      int a18 = readInt(levelData);
      pendingCount = a18;
      pendingTotal = a18;
      int a13 = a18;
      (new StringBuffer()).append("m_nFirstBubbleCount ").append(pendingTotal).append(" m_nFirstBubbleCursor ").append(pendingCount);

      while(a13-- > 0) {
         pendingTypes[a13] = readByte(levelData);
      }

      loadExtras(levelData);
      if (fonts[29] != null) {
         // floorY is ropeTopY plus the widths of frames 0 and 4 of sheet 29 plus 4, in 16.16. Type
         // 1 groups are never placed below it.
         floorY = ropeTopY + fonts[29].getWidth(0) + fonts[29].getWidth(4) + 4 << 16;
      } else {
         floorY = 0;
      }

   }

   /**
    * Reads the level header from the shared readPos. It holds mode and flags, limits, difficulty
    * and bonus settings, 22 type weights (copied to both baseWeights and weights), 16 params, and
    * then the mover, trigger and link tables. Unused fields are read only to keep the cursor
    * aligned. An exception ends parsing silently with earlier fields set.
    */
   public static void parseLevel(byte[] data) {
      try {
         mode = readByte(data);
         levelFlags = readByte(data);
         levelLimit = readShort(data);
         readByte(data);
         readByte(data);
         readShort(data);
         readByte(data);
         readByte(data);
         readShort(data);
         pendingRepeat = readByte(data);
         scrolling = readByte(data) != 0;
         readByte(data);
         readByte(data);
         readInt(data);
         readInt(data);
         readInt(data);
         readInt(data);
         difficulty = readByte(data);
         levelSpeed = readByte(data);
         bonusLimit = readByte(data);
         bonusRefill = readByte(data);
         bonusStep = readByte(data);

         for(int a2 = 0; a2 < 22; ++a2) {
            byte b = readByte(data);
            baseWeights[a2] = b;
            weights[a2] = b;
         }

         int a3;
         if ((a3 = readInt(data)) != 16) {
            (new StringBuffer()).append("numparams ").append(a3);
         }

         for(int a2 = 0; a2 < 16; ++a2) {
            // params beyond the stored count become 0, and when the count is above 16 the extra
            // values are left unread.
            params[a2] = a2 < a3 ? readInt(data) : 0;
         }

         rowShift = params[6];
         rowShift = 0;
         moverCount = readInt(data);

         for(int a2 = 0; a2 < moverCount; ++a2) {
            moverX[a2] = readShort(data);
            moverY[a2] = readShort(data);
            moverKind[a2] = readByte(data);
            moverSpeed[a2] = readByte(data);
            moverRange[a2] = readByte(data);
            moverDir[a2] = readByte(data);
            readByte(data);
         }

         readShort(data);
         readShort(data);
         readByte(data);
         readByte(data);
         readByte(data);
         readByte(data);
         readByte(data);
         triggerCount = readInt(data);

         for(int a2 = 0; a2 < triggerCount; ++a2) {
            triggerX[a2] = readShort(data);
            triggerY[a2] = readShort(data);
            triggerKind[a2] = readByte(data);
            triggerArg[a2] = readByte(data);
            readByte(data);
            readByte(data);
            triggerValue[a2] = readByte(data);
         }

         linkCount = readInt(data);

         for(int a2 = 0; a2 < linkCount; ++a2) {
            linkX[a2] = readShort(data);
            linkY[a2] = readShort(data);
            linkKind[a2] = readByte(data);
            linkArg[a2] = readByte(data);
            readByte(data);
            readByte(data);
            linkValue[a2] = readByte(data);
         }
      } catch (Exception ex) {
         return;
      }

   }
}
