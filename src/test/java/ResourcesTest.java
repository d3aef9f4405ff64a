import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The engine's loaders read the shipped resource files by their rules. */
public class ResourcesTest {
    @Test
    public void packEntriesLoseTheirHeaderByteAndTextFillsTheVersion() throws Exception {
        Emulator.toMainMenu();
        Class<?>[] s = {String.class};
        Emulator.call("BaseCanvas", "selectResource", s, "/34");
        byte[] sound = (byte[]) Emulator.call("BaseCanvas", "readBytes", new Class<?>[] {int.class}, 3);
        assertEquals(0, Emulator.intField("BaseCanvas", "lastByte"));
        assertEquals("MThd", new String(sound, 0, 4));
        Emulator.call("BaseCanvas", "closeResource", new Class<?>[0]);

        String template = (String) Emulator.call("BaseCanvas", "getSlotString", new Class<?>[] {int.class}, 184);
        String about = (String) Emulator.call("BaseCanvas", "format", new Class<?>[] {String.class, String.class}, template, "1.0.0");
        assertTrue(about, about.endsWith("1.0.0") && !about.contains("%"));
    }
}
