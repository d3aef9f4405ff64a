/*
 * Keeps a level's tile data as groups of short records, loads them from byte resources, animates
 * and draws them each frame, and records the results when a level ends. loadTiles parses a
 * resource into two parallel tables: levelMapsB keeps the loaded values and tileGrid is the
 * working copy that play changes, and restoreTiles copies the first over the second. The group
 * helpers load or release whole lists of group indices. Each frame, updateTiles moves value timers
 * and then calls advanceAnimations, and processTiles walks one group and chooses drawing code by
 * the type word in slot 0 of each record. onLevelComplete opens later levels and updates stars,
 * bonus and high score, and all of this state is static and shared.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas
{
	private static int phase; // id menu a mostrar
	private static boolean s_isAppletLoading;
	private static boolean s_paused2;
	private static int animationTick;
	private static int s_bonusTimer;
	private static boolean levelClearMessagePending = false;
	private static boolean s_soundOn3 = true;
	private static int s_menuIndex = 0;
	private static int s_frameCountdown = 3;
	private static boolean debugOverlay = false;
	private static String[] labels;
	private static int s_actionHeight;
	private static int s_menuCodeA;
	private static int s_menuCodeB;
	private static int animStrip;
	private static int animFrameA;
	private static int animFrame;
	private static int keys;
	private static int waveAnimID;
	private static int waveOriginal;
	private static int levelProgress;

	/**
	 * World and level indices used for every per-level table, as in
	 * visitedCells[mode][levelIndex].
	 */
	public static int levelIndex;
	public static int mode;

	private static byte[] tileData;
	private static byte[] levelData;

	private static boolean active2;
	private static int animFrameB;
	private static Graphics graphics;
	private static byte[] imageData;
	private static int groupId;
	private static int previousHighScore;
	private static int[][] blockShapes;
	// score targets of the current level
	private static int[] thresholds;
	private static boolean levelsReleased;
	public static boolean backlightOn;
	public static int bonusCount;
	private static int bestCounts2;

	/**
	 * Indexed as group, entry, slot: slot 0 is the entry type and slot 4 the length word, so each
	 * record holds 5 plus that many shorts.
	 */
	private static short[][][] tileGrid;
	/**
	 * Holds the values as loaded, in the same shape as tileGrid; restoreTiles copies these over
	 * tileGrid.
	 */
	private static short[][][] levelMapsB;
	// last animation tick processed for each tile group
	private static int[] colorRamp;
	/**
	 * Multiplier applied to every frame duration in advanceAnimations.
	 */
	private static int groupExtent;
	// index of the 2002 marker entry in the group being drawn
	private static int soundLength;
	private static boolean drawMarks;
	private static boolean gridDirty;

	private static String[] coinLabels;

	private static int[] levelFeatureGroups;
	private static int[] aiEntityGroupA;
	private static int[] bossLevelTiles;
	private static int[] _menuTiles;
	private static int[] aiEntityGroupB;
	private static int[] aiEntityGroupC;
	private static int[] helperSpriteGroup;

	private static int lastRow; // ultimo mundo desbloqueado
	/**
	 * Best count of score targets reached per level, from 0 to 3; it only ever rises.
	 */
	private static int[][] levelStars;
	private static int finalBonus;
	private static int bonusThisLevel;
	// bit flags of the score targets reached per level
	private static int[][] stars2;
	private static boolean[][] completedLevels;
	private static boolean[][] visitedCells;
	private static int[][] highScores;

	static short bonusTimer2;
	private static int baseScore;
	private static int bonusScore;
	private static boolean armed;
	private static int bonusCount2;

	// animation sets indexed by sprite id
	public static AnimationSet[] sprites;

	/**
	 * Opens the next level or world in visitedCells first, then scores the level only while
	 * backlightOn is set; unlockBonusLevel runs in both cases.
	 */
	private static void onLevelComplete()
	{
		//logica de desbloqueo de niveles
	    new StringBuffer().append("s_worldToLoad ===================================================== ").append(mode);
	    new StringBuffer().append("s_levelToLoad ===================================================== ").append(levelIndex);
		
		// Levels 0 to 7 open the following level of the same world.
		if ((levelIndex + 1) < 9) {
			//NEXT Level Available
			visitedCells[mode][levelIndex + 1] = true;
			 
		} else if ((levelIndex == 9) && (!visitedCells[2][0]) && (mode==0))
		{
			// Finishing level 9 of world 0 opens world index 2 at level 0, and the visited check
			// stops this from running again once it is open.
			visitedCells[2][0] = true; // abrimos mundo 3 nivel 1
			lastRow = 2;
		} else if ((levelIndex == 9) && ((mode + 1) < 5) && (!visitedCells[mode+1][0]) && (mode!=0))
		{
			 
			// Other worlds open mode + 1 while it stays below 5, and lastRow records the newest
			// world.
			visitedCells[mode+1][0] = true; // abrimos el siguiente mundo al terminar el 10mo el nivel
			lastRow = mode+1;
		}
		
		if(backlightOn)
    	{
		completedLevels[mode][levelIndex] = true;
		
		// Only when bestCounts2 is positive is a new random base bonus drawn; otherwise
		// bonusThisLevel keeps its earlier value. Below 10 the ranges are 1-5 or 6-10, from 10
		// upward they are 6-10 or 11-15, and active2 always picks the lower range.
		if(bestCounts2 > 0){
			if(bestCounts2 < 10){
				if (active2) {
					bonusThisLevel = randomRange(1, 5);
				} else {
					bonusThisLevel = randomRange(6, 10);
				}
				 
			} else {
				if (active2) {
					bonusThisLevel = randomRange(6, 10);
				} else {
					bonusThisLevel = randomRange(11, 15);
				}
				 
			}
		}
		// calculamos los bonus
					
	
		int newVal1 = 0;
	
	//aqui obtenemos el valor favorable y comprobamos si (mejor puntaje) >= (algun objetivo)  si lo es, anotamos ese objetivo conseguido en 1 + bonus extra
		int objetivoBronce = thresholds[13];
		int objetivoPlata = thresholds[14];
		int objetivoOro = thresholds[15];
		
		
	  // Integer percentage of baseScore: with baseScore 1234 and bonusCount2 2, 18510 / 100 gives
	  // 185. Any value other than 1, 2 or 3 gives no bonus.
	  if(bonusCount2 == 1) // 10%
	  {
		  bonusScore = (baseScore * 10)/100; 
	  } else if(bonusCount2 == 2) // 15%
	  {
		  bonusScore = (baseScore * 15)/100;
	  }  else if(bonusCount2 == 3) // 20%
	  {
		  bonusScore = (baseScore * 20)/100;
	  } else
	  {
		  bonusScore = 0; // 0%
	  }
  	  
	  
	  // Each target is checked on its own against baseScore + bonusScore. A total of 1419 against
	  // targets 1000, 1400 and 1800 sets bits 0 and 1 (value 3), makes newVal1 2, and adds 2, or 4
	  // when active2 is false.
	  if( (baseScore+bonusScore) >= objetivoBronce){
		  //bronce
		  newVal1++;
		  stars2[mode][levelIndex] |= (1 << 0);
		  if(active2){
				bonusThisLevel++;  //extra bonus por lograr un logro
			  } else{
				bonusThisLevel+=2;  //extra bonus por lograr un logro
			  }
	  }
	  
	  if( (baseScore+bonusScore) >= objetivoPlata){
		  //plata
		  newVal1++;
		  stars2[mode][levelIndex] |= (1 << 1);
		  if(active2){
			bonusThisLevel++;  //extra bonus por lograr un logro
		  } else{
			bonusThisLevel+=2;  //extra bonus por lograr un logro
		  }
	  } 
	  
	  if( (baseScore+bonusScore) >= objetivoOro){
	      //oro
		  newVal1++;  
		  stars2[mode][levelIndex] |= (1 << 2);
		  if(active2){
			bonusThisLevel++;  //extra bonus por lograr un logro
		  } else{
			bonusThisLevel+=2;  //extra bonus por lograr un logro
		  }
	  }
	  
	  
	 
	  
	 // Stars only go up, so a weaker replay keeps the earlier count.
	 if(newVal1>levelStars[mode][levelIndex]){
				levelStars[mode][levelIndex] = newVal1;
	 }  
		  
		//anotamos la mejor puntuacion
	previousHighScore = highScores[mode][levelIndex];
	// previousHighScore keeps the old best before it is overwritten, and armed is true only for a
	// strictly higher total; a tie leaves it false.
	if( (baseScore+bonusScore) > highScores[mode][levelIndex] )
	{
		   
		highScores[mode][levelIndex] = (baseScore+bonusScore); //actualizamos el score
		armed = true;
	} else
	{
		armed = false;
	}
	
	
	    //verificar si ganamos un achievement    
	    checkAchievements();
	    
	   
	   // The running total grows only inside the backlightOn branch.
	   finalBonus = finalBonus+bonusThisLevel; // el total global de bonus obtenidos
	    
    	}
		unlockBonusLevel(mode);
	}

	
	/**
	 * Binds the stored graphics, clips to the full screen and calls Sprite.drawBucket(6), then
	 * detaches the graphics. Any exception from clearLevels is swallowed, so levelsReleased is
	 * always set.
	 */
	private static void exitGame()
	{
		setGraphics(graphics);
		setClip(0, 0, getScreenWidth(), getScreenHeight());
		Sprite.drawBucket(6);
		setGraphics(null);
		try
		{
		clearLevels();
		}
		catch(Exception e)
		{
	
		}
		levelsReleased = true;
	}

	/**
	 * Makes two passes: the first counts the entries of type 312 and the second fills an array of
	 * exactly that size with their indices. Types 301, 312, 305, 312 give {1, 3}, and a group with
	 * none returns null.
	 */
	private static short[] findSpecialTiles(int index, int type)
	{
		int count = 0;
		for(int z = 0; z < tileGrid[index].length; z++)
		{
			if(getSpriteCoord(index, z, 0) == 312)
			{
				count++;
			}
		}
		if(count == 0)
		{
			return null;
		}
		short[] tiles = new short[count];
		int count2 = 0;
		for(int z = 0; z < tileGrid[index].length; z++)
		{
			if(getSpriteCoord(index, z, 0) == 312)
			{
				tiles[count2] = (short)z;
				count2++;
			}
		}
		
		
		
		return tiles;
	}

	/**
	 * Releases every group listed in levelFeatureGroups that is still loaded and skips those
	 * already null.
	 */
	private static void loadGroupA()
	{
		 // Level sprites.
		for (int k = 0; k < levelFeatureGroups.length; k++)
		{
			if (tileGrid[levelFeatureGroups[k]] != null) {
				releaseTiles(levelFeatureGroups[k], false);
			}
		}
		
	}

	/**
	 * Releases the loaded groups from aiEntityGroupB, aiEntityGroupC and helperSpriteGroup,
	 * matching ensureGroupE, F and G.
	 */
	private static void loadGroupsEFG()
	{
		
		for (int k = 0; k < aiEntityGroupB.length; k++)
		{
			if (tileGrid[aiEntityGroupB[k]] != null) {
				releaseTiles(aiEntityGroupB[k], false);
			}
		}

		for (int k = 0; k < aiEntityGroupC.length; k++)
		{
			if (tileGrid[aiEntityGroupC[k]] != null) {
				releaseTiles(aiEntityGroupC[k], false);
			}
		}
		
		for (int k = 0; k < helperSpriteGroup.length; k++)
		{
			if (tileGrid[helperSpriteGroup[k]] != null) {
				releaseTiles(helperSpriteGroup[k], false);
			}
		}
	}

	/**
	 * Releases the loaded groups from aiEntityGroupA, bossLevelTiles and _menuTiles, matching
	 * ensureGroupB, C and D.
	 */
	private static void loadGroupsBCD()
	{
		
		// tile sprites.
		for (int k = 0; k < aiEntityGroupA.length; k++)
		{
			if (tileGrid[aiEntityGroupA[k]] != null) {
				releaseTiles(aiEntityGroupA[k], false);
			}
		}

		for (int k = 0; k < bossLevelTiles.length; k++)
		{
			if (tileGrid[bossLevelTiles[k]] != null) {
				releaseTiles(bossLevelTiles[k], false);
			}
		}

		for (int k = 0; k < _menuTiles.length; k++)
		{
			if (tileGrid[_menuTiles[k]] != null) {
				releaseTiles(_menuTiles[k], false);
			}
		}

	}


	/**
	 * Loads only groups that are still null, so repeated calls do no work and never reset tiles
	 * that are already loaded.
	 */
	private static void ensureGroupA()
	{		// Level sprites.
		for (int k = 0; k < levelFeatureGroups.length; k++)
		{
			if (tileGrid[levelFeatureGroups[k]] == null) {
				loadTiles(levelFeatureGroups[k], false);
			}
		}
	}

	private static void ensureGroupE()
	{
		for (int k = 0; k < aiEntityGroupB.length; k++)
		{
			if (tileGrid[aiEntityGroupB[k]] == null) {
				loadTiles(aiEntityGroupB[k], false);
			}}
	}

	private static void ensureGroupF()
	{
		for (int k = 0; k < aiEntityGroupC.length; k++)
		{
			if (tileGrid[aiEntityGroupC[k]] == null) {
				loadTiles(aiEntityGroupC[k], false);
			}}
	}

	private static void ensureGroupG()
	{
		
		for (int k = 0; k < helperSpriteGroup.length; k++)
		{
			if (tileGrid[helperSpriteGroup[k]] == null) {
				loadTiles(helperSpriteGroup[k], false);
			}
		}
	}

	private static void ensureGroupB()
	{
		// tile sprites.
		for (int k = 0; k < aiEntityGroupA.length; k++)
		{
			if (tileGrid[aiEntityGroupA[k]] == null) {
				loadTiles(aiEntityGroupA[k], false);
			}
		}
	}

	private static void ensureGroupC()
	{
		for (int k = 0; k < bossLevelTiles.length; k++)
		{
			if (tileGrid[bossLevelTiles[k]] == null) {
				loadTiles(bossLevelTiles[k], false);
			}
		}
	}

	private static void ensureGroupD()
	{
		for (int k = 0; k < _menuTiles.length; k++)
		{
			if (tileGrid[_menuTiles[k]] == null) {
				loadTiles(_menuTiles[k], false);
			}
		}
	}


	/**
	 * Clears both the working and loaded tables for the group, so the next loadTiles reads the
	 * resource again. The early return happens only when both tables are null.
	 */
	private static void releaseTiles(int index, boolean flag)
	{
		if(tileGrid == null && levelMapsB == null)
		{
			return;
		}
		if(tileGrid[index] != null)
		{
			for(int x = 0; x < tileGrid[index].length; x++)
			{
				tileGrid[index][x] = null;
			}
			tileGrid[index] = null;
		}
		if(levelMapsB[index] != null)
		{
			for(int x = 0; x < levelMapsB[index].length; x++)
			{
				levelMapsB[index][x] = null;
			}
			levelMapsB[index] = null;
		}
		
	}

	/**
	 * If the group is already loaded it is not read again; the working copy is just reset from
	 * levelMapsB.
	 */
	private static void loadTiles(int index2, boolean flag)
	{
		if(tileGrid[index2] != null)
		{
			if(levelMapsB[index2] != null)
			{
				restoreTiles(index2);
			}
			return;
		}
		byte[] data = BaseCanvas.readBytes(index2);
		int index = 0;
		int total = 0;
		
		// each entry: 8 header bytes followed by (length + 1) shorts
		for(int x = 0; x < data.length;)
		{
			total++;
			x += 8;
			// First pass only counts entries; the length word sits at byte 8 of each entry. A
			// length of 20 makes the entry 8 + 42 = 50 bytes.
			x += (BaseCanvas.readShort(data, x) + 1) << 1;
		}
		index = 0;
		tileGrid[index2] = new short[total][];
		levelMapsB[index2] = new short[total][];
		for(int x = 0; x < total; x++)
		{
			 
			// 5 + length shorts equals the 8 header bytes plus the (length + 1) shorts, so index
			// advances by exactly one entry: length 20 gives 25 shorts, which is 50 bytes.
			int length = 5 + BaseCanvas.readShort(data, (index + 8));
			levelMapsB[index2][x] = new short[length];
			tileGrid[index2][x] = new short[length];
			// array points at the loaded copy, so the fix-ups below are kept in levelMapsB and
			// reach tileGrid through restoreTiles.
			short[] array = levelMapsB[index2][x];
			for(int j = 0; j < length; j++)
			{
				array[j] = BaseCanvas.readShort(data, index);
				index += 2;
			}
			// For type 301 records, slot 20 starts at 6400. When slot 7 is non-negative, slot 6
			// values -3 and -2 become bits 0x400 and 0x200 of slot 7 and slot 6 is zeroed; slot 6
			// of -2 with slot 7 of 3 gives 515. advanceAnimations tests these bits.
			if(array[0] == 301)
			{
				array[20] = 6400;
				int num4;
				if((num4 = array[7]) >= 0)
				{
					switch(array[6])
					{
					case -3:
						num4 |= 0x400;
						break;
					case -2:
						num4 |= 0x200;
						break;
					}
					array[6] = 0;
					array[7] = (short)num4;
				}
			}
			// Type 312 records start slot 19 at 6400, the floor that updateTiles returns it to.
			if(array[0] == 312)
			{
				array[19] = 6400;
			}
		}
		restoreTiles(index2);
	}

	/**
	 * Copies 5 + slot 4 shorts of each record, which is the whole record because both copies were
	 * sized from the same length word.
	 */
	private static void restoreTiles(int index)
	{
		for(int x = levelMapsB[index].length - 1; x >= 0; x--)
		{
			for(int z = (5 + levelMapsB[index][x][4]) - 1; z >= 0; z--)
			{
				tileGrid[index][x][z] = levelMapsB[index][x][z];
			}
		}
	}

