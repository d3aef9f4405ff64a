import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A phone interrupt (the MIDlet's canvas hidden, then shown again) on the about screen: while hidden
 * the frame loop stands still; shown again it runs on in the same screen. In a level, shown again
 * opens the pause menu. The tests run in name order, the second going on from the first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptTest {
    private static void notify(String name) throws Exception {
        Method m = Emulator.type("GameScreen").getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(Emulator.field("BaseCanvas", "instance"));
    }

    private static int offset() throws Exception {
        Object banner = Emulator.field("GameScreen", "activeDialog");
        java.lang.reflect.Field f = banner.getClass().getDeclaredField("offset");
        f.setAccessible(true);
        return f.getInt(banner);
    }

    @Test
    public void hiddenStandsStillShownRunsOn() throws Exception {
        Emulator.toMainMenu();
        Thread.sleep(1000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue("options", Emulator.reach(10, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.FIRE);
        assertTrue("about", Emulator.reach(14, 10000));
        Thread.sleep(1500);
        notify("hideNotify");
        assertEquals(Boolean.TRUE, Emulator.field("BaseCanvas", "paused"));
        int hidden = offset();
        Thread.sleep(1000);
        assertEquals(hidden, offset());
        notify("showNotify");
        Thread.sleep(1000);
        assertEquals(Boolean.FALSE, Emulator.field("BaseCanvas", "paused"));
        assertEquals(14, Emulator.state());
        assertTrue("runs on", offset() != hidden);
    }

    @Test
    public void levelShownAgainOpensThePauseMenu() throws Exception {
        // back from about and options to the main menu
        for (int i = 0; i < 6 && Emulator.state() != 6; i++) {
            Emulator.press(Emulator.SOFT_RIGHT);
            Thread.sleep(1500);
        }
        assertEquals(6, Emulator.state());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        ArcadeTest.waitForPlay();
        assertTrue("play", Emulator.waitFor(10000, () -> Emulator.intField("GameScreen", "screenId") == 9));
        Thread.sleep(1000);
        notify("hideNotify");
        Thread.sleep(500);
        notify("showNotify");
        assertTrue("pause menu", Emulator.reach(7, 5000));
        Thread.sleep(500);
        Emulator.press(Emulator.FIRE);
        assertTrue("resumed", Emulator.reach(13, 5000));
        assertEquals(9, Emulator.intField("GameScreen", "screenId"));
    }
}
