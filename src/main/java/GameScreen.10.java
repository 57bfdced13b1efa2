/*
 * Static helpers behind the game canvas. They cover a full-screen color fade, a scrolling fire
 * effect, rectangle and distance math, an in-place actor quicksort, tiled translucent fills,
 * sprite-set decoding, and lookups in parallel id, flag and value tables. A fade starts with
 * startFade, which sets the color and per-frame step; drawFade is then called every frame and
 * fills the screen through makeColorImage and fillTiled. fillTiled brackets its drawing with
 * saveClip and restoreClip, which share the single clipRect slot. loadSpriteSet decodes one
 * packedFrames entry into loadedSprites, which updateAll then advances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas implements Drawable, Screen, Runnable
{
    static Animation font;
    private static Sprite[] menuSprites = null;
    public static Animation[] animations = new Animation[6];
    public static Sprite[] sprites;
    private static int[] levelCodes;
    private static boolean paused;
    public static boolean hasFocus;
    private static Graphics graphics;
    private static boolean alternateMusic;
    private static boolean clipped;
    public static int currentState;
    private static int[] levelData;
    private static boolean hidden;
    private static int[] colorTable;
    private static int[] defaultItems;
    static final int[] screenModes;
    public static int agentIndex;
    public static boolean needsFlush;
    public static int energy;
    public static int bonusTimer;
    public static boolean audioOn;
    public static int frameCounter;
    public static int countdown;
    private static Actor[] actorPool;
    private static final int[] argCounts;
    private static final int[] colorPalette;
    private static final int[] dirOffsets;
    public static int menuCol;
    private static int[][] commandTable;
    private static final int[] keyMapC;
    private static boolean locked;
    static boolean listEnabled;
    private static boolean redrawNeeded;
    private static Menu dialogMenu;
    public static byte[] entityData;
    private static int[] requiredSprites;
    private static byte[][] frameData;
    private static String languageCode;
    private static byte[][][] cinematicTracks;
    private static boolean fireReady;
    public static int[] fireColors;
    public static boolean fireEnabled;
    private static int fadeAlpha;
    private static boolean fadeInward;
    private static boolean fadeDone;
    private static int fadeColor;
    private static int fadeStep;
    /**
     * 128 ARGB entries indexed by fire heat; buildPalette fills them in four bands of 32.
     */
    private static int[] firePalette;
    /**
     * Heat values, 16 per row over 128 rows; the last two rows are the random heat source refilled
     * on each updateFire.
     */
    private static byte[] fireBuffer;
    /**
     * ARGB output of updateFire: each of the 126 computed rows is written and then copied into the
     * following 16 entries, so every row appears twice.
     */
    private static int[] fireRow;
    /**
     * Holds x, y, width, height from saveClip; there is one slot, so saves cannot nest.
     */
    private static int[] clipRect;
    public static Actor player2;
    private static Actor activePanel;
    public static Actor[] actors;
    public static int actorCount;
    private static boolean disabled;
    private static int tintColor;
    private static boolean tintEnabled;
    /**
     * Per cache slot: [0] is a usage countdown that makeColorImage sets to 4 and fillTiled lowers;
     * [1] is the ARGB color of that slot's tile.
     */
    private static int[][] imageCacheMeta;
    private static Image[] imageCache;
    /**
     * -1 means the tile cache has not been allocated yet; otherwise it is the slot makeColorImage
     * chose last, which fillTiled draws.
     */
    private static int cacheIndex;
    private static byte[][] packedFrames;
    private static Actor[] loadedSprites;
    private static int loadCount;
    private static int currentSet;
    static boolean loading;
    static boolean updating;
    private static int stringSlots;
    private static String[] stringTable;
    /**
     * Two entries per idTable index: the entry at index*2 is the cost checked by isAvailable, and
     * getValue picks index*2 plus the flag.
     */
    private static short[] valueTable;
    static byte[] flagTable;
    private static short[] idTable;
    private static int pointsLeft;
    private static int cooldown;
    private static int cooldown2;
    private static String statusText;
    /**
     * Rows of frame, start, end and agent; an agent of -1 matches every agentIndex.
     */
    private static short[][] entryTable;

    /** Fade effects */

    private static void drawFade(Graphics graphics)
    {
        // The inward branch lowers alpha by fadeStep after each draw, clamps at 0 and then turns
        // itself off.
        if (fadeInward)
        {
            // fadeAlpha stays within 0..255, so shifting it by 24 puts it exactly into the alpha
            // byte over the 24-bit color.
            makeColorImage(fadeAlpha << 24 | (fadeColor & 0xFFFFFF));
            fillTiled(graphics, 0, 0, Screen.width, Screen.height);
            if ((fadeAlpha -= fadeStep) <= 0)
            {
                fadeAlpha = 0;
                fadeInward = false;
            }
        }
        // The outward branch keeps drawing and raising alpha up to 255 until stopFade2 clears it,
        // so the screen stays covered once the fade ends.
        if (fadeDone)
        {
            makeColorImage(fadeAlpha << 24 | (fadeColor & 0xFFFFFF));
            fillTiled(graphics, 0, 0, Screen.width, Screen.height);
            fadeAlpha = Math.min(255, fadeAlpha + fadeStep);
        }
    }

    private static void startFade(int color, int duration)
    {
        fadeAlpha = 0;
        fadeColor = color & 0xFFFFFF;
        fadeInward = false;
        fadeDone  = true;
        // A duration of 0 or less falls back to Screen.defaultStep and avoids dividing by zero.
        // For example, a duration of 30 gives a step of 8, so alpha reaches the 255 cap after 32
        // calls.
        fadeStep = duration > 0 ? 255 / duration : Screen.defaultStep;
    }

    /** Stop fading */

    static void stopFade2()
    {
        fadeDone  = false;
        fadeInward = false;
    }

    /** Fire palette */

    static void buildPalette(boolean flag)
    {
        // Does nothing until fireRow has been allocated.
        if (fireRow == null)
            return;
        if (!flag)
        {
            // Heat 0-31 ramps alpha from 0 to 248 over a fixed orange. 32-63 is opaque with green
            // rising from 128 to 252. 64-95 raises blue from 0 to 248, and 96-127 is opaque white.
            // For example, entry 10 has alpha 80.
            for (int i = 0; i < 32; i++)
            {
                firePalette[i] =  (i << 3 & 0xff) << 24 |  (255 << 16) |  (104 << 8) | 0;
                firePalette[i + 32] =  (255 << 24) |  (255 << 16) | (128 + (i << 2 & 0xff) << 8) | 0;
                firePalette[i + 64] =  (255 << 24) |  (255 << 16) |  (255 << 8) |  (( (i << 3 & 0xff)));
                firePalette[i + 96] =  (255 << 24) |  (255 << 16) |  (255 << 8) |  (255);
            }
        }
        else
        {
            // Here the first band ramps alpha over one fixed blue color, the next two bands are
            // that color fully opaque, and the last band is white.
            for (int i = 0; i < 32; i++)
            {
                firePalette[i] =  (i << 3 & 0xff) << 24 | (28 <<  16) | (183 <<  8) |  (255);
                firePalette[i + 32] =  (255 << 24) | (28 <<  16) | (183 <<  8) |  (255);
                firePalette[i + 64] =  (255 << 24) | (28 <<  16) | (183 <<  8) |  (255);
                firePalette[i + 96] =  (255 << 24) |  (255 << 16) |  (255 << 8) |  (255);
            }
        }
    }

    /** Fire effect */

    static void updateFire()
    {
        // Skipped while fireReady is set or before the output array exists.
        if (fireReady || fireRow == null)
            return;
        // Reseeds indices 2016..2047, the bottom two rows, with 0 or 127 at random on every call.
        for (int i = (128 - 2) * 16; i < 128 * 16; i++)
            fireBuffer[i] = (byte)(127 * (random.nextInt() & 1));
        // i walks the heat buffer one row at a time; i2 walks the output two rows at a time.
        int i = 0;
        int i2 = 0;
        for (int j = 0; j < 128 - 2; j++)
        {
            int temp = i + 16;
            int temp2 = temp + 16;
            for (int k = 0; k <= 0; k++)
            {
                // Averages the left, center and right cells of the row below, plus the cell two
                // rows below, then cools by 1. Columns wrap through &15. For example,
                // 127+127+0+127 = 381, shifted by 2 gives 95, and the result is 94. Since no value
                // exceeds 127, the palette index stays in range.
                int val = fireBuffer[temp + k] + fireBuffer[temp + (k - 1 & 15)] + fireBuffer[temp + (k + 1 & 15)] + fireBuffer[temp2 + k] >> 2;
                if (val > 0)
                    val--;
                fireBuffer[i + k] = (byte)val;
                fireRow[i2 + k] = firePalette[val];
            }

            // Interior columns read their three neighbors in sequence and need no wrapping.
            for (int k = 1; k < 16 - 1; k++)
            {
                int l = temp + k - 1;
                int val = fireBuffer[l++] + fireBuffer[l++] + fireBuffer[l] + fireBuffer[temp2 + k] >> 2;
                if (val > 0)
                    val--;
                fireBuffer[i + k] = (byte)val;
                fireRow[i2 + k] = firePalette[val];
            }

            // The last column wraps its right neighbor around to column 0.
            for (int k = 16 - 1; k < 16; k++)
            {
                int val = fireBuffer[temp + k] + fireBuffer[temp + (k - 1 & 15)] + fireBuffer[temp + (k + 1 & 15)] + fireBuffer[temp2 + k] >> 2;
                if (val > 0)
                    val--;
                fireBuffer[i + k] = (byte)val;
                fireRow[i2 + k] = firePalette[val];
            }

            i2 += 16;
            // Duplicates the row just computed into the next output row, which doubles the
            // effect's height.
            for (int l = 1; l < 2; l++)
            {
                System.arraycopy(fireRow, i2 - 16, fireRow, i2, 16);
                i2 += 16;
            }

            i += 16;
        }
    }

    static int blendRed(int r, int blend, int color)
    {
        return r + ((color = scaleRed(color, weight(blend))));
    }

    static int blendGreen(int g, int blend, int color)
    {
        return g + ((color = scaleGreen(color, weight(blend))));
    }

    static int scaleRed(int color, int scale)
    {
        // The factor works in 1/256 units, so a factor of 256 leaves color unchanged.
        return (color * redScale(scale)) / 256;
    }

    static int scaleGreen(int color, int scale)
    {
        return (color * greenScale(scale)) / 256;
    }

    /** Collision check */

    static boolean rectsIntersect(int[] rect1, int[] rect2)
    {
        // Rectangles are [left, top, right, bottom] and inclusive, so rectangles sharing an edge
        // count as intersecting. For example, [0,0,10,10] and [10,5,20,20] intersect.
        if (rect1[0] > rect2[2])
            return false;
        if (rect1[2] < rect2[0])
            return false;
        if (rect1[1] > rect2[3])
            return false;
        if (rect1[3] < rect2[1])
            return false;
        return true;
    }

    static boolean pointInRect(int x, int y, int[] rect)
    {
        // Points on the border count as inside.
        if (x < rect[0])
            return false;
        if (x > rect[2])
            return false;
        if (y < rect[1])
            return false;
        if (y > rect[3])
            return false;
        return true;
    }

    /** Approximate length of (dx, dy) without a square root */
    public static int approxDistance(int dx, int dy)
    {
        if (dx < 0)
            dx = -dx;
        if (dy < 0)
            dy = -dy;
        int min, max;
        if (dx < dy)
        {
            min = dx;
            max = dy;
        }
        else
        {
            min = dy;
            max = dx;
        }
        // Computes (246*max + 102*min) / 256, roughly 0.96*max + 0.4*min. For example, dx 3 and dy
        // 4 give (984 + 306) >> 8 = 5.
        return  (max << 8) - (max << 3) - (max << 1) + (min << 6) + (min << 5) + (min << 2) + (min << 1) >> 8;
    }

    /** Math functions */

    public static int clamp(int value, int min, int max)
    {
        return Math.min(Math.max(value, min), max);
    }

    static int normalizeAngle(int angle, int min, int max)
    {
        // Wraps into 0..359. For example, -30 becomes 330 and 725 becomes 5.
        while (angle < 0)
            angle += 360;
        for (; angle >= 360; angle -= 360){}
        return angle;
    }

    /** Quicksort of actors */

    private static void sortSprites(Actor[] list, int low, int high)
    {
        int last;
        // Quicksort with list[low] as the pivot. It recurses on the lower part and loops on the
        // upper part by moving low past the pivot.
        for (; low < high; low = last + 1)
        {
            last = low;
            for (int i = low + 1; i <= high; i++)
            {
                // Elements that precede the pivot are swapped into the block just after low; last
                // marks the end of that block.
                if (list[i].precedes(list[low]))
                {
                    last++;
                    activePanel = list[last];
                    list[last] = list[i];
                    list[i] = activePanel;
                    activePanel = null;
                }
            }

            // Moves the pivot into its final place. activePanel serves only as the swap temporary
            // and is cleared after each use.
            activePanel = list[last];
            list[last] = list[low];
            list[low] = activePanel;
            activePanel = null;
            sortSprites(list, low, last - 1);
        }
    }

    /** Reset counters */

    static void resetState()
    {
        audioOn = false;
        countdown = 8;
        frameCounter = 0;
        bonusTimer = 0;
        disabled = true;
    }

    static int log2(int value)
    {
        int log = 0;
        // Floor of log base 2. Values of 1 or less give 0, and 10 gives 3.
        while (value > 1)
        {
            value >>= 1;
            log++;
        }
        return log;
    }

    private static int colorForIndex(int color)
    {
        switch (color)
        {
        case 2:
            return 0xff0000;

        case 3:
            return 65280;

        case 4:
            return 255;

        case 5:
            return 0xffffff;

        case 6:
            return 0xffff00;

        case 7:
            return 0xf8e048;
        }
        // Indices outside 2..7 give 0.
        return 0;
    }

    /** Save and restore the clip */

    static void saveClip()
    {
        // Reads the clip from buffer, while restoreClip applies it to the Graphics passed in.
        clipRect[0] = BaseCanvas.clipX(buffer, true);
        clipRect[1] = BaseCanvas.clipY(buffer, true);
        clipRect[2] = BaseCanvas.clipWidth(buffer, true);
        clipRect[3] = BaseCanvas.clipHeight(buffer, true);
    }

    static void restoreClip(Graphics g)
    {
        setClip(g, clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

    /** Set clip inside screen */

    static void setClipClamped(Graphics g, int x, int y, int width, int height)
    {
        // A negative origin shrinks the size by the overshoot. For example, x -10 with width 50
        // becomes x 0 with width 40.
        if (x < 0)
        {
            width = Math.max(0, width + x);
            x = 0;
        }
        if (y < 0)
        {
            height = Math.max(0, height + y);
            y = 0;
        }
        if (x + width > Screen.width)
            width = Screen.width - x;
        if (y + height > Screen.height)
            height = Screen.height - y;
        setClip(g, x, y, width, height);
    }

    /** Clear all sprites */

    private static void clearSprites()
    {
        // finishAll runs first; entries are then only marked unused, and actorCount and the array
        // stay as they were.
        finishAll();
        needsFlush = false;
        for (int i = 0; i < actorCount; i++)
        {
            Actor actor;
            if ((actor = actors[i]) != null)
                actor.inUse = false;
        }
    }

    /** Sprite tint */

    static void resetTint()
    {
        tintColor = 0xffffff;
        // Needs player2 to be set; tinting is on only while player2 is not idle.
        tintEnabled = !(player2.isIdle());
    }

    /** Sprite helpers */

    static void swapFrames(Animation animation, int frame1, int frame2)
    {
        Image images[][] = animation.frames;
        // Swaps the two frames' image arrays only when both exist; otherwise nothing changes.
        if (images != null && images[frame1] != null && images[frame2] != null)
        {
            Image image[] = images[frame1];
            images[frame1] = images[frame2];
            images[frame2] = image;
        }
    }

    private static int getWidthFor(int mode)
    {
        // Modes other than 0 and 1 keep the screen width.
        int width = Screen.width;
        switch (mode)
        {
        case 0:
            width = ((Image) null).getWidth();
            break;

        case 1:
            width = animations[2].getFrameWidth(0);
            break;
        }
        return width;
    }

    private static int getDirection()
    {
        int dir;
        // Only screen mode 4 for the current agent gives -1; every other mode gives 1.
        switch (screenModes[agentIndex])
        {
        default:
            dir = 1;
            break;

        case 4:
            dir = -1;
            break;
        }
        return dir;
    }

    private static void makeColorImage(int color)
    {
        // Allocates the four-slot cache on the first call.
        if (cacheIndex == -1)
        {
            imageCache = new Image[4];
            imageCacheMeta = new int[4][2];
            cacheIndex = 0;
        }
        // Stops at the first slot that has this color, has a usage count of 0, or is the last
        // slot. The loop may therefore pick an aged-out slot ahead of a matching one, and the last
        // slot is the fallback.
        for (cacheIndex = 0; cacheIndex < imageCacheMeta.length; cacheIndex++)
            if (imageCacheMeta[cacheIndex][1] == color || cacheIndex == imageCacheMeta.length - 1 || imageCacheMeta[cacheIndex][0] == 0)
                break;
        // Checking for a null image matters because fresh slots hold color 0, which would
        // otherwise match a request for fully transparent black.
        boolean cached = imageCacheMeta[cacheIndex][1] == color && imageCache[cacheIndex] != null;
        if (!cached)
        {
            // Fills a 32x32 tile (1024 pixels) with the color, keeping its alpha.
            int rgbData[] = new int[1024];
            for (int i = 0; i < rgbData.length; i++)
                rgbData[i] = color;
            imageCache[cacheIndex] = Image.createRGBImage(rgbData, 32, 32, true);
            imageCacheMeta[cacheIndex][1] = color;
        }
        // Marks the slot as recently used; four fills without use let makeColorImage reuse it.
        imageCacheMeta[cacheIndex][0] = 4;
    }

    private static void fillTiled(Graphics g, int x, int y, int width, int height)
    {
        // A negative size draws nothing.
        if (width < 0 || height < 0)
            return;
        if (x < 0)
        {
            width = Math.max(0, width + x);
            x = 0;
        }
        if (y < 0)
        {
            height = Math.max(0, height + y);
            y = 0;
        }
        if (x + width > Screen.width)
            width = Screen.width - x;
        if (y + height > Screen.height)
            height = Screen.height - y;
        if (width > 0 && height > 0)
        {
            // Ages every slot once per fill, including the one in use, which makeColorImage had
            // just raised back to 4.
            for (int i = 0; i < imageCacheMeta.length; i++)
                if (imageCacheMeta[i][0] > 0)
                    imageCacheMeta[i][0]--;

            saveClip();
            setClipClamped(g, x, y, width, height);
            // Tile counts round up with one spare. For example, a width of 240 gives 8 tiles (256
            // pixels), and the clip trims the excess.
            int tileX = width / 32 + 1;
            int tileY = height / 32 + 1;
            int startX = x;
            for (int i = 0; i < tileY; i++)
            {
                x = startX;
                for (int j = 0; j < tileX; j++)
                {
                    // Draws whichever slot makeColorImage chose last, so makeColorImage must be
                    // called before this.
                    Image image = imageCache[cacheIndex];
                    drawImage(buffer, image, x, y, 20);
                    x += 32;
                }
                y += 32;
            }
            restoreClip(g);
        }
    }

    /** Packed data */

    private static void initData()
    {
        // Creates 33 empty slots; loadSprites and loadSpriteSet read specific slots by index.
        packedFrames = new byte[33][];
        for (int i = 0; i < 33; i++)
            packedFrames[i] = null;
    }

    private static void loadSprites(int sceneId)
    {
        // Does nothing until slot 2 holds data.
        if (packedFrames[2] == null)
            return;
        loadCinematics(packedFrames[2]);
        // Creates only the sprites flagged 1 in requiredSprites that do not exist yet; existing
        // sprites are kept.
        for (int i = 0; i < requiredSprites.length; i++)
            if (requiredSprites[i] == 1 && sprites[i] == null)
                sprites[i] = createSprite(i);
     }

    /** Sprite cache */

    private static void clearCache()
    {
        for (int i = 0; i < loadedSprites.length; i++)
            if (loadedSprites[i] != null)
                loadedSprites[i] = null;

    }

    private static void loadSpriteSet(int set)
    {
        // Asking for the current set again costs nothing. currentSet is updated before parsing, so
        // a load that fails partway is not retried.
        if (currentSet == set)
            return;
        loading = true;
        currentSet = set;
        clearCache();
        short[] values = new short[50];
        int pos = 0;
        loadCount = 0;
        try
        {
            while (pos < packedFrames[set].length)
            {
                // Each record is a count byte followed by that many little-endian 16-bit values.
                // The low byte is read unsigned and the high byte signed, so bytes 0x34 and 0x12
                // give 0x1234.
                byte count = packedFrames[set][pos++];
                // The 50-entry values array is reused for every record.
                for (int k = 0; k < count; k++)
                    values[k] = (short)  ((  (packedFrames[set][pos++] & 0xFF) +  (packedFrames[set][pos++] << 8)));
                Actor frame = new Actor(count, values);
                loadedSprites[loadCount++] = frame;
            }
        }
        catch (Exception _ex){}
        loading = false;
    }

    /** Update cached sprites */

    private static void updateAll()
    {
        updating = true;
        int i = 0;
        try
        {
            while (i < loadedSprites.length)
            {
                if (loadedSprites[i] != null)
                    loadedSprites[i].update();
                i++;
            }
        }
        catch (Exception _ex) {}
        updating = false;
    }

    /** String table */

    static String getString(int key)
    {
        // Keys are folded modulo stringSlots, so keys that differ by stringSlots share a slot. For
        // example, with 16 slots, key 35 uses slot 3.
        int offset = key % stringSlots;
        return stringTable[offset];
    }

    private static void putString(int index , String text)
    {
        int offset = index % stringSlots;
        stringTable[offset] = text;
    }

    /** HUD */

    private static void drawHud(int leftSide, int rightSide)
    {
        // The hidden flag suppresses the HUD only in menu columns 0 and 3.
        if (hidden && (menuCol == 0 || menuCol == 3))
            return;
        if (leftSide == 0)
        {
            // In state 2 within menu columns 0 or 3, the left icon comes from sprites[25] (frame
            // 21 when locked, 20 otherwise); elsewhere it is sprites[26] frame 4.
            if (currentState == 2 && (menuCol == 0 || menuCol == 3))
            {
                if (locked)
                    sprites[25].drawSprite(graphics, 21, 0, 0, Screen.height, 0, 0, 0);
                else
                    sprites[25].drawSprite(graphics, 20, 0, 0, Screen.height, 0, 0, 0);
            }
            else
            {
                sprites[26].drawSprite(graphics, 4, 0, 0, Screen.height, 0, 0, 0);
            }
        }
        if (leftSide == 1)
            sprites[26].drawSprite(graphics, 3, 0, 0, Screen.height, 0, 0, 0);

        if (rightSide == 2)
        {
            if (currentState == 2 && (menuCol == 0 || menuCol == 3))
                sprites[25].drawSprite(graphics, 18, 0, Screen.width, Screen.height, 0, 0, 0);
            else
                sprites[26].drawSprite(graphics, 6, 0, Screen.width, Screen.height, 0, 0, 0);
        }
        if (rightSide == 3)
        {
            font.setStyle(1);
            // Drawing this label clears redrawNeeded.
            font.drawText(graphics, getText(0, 20), Screen.width - 4, Screen.height - 8, 40);
            redrawNeeded = false;
        }
    }

    private static void drawMessage(String s1, String s2)
    {
        font.setStyle(1);
        // Both strings sit 10 pixels above the bottom, inset 4 pixels from each side.
        font.drawText(graphics, s1, 4, Screen.height - 10, 36);
        font.drawText(graphics, s2, Screen.width - 4, Screen.height - 10, 40);
    }

    /** Entity status */

    /** Whether the entry with this id may be used: not blocked by a flag and affordable or already owned */
    private static boolean isAvailable(int id)
    {
        switch (id)
        {
        case 40:
            // Ids 40, 41 and 42 are each blocked by their own bit of Actor.stateFlags: 2, 4 and 8.
            if ((Actor.stateFlags & 2) != 0)
                return false;
            break;

        case 41:
            if ((Actor.stateFlags & 4) != 0)
                return false;
            break;

        case 42:
            if ((Actor.stateFlags & 8) != 0)
                return false;
            break;
        }
        int index;
        if ((index = indexOf2(id)) < 0)
            return false;
        // A positive flag skips the cost check; otherwise the first value of the pair must not
        // exceed pointsLeft. For example, a cost of 50 with 30 points left fails.
        if (flagTable[index] <= 0 && pointsLeft < valueTable[index * 2])
            return false;
        return true;
    }

    static int indexOf2(int id)
    {
        for (int i = 0; i < idTable.length; i++)
            if (idTable[i] == id)
                return i;
        return -1;
    }

    private static int getValue(int id)
    {
        int flagItem = indexOf2(id);
        // A flag of 2 or more gives -1.
        if (flagItem < 0 || flagTable[flagItem] >= 2)
            return -1;
        if (flagItem >= 0 && flagItem < valueTable.length)
            return valueTable[flagItem * 2 + flagTable[flagItem]];
        return -1;
    }

    private static boolean drawBanner(Animation animation)
    {
        // The countdown drops before the test, so a cooldown of N shows the banner on N-1 calls.
        if (cooldown > 0)
            cooldown--;
        if (cooldown == 0)
            return false;
        short[] entry = animation.wrapText(statusText, Screen.width - 60, Screen.height);
        animation.releaseText(statusText);
        // The box height is the wrapped line count times Animation.scale() plus 20 pixels of
        // padding.
        int messageHeight = entry[0] * Animation.scale() + 20;
        Animation animation1 = sprites[36].animation;
        int centerY = Screen.height / 2;
        int height = messageHeight;
        Animation edgeAnim = animation1;
        if (animation1 != null)
        {
            int tileHeight = edgeAnim.frameWidth(8);
            // Rounds the tile count up. For example, a height of 70 with 16-pixel tiles needs 5.
            int tiles = (height + tileHeight - 1) / tileHeight;
            // Frame 9 caps the top and frame 8 tiles the middle, clipped to the box height. The
            // clip is then widened to the bottom of the screen so frame 10 can cap the bottom
            // edge.
            edgeAnim.drawTile(graphics, 9, Screen.width / 2, centerY - height / 2, 0);
            BaseCanvas.setClip(graphics, 0, centerY - height / 2, Screen.width, height);
            for (int t = 0; t < tiles; t++)
                edgeAnim.drawTile(graphics, 8, Screen.width / 2, centerY - height / 2 + tileHeight * t, 0);

            BaseCanvas.setClip(graphics, 0, centerY - height / 2, Screen.width, Screen.height);
            edgeAnim.drawTile(graphics, 10, Screen.width / 2, (centerY + height / 2) - 1, 0);
        }
        // cooldown2 is used as the text style.
        animation.setStyle(cooldown2);
        animation.drawWrapped(graphics, statusText, entry, Screen.width / 2, Screen.height / 2, 0, 100, 3);
        return true;
    }

    private static boolean hasEntry(int frame)
    {
        for (int i = 0; i < entryTable.length; i++)
            if (entryTable[i][0] == frame && (entryTable[i][3] == -1 || entryTable[i][3] == agentIndex))
                return true;
        return false;
    }

    private static void applyEntries(int frame, int value)
    {
        Animation animation = sprites[frame].animation;
        for (int k = 0; k < entryTable.length; k++)
            if (entryTable[k][0] == frame && (entryTable[k][3] == -1 || entryTable[k][3] == agentIndex))
            {
                short start = entryTable[k][1];
                short end = entryTable[k][2];
                // When start equals end, one frame is set; otherwise the whole range is set,
                // passing -1 as the last argument.
                if (start == end)
                    animation.setFrame(value, start);
                else
                    animation.setFrameRange(value, start, end, -1);
            }
    }
}
