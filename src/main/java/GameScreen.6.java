// One part of the game screen class: the result screen that counts up the score,
// the award messages shown over it and the ending pages after the last stage.
// Members called here but not declared in this file are declared in the other
// parts of this class.

public final class GameScreen extends BaseCanvas {
    private static final byte S_RESUME = 23;
    private static final byte PAUSE_BG = 60;
    private static final int SOUND_PANEL_LOAD = 21;
    private static final byte S_FLYIN = 46;
    private static final byte S_HUD = 47;
    private static final byte S_HUD_CONFIRM = 48;
    private static final byte S_SELECT = 53;

    private static boolean started;
    private static String[] strings;
    public static int levelIdx;
    public static int mode;
    private static byte[] byteBuffer;
    private static int cursor;
    private static int fontIndex;
    private static byte[] resourceBytes;
    private static int musicIndex;
    private static int nextMusic;
    private static int musicState;
    private static int[] musicBase;
    private static int stepFirst;
    private static int stepSecond;
    private static int stepThird;
    private static int stepCounted;
    private static int stepReady;
    private static int stepTotal;
    private static int stepFinished;
    private static int messageIndex;
    private static int messageType;
    private static int queuedRecord;
    private static int queuedBonus;
    private static long countEndTime;
    private static long waitStartTime;
    private static int messageTimer;
    public static int selectedItem;
    private static int resultStep;
    private static int shownScore;
    private static Sprite badge1;
    private static Sprite badge2;
    private static Sprite badge3;
    private static int scrolled;
    private static int startTotal;
    private static int messageY;
    private static String messageText;
    private static int messageStyle;
    private static int messagePhase;
    private static boolean inputReady;
    private static int tallyTimer;
    private static int animatedTotal;
    private static int optionCount;
    private static long resultStartTime;
    private static int outroStep;
    private static int outroTimer;
    private static int endingPage;
    private static int endingPageIndex;
    private static int[][] endingPages;
    public static int gameMode2;
    private static int[] levelThresholds;
    private static boolean resultSaved;
    private static byte[] tempBytes;
    public static int playMode;
    public static int tallyCount1;
    private static int tallyCount2;
    private static int playTimeMs;
    public static int screenId;
    private static boolean selectFirst;
    private static boolean selectSecond;
    private static boolean leaveNormal;
    private static boolean leaveSpecial;
    private static short[][][] layouts;
    private static boolean ready;
    private static int mip;
    private static boolean[] achievedNew;
    private static int tallyCount3;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static boolean hintsOn;
    private static boolean demoActive;
    private static boolean tutorialShown;
    private static boolean resumeAvailable;
    private static boolean saveRequested;
    private static boolean exitRequested;
    private static boolean redrawNeeded;
    static short selectedSlot;
    static short[] slotItems;
    private static int[] rectBuffer;
    private static Sprite extraSprite;
    private static int[] stepThresholds;
    private static int baseScore;
    private static int bonusScore;
    private static boolean resultReady;
    private static String timeText;
    private static Sprite overlay1;
    private static Sprite overlay2;
    private static Sprite overlay3;
    private static boolean focusVisible;
    private static int bonusLevel;
    private static int numberFormat;
    public static Sequence[] sprites;
    private static String wrappedText;
    private static long resultTime;

    // Picks a music track for the stage, avoiding the one played last.
    private static void setupStage() {
        // Modes 11 and 2 are special-cased: mode 11 always gets track 11, and mode 2 picks its
        // music area at random from 0 to 3. Other modes take the area from mip, lowered by one
        // when mode is above zero.
        int track;
        if (gameMode2 == 11) {
            track = 11;
        } else {
            int area = gameMode2 == 2 ? randomRange(0, 3) : mode > 0 ? mip - 1 : mip;
            int base;
            // The candidate comes from wrapIndex over the area's base. If it equals musicIndex,
            // the one played last, the next index is wrapped the same way so the same track is not
            // picked twice in a row.
            if ((track = wrapIndex((base = musicBase[area]) + randomRange(0, 1), base, base + 1 - 1)) == musicIndex) {
                track++;
                track = wrapIndex(track, base, base + 1 - 1);
            }
        }
        // nextMusic, musicState and musicIndex are set before loading starts, so they name the new
        // track even if the load below fails.
        nextMusic = track;
        musicState = 1;
        musicIndex = track;
        if (track >= 0) {
            // Any exception while reading or loading the sample just ends the method. The finally
            // block still closes the resource, so selectResource and closeResource always come in
            // pairs.
            try {
                selectResource("/34");
                SoundPlayer.loadSample(readBytes(track), lastByte, track);
            } catch (Exception e) {
                return;
            } finally {
                closeResource();
            }
            return;
        }
    }

