import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu of a real level (the right soft key during play), entry by entry: resume,
 * restart, options, quit to the level page, quit to the arcade menu in an arcade mode, main menu,
 * and quit the game. The tests run in name order, each going on from where the previous one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    private static int cursor() throws Exception {
        return Emulator.intField("GameScreen", "pauseCursor");
    }

    private static int screen() throws Exception {
        return Emulator.intField("GameScreen", "screenId");
    }

    /** From the loading screen (its prompt waits for a key) to play. */
    private static void toPlay() throws Exception {
        for (int i = 0; i < 20 && !(Emulator.state() == 13 && screen() == 9); i++) {
            if (!Emulator.reach(13, 2000)) {
                Emulator.press(Emulator.KEY5);
            }
        }
        assertTrue("play", Emulator.waitFor(10000, () -> Emulator.state() == 13 && screen() == 9));
        Thread.sleep(1000);
    }

    /** The right soft key opens the pause menu; the cursor is moved to the entry. */
    private static void pauseAt(int entry) throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("pause menu", Emulator.reach(7, 10000));
        Thread.sleep(500);
        assertEquals(0, cursor());
        for (int i = 0; i < entry; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(entry, cursor());
    }

    /** Chooses the entry under the cursor and says yes to its confirmation. */
    private static void chooseAndConfirm(int message) throws Exception {
        Emulator.press(Emulator.FIRE);
        assertTrue("asks", Emulator.waitFor(3000, () -> Boolean.TRUE.equals(Emulator.field("GameScreen", "busy2"))));
        assertEquals(Emulator.call("BaseCanvas", "getSlotString", new Class<?>[] {int.class}, message),
                Emulator.field("GameScreen", "popupMessage"));
        Thread.sleep(500);
        Emulator.press(Emulator.SOFT_LEFT);
    }

    @Test
    public void a_resumeAndTheCursorWrapsOverSixEntries() throws Exception {
        Emulator.toMainMenu();
        Thread.sleep(1000);
        Emulator.press(Emulator.FIRE);
        toPlay();
        assertTrue("the stage music's player", Emulator.waitFor(3000,
                () -> java.lang.reflect.Array.get(Emulator.field("SoundEngine", "players"), 0) != null));
        pauseAt(0);
        Emulator.press(Emulator.UP);
        assertEquals("no support link without URL-SUPPORT", 5, cursor());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue("resumed", Emulator.waitFor(10000, () -> Emulator.state() == 13 && screen() == 9));
    }

    @Test
    public void b_restartAsksAndReloadsTheLevel() throws Exception {
        Thread.sleep(500);
        // the fire key that resumed may have shot once already; one shot cannot clear this board
        int shots = Emulator.intField("GameScreen", "shotCount");
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertTrue("a shot", Emulator.waitFor(3000, () -> Emulator.intField("GameScreen", "shotCount") > shots));
        // as a swap and then this shot leave them: a swap now would send a carrier
        Emulator.setField("GameScreen", "swapCooldown", 1);
        Emulator.setField("GameScreen", "justFired", true);
        pauseAt(1); // while the ball flies: a second pop could clear the board
        chooseAndConfirm(653);
        toPlay();
        assertEquals("no shot yet", 0, Emulator.intField("GameScreen", "shotCount"));
        assertEquals("the board again", 8, Emulator.intField("Sprite2", "count"));
        int carriers = Emulator.intField("GameScreen", "swapCount");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("the first swap of the restarted level sends none", carriers, Emulator.intField("GameScreen", "swapCount"));
    }

    @Test
    public void c_optionsAndBack() throws Exception {
        pauseAt(2);
        Emulator.press(Emulator.FIRE);
        assertTrue("options", Emulator.reach(10, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.FIRE);
        assertTrue("help, the first entry shown", Emulator.reach(21, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the options", Emulator.reach(10, 10000));
        Thread.sleep(1000);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back to the pause menu", Emulator.reach(7, 10000));
        Thread.sleep(500);
        assertEquals(2, cursor());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        toPlay();
    }

    @Test
    public void d_quitToTheLevelPage() throws Exception {
        pauseAt(3);
        chooseAndConfirm(651);
        assertTrue("level page", Emulator.reach(8, 20000));
        Thread.sleep(1000);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        toPlay();
    }

    @Test
    public void e_mainMenu() throws Exception {
        pauseAt(4);
        chooseAndConfirm(101);
        assertTrue("main menu", Emulator.reach(6, 20000));
        Thread.sleep(1000);
        Emulator.press(Emulator.FIRE);
        assertTrue("world map", Emulator.reach(15, 20000));
        Thread.sleep(1500);
    }

    @Test
    public void f_quitToTheArcadeMenuInAnArcadeMode() throws Exception {
        ArcadeTest.toArcade();
        Emulator.press(Emulator.FIRE);
        toPlay();
        assertEquals(2, Emulator.intField("GameScreen", "gameMode"));
        pauseAt(3);
        chooseAndConfirm(652);
        assertTrue("arcade menu", Emulator.reach(30, 20000));
        Thread.sleep(1500);
        Emulator.press(Emulator.FIRE);
        toPlay();
    }

    @Test
    public void g_quitTheGameAsksSavesAndEnds() throws Exception {
        pauseAt(5);
        chooseAndConfirm(37);
        assertTrue(Emulator.waitFor(5000, () -> Emulator.intField("BaseCanvas", "runState") == -1));
    }
}
