import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pre-level booster menu: a booster the shop gave opens the menu on the level's loading
 * screen; its RSK visits the shop and comes back; fire plays with the booster, which changes
 * bubbles and scores at the start, and the next level charges it from the saved count.
 */
public class BoosterTest {
    private static int screen() throws Exception {
        return Emulator.intField("GameScreen", "screenId");
    }

    private static boolean menuOpen() throws Exception {
        return Emulator.state() == 4 && Emulator.intField("GameScreen", "cursorRow") == 3
                && Boolean.TRUE.equals(Emulator.field("GameScreen", "bossEnraged"));
    }

    @Test
    public void anOwnedBoosterIsOfferedBeforeTheLevelWorksInPlayAndIsCharged() throws Exception {
        ShopTest.toShop();
        Emulator.press(Emulator.RIGHT); // the boosters' tab gives one on its first visit
        Thread.sleep(800);
        Emulator.press(Emulator.KEY5);
        assertEquals(1, ShopTest.owned()[5]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("world map", Emulator.reach(15, 10000));
        Thread.sleep(1500);
        LevelTypesTest.openAllLevels();
        Emulator.press(Emulator.RIGHT); // level 2: level 1 is the tutorial, which has no menu
        Emulator.press(Emulator.FIRE);
        assertTrue("booster menu", Emulator.waitFor(15000, BoosterTest::menuOpen));
        assertEquals("its mark is shown", 1, ((short[][][]) Emulator.field("GameScreen", "tileGrid"))[25][40][15]);

        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("shop", Emulator.reach(32, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the level's menu", Emulator.waitFor(15000, BoosterTest::menuOpen));

        Emulator.press(Emulator.FIRE);
        assertTrue("play", Emulator.waitFor(15000, () -> Emulator.state() == 13 && screen() == 9));
        assertEquals(5, Emulator.intField("GameScreen", "bestTileB"));
        assertEquals("bubbles changed", Boolean.TRUE, Emulator.field("GameScreen", "bgmPlaying"));
        assertEquals("its points", 20, Emulator.intField("GameScreen", "baseScore"));
        assertEquals("not charged yet", 1, ShopTest.owned()[5]);

        for (int key : new int[] {'*', '1', '7', '2', '#', '0'}) {
            Emulator.press(key);
        }
        assertTrue("result", Emulator.waitFor(5000, () -> screen() == 28));
        // fire skips the count-up, then takes the default choice: the next level
        for (int i = 0; i < 10 && Emulator.state() != 4; i++) {
            Emulator.press(Emulator.FIRE);
            Thread.sleep(500);
        }
        assertTrue("next level loads", Emulator.reach(4, 15000));
        assertEquals(0, ShopTest.owned()[5]);
        byte[] r = ShopTest.record();
        assertEquals(0, r[1255] | r[1256] << 8);
    }
}
