import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new profile goes through the intro and the team pick to the world map; after that the main
 * menu's Play opens the world map, a world opens its level page (first-visit overlays on both,
 * only slot 0 open, star total 0), the back key returns, and fire on the open slot starts it.
 */
public class WorldMapTest {
    static void toWorldMapAsNewProfile() throws Exception {
        Emulator.toMainMenu();
        Thread.sleep(1000);
        newGameToWorldMap();
    }

    /** From the main menu: New game (yes to resetting a profile that exists), the intro, the team pick. */
    static void newGameToWorldMap() throws Exception {
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 20 && Emulator.state() != 15; i++) {
            Thread.sleep(1000);
            if (Emulator.state() == 29 || Emulator.state() == 24
                    || Emulator.state() == 6 && Boolean.TRUE.equals(Emulator.field("GameScreen", "busy2"))) {
                Emulator.press(Emulator.FIRE);
            }
        }
        assertTrue("world map after the team pick", Emulator.reach(15, 10000));
        Thread.sleep(1000);
    }

    private static boolean flag(String name) throws Exception {
        return (Boolean) Emulator.field("GameScreen", name);
    }

    @Test
    public void playOpensTheWorldMapAndAWorldItsLevelPage() throws Exception {
        toWorldMapAsNewProfile();
        assertFalse(flag("mainInitDone"));
        Emulator.press(Emulator.FIRE);
        assertTrue("fire closes the world map's overlay", flag("mainInitDone"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the main menu", Emulator.reach(6, 10000));
        Thread.sleep(1000);
        assertFalse("the profile is no longer fresh", flag("canPlay"));
        Emulator.press(Emulator.FIRE);
        assertTrue("Play opens the world map", Emulator.reach(15, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.FIRE);
        assertTrue("world 0's level page", Emulator.reach(8, 10000));
        Thread.sleep(1000);
        assertEquals(0, Emulator.intField("GameScreen", "currentRow"));
        assertEquals("star total", 0, Emulator.intField("GameScreen", "lastTimeMs"));
        assertFalse(flag("flagO"));
        Emulator.press(Emulator.FIRE);
        assertTrue("fire closes the level page's overlay", flag("flagO"));
        Emulator.press(Emulator.RIGHT);
        assertEquals("slot 1 is locked", 0, Emulator.intField("GameScreen", "highScoreSlot"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the world map", Emulator.reach(15, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.reach(8, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.FIRE);
        assertTrue("the loader takes the level", Emulator.reach(4, 10000));
        assertEquals(0, Emulator.intField("GameScreen", "levelIndex"));
        assertEquals(0, Emulator.intField("GameScreen", "mode"));
        assertEquals("then play", 13, Emulator.intField("GameScreen", "animFrameD"));
        // The loading screen waits for a key before the level starts.
        for (int i = 0; i < 10 && !Emulator.reach(13, 2000); i++) {
            Emulator.press(Emulator.KEY5);
        }
        assertEquals("the level plays", 13, Emulator.state());
    }
}
