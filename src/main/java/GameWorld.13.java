/*
 * Holds the game's saved progress and the state of the current round in static fields of a canvas
 * class. loadProgress copies a fixed-layout save record of at least 2454 bytes into 12-by-16 world
 * and level tables, skill flags and counters. If the record is missing, too short or not marked
 * valid, resetProgress writes the defaults instead. During a round, updateStreak and checkTarget
 * set flags that checkStageGoal later reads for the chosen goal type. findNextAchievement awards
 * achievements one at a time, and resetRoundState, showMessage and spawnFromActor handle per-round
 * flags, messages and actor spawns.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {

    private static int[] workBuffer;
    public static int playerX;
    public static int stageNumber;
    private static int[] auxBuffer;
    private static byte[] dataBuffer;
    /**
     * Set to the goal type met by the last checkStageGoal call, or to -1000 when that call
     * evaluated a goal and found it unmet.
     */
    private static int completedGoal;
    private static int deckCharge;
    private static long lastTickTime;
    public static int displayCounter;
    private static Effect uiEffect;
    public static int gameState;
    private static byte[] recordBytes;
    public static int statusCode;
    private static int remainingTargets;
    private static int elapsedMillis;
    public static int scoreRecord;
    private static int bombCount;
    private static int bubbleCount;
    private static int stoneCount;
    private static int sfxPlaying;
    private static int sfxIndex;
    private static int sfxPitch;
    private static int arcadeAccessCount;
    private static boolean loopActive;
    private static boolean overlayVisible;
    private static int currentPageRecord;
    private static int currentWorld;
    /**
     * Twelve entries, each reset to -2 by resetProgress.
     */
    private static int[] shotCooldownTimer;
    private static int timedOutCount;
    private static int targetingEnemy;
    private static boolean[] achievementsEarned;
    private static boolean[] achievementAwarded;
    private static boolean[] unlockedRewards;
    /**
     * Star count per world (12 rows) and level (16 columns); isCellSetCleared and achievement 21
     * treat 3 stars as a full level.
     */
    private static int[][] levelStars;
    private static int credits;
    public static int cannonAngle;
    private static int[][] levelBestScores;
    private static boolean[][] levelsCompleted;
    private static boolean[][] levelsUnlocked;
    private static int[][] levelRecords;
    private static boolean musicOn;
    private static boolean sfxOn;
    private static boolean needsRedraw2;
    private static boolean assistsEnabled;
    private static boolean firstTipShown;
    private static boolean secondTipShown;
    private static boolean thirdTipShown;
    private static boolean fourthTipShown;
    private static int roundShots;
    private static int roundMisses;
    private static int roundPops;
    private static int roundDrops;
    private static int bubbleTargetY;
    private static int lastHitColor;
    private static int lastHitRow;
    private static int roundBonus;
    private static int remainingAmmo;
    private static boolean setupDone;
    /**
     * Goal entry per world and level; -1 means none, and checkStageGoal writes -1 once the goal is
     * met.
     */
    private static byte[][] levelGoals;
    /**
     * Reward entry per world and level, with -1 meaning none; checkStageGoal stores the entry into
     * deckCharge and then writes -1.
     */
    private static byte[][] levelRewards;
    /**
     * Chooses the goal type (0 to 11) that checkStageGoal tests; 3 also enables updateStreak and 8
     * enables checkTarget.
     */
    private static int comboCounter;
    public static int fireCooldown;
    private static int targetId;
    private static int lastStreakShot;
    private static boolean targetHit;
    public static boolean targetReached;
    private static boolean streakIntact;
    private static boolean specialGoalMet;
    private static boolean noneRemaining;
    private static boolean levelComplete;
    public static int tileProgress;
    public static int worldTileWidth;
    private static int[] levelScoreRewards;
    private static int[] staminaMax;
    private static boolean roundStarted;
    private static boolean roundPaused;
    private static int roundBonusTotal;
    public static boolean roundOver;
    private static short highlightedWorld;
    private static short markedWorld;
    /**
     * One marker per world; resetRoundState sets 1 on the highlighted and marked worlds, and
     * checkStageGoal needs every marker at or below zero for noneRemaining to stay true.
     */
    static short[] worldMarkers;
    static short[] worldRecords;
    static boolean roundWon;
    private static boolean fadeIn;
    private static boolean fadeOut;
    private static boolean shakeActive;
    static boolean gameOverFlag;
    private static boolean levelTimedOutFlag;
    private static int roundTimer;
    private static int messageId;
    private static int messageTimer;
    private static int messageFrame;
    private static int messageStyle;
    private static int roundScore;
    /**
     * Parallel to candidateMinProgress: entry k is returned only when the progress value (world *
     * 16 + level) has reached candidateMinProgress[k].
     */
    private static int[] candidateValues;
    private static int[] candidateMinProgress;
    private static int shotNumber;
    public static boolean optionEnabled;
    private static boolean extraOptionEnabled;
    private static int dropCounter;
    private static int perfectClears;
    private static int rightDeckShown;
    private static int threatLevelShown;
    private static int deckSlotShown;
    private static int chainScore;
    private static boolean optionApplied;
    private static boolean arcadeTimer;
    private static int winCount;
    private static int[] skillCount;
    private static long savedTimestamp;
    private static int retryCount;
    private static boolean fifthTipShown;
    private static boolean sixthTipShown;
    private static boolean seventhTipShown;
    private static boolean eighthTipShown;
    private static boolean ninthTipShown;
    private static int streakCount;
    private static boolean[] skills;
    private static boolean[] skillCooldown;
    private static boolean[] skillAvailable;
    private static byte[] skillLevel;
    private static int totalPlayTime;
    private static int remainingPlayers;
    private static int bonusStreak;
    private static int rightDeckIndex;
    private static int threatLevel;
    private static int deckSlot;
    private static byte animationFrameDelay;
    private static int pendingCount;
    public static Sprite[] sprites;
    private static Image[] images;

    // Save record layout: byte 0 is the validity marker, flags start at byte 6.
    private static void loadProgress() {
        byte[] data;
        // Loading needs a record of at least 2454 bytes with 1 in byte 0. It writes into the level
        // tables and skill arrays without allocating them, so those arrays must already exist.
        if ((data = loadRecordDefault("bubble_bash_3v46", "4_()23aAvF")) != null && data.length >= 2454
                && data[0] == 1) {
            // Each flag takes one byte and only the value 1 reads as true; these sixteen flags
            // fill bytes 6 to 21.
            int iW = 6;
            setupDone = data[iW++] == 1;
            optionEnabled = data[iW++] == 1;
            extraOptionEnabled = data[iW++] == 1;
            musicOn = data[iW++] == 1;
            sfxOn = data[iW++] == 1;
            needsRedraw2 = data[iW++] == 1;
            assistsEnabled = data[iW++] == 1;
            firstTipShown = data[iW++] == 1;
            secondTipShown = data[iW++] == 1;
            thirdTipShown = data[iW++] == 1;
            fourthTipShown = data[iW++] == 1;
            fifthTipShown = data[iW++] == 1;
            sixthTipShown = data[iW++] == 1;
            seventhTipShown = data[iW++] == 1;
            eighthTipShown = data[iW++] == 1;
            ninthTipShown = data[iW++] == 1;

            // Every block sets its own start offset, so a change in one block's size never shifts
            // the others; 12 * 16 = 192 bytes fill 22 to 213.
            iW = 22;
            for (int row = 0; row < 12; row++) {
                for (int col = 0; col < 16; col++) {
                    levelsCompleted[row][col] = data[iW++] == 1;
                }
            }

            iW = 214;
            for (int row = 0; row < 12; row++) {
                for (int col = 0; col < 16; col++) {
                    levelsUnlocked[row][col] = data[iW++] == 1;
                }
            }

            // Star counts take 2 bytes each: 192 entries * 2 = 384 bytes, from 406 to 789.
            iW = 406;
            for (int row = 0; row < 12; row++) {
                for (int col = 0; col < 16; col++) {
                    levelStars[row][col] = readShortAt(data, iW);
                    iW += 2;
                }
            }

            // Best scores take another 384 bytes, from 790 to 1173.
            iW = 790;
            for (int row = 0; row < 12; row++) {
                for (int col = 0; col < 16; col++) {
                    levelBestScores[row][col] = readShortAt(data, iW);
                    iW += 2;
                }
            }

            // Level records take 4 bytes each: 192 * 4 = 768 bytes, from 1174 to 1941.
            iW = 1174;
            for (int row = 0; row < 12; row++) {
                for (int col = 0; col < 16; col++) {
                    levelRecords[row][col] = readIntAt(data, iW);
                    iW += 4;
                }
            }

            // Single bytes read as signed Java bytes, so stored values above 127 come back
            // negative.
            rightDeckIndex = data[1942];
            threatLevel = data[1943];
            // The shown slot is loaded equal to the real slot.
            deckSlot = deckSlotShown = data[1944];

            // Achievement flags fill bytes 1945 to 1969; achievementAwarded is not stored and
            // keeps whatever value it already had.
            iW = 1945;
            for (int i = 0; i < 25; i++) {
                achievementsEarned[i] = data[iW++] == 1;
            }

            iW = 1970;
            for (int i = 0; i < 10; i++) {
                unlockedRewards[i] = data[iW++] == 1;
            }

            // Goals are copied as raw signed bytes, so the -1 "none" marker survives a save and
            // load. They fill 1980 to 2171.
            iW = 1980;
            for (int row = 0; row < 12; row++) {
                for (int col = 0; col < 16; col++) {
                    levelGoals[row][col] = data[iW];
                    iW++;
                }
            }

            // Rewards are stored the same way, from 2172 to 2363.
            iW = 2172;
            for (int row = 0; row < 12; row++) {
                for (int col = 0; col < 16; col++) {
                    levelRewards[row][col] = data[iW];
                    iW++;
                }
            }

            currentPageRecord = readShortAt(data, 2364);
            // Twelve 2-byte world records fill 2366 to 2389.
            iW = 2366;
            for (int i = 0; i < 12; i++) {
                worldRecords[i] = readShortAt(data, iW);
                iW += 2;
            }

            scoreRecord = readShortAt(data, 2390);
            sfxPlaying = readShortAt(data, 2392);
            sfxIndex = readShortAt(data, 2394);
            sfxPitch = readShortAt(data, 2396);
            arcadeAccessCount = readShortAt(data, 2398);
            winCount = readShortAt(data, 2400);
            streakCount = readShortAt(data, 2402);
            // Byte 2404 overwrites the optionEnabled value read from byte 7, and optionApplied
            // takes the same value.
            optionApplied = optionEnabled = data[2404] == 1;
            // Credits take 4 bytes, 2405 to 2408. The single byte at 2421 is read here before the
            // skill counts that occupy 2409 to 2420.
            credits = readIntAt(data, 2405);
            animationFrameDelay = data[2421];

            iW = 2409;
            for (int i = 0; i < 3; i++) {
                skillCount[i] = readIntAt(data, iW);
                iW += 4;
            }

            // The first skill count grows by one on every successful load; a stored 4 becomes 5 in
            // memory.
            skillCount[0]++;

            // Skill flags fill 2422 to 2425, cooldown flags 2426 to 2429, availability 2430 to
            // 2432 and raw skill levels 2433 to 2436.
            iW = 2422;
            for (int i = 0; i < 4; i++) {
                skills[i] = data[iW++] == 1;
            }

            iW = 2426;
            for (int i = 0; i < 4; i++) {
                skillCooldown[i] = data[iW++] == 1;
            }

            iW = 2430;
            for (int i = 0; i < 3; i++) {
                skillAvailable[i] = data[iW++] == 1;
            }

            iW = 2433;
            for (int i = 0; i < 4; i++) {
                skillLevel[i] = data[iW++];
            }

            // Total play time takes 4 bytes, 2437 to 2440, just before the 8-byte timestamp at
            // 2441 to 2448.
            totalPlayTime = readIntAt(data, 2437);
            // 64-bit little-endian value
            savedTimestamp = data[2441] & 0xFF | (long) (data[2442] & 0xFF) << 8
                    | (long) (data[2443] & 0xFF) << 16 | (long) (data[2444] & 0xFF) << 24
                    | (long) (data[2445] & 0xFF) << 32 | (long) (data[2446] & 0xFF) << 40
                    | (long) (data[2447] & 0xFF) << 48 | (long) (data[2448] & 0xFF) << 56;
            arcadeTimer = data[2449] == 1;
            // The last field ends at byte 2453, which is why a record needs at least 2454 bytes.
            remainingPlayers = readIntAt(data, 2450);
        } else {
            // Any failed check on the record falls back to the defaults rather than reading part
            // of it.
            resetProgress();
        }
    }

    /**
     * Rebuilds a fresh profile: new 12x16 tables with goals and rewards at -1 and only the first
     * level of the first world unlocked. worldRecords, skillCount, skills, skillCooldown,
     * skillAvailable, skillLevel and shotCooldownTimer are only written, not allocated, so they
     * must already exist.
     */
    private static void resetProgress() {
        setupDone = false;
        optionEnabled = false;
        extraOptionEnabled = false;
        musicOn = false;
        sfxOn = false;
        needsRedraw2 = false;
        assistsEnabled = false;
        firstTipShown = false;
        secondTipShown = false;
        thirdTipShown = false;
        fourthTipShown = false;
        levelStars = new int[12][16];
        levelBestScores = new int[12][16];
        levelsCompleted = new boolean[12][16];
        levelsUnlocked = new boolean[12][16];
        levelGoals = new byte[12][16];
        levelRewards = new byte[12][16];
        levelRecords = new int[12][16];

        for (int ez2 = 0; ez2 < 12; ez2++) {
            worldRecords[ez2] = 0;
        }

        for (int ez2 = 0; ez2 < 12; ez2++) {
            for (int ey2 = 0; ey2 < 16; ey2++) {
                levelStars[ez2][ey2] = 0;
                levelBestScores[ez2][ey2] = 0;
                levelsCompleted[ez2][ey2] = false;
                // -1 is the "no goal / no reward" value that checkStageGoal tests for.
                levelGoals[ez2][ey2] = -1;
                levelRewards[ez2][ey2] = -1;
                levelRecords[ez2][ey2] = 0;
                levelsUnlocked[ez2][ey2] = false;
            }
        }

        levelsUnlocked[0][0] = true;
        rightDeckShown = 0;
        rightDeckIndex = 0;
        threatLevelShown = 1;
        threatLevel = 1;
        deckSlotShown = 0;
        deckSlot = 0;
        achievementsEarned = new boolean[25];
        achievementAwarded = new boolean[25];
        unlockedRewards = new boolean[10];
        credits = 0;
        animationFrameDelay = 0;

        for (int ez2 = 0; ez2 < 3; ez2++) {
            skillCount[ez2] = 0;
        }

        // Skill count 0 starts at 1 after being zeroed with the others.
        skillCount[0] = 1;

        // Skills 0 and 1 start enabled and 2 and 3 disabled; only cooldown flag 0 and availability
        // flag 0 start true.
        for (int ez2 = 0; ez2 < 4; ez2++) {
            if (ez2 != 0 && ez2 != 1) {
                skills[ez2] = false;
            } else {
                skills[ez2] = true;
            }
        }

        for (int ez2 = 0; ez2 < 4; ez2++) {
            if (ez2 == 0) {
                skillCooldown[0] = true;
            } else {
                skillCooldown[ez2] = false;
            }
        }

        for (int ez2 = 0; ez2 < 3; ez2++) {
            if (ez2 == 0) {
                skillAvailable[0] = true;
            } else {
                skillAvailable[ez2] = false;
            }
        }

        for (int ez2 = 0; ez2 < 4; ez2++) {
            skillLevel[ez2] = 0;
        }

        // -1 marks no page record; remainingPlayers also starts at -1 and retryCount at 5 further
        // down.
        currentPageRecord = -1;
        scoreRecord = 0;
        sfxPlaying = 0;
        sfxIndex = 0;
        sfxPitch = 0;
        arcadeAccessCount = 0;
        winCount = 0;
        streakCount = 0;
        savedTimestamp = 0L;
        fifthTipShown = false;
        sixthTipShown = false;
        seventhTipShown = false;
        eighthTipShown = false;
        ninthTipShown = false;
        remainingPlayers = -1;
        retryCount = 5;
        arcadeTimer = false;
        pendingCount = 0;
        bonusStreak = 0;

        for (int ez2 = 0; ez2 < 12; ez2++) {
            shotCooldownTimer[ez2] = -2;
        }

        timedOutCount = 0;

        for (int ez2 = 0; ez2 < 25; ez2++) {
            achievementsEarned[ez2] = false;
            achievementAwarded[ez2] = false;
        }

        for (int ez2 = 0; ez2 < 10; ez2++) {
            unlockedRewards[ez2] = false;
        }

        // With -1 as the current world, checkStageGoal must not index levelGoals or levelRewards
        // until a world is chosen.
        currentWorld = -1;
        currentWorld = -1;
        targetingEnemy = 0;
        roundShots = 0;
        roundMisses = 0;
        roundPops = 0;
        roundDrops = 0;
        bubbleTargetY = 0;
        roundBonus = 0;
        remainingAmmo = 0;
        lastHitColor = -1;
        lastHitRow = -1;
        // optionApplied starts true even though optionEnabled is reset to false.
        optionApplied = true;
        dropCounter = 0;
    }

    // Goal 3: the streak breaks as soon as a shot number is skipped.
    public static void updateStreak() {
        if (comboCounter != 3) {
            return;
        }
        if (!streakIntact) {
            return;
        }
        // Example: after lastStreakShot 4, shot 5 keeps the streak and shot 7 breaks it. Once it
        // is broken, the check at 431 returns early, so it stays broken.
        if (lastStreakShot + 1 != shotNumber) {
            streakIntact = false;
        }
        lastStreakShot = shotNumber;
    }

    /**
     * Works only for goal type 8. The first call whose id equals targetId latches targetHit, and
     * every later call returns at once.
     */
    public static void checkTarget(int i) {

        if (comboCounter != 8 || targetHit) {
            return;
        }

        if (targetId == i) {

            targetHit = true;
        }
    }

    /**
     * Decides at level end whether the selected goal was met and whether a pending level reward is
     * ready, then pays one or the other.
     */
    private static void checkStageGoal() {

        // noneRemaining can only go from true to false here; any world marker above zero clears
        // it.
        for (int ez2 = 0; ez2 < 12; ez2++) {
            noneRemaining &= worldMarkers[ez2] <= 0;
        }

        boolean flag = false;

        // Goals are tested only once the level is complete. Types 2, 4, 7 and 11 compare against
        // levelScoreRewards at the same index. For example, with levelScoreRewards[2] = 90, type 2
        // passes when elapsedMillis is 90000 or less.
        if (comboCounter >= 0 && levelComplete) {
            switch (comboCounter) {

                case 0:
                    flag = Actor.aliveCount == 0;
                    break;

                case 1:
                    flag = fireCooldown == 0;
                    break;

                case 2:
                    flag = elapsedMillis <= levelScoreRewards[2] * 1000;
                    break;

                case 3:
                    flag = noneRemaining && streakIntact;
                    break;

                case 4:
                    flag = cannonAngle >= levelScoreRewards[4];
                    break;

                case 5:
                    flag = targetReached;
                    break;

                case 6:
                    flag = bubbleCount + stoneCount + bombCount == 0;
                    break;

                case 7:
                    flag = bubbleCount + stoneCount + bombCount >= levelScoreRewards[7];
                    break;

                case 8:
                    flag = targetHit;
                    break;

                case 9:
                    flag = remainingTargets == 0;
                    break;

                case 10:
                    flag = specialGoalMet;
                    break;

                case 11:
                    flag = chainScore >= levelScoreRewards[11];
                    break;

                default:
                    break;
            }

            // A met goal is recorded and its table entry set to -1, so it cannot be paid again. A
            // goal type above 11 leaves flag false and gives -1000.
            if (flag) {
                completedGoal = comboCounter;
                levelGoals[currentWorld][playerX] = -1;
            }

            if (!flag) {
                completedGoal = -1000;
            }
        }

        boolean rewardReady = false;

        // A reward is ready when its entry is not -1 and tileProgress has reached worldTileWidth;
        // 8 of 10 is not ready, 10 of 10 is.
        if (levelRewards[currentWorld][playerX] != -1 && levelComplete) {
            rewardReady = tileProgress >= worldTileWidth;

            if (rewardReady) {
                deckCharge = levelRewards[currentWorld][playerX];
                levelRewards[currentWorld][playerX] = -1;
            }
        }

        if (flag) {
            // The payout comes from staminaMax for the goal type and is added to cannonAngle; a
            // base of 50 becomes 100 when isIapLocked returns true.
            int ey2 = staminaMax[comboCounter];

            // reward counts double in this mode
            if (isIapLocked()) {
                ey2 <<= 1;
            }

            cannonAngle += ey2;
        } else if (rewardReady) {
            unlockedRewards[deckCharge] = true;
        }
    }

    /**
     * Scans achievements after index ew2 in order. It marks the first newly met one as earned and
     * awarded and returns its index, or -1 if none is met or gameState is 2. Pass -1 to start from
     * 0, and pass back each result to find the next.
     */
    private static int findNextAchievement(int ew2) {

        boolean flag = gameState != 2;

        if (!flag) {
            return -1;
        }

        flag = false;

        for (int ey2 = ew2 + 1; ey2 < 25; ey2++) {

            if (achievementsEarned[ey2]) {
                continue;
            }

            switch (ey2) {

                // Achievements 0 to 7 each need the last level (column 15) of worlds 0 to 7
                // completed.
                case 0:
                    flag = levelsCompleted[0][15];
                    break;

                case 1:
                    flag = levelsCompleted[1][15];
                    break;

                case 2:
                    flag = levelsCompleted[2][15];
                    break;

                case 3:
                    flag = levelsCompleted[3][15];
                    break;

                case 4:
                    flag = levelsCompleted[4][15];
                    break;

                case 5:
                    flag = levelsCompleted[5][15];
                    break;

                case 6:
                    flag = levelsCompleted[6][15];
                    break;

                case 7:
                    flag = levelsCompleted[7][15];
                    break;

                case 8:
                    int ez2 = 0;
                    for (int ey3 = 0; ey3 < 25; ey3++) {
                        ez2 += (achievementsEarned[ey3]) ? 1 : 0;
                    }

                    // Achievement 8 is still unearned at this point, so a count of 24 means every
                    // other achievement is earned.
                    if (ez2 == 24) {
                        flag = true;
                    }

                    break;

                case 9:
                    flag = skills[3] && skills[2];
                    break;

                case 10:
                    flag = scoreRecord >= 5000;
                    break;

                case 11:
                    // Needs each of the four counters read from save bytes 2392 to 2399 to be at
                    // least 1.
                    flag = sfxPlaying >= 1 && sfxIndex >= 1 && sfxPitch >= 1
                            && arcadeAccessCount >= 1;
                    break;

                case 12:
                    flag = streakCount >= 100;
                    break;

                case 13:
                    // Coordinates are given 1-based as world and level pairs; isCellSetCleared
                    // needs all of them at three stars.
                    flag = isCellSetCleared(new int[]{
                                7, 7, 7, 8, 8, 8, 8
                            }, new int[]{
                                4, 7, 10, 3, 7, 12, 15
                            });
                    break;

                case 14:
                    flag = isCellSetCleared(new int[]{
                                1, 2, 2, 3, 4, 4, 5, 6, 8, 8
                            }, new int[]{
                                10, 3, 14, 9, 7, 12, 6, 9, 1, 5
                            });
                    break;

                case 15:
                    flag = winCount >= 20;
                    break;

                case 16:
                    flag = winCount >= 50;
                    break;

                case 17:
                    flag = winCount >= 80;
                    break;

                case 18:
                    flag = dropCounter >= 25000;
                    break;

                case 19:
                    flag = isCellSetCleared(new int[]{
                                4, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8
                            }, new int[]{
                                1, 9, 15, 5, 13, 2, 6, 9, 14, 2, 8
                            });
                    break;

                case 20:
                    flag = isCellSetCleared(new int[]{
                                1, 2, 2, 3, 3, 4, 4, 5, 5, 5, 6, 6, 7, 8, 8
                            }, new int[]{
                                6, 11, 15, 11, 13, 5, 14, 2, 12, 15, 8, 13, 3, 9, 14
                            });
                    break;

                case 21:

                    int i = 0;
                    for (int ey3 = 0; ey3 < 8; ey3++) {
                        for (int ez3 = 0; ez3 < 16; ez3++) {
                            i += levelStars[ey3][ez3];
                        }
                    }

                    // 8 worlds * 16 levels * 3 stars = 384, so this needs every level of the first
                    // eight worlds at full stars.
                    flag = i == 384;

                    new StringBuffer().append("OBTAIN ALL STARS OF THE GAME ").append(flag).toString();

                    break;

                case 22:
                    flag = true;
                    // Needs all four skill cooldown flags set.
                    for (int ey3 = 0; ey3 < 4; ey3++) {
                        flag &= skillCooldown[ey3];
                    }
                    break;

                case 23:
                    flag = perfectClears >= 19;
                    break;

                case 24:
                    flag = isCellSetCleared(new int[]{
                                1, 2, 2, 4, 5, 6, 6, 6, 7, 8, 8
                            }, new int[]{
                                15, 10, 13, 13, 11, 7, 12, 15, 12, 6, 13
                            });
                    break;

                default:
                    break;
            }

            if (flag) {

                achievementsEarned[ey2] = true;
                achievementAwarded[ey2] = true;
                return ey2;
            }
        }

        return -1;
    }

    // Coordinates are 1-based; true when every listed level has three stars.
    private static boolean isCellSetCleared(int ai[], int ai1[]) {
        int ey2 = 0;

        for (int ez2 = 0; ez2 < ai.length; ez2++) {
            // The decrement changes the caller's arrays in place, so each call passes fresh
            // literals. Example: pair (7, 4) reads levelStars[6][3].
            ai[ez2]--;
            ai1[ez2]--;
            ey2 += levelStars[ai[ez2]][ai1[ez2]];
        }

        // The sum is compared with the full total; 7 cells need 21 stars.
        if (ey2 == ai.length * 3) {
            return true;
        }

        return false;
    }

    /**
     * Clears the per-round flags and counters before a round. The highlighted and marked worlds
     * get marker 1 so that a goal of type 3 starts with them outstanding.
     */
    private static void resetRoundState() {
        roundStarted = false;
        roundPaused = false;
        roundOver = false;
        roundWon = false;
        fadeIn = false;
        fadeOut = false;
        shakeActive = false;
        gameOverFlag = false;
        levelTimedOutFlag = false;

        for (int ez2 = 0; ez2 < 12; ez2++) {
            worldMarkers[ez2] = 0;
        }

        // A negative index means no world is highlighted or marked, so no marker is set.
        if (highlightedWorld >= 0) {
            worldMarkers[highlightedWorld] = 1;
        }

        if (markedWorld >= 0) {
            worldMarkers[markedWorld] = 1;
        }

        roundTimer = 80640;

        roundScore = 0;
        roundBonusTotal = 0;
        // -1 means no message is showing until showMessage sets an id.
        messageId = -1;
        messageTimer = -1;
        messageFrame = 0;
    }

    /**
     * Revives the first idle actor in the pool with the source's type, plays an effect at the
     * revived actor's position, then shows message 10 even if no idle actor was found.
     */
    public static final void spawnFromActor(Actor source) {
        for (int i = 0; i < Actor.poolSize; i++) {
            Actor candidate;
            if ((candidate = Actor.pool[i]).isIdle()) {
                candidate.spawn(source.type, false, 0);
                Effect.spawn(sprites[28], 0, candidate.x, candidate.y, 142, 500, 10, 15, 0);
                // The break limits each call to one spawn.
                break;
            }
        }
        showMessage(10);
    }

    /**
     * Restarts the message from frame 0. Ids 0 to 2 get style 2, ids 6 to 11 style 1, and all
     * others style 0.
     */
    public static final void showMessage(int id) {
        messageId = id;
        messageTimer = 0;
        messageFrame = 0;
        messageStyle = 0;
        if (messageId >= 0 && messageId <= 2) {
            messageStyle = 2;
            return;
        }
        if (messageId >= 6 && messageId <= 11) {
            messageStyle = 1;
        }
    }

    /**
     * Returns false for the twelve listed codes and true for every other value.
     */
    private static boolean isAllowedKey(int i) {
        return i != 53 && i != 78 && i != 79 && i != 39 && i != 7 && i != 8 && i != 9
                && i != 40 && i != 55 && i != 43 && i != 52 && i != 16;
    }

    // Retries up to 101 times for a candidate unlocked at the current world and level.
    private static int pickWeightedCandidate() {
        int i = 0;

        int ez2;
        do {
            ez2 = randomIndex(0, candidateValues.length);
        } while (++i <= 100 && (currentWorld << 4) + playerX < candidateMinProgress[ez2]);

        return candidateValues[ez2];
    }

}
