/*
 * Holds the game's global state in static fields and builds a full-screen canvas that ties that
 * state to the display life cycle. The static initializer sizes the shared tables: actor pools,
 * sound slots, text ids, tier values, and a chain of byte offsets laid end to end. The constructor
 * binds keys, sets up the touch regions and starts the Metrics runnable on its own thread.
 * hideNotify saves the current page and stops music; showNotify then restores that page or moves
 * to state 14, depending on gameMode. The helpers either scale an image into size variants and
 * choose one by screen width, or map agentIndex back to a slot through cursorTable.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly every field is static, so all instances and every other class that reads these fields
 * share one copy of the game state.
 */
final class GameScreen extends BaseCanvas implements Drawable, Screen, Runnable {
    static Animation smallFont;
    static Animation backMenu;
    private static Sprite[] menuSprites = null;
    private static Sprite arrowSprite = null;
    /**
     * Fixed at six entries; the array is created here but never filled in this class body.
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
    private static int previousMode;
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
    public static Actor hero;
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
    private static int[] lookupTable;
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
     */
    static final int[] directionMap;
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
    public static int[] itemCounts;
    public static boolean inventoryOpen;
    private static int inventoryCursor;
    private static int[] startStats;
    /**
     * tierPrices, tierBonuses, tierRewards, tierHealth and tierDamage each hold three values, so
     * one tier index from 0 to 2 selects a matching entry in all five.
     */
    private static final int[] tierPrices;
    private static final int[] tierBonuses;
    private static final int[] tierRewards;
    private static final int[] tierHealth;
    private static final int[] tierDamage;
    public static int levelsUnlocked;
    public static int levelsCompleted;
    private static int selectedIndex2;
    private static int[][] animationGroups;
    private static final int[] groupDefaults;
    private static final int[] textIds;
    private static final int[] altTextIds;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotWidth;
    private static int[] slotHeight;
    private static int activeSlot;
    private static int[] slotOrder;
    private static int slotTimer;
    private static boolean slotChanged;
    static int pageIndex;
    private static boolean firstRun;
    private static boolean skipIntro;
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
    private static int[] cacheTable;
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
    private static byte[] byteTable;
    private static int offsetA;
    private static int offsetB;
    private static int saveOffsetScores;
    private static int offsetC;
    private static int offsetD;
    private static int offsetE;
    private static int dataPos;
    private static int offsetF;
    private static int saveOffsetRow;
    private static int gridOffset;
    private static int offsetG;
    private static int offsetH;
    private static int bestScoreSlot;
    private static int bestLaneSlot;
    private static int winSlot;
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
    private static boolean leftPressed;
    private static boolean musicEnabled;
    private static int soundCount;
    private static int lastFocus;
    private static int lastSoundId;
    /**
     * Holds a saved page value, with -1 meaning nothing is saved. hideNotify writes it from
     * lastFocus, and showNotify passes it to setPage and then clears it back to -1.
     */
    private static int cursorX2;
    /**
     * Second argument that showNotify passes to setPage alongside cursorX2; it is copied from
     * lastSoundId in hideNotify.
     */
    private static int savedLevel2;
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
    private static String[] messages;
    private static int[] messageX;
    private static int[] messageY;
    private static int[] scrollFrame;
    private static int[] scrollLimits;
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
    private static int[] touchState;
    public static Actor partnerActor;
    public static Actor targetActor;
    public static Actor bossActor;
    public static Actor cameraActor;
    public static Actor pickupActor;
    private static Actor heldActor;
    public static Actor doorActor;
    /**
     * Capacity of 600, the same as visibleActors and actorDepths. actorCount and visibleCount must
     * stay at or below 600 or indexing these arrays will throw.
     */
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] visibleActors;
    public static int visibleCount;
    private static int actorIterator;
    private static int spawnCursor;
    private static int spawnLimit;
    private static int[] actorDepths;
    private static int removedCount;
    /**
     * Room for only ten entries, separate from the 600-entry actor pools.
     */
    private static Actor[] removedActors;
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
    private static int[] effectIds;
    private static short[] effectDurations;
    static byte[] effectStates;
    private static short[] effectSounds;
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
        lookupTable = new int[500];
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
        directionMap = new int[]{0, 2, 4, 3, 1, 2, 4, 1, 1};
        int[] weights = {1, 2, 3, 4, 5, 3, 2, 1};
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
        itemCounts = new int[6];
        inventoryOpen = false;
        inventoryCursor = 0;
        startStats = new int[]{1, 3, 0, 2, 4, 5, 0, 1, 29};
        tierPrices = new int[]{200, 300, 500};
        tierBonuses = new int[]{50, 100, 150};
        tierRewards = new int[]{150, 200, 300};
        tierHealth = new int[]{100, 150, 200};
        tierDamage = new int[]{50, 100, 150};
        levelsUnlocked = 0;
        levelsCompleted = 0;
        // Ten groups of different lengths, with one entry in groupDefaults for each, so a group
        // index from 0 to 9 addresses both arrays.
        animationGroups = new int[][]{{151, 192, 4, 28}, {12, 13, 4, 157, 6, 0, 8}, {10}, {2, 192, 4, 28}, {30, 31, 32},
                {149, 24, 81, 6, 7}, {149, 24}, {47, 48}, {147, 146}, {1, 3}};
        groupDefaults = new int[]{0, -1, 3, 0, 80, 4, 4, 6, -1, 192};
        // textIds and altTextIds both hold twelve ids, and each repeats its last id in the final
        // slot, so indexes 10 and 11 resolve to the same text.
        textIds = new int[]{2048, 2049, 2050, 2051, 2052, 2053, 2054, 2055, 2056, 2057, 2058, 2058};
        altTextIds = new int[]{2059, 2061, 2060, 2064, 2062, 2063, 2065, 2066, 2067, 2068, 2069, 2069};
        slotX = new int[8];
        slotY = new int[8];
        slotWidth = new int[8];
        slotHeight = new int[8];
        activeSlot = -1;
        slotChanged = false;
        pageIndex = 0;
        firstRun = true;
        int[] positions = {373, 375, 145, 480, 465, 435, 231, 490, 430, 300, 510};
        skipIntro = false;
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
        cacheTable = new int[111];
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
        byteTable = new byte[512];
        // Running offsets: each section starts where the previous one ends
        levelSlot = (offsetJ = (offsetI = (gridStart = (winSlot = (bestLaneSlot = (bestScoreSlot = (offsetH = (offsetG = (gridOffset = (saveOffsetRow = (offsetF = (dataPos = (offsetE = (offsetD = (offsetC = (saveOffsetScores = (offsetB = (offsetA = 18
                + cellCount) + cellCount) + cellCount) + (cellCount << 1)) + (cellCount << 1)) + (cellCount << 1)) + (cellCount << 1)) + cellCount) + (cellCount << 1)) + (cellCount << 1))
                + (cellCount << 1)) + (cellCount << 1)) + (cellCount << 1)) + 2) + 2) + 2) + 4) + 1) + 1;
        completed = false;
        soundMimeTypes = new String[34];
        String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", "audio/amr"};
        leftPressed = true;
        musicEnabled = true;
        soundCount = 33;
        lastFocus = -1;
        lastSoundId = -1;
        cursorX2 = -1;
        savedLevel2 = -1;
        soundLoaded = false;
        soundPlaying = false;
        // Sized to 34 to match soundMimeTypes, while soundCount is set to 33.
        soundStreams = new ByteArrayInputStream[34];
        weightTable = new int[]{1, 2, 3, 4, 5, 3, 2, 1};
        soundPriorities = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 4, 4, 4, 2, 2, 5, 2, 2, 3, 2, 2, 2, 5, 3, 3, 5, 4, 4, 4, 3, 4, 2,
                4, 1};
        messages = new String[15];
        messageX = new int[15];
        messageY = new int[15];
        scrollFrame = new int[2];
        scrollLimits = new int[2];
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
        touchState = new int[4];
        actors = new Actor[600];
        visibleActors = new Actor[600];
        actorDepths = new int[600];
        removedCount = 0;
        removedActors = new Actor[10];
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
        effectIds = new int[]{161, 159, 169, 163, 165, 167};
        // Twelve durations against six effectIds, effectStates and effectSounds, so this array is
        // twice the length of the others.
        effectDurations = new short[]{400, 800, 300, 600, 300, 600, 300, 600, 300, 600, 300, 600};
        effectStates = new byte[]{0, 0, 0, 0, 0, 0};
        effectSounds = new short[]{37, 38, 39, 40, 41, 42};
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
    private static Image[] scaleImageParts(Image image, int[] widths, int[] heights) {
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
    private static int[] buildThresholds(int divCount, int startPct, int stepPct) {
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
        String str1 = ((MIDlet) GloftTITA.midlet).getAppProperty("HAS-BLOOD");
        if (str1 != null && str1.length() == 1) {
            Actor.bloodEnabled = str1.startsWith("0");
        }
        // Must follow the property check so that active picks up the value the property may have
        // just set.
        this.active = Actor.bloodEnabled;
        keyMask = 0;
        pointerX = 0;
        pointerY = 0;
        touchX = 0;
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
            cursorX2 = lastFocus;
            savedLevel2 = lastSoundId;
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
                selectedIndex2 = 0;
                enterState(14);
            } else if (hasActiveTracks() && needsFlush) {
                if (cursorX2 != -1) {
                    setPage(cursorX2, savedLevel2);
                    cursorX2 = -1;
                }
            } else if (gameMode == 19) {
                if (cursorX2 != -1) {
                    setPage(cursorX2, savedLevel2);
                    cursorX2 = -1;
                }
                selectedIndex2 = 0;
                enterState(14);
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
                setPage(0, 1);
                cursorX2 = -1;
            }
        }
        // Runs on every show, including mode 9, so key or pointer state left over from before the
        // hide is cleared.
        resetInput();
    }
}
