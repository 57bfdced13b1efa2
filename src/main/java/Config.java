/*
 * Global counters shared by the canvas and the game.
 */
final class Config {
    /** Frames painted since start; BaseCanvas.paint adds one before every tick. */
    static int ticks;
}
