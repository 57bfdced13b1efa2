import javax.microedition.lcdui.Graphics;

/**
 * Two roles under one name.
 *
 * (a) Instance: a small animation player on a shared sheet (new Menu(sheet, x, y)). It keeps its
 * own animation, position and timing, so several players can share one sheet. It draws on
 * BaseCanvas.canvasGraphics.
 *
 * (b) Static: the tiled background layers of a level. setupLayer sets a layer up from the
 * level pack entries, setCamera scrolls it, drawLayer draws it.
 *
 * <pre>
 * LEVEL PACK ENTRIES ("/9" .. "/16"), little-endian:
 *   entry 2  tile layer:  s16 columns, s16 rows, then columns*rows bytes, row-major
 *                         (cell x, y at 4 + x + y*columns): the tileset frame drawn in the
 *                         cell, 0xFF = empty cell. Columns and rows should equal entry 4's.
 *   entry 3  tile flags:  columns*rows bytes, same order: transform of the tile
 *                         (bit 0 mirror left-right, bit 1 mirror top-bottom, bit 2 rotate 90);
 *                         may be empty (all 0).
 *   entry 4  map header:  s16 columns, s16 rows (read by GameScreen).
 *   entry 5  tile map:    columns*rows bytes, row-major (x + y*columns), the cell type used by
 *                         GameScreen.getTile for collisions (0xFF is read as 0).
 * Tileset frames ("/8" sheet) are drawn with their rectangle's top-left at the cell's top-left;
 * their size should be the cell size given to setBounds (24 x 24).
 * </pre>
 */
public class Menu {

    // ---- (b) tile layers ----

    private static final int LAYERS = 4;

    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth = 24;
    private static int tileHeight = 24;

    private static byte[][] layerTiles = new byte[LAYERS][];
    private static byte[][] layerFlags = new byte[LAYERS][];
    private static Animation[] layerSheet = new Animation[LAYERS];
    private static boolean[] layerWrap = new boolean[LAYERS];
    private static int[] layerX = new int[LAYERS];
    private static int[] layerY = new int[LAYERS];
    private static int[] cameraX = new int[LAYERS];
    private static int[] cameraY = new int[LAYERS];

    /** Number of entries announced by load() (34 at boot, the size of the sound pack "/20"). */
    static int entryCount;

    /** Level set by setLevel() (100 at boot, read as a percentage such as the volume). */
    static int level = 100;

    // ---- (a) animation player ----

    private Animation sheet;
    private int x;
    private int y;
    private int anim = -1;
    private int index;
    private int tick;
    private int loops;
    private int played;
    private boolean finished = true;
    private int elapsed;

