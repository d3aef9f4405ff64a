/*
 * Runs a shop screen in which items from shop slots are bought against a balance held in
 * bonusType. The screen's panels are drawn by switching cells of tile group 2 (result and error
 * panels) and tile group 20 (the screen itself and the coin label) on and off. handleScreenEvent2
 * is the per-screen callback: entry resets every static that the input pass reads, input drives a
 * state machine keyed on phase2 plus a cursor that walks positions 1, 3, 5 and 7 across two pages
 * scrolled 500 units apart, and paint draws whichever panel is active. All state is static and
 * shared with the class's other members. showCoinLabel and hideCoinLabel run on every paint, so
 * busy3 ends up following bonusRoundWon.
 */
import javax.microedition.lcdui.Graphics;

// This file is one section of the GameScreen class; the other sections hold the rest of its members.
// This section covers item handling, purchases, coin labels, and the per-screen event handler.
public final class GameScreen extends BaseCanvas {
   private static int layoutX;
   private static int layoutY;
   private static int layoutWidth;
   private static int layoutHeight;
   /**
    * In coin-label mode this moves by ten times elapsedMillis per input frame while a left or
    * right key is held, and is reset to 0 whenever that mode is entered or left.
    */
   private static int cursorMode;
   private static boolean paused = false;
   private static boolean soundOn3 = true;
   private static int menuIndex = 0;
   private static String[] labels;
   private static int animFrameC;
   private static int animFrameD;
   private static int animTick;
   private static int cursorX;
   private static boolean overlayVisible;
   private static int messageCount;
   private static boolean waitingInput;
   private static byte[] recordBuffer;
   private static byte[] recordBackup;
   private static boolean active;
   private static int saveSlot;
   private static int achievementIndex;
   private static int transitionType;
   private static boolean busy2;
   private static boolean advancePending;
   /**
    * Target for the one-off full overlay redraw in paint; it is installed with
    * BaseCanvas.setGraphics only for the length of that redraw.
    */
   private static Graphics graphics;
   private static byte[] tileData;
   private static byte[] mapData;
   private static int[] rowOffsets;
   private static byte[] layerData;
   static boolean needsRedraw;
   public static int textOffset;
   public static int hintOffset;
   private static int frameCounter;
   private static int frameDelay;
   private static int[] fadeColors;
   private static byte[] keyMap;
   private static int coinLabelWidth;
   private static byte[] keyBuffer;
   private static int coinLabelX;
   private static int slotCount;
   private static int highlightRow;
   private static int purchaseState;
   private static int purchaseStep;
   public static int tileCount;
   private static int menuRow;
   private static int storeRow;
   private static int confirmTimer;
   private static int finishTimer;
   private static int pendingTimer;
   private static int pollCounter;
   public static int itemCount;
   private static short[][][] spriteTable;
   /**
    * Text of the coin label, built from the first shop slot's content id without a trailing
    * period; bonusRoundLost stops it from being rebuilt on every paint.
    */
   private static String coinLabel;
   /**
    * Entry 8 holds the balance text and is rewritten from bonusType at the end of each input pass
    * and after a store reset.
    */
   private static String[] coinLabels;
   private static int[] iapPrices;
   private static int[] buttonStates;
   private static int[] stockLevels;
   /**
    * Spendable balance that shop prices are compared against and taken from.
    */
   private static int bonusType;
   private static boolean flagO;
   private static boolean flagP;
   private static boolean flagT;
   private static boolean flagU;
   private static boolean flagV;
   private static boolean resumePending;
   /**
    * Per-item counts indexed through mapItemToIndex; a purchase is refused once an entry reaches
    * 99.
    */
   static short[] unlockCounts;
   private static boolean animRunning;
   public static int scoreValue;
   public static int levelIndex;
   private static boolean bossIntro;
   private static boolean bossOutro;
   /**
    * Counters bumped by type-4 shop items: item 455 increments entry 2, and items 456 and 457
    * increment entry 1.
    */
   private static int[] stepCounters;
   private static boolean levelLoaded;
   private static boolean autoAdvance;
   private static int cursorDepth;
   /**
    * Used by navigation as a count: with 1 the rows are highlighted and forward moves make no
    * sound, with 2 the cursor cannot pass position 3, and with 3 or 4 the rows are shifted with
    * the scroll.
    */
   private static int coinCount2;
   /**
    * -1 means nothing has focus and the main key handling runs; any other value makes key 19 only
    * clear the focus.
    */
   private static int focusIndex3;
   /**
    * Cursor slot on the current page: 1 and 3 lie on the first page, 5 and 7 on the second, and -2
    * means the cursor sits on a scroll arrow.
    */
   private static int cursorPos2;
   private static boolean adShowing;
   /**
    * Animated scroll position that chases scrollTarget by elapsedMillis per input frame; the
    * arrows stay hidden until the two are equal.
    */
   private static int leaderboardRank;
   /**
    * Scroll destination, moved in steps of 500; 0 is the first page and 500 the second.
    */
   private static int scrollTarget;
   /**
    * True while the coin-label panel is up; navigation, selection and confirmation check it before
    * acting.
    */
   private static boolean busy3;
   /**
    * Set while a result or error panel from handleItemUse or showErrorDialog covers the screen;
    * the input pass then hides both arrows and returns early.
    */
   private static boolean achievementUnlocked;
   private static boolean achievementShown;
   /**
    * Running total of everything spent in the shop; each successful purchase adds its price.
    */
   private static int bestTime2;
   private static boolean[] cellOpen;
   private static boolean[] flagsM;
   /**
    * Maps a shop slot index to a row of sprite table 65, from which price, item id, item type and
    * frame coordinates are read.
    */
   private static int[] shopSlots;
   private static boolean arrowsIdle;
   /**
    * Mode selector checked throughout: 9, 1 and 12 make the back and confirm keys do nothing, 11
    * and 3 turn back into a store reset, 10 and 6 allow selecting a slot, and 2 and 8 send paint
    * to checkPendingPurchase.
    */
   private static int adCooldown;
   /**
    * Holds the digits typed in phase 2, at most five, which are parsed and checked with
    * BaseCanvas.hasItem on confirm.
    */
   private static String adUrl;
   /**
    * Its absolute value is added to 631 to pick the message slot drawn in modes 11 and 3.
    */
   private static int adDuration;
   /**
    * Cursor slot halved when a slot is picked with an even position; -1 means nothing is picked.
    */
   private static int rewardGold;
   /**
    * Input state: 0 browsing, 1 after picking an even slot, 2 typing digits into adUrl, 3 choosing
    * between two options with rewardItemId, 4 coin-label mode.
    */
   private static int phase2;
   /**
    * Option chosen in phase 3, either 0 or 1; the tile at row 53 or row 55 is lit to show which
    * one.
    */
   private static int rewardItemId;
   private static boolean confirmQuit;
   private static boolean coinWarning;
   private static boolean bonusRoundActive;
   private static boolean bonusRoundEnded;
   /**
    * True while coin-label mode is on; it is entered with key 16 and left with key 18 or 11.
    */
   private static boolean bonusRoundWon;
   /**
    * Guards the one-time build of coinLabel; it is cleared only when the screen is left.
    */
   private static boolean bonusRoundLost;
   /**
    * Set once finishPurchase has saved, so that leaving the screen skips a second save.
    */
   private boolean isInitialized = false;
   private static boolean hasHelp;
   private static boolean assetsLoaded;
   /**
    * Time stamp used to debounce: confirming the first option is ignored within 1000 ms of it, and
    * key 17 works only more than 1000 ms after it.
    */
   private static long lastSaveTime;
   private static Session session;
   private static int direction;
   public static Animation[] sprites;
   /**
    * Input is processed only while this is 0; entering the screen sets it to 1.
    */
   private static int phase3;
   private static long delayTicks;
   private static int direction2;
   /**
    * Requests a full overlay redraw on the next paint; it is set on entry and by event 4 and
    * cleared once the redraw is done.
    */
   private static boolean needsRedraw2;

