/*
 * Sound playback. play(id) only posts a request; the Metrics thread, started by the GameScreen
 * constructor, creates and starts the Player, so the frame loop never waits for a device to
 * realize or prefetch. The playing Player is kept in GameScreen.musicPlayer, where the game checks
 * its state. Without an audio device every request fails quietly and the game goes on silent.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Metrics implements Runnable {
    private static final Object lock = new Object();
    /** Sound waiting to be started, -1 for none. */
    private static int pending = -1;
    /** Bumped by every play and stop, so a start that was overtaken is dropped. */
    private static int serial;

    /** Plays sound `soundId` (GameScreen.soundStreams / soundMimeTypes) once, replacing any. */
    static void play(int soundId) {
        synchronized (lock) {
            pending = soundId;
            serial++;
            lock.notify();
        }
    }

    /** Stops the current sound and drops a request not yet started. */
    static void stop() {
        synchronized (lock) {
            pending = -1;
            serial++;
        }
        release();
    }

    /** Starts the requested sounds while the canvas runs. */
    public void run() {
        while (BaseCanvas.running) {
            int soundId;
            int mySerial;
            synchronized (lock) {
                if (pending < 0) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
                soundId = pending;
                pending = -1;
                mySerial = serial;
            }
            if (soundId >= 0) {
                start(soundId, mySerial);
            }
        }
        release();
    }

    /** Stops and closes GameScreen.musicPlayer. */
    private static void release() {
        Player p;
        synchronized (lock) {
            p = GameScreen.musicPlayer;
            GameScreen.musicPlayer = null;
        }
        if (p != null) {
            try {
                p.stop();
            } catch (Exception e) {
            }
            p.close();
        }
    }

    private static void start(int soundId, int mySerial) {
        release();
        if (GameScreen.soundStreams == null || soundId >= GameScreen.soundStreams.length) {
            return;
        }
        ByteArrayInputStream data = GameScreen.soundStreams[soundId];
        String type = GameScreen.soundMimeTypes[soundId];
        if (data == null || type == null) {
            return;
        }
        Player p = null;
        try {
            data.reset();
            p = Manager.createPlayer(data, type);
            p.realize();
            p.prefetch();
            synchronized (lock) {
                if (mySerial != serial) {
                    // stopped or replaced while the player was being made
                    p.close();
                    return;
                }
                GameScreen.musicPlayer = p;
            }
            p.start();
        } catch (Throwable t) {
            // no audio device or a format it cannot play: stay silent
            synchronized (lock) {
                if (GameScreen.musicPlayer == p) {
                    GameScreen.musicPlayer = null;
                }
            }
            if (p != null) {
                p.close();
            }
        }
    }
}