    /** A player on `sheet` drawing at (x, y); no animation runs until setAnimation. */
    public Menu(Animation sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    /**
     * Plays animation a `loopCount` times (0 or less = forever). The same animation keeps running
     * unless it has finished, so the call may be repeated every frame.
     */
    public void setAnimation(int a, int loopCount) {
        playAnimation(a, loopCount, false);
    }

    /** Like setAnimation; `force` restarts the animation even while it runs. */
    public void playAnimation(int a, int loopCount, boolean force) {
        if (force || a != anim || finished) {
            anim = a;
            loops = loopCount;
            index = 0;
            tick = 0;
            played = 0;
            elapsed = 0;
            finished = sheet == null || sheet.getFrameCount(a) == 0;
        }
    }

    /** Switches to animation a, keeping the loop count; the same animation is left running. */
    public void switchAnimation(int a) {
        if (a != anim) {
            playAnimation(a, loops, true);
        }
    }

    /** Current animation. */
    public int getCurrentAnimation() {
        return anim;
    }

    /** True once the animation has played its loops (and before any animation was started). */
    public boolean isFinished() {
        return finished;
    }

    /** True while the animation is still playing (the inverse of isFinished). */
    public boolean isActive() {
        return !finished;
    }

    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    /** Advances playback by one tick. */
    public void update() {
        if (finished || sheet == null) {
            return;
        }
        if (++tick < sheet.getTicks(anim, index)) {
            return;
        }
        tick = 0;
        if (++index >= sheet.getFrameCount(anim)) {
            if (loops > 0 && ++played >= loops) {
                index = sheet.getFrameCount(anim) - 1;
                finished = true;
            } else {
                index = 0;
            }
        }
    }

    /** Advances playback by `ms` milliseconds (BaseCanvas.tickDelta), one tick per TICK_MS. */
    public void advanceTime(int ms) {
        elapsed += ms;
        while (elapsed >= Animation.TICK_MS) {
            elapsed -= Animation.TICK_MS;
            update();
        }
    }

    /** Draws the current entry at the player's position on BaseCanvas.canvasGraphics. */
    public void drawCurrentFrame() {
        Graphics g = BaseCanvas.canvasGraphics;
        if (g == null || sheet == null || anim < 0) {
            return;
        }
        sheet.drawFrame(g, anim, index, x, y, 0);
    }

    // ------------------------------------------------------------------------------------------
    // (b) tile layers
    // ------------------------------------------------------------------------------------------

    /** Records the entry count of the boot pack (34 = sounds in "/20"). */
    public static void setEntryCount(int count) {
        entryCount = count;
    }

    /** Records the boot level (100). */
    public static void setLevel(int value) {
        level = value;
    }

    /** Size of the visible area and of one cell, in pixels. */
    public static void setBounds(int viewW, int viewH, int cellW, int cellH) {
        viewWidth = viewW;
        viewHeight = viewH;
        tileWidth = cellW > 0 ? cellW : 24;
        tileHeight = cellH > 0 ? cellH : 24;
    }

    /**
     * Sets layer `layer` up: tiles = entry 2, flags = entry 3 (formats at the top), drawn with
     * frames of `tileset`. wrap repeats the map in both directions; (originX, originY) is the
     * layer's top-left in map pixels. `unused` (null) and `bufferRows` (16) are not needed: the
     * layer is drawn straight to the screen, with no buffer.
     */
    public static void setupLayer(int layer, byte[] tiles, byte[] flags, Object unused, Animation tileset,
            boolean wrap, int bufferRows, int originX, int originY) {
        if (layer < 0 || layer >= LAYERS) {
            return;
        }
        layerTiles[layer] = tiles != null && tiles.length >= 4 ? tiles : null;
        layerFlags[layer] = flags;
        layerSheet[layer] = tileset;
        layerWrap[layer] = wrap;
        layerX[layer] = originX;
        layerY[layer] = originY;
        cameraX[layer] = 0;
        cameraY[layer] = 0;
    }

    /** Top-left of the view in map pixels. */
    public static void setCamera(int layer, int camX, int camY) {
        if (layer >= 0 && layer < LAYERS) {
            cameraX[layer] = camX;
            cameraY[layer] = camY;
        }
    }

    /** Draws the visible cells of a layer. */
    public static void drawLayer(Graphics g, int layer) {
        if (g == null || layer < 0 || layer >= LAYERS || layerTiles[layer] == null || layerSheet[layer] == null) {
            return;
        }
        byte[] map = layerTiles[layer];
        byte[] flags = layerFlags[layer];
        Animation sheet = layerSheet[layer];
        int cols = (map[0] & 0xFF) | (map[1] << 8);
        int rows = (map[2] & 0xFF) | (map[3] << 8);
        if (cols <= 0 || rows <= 0) {
            return;
        }
        int w = viewWidth > 0 ? viewWidth : g.getClipWidth();
        int h = viewHeight > 0 ? viewHeight : g.getClipHeight();
        int left = cameraX[layer] - layerX[layer];
        int top = cameraY[layer] - layerY[layer];
        int c0 = floorDiv(left, tileWidth);
        int r0 = floorDiv(top, tileHeight);
        int c1 = floorDiv(left + w - 1, tileWidth);
        int r1 = floorDiv(top + h - 1, tileHeight);
        for (int r = r0; r <= r1; r++) {
            int mr = r;
            if (layerWrap[layer]) {
                mr = ((r % rows) + rows) % rows;
            } else if (r < 0 || r >= rows) {
                continue;
            }
            for (int c = c0; c <= c1; c++) {
                int mc = c;
                if (layerWrap[layer]) {
                    mc = ((c % cols) + cols) % cols;
                } else if (c < 0 || c >= cols) {
                    continue;
                }
                int cell = mc + mr * cols;
                if (4 + cell >= map.length) {
                    continue;
                }
                int tile = map[4 + cell] & 0xFF;
                if (tile == 0xFF) {
                    continue;
                }
                int f = flags != null && cell < flags.length ? flags[cell] & 7 : 0;
                sheet.drawCell(g, tile, c * tileWidth - left, r * tileHeight - top, f);
            }
        }
    }

    /** Frees a layer. */
    public static void clearLayer(int layer) {
        if (layer >= 0 && layer < LAYERS) {
            layerTiles[layer] = null;
            layerFlags[layer] = null;
            layerSheet[layer] = null;
        }
    }

    private static int floorDiv(int a, int b) {
        int q = a / b;
        if ((a % b != 0) && ((a < 0) != (b < 0))) {
            q--;
        }
        return q;
    }
}
