/*
 * Scrolls word-wrapped text through a fixed-size off-screen image used as a ring of 10-pixel rows.
 * The constructor clears the image and has the renderer split the text into lines. Each scroll
 * call moves offset, and whenever offset crosses a row boundary, advanceRow repaints one row band
 * with the next or previous text line. offset, currentRow and scrollPos are shared by both methods
 * and wrap, so the text repeats.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBanner {
    
    int bgColor = 0x272D1E;
    private int drawLayerId = -1;
    private int drawX = 0;
    /**
     * Number of row bands in the buffer; currentRow indexes them from 0 to rowCount-1.
     */
    private int rowCount;
    private int scrollDelta;
    int offset = 0;
    private int currentRow = 0;
    /**
     * Index of the next text line drawn when moving forward, wrapped by scroll into
     * 0..textLength+rowCount-1.
     */
    private int scrollPos = 0;
    Image buffer = null;
    Graphics bufferGraphics = null;
    private int textLength = 0;
    Sequence renderer;
    String text;
    short[] glyphs;
    private boolean autoScroll = true;
    int scratchA;
    int scratchB;
    int width = 128;
    int height = 160;
  
    public ScrollBanner(String text, Sequence renderer, int width, int height) {
      this.renderer = renderer;
      this.height = height;
      this.width = width;
      // Wiersze mają wysokość 10 pikseli
      this.rowCount = this.height / 10;
      this.text = text;
      this.buffer = Image.createImage(this.width, this.height);
      this.bufferGraphics = this.buffer.getGraphics();
      this.bufferGraphics.setColor(this.bgColor);
      this.bufferGraphics.fillRect(0, 0, this.width, this.height);
      this.offset = 0;
      this.currentRow = 0;
      this.scrollPos = 0;
      this.renderer.setPalette(1);
      this.glyphs = this.renderer.splitLines(this.text, this.width - 4, false);
      // The first element of the split result is read as the line count.
      this.textLength = this.glyphs[0];
   }
    
    private void advanceRow(boolean forward) {
      this.drawLayerId = 17;
      this.drawX = this.width >> 1;
      if (this.bufferGraphics != null && this.glyphs != null && this.text != null) {
         // Direction follows the sign of scrollDelta: a forward call with a negative delta falls
         // through to the backward branch, and a zero delta draws nothing.
         if (forward && this.scrollDelta > 0) {
            ++this.currentRow;
            if (this.currentRow >= this.rowCount) {
               this.currentRow = 0;
            }

            this.bufferGraphics.setColor(this.bgColor);
            this.bufferGraphics.fillRect(0, this.currentRow * 10, this.width, 10);
            this.renderer.drawLines(this.bufferGraphics, this.text, this.glyphs, this.drawX, this.currentRow * 10 + 2, this.scrollPos, 1, this.drawLayerId);
            ++this.scrollPos;
         } else if (this.scrollDelta < 0) {
            --this.scrollPos;
            int line;
            // Backward steps draw the line rowCount behind scrollPos, wrapped by the cycle length;
            // with textLength 5 and rowCount 16, scrollPos 3 gives -13, then -13+21 = 8.
            if ((line = this.scrollPos - this.rowCount) < 0) {
               line = line + this.textLength + this.rowCount;
            }

            this.bufferGraphics.setColor(this.bgColor);
            this.bufferGraphics.fillRect(0, this.currentRow * 10, this.width, 10);
            this.renderer.drawLines(this.bufferGraphics, this.text, this.glyphs, this.drawX, this.currentRow * 10, line, 1, this.drawLayerId);
            --this.currentRow;
            if (this.currentRow < 0) {
               this.currentRow = this.rowCount - 1;
            }
         }

      }
    }
    
    final void scroll(int delta) {
      this.scrollDelta = delta;
      if (this.autoScroll) {
         // While auto-scroll is on, holding key 1 or 2 forces a step of 1.
         if (BaseCanvas.isKeyPressed(1)) {
            this.scrollDelta = 1;
         } else if (BaseCanvas.isKeyPressed(2)) {
           this.scrollDelta = 1;
         }
      }

      if (this.scrollPos >= this.textLength + this.rowCount) {
         this.scrollPos = 0;
      }

      if (this.scrollPos < 0) {
         this.scrollPos = this.textLength + this.rowCount  - 1;
      }
      
      this.offset += this.scrollDelta;
      // Dorysowanie kolejnego wiersza po przekroczeniu granicy bieżącego
      if (this.offset < (this.currentRow + 1) * 10 || this.currentRow == 0) {
         if (this.offset >= (this.currentRow + 1) * 10 && this.offset < this.height - 10 && this.currentRow == 0) {
            this.advanceRow(true);
         }
      } else {
         this.advanceRow(true);
      }

      if (this.offset >= this.currentRow * 10) {
         if (this.offset > this.height - 10 && this.currentRow == 0) {
            this.advanceRow(false);
         }
      } else {
         this.advanceRow(false);
      }

      // Keeps offset in 1..height, so a value of 0 maps to height.
      if (this.offset >= this.height) {
         this.offset -= this.height;
      }

      if (this.offset <= 0) {
         this.offset += this.height;
      }

   }
}
