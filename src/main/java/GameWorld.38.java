/*
 * Runs a full-screen MIDP canvas game. startLoop starts a thread whose run loop calls repaint and
 * serviceRepaints about every frameDelayMillis. Each paint then snapshots key states, runs
 * updateState and any queued state change, measures frame time and calls drawFrame. Key events
 * feed per-key counters that paint copies once per frame, so game code reads a stable view through
 * isHeld and isPressedOnce. Fixed-point helpers derive sine, arctangent and square roots from
 * lookup tables. Level archives are opened from resources, their block headers and address tables
 * are read into static fields, and blocks are either copied raw or range-decoded in LZMA style;
 * nearly all state is static and shared between the loop thread and the event callbacks.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Implements the canvas callbacks itself; the instance is used for painting and as the loop
 * thread's Runnable, while game state lives in static fields.
 */
public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
   public static int score;
   private static int bottomLeftY;
   private static int bottomRightY;
   private static int clearKeys;
   private static int fontIndex;
   private static int bufferPos;
   private static int closeStream;
   private static int blinkTimer;
   private static int[] tileIds;
   private static int[] bunchCount;
   private static int[] bunchOffsets;
   private static int[] angleTable;
   public static int screenId;
   public static int bunchTop;
   private static int[] endLevelIds;
   private static int[] angleTable2;
   private static int[] damageTable2;
   private static int[] aTable;
   private static int[] bTable;
   private static boolean[] achievementAwarded;
   private static int[][] randomTable;
   private static int[][] bestScores;
   private static short lastTileB;
   static boolean gameOverFlag;
   private static Effect[] bossList;
   private static int[][] attackOffsets;
   private static boolean dirty4;
   private static int animRange;
   public static Graphics screenGraphics = null;
   private static Graphics fallbackGraphics = null;
   private static Graphics paintGraphics = null;
   static boolean paused3;
   /**
    * Acts as the run flag: startLoop only starts a thread while it is negative, then sets it to 0;
    * run keeps looping while it is zero or more, so storing -1 ends the loop and destroys the
    * MIDlet.
    */
   static int cursorX2;
   private static long currentTime;
   private static long lastPaintMillis;
   private static boolean hasItems;
   static int screenWidth = 400;
   static int screenHeight = 240;
   private static Display display;
   /**
    * True only while paint is running a frame; it keeps paint from running a second frame at the
    * same time and keeps resumeGame from requesting a repaint mid-frame.
    */
   private static boolean initialized;
   static MIDlet midlet;
   /**
    * Minimum gap between loop iterations in milliseconds; 66 gives roughly 15 frames per second.
    */
   private static int frameDelayMillis = 66;
   private long lastUpdateTime;
   static int frameDelta;
   private static long startTime2;
   private static int menuSelection;
   static int animTick;
   static boolean gameOver6 = false;
   private static String pendingUrl = null;
   /**
    * Per-frame snapshot of keyStateFlags taken at the start of paint; isHeld and isPressedOnce
    * read only this copy, so a key event arriving mid-frame cannot change what the frame sees.
    */
   private static byte[] freeSlots;
   /**
    * Live key counters written by the event callbacks: 0 means idle, a positive value is the
    * number of frames held (capped at 126), and a negative value is a release not yet seen by a
    * frame.
    */
   private static byte[] keyStateFlags;
   private static int fadeTimer2;
   private static Hashtable keyMapA;
   private static Hashtable keyMapB;
   /**
    * Size of both key arrays; every index from findKeyCode has to stay below it.
    */
   private static int keyCount = 25;
   /**
    * Fixed-point one: 256 stands for 1.0, so the arctangent table has 257 entries and ratios are
    * scaled by 8 bits.
    */
   private static int unitScale = 256;
   static final int fixedPointBias;
   private static Random random;
   private static int[] levelData2;
   private static int[] levelOffsets;
   private static int[] atanTable;
   static final int quarterTurn;
   /**
    * Used by the angle code as the half-turn point; halfTurnB is used as the three-quarter point
    * and fadeLevel as a full turn.
    */
   private static int halfTurnA;
   private static int halfTurnB;
   /**
    * Used as the number of angle units in a full turn; sinFixed masks with fadeLevel - 1, which
    * wraps correctly only when it is a power of two.
    */
   private static int fadeLevel;
   private static String basePath;
   private static InputStream resourceStream;
   /**
    * Selects the source in openBlockStream: 1 opens a resource, 3 wraps buffer from offset
    * playerX, and any other value yields no stream.
    */
   private static int loadedCount;
   private static byte[] buffer;
   private static int playerX;
   private static int bytesRead;
   private static short blockCount;
   private static int[] blockData;
   private static short blockCount2;
   private static short[] blockIndex;
   private static int currentBlock;
   /**
    * Chooses in decompressBlock between copying a block's bytes as stored and range-decoding them.
    */
   private static boolean decompressEnabled;
   private static byte[][] mapRows;
   private static byte[] compressedData;
   private static int elapsed2;
   private static long lastTick;
   private static long code;
   private static byte[] outputBuffer;
   private static int inputPos;
   private static short[] offsets;
   private static String[][] labels;
   private static int multiplier;
   private static int pointerX3;
   private static int pointerY2;
   private static int checkpoint;
   private static int pendingY;
   private static boolean pendingActionOne;
   private static boolean pendingActionTwo;
   private static boolean dragPending;

   protected final void startLoop() {
      if (cursorX2 >= 0) {
         return;
      }

      screenWidth = 400;
      screenHeight = 240;

      // The key arrays exist only between here and the end of run, so key callbacks outside that
      // span find null and do nothing.
      freeSlots = new byte[keyCount];
      keyStateFlags = new byte[keyCount];
      multiplier = 0;
      long now = System.currentTimeMillis();

      if (random == null) {
         random = new Random(now);
      } else {
         random.setSeed(now);
      }

      // Marking the loop as running before the thread starts makes a second call return at the
      // guard.
      cursorX2 = 0;
      new Thread(this).start();
   }

   /**
    * Only the first call pauses sounds; while paused3 is set, run just yields and paint skips the
    * frame body.
    */
   protected static void pauseGame() {
      if (!paused3) {
         paused3 = true;
         SoundPlayer.pauseAll();
      }
   }

   protected final void resumeGame() {
      if (paused3) {
         // All three clocks are reset to now, so the first frame after a pause sees a near-zero
         // frameDelta and the loop does not rush to catch up.
         currentTime = System.currentTimeMillis();
         startTime2 = currentTime;
         lastUpdateTime = currentTime;
         paused3 = false;
         this.showFullScreen();
         hasItems = true;

         // A repaint is requested only when no frame is in progress.
         if (!initialized) {
            this.repaint();
         }

         // Keys pressed or released during the pause are dropped so they do not fire on the first
         // frame after it.
         clearKeyStates();
      }
   }

   /**
    * Only records the new size; nothing is redrawn here, and startLoop sets the size back to 400
    * by 240.
    */
   public final void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }

   private void showFullScreen() {
      this.setFullScreenMode(true);
      if (display != null && display.getCurrent() != this) {
         display.setCurrent(this);
      }
   }

   public final void run() {
      // Main loop: runs while cursorX2 >= 0
      try {
         this.showFullScreen();
         initialized = false;

         while (cursorX2 >= 0) {
            if (!paused3) {
               // serviceRepaints waits for the pending paint to finish, so the frame is complete
               // before the wait below is timed.
               this.repaint();
               this.serviceRepaints();

               long now = System.currentTimeMillis();
               // Math.min pulls lastUpdateTime back if the clock went backwards, so the wait below
               // cannot stall for the size of the jump.
               this.lastUpdateTime = Math.min(this.lastUpdateTime, now);

               // Yield repeatedly until the time elapsed between updates exceeds the frame delay
               while (now - this.lastUpdateTime < frameDelayMillis) {
                  Thread.yield();
                  now = System.currentTimeMillis();
                  this.lastUpdateTime = Math.min(this.lastUpdateTime, now);
               }

               this.lastUpdateTime = System.currentTimeMillis();
            } else {
               // While paused the loop keeps spinning with yields, keeping the timestamp clamped
               // so that resuming does not compute a negative wait.
               this.lastUpdateTime = Math.min(this.lastUpdateTime, System.currentTimeMillis());
               Thread.yield();
            }
         }
      } catch (Exception e) {
         // Any exception ends the loop the same way quitGame does, and the cleanup below still
         // runs.
         cursorX2 = -1;
      }

      // Dropping the key arrays turns later key callbacks into no-ops.
      freeSlots = null;
      keyStateFlags = null;
      mapRows = null;
      System.gc();
      midlet.notifyDestroyed();
   }

   public final void paint(Graphics graphics) {
      long sz;
      paintGraphics = graphics;
      // The gap is measured between successive paint calls, whether or not they ran a frame.
      sz = lastPaintMillis == 0L ? 0L : System.currentTimeMillis() - lastPaintMillis;
      lastPaintMillis = System.currentTimeMillis();

      // If the time between paint calls is huge,
      // assume we were paused for a long time
      if (sz > 2500 && lastPaintMillis != 0L) {
         // Pause and resume to reset the timers
         pauseGame();
         this.resumeGame();
      }

      // A paint that arrives while paused, or while a frame is already running, only clears
      // hasItems.
      if (!paused3 && !initialized) {
         initialized = true;

         // Update states
         for(sz = 0; sz < (long) keyCount; sz += 1) {
            // Example for a key below index 18: keyPressed sets 1, this frame snapshots 1
            // (isPressedOnce) and counts to 2, and later frames snapshot 2, 3 and so on;
            // keyReleased turns 3 into -3, which the next frame snapshots as not held and then
            // resets to 0.
            freeSlots[(int) sz] = keyStateFlags[(int) sz];
            if (keyStateFlags[(int) sz] != 0) {
               if (keyStateFlags[(int) sz] < 0) {
                  // Released
                  keyStateFlags[(int) sz] = 0;
               } else if (keyStateFlags[(int) sz] < 126) {
                  // Count how long the key is held
                  keyStateFlags[(int) sz] += 1;
                  // From index 18 up, the count is negated right after the first frame, so the key
                  // reads as pressed for exactly one frame and as released on the next, even if it
                  // is still physically held.
                  if (sz >= 18) {
                     // Action keys (must press and release)
                     keyStateFlags[(int) sz] = (byte) (-keyStateFlags[(int) sz]);
                  }
               }
            }
         }

         // While fadeTimer2 is positive every key state is cleared after the snapshot, so input is
         // ignored; the value Integer.MAX_VALUE is never counted down and so keeps input blocked
         // until something else changes it.
         if (fadeTimer2 > 0) {
            if (fadeTimer2 != 2147483647) {
               fadeTimer2 -= frameDelta;
            }

            clearKeyStates();
         }

         updateState();
         // At most one queued pointer action is applied per frame, in the order one, two, drag;
         // applying action two also discards a pending drag.
         if (pendingActionOne) {
            setState(1);
            pendingActionOne = false;
         } else if (pendingActionTwo) {
            setState(2);
            pendingActionTwo = false;
            dragPending = false;
         } else if (dragPending) {
            setState(3);
            dragPending = false;
         }

         // The pointer position is copied after the handlers ran, so during the next frame
         // checkpoint and pendingY hold this frame's values.
         checkpoint = pointerX3;
         pendingY = pointerY2;
         currentTime = System.currentTimeMillis();
         // frameDelta is the number of milliseconds since the previous frame, clamped to 0..1000;
         // for example, a 1800 ms stall becomes 1000. Gaps over 2500 ms are already reset above by
         // pausing and resuming.
         frameDelta = (int) (currentTime - startTime2);

         if (frameDelta < 0) {
            frameDelta = 0;
         }

         // Clamp the frame time
         if (frameDelta > 1000) {
            frameDelta = 1000;
         }

         startTime2 = currentTime;
         // menuSelection accumulates elapsed milliseconds, while animTick counts frames.
         menuSelection += frameDelta;
         animTick += 1;
         try {
            fallbackGraphics = graphics;
            screenGraphics = graphics;
            // drawFrame reaches the canvas Graphics through the static fields; an exception from
            // it stops the loop.
            this.drawFrame();
         } catch (Exception e) {
            cursorX2 = -1;
         }

         // Clearing these marks the frame as finished so the next paint may run one.
         initialized = false;
         paintGraphics = null;
      }

      hasItems = false;
   }

   /**
    * Stores the URL and starts a UrlLauncher thread; gameOver6 stays true until quitGame clears
    * it.
    */
   public static final void launchUrl(String url) {
      gameOver6 = true;
      pendingUrl = url;
      new Thread(new UrlLauncher()).start();
   }

   /**
    * Failures of platformRequest are ignored; the loop flag is set and the MIDlet is destroyed
    * either way.
    */
   public static final void quitGame() {
      gameOver6 = false;

      if (pendingUrl != null) {
         try {
            midlet.platformRequest(pendingUrl);
         } catch (Exception ignored) {
         }
      }

      cursorX2 = -1;
      midlet.notifyDestroyed();
   }

   /**
    * Repeats are ignored while the key already counts as held. A pending release (negative value)
    * is discarded, so a press, release and press between two frames still starts again at 1.
    */
   protected final void keyPressed(int key) {
      byte index = findKeyCode(key);
      if (keyStateFlags == null) {
         return;
      } else if (keyStateFlags[index] > 0) {
         return;
      } else {
         if (keyStateFlags[index] < 0) {
            keyStateFlags[index] = 0;
         }

         if (keyStateFlags[index] < 126) {
            keyStateFlags[index] += 1;
         }

      }
   }

   /**
    * Negating keeps the held count while marking the release for the frame loop; releases of keys
    * that are not held leave the state unchanged.
    */
   protected final void keyReleased(int key) {
      byte index = findKeyCode(key);
      if (keyStateFlags == null) {
         return;
      } else {
         if (keyStateFlags[index] > 0) {
            keyStateFlags[index] = (byte) (-keyStateFlags[index]);
         }

      }
   }

   /**
    * keyMapA is checked before keyMapB, so A wins when both map a code. Codes found in neither
    * table, and every code before keyMapA exists, map to slot 0, so all unmapped keys share that
    * slot.
    */
   private static byte findKeyCode(int key) {
      Integer keyInt = new Integer(key);
      Integer cachedKey;

      if (keyMapA == null)
         return 0;

      // Check in table A
      if ((cachedKey = (Integer) keyMapA.get(keyInt)) != null)
         // found it!
         return cachedKey.byteValue();

      // Check in table B
      if ((cachedKey = (Integer) keyMapB.get(keyInt)) != null)
         // found it!
         return cachedKey.byteValue();

      // Couldn't find a key value
      return 0;
   }

   /**
    * Zeros both the live counters and the snapshot; it returns without effect before startLoop or
    * after run has released the arrays.
    */
   private static void clearKeyStates() {
      if (freeSlots == null || keyStateFlags == null)
         return;

      for (int i = 0; i < keyCount; i += 1) {
         freeSlots[i] = 0;
         keyStateFlags[i] = 0;
      }
   }

   /**
    * True on every frame whose snapshot shows a positive count, including the first frame of a
    * press.
    */
   private static boolean isHeld(int key) {
      if (freeSlots[key] > 0)
         return true;

      return false;
   }

   /**
    * True only on the first frame after a press, when the snapshot count is exactly 1.
    */
   private static boolean isPressedOnce(int key) {
      if (freeSlots[key] == 1)
         return true;

      return false;
   }

   static void debugLog(String message)
   {
   }

   /**
    * The result lies from min up to, but not including, max. For example, min 3 and max 7 give r %
    * 4 in 0..3, so 3..6. When min equals max, max itself is returned, which also avoids a modulo
    * by zero.
    */
   static int randomRange(int min, int max) {
      int r;

      if (max != min) {
         // Get a random integer
         r = random.nextInt();

         if (r < 0) {
            // Make sure r is positive
            r = -r;
         }

         // Get a random in between min and max
         return (min + r % (max - min));
      }

      return max;
   }

   /**
    * Only the first quarter of the wave is stored in levelData2; the other quarters reuse it by
    * reflection and sign. Example: value = halfTurnA + 10 takes the third branch and returns
    * -levelData2[10], while fadeLevel - 10 returns levelData2[10]. Negative inputs are made
    * positive before masking.
    */
   static int sinFixed(int units) {
      int value;
      if (units < 0)
         units = -units;

      // Get our value modulo the number of points on the unit circle
      value = units & fadeLevel - 1;

      // Check the quarter we're in

      // Direct table lookup
      if (value <= quarterTurn)
         return levelData2[value];

         // Second quarter (now inverted)
      else if (value < halfTurnA)
         return -levelData2[halfTurnA - value];

         // Third quarter (now inverted)
      else if (value <= halfTurnB)
         return -levelData2[value - halfTurnA];

         // Last quarter (now normal)
      else
         return levelData2[fadeLevel - value];
   }

   /**
    * Computes sinFixed(quarterTurn - units) shifted left by 8 and divided by sinFixed(units),
    * giving a ratio with 8 fraction bits; a zero denominator yields Integer.MAX_VALUE instead of a
    * division error.
    */
   private static int tanFixed(int units) {
      // Get our value
      int value = sinFixed(units);

      // Avoid divide by zero
      if (value == 0)
         return 2147483647;

      // Return the cosine divided by our sine value,
      // once we correct the scale of the result
      return ((sinFixed(quarterTurn - units) << 8) / value);
   }

   /**
    * Basically the same as binarySearch,except customized for the next method
    */
   private static int binarySearchAngle(int start, int end, int fixedValue) {
      // Loop until our interval is of size 1
      while (start + 1 < end) {
         // Calculate the midpoint
         int mid = start + end >> 1;

         // See if we should search from the beginning or the end of the interval
         if (fixedValue > tanFixed(mid)) {
            // Move the start up
            start = mid;
         } else {
            // Move the end down
            end = mid;
         }
      }

      // Return the appropriate value
      if (fixedValue >= tanFixed(end)) {
         // It's the end
         return end;
      }

      // Otherwise its the beginning
      return start;
   }

   // Returns the arc-tangent of a number,Is expensive the first time it is called
   static int atan2Fixed(int x, int y) {
      // Maps a vector, with x as the first argument, to an angle in sinFixed's units. The table
      // covers only ratios from 0 to 1 scaled by unitScale, and every other direction is folded
      // into that range by swapping or negating components.
      int fixedAngle;
      int temp;

      // If this is our first time,create our table
      if (atanTable == null) {
         // Built once, on the first call, and kept afterwards. Entry i is found by binary search
         // for the ratio i / unitScale; because tableX is always unitScale and tableY never
         // negative, only the first arm of the nested conditional is ever taken, and entry 0 is 0.
         atanTable = new int[unitScale + 1];

         for (int i = 0; i < unitScale + 1; i += 1) {
            int tableX = unitScale;
            int tableY = i;
            atanTable[i] = tableX > 0
                  ? (tableY > 0 ? binarySearchAngle(0, quarterTurn, tableY * unitScale / tableX)
                        : tableY == 0 ? 0 : binarySearchAngle(halfTurnB, fadeLevel, tableY * unitScale / tableX))
                  : tableX == 0
                        ? (tableY > 0 ? quarterTurn : tableY == 0 ? 0 : halfTurnB)
                        : (tableY > 0 ? binarySearchAngle(quarterTurn, halfTurnA, tableY * unitScale / tableX)
                              : tableY == 0 ? halfTurnA : binarySearchAngle(halfTurnA, halfTurnB, tableY * unitScale / tableX));
         }
      }

      // Check small cases
      if (x == 0) {
        
         // The axis cases are settled here, before any division by x.
         if (y > 0){
            return quarterTurn;
         }
         if (y == 0)
            return 0;

         return halfTurnB;
      }

      // This means we're in one of the four quadrants
      if (x > 0) {
         // x is positive, y is positive
         if (y >= 0) {
            // If x is greater than y
            if (x >= y) {
               // just use the table
               fixedAngle = atanTable[y * unitScale / x];
            } else {
               // Just flip the output
               fixedAngle = quarterTurn - atanTable[x * unitScale / y];
            }
         } else {
            // Invert the result
            temp = -y;

            // If x is greater than y
            if (x >= temp) {
               // Below the x axis and closer to it: the angle is measured back from a full turn.
               fixedAngle = fadeLevel - atanTable[temp * unitScale / x];
            } else {
               // Below the x axis and closer to the y axis: the angle is measured from the
               // three-quarter point.
               fixedAngle = halfTurnB + atanTable[x * unitScale / temp];
            }
         }
      } else {
         // Invert
         temp = -x;

         // y is positive
         if (y >= 0) {
            // Dividing the smaller magnitude by the larger keeps the table index within
            // 0..unitScale. Example: x = -5, y = 3 gives temp 5 >= 3, index 3 * 256 / 5 = 153, and
            // angle halfTurnA - atanTable[153].
            if (temp >= y) {
               fixedAngle = halfTurnA - atanTable[y * unitScale / temp];
            } else {
               // Above the x axis and closer to the y axis: the angle is offset from quarterTurn.
               fixedAngle = quarterTurn + atanTable[temp * unitScale / y];
            }
         }
         // Neither are positive
         else {
            // Invert
            y = -y;

            // If x is greater than y
            if (temp >= y) {
               // Both negative and closer to the x axis: the angle is just past the half turn.
               fixedAngle = halfTurnA + atanTable[y * unitScale / temp];
            } else {
               // Just flip the output
               fixedAngle = halfTurnB - atanTable[temp * unitScale / y];
            }
         }
      }

      return fixedAngle;
   }

   // Integer square root using a lookup table
   private static int sqrtFixed(int value) {
      // Brings the input into the table's index range by dropping an even number of bits, 2k, then
      // corrects the looked-up root by k bits, since sqrt(v / 4^k) = sqrt(v) / 2^k. Example:
      // 1000000 is at least 262144 but below 1048576, so the code reads levelOffsets[1000000 >>
      // 12] = levelOffsets[244] and shifts the result left by 2.
      if (value >= 65536) {
         if (value >= 16777216) {
            if (value >= 268435456) {
               if (value >= 1073741824) {
                  // A positive int shifted right by 24 is below 128, so this branch never indexes
                  // past 127.
                  return levelOffsets[value >> 24] << 8;
               }

               return levelOffsets[value >> 22] << 7;
            }

            if (value >= 67108864) {
               return levelOffsets[value >> 20] << 6;
            }

            return levelOffsets[value >> 18] << 5;
         }

         if (value >= 1048576) {
            if (value >= 4194304) {
               return levelOffsets[value >> 16] << 4;
            }

            return levelOffsets[value >> 14] << 3;
         }

         if (value >= 262144) {
            return levelOffsets[value >> 12] << 2;
         }

         return levelOffsets[value >> 10] << 1;
      }

      if (value >= 256) {
         if (value >= 4096) {
            if (value >= 16384) {
               return levelOffsets[value >> 8];
            }

            return levelOffsets[value >> 6] >> 1;
         }

         if (value >= 1024) {
            return levelOffsets[value >> 4] >> 2;
         }

         return levelOffsets[value >> 2] >> 3;
      }

      // Negative input falls through and yields 0.
      if (value >= 0) {
         return levelOffsets[value] >> 4;
      }

      return 0;
   }

   // Determines how aligned things are using an expensive function
   private static int alignmentWeight(int startX, int startY, int endX, int endY,int checkX, int checkY) {
      // Scores a check point against the direction from start to end: aimAngle is the line's
      // direction, offset3 the direction from start to the check point, and the start-to-check
      // distance is weighted by sinFixed(quarterTurn - diffAngle), so a point straight ahead gets
      // the full distance.
      int aimAngle;
      int offset1;
      int offset2;
      int direction; 
      int offset3;
      int diffAngle;

      // Get the angle between the two points by converting the vector to its atan value
      aimAngle = atan2Fixed(endX - startX, endY - startY);

      // Take the hypotenuse of the proposed triangle
      offset1 = checkX - startX;
      offset2 = checkY - startY;
      // Integer distance from the start point to the check point.
      direction = sqrtFixed(offset1 * offset1 + offset2 * offset2);

      // Get the angle between the second point and the proposed triangle point
      offset3 = atan2Fixed(offset1, offset2);

      diffAngle = aimAngle - offset3;
      if (diffAngle < 0){
         diffAngle = -diffAngle;
      }

      // Distance scaled by the cosine of the angle difference
      return (direction * sinFixed(quarterTurn - diffAngle));
   }

   /**
    * Bit-by-bit square root: each step tries a candidate bit and subtracts it from the remainder
    * when it fits. The remainder doubles and place halves each step, so the loop runs 23 times
    * (place from 2^30 down to 2^8), and the final shift by 12 sets the result's scale; 0 and
    * unitScale are returned as they are.
    */
   private static int scaledSqrt(int value) {
      long root;
      long remainder ; 
      long place;

      // Check for some special cases
      if (value == 0 || value == unitScale)
         return value;

      // Use an algorithm similar to what you would learn in grade school
      root = 0;
      remainder = value;
      place = 1 << 30;

      // Work the value down to 0
      while (place >= 256) {
         if (remainder >= root + place) {
            remainder -= root + place;
            root += place << 1;
         }

         remainder <<= 1;
         place >>= 1;
      }

      return (int) (root >> 12);
   }

   // hypot() in fixed-point arithmetic
   private static int fixedHypot(int x,int y) {
      // The squares are summed in long so that large components do not overflow, and
      // fixedPointBias is added before the shift right by 8. Sums below Integer.MAX_VALUE go to
      // scaledSqrt; larger ones use the loop below.
      int temp;

      // Calculate the square of the hypotenuse
      long hypot = ((long) x * (long) x + (long) y * (long) y + (long) fixedPointBias) >> 8;

      // Return if it's zero or 1
      if (hypot == 0 || hypot == unitScale)
         return (int) hypot;

      // If this is out of scaled sqrt() use the end values of the sqrt
      if (hypot >= Integer.MAX_VALUE)
         temp = 22;
      else
         return scaledSqrt((int) hypot);

      // Use the original algorithm and do the final scaling manually
      int place;
      int root;
      long remainder;

      // Use an algorithm similar to what you would learn in grade school
      root = 0;
      remainder = hypot;
      place = 1 << 30;

      // Work the value down to 0
      do {
         // Here root gains place directly and the candidate is shifted by temp, which counts down
         // from 22, so the body runs 24 times.
         if (remainder >= ((long) (root + root + place) << temp)) {
            remainder -= (long) (root + root + place) << temp;
            root += place;
         }

         place >>= 1;
      } while (temp-- >= 0);

      return root;

   }

   /**
    * Returns the bytes of one block. seekEntry supplies its stored size, and the bytes are then
    * either copied or range-decoded in LZMA style. decodeBit and the tree helpers take only a
    * probability index, so the decoder state lives in static fields (offsets, compressedData,
    * inputPos, code, lastTick, outputBuffer), and only one block can be decoded at a time. In the
    * decoding path any exception yields null.
    */
   private static byte[] decompressBlock(int blockId) {
      int blockSize = seekEntry(blockId);
      if (!decompressEnabled) { 
         byte[] block = new byte[blockSize];
         readFully(block, 0, block.length);
         return block;
      }

      byte[] block = null;
      try {
         // Allocate a buffer for the compressed data
         // You must add 1 byte of padding, to prevent overflows
         byte[] compressed = new byte[blockSize + 1];
         // Header as read here: byte 0 holds the properties, bytes 5 to 8 the output size, and
         // range-coded data starts at byte 13; bytes 1 to 4 are not used.
         readBytes(resourceStream, compressed, 0, blockSize);

         // Read the size of the uncompressed data
         int decompressedSize = 0;

         // Data is encoded in little-endian order
         for (int i = 0; i < 4; i += 1) {
            // Example: bytes 00 10 00 00 give 0x10 << 8 = 4096.
            decompressedSize += (compressed[i + 5] & 0xff) << (i << 3);
         }

         // Read the properties encoded data
         int codedProps = compressed[0] & 0xff;

         // The properties byte packs (pb * 5 + lp) * 9 + lc; for example, 93 gives pb 2, lp 0 and
         // lc 3.
         int pb = codedProps / 45;
         int remainingProps = codedProps % 45;
         int lp = remainingProps / 9;
         int lc = remainingProps % 9;

         // Calculate the number of probabilities to create
         int numProbs = 1846 + (768 << lc + lp);

         // Allocate the uncompressed (built) block
         outputBuffer = new byte[decompressedSize];

         // Allocate a list of probabilities
         offsets = new short[numProbs];

         // 768 << lc + lp parses as 768 << (lc + lp); with lc 3 and lp 0 that is 1846 + 6144 =
         // 7990 probabilities.
         int requiredProbs = 1846 + (768 << lc + lp);
         int state = 0;
         int afterMatch = 0;
         int prevByte = 0;
         // The four most recent match distances, kept one-based because the copy reads
         // outputBuffer[outWindow - rep0].
         int rep0 = 1;
         int rep1 = 1;
         int rep2 = 1;
         int rep3 = 1;
         int outWindow = 0;
         // posMask keeps the low pb bits of the output position for match decisions (pb 2 gives
         // 3), and literalPosMask keeps the low lp bits for literal contexts.
         int posMask = (1 << pb) - 1;
         int literalPosMask = (1 << lp) - 1;

         if ((numProbs << 1) >= (requiredProbs << 1)) {
            // Set every probability to be 50% initially
            for (int i = 0; i < requiredProbs; i += 1) {
               offsets[i] = 1024;
            }

            compressedData = compressed;
            elapsed2 = compressed.length;
            // Input starts after the 13-byte header. lastTick serves as the range, starting at
            // 0xFFFFFFFF, and code is primed from five input bytes.
            inputPos = 13;
            code = 0L;
            lastTick = 4294967295L;

            // Make some allowance for mispredictions
            compressed[elapsed2 - 1] = -1;

            // Read the first 5 bytes
            for (int i = 0; i < 5; i += 1) {
               code = code << 8 | (long) (compressedData[inputPos++] & 0xff);
            }

            // Keep going while there's data to decode
            while (outWindow < decompressedSize) {
               // posState and state together pick the probability that decides between literal and
               // match; state (0 to 11) records the recent mix of literals and matches.
               int posState = outWindow & posMask;

               // If the bit is a 0,decode a literal
               if (decodeBit(0 + (state << 4) + posState) == 0) {
                  // The literal context is built from the low lp bits of the position and the top
                  // lc bits of the previous byte, which select one 768-entry group. Example: lc 3,
                  // lp 0 and prevByte 0xE0 give group 7, so the index is 1846 + 5376.
                  int probsIndex = 1846 + 768 * (((outWindow & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));

                  // After a literal, the state steps back toward the literal states: 0 to 3 become
                  // 0, 4 to 9 drop by 3, and 10 and 11 drop by 6.
                  if (state < 4) {
                     state = 0;
                  } else if (state < 10) {
                     state -= 3;
                  } else {
                     state -= 6;
                  }

                  int result;
                  // Right after a match, the literal is decoded against the byte at distance rep0.
                  // While its bits agree with that byte, the offset 0x100 or 0x200 probability
                  // sets are used; after the first mismatch the rest is decoded with the plain
                  // set.
                  if (afterMatch != 0) {
                     // Decode the literal using the byte at rep0 as a guide
                     byte matchByte = outputBuffer[outWindow - rep0];
                     result = 1;

                     do {
                        int matchBit = matchByte >> 7 & 1;
                        matchByte <<= 1;
                        int bit = decodeBit(probsIndex + (matchBit + 1 << 8) + result);
                        result = result << 1 | bit;

                        if (matchBit != bit) {
                           // Decode the rest of the bits normally
                           while (result < 256) {
                              result = result << 1 | decodeBit(probsIndex + result);
                           }
                           break;
                        }
                     } while (result < 256);

                     prevByte = result & 0xff;
                     afterMatch = 0;
                  } else {
                     // Normal byte decoding
                     result = 1;

                     while (result < 256) {
                        result = result << 1 | decodeBit(probsIndex + result);
                     }

                     // Set the new value
                     prevByte = result & 0xff;
                  }

                  // Set the byte
                  outputBuffer[outWindow++] = (byte) prevByte;
                  continue;
               }

               // Otherwise, begin a match
               afterMatch = 1;

               int outByte;
               int len;
               int matchLength;
               int posSlot;
               int element;

               // If the bit is set, this is a repeated match
               if (decodeBit(state + 192) == 1) {
                  // For a rep match, this bit chooses between rep0 (with a possible one-byte short
                  // rep) and the older distances.
                  if (decodeBit(state + 204) == 0) {
                     // A single byte copied from rep0
                     if (decodeBit(240 + (state << 4) + posState) == 0) {
                        // Update the state
                        if (state < 7) {
                           // Short rep: one byte is copied from rep0, and the state becomes 9 or
                           // 11 depending on whether it was below 7.
                           state = 9;
                        } else {
                           state = 11;
                        }

                        // Get a byte from rep0
                        prevByte = outputBuffer[outWindow - rep0] & 0xff;

                        // Set the next byte
                        outputBuffer[outWindow++] = (byte) prevByte;

                        // Proceed to the next loop
                        continue;
                     }
                  } else {
                     // Pick one of the older distances
                     int distance;
                     // Choosing rep1, rep2 or rep3 moves it to the front and shifts the ones
                     // before it down, so the list stays ordered by recency.
                     if (decodeBit(state + 216) == 0) {
                        // Use rep1
                        distance = rep1;
                     } else {
                        if (decodeBit(state + 228) == 0) {
                           // Use rep2
                           distance = rep2;
                        } else {
                           // Use rep3
                           distance = rep3;
                           rep3 = rep2;
                        }

                        rep2 = rep1;
                     }

                     rep1 = rep0;
                     rep0 = distance;
                  }

                  // Get the length of the repeat
                  matchLength = decodeLength(1332, posState);

                  // Set state
                  if (state < 7) {
                     // After a rep match the state becomes 8 or 11, again depending on whether it
                     // was below 7.
                     state = 8;
                  } else {
                     state = 11;
                  }
               } else {
                  // A new distance, shift the older ones
                  rep3 = rep2;
                  // A new match shifts the distances down, dropping rep3; rep0 is then replaced by
                  // the decoded distance.
                  rep2 = rep1;
                  rep1 = rep0;

                  // Set state
                  if (state < 7) {
                     // After a new match the state becomes 7 or 10.
                     state = 7;
                  } else {
                     state = 10;
                  }

                  // Get a match length
                  matchLength = decodeLength(818, posState);

                  // Get a distance slot
                  if ((posSlot = decodeBitTree(432 + ((matchLength < 4 ? matchLength : 3) << 6), 6)) >= 4) {
                     // Set some values
                     len = (posSlot >> 1) - 1;
                     // Slots 4 and up encode the distance as (2 or 3) shifted left by len, plus
                     // len extra bits. Example: posSlot 9 gives len 3 and base (2|1) << 3 = 24,
                     // and the three extra bits make 24..31 before the +1 below.
                     outByte = (2 | posSlot & 1) << len;

                     // Calculate a distance
                     if (posSlot < 14) {
                        // Slots below 14 read their extra bits with probability-coded reverse
                        // trees.
                        element = decodeReverseTree(outByte + 688 - posSlot - 1, len);
                        rep0 = outByte + element;
                     } else {
                        // Calculate number of bits
                        int numBits = len - 4;

                        // Decode raw (direct bits)
                        long range = lastTick;
                        // Larger slots read len - 4 bits straight from the range coder, inlined
                        // here. Each bit halves the range and is 1 when code is at or above it,
                        // and a new input byte is shifted in whenever the range falls below 2^24.
                        // The last 4 bits then come from the reverse tree at 802.
                        long code2 = code;
                        int code3 = 0;

                        while (numBits > 0) {
                           range >>= 1;
                           code3 <<= 1;

                           if (code2 >= range) {
                              code2 -= range;
                              code3 |= 1;
                           }

                           if (range < 16777216L) {
                              range <<= 8;
                              code2 = (code2 << 8) | (compressedData[inputPos++] & 0xff);
                           }

                           numBits -= 1;
                        }

                        lastTick = range;
                        code = code2;
                        outByte += code3 << 4;

                        // Decode backwards trees
                        element = decodeReverseTree(802, 4);
                        rep0 = outByte + element;

                     }
                  } else {
                     // Slots 0 to 3 are the distance itself.
                     rep0 = posSlot;
                  }

                  // Rep0 is now one-based
                  rep0 += 1;
               }

               // The shortest match is two bytes
               matchLength += 2;

               // Copying one byte at a time lets a match overlap its own output when rep0 is
               // shorter than the length. The copy stops at the match length or at the end of the
               // output, whichever comes first.
               do {
                  // Copy a previous byte
                  prevByte = outputBuffer[outWindow - rep0] & 0xff;

                  // Set the byte
                  outputBuffer[outWindow++] = (byte) prevByte;

               } while (--matchLength > 0 && outWindow < decompressedSize);
            }
         }

         // Discard
         offsets = null;
         // The probability and input arrays are dropped before returning so the collector can
         // reclaim them.
         compressedData = null;
         System.gc();

         // Increase the total length read from the file
         bytesRead += blockSize;

         // The result is handed over and the static reference cleared, so the next decode
         // allocates a fresh buffer.
         block = outputBuffer;
         outputBuffer = null;
      } catch (Exception e) {
      }
      // Return the decompressed block
      return block;
   }

   /**
    * Reads the address table of currentBlock. Its entry count is the gap to the next blockIndex
    * entry, or to blockCount for the last one, and one more value than that is read. Example:
    * blockIndex {0, 4, 9}, blockCount 12 and currentBlock 1 give 5, so 6 values are read.
    */
   private static void loadBlockTable() {
      int blockCnt;

      if (currentBlock == (blockCount2 - 1)) {
         // If this is the last entry, read data until
         // the end of the archive
         blockCnt = blockCount - blockIndex[currentBlock];
      } else {
         // Otherwise read data until the beginning
         // of the following entry
         blockCnt = blockIndex[currentBlock + 1] - blockIndex[currentBlock];
      }

      // Allocate the index table
      blockData = new int[blockCnt + 1];

      // Read a list of addresses
      for (int i = 0; i < blockCnt + 1; i += 1) {
         // Java evaluates the four readByte calls left to right, which gives little-endian order;
         // the top byte needs no mask because shifting it left by 24 drops its sign extension.
         blockData[i] = ((readByte() & 0xff) | ((readByte() & 0xff) << 8)
               | ((readByte() & 0xff) << 16) | ((readByte() << 24)));
      }
   }

   private static InputStream openResource(String path) {
      InputStream stream;

      // getResourceAsStream on String's class resolves a path that starts with '/' from the root
      // of the application's resources; a missing resource yields null.
      stream = "".getClass().getResourceAsStream(path);

      return stream;
   }

   private static void loadLevel(String resourceName) {
	   // Forcing loadedCount to 1 means the archive is always opened from a resource here. Nothing
	   // is reloaded when the name matches basePath. The header holds blockCount as the end
	   // offset, blockCount2 as the entry count, and then the entries' start positions, after
	   // which the first block's address table is read.
	   loadedCount = 1;
      String path = resourceName;

      // If this is the same resource, there's nothing to do
      if (basePath != null && path != null
            && path.compareTo(basePath) == 0)
         return;

      // Get rid of all other resources
      releaseBuffers();

      // Keep track of what resource we have open
      basePath = path;

      // Open the resource
         buffer = null;
         playerX = 0;
         resourceStream = openBlockStream(basePath);
      

      // Read the end offset of the data
      blockCount = (short) readShort();

      // Read the number of addresses in this file
      blockCount2 = (short) readShort();

      // Create a list of addresses recording where each block starts
      blockIndex = new short[blockCount2];

      // Read some values
      for (short i = 0; i < blockCount2; i += 1) {
         blockIndex[i] = (short) readShort();
      }

      currentBlock = 0;

      // Now read data for this block
      loadBlockTable();
   }

   private static InputStream openBlockStream(String path) {
	      InputStream stream = null;
	      // Mode 3 reads the in-memory archive starting at playerX; mode 2 and unknown values
	      // return null.
	      if (loadedCount == 3) {
	         stream = new ByteArrayInputStream(buffer, playerX, buffer.length - playerX);
	      }
	      
	      
	      else if (loadedCount != 2) {
	         if (loadedCount == 1) 
	            stream = openResource(path);
	      }
		return stream;

	   }

   /**
    * The in-memory archive is dropped only when it was the source, that is mode 3.
    */
   private static void releaseBuffers() {
      // Close the open stream
      closeStream();

      // Free the in-memory buffer
      if (loadedCount == 3) {
         buffer = null;
      }
      System.gc();
   }

   /**
    * Close failures are ignored. The reference and bytesRead are reset either way, so the next
    * archive starts counting from zero.
    */
   private static final void closeStream() {

         if (resourceStream != null) {
            try {
               resourceStream.close();
            } catch (Exception ignored) {
            }

            resourceStream = null;

         }

         bytesRead = 0;
      }

}
