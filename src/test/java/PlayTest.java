import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the shipped placeholder levels from the main menu of a fresh profile: level 1 is won with
 * one straight shot, level 2 is lost and retried. The tests run in name order, each going on from
 * where the previous one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static int screen() throws Exception {
        return Emulator.intField("GameScreen", "screenId");
    }

    private static int bubbles() throws Exception {
        return Emulator.intField("Sprite2", "count");
    }

    private static int aim() throws Exception {
        return Emulator.intField("GameScreen", "aimAngle");
    }

    /** Holds a device key down for the given time, as a player keeps an arrow pressed. */
    private static void hold(int keyCode, long millis) throws Exception {
        Object canvas = Emulator.field("BaseCanvas", "instance");
        Method down = Emulator.type("GameScreen").getDeclaredMethod("keyPressed", int.class);
        Method up = Emulator.type("GameScreen").getDeclaredMethod("keyReleased", int.class);
        down.setAccessible(true);
        up.setAccessible(true);
        down.invoke(canvas, keyCode);
        Thread.sleep(millis);
        up.invoke(canvas, keyCode);
        Thread.sleep(150);
    }

    /** From the loading screen of a level: a key starts it, and play begins after the intro. */
    private static void startLoadedLevel(int bubbleCount) throws Exception {
        assertTrue("level loaded", Emulator.waitFor(15000,
                () -> Emulator.state() == 4 && Emulator.intField("GameScreen", "cursorRow") == 3
                        && Boolean.TRUE.equals(Emulator.field("GameScreen", "enabled"))));
        Thread.sleep(500);
        Emulator.press(Emulator.FIRE);
        assertTrue("level intro", Emulator.reach(13, 10000));
        assertTrue("play", Emulator.waitFor(10000, () -> screen() == 9));
        assertEquals(bubbleCount, bubbles());
    }

    @Test
    public void a_freshProfileStartsLevelOneFromThePlayEntry() throws Exception {
        Emulator.toMainMenu();
        Thread.sleep(1000);
        Emulator.press(Emulator.KEY5);
        startLoadedLevel(8);
        assertEquals(0, Emulator.intField("GameScreen", "levelIndex"));
    }

    @Test
    public void b_arrowsAimWithinTheClampAndTheGuideShows() throws Exception {
        int max = Emulator.intField("GameScreen", "maxAimAngle");
        hold(Emulator.LEFT, 300);
        int early = aim();
        assertTrue("aims left", early > 0);
        assertTrue("guide points lit", ((boolean[]) Emulator.field("GameScreen", "iconLit"))[0]);
        hold(Emulator.LEFT, 2500);
        assertEquals("clamped", max, aim());
        hold(Emulator.RIGHT, 4000);
        assertEquals("clamped the other way", -max, aim());
        // back to straight up for the winning shot
        Emulator.setField("GameScreen", "aimAngle", Integer.valueOf(0));
    }

    /** The rows a launcher ball covers: its sprite's y plus the frame rect of its look (sprite 28). */
    private static int[] rows(String sprite, String ball) throws Exception {
        Object s = Emulator.field("GameScreen", sprite);
        Field y = s.getClass().getDeclaredField("y");
        y.setAccessible(true);
        Object sheet = ((Object[]) Emulator.field("GameScreen", "sprites"))[28];
        Method rect = sheet.getClass().getDeclaredMethod("getFrameRect", int.class, int.class, int[].class, int.class);
        rect.setAccessible(true);
        int[] r = new int[4];
        rect.invoke(sheet, Emulator.intField("GameScreen", ball), 0, r, 0);
        return new int[] {y.getInt(s) + r[1], y.getInt(s) + r[1] + r[3]};
    }

    @Test
    public void c_leftSoftKeySwapsCurrentAndNextBall() throws Exception {
        for (String ball : new String[] {"currentBall", "nextBall"}) {
            int[] rows = rows(ball + "Sprite", ball);
            assertTrue(ball + " on the screen", rows[0] >= 0 && rows[1] <= 160);
        }
        int current = Emulator.intField("GameScreen", "currentBall");
        int next = Emulator.intField("GameScreen", "nextBall");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(next, Emulator.intField("GameScreen", "currentBall"));
        assertEquals(current, Emulator.intField("GameScreen", "nextBall"));
        Thread.sleep(500);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(current, Emulator.intField("GameScreen", "currentBall"));
        Thread.sleep(500);
    }

    @Test
    public void d_aMatchPopsDropsTheRestScoresAndWinsToTheResultScreen() throws Exception {
        // Level 1: the current ball, shot straight up, joins four of its colour; the other four
        // hang from them and drop.
        Emulator.press(Emulator.FIRE);
        assertTrue("result screen", Emulator.waitFor(10000, () -> screen() == 28));
        assertEquals(0, bubbles());
        assertTrue("score", Emulator.intField("GameScreen", "baseScore") > 0);
        assertEquals(Boolean.TRUE, Emulator.field("GameScreen", "backlightOn"));
    }

    @Test
    public void e_resultCountsUpThenTheDefaultChoiceLoadsTheNextLevel() throws Exception {
        Emulator.press(Emulator.FIRE);
        assertEquals(Emulator.intField("GameScreen", "baseScore") + Emulator.intField("GameScreen", "bonusScore"),
                Emulator.intField("GameScreen", "shownScore"));
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        startLoadedLevel(28);
        assertEquals(1, Emulator.intField("GameScreen", "levelIndex"));
        assertEquals("level 1's drops, its second tally, are not counted on", 0, Emulator.intField("GameScreen", "bestScore3"));
    }

    @Test
    public void ea_aNudgedGroupSettlesOnItsSpring() throws Exception {
        // A short chain nudges the group 6 px sideways; its spring brings it to rest at the new
        // place instead of swinging at the speed cap.
        Emulator.call("GameScreen", "moveLane", new Class<?>[] {int.class, int.class, int.class, int.class, int.class},
                0, 6 << 16, 0, 0, 0);
        Thread.sleep(2500);
        Object group = ((Object[]) Emulator.field("GameScreen", "entities"))[0];
        int[] at = new int[3];
        String[] names = {"velX", "x", "prevX"};
        for (int i = 0; i < 3; i++) {
            Field f = group.getClass().getDeclaredField(names[i]);
            f.setAccessible(true);
            at[i] = f.getInt(group);
        }
        assertTrue("at rest", Math.abs(at[0]) < 4096);
        assertTrue("at its place", at[1] != 0 && Math.abs(at[1] - at[2]) < 1 << 16);
    }

    @Test
    public void f_levelTwoIsLostToTheRetryPromptAndYesReplaysIt() throws Exception {
        // Each shot waits for the launcher to be ready (a quick burst meets the fire cooldown), so
        // that no fire key lands on the retry prompt.
        for (int shot = 0; shot < 12; shot++) {
            Emulator.waitFor(6000, () -> Emulator.intField("GameScreen", "jGrounded") == 0
                    && Emulator.intField("GameScreen", "fireCooldown") <= 0 || screen() != 9);
            if (screen() != 9) {
                break;
            }
            Emulator.press(Emulator.FIRE);
        }
        assertTrue("retry prompt", Emulator.waitFor(5000,
                () -> screen() == 27 && Boolean.TRUE.equals(Emulator.field("GameScreen", "busy2"))));
        Emulator.press(Emulator.FIRE);
        assertTrue("replayed", Emulator.waitFor(15000, () -> Emulator.state() == 13 && screen() == 9));
        assertEquals(28, bubbles());
        assertEquals(1, Emulator.intField("GameScreen", "levelIndex"));
    }

    @Test
    public void g_theBallLeavesWithTheLauncherAnimationBeforeTheThreeSecondFallback() throws Exception {
        // The launcher's shot animation queues command 25 at its step 1, which releases the ball;
        // without it the ball waits for the 3000 ms fallback.
        // The quick shots of the lost level may have left a fire cooldown running.
        Emulator.waitFor(4000, () -> Emulator.intField("GameScreen", "fireCooldown") <= 0);
        int shots = Emulator.intField("GameScreen", "shotCount");
        Emulator.press(Emulator.FIRE);
        assertTrue("shot and back to aiming", Emulator.waitFor(5000,
                () -> Emulator.intField("GameScreen", "shotCount") > shots && Emulator.intField("GameScreen", "jGrounded") == 0));
        assertTrue(Emulator.intField("GameScreen", "shotInterval") < 3000);
    }

    @Test
    public void h_aBurstOfQuickShotsMeetsTheFireCooldown() throws Exception {
        // A shot under 500 ms after the last one counts as rapid; the release after two rapid
        // shots sets a 3000 ms cooldown, in which fire does nothing.
        for (int shot = 0; shot < 3; shot++) {
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(3000, () -> Emulator.intField("GameScreen", "jGrounded") == 0);
        }
        assertTrue("cooldown", Emulator.intField("GameScreen", "fireCooldown") > 0);
        int shots = Emulator.intField("GameScreen", "shotCount");
        Emulator.press(Emulator.FIRE);
        assertEquals(shots, Emulator.intField("GameScreen", "shotCount"));
    }
}
