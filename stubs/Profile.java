/*
 * STAND-IN for the outside "more games" / player profile portal (called Profile and WapLink by the
 * game). The real portal is a separate library that this build does not have. This stand-in
 * shows a plain page instead: a title, one line of text and "Back", which closes it. It never
 * connects anywhere.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu opens the page with showMessage (menu item 28, state 7) or open (item 155, state 33);
 * while it is open the game passes every key action to handleAction and draws drawOverlay.
 */
final class Profile {
    /** Key action of the right softkey, used as Back. */
    private static final int ACTION_BACK = 26;
    private static final String LINE = "Not available in this version.";
    private static final String BACK = "Back";

    private static int width = Screen.WIDTH;
    private static int height = Screen.HEIGHT;
    private static boolean pageOpen;
    private static String title = "";

    /** Remembers the screen size the page is drawn at. */
    static void init(GloftTITA midlet, Display display, int w, int h) {
        width = w;
        height = h;
    }

    /** The page can always be shown. */
    static boolean isAvailable() {
        return true;
    }

    /** Same as isAvailable. */
    static boolean isReady() {
        return isAvailable();
    }

    /** Menu item 28 ("more games") is offered. */
    static boolean isOptionAvailable() {
        return true;
    }

    /** Menu item 155 (profile) is offered. */
    static boolean isExtraAvailable() {
        return true;
    }

    /** Item 28 is shown with its highlighted label; the menus count it as a row. */
    static boolean cheatsEnabled() {
        return true;
    }

    /** Item 155 is not marked as restricted. */
    static boolean isRestricted() {
        return false;
    }

    /** There is no real portal, so the end of the game skips the portal offer. */
    static boolean exists() {
        return false;
    }

    /** Opens the page with `text` (e.g. "Connecting...") as its title. */
    static void showMessage(String text, int kind) {
        title = text != null ? text : "";
        pageOpen = true;
    }

    /** Opens the profile page. */
    static void open() {
        title = "Profile";
        pageOpen = true;
    }

    /**
     * Takes one key action (0 = none). Returns true when the page is closed: after Back, or when
     * it was not open.
     */
    static boolean handleAction(int action) {
        if (!pageOpen) {
            return true;
        }
        if (action == ACTION_BACK) {
            pageOpen = false;
            return true;
        }
        return false;
    }

    /** Draws the page over the whole screen. */
    static void drawOverlay(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        Font big = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(0xFFFFFF);
        g.setFont(big);
        g.drawString(title, width / 2, 20, Graphics.HCENTER | Graphics.TOP);
        g.drawLine(10, 24 + big.getHeight(), width - 10, 24 + big.getHeight());
        g.setFont(small);
        g.drawString(LINE, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString(BACK, width - 4, height - 4, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
