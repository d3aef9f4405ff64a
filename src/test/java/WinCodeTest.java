import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The debug code *172#0 typed during play wins the level: the result screen follows. */
public class WinCodeTest {
    @Test
    public void theWinCodeEndsTheLevelOnTheResultScreen() throws Exception {
        Emulator.toMainMenu();
        Emulator.press(Emulator.FIRE);
        ArcadeTest.waitForPlay();
        Thread.sleep(2000);
        for (int key : new int[] {'*', '1', '7', '2', '#', '0'}) {
            Emulator.press(key);
        }
        assertTrue(Emulator.waitFor(5000, () -> Emulator.intField("GameScreen", "screenId") == 28));
    }
}
