import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On the way to the exit the player meets an enemy, is hurt by touching it, and defeats it with the attack. */
public class CombatTest {
    @Test
    public void anEnemyOnTheWayHurtsAndIsDefeated() throws Exception {
        Emulator.startFirstLevel();
        for (int i = 0; i < 60 && GameScreen.player.health == 400; i++) {
            int x = GameScreen.player.posX;
            Emulator.hold(Emulator.RIGHT, 5);
            if (GameScreen.gameMode == 19) {
                Emulator.press(Emulator.FIRE);
            } else if (GameScreen.player.posX == x) {
                // a step: jump over it
                Emulator.press(Emulator.UP);
                Emulator.hold(Emulator.RIGHT, 10);
            }
        }
        assertTrue("touching the enemy costs health", GameScreen.player.health < 400);
        for (int i = 0; i < 20 && GameScreen.stats[0] == 0; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals("the attack defeats it, and the tally counts it", 1, GameScreen.stats[0]);
    }
}
