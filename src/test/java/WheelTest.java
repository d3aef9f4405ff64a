import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The prize wheel from the shop: a paid spin, the free spin and its 12-hour wait, each prize saved. */
public class WheelTest {
    private static int coins() throws Exception {
        return Emulator.intField("GameScreen", "bonusType");
    }

    private static int owned() throws Exception {
        int sum = 0;
        for (short n : (short[]) Emulator.field("GameScreen", "unlockCounts")) {
            sum += n;
        }
        return sum;
    }

    private static boolean menuShown() throws Exception {
        return Emulator.waitFor(8000, () -> Emulator.intField("GameScreen", "wheelState") == 1
                && Boolean.TRUE.equals(Emulator.field("GameScreen", "hapticPulse")));
    }

    /** Picks a tier, stops the sweep, waits for the prize and goes back to the tiers. */
    private static void spin(int tier) throws Exception {
        assertTrue(menuShown());
        for (int i = 0; i < tier; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(tier, Emulator.intField("GameScreen", "selectedIndex"));
        Emulator.press(Emulator.FIRE);
        Thread.sleep(800);
        Emulator.press(Emulator.FIRE);
        assertTrue("prize", Emulator.waitFor(8000, () -> Boolean.TRUE.equals(Emulator.field("GameScreen", "checkpointReached"))));
        Thread.sleep(300);
        Emulator.press(Emulator.SOFT_LEFT);
    }

    @Test
    public void paidAndFreeSpinsGrantTheirPrizes() throws Exception {
        ShopTest.toShop();
        ShopTest.type("*10000");
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("wheel", Emulator.reach(31, 10000));
        boolean[] team = ((boolean[]) Emulator.field("GameScreen", "cellOpen")).clone();
        boolean[] characters = ((boolean[]) Emulator.field("GameScreen", "flagsM")).clone();
        spin(0); // 200 coins: one of the unlocks
        assertEquals(800, coins());
        boolean[] team2 = (boolean[]) Emulator.field("GameScreen", "cellOpen");
        boolean[] characters2 = (boolean[]) Emulator.field("GameScreen", "flagsM");
        assertTrue(!java.util.Arrays.equals(team, team2) || !java.util.Arrays.equals(characters, characters2));

        int before = owned();
        long now = System.currentTimeMillis();
        spin(2); // a fresh profile's free spin: a booster, and the next free one in 12 hours
        assertEquals(800, coins());
        assertEquals(before + 1, owned());
        long deadline = (Long) Emulator.field("GameScreen", "deadline");
        assertTrue(Math.abs(deadline - now - 12 * 3600 * 1000L) < 15000);
        byte[] r = ShopTest.record();
        assertEquals(deadline, (long) (Long) Emulator.call("BaseCanvas", "readLong", new Class<?>[] {byte[].class}, r));
        assertEquals(800, ShopTest.savedInt(r, 1272));
        assertTrue(menuShown());
        assertTrue((String) Emulator.field("GameScreen", "shaderName"), ((String) Emulator.field("GameScreen", "shaderName")).contains(" 11:59:"));

        spin(2); // within the 12 hours the same tier costs 30
        assertEquals(770, coins());
        assertEquals(before + 2, owned());

        Emulator.setField("GameScreen", "deadline", System.currentTimeMillis() - 1000); // the saved time has passed
        assertTrue(Emulator.waitFor(3000, () -> Boolean.TRUE.equals(Emulator.field("GameScreen", "timeExpired"))));
        spin(2);
        assertEquals(770, coins());
    }
}
