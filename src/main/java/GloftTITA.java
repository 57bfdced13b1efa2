/*
 * The MIDlet: shows the one GameScreen canvas and runs its frame loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftTITA extends MIDlet {
    /** The running MIDlet. */
    static GloftTITA instance;
    static Display display;

    private GameScreen canvas;

    public GloftTITA() {
        instance = this;
    }

    /**
     * The first start creates the canvas and its frame thread; a resume shows the canvas again.
     */
    protected void startApp() {
        instance = this;
        display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameScreen(this, display);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            display.setCurrent(canvas);
        }
    }

    /** The canvas's hideNotify stops the music when the phone pauses the game. */
    protected void pauseApp() {
    }

    /** Ends the frame loop and the sound thread, then tells the phone the MIDlet is done. */
    public void destroyApp(boolean unconditional) {
        BaseCanvas.running = false;
        Metrics.stop();
        notifyDestroyed();
    }
}
