import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Buy coins (state 33) from the shop's tab: the store lists its packs, a requested pack is refused
 * (the stand-in never grants anything), no coins are added and back returns to the shop. Switched
 * to paid by the test, the same screen asks for a code and a verified code adds the pack's coins.
 */
public class BuyCoinsTest {
    private static short[][] screen() throws Exception {
        return ((short[][][]) Emulator.field("GameScreen", "tileGrid"))[20];
    }

    @Test
    public void aRequestedPackIsRefusedAndGrantsNoCoins() throws Exception {
        ShopTest.toShop();
        int coins = ShopTest.coins();
        Emulator.press(Emulator.UP); // the buy-coins tab
        Emulator.press(Emulator.FIRE);
        assertTrue("buy coins", Emulator.reach(33, 10000));
        assertTrue("packs", Emulator.waitFor(5000, () -> Emulator.intField("GameScreen", "coinCount2") == 4));
        assertEquals("the first pack", 451, screen()[16][16]);
        assertEquals("its price", "4 Coin", ((String[]) Emulator.field("GameScreen", "coinLabels"))[15]);
        Thread.sleep(1500);

        Emulator.press(Emulator.FIRE); // requests the pack
        assertTrue("refused", Emulator.waitFor(5000, () -> screen()[61][11] == 1));
        assertEquals("error text 631 + not available", 1, Emulator.intField("GameScreen", "adDuration"));
        assertEquals(coins, ShopTest.coins());
        Emulator.press(Emulator.SOFT_LEFT); // closes the error
        assertTrue("closed", Emulator.waitFor(5000, () -> screen()[61][11] == 0));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("back in the shop", Emulator.reach(32, 10000));
        assertEquals(coins, ShopTest.coins());

        // Test code alone may switch the store to paid: a request then asks for its code, and a
        // verified code adds the pack's coins and saves.
        Emulator.setField("Services", "paid", true);
        Thread.sleep(1000);
        Emulator.press(Emulator.FIRE); // the buy-coins tab is still selected
        assertTrue("buy coins", Emulator.reach(33, 10000));
        Thread.sleep(1500);
        Emulator.press(Emulator.FIRE);
        assertTrue("code request", Emulator.waitFor(5000, () -> screen()[48][11] == 1));
        Emulator.press(Emulator.DOWN); // the second choice: type the code
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(2, Emulator.intField("GameScreen", "phase2"));
        ShopTest.type("13579");
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("coins added", Emulator.waitFor(5000, () -> ShopTest.coins() == coins + 1000));
        assertEquals(coins + 1000, ShopTest.savedInt(ShopTest.record(), 1272));
    }
}
