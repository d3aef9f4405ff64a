/**
 * Runs a bubble board that grows by rows, together with its trigger, layout and timer state, all
 * held in static fields that every method shares. loadConfig reads probability tables from a byte
 * stream and lays the first 15-column row. It then calls fillLine, which chooses the colors for
 * the next row, and stepLevel, which spawns a row and moves every bubble up one row, once for each
 * remaining row. loadTriggers stores condition masks that applyTriggers tests against bits that
 * updateFlags recomputes, including rising and falling edges. loadLevels reads decoration elements
 * in two passes over one resource, and updateTimer formats the clock text and moves the shown
 * score toward its target.
 */
public final class GameScreen extends BaseCanvas
{
    private static boolean paused2       = false;

    private static String[] TOKENS;

    private static boolean loaded;

    // 读取流当前位置。
    private static int       readPos;

    private static byte[]    tileData;

    private static byte[]    levelData;

    private static byte[]    bubbleData;

    private static int       coinCount;

    private static int       comboCount3;

    private static int       doorCount;

    private static int       bonusTicks2;

    private static int       actionKind;

    private static int       countX;

    private static int       spawnTimer;

    private static int       actionTimer;

    private static int       boardHeight;

    private static int       flashTimer;

    private static Sprite    cursorSprite;

    private static long      randomSeed;

    public  static int       bestScore4;

    public  static int       gameMode2;

    /**
     * When set, updateTimer counts down from thresholds[3] instead of counting elapsedMs2 up.
     */
    private static boolean    clearedFlag;

    /**
     * Index 0 is the divisor for flag 0x10, indexes 1 and 2 are the buttonState limits, index 3 is
     * both the cellSize limit and the countdown length in milliseconds, and index 4 is the
     * cellOffset limit.
     */
    private static int[]      thresholds;

    public  static boolean    soundOn;

    public  static boolean    backlightOn;

    public  static int        playerCount;

    /**
     * getSpeedTier measures how much this grows between calls.
     */
    private static int       bestScore3;

    /**
     * A value of exactly 1 sets condition bit 0x1.
     */
    private static int       dialogHeight;

    private static int       elapsedMs2;

    /**
     * Counter compared with thresholds[3]; updateFlags sets it back to zero when it passes the
     * limit.
     */
    private static int       cellSize;

    /**
     * Counter compared with thresholds[4]; it is reset the same way as cellSize.
     */
    private static int       cellOffset;

    /**
     * Added to the score growth in getSpeedTier.
     */
    public  static int        fuel;

    public  static int        screenId;

    private static boolean   hitFlag;

    public  static int        baseY2;

    public  static int        effectVolume;

    public  static int        spacing;

    public  static int        boardOffsetX;

    private static boolean   alive;

    private static boolean endless;

    public  static boolean    soundOn2;

    public  static boolean    gameEnded;

    private static short[][][] grid;

    private static int       hintIndex;

    private static int       bonusThisLevel;

    static short[]         event;

    private static boolean   bgmPlaying;

    // 特殊颜色池，开启 bgmPlaying 时随机混入新行。
    private static int[]     enemyTypes;

    /**
     * Entry 0 holds the current head bubble of the newest row; updateFlags reads a counter through
     * the current bubble's actorIndex.
     */
    static Actor[]         entities;

    private static Sprite2[]        actors;

    private static int       anchorY2;

    private static int       anchorZ;

    private static int       fadeTimer;

    /**
     * Compared against thresholds[1] and thresholds[2] to set bits 0x80 and 0x100.
     */
    private static int      buttonState;

    private static int       colorCount;

    private static int       bonusCount5;

    private static int       decisionStep;

    private static short[]          frameIndices;

    /**
     * Target that updateTimer moves displayTime toward, after conversion with toFixed.
     */
    private static int       baseScore;

    private static short[]          animFrames;

    private static short[][]        iconRects;

    /**
     * Pool of power-up colors that stepLevel draws from for the columns picked as power-ups.
     */
    private static int[]         colorCodes;

    /**
     * Entry 0 is the number of ordinary colors; every random color is nextRandom of this value.
     */
    private static byte[]  musicRawBytes;

    /**
     * Total rows built at setup: one initial row plus this value minus one pushed rows.
     */
    private static int             levelCount;

    private static int             configCount;

    /**
     * Entry 0 is the starting power-up chance.
     */
    private static byte[]  loopBytes;

    /**
     * Entry 0 is the chance a power-up row resets to.
     */
    private static byte[]  introBytes;

    /**
     * Entry 0 is added to the power-up chance on every pushed row.
     */
    private static byte[]  outroBytes;

    private static byte[]  battleBytes;

    private static byte[]  probF;

    private static byte[]  defeatBytes;

    // 三连数量的概率分段表。
    private static byte[][]  bgmBanks;

    // 二连数量的概率分段表。
    private static byte[][]  doubleTable;

    // 已生成的行数。
    private static int     bgmVolume;

    private static int      levelIndex3;

    // 当前行出现强化球的概率。
    private static int     bgmFadeStep;

    // 下一行 15 列的颜色。
    private static int[]   bgmTrackIds;

    /**
     * Row Y in 16.16 fixed point, shared by loadConfig and stepLevel.
     */
    private static int     bgmPosition;

    private static int     bgmLength;

    /**
     * Value of bestScore3 at the previous getSpeedTier call.
     */
    private static int    fadeLevel2;

