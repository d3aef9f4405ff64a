import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New game: a fresh profile goes straight to the story intro; once a profile exists the reset is
 * confirmed first. The intro's four captions go with 5 or the left soft key, then the team pick
 * (only partners 0 and 1 open) saves the pair and leads to the world map.
 */
public class NewGameTest {
    private static boolean flag(String name) throws Exception {
        return (Boolean) Emulator.field("GameScreen", name);
    }

    /** Waits for the state with its slide-in over, no transition pending and no dialog up. */
    private static boolean settle(final int state) throws Exception {
        return Emulator.waitFor(15000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state() == state && Emulator.intField("GameScreen", "phase3") == 0
                        && Emulator.intField("GameScreen", "transitionType") == 0 && !flag("busy2");
            }
        });
    }

    private static boolean raised(final String name) throws Exception {
        return Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return flag(name);
            }
        });
    }

    private static boolean dialog() throws Exception {
        return Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return flag("busy2") && Emulator.intField("GameScreen", "phase3") == 0;
            }
        });
    }

    /** The team pair: top selector, bottom selector. */
    private static String pair() throws Exception {
        return Emulator.intField("GameScreen", "cursorCol3") + "," + Emulator.intField("GameScreen", "cursorRow3");
    }

    @Test
    public void newGameShowsTheIntroThenTheTeamPickAndConfirmsTheResetOfAProfile() throws Exception {
        Emulator.toMainMenu();
        assertTrue(settle(6));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertTrue("a fresh profile has nothing to reset", settle(29));
        Emulator.press(Emulator.KEY5);
        Emulator.press(Emulator.KEY5);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(1, Emulator.intField("GameScreen", "countdown"));
        assertEquals("one caption left", 29, Emulator.state());
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("team pick after the intro", settle(24));

        assertEquals("0,1", pair());
        Emulator.press(Emulator.LEFT);
        assertEquals("only two partners before the unlock", "1,0", pair());
        Emulator.press(Emulator.FIRE);
        assertTrue("world map", settle(15));
        Emulator.call("GameScreen", "loadSettings", new Class<?>[0]);
        assertEquals("the pair was saved", "1,0", pair());

        // leaving the map ends the fresh profile; new game then asks before resetting it
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(settle(6));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertTrue("reset question", dialog());
        assertEquals(6, Emulator.state());
        Emulator.press(Emulator.FIRE);
        assertTrue("progress reset", raised("canPlay"));
        assertTrue("reset done message", dialog());
        Emulator.press(Emulator.FIRE);
        assertTrue("intro again", settle(29));
        assertEquals("the team is back to its start", "0,1", pair());
    }
}
