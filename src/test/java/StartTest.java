import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starts the real MIDlet in MicroEmulator, headless, and watches the state machine leave boot. */
public class StartTest {
    @Test
    public void bootLeavesStateZeroForLoading() throws Exception {
        Emulator.start();
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.gameMode == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the game left boot", GameScreen.gameMode != 0);
        int ticks = Config.ticks;
        Thread.sleep(1000);
        assertTrue("tick() keeps running", Config.ticks > ticks);
    }
}
