import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reset data asks first, then stores a save wiped of all but its first two bytes. */
public class ResetDataTest {
    @Test
    public void resetAsksThenWipesAllButTheFirstTwoBytes() throws Exception {
        Emulator.toTitle();
        byte[] save = Emulator.save();
        save[0] = 7;
        save[1] = 9;
        save[4] = 1;
        save[12] = 2;
        // as loading finds it in a save with progress: the reset row shows
        Emulator.setField("modeFlag", Boolean.FALSE);
        Emulator.titleToMenu();
        OptionsTest.openOptions();
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertTrue("reset asks first", Emulator.flag("confirmOpen"));
        Emulator.press(Emulator.LEFT_SOFT);
        byte[] stored = Emulator.storedSave();
        assertEquals(7, stored[0]);
        assertEquals(9, stored[1]);
        assertEquals("slot unlock wiped", 0, stored[4]);
        assertEquals("progress wiped", 0, stored[12]);
        assertEquals("the notice", GameScreen.getString(0, 179), Emulator.field("statusText"));
    }
}
