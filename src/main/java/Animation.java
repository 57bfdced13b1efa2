import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation sheet: frames (placeholder rectangles until real art exists), animations made of
 * frame lists, a small playback state, and a text renderer. The fonts (smallFont, bodyFont) are
 * Animations too; their text is drawn with the handset font.
 *
 * <pre>
 * DATA FORMAT read by load(byte[] data, int offset). All numbers little-endian.
 *
 *   s16  signature      any value; -23198 keeps createSprite from turning on setOptimized
 *   u8   paletteCount   P, number of palettes (= layers); 0 is read as 1
 *   u8   fontSize       text size when the sheet is used as a font:
 *                       0 = small, 1 = medium, 2 = large handset font
 *   u16  frameCount     N
 *   N x frame:
 *        s16 width, s16 height     size in pixels (0 = empty frame)
 *        s16 offsetX, s16 offsetY  top-left of the frame relative to the drawing point
 *                                  (e.g. -w/2, -h for a sprite standing on the point;
 *                                  0, 0 for tiles and screen-sized pictures)
 *        P x u32 colour            0xAARRGGBB fill colour of the frame in palette 0..P-1;
 *                                  alpha 0 = invisible frame
 *   u16  animCount      A (may be 0)
 *   A x animation:
 *        u16 length L
 *        L x (u16 frameIndex, u8 ticks)   ticks = frames of display time (0 is read as 1)
 *
 * A frame is a blank placeholder: a rectangle filled with its palette colour.
 * Fonts: the colour of frame 0 in palette p is the text colour for setPalette(p); a font
 * needs only one frame (its size is not used) and no animations.
 * Null or empty data gives an empty sheet (no frames, no animations).
 * </pre>
 *
 * Drawing flags (transform) on all frame draws: bit 0 mirror left-right, bit 1 mirror
 * top-bottom, bit 2 rotate 90 degrees clockwise (applied after the mirrors).
 *
 * Cached images: frames[frame][layer], built from pixels[layer][frame] (ARGB, width*height).
 */
public class Animation {

    /** Milliseconds per animation tick (used for time based stepping). */
    static final int TICK_MS = 66;

    /** MIDP transform for each value of the flags (mirror x, mirror y, rotate 90). */
    private static final int[] TRANSFORM = { 0, 2, 1, 3, 5, 7, 4, 6 };

    /** Text colours used when a font has no frame to take them from. */
    private static final int[] DEFAULT_TEXT_COLOURS = {
        0xFFFFFF, 0xFFE040, 0x40E0FF, 0xFF8040, 0x80FF80, 0xFF80FF
    };

    /** Shared row/pixel buffer; load() grows it to the largest frame seen. */
    static int[] scratch = new int[4096];

    /** Width of the last measure(). */
    private static int measuredWidth;

    /** Line step (height + spacing) of the font that wrapped text last. */
    private static int lastLineStep;

    // ---- frame data ----

    /** Number of frames. */
    int frameCount;

    /** Format signature read from the data. */
    int signature;

    /** Cached images, [frame][layer]; null entries are built on demand. */
    Image[][] frames;

    /** Decoded ARGB pixels, [layer][frame][width*height]; null when not decoded. */
    int[][][] pixels;

    /** Decode tables; callers drop them to free memory (nothing is kept in them here). */
    Object tables;

    /** Progress values written by cinematics (command 25); not used for drawing. */
    int frameX;
    int frameY;

    private int paletteCount = 1;
    private int fontSize;
    private short[] frameW = new short[0];
    private short[] frameH = new short[0];
    private short[] frameOX = new short[0];
    private short[] frameOY = new short[0];
    /** Colour per frame and palette, [frame][palette]. */
    private int[][] colours = new int[0][];
    /** Extra alpha per frame (setFrameAlpha), 255 = as in the data. */
    private int[] frameAlpha = new int[0];
    private boolean[] hidden = new boolean[0];

    /** Frame lists and display ticks, [anim][i]. */
    short[][] animFrames = new short[0][];
    byte[][] animTicks = new byte[0][];

