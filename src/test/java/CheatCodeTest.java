import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The debug codes typed on the main menu's keypad: "*10000" adds 1000 coins, "*20000" takes all
 * coins, "123412" opens every level of every world (and says so in a popup that fire closes).
 */
public class CheatCodeTest {
    static void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            Emulator.press(c);
        }
        Thread.sleep(500);
    }

    @Test
    public void codesGiveCoinsTakeThemAndOpenAllLevels() throws Exception {
        Emulator.toMainMenu();
        Thread.sleep(1000);
        type("*10000");
        assertEquals(1000, Emulator.intField("GameScreen", "bonusType"));
        type("*10000");
        assertEquals(2000, Emulator.intField("GameScreen", "bonusType"));
        type("*20000");
        assertEquals(0, Emulator.intField("GameScreen", "bonusType"));
        type("123412");
        boolean[][] open = (boolean[][]) Emulator.field("GameScreen", "blockedMap");
        for (boolean[] world : open) {
            for (boolean level : world) {
                assertTrue(level);
            }
        }
        assertEquals("the popup is up", Boolean.TRUE, Emulator.field("GameScreen", "busy2"));
        Emulator.press(Emulator.FIRE);
        assertEquals("fire closes it", Boolean.FALSE, Emulator.field("GameScreen", "busy2"));
        assertEquals(6, Emulator.state());
    }
}