    /**
     * Value of fuel at the previous getSpeedTier call.
     */
    private static int    fadeTarget2;

    private static int    boardBottom;

    private static int    cameraStep;

    private static int    lastCameraY;

    private static int     seFadeStep;

    private static boolean   isSoundBusy;

    private static int    bumpTicks;

    private static int    bumpAmount;

    // 触发器数据：命令、选项、置位条件、清零条件、上升沿条件、下降沿条件。
    private static int[]   hiddenRows;

    /**
     * Options for each trigger slot; bit 0 makes a trigger fire once and then leave the list.
     */
    private static int[]   hiddenCols;

    /**
     * Bits that must all be set in eventFlags for the trigger to fire.
     */
    private static int[]   lockedRows;

    /**
     * Bits that must all be clear in eventFlags.
     */
    private static int[]   lockedCols;

    /**
     * Bits that must all have risen during the current applyTriggers pass.
     */
    private static int[]   particleLife;

    /**
     * Bits that must all have fallen during the current applyTriggers pass.
     */
    private static int[]   particleSize;

    // 触发器的检查顺序。
    private static int[]   menuOrder;

    // 触发器数量。
    private static int      particleCount;

    // 当前帧满足的条件位标。
    private static int      eventFlags;

    // 本轮新置位的条件位标。
    private static int      menuTicks;

    // 本轮新清零的条件位标。
    private static int      clearFlags;

    // 上一次的条件位标。
    private static int      menuRound;

    // 持续保持的条件位标。
    private static int      emitterX;

    private static Sequence dialogBox;

    private static Sprite    cannonSprite;

    private static int        debrisCount;

    private static int      debrisSpeed;

    private static int      debrisGravity;

    private static Sequence iconSprite;

    private static Sprite    hudIconB;

    /**
     * Animation position of hudIconB that sets condition bit 0x4.
     */
    private static int      iconKind;

    private static int      lowerA;

    private static int      panelY;

    private static int      lowerB;

    private static Sprite    buttonSprite;

    private static Sequence cornerSprite;

    private static Sprite    cursorPanel;

    private static int      cursorBaseX;

    private static int      cursorBaseY;

    private static int      drawXBase;

    /**
     * One animation per type-1 element of the loaded level, in file order.
     */
    private static Sprite[]        explosionFrames;

    /**
     * One flag per sprites[] slot (107 entries) that marks slots loaded for the level; element
     * types 0 to 20 map to slots 79 to 99.
     */
    private static boolean[]       explosionActive;

    /**
     * One frame bit mask per element type (21 entries); it resets to 1 when levels are cleared.
     */
    private static int[]        explosionX;

    private static int[]        explosionY;

    private static Sprite    bannerSprite;

    private static Sprite[]        reflectionSprites;

    // 时间显示文本（ASCII）。
    private static byte[]    timeText;

    // 当前显示的分数，逐步追向目标分数。
    private static int         displayTime;

    private static String       levelLabel;

    private static int      alarmTicks;

    private static int      alarmFrames;

    public  static Sequence[]      sprites;

    /**
     * Reads levelCount as a byte and configCount as an int, then one record per config, then
     * builds the whole starting board; the shared readPos cursor must already point at the start
     * of this block.
     */
    private static void loadConfig(final byte[] data)
    {
        try
        {
            levelCount    = readByte(data);
            configCount   = readInt(data);

            new StringBuffer().append("m_blitzmode_num_configs ").append(configCount);

            // Each table holds one entry, and only index 0 of any of them is read by the code
            // here.
            musicRawBytes  = new byte[1];
            loopBytes      = new byte[1];
            introBytes     = new byte[1];
            outroBytes     = new byte[1];
            battleBytes    = new byte[1];
            probF          = new byte[1];
            defeatBytes    = new byte[1];
            doubleTable    = new byte[1][6];
            bgmBanks       = new byte[1][4];

            int index = 0x00000000;

            while (index < configCount)
            {
                // Each record is 17 bytes in this fixed order: seven single values, four
                // triple-count bands, then six double-count bands.
                musicRawBytes[index] = readByte(data);
                loopBytes[index]     = readByte(data);
                introBytes[index]    = readByte(data);
                outroBytes[index]    = readByte(data);
                battleBytes[index]   = readByte(data);
                probF[index]         = readByte(data);
                defeatBytes[index]   = readByte(data);

                bgmBanks[index][0] = readByte(data);
                bgmBanks[index][1] = readByte(data);
                bgmBanks[index][2] = readByte(data);
                bgmBanks[index][3] = readByte(data);

                doubleTable[index][0] = readByte(data);
                doubleTable[index][1] = readByte(data);
                doubleTable[index][2] = readByte(data);
                doubleTable[index][3] = readByte(data);
                doubleTable[index][4] = readByte(data);
                doubleTable[index][5] = readByte(data);

                index ++;
            }

            // Zeroing the getSpeedTier baselines makes its first delta equal bestScore3 plus fuel.
            levelIndex3  = 0;
            soundOn2     = false;
            gameEnded    = false;
            fadeLevel2   = 0;
            fadeTarget2  = 0;
            // The + binds before <<, so this is (baseY2 + 16) << 16 minus 8 << 16; baseY2 = 100
            // gives 108 << 16.
            bgmPosition  = (baseY2 + 4 + 12 << 16) - 524288;

            // 第一行：中心列及左右各 7 列
            spawnBubble(39, 0, 0, 4194308);
            setPosition(0, (BaseCanvas.getScreenWidth() >> 1) << 16, bgmPosition);
            for (int offset = 1; offset <= 7; offset++)
            {
                spawnBubble(39,  offset, 0, 4194308);
                spawnBubble(39, -offset, 0, 4194308);
            }

            bgmVolume       = 0;
            fadeTimer       = 0;
            Sprite2.tick    = 0;
            // The power-up chance starts here; stepLevel raises it for each row and drops it back
            // after a power-up row.
            bgmFadeStep     = loopBytes[0];
            colorCount      = battleBytes[0];
            bonusCount5     = probF[0];
            decisionStep    = defeatBytes[0];
            levelIndex3     = 0;

            new StringBuffer().append("m_blitzmode_currentLevel ").append(0);

            // One color per column, indexed by column + 7, so column -7 uses entry 0 and column 7
            // uses entry 14.
            bgmTrackIds = new int[15];

            // 预先推入其余的行
            for (int i = 0; i < levelCount - 1; i++)
            {
                fillLine();
                stepLevel(true);
            }

            bgmLength = 0;
            Sprite2.refreshAll();

            // timeText must already hold at least five bytes; updateTimer later writes digits into
            // them.
            for (int i = 0; i < 5; i++)
                timeText[i] = (byte)0;
            return;
        }
        catch (Exception E)
        {
            return;
        }
    }

