/*
 * Walks the options screen reached from the main menu in one test, pressing keys and reading
 * GameScreen fields and the active dialog by reflection. Each section starts from the options
 * list, sleeps so the screen settles, moves the cursor down one entry further than the previous
 * section, and uses the right soft key to return. The steps depend on order: each DOWN assumes the
 * cursor stayed where the previous section left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * Options from the main menu: about (the version text scrolls by itself, down speeds it up), help
 * (left / right turn the pages), sound effects and music on / off, reset progress with its
 * confirmation; each screen goes back with the right soft key.
 */
public class OptionsTest {
    /**
     * getDeclaredField looks only at the object's own runtime class, so a field inherited from a
     * superclass would not be found.
     */
    private static int intOf(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    private static boolean flag(String name) throws Exception {
        return (Boolean) Emulator.field("GameScreen", name);
    }

    @Test
    public void aboutHelpSoundMusicAndReset() throws Exception {
        Emulator.toMainMenu();
        // a profile that has played a level offers the reset entry
        Emulator.setField("GameScreen", "canPlay", false);
        Thread.sleep(1000);
        // From cell 0, down selects cell 1, which is options.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue("options", Emulator.reach(10, 10000));
        Thread.sleep(1000);

        Emulator.press(Emulator.FIRE);
        assertTrue("about", Emulator.reach(14, 10000));
        Thread.sleep(1500);
        // The same dialog object is read twice, a second apart; a changed offset shows the text
        // moved with no key pressed.
        Object banner = Emulator.field("GameScreen", "activeDialog");
        int offset = intOf(banner, "offset");
        Thread.sleep(1000);
        assertTrue("scrolls by itself", intOf(banner, "offset") != offset);
        Emulator.press(Emulator.DOWN);
        assertTrue("faster", Emulator.intField("GameScreen", "scrollSpeed") > 1);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back from about", Emulator.reach(10, 10000));
        Thread.sleep(1000);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue("help", Emulator.reach(21, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.intField("GameScreen", "menuSelection"));
        // From page 1 the first left reaches page 0 and the second wraps to the last page, index
        // 23.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals("the last of 24 pages (the store is there)", 23, Emulator.intField("GameScreen", "menuSelection"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back from help", Emulator.reach(10, 10000));
        Thread.sleep(1000);

        Emulator.press(Emulator.DOWN);
        // Sound effects start on; fire on that entry toggles altColor off.
        assertTrue(flag("altColor"));
        Emulator.press(Emulator.FIRE);
        assertFalse("sound effects off", flag("altColor"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // Music starts on, so the first fire turns dirty off and the second turns it back on.
        assertFalse("music off", flag("dirty"));
        Emulator.press(Emulator.FIRE);
        assertTrue("music on", flag("dirty"));
        // The music player is created after the setting changes, so the check polls for up to 3000
        // ms.
        assertTrue("music player", Emulator.waitFor(3000,
                () -> Array.get(Emulator.field("SoundEngine", "players"), 0) != null));

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // The pause gives the reset confirmation time to appear before 5 answers it.
        Thread.sleep(1500);
        Emulator.press(Emulator.KEY5);
        assertTrue("progress reset", Emulator.waitFor(5000, () -> flag("canPlay")));
    }
}
