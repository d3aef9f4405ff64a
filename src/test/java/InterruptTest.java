import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * A phone interrupt (the MIDlet's canvas hidden, then shown again) on the about screen: while hidden
 * the frame loop stands still; shown again it runs on in the same screen.
 */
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
}