    /**
     * Spawns the next row at row 1, colors the bubbles that were on row 0, and moves every live
     * bubble up one row, with a column shift on odd counts. It must follow a fillLine call,
     * because the colors come from bgmTrackIds.
     */
    private static void stepLevel(boolean flag)
    {
        soundOn = true;

        Sprite2.needsUpdate = true;

        // The parity of the rows pushed so far picks the staggered layout for this row.
        final int oddLine = ((bgmVolume & 0x01) != 0) ? 1 : 0;

        final Sprite2 previousHead = entities[0].headBubble;

        // 奇数行整体左移一列
        final int shift = oddLine != 0 ? -1 : 0;
        final Sprite2 newHead = spawnBubble( 39,      shift, 1,       4194308);
        for (int offset=1; offset<=7; offset++){
            spawnBubble(39,shift+offset,1, 4194308);
            spawnBubble(39,shift-offset,1, 4194308);
        }
        // The new center bubble replaces the old head, and bit 0x4000 moves from the old head to
        // the new one.
        entities[0].headBubble = newHead;

        previousHead.flags &= ~0x4000;
        newHead.flags |= 0x4000;
        // Odd rows also place the anchor 4 units left of screen center before the shift to 16.16.
        final int moverIndex          = oddLine != 0 ? -4 : 0;
        setPosition   ( 0, ((BaseCanvas.getScreenWidth() >> 1) + moverIndex)                    << 16, bgmPosition);

        // Example: a start of 10 and a step of 5 gives 15, so this row gets power-ups when
        // nextRandom(100) returns less than 15.
        bgmFadeStep += outroBytes[0];

        int powerupMask = 0;
        new StringBuffer().append("m_blitzmode_currentLinePowerupProbability ").append(   bgmFadeStep);
        if (bgmFadeStep > nextRandom(100))
        {
            bgmFadeStep = introBytes[0];

            int picks = 3;
            // 0x7FFF has one bit for each of the 15 columns; each pick clears one bit, and the
            // draw range shrinks from 15 to 13 so it counts only the bits still set.
            int freeBits = 0x00008000 - 0x00000001;

            int picked = 0x00000000;

            // 在 15 列中随机挑出 3 列放强化球
            while (picks-- > 0)
            {
                freeBits = freeBits ^ (0x00000001 << findNthSetBit( freeBits, nextRandom(15-picked)+1 ));
                picked ++;
            }

            // Inverting turns the three cleared bits into the power-up columns; all bits above 14
            // are set as well.
            powerupMask = freeBits ^ 0xFFFFFFFF;
        }

        int index = 0x00000000;

        while (index < Sprite2.count)
        {
            final Sprite2 bubble;

            if ((bubble = Sprite2.all[index]).actorIndex >= 0)
            {
                final boolean evenLine = oddLine == 0;
                final boolean topRow   = bubble.row == 0;
                final boolean leftEdge = bubble.column == -7;

                // On even rows the row-0 bubble at column -7 is removed and tagged with 0x10000,
                // so it gets neither a color nor a move.
                if (evenLine && topRow && leftEdge)
                {
                    removeBubble                  (bubble);
                    bubble.flags |= 0x10000;
                }
                else
                {
                    // Coloring happens before the row decrement, so only bubbles that started this
                    // call on row 0 are colored.
                    if (bubble.row == 0)
                    {
                        bubble.flags &= ~4;

                        // A zero bit takes the color that fillLine prepared, or a fresh random
                        // color if column + 7 is past 14; a set bit takes a random color from
                        // colorCodes.
                        switch (powerupMask & (0x00000001 << (bubble.column + 7)))
                        {
                            case 0x0000:
                                if ((bubble.column + 7) >= 0x000F) bubble.color = nextRandom(musicRawBytes[0]);
                                else                 bubble.color = bgmTrackIds[(bubble.column + 7)];
                                break;

                            default:
                                bubble.color = (colorCodes[ BaseCanvas.randomRange(0, colorCodes.length)]);
                                break;
                        }
                    }

                    // On odd rows shift is -1, so every live bubble's column goes up by one; a
                    // bubble spawned at shift - 7 = -8 ends at -7.
                    bubble.column -= shift;
                    bubble.row --;
                }
            }

            index ++;
        }

        // The new count sets the parity for the next call.
        bgmVolume ++;
    }

