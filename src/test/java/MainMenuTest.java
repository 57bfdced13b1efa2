/*
 * Opens the main menu once for the class; the tests then run in name order on that one emulator
 * session. The first drives the cursor with real key events, and the second calls keyPressed and
 * keyReleased on the GameScreen directly to test how held keys are tracked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Moving through the main menu: wrap-around, opening a page and going back from it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void openTheMainMenu() throws Exception {
        Emulator.toMainMenu();
    }

    @Test
    public void a_cursorWrapsAndPagesReturn() throws Exception {
        assertEquals(0, Emulator.intField("cursor"));
        Emulator.press(Emulator.UP);
        assertEquals("up from the first row wraps to the last", 3, Emulator.intField("cursor"));
        Emulator.press(Emulator.DOWN);
        assertEquals("down from the last row wraps to the first", 0, Emulator.intField("cursor"));
        // DOWN then FIRE picks row 1; the ten frames let page 9 take over before its cursor is
        // checked.
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        Emulator.frames(10);
        assertEquals("Game opens the play page", 9, GameScreen.menuId);
        assertEquals(0, Emulator.intField("cursor"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("back returns to the main menu", 0, GameScreen.menuId);
        assertEquals("on the row it left", 1, Emulator.intField("cursor"));
    }

    /** Keys tapped within one frame: only a key still down counts as held. */
    @Test
    public void b_quickTapsLeaveTheHeldKeysRight() throws Exception {
        final GameScreen keys = (GameScreen) GloftTITA.display.getCurrent();
        // All three calls run in one slot between frames, so by the next frame '1' has been
        // pressed and released while '3' is still down.
        Emulator.between(new Runnable() {
            public void run() {
                keys.keyPressed('1');
                keys.keyReleased('1');
                keys.keyPressed('3');
            }
        });
        Emulator.frames(2);
        // isKeyDown(2) is read for the key '1' and isKeyDown(8) for the key '3'.
        assertFalse("a key let go is not held again by the next press", GameScreen.isKeyDown(2));
        assertTrue(GameScreen.isKeyDown(8));
        // Releasing and pressing '3' again in one slot must leave it held, even though '1' is let
        // go after it.
        Emulator.between(new Runnable() {
            public void run() {
                keys.keyReleased('3');
                keys.keyPressed('3');
                keys.keyPressed('1');
                keys.keyReleased('1');
            }
        });
        Emulator.frames(2);
        assertTrue("a key pressed again stays held when another is let go", GameScreen.isKeyDown(8));
    }
}
