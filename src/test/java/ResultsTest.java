import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The results after a won level: the score rule, the progress written and stored, then the next level, twice in a row. */
public class ResultsTest {
    @Test
    public void resultsScoreSaveAndGoOn() throws Exception {
        Emulator.startFirstLevel();
        Emulator.reachExit();
        assertTrue(Emulator.waitForState(15));
        Emulator.frames(45);
        int[] lanes = (int[]) Emulator.field("stats");
        int seconds = lanes[2] / 1000;
        int bonus = seconds < 180 ? 150 : seconds < 300 ? 100 : seconds < 600 ? 50 : 0;
        // slot 0: base 200, 50 a tally (the panel adds the level's bonus of 1 to tally 0 later)
        int expected = 200 + (lanes[0] - 1 + lanes[3]) * 50 + bonus;
        byte[] stored = Emulator.storedSave();
        assertEquals("best score of slot 0, level 0", expected, (stored[42] & 0xFF) | stored[43] << 8);
        assertEquals("level 1 reached", 1, stored[6]);
        assertEquals("continue at level 2", 1, stored[12]);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("the next level's intro", Emulator.waitForState(9));
        assertEquals(2, GameScreen.agentIndex);
        Emulator.loadAndPlay();
        Emulator.frames(10);
        assertEquals("the next level starts afresh", 8, GameScreen.gameMode);
        assertFalse(GameScreen.levelComplete);
        Emulator.reachExit();
        assertTrue("a second level won in a row has its results", Emulator.waitForState(15));
        Emulator.frames(15);
        assertNotNull("with the panel", ((Actor[]) Emulator.field("loadedSprites"))[Emulator.intField("resultsKillsValue")]);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("and OK opens the next intro", Emulator.waitForState(9));
        assertEquals(1, GameScreen.agentIndex);
    }
}
