import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/*
 * Stand-in for the maker's full-screen "more games" overlay component, which cannot be had here.
 * It shows a plain page with its title; the select and back keys leave it.
 */
final class Hud {
    private static int width;
    private static int height;
    private static String label = "";

    /** Keeps the canvas size the page is drawn at. */
    static void draw(MIDlet midlet, Canvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    static void setLabel(String text, int mode) {
        label = text == null ? "" : text;
    }

    /** The page is done when the key id is select (25) or back (26). */
    static boolean isActive(int keyId) {
        return keyId == 25 || keyId == 26;
    }

    static void draw(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawRect(2, 2, width - 5, height - 5);
        g.setFont(Font.getDefaultFont());
        g.drawString(label, width >> 1, height >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }

    /** The plain page has nothing to animate. */
    static void tick() {
    }
}
