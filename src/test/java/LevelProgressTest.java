import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Finishing a level (the result screen's onLevelComplete, as gameplay runs it on a win) opens the
 * next one, keeps the best stars and score over a weaker replay, and the level page then lets the
 * cursor onto the new level; the bonus slot 9 opens once the world's stars reach the threshold.
 */
public class LevelProgressTest {
    /** The state a won level leaves for onLevelComplete: world, level, score, star targets. */
    static void win(int level, int score) throws Exception {
        Emulator.setField("GameScreen", "mode", 0);
        Emulator.setField("GameScreen", "levelIndex", level);
        Emulator.setField("GameScreen", "baseScore", score);
        Emulator.setField("GameScreen", "backlightOn", true);
        int[] targets = (int[]) Emulator.field("GameScreen", "thresholds");
        targets[13] = 1000;
        targets[14] = 2000;
        targets[15] = 3000;
        Emulator.call("GameScreen", "onLevelComplete", new Class<?>[0]);
    }

    private static boolean open(int slot) throws Exception {
        return ((boolean[][]) Emulator.field("GameScreen", "blockedMap"))[0][slot];
    }

    @Test
    public void aWonLevelOpensTheNextAndKeepsItsBest() throws Exception {
        WorldMapTest.toWorldMapAsNewProfile();
        Emulator.press(Emulator.FIRE);
        win(0, 3500);
        win(0, 1500);
        assertTrue(open(1));
        assertEquals("stars", 3, ((int[][]) Emulator.field("GameScreen", "cellValues"))[0][0]);
        assertEquals("best score", 3500, ((int[][]) Emulator.field("GameScreen", "bestCounts"))[0][0]);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.reach(8, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.FIRE);
        assertEquals("star total", 3, Emulator.intField("GameScreen", "lastTimeMs"));
        Emulator.press(Emulator.RIGHT);
        assertEquals("the cursor reaches the opened level", 1, Emulator.intField("GameScreen", "highScoreSlot"));

        // Levels 1-8 at two stars: 3 + 16 = 19 stars, under the 20 that world 0's bonus needs.
        for (int level = 1; level <= 8; level++) {
            win(level, 2500);
        }
        assertFalse(open(9));
        win(1, 3000);
        assertTrue("20 stars open the bonus level", open(9));
    }
}
