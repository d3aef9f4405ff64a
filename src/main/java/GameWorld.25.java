/*
 * Moves chains of segments along looping routes made of direction codes, places the unit linked to
 * each segment on screen, and decides what happens to units standing near one another on those
 * chains. Groups sit end to end in the units array, and their sizes come from groupFirst, so every
 * first and last index helper sums those counts. The neighbour helpers treat a group's chain as a
 * ring, so the first and last segments count as adjacent, and they look at the occupants of those
 * segments within a fixed radius. All state is static and shared, so the group arrays, routes and
 * units must be filled before any of these methods run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends Canvas
  implements Renderable, Updatable, Tickable, Runnable {
  public static int score;
  public static int currentLevel;
  private static byte[] levelBytes;
  private static int[] tileTable;
  private static String currentText;
  private static int[] valueTable;
  private static int[] stateTable;
  private static int[] offsetTable;
  private static Effect currentEffect;
  public static int gameState2;
  private static byte[] tileBytes;
  private static short[] shortValues;
  private static byte[] layerBytes;
  private static byte[] objectBytes;
  private static byte[] spawnBytes;
  private static short[] positionShorts;
  public static boolean optionEnabled;
  private static String messageText;
  public static boolean extraEnabled;
  private static String[] textLines;
  private static boolean[][] blockFlags;
  private static boolean[][] visitedFlags;
  private static byte[][] tileLayers;
  private static byte[][] objectLayers;
  private static boolean loadedFlag;
  private static boolean startedFlag;
  public static final int[] baseValues;
  public static int activeIndex;
  /**
   * Segment chains of all groups, laid end to end; group g takes the indices from the sum of
   * groupFirst[0..g-1] up to one less than the sum of groupFirst[0..g].
   */
  static Segment[] units;
  private static Unit[][] unitGrid;
  static int groupCount;
  private static int[] groupOriginX;
  private static int[] groupOriginY;
  private static int[] centerX;
  private static int[] centerY2;
  private static int[] counterA;
  /**
   * Route of each group, one direction code per step: 0 to 3 are straight moves, 4 to 7 are curves
   * that add a quarter turn to the angle, and 8 to 11 are curves that take one away.
   */
  private static byte[][] groupFrames;
  /**
   * Number of segments in each group, not a start index; each first and last index helper sums
   * these counts.
   */
  private static int[] groupFirst;
  /**
   * Distance taken off a segment's local distance in advanceGroup when its route wraps back to
   * step 0.
   */
  private static int[] groupCycleLength;
  /**
   * Maps each segment slot of a group, counted from the group's first index, to the units entry
   * that is drawn for it.
   */
  private static int[][] groupUnitIndex;
  private static int[][] groupUnitProgress;
  /**
   * Two marker effects per group, at 2g and 2g+1.
   */
  private static Effect[] groupImages;
  private static int[] counterB;
  private static boolean[] groupDead;
  private static int[] pathType;
  private static int phase2;
  static boolean[] enabledFlags;
  private static byte[] keyA;
  private static byte[] keyB;
  private static byte[] spriteSheetY;
  // Each row: level, score, then two values passed to Effect.spawn
  private static int[][] groupLinks;
  private static boolean dirtyRecord;
  private static byte currentMode;
  public static SpriteSheet[] sprites;
  public static Graphics screenGraphics = null;
  static int screenWidth = 400;
  static int screenHeight = 240;
  static GameWorld instance;

  /**
   * Advances the segments of one group along the group's route and
   * places the linked segments on screen.
   */
  private static void advanceGroup(int group, boolean checkExit)
  {
    // The start is the sum of the counts of earlier groups, and the end adds one more count; with
    // groupFirst {4, 3, ...}, group 1 gets first 4 and end 7.
    int first = 0;
    int end = groupFirst[0];
    for (int g = 0; g < group; g++) {
      first += groupFirst[g];
      end += groupFirst[(g + 1)];
    }

    for (int idx = first; idx < end; idx++) {
      // keep a fixed spacing to the next segment of the chain
      if (idx >= lastSegmentOf(idx)) {
        // The last segment of a group is measured against the group's first segment, and only when
        // it is exactly one lap ahead of it.
        int head = firstSegmentOf(idx);
        if (units[idx].lap == units[head].lap + 1) {
          // A gap under 43690 is pulled to exactly 21845 behind the reference: with the head at
          // 50000 and this segment at 20000 the gap is 30000, so 8155 is added and the segment
          // sits at 28155. A gap of exactly 21845, or of 43690 or more, is left alone.
          int gap = units[head].distance - units[idx].distance;
          if ((Math.abs(gap) < 43690) && (gap > 21845)) {
            units[idx].distance += gap - 21845;
          } else if ((Math.abs(gap) < 43690) && (gap < 21845)) {
            units[idx].distance -= 21845 - gap;
          }
        }
      } else if (units[idx].lap == units[(idx + 1)].lap) {
        // Other segments trail the next index on the same lap by the same 21845.
        int gap = units[(idx + 1)].distance - units[idx].distance;
        if ((Math.abs(gap) < 43690) && (gap > 21845)) {
          units[idx].distance += gap - 21845;
        } else if ((Math.abs(gap) < 43690) && (gap < 21845)) {
          units[idx].distance -= 21845 - gap;
        }
      }

      int distance = units[idx].distance;
      byte dir = groupFrames[group][units[idx].step];
      // A straight code takes 65536 per step; a curved code takes 41177 when isSpecialTile holds
      // and 88531 otherwise.
      int stepLength = dir < 4 ? 65536 : isSpecialTile(dir, group) ? 41177 : 88531;

      if (checkExit) {
        // Positions are 16.16 fixed point, so the shift gives whole pixels for the edge tests.
        int px = units[idx].posX >> 16;
        int py = units[idx].posY >> 16;
        int owner = units[idx].group;
        // The exit edge comes from the last step of the owning group's route: code 0 leaves past
        // the right edge, code 2 past the left, and code 3 above the value getSpriteValue(3, 7, 3)
        // returns. A segment at distance 0 never counts as out.
        byte lastDir = groupFrames[owner][(groupFrames[owner].length - 1)];
        if (((lastDir == 0) && (px > screenWidth) && (units[idx].distance > 0))
          || ((lastDir == 2) && (px < 0) && (units[idx].distance > 0))
          || ((lastDir == 3) && (py < getSpriteValue(3, 7, 3)) && (units[idx].distance > 0)))
        {
          // the segment left the screen: restart it on the next lap
          units[idx].distance = 0;
          units[idx].lap++;
          units[idx].stepStart = 0;
          units[idx].step = 0;
          units[idx].offsetX = 0;
          units[idx].offsetY = 0;
          units[idx].angle = 0;
          // Re-read so the step loop below works from the reset distance.
          distance = units[idx].distance;
        }
      }

      // Consumes every whole step the distance already covers and adds that step's full offset; a
      // curve moves half a unit on each axis.
      while (units[idx].stepStart + stepLength <= distance) {
        switch (dir) {
        case 0:
          units[idx].offsetX += 65536;
          break;
        case 1:
          units[idx].offsetY += 65536;
          break;
        case 2:
          units[idx].offsetX -= 65536;
          break;
        case 3:
          units[idx].offsetY -= 65536;
          break;
        case 4:
        case 10:
          units[idx].offsetX += 32768;
          units[idx].offsetY -= 32768;
          break;
        case 5:
        case 9:
          units[idx].offsetX += 32768;
          units[idx].offsetY += 32768;
          break;
        case 6:
          units[idx].offsetX -= 32768;
          units[idx].offsetY += 32768;
          break;
        case 7:
        case 11:
          units[idx].offsetX -= 32768;
          units[idx].offsetY -= 32768;
          break;
        case 8:
          units[idx].offsetX -= 32768;
          units[idx].offsetY += 32768;
          break;
        default:
          break;
        }
        // Each curve step adds or removes 256 from the angle, which is a quarter of the 1024 used
        // in the degree conversion below.
        if ((dir >= 4) && (dir <= 7)) {
          units[idx].angle += 256;
        } else if ((dir >= 8) && (dir <= 11)) {
          units[idx].angle -= 256;
        }
        units[idx].stepStart += stepLength;
        units[idx].step++;
        // On a wrap only the local copy of distance drops by the cycle length, so
        // units[idx].distance keeps its value while groupUnitProgress receives the reduced one.
        if (units[idx].step >= groupFrames[group].length) {
          distance -= groupCycleLength[group];
          units[idx].stepStart = 0;
          units[idx].step = 0;
        }
        dir = groupFrames[group][units[idx].step];
        stepLength = dir < 4 ? 65536 : isSpecialTile(dir, group) ? 41177 : 88531;
      }

      // Only a visible linked unit is moved, but the step bookkeeping above has already run either
      // way.
      int linked = groupUnitIndex[group][(idx - first)];
      Segment target = units[linked];
      if (target.visible) {
        int travelled = distance - units[idx].stepStart;
        // After the loop travelled is below stepLength, so phase runs from 0 to 255 across the
        // current step; halfway through a straight code 0 step, travelled 32768 of 65536 gives
        // phase 128 and dx 32768.
        int phase = (travelled << 8) / stepLength;

        int dx;
        switch (dir) {
        case 0:
          dx = travelled;
          break;
        case 2:
          dx = -travelled;
          break;
        case 4:
        case 9:
          // Curved codes take their in-step offset from fixedSin at phase and at phase + 256,
          // shifted right by one.
          dx = (65536 - fixedSin(phase + 256)) >> 1;
          break;
        case 5:
          dx = fixedSin(phase) >> 1;
          break;
        case 6:
          dx = (fixedSin(phase + 256) - 65536) >> 1;
          break;
        case 7:
          dx = -fixedSin(phase) >> 1;
          break;
        case 8:
          dx = -fixedSin(phase) >> 1;
          break;
        case 10:
          dx = fixedSin(phase) >> 1;
          break;
        case 11:
          dx = (fixedSin(phase + 256) - 65536) >> 1;
          break;
        default:
          dx = 0;
          break;
        }

        int dy;
        switch (dir) {
        case 1:
          dy = travelled;
          break;
        case 3:
          dy = -travelled;
          break;
        case 4:
        case 11:
          dy = -fixedSin(phase) >> 1;
          break;
        case 5:
        case 8:
          dy = (65536 - fixedSin(phase + 256)) >> 1;
          break;
        case 6:
          dy = fixedSin(phase) >> 1;
          break;
        case 7:
        case 10:
          dy = (fixedSin(phase + 256) - 65536) >> 1;
          break;
        case 9:
          dy = fixedSin(phase) >> 1;
          break;
        default:
          dy = 0;
          break;
        }

        // turn grows linearly from 0 to 256 over a curve step; it is positive for codes 4 to 7 and
        // negative for 8 to 11.
        int turn = dir < 4 ? 0
          : (dir >= 4) && (dir <= 7) ? travelled * 256 / stepLength
          : travelled * -256 / stepLength;

        // The group origin plus the offsets scaled by 57 gives the position handed to
        // setUnitPosition.
        setUnitPosition(linked, groupOriginX[group] + (units[idx].offsetX + dx) * 57, groupOriginY[group] + (units[idx].offsetY + dy) * 57);
        // Angle units become degrees and are then shifted left by 8: angle 256 plus turn 128 gives
        // 384 * 360 / 1024 = 135, stored as 34560.
        target.rotation = ((units[idx].angle + turn) * 360 / 1024) << 8;
        groupUnitProgress[group][(idx - first)] = distance;
      }
    }
  }

  /**
   * Returns the kind of an active unit within 25 of this one on an adjacent segment, looking only
   * when the unit's segment has type 25. An interior segment tries the previous index, then the
   * next. The first segment tries the group's last segment, then the next. The last segment tries
   * the group's first segment, then the previous. If nothing is found, pickRandomTile supplies the
   * result.
   */
  static int findNeighborIndex(Unit unit)
  {
    int found = -1;
    if ((unit.segmentIndex > -1) && (units[unit.segmentIndex].type == 25)) {
      if ((unit.segmentIndex < lastSegmentOf(unit.segmentIndex)) && (unit.segmentIndex > firstSegmentOf(unit.segmentIndex)))
      {
        found = findNearbyKind(unit.segmentIndex - 1, unit);

        if (found == -1)
        {
          found = findNearbyKind(unit.segmentIndex + 1, unit);
        }
      }
      else if (unit.segmentIndex == firstSegmentOf(unit.segmentIndex)) {
        found = findNearbyKind(lastSegmentOf(unit.segmentIndex), unit);

        if (found == -1) {
          found = findNearbyKind(unit.segmentIndex + 1, unit);
        }
      }
      else if (unit.segmentIndex == lastSegmentOf(unit.segmentIndex)) {
        found = findNearbyKind(firstSegmentOf(unit.segmentIndex), unit);

        if (found == -1)
        {
          found = findNearbyKind(unit.segmentIndex - 1, unit);
        }
      }
    }
    if (found == -1) {
      return pickRandomTile();
    }
    return found;
  }

  /**
   * True when a unit on a type 25 segment stands in the edge band of some group: the right band
   * for routes ending with 0 or starting with 2, the left band for routes ending with 2 or
   * starting with 0, and a band below the getSpriteValue(3, 7, 3) line for routes ending with 3 or
   * starting with 1.
   */
  static final boolean isInEntryZone(Unit unit)
  {
    if ((unit.segmentIndex >= 0) && (units[unit.segmentIndex].type == 25)) {
      // The band depth is the width of frame 1 of sprite 62 plus 9; the half span across the band
      // is half that frame's height plus 9, plus 25 more.
      int reach = sprites[62].frameWidth(1) + 9;
      int halfSpan = (sprites[62].frameHeight(1) >> 1) + 9;
      halfSpan += 25;

      if ((currentLevel == 5) && (score == 14)) {
      }
      for (int i = 0; i < groupCount; i++) {
        int cx = centerX[i];
        int cy = centerY2[i];
        // The right and left bands are centred on the group's centerY2 value, and the top band on
        // its centerX value.
        if ((((groupFrames[i][(groupFrames[i].length - 1)] == 0) || (groupFrames[i][0] == 2)) && (isBetween(unit.x, screenWidth - reach, screenWidth)) && (isBetween(unit.y, cy - halfSpan, cy + halfSpan)))
          || (((groupFrames[i][(groupFrames[i].length - 1)] == 2) || (groupFrames[i][0] == 0)) && (isBetween(unit.x, 0, reach)) && (isBetween(unit.y, cy - halfSpan, cy + halfSpan)))
          || (((groupFrames[i][(groupFrames[i].length - 1)] == 3) || (groupFrames[i][0] == 1)) && (isBetween(unit.y, getSpriteValue(3, 7, 3), getSpriteValue(3, 7, 3) + reach)) && (isBetween(unit.x, cx - halfSpan, cx + halfSpan))))
          return true;
      }
      return false;
    }
    return false;
  }

  /**
   * True when a unit on a type 25 segment is inside the playfield inset by 9 on the left, right
   * and top, the top edge being 9 below getSpriteValue(3, 7, 3); the bottom limit is screenHeight
   * itself.
   */
  static final boolean isInExitZone(Unit unit) {
    if ((unit.segmentIndex >= 0) && (units[unit.segmentIndex].type == 25))
    {
      if ((isBetween(unit.x, 9, screenWidth - 9)) && (isBetween(unit.y, getSpriteValue(3, 7, 3) + 9, screenHeight)))
      {
        return true;
      }

      return false;
    }
    return false;
  }

  private static void disposeMarkers()
  {
    for (int i = 0; i < groupCount; i++) {
      // Nulling each slot matters because isNearMarker skips null markers.
      Effect.dispose(groupImages[(i * 2)]);
      groupImages[(i * 2)] = null;

      Effect.dispose(groupImages[(i * 2 + 1)]);
      groupImages[(i * 2 + 1)] = null;
    }
  }

  /**
   * Last units index of the segment's own group: the sum of the counts up to and including that
   * group, minus one; with groupFirst {4, 3}, a segment of group 1 gives 6.
   */
  private static int lastSegmentOf(int segment)
  {
    int i = groupFirst[0];

    for (int j = 0; j < units[segment].group; j++) {
      i += groupFirst[(j + 1)];
    }
    return i - 1;
  }

  /**
   * First index of the segment's group, the sum of the counts of all earlier groups; 4 for group 1
   * when groupFirst is {4, 3}.
   */
  private static int firstSegmentOf(int segment)
  {
    int i = 0;

    for (int j = 0; j < units[segment].group; j++) {
      i += groupFirst[j];
    }
    return i;
  }

  /**
   * Same sum as firstSegmentOf, keyed by group number instead of by a segment.
   */
  private static int segmentOffset(int group)
  {
    int i = 0;
    for (int j = 0; j < group; j++) {
      i += groupFirst[j];
    }
    return i;
  }

  /**
   * Same result as lastSegmentOf, keyed by group number.
   */
  public static final int lastSegmentIndex(int group)
  {
    int i = groupFirst[0];

    for (int j = 0; j < group; j++) {
      i += groupFirst[(j + 1)];
    }
    return i - 1;
  }

  /**
   * Box test against every live marker: within one frame width of sprite 62 horizontally and half
   * its frame height vertically, with the unit's y taken 19 pixels higher.
   */
  static final boolean isNearMarker(Unit unit) {
    int width = sprites[62].frameWidth(1);
    int halfHeight = sprites[62].frameHeight(1) >> 1;

    for (int i = 0; i < groupCount << 1; i++) {
      if (groupImages[i] != null) {
        int markerX = Effect.getX(groupImages[i]);
        int markerY = Effect.getY(groupImages[i]);

        if ((unit.x >= markerX - width) && (unit.x <= markerX + width) && (unit.y - 19 >= markerY - halfHeight) && (unit.y - 19 <= markerY + halfHeight))
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Check whether a group's route has a step of value 2 before any step of value 0.
   */
  private static boolean routeLeadsOut(int group)
  {
    for (int i = 0; i < groupFrames[group].length; i++) {
      if (groupFrames[group][i] == 2) return true;
      if (groupFrames[group][i] == 0) return false;
    }

    // A route that contains neither code gives false.
    return false;
  }

  /**
   * Runs triggerNeighbors on the ring neighbours of the unit's segment, in the same order as
   * findNeighborIndex, but always visits both neighbours.
   */
  static final void activateNeighbors(Unit unit)
  {
    if ((unit.segmentIndex > -1) && (units[unit.segmentIndex].type == 25)) {
      if ((unit.segmentIndex < lastSegmentOf(unit.segmentIndex)) && (unit.segmentIndex > firstSegmentOf(unit.segmentIndex)))
      {
        triggerNeighbors(unit.segmentIndex - 1, unit);
        triggerNeighbors(unit.segmentIndex + 1, unit);
      }
      else if (unit.segmentIndex == firstSegmentOf(unit.segmentIndex)) {
        triggerNeighbors(lastSegmentOf(unit.segmentIndex), unit);

        triggerNeighbors(unit.segmentIndex + 1, unit);
      }
      else if (unit.segmentIndex == lastSegmentOf(unit.segmentIndex)) {
        triggerNeighbors(firstSegmentOf(unit.segmentIndex), unit);

        triggerNeighbors(unit.segmentIndex - 1, unit);
      }
    }
  }

  /**
   * Returns the kind of the first active occupant within radius 25 of the unit, or -1.
   */
  private static int findNearbyKind(int segment, Unit unit) {
    for (int i = 0; i < units[segment].occupantCount; i++) {
      if (units[segment].occupants[i] != null) {
        Unit other = units[segment].occupants[i];

        int dx = other.x - unit.x;
        int dy = other.y - unit.y;

        // The per-axis limit rejects distant units before the squared test against 625, which is
        // 25 squared.
        if ((Math.abs(dx) <= 25) && (Math.abs(dy) <= 25) && (dx * dx + dy * dy <= 625) && (other.isActive()))
        {
          return other.kind;
        }
      }
    }

    return -1;
  }

  /**
   * Runs the trigger response for every occupant of the segment within radius 25; here the
   * activity test is on the triggering unit, not on the occupant.
   */
  private static void triggerNeighbors(int segment, Unit unit) {
    for (int i = 0; i < units[segment].occupantCount; i++) {
      if (units[segment].occupants[i] != null) {
        Unit other = units[segment].occupants[i];

        int dx = other.x - unit.x;
        int dy = other.y - unit.y;

        if ((Math.abs(dx) <= 25) && (Math.abs(dy) <= 25) && (dx * dx + dy * dy <= 625) && (unit.isActive()))
        {
          // Occupant bits 0x20, 0x40 and 0x80 switch on enabledFlags 0, 1 or 2, each only while
          // phase2 holds the matching value.
          if (((other.flags & 0x20) != 0) && (phase2 == 0)) enabledFlags[0] = true;
          if (((other.flags & 0x40) != 0) && (phase2 == 1)) enabledFlags[1] = true;
          if (((other.flags & 0x80) != 0) && (phase2 == 2)) enabledFlags[2] = true;

          if ((other.flags & 0x2) != 0)
          {
            // Bit 0x2 is consumed: the timer becomes 57, animation 0 restarts, and the mask -3
            // clears that bit.
            other.timer = 57;
            other.setAnimation(0);
            other.flags &= -3;
          }

          // While isTriggerLocked holds, only state bit 8192 is set and none of the kind-based
          // outcomes below run.
          if (isTriggerLocked()) {
            other.stateFlags |= 8192;
          } else {
            // An occupant with bit 0x1 is resolved, and onResolved receives whether bit 30 is set.
            if ((other.flags & 0x1) != 0) {
              Unit.resolve(other);
              Unit.onResolved((other.flags & 1073741824) != 0);
            }
            else {
              if ((other.kind == 7) || (other.kind == 9) || (other.kind == 8) || (other.kind == 37) || (other.kind == 38) || ((other.kind >= 21) && (other.kind <= 27)))
              {
                if ((other.flags & 0x1) == 0) {
                  other.dirX = unit.dirX;
                  other.dirY = unit.dirY;
                  Unit.destroy(other, 0, false);
                }
              }
              else if ((other.kind >= 14) && (other.kind <= 20)) {
                // Kinds 14 to 20 destroy every instance of kind 0 to 6 respectively that lacks bit
                // 0x1, with delays 0, 1, 2 and so on in instance order; kind 16, for example,
                // clears all kind 2 units and then the occupant itself.
                int delay = 0;
                int targetKind = other.kind - 14;

                for (int n = 0; n < Unit.instanceCount; n++)
                {
                  Unit member = Unit.instances[n];
                  if (member.kind == targetKind) {
                    if ((member.flags & 0x1) == 0) {
                      Unit.destroy(member, delay, true);
                      delay++;
                    }
                  }
                }

                Unit.destroy(other, 0, false);
              }
              else if (other.kind == 10) {
                // Kind 10 takes the triggering unit's kind, drops bit 0x8000, gains 0x40000 and
                // enters state 3.
                if (unit.isActive()) {
                  other.kind = unit.kind;
                  other.flags &= -32769;

                  other.flags |= 262144;
                  other.setAnimation(0);

                  playSoundEffect(23, 1, false, false);
                  other.setState(3);
                }
              }
              else if (other.kind == 41) {
                if ((other.flags & 0x1) == 0) Unit.destroy(other, 0, false);
              }
              else if (other.kind == 40) {
                // Kind 40 becomes 55 here, so a later trigger destroys it through the kind 55
                // branch.
                if ((other.flags & 0x1) == 0)
                  other.kind = 55;
              }
              else if (other.kind == 55) {
                if ((other.flags & 0x1) == 0)
                  Unit.destroy(other, 0, false);
              }
              else if (other.kind == 52) {
                if ((other.flags & 0x1) == 0)
                {
                  // Kind 52 is captured, and the triggering unit is destroyed in its place.
                  Unit.capture(other);
                  Unit.destroy(unit, 0, true);
                }
              } else if (other.kind == 83) {
                // Kind 83 damages around its grid cell with value 42 and starts effect 14.
                damageNearby(other.gridX, other.gridY, 42);

                Unit.startEffect(other, 14);
              } else if (other.kind == 44)
                other.activate();
            }
          }
        }
      }
    }
  }

  /**
   * Same ring walk as activateNeighbors, calling alertSegment instead.
   */
  static final void alertNeighbors(Unit unit) {
    if ((unit.segmentIndex > -1) && (units[unit.segmentIndex].type == 25)) {
      if ((unit.segmentIndex < lastSegmentOf(unit.segmentIndex)) && (unit.segmentIndex > firstSegmentOf(unit.segmentIndex)))
      {
        alertSegment(unit.segmentIndex - 1, unit);
        alertSegment(unit.segmentIndex + 1, unit);
      }
      else if (unit.segmentIndex == firstSegmentOf(unit.segmentIndex)) {
        alertSegment(lastSegmentOf(unit.segmentIndex), unit);

        alertSegment(unit.segmentIndex + 1, unit);
      }
      else if (unit.segmentIndex == lastSegmentOf(unit.segmentIndex)) {
        alertSegment(firstSegmentOf(unit.segmentIndex), unit);

        alertSegment(unit.segmentIndex - 1, unit);
      }
    }
  }

  /**
   * Destroys every occupant without bit 0x1 within radius 50 (2500 is 50 squared), with no
   * activity test.
   */
  private static void alertSegment(int segment, Unit unit) {
    for (int i = 0; i < units[segment].occupantCount; i++) {
      if (units[segment].occupants[i] != null) {
        Unit other = units[segment].occupants[i];

        int dx = other.x - unit.x;
        int dy = other.y - unit.y;

        if ((Math.abs(dx) <= 50) && (Math.abs(dy) <= 50) && (dx * dx + dy * dy <= 2500))
        {
          if ((other.flags & 0x1) == 0)
            Unit.destroy(other, 0, false);
        }
      }
    }
  }

  /**
   * Clears the slot's two counters and its dead mark, and sets bit 28 on the unit.
   */
  static final void resetSlot(int slot, Unit unit)
  {
    counterA[slot] = 0;
    counterB[slot] = 0;
    groupDead[slot] = false;

    unit.flags |= 0x10000000;
  }

  /**
   * Selects the shorter curve step length: codes 5 and 8 always, codes 6 and 9 only for a group
   * whose pathType is 3; every other code gives false.
   */
  private static boolean isSpecialTile(int dir, int group)
  {
    switch (dir) {
    case 5:
    case 8:
      return true;
    case 6:
    case 9:
      return pathType[group] == 3;
    case 7: } return false;
  }

  /**
   * Depth-first count of the units of one kind joined through chains of neighbours within radius
   * 25. A unit is marked with 0x8000 before the search recurses, so each unit is counted once and
   * loops end. Units carrying 0x8000, 0x10000 or 0x1 are excluded. Three touching units of the
   * same kind return 3.
   */
  private static int countConnected(Unit unit, int depth, int kind)
  {
    unit.flags |= 32768;
    // visitOrder records the order of discovery, numbered from 0 after countGroup resets the
    // counter.
    unit.visitOrder = activeIndex;

    activeIndex += 1;

    int i = 1;

    for (int j = 0; j < Unit.instanceCount; j++) {
      Unit other = Unit.instances[j];

      int dx = other.x - unit.x;
      int dy = other.y - unit.y;

      if ((Math.abs(dx) <= 25) && (Math.abs(dy) <= 25) && (dx * dx + dy * dy <= 625) && ((other.flags & 0x18000) == 0) && (other.kind == kind) && ((other.flags & 0x1) == 0))
      {
        i += countConnected(other, depth + 1, kind);
      }
    }
    return i;
  }

  /**
   * Restarts the visit numbering only; the 0x8000 marks left by a count stay set, so a later count
   * skips those units until that bit is cleared.
   */
  static int countGroup(Unit unit) {
    activeIndex = 0;
    return countConnected(unit, 0, unit.kind);
  }

  /**
   * Check whether a link entry exists for the current level and score.
   */
  public static final boolean hasWarpHere()
  {
    // Several rows may match; the first one is enough.
    for (int i = 0; i < groupLinks.length; i++) {
      if ((groupLinks[i][0] == currentLevel) && (groupLinks[i][1] == score))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Spawn the effects linked to the current level and score.
   */
  private static void activateWarps() {
    for (int i = 0; i < groupLinks.length; i++) {
      if ((groupLinks[i][0] == currentLevel) && (groupLinks[i][1] == score))
      {
        // Every matching row spawns, so duplicate rows spawn twice.
        Effect.spawn(groupLinks[i][2], groupLinks[i][3], 0, 0, 1);
      }
    }
  }

  /**
   * Returns the sprite override stored for a cell, or -1. A blocked cell gives -1 unless
   * gameState2 is 2 or 11, and dirtyRecord suppresses every override. keyB holds rows and keyA
   * columns; the first match wins because the loop stops once override is no longer negative.
   */
  private static int lookupOverride(int row, int column)
  {
    if ((gameState2 != 2) && (gameState2 != 11) && (blockFlags[row][column]))
    {
      return -1;
    }
    byte override = -1;

    if (dirtyRecord) {
      return -1;
    }

    for (int i = 0; (i < keyB.length) && (override < 0); i++) {
      if ((keyB[i] == row) && (keyA[i] == column))
        override = spriteSheetY[i];
    }
    return override;
  }

}