    private boolean optimized;
    private int mode;

    // ---- playback ----

    private int curAnim;
    private int curIndex;
    private int curTick;
    private boolean loop;
    boolean finished;

    // ---- drawing state ----

    int palette;
    private int savedPalette;
    private boolean flashing;

    // ---- text state ----

    private int style;
    private int align;
    private int lineHeight = -1;
    private int spacing;
    private int pageLines;
    private short[] widths;
    private String text;
    /** Last wrapText result, returned again for the same text, width, limit and style. */
    private String wrapCacheText;
    private int wrapCacheWidth;
    private int wrapCacheMax;
    private int wrapCacheStyle;
    private short[] wrapCache;

    public Animation() {
    }

    // ------------------------------------------------------------------------------------------
    // Loading and image building
    // ------------------------------------------------------------------------------------------

    /** Parses the data described at the top of this file, starting at offset. */
    public void load(byte[] data, int offset) {
        frameCount = 0;
        frames = null;
        pixels = null;
        curAnim = 0;
        reset();
        if (data == null || data.length - offset < 6) {
            return;
        }
        int p = offset;
        signature = (short) ((data[p] & 0xFF) | (data[p + 1] << 8));
        p += 2;
        paletteCount = data[p++] & 0xFF;
        if (paletteCount < 1) {
            paletteCount = 1;
        }
        fontSize = data[p++] & 0xFF;
        int n = u16(data, p);
        p += 2;
        frameW = new short[n];
        frameH = new short[n];
        frameOX = new short[n];
        frameOY = new short[n];
        colours = new int[n][paletteCount];
        frameAlpha = new int[n];
        hidden = new boolean[n];
        int largest = 0;
        for (int f = 0; f < n; f++) {
            frameW[f] = (short) u16(data, p);
            frameH[f] = (short) u16(data, p + 2);
            frameOX[f] = (short) u16(data, p + 4);
            frameOY[f] = (short) u16(data, p + 6);
            p += 8;
            for (int c = 0; c < paletteCount; c++) {
                colours[f][c] = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8
                        | (data[p + 2] & 0xFF) << 16 | (data[p + 3] & 0xFF) << 24;
                p += 4;
            }
            frameAlpha[f] = 255;
            if (frameW[f] < 0) frameW[f] = 0;
            if (frameH[f] < 0) frameH[f] = 0;
            if (frameW[f] * frameH[f] > largest) {
                largest = frameW[f] * frameH[f];
            }
        }
        int animCount = u16(data, p);
        p += 2;
        animFrames = new short[animCount][];
        animTicks = new byte[animCount][];
        for (int a = 0; a < animCount; a++) {
            int len = u16(data, p);
            p += 2;
            animFrames[a] = new short[len];
            animTicks[a] = new byte[len];
            for (int i = 0; i < len; i++) {
                animFrames[a][i] = (short) u16(data, p);
                int t = data[p + 2] & 0xFF;
                animTicks[a][i] = (byte) (t < 1 ? 1 : (t > 127 ? 127 : t));
                p += 3;
            }
        }
        frameCount = n;
        if (largest > scratch.length) {
            scratch = new int[largest];
        }
        if (n > 0) {
            // Frame 0 of layer 0 is decoded at once, so callers may edit its pixels.
            decodeFrame(0, 0);
        }
    }

    private static int u16(byte[] d, int p) {
        return (d[p] & 0xFF) | (d[p + 1] & 0xFF) << 8;
    }

