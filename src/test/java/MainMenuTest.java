/*
 * Drives the main menu's 2x2 grid by key presses, reads the selection from GameScreen's
 * selectedIndex, then checks that fire opens options (state 10) and the right soft key returns to
 * the menu (state 6).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's 2x2 grid moves with the arrows and opens the chosen screen with fire. */
public class MainMenuTest {
    private static int selected() throws Exception {
        return Emulator.intField("GameScreen", "selectedIndex");
    }

    @Test
    public void arrowsMoveTheSelectionAndFireOpensOptionsAndBack() throws Exception {
        Emulator.toMainMenu();
        Thread.sleep(1000);
        // From cell 0, right adds 2 and down adds 1, so right, down, left visit 2, 3 and 1; cell 1
        // opens options.
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, selected());
        Emulator.press(Emulator.DOWN);
        assertEquals(3, selected());
        Emulator.press(Emulator.LEFT);
        assertEquals(1, selected());
        Emulator.press(Emulator.FIRE);
        assertTrue("options", Emulator.reach(10, 10000));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the main menu", Emulator.reach(6, 10000));
    }
}
