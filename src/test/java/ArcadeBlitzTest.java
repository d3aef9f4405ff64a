/*
 * Enters blitz from the arcade menu (DOWN then FIRE picks its second entry), checks mode 11 and
 * its 60000 ms limit, waits for result screen 28, then checks that the game clock elapsedMs2
 * passed a minute at close to real-time speed before returning to the world map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Blitz, the arcade's second entry: its one-minute clock ends the round, then back as in endless. */
public class ArcadeBlitzTest {
    @Test
    public void blitzEndsWhenItsMinuteIsUp() throws Exception {
        ArcadeTest.toArcade();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        ArcadeTest.waitForPlay();
        assertEquals(11, ArcadeTest.intField("gameMode"));
        assertEquals("time limit", 60000, ((int[]) Emulator.field("GameScreen", "thresholds"))[3]);
        long start = System.currentTimeMillis();
        int clockAtStart = ArcadeTest.intField("elapsedMs2");
        assertTrue("result", Emulator.waitFor(120000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ArcadeTest.intField("screenId") == 28;
            }
        }));
        assertTrue("a minute played: " + ArcadeTest.intField("elapsedMs2") + " screen " + ArcadeTest.intField("screenId"), ArcadeTest.intField("elapsedMs2") >= 60000);
        // Example: 500 to 61000 on the clock over 62000 real ms gives about 0.98, inside 0.8 to
        // 1.1.
        double ratio = (ArcadeTest.intField("elapsedMs2") - clockAtStart) / (double) (System.currentTimeMillis() - start);
        assertTrue("the clock follows real time: " + ratio, ratio > 0.8 && ratio < 1.1);
        ArcadeTest.backToTheWorldMap();
    }
}
