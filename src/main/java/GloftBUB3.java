/*
 * Ties the MIDlet lifecycle to one shared GameScreen: the first start creates and launches it, and
 * pause and destroy forward to static GameScreen calls.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftBUB3 extends MIDlet {
   public static GloftBUB3 midlet;
   public static GameScreen game;

   public GloftBUB3() {
      midlet = this;
   }

   public final void startApp() {
      // Only the first startApp builds the screen and calls startGame; every call then resumes it,
      // the first included.
      if(game == null) {
         game = new GameScreen(this, Display.getDisplay(this));
         game.startGame();
      }

      game.resume();
   }

   public final void pauseApp() {
      GameScreen.pause();
   }

   public final void destroyApp(boolean unconditional) {
      if(game != null) {
         GameScreen.resetRunState();
      }

   }
}
