/*
 * Enters the first level once for the class and runs the tests in name order, each going on from
 * where the last left the player. Moves and reads of the player, camera and draw list go through
 * Emulator.between so they fall between frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game loads the first level; the player walks, the camera follows inside the map, actors draw by depth. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void enterTheFirstLevel() throws Exception {
        Emulator.startFirstLevel();
    }

    @Test
    public void a_playerWalksAndTheCameraFollows() throws Exception {
        assertEquals("playing", 8, GameScreen.gameMode);
        assertEquals("the view starts at the map's left edge", 0, GameScreen.camX);
        int x = GameScreen.player.posX;
        Emulator.hold(Emulator.RIGHT, 60);
        // Positions are fixed point with 8 fraction bits: 40 << 8 is 40 pixels, so sixty frames of
        // RIGHT must cover more than that.
        assertTrue("right walks the player right", GameScreen.player.posX > x + (40 << 8));
        assertTrue("the camera follows", GameScreen.camX > 0);
        assertEquals("on the way the level's trigger opens its dialogue", 19, GameScreen.gameMode);
        Emulator.press(Emulator.FIRE);
        assertTrue("and the dialogue goes back to play", Emulator.waitForState(8));
    }

    @Test
    public void b_cameraStaysInsideTheMap() throws Exception {
        final int mapWidth = Emulator.intField("mapWidth");
        Emulator.between(new Runnable() {
            public void run() {
                // Putting the player 60 pixels short of the right edge must drive the camera to
                // its clamp at mapWidth minus Screen.viewWidth.
                GameScreen.player.moveTo((mapWidth - 60) << 8, GameScreen.player.posY);
            }
        });
        Emulator.frames(5);
        assertEquals("clamped at the right edge", mapWidth - Screen.viewWidth, GameScreen.camX);
    }

    @Test
    public void c_actorsDrawInDepthOrder() throws Exception {
        final int[] depths = new int[64];
        final int[] count = new int[1];
        Emulator.between(new Runnable() {
            public void run() {
                // Copied inside between so the list is read between frames, not while a frame is
                // building it.
                count[0] = GameScreen.drawCount;
                for (int i = 0; i < count[0]; i++) {
                    depths[i] = GameScreen.drawList[i].depth;
                }
            }
        });
        assertTrue("the player and the exit are drawn", count[0] >= 2);
        for (int i = 1; i < count[0]; i++) {
            assertTrue("back to front", depths[i - 1] <= depths[i]);
        }
    }

    @Test
    public void d_theEnergyBarIsAsLongAsTheEnergy() throws Exception {
        final Image frame = Image.createImage(240, 320);
        final int[] energy = new int[1];
        Emulator.between(new Runnable() {
            public void run() {
                // Scales energy to the 60-pixel bar: energy 50 of maxEnergy 100 gives 50 * 60 /
                // 100 = 30 pixels, with integer division rounding down.
                energy[0] = Actor.energy * 60 / Actor.maxEnergy;
                ((GameScreen) GloftTITA.display.getCurrent()).paint(frame.getGraphics());
            }
        });
        int[] row = new int[240];
        // Reads the single row at y 10 and counts pixels of the bar colour 0x3060E0, with alpha
        // masked off.
        frame.getRGB(row, 0, 240, 0, 10, 240, 1);
        int drawn = 0;
        for (int x = 0; x < 240; x++) {
            if ((row[x] & 0xFFFFFF) == 0x3060E0) {
                drawn++;
            }
        }
        // Requiring more than 8 pixels keeps the count check from passing on an empty or
        // near-empty bar.
        assertTrue("energy left", energy[0] > 8);
        assertEquals("the 60-pixel bar clipped to the energy", energy[0], drawn);
    }
}
