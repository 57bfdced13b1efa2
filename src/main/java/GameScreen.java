/*
 * Holds the game's global state in static fields and builds a full-screen canvas that ties that
 * state to the display life cycle. The static initializer sizes the shared tables: actor pools,
 * sound slots, text ids, tier values, and a chain of byte offsets laid end to end. The constructor
 * binds keys, sets up the touch regions and starts the Metrics runnable on its own thread.
 * hideNotify saves the current page and stops music; showNotify then restores that page or moves
 * to state 14, depending on gameMode. The helpers either scale an image into size variants and
 * choose one by screen width, or map agentIndex back to a slot through cursorTable.
 */


/**
 * Nearly every field is static, so all instances and every other class that reads these fields
 * share one copy of the game state.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameScreen extends BaseCanvas implements Drawable, Screen, Runnable {
    static Animation smallFont;
    static Animation bodyFont;
    private static Sprite[] hudSprites = null;
    private static Sprite arrowSprite = null;
    /**
     * Six slots; runLoadStep fills slots 0, 2 and 5 and releaseAll clears them.
     */
    public static Animation[] animations = new Animation[6];
    private static Image cachedImage = null;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image background;
    private static int cursorX3 = 0;
    private static int cursorY3 = 0;
    private static int pendingCount = 0;
    private static Metrics dataSource;
    /**
     * Eight resource names, matching the eight entries that cellCount, cursorTable and levelCodes
     * hold.
     */
    private static String[] resourcePaths = {"/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16"};
    private static int cellCount;
    /**
     * Holds a permutation of 0 to 7. findSlotIndex and findSlotIndexOffset search it for
     * agentIndex, so every value that agentIndex can legally take should appear in it exactly
     * once.
     */
    private static int[] cursorTable;
    private static int[] levelCodes;
    private static byte[] levelSpecs;
    /**
     * Set in the constructor from Actor.bloodEnabled after the application property has been read.
     */
    private static boolean active;
    public static boolean gameRunning;
    public static boolean hasFocus;
    private static Graphics offscreenGraphics;
    /**
     * True only when the lower-cased platform property contains the particular device string
     * tested in the constructor.
     */
    private static boolean alternateMusic;
    private static boolean clipped;
    /**
     * Starts at 2. showNotify only switches from mode 8 to state 14 once this has reached 0.
     */
    private static int messageTimer;
    public static int frameTicks;
    private static int lastFrameTicks;
    private static boolean frameDone;
    public static int gameMode;
    private static int currentLevel;
    private static int previousState;
    public static int animFrame;
    private static long lastTickTime;
    public static int camX;
    public static int camY;
    private static int targetX;
    private static int targetY;
    private static int stateTimer;
    private static int boundsFlags;
    public static int coinCount;
    private static int stateStep;
    private static int[] frameTable;
    public static int score;
    public static int bestScore;
    public static int lives;
    public static int levelIndex;
    public static int stageIndex;
    public static int cursorY;
    public static int scrollSpeed;
    public static int scrollTarget;
    public static Actor controller;
    public static int scrollX;
    public static int pendingX;
    public static int delay;
    public static boolean levelComplete;
    public static boolean gameOver;
    public static int[] keyStates;
    public static int fromX;
    public static int toX;
    public static int fromY;
    public static int toY;
    public static int fromZ;
    public static int toZ;
    private static int slotE;
    private static int slotD;
    private static int slotC;
    private static int slotB;
    private static int slotA;
    public static int[] slotValues;
    private static int typeA;
    private static int typeB;
    public static int eventHead;
    private static int[] lookup;
    private static int pendingSlot;
    private static int pendingFrom;
    private static int pendingTo;
    private static boolean waiting;
    private static boolean locked;
    private static Animation titleAnimation;
    private static int endStep;
    private static int rowBias;
    private static int listMode;
    private static int[] menuIds;
    private static int[] digitKeys;
    private static int menuIndex;
    /**
     * Nine entries, so any index into it must lie between 0 and 8.
     * Level type per level index; type 4 gets the boss update, its own music handling and the
     * sprite-101 frame in the game-over dialog.
     * Indexed by agentIndex; a value of 4 selects the fixed-scene path in renderWorld, and any
     * other value selects the scrolling path.
     */
    static final int[] levelTypes;
    public static int agentIndex;
    private static int agentCount;
    public static boolean needsFlush;
    private static int selectedBlock;
    public static boolean autoSave;
    private static int countdown;
    public static int energy;
    private static boolean haltFlag;
    private static int cooldown;
    private static int itemTotal;
    private static int itemCursor;
    public static int mapState;
    public static boolean soundOn;
    public static int selectedIndex;
    public static int selectedOffset;
    private static int scrollTop;
    private static int scrollBottom;
    static int focusedItem;
    private static Actor[] enemies;
    public static int enemyCount;
    /**
     * Shared counters: index 2 accumulates gameplay milliseconds, and index 3 is the base amount
     * the shop's spendable money is computed from.
     */
    public static int[] stats;
    public static boolean inventoryOpen;
    private static int inventoryCursor;
    private static int[] levelKillBonus;
    /**
     * tierPrices, tierBonuses, tierRewards, tierHealth and tierDamage each hold three values, so
     * one tier index from 0 to 2 selects a matching entry in all five.
     */
    private static final int[] codeIndex;
    private static final int[] argCounts;
    private static final int[] colorPalette;
    private static final int[] fontWidths;
    private static final int[] dirOffsets;
    public static int saveSlot;
    public static int menuId;
    private static int cursor;
    /**
     * One row per menu id; the row length bounds the cursor for that menu.
     */
    private static int[][] commandTable;
    private static final int[] groupDefaults;
    private static final int[] labelIds;
    private static final int[] levelDescs;
    private static int[] stackStage;
    private static int[] stackMenu;
    private static int[] stackRow;
    private static int[] stackScroll;
    private static int stackDepth;
    private static int[] itemScrolls;
    private static int scrollSlot;
    private static boolean slotChanged;
    static int menuMode;
    private static boolean hintsEnabled;
    private static int introStep;
    public static int fadeTimer;
    private static int fadeFrom;
    private static int fadeDuration;
    public static int fadeLevel;
    private static Actor focusActor;
    static boolean drawHud;
    private static int hudTimer;
    private static Sequence mainSequence;
    static Sequence currentSequence;
    private static boolean sequenceEnabled;
    private static Sequence nextSequence;
    static boolean sequenceRunning;
    private static int sequenceStep;
    public static boolean cinematicMode;
    private static int cinematicTimer;
    /**
     * Computed in the static initializer as the number of 24-pixel columns needed to cover the
     * view, plus one.
     */
    private static int viewColumns;
    private static int viewRows;
    public static byte[] entityData;
    public static byte[] bestBuffer;
    private static byte[] layerData;
    private static int[] requiredSprites;
    public static int leftScore;
    public static int coinsA;
    private static int mapWidth;
    private static int mapHeight;
    public static int worldWidth;
    public static int worldHeight;
    private static byte[][] tileRows;
    private static byte[][] frameData;
    private static byte[] collisionData;
    private static int collisionStride;
    private static String levelName;
    private static int tileOffsetX;
    private static int tileOffsetY;
    private static int drawStartX;
    private static int drawStartY;
    private static boolean isRunning;
    private static boolean isTouchMode;
    private static boolean showRightArrow;
    private static boolean exitRequested;
    private static boolean showDownArrow;
    private static byte[][][] cinematicTracks;
    private static short[] cinematicIds;
    private static short[] collisionB;
    private static int[][] cellData;
    private static boolean scrollLocked;
    private static boolean scrollPending;
    public static boolean paused;
    private static int[] pendingEvents;
    private static int pendingEventCount;
    private static boolean altBranch;
    private static int jumpId;
    private static boolean dirty;
    private static boolean fireReady;
    public static boolean flagEnabled;
    /**
     * 35 entries, one more than the 34-slot sound arrays below.
     */
    private static int[] soundTable;
    private static byte[] saveData;
    private static int offsetA;
    private static int offsetB;
    private static int saveOffsetScores;
    private static int offsetC;
    private static int offsetD;
    private static int offsetE;
    private static int levelDoneOffset;
    private static int offsetF;
    private static int saveOffsetRow;
    private static int levelCoinsOffset;
    private static int offsetG;
    private static int offsetH;
    private static int bestTimeOffset;
    private static int bestLaneSlot;
    private static int winStreakOffset;
    private static int gridStart;
    private static int offsetI;
    private static int offsetJ;
    private static int levelSlot;
    private static boolean completed;
    private static int lastKeys;
    private static int downKeys;
    static int justPressed;
    private static int pressedKeys;
    private static int prevActions;
    private static int idleFrames;
    private static int keyRepeat;
    private static int repeatDelay;
    private static int pointerStartX;
    private static int pointerStartY;
    private static int pointerEndX;
    private static int pointerEndY;
    private static int pointerHoldTime;
    static String[] soundMimeTypes;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static int soundCount;
    private static int lastFocus;
    private static int lastSoundId;
    /**
     * Holds a saved page value, with -1 meaning nothing is saved. hideNotify writes it from
     * lastFocus, and showNotify passes it to playMusic and then clears it back to -1.
     */
    private static int resumeSoundId;
    /**
     * Second argument that showNotify passes to playMusic alongside resumeSoundId; it is copied from
     * lastSoundId in hideNotify.
     */
    private static int resumeLoop;
    private static boolean soundLoaded;
    private static boolean soundPlaying;
    static Player musicPlayer;
    /**
     * 34 slots, the same length as soundMimeTypes and soundPriorities, so one sound index
     * addresses all three arrays.
     */
    static ByteArrayInputStream[] soundStreams;
    private static int[] weightTable;
    private static int[] soundPriorities;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static String[] itemLabels;
    private static int[] itemPrefixA;
    private static int[] itemPrefixB;
    private static int[] dialogRevealPos;
    private static int[] counters;
    private static int selectedSlot;
    private static String headerText;
    public static int[] fireColors;
    private static boolean introActive;
    public static boolean fireEnabled;
    private static int savedMode;
    private static int transitionFrom;
    private static int transitionTo;
    private static int transitionStep;
    private static String[] keyLabels;
    private static int[] keyLabelIds;
    private static boolean labelsVisible;
    private static int labelX;
    private static int labelY;
    private static int labelSpacing;
    private static boolean dragActive;
    private static boolean dragMoved;
    private static int dragOffset;
    private static int dragLimit;
    private static int[] touchZones;
    private static int touchZoneCount;
    private static int[] touchKeys;
    private static byte[] touchFlags;
    private static int[] touchRects;
    private static int[] clipRect;
    public static Actor partnerActor;
    public static Actor targetActor;
    public static Actor bossActor;
    public static Actor cameraActor;
    public static Actor pickupActor;
    private static Actor heldActor;
    public static Actor doorActor;
    /**
     * Capacity of 600, the same as drawList and actorDepths. actorCount and visibleCount must
     * stay at or below 600 or indexing these arrays will throw.
     */
    public static Actor[] actors;
    public static int actorCount;
    /**
     * Kept in draw order by queueActor. Positions 0 to drawCount-1 are in use.
     * Actors gathered for this frame; the first backCount entries form the back band, the next
     * midCount the middle band, and the rest the front band.
     */
    public static Actor[] drawList;
    public static int visibleCount;
    private static int actorIterator;
    private static int spawnCursor;
    private static int spawnLimit;
    private static int[] actorDepths;
    private static int removedCount;
    /**
     * Room for only ten entries, separate from the 600-entry actor pools.
     */
    private static Actor[] markedActors;
    private static int removedIndex;
    private static boolean sortPending;
    private static int shakeTimer;
    private static int shakeTarget;
    private static boolean shakeEnabled;
    private static int focusTarget;
    private static int focusSource;
    private static int focusX;
    private static int focusY;
    private static boolean wasHeld;
    private static int[][] frameOffsets;
    private static Image[] cachedImages;
    private static int cacheIndex;
    private static byte[][] packedFrames;
    /**
     * Actors of the layout currently loaded, indexed as that layout defines them; the shop writes
     * slots 3–5, 8 and 11–14, and the sound prompt writes slots 2, 4 and 5.
     */
    private static Actor[] loadedSprites;
    private static int loadCount;
    private static int currentSet;
    static boolean demoMode;
    static boolean loopFlag;
    private static int menuLength;
    private static String[] menuLabels;
    private static int columnGap;
    private static int rowGap;
    private static int marginLeft;
    private static int marginTop;
    private static int lineHeight;
    private static int iconSize;
    private static int padding;
    private static int borderSize;
    private static int[] itemNameIds;
    private static short[] upgradePrices;
    /**
     * Purchases per item, capped at 2; an item at 2 can no longer be bought and its accept softkey
     * is hidden.
     * Index 1 and the index returned by getItemIndex(38) choose which HUD frames renderWorld
     * draws.
     */
    static byte[] flagTable;
    private static short[] shopItems;
    private static int effectIndex;
    static int effectTimer;
    private static int vibrateTime;
    private static int vibrateStrength;
    private static String statusText;
    private static boolean statusVisible;
    private static boolean statusChanged;
    private static int loadStep;
    private static int loadTotal;
    private static int[] ditherPattern;
    private static short[][] entryTable;
    private static String currentResource;
    private static int[] wallTiles;
    private static int[] doorTiles;
    private static int[] spikeTiles;
    private static int[] optionalSprites;
    private static int[] extraSpawns;

    static {
        int[] layerOrder = {4, 6, 5, 8, 9, 7, 10, 11};
        cellCount = 8;
        cursorTable = new int[]{0, 2, 1, 4, 5, 3, 6, 7};
        levelCodes = new int[]{0, 1, -1, 3, 4, 1, -1, 4};
        // 32 bytes, which is four times cellCount.
        levelSpecs = new byte[]{0, 0, 1, 2, 0, 3, 4, 4, 0, 3, 4, 4, 0, 5, 6, 6, 0, 8, 9, 10, 0, 3, 4, 3, 0, 3, 4, 4, 0, 8, 9,
                10};
        active = false;
        gameRunning = true;
        hasFocus = false;
        alternateMusic = false;
        clipped = false;
        messageTimer = 2;
        frameTicks = 0;
        int screenOriginX = Screen.originX;
        int screenOriginY = Screen.originY;
        frameTable = new int[4];
        // The only non-zero starting value among the scroll and cursor fields.
        cursorY = 768;
        scrollX = 0;
        pendingX = 0;
        delay = 0;
        keyStates = new int[4];
        fromX = 0;
        toX = 1;
        fromY = 0;
        toY = 1;
        fromZ = 0;
        toZ = 1;
        slotE = 2;
        slotD = 3;
        slotC = 4;
        slotB = 5;
        slotA = 6;
        slotValues = new int[6];
        typeA = 1;
        typeB = 2;
        // 500 zeroed ints, with nothing filled in here.
        lookup = new int[500];
        pendingSlot = -1;
        endStep = 45;
        rowBias = 0;
        int initialDisplayMode = Screen.displayMode;
        listMode = 0;
        menuIds = new int[]{62, 63, 64, 65, 66, 67, 68, 69, 176};
        // 49 to 57 are the standard MIDP key codes for the digits 1 to 9; 58 and 59 continue that
        // sequence.
        digitKeys = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59};
        menuIndex = 0;
        levelTypes = new int[]{0, 2, 4, 3, 1, 2, 4, 1, 1};
        selectedBlock = -1;
        haltFlag = false;
        cooldown = 0;
        itemTotal = 0;
        itemCursor = 0;
        mapState = 0;
        soundOn = true;
        selectedIndex = -1;
        selectedOffset = 0;
        scrollTop = 0;
        scrollBottom = 0;
        focusedItem = -1;
        enemyCount = 0;
        stats = new int[6];
        inventoryOpen = false;
        inventoryCursor = 0;
        levelKillBonus = new int[]{1, 3, 0, 2, 4, 5, 0, 1, 29};
        codeIndex = new int[]{200, 300, 500};
        argCounts = new int[]{50, 100, 150};
        colorPalette = new int[]{150, 200, 300};
        fontWidths = new int[]{100, 150, 200};
        dirOffsets = new int[]{50, 100, 150};
        saveSlot = 0;
        currentRow = saveSlot;
        menuId = 0;
        // Ten groups of different lengths, with one entry in groupDefaults for each, so a group
        // index from 0 to 9 addresses both arrays.
        commandTable = new int[][]{{151, 192, 4, 28}, {12, 13, 4, 157, 6, 0, 8}, {10}, {2, 192, 4, 28}, {30, 31, 32},
                {149, 24, 81, 6, 7}, {149, 24}, {47, 48}, {147, 146}, {1, 3}};
        groupDefaults = new int[]{0, -1, 3, 0, 80, 4, 4, 6, -1, 192};
        // textIds and altTextIds both hold twelve ids, and each repeats its last id in the final
        // slot, so indexes 10 and 11 resolve to the same text.
        labelIds = new int[]{2048, 2049, 2050, 2051, 2052, 2053, 2054, 2055, 2056, 2057, 2058, 2058};
        levelDescs = new int[]{2059, 2061, 2060, 2064, 2062, 2063, 2065, 2066, 2067, 2068, 2069, 2069};
        stackStage = new int[8];
        stackMenu = new int[8];
        stackRow = new int[8];
        stackScroll = new int[8];
        stackDepth = -1;
        slotChanged = false;
        menuMode = 0;
        hintsEnabled = true;
        int[] positions = {373, 375, 145, 480, 465, 435, 231, 490, 430, 300, 510};
        locked = false;
        introStep = 0;
        fadeDuration = 400;
        drawHud = true;
        hudTimer = 0;
        sequenceEnabled = true;
        sequenceRunning = false;
        sequenceStep = 0;
        cinematicMode = false;
        cinematicTimer = 0;
        // Rounds up and adds a spare tile. With a viewWidth of 240 the result is (240 + 47) / 24 =
        // 11: ten columns fill the view and the extra one covers a column that is partly scrolled
        // into view.
        viewColumns = (Screen.viewWidth + 24 + 24 - 1) / 24;
        viewRows = (Screen.viewHeight + 24 + 24 - 1) / 24;
        int columns = viewColumns;
        int rows = viewRows;
        entityData = new byte[11400];
        bestBuffer = new byte[600];
        requiredSprites = new int[111];
        leftScore = 0;
        coinsA = 0;
        tileRows = new byte[2][];
        frameData = new byte[2][];
        int[] paletteOffsets = {17, 39, 3, 30, 16};
        int mapDisplayMode = Screen.displayMode;
        isRunning = false;
        isTouchMode = true;
        showRightArrow = true;
        exitRequested = true;
        showDownArrow = true;
        altBranch = true;
        jumpId = -1;
        flagEnabled = true;
        soundTable = new int[]{6, 2, 4, 0, 4, 6, 2, 2, 6, 4, 4, 4, 2, 3, 6, 1, 1, 1, 0, 2, 4, 2, 2, 2, 0, 2, 2, 8, 2, 2, 3, 10,
                6, 2, 1};
        // The chained assignment that follows computes its offsets from the inside out. With
        // cellCount at 8, offsetA = 18 + 8 = 26, offsetB = 34, saveOffsetScores = 42, and offsetC
        // = 42 + 16 = 58, because the later sections are twice cellCount in size. Changing
        // cellCount therefore moves every offset after offsetA.
        saveData = new byte[512];
        // Running offsets: each section starts where the previous one ends
        levelSlot = (offsetJ = (offsetI = (gridStart = (winStreakOffset = (bestLaneSlot = (bestTimeOffset = (offsetH = (offsetG = (levelCoinsOffset = (saveOffsetRow = (offsetF = (levelDoneOffset = (offsetE = (offsetD = (offsetC = (saveOffsetScores = (offsetB = (offsetA = 18
                + cellCount) + cellCount) + cellCount) + (cellCount << 1)) + (cellCount << 1)) + (cellCount << 1)) + (cellCount << 1)) + cellCount) + (cellCount << 1)) + (cellCount << 1))
                + (cellCount << 1)) + (cellCount << 1)) + (cellCount << 1)) + 2) + 2) + 2) + 4) + 1) + 1;
        completed = false;
        soundMimeTypes = new String[34];
        soundEnabled = true;
        musicEnabled = true;
        soundCount = 33;
        lastFocus = -1;
        lastSoundId = -1;
        resumeSoundId = -1;
        resumeLoop = -1;
        soundLoaded = false;
        soundPlaying = false;
        // Sized to 34 to match soundMimeTypes, while soundCount is set to 33.
        soundStreams = new ByteArrayInputStream[34];
        weightTable = new int[]{1, 2, 3, 4, 5, 3, 2, 1};
        soundPriorities = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 4, 4, 4, 2, 2, 5, 2, 2, 3, 2, 2, 2, 5, 3, 3, 5, 4, 4, 4, 3, 4, 2,
                4, 1};
        itemLabels = new String[15];
        itemPrefixA = new int[15];
        itemPrefixB = new int[15];
        dialogRevealPos = new int[2];
        counters = new int[2];
        selectedSlot = 0;
        fireColors = new int[15];
        fireEnabled = false;
        savedMode = 0;
        transitionFrom = -1;
        transitionTo = -1;
        transitionStep = -1;
        // keyLabels and keyLabelIds are parallel arrays of five, so each label text at an index
        // pairs with the id at the same index.
        keyLabels = new String[]{"5", "*", "4", "6", "2"};
        keyLabelIds = new int[]{74, 49, 4, 6, 73};
        int screenWidth = Screen.viewWidth;
        // Copied once from Screen when the class loads, so later changes to Screen.dragThreshold
        // do not reach it.
        dragLimit = Screen.dragThreshold;
        int hudDisplayMode = Screen.displayMode;
        int screenExtent = Screen.extent;
        clipRect = new int[4];
        actors = new Actor[600];
        drawList = new Actor[600];
        actorDepths = new int[600];
        removedCount = 0;
        markedActors = new Actor[10];
        shakeTimer = 0;
        shakeTarget = -1;
        shakeEnabled = true;
        focusTarget = -1;
        focusSource = -1;
        cacheIndex = -1;
        packedFrames = null;
        loadedSprites = new Actor[20];
        loadCount = 0;
        currentSet = -1;
        demoMode = false;
        loopFlag = false;
        menuLength = 5;
        menuLabels = new String[5];
        columnGap = 2;
        rowGap = 3;
        marginLeft = 4;
        marginTop = 6;
        lineHeight = 7;
        iconSize = 8;
        padding = 9;
        borderSize = 10;
        itemNameIds = new int[]{161, 159, 169, 163, 165, 167};
        // Twelve durations against six effectIds, effectStates and effectSounds, so this array is
        // twice the length of the others.
        upgradePrices = new short[]{400, 800, 300, 600, 300, 600, 300, 600, 300, 600, 300, 600};
        flagTable = new byte[]{0, 0, 0, 0, 0, 0};
        shopItems = new short[]{37, 38, 39, 40, 41, 42};
        effectIndex = 0;
        effectTimer = 0;
        vibrateTime = 0;
        vibrateStrength = 0;
        statusText = "";
        statusVisible = false;
        statusChanged = false;
        loadStep = 0;
        loadTotal = 0;
        ditherPattern = new int[]{572662306, 1145324612, -2004318072, -1431655766, -572662307, -572662307, -2004318072,
                1145324612};
        // Each row holds four shorts. The first forty rows have -1 in the last column; the later
        // rows carry values from 0 to 7 there, and some of them also fill the second and third
        // columns with a range, such as 12 to 14.
        entryTable = new short[][]{{105, 0, -1, -1}, {7, 0, -1, -1}, {30, 0, -1, -1}, {32, 0, -1, -1}, {51, 0, -1, -1},
                {26, 0, -1, -1}, {33, 0, -1, -1}, {17, 0, -1, -1}, {5, 0, -1, -1}, {6, 0, -1, -1}, {12, 0, -1, -1},
                {101, 0, -1, -1}, {55, 0, -1, -1}, {19, 0, -1, -1}, {20, 0, -1, -1}, {84, 0, -1, -1}, {54, 0, -1, -1},
                {48, 0, -1, -1}, {19, 0, -1, -1}, {0, 0, -1, -1}, {59, 0, -1, -1}, {23, 0, -1, -1}, {31, 0, -1, -1},
                {8, 0, -1, -1}, {1, 0, -1, -1}, {29, 0, -1, -1}, {14, 0, -1, -1}, {73, 0, -1, -1}, {18, 0, -1, -1},
                {99, 0, -1, -1}, {15, 0, -1, -1}, {104, 0, -1, -1}, {50, 0, -1, -1}, {34, 0, -1, -1}, {35, 0, -1, -1},
                {52, 0, -1, -1}, {102, 0, -1, -1}, {9, 0, -1, -1}, {13, 0, -1, -1}, {44, 0, -1, -1}, {0, 0, -1, 0},
                {102, 0, -1, 1}, {11, 0, -1, 1}, {49, 0, -1, 2}, {49, 0, -1, 6}, {38, 0, -1, 6}, {44, 0, -1, 6},
                {21, 0, -1, 2}, {21, 0, -1, 6}, {47, 0, -1, 2}, {101, 0, -1, 2}, {24, 0, -1, 4}, {1, 12, 14, 4},
                {1, 43, 49, 4}, {1, 51, 53, 4}, {1, 25, 25, 4}, {1, 49, 49, 4}, {1, 3, 3, 5}, {1, 48, 50, 5},
                {1, 6, 6, 5}, {1, 44, 44, 5}, {14, 0, -1, 5}, {30, 0, -1, 5}, {47, 0, -1, 6}, {101, 0, -1, 6},
                {55, 0, -1, 6}, {13, 4, 5, 7}};
        wallTiles = new int[]{0, 1, 2, 46, 8, 70, 57, 58, 59, 61, 52, 62, 64, 65, 66, 110, 69, 30, 71, 72, 73, 74, 76, 77, 9,
                79, 8, 83, 84, 86, 16, 87, 64, 88, 93, 98, 14, 18, 11, 92, 105};
        doorTiles = new int[]{3, 77, 76};
        spikeTiles = new int[]{83};
        optionalSprites = new int[]{3, 6, 7, 107, 62, 63, 65, 30, 96, 97, 57, 39, 5};
        extraSpawns = new int[]{9961480, 12058640, 9439248, 11534336, 6301712};
    }

    /**
     * Makes one scaled copy of the image for each entry in widths, using nearest-neighbour
     * sampling. widths[i] and heights[i] are percentages of the source size, so widths and heights
     * must be the same length.
     */
    private static Image[] createScaledImages(Image image, int[] widths, int[] heights) {
        int partCount = widths.length;
        Image[] images = new Image[partCount];
        int fullWidth = image.getWidth();
        int fullHeight = image.getHeight();
        int[] data = new int[fullWidth * fullHeight];
        Object tempImage = null;
        // Reads every source pixel once into data, and each scaled part then samples from that
        // single buffer.
        image.getRGB(data, 0, fullWidth, 0, 0, fullWidth, fullHeight);
        for (int index = 0; index < images.length; ++index) {
            // Converts the percentage into pixels. For example, 50 percent of a 200-pixel-wide
            // image gives 50 * 200 / 100 = 100.
            int currentWidth = widths[index] * fullWidth / 100;
            int currentHeight = heights[index] * fullHeight / 100;
            int[] pixels = new int[currentWidth * currentHeight];
            for (int i2 = 0; i2 < currentHeight; i2++) {
                // Maps each target row back to a source row by integer scaling, which drops or
                // repeats rows evenly.
                int srcY = i2 * fullHeight / currentHeight;
                for (int i4 = 0; i4 < currentWidth; i4++) {
                    // Maps each column the same way. At 100 target pixels from 200 source pixels,
                    // target column 7 reads source column 7 * 200 / 100 = 14.
                    pixels[i2 * currentWidth + i4] = data[srcY * fullWidth + (i4 * fullWidth) / currentWidth];
                }
            }
            // The final true argument keeps the alpha channel, so transparent source pixels stay
            // transparent in the scaled part.
            images[index] = Image.createRGBImage(pixels, currentWidth, currentHeight, true);
        }
        return images;
    }

    /**
     * Always returns five thresholds starting at 50 and rising by 30: 50, 80, 110, 140 and 170.
     */
    private static int[] createImageParts(int divCount, int startPct, int stepPct) {
        int[] thresholds = new int[5];

        for (int i = 0; i < 5; i++) {
            thresholds[i] = i * 30 + 50;
        }
        return thresholds;
    }

    /**
     * Returns the first image whose threshold is at least SCREEN_WIDTH. With the thresholds 50,
     * 80, 110, 140 and 170, a width of 100 selects images[2], and a width of 240 selects the last
     * entry. images must be at least as long as thresholds.
     */
    public static Image selectImageByThreshold(Image[] images, int[] thresholds, int SCREEN_WIDTH) {
        try {
            for (int i = 0; i < thresholds.length; i++) {
                if (SCREEN_WIDTH <= thresholds[i]) {
                    return images[i];
                }
            }
        } catch (Exception e) {
            // An exception during the scan is printed, and control falls through to the last-entry
            // fallback.
            e.printStackTrace();
        }

        // Used when no threshold reaches the width, which means the widest variant is chosen for
        // any screen larger than every threshold.
        return images[thresholds.length - 1];
    }

    /**
     * Reverse lookup through cursorTable. With the table 0, 2, 1, 4, 5, 3, 6, 7, an agentIndex of
     * 4 is found at slot 3, and any value not in the table gives -1.
     */
    private static int findSlotIndex() {
        for (int slot = 0; slot < cursorTable.length; slot++) {
            if (cursorTable[slot] == agentIndex) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Uses the same search as findSlotIndex but shifts the result up by 4, so an agentIndex of 4
     * gives 7.
     */
    static int findSlotIndexOffset() {
        for (int slot = 0; slot < cursorTable.length; slot++) {
            if (agentIndex == cursorTable[slot]) {
                return slot + 4;
            }
        }
        // A value that is not found returns 4, the same result as a match at slot 0, so callers
        // cannot tell the two cases apart.
        return 4;
    }

    /**
     * The super constructor must run first, because the key bindings, pointer fields and
     * regionTable set up below belong to BaseCanvas or are used through it.
     */
    GameScreen(Object owner, Object context) {
        super(owner, context);
        // 50, 52, 54, 56 and 53 are the MIDP key codes for the digits 2, 4, 6, 8 and 5, each bound
        // with its own second value.
        bindKey(false, 50, 8);
        bindKey(false, 52, 10);
        bindKey(false, 54, 12);
        bindKey(false, 56, 14);
        bindKey(false, 53, 11);
        this.setFullScreenMode(true);
        this.gameMode = 0;
        this.currentLevel = -1;
        this.animFrame = 0;
        this.frameTicks = 0;

        // Reads an optional application property. Only a value exactly one character long changes
        // Actor.bloodEnabled, and a value beginning with "0" sets it to true.
        String str1 = GloftTITA.instance.getAppProperty("HAS-BLOOD");
        if (str1 != null && str1.length() == 1) {
            Actor.bloodEnabled = str1.startsWith("0");
        }
        // Must follow the property check so that active picks up the value the property may have
        // just set.
        this.active = Actor.bloodEnabled;
        keyMask = 0;
        pointerX = 0;
        pointerY = 0;
        dragDistanceX = 0;
        prevX = startX;
        prevY = startY;
        // Seventeen region slots, but only indexes 0, 1, 5, 6 and 9 to 13 get arrays. The other
        // slots stay null, so any code that reads them must check for null first.
        regionTable = new int[17][];
        regionTable[0] = new int[5];
        initRegion(0);
        regionTable[1] = new int[6];
        initRegion(1);
        regionTable[9] = new int[3];
        initRegion(9);
        regionTable[10] = new int[6];
        initRegion(10);
        regionTable[11] = new int[20];
        initRegion(11);
        regionTable[12] = new int[2];
        initRegion(12);
        regionTable[13] = new int[5];
        initRegion(13);

        // Each slot is allocated before its initRegion call, so initRegion always finds an array
        // at the index it is given.
        regionTable[5] = new int[1];
        initRegion(5);
        regionTable[6] = new int[1];
        initRegion(6);
        focusIndex = 0;
        focusLock = true;
        // The platform string is lower-cased before the substring test, so the check matches
        // regardless of letter case.
        String platform = System.getProperty("microedition.platform");
        if (platform == null) platform = "";
        String lowerPlatform = platform.toLowerCase();
        this.alternateMusic = lowerPlatform.indexOf("nokiax2-01") != -1;
        // The new Metrics object is kept in the static dataSource field and runs on its own
        // thread, so it works concurrently with the canvas from the moment the constructor
        // returns.
        GameScreen.dataSource = new Metrics();
        new Thread(GameScreen.dataSource).start();

    }

    /**
     * Saves the current page and stops music before the superclass handles the hide.
     */
    public final void hideNotify() {
        // In mode 14 the saved page is left untouched, so an earlier saved value survives a hide
        // that happens while in that mode.
        if (gameMode != 14) {
            resumeSoundId = lastFocus;
            resumeLoop = lastSoundId;
        }
        // Music stops whenever the canvas is hidden, whatever the mode.
        stopMusic();
        super.hideNotify();
    }

    /**
     * Runs the superclass first, then decides what to resume based on gameMode. Mode 9 skips
     * everything except the input reset at the end.
     */
    public final void showNotify() {
        super.showNotify();
        if (gameMode != 9) {
            if (gameMode == 21) {
                musicEnabled = true;
            }
            // Because && binds tighter than ||, the middle test means "no active tracks, or no
            // flush pending and fadeTimer at 0". For example, mode 8 with active tracks,
            // needsFlush false, fadeTimer 0, messageTimer 0 and energy 0 goes to state 14.
            if (gameMode == 8 && (!hasActiveTracks() || !needsFlush && fadeTimer == 0) && messageTimer == 0 && energy <= 0) {
                cursor = 0;
                setState(14);
            } else if (hasActiveTracks() && needsFlush) {
                if (resumeSoundId != -1) {
                    playMusic(resumeSoundId, resumeLoop);
                    resumeSoundId = -1;
                }
            } else if (gameMode == 19) {
                if (resumeSoundId != -1) {
                    playMusic(resumeSoundId, resumeLoop);
                    resumeSoundId = -1;
                }
                cursor = 0;
                setState(14);
            } else if (gameMode == 40 && animFrame >= 4) {
                animFrame = 3;
            }
            // Resets the timestamp to the current time, so any later time measured from
            // lastTickTime starts from when the canvas was shown again rather than from before the
            // hide.
            lastTickTime = System.currentTimeMillis();
            // Mode 6 always goes back to page (0, 1) and discards any saved page, instead of
            // restoring it.
            if (gameMode == 6) {
                playMusic(0, 1);
                resumeSoundId = -1;
            }
        }
        // Runs on every show, including mode 9, so key or pointer state left over from before the
        // hide is cleared.
        resetInput();
    }

    /*
     * Runs the game's per-frame state machine on a canvas that only works at portrait width. Each call
     * to tick draws and updates whichever screen gameMode selects, then rolls the shared key and
     * timing bookkeeping forward. The screens are splash and staged loading, sound prompt, title, main
     * and pause menus, help pages, shop, gameplay, game-over dialog and the asset reload. Nearly all
     * state lives in static fields shared with the other screens and with Actor, so a handler acts by
     * writing menuId, selection, confirming or a message timer that a later frame reads. animFrame
     * serves as each state's timeline, and setup steps are tied to particular frame numbers. Presses
     * gathered between frames are visible for exactly one tick, and play time is added to stats[2]
     * only while gameplay runs unpaused.
     */
    
    /**
     * Drives every screen from tick(), drawing through the canvas Graphics captured at the start of
     * each tick and cleared at its end.
     */

    private static int loadProgress = 0;
    private static boolean musicOn;
    public static boolean gameStarted;
    private static Graphics graphics;
    private static boolean trackLocked;
    /**
     * Number of upcoming gameplay frames whose input is discarded: while positive, state 8 calls
     * resetInput before updating and decrements it afterwards.
     */
    private static int refreshFrames;
    /**
     * Counts gameplay frames only; it advances once per tick in state 8 and never in menus.
     */
    public static int gameFrame;
    /**
     * Set while the landscape notice is shown, so the first tick back at the expected width runs
     * the hide/show callbacks instead of a normal frame.
     */
    private static boolean landscapeWarning;
    /**
     * Current state id selecting the branch of tick(); ids with no case fall to the default branch
     * and draw nothing.
     */
    /**
     * Earlier state checked when a screen is entered: 14 adds a black fill behind the help pages,
     * and 7 or 33 choose the initial main-menu item after the reload.
     */
    /**
     * Incremented at the top of every tick and used as the current state's timeline: the value 1
     * triggers one-time setup, and states 22, 24 and 40 tie their steps to specific values.
     */
    /**
     * Wall-clock reference for play time; zero means not yet set, and it is re-seeded every tick
     * outside gameplay so that menu time is never counted.
     */
    private static long lastTimeMillis;
    public static int scrollY;
    public static int cameraX;
    public static int cameraY;
    public static int levelWidth;
    public static int levelHeight;
    public static boolean tutorialShown;
    public static int[] levelData;
    public static int comboCount;
    public static int bestCombo;
    public static int killCount;
    public static int enemiesKilled;
    public static int[] soundQueue;
    private static int renderLayer;
    /**
     * True while a yes/no dialog is open; the menu cursor and main-menu input are suspended, and
     * in the shop the accept key then completes a purchase.
     */
    private static boolean confirmOpen;
    private static Animation logo;
    /**
     * Splash length in frames; state 24 leaves for state 21 once animFrame reaches it.
     */
    private static int splashFrames;
    /**
     * 0 selects the help page list and any other value the about pages, for state 5.
     */
    private static int pageSet;
    private static int[] aboutPages;
    private static int[] helpPages;
    /**
     * Raised by 30 on each pause-menu frame and capped at 100.
     */
    /**
     * Item count that bounds the cursor on menu 2, used there in place of a commandTable row.
     */
    public static int endingTimer;
    private static boolean menuLocked;
    public static int fadeTick;
    public static boolean fadeFinished;
    public static int needsForcedRedraw;
    public static int fadeSpeed;
    private static Actor[] hudActors;
    /**
     * Active menu page; pages 0 and 3 take direct menu input and use layout 2 without the
     * sprite-28 background.
     */
    /**
     * One cursor index shared by the menus, help pages and shop; each screen wraps it within its
     * own item count.
     */
    /**
     * Reset to zero at the start of every tick.
     */
    private static int drawCalls;
    private static boolean introDone;
    static int gameResult;
    private static boolean vibrationOn;
    /**
     * When set positive, counts ticks down and destroys the application on the tick it reaches
     * zero.
     */
    private static int exitCountdown;
    /**
     * A positive value together with gameResult 2 forces gameOver in the gameplay state.
     */
    private static int deathTimer;
    static boolean savePending;
    /**
     * Set after every gameplay frame that did not leave early through a change to state 15.
     */
    private static boolean frameUpdated;
    static boolean upgradeBought;
    public static int upgradeLevel;
    /**
     * Menu id seen on the previous frame; a mismatch makes states 2 and 14 reload their layout
     * once.
     */
    private static int lastMenuId;
    private static boolean inputLocked;
    private static boolean bossActive;
    /**
     * While the tutorial is paused, the pause key and the softkeys are withheld unless a dialog is
     * open, and play time is not accumulated.
     */
    private static boolean tutorialPaused;
    /**
     * Ticks until keyRepeatCode is cleared; when it reaches zero at the end of a tick, the stored
     * code is dropped.
     */
    private static int keyRepeatTimer;
    private static int keyRepeatCode;
    /**
     * Keys pressed since the previous tick; valid for one tick only, because the end of every tick
     * replaces it with frameActions.
     */
    /**
     * Presses collected between ticks; they are moved into justPressed at the end of the next
     * tick.
     */
    private static int frameActions;
    /**
     * Number of full ticks the set of held keys has stayed unchanged; it resets to -1 when the set
     * changes, so keys held from tick n read 0 at the end of tick n+1 and 1 after tick n+2.
     */
    private static int holdFrames;
    /**
     * Release counterpart of justPressed, refreshed from nextActions in the same way.
     */
    private static int releasedKeys;
    private static int nextActions;
    /**
     * Ticks since the last tick that had a press; a tick with a press leaves it at 1.
     */
    /**
     * Flipped together with soundEnabled on the sound prompt; both are set true during splash
     * loading.
     */
    private static boolean soundToggled;
    /**
     * Current view position; it is copied into savedViewX and savedViewY when gameplay is paused.
     */
    private static int savedViewX;
    private static int savedViewY;
    /**
     * Prevents a track from restarting every frame: set when the level track, or danger track 7,
     * has been started.
     */
    private static boolean levelMusicPlaying;
    private static boolean dangerMusicPlaying;
    /**
     * Track for each music index returned by getMusicIndex; track 7 replaces it while
     * Actor.dangerMode is on.
     */
    private static int[] levelMusic;
    /**
     * Slot 0 is cleared when key 262144 closes the pause from the game-over dialog.
     */
    private static int[] pauseState;
    private static byte[] unlockFlags;
    public static Actor player;
    /**
     * Added to stats[3] when the shop computes the money available.
     */
    private static int earnedCoins;
    /**
     * Key the tutorial waits for: values under 1024 are key masks that must be held, 1024 stands
     * for mask 32, and -1 marks the step as satisfied.
     */
    private static int tutorialKey;
    private static boolean tutorialStepDone;
    /**
     * Presses counted toward the tutorial step that needs repeated presses.
     */
    private static int tutorialPressCount;
    private static int pendingMenu;
    static boolean shopOpened;
    /**
     * Item ids offered in the shop; the carousel shows the items on either side of selection,
     * wrapping around at both ends.
     */
    /**
     * Money shown in the shop, equal to stats[3] + earnedCoins - moneySpent. It is computed on
     * entry and lowered together with moneySpent on each purchase, so the two stay consistent.
     */
    private static int shopMoney;
    /**
     * Total spent in the shop, kept across visits so that re-entering the shop recomputes the same
     * balance.
     */
    static int moneySpent;
    /**
     * Message box timer: 30 shows a timed notice, -1 marks a notice waiting for confirmation, and
     * setting it to 0 dismisses the box. Shop input is accepted only at 0 or below while no dialog
     * is open.
     */
    private static int messageScroll;
    /**
     * Text shown by drawMessageBox.
     */
    private static String messageText;
    /**
     * Path of the pack being read, set only while the splash sprites load at frame 6.
     */

    /**
     * Advances and draws one frame: it first enforces portrait width, then runs the branch for
     * gameMode, then rolls the key state and the play-time clock forward. Every exception is
     * caught and printed, so a failing frame never stops the loop. An exception before the key
     * bookkeeping leaves pending presses to be delivered on a later tick.
     */
    public final void tick() {
        // 横屏模式下提示切换到竖屏
        if (getWidth() != Screen.WIDTH) {
            // Any width other than Screen.WIDTH counts as landscape. Resources are freed, the
            // screen is painted black with four white lines around the centre (anchor 17 is
            // HCENTER|TOP), and the tick stops there every time.
            releaseAll();
            BaseCanvas.canvasGraphics.setColor(0);
            int width = getWidth();
            int height = getHeight();
            BaseCanvas.canvasGraphics.setClip(0, 0, width, height);
            BaseCanvas.canvasGraphics.fillRect(0, 0, width, height);
            BaseCanvas.canvasGraphics.setColor(16777215);
            int i1 = width >> 1;
            int i2 = height >> 1;
            BaseCanvas.canvasGraphics.drawString("This game don't support", i1, i2 - 30, 17);
            BaseCanvas.canvasGraphics.drawString("in Landscape Mode.", i1, i2 - 10, 17);
            BaseCanvas.canvasGraphics.drawString("Please switch your handset", i1, i2 + 10, 17);
            BaseCanvas.canvasGraphics.drawString("to Portrait Mode.", i1, i2 + 30, 17);
            landscapeWarning = true;
            return;
        }
        // First tick back in portrait: calls the canvas hide and show callbacks and skips drawing,
        // so normal frames resume on the next tick.
        if (landscapeWarning) {
            landscapeWarning = false;
            hideNotify();
            showNotify();
            return;
        }
        try {
            // This class and Actor draw through the same canvas Graphics for the whole tick; the
            // field is set back to null after the state switch.
            Actor.graphics = graphics = BaseCanvas.canvasGraphics;
            skGraphics = graphics;
            animFrame++;
            drawCalls = 0;
            // A countdown of n exits on the n-th tick after it is set; zero means no exit is
            // pending.
            if (exitCountdown > 0 && --exitCountdown == 0) {
                GloftTITA.instance.destroyApp(false);
            }
            switch (gameMode) {
                case 0:
                    // Boot: allocates the 111-slot sprite table before anything indexes it, then
                    // initialises, moves to state 1 and selects language 0.
                    sprites = new Sprite[111];
                    initSystem();
                    setState(1);
                    selectLanguage(0);
                    resetInput();
                    Preloader.init();
                    break;
                case 1:
                    loadStage();
                    break;
                case 2:
                    // Sprite 25 is loaded on demand from pack /5, with its cache prepared before
                    // the pack is closed; a load failure is only printed and the menu still draws.
                    if (sprites[25] == null) {
                        try {
                            BaseCanvas.openPack("/5");
                            sprites[25] = createSprite(25);
                            sprites[25].animation.cacheFrameImages(0, 0, -1, -1);
                            BaseCanvas.closePack();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    BaseCanvas.drawBackdrop(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                    // Menu pages other than 0 and 3 sit on the sprite-28 background, which is
                    // loaded on first use.
                    if (menuId != 0 && menuId != 3) {
                        if (sprites[28] == null) {
                            loadMenuBackground();
                        }
                        sprites[28].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                    }
                    if (animFrame == 1) {
                        resetSelection();
                    }
                    // Layout per page: 2 for pages 0 and 3, 4 for page 2, 31 for page 5 and 3 for
                    // the rest; it reloads only on the first frame or when menuId changed since
                    // the last frame.
                    if (animFrame == 1 || lastMenuId != menuId) {
                        if (sprites[25] == null) {
                            try {
                                loadMenuPack(2);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        if (menuId != 0 && menuId != 3) {
                            if (menuId == 2) {
                                loadLayout(4);
                            } else if (menuId == 5) {
                                loadLayout(31);
                            } else {
                                loadLayout(3);
                            }
                        } else {
                            loadLayout(2);
                        }
                    }
                    // Recorded after the reload check, so one page change triggers exactly one
                    // reload.
                    lastMenuId = menuId;
                    // While a message box is up it takes the whole frame: only its softkey and the
                    // dismissal key work, and menu input, layout and actions are skipped.
                    if (drawMessageBox(bodyFont)) {
                        drawHud(-1, 2);
                        if (isKeyPressed(131072)) {
                            int i1 = 0;
                            messageTimer = 0;
                        }
                        break;
                    }
                    // Direct menu input applies only to pages 0 and 3, and never while a
                    // confirmation is open.
                    if (!confirmOpen && (menuId == 0 || menuId == 3)) {
                        applyColumnLayout();
                    }
                    if (sprites[28] != null) {
                        sprites[28].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                    }
                    drawLayout();
                    if (menuId == 0 || menuId == 3) {
                        drawHud(-1, 2);
                    }
                    // With a confirmation open, the screen is blacked out and the cursor is
                    // frozen. Otherwise the cursor wraps over dynamicItemCount on page 2 and over
                    // the page's commandTable row elsewhere.
                    if (confirmOpen) {
                        BaseCanvas.canvasGraphics.setColor(0);
                        BaseCanvas.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        drawConfirmDialog();
                    } else {
                        updateMenuCursor(menuId == 2 ? itemTotal : commandTable[menuId].length);
                    }
                    // Runs every frame, whether or not a confirmation is open.
                    handleMenuAction(menuId);
                    break;
                case 4:
                    drawRanking();
                    break;
                case 5:
                    {
                        // Page count for the current set. selection picks the page and the layout:
                        // 8+selection for help, 20+selection for about.
                        int i1 = pageSet == 0 ? helpPages.length : aboutPages.length;
                        if (previousState == 14) {
                            BaseCanvas.canvasGraphics.setColor(0);
                            BaseCanvas.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        }
                        drawPanel(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT, -1324873720);
                        if (pageSet == 0) {
                            loadLayout(8 + cursor);
                        } else {
                            loadLayout(20 + cursor);
                        }
                        drawLayout();
                        smallFont.setPalette(1);
                        // Page label such as 1/3; the width passed for the arrows is measured with
                        // an extra leading 0 (01/3), which leaves room for one more digit.
                        smallFont.drawString(graphics, new StringBuffer().append(cursor + 1).append("/").append(i1).toString(), Screen.WIDTH >> 1,
                                Screen.PAGE_LABEL_Y, 3);
                        int textWidth = measureText(new StringBuffer().append("0").append(cursor + 1).append("/").append(i1).toString());
                        drawArrows(0, false, true, Screen.WIDTH / 2, Screen.PAGE_LABEL_Y, textWidth, Screen.HEIGHT);
                        drawHud(-1, 2);
                        // 131072 leaves the pages, and 4112 and 8256 step back and forward with
                        // wrap-around, so stepping back from page 1 of 3 shows 3/3.
                        if (isKeyPressed(131072)) {
                            popMenuState();
                            int i2 = 0;
                            int i3 = 1;
                            int i4 = 25;
                            playSound(25, i3);
                            break;
                        }
                        if (isKeyPressed(4112)) {
                            if (--cursor < 0) {
                                cursor = i1 - 1;
                            }
                            int i2 = 0;
                            int i3 = 1;
                            int i4 = 32;
                            playSound(32, i3);
                            break;
                        }
                        if (isKeyPressed(8256)) {
                            if (++cursor >= i1) {
                                cursor = 0;
                            }
                            int i2 = 0;
                            int i3 = 1;
                            int i4 = 32;
                            playSound(32, i3);
                        }
                        break;
                    }
                case 6:
                case 18:
                    updateLevelLoading();
                    break;
                case 7:
                    updateConnection();
                    break;
                case 8:
                    // Input is wiped at the start of each frame while refreshFrames is positive,
                    // so no key reaches gameplay during those frames.
                    if (refreshFrames > 0) {
                        resetInput();
                    }
                    gameFrame++;
                    // Breaking out of this block on a change to state 15 skips setting
                    // frameUpdated. Exceptions are caught inside the block, so the frame still
                    // counts and refreshFrames still goes down.
                    gameUpdate: {
                        try {
                            if (deathTimer > 0 && gameResult == 2) {
                                gameOver = true;
                            }
                            // Tutorial step check: a key mask under 1024 is satisfied as soon as
                            // it is held, while 1024 is satisfied by repeated presses of mask 32.
                            // A satisfied step sets tutorialStepDone and clears tutorialKey.
                            if (isTutorialActive()) {
                                if (!tutorialStepDone) {
                                    int key = tutorialKey;
                                    int i1 = -1;
                                    if (key < 1024) {
                                        i1 = key;
                                    } else {
                                        switch (key) {
                                            case 1024:
                                                i1 = 32;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    int i2 = i1;
                                    int i3 = 0;
                                    int i4;
                                    // 部分教程按键需要连续按下 5 次
                                    if ((i4 = tutorialKey >= 1024 ? 1 : 0) != 0) {
                                        if (isKeyPressed(i2)) {
                                            tutorialPressCount++;
                                        }
                                        if (tutorialPressCount >= 5) {
                                            i3 = 1;
                                        }
                                    } else if (isKeyDown(i2)) {
                                        i3 = 1;
                                    }
                                    if (i3 != 0) {
                                        tutorialStepDone = true;
                                        tutorialKey = -1;
                                    }
                                    int i5 = i3;
                                }
                                // The tutorial advances only when Actor.isBusy() is false;
                                // otherwise it tries again on a later frame.
                                if (!Actor.isAnyBusy()) {
                                    advanceTutorial();
                                }
                            } else {
                                // Music choice outside the tutorial: track 7 while
                                // Actor.dangerMode is on, otherwise the level's track, which also
                                // clears the danger flag. A track is started only when the flags
                                // do not already record it as playing.
                                int i1 = levelTypes[agentIndex];
                                int musicIndex = findSlotIndex();
                                int i2;
                                if (Actor.dangerMode) {
                                    i2 = 7;
                                } else {
                                    i2 = levelMusic[musicIndex];
                                    dangerMusicPlaying = false;
                                }
                                // On type 4 levels, the level-track flag is cleared every frame
                                // unless trackLocked is set.
                                if (!trackLocked && levelTypes[agentIndex] == 4) {
                                    levelMusicPlaying = false;
                                }
                                if ((!levelMusicPlaying || i2 != levelMusic[musicIndex]) && (!dangerMusicPlaying || i2 != 7)) {
                                    playMusic(i2, 1);
                                    if (i2 == levelMusic[musicIndex]) {
                                        levelMusicPlaying = true;
                                    }
                                    if (Actor.dangerMode) {
                                        dangerMusicPlaying = true;
                                    }
                                }
                            }
                            // Game logic and actor updates run only until gameOver; after that,
                            // updateGameOver takes over.
                            if (!gameOver) {
                                if (levelTypes[agentIndex] == 4) {
                                    advanceEntities();
                                } else {
                                    updateLevel();
                                }
                                Actor.updateAll();
                            } else {
                                updateGameOver();
                            }
                            // Completing level 9 goes straight to state 15. Other levels draw the
                            // completion overlay and then discard input, so gameplay does not
                            // react to the same keys.
                            if (levelComplete) {
                                if (agentIndex == 9) {
                                    setState(15);
                                    break gameUpdate;
                                }
                                startLevelEnding();
                                if (isKeyPressed(131072)) {
                                    int i1 = 0;
                                    int i2 = 1;
                                    int i3 = 19;
                                    playSound(19, i2);
                                }
                                resetInput();
                            }
                            // Drawn after the update, so the frame shows the new state; the
                            // softkeys are withheld while the tutorial is paused unless a dialog
                            // is open.
                            renderWorld();
                            drawOverlay();
                            if (!isTutorialActive() || !tutorialPaused || confirmOpen) {
                                drawHud(1, -1);
                            }
                            // Ending walk: each frame the player is pulled halfway toward the
                            // world centre until within 5 units. For example, width 240 from x 40
                            // goes to 80, 100, 110, 115 and stops; state 15 follows once
                            // endingTimer reaches 50.
                            if (endingTimer > 0) {
                                if (Math.abs(player.posX - worldWidth / 2) > 5) {
                                    player.posX += ((worldWidth / 2 << 8) - player.posX) / 2;
                                }
                                if (++endingTimer >= 50) {
                                    setState(15);
                                    break gameUpdate;
                                }
                            }
                            // Pause: the view position is saved and the pause menu (state 14)
                            // opens on item 0. It is blocked during a paused tutorial unless a
                            // dialog is open.
                            if (isKeyPressed(262144) && (!isTutorialActive() || !tutorialPaused || confirmOpen)) {
                                cursor = 0;
                                savedViewX = camX;
                                savedViewY = camY;
                                int i1 = 0;
                                int i2 = 1;
                                int i3 = 32;
                                playSound(32, i2);
                                setState(14);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        frameUpdated = true;
                    }
                    // Decremented after the frame, so a value of 2 discards input for exactly two
                    // gameplay frames.
                    if (refreshFrames > 0) {
                        refreshFrames--;
                    }
                    break;
                case 9:
                    drawLevelScreen();
                    break;
                case 12:
                case 13:
                    {
                        // Game-over dialog: text 46 on top, then 156 when gameResult is 0 or 27
                        // otherwise. It shows frame 19 of sprite 101 on type 4 levels and frame 36
                        // of sprite 3 elsewhere.
                        graphics.setColor(0);
                        BaseCanvas.fillShade(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        bodyFont.setPalette(1);
                        short[] ss = bodyFont.wrapText(getString(0, 46), Screen.WIDTH - 20, -1);
                        bodyFont.drawWrapped(graphics, getString(0, 46), ss, Screen.WIDTH / 2, Screen.HEIGHT / 4, 0, 100, 3);
                        String s1 = getString(0, gameResult == 0 ? 156 : 27);
                        short[] ss1 = bodyFont.wrapText(s1, Screen.WIDTH - 50, -1);
                        bodyFont.drawWrapped(graphics, s1, ss1, Screen.WIDTH / 2, Screen.HEIGHT / 2, 0, 100, 3);
                        drawSoftkeyLabels(getString(0, 15), getString(0, 16));
                        if (levelTypes[agentIndex] == 4) {
                            sprites[101].draw(graphics, 19, 0, Screen.WIDTH / 2, 210, 0, 0, 0);
                        } else {
                            sprites[3].draw(graphics, 36, 0, 145, 210, 0, 0, 0);
                        }
                        // 131072 goes to state 40, which reloads the menu assets and returns to
                        // the main menu; 262144 closes the pause with true and clears
                        // pauseState[0].
                        if (isKeyPressed(131072)) {
                            setState(40);
                            int i1 = 0;
                            int i2 = 1;
                            int i3 = 25;
                            playSound(25, i2);
                            break;
                        }
                        if (isKeyPressed(262144)) {
                            restoreState(true);
                            pauseState[0] = 0;
                            int i1 = 0;
                            int i2 = 1;
                            int i3 = 19;
                            playSound(19, i2);
                        }
                        break;
                    }
                case 14:
                    // Pause menu: the backdrop is drawn only on the first frame of page 1, and the
                    // layout is 5 for page 1 and 3 otherwise, reloaded when the page changes.
                    if (animFrame == 1 && menuId == 1) {
                        BaseCanvas.drawBackdrop(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                    }
                    if (animFrame == 1 || lastMenuId != menuId) {
                        if (menuId == 1) {
                            loadLayout(5);
                        } else {
                            loadLayout(3);
                        }
                    }
                    lastMenuId = menuId;
                    graphics.setColor(0);
                    BaseCanvas.fillShade(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                    // Starting from 0 it climbs to 30, 60 and 90, then is clamped at 100.
                    if ((fadeLevel += 30) > 100) {
                        fadeLevel = 100;
                    }
                    bodyFont.setPalette(0);
                    if (confirmOpen) {
                        drawConfirmDialog();
                    } else {
                        drawLayout();
                        updateMenuCursor(commandTable[menuId].length);
                    }
                    handleMenuAction(menuId);
                    break;
                case 15:
                    updateGame();
                    break;
                case 16:
                    {
                        BaseCanvas.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        // Title screen: the background is loaded on demand, and the first frame
                        // loads layout 1 and starts music 0.
                        if (background == null) {
                            loadBackground();
                        }
                        if (animFrame == 1) {
                            loadLayout(1);
                            playMusic(0, 0);
                        }
                        drawLayout();
                        // The font style is switched for the prompt and restored afterwards, so
                        // other text keeps its style.
                        int style = smallFont.getStyle();
                        smallFont.setStyle(1);
                        smallFont.setPalette(0);
                        // 先画四个方向的描边，再画正文
                        drawFontString(smallFont, graphics, getString(0, 44), Screen.WIDTH / 2 - 1, Screen.HEIGHT - 20, 3);
                        drawFontString(smallFont, graphics, getString(0, 44), Screen.WIDTH / 2, Screen.HEIGHT - 20 - 1, 3);
                        drawFontString(smallFont, graphics, getString(0, 44), Screen.WIDTH / 2 + 1, Screen.HEIGHT - 20, 3);
                        drawFontString(smallFont, graphics, getString(0, 44), Screen.WIDTH / 2, Screen.HEIGHT - 20 + 1, 3);
                        smallFont.setPalette(1);
                        drawFontString(smallFont, graphics, getString(0, 44), Screen.WIDTH / 2, Screen.HEIGHT - 20, 3);
                        smallFont.setStyle(style);
                        // Mask 65568 moves on to the main menu (state 2).
                        if (isKeyPressed(65568)) {
                            setState(2);
                            int i1 = 2;
                            int i2 = 1;
                            int i3 = 19;
                            playSound(19, i2);
                        }
                        drawOverlay(graphics);
                        break;
                    }
                case 19:
                    BaseCanvas.drawBackdrop(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                    drawOverlay();
                    paintScreen(graphics);
                    break;
                case 21:
                    // Both arrow masks just flip the choice, so with two options either direction
                    // does the same. The confirm mask enters the title screen and starts music
                    // only if sound was chosen.
                    if (isKeyPressed(4112) || isKeyPressed(8256)) {
                        soundEnabled = !soundEnabled;
                        soundToggled = !soundToggled;
                    }
                    if (isKeyPressed(327712)) {
                        setState(16);
                        if (soundEnabled) {
                            playMusic(0, 1);
                        }
                    }
                    loadLayout(29);
                    if (soundEnabled) {
                        // Written after loadLayout(29) in the same frame: actor 2 is placed at the
                        // chosen option plus half its getBoundsValue(2), and params[5] marks the
                        // chosen option with 1 and the other with 0.
                        loadedSprites[2].posX = loadedSprites[4].posX + loadedSprites[4].getBoundsValue(2) / 2;
                        loadedSprites[4].params[5] = 1;
                        loadedSprites[5].params[5] = 0;
                    } else {
                        loadedSprites[2].posX = loadedSprites[5].posX + loadedSprites[5].getBoundsValue(2) / 2;
                        loadedSprites[4].params[5] = 0;
                        loadedSprites[5].params[5] = 1;
                    }
                    drawLayout();
                    drawHud(0, -1);
                    break;
                case 22:
                    // Timeline driven by animFrame: 1–9 transition, 10 arms a fade with direction
                    // 1, 11–19 text 154 with the transition, 20–39 text only, 40 arms a fade with
                    // direction 0, 41–50 transition. From 51 on, the level loader runs every
                    // frame.
                    if (animFrame < 10) {
                        drawTransition();
                        break;
                    }
                    if (animFrame == 10) {
                        fadeFinished = false;
                        fadeSpeed = 10;
                        needsForcedRedraw = 1;
                        fadeTick = 0;
                        break;
                    }
                    if (animFrame > 10 && animFrame < 20) {
                        BaseCanvas.drawBackdrop(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        graphics.setColor(0);
                        BaseCanvas.fillShade(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        bodyFont.setPalette(1);
                        bodyFont.drawString(graphics, getString(0, 154), Screen.WIDTH / 2, Screen.HEIGHT / 2, 3);
                        drawTransition();
                        break;
                    }
                    if (animFrame >= 20 && animFrame < 40) {
                        BaseCanvas.drawBackdrop(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        graphics.setColor(0);
                        BaseCanvas.fillShade(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        bodyFont.setPalette(1);
                        bodyFont.drawString(graphics, getString(0, 154), Screen.WIDTH / 2, Screen.HEIGHT / 2, 3);
                        break;
                    }
                    if (animFrame == 40) {
                        fadeFinished = false;
                        fadeSpeed = 10;
                        needsForcedRedraw = 0;
                        fadeTick = 0;
                        break;
                    }
                    if (animFrame > 40 && animFrame <= 50) {
                        drawTransition();
                        break;
                    }
                    updateLevelLoading();
                    break;
                case 24:
                    {
                        // Splash: the logo is drawn every frame on a shaded backdrop, while setup
                        // work runs at frames 1, 3 and 6.
                        if (background == null) {
                            loadBackground();
                        }
                        Graphics gfx = graphics;
                        int w = Screen.WIDTH;
                        int h = Screen.HEIGHT;
                        int i1 = w;
                        int i2 = 0;
                        int i3 = 0;
                        int i4 = 0;
                        Graphics g = gfx;
                        BaseCanvas.drawBackdrop(gfx, 0, 0, i1, h);
                        g.setColor(0);
                        BaseCanvas.fillShade(g, 0, 0, i1, h);
                        logo.drawFrame(graphics, 1, 0, Screen.WIDTH / 2, Screen.HEIGHT / 2, 0);
                        // 在开场画面的不同帧分步加载资源
                        switch (animFrame) {
                            case 1:
                                {
                                    // Frame 1 initialises WapLink with the screen size and reads
                                    // the GL-Censored property. Actor.censored becomes true only
                                    // when the trimmed value equals true ignoring case, and is
                                    // left unchanged when the property is absent.
                                    Profile.init(GloftTITA.instance, GloftTITA.display, Screen.WIDTH, Screen.HEIGHT);
                                    String appProperty;
                                    if ((appProperty = GloftTITA.instance.getAppProperty("GL-Censored")) != null) {
                                        String s1;
                                        String s2;
                                        Actor.censored = (s2 = (s1 = appProperty.trim()).toLowerCase()).compareTo("true") == 0;
                                    }
                                    break;
                                }
                            case 3:
                                // Frame 3 selects pack /0, loads menu data 34 at level 100, loads
                                // the strings and turns sound on by default; a menu load failure
                                // is printed and the strings still load.
                                BaseCanvas.openPack("/0");
                                try {
                                    Menu.setEntryCount(34);
                                    Menu.setLevel(100);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                initStrings();
                                soundToggled = true;
                                soundEnabled = true;
                                break;
                            case 6:
                                // Frame 6 loads menu sprites 8 and 17 from /4 into slots 0 and 2.
                                // The four-slot array is created only once, and load failures are
                                // ignored.
                                setResourcePath("/4");
                                currentResource = "/4";
                                if (hudSprites == null) {
                                    hudSprites = new Sprite[4];
                                }
                                try {
                                    hudSprites[0] = createSprite(8);
                                    hudSprites[2] = createSprite(17);
                                } catch (Exception e1) {}
                                currentResource = null;
                                BaseCanvas.closePack();
                                break;
                            default:
                                break;
                        }
                        // The logo is released when leaving for the sound prompt (state 21).
                        if (animFrame >= splashFrames) {
                            setState(21);
                            logo = null;
                        }
                        break;
                    }
                case 25:
                    {
                        BaseCanvas.drawBackdrop(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        graphics.setColor(0);
                        BaseCanvas.fillShade(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        String s1 = getString(0, 70);
                        // Line height is raised by half for this message and restored right after;
                        // for example, 12 becomes 18.
                        int lineHeight = bodyFont.getLineHeight();
                        bodyFont.setLineHeight(lineHeight * 3 / 2);
                        short[] ss = bodyFont.wrapText(s1, Screen.WIDTH - 4, -1);
                        bodyFont.drawWrapped(graphics, s1, ss, Screen.WIDTH / 2, Screen.HEIGHT / 2, 0, -1, 3);
                        bodyFont.setLineHeight(lineHeight);
                        drawSoftkeyLabels(getString(0, 17), "");
                        // Confirm goes to the connection state (7), showing string 26 followed by
                        // an ellipsis, when WapLink reports it is available; otherwise it goes
                        // back to the main menu.
                        if (isKeyPressed(327712)) {
                            if (Profile.isAvailable()) {
                                setState(7);
                                Profile.showMessage(new StringBuffer().append(getString(0, 26)).append("...").toString(), 0);
                                break;
                            }
                            setState(2);
                        }
                        break;
                    }
                case 26:
                    {
                        // Shop entry on the first frame: layout 30, cursor on item 1, any message
                        // cleared, and the spendable amount recomputed from stats[3], earnedCoins
                        // and moneySpent.
                        if (animFrame == 1) {
                            loadLayout(30);
                            cursor = 1;
                            messageTimer = 0;
                            earnedCoins = coinBase;
                            shopMoney = stats[3] + earnedCoins - moneySpent;
                        }
                        if (!confirmOpen && messageTimer <= 0) {
                            if (isKeyPressed(327712)) {
                                // A purchase is considered only below 2 buys. An unavailable item
                                // shows notice 175 for 30 frames, an unaffordable one shows notice
                                // 171, and an affordable one opens a confirmation with message
                                // 170.
                                if (flagTable[getItemIndex(shopItems[cursor])] < 2) {
                                    int i1 = 0;
                                    int i2 = 1;
                                    int i3 = 19;
                                    playSound(19, i2);
                                    if (isAvailable(shopItems[cursor])) {
                                        if (getItemPrice(shopItems[cursor]) <= shopMoney) {
                                            int i4 = -1;
                                            messageTimer = -1;
                                            int i5 = 0;
                                            messageScroll = 0;
                                            String s1;
                                            messageText = s1 = getString(0, 170);
                                            statusText = messageText;
                                            confirmOpen = true;
                                        } else {
                                            int i4 = 30;
                                            messageTimer = 30;
                                            int i5 = 0;
                                            messageScroll = 0;
                                            String s1;
                                            messageText = s1 = getString(0, 171);
                                            statusText = messageText;
                                        }
                                    } else {
                                        int i4 = 30;
                                        messageTimer = 30;
                                        int i5 = 0;
                                        messageScroll = 0;
                                        String s1;
                                        messageText = s1 = getString(0, 175);
                                        statusText = messageText;
                                    }
                                }
                            } else if (isKeyPressed(131072)) {
                                // Back returns to the pause menu (state 14).
                                popMenuState();
                                int i1 = 0;
                                int i2 = 1;
                                int i3 = 25;
                                playSound(25, i2);
                                setState(14);
                            } else {
                                // 8256 moves left and 4112 moves right, both wrapping over
                                // shopItems.
                                if (isKeyPressed(8256)) {
                                    if (--cursor < 0) {
                                        cursor = shopItems.length - 1;
                                    }
                                    int i1 = 8;
                                    int i2 = 1;
                                    int i3 = 32;
                                    playSound(32, i2);
                                }
                                if (isKeyPressed(4112)) {
                                    cursor = ++cursor % shopItems.length;
                                    int i1 = 8;
                                    int i2 = 1;
                                    int i3 = 32;
                                    playSound(32, i2);
                                }
                                // Carousel: the previous, current and next items wrap around, so 5
                                // items at selection 0 show items 4, 0 and 1. Unavailable items
                                // show animation 36 instead.
                                loadLayout(30);
                                short s1 = shopItems[(cursor - 1 + shopItems.length) % shopItems.length];
                                short s2 = shopItems[cursor];
                                short s3 = shopItems[(cursor + 1) % shopItems.length];
                                if (isAvailable(s1)) {
                                    loadedSprites[3].setAnimation(s1, 1, false);
                                } else {
                                    loadedSprites[3].setAnimation(36, 1, false);
                                }
                                if (isAvailable(s2)) {
                                    loadedSprites[4].setAnimation(s2, 1, false);
                                } else {
                                    loadedSprites[4].setAnimation(36, 1, false);
                                }
                                if (isAvailable(s3)) {
                                    loadedSprites[5].setAnimation(s3, 1, false);
                                } else {
                                    loadedSprites[5].setAnimation(36, 1, false);
                                }
                                // Text slots 0–4 hold the name, the money, the price (blank when
                                // the price is -1), the purchase-count label 172 plus the count,
                                // and the item text or notice 175 when the item is unavailable.
                                loadedSprites[8].textIndex = 0;
                                setTextSlot(loadedSprites[8].textIndex, getString(0, itemNameIds[cursor] - 1));
                                loadedSprites[11].textIndex = 1;
                                setTextSlot(loadedSprites[11].textIndex, new StringBuffer().append("").append(shopMoney).toString());
                                loadedSprites[12].textIndex = 2;
                                if (getItemPrice(shopItems[cursor]) != -1) {
                                    setTextSlot(loadedSprites[12].textIndex, new StringBuffer().append("").append(getItemPrice(shopItems[cursor])).toString());
                                } else {
                                    setTextSlot(loadedSprites[12].textIndex, "");
                                }
                                loadedSprites[13].textIndex = 3;
                                if (!isAvailable(shopItems[cursor])) {
                                    setTextSlot(loadedSprites[13].textIndex, "");
                                } else {
                                    setTextSlot(loadedSprites[13].textIndex, getString(0, 172 + flagTable[cursor]));
                                }
                                loadedSprites[14].textIndex = 4;
                                if (!isAvailable(shopItems[cursor])) {
                                    setTextSlot(loadedSprites[14].textIndex, getString(0, 175));
                                } else {
                                    setTextSlot(loadedSprites[14].textIndex, getString(0, itemNameIds[cursor]));
                                }
                            }
                        } else if (isKeyPressed(262144)) {
                            // 确认购买：扣钱并记录购买次数（最多 2 次）
                            if (confirmOpen) {
                                moneySpent += getItemPrice(shopItems[cursor]);
                                shopMoney -= getItemPrice(shopItems[cursor]);
                                flagTable[getItemIndex(shopItems[cursor])]++;
                                if (flagTable[getItemIndex(shopItems[cursor])] > 2) {
                                    flagTable[getItemIndex(shopItems[cursor])] = 2;
                                }
                                // Item 38 also sets upgradeBought and sets both current and
                                // maximum health, for the player and for the base values, to
                                // Actor.scaleStat(400, 50, upgradeLevel).
                                if (shopItems[cursor] == 38) {
                                    upgradeBought = true;
                                    player.maxHealth = player.health = Actor.scaleStat(400, 50, upgradeLevel);
                                    Actor.baseMaxHealth = Actor.baseHealth = Actor.scaleStat(400, 50, upgradeLevel);
                                }
                            }
                            // When no confirmation is open, the same key just closes a timed
                            // notice.
                            int i1 = 0;
                            messageTimer = 0;
                            confirmOpen = false;
                            int i2 = 0;
                            int i3 = 1;
                            int i4 = 19;
                            playSound(19, i3);
                        } else if (isKeyPressed(131072)) {
                            int i1 = 0;
                            messageTimer = 0;
                            confirmOpen = false;
                            int i2 = 0;
                            int i3 = 1;
                            int i4 = 25;
                            playSound(25, i3);
                        }
                        // Drawn after input, so the frame reflects this frame's purchase or cursor
                        // move.
                        BaseCanvas.drawBackdrop(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        drawPanel(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT, -1324873720);
                        drawLayout();
                        drawMessageBox(bodyFont);
                        // A fully bought item (count 2) hides the accept softkey.
                        if (flagTable[getItemIndex(shopItems[cursor])] >= 2) {
                            drawHud(-1, 2);
                            break;
                        }
                        drawHud(0, 2);
                        break;
                    }
                case 27:
                    renderFrame();
                    break;
                case 33:
                    updateConnection();
                    break;
                case 40:
                    // Reload: resources are freed every frame, game assets load at frame 2, and
                    // the menu background and sprite 25 load at frame 4. A progress bar of
                    // animFrame out of 5 is drawn until frame 5.
                    releaseAll();
                    if (animFrame == 2) {
                        loadFonts();
                    } else if (animFrame == 4) {
                        if (sprites[28] == null) {
                            loadMenuBackground();
                        }
                        if (sprites[25] == null) {
                            try {
                                BaseCanvas.openPack("/5");
                                sprites[25] = createSprite(25);
                                sprites[25].animation.cacheFrameImages(0, 0, -1, -1);
                                BaseCanvas.closePack();
                            } catch (Exception e1) {}
                        }
                    }
                    // After frame 5 the main menu opens. selection is assigned after setState(2):
                    // 3 when coming from state 7, 4 from state 33, and left untouched otherwise.
                    if (animFrame > 5) {
                        pendingMenu = -1;
                        int i1 = 0;
                        if (previousState == 7) {
                            i1 = 3;
                        } else if (previousState == 33) {
                            i1 = 4;
                        }
                        setState(2);
                        if (i1 > 0) {
                            cursor = i1;
                        }
                        break;
                    }
                    BaseCanvas.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
                    BaseCanvas.canvasGraphics.setColor(0);
                    BaseCanvas.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                    drawProgressBar(animFrame, 5);
                    break;
                default:
                    break;
            }
            // Cleared so that nothing draws through this field outside the tick.
            graphics = null;
            // The next frame's scrolled texts take the offsets from the first again.
            scrollSlot = 0;
            // Key bookkeeping runs once per tick after the state handler, so handlers always see
            // the keys gathered during the previous interval.
            if (justPressed != 0) {
                idleFrames = 0;
            }
            idleFrames++;
            // The held-key counter restarts when the held set changes and grows while the previous
            // set was non-empty.
            if (lastKeys != downKeys) {
                holdFrames = -1;
            }
            if (lastKeys != 0) {
                holdFrames++;
            }
            lastKeys = downKeys;
            // Presses and releases gathered since the last tick become current for the next tick,
            // and the collectors start empty again.
            justPressed = frameActions;
            pressedKeys = 0;
            releasedKeys = nextActions;
            frameActions = 0;
            nextActions = 0;
            if (keyRepeatTimer > 0 && --keyRepeatTimer == 0) {
                keyRepeatCode = 0;
            }
            // 累计游戏时间（毫秒），教程暂停时不计
            long currentTimeMillis = System.currentTimeMillis();
            // Re-seeded on the first tick and while the tutorial is paused, so paused time is not
            // counted.
            if (lastTimeMillis == 0L || isTutorialActive() && tutorialPaused) {
                lastTimeMillis = System.currentTimeMillis();
            }
            // During gameplay, time is added to stats[2] in chunks of at least one second: a clock
            // that moved from 10000 to 11250 adds 1250 ms, then the reference is re-seeded.
            // Shorter gaps wait for a later tick.
            if (gameMode == 8 && (!isTutorialActive() || !tutorialPaused) && currentTimeMillis > lastTimeMillis && currentTimeMillis - lastTimeMillis >= 1000L) {
                int[] statsRef = stats;
                statsRef[2] = (int) (statsRef[2] + (currentTimeMillis - lastTimeMillis));
                lastTimeMillis = System.currentTimeMillis();
            }
            // Outside gameplay the reference follows the clock every tick, so returning to state 8
            // starts counting from that moment.
            if (gameMode != 8) {
                lastTimeMillis = System.currentTimeMillis();
            }
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    /*
     * Holds the game's shared state in static fields and runs state changes, the camera, staged
     * loading, the ranking screen, menu input and the depth-ordered entity list. setState resets
     * what the new state needs, records the old gameMode in previousState and clears animFrame, which
     * later code uses as a per-state frame counter. Callers queue a camera request into cameraTarget
     * with a priority. updateCamera reads that request once per frame, eases or snaps toward it, adds
     * shake, applies bounds and map limits, publishes viewRect, and then resets the request. Many
     * screens read the save record saveData at offsets held in the slot fields.
     */


    private static Image titleImage;
    /**
     * Serves as the number of ranking rows per tab and as the exclusive upper limit for a valid
     * stored level value in saveData.
     */
    /**
     * Holds animFrame from the moment state 14 is entered, so that a return to state 8 can resume
     * the same frame count.
     */
    private static int savedState;

    /**
     * The gameMode that was current before the most recent setState call.
     */
    private static int returnState;

    /**
     * Set to 0 on every setState. loadStage picks its step from this value, and continuous
     * shake uses its parity.
     */

    /**
     * Top-left corner of the visible area in map pixels.
     */
    private static int camVelX;
    private static int camVelY;


    /**
     * Left, top, right and bottom edges, clamped into the map by setBounds. Bits 1, 2, 4 and 8 of
     * boundsFlags choose which of these edges clampToBounds enforces.
     */
    private static int[] boundsRect;

    public static int speedLimitX;
    public static int speedLimitY;
    public static int scrollPos;
    public static int anchorX;
    public static int anchorY;
    public static boolean hasCheckpoint;

    public static boolean boundsEnabled;

    /**
     * Holds x0, y0, x1 and y1 of the visible area. It is rewritten at the end of every
     * updateCamera.
     */
    public static int[] viewRect;
    /**
     * A cameraTarget state code that makes updateCamera jump straight to the target instead of
     * easing.
     */
    public static int snapMode;
    public static int dialogX;
    public static int targetYSlot;

    private static int deltaXSlot;
    private static int deltaYSlot;
    private static int stateSlot;
    private static int prioritySlot;

    /**
     * Pending camera request. Index 0 is x, and the other values sit at the indices held in
     * targetYSlot, deltaXSlot, deltaYSlot, stateSlot and prioritySlot.
     */
    public static int[] cameraTarget;

    private static int resetMask;

    public static int moveTicks;
    private static int shakeAxis;
    private static int shakeAmount;

    private static boolean shakeContinuous;
    private static boolean hidden;

    private static Animation loadingAnim;
    private static int tabIndex;

    /**
     * When the entry at agentIndex is 4, the level uses the scrolling layout: the camera is
     * centred horizontally, scrollPos advances every frame and queueActor orders by depth.
     */

    private static int spawnTimer;

    public static boolean restartFlag;
    private static boolean confirmed;

    public static int bonusTimer;
    public static boolean audioOn;
    public static int frameCounter;

    private static Actor[] actorPool;


    private static boolean holdMode;



    private static boolean redrawNeeded;



    private static String languageCode;


    private static boolean modeFlag;

    private static int creditsY;


    private static int fadeAlpha;
    private static boolean fadeDone;

    public static Actor player2;


    public static int drawCount;

    private static int backCount;
    private static int midCount;

    private static int depth400Count;

    private static int coinBase;

    /**
     * Raw bytes for the 33 resources read from "/1" during loading. Entries that are already
     * filled are not read again.
     */



    public static void setState(int state) {
        // fadeTimer is cleared only when no track is still playing, so a fade driven by a track
        // continues across the change.
        if (!hasActiveTracks()) {
            fadeTimer = 0;
        }
        // State 9 wipes all progress: the record header is zeroed, along with the first 11400
        // entityData bytes and the first 600 bestBuffer bytes, and the counters are reset.
        if (state == 9) {
            stopMusic();
            putShort(Actor.saveData, 0, (short) 0);
            // The last checkpoint goes with the record, so reaching this level's checkpoint writes it.
            Actor.checkpointX = -1;
            Actor.checkpointY = -1;
            for (int i = 0; i < 11400; i++) {
                entityData[i] = 0;
            }
            for (int i = 0; i < 600; i++) {
                bestBuffer[i] = 0;
            }
            resetCounters();
            backgroundImage = null;
        } else if (state == 12 || state == 13) {
            playMusic(6, 1);
        } else if (state == 15) {
            playMusic(8, 1);
        } else if ((state != 8 && state != 19 || gameMode != 9) && state == 22) {
            releaseAll();
            audioOn = false;
            countdown = 10;
            frameCounter = 0;
            bonusTimer = 0;
        }
        if (state == 8) {
            messageTimer = 2;
            buildPalette(false);
            int agentIndex1 = agentIndex;
        }
        // In these states creditsY starts 40 pixels above the bottom edge of the screen.
        if (state == 6 || state == 18 || state == 22) {
            creditsY = Screen.height - 40;
        }
        if (state == 2) {
            if (previousState != 21 && previousState != 24) {
                playMusic(0, 1);
            }
            // Column 3 is chosen only when the value at saveData[12 + saveData[3]] is a usable
            // level, meaning nonzero and below cellCount. Otherwise column 0 is used. In column 0,
            // row 1 is preselected if saveData[12] or saveData[4] is positive.
            if (saveData[12 + saveData[3]] != 0 && saveData[12 + saveData[3]] < cellCount) {
                menuId = 3;
            } else {
                menuId = 0;
            }
            if (menuId == 0) {
                if (saveData[12] <= 0 && saveData[4] <= 0) {
                    cursor = 0;
                } else {
                    cursor = 1;
                }
            } else {
                cursor = 0;
            }
            // The listed modes keep their current page. Any other previous mode resets to page 0.
            switch (gameMode) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 14:
                case 16:
                case 17:
                case 18:
                case 30:
                    break;

                default:
                    playMusic(0, 1);
                    break;
            }
        }
        if (state == 14 || state == 7 || state == 40) {
            stopMusic();
        }
        if (state == 7) {
            writeSaveFlag(0);
        }
        // Only states 19, 13 and 12 enter with restartFlag set.
        restartFlag = false;
        if (state == 19 || state == 13 || state == 12) {
            restartFlag = true;
        }
        resetInput();
        // Entering state 14 saves the current animFrame. returnState becomes the current mode if
        // that is 8 or 19, and 8 otherwise.
        if (state == 14) {
            menuId = 1;
            savedState = animFrame;
            animFrame = 0;
            stopMusic();
            if (gameMode == 8 || gameMode == 19) {
                returnState = gameMode;
            } else {
                returnState = 8;
            }
        }
        // The frame counter restarts for every state. The only exception is a return from 14 to 8
        // with difficulty not equal to 2, which restores the count saved when 14 was entered.
        animFrame = 0;
        if (gameMode == 14 && state == 8 && menuMode != 2) {
            animFrame = savedState;
        }
        // previousState must be captured before gameMode is overwritten. buildPalette(true) runs
        // after the switch, so it sees the new mode.
        previousState = gameMode;
        gameMode = state;
        if (state == 14) {
            buildPalette(true);
        }
    }

    /**
     * wrapText splits the text at the given width, and all resulting lines (0 to 999) are drawn at
     * the given anchor.
     */
    private static void drawText(Animation anim, Graphics graphics, String text, int x, int y, int width, int anchor) {
        anim.drawWrapped(graphics, text, anim.wrapText(text, width, -1), x, y, 0, 999, anchor);
    }

    private static void drawText(Animation anim, Graphics graphics, String text, int x, int y, int width) {
        drawText(anim, graphics, text, x, y, BaseCanvas.textAreaWidth - 2, 3);
    }

    public static void queueTarget(int x, int y, int maxSpeed, int mode, int priority) {
        queueTargetRect(x, y, maxSpeed, maxSpeed, mode, priority);
    }

    /**
     * A request replaces the pending one only if its priority is at least as high. Because
     * updateCamera resets the priority to 0 every frame, the highest request made within a frame
     * wins, and on a tie the later call wins. For example, a priority-2 request followed by a
     * priority-1 request keeps the first.
     */
    public static void queueTargetRect(int x, int y, int maxSpeedX, int maxSpeedY, int mode, int priority) {
        if (priority >= cameraTarget[prioritySlot]) {
            cameraTarget[0] = x;
            cameraTarget[targetYSlot] = y;
            cameraTarget[deltaXSlot] = maxSpeedX;
            cameraTarget[deltaYSlot] = maxSpeedY;
            cameraTarget[stateSlot] = mode;
            cameraTarget[prioritySlot] = priority;
        }
    }

    /**
     * Sets the request to "stay here": the target is the current position with speed limits of 0
     * and state 0. With no new request, clampSpeed then returns 0 and the camera does not move.
     */
    private static void resetCameraTarget() {
        cameraTarget[0] = camX;
        cameraTarget[targetYSlot] = camY;
        cameraTarget[deltaXSlot] = 0;
        cameraTarget[deltaYSlot] = 0;
        cameraTarget[stateSlot] = 0;
        cameraTarget[prioritySlot] = 0;
    }

    private static void resetCamera() {
        // The scrolling layout uses a fixed box 240 pixels wide around the map's horizontal
        // centre, spanning y 210 to 300. scrollPos is fixed-point with 8 fractional bits: (depth +
        // 50) << 8, so a depth of 10 gives 15360.
        if (levelTypes[agentIndex] == 4) {
            Actor.clampPlayerToBox = true;
            Actor.boxLeft = mapWidth / 2 - 120;
            Actor.boxRight = mapWidth / 2 + 120;
            Actor.boxTop = 210;
            Actor.boxBottom = 300;
            scrollPos = player2.depth + 50 << 8;
        }
        camY = 0;
        camX = 0;
        targetY = 0;
        targetX = 0;
        camVelY = 0;
        camVelX = 0;
        hasCheckpoint = false;
        speedLimitX = 0;
        speedLimitY = 0;
        // Passing resetMask itself as the mask runs the snap-to-player branch whenever resetMask
        // has any bit set.
        updateCamera(resetMask);
        resetCameraTarget();
    }

    private static void applyBounds() {
        // Actor.boundsBuffer is shared scratch space for the clamped position.
        int boundsBuf[] = Actor.boundsBuffer;
        if (boundsEnabled) {
            clampToBounds(camX, camY, boundsBuf);
            // Velocity on a clamped axis is zeroed, so easing does not keep pushing into the edge
            // on later frames.
            if (camX != boundsBuf[0]) {
                camVelX = 0;
            }
            if (camY != boundsBuf[1]) {
                camVelY = 0;
            }
            camX = boundsBuf[0];
            camY = boundsBuf[1];
        }
    }

    private static void updateCamera(int mask) {
        // Snaps the camera to the player. The horizontal offset depends on which way the player
        // faces, and the snapped position is also written into the request so easing starts with
        // no distance to cover.
        if ((mask & resetMask) != 0) {
            player2.resetMotion();
            player2.updateGroundState();
            coinCount = 0;
            cameraTarget[0] = camX = player2.isFacingLeft() ? player2.posX - Screen.facingLeftOffset : player2.posX - Screen.facingRightOffset;
            cameraTarget[targetYSlot] = camY = player2.posY - Screen.verticalOffset;
        }
        if (levelTypes[agentIndex] == 4) {
            scrollPos += scrollSpeed;
        }
        targetX = cameraTarget[0];
        targetY = cameraTarget[targetYSlot];
        speedLimitX = cameraTarget[deltaXSlot];
        speedLimitY = cameraTarget[deltaYSlot];
        int stateCode;
        // Only snapMode and state 0 move the camera toward the target. Any other state code leaves
        // the position alone and only applies bounds below. For example, with camX 20, target 100
        // and limit 30: clampSpeed(80, 30) gives 40, which is capped to 30, so camX becomes 50.
        if ((stateCode = cameraTarget[stateSlot]) == snapMode) {
            camX = targetX;
            camY = targetY;
        } else if (stateCode == 0) {
            camVelX = clampSpeed(targetX - camX, speedLimitX);
            if (moveTicks > 0) {
                moveTicks--;
            }
            camVelY = clampSpeed(targetY - camY, speedLimitY);
            camX += camVelX;
            camY += camVelY;
        }
        // Following the player overrides any queued target and centres the view on the player.
        if (Actor.followPlayer) {
            camX = player2.posX - Screen.viewWidth / 2;
            camY = player2.posY - Screen.viewHeight / 2;
        }
        // Screen shake: alternate the offset sign, decaying unless continuous
        if (shakeAmount > 0) {
            int shakeOffset;
            if (shakeContinuous) {
                if (animFrame % 2 > 0) {
                    shakeOffset = shakeAmount;
                } else {
                    shakeOffset = -shakeAmount;
                }
            } else {
                shakeOffset = shakeAmount;
                if ((shakeAmount & 1) != 0) {
                    shakeOffset = -shakeOffset;
                }
                shakeAmount--;
            }
            if (shakeAxis == 1) {
                camY += shakeOffset;
            } else {
                camX += shakeOffset;
            }
            // Clamps the shaken vertical position into the map before bounds are applied.
            camY = clamp(camY, 0, mapHeight - Screen.viewHeight - 1);
            applyBounds();
        }
        // Non-easing requests still obey the bounds rectangle. For eased movement, bounds are
        // applied here only when a shake is active.
        if (stateCode != 0) {
            applyBounds();
        }
        // Keeps the view inside the map whatever the target or shake was. Velocity on a clamped
        // axis is dropped.
        if (camX < 0) {
            camX = 0;
            camVelX = 0;
        } else if (camX > mapWidth - Screen.viewWidth) {
            camX = mapWidth - Screen.viewWidth;
            camVelX = 0;
        }
        if (camY < 0) {
            camY = 0;
            camVelY = 0;
        } else if (camY > mapHeight - Screen.viewHeight) {
            camY = mapHeight - Screen.viewHeight;
            camVelY = 0;
        }
        // In the scrolling layout, x is always centred, and this overrides every earlier
        // horizontal adjustment.
        if (levelTypes[agentIndex] == 4) {
            camX = (mapWidth - Screen.viewWidth) / 2;
        }
        viewRect[0] = camX;
        viewRect[1] = camY;
        viewRect[2] = camX + Screen.viewWidth;
        viewRect[3] = camY + Screen.viewHeight;
        anchorX = camX + Screen.tileWidth;
        anchorY = camY + 122;
        // Clears the request after it has been used, so a queued target lasts exactly one frame
        // unless it is queued again.
        resetCameraTarget();
    }

    /**
     * Returns half the remaining distance, capped to plus or minus limit. Integer division
     * truncates toward zero, so a gap of 1 or -1 gives 0, and a limit of 0 always gives 0.
     */
    private static int clampSpeed(int delta, int limit) {
        int result;
        if ((result = delta / 2) > limit) {
            result = limit;
        } else if (result < -limit) {
            result = -limit;
        }
        return result;
    }

    static void startShake(int amount, boolean continuous) {
        // The default axis is 1, which shakes vertically in updateCamera. Any other axis value
        // shakes horizontally.
        startShake(amount, continuous, 1);
    }

    static void startShake(int amount, boolean continuous, int axis) {
        shakeContinuous = continuous;
        shakeAmount = Math.abs(amount);
        shakeAxis = axis;
    }

    /**
     * Disabling bounds leaves the previous rectangle and flags stored, but applyBounds stops using
     * them. Each coordinate is clamped into the map.
     */
    static void setBounds(boolean enabled, int[] values, int flags) {
        boundsEnabled = enabled;
        if (enabled) {
            boundsFlags = flags;
            boundsRect[0] = clamp(values[0], 0, mapWidth);
            boundsRect[1] = clamp(values[1], 0, mapHeight);
            boundsRect[2] = clamp(values[2], 0, mapWidth);
            boundsRect[3] = clamp(values[3], 0, mapHeight);
        }
    }

    /**
     * The right and bottom limits subtract the view size, because x and y are the view's top-left
     * corner. With boundsRect[2] = 400 and a view width of 240, x is capped at 160. Each edge is
     * applied only when its flag bit is set.
     */
    static void clampToBounds(int x, int y, int out[]) {
        out[0] = x;
        out[1] = y;
        if ((boundsFlags & 1) != 0 && x < boundsRect[0]) {
            out[0] = boundsRect[0];
        }
        if ((boundsFlags & 4) != 0 && x > boundsRect[2] - Screen.viewWidth) {
            out[0] = boundsRect[2] - Screen.viewWidth;
        }
        if ((boundsFlags & 2) != 0 && y < boundsRect[1]) {
            out[1] = boundsRect[1];
        }
        if ((boundsFlags & 8) != 0 && y > boundsRect[3] - Screen.viewHeight) {
            out[1] = boundsRect[3] - Screen.viewHeight;
        }
    }

    private static void drawConfirmDialog() {
        resetState(6);
        int textIndex = loadedSprites[1].getParam(7);
        // Chooses the help text from the command under the cursor,
        // commandTable[menuCol][selectedIndex2], and writes it into frame slot 11 of
        // loadedSprites[1]. If no case matches, the sprite's frame 7 value is kept.
        if (commandTable[menuId][cursor] == 147 || gameMode == 12) {
            textIndex = 156;
        } else if (commandTable[menuId][cursor] == 13 || commandTable[menuId][cursor] == 146) {
            if (gameMode != 15) {
                textIndex = 27;
            }
        } else if (commandTable[menuId][cursor] == 81) {
            textIndex = 45;
        } else if (commandTable[menuId][cursor] == 30 + cursor) {
            textIndex = 153;
        }
        loadedSprites[1].params[11] = (short) textIndex;
        clearAll();
        String first = getString(0, 16);
        String second = getString(0, 15);
        // The left soft-key label is string 15 and the right label is string 16. When a label
        // equals string 89 or 18 and sprite 26 is loaded, an icon frame (4 or 6) replaces the
        // text.
        String leftLabel = second;
        String rightLabel = first;
        smallFont.setOutline(1);
        if (leftLabel != null && leftLabel != "") {
            if (sprites[26] != null && leftLabel.equals(getString(0, 89))) {
                sprites[26].draw(graphics, 4, 0, 0, Screen.height, 0, 0, 0);
            } else {
                smallFont.drawString(graphics, leftLabel, 4, Screen.height - 8, 36);
            }
        }
        if (rightLabel != null && rightLabel != "") {
            // redrawNeeded is cleared whenever a right label exists, before choosing between the
            // icon and the text.
            redrawNeeded = false;
            if (sprites[26] != null && rightLabel.equals(getString(0, 18))) {
                sprites[26].draw(graphics, 6, 0, Screen.width, Screen.height, 0, 0, 0);
                return;
            }
            smallFont.drawString(graphics, rightLabel, Screen.width - 4, Screen.height - 8, 40);
        }
    }

    private static Animation loadAnimation(int index, int flags, boolean cached, boolean mirrored) {
        // Loads with mode 0, so no frame flags are changed after loading.
        return loadAnimationData(index, flags, 0, 0);
    }

    private static Animation loadAnimationData(int index, int flags, int mode, int value) {
        // Returns null for a negative index or for a resource that is missing or empty.
        if (index < 0) {
            return null;
        }
        byte animBytes[];
        if ((animBytes = BaseCanvas.readResource(index)) == null || animBytes.length == 0) {
            return null;
        }
        Animation anim;
        (anim = new Animation()).load(animBytes, 0);
        // A value of -1 selects every frame. With frameCount 3 the mask becomes binary 111.
        if (flags == -1) {
            int bit = 0;
            flags = 0;
            for (; bit < anim.frameCount; bit++) {
                flags |= 1 << bit;
            }
        }
        // Visits each set bit until no higher bits remain. Mode 1 sets that frame's flags to
        // value, mode 2 clears the frame, and mode 0 leaves the animation unchanged.
        for (int bit = 0; flags >> bit != 0; bit++) {
            if ((flags >> bit & 1) != 0 && mode != 0) {
                if (mode == 1) {
                    anim.setFrameAlpha(bit, value);
                } else if (mode == 2) {
                    anim.dropFrame(bit);
                }
            }
        }
        return anim;
    }

    private static Animation loadAnimation(int index) {
        Animation anim;
        (anim = new Animation()).load(BaseCanvas.readResource(index), 0);
        return anim;
    }

    // Loading runs one step per frame, selected by animFrame
    private static void loadStage() {
        // Every step clears the screen, draws the loading effect centred and shows progress out of
        // 35. The work for a step runs only on its own animFrame value.
        BaseCanvas.setClip(0, 0, Screen.width, Screen.height);
        graphics.setColor(0);
        BaseCanvas.fillRect(graphics, 0, 0, Screen.width, Screen.height);
        try {
            // The loading effect is read from "/2" on the first call only, and the resource is
            // released straight after.
            if (loadingAnim == null) {
                setResourcePath("/2");
                loadingAnim = loadAnimationData(0, 1, 0, 0);
                logo = loadingAnim;
                currentResource = null;
                BaseCanvas.closePack();
            }
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
        graphics.setColor(0);
        BaseCanvas.fillRect(graphics, 0, 0, Screen.width, Screen.height);
        loadingAnim.drawFrame(graphics, 0, 0, Screen.width / 2, Screen.height / 2, 0);
        drawProgressBar(animFrame, 35);
        if (animFrame == 2) {
            // Step 2 reads the save record. coinBase is an int at gridStart, and flagTable is
            // copied from levelSlot. modeFlag is set when there is no usable stored level and
            // coinBase is 0. The resource table is then read from "/19".
            setLoading(false);
            coinBase = readInt(saveData, gridStart);
            for (int i = 0; i < flagTable.length; i++) {
                flagTable[i] = saveData[levelSlot + i];
            }
            if ((saveData[12 + saveData[3]] == 0 || saveData[12 + saveData[3]] >= cellCount) && coinBase == 0) {
                modeFlag = true;
            }
            hintsEnabled = saveData[2] == 0;
            BaseCanvas.openPack("/19");
            BaseCanvas.resourceTable = (int[]) BaseCanvas.readArray(0);
            BaseCanvas.closePack();
            return;
        }
        if (animFrame == 12) {
            // Step 12 loads three string tables. languageCode is then read from table 0, so table
            // 0 must already be available.
            loadStrings(3);
            loadStrings(1);
            loadStrings(2);
            languageCode = getString(0, 90);
            return;
        }
        // Steps 22 and 25 open "/4" and then release it, leaving two idle steps between them.
        if (animFrame == 22) {
            setResourcePath("/4");
            return;
        }
        if (animFrame == 25) {
            currentResource = null;
            BaseCanvas.closePack();
            return;
        }
        if (animFrame == 26) {
            setResourcePath("/1");
            // Reads only the missing entries. While index 32 is handled, "/1" is still open, so
            // resource 33 is read there and passed to loadCinematics.
            for (int i = 0; i < 33; i++) {
                int index = i;
                if (packedFrames[index] == null) {
                    byte frames[][] = packedFrames;
                    int slot = index;
                    frames[index] = BaseCanvas.readResource(index);
                    if (index == 32) {
                        int last = 33;
                        byte cinematicBytes[];
                        loadCinematics(cinematicBytes = BaseCanvas.readResource(33));
                    }
                }
            }
            currentResource = null;
            BaseCanvas.closePack();
            setResourcePath("/5");
            sprites[26] = createSprite(26);
            sprites[27] = createSprite(27);
            sprites[28] = createSprite(28);
            sprites[25] = createSprite(25);
            sprites[36] = createSprite(36);
            // Clip (0, 0, -1, -1) is set on the four soft-key and overlay sprites loaded from
            // "/5".
            sprites[28].animation.cacheFrameImages(0, 0, -1, -1);
            sprites[25].animation.cacheFrameImages(0, 0, -1, -1);
            sprites[36].animation.cacheFrameImages(0, 0, -1, -1);
            sprites[27].animation.cacheFrameImages(0, 0, -1, -1);
            currentResource = null;
            BaseCanvas.closePack();
            return;
        }
        if (animFrame == 27) {
            resetState(0);
            return;
        }
        // After step 35 the loading screen hands over to state 24.
        if (animFrame >= 35) {
            setState(24);
        }
    }

    private static void loadBackground() {
        try {
            setResourcePath("/3");
            // The title image is decoded only once from resource 7 of "/3". The resource is
            // released whether or not decoding was needed.
            if (titleImage == null) {
                int resIndex = 7;
                byte titleBytes[];
                titleImage = Image.createImage(titleBytes = BaseCanvas.readResource(7), 0, titleBytes.length);
            }
            background = titleImage;
            currentResource = null;
            BaseCanvas.closePack();
            return;
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
    }

    private static void renderFrame() {
        graphics.setClip(0, 0, Screen.width, Screen.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        // On the first frame of this state, cinematic 1 starts once.
        if (animFrame == 1) {
            resetState(32);
            int cinematicIndex;
            startCinematic(cinematicIndex = indexOfCinematic(1), false, false);
        }
        updateScripts();
        clearAll();
        // Once the cinematic's tracks stop, a fade to 20 begins, input is locked, frameTicks is
        // reset to 1 and every loaded sprite's pending state is cleared.
        if (!hasActiveTracks() && !fadeDone) {
            startFade(0, 20);
            Actor.lockInput = true;
            frameTicks = 1;
            Actor.scenePhase = 2;
            for (int i = 0; i < loadedSprites.length; i++) {
                if (loadedSprites[i] != null) {
                    loadedSprites[i].textIndex = -1;
                }
            }
        }
        // The switch to state 16 waits until fadeAlpha reaches 255 with fadeDone set, so the
        // screen is fully faded before actors are reset.
        if (!hasActiveTracks() && fadeAlpha == 255 && fadeDone) {
            startFadeIn(0, 6);
            setState(16);
            Actor.resetAll();
        }
        drawFade(graphics);
    }

    private static void drawRanking() {
        BaseCanvas.fillRect(graphics, 0, 0, Screen.width, Screen.height);
        BaseCanvas.drawBackdrop(graphics, 0, 0, Screen.width, Screen.height);
        drawFade(graphics, 0, 0, Screen.width, Screen.height, -1324873720);
        smallFont.setOutline(1);
        smallFont.drawString(graphics, getString(0, 5), Screen.width / 2, 77, 17);
        smallFont.setOutline(0);
        smallFont.drawStringShadow(graphics, getString(0, 30 + tabIndex), Screen.width / 2, 72, 3);
        // Tab 4 shows the best time as m:ss and the best value read at bestLaneSlot. A best time
        // of 125 seconds gives 125/60 = 2 and 125%60 = 5, which is padded to "2:05".
        if (tabIndex == 4) {
            short bestTime1 = readShort(saveData, bestTimeOffset);
            String timeText = new StringBuffer().append(bestTime1 / 60).append(":").toString();
            int seconds;
            if ((seconds = bestTime1 % 60) < 10) {
                timeText = new StringBuffer().append(timeText).append("0").toString();
            }
            String timeFull = new StringBuffer().append(timeText).append(seconds).toString();
            smallFont.drawString(graphics, getString(0, 74), 3, 150, 20);
            smallFont.drawString(graphics, timeFull, Screen.width - 3, 150, 24);
            smallFont.drawString(graphics, getString(0, 71), 3, 174, 20);
            smallFont.drawString(graphics, new StringBuffer().append("").append(readShort(saveData, bestLaneSlot)).toString(), Screen.width - 3, 174, 24);
        } else {
            int startY = Screen.height / 2 - 84 + 30;
            int unusedRow = 0;
            int row;
            for (row = 0; row < 7; row++) {
                smallFont.drawString(graphics, new StringBuffer().append(getMenuItemLabel(2, 0)).append(" ").append(cursor + row + 1).toString(), 18,
                        startY + row * 24, 20);
                // Each score is a short at saveOffsetScores + tabIndex*cellCount*2 +
                // (selectedIndex2 + row)*2. With tabIndex 1, cellCount 20, selectedIndex2 3 and
                // row 0, that is saveOffsetScores + 46.
                smallFont.drawString(graphics, getLocalizedString(readShort(saveData, saveOffsetScores + (tabIndex * cellCount << 1) + (cursor + row << 1))), Screen.width - 18, startY + row * 24, 24);
            }
            int selRow1 = cursor;
            int selRow2 = cursor;
            int cellCount1 = cellCount;
        }
        drawHud(-1, 2);
        // selectedIndex2 is the top visible row and stays within 0 to cellCount-7, so all seven
        // rows stay in range. Scrolling is disabled on tab 4. The next two masks cycle the tab
        // through 0 to 4 with wraparound, and the last mask leaves through popMenuState.
        if (isJustPressed(16388)) {
            if (cursor > 0 && tabIndex < 4) {
                cursor--;
            }
        } else if (isJustPressed(33024)) {
            if (cursor < cellCount - 7 && tabIndex < 4) {
                cursor++;
            }
        } else if (isJustPressed(8256)) {
            if (++tabIndex > 4) {
                tabIndex = 0;
            }
        } else if (isJustPressed(4112)) {
            if (--tabIndex < 0) {
                tabIndex = 4;
            }
        } else if (isJustPressed(131072)) {
            popMenuState();
        }
    }

    private static void updateConnection() {
        int action = 0;
        // Keys are tested in order and only the first match becomes the action. When nothing is
        // pressed, action 0 is still passed to Profile.handleAction.
        if (isJustPressed(16388)) {
            action = 21;
        } else if (isJustPressed(33024)) {
            action = 32;
        } else if (isJustPressed(4112)) {
            action = 23;
        } else if (isJustPressed(8256)) {
            action = 24;
        } else if (isJustPressed(131072)) {
            action = 26;
        } else if (isJustPressed(327712)) {
            action = 25;
        }
        // A true result from handleAction ends the profile screen. It goes to state 40 when
        // entered from state 25, and otherwise returns to the previous menu on page 0. While the
        // screen stays open, its overlay is drawn instead.
        if (Profile.handleAction(action)) {
            if (previousState == 25) {
                setState(40);
            } else {
                popMenuState();
                playMusic(0, 1);
            }
        } else {
            Profile.drawOverlay(graphics);
        }
    }

    static boolean isReady() {
        // Returns true when the player or, through Actor.isAnyBusy, any actor is busy. Returns
        // false when there is no player.
        if (player2 != null) {
            if (!player2.isBusy()) {
                Actor player2Ref = player2;
                if (!Actor.isAnyBusy()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static void queueActor(Actor actor) {
        int index = 0;
        // In the scrolling layout a kind-19 actor goes first. Other actors are placed after all
        // kind-19 entries and all shallower ones, and a kind-7 actor skips every entry, so it is
        // appended last. Other layouts keep the order given by precedes.
        if (levelTypes[agentIndex] == 4) {
            int flag = 0;
            if (actor.kind == 19) {
                flag = 1;
            }
            if (flag == 0) {
                while (index < drawCount && (drawList[index].kind == 19 || drawList[index].depth < actor.depth || actor.kind == 7)) {
                    index++;
                }
            }
        } else {
            while (index < drawCount && drawList[index].precedes(actor)) {
                index++;
            }
        }
        // Entries from index onward shift up one place, so the array needs room for drawCount +
        // 1 entries.
        for (int shift = drawCount; shift > index; shift--) {
            drawList[shift] = drawList[shift - 1];
        }
        drawList[index] = actor;
        drawCount++;
        // Tallies by score: -50 or below counts in backActorCount, -49 to -10 in frontActorCount,
        // and exactly 400 in markedCount.
        if (actor.depth <= -50) {
            backCount++;
        } else if (actor.depth <= -10) {
            midCount++;
        }
        if (actor.depth == 400) {
            depth400Count++;
        }
    }

    private static void advanceEntities() {
        player2.update();
        // The subtraction form keeps the comparison correct even if frameTicks wraps past the int
        // range. When the timer is due, sound 28 plays and the next one is scheduled 15 times
        // randomRange(15, 25) ticks ahead.
        if (spawnTimer - frameTicks < 0) {
            int sx = 8;
            int sy = 1;
            int sz = 28;
            playSound(28, sy);
            spawnTimer = BaseCanvas.randomRange(15, 25) * 15 + frameTicks;
        }
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            // Null or dead actors are skipped. Each live actor clears its motion before advancing,
            // and then its sprite advances.
            if ((actor = actors[i]) != null && actor.isAlive()) {
                actor.resetMotion();
                actor.update();
                if (actor.sprite != null) {
                    actor.sprite.advance();
                }
            }
        }
    }


    /*
     * Runs one frame of the game world: it updates the player, the player's linked and attached
     * drawList and the pooled actors, then draws the frame into the shared Graphics skGraphics.
     * Drawing takes one of two paths, chosen by levelTypes[agentIndex]. Mode 4 draws a fixed scene
     * with recycled particles. Any other mode draws a tiled parallax background and a draw list that
     * is split into back, middle and front depth bands. After the world come the HUD, letterbox bars,
     * overlay, dialog panel, fade, credits panel and alert bar, in that order, so each later layer
     * covers the earlier ones. All state is static and shared with other code, and the band counters
     * that renderWorld computes at its start drive every later loop in the same call.
     */
    
    /**
     * Every member shown is static, so all instances of this canvas share one game state.
     */

    private static Metrics currentMap;
    public static boolean lowMemory;
    private static Graphics skGraphics;
    /**
     * renderWorld treats value 8 as the state in which the overlay branch and the special-timer
     * HUD icon apply.
     */
    public static int auxState;
    public static int worldExtra;
    private static int backgroundOffset;
    public static int hudDelay;
    private static boolean creditsVisible;
    private static int creditsSpeed;
    private static int panelScrollOffset;
    /**
     * ARGB colour of the full-screen fade; updateFade steps only the top alpha byte and keeps the
     * lower 24 RGB bits.
     */
    private static int fadeColor;
    /**
     * Frames elapsed in the current fade; a value of zero marks the first frame, on which
     * updateFade resets the alpha.
     */
    /**
     * Fade direction for updateFade: 0 raises alpha toward opaque, 1 lowers it toward transparent,
     * and any other value leaves alpha unchanged.
     */
    /**
     * Number of frames a fade spans; updateFade divides 255 by it, so it must be nonzero.
     */
    private static int alertX;
    private static int alertY;
    /**
     * Progress of the alert bar: renderWorld draws the bar only while this is between 0 and 60,
     * and setAlert starts it at 20.
     */
    /**
     * Created lazily on the first mode-4 frame, then recycled rather than reallocated.
     */
    private static Actor[] particles;
    static int overlayLayer;
    private static boolean titleShown;
    /**
     * Height the letterbox bars should reach; letterboxHeight holds the current height, which moves
     * toward this value by up to 20 pixels per frame.
     */
    public static int letterboxTarget;
    private static int letterboxHeight;
    static boolean hudVisible;
    private static int shownCount;
    private static Menu menu2;
    static Menu targetMenu;
    private static boolean effectsEnabled;
    static boolean altMode;
    public static boolean hudSuppressed;
    private static int backgroundWidth;
    private static boolean fadeComplete;
    private static boolean letterboxFull;
    private static String dialogTitle;
    private static boolean dialogVisible;
    public static boolean optionEnabled;
    private static int dialogTimer;
    private static int dialogStringId;
    private static int dialogGroup;
    private static int dialogPortrait;
    /**
     * Parallel to iconFrames: an occurrence of iconTokens[t] in dialog text is replaced by frame
     * iconFrames[t] of sprites[7].
     */
    private static String[] iconTokens;
    private static int[] iconFrames;
    /**
     * While true, renderWorld draws a colour flash driven by fadeState and fadeCounter, skips the
     * back and middle bands and limits the front band to a few actors.
     */
    private static boolean fadeDirection;
    /**
     * Flash countdown: positive values count down to 0, and negative values count up to 0 and
     * clear fadeDirection when they get there.
     */
    private static int fadeState;
    private static int fadeCounter;
    /**
     * Two ints per entry; bits 16 to 31 of the second int hold the index of the next entry,
     * forming a ring that starts at linkHead.
     */
    private static int[] linkTable;
    private static int linkHead;
    public static Actor companion;
    public static Actor leftActor;
    public static Actor centerActor;
    public static Actor rightActor;
    private static int frontCount;
    private static boolean autoAdvance;
    private static int backdropColor;
    private static boolean flashing;

    /**
     * Updates the player group first, then Ctr.prepareToUpdate runs, then the pooled actors
     * update, so the pool is always handled after the player side.
     */
    private static void updatePool() {
        player.update();
        Actor linkedEntity;
        // The linked entity is updated here only while exists() returns false, its id is not 169,
        // it is not hidden, and its id is none of 21, 164 or 167.
        if ((linkedEntity = player.linkedEntity) != null && !linkedEntity.exists() && linkedEntity.id != 169) {
            switch (linkedEntity.id) {
                case 21:
                case 164:
                case 167:
                    break;

                default:
                    if (!linkedEntity.isHidden()) {
                        linkedEntity.update();
                    }
                    break;
            }
        }

        // An attachment with id 7 is never updated through the player.
        if (player.attached != null && player.attached.id != 7) {
            player.attached.update();
        }

        Actor.prepareToUpdate();

        // Only the first actorCount slots are scanned; null slots and actors that fail isAlive are
        // skipped, and each actor's attachment updates right after its owner.
        for (int i = 0; i < actorCount; ++i) {
            Actor entity;
            if ((entity = actors[i]) != null && entity.isAlive()) {
                entity.update();
                if (entity.attached != null) {
                    entity.attached.update();
                }
            }
        }

    }

    /**
     * Calls initCollisionWith on every non-null pooled actor, then updates a small set of ids
     * again; fadeComplete switches id 65 off and ids 82, 83 and 113 off.
     */
    private static void dispatchEntities() {
        for (int i = 0; i < actorCount; ++i) {
            Actor obj;
            if ((obj = actors[i]) != null) {
                obj.initCollisionWith();
                // An actor qualifies only with flag 256 clear and either whenWaiting below 2 with
                // flag 32 clear, or flag 16 set.
                if ((obj.flags & 256) == 0 && (obj.waitCount < 2 && (obj.flags & 32) == 0 || (obj.flags & 16) != 0)) {
                    if (obj.id == 47 || obj.id == 65 || obj.id == 66
                            || obj.id == 2 && obj.linkedEntity != null && obj.linkedEntity.id == 65 || obj.id == 3) {
                        if (obj.id == 65 && fadeComplete) {
                            continue;
                        }

                        obj.update();
                    }

                    if (obj != null && !fadeComplete && (obj.id == 82 || obj.id == 83 || obj.id == 113)) {
                        obj.update();
                    }
                }
            }
        }

    }

    /**
     * Adds or removes 255 / fadeStep of alpha per call and paints the whole screen with the
     * result. For example, fadeStep 5 gives an alphaStep of 51, so a mode-0 fade goes 51, 102,
     * 153, 204, 255 over five calls. Only a mode-1 fade that reaches 0 sets fadeFinished and
     * resets fadeTick; after that the method returns at once.
     */
    private static void drawTransition() {
        if (fadeFinished) {
            return;
        }

        int red = (fadeColor >> 16) & 255;
        int green = (fadeColor >> 8) & 255;
        int blue = fadeColor & 255;
        int alphaStep = 255 / fadeSpeed;
        // On the first tick the alpha is forced to 255 for mode 1 and to 0 for mode 0. This also
        // clears the RGB bits, but red, green and blue were read above, so the colour is restored
        // when it is recomposed below.
        if (fadeTick == 0) {
            if (needsForcedRedraw == 1) {
                fadeColor = 0xff000000;
            } else if (needsForcedRedraw == 0) {
                fadeColor = 0x00000000;
            }
        }

        int a = fadeColor >>> 24;
        fadeTick++;
        if (needsForcedRedraw == 0) {
            // A mode-0 fade clamps at 255 and leaves fadeFinished unchanged, so the opaque fill is
            // drawn again every frame.
            if ((a += alphaStep) >= 255) {
                a = 255;
            } else {
                fadeFinished = false;
            }
        } else if (needsForcedRedraw == 1) {
            if ((a -= alphaStep) <= 0) {
                a = 0;
                fadeFinished = true;
                fadeTick = 0;
            } else {
                fadeFinished = false;
            }
        }

        fadeColor = ((a & 255) << 24) | ((red & 255) << 16) | ((green & 255) << 8) | blue & 255;
        drawFade(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight, fadeColor);
        // This runs once more than fadeStep ticks have elapsed and autoAdvance is set; in mode 0
        // fadeTick is not reset here, so the call is made on each later frame as well.
        if (fadeTick > fadeSpeed && autoAdvance) {
            setState(12);
        }

    }

    /**
     * Builds the draw list, draws the background and the actor bands, then the overlay or the HUD
     * and the screen layers on top. The overlay branch returns early, so nothing after it is drawn
     * in that case.
     */
    private static void renderWorld() {
        cameraX = camX;
        cameraY = camY;
        // parallax offset of the background layer
        backgroundOffset = -(backgroundWidth - Screen.screenWidth) * cameraX / (worldWidth - Screen.screenWidth);
        // The general formula maps cameraX from the range 0 to worldWidth-screenWidth onto 0 down
        // to -(backgroundWidth-screenWidth). For example, a 480 background on a 240 screen in a
        // 960 world with cameraX 360 gives -240*360/720 = -120. Mode 4 instead uses half the
        // background width, rounded down to a multiple of 24 and negated, minus cameraX/3.
        if (levelTypes[agentIndex] == 4) {
            backgroundOffset = -(backgroundWidth / 24 * 24) / 2 - cameraX / 3;
        }

        // Mode 4 resets all four counters and passes each qualifying actor to queueActor instead
        // of sorting; an actor qualifies with flag 16, 256 or 131072 set, or when it is visible.
        if (levelTypes[agentIndex] == 4) {
            drawCount = 0;
            backCount = 0;
            midCount = 0;
            frontCount = 0;
            for (int i = 0; i < actorCount; ++i) {
                Actor actor;
                if (actors[i] != null && (((actor = actors[i]).flags & 16) != 0 || (actor.flags & 256) != 0
                        || (actor.flags & 131072) != 0 || actor.isVisible())) {
                    queueActor(actor);
                }
            }
        } else {
            // Other modes also exclude disabled actors and collect the rest into drawList for
            // sorting over the inclusive range 0 to drawCount-1.
            drawCount = 0;
            midCount = 0;
            backCount = 0;
            for (int i = 0; i < actorCount; ++i) {
                Actor actor;
                if (actors[i] != null && !actors[i].isDisabled() && (((actor = actors[i]).flags & 16) != 0
                        || (actor.flags & 256) != 0 || (actor.flags & 131072) != 0 || actor.isVisible())) {
                    drawList[drawCount++] = actor;
                }
            }

            sortActors(drawList, 0, drawCount - 1);

            // count actors in the back and middle depth layers
            for (int i = 0; i < drawCount; ++i) {
                int z;
                // Depth -50 or lower counts as back, -49 to -10 as middle, and anything above -10
                // as front; for example, depth -30 is middle.
                if ((z = drawList[i].depth) <= -50) {
                    ++backCount;
                } else if (z <= -10) {
                    ++midCount;
                }
            }
        }

        // Flag 128 keeps the player out of the queue; the mode-4 branch below sets the same flag
        // on its three stage actors after drawing them.
        if (player != null && (player.flags & 128) == 0) {
            queueActor(player);
        }

        if (levelTypes[agentIndex] != 4) {
            Menu.setCamera(0, cameraX, cameraY);
        }

        if (levelTypes[agentIndex] == 4) {
            BaseCanvas.setClip(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
            int n = 0;
            // Scene variant 0 draws frame 2 of sprites[21], variant 1 draws frame 1, and any other
            // variant draws frame 0, centred on the screen.
            if (Actor.sceneVariant == 0) {
                n = 2;
            } else if (Actor.sceneVariant == 1) {
                n = 1;
            }

            sprites[21].drawAt(skGraphics, n, true, Screen.screenWidth / 2, Screen.screenHeight / 2, 0);
            if (leftActor != null && Actor.sceneVariant == 1) {
                leftActor.drawActor(cameraX, cameraY);
                centerActor.drawActor(cameraX, cameraY);
                rightActor.drawActor(cameraX, cameraY);
                leftActor.flags |= 128;
                centerActor.flags |= 128;
                rightActor.flags |= 128;
            }

            // Six particles are made, or three when lowMemory is set. Each starts at y = (scrollX
            // >> 8) minus 11 per index, with vX random between 90 and worldWidth-90, vY 0 and a
            // random frame from 0 to 3.
            if (particles == null) {
                int count = 6;
                if (lowMemory) {
                    count = 3;
                }

                particles = new Actor[count];
                for (int i = 0; i < particles.length; ++i) {
                    particles[i] = new Actor();
                    particles[i].sprite = sprites[47];
                    particles[i].id = 43;
                    particles[i].screenY = (scrollPos >> 8) + i * -11;
                    Actor particle = particles[i];
                    int maxX = worldWidth - 90;
                    int minX = 90;
                    particle.screenX = BaseCanvas.randomRange(90, maxX);
                    particles[i].velY = 0;
                    particles[i].setFrame(BaseCanvas.randomRange(0, 3));
                }
            }

            for (int i = 0; i < particles.length; ++i) {
                // A particle is recycled once its y drops more than 70 below scrollX >> 8; for
                // example, with a reference of 200, a particle at y 129 is reset to 200 with a new
                // vX and frame.
                if (particles[i].screenY < (scrollPos >> 8) - 70) {
                    particles[i].screenY = scrollPos >> 8;
                    Actor particle = particles[i];
                    int maxX = worldWidth - 90;
                    int minX = 90;
                    particle.screenX = BaseCanvas.randomRange(90, maxX);
                    particles[i].velY = 0;
                    particles[i].setFrame(BaseCanvas.randomRange(0, 3));
                }

                if (particles[i].isVisible()) {
                    // Particles are clipped to the area from row 127 down.
                    BaseCanvas.setClip(skGraphics, 0, 127, Screen.screenWidth, Screen.screenHeight - 127);
                    particles[i].drawActor(cameraX, cameraY);
                }
            }

            BaseCanvas.setClip(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
            // The full clip is restored first, so sprites[49] covers the whole screen above the
            // particles.
            sprites[49].drawAt(skGraphics, 0, true, Screen.screenWidth / 2, Screen.screenHeight / 2, 0);
        } else {
            BaseCanvas.setClip(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
            int mode;
            // Tiles start at backgroundOffset % width. The general offset is never positive, so
            // the first tile starts at or left of x 0; for example, offset -130 and width 100 give
            // tiles at -30, 70, 170 and so on.
            int width = backgroundTileWidth(mode = getDirection());
            int start;
            for (int x = start = backgroundOffset % width; x < Screen.screenWidth; x += width) {
                switch (mode) {
                    case 0:
                        skGraphics.drawImage(null, x, 0, 0);
                        break;

                    case 1:
                        animations[2].drawTile(skGraphics, 0, x, 0, 0);
                        break;

                    default:
                        break;
                }
            }

            int camX = cameraX;
            int camY = cameraY;
            // Back and middle bands are drawn only while no flash runs. A back actor with flag
            // 0x800 is shifted by the negated background offset, scaled when property 3 exceeds
            // 100; for example, an offset of 120 and a property of 150 give 180.
            if (!fadeDirection) {
                int offset = -backgroundOffset;
                for (int i = 0; i < backCount; ++i) {
                    Actor actor;
                    if (((actor = drawList[i]).flags & 0x800) != 0) {
                        offset = -backgroundOffset;
                        int factor;
                        if ((factor = actor.getParam(3)) > 100) {
                            offset = offset * factor / 100;
                        }

                        actor.renderOffset(offset, 0);
                    } else {
                        actor.render();
                    }
                }

                // Menu layer 0 lies between the back and middle bands.
                Menu.drawLayer(skGraphics, 0);
                for (int i = backCount; i < backCount + midCount; ++i) {
                    Actor actor;
                    (actor = drawList[i]).render();
                    Actor attached;
                    // An attachment is drawn with the middle band only if flag 0x80 is clear and
                    // it has flag 0x10 set or is visible.
                    if ((attached = actor.attached) != null && (attached.flags & 0x80) == 0
                            && ((attached.flags & 0x10) != 0 || attached.isVisible())) {
                        // The depth is temporarily set to -10 for render and then restored, so the
                        // value used for sorting is unchanged.
                        int depth = attached.depth;
                        attached.depth = -10;
                        attached.render();
                        attached.depth = depth;
                    }
                }
            }

        }

        // In state 8 with an overlay, the screen is filled with backdropColor; while flashing,
        // frames whose counter modulo 4 is 0 or 1 use red instead. Only the player, its linked
        // entity, id-97 actors and the player's attachment are drawn, then Ctr.finishUpdate runs
        // and the method returns.
        if (hasOverlay() && gameMode == 8) {
            int holeColor = backdropColor;
            if (flashing) {
                holeColor = animFrame % 4 < 2 ? 16711680 : backdropColor;
            }

            skGraphics.setColor(holeColor);
            BaseCanvas.fillRect(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
            player.render();
            Actor linked = player.linkedEntity;
            int palette = 0;
            if (linked != null) {
                // Linked ids 110, 130, 150 and 168 are always marked active and use palette 5; id
                // 140 uses 4, id 164 uses 3, and any other id uses 0. The palette is applied only
                // while flashing.
                switch (linked.id) {
                    case 110:
                    case 130:
                    case 150:
                    case 168: {
                        linked.markActive();
                        palette = 5;
                        break;
                    }

                    case 140:
                        palette = 4;
                        break;

                    case 164:
                        palette = 3;
                        break;

                    default:
                        break;
                }

                // The sheet is read before drawing so that setSprite(false) afterwards acts on the
                // same sheet that setSprite(true) changed.
                Animation sheet = linked.sprite.animation;
                if (flashing) {
                    linked.sprite.animation.setSprite(true);
                    linked.sprite.animation.setPalette(palette);
                }

                linked.render();
                if (flashing) {
                    sheet.setSprite(false);
                }
            }

            for (int i = 0; i < drawCount; ++i) {
                Actor actor;
                if ((actor = drawList[i]).sprite != null && actor.id == 97) {
                    Animation sheet = actor.sprite.animation;
                    // Id-97 actors switch to palette 2 only for their own draw and go back to 0
                    // after it.
                    if (flashing) {
                        sheet.setPalette(2);
                    }

                    actor.render();
                    if (flashing) {
                        sheet.setPalette(0);
                    }
                }
            }

            if (player.attached != null) {
                player.attached.render();
            }

            Graphics overlayGraphics = skGraphics;
            Actor.finishUpdate();
            return;
        }

        int fullWidth = Screen.displayWidth;
        int fullHeight = Screen.displayHeight;
        int clipWidth = fullWidth;
        int clipX = 0;
        int clipY = 0;
        BaseCanvas.setClip(skGraphics, 0, 0, clipWidth, fullHeight);
        if (fadeDirection) {
            int alpha;
            // Alpha is (10 - fadeState) * 255 / 10 for a non-negative state and -fadeState * 255 /
            // 10 for a negative one, placed above fadeCounter's colour. For example, a state of 4
            // gives 153 and -5 gives 127.
            int flashColor = (alpha = (fadeState >= 0 ? 10 - fadeState : -fadeState) * 255 / 10 << 24) | fadeCounter;
            drawFade(skGraphics, 0, 0, Screen.displayWidth, Screen.displayHeight, flashColor);
            // A positive state stops at 0 with fadeDirection still set; only a negative state
            // clears it on reaching 0.
            if (fadeState > 0) {
                --fadeState;
            } else if (fadeState < 0 && ++fadeState == 0) {
                fadeDirection = false;
            }
        }

        boolean instant = isScrollingLevel();
        // The front band runs from backCount+midCount to the end. Outside instant mode it stops at
        // the first depth of 10000 or more, which is left for the top pass. While flashing, only
        // actors deeper than -100 that are the selected actor, id 103 or the player are drawn;
        // id-97 markers are hidden under Ctr.hideMarkers unless their group is -1.
        for (int i = backCount + midCount; i < drawCount; ++i) {
            Actor actor = drawList[i];
            if (!fadeDirection || actor.depth > -100) {
                if (!instant && actor.depth >= 10000) {
                    break;
                }

                if ((!fadeDirection || actor == Actor.selected || actor.id == 103 || actor == player)
                        && (!Actor.hideMarkers || drawList[i].id != 97 || actor.group == -1)) {
                    // In instant mode the attachment is drawn between these two render calls, so
                    // whichever of the pair has the lower depth ends up underneath. Attachments
                    // with id 7 owned by ids 0 or 37 are left out.
                    if (actor.attached == null || actor.attached.depth >= actor.depth) {
                        actor.render();
                    }

                    if (instant && actor.attached != null && ((actor.attached.flags & 16) != 0 || actor.attached.isVisible())
                            && (actor.attached.flags & 128) == 0
                            && (actor.id != 0 && actor.id != 37 || actor.attached.id != 7)) {
                        actor.attached.render();
                    }

                    if (actor.attached != null && actor.attached.depth < actor.depth) {
                        actor.render();
                    }

                    if (actor.id == 0 && companion != null) {
                        companion.refresh();
                    }
                }
            }
        }

        Actor current = player;
        // Ctr.flashTimer is decremented only while positive; when it reaches 0 during a flash that
        // has settled at state 0, startTransition begins a new one with fadeCounter's colour.
        if (Actor.flashTimer > 0 && --Actor.flashTimer == 0 && fadeDirection && fadeState == 0) {
            startTransition(10, 1, fadeCounter);
        }

        // Walks the ring from linkHead, following the next-index field until it comes back to the
        // head.
        int link = linkHead;
        if (linkHead > 0) {
            do {
                int entry = linkTable[link << 1] >> 12 & 0xfffff;
            } while ((link = linkTable[(link << 1) + 1] >> 16 & 0xffff) != linkHead);
        }

        // The top pass walks backward and stops at the first depth below 10000, so only the top
        // band is drawn here, above everything earlier. In instant mode it skips id 7 and actors
        // whose attachment lies below them.
        boolean instantFront = isScrollingLevel();
        for (int i = drawCount - 1; i >= 0; --i) {
            Actor actor;
            if ((actor = drawList[i]) != null) {
                if (actor.depth < 10000) {
                    break;
                }

                if (instantFront) {
                    if (actor.id != 7 && (actor.attached == null || actor.attached.depth >= actor.depth)) {
                        actor.render();
                    }
                } else {
                    actor.render();
                }
            }
        }

        // Calls step on every id-100 actor, visiting the draw list from its end.
        for (int i = drawCount - 1; i >= 0; --i) {
            Actor actor;
            if ((actor = drawList[i]) != null) {
                Actor target = actor;
                switch (actor.id) {
                    case 100:
                        target.step();
                        break;

                    default:
                        break;
                }
            }
        }

        Actor.updateSprites();

        // The HUD is drawn only while hudVisible is set and hudDelay has run out; both menus are
        // built from sprites[26]'s sheet on first use and then kept.
        if (hudVisible) {
            if (hudDelay <= 0) {
                Animation hudSheet = sprites[26].animation;
                if (menu2 == null) {
                    (menu2 = new Menu(hudSheet, 0, 0)).setAnimation(9, 1);
                }

                if (targetMenu == null) {
                    (targetMenu = new Menu(hudSheet, 0, 0)).setAnimation(17, 1);
                    targetMenu.setPosition(Screen.screenWidth, Screen.screenHeight);
                }

                BaseCanvas.setClip(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
                // The base frame is 11 when the setting at getItemIndex(38) is 0 or flagTable[1]
                // is 1 with altMode, 10 when that setting is 1 or flagTable[1] is 2 with altMode,
                // and 0 otherwise.
                if (flagTable[getItemIndex(38)] != 0 && (flagTable[1] - 1 != 0 || !altMode)) {
                    if (flagTable[getItemIndex(38)] != 1 && (flagTable[1] - 1 != 1 || !altMode)) {
                        hudSprites[0].draw(skGraphics, 0, 0, 0, 0, 0, 0, 0);
                    } else {
                        hudSprites[0].draw(skGraphics, 10, 0, 0, 0, 0, 0, 0);
                    }
                } else {
                    hudSprites[0].draw(skGraphics, 11, 0, 0, 0, 0, 0, 0);
                }

                // shownCount caches stats[3]; a change restarts menu2's item while the menu is
                // active, and the counter icon is drawn only while the menu is inactive and the
                // count is nonzero.
                if (shownCount != stats[3]) {
                    shownCount = stats[3];
                    if (menu2.isActive()) {
                        menu2.playAnimation(9, 1, true);
                    }
                }

                if (!menu2.isActive() && shownCount != 0) {
                    menu2.setPosition(-30, 38);
                    menu2.advanceTime(BaseCanvas.tickDelta);
                    menu2.drawCurrentFrame();
                    hudSprites[2].drawFrame(skGraphics, 21, 25, 60, 0, 0, 0);
                    drawNumber(skGraphics, hudSprites[2].animation, 10, stats[3], 40, 55);
                }

                int barFrame = 5;
                int energyFrame = 6;
                // flagTable[1] of 0, or 1 with altMode, gives frames 1 and 2; 1 without altMode, or
                // 2 with altMode, gives frames 3 and 4; anything else keeps 5 and 6.
                if (flagTable[1] != 0 && (flagTable[1] - 1 != 0 || !altMode)) {
                    if (flagTable[1] == 1 || flagTable[1] - 1 == 1 && altMode) {
                        barFrame = 3;
                        energyFrame = 4;
                    }
                } else {
                    barFrame = 1;
                    energyFrame = 2;
                }

                int barX = hudSprites[0].animation.getFrameX(hudSprites[0].findFrame(barFrame, 0));
                int barWidth = hudSprites[0].animation.getFrameWidth(hudSprites[0].findFrame(barFrame, 0));
                int energyX = hudSprites[0].animation.getFrameX(hudSprites[0].findFrame(energyFrame, 0));
                int energyWidth = hudSprites[0].animation.getFrameWidth(hudSprites[0].findFrame(energyFrame, 0));
                // clip the bars to the current health and energy
                BaseCanvas.setClip(skGraphics, barX, 0, player.health * barWidth / player.maxHealth, 240);
                // For example, a bar 80 wide with hp 30 of maxHp 120 is clipped to 20 pixels;
                // maxHp must be nonzero.
                hudSprites[0].draw(skGraphics, barFrame, 0, 0, 0, 0, 0, 0);
                Graphics hudGraphics = skGraphics;
                // Energy uses the same proportional clip: energy 5 of maxEnergy 10 with a width of
                // 60 shows 30 pixels.
                int energyFill = Actor.energy * energyWidth;
                BaseCanvas.setClip(hudGraphics, energyX, 0, energyFill / Actor.maxEnergy, 240);
                hudSprites[0].draw(skGraphics, energyFrame, 0, 0, 0, 0, 0, 0);
                BaseCanvas.setClip(skGraphics, 0, 0, 320, 240);
                // targetMenu keeps a selection from 23 to 25 while it is inactive; otherwise it
                // follows the player's frame index 0.
                if (targetMenu.getCurrentAnimation() < 23 || targetMenu.getCurrentAnimation() > 25 || targetMenu.isActive()) {
                    targetMenu.switchAnimation(player.getParam(0));
                }

                if (Actor.specialTimer != 0 && effectsEnabled && gameMode == 8) {
                    targetMenu.advanceTime(BaseCanvas.tickDelta);
                    targetMenu.drawCurrentFrame();
                    int frame;
                    if ((frame = player.getParam(1)) != -1) {
                        hudSheet.drawFrame(skGraphics, frame, 0, Screen.screenWidth, Screen.screenHeight, 0);
                    }
                }

                releaseDialog();
                updateDialog();
                releaseDialog();
                updateDialog();
                // The combo counter appears from 2 upward; combos of 6 to 10 add string 189, 11 to
                // 15 add string 190, and above 15 add string 191. The font uses palette 2 for
                // agentIndex 0 and palette 1 otherwise.
                if (Actor.comboCount > 1) {
                    int combo = Actor.comboCount;
                    hudSprites[2].drawFrame(skGraphics, 20, Screen.screenWidth, 20, 0, 0, 0);
                    drawNumber(skGraphics, hudSprites[2].animation, 0, combo, 270, 5);
                    String message = null;
                    if (combo > 15) {
                        message = getString(0, 191);
                    } else if (combo > 10) {
                        message = getString(0, 190);
                    } else if (combo > 5) {
                        message = getString(0, 189);
                    }

                    if (message != null) {
                        if (agentIndex == 0) {
                            bodyFont.setPalette(2);
                        } else {
                            bodyFont.setPalette(1);
                        }

                        bodyFont.drawString(skGraphics, message, Screen.screenWidth - 5, 72, 24);
                    }
                }
            }
        } else {
            boolean suppressed = hudSuppressed;
        }

        if (overlayLayer != 2 && gameMode == 8 && !needsFlush && letterboxTarget == 0) {
            BaseCanvas.setClip(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
        }

        // move the letterbox bars towards their target height
        if (letterboxTarget != letterboxHeight) {
            int diff;
            // Within 20 pixels the height snaps to the target, otherwise it moves 20 per frame;
            // for example, going from 0 to 30 takes 20 and then 30.
            if ((diff = letterboxTarget - letterboxHeight) > -20 && diff < 20) {
                letterboxHeight = letterboxTarget;
            } else {
                letterboxHeight += diff > 0 ? 20 : -20;
            }
        }

        // letterboxFull holds only when the target is 30 and has been reached.
        letterboxFull = letterboxTarget == 30 && letterboxTarget == letterboxHeight;
        BaseCanvas.setClip(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
        // Any bar height hides the HUD; the one-pixel edge lines are drawn only while each bar
        // covers at most half the screen.
        if (letterboxHeight > 0) {
            hudVisible = false;
            skGraphics.setColor(0);
            BaseCanvas.fillRect(skGraphics, 0, 0, Screen.displayWidth, letterboxHeight);
            BaseCanvas.fillRect(skGraphics, 0, Screen.displayHeight - letterboxHeight, Screen.displayWidth, letterboxHeight);
            if (letterboxHeight <= Screen.screenHeight >> 1) {
                skGraphics.setColor(9221549);
                BaseCanvas.fillRect(skGraphics, 0, letterboxHeight, Screen.displayWidth, 1);
                BaseCanvas.fillRect(skGraphics, 0, Screen.displayHeight - letterboxHeight, Screen.displayWidth, 1);
            }

            if (letterboxFull && levelTypes[agentIndex] != 4) {
                drawHud(-1, 3);
            }
        }

        drawOverlay(skGraphics);
        if (overlayLayer == 2 && gameMode == 8 && !needsFlush) {
            BaseCanvas.setClip(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
        }

        // The dialog hides the HUD; text is indented 10 pixels, or 49 when a portrait is set. The
        // title is drawn through BaseCanvas.canvasGraphics.
        if (dialogVisible) {
            hudVisible = false;
            int panelY = 33;
            drawPanel(33, 70);
            bodyFont.setPalette(1);
            if (dialogTitle != null) {
                bodyFont.setPalette(1);
                bodyFont.drawString(BaseCanvas.canvasGraphics, dialogTitle, 0, 29, 32);
            }

            String text = getString(dialogGroup, dialogStringId);
            Object pending = null;
            int row = 0;
            int column = 0;
            int x = 10;
            if (dialogPortrait != -1) {
                x = 49;
            }

            // replace each icon token with spaces and draw the icon in its place
            for (int t = 0; t < iconTokens.length; ++t) {
                int index;
                // The padding holds one more space than iconWidth / spaceWidth + 1; for example, a
                // 20-pixel icon with a 4-pixel space gives 6, so 7 spaces. substring(index + 1)
                // removes a single character, so each token is treated as one character long.
                if ((index = text.indexOf(iconTokens[t])) != -1) {
                    String head = text.substring(0, index);
                    int iconWidth;
                    int spaces = (iconWidth = sprites[7].animation.getFrameWidth(sprites[7].animation.getFrame(iconFrames[t], 0))) / measureText(" ") + 1;
                    String padding = " ";
                    for (int k = 0; k < spaces; ++k) {
                        padding = new StringBuffer().append(padding).append(" ").toString();
                    }

                    text = new StringBuffer().append(head).append(padding).append(text.substring(index + 1)).toString();
                    short[] lines;
                    short lineCount = (lines = bodyFont.wrapText(head, Screen.wrapWidth, -1))[0];
                    // x moves by the head's last wrapped-line entry modulo wrapWidth, and y by 6
                    // plus the line height per earlier line. An icon that would cross the right
                    // edge moves to a new line, and a newline is inserted in the text.
                    x += lines[(lineCount - 1 << 1) + 2] % Screen.wrapWidth;
                    int y = 8 + (lineCount - 1) * (6 + bodyFont.getLineHeight());
                    if (x + 10 + iconWidth > Screen.screenWidth) {
                        x = iconWidth / 2;
                        y += (lineCount + 2) * 6;
                        text = new StringBuffer().append(head).append("\n ").append(text.substring(index + 1)).toString();
                    }

                    sprites[7].draw(skGraphics, iconFrames[t], 0, x + 10, y + 10, 0, 0, 0);
                }

                int nextIndex;
                // The same token index is repeated while the text still contains it, so every
                // occurrence is replaced.
                if ((nextIndex = text.indexOf(iconTokens[t])) != -1) {
                    --t;
                }
            }

            bodyFont.setSpacing(6);
            drawText(bodyFont, skGraphics, text, 10, 40, Screen.screenWidth - 20, 20);
            bodyFont.resetStyle();
            // A positive dialogTimer counts down and hides the dialog at zero; a timer of zero or
            // below leaves the dialog open.
            if (dialogTimer > 0 && --dialogTimer == 0) {
                dialogVisible = false;
            }
        } else if (!hasActiveTracks() && (levelTypes[agentIndex] != 4 || letterboxTarget == 0)) {
            hudVisible = true;
        }

        // The fade is drawn after the dialog and HUD so that it covers them.
        drawTransition();
        // agentIndex 9 forces a 30-pixel letterbox and draws the credits panel under a gradient.
        if (agentIndex == 9) {
            letterboxTarget = 30;
            BaseCanvas.setClip(skGraphics, 0, 30, Screen.screenWidth, Screen.screenHeight - 30);
            Graphics creditsGraphics = skGraphics;
            drawGradient(0, 31, Screen.screenWidth, Screen.screenHeight >> 1, -16777216, 0, 1);
            if (creditsVisible) {
                int lineHeight = bodyFont.getLineHeight();
                bodyFont.setPalette(1);
                bodyFont.setLineHeight(15);
                BaseCanvas.setClip(skGraphics, 0, 35, Screen.displayWidth, 60);
                String credits = getString(11, 11265);
                short[] lines = bodyFont.wrapText(credits, Screen.screenWidth, Screen.screenHeight);
                // The text starts at y 60 - panelScrollOffset and moves creditsSpeed per frame
                // until it is fully above the window. For example, a 10-pixel line height, 2 of
                // spacing and 9 lines give a height of 120, so scrolling stops once the offset
                // passes 180.
                int textHeight = (bodyFont.getLineHeight() + bodyFont.getLineSpacing()) * (lines[0] + 1);
                if (60 - panelScrollOffset + textHeight >= 0) {
                    panelScrollOffset += creditsSpeed;
                }

                bodyFont.drawWrapped(skGraphics, credits, lines, Screen.screenWidth >> 1, 60 - panelScrollOffset, 0, -1, 17);
                if (titleImage == null) {
                    loadBackground();
                }

                BaseCanvas.setClip(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight - 30);
                // The width set to 15 above is replaced here with the line height read at the
                // start of this block.
                bodyFont.setLineHeight(lineHeight);
            }
        }

        Graphics g = skGraphics;
        if (player.cursorMode == 1021) {
            resetSelection();
        }

        // The bar length is the height of sprites[26] frame 5 minus 8; for example, 68 gives 60,
        // so selectedIndex 20 fills 20 pixels in red. This method does not change selectedIndex.
        if (selectedIndex >= 0 && selectedIndex <= 60) {
            int barLength = -8 + sprites[26].getFrameHeight(sprites[26].findFrame(5, 0));
            int fill = selectedIndex * barLength / 60;
            sprites[26].draw(skGraphics, 5, 0, alertX, alertY, 0, 0, 0);
            g.setColor(16711680);
            BaseCanvas.fillRect(g, alertX + 4, alertY + 1, fill, 6);
            return;
        }
    }

    /**
     * Stores the alert position and starts progress at 20 only when no alert is running, so
     * repeated calls move the bar without restarting it.
     */
    static void setAlert(int x, int y) {
        alertX = x;
        alertY = y;
        if (selectedIndex < 0) {
            selectedIndex = 20;
        }

    }


    /*
     * Holds the shared static state of one game screen and the routines that draw and run its round
     * results, level intro, menu column and fitted text. At the end of a round, updateGame writes
     * scores, coins, progress and flags into saveData at computed offsets, then reveals a results
     * panel in stages as animFrame grows. drawLevelScreen scrolls a level description, shows a loading
     * bar and, once loading finishes and a key is pressed, restores the flags saved by updateGame
     * before switching to state 8. The menu layout reads commandTable, and a parallel-array stack
     * saves and restores menu positions.
     */

    static Animation font;






    /**
     * Order in which agentIndex values follow one another; updateGame finds the current agentIndex
     * in it to pick the next one and to derive the saved progress slot.
     */



    private static int extraUpdater;







    public static int bestTime;

    public static int coinCount2;

    public static int cursorX;


    public static int finishFlag;

    public static int stageValue;

    public static int stageLimit;



    public static int lastEventId;

    public static int menuCount;

    public static int[] columnOffsets;



    /**
     * Per-agent state codes; a value of 4 marks a special level, which skips the savedLevel lookup
     * in drawLevelScreen.
     */




    private static int scrollX2;



    /**
     * Round tallies: entries 0, 1 and 3 are shown as plain numbers, entry 2 is in milliseconds
     * (divided by 1000 for seconds), and entry 5 is set to 42 by resetCounters.
     */


    private static int winStreak;







    public static int currentRow;






    /**
     * stackStage, stackMenu, stackRow and stackScroll are parallel arrays indexed by stackDepth,
     * so one entry in each describes a single saved menu position.
     */




    /**
     * Index of the top saved entry; pushMenu increments before writing, so -1 means the stack
     * is empty.
     */

    /**
     * One horizontal scroll offset per scrolled text drawn in drawFittedText, picked by scrollSlot
     * and created lazily with ten entries.
     */





    private static int hintTimer;





    private static int savedLevel;

    private static int lastInput;

    private static int currentRow2;

    /**
     * Save image that all readShort, putShort, writeByte, writeInt and putByte calls in this
     * class work on, at the fixed and slot offsets held in the fields below.
     */











    /**
     * Y position of the level description; it falls by one per frame while the text is taller than
     * its area.
     */

    private static int textAreaHeight;

    private static boolean hasSave;



    private static Actor activePanel;




    private static int resultsRow2Label;

    private static int resultsCoinsLabel;

    private static int resultsTimeLabel;

    private static int resultsKillsValue;

    private static int resultsRow2Value;

    private static int resultsCoinsValue;

    private static int resultsTimeValue;

    private static int resultsTotalValue;

    /**
     * Flag bytes copied into saveData at levelSlot when a round ends and copied back when a level
     * starts.
     */

    static int levelTimeLimit;


    static void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    static void resetSelection() {
        scrollX2 = 0;
        scrollY = 0;
        selectedIndex = -1;
    }

    /**
     * True only when the current agent's state code is 4.
     */
    static boolean isScrollingLevel() {
        if (levelTypes[agentIndex] == 4)
            return true;
        return false;
    }

    public static void incrementCounter(int index) {
        stats[index]++;
    }

    /**
     * Clears tallies 0 to 4, sets tally 5 to 42, and sets haltFlag for every agent except index 0.
     */
    private static void resetCounters() {
        for (int i = 0; i < 6; i++) {
            if (i == 5) {
                if (agentIndex == 0) {
                    haltFlag = false;
                } else {
                    haltFlag = true;
                }
                stats[i] = 42;
            } else {
                stats[i] = 0;
            }
        }
    }

    /**
     * Runs one frame of the round results screen; agent 9 instead blanks the screen, resets
     * agentIndex to 0 and goes straight to state 9.
     */
    private static void updateGame() {
        if (agentIndex == 9) {
            BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            graphics.setColor(0);
            BaseCanvas.fillRect(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            releaseAll();
            agentIndex = 0;
            setState(9);
            return;
        }
        // Frame 1 commits the round exactly once; later frames only redraw the panel.
        if (animFrame == 1) {
            commitRound();
            releaseAll();
            counters[0] = 0;
            // Score is the row base plus (tally 0 + tally 3) times the row multiplier, so for
            // example base 100, tallies 5 and 2 and multiplier 10 give 170 before the time bonus.
            int base = codeIndex[currentRow] + stats[0] * argCounts[currentRow] + stats[3] * argCounts[currentRow];
            // The time bonus steps down by elapsed seconds: under 180 uses colorPalette, under 300
            // fontWidths, under 600 dirOffsets, and 600 or more gets none; for example 200000 ms
            // is 200 s and takes fontWidths[currentRow].
            int seconds = stats[2] / 1000;
            int bonus = 0;
            if (seconds < 180) {
                bonus = colorPalette[currentRow];
            } else if (seconds < 300) {
                bonus = fontWidths[currentRow];
            } else if (seconds < 600) {
                bonus = dirOffsets[currentRow];
            }
            int score = base + bonus;
            if (menuMode != 2) {
                // Two-byte entries form a grid of cellCount per row, since * binds tighter than
                // <<; with cellCount 10, row 1 and agent 3 the entry sits at saveOffsetScores + 20
                // + 6, and it is overwritten only by a higher score.
                if (score > readShort(saveData, saveOffsetScores + (currentRow * cellCount << 1) + (agentIndex << 1)))
                    putShort(saveData, saveOffsetScores + (currentRow * cellCount << 1) + (agentIndex << 1), (short) score);
                // The row bonus is added after the stored score is computed, so the saved best
                // excludes it while the panel below shows it.
                stats[0] += levelKillBonus[agentIndex];
                putShort(saveData, saveOffsetRow + (agentIndex << 1), (short) 1);
                int coins = stats[3];
                putShort(saveData, levelCoinsOffset + (currentRow * cellCount << 1) + (agentIndex << 1), (short) coins);
                BaseCanvas.putByte(saveData, levelDoneOffset + agentIndex, (byte) 1);
                // The coin total moves by this round's coins minus levelTimeLimit and is then
                // written back as a four-byte value.
                int coinDelta = coins - levelTimeLimit;
                coinBase += coinDelta;
                writeInt(saveData, gridStart, coinBase);
                BaseCanvas.putByte(saveData, 15 + currentRow, (byte) leftScore);
                BaseCanvas.putByte(saveData, 18 + currentRow * cellCount + agentIndex, (byte) coinsA);
                findSlotIndex();
                // Copies the round's flag bytes into the save so drawLevelScreen can restore them
                // next time.
                for (int k = 0; k < flagTable.length; k++)
                    BaseCanvas.putByte(saveData, levelSlot + k, flagTable[k]);
                int slot;
                // Empty loop body: slot ends at the agent's position in cursorTable, or at
                // cursorTable.length when it is absent.
                for (slot = 0; slot < cursorTable.length && cursorTable[slot] != agentIndex; slot++);
                if (slot == cellCount - 1)
                    writeByte(saveData, 9 + currentRow, slot + 1);
                writeByte(saveData, 3, currentRow);
                writeByte(saveData, 12 + currentRow, slot + 1);
                modeFlag = false;
                byte[] bytes = saveData;
                int index = 6 + currentRow;
                byte[] copy = bytes;
                // The per-row highest reached slot only grows, and is capped at the last
                // cursorTable index.
                if (bytes[index] < slot + 1)
                    writeByte(saveData, 6 + currentRow, Math.min(slot + 1, cursorTable.length - 1));
                // Reaching the last cell sets the fixed flag bytes 4 or 5 for rows 0 and 1; other
                // rows set nothing here.
                if (slot + 1 >= cellCount)
                    if (currentRow == 0) {
                        writeByte(saveData, 4, 1);
                    } else if (currentRow == 1) {
                        writeByte(saveData, 5, 1);
                    }
                if (agentIndex == cellCount - 1)
                    writeByte(saveData, 9 + currentRow, agentIndex);
                int pos = -1;
                for (int j = 0; j < cursorTable.length; j++) {
                    if (cursorTable[j] == agentIndex) {
                        pos = j;
                        break;
                    }
                }
                // The next agent is the following cursorTable entry; an absent agent (pos -1)
                // restarts at 0, and the last entry simply increments, which can push agentIndex
                // to cellCount and end the row.
                if (pos < cursorTable.length - 1) {
                    agentIndex = (pos < 0) ? 0 : cursorTable[pos + 1];
                } else {
                    agentIndex++;
                }
                syncSaveData(true);
            } else {
                // Difficulty 2 keeps only overall bests: longest time in seconds, highest tally 0
                // and a win streak, plus the coin total.
                short best = readShort(saveData, bestTimeOffset);
                short bestLane = readShort(saveData, bestLaneSlot);
                int secs = stats[2] / 1000;
                int lane = stats[0];
                if (secs > best)
                    putShort(saveData, bestTimeOffset, (short) secs);
                if (lane > bestLane)
                    putShort(saveData, bestLaneSlot, (short) lane);
                if (inventoryOpen)
                    winStreak++;
                BaseCanvas.putByte(saveData, winStreakOffset, (byte) winStreak);
                int coinGain = stats[3];
                coinBase += coinGain;
                writeInt(saveData, gridStart, coinBase);
            }
        }
        loadLayout(7);
        if (!hidden) {
            BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            graphics.setColor(0);
            BaseCanvas.fillRect(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            clearHud();
        }
        int total = codeIndex[currentRow];
        int scoreA = stats[0];
        // Each stage appears once animFrame passes 0, 10, 20 and 30, and its part of the total is
        // added only then, so the grand total climbs as the panel reveals.
        if (animFrame > 0) {
            loadedSprites[resultsKillsValue].textIndex = 0;
            setTextSlot(loadedSprites[resultsKillsValue].textIndex, "" + scoreA);
            total += scoreA * argCounts[currentRow];
        }
        if (animFrame > 10) {
            loadedSprites[resultsRow2Value].textIndex = 1;
            int scoreB = stats[1];
            setTextSlot(loadedSprites[resultsRow2Value].textIndex, "" + scoreB);
            // Clearing bit 0x20, the same bit applyColumnLayout sets on unavailable entries, lets
            // these panels show.
            loadedSprites[resultsRow2Label].flags &= 0xFFFFFFDF;
            loadedSprites[resultsRow2Value].flags &= 0xFFFFFFDF;
        }
        if (animFrame > 20) {
            int scoreC = stats[3];
            loadedSprites[resultsCoinsValue].textIndex = 2;
            setTextSlot(loadedSprites[resultsCoinsValue].textIndex, "" + scoreC);
            total += scoreC * argCounts[currentRow];
            loadedSprites[resultsCoinsLabel].flags &= 0xFFFFFFDF;
            loadedSprites[resultsCoinsValue].flags &= 0xFFFFFFDF;
        }
        if (animFrame > 30) {
            int secs = stats[2] / 1000;
            int timeBonus = 0;
            if (secs < 180) {
                timeBonus = colorPalette[currentRow];
            } else if (secs < 300) {
                timeBonus = fontWidths[currentRow];
            } else if (secs < 600) {
                timeBonus = dirOffsets[currentRow];
            }
            String timeText;
            // Builds mm:ss with zero padding; 125 seconds gives "02:" and rest 5, drawn as
            // "02:05".
            if (secs / 60 < 10) {
                timeText = "0" + secs / 60 + ":";
            } else {
                timeText = "" + secs / 60 + ":";
            }
            int rest;
            if ((rest = secs % 60) < 10)
                timeText = timeText + "0";
            loadedSprites[resultsTimeValue].textIndex = 3;
            setTextSlot(loadedSprites[resultsTimeValue].textIndex, timeText + rest);
            total += timeBonus;
            loadedSprites[resultsTimeLabel].flags &= 0xFFFFFFDF;
            loadedSprites[resultsTimeValue].flags &= 0xFFFFFFDF;
        }
        loadedSprites[resultsTotalValue].textIndex = 4;
        setTextSlot(loadedSprites[resultsTotalValue].textIndex, "" + getLocalizedString(total));
        if (hidden) {
            graphics.setColor(0);
            BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            BaseCanvas.fillRect(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            clearTimers();
        } else if ((menuMode == 0 || menuMode == 3) && agentIndex >= cellCount) {
            drawSoftkeyLabels(getString(0, 17), "");
        } else if (!hidden) {
            drawSoftkeyLabels(getString(0, 17), getString(0, 77));
        }
        // The confirm key from the hidden view goes to state 40; otherwise state 9 continues while
        // agents remain and state 22 follows once agentIndex reaches cellCount.
        if (isJustPressed(262144)) {
            if (hidden) {
                cursor = 0;
                setState(40);
                hidden = false;
            } else if (agentIndex < cellCount) {
                setState(9);
            } else if (agentIndex >= cellCount) {
                setState(22);
            }
            int a = 0;
            int b = 1;
            int c = 19;
            playSound(19, b);
            return;
        }
        // The toggle key swaps hidden, but not in difficulties 0 and 3 once every agent is done.
        if (isJustPressed(131072) && (menuMode != 0 && menuMode != 3 || agentIndex < cellCount)) {
            hidden = !hidden;
            int a = 0;
            int b = 1;
            int c = 19;
            playSound(19, b);
        }
    }

    /**
     * Fills a bar by current/total; in mode 9 the fill frame is clipped to current*112/total
     * pixels from x 104, so 66 of 132 shows 56 pixels; the loading screens (modes 1 and 40)
     * draw a plain outlined bar.
     */
    private static void drawProgressBar(int current, int total) {
        int y = Screen.HEIGHT - 32;
        int barY = 190;
        int max = total;
        int value = current;
        if (9 == gameMode) {
            sprites[36].draw(graphics, 2, 0, Screen.WIDTH / 2, Screen.HEIGHT, 0, 0, 0);
            int width = value * 112 / max;
            if (value > 0)
                BaseCanvas.setClip(graphics, 104, 0, width, Screen.HEIGHT);
            sprites[36].draw(graphics, 5, 0, Screen.WIDTH / 2, Screen.HEIGHT, 0, 0, 0);
            BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            font.setStyle(0);
            font.drawString(graphics, getString(0, 26) + "...", Screen.WIDTH >> 1, y, 17);
        } else if (gameMode == 40 || gameMode == 1) {
            font.setStyle(1);
            font.drawString(graphics, getString(0, 26) + "...", Screen.WIDTH >> 1, y, 17);
            int width = value * Screen.BAR_WIDTH / max;
            graphics.setColor(16777215);
            BaseCanvas.drawRect(graphics, 20, 190, Screen.BAR_WIDTH, 10);
            BaseCanvas.clipArea(20, 190, width + 20, Screen.HEIGHT - 190);
            graphics.setColor(16711680);
            BaseCanvas.fillRect(graphics, 21, 191, Screen.BAR_WIDTH - 1, 9);
        }
    }

    /**
     * Draws one frame of the level intro and, when loading is done and the key is pressed, starts
     * the level.
     */
    private static void drawLevelScreen() {
        // The background and sprite sheets 28 and 25 are dropped every frame; levels 14 and 15
        // reload them at frame 1, keeping only 28.
        backgroundImage = null;
        background = null;
        sprites[28] = null;
        sprites[25] = null;
        BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
        graphics.setColor(0);
        if (animFrame == 1) {
            if (currentLevel == 14 || currentLevel == 15) {
                loadSpriteSets();
            }
            sprites[25] = null;
        }
        drawFade(graphics, 0, 0, 10, Screen.HEIGHT, -1310404431);
        drawFade(graphics, 310, 0, 10, Screen.HEIGHT, -1310404431);
        sprites[36].draw(graphics, 14, 0, Screen.WIDTH / 2, Screen.HEIGHT, 0, 0, 0);
        sprites[36].draw(graphics, 14, 0, Screen.WIDTH / 2, Screen.HEIGHT, 0, 0, 0);
        sprites[36].draw(graphics, 16, 0, Screen.WIDTH / 2, Screen.HEIGHT, 0, 0, 0);
        getString(2, labelIds[agentIndex]);
        if (agentIndex != 9)
            font.getLineHeight();
        String title = getString(2, levelDescs[agentIndex]);
        short[] titleLines = bodyFont.wrapText(title, Screen.TEXT_WIDTH, Screen.HEIGHT);
        int lineHeight = bodyFont.getLineHeight();
        bodyFont.setLineHeight(lineHeight * 3 / 2);
        bodyFont.setStyle(0);
        int screenHeight = Screen.HEIGHT;
        int areaHeight = textAreaHeight;
        int areaY = 80;
        short[] lines = titleLines;
        String text = title;
        // Height of the wrapped description, counting lines[0] + 1 lines at line height plus gap.
        int textHeight = (bodyFont.getLineHeight() + bodyFont.getLineSpacing()) * (lines[0] + 1);
        BaseCanvas.setClip(graphics, 0, 80, Screen.WIDTH, areaHeight);
        short[] wrapped = bodyFont.wrapText(text, Screen.WIDTH - 46, Screen.HEIGHT / 4);
        bodyFont.getLineHeight();
        // text taller than the area scrolls up, then restarts below it
        if (textHeight > areaHeight) {
            creditsY--;
        } else {
            creditsY = 82;
        }
        bodyFont.drawWrapped(BaseCanvas.canvasGraphics, text, wrapped, Screen.WIDTH >> 1, creditsY, 0, -1, 17);
        // When the scrolling text has passed fully above y 80 it restarts just below the bottom of
        // the area.
        if (creditsY + textHeight < 80)
            creditsY = areaHeight + 80;
        BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
        bodyFont.setLineHeight(lineHeight);
        // Frames 1 to 132 show the loading bar; afterwards a prompt blinks, visible five frames
        // out of every ten.
        if (animFrame > 0 && animFrame <= 132) {
            drawProgressBar(animFrame, 132);
        } else if (animFrame % 10 < 5) {
            font.setStyle(0);
            font.drawString(graphics, getString(0, 9), Screen.WIDTH / 2, Screen.HEIGHT - 32, 17);
        }
        // runLoadStep comes first so it runs every frame whatever the key state; the level starts
        // only after frame 133 and only once it reports done.
        if (runLoadStep(animFrame) && isJustPressed(65568) && animFrame > 133) {
            currentResource = null;
            BaseCanvas.closePack();
            System.gc();
            resetLevel();
            resetAll();
            // the scrolling layout and its view are set up here as on a restart
            resetCamera();
            clearTimers();
            stopFade();
            hintTimer = Screen.HINT_TIME;
            fadeTimer = 0;
            // Restores the flags that updateGame copied into the save at the end of the previous
            // round.
            for (int i = 0; i < flagTable.length; i++)
                flagTable[i] = saveData[levelSlot + i];
            if (levelTypes[agentIndex] != 4) {
                int index;
                int width;
                savedLevel = width = backgroundTileWidth(index = getDirection());
                backgroundWidth = savedLevel;
            }
            // extraUpdater is set to 2 right before setState(8), and hasSave is cleared after
            // it.
            extraUpdater = 2;
            setState(8);
            hasSave = false;
        }
    }

    /**
     * Loads sheet 28 from resource "/5" in one go; any failure is ignored and leaves sprites[28]
     * as far as it got.
     */
    private static void loadMenuBackground() {
        try {
            BaseCanvas.openPack("/5");
            sprites[28] = createSprite(28);
            sprites[28].animation.load(0, 0, -1, -1);
            BaseCanvas.closePack();
        } catch (Exception exception) {}
    }

    /**
     * Loads sheets 28 and 25 only when 28 is missing, then always reloads sprite set 0 and clears
     * the HUD.
     */
    private static void loadSpriteSets() {
        if (sprites[28] == null)
            try {
                setResourcePath("/5");
                sprites[28] = createSprite(28);
                sprites[25] = createSprite(25);
                sprites[25].animation.load(0, 0, -1, -1);
                sprites[28].animation.load(0, 0, -1, -1);
                currentResource = null;
                BaseCanvas.closePack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        loadLayout(0);
        clearHud();
    }

    /**
     * Maps a command code in the current column to the loadedSprites index of its actor; any
     * unlisted code uses actor 0.
     */
    private static final int slotTypeFor(int index) {
        switch (commandTable[menuId][index]) {
            case 192:
                return 3;
            case 28:
                return 6;
            case 155:
                return 7;
            case 4:
                return 4;
            case 2:
            case 151:
                return 2;
        }
        return 0;
    }

    /**
     * Sets each menu actor's animation for columns 0 and 3 only: the selected row plays base+1,
     * entries 6 and 7 play their base, and the rest play base+3.
     */
    private static void applyColumnLayout() {
        if (hidden || (menuId != 0 && menuId != 3))
            return;
        currentRow2 = commandTable[menuId].length;
        for (int i = 0; i < commandTable[menuId].length; i++) {
            Actor actor = loadedSprites[slotTypeFor(i)];
            // Type-2 entries use base animation 12 in column 3 and 0 elsewhere, switching only
            // when the other base is still playing.
            if (slotTypeFor(i) == 2) {
                if (menuId == 3) {
                    actor.setParam(2, 12);
                    if (actor.animator.getAnimation() == 0)
                        actor.setAnimation(12, -1, false);
                } else {
                    actor.setParam(2, 0);
                    if (actor.animator.getAnimation() == 12)
                        actor.setAnimation(0, -1, false);
                }
            }
            // Option and extra entries that are not available get bit 0x20, which the results
            // screen clears to show panels.
            if (commandTable[menuId][i] == 28 && !Profile.isOptionAvailable())
                actor.flags |= 0x20;
            if (commandTable[menuId][i] == 155 && !Profile.isExtraAvailable())
                actor.flags |= 0x20;
            if (i == cursor) {
                actor.textIndex = 0;
                if (!locked)
                    actor.setAnimation(actor.getParam(2) + 1, -1, false);
                continue;
            }
            if (slotTypeFor(i) == 6 || slotTypeFor(i) == 7) {
                actor.setAnimation(actor.getParam(2), -1, false);
                continue;
            }
            actor.textIndex = -1;
            // The current frame is carried over so the swap to base+3 does not restart the
            // animation.
            int saved = actor.animator.getFrame();
            actor.setAnimation(actor.getParam(2) + 3, -1, false);
            actor.animator.setFrame(saved);
        }
        int x1 = loadedSprites[1].posY - 512;
        int x2 = loadedSprites[5].posY - 128;
        // Actors 1 and 5 take their second coordinate from currentState less 512 or 128, or
        // Screen.HEIGHT << 8 when their cameraLimit is below -50.
        if (loadedSprites[1].depth < -50)
            x1 = Screen.HEIGHT << 8;
        if (loadedSprites[5].depth < -50)
            x2 = Screen.HEIGHT << 8;
        loadedSprites[1].moveTo(loadedSprites[1].posX, x1);
        loadedSprites[5].moveTo(loadedSprites[5].posX, x2);
    }

    /**
     * Saves mode, column, row and lastInput on top of the stack and starts the new menu at row 0;
     * the arrays are not bounds-checked here.
     */
    private static void pushMenu() {
        stackDepth++;
        stackStage[stackDepth] = gameMode;
        stackMenu[stackDepth] = menuId;
        stackRow[stackDepth] = cursor;
        stackScroll[stackDepth] = lastInput;
        cursor = 0;
    }

    /**
     * Restores the top saved menu and zeroes animFrame so frame-driven steps start again; an empty
     * stack is a no-op.
     */
    private static void popMenuState() {
        if (stackDepth < 0)
            return;
        gameMode = stackStage[stackDepth];
        menuId = stackMenu[stackDepth];
        cursor = stackRow[stackDepth];
        lastInput = stackScroll[stackDepth];
        stackDepth--;
        animFrame = 0;
    }

    /**
     * Draws text inside a horizontal area, where zero for areaX or areaWidth means the current
     * clip, and restores the previous clip afterwards.
     */
    static void drawFittedText(Animation textFont, Graphics g, String text, int x, int y, int anchor, int areaX, int areaWidth, boolean scroll) {
        if (itemScrolls == null) {
            itemScrolls = new int[10];
            for (int i = 0; i < itemScrolls.length; i++)
                itemScrolls[i] = 0;
        }
        int clipY = BaseCanvas.getClipY(g, true);
        int clipX = BaseCanvas.getClipX(g, true);
        int clipHeight = BaseCanvas.getClipHeight(g, true);
        int clipWidth = BaseCanvas.getClipWidth(g, true);
        if (areaX == 0)
            areaX = clipX;
        if (areaWidth == 0)
            areaWidth = clipWidth;
        BaseCanvas.setClip(g, areaX, clipY, areaWidth, clipHeight);
        textFont.measure(text);
        int textWidth = Animation.getMeasuredWidth();
        if (textWidth <= areaWidth) {
            textFont.drawString(g, text, x, y, anchor);
        } else if (scroll) {
            // too wide: scroll the text through the area
            anchor &= -2;
            // Clearing Graphics.HCENTER and RIGHT and adding LEFT anchors the text's left edge at
            // areaX plus its scroll offset.
            anchor &= -9;
            textFont.drawString(g, text, areaX + itemScrolls[scrollSlot], y, anchor | 0x4);
            // The offset drops by one per call; once the text has left on the left it restarts at
            // areaWidth, entering from the right edge.
            itemScrolls[scrollSlot]--;
            if (itemScrolls[scrollSlot] + textWidth < 0)
                itemScrolls[scrollSlot] = areaWidth;
            // Each scrolled text in a frame takes the next of the ten offsets.
            scrollSlot++;
        } else {
            // too wide: cut at the last space before the tenth character
            int firstSpace = text.indexOf(' ');
            int space = firstSpace;
            int cut = firstSpace;
            if (firstSpace < 0)
                cut = Math.min(10, text.length());
            // Keeps the last space before index 10; "Super long menu label" has spaces at 5 and
            // 10, so it draws "Super...", while a first space at 10 or later is used as it stands.
            while (space != -1 && space < 10) {
                cut = space;
                space = text.indexOf(' ', space + 1);
            }
            textFont.drawString(g, text.substring(0, cut) + "...", x, y, anchor);
        }
        BaseCanvas.setClip(g, clipX, clipY, clipWidth, clipHeight);
    }


    /*
     * Game-wide static state and the helpers that rebuild a level, build sprites and read and write
     * save data. restoreState clears the running level, loads it again, then either starts fresh or
     * restores the player, scores and checkpoint from `Actor.saveData`. resetLevel then resets
     * per-level timers, flags and camera offsets. createSprite wraps an Animation in a Sprite, with
     * per-id changes that depend on `currentResource` and `levelTypes[agentIndex]`. Save fields are
     * stored as little-endian shorts at fixed offsets, and the level's data block is stored from
     * offset 16.
     */


	private static Image image;
	private static int[] indexTable;
	private static int pendingState;
	public static int tickCount;
	public static int timeLimit;
	public static int scoreStreak;
	public static boolean cameraTracking;
	public static boolean canTouch;
	public static int rightScore;
	private static int scrollDelta;
	private static int[] activeNpcs;
	/**
	 * Indexed by `agentIndex`; a value of 4 switches tile lookup, camera offsets, checkpoint
	 * handling and sprite building to other branches.
	 */
	public static boolean cameraLocked;
	/**
	 * Slots 0, 2, 3 and 5 are restored from the save, and slot 1 is kept when a save of type 0 is
	 * loaded.
	 */
	private static int[] keyMapC;
	private static int timeLimitTicks;
	public static int scoreBonus2;
	private static int mapStride;
	private static int mapRows;
	private static int mapWidthTiles;
	private static int mapHeightTiles;
	private static byte[] tileMap;
	/**
	 * Only the first `actorCount` entries are scanned, and null entries are skipped.
	 */
	private static boolean disabled;

	private static void setCameraOffset(int x_, int y_) {
		Actor.cameraOffsetX = x_;
		Actor.cameraOffsetY = y_;
	}

	public static Sprite getSprite(final int slot) {
		return sprites[slot];
	}

	/**
	 * With `loadNpcs` false the level starts fresh: the checkpoint is set to -1/-1/0, `flagTable`
	 * is filled from `saveData` at `levelSlot`, and save offset 0 is zeroed. With true, the
	 * checkpoint comes from save offsets 31, 33 and 35.
	 */
	private static void restoreState(boolean loadNpcs) {
		if (!loadNpcs) {
			hasSave = false;
		}
		// In agent state 4, sprite 21's cache and mask are dropped before the level is rebuilt.
		if (levelTypes[agentIndex] == 4) {
			sprites[21].cache = null;
			sprites[21].mask = null;
		}
		if (!loadNpcs) {
			if (levelTypes[agentIndex] != 4) {
				pendingState = 2;
			}
			Actor.checkpointX = -1;
			Actor.checkpointY = -1;
			Actor.checkpointState = 0;
		} else {
			Actor.checkpointX = GameScreen.readShort(Actor.saveData, 31);
			Actor.checkpointY = GameScreen.readShort(Actor.saveData, 33);
			Actor.checkpointState = GameScreen.readShort(Actor.saveData, 35);
		}
		// Teardown runs before loadLevel, so nothing from the old level is still running when the
		// new one is built.
		stopMusic();
		finishAll();
		clearLevel();
		short saveType = 0;

		// A save whose type short at offset 0 is 0 loads the level as a fresh one, but it still
		// keeps the checkpoint and the data block from the save.
		if (loadNpcs) {
			saveType = GameScreen.readShort(Actor.saveData, 0);
			if (saveType != 0)
				loadLevel(loadNpcs);
			else
				loadLevel(false);
		} else {
			loadLevel(loadNpcs);
		}
		if (loadNpcs) {
			int rescued = 1;
			incrementCounter(rescued);
			if (saveType != 0) {
				// Positions are stored in whole units and shifted into 8-bit fixed point, so a
				// stored x of 12 becomes 3072.
				short x = GameScreen.readShort(Actor.saveData, 2);
				short y = GameScreen.readShort(Actor.saveData, 4);
				int facing = GameScreen.readShort(Actor.saveData, 6);

				player2.facing = facing;
				player2.moveTo(x << 8, y << 8);
				player2.velY = player2.velX = 0;
				short life = GameScreen.readShort(Actor.saveData, 10);

				player2.setLife(life);
				if (levelTypes[agentIndex] != 4) {
					player2.resetAnimation();
				}
				stats[0] = GameScreen.readShort(Actor.saveData, 12);
				stats[3] = GameScreen.readShort(Actor.saveData, 14);
				// Offset 24 holds thousands, so a stored 5 restores as 5000.
				stats[2] = GameScreen.readShort(Actor.saveData, 24) * 1000;
				stats[5] = GameScreen.readShort(Actor.saveData, 29);
			} else {
				// resetCounters clears the lane scores, so slot 1 is saved and put back across the
				// call.
				final int score2 = stats[1];
				resetCounters();
				stats[1] = score2;
				player2.armed = false;
				Actor.checkpointState = 0;
			}

			// Copies the block that writeBytes stores from offset 16, so `saveData` needs at least
			// 16 + `flagTable.length` bytes.
			System.arraycopy(Actor.saveData, 16, flagTable, 0, flagTable.length);
		} else {
			findSlotIndex();
			try {
				// `levelSlot` is read right after findSlotIndex and used as the source offset. A
				// failed copy is only printed, and `flagTable` keeps its old contents.
				System.arraycopy(saveData, levelSlot, flagTable, 0, flagTable.length);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			resetCounters();
			GameScreen.putShort(Actor.saveData, 0, (short) 0);
		}
		// resetLevel must run after the data load. It zeroes `levelTimeLimit`, which is set again
		// on the next line.
		resetLevel();

		// Offset 22 is read on the fresh path too, where only offsets 0 and 1 were rewritten.
		levelTimeLimit = readShort(Actor.saveData, 22);

		canTouch = false;
		Actor.interacting = false;
		reset();
		resetCamera();
		queueTarget(cameraX, cameraY, 0, lastEventId, dialogX);
		requestRedraw();
		stopFade();
		scrollDelta = 0;
		tickCount = 0;
		if (actorPool != null) {
			// Pool entries are cleared before the array itself is dropped.
			for (int i = 0; i < actorPool.length; i++) {
				actorPool[i] = null;
			}
			actorPool = null;
		}
		energy = 0;
		fadeTimer = 0;
		if (!loadNpcs) Actor.continued = false;
		setState(8);
		Actor.lastTarget = -1;
		Actor.lastTargetType = -1;

		// For agent 0 this overrides the false that resetLevel set, and turns halt on only when
		// offset 29 holds 1.
		if (GameScreen.agentIndex == 0)
			haltFlag = GameScreen.readShort(Actor.saveData, 29) == 1;
	}

	/**
	 * Resets per-level state and ends by calling finishAll.
	 */
	private static void resetLevel() {
		resetSelection();
		// a level starts (or starts again) neither won nor lost, with no ending or fade pending
		gameOver = false;
		levelComplete = false;
		clearTimers();
		levelTimeLimit = 0;
		disabled = false;

		// Uses integer division: a `leftScore` of 7 gives 400 + 50*2 = 500, which also becomes the
		// player's health and max health.
		timeLimitTicks = 400 + 50 * (leftScore / 3);
		player2.health = player2.maxHealth = timeLimitTicks;
		scoreBonus2 = 0;
		Actor.dying = false;
		Actor.controllable = true;
		if (agentIndex == 0) {
			haltFlag = false;
		} else {
			haltFlag = true;
		}
		if (agentIndex == 9) {
			audioOn = false;
			countdown = 7;
			frameCounter = 1;
			bonusTimer = 0;
		} else {
			audioOn = true;
			frameCounter = 1;
			bonusTimer = 0;
		}

		if (levelTypes[agentIndex] != 4)
			setCameraOffset(Screen.CAMERA_OFFSET_X, Screen.CAMERA_OFFSET_Y);
		else
			setCameraOffset(Screen.ALT_CAMERA_OFFSET_X, Screen.ALT_CAMERA_OFFSET_Y);

		introActive = false;
		fireEnabled = false;
		Actor.enemiesKilled = Actor.comboCount = Actor.bonusCount = 0;
		Actor.carried = null;
		Actor.carrying = false;
		inventoryOpen = false;

		fadeLevel = 0;
		Actor.selectedIndex = -1;
		fireReady = false;

		resumeSoundId = resumeLoop = -1;

		stopMusic();

		// Only actor types 82 and 84 are touched: 82 resets its state and 84 resets its position.
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actors[i];
			if (actor != null) {
				switch (actor.kind) {
					case 82:
						actor.resetState();
						break;
					case 84:
						actor.resetPosition();
						break;
				}
			}
		}
		finishAll();
	}

	/**
	 * The stored path is compared by reference in createSprite, so those checks match only when
	 * the same interned literal was passed here.
	 */
	static void setResourcePath(final String path) {
		currentResource = path;
		BaseCanvas.openPack(path);
	}

	static void clearResourcePath() {
		currentResource = null;
		BaseCanvas.closePack();
	}

	/**
	 * Cells outside the columns, or at or past `tileCols`, read as 20. A negative y reads as 0 in
	 * agent state 4 and as 20 otherwise. Other cells are stored row-major, so x=3, y=2 with 10
	 * columns reads index 23.
	 */
	public static int getTile(int x, int y) {
		if ((x < 0) || (x >= mapWidthTiles) || (y >= mapHeightTiles)) return 20;
		if (levelTypes[agentIndex] == 4) {
			if (y < 0) return 0;

			final int row = y % mapRows;
			return tileMap[x + row * mapWidthTiles];
		} else {

			if (y < 0) return 20;

			final int index = x + y * mapWidthTiles;
			return tileMap[index];
		}
	}

	/**
	 * Returns null when no Animation was built.
	 */
	private static Sprite createSprite(int id) {
		// `originalId` is kept because loadAnimationData receives the unshifted id, while the checks
		// below use the shifted one; under "/6" an id of 5 is checked as 115.
		int spriteColorSet = 0, alpha = 0xff, originalId = id;
		if (currentResource == "/6") id += 110;
		final Sprite s = new Sprite();
		boolean inWalls = false, inDoors = false, found = false;
		// Outside "/4", `found` is set when the id is listed in `spikeTiles`. Inside "/4" it is
		// set for every id except 1 to 6 and 8 to 10. A set `found` keeps the sprite from being
		// optimized.
		if (currentResource != "/4") {
			for (int i = 0; i < wallTiles.length && !inWalls; i++) {
				if (wallTiles[i] == id) {
					inWalls = true;
				}
			}
			for (int i = 0; i < doorTiles.length && !inDoors; i++) {
				if (doorTiles[i] == id) {
					inDoors = true;
				}
			}
			for (int i = 0; i < spikeTiles.length && !found; i++) {
				if (spikeTiles[i] == id) {
					found = true;
				}
			}
		} else if (id != 8 && id != 9 && id != 10 && (id <= 0 || id > 6)) {
			found = true;
		}
		boolean skipOptimize = false;
		// Ids 25 and 28 are never optimized.
		if (id == 25 || id == 28) {
			skipOptimize = true;
			found = false;
		}
		// In agent state 4 with state 9, every id except 21, 49 and 54 counts as found; 19 also
		// skips optimization.
		if (levelTypes[agentIndex] == 4 && gameMode == 9) {
			if (id != 21 && id != 49 && id != 54) {
				if (id == 19) skipOptimize = true;
				found = true;
			} else {
				skipOptimize = true;
				found = false;
			}
		}
		// Later checks override earlier ones, so id 110 always ends with `dir` 1, and id 21 under
		// agent 6 gets 4.
		int dir = 1;
		if (id == 30 || id == 69
			|| id == 8 || id == 58
			|| id == 39 || id == 92
			) {
			dir = -1;
		}
		if (id == 103 || id == 26) {
			dir = 7;
		}
		if (id == 21 && agentIndex == 6) {
			dir = 4;
		}
		if (id == 108) {
			dir = 3;
		}
		if (id == 110) {
			dir = 1;
			skipOptimize = true;
		}
		// Outside "/4", ids 4 and 8 get colour set 1, with alpha 178 for id 4 and 102 for id 8.
		if (currentResource != "/4" && (id == 8 || id == 4)) {
			spriteColorSet = 1;
			alpha = 178;
			if (id == 8) alpha = 102;
		} else if (levelTypes[agentIndex] == 4 && gameMode == 9) {
			if (id != 47 && id != 55) {
				if (id == 84) {
					dir = 3;
					spriteColorSet = 2;
				}
			} else {
				spriteColorSet = 2;
			}
		}
		Animation a = null;
		// These branches load raw bytes with Animation.load, so the `dir`, colour set and alpha
		// worked out above are not applied to them.
		if (currentResource != "/4" && (id == 51 || id == 50)) {
			a = new Animation();
			a.load(readResource(id), 0);
			prepareLayer(a, levelTypes[agentIndex] == 2 ? 1 : 0);
			skipOptimize = true;
		} else if (currentResource != "/4" && id == 30) {
			a = new Animation();
			a.load(readResource(id), 0);
			// Drops every frame index except the last one.
			for (int i = 0; i < a.frameCount; i++)
				if (i != a.frameCount - 1)
					a.dropFrame(i);
			skipOptimize = true;
		} else if (currentResource != "/4" && id == 3) {
			a = new Animation();
			a.load(readResource(id), 0);
		} else if (id == 43) {
			a = new Animation();
			a.load(readResource(id), 0);
			if (a.pixels != null) {
				// make this colour half transparent
				int[] pixels = a.pixels[0][0];
				// Only the first pixel array of layer 0 is scanned. Matching pixels keep their
				// 24-bit colour and get alpha 0x80.
				for (int i = 0; i < pixels.length; i++)
					if ((pixels[i] & 0xffffff) == 0xC6A274)
						pixels[i] = 0x80000000 | (pixels[i] & 0xffffff);
			}
		} else if (id == 103 || id == 16) {
			a = new Animation();
			try {
				a.load(readResource(id), 0);
				// Row 0 of frame 0 is saved into `Animation.scratch` and written back after each
				// later frame is decoded and paletted. Any exception here ends with a null Sprite.
				int[] buf = Animation.scratch;
				int[][] frame = a.pixels[0];
				int[] row = frame[0];
				System.arraycopy(row, 0, buf, 0, row.length);
				for (int i = 1; i < a.frameCount; i++) {
					a.decodeFrame(0, i);
					a.applyPalette(0, i);
					System.arraycopy(buf, 0, frame[0], 0, row.length);
				}
			} catch (Exception e) {
				a = null;
			}
		} else if (id == 101) {
			a = new Animation();
			a.load(readResource(id), 0);
		} else if ((id == 21 || id == 19) && levelTypes[agentIndex] == 3) {
				a = loadAnimationData(originalId, 2, spriteColorSet, alpha);
				a.setMode(1);
		} else if ((id == 5 || id == 17 || id == 42 || id == 41) && 9 == gameMode) {
				a = loadAnimationData(originalId, dir, spriteColorSet, alpha);
				// The alternate skin hides fixed parts on ids 42 and 41, then recolours the
				// animation once for each entry in `extraSpawns`.
				if (Actor.alternateSkin) {
					if (id == 42) {
						a.hideFrame(245); a.hideFrame(246);
					}
					if (id == 41) {
						a.hideFrame(119); a.hideFrame(120); a.hideFrame(121);
					}
					for (int i = 0; i < extraSpawns.length; i++) {
						Actor.recolor(a, 0, extraSpawns[i], 0);
					}
				}
		} else {
			a = loadAnimationData(originalId, dir, spriteColorSet, alpha);
		}
		if (agentIndex == 7 && currentResource == "/6" && id == 110) {
			for (int i = 0; i < a.frameCount; i++) {
				a.cacheFrameImages(i, 0, -1, -1);
			}
		}
		if (a == null) {
			return null;
		}
		s.animation = a;
		// Under "/4", ids 8 to 10 are built over the whole region. Elsewhere, ids 15, 27 and 60
		// lose frame 0.
		if (currentResource == "/4") {
			if (id == 8 || id == 9 || id == 10) {
				a.cacheFrameImages(0, 0, -1, -1);
				a.build();
			}
		} else {
			if (id == 15 || id == 27 || id == 60) {
				a.dropFrame(0);
			}
		}
		// Optimization is turned on only if nothing above opted out and the animation's signature
		// is not -23198.
		if (!skipOptimize && !found && a.signature != -23198) a.setOptimized(true);
		return s;
	}

	/**
	 * A null object or a negative layer does nothing. Layer 0 skips the palette step, and every
	 * other layer is paletted before the full region is built.
	 */
	private static void prepareLayer(final Animation obj, final int layer) {
		if (obj == null || layer < 0) {
			return;
		}
		if (layer > 0) {
			obj.applyPalette(layer, 0);
		}
		obj.cacheFrameImages(0, 0, -1, -1);
		obj.build();
	}

	/**
	 * The 32-slot lookup tables are created on first use, with ids set to -1, so `index` must be
	 * below 32. Buffered mode reads the entry from a byte copy; otherwise it reads from the open
	 * stream. The resource is closed in both cases.
	 */
	private static void loadStrings(final int index) {
		BaseCanvas.prepareEntry(index);
		BaseCanvas.openPack("/18");
		BaseCanvas.seekEntry(index);
		if (BaseCanvas.loadedIds == null) {
			BaseCanvas.loadedIds = new int[32];
			for (int i = 0; i < 32; i++) BaseCanvas.loadedIds[i] = -1;
			BaseCanvas.loadedData = new byte[32][];
			BaseCanvas.stringOffsets = new int[32][];
			BaseCanvas.stringCounts = new int[32];
		}
		if (BaseCanvas.bufferedMode) {
			byte[] b = BaseCanvas.readResource(index);
			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			BaseCanvas.loadedIds[index] = BaseCanvas.readStringTable(bis);
		} else {
			BaseCanvas.loadedIds[index] = BaseCanvas.readStringTable(BaseCanvas.stream);
		}
		BaseCanvas.closePack();
	}

	static String getString(final int tab, final int idx) {
		// Packs the table into the bits above 10, so `idx` must stay below 1024; tab 2 with idx 5
		// gives 2053.
		int combIdx = (tab << 10) | idx;
		return BaseCanvas.getText(combIdx);
	}

	/**
	 * Maps a code to a language column, with two codes each for columns 4 and 5. Unknown codes
	 * fall back to column 0, and `languageCode` must not be null.
	 */
	private static String getLocalizedString(final int idx) {
		if (languageCode.equals("EN")) {
			return BaseCanvas.formatNumber(idx, 0);
		} else if (languageCode.equals("DE")) {
			return BaseCanvas.formatNumber(idx, 1);
		} else if (languageCode.equals("IT")) {
			return BaseCanvas.formatNumber(idx, 3);
		} else if (languageCode.equals("ES") || languageCode.equals("SP")) {
			return BaseCanvas.formatNumber(idx, 4);
		} else if (languageCode.equals("FR")) {
			return BaseCanvas.formatNumber(idx, 2);
		} else if (languageCode.equals("PT")) {
			return BaseCanvas.formatNumber(idx, 6);
		} else if (languageCode.equals("PL")) {
			return BaseCanvas.formatNumber(idx, 12);
		} else if (languageCode.equals("BR") || languageCode.equals("PT-BR")) {
			return BaseCanvas.formatNumber(idx, 5);
		} else if (languageCode.equals("RU")) {
			return BaseCanvas.formatNumber(idx, 10);
		} else if (languageCode.equals("TR")) {
			return BaseCanvas.formatNumber(idx, 11);
		} else if (languageCode.equals("CZ")) {
			return BaseCanvas.formatNumber(idx, 13);
		} else if (languageCode.equals("CN")) {
			return BaseCanvas.formatNumber(idx, 8);
		} else
			return BaseCanvas.formatNumber(idx, 0);
	}

	/**
	 * Returns the next write position, so calls can be chained.
	 */
	static int writeByte(final byte[] x, int p, final int v) {
		x[p++] = (byte)v;
		return p;
	}

	// Little-endian 16-bit write.
	static int putShort(final byte[] x, int p, final short v) {
		x[p++] = (byte)v; x[p++] = (byte)(v >>> 8);
		return p;
	}

	// Little-endian 32-bit write.
	private static int writeInt(final byte[] x, int p, final int v) {
		x[p++] = (byte)v; x[p++] = (byte)(v >>> 8);
		x[p++] = (byte)(v >>> 16); x[p++] = (byte)(v >>> 24);
		return p;
	}

	// Always copies to offset 16; the position argument is ignored.
	static int writeBytes(final byte[] destination, int position, final byte[] source) {
		System.arraycopy(source, 0, destination, 16, source.length);
		return (16 + source.length);
	}

	/**
	 * Low byte first, with the sign taken from the short cast: bytes 0x34, 0x12 give 0x1234, and
	 * 0xFF, 0xFF give -1.
	 */
	static short readShort(final byte[] x, int p) {
		final int temp = (x[p++] & 0xFF) | ((x[p] & 0xFF) << 8);
		return (short)temp;
	}

	/**
	 * Little-endian 32-bit read, low byte first; the position is not returned.
	 */
	private static int readInt(final byte[] x, int p) {
		return (x[p++] & 0xFF) | ((x[p++] & 0xFF) << 8) |
			((x[p++] & 0xFF) << 16) | ((x[p] & 0xFF) << 24);
	}

	/**
	 * `commandTable` holds text ids in string table 0.
	 */
	private static String getMenuItemLabel(final int cat, final int tile) {
		return getString(0, commandTable[cat][tile]);
	}

	/**
	 * Direction 2 is never blocked. In directions 0 and 3, entries 28 and 155 are blocked when
	 * Profile lacks that option or extra, and entry 35 is blocked when the script flag is clear
	 * and `saveData[levelDoneOffset]` is 0. Entry 145 is blocked in any other direction while `active` is
	 * set, and entry 81 is blocked in directions 5 and 6 under `modeFlag`.
	 */
	private static boolean isMenuItemDisabled(final int dir, final int cursorPosition) {
		if (dir == 2) {
			return false;
		}

		if (dir == 0 || dir == 3) {
			if (((!Profile.isOptionAvailable()) && commandTable[dir][cursorPosition] == 28) ||
				((!Profile.isExtraAvailable()) && commandTable[dir][cursorPosition] == 155)
				) {
				return true;
			}
			if (! isScriptFlagSet() && saveData[levelDoneOffset] == 0 && commandTable[dir][cursorPosition] == 35) {
				return true;
			}
		}
		if (commandTable[dir][cursorPosition] == 145 && active) {
			return true;
		}
		if (dir == 5 || dir == 6) {
			if (commandTable[dir][cursorPosition] == 145 && active) {
				return true;
			}
			if (commandTable[dir][cursorPosition] == 81 && modeFlag) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A `keyMapC` entry of -1 means there is no hint. Otherwise sprite 27 is drawn centred at y
	 * 77, and the hint text is fitted at the same point.
	 */
	static void drawHint(final int i) {
		if (keyMapC[i] != -1) {
			font.setMode(1);
			font.setText(getString(0, keyMapC[i]));
			sprites[27].draw(graphics, 2, 0, Screen.SCREEN_WIDTH / 2, 77, 0, 0, 0);
			drawFittedText(font, graphics, getString(0, keyMapC[i]), Screen.SCREEN_WIDTH / 2, 77, 3, 100, 120, true);
		}
	}


    /*
     * Draws the game's menus and runs the table of cutscene tracks. drawMenu lays out the rows of
     * commandTable[type], or the paged list when the type is 2, and picks row colours, labels and HUD
     * slots. moveSelection changes selectedIndex and lastInput, and drawMenu reads both back on the
     * next frame; drawMenu leaves currentRow set for the next moveSelection. loadCinematics cuts a
     * byte blob into one byte array per track. startCinematic marks a cinematic as running in
     * collisionB and saves its track offsets in currIdTracks. finishTrack marks it as ended and puts
     * the saved offsets back.
     */


    public static int timer;
    public static boolean cinematicActive;
    public static int[] params;
    private static boolean arrowsHidden;
    private static Animation menuFont;
    private static int[] defaultItems;
    public static boolean waitingForCinematic;
    public static int exitTimer;
    /**
     * Index of the first list row that drawMenu draws, so it is the scroll offset; moveSelection
     * moves it.
     */
    /**
     * How many rows a list may show. drawMenu sets it, and drawMenu caps it at 3 for types 0, 1, 3
     * and 5.
     */
    private static int visibleRows;
    /**
     * Index of the last row that drawMenu visited. moveSelection checks it to decide whether
     * moving forward must scroll.
     */
    private static int lastRow;
    /**
     * One byte array per track for each cinematic, copied from the loaded blob. Each array has two
     * extra trailing bytes that hold the track's start offset, low byte first.
     */
    /**
     * Id of each cinematic, read as a two-byte little-endian value. indexOfCinematic turns an id
     * into the array index that the other methods use.
     */
    /**
     * State of each cinematic: reset sets -1, startCinematic sets 0 while it runs, finishTrack
     * sets -2. Any value of 0 or more counts as running.
     */
// track's cell address offset
    public static boolean cinematicFlag;
    /**
     * Slot 0 holds the index of the last started cinematic, and the slots after it hold copies of
     * that cinematic's cellData offsets, saved when it started.
     */
    private static int[] currIdTracks;
    /**
     * Set to -1 by reset. startCinematic sets it to -2 when a different cinematic starts while
     * this one is 0 or more.
     */
    private static int currentCinematic;
    /**
     * startCinematic saves its arguments here when hasPendingLoad() is true. Only the most recent
     * request is kept.
     */
    private static int pendingStage;
    private static boolean pendingFade;
    private static Actor[] activeList;
    /**
     * Only the first activeCount entries of activeList are searched by containsActor.
     */
    private static int activeCount;

    /**
     * Type 2 shows one highlighted entry named with its number, plus a label and a status line,
     * and lists the neighbouring numbers above and below. Every other type draws the rows of
     * commandTable[type], starting at lastInput.
     */
    static void drawMenu(int type, int winX, int winY, int winH, int maxRows) {
        visibleRows = maxRows;
        if (type == 0 || type == 1 || type == 3 || type == 5) {
            visibleRows = Math.min(visibleRows, 3);
        }
        // Type 2 takes its length from itemTotal and not from commandTable, so it does not need a
        // table row.
        int totalItems = type == 2 ? itemTotal : commandTable[type].length;
        // With cheats off, types 0 and 3 count one row fewer, so centring and visibleCount leave
        // out a row that is not shown.
        if (type == 0 || type == 3) {
            if (!Profile.cheatsEnabled()) {
                totalItems--;
            }
        }
        int itemHeight = 24;
        int visibleCount = Math.min(totalItems, visibleRows);
        // Centres the visible rows in the window and gives the centre of the first row. For
        // example, winY=40, winH=200 and 3 rows give 40+100-36+12=116, so rows sit at 116, 140 and
        // 164, and the middle row lands on the window centre.
        int firstItemY = winY + (winH / 2) - ((visibleCount * itemHeight) / 2) + (itemHeight / 2);
        if (type == 2) {
            int centerY = winY + (winH / 2);
            // The highlighted block is 54 px tall and centred, 27 px above and 27 px below
            // centerY.
            int blockStartY = centerY - 27;
            int blockEndY = blockStartY + 54;
            // Counts how many whole 24 px rows fit above and below the block. With winY=40 and
            // winH=200: the block spans 113 to 167, hiddenTop=73/24=3 and hiddenBottom=73/24=3.
            int hiddenTop = (blockStartY - winY) / itemHeight;
            int hiddenBottom = ((winY + winH) - blockEndY) / itemHeight;
            // Clamps the neighbour counts so no number is drawn before the first entry or after
            // the last. With selectedIndex=1, only one row is drawn above.
            int drawTop = cursor < hiddenTop ? cursor : hiddenTop;
            int drawBottom = itemTotal - cursor - 1 < hiddenBottom ? itemTotal - cursor - 1 : hiddenBottom;

            drawCursor(Screen.WIDTH / 2, blockStartY + (itemHeight / 2), 0);

            // Numbers shown are 1-based, so index 0 appears as the name of entry 0 followed by 1.
            String itemName = new StringBuffer().append(getMenuItemLabel(type, 0)).append(" ").append(cursor + 1).toString();
            smallFont.setPalette(1);
            smallFont.drawString(graphics, itemName, winX, blockStartY + (itemHeight / 2), Graphics.HCENTER | Graphics.VCENTER);

            // Two half-panel gradients with swapped end colours sit side by side under the name,
            // behind the label and status lines.
            drawGradient((Screen.WIDTH / 2) - (Screen.PANEL_WIDTH / 2), blockStartY + itemHeight, (Screen.PANEL_WIDTH / 2), 30, 0, 0xaa000000, 0);
            drawGradient((Screen.WIDTH / 2), blockStartY + itemHeight, (Screen.PANEL_WIDTH / 2), 30, 0xaa000000, 0, 0);

            bodyFont.setPalette(1);
            // labelIds is indexed by selectedIndex, so it must have at least itemTotal entries.
            bodyFont.drawString(graphics, getString(2, labelIds[cursor]), Screen.WIDTH / 2, blockStartY + itemHeight + 7, Graphics.HCENTER | Graphics.VCENTER);
            bodyFont.setPalette(2);
            // Picks status string 83 or 84. The last entry compares inclusively with
            // saveData[9+currentMenu], and the others compare strictly with
            // saveData[6+currentMenu]. For example, if saveData[6+currentMenu] is 2, entries 0
            // and 1 get 83 and later entries get 84.
            if (cursor == cellCount - 1) {
                bodyFont.drawString(graphics, getString(0, 83 + (cursor <= saveData[9 + saveSlot] ? 0 : 1)), (Screen.WIDTH / 2), blockStartY + itemHeight + 15 + 7, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                bodyFont.drawString(graphics, getString(0, 83 + (cursor < saveData[6 + saveSlot] ? 0 : 1)), (Screen.WIDTH / 2), blockStartY + itemHeight + 15 + 7, Graphics.HCENTER | Graphics.VCENTER);
            }

            bodyFont.setPalette(1);

            // Rows above are spaced 24 px per step back from the top of the block, and rows below
            // 24 px per step forward from its bottom.
            int tempIndex = cursor - 1;
            while (true) {
                if (drawTop <= 0) {
                    break;
                }
                itemName = new StringBuffer().append(getMenuItemLabel(type, 0)).append(" ").append(tempIndex + 1).toString();
                smallFont.setPalette(0);
                smallFont.drawString(graphics, itemName, winX, blockStartY - itemHeight * (cursor - tempIndex), Graphics.HCENTER | Graphics.VCENTER);
                drawTop--;
                tempIndex--;
            }

            tempIndex = cursor + 1;
            while (true) {
                if (drawBottom <= 0) {
                    break;
                }
                itemName = new StringBuffer().append(getMenuItemLabel(type, 0)).append(" ").append(tempIndex + 1).toString();
                smallFont.setPalette(0);
                smallFont.drawString(graphics, itemName, winX, blockEndY + itemHeight * (tempIndex - cursor), Graphics.HCENTER | Graphics.VCENTER);
                drawBottom--;
                tempIndex++;
            }
            BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            // The up and down animations show only when there is something to page through.
            if (itemTotal > 1) {
                sprites[26].draw(graphics, 7, animFrame % sprites[26].getFrameCount(7), Screen.WIDTH / 2, 115, 0, 0, 0);
                sprites[26].draw(graphics, 8, animFrame % sprites[26].getFrameCount(8), Screen.WIDTH / 2, 190, 0, 0, 0);
            }
        } else {

            // drawnCount starts at -1, so the loop stops after visibleCount rows are drawn. A
            // blocked row takes its increment back and does not advance itemIndex, so it uses no
            // space on screen.
            int itemIndex = 0;
            int drawnCount = -1;
            for (int z = lastInput; z < commandTable[type].length && drawnCount < visibleCount - 1; ++z) {
                lastRow = z;
                drawnCount++;

                if (isMenuItemDisabled(type, z)) {
                    drawnCount--;
                    continue;
                }

                if (cursor == z) {
                    drawCursor(winX, firstItemY + itemIndex * itemHeight, 0);
                }
                String label = getMenuItemLabel(type, z);
                // When cheats are on, command 28 shows string 91 instead of its usual name.
                if (Profile.cheatsEnabled() && commandTable[type][z] == 28) {
                    label = getString(0, 91);
                }

                // Colour 2 marks command 28 in menus 0 and 3 when cheats are on, and command 155
                // when Profile.isRestricted() holds.
                if (((type == 0 || type == 3) && Profile.cheatsEnabled() && commandTable[type][z] == 28)
                        || (Profile.isRestricted() && commandTable[type][z] == 155)) {
                    smallFont.setPalette((2));

                    if (saveData[0] == 0 && commandTable[type][z] == 28) {
                        // Blinks the image for 5 frames out of every 10 while saveData[0] is 0.
                        // It is drawn against the right edge and clipped to a 60x40 box.
                        if (animFrame % 10 < 5) {
                            int tempW = background.getWidth();
                            int tempX = Screen.WIDTH - tempW - 2;
                            int tempY = firstItemY + itemIndex * itemHeight - smallFont.getLineHeight() / 2;
                            BaseCanvas.setClip(graphics, tempX, tempY, 60, 40);
                            graphics.drawImage(background, tempX, tempY, 0);
                        }
                    }
                } else {
                    if (type == 4) {
                        smallFont.setPalette((cursor == z) ? 1 : 0);
                    } else {
                        // Command 35 in menus 0 and 3 keeps colour 0 even when selected, if the
                        // script flag is clear and saveData[levelDoneOffset] is 0. Command 5 always uses
                        // colour 0.
                        if (((type == 0) || (type == 3)) && !isScriptFlagSet() && (saveData[levelDoneOffset] == 0) && commandTable[type][z] == 35) {
                            smallFont.setPalette(0);
                        } else if (commandTable[type][z] == 5) {
                            smallFont.setPalette(0);
                        } else {
                            smallFont.setPalette(((cursor == z) ? 1 : 0));
                        }
                    }
                }
                // Toggle rows add ": " and string 22 or 23 according to their flag. Row 145 adds
                // it only while active is false, and reads Actor.optionDisabled the other way
                // round.
                if (commandTable[type][z] == 24) {
                    label += ": " + ((soundEnabled) ? getString(0, 22) : getString(0, 23));
                } else if (commandTable[type][z] == 149) {
                    label += ": " + ((musicEnabled) ? getString(0, 22) : getString(0, 23));
                } else if (commandTable[type][z] == 88) {
                    label += ": " + ((hintsEnabled) ? getString(0, 22) : getString(0, 23));
                } else if (commandTable[type][z] == 145) {
                    if (!active) {
                        label += ": " + ((!Actor.optionDisabled) ? getString(0, 22) : getString(0, 23));
                    }
                } else if (commandTable[type][z] == 81) {
                    // Command 81 adds nothing to its label. modeFlag stays true only if it was
                    // already true and saveData[12] is 0 or less; in every other case it is
                    // cleared.
                    if (modeFlag) {
                        if (saveData[12] <= 0) {
                            modeFlag = true;
                        } else {
                            modeFlag = false;
                        }
                    } else {
                        modeFlag = false;
                    }
                }
                // The last drawFittedText argument is true only for the selected row.
                boolean KEY_NUM9 = false;
                if (cursor == z) {
                    KEY_NUM9 = true;
                }
                drawFittedText(smallFont, graphics, label, winX, firstItemY + itemIndex * itemHeight, Graphics.HCENTER | Graphics.VCENTER, 0, 0, KEY_NUM9);
                itemIndex++;
            }

            // After n drawn rows, drawnCount is n-1, so the box is n+1 rows tall and centred on
            // the drawn rows. For n=3: height 96 and centerY = firstItemY+24, the middle row.
            int height = itemHeight * (drawnCount + 2);
            int centerY = firstItemY - itemHeight + height / 2;
            if (!arrowsHidden) {
                drawArrows(0, true, false, winX, centerY, Screen.WIDTH, height);
            }
        }
        BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);

        int hudLeft;
        int hudRight;
        // A type 4 selection after the first, whose saveData[4+selectedIndex-1] byte is 0, puts
        // string 33+selectedIndex-1 in a bottom panel and hides the left HUD slot.
        if (type == 4) {
            if (cursor > 0 && saveData[4 + cursor - 1] == 0) {
                drawPanel(Screen.BOTTOM - 20, 20);
                bodyFont.setPalette(1);
                drawFittedText(bodyFont, BaseCanvas.canvasGraphics, getString(0, 33 + cursor - 1), Screen.WIDTH >> 1, Screen.BOTTOM - 10, Graphics.HCENTER | Graphics.VCENTER, 0, 0, true);
                hudLeft = -1;
                hudRight = 2;
            } else {
                hudLeft = 0;
                hudRight = 2;
            }
        } else if (type == 2) {
            hudLeft = 0;
            hudRight = 2;
        } else if (type == 5 || type == 6 || type == 9) {
            drawHud(0, 2);
            int downY = 201;
            if (type != 5) {
                downY -= 30;
            }

            sprites[26].draw(graphics, 7, animFrame % sprites[26].getFrameCount(7), Screen.WIDTH / 2, 117, 0, 0, 0);
            sprites[26].draw(graphics, 8, animFrame % sprites[26].getFrameCount(8), Screen.WIDTH / 2, downY, 0, 0, 0);
            return;
        } else if (type == 8) {
            sprites[26].draw(graphics, 7, animFrame % sprites[26].getFrameCount(7), Screen.WIDTH / 2, 120, 0, 0, 0);
            sprites[26].draw(graphics, 8, animFrame % sprites[26].getFrameCount(8), Screen.WIDTH / 2, 172, 0, 0, 0);
            // Here type is 8, so the condition gives 2. The type 7 branch below gets 2 the same
            // way.
            drawHud(0, type != 8 && type != 1 && type != 7 && type != 5 && type != 6 ? -1 : 2);
            return;
        } else if (type == 7) {
            sprites[26].draw(graphics, 7, animFrame % sprites[26].getFrameCount(7), Screen.WIDTH / 2, 120, 0, 0, 0);
            sprites[26].draw(graphics, 8, animFrame % sprites[26].getFrameCount(8), Screen.WIDTH / 2, 172, 0, 0, 0);
            drawHud(0, type != 8 && type != 1 && type != 7 && type != 5 && type != 6 ? -1 : 2);
            return;
        } else if (type == 1) {
            sprites[26].draw(graphics, 7, animFrame % sprites[26].getFrameCount(7), Screen.WIDTH / 2, 75, 0, 0, 0);
            sprites[26].draw(graphics, 8, animFrame % sprites[26].getFrameCount(8), Screen.WIDTH / 2, 180, 0, 0, 0);

            // In type 1 the right HUD slot shows only when the selection is not on the first row.
            if (cursor != 0) {
                hudLeft = 0;
                hudRight = 2;
            } else {
                hudLeft = 0;
                hudRight = -1;
            }
        } else {
            // Every type in this check has been handled above, so types that reach this branch
            // always get -1.
            hudLeft = 0;
            if (type == 8 || type == 1 || type == 7 || type == 5 || type == 6) {
                hudRight = 2;
            } else {
                hudRight = -1;
            }
        }
        drawHud(hudLeft, hudRight);
    }

    /**
     * The box height depends on the first value from wrapText: if rb[0] is -3 and the line height
     * is 10, the box is 2*11 = 22 px. The text is centred vertically inside it.
     */
    public static void drawHeader(String text, int winX, int winY) {
        short[] rb = bodyFont.wrapText(text, Screen.WIDTH - 5, Screen.HEIGHT);
        int boxHeight = -(rb[0] + 1) * (bodyFont.getLineHeight() + 1);
        drawPanel(winY, boxHeight);
        bodyFont.setPalette(1);
        bodyFont.drawWrapped(graphics, text, rb, winX,
                winY + boxHeight / 2, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * colCount is the row count of the list, and returning when it is 0 or less avoids a modulo by
     * zero. While locked, menus 0 and 3 ignore input.
     */
    private static void updateMenuCursor(int colCount) {
        if (colCount <= 0) {
            return;
        }

        if (locked && (menuId == 0 || menuId == 3)) {
            return;
        }

        // Steps back with wraparound: with colCount=5, index 0 becomes 4. The view scrolls up by
        // one when the selection moves above lastInput.
        if (isJustPressed(16388)) {
            do {
                cursor = (cursor - 1 + colCount) % colCount;
                if (cursor < lastInput) {
                    lastInput--;
                }
                // wrapped to the last row: scroll so the end of the list is visible
                if (cursor == colCount - 1) {
                    // After wrapping to the last row, the view starts at colCount-visibleRows and
                    // drops one more for each blocked row in view. With colCount=6 and
                    // visibleRows=3, lastInput is 3, or 2 if row 4 is blocked.
                    lastInput = Math.max(colCount - visibleRows, 0);
                    for (int i = colCount - 1; i >= lastInput; i--) {
                        if (isMenuItemDisabled(menuId, i)) {
                            lastInput--;
                            if (lastInput < 0) {
                                lastInput = 0;
                            }
                        }
                    }
                }

            } while (isMenuItemDisabled(menuId, cursor));
            // A type 2 list with a single entry moves silently, without the sound.
            if (!(menuId == 2 && colCount == 1)) {
                playSound(32, 1);
                return;
            }
        } else if (isJustPressed(33024)) {
            // Moving past the last drawn row (currentRow) scrolls the view down by one before the
            // step.
            if ((cursor + 1) > lastRow) {
                lastInput++;
            }
            do {
                cursor = (cursor + 1) % colCount;

                // Wrapping to row 0 resets the view to the top. The inner loop then moves the top
                // of the view past blocked rows, so the first drawn row can be selected.
                if (cursor == 0) {
                    lastInput = 0;
                }
                while (isMenuItemDisabled(menuId, lastInput)) {
                    lastInput++;
                }

            } while (isMenuItemDisabled(menuId, cursor));
            if (!(menuId == 2 && colCount == 1)) {
                playSound(32, 1);
            }
        }
    }

    private static void drawCursor(int x, int y, int type) {
        // Always draws frame 0 of animation 1 of sprite 27 at the given point.
        sprites[27].draw(graphics, 1, 0, x, y, 0, 0, 0);
    }

    private static boolean isScriptFlagSet() {
        return saveData[4] == 1;
    }

    /**
     * Adds up smallFont's width for each character, with no spacing between them. An empty string
     * gives 0.
     */
    private static int measureText(String text) {
        int tempX = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            tempX += smallFont.charWidth(c);
        }

        return tempX;
    }

    /**
     * Only flags value 1 draws anything. The box corner is (arrowX, arrowY), and the far arrows
     * are mirrored against the screen edges at WIDTH-arrowX and HEIGHT-arrowY.
     */
    private static void drawArrows(int flags, boolean vertical, boolean horizontal, int centerX, int centerY, int width, int height) {
        int arrowX = centerX - (width / 2);
        int arrowY = centerY - (height / 2);
        switch (flags) {
            case 1: {
                if (horizontal) {
                    if (isTouchMode) {
                        // Frame 1 shows while the matching key mask is just pressed or held, and
                        // frame 0 otherwise. Each arrow has its own gate flag.
                        if (isJustPressed(4112) || isKeyPressed(4112)) {
                            arrowSprite.drawFrame(graphics, 1, arrowX, centerY, 0, 0, 0);
                        } else {
                            arrowSprite.drawFrame(graphics, 0, arrowX, centerY, 0, 0, 0);
                        }
                    }
                    if (showRightArrow) {
                        if (isJustPressed(8256) || isKeyPressed(8256)) {
                            arrowSprite.drawFrame(graphics, 1, Screen.WIDTH - arrowX, centerY, 1, 0, 0);
                        } else {
                            arrowSprite.drawFrame(graphics, 0, Screen.WIDTH - arrowX, centerY, 1, 0, 0);
                        }

                    }
                }

                if (vertical) {
                    if (exitRequested) {
                        if (isJustPressed(16388) || isKeyPressed(16388)) {
                            arrowSprite.drawFrame(graphics, 1, centerX, arrowY, 4, 0, 0);
                        } else {
                            arrowSprite.drawFrame(graphics, 0, centerX, arrowY, 4, 0, 0);
                        }
                    }
                    if (showDownArrow) {
                        if (isJustPressed(33024) || isKeyPressed(33024)) {
                            arrowSprite.drawFrame(graphics, 1, centerX, Screen.HEIGHT - arrowY, 7, 0, 0);
                        } else {
                            arrowSprite.drawFrame(graphics, 0, centerX, Screen.HEIGHT - arrowY, 7, 0, 0);
                        }
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Data layout: a count byte, then for each cinematic a little-endian id, a track count byte
     * and 2 skipped bytes. Counts are read as signed bytes.
     */
    private static void loadCinematics(byte[] data) {
        if (data == null) {
            return;
        }
        new StringBuffer().append("data.length = ").append(data.length);
        int indexer = 0;

        int cin_nums = data[indexer++];
        new StringBuffer().append("cin_nums: ").append(cin_nums);
        cinematicTracks = new byte[cin_nums][][];
        cinematicIds = new short[cin_nums];
        cellData = new int[cin_nums][];
        for (int c = 0; c < cin_nums; c++) {
            cinematicIds[c] = (short) ((data[indexer] & 0xff) + ((data[indexer + 1] & 0xff) << 8));

            new StringBuffer().append("c: ").append(c);
            new StringBuffer().append("s_cinematicsId[c]: ").append(cinematicIds[c]);

            indexer += 2;
            byte tracks_nums = (data[indexer++]);
            new StringBuffer().append("tracks_nums: ").append(tracks_nums);
            indexer += 2;

            cinematicTracks[c] = new byte[tracks_nums][];
            cellData[c] = new int[tracks_nums];
            for (int t = 0; t < tracks_nums; t++) {
                int track_data_offset = indexer;
                // Each track header has a type byte and one skipped byte. Types 2 and 3 add 2 more
                // bytes, then a two-byte key frame count follows.
                byte track_type = (data[indexer++]);
                new StringBuffer().append("\ttrack_type: ").append(track_type);
                indexer++;
                switch (track_type) {
                    case 2:
                        indexer += 2;
                        break;
                    case 3:
                        indexer += 2;
                        break;
                }
                short key_frames_nums = (short) ((data[indexer] & 0xff) + ((data[indexer + 1] & 0xff) << 8));
                new StringBuffer().append("\tkey_frames_nums: ").append(key_frames_nums);
                indexer += 2;
                // Records where the key frames begin, so the saved offset is the header length. A
                // type 2 track gives 1+1+2+2 = 6.
                int cell_addr_offset = indexer;

                // walk over the key frames only to find where the track ends
                for (int kf = 0; kf < key_frames_nums; kf++) {
                    // Each key frame has 2 bytes, a parameter count byte, then parameters made of
                    // a type byte and a payload whose size depends on the type.
                    indexer += 2;
                    byte param_number = (data[indexer++]);
                    new StringBuffer().append("\t\tkey_frames_nums: ").append(key_frames_nums);
                    for (int p = 0; p < param_number; p++) {

                        int param_type = (data[indexer++] & 0xff);
                        new StringBuffer().append("\t\t\tcmd_type: ").append(param_type);
                        if (param_type >= 100) {
                            new StringBuffer().append("READING CUSTOM PARAM").append(param_type).append(" ").append(getSoundId(param_type));
                            // Types of 100 or more take their payload size from
                            // getSoundId(param_type).
                            indexer += getSoundId(param_type);
                        } else {
                            switch (param_type) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    indexer += 2;
                                    indexer += 2;
                                    break;
                                case 13:
                                    indexer += 5;
                                    break;
                                case 22:
                                    indexer += 2;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    indexer += 4;
                                    break;
                                case 25:
                                    indexer += 2;
                                    break;
                                case 32:
                                case 42:
                                    indexer++;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Shift binds looser than the addition: 34, 35 and 36 skip 4,
                                    // 6 and 8 bytes, while 37, 38 and 39 below skip 2, 4 and 6.
                                    // Unknown types skip nothing.
                                    indexer += ((param_type - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    indexer += (param_type - 34) % 3 + 1 << 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                }

                int data_len = indexer - track_data_offset;
                // Copies the whole track and writes its header offset into the two extra bytes,
                // low byte first, so reset can read the offset back later.
                cinematicTracks[c][t] = new byte[data_len + 2];
                cellData[c][t] = cell_addr_offset - track_data_offset;
                System.arraycopy(
                        data, track_data_offset, cinematicTracks[c][t], 0, data_len);
                cinematicTracks[c][t][data_len] = (byte) cellData[c][t];
                cinematicTracks[c][t][data_len + 1] = (byte) (cellData[c][t] >> 8);
            }

        }

        // Gives each cinematic a state slot. reset then sets every slot to -1 and loads the
        // offsets again from the trailing bytes.
        collisionB = new short[cin_nums];
        reset();
    }

    /**
     * Both loops check for null, so reset can be called before any data is loaded.
     */
    public static void reset() {
        dirty = false;
        currentCinematic = -1;
        if (collisionB != null) {
            for (int i = 0; i < collisionB.length; i++) {
                collisionB[i] = -1;
            }
        }

        if (cinematicIds != null) {
            for (int c = 0; c < cinematicIds.length; c++) {
                byte[][] tracks = cinematicTracks[c];
                for (int t = 0; t < tracks.length; t++) {
                    byte[] track_data = tracks[t];
                    // Each offset is read back from the last two bytes of its track copy.
                    cellData[c][t] = (track_data[track_data.length - 2] & 0xff)
                            + ((track_data[track_data.length - 1] << 8) & 0xff);
                }
            }

        }
    }

    public static boolean containsActor(Actor actor) {
        for (int i = 0; i < activeCount; ++i) {
            // Compares references, not equals(), over the first activeCount entries only.
            if (actor == activeList[i]) {
                return true;
            }
        }
        return false;
    }

    public static void playOnce(int id) {
        startCinematic(id, false, false);
    }

    public static void playCinematic(int id, boolean isAuto) {
        startCinematic(id, isAuto, isAuto);
    }

    /**
     * id is an array index, not a value from cinematicIds; indexOfCinematic maps one to the other.
     * Negative ids and a disabled state are ignored. While a load is pending, the request is
     * stored and nothing starts.
     */
    public static void startCinematic(int id, boolean isAuto, boolean fadeImg) {
        int curr = id;

        if (curr < 0) {
            return;
        }

        if (disabled) {
            return;
        }

        if (hasPendingLoad()) {
            pendingStage = id;
            loopFlag = isAuto;
            pendingFade = fadeImg;
            return;
        }

        cinematicFlag = false;

        // Demo mode and the 30-tick exit timer apply if either flag is set.
        demoMode = isAuto || fadeImg;

        if (waitingForCinematic) {
            cinematicActive = true;
            resetInput();
        }

        if (isAuto || fadeImg) {
            exitTimer = 30;
        }

        collisionB[curr] = 0;
        if (currentCinematic >= 0 && curr != currentCinematic) {
            currentCinematic = -2;
        }

        Actor.animTick = 0;

        // Saves the cinematic's index followed by its track offsets. Offsets 6, 6 and 8 for
        // cinematic 2 give {2,6,6,8}, which finishTrack copies back.
        currIdTracks = new int[cellData[curr].length + 1];
        currIdTracks[0] = curr;
        for (int t = 0; t < cellData[curr].length; t++) {
            currIdTracks[t + 1] = cellData[curr][t];
        }

        delay = -1;
    }

    /**
     * Marks the cinematic as finished. When no entry is 0 or more, it clears cinematicActive and
     * exitTimer.
     */
    private static void finishTrack(int id) {
        boolean allEnd = true;
        Actor.cinematicLock = false;
        collisionB[id] = -2;
        for (int i = 0; i < collisionB.length; i++) {
            if (collisionB[i] >= 0) {
                allEnd = false;
            }
        }
        if (allEnd) {
            cinematicActive = false;
            exitTimer = 0;
        }
        // Offsets are put back only when this id is the one saved last. A cinematic started later
        // replaces the saved copy.
        if (id == currIdTracks[0]) {
            for (int t = 0; t < cellData[id].length; t++) {
                cellData[id][t] = currIdTracks[t + 1];
            }
        }

        clearActive();

        cinematicFlag = false;
    }

    /**
     * Ends every running cinematic. The extra clearActive also runs when nothing was running.
     */
    public static void finishAll() {
        for (int i = 0; i < cinematicIds.length; i++) {
            if (collisionB[i] >= 0) {
                finishTrack(i);
            }
        }
        clearActive();
    }

    /**
     * Linear search that returns the first matching index, or -1 if the id is absent.
     */
    public static int indexOfCinematic(int cinematic) {
        for (int i = 0; i < cinematicIds.length; i++) {
            if (cinematicIds[i] == cinematic) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Has a side effect: when nothing is running, or no data is loaded, it clears
     * waitingForCinematic before returning false.
     */
    public static boolean hasActiveTracks() {
        if (collisionB != null) {
            for (int i = 0; i < collisionB.length; i++) {
                if (collisionB[i] >= 0) {
                    return true;
                }
            }
        }
        waitingForCinematic = false;
        return false;
    }

    /*
     * Plays scripted cinematics one frame per call of updateScripts. Each cinematic is a set of byte
     * tracks, and each track drives the camera, an existing actor, or an actor spawned for that track.
     * The shared state is the per-cinematic timers in collisionB and the per-track read offsets in
     * cellData: a negative timer means the cinematic is idle, and an offset that reaches two bytes
     * before a track's end means that track is done. Each track holds keyframe records, each made of a
     * little-endian start time, a command count and the commands. Commands from 100 up, except 109 and
     * 110, fire once on their start frame. The lower commands set move, animation, flag or
     * interpolation targets, or trigger screen and sound effects. After the commands, the camera or
     * actor steps toward its pending target, and once every track is done the cinematic finishes and
     * may chain into the one chosen by currentCinematic.
     */


    /**
     * Camera position for type-1 tracks. Each frame it is stepped toward the move target and then
     * passed to updateCamera.
     */
    /**
     * Last per-frame camera step on the X axis. It is reset to zero at the start of every
     * updateScripts call, so it stays zero on frames without a camera move.
     */
    private static int velocityX;
    private static int velocityY;
    /**
     * Actor chosen by commands 127 and 13. Command 118 clears it when that same actor is removed.
     * While it is non-null, tracks of type 0 and 1 call player2.refresh on every frame, even after
     * their records are used up.
     */
    /**
     * Set together by commands 127 and 13. Only 127 writes delay, and each type-0 track decrements
     * delay once per frame.
     */
    /**
     * Passed unchanged to updateCamera whenever a camera track moves.
     */
    /**
     * Stored together with confirmed by two-argument command 5.
     */
    private static int waitTarget;
    /**
     * Set by two-argument commands 6 and 7, which differ only in the frameCounter value they
     * store.
     */
    /**
     * Toggled by command 116.
     */
    static boolean listEnabled;
    static Menu handler;
    /**
     * Acts here as the map width: X targets of commands 11, 12 and 110 are clamped to at most
     * coinsB minus Screen.viewWidth.
     */
    public static int coinsB;
    /**
     * Map height, used the same way for clamping Y targets.
     */
    /**
     * Indexed as [cinematic][track][byte]. Byte 0 of a track is its type, bytes 2 and 3 hold an
     * actor id for types 2 and 3, and the last two bytes hold the rewind offset.
     */
    /**
     * Its length bounds the outer loop over cinematics.
     */
    /**
     * Frame timer per cinematic. A negative value means the cinematic is not playing, and
     * updateScripts post-increments the timer once per frame.
     */
    /**
     * Current read offset into each track, indexed by cinematic and track. It only moves forward
     * once a record's start time has been reached.
     */
    /**
     * Set in demo mode by key code 131072. While true it suppresses command 102 sounds, command
     * 105 screen changes and chaining into the next cinematic. Nothing in this method clears it.
     */
    public static boolean busy;
    /**
     * Index of the cinematic to play when the current one finishes. Command 101 leaves -1 when
     * this holds -2, and chaining only happens when the value is zero or above.
     */
    private static int cutsceneId, jumpIdA, jumpIdB;
    /**
     * Chooses between jumpIdA (when true) and jumpIdB (when false) in commands 120 and 132.
     * Command 119 resets it to false.
     */
    private static int holdCount;

    /**
     * Advances every playing cinematic by one frame. For each cinematic it runs the keyframe
     * commands of every unfinished track, advances the read offsets of records whose time has
     * come, and steps camera, position and progress values toward their targets. A cinematic whose
     * tracks are all done is finished, and may be replaced by the next one.
     */
    private static void updateScripts() {
        // Cleared first so that a frame with no camera track moving reports a zero camera step.
        velocityX = 0;
        velocityY = 0;
        // Holds the actor looked up by commands 34 to 36. When that lookup succeeds, the trailing
        // arguments of the command are consumed but do nothing, and the field is cleared right
        // after.
        Actor actor = null;
        if (demoMode && isJustPressed(131072)) {
            fireReady = true;
        }
        for (int m = 0; m < cinematicIds.length; m++) {
            // Idle cinematics are skipped entirely, including the per-frame type 0 and 1 side
            // effects.
            if (collisionB[m] < 0) {
                continue;
            }
            // Stays true only if no processed track still has records left. A type-2 track whose
            // actor is missing is skipped by continue and so does not keep the cinematic alive.
            boolean finished = true;

            final byte[][] mm = cinematicTracks[m];

            // Takes the value before the increment, so a cinematic started with timer 0 runs its
            // time-0 records on the first call.
            short trackTimer = collisionB[m]++;
            new StringBuffer().append("current_frame_time: ").append(trackTimer);

            for (int q2 = 0; q2 < mm.length; q2++) {
                Actor sprite = null;
                final byte[] track = mm[q2];
                // Track type: 0 and 1 get per-frame effects, 1 drives the camera, 2 an actor found
                // by id, and 3 an actor spawned for this track.
                byte cmdStart = track[0];

                // Runs even for tracks that have finished reading. Type 0 decrements delay and
                // then falls through into the type-1 refresh of player2.
                switch (cmdStart) {
                    case 0:
                        delay--;
                        // falls through
                    case 1:
                        if (controller != null) {
                            player2.refresh();
                        }
                        break;
                    default:
                        break;
                }

                // The final two bytes of a track hold its rewind offset. Reading therefore stops
                // when the offset reaches track.length - 2.
                if (cellData[m][q2] < track.length - 2) {
                    // track type 1 drives the camera, 2 an existing actor, 3 a spawned actor
                    switch (cmdStart) {
                        case 1:
                            busy = true;
                            break;
                        case 2: {
                            // The id is little-endian in bytes 2 and 3, so bytes 0x34 then 0x12
                            // give 0x1234.
                            sprite = findActorById((track[2] & 0xff) + ((track[3] & 0xff) << 8));
                            if (sprite == null) {
                                // With no such actor the whole track is skipped this frame: no
                                // commands run and the offset does not move.
                                continue;
                            }
                            addActive(sprite);
                            break;
                        }
                        case 3: {
                            short actorId = (short) ((track[2] & 0xff) + ((track[3] & 0xff) << 8));
                            // Packs the actor id into the high 16 bits, the cinematic index into
                            // bits 8 to 15 and the track index into the low 8 bits. For example,
                            // actorId 5 in cinematic 1, track 2 gives 0x50102, so each track keeps
                            // its own spawned instance from frame to frame.
                            int key = (actorId << 16) + (m << 8) + q2;
                            sprite = findMarked(key);
                            if (sprite == null) {
                                // spawnAt leaves the new actor in Actor.spare. The next lines take
                                // it from there and null the slot.
                                player2.spawnAt(0, actorId, 0, 200);
                                sprite = Actor.spare;
                                Actor.spare = null;
                                // Renaming the actor to the packed key lets findActiveById find it
                                // again on the next frame instead of spawning a duplicate.
                                sprite.id = key;
                                sprite.flagBit = false;
                                addActive(sprite);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    ///////////// <<<<<<<<<<<<<<<<<<<<<<<< Command Engine >>>>>>>>>>>>>>>>>>>>>>>>>
                    int q = cellData[m][q2];
                    // A moveEndTime of -1 means no move target was set this frame, so the
                    // interpolation step below is skipped. lerpEndTime plays the same role for r.
                    int moveTargetX = 0;
                    int moveTargetY = 0;
                    short r = 0;
                    short moveEndTime = -1;
                    short lerpEndTime = -1;
                    // Every record starts with its start time as a little-endian 16-bit value,
                    // followed by a one-byte command count.
                    short startTime = (short) ((track[q] & 0xff) + ((track[q + 1] & 0xff) << 8)); // start time
                    q += 2;
                    byte numArgs = track[q++]; // number of commands in this frame

                    for (int i3 = 0; i3 < numArgs; i3++) {
                        int cmd = track[q++] & 0xff; // get command
                        if (cmd >= 100 && cmd != 109 && cmd != 110) {
                            // these commands run once, on their start frame; the length table skips their arguments
                            int pos = q;
                            // The command length read here is what advances q after the switch,
                            // whether or not the command ran. Changes to pos inside a case
                            // therefore never desynchronise parsing.
                            int cmdLength = getSoundId(cmd);
                            // Fires only when the timer equals the start time exactly. On any
                            // earlier or later frame the bytes are just skipped.
                            if (trackTimer == startTime) {
                                commands:
                                switch (cmd) {
                                    case 100: {
                                        short id2 = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short arg1 = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short arg2 = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        // Command 100: the actor given by the first id gets an
                                        // offset from the next two values.
                                        findActorById(id2).setOffset(arg1, arg2);
                                        break;
                                    }
                                    case 101: {
                                        // choose the cinematic to play next
                                        short trackIndex = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        // A value of -2 blocks the choice and turns into -1, so
                                        // nothing chains. Otherwise the index found for the given
                                        // id is stored.
                                        if (currentCinematic != -2) {
                                            currentCinematic = indexOfCinematic(trackIndex);
                                        } else {
                                            currentCinematic = -1;
                                        }
                                        break;
                                    }
                                    case 102: {
                                        short sound_id = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short termination_time = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        // Sound 7 plays only while agentIndex is 7. Other ids play
                                        // with their termination time only when above 8, so ids
                                        // from 0 to 8 otherwise do nothing.
                                        if (!fireReady) {
                                            if (sound_id == 7 && agentIndex == 7) {
                                                playSound(sound_id, 1);
                                            } else if (sound_id > 8) {
                                                playSoundId(sound_id, termination_time, 0);
                                            }
                                        }
                                        break;
                                    }
                                    case 104:
                                        // Command 104 starts the cinematic whose id is in the
                                        // argument bytes.
                                        startCinematic((short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8)), true,
                                                (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8)));
                                        break;
                                    case 105: {
                                        short screenIndex = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short transX = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short transY = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        if (!fireReady) {
                                            // Screen index 1 starts a transition. Any other index
                                            // tries to load a menu, and effect 19 plays only if
                                            // loadMenu reports success.
                                            switch (screenIndex) {
                                                case 1:
                                                    startTransition(transX, findSlotIndexOffset(), transY);
                                                    break;
                                                default:
                                                    if (loadMenu(screenIndex, findSlotIndexOffset(), transX, transY)) {
                                                        setState(19);
                                                    }
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                    // Command 111 reads four bytes little-endian and replaces all
                                    // flags. For example, bytes 01 02 00 00 give 0x201.
                                    case 111:
                                        // assign flags
                                        sprite.flags = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8)
                                                + ((track[pos + 2] & 0xff) << 16) + ((track[pos + 3] & 0xff) << 24);
                                        break;
                                    case 112:
                                        // Command 112 turns a non-zero 16-bit value into true.
                                        sprite.setFlag((short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8)) != 0);
                                        break;
                                    case 113: {
                                        // Command 113 stores a value: the first byte picks a
                                        // register, and 255 writes paramExtra instead.
                                        int par3 = track[pos] & 0xff;
                                        short value = (short) ((track[pos + 1] & 0xff) + ((track[pos + 2] & 0xff) << 8));
                                        if (par3 == 255) {
                                            sprite.paramExtra = value;
                                        } else {
                                            sprite.registers[par3] = value;
                                        }
                                        // Registers 2 and 3 are mirrored into the position by
                                        // shifting left 8 into fixed point. A value of 40 moves
                                        // the actor to 10240.
                                        if (par3 == 2) {
                                            sprite.moveTo(sprite.registers[2] << 8, sprite.posY);
                                        }
                                        if (par3 == 3) {
                                            sprite.moveTo(sprite.posX, sprite.registers[3] << 8);
                                        }
                                        // Register 6 also overwrites the whole flag word with the
                                        // value.
                                        if (par3 == 6) {
                                            sprite.flags = value;
                                        }
                                        break;
                                    }
                                    case 114: {
                                        short eventID = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short arg1 = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        sprite.callEvent(eventID, arg1,
                                                (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8)), sprite);
                                        break;
                                    }
                                    case 115: {
                                        // Command 115 stops movement: mode 0 clears both
                                        // velocities, mode 1 only X, mode 2 only Y, and any other
                                        // mode changes nothing.
                                        short par1 = (short) (track[pos] & 0xff);
                                        switch (par1) {
                                            case 0:
                                                sprite.velX = 0;
                                                break;
                                            case 1:
                                                sprite.velX = 0;
                                                break commands;
                                            case 2:
                                                break;
                                            default:
                                                break commands;
                                        }
                                        sprite.velY = 0;
                                        break;
                                    }
                                    case 116:
                                        // Command 116: any non-zero byte turns the list on.
                                        listEnabled = (track[pos] & 0xff) != 0;
                                        break;
                                    case 118:
                                        // Command 118 removes the actor. The controller is
                                        // released first if it is this actor, so controller never
                                        // keeps pointing at it.
                                        if (sprite == controller) {
                                            controller = null;
                                        }
                                        sprite.setActiveFlag(false);
                                        sprite.flags |= 0x200;
                                        removeActive(sprite);
                                        sprite.setAnim(1);
                                        break;
                                    case 119: {
                                        // Command 119 stores the cutscene id and resets the branch
                                        // state, so a later 120 or 132 takes the jumpIdB path.
                                        int cutsceneIndex = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        altBranch = false;
                                        cutsceneId = cutsceneIndex;
                                        holdCount = 0;
                                        break;
                                    }
                                    case 120:
                                        jumpIdA = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                        jumpIdB = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        // With altBranch false the jump goes to jumpIdB, otherwise
                                        // to jumpIdA. An id of 0 means no jump, and sprites are
                                        // cleared before the new cinematic plays.
                                        if (!altBranch) {
                                            if (jumpIdB != 0) {
                                                clearSprites();
                                                playOnce(indexOfCinematic(jumpIdB));
                                            }
                                        } else if (jumpIdA != 0) {
                                            clearSprites();
                                            playOnce(indexOfCinematic(jumpIdA));
                                        }
                                        break;
                                    case 121:
                                        // Command 121 gives the actor a behaviour number from two
                                        // bytes.
                                        sprite.setBehavior((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        break;
                                    case 122: {
                                        int par = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        // Command 122 sets bit 0x20000 for 1, clears it for 0, and
                                        // leaves it alone for other values.
                                        if (par == 1) {
                                            sprite.flags |= 0x20000;
                                        } else if (par == 0) {
                                            sprite.flags &= ~0x20000;
                                        }
                                        break;
                                    }
                                    case 123:
                                        // Command 123 sets the wait. If the resulting wait count
                                        // is zero or less, the actor is stopped at once.
                                        sprite.setWait((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        if (sprite.waitCount <= 0) {
                                            sprite.stop();
                                        }
                                        break;
                                    case 124:
                                        sprite.reset();
                                        break;
                                    case 125: {
                                        // select an actor
                                        int actorNum = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        // Command 125 makes player2 select the given actor number,
                                        // then drops a target rectangle of kind 140.
                                        player2.select(actorNum);
                                        if (player2.selectedTarget != null && player2.selectedTarget.kind == 140) {
                                            player2.selectedTarget = null;
                                        }
                                        break;
                                    }
                                    case 126: {
                                        int frameNum = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        // Command 126 sets the shared cell frame, then deactivates
                                        // and removes this track's actor.
                                        Actor.setCell(frameNum);
                                        sprite.setActiveFlag(false);
                                        removeActive(sprite);
                                        break;
                                    }
                                    case 127: {
                                        // camera
                                        int actorNumber = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                        // Command 127: an actor number of 0 keeps the current
                                        // controller. Scroll, pending and delay values are still
                                        // replaced.
                                        if (actorNumber > 0) {
                                            controller = findActorById(actorNumber);
                                        }
                                        scrollX = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        pendingX = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        delay = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        player2.refresh();
                                        break;
                                    }
                                    case 128:
                                        Actor.setAnimFrame(sprite, (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                                        // Command 128 sets the animation frame. For actors of kind
                                        // 0 it also sets Actor.stopFlag.
                                        if (sprite.kind == 0) {
                                            Actor.stopFlag = true;
                                        }
                                        break;
                                    case 129: {
                                        int arg5 = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        // Command 129 only affects actors of kind 0, sending them
                                        // event 7 with the argument.
                                        if (sprite.kind == 0) {
                                            sprite.callEvent(7, arg5, 0, null);
                                        }
                                        break;
                                    }
                                    case 130: {
                                        // add to an actor register
                                        int par4 = track[pos] & 0xff;
                                        short value2 = (short) ((track[pos + 1] & 0xff) + ((track[pos + 2] & 0xff) << 8));
                                        // Command 130 adds to a register instead of replacing it.
                                        // It mirrors registers 2 and 3 into the position like 113,
                                        // but has no 255 or register-6 case.
                                        sprite.registers[par4] += value2;
                                        if (par4 == 2) {
                                            sprite.moveTo(sprite.registers[2] << 8, sprite.posY);
                                        }
                                        if (par4 == 3) {
                                            sprite.moveTo(sprite.posX, sprite.registers[3] << 8);
                                        }
                                        break;
                                    }
                                    case 131: {
                                        // Command 131 reads nine bytes: a mode byte, tile X, tile
                                        // Y, a visibility byte equal to 1 for true, and two 16-bit
                                        // values. Mode 0 clears the tiles and ignores the rest.
                                        int par2 = track[pos] & 0xff;
                                        pos++;
                                        int tileX = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                        int tileY = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                        boolean visible = (track[pos] & 0xff) == 1;
                                        pos++;
                                        int high = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                        int lower = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        if (par2 != 0) {
                                            Actor.setTileLayer(tileX, tileY, visible, (short) high, (short) lower);
                                            break;
                                        }
                                        Actor.clearTiles();
                                        break;
                                    }
                                    case 132: {
                                        jumpIdA = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                        jumpIdB = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                        int actorId = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                                        // Command 132 works like 120, but before jumping it copies
                                        // the named actor's screen position into the carry fields.
                                        // Commands 109 and 110 in the next cinematic then add it
                                        // as an offset.
                                        Actor comment = findActorById(actorId);
                                        if (!altBranch) {
                                            if (jumpIdB != 0) {
                                                clearSprites();
                                                if (comment != null) {
                                                    Actor.carryFlag = true;
                                                    Actor.carryX = comment.screenX;
                                                    Actor.carryY = comment.screenY;
                                                }
                                                playOnce(indexOfCinematic(jumpIdB));
                                            }
                                            break;
                                        }
                                        if (jumpIdA != 0) {
                                            clearSprites();
                                            if (comment != null) {
                                                Actor.carryFlag = true;
                                                Actor.carryX = comment.screenX;
                                                Actor.carryY = comment.screenY;
                                            }
                                            playOnce(indexOfCinematic(jumpIdA));
                                        }
                                        break;
                                    }
                                    case 134:
                                        // Command 134: only a byte equal to 1 enables the flag.
                                        flagEnabled = (track[pos] & 0xff) == 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Always skips the full argument length, so the next command is read
                            // correctly even on frames where this one did not fire.
                            q += cmdLength;
                        } else {
                            // Commands below 100, plus 109 and 110, are parsed on every frame the
                            // record is read, so their targets are set again each frame until the
                            // start time passes.
                            switch (cmd) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41: {
                                    short nnn = (short) ((track[q] & 0xff) + ((track[q + 1] & 0xff) << 8));
                                    q += 2;
                                    short n = (short) ((track[q] & 0xff) + ((track[q + 1] & 0xff) << 8));
                                    if (cmd == 11) {
                                        // Command 11 adds 60 to the target Y before it is stored
                                        // or clamped.
                                        n += 60;
                                    }
                                    q += 2;
                                    // The target is taken only while the keyframe is current or
                                    // still ahead. moveEndTime then marks the frame by which the
                                    // move must land.
                                    if (trackTimer <= startTime) {
                                        moveTargetX = nnn;
                                        moveTargetY = n;
                                        // Command 12 makes the target relative to the current view
                                        // by subtracting Screen.viewX and viewY.
                                        if (cmd == 12) {
                                            moveTargetX -= Screen.viewX;
                                            moveTargetY -= Screen.viewY;
                                        }
                                        // Clamps to the scrollable area. With coinsB 480 and a
                                        // view width of 176, X stays within 0 to 304.
                                        if (cmd == 11 || cmd == 12) {
                                            if (moveTargetX < 0) {
                                                moveTargetX = 0;
                                            } else if (moveTargetX > coinsB - Screen.viewWidth) {
                                                moveTargetX = coinsB - Screen.viewWidth;
                                            }
                                            if (moveTargetY < 0) {
                                                moveTargetY = 0;
                                            } else if (moveTargetY > mapHeight - Screen.viewHeight) {
                                                moveTargetY = mapHeight - Screen.viewHeight;
                                            }
                                        }
                                        moveEndTime = startTime;
                                    }
                                    // A spawned actor whose first record is at time 0 is placed
                                    // directly on the first frame instead of moving there.
                                    if (cmdStart == 3 && trackTimer == 0 && startTime == 0) {
                                        sprite.screenX = nnn;
                                        sprite.screenY = n;
                                    }
                                    // continue skips the trailing-argument block that only
                                    // commands 34 to 39 use.
                                    continue;
                                }
                                case 13: {
                                    // Command 13 names another track of the same cinematic by
                                    // index and reads that track's actor id from its bytes 2 and
                                    // 3.
                                    short trackRef = (short) (track[q] & 0xff);
                                    q++;
                                    short actorId = (short) ((mm[trackRef][2] & 0xff) + ((mm[trackRef][3] & 0xff) << 8));
                                    if (actorId > 0) {
                                        controller = findActorById(actorId);
                                    }
                                    scrollX = (short) ((track[q] & 0xff) + ((track[q + 1] & 0xff) << 8));
                                    q += 2;
                                    pendingX = (short) ((track[q] & 0xff) + ((track[q + 1] & 0xff) << 8));
                                    q += 2;
                                    // Unlike 127, command 13 does not change delay.
                                    player2.refresh();
                                    continue;
                                }
                                case 22:
                                case 32:
                                case 42:
                                    // The animation frame is applied once the start time is
                                    // reached. Command 22 reads two bytes, while 32 and 42 read
                                    // one signed byte.
                                    if (startTime <= trackTimer) {
                                        int bbb = track[q];
                                        if (cmd == 22) {
                                            bbb = (short) ((track[q] & 0xff) + ((track[q + 1] & 0xff) << 8));
                                        }
                                        // Turns a negative byte back into 0 to 255. For example,
                                        // -56 becomes 200.
                                        if (bbb < 0) {
                                            bbb += 256;
                                        }
                                        Actor.setAnimFrame(sprite, bbb);
                                    }
                                    if (cmd == 22) {
                                        q += 2;
                                        continue;
                                    }
                                    q++;
                                    continue;
                                case 23:
                                case 43:
                                    // Commands 23 and 43 add flag bits from the four argument
                                    // bytes and recompute flagBit from bit 0. All four bytes are
                                    // consumed on every frame.
                                    if (startTime <= trackTimer) {
                                        int val = (track[q] & 0xff) + ((track[q + 1] & 0xff) << 8)
                                                + (track[q + 2] & 0xff) << 16 + ((track[q + 3] & 0xff) << 24);
                                        sprite.flags |= val >> 16;
                                        sprite.flagBit = (sprite.flags & 1) != 0;
                                    }
                                    q += 4;
                                    continue;
                                case 24:
                                case 44:
                                    // Commands 24 and 44 clear those bits instead, again
                                    // recomputing flagBit.
                                    if (startTime <= trackTimer) {
                                        int val = (track[q] & 0xff) + ((track[q + 1] & 0xff) << 8)
                                                + (track[q + 2] & 0xff) << 16 + ((track[q + 3] & 0xff) << 24);
                                        sprite.flags &= ~(val >> 16);
                                        sprite.flagBit = (sprite.flags & 1) != 0;
                                    }
                                    q += 4;
                                    continue;
                                case 25: {
                                    short var44 = (short) ((track[q] & 0xff) + ((track[q + 1] & 0xff) << 8));
                                    q += 2;
                                    // Command 25 sets the progress target r, interpolated below by
                                    // lerpEndTime, while the keyframe is current or ahead.
                                    if (trackTimer <= startTime) {
                                        r = var44;
                                        lerpEndTime = startTime;
                                    }
                                    continue;
                                }
                                case 34:
                                case 35:
                                case 36: {
                                    int id = (track[q] & 0xff) + ((track[q + 1] & 0xff) << 8);
                                    q += 2;
                                    // Commands 34 to 36 look up an actor by id and then break to
                                    // the shared argument parsing, where a found actor makes the
                                    // command do nothing.
                                    actor = findActorById(id);
                                    break;
                                }
                                case 37:
                                case 38:
                                case 39:
                                    // Commands 37 to 39 carry no id and go straight to argument
                                    // parsing.
                                    break;
                                case 109:
                                case 110: {
                                    // Commands 109 and 110 set a position target. It is offset by
                                    // the carry position when Actor.menuCol is not -1 or carryFlag
                                    // is set, and only 110 clamps it to the map.
                                    short var45 = (short) ((track[q] & 0xff) + ((track[q + 1] & 0xff) << 8));
                                    q += 2;
                                    short y = (short) ((track[q] & 0xff) + ((track[q + 1] & 0xff) << 8));
                                    q += 2;
                                    if (Actor.menuCol != -1 || Actor.carryFlag) {
                                        var45 += Actor.carryX;
                                        y += Actor.carryY;
                                    }
                                    if (trackTimer <= startTime) {
                                        moveTargetX = var45;
                                        moveTargetY = y;
                                        if (cmd == 110) {
                                            if (moveTargetX < 0) {
                                                moveTargetX = 0;
                                            } else if (moveTargetX > coinsB - Screen.viewWidth) {
                                                moveTargetX = coinsB - Screen.viewWidth;
                                            }
                                            if (moveTargetY < 0) {
                                                moveTargetY = 0;
                                            } else if (moveTargetY > mapHeight - Screen.viewHeight) {
                                                moveTargetY = mapHeight - Screen.viewHeight;
                                            }
                                        }
                                        moveEndTime = startTime;
                                    }
                                    continue;
                                }
                                default:
                                    // Other commands below 100 read no argument bytes here.
                                    continue;
                            }

                            // commands 34 to 39 carry one to three arguments
                            int argCount = (cmd - 34) % 3 + 1;
                            int argColor = -1;
                            int arg2 = -1;
                            int arg1 = -1;
                            // argCount is never below 1, so arg1 is always read. For example,
                            // command 38 gives (38 - 34) % 3 + 1 = 2 arguments, and 39 gives 3.
                            if (argCount > 0) {
                                arg1 = (track[q] & 0xff) + ((track[q + 1] & 0xff) << 8);
                                q += 2;
                            }
                            if (argCount >= 2) {
                                arg2 = (track[q] & 0xff) + ((track[q + 1] & 0xff) << 8);
                                q += 2;
                            }
                            if (argCount >= 3) {
                                argColor = (track[q] & 0xff) + ((track[q + 1] & 0xff) << 8);
                                q += 2;
                            }
                            // When a 34 to 36 lookup found an actor, its arguments are consumed
                            // without effect and the holder is cleared for the next command.
                            if (actor != null) {
                                actor = null;
                            } else if (startTime == trackTimer) {
                                // Runs only on the exact start frame. One-argument forms react to
                                // 10, which stops player2, and 11, which plays sound 23 and resets
                                // state.
                                if (argCount == 1) {
                                    switch (arg1) {
                                        case 10:
                                            player2.stop();
                                            break;
                                        case 11:
                                            playSound(23, 1);
                                            resetState();
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (argCount == 2) {
                                    switch (arg1) {
                                        case 0:
                                            // A non-zero arg2 starts a fade from the lookup entry
                                            // it names. Zero sets fadeTimer to half the full
                                            // screen width, for example 120 on a 240-pixel screen.
                                            if (arg2 != 0) {
                                                startFadeIn(scriptColorToRgb(arg2), argColor);
                                                break;
                                            }
                                            fadeTimer = Screen.fullWidth >> 1;
                                            break;
                                        case 1:
                                            if (arg2 != 0) {
                                                startFade(scriptColorToRgb(arg2), argColor);
                                                break;
                                            }
                                            fadeTimer = 30;
                                            break;
                                        case 2:
                                            if (arg2 != 0) {
                                                stopFade2();
                                                break;
                                            }
                                            fadeTimer = 0;
                                            break;
                                        case 3:
                                            setState(15);
                                            break;
                                        case 4:
                                            haltFlag = true;
                                            break;
                                        case 5:
                                            confirmed = true;
                                            // Command 5 marks the wait as confirmed and stores
                                            // arg2 as its target.
                                            waitTarget = arg2;
                                            break;
                                        case 6:
                                            audioOn = false;
                                            // Commands 6 and 7 turn audio off and start a
                                            // countdown of arg2. Command 6 starts frameCounter at
                                            // 0 and command 7 at 1.
                                            frameCounter = 0;
                                            countdown = arg2;
                                            break;
                                        case 7:
                                            audioOn = false;
                                            frameCounter = 1;
                                            countdown = arg2;
                                            break;
                                        case 8:
                                            setState(15);
                                            break;
                                        case 9:
                                            setSoundLevel(arg2);
                                            break;
                                        case 10:
                                            player2.stop();
                                            break;
                                        case 11:
                                            playSound(23, 1);
                                            resetState();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    // The offset advances only once the start time is reached or passed; both
                    // branches do the same. Before then q is discarded and the same record is read
                    // again next frame. For a record at time 10, frames 0 to 9 re-read it and keep
                    // interpolating, and frame 10 moves on.
                    if (startTime == trackTimer) {
                        cellData[m][q2] = q;
                    } else if (startTime < trackTimer) {
                        cellData[m][q2] = q;
                    }
                    // An unfinished track keeps the cinematic alive. When a spawned-actor track
                    // has run out of records, its actor gets animation 8.
                    if (cellData[m][q2] < track.length - 2) {
                        finished = false;
                    } else if (cmdStart == 3) {
                        sprite.setAnim(8);
                    }

                    // Each step moves the remaining distance divided by the frames left, this one
                    // included. With the camera at 0, a target of 100, moveEndTime 4 and timer 0,
                    // the step is 100 / 5 = 20, then 80 / 4 = 20, and the divisor is 1 on frame 4,
                    // so the camera lands exactly on 100.
                    if (moveEndTime >= 0) {
                        if (cmdStart == 1) {
                            velocityX = (moveTargetX - cameraX) / (moveEndTime - trackTimer + 1);
                            cameraX += velocityX;
                            velocityY = (moveTargetY - cameraY) / (moveEndTime - trackTimer + 1);
                            cameraY += velocityY;
                            queueTarget(cameraX, cameraY, 0, lastEventId, dialogX);
                        } else if (sprite != null) {
                            int newX;
                            int newY;
                            // A moving actor has its step multiplied by Actor.speedFactor.
                            if (sprite.isMoving()) {
                                newX = sprite.screenX + (moveTargetX - sprite.screenX) / (moveEndTime - trackTimer + 1) * Actor.speedFactor;
                                newY = sprite.screenY + (moveTargetY - sprite.screenY) / (moveEndTime - trackTimer + 1) * Actor.speedFactor;
                            } else {
                                newX = sprite.screenX + (moveTargetX - sprite.screenX) / (moveEndTime - trackTimer + 1);
                                newY = sprite.screenY + (moveTargetY - sprite.screenY) / (moveEndTime - trackTimer + 1);
                            }
                            // Positions are stored in fixed point shifted left 8, and refreshPos
                            // is called after every move.
                            sprite.moveTo(newX << 8, newY << 8);
                            sprite.refreshPos();
                        }
                    }
                    if (lerpEndTime >= 0 && sprite != null) {
                        // Progress follows the same frames-left division toward r. The result is
                        // copied into the frame, target, last and return values so they all match.
                        sprite.progress += (r - sprite.progress) / (lerpEndTime - trackTimer + 1);
                        sprite.lastValue = sprite.targetValue = sprite.animator.frameX = sprite.animator.frameY = sprite.returnState = sprite.progress;
                        sprite.refreshPos();
                    }
                }
            }
            // Once all tracks are done the cinematic is finished. If a next cinematic was chosen
            // and fireReady is not set, it is played and this cinematic's track offsets are
            // rewound.
            if (finished) {
                finishTrack(m);
                if (currentCinematic >= 0 && !fireReady) {
                    playOnce(currentCinematic);
                    byte[][] cinematic = cinematicTracks[m];
                    // rewind every track to the offset stored in its last two bytes
                    for (int i2 = 0; i2 < cinematic.length; i2++) {
                        byte[] cinematic2 = cinematic[i2];
                        cellData[m][i2] = (cinematic2[cinematic2.length - 2] & 0xff) + ((cinematic2[cinematic2.length - 1] & 0xff) << 8);
                    }
                }
            }
        }
    }

    /*
     * Holds the game canvas's shared static state and helpers for key input, sound, saved data,
     * scrolling credits, paged dialogue and two-choice panels, plus fill, gradient and fade drawing.
     * keyPressed and keyReleased turn device key codes into bit masks in static fields. The isKey…
     * queries read those fields, so any screen can test input by mask during its frame. playSound
     * plays sounds that loadSounds read from a resource pack, gated by flags, agent state and a
     * priority table, and syncSaveData moves a fixed 512-byte block to and from a record store.
     * loadMenu must fill the item labels before paintScreen pages them; paintScreen then reads input
     * and switches state through setState when the text runs out.
     */
    
    /**
     * The instance methods here are only the key callbacks. All other state and behaviour is static,
     * so every screen shares one set of input masks, audio settings, dialogue buffers and fade values.
     */

    private static byte[] tempBytes;
    public static int frameTimer;
    public static int[] stateValues;
    public static int levelTime;
    public static int levelScore;
    public static int levelBonus;
    public static int levelKills;
    public static int[] levelStats;
    private static int[] slotOffsets;
    /**
     * Stage waiting to be started by flushPending; -1 means none is waiting.
     */
    /**
     * Block exchanged with record 1 of the store. It must be at least 512 bytes long, because
     * syncSaveData always copies that many.
     */
    /**
     * Set when a load finds the store empty, and cleared after an existing record is overwritten.
     */
    private static int releaseTimer;
    /**
     * Every release gathered in nextActions. A later press outside play resets it to 0.
     */
    /**
     * Bits of pressed keys, gathered over keyPressed calls and copied into pressedKeys and
     * downKeys.
     */
    /**
     * Keys held now: a bit is set on press and cleared when that key is released.
     */
    /**
     * Keys pressed. Unlike downKeys, keyReleased does not clear these bits.
     */
    private static int prevKeys;
    /**
     * Release bits gathered by keyReleased. It keeps growing until resetInput clears it or a press
     * during play masks it.
     */
    /**
     * Top of the credits text in pixels. drawMainScreen lowers it each frame and wraps it back
     * below the screen.
     */
    /**
     * Id last handed to Metrics.play. It is compared through argTable to decide whether a new
     * sound may cut in.
     */
    private static int savedLevel2;
    /**
     * Priority per sound id. A sound with a smaller value interrupts one that is playing; an equal
     * or larger value waits.
     */
    private static int screenMode;
    private static int itemIndex;
    private static int itemCount;
    /**
     * First digit of the item's leading digit pair, or 0 when the label has none.
     */
    /**
     * Second digit of that pair. In choice mode it picks the text indent: 0 gives x 55, any other
     * value gives x 5.
     */
    /**
     * First visible line of the text page for each slot, moved forward four lines at a time.
     */
    /**
     * Count of characters revealed so far on the current page of each slot. It grows one per
     * frame, which gives the typing effect.
     */
    /**
     * Highlighted choice slot; -1 until the player moves the cursor.
     */
    private static int transitionMode;
    private static boolean fadeActive;
    private static int fadeDelta;
    private static int fadeTarget;
    private static boolean fadeInward;
    private static int fadeRgb;
    private static int fadeStep;

    /**
     * Runs updateScripts repeatedly while tracks stay active. Setting fireReady first lets
     * something reached from updateScripts clear it and end the loop early. It is cleared on exit,
     * so loadMenu, which refuses to work while fireReady is set, accepts text again.
     */
    private static void runSequence()
    {
        fireReady = true;
        while (hasActiveTracks())
        {
            if (!fireReady)
            {
                break;
            }
            updateScripts();
        }
        fireReady = false;
    }

    static void flushPending()
    {
        // -1 marks "nothing queued", and the reset afterwards stops one stage from being started
        // twice.
        if (pendingStage != -1)
        {
            startCinematic(pendingStage, loopFlag, pendingFade);
            pendingStage = -1;
        }
    }

    static void setSoundLevel(int level)
    {
        // Zero and negative levels are raised to 1. The flag passed on is true only for levels
        // above 1, so a level of 1 gives false.
        if (level <= 0)
        {
            level = 1;
        }
        Actor.applySoundLevel(level > 1, level);
    }

    // Sound ids in the table start at 100
    private static int getSoundId(int stage)
    {
        return soundTable[stage - 100];
    }

    /**
     * Load or save of the 512-byte block in the store "/WOTT", which is created if absent. Loading
     * from an empty store adds nothing and sets completed. Saving to an empty store adds the block
     * as the first record, so later calls can use record id 1. Any exception is swallowed, so the
     * caller gets no failure signal.
     */
    public static void syncSaveData(boolean isSave)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("/WOTT", true);
            if (rs.getNumRecords() <= 0)
            {
                if (!isSave)
                {
                    rs.closeRecordStore();
                    completed = true;
                    return;
                }
                // Saving into an empty store leaves completed unchanged, unlike overwriting an
                // existing record.
                rs.addRecord(saveData, 0, 512);
            }
            else if (isSave)
            {
                rs.setRecord(1, saveData, 0, 512);
                completed = false;
            }
            else
            {
                rs.getRecord(1, saveData, 0);
            }
            rs.closeRecordStore();
        }
        catch (Exception re)
        {
        }

    }

    private static void writeSaveFlag(int id)
    {
        // readValue works on saveData from offset 0 with length 1, and the whole block is then
        // written back through syncSaveData in save mode. The id argument plays no part.
        writeByte(saveData, 0, 1);
        syncSaveData(true);
    }

    /**
     * Maps a key code to one bit. Numeric keys 48–57 (the MIDP KEY_NUM0–KEY_NUM9 codes) give bits
     * 1 to 512, and each also maps from one letter in both cases. For example 48, 77 and 109 all
     * give 1. Pound (35) and star (42) give 1024 and 2048, the negative codes -1 to -7 give bits
     * 4096 to 262144, and any other code gives 0.
     */
    private static int keyCodeToBits(int keyCode)
    {
        switch (keyCode)
        {
            case 48:
            case 77:
            case 109:
                return 1;
            case 49:
            case 82:
            case 114:
                return 2;
            case 50:
            case 84:
            case 116:
                return 4;
            case 51:
            case 89:
            case 121:
                return 8;
            case 52:
            case 70:
            case 102:
                return 16;
            case 53:
            case 71:
            case 103:
                return 32;
            case 54:
            case 72:
            case 104:
                return 64;
            case 55:
            case 86:
            case 118:
                return 128;
            case 56:
            case 66:
            case 98:
                return 256;
            case 57:
            case 78:
            case 110:
                return 512;
            case 35:
            case 74:
            case 106:
                return 1024;
            case 42:
            case 85:
            case 117:
                return 2048;
            case -1:
                return 16384;
            case -2:
                return 32768;
            case -3:
                return 4096;
            case -4:
                return 8192;
            case -5:
                return 65536;
            case -6:
                return 262144;
            case -7:
                return 131072;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // Bits accumulate until something clears them, so two keys pressed in turn are both
        // present in frameActions.
        frameActions |= keyCodeToBits(keyCode);
        // During play with energy left, every mask is cut down to bit 0x40000, which comes from
        // key code -6. Any other key pressed then leaves no trace at all.
        if (gameMode == 8 && energy > 0)
        {
            // While playing, only the soft key bit is kept
            downKeys &= 0x40000;
            pressedKeys &= 0x40000;
            justPressed &= 0x40000;
            prevKeys &= 0x40000;
            frameActions &= 0x40000;
            nextActions &= 0x40000;
            lastKeys &= 0x40000;
        }
        else
        {
            // Outside play the press is marked in both the pressed and held masks, and the release
            // mask is cleared, so a new press hides an earlier release.
            pressedKeys |= frameActions;
            downKeys |= keyCodeToBits(keyCode);
            releasedKeys = 0;
        }
    }

    protected final void keyReleased(int keyCode)
    {
        // Only the released keys leave downKeys. releaseTimer gives the release mask a two-unit
        // life for code that counts it down.
        nextActions |= keyCodeToBits(keyCode);
        downKeys &= ~keyCodeToBits(keyCode);
        releasedKeys = nextActions;
        releaseTimer = 2;
    }

    public static boolean isKeyDown(int mask)
    {
        if ((downKeys & mask) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * True when a confirm bit in 0x10020 is pressed, meaning key -5 (65536) or digit 5 (32), and
     * holdFrames is above 5. For example, holding key 5 for six frames passes.
     */
    public static boolean isHoldingAction(int mask, int threshold)
    {
        return (pressedKeys & 0x10020) != 0 && holdFrames > 5;
    }

    public static boolean isKeyPressed(int mask)
    {
        if ((pressedKeys & mask) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Tests the confirm bits 0x10020 in the release mask, so it reports a release of key -5 or
     * digit 5.
     */
    public static boolean isConfirmReleased(int mask)
    {
        if ((releasedKeys & 0x10020) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isJustPressed(int mask)
    {
        if (( justPressed & mask) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Same confirm bits 0x10020, tested against prevKeys.
     */
    public static boolean isConfirmHeld(int mask)
    {
        if ((prevKeys & 0x10020) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean hasAnyJustPressed()
    {
        if (justPressed != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Clears every mask, including the accumulators frameActions and nextActions, so no earlier
     * press or release carries over. Actor's own key state is cleared too.
     */
    public static void resetInput()
    {
        releasedKeys = 0;
        downKeys = 0;
        pressedKeys = 0;
        justPressed = 0;
        prevKeys = 0;
        frameActions = 0;
        nextActions = 0;
        lastKeys = 0;
        Actor.clearKeys();
    }

    /**
     * One frame of the scrolling credits. The music is restarted if the player is not started, the
     * screen is cleared to black, the title is drawn, then the body text is drawn in a clipped
     * middle band that moves up two pixels a frame. Input is handled last; it can leave the screen
     * through setState or popMenuState.
     */
    private static void updateLevelLoading()
    {
        if (!isMusicPlaying())
        {
            playMusic(0, 0);
        }
        BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
        graphics.setColor(0);
        BaseCanvas.fillRect(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
        if (background == null)
        {
            loadBackground();
        }
        smallFont.setPalette(1);
        smallFont.drawString(graphics, getString(0, 7), Screen.WIDTH / 2, 20, 3);
        BaseCanvas.setClip(graphics, 0, 50, Screen.WIDTH, Screen.HEIGHT - 100);
        String s = getString(1, 1024);
        // The five-character marker "X.X.X" is replaced by a space and the MIDlet-Version
        // property. Only the first marker is replaced.
        String appVersion = GloftTITA.instance.getAppProperty("MIDlet-Version");
        int nextFree = s.indexOf("X.X.X");
        if (nextFree != -1)
        {
            s = new StringBuffer().append(s.substring(0, nextFree)).append(" ").append(appVersion).append(s.substring(nextFree + 5)).toString();
        }
        bodyFont.setPalette(1);
        short[] creditsComp = bodyFont.wrapText(s, Screen.WIDTH - 10, Screen.HEIGHT);
        int oldTextSize = bodyFont.getLineHeight();
        // Line height is raised by half while drawing, for example 10 to 15, and restored right
        // after, so other text using bodyFont keeps its spacing.
        bodyFont.setLineHeight(oldTextSize * 3 / 2);
        // Height of the whole block: creditsComp[0] + 1 lines of height plus spacing. For example
        // 20 wrapped lines at 15 + 2 give 21 × 17 = 357 pixels.
        int creditsH = (bodyFont.getLineHeight() + bodyFont.getLineSpacing()) * (creditsComp[0] + 1);
        bodyFont.drawWrapped(BaseCanvas.canvasGraphics, s, creditsComp, Screen.WIDTH >> 1, creditsY, 0, -1, 17);
        bodyFont.setLineHeight(oldTextSize);
        // Wraps once the text plus an 80-pixel margin is fully above the top. With the 357-pixel
        // block above, that happens once creditsY is below -437; the text then restarts 40 pixels
        // above the bottom edge.
        if (creditsY + 2*40 + creditsH < 0)
        {
            creditsY = Screen.HEIGHT - 40;
        }
        creditsY -= 2;
        BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
        drawArrows(1, true, false, Screen.WIDTH / 2, Screen.HEIGHT / 2, Screen.WIDTH, Screen.HEIGHT - 50);
        int hudStyle1 = 0;
        // Game mode 6 uses HUD style 4 in the first slot, and mode 22 hides the second slot with
        // -1.
        if (gameMode == 6)
        {
            hudStyle1 = 4;
        }
        int hudStyle2 = 2;
        if (gameMode == 22)
        {
            hudStyle2 = -1;
        }
        drawHud(hudStyle1, hudStyle2);
        // Mask 262144 is key code -6. In mode 18 it leaves for state 9.
        if (isJustPressed(262144) && gameMode == 18)
        {
            exitRequested = true;
            setState(9);
            return;
        }
        // Mask 327712 is key -6, key -5 or digit 5. In mode 22 it goes to state 25 when a profile
        // exists, or to state 40 otherwise.
        if (isJustPressed(327712) && gameMode == 22)
        {
            playSound(19, 1);
            exitRequested = true;
            if (Profile.exists())
            {
                setState(25);
            }
            else
            {
                setState(40);
            }
            return;
        }
        // A held confirm (key -5 or digit 5) freezes further handling for this frame. The normal
        // two-pixel scroll still happens.
        if (isKeyPressed(65568))
        {
            return;
        }
        // Key -1 or digit 2 adds one pixel back, giving a net scroll of 1 pixel per frame instead
        // of 2.
        if (isKeyPressed(16388))
        {
            creditsY++;
            return;
        }
        // Key -2 or digit 8 takes five more pixels, giving a net scroll of 7 pixels per frame.
        if (isKeyPressed(33024))
        {
            creditsY -= 5;
            return;
        }
        // Key -7 returns to the previous menu, except in mode 22, where it is ignored.
        if ((!isJustPressed(131072) || gameMode == 22))
        {
            return;
        }
        popMenuState();
        playSound(25, 1);
    }

    private static void playMusic(int pageIndex, int loop)
    {
        // lastFocus keeps the last page sound, so the dialogue menu key can store it in resumeSoundId
        // before opening state 14.
        playSound(pageIndex, loop);
        lastFocus = pageIndex;
    }

    public static void stopSound()
    {
        stopMusic();
    }

    public static void playSoundId(int soundId, int loop, int unused)
    {
        playSound(soundId, loop);
    }

    private static boolean isMusicPlaying()
    {
        try
        {
            // 400 is Player.STARTED
            if (musicPlayer != null && musicPlayer.getState() == 400)
            {
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gates a sound on several flags. Ids up to 8 play only when leftPressed is set; higher ids
     * play only when musicEnabled is set. Ids 6 and 8 first stop the current sound and always
     * interrupt. Any other id interrupts a started player only when its argTable value is lower
     * than that of lastSoundId. Errors are printed and otherwise ignored.
     */
    private static void playSound(int songId, int loop)
    {
        if (songId < 0)
        {
            return;
        }
        if ((songId > 8 || soundEnabled) && (songId <= 8 || musicEnabled))
        {
            if (songId == 8 || songId == 6)
            {
                stopMusic();
            }
            // Skips high ids during play (mode 8) when leftPressed is set, alternateMusic is off
            // and the current agent's state is 4. All other combinations continue.
            if (alternateMusic || !soundEnabled || songId <= 8 || levelTypes[agentIndex] != 4 || gameMode != 8)
            {
                if (!isMusicPlaying() || soundPriorities[songId] < soundPriorities[lastSoundId] || songId == 8 || songId == 6)
                {
                    try
                    {
                        // With alternateMusic on and the agent in state 4, id 2 is replaced by 33.
                        // lastSoundId then records 33, so later priority checks use that entry.
                        if (songId == 2 && levelTypes[agentIndex] == 4 && alternateMusic)
                        {
                            songId = 33;
                        }
                        Metrics.play(songId);
                        // Reference comparison works here because loadSounds stores this same
                        // string literal. After a MIDI sound starts, the thread pauses for 100 ms.
                        if (soundMimeTypes[songId] == "audio/midi")
                        {
                            Thread.sleep(100);
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println(new StringBuffer().append("Error when paly sound: ").append(songId).toString());
                    }
                    lastSoundId = songId;
                }
            }
        }
    }

    /**
     * Does nothing while player is null. Errors from stopping are ignored.
     */
    private static void stopMusic()
    {
        if (musicPlayer != null)
        {
            try
            {
                Metrics.stop();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Reads 34 entries from pack "/20", and keeps each non-empty one as an in-memory stream whose
     * MIME type is chosen from its first byte. A first byte not listed leaves that entry's type
     * unchanged. An exception on any entry ends the loop and leaves the later slots as they were;
     * the pack is closed either way.
     */
    private static void loadSounds()
    {
        BaseCanvas.openPack("/20");
        try
        {
            int i = 0;
            while (i < 34)
            {
                byte[] data;
                if ((data = BaseCanvas.readResource(i)).length > 0)
                {
                    if (data[0] == 77)
                    {
                        soundMimeTypes[i] = "audio/midi";
                    }
                    else if (data[0] == -1)
                    {
                        soundMimeTypes[i] = "audio/mpeg";
                    }
                    else if (data[0] == 82)
                    {
                        soundMimeTypes[i] = "audio/x-wav";
                    }
                    else if (data[0] == 35)
                    {
                        soundMimeTypes[i] = "audio/amr";
                    }
                }
                if (data != null && data.length > 0)
                {
                    try
                    {
                        soundStreams[i] = (new ByteArrayInputStream(data));
                    }
                    catch (Exception e)
                    {
                    }
                }
                i++;
            }
        }
        catch (Exception e)
        {
        }
        BaseCanvas.closePack();
    }

    /**
     * Prepares one dialogue item for paintScreen and returns true once it is ready. It returns
     * false, with no change to the item, when arg3 is -1, while runSequence has fireReady set, or
     * when the string lookup gives null. counters[0] is reset in every case, because that happens
     * before the checks.
     */
    public static boolean loadMenu(int arg1, int arg2, int arg3, int arg4)
    {
        counters[0] = 0;
        counters[1] = 0;
        if (arg3 == -1 || fireReady)
        {
            return false;
        }
        screenMode = arg1;
        itemCount = 1;
        // Mode 2 shows two choices, the label and the one after it.
        if (arg1 == 2) itemCount = 2;
        if (Actor.inRange(arg4, 0, 6))
        {
            // Header strings for arg4 values 0 through 6 come from string group 0, starting at
            // index 181. Any other value leaves the header empty.
            headerText = getString(0, arg4 + 181);
        }
        else
        {
            headerText = null;
        }
        int i = 0;
        while (i < itemCount)
        {
            String language = getString(arg2, arg3 + i);
            if (language == null)
            {
                return false;
            }
            int n4 = 0;
            itemPrefixB[i] = n4;
            itemPrefixA[i] = n4;
            // A leading digit pair holds the two item prefixes
            if (language.charAt(0) >= 48 && language.charAt(0) <= 57)
            {
                // For example, the label "12Go" gives itemPrefixA 1, itemPrefixB 2 and the text
                // "Go". A label without leading digits keeps both prefixes at 0 and is only
                // trimmed.
                itemPrefixA[i] = language.charAt(0) - 48;
                itemPrefixB[i] = language.charAt(1) - 48;
                n4 = 2;
            }
            itemLabels[i] = language.substring(n4, language.length()).trim();
            i++;
        }
        itemIndex = 0;
        int n5 = 0;
        while (n5 < 2)
        {
            dialogRevealPos[n5] = 0;
            ++n5;
        }
        camVelX = 0;
        camVelY = 0;
        selectedSlot = -1;
        return true;
    }

    /**
     * Draws a translucent dark band from row x that is |yPos| tall; a negative yPos moves the band
     * up by that amount. Two one-pixel lines in two colours run above its top and bottom edges.
     * For example drawPanel(33, 70) shades rows 33 to 102, with lines on rows 31 to 32 and 101 to
     * 102.
     */
    private static void drawPanel(int x, int yPos)
    {
        drawFade(graphics, 0, x + (yPos < 0 ? yPos : 0), Screen.WIDTH, Math.abs(yPos), 0xAF000000);
        graphics.setColor(3306690);
        BaseCanvas.fillRect(graphics, 0, x - 2, Screen.WIDTH, 1);
        BaseCanvas.fillRect(graphics, 0, x + yPos - 2, Screen.WIDTH, 1);
        graphics.setColor(5100522);
        BaseCanvas.fillRect(graphics, 0, x - 1, Screen.WIDTH, 1);
        BaseCanvas.fillRect(graphics, 0, x + yPos - 1, Screen.WIDTH, 1);
    }

    /**
     * Draws one frame of the current dialogue screen and handles its keys. Modes 0, 3 and 4 page
     * one item's text, mode 2 shows two choices, and all other modes draw nothing. When itemIndex
     * reaches itemCount, the screen moves to the next game state.
     */
    private static void paintScreen(Graphics g)
    {
        switch (screenMode)
        {
            case 0:
            case 3:
            case 4:
            {
                drawPanel(33, 70);
                bodyFont.setPalette(1);
                if (headerText != null)
                {
                    smallFont.setPalette(1);
                    smallFont.drawString(g, headerText, 0, 28, 32);
                }
                bodyFont.setLineCount(4);
                final String text = itemLabels[itemIndex];
                // Element 0 of the result is the line count, and element (k << 1) + 1 is the end
                // offset of line k. The shift binds after the additions, so with counters[0] = 4
                // the page runs from lineBreaks[7] to lineBreaks[15].
                short[] lineBreaks = bodyFont.wrapText(text, Screen.TEXT_WIDTH, -1);
                short lineTotal = lineBreaks[0];
                int lineEnd;
                if (lineTotal > counters[0] + 4)
                {
                    lineEnd = lineBreaks[(counters[0] + 4 - 1 << 1) + 1];
                }
                else
                {
                    lineEnd = lineBreaks[(lineTotal - 1 << 1) + 1];
                }
                if (counters[0] >= 4)
                {
                    lineEnd -= lineBreaks[(counters[0] - 1 << 1) + 1];
                }
                if (dialogRevealPos[0] < lineEnd)
                {
                    dialogRevealPos[0]++;
                }
                bodyFont.drawTextPage(g, text, lineBreaks, 4, 40, counters[0], 4, 20, dialogRevealPos[0]);
                sprites[7].drawAt(g, 5, true, Screen.WIDTH - 20, 175, 0);
                bodyFont.resetLayout();
                bodyFont.resetStyle();
                drawHud(1, -1);
                // Confirm has two stages. While the page is still typing, it reveals the rest of
                // the page at once. Once the page is complete, it moves on by four lines, or to
                // the next item on the last page.
                if (isJustPressed(65568))
                {
                    if (counters[0] < lineTotal - 4)
                    {
                        if (dialogRevealPos[0] >= lineEnd)
                        {
                            counters[0] += 4;
                            dialogRevealPos[0] = 0;
                        }
                        else
                        {
                            dialogRevealPos[0] = lineEnd;
                        }
                    }
                    else if (dialogRevealPos[0] >= lineEnd)
                    {
                        ++itemIndex;
                        counters[0] = 0;
                        dialogRevealPos[0] = 0;
                    }
                    else
                    {
                        dialogRevealPos[0] = lineEnd;
                    }
                    playSound(19, 1);
                }
                else if (!introActive && isJustPressed(131072))
                {
                    itemIndex = itemCount;
                    fireReady = true;
                    playSound(19, 1);
                }
                else if (isJustPressed(262144))
                {
                    cursor = 0;
                    resumeSoundId = lastFocus;
                    resumeLoop = savedLevel2;
                    playSound(32, 1);
                    setState(14);
                }
                if (itemIndex != itemCount)
                {
                    break;
                }
                // In mode 3, once the last agent (agentIndex equal to cellCount) is done,
                // agentIndex is reset to 0 and everything is released before going to state 2.
                if (screenMode == 3)
                {
                    if (agentIndex == cellCount)
                    {
                        agentIndex = 0;
                        releaseAll();
                        setState(2);
                        return;
                    }
                    setState(8);
                    return;
                }
                if (screenMode == 4)
                {
                    setState(15);
                    return;
                }
                setState(8);
                return;
            }
            case 2:
            {
                listEnabled = false;
                final short[][] lineBreaks = new short[2][];
                final int[] lineEnds = new int[2];
                int slot = 0;
                while (slot < 2)
                {
                    // The two panels sit 190 pixels apart, at y 33 and 223, with text 7 pixels
                    // lower. The indent comes from the current item's second prefix.
                    int textY = slot * 190 + 40;
                    int prefix = itemPrefixB[itemIndex];
                    int panelY = slot * 190 + 33;
                    drawPanel(panelY, 70);
                    // The highlight palette is applied only while slot 0 is the selected slot.
                    // Palette 1 is restored after each slot.
                    if (selectedSlot == 0 && slot == selectedSlot)
                    {
                        bodyFont.setPalette(2);
                    }
                    int lines;
                    bodyFont.setLineCount(lines = 4);
                    final String text = itemLabels[slot];
                    if ((lineBreaks[slot] = bodyFont.wrapText(text, Screen.TEXT_WIDTH, -1))[0] > counters[slot] + lines)
                    {
                        lineEnds[slot] = lineBreaks[slot][(counters[slot] + lines - 1 << 1) + 1];
                    }
                    else
                    {
                        lineEnds[slot] = lineBreaks[slot][(lineBreaks[slot][0] - 1 << 1) + 1];
                    }
                    if (counters[slot] >= lines)
                    {
                        lineEnds[slot] -= lineBreaks[slot][(counters[slot] - 1 << 1) + 1];
                    }
                    if (dialogRevealPos[slot] < lineEnds[slot])
                    {
                        dialogRevealPos[slot]++;
                    }
                    if (prefix == 0)
                    {
                        bodyFont.drawTextPage(g, text, lineBreaks[slot], 55, textY, counters[slot], lines, 20, lineEnds[slot]);
                    }
                    else
                    {
                        bodyFont.drawTextPage(g, text, lineBreaks[slot], 5, textY, counters[slot], lines, 20, lineEnds[slot]);
                    }
                    bodyFont.resetLayout();
                    bodyFont.resetStyle();
                    bodyFont.setPalette(1);
                    ++slot;
                }
                sprites[7].draw(g, 76, animFrame % sprites[7].animation.getFrameCount(76), Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0, 0, 0);
                if (selectedSlot >= 0)
                {
                    drawHud(0, -1);
                }
                if (selectedSlot >= 0 && isJustPressed(327712))
                {
                    if (counters[selectedSlot] < lineBreaks[selectedSlot][0] - 4)
                    {
                        if (dialogRevealPos[selectedSlot] >= lineEnds[selectedSlot])
                        {
                            counters[selectedSlot] += 4;
                            dialogRevealPos[selectedSlot] = 0;
                        }
                        else
                        {
                            dialogRevealPos[selectedSlot] = lineEnds[selectedSlot];
                        }
                    }
                    else if (dialogRevealPos[selectedSlot] >= lineEnds[selectedSlot])
                    {
                        itemIndex = itemCount;
                        counters[selectedSlot] = 0;
                        dialogRevealPos[selectedSlot] = 0;
                    }
                    else
                    {
                        dialogRevealPos[selectedSlot] = lineEnds[selectedSlot];
                    }
                    playSound(19, 1);
                }
                else if (isJustPressed(33024))
                {
                    if (selectedSlot < 0)
                    {
                        selectedSlot = 0;
                    }
                    if (++selectedSlot >= 2)
                    {
                        selectedSlot = 1;
                    }
                }
                else if (isJustPressed(16388) && --selectedSlot < 0)
                {
                    selectedSlot = 0;
                }
                if (itemIndex != itemCount)
                {
                    break;
                }
                setState(8);
                // The chosen slot picks a value from fireColors, and the cinematic found for that
                // value starts without looping and without muting.
                startCinematic(indexOfCinematic(fireColors[selectedSlot]), false, false);
                return;
            }
            default:
            {
                return;
            }
        }
    }

    /**
     * Stores the transition endpoints and mode, and records the start tick from Config.ticks. The
     * header is chosen by the same 0 to 6 rule as loadMenu. introActive stays set until endIntro,
     * and while it is set the dialogue skip key is ignored.
     */
    static void startTransition(int from, int to, int mode)
    {
        transitionFrom = from;
        transitionTo = to;
        transitionMode = mode;
        introActive = true;
        savedMode = Config.ticks;
        if (Actor.inRange(mode, 0, 6))
        {
            headerText = getString(0, mode + 181);
        }
        else
        {
            headerText = null;
        }
    }

    static void endIntro()
    {
        introActive = false;
        fireEnabled = false;
    }

    /**
     * Direction 1 makes the step negative, so the fade runs the other way toward brightness. Any
     * other direction keeps the step positive.
     */
    static void startFade(int step, int direction, int brightness)
    {
        fadeActive = true;
        fadeDelta = step;
        fadeTarget = brightness;
        if (direction == 1)
        {
            fadeDelta = -fadeDelta;
        }
    }

    static void stopFade()
    {
        fadeActive = false;
        fadeDelta = 0;
    }

    /**
     * Colour includes alpha in the top byte; 0xAF000000 in drawPanel gives a partly transparent
     * black.
     */
    static void drawFade(Graphics g, int x, int y, int w, int h, int color)
    {
        makeColorImage(color);
        fillTiled(g, x, y, w, h);
    }

    /**
     * Fills a region with a linear gradient, one colour per step, using 16.16 fixed-point channel
     * accumulators. Orientation 1 changes the colour from top to bottom and is drawn in strips
     * `rows` columns wide. Any other orientation changes it from left to right and is drawn in
     * bands `rows` lines tall. The shared pixel buffer limits how many lines fit in one band.
     */
    private static void drawGradient(final int startX, final int startY, final int width, final int height, final int startColor, final int endColor, final int orientation)
    {
        final int program = (orientation == 1) ? 32 : 8;
        int endColor2 = endColor;
        int startColor2 = startColor;
        int cx = startX;
        int cy = startY;
        int w = width;
        int h = height;
        if (program == 16 || program == 32)
        {
            w = height;
            h = width;
        }
        if (program == 4 || program == 16)
        {
            final int swap = startColor2;
            startColor2 = endColor2;
            endColor2 = swap;
        }
        final int[] array = Animation.getPixelBuffer(null);
        // The band height is capped so that w × rows fits in the buffer. For example, a 4096-int
        // buffer and w = 240 give at most 17 rows per draw.
        final int rows = (h < array.length / w) ? h : (array.length / w);
        final int startA = startColor2 >>> 24;
        final int startR = startColor2 >> 16 & 0xFF;
        final int startG = startColor2 >> 8 & 0xFF;
        final int startB = startColor2 & 0xFF;
        final int endA = endColor2 >>> 24;
        final int endR = endColor2 >> 16 & 0xFF;
        final int endG = endColor2 >> 8 & 0xFF;
        final int endB = endColor2 & 0xFF;
        // Channel steps in 16.16 fixed point
        w--;
        final int stepA = (endA - startA << 16) / w;
        final int stepR = (endR - startR << 16) / w;
        final int stepG = (endG - startG << 16) / w;
        final int stepB = (endB - startB << 16) / w;
        w++;
        int accA = startA << 16;
        int accR = startR << 16;
        int accG = startG << 16;
        int accB = startB << 16;
        int advance;
        int rewind;
        if (program != 4 && program != 8)
        {
            advance = 1;
            rewind = 0;
        }
        else
        {
            // Each colour fills one column of `rows` pixels spaced width apart. rewind then jumps
            // back to the top of the next column.
            advance = width;
            rewind = -(width * rows) + 1;
        }
        int pos = 0;
        for (int i = 0; i < w; i++)
        {
            int n = rows;
            while (--n >= 0)
            {
                array[pos] = startColor2;
                pos += advance;
            }
            accA += stepA;
            accR += stepR;
            accG += stepG;
            accB += stepB;
            // Integer channel parts are packed back into ARGB: alpha bits 16 to 23 move to 24 to
            // 31, and blue moves down from bits 16 to 23 to bits 0 to 7.
            startColor2 = accA << 8 & 0xFF000000 | accR & 0xFF0000 | accG >> 8 & 0xFF00 | accB >> 16 & 0xFF;
            pos += rewind;
        }
        if (program != 4 && program != 8)
        {
            if (program == 16 || program == 32)
            {
                while (h > 0)
                {
                    BaseCanvas.drawRgb(BaseCanvas.canvasGraphics, array, 0, rows, cx, cy, (rows < h) ? rows : h, height, true);
                    cx += rows;
                    h -= rows;
                }
            }
        }
        else
        {
            while (h > 0)
            {
                BaseCanvas.drawRgb(BaseCanvas.canvasGraphics, array, 0, width, cx, cy, width, (rows < h) ? rows : h, true);
                cy += rows;
                h -= rows;
            }
        }
    }

    private static void startFadeIn(final int color, final int frames)
    {
        // Fade starts fully opaque and moving inward, and only the RGB part of color is kept. The
        // step spreads 255 over the given frames: 10 frames give 25 per frame. Zero or negative
        // frame counts fall back to Screen.DEFAULT_FADE_STEP.
        fadeAlpha = 255;
        fadeRgb = (color & 0xFFFFFF);
        fadeDone = false;
        fadeInward = true;
        fadeStep = ((frames > 0) ? (255 / frames) : Screen.DEFAULT_FADE_STEP);
    }


    /*
     * Static helpers behind the game canvas. They cover a full-screen color fade, a scrolling fire
     * effect, rectangle and distance math, an in-place actor quicksort, tiled translucent fills,
     * sprite-set decoding, and lookups in parallel id, flag and value tables. A fade starts with
     * startFade, which sets the color and per-frame step; drawFade is then called every frame and
     * fills the screen through makeColorImage and fillTiled. fillTiled brackets its drawing with
     * saveClip and restoreClip, which share the single clipRect slot. loadLayout decodes one
     * packedFrames entry into loadedSprites, which updateAll then advances.
     */

    private static Menu dialogMenu;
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
    static boolean loading;
    static boolean updating;
    private static int stringSlots;
    private static String[] stringTable;
    /**
     * Two entries per idTable index: the entry at index*2 is the cost checked by isAvailable, and
     * getValue picks index*2 plus the flag.
     */
    private static int textStyle;
    /**
     * Rows of frame, start, end and agent; an agent of -1 matches every agentIndex.
     */

    /** Fade effects */

    private static void drawFade(Graphics graphics)
    {
        // The inward branch lowers alpha by fadeStep after each draw, clamps at 0 and then turns
        // itself off.
        if (fadeInward)
        {
            // fadeAlpha stays within 0..255, so shifting it by 24 puts it exactly into the alpha
            // byte over the 24-bit color.
            makeColorImage(fadeAlpha << 24 | (fadeRgb & 0xFFFFFF));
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
            makeColorImage(fadeAlpha << 24 | (fadeRgb & 0xFFFFFF));
            fillTiled(graphics, 0, 0, Screen.width, Screen.height);
            fadeAlpha = Math.min(255, fadeAlpha + fadeStep);
        }
    }

    private static void startFade(int color, int duration)
    {
        fadeAlpha = 0;
        fadeRgb = color & 0xFFFFFF;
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

    private static void sortActors(Actor[] list, int low, int high)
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
            sortActors(list, low, last - 1);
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

    private static int scriptColorToRgb(int color)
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
        clipRect[0] = BaseCanvas.getClipX(canvasGraphics, true);
        clipRect[1] = BaseCanvas.getClipY(canvasGraphics, true);
        clipRect[2] = BaseCanvas.getClipWidth(canvasGraphics, true);
        clipRect[3] = BaseCanvas.getClipHeight(canvasGraphics, true);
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

    private static int backgroundTileWidth(int mode)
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
        switch (levelTypes[agentIndex])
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
                    drawImage(canvasGraphics, image, x, y, 20);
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
        // Creates 33 empty slots; loadSprites and loadLayout read specific slots by index.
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

    private static void clearLayout()
    {
        for (int i = 0; i < loadedSprites.length; i++)
            if (loadedSprites[i] != null)
                loadedSprites[i] = null;
        currentSet = -1;
    }

    private static void loadLayout(int set)
    {
        // Asking for the current set again costs nothing. currentSet is updated before parsing, so
        // a load that fails partway is not retried.
        if (currentSet == set)
            return;
        loading = true;
        clearLayout();
        currentSet = set;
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

    static String getSlotText(int key)
    {
        // Keys are folded modulo stringSlots, so keys that differ by stringSlots share a slot. For
        // example, with 16 slots, key 35 uses slot 3.
        int offset = key % stringSlots;
        return stringTable[offset];
    }

    private static void setTextSlot(int index , String text)
    {
        int offset = index % stringSlots;
        stringTable[offset] = text;
    }

    /** HUD */

    private static void drawHud(int leftSide, int rightSide)
    {
        // The hidden flag suppresses the HUD only in menu columns 0 and 3.
        if (hidden && (menuId == 0 || menuId == 3))
            return;
        if (leftSide == 0)
        {
            // In state 2 within menu columns 0 or 3, the left icon comes from sprites[25] (frame
            // 21 when locked, 20 otherwise); elsewhere it is sprites[26] frame 4.
            if (gameMode == 2 && (menuId == 0 || menuId == 3))
            {
                if (locked)
                    sprites[25].draw(graphics, 21, 0, 0, Screen.height, 0, 0, 0);
                else
                    sprites[25].draw(graphics, 20, 0, 0, Screen.height, 0, 0, 0);
            }
            else
            {
                sprites[26].draw(graphics, 4, 0, 0, Screen.height, 0, 0, 0);
            }
        }
        if (leftSide == 1)
            sprites[26].draw(graphics, 3, 0, 0, Screen.height, 0, 0, 0);

        if (rightSide == 2)
        {
            if (gameMode == 2 && (menuId == 0 || menuId == 3))
                sprites[25].draw(graphics, 18, 0, Screen.width, Screen.height, 0, 0, 0);
            else
                sprites[26].draw(graphics, 6, 0, Screen.width, Screen.height, 0, 0, 0);
        }
        if (rightSide == 3)
        {
            font.setStyle(1);
            // Drawing this label clears redrawNeeded.
            font.drawString(graphics, getString(0, 20), Screen.width - 4, Screen.height - 8, 40);
            redrawNeeded = false;
        }
    }

    private static void drawSoftkeyLabels(String s1, String s2)
    {
        font.setStyle(1);
        // Both strings sit 10 pixels above the bottom, inset 4 pixels from each side.
        font.drawString(graphics, s1, 4, Screen.height - 10, 36);
        font.drawString(graphics, s2, Screen.width - 4, Screen.height - 10, 40);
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
        if ((index = getItemIndex(id)) < 0)
            return false;
        // A positive flag skips the cost check; otherwise the first value of the pair must not
        // exceed pointsLeft. For example, a cost of 50 with 30 points left fails.
        if (flagTable[index] <= 0 && shopMoney < upgradePrices[index * 2])
            return false;
        return true;
    }

    static int getItemIndex(int id)
    {
        for (int i = 0; i < shopItems.length; i++)
            if (shopItems[i] == id)
                return i;
        return -1;
    }

    private static int getItemPrice(int id)
    {
        int flagItem = getItemIndex(id);
        // A flag of 2 or more gives -1.
        if (flagItem < 0 || flagTable[flagItem] >= 2)
            return -1;
        if (flagItem >= 0 && flagItem < upgradePrices.length)
            return upgradePrices[flagItem * 2 + flagTable[flagItem]];
        return -1;
    }

    private static boolean drawMessageBox(Animation animation)
    {
        // The countdown drops before the test, so a cooldown of N shows the banner on N-1 calls.
        // The notices count down in messageTimer (-1: until dismissed).
        cooldown = messageTimer;
        if (cooldown > 0)
            cooldown--;
        messageTimer = cooldown;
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
            int tileHeight = edgeAnim.getFrameHeight(8);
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
        // textStyle is used as the text style.
        animation.setStyle(textStyle);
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
                    animation.cacheFrameImages(value, start, end, -1);
            }
    }

    /*
     * Loads, builds and frees one level, all through static state shared with Actor, Menu and
     * BaseCanvas. A caller drives runLoadStep with increasing step numbers, and each step reads one
     * resource group, builds one sprite or finishes the map, until a step above 131 returns true. Step
     * 131 calls loadLevel, which turns the script into actors and either writes fresh per-entity save
     * records or replays saved ones from entityData. clearLevel drops the actors and reverts tile
     * edits made during play. releaseAll also frees the map, effect tables and most sprites. Steps
     * must keep their order, because later steps read what earlier ones stored.
     */

    /**
     * Six animation slots; the loader fills slot 0 at step 4, slot 2 at step 9 and slot 5 at step
     * 125, and releaseAll nulls every slot.
     */
    /**
     * Indexed by sprite id 0 to 110; slot 110 is filled at step 123, and ids 26, 27, 28 and 36
     * survive releaseAll.
     */
    /**
     * Indexed by agentIndex at steps 5 and 8, so agentIndex must stay within 0 to 7 while loading.
     */
    /**
     * Indexed by agentIndex at step 9; a code of 1 selects the sequence setup, any other code
     * selects the layer setup.
     */
    /**
     * Four bytes per agent; step 4 reads byte (agentIndex << 2) + 1, so agent 3 reads byte 13.
     */
    private static int tileColumnOffset;
    private static int tileRowOffset;
    public static int levelStatus;
    public static boolean clampEnabled;
    /**
     * Used as the undo stack of tile changes; clearLevel pops it to restore tileMap.
     */
    /**
     * Top position of the undo stack; step 5 sets it to -1, which leaves the stack empty.
     */
    private static int undoTop;
    private static int mapVersion;
    /**
     * One state per agentIndex; a state of 4 switches many loading branches and zeroes the limits
     * in loadLevel.
     */
    public static int[] slotTable;
    private static int hintDuration;
    private static Menu imageCache2;
    /**
     * 600 save records of 19 bytes each: state, phase, x and y as shorts at 0, 2, 4 and 6, param
     * as an int at 8, flags as an int at 12, linkId as a short at 16, and a marker byte at 18
     * where -99 makes loadLevel drop the entity on restore.
     */
    /**
     * Level script read at step 8. Each record is a count byte followed by that many little-endian
     * shorts, and both loadLevel and scanSpriteUsage parse it.
     */
    private static byte[] scriptData;
    /**
     * 111 flags, one per sprite id; a 1 makes steps 11 to 123 create that sprite.
     */
    /**
     * Tile grid read at step 5 with every -1 entry turned into 0; clearLevel writes undone tiles
     * back into it.
     */
    private static byte[][][] layerFrames;
    private static short[] layerOffsetsX;
    private static short[] layerOffsetsY;
    private static int[][] layerBounds;
    private static int curTime;
    /**
     * 80 ints used as 40 pairs; loadLevel marks each pair free by setting its first int to -1.
     */
    private static int[] eventQueue;
    /**
     * Allocated only for agents 4 and 7 at step 3; every other agent leaves the fire arrays null.
     */
    public static Actor lastActor;
    private static int actorSlots;
    private static boolean isLoaded;
    /**
     * Sprite ids that steps 11 to 120 force to load when they are not already present.
     */

    /**
     * Builds the level's actors from scriptData. When restoring is false it also writes a fresh
     * save record for each storable actor; when true it overwrites each actor from its record. It
     * needs scriptData, saveData and the sprites already loaded, which is why runLoadStep calls
     * it last, at step 131.
     */
    private static void loadLevel(boolean restoring) {
        Actor.frameCount = 0;
        GameScreen.mapState = 0;
        Actor.limitA = 2;
        Actor.limitB = 1;
        // Header values are used only when the header's first short is nonzero; a restore with a
        // zero header falls back to the saveData defaults.
        if (restoring && BaseCanvas.readShort(Actor.saveData, 0) != 0) {
            GameScreen.leftScore = Actor.saveData[26];
            GameScreen.coinsA = Actor.saveData[27];
            Actor.limitA = BaseCanvas.readShort(Actor.saveData, 37);
            Actor.limitB = BaseCanvas.readShort(Actor.saveData, 39);
            Actor.limitC = BaseCanvas.readShort(Actor.saveData, 41);
        } else {
            GameScreen.hintDuration = Screen.defaultHintDuration;
            // Worked example: with currentRow 1, mapCols 8 and agentIndex 2, questionsCompleted
            // comes from byte 16 and questionCount from byte 18 + 8 + 2 = 28.
            GameScreen.leftScore = saveData[15 + currentRow];
            GameScreen.coinsA = saveData[18 + currentRow * cellCount + GameScreen.agentIndex];
            Actor.resetStats();
        }
        // Runs after both branches, so state 4 zeroes the limits even when they came from the save
        // header.
        if (GameScreen.levelTypes[GameScreen.agentIndex] == 4) {
            Actor.limitA = 0;
            Actor.limitB = 0;
        }
        // Holds one record's shorts; the script must never hold a record longer than 50 shorts.
        short[] values = new short[50];
        int pos = 0;
        Actor.resetAll();
        if (!restoring) {
            // On a fresh load all 600 records lose their marker byte and spriteSlots entry, so no
            // stale -99 can drop an entity.
            for (int i = 0; i < 600; ++i) {
                bestBuffer[i] = 0;
                GameScreen.entityData[i * 19 + 18] = 0;
            }
        }
        // Counts only actors that get an entity slot (not kinds 0, 37 or 41, and not type-152
        // records), and each actor's slot is its position in this count.
        int recordIndex = 0;
        // each record is a count byte followed by that many little-endian shorts
        while (pos < GameScreen.scriptData.length) {
            byte length = GameScreen.scriptData[pos++];
            for (int j = 0; j < length; ++j) {
                // The low byte is masked to unsigned and the high byte keeps its sign, so bytes
                // 0x34, 0x12 give 0x1234 and bytes 0xFF, 0xFF give -1.
                values[j] = (short)((GameScreen.scriptData[pos++] & 0xFF) + (GameScreen.scriptData[pos++] << 8));
            }
            short type = values[0];
            Actor actor = null;
            switch (type) {
                // The record's bytes were already consumed, so a type-152 record simply produces
                // no actor and uses no slot.
                case 152: {
                    continue;
                }
                default: {
                    try {
                        actor = new Actor(length, values);
                        if (actor.kind == 41) {
                            actor = null;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (actor != null) {
                        if (actor.kind != 0) {
                            if (actor.kind != 37) {
                                // The slot is taken even for actors that are not stored, which
                                // keeps slot numbers in script order no matter which actors are
                                // skipped.
                                actor.saveIndex = recordIndex++;
                                boolean storable;
                                if (actor.kind == 118 && GameScreen.agentIndex == 8) {
                                    storable = false;
                                } else {
                                    // Kind 83 in state 20, and kind 118 when agentIndex is 8, use
                                    // a slot but never read or write a record; they still go to
                                    // addActor below.
                                    storable = (actor.kind != 83 || actor.state != 20);
                                }
                                if (storable) {
                                    if (!restoring) {
                                        // Seeds record recordIndex - 1 from the actor's freshly
                                        // built values.
                                        saveActor(actor, recordIndex - 1);
                                    }
                                    else {
                                        // A -99 marker drops the actor entirely: the continue
                                        // skips addActor, so it never enters actors.
                                        if (-99 == GameScreen.entityData[(recordIndex - 1) * 19 + 18]) {
                                            continue;
                                        }
                                        boolean hasParam;
                                        // Only these kinds keep param and linkId in their record;
                                        // other kinds restore just state, phase, flags and
                                        // position.
                                        switch (actor.kind) {
                                            case 47:
                                            case 81:
                                            case 92:
                                            case 101:
                                            case 106:
                                            case 110:
                                            case 153:
                                            case 158:
                                            case 164:
                                            case 165:
                                            case 169: {
                                                hasParam = true;
                                                break;
                                            }
                                            default: {
                                                hasParam = false;
                                                break;
                                            }
                                        }
                                        boolean restoreParam = hasParam;
                                        int recordSlot = recordIndex - 1;
                                        final Actor restored = actor;
                                        // Worked example: slot 3 gives offset 57, so flags are
                                        // read from bytes 69 to 72 and the marker sits at byte 75.
                                        final int offset = recordSlot * 19;
                                        restored.flags = readInt(GameScreen.entityData, offset + 12);
                                        restored.state = BaseCanvas.readShort(GameScreen.entityData, offset);
                                        restored.phase = BaseCanvas.readShort(GameScreen.entityData, offset + 2);
                                        // Fixed actors skip the motion sync; all others have their
                                        // motion set to the restored state before being moved.
                                        if (!restored.isFixed()) {
                                            restored.animator.setState(restored.state);
                                        }
                                        // Stored coordinates are whole units shifted left by 8
                                        // into the fixed-point position, so a stored 10 becomes
                                        // 2560.
                                        restored.moveTo(BaseCanvas.readShort(GameScreen.entityData, offset + 4) << 8, BaseCanvas.readShort(GameScreen.entityData, offset + 6) << 8);
                                        if (restoreParam) {
                                            if (restored.kind == 21) {
                                                restored.param = readInt(GameScreen.entityData, offset + 8);
                                                restored.params[7] = (short)restored.param;
                                            }
                                            else {
                                                restored.param = readInt(GameScreen.entityData, offset + 8);
                                            }
                                            // A zero or negative saved linkId leaves the value the
                                            // constructor set.
                                            if (BaseCanvas.readShort(GameScreen.entityData, offset + 16) > 0) {
                                                restored.linkId = BaseCanvas.readShort(GameScreen.entityData, offset + 16);
                                            }
                                            // Per-kind corrections after restore: kinds 92 and 153
                                            // in state 1 move to state 2, and 92 also clears flag
                                            // bit 0x400. Kind 165 with param 1 takes param 2 and
                                            // its next state. Kind 158 maps param 10 to 17 and
                                            // then shows frame param. Kind 106 is hidden unless
                                            // param is 16.
                                            switch (restored.kind) {
                                                case 92: {
                                                    if (restored.state == 1) {
                                                        restored.setState(2);
                                                        restored.flags &= 0xFFFFFBFF;
                                                        break;
                                                    }
                                                    break;
                                                }
                                                case 165: {
                                                    if (restored.param == 1) {
                                                        restored.param = 2;
                                                        ++restored.state;
                                                        break;
                                                    }
                                                    break;
                                                }
                                                case 153: {
                                                    if (restored.state == 1) {
                                                        restored.setState(2);
                                                        break;
                                                    }
                                                    break;
                                                }
                                                case 158: {
                                                    if (restored.param == 10) {
                                                        restored.param = 17;
                                                    }
                                                    restored.setFrame(restored.param);
                                                    break;
                                                }
                                                case 106: {
                                                    if (restored.param != 16) {
                                                        restored.setVisible(false);
                                                        break;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        // Runs only for stored actors on restore, after their
                                        // record has been applied.
                                        actor.initFromData();
                                    }
                                }
                            }
                        }
                        // Runs for every actor that was created, including player kinds and actors
                        // that are not stored.
                        Actor.markLastCreatedAsWorld();
                        // The first kind-0 or kind-37 actor becomes the player, and later ones are
                        // discarded; neither kind is added to actors.
                        if (actor.kind == 0) {
                            if (GameScreen.player == null) {
                                GameScreen.player = actor;
                                player2 = actor;
                            }
                            continue;
                        }
                        if (actor.kind == 37) {
                            if (GameScreen.player == null) {
                                GameScreen.player = actor;
                                player2 = actor;
                            }
                            continue;
                        }
                        addActor(actor);
                        // Relies on addActor appending at actorCount - 1, and tags that entry
                        // with its script slot.
                        actors[actorCount - 1].saveIndex = recordIndex - 1;
                        continue;
                    }
                    continue;
                }
            }
        }
        // Links are resolved in a second pass because an actor may link to one created later in
        // the script. This happens only on restore, and kind 65 keeps its raw linkId.
        for (int k = 0; k < actorCount; ++k) {
            final Actor linked;
            if ((linked = actors[k]) != null) {
                if (linked.kind != 0) {
                    if (linked.kind != 37) {
                        if (linked.kind != 118 || GameScreen.agentIndex != 8) {
                            if (restoring) {
                                if (GameScreen.entityData[(recordIndex - 1) * 19] == -99) {
                                    continue;
                                }
                                if (linked.linkId > 0 && linked.kind != 65) {
                                    linked.linkedEntity = findActorById(linked.linkId);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The queue is allocated once and reused. Each load marks all 40 pairs free and resets
        // eventHead to -1.
        if (GameScreen.eventQueue == null) {
            GameScreen.eventQueue = new int[80];
        }
        for (int l = 0; l < 40; ++l) {
            GameScreen.eventQueue[l << 1] = -1;
        }
        GameScreen.eventHead = -1;
    }

    /**
     * Drops every actor and reverts tile edits made during play, then clears isLoaded and
     * loadProgress so the next load starts from its first step.
     */
    private static void clearLevel() {
        // Each actor is released before its slot is nulled, and the counters are reset only after
        // the whole loop has run.
        for (int i = 0; i < actorCount; ++i) {
            if (GameScreen.actors[i] != null) {
                GameScreen.actors[i].release();
                GameScreen.actors[i] = null;
            }
        }
        actorCount = 0;
        actorSlots = 0;
        player = null;
        // undo stack holds (value, index) pairs of tiles changed during play
        while (GameScreen.undoTop > 0) {
            // The index sits on top with its value beneath it. With undoTop at 3, lookup[2] = 5
            // and lookup[3] = 40, tile 40 becomes 5 and undoTop ends at 1. Because pops run newest
            // first, a tile changed twice ends with its oldest saved value.
            final int index = GameScreen.lookup[GameScreen.undoTop--];
            GameScreen.tileMap[index] = (byte)GameScreen.lookup[GameScreen.undoTop--];
        }
        BaseCanvas.setMode(4);
        BaseCanvas.flags = 0;
        isLoaded = false;
        loadProgress = 0;
    }

    /**
     * Loads the shared font and menu animations plus the arrow sprite, all from resource "/3",
     * between setting that path and flushing it.
     */
    private static void loadFonts() {
        setResourcePath("/3");
        currentResource = "/3";
        smallFont = GameScreen.loadAnimation(2);
        font = smallFont;
        for (int i = 0; i < smallFont.layerCount(); ++i) {
            smallFont.cacheFrameImages(i, 0, -1, -1);
        }
        bodyFont = GameScreen.loadAnimation(3);
        for (int j = 0; j < bodyFont.layerCount(); ++j) {
            bodyFont.cacheFrameImages(j, 0, -1, -1);
        }
        // Tables 0 and 1 of the same resource become the width tables of smallFont and bodyFont.
        final short[] shorts = (short[])BaseCanvas.readArray(0);
        final short[] shorts2 = (short[])BaseCanvas.readArray(1);
        smallFont.setWidths(shorts);
        bodyFont.setWidths(shorts2);
        GameScreen.arrowSprite = GameScreen.createSprite(6);
        // currentResource is cleared before the flush, the same order the loader steps use.
        currentResource = null;
        BaseCanvas.closePack();
    }

    /**
     * Marks in requiredSprites the sprite ids that the given script needs, so the loader steps
     * create only those. It parses the same record format that loadLevel does.
     */
    private static void scanSpriteUsage(byte[] data) {
        // All 111 flags are cleared first, so flags from an earlier level never load extra
        // sprites.
        for (int i = 0; i < 111; ++i) {
            requiredSprites[i] = 0;
        }
        final short[] values = new short[50];
        int pos = 0;
        // Ids 26 and 27 are always needed; releaseAll also keeps them loaded between levels.
        GameScreen.requiredSprites[26] = 1;
        GameScreen.requiredSprites[27] = 1;
        while (pos < data.length) {
            for (int length = data[pos++], j = 0; j < length; ++j) {
                values[j] = (short)((data[pos++] & 0xFF) + (data[pos++] << 8));
            }
            // The type is bounds-checked against typeTable before typeFromSpec is consulted; a -1
            // from typeFromSpec means the record needs no sprite.
            if (values[0] < Drawable.typeTable.length && Actor.typeFromSpec(values) != -1) {
                GameScreen.requiredSprites[Actor.typeFromSpec(values)] = 1;
                // Any script that needs sprite 20 also needs sprite 19.
                if (Actor.typeFromSpec(values) == 20) {
                    GameScreen.requiredSprites[19] = 1;
                }
            }
        }
        if (GameScreen.levelTypes[GameScreen.agentIndex] != 4) {
            GameScreen.requiredSprites[5] = 1;
        }
        if (GameScreen.agentIndex == 4) {
            GameScreen.requiredSprites[105] = 1;
        }
    }

    // Performs one step of the level loading sequence; returns true once all steps are done.
    private static boolean runLoadStep(final int step) {
        // Every step sets curTime to 80; only the completion step raises it to 120.
        GameScreen.curTime = 80;
        try {
            // Step schedule: 1 sets the credits position, 2 drops effects and reloads data, 3
            // builds the fire buffers, 4 builds the backdrop, 5 loads the map, 8 the script, 9 the
            // direction animation, 10 the sprite scan, 11 to 120 one sprite each, 122 to 128 extra
            // sprites and frame data, and 131 calls loadLevel. Steps 6, 7, 121, 126 and 130 do
            // nothing.
            if (step == 1) {
                GameScreen.creditsY = 160;
                return false;
            }
            if (step == 2) {
                if (GameScreen.currentSet == 2) {
                    GameScreen.clearLayout();
                }
                // Sprites 28 and 25 have their animations updated and are then dropped, so both
                // are rebuilt for every level even though releaseAll keeps 28.
                if (GameScreen.sprites[28] != null) {
                    GameScreen.sprites[28].animation.update();
                }
                if (GameScreen.sprites[25] != null) {
                    GameScreen.sprites[25].animation.update();
                }
                GameScreen.sprites[28] = null;
                GameScreen.sprites[25] = null;
                GameScreen.clearLayout();
                GameScreen.loadStrings(GameScreen.findSlotIndexOffset());
                return false;
            }
            if (step == 3) {
                boolean hasFire = false;
                // Only agents 4 and 7 get fire buffers.
                switch (GameScreen.agentIndex) {
                    case 4:
                    case 7: {
                        hasFire = true;
                        break;
                    }
                }
                if (hasFire) {
                    GameScreen.firePalette = new int[128];
                    GameScreen.fireBuffer = new byte[2048];
                    GameScreen.fireRow = new int[4096];
                    final byte[] fireBuffer = GameScreen.fireBuffer;
                    for (int i = 0, count = fireBuffer.length; i < count; ++i) {
                        fireBuffer[i] = 0;
                    }
                }
                return false;
            }
            if (step != 5) {
                // Steps 6 and 7 fall to the else branch further down with a nonzero layer and do
                // nothing.
                if (step >= 8) {
                    if (step == 8) {
                        GameScreen.mapState = 0;
                        // currentResource holds the open path while it is read and is cleared
                        // before the flush, a pattern repeated across the steps.
                        GameScreen.currentResource = GameScreen.resourcePaths[GameScreen.agentIndex];
                        setResourcePath(GameScreen.resourcePaths[GameScreen.agentIndex]);
                        // Resource 0 becomes the script and resource 1 the cinematics.
                        final byte[] scriptBytes = BaseCanvas.readResource(0);
                        final byte[] cinematicBytes = BaseCanvas.readResource(1);
                        GameScreen.currentResource = null;
                        BaseCanvas.closePack();
                        GameScreen.scriptData = scriptBytes;
                        GameScreen.loadCinematics(cinematicBytes);
                        return false;
                    }
                    if (step == 9) {
                        // The direction animation is built only when getDirection returns 1;
                        // otherwise the step is empty.
                        if (GameScreen.getDirection() == 1) {
                            setResourcePath("/17");
                            final int code = GameScreen.levelCodes[GameScreen.agentIndex];
                            GameScreen.animations[2] = GameScreen.loadAnimationData(code, -1, 0, 0);
                            if (code == 1) {
                                GameScreen.animations[2].cacheFrameRange(0, 1, 1);
                                GameScreen.animations[2].update();
                            } else {
                                GameScreen.animations[2].cacheFrameImages(0, 0, -1, -1);
                            }
                            // Agent 7 shows frame 1 and every other agent frame 0, loaded after
                            // the resource has been flushed.
                            final int frame = (GameScreen.agentIndex == 7) ? 1 : 0;
                            GameScreen.currentResource = null;
                            BaseCanvas.closePack();
                            GameScreen.prepareLayer(GameScreen.animations[2], frame);
                            GameScreen.animations[2].update();
                        }
                        return false;
                    }
                    if (step == 10) {
                        setResourcePath(GameScreen.currentResource = "/5");
                        // Must follow step 8, which stores scriptData. Because the scan rewrites
                        // every flag, the extra flags are set after it.
                        scanSpriteUsage(GameScreen.scriptData);
                        GameScreen.requiredSprites[109] = 1;
                        if (GameScreen.levelTypes[GameScreen.agentIndex] == 4) {
                            GameScreen.requiredSprites[47] = 1;
                            GameScreen.requiredSprites[21] = 1;
                            GameScreen.requiredSprites[55] = 1;
                            GameScreen.requiredSprites[7] = 1;
                            GameScreen.requiredSprites[38] = 1;
                        }
                        // Sprite 110 needs sprite 108 as well.
                        if (GameScreen.requiredSprites[110] == 1) {
                            GameScreen.requiredSprites[108] = 1;
                        }
                        return false;
                    }
                    if (step > 10 && step < 121) {
                        int index;
                        // index = step - 11, so step 11 handles sprite 0 and step 120 handles
                        // sprite 109.
                        if ((index = step - 11) < 110 && GameScreen.levelTypes[GameScreen.agentIndex] != 4) {
                            final int id = index;
                            boolean optional = false;
                            for (int j = 0; j < GameScreen.optionalSprites.length; ++j) {
                                if (id == GameScreen.optionalSprites[j]) {
                                    optional = true;
                                    break;
                                }
                            }
                            // An optional sprite that is not loaded yet becomes required. Id 4
                            // instead returns without loading.
                            if (optional && GameScreen.sprites[index] == null) {
                                if (index == 4) {
                                    return false;
                                }
                                GameScreen.requiredSprites[index] = 1;
                            }
                        }
                        // Under agent state 4, sprites 43 and 103 are never loaded, even when the
                        // script asks for them.
                        if (GameScreen.levelTypes[GameScreen.agentIndex] == 4 && (index == 43 || index == 103)) {
                            GameScreen.requiredSprites[index] = 0;
                        }
                        if (GameScreen.requiredSprites[index] == 1) {
                            new StringBuffer().append("LOAD SPRITE ").append(index);
                            if (GameScreen.levelTypes[GameScreen.agentIndex] == 4) {
                                // Under state 4, sprites 101 and 21 get their own setup, clear
                                // their flag and return early, skipping the generic setup below.
                                if (index == 101) {
                                    GameScreen.sprites[101] = GameScreen.createSprite(101);
                                    GameScreen.sprites[101].animation.cacheFrameImages(0, 0, -1, -1);
                                    GameScreen.sprites[101].animation.update();
                                    GameScreen.requiredSprites[101] = 0;
                                    return false;
                                }
                                if (index == 21) {
                                    GameScreen.sprites[21] = GameScreen.createSprite(21);
                                    // Agent 6 starts sprite 21 at frame 2 and agent 2 at frame 0;
                                    // other agents keep its default.
                                    if (GameScreen.agentIndex == 6) {
                                        GameScreen.sprites[21].animation.setFrame(2);
                                        GameScreen.sprites[21].animation.cacheFrameRange(2, 23, -1);
                                    } else if (GameScreen.agentIndex == 2) {
                                        GameScreen.sprites[21].animation.setFrame(0);
                                        GameScreen.sprites[21].animation.cacheFrameRange(0, 23, -1);
                                    }
                                    GameScreen.sprites[21].animation.update();
                                    GameScreen.requiredSprites[21] = 0;
                                    return false;
                                }
                            }
                            GameScreen.sprites[index] = GameScreen.createSprite(index);
                            if (index == 39 && GameScreen.levelTypes[GameScreen.agentIndex] != 4) {
                                GameScreen.sprites[index].animation.cacheFrameImages(0, 0, -1, -1);
                                GameScreen.sprites[index].animation.cacheFrameImages(1, 0, -1, -1);
                            }
                            if (index == 47) {
                                GameScreen.sprites[47].animation.cacheFrameImages(0, 0, -1, -1);
                            }
                            // Sprite 54 serves only as a source. Its frame [0][0][0] is scaled
                            // into the shadow buffer through a table from createImageParts(50,
                            // 200, 5), and then its frames and tables are dropped and the
                            // animation reset.
                            if (index == 54) {
                                GameScreen.sprites[index].animation.cacheFrameRange(0, 0, -1);
                                Actor.shadowTable = GameScreen.createImageParts(50, 200, 5);
                                Actor.shadowBuffer = GameScreen.createScaledImages(GameScreen.sprites[54].animation.getFrameImage(0, 0), Actor.shadowTable, Actor.shadowTable);
                                GameScreen.sprites[54].animation.frames = null;
                                GameScreen.sprites[54].animation.tables = null;
                                GameScreen.sprites[54].animation.reset();
                            }
                            // The same pattern under state 4: frame 15 of sprite 30 fills the
                            // light buffer and table.
                            if (index == 30 && GameScreen.levelTypes[GameScreen.agentIndex] == 4) {
                                GameScreen.sprites[index].animation.cacheFrameRange(0, 15, 15);
                                Actor.lightTable = GameScreen.createImageParts(50, 200, 5);
                                Actor.lightBuffer = GameScreen.createScaledImages(GameScreen.sprites[30].animation.getFrameImage(0, 15), Actor.lightTable, Actor.lightTable);
                                GameScreen.sprites[30].animation.frames = null;
                                GameScreen.sprites[30].animation.tables = null;
                                GameScreen.sprites[30].animation.reset();
                            }
                            // Sprite 20 sets every layer; sprites 47, 55 and 29 set only layer 0.
                            if (index == 20 || index == 47 || index == 55 || index == 29) {
                                if (index == 19 || index == 44) {
                                    GameScreen.sprites[index].animation.setLoop(true);
                                }
                                if (index == 20) {
                                    for (int k = 0; k < GameScreen.sprites[index].animation.layerCount(); ++k) {
                                        GameScreen.sprites[index].animation.cacheFrameImages(k, 0, -1, -1);
                                    }
                                }
                                else {
                                    GameScreen.sprites[index].animation.cacheFrameImages(0, 0, -1, -1);
                                }
                                GameScreen.sprites[index].animation.update();
                            }
                            else if (index == 84) {
                                GameScreen.sprites[index].animation.setLoop(true);
                                GameScreen.sprites[index].animation.cacheFrameImages(1, 0, -1, -1);
                                GameScreen.sprites[index].animation.cacheFrameImages(0, 0, -1, -1);
                                GameScreen.sprites[index].animation.update();
                            }
                            else if (GameScreen.hasEntry(index)) {
                                if (index == 30) {
                                    GameScreen.applyEntries(index, 0);
                                    GameScreen.applyEntries(index, 1);
                                    GameScreen.applyEntries(index, 2);
                                }
                                else {
                                    GameScreen.applyEntries(index, 0);
                                }
                                if (index != 42 && index != 99) {
                                    GameScreen.sprites[index].animation.update();
                                }
                            }
                        }
                        return false;
                    }
                    if (step == 121) {
                        return false;
                    }
                    if (step == 122) {
                        setResourcePath(GameScreen.currentResource = "/6");
                        return false;
                    }
                    // Only step 123 matches here: slot = 123 - 123 + 110 = 110, created as sprite
                    // id 0 from resource "/6".
                    if (step > 122 && step < 124) {
                        final int slot = step - 123 + 110;
                        if (GameScreen.requiredSprites[slot] == 1) {
                            GameScreen.sprites[slot] = GameScreen.createSprite(slot - 110);
                            if (GameScreen.sprites[110] != null) {
                                GameScreen.sprites[110].animation.cacheFrameImages(0, 0, -1, -1);
                                GameScreen.sprites[110].animation.update();
                            }
                        }
                        return false;
                    }
                    if (step == 124) {
                        setResourcePath(GameScreen.currentResource = "/5");
                        return false;
                    }
                    if (step == 125) {
                        // Sprite 43 is built whenever sprite 42 is needed, outside state 4.
                        if (GameScreen.levelTypes[GameScreen.agentIndex] != 4 && GameScreen.requiredSprites[42] == 1) {
                            GameScreen.sprites[43] = GameScreen.createSprite(43);
                        }
                        // Loaded from "/5", which step 124 reopened.
                        GameScreen.animations[5] = GameScreen.loadAnimation(68, 1, true, true);
                        GameScreen.animations[5].cacheFrameImages(0, 0, -1, -1);
                        GameScreen.animations[5].update();
                        Actor.resetRender();
                        return false;
                    }
                    if (step == 126) {
                        return false;
                    }
                    if (step == 127) {
                        GameScreen.currentResource = null;
                        BaseCanvas.closePack();
                        return false;
                    }
                    if (step == 128) {
                        // Frame data from "/7": sprite 42 takes resources 9 to 11 as sets 0 to 2,
                        // 39 takes 7 to 8, 3 takes 0 to 1 and anchor -1, and 110 takes 12 to 14.
                        // Sprites that were never required stay null and are skipped.
                        setResourcePath("/7");
                        if (GameScreen.sprites[42] != null) {
                            for (int i = 9; i <= 11; ++i) {
                                GameScreen.sprites[42].setFrames(i - 9, BaseCanvas.readResource(i));
                            }
                        }
                        if (GameScreen.sprites[39] != null) {
                            for (int i = 7; i <= 8; ++i) {
                                GameScreen.sprites[39].setFrames(i - 7, BaseCanvas.readResource(i));
                            }
                        }
                        if (GameScreen.sprites[3] != null) {
                            for (int i = 0; i <= 1; ++i) {
                                GameScreen.sprites[3].setFrames(i, BaseCanvas.readResource(i));
                            }
                        }
                        if (GameScreen.sprites[3] != null) {
                            GameScreen.sprites[3].setAnchor(-1);
                        }
                        if (GameScreen.sprites[110] != null) {
                            for (int i = 12; i <= 14; ++i) {
                                GameScreen.sprites[110].setFrames(i - 12, BaseCanvas.readResource(i));
                            }
                        }
                        GameScreen.currentResource = null;
                        BaseCanvas.closePack();
                        return false;
                    }
                    if (step == 129) {
                        GameScreen.currentResource = null;
                        BaseCanvas.closePack();
                        Actor.resetPlayer();
                        return false;
                    }
                    if (step == 131) {
                        // A fresh load; it must follow the map, script and sprite steps because it
                        // builds actors from all of them.
                        GameScreen.loadLevel(false);
                        return false;
                    }
                    if (step <= 131) {
                        return false;
                    }
                    // The only path that returns true, reached by any step above 131.
                    GameScreen.curTime = 120;
                    return true;
                }
                else {
                    // Only step 4 (layer 0) acts: outside state 4 it builds the backdrop animation
                    // from the agent's levelConfig byte.
                    final int layer = step - 4;
                    if (GameScreen.levelTypes[GameScreen.agentIndex] != 4 && layer == 0) {
                        setResourcePath("/8");
                        GameScreen.currentResource = "/8";
                        GameScreen.animations[0] = GameScreen.loadAnimationData(GameScreen.levelSpecs[(GameScreen.agentIndex << 2) + 1], 1, 0, 0);
                        GameScreen.animations[0].cacheFrameImages(0, 0, -1, -1);
                        GameScreen.animations[0].update();
                        GameScreen.currentResource = null;
                        BaseCanvas.closePack();
                    }
                }
            }
            else {
                // Step 5 loads the map. Tiles are drawn through Menu only outside state 4. Map
                // size comes from two shorts in resource 4, and pixel size is tiles times 24, so
                // 40 tiles give 960.
                final int agentIndex = GameScreen.agentIndex;
                setResourcePath(GameScreen.resourcePaths[agentIndex]);
                if (GameScreen.levelTypes[GameScreen.agentIndex] != 4) {
                    Menu.setBounds(BaseCanvas.screenWidth, BaseCanvas.screenHeight, 24, 24);
                    Menu.setupLayer(0, BaseCanvas.readResource(2), BaseCanvas.readResource(3), null, GameScreen.animations[0], false, 16, 0, 0);
                }
                final byte[] mapHeader = BaseCanvas.readResource(4);
                GameScreen.mapWidthTiles = BaseCanvas.readShort(mapHeader, 0);
                GameScreen.mapHeightTiles = BaseCanvas.readShort(mapHeader, 2);
                GameScreen.mapRows = GameScreen.mapHeightTiles;
                GameScreen.mapWidth = GameScreen.mapWidthTiles * 24;
                worldWidth = coinsB = GameScreen.mapWidth;
                GameScreen.mapHeight = GameScreen.mapHeightTiles * 24;
                worldHeight = GameScreen.mapHeight;
                GameScreen.tileMap = BaseCanvas.readResource(5);
                GameScreen.currentResource = null;
                BaseCanvas.closePack();
                for (int i = 0; i < GameScreen.tileMap.length; ++i) {
                    if (GameScreen.tileMap[i] == -1) {
                        GameScreen.tileMap[i] = 0;
                    }
                }
                // A new map starts with an empty undo stack, so clearLevel has no stale edits to
                // revert.
                GameScreen.undoTop = -1;
            }
        }
        catch (Exception ex) {
            // A failing step is logged and returns false like any unfinished step, so loading
            // moves on to the next step instead of stopping.
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Frees everything tied to a level: effect tables, actors, map layers, animations, most
     * sprites, drawList, pooled actors and the active list, then asks for garbage collection.
     */
    private static void releaseAll() {
        Actor.shadowBuffer = null;
        Actor.shadowTable = null;
        Actor.lightBuffer = null;
        Actor.lightTable = null;
        Actor.fadeMap = null;
        Actor.fadeTable = null;
        GameScreen.fireBuffer = null;
        GameScreen.firePalette = null;
        GameScreen.fireRow = null;
        // Must run before tileMap is nulled below, because clearLevel writes the undone tiles back
        // into it.
        GameScreen.clearLevel();
        GameScreen.scriptData = null;
        GameScreen.controller = null;
        Actor.resetAll();
        GameScreen.layerFrames = null;
        GameScreen.layerOffsetsX = null;
        GameScreen.layerOffsetsY = null;
        GameScreen.layerBounds = null;
        if (GameScreen.animations != null) {
            for (int i = 0; i < GameScreen.animations.length; ++i) {
                GameScreen.animations[i] = null;
            }
        }
        for (int j = 0; j < 2; ++j) {
            Menu.clearLayer(j);
        }
        GameScreen.tileRows[0] = null;
        GameScreen.tileRows[1] = null;
        GameScreen.frameData[0] = null;
        GameScreen.frameData[1] = null;
        GameScreen.tileMap = null;
        GameScreen.mapVersion = 0;
        GameScreen.levelStatus = 0;
        GameScreen.clampEnabled = false;
        Actor.isSet = false;
        GameScreen.cachedImage = null;
        // Sprite 110 has its animation range reset, and the loop below then drops the sprite
        // itself because it is not in the kept set.
        if (GameScreen.sprites[110] != null) {
            GameScreen.sprites[110].animation.dropFrames(0, -1);
        }
        // sprites 26, 27, 28 and 36 stay loaded between levels
        for (int k = 0; k < 111; ++k) {
            if (GameScreen.sprites[k] != null) {
                final int id;
                if (!((id = k) == 27 || id == 28 || id == 36 || id == 26)) {
                    GameScreen.sprites[k] = null;
                }
            }
        }
        Actor.world = null;
        GameScreen.tileColumnOffset = 0;
        GameScreen.tileRowOffset = 0;
        for (int l = 0; l < 600; ++l) {
            if (GameScreen.drawList[l] != null) {
                // Each entity's data is detached before its slot is nulled.
                GameScreen.drawList[l].data = null;
                GameScreen.drawList[l] = null;
            }
        }
        if (GameScreen.actorPool != null) {
            for (int i = 0; i < GameScreen.actorPool.length; ++i) {
                GameScreen.actorPool[i] = null;
            }
            GameScreen.actorPool = null;
        }
        Actor.focusX = -1;
        Actor.focusY = -1;
        Actor.isSwitched = false;
        GameScreen.energy = 0;
        GameScreen.imageCache2 = null;
        GameScreen.handler = null;
        Actor.cachedLayer = null;
        for (int i = 0; i < activeCount; ++i) {
            GameScreen.activeList[i] = null;
        }
        activeCount = 0;
        Actor.counter = 0;
        GameScreen.lastActor = null;
        GameScreen.player = null;
        player2 = null;
        System.gc();
    }

    /*
     * Static game-wide state and the menu controller, tied together by menu, save and actor helpers.
     * handleMenuAction runs the menu stack: it reads keys, opens or resolves confirmation prompts, and
     * acts on the item code under the cursor through pushMenu, popMenu, startLevelAt and setState. Menu
     * actions read and write the saveData byte image and persist it with store(true). Actors live in a
     * fixed table that reuses freed indices, with lookups by type or id and a separate mark list
     * capped at ten. saveActor packs one actor into entityData as a fixed 19-byte record.
     */
    
    /**
     * Every field and method here is static, so all screens and actors share one copy of this state.
     */

    /**
     * previousState is what item code 12 returns to when it resumes via setState.
     */
    /**
     * Copied back into Actor.timeBase whenever play resumes from the pause menu.
     */
    private static long pausedTime;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    public static int[] musicData;
    public static int[] soundData;
    /**
     * While true, processInput reacts only to the accept and cancel keys of the prompt and ignores
     * navigation.
     */
    private static int[] scratchValues;
    private static int pauseCounter;
    private static int selectedLevel;
    private static int[] menuOffsets;
    /**
     * Indexes a row of commandTable; when it is 0, processInput resets scrollOffset.
     */
    /**
     * One row per menu id; each value is an item code that the switch in processInput acts on.
     */
    private static boolean chooseLevel;
    private static Actor focusedActor;
    static boolean overlayShown;
    private static Menu hintMenu;
    static boolean showHint;
    private static int overlayTimer;
    /**
     * Byte 2 holds the inverted hints flag, byte 3 the last slot, bytes 4 and 5 whether slots 1
     * and 2 can be used, and bytes 6, 12 and 15 plus the slot hold per-slot values. Per-level
     * bytes begin at 18 + slot * levelCount.
     */
    /**
     * Start of the per-slot, per-level score shorts, two bytes each, laid out slot-major like the
     * per-level bytes.
     */
    private static boolean dataChanged;
    /**
     * Holds at most 600 entries; removed entries stay null, so every scan checks for null.
     */
    /**
     * Stack of indices freed by removeActor, reused by addActor before the table grows.
     */
    private static int[] freeSlots;
    private static int freeCount;
    /**
     * Holds at most ten actors, as mark enforces.
     */
    private static int markedCount;
    private static int lastEntry;
    private static int entryCount;

    /**
     * Handles one frame of input for the given menu id. It checks three cases in turn: an open
     * confirmation prompt, the cancel key, and the select key (or an animation already running).
     */
    private static void handleMenuAction(int menu) {
        if (confirmOpen) {
            // A confirmation prompt is open: cancel or accept it
            if (isKeyPressed(131072)) {
                confirmOpen = false;
                animFrame = 0;
                playSound(25, 1);
            } else if (isKeyPressed(262144)) {
                playSound(19, 1);
                confirmOpen = false;
                // Item code 8, or accepting on menu id 0 or 3, skips the per-code actions and
                // moves to state 11 with a 10-tick timer.
                if (commandTable[menu][cursor] != 8 && menuId != 0 && menuId != 3) {
                    if (commandTable[menu][cursor] != 146 && commandTable[menu][cursor] != 13) {
                        if (commandTable[menu][cursor] == 147) {
                            popMenu();
                            restoreState(true);
                            pauseState[0] = 0;
                        } else if (commandTable[menu][cursor] == 0) {
                            popMenu();
                            setState(40);
                        } else if (commandTable[menu][cursor] == 81) {
                            // Wipe all saved data but keep the first two bytes
                            byte byte0 = saveData[0];
                            byte byte1 = saveData[1];
                            saveData = new byte[512];
                            coinBase = 0;
                            BaseCanvas.putByte(saveData, 0, byte0);
                            BaseCanvas.putByte(saveData, 1, byte1);
                            store(true);
                            hintsEnabled = true;
                            dataChanged = true;
                            for (int i = 0; i < flagTable.length; i++) {
                                flagTable[i] = 0;
                            }
                            cursor++;
                            animFrame = 0;
                            lastEntry = -1;
                            entryCount = 0;
                            statusText = getString(0, 179);
                            messageTimer = 30;
                        } else if (commandTable[menu][cursor] == 30 || commandTable[menu][cursor] == 31 || commandTable[menu][cursor] == 32) {
                            // Clear the selected save slot
                            popMenu();
                            // Clears the slot's bytes at offsets 6, 12 and 15, then each level's
                            // byte and score. With levelCount 10, slot 2 and level 3, the byte
                            // sits at 18+20+3=41 and the score at scoreOffset+40+6, since the
                            // multiply binds tighter than the shift.
                            BaseCanvas.putByte(saveData, 6 + saveSlot, (byte) 0);
                            BaseCanvas.putByte(saveData, 12 + saveSlot, (byte) 0);
                            BaseCanvas.putByte(saveData, 15 + saveSlot, (byte) 0);
                            for (int i = 0; i < cellCount; i++) {
                                BaseCanvas.putByte(saveData, 18 + saveSlot * cellCount + i, (byte) 0);
                                putShort(saveData, saveOffsetScores + (saveSlot * cellCount << 1) + (i << 1), (short) 0);
                            }
                            coinBase = 0;
                            putInt(saveData, gridStart, coinBase);
                            store(true);
                            dataChanged = true;
                            startLevelAt(0);
                        }
                    } else {
                        // Code 146 pops a menu before quitting, while code 13 quits from the
                        // current menu.
                        if (commandTable[menu][cursor] == 146) {
                            popMenu();
                        }
                        restoreState(false);
                        pauseState[0] = 0;
                    }
                } else {
                    gameMode = 11;
                    stateTimer = 10;
                    exitCountdown = stateTimer;
                }
            }
        } else if (isKeyPressed(131072) && !locked) {
            // On menus 0 and 3, cancel opens a confirmation instead of leaving.
            if (menu == 0 || menu == 3) {
                confirmOpen = true;
                playSound(19, 1);
            }
            if (menu != 8 && menu != 2 && menu != 7 && menu != 5 && menu != 6 && menu != 4) {
                // Cancel on menu 1 resumes play only when the cursor is not on entry 0, restoring
                // the paused time base.
                if (menu == 1 && cursor != 0) {
                    pauseCounter = 0;
                    stopSound();
                    setState(8);
                    Actor.timeBase = pausedTime;
                    playSound(25, 1);
                } else if (menu == 9) {
                    popMenu();
                    playSound(25, 1);
                }
            } else {
                popMenu();
                if (menu == 5) {
                    // Leaving menu 5 returns to menu id 3 only if the current slot's stored page
                    // is between 1 and levelCount-1. For example, with levelCount 10, page 4 gives
                    // 3 while pages 0 and 10 give 0.
                    if (saveData[12 + saveData[3]] != 0) {
                        if (saveData[12 + saveData[3]] < cellCount) {
                            menuId = 3;
                        } else {
                            menuId = 0;
                        }
                    } else {
                        menuId = 0;
                    }
                } else if (menu == 6) {
                    stopSound();
                }
                playSound(25, 1);
            }
        } else if (isKeyPressed(65568) || (isKeyPressed(327712) && menu != 0 && menu != 3) || locked) {
            // Menus 0 and 3 treat codes 151, 2, 4, 192, 28 and 155 specially; everything else only
            // plays the select sound here.
            if ((menu != 0 && menu != 3) || (commandTable[menu][cursor] != 151 && commandTable[menu][cursor] != 2 && commandTable[menu][cursor] != 4
                    && commandTable[menu][cursor] != 192 && commandTable[menu][cursor] != 28 && commandTable[menu][cursor] != 155)) {
                if (menu != 2 && menuId < commandTable.length && commandTable[menuId][cursor] != 149 && commandTable[menuId][cursor] != 24) {
                    boolean bool = true;
                    // Slots 1 and 2 stay silent while saveData[4] or saveData[5] is zero, matching
                    // the early returns in cases 30 to 32.
                    if (commandTable[menu][cursor] == 31 && saveData[4] == 0) {
                        bool = false;
                    }
                    if (commandTable[menu][cursor] == 32 && saveData[5] == 0) {
                        bool = false;
                    }
                    if (bool) {
                        playSound(19, 1);
                    }
                }
            } else {
                if (!isKeyPressed(65568) && !locked) {
                    return;
                }
                if (commandTable[menu][cursor] != 28 && commandTable[menu][cursor] != 155) {
                    // Play the entry's selection animation before acting on it
                    Actor actor = loadedSprites[slotTypeFor(cursor)];
                    if (actor.animator.getAnimation() == actor.getParam(2) + 1) {
                        actor.setAnimation(actor.animator.getAnimation() + 1, 1, true);
                        locked = true;
                        playSound(19, 1);
                    }
                    if (!actor.animator.isFinished()) {
                        return;
                    }
                    locked = false;
                } else {
                    boolean bool = true;
                    if (commandTable[menu][cursor] == 31 && saveData[4] == 0) {
                        bool = false;
                    }
                    if (commandTable[menu][cursor] == 32 && saveData[5] == 0) {
                        bool = false;
                    }
                    if (bool) {
                        playSound(19, 1);
                    }
                }
            }
            // On menu 2 the cursor is the level index; three menu levels are popped before that
            // page opens.
            if (menu == 2) {
                playSound(19, 1);
                int i = cursor;
                popMenu();
                popMenu();
                popMenu();
                startLevelAt(i);
                return;
            }
            switch (commandTable[menu][cursor]) {
                case 0:
                    confirmOpen = true;
                    break;

                case 1:
                    pushMenu();
                    cursor = 0;
                    menuId = 4;
                    menuMode = 0;
                    chooseLevel = false;
                    break;

                case 2:
                    menuMode = 0;
                    // Continues the slot recorded in saveData[3], opening the page stored for it
                    // at offset 12.
                    saveSlot = saveData[3];
                    currentRow = saveSlot;
                    startLevelAt(saveData[12 + saveSlot]);
                    break;

                case 3:
                    menuMode = 0;
                    pushMenu();
                    cursor = 0;
                    menuId = 4;
                    chooseLevel = true;
                    break;

                case 4:
                    pushMenu();
                    cursor = 0;
                    // Opens menu id 6 when in state 14, otherwise menu id 5.
                    menuId = gameMode == 14 ? 6 : 5;
                    break;

                case 6:
                    pushMenu();
                    cursor = 0;
                    menuId = 7;
                    break;

                case 7:
                    pushMenu();
                    setState(6);
                    break;

                case 8:
                    confirmOpen = true;
                    break;

                case 12:
                    setState(returnState);
                    pauseCounter = 0;
                    Actor.timeBase = pausedTime;
                    break;

                case 13:
                    // Outside menu modes 0 and 3 this item asks for confirmation; inside them it
                    // opens menu id 8.
                    if (menuMode != 0 && menuMode != 3) {
                        confirmOpen = true;
                        break;
                    }
                    pushMenu();
                    cursor = 0;
                    menuId = 8;
                    break;

                case 24:
                    soundEnabled = !soundEnabled;
                    if (soundEnabled) {
                        // Turning sound on stops current sound and blocks the calling thread for
                        // 500 ms before playing the confirm sound.
                        stopSound();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception exception) {
                        }
                        playSound(19, 1);
                    }
                    animFrame = 0;
                    break;

                case 28:
                    if (Profile.isReady()) {
                        setLoadStep(0);
                        pushMenu();
                        setState(7);
                        Profile.showMessage(getString(0, 26) + "...", 0);
                    }
                    break;

                case 30:
                case 31:
                case 32:
                    saveSlot = cursor;
                    currentRow = saveSlot;
                    // Locked slots 1 and 2 ignore the selection entirely.
                    if (saveSlot == 1 && saveData[4] == 0) {
                        return;
                    }
                    if (saveSlot == 2 && saveData[5] == 0) {
                        return;
                    }
                    if (chooseLevel) {
                        // Levels up to one past the slot's progress byte can be chosen, capped at
                        // levelCount. Progress 4 with levelCount 10 gives 5, and progress 10 gives
                        // 10.
                        itemTotal = saveData[6 + saveSlot] + 1;
                        if (itemTotal > cellCount) {
                            itemTotal = cellCount;
                        }
                        pushMenu();
                        cursor = 0;
                        menuId = 2;
                        break;
                    }
                    // A slot with progress needs confirmation, and accepting it runs the
                    // slot-clearing path above; an empty slot starts at page 0 directly.
                    if (saveData[6 + saveSlot] > 0) {
                        confirmOpen = true;
                        break;
                    }
                    popMenu();
                    startLevelAt(0);
                    selectedLevel = 0;
                    break;

                case 47:
                case 48:
                    pageSet = cursor;
                    pushMenu();
                    setState(5);
                    cursor = 0;
                    break;

                case 81:
                    confirmOpen = true;
                    break;

                case 88:
                    hintsEnabled = !hintsEnabled;
                    animFrame = 0;
                    // Stored inverted: 0 means hints are on.
                    BaseCanvas.putByte(saveData, 2, (byte) (hintsEnabled ? 0 : 1));
                    store(true);
                    break;

                case 145:
                    Actor.altMode = !Actor.altMode;
                    break;

                case 146:
                case 147:
                    confirmOpen = true;
                    break;

                case 148:
                    popMenu();
                    break;

                case 149:
                    musicEnabled = !musicEnabled;
                    animFrame = 0;
                    if (!musicEnabled) {
                        // stopSound runs while musicEnabled reads true; the flag is then cleared
                        // and currentMusic set to -1.
                        musicEnabled = true;
                        stopSound();
                        musicEnabled = false;
                        lastFocus = -1;
                        break;
                    }
                    if (gameMode == 2) {
                        playMusic(0, 1);
                        break;
                    }
                    if (gameMode == 14) {
                        // In state 14 soundEnabled is forced on just for the playMusic call, then
                        // put back.
                        boolean bool = soundEnabled;
                        soundEnabled = true;
                        playMusic(8, 1);
                        soundEnabled = bool;
                    }
                    break;

                case 151:
                    menuMode = 3;
                    saveSlot = 0;
                    currentRow = saveSlot;
                    startLevelAt(0);
                    break;

                case 155:
                    pushMenu();
                    setState(33);
                    Profile.open();
                    break;

                case 157:
                    pushMenu();
                    setState(26);
                    break;

                case 192:
                    pushMenu();
                    cursor = 0;
                    menuId = 9;
                    break;

                default:
                    break;
            }
        }
        if (cursor == 0) {
            lastInput = 0;
        }
    }

    private static void startLevelAt(int page) {
        cachedImage = null;
        // A negative page maps to the first page id; otherwise page must be a valid index into
        // pageIds.
        agentIndex = page < 0 ? cursorTable[0] : cursorTable[page];
        setState(9);
    }

    private static void showOverlay() {
        // 42 is the number of ticks the overlay stays up once shown.
        overlayTimer = 42;
        overlayShown = true;
    }

    public static void setFocusedActor(Actor actor) {
        focusedActor = actor;
    }

    private static void clearFocusedActor() {
        // The old focused actor gets unfocus() before the reference is dropped.
        if (focusedActor != null) {
            focusedActor.unfocus();
        }
        focusedActor = null;
    }

    private static void updateDialog() {
        // The hint Menu is built lazily from sprites[0] and plays animation 7 or 8 depending on
        // progress flag 38. showHint clears itself once the animation finishes, and nothing runs
        // in state 14.
        if (showHint && gameMode != 14) {
            if (hintMenu == null && hudSprites[0] != null) {
                hintMenu = new Menu(hudSprites[0].animation, 0, 0);
            }
            if (hintMenu != null) {
                if (flagTable[getItemIndex(38)] == 1) {
                    hintMenu.setAnimation(7, 1);
                } else {
                    hintMenu.setAnimation(8, 1);
                }
                hintMenu.update();
                hintMenu.drawCurrentFrame();
                if (hintMenu.isFinished()) {
                    showHint = false;
                }
            }
        }
    }

    // Draws a number digit by digit; digit frames start at baseFrame
    private static void drawNumber(Graphics g, Animation font, int baseFrame, int number, int x, int y) {
        font.getFrameWidth(baseFrame);
        int divisor = 1000000;
        // Shrinks divisor until the leading digit is nonzero, stopping at 1. For 305 it stops at
        // 100 and draws 3, 0, 5; for 0 it stops at 1 and draws a single 0.
        while (number / divisor == 0 && (divisor /= 10) > 1) {
        }
        for (; divisor > 0; divisor /= 10) {
            font.drawFrame(g, baseFrame + number / divisor, x, y, 0, 0, 0);
            x += font.getFrameWidth(baseFrame + number / divisor);
            number %= divisor;
        }
    }

    public static void addActor(Actor actor) {
        // -98 means the actor has no save slot, so removeActor leaves actorSlots alone for it.
        actor.saveIndex = -98;
        if (freeCount > 0) {
            // Freed indices are reused last-freed first; when none are free and 600 are in use,
            // the actor is dropped without notice.
            actors[freeSlots[--freeCount]] = actor;
            return;
        }
        if (actorCount >= 600) {
            return;
        }
        actors[actorCount++] = actor;
    }

    public static void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                // Actors loaded from a save slot mark that slot with -99 when removed.
                if (actor.saveIndex != -98) {
                    bestBuffer[actor.saveIndex] = -99;
                }
                // The table index is pushed onto freeSlots after disposal; actorCount is never
                // lowered.
                actors[i].release();
                actors[i] = null;
                freeSlots[freeCount++] = i;
                return;
            }
        }
    }

    /**
     * Returns the first live actor of the type in table order, or null.
     */
    public static Actor getActor(int type) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].kind == type) {
                return actors[i];
            }
        }
        return null;
    }

    public static Actor findActorById(int id) {
        Actor found = null;
        // Ids of zero or below never match. The player is checked before the table, and only in
        // state 27 are menu actors searched too.
        if (id <= 0) {
            return null;
        }
        if (player != null && player.id == id) {
            found = player;
        } else {
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != null && actors[i].id == id) {
                    return actors[i];
                }
            }
        }
        if (gameMode == 27 && found == null && loadedSprites != null) {
            for (int i = 0; i < loadedSprites.length; i++) {
                if (loadedSprites[i] != null && loadedSprites[i].id == id) {
                    return loadedSprites[i];
                }
            }
        }
        return found;
    }

    public static Actor[] findAllByType(int type) {
        // The first pass counts matches so the result can grow past its minimum length of 15;
        // unused entries stay null. For type 140, actors at x 0 are skipped.
        int count = 0;
        for (int i = 0; i < drawCount; i++) {
            if (drawList[i] != null && drawList[i].kind == type && (type != 140 || drawList[i].screenX != 0)) {
                count++;
            }
        }
        Actor[] result;
        if (count > 15) {
            result = new Actor[count];
        } else {
            result = new Actor[15];
        }
        int count2 = 0;
        // If the player has the type, only the player is returned, in entry 0.
        if (player != null && player.kind == type) {
            result[0] = player;
            return result;
        }
        for (int i = 0; i < drawCount; i++) {
            if (drawList[i] != null && drawList[i].kind == type && (type != 140 || drawList[i].screenX != 0)) {
                result[count2++] = drawList[i];
            }
        }
        return result;
    }

    private static void addActive(Actor actor) {
        // Re-marking an actor does nothing, and an eleventh actor is refused.
        for (int i = 0; i < markedCount; i++) {
            if (markedActors[i] == actor) {
                return;
            }
        }
        if (markedCount >= 10) {
            return;
        }
        markedActors[markedCount++] = actor;
        actor.setMarkState(0);
    }

    private static void removeActive(Actor actor) {
        for (int i = 0; i < markedCount; i++) {
            if (actor == markedActors[i]) {
                // Only the entry is nulled; markedCount is not lowered, so the gap stays until
                // release.
                markedActors[i] = null;
            }
        }
    }

    private static void clearActive() {
        for (int i = 0; i < markedCount; i++) {
            Actor actor;
            if ((actor = markedActors[i]) != null) {
                // Each still-marked actor gets mark state 1 and loses bit 0x200 of its flags
                // before the list empties.
                actor.setMarkState(1);
                actor.flags &= ~0x200;
                markedActors[i] = null;
            }
        }
        markedCount = 0;
    }

    private static Actor findMarked(int id) {
        for (int i = 0; i < markedCount; i++) {
            if (markedActors[i] != null && markedActors[i].id == id) {
                return markedActors[i];
            }
        }
        return null;
    }

    // Writes the actor's state as a 19-byte record at the given index
    public static void saveActor(Actor actor, int index) {
        int x = actor.screenX;
        int y = actor.screenY;
        // Actors that do not use a position store their animation and frame in the x and y fields
        // instead.
        if (!actor.usesPosition()) {
            x = actor.animator.getAnimation();
            y = actor.animator.getFrame();
        }
        // Record 3 starts at byte 57. The layout is shorts at 0, 2, 4 and 6, ints at 8 and 12, and
        // the target id short at 16.
        int offset = index * 19;
        putShort(entityData, offset, (short) x);
        putShort(entityData, offset + 2, (short) y);
        putShort(entityData, offset + 4, (short) actor.startX);
        putShort(entityData, offset + 6, (short) actor.startY);
        if (actor.kind == 21) {
            // For type 21, params[7] is first copied into value so that is what gets saved.
            actor.param = actor.params[7];
            putInt(entityData, offset + 8, actor.param);
        } else {
            putInt(entityData, offset + 8, actor.param);
        }
        putInt(entityData, offset + 12, actor.flags);
        // With no target, bytes 16 and 17 keep whatever they held before.
        if (actor.linkedEntity != null) {
            putShort(entityData, offset + 16, (short) actor.linkedEntity.id);
        }
    }


    // Forwarders to the methods above.
    static void putInt(byte[] data, int pos, int value) { writeInt(data, pos, value); }
    static void drawFontString(Animation font, Graphics g, String text, int x, int y, int anchor) { drawText(font, g, text, x, y, anchor); }
    static void popMenu() { popMenuState(); }
    static void store(boolean save) { syncSaveData(save); }
    static void resetState(int set) { loadLayout(set); }
    static void drawPanel(Graphics g, int x, int y, int w, int h, int color) { drawFade(g, x, y, w, h, color); }
    static void drawLayout() { updateAll(); }
    static void clearAll() { updateAll(); }
    static void clearHud() { updateAll(); }
    static void loadMenuPack(int pack) { loadSpriteSets(); }
    static void resetAll() { Actor.resetAll(); }
    static void startCinematic(short id, boolean isAuto, short fade) { startCinematic(indexOfCinematic(id), isAuto, fade != 0); }

    /** The title picture while it is loaded (drawn by BaseCanvas.drawBackdrop), else null. */
    static Image backdrop() {
        return background;
    }

    /** Boot: empty sprite-set slots, the sounds and the saved data; Preloader.init loads string table 0. */
    private static void initSystem() {
        initData();
        loadFonts();
        loadSounds();
        syncSaveData(false);
        fadeFinished = true;
        stringSlots = 20;
        stringTable = new String[stringSlots];
        // frames of a screen fade (state 22 and the death fade set the same value)
        fadeSpeed = 10;
        // about two seconds, so that the splash's set-up frames 1, 3 and 6 all run
        splashFrames = 30;
        // one entry a page: help pages are layouts 8.., about pages layouts 20..
        helpPages = new int[4];
        aboutPages = new int[4];
        // the level intro's description area, from y 80 down to the loading panel
        textAreaHeight = 150;
        // music of each level in play order: tracks 1 to 5 (0 is the title's, 7 danger, 8 pause)
        levelMusic = new int[] {1, 2, 3, 4, 5, 1, 2, 3, 4};
        // the camera request: x at 0, the other values at the slots named for them
        targetYSlot = 1;
        deltaXSlot = 2;
        deltaYSlot = 3;
        stateSlot = 4;
        prioritySlot = 5;
        cameraTarget = new int[6];
        boundsRect = new int[4];
        viewRect = new int[4];
        clipRect = new int[4];
        pauseState = new int[1];
        // the results panel (layout 7): labels 1 to 3 and values 5 to 7 appear in stages,
        // 4 is the score and 8 the total
        resultsRow2Label = 1;
        resultsCoinsLabel = 2;
        resultsTimeLabel = 3;
        resultsKillsValue = 4;
        resultsRow2Value = 5;
        resultsCoinsValue = 6;
        resultsTimeValue = 7;
        resultsTotalValue = 8;
    }

    /** Language 0 is English, the language the string tables hold. */
    private static void selectLanguage(int language) {
        languageCode = "EN";
    }

    /** Splash frame 3: string table 0, which the prompts read through getString(0, ...), unless already loaded. */
    private static void initStrings() {
        Preloader.init();
    }

    private static void setLoading(boolean on) {
        loading = on;
    }

    private static boolean hasPendingLoad() {
        return loading;
    }

    private static void setLoadStep(int step) {
        loadStep = step;
    }

    private static void requestRedraw() {
        redrawNeeded = true;
    }

    /** A tutorial step is waiting for its key or has just been satisfied. */
    private static boolean isTutorialActive() {
        return tutorialKey > 0 || tutorialStepDone;
    }

    /** Ends the satisfied step so play resumes; the next step is whatever sets tutorialKey. */
    private static void advanceTutorial() {
        if (tutorialStepDone) {
            tutorialStepDone = false;
            tutorialPressCount = 0;
            tutorialPaused = false;
        }
    }

    /** One frame of play: cinematics, actors, fire effects and the camera. */
    private static void updateLevel() {
        updateScripts();
        updatePool();
        dispatchEntities();
        updateFire();
        updateCamera(0);
    }

    /** After the player's death: fade to black, then drawTransition moves on to state 12. */
    private static void updateGameOver() {
        if (!autoAdvance) {
            autoAdvance = true;
            fadeFinished = false;
            fadeTick = 0;
            fadeSpeed = 10;
            needsForcedRedraw = 0;
            fadeColor = 0;
        }
    }

    /** Starts the ending walk, after which tick() moves on to the results (state 15). */
    private static void startLevelEnding() {
        if (endingTimer == 0) {
            endingTimer = 1;
        }
    }

    /** Per-level timers, cleared when a level starts. */
    private static void clearTimers() {
        endingTimer = 0;
        effectTimer = 0;
        vibrateTime = 0;
        autoAdvance = false;
        fadeFinished = true;
    }

    /** The round is over: the level's music stops before the level is released. */
    private static void commitRound() {
        stopMusic();
    }

    private static boolean hasOverlay() {
        return backdropColor != 0;
    }

    private static void drawOverlay() {
        drawOverlay(graphics);
    }

    /** The overlay that showOverlay raises: a dark veil while overlayShown lasts. */
    private static void drawOverlay(Graphics g) {
        if (overlayShown && g != null) {
            drawFade(g, 0, 0, Screen.WIDTH, Screen.HEIGHT, 0x60000000);
        }
    }

    /** Counts the overlay down; it closes when overlayTimer runs out. */
    private static void releaseDialog() {
        if (overlayShown && --overlayTimer <= 0) {
            overlayShown = false;
        }
    }

    /** Blend weight 0..100 as a factor in 1/256 units. */
    static int weight(int blend) {
        return blend * 256 / 100;
    }

    static int redScale(int scale) {
        return scale;
    }

    static int greenScale(int scale) {
        return scale;
    }
}
