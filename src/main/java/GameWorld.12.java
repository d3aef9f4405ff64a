/*
 * Draws map cells held in mapLayers and saves game progress to a record. Each cell is a short
 * array holding position, size, sprite sheet, frame, palette, alignment and effect values, and
 * what each slot means depends on the draw method that reads it. The draw methods read these slots
 * and pass the work to SpriteSheet, with every text path ending in drawFormattedText. Sprite
 * palettes and the graphics clip are shared by all callers, so each method saves them and restores
 * them before it returns. saveGameState packs the saved fields into one fixed-size buffer and
 * hands it to writeEncryptedRecord.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld
extends Canvas
implements Renderable, Updatable, Tickable, Runnable {
    private static int currentState;
    private static int cursorX;
    private static int elapsedMs;
    private static int[] workValues;
    public static int gameMode;
    private static GameScene scene;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static char[] charBuffer;
    private static byte[] resourceData;
    private static boolean[] stateFlags;
    public static int layoutX;
    public static int layoutY;
    public static int keyDown;
    private static int bubbleHits;
    private static int ammoCount;
    private static int blueGems;
    private static int eventCount;
    private static int cameraY;
    /**
     * Indexed as [layer][cell index][slot]; the cell methods below index it without range checks,
     * so a bad layer or index throws.
     */
    private static short[][][] mapLayers;
    private static boolean overlayPass;
    private static boolean clipPass;
    /**
     * Text drawn by drawCellSprite for a cell whose string id in slot 28 is negative.
     */
    private static String infoText;
    /**
     * Read by drawCellLabel with the cell index, so it must have at least as many entries as the
     * layer has cells that use label kind 2.
     */
    private static String[] labels2;
    private static int currentLevel2;
    private static boolean[] achievementDone;
    private static boolean[] blockedFlags;
    private static int[][] bubbleColors;
    private static int coins2;
    private static int[][] randomTable;
    private static boolean[][] blockFlags;
    private static boolean[][] cellUnlocked;
    private static int[][] bestScores;
    /**
     * The savedFlag and feature booleans are written by saveGameState in declaration order, one
     * byte each.
     */
    private static boolean savedFlag0;
    private static boolean savedFlag1;
    private static boolean savedFlag2;
    private static boolean savedFlag3;
    private static boolean savedFlag4;
    private static boolean savedFlag5;
    private static boolean savedFlag6;
    private static boolean savedFlag7;
    private static boolean actionPending;
    private static byte[][] levelData3;
    private static byte[][] cellHints;
    static short[] hitCounts;
    public static final int[] lookupTable;
    private static int[] healthRegen;
    static Actor[] actors;
    private static int[][] gridOffsets;
    private static int[][] gridValues;
    private static boolean[] activeSlots;
    static boolean[] visibleFlags;
    public static boolean gameComplete;
    private static boolean hostFlag;
    private static int animRange;
    private static int dragFromY;
    private static int bonusCount2;
    private static boolean canPause2;
    private static boolean dirtyRecord;
    private static int bestScore;
    private static int[] bonusCounts;
    private static long deadlineMillis;
    private static boolean featureA;
    private static boolean featureB;
    private static boolean featureC;
    private static boolean featureD;
    private static boolean featureE;
    private static int hitCount2;
    private static boolean[] categoryDone;
    private static boolean[] achieved;
    private static boolean[] categoryActive;
    private static byte[] categoryLevels;
    private static int focusIndex2;
    private static int hoverIndex;
    private static byte bonusCharges;
    public static SpriteSheet[] sprites;
    private static SpriteSheet[] buttons2;
    private static String clockText;
    /**
     * Stays null until assigned, and every draw method here dereferences it, so drawing must not
     * start before it is set.
     */
    public static Graphics screenGraphics = null;
    /**
     * Sizes the label panels; with 400, drawLabel's base width is 200 + 100 - 10 = 290 pixels.
     */
    static int screenWidth = 400;

    /**
     * front picks the pass by slot 21: the front pass skips cells marked 0 and the back pass skips
     * cells marked 1, so a cell with any other value is drawn in both passes.
     */
    private static void drawCell(int layer, int index, boolean front, int offsetX, int offsetY) {
        short[] cell = mapLayers[layer][index];
        if (front && cell[21] == 0 || !front && cell[21] == 1) {
            return;
        }
        short sheetIndex = cell[5];
        short frame = cell[6];
        short transform = cell[7];
        short anim = cell[17];
        SpriteSheet sheet = sprites[sheetIndex];
        short step = cell[18];
        if (sheet == null) {
            return;
        }
        // The sheet's palette is saved here and restored on every exit that can follow a palette
        // change, so other cells on the same sheet keep their colours.
        int palette = sheet.getPalette();
        if (cell[9] == 1) {
            sheet.setPalette(cell[8]);
        }
        // A negative transform in slot 7 means an untransformed frame, animated when slot 18 holds
        // a step of 0 or more and drawn plain otherwise.
        if (transform < 0 && step > -1) {
            sheet.drawAnimFrame(screenGraphics, frame, cell[2] + offsetX, cell[3] + offsetY, anim, step);
        } else if (transform < 0) {
            // Values above 6400 turn on effect 13 for this one draw, with the setting taken as the
            // value shifted right by 6, so 6464 gives 101.
            if (cell[20] > 6400) {
                GameWorld.beginLayerEffect(13, false);
                GameWorld.setSetting(cell[20] >> 6);
            }
            sheet.drawFrame(screenGraphics, frame, cell[2] + offsetX, cell[3] + offsetY, anim, 0, 0);
            if (cell[20] > 6400) {
                GameWorld.endLayerEffect(13, false);
                cell[19] = 0;
            }
        } else {
            // A cell with bit 0x400 set and a non-zero slot 12 is skipped entirely, restoring the
            // palette before the early return.
            if ((transform & 0x400) != 0 && cell[12] != 0) {
                sheet.setPalette(palette);
                return;
            }
            // Masking with -1537 clears bits 0x200 and 0x400 so only the remaining transform bits
            // reach the draw call.
            int flags = transform & -1537;
            if (cell[20] > 6400) {
                GameWorld.beginLayerEffect(13, false);
                GameWorld.setSetting(cell[20] >> 6);
            }
            sheet.drawTransformedFrame(screenGraphics, flags, frame, cell[2] + offsetX, cell[3] + offsetY, 0, 0, 0);
            if (cell[20] > 6400) {
                GameWorld.endLayerEffect(13, false);
                cell[19] = 0;
            }
        }
        sheet.setPalette(palette);
    }

    /**
     * Slot 15 and slot 25 always move together here; a zero state also clears slot 20, which turns
     * off any effect value stored there.
     */
    private static void setCellState(int layer, int index, int state) {
        mapLayers[layer][index][15] = (short)state;
        mapLayers[layer][index][25] = (short)state;
        if (state == 0) {
            mapLayers[layer][index][20] = 0;
        }
    }

    private static void setCellFlag(int layer, int index, boolean flag) {
        GameWorld.setCellState(layer, index, flag ? 1 : 0);
    }

    /**
     * Changes only slot 25, leaving slot 15 as it was, unlike setCellState.
     */
    private static void setCellActive(int layer, int index, boolean activeFlag) {
        int activeValue = activeFlag ? 1 : 0;
        mapLayers[layer][index][25] = (short)activeValue;
        if (activeValue == 0) {
            mapLayers[layer][index][20] = 0;
        }
    }

    private static void setSidebarFlag(int layer, int index, boolean flag) {
        int value = flag ? 1 : 0;
        mapLayers[12][index][15] = (short)value;
    }

    private static void drawCellSprite(int layer, int index, int offsetX, int offsetY) {
        short[] cell = mapLayers[layer][index];
        short sheetIndex = cell[5];
        short frame = cell[6];
        // Slot 7 acts as an alternate frame used while slot 20 is 1 or 2, and only when it is
        // non-negative.
        if (cell[7] >= 0 && (cell[20] == 1 || cell[20] == 2)) {
            frame = cell[7];
        }
        short variant = cell[21];
        SpriteSheet sheet = sprites[sheetIndex];
        if (sheet == null) {
            return;
        }
        int x = offsetX + cell[22];
        int y = offsetY + cell[23];
        int palette = sheet.getPalette();
        sheet.setPalette(cell[8]);
        // A cell flagged in slot 27 draws a label panel before its sprite, so the sprite appears
        // above the panel; a non-negative slot 28 is a string id, otherwise infoText is used with
        // an extra width of screenWidth >> 3, which is 50 at width 400.
        if (cell[27] == 1) {
            if (cell[28] >= 0) {
                GameWorld.drawLabel(GameWorld.getString(cell[28]), 4, 1, cell[2] + x, cell[3] + y, 0);
            } else {
                GameWorld.drawLabel(infoText, 6, 0, cell[2] + x - 6, cell[3] + y + 10, screenWidth >> 3);
            }
        }
        // This method reads the effect value from slot 19, while drawCell reads it from slot 20.
        if (cell[19] > 6400) {
            GameWorld.beginLayerEffect(13, false);
            GameWorld.setSetting(cell[19] >> 6);
        }
        sheet.drawTransformedFrame(screenGraphics, frame, variant, cell[2] + x, cell[3] + y, 0, 0, 0);
        if (cell[19] > 6400) {
            GameWorld.endLayerEffect(13, false);
            cell[18] = 0;
        }
        sheet.setPalette(palette);
    }

    /**
     * Wraps text to a width derived from screen size, measures it, draws a background panel and
     * then draws the text over it. With screenWidth 400 and extraWidth 0 the width is 290 and text
     * wraps at 302 pixels.
     */
    private static void drawLabel(String text, int sheetIndex, int palette, int x, int y, int extraWidth) {
        int width = (screenWidth >> 1) + (screenWidth >> 2) + extraWidth - 10;
        clockText = sprites[sheetIndex].wrapText(text, width - 40 + 12 + 40);
        sprites[sheetIndex].measureText(clockText, null);
        // measureText reports its result through the static SpriteSheet.textHeight, so this read
        // must follow the measure call directly.
        int textHeight = SpriteSheet.textHeight;
        // The panel is the text height plus 64 pixels of padding, with a lower limit of 45.
        int height = textHeight + 64;
        if (height < 45) {
            height = 45;
        }
        x = x - 10 - 10;
        y = y - (height >> 1) - 52;
        // With width 290 the panel starts 89 pixels left of the shifted x, is 314 pixels wide and
        // 20 pixels shorter than the computed height.
        GameWorld.drawPanel(x - (width >> 2) - (width >> 4) + 1, y - (height >> 1) + 30 - -20, width - -24, height - 10 - 10);
        int oldPalette = sprites[sheetIndex].currentPalette();
        sprites[sheetIndex].setPalette(palette);
        // With width 290 the text begins 70 pixels right of the shifted x, near the panel's inner
        // left edge.
        sprites[sheetIndex].drawSubstring(screenGraphics, clockText, x + (width >> 3) + (width >> 4) + 3 + 13, y + 39, 3, 0, clockText.length());
        sprites[sheetIndex].setPalette(oldPalette);
    }

    /**
     * A negative width or height means the cell's stored size in slots 5 and 6 is used instead.
     */
    private static void drawCellBox(int layer, int index, int offsetX, int offsetY, int width, int height) {
        short[] cell = mapLayers[layer][index];
        int x = cell[2] + offsetX;
        int y = cell[3] + offsetY;
        int boxWidth = width >= 0 ? width : cell[5];
        int boxHeight = height >= 0 ? height : cell[6];
        int red = cell[8] & 0xFF;
        int green = cell[9] & 0xFF;
        int blue = cell[10] & 0xFF;
        int alpha = cell[7] & 0xFF;
        // Packs the slot bytes as ARGB, alpha from slot 7 and red, green, blue from slots 8 to 10;
        // a fully transparent colour draws nothing.
        int color = alpha << 24 | red << 16 | green << 8 | blue;
        if (alpha == 0) {
            return;
        }
        // Slot 13 set to 1 fills the box: an opaque colour fills directly, while a translucent one
        // goes through a cached tile image drawn repeatedly over the area. Any other value draws
        // only the outline.
        if (cell[13] == 1) {
            if (alpha == 255) {
                screenGraphics.setColor(color);
                GameWorld.fillRectArea(screenGraphics, x, y, boxWidth, boxHeight);
            } else {
                GameWorld.cacheTileImage(color);
                GameWorld.drawTiledRect(screenGraphics, x, y, boxWidth, boxHeight);
            }
        } else {
            screenGraphics.setColor(color);
            GameWorld.drawRectOutline(screenGraphics, x, y, boxWidth, boxHeight);
        }
    }

    private static void drawTileIndex(int stringId, int layer, int index, int offsetX, int offsetY) {
        int id = stringId;
        GameWorld.drawTextAt(GameWorld.getString(stringId), layer, index, offsetX, 0);
    }

    private static void drawShortText(String text, int layer, int index) {
        GameWorld.drawTextAt(text, 20, index, 0, 0);
    }

    private static void drawTextAt(String text, int layer, int index, int offsetX, int offsetY) {
        GameWorld.drawFormattedText(text, null, layer, index, offsetX, offsetY);
    }

    /**
     * Slot 18 picks the label source: kind 1 with a non-negative slot 16 looks up a string, kind 0
     * prints slot 16 as a decimal number, and kind 2 uses labels2 at this cell index. Kind 1 with
     * a negative value draws nothing.
     */
    private static void drawCellLabel(int layer, int index, int offsetX, int offsetY) {
        short value = GameWorld.getSpriteValue(layer, index, 16);
        short kind = GameWorld.getSpriteValue(layer, index, 18);
        if (value >= 0 && kind == 1) {
            String string = GameWorld.getString(value);
            GameWorld.drawFormattedText(string, null, layer, index, offsetX, offsetY);
        } else if (kind == 0) {
            GameWorld.drawFormattedText("" + value, null, layer, index, offsetX, offsetY);
        } else if (kind == 2) {
            GameWorld.drawFormattedText(labels2[index], null, layer, index, offsetX, offsetY);
        }
    }

    /**
     * Lays out text inside the cell box: slots 2 and 3 give position, 5 and 6 size, 7 the text
     * sheet, 8 the palette, 9 and 10 horizontal and vertical alignment, and 12 the mode. Modes 1
     * and 3 scroll text that does not fit, modes 2 and 3 wrap lines, and the caller's clip is
     * restored at the end.
     */
    private static void drawFormattedText(String text, StringBuffer buffer, int layer, int index, int offsetX, int offsetY) {
        short[] cell = mapLayers[layer][index];
        int startX = offsetX;
        int startY = offsetY;
        short halign = cell[9];
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        if (cell[12] == 1) {
            buttons2[cell[7]].measureText(text, null);
            // Only text wider than the box scrolls; text that fits keeps its alignment and is
            // merely clipped.
            if (SpriteSheet.textWidth > cell[5]) {
                if (GameWorld.currentState != 33) {
                    int right = offsetX + cell[5];
                    halign = 0;
                    // scroll the text horizontally over time
                    offsetX = right - (Math.max(GameWorld.elapsedMs, 0) * 5 / 1000) % (cameraY > 0 ? cameraY : SpriteSheet.textWidth + cell[5] + 5);
                } else {
                    try {
                        // In state 33 the characters rotate instead: the text is padded with six
                        // spaces and the shift comes from cursorX; for 10 characters (16 padded)
                        // and cursorX 40 the shift is 20 % 16 = 4, and the result is cut back to
                        // the original length.
                        int shift = cursorX / 2 % ((new StringBuffer().append(text).append("      ").toString()).length());
                        text = new StringBuffer().append((new StringBuffer().append(text).append("      ").toString()).substring(shift)).append(text).toString().substring(0, text.length());
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            // Clips to the box with a 3-pixel margin above and 6 extra pixels of height, so
            // letters touching the box edge are not cut off.
            GameWorld.setClipArea(screenGraphics, cell[2] + startX - 3, cell[3] + offsetY - 3, cell[5], cell[6] + 6, true);
        } else if (cell[12] == 3) {
            buttons2[cell[7]].measureText(text, null);
            short lineCount = buttons2[cell[7]].layoutLines(text, cell[5], false)[0];
            SpriteSheet sheet = buttons2[cell[7]];
            // Total wrapped height is the lines times line height plus the gaps between lines; 3
            // lines of 12 pixels with 2-pixel spacing give 40.
            int textHeight = lineCount * sheet.getLineHeight() + (lineCount - 1) * sheet.getLineSpacing();
            if (textHeight > cell[6]) {
                // scroll the text vertically over time
                int bottom = offsetY + ((textHeight >> 1) + (cell[6] >> 1));
                int period = textHeight + cell[6] + 10;
                offsetY = bottom - GameWorld.wrapIndex(elapsedMs * 10 / 1000, 0, period) % period;
            }
            GameWorld.setClipArea(screenGraphics, cell[2] + offsetX, cell[3] + startY - 3, cell[5], cell[6] + 6, true);
        }
        // Modes 2 and 3 draw wrapped lines; all other modes draw a single line.
        int wrapped = cell[12] != 2 && cell[12] != 3 ? 0 : 1;
        int x = cell[2] + offsetX;
        int y = cell[3] + offsetY;
        short width = cell[5];
        short height = cell[6];
        short valign = cell[10];
        short sheetIndex = cell[7];
        short palette = cell[8];
        StringBuffer pending = null;
        String string = text;
        if (text != null || pending != null) {
            int anchor = 0;
            int textX = 0;
            int textY = 0;
            // Anchor values are the standard Graphics constants: TOP 16, VCENTER 2 and BOTTOM 32,
            // combined below with LEFT 4, HCENTER 1 and RIGHT 8. An alignment outside 0 to 2
            // leaves that part of the anchor 0 and the coordinate at 0.
            switch (valign) {
                case 0: {
                    anchor = 16;
                    textY = y;
                    break;
                }
                case 1: {
                    anchor = 2;
                    textY = y + (height >> 1);
                    break;
                }
                case 2: {
                    anchor = 32;
                    // Bottom alignment sits 3 pixels inside the box's lower edge.
                    textY = y + height - 3;
                    break;
                }
                default:
                    break;
            }
            switch (halign) {
                case 0: {
                    anchor |= 4;
                    textX = x;
                    break;
                }
                case 1: {
                    anchor |= 1;
                    textX = x + (width >> 1);
                    break;
                }
                case 2: {
                    anchor |= 8;
                    textX = x + width;
                    break;
                }
                default:
                    break;
            }
            int oldPalette = buttons2[sheetIndex].getPalette();
            // A negative palette slot keeps the sheet's current palette; the old one is restored
            // after drawing either way.
            if (palette >= 0) {
                buttons2[sheetIndex].setPalette(palette);
            }
            if (wrapped != 0) {
                if (string == null) {
                    string = new String(pending.toString());
                }
                short[] lines = buttons2[sheetIndex].layoutLines(string, width, false);
                buttons2[sheetIndex].drawWrapped(screenGraphics, string, lines, textX, textY, 0, -1, anchor, -1, false);
            } else if (string == null) {
                int savedOffset = SpriteSheet.charOffset;
                int savedLength = SpriteSheet.charLength;
                pending.getChars(0, pending.length(), charBuffer, 0);
                int length = pending.length();
                SpriteSheet.charOffset = 0;
                SpriteSheet.charLength = length;
                buttons2[sheetIndex].drawChars(screenGraphics, string, charBuffer, textX, textY, anchor, true, true);
                SpriteSheet.charOffset = savedOffset;
                SpriteSheet.charLength = savedLength;
            } else {
                buttons2[sheetIndex].drawString(screenGraphics, string, textX, textY, anchor);
            }
            buttons2[sheetIndex].setPalette(oldPalette);
        }
        GameWorld.setClipArea(screenGraphics, clipX, clipY, clipWidth, clipHeight, true);
    }

    /**
     * Fills healthRegen with the bounds of cell index on layer 0 and reports a hit only when
     * isState2(0) holds and the pointer falls inside those bounds.
     */
    private static boolean hasEntityAt(int layer, int index, int offsetX, int offsetY) {
        GameWorld.getSpriteBounds(0, index, 0, 0, healthRegen);
        if (GameWorld.isState2(0) && GameWorld.isPointerInBounds(healthRegen)) {
            return true;
        }
        return false;
    }

    private static void renderLayer(int layer, boolean flag) {
        GameWorld.renderOverlay(layer, flag, 0, 0);
    }

    private static void renderOverlay(int layer, boolean flag, int offsetX, int offsetY) {
        // The pass flag is raised only for the duration of renderScreen, so that call can tell an
        // overlay pass from a normal one; renderClip does the same with clipPass.
        overlayPass = true;
        GameWorld.renderScreen(layer, flag, 0, 0);
        overlayPass = false;
    }

    private static void renderClip(int layer, boolean flag, int offsetX, int offsetY) {
        clipPass = true;
        GameWorld.renderScreen(layer, false, offsetX, offsetY);
        clipPass = false;
    }

    /**
     * Writes every saved field at a fixed offset in a single pass, so the order of writes here is
     * the record layout, and any field added or moved shifts every offset after it. The fields
     * fill the 2454 bytes exactly, with hoverIndex occupying the last four.
     */
    private static void saveGameState() {
        byte[] buf = new byte[2454];
        writeByte(buf, 0, (byte)1);
        // bytes 1 to 5 stay zero
        int idx = 6;
        writeByte(buf, idx++, actionPending ? (byte)1 : 0);
        writeByte(buf, idx++, gameComplete ? (byte)1 : 0);
        writeByte(buf, idx++, hostFlag ? (byte)1 : 0);
        writeByte(buf, idx++, savedFlag0 ? (byte)1 : 0);
        writeByte(buf, idx++, savedFlag1 ? (byte)1 : 0);
        writeByte(buf, idx++, savedFlag2 ? (byte)1 : 0);
        writeByte(buf, idx++, savedFlag3 ? (byte)1 : 0);
        writeByte(buf, idx++, savedFlag4 ? (byte)1 : 0);
        writeByte(buf, idx++, savedFlag5 ? (byte)1 : 0);
        writeByte(buf, idx++, savedFlag6 ? (byte)1 : 0);
        writeByte(buf, idx++, savedFlag7 ? (byte)1 : 0);
        writeByte(buf, idx++, featureA ? (byte)1 : 0);
        writeByte(buf, idx++, featureB ? (byte)1 : 0);
        writeByte(buf, idx++, featureC ? (byte)1 : 0);
        writeByte(buf, idx++, featureD ? (byte)1 : 0);
        writeByte(buf, idx++, featureE ? (byte)1 : 0);
        // Each 12 by 16 table takes 192 entries: one byte per boolean or byte, two per short and
        // four per int. The flag bytes end at offset 23, and these tables run to offset 1943.
        for (int i = 0; i < 12; ++i) {
            for (int j = 0; j < 16; ++j) {
                writeByte(buf, idx++, blockFlags[i][j] ? (byte)1 : 0);
            }
        }
        for (int i = 0; i < 12; ++i) {
            for (int j = 0; j < 16; ++j) {
                writeByte(buf, idx++, cellUnlocked[i][j] ? (byte)1 : 0);
            }
        }
        for (int i = 0; i < 12; ++i) {
            for (int j = 0; j < 16; ++j) {
                // Colours and random values are narrowed to short, so only values that fit in 16
                // bits survive the save.
                writeShort(buf, idx, (short)bubbleColors[i][j]);
                idx += 2;
            }
        }
        for (int i = 0; i < 12; ++i) {
            for (int j = 0; j < 16; ++j) {
                writeShort(buf, idx, (short)randomTable[i][j]);
                idx += 2;
            }
        }
        for (int i = 0; i < 12; ++i) {
            for (int j = 0; j < 16; ++j) {
                writeInt(buf, idx, bestScores[i][j]);
                idx += 4;
            }
        }
        // These three counters are narrowed to a single byte each.
        writeByte(buf, idx++, (byte)animRange);
        writeByte(buf, idx++, (byte)dragFromY);
        writeByte(buf, idx++, (byte)bonusCount2);
        for (int i = 0; i < 25; ++i) {
            writeByte(buf, idx++, achievementDone[i] ? (byte)1 : 0);
        }
        for (int i = 0; i < 10; ++i) {
            writeByte(buf, idx++, blockedFlags[i] ? (byte)1 : 0);
        }
        for (int i = 0; i < 12; ++i) {
            for (int j = 0; j < 16; ++j) {
                writeByte(buf, idx++, levelData3[i][j]);
            }
        }
        for (int i = 0; i < 12; ++i) {
            for (int j = 0; j < 16; ++j) {
                writeByte(buf, idx++, cellHints[i][j]);
            }
        }
        // At this point idx is 2365, after both byte tables end.
        writeShort(buf, idx, (short)currentLevel2);
        idx += 2;
        for (int i = 0; i < 12; ++i) {
            writeShort(buf, idx, hitCounts[i]);
            idx += 2;
        }
        writeShort(buf, idx, (short)keyDown);
        idx += 2;
        writeShort(buf, idx, (short)bubbleHits);
        idx += 2;
        writeShort(buf, idx, (short)ammoCount);
        idx += 2;
        writeShort(buf, idx, (short)blueGems);
        idx += 2;
        writeShort(buf, idx, (short)eventCount);
        idx += 2;
        writeShort(buf, idx, (short)bestScore);
        idx += 2;
        writeShort(buf, idx, (short)hitCount2);
        idx += 2;
        writeByte(buf, idx++, canPause2 ? (byte)1 : 0);
        writeInt(buf, idx, coins2);
        idx += 4;
        // bonusCharges sits after the three bonus counts
        writeByte(buf, 2421, bonusCharges);
        for (int i = 0; i < 3; ++i) {
            writeInt(buf, idx, bonusCounts[i]);
            idx += 4;
        }
        idx++;
        for (int i = 0; i < 4; ++i) {
            writeByte(buf, idx++, categoryDone[i] ? (byte)1 : 0);
        }
        for (int i = 0; i < 4; ++i) {
            writeByte(buf, idx++, achieved[i] ? (byte)1 : 0);
        }
        for (int i = 0; i < 3; ++i) {
            writeByte(buf, idx++, categoryActive[i] ? (byte)1 : 0);
        }
        for (int i = 0; i < 4; ++i) {
            writeByte(buf, idx++, categoryLevels[i]);
        }
        writeInt(buf, idx, focusIndex2);
        idx += 4;
        // The deadline is written low byte first, eight bytes from offset 2442.
        long v = deadlineMillis;
        buf[idx++] = (byte)(v & 0xFF);
        buf[idx++] = (byte)(v >>> 8 & 0xFF);
        buf[idx++] = (byte)(v >>> 16 & 0xFF);
        buf[idx++] = (byte)(v >>> 24 & 0xFF);
        buf[idx++] = (byte)(v >>> 32 & 0xFF);
        buf[idx++] = (byte)(v >>> 40 & 0xFF);
        buf[idx++] = (byte)(v >>> 48 & 0xFF);
        buf[idx++] = (byte)(v >>> 56 & 0xFF);
        writeByte(buf, idx++, dirtyRecord ? (byte)1 : 0);
        writeInt(buf, idx, hoverIndex);
        String keyText = "SAVE_KEY_PLACEHOLDER";
        String recordStore = "bubble_bash_3v46";
        byte[] key = null;
        // A key is built only from non-empty text, and getBytes uses the platform default charset;
        // otherwise a null key is passed to the record writer.
        if (!"".equals(keyText) && keyText != null) {
            key = keyText.getBytes();
        }
        writeEncryptedRecord(recordStore, buf, 0, buf.length, key);
    }
}
