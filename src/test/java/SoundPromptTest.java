/*
 * Starts the game, waits for the sound prompt (state 21) and checks that the soundEnabled flag
 * follows RIGHT and LEFT.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sound prompt after the splash: left and right toggle yes/no, accept keeps the choice. */
public class SoundPromptTest {
    static boolean sound() throws Exception {
        return ((Boolean) Emulator.field("soundEnabled")).booleanValue();
    }

    @Test
    public void choiceIsToggledAndKept() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitForState(21));
        assertTrue("yes is the default", sound());
        Emulator.press(Emulator.RIGHT);
        assertFalse("right chooses no", sound());
        Emulator.press(Emulator.LEFT);
        assertTrue("left chooses yes", sound());
        // No is chosen before accepting, so the last assertion shows that the choice, not the
        // default, survives into the title (16).
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("accept opens the title", Emulator.waitForState(16));
        assertFalse("sound stays off", sound());
    }
}
