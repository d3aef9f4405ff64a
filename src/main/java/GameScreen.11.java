/*
 * Keeps the game's shared state in static fields and provides saving, resetting, achievement
 * checks, special-mode effects on the bubble pool, a sliding cursor animation, a fade timer and a
 * table-based sine. saveGame writes the 12x10 grids, flags and counters into a 1314-byte record at
 * fixed offsets, and resetGame sets those same fields back to new-game values, so the two must
 * change together. updateGameplay and handleStageMode read bestTileA and bestTileB to switch on
 * modes such as adsEnabled, disabled or freezeMode, which then change bubbles in Bubble.all each
 * frame through changeType and spreadTimer. setTransition arms the cursor animation that
 * updateTransition advances each frame using BaseCanvas.elapsedMillis.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
  private static String[] labels;
  private static int cursorCol;
  public static int levelIndex;
  private static byte[] buffer;
  private static int selectedIndex;
  private static int animStep;
  private static int bonusCount;
  private static int transitionType;
  private static boolean busy2;
  private static int fadeTimer;
  private static int fadeTimer2;
  private static int scanTimer;
  private static Graphics graphics;
  private static boolean alive;
  private static byte[] dataBlock;
  private static boolean dirty;
  public static int gameMode2;
  private static int achievementIndex;
  private static int[] comboCounts;
  private static int[] entitySpeeds;
  private static int[] thresholds;
  private static byte[] tileData;
  private static byte[] tileData2;
  private static byte[] layerBytes;
  public static boolean backlightOn;
  public static int dayCount;
  public static int score;
  private static int aimTicks;
  private static int gravity;
  private static boolean needsRedraw;
  private static int lastRow;
  private static int currentRow;
  private static int[] bestCounts2;
  private static int hintIndex;
  private static boolean[] achieved;
  private static boolean[] achievedNew;
  private static boolean[] flags;
  private static int[][] cellValues;
  private static int bonusType;
  private static int[][] collectedFlags;
  private static boolean[][] visitedCells;
  private static boolean[][] blockedMap;
  private static int[][] bestCounts;
  private static boolean boardReady;
  private static boolean flagO;
  private static boolean flagP;
  private static boolean firstFrame;
  private static boolean flagR;
  private static boolean bonusDone;
  private static boolean flagT;
  private static boolean flagU;
  private static int comboTimer;
  private static int comboTimer2;
  private static int damageDealt;
  private static int damageTaken;
  private static int comboWindow;
  private static int bestLevel;
  private static int bestRound;
  private static boolean flagV;
  private static boolean disabled;
  private static int level;
  public static boolean adsEnabled;
  private static int playTime;
  private static int hardDropCount;
  private static short bestTileA;
  private static short bestTileB;
  static short[] cellTypes;
  static short[] unlockCounts;
  static boolean debugMode;
  private static boolean bgmPlaying;
  static boolean airborne;
  private static boolean freezeMode;
  private static int cursorPos;
  private static int cursorLane;
  private static int cursorState;
  private static int inputMode;
  private static int cursorFrame;
  private static int bonusTime;
  private static int[] enemyTypes;
  private static int[] enemyHealths;
  private static int currentEnemy;
  private static int enemyKills;
  private static boolean keyLatched;
  private static int[] intTable;
  private static int enemyCount;
  static Actor[] entities;
  public static int aiMode;
  private static boolean blinkOn;
  private static boolean exitReady;
  private static int baseScore;
  private static int animSpeed;
  private static int cursorRow2;
  private static int cursorCol2;
  private static int cursorSlot;
  private static boolean canPlay;
  private static boolean exiting;
  private static int comboCounter;
  private static int[] powerups;
  /**
   * Read by nothing shown here, but saveGame still stores it so that it survives a reload.
   */
  private static long deadline;
  private static int currentCategory;
  private static boolean achievementShown;
  private static boolean achievementsSaved;
  private static boolean gotCoin;
  private static boolean gotShield;
  private static boolean gotBonus;
  private static int bestTime2;
  private static boolean[] cellOpen;
  private static boolean[] flagsM;
  private static boolean[] adRewardFlags;
  private static byte[] adRewardBytes;
  private static int adTimer;
  private static int adCooldown;
  private static int menuSelection;
  private static int cursorCol3;
  private static int cursorRow3;
  private static int clearCount;
  private static byte difficulty;
  private static int idleTime;
  /**
   * Screen x, in whole pixels, where the cursor animation stops before it slides back out.
   */
  private static int targetX;
  public static Sequence[] sprites;
  private static int phase3;
  /**
   * Counts fade time in milliseconds; updateFade adds or subtracts at most 100 per frame.
   */
  private static long delayTicks;
  private static boolean needsRedraw2;

  // Packs the progress into a fixed-layout record and stores it.
  private static void saveGame() {
    byte[] save;
    // Byte 0 is always set to 1; bytes 1 to 5 are left at zero, and the flags fill bytes 6 to 21.
    BaseCanvas.writeByte(save = new byte[1314], 0, (byte) 1);
    BaseCanvas.writeByte(save, 6, flagV ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 7, blinkOn ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 8, exitReady ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 9, boardReady ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 10, flagO ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 11, flagP ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 12, firstFrame ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 13, flagR ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 14, bonusDone ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 15, flagT ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 16, flagU ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 17, achievementShown ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 18, achievementsSaved ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 19, gotCoin ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 20, gotShield ? (byte) 1 : (byte) 0);
    BaseCanvas.writeByte(save, 21, gotBonus ? (byte) 1 : (byte) 0);

    // visitedCells fills bytes 22 to 141, one byte per cell, row by row (12 x 10 = 120).
    int pos = 22;
    for (int i2 = 0; i2 < 12; i2++) {
      for (int i3 = 0; i3 < 10; i3++)
        BaseCanvas.writeByte(save, pos++, visitedCells[i2][i3] ? (byte) 1 : (byte) 0);

    }
    // blockedMap uses the next 120 bytes, from 142 to 261.
    pos = 142;
    for (int i4 = 0; i4 < 12; i4++) {
      for (int i5 = 0; i5 < 10; i5++)
        BaseCanvas.writeByte(save, pos++, blockedMap[i4][i5] ? (byte) 1 : (byte) 0);

    }
    // cellValues are stored as shorts, 2 x 120 = 240 bytes from 262 to 501; each cast keeps only
    // the low 16 bits.
    pos = 262;
    for (int i6 = 0; i6 < 12; i6++) {
      for (int i7 = 0; i7 < 10; i7++) {
        BaseCanvas.writeShort(save, pos, (short) cellValues[i6][i7]);
        pos += 2;
      }

    }
    // collectedFlags also use shorts, from 502 to 741.
    pos = 502;
    for (int i8 = 0; i8 < 12; i8++) {
      for (int i9 = 0; i9 < 10; i9++) {
        BaseCanvas.writeShort(save, pos, (short) collectedFlags[i8][i9]);
        pos += 2;
      }

    }
    // bestCounts are full ints, 4 x 120 = 480 bytes from 742 to 1221.
    pos = 742;
    for (int i10 = 0; i10 < 12; i10++) {
      for (int i11 = 0; i11 < 10; i11++) {
        BaseCanvas.writeInt(save, pos, bestCounts[i10][i11]);
        pos += 4;
      }

    }
    // The cursor values are cut to one byte each, so they must stay in the byte range to load back
    // unchanged.
    BaseCanvas.writeByte(save, 1222, (byte) cursorRow2);
    BaseCanvas.writeByte(save, 1223, (byte) cursorCol2);
    BaseCanvas.writeByte(save, 1224, (byte) cursorSlot);
    // The 18 achievement flags fill bytes 1225 to 1242.
    pos = 1225;
    for (int i12 = 0; i12 < 18; i12++)
      BaseCanvas.writeByte(save, pos++, achieved[i12] ? (byte) 1 : (byte) 0);

    // lastRow is -1 after a reset, and the signed short keeps that value.
    BaseCanvas.writeShort(save, 1243, (short) lastRow);
    // The nine unlockCounts take bytes 1245 to 1262.
    pos = 1245;
    for (int i13 = 0; i13 < 9; i13++) {
      BaseCanvas.writeShort(save, pos, unlockCounts[i13]);
      pos += 2;
    }
    BaseCanvas.writeShort(save, 1263, (short) score);
    BaseCanvas.writeShort(save, 1265, (short) aimTicks);
    BaseCanvas.writeShort(save, 1267, (short) comboCounter);
    BaseCanvas.writeShort(save, 1269, (short) bestTime2);
    BaseCanvas.writeByte(save, 1271, canPlay ? (byte) 1 : (byte) 0);
    // bonusType fills 1272 to 1275; the three powerups then take 1276 to 1287, so difficulty at
    // 1288 comes right after them even though it is written first.
    BaseCanvas.writeInt(save, 1272, bonusType);
    BaseCanvas.writeByte(save, 1288, difficulty);
    pos = 1276;
    for (int i14 = 0; i14 < 3; i14++) {
      BaseCanvas.writeInt(save, pos, powerups[i14]);
      pos += 4;
    }
    // cellOpen takes 1289 to 1292 and flagsM 1293 to 1296, with adTimer at 1297.
    pos = 1289;
    for (int i15 = 0; i15 < 4; i15++)
      BaseCanvas.writeByte(save, pos++, cellOpen[i15] ? (byte) 1 : (byte) 0);

    pos = 1293;
    for (int i16 = 0; i16 < 4; i16++)
      BaseCanvas.writeByte(save, pos++, flagsM[i16] ? (byte) 1 : (byte) 0);

    BaseCanvas.writeInt(save, 1297, adTimer);
    BaseCanvas.writeLong(save, deadline);
    BaseCanvas.writeByte(save, 1309, exiting ? (byte) 1 : (byte) 0);
    // adCooldown ends on byte 1313, the last byte of the 1314-byte buffer.
    BaseCanvas.writeInt(save, 1310, adCooldown);
    BaseCanvas.writeRecord("bubble_bash_3v46", save, "4_()23aAvF");
  }

  /**
   * Sets every field that saveGame stores back to its new-game value, along with other per-run
   * counters, and builds fresh grid and achievement arrays.
   */
  private static void resetGame() {
    flagV = false;
    blinkOn = false;
    exitReady = false;
    boardReady = false;
    flagO = false;
    flagP = false;
    firstFrame = false;
    flagR = false;
    bonusDone = false;
    flagT = false;
    flagU = false;
    cellValues = new int[12][10];
    collectedFlags = new int[12][10];
    visitedCells = new boolean[12][10];
    blockedMap = new boolean[12][10];
    bestCounts = new int[12][10];
    for (int i = 0; i < 9; i++)
      unlockCounts[i] = 0;

    for (int i2 = 0; i2 < 12; i2++) {
      for (int i3 = 0; i3 < 10; i3++) {
        cellValues[i2][i3] = 0;
        collectedFlags[i2][i3] = 0;
        visitedCells[i2][i3] = false;
        bestCounts[i2][i3] = 0;
        blockedMap[i2][i3] = false;
      }

    }
    // The top-left cell is the only one marked in blockedMap at the start.
    blockedMap[0][0] = true;
    cursorRow2 = 0;
    cursorCol3 = 0;
    cursorCol2 = 1;
    cursorRow3 = 1;
    cursorSlot = 0;
    clearCount = 0;
    achieved = new boolean[18];
    achievedNew = new boolean[18];
    flags = new boolean[10];
    bonusType = 0;
    difficulty = 0;
    for (int i4 = 0; i4 < 3; i4++)
      powerups[i4] = 0;

    // Only the first powerup slot starts at 1; the other two start at zero.
    powerups[0] = 1;
    // Cells 0 and 1 start open, and 2 and 3 start closed; achievement 5 needs both 2 and 3 open.
    for (int i5 = 0; i5 < 4; i5++)
      if (i5 == 0 || i5 == 1)
        cellOpen[i5] = true;
      else
        cellOpen[i5] = false;

    for (int i6 = 0; i6 < 4; i6++)
      if (i6 == 0)
        flagsM[0] = true;
      else
        flagsM[i6] = false;

    for (int i7 = 0; i7 < 3; i7++)
      if (i7 == 0)
        adRewardFlags[0] = true;
      else
        adRewardFlags[i7] = false;

    for (int i8 = 0; i8 < 4; i8++)
      adRewardBytes[i8] = 0;

    // -1 marks that no row has been recorded yet.
    lastRow = -1;
    score = 0;
    aimTicks = 0;
    gravity = 0;
    comboCounter = 0;
    bestTime2 = 0;
    deadline = 0L;
    achievementShown = false;
    achievementsSaved = false;
    gotCoin = false;
    gotShield = false;
    gotBonus = false;
    adCooldown = -1;
    currentCategory = 5;
    exiting = false;
    idleTime = 0;
    menuSelection = 0;
    // Every bestCounts2 entry starts at -2.
    for (int i9 = 0; i9 < 12; i9++) {
      bestCounts2[i9] = -2;
    }
    hintIndex = 0;
    for (int i10 = 0; i10 < 18; i10++) {
      achieved[i10] = false;
      achievedNew[i10] = false;
    }

    for (int i11 = 0; i11 < 10; i11++)
      flags[i11] = false;

    currentRow = -1;
    currentRow = -1;
    comboTimer = 0;
    comboTimer2 = 0;
    damageDealt = 0;
    damageTaken = 0;
    comboWindow = 0;
    bestLevel = 0;
    bestRound = 0;
    canPlay = true;
    baseScore = 0;
  }

  // Unlocks every achievement whose condition now holds; leaves achievementIndex at -1.
  private static void checkAchievements() {
    // Each pass of the outer loop scans the indices after achievementIndex, unlocks the first one
    // whose condition holds and records it, and the next pass resumes after that index; the loop
    // ends when a scan finds nothing. Lower indices are not looked at again within one call.
    achievementIndex = -1;
    int found;
    do {
      int index = achievementIndex;
      boolean flag = false;
      index++;
      while (true) {
        if (index >= 18) {
          found = -1;
          break;
        }
        if (!achieved[index]) {
          switch (index) {
            case 0:
              flag = visitedCells[0][9];
              break;

            case 1:
              flag = visitedCells[2][9];
              break;

            case 2:
              flag = visitedCells[3][9];
              break;

            case 3:
              flag = visitedCells[4][9];
              break;

            case 4:
              // Index 4 itself is not yet achieved, so a count of 17 means every other achievement
              // is already unlocked.
              int j = 0;
              for (int i = 0; i < 18; i++)
                j += achieved[i] ? 1 : 0;

              if (j == 17)
                flag = true;
              break;

            case 5:
              flag = cellOpen[3] && cellOpen[2];
              break;

            case 6:
              flag = score >= 5000;
              break;

            case 7:
              flag = aimTicks >= 1;
              break;

            case 8:
              flag = bestTime2 >= 100;
              break;

            case 9:
              // The coordinates are 1-based, so (1, 10) reads cellValues[0][9]. The arrays are
              // built again on each call, so the in-place decrement in allStarsAt never builds up.
              flag = allStarsAt(new int[] {1, 3, 4, 5}, new int[] {10, 9, 7, 6});
              break;

            case 10:
              flag = comboCounter >= 20;
              break;

            case 11:
              flag = comboCounter >= 50;
              break;

            case 12:
              flag = comboCounter >= 80;
              break;

            case 13:
              flag = baseScore >= 25000;
              break;

            case 14:
              flag = allStarsAt(new int[] {1, 4, 5}, new int[] {6, 5, 2});
              break;

            case 15:
              // Adds up all 50 cells in rows 0 to 4; the condition holds only when the total is
              // exactly 120.
              int k1 = 0;
              int i2 = 0;
              for (int l2 = 0; l2 < 4; l2++) {
                for (int i3 = 0; i3 < 10; i3++)
                  i2 += cellValues[l2][i3];

              }

              for (int i4 = 0; i4 < 10; i4++)
                k1 += cellValues[4][i4];

              flag = (i2 + k1) == 120;
              new StringBuffer().append("OBTAIN ALL STARS OF THE GAME ").append(flag);
              break;

            case 16:
              flag = true;
              // Holds only when all four flagsM entries are true.
              for (int j1 = 0; j1 < 4; j1++)
                flag &= flagsM[j1];
              break;

            case 17:
              flag = animSpeed >= 19;
              break;
          }
          if (flag) {
            // A new unlock is also marked in achievedNew, which resetGame clears.
            achieved[index] = true;
            achievedNew[index] = true;
            found = index;
            break;
          }
        }
        index++;
      }
      achievementIndex = found;
    } while (found != -1);
  }

  // Takes 1-based coordinates (decremented in place) and checks that each cell holds 3 stars.
  private static boolean allStarsAt(int rows[], int cols[]) {
    int j = 0;
    for (int k = 0; k < rows.length; k++) {
      rows[k]--;
      cols[k]--;
      j += cellValues[rows[k]][cols[k]];
    }
    // The cells pass when their sum is three times their count; for example, four cells need a
    // total of 12.
    if (j == rows.length * 3)
      return true;
    return false;
  }

  /**
   * Clears the per-session mode flags, then marks in cellTypes the slots named by bestTileA and
   * bestTileB when they are not negative.
   */
  private static void resetWorld() {
    disabled = false;
    adsEnabled = false;
    debugMode = false;
    bgmPlaying = false;
    airborne = false;
    freezeMode = false;
    for (int i = 0; i < 9; i++)
      cellTypes[i] = 0;

    if (bestTileA >= 0)
      cellTypes[bestTileA] = 1;
    if (bestTileB >= 0)
      cellTypes[bestTileB] = 1;
    // cursorPos is fixed-point with 8 fractional bits: 43008 >> 8 is 168, the same x past which
    // updateTransition ends its animation.
    cursorPos = 43008;
    bonusTime = 0;
    level = 0;
    // -1 means no cursor animation is running.
    cursorLane = -1;
    cursorState = -1;
    inputMode = 0;
  }

  /**
   * Applies the effect chosen by bestTileB: 5 changes the type of some active bubbles, 6 and 7 set
   * a mode flag, and 8 sets debugMode.
   */
  private static void handleStageMode() {
    if (bestTileB == 5) {
      setTransition(5);
      bgmPlaying = true;
      addScore(20, 0);
      Sprite.createSpriteFull(680, 3, 0, 120, 40, 1, false, 50);
      // k is checked only after a bubble has been converted, so at least one active bubble changes
      // even when i is 0; for example, with i = 2, the first two active bubbles change and the
      // method returns.
      int i = BaseCanvas.randomRange(0, 4);
      int k = 0;
      for (int j = 0; j < Bubble.poolSize; j++) {
        Bubble bubble = Bubble.all[j];
        if (!bubble.isActive())
          continue;
        bubble.changeType(pickSpawnType(), false, 0);
        Sprite.createAnimatedFull(sprites[28], 0, bubble.x, bubble.y, 136, 500, 10, 15, 0);
        k++;
        if (k >= i)
          return;
      }

    } else if (bestTileB == 6) {
      freezeMode = true;
      addScore(20, 0);
      Sprite.createSpriteFull(680, 3, 0, 120, 40, 1, false, 50);
    } else if (bestTileB == 7) {
      airborne = true;
      addScore(20, 0);
      Sprite.createSpriteFull(680, 3, 0, 120, 40, 1, false, 50);
    } else if (bestTileB == 8) {
      debugMode = true;
    }
  }

  /**
   * Gives the first active bubble in the pool the trigger's type, with an effect sprite at its
   * place. The transition still starts when no bubble is active.
   */
  public static final void dropBubble(Bubble trigger) {
    for (int i = 0; i < Bubble.poolSize; i++) {
      Bubble bubble = Bubble.all[i];
      if (!bubble.isActive())
        continue;
      bubble.changeType(trigger.type, false, 0);
      Sprite.createAnimatedFull(sprites[28], 0, bubble.x, bubble.y, 136, 500, 10, 15, 0);
      break;
    }

    // Lane 7 falls in the 5 to 8 range, so setTransition gives it cursorFrame 1.
    setTransition(7);
  }

  private static void updateGameplay() {
    // bonusTime counts milliseconds up to a limit that depends on the mode. Reaching it shows the
    // popup once and sets bonusTime to 200000, which makes the early return below skip this block
    // on every later frame.
    if ((bestTileA == 3 || bestTileA == 4) && (aiMode != -1 || gameMode2 == 2 || gameMode2 == 11)) {
      // For example, with aiMode set the limit is 5000 ms, or 10000 when bestTileA is 3; without
      // aiMode it is 20000.
      int i = aiMode != -1 ? 5000 : 20000;
      if (bestTileA == 3 && aiMode != -1)
        i = 10000;
      if (bonusTime >= 200000)
        return;
      if (bonusTime < i)
        bonusTime += BaseCanvas.elapsedMillis;
      if (bonusTime >= i && bonusTime < i + 5000) {
        showPopup(643);
        if (adsEnabled)
          adsEnabled = false;
        if (disabled)
          adsEnabled = false;
        bonusTime = 200000;
        return;
      }
    }
    // isBossActive turns true once adsEnabled or disabled is set here, so each branch runs only
    // once until those flags are cleared.
    if ((bestTileA == 3) && unlockCounts[3] > 0 && !isBossActive()) {
      cellTypes[3] = 1;
      adsEnabled = true;
      addScore(75, 0);
      Sprite.createSpriteFull(681, 3, 0, 120, 50, 1, false, 50);
      setTransition(3);
      showCursorA(2);
      showCursorB(2);
      // Setting this to zero makes the first spread tick below seed new bubbles instead of
      // spreading.
      hardDropCount = 0;
    } else if ((bestTileA == 4) && unlockCounts[4] > 0 && !isBossActive()) {
      cellTypes[4] = 1;
      disabled = true;
      addScore(100, 0);
      Sprite.createSpriteFull(682, 3, 0, 120, 50, 1, false, 50);
      setTransition(4);
    }
    if (disabled && !(busy2)) {
      // Sends command 99 about every 300 ms while the mode is active and busy2 is not set.
      level += BaseCanvas.elapsedMillis;
      if (level > 300) {
        level = 0;
        queueCommand(99);
      }
    }
    if (adsEnabled && !(busy2)) {
      playTime += BaseCanvas.elapsedMillis;
      for (int j = 0; j < Bubble.poolSize; j++) {
        Bubble b = Bubble.all[j];
        // spreadTimer counts up from 1, stops counting at 10000, and turns the bubble's type over
        // once it passes 4000. Types 14 to 20 become 16 and all others become 2.
        if (b.spreadTimer > 0 && b.spreadTimer < 10000)
          b.spreadTimer += BaseCanvas.elapsedMillis;
        if (b.spreadTimer > 4000) {
          if (b.type >= 14 && b.type <= 20)
            b.changeType(16, false, 0);
          else
            b.changeType(2, false, 0);
          // The reset is random, so a bubble whose timer is not reset changes type again on later
          // frames.
          if (BaseCanvas.randomRange(0, 2) == 0)
            b.spreadTimer = 0;
        }
      }

      // Runs about every 1200 ms. It gathers every bubble that currently has type 2 into
      // Bubble.scratch.
      if (playTime > 1200) {
        playTime = 0;
        Bubble scratch[] = Bubble.scratch;
        int c = 0;
        for (int l = 0; l < Bubble.poolSize; l++) {
          Bubble xx = Bubble.all[l];
          if (xx.type == 2)
            scratch[c++] = xx;
        }

        // On the first tick, or when no type-2 bubble exists, each entity starts the timer on its
        // first member that can take it.
        if (c == 0 || hardDropCount == 0) {
          // Seed one bubble in each group.
          for (int j2 = 0; j2 < enemyCount; j2++) {
            if (entities[j2] == null)
              continue;
            for (int i3 = 0; i3 < entities[j2].members.length; i3++) {
              Bubble ctx = entities[j2].members[i3];
              if (ctx == null)
                continue;
              if (ctx.type == 2)
                continue;
              if (!((ctx).spreadTimer == 0))
                continue;
              if (!isSpawnable(ctx.type))
                continue;
              ctx.spreadTimer = 1;
              break;
            }

          }

        } else {
          // Spread randomly to the neighbours of converted bubbles.
          for (int i1 = 0; i1 < c; i1++) {
            Bubble main = scratch[i1];
            for (int h = 0; h < 6; h++) {
              // Each of the six neighbours is chosen only when randomRange returns 0, and the
              // chosen ones start their spreadTimer.
              if (BaseCanvas.randomRange(0, 5) != 0)
                continue;
              Bubble x = main.neighbors[h];
              if (x == null)
                continue;
              if (x.type == 2)
                continue;
              if (!((x).spreadTimer == 0))
                continue;
              if (!isSpawnable(x.type))
                continue;
              x.spreadTimer = 1;
            }

          }

        }
        hardDropCount++;
      }
    }
  }

  public static final void setTransition(int i) {
    // Starts the cursor state machine at state 0 with a cleared timer. cursorFrame is 2 for lanes
    // 0 to 2, 1 for lanes 5 to 8, and 0 for any other lane.
    cursorLane = i;
    cursorState = 0;
    inputMode = 0;
    cursorFrame = 0;
    if (cursorLane >= 0 && cursorLane <= 2)
      cursorFrame = 2;
    else if (cursorLane >= 5 && cursorLane <= 8)
      cursorFrame = 1;
  }

  private static void updateTransition() {
    if (cursorLane >= 0) {
      int deltaTarget = 0;
      if (cursorState == 0) {
        // State 0 moves toward targetX; for example, x = 168 and targetX = 100 give -68, so the
        // cursor moves left. Within 5 pixels it switches to state 1 and spawns an effect near the
        // bottom of the screen.
        deltaTarget = targetX - (cursorPos >> 8);
        if (BaseCanvas.absInt(deltaTarget) <= 5) {
          cursorState = 1;
          inputMode = 0;
          int spriteHeight = sprites[48].getFrameHeight(0);
          Sprite.createAnimatedFull(sprites[28], 0, (cursorPos >> 8) - 24,
              BaseCanvas.getScreenHeight() - (spriteHeight >> 1) + 1, 136, 500, 10, 12, 0);
        }
      } else if (cursorState == 1) {
        inputMode += BaseCanvas.elapsedMillis;
        // State 1 waits 1000 ms before the cursor moves out.
        if (inputMode >= 1000) {
          inputMode = 0;
          cursorState = 2;
        }
      } else if (cursorState == 2) {
        // This works out to x - targetX. A magnitude below 5 is replaced by +5, so the cursor
        // always keeps moving right until x passes 168, which ends the animation.
        deltaTarget = 168 - targetX - (168 - (cursorPos >> 8));
        if (BaseCanvas.absInt(deltaTarget) < 5)
          deltaTarget = 5;
        if (cursorPos >> 8 > 168) {
          cursorState = -1;
          cursorLane = -1;
        }
      }

      if (BaseCanvas.absInt(deltaTarget) >= 1)
        cursorPos += getScaled(deltaTarget << 2);
    }
  }

  /**
   * Returns false for the listed type ids; the spreading code uses it to skip those bubbles.
   */
  private static boolean isSpawnable(int typeId) {
    if (typeId == 76 || typeId == 77 || typeId == 39 || typeId == 7 || typeId == 8 || typeId == 9 || typeId == 40
        || typeId == 53 || typeId == 43 || typeId == 16)
      return false;
    return true;
  }

  // Picks a random type allowed at the current progress, giving up after 100 tries.
  private static int pickSpawnType() {
    int tries = 0;
    int typeIndex;
    do {
      // An index is accepted when currentRow * 10 + levelIndex reaches enemyHealths at that index;
      // for example, row 2 and levelIndex 3 give 23, so an entry of 30 is drawn again. After 100
      // rejections the last index drawn is returned anyway.
      typeIndex = BaseCanvas.randomRange(0, enemyTypes.length);
    } while (++tries <= 100 && (currentRow * 10) + levelIndex < enemyHealths[typeIndex]);
    return enemyTypes[typeIndex];
  }

  private static boolean hasBossUnlocked() {
    if (cellTypes[3] <= 0 && cellTypes[4] <= 0)
      return false;
    return true;
  }

  /**
   * True while either boss mode flag is set.
   */
  private static boolean isBossActive() {
    if (!adsEnabled && !disabled)
      return false;
    return true;
  }

  /**
   * World 3 is checked before world 4 when both are marked.
   */
  private static int getBossWorld() {
    if (cellTypes[3] > 0)
      return 3;
    if (cellTypes[4] > 0)
      return 4;
    return -1;
  }

  private static boolean updateFade() {
    // currentEnemy gathers elapsed time on every call, whatever the fade phase.
    currentEnemy += BaseCanvas.elapsedMillis;
    // A pending transitionType starts the fade-out (phase3 -1) only when no fade is running.
    if (transitionType != 0 && phase3 == 0) {
      phase3 = -1;
      needsRedraw2 = true;
    }
    if (phase3 > 0) {
      // Each frame adds at most 100 ms so that a long frame cannot skip the fade.
      if (BaseCanvas.elapsedMillis > 100)
        delayTicks += 100L;
      else
        delayTicks += (long) BaseCanvas.elapsedMillis;
      needsRedraw2 = true;
      // Since delayTicks starts at 0 here, this phase ends on the first frame that adds any
      // positive time.
      if (delayTicks > 0L) {
        delayTicks = 0L;
        phase3 = 0;
        return true;
      }
    } else if (phase3 < 0) {
      if (BaseCanvas.elapsedMillis > 100)
        delayTicks -= 100L;
      else
        delayTicks -= (long) BaseCanvas.elapsedMillis;
      if (delayTicks <= 0L) {
        delayTicks = 0L;
        // When the fade-out ends, transitionType decides what happens: 4 switches to the state in
        // cursorCol, 1 switches to state 4, 2 sets busy2 and starts the phase3 > 0 branch, and 3
        // clears busy2.
        if (transitionType == 4)
          switchState(cursorCol);
        else if (transitionType == 1)
          switchState(4);
        else if (transitionType == 2) {
          busy2 = true;
          phase3 = 1;
        } else if (transitionType == 3) {
          busy2 = false;
          delayTicks = 0L;
          phase3 = 0;
        }
        transitionType = 0;
        return true;
      }
    }
    return false;
  }

  private static int findFreeKeySlot() {
    // 257 works as a no-value mark. Any other value is returned as it is and sets keyLatched.
    if (enemyKills != 257) {
      keyLatched = true;
      return enemyKills;
    } else {
      // Otherwise returns the first of the 20 keyState entries that is negative, or -1 when there
      // is none.
      for (int j = 0; j < 20; j++) {
        if (BaseCanvas.keyState[j] < 0)
          return j;
      }

      return -1;
    }
  }

  // Sine over a 1024-step circle, built from a quarter-wave table.
  public static final int sin2(int i) {
    int angle;
    // The mask maps any int, including negative ones, into 0 to 1023, a full circle of four
    // 256-step quarters. For example, 300 falls in the second quarter and reads intTable[255 - 44]
    // = intTable[211].
    if ((angle = i & 1023) < 256)
      return intTable[angle];
    if (angle < 512)
      return intTable[255 - (angle & 255)];
    // In the second half the first-half values are negated.
    if (angle < 768)
      return -intTable[angle & 255];
    else
      return -intTable[255 - (angle & 255)];
  }

  public static final int cos2(int i) {
    // Adding a quarter circle (256 steps) turns sine into cosine.
    return sin2(i + 256);
  }

}