    private static void startMain() {
        playSound(S_RESUME, 1, false, false);
    }

    private static void resetState() {
        // Starts at -92 because the tally step adds 92 before clamping, so the first counting
        // frame yields exactly 0.
        tallyTimer = -92;
        shownScore = 0;
        // Wall-clock start of the result screen. The badge delays (1, 4 and 7 s) and the 10 s wait
        // before the total is counted up are measured against it.
        resultStartTime = System.currentTimeMillis();
        resultTime = 0L;
        countEndTime = 0L;
        restoreTiles(16);
        resultStep = 0;
        badge1 = null;
        badge2 = null;
        badge3 = null;
        // Bonus is a percentage of baseScore using integer division. For example, bonusLevel 2
        // with baseScore 1234 gives 1234 * 15 / 100 = 185; any other level gives 0.
        if (bonusLevel == 1) {
            bonusScore = baseScore * 10 / 100;
        } else if (bonusLevel == 2) {
            bonusScore = baseScore * 15 / 100;
        } else if (bonusLevel == 3) {
            bonusScore = baseScore * 20 / 100;
        } else {
            bonusScore = 0;
        }
        resultSaved = false;
        scrolled = 0;
        messageText = "";
        messageStyle = 2;
        messageY = 0;
        messageType = -1;
        // A negative selectedSlot means no slot is chosen, and selectedItem is then -1 instead of
        // an index into slotItems.
        if (selectedSlot >= 0) {
            selectedItem = slotItems[selectedSlot];
        } else {
            selectedItem = -1;
        }
        focusVisible = false;
        setTile(16, 33, 17, 0);
        // Modes 2 and 11 have no badges, so flags 20 to 22 are cleared. Cells 6, 12, 7, 13 and 9
        // have their x coordinate (index 2) moved 16 pixels right, from +26 - 10, to fill the
        // space.
        if (gameMode2 == 2 || gameMode2 == 11) {
            setFlag10(16, 20, false);
            setFlag10(16, 21, false);
            setFlag10(16, 22, false);
            setTile(16, 6, 2, getSpriteCoord(16, 6, 2) + 26 - 10);
            setTile(16, 12, 2, getSpriteCoord(16, 12, 2) + 26 - 10);
            setTile(16, 7, 2, getSpriteCoord(16, 7, 2) + 26 - 10);
            setTile(16, 13, 2, getSpriteCoord(16, 13, 2) + 26 - 10);
            setTile(16, 9, 2, getSpriteCoord(16, 9, 2) + 26 - 10);
        }
        // Normal modes offer two options on the result menu and modes 2 and 11 offer one. The
        // cursor starts on the last option.
        if (gameMode2 != 2 && gameMode2 != 11) {
            optionCount = 2;
        } else {
            optionCount = 1;
        }
        cursor = optionCount - 1;
        setTile(16, 32, 11, 1);
        focusVisible = true;
    }

    private static void clearInput() {
        // Clears the 18 award flags that pickAction scans. Both queues are reset to -1, which
        // pickAction treats as empty.
        for (int i = 0; i < 18; i++) {
            achievedNew[i] = false;
        }
        queuedRecord = -1;
        queuedBonus = -1;
        messageType = -1;
    }

