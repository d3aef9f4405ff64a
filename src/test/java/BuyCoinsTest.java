import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Buy coins (state 33) stays behind its gate: the shipped JAD has IAP-EnableIAP off and the
 * billing stand-in reports its option off, so the profile the game loads keeps the entry closed.
 */
public class BuyCoinsTest {
    @Test
    public void theShippedSettingsKeepTheBuyCoinsEntryClosed() throws Exception {
        Emulator.toMainMenu();
        assertFalse((Boolean) Emulator.field("GameScreen", "iapAvailable"));
    }
}
