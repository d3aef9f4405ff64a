/*
 * Drives the game from its main menu to the exit entry, checks that a popup appears while the
 * canvas's run state stays 0, then confirms and expects run state -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's exit entry asks first and then ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksForConfirmationThenEndsTheMidlet() throws Exception {
        Emulator.toMainMenu();
        Thread.sleep(1000);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.KEY5);
        Thread.sleep(1000);
        assertEquals(Boolean.TRUE, Emulator.field("GameScreen", "busy2"));
        assertEquals(0, Emulator.intField("BaseCanvas", "runState"));
        Emulator.press(Emulator.KEY5);
        // waitFor polls every 50 ms for up to 5 seconds, so the run state may change some time
        // after the key press returns.
        assertTrue(Emulator.waitFor(5000, () -> Emulator.intField("BaseCanvas", "runState") == -1));
    }
}