    // 生成下一行 15 列的颜色：随机数量的三连、二连，其余单个随机
    private static void fillLine()
    {
        // findIndex turns a draw from nextRandom(100) into a band index in the triple table or the
        // double table, and that index is the number of runs.
        final int triples  = findIndex( 0x00000000, nextRandom(100) );
        int doubles        = findIndex( 0x00000001, nextRandom(100) );
        final int tripleCells = triples * 3;

        // Doubles are capped to fit the columns left after the triples: 2 triples use 6 cells,
        // leaving 9, so at most 4 doubles.
        if ( (doubles << 1) > (15 - tripleCells) )
            doubles = (15 - tripleCells) >> 1;

        new StringBuffer().append("num of triples: ").append(triples);
        new StringBuffer().append("num of doubles: ").append(doubles);

        // Triples go left to right, and pos only grows by the draws. Example: two triples give a
        // limit of 10; a draw of 4 fills columns 4 to 6, pos becomes 7 and limit 13, so the second
        // draw ranges over 13 - 7 = 6 values.
        int limit    = 16 - tripleCells;
        int pos      = 0x00000000;
        int usedMask = 0x00000000;

        for (int n = 0; n < triples; n++)
        {
            final int color = nextRandom(musicRawBytes[0]);

            pos += nextRandom(limit - pos);

            new StringBuffer().append("filling triple at pos: ").append(pos);
            // usedMask marks occupied columns as bits 0 to 14, and the double and fill-in passes
            // read it.
            usedMask |= (0x00000007 << pos);

            bgmTrackIds[pos ++] = color;
            bgmTrackIds[pos ++] = color;
            bgmTrackIds[pos ++] = color;

            limit += 3;
        }

        for (int n = 0; n < doubles; n++)
        {
            final int color = nextRandom(musicRawBytes[0]);

            // 从随机列起向右找空列
            int first = nextRandom(15);

            // The scan wraps with % 15, so a taken column 14 moves the search on to column 0.
            while ((usedMask & (0x00000001 << first)) != 0x00000000)
                first = ( (first+1)%(15) );

            new StringBuffer().append("filling double at pos: ").append(first);

            usedMask = ( usedMask | (0x00000001 << first) );

            // The post-increment makes first the column of the second cell.
            bgmTrackIds[first ++] = color;

            // 第二格超出最右列时回到第 0 列
            final int second = first == 15 ? 0x00000000 : first;

            usedMask = ( usedMask | (0x00000001 << second) );
            bgmTrackIds[second] = color;
        }

        // Every column still clear in usedMask gets its own random color; when all 15 bits are set
        // the XOR is zero and this step is skipped.
        if ((usedMask ^ 0x7FFF) != 0x00000000)
        {
            for (int k=0;k< 15;k++)
                if ((usedMask & (0x00000001<<k))==0x00000000)
                    bgmTrackIds[k] = nextRandom(musicRawBytes[0]);
        }

        // A column is replaced when its draw is 5 or less, and this replacement ignores the runs
        // placed above.
        if (bgmPlaying)
            for (int k=0;k< 15;k++)
                if (nextRandom(100)<=5)
                {
                    final int pick = nextRandom(enemyTypes.length);
                    bgmTrackIds[k] = enemyTypes[pick];
                }
    }

    /**
     * Table 0 selects the triple bands and any other value selects the double bands. Example with
     * bands {10,40,70,90} and value 50: pos starts at 2, 50 < 70 and 50 > 40, so it returns 2.
     * With value 5 it steps down to 0 and returns 0. On an ascending table the walk moves in only
     * one direction.
     */
    private static int findIndex(final int table, final int value)
    {
        final byte[] steps;

        if (  table == 0x00000000 ) steps = bgmBanks[0];
        else                        steps = doubleTable[0];

        // 从中间开始逐格移动，找到 value 所在的区间
        final int length = steps.length;
        int pos = length >> 1;

        while (pos != 0x00000000 && pos != length)
        {
            if (value < steps[pos])
                 if (value > steps[pos-1])
                    return pos;
                else
                    pos--;
            else
                if (value == steps[pos])
                    return pos;
                else
                    pos++;
        }

        // Reaching either end returns 0, so a value below the first band or past the last band
        // gives no runs.
        return 0x00000000;
    }

    /**
     * Adds the growth in bestScore3 and fuel since the previous call, stores the current values as
     * the new baselines, and sorts the sum by three limits read with getSpriteCoord. It returns
     * 42, 7, 9 or 8 chosen at random, or 41, as the sum rises.
     */
    public static final int getSpeedTier()
    {
        // Example: bestScore3 rising from 100 to 130 with fuel unchanged gives delta 30.
        int delta   = bestScore3 - fadeLevel2;
            delta  += (fuel   - fadeTarget2);

        fadeLevel2 = bestScore3;
        fadeTarget2 = fuel;

        final short low  = getSpriteCoord(63, 0x001B, 0x0005);
        final short mid  = getSpriteCoord(63, 0x001C, 0x0005);
        final short high = getSpriteCoord(63, 0x001D, 0x0005);

        if (delta < low )                    return 42;
        if (low  <= delta && delta < mid )   return 7;
        // In the middle band the result is 9 when randomRange(0, 2) returns 0, and 8 otherwise.
        if (mid <= delta && delta < high )   return BaseCanvas.randomRange(0, 2)==0
           ? 9
           : 8;

        return 41;
    }

