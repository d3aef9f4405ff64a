import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The coin shop opens from the world map's left soft key and sells a booster for coins. */
public class ShopTest {
    /** From the start: new game, the story intro and team page, then the world map's left soft key. */
    static void toShop() throws Exception {
        Emulator.toMainMenu();
        Thread.sleep(1000);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 30 && Emulator.state() != 15; i++) {
            Thread.sleep(700);
            Emulator.press(Emulator.KEY5);
        }
        assertTrue("world map", Emulator.reach(15, 5000));
        Thread.sleep(1500);
        Emulator.press(Emulator.SOFT_LEFT); // closes the first-visit overlay
        Thread.sleep(800);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("shop", Emulator.reach(32, 10000));
        Thread.sleep(1500);
        closePopup(); // the first-visit tip
    }

    /** Closes the popup on the screen with 5, and waits for its closing to end. */
    static void closePopup() throws Exception {
        Emulator.press(Emulator.KEY5);
        Emulator.waitFor(3000, () -> !Boolean.TRUE.equals(Emulator.field("GameScreen", "busy2")));
        Thread.sleep(300);
    }

    static void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            Emulator.press(c);
        }
        Thread.sleep(800);
    }

    static int coins() throws Exception {
        return Emulator.intField("GameScreen", "bonusType");
    }

    static short[] owned() throws Exception {
        return (short[]) Emulator.field("GameScreen", "unlockCounts");
    }

    static byte[] record() throws Exception {
        // The game keeps its save in the suite's one record store.
        String store = javax.microedition.rms.RecordStore.listRecordStores()[0];
        return (byte[]) Emulator.call("BaseCanvas", "readRecord", new Class<?>[] {String.class, byte[].class},
                store, null);
    }

    static int savedInt(byte[] r, int pos) throws Exception {
        return (Integer) Emulator.call("BaseCanvas", "readInt", new Class<?>[] {byte[].class, int.class}, r, pos);
    }

    @Test
    public void buyingABoosterTakesItsPriceAndSavesIt() throws Exception {
        toShop();
        type("*10000"); // the code's own coin cheat in the shop
        assertEquals(1000, coins());
        Emulator.press(Emulator.RIGHT); // tab 0: the kind-3 boosters; its first visit gives one free
        Thread.sleep(800);
        assertEquals(3, Emulator.intField("GameScreen", "currentCategory"));
        assertEquals(1, owned()[5]);
        closePopup(); // the tip
        Emulator.press(Emulator.DOWN);
        Emulator.press('*'); // item details
        assertEquals(Boolean.TRUE, Emulator.field("GameScreen", "detailOpen"));
        Emulator.press('*');
        Emulator.press(Emulator.FIRE); // buys item 466 for 40
        Thread.sleep(500);
        assertEquals(960, coins());
        assertEquals(2, owned()[5]);
        byte[] r = record();
        assertEquals(960, savedInt(r, 1272));
        assertEquals(2, r[1255] | r[1256] << 8);
        Emulator.press(Emulator.FIRE); // closes the result panel
        Emulator.press(Emulator.UP);
        type("*20000"); // coins to 0; its 2 (up) moves to the buy-coins tab
        assertEquals(0, coins());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT); // back to tab 0
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(500);
        assertEquals(2, owned()[5]);
        // the store is there, so the shop offers to buy coins (text 535) in place of message 654
        assertEquals(1, ((short[][][]) Emulator.field("GameScreen", "tileGrid"))[2][9][17]);
    }
}
