/*
 * Holds the playfield of a bubble-grid game in static fields and drives it through static helpers.
 * A seeded generator feeds the row builders, which fill a 12-slot color array with runs of three
 * and two equal colors. The line adders then push a fresh 13-bubble row into the grid, color the
 * previous pending row and move every grid unit up one row. A small message stack carries one-shot
 * events, such as the side switches that the aim-line updater polls before it lays up to ten dots
 * along the aim direction, bouncing them off the walls. Clip helpers derive drawing areas from
 * sprite frame bounds. The endless and blitz paths run in parallel, and each needs its start call
 * (startLevel, or loadBlitzConfig, which also builds the opening rows) before lines are added.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameWorld
  extends Canvas
  implements Renderable, Updatable, Tickable, Runnable
{
  public static int score;
  public static boolean[] flags;
  private static int[] cellIndex;
  private static String statusText;
  private static int[] levelOffsets2;
  private static Graphics screenGraphics2;
  private static int[] tileIds;
  private static byte[] levelData4;
  private static long startTime;
  private static Effect cursorSprite2;
  public static int cursorPos2;
  public static int gameState2;
  private static int[] angleTable;
  private static int[] maxHitPoints;
  private static byte[] chunkData;
  private static byte[] tileFlags;
  private static byte[] animCounts;
  private static byte[] ballColors;
  public static boolean debugMode;
  public static boolean gameOver5;
  /**
   * State of randomBelow's generator; every random choice in the class advances it, so the order
   * of calls fixes the sequence.
   */
  private static int randomSeed;
  public static int bunchTop;
  public static int screenHeight2;
  public static int barWidth;
  public static int barHeight;
  private static boolean paused;
  public static boolean debugMode2;
  public static boolean debugMode3;
  private static String infoText;
  private static int[][] randomTable;
  private static short bonusValue;
  private static boolean fadeOut;
  public static final int[] colorTable;
  private static int[] candidateIds;
  private static boolean animating2;
  private static boolean canPause;
  private static boolean fireKeyDown;
  private static boolean dragging2;
  private static boolean chooseLeft;
  private static boolean backPending;
  public static int dropPercent;
  public static int[] clipRect;
  private static int[] ammoAmounts;
  static LevelObject[] units;
  public static int bossType;
  private static Unit[][] bubbleGrid;
  private static int camX;
  private static int aimHeight;
  private static int baseY;
  private static int cameraSide;
  private static int frameTick;
  private static int aimIndex;
  private static SpriteSheet aimImage;
  private static Effect aimSprite;
  private static int levelTimerA;
  private static int levelTimerB;
  private static int levelTimerC;
  private static int[] counterArray;
  private static int accumulatedMove;
  /**
   * Message stack for pushMessage and removeMessage. The low 8 bits of an entry are its id, bit
   * 0x100 allows duplicate pushes and bit 0x200 keeps the entry after removal; only the first
   * messageCount slots are live.
   */
  private static int[] logBuffer;
  private static int messageCount;
  private static int aimAngle;
  private static int lastAimIndex;
  private static boolean bubblesMoving;
  private static int shootSide;
  /**
   * Phase of the aim-dot crawl, kept in 0..311 by updateFlyingBubbles.
   */
  private static int animationPhase;
  /**
   * Ten aim-line dot effects, rebuilt hidden by resetFlyingSprites.
   */
  private static Effect[] flyingSprites;
  private static int levelCount;
  private static byte[] colorRange;
  private static byte[] endlessMaxRun;
  private static byte[][] endlessSeedTable;
  private static byte[] startPowerupChance;
  private static byte[] resetPowerupChance;
  private static byte[] powerupChanceStep;
  private static byte[] levelTimerStartA;
  private static byte[] levelTimerStartB;
  private static byte[] levelTimerStartC;
  private static byte[][] tripleProbTable;
  private static byte[][] doubleProbTable;
  private static int endlessLineCount;
  private static int comboTimer2;
  private static int comboStep;
  private static int bonusCount;
  private static int endlessPowerupProbability;
  /**
   * Color per row slot 0..11, written by buildEndlessRow and read by addEndlessLine at index 6 +
   * mapX.
   */
  private static int[] endlessRowColors;
  private static int endlessLineY;
  private static int destroyedBubbleCount;
  private static int[] blitzPool;
  private static byte[] blitzMaxColor;
  private static int blitzLineCount;
  private static int blitzConfigCount;
  private static int blitzCounter;
  private static byte[] blitzStartChance;
  private static byte[] blitzResetChance;
  private static byte[] blitzChanceStep;
  private static byte[] blitzTimerA;
  private static byte[] blitzTimerB;
  private static byte[] blitzTimerC;
  private static byte[][] blitzBubbleCounts;
  private static byte[][] blitzRowProbs;
  private static int blitzLineIndex;
  private static int blitzLevel;
  private static int blitzPowerupChance;
  /**
   * Blitz counterpart of endlessRowColors, filled by buildBlitzRow and read by addBlitzLine.
   */
  private static int[] blitzRowColors;
  private static int blitzLineY;
  private static int blitzPopCount;
  private static int blitzMisses;
  private static int blitzBonus;
  private static int animBase;
  private static int cameraStep;
  private static int lastCameraY;
  private static int resumeLevel;
  private static boolean cameraDirection;
  private static int bonusTimer2;
  private static byte[] blitzHits;
  private static String labelText;
  private static Effect overlaySprite;
  public static SpriteSheet[] sprites;
  public static Graphics screenGraphics = null;
  static int screenWidth = 400;
  private static Display display;
  static MIDlet midlet;
  static int frameDelta;
  
  // linear congruential generator, upper bits taken modulo the bound
  public static int randomBelow(int paramInt)
  {
    // A zero bound returns 0 without advancing the seed, so randomBetween(5, 5) yields 5.
    if (paramInt == 0) {
      return 0;
    }
    // The seed wraps at 32 bits and is shifted unsigned, leaving 0..65535, so a positive bound
    // gives 0..bound-1; the modulo biases slightly when the bound does not divide 65536.
    return ((randomSeed = 1664525 * randomSeed + 1013904223) >>> 16) % paramInt;
  }
  
  public static int randomBetween(int min, int max)
  {
    return randomBelow(max - min) + min;
  }
  
  private static int countSetBits(int paramInt)
  {
    int i = 0;
    // Tests each of the 32 positions; the mask becomes 0 after shifting past bit 31, which ends
    // the loop.
    for (int j = 1; j != 0; j <<= 1) {
      if ((paramInt & j) != 0) {
        i++;
      }
    }
    return i;
  }
  
  // position of the paramInt2-th set bit, counting round from bit 0
  private static int findNthSetBit(int paramInt1, int paramInt2)
  {
    if ((paramInt1 == 0) || (paramInt2 < 1)) {
      return -1;
    }
    int i;
    // Scans upward, wrapping from 31 to 0, and decrements the count at each set bit, returning the
    // position where it reaches zero. Mask 0b1101 with n 2 skips bit 0 and returns 2; asking for
    // more than the set bits wraps and keeps counting, so mask 0b101 with n 3 returns 0.
    for (i = 0; ((paramInt1 & 1 << i) == 0) || (--paramInt2 != 0); i++, i %= 32) {}
    return i;
  }
  
  public static final boolean accumulateMove(int deltaX, int cellIdx)
  {
    // The per-cell counter takes the raw delta, while the running total is clamped at zero: a
    // total of 5 with delta -8 leaves 0, not -3. Always returns true.
    counterArray[cellIdx] += deltaX;
    if (accumulatedMove + deltaX < 0) {
      accumulatedMove -= accumulatedMove;
    } else {
      accumulatedMove += deltaX;
    }
    return true;
  }
  
  public static final void pushMessage(int paramInt)
  {
	  String msg;
    // Pushes are ignored once 40 entries are stored.
    if (messageCount >= 40)
    {
      msg = "Message stack full...";
      
      return;
    }
    // Id 0 in the low byte is never stored.
    if ((paramInt & 0xFF) == 0)
    {
    	
      return;
    }
    // Without bit 0x100, a push is dropped if an entry with the same low byte is already present.
    if (((paramInt & 0x100) != 0) || (indexOfMessage(paramInt) < 0))
    {
      logBuffer[messageCount] = paramInt;
      messageCount += 1;
    }
  }
  
  public static final boolean removeMessage(int paramInt)
  {
    int i;
    // Only the first entry with a matching id is affected.
    if ((i = indexOfMessage(paramInt)) == -1) {
      return false;
    }
    // Entries with bit 0x200 stay in place, yet the call still returns true, so a caller polling
    // for such an event sees it every time; others are removed by shifting later entries down,
    // keeping push order.
    if ((logBuffer[i] & 0x200) == 0) {
      messageCount--;
      for (int j = i; j < messageCount; j++) {
        logBuffer[j] = logBuffer[(j + 1)];
      }
    }
    return true;
  }
  
  private static int indexOfMessage(int paramInt)
  {
    // Matches on the low 8 bits only, so flag bits on either side are ignored; returns -1 when
    // absent.
    paramInt &= 255;
    for (int i = 0; i < messageCount; i++) {
      if ((logBuffer[i] & 0xFF) == paramInt) {
        return i;
      }
    }
    return -1;
  }
  
  public static final void drawStatusBar()
  {
    // Fills clipRect with bounds from sprites[60]; entries 1 and 3 act as y and height, so u is
    // that rectangle's bottom edge and the top of the clip.
    sprites[60].getFrameBounds(1, 6, clipRect, 0);
    int i = getSpriteValue(3, 7, 6);
    short s = getSpriteValue(3, 7, 3);
    int u = clipRect[1] + clipRect[3];
    // In state 3 the area grows by how far animBase exceeds screenHeight2.
    if (gameState2 == 3) {
      i += animBase - screenHeight2;
    }
    // The width leaves out barWidth on the left and barHeight on the right; the height runs from u
    // down to s + i.
    setClipArea(screenGraphics, barWidth, u, screenWidth - barWidth - barHeight, s + i - u, true);
  }
  
  private static void drawPreviewLane()
  {
    // Uses ammoAmounts as scratch space for the bounds; their bottom edge i offsets the lane
    // below.
    sprites[60].getFrameBounds(1, 6, ammoAmounts, 0);
    int i = ammoAmounts[1] + ammoAmounts[3];
    getSpriteBounds(3, 8, 0, 0, clipRect);
    if ((gameState2 == 3) || (bossType == 2)) {
      // The two animBase - screenHeight2 terms cancel, so the height grows by the overlay effect's
      // width plus 2.
      clipRect[3] += animBase - screenHeight2 + Effect.getEffectWidth(overlaySprite) - (animBase - screenHeight2) + 2;
    }
    // The top moves down by i and the height shrinks by the same amount, so the bottom edge stays
    // put.
    setClipArea(screenGraphics, clipRect[0], clipRect[1] + i, clipRect[2], clipRect[3] - i, true);
  }
  
  private static int getBottomLimit()
  {
    getSpriteBounds(3, 8, 0, 0, clipRect);
    if (gameState2 == 3) {
      clipRect[3] += animBase - screenHeight2;
    }
    // Bottom of the bounds, extended in state 3, minus 19.
    return clipRect[1] + clipRect[3] - 19;
  }
  
  private static void resetFlyingSprites()
  {
    for (int i = 0; i < 10; i++)
    {
      // Each slot's old effect is removed and replaced by a new hidden one, so all ten slots are
      // filled afterwards.
      Effect.removeEffect(flyingSprites[i]);
      flyingSprites[i] = Effect.createEffect(sprites[32], 0, 0, 0, 1, 200, 20, 1);
      Effect.setEffectVisible(flyingSprites[i], false);
    }
    animationPhase = 0;
    bubblesMoving = false;
  }
  
  private static void updateFlyingBubbles()
  {
    if ((aimSprite != null) && (aimIndex < 7)) {
      Effect.setEffectFrame(aimSprite, aimIndex);
    }
    // These calls act as polls. A pending event 42 or 43 is consumed and selects the shooting
    // side, with 43 winning if both are queued.
    if (removeMessage(42))
    {
      shootSide = 0;
      debugMode = true;
    }
    if (removeMessage(43))
    {
      shootSide = 1;
      debugMode = true;
    }
    // The upper 16 bits of cameraSide plus 512, in the angle units of sinLookup.
    aimAngle = (cameraSide >> 16) + 256 * 2;
    if (lastAimIndex != aimIndex)
    {
      lastAimIndex = aimIndex < 7 ? aimIndex : 7;
      lastAimIndex = aimIndex;
    }
    int i = sinLookup(aimAngle);
    int j = aimAngle;
    // k is the lookup taken 256 units further on and serves as the second step component alongside
    // i.
    int k = sinLookup(j + 256);
    // Side 1 shows up to 10 dots and side 0 up to 7.
    int m = shootSide == 1 ? 10 : 7;
    // n scales 50 or 40 by dropPercent: with dropPercent 80 on side 1 it is 40, so dots stop above
    // aimHeight - 40.
    int n = (shootSide == 1 ? 50 : 40) * dropPercent / 100;
    int i1 = aimHeight - n;
    // Taken before the phase advances, i2 runs 0..14 over a 312-unit cycle and pushes the first
    // dot out by up to 14 more steps, so the dots crawl; phase 156 gives 7.
    int i2 = 15 * animationPhase / 312;

    // Adding frameDelta and wrapping with modulo keeps the phase in 0..311 even after a large
    // frame step.
    if ((animationPhase += frameDelta) >= 312) {
      animationPhase %= 312;
    }
    int i3;
    // While bonusTimer2 is positive the line starts from baseY instead of aimHeight.
    if (bonusTimer2 > 0) {
      i3 = baseY;
    } else {
      i3 = aimHeight;
    }
    // i4 and i5 are 16.16 fixed-point positions, starting 30 + i2 lookup steps along the
    // direction; each later dot advances 15 steps.
    int i4 = (camX << 16) + (i2 + 30) * i;
    int i5 = (i3 - 33 << 16) + (i2 + 30) * k;
    int i6 = i * 15;
    int i7 = k * 15;
    int i8 = 0;
    for (int i9 = 0; i9 < 10; i9++)
    {
      // Once a dot is blocked (i8 set), every later dot stays hidden, so the line never continues
      // past an obstacle.
      if ((i8 != 0) || (!bubblesMoving))
      {
        Effect.setEffectVisible(flyingSprites[i9], false);
      }
      else
      {
        // bounce the aim line off the side walls
        if (i4 < Unit.minX)
        {
          // Mirrors the position about the wall, so minX 100 and position 90 give 110, and the
          // horizontal step is negated.
          i4 += 2 * (Unit.minX - i4);
          i6 = -i6;
        }
        else if (i4 > Unit.maxX)
        {
          i4 -= 2 * (i4 - Unit.maxX);
          i6 = -i6;
        }
        // A dot shows only when it is clear of every unit within 19, not on an actor, within the
        // limit m, and not above the height limit i1.
        if ((!Unit.isNearAnyUnit(i4, i5, 19)) && (!findActorAt(i4, i5)) && (i9 < m) && (i5 >> 16 >= i1))
        {
          Effect.moveEffect(flyingSprites[i9], i4 >> 16, i5 >> 16);
          Effect.setEffectFrame(flyingSprites[i9], lastAimIndex);
          Effect.setEffectVisible(flyingSprites[i9], true);
          i4 += i6;
          i5 += i7;
        }
        else
        {
          i8 = 1;
          Effect.setEffectVisible(flyingSprites[i9], false);
        }
      }
    }
  }
  
  private static int pickTableIndex(int paramInt1, int paramInt2)
  {
    byte[] arrayOfByte;
    // Type 0 reads the current level's triple table and any other type its double table, both
    // treated as ascending cumulative thresholds.
    if (paramInt1 == 0) {
      arrayOfByte = tripleProbTable[bonusCount];
    } else {
      arrayOfByte = doubleProbTable[bonusCount];
    }
    int j = arrayOfByte.length;
    int i = j >> 1;
    // walk from the middle of the cumulative table towards the matching slot
    while ((i != 0) && (i != j))
    {
      if (paramInt2 < arrayOfByte[i])
      {
        if (paramInt2 > arrayOfByte[(i - 1)]) {
          return i;
        }
        i--;
        continue;
      }
      if (paramInt2 == arrayOfByte[i]) {
        return i;
      }
      i++;
    }
    return 0;
  }
  
  private static void buildEndlessRow()
  {
    // Triple and double counts come from the level's cumulative tables, rolled with 0..99.
    int i = pickTableIndex(0, randomBelow(100));
    int j = pickTableIndex(1, randomBelow(100));
    int k = i * 3;
    // Doubles are capped so that everything fits in 12 slots: 2 triples (6 slots) with 4 doubles
    // is cut to 3 doubles.
    if (j * 2 > 12 - k) {
      j = (12 - k) / 2;
    }
    new StringBuffer().append("num of triples: ").append(i).toString();
    new StringBuffer().append("num of doubles: ").append(j).toString();
    int m = 13 - k;int n = 0;
    int i1 = 0;
    for (int i2 = 0; i2 < i; i2++)
    {
      int i3 = randomBelow(colorRange[bonusCount]);
      // Triples are placed left to right, and m bounds each start so the remaining triples still
      // fit. With 2 triples m starts at 7, the first lands at 0..6, m then becomes 10, and the
      // second starts no later than 9.
      i1 += randomBelow(m - i1);
      new StringBuffer().append("filling triple at pos: ").append(i1).toString();
      // n is a 12-bit mask of filled slots, and 7 << i1 marks all three.
      n |= 7 << i1;
      endlessRowColors[(i1++)] = i3;
      endlessRowColors[(i1++)] = i3;
      endlessRowColors[(i1++)] = i3;
      m += 3;
    }
    for (int i2 = 0; i2 < j; i2++)
    {
      int i3 = randomBelow(colorRange[bonusCount]);
      
      // A double starts at a random slot and probes right, wrapping at 12, until it finds a free
      // one.
      for (i1 = randomBelow(12); (n & 1 << i1) != 0; i1 %= 12) {
        i1++;
      }
      new StringBuffer().append("filling double at pos: ").append(i1).toString();
      n |= 1 << i1;
      endlessRowColors[(i1++)] = i3;
      // The second cell wraps from slot 11 to slot 0.
      i1 = i1 == 12 ? 0 : i1;
      n |= 1 << i1;
      endlessRowColors[i1] = i3;
    }
    // Slots still unmarked get independent random colors.
    if ((n ^ 0xFFF) != 0) {
      for (int i2 = 0; i2 < 12; i2++) {
        if ((n & 1 << i2) == 0) {
          endlessRowColors[i2] = randomBelow(colorRange[bonusCount]);
        }
      }
    }
    int i4;
    if (fadeOut) {
      for (int i2 = 0; i2 < 12; i2++) {
        // With fadeOut set, each slot has a 6 in 100 chance (rolls 0..5) of taking a random
        // candidateIds entry.
        if ((i4 = randomBelow(100)) <= 5)
        {
          int i5 = randomBelow(candidateIds.length);
          endlessRowColors[i2] = candidateIds[i5];
        }
      }
    }
  }
  
  private static Unit createBubble(int paramInt1, int paramInt2, int xf, int yf, int paramInt5)
  {
    Unit localUnit = null;
    
    localUnit = Unit.allocUnit();
    // Only a bubble at map position 0,0 gets flag 0x4000 here.
    if ((xf == 0) && (yf == 0)) {
      localUnit.flags |= 16384;
    }
    localUnit.kind = 39;
    
    // The caller's flags are ORed in after placement, and only then is the screen position saved
    // and the grid cell refreshed.
    addBubble(localUnit, 0, xf, yf);
    localUnit.flags |= paramInt5;
    localUnit.saveScreenPos();
    localUnit.updateGridCell();
    
    return localUnit;
  }
  
  private static void addEndlessLine()
  {
    String msg = "AddEndlessLine()";
    debugMode = true;
    Unit.pendingTurnEnd = true;
    // Odd-numbered lines are built one column to the left, and the anchor sprite moves 9 to the
    // left to match.
    int shift = (endlessLineCount & 0x1) != 0 ? 1 : 0;
    Unit localUnit2 = units[0].headUnit;
    int xf = shift != 0 ? -1 : 0;
    // Creates 13 bubbles in row 1 at columns xf - 6 .. xf + 6, all with flags 0x400004; the centre
    // one becomes the new head.
    Unit localUnit1 = createBubble(39, 0, xf, 1, 4194308);
    for (int k = 1; k <= 6; k++) {
      createBubble(39, 0, xf + k, 1, 4194308);
      createBubble(39, 0, xf - k, 1, 4194308);
    }
    units[0].headUnit = localUnit1;
    // The 0x4000 mark moves from the old head to the new one.
    localUnit2.flags &= -16385;
    localUnit1.flags |= 16384;
    setSpritePosition(0, ((screenWidth >> 1) + (shift != 0 ? -9 : 0)) << 16, endlessLineY);
    // The chance grows with every line until a roll under it succeeds, and then it resets.
    endlessPowerupProbability += powerupChanceStep[bonusCount];
    int i = 0;
    new StringBuffer().append("m_endless_currentLinePowerupProbability ").append(endlessPowerupProbability).toString();
    if (endlessPowerupProbability > randomBelow(100))
    {
      endlessPowerupProbability = resetPowerupChance[bonusCount];
      
      int j;
      // At least one powerup, with each further one needing a 1-in-4 roll up to endlessMaxRun;
      // with a maximum of 3 the counts 1, 2 and 3 occur 3/4, 3/16 and 1/16 of the time.
      for (j = 1; (j < endlessMaxRun[bonusCount]) && (randomBelow(4) == 0); j++) {}
      // pick j distinct random slots of the 12-bubble row for powerups
      int k = 4095;
      int n = 0;
      while (j-- > 0)
      {
        // Each pass clears one randomly chosen bit among those still set (12 at first, then 11),
        // so the chosen slots never repeat.
        k ^= 1 << findNthSetBit(k, randomBelow(12 - n) + 1);
        n++;
      }
      // Inverting leaves the chosen slots as the set bits of i.
      i = k ^ 0xFFFFFFFF;
    }
    for (int i1 = 0; i1 < Unit.unitCount; i1++)
    {
      Unit localUnit3;
      if ((localUnit3 = Unit.unitList[i1]).mapIndex >= 0) {
        // On an unshifted line, the row-0 bubble at column -6 is removed and flagged 0x10000.
        if ((shift == 0) && (localUnit3.mapY == 0) && (localUnit3.mapX == -6))
        {
          removeBubble(localUnit3);
          localUnit3.flags |= 65536;
        }
        else
        {
          // Row 0 holds the line created one call earlier, still carrying flag 4. Here the flag is
          // cleared and the line gets its colors, so each line is colored one call after it is
          // built.
          if (localUnit3.mapY == 0)
          {
            localUnit3.flags &= -5;
            // Powerup slots take pickEndlessColor; with comboStep 0, or past slot 11, the color is
            // random; otherwise it comes from endlessRowColors.
            if ((1 << localUnit3.mapX + 6 & i) != 0) {
              localUnit3.kind = pickEndlessColor(bonusCount);
            } else if ((comboStep == 0) || (localUnit3.mapX + 6 >= 12)) {
              localUnit3.kind = randomBelow(colorRange[bonusCount]);
            } else {
              localUnit3.kind = endlessRowColors[(6 + localUnit3.mapX)];
            }
          }
          // Every grid unit then moves up one row, and over by one column when the new line was
          // shifted.
          localUnit3.mapX -= xf;
          localUnit3.mapY--;
        }
      }
    }
    endlessLineCount += 1;
  }

  
  private static void startLevel(int paramInt)
  {
    // The label shows the requested level 1-based before clamping: asking for level 12 with 10
    // levels shows 13 but uses index 9.
    labelText = new StringBuffer().append("").append(paramInt + 1).toString();
    if (paramInt >= levelCount) {
      paramInt = levelCount - 1;
    }
    bonusCount = paramInt;
    frameTick = 0;
    Unit.misses = 0;
    comboTimer2 = 0;
    // The per-level start values are read after clamping, so the index stays inside their tables.
    endlessPowerupProbability = startPowerupChance[bonusCount];
    levelTimerA = levelTimerStartA[bonusCount];
    levelTimerB = levelTimerStartB[bonusCount];
    levelTimerC = levelTimerStartC[bonusCount];
    String title = "STARTING LEVEL";
    new StringBuffer().append("m_endless_currentLevel ").append(bonusCount).toString();
  }
  
  public static final void onBubbleDestroyed(Unit paramLevelObject)
  {
    // Counts only in state 2 and before game over.
    if ((gameState2 != 2) || (gameOver5)) { return;
    }
    // Bit 0x400000 is in the flags 4194308 that the line builders give every bubble, so
    // comboTimer2 counts destroyed line bubbles.
    if ((paramLevelObject.flags & 0x400000) != 0) {
      comboTimer2 += 1;
    }
    destroyedBubbleCount += 1;
    new StringBuffer().append("endless mode destroyed bubbles: ").append(destroyedBubbleCount).toString();
  }
  
  private static int pickEndlessColor(int paramInt)
  {
    // Scans the level's 5 seed entries cyclically from a random start and returns the first value
    // of at least 7, or 0 when none qualifies.
    int i = randomIndex(0, 5);
    for (int k = 0; k < 5; k++)
    {
      int j;
      if (endlessSeedTable[paramInt][(j = (i + k) % 5)] >= 7) {
        return endlessSeedTable[paramInt][j];
      }
    }
    return 0;
  }
  
  private static void loadBlitzConfig(byte[] paramArrayOfByte)
  {
    // Any exception ends loading silently, keeping whatever was set before it.
    try
    {
      int j;
      // Header fields come first, then each config's 17 bytes in a fixed order (seven scalars,
      // four bubble counts, six row probabilities); the reads must follow the data's layout.
      blitzLineCount = readByte(paramArrayOfByte);
      
      blitzConfigCount = readInt(paramArrayOfByte);
      new StringBuffer().append("m_blitzmode_num_configs ").append(blitzConfigCount).toString();
      
      blitzMaxColor = new byte[1];
      blitzStartChance = new byte[1];
      blitzResetChance = new byte[1];
      blitzChanceStep = new byte[1];
      blitzTimerA = new byte[1];
      blitzTimerB = new byte[1];
      blitzTimerC = new byte[1];
      blitzRowProbs = new byte[1][6];
      blitzBubbleCounts = new byte[1][4];
      for (j = 0; j < blitzConfigCount; j++)
      {
        blitzMaxColor[j] = readByte(paramArrayOfByte);
        blitzStartChance[j] = readByte(paramArrayOfByte);
        blitzResetChance[j] = readByte(paramArrayOfByte);
        blitzChanceStep[j] = readByte(paramArrayOfByte);
        blitzTimerA[j] = readByte(paramArrayOfByte);
        blitzTimerB[j] = readByte(paramArrayOfByte);
        blitzTimerC[j] = readByte(paramArrayOfByte);
        
        blitzBubbleCounts[j][0] = readByte(paramArrayOfByte);
        blitzBubbleCounts[j][1] = readByte(paramArrayOfByte);
        blitzBubbleCounts[j][2] = readByte(paramArrayOfByte);
        blitzBubbleCounts[j][3] = readByte(paramArrayOfByte);
        
        blitzRowProbs[j][0] = readByte(paramArrayOfByte);
        blitzRowProbs[j][1] = readByte(paramArrayOfByte);
        blitzRowProbs[j][2] = readByte(paramArrayOfByte);
        blitzRowProbs[j][3] = readByte(paramArrayOfByte);
        blitzRowProbs[j][4] = readByte(paramArrayOfByte);
        blitzRowProbs[j][5] = readByte(paramArrayOfByte);
      }
      blitzCounter = 0;
      
      blitzLevel = 0;
      int k;
      debugMode2 = (debugMode3) = false;
      
      blitzMisses = 0;
      blitzBonus = 0;
      
      // 1114112 is 17 << 16, so this equals (bunchTop + 2) << 16, the y the anchor sprite uses.
      blitzLineY = (bunchTop + 9 + 10 << 16) - 1114112;
      // The opening row is built in row 0 around column 0, with the anchor sprite centred
      // horizontally.
      createBubble(39, 0, 0, 0, 4194308);
      
      setSpritePosition(0, screenWidth >> 1 << 16, blitzLineY);
      for (k = 1; k <= 6; k++)
      {
        createBubble(39, 0, k, 0, 4194308);
        createBubble(39, 0, -k, 0, 4194308);
      }
      blitzLineIndex = 0;
      frameTick = 0;
      Unit.misses = 0;
      
      // Runtime values are taken from config 0 only.
      blitzPowerupChance = blitzStartChance[0];
      levelTimerA = blitzTimerA[0];
      levelTimerB = blitzTimerB[0];
      levelTimerC = blitzTimerC[0];
      blitzLevel = 0;
      String title = "STARTING MODE";
      new StringBuffer().append("m_blitzmode_currentLevel ").append(0).toString();
      
      blitzRowColors = new int[12];
      // Adds blitzLineCount - 1 more lines; each addBlitzLine colors the row built before it, so
      // rows are colored as they shift up.
      for (j = 0; j < blitzLineCount - 1; j++)
      {
        buildBlitzRow();
        addBlitzLine(true);
      }
      // Pop and hit counters are cleared after the opening lines, so the setup is not counted.
      blitzPopCount = 0;
      
      Unit.zeroAll();
      for (j = 0; j < 5; j++) {
        blitzHits[j] = 0;
      }
      return;
    }
    catch (Exception localException) {}
  }
  
  private static void addBlitzLine(boolean paramBoolean)
  {
    String msg = "AddBlitzmodeLine()";
    debugMode = true;
    Unit.pendingTurnEnd = true;
    // Follows the same steps as addEndlessLine with config 0: alternate lines move one column
    // left, the head moves to the new centre bubble, and the previous line is colored.
    int i = (blitzLineIndex & 0x1) != 0 ? 1 : 0;
    Unit localUnit2 = units[0].headUnit;
    int k = i != 0 ? -1 : 0;
    Unit localUnit1 = createBubble(39, 0, k, 1, 4194308);
    for (int m = 1; m <= 6; m++) {
      createBubble(39, 0, k + m, 1, 4194308);
      createBubble(39, 0, k - m, 1, 4194308);
    }
    units[0].headUnit = localUnit1;
    localUnit2.flags &= -16385;
    localUnit1.flags |= 16384;
    
    setSpritePosition(0, ((screenWidth >> 1) + (i != 0 ? -9 : 0)) << 16, blitzLineY);
    
    blitzPowerupChance += blitzChanceStep[0];
    
    int j = 0;
    new StringBuffer().append("m_blitzmode_currentLinePowerupProbability ").append(blitzPowerupChance).toString();
    if (blitzPowerupChance > randomBelow(100))
    {
      blitzPowerupChance = blitzResetChance[0];
      
      int i1;
      // The empty loop always ends with i1 = 3, so a successful roll marks exactly three powerup
      // slots.
      for (i1 = 1; i1 < 3; i1++) {}
      // pick i1 distinct random slots of the 12-bubble row for powerups
      int m = 4095;
      int i2 = 0;
      while (i1-- > 0)
      {
        m ^= 1 << findNthSetBit(m, randomBelow(12 - i2) + 1);
        i2++;
      }
      j = m ^ 0xFFFFFFFF;
    }
    for (int i1 = 0; i1 < Unit.unitCount; i1++)
    {
      Unit localUnit3;
      if ((localUnit3 = Unit.unitList[i1]).mapIndex >= 0) {
        if ((i == 0) && (localUnit3.mapY == 0) && (localUnit3.mapX == -6))
        {
          removeBubble(localUnit3);
          localUnit3.flags |= 65536;
        }
        else
        {
          if (localUnit3.mapY == 0)
          {
            localUnit3.flags &= -5;
            if ((1 << localUnit3.mapX + 6 & j) != 0) {
              // Powerup slots draw from blitzPool; past slot 11 the colors are random below
              // blitzMaxColor[0].
              localUnit3.kind = blitzPool[randomIndex(0, blitzPool.length)];
            } else if (localUnit3.mapX + 6 >= 12) {
              localUnit3.kind = randomBelow(blitzMaxColor[0]);
            } else {
              localUnit3.kind = blitzRowColors[(6 + localUnit3.mapX)];
            }
          }
          localUnit3.mapX -= k;
          localUnit3.mapY--;
        }
      }
    }
    blitzLineIndex += 1;
  }
  
  private static void buildBlitzRow()
  {
    // Uses the same placement as buildEndlessRow, but draws the counts from config 0's tables and
    // the colors below blitzMaxColor[0].
    int i = searchBlitzProbability(0, randomBelow(100));
    int j = searchBlitzProbability(1, randomBelow(100));
    int k = i * 3;
    if (j * 2 > 12 - k) {
      j = (12 - k) / 2;
    }
    new StringBuffer().append("num of triples: ").append(i).toString();
    new StringBuffer().append("num of doubles: ").append(j).toString();
    int m = 13 - k;int n = 0;
    int i1 = 0;
    for (int i2 = 0; i2 < i; i2++)
    {
      int i3 = randomBelow(blitzMaxColor[0]);
      i1 += randomBelow(m - i1);
      new StringBuffer().append("filling triple at pos: ").append(i1).toString();
      n |= 7 << i1;
      blitzRowColors[(i1++)] = i3;
      blitzRowColors[(i1++)] = i3;
      blitzRowColors[(i1++)] = i3;
      m += 3;
    }
    for (int i2 = 0; i2 < j; i2++)
    {
      int i3 = randomBelow(blitzMaxColor[0]);
      
      for (i1 = randomBelow(12); (n & 1 << i1) != 0; i1 %= 12) {
        i1++;
      }
      new StringBuffer().append("filling double at pos: ").append(i1).toString();
      n |= 1 << i1;
      blitzRowColors[(i1++)] = i3;
      i1 = i1 == 12 ? 0 : i1;
      n |= 1 << i1;
      blitzRowColors[i1] = i3;
    }
    if ((n ^ 0xFFF) != 0) {
      for (int i2 = 0; i2 < 12; i2++) {
        if ((n & 1 << i2) == 0) {
          blitzRowColors[i2] = randomBelow(blitzMaxColor[0]);
        }
      }
    }
    int i4;
    if (fadeOut) {
      for (int i2 = 0; i2 < 12; i2++) {
        if ((i4 = randomBelow(100)) <= 5)
        {
          int i5 = randomBelow(candidateIds.length);
          blitzRowColors[i2] = candidateIds[i5];
        }
      }
    }
  }
  
  private static int searchBlitzProbability(int paramInt1, int paramInt2)
  {
    byte[] arrayOfByte;
    // Type 0 searches blitzBubbleCounts[0] and any other type blitzRowProbs[0], walking middle-out
    // like pickTableIndex; a value below every threshold ends at slot 0.
    if (paramInt1 == 0) {
      arrayOfByte = blitzBubbleCounts[0];
    } else {
      arrayOfByte = blitzRowProbs[0];
    }
    int j = arrayOfByte.length;
    int i = j >> 1;
    
    // walk from the middle of the cumulative table towards the matching slot
    while ((i != 0) && (i != j))
    {
      if (paramInt2 < arrayOfByte[i])
      {
        if (paramInt2 > arrayOfByte[(i - 1)]) {
          return i;
        }
        i--;
        continue;
      }
      if (paramInt2 == arrayOfByte[i]) {
        return i;
      }
      i++;
    }
    return 0;
  }
  
  private static void loadLevelState(byte[] paramArrayOfByte)
  {
    // An exception from loading is swallowed, leaving any state set before it.
    try
    {
      // cursorPos2 is captured before the units load, and it selects which sprite gets positioned.
      resumeLevel = cursorPos2;
      Unit.loadLevelUnits(paramArrayOfByte);
      // Forces the pending turn end, as adding a new line does.
      Unit.pendingTurnEnd = true;
      setSpritePosition(resumeLevel, screenWidth >> 1 << 16, (bunchTop + 9 + 10 << 16) - 1114112);
      
      cameraStep = 13;
      // animBase starts equal to screenHeight2, so the state-3 extensions in the clip helpers
      // begin at zero.
      lastCameraY = animBase = screenHeight2;
      cameraDirection = false;
      
      return;
    }
    catch (Exception localException) {}
  }
}
