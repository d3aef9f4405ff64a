/*
 * Runs the profile hub and its three child screens through the live game, driving keys and reading
 * GameScreen fields by reflection. Each test goes through open, which calls toHub to reach the hub
 * (state 23) from wherever the game stands, steps the hub cursor to an item and waits for the
 * child screen to settle. Screens are compared only once settle sees no slide-in, no pending
 * transition and no dialog, so that key presses land on a ready screen. Saves are checked by
 * calling loadSettings, which reloads the stored values into the same fields the screens edit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The profile hub (state 23), reached from the world map, opens the team pick (24), the character
 * pick (25) and the achievements (26); each confirms or scrolls, saves, and goes back to the hub.
 */
public class ProfileHubTest {
    private static int num(String name) throws Exception {
        return Emulator.intField("GameScreen", name);
    }

    private static boolean flag(String name) throws Exception {
        return (Boolean) Emulator.field("GameScreen", name);
    }

    /** Waits for the state with its slide-in over, no transition pending and no dialog up. */
    private static boolean settle(final int state) throws Exception {
        return Emulator.waitFor(15000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                // All four must hold together; a state match alone can be true while the screen is
                // still sliding in or a dialog is up.
                return Emulator.state() == state && num("phase3") == 0 && num("transitionType") == 0 && !flag("busy2");
            }
        });
    }

    private static void answerYes() throws Exception {
        // The question counts as ready once busy2 is set and phase3 is back to 0; fire then
        // answers yes.
        assertTrue("confirm question", Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return flag("busy2") && num("phase3") == 0;
            }
        }));
        Emulator.press(Emulator.FIRE);
    }

    /** From the start: new game, intro, team as it is, world map, its hub entry (5). */
    private static void toHub() throws Exception {
        Emulator.start();
        // Already on the hub: a previous test left the game there, so nothing more is needed.
        if (Emulator.state() == 23) {
            return;
        }
        // Outside the world map the fresh-game route is taken: new game, intro, team pick as it
        // stands.
        if (Emulator.state() != 15) {
            Emulator.toMainMenu();
            assertTrue(settle(6));
            Emulator.press(Emulator.RIGHT);
            Emulator.press(Emulator.FIRE);
            assertTrue(settle(29));
            // The intro has four captions, each passed with 5.
            for (int i = 0; i < 4; i++) {
                Emulator.press(Emulator.KEY5);
            }
            assertTrue(settle(24));
            Emulator.press(Emulator.FIRE);
        }
        assertTrue("world map", settle(15));
        // While mainInitDone is false, one fire is spent on the map before its cursor responds.
        if (!flag("mainInitDone")) {
            Emulator.press(Emulator.FIRE);
        }
        // Up from the map's starting entry selects entry 5, the hub.
        Emulator.press(Emulator.UP);
        assertEquals(5, num("selectedIndex"));
        Emulator.press(Emulator.FIRE);
        assertTrue("profile hub", settle(23));
    }

    /** Hub items: 0 team and 2 achievements side by side (left/right), 1 character (up/down). */
    private static void open(int item, int state) throws Exception {
        toHub();
        while (num("selectedIndex") != item) {
            // Character (1) is reached by down; from 1 up returns to the row, and right steps
            // along the row until 0 or 2 is under the cursor.
            Emulator.press(item == 1 ? Emulator.DOWN : num("selectedIndex") == 1 ? Emulator.UP : Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        assertTrue(settle(state));
    }

    private static String pair() throws Exception {
        return num("cursorCol3") + "," + num("cursorRow3");
    }

    @Test
    public void teamPickFromTheHubSkipsLockedPartnersSavesTheNewPairAndBackKeepsIt() throws Exception {
        open(0, 24);
        String start = pair();
        // The start pair is top selector 0, bottom selector 1.
        assertEquals("0,1", start);
        Emulator.press(Emulator.RIGHT);
        // Right moves the top selector to partner 3, which is still locked, so fire raises no
        // dialog.
        assertEquals("four partners now, 3 still locked", "3,1", pair());
        Emulator.press(Emulator.FIRE);
        assertFalse("a locked partner is not confirmed", flag("busy2"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        String picked = pair();
        // Two more rights bring the top selector round to 1, the bottom's partner, so the bottom
        // moves to 0.
        assertEquals("the other selector steps aside", "1,0", picked);
        Emulator.press(Emulator.FIRE);
        answerYes();
        assertTrue(settle(23));
        // Reloading overwrites the fields with the stored values, so an equal pair proves it was
        // written.
        Emulator.call("GameScreen", "loadSettings", new Class<?>[0]);
        assertEquals("saved", picked, pair());

        open(0, 24);
        // The left edit is dropped by the right soft key, so the saved pair 1,0 remains.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(settle(23));
        assertEquals("back drops the edit", picked, pair());
    }

    @Test
    public void characterPickRefusesALockedOneConfirmsAnOpenOneAndSavesIt() throws Exception {
        open(1, 25);
        Emulator.press(Emulator.FIRE); // first visit: the hint
        Emulator.press(Emulator.RIGHT);
        // Right moves the character cursor from 0 to 1.
        assertEquals(1, num("clearCount"));
        Emulator.press(Emulator.FIRE);
        assertFalse("character 1 is locked", flag("busy2"));
        ((boolean[]) Emulator.field("GameScreen", "flagsM"))[1] = true; // as shop item 461 unlocks it
        Emulator.press(Emulator.FIRE);
        answerYes();
        assertTrue(settle(23));
        // Confirming sets cursorSlot to the character, and reloading shows the same value was
        // stored.
        assertEquals(1, num("cursorSlot"));
        Emulator.call("GameScreen", "loadSettings", new Class<?>[0]);
        assertEquals("saved", 1, num("cursorSlot"));

        open(1, 25);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(settle(23));
        assertEquals("back drops the edit", 1, num("cursorSlot"));
    }

    @Test
    public void achievementsScrollThroughEighteenEntriesAndBackLeadsToTheHubThenTheMap() throws Exception {
        open(2, 26);
        Emulator.press(Emulator.FIRE); // first visit: the hint
        // idleTime holds the top achievement index; with top 0, down gives 1 and two ups give 17,
        // that is (0 + 17) % 18.
        int top = num("idleTime");
        Emulator.press(Emulator.DOWN);
        assertEquals((top + 1) % 18, num("idleTime"));
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals("wraps over 18 entries", (top + 17) % 18, num("idleTime"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(settle(23));
        // The first right soft key leaves achievements for the hub, the second leaves the hub for
        // the world map.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("the hub goes back to the world map", settle(15));
    }
}
