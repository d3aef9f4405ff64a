import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level types the level data selects, played from the level page of world 1 once the
 * "123412" code has opened every level: level 3 is type 3, a board hung from the top of a view
 * that comes down every few shots, won when only the top row is left; level 4 is a helper level;
 * level 5 holds special bubbles. The tests run in name order, each going on from the previous
 * one's result screen, the last from level 5 in play (run alone, each starts from a new profile).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTypesTest {
    private static int screen() throws Exception {
        return Emulator.intField("GameScreen", "screenId");
    }

    /** From a new profile: its world map, then the code and world 1's level page. */
    private static void toLevelPage() throws Exception {
        WorldMapTest.toWorldMapAsNewProfile();
        Emulator.press(Emulator.FIRE);          // the map's first-visit overlay
        openAllLevels();
    }

    /** From the world map: back to the main menu, the code, world 1's level page. */
    static void openAllLevels() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.reach(6, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.LEFT);          // onto Play
        for (char c : "123412".toCharArray()) {
            Emulator.press(c);
        }
        Thread.sleep(500);
        Emulator.press(Emulator.FIRE);          // closes the code's popup
        Thread.sleep(1000);
        if (Emulator.state() == 6) {
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(Emulator.reach(15, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.reach(8, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.FIRE);          // the level page's first-visit overlay
    }

    /** Starts the level in the given slot of the level page and waits for play. */
    private static void play(int slot) throws Exception {
        for (int i = 0; i < 10 && Emulator.intField("GameScreen", "highScoreSlot") != slot; i++) {
            Emulator.press(Emulator.intField("GameScreen", "highScoreSlot") < slot ? Emulator.RIGHT : Emulator.LEFT);
        }
        assertEquals(slot, Emulator.intField("GameScreen", "highScoreSlot"));
        Emulator.press(Emulator.FIRE);
        toPlay();
    }

    /** From a level's loading screen into play. */
    private static void toPlay() throws Exception {
        assertTrue(Emulator.reach(4, 10000));
        for (int i = 0; i < 10 && !Emulator.reach(13, 2000); i++) {
            Emulator.press(Emulator.KEY5);
        }
        assertTrue("play", Emulator.waitFor(10000, () -> screen() == 9));
    }

    @Test
    public void level3IsATypeThreeLevelThatIsWonWhenOnlyTheTopRowIsLeft() throws Exception {
        toLevelPage();
        play(2);
        assertEquals(3, Emulator.intField("GameScreen", "gameMode"));
        assertEquals(8, Emulator.intField("Sprite2", "count"));
        Emulator.press(Emulator.FIRE);
        assertTrue("result screen", Emulator.waitFor(10000, () -> screen() == 28));
        assertTrue(Emulator.intField("GameScreen", "baseScore") > 0);
        assertEquals(Boolean.TRUE, Emulator.field("GameScreen", "backlightOn"));
    }

    /** An int field of helper entity i (GameScreen.entities). */
    private static int helper(int i, String name) throws Exception {
        return unitInt(java.lang.reflect.Array.get(Emulator.field("GameScreen", "entities"), i), name);
    }

    /**
     * Level 4, which the result screen of level 3 loads by its default choice, is a helper level
     * (aiMode 3): helpers carrying bubbles come in from the left under the panel, and once the
     * tenth has come in, clearing a helper drops the panel and wins.
     */
    @Test
    public void level4IsAHelperLevelWonWhenAHelperIsClearedAfterTheTenthCameIn() throws Exception {
        if (Emulator.midlet == null) {
            toLevelPage();
            play(3);
        } else {                                // level 3's result screen: its default choice
            assertTrue(Emulator.waitFor(10000, () -> screen() == 28));
            Emulator.press(Emulator.FIRE);
            Thread.sleep(300);
            Emulator.press(Emulator.FIRE);
            toPlay();
        }
        assertEquals(3, Emulator.intField("GameScreen", "levelIndex"));
        assertEquals(3, Emulator.intField("GameScreen", "aiMode"));
        // Parked helpers wait off the left edge at -300 and further; the one sent in starts at -50.
        assertTrue("a helper comes in", Emulator.waitFor(5000, () -> {
            for (int i = 0; i < 4; i++) {
                if (helper(i, "phase") != 0 && helper(i, "x") >> 16 >= -50 && helper(i, "memberCount") == 3) {
                    return true;
                }
            }
            return false;
        }));
        assertEquals(1, Emulator.intField("GameScreen", "dialogTimer"));
        assertTrue("the panel lets go of it", Emulator.waitFor(5000,
                () -> Emulator.intField("GameScreen", "cursorSeed") != 1));
        // Nine helpers cleared and sent in again would bring the count to ten.
        Emulator.setField("GameScreen", "dialogTimer", 10);
        for (int i = 0; i < 40 && screen() == 9; i++) {
            Emulator.press(Emulator.FIRE);
            Thread.sleep(300);
        }
        assertTrue("result screen", Emulator.waitFor(10000, () -> screen() == 28));
        assertEquals(Boolean.TRUE, Emulator.field("GameScreen", "backlightOn"));
        assertTrue("the panel fell", Emulator.intField("GameScreen", "cursorSeed") >= 4);
    }

    /** Whether a bubble of the given type sits in the board cell (anchor x, y). */
    private static boolean hasBubble(int type, int x, int y) throws Exception {
        Object[] units = (Object[]) Emulator.field("Sprite2", "units");
        for (int i = 0; i < Emulator.intField("Sprite2", "count"); i++) {
            if (unitInt(units[i], "type") == type && unitInt(units[i], "anchorX") == x
                    && unitInt(units[i], "anchorY") == y) {
                return true;
            }
        }
        return false;
    }

    private static int unitInt(Object unit, String name) throws Exception {
        java.lang.reflect.Field f = unit.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(unit);
    }

    @Test
    public void level5HasABombThatPopsItsNeighboursWhenAShotSticksToIt() throws Exception {
        if (Emulator.midlet == null) {
            toLevelPage();
        } else {                                // from level 4's result screen, back to the page
            Emulator.press(Emulator.FIRE);
            Emulator.press(Emulator.SOFT_RIGHT);
            assertTrue(Emulator.reach(8, 10000));
            Thread.sleep(1000);
        }
        play(4);
        assertEquals("the helper level's state is gone", -1, Emulator.intField("GameScreen", "aiMode"));
        // the bomb (type 7) hangs lowest, at cell (1, -2), under (0, -1) and (1, -1)
        assertTrue(hasBubble(7, 1, -2));
        assertTrue(hasBubble(2, 0, -1));
        assertTrue(hasBubble(40, -3, -1));
        assertTrue(hasBubble(10, 3, -1));
        Emulator.press(Emulator.FIRE);          // straight up onto the bomb
        // both at once: a second ball from the held key may stick in the emptied cell later
        assertTrue("bomb and its neighbour gone",
                Emulator.waitFor(5000, () -> !hasBubble(7, 1, -2) && !hasBubble(2, 0, -1)));
        assertTrue("the rest stays", hasBubble(40, -3, -1) && hasBubble(10, 3, -1));
    }

    /** The right soft key's pause menu, the entry under the cursor and yes to its question. */
    private static void pauseAndConfirm(int entry) throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("pause menu", Emulator.reach(7, 10000));
        Thread.sleep(500);
        for (int i = 0; i < entry; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(3000, () -> Boolean.TRUE.equals(Emulator.field("GameScreen", "busy2"))));
        Thread.sleep(500);
        Emulator.press(Emulator.SOFT_LEFT);
    }

    /**
     * Fields that play shares with the screens around it: level 3 restarted with its view come
     * down scrolls the view back and plays again; after it the shop still draws its labels, its
     * first-visit intro is kept in the save (a reset clears it, a load brings it back), and the
     * prize wheel's back key leaves for the shop.
     */
    @Test
    public void theTypeThreeRestartPlaysAgainAndTheShopAndWheelAfterItKeepTheirOwnFields() throws Exception {
        if (Emulator.midlet == null) {
            toLevelPage();
        } else {                                // level 5 in play: quit to the level page
            pauseAndConfirm(3);
            assertTrue(Emulator.reach(8, 10000));
            Thread.sleep(1000);
        }
        play(2);
        Emulator.setField("GameScreen", "boardOffset", 100); // the view has come down
        assertTrue(Emulator.waitFor(3000, () -> Emulator.intField("GameScreen", "anchorY2") == 100));
        pauseAndConfirm(1);                     // restart
        toPlay();
        assertEquals("the view is back", 160, Emulator.intField("GameScreen", "boardOffset"));
        assertEquals("the board again", 8, Emulator.intField("Sprite2", "count"));

        pauseAndConfirm(3);
        assertTrue(Emulator.reach(8, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("world map", Emulator.reach(15, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("shop", Emulator.reach(32, 10000));
        assertEquals("its labels are drawn", Boolean.TRUE, Emulator.field("GameScreen", "soundOn3"));
        assertTrue("its intro", Emulator.waitFor(3000, () -> Boolean.TRUE.equals(Emulator.field("GameScreen", "busy2"))));
        Thread.sleep(500);
        ShopTest.closePopup();
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("wheel", Emulator.reach(31, 10000));
        assertTrue(Emulator.waitFor(8000, () -> Emulator.intField("GameScreen", "wheelState") == 1
                && Boolean.TRUE.equals(Emulator.field("GameScreen", "hapticPulse"))));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("the wheel's back leaves", Emulator.reach(32, 10000));

        assertEquals("the intro is saved", 1, ShopTest.record()[18]);
        Emulator.call("GameScreen", "resetGame", new Class<?>[0]);
        assertEquals(Boolean.FALSE, Emulator.field("GameScreen", "introShown"));
        Emulator.call("GameScreen", "loadSettings", new Class<?>[0]);
        assertEquals(Boolean.TRUE, Emulator.field("GameScreen", "introShown"));
    }
}