   // Buys the item in the given shop slot if the balance covers its price.
   private static final void handleItemUse(int slot) {
      // All four values come from the same row of sprite table 65, chosen through shopSlots,
      // reading columns 6, 9 and 5.
      short itemId = getSpriteCoord(65, 0 + shopSlots[slot], 6);
      short itemType = getSpriteCoord(65, 0 + shopSlots[slot], 9);
      short price = getSpriteCoord(65, 0 + shopSlots[slot], 5);
      // A price of 0 or less never buys anything. For example, with bonusType 300 and a price of
      // 120 the purchase goes ahead, while a price of 400 falls through to the active or error
      // branch.
      if(price > 0 && price <= bonusType) {
         if(isPlayableCode(itemType)) {
            int index = mapItemToIndex(itemId);
            // At 99 the error panel is shown and the method returns before the price is taken, so
            // the player is not charged.
            if(unlockCounts[index] >= 99) {
               showErrorDialog(623);
               return;
            }

            incrementUnlock(index);
         } else if(itemType == 4) {
            short stepItem = itemId;
            int counter = -1;
            switch(stepItem) {
            case 455:
               counter = 2;
               break;
            case 456:
            case 457:
               counter = 1;
               break;
            default:
               break;
            }

            // For item 455 counter is 2, and for 456 or 457 it is 1.
            ++stepCounters[counter];
         } else if(itemType == 5) {
            applyItemEffect(itemId);
         }

         // The price is taken only after the item has been granted. With bonusType 300 and price
         // 120, bonusType becomes 180 and bestTime2 grows by 120.
         bonusType -= price;
         bestTime2 += price;
         // The slot row is read again here to place the bought item's icon and frame coordinates
         // into rows 4 and 5 of the result panel.
         int slotId = shopSlots[slot];
         short iconId = getSpriteCoord(65, slotId, 6);
         short frameX = getSpriteCoord(65, slotId, 10);
         short frameY = getSpriteCoord(65, slotId, 11);
         // Rows 0 to 6 of group 2 form the result panel that resetLayout later clears; slots,
         // buttons and markers are hidden so that input cannot reach the shop behind it.
         setTile(2, 0, 11, 1);
         setFlag10(2, 1, true);
         setTile(2, 2, 16, 534);
         setTile(2, 2, 17, 1);
         setTile(2, 3, 17, 0);
         setTile(2, 4, 16, iconId);
         setTile(2, 4, 17, 1);
         setTile(2, 5, 5, frameX);
         setTile(2, 5, 6, frameY);
         setFlag10(2, 5, true);
         setCellVisible(2, 6, true);
         setTile(2, 6, 2, getSpriteCoord(8, 1, 2));
         setTile(2, 6, 3, getSpriteCoord(8, 1, 3));
         setSlotsVisible(false);
         setButtonsVisible(false);
         setTile(19, 5, 25, 0);
         setMarkers(-1, -1);
         achievementUnlocked = true;
         adShowing = false;
         focusIndex3 = -1;
         playSound(50, 1, false, false);
         // The save comes after the balance change, so the stored balance already includes this
         // purchase.
         saveGame();
         achievementShown = true;
         checkAchievements();
      } else if(active) {
         setTile(2, 7, 11, 1);
         setFlag10(2, 8, true);
         setTile(2, 9, 17, 1);
         setTile(2, 10, 2, getSpriteCoord(8, 1, 2));
         setTile(2, 10, 3, getSpriteCoord(8, 1, 3));
         setTile(2, 11, 2, getSpriteCoord(7, 0, 2));
         setTile(2, 11, 3, getSpriteCoord(7, 0, 3));
         setCellVisible(2, 10, true);
         setCellVisible(2, 11, true);
         setSlotsVisible(false);
         setButtonsVisible(false);
         setMarkers(-1, -1);
         achievementUnlocked = true;
         playSound(45, 1, false, false);
         adShowing = true;
      } else {
         // When the item cannot be paid for and active is false, only the plain message panel with
         // text 654 is shown.
         showErrorDialog(654);
      }

   }