    private static void drawHud() {
        processTiles(16, false, 0, 0);
        // Slot 3 shows the running score. Slot 5 shows startTotal until the total step, then the
        // animated total counted up by updateGame.
        showText(formatNumber(shownScore, numberFormat), 3);
        if (resultStep >= stepTotal) {
            showText(formatNumber(animatedTotal, numberFormat), 5);
        } else {
            showText(formatNumber(startTotal, numberFormat), 5);
        }
        // Each tally line appears once its step is reached and is hidden only while resultStep
        // equals stepTotal. These >= tests assume the step fields hold ascending values.
        if (resultStep >= stepFirst && resultStep != stepTotal) {
            showText("x " + tallyCount1, 12);
        }
        if (resultStep >= stepSecond && resultStep != stepTotal) {
            showText("x " + tallyCount2, 13);
        }
        if (gameMode2 != 2 && gameMode2 != 11 && resultStep >= stepThird && resultStep != stepTotal) {
            showText("x " + tallyCount3, 14);
        }
        if (gameMode2 != 2 && gameMode2 != 11 && resultStep >= stepCounted && resultStep != stepTotal) {
            // Play time is shown as zero-padded minutes and seconds. For example, 125000 ms gives
            // 125 s, 2 min 5 s, and the text "02:05". Minutes are not capped, so 100 or more shows
            // three digits.
            int total = playTimeMs / 1000;
            int minutes = total / 60;
            int seconds = total % 60;
            timeText = "";
            if (minutes < 10) {
                timeText = timeText + "0" + minutes;
            } else {
                timeText = timeText + "" + minutes;
            }
            timeText = timeText + ":";
            if (seconds < 10) {
                timeText = timeText + "0" + seconds;
            } else {
                timeText = timeText + "" + seconds;
            }
            showText("" + timeText, 15);
        }
        if (resultStep >= stepCounted && resultStep != stepTotal) {
            drawTextAt(getLabel(366), 16, 16, 0, 0);
            showText("" + bonusScore, 17);
        }
        // Bit 0x200 of the millisecond clock flips every 512 ms, so the focus entry blinks on and
        // off at that rate while focusVisible is set.
        if (focusVisible && (System.currentTimeMillis() & 0x200L) != 0L) {
            drawEntry(16, 33, 0, 0);
        }
        if (resultStep == stepTotal) {
            // The label is drawn with anchor 3 at the centre of cell 8, found by adding half the
            // cell's width (index 5) and height (index 6) to its x and y.
            short x = getSpriteCoord(16, 8, 2);
            short y = getSpriteCoord(16, 8, 3);
            int halfWidth = getSpriteCoord(16, 8, 5) >> 1;
            int halfHeight = getSpriteCoord(16, 8, 6) >> 1;
            short frame = getSpriteCoord(16, 8, 8);
            sprites[3].setFrame(frame);
            sprites[3].drawString(graphics, "" + getLabel(107), x + halfWidth, y + halfHeight, 3);
        }
    }

