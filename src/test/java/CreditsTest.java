/*
 * Opens the credits from the options page and reads the private creditsY field by reflection, once
 * right away and again ten frames later, to see the text move up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Credits scroll up the screen; back returns to the options. */
public class CreditsTest {
    @Test
    public void creditsScrollAndReturn() throws Exception {
        Emulator.toMainMenu();
        OptionsTest.openOptions();
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertTrue(Emulator.waitForState(6));
        int top = Emulator.intField("creditsY");
        Emulator.frames(10);
        assertTrue("the text moves up", Emulator.intField("creditsY") < top);
        // Back must land in mode 2 on page 5, the options page that openOptions asserts.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, GameScreen.gameMode);
        assertEquals(5, GameScreen.menuId);
    }
}
