/**
 * Draws layout cells stored in tileGrid and restores saved progress from a fixed byte record. Each
 * cell is a short array whose slots hold position, size, sprite or font index, frame, palette and
 * mode values, and the same slot can mean different things to different helpers. Drawing helpers
 * read a cell's slots and pass them to Sequence sprites or fonts through
 * BaseCanvas.currentGraphics, and several of them save a palette or clip first and put it back
 * afterward. Text goes through drawLabel, which picks an anchor from alignment slots and scrolls
 * text that overflows its box as cursorMode grows. All state is static and shared, so fields such
 * as phase, selectedIndex, cursorPos2 and focusIndex3, set elsewhere, decide which frames are
 * highlighted.
 */
public final class GameScreen
extends BaseCanvas {
    private static int phase;
    private static int cursorMode;
    private static boolean soundOn3 = true;
    private static boolean debugOverlay = false;
    private static String[] strRecordTime;
    private static int readPos;
    private static byte[] tileData;
    private static byte[] levelData;
    private static int cursorX2;
    private static int cursorY;
    private static int selectedIndex;
    /**
     * Scratch array that the char-based draw path fills from a StringBuffer.
     */
    private static char[] charBuffer;
    public static int bonusScore2;
    public static int bestScore5;
    public static int score;
    private static int aimTicks;
    /**
     * When positive, replaces the computed horizontal scroll period in drawLabel.
     */
    private static int clipShift;
    /**
     * Indexed as [group][cell][slot]; slot 0 holds a type code that updateCellState switches on.
     */
    private static short[][][] tileGrid;
    private static boolean drawMarks;
    private static boolean gridDirty;
    private static String coinLabel;
    private static String[] coinLabels;
    private static int lastRow;
    private static int[] comboCounts;
    private static int hintIndex;
    private static boolean[] achieved;
    private static int[][] cellValues;
    private static int bonusType;
    private static int bonusThisLevel;
    private static int[][] collectedFlags;
    private static boolean[][] visitedCells;
    private static boolean[][] blockedMap;
    private static int[][] bestCounts;
    private static boolean boardReady;
    private static boolean flagO;
    private static boolean flagP;
    private static boolean firstFrame;
    private static boolean flagR;
    private static boolean bonusDone;
    private static boolean flagT;
    private static boolean flagU;
    private static boolean flagV;
    static short bonusTimer2;
    static short[] unlockCounts;
    private static boolean blinkOn;
    private static boolean exitReady;
    private static int cursorSlot;
    private static boolean canPlay;
    private static boolean exiting;
    private static int comboCounter;
    private static int[] powerups;
    private static long deadline;
    private static int focusIndex3;
    private static int cursorPos2;
    private static boolean busy3;
    private static boolean achievementShown;
    private static boolean achievementsSaved;
    private static boolean gotCoin;
    private static boolean gotShield;
    private static boolean gotBonus;
    private static int bestTime2;
    private static boolean[] cellOpen;
    private static boolean[] flagsM;
    private static int adTimer;
    private static int adCooldown;
    private static int phase2;
    private static boolean bonusRoundWon;
    private static int direction;
    private static int cursorCol3;
    private static int cursorRow3;
    private static int clearCount;
    private static byte difficulty;
    public static Sequence[] sprites;
    private static Sequence[] effectTextures;
    private static String caption;

    /**
     * Draws one cell's sprite at its slot 2 and 3 position plus the offset (n3, n4). With bl true,
     * cells whose slot 21 is 0 are skipped; with bl false, cells whose slot 21 is 1 are skipped;
     * any other slot 21 value passes both.
     */
    private static void drawCell(int n, int n2, boolean bl, int n3, int n4) {
        short[] arrs = tileGrid[n][n2];
        if (bl && arrs[21] == 0 || !bl && arrs[21] == 1) {
            return;
        }
        short s = arrs[5];
        short s2 = arrs[6];
        short s3 = arrs[7];
        short s4 = arrs[17];
        Sequence sequence = sprites[s];
        short s5 = arrs[18];
        if (sequence == null) {
            return;
        }
        // The current palette is saved so it can be put back on every exit after this point,
        // including the early return for suppressed animations.
        int n5 = sequence.getPalette();
        if (arrs[9] == 1) {
            sequence.setPalette(arrs[8]);
        }
        // Draws only when slot 7 is non-negative or slot 18 is negative; with slot 7 at -1 and
        // slot 18 at 0, nothing is drawn but the palette is still restored.
        if (s3 >= 0 || s5 <= -1) {
            // A negative slot 7 means a static frame: slot 6 is the frame and slot 17 is passed as
            // the transform.
            if (s3 < 0) {
                // some menu screens swap in a highlighted frame for the selected entry
                if (phase == 31) {
                    if (s2 == 0) {
                        if (selectedIndex == 0 && n2 == 17) {
                            sequence.drawFrame(BaseCanvas.currentGraphics, 45, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        } else {
                            sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        }
                    } else if (s2 == 1) {
                        if (selectedIndex == 1 && n2 == 24) {
                            sequence.drawFrame(BaseCanvas.currentGraphics, 46, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        } else {
                            sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        }
                    } else if (s2 == 2) {
                        if (selectedIndex == 2 && n2 == 31) {
                            sequence.drawFrame(BaseCanvas.currentGraphics, 47, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        } else {
                            sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        }
                    } else {
                        sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                    }
                } else if (phase == 32) {
                    // Frame 9 is swapped for frame 10 on the cell that matches the even cursor
                    // position, which is cell 24 + 4 * cursorPos2, so position 4 gives cell 40.
                    // This happens only while focusIndex3 is -1.
                    if (s2 == 9) {
                        if (focusIndex3 == -1) {
                            // The two end positions, 0 and 8, also require direction to be neither
                            // 1 nor -1.
                            if (cursorPos2 == 0 && n2 == 24 && direction != 1 && direction != -1) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else if (cursorPos2 == 2 && n2 == 32) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else if (cursorPos2 == 4 && n2 == 40) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else if (cursorPos2 == 6 && n2 == 48) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else if (cursorPos2 == 8 && n2 == 56 && direction != 1 && direction != -1) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else {
                                sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            }
                        } else {
                            sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        }
                    } else {
                        sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                    }
                } else if (phase == 33) {
                    // The same swap for odd cursor positions, where the cell is 8 + 3 *
                    // cursorPos2, so position 5 gives cell 23.
                    if (s2 == 9) {
                        if (focusIndex3 == -1) {
                            if (cursorPos2 == 1 && n2 == 11) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else if (cursorPos2 == 3 && n2 == 17) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else if (cursorPos2 == 5 && n2 == 23) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else if (cursorPos2 == 7 && n2 == 29) {
                                sequence.drawFrame(BaseCanvas.currentGraphics, 10, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            } else {
                                sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                            }
                        } else {
                            sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                        }
                    } else {
                        sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                    }
                } else {
                    sequence.drawFrame(BaseCanvas.currentGraphics, s2, arrs[2] + n3, arrs[3] + n4, s4, 0, 0);
                }
            } else {
                // A non-negative slot 7 is an animation id. Bit 0x400 together with a nonzero slot
                // 12 suppresses the draw, and the palette is restored before returning.
                if ((s3 & 0x400) != 0 && arrs[12] != 0) {
                    sequence.setPalette(n5);
                    return;
                }
                // Masking with ~0x600 clears the 0x400 and 0x200 flag bits before the id is used,
                // so 0x405 becomes animation 5.
                sequence.drawAnimationFrame(BaseCanvas.currentGraphics, s3 & ~0x600, s2, arrs[2] + n3, arrs[3] + n4, 0, 0, 0);
            }
        }
        sequence.setPalette(n5);
    }

    /**
     * Writes the same value to slots 15 and 25. A value of zero also clears slot 20.
     */
    private static void setCellFrame(int n, int n2, int n3) {
        tileGrid[n][n2][15] = (short)n3;
        tileGrid[n][n2][25] = (short)n3;
        if (n3 == 0) {
            tileGrid[n][n2][20] = 0;
        }
    }

    private static void setCellVisible(int n, int n2, boolean bl) {
        setCellFrame(n, n2, bl ? 1 : 0);
    }

    /**
     * Touches only group 19 and only slot 25, so unlike setCellFrame it leaves slot 15 unchanged.
     */
    private static void setBottomRow(int n, int n2, boolean bl) {
        int n3;
        tileGrid[19][n2][25] = (short)(n3 = bl ? 1 : 0);
        if (n3 == 0) {
            tileGrid[19][n2][20] = 0;
        }
    }

    /**
     * Writes only slot 15; unlike setCellFrame it never clears slot 20.
     */
    private static void setCellEnabled(int n, int n2, boolean bl) {
        int n3;
        tileGrid[n][n2][15] = (short)(n3 = bl ? 1 : 0);
    }

    /**
     * Draws a cell as an animation frame. Here slot 21 is the second animation argument, and slots
     * 22 and 23 add to the offset.
     */
    private static void drawCellOffset(int n, int n2, int n3, int n4) {
        short[] arrs;
        short s = (arrs = tileGrid[n][n2])[5];
        short s2 = arrs[6];
        // A non-negative slot 7 replaces the slot 6 frame only while slot 20 is 1 or 2.
        if (arrs[7] >= 0 && (arrs[20] == 1 || arrs[20] == 2)) {
            s2 = arrs[7];
        }
        short s3 = arrs[21];
        Sequence sequence;
        if ((sequence = sprites[s]) == null) {
            return;
        }
        int n5 = n3 + arrs[22];
        int n6 = n4 + arrs[23];
        sequence.setPalette(arrs[8]);
        // Slot 27 set to 1 shows a centered message instead of the sprite. The text comes from
        // string slot 28 when that slot is non-negative, otherwise from coinLabel with no icon.
        if (arrs[27] == 1) {
            if (arrs[28] >= 0) {
                if (BaseCanvas.getSlotString(arrs[28]) != null) {
                    showMessage(BaseCanvas.getSlotString(arrs[28]), 2, 3);
                }
            } else {
                showMessage(coinLabel, 0, -1);
            }
        }
        // Only slot 27 equal to 0 draws the sprite; any other value besides 1 draws nothing.
        if (arrs[27] == 0) {
            sequence.drawAnimationFrame(BaseCanvas.currentGraphics, s2, s3, arrs[2] + n5, arrs[3] + n6, 0, 0, 0);
        }
    }

    /**
     * Centers a caption on the screen using half the width and height. The text is first fitted
     * with fitText at limit 83, then measured, and drawn with sprites[4]. An n2 of -1 skips the
     * icon.
     */
    private static void showMessage(String string, int n, int n2) {
        int n3 = BaseCanvas.getScreenWidth() >> 1;
        int n4 = BaseCanvas.getScreenHeight() >> 1;
        caption = sprites[4].fitText(string, 83);
        sprites[4].measureText(caption);
        if (n2 != -1) {
            drawIcon(n3, n4, n2);
        }
        sprites[4].setPalette(n);
        sprites[4].drawCaption(BaseCanvas.currentGraphics, caption, n3, n4, 3);
    }

    /**
     * Fills or outlines a rectangle whose color is packed from the cell's slots: slot 7 is alpha,
     * slots 8, 9 and 10 are red, green and blue, and slots 5 and 6 serve as width and height.
     */
    private static void blendCoord(int n, int n2, int n3, int n4, int n5, int n6) {
        int n7 = tileGrid[n][n2][2] + n3;
        int n8 = tileGrid[n][n2][3] + n4;
        int n9 = tileGrid[n][n2][5];
        int n10 = tileGrid[n][n2][6];
        // Masking with 255 keeps only the low byte, so each short becomes a 0 to 255 channel. For
        // example, alpha 255, red 16, green 32 and blue 48 pack to 0xFF102030.
        int n11 = tileGrid[n][n2][8] & 255;
        int n12 = tileGrid[n][n2][9] & 255;
        int n13 = tileGrid[n][n2][10] & 255;
        int n14 = tileGrid[n][n2][7] & 255;
        int n15 = n14 << 24 | n11 << 16 | n12 << 8 | n13;
        // An alpha of zero means nothing is drawn.
        if (n14 == 0) return;
        // Slot 13 equal to 1 fills the rectangle; any other value draws only its outline.
        if (tileGrid[n][n2][13] == 1) {
            BaseCanvas.setColor(n15);
            BaseCanvas.fillRect(n7, n8, n9, n10);
            return;
        }
        BaseCanvas.setColor(n15);
        BaseCanvas.drawRect(n7, n8, n9, n10);
    }

    private static void drawItem(int n, int n2, int n3, int n4) {
        String string = BaseCanvas.getSlotString(n);
        drawTextAt(string, n2, n3, n4, 0);
    }

    /**
     * Always draws in cell group 16 with no offset.
     */
    private static void showText(String string, int n) {
        drawTextAt(string, 16, n, 0, 0);
    }

    private static void drawTextAt(String string, int n, int n2, int n3, int n4) {
        drawLabel(string, null, n, n2, n3, n4);
    }

    /**
     * Chooses the text from the mode value returned for key 18: mode 1 uses the string slot given
     * by key 16, mode 0 prints the key 16 value as a decimal number, and mode 2 uses coinLabels
     * indexed by cell n2.
     */
    private static void drawEntry(int n, int n2, int n3, int n4) {
        short s = getSpriteCoord(n, n2, 16);
        short s2 = getSpriteCoord(n, n2, 18);
        // In mode 1 a negative key 16 value matches none of the branches, so nothing is drawn.
        if (s >= 0 && s2 == 1) {
            String string = BaseCanvas.getSlotString(s);
            drawLabel(string, null, n, n2, n3, n4);
            return;
        }
        if (s2 == 0) {
            String string = "" + s;
            drawLabel(string, null, n, n2, n3, n4);
            return;
        }
        if (s2 == 2) {
            drawLabel(coinLabels[n2], null, n, n2, n3, n4);
        }
    }

    /**
     * Draws a string in cell [n][n2], anchored by the cell's alignment slots and clipped to its
     * box. Slot 12 selects the mode: 1 scrolls a single line horizontally, 3 wraps and scrolls
     * vertically, and 2 wraps without scrolling.
     */
    private static void drawLabel(String string, StringBuffer stringBuffer, int n, int n2, int n3, int n4) {
        // With soundOn3 false and busy3 true, phase 32 hides every cell except 82.
        if (!soundOn3 && busy3 && n2 != 82) {
            if (phase == 32) return;
        }
        if ((n2 == 52 || n2 == 54) && phase == 33 && phase2 == 2) return;
        short[] arrs = tileGrid[n][n2];
        // With soundOn3 false, only cells in modes 1 and 3 are drawn.
        if (!soundOn3 && arrs[12] != 1) {
            if (arrs[12] != 3) return;
        }
        // Keeps the caller's offsets because n3 and n4 are overwritten by the scroll position
        // below.
        int n5 = n3;
        int n6 = n4;
        short s = arrs[9];
        // Saves the clip so the final setClip can restore it whatever branch ran.
        int n7 = BaseCanvas.getClipX();
        int n8 = BaseCanvas.getClipY();
        int n9 = BaseCanvas.getClipWidth();
        int n10 = BaseCanvas.getClipHeight();
        if (arrs[12] == 1) {
            effectTextures[arrs[7]].measureText(string);
            // text wider than its box scrolls horizontally over time
            if (Sequence.getLastTextWidth() > arrs[5]) {
                // Scrolling starts at the box's right edge and moves left by (cursorMode * 3 /
                // 1000) modulo the period. With a box of 50, text of 80 and clipShift of 0, the
                // period is 133, and a cursorMode of 10000 gives 30, so x = n5 + 20.
                int n11 = n5 + arrs[5];
                // Forces left alignment while scrolling.
                s = 0;
                int n12;
                // A negative cursorMode is clamped to 0, so the text stays at its start position.
                if ((n12 = cursorMode) < 0) {
                    n12 = 0;
                }
                n3 = n11 - n12 * 3 / 1000 % (clipShift > 0 ? clipShift : Sequence.getLastTextWidth() + arrs[5] + 3);
            }
            // Clips to the cell's box, extended 3 pixels above and below so text is not cut off at
            // the edges.
            BaseCanvas.setClip(BaseCanvas.currentGraphics, arrs[2] + n5, arrs[3] + n6 - 3, arrs[5], arrs[6] + 6);
            if (!soundOn3 && (phase == 32 || phase == 33) && debugOverlay) {
                // The debug fill uses a different color for boxes in the bottom quarter of the
                // screen.
                if (arrs[3] > BaseCanvas.getScreenHeight() * 3 / 4) {
                    BaseCanvas.setColor(1140428);
                } else {
                    BaseCanvas.setColor(0xFFFFFF);
                }
                BaseCanvas.fillRect(BaseCanvas.currentGraphics, arrs[2] + n5, arrs[3] + n6 - 3, arrs[5], arrs[6] + 6);
            }
        } else if (arrs[12] == 3) {
            effectTextures[arrs[7]].measureText(string);
            // The first entry of the line split at box width is what gets passed to getTextHeight.
            short s2 = effectTextures[arrs[7]].splitLines(string, arrs[5], false)[0];
            int n11;
            // text taller than its box scrolls vertically over time
            if ((n11 = effectTextures[arrs[7]].getTextHeight(s2)) > arrs[6]) {
                // Vertical scrolling starts half the text height plus half the box height below
                // the box's top offset. Its period is the text height plus the box height plus 3.
                int n12 = n6 + ((n11 >> 1) + (arrs[6] >> 1));
                int n13 = n11 + arrs[6] + 3;
                n4 = n12 - factorial(cursorMode * 3 / 1000, 0, n13) % n13;
            }
            BaseCanvas.setClip(BaseCanvas.currentGraphics, arrs[2] + n3, arrs[3] + n6 - 3, arrs[5], arrs[6] + 6);
            if (!soundOn3 && (phase == 32 || phase == 33) && debugOverlay) {
                if (arrs[3] > BaseCanvas.getScreenHeight() * 3 / 4) {
                    BaseCanvas.setColor(1140428);
                } else {
                    BaseCanvas.setColor(0xFFFFFF);
                }
                BaseCanvas.fillRect(BaseCanvas.currentGraphics, arrs[2] + n3, arrs[3] + n6 - 3, arrs[5], arrs[6] + 6);
            }
        }
        // Modes 2 and 3 draw wrapped lines; other modes draw a single line.
        boolean bl = arrs[12] == 2 || arrs[12] == 3;
        int n11 = arrs[2] + n3;
        // While bonusRoundWon is set, all labels are lifted 50 pixels.
        int n12 = arrs[3] + n4 + (!bonusRoundWon ? 0 : -50);
        short s3 = arrs[5];
        short s4 = arrs[6];
        short s5 = arrs[10];
        short s6 = arrs[7];
        short s7 = arrs[8];
        if (string != null) {
            int n13 = 0;
            int n14 = 0;
            int n15 = 0;
            // Slot 10 sets the vertical anchor bit (16, 2 or 32) and the y reference: the top, the
            // middle, or the bottom minus 3. Any other value leaves both at 0.
            switch (s5) {
                case 0:
                    n13 = 16;
                    n15 = n12;
                    break;
                case 1:
                    n13 = 2;
                    n15 = n12 + (s4 >> 1);
                    break;
                case 2:
                    n13 = 32;
                    n15 = n12 + s4 - 3;
                    break;
                default:
                    break;
            }
            // Slot 9 adds the horizontal anchor bit (4, 1 or 8) at the box's left edge, center or
            // right edge. Scrolling has already forced this to 0.
            switch (s) {
                case 0:
                    n13 |= 4;
                    n14 = n11;
                    break;
                case 1:
                    n13 |= 1;
                    n14 = n11 + (s3 >> 1);
                    break;
                case 2:
                    n13 |= 8;
                    n14 = n11 + s3;
                    break;
                default:
                    break;
            }
            // A negative slot 8 keeps the font's current palette; otherwise it is switched for
            // this draw and restored afterward.
            int n16 = effectTextures[s6].getPalette();
            if (s7 >= 0) {
                effectTextures[s6].setPalette(s7);
            }
            if (bl) {
                if (string == null) {
                    string = new String(stringBuffer.toString());
                }
                // Wraps the text to the box width before drawing the lines.
                short[] arrs2 = effectTextures[s6].splitLines(string, s3, false);
                effectTextures[s6].drawLines(BaseCanvas.currentGraphics, string, arrs2, n14, n15, 0, -1, n13);
            } else if (string == null) {
                int n17 = Sequence.charRangeStart;
                int n18 = Sequence.charRangeLength;
                char[] arrc = charBuffer;
                stringBuffer.getChars(0, stringBuffer.length(), arrc, 0);
                Sequence.setCharRange(0, stringBuffer.length());
                effectTextures[s6].drawChars(BaseCanvas.currentGraphics, string, arrc, n14, n15, n13, true, true);
                Sequence.setCharRange(n17, n18);
            } else {
                effectTextures[s6].drawText(BaseCanvas.currentGraphics, string, n14, n15, n13);
            }
            effectTextures[s6].setPalette(n16);
        }
        // Runs even when string is null, so the caller's clip is always restored.
        BaseCanvas.setClip(BaseCanvas.currentGraphics, n7, n8, n9, n10);
    }

    private static void drawOverlayOnce(int n) {
        // processTiles runs with drawMarks true, and the flag is cleared as soon as it returns.
        drawMarks = true;
        processTiles(n, false, 0, 0);
        drawMarks = false;
    }

    private static void drawHint(int n, int n2) {
        // gridDirty is true only for this processTiles call, and n2 is passed through as its third
        // argument.
        gridDirty = true;
        processTiles(n, false, n2, 0);
        gridDirty = false;
    }

    /**
     * Dispatches on the type code in slot 0 of group 20 cell n2. Code 301 sets flag 10, 302 sets
     * tile flag 17, and 312 enables or disables the cell; other codes do nothing.
     */
    private static void updateCellState(int n, int n2, boolean bl) {
        switch (tileGrid[20][n2][0]) {
            case 301: {
                setFlag10(20, n2, bl);
                return;
            }
            case 302: {
                setTileFlag17(20, n2, bl);
                return;
            }
            case 312: {
                setCellEnabled(20, n2, bl);
                return;
            }
        }
    }

    private static void initBoard() {
        // Allocates 12 zeroed combo counters and clears the bonus fields before resetGame runs.
        comboCounts = new int[12];
        bonusType = 0;
        bonusThisLevel = 0;
        resetGame();
    }

    private static void advanceStreak(int n, int n2) {
        // hintIndex rises by one only when n is at least 10 and n2 equals hintIndex and is below
        // 3, so it climbs one step at a time and stops at 3. For example, hintIndex 1 with n = 12
        // and n2 = 1 becomes 2.
        if (n >= 10 && n2 < 3 && n2 == hintIndex) {
            ++hintIndex;
        }
        // Progress is saved on every call, even when hintIndex does not change.
        saveGame();
    }

    // restores progress from the save record, or resets when it is missing or invalid
    private static void loadSettings() {
        byte[] arrby;
        // The record is used only if it exists, has at least 1314 bytes and its first byte is 1.
        // The last field read, a four-byte int at 1310, ends exactly at byte 1314.
        if ((arrby = BaseCanvas.loadSaveData("bubble_bash_3v46", "4_()23aAvF")) != null && arrby.length >= 1314 && arrby[0] == 1) {
            // Start offsets of the bulk blocks: two 120-byte boolean maps at 22 and 142, two
            // 240-byte short tables at 262 and 502, and a 480-byte int table at 742 that ends at
            // 1222. The achievement flags start at 1225 and the unlock counts at 1245.
            int n = 22;
            int n2 = 142;
            int n3 = 262;
            int n4 = 502;
            int n5 = 742;
            int n6 = 1225;
            int n7 = 1245;
            // Bytes 6 through 21 each hold one boolean, stored as 1 for true.
            flagV = BaseCanvas.readByte(arrby, 6) == 1;
            blinkOn = BaseCanvas.readByte(arrby, 7) == 1;
            exitReady = BaseCanvas.readByte(arrby, 8) == 1;
            boardReady = BaseCanvas.readByte(arrby, 9) == 1;
            flagO = BaseCanvas.readByte(arrby, 10) == 1;
            flagP = BaseCanvas.readByte(arrby, 11) == 1;
            firstFrame = BaseCanvas.readByte(arrby, 12) == 1;
            flagR = BaseCanvas.readByte(arrby, 13) == 1;
            bonusDone = BaseCanvas.readByte(arrby, 14) == 1;
            flagT = BaseCanvas.readByte(arrby, 15) == 1;
            flagU = BaseCanvas.readByte(arrby, 16) == 1;
            achievementShown = BaseCanvas.readByte(arrby, 17) == 1;
            achievementsSaved = BaseCanvas.readByte(arrby, 18) == 1;
            gotCoin = BaseCanvas.readByte(arrby, 19) == 1;
            gotShield = BaseCanvas.readByte(arrby, 20) == 1;
            gotBonus = BaseCanvas.readByte(arrby, 21) == 1;
            int n8 = 0;
            // Each 12 by 10 table is stored row by row, ten entries per row.
            while (n8 < 12) {
                int n9 = 0;
                while (n9 < 10) {
                    visitedCells[n8][n9] = BaseCanvas.readByte(arrby, n++) == 1;
                    ++n9;
                }
                ++n8;
            }
            n8 = 0;
            while (n8 < 12) {
                int n9 = 0;
                while (n9 < 10) {
                    blockedMap[n8][n9] = BaseCanvas.readByte(arrby, n2++) == 1;
                    ++n9;
                }
                ++n8;
            }
            n8 = 0;
            while (n8 < 12) {
                int n9 = 0;
                while (n9 < 10) {
                    cellValues[n8][n9] = BaseCanvas.readShort(arrby, n3);
                    n3 += 2;
                    ++n9;
                }
                ++n8;
            }
            n8 = 0;
            while (n8 < 12) {
                int n9 = 0;
                while (n9 < 10) {
                    collectedFlags[n8][n9] = BaseCanvas.readShort(arrby, n4);
                    n4 += 2;
                    ++n9;
                }
                ++n8;
            }
            n8 = 0;
            while (n8 < 12) {
                int n9 = 0;
                while (n9 < 10) {
                    bestCounts[n8][n9] = BaseCanvas.readInt(arrby, n5);
                    n5 += 4;
                    ++n9;
                }
                ++n8;
            }
            cursorCol3 = BaseCanvas.readByte(arrby, 1222);
            cursorRow3 = BaseCanvas.readByte(arrby, 1223);
            // Byte 1224 is loaded into both clearCount and cursorSlot.
            clearCount = cursorSlot = BaseCanvas.readByte(arrby, 1224);
            n8 = 0;
            while (n8 < 18) {
                achieved[n8] = BaseCanvas.readByte(arrby, n6++) == 1;
                ++n8;
            }
            lastRow = BaseCanvas.readShort(arrby, 1243);
            n8 = 0;
            while (n8 < 9) {
                unlockCounts[n8] = BaseCanvas.readShort(arrby, n7);
                n7 += 2;
                ++n8;
            }
            score = BaseCanvas.readShort(arrby, 1263);
            aimTicks = BaseCanvas.readShort(arrby, 1265);
            comboCounter = BaseCanvas.readShort(arrby, 1267);
            bestTime2 = BaseCanvas.readShort(arrby, 1269);
            // Byte 1271 sets both canPlay and blinkOn, replacing the blinkOn value read from byte
            // 7.
            canPlay = blinkOn = BaseCanvas.readByte(arrby, 1271) == 1;
            bonusType = BaseCanvas.readInt(arrby, 1272);
            difficulty = BaseCanvas.readByte(arrby, 1288);
            int n10 = 0;
            int n11 = 1276;
            // Three ints at 1276, 1280 and 1284 end right before the difficulty byte at 1288.
            while (n10 < 3) {
                powerups[n10] = BaseCanvas.readInt(arrby, n11);
                n11 += 4;
                ++n10;
            }
            // The first powerup count goes up by one on every successful load.
            powerups[0] = powerups[0] + 1;
            n10 = 0;
            n11 = 1289;
            while (n10 < 4) {
                cellOpen[n10] = BaseCanvas.readByte(arrby, n11) == 1;
                ++n11;
                ++n10;
            }
            n10 = 0;
            n11 = 1293;
            while (n10 < 4) {
                flagsM[n10] = BaseCanvas.readByte(arrby, n11) == 1;
                ++n11;
                ++n10;
            }
            adTimer = BaseCanvas.readInt(arrby, 1297);
            deadline = BaseCanvas.readLong(arrby);
            exiting = BaseCanvas.readByte(arrby, 1309) == 1;
            adCooldown = BaseCanvas.readInt(arrby, 1310);
        } else {
            // A missing, short or wrongly marked record falls back to a full reset.
            resetGame();
        }
    }
}