   /**
    * Undoes the panel that handleItemUse or showErrorDialog built in rows 0 to 6 of group 2, turns
    * the shop slots back on, and puts markers back to (0, -1), the same state that screen entry
    * sets.
    */
   private static void resetLayout() {
      setTile(2, 0, 11, 0);
      setFlag10(2, 1, false);
      setTile(2, 2, 17, 0);
      setTile(2, 3, 17, 0);
      setTile(2, 4, 17, 0);
      setFlag10(2, 5, false);
      setCellVisible(2, 6, false);
      achievementUnlocked = false;
      setSlotsVisible(true);
      setTile(19, 5, 25, 1);
      setMarkers(0, -1);
   }

   /**
    * Shows a message panel that reuses rows 0 to 6 of the result panel, but with messageId in row
    * 3 and the item rows 2 and 4 switched off; it sets achievementUnlocked like a purchase does,
    * so resetLayout is what closes it.
    */
   private static void showErrorDialog(int messageId) {
      setTile(2, 0, 11, 1);
      setFlag10(2, 1, true);
      setTile(2, 2, 17, 0);
      setTile(2, 3, 16, messageId);
      setTile(2, 3, 17, 1);
      setTile(2, 4, 17, 0);
      setFlag10(2, 5, false);
      setCellVisible(2, 6, true);
      setTile(2, 6, 2, getSpriteCoord(8, 1, 2));
      setTile(2, 6, 3, getSpriteCoord(8, 1, 3));
      setSlotsVisible(false);
      setButtonsVisible(false);
      setMarkers(-1, -1);
      achievementUnlocked = true;
      playSound(45, 1, false, false);
   }

   /**
    * Closes the rows 7 to 11 panel opened by the unaffordable branch of handleItemUse. It does not
    * restore the slots or markers; those belong to resetLayout.
    */
   private static void clearDialogState() {
      setTile(2, 7, 11, 0);
      setFlag10(2, 8, false);
      setTile(2, 9, 17, 0);
      setCellVisible(2, 10, false);
      setCellVisible(2, 11, false);
      achievementUnlocked = false;
   }

   /**
    * Converts the nine listed shop item ids into the indices 0 to 8 of unlockCounts; every other
    * id gives -1.
    */
   private static int mapItemToIndex(int itemId) {
      int index = -1;
      switch(itemId) {
      case 445:
         index = 2;
         break;
      case 446:
         index = 1;
         break;
      case 447:
         index = 0;
         break;
      case 449:
         index = 4;
         break;
      case 450:
         index = 3;
         break;
      case 466:
         index = 5;
         break;
      case 467:
         index = 8;
         break;
      case 468:
         index = 7;
         break;
      case 469:
         index = 6;
         break;
      default:
         break;
      }

      return index;
   }

   /**
    * No cap is checked here; handleItemUse checks the 99 limit before calling this.
    */
   private static final void incrementUnlock(int index) {
      ++unlockCounts[index];
   }

