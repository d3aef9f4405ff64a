/*
 * Parses the binary resources kept in numbered packs into the static game fields, builds sprite
 * sheets whose caching follows per-pack record tables, and offers level-type and dialog helpers.
 * Every reader shares one cursor, blinkCounter, which each parse resets to 0 before reading a new
 * byte array and then advances byte by byte. loadPath sets basePath, and sprite creation matches
 * its record tables against that path, so a pack must be loaded before sprites are built from it.
 * A level is loaded in two steps: loadLevelDefinition reads the header and saves the cursor in
 * dataEnd, then setupLevel resumes from there for the body of that level type.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
    /**
     * Five ints per record, read as pack number, a second value that is not read here, two offsets
     * and a module count or index; createSpriteFromPacks uses it for module caching.
     */
    private static int[] palette;
    /**
     * Five-int records of pack, an unread value, two offsets and a data value, which drive palette
     * caching in createSpriteFromPacks.
     */
    private static int[] packSpriteIds;
    /**
     * Five-int records whose first int is compared with the pack path; the last three ints feed
     * cacheFrame.
     */
    private static int[] cachePackIds;
    /**
     * Flat list of pairs, a pack number followed by a sprite id; each pair that matches the loaded
     * pack and sprite turns caching on.
     */
    private static int[] cellHeights;
    private static boolean active;
    private static boolean paused4;
    private static boolean running;
    /**
     * Shared read cursor for readByte, readShort, readInt and the array readers, so two parses
     * must never run at the same time.
     */
    private static int blinkCounter;
    public static int score;
    public static int currentLevel;
    public static boolean[] flags;
    private static byte[] mapData;
    private static byte[] saveData2;
    private static byte[] levelCounts;
    private static int confirmState;
    private static int holdState;
    private static String statusText;
    private static int bufferPos;
    private static boolean gameOver;
    private static Graphics screenGraphics2;
    private static char[] charBuffer;
    private static byte[] levelData4;
    private static long startTime;
    public static int cursorPos2;
    public static int lives2;
    public static int cursorLimit;
    public static int gameState2;
    private static int levelFlagsBits;
    private static int cameraX2;
    private static boolean musicPlaying;
    private static int levelScore;
    private static int[] thresholds;
    private static int trackCount;
    private static int[] angleTable;
    private static int[] maxHitPoints;
    private static int[] attackPower2;
    private static byte[] chunkData;
    private static byte[] tileFlags;
    private static byte[] colorRemap;
    private static int bubbleCount;
    private static short[] bubbleX;
    private static short[] animFrames;
    private static byte[] ammoCount2;
    private static byte[] ammoMax;
    private static byte[] ammoType;
    private static int ballCount;
    private static short[] ballX;
    private static short[] ballY;
    private static byte[] animCounts;
    private static byte[] ballColors;
    private static byte[] ballFlags;
    /**
     * Holds the first-bubble bytes that setupLevel stores in reverse order of reading.
     */
    private static byte[] saveBuffer;
    private static int randomCounter;
    private static int repeatLimit;
    private static int repeatsLeft;
    public static int bunchTop;
    private static boolean paused;
    public static final int[] colorTable;
    private static int nextBubbleType;
    private static boolean dragging2;
    private static boolean chooseLeft;
    /**
     * Big-endian ints read from resource 1 of pack "/13", preceded in the file by their count.
     */
    private static int[] levelCodes;
    private static byte[] atanTable2;
    public static int baseX;
    public static int dropPercent;
    public static int lowThreshold;
    public static int midThreshold;
    public static int highThreshold;
    public static int maxThreshold;
    private static int floorY;
    private static int bunchColorBase;
    private static Unit[][] bubbleGrid;
    static int difficulty;
    private static int levelBase;
    private static short[] tileTypes;
    private static int levelTimerA;
    private static int levelTimerB;
    private static int levelTimerC;
    private static byte[] charWidths;
    private static byte[] charHeights;
    private static short[] rotateKeys;
    private static short[] rotateValues;
    static boolean[] enabledFlags;
    private static short[] bonusThresholds;
    private static int levelCount;
    private static byte[] colorRange;
    private static byte[] hudDigitsA;
    private static byte[] endlessMaxRun;
    private static byte[] spawnIntervals;
    private static byte[][] endlessSeedTable;
    private static byte[][] patterns;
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
    private static int peakScoreB;
    private static int[] endlessRowColors;
    private static int endlessLineY;
    private static int fillRate;
    private static int comboReset;
    private static int bonusTimer;
    private static int destroyedBubbleCount;
    private static int animRange;
    private static int dragFromY;
    private static int bonusCount2;
    private static int flowCounter;
    private static int leftDeckIndex;
    private static int rightDeckIndex;
    public static SpriteSheet[] sprites;
    private static byte[] levelData;
    /**
     * Cursor position just past the level header, which setupLevel restores before it reads the
     * body.
     */
    private static int dataEnd;
    /**
     * Screen size in pixels, used to centre positions and dialogs; 400 / 2 = 200 is the centre
     * column.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    static MIDlet midlet;
    /**
     * Path of the pack opened last; sprite record filters compare it with "/" plus a pack number.
     */
    private static String basePath;
    private static InputStream resourceStream;
    /**
     * Forwards spriteId and variant to createSpriteFromPacks with zeros for the last two
     * arguments.
     */
    private static SpriteSheet createSprite(int spriteId, int variant, boolean flagA, boolean flagB) {
        return createSpriteFromPacks(spriteId, variant, 0, 0);
    }

    /**
     * Loads resource spriteId from the current pack into a new sheet, then applies caching from
     * three record tables and a pair list, keeping only entries whose pack equals basePath, and
     * finally applies a colour effect chosen for a few fixed pack and sprite pairs.
     */
    private static SpriteSheet createSpriteFromPacks(int spriteId, int param2, int param3, int param4) {
        SpriteSheet spriteSheet = new SpriteSheet();
        // readResource reads from whichever pack loadPath opened last, so the caller must load the
        // pack first.
        spriteSheet.load(readResource(spriteId), 0);
        int unusedCounter = 0;
        int id = spriteId;
        SpriteSheet sheet = spriteSheet;
        new StringBuffer().append("Check sprite ").append(id).append(" .................. ").toString();
        int cursor = 0;
        boolean found = false;

        // 1) packSpriteIds
        do {
            // A non-negative result from findSlot is used as the start of a five-int record and a
            // negative one ends the loop; moving the cursor 5 ahead makes the next search resume
            // after the record just used.
            if ((cursor = findSlot(packSpriteIds, id, cursor)) >= 0) {
                int pack = packSpriteIds[cursor];
                int offX = packSpriteIds[cursor + 2];
                int offY = packSpriteIds[cursor + 3];
                int data = packSpriteIds[cursor + 4];
                cursor += 5;

                // Records for other packs are skipped, so the same sprite id can carry different
                // settings in each pack.
                if (basePath.equals("/" + pack)) {
                    // Equal offsets cache one palette entry, while different offsets cache the
                    // range between them.
                    if (offX == offY) {
                        sheet.cachePalette(data, offX, -1);
                    } else {
                        sheet.cachePaletteRange(data, offX, offY, -1);
                    }
                    found = true;
                }
            }
        } while (cursor >= 0);

        // 2) cachePackIds
        cursor = 0;
        do {
            if ((cursor = findSlot(cachePackIds, id, cursor)) >= 0) {
                int offX = cachePackIds[cursor];
                int offY = cachePackIds[cursor + 2];
                int data = cachePackIds[cursor + 3];
                int data2 = cachePackIds[cursor + 4];
                cursor += 5;

                // The first int of the record is the pack number here, even though the variable is
                // named offX.
                if (basePath.equals("/" + offX)) {
                    sheet.cacheFrame(data2, offY, data);
                    found = true;
                }
            }
        } while (cursor >= 0);

        // 3) palette
        cursor = 0;
        do {
            if ((cursor = findSlot(palette, id, cursor)) >= 0) {
                int pack = palette[cursor];
                int offX = palette[cursor + 2];
                int offY = palette[cursor + 3];
                int info = palette[cursor + 4];

                new StringBuffer().append("Cache module sprite ").append(id).append(" pack ").append(pack).append(" offset ").append(cursor).toString();

                cursor += 5;

                if (basePath.equals("/" + pack)) {
                    // A negative info value means "all modules up to that count": info -3 caches
                    // modules 0, 1 and 2, while a value of 0 or more caches just that module.
                    if (info < 0) {
                        for (int i = 0; i < -info; i++) {
                            sheet.cacheModule(i, offX, offY, -1);
                        }
                    } else {
                        sheet.cacheModule(info, offX, offY, -1);
                    }
                    found = true;
                }
            }
        } while (cursor >= 0);

        // 4) cellHeights: pack/sprite pairs
        for (int k = 0; k < cellHeights.length; k += 2) {
            int pack = cellHeights[k];
            int flag0 = cellHeights[k + 1];
            // Scanning every pair without breaking lets several matching pairs appear; each one
            // simply turns caching on again.
            if (flag0 == id && basePath.equals("/" + pack)) {
                sheet.setCacheEnabled(true);
            }
        }

        // 5) effect mode for specific pack/sprite pairs
        int mode = -1;

        // The branches are exclusive, so each pack and sprite pair gets at most one effect mode,
        // and -1 means no effect.
        if (basePath.equals("/2") && id == 1) {
            mode = 0;
        } else if (basePath.equals("/8") && (id == 0 || id == 1 || id == 2 || id == 3)) {
            mode = 2;
        } else if (basePath.equals("/8") && (id == 10 || id == 11 || id == 12 || id == 13 || id == 8)) {
            mode = 1;
        } else if (basePath.equals("/3") && id == 9) {
            mode = 1;
        }

        if (mode != -1) {
            spriteSheet.applyColorEffect(mode);
        }

        return spriteSheet;
    }

    /**
     * Loads the shared lookup tables from pack "/13". Any exception is swallowed, which leaves the
     * fields assigned before the failure and the later ones unchanged.
     */
    private static void loadTables() {
        String tag = "LoadTables ";
        try {
            loadPath("/13");
            int index = 0;
            // Resource 0 holds a fixed sequence of length-prefixed arrays, which must be read in
            // exactly this order.
            byte[] bytes = readResource(0);
            blinkCounter = 0;
            tileTypes = readShortArray(bytes);
            rotateKeys = readShortArray(bytes);
            rotateValues = readShortArray(bytes);
            Unit.offsetDX = readByteArray(bytes);
            Unit.offsetDY = readByteArray(bytes);
            Unit.oppositeSlot = readByteArray(bytes);
            // This array is read and discarded so that the cursor moves on to bonusThresholds.
            readByteArray(bytes);
            bonusThresholds = readShortArray(bytes);
            int resourceIndex = 1;
            byte[] bytes2 = readResource(resourceIndex);
            byte[] bytes3 = bytes2;
            blinkCounter = 0;
            resetBuffer();
            // Resource 1 starts with a big-endian count, so bytes 00 00 00 03 give three codes,
            // each a big-endian int.
            int[] codes = new int[(bytes3[blinkCounter++] & 0xFF) << 24 | (bytes3[blinkCounter++] & 0xFF) << 16 | (bytes3[blinkCounter++] & 0xFF) << 8 | bytes3[blinkCounter++] & 0xFF];
            for(int k = 0; k < codes.length; k++) {
                codes[k] = (bytes3[blinkCounter++] & 0xFF) << 24 | (bytes3[blinkCounter++] & 0xFF) << 16 | (bytes3[blinkCounter++] & 0xFF) << 8 | bytes3[blinkCounter++] & 0xFF;
            }

            levelCodes = codes;
            atanTable2 = readByteArray(bytes3);
            // This fixed list of 7 to 28 replaces the tileTypes values read from resource 0 above.
            tileTypes = new short[]{ 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 };
            return;
        } catch(Exception exception) {
            return;
        }
    }

    /**
     * Opens the pack for slot and parses the header of resource levelIndex, resetting the
     * cursor-related counters (cursorPos2 to 0, cursorLimit to -1, lives2 to 1). Errors are
     * swallowed.
     */
    private static void loadLevelDefinition(int levelIndex, int slot) {
        String tag = "LoadLevelDefinitionFile ";
        try {
            String path;
            loadPath(path = Renderable.levelPackPaths[slot]);
            int resourceIndex = levelIndex;
            levelData = readResource(levelIndex);
            resetBuffer();
            blinkCounter = 0;
            cursorPos2 = 0;
            cursorLimit = -1;
            lives2 = 1;
            readLevelParams(levelData);
            // The cursor is saved here because later calls reuse blinkCounter, and setupLevel
            // reloads this position to read the body.
            dataEnd = blinkCounter;
            return;
        } catch(Exception exception) {
            return;
        }
    }

    /**
     * Must run after loadLevelDefinition, because it reads levelData starting at dataEnd and
     * dispatches on the gameState2 that the header set.
     */
    private static void setupLevel() {
        baseX = getSpriteValue(3, 7, 3);
        dropPercent = getSpriteValue(3, 7, 6);
        short spriteA = getSpriteValue(3, 7, 3);
        short spriteB = getSpriteValue(3, 9, 6);
        // Values are 16.16 fixed point, set at 25, 50, 75 and 90 percent of spriteB above spriteA;
        // spriteA 10 and spriteB 200 give low = 60 << 16, and integer division makes spriteB 7
        // give only 1 at 25 percent.
        lowThreshold = (spriteA << 16) + (spriteB*25/100 << 16);
        midThreshold = (spriteA << 16) + (spriteB*50/100 << 16);
        highThreshold = (spriteA << 16) + (spriteB*75/100 << 16);
        maxThreshold = (spriteA << 16) + (spriteB*90/100 << 16);
        blinkCounter = dataEnd;
        Unit.clearLevel();
        switch(gameState2) {
        case 0:
        {
            String label = "Normal";
            Unit.loadLevelUnits(levelData);
            break;
        }
		
        case 2:
        {
            String label = "ENDLESS";
            byte[] bytes = levelData;
            try {
                // The first byte is the number of starting lines and the next int is the number of
                // per-level records that follow.
                byte count = readByte(bytes);
                levelCount = readInt(bytes);
                new StringBuffer().append("m_endless_num_levels ").append(levelCount).toString();
                // Tables are sized for 20 records, so a levelCount above 20 throws inside the loop
                // and the catch below ends this case.
                colorRange = new byte[20];
                hudDigitsA = new byte[20];
                endlessMaxRun = new byte[20];
                spawnIntervals = new byte[20];
                endlessSeedTable = new byte[20][5];
                patterns = new byte[20][5];
                startPowerupChance = new byte[20];
                resetPowerupChance = new byte[20];
                powerupChanceStep = new byte[20];
                levelTimerStartA = new byte[20];
                levelTimerStartB = new byte[20];
                levelTimerStartC = new byte[20];
                doubleProbTable = new byte[20][6];
                tripleProbTable = new byte[20][4];
                // Each record is 30 signed bytes in this order: four single values, two groups of
                // five, six single values, then four triple and six double entries.
                for(int i = 0; i < levelCount; i++) {
                    colorRange[i] = readByte(bytes);
                    hudDigitsA[i] = readByte(bytes);
                    endlessMaxRun[i] = readByte(bytes);
                    spawnIntervals[i] = readByte(bytes);
                    for(int j = 0; j < 5; j++) {
                        endlessSeedTable[i][j] = readByte(bytes);
                    }
					
                    for(int j = 0; j < 5; j++) {
                        patterns[i][j] = readByte(bytes);
                    }

                    startPowerupChance[i] = readByte(bytes);
                    resetPowerupChance[i] = readByte(bytes);
                    powerupChanceStep[i] = readByte(bytes);
                    levelTimerStartA[i] = readByte(bytes);
                    levelTimerStartB[i] = readByte(bytes);
                    levelTimerStartC[i] = readByte(bytes);
                    tripleProbTable[i][0] = readByte(bytes);
                    tripleProbTable[i][1] = readByte(bytes);
                    tripleProbTable[i][2] = readByte(bytes);
                    tripleProbTable[i][3] = readByte(bytes);
                    doubleProbTable[i][0] = readByte(bytes);
                    doubleProbTable[i][1] = readByte(bytes);
                    doubleProbTable[i][2] = readByte(bytes);
                    doubleProbTable[i][3] = readByte(bytes);
                    doubleProbTable[i][4] = readByte(bytes);
                    doubleProbTable[i][5] = readByte(bytes);
                }

                peakScoreB = 0;
                comboTimer2 = 0;
                comboStep = 0;
                bonusCount = 0;
                destroyedBubbleCount = 0;
                // The sum is computed before the shift, since + binds tighter than <<, so the
                // line's y is a 16.16 value taken from bunchTop.
                endlessLineY = (bunchTop + 9 + 10 << 16) - 1114112;
                createBubble(39, 0, 0, 0, 4194308);
                setSpritePosition(0, screenWidth >> 1 << 16, endlessLineY);
                // Together with the call above, this creates bubbles at column offsets -6 to 6, 13
                // in all, on row 0.
                for(int i = 1; i <= 6; i++) {
                    createBubble(39, 0, i, 0, 4194308);
                    createBubble(39, 0, -i, 0, 4194308);
                }

                endlessLineCount = 0;
                startLevel(0);
                // count is a signed byte, so a negative value adds no lines.
                for(int i = 0; i < count; i++) {
                    addEndlessLine();
                }

                endlessRowColors = new int[12];
                buildEndlessRow();
                // bonusCount has just been set to 0, so record 0 sets the rate: a value of 4 gives
                // fillRate 12 / 4 + 1 = 4 and comboReset -4, and a 0 entry throws
                // ArithmeticException, which the catch absorbs.
                comboReset = -(fillRate = 12 / hudDigitsA[bonusCount] + 1);
                bonusTimer = 0;
                Unit.initEndless();
                break;
            } catch(Exception exception) {
                break;
            }
        }
		
        case 3:
        {
            String label = "CLOUD";
            loadLevelState(levelData);
            break;
        }
        case 9:
        {
            String label = "FLOW";
            loadLevels(levelData);
            break;
        }
        case 10:
        {
            String label = "FLOW";
            byte[] bytes = levelData;
            Unit.loadLevelUnits(bytes);
            Unit.pendingTurnEnd = true;
            flowCounter = 0;
            setSpritePosition(0, screenWidth >> 1 << 16, (bunchTop + 9 + 10 << 16) - 1114112);
            break;
        }
        case 11: 
        {
            String label = "BLITZMODE";
            loadBlitzConfig(levelData);
            break;
        }  
        default:
        {
            String label = "default";
            break;
        }
        }
        // Bit 0 of the header flags locks the squad.
        if((levelFlagsBits & 1) != 0) {
            Unit.setSquadLocked(true, true);
        }
        // A little-endian count of first-bubble bytes follows the type-specific body for every
        // level type.
        int cellCount = readInt(levelData);
        randomCounter = cellCount;
        repeatLimit = cellCount;
        int n = cellCount;
        new StringBuffer().append("m_nFirstBubbleCount ").append(repeatLimit).append(" m_nFirstBubbleCursor ").append(randomCounter).toString();
        // Bytes are stored in reverse: with a count of 3, bytes b0, b1 and b2 go to saveBuffer[2],
        // [1] and [0].
        while(n-- > 0) {
            saveBuffer[n] = readByte(levelData);
        }
        loadTriggers(levelData);
        if(sprites[29] != null) {
            // The module heights of sprite 29 plus 9 are added before the shift, giving a 16.16
            // floor; without that sheet the floor is 0.
            floorY = bunchTop + sprites[29].getModuleHeight(0) + sprites[29].getModuleHeight(4) + 9 << 16;
        } else {
            floorY = 0;
        }
    }

    /**
     * Reloads level content, using currentLevel as the pack slot and score as the resource index.
     * Only types 0 and 3 get their body parsed; other types read only the header.
     */
    public static void loadWave() {
        try {
            int level = currentLevel;
            String path;
            loadPath(path = Renderable.levelPackPaths[level]);
            int index;
            byte[] bytes = readResource(index = score);
            resetBuffer();
            blinkCounter = 0;
            readLevelParams(bytes);
            // gameState2 is taken from the header just read, so the wave's own file decides which
            // parser runs.
            switch(gameState2) {
	
            case 0:
            {
                String label = "Normal";
                Unit.loadLevelUnits(bytes);
                return;
            }
	
            case 3:
            {
                String label = "CLOUD";
                loadLevelState(bytes);
                return;
            }
	
            default:
                break;
            }
        } catch(Exception exception) {
            return;
        }
        String message = "Trying to load a wave from an unsupported level type.";
    }

    /**
     * Parses the fixed-layout level header with little-endian reads. Unnamed reads skip fields to
     * keep the cursor aligned, and any exception, such as a count larger than its array, stops
     * parsing and leaves the fields read so far.
     */
    private static void readLevelParams(byte[] bytes) {
        try {
            gameState2 = readByte(bytes);
            levelFlagsBits = readByte(bytes);
            cameraX2 = readShort(bytes);
            readByte(bytes);
            readByte(bytes);
            readShort(bytes);
            readByte(bytes);
            readByte(bytes);
            readShort(bytes);
            repeatsLeft = readByte(bytes);
            musicPlaying = readByte(bytes) != 0;
            readByte(bytes);
            readByte(bytes);
            readInt(bytes);
            levelScore = readInt(bytes);
            readInt(bytes);
            readInt(bytes);
            levelBase = readByte(bytes);
            difficulty = readByte(bytes);
            levelTimerA = readByte(bytes);
            levelTimerB = readByte(bytes);
            levelTimerC = readByte(bytes);
            // Each of the 22 bytes is copied into both charHeights and charWidths.
            for(int i = 0; i < 22; i++) {
                byte value = readByte(bytes);
                charHeights[i] = value;
                charWidths[i] = value;
            }

            int paramCount;
            if((paramCount = readInt(bytes)) != 16) {
                new StringBuffer().append("numparams ").append(paramCount).toString();
                String param2 = "LevelParams.PARAMCOUNT 16";
                String param3 = "WARNING: Level PARAMETER COUNT IS NOT CORRECT";
            }
            // Exactly min(paramCount, 16) ints are read; slots beyond a shorter count become 0.
            for(int i = 0; i < 16; i++) {
                thresholds[i] = i < paramCount ? readInt(bytes) : 0;
            }

            bunchColorBase = thresholds[6];
            // bunchColorBase always ends at 0 here, whatever thresholds[6] holds.
            bunchColorBase = 0;
            trackCount = readInt(bytes);
            // Each track record takes 9 bytes: two shorts and five bytes, the last of which is
            // skipped.
            for(int i = 0; i < trackCount; i++) {
                angleTable[i] = readShort(bytes);
                maxHitPoints[i] = readShort(bytes);
                attackPower2[i] = readByte(bytes);
                chunkData[i] = readByte(bytes);
                tileFlags[i] = readByte(bytes);
                colorRemap[i] = readByte(bytes);
                readByte(bytes);
            }

            readShort(bytes);
            readShort(bytes);
            readByte(bytes);
            readByte(bytes);
            readByte(bytes);
            readByte(bytes);
            readByte(bytes);
            // Bubble and ball records each take 9 bytes, and the two skipped bytes sit before the
            // last field.
            bubbleCount = readInt(bytes);
            for(int i = 0; i < bubbleCount; i++) {
                bubbleX[i] = readShort(bytes);
                animFrames[i] = readShort(bytes);
                ammoCount2[i] = readByte(bytes);
                ammoMax[i] = readByte(bytes);
                readByte(bytes);
                readByte(bytes);
                ammoType[i] = readByte(bytes);
            }

            ballCount = readInt(bytes);
            for(int i = 0; i < ballCount; i++) {
                ballX[i] = readShort(bytes);
                ballY[i] = readShort(bytes);
                animCounts[i] = readByte(bytes);
                ballColors[i] = readByte(bytes);
                readByte(bytes);
                readByte(bytes);
                ballFlags[i] = readByte(bytes);
            }

            return;
        } catch(Exception exception) {
            return;
        }
    }

    /**
     * Returns a signed value from -128 to 127 and advances the shared cursor by one.
     */
    public static byte readByte(byte[] bytes) {
        byte result;
        return result = bytes[blinkCounter++];
    }

    /**
     * Little-endian: bytes 34 12 give 0x1234, and the cast sign-extends, so FF FF gives -1.
     */
    public static short readShort(byte[] bytes) {
        short result;
        return result = (short)((bytes[blinkCounter++] & 0xFF | (bytes[blinkCounter++] & 0xFF) << 8));
    }

    /**
     * Little-endian 32-bit value, so bytes 01 00 00 00 give 1.
     */
    public static int readInt(byte[] bytes) {
        int result;
        return result = bytes[blinkCounter++] & 0xFF | (bytes[blinkCounter++] & 0xFF) << 8 | (bytes[blinkCounter++] & 0xFF) << 16 | (bytes[blinkCounter++] & 0xFF) << 24;
    }

    /**
     * Unlike readShort, both the big-endian int length and each element here are big-endian: 00 00
     * 00 02 01 00 FF FE gives [256, -2].
     */
    private static short[] readShortArray(byte[] bytes) {
        int length;
        short[] result = new short[length = (bytes[blinkCounter++] & 0xFF) << 24 | (bytes[blinkCounter++] & 0xFF) << 16 | (bytes[blinkCounter++] & 0xFF) << 8|bytes[blinkCounter++] & 0xFF];
        for(int i = 0; i < result.length; i++) {
            result[i] = (short)((bytes[blinkCounter++] & 0xFF) << 8 | bytes[blinkCounter++] & 0xFF);
        }

        return result;
    }

    /**
     * The length is a big-endian int, followed by that many signed bytes taken through readByte.
     */
    private static byte[] readByteArray(byte[] bytes) {
        int length;
        byte[] result = new byte[length = (bytes[blinkCounter++] & 0xFF) << 24 | (bytes[blinkCounter++] & 0xFF) << 16 | (bytes[blinkCounter++] & 0xFF) << 8|bytes[blinkCounter++] & 0xFF];
        for(int i = 0; i < result.length; i++) {
            result[i] = readByte(bytes);
        }

        return result;
    }

    /**
     * Walks the parallel arrays saveData2, mapData and levelCounts, returning the largest
     * levelCounts value seen before the first entry that comes after the pair (currentLevel,
     * score); with no such entry it returns the maximum over all entries, or 0 when the arrays are
     * empty.
     */
    private static int maxBubbleLevel() {
        byte best = 0;
        for(int i = 0; i < saveData2.length; i++) {
            // Stops when currentLevel is below saveData2[i], or equal to it with score below
            // mapData[i]; for entries (0,0), (0,5), (1,0) with counts 2, 3, 4 and level 0, score
            // 3, the result is 2.
            if(currentLevel <= saveData2[i] && (currentLevel != saveData2[i] || score < mapData[i])) {
                return best;
            }
            if(best < levelCounts[i]) {
                best = levelCounts[i];
            }
        }
		
        return best;
    }

    /**
     * Rebuilds the deck sprite sheets. It reads a mapping resource from pack "/10", then creates
     * sheets from packs "/8" and "/9", calling loadPath before each group so that the per-pack
     * records in createSpriteFromPacks match.
     */
    private static void loadSprites(boolean fullDetail) {
        animRange = leftDeckIndex;
        dragFromY = rightDeckIndex;
        loadPath("/10");

        int offset;
        // The resource index is bonusCount2 plus four per left-deck index, so animRange 2 and
        // bonusCount2 1 read resource 9.
        byte[] bytes = readResource(offset = bonusCount2 + (animRange << 2));

        byte[] bytes2 = bytes;
        byte[] bytes3 = bytes;

        boolean[] mask;
        if(bytes.length <= 0) {
            mask = null;
        } else {
            int size;
            // The mapping is a list of 4-byte records, each a little-endian key and value; the
            // size is taken from the key of the last record, and any key or value above size+1
            // throws.
            boolean[] maskA = new boolean[(size = (bytes3[bytes3.length - 4] & 0xFF) + ((bytes3[bytes3.length - 3] & 0xFF) << 8)) + 2];
            boolean[] maskB = new boolean[size + 2];
            for(int k = 0; k < maskA.length; k++) {
                maskA[k] = false;
                maskB[k] = false;
            }
            int pos = 0;
            int quads = bytes3.length >> 2;
            // A record sets its value in maskA and its key in maskB.
            for(int k = 0; k < quads; k++) {
                int key = (bytes3[pos++] & 0xFF) + ((bytes3[pos++] & 0xFF) << 8);
                maskA[(bytes3[pos++] & 0xFF) + ((bytes3[pos++] & 0xFF) << 8)] = true;
                maskB[key] = true;
            }

            // Indices that never appear as a key are also marked in maskA, so maskA is true for
            // every value and for every non-key.
            for(int k = 0; k < maskA.length; k++) {
                if(!maskB[k]) {
                    maskA[k] = true;
                }
            }
            mask = maskA;
        }
        boolean[] maskOuter = mask;
        resetBuffer();
        loadPath("/8");
        // Sheets 18, 17, 55 and 56 are built only once and kept across calls, while 104 and 30 are
        // rebuilt every time.
        if(sprites[18] == null) {
            SpriteSheet[] arr = sprites;
            int id = 0 + animRange;
            arr[18] = createSpriteFromPacks(id, 1, 0, 0);
        }
        if(sprites[17] == null) {
            SpriteSheet[] arr = sprites;
            int id = 0 + dragFromY;
            arr[17] = createSpriteFromPacks(id, 1, 0, 0);
        }
		
        SpriteSheet[] arr = sprites;
        int id = 10 + animRange;
        // Sheet 104 receives the raw mapping bytes and applies them for the current bonusCount2.
        arr[104] = createSpriteFromPacks(id, 1, 0, 0);
        sprites[104].setMapping(bonusCount2, bytes2);
        sprites[104].applyMapping(bonusCount2);
        if(sprites[55] == null) {
            SpriteSheet[] arr2 = sprites;
            arr2[55] = createSpriteFromPacks(8, 1, 0, 0);
        }
        if(sprites[56] == null) {
            SpriteSheet[] arr2 = sprites;
            arr2[56] = createSpriteFromPacks(9, 1, 0, 0);
        }
		
        resetBuffer();
        loadPath("/9");
        SpriteSheet[] arr2 = sprites;
        arr2[30] = createSpriteFromPacks(7, 1, 0, 0);
        int detail = 1;
        // fullDetail passes 15 instead of 1 as the second argument when sheet 69 is created.
        if(fullDetail) {
            detail = 15;
        }
        SpriteSheet[] arr3 = sprites;
        arr3[69] = createSpriteFromPacks(1, detail, 0, 0);
        resetBuffer();
    }

    /**
     * Clears the sprite groups 8 and 9, then marks the given cell in each group; -1 leaves that
     * group cleared.
     */
    private static void setSlots(int hold, int confirm) {
        confirmState = confirm;
        holdState = hold;
        resetSpritesFor(8);
        resetSpritesFor(9);
        if(confirmState != -1) {
            setCellState(9, confirmState, 1);
        }
        if(holdState != -1) {
            setCellState(8, holdState, 1);
        }
    }

    /**
     * Types 13 and 14 select next type 19, and 14 also ends the game; type 15 selects 18, and any
     * other type leaves nextBubbleType unchanged.
     */
    private static void setLevelType(int type) {
        if(type == 13) {
            nextBubbleType = 19;
            return;
        }
        if(type == 14) {
            nextBubbleType = 19;
            gameOver = true;
            return;
        }
        if(type == 15) {
            nextBubbleType = 18;
        }
    }

    /**
     * Same clearing as setSlots, but with both slots set to -1.
     */
    private static void resetSlots2() {
        holdState = -1;
        confirmState = -1;
        resetSpritesFor(8);
        resetSpritesFor(9);
    }

    /**
     * Always passes true for wait and centres the dialog vertically (120 on a 240-pixel screen).
     */
    private static void showMessage(int messageId, int param, boolean wait, boolean hold) {
        showMessage(messageId, param, true, hold, screenHeight >> 1);
    }

    /**
     * Shows the text as given, passing 1 as the dialog parameter instead of type and using the
     * vertical centre.
     */
    private static void showMessage(String text, int type, boolean wait, boolean hold) {
        showDialog(text, 1, wait, hold, screenHeight >> 1, -1, -1);
    }

    private static void showMessage(int messageId, int param, boolean wait, boolean hold, int y) {
        showMessage(messageId, param, wait, hold, y, -1, -1);
    }

    /**
     * Looks up the text for messageId through getString; an x or extra value of -1 leaves the
     * choice to showDialog.
     */
    private static void showMessage(int messageId, int param, boolean wait, boolean hold, int y, int x, int extra) {
        int index = messageId;
        showDialog(getString(messageId), param, wait, hold, y, x, extra);
    }
}
