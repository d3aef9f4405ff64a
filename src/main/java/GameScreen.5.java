/*
 * Parses packed binary resources into static tables: the level layout with its header, goals,
 * stats, params, entities, items and triggers, plus a tile progress table and sound metadata.
 * Every reader moves one shared cursor, readPos, through a byte array, so each parse must start
 * with readPos at the first byte of its buffer. openDialog stores dialog state that drawMenu later
 * draws, and drawStatus renders the tile layers 7 and 8 depending on the current state. Sound
 * playback uses a single channel, slot 0 of soundLoadStatus, soundCooldown, lastBytN and
 * channelActive, and per-sound priorities in literalDataSize decide when one sound may cut off
 * another.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Reads level, tile and sound data from resources, draws dialogs and status,
// and holds the helper routines those use.
public final class GameScreen extends BaseCanvas
{
  private static int currentStateID;
  private static int gridX;
  private static String[] stringTable;
  private static boolean firstRun;
  /**
   * Shared read cursor for all read helpers. loadTileData and loadSoundData set it to 0
   * themselves, but loadLevel does not, so its caller must position it.
   */
  private static int readPos;
  public static int stage;
  public static int chapter;
  public static boolean[] unlockFlags;
  /**
   * tileData, spriteData and levelData are parallel arrays filled by loadTileData, where one index
   * is one record; maxTileValue compares the first two against chapter and stage.
   */
  private static byte[] spriteData;
  private static byte[] tileData;
  private static byte[] levelData;
  private static int transitionLastStateID;
  private static int transitionStateID;
  private static int CurrentModalID;
  private static boolean isHandlingKeyEvent;
  private static boolean isShaking;
  private static int alpha;
  private static String message_text;
  private static int dialogTimer;
  private static int shakeTextWidth;
  private static int MenuY;
  private static int textRefLeftOffset;
  private static int linkedMenuIconSprite2;
  private static int dialogRefMaxFrameXIndex;
  private static int shakeTextIconWidth;
  private static int MenuTextSprite;
  private static int shakeTextIconSprite2;
  private static int shakeTextIconId;
  private static boolean dialogSkillMode;
  private static Image backgroundImage;
  private static char[] charBuffer;
  private static boolean[] soundCached;
  private static byte[] soundSlots;
  /**
   * Per-sound priority for the 56 sound ids, set by setSoundPriority. playSound lets a new sound
   * start only if its value is strictly lower than that of the sound already playing.
   */
  private static byte[] literalDataSize;
  private static boolean soundEnabled;
  private static boolean isInputAllowed;
  private static byte[] keys;
  private static byte[] dataBlockH;
  private static byte[] imageData;
  /**
   * Sound id now on channel 0, or -1 when the channel is treated as empty.
   */
  private static int[] soundLoadStatus;
  private static byte[] lastBytN;
  private static int[] soundCooldown;
  private static boolean[] channelActive;
  private static int soundPlayCount;
  private static int loadedSampleId;
  private static int[] musicRange;
  static boolean pendingUpdate;
  static long lastUpdateTime;
  private static int playItemSoundFirstFragment;
  private static int logoAlpha;
  private static int playItemSoundLastFragment;
  public static int extraValue;
  private static Sprite focusSprite;
  private static boolean redrawPending;
  public static int selectedOption;
  public static int levelType;
  private static int levelVariant;
  private static int levelFlags;
  private static boolean levelLocked;
  private static int[] levelParams;
  private static int entityCount;
  private static int[] entityX;
  private static int[] entityY;
  private static int[] entityType;
  private static byte[] entityFacing;
  private static byte[] entityState;
  private static byte[] entityFlag;
  private static boolean levelLoaded;
  private static int itemCount;
  private static short[] itemX;
  private static short[] itemY;
  private static byte[] itemType;
  private static byte[] itemState;
  private static byte[] itemValue;
  private static int triggerCount;
  private static short[] triggerX;
  private static short[] triggerY;
  private static byte[] triggerType;
  private static byte[] triggerState;
  private static byte[] triggerValue;
  public static int gameMode;
  private static int levelTheme;
  public static int roundNumber;
  public static int sceneStep;
  private static boolean keyHeld;
  private static boolean keyReleased;
  private static boolean menuOpen;
  private static boolean gamePaused;
  private static short[][][] spriteCoords;
  private static boolean introShown;
  private static boolean outroShown;
  private static boolean startPoint;
  private static boolean dialogClosing;
  private static boolean dialogConfirmed;
  private static int startOffset;
  private static int goalCount;
  private static int goalType;
  private static int goalTarget;
  private static int goalBonus;
  private static int goalLimit;
  /**
   * loadLevel writes the same 22 bytes into both initialStats and currentStats.
   */
  private static byte[] initialStats;
  private static byte[] currentStats;
  private static int loadedLeftStyle;
  private static int loadedRightStyle;
  private static boolean introSoundAllowed;
  private static int mainPage;
  private static boolean isTaskCompleted;
  private static int leftStyle;
  private static int rightStyle;
  private static int sysGiftState;
  public static Sequence[] spriteBank;
  private static String wrappedText;
  private static int animationMode;
  private static long gridWidth;
  private static int animationDirection;
  private static boolean isTextInitialized;

  /**
   * Reads one level record, starting at readPos, with multi-byte fields in little-endian order.
   * The target arrays must already be allocated with room for the counts in the data. Any
   * exception, such as an index out of range, ends the parse silently, and the fields read up to
   * that point keep their new values.
   */
  private static void loadLevel(byte[] data)
  {
    try
    {
      levelType = readByte(data);
      levelVariant = readByte(data);
      levelFlags = readShort(data);
      // Reads that discard their result still advance readPos past header fields this code does
      // not use, so the later offsets stay aligned.
      readByte(data);
      readByte(data);
      readShort(data);
      readByte(data);
      readByte(data);
      readShort(data);
      levelTheme = readByte(data);
      levelLocked = readByte(data) != 0;
      readByte(data);
      readByte(data);
      readInt(data);
      readInt(data);
      readInt(data);
      readInt(data);
      goalType = readByte(data);
      goalCount = readByte(data);
      goalTarget = readByte(data);
      goalBonus = readByte(data);
      goalLimit = readByte(data);
      // Exactly 22 stat bytes follow the goal fields.
      for (int i = 0; i < 22; i++)
      {
        byte value = readByte(data);
        currentStats[i] = value;
        initialStats[i] = value;
      }
      int paramCount = readInt(data);
      if (paramCount != 16) {
        new StringBuffer().append("numparams ").append(paramCount);
      }
      for (int i = 0; i < 16; i++) {
        // Only paramCount ints are taken from the stream, and the rest of the 16 slots become 0.
        // For example, paramCount 12 leaves levelParams[12] to [15] at 0.
        levelParams[i] = i < paramCount ? readInt(data) : 0;
      }
      startOffset = levelParams[6];
      startOffset = 0;
      // Each entity record is 9 bytes: x and y as shorts, then type, facing, state and flag, then
      // one unused byte.
      entityCount = readInt(data);
      for (int i = 0; i < entityCount; i++)
      {
        entityX[i] = readShort(data);
        entityY[i] = readShort(data);
        entityType[i] = readByte(data);
        entityFacing[i] = readByte(data);
        entityState[i] = readByte(data);
        entityFlag[i] = readByte(data);
        readByte(data);
      }
      // Skips 7 bytes (two shorts and five bytes) between the entity block and the item block.
      readShort(data);
      readShort(data);
      readByte(data);
      readByte(data);
      readByte(data);
      readByte(data);
      readByte(data);
      // Item records are 7 bytes: x, y, type, state, two skipped bytes, then value.
      itemCount = readInt(data);
      for (int i = 0; i < itemCount; i++)
      {
        itemX[i] = readShort(data);
        itemY[i] = readShort(data);
        itemType[i] = readByte(data);
        itemState[i] = readByte(data);
        readByte(data);
        readByte(data);
        itemValue[i] = readByte(data);
      }
      // Trigger records have the same 7-byte layout as item records.
      triggerCount = readInt(data);
      for (int i = 0; i < triggerCount; i++)
      {
        triggerX[i] = readShort(data);
        triggerY[i] = readShort(data);
        triggerType[i] = readByte(data);
        triggerState[i] = readByte(data);
        readByte(data);
        readByte(data);
        triggerValue[i] = readByte(data);
      }
    }
    catch (Exception localException1) {}
  }
  
  /**
   * Returns the byte as signed, so 0xFF reads as -1.
   */
  public static byte readByte(byte[] data)
  {
    return data[(readPos++)];
  }
  
  /**
   * Little-endian with the low byte first: bytes 0x34, 0x12 give 0x1234. The cast to short makes
   * 0xFF, 0xFF give -1.
   */
  public static short readShort(byte[] data)
  {
    return (short)((data[(readPos++)] & 0xFF) << 0 | (data[(readPos++)] & 0xFF) << 8);
  }
  
  /**
   * Little-endian 32-bit read: bytes 0x10, 0, 0, 0 give 16.
   */
  public static int readInt(byte[] data)
  {
    return (data[(readPos++)] & 0xFF) << 0 | (data[(readPos++)] & 0xFF) << 8 | (data[(readPos++)] & 0xFF) << 16 | (data[(readPos++)] & 0xFF) << 24;
  }
  
  /**
   * Unlike readShort, both the length prefix and each element here are big-endian. Bytes 00 00 00
   * 01 12 34 give a one-element array holding 0x1234. A negative length throws to the caller.
   */
  private static short[] readShortArray(byte[] data)
  {
    int len = (data[(readPos++)] & 0xFF) << 24 | (data[(readPos++)] & 0xFF) << 16 | (data[(readPos++)] & 0xFF) << 8 | (data[(readPos++)] & 0xFF) << 0;
    short[] arr = new short[len];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = ((short)((data[(readPos++)] & 0xFF) << 8 | (data[(readPos++)] & 0xFF) << 0));
    }
    return arr;
  }
  
  /**
   * Reads a big-endian int length, then that many raw bytes. Prefix 00 00 00 03 consumes three
   * more bytes.
   */
  private static byte[] readByteArray(byte[] data)
  {
    int len = (data[(readPos++)] & 0xFF) << 24 | (data[(readPos++)] & 0xFF) << 16 | (data[(readPos++)] & 0xFF) << 8 | (data[(readPos++)] & 0xFF) << 0;
    byte[] arr = new byte[len];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = readByte(data);
    }
    return arr;
  }
  
  /**
   * Reads an int count followed by count interleaved triples (tile, sprite, level). A count of 2
   * therefore needs 4 + 6 = 10 bytes. Any failure is swallowed, which can leave the arrays null or
   * partly filled.
   */
  private static void loadTileData()
  {
    try
    {
      selectResource("/31");
      byte[] buffer = readBytes(0);
      closeResource();
      
      readPos = 0;
      int size = readInt(buffer);
      tileData = new byte[size];
      spriteData = new byte[size];
      levelData = new byte[size];
      for (int i = 0; i < size; i++)
      {
        tileData[i] = readByte(buffer);
        spriteData[i] = readByte(buffer);
        levelData[i] = readByte(buffer);
      }
    }
    catch (Exception localException) {}
  }
  
  /**
   * Walks the records in order and stops at the first one whose (tileData, spriteData) pair is
   * past the current (chapter, stage). It returns the largest levelData seen before that point.
   * Because of the early break, the table must be sorted ascending for later records to count.
   * With chapter 2 and stage 3, a record (2, 5) ends the scan. The result never drops below 0, and
   * a failed loadTileData leaves tileData null here.
   */
  private static int maxTileValue()
  {
    int maxValue = 0;
    for (int i = 0; i < tileData.length; i++)
    {
      if ((chapter < tileData[i]) || ((chapter == tileData[i]) && (stage < spriteData[i]))) {
        break;
      }
      if (maxValue < levelData[i]) {
        maxValue = levelData[i];
      }
    }
    return maxValue;
  }
  
  /**
   * Must run with resource "/8" selected, which it does itself. Slots 18 and 17 are built only
   * when empty, so a later style change does not replace them. Slot 104 is rebuilt on every call
   * from the current leftStyle.
   */
  private static void initMenus()
  {
    loadedLeftStyle = leftStyle;
    loadedRightStyle = rightStyle;
    
    selectResource("/8");
    if (spriteBank[18] == null)
    {
      if ((loadedLeftStyle == 0) || (loadedLeftStyle == 2))
      {
        spriteBank[18] = createSprite(0, 1, true);
      }
      else
      {
        spriteBank[18] = createSprite(1, 1, true);
      }
    }
    if (spriteBank[17] == null)
    {
      if ((loadedRightStyle == 0) || (loadedRightStyle == 2))
      {
        spriteBank[17] = createSprite(0, 1, true);
      }
      else
      {
        spriteBank[17] = createSprite(1, 1, true);
      }
    }
    if ((leftStyle == 0) || (leftStyle == 2))
    {
      spriteBank[104] = createSprite(10, 1, true);
    }
    else
    {
      spriteBank[104] = createSprite(11, 1, true);
    }
    closeResource();
  }
  
  /**
   * Note the parameter order: y marks layer 7 and x marks layer 8. Both layers are restored first
   * so that only the newly chosen cells show frame 1. Passing -1 leaves that layer unmarked.
   */
  private static void setMarkers(int y, int x)
  {
    transitionLastStateID = x;
    transitionStateID = y;
    restoreTiles(7);
    restoreTiles(8);
    if (transitionLastStateID != -1) {
      setCellFrame(8, transitionLastStateID, 1);
    }
    if (transitionStateID != -1) {
      setCellFrame(7, transitionStateID, 1);
    }
  }
  
  private static void drawStatus()
  {
    // The guards skip drawing in states 1 and 2, in state 25 before startPoint, and outside state
    // 13 while an animation, key handling or modal is active. In state 13 they skip it at
    // sceneStep 27 or 30 and above.
    if ((currentStateID == 25) && (!startPoint)) {
      return;
    }
    if ((currentStateID == 2) || (currentStateID == 1)) {
      return;
    }
    if ((currentStateID != 13) && ((animationMode != 0) || (isHandlingKeyEvent) || (CurrentModalID != 0))) {
      return;
    }
    if ((currentStateID == 13) && ((sceneStep == 27) || (sceneStep >= 30))) {
      return;
    }
    if ((currentStateID == 13) && (sceneStep < 20))
    {
      setCellFrame(8, 2, 1);
    }
    setClip(0, 0, screenWidth(), screenHeight());
    // Layer 8 is updated and processed before layer 7, so layer 7 is drawn on top.
    updateTiles(8);
    
    updateTiles(7);
    if ((currentStateID == 13) && ((gameMode == 3) || (stage == 9)) && (chapter > 3))
    {
      setTile(7, 0, 15, 0);
      if (sceneStep > 28) {
        setTile(7, 1, 15, 1);
      } else {
        setTile(7, 1, 15, 0);
      }
    }
    processTiles(8, false, 0, 0);
    // Layer 7 is left out at sceneStep 29, and in state 33 on page 3 until the task is completed.
    if ((sceneStep != 29) && ((currentStateID != 33) || (mainPage != 3) || (isTaskCompleted))) {
      processTiles(7, false, 0, 0);
    }
  }
  
  /**
   * Centers the dialog anchor at half the screen height.
   */
  private static void openMenu(int txtID, int mode, boolean effect_show, boolean skillMode)
  {
    openMenuAt(txtID, mode, effect_show, skillMode, screenHeight() >> 1);
  }
  
  private static void openMenuAt(int txtID, int mode, boolean effect_show, boolean skillMode, int dstY)
  {
    openMenuFull(txtID, mode, effect_show, skillMode, dstY, -1, -1);
  }
  
  private static void openMenuFull(int txtID, int mode, boolean effect_show, boolean skillMode, int dstY, int iconSpriteID, int iconFrame)
  {
    openDialog(getSlotString(txtID), mode, effect_show, skillMode, dstY, iconSpriteID, iconFrame);
  }
  
  /**
   * Resets the dialog state for drawMenu. A null message is shown as "NULL", and the text is
   * wrapped at width 93. MenuY is always set to half the screen height, so dstY only affects
   * dialogRefMaxFrameXIndex.
   */
  private static void openDialog(String message, int mode, boolean effect_show, boolean skillMode, int dstY, int iconSpriteID, int iconFrame)
  {
    MenuY = screenHeight() >> 1;
    MenuTextSprite = 4;
    alpha = 1;
    isShaking = false;
    message_text = (message != null ? message : "NULL");
    dialogTimer = mode;
    dialogClosing = false;
    dialogConfirmed = false;
    dialogSkillMode = skillMode;
    shakeTextIconSprite2 = iconSpriteID;
    shakeTextIconId = iconFrame;
    wrappedText = spriteBank[MenuTextSprite].wrapText(message_text, 93);
    spriteBank[MenuTextSprite].setText(wrappedText);
    shakeTextWidth = Sequence.getBaseWidth();
    if ((shakeTextIconSprite2 >= 0) && (shakeTextIconId >= 0))
    {
      shakeTextIconWidth = spriteBank[shakeTextIconSprite2].getFrameWidth(shakeTextIconId);
      shakeTextIconWidth += 20;
      shakeTextWidth += shakeTextIconWidth;
    }
    // Box size is the text width, plus the icon width and 20 when an icon is given, plus 64,
    // clamped to the range 150 to 1000. For example, a text width of 60 with no icon gives 124,
    // which is raised to 150, so dialogRefMaxFrameXIndex becomes dstY - 75.
    textRefLeftOffset = (shakeTextWidth + 64);
    if (textRefLeftOffset < 150) {
      textRefLeftOffset = 150;
    }
    if (textRefLeftOffset > 1000) {
      textRefLeftOffset = 1000;
    }
    linkedMenuIconSprite2 = (screenWidth() >> 1);
    linkedMenuIconSprite2 -= 46;
    dialogRefMaxFrameXIndex = (dstY - (textRefLeftOffset >> 1));
    
    isTextInitialized = true;
  }
  
  /**
   * The value of alpha picks the layout. With 0 the wrapped text is drawn at 64,80, plus an
   * optional icon. With 2 the text is centered on screen. With 1 the dialog is drawn from tile
   * cells borrowed from layers 7 and 8.
   */
  private static void drawMenu()
  {
    setClip(0, 0, screenWidth(), screenHeight());
    int dstY = MenuY;
    
    spriteBank[MenuTextSprite].setAlignment(2);
    if (alpha == 0)
    {
      if ((shakeTextIconSprite2 < 0) || (shakeTextIconId < 0))
      {
        spriteBank[MenuTextSprite].drawWrapped(currentGraphics, wrappedText, 64, 80, 3);
      }
      else
      {
        spriteBank[MenuTextSprite].drawWrapped(currentGraphics, wrappedText, 64, 80, 3);
        spriteBank[shakeTextIconSprite2].drawFrame(currentGraphics, shakeTextIconId, screenWidth() >> 1, dstY + (shakeTextWidth >> 1) - (shakeTextIconWidth >> 2), 0, 0, 0);
      }
    }
    else if (alpha == 2)
    {
      spriteBank[MenuTextSprite].drawWrapped(currentGraphics, wrappedText, screenWidth() >> 1, dstY, 3);
    }
    else if (alpha == 1)
    {
      // Saves index 2 of the two layer-1 cells before they are overwritten. Index 3 is not saved,
      // so it keeps the copied values after the draw.
      short oldMaxX = getSpriteCoord(1, 2, 2);
      short oldMaxY = getSpriteCoord(1, 3, 2);
      
      setTile(1, 2, 2, getSpriteCoord(8, 1, 2));
      setTile(1, 2, 3, getSpriteCoord(8, 1, 3));
      setTile(1, 3, 2, getSpriteCoord(7, 0, 2));
      setTile(1, 3, 3, getSpriteCoord(7, 0, 3));
      drawCellOffset(1, 2, 0, 0);
      if (!dialogSkillMode) {
        drawCellOffset(1, 3, 0, 0);
      }
      if ((currentStateID == 13) && (dialogSkillMode))
      {
        drawCellOffset(8, 2, 0, 0);
        drawCellOffset(8, 2, 0, 0);
      }
      setTile(1, 2, 2, oldMaxX);
      setTile(1, 3, 2, oldMaxY);
    }
  }
  
  /**
   * Maps icon 0 to 5 onto frames 11 to 16 of sprite 13, and any other value onto frame 11. For
   * example, icon 3 uses frame 14. The clip is fixed at 128x160, not the screen size.
   */
  private static void drawIcon(int x, int y, int icon)
  {
    int temp = icon;
    currentGraphics.setClip(0, 0, 128, 160);
    switch (temp)
    {
    case 1: 
      temp = 12;
      break;
    case 2: 
      temp = 13;
      break;
    case 3: 
      temp = 14;
      break;
    case 4: 
      temp = 15;
      break;
    case 5: 
      temp = 16;
      break;
    case 0: 
    default: 
      temp = 11;
    }
    spriteBank[13].drawFrameAt(currentGraphics, temp, x, y, 0);
  }
  
  /**
   * The angle is integer-divided by 360 before the lookup, so every angle from 0 to 359 uses
   * sin(0). fromFixed converts the scaled product back to whole units. offsetY does the same with
   * cos.
   */
  private static int offsetX(int x, int range, int angle)
  {
    return x + fromFixed(range * sin(angle / 360));
  }
  
  private static int offsetY(int y, int range, int angle)
  {
    return y + fromFixed(range * cos(angle / 360));
  }
  
  /**
   * Returns the squared distance, so it is compared against a squared radius with no square root.
   * Very large coordinate differences overflow int.
   */
  private static int distanceSquared(int x1, int y1, int x2, int y2)
  {
    x1 -= x2;
    y1 -= y2;
    return x1 * x1 + y1 * y1;
  }
  
  private static int clampX(int x, int minX, int maxX, int minY)
  {
    if (maxX >= 0) {
      return 0;
    }
    return x + fromFixed((0 - x) * (toFixed(maxX) / 0));
  }
  
  private static String getString2(int id)
  {
    return getSlotString(id);
  }
  
  private static void drawBackground(Graphics g)
  {
    g.drawImage(backgroundImage, 0, 0, 0);
  }
  
  private static void fillBackground(int color)
  {
    currentGraphics.setColor(color);
    currentGraphics.fillRect(0, 0, screenWidth(), screenHeight());
  }
  
  /**
   * Asks for a collection, then pauses 100 ms. An interrupt during the pause is ignored.
   */
  private static void runGc()
  {
    System.gc();
    try
    {
      Thread.sleep(100L);
    }
    catch (Exception localException) {}
  }
  
  static int binarySearchAngle(int angle, int y, int height)
  {
    return 0 * (height * 0 - height * height) / 0;
  }
  
  /**
   * Both ends are excluded: inRange(220, 220, 240) is false.
   */
  private static boolean inRange(int value, int min, int max)
  {
    if ((value <= min) || (value >= max)) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns how far srcX is from the right edge of whichever of the two boxes contains the point,
   * or 0 if neither does. The point (230, 210) gives 10, and (150, 170) gives -3.
   */
  static int hitOffsetX(int srcX, int srcY)
  {
    int mapX = 0;
    if ((inRange(srcX, 220, 240)) && (inRange(srcY, 200, 260))) {
      mapX = 240 - srcX;
    } else if ((inRange(srcX, 147, 160)) && (inRange(srcY, 160, 185))) {
      mapX = 147 - srcX;
    }
    return mapX;
  }
  
  /**
   * Uses one coordinate against the two bands: 210 gives 10, 170 gives 0, and 190 gives 0.
   */
  static int hitOffsetY(int srcX)
  {
    int mapY = 0;
    if (inRange(srcX, 200, 260)) {
      mapY = 220 - srcX;
    } else if (inRange(srcX, 160, 185)) {
      mapY = 170 - srcX;
    }
    return mapY;
  }
  
  private static String getText(int id)
  {
    return formatNumber(id, sysGiftState);
  }
  
  /**
   * Wraps n cyclically into the inclusive range [min, max]. With min 0 and max 4, n = 7 gives 2
   * and n = -1 gives 4. The negative branch is needed because Java's % keeps the sign of n.
   */
  private static int wrapIndex(int n, int min, int max)
  {
    int temp = (n - min) % (max - min + 1);
    if (temp < 0) {
      return max + 1 + temp;
    }
    return min + temp;
  }
  
  /**
   * Scales value by elapsedMillis / 1000 in fixed point, so 500 ms with value 10 gives 5 in
   * fixed-point form.
   */
  private static int getScaled(int value)
  {
    return mulFixed(divFixed(toFixed(elapsedMillis), toFixed(1000)), toFixed(value));
  }
  
  private static int getShake()
  {
    int shakeOffset = 0;
    // No offset is applied while modal 2 or 3 is open or a key event is being handled.
    if ((CurrentModalID != 2) && (CurrentModalID != 3) && (!isHandlingKeyEvent))
    {
      if (animationMode == 1) {
        shakeOffset = clampX(animationDirection << 7, 0, (int)gridWidth, 0);
      } else if (animationMode == -1)
      {
        shakeOffset = animationDirection * -128;
        shakeOffset = clampX(shakeOffset, 0, (int)gridWidth, 0);
        fillBackground(-13859588);
      }
      else if (gridX != -1)
      {
        shakeOffset = animationDirection * -128;
      }
    }
    return shakeOffset;
  }
  
  // Quicksort by the sprites' y coordinate.
  private static void sortSprites(Sprite[] sprite, int x, int y)
  {
    int i = x;
    int k = y;
    Sprite pivot = sprite[((x + y) / 2)];
    while (i <= k)
    {
      while (sprite[i].y < pivot.y) {
        i++;
      }
      while (sprite[k].y > pivot.y) {
        k--;
      }
      if (i <= k)
      {
        Sprite tmp = sprite[i];
        sprite[i] = sprite[k];
        sprite[k] = tmp;
        i++;
        k--;
      }
    }
    if (x < i - 1) {
      sortSprites(sprite, x, i - 1);
    }
    if (i < y) {
      sortSprites(sprite, i, y);
    }
  }
  
  /**
   * The alignment set here stays on that sprite for later draws.
   */
  private static void drawText(int id, int align, String msg, int x, int y, int direction)
  {
    spriteBank[id].setAlignment(align);
    spriteBank[id].drawString(currentGraphics, msg, x, y, direction);
  }
  
  /**
   * If the string load or SoundPlayer setup fails, the error is swallowed and the tables below are
   * still built. Ids 0 to 20 never get a priority and stay at 0, the strongest value, so they can
   * interrupt any sound that has a higher value. lastBytN must already be allocated.
   */
  private static void loadSounds()
  {
    try
    {
      loadStrings("/0");
      SoundPlayer.initialize(56);
    }
    catch (Exception localException1) {}
    soundSlots = new byte[56];
    for (int i = 0; i < 56; i++) {
      soundSlots[i] = -1;
    }
    literalDataSize = new byte[56];
    for (int i = 0; i < 56; i++) {
      literalDataSize[i] = 0;
    }
    for (int i = 0; i < 1; i++) {
      lastBytN[i] = 15;
    }
    setSoundPriority(21, 2);
    
    setSoundPriority(22, 4);
    
    setSoundPriority(23, 3);
    
    setSoundPriority(24, 2);
    
    setSoundPriority(25, 2);
    
    setSoundPriority(26, 2);
    
    setSoundPriority(27, 3);
    
    setSoundPriority(28, 2);
    
    setSoundPriority(29, 2);
    
    setSoundPriority(30, 2);
    
    setSoundPriority(31, 2);
    
    setSoundPriority(32, 2);
    
    setSoundPriority(33, 2);
    
    setSoundPriority(34, 2);
    
    setSoundPriority(35, 3);
    
    setSoundPriority(36, 2);
    setSoundPriority(37, 2);
    setSoundPriority(38, 3);
    
    setSoundPriority(39, 4);
    
    setSoundPriority(40, 2);
    
    setSoundPriority(41, 2);
    
    setSoundPriority(42, 2);
    
    setSoundPriority(43, 2);
    
    setSoundPriority(44, 2);
    
    setSoundPriority(50, 2);
    
    setSoundPriority(45, 3);
    
    setSoundPriority(46, 4);
    
    setSoundPriority(47, 3);
    
    setSoundPriority(48, 2);
    
    setSoundPriority(49, 3);
    
    setSoundPriority(51, 2);
    
    setSoundPriority(52, 2);
    
    setSoundPriority(53, 2);
    
    setSoundPriority(54, 2);
    
    setSoundPriority(55, 3);
  }
  
  /**
   * Each record is 4 bytes with the id first, and the remaining three bytes are stored at index
   * id, not in record order. Every id must therefore be below the record count.
   */
  private static void loadSoundData()
  {
    try
    {
      selectResource("/32");
      byte[] buffer = readBytes(0);
      closeResource();
      
      readPos = 0;
      int size = readInt(buffer);
      keys = new byte[size];
      dataBlockH = new byte[size];
      imageData = new byte[size];
      for (int i = 0; i < size; i++)
      {
        byte id = readByte(buffer);
        byte key = readByte(buffer);
        byte f = readByte(buffer);
        byte im = readByte(buffer);
        keys[id] = ((byte)key);
        dataBlockH[id] = ((byte)f);
        imageData[id] = ((byte)im);
      }
    }
    catch (Exception localException) {}
  }
  
  /**
   * Stores every sample whose id lies outside the span from musicRange's first to its last
   * element, so musicRange must be sorted. The finally block closes the resource on both the
   * normal and the exception path.
   */
  private static void loadSoundCache()
  {
    try
    {
      selectResource("/34");
      for (int i = 0; i < 56; i++) {
        if ((i < musicRange[0]) || (i > musicRange[musicRange.length - 1]))
        {
          new StringBuffer().append("cache sound ").append(i).append(" is ").append(soundCached[i]);
          SoundPlayer.storeSample(readBytes(i), lastByte, i);
        }
      }
    }
    catch (Exception localException)
    {
      return;
    }
    finally
    {
      closeResource();
    }
  }
  
  /**
   * Ids of 56 or more are ignored, and a negative id throws.
   */
  private static void setSoundPriority(int boss, int id)
  {
    if (boss < 56) {
      literalDataSize[boss] = ((byte)id);
    }
  }
  
  /**
   * Marks channel 0 as empty so playSound no longer sees the old sound there.
   */
  static void stopSounds()
  {
    SoundPlayer.stopAll();
    for (int i = 0; i < 1; i++)
    {
      soundLoadStatus[i] = -1;
    }
  }
  
  private static void stopCurrentSound()
  {
    SoundPlayer.stop2(0);
    soundLoadStatus[0] = -1;
  }
  
  static void playSfx(int boss)
  {
    playSound(boss, 1, false, false);
  }
  
  /**
   * When the channel is free, the bar is 16, so any sound with a priority below 16 starts. When it
   * is busy, the bar becomes the playing sound's priority. If that sound has 3, a new sound with 2
   * stops it and plays, while one with 3 or more is dropped. A request for the sound already
   * playing returns at once.
   */
  private static void playSound(int boss, int fireCount, boolean force, boolean isZoom)
  {
    int proirity = isZoom ? 1 : 0;
    if (!soundEnabled) {
      return;
    }
    if ((currentStateID == 4) && (!introSoundAllowed)) {
      return;
    }
    new StringBuffer().append("SND_PlaySFXSound(").append(boss).append(") ->");
    if (!SoundPlayer.isReady(boss))
    {
      new StringBuffer().append("Not Loaded ").append(boss);
      return;
    }
    int soundIndex = 1;
    for (int i = 0; i < soundIndex; i++) {
      if (soundLoadStatus[0] == boss) {
        return;
      }
    }
    soundIndex = -1;
    int soundChannel = -1;
    int updateCount = 1;
    while (updateCount-- > 0)
    {
      boolean bParam = soundLoadStatus[0] != -1;
      if (!bParam)
      {
        soundChannel = 0;
        proirity = 16;
        break;
      }
      soundIndex = SoundPlayer.getPlayingIndex();
      if (soundIndex >= 0) {
        if (literalDataSize[soundIndex] > -1)
        {
          proirity = literalDataSize[soundIndex];
          soundChannel = 0;
        }
      }
    }
    if (soundChannel == -1) {
      return;
    }
    if (literalDataSize[boss] >= proirity) {
      return;
    }
    // Playback also stops once soundPlayCount reaches 1, or while soundCooldown[0] is positive
    // unless force is set. Each successful play sets the cooldown to 300.
    if (soundPlayCount >= 1) {
      return;
    }
    if ((!force) && (soundCooldown[0] > 0)) {
      return;
    }
    if (soundIndex >= 0) {
      SoundPlayer.stop2(0);
    }
    SoundPlayer.play(boss, 1, 15);
    
    soundPlayCount++;
    lastBytN[0] = ((byte)literalDataSize[boss]);
    soundLoadStatus[0] = boss;
    soundCooldown[0] = 300;
    channelActive[0] = true;
  }
  
  /**
   * True only when channel 0 holds an id from 0 to 20, which are the ids loadSounds leaves at
   * priority 0.
   */
  static boolean isSoundPlaying()
  {
    if ((soundLoadStatus[0] >= 0) && (soundLoadStatus[0] <= 20)) {
      return true;
    }
    return false;
  }
  
  /**
   * The argument is ignored. The method reports whether channel 0 is free, and returns true if the
   * query throws.
   */
  public static final boolean isSoundLoaded(int le)
  {
    boolean temp = true;
    try
    {
      temp = SoundPlayer.isChannelFree(0);
    }
    catch (Exception localException) {}
    return temp;
  }
  
  /**
   * The first call, while playItemSoundFirstFragment is negative, only records the id and
   * argument. Later calls play at once when input is allowed, reading the priority byte as
   * unsigned and pausing 20 ms after stopping channel 0.
   */
  private static void queueSound(int id, int inParam1)
  {
    if (playItemSoundFirstFragment < 0)
    {
      playItemSoundFirstFragment = id;
      logoAlpha = 3;
      playItemSoundLastFragment = inParam1;
      return;
    }
    if (isInputAllowed)
    {
      int prior = literalDataSize[id] & 0xFF;
      
      SoundPlayer.stop2(0);
      try
      {
        Thread.sleep(20L);
      }
      catch (Exception localException) {}
      SoundPlayer.play(id, inParam1, prior);
      soundLoadStatus[0] = id;
      lastBytN[0] = 1;
      
      soundPlayCount++;
    }
  }
  
  /**
   * Clears the sample whose id is in loadedSampleId and ignores any error.
   */
  private static void releaseSound()
  {
    try
    {
      SoundPlayer.clearSample(loadedSampleId);
    }
    catch (Exception localException) {}
  }
}
