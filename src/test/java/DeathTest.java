import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Death ends in the game-over dialog; yes plays the level again, no goes back to the main menu. */
public class DeathTest {
    @Test
    public void deathLeadsToGameOverAndItsChoices() throws Exception {
        Emulator.startFirstLevel();
        Emulator.die();
        assertTrue("game over", Emulator.waitForState(12));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("yes plays again", Emulator.waitForState(8));
        assertTrue("with full health", GameScreen.player.health > 1);
        Emulator.die();
        assertTrue(Emulator.waitForState(12));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("no reloads the menu", Emulator.waitForState(40));
        assertTrue(Emulator.waitForState(2));
        assertEquals(0, GameScreen.menuId);
    }
}
