/*
 * Runs a screen state machine for a Canvas: runState dispatches on currentState and is called with
 * a phase code, so each case can set itself up, step its logic, paint, tear down or react to
 * further events. Screens move through a shared loading state: screenId is the target being
 * loaded, dialogX the target loaded after it, nextMode the state entered when loading ends, and
 * dialogY a state queued behind that, which tryAdvanceState shifts forward. Nearly all data is
 * held in static fields that every case reads and writes, including the back-buffer Graphics, the
 * redraw flags and the transition variables. Menu screens share one drawing pattern: static parts
 * are repainted into backBuffer only when needsRedraw is set, screenGraphics is then pointed back
 * at screenGraphics2, and drawBackground plus animated parts are drawn every frame.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld
  extends Canvas
  implements Renderable, Updatable, Tickable, Runnable
{
  /**
   * Read only by the title and tutorial-select states below: value 7 forces a redraw on game
   * entry, value 4 lets state 30 restart music.
   */
  private static int sessionMode;
  /**
   * Selects the case that runState executes; the phase argument then selects the part of that
   * case.
   */
  private static int currentState;
  private static int transitionState;
  /**
   * Must exceed 3000 before the splash state will leave.
   */
  private static int splashTime;
  private static int menuTimer;
  private static int[] stateData;
  private static int screenId;
  /**
   * State entered when loading finishes or when a menu slides out; tryAdvanceState refills it from
   * dialogY.
   */
  private static int nextMode;
  /**
   * Second loading target: on leaving the loading state it becomes screenId and is reset to -1,
   * and when nextMode is 4 its step count is added to the progress total.
   */
  private static int dialogX;
  /**
   * Queued state that tryAdvanceState moves into nextMode once loading completes, leaving -1
   * behind.
   */
  private static int dialogY;
  private static boolean hasRun;
  private static int loadingStep;
  /**
   * Set from stateSlotCount(screenId) on every entry to the loading state.
   */
  private static int loadingStepCount;
  private static boolean loadingActive;
  private static boolean loadingDone;
  /**
   * Numerator of the progress-bar fill; loadingTotal is the denominator and a total of 0 leaves
   * the bar empty.
   */
  private static int loadingProgress;
  private static int loadingTotal;
  /**
   * Set when one loading screen hands over directly to another, so the second keeps the first
   * one's progress and total instead of restarting the bar.
   */
  private static boolean chainedLoading;
  /**
   * Holds a text id drawn with drawTextById while loading art is up; despite the name it is not a
   * position.
   */
  private static int cursorPos;
  private static boolean needsRedraw2;
  public static int stage;
  public static int chapter;
  private static byte[] saveData;
  private static boolean extrasUnlocked;
  private static int resumeMode;
  private static int[] menuSelections;
  private static int savedProgress;
  private static int loadingImage;
  private static int transitionType;
  private static int[] versionInfo;
  private static boolean dialogOpen;
  private static boolean dialogClosed;
  private static int layerCount;
  private static int[] touchZones;
  private static int packIndex;
  private static TileLayer mainLayer;
  private static boolean confirmPending;
  private static Image bufferImage;
  private static Graphics backBuffer;
  private static Graphics screenGraphics2;
  private static int[] layoutData;
  private static boolean[] menuVisible;
  private static byte[] resourceFlags;
  private static boolean soundEnabled;
  private static boolean musicEnabled;
  private static int[] playingSounds;
  private static int[] scoreTable;
  private static boolean[] levelUnlocked;
  private static boolean effectsEnabled;
  public static int buildVariant;
  private static int[] itemCounts;
  private static boolean gamePaused;
  public static boolean soundSupported;
  public static int pauseCount;
  public static int gamePhase;
  private static int continueCount;
  private static boolean quickLoad;
  public static int introScrollMax;
  private static int transitionDuration;
  private static short[][][] mapLayers;
  private static short[][][] animTableAlt;
  private static int[] lastUpdateStamps;
  private static String[] textCache;
  private static int[] loadList;
  private static int[] languageIds;
  private static int selectedWorld;
  private static int selectedIndex;
  private static int[][] bonusTable;
  /**
   * Indexed as [selectedWorld][stage] when deciding whether the results screen builds reward
   * lists.
   */
  private static boolean[][] levelCompleted;
  private static boolean textDirty;
  private static boolean hudDirty;
  private static boolean scoreDirty;
  private static boolean menuDirty;
  private static boolean mapDirty;
  private static boolean restartRequested;
  private static byte[][] levelLayouts;
  /**
   * Indexed as [chapter][stage]; -1 means the level has no hint, otherwise the value is added to
   * 347 to pick the hint text id.
   */
  private static byte[][] levelHints;
  private static int tutorialIndex;
  private static boolean hintsEnabled;
  private static boolean bonusActive;
  private static boolean comboActive;
  private static boolean feverActive;
  public static final int[] COLOR_TABLE;
  private static int nextScreen;
  private static boolean pauseRequested;
  private static int gameTimer;
  private static int lastState;
  private static int pointerY;
  private static int pointerX;
  private static int releaseX;
  private static int releaseY;
  private static boolean resumeRequested;
  private static boolean exitRequested;
  private static int edgeMarginY;
  private static int edgeMarginX;
  private static boolean dialogAccepted;
  private static boolean dialogDeclined;
  private static boolean loadingOverlay;
  /**
   * Filled by getFrameRect; the code reads index 1 as a top edge and index 3 as a height.
   */
  public static int[] frameRect;
  private static boolean stringsLoaded;
  private static Effect[] effects;
  private static boolean languageChanged;
  private static TileLayer[] layers;
  private static int introScroll;
  private static boolean tutorialDone;
  private static boolean tutorialShown;
  static boolean[] achievements;
  private static boolean limitedMode;
  private static boolean limitedMenus;
  private static boolean dialogInterrupted;
  private static int introOffset;
  private static int gameCounter;
  private static int layerAY;
  private static int layerABaseY;
  private static int layerBY;
  private static int layerBBaseY;
  public static Effect titleAnim;
  private static int layerCY;
  private static int layerCBaseY;
  private static Effect introBackAnim;
  private static Effect introFrontAnim;
  private static Effect overlayAnim;
  static boolean gameStarted;
  private static boolean scrollLocked;
  private static boolean scrollQueued;
  private static boolean showLoadingArt;
  private static boolean showLoadingBar;
  private static SoundPlayer cursorObj;
  private static boolean hasSelection;
  /**
   * Built on the results screen, each with a -1 sentinel in slot 0; the matching index is 1 when
   * the list exists and 0 when it is null.
   */
  private static int[] rewardListA;
  private static int[] rewardListB;
  private static int[] rewardListC;
  private static int rewardIndexA;
  private static int rewardIndexB;
  private static int rewardIndexC;
  private static boolean skipLoadingSwap;
  private static boolean returnToMenu;
  static boolean overlayShown;
  private static int selectedReward;
  /**
   * Only incremented, never reset in this class, so the release suppression it drives in the title
   * state covers only the first ten title updates.
   */
  private static int introFrames;
  private static boolean helpDisabled;
  private static boolean resetPending;
  private static boolean inGameOptions;
  private static int tutorialTime;
  /**
   * Stages of the tutorial intro sequence, 0 to 3, advanced by a timer and by group 1 animations
   * finishing.
   */
  private static int tutorialStep;
  /**
   * Counts confirm presses left in the tutorial; it starts at 4 and also picks which layout row
   * supplies the text shown.
   */
  private static int tutorialRemaining;
  private static int returnMode;
  private static int gameType;
  private static boolean vibrationOn;
  private static boolean vibrationToggle;
  private static boolean dataCleared;
  private static int helpPage;
  private static int helpPageCount;
  private static boolean infoAvailable;
  private static boolean restartPending;
  private static boolean quitPending;
  private static boolean menuPending;
  private static boolean resetLevelPending;
  private static int infoFrame;
  private static boolean titleShown;
  private static boolean waitActive;
  private static int versionCode;
  private static boolean resumeFromPause;
  private static int resNum;
  public static SpriteSheet[] sprites;
  private static SpriteSheet[] fonts;
  private static String wrappedText;
  /**
   * 1 while a screen slides in, -1 while one slides out, 0 when idle; most menus accept input only
   * at 0.
   */
  private static int transitionDir;
  private static long transitionTime;
  /**
   * Multiplies the 240-pixel slide distance, so 1 and -1 slide from opposite sides.
   */
  private static int transitionSign;
  /**
   * Requests a repaint of the static layer into backBuffer; each state clears it once that repaint
   * is done.
   */
  private static boolean needsRedraw;
  /**
   * Narrower flag used by states 23 and 29 so their back buffer is filled only once per entry,
   * even if needsRedraw is raised again.
   */
  private static boolean backgroundDirty;
  private static boolean restartConfirmed;
  /**
   * Target of all drawing; states swap it between backBuffer and screenGraphics2, and
   * fallbackGraphics is used whenever the chosen one is null.
   */
  public static Graphics screenGraphics = null;
  private static Graphics fallbackGraphics = null;
  static int selectedOption;
  /**
   * When true, the splash state repaints every frame, and the game state opens the pause menu
   * unless it is resuming from a pause.
   */
  private static boolean alwaysRedraw;
  /**
   * Default screen size in pixels; the back-buffer image is created with these values.
   */
  static int screenWidth = 400;
  static int screenHeight = 240;
  private static Display display;
  static int frameDelta;
  static int animTick;
  private static int[] levelData;
  private static int[] levelOffsets;
  private static InputStream resourceStream;
  /**
   * Chooses whether a string block is first read into a byte array and parsed from memory, or
   * parsed straight from resourceStream.
   */
  private static boolean bufferStreams;
  private static String encoding;
  /**
   * String block cache of 32 slots; an id of -1 marks a free slot, and the other arrays hold data,
   * sizes, offsets and texts for the same slot.
   */
  private static int[] stringBlockIds;
  private static byte[][] stringBlockData;
  private static int[] stringBlockSizes;
  private static int[][] stringBlockOffsets;
  private static String[][] stringBlockTexts;

  /**
   * Runs one phase of the current state: 0 enters it, 1 updates, 2 paints,
   * 3 leaves it; 4 and 5 are further events.
   */
  private void runState(int phase)
  {
    // Runs on every call, so builds with variant 2 or 11 always have both limited flags set before
    // any case reads them; nothing in this method clears them.
    if (buildVariant == 2 || buildVariant == 11) {
      limitedMode = true;
      limitedMenus = true;
    }
    if (lastState != currentState) {
      lastState = currentState;
    }
    // Each case tests only the phases it needs; a phase a case ignores simply returns, and the
    // break statements inside cases end the switch just like return.
    switch (currentState)
    {
    case 1:
      {
        if (phase == 0)
        {
          // The sprite table is allocated once at boot with 107 slots; later states fill and read
          // fixed indexes such as 0, 3 to 6, 13, 30, 60, 72 and 87.
          sprites = new SpriteSheet[107];
          resumeFromPause = false;
          // Three shared frame delays are set up, in slots 0, 1 and 2, with values 15, 20 and 35.
          SpriteSheet.initDelays(3);
          SpriteSheet.setDelay(0, 15);
          SpriteSheet.setDelay(1, 20);
          SpriteSheet.setDelay(2, 35);
        }
        if (phase == 1) {
          // Boot only prepares tables; its first update hands over straight to the splash state 2.
          setScreen(2);
        }
        return;
      }
    case 2:
      {
        if (phase == 0)
        {
          // Packs are opened with loadLevel, read with loadObject or the sprite loaders, then
          // closed with flushBuffer before another pack is opened; the loading block below repeats
          // this sequence for each pack.
          loadLevel("/18");
          sprites[0] = createSpriteFromPacks(0, 1, 0, 0);
          flushBuffer();
          needsRedraw = true;
          // Counts splash updates so the heavy loading at resNum 2 starts only after the splash
          // image has had updates 0 and 1 to be painted.
          resNum = 0;
        }
        if (phase == 1)
        {
          // Leaves the splash only once the time limit has passed and the loading update is over,
          // turning music, sound and effects on and queuing the title state 5 behind loading state
          // 4 with screenId 0.
          if (splashTime > 3000 && resNum > 2)
          {
            musicEnabled = true;
            soundEnabled = true;
            effectsEnabled = true;
            screenId = 0;
            nextMode = 5;
            setScreen(4);
          }
          else if (resNum == 2)
          {
            // Only the level index pack is guarded: if it throws, levelData and levelOffsets keep
            // their old values and the rest of the loading still runs.
            try
            {
              loadLevel("/1");
              levelData = (int[]) loadObject(0);
              levelOffsets = (int[]) loadObject(1);
              flushBuffer();
            }
            catch (Exception e) {}
            encoding = "UTF-8";
            versionCode = versionInfo[0];
            loadLevel("/14");
            // Eighty per-level cache slots start empty, and each stamp is set to animTick - 1 so
            // every slot counts as older than the current tick.
            mapLayers = new short[80][][];
            animTableAlt = new short[80][][];
            lastUpdateStamps = new int[80];
            for (int i = 0; i < 80; i++)
            {
              mapLayers[i] = null;
              animTableAlt[i] = null;
              lastUpdateStamps[i] = animTick - 1;
            }
            textCache = new String[100];
            // Preloads every id in loadList; the null check skips ids whose slot already holds
            // data, so a duplicated id is not loaded twice.
            for (int i = 0; i < loadList.length; i++) {
              if (mapLayers[loadList[i]] == null) {
                loadLevelData(loadList[i], false);
              }
            }
            loadBonusLevels();
            flushBuffer();
            // The back buffer is an off-screen image the size of the screen; after these
            // assignments screenGraphics is screenGraphics2, or fallbackGraphics when that is
            // null.
            Graphics graphics = (bufferImage = Image.createImage(screenWidth, screenHeight)).getGraphics();
            backBuffer = graphics;
            screenGraphics = graphics == null ? fallbackGraphics : graphics;
            screenGraphics = screenGraphics2 == null ? fallbackGraphics : screenGraphics2;
            // Frees cache slot 0 before the language pack is read, so slot 0 can take the new text
            // block.
            releaseStringBlock(0);
            loadLevel("/EN");
            seekEntry(0);
            // The block cache is created lazily on the first load only, with every id set to -1 to
            // mark the slot as free.
            if (stringBlockIds == null)
            {
              stringBlockIds = new int[32];
              for (int i = 0; i < 32; i++) {
                stringBlockIds[i] = -1;
              }
              stringBlockData = new byte[32][];
              stringBlockOffsets = new int[32][];
              stringBlockSizes = new int[32];
              stringBlockTexts = new String[32][];
            }
            if (bufferStreams)
            {
              byte[] bytes = readResourceBytes(0);
              ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
              stringBlockIds[0] = readStringBlock(stream);
            }
            else
            {
              stringBlockIds[0] = readStringBlock(resourceStream);
            }
            flushBuffer();
            cacheStringBlock(stringBlockIds[0]);
            // sprites[5] is the same object as sprites[3], so fonts 1 and 2 share one sheet and
            // that sheet has the palette set twice.
            fonts = new SpriteSheet[4];
            loadLevel("/2");
            sprites[4] = loadSprite(3, 15, false, false);
            sprites[3] = loadSprite(1, 15, false, true);
            sprites[5] = sprites[3];
            sprites[6] = loadSprite(2, 3, false, true);
            // One palette array loaded from the font pack is applied to all four font sheets.
            short[] palette = (short[]) loadObject(0);
            sprites[4].setData(palette);
            sprites[5].setData(palette);
            sprites[3].setData(palette);
            sprites[6].setData(palette);
            flushBuffer();
            fonts[0] = sprites[4];
            fonts[1] = sprites[5];
            fonts[2] = sprites[3];
            fonts[3] = sprites[6];
            loadLevel("/18");
            sprites[72] = loadSprite(8, 3, true, true);
            sprites[13] = loadSprite(4, 1, true, true);
            flushBuffer();
            (cursorObj = new SoundPlayer(sprites[72], 0, 0)).setOffset(0, -1);
            dialogAccepted = false;
            dialogDeclined = false;
          }
          // Incremented on every update, including the one that requests the change to state 4.
          resNum++;
        }
        if (phase == 2 && (needsRedraw || alwaysRedraw))
        {
          sprites[0].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
          needsRedraw = false;
        }
        if (phase == 3) {
          sprites[0] = null;
        }
        return;
      }
    case 4:
      {
        if (phase == 0)
        {
          // screenId 0 is the boot load: it skips the slot reset and the menu-29 restore, and the
          // paint phase skips the overlay menu.
          if (screenId != 0) {
            setSlots(-1, -1);
          }
          loadingDone = false;
          loadingActive = true;
          loadingStep = 0;
          loadingStepCount = stateSlotCount(screenId);
          // From the second load on, sound channels are cleared unless channel 0 is already
          // playing id 48.
          if (hasRun && playingSounds[0] != 48) {
            clearSoundChannels();
          }
          hasRun = true;
          needsRedraw2 = false;
          // A fresh load restarts the bar: the total is this target's step count plus, when
          // another load follows, the steps for dialogX; for example screenId 2 (26 steps)
          // followed by dialogX 7 (8 steps) gives a total of 34.
          if (!chainedLoading)
          {
            loadingProgress = 0;
            loadingTotal = loadingStepCount;
            if (nextMode == 4) {
              loadingTotal += stateSlotCount(dialogX);
            }
            needsRedraw2 = true;
          }
          // The chained flag is used only once, so the next unrelated load starts a fresh bar.
          chainedLoading = false;
          if (screenId != 0)
          {
            restoreLevelSprites(29);
            setInputEnabled(false);
          }
          hasSelection = false;
          selectedReward = -1;
          showLoadingBar = false;
          showLoadingArt = false;
          // Going from target 8 to loading target 2 shows art with a tip text; loads of target 2,
          // or loads that chain into 2, show art with a random image; other loads show the bar
          // unless this is the boot load or a path into state 34.
          if (screenId == 8 && nextMode == 4 && dialogX == 2)
          {
            showLoadingArt = true;
            // loadingStep was just set to 0, so a new tip id is drawn on every entry down this
            // path.
            if (loadingStep == 0) {
              cursorPos = randomInRange(384, 399);
            }
          }
          else if (screenId != 2 && (nextMode != 4 || dialogX != 2))
          {
            if (screenId != 0 && nextMode != 34 && (nextMode != 4 || dialogY != 34))
            {
              showLoadingBar = true;
              if (needsRedraw2) {
                cursorPos = randomInRange(384, 399);
              }
            }
          }
          else
          {
            showLoadingArt = true;
            if (needsRedraw2) {
              // The picture index is random, starting at 1 and ranging up to 1 +
              // loadingImageCount().
              loadingImage = randomInRange(1, 1 + loadingImageCount());
            }
          }
        }
        if (phase == 3)
        {
          // Normally the finished target dialogX becomes the current screenId; skipLoadingSwap is
          // set when an exit has already chosen new targets before re-entering this state, so
          // those targets survive, and the flag is then cleared.
          if (!skipLoadingSwap)
          {
            screenId = dialogX;
            dialogX = -1;
            if (hasSelection) {
              clearSlots();
            }
          }
          else
          {
            skipLoadingSwap = false;
          }
          // Reward data is dropped on every exit, so each results screen builds its lists again.
          loadingOverlay = false;
          rewardListA = null;
          rewardListB = null;
          rewardListC = null;
          rewardIndexA = 0;
          rewardIndexB = 0;
          rewardIndexC = 0;
          hasSelection = false;
          resetRoundState();
        }
        if (phase == 1)
        {
          cursorObj.update(frameDelta);
          update();
          // Any pointer x from 0 to 400 sets nextScreen to 11.
          if (pointerX >= 0 && pointerX <= 400) {
            nextScreen = 11;
          }
          updateAnimations(7);
          // The value returned by findFreeSlot is compared against key codes 5, 11 and 19
          // throughout this method.
          int key = findFreeSlot();
          // Tries to leave at once when no loading display is shown, when another load follows, on
          // the listed screens, or on key 5 or 11; tryAdvanceState does nothing until loadingDone,
          // so this runs again each update until loading ends.
          if (!showLoadingBar && !showLoadingArt || nextMode == 4 || screenId == 3 || screenId == 1 || screenId == 7 || screenId == 5 || key == 5 || key == 11)
          {
            // With quickLoad set, the input clear and the confirm sound are skipped.
            if (!quickLoad)
            {
              clearInput();
              playSound(48);
            }
            releaseCache();
            System.gc();
            tryAdvanceState();
            break;
          }
          if (loadingDone && screenId == 2 && !quickLoad)
          {
            updateAnimations(29);
            // The reward lists are built once per visit, and only when the level has no override
            // entry, is already completed, or the build is a limited variant.
            if (!hasSelection && (lookupOverride(selectedWorld, stage) == -1 || levelCompleted[selectedWorld][stage] || buildVariant == 11 || buildVariant == 2))
            {
              setInputEnabled(false);
              hasSelection = true;
              int countA = countItems(3);
              int countB = countItems(1);
              int countC = countItems(2);
              // Each list holds count + 1 entries with slot 0 set to -1 before pickBestIndex fills
              // it; for example, a count of 3 gives a length of 4 and the index then starts at 1.
              if (countA > 0)
              {
                rewardListA = new int[countA + 1];
                rewardIndexA = 0;
                rewardListA[rewardIndexA] = -1;
                pickBestIndex(3, rewardListA);
              }
              if (countB > 0)
              {
                rewardListB = new int[countB + 1];
                rewardIndexB = 0;
                rewardListB[rewardIndexB] = -1;
                pickBestIndex(1, rewardListB);
              }
              if (countC > 0)
              {
                rewardListC = new int[countC + 1];
                rewardIndexC = 0;
                rewardListC[rewardIndexC] = -1;
                pickBestIndex(2, rewardListC);
              }
              rewardIndexA = rewardListA == null ? 0 : 1;
              rewardIndexB = rewardListB == null ? 0 : 1;
              rewardIndexC = rewardListC == null ? 0 : 1;
              overlayShown = false;
            }
            // Action 22 continues, action 12 first clears a chosen reward and otherwise reroutes
            // through loading 9 then 7 then 32, and action 30 does the same toward 33 only when
            // extras are unlocked.
            int action = getMenuAction(29);
            if (action == 22)
            {
              overlayShown = false;
              releaseCache();
              System.gc();
              tryAdvanceState();
            }
            else if (action == 12)
            {
              releaseCache();
              System.gc();
              if (hasSelection && selectedReward >= 0)
              {
                selectedReward = -1;
              }
              else
              {
                screenId = 9;
                nextMode = 4;
                dialogX = 7;
                dialogY = 32;
                transitionDir = 0;
                setScreen(4);
                skipLoadingSwap = true;
                returnToMenu = true;
                returnMode = 3;
              }
            }
            else if (action == 30)
            {
              releaseCache();
              System.gc();
              if (extrasUnlocked)
              {
                screenId = 9;
                nextMode = 4;
                dialogX = 7;
                dialogY = 33;
                transitionDir = 0;
                setScreen(4);
                skipLoadingSwap = true;
                returnToMenu = true;
              }
            }
            // Cell 41 is shown only after the reward lists have been built; cell 36 is always
            // hidden here.
            setCellFlag(29, 41, hasSelection);
            setCellFlag(29, 36, false);
            if (action == 13) {
              selectedReward = -1;
            }
            updateFade(true);
          }
        }
        if (phase == 2)
        {
          // After loading has been handed off to target 2, this paint goes to the back buffer
          // instead of the screen.
          if (!loadingActive && screenId == 2) {
            screenGraphics = backBuffer == null ? fallbackGraphics : backBuffer;
          }
          clipRect(screenGraphics, 0, 0, screenWidth, screenHeight, true);
          if (screenId == 0) {
            drawBackground(screenGraphics);
          }
          screenGraphics.setColor(-13859588);
          screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
          int offsetY;
          // Without the art, the bar graphic and cursor are drawn 80 pixels lower.
          if (showLoadingArt) {
            offsetY = 0;
          } else {
            offsetY = 80;
          }
          if (screenId != 3 && (!quickLoad || screenId != 8))
          {
            // Finished loads with a display show the full bar and a prompt that blinks as bit
            // 0x200 of the clock flips, every 512 ms; the prompt is hidden while a reward is
            // selected.
            if (loadingDone && (showLoadingArt || showLoadingBar) && screenId < 8 && screenId != 3 && screenId != 1 && screenId != 5 && screenId != 7)
            {
              cursorObj.draw();
              sprites[72].draw(screenGraphics, 0, 0, offsetY + 2, 0, 0, 0);
              drawCellBox(29, 0, 0, 0, -1, -1);
              if ((System.currentTimeMillis() & 0x200L) != 0L && selectedReward == -1) {
                drawText(getText(34), 7, 2, 0, 0);
              }
            }
            else
            {
              // The fill height is barHeight * progress / total, capped at barHeight; for example
              // a height of 120 with 17 of 34 steps gives 60, so the cursor sits 60 pixels below
              // the frame top and rises as progress grows.
              sprites[72].getFrameRect(0, 0, frameRect, 0);
              int barHeight = frameRect[3];
              int filled = 0;
              if (loadingTotal != 0) {
                filled = barHeight * loadingProgress / loadingTotal;
              }
              if (filled > barHeight) {
                filled = barHeight;
              }
              cursorObj.anchorX = 0;
              cursorObj.anchorY = frameRect[1] + (barHeight - filled) + offsetY;
              cursorObj.draw();
              sprites[72].draw(screenGraphics, 0, 0, offsetY + 2, 0, 0, 0);
              // The dot count comes from clock bits, with later tests overriding earlier ones: bit
              // 0x200 gives three dots, otherwise bit 0x100 gives two, otherwise one.
              String label = new StringBuffer().append(getText(32)).append(" .").toString();
              if ((System.currentTimeMillis() & 0x40L) != 0L) {
                label = new StringBuffer().append(getText(32)).append(" .").toString();
              }
              if ((System.currentTimeMillis() & 0x100L) != 0L) {
                label = new StringBuffer().append(getText(32)).append(" . .").toString();
              }
              if ((System.currentTimeMillis() & 0x200L) != 0L) {
                label = new StringBuffer().append(getText(32)).append(" . . .").toString();
              }
              if (showLoadingArt && !hasSelection) {
                // The label goes just above the screen centre with art, and 75 pixels lower when
                // only the bar is shown.
                drawFontString(4, 0, label, (screenWidth >> 1) - 35, (screenHeight >> 1) - 5 - 5, 20);
              } else {
                drawFontString(4, 0, label, (screenWidth >> 1) - 35, (screenHeight >> 1) - 10 + 75, 20);
              }
            }
          }
          else
          {
            drawBackground(screenGraphics);
          }
          // The tip text appears only while art is shown, no reward is selected and loading is
          // still running.
          if (showLoadingArt && !hasSelection && !loadingDone) {
            drawTextById(cursorPos, 7, 0, 0, 0);
          }
          if (screenId != 0 && screenId != 7) {
            drawMenu(29);
          }
        }
        return;
      }
    case 5:
      {
        if (phase == 0)
        {
          // Entering the title starts a slide-in from the right, because transitionDir is 1 and
          // transitionSign is 1.
          setSlots(-1, -1);
          transitionDir = 1;
          transitionTime = 0L;
          needsRedraw = true;
          transitionSign = 1;
          restoreLevelSprites(0);
          if (musicEnabled) {
            playMusic(0, 1);
          }
        }
        if (phase == 1)
        {
          // For the first ten title updates ever, the release coordinates are reset to -1.
          if (++introFrames <= 10)
          {
            releaseX = -1;
            releaseY = -1;
          }
          // Title input and blinking run only once the slide-in has finished.
          if (transitionDir == 0)
          {
            updateAnimations(0);
            if (pointerX < screenWidth - edgeMarginX && pointerX >= 0 || pointerY > edgeMarginY && pointerY < 240 - edgeMarginY) {
              nextScreen = 11;
            }
            int key = findFreeSlot();
            // Cell (2, 17) of menu 0 flips between 1 and 0 every 512 ms.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
              setCellValue(0, 2, 17, 1);
            } else {
              setCellValue(0, 2, 17, 0);
            }
            // Confirm keys with no dialog open leave for the bonus state 33 when gameType is 2 and
            // extras are unlocked, otherwise for the main menu 6; transitionType 4 and sign -1
            // start the slide out, and the state change itself is not made here.
            if ((key == 5 || key == 11) && !dialogOpen)
            {
              menuSelections[1] = 0;
              if (gameType == 2 && extrasUnlocked) {
                nextMode = 33;
              } else {
                nextMode = 6;
              }
              titleShown = false;
              transitionType = 4;
              transitionSign = -1;
              playSound(48);
            }
          }
          updateFade(true);
        }
        if (phase == 2)
        {
          // Static title art goes into the back buffer only when flagged; the menu layer is added
          // there only during a slide.
          if (needsRedraw)
          {
            needsRedraw = false;
            screenGraphics = backBuffer == null ? fallbackGraphics : backBuffer;
            clipRect(screenGraphics, 0, 0, screenWidth, screenHeight, true);
            drawMenuBackground(0, true);
            if (transitionDir != 0) {
              drawMenuLayer(0, false, 0, 0);
            }
            screenGraphics = screenGraphics2 == null ? fallbackGraphics : screenGraphics2;
          }
          // While sliding, offsetX moves from 240 * sign (or -240 * sign when leaving) toward 0 as
          // transitionTime approaches transitionDuration; types 2 and 3 skip the slide entirely.
          int offsetX = 0;
          if (transitionDir == 1 && transitionType != 2 && transitionType != 3)
          {
            offsetX = interpolate(transitionSign * 240, 0, (int) transitionTime, transitionDuration);
          }
          else if (transitionDir == -1 && transitionType != 2 && transitionType != 3)
          {
            offsetX = interpolate(transitionSign * -240, 0, (int) transitionTime, transitionDuration);
            fillScreen(-13859588);
          }
          else if (transitionState != -1 && transitionType != 2 && transitionType != 3)
          {
            // When idle but transitionState is not -1, the layer is held fully off screen at -240
            // * sign.
            offsetX = transitionSign * -240;
          }
          if (transitionDir != 0 && transitionType != 2 && transitionType != 3)
          {
            drawScrollingBackground(screenGraphics, offsetX, 0, 0, 4);
          }
          else
          {
            drawBackground(screenGraphics);
            drawMenuLayer(0, false, offsetX, 0);
          }
        }
        // Resetting these cells on exit keeps the blink and selection values from carrying over to
        // the next visit.
        if (phase == 3)
        {
          sprites[23] = null;
          releaseCache();
          setCellValue(0, 2, 17, 0);
          setCellValue(0, 4, 17, 0);
          setCellValue(0, 1, 11, 0);
        }
        if (phase == 4) {
          clearSoundChannels();
        }
        return;
      }
    case 6:
      runMainMenu(phase);
      return;
    case 7:
      {
        if (phase == 0)
        {
          restoreLevelSprites(5);
          pauseGame();
          setSlots(-1, -1);
          transitionDir = 1;
          transitionTime = 0L;
          needsRedraw = true;
          restartPending = false;
          quitPending = false;
          resetLevelPending = false;
          menuPending = false;
          dialogClosed = false;
          dialogOpen = false;
          restartConfirmed = false;
          // The limited variants 2 and 11 use value 50 for cells 13 and 14 of the pause menu; all
          // other builds use 56.
          if (buildVariant != 11 && buildVariant != 2)
          {
            setCellValue(5, 13, 16, 56);
            setCellValue(5, 14, 16, 56);
          }
          else
          {
            setCellValue(5, 13, 16, 50);
            setCellValue(5, 14, 16, 50);
          }
          // The info entry is shown only in full builds with hints on, and only when a tutorial
          // index or a level hint exists; a tutorial takes priority over a level hint when both
          // are present.
          boolean showInfo = buildVariant != 11 && buildVariant != 2 && (tutorialIndex >= 0 || levelHints[chapter][stage] != -1) && hintsEnabled;
          setCellFlag(5, 22, showInfo);
          infoAvailable = showInfo;
          if (showInfo)
          {
            if (tutorialIndex >= 0)
            {
              setCellValue(5, 22, 6, 41);
              setCellValue(5, 22, 7, 42);
            }
            else if (levelHints[chapter][stage] != -1)
            {
              setCellValue(5, 22, 6, 43);
              setCellValue(5, 22, 7, 44);
            }
          }
          // The resume entry is hidden when canResume reports false.
          if (!canResume()) {
            setCellFlag(5, 23, false);
          }
          clearSoundChannels();
          playSoundLoop(48, true);
        }
        if (phase == 3) {
          menuSelections[2] = 0;
        }
        if (phase == 1)
        {
          updateAnimations(5);
          // A change in the layout frame of cell 22 forces a full repaint of the pause screen.
          short frame = getLayoutValue(5, 22, 20);
          if (infoFrame != frame)
          {
            infoFrame = frame;
            needsRedraw = true;
          }
          // Dialog results are handled once per close: a pending flag acts only if the dialog was
          // accepted, and every pending flag is cleared afterward either way.
          if (dialogClosed)
          {
            dialogClosed = false;
            if (restartPending && dialogAccepted)
            {
              setupGameScreen(72);
              setScreen(13);
            }
            else if (quitPending && dialogAccepted)
            {
              // Quit goes through loading 9 and then 7, queuing dialog state 8 in full builds and
              // 30 in limited ones.
              screenId = 9;
              nextMode = 4;
              if (buildVariant != 2 && buildVariant != 11)
              {
                dialogX = 7;
                dialogY = 8;
              }
              else
              {
                dialogX = 7;
                dialogY = 30;
              }
              transitionDir = 0;
              stopGame();
              setScreen(4);
            }
            else if (menuPending && dialogAccepted)
            {
              // The return-to-menu path loads 9 and then 1 before queuing the main menu 6.
              screenId = 9;
              nextMode = 4;
              dialogX = 1;
              dialogY = 6;
              transitionDir = 0;
              stopGame();
              setScreen(4);
            }
            else if (resetLevelPending && dialogAccepted)
            {
              resetLevelPending = false;
              stopGame();
              saveSettings();
              selectedOption = -1;
            }
            else if (dialogDeclined || infoAvailable)
            {
              needsRedraw = true;
            }
            resetLevelPending = false;
            quitPending = false;
            restartPending = false;
            menuPending = false;
          }
          int action = getMenuAction(5);
          int key = findFreeSlot();
          if (action == 21)
          {
            if (tutorialIndex >= 0)
            {
              // The tutorial help dialog joins title text 404 + tutorialIndex with body text 416 +
              // tutorialIndex, separated by the format markers used in this text system.
              showMessage(new StringBuffer().append("\\3").append(getString(404 + tutorialIndex)).append("\\2\n\n")
                  .append(getString(416 + tutorialIndex)).toString(), 1, true, true);
              dialogOpen = true;
            }
            else if (levelHints[chapter][stage] != -1)
            {
              // The level hint dialog uses text 347 + the hint value as its title, followed by
              // text 440.
              showMessage(new StringBuffer().append("\\3").append(getString(347 + levelHints[chapter][stage]))
                  .append("\\2\n\n").append(getString(440)).toString(), 1, true, true);
              dialogOpen = true;
            }
          }
          else if (action == 23)
          {
            resumeFromPause = false;
            SoundPlayer.stop(0);
            setScreen(13);
            dialogClosed = false;
          }
          else if (action == 24)
          {
            playSound(48);
            showDialog(653, 0, true, false);
            dialogOpen = true;
            restartPending = true;
            restartConfirmed = true;
          }
          else if (action == 25)
          {
            // inGameOptions makes the options screen return to this pause menu and hides its
            // data-reset entry.
            setScreen(10);
            inGameOptions = true;
          }
          else if (action == 26)
          {
            playSound(48);
            showDialog(buildVariant != 2 && buildVariant != 11 ? 651 : 652, 0, true, false);
            dialogOpen = true;
            quitPending = true;
          }
          else if (action != 27 && key != 19)
          {
            if (action == 28)
            {
              playSound(48);
              showDialog(37, 1, true, false);
              dialogOpen = true;
              resetLevelPending = true;
            }
            else if (action == 17)
            {
              handleSoftKey();
            }
          }
          else
          {
            playSound(48);
            showMessage(getString(101), 1, true, false);
            dialogOpen = true;
            menuPending = true;
          }
        }
        if (phase == 2)
        {
          clipRect(screenGraphics, 0, 0, screenWidth, screenHeight, true);
          // A full repaint draws effect groups 6 and 14, the boxes and the menu into the back
          // buffer, then breaks out, so the per-frame menu draw below runs only on frames with no
          // repaint.
          if (needsRedraw)
          {
            needsRedraw = false;
            screenGraphics = backBuffer == null ? fallbackGraphics : backBuffer;
            clipRect(screenGraphics, 0, 0, screenWidth, screenHeight, true);
            Effect.drawGroup(6);
            if (buildVariant != 3)
            {
              Effect.drawGroup(14);
            }
            else
            {
              sprites[60].getFrameRect(1, 6, frameRect, 0);
              // In variant 3, group 14 is clipped to start below the bottom edge (top plus height)
              // of frame (1, 6) of sprites[60].
              int top = frameRect[1] + frameRect[3];
              clipRect(screenGraphics, 0, top, screenWidth, screenHeight, true);
              Effect.drawGroup(14);
              clipRect(screenGraphics, 0, 0, screenWidth, screenHeight, true);
            }
            drawCellBox(5, 0, 0, 0, -1, -1);
            drawCellBox(5, 19, 0, 0, -1, -1);
            drawMenu(5);
            drawOverlay();
            screenGraphics = screenGraphics2 == null ? fallbackGraphics : screenGraphics2;
            needsRedraw = false;
            drawBackground(screenGraphics);
            break;
          }
          drawMenu(5);
          drawOverlay();
        }
        return;
      }
    case 8:
      runSelectState(phase);
      return;
    case 10:
      {
        if (phase == 0)
        {
          transitionDir = 1;
          transitionTime = 0L;
          needsRedraw = true;
          transitionSign = 1;
          restoreLevelSprites(27);
          setSlots(0, -1);
          // Cell 5 appears only when options were opened from the main menu; cell 23 also needs
          // help to be enabled.
          setCellFlag(27, 5, !inGameOptions);
          if (!helpDisabled && !inGameOptions) {
            setCellFlag(27, 23, true);
          } else {
            setCellFlag(27, 23, false);
          }
          applySoundSettings(soundEnabled, musicEnabled);
          // The vibration cell shows value 2 when vibration is on and 1 when it is off.
          if (vibrationOn) {
            setCellValue(27, 22, 6, 2);
          } else {
            setCellValue(27, 22, 6, 1);
          }
          vibrationToggle = vibrationOn;
        }
        if (phase == 1)
        {
          if (transitionDir == 0)
          {
            // An accepted reset clears the save data, stores settings, shows dialog 53 for 300,
            // hides the reset entry and zeroes savedProgress; dataCleared later changes where the
            // back key leads.
            if (resetPending && dialogClosed)
            {
              dialogClosed = false;
              resetPending = false;
              if (dialogAccepted)
              {
                clearSaveData();
                saveSettings();
                showTimedDialog(53, 1, false, true, 300);
                dialogOpen = true;
                resetMenu(27);
                setCellFlag(27, 23, false);
                dataCleared = true;
                savedProgress = 0;
              }
              if (dialogDeclined) {
                updateAnimations(27);
              }
            }
            updateAnimations(27);
            int action = getMenuAction(27);
            if (action == 23)
            {
              nextMode = 21;
              transitionType = 4;
              transitionSign = -1;
            }
            else if (action == 24)
            {
              nextMode = 14;
              transitionType = 4;
              transitionSign = -1;
            }
            else if (action == 25)
            {
              applySoundSettings(!soundEnabled, musicEnabled);
            }
            else if (action == 26)
            {
              applySoundSettings(soundEnabled, !musicEnabled);
            }
            else if (action == 27)
            {
              // Both vibration flags end up equal after a toggle; switching it on also triggers a
              // 1000 vibration as feedback.
              vibrationOn = !vibrationToggle;
              vibrationToggle = !vibrationToggle;
              if (vibrationOn) {
                setCellValue(27, 22, 6, 2);
              } else {
                setCellValue(27, 22, 6, 1);
              }
              if (vibrationOn) {
                vibrate(1000);
              }
            }
            else if (action == 28)
            {
              dialogClosed = false;
              // The reset confirmation uses text 684, or 90 once extras are unlocked.
              int messageId = 684;
              if (extrasUnlocked) {
                messageId = 90;
              }
              showDialog(messageId, 0, true, false);
              dialogOpen = true;
              resetPending = true;
            }
            else if (action == 29)
            {
              nextMode = 11;
              transitionType = 4;
              transitionSign = -1;
            }
            int key = findFreeSlot();
            // Back always saves settings; after a data reset from the main menu it reloads through
            // loading 12 and then 1 into the main menu, otherwise it slides back to the pause menu
            // 7 or the main menu 6.
            if (key == 19)
            {
              playSound(49);
              saveSettings();
              if (dataCleared && !inGameOptions)
              {
                screenId = 12;
                nextMode = 4;
                dialogX = 1;
                dialogY = 6;
                transitionType = 1;
                transitionSign = -1;
              }
              else
              {
                if (inGameOptions) {
                  nextMode = 7;
                } else {
                  nextMode = 6;
                }
                transitionType = 4;
                transitionSign = -1;
              }
            }
          }
          updateFade(true);
        }
        if (phase == 2)
        {
          if (needsRedraw)
          {
            needsRedraw = false;
            screenGraphics = backBuffer == null ? fallbackGraphics : backBuffer;
            clipRect(screenGraphics, 0, 0, screenWidth, screenHeight, true);
            drawMenuScreen(27, true);
            if (transitionDir != 0) {
              drawMenuScreen(27, false);
            }
            screenGraphics = screenGraphics2 == null ? fallbackGraphics : screenGraphics2;
          }
          int offset = transitionOffset();
          if (transitionDir == 0)
          {
            drawBackground(screenGraphics);
            drawMenuTitle(27, 3, false, 2, 3);
            drawMenuButtons(27, false, offset, 0);
          }
          else
          {
            drawScrollingBackground(screenGraphics, offset, 0, 0, 4);
          }
        }
        if (phase == 4) {
          clearSoundChannels();
        }
        return;
      }
    case 13:
      {
        if (phase == 0)
        {
          gameStarted = false;
          scrollQueued = false;
          scrollLocked = false;
          gamePaused = false;
          // Game phases from 3 up to 19 set slot 2; the same range decides below whether the pause
          // menu can open.
          if (gamePhase < 20 && gamePhase >= 3) {
            setSlots(-1, 2);
          }
          screenId = -1;
          // Continuing a session uses setup 43; a fresh start uses 42.
          if (continueCount > 0) {
            setupGameScreen(43);
          } else {
            setupGameScreen(42);
          }
          transitionDir = 1;
          transitionTime = 0L;
          resumeFromPause = false;
          gameTimer = 0;
          if (sessionMode == 7) {
            needsRedraw = true;
          }
          // A dialog accepted just before an interruption (phase 4) is replayed here as an
          // accepted, closed dialog, then the marker is cleared.
          if (dialogInterrupted)
          {
            dialogAccepted = true;
            dialogClosed = true;
          }
          dialogInterrupted = false;
        }
        if (phase == 3)
        {
          scrollQueued = false;
          scrollLocked = false;
          GloftBUB3.canvas.sizeChanged(240, 400);
        }
        if (phase == 1)
        {
          // Any exception thrown during a game update is caught and dropped, so that frame simply
          // ends early.
          try
          {
            updateShooter();
            findFreeSlot();
            updateBubbles();
            updateScore();
            Effect.animateAll();
            if (gamePhase == 18)
            {
              // The intro scroll grows by 100 * frameDelta / 1000 per update, so 40 at an offset
              // of 50 gives 54; the layer positions take that value, while the effects and
              // introOffset use it capped at introScrollMax.
              int offset = introOffset + 100 * frameDelta / 1000;
              layerCY = layerCBaseY + offset;
              layerAY = layerABaseY + offset;
              layerBY = layerBBaseY + offset;
              introScroll = offset;
              if (offset > introScrollMax) {
                offset = introScrollMax;
              }
              Effect.moveTo(introBackAnim, 0, offset - introScrollMax);
              Effect.moveTo(introFrontAnim, 0, offset - introScrollMax);
              introOffset = offset;
              if (overlayAnim != null) {
                Effect.moveTo(overlayAnim, 0, offset - introScrollMax);
              }
              screenGraphics = backBuffer == null ? fallbackGraphics : backBuffer;
              Effect.drawGroup(6);
              Effect.drawGroup(14);
              Effect.drawGroup(5);
              screenGraphics = screenGraphics2 == null ? fallbackGraphics : screenGraphics2;
            }
            int key = findFreeSlot();
            // Key 19, or alwaysRedraw when not resuming, opens the pause menu during phases 3 to
            // 19.
            if (gamePhase < 20 && gamePhase >= 3 && (key == 19 || alwaysRedraw && !resumeFromPause)) {
              openPauseMenu();
            }
          }
          catch (Exception e) {}
        }
        if (phase == 2)
        {
          clipRect(screenGraphics, 0, 0, screenWidth, screenHeight, true);
          drawGame(false, false, 0);
        }
        // On an interruption an accepted open dialog is remembered for the next entry; resumeMode
        // 2 goes to the pause menu, any other value re-enters the game state.
        if (phase == 4)
        {
          if (dialogOpen && dialogAccepted)
          {
            dialogAccepted = false;
            confirmPending = false;
            dialogInterrupted = true;
            transitionType = 0;
          }
          if (resumeMode == 2)
          {
            resumeFromPause = true;
            menuSelections[2] = 0;
            setScreen(7);
            break;
          }
          resumeFromPause = false;
          SoundPlayer.stop(0);
          setScreen(13);
          dialogClosed = false;
        }
        return;
      }
    case 14:
      runAboutState(phase);
      return;
    case 15:
      runExtrasState(phase);
      return;
    case 21:
      {
        if (phase == 0)
        {
          transitionDir = 1;
          transitionTime = 0L;
          needsRedraw = true;
          transitionSign = 1;
          restoreLevelSprites(26);
          setSlots(0, -1);
          // There are 36 help pages, or 35 when extras are locked; the counter drawn below shows
          // helpPage + 1, for example "1/36".
          helpPageCount = 36;
          if (!extrasUnlocked) {
            helpPageCount--;
          }
          showHelpPage(helpPage);
        }
        if (phase == 1)
        {
          if (transitionDir == 0)
          {
            int action = getMenuAction(26);
            if (action == 0)
            {
              // Next and previous pass the page through wrap with bounds 0 and helpPageCount - 1,
              // then reset the frame of cells 8 and 9.
              showHelpPage(helpPage = wrap(++helpPage, 0, helpPageCount - 1));
              setCellValue(26, 8, 20, 0);
              setCellValue(26, 9, 20, 0);
            }
            else if (action == 1)
            {
              showHelpPage(helpPage = wrap(--helpPage, 0, helpPageCount - 1));
              setCellValue(26, 8, 20, 0);
              setCellValue(26, 9, 20, 0);
            }
            int key = findFreeSlot();
            if (key == 19)
            {
              // Back from help returns to the options state 10.
              nextMode = 10;
              transitionType = 4;
              transitionSign = -1;
              playSound(49);
            }
            updateAnimations(26);
          }
          updateFade(true);
        }
        if (phase == 2)
        {
          if (needsRedraw)
          {
            needsRedraw = false;
            screenGraphics = backBuffer == null ? fallbackGraphics : backBuffer;
            clipRect(screenGraphics, 0, 0, screenWidth, screenHeight, true);
            drawMenuScreen(26, true);
            if (transitionDir != 0) {
              drawMenuScreen(26, false);
            }
            screenGraphics = screenGraphics2 == null ? fallbackGraphics : screenGraphics2;
          }
          int offset = transitionOffset();
          if (transitionDir == 0)
          {
            drawBackground(screenGraphics);
            drawMenuTitle(26, 3, false, 2, 3);
            drawMenuButtons(26, false, offset, 0);
            drawText(new StringBuffer().append("").append(helpPage + 1).append("/").append(helpPageCount).toString(), 26, 7, 0, 0);
          }
          else
          {
            drawScrollingBackground(screenGraphics, offset, 0, 0, 4);
          }
        }
        if (phase == 4) {
          clearSoundChannels();
        }
        return;
      }
    case 23:
      {
        if (phase == 0)
        {
          transitionDir = 1;
          transitionTime = 0L;
          needsRedraw = true;
          transitionSign = 1;
          restoreLevelSprites(13);
          setSlots(0, -1);
          selectedIndex = getLastSelection();
          backgroundDirty = true;
        }
        if (phase == 1)
        {
          if (transitionDir == 0)
          {
            updateAnimations(13);
            int action = getMenuAction(13);
            // Actions 23 to 26 slide to states 24, 25, 26 and 28; back slides to 15.
            if (action == 23)
            {
              nextMode = 24;
              transitionType = 4;
              transitionSign = -1;
            }
            else if (action == 24)
            {
              nextMode = 25;
              transitionType = 4;
              transitionSign = -1;
            }
            else if (action == 25)
            {
              nextMode = 26;
              transitionType = 4;
              transitionSign = -1;
            }
            else if (action == 26)
            {
              nextMode = 28;
              transitionType = 4;
              transitionSign = -1;
            }
            int key = findFreeSlot();
            if (key == 19)
            {
              nextMode = 15;
              transitionType = 4;
              transitionSign = -1;
              playSound(49);
            }
          }
          updateFade(true);
        }
        if (phase == 2)
        {
          if (needsRedraw)
          {
            needsRedraw = false;
            // The back buffer is filled once per entry, because only phase 0 sets backgroundDirty.
            if (backgroundDirty)
            {
              screenGraphics = backBuffer == null ? fallbackGraphics : backBuffer;
              clipRect(screenGraphics, 0, 0, screenWidth, screenHeight, true);
              drawMenuScreen(13, true);
              drawMenuTitle(13, 1, true, 0, 0);
              if (transitionDir != 0) {
                drawMenuLayer(13, false, 0, 0);
              }
              screenGraphics = screenGraphics2 == null ? fallbackGraphics : screenGraphics2;
            }
            backgroundDirty = false;
          }
          int offset = transitionOffset();
          if (transitionDir == 0)
          {
            drawBackground(screenGraphics);
            drawMenuButtons(13, false, offset, 0);
            break;
          }
          drawScrollingBackground(screenGraphics, offset, 0, 0, 4);
        }
        return;
      }
    case 24:
      runGalleryState(phase);
      return;
    case 25:
      runTrophyState(phase);
      return;
    case 26:
      runRecordsState(phase);
      return;
    case 28:
      runStatsState(phase);
      return;
    case 29:
      {
        if (phase == 0)
        {
          transitionDir = 1;
          transitionTime = 0L;
          needsRedraw = true;
          transitionSign = 1;
          restoreLevelSprites(21);
          setSlots(-1, -1);
          tutorialTime = 0;
          tutorialStep = 0;
          // Cell 0 of layout 21 supplies the sprite index, position and frame for the tracked
          // title animation.
          short spriteId = getLayoutValue(21, 0, 5);
          short animX = getLayoutValue(21, 0, 2);
          short animY = getLayoutValue(21, 0, 3);
          short animFrame = getLayoutValue(21, 0, 7);
          titleAnim = Effect.spawnTracked(sprites[spriteId], 0, animX, animY, animFrame, 300, 20, 1);
          overlayAnim = Effect.spawn(sprites[87], 0, 0, 0, 1, 200, 20, 1);
          tutorialRemaining = 4;
          backgroundDirty = true;
        }
        if (phase == 3)
        {
          Effect.remove(overlayAnim);
          Effect.clearGroup(1);
          Effect.clearGroup(10);
        }
        if (phase == 1)
        {
          if (transitionDir == 0)
          {
            tutorialTime += frameDelta;
            // The step 1 and step 2 checks come before the timer check, so the move from step 0 to
            // 1 and the move from 1 to 2 never happen in the same update.
            if (tutorialStep == 1 && isAnimationDone(1))
            {
              tutorialStep = 2;
              Effect.play(titleAnim, 6, 30);
              Effect.setGroup(titleAnim, 1);
            }
            if (tutorialStep == 2 && isAnimationDone(1))
            {
              tutorialStep = 3;
              setCellFlag(21, 1, true);
              playSound(23);
            }
            // After 3000 of tutorial time the sequence starts: animation 4 plays in group 1, a
            // sprites[30] effect spawns and the overlay moves to 0, 0.
            if (tutorialTime > 3000 && tutorialStep == 0)
            {
              tutorialStep = 1;
              Effect.play(titleAnim, 4, 30);
              Effect.setGroup(titleAnim, 1);
              Effect.spawn(sprites[30], 0, screenWidth >> 2, 304, 0, 1100, 10, 1);
              Effect.moveTo(overlayAnim, 0, 0);
            }
            Effect.updateAll();
            updateAnimations(21);
            int action = getMenuAction(21);
            if (action == 23)
            {
              // Each confirm uses up one page; the fourth press leaves through loading 12 and then
              // 7, into state 24.
              if (--tutorialRemaining <= 0)
              {
                setCellFlag(21, 1, false);
                screenId = 12;
                nextMode = 4;
                dialogX = 7;
                dialogY = 24;
                transitionType = 1;
                transitionSign = 1;
              }
              playSound(48);
            }
          }
          updateFade(true);
        }
        if (phase == 2)
        {
          if (needsRedraw)
          {
            needsRedraw = false;
            if (backgroundDirty)
            {
              screenGraphics = backBuffer == null ? fallbackGraphics : backBuffer;
              fillScreen(-13859588);
              clipRect(screenGraphics, 0, 0, screenWidth, screenHeight, true);
              Effect.drawGroup(6);
              Effect.drawGroup(11);
              drawMenuButtons(21, false, 0, 0);
              screenGraphics = screenGraphics2 == null ? fallbackGraphics : screenGraphics2;
            }
            backgroundDirty = false;
          }
          int offset = transitionOffset();
          if (transitionDir == 0)
          {
            if (needsRedraw)
            {
              needsRedraw = false;
              screenGraphics = backBuffer == null ? fallbackGraphics : backBuffer;
              clipRect(screenGraphics, 0, 0, screenWidth, screenHeight, true);
              Effect.drawGroup(6);
              Effect.drawGroup(11);
              screenGraphics = screenGraphics2 == null ? fallbackGraphics : screenGraphics2;
            }
            drawBackground(screenGraphics);
            Effect.drawGroup(1);
            if (tutorialStep == 3 && tutorialRemaining > 0)
            {
              // The layout row is 6 - tutorialRemaining, so 4 left gives row 2 and 1 left gives
              // row 5; with a screen height of 240 and a text height of 40, centerY is 80, the box
              // is 110 high starting at y 25, and the button cell moves to y 145.
              short textId = getLayoutValue(21, 6 - tutorialRemaining, 16);
              wrappedText = sprites[4].wrapText(getString(textId), Tickable.DIALOG_WIDTH - 40 + 15);
              sprites[4].measureText(wrappedText, null);
              int textHeight = SpriteSheet.lastTextHeight;
              int centerY = screenHeight / 3;
              int boxHeight = textHeight + 60 + 40;
              drawBox(Tickable.DIALOG_X, centerY - (boxHeight >> 1) + 15, Tickable.DIALOG_WIDTH, boxHeight - 30);
              sprites[4].drawText(screenGraphics, wrappedText, screenWidth >> 1, centerY - 10 + 10, 3, 0, wrappedText.length());
              setCellValue(21, 1, 3, centerY + (textHeight >> 1) + 45);
            }
            drawMenuButtons(21, false, offset, 10);
            break;
          }
          drawScrollingBackground(screenGraphics, offset, 0, 0, 4);
        }
        return;
      }
    case 30:
      {
        if (phase == 0)
        {
          transitionDir = 1;
          transitionTime = 0L;
          needsRedraw = true;
          transitionSign = 1;
          // Music restarts on entry only when nothing is playing and sessionMode is 4.
          if (!SoundPlayer.isPlaying(0) && sessionMode == 4) {
            playMusic(0, 1);
          }
          restoreLevelSprites(28);
          setSlots(0, -1);
        }
        if (phase == 1)
        {
          if (transitionDir == 0)
          {
            updateAnimations(28);
            int action = getMenuAction(28);
            // Both entries load chapter 11, with stage 0 or 1, through loading target 11 then 2,
            // queuing the game state 13 and a random tip text.
            if (action == 23 || action == 24)
            {
              chapter = 11;
              stage = action == 23 ? 0 : 1;
              transitionType = 1;
              screenId = 11;
              nextMode = 4;
              dialogX = 2;
              dialogY = 13;
              cursorPos = randomInRange(384, 399);
            }
            int key = findFreeSlot();
            if (key == 19)
            {
              nextMode = 15;
              transitionType = 4;
              transitionSign = -1;
              playSound(49);
            }
          }
          updateFade(true);
        }
        if (phase == 2)
        {
          if (needsRedraw)
          {
            needsRedraw = false;
            screenGraphics = backBuffer == null ? fallbackGraphics : backBuffer;
            clipRect(screenGraphics, 0, 0, screenWidth, screenHeight, true);
            drawMenuScreen(28, true);
            if (transitionDir != 0) {
              drawMenuScreen(28, false);
            }
            screenGraphics = screenGraphics2 == null ? fallbackGraphics : screenGraphics2;
          }
          int offset = transitionOffset();
          if (transitionDir == 0)
          {
            drawBackground(screenGraphics);
            drawMenuTitle(28, 3, false, 2, 3);
            drawMenuButtons(28, false, offset, 0);
          }
          else
          {
            drawScrollingBackground(screenGraphics, offset, 0, 0, 4);
          }
        }
        // After an interruption, channels are cleared and the menu music is started again.
        if (phase == 4)
        {
          clearSoundChannels();
          playMusic(0, 1);
        }
        return;
      }
    case 31:
      runShopState(phase);
      return;
    case 32:
      runUnlockState(phase);
      return;
    case 33:
      runBonusState(phase);
      return;
    case 34:
      {
        if (phase == 0)
        {
          startWaiting();
          setSlots(-1, -1);
          // The wait screen shows text 32 and hands over to the main menu once WaitScreen reports
          // done.
          WaitScreen.show(getText(32), 0);
        }
        if (phase == 3)
        {
          stopWaiting();
          waitActive = false;
        }
        if (phase == 1)
        {
          findFreeSlot();
          if (WaitScreen.isDone(0)) {
            setScreen(6);
          }
        }
        if (phase == 2) {
          WaitScreen.paint(screenGraphics);
        }
        if (phase == 4) {
          WaitScreen.close(false);
        }
        if (phase == 5) {
          WaitScreen.close(false);
        }
        return;
      }
    default:
      {
        new StringBuffer().append("State [").append(currentState).append("] is undefined.").toString();
        break;
      }
    }
  }

  /** Returns the index of the five-value record whose second value is key, searching from start; -1 if none. */
  private static int findSlot(int[] records, int key, int start)
  {
    // start must be the first value of a record; the result is that record's start index, not its
    // number, so a match in the third record when searching from 0 returns 10.
    for (int i = start; i < records.length; i += 5) {
      if (key == records[i + 1]) {
        return i;
      }
    }
    return -1;
  }

  /** Number of loading steps needed for a loading target. */
  private static int stateSlotCount(int target)
  {
    // Targets not listed, including 4, need 0 steps, which adds nothing to the progress total.
    switch (target)
    {
    case 0:
      return 19;
    case 1:
      return 4;
    case 2:
      return 26;
    case 3:
      return 4;
    case 5:
      return 4;
    case 6:
      return 6;
    case 7:
      return 8;
    case 8:
      return 3;
    case 9:
      return 4;
    case 10:
      return 2;
    case 11:
      return 2;
    case 12:
      return 2;
    default:
      return 0;
    }
  }

  /**
   * Returns false and changes nothing until the active load is done; chainedLoading is set before
   * setScreen so that a following loading state keeps the bar, and nextMode is used by setScreen
   * before the queued dialogY replaces it.
   */
  private static boolean tryAdvanceState()
  {
    if (loadingActive && loadingDone)
    {
      if (nextMode == 4) {
        chainedLoading = true;
      }
      setScreen(nextMode);
      loadingActive = false;
      nextMode = dialogY;
      dialogY = -1;
      return true;
    }
    return false;
  }
}
