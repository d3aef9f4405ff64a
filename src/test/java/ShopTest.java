import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.Test;

/** The coin shop opens from the world map's left soft key and sells a booster for coins. */
public class ShopTest {
    private static MethodHandle down, up;

    /** Presses a key through method handles (reflective calls stop working after a few dozen). */
    static void key(int code) throws Exception {
        if (down == null) {
            Method d = Emulator.type("GameScreen").getDeclaredMethod("keyPressed", int.class);
            Method u = Emulator.type("GameScreen").getDeclaredMethod("keyReleased", int.class);
            d.setAccessible(true);
            u.setAccessible(true);
            down = MethodHandles.lookup().unreflect(d);
            up = MethodHandles.lookup().unreflect(u);
        }
        Object canvas = Emulator.field("BaseCanvas", "instance");
        try {
            down.invoke(canvas, code);
            Thread.sleep(150);
            up.invoke(canvas, code);
            Thread.sleep(250);
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    /** From the start: new game, the story intro and team page, then the world map's left soft key. */
    static void toShop() throws Exception {
        Emulator.toMainMenu();
        Thread.sleep(1000);
        key(Emulator.RIGHT);
        key(Emulator.FIRE);
        for (int i = 0; i < 30 && Emulator.state() != 15; i++) {
            Thread.sleep(700);
            key(Emulator.KEY5);
        }
        assertTrue("world map", Emulator.reach(15, 5000));
        Thread.sleep(1500);
        key(Emulator.SOFT_LEFT); // closes the first-visit overlay
        Thread.sleep(800);
        key(Emulator.SOFT_LEFT);
        assertTrue("shop", Emulator.reach(32, 10000));
        Thread.sleep(1500);
        key(Emulator.KEY5); // closes the first-visit tip
        Thread.sleep(800);
    }

    static void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            key(c);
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
        key(Emulator.RIGHT); // tab 0: the kind-3 boosters; its first visit gives one free
        Thread.sleep(800);
        assertEquals(3, Emulator.intField("GameScreen", "currentCategory"));
        assertEquals(1, owned()[5]);
        key(Emulator.KEY5); // closes the tip
        Thread.sleep(800);
        key(Emulator.DOWN);
        key('*'); // item details
        assertEquals(Boolean.TRUE, Emulator.field("GameScreen", "detailOpen"));
        key('*');
        key(Emulator.FIRE); // buys item 466 for 40
        Thread.sleep(500);
        assertEquals(960, coins());
        assertEquals(2, owned()[5]);
        byte[] r = record();
        assertEquals(960, savedInt(r, 1272));
        assertEquals(2, r[1255] | r[1256] << 8);
        key(Emulator.FIRE); // closes the result panel
        key(Emulator.UP);
        type("*20000"); // coins to 0
        assertEquals(0, coins());
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        Thread.sleep(500);
        assertEquals(2, owned()[5]);
        assertEquals(654, ((short[][][]) Emulator.field("GameScreen", "tileGrid"))[2][3][16]);
    }
}
