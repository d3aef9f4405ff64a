import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The arcade (state 30), reached from the world map's arcade entry: endless and blitz each load
 * their level from pack mode 11, play until they end, show the result, and back leads to the
 * arcade menu and on to the world map.
 */
public class ArcadeTest {
    static int intField(String name) throws Exception {
        return Emulator.intField("GameScreen", name);
    }

    /** From the loading screen into play, answering its "press a key" prompt. */
    static void waitForPlay() throws Exception {
        for (int i = 0; i < 20 && Emulator.state() != 13; i++) {
            if (!Emulator.reach(13, 2000)) {
                Emulator.press(Emulator.KEY5);
            }
        }
        assertEquals("play", 13, Emulator.state());
    }

    /**
     * To the arcade menu: the first Play starts level 1; its pause menu leads back to the main
     * menu, whose Play then opens the world map, whose arcade entry (6) opens state 30.
     */
    static void toArcade() throws Exception {
        Emulator.start();
        if (Emulator.state() != 15) {
            Emulator.toMainMenu();
            Emulator.press(Emulator.FIRE);
            waitForPlay();
            Thread.sleep(1500);
            Emulator.press(Emulator.SOFT_RIGHT);
            assertTrue("pause", Emulator.reach(7, 5000));
            for (int i = 0; i < 4; i++) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(Emulator.FIRE);
            Emulator.press(Emulator.SOFT_LEFT);
            assertTrue("main menu", Emulator.reach(6, 20000));
            Thread.sleep(1000);
            Emulator.press(Emulator.FIRE);
            assertTrue("world map", Emulator.reach(15, 20000));
            Thread.sleep(1500);
        }
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.RIGHT);
        assertEquals(6, intField("selectedIndex"));
        Emulator.press(Emulator.FIRE);
        assertTrue("arcade", Emulator.reach(30, 10000));
        Thread.sleep(1500);
    }

    /**
     * From the result screen, once its score has counted up (back waits for that): back opens the
     * arcade menu, and back again the world map.
     */
    static void backToTheWorldMap() throws Exception {
        Emulator.waitFor(10000, () -> intField("resultStep") >= intField("stepCounted"));
        Thread.sleep(500);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("arcade menu", Emulator.reach(30, 20000));
        Thread.sleep(1500);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("world map", Emulator.reach(15, 10000));
    }

    @Test
    public void endlessAddsRowsUntilTheyReachTheLauncher() throws Exception {
        toArcade();
        Emulator.press(Emulator.FIRE);
        waitForPlay();
        assertEquals(2, intField("gameMode"));
        assertEquals("start rows", 3, intField("rowsAdded"));
        // A booster of kind 4 (auto-fire) sends helpers while its time runs, and is off after it.
        assertTrue("on the board", Emulator.waitFor(10000, () -> intField("screenId") == 9));
        ((short[]) Emulator.field("GameScreen", "unlockCounts"))[4] = 1;
        Emulator.setField("GameScreen", "bestTileA", Short.valueOf((short) 4));
        assertTrue("a helper comes", Emulator.waitFor(3000, () -> ((int[]) Emulator.field("GameScreen", "hitboxLeft"))[0] != 0));
        Emulator.setField("GameScreen", "bonusTime", Integer.valueOf(intField("aiMode") != -1 ? 4999 : 19999));
        assertTrue("time up", Emulator.waitFor(3000, () -> intField("bonusTime") == 200000));
        assertEquals("booster off", Boolean.FALSE, Emulator.field("GameScreen", "disabled"));
        for (int i = 0; i < 200 && intField("screenId") <= 9; i++) {
            Emulator.press(i % 8 < 4 ? Emulator.LEFT : Emulator.RIGHT);
            Emulator.press(Emulator.FIRE);
        }
        assertTrue("rows added", intField("rowsAdded") > 3);
        assertTrue("result", Emulator.waitFor(20000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return intField("screenId") == 28;
            }
        }));
        backToTheWorldMap();
    }
}
