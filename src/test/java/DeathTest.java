import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's health running out ends in the game-over dialog. */
public class DeathTest {
    @Test
    public void deathLeadsToGameOver() throws Exception {
        Emulator.startFirstLevel();
        Emulator.between(new Runnable() {
            public void run() {
                GameScreen.player.health = 1;
                Actor enemy = null;
                for (int i = 0; i < GameScreen.actorCount; i++) {
                    if (GameScreen.actors[i] != null && GameScreen.actors[i].kind == 5) {
                        enemy = GameScreen.actors[i];
                    }
                }
                GameScreen.player.moveTo(enemy.posX, enemy.posY);
            }
        });
        assertTrue("game over", Emulator.waitForState(12));
    }
}
