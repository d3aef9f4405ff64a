/*
 * Drives the per-frame special events of a bubble level from static state. A roll against table
 * 75, offset by difficultyOffset, posts an event for the current levelType, and later blocks of
 * the same update react to events through hasEvent. Carrier and helper sprites move between an
 * off-screen point and a grid cell with the same eased fixed-point interpolation, and they attach
 * new bubbles or move existing ones when their timers run out. Level type 2 refills three start
 * cells of type-19 groups after a delay, type 3 throws a projectile along an arc, and type 4 sends
 * up to five droppers that grab the lowest bubble. Carrier and helper timers count down by
 * frameDelta, while refills use frameCount and droppers count their own ticks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every instance and every call of the update share one carrier, one
 * projectile and the same helper and dropper slots.
 */
public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable
{
  private static int[] intTable;
  private static boolean initialized;
  private static boolean paused;
  public static int gameState;
  public static int theme;
  public static boolean[] keyStates;
  private static byte[] levelBytes;
  private static byte[] saveBytes;
  private static int[] scoreTable;
  private static boolean loaded;
  private static boolean soundOn;
  private static String message;
  private static int[] counters;
  private static Bubble currentBubble;
  private static Image backBuffer;
  private static Graphics backGraphics;
  private static int[] rowOffsets;
  private static byte[] resourceBytes;
  private static boolean redraw;
  private static byte[] mapBytes;
  private static int[] columnCounts;
  private static int[] rowCounts;
  private static int[] colorCounts;
  private static boolean running;
  private static long lastFrameTime;
  private static long startTime;
  private static AnimSprite cursorSprite;
  private static AnimSprite shooterSprite;
  public static int currentLevel;
  public static int layoutMode;
  private static int[] scores;
  private static byte[] settings;
  private static short[] textOffsets;
  public static int stageNumber;
  public static int screenHeight;
  private static boolean gameOver;
  public static boolean vibrationEnabled;
  private static int[] easingTable;
  private static int[][] levelGrid;
  private static boolean levelComplete;
  private static boolean levelFailed;
  private static byte[][] soundData;
  private static boolean menuOpen;
  private static boolean tutorial;
  private static boolean demoMode;
  private static boolean gameEnding;
  static short bonusValue;
  public static final int[] configTable;
  /**
   * Indexed 0..79 by the loops here; the type-19 refills, type-25 bubble flags and dropper speed
   * boosts all depend on each Group's type.
   */
  static Group[] groups;
  /**
   * Selects the spawn roll and the trailing block: 1 posts helper event 88, 2 runs group refills,
   * 3 throws the projectile, 4 sends droppers.
   */
  static int levelType;
  /**
   * Added to every table 75 index read here; the base indices used in this update are three apart
   * (29, 32, 35, 38, ...).
   */
  private static int difficultyOffset;
  /**
   * Number of spawns so far; a spawn roll only happens when it equals frameCount divided by the
   * interval.
   */
  private static int spawnCount;
  private static AnimSprite carrierSprite;
  private static AnimSprite carrierCargoSprite;
  /**
   * Carrier phase: 0 idle, 1 flying in, 2 short hold, 3 and 4 leaving; any nonzero value makes the
   * carrier move each update.
   */
  private static int carrierState;
  private static int carrierTimer;
  /**
   * Length of the current carrier phase; it divides the remaining time in the eased position
   * formula, so it must be nonzero while a carrier moves.
   */
  private static int carrierDuration;
  private static int carrierX;
  private static int carrierY;
  private static int carrierTargetX;
  private static int carrierTargetY;
  private static int carrierAwayX;
  private static int carrierAwayY;
  private static Bubble carrierTarget;
  /**
   * Neighbour direction 0..5 of carrierTarget where the delivered bubble goes.
   */
  private static int carrierSlot;
  private static int carrierColor;
  private static boolean carrierFromRight;
  /**
   * Deliveries waiting for the carrier; one starts per update, and only while carrierState is 0.
   */
  private static int pendingCarriers;
  private static AnimSprite[] helperSprites;
  private static AnimSprite[] helperCargoSprites;
  /**
   * Per-slot helper phase: 0 free, 1 flying to a bubble, 2 sitting on it, 3 carrying it, 4 holding
   * at the drop cell, 5 leaving.
   */
  private static int[] helperStates;
  private static int[] helperTimers;
  private static int[] helperDurations;
  private static int[] helperX;
  private static int[] helperY;
  private static int[] helperTargetX;
  private static int[] helperTargetY;
  private static int[] helperAwayX;
  private static int[] helperAwayY;
  private static Bubble[] helperDropTargets;
  private static Bubble[] helperPickTargets;
  private static int[] helperDropSlots;
  private static int[] helperCargoColors;
  private static boolean[] helperFacingRight;
  private static boolean[] helperSpecial;
  /**
   * Scratch flags for the three start cells of a type-19 group, rebuilt for each group on every
   * update.
   */
  private static boolean[] slotFilled;
  private static AnimSprite projectileSprite;
  /**
   * Projectile phase: 0 idle, 1 in flight, 2 and 3 waiting for event 91.
   */
  private static int projectileState;
  private static Bubble projectileTarget;
  private static boolean projectileMovesRight;
  private static int projectileX;
  private static int projectileY;
  /**
   * X of the previous projectile target; the next launch point is placed 140 px to one side of it.
   */
  private static int lastTargetX;
  private static int projectileRange;
  private static int projectileHeight;
  /**
   * Pixels moved along x per update; it is always at least 1 because short throws are rejected.
   */
  private static int projectileStep;
  private static boolean projectileAbove;
  /**
   * Per-slot dropper phase: 0 free, 1 moving to its bubble, 2 holding it, 3 following it, 4
   * returning, 5 reset on the next update.
   */
  private static int[] dropperStates;
  private static AnimSprite[] dropperSprites;
  private static Bubble[] dropperTargets;
  private static int[] dropperGroups;
  private static int[] dropperX;
  private static int[] dropperStartY;
  private static int[] dropperTargetY;
  private static int[] dropperTicks;
  /**
   * True while the dropper's sprite was last created for a y at or above surfaceY(); the sprite is
   * rebuilt whenever this changes.
   */
  private static boolean[] dropperAbove;
  /**
   * Only its sign is used here, to pick the side a projectile launches from.
   */
  private static int aimAngle;
  private static int frameCount;
  private static int canvasHeight;
  private static boolean suspended;
  private static AnimSprite overlaySprite;
  public static SpriteSheet[] spriteSheets;
  static int screenWidth = 400;
  private static Display display;
  /**
   * Amount subtracted from every carrier and helper timer per update.
   */
  static int frameDelta;

  // Per-frame update of the level's special events: carriers, helpers, group refills,
  // thrown projectiles and droppers, depending on the level type.
  private static void updateLevelEvents()
  {
    boolean spawn = false;
    switch (levelType)
    {
      case 1:
      {
        short interval = tableValue(75, 29 + difficultyOffset, 5);
        spawn = frameCount % interval == 0 && spawnCount == frameCount / interval
            && randomInt(0, 100) < tableValue(75, 32 + difficultyOffset, 5);
        break;
      }
      case 2:
        // Type 2 never spawns here; its work is the group refill block at the end.
        spawn = false;
        break;
      case 3:
      {
        short interval = tableValue(75, 47 + difficultyOffset, 5);
        spawn = frameCount % interval == 0 && spawnCount == frameCount / interval
            && randomInt(0, 100) < tableValue(75, 50 + difficultyOffset, 5);
        break;
      }
      case 4:
      {
        short interval = tableValue(75, 56 + difficultyOffset, 5);
        spawn = frameCount % interval == 0 && spawnCount == frameCount / interval
            && randomInt(0, 100) < tableValue(75, 59 + difficultyOffset, 5);
        break;
      }
      default:
        break;
    }
    // Each spawn posts the event that a later block of this method checks: 88 for helpers, 90 for
    // the projectile, 93 for droppers.
    if (spawn)
    {
      switch (levelType)
      {
        case 1:
          postEvent(88);
          break;
        case 3:
          postEvent(90);
          break;
        case 4:
          postEvent(93);
          break;
        default:
          break;
      }
      spawnCount++;
    }

    // Carrier deliveries start on event 28 or from the pending count, and no carrier work is done
    // at all once gameEnding is set.
    if (!gameEnding)
    {
      if (hasEvent(28))
      {
        startDelivery();
      }
      // Queued deliveries start only when the carrier is idle, one per update.
      if (carrierState == 0 && pendingCarriers > 0)
      {
        pendingCarriers--;
        startDelivery();
      }
      if (carrierState != 0 && !suspended)
      {
        int remaining = 0;
        // Inbound phase: the destination is re-projected every update from the target's empty
        // neighbour cell, so the carrier follows a moving group; if the target leaves its group,
        // starts falling or the cell fills, the delivery is cancelled.
        if (carrierState == 1)
        {
          if (carrierTarget.groupIndex >= 0 && carrierTarget.fallTimer < 0 && carrierTarget.neighbors[carrierSlot] == null)
          {
            Bubble.project(carrierTarget.groupIndex,
                carrierTarget.gridCol + Bubble.neighborColOffset[carrierSlot],
                carrierTarget.gridRow + Bubble.neighborRowOffset[carrierSlot], true, true);
            // The projected coordinates carry 16 fractional bits, and the shift turns them into
            // whole pixels.
            carrierTargetX = Bubble.projectedX >> 16;
            carrierTargetY = Bubble.projectedY >> 16;
            remaining = carrierTimer;
          }
          else
          {
            cancelDelivery();
          }
        }
        // In the leaving phases remaining counts up from 0 to carrierDuration, the mirror of the
        // inbound phase, and in phase 2 it stays 0.
        if (carrierState == 3 || carrierState == 4)
        {
          remaining = carrierDuration - carrierTimer;
        }
        // (remaining << 8) / carrierDuration maps the phase onto 0..256, giving an ease argument
        // of 0 at the start of the inbound flight; progress 65536 puts the carrier at the away
        // point and 0 at the target. Example: target 200, away -50, progress 32768 gives 200 -
        // (250 * 32768 >> 16) = 75.
        int progress = 65536 - ease(256 - (remaining << 8) / carrierDuration);
        carrierX = carrierTargetX - ((carrierTargetX - carrierAwayX) * progress >> 16);
        carrierY = carrierTargetY - ((carrierTargetY - carrierAwayY) * progress >> 16);
        AnimSprite.setPosition(carrierSprite, carrierX, carrierY);
        AnimSprite.setPosition(carrierCargoSprite, carrierX, carrierY);
        // Phase changes happen on the first update where the timer reaches zero or below, and any
        // overshoot is dropped.
        if ((carrierTimer -= frameDelta) <= 0)
        {
          switch (carrierState)
          {
            case 1:
              // Phase 2 lasts 6 timer units before the bubble is attached.
              carrierState = 2;
              carrierDuration = 6;
              carrierTimer = 6;
              break;
            case 2:
            {
              carrierState = 3;
              // Leaves 50 px beyond the edge named by carrierFromRight, at mid height; the
              // duration is horizontal distance * 1000 / 192, so 250 px takes 1302 units.
              carrierAwayX = !carrierFromRight ? -50 : screenWidth + 50;
              carrierAwayY = screenHeight >> 1;
              carrierTimer = carrierDuration = Math.abs(carrierX - carrierAwayX) * 1000 / 16 / 12;
              // The new bubble takes the carried colour and goes into the saved neighbour slot; a
              // bubble joining a type-25 group also gets flags 0x400000 and 0x10.
              Bubble bubble = Bubble.obtain();
              bubble.color = carrierColor;
              Bubble target = carrierTarget;
              if (target.groupIndex > -1 && groups[target.groupIndex].type == 25)
              {
                bubble.flags |= 0x400000;
                bubble.flags |= 0x10;
              }
              attachBubble(bubble, carrierTarget, carrierSlot);
              // Switches to the departure animation and hides the cargo sprite once the bubble is
              // on the grid.
              AnimSprite.setAnimation(carrierSprite, carrierFromRight ? 6 : 5, 20);
              AnimSprite.setVisible(carrierCargoSprite, false);
              break;
            }
            case 3:
            case 4:
              AnimSprite.setVisible(carrierSprite, false);
              // Clearing the target and posting event 29 end the delivery; 29 is only posted when
              // a leaving phase runs out.
              carrierState = 0;
              carrierTarget = null;
              postEvent(29);
              break;
            default:
              break;
          }
        }
      }
    }

    // Event 88, posted by the type-1 spawn, releases a normal helper; event 99 releases a special
    // one.
    if (hasEvent(88))
    {
      releaseHelper(false);
    }
    if (hasEvent(99))
    {
      releaseHelper(true);
    }

    // Up to five helpers run independently of each other; state 0 marks a free slot.
    for (int slot = 0; slot < 5; slot++)
    {
      if (helperStates[slot] == 0)
      {
        continue;
      }
      // While suspended, helper timers do not run; a helper sitting on a bubble in state 2 is
      // still moved with that bubble.
      if (suspended)
      {
        if (helperStates[slot] == 2)
        {
          helperTargetX[slot] = helperPickTargets[slot].x;
          helperTargetY[slot] = helperPickTargets[slot].y;
          helperX[slot] = helperPickTargets[slot].x;
          helperY[slot] = helperPickTargets[slot].y;
          AnimSprite.setPosition(helperSprites[slot], helperX[slot], helperY[slot]);
        }
        continue;
      }

      int remaining = 0;
      switch (helperStates[slot])
      {
        // State 1 flies to the bubble it will pick up, re-projecting that bubble's own grid cell
        // each update; losing the bubble aborts the helper.
        case 1:
        {
          if (helperPickTargets[slot].groupIndex >= 0 && helperPickTargets[slot].fallTimer < 0)
          {
            Bubble.project(helperPickTargets[slot].groupIndex, helperPickTargets[slot].gridCol,
                helperPickTargets[slot].gridRow, true, true);
            helperTargetX[slot] = Bubble.projectedX >> 16;
            helperTargetY[slot] = Bubble.projectedY >> 16;
            remaining = helperTimers[slot];
          }
          else
          {
            abortHelper(slot, false);
          }
          int progress = 65536 - ease(256 - (remaining << 8) / helperDurations[slot]);
          helperX[slot] = helperTargetX[slot] - ((helperTargetX[slot] - helperAwayX[slot]) * progress >> 16);
          helperY[slot] = helperTargetY[slot] - ((helperTargetY[slot] - helperAwayY[slot]) * progress >> 16);
          break;
        }
        // State 2 follows the bubble's live position and aborts if the bubble leaves its group,
        // falls, or carries flag 0x10000 or 0x2000000; 0x10000 is the flag this code sets on a
        // picked-up bubble.
        case 2:
          if (helperPickTargets[slot].groupIndex >= 0 && helperPickTargets[slot].fallTimer < 0
              && (helperPickTargets[slot].flags & 0x10000) == 0
              && (helperPickTargets[slot].flags & 0x2000000) == 0)
          {
            helperTargetX[slot] = helperPickTargets[slot].x;
            helperTargetY[slot] = helperPickTargets[slot].y;
            helperX[slot] = helperPickTargets[slot].x;
            helperY[slot] = helperPickTargets[slot].y;
            break;
          }
          abortHelper(slot, false);
          break;
        // State 3 flies to the empty neighbour cell of the drop target; in this state a special
        // helper always takes the abort branch.
        case 3:
        {
          if (helperDropTargets[slot].groupIndex >= 0 && helperDropTargets[slot].fallTimer < 0
              && helperDropTargets[slot].neighbors[helperDropSlots[slot]] == null && !helperSpecial[slot])
          {
            Bubble.project(helperDropTargets[slot].groupIndex,
                helperDropTargets[slot].gridCol + Bubble.neighborColOffset[helperDropSlots[slot]],
                helperDropTargets[slot].gridRow + Bubble.neighborRowOffset[helperDropSlots[slot]], true, true);
            helperTargetX[slot] = Bubble.projectedX >> 16;
            helperTargetY[slot] = Bubble.projectedY >> 16;
            remaining = helperTimers[slot];
          }
          else
          {
            abortHelper(slot, false);
          }
          int progress = 65536 - ease(256 - (remaining << 8) / helperDurations[slot]);
          helperX[slot] = helperTargetX[slot] - ((helperTargetX[slot] - helperAwayX[slot]) * progress >> 16);
          helperY[slot] = helperTargetY[slot] - ((helperTargetY[slot] - helperAwayY[slot]) * progress >> 16);
          break;
        }
        // State 5 leaves the screen; remaining grows from 0 as the timer falls, mirroring state 1.
        case 5:
        {
          int progress = 65536 - ease(256 - (helperDurations[slot] - helperTimers[slot] << 8) / helperDurations[slot]);
          helperX[slot] = helperTargetX[slot] - ((helperTargetX[slot] - helperAwayX[slot]) * progress >> 16);
          helperY[slot] = helperTargetY[slot] - ((helperTargetY[slot] - helperAwayY[slot]) * progress >> 16);
          break;
        }
        default:
          break;
      }
      AnimSprite.setPosition(helperSprites[slot], helperX[slot], helperY[slot]);
      AnimSprite.setPosition(helperCargoSprites[slot], helperX[slot], helperY[slot]);
      // As with the carrier, a helper only changes state once its timer reaches zero or below.
      helperTimers[slot] -= frameDelta;
      if (helperTimers[slot] > 0)
      {
        continue;
      }
      switch (helperStates[slot])
      {
        case 1:
        {
          // Sit time comes from table 75; a special helper gets 0, so it makes its decision on the
          // next update.
          helperStates[slot] = 2;
          helperTimers[slot] = helperDurations[slot] = tableValue(75, 35 + difficultyOffset, 5);
          if (helperSpecial[slot])
          {
            helperTimers[slot] = 0;
            helperDurations[slot] = 0;
          }
          AnimSprite.setAnimation(helperSprites[slot], helperFacingRight[slot] ? 7 : 8, 30);
          AnimSprite.queueAnimation(helperSprites[slot], helperFacingRight[slot] ? 9 : 10, 20);
          break;
        }
        case 2:
        {
          // A roll at or above the table value makes a normal helper leave without moving
          // anything; below it, the helper tries to carry its bubble.
          short stayChance = tableValue(75, 38 + difficultyOffset, 5);
          boolean leave = randomInt(0, 100) >= stayChance;
          // A special helper on a bubble of a special colour takes it off the grid straight away,
          // refreshes every group, and then ends through abortHelper.
          if (helperSpecial[slot] && isSpecialColor(helperPickTargets[slot].color))
          {
            helperStates[slot] = 3;
            detachBubble(helperPickTargets[slot]);
            helperPickTargets[slot].flags |= 0x10000;
            helperAwayX[slot] = AnimSprite.getX(helperSprites[slot]);
            helperAwayY[slot] = AnimSprite.getY(helperSprites[slot]);
            helperDurations[slot] = 1;
            AnimSprite.setAnimation(helperSprites[slot], helperFacingRight[slot] ? 1 : 0, 20);
            AnimSprite.setPosition(helperSprites[slot], helperAwayX[slot], helperAwayY[slot]);
            AnimSprite.setVisible(helperSprites[slot], true);
            AnimSprite.setAnimation(helperCargoSprites[slot], helperCargoColors[slot], 20);
            AnimSprite.setPosition(helperCargoSprites[slot], helperAwayX[slot], helperAwayY[slot]);
            AnimSprite.setVisible(helperCargoSprites[slot], true);
            for (int g = 0; g < 80; g++)
            {
              if (groups[g] != null)
              {
                refreshGroup(g, false);
              }
            }
            abortHelper(slot, false);
            break;
          }
          if (!leave)
          {
            boolean found = false;
            helperDropTargets[slot] = null;
            Bubble[] candidates = Bubble.scratch;
            int count = 0;
            // Collect bubbles with a free slot to drop the carried bubble on
            for (int b = 0; b < Bubble.count; b++)
            {
              Bubble bubble = Bubble.all[b];
              // A bubble qualifies if any of slots 0-3 is free; with those full it can still
              // qualify through slot 4 or 5, but only when its group's mode is nonzero.
              if (!hasFreeSlot(bubble, 1) && !hasFreeSlot(bubble, 2) && !hasFreeSlot(bubble, 3) && !hasFreeSlot(bubble, 0))
              {
                if (bubble.groupIndex >= 0 && groups[bubble.groupIndex].mode != 0
                    && (hasFreeSlot(bubble, 4) || hasFreeSlot(bubble, 5)))
                {
                  candidates[count] = bubble;
                  count++;
                }
              }
              else
              {
                candidates[count] = bubble;
                count++;
              }
            }
            // The pick uses randomBelow(count), and the whole shared scratch array is then cleared
            // so it keeps no bubble references.
            if (count > 0 && !gameEnding)
            {
              helperDropTargets[slot] = candidates[randomBelow(count)];
              for (int c = 0; c < candidates.length; c++)
              {
                candidates[c] = null;
              }
              // Slots are tried in the order 1, 2, 3, 4, 5, 0; if none is free the loop ends with
              // slot 0 chosen.
              for (int d = 0; d < 6; d++)
              {
                helperDropSlots[slot] = (d + 1) % 6;
                if (hasFreeSlot(helperDropTargets[slot], helperDropSlots[slot]))
                {
                  break;
                }
              }
              found = true;
            }
            // The bubble is only taken if a drop target was found, the bubble is not pinned and
            // its colour is not 52; otherwise the helper falls through to leaving.
            if (found && !isPinned(helperPickTargets[slot]) && helperPickTargets[slot].color != 52)
            {
              helperStates[slot] = 3;
              detachBubble(helperPickTargets[slot]);
              helperPickTargets[slot].flags |= 0x10000;
              helperAwayX[slot] = AnimSprite.getX(helperSprites[slot]);
              helperAwayY[slot] = AnimSprite.getY(helperSprites[slot]);
              // The helper faces right when the drop target is at or to the right of its start
              // point.
              helperFacingRight[slot] = helperAwayX[slot] <= helperDropTargets[slot].x;
              int targetX = helperDropTargets[slot].x;
              int targetY = helperDropTargets[slot].y;
              // Flight time uses Manhattan distance at 192 px per 1000 units with a floor of 750:
              // 150 px gives 781, while 90 px gives 468 and is raised to 750.
              helperTimers[slot] = helperDurations[slot] =
                  (Math.abs(helperAwayX[slot] - targetX) + Math.abs(helperAwayY[slot] - targetY)) * 1000 / 16 / 12;
              if (helperDurations[slot] < 750)
              {
                helperDurations[slot] = 750;
                helperTimers[slot] = 750;
              }
              AnimSprite.setAnimation(helperSprites[slot], helperFacingRight[slot] ? 1 : 0, 20);
              AnimSprite.setPosition(helperSprites[slot], helperAwayX[slot], helperAwayY[slot]);
              AnimSprite.setVisible(helperSprites[slot], true);
              AnimSprite.setAnimation(helperCargoSprites[slot], helperCargoColors[slot], 20);
              AnimSprite.setPosition(helperCargoSprites[slot], helperAwayX[slot], helperAwayY[slot]);
              AnimSprite.setVisible(helperCargoSprites[slot], true);
              for (int g = 0; g < 80; g++)
              {
                if (groups[g] != null)
                {
                  refreshGroup(g, false);
                }
              }
              break;
            }
          }
          // Nothing picked up: fly off screen
          helperStates[slot] = 5;
          // Same exit as the carrier: 50 px past the edge the helper faces, at mid height, with
          // the time taken from horizontal distance only.
          helperAwayX[slot] = !helperFacingRight[slot] ? -50 : screenWidth + 50;
          helperAwayY[slot] = screenHeight >> 1;
          helperTimers[slot] = Math.abs(helperX[slot] - helperAwayX[slot]) * 1000 / 16 / 12;
          helperDurations[slot] = helperTimers[slot];
          AnimSprite.setAnimation(helperSprites[slot], helperFacingRight[slot] ? 6 : 5, 20);
          break;
        }
        case 3:
        {
          // A 6-unit hold at the drop cell, as with the carrier.
          helperStates[slot] = 4;
          helperDurations[slot] = 6;
          helperTimers[slot] = 6;
          break;
        }
        case 4:
        {
          helperStates[slot] = 5;
          helperAwayX[slot] = !helperFacingRight[slot] ? -50 : screenWidth + 50;
          helperAwayY[slot] = screenHeight >> 1;
          helperTimers[slot] = helperDurations[slot] = Math.abs(helperX[slot] - helperAwayX[slot]) * 1000 / 16 / 12;
          // The carried colour becomes a new registered bubble attached at the chosen slot, with
          // the same type-25 flags as carrier deliveries.
          Bubble bubble = Bubble.obtain();
          bubble.color = helperCargoColors[slot];
          registerBubble(bubble);
          Bubble target = helperDropTargets[slot];
          if (target.groupIndex > -1 && groups[target.groupIndex].type == 25)
          {
            bubble.flags |= 0x400000;
            bubble.flags |= 0x10;
          }
          attachBubble(bubble, helperDropTargets[slot], helperDropSlots[slot]);
          AnimSprite.setVisible(helperCargoSprites[slot], false);
          AnimSprite.setAnimation(helperSprites[slot], helperFacingRight[slot] ? 6 : 5, 20);
          break;
        }
        case 5:
          // Once the exit flight runs out, state 5 ends through finishHelper.
          finishHelper(slot, true);
          break;
        default:
          break;
      }
    }

    // The rest depends on the level type; type 1 has no further work after its helpers.
    switch (levelType)
    {
      case 1:
        return;
      case 2:
        // Type 2 visits every group slot 0-79 but only handles active groups of type 19.
        for (int g = 0; g < 80; g++)
        {
          Group group = groups[g];
          if (!group.active || group.type != 19)
          {
            continue;
          }
          // On stage 9, unless the group or the game is paused, progress grows each update by rate
          // * 1024: the rounded divide gives (rate << 16) / 4096 = rate * 16, which is then
          // shifted left by 6. For example, rate 3 adds 3072.
          if (!group.paused && !suspended && stageNumber == 9)
          {
            short rate = tableValue(75, 44 + difficultyOffset, 5);
            int step = (int) (((long) (rate << 8) << 8 << 1) / 4096 + 1L) >> 1;
            group.progress += step << 6;
          }
          // paused is cleared after each check, so a pause set elsewhere skips only one update of
          // progress.
          group.paused = false;
          boolean missing = false;
          for (int k = 0; k < 3; k++)
          {
            slotFilled[k] = false;
          }
          // The three start cells are (col, row) (0, 0), (0, -1) and (1, -1).
          for (int b = 0; b < groups[g].bubbleCount; b++)
          {
            Bubble bubble = groups[g].bubbles[b];
            if (bubble.gridCol == 0 && bubble.gridRow == 0)
            {
              slotFilled[0] = true;
            }
            else if (bubble.gridCol == 0 && bubble.gridRow == -1)
            {
              slotFilled[1] = true;
            }
            else if (bubble.gridCol == 1 && bubble.gridRow == -1)
            {
              slotFilled[2] = true;
            }
          }
          for (int k = 0; k < 3; k++)
          {
            if (!slotFilled[k])
            {
              missing = true;
            }
          }
          // The refill timer starts when a cell is first found empty and is cleared once all three
          // cells are filled again.
          if (missing)
          {
            if (!group.timerRunning)
            {
              group.timerRunning = true;
              group.timerStart = frameCount;
            }
            else
            {
              short delay = tableValue(75, 41 + difficultyOffset, 5);
              // The refill only happens on the update where exactly delay frames have passed since
              // the timer started.
              if (frameCount - group.timerStart == delay)
              {
                boolean refilled = false;
                Group refillGroup = groups[g];
                if (refillGroup.active && refillGroup.type == 19)
                {
                  // Refill the empty start slots with the group's colors
                  for (int k = 0; k < 3; k++)
                  {
                    if (!slotFilled[k])
                    {
                      Bubble bubble = Bubble.obtain();
                      Group owner = groups[g];
                      // Each cell's colour is a nibble of owner.colors: cell 0 uses bits 0-3, cell
                      // 1 bits 4-7 and cell 2 bits 8-11, so 0x321 gives 1, 2 and 3.
                      bubble.color = k == 0 ? 0xf & owner.colors
                          : k == 1 ? (0xf0 & owner.colors) >> 4
                          : k == 2 ? (0xf00 & owner.colors) >> 8 : 0;
                      bubble.origin = 39;
                      switch (k)
                      {
                        case 0:
                          placeInGroup(bubble, g, 0, 0);
                          bubble.setState(0);
                          break;
                        case 1:
                          placeInGroup(bubble, g, 0, -1);
                          bubble.setState(0);
                          break;
                        case 2:
                          placeInGroup(bubble, g, 1, -1);
                          bubble.setState(0);
                          break;
                        default:
                          break;
                      }
                      refilled = true;
                    }
                  }
                  // The timer is reset after a refill, so a later gap starts a fresh delay.
                  refillGroup.timerRunning = false;
                  refillGroup.timerStart = 0;
                }
                if (refilled)
                {
                  // The group sprite plays animation 2 only if at least one bubble was added, then
                  // returns to animation 0.
                  AnimSprite.setAnimation(groups[g].sprite, 2, 30);
                  AnimSprite.queueAnimation(groups[g].sprite, 0, 20);
                }
              }
            }
          }
          else
          {
            group.timerRunning = false;
          }
        }
        return;
      case 3:
        if (!suspended)
        {
          // A new throw starts on event 90 only when no projectile is in flight; any leftover
          // sprite state is cleared first.
          if (hasEvent(90) && (projectileState == 0 && !suspended))
          {
            projectileState = 0;
            AnimSprite.free(projectileSprite);
            projectileTarget = null;
            projectileSprite = null;
            projectileAbove = false;
            // Aim at the attached bubble with the most free neighbours
            Bubble best = null;
            int bestCount = 0;
            // Candidates are grouped, attached bubbles with nonzero x and y and a colour other
            // than 39. The score counts neighbours that exist and have flags 1 and 2 clear, and
            // ties keep the earlier bubble. Bit 4 of markFlags is cleared on every bubble scanned.
            for (int b = 0; b < Bubble.count; b++)
            {
              Bubble bubble = Bubble.all[b];
              int freeNeighbors = 0;
              bubble.markFlags &= ~4;
              if (bubble.groupIndex != -1 && bubble.isAttached() && bubble.x != 0 && bubble.y != 0 && bubble.color != 39)
              {
                for (int d = 0; d < 6; d++)
                {
                  Bubble neighbor = bubble.neighbors[d];
                  if (neighbor != null && (neighbor.flags & 1) == 0 && (neighbor.flags & 2) == 0)
                  {
                    freeNeighbors++;
                  }
                }
                if (best == null || freeNeighbors > bestCount)
                {
                  bestCount = freeNeighbors;
                  best = bubble;
                }
              }
            }
            projectileTarget = best;
            boolean launched;
            if (best == null)
            {
              launched = false;
            }
            else
            {
              projectileMovesRight = false;
              // The launch point is 140 px from the previous target: on the right half when
              // aimAngle >= 0, otherwise on the left half. On a 400 px screen x is clamped to
              // 238..385 or to 15..162.
              if (aimAngle >= 0)
              {
                if ((projectileX = lastTargetX + 140) > screenWidth - 15)
                {
                  projectileX = screenWidth - 15;
                }
                else if (projectileX < (screenWidth >> 1) + 38)
                {
                  projectileX = (screenWidth >> 1) + 38;
                }
              }
              else
              {
                projectileMovesRight = true;
                if ((projectileX = lastTargetX - 140) > (screenWidth >> 1) - 38)
                {
                  projectileX = (screenWidth >> 1) - 38;
                }
                else if (projectileX < 15)
                {
                  projectileX = 15;
                }
              }
              // A target within 35 px of the launch x is dropped; this also keeps projectileRange
              // at 70 or more, so projectileStep is at least 1.
              if (Math.abs(projectileX - projectileTarget.x) < 35)
              {
                projectileTarget = null;
                launched = false;
              }
              else
              {
                projectileY = tableValue(3, 11, 3);
                if (layoutMode == 3)
                {
                  projectileY += canvasHeight - screenHeight;
                }
                lastTargetX = projectileTarget.x;
                // The range is twice the horizontal gap and the step is range / 70 rounded down;
                // for example, a 100 px gap gives range 200 and step 2.
                projectileRange = Math.abs(projectileX - projectileTarget.x) << 1;
                projectileHeight = Math.abs(projectileY - projectileTarget.y);
                projectileStep = projectileRange / 70;
                SpriteSheet splash = spriteSheets[30];
                int splashFrame;
                // The splash frame follows the theme: 3 uses frame 2, 4 uses frame 1 and all
                // others use frame 0; every splash below repeats this choice.
                switch (theme)
                {
                  case 3:
                    splashFrame = 2;
                    break;
                  case 4:
                    splashFrame = 1;
                    break;
                  default:
                    splashFrame = 0;
                    break;
                }
                AnimSprite.add(AnimSprite.create(splash, splashFrame, projectileX, projectileY, 0, 100, 10, 7));
                AnimSprite.add(projectileSprite = AnimSprite.create(spriteSheets[103], 0, projectileX, projectileY, 0, 100, 20, 7));
                projectileAbove = true;
                int offsetY = 0;
                if (layoutMode == 3)
                {
                  offsetY = 0 + (canvasHeight - screenHeight);
                }
                // The overlay sprite is placed at x 0, shifted down by the same layout-3 offset as
                // the launch y.
                AnimSprite.setPosition(overlaySprite, 0, offsetY);
                launched = true;
              }
            }
            if (launched)
            {
              projectileState = 1;
            }
          }
          switch (projectileState)
          {
            case 0:
              return;
            case 1:
            {
              // Each update moves the projectile projectileStep px toward its side and asks
              // arcHeight for the height above projectileY at the distance travelled so far.
              int posX;
              if (projectileMovesRight)
              {
                posX = AnimSprite.getX(projectileSprite) + projectileStep;
              }
              else
              {
                posX = AnimSprite.getX(projectileSprite) - projectileStep;
              }
              int height;
              // A height of zero or less ends the flight with a splash carrying event 91, and
              // state 2 then waits for that event.
              if ((height = arcHeight(projectileRange, projectileHeight, Math.abs(projectileX - posX))) <= 0)
              {
                SpriteSheet splash = spriteSheets[30];
                int splashFrame;
                switch (theme)
                {
                  case 3:
                    splashFrame = 2;
                    break;
                  case 4:
                    splashFrame = 1;
                    break;
                  default:
                    splashFrame = 0;
                    break;
                }
                AnimSprite.add(AnimSprite.createWithEvent(splash, splashFrame, posX, projectileY, 0, 100, 10, 7, 91));
                AnimSprite.free(projectileSprite);
                projectileSprite = null;
                projectileState = 2;
                break;
              }
              // Crossing surfaceY() re-creates the sprite with the other set of creation
              // arguments; projectileAbove makes this happen only once per crossing.
              if (projectileY - height > surfaceY())
              {
                if (!projectileAbove)
                {
                  AnimSprite.remove(projectileSprite);
                  AnimSprite.add(projectileSprite = AnimSprite.create(spriteSheets[103], 0, projectileX, projectileY, 0, 100, 20, 7));
                  projectileAbove = true;
                }
              }
              else if (projectileAbove)
              {
                AnimSprite.remove(projectileSprite);
                AnimSprite.add(projectileSprite = AnimSprite.create(spriteSheets[103], 0, projectileX, projectileY, 0, 300, 20, 1));
                projectileAbove = false;
              }
              AnimSprite.setPosition(projectileSprite, posX, projectileY - height);
              return;
            }
            // States 2 and 3 both wait for event 91 and then return to idle.
            case 2:
            case 3:
              if (hasEvent(91))
              {
                projectileState = 0;
                AnimSprite.free(projectileSprite);
                projectileTarget = null;
                projectileSprite = null;
                projectileAbove = false;
              }
              break;
            default:
              break;
          }
        }
        return;
      case 4:
        // Event 93 starts a dropper in the first free slot; if all five slots are busy, the event
        // is ignored.
        if (hasEvent(93))
        {
          int slot;
          for (slot = 0; slot < 5 && dropperStates[slot] != 0; slot++) {}
          if (slot < 5)
          {
            resetDropper(slot);
            // Grab the lowest attached bubble, preferring the one nearest the centre
            int bestY = 0;
            int bestX = 0;
            Bubble best = null;
            // Picks the bubble with the largest y among grouped, attached, visible bubbles not
            // already claimed through markFlags 0x100, breaking ties by the x nearest the centre.
            // For example, at y 300 with x 150 and 210 on a 400 px screen, 210 wins (10 px from
            // centre against 50). Bubbles with negative y are never chosen because bestY starts at
            // 0.
            for (int b = 0; b < Bubble.count; b++)
            {
              Bubble bubble = Bubble.all[b];
              if (bubble.groupIndex > -1 && bubble.isAttached() && bubble.isVisible() && bubble.y >= bestY
                  && (bubble.markFlags & 0x100) == 0
                  && (best == null || bubble.y > bestY || bubble.y == bestY
                      && Math.abs(bestX - (screenWidth >> 1)) > Math.abs(bubble.x - (screenWidth >> 1))))
              {
                best = bubble;
                bestY = bubble.y;
                bestX = bubble.x;
              }
            }
            boolean grabbed;
            if (best != null)
            {
              dropperTargets[slot] = best;
              dropperGroups[slot] = best.groupIndex;
              // markFlags 0x100 claims the bubble, so later droppers skip it.
              dropperTargets[slot].markFlags |= 0x100;
              grabbed = true;
            }
            else
            {
              grabbed = false;
            }
            if (!grabbed)
            {
              resetDropper(slot);
            }
            else
            {
              dropperX[slot] = dropperTargets[slot].x;
              dropperTargetY[slot] = dropperTargets[slot].y;
              // The start y comes from the same table entry as the projectile launch and gets the
              // same layout-3 shift.
              dropperStartY[slot] = tableValue(3, 11, 3);
              if (layoutMode == 3)
              {
                dropperStartY[slot] += canvasHeight - screenHeight;
              }
              SpriteSheet splash = spriteSheets[30];
              int splashFrame;
              switch (theme)
              {
                case 3:
                  splashFrame = 2;
                  break;
                case 4:
                  splashFrame = 1;
                  break;
                default:
                  splashFrame = 0;
                  break;
              }
              AnimSprite.add(AnimSprite.create(splash, splashFrame, dropperX[slot], dropperStartY[slot], 0, 100, 10, 7));
              dropperSprites[slot] = AnimSprite.create(spriteSheets[47], 0, dropperX[slot], dropperStartY[slot], 0, 100, 20, 10);
              AnimSprite.add(dropperSprites[slot]);
              dropperAbove[slot] = true;
              int offsetY = 0;
              if (layoutMode == 3)
              {
                offsetY = 0 + (canvasHeight - screenHeight);
              }
              AnimSprite.setPosition(overlaySprite, 0, offsetY);
              dropperStates[slot] = 1;
              dropperTicks[slot] = 0;
              playSound(43, 1, false, false);
            }
          }
        }
        // Droppers do not move or change state while suspended.
        for (int slot = 0; slot < 5; slot++)
        {
          if (suspended)
          {
            continue;
          }
          switch (dropperStates[slot])
          {
            case 1:
            {
              dropperTicks[slot]++;
              int targetY;
              int posX;
              // Until the target has flag 0x2000, the dropper aims at the saved y and keeps its
              // own x; after that it follows the bubble's live position.
              if (dropperTargets[slot] != null && (dropperTargets[slot].flags & 0x2000) == 0)
              {
                targetY = dropperTargetY[slot];
                posX = AnimSprite.getX(dropperSprites[slot]);
              }
              else
              {
                targetY = dropperTargets[slot].y;
                posX = dropperTargets[slot].x;
              }
              int posY;
              // Position comes from interpolate in 8-bit fixed point; its last argument, 3840, is
              // 15 << 8, on the same scale as the ticks << 8 passed in.
              if ((posY = interpolate(dropperTicks[slot] << 8, dropperStartY[slot] << 8,
                  (targetY - dropperStartY[slot]) << 8, 3840) >> 8) > surfaceY() && dropperAbove[slot])
              {
                AnimSprite.remove(dropperSprites[slot]);
                dropperSprites[slot] = AnimSprite.create(spriteSheets[47], 0, posX, posY, 0, 100, 20, 10);
                AnimSprite.add(dropperSprites[slot]);
                dropperAbove[slot] = false;
              }
              AnimSprite.setPosition(dropperSprites[slot], posX, posY);
              // Arrival is posY <= targetY; a target with flag 0x2000 switches the dropper to
              // animation 1 and state 2, otherwise the dropper is released.
              if (posY <= targetY)
              {
                if (dropperTargets[slot] != null && (dropperTargets[slot].flags & 0x2000) != 0)
                {
                  AnimSprite.setAnimation(dropperSprites[slot], 1, 20);
                  dropperStates[slot] = 2;
                  break;
                }
                releaseDropper(slot);
              }
              break;
            }
            case 2:
            {
              // When it passes below surfaceY() the sprite is re-created, this time with a fifth
              // creation argument of 1.
              if (AnimSprite.getY(dropperSprites[slot]) > surfaceY() && !dropperAbove[slot])
              {
                int posX = AnimSprite.getX(dropperSprites[slot]);
                int posY = AnimSprite.getY(dropperSprites[slot]);
                AnimSprite.remove(dropperSprites[slot]);
                dropperSprites[slot] = AnimSprite.create(spriteSheets[47], 0, posX, posY, 1, 100, 20, 10);
                AnimSprite.add(dropperSprites[slot]);
                dropperAbove[slot] = true;
              }
              // While the bubble keeps flag 0x2000 without 0x2000000, the dropper sits on it and
              // each update adds a boost to the group's extraSpeed, for group types 0, 13, 19 and
              // 20 only. The boost is (rate * 16) << 8, so rate 2 adds 8192 per update.
              if ((dropperTargets[slot].flags & 0x2000) != 0 && (dropperTargets[slot].flags & 0x2000000) == 0)
              {
                AnimSprite.setPosition(dropperSprites[slot], dropperTargets[slot].x, dropperTargets[slot].y);
                int groupIndex;
                if ((groupIndex = dropperTargets[slot].groupIndex) >= 0)
                {
                  short rate = tableValue(75, 62 + difficultyOffset, 5);
                  int boost = ((int) (((long) (rate << 8) << 8 << 1) / 4096 + 1L) >> 1) << 8;
                  if (groups[groupIndex].type == 0)
                  {
                    groups[groupIndex].extraSpeed += boost;
                    break;
                  }
                  int type = groups[groupIndex].type;
                  if (type == 13 || type == 19 || type == 20)
                  {
                    groups[groupIndex].extraSpeed += boost;
                  }
                }
                break;
              }
              // When the hold ends, the dropper is released and the group recorded at grab time in
              // dropperGroups has its extraSpeed reset to 0.
              releaseDropper(slot);
              int groupIndex = dropperGroups[slot];
              if (groups[groupIndex] != null)
              {
                groups[groupIndex].extraSpeed = 0;
              }
              break;
            }
            case 3:
              // State 3 keeps the sprite on the bubble until the flag clears or the sprite's
              // animation finishes.
              if ((dropperTargets[slot].flags & 0x2000) != 0 && !AnimSprite.isFinished(dropperSprites[slot]))
              {
                AnimSprite.setPosition(dropperSprites[slot], dropperTargets[slot].x, dropperTargets[slot].y);
                break;
              }
              releaseDropper(slot);
              break;
            case 4:
            {
              // State 4 moves from dropperStartY toward the top y over 15 ticks: t = round(ticks *
              // 65536 / 3840), about 17 per tick (5 ticks give 85), is shaped by easeCurve and
              // scales the distance in 8-bit fixed point.
              dropperTicks[slot]++;
              int posX = dropperX[slot];
              short topY = tableValue(3, 11, 3);
              int ticks = dropperTicks[slot] << 8;
              int startY = dropperStartY[slot] << 8;
              int distance = (topY - dropperStartY[slot]) << 8;
              int t = (int) (((long) ticks << 8 << 1) / 3840 + 1L) >> 1;
              int curve = easeCurve(t);
              int offset = (int) ((long) distance * (int) ((long) t * curve + 128 >> 8) + 128 >> 8);
              int posY = offset + startY >> 8;
              if (posY > surfaceY() && !dropperAbove[slot])
              {
                AnimSprite.remove(dropperSprites[slot]);
                dropperSprites[slot] = AnimSprite.create(spriteSheets[47], 0, posX, posY, 0, 100, 20, 10);
                AnimSprite.add(dropperSprites[slot]);
                dropperAbove[slot] = true;
              }
              AnimSprite.setPosition(dropperSprites[slot], posX, posY);
              // The dropper ends once posY passes topY, leaving a splash with event 91 and moving
              // to state 5, which resets the slot on the next update without waiting for that
              // event.
              if (posY > topY)
              {
                SpriteSheet splash = spriteSheets[30];
                int splashFrame;
                switch (theme)
                {
                  case 3:
                    splashFrame = 2;
                    break;
                  case 4:
                    splashFrame = 1;
                    break;
                  default:
                    splashFrame = 0;
                    break;
                }
                AnimSprite.add(AnimSprite.createWithEvent(splash, splashFrame, posX, posY, 0, 100, 10, 7, 91));
                AnimSprite.free(dropperSprites[slot]);
                dropperSprites[slot] = null;
                dropperStates[slot] = 5;
              }
              break;
            }
            case 5:
              resetDropper(slot);
              break;
            default:
              break;
          }
        }
        break;
      default:
        break;
    }
  }
}
