import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Moving through the main menu: wrap-around, opening a page and going back from it. */
public class MainMenuTest {
    @Test
    public void cursorWrapsAndPagesReturn() throws Exception {
        Emulator.toMainMenu();
        assertEquals(0, Emulator.intField("cursor"));
        Emulator.press(Emulator.UP);
        assertEquals("up from the first row wraps to the last", 3, Emulator.intField("cursor"));
        Emulator.press(Emulator.DOWN);
        assertEquals("down from the last row wraps to the first", 0, Emulator.intField("cursor"));
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        Emulator.frames(10);
        assertEquals("Game opens the play page", 9, GameScreen.menuId);
        assertEquals(0, Emulator.intField("cursor"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("back returns to the main menu", 0, GameScreen.menuId);
        assertEquals("on the row it left", 1, Emulator.intField("cursor"));
    }
}
