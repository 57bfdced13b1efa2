/*
 * Loads, builds and frees one level, all through static state shared with Actor, Menu and
 * BaseCanvas. A caller drives runLoadStep with increasing step numbers, and each step reads one
 * resource group, builds one sprite or finishes the map, until a step above 131 returns true. Step
 * 131 calls loadLevel, which turns the script into actors and either writes fresh per-entity save
 * records or replays saved ones from entityData. clearLevel drops the actors and reverts tile
 * edits made during play. releaseAll also frees the map, effect tables and most sprites. Steps
 * must keep their order, because later steps read what earlier ones stored.
 */
import javax.microedition.lcdui.Image;

final class GameScreen
extends BaseCanvas
implements Drawable, Screen, Runnable {
    static Animation smallFont;
    static Animation backMenu;
    private static Sprite arrowSprite = null;
    /**
     * Six animation slots; the loader fills slot 0 at step 4, slot 2 at step 9 and slot 5 at step
     * 125, and releaseAll nulls every slot.
     */
    public static Animation[] animations = new Animation[6];
    private static Image cachedImage = null;
    /**
     * Indexed by sprite id 0 to 110; slot 110 is filled at step 123, and ids 26, 27, 28 and 36
     * survive releaseAll.
     */
    public static Sprite[] sprites;
    private static Image background;
    /**
     * Indexed by agentIndex at steps 5 and 8, so agentIndex must stay within 0 to 7 while loading.
     */
    private static String[] resourcePaths = {"/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16"};
    private static int mapCols;
    /**
     * Indexed by agentIndex at step 9; a code of 1 selects the sequence setup, any other code
     * selects the layer setup.
     */
    private static int[] levelCodes;
    /**
     * Four bytes per agent; step 4 reads byte (agentIndex << 2) + 1, so agent 3 reads byte 13.
     */
    private static byte[] levelConfig;
    private static int tileColumnOffset;
    private static int tileRowOffset;
    public static int levelStatus;
    public static Actor controller;
    public static int levelScore;
    public static boolean clampEnabled;
    public static int levelBonus;
    public static int levelTime;
    /**
     * Used as the undo stack of tile changes; clearLevel pops it to restore tileMap.
     */
    private static int[] lookup;
    /**
     * Top position of the undo stack; step 5 sets it to -1, which leaves the stack empty.
     */
    private static int undoTop;
    private static int mapVersion;
    /**
     * One state per agentIndex; a state of 4 switches many loading branches and zeroes the limits
     * in loadLevel.
     */
    static final int[] agentStates;
    public static int agentIndex;
    public static int energy;
    public static int menuIndex;
    private static Actor[] actorPool;
    public static int mapState;
    public static int[] slotTable;
    private static final int[] spawnTable;
    private static final int[] scoreTable;
    public static int currentRow;
    private static int hintDuration;
    private static Menu imageCache2;
    static Menu handler;
    /**
     * 600 save records of 19 bytes each: state, phase, x and y as shorts at 0, 2, 4 and 6, param
     * as an int at 8, flags as an int at 12, linkId as a short at 16, and a marker byte at 18
     * where -99 makes loadLevel drop the entity on restore.
     */
    public static byte[] entityData;
    public static byte[] spriteSlots;
    /**
     * Level script read at step 8. Each record is a count byte followed by that many little-endian
     * shorts, and both loadLevel and scanSpriteUsage parse it.
     */
    private static byte[] scriptData;
    /**
     * 111 flags, one per sprite id; a 1 makes steps 11 to 123 create that sprite.
     */
    private static int[] requiredSprites;
    public static int questionsCompleted;
    public static int questionCount;
    private static int mapWidthTiles;
    private static int mapHeightTiles;
    public static int mapWidth;
    public static int mapHeight;
    private static byte[][] tileRows;
    private static byte[][] frameData;
    /**
     * Tile grid read at step 5 with every -1 entry turned into 0; clearLevel writes undone tiles
     * back into it.
     */
    private static byte[] tileMap;
    private static byte[][][] layerFrames;
    private static short[] layerOffsetsX;
    private static short[] layerOffsetsY;
    private static int[][] layerBounds;
    private static byte[] byteTable;
    private static int creditsY;
    private static int curTime;
    /**
     * 80 ints used as 40 pairs; loadLevel marks each pair free by setting its first int to -1.
     */
    private static int[] eventQueue;
    private static int eventHead;
    private static int[] firePalette;
    /**
     * Allocated only for agents 4 and 7 at step 3; every other agent leaves the fire arrays null.
     */
    private static byte[] fireBuffer;
    private static int[] fireRow;
    public static Actor player;
    public static Actor lastActor;
    private static Actor focusActor;
    public static Actor targetActor;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] entities;
    private static int actorSlots;
    private static Actor[] activeList;
    private static int activeCount;
    private static int currentSet;
    private static boolean isLoaded;
    private static int loadProgress;
    private static String currentResource;
    /**
     * Sprite ids that steps 11 to 120 force to load when they are not already present.
     */
    private static int[] optionalSprites;

    /**
     * Builds the level's actors from scriptData. When restoring is false it also writes a fresh
     * save record for each storable actor; when true it overwrites each actor from its record. It
     * needs scriptData, byteTable and the sprites already loaded, which is why runLoadStep calls
     * it last, at step 131.
     */
    private static void loadLevel(boolean restoring) {
        Actor.frameCount = 0;
        GameScreen.mapState = 0;
        Actor.limitA = 2;
        Actor.limitB = 1;
        // Header values are used only when the header's first short is nonzero; a restore with a
        // zero header falls back to the byteTable defaults.
        if (restoring && BaseCanvas.readShort(Actor.header, 0) != 0) {
            GameScreen.questionsCompleted = Actor.header[26];
            GameScreen.questionCount = Actor.header[27];
            Actor.limitA = BaseCanvas.readShort(Actor.header, 37);
            Actor.limitB = BaseCanvas.readShort(Actor.header, 39);
            Actor.limitC = BaseCanvas.readShort(Actor.header, 41);
        } else {
            GameScreen.hintDuration = Screen.defaultHintDuration;
            // Worked example: with currentRow 1, mapCols 8 and agentIndex 2, questionsCompleted
            // comes from byte 16 and questionCount from byte 18 + 8 + 2 = 28.
            GameScreen.questionsCompleted = byteTable[15 + currentRow];
            GameScreen.questionCount = byteTable[18 + currentRow * mapCols + GameScreen.agentIndex];
            Actor.resetStats();
        }
        // Runs after both branches, so state 4 zeroes the limits even when they came from the save
        // header.
        if (GameScreen.agentStates[GameScreen.agentIndex] == 4) {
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
                spriteSlots[i] = 0;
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
                                actor.slot = recordIndex++;
                                boolean storable;
                                if (actor.kind == 118 && GameScreen.agentIndex == 8) {
                                    storable = false;
                                } else {
                                    // Kind 83 in state 20, and kind 118 when agentIndex is 8, use
                                    // a slot but never read or write a record; they still go to
                                    // addSprite below.
                                    storable = (actor.kind != 83 || actor.state != 20);
                                }
                                if (storable) {
                                    if (!restoring) {
                                        // Seeds record recordIndex - 1 from the actor's freshly
                                        // built values.
                                        writeSpriteRecord(actor, recordIndex - 1);
                                    }
                                    else {
                                        // A -99 marker drops the actor entirely: the continue
                                        // skips addSprite, so it never enters actors.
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
                                            restored.motion.setState(restored.state);
                                        }
                                        // Stored coordinates are whole units shifted left by 8
                                        // into the fixed-point position, so a stored 10 becomes
                                        // 2560.
                                        restored.setPosition(BaseCanvas.readShort(GameScreen.entityData, offset + 4) << 8, BaseCanvas.readShort(GameScreen.entityData, offset + 6) << 8);
                                        if (restoreParam) {
                                            if (restored.kind == 21) {
                                                restored.param = readInt(GameScreen.entityData, offset + 8);
                                                restored.attributes[7] = (short)restored.param;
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
                        Actor.clearCounters();
                        // The first kind-0 or kind-37 actor becomes the player, and later ones are
                        // discarded; neither kind is added to actors.
                        if (actor.kind == 0) {
                            if (GameScreen.player == null) {
                                GameScreen.player = actor;
                            }
                            continue;
                        }
                        if (actor.kind == 37) {
                            if (GameScreen.player == null) {
                                GameScreen.player = actor;
                            }
                            continue;
                        }
                        addSprite(actor);
                        // Relies on addSprite appending at actorCount - 1, and tags that entry
                        // with its script slot.
                        actors[actorCount - 1].slot = recordIndex - 1;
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
                                    linked.linkedActor = findSpriteById(linked.linkId);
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
    private static void loadMenus() {
        setResourcePath("/3");
        currentResource = "/3";
        smallFont = GameScreen.loadAnimation(2);
        for (int i = 0; i < smallFont.layerCount(); ++i) {
            smallFont.setLayer(i, 0, -1, -1);
        }
        backMenu = GameScreen.loadAnimation(3);
        for (int j = 0; j < backMenu.layerCount(); ++j) {
            backMenu.setLayer(j, 0, -1, -1);
        }
        // Tables 0 and 1 of the same resource become the width tables of smallFont and backMenu.
        final short[] shorts = (short[])BaseCanvas.loadShorts(0);
        final short[] shorts2 = (short[])BaseCanvas.loadShorts(1);
        smallFont.setWidths(shorts);
        backMenu.setWidths(shorts2);
        GameScreen.arrowSprite = GameScreen.createSprite(6);
        // currentResource is cleared before the flush, the same order the loader steps use.
        currentResource = null;
        BaseCanvas.flushResource();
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
        if (GameScreen.agentStates[GameScreen.agentIndex] != 4) {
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
                    GameScreen.unloadEffects();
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
                GameScreen.unloadEffects();
                GameScreen.loadData(GameScreen.findSlotIndexOffset());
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
                        BaseCanvas.flushResource();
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
                            GameScreen.animations[2] = GameScreen.createAnimation(code, -1, 0, 0);
                            if (code == 1) {
                                GameScreen.animations[2].setSequence(0, 1, 1);
                                GameScreen.animations[2].update();
                            } else {
                                GameScreen.animations[2].setLayer(0, 0, -1, -1);
                            }
                            // Agent 7 shows frame 1 and every other agent frame 0, loaded after
                            // the resource has been flushed.
                            final int frame = (GameScreen.agentIndex == 7) ? 1 : 0;
                            GameScreen.currentResource = null;
                            BaseCanvas.flushResource();
                            GameScreen.loadAnimationFrame(GameScreen.animations[2], frame);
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
                        if (GameScreen.agentStates[GameScreen.agentIndex] == 4) {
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
                        if ((index = step - 11) < 110 && GameScreen.agentStates[GameScreen.agentIndex] != 4) {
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
                        if (GameScreen.agentStates[GameScreen.agentIndex] == 4 && (index == 43 || index == 103)) {
                            GameScreen.requiredSprites[index] = 0;
                        }
                        if (GameScreen.requiredSprites[index] == 1) {
                            new StringBuffer().append("LOAD SPRITE ").append(index);
                            if (GameScreen.agentStates[GameScreen.agentIndex] == 4) {
                                // Under state 4, sprites 101 and 21 get their own setup, clear
                                // their flag and return early, skipping the generic setup below.
                                if (index == 101) {
                                    GameScreen.sprites[101] = GameScreen.createSprite(101);
                                    GameScreen.sprites[101].animation.setLayer(0, 0, -1, -1);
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
                                        GameScreen.sprites[21].animation.setSequence(2, 23, -1);
                                    } else if (GameScreen.agentIndex == 2) {
                                        GameScreen.sprites[21].animation.setFrame(0);
                                        GameScreen.sprites[21].animation.setSequence(0, 23, -1);
                                    }
                                    GameScreen.sprites[21].animation.update();
                                    GameScreen.requiredSprites[21] = 0;
                                    return false;
                                }
                            }
                            GameScreen.sprites[index] = GameScreen.createSprite(index);
                            if (index == 39 && GameScreen.agentStates[GameScreen.agentIndex] != 4) {
                                GameScreen.sprites[index].animation.setLayer(0, 0, -1, -1);
                                GameScreen.sprites[index].animation.setLayer(1, 0, -1, -1);
                            }
                            if (index == 47) {
                                GameScreen.sprites[47].animation.setLayer(0, 0, -1, -1);
                            }
                            // Sprite 54 serves only as a source. Its frame [0][0][0] is scaled
                            // into the shadow buffer through a table from createImageParts(50,
                            // 200, 5), and then its frames and tables are dropped and the
                            // animation reset.
                            if (index == 54) {
                                GameScreen.sprites[index].animation.setSequence(0, 0, -1);
                                Actor.shadowTable = GameScreen.createImageParts(50, 200, 5);
                                Actor.shadowBuffer = GameScreen.scaleImageParts(GameScreen.sprites[54].animation.frames[0][0][0], Actor.shadowTable, Actor.shadowTable);
                                GameScreen.sprites[54].animation.frames = null;
                                GameScreen.sprites[54].animation.tables = null;
                                GameScreen.sprites[54].animation.reset();
                            }
                            // The same pattern under state 4: frame 15 of sprite 30 fills the
                            // light buffer and table.
                            if (index == 30 && GameScreen.agentStates[GameScreen.agentIndex] == 4) {
                                GameScreen.sprites[index].animation.setSequence(0, 15, 15);
                                Actor.lightTable = GameScreen.createImageParts(50, 200, 5);
                                Actor.lightBuffer = GameScreen.scaleImageParts(GameScreen.sprites[30].animation.frames[0][0][15], Actor.lightTable, Actor.lightTable);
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
                                        GameScreen.sprites[index].animation.setLayer(k, 0, -1, -1);
                                    }
                                }
                                else {
                                    GameScreen.sprites[index].animation.setLayer(0, 0, -1, -1);
                                }
                                GameScreen.sprites[index].animation.update();
                            }
                            else if (index == 84) {
                                GameScreen.sprites[index].animation.setLoop(true);
                                GameScreen.sprites[index].animation.setLayer(1, 0, -1, -1);
                                GameScreen.sprites[index].animation.setLayer(0, 0, -1, -1);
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
                                GameScreen.sprites[110].animation.setLayer(0, 0, -1, -1);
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
                        if (GameScreen.agentStates[GameScreen.agentIndex] != 4 && GameScreen.requiredSprites[42] == 1) {
                            GameScreen.sprites[43] = GameScreen.createSprite(43);
                        }
                        // Loaded from "/5", which step 124 reopened.
                        GameScreen.animations[5] = GameScreen.loadAnimation(68, 1, true, true);
                        GameScreen.animations[5].setLayer(0, 0, -1, -1);
                        GameScreen.animations[5].update();
                        Actor.resetRender();
                        return false;
                    }
                    if (step == 126) {
                        return false;
                    }
                    if (step == 127) {
                        GameScreen.currentResource = null;
                        BaseCanvas.flushResource();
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
                        BaseCanvas.flushResource();
                        return false;
                    }
                    if (step == 129) {
                        GameScreen.currentResource = null;
                        BaseCanvas.flushResource();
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
                    if (GameScreen.agentStates[GameScreen.agentIndex] != 4 && layer == 0) {
                        setResourcePath("/8");
                        GameScreen.currentResource = "/8";
                        GameScreen.animations[0] = GameScreen.createAnimation(GameScreen.levelConfig[(GameScreen.agentIndex << 2) + 1], 1, 0, 0);
                        GameScreen.animations[0].setLayer(0, 0, -1, -1);
                        GameScreen.animations[0].update();
                        GameScreen.currentResource = null;
                        BaseCanvas.flushResource();
                    }
                }
            }
            else {
                // Step 5 loads the map. Tiles are drawn through Menu only outside state 4. Map
                // size comes from two shorts in resource 4, and pixel size is tiles times 24, so
                // 40 tiles give 960.
                final int agentIndex = GameScreen.agentIndex;
                setResourcePath(GameScreen.resourcePaths[agentIndex]);
                if (GameScreen.agentStates[GameScreen.agentIndex] != 4) {
                    Menu.setBounds(BaseCanvas.screenWidth, BaseCanvas.screenHeight, 24, 24);
                    Menu.drawTiles(0, BaseCanvas.readResource(2), BaseCanvas.readResource(3), null, GameScreen.animations[0], false, 16, 0, 0);
                }
                final byte[] mapHeader = BaseCanvas.readResource(4);
                GameScreen.mapWidthTiles = BaseCanvas.readShort(mapHeader, 0);
                GameScreen.mapHeightTiles = BaseCanvas.readShort(mapHeader, 2);
                GameScreen.mapWidth = GameScreen.mapWidthTiles * 24;
                GameScreen.mapHeight = GameScreen.mapHeightTiles * 24;
                GameScreen.tileMap = BaseCanvas.readResource(5);
                GameScreen.currentResource = null;
                BaseCanvas.flushResource();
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
     * sprites, entities, pooled actors and the active list, then asks for garbage collection.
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
            GameScreen.sprites[110].animation.setRange(0, -1);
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
            if (GameScreen.entities[l] != null) {
                // Each entity's data is detached before its slot is nulled.
                GameScreen.entities[l].data = null;
                GameScreen.entities[l] = null;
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
        System.gc();
    }
}