   /**
    * Returns false for buttons 459 to 463 when their matching flag is set (459 with flagsM[2], 460
    * with flagsM[3], 461 with flagsM[1], 462 with cellOpen[3], 463 with cellOpen[2]); every other
    * id is always enabled.
    */
   private static final boolean isButtonEnabled(int buttonId) {
      boolean result;
      decide: {
         boolean enabled = true;
         switch(buttonId) {
         case 459:
            if(!flagsM[2]) {
               break;
            }

            enabled = false;
            break;
         case 460:
            if(!flagsM[3]) {
               break;
            }

            enabled = false;
            break;
         case 461:
            if(!flagsM[1]) {
               break;
            }

            enabled = false;
            break;
         case 462:
            if(!cellOpen[3]) {
               break;
            }

            enabled = false;
            break;
         case 463:
            if(cellOpen[2]) {
               enabled = false;
            }
            break;
         default:
         }

         if(!enabled) {
            result = false;
            break decide;
         }

         result = true;
      }

      return result;
   }

   /**
    * Reads the application property through the MIDlet; only the exact value "1" turns purchases
    * on, and a missing or empty property turns them off.
    */
   private static boolean isIapEnabled() {
      String value = BaseCanvas.midlet.getAppProperty("IAP-EnableIAP");
      boolean enabled;
      if(value != null && value.length() != 0 && value.equals("1")) {
         enabled = true;
      } else {
         enabled = false;
      }

      return enabled;
   }

   /**
    * Uses the same test as handleItemUse: it is true only when the slot's price is positive and no
    * greater than bonusType.
    */
   private static boolean hasStock(int slot) {
      short price = getSpriteCoord(65, 0 + shopSlots[slot], 5);
      boolean affordable;
      if(price > 0 && price <= bonusType) {
         affordable = true;
      } else {
         affordable = false;
      }

      return affordable;
   }

   private static void showCoinLabel() {
      // The label is taken from the item in shop slot 0, whatever slot the cursor is on.
      int index = contentIdToIndex(getSpriteCoord(65, 0 + shopSlots[0], 6));
      if(!bonusRoundLost) {
         coinLabel = new StringBuffer().append("").append(BaseCanvas.lookupString(index, "Coin")).toString();
         // 46 is the char code of '.', so a single trailing period is removed from the looked-up
         // text.
         if(coinLabel.charAt(coinLabel.length() - 1) == 46) {
            coinLabel = coinLabel.substring(0, coinLabel.length() - 1);
         }
      }

      // Setting this flag before the cells are shown means later paints reuse the text already
      // built.
      bonusRoundLost = true;
      setTile(20, 72, 11, 1);
      setTile(20, 78, 10, 1);
      setTile(20, 80, 15, 1);
      setTile(20, 81, 15, 1);
      setTile(20, 77, 15, 1);
      setMarkers(-1, -1);
      // Paint calls this every frame while bonusRoundWon is true, so busy3 stays true for the
      // whole of coin-label mode.
      busy3 = true;
   }

   /**
    * Runs on every paint outside coin-label mode, so busy3 is cleared and markers are reset to (0,
    * -1) each frame; it also clears row 79, which showCoinLabel never sets.
    */
   private static void hideCoinLabel() {
      setTile(20, 72, 11, 0);
      setTile(20, 78, 10, 0);
      setTile(20, 79, 17, 0);
      setTile(20, 80, 15, 0);
      setTile(20, 81, 15, 0);
      setTile(20, 77, 15, 0);
      setMarkers(0, -1);
      busy3 = false;
   }

