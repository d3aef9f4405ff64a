/*
 * Runs a screen where one of three paid options, or a free one once a countdown has run out, is
 * chosen from a credit balance, and then a weighted random reward is drawn from table 66 and
 * granted. updateState is the single entry point: 0 sets up, 1 handles input and advances
 * gameState, 2 draws, 3 saves on exit. Once the queued command reports done, gameState steps from
 * the menu (1) through purchase (2), a back-and-forth sweep (3, 4, 6) and the reveal (7). Static
 * fields carry all state between frames, so the update and draw calls share them directly.
 */
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends CanvasBase {

	private static String[] labels;

	private static int cursorRow;
	private static int cursorCol;
	private static int animFrameC;
	private static int animFrameD;

	private static byte[] tileData;
	private static byte[] levelData;

	private static boolean active2;

	private static int cursorY;
	/**
	 * Menu cursor: 0 to 2, or 0 to 3 when active2 is set; -1 disables the cursor after a purchase.
	 */
	private static int selectedIndex;
	private static int offsetY;
	private static int transitionType;

	private static boolean busy2;
	private static boolean advancePending;

	/**
	 * Off-screen target that the static layers are drawn into only when networkError is set.
	 */
	private static Graphics graphics;

	static boolean needsRedraw;

	private static Sprite bgSprite;
	private static Sprite cursorSprite;

	private static int gridCols;
	private static int gridRows;
	private static int baseX2;
	private static int baseY2;

	public static int bestScore;

	private static int phase4;

	private static int[] colCounts;
	private static int[] colorBuffer;

	private static byte[] tile;
	private static short[] boardTop;
	private static byte[] tile2;
	private static short[] bubbleTypes;

	public static boolean keyNew;

	public static int bestScore2;
	public static int bestScore3;
	public static int bestScore4;

	static int cooldownTimer2;

	/**
	 * Text offset used only around the countdown draw, then set back to -1.
	 */
	private static int clipShift;

	private static short[][][] layoutData;

	private static boolean soundOn;

	private static int[] fireKeys;

	/**
	 * Credit balance; options cost 200, 100 and 30, and option 2 is free once timeExpired is set.
	 */
	private static int bonusType;

	private static boolean backlightOn;
	private static boolean levelStarted;
	private static boolean animRunning2;
	private static boolean busy3;

	public static int baseX;

	static short[] unlockCounts;

	private static boolean animRunning;

	public static int fuel;

	/**
	 * Frame bounds filled by getFrameBounds: index 0 is the x offset and index 2 the width.
	 */
	private static int[] barRect;
	private static int[] stepCounters;

	/**
	 * Sweep values: cameraShakeX is the center, cameraShakeY the left bound, cameraShakeTime the
	 * right bound, cameraShakeDecay the step per frame.
	 */
	private static int cameraShakeX;
	private static int cameraShakeY;
	private static int cameraShakeTime;
	private static int cameraShakeDecay;

	/**
	 * Sweep direction: true moves right, false moves left.
	 */
	private static boolean cameraLocked;

	/**
	 * Tier of the bought option (2, 1 or 0), later used as the reward type in table 66.
	 */
	private static int checkpointX;
	private static int checkpointY;
	/**
	 * Row of table 66 picked as the reward.
	 */
	private static int checkpointIndex;

	private static boolean checkpointReached;

	private static int idleCounter;

	/**
	 * Holds a System.currentTimeMillis value, compared in milliseconds by updateCursor.
	 */
	private static long frameStartNanos;

	private static boolean timeExpired;
	private static boolean hapticPulse;
	private static boolean levelLoaded;
	private static boolean musicMuted;

	private static int rewardCount;

	//countdown
	private static long deadline;

	private static boolean hudVisible;
	private static boolean networkConnected;
	private static boolean autoAdvance;

	private static int gameState;

	/**
	 * Request to repaint the static layers once; init and every purchase set it.
	 */
	private static boolean networkError;

	private static boolean[] cellOpen;
	private static boolean[] flagsM;

	private static byte difficulty;

	public static SpriteSheet[] sprites;

	/**
	 * Formatted countdown text built each update and drawn while the menu is visible.
	 */
	private static String shaderName;

	private static int phase3;
	private static long delayTicks;
	private static int direction;
	private static boolean needsRedraw2;

	/**
	 * Dispatches on state: 0 initialises, 1 updates, 2 draws, 3 stops sound and saves; values
	 * other than these do nothing.
	 */
	private static void updateState(int state) {	
		
		int key;
	
	if (state == 0)
	{
		// Starts at 1, and the update body below runs only while phase3 is 0.
		phase3 = 1;
		delayTicks = 0L;
		needsRedraw2 = true;
		networkError = true;
		direction = 1;
		loadLevels(false, 8);
		restoreTiles(18);
		restoreTiles(0x40);
		queueCommand(1);
		setMarkers(0, -1);
		gameState = 1;
		if( !active2 ) {
			setCellVisible(18, 39, false);
			setFlag10(18, 40, true );
		}
		
		queueSound(19, 1);
		selectedIndex = 0;
		checkpointReached = false;
		idleCounter = 0;
		setTile(18, 0, 17, 0);
		autoAdvance = false;
	}
	
	
	if (state == 3)
	{
		levelLoaded = false;	
		stopCurrentSound();
		saveGame();
	}
	
	if (state == 1)
	{			
		// Both key and nextKey come from findFreeKeySlot; key is read before the phase3 check and
		// drives menu movement and purchases.
		key = findFreeKeySlot();
		
		if (phase3 == 0) {
		
		int nextKey = findFreeKeySlot();
		
		if( idleCounter < 30 ) idleCounter ++;
		
		// Both flags must be set; networkConnected is set when an unaffordable option opens menu
		// 535.
		if (networkConnected && advancePending) {
			advancePending = false;
			networkConnected = false;
			if (animRunning) {
				setMenuVisible(false);
				cursorRow = 11;
				cursorCol = 4;
				animFrameC = 8;
				animFrameD = 33;
				transitionType = 1;
				direction = 1;
				autoAdvance = true;
			}
		}
			
			//advance the purchase sequence once the queued command has finished
			if (gameState == 1 && isCommandDone(1)) {
				// Defaults the cursor to the costliest affordable option; 150 credits sets index
				// 2, then 1. Below 30 the index is left as it was.
				if (bonusType >= 30) selectedIndex = 2;
				if (bonusType >= 100) selectedIndex = 1;
				if (bonusType >= 200) selectedIndex = 0;
				setMenuVisible(true);
				refreshOptionIcons();
			} else if (gameState == 2 && isCommandDone(1)) {
				gameState = 3;
				initBoard2();
				setSoundFlags(true);
			} else if (gameState == 4 && isCommandDone(1)) {
				gameState = 6;
			} else if (gameState == 6 && isCommandDone(1)) {
				gameState = 7;
				queueCommand(1);
			} else if (gameState == 7 && isCommandDone(1)) {
				// The reward's type (column 9) decides its use: 1 to 3 unlock the item in column
				// 6, 5 passes column 6 to applyCode, anything else grants nothing before the
				// rewards are committed and saved.
				setMarkers(-1, -1);
				gameState = 7;
				stopCurrentSound();
				playSound(54, 1, false, false);
				showLevelInfo();
				short reward = getSpriteCoord(66, 0 + checkpointIndex, 6);
				short rewardKind = getSpriteCoord(66, 0 + checkpointIndex, 9);
				if (isPlayableCode(rewardKind)) {
					unlockItem(mapItemToIndex(reward));
				} else if (rewardKind == 5) {
					applyCode(reward);
				}
				commitRewards();
				refreshTotals();
				rewardCount++;
				saveGame();
			} else if ((nextKey == 5 || nextKey == 11) && gameState == 3) {
				// Records when the sweep stops, so updateCursor can queue the next command 4000 ms
				// later in state 6.
				frameStartNanos = System.currentTimeMillis();
				gameState = 4;
				queueCommand(1);
				pickStartLevel();
				hudVisible = false;
				cameraShakeDecay = 0;
				stopCurrentSound();
				queueSound(20, 1);
			}
			
			
			Date currentTime = new Date();
			long diff = deadline - currentTime.getTime(); //get time difference between current time and timer
			
			// Only a positive remainder is shown; the first update past the deadline sets
			// timeExpired once and reopens the menu so the free variant appears.
			if( diff > 0L ) { //if we have not exceeded the max time
			
				timeExpired = false;
				Date diffTime = new Date();
				diffTime.setTime( diff ); 
				Calendar calendar = Calendar.getInstance();
				calendar.setTime( diffTime );
			
				int hour = calendar.get(Calendar.HOUR_OF_DAY) - 1;
				int minutes = calendar.get( Calendar.MINUTE );
				int seconds = calendar.get( Calendar.SECOND );
			
				// Each field is padded to two digits, so 5 minutes prints as 05.
				shaderName = new StringBuffer().append( CanvasBase.getSlotString ( 625) ).append( " " ).append( hour > 9 ? "" : "0" ).append( hour ).append( ":" ).append( minutes > 9 ? "" : "0" ).append( minutes ).append( ":" ).append( seconds > 9 ? "" : "0" ).append( seconds ).toString();
			}
			
			else if( !timeExpired ) {
				timeExpired = true;
				if (gameState == 1)
				{
					setMenuVisible(true);
				}
			}
			
			if (gameState == 1 && hapticPulse)
			{
				refreshOptionIcons();
			}
			
			updateCursor();
			Sprite.updateAll();
			
			if( selectedIndex != 3 ) {
				setTile(18, 39, 20, 0 );
			} else {
				setTile( 18, 39, 20, 1);
			}

			// Moving up past 0 wraps to the last option: 3 with active2, otherwise 2.
			if( (key == 1 || key == 8) && gameState == 1) {
				//out of bounds, return the opposite end of the selection
				
				if(--selectedIndex < 0) {
					if( active2 ) {
						selectedIndex = 3;		
					} else {
						selectedIndex = 2;
					}
				}
				playSound(47,1,false,false);
			}
			
			else if( (key == 2 || key == 14) && gameState == 1) {
				//out of bounds, return the opposite end of the selection
				if( (++selectedIndex > 3 && active2) || (selectedIndex > 2 && !active2)) {
					selectedIndex = 0;
				}

				playSound(47,1,false,false);
			}
			
			else if((nextKey == 19) && !checkpointReached && selectedIndex != -1) {
				// The exit transition sets the same group of fields used elsewhere; animFrameD is
				// 33 only when levelLoaded is set and musicMuted is not.
				if( cursorY != -1 ) {
					if (levelLoaded && !musicMuted) {
						animFrameD = 33;
					} else {
						animFrameD = 32;
					}
					
					setMenuVisible( false);
					cursorRow = 11;
					cursorCol = 4;
					animFrameC = 8;
					transitionType = 1;
					direction = 1;
				} else {
					delayTicks = 200L;
					// Opens menu 627 at half the screen height.
					openMenuAt( 627, 1, true, true, CanvasBase.getScreenHeight() >> 1);
					busy2 = true;
				}
				playSound(49,1,false,false);
			}
			
			else if( ( key == 18 || key == 5 || key == 11 ) && gameState == 1) {
				switch( selectedIndex ) {
				case 3:
		
					setMenuVisible(false);
					animFrameC = 8;
					cursorRow = 11;
					cursorCol = 4;
					animFrameD = 33;
					transitionType = 1;
					direction = 1;
					autoAdvance = true;
					playSfx(48);
				break;
				
				case 0:
						// Too few credits: the error sound plays, a menu opens, and the early
						// return skips both clearing the cursor and updateFade for this frame.
						if (bonusType < 200) //not enough credit
						{
							playSound(45,1,false,false);

							
							delayTicks = 200L;
		
							if(active2) {
								openMenu(535, 0, true, false);
								networkConnected = true;
								busy2 = true;
							} else {
								openMenu( 654, 1, true, true);
							}
							
							busy2 = true;
							needsRedraw2 = true;
							return;	
						}
						
						// Buying deducts the price, records the tier for pickStartLevel and moves
						// to gameState 2, which waits for the queued command.
						checkpointX = 2;
		
						bonusType -= 200;
						
						gameState = 2;
						setMenuVisible(false);
						queueCommand(1);
						needsRedraw2 = true;
						networkError = true;
							
						setCellVisible(18, 39, false);
						setFlag10(18, 40, true);
									
						setMarkers( -1, -1);
						playSound(48,1,false,false);
				break;
							
				case 1:
						if (bonusType < 100)
						{
							playSfx(45);

							delayTicks = 200L;
		
							if(active2) {
								openMenu(535, 0, true, false);
								networkConnected = true;
								busy2 = true;
							} else {
								openMenu( 654, 1, true, true);
							}
							
							busy2 = true;
							return;	
						}
					
						checkpointX = 1;
						bonusType -= 100;
						
						gameState = 2;
						setMenuVisible(false);
						queueCommand(1);
						needsRedraw2 = true;			
						networkError = true;
							
						setMarkers( -1, -1);
						setCellVisible(18, 39, false);
						setFlag10(18, 40, true);		
						playSfx(48);
					
				break;
							
				case 2:
						//free play once the countdown has run out
						if(timeExpired || bonusType >= 30) {
							checkpointX = 0;
							if(!timeExpired) bonusType -= 30;
							
							gameState = 2;
							setMenuVisible(false);
							queueCommand(1);
							needsRedraw2 = true;
							networkError = true;
							
							setMarkers(-1,-1);
							setCellVisible( 18, 39, false );
							setFlag10( 18, 40, true);
						
							if(timeExpired) {
								deadline = new Date().getTime() + 43200000L;
							}
							
							playSfx(48);
						} else {
							playSfx(45);
							
							delayTicks = 200L;
		
							if(active2) {
								openMenu(535, 0, true, false);
								networkConnected = true;
								busy2 = true;
							} else {
								openMenu( 654, 1, true, true);
							}
							
							busy2 = true;
							return;
						}
					
				break;
				}
		
				// Reached only after option 3 or a successful purchase, because every unaffordable
				// path returns first.
				selectedIndex = -1; //disable cursor
				
			}
				
				// After the reward is shown, key 19 leaves the screen and key 18 resets to the
				// menu.
				if( selectedIndex == -1 && checkpointReached ) {
					
					if( key == 19 ) {

						if (levelLoaded && !musicMuted) {
							animFrameD = 33;
							autoAdvance = true;
						} else {
							animFrameD = 32;
						}
							
						setMenuVisible(false);
							
						cursorRow = 11;
						cursorCol = 4;
						animFrameC = 8;
						transitionType = 1;
						direction = 1;
						
						playSfx( 49 );
					}
					
					else if( key == 18) {//go back to menu normally
						selectedIndex = 0;
						checkpointReached = false;
								
						restoreTiles( 18);
						restoreTiles( 0x40);
						gameState = 1;
						initBoard2();
						setMenuVisible( true);
						setSoundFlags(false);
						refreshOptionIcons();
						
						if( !isSoundLoaded(0) ) {
							queueSound(19,1);
						}

						// Same default as on the first menu, except that fewer than 30 credits
						// also selects option 2.
						if (bonusType >= 30) selectedIndex = 2;
						if (bonusType >= 100) selectedIndex = 1;
						if (bonusType >= 200) selectedIndex = 0;
						if (bonusType < 30) selectedIndex = 2;
						
						setMarkers(0, 1);
						if( active2 ) {
							setCellVisible(18, 39, true );
							setFlag10(18, 40, false );
						} else {
							setCellVisible(18, 39, false );
							setFlag10(18, 40, true );
						}
						playSfx(49);
					}			
				}
		}
		
		updateFade();
	}
	
	if (state == 2)
	{
	
		// Cleared before drawing, so the cached layers are painted once per request rather than
		// every frame.
		if( networkError ) {
			networkError = false;
		
			CanvasBase.setGraphics( graphics );
			fillBackground( 0xff2c84fc );
			CanvasBase.setClip(0, 0, CanvasBase.getScreenWidth(), CanvasBase.getScreenHeight() );
			Sprite.drawBucket(6);
			Sprite.drawBucket(11);
			if( phase3 != 0 ) Sprite.drawBucket(1);
			processTiles(18, false, 0, 0 );
			CanvasBase.setGraphics( (Graphics) null);
		}
		
		final int shake = getShake();	
		
		if (phase3 == 0) {
			drawBackground(CanvasBase.currentGraphics);
			Sprite.drawBucket(1);
			processTiles(18, false, shake, 0 );
			// Bit 0x200 of the clock flips every 512 ms, making entry 0 blink while hudVisible is
			// set.
			if( (System.currentTimeMillis() & 0x200) != 0 && hudVisible ) {
				drawEntry(18, 0, 0, 0 );
			}
		}
		
		if( phase3 != -1 ) {
			drawTextAt(new StringBuffer().append( "" ).append( getText( bonusType ) ).toString(), 18, 42, shake, 0 );
		
		}
		
		if (gameState == 1 && hapticPulse && !timeExpired) {
		
			// The text offset comes from column 5 of entry 33 shifted left by 2, and is reset so
			// later text is unaffected.
			clipShift = getSpriteCoord( 18, 33, 5) << 2;
			drawTextAt( shaderName, 18, 33, 8, 0 );
			
			clipShift = -1;
		}
	}
	}


	/**
	 * Does nothing while the menu is hidden; otherwise tiles 32 and 37 take frame 1 once the
	 * countdown has expired, else frame 0.
	 */
	private static void refreshOptionIcons() {
		
		if (!hapticPulse) return;
		if (timeExpired) {
			setTile(18, 32, 17, 1);
			setTile(18, 37, 17, 1);
		} else {
			setTile(18, 32, 17, 0);
			setTile(18, 37, 17, 0);
		}
	}


	/**
	 * Shows or hides every option widget together and records the state in hapticPulse, which
	 * gates the countdown text and refreshOptionIcons.
	 */
	private static void setMenuVisible(boolean visible) {
		hapticPulse = visible;
		
		int _visible;
		if (visible) {
			_visible = 1;
		} else {
			_visible = 0;
		}
		
		setTile(18, 14, 10, _visible);
		setTile(18, 15, 17, _visible);
		setFlag10(18, 16, visible);
		setFlag10(18, 17, visible);
		setTile(18, 18, 17, _visible);
		setTile(18, 19, 25, _visible);

		if (visible) {
			setFlag10(18, 20, true);
			setFlag10(18, 22, false);
			setTile(18, 21, 17, 1);
		} else {
			setFlag10(18, 20, visible);
			setFlag10(18, 22, visible);
			setTile(18, 21, 17, _visible);
		}

		setFlag10(18, 23, visible);
		setFlag10(18, 24, visible);
		setTile(18, 25, 17, _visible);
		setTile(18, 26, 25, _visible);

		if (visible) {
			setFlag10(18, 27, true);
			setFlag10(18, 29, false);
			setTile(18, 28, 17, 1);
		} else {
			setFlag10(18, 27, false);
			setFlag10(18, 29, false);
			setTile(18, 28, 17, 0);
		}

		setFlag10(18, 30, visible);
		setFlag10(18, 31, visible);
		setTile(18, 32, 17, _visible);
		setTile(18, 34, 25, _visible);

		// Tiles 36 and 37 are alternatives for the 30-credit option: 37 is shown once the
		// countdown has expired, 36 before it.
		if (visible && timeExpired) {
			setFlag10(18, 35, true);
			setFlag10(18, 38, false);
			setTile(18, 36, 17, 0);
			setTile(18, 37, 17, 1);
		} else if (visible) {
			setFlag10(18, 35, true);
			setFlag10(18, 38, false);
			setTile(18, 36, 17, 1);
			setTile(18, 37, 17, 0);
		} else {
			setFlag10(18, 35, false);
			setFlag10(18, 38, false);
			setTile(18, 36, 17, 0);
			setTile(18, 37, 17, 0);
		}

		setMarkers(0, 1);
	}


	/**
	 * Toggles entries 1 to 3 and hudVisible, which gates the blinking entry in the draw step.
	 */
	private static void setSoundFlags(boolean flagsM12) {
		setFlag10(18, 1, flagsM12);
		setFlag10(18, 2, flagsM12);
		setFlag10(18, 3, flagsM12);
		hudVisible = flagsM12;
	}

	/**
	 * Derives the sweep range from the frame bounds of entry 1. Example: x plus offset 10 and
	 * width 64 give center 42, bounds 10 and 74, and step (64/16)*3 = 12. Widths below 16 give
	 * step 0.
	 */
	private static void initBoard2() {
		short baseY = getSpriteCoord( 18, 1, 2);
		int spriteIndex = getSpriteCoord( 18, 1, 5);
		int frame = getSpriteCoord( 18, 1, 6);
		sprites[ spriteIndex ].getFrameBounds( frame, 0, barRect, 0);
		cameraShakeY = baseY + barRect[0];
		cameraShakeX = cameraShakeY + (barRect[2] >> 1);
		
		cameraShakeY = cameraShakeX - (barRect[2] >> 1);
		cameraShakeTime = 	cameraShakeX + (barRect[2] >> 1);
		cameraShakeDecay = (barRect[2] / 16 ) * 3;
		cameraLocked = true;
		

		checkpointY = 0;
		checkpointIndex = 0;
		
		// Resets all three step counters to 2.
		for( int id = 0; id < 3; id++ ) {
			stepCounters[ id ] = 2;
		}
	}
	
	private static void updateCursor() {
		switch( gameState ) {
			case 6:
				// State 6 queues a command once 4000 ms have passed since the sweep stopped, then
				// falls through to keep the sweep moving.
				if( System.currentTimeMillis() - frameStartNanos > 4000L ) {
					queueCommand( 1 );
				}
			case 3:
			case 4:
			
			//sweep back and forth between the two bounds
			int strafeX = getSpriteCoord( 18, 2, 2);
			if( cameraLocked ) {
				strafeX += cameraShakeDecay;
			} else {
				strafeX -= cameraShakeDecay;
			}
			// An overshoot is reflected back inside and flips direction. Example: bound 74, x 70,
			// step 12 gives 82, which becomes 66 moving left.
			if( strafeX > cameraShakeTime ) {
				strafeX = cameraShakeTime - (strafeX - cameraShakeTime);
				cameraLocked = false;
			} else if ( strafeX < cameraShakeY ) {
				strafeX = cameraShakeY + (cameraShakeY - strafeX);
				cameraLocked = true;
			}
			setTile(18, 2, 2, strafeX );
			
			break;
		}
		
	}


	/**
	 * Picks a row whose weight range covers a random value. Example: weights 50, 30, 20 and value
	 * 60 skip the first (50 ≤ 60) and pick the second (80 > 60). Rows whose column 6 fails
	 * isButtonEnabled are skipped but still add their weight; if none matches, the index stays 0.
	 */
	private static void pickStartLevel() {
		checkpointY = checkpointX;
		checkpointIndex = 0;

		//weighted random pick among the entries of this type
		int randomValue = nextRandomRange(  0, 100);
		int accumulator = 0;
		
		for( int id = 0; id < countOfType( checkpointX ); id++ ) {
			final short score = getSpriteCoord( 66, 0 + countBefore( checkpointX) + id, 10);
			final boolean inRange = isButtonEnabled( getSpriteCoord( 66, 0 + countBefore(checkpointX) + id, 6) );
			if( accumulator + score > randomValue && inRange ) {
				checkpointIndex = 0 + countBefore( checkpointX) + id;
				return;
			}
			accumulator += score;
		}
	}


	/**
	 * Marks the reward as shown, hides the HUD and fills the reveal widgets from the chosen row.
	 * The tier shifts the frames of entries 10 and 11 by 5 and 10.
	 */
	private static void showLevelInfo() {
		checkpointReached = true;
		setSoundFlags(false);
		
		final short movie = getSpriteCoord( 66, 0 + checkpointIndex, 6);
		final short video = getSpriteCoord( 66, 0 + checkpointIndex, 7);
		final short subtitle = getSpriteCoord( 66, 0 + checkpointIndex, 11);
		final short song = getSpriteCoord( 66, 0 + checkpointIndex, 12);
		
		setFlag10( 18, 4, true);
		setTile(18, 10, 8, 5 + checkpointY );
		setTile(18, 11, 8, 10 + checkpointY );
		
		setTile(18, 10, 16, movie );
		setTile(18, 11, 16, video );
		
		setTile(18, 10, 17, 1);
		setTile(18, 11, 17, 1);

		setTile(18, 9, 5, subtitle );
		setTile(18, 9, 6, song );
		setFlag10( 18, 9, true );
		
		setCellFrame(18, 13, 1);
		
		setMarkers(0, -1);
	}

	/**
	 * Rows of table 66 are taken as grouped by type in the order 0, 1, 2, so a type's first row is
	 * the sum of the counts before it; any id other than 0 or 1 gets the count of types 0 and 1
	 * together.
	 */
	private static int countBefore( int id ) {
		if( id == 0 ) return 0;
		if( id == 1 ) return 0 + countOfType( 0 );
		
		return 0 + countOfType( 0 ) + countOfType( 1 );
	}
	
	/**
	 * Scans the 14 rows of table 66 and counts those whose column 8 equals id.
	 */
	private static int countOfType( int id ) {
		int count = 0;
		for( int i = 0; i < 14; i ++ ) {
			if( id == getSpriteCoord( 66, i, 8) ) {
				count ++;
			}
		}
		return count;
	}
	
	/**
	 * Only reward kinds 1, 2 and 3 unlock an item.
	 */
	private static boolean isPlayableCode( int id ) {
		if( id != 3 && id != 2 && id != 1 ) return false;
		return true;
	}

	//namely unlockable options
	private static void applyCode( int id ) {

		// Each known code increments difficulty or sets one flag; any other code is ignored.
		switch( id ) {
		case 0x1ca:
			difficulty ++;
			break;
		case 0x1cb:
			flagsM[ 2 ] = true;
			return;
		case 0x1cc:
			flagsM[ 3 ] = true;
			return;
		case 0x1cd:
			flagsM[ 1 ] = true;
			return;
		case 0x1ce:
			cellOpen[ 3 ] = true;
			return;
		case 0x1cf:
			cellOpen[ 2 ] = true;
			return;
		default:
			break;
		}
	}
	
	/**
	 * Maps an item id to its slot and returns that slot's unlock count.
	 */
	private static final int getTileValue(int paramInt)
	{
		int i = mapItemToIndex(paramInt);
		return unlockCounts[i];
	}
	
}
