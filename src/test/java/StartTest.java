import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The way from the MIDlet's start to the main menu: splash, sound question, title, menu. */
public class StartTest {
    @Test
    public void reachesTheMainMenuThroughTheSoundQuestionAndTheTitle() throws Exception {
        Emulator.toMainMenu();
        assertEquals(0, Emulator.intField("GameScreen", "selectedIndex"));
    }
}