    /**
     * Sets bit 0x10000 on every bubble in Sprite2.all, the same bit stepLevel puts on a bubble it
     * removes.
     */
    private static void markAllDirty()
    {
        for (int index = 0x00000000; index < Sprite2.count; index ++)
            Sprite2.all[index].flags |= 0x10000;
    }

    /**
     * Loads a level through Sprite2.loadLevel and places index bestScore4 at screen center. Any
     * exception ends the call quietly, and the later fields are then left as they were.
     */
    private static void startGame(final byte[] data)
    {
        try
        {
            seFadeStep = bestScore4;

            Sprite2.loadLevel( data );

            Sprite2.needsUpdate = true;

            // The Y is (baseY2 + 14 - 8) in 16.16 fixed point: baseY2 = 100 gives 106 << 16, two
            // units above the row Y that loadConfig uses.
            setPosition   (
                    seFadeStep,
                    (BaseCanvas.getScreenWidth() >>  1) << 16,
                    ((baseY2+4+10)<<16) - 524288
            );

            cameraStep = 13;
            lastCameraY = boardBottom = spacing;

            isSoundBusy = false;
            return;
        }
        catch (Exception E)
        {
            return;
        }
    }

    private static void beginLevel(final int score2)
    {
        bumpTicks     = score2;
        bumpAmount     = 0x00000001;
        anchorZ = anchorY2;
    }

    // 读取触发器：数量，然后每条为 选项、重复次数、置位条件、清零条件、上升沿条件、下降沿条件、命令
    private static void loadTriggers(final byte[] data)
    {
        // The count is reset first, so a read failure keeps only the triggers stored before it.
        particleCount = 0x00000000;

        try
        {
            int remaining = readInt(data);
            new StringBuffer().append("Total triggers ").append(remaining);

            // Only five records are read, matching the five-slot limit below; a count of 7 becomes
            // 5 and the last two records are never read.
            if (remaining >= 0x00000005) { new StringBuffer().append("count ").append(remaining); remaining = 0x00000005; }

            while (remaining-- > 0x00000000)
            {
                final int options    = readInt(data);
                final int repeat     = readInt(data);
                final int setMask    = readInt(data);
                final int clearMask  = readInt(data);
                final int risenMask  = readInt(data);
                final int fallenMask = readInt(data);
                final int command    = readInt(data);

                // A record is stored repeat times in consecutive slots: repeat 3 fills three
                // slots, zero or a negative value stores nothing, and copies past slot five are
                // dropped.
                int copies = repeat;
                while (copies-- > 0x00000000)
                {
                    if (particleCount<5)
                    {
                        hiddenRows[particleCount] = command;
                        hiddenCols[particleCount] = options;
                        lockedRows[particleCount] = setMask;
                        lockedCols[particleCount] = clearMask;
                        particleLife[particleCount] = risenMask;
                        particleSize[particleCount] = fallenMask;
                        particleCount++;
                    }
                }
            }
        }
        catch (Exception e) {}

        // This sets the baseline bits, so conditions already true at load time do not count as
        // rising edges on the first applyTriggers pass.
        updateFlags();
    }

    // 检查所有触发器，条件满足时执行其命令
    private static void applyTriggers()
    {
        // The edge totals restart on each pass, so risen and fallen requirements match only
        // changes seen during this pass.
        menuTicks = 0x00000000;
        clearFlags = 0x00000000;

        updateFlags();

        int slot  = 0x00000000;

        while (slot  < particleCount)
        {
            // menuOrder maps the current position to a trigger slot; one-shot removals reorder it.
            final int trigger    = menuOrder[slot ];
            final int options    = hiddenCols[trigger];
            final int setMask    = lockedRows[trigger];
            final int clearMask  = lockedCols[trigger];
            final int risenMask  = particleLife[trigger];
            final int fallenMask = particleSize[trigger];

            // A trigger fires when every required bit matches. Example: set mask 0x2 with risen
            // mask 0x2 fires only in a pass where bit 0x2 turned on.
            if ( (eventFlags & setMask)==setMask
                    && (~eventFlags & clearMask)==clearMask
                    && (menuTicks & risenMask)==risenMask
                    && (clearFlags & fallenMask)==fallenMask
                    )
            {
                queueCommand(hiddenRows[trigger]);
                // 一次性触发器：与末尾交换后移出列表
                if ((options&1)!=0x00000000)
                {
                    final int current = slot;
                    // slot is not advanced, so the trigger swapped in from the end is tested next.
                    // With three triggers, a one-shot at position 0 trades places with position 2
                    // and the count drops to 2.
                    if (current<particleCount)
                    {
                        particleCount--;
                        final int last = menuOrder[particleCount];
                         menuOrder[particleCount] = menuOrder[current];
                         menuOrder[current      ] = last;
                    }
                }
                else
                {
                    slot ++;
                }

                // Flags are recomputed after each firing, so later triggers see the current state,
                // and any new edges join this pass's totals.
                updateFlags();
            }
            else
            {
                slot ++;
            }
        }
    }