    private static void updateGame() {
        // The key is read once per frame and used for skipping, moving the cursor and confirming
        // below.
        int key = findFreeKeySlot();
        resultTime += (long) frameTime;
        inputReady = true;
        if (resultStep < stepCounted) {
            // The count-up step covers baseScore + bonusScore in about 2500 ms of frame time, and
            // is never less than 1. For example, a total of 5000 at frameTime 50 adds 100 per
            // frame, done in 50 frames.
            int step = (baseScore + bonusScore) * frameTime / 2500;
            int increment = step > 1 ? step : 1;
            // When the count reaches the total, or key 5 or 11 skips it, the score is pinned to
            // the exact total and the counting step ends. inputReady goes false so the same key
            // press cannot also confirm a menu option on this frame.
            if ((shownScore += increment) >= baseScore + bonusScore || key == 5 || key == 11) {
                stopSounds();
                shownScore = baseScore + bonusScore;
                resultStep = stepCounted;
                countEndTime = resultTime;
                messageTimer = 0;
                inputReady = false;
            }
            if (key == 5 || key == 11) {
                // On a skip, resultStartTime becomes 7000, so the current time minus it is far
                // above every delay below. Badges and the total step then no longer wait on the
                // clock.
                resultStartTime = 7000L;
            }
        }
        if (gameMode2 != 2 && gameMode2 != 11) {
            // Badge thresholds are entries 13 to 15 of levelThresholds. Each badge is created at
            // most once, because of the null check, once the shown score reaches its threshold and
            // its delay since the result started has passed.
            int first = levelThresholds[13];
            int second = levelThresholds[14];
            int third = levelThresholds[15];
            if (badge1 == null && shownScore >= first && System.currentTimeMillis() - resultStartTime > 1000L) {
                short x = getSpriteCoord(16, 20, 2);
                short y = getSpriteCoord(16, 20, 3);
                badge1 = Sprite.createAnimatedFull(sprites[PAUSE_BG], 0, x, y, 19, 200, 30, 13, 0);
                setFlag10(16, 23, true);
                playCueAgain();
            }
            if (badge2 == null && shownScore >= second && System.currentTimeMillis() - resultStartTime > 4000L) {
                short x = getSpriteCoord(16, 21, 2);
                short y = getSpriteCoord(16, 21, 3);
                badge2 = Sprite.createAnimatedFull(sprites[PAUSE_BG], 0, x, y, 19, 200, 30, 13, 0);
                setFlag10(16, 24, true);
                playCueAgain();
            }
            if (badge3 == null && shownScore >= third && System.currentTimeMillis() - resultStartTime > 7000L) {
                short x = getSpriteCoord(16, 22, 2);
                short y = getSpriteCoord(16, 22, 3);
                badge3 = Sprite.createAnimatedFull(sprites[PAUSE_BG], 0, x, y, 19, 200, 30, 13, 0);
                setFlag10(16, 25, true);
                playCueAgain();
            }
        }

        // Cumulative score marks for the tally lines: the second line needs stepThresholds[0] +
        // stepThresholds[1].
        int s1Count = stepThresholds[0];
        int s2Count = stepThresholds[0] + stepThresholds[1];

        // These checks run in order within one frame, so a large jump in shownScore can advance
        // through several steps at once.
        if (resultStep == 0 && shownScore >= 0) {
            resultStep = stepFirst;
        }

        if (resultStep == stepFirst && shownScore >= s1Count) {
            resultStep = stepSecond;
        }

        if (resultStep == stepSecond && shownScore >= s2Count) {
            resultStep = stepThird;
        }

        // After counting ends, the screen waits 500 ms of resultTime, and for resultReady, before
        // entering the ready step.
        if (resultStep == stepCounted && resultReady && resultTime - countEndTime > 500L) {
            resultStep = stepReady;
            waitStartTime = resultTime;
        }

        // The panel flags are read before the transitions below change them, so each panel's sound
        // plays only on the frame its flag is first turned on.
        boolean shownFirst = isFlagged(6);
        boolean shownSecond = isFlagged(7);
        boolean shownThird = isFlagged(10);
        boolean shownTime = isFlagged(11);

        // The total step needs 200 ms in the ready step and 10 s since the result started. It then
        // hides the tally panels so only the total remains.
        if (resultStep == stepReady && resultTime - waitStartTime > 200L && System.currentTimeMillis() - resultStartTime > 10000L) {
            resultStep = stepTotal;

            setFlag10(16, 11, false);
            setFlag10(16, 7, false);
            setFlag10(16, 9, false);
            setFlag10(16, 6, false);
            setFlag10(16, 10, false);

            playSound(S_SELECT, 1, false, false);
        }

        // Counts the total up over 2000 steps of the tally timer
        if (resultStep == stepTotal) {
            // tallyTimer grows by 92 per frame and is clamped to 0..2000. The total is
            // interpolated linearly. For example, startTotal 1000, shownScore 3000 and t 920 give
            // 1000 + 2000 * 920 / 2000 = 1920. It takes 23 frames from the -92 start to finish.
            int t = (tallyTimer += 92) < 0 ? 0 : tallyTimer > 2000 ? 2000 : tallyTimer;
            animatedTotal = startTotal + (shownScore - startTotal) * t / 2000;
            if (t >= 2000) {
                resultStep = stepFinished;
            }
        }

        if (resultStep >= stepCounted) {
            if (levelIdx == 9) {
                setMarkers(-1, 1);
            } else {
                setMarkers(0, 1);
            }

            // In touch mode the cursor is fixed to the last option for the mode, so key navigation
            // below changes it only for that frame.
            if (touchMode) {
                if (gameMode2 != 2 && gameMode2 != 11) {
                    cursor = 1;
                } else {
                    cursor = 0;
                }
            }

            if (key == 3 || key == 10) {
                // With playMode 3 the cursor is held at 1. Otherwise it wraps within
                // 0..optionCount-1; with a single option it stays at 0.
                if (playMode != 3) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = optionCount - 1;
                    }
                } else {
                    cursor = 1;
                }

                playSound(S_HUD, 1, false, false);
            } else if (key == 4 || key == 12) {
                if (playMode != 3) {
                    cursor++;
                    if (cursor > optionCount - 1) {
                        cursor = 0;
                    }
                } else {
                    cursor = 1;
                }
                playSound(S_HUD, 1, false, false);
            }