    /**
     * Appends the frames and animations of another sheet (Sprite.setFrames). Its frame f becomes
     * frame frameCount + f; palettes it lacks repeat its last palette.
     */
    void append(Animation extra) {
        int old = frameCount;
        int n = old + extra.frameCount;
        frameW = growShorts(frameW, n);
        frameH = growShorts(frameH, n);
        frameOX = growShorts(frameOX, n);
        frameOY = growShorts(frameOY, n);
        int[][] c = new int[n][];
        System.arraycopy(colours, 0, c, 0, old);
        int[] alpha = new int[n];
        System.arraycopy(frameAlpha, 0, alpha, 0, old);
        boolean[] hid = new boolean[n];
        System.arraycopy(hidden, 0, hid, 0, old);
        for (int f = 0; f < extra.frameCount; f++) {
            frameW[old + f] = extra.frameW[f];
            frameH[old + f] = extra.frameH[f];
            frameOX[old + f] = extra.frameOX[f];
            frameOY[old + f] = extra.frameOY[f];
            c[old + f] = new int[paletteCount];
            for (int p = 0; p < paletteCount; p++) {
                c[old + f][p] = extra.colours[f][p < extra.paletteCount ? p : extra.paletteCount - 1];
            }
            alpha[old + f] = 255;
        }
        colours = c;
        frameAlpha = alpha;
        hidden = hid;
        int a0 = animFrames.length;
        int na = a0 + extra.animFrames.length;
        short[][] af = new short[na][];
        byte[][] at = new byte[na][];
        System.arraycopy(animFrames, 0, af, 0, a0);
        System.arraycopy(animTicks, 0, at, 0, a0);
        for (int a = 0; a < extra.animFrames.length; a++) {
            short[] src = extra.animFrames[a];
            af[a0 + a] = new short[src.length];
            for (int i = 0; i < src.length; i++) {
                af[a0 + a][i] = (short) (src[i] + old);
            }
            at[a0 + a] = extra.animTicks[a];
        }
        animFrames = af;
        animTicks = at;
        if (frames != null && frames.length == old) {
            Image[][] img = new Image[n][];
            System.arraycopy(frames, 0, img, 0, old);
            frames = img;
        } else {
            frames = null;
        }
        if (pixels != null) {
            for (int l = 0; l < paletteCount; l++) {
                int[][] px = new int[n][];
                System.arraycopy(pixels[l], 0, px, 0, old);
                pixels[l] = px;
            }
        }
        frameCount = n;
    }

