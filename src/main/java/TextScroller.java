/*
 * Scrolls wrapped text through an off-screen image used as a ring of 14-pixel rows. update adds
 * the scroll delta to scrollOffset. Whenever the offset crosses a row boundary, drawRow clears one
 * row and paints the next line below or the previous line above. The caller reads buffer and
 * scrollOffset to put the result on screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//普通文字滚动
public final class TextScroller {
    private int drawMode = -1;
    private int textX = 0;

    private int rowCount; //一屏能放下的行数

    int backgroundColor = 0x272D1E;
    int scrollOffset = 0;
    private int currentRow = 0;
    private int scrollDelta;
    /**
     * Index of the next line to paint when moving forward; it wraps over textHeight + rowCount
     * lines.
     */
    private int scrollPosition = 0;
    Image buffer = null;
    Graphics bufferGraphics = null;
    private int textHeight = 0;
    private Atlas textRenderer;
    String text;
    short[] lines;
    private boolean autoScroll = true;
    int reserved1;
    int reserved2;
    int screenWidth = 240;
    int screenHeight = 320;

    public TextScroller(String text, Atlas textRenderer, int width, int height) {
        this.textRenderer = textRenderer;
        screenHeight = height;
        screenWidth = width;
        // E.g. a 320-pixel height gives 22 rows, leaving 12 pixels unused.
        rowCount = screenHeight / 14;
        this.text = text;
        reset();
    }

    private void reset() {
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(backgroundColor);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        scrollOffset = 0;
        currentRow = 0;
        scrollPosition = 0;
        textRenderer.setPalette(1);
        lines = textRenderer.wrapText(text, screenWidth - 4);
        // lines[0] from wrapText is used as the number of wrapped lines.
        textHeight = lines[0];
    }

    private void drawRow(boolean backward) {
        drawMode = 17;
        textX = screenWidth >> 1;

        int sourceRow;

        if (bufferGraphics == null || lines == null || text == null) {

            return;
        }

        // With a true argument and a positive delta, the next ring row is cleared and gets line
        // scrollPosition. With a negative delta, the current row gets the line rowCount behind. A
        // zero delta paints nothing.
        if (backward && scrollDelta > 0) {
            currentRow++;
            if (currentRow >= rowCount) {
                currentRow = 0;
            }

            bufferGraphics.setColor(backgroundColor);
            bufferGraphics.fillRect(0, currentRow * 14, screenWidth, 14);

            textRenderer.drawLines(bufferGraphics, this.text, this.lines, this.textX, currentRow * 14, scrollPosition, 1,
                    this.drawMode);
            scrollPosition++;
        } else if (scrollDelta < 0) {
            scrollPosition--;

            if ((sourceRow = scrollPosition - rowCount) < 0) {
                // Wraps backward; e.g. with 30 lines, 22 rows and position 5, -17 becomes 35.
                sourceRow = sourceRow + textHeight + rowCount;
            }

            bufferGraphics.setColor(backgroundColor);
            bufferGraphics.fillRect(0, currentRow * 14, screenWidth, 14);
            textRenderer
                    .drawLines(bufferGraphics, this.text, this.lines, this.textX, this.currentRow * 14, sourceRow, 1, this.drawMode);
            currentRow--;
            if (currentRow < 0) {
                currentRow = rowCount - 1;
            }
        }
        return;
    }

    final void update(int increment) {
        scrollDelta = increment;
        if (autoScroll) {
            if (Game.isKeyDown(1)) {
                scrollDelta = 1;
            } else if (Game.isKeyDown(2)) {
                scrollDelta = 1;
            }
        }

        // Keeps scrollPosition within 0 to textHeight + rowCount - 1 in both directions.
        if (scrollPosition >= textHeight + rowCount) {
            scrollPosition = 0;
        }
        if (scrollPosition < 0) {
            scrollPosition = textHeight + rowCount - 1;
        }
        scrollOffset += scrollDelta;
        // A forward row is painted once the offset passes the bottom of the current row, with a
        // special case for row 0 so the wrap from the last row is handled.
        if (scrollOffset < (currentRow + 1) * 14 || currentRow == 0) {
            if (scrollOffset >= (currentRow + 1) * 14 && scrollOffset < screenHeight - 14
                    && currentRow == 0) {
                drawRow(true);
            }
        } else {
            drawRow(true);
        }

        // A backward row is painted when the offset drops above the current row's top, or near the
        // bottom while on row 0.
        if (scrollOffset >= currentRow * 14) {
            if (scrollOffset > screenHeight - 14 && currentRow == 0) {
                drawRow(false);
            }
        } else {
            drawRow(false);
        }

        // Keeps scrollOffset inside one buffer height.
        if (scrollOffset >= screenHeight) {
            scrollOffset -= screenHeight;
        }

        if (scrollOffset <= 0) {
            scrollOffset += screenHeight;
        }
    }
}
