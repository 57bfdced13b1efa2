import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With a level to continue in the save, the main menu offers Continue and it opens that level. */
public class ContinueTest {
    @Test
    public void continueOpensTheSavedLevel() throws Exception {
        Emulator.toTitle();
        byte[] save = Emulator.save();
        save[3] = 0;
        save[6] = 3;
        save[12] = 3;
        Emulator.titleToMenu();
        assertEquals("the main menu with Continue", 3, GameScreen.menuId);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForState(9));
        assertEquals("the fourth level in play order", 4, GameScreen.agentIndex);
    }
}
