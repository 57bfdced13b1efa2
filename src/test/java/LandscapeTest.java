/*
 * Starts the MIDlet and waits for state 21, then changes the canvas size with Emulator.resize and
 * watches animFrame and gameMode to see frames and keys stop and start again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Turning the handset to landscape shows the notice and holds the game; portrait resumes it. */
public class LandscapeTest {
    @Test
    public void landscapeHoldsTheGameUntilPortrait() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitForState(21));
        Emulator.resize(320, 240);
        Emulator.frames(3);
        // Taken after the landscape size has had three frames to apply; the FIRE below must leave
        // both this value and mode 21 unchanged.
        int frame = GameScreen.animFrame;
        Emulator.press(Emulator.FIRE);
        Emulator.frames(5);
        assertEquals("keys and frames are held", 21, GameScreen.gameMode);
        assertEquals(frame, GameScreen.animFrame);
        Emulator.resize(240, 320);
        Emulator.frames(5);
        assertTrue("frames run again", GameScreen.animFrame > frame);
        Emulator.press(Emulator.FIRE);
        assertTrue("and keys work again", Emulator.waitForState(16));
    }
}
