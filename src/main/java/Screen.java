/*
 * Screen geometry and layout constants of the 240 x 320 portrait screen. GameScreen implements
 * this interface, and the other classes read the values as Screen.X.
 */

/**
 * All values are in pixels unless a comment says otherwise.
 */
interface Screen {
    /** Portrait screen size; tick() shows a notice when the canvas width differs. */
    int WIDTH = 240;
    int HEIGHT = 320;

    /** Length of the loading bar drawn from x 20, so it sits centred on the screen. */
    int BAR_WIDTH = WIDTH - 40;
    /** Wrap width of text boxes drawn at x 55 (beside an icon) or at x 5. */
    int TEXT_WIDTH = WIDTH - 60;
    /** Wrap width of the dialog text, whose box is WIDTH - 20 wide at x 10. */
    int wrapWidth = WIDTH - 20;
    /** Width of the gradient band under the level name in the level list. */
    int PANEL_WIDTH = WIDTH - 40;
    /** Top of the softkey bar; notices sit in the 20 pixels above it. */
    int BOTTOM = HEIGHT - 20;
    /** y of the page label "n/m" and its arrows on help and about pages. */
    int PAGE_LABEL_Y = HEIGHT - 40;

    /** Camera: distance from the view's left edge to the player, facing left and right. */
    int facingLeftOffset = WIDTH * 2 / 3;
    int facingRightOffset = WIDTH / 3;
    /** Camera: distance from the view's top edge to the player. */
    int verticalOffset = HEIGHT / 2;
    /** x of the view anchor from the view's left edge (despite the name: half the view). */
    int tileWidth = WIDTH / 2;
    /** Actor camera offsets for normal levels and for agent state 4 levels. */
    int CAMERA_OFFSET_X = 0;
    int CAMERA_OFFSET_Y = 0;
    int ALT_CAMERA_OFFSET_X = 0;
    int ALT_CAMERA_OFFSET_Y = 0;
    /** Origin of the view on the screen; cinematic command 12 moves relative to it. */
    int viewX = 0;
    int viewY = 0;
    /** Origin of the screen. */
    int originX = 0;
    int originY = 0;
    /** 0 = portrait, the only display mode. */
    int displayMode = 0;
    /** The longer screen side. */
    int extent = HEIGHT;

    /** Fade step when a fade is given no frames: 255 = at once. */
    int DEFAULT_FADE_STEP = 255;
    /** Frames a tutorial hint stays up (about 6 seconds). */
    int HINT_TIME = 90;
    /** Pointer movement, in pixels, before a touch counts as a drag. */
    int dragThreshold = 10;

    // The screen and view size under the names the drawing code uses.
    int width = WIDTH;
    int height = HEIGHT;
    int screenWidth = WIDTH;
    int screenHeight = HEIGHT;
    int displayWidth = WIDTH;
    int displayHeight = HEIGHT;
    int SCREEN_WIDTH = WIDTH;
    int fullWidth = WIDTH;
    int viewWidth = WIDTH;
    int viewHeight = HEIGHT;
    int defaultHintDuration = HINT_TIME;
    int defaultStep = DEFAULT_FADE_STEP;
}
