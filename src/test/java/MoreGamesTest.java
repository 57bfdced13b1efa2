import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** More games opens the portal page; back reloads the menu with the cursor on the item. */
public class MoreGamesTest {
    @Test
    public void portalPageReturnsToTheItem() throws Exception {
        Emulator.toMainMenu();
        Emulator.keys(Emulator.UP, Emulator.FIRE);
        assertTrue(Emulator.waitForState(7));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitForState(2));
        Emulator.frames(3);
        assertEquals(0, GameScreen.menuId);
        assertEquals(3, Emulator.intField("cursor"));
    }
}
