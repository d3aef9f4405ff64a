import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 1 of a new game (New game, intro, team pick, world 1, level 1) is the tutorial level of
 * the level data: its step text shows with firing locked, the step's goal (turn left) opens the
 * closing text, and after that one play goes on as usual.
 */
public class HintTest {
    private static boolean dialog(String text) throws Exception {
        return Emulator.waitFor(8000, () -> Boolean.TRUE.equals(Emulator.field("GameScreen", "busy2"))
                && text.equals(Emulator.field("GameScreen", "popupMessage")));
    }

    private static boolean closed() throws Exception {
        return Emulator.waitFor(5000, () -> !Boolean.TRUE.equals(Emulator.field("GameScreen", "busy2")));
    }

    @Test
    public void levelOneOfANewGameShowsItsTutorialStepsThenPlays() throws Exception {
        WorldMapTest.toWorldMapAsNewProfile();
        Emulator.press(Emulator.FIRE);   // the map's first-visit overlay
        Emulator.press(Emulator.FIRE);   // world 1
        assertTrue(Emulator.reach(8, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.FIRE);   // the level page's first-visit overlay
        Emulator.press(Emulator.FIRE);   // level 1
        assertTrue(Emulator.reach(4, 10000));
        for (int i = 0; i < 10 && !Emulator.reach(13, 2000); i++) {
            Emulator.press(Emulator.KEY5);
        }
        assertTrue("step text", dialog("#193"));
        assertEquals("tutorial level", 2, Emulator.intField("GameScreen", "playerCount"));
        assertEquals(9, Emulator.intField("GameScreen", "screenId"));
        Emulator.press(Emulator.FIRE);
        assertTrue(closed());
        assertEquals("firing waits for the step", Boolean.TRUE, Emulator.field("GameScreen", "fireLocked"));
        Emulator.press(Emulator.LEFT);
        assertTrue("closing text", dialog("#194"));
        Emulator.press(Emulator.FIRE);
        assertTrue(closed());
        assertTrue("tutorial over", Emulator.waitFor(3000, () -> Emulator.intField("GameScreen", "playerCount") == 1
                && !Boolean.TRUE.equals(Emulator.field("GameScreen", "fireLocked"))));
        int shots = Emulator.intField("GameScreen", "shotCount");
        Emulator.press(Emulator.FIRE);
        assertTrue("play goes on", Emulator.waitFor(3000, () -> Emulator.intField("GameScreen", "shotCount") > shots));
    }
}
