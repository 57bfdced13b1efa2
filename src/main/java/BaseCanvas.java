/*
 * The abstract full-screen canvas under GameScreen: the frame loop, the resource packs, the string
 * tables and a few drawing, byte and input helpers that the game calls as BaseCanvas.x.
 *
 * RESOURCE PACKS
 * A pack is a jar resource named "/0" ... "/20". Its layout, all numbers little-endian:
 *
 *     u16 count                  number of entries
 *     count times:
 *         u32 length             length of this entry in bytes (0 = empty entry)
 *         length bytes           the entry itself
 *
 * Entries are numbered from 0 in file order. Only one pack is open at a time: openPack(path)
 * makes it the current pack, readResource(i) returns the bytes of entry i, closePack() closes
 * it. The pack is read as a stream, so reading entries in rising order never goes back; asking for
 * an earlier entry reopens the resource. A missing pack or entry reads as null, an empty entry as
 * a zero-length array.
 *
 * ARRAY ENTRIES (readArray)
 *     u8 size                    2 = short[], 4 = int[]
 *     then (length - 1) / size   little-endian values of that size
 *
 * STRING TABLES (pack "/18", entry n = text table n, n < 32)
 *     u16 count                  number of strings
 *     count times:
 *         u16 length             length of the string in bytes
 *         length bytes           the string, UTF-8
 *
 * A table is loaded by GameScreen.loadStrings(n): prepareEntry(n), openPack("/18"),
 * seekEntry(n), then readStringTable(stream) (or readStringTable over readResource(n) when
 * bufferedMode is set) parses it into slot n of loadedData (all string bytes), stringOffsets
 * (start offset of every string plus the end) and stringCounts (string count) and returns n,
 * which the caller keeps in loadedIds[n]. getText((table << 10) | index) then returns string `index` of that table.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly everything is static: there is one canvas, one open pack and one set of string tables.
 */
abstract class BaseCanvas extends Canvas implements Runnable {
    /** Milliseconds per frame aimed at by run(): about 16 frames per second. */
    private static final int FRAME_TIME = 60;

    /** The frame loop and the Metrics sound thread run while this is set. */
    static boolean running;
    /** Milliseconds the last frame took, start to start. */
    static int tickDelta;

    /** Graphics of the frame being painted; set only while tick() runs. */
    static Graphics canvasGraphics;

    /** Logical screen size of the game (Screen.WIDTH x Screen.HEIGHT). */
    static int screenWidth = Screen.WIDTH;
    static int screenHeight = Screen.HEIGHT;
    /** Width of the text area; GameScreen's short drawText wraps at textAreaWidth - 2. */
    static int textAreaWidth = Screen.WIDTH;
    /** Canvas mode and flags, kept for the game; BaseCanvas itself does not read them. */
    static int mode;
    static int flags;

    static Random random = new Random();

    // --- packs ---------------------------------------------------------------------------------
    /** Path of the open pack, or null. */
    private static String packPath;
    /** Number of entries in the open pack. */
    private static int packCount;
    /** Index of the entry whose length field comes next in stream; -1 inside an entry. */
    private static int nextEntry = -1;
    /** The open pack as a stream; after seekEntry(i) it stands at the first byte of entry i. */
    static InputStream stream;
    /** When set, loadStrings reads a table from a byte copy of the entry instead of the stream. */
    static boolean bufferedMode;
    /** int[] table read from pack "/19" entry 0. */
    static int[] resourceTable;

    // --- string tables (32 slots, allocated by GameScreen.loadStrings) ---------------------------
    static int[] loadedIds;
    static byte[][] loadedData;
    static int[][] stringOffsets;
    static int[] stringCounts;
    /** Length of the entry seekEntry stopped at, -1 when there was none. */
    private static int seekLength = -1;
    /** Slot that the next readStringTable(InputStream) fills; set by prepareEntry. */
    private static int pendingSlot = -1;

    // --- keys and pointer ---------------------------------------------------------------------
    /** Bit (1 << action) set for every bound key held down. */
    static int keyMask;
    private static int[] boundKeys = new int[0];
    private static int[] boundActions = new int[0];
    static int pointerX;
    static int pointerY;
    /** Horizontal drag distance of the current touch, from startX. */
    static int dragDistanceX;
    static int startX;
    static int startY;
    static int prevX;
    static int prevY;
    /** Touch regions by slot; a slot filled by initRegion holds -1 (no region) in every cell. */
    static int[][] regionTable;
    static int focusIndex;
    static boolean focusLock;

    /** Shade row cache for fillShade. */
    private static int[] shadeRows;
    private static int shadeColor;
    private static int shadeWidth;