            // Keys 18, 5 and 11 confirm the focused option only when inputReady is set, which
            // stops the count-skip press from also confirming.
            if ((key == 18 || key == 5 || key == 11) && inputReady) {
                if (cursor == 0) {
                    selectFirst = true;
                } else if (cursor == 1) {
                    selectSecond = true;
                    flushPending();
                }
            }

            // Key 19 leaves the screen except when levelIdx is 9. The flag chosen depends on
            // whether the mode is normal or one of 2 and 11.
            if (key == 19 && levelIdx != 9) {
                if (gameMode2 != 2 && gameMode2 != 11) {
                    leaveNormal = true;
                } else {
                    leaveSpecial = true;
                }
                flushPending();
            }

            if (leaveSpecial || leaveNormal || selectFirst || selectSecond) {
                // With playMode not 3 and levelIdx not 9, or with mode 3 or lower, the screen goes
                // to 30. Otherwise it goes to 29, which shows the ending pages for this mode,
                // starting at page index 0 and driven by updateSub.
                if (playMode != 3 && levelIdx != 9 || mode <= 3) {
                    stopCurrentSound();
                    screenId = 30;
                } else {
                    screenId = 29;

                    setFlag10(16, 23, true);
                    setFlag10(16, 24, true);
                    setFlag10(16, 25, true);
                    restoreTiles(56 + mode);
                    restoreTiles(55);

                    outroStep = 0;
                    outroTimer = 0;
                    endingPageIndex = 0;
                    endingPage = endingPages[mode][endingPageIndex];
                }
                // Badges are released through Sprite.value and set to null on every exit path, so
                // they do not linger into the next screen.
                if (badge1 != null) {
                    Sprite.value(badge1);
                    badge1 = null;
                }
                if (badge2 != null) {
                    Sprite.value(badge2);
                    badge2 = null;
                }
                if (badge3 != null) {
                    Sprite.value(badge3);
                    badge3 = null;
                }
            }
        }

        // Each tally panel is turned on with a load sound when its step is first reached. The
        // third panel and the time panel exist only in normal modes.
        if (!shownFirst && resultStep >= stepFirst && resultStep != stepTotal) {
            setFlag10(16, 6, true);
            playSound(SOUND_PANEL_LOAD, 1, false, false);
        }

        if (!shownSecond && resultStep >= stepSecond && resultStep != stepTotal) {
            setFlag10(16, 7, true);
            setFlag10(16, 9, true);
            playSound(SOUND_PANEL_LOAD, 1, false, false);
        }

        if (gameMode2 != 2 && gameMode2 != 11 && !shownThird && resultStep >= stepThird && resultStep != stepTotal) {
            setFlag10(16, 10, true);
            playSound(SOUND_PANEL_LOAD, 1, false, false);
        }

        if (gameMode2 != 2 && gameMode2 != 11 && !shownTime && resultStep >= stepCounted && resultStep != stepTotal) {
            setFlag10(16, 11, true);
            playSound(SOUND_PANEL_LOAD, 1, false, false);
        }

        // From the counting step on, queued messages are started and the menu highlights are
        // updated every frame. The blinking focus entry used during counting is turned off.
        if (resultStep >= stepCounted) {
            pickAction();
            setTile(16, 32, 11, 0);
            setTile(16, 33, 17, 0);
            focusVisible = false;
            if (playMode != 3) {
                setCellFrame(16, 18, 1);
            }
            if (gameMode2 != 2 && gameMode2 != 11) {
                setCellFrame(16, 19, 1);
            }

            // Only the cell at index 18 + cursor gets highlight value 1. The other option cells,
            // 18 up to 18 + optionCount - 1, are set to 0.
            for (int i = 0; i < optionCount; i++) {
                if (cursor != i) {
                    setTile(16, i + 18, 20, 0);
                } else {
                    setTile(16, 18 + cursor, 20, 1);
                }
            }
        }

        // Buckets 5 and 12 scroll upward at the speed of one frame-rect extent per second (its y
        // plus height) until the total scrolled reaches that extent.
        sprites[PAUSE_BG].getFrameRect(0, 7, rectBuffer, 0);
        int offset = rectBuffer[1] + rectBuffer[3];
        if (scrolled < offset) {
            int offsetStep = offset * frameTime / 1000;
            scrolled += offsetStep;
            Sprite.moveBucket(5, -offsetStep);
            Sprite.moveBucket(12, -offsetStep);
        }
    }

    // Takes the next queued message: awards first, then a record, then a bonus.
    private static void pickAction() {
        // A new message is taken only while none is showing (messageIndex -1), and at most one per
        // call. Awards go first, lowest index first, then a record, then a bonus.
        if (messageIndex == -1) {
            for (int i = 0; i < 18; i++) {
                if (achievedNew[i]) {
                    messageTimer = 0;
                    messageIndex = i;
                    achievedNew[i] = false;
                    messageType = 0;
                    break;
                }
            }
        }

        if (messageIndex == -1 && queuedRecord >= 0) {
            messageTimer = 0;
            messageIndex = queuedRecord;
            queuedRecord = -1;
            messageType = 1;
        }

        if (messageIndex == -1 && queuedBonus >= 0) {
            messageTimer = 0;
            messageIndex = queuedBonus;
            queuedBonus = -1;
            messageType = 2;
        }

        // A queuedRecord of -1000 is a separate case: it becomes message type 3, and messageIndex
        // takes the value -1000.
        if (messageIndex == -1 && queuedRecord == -1000) {
            messageTimer = 0;
            messageIndex = queuedRecord;
            queuedRecord = -1;
            messageType = 3;
        }
    }

    // Moves the message in from below, holds it and moves it back out over 4000 ms.
    private static void updateText() {
        // The timer is clamped to 0..4000 for the phase choice. messageTimer itself keeps growing
        // until pickAction resets it to 0 for the next message.
        int t = (messageTimer += frameTime) < 0 ? 0 : messageTimer > 4000 ? 4000 : messageTimer;
        int[] frames = {20, 50, 80};
        int startY = getScreenHeight() + 150;
        // The message slides from 150 pixels below the screen bottom by this distance. For
        // example, a screen height of 320 gives startY 470 and distance -35, so the message
        // settles at y 435.
        int distance = -((getScreenHeight() >> 1) - 125);

        int progress = 0;

        if (t < 1000) {
            messagePhase = 0;
            progress = t;

            if (messageType == 0) {
                messageText = getLabel(345);
                messageStyle = 3;
            }

            if (messageType == 1) {
                messageText = getLabel(428);
                messageStyle = 3;
            }

            if (messageType == 2) {
                messageText = getLabel(357);
                messageStyle = 3;
            }

            if (messageType == 3) {
                messageText = getLabel(429);
                messageStyle = 3;
            }
        } else if (t >= 1000 && t < 2000) {
            messagePhase = 1;
            progress = 1000;

            // The cue sound plays only in the first 200 ms of the hold phase, and not for type 3.
            if (t < 1200 && messageType < 3) {
                playSound(S_SELECT, 1, true, false);
            }
        } else if (t >= 2000 && t < 3000) {
            messagePhase = 2;
            progress = 1000;

            // Award detail labels are mapped in ranges that skip some label numbers. Index 0 uses
            // 293, 1 to 3 use 295 to 297, 4 to 8 use 301 to 305, 9 to 13 use 307 to 311, and 14 or
            // higher start at 313. For example, award 5 uses label 302.
            if (messageType == 0) {
                if (messageIndex == 0) {
                    messageText = getLabel(293 + messageIndex);
                } else if (messageIndex > 0 && messageIndex < 4) {
                    messageText = getLabel(294 + messageIndex);
                } else if (messageIndex >= 4 && messageIndex < 9) {
                    messageText = getLabel(297 + messageIndex);
                } else if (messageIndex >= 9 && messageIndex < 14) {
                    messageText = getLabel(298 + messageIndex);
                } else if (messageIndex >= 14) {
                    messageText = getLabel(299 + messageIndex);
                }
                messageStyle = 2;
            }

            if (messageType == 2) {
                messageText = getLabel(347 + messageIndex);
                messageStyle = 2;
            }

            if (messageType == 3) {
                messageText = getLabel(429);
                messageStyle = 2;
            }
        } else if (t >= 3000 && t < 4000) {
            messagePhase = 3;
            progress = 1000 - (t - 3000);
        } else if (t == 4000) {
            messageIndex = -1;
        }

        messageY = startY + progress * distance / 1000;
    }

    private static void showMessage(String text, int frame, int y) {
        // Text is wrapped to half the screen width, because maxWidth - 40 equals screenWidth / 2.
        int maxWidth = (getScreenWidth() >> 1) + 40;
        wrappedText = sprites[4].wrapText(text, maxWidth - 40);

        sprites[4].setText(wrappedText);

        int boxHeight;
        // The box height is the wrapped text height plus 89, never less than 150. It is used only
        // to place cell 26 above the message.
        if ((boxHeight = Sequence.getLinesHeight() + 64 + 25) < 150) {
            boxHeight = 150;
        }

        drawFrameAt(getScreenWidth() >> 1, getScreenHeight() >> 1, 1);

        graphics.setColor(-570425345);
        sprites[4].setFrame(frame);

        sprites[fontIndex].drawString(graphics, wrappedText, getScreenWidth() >> 1, getScreenHeight() >> 1, 3);
        short mapID = getSpriteCoord(16, 26, 5);
        short mapFrame = getSpriteCoord(16, 26, 6);
        int moreWidth = sprites[mapID].getWidth(mapFrame);
        int moreHeight = sprites[mapID].getWidth(mapFrame);

        setTile(16, 26, 2, (getScreenWidth() >> 1) - (moreWidth >> 1) - 10);
        setTile(16, 26, 3, y - (boxHeight >> 1) - (moreHeight >> 1) - 10);
        drawCell(16, 26, false, 0, 0);

        // The record icon, cell 10, is moved under the message only for its draw. Its layout
        // position is saved and put back afterwards, so the result panel that uses cell 10 is
        // unaffected.
        if (messagePhase >= 2 && messageType == 1) {
            short iconX = getSpriteCoord(16, 10, 2);
            short iconY = getSpriteCoord(16, 10, 3);

            setTile(16, 10, 2, (getScreenWidth() >> 1) - 5);
            setTile(16, 10, 3, y + 33);
            drawCell(16, 10, false, 0, 0);

            setTile(16, 10, 2, iconX);
            setTile(16, 10, 3, iconY);
        }
    }

    private static void playCueAgain() {
        playSound(S_FLYIN, 1, false, false);
    }

    // Hides the overlays, then shows the ending pages one key press at a time.
    private static void updateSub() {
        int k = findFreeKeySlot();
        // The outro runs in three steps. Step 0 waits 2000 ms and hides the overlays. Step 1 waits
        // another 2000 ms, sets exit value 1 and plays the resume sound. Step 2 waits for a
        // confirm key to advance through the pages.
        switch (outroStep) {
            case 0:
                if ((outroTimer += frameTime) >= 2000) {
                    outroTimer = 0;
                    Sprite.setVisible(null, false);
                    Sprite.setVisible(overlay3, false);
                    Sprite.setVisible(overlay1, false);
                    Sprite.setVisible(overlay2, false);
                    Sprite.setVisible(extraSprite, false);
                    outroStep = 1;
                    return;
                }
                break;
            case 1:
                if ((outroTimer += frameTime) >= 2000) {
                    outroStep = 2;
                    outroTimer = 0;
                    setExitValue(1);
                    playSound(S_RESUME, 1, false, false);
                    return;
                }
                break;
            case 2:
                if (k != 18 && k != 5 && k != 11) {
                    break;
                }
                selectSecond = true;
                // Each confirm moves to the next page of endingPages[mode]. After the last page
                // the screen goes to 30, the ending tiles are restored and the exit value goes
                // back to 0.
                if (++endingPageIndex >= endingPages[mode].length) {
                    screenId = 30;
                    restoreTiles(56 + mode);
                    restoreTiles(55);
                    setExitValue(0);
                } else {
                    endingPage = endingPages[mode][endingPageIndex];
                }
                playSound(S_HUD_CONFIRM, 1, false, false);
                break;
            default:
                break;
        }
    }
}
