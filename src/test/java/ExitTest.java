/*
 * Confirms exit with the left soft key and then polls BaseCanvas.running until the frame loop
 * stops.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Back on the main menu asks to exit; yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenEnds() throws Exception {
        Emulator.toMainMenu();
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("exit asks first", Emulator.flag("confirmOpen"));
        Emulator.press(Emulator.LEFT_SOFT);
        // Polls every 20 ms for at most five seconds, so a loop that never stops fails the assert
        // instead of hanging the test.
        long end = System.currentTimeMillis() + 5000;
        while (BaseCanvas.running && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse("the frame loop has ended", BaseCanvas.running);
    }
}
