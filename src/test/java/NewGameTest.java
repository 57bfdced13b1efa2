import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: the slot page refuses a locked slot and starts the first level in a free one. */
public class NewGameTest {
    @Test
    public void newGameStartsTheFirstLevelInAFreeSlot() throws Exception {
        Emulator.toMainMenu();
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        Emulator.frames(10);
        Emulator.press(Emulator.FIRE);
        assertEquals("the slots page", 4, GameScreen.menuId);
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertEquals("slot 2 is locked: the page stays", 4, GameScreen.menuId);
        assertEquals(2, GameScreen.gameMode);
        Emulator.keys(Emulator.UP, Emulator.FIRE);
        assertTrue("slot 1 opens the level intro", Emulator.waitForState(9));
        assertEquals(0, GameScreen.saveSlot);
        assertEquals("first level", 0, GameScreen.agentIndex);
    }
}
