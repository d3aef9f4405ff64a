/*
 * Wins level 0 of a new profile with 3500 points, then writes coins, a booster count, two unlock
 * flags and an achievement flag straight into GameScreen fields. Fire then returns to the level
 * page so the save includes them. The asserts that follow need resetGame to clear the profile
 * first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Progress saved by the game (the level page saves on entry) comes back from the record store
 * after the in-memory profile is wiped the way a fresh start without a record is (resetGame) and
 * loaded the way a start is (loadSettings).
 */
public class SaveRestoreTest {
    private static Object get(String name) throws Exception {
        return Emulator.field("GameScreen", name);
    }

    @Test
    public void progressCoinsBoostersUnlocksAndAchievementsSurviveARestart() throws Exception {
        WorldMapTest.toWorldMapAsNewProfile();
        Emulator.press(Emulator.FIRE);
        LevelProgressTest.win(0, 3500);
        // Coins are kept in the field named bonusType.
        Emulator.setField("GameScreen", "bonusType", 1234);
        ((short[]) get("unlockCounts"))[4] = 7;
        ((boolean[]) get("cellOpen"))[2] = true;
        ((boolean[]) get("flagsM"))[3] = true;
        ((boolean[]) get("achieved"))[5] = true;
        Emulator.press(Emulator.FIRE);
        // reach waits up to 10000 ms for state 8, the level page.
        assertTrue(Emulator.reach(8, 10000));
        Thread.sleep(1000);

        Emulator.call("GameScreen", "resetGame", new Class<?>[0]);
        // These two checks show the reset really cleared the profile, so the checks below can only
        // pass through loadSettings.
        assertEquals(0, Emulator.intField("GameScreen", "bonusType"));
        assertFalse(((boolean[][]) get("blockedMap"))[0][1]);
        Emulator.call("GameScreen", "loadSettings", new Class<?>[0]);
        assertTrue("next level open", ((boolean[][]) get("blockedMap"))[0][1]);
        assertTrue("level played", ((boolean[][]) get("visitedCells"))[0][0]);
        assertEquals("stars", 3, ((int[][]) get("cellValues"))[0][0]);
        assertEquals("best score", 3500, ((int[][]) get("bestCounts"))[0][0]);
        assertEquals("coins", 1234, Emulator.intField("GameScreen", "bonusType"));
        assertEquals("boosters", 7, ((short[]) get("unlockCounts"))[4]);
        assertTrue("partner unlock", ((boolean[]) get("cellOpen"))[2]);
        assertTrue("character unlock", ((boolean[]) get("flagsM"))[3]);
        assertTrue("achievement", ((boolean[]) get("achieved"))[5]);
        // Fire at the world map set mainInitDone, while flagO stayed false.
        assertFalse("not a fresh profile", (Boolean) get("canPlay"));
        assertTrue("first-visit flags as saved", (Boolean) get("mainInitDone") && !(Boolean) get("flagO"));
    }
}