   // Screen callback: 0 enters, 1 handles input, 2 paints, 3 leaves, 4 requests a full redraw.
   private void handleScreenEvent2(int event) {
      // Entry resets scrolling, cursor, phase and coin state so the input pass starts on page one
      // at position 1 with nothing picked.
      if(event == 0) {
         confirmQuit = false;
         assetsLoaded = false;
         bonusRoundWon = false;
         phase3 = 1;
         delayTicks = 0L;
         needsRedraw2 = true;
         direction2 = 1;
         restoreTiles(20);
         restoreTiles(2);
         clearMessages();
         resetSlots();
         coinCount2 = 0;
         rewardGold = -1;
         setMarkers(0, -1);
         busy3 = false;
         coinWarning = false;
         // When active is false the purchase dialog opens straight away; otherwise the screen is
         // brought up to date with the current record count.
         if(!active) {
            showPurchaseDialog();
         } else {
            this.onStateChanged(BaseCanvas.getRecordCount());
         }

         rewardItemId = 0;
         cursorPos2 = 1;
         focusIndex3 = -1;
         direction = 0;
         setTile(20, 8, 17, 1);
         setTile(20, 8, 18, 2);
         setCellVisible(20, 76, false);
         // With both active and flagV set, the typed digits are cleared and the rows are hidden
         // behind the reset menu.
         if(active && flagV) {
            adUrl = "";
            resetMenu();
            setScreenActive(true);
            setAllRowsVisible(false);
            setCellVisible(20, 73, false);
         }

         cursorDepth = 0;
         leaderboardRank = 0;
         scrollTarget = 0;
         focusIndex3 = -1;
         pollState();
         // menuIndex takes direction, which is 0 at this point.
         menuIndex = direction;
      }

      // Leaving the screen saves unless finishPurchase has already saved; clearing bonusRoundLost
      // makes the next coin-label display rebuild its text.
      if(event == 3) {
         if(!isInitialized) {
            saveGame();
         }

         clearMessages();
         autoAdvance = false;
         bonusRoundLost = false;
      }

      if(event == 1) {
         // The rows 73 and 74 cells are switched on only while the cursor is on a slot (direction
         // 0) in phase 0, and are switched off while it is on a scroll arrow.
         if(direction != 1 && direction != -1) {
            byte idle;
            if(phase2 == 0) {
               idle = 1;
            } else {
               idle = 0;
            }

            if(idle != 0) {
               setTile(20, 73, 15, 1);
               setTile(20, 74, 15, 1);
            }
         } else {
            setTile(20, 73, 15, 0);
            setTile(20, 74, 15, 0);
         }

         // In coin-label mode, keys 8 or 1 move cursorMode down and keys 14 or 2 move it up by
         // elapsedMillis times 10 (50 ms gives 500); the lit arrow follows the key held.
         if(bonusRoundWon) {
            soundOn3 = true;
            if(BaseCanvas.isKeyDown(8) || BaseCanvas.isKeyDown(1)) {
               cursorMode = (int)((float)cursorMode - BaseCanvas.elapsedMillis * 10.0F);
               setTile(20, 81, 20, 1);
               setTile(20, 80, 20, 0);
            } else if(!BaseCanvas.isKeyDown(14) && !BaseCanvas.isKeyDown(2)) {
               setTile(20, 80, 20, 0);
               setTile(20, 81, 20, 0);
            } else {
               cursorMode = (int)((float)cursorMode + BaseCanvas.elapsedMillis * 10.0F);
               setTile(20, 80, 20, 1);
               setTile(20, 81, 20, 0);
            }
         }

         // Polling runs every input frame in this case, not only on entry.
         if(active && !bonusRoundActive && hasHelp) {
            this.pollState();
         }

         arrowsIdle = false;
         if(phase3 == 0) {
            setToggles(20);
            int keyCode = this.findFreeKeySlot();
            // A bonus round flagged by the confirm branch is closed once advancePending is also
            // set.
            if(bonusRoundEnded && advancePending) {
               advancePending = false;
               bonusRoundEnded = false;
               if(animRunning) {
                  BaseCanvas.resetRunState();
               }
            }

            boolean confirming;
            if(phase2 == 3) {
               confirming = true;
            } else {
               confirming = false;
            }

            if(confirming) {
               setTile(20, 53, 20, 0);
               setTile(20, 55, 20, 0);
               if(rewardItemId == 0) {
                  setTile(20, 53, 20, 1);
               } else if(rewardItemId == 1) {
                  setTile(20, 55, 20, 1);
               }
            }

            // Eases the scroll: with leaderboardRank 0, scrollTarget 500 and elapsedMillis 40, it
            // takes 13 frames, and the last step is clamped to exactly 500.
            if(leaderboardRank != scrollTarget) {
               if(scrollTarget > leaderboardRank) {
                  leaderboardRank += BaseCanvas.elapsedMillis;
                  if(leaderboardRank >= scrollTarget) {
                     leaderboardRank = scrollTarget;
                  }
               } else {
                  leaderboardRank -= BaseCanvas.elapsedMillis;
                  if(leaderboardRank <= scrollTarget) {
                     leaderboardRank = scrollTarget;
                  }
               }
            }

            // Uses the target, not the animated value. For example, scrollTarget 500 gives -(500
            // << 7) / 500 = -128, and 0 gives no shift.
            int rowShift = -(scrollTarget << 7) / 500;
            if(coinCount2 == 1) {
               highlightRows();
            } else if(coinCount2 == 3 || coinCount2 == 4) {
               shiftRows(rowShift);
            }

            // Direction 1 lights tile 35, -1 lights tiles 35 and 36, and 0 lights neither.
            if(direction == 0) {
               setTile(20, 36, 20, 0);
               setTile(20, 35, 20, 0);
            } else if(direction == 1) {
               setTile(20, 35, 20, 1);
               setTile(20, 36, 20, 0);
            } else if(direction == -1) {
               setTile(20, 36, 20, 1);
               setTile(20, 35, 20, 1);
            }

            // Positions 1, 3, 5 and 7 light rows 13, 19, 25 and 31; -2 turns all four off.
            if(cursorPos2 != -1) {
               setTile(20, 31, 20, 0);
               setTile(20, 25, 20, 0);
               setTile(20, 19, 20, 0);
               setTile(20, 13, 20, 0);
               if(cursorPos2 == 1) {
                  setTile(20, 13, 20, 1);
               } else if(cursorPos2 == 3) {
                  setTile(20, 19, 20, 1);
               } else if(cursorPos2 == 5) {
                  setTile(20, 25, 20, 1);
               } else if(cursorPos2 == 7) {
                  setTile(20, 31, 20, 1);
               }
            }

            if(focusIndex3 == -1) {
               // Back key. In modes 11 and 3 it resets the store and returns. In modes 9, 1 and 12
               // it is ignored. Otherwise it starts a leaving transition or closes phase 1, and in
               // every case drops back to phase 0.
               if(keyCode == 19 && phase2 != 4 && phase2 != 3 && !busy3) {
                  if(adCooldown == 11 || adCooldown == 3) {
                     resetStore();
                     BaseCanvas.flushData();
                     coinLabels[8] = new StringBuffer().append("").append(getText(bonusType)).toString();
                     updateFade();
                     coinWarning = false;
                     this.onStateChanged(BaseCanvas.getRecordCount());
                     rewardGold = -1;
                     phase2 = 0;
                     pollState();
                     pollState();
                     return;
                  }

                  if(adCooldown != 9 && adCooldown != 1 && adCooldown != 12) {
                     if(autoAdvance) {
                        animFrameC = 12;
                        animFrameD = 4;
                        animTick = 6;
                        cursorX = 31;
                        transitionType = 1;
                        direction2 = -1;
                        levelLoaded = true;
                     } else if(bossIntro && (phase2 == 0 || phase2 == 2 || phase2 == 3) && !bossOutro) {
                        bossIntro = false;
                        transitionType = 1;
                        animFrameC = 12;
                        animFrameD = 4;
                        animTick = 3;
                        cursorX = 13;
                        direction2 = -1;
                     } else if(phase2 == 0 || phase2 == 2 || phase2 == 3) {
                        bossOutro = false;
                        animFrameD = 32;
                        transitionType = 1;
                        direction2 = -1;
                     } else if(phase2 == 1) {
                        rewardGold = -1;
                     }
                  } else {
                     return;
                  }

                  phase2 = 0;
                  playSfx(49);
               } else if(keyCode == 19 && flagV) {
                  resetMenu();
                  animFrameD = 32;
                  transitionType = 1;
                  direction2 = -1;
                  phase2 = 0;
                  playSfx(49);
               } else if(keyCode == 18) {
                  if(adCooldown != 9 && adCooldown != 1 && adCooldown != 12) {
                     if((phase2 == 3 || phase2 == 1 || phase2 == 2 || phase2 == 4) && (busy3 || phase2 != 0)) {
                        if(phase2 == 3 || phase2 == 0) {
                           if(rewardItemId == 0 && flagV && !coinWarning) {
                              // Debounces against lastSaveTime so that one press cannot open the
                              // menu twice within one second.
                              if(System.currentTimeMillis() - lastSaveTime < 1000L) {
                                 return;
                              }

                              this.openMenu(35, 0, true, false);
                              busy2 = true;
                              bonusRoundEnded = true;
                           } else if(!coinWarning && (rewardItemId == 1 && (!flagV || flagV) || rewardItemId == 0 && phase2 == 3)) {
                              // In modes 2 and 8 with no bonus round running, confirming either
                              // closes the coin panel or cancels the purchase instead of finishing
                              // it.
                              if(!bonusRoundActive && (adCooldown == 2 || adCooldown == 8)) {
                                 if(busy3) {
                                    resetMenu();
                                    setScreenActive(true);
                                    setAllRowsVisible(false);
                                 } else {
                                    this.cancelPurchase();
                                 }
                              } else {
                                 this.finishPurchase();
                                 rewardGold = -1;
                                 phase2 = 0;
                                 saveGame();
                                 this.isInitialized = true;
                                 // With no coins the list is refreshed at index 0 right after the
                                 // purchase.
                                 if(coinCount2 == 0) {
                                    refreshCoinList(0);
                                 }
                              }
                           } else if(phase2 == 3 && coinWarning && (adCooldown == 11 || adCooldown == 3)) {
                              resetStore();
                              BaseCanvas.flushData();
                              coinLabels[8] = new StringBuffer().append("").append(getText(bonusType)).toString();
                              updateFade();
                              coinWarning = false;
                              this.onStateChanged(BaseCanvas.getRecordCount());
                              rewardGold = -1;
                              phase2 = 0;
                              pollState();
                           }

                           playSfx(48);
                        } else if(phase2 == 2) {
                           boolean valid = false;
                           if(adUrl.length() > 0) {
                              valid = BaseCanvas.hasItem(Integer.parseInt(adUrl));
                           }

                           if(!valid) {
                              if(adUrl.length() < 5) {
                                 this.startPurchase(649);
                              } else {
                                 adUrl = "";
                                 this.startPurchase(539);
                              }
                           } else {
                              this.confirmPurchase();
                           }

                           phase2 = 3;
                           playSfx(48);
                        }
                     }
                  } else {
                     return;
                  }
               } else if(keyCodeToChar(keyCode) != 64 && phase2 == 2) {
                  char typed = keyCodeToChar(keyCode);
                  if(adUrl.length() < 5 && typed >= 48 && typed <= 57) {
                     if(typed >= 48 && typed <= 57) {
                        adUrl = new StringBuffer().append(adUrl).append("").append(typed - 48).toString();
                     }
                  } else if(typed == 42 && adUrl.length() > 0) {
                     adUrl = adUrl.substring(0, adUrl.length() - 1);
                  }
               }
            } else if(keyCode == 19) {
               focusIndex3 = -1;
               playSfx(49);
            }

            // Direction keys flip the phase 3 choice between 0 and 1 (1 - 0 = 1, 1 - 1 = 0) and
            // always make the click sound.
            if(keyCode == 2 || keyCode == 14 || keyCode == 1 || keyCode == 8) {
               if(phase2 != 0 && phase2 == 3 && (rewardItemId == 0 || rewardItemId == 1)) {
                  rewardItemId = 1 - rewardItemId;
               }

               playSfx(47);
            } else if(keyCode != 3 && keyCode != 10 || phase2 != 0 || coinCount2 <= 1) {
               if(keyCode != 4 && keyCode != 12 || phase2 != 0 || coinCount2 <= 1 || coinCount2 == 3 && cursorPos2 == 5) {
                  if(keyCode != 5 && keyCode != 11) {
                     if(keyCode == 16 && direction == 0) {
                        // Coin-label mode opens only from phase 0 with at least one coin and when
                        // the group 20 cell at row 75, column 27 reads 0.
                        if(phase2 == 0 && (getSpriteCoord(20, 75, 27) == 0 && coinCount2 > 0)) {
                           bonusRoundWon = true;
                           cursorMode = 0;
                           phase2 = 4;
                        }
                     } else if((keyCode == 18 || keyCode == 11) && phase2 == 4) {
                        if(bonusRoundWon || coinCount2 <= 0) {
                           bonusRoundWon = false;
                           cursorMode = 0;
                           phase2 = 0;
                        }
                     } else if(keyCode == 17 && !bonusRoundActive && (phase2 == 2 || phase2 == 3) && !confirmQuit && System.currentTimeMillis() - lastSaveTime > 1000L) {
                        if(adCooldown != 9 && adCooldown != 1 && adCooldown != 12 && adCooldown != 10) {
                           BaseCanvas.clearStore();
                           lastSaveTime = 0L;
                        } else {
                           return;
                        }
                     }
                  } else {
                     // Select on a scroll arrow acts as scrolling: from direction 1 it goes down a
                     // page, and from -1 it goes back up.
                     if(direction == 1) {
                        cursorPos2 = -2;
                        cursorDepth = 1;
                        scrollTarget += 500;
                        direction = -1;
                        return;
                     }

                     if(direction == -1) {
                        cursorPos2 = -2;
                        --cursorDepth;
                        scrollTarget -= 500;
                        direction = 1;
                        return;
                     }

                     // Selecting a slot: even positions store the half and go to phase 1, odd ones
                     // also call selectItem and go to phase 3. For example, position 5 gives 2 and
                     // phase 3, and position -2 gives -1 and phase 1.
                     if((adCooldown == 10 || adCooldown == 6) && !busy3 && phase2 == 0) {
                        if(cursorPos2 % 2 == 0) {
                           rewardGold = cursorPos2 / 2;
                           phase2 = 1;
                        } else {
                           rewardGold = cursorPos2 / 2;
                           this.selectItem(rewardGold);
                           phase2 = 3;
                        }

                        playSfx(48);
                     }
                  }
               } else {
                  // Forward movement runs along 1, 3, the down arrow, a 500-unit scroll, the up
                  // arrow, 5, then 7. A count of 2 stops it at 3, and a count of 1 moves silently.
                  switch(direction) {
                  case -1:
                     cursorPos2 = 5;
                     direction = 0;
                     break;
                  case 0:
                     if(cursorPos2 == 3) {
                        if(coinCount2 == 2) {
                           return;
                        }

                        direction = 1;
                        cursorPos2 = -2;
                     } else if(cursorPos2 == 1) {
                        cursorPos2 = 3;
                        if(coinCount2 == 2) {
                           return;
                        }
                     } else if(cursorPos2 == 5) {
                        cursorPos2 = 7;
                     }
                     break;
                  case 1:
                     cursorPos2 = -2;
                     cursorDepth = 1;
                     scrollTarget += 500;
                     direction = -1;
                  }

                  if(coinCount2 == 1) {
                     return;
                  }

                  playSfx(47);
               }
            } else {
               // Backward movement runs the same chain in reverse: 7, 5, the up arrow, a scroll
               // back of 500 when cursorDepth is not 0, the down arrow, 3, then 1.
               switch(direction) {
               case -1:
                  if(cursorDepth != 0) {
                     cursorPos2 = -2;
                     --cursorDepth;
                     scrollTarget -= 500;
                     direction = 1;
                  }
                  break;
               case 0:
                  if(cursorPos2 == 3) {
                     cursorPos2 = 1;
                  } else if(cursorPos2 == 5) {
                     direction = -1;
                     cursorPos2 = -2;
                  } else if(cursorPos2 == 7) {
                     cursorPos2 = 5;
                  }
                  break;
               case 1:
                  cursorPos2 = 3;
                  direction = 0;
               }

               playSfx(47);
            }

            // Arrow cells: both stay hidden while the scroll is still animating. On page one with
            // more than 2 coins only cell 35 can show, and on page two only cell 36; either shows
            // only in phase 0.
            if(!busy3 && !achievementUnlocked) {
               arrowsIdle = false;
               if(leaderboardRank != scrollTarget) {
                  setCellVisible(20, 36, false);
                  setCellVisible(20, 35, false);
               } else if(coinCount2 > 2 && cursorDepth == 0) {
                  setCellVisible(20, 36, false);
                  if(phase2 == 0) {
                     setCellVisible(20, 35, true);
                  }
               } else if(cursorDepth == 1) {
                  if(phase2 == 0) {
                     setCellVisible(20, 36, true);
                  }

                  setCellVisible(20, 35, false);
               } else {
                  arrowsIdle = true;
               }
            } else {
               // Returning here skips the balance text refresh below while a panel or the coin
               // label is up.
               arrowsIdle = true;
               setCellVisible(20, 36, false);
               setCellVisible(20, 35, false);
               return;
            }
         }

         coinLabels[8] = new StringBuffer().append("").append(getText(bonusType)).toString();
         updateFade();
      }

      if(event == 2) {
         // Repeats the input pass's arrow highlighting so that the painted state matches the keys
         // held even on frames with no input pass.
         if(bonusRoundWon) {
            if(BaseCanvas.isKeyDown(8) || BaseCanvas.isKeyDown(1)) {
               setTile(20, 81, 20, 1);
               setTile(20, 80, 20, 0);
            } else if(!BaseCanvas.isKeyDown(14) && !BaseCanvas.isKeyDown(2)) {
               setTile(20, 80, 20, 0);
               setTile(20, 81, 20, 0);
            } else {
               setTile(20, 80, 20, 1);
               setTile(20, 81, 20, 0);
            }
         }

         if(bonusRoundWon) {
            this.showCoinLabel();
         } else {
            this.hideCoinLabel();
         }

         // The full overlay is drawn into the graphics field with a full-screen clip, then the
         // target is set back to null so that later drawing does not land in that buffer.
         if(needsRedraw2) {
            new StringBuffer().append("s_refreshAll ").append(needsRedraw2);
            needsRedraw2 = false;
            BaseCanvas.setGraphics(graphics);
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            drawOverlayOnce(20);
            BaseCanvas.setGraphics((Graphics)null);
         }

         // Coin-label mode draws only its own cells, with coinLabel in row 79, over the
         // background.
         if(bonusRoundWon) {
            drawBackground(BaseCanvas.currentGraphics);
            blendCoord(20, 72, 0, 0, -1, -1);
            drawCell(20, 78, false, 0, 0);
            drawLabel(coinLabel, null, 20, 79, 0, 0);
            drawCellOffset(20, 80, 0, 0);
            drawCellOffset(20, 81, 0, 0);
            drawCellOffset(20, 77, 0, 0);
         } else {
            int shake = getShake();
            // Normal content is painted only once phase3 is 0; soundOn3 decides whether the
            // background is drawn first.
            if(phase3 == 0) {
               if(soundOn3) {
                  drawBackground(BaseCanvas.currentGraphics);
               }

               drawHint(20, shake);
               if(adCooldown != 10 && adCooldown != 6) {
                  if(adCooldown != 2 && adCooldown != 8) {
                     // Modes 11 and 3 draw message slot 631 plus the absolute value of adDuration
                     // (-1 and 1 both give 632). When the slot 0 item's label is "http_2d", a
                     // value of 2, which would give 633, shows slot 659 instead.
                     if(adCooldown == 11 || adCooldown == 3) {
                        if("http_2d".equals(BaseCanvas.getLabel(contentIdToIndex(getSpriteCoord(65, 0 + shopSlots[0], 6))))) {
                           int duration;
                           if(adDuration < 0) {
                              duration = -adDuration;
                           } else {
                              duration = adDuration;
                           }

                           if(631 + duration == 633) {
                              drawTextAt(BaseCanvas.getSlotString(659), 20, 63, shake, 0);
                           } else {
                              int absDuration;
                              if(adDuration < 0) {
                                 absDuration = -adDuration;
                              } else {
                                 absDuration = adDuration;
                              }

                              drawTextAt(BaseCanvas.getSlotString(631 + absDuration), 20, 63, shake, 0);
                           }
                        } else {
                           int absDuration;
                           if(adDuration < 0) {
                              absDuration = -adDuration;
                           } else {
                              absDuration = adDuration;
                           }

                           drawTextAt(BaseCanvas.getSlotString(631 + absDuration), 20, 63, shake, 0);
                        }
                     }
                  } else {
                     this.checkPendingPurchase();
                  }
               }

               // Phase 4 adds frame 0 of sprite 35 at the position stored in table 8, row 1,
               // columns 2 and 3, the same point the result panel uses for its cell 6.
               if(phase2 == 4) {
                  sprites[35].drawFrame(BaseCanvas.currentGraphics, 0, getSpriteCoord(8, 1, 2), getSpriteCoord(8, 1, 3), 0, 0, 0);
               }
            }
         }
      }

      // This only marks the overlay; the redraw happens on the next paint event.
      if(event == 4) {
         needsRedraw2 = true;
      }

   }

}
