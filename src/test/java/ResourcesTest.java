import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The engine's loaders read the shipped resource files by their rules. */
public class ResourcesTest {
    /** The tests open resources while the game idles on the main menu. */
    private static void toMainMenu() throws Exception {
        Emulator.start();
        if (Emulator.state() != 6) {
            Emulator.toMainMenu();
        }
    }

    @Test
    public void packEntriesLoseTheirHeaderByteAndTextFillsTheVersion() throws Exception {
        toMainMenu();
        Class<?>[] s = {String.class};
        Emulator.call("BaseCanvas", "selectResource", s, "/34");
        byte[] sound = (byte[]) Emulator.call("BaseCanvas", "readBytes", new Class<?>[] {int.class}, 3);
        assertEquals(0, Emulator.intField("BaseCanvas", "lastByte"));
        assertEquals("MThd", new String(sound, 0, 4));
        Emulator.call("BaseCanvas", "closeResource", new Class<?>[0]);

        String template = (String) Emulator.call("BaseCanvas", "getSlotString", new Class<?>[] {int.class}, 184);
        String about = (String) Emulator.call("BaseCanvas", "format", new Class<?>[] {String.class, String.class}, template, "1.0.0");
        assertTrue(about, about.endsWith("1.0.0") && !about.contains("%"));
    }

    private static int at(int layout, int record, int slot) throws Exception {
        Class<?>[] p = {int.class, int.class, int.class};
        return ((Number) Emulator.call("GameScreen", "getSpriteCoord", p, layout, record, slot)).intValue();
    }

    /**
     * The screens' layouts carry the records their code draws and moves between: the arcade
     * menu's entries (24 #4 / #6) and the result screen's options (16 #18 / #19, next right of
     * retry) are buttons with a label and a lit look, the options screen (23) is redrawn over a
     * backdrop, and the world map's entries (10) lie as its keys move: 1 below 0, 2 right of 0,
     * 3 below 2, 5 above 0 and 6 above 2 (entries 0-3 = #4-7, 5 = #13, 6 = #15).
     */
    @Test
    public void screenLayoutsHaveTheRecordsTheirCodeReads() throws Exception {
        toMainMenu();
        Emulator.call("BaseCanvas", "selectResource", new Class<?>[] {String.class}, "/13");
        for (int layout : new int[] {10, 16, 23, 24}) {
            Emulator.call("GameScreen", "loadTiles", new Class<?>[] {int.class, boolean.class}, layout, false);
        }
        Emulator.call("BaseCanvas", "closeResource", new Class<?>[0]);
        for (int[] b : new int[][] {{24, 4}, {24, 6}, {16, 18}, {16, 19}}) {
            assertEquals(312, at(b[0], b[1], 0));
            assertTrue("lit look", at(b[0], b[1], 7) >= 0);
            Object label = Emulator.call("GameScreen", "findTileIndex", new Class<?>[] {int.class, int.class},
                    b[0], at(b[0], b[1], 14));
            assertEquals("label", 302, at(b[0], (Integer) label, 0));
        }
        assertTrue(at(16, 19, 2) > at(16, 18, 2));
        assertEquals(305, at(23, 0, 0));
        assertTrue(at(23, 0, 5) >= 128 && at(23, 0, 6) >= 160);
        int[][] below = {{4, 5}, {6, 7}, {13, 4}, {15, 6}};
        for (int[] pair : below) {
            assertTrue(pair[1] + " below " + pair[0], at(10, pair[1], 3) > at(10, pair[0], 3));
        }
        assertTrue("2 right of 0", at(10, 6, 2) > at(10, 4, 2) && at(10, 6, 3) == at(10, 4, 3));
        assertTrue("3 right of 1", at(10, 7, 2) > at(10, 5, 2));
    }
}
