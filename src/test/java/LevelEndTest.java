import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reaching the exit completes the level and opens the results. */
public class LevelEndTest {
    @Test
    public void exitCompletesTheLevel() throws Exception {
        Emulator.startFirstLevel();
        Emulator.reachExit();
        assertTrue("the level is complete", GameScreen.levelComplete);
        assertTrue("the results", Emulator.waitForState(15));
    }
}
