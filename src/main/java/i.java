/**
 * Holds layout constants computed once from the screen size when the interface is first
 * initialized, mostly offsets from the right or bottom edge; centerX parses as (width - rightX) >>
 * 1, which is always 60 >> 1 = 30.
 */
interface i {
   int headerY = GameScreen.getScreenWidth() - 10;
   int footerY = GameScreen.getScreenHeight() - 120;
   int panelY = GameScreen.getScreenHeight() - 40;
   int panelX = GameScreen.getScreenWidth() - 40;
   int panelBottomY = GameScreen.getScreenHeight() - 40;
   int buttonX = panelX - 40;
   int buttonY = panelBottomY - 40;
   int buttonRowY = buttonX - 80;
   int labelY = buttonY - 20 - 80;
   int rightX = GameScreen.getScreenWidth() - 60;
   int centerX = GameScreen.getScreenWidth() - rightX >> 1;
}