    /**
     * owner is the MIDlet and context its Display; the canvas needs neither after construction.
     * The frame loop is started by the MIDlet with new Thread(canvas).start().
     */
    BaseCanvas(Object owner, Object context) {
        running = true;
    }

    /** One frame of the game: states, drawing and input, drawn through canvasGraphics. */
    public abstract void tick();

    /**
     * The frame loop: repaint and wait for the paint, then sleep for the rest of the frame.
     */
    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long start = System.currentTimeMillis();
            tickDelta = (int) (start - last);
            last = start;
            repaint();
            serviceRepaints();
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * canvasGraphics is valid only during tick(); Config.ticks counts the frames.
     */
    protected void paint(Graphics g) {
        canvasGraphics = g;
        Config.ticks++;
        try {
            tick();
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvasGraphics = null;
    }

    protected void hideNotify() {
    }

    protected void showNotify() {
    }

    // --- keys and pointer ---------------------------------------------------------------------

    /**
     * Binds keyCode to action, so that holding the key sets bit (1 << action) in keyMask. With
     * remove set the binding of keyCode is dropped instead.
     */
    static void bindKey(boolean remove, int keyCode, int action) {
        int n = boundKeys.length;
        for (int i = 0; i < n; i++) {
            if (boundKeys[i] == keyCode) {
                if (remove) {
                    int[] keys = new int[n - 1];
                    int[] actions = new int[n - 1];
                    System.arraycopy(boundKeys, 0, keys, 0, i);
                    System.arraycopy(boundKeys, i + 1, keys, i, n - i - 1);
                    System.arraycopy(boundActions, 0, actions, 0, i);
                    System.arraycopy(boundActions, i + 1, actions, i, n - i - 1);
                    boundKeys = keys;
                    boundActions = actions;
                } else {
                    boundActions[i] = action;
                }
                return;
            }
        }
        if (remove) {
            return;
        }
        int[] keys = new int[n + 1];
        int[] actions = new int[n + 1];
        System.arraycopy(boundKeys, 0, keys, 0, n);
        System.arraycopy(boundActions, 0, actions, 0, n);
        keys[n] = keyCode;
        actions[n] = action;
        boundKeys = keys;
        boundActions = actions;
    }

    /** keyMask bit of a bound key, 0 for an unbound one. */
    private static int boundBit(int keyCode) {
        for (int i = 0; i < boundKeys.length; i++) {
            if (boundKeys[i] == keyCode) {
                return 1 << boundActions[i];
            }
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        keyMask |= boundBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyMask &= ~boundBit(keyCode);
    }

    /** Empties touch region slot `slot`: every cell -1. The slot array must exist. */
    static void initRegion(int slot) {
        if (regionTable == null || regionTable[slot] == null) {
            return;
        }
        int[] region = regionTable[slot];
        for (int i = 0; i < region.length; i++) {
            region[i] = -1;
        }
    }

    protected void pointerPressed(int x, int y) {
        startX = prevX = pointerX = x;
        startY = prevY = pointerY = y;
        dragDistanceX = 0;
    }

    protected void pointerDragged(int x, int y) {
        prevX = pointerX;
        prevY = pointerY;
        pointerX = x;
        pointerY = y;
        dragDistanceX = x - startX;
    }

    protected void pointerReleased(int x, int y) {
        pointerDragged(x, y);
    }

    // --- packs --------------------------------------------------------------------------------

    /**
     * Makes `path` the current pack, closing the one open before. A missing resource leaves no
     * pack open, so every read returns null.
     */
    static void openPack(String path) {
        closePack();
        packPath = path;
        rewind();
    }

    static void closePack() {
        closeStream();
        packPath = null;
        packCount = 0;
    }

    private static void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        stream = null;
        nextEntry = -1;
    }

    /** (Re)opens the current pack and reads its entry count. */
    private static void rewind() {
        closeStream();
        packCount = 0;
        if (packPath == null) {
            return;
        }
        InputStream in = BaseCanvas.class.getResourceAsStream(packPath);
        if (in == null) {
            return;
        }
        stream = in;
        try {
            packCount = readU16(in);
            nextEntry = 0;
        } catch (IOException e) {
            closeStream();
        }
    }

    /**
     * Moves the stream to the first byte of entry i and returns its length, or -1 when there is
     * no such entry.
     */
    private static int positionAt(int i) throws IOException {
        if (packPath == null || i < 0) {
            return -1;
        }
        if (stream == null || nextEntry < 0 || nextEntry > i) {
            rewind();
        }
        if (stream == null || i >= packCount) {
            return -1;
        }
        while (nextEntry < i) {
            skipFully(stream, readU32(stream));
            nextEntry++;
        }
        int length = readU32(stream);
        nextEntry = -1;
        return length;
    }

    /** The bytes of entry i of the current pack; null when missing, empty array when empty. */
    static byte[] readResource(int i) {
        try {
            int length = positionAt(i);
            if (length < 0) {
                return null;
            }
            byte[] data = new byte[length];
            readFully(stream, data, 0, length);
            nextEntry = i + 1;
            return data;
        } catch (IOException e) {
            closeStream();
            return null;
        }
    }

    /**
     * Entry i decoded as an array (see the file header): a short[] or an int[], null when the
     * entry is missing, empty or of an unknown element size.
     */
    static Object readArray(int i) {
        byte[] data = readResource(i);
        if (data == null || data.length == 0) {
            return null;
        }
        int size = data[0];
        if (size == 2) {
            short[] values = new short[(data.length - 1) / 2];
            for (int k = 0; k < values.length; k++) {
                values[k] = readShort(data, 1 + k * 2);
            }
            return values;
        }
        if (size == 4) {
            int[] values = new int[(data.length - 1) / 4];
            for (int k = 0, p = 1; k < values.length; k++, p += 4) {
                values[k] = (data[p] & 0xFF) | ((data[p + 1] & 0xFF) << 8)
                        | ((data[p + 2] & 0xFF) << 16) | ((data[p + 3] & 0xFF) << 24);
            }
            return values;
        }
        return null;
    }

    /**
     * Chooses the string table slot that the next readStringTable(InputStream) fills, and drops what
     * that slot held.
     */
    static void prepareEntry(int slot) {
        pendingSlot = slot;
        if (loadedIds != null && slot >= 0 && slot < loadedIds.length) {
            loadedIds[slot] = -1;
            loadedData[slot] = null;
            stringOffsets[slot] = null;
            stringCounts[slot] = 0;
        }
    }

    /** Leaves stream at the first byte of entry i of the current pack (stream null if none). */
    static void seekEntry(int i) {
        try {
            seekLength = positionAt(i);
        } catch (IOException e) {
            seekLength = -1;
        }
        if (seekLength < 0) {
            closeStream();
        }
    }

    /**
     * Reads one string table from `in` into the slot chosen by prepareEntry, and returns that
     * slot number, or -1 when nothing could be read.
     */
    static int readStringTable(InputStream in) {
        int slot = pendingSlot;
        pendingSlot = -1;
        if (in == null || slot < 0 || loadedIds == null || slot >= loadedIds.length) {
            return -1;
        }
        if (in == stream && seekLength <= 0) {
            // the entry seekEntry found is empty: the stream already holds the next entry
            return -1;
        }
        try {
            int count = readU16(in);
            int[] offsets = new int[count + 1];
            byte[] data = new byte[256];
            int used = 0;
            for (int k = 0; k < count; k++) {
                int length = readU16(in);
                if (used + length > data.length) {
                    int size = data.length * 2;
                    while (size < used + length) {
                        size *= 2;
                    }
                    byte[] bigger = new byte[size];
                    System.arraycopy(data, 0, bigger, 0, used);
                    data = bigger;
                }
                readFully(in, data, used, length);
                offsets[k] = used;
                used += length;
            }
            offsets[count] = used;
            byte[] exact = new byte[used];
            System.arraycopy(data, 0, exact, 0, used);
            loadedData[slot] = exact;
            stringOffsets[slot] = offsets;
            stringCounts[slot] = count;
            return slot;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    // --- text ---------------------------------------------------------------------------------

    /**
     * String (combinedId & 1023) of table (combinedId >> 10); "" when the table is not loaded or
     * has no such string.
     */
    static String getText(int combinedId) {
        int table = combinedId >> 10;
        int index = combinedId & 1023;
        if (loadedIds == null || table < 0 || table >= loadedIds.length || loadedIds[table] < 0
                || index >= stringCounts[table]) {
            return "";
        }
        int[] offsets = stringOffsets[table];
        return decodeUtf8(loadedData[table], offsets[index], offsets[index + 1]);
    }


    /**
     * The number `value` written the way language column `lang` groups digits: a comma for
     * English (0) and Chinese (8), a space for French (2), Russian (10), Polish (12) and Czech
     * (13), a dot for the others (German, Italian, Spanish, Brazilian, Portuguese, Turkish).
     * Unknown columns use the English form. 1234567 in German gives "1.234.567".
     */
    static String formatNumber(int value, int lang) {
        char separator;
        switch (lang) {
            case 1: case 3: case 4: case 5: case 6: case 11:
                separator = '.';
                break;
            case 2: case 10: case 12: case 13:
                separator = ' ';
                break;
            default:
                separator = ',';
                break;
        }
        String digits = Integer.toString(value < 0 ? -value : value);
        if (value == Integer.MIN_VALUE) {
            digits = digits.substring(1);
        }
        StringBuffer sb = new StringBuffer();
        if (value < 0) {
            sb.append('-');
        }
        int n = digits.length();
        for (int k = 0; k < n; k++) {
            if (k > 0 && (n - k) % 3 == 0) {
                sb.append(separator);
            }
            sb.append(digits.charAt(k));
        }
        return sb.toString();
    }

    /** UTF-8 bytes from..to (exclusive) as a String; bad sequences give '?'. */
    private static String decodeUtf8(byte[] b, int from, int to) {
        StringBuffer sb = new StringBuffer(to - from);
        int p = from;
        while (p < to) {
            int c = b[p++] & 0xFF;
            if (c < 0x80) {
                sb.append((char) c);
            } else if (c >= 0xC0 && c < 0xE0 && p < to) {
                sb.append((char) (((c & 0x1F) << 6) | (b[p++] & 0x3F)));
            } else if (c >= 0xE0 && c < 0xF0 && p + 1 < to) {
                sb.append((char) (((c & 0x0F) << 12) | ((b[p] & 0x3F) << 6) | (b[p + 1] & 0x3F)));
                p += 2;
            } else {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    // --- drawing ------------------------------------------------------------------------------

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** setClip on canvasGraphics. */
    static void setClip(int x, int y, int w, int h) {
        canvasGraphics.setClip(x, y, w, h);
    }

    /**
     * Clips canvasGraphics to the area from (left, top) to the right edge `right`, `height` tall.
     * The progress bar passes its filled end as `right`.
     */
    static void clipArea(int left, int top, int right, int height) {
        canvasGraphics.setClip(left, top, right - left, height);
    }

    /** The clip of g. The flag is kept for the callers, which always pass true. */
    static int getClipX(Graphics g, boolean current) {
        return g.getClipX();
    }

    static int getClipY(Graphics g, boolean current) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g, boolean current) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g, boolean current) {
        return g.getClipHeight();
    }

    /** Fills a rectangle in the current colour. */
    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** fillRect on canvasGraphics. */
    static void fillRect(int x, int y, int w, int h) {
        canvasGraphics.fillRect(x, y, w, h);
    }

    /**
     * Darkens the area with the current colour at half opacity. Drawn every frame over a
     * picture that is not redrawn, it fades that picture out to the colour.
     */
    static void fillShade(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int color = 0x80000000 | (g.getColor() & 0xFFFFFF);
        if (shadeRows == null || shadeColor != color || shadeWidth < w) {
            shadeWidth = w;
            shadeColor = color;
            shadeRows = new int[w * 8];
            for (int i = 0; i < shadeRows.length; i++) {
                shadeRows[i] = color;
            }
        }
        for (int row = 0; row < h; row += 8) {
            int rows = h - row < 8 ? h - row : 8;
            g.drawRGB(shadeRows, 0, shadeWidth, x, y + row, w, rows, true);
        }
    }

    /** The backdrop of a screen: the area cleared to black and the title picture on it while it is loaded; clip set to the area. */
    static void drawBackdrop(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0);
        g.fillRect(x, y, w, h);
        Image picture = GameScreen.backdrop();
        if (picture != null) {
            g.drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Outline of a rectangle, w + 1 by h + 1 pixels as Graphics.drawRect draws it. */
    static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static void drawRgb(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int w,
            int h, boolean alpha) {
        g.drawRGB(rgb, offset, scanLength, x, y, w, h, alpha);
    }

    /** Draws image at (x, y) with the anchor; a null image draws nothing. */
    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    // --- bytes and numbers --------------------------------------------------------------------

    static void putByte(byte[] data, int pos, byte value) {
        data[pos] = value;
    }

    /** Little-endian signed 16-bit read: 0x34, 0x12 give 0x1234; 0xFF, 0xFF give -1. */
    static short readShort(byte[] data, int pos) {
        return (short) ((data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8));
    }

    /** A random int from lo to hi, both included. */
    static int randomRange(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }

    /** Stores the canvas mode. */
    static void setMode(int newMode) {
        mode = newMode;
    }

    // --- stream helpers -----------------------------------------------------------------------

    private static int readU16(InputStream in) throws IOException {
        int b0 = in.read();
        int b1 = in.read();
        if ((b0 | b1) < 0) {
            throw new IOException("end of pack");
        }
        return b0 | (b1 << 8);
    }

    private static int readU32(InputStream in) throws IOException {
        int low = readU16(in);
        return low | (readU16(in) << 16);
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new IOException("end of pack");
            }
            off += n;
            len -= n;
        }
    }

    private static void skipFully(InputStream in, int len) throws IOException {
        while (len > 0) {
            long n = in.skip(len);
            if (n <= 0) {
                if (in.read() < 0) {
                    throw new IOException("end of pack");
                }
                n = 1;
            }
            len -= (int) n;
        }
    }
}
