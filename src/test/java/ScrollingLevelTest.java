/*
 * Plays level 2, whose layout keeps the player inside a box that the camera shows, and checks that
 * rule after moving each way, after a checkpoint restart from the pause menu, after a game over
 * and on the walk to the exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 2 uses the scrolling layout: the view shows the box, the player stays in it, a restart and a game over show the level again, the exit ends it. */
public class ScrollingLevelTest {
    /**
     * posX >> 8 drops the low 8 bits of the position; the player must lie within Actor's box
     * bounds and less than one screen width right of camX.
     */
    static void assertInTheBox() {
        int x = GameScreen.player.posX >> 8;
        assertTrue("inside the box: " + x, x >= Actor.boxLeft && x <= Actor.boxRight);
        assertTrue("and in view", x - GameScreen.camX >= 0 && x - GameScreen.camX < Screen.WIDTH);
    }

    @Test
    public void playerStaysInTheBoxToTheExit() throws Exception {
        Emulator.toLevelList(2);
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        Emulator.loadAndPlay();
        assertEquals("level 2 in play order", 2, GameScreen.agentIndex);
        assertEquals("the view shows the box", Actor.boxLeft, GameScreen.camX);
        Emulator.hold(Emulator.LEFT, 40);
        assertInTheBox();
        Emulator.hold(Emulator.RIGHT, 60);
        assertInTheBox();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForState(14);
        // DOWN and FIRE open the restart page, FIRE picks its first row, which asks first, and
        // LEFT_SOFT accepts.
        Emulator.keys(Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.LEFT_SOFT);
        assertTrue("restarted from the last checkpoint", Emulator.waitForState(8));
        Emulator.frames(3);
        assertNotNull("the scene is drawn again", GameScreen.sprites[21].animation);
        assertInTheBox();
        Emulator.die();
        assertTrue("game over", Emulator.waitForState(12));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("yes plays on from the checkpoint", Emulator.waitForState(8));
        Emulator.frames(3);
        assertInTheBox();
        // At most 20 steps of 10 frames each, stopping as soon as gameMode leaves play (8).
        for (int i = 0; i < 20 && GameScreen.gameMode == 8; i++) {
            assertInTheBox();
            Emulator.hold(Emulator.RIGHT, 10);
        }
        assertTrue("the exit leads to the results", Emulator.waitForState(15));
    }
}
