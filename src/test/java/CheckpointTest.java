import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A checkpoint is kept each time the player passes it, in a level played again too, and a restart puts the player there. */
public class CheckpointTest {
    @Test
    public void theCheckpointIsKeptInALevelPlayedAgain() throws Exception {
        Emulator.startFirstLevel();
        for (int run = 0; run < 2; run++) {
            // past the step, just before the checkpoint at x 480, then walk through it
            Emulator.between(new Runnable() {
                public void run() {
                    GameScreen.player.moveTo(440 << 8, GameScreen.player.posY);
                }
            });
            for (int i = 0; i < 20 && GameScreen.player.posX >> 8 < 495; i++) {
                Emulator.hold(Emulator.RIGHT, 3);
            }
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.waitForState(14);
            Emulator.keys(Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.LEFT_SOFT);
            assertTrue(Emulator.waitForState(8));
            Emulator.frames(3);
            assertEquals("run " + run + ": back at the checkpoint", 480, GameScreen.player.posX >> 8);
            if (run == 0) {
                Emulator.press(Emulator.LEFT_SOFT);
                Emulator.waitForState(14);
                Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.LEFT_SOFT);
                assertTrue("the main menu", Emulator.waitForState(2));
                Emulator.frames(3);
                Emulator.press(Emulator.FIRE);
                Emulator.loadAndPlay();
            }
        }
    }
}
