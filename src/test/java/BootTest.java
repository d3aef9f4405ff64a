import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void startsTheGameLoop() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(10000, () -> Emulator.intField("BaseCanvas", "frameCount") > 5));
        System.out.println("gameState=" + Emulator.intField("GameScreen", "gameState"));
    }
}
