import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Restart from the pause menu: a page of two restarts, each asking first, back in play at the start. */
public class RestartTest {
    @Test
    public void restartAsksThenPlaysTheLevelAgain() throws Exception {
        Emulator.startFirstLevel();
        int startX = GameScreen.player.posX;
        Emulator.hold(Emulator.RIGHT, 30);
        assertTrue(GameScreen.player.posX > startX);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForState(14);
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertEquals("the restart page", 8, GameScreen.menuId);
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertTrue("restart asks first", Emulator.flag("confirmOpen"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("back in play", Emulator.waitForState(8));
        Emulator.frames(3);
        assertEquals("from the start", startX >> 8, GameScreen.player.posX >> 8);
    }
}