    // 重新计算条件位标，并累计上升沿与下降沿
    private static void updateFlags()
    {
        menuRound = eventFlags;
        eventFlags = 0x00000000;

        if (dialogHeight == 0x00000001)
            eventFlags |= 0x00000001;

        if (isActiveState())
            eventFlags |= 0x00000002;

        if (hudIconB != null && Sprite.getAnimPos(hudIconB) == iconKind)
                                                       eventFlags |= 0x00000004;
        if (Sprite2.flagged)                   eventFlags |= 0x00000008;

        // Bit 0x10 needs the current actor's counter to be a positive multiple of thresholds[0]:
        // with a divisor of 5, counters 5 and 10 set it, and 0 and 7 do not.
        final int divisor  = thresholds[0];
        if (Sprite2.current != null && Sprite2.current.actorIndex >=0x0000)
        {
            final short value = entities[Sprite2.current.actorIndex].counter;
            if (value > 0x00000000 && value%divisor == 0x00000000)
                eventFlags |= 0x00000010;
        }
        if (Sprite2.busy && screenId < 0x00000011)
            eventFlags |= 0x00000020;
        if (Sprite2.state == 0x00000001)
            eventFlags |= 0x00000040;

        // The two buttonState limits are skipped while playerCount is 2.
        if (playerCount != 0x00000002)
        {
            if (buttonState > thresholds[1])
                eventFlags |= 0x00000080;
            if (buttonState > thresholds[2])
                eventFlags |= 0x00000100;
        }

        // Passing the limit latches 0x200 in emitterX, sets 0x400 for this update only, and zeroes
        // cellSize. Later updates keep 0x200 through the latch, while 0x400 drops and so records a
        // falling edge.
        if (thresholds[0x00000003] > 0x00000000)
        {
            if (cellSize > thresholds[3])
            {
                emitterX |=0x00000200;
                eventFlags |= 0x00000200;
                eventFlags |= 0x00000400;
                cellSize = 0x00000000;
            }
            else if ((emitterX &0x00000200)!=0x00000000)
            {
                eventFlags |= 0x00000200;
            }
        }
        // Same latch for cellOffset with bits 0x800 and 0x1000, used only when thresholds[4] is
        // positive.
        if (thresholds[0x00000004] > 0x00000000)
        {
            if (cellOffset > thresholds[4])
            {
                emitterX |=0x00000800;
                eventFlags |= 0x00000800;
                eventFlags |= 0x00001000;
                cellOffset = 0x00000000;
            }
            else if ((emitterX &0x00000800)!=0x00000000)
            {
                eventFlags |= 0x00000800;
            }
        }

        // Example: old bits 0x3 and new bits 0x6 differ in 0x5, so 0x4 is added as risen and 0x1
        // as fallen.
        menuTicks |= (menuRound  ^ eventFlags) & eventFlags;
        clearFlags  |= (menuRound  ^ eventFlags) & menuRound ;
    }

    /**
     * Caches sprites[18], [17] and [40] only if they are not already cached. Outside mode 99 it
     * reads three coordinate pairs from table 3; each pair gets a value minus spacing and that
     * value plus spacing, which equals the raw coordinate. Example: coordinate 50 with spacing 4
     * gives debrisGravity 46 and debrisSpeed 50.
     */
    private static void initActors()
    {
        if (dialogBox        == null) dialogBox        = sprites[ 0x12];
        if (iconSprite       == null) iconSprite       = sprites[ 0x11];
        if (cornerSprite == null)        cornerSprite   = sprites[ 40];

        if (gameMode2 != 99)
        {
            debrisGravity = getSpriteCoord(3, 0, 3) - spacing;
            debrisCount   = getSpriteCoord(3, 0, 2);
            debrisSpeed   = debrisGravity + spacing;
            lowerB        = getSpriteCoord(3, 2, 3) - spacing;
            lowerA        = getSpriteCoord(3, 2, 2);
            panelY        = lowerB + spacing;
            drawXBase     = getSpriteCoord(3, 1, 3) - spacing;
            cursorBaseX   = getSpriteCoord(3, 1, 2);
            cursorBaseY   = drawXBase + spacing;
        }
    }

    /**
     * Cached sequences are only dropped, while the four sprites are freed and nulled, so the next
     * initActors takes fresh entries from sprites[].
     */
    private static void releaseActors()
    {
        dialogBox = null;
        iconSprite = null;
        Sprite.freeSprite(cannonSprite); cannonSprite = null;
        Sprite.freeSprite(hudIconB);       hudIconB = null;
        Sprite.freeSprite(buttonSprite);  buttonSprite = null;
        cornerSprite = null;
        Sprite.freeSprite(cursorPanel);        cursorPanel = null;
    }

    /**
     * Sets hudIconB's target to iconKind, the position that updateFlags compares for bit 0x4, and
     * sets the cannon's target to 0.
     */
    public static final void resetPositions()
    {
        Sprite.setMode(hudIconB, 21, 30);
        Sprite.setTarget      (hudIconB,  iconKind);
        setSpriteFrame(15, 30);
        Sprite.setTarget      (cannonSprite,  0);
    }

    /**
     * alternate selects mode 28 and a frame from randomRange(11, 14); otherwise it selects mode 22
     * and randomRange(9, 11); attr is 20 in both cases.
     */
    private static void updateLayout(final boolean alternate)
    {
        Sprite.setMode(hudIconB, alternate ? 28 : 22, 20);

        final int normalFrame    = BaseCanvas.randomRange(9, 11);
        final int alternateFrame = BaseCanvas.randomRange(11, 14);

        setSpriteFrame(alternate ? alternateFrame : normalFrame, 20);
    }