/**
 * Clears only the first 100 labels, so coinLabels must hold at least 100 entries.
 */
private static void clearMessages()
{
    for (int i = 0; i < 100; i++) {
        coinLabels[i] = null;
    }
}

	/**
	 * Reads the working copy: group, entry, slot.
	 */
	static short getSpriteCoord(int type, int index1, int index2)
	{
		return tileGrid[type][index1][index2];
	}

	/**
	 * Reads slot 2 from the loaded copy, so changes made by setTile do not show here.
	 */
	private static short getTileKind(int index1, int index2)
	{
		return levelMapsB[index1][index2][2];
	}

	private static void setTile(int index1, int index2, int index3,int val)
	{
		tileGrid[index1][index2][index3] = (short)val;
	}

	/**
	 * Returns the first entry whose slot 1 equals type, or -1 when none does.
	 */
	private static int findTileIndex(int index1, int type)
	{
		for(int x = 0; x < tileGrid[index1].length; x++)
		{
			if(type == getSpriteCoord(index1, x, 1))
			{
				return x;
			}
		}
		return -1;
	}

	/**
	 * Sets slot 22 to y and slot 23 to 0 on every type 312 entry of group 11; processTiles adds
	 * these slots as x and y offsets when it draws an entry's attachments.
	 */
	private static void resetGateTimers(int z, int y, int x)
	{
		for(int i = 0; i < tileGrid[11].length; i++)
		{
			short[] sprite;
			if((sprite = tileGrid[11][i])[0] == 312)
			{
				sprite[22] = (short)y;
				sprite[23] = 0;
			}
		}
	}

	/**
	 * A type 312 entry with slot 15 or slot 20 equal to 2 goes back to slot 15 = 1 with slots 20,
	 * 21 and 24 cleared. Those last two are the frame step and frame timer, so its animation
	 * restarts at frame 0.
	 */
	private static void resetTimers(int index)
	{
		for(int x = 0; x < tileGrid[index].length; x++)
		{
			short[] sprite;
			if((sprite = tileGrid[index][x])[0] == 312)
			{
				if(sprite[15] == 2)
				{
					sprite[15] = 1;
					sprite[20] = 0;
					sprite[21] = 0;
					sprite[24] = 0;
				}
				else if(sprite[20] == 2)
				{
					sprite[15] = 1;
					sprite[20] = 0;
					sprite[21] = 0;
					sprite[24] = 0;
				}
			}
		}
	}

	/**
	 * Returns slot 17 of the first type 312 entry whose slot 20 is 2, or -1.
	 */
	private static int findActiveTileValue(int index)
	{
		for(int x = 0; x < tileGrid[index].length; x++)
		{
			short[] sprite;
			if((sprite = tileGrid[index][x])[0] == 312)
			{
				if(sprite[20] == 2)
				{
					return sprite[17];
				}
			}
		}
		return -1;
	}

	/**
	 * s_bonusTimer runs in every phase except 14. For type 312, slot 18 latches to 1 once slot 20
	 * is nonzero and slot 9 is 2 or 3, and nothing here clears it again. While it is set, slot 19
	 * rises toward 7680; otherwise it falls back to 6400. Type 301 does the same with slot 19 as
	 * the switch and slot 20 as the value.
	 */
	private static void updateTiles(int index)
	{
		if (phase !=14) {
			s_bonusTimer += BaseCanvas.elapsedMillis;
		}
		for(int x = 0; x < tileGrid[index].length; x++)
		{
			short[] sprite;
			if((sprite = tileGrid[index][x])[0] == 312)
			{
				if (((sprite[20] != 0) && (sprite[9] == 2 || sprite[9] == 3))) {
					sprite[18] = 1;
				}
				if(sprite[18] == 1)
				{
					// Rises at 6400 per second in integer math: at 50 ms per frame it adds 320, so
					// it goes from 6400 to 7680 in 4 frames.
					sprite[19] += 6400 * BaseCanvas.elapsedMillis / 1000;
					sprite[19] = (short)BaseCanvas.capAt7680(sprite[19], 7680);
				}
				else if(sprite[19] > 6400)
				{
					sprite[19] -= 6400 * BaseCanvas.elapsedMillis / 1000;
					sprite[19] = (short)BaseCanvas.maxInt(sprite[19], 6400);
				}
			}
			else if(sprite[0] == 301)
			{
				if(sprite[19] == 1)
				{
					sprite[20] += 6400 * BaseCanvas.elapsedMillis / 1000;
					sprite[20] = (short)BaseCanvas.capAt7680(sprite[20], 7680);
				}
				else if(sprite[20] > 6400)
				{
					sprite[20] -= 6400 * BaseCanvas.elapsedMillis / 1000;
					sprite[20] = (short)BaseCanvas.maxInt(sprite[20], 6400);
				}
			}
		}
		advanceAnimations(index);
	}

	/**
	 * Must run after updateTiles in the same frame. The tick guard stops a group from advancing
	 * twice when it is updated more than once per tick.
	 */
	private static void advanceAnimations(int index)
	{
		short step2;
		int i;
		short step;
		AnimationSet seq;
		// each group advances at most once per tick
		if (colorRamp[index] == animationTick)
		{
			return;
		}
		colorRamp[index] = animationTick;

		//animaciones 301
		for(int x = 0; x < tileGrid[index].length; x++)
		{
			short[] sprite;
			if((sprite = tileGrid[index][x])[0] == 301)
			{
				short type = sprite[5];
				seq = sprites[type];
				step2 = sprite[6];
				short chain;
				if((chain = sprite[7]) >= 0 && seq != null)
				{
					// The frame changes when the accumulated time reaches duration × groupExtent,
					// and then the timer restarts at 0 and drops any surplus. A duration of 2 with
					// groupExtent 50 needs 100 ms; at 40 ms per frame that happens on the third
					// tick.
					int timer = sprite[13] + BaseCanvas.elapsedMillis;
					if((chain & 0x600) != 0)
					{
						// one-shot animation: stops on its last frame
						int sub = chain & -1537;
						// -1537 is ~0x600, so this clears the two mode bits and leaves the
						// animation index.
						i = seq.getFrameCount(sub);
						if(step2 < i - 1)
						{
							if(timer >= seq.getFrameDuration(sub, step2) * groupExtent)
							{
								timer = 0;
								sprite[6] = (short)((step2 + 1) % i);
							}
						}
						else
						{
							// Slot 12 marks that the last frame has been reached.
							sprite[12] = 1;
						}
					}
					else
					{
						i = seq.getFrameCount(chain);
						if(timer >= seq.getFrameDuration(chain, step2) * groupExtent)
						{
							timer = 0;
							sprite[6] = (short)((step2 + 1) % i);
						}
					}
					sprite[13] = (short)timer;
				}
			}
			
		}
		
//animaciones 312	
for(int x = 0; x < tileGrid[index].length; x++)
		{
			short[] sprite;
			if((sprite = tileGrid[index][x])[0] == 312)
			{
				short type = sprite[5];
				short frame = sprite[6];
				// While slot 20 is 1 or 2 and slot 7 is non-negative, slot 7 replaces slot 6 as
				// the animation; the step is kept in slot 21 and the timer in slot 24.
				if(sprite[7] >= 0 && (sprite[20] == 1 || sprite[20] == 2))
				{
					frame = sprite[7];
				}
				step = sprite[21];
				if((seq = sprites[type]) != null)
				{
					int timer = sprite[24] + BaseCanvas.elapsedMillis;
					i = seq.getFrameCount(frame);
					if(timer >= seq.getFrameDuration(frame, step) * groupExtent)
					{
						timer = 0;
						sprite[21] = (short)((step + 1) % i);
					}
					sprite[24] = (short)timer;
				}
			}
			
		}
}

	/**
	 * Runs processTiles on group 25 with isDrawing false, which is the only mode in which type 312
	 * entries are drawn.
	 */
	private static void activateTiles(int index)
	{
		processTiles(25, false, 0, 0);

	}


	/**
	 * With isDrawing true, type 312 entries are skipped and the flag is passed on to drawCell.
	 */
	private static void drawTiles(int index, boolean flag)
	{
		processTiles(index, true, 0, 0);
	}

	/**
	 * drawMarks limits the pass to entries up to the 2002 marker and gridDirty skips the entries
	 * before it, so with both set only the marker is handled. With no marker the index is -1:
	 * drawMarks then skips every entry, while gridDirty skips none.
	 */
	private static void processTiles(int index, boolean isDrawing, int offsetX, int offsetY)
	{
		soundLength = -1;
		for(int i = 0; i < tileGrid[index].length; i++)
		{
			if(tileGrid[index][i][0] == 2002)
			{
				soundLength = i;
				break;
			}
		}

		for(int x = 0; x < tileGrid[index].length; x++)
		{
			if(!(drawMarks && x > soundLength))
			{
				if(gridDirty && x < soundLength)
				{
					continue;
				}
				short[] array;
				short type = (array = tileGrid[index][x])[0];
				// In phases 32 and 33 with s_soundOn3 off, only type 302 entries get through.
				if (s_soundOn3 || !(phase == 32 || phase == 33) || type == 302)
				{
				switch(type)
				{
				case 304:
					if(array[11] != 0)
					{
						blendCoord(index, x, offsetX, 0, -1, -1);
					}
					break;
				// Sets debugOverlay, then, when slot 17 is 1, slot 18 picks the output: 1 draws
				// the entry, 0 draws slot 16 as text, and 2 draws coinLabels at this entry's
				// index.
				case 302:
				    debugOverlay = true;
				    if (array[17] == 1 && array[18] == 1)
				    {
				        drawEntry(index, x, offsetX, 0);
				        break;
				    }
				    if (array[17] == 1 && array[18] == 0)
				    {
				        drawTextAt(new StringBuffer().append("").append(array[16]).toString(), index, x, offsetX, 0);
				        break;
				    }
				    if (array[17] == 1 && array[18] == 2)
				    {
				        drawLabel(coinLabels[x], null, index, x, offsetX, 0);
				        break;
				    }
				    break;
				// Filled rectangle when slot 7 is set: x and y from slots 2 and 3, size from slots
				// 5 and 6. Only x is shifted by offsetX.
				case 305:
					if(array[7] != 0)
					{
						int x2 = ((array = tileGrid[index][x])[2] + offsetX);
						int y2 = array[3];
						int width = (array[5] + x2);
						int height = (array[6] + y2);
						// Slot 9 goes in the top byte: slots 255, 16, 32, 48 give 0xFF102030.
						int rgb = ((array[9] & 255) << 24) | ((array[10] & 255) << 16) | ((array[11] & 255) << 8) | ((array[12] & 255) << 0);
						BaseCanvas.currentGraphics.setColor(rgb);
						BaseCanvas.currentGraphics.fillRect(x2, y2, width - x2, height - y2);
					}
					break;
				// Triangle with corners in slots 2-3, 5-6 and 7-8, drawn only when slot 13 is set
				// and slot 9 is nonzero. Slot 15 equal to 1 fills it; anything else draws three
				// lines.
				case 307:
					if(array[13] != 0)
					{
						int x2 = (array = tileGrid[index][x])[2];
						int y2 = array[3];
						int x3 = array[5];
						int y3 = array[6];
						int x4 = array[7];
						int y4 = array[8];
						int r = array[10] & 255;
						int g = array[11] & 255;
						int b = array[12] & 255;
						int rgb = ((array[9] & 255));
						if(rgb != 0)
						{
							rgb <<= 24;
							rgb |= (r << 16);
							rgb |= (g << 8);
							rgb |= (b << 0);
							if(array[15] == 1)
							{
								BaseCanvas.setColor(rgb);
								fillTriangle(x2, y2, x3, y3, x4, y4);
							}
							else
							{
								BaseCanvas.setColor(rgb);
								drawLine(x2, y2, x3, y3);
								drawLine(x3, y3, x4, y4);
								drawLine(x4, y4, x2, y2);
							}
						}
					}
					break;
				// Slot 8 turns it on. When slot 11 is zero the id in slot 9 is drawn, otherwise
				// the id in slot 10, found by matching slot 1 through findTileIndex; only positive
				// ids are drawn.
				case 310:
					if(array[8] == 0)
					{
						break;
					}
					if(array[11] == 0)
					{
						if(array[9] > 0)
						{
							drawCell(index, findTileIndex(index, array[9]), isDrawing, offsetX, 0);
						}
					}
					else if(array[10] > 0)
					{
						drawCell(index, findTileIndex(index, array[10]), isDrawing, offsetX, 0);
					}
					break;
				case 301:
					if(array[10] != 0)
					{
						drawCell(index, x, isDrawing, offsetX, 0);
					}
					break;
				// Drawn only in the non-drawing pass and only when slot 15 is set. Attachments are
				// offset by slots 22 and 23, and when slot 20 is 1 the positive ids in slots 26
				// and 31 replace those in 14 and 30.
				case 312:
					if(array[15] != 0 && !isDrawing)
					{
						debugOverlay = false;
						if (s_soundOn3 || !(phase == 32 || phase == 33) || array[14] > 0)
						{
						drawCellOffset(index, x, offsetX, 0);
						if(array[14] > 0)
						{
							if (array[20] == 1 && array[26] > 0)
							{
								drawEntry(index, findTileIndex(index, array[26]), offsetX + array[22], 0 + array[23]);
							}
							else
							{
								drawEntry(index, findTileIndex(index, array[14]), offsetX + array[22], 0 + array[23]);
							}
						}


						if (array[20] == 1 && array[31] > 0)
						{
							drawCell(index, findTileIndex(index, array[31]), false, offsetX + array[22], 0 + array[23]);
						} else if (array[30] > 0)
						{
							drawCell(index, findTileIndex(index, array[30]), false, offsetX + array[22], 0 + array[23]);
						}


					}
					}
					break;
				}
				}
			}
		}
	}

	/**
	 * Only y gets the offset; result needs at least four elements, and slots 5 and 6 are copied as
	 * stored.
	 */
	private static void getTileBounds(int row, int index, int offsetX, int offsetY, int[] result)
	{
		short[] tileData = tileGrid[row][index];
		result[0] = tileData[2];
		result[1] = (tileData[3] + offsetY);
		result[2] = tileData[5];
		result[3] = tileData[6];
		
	}
	
	/**
	 * Writes slot 17 of an entry in group 20, the value processTiles checks on type 302 entries.
	 */
	private static void setTileFlag17(int row, int index, boolean flag) {
	    if (flag) {
	        tileGrid[20][index][17] = (short)1;
	    } else {
	        tileGrid[20][index][17] = (short)0;
	    }
	}

	/**
	 * Stores the value in slot 17 of entry 0 of group 55.
	 */
	private static void setExitValue(int value) {
	    tileGrid[55][0][17] = (short)value;
	}

	
	/**
	 * Slot 10 is the switch processTiles checks before drawing a type 301 entry.
	 */
	private static boolean isFlagged(int i) {
	    return tileGrid[16][i][10] == 1;
	}

    private static void setFlag10(int tileIndex, int flagIndex, boolean flag) {
        if (flag) {
            tileGrid[tileIndex][flagIndex][10] = (short)1;
        } else {
            tileGrid[tileIndex][flagIndex][10] = (short)0;
        }
    }

	private static void clearFlag10(int z) {
	    tileGrid[20][z][10] = (short)0;
	}

}
