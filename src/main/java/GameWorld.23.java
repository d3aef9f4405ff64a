/*
 * Runs the launcher and turn logic of a canvas shooting game. updateGameState advances one step,
 * using frameDelta as elapsed time. In gameState2 10 it runs only the pauseAlpha sequence.
 * Otherwise it steps the hudFocus shot cycle, while updateCameraOffset turns held keys or pointer
 * regions into a clamped aim angle. pickAiMove, advancePiece and the two select methods manage the
 * current and queued piece kinds. All state sits in static fields shared by these methods, and
 * messages read with removeMessage and sent with pushMessage move the phases along. Launched
 * pieces are Unit objects placed in 16.16 fixed point.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Every member shown is static, so all instances share one game state.
 */
public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
  private static int[] colorTable;
  private static boolean started;
  public static int tickCount;
  public static boolean[] flags;
  private static byte[] mapData;
  private static int[] cellIndex;
  private static boolean animationPaused;
  private static int[] levelOffsets2;
  private static Graphics graphics;
  private static char[] charBuffer;
  private static byte[] levelData4;
  private static byte[] compressedData2;
  private static int[] bunchCount;
  private static boolean[] keyPressed;
  private static long startTime;
  private static Effect fadeEffect;
  public static int gameState2;
  private static boolean musicPlaying;
  private static int[] angleTable;
  private static byte[] chunkData;
  private static byte[] tileFlags;
  private static boolean animating;
  private static byte[] animCounts;
  public static boolean gameOver5;
  public static int difficulty2;
  private static byte[] saveBuffer;
  private static int randomCounter;
  private static int repeatLimit;
  private static int repeatsLeft;
  private static int blitzMissLimit;
  public static int coinsEarned;
  public static int screenId;
  private static boolean soundOn;
  private static boolean vibrationOn;
  public static boolean debugMode2;
  public static boolean debugMode3;
  private static int[] damageTable2;
  private static boolean[] blockedFlags;
  private static int[][] randomTable;
  private static boolean bubbleBurst;
  private static byte[][] levelData3;
  public static int hitCount4;
  private static boolean autoFire;
  private static boolean autoAim;
  public static boolean activePowerup;
  private static short bonusValue;
  static boolean iapChecked;
  private static boolean cameraLocked;
  static boolean gameOverFlag;
  private static boolean aiEnabled;
  private static boolean trailEnabled;
  public static int[] clipRect;
  private static int[] healthRegen;
  private static int[] fireRect;
  private static boolean bunchFinished;
  static LevelObject[] units;
  private static int[] counts;
  public static int bossType;
  private static int[][] attackOffsets;
  private static int cameraPhase;
  private static boolean dirty4;
  private static boolean actionPending;
  private static boolean[] keyStates;
  private static short[] tileTypes;
  /**
   * Launcher x. The current piece is drawn at camX and the queued one at camX + 30.
   */
  private static int camX;
  private static int aimHeight;
  private static int baseY;
  /**
   * Aim angle in 16.16 fixed point, kept within plus or minus colorValue. Its integer part feeds
   * sinLookup when a piece is launched.
   */
  private static int cameraSide;
  private static int hudOffsetY;
  private static int colorValue;
  /**
   * Signed turning speed of the aim. Held input ramps it up, and it drops to zero when input stops
   * or reverses.
   */
  private static int hudAlpha;
  /**
   * Multiplies both sine lookups at launch, so it scales launch speed.
   */
  public static int width;
  private static int frameTick;
  /**
   * Phase of the normal shot cycle: 0 aiming, 1 waiting to launch, 2 advancing the queue, 3
   * waiting for the slide, 4 replacing queued kinds, 5 paused, 6 idle.
   */
  private static int hudFocus;
  private static int previousPhase;
  private static int savedColumn;
  private static int savedRow;
  /**
   * Kind of the piece in the launcher.
   */
  private static int aimIndex;
  /**
   * Kind of the queued next piece. A value above 7 gets an extra effect when the slide ends.
   */
  private static int fallbackType;
  private static int gravity;
  private static Effect aimSprite;
  private static Effect menuLabel;
  private static Effect activeButton;
  /**
   * Remaining ticks of the 250-tick slide that moves the queued piece into the launcher. It is
   * zero when no slide runs.
   */
  private static int timeoutTicks;
  private static int idleTicks;
  private static int levelTimerA;
  private static int levelTimerB;
  private static int levelTimerC;
  private static byte[] charWidths;
  public static int bottomY;
  /**
   * Counts quick shots in a row. Reaching 2 triggers the cooldown in phase 1.
   */
  private static int comboCount4;
  /**
   * Set to 3000 after two quick shots. Firing waits until it is zero or below.
   */
  private static int cooldown;
  private static Unit activeSprite;
  private static short[] rotateKeys;
  private static short[] rotateValues;
  private static boolean shootingLocked;
  private static int ringTimer;
  private static boolean hintsEnabled;
  private static int hintIndex;
  private static int hintTimer;
  private static int hintCount2;
  private static int leftX;
  private static int maxY;
  private static int phase;
  private static boolean aggressive;
  private static boolean canDrop;
  private static int[][] groupLinks;
  private static boolean shaking;
  private static boolean landed;
  private static boolean bonusActive;
  private static boolean bubblesMoving;
  private static byte[][] patterns;
  private static int bonusCount;
  private static int fillRate;
  private static int comboReset;
  private static int blitzMisses;
  private static int blitzBonus;
  private static int bonusTimer2;
  private static Effect centerSlot;
  private static Effect actionButton;
  private static int actionButtonY;
  private static boolean gameOver4;
  private static Effect focusLayer;
  /**
   * Step, 0 to 5, of the gameState2 10 sequence, in which one board piece is lifted to the
   * launcher and fired.
   */
  private static int pauseAlpha;
  private static int pauseX;
  private static int pauseY;
  private static Unit lockedTarget;
  /**
   * Delay before a lifted piece starts gliding. Negative while it moves.
   */
  private static int waitTicks;
  private static int stepCount;
  private static int startX2;
  private static int startY2;
  private static boolean isBusy2;
  private static int deadline;
  public static SpriteSheet[] sprites;
  private static Display display;
  static int frameDelta;

  /**
   * In gameState2 10 only the pauseAlpha sequence runs, then the method returns. Otherwise it
   * turns the aim, handles messages and steps hudFocus. That path always ends by refreshing the
   * flying bubbles.
   */
  private static void updateGameState() {
    if (gameState2 == 10) {
      // Leaving screen 9 or ending the game drops any held target and stops its focus effect.
      if (gameOver4 || screenId != 9) {
        if (lockedTarget != null) {
          Effect.stop(focusLayer);
          lockedTarget = null;
        }
        return;
      }

      switch (pauseAlpha) {
        case 5:
          // Step 5 holds until no effects or spawned units remain, then returns to picking.
          if (Unit.effectCount > 0 || Unit.spawnedFlag) {
            break;
          }

          pauseAlpha = 0;
          break;

        case 0:
          // isBusy2 records that the last launch ended with message 92. In that case a clear board
          // pushes 28 and sets actionPending, instead of pushing 51.
          if (isBusy2) {
            if (Unit.redrawNeeded)
              pushMessage(50);
            else if (isLevelClear()) {
              actionPending = true;
              pushMessage(28);
            }

            isBusy2 = false;
          } else {
            if (Unit.redrawNeeded)
              pushMessage(50);
            else if (isLevelClear() && cameraPhase == 0 && Unit.effectCount <= 0
                && !Unit.spawnedFlag) {
              pushMessage(51);
            }

          }

          pauseAlpha = 0;

          updateCameraOffset();
          updateFlyingBubbles();

          // The sprite 18 and sprite 20 regions are touch areas for changing the target. Both call
          // pickTarget(true), and the pointer counts only while isStateNot1Or3Or4(0) holds.
          getSpriteBounds(3, 18, 0, 0, clipRect);
          getSpriteBounds(3, 20, 0, 0, healthRegen);

          if (isKeyHeld(10) || isKeyHeld(3)
              || isStateNot1Or3Or4(0) && isPointerInBounds(clipRect)) {
            pickTarget(true);
          } else if (isKeyHeld(12) || isKeyHeld(4)
              || isStateNot1Or3Or4(0) && isPointerInBounds(healthRegen)) {
            pickTarget(true);
          } else {
            pickTarget(false);
          }

          // updateCameraOffset has just set leftX and maxY to 12, so these are the fire regions of
          // sprite 12.
          getSpriteBounds(3, leftX, 0, 0, clipRect);
          getSpriteBounds(3, maxY, 0, 0, healthRegen);

          if ((isState2(0) && (isPointerInBounds(clipRect) || isPointerInBounds(healthRegen))
              || isKeyDown(5) || isKeyDown(11) || removeMessage(37))) {
            // Only an unblocked target is lifted. It leaves the board, bit 0x20 is swapped for
            // 0x80, and 500 waitTicks pass before it moves.
            if (lockedTarget != null && !isBlocked(lockedTarget)) {
              removeBubble(lockedTarget);
              Effect.stop(focusLayer);
              lockedTarget.extraFlags &= -33;
              lockedTarget.extraFlags |= 0x80;
              waitTicks = 500;
              pauseAlpha = 1;
              playSoundEffect(23, 1, false, false);
              activeSprite = lockedTarget;
            }
          }

          break;
        case 1:
          // The frame that takes waitTicks below zero swaps bit 0x80 for 0x40 and records the
          // glide's start position.
          if (waitTicks >= 0) {
            if ((waitTicks -= frameDelta) < 0) {
              lockedTarget.extraFlags &= -129;
              lockedTarget.extraFlags |= 0x40;
              stepCount = 0;
              startX2 = lockedTarget.screenX;

              startY2 = lockedTarget.screenY;
            }
            break;
          }

          stepCount++;

          // dirX is the side the piece moves toward. The clamp below uses it so x never overshoots
          // pauseX.
          int dirX = (lockedTarget.posX >> 16) > pauseX ? -1 : 1;
          int dx = (lockedTarget.posX >> 16) - pauseX;
          int dy = pauseY - (lockedTarget.posY >> 16);

          if (dx < 0)
            dx = -dx;

          if (dx > 0) {
            // eased interpolation from the start position towards the target
            int t = (int) ((((long) (stepCount << 8)) << 8 << 1) / 3840 + 1L) >> 1;
            // t rounds stepCount × 65536 / 3840. At step 15: 15 × 131072 / 3840 = 512, plus 1,
            // halved gives 256, the full distance. Step 1 gives 17. eased scales t by
            // damageLookup(t) / 256, and the new position is startX2 plus the distance times eased
            // / 256, shifted back to 16.16.
            int eased = (int) ((long) t * damageLookup(t) + 128 >> 8);
            lockedTarget.posX =
                (int) ((long) ((pauseX - startX2) << 8) * eased + 128 >> 8) + (startX2 << 8) << 8;

            if (dirX == -1)
              lockedTarget.posX = ((lockedTarget.posX >> 16 > pauseX) ? lockedTarget.posX : pauseX << 16);
            else
              lockedTarget.posX = ((lockedTarget.posX >> 16 < pauseX) ? lockedTarget.posX : pauseX << 16);
          } else
            lockedTarget.posX = pauseX << 16;

          if (dy > 0) {
            // The vertical glide uses the same curve. The row snaps to pauseY once it reaches or
            // passes it, because dy is then not positive.
            int t = (int) ((((long) (stepCount << 8)) << 8 << 1) / 3840 + 1L) >> 1;
            int eased = (int) ((long) t * damageLookup(t) + 128 >> 8);
            lockedTarget.posY =
                (int) ((long) ((pauseY - startY2) << 8) * eased + 128 >> 8) + (startY2 << 8) << 8;
          } else
            lockedTarget.posY = pauseY << 16;

          // Arrival at both targets makes the lifted piece the launcher's current kind and shows
          // the launcher sprites.
          if ((lockedTarget.posY == pauseY << 16) && (lockedTarget.posX == pauseX << 16)) {
            pauseAlpha = 2;
            lockedTarget.extraFlags &= -65;
            lockedTarget.flags |= 0x10000;
            Effect.setFrame(menuLabel, lockedTarget.kind, 20);
            aimIndex = lockedTarget.kind;
            Effect.setPosition(menuLabel, camX, aimHeight - 33);
            Effect.setVisible(menuLabel, true);
            Effect.setVisible(aimSprite, true);
            bubblesMoving = true;
            lockedTarget = null;
          }

          break;
        case 2:
          updateCameraOffset();
          updateFlyingBubbles();

          getSpriteBounds(3, leftX, 0, 0, clipRect);
          getSpriteBounds(3, maxY, 0, 0, healthRegen);

          if ((isState2(0) && (isPointerInBounds(clipRect) || isPointerInBounds(healthRegen))
              || isKeyDown(5) || isKeyDown(11) || removeMessage(37))) {
            // A shot within 500 idle ticks of the previous one raises comboCount4. A slower shot
            // resets it.
            if (idleTicks < 500) {
              comboCount4++;
            } else
              comboCount4 = 0;

            showActionButton();
            hintIndex++;
            idleTicks = 0;
            bubblesMoving = false;
            updateFlyingBubbles();
            pauseAlpha = 3;
          }
          break;
        case 3:
          // Step 3 waits for message 25, then launches the lifted kind along the aim angle, the
          // same way hudFocus 1 does.
          if (!removeMessage(25))
            break;
          frameTick++;

          Unit u;

          if ((u = Unit.allocUnit()) != null) {
            u.posX = camX << 16;
            u.posY = (aimHeight -33) << 16;
            // The velocity components are sinLookup at the aim angle plus 512 and plus 768, each
            // multiplied by width.
            u.velX = sinLookup((cameraSide >> 16) + 512);
            u.velY = sinLookup(((cameraSide >> 16) + 512) + 256);
            u.velX *= width;
            u.velY *= width;
            u.chooseFacing();
            u.kind = aimIndex;
            u.syncScreenPos();
            Unit.clearEffect(u);
            u.extraFlags |= 0x10;
            activeSprite = u;
          }

          Effect.setVisible(menuLabel, false);
          pauseAlpha = 4;
          deadline = 1200;
          break;
        case 4:
          // Step 4 ends on message 81 or 92, or after 1200 ticks. isBusy2 keeps whether message 92
          // came, for use in step 0.
          deadline -= frameDelta;
          isBusy2 = removeMessage(92);

          if (removeMessage(81) || isBusy2 || deadline < 0)
            pauseAlpha = 5;

          break;
      }

      return;
    }

    updateCameraOffset();
    // aimAssist is off only at difficulty2 2. Then firing is refused while Unit.hostileVisible is
    // set, and phase 3 waits for the slide to finish.
    boolean aimAssist = difficulty2 == 2 ? false : true;
    if (removeMessage(30))
      Effect.spawn(114, 4, 0, 80, 280, 1, false, 100);
    // Screen ids 11 and above force the pause phase and lock shooting every frame. Message 40
    // pauses and saves the phase to return to, unless the game is already paused.
    if (screenId >= 11) {
      shootingLocked = true;
      hudFocus = 5;
    } else if (removeMessage(40)) {
      if (hudFocus != 5)
        previousPhase = hudFocus;

      hudFocus = 5;
    } else if (removeMessage(38))
      shootingLocked = true;
    else if (removeMessage(39))
      shootingLocked = false;

    if (hudFocus != 5) {
      int _matchIdx = -1;

      // Only the first rotateKeys entry whose message is found starts a replacement, using the
      // kind at the same index in rotateValues.
      for (int i = 0, s = rotateKeys.length; i < s; i++) {
        if (removeMessage(rotateKeys[i])) {
          _matchIdx = i;
          break;
        }
      }

      if (_matchIdx >= 0)
        beginTileSelect(rotateValues[_matchIdx]);

      if (timeoutTicks > 0) {
        if (!animationPaused) {
          // val is the slide fraction in 16.16: 65536 at 250 ticks and 0 at the end. At the start
          // the current piece sits at the queued slot, camX + 30 and aimHeight + 9, less a sine
          // bump scaled by 40. At the end it reaches camX, aimHeight, so it arcs toward the
          // launcher.
          int val = (timeoutTicks << 16) / 250;

          int ptX = (camX) + ((val * 30) >> 16);
          int ptY = ((aimHeight) + ((val * 9) >> 16) ) - ((sinLookup(val * 512 >> 16) * 40) >> 16);
          Effect.setPosition(menuLabel, ptX, ptY - 33);

          ptX = camX + 30;
          // The new queued piece rises from 12 below its slot to the slot as the ticks run out.
          ptY = (aimHeight) + 9 + (12 * timeoutTicks / 250);
          Effect.setPosition(activeButton, ptX, ptY - 33);

          if ((timeoutTicks -= frameDelta) < 0) {
            timeoutTicks = 0;

            if (fallbackType > 7)
              Effect.createEffect(sprites[28], 0, ptX, ptY - 33, 142, 500, 10, 12, 0);
          }

          // In gameState2 2, each finished slide adds fillRate to comboReset, never above 12.
          if (gameState2 == 2 && timeoutTicks == 0 && comboReset < 12) {
            if ((comboReset += fillRate) > 12)
              comboReset = 12;
          }
        }
      } else {
        if (gameState2 != 10 && !bonusActive) {
          getSpriteBounds(3, 26, 0, 0, clipRect);

          // Hovering the swap region adds 4 to the value set on sprites 13 and 17.
          if(isStateNot1Or3Or4(0) && isPointerInBounds(clipRect)) {
            setSpriteValue(3, 13, 3, hintTimer + 4);
            setSpriteValue(3, 17, 3, hintTimer + 4);
          } else {
            setSpriteValue(3, 13, 3, hintTimer);
            setSpriteValue(3, 17, 3, hintTimer);
          }

          // A swap exchanges the current and queued kinds unless gameOver4 is set. A swap made
          // while ringTimer is positive and hintsEnabled is set, which holds only after a shot,
          // triggers setPageFor(11) or message 28. ringTimer is then held at 2 or more.
          if (isKeyDown(13) || isState2(0) && isPointerInBounds(clipRect)) {
            int fb = fallbackType;
            playSoundEffect(21, 1, false, false);

            if (gameOver4 == false) {
              fallbackType = aimIndex;
              aimIndex = fb;
              Effect.setFrame(menuLabel, aimIndex, 20);
              Effect.setVisible(menuLabel, true);
              Effect.setFrame(activeButton, fallbackType, 20);
              Effect.setVisible(activeButton, true);
              Effect.setBounds(actionButton, 17, 30, actionButtonY, 20, 0);

              if (ringTimer > 0 && hintsEnabled) {
                if (iapChecked)
                  setPageFor(11);
                else {
                  pushMessage(28);
                  hitCount4++;
                }
              }

              Unit.waveSpawnCount++;

              if (ringTimer < 2)
                ringTimer = 2;

              hintsEnabled = false;

              landed = true;
            }
          }
        }

        // With no slide running, both pieces rest in their slots every frame.
        Effect.setPosition(menuLabel, camX, aimHeight - 33);
        Effect.setPosition(activeButton, camX + 30, (aimHeight + 9 - 33) + 6);
      }

      Effect.setPosition(aimSprite, camX, aimHeight - 33);

      // placeSlots runs only on the frame where cooldown goes from positive to zero or below.
      // cooldown keeps falling past zero, and only cooldown > 0 is tested.
      if (cooldown > 0) {
        if ((cooldown - frameDelta) <= 0)
          placeSlots(0, 20, -1, -1);
      }

      cooldown -= frameDelta;
    }

    switch (hudFocus) {
      case 0:
        Effect.setVisible(menuLabel, true);
        Effect.setVisible(activeButton, true);

        boolean cooling = cooldown > 0;
        bubblesMoving = !cooling;

        getSpriteBounds(3, leftX, 0, 0, clipRect);
        getSpriteBounds(3, maxY, 0, 0, healthRegen);
        getSpriteBounds(3, 19, 0, 0, fireRect);

        // A shot needs no cooldown, no lock, and a fire input: a tap in the fire region while
        // canDrop is set, key 5 or 11, or message 37.
        if (!cooling && !shootingLocked && (isState2(0) && isPointerInBounds(
            fireRect) && canDrop || isKeyDown(5)
            || isKeyDown(11) || removeMessage(37))) {

          // A refused shot breaks out of the switch, which also skips the replacement check below
          // for that frame.
          if ((!aimAssist && Unit.hostileVisible) || getState(centerSlot) == 1
              || (difficulty2 == 2 && (Unit.effectCount > 0 || phase == 2)))
            break;

          if (idleTicks < 500)
            comboCount4++;
          else
            comboCount4 = 0;

          if (ringTimer > 0)
            ringTimer--;

          hintsEnabled = true;
          showActionButton();

          hintIndex++;
          idleTicks = 0;
          hudFocus = 1;
          hintCount2 = 0;

          Unit.bounceCount = 0;

          if (gameState2 == 11)
            debugMode3 = false;

          bunchFinished = false;
          break;
        }

        int allowedMask;

        // replace queued pieces whose kind no longer exists on the board
        if (frameTick >= repeatLimit && repeatsLeft != -1 && difficulty2 != 2
            && (allowedMask = Unit.idleKindMask) > 0) {
          // Both kinds are saved first so message 48 in phase 4 can apply them. beginTileSelect
          // then overwrites savedColumn with the new kind. Only kinds below 7 that are missing
          // from idleKindMask are replaced.
          savedColumn = aimIndex;
          savedRow = fallbackType;

          if (aimIndex < 7 && (1 << aimIndex & allowedMask) == 0)
            beginTileSelect(pickAiMove());

          if (fallbackType < 7 && (1 << fallbackType & allowedMask) == 0)
            beginSecondSelect(pickAiMove());
        }

        break;
      case 1:
        bubblesMoving = false;

        // Phase 1 launches on message 25 or after 3000 accumulated ticks, so the launch happens
        // even without the message.
        hintCount2 += frameDelta;
        if (!removeMessage(25) && hintCount2 <= 3000)
          break;

        hintCount2 = 0;
        frameTick++;
        Unit.warned = false;

        Unit u;

        if ((u = Unit.allocUnit()) != null) {
          // While bonusTimer2 is positive the piece starts from baseY instead of aimHeight.
          int _o = bonusTimer2 > 0 ? baseY : aimHeight;
          u.posX = camX << 16;
          u.posY = (_o -33) << 16;
          u.velX = sinLookup((cameraSide >> 16) + 512);
          u.velY = sinLookup(((cameraSide >> 16) + 512) + 256);
          u.velX *= width;
          u.velY *= width;
          u.chooseFacing();
          u.kind = aimIndex;
          u.syncScreenPos();
          u.extraFlags |= 0x10;
          activeSprite = u;
        }

        hudFocus = 2;

        // Two quick shots in a row end in a 3000-tick cooldown. The first raises comboCount4 to 1,
        // the second to 2, and this resets it.
        if (comboCount4 >= 2) {
          comboCount4 = 0;
          cooldown = 3000;
        }

        if (gameState2 == 11) {
          blitzMisses = blitzMissLimit;
          blitzBonus = coinsEarned;
        }
        break;
      case 2:
        vibrate(50);
        bubblesMoving = false;
        advancePiece();
        hudFocus = 3;
        break;
      case 3:
        bubblesMoving = false;

        // With aimAssist the cycle returns to aiming at once. Otherwise it waits for the slide to
        // finish.
        if (aimAssist || timeoutTicks <= 0)
          hudFocus = 0;

        break;
      case 4:
        bubblesMoving = false;

        // Message 48 applies the saved kinds and message 49 ends the replacement. Both can arrive
        // in the same frame.
        if (removeMessage(48)) {
          aimIndex = savedColumn;
          Effect.setFrame(menuLabel, aimIndex, 20);

          fallbackType = savedRow;
          Effect.setFrame(activeButton, fallbackType, 20);
        }

        if (removeMessage(49))
          hudFocus = 0;

        break;
      case 5:
        bubblesMoving = false;
        Effect.setVisible(aimSprite, false);

        // Message 41 ends the pause and returns to the phase saved when it began.
        if (removeMessage(41)) {
          Effect.setVisible(aimSprite, true);
          hudFocus = previousPhase;
        }

        break;
      case 6:
        bubblesMoving = false;
        break;
    }

    // idleTicks counts only on screen 9 while the game runs, so time elsewhere does not count
    // toward the 500-tick combo window.
    if (!gameOver5 && screenId == 9)
      idleTicks += frameDelta;

    updateFlyingBubbles();
  }

  /**
   * Picks among the kinds whose bit is set in Unit.idleKindMask, via findNthSetBit with n = 1 +
   * randomBelow(bit count). For example, mask 0b10110 has three set bits, so n is 1 plus
   * randomBelow(3). An empty mask falls back to randomBelow(7).
   */
  private static int pickRandomTile() {
    int mask;
    if((mask = Unit.idleKindMask) > 0)
      return findNthSetBit(mask, 1 + randomBelow(countSetBits(mask)));
    else
      return randomBelow(7);
  }

  /**
   * Chooses the next queued kind. A special pick happens when randomCounter is 0 and levelTimerA
   * beats randomBelow(100); levelTimerA then resets to levelTimerB. Each call without a replay
   * adds levelTimerC to levelTimerA, so the chance rises until a special piece comes. Otherwise
   * the forced rules apply, each later one overriding the earlier, then the replay buffer, then a
   * random kind on the board.
   */
  private static int pickAiMove() {
    int mask;
    // An empty board mask allows all seven kinds.
    if ((mask = Unit.idleKindMask) == 0)
      mask = 127;

    int tile, _cur;

    if (randomCounter == 0 && levelTimerA > randomBelow(100)) {
      if (gameState2 == 2) {
        int _bi = bonusCount;
        int _start = randomRange(0, 5);

        // first special piece (kind 7 or above) of the pattern, from a random column
        tile = 0;
        for (int i = 0; i < 5; i++) {
          int _col = (_start + i) % 5;
          if (patterns[_bi][_col] >= 7) {
            tile = patterns[_bi][_col];
            break;
          }
        }
      } else {
        _cur = 0;
        // Sums the 22 weights in charWidths. A draw stops at the entry where the running total
        // first reaches it. Example: weights 3, 0, 5 sum to 8, and a draw of 4 passes totals 3 and
        // 3 and stops at 8. k is then 3, so tileTypes[2] is used.
        for (int j = 0; j < 22; j++)
          _cur += (int) charWidths[j];

        if (_cur > 0) {
          tile = randomBelow(_cur);
          int total = 0;

          int k = 0;
          do {
            total += (int) charWidths[k];
            k++;
          } while (tile > total && k <= 22);

          tile = tileTypes[k - 1];
        } else
          tile = pickRandomTile();
      }

      levelTimerA = levelTimerB;
    } else {
      tile = -1;

      if (activePowerup)
        tile = 2;

      if (aiEnabled && randomRange(0, 11) == 0) {
        setPageFor(9);
        tile = pickWeightedCandidate();
      }

      if (gameState2 == 6 && randomRange(0, 2) == 0) {
        int _ct = aimIndex;
        int _mb = 0;
        LevelObject _sq = null;

        // Finds, among the 80 units entries, the group that has members and the highest rank.
        for (int i = 0; i < 80; i++) {
          LevelObject _u = units[i];

          if(_u.unitCount > 0 && _u.rank > _mb) {
            _mb = _u.rank;
            _sq = _u;
          }
        }

        int _old;
        if(_sq != null) {
          for(int i = 0; i < 7; i++)
            counts[i] = 0;

          for(int i = 0; i < _sq.unitCount; i++) {
            Unit _u;
            if((_u = _sq.members[i]).kind == _ct)
              continue;
            // Counts only soldier members whose actionTimer is below zero and whose kind differs
            // from the current one.
            if (_u.isSoldier() && _u.actionTimer < 0)
              counts[_u.kind]++;
          }

          // most frequent other kind in the largest group, ties broken at random
          _old = -1;
          int _max = 0;
          for(int j = 0; j < 7; j++) {
            // A count equal to the running maximum, zero included, replaces it when randomRange(0,
            // 3) returns 0.
            if(counts[j] > _max || counts[j] == _max && randomRange(0, 3) == 0) {
              _max = counts[j];
              _old = j;
            }
          }
        } else
          _old = -1;

        if (_old != -1)
          tile = _old;
      }

      if (tile == -1) {
        int _count = 0;

        // The replay buffer is read from its end. When it empties it restarts with repeatLimit
        // entries while repeatsLeft is -1 or positive, and each restart uses up one of
        // repeatsLeft.
        if (randomCounter > 0) {
          tile = saveBuffer[--randomCounter];

          if (randomCounter != 0 || (repeatsLeft != -1 && repeatsLeft <= 0))
            ;
          else {
            randomCounter = repeatLimit;

            if (repeatsLeft > 0)
              repeatsLeft--;
          }
        } else {
          // Draws up to 20 random kinds until one is on the board. After 20 misses the last draw
          // is kept.
          do {
            tile = randomBelow(7);
            _cur = (1 << tile);
            _count++;
          } while(((_cur & mask) == 0) && _count < 20);
        }
      }
    }

    if (randomCounter == 0)
      levelTimerA += levelTimerC;

    return tile;
  }

  /**
   * Moves the queued kind into the launcher, draws a new queued kind and starts the 250-tick
   * slide. The current sprite starts at the queued slot, and the queued sprite is parked off
   * screen at y -100 until the slide places it. previousPhase is also 3, so a pause returns to the
   * slide wait.
   */
  private static void advancePiece() {
    hudFocus = 3;
    previousPhase = 3;
    aimIndex = fallbackType;
    fallbackType = pickAiMove();

    Effect.setFrame(menuLabel, aimIndex, 20);
    Effect.setVisible(menuLabel, true);
    Effect.setPosition(menuLabel, camX + 30, aimHeight + 9 - 33);
    Effect.setFrame(activeButton, fallbackType, 20);
    Effect.setVisible(activeButton, true);
    Effect.setPosition(activeButton, 0, -100);
    timeoutTicks = 250;
  }

  /**
   * Records col in savedColumn, plays an effect at the launcher slot and enters phase 4, where
   * message 48 applies the kind. Does nothing once gameOver4 is set.
   */
  private static void beginTileSelect(int col) {
    if (gameOver4)
      return;

    savedColumn = col;
    Effect _fx = Effect.createEffect(Unit.healthBarSprite, 0, camX, aimHeight - 33, 0, 400, 10, 1, 49);

    Effect _f;
    // createEffect may return null, in which case the effect fields are left alone.
    if ((_f = _fx) != null) {
      _f.spriteIndex = 48;
      _f.priority = 3;
    }

    hudFocus = 4;
  }

  /**
   * Works like beginTileSelect for the queued slot at camX + 30, but without the gameOver4 check.
   */
  private static void beginSecondSelect(int row) {
    savedRow = row;
    Effect _fx = Effect.createEffect(Unit.healthBarSprite, 0, camX + 30, aimHeight + 9 - 33, 0, 400, 10, 1, 49);

    Effect _f;
    if ((_f = _fx) != null) {
      _f.spriteIndex = 48;
      _f.priority = 3;
    }

    hudFocus = 4;
  }

  /**
   * Turns held input into the aim angle cameraSide and moves aimSprite to match. Keys 10 or 3, or
   * the sprite 31 region, turn one way. Keys 12 or 4, or the sprite 34 region while aggressive is
   * set, turn the other way. hudAlpha ramps by 22937 × frameDelta per frame, up to 0x7080000 in
   * size.
   */
  private static void updateCameraOffset() {
    leftX = 12;
    maxY = 12;

    getSpriteBounds(3, 31, 0, 0, clipRect);
    getSpriteBounds(3, 34, 0, 0, healthRegen);

    // Reference row placed 63 above the launcher.
    bottomY = aimHeight - 63;

    hudOffsetY = cameraSide;

    if (hudFocus != 5) {
      if (isKeyHeld(10) || isKeyHeld(3) || (isStateNot1Or3Or4(0) && isPointerInBounds(clipRect))) {
        shaking = true;

        if (hudAlpha >= 0) {
          int __r = 22937 * frameDelta;

          if ((hudAlpha += __r) > 0x7080000)
            hudAlpha = 0x7080000;
        } else
          hudAlpha = 0;
      } else if (isKeyHeld(12) || isKeyHeld(4) || (isStateNot1Or3Or4(0) && aggressive && isPointerInBounds(healthRegen))) {
        shaking = true;

        if (hudAlpha <= 0) {
          int __r = 22937 * frameDelta;

          if ((hudAlpha -= __r) < -117964800)
            hudAlpha = -117964800;
        } else
          hudAlpha = 0;
      } else
        hudAlpha = 0;
    } else
      hudAlpha = 0;

    // Key 7 leaves the boss state when bossType is set. Otherwise it pushes message 50 and adds a
    // move of 4000. Both cases spawn a hit effect.
    if (isKeyHeld(7)) {
      if (bossType != -1) {
        exitBossState();
        spawnHitEffect(0, 0, 0);
      } else {
        pushMessage(50);
        accumulateMove(4000, 0);
        spawnHitEffect(0, 0, 0);
      }
    }

    // Example: at full speed, 0x7080000 / 1000 is 117964, so a frameDelta of 20 turns the aim by
    // 2359280, about 36 whole units.
    cameraSide += (hudAlpha / 1000) * frameDelta;


    if (cameraSide > colorValue)
      cameraSide = colorValue;

    if (cameraSide < -colorValue)
      cameraSide = -colorValue;

    // The sprite offset is recomputed only when the angle changed. Non-positive angles map upward
    // from 0, positive ones start at 26, and only the positive side is capped at gravity - 1.
    if (hudOffsetY != cameraSide) {
      int _val;

      if (cameraSide <= 0)
        _val = -cameraSide * (gravity >> 1) / 219 >> 16;
      else if ((_val = 26 + ((cameraSide * (gravity >> 1) / 219) >> 16)) >= gravity)
        _val = gravity - 1;

      Effect.setOffset(aimSprite, 0, _val);
    }
  }
}
