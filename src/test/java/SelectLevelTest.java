import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Select level: slot, then the list of the levels reached so far, then that level's intro. */
public class SelectLevelTest {
    @Test
    public void levelListOffersTheReachedLevels() throws Exception {
        Emulator.toLevelList(2);
        assertEquals("the level list", 2, GameScreen.menuId);
        assertEquals("levels up to the progress and one more", 3, Emulator.intField("itemTotal"));
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        assertEquals("the list wraps", 0, Emulator.intField("cursor"));
        Emulator.keys(Emulator.UP, Emulator.FIRE);
        assertTrue(Emulator.waitForState(9));
        assertEquals("the third level in play order", 1, GameScreen.agentIndex);
    }
}