    /**
     * Returns false when there is no cannon sprite, and otherwise true only for animation
     * positions 0, 5, 10, 14 and 15; the result feeds condition bit 0x2.
     */
    private static boolean isActiveState()
    {
        if (cannonSprite == null) return false;
        return Sprite.getAnimPos(cannonSprite) == 0x0000
                || Sprite.getAnimPos(cannonSprite) == 0x000A
                || Sprite.getAnimPos(cannonSprite) == 0x000E
                || Sprite.getAnimPos(cannonSprite) == 0x0005
                || Sprite.getAnimPos(cannonSprite) == 0x000F;
    }

    /**
     * Keeps buttonSprite and cannonSprite on the same mode and attr.
     */
    private static void setSpriteFrame(final int mode, final int attr)
    {
        Sprite.setMode         (buttonSprite  , mode, attr);
        Sprite.setMode         (cannonSprite  , mode, attr);
    }

    /**
     * Both sprites get the same rectangle; the cannon starts at frame 25 when its current position
     * is 1, and the button always starts at 0.
     */
    private static void setSpriteRect(final int x, final int y,final int width,final int height)
    {
        int startFrame = 0x00000000;

        if (Sprite.getAnimPos(cannonSprite)==0x00000001) startFrame = 25;

        Sprite.startAnimFull (buttonSprite , x, y,width,height,0   );
        Sprite.startAnimFull (cannonSprite , x, y,width,height,startFrame);
    }

    /**
     * Looks up a position in table 65 for the slot that clampSlot gives and shows it as a popup.
     */
    static final void showHint(final int coin)
    {
        showPopup(getSpriteCoord(65, clampSlot(coin), 0x0006));
    }

    private static void showPopup(final int pos)
    {
        // Places the popup at column 2 plus half of column 5 and column 3 plus half of column 6 of
        // entry 36 in table 3; for example 20 and 40 give an x of 40.
        Sprite.createSpriteFull(pos, 3, 0, getSpriteCoord(3,36,2) + (getSpriteCoord(3,36,5) >> 1), getSpriteCoord(3,36,3) + (getSpriteCoord(3,36,6) >> 1), 0x00000001, false, 100);
    }

    /**
     * Undoes loadLevels: it clears all 107 slot flags and nulls every flagged sprite except slot
     * 87, resets the 21 frame masks to 1, and frees all element animations.
     */
    private static void clearLevels()
    {
        for (int index = 0x00000000; index < 0x0000006B; index++)
        {
            if (explosionActive[index])
            {
                if (index != 0x00000057)
                    sprites[index] = null;

                explosionActive[index] = false;
            }
        }

        for (int index = 0x00000000; index < 0x00000015; index++)
            explosionX[index] = 1;

        for (int index = 0x00000000; index < explosionFrames.length; index++)
        {
            Sprite.freeSprite(explosionFrames[index]);
            explosionFrames[index] = null;
        }

        explosionFrames = null;
    }

    // 读取关卡元素：第一遍统计并标记所需精灵，第二遍创建动画
    private static void loadLevels(final boolean keepSprites, final int resourceId)
    {
        // Both tables are created on first use, so clearLevels and later calls reuse them.
        if (explosionActive == null)
        {
            explosionActive = new boolean[0x6B];

            for (int index = 0x00000000; index < 0x6B; index ++)
                explosionActive[index] = false;
        }

        if (explosionX == null)
        {
            explosionX = new int[0x00000015];

            for (int index = 0x00000000; index < 0x00000015; index ++)
                explosionX[index] = 0x00000001;
        }

        // Without keepSprites, the previously flagged sprites are dropped before new ones are
        // flagged.
        if (!keepSprites)
        {
            for (int index = 0x00000000; index < 0x0000006B; index++)
            {
                if (explosionActive[index])
                {
                    sprites[index] = null;
                    explosionActive[index] = false;
                }
            }
        }

        BaseCanvas.selectResource("/10");

        final byte[] levelBytes = BaseCanvas.readBytes(resourceId);

        BaseCanvas.closeResource();

        int starCount = 0x00000000;
        int ballCount = 0x00000000;

        if (explosionFrames != null)
            for (int index = 0x00000000; index < explosionFrames.length; index++)
            {
                Sprite.freeSprite(explosionFrames[index]);
                explosionFrames[index] = null;
            }

        explosionFrames = null;

        // Both passes restart the shared readPos cursor; the loop depends on readShort moving it
        // forward past each value.
        readPos = 0x00000000;

        while (readPos < levelBytes.length)
        {
            // Each element is one type byte and two shorts, followed by three shorts for types 1
            // and 2; other types carry only that header.
            final int type = levelBytes[readPos++]&0x000000FF;

            readShort(levelBytes);
            readShort(levelBytes);

            if (type == 1)
            {
                final short sprType = readShort( levelBytes);
                readShort(levelBytes);
                // The stored frame value is a bit index: a frame of 2 gives mask 4.
                final int frameMask = (0x00000001 << readShort( levelBytes));
                // Slot 87 (type 8) is never flagged here. For another type, such as type 3, slot
                // 82 is flagged and explosionX[3] is set to the mask, and a later element of the
                // same type replaces that mask.
                if ((sprType+79)!=0x00000057)
                {
                    explosionActive[sprType+79] = true;
                    explosionX[sprType] = frameMask;
                }
                starCount++;
            }
            else if (type == 2)
            {
                final short sprType = readShort( levelBytes);
                readShort( levelBytes);
                readShort( levelBytes);

                if ((sprType+79)!=0x00000057)
                    explosionActive[sprType+79] = true;

                ballCount++;
            }
        }

        // Sprites are built only for the flagged types, from resource "/11", and only when they
        // were not kept.
        if (!keepSprites)
        {
            BaseCanvas.selectResource("/11");

            for (int index = 0x00000000; index < 0x00000015; index++)
                if (explosionActive[index+79]) sprites[index+79] = createSprite(index, explosionX[index], true);

            BaseCanvas.closeResource();
        }

        // Sized by the first pass, so every type-1 element has a place in file order.
        explosionFrames = new Sprite[starCount];

        int starIndex = 0x00000000;

        readPos = 0x00000000;

        // elementIndex counts elements of every type, and each animation gets its index plus 1, so
        // the first element is 1.
        int elementIndex = 0x00000000;
        while (readPos < levelBytes.length)
        {
            final int type = levelBytes[readPos++] & 0x000000FF;
            final short spr_x = readShort(levelBytes);
            final short spr_y = readShort(levelBytes);

            if (type == 1)
            {
                final short sprType = readShort(levelBytes);
                final short param   = readShort( levelBytes);
                final short frame   = readShort( levelBytes);

                if (sprites[sprType+79] != null) explosionFrames[starIndex] = Sprite.createAnimated(sprites[sprType+79], frame, spr_x, spr_y, param, elementIndex+1, 20, 6);

                starIndex ++;
            }
            else if (type == 2)
            {
                final short sprType = readShort( levelBytes);
                final short param   = readShort( levelBytes);
                final short frame   = readShort( levelBytes);

                if (sprites[sprType+79] != null)
                    ((Object[])null)[ballCount] = Sprite.createAnimated(sprites[sprType+79], frame, spr_x, spr_y, param, elementIndex+1, 20, 11);

                ballCount++;
            }

            elementIndex ++;
        }
    }

