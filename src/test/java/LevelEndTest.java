import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reaching the exit completes the level and opens the results. */
public class LevelEndTest {
    @Test
    public void exitCompletesTheLevel() throws Exception {
        Emulator.startFirstLevel();
        Emulator.between(new Runnable() {
            public void run() {
                GameScreen.player.moveTo((40 * 24 - 80) << 8, GameScreen.player.posY);
            }
        });
        Emulator.hold(Emulator.RIGHT, 40);
        assertTrue("the level is complete", GameScreen.levelComplete);
        assertTrue("the results", Emulator.waitForState(15));
    }
}
