/*
 * The toggles are read through the private musicEnabled and soundEnabled flags, each expected
 * false after one FIRE, so both start enabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Options: music and sound toggles, and the reset row hidden while nothing is saved. */
public class OptionsTest {
    /**
     * Needs the main-menu cursor on row 0: two DOWNs and FIRE pick the third row, and page 5 is
     * asserted.
     */
    static void openOptions() throws Exception {
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.frames(10);
        assertEquals(5, GameScreen.menuId);
    }

    @Test
    public void togglesTakeEffectAndResetSkipsWithoutProgress() throws Exception {
        Emulator.toMainMenu();
        openOptions();
        Emulator.press(Emulator.FIRE);
        assertFalse("music off", Emulator.flag("musicEnabled"));
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertFalse("sound off", Emulator.flag("soundEnabled"));
        // With nothing saved, one DOWN from row 1 must land on 3.
        Emulator.press(Emulator.DOWN);
        assertEquals("the reset row is skipped with nothing saved", 3, Emulator.intField("cursor"));
    }
}
