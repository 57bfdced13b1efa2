/*
 * Pauses the first level twice with the left soft key: the first time FIRE on the top row resumes
 * play, the second time it visits the options page and then quits through the confirm dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu: resume, its options page, and quitting to the main menu after asking. */
public class PauseTest {
    @Test
    public void pauseResumeOptionsAndQuit() throws Exception {
        Emulator.startFirstLevel();
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("paused", Emulator.waitForState(14));
        assertEquals(1, GameScreen.menuId);
        Emulator.press(Emulator.FIRE);
        assertTrue("resume", Emulator.waitForState(8));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitForState(14));
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        // The pause menu opens its own options page, 6, not the main menu's page 5.
        assertEquals("the pause options", 6, GameScreen.menuId);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, GameScreen.menuId);
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        assertEquals("on Main menu", 5, Emulator.intField("cursor"));
        Emulator.press(Emulator.FIRE);
        assertTrue("quit asks first", Emulator.flag("confirmOpen"));
        Emulator.press(Emulator.LEFT_SOFT);
        // Confirming passes through state 40 before the menu in state 2, the same reload that
        // DeathTest and EndingTest wait on.
        assertTrue(Emulator.waitForState(40));
        assertTrue(Emulator.waitForState(2));
    }
}
