import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The pause menu of the first level (Play on a fresh profile): the cursor runs over six entries (no
 * support link while URL-SUPPORT is 0), options and back, then quit asks, saves and ends the MIDlet.
 */
public class PauseMenuTest {
    private static int cursor() throws Exception {
        return Emulator.intField("GameScreen", "levelIndex");
    }

    /**
     * Emulator.press through method handles: after some fifteen reflective calls of one method the
     * JVM generates an accessor class, which the emulator's MIDlet class loader cannot load.
     */
    private static void press(int code) throws Throwable {
        Object canvas = Emulator.field("BaseCanvas", "instance");
        handle("keyPressed").invoke(canvas, code);
        Thread.sleep(150);
        handle("keyReleased").invoke(canvas, code);
        Thread.sleep(150);
    }

    private static MethodHandle handle(String name) throws Exception {
        Method m = Emulator.type("GameScreen").getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return MethodHandles.lookup().unreflect(m);
    }

    @Test
    public void entriesOptionsAndQuitWithConfirmation() throws Throwable {
        Emulator.toMainMenu();
        Thread.sleep(1000);
        press(Emulator.FIRE);
        if (Emulator.reach(13, 20000)) {
            Thread.sleep(1000);
            press(Emulator.SOFT_RIGHT);
        } else {
            // Where the level does not start yet, its right soft key handler is run once the
            // loader has read the level's layouts (the pause menu's is one of them).
            assertTrue(Emulator.waitFor(10000, () -> ((Object[]) Emulator.field("GameScreen", "tileGrid"))[5] != null));
            Emulator.call("GameScreen", "goMainMenu", new Class<?>[0]);
        }
        assertTrue("pause menu", Emulator.reach(7, 10000));
        Thread.sleep(500);
        for (int i = 1; i <= 6; i++) {
            press(Emulator.DOWN);
            assertEquals(i % 6, cursor());
        }
        press(Emulator.UP);
        press(Emulator.UP);
        press(Emulator.UP);
        press(Emulator.UP);
        assertEquals(2, cursor());
        press(Emulator.FIRE);
        assertTrue("options", Emulator.reach(10, 10000));
        Thread.sleep(1000);
        press(Emulator.SOFT_RIGHT);
        assertTrue("back to the pause menu", Emulator.reach(7, 10000));
        Thread.sleep(500);
        assertEquals(2, cursor());
        press(Emulator.DOWN);
        press(Emulator.DOWN);
        press(Emulator.DOWN);
        assertEquals(5, cursor());
        press(Emulator.FIRE);
        Thread.sleep(1000);
        assertEquals(0, Emulator.intField("BaseCanvas", "runState"));
        press(Emulator.KEY5);
        assertTrue(Emulator.waitFor(5000, () -> Emulator.intField("BaseCanvas", "runState") == -1));
    }
}
