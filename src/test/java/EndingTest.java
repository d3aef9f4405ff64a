import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The last level of world 4 (opened with the debug code 123412 on the main menu) won with the
 * debug code *172#0: the result screen leads to the ending pages, then the credits, then the main
 * menu.
 */
public class EndingTest {
    private static int intField(String name) throws Exception {
        return Emulator.intField("GameScreen", name);
    }

    @Test
    public void theLastLevelOfWorldFourEndsInTheEndingAndCredits() throws Exception {
        WorldMapTest.toWorldMapAsNewProfile();
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("main menu", Emulator.reach(6, 10000));
        Thread.sleep(1000);
        CheatCodeTest.type("123412");
        Emulator.press(Emulator.FIRE);
        Thread.sleep(500);
        // the code's digits moved the grid cursor: back to Play, top left
        for (int i = 0; i < 4 && intField("selectedIndex") != 0; i++) {
            Emulator.press(i % 2 == 0 ? Emulator.UP : Emulator.LEFT);
            Thread.sleep(300);
        }
        assertEquals(0, intField("selectedIndex"));
        Emulator.press(Emulator.FIRE);
        assertTrue("world map", Emulator.reach(15, 10000));
        Thread.sleep(1000);
        // world 4 is the map's bottom right entry
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertEquals(3, intField("selectedIndex"));
        Emulator.press(Emulator.FIRE);
        assertTrue("level page", Emulator.reach(8, 10000));
        Thread.sleep(1000);
        assertEquals("world 4", 4, intField("currentRow"));
        Emulator.press(Emulator.FIRE);
        // slots 0, 2, 4, the page arrow (fire turns the page), 6, 8, then 9 beside it
        for (int key : new int[] {Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE}) {
            Emulator.press(key);
        }
        Thread.sleep(1000); // the page turns
        for (int key : new int[] {Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT}) {
            Emulator.press(key);
        }
        Thread.sleep(1000);
        assertEquals("the last level", 9, intField("highScoreSlot"));
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 20 && !(Emulator.state() == 13 && intField("screenId") == 9); i++) {
            if (!Emulator.reach(13, 2000)) {
                Emulator.press(Emulator.KEY5);
            }
        }
        assertTrue("play", Emulator.waitFor(10000, () -> Emulator.state() == 13 && intField("screenId") == 9));
        assertEquals(4, intField("mode"));
        assertEquals(9, intField("levelIndex"));
        Thread.sleep(1500);
        CheatCodeTest.type("*172#0");
        assertTrue("result", Emulator.waitFor(10000, () -> intField("screenId") == 28));
        Thread.sleep(1000);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(500);
        Emulator.press(Emulator.FIRE);
        assertTrue("ending pages", Emulator.waitFor(10000, () -> intField("screenId") == 29));
        assertTrue(Emulator.waitFor(10000, () -> intField("outroStep") == 2));
        int pages = ((int[][]) Emulator.field("GameScreen", "endingPages"))[4].length;
        for (int page = 0; page < pages; page++) {
            assertEquals(page, intField("endingPageIndex"));
            Emulator.press(Emulator.FIRE);
        }
        assertTrue("credits", Emulator.reach(14, 20000));
        Thread.sleep(1500);
        Emulator.press(Emulator.FIRE);
        assertTrue("main menu", Emulator.reach(6, 20000));
    }
}
