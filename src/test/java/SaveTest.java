import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The save image goes to the record store and comes back unchanged. */
public class SaveTest {
    @Test
    public void saveRoundTrip() throws Exception {
        Emulator.toTitle();
        byte[] save = Emulator.save();
        for (int i = 0; i < save.length; i++) {
            save[i] = (byte) (i * 7);
        }
        byte[] expected = save.clone();
        GameScreen.syncSaveData(true);
        java.util.Arrays.fill(save, (byte) 0);
        GameScreen.syncSaveData(false);
        assertArrayEquals(expected, save);
    }
}
