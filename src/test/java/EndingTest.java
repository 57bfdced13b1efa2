import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Winning the last level leads to the ending; accept goes back to the main menu (no portal offer). */
public class EndingTest {
    @Test
    public void lastLevelLeadsToTheEnding() throws Exception {
        Emulator.toLevelList(7);
        Emulator.keys(Emulator.UP);
        assertEquals("the last level in the list", 7, Emulator.intField("cursor"));
        Emulator.press(Emulator.FIRE);
        Emulator.loadAndPlay();
        assertEquals(7, GameScreen.agentIndex);
        Emulator.reachExit();
        assertTrue(Emulator.waitForState(15));
        Emulator.frames(5);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("the ending", Emulator.waitForState(22));
        Emulator.frames(60);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("back through the reload", Emulator.waitForState(40));
        assertTrue(Emulator.waitForState(2));
    }
}
