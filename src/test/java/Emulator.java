import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator without a display, once per test JVM, the way the README's
 * run command does (the built classes, the JAD's properties, an in-memory record store). The game's
 * classes are loaded by the emulator's MIDlet class loader, so tests reach them by reflection.
 */
final class Emulator {
    static ClassLoader loader;
    static Object midlet;

    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread boot = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--resizableDevice", "128", "160", "--appclasspath",
                        "target/classes", "GloftBUB3",
                        "--propertiesjad", "target/jad/game.jad"});
            }
        });
        boot.setDaemon(true);
        boot.start();
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getCurrentMIDlet() == null || field("BaseCanvas", "instance") == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() != null && loader == null) {
                midlet = MIDletBridge.getCurrentMIDlet();
                loader = midlet.getClass().getClassLoader();
            }
        }
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Object field(String type, String name) throws Exception {
        if (loader == null) {
            return null;
        }
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int intField(String type, String name) throws Exception {
        return ((Number) field(type, name)).intValue();
    }

    static void setField(String type, String name, Object value) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String type, String name, Class<?>[] params, Object... args) throws Exception {
        Method m = type(type).getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Presses and releases a device key on the game canvas, as the phone's keypad does. */
    static void press(int keyCode) throws Exception {
        Object canvas = field("BaseCanvas", "instance");
        Method down = type("GameScreen").getDeclaredMethod("keyPressed", int.class);
        Method up = type("GameScreen").getDeclaredMethod("keyReleased", int.class);
        down.setAccessible(true);
        up.setAccessible(true);
        down.invoke(canvas, keyCode);
        Thread.sleep(150);
        up.invoke(canvas, keyCode);
        Thread.sleep(150);
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY5 = 53;

    static int state() throws Exception {
        return intField("GameScreen", "gameState");
    }

    /** Waits for the game to be in the given state; false after the time without it. */
    static boolean reach(final int state, long millis) throws Exception {
        return waitFor(millis, new Condition() {
            public boolean holds() throws Exception {
                return state() == state;
            }
        });
    }

    /** From a fresh start: answers the sound question with yes and leaves the title for the main menu. */
    static void toMainMenu() throws Exception {
        start();
        if (!reach(3, 20000)) {
            throw new IllegalStateException("no sound question, state " + state());
        }
        press(SOFT_LEFT);
        if (!reach(5, 20000)) {
            throw new IllegalStateException("no title, state " + state());
        }
        press(KEY5);
        if (!reach(6, 20000)) {
            throw new IllegalStateException("no main menu, state " + state());
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to the given time for the condition; false when it never held. */
    static boolean waitFor(long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return c.holds();
    }
}
