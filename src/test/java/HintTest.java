import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 1 of a new game (New game, intro, team pick, world 1, level 1) is the tutorial level of
 * the level data: its step text shows with firing locked, the step's goal (turn left) opens the
 * closing text, and after that one play goes on as usual. Before the new game the run plays level
 * 1 from a fresh profile's quick start (no tutorial there) and wins it with a shot.
 */
public class HintTest {
    private static boolean dialog(String text) throws Exception {
        return Emulator.waitFor(8000, () -> Boolean.TRUE.equals(Emulator.field("GameScreen", "busy2"))
                && text.equals(Emulator.field("GameScreen", "popupMessage")));
    }

    private static boolean closed() throws Exception {
        return Emulator.waitFor(5000, () -> !Boolean.TRUE.equals(Emulator.field("GameScreen", "busy2")));
    }

    private static int screen() throws Exception {
        return Emulator.intField("GameScreen", "screenId");
    }

    @Test
    public void levelOneOfANewGameShowsItsTutorialStepsThenPlaysAfterAShotOnAnEarlierLevel() throws Exception {
        Emulator.toMainMenu();
        Thread.sleep(1000);
        Emulator.press(Emulator.KEY5);   // Play on a fresh profile: the quick start of level 1
        assertTrue("level loaded", Emulator.waitFor(15000,
                () -> Emulator.state() == 4 && Emulator.intField("GameScreen", "cursorRow") == 3
                        && Boolean.TRUE.equals(Emulator.field("GameScreen", "enabled"))));
        Thread.sleep(500);
        Emulator.press(Emulator.FIRE);
        assertTrue("play", Emulator.waitFor(10000, () -> Emulator.state() == 13 && screen() == 9));
        Emulator.press(Emulator.FIRE);   // straight up: one shot wins level 1
        assertTrue("result screen", Emulator.waitFor(10000, () -> screen() == 28));
        assertTrue("the shot was released", Emulator.intField("GameScreen", "freezeCounter") > 0);
        assertTrue("counted", Emulator.waitFor(10000, () -> Emulator.intField("GameScreen", "resultStep")
                >= Emulator.intField("GameScreen", "stepCounted")));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("level page", Emulator.reach(8, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("world map", Emulator.reach(15, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("main menu", Emulator.reach(6, 10000));
        Thread.sleep(1000);

        WorldMapTest.newGameToWorldMap();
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
