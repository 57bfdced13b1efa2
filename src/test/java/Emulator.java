import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: runs the MIDlet in MicroEmulator, headless, once per test JVM (each test class
 * runs in a JVM of its own), and works the handset's keys through the emulator's event queue.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() throws InterruptedException {
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--device", "org/microemu/device/default/portrait.xml", "--propertiesjad", "GloftTITA.jad", "GloftTITA"});
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Starts the game and goes from the sound prompt and the title to the main menu. */
    static void toMainMenu() throws InterruptedException {
        toTitle();
        titleToMenu();
    }

    /** On the title screen: opens the main menu (reading the save as it stands then). */
    static void titleToMenu() throws InterruptedException {
        press(FIRE);
        waitForState(2);
        frames(3);
    }

    /** Starts the game with `reached` levels won in the save and opens the first slot's level list. */
    static void toLevelList(int reached) throws Exception {
        toTitle();
        save()[6] = (byte) reached;
        titleToMenu();
        keys(DOWN, FIRE);
        frames(10);
        keys(DOWN, FIRE, FIRE);
    }

    /** The save image as the record store holds it. */
    static byte[] storedSave() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("/WOTT", false);
        byte[] stored = rs.getRecord(1);
        rs.closeRecordStore();
        return stored;
    }

    /** Starts the game and answers the sound prompt, so the title screen shows. */
    static void toTitle() throws InterruptedException {
        start();
        waitForState(21);
        press(FIRE);
        waitForState(16);
        frames(3);
    }

    /** From the main menu: Play, the level intro until it has loaded, then into the level. */
    static void startFirstLevel() throws Exception {
        toMainMenu();
        press(FIRE);
        loadAndPlay();
    }

    /** In the level intro: waits for the level to load, then starts it. */
    static void loadAndPlay() throws Exception {
        waitForState(9);
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.animFrame <= 140 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        press(FIRE);
        waitForState(8);
        frames(5);
    }

    /** Puts the player just before the level's exit and walks into it. */
    static void reachExit() throws Exception {
        between(new Runnable() {
            public void run() {
                GameScreen.player.moveTo((40 * 24 - 80) << 8, GameScreen.player.posY);
            }
        });
        hold(RIGHT, 40);
    }

    /** Leaves the player with one point of health on top of an enemy. */
    static void die() throws Exception {
        between(new Runnable() {
            public void run() {
                GameScreen.player.health = 1;
                for (int i = 0; i < GameScreen.actorCount; i++) {
                    Actor a = GameScreen.actors[i];
                    if (a != null && a.kind == 5 && a.health > 0) {
                        GameScreen.player.moveTo(a.posX, a.posY);
                    }
                }
            }
        });
    }

    /** Runs r on the emulator's event thread, between two frames, and waits for it. */
    static void between(final Runnable r) throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        GloftTITA.display.callSerially(new Runnable() {
            public void run() {
                r.run();
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
    }

    /** Holds a key down for `frames` frames. */
    static void hold(int keyCode, int frames) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        frames(frames);
        display.keyReleased(keyCode);
        frames(2);
    }

    /** Presses the keys in turn. */
    static void keys(int... keyCodes) throws InterruptedException {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /** Waits until the game is in state `mode`; false after 20 seconds. */
    static boolean waitForState(int mode) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.gameMode != mode && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameScreen.gameMode == mode;
    }

    /** Waits for `frames` more frames to be painted (10 seconds at the most). */
    static void frames(int frames) throws InterruptedException {
        int end = Config.ticks + frames;
        long deadline = System.currentTimeMillis() + 10000;
        while (Config.ticks < end && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key, a few frames each, as a thumb does. */
    static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        frames(3);
        display.keyReleased(keyCode);
        frames(3);
    }

    /** A GameScreen field that the game keeps private. */
    static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setField(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int intField(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) field(name)).booleanValue();
    }

    /** The 512-byte save image the game keeps in memory. */
    static byte[] save() throws Exception {
        return (byte[]) field("saveData");
    }

    /** Turns the handset: the canvas reports the given size from now on. */
    static void resize(int width, int height) throws Exception {
        Displayable canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        Field w = Displayable.class.getDeclaredField("width");
        Field h = Displayable.class.getDeclaredField("height");
        w.setAccessible(true);
        h.setAccessible(true);
        w.setInt(canvas, width);
        h.setInt(canvas, height);
    }
}