    private static short[] growShorts(short[] a, int n) {
        short[] b = new short[n];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /** Cache build on the 4-argument load(layer, first, last, -1) form: same as cacheFrameImages. */
    public void load(int layer, int first, int last, int unused) {
        cacheFrameImages(layer, first, last, unused);
    }

    /** Number of palettes (layers). */
    public int layerCount() {
        return paletteCount;
    }

    /** Fills pixels[layer][frame] with the frame's colour in palette `layer`. */
    public void decodeFrame(int layer, int frame) {
        if (!validFrame(frame) || layer < 0 || layer >= paletteCount) {
            return;
        }
        if (pixels == null) {
            pixels = new int[paletteCount][frameCount][];
        }
        int size = frameW[frame] * frameH[frame];
        int[] px = pixels[layer][frame];
        if (px == null || px.length != size) {
            px = pixels[layer][frame] = new int[size];
        }
        int c = argb(frame, layer);
        for (int i = 0; i < size; i++) {
            px[i] = c;
        }
        dropImage(frame, layer);
    }

    /**
     * Recolours the layer-0 pixels of a frame with palette `pal`: pixels that have the frame's
     * palette-0 colour get the palette-`pal` colour; their alpha is kept.
     */
    public void applyPalette(int pal, int frame) {
        if (!validFrame(frame) || pal < 0 || pal >= paletteCount) {
            return;
        }
        if (pixels == null || pixels[0][frame] == null) {
            decodeFrame(0, frame);
        }
        int from = colours[frame][0] & 0xFFFFFF;
        int to = colours[frame][pal] & 0xFFFFFF;
        int[] px = pixels[0][frame];
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == from) {
                px[i] = (px[i] & 0xFF000000) | to;
            }
        }
        dropImage(frame, 0);
    }

    /** Builds the cached image of every decoded frame that has none. */
    public void build() {
        if (pixels == null) {
            return;
        }
        for (int l = 0; l < paletteCount; l++) {
            for (int f = 0; f < frameCount; f++) {
                if (pixels[l][f] != null && cachedImage(f, l) == null) {
                    buildImage(f, l);
                }
            }
        }
    }

    /**
     * Builds the cached images of layer `layer` for frames first..last (last -1 = up to the last
     * frame). The 4th argument is not used (callers pass -1).
     */
    public void cacheFrameImages(int layer, int first, int last, int unused) {
        if (layer < 0 || layer >= paletteCount || frameCount == 0) {
            return;
        }
        if (last < 0 || last >= frameCount) {
            last = frameCount - 1;
        }
        if (first < 0) {
            first = 0;
        }
        for (int f = first; f <= last; f++) {
            if (!hidden[f] && cachedImage(f, layer) == null) {
                buildImage(f, layer);
            }
        }
    }

    /** Cache build of frames first..last (-1 = to the end) of layer `layer`. */
    public void cacheFrameRange(int layer, int first, int last) {
        cacheFrameImages(layer, first, last, -1);
    }

    /** Cache build of one frame of layer `layer`. */
    public void setFrame(int layer, int frame) {
        cacheFrameImages(layer, frame, frame, -1);
    }

    /** Frees the cached images and pixels of frames first..last (-1 = to the end). */
    public void dropFrames(int first, int last) {
        if (last < 0 || last >= frameCount) {
            last = frameCount - 1;
        }
        for (int f = first < 0 ? 0 : first; f <= last; f++) {
            dropFrame(f);
        }
    }

    /** Frees the cached images and pixels of frame i; it is then drawn as a plain rectangle. */
    public void dropFrame(int i) {
        if (!validFrame(i)) {
            return;
        }
        if (frames != null) {
            frames[i] = null;
        }
        if (pixels != null) {
            for (int l = 0; l < pixels.length; l++) {
                pixels[l][i] = null;
            }
        }
    }

    /** Hides a part: the frame with that index is not drawn any more. */
    public void hideFrame(int part) {
        if (validFrame(part)) {
            hidden[part] = true;
        }
    }

    /** Sets the extra alpha (0..255) of a frame; 255 keeps the data's colour as it is. */
    public void setFrameAlpha(int frame, int value) {
        if (!validFrame(frame)) {
            return;
        }
        frameAlpha[frame] = value < 0 ? 0 : (value > 255 ? 255 : value);
        for (int l = 0; l < paletteCount; l++) {
            if (pixels != null && pixels[l][frame] != null) {
                decodeFrame(l, frame);
            } else {
                dropImage(frame, l);
            }
        }
    }

    /** Optimised sheets free the decoded pixels of a frame once its image is built. */
    public void setOptimized(boolean on) {
        optimized = on;
    }

    /** Drawing mode kept for callers (1 is set on hint fonts and some sprites); no effect here. */
    public void setMode(int m) {
        mode = m;
    }

    // ------------------------------------------------------------------------------------------
    // Frame queries
    // ------------------------------------------------------------------------------------------

    public int getFrameWidth(int frame) {
        return validFrame(frame) ? frameW[frame] : 0;
    }

    public int getFrameHeight(int frame) {
        return validFrame(frame) ? frameH[frame] : 0;
    }

    /** X offset of the frame's rectangle from the drawing point. */
    public int getFrameX(int frame) {
        return validFrame(frame) ? frameOX[frame] : 0;
    }

    /** Frame index of the i-th entry of animation anim, or -1. */
    public int getFrame(int anim, int i) {
        if (anim < 0 || anim >= animFrames.length || i < 0 || i >= animFrames[anim].length) {
            return -1;
        }
        return animFrames[anim][i];
    }

    /** Number of entries in animation anim (0 if there is no such animation). */
    public int getFrameCount(int anim) {
        if (anim < 0 || anim >= animFrames.length) {
            return 0;
        }
        return animFrames[anim].length;
    }

    /** Display ticks of the i-th entry of animation anim. */
    int getTicks(int anim, int i) {
        if (anim < 0 || anim >= animTicks.length || i < 0 || i >= animTicks[anim].length) {
            return 1;
        }
        return animTicks[anim][i];
    }

    private boolean validFrame(int f) {
        return f >= 0 && f < frameCount;
    }

    // ------------------------------------------------------------------------------------------
    // Playback
    // ------------------------------------------------------------------------------------------

    /** Starts animation s; the same animation keeps running unless it has finished. */
    public void setState(int s) {
        if (s != curAnim || finished) {
            curAnim = s;
            reset();
        }
    }

    /** Current animation. */
    public int getAnimation() {
        return curAnim;
    }

    /** Position inside the current animation. */
    public int getFrame() {
        return curIndex;
    }

    /** Moves to position f inside the current animation. */
    public void setFrame(int f) {
        int len = getFrameCount(curAnim);
        curIndex = f < 0 ? 0 : (len > 0 && f >= len ? len - 1 : f);
        curTick = 0;
    }

    public void setLoop(boolean on) {
        loop = on;
    }

    /** True when a non-looping animation has shown its last entry for its full time. */
    public boolean isFinished() {
        return finished;
    }

    /** Restarts the current animation from its first entry. */
    public void reset() {
        curIndex = 0;
        curTick = 0;
        finished = false;
    }

    /** Advances playback by one tick. */
    public void update() {
        int len = getFrameCount(curAnim);
        if (len == 0 || finished) {
            return;
        }
        if (++curTick < getTicks(curAnim, curIndex)) {
            return;
        }
        curTick = 0;
        if (++curIndex >= len) {
            if (loop) {
                curIndex = 0;
            } else {
                curIndex = len - 1;
                finished = true;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Frame drawing
    // ------------------------------------------------------------------------------------------

    /** Selects the palette used for frames and text (0..layerCount()-1). */
    public void setPalette(int p) {
        palette = p < 0 ? 0 : p;
    }

    /**
     * Flash mode: setSprite(true) remembers the palette so the next setPalette is temporary;
     * setSprite(false) brings the remembered palette back.
     */
    public void setSprite(boolean on) {
        if (on) {
            if (!flashing) {
                savedPalette = palette;
            }
        } else if (flashing) {
            palette = savedPalette;
        }
        flashing = on;
    }

    /** Draws entry `index` of animation `anim` at (x, y). */
    public void drawFrame(Graphics g, int anim, int index, int x, int y, int flags) {
        render(g, getFrame(anim, index), x, y, flags, false);
    }

    /** Draws frame `frame` at (x + dx, y + dy). */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        render(g, frame, x + dx, y + dy, flags, false);
    }

    /** Draws frame `frame` at (x, y) (tiles, pictures). */
    public void drawTile(Graphics g, int frame, int x, int y, int flags) {
        render(g, frame, x, y, flags, false);
    }

    /** Draws frame `frame` so that its transformed rectangle starts at (x, y) (map cells). */
    void drawCell(Graphics g, int frame, int x, int y, int flags) {
        render(g, frame, x, y, flags, true);
    }

    private void render(Graphics g, int f, int x, int y, int flags, boolean topLeft) {
        if (g == null || !validFrame(f) || hidden[f]) {
            return;
        }
        int layer = palette < paletteCount ? palette : paletteCount - 1;
        int c = argb(f, layer);
        Image img = cachedImage(f, layer);
        if (img == null && (c >>> 24) == 0) {
            return;
        }
        if (img == null && ((c >>> 24) < 255 || (pixels != null && pixels[layer][f] != null))) {
            img = buildImage(f, layer);
        }
        int w = img != null ? img.getWidth() : frameW[f];
        int h = img != null ? img.getHeight() : frameH[f];
        if (w <= 0 || h <= 0) {
            return;
        }
        // Rectangle relative to the drawing point, then mirrored/rotated like the image.
        int x0 = frameOX[f], x1 = x0 + w, y0 = frameOY[f], y1 = y0 + h, t;
        if ((flags & 1) != 0) { t = x0; x0 = -x1; x1 = -t; }
        if ((flags & 2) != 0) { t = y0; y0 = -y1; y1 = -t; }
        if ((flags & 4) != 0) {
            t = x0; int t1 = x1;
            x0 = -y1; x1 = -y0;
            y0 = t; y1 = t1;
        }
        if (topLeft) {
            x -= x0;
            y -= y0;
        }
        if (img != null) {
            g.drawRegion(img, 0, 0, w, h, TRANSFORM[flags & 7], x + x0, y + y0,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            int old = g.getColor();
            g.setColor(c & 0xFFFFFF);
            g.fillRect(x + x0, y + y0, x1 - x0, y1 - y0);
            g.setColor(old);
        }
    }

    private int argb(int f, int layer) {
        int c = colours[f][layer];
        int a = (c >>> 24) * frameAlpha[f] / 255;
        return (a << 24) | (c & 0xFFFFFF);
    }

    private Image cachedImage(int f, int layer) {
        if (frames == null || frames.length != frameCount || frames[f] == null) {
            return null;
        }
        return frames[f][layer];
    }

    private void dropImage(int f, int layer) {
        if (frames != null && frames.length == frameCount && frames[f] != null) {
            frames[f][layer] = null;
        }
    }

    private Image buildImage(int f, int layer) {
        if (frameW[f] <= 0 || frameH[f] <= 0) {
            return null;
        }
        if (pixels == null || pixels[layer][f] == null) {
            decodeFrame(layer, f);
        }
        if (frames == null || frames.length != frameCount) {
            frames = new Image[frameCount][];
        }
        if (frames[f] == null) {
            frames[f] = new Image[paletteCount];
        }
        Image img = Image.createRGBImage(pixels[layer][f], frameW[f], frameH[f], true);
        frames[f][layer] = img;
        if (optimized) {
            pixels[layer][f] = null;
        }
        return img;
    }

    /**
     * The cached image of frame `frame` in layer (palette) `layer`, built now if it is not cached
     * yet. An empty or unknown frame gives a 1x1 transparent image, never null.
     */
    public Image getFrameImage(int layer, int frame) {
        Image img = null;
        if (validFrame(frame) && layer >= 0 && layer < paletteCount) {
            img = cachedImage(frame, layer);
            if (img == null) {
                img = buildImage(frame, layer);
            }
        }
        if (img == null) {
            img = Image.createRGBImage(new int[1], 1, 1, true);
        }
        return img;
    }

    /** Shared int buffer (at least 4096 ints); a larger array passed in becomes the buffer. */
    public static int[] getPixelBuffer(int[] hint) {
        if (hint != null && hint.length > scratch.length) {
            scratch = hint;
        }
        return scratch;
    }

    // ------------------------------------------------------------------------------------------
    // Text (handset font)
    // ------------------------------------------------------------------------------------------

    private Font font() {
        int size = fontSize == 2 ? Font.SIZE_LARGE : (fontSize == 1 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        return Font.getFont(Font.FACE_SYSTEM, style == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size);
    }

    private int textColour() {
        if (frameCount > 0) {
            int p = palette < paletteCount ? palette : paletteCount - 1;
            return colours[0][p] & 0xFFFFFF;
        }
        return DEFAULT_TEXT_COLOURS[palette % DEFAULT_TEXT_COLOURS.length];
    }

    /** Width of one character. */
    public int charWidth(int c) {
        return font().charWidth((char) c);
    }

    /** Measures text; the result is read with getMeasuredWidth(). */
    public void measure(String s) {
        measuredWidth = s == null ? 0 : font().stringWidth(s);
    }

    public static int getMeasuredWidth() {
        return measuredWidth;
    }

    /** Height of one line (the font height unless setLineHeight changed it). */
    public int getLineHeight() {
        return lineHeight < 0 ? font().getHeight() : lineHeight;
    }

    public void setLineHeight(int h) {
        lineHeight = h;
    }

    /** Extra pixels between lines. */
    public int getLineSpacing() {
        return spacing;
    }

    public void setSpacing(int gap) {
        spacing = gap;
    }

    /** Line step (height + spacing) of the font that wrapped text last. */
    public static int scale() {
        if (lastLineStep <= 0) {
            return Font.getDefaultFont().getHeight();
        }
        return lastLineStep;
    }

    /** 0 = plain, 1 = bold. */
    public int getStyle() {
        return style;
    }

    public void setStyle(int s) {
        style = s;
    }

    /** 1 = text drawn with a dark outline, 0 = plain text. */
    public void setOutline(int a) {
        align = a;
    }

    /** Restores the default style, outline and line spacing. */
    public void resetStyle() {
        style = 0;
        align = 0;
        spacing = 0;
    }

    /** Lines per page used by drawWrapped/drawTextPage when no count is given. */
    public void setLineCount(int n) {
        pageLines = n;
    }

    /** Restores the default layout: no page limit. */
    public void resetLayout() {
        pageLines = 0;
    }

    /** Glyph width table of the bitmap font; widths come from the handset font instead. */
    public void setWidths(short[] table) {
        widths = table;
    }

    /**
     * Names the text about to be drawn (hint text); it stays remembered until releaseText.
     * Its wrap is not computed here because the width is not known yet.
     */
    public void setText(String s) {
        text = s;
    }

    /** Forgets the cached wrap (and the remembered text) of this text. */
    public void releaseText(String s) {
        if (s == null || s.equals(wrapCacheText)) {
            wrapCacheText = null;
            wrapCache = null;
        }
        if (s == null || s.equals(text)) {
            text = null;
        }
    }

    /** Draws one line of text at (x, y) with a Graphics anchor (VCENTER allowed). */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawAnchored(g, s, x, y, anchor, false);
    }

    /** Like drawString, with a dark shadow one pixel down and right. */
    public void drawStringShadow(Graphics g, String s, int x, int y, int anchor) {
        drawAnchored(g, s, x, y, anchor, true);
    }

    private void drawAnchored(Graphics g, String s, int x, int y, int anchor, boolean shadow) {
        if (g == null || s == null) {
            return;
        }
        Font font = font();
        int w = font.stringWidth(s);
        int h = font.getHeight();
        drawLine(g, font, s, alignX(x, anchor, w), alignY(y, anchor, h, font.getBaselinePosition()), shadow);
    }

    /**
     * Draws lines first.. of wrapped text (lines from wrapText). maxLines < 0 draws all lines
     * (or one page after setLineCount). The anchor places the whole block.
     */
    public void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int maxLines, int anchor) {
        if (g == null || s == null || lines == null) {
            return;
        }
        if (first < 0) {
            first = 0;
        }
        int n = lines[0] - first;
        if (maxLines >= 0 && maxLines < n) {
            n = maxLines;
        } else if (maxLines < 0 && pageLines > 0 && pageLines < n) {
            n = pageLines;
        }
        if (n <= 0) {
            return;
        }
        Font font = font();
        int lh = getLineHeight();
        int step = lh + spacing;
        int top = alignY(y, anchor, n * lh + (n - 1) * spacing, font.getBaselinePosition());
        int inset = (lh - font.getHeight()) / 2;
        for (int k = 0; k < n; k++) {
            int line = first + k;
            int start = lineStart(s, lines, line);
            int end = lines[(line << 1) + 1];
            if (end < start) {
                end = start;
            }
            int w = lines[(line << 1) + 2];
            drawLine(g, font, s.substring(start, end), alignX(x, anchor, w), top + k * step + inset, false);
        }
    }

    /**
     * Draws one page of wrapped text, left/top aligned at (x, y): lines first..first+count-1,
     * `step` pixels apart, showing only the first charLimit characters counted from the start
     * of the page (typewriter effect).
     */
    public void drawTextPage(Graphics g, String s, short[] lines, int x, int y, int first, int count, int step, int charLimit) {
        if (g == null || s == null || lines == null) {
            return;
        }
        if (count <= 0) {
            count = pageLines > 0 ? pageLines : lines[0];
        }
        if (first < 0) {
            first = 0;
        }
        Font font = font();
        int pageStart = first > 0 && first <= lines[0] ? lines[((first - 1) << 1) + 1] : 0;
        int limit = pageStart + charLimit;
        for (int k = 0; k < count && first + k < lines[0]; k++) {
            int line = first + k;
            int start = lineStart(s, lines, line);
            int end = lines[(line << 1) + 1];
            if (end > limit) {
                end = limit;
            }
            if (end <= start) {
                break;
            }
            drawLine(g, font, s.substring(start, end), x, y + k * step, false);
        }
    }

    /**
     * Wraps text into lines no wider than width. Result: [0] = line count, [(k<<1)+1] = end
     * offset of line k (exclusive, trailing spaces not included), [(k<<1)+2] = pixel width of
     * line k. Lines break at spaces (a word wider than a line is cut) and at '\n'. maxLines
     * <= 0 means no limit. There is always at least one (maybe empty) line.
     */
    public short[] wrapText(String s, int width, int maxLines) {
        if (s == null) {
            s = "";
        }
        Font font = font();
        lastLineStep = getLineHeight() + spacing;
        if (wrapCache != null && s.equals(wrapCacheText) && width == wrapCacheWidth && maxLines == wrapCacheMax
                && style == wrapCacheStyle) {
            return wrapCache;
        }
        int len = s.length();
        short[] out = new short[1 + 2 * 8];
        int count = 0;
        int pos = 0;
        while (true) {
            int lineW = 0;
            int lastSpace = -1;
            int i = pos;
            int end;
            boolean broke = false;
            while (i < len) {
                char c = s.charAt(i);
                if (c == '\n') {
                    break;
                }
                int cw = font.charWidth(c);
                if (lineW + cw > width && i > pos) {
                    broke = true;
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
                lineW += cw;
                i++;
            }
            end = i;
            if (broke && lastSpace > pos) {
                end = lastSpace;
            }
            int next = nextStart(s, end);
            while (end > pos && s.charAt(end - 1) == ' ') {
                end--;
            }
            if (1 + 2 * (count + 1) > out.length) {
                short[] bigger = new short[out.length * 2];
                System.arraycopy(out, 0, bigger, 0, out.length);
                out = bigger;
            }
            out[(count << 1) + 1] = (short) end;
            out[(count << 1) + 2] = (short) font.substringWidth(s, pos, end - pos);
            count++;
            if (next >= len || (maxLines > 0 && count >= maxLines)) {
                break;
            }
            pos = next;
        }
        short[] result = new short[1 + 2 * count];
        System.arraycopy(out, 0, result, 0, result.length);
        result[0] = (short) count;
        wrapCacheText = s;
        wrapCacheWidth = width;
        wrapCacheMax = maxLines;
        wrapCacheStyle = style;
        wrapCache = result;
        return result;
    }

    /** Start of line k: after the previous line's end, its spaces and one '\n'. */
    private static int lineStart(String s, short[] lines, int k) {
        if (k <= 0) {
            return 0;
        }
        return nextStart(s, lines[((k - 1) << 1) + 1]);
    }

    private static int nextStart(String s, int end) {
        int len = s.length();
        if (end > len) {
            return len;
        }
        while (end < len && s.charAt(end) == ' ') {
            end++;
        }
        if (end < len && s.charAt(end) == '\n') {
            end++;
        }
        return end;
    }

    private static int alignX(int x, int anchor, int w) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        return x;
    }

    private static int alignY(int y, int anchor, int h, int baseline) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - h;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            return y - baseline;
        }
        return y;
    }

    private void drawLine(Graphics g, Font font, String s, int x, int y, boolean shadow) {
        if (s.length() == 0) {
            return;
        }
        Font oldFont = g.getFont();
        int oldColour = g.getColor();
        g.setFont(font);
        int anchor = Graphics.TOP | Graphics.LEFT;
        if (shadow || align == 1) {
            g.setColor(0);
            if (shadow) {
                g.drawString(s, x + 1, y + 1, anchor);
            }
            if (align == 1) {
                g.drawString(s, x - 1, y, anchor);
                g.drawString(s, x + 1, y, anchor);
                g.drawString(s, x, y - 1, anchor);
                g.drawString(s, x, y + 1, anchor);
            }
        }
        g.setColor(textColour());
        g.drawString(s, x, y, anchor);
        g.setFont(oldFont);
        g.setColor(oldColour);
    }
}
