/**
 * Horizontal screen centre and a baseline 30 pixels above the bottom edge.
 */
public interface LayoutConstants {
    int CENTER_X = GameScreen.getScreenWidth() >> 1;
    int FOOTER_Y = GameScreen.getScreenHeight() - 30;
}
