import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Buy coins (state 33) against the billing stand-in: unpaid, a purchase request ends in the
 * not-available error and grants nothing; paid (set here alone), the request asks for its code,
 * which verifies, and the pack's coins are added and saved.
 */
public class BuyCoinsTest {
    private static int coins() throws Exception {
        return Emulator.intField("GameScreen", "bonusType");
    }

    @Test
    public void unpaidFailsAsNotAvailablePaidCodeAddsThePackAndSaves() throws Exception {
        Emulator.toMainMenu();
        Thread.sleep(1000);
        // The generated catalogue (table 65) has no coin-pack rows: one pack of 100 coins, id 451.
        short[] pack = ((short[][][]) Emulator.field("GameScreen", "tileGrid"))[65][16];
        pack[5] = 100;
        pack[6] = 451;
        pack[9] = 0;
        // The gate as a JAD with IAP-EnableIAP 1 and an enabled service would set it; then the
        // buy-coins tab's change of screen, through loading profile 8.
        Emulator.setField("GameScreen", "iapAvailable", true);
        Emulator.setField("GameScreen", "cursorRow", 8);
        Emulator.setField("GameScreen", "cursorCol", 33);
        Emulator.setField("GameScreen", "direction2", -1);
        Emulator.setField("GameScreen", "transitionType", 1);
        assertTrue("buy-coins screen", Emulator.reach(33, 20000));
        assertTrue("the pack is listed", Emulator.waitFor(3000, () -> Emulator.intField("GameScreen", "coinCount2") == 1));

        Emulator.press(Emulator.FIRE);
        assertTrue("not available", Emulator.waitFor(3000, () -> Emulator.intField("GameScreen", "adCooldown") == 3));
        assertEquals(1, Emulator.intField("GameScreen", "adDuration"));
        assertEquals(0, coins());
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("back to the list", Emulator.waitFor(3000, () -> Emulator.intField("GameScreen", "adCooldown") == 6));

        Emulator.setField("Services", "paid", true);
        Emulator.press(Emulator.FIRE);
        assertTrue("code dialog", Emulator.waitFor(3000, () -> Emulator.intField("GameScreen", "adCooldown") == 2));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(2, Emulator.intField("GameScreen", "phase2"));
        Emulator.press('1');
        Emulator.press('2');
        Emulator.press('*');
        assertEquals("1", Emulator.field("GameScreen", "adUrl"));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(100, coins());
        byte[] saved = (byte[]) Emulator.call("BaseCanvas", "readRecord", new Class<?>[] {String.class, byte[].class},
                "bubble_bash_3v46", null);
        assertEquals(100, (saved[1272] & 0xFF) | (saved[1273] & 0xFF) << 8);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("on to the coin shop", Emulator.reach(32, 20000));
    }
}
