/*
 * Opens the help list from the options and its first entry, in state 5, then turns pages with left
 * and right and reads the private cursor field after each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help pages from the options: left and right turn the pages with wrap-around, back returns. */
public class HelpPagesTest {
    @Test
    public void pagesTurnAndWrap() throws Exception {
        Emulator.toMainMenu();
        OptionsTest.openOptions();
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals("the help page list", 7, GameScreen.menuId);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForState(5));
        assertEquals("page 1", 0, Emulator.intField("cursor"));
        // The pages run 0 to 3, so left from cursor 0 wraps to 3 and right from 3 wraps back to 0.
        Emulator.press(Emulator.LEFT);
        assertEquals("left from page 1 shows the last page", 3, Emulator.intField("cursor"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, Emulator.intField("cursor"));
        // Back leaves the page view for mode 2 on list 7.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("back to the list", 2, GameScreen.gameMode);
        assertEquals(7, GameScreen.menuId);
    }
}