    private static int randomPick()
    {
        // The index comes from randomRange(0, hintIndex + 1), so hintIndex limits which entries of
        // explosionY can be picked.
        return explosionY[BaseCanvas.randomRange( 0x00000000, (hintIndex+1) )];
    }

    /**
     * Frees the banner and the three reflection sprites, skipping null entries, then clears the
     * label and the per-level bonus.
     */
    private static void freeSprites()
    {
        if (bannerSprite != null)
        {
            Sprite.freeSprite(bannerSprite);
            bannerSprite = null;
        }

        for (int index = 0x00000000; index < 0x00000003; index++)
            if (reflectionSprites[index] != null)
            {
                Sprite.freeSprite(reflectionSprites[index]);
                reflectionSprites[index] = null;
            }

        levelLabel = null;
        bonusThisLevel       = 0x00000000;
    }

    // 刷新时间文本，并让显示分数逐步追向目标分数
    private static void updateTimer()
    {
        int seconds;
        // A countdown from thresholds[3] when clearedFlag is set, otherwise the elapsed time, then
        // whole seconds clamped at 0; 60000 ms with 45500 elapsed gives 14.
        if ((seconds = (clearedFlag ? thresholds[3] - elapsedMs2 : elapsedMs2) / 1000) < 0)
            seconds = 0x00000000;

        final byte[] tc = timeText;

        // Mode 11 writes only two digits of seconds % 61, covering 0 to 60.
        if (gameMode2 == 11)
        {
            final int sec = seconds % 61;
            tc[0] = (byte)(0x30+(sec/0x0A)%0x0A);
            tc[1] = (byte)(0x30+(sec  )%0x0A);
        }
        else if (tc.length>=0x00000005)
        {
            // Writes MM:SS in ASCII, where 0x30 is '0' and 0x3A is ':'; 125 seconds shows as
            // 02:05, and minutes wrap past 99 because each digit is taken % 10.
            final int min = seconds / 60;
            final int sec = seconds % 60;
            tc[0] = (byte)(0x30+(min/0x0A)%0x0A);
            tc[1] = (byte)(0x30+(min  )%0x0A);
            tc[2] = (byte)0x03A;
            tc[3] = (byte)(0x30+(sec/0x0A)%0x0A);
            tc[4] = (byte)(0x30+(sec  )%0x0A);
        }

        final int target = BaseCanvas.toFixed(baseScore);
        final int diff   = target - displayTime;

        // The speed per second is four times the gap, with a floor of 2 * TRIG_SCALE. Example: a
        // gap of 1000 gives 4000 per second, so a 50 ms frame moves 200.
        int step = (diff < 0 ? -diff : diff) << 2;

        if (step < BaseCanvas.TRIG_SCALE<<1)
            step = BaseCanvas.TRIG_SCALE<<1;

        if (diff<0)
        {
            displayTime -= step*BaseCanvas.elapsedMillis/1000;
        }
        else if (diff>0)
        {
            // Upward moves are clamped at the target.
            displayTime += step*BaseCanvas.elapsedMillis/1000; if (displayTime>target) displayTime = target;
        }

        logState();

        removeCommand(0x00000054);
    }

    private static void setLevelLabel(final int level)
    {
        // The label is one-based, so level 0 shows as "1".
        levelLabel = new StringBuffer().append("").append(level+1).toString();
    }

    private static void logState()
    {
        new StringBuffer().append("").append(bonusThisLevel);
    }

    public static void setTimeLimit()
    {
        alarmTicks = 5000;
        alarmFrames = 5;
    }
}
