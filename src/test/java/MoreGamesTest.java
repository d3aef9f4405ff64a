import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's more-games cell and its prompt open the portal page; select or back returns. */
public class MoreGamesTest {
    @Test
    public void cellAndPromptOpenThePortalWhichReturnsToTheMenu() throws Exception {
        Emulator.toMainMenu();
        Thread.sleep(1000);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("portal from the cell", Emulator.reach(34, 10000));
        assertEquals("#32", Emulator.field("Hud", "label"));
        Emulator.press(Emulator.FIRE);
        assertTrue("back to the main menu", Emulator.reach(6, 10000));

        // The prompt the last level of the last world leaves pending.
        Thread.sleep(1000);
        Emulator.setField("GameScreen", "hasSaveSlot", true);
        assertTrue("prompt", Emulator.waitFor(3000, () -> Boolean.TRUE.equals(Emulator.field("GameScreen", "menuOpen"))));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("portal from the prompt", Emulator.reach(34, 10000));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the main menu", Emulator.reach(6, 10000));
    }
}
