/*
 * Runs a cold start through Emulator.start and two FIRE presses, checking states 21, 16 and 2 in
 * turn and that the text table is loaded by the first prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the MIDlet's start to the main menu, with the keys a new user presses. */
public class LaunchTest {
    @Test
    public void launchReachesTheMainMenu() throws Exception {
        Emulator.start();
        assertTrue("loading, then the splash, then the sound prompt", Emulator.waitForState(21));
        // Checked before any key is pressed, so entry 90 of table 0 must read EN by the time the
        // prompt appears.
        assertEquals("text table 0 is loaded", "EN", GameScreen.getString(0, 90));
        Emulator.press(Emulator.FIRE);
        assertTrue("the title screen", Emulator.waitForState(16));
        Emulator.press(Emulator.FIRE);
        assertTrue("the main menu", Emulator.waitForState(2));
        Emulator.frames(5);
        assertEquals("first page of the main menu", 0, GameScreen.menuId);
        assertEquals("the menu has its soft key and rows", 2, GameScreen.gameMode);
    }
}
