/*
 * Keeps the game's global state in static fields of an MIDP Canvas. A fade timer, stepped by
 * frameDelta, switches screens or flags when a fade-out finishes. Touch input is flipped and
 * swapped before it goes to TouchHandler. Fixed-point sine and angle lookups work in 1024 steps
 * per turn. A pool of 80 LevelObject sprites is built once, reset field by field and configured by
 * index, so initSprites must fill units before setSpritePosition or configureSprite dereference a
 * slot.
 */
import javax.microedition.lcdui.Canvas;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
  private static int[] palette;

  private static int nextMode;

  private static boolean isPaused;

  private static boolean active;

  public static int score;

  private static int gameState;

  private static int[] cellIndex;

  private static boolean busy2;

  private static int[] tileIndex;

  private static byte[] mapBytes;

  private static byte[] mapFlags;

  private static int[] columnOffsets;

  private static int[] rowOffsets;

  private static long startTime;

  private static Effect cursorEffect;

  private static Effect highlightEffect;

  private static String statusText;

  private static byte[] resourceBytes;

  public static boolean loaded;

  private static int eventCount;

  public static int screenId;

  private static int cameraMax;

  private static int[] slotValues;

  private static boolean[] slotUsed;

  private static int[][] pathPoints;

  private static int[][] pathTargets;

  private static byte[][] levelLayers;

  private static int bgOffset;

  private static int nextScreen;

  private static boolean canPause;

  private static int pointerX;

  private static int pointerY;

  private static int[] levelCodes;

  private static byte[] atanTable2;

  private static int bubbleTotal;

  static LevelObject[] units;

  private static Effect[] buttons;

  private static Effect[] bossList;

  public static int bossType;

  private static Unit[][] bubbleGrid;

  private static int[][] offsetXY;

  private static int[][] scaleXY;

  private static int cursorDir;

  private static long elapsed;

  private static boolean fadeChanged;

  static int frameDelta;

  private static byte[] freeSlots;

  private static int unitScale = 256;

  static final int ONE = 256;

  static final int quarterTurn = ONE / 4;

  private static int pointerX3;

  private static int pointerY2;

  private static boolean pendingActionOne;

  private static boolean pendingActionTwo;

  private static boolean dragPending;

  /**
   * The sign of cursorDir sets the direction: positive raises elapsed toward cameraMax, negative
   * lowers it toward 0, and zero is idle. A nonzero gameState while idle starts a fade-out. It
   * returns true only on the frame a fade completes.
   */
  private static boolean updateFade(boolean flag) {
    bgOffset += frameDelta;
    if (gameState != 0 && cursorDir == 0) {
      cursorDir = -1;
      fadeChanged = true;
    }
    if (cursorDir > 0) {
      // Each step is capped at 100, so a long frame cannot skip most of a fade; with elapsed 150
      // and frameDelta 250, elapsed drops only to 50.
      if (frameDelta > 100) {
        elapsed += 100L;
      } else {
        elapsed += (long) frameDelta;
      }
      fadeChanged = true;
      if (elapsed > cameraMax) {
        elapsed = cameraMax;
        // done fading
        cursorDir = 0;
        return true;
      }
    } else if (cursorDir < 0) {
      if (frameDelta > 100) {
        elapsed -= 100L;
      } else {
        elapsed -= (long) frameDelta;
      }

      // At zero, gameState picks the follow-up: 4 goes to nextMode, 1 to screen 4, 2 sets busy2
      // and fades back in, and 3 clears busy2 and snaps to fully visible.
      if (elapsed <= 0L) {
        elapsed = 0L;
        // done fading completely
        if (gameState == 4) {
          setScreen(nextMode);
        } else if (gameState == 1) {
          setScreen(4);
        } else if (gameState == 2) {
          busy2 = true;
          cursorDir = 1;
        } else if (gameState == 3) {
          busy2 = false;
          elapsed = cameraMax;
          cursorDir = 0;
        }
        // Clearing gameState stops the check at the top from starting another fade-out on the next
        // frame.
        gameState = 0;
        return true;
      }
    }
    return false;
  }

  private static void setRotationEntry(int index) {
    // The random degree value is scaled onto the ONE-based angle range before sineFromAngle and
    // its quarter-turn-shifted partner are taken.
    int angle = randomInRange(0, 360);
    // Each component is multiplied by 15, rounded by adding 128 before the shift right by 8, and
    // then shifted left by 7.
    int idx = ((15 * sineFromAngle(angle * ONE / 360)) + 128 >> 8) << 7;
    int idy = ((15 * sineFromAngle(quarterTurn - angle * ONE / 360)) + 128 >> 8) << 7;
    offsetXY[index][0] = idx;
    offsetXY[index][1] = idy;
    int hypot = fixedHypot(idx, idy);
    // Each component is divided by the pair's length from fixedHypot, which leaves 8 fractional
    // bits, and then multiplied by 15.
    scaleXY[index][0] = (idx << 8) / hypot * 15;
    scaleXY[index][1] = (idy << 8) / hypot * 15;
  }

  // y is flipped (240 - y) before it is passed on and stored
  protected final void pointerPressed(int x, int y) {
    // TouchHandler gets the flipped y first and x second, so the axes are swapped; a press at (10,
    // 40) is passed on as (200, 10).
    int flippedY = 240 - y;
    TouchHandler.pressed(flippedY, x);

    pointerX3 = flippedY;
    pointerY2 = x;

    // This only sets a flag; the press is handled later by whatever reads pendingActionOne.
    pendingActionOne = true;
  }

  protected final void pointerReleased(int x, int y) {
    int flippedY = 240 - y;
    TouchHandler.released(flippedY, x);

    // store the x and y coord of the pointer
    pointerX3 = flippedY;
    pointerY2 = x;

    // Marks that a release is waiting for the next update.
    pendingActionTwo = true;
  }

  protected final void pointerDragged(int x, int y) {
    int flippedY = 240 - y;
    TouchHandler.dragged(flippedY, x);

    // store the x and y coord of the pointer
    pointerX3 = flippedY;
    pointerY2 = x;
    // Marks that a drag is waiting for the next update.
    dragPending = true;
  }

  private static boolean isPointerInside(int x, int y, int w, int h) {
    // Both edges are inclusive, so a width of 10 at x 0 accepts 0 through 10. It tests pointerX
    // and pointerY, not the fields the touch handlers set.
    return pointerX >= x && pointerX <= x + w && pointerY >= y && pointerY <= y + h;
  }

  private static int findFreeSlot() {
    // 257 means no screen is queued; any other value is returned directly and also sets canPause.
    if (nextScreen != 257) {
      canPause = true;
      return nextScreen;
    }
    for (int slot = 0; slot < 20; ++slot) {
      // A negative entry marks a free slot. The result is the first of the 20 slots, or -1 when
      // all are taken.
      if (freeSlots[slot] < 0) return slot;
    }
    return -1;
  }

  // sine from a quarter-wave table, 1024 steps per turn
  public static final int sinLookup(int angle) {
    int index;
    // Masking with 0x3ff wraps any angle, including negative ones, into 0 to 1023. The other three
    // quarters mirror or negate the table, so 300 reads levelCodes[211] and 700 reads
    // -levelCodes[188].
    if ((index = angle & 0x3ff) < 256) {
      return levelCodes[index];
    }
    if (index < 512) return levelCodes[255 - (index & 0xff)];
    if (index < 768) return -levelCodes[index & 0xff];
    return -levelCodes[255 - (index & 0xff)];
  }

  // angle of (x, y) in 1024 steps per turn, from a ratio table
  public static final int atan2Lookup(int x, int y) {
    // On the x axis the result is 256 for x at or above 0, which includes the origin, and 768
    // otherwise.
    if (y == 0) {
      if (x >= 0) return 256;
      return 768;
    }
    if (y > 0) {
      if (x >= 0) {
        // Each octant divides the smaller magnitude by the larger, scaled to 0 to 255, and then
        // adds or subtracts the table value from a base of 0, 256, 512 or 768. For example, x 4
        // and y 2 gives 256 minus tableLookup(127).
        if (y >= x) {
          int ratio;
          return tableLookup(ratio = ((x * 255) / y));
        }

        if (x == 0) new Throwable("").printStackTrace();

        return 256 - tableLookup(((y * 255) / x));
      } else {
        int absX = -x;
        if (y >= absX) return 1024 - tableLookup(((absX * 255) / y));

        return 768 + tableLookup(((y * 255) / absX));
      }
    } else {
      int absY = -y;
      if (x >= 0) {
        if (absY >= x) return 512 - tableLookup(((x * 255) / absY));

        if (x == 0) new Throwable("").printStackTrace();

        return 256 + tableLookup(((absY * 255) / x));
      } else {
        int absXNeg = -x;
        if (absY >= absXNeg) return 512 + tableLookup(((absXNeg * 255) / absY));

        if (absXNeg == 0) new Throwable("").printStackTrace();

        return 768 - tableLookup(((absY * 255) / absXNeg));
      }
    }
  }

  private static int tableLookup(int value) {
    // The index is clamped to the table bounds, so a negative value reads entry 0.
    int index = value < 0 ? 0 : value > atanTable2.length - 1 ? atanTable2.length - 1 : value;
    return atanTable2[index];
  }

  public static final void initSprites() {
    for (int index = 0; index < 80; ++index) {
      // Only empty slots get new objects, so repeated calls reuse existing sprites and their
      // 201-entry mapData arrays.
      if (units[index] == null) {
        units[index] = new LevelObject();
        units[index].mapData = new Unit[201];
      }
    }
    resetSprites();
  }

  public static final void resetSprites() {
    for (int index = 0; index < 80; ++index) {
      // Passing true means no boss effect is parked in buttons; the line after then clears any
      // entry left by earlier clears.
      clearSprite(index, true);
      buttons[index] = null;
    }

    for (int index = 0; index < 3; ++index) {
      bossList[index] = null;
    }

    bubbleTotal = 0;
  }

  private static void clearSprite(int index, boolean flag) {
    LevelObject sprite = units[index];

    // release memory on sprite
    releaseSpriteBuffers(index);

    if (sprite == null) {
      return;
    }

    // Clearing a type 19 sprite on screen 9 counts an event and plays sound 41.
    if (sprite.type == 19 && screenId == 9) {
      ++eventCount;
      playSoundEffect(41, 1, false, false);
    }

    // if the sprite has an effect attached, free it
    if (sprite.flags) {
      if (sprite.type == 0 && bossType != 0) {
        // With flag true the effect is neither faded nor removed here; the sprite simply drops its
        // reference below.
        if (!flag) {
          Effect.fadeOut(sprite.effect, 5, 10);
          // keep a pointer to the effect because the sprite is about to be reset
          buttons[index] = sprite.effect;
          // fade out the part effects as well
          for (int i = 0; i < sprite.partEffectCount; ++i) {
            Effect.fadeOut(sprite.partEffects[i], 5, 10);
          }
        }
      } else {
        Effect.remove(sprite.effect);
      }
    }
    // Every field returns to its start value, but scale goes to unitScale instead of 0, and
    // targetIndex and linkIndex go to -1.
    sprite.stateId = 0;
    sprite.stateTime = 0;
    sprite.type = 0;
    sprite.targetIndex = -1;
    sprite.flags = false;
    sprite.animFrame = 0;
    sprite.animTime = 0;
    sprite.posX = 0;
    sprite.posY = 0;
    sprite.prevX = 0;
    sprite.prevY = 0;
    sprite.velX = 0;
    sprite.velY = 0;
    sprite.accelX = 0;
    sprite.accelY = 0;
    sprite.speed = 0;
    sprite.hidden = false;
    sprite.hitCount = 0;
    sprite.effect = null;
    sprite.extraRef = null;
    sprite.partEffects = null;
    sprite.extraData = null;
    sprite.linkIndex = -1;
    sprite.lifeTime = 0;
    sprite.finished = false;
    sprite.rotation = 0;
    sprite.rotationSpeed = 0;
    sprite.alpha = 0;
    sprite.scale = unitScale;
    sprite.offsetX = 0;
    sprite.offsetY = 0;
    sprite.partEffectCount = 0;
    sprite.customData = null;
    sprite.flipped = false;
    sprite.orbitRadius = 0;
    sprite.orbitAngle = 0;
    sprite.delay = 0;
    sprite.collidable = false;
    sprite.layer = 0;
    sprite.tag = 0;
    sprite.removed = false;
  }

  // clears the data loaded into a sprite
  private static void releaseSpriteBuffers(int index) {
    LevelObject sprite;
    if ((sprite = units[index]) == null) {
      return;
    }

    // Subtracting this sprite's mapDataSize keeps bubbleTotal equal to the sum over the pool.
    bubbleTotal -= sprite.mapDataSize;

    // The entries are nulled but the array stays, so the sprite can reuse it.
    for (int i = 0; i < 201; ++i) sprite.mapData[i] = null;
    sprite.mapDataSize = 0;

    sprite.loadedData = null;
    sprite.dataWidth = 0;
    sprite.dataHeight = 0;
    sprite.dataOffset = 0;
    sprite.tilesX = 0;
    sprite.tilesY = 0;
    sprite.tileWidth = 0;
    sprite.tileHeight = 0;
  }

  public static final void setSpritePosition(int index, int newX, int newY) {
    LevelObject sprite;
    (sprite = units[index]).posX = newX;
    sprite.posY = newY;
    // Copying the new position into prevX and prevY means code comparing previous and current
    // positions sees no movement after a placement.
    sprite.prevX = sprite.posX;
    sprite.prevY = sprite.posY;
  }

  public static final void configureSprite(
      int index, int type, int targetIndex, int x, int y, int w, int extra) {
    LevelObject sprite;
    (sprite = units[index]).type = type;
    sprite.targetIndex = targetIndex;
    sprite.configX = x;
    sprite.configY = y;
    sprite.configW = w;
    sprite.configExtra = extra;

    switch (sprite.type) {
      case 16:
        LevelObject tmpSprite = units[sprite.targetIndex];
        // The orbit is captured only on the first configure, while orbitRadius is still 0; it
        // needs units[targetIndex] to exist.
        if (sprite.orbitRadius == 0) {
          sprite.anchorX = tmpSprite.posX;
          sprite.anchorY = tmpSprite.posY;
          // Shifting by 16 drops the low 16 bits of each position before the distance is taken.
          sprite.orbitRadius = toAngle(
              distanceSquared(
                  tmpSprite.posX >> 16, tmpSprite.posY >> 16, sprite.posX >> 16, sprite.posY >> 16));
          // The direction is scaled by 360, shifted right by 8, and then shifted left by 8, which
          // clears the low 8 bits; a direction of 64 gives 23040.
          sprite.orbitAngle = ((normalizedDirection(
                              (sprite.posX - tmpSprite.posX) >> 16,
                              (sprite.posY - tmpSprite.posY) >> 16)
                          * 360)
                      >> 8)
                  << 8;
        }
        break;
    }
  }
}
