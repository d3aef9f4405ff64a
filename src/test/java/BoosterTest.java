import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pre-level booster menu: boosters of two kinds from the shop open the menu on the level's
 * loading screen, each kind with its lit cell; its RSK visits the shop and comes back; the arrows
 * choose one kind and fire plays with it alone, and the next level charges only that one.
 */
public class BoosterTest {
    private static int screen() throws Exception {
        return Emulator.intField("GameScreen", "screenId");
    }

    private static boolean menuOpen() throws Exception {
        return Emulator.state() == 4 && Emulator.intField("GameScreen", "cursorRow") == 3
                && Boolean.TRUE.equals(Emulator.field("GameScreen", "bossEnraged"));
    }

    private static short[] cell(int i) throws Exception {
        return ((short[][][]) Emulator.field("GameScreen", "tileGrid"))[25][i];
    }

    @Test
    public void theChosenBoosterAloneWorksInPlayAndIsCharged() throws Exception {
        ShopTest.toShop();
        Emulator.press(Emulator.RIGHT); // each boosters' tab gives one on its first visit: kind 3
        Thread.sleep(800);
        ShopTest.closePopup();
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT); // kind 2
        Thread.sleep(800);
        ShopTest.closePopup();
        assertEquals(1, ShopTest.owned()[5]);
        assertEquals(1, ShopTest.owned()[3]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("world map", Emulator.reach(15, 10000));
        Thread.sleep(1500);
        LevelTypesTest.openAllLevels();
        Emulator.press(Emulator.RIGHT); // level 2: level 1 is the tutorial, which has no menu
        Emulator.press(Emulator.FIRE);
        assertTrue("booster menu", Emulator.waitFor(15000, BoosterTest::menuOpen));
        assertEquals("its mark is shown", 1, cell(40)[15]);

        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("shop", Emulator.reach(32, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the level's menu", Emulator.waitFor(15000, BoosterTest::menuOpen));
        Thread.sleep(300);
        assertEquals("kind 3 shown, lit", 1, cell(12)[15] * cell(12)[20]);
        assertEquals("kind 1 not owned", 0, cell(17)[15]);
        assertEquals("kind 2 shown with its count", 1, cell(22)[15] * cell(30)[16]);

        Emulator.press(Emulator.LEFT);
        assertEquals(2, Emulator.intField("GameScreen", "selectedIndex"));
        assertTrue("kind 2 lit", Emulator.waitFor(1000, () -> cell(22)[20] == 1 && cell(12)[20] == 0));
        Emulator.press(Emulator.FIRE);
        assertTrue("play", Emulator.waitFor(15000, () -> Emulator.state() == 13 && screen() == 9));
        assertEquals(3, Emulator.intField("GameScreen", "bestTileA"));
        assertEquals("kind 3 not applied", -1, Emulator.intField("GameScreen", "bestTileB"));
        assertTrue("its points", Emulator.waitFor(3000, () -> Emulator.intField("GameScreen", "baseScore") == 75));
        assertEquals("not charged yet", 1, ShopTest.owned()[3]);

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
        assertEquals(0, ShopTest.owned()[3]);
        assertEquals("the other kind is kept", 1, ShopTest.owned()[5]);
        byte[] r = ShopTest.record();
        assertEquals(0, r[1251] | r[1252] << 8);
        assertEquals(1, r[1255] | r[1256] << 8);
    }
}
