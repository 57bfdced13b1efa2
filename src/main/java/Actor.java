import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One game object: the player, an enemy, a pickup, an exit, a piece of scenery, or an actor of a
 * menu/HUD layout. It is built from one script record (level scripts "/9".."/16" entry 0 and the
 * layout blobs of "/1"), both parsed by GameScreen into a short[] and passed here.
 *
 * Record layout (shorts; a shorter record leaves the later values at their defaults):
 * <pre>
 *  [0] kind (0 or 37 = player)       [8]  role: 0 scenery, 1 enemy, 2 pickup, 3 exit,
 *  [1] instance id (0 = none)             4 checkpoint, 5 hazard, 6 cinematic trigger
 *  [2] base animation (-1 = none)    [9]  depth (draw order)
 *  [3] parallax percent (flag 0x800) [10] flags (low 16 bits)
 *  [4] x in pixels                   [11] text id (string table 0) drawn by a layout actor
 *  [5] highlight (selected) flag     [12] health (enemies; 0 = default)
 *  [6] y in pixels (feet)            [13] link id
 *  [7] value (param)                 [14] state
 *                                    [15] group (-1 = none)
 *                                    [16] text slot shown by a layout actor (-1 = none)
 * </pre>
 * The sprite an actor draws with is chosen by its kind: a kind below 111 is the sprite id (index
 * into GameScreen.sprites), a larger kind draws no sprite.
 *
 * Positions: posX/posY are 8.8 fixed point, screenX/screenY the same position in pixels. Either
 * may be written from outside; the other follows on the next sync.
 */
public class Actor {

    // ------------------------------------------------------------------ constants

    /** Roles (record value 8). */
    static final int ROLE_SCENERY = 0;
    static final int ROLE_ENEMY = 1;
    static final int ROLE_PICKUP = 2;
    static final int ROLE_EXIT = 3;
    static final int ROLE_CHECKPOINT = 4;
    static final int ROLE_HAZARD = 5;
    /** Starts the level cinematic whose id is the record's value when the player reaches it. */
    static final int ROLE_TRIGGER = 6;

    /** Animation offsets added to the base animation of a world actor. */
    static final int ANIM_IDLE = 0;
    static final int ANIM_WALK = 1;
    static final int ANIM_JUMP = 2;
    static final int ANIM_ATTACK = 3;
    static final int ANIM_HURT = 4;
    static final int ANIM_DIE = 5;

    /** Layout record kind of the menu window: rows of the current menu page (value = height, [12] = rows). */
    static final int KIND_MENU = 160;

    /** Flag bits. */
    static final int FLAG_SOLID_BIT = 1;
    static final int FLAG_HIDDEN = 0x20;
    static final int FLAG_NOT_QUEUED = 0x80;
    static final int FLAG_SCRIPTED = 0x200;
    static final int FLAG_PARALLAX = 0x800;
    /** Scenery that stores its animation/frame instead of its position in the save record. */
    static final int FLAG_FIXED = 0x4000;

    /** Key masks (see GameScreen.keyCodeToBits). */
    private static final int KEY_LEFT = 4096 | 16;
    private static final int KEY_RIGHT = 8192 | 64;
    private static final int KEY_UP = 16384 | 4;
    private static final int KEY_FIRE = 65536 | 32;

    private static final int TILE = 24;
    private static final int GRAVITY = 0x60;
    private static final int MAX_FALL = 0x800;
    private static final int WALK_SPEED = 0x200;
    private static final int ENEMY_SPEED = 0x100;
    private static final int JUMP_SPEED = 0x700;
    private static final int ATTACK_TIME = 8;
    private static final int ATTACK_COST = 10;
    private static final int HURT_TIME = 30;
    private static final int DEATH_TIME = 30;
    private static final int COMBO_TIME = 60;
    private static final int CONTACT_DAMAGE = 40;
    private static final int HAZARD_DAMAGE = 80;

    // ------------------------------------------------------------------ statics read/written by GameScreen

    /** Graphics used while drawing; set to the canvas Graphics at the start of every tick. */
    static Graphics graphics;

    /** Checkpoint block: short@0 type (0 = none), @2 x, @4 y, @6 facing, @10 life, @12/@14/@24/@29 scores, @22 time limit, @26/@27 counts, @31/@33/@35 checkpoint, @37/@39/@41 limits, bytes 16.. level data. */
    static byte[] saveData = new byte[128];
    static int checkpointX = -1;
    static int checkpointY = -1;
    static int checkpointState;
    static int limitA = 2;
    static int limitB = 1;
    static int limitC;

    static int cameraOffsetX;
    static int cameraOffsetY;
    static boolean followPlayer;
    static boolean clampPlayerToBox;
    static int boxLeft;
    static int boxRight;
    static int boxTop;
    static int boxBottom;
    static int[] boundsBuffer = new int[4];

    static int comboCount;
    static int enemiesKilled;
    static int bonusCount;
    static int energy = 100;
    static int maxEnergy = 100;
    static int specialTimer;
    static int flashTimer;
    static int baseHealth = 400;
    static int baseMaxHealth = 400;

    static boolean dying;
    static boolean controllable = true;
    static boolean lockInput;
    static boolean dangerMode;
    static boolean interacting;
    static boolean continued;
    static boolean stopFlag;
    static boolean cinematicLock;
    static boolean carryFlag;
    static boolean carrying;
    static int carryX;
    static int carryY;
    static Actor carried;
    static int menuCol = -1;
    static int selectedIndex = -1;
    static int lastTarget = -1;
    static int lastTargetType = -1;
    /** Phase of the intro scene (2 = closing fade). */
    static int scenePhase;
    /** Step multiplier for cinematic moves of a moving actor. */
    static int speedFactor = 1;

    static int animTick;
    static int frameCount;
    static int counter;
    static int sceneVariant;
    static boolean hideMarkers;
    static Actor selected;
    static Actor spare;
    static int stateFlags;

    static boolean altMode;
    static boolean alternateSkin;
    static boolean bloodEnabled;
    static boolean censored;
    static boolean optionDisabled;
    static long timeBase;

    static int[] shadowTable;
    static Image[] shadowBuffer;
    static int[] lightTable;
    static Image[] lightBuffer;
    static Object fadeMap;
    static Object fadeTable;
    static Object cachedLayer;
    static Object world;
    static boolean isSet;
    static boolean isSwitched;
    static int focusX = -1;
    static int focusY = -1;

    // ------------------------------------------------------------------ private statics

    /** Sound level given by GameScreen.setSoundLevel. */
    private static boolean loudEffects;
    private static int effectLevel = 1;
    /** Frame shown by actors that display the shared cell (cmd 126). */
    private static int cellFrame = -1;
    /** Tile overrides set by cinematics: x, y, w, h, solid per entry. */
    private static int[] tileOverrides = new int[16 * 5];
    private static int overrideCount;
    /** The actor built last; loadLevel's markLastCreatedAsWorld marks it as a world actor. */
    private static Actor lastCreated;
    private static int createdCount;
    private static int comboTimer;
    private static boolean fireLatch;

    // ------------------------------------------------------------------ instance fields

    int kind;
    int id;
    int state;
    int phase;
    int flags;
    boolean flagBit;
    int[] params = new int[16];
    /** Script registers of cinematic cmds 113/130: 2 = x, 3 = y (pixels), 6 = flags. */
    short[] registers = new short[16];

    int posX;
    int posY;
    int screenX;
    int screenY;
    int startX;
    int startY;
    int velX;
    int velY;
    int facing;
    int depth;

    int health = 1;
    int maxHealth = 1;
    int param;
    int paramExtra;
    int linkId;
    Actor linkedEntity;
    Actor attached;
    Actor selectedTarget;
    Sprite sprite;
    Animation animator;
    Object data;

    int textIndex = -1;
    int saveIndex = -98;
    boolean inUse = true;
    boolean armed = true;
    int progress;
    int lastValue;
    int targetValue;
    int returnState;
    int waitCount;
    int group = -1;
    int cursorMode;

    private boolean active = true;
    private boolean inWorld;
    private int role;
    private int startFlags;
    private int startState;
    private int lastHighlight;
    private int syncX;
    private int syncY;
    private int lastDX;
    private int lastDY;
    private boolean onGround;
    private int attackTimer;
    private int hurtTimer;
    private int deathTimer;
    private int updatedFrame = Integer.MIN_VALUE;
    private boolean hitThisSwing;

    // animation playback (kept here; mirrored into animator for the callers that read it)
    private int animId = -1;
    private int animPos;
    private int animLoops = -1;
    private boolean animDone;
    private int fixedFrame = -1;
    private int mirroredFrame = -1;
    // drawing offset set by cinematic cmd 100
    private int drawOffsetX;
    private int drawOffsetY;

    // ------------------------------------------------------------------ construction

    /** An empty actor (particles and other code-made objects). */
    public Actor() {
        animator = new Animation();
        lastCreated = this;
        createdCount++;
    }

    /**
     * Builds an actor from one script record of count shorts (see the class comment).
     */
    public Actor(int count, short[] values) {
        this();
        int n = count;
        if (n > values.length) {
            n = values.length;
        }
        if (n > params.length) {
            params = new int[n];
        }
        params[2] = -1;
        params[15] = -1;
        for (int i = 0; i < n; i++) {
            params[i] = values[i];
        }
        kind = params[0];
        id = params[1];
        startX = params[4];
        startY = params[6];
        param = params[7];
        role = params[8];
        depth = params[9];
        flags = startFlags = params[10] & 0xFFFF;
        flagBit = (flags & FLAG_SOLID_BIT) != 0;
        maxHealth = health = params[12] > 0 ? params[12] : (isPlayerKind() ? baseMaxHealth : 3);
        linkId = params[13];
        state = startState = params[14];
        group = n > 15 ? params[15] : -1;
        lastHighlight = params[5];
        textIndex = n > 16 ? params[16] : -1;
        registers[2] = (short) startX;
        registers[3] = (short) startY;
        registers[6] = (short) flags;
        moveTo(startX << 8, startY << 8);
        int s = spriteForKind(kind);
        if (s >= 0 && GameScreen.sprites != null) {
            sprite = GameScreen.sprites[s];
        }
        if (params[2] >= 0) {
            setAnimation(params[2] + (params[5] != 0 ? 1 : 0), -1, true);
        }
    }

    private boolean isPlayerKind() {
        return kind == 0 || kind == 37;
    }

    /** Sprite id used by records of this kind, -1 for none. */
    private static int spriteForKind(int k) {
        if (k < 0 || k >= Drawable.typeTable.length) {
            return -1;
        }
        return k < 111 ? k : -1;
    }

    /** Sprite id the record needs (so the loader loads it), -1 when none. */
    static int typeFromSpec(short[] record) {
        return spriteForKind(record[0]);
    }

    /**
     * Called by loadLevel after each actor it creates: the last actor built belongs to the level
     * (it is updated by the world loop and drawn with the camera, not by a layout).
     */
    static void markLastCreatedAsWorld() {
        if (lastCreated != null) {
            lastCreated.inWorld = true;
        }
        lastCreated = null;
        createdCount = 0;
    }

    /** Finishes an actor whose save record was applied by loadLevel. */
    void initFromData() {
        registers[2] = (short) screenX;
        registers[3] = (short) screenY;
        registers[6] = (short) flags;
        flagBit = (flags & FLAG_SOLID_BIT) != 0;
        if (!usesPosition()) {
            // state/phase hold the saved animation and frame
            setAnimation(state, -1, true);
            setAnimFrame(this, phase);
        }
    }

    // ------------------------------------------------------------------ position

    /** Sets the position in 8.8 fixed point. */
    void moveTo(int x, int y) {
        posX = x;
        posY = y;
        refreshPos();
    }

    /** Recomputes the pixel position from the fixed-point one. */
    void refreshPos() {
        screenX = syncX = posX >> 8;
        screenY = syncY = posY >> 8;
    }

    /** Takes over whichever of the two positions was written from outside. */
    private void syncPosition() {
        if (screenX != syncX || screenY != syncY) {
            if (screenX != syncX) {
                posX = (screenX << 8) | (posX & 0xFF);
            }
            if (screenY != syncY) {
                posY = (screenY << 8) | (posY & 0xFF);
            }
            syncX = screenX;
            syncY = screenY;
        } else if ((posX >> 8) != screenX || (posY >> 8) != screenY) {
            refreshPos();
        }
    }

    void resetPosition() {
        velX = 0;
        velY = 0;
        moveTo(startX << 8, startY << 8);
    }

    boolean usesPosition() {
        return (flags & FLAG_FIXED) == 0;
    }

    boolean isFixed() {
        return !usesPosition();
    }

    boolean isFacingLeft() {
        return facing != 0;
    }

    /** Bounds of the current frame: [0] left x, [1] top y, [2] width, [3] height (pixels). */
    int getBoundsValue(int i) {
        syncPosition();
        int w = boxWidth();
        int h = boxHeight();
        Animation sheet = sheet();
        int frame = currentFrameId();
        if (sheet != null && frame >= 0) {
            int fw = sheet.getFrameWidth(frame);
            if (fw > 0) {
                w = fw;
            }
        }
        switch (i) {
            case 0:
                return screenX;
            case 1:
                return screenY - h;
            case 2:
                return w;
            default:
                return h;
        }
    }

    private int boxWidth() {
        return isPlayerKind() ? 16 : 20;
    }

    private int boxHeight() {
        return isPlayerKind() ? 32 : 24;
    }

    // ------------------------------------------------------------------ state and parameters

    int getParam(int i) {
        if (i < 0 || i >= params.length) {
            return -1;
        }
        return params[i];
    }

    void setParam(int i, int v) {
        if (i >= 0 && i < params.length) {
            params[i] = v;
        }
    }

    /** Changes the state; a world actor shows the matching animation of its set. */
    void setState(int s) {
        state = s;
        if (usesPosition() && params[2] >= 0 && inWorld && !isPlayerKind() && role == ROLE_SCENERY) {
            setAnimation(params[2] + s, -1, false);
        }
    }

    void resetState() {
        setState(startState);
    }

    void setFlag(boolean on) {
        flagBit = on;
        if (on) {
            flags |= FLAG_SOLID_BIT;
        } else {
            flags &= ~FLAG_SOLID_BIT;
        }
    }

    void setVisible(boolean visible) {
        if (visible) {
            flags &= ~FLAG_HIDDEN;
        } else {
            flags |= FLAG_HIDDEN;
        }
    }

    void setActiveFlag(boolean on) {
        active = on;
        if (!on) {
            velX = 0;
            velY = 0;
        }
    }

    /** Marks the entity active (flash highlight of the player's linked entity). */
    void markActive() {
        setActiveFlag(true);
    }

    /** 0: held by a cinematic (marked), 1: released. */
    void setMarkState(int s) {
        if (s == 0) {
            flags |= FLAG_SCRIPTED;
        } else {
            flags &= ~FLAG_SCRIPTED;
        }
    }

    /** Sets the behaviour (role) of the actor (cmd 121). */
    void setBehavior(int n) {
        role = n;
        params[8] = n;
    }

    void setWait(int n) {
        waitCount = n;
    }

    void setLife(int life) {
        health = life;
        if (health > maxHealth) {
            maxHealth = health;
        }
    }

    /** Stops movement and any action in progress. */
    void stop() {
        velX = 0;
        velY = 0;
        waitCount = 0;
        attackTimer = 0;
        if (params[2] >= 0 && inWorld) {
            setAnimation(params[2] + ANIM_IDLE, -1, false);
        }
    }

    /** Puts the actor back as the script built it (cmd 124). */
    void reset() {
        flags = startFlags;
        flagBit = (flags & FLAG_SOLID_BIT) != 0;
        state = startState;
        health = maxHealth;
        active = true;
        attackTimer = hurtTimer = deathTimer = 0;
        waitCount = 0;
        resetPosition();
        resetAnimation();
    }

    void resetAnimation() {
        fixedFrame = -1;
        if (params[2] >= 0) {
            setAnimation(params[2], -1, true);
        }
    }

    /** Clears the motion measured in the last frame. */
    void resetMotion() {
        lastDX = 0;
        lastDY = 0;
    }

    /** Recomputes whether the actor stands on solid ground. */
    void updateGroundState() {
        syncPosition();
        onGround = blockedBelow();
        initCollisionWith();
    }

    /** Re-syncs position and animation after an outside change (controller swap, cinematics). */
    void refresh() {
        refreshPos();
        mirrorAnimation();
    }

    /** Delivers a script event: 0 state, 1 damage, 2 heal, 3 animation, 4 move by, 5 visible, 6 facing, 7 player control lock. */
    void callEvent(int eventId, int arg1, int arg2, Actor source) {
        switch (eventId) {
            case 0:
                setState(arg1);
                break;
            case 1:
                damage(arg1, source);
                break;
            case 2:
                health += arg1;
                if (health > maxHealth) {
                    health = maxHealth;
                }
                break;
            case 3:
                setAnimation(arg1, arg2 == 0 ? -1 : arg2, true);
                break;
            case 4:
                moveTo(posX + (arg1 << 8), posY + (arg2 << 8));
                break;
            case 5:
                setVisible(arg1 != 0);
                break;
            case 6:
                facing = arg1 != 0 ? 1 : 0;
                break;
            case 7:
                controllable = arg1 == 0;
                if (!controllable) {
                    velX = 0;
                }
                break;
            default:
                break;
        }
    }

    /** The player selects the actor with the given id (cmd 125). */
    void select(int actorNumber) {
        selectedIndex = actorNumber;
        selectedTarget = findWorldActor(actorNumber);
        if (selectedTarget != null) {
            lastTarget = selectedTarget.id;
            lastTargetType = selectedTarget.kind;
        }
    }

    /** Creates an actor of the given kind next to this one and leaves it in Actor.spare. */
    void spawnAt(int offsetX, int newKind, int offsetY, int newDepth) {
        syncPosition();
        Actor a = new Actor();
        a.kind = newKind;
        a.depth = newDepth;
        a.inWorld = true;
        a.params[0] = newKind;
        a.startX = screenX + offsetX;
        a.startY = screenY + offsetY;
        a.moveTo(a.startX << 8, a.startY << 8);
        int s = spriteForKind(newKind);
        if (s >= 0 && GameScreen.sprites != null) {
            a.sprite = GameScreen.sprites[s];
        }
        a.params[2] = 0;
        a.setAnimation(0, -1, true);
        if (GameScreen.actors != null && GameScreen.actorCount < GameScreen.actors.length) {
            GameScreen.actors[GameScreen.actorCount++] = a;
        }
        lastCreated = null;
        spare = a;
    }

    /** The entity is already kept in the world table (so the pool loop updates it). */
    boolean exists() {
        if (GameScreen.actors == null) {
            return false;
        }
        for (int i = 0; i < GameScreen.actorCount; i++) {
            if (GameScreen.actors[i] == this) {
                return true;
            }
        }
        return false;
    }

    /** Called when the actor loses the focus. */
    void unfocus() {
        params[5] = 0;
        if (focusX == screenX && focusY == screenY) {
            focusX = -1;
            focusY = -1;
        }
    }

    /** Frees the actor when its table slot is dropped. */
    void release() {
        active = false;
        inUse = false;
        sprite = null;
        data = null;
        attached = null;
        linkedEntity = null;
        selectedTarget = null;
        if (selected == this) {
            selected = null;
        }
        if (carried == this) {
            carried = null;
            carrying = false;
        }
    }

    // ------------------------------------------------------------------ tests

    boolean isAlive() {
        return active && inUse && deathTimer == 0;
    }

    boolean isHidden() {
        return (flags & FLAG_HIDDEN) != 0;
    }

    boolean isDisabled() {
        return !active || !inUse;
    }

    /** Visible: active, not hidden, has something to draw and (world actors) lies on or near the screen. */
    boolean isVisible() {
        if (!active || !inUse || isHidden() || sprite == null) {
            return false;
        }
        if (!inWorld) {
            return true;
        }
        syncPosition();
        int x = screenX - GameScreen.camX;
        int y = screenY - GameScreen.camY;
        return x > -64 && x < Screen.WIDTH + 64 && y > -64 && y < Screen.HEIGHT + 96;
    }

    boolean isBusy() {
        return waitCount > 0 || attackTimer > 0 || hurtTimer > 0 || deathTimer > 0;
    }

    /** Some world actor (the player included) is busy. */
    static boolean isAnyBusy() {
        if (GameScreen.player != null && GameScreen.player.isBusy()) {
            return true;
        }
        if (GameScreen.actors != null) {
            for (int i = 0; i < GameScreen.actorCount; i++) {
                Actor a = GameScreen.actors[i];
                if (a != null && a.active && a.isBusy()) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean isIdle() {
        return velX == 0 && velY == 0 && attackTimer == 0 && hurtTimer == 0 && deathTimer == 0;
    }

    boolean isMoving() {
        return velX != 0 || velY != 0 || lastDX != 0 || lastDY != 0;
    }

    /** Draw order: lower depth first, then the actor higher on screen. */
    boolean precedes(Actor other) {
        if (depth != other.depth) {
            return depth < other.depth;
        }
        return screenY < other.screenY;
    }

    static boolean inRange(int v, int lo, int hi) {
        return v >= lo && v <= hi;
    }

    static int scaleStat(int base, int step, int level) {
        return base + step * level;
    }

    // ------------------------------------------------------------------ animation

    /** Plays animation id; loops 1 = once, -1 = forever; restart forces it to start again. */
    void setAnimation(int anim, int loops, boolean restart) {
        fixedFrame = -1;
        if (!restart && anim == animId) {
            animLoops = loops;
            return;
        }
        animId = anim;
        animPos = 0;
        animLoops = loops;
        animDone = false;
        animator.setState(anim);
        animator.reset();
        animator.setLoop(loops < 0);
        mirrorAnimation();
    }

    /** Switches to animation id, looping. */
    void setAnim(int anim) {
        setAnimation(anim, -1, false);
    }

    /** Shows frame n of the sheet until the next setAnimation (particles, kind 158). */
    void setFrame(int n) {
        fixedFrame = n;
    }

    /** Sets the current position inside the actor's animation. */
    static void setAnimFrame(Actor actor, int frame) {
        if (actor == null) {
            return;
        }
        int count = actor.animFrameCount();
        if (count > 0) {
            actor.animPos = frame % count;
        } else {
            actor.animPos = frame;
        }
        actor.animDone = false;
        actor.fixedFrame = -1;
        actor.mirrorAnimation();
    }

    /** Shared cell frame (cmd 126); shown by actors of role ROLE_SCENERY with a negative base animation. */
    static void setCell(int frame) {
        cellFrame = frame;
    }

    private Animation sheet() {
        return sprite != null ? sprite.animation : null;
    }

    private int animFrameCount() {
        Animation sheet = sheet();
        if (sheet == null || animId < 0) {
            return 0;
        }
        return sheet.getFrameCount(animId);
    }

    /** Frame id drawn now, -1 for none. */
    private int currentFrameId() {
        if (fixedFrame >= 0) {
            return fixedFrame;
        }
        Animation sheet = sheet();
        if (sheet == null) {
            return -1;
        }
        if (animId < 0) {
            return cellFrame >= 0 && role == ROLE_SCENERY && params[2] < 0 && inWorld ? cellFrame : -1;
        }
        int count = sheet.getFrameCount(animId);
        if (count <= 0) {
            return -1;
        }
        int pos = animPos;
        if (pos >= count) {
            pos = count - 1;
        }
        return sheet.getFrame(animId, pos);
    }

    /** Advances the actor's animation one tick. */
    private void advanceAnimation() {
        // a caller may have moved the frame through animator.setFrame
        try {
            int f = animator.getFrame();
            if (mirroredFrame >= 0 && f != mirroredFrame && f >= 0) {
                animPos = f;
            }
        } catch (RuntimeException e) {
            // ignore: mirror only
        }
        if (animId >= 0 && !animDone) {
            int count = animFrameCount();
            if (count > 0) {
                animPos++;
                if (animPos >= count) {
                    if (animLoops < 0) {
                        animPos = 0;
                    } else if (animLoops > 1) {
                        animLoops--;
                        animPos = 0;
                    } else {
                        animPos = count - 1;
                        animDone = true;
                    }
                }
            }
        }
        mirrorAnimation();
    }

    private void mirrorAnimation() {
        try {
            animator.setFrame(animPos);
            mirroredFrame = animPos;
            animator.finished = animDone;
        } catch (RuntimeException e) {
            mirroredFrame = -1;
        }
    }

    /** Plays the world animation base+offset, falling back to the base when the sheet lacks it. */
    private void playWorld(int offset, int loops) {
        int base = params[2];
        if (base < 0) {
            return;
        }
        int anim = base + offset;
        Animation sheet = sheet();
        if (sheet != null && sheet.getFrameCount(anim) <= 0) {
            anim = base;
        }
        setAnimation(anim, loops, false);
    }

    /** Recolours a palette layer: colorPair = from (bits 12-23) and to (bits 0-11), 4 bits per channel. */
    static void recolor(Animation anim, int layer, int colorPair, int tolerance) {
        if (anim == null || anim.pixels == null || layer < 0 || layer >= anim.pixels.length) {
            return;
        }
        int from = expand444(colorPair >> 12);
        int to = expand444(colorPair);
        int[][] frames = anim.pixels[layer];
        if (frames == null) {
            return;
        }
        for (int f = 0; f < frames.length; f++) {
            int[] px = frames[f];
            if (px == null) {
                continue;
            }
            for (int i = 0; i < px.length; i++) {
                int c = px[i];
                if ((c >>> 24) != 0 && near(c & 0xFFFFFF, from, tolerance)) {
                    px[i] = (c & 0xFF000000) | to;
                }
            }
        }
    }

    private static int expand444(int c) {
        int r = (c >> 8) & 15;
        int g = (c >> 4) & 15;
        int b = c & 15;
        return (r * 17 << 16) | (g * 17 << 8) | (b * 17);
    }

    private static boolean near(int a, int b, int tolerance) {
        return Math.abs(((a >> 16) & 255) - ((b >> 16) & 255)) <= tolerance
                && Math.abs(((a >> 8) & 255) - ((b >> 8) & 255)) <= tolerance
                && Math.abs((a & 255) - (b & 255)) <= tolerance;
    }

    /** Sound level from the options: loud for levels above 1. */
    static void applySoundLevel(boolean loud, int level) {
        loudEffects = loud;
        effectLevel = level;
    }

    // ------------------------------------------------------------------ per-frame update

    /**
     * One frame. A world actor runs its behaviour (input for the player) and animation once per
     * gameplay frame; a layout actor animates and draws itself on Actor.graphics.
     */
    void update() {
        if (this == GameScreen.player) {
            inWorld = true;
        }
        syncPosition();
        if (!inWorld) {
            updateLayout();
            return;
        }
        // the world loops, the dispatch pass and updateAll may all reach an actor in one frame
        if (updatedFrame == GameScreen.gameFrame) {
            return;
        }
        updatedFrame = GameScreen.gameFrame;
        if (!inUse) {
            return;
        }
        int oldX = posX;
        int oldY = posY;
        if (active) {
            if (waitCount > 0) {
                waitCount--;
                velX = 0;
            } else if ((flags & FLAG_SCRIPTED) == 0) {
                if (isPlayerKind()) {
                    updatePlayer();
                } else {
                    updateNpc();
                }
            }
        }
        advanceAnimation();
        lastDX = posX - oldX;
        lastDY = posY - oldY;
        registers[2] = (short) screenX;
        registers[3] = (short) screenY;
    }

    /** Extra animation step (kind-100 actors after drawing). */
    void step() {
        advanceAnimation();
    }

    private void updateLayout() {
        if (params[5] != lastHighlight) {
            lastHighlight = params[5];
            if (params[2] >= 0) {
                setAnimation(params[2] + (params[5] != 0 ? 1 : 0), -1, false);
            }
        }
        advanceAnimation();
        if (graphics != null && !isHidden() && active && inUse) {
            draw(graphics, screenX, screenY);
            drawLayoutText(graphics);
            if (kind == KIND_MENU) {
                GameScreen.drawMenu(GameScreen.menuId, screenX, screenY, param, params[12]);
            }
        }
    }

    private void drawLayoutText(Graphics g) {
        Animation font = GameScreen.smallFont;
        if (font == null) {
            return;
        }
        if (textIndex >= 0) {
            String s = GameScreen.getSlotText(textIndex);
            if (s != null) {
                font.drawString(g, s, screenX, screenY, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (params.length > 11 && params[11] > 0) {
            String s = GameScreen.getString(0, params[11]);
            if (s != null) {
                // white text, yellow while the actor is highlighted
                int oldPalette = font.palette;
                font.setPalette(params[5] != 0 ? 2 : 1);
                short[] lines = font.wrapText(s, Screen.WIDTH - 20, -1);
                font.drawWrapped(g, s, lines, screenX, screenY, 0, -1, Graphics.HCENTER | Graphics.TOP);
                font.setPalette(oldPalette);
            }
        }
    }

    private void updatePlayer() {
        if (deathTimer > 0) {
            velX = 0;
            applyGravityAndMove();
            if (--deathTimer == 0) {
                GameScreen.gameOver = true;
            }
            return;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (energy < maxEnergy && (animTick & 1) == 0) {
            energy++;
        }
        boolean input = controllable && !lockInput && !dying && !GameScreen.gameOver && !GameScreen.levelComplete;
        int move = 0;
        if (input) {
            if (GameScreen.isKeyDown(KEY_LEFT)) {
                move = -1;
            } else if (GameScreen.isKeyDown(KEY_RIGHT)) {
                move = 1;
            }
        }
        if (attackTimer > 0) {
            attackTimer--;
            move = 0;
            if (attackTimer >= 2 && attackTimer <= ATTACK_TIME - 2 && !hitThisSwing) {
                swingHit();
            }
        }
        if (move != 0) {
            facing = move < 0 ? 1 : 0;
        }
        velX = move * WALK_SPEED;
        if (input && onGround && attackTimer == 0 && GameScreen.isKeyPressed(KEY_UP)) {
            velY = -JUMP_SPEED;
            onGround = false;
        }
        boolean fire = input && GameScreen.isKeyPressed(KEY_FIRE);
        if (fire && !fireLatch && attackTimer == 0 && energy >= ATTACK_COST) {
            energy -= ATTACK_COST;
            attackTimer = ATTACK_TIME;
            hitThisSwing = false;
            playWorld(ANIM_ATTACK, 1);
            animPos = 0;
            animDone = false;
        }
        fireLatch = fire;
        applyGravityAndMove();
        if (clampPlayerToBox) {
            // the scrolling layout keeps the player inside its box, the part of the map in view
            int half = boxWidth() / 2;
            posX = GameScreen.clamp(posX, boxLeft + half << 8, boxRight - half << 8);
            posY = GameScreen.clamp(posY, boxTop << 8, boxBottom << 8);
            refreshPos();
        }
        touchOthers();
        // the camera follows the player (in pixels), with more room ahead of the way it faces
        GameScreen.queueTarget((posX >> 8) - (facing != 0 ? Screen.facingLeftOffset : Screen.facingRightOffset),
                (posY >> 8) - Screen.verticalOffset, 16, 0, 0);
        dangerMode = health > 0 && health * 4 < maxHealth;
        if (attackTimer == 0 && deathTimer == 0) {
            if (hurtTimer > HURT_TIME - 8) {
                playWorld(ANIM_HURT, -1);
            } else if (!onGround) {
                playWorld(ANIM_JUMP, -1);
            } else if (velX != 0) {
                playWorld(ANIM_WALK, -1);
            } else {
                playWorld(ANIM_IDLE, -1);
            }
        }
    }

    private void updateNpc() {
        if (deathTimer > 0) {
            if (--deathTimer == 0) {
                setActiveFlag(false);
            }
            return;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (role == ROLE_ENEMY) {
            if (hurtTimer == 0) {
                int dir = facing != 0 ? -1 : 1;
                velX = dir * ENEMY_SPEED * speedFactor;
            } else {
                velX = 0;
            }
            int before = posX;
            boolean walking = velX != 0;
            applyGravityAndMove();
            // turn at walls (where the move stopped) and at ledges
            if (walking && (posX == before || onGround && !groundAhead())) {
                facing = facing != 0 ? 0 : 1;
            }
            playWorld(hurtTimer > 0 ? ANIM_HURT : ANIM_WALK, -1);
        } else if (velX != 0 || velY != 0) {
            posX += velX;
            posY += velY;
            refreshPos();
        }
    }

    private void applyGravityAndMove() {
        velY += GRAVITY;
        if (velY > MAX_FALL) {
            velY = MAX_FALL;
        }
        if (velX != 0) {
            int nx = posX + velX;
            if (!boxBlocked(nx >> 8, posY >> 8)) {
                posX = nx;
            } else {
                // slide up to the tile edge
                int step = velX > 0 ? 256 : -256;
                while (!boxBlocked((posX + step) >> 8, posY >> 8) && Math.abs(posX + step - nx) >= 256) {
                    posX += step;
                }
                velX = 0;
            }
        }
        int ny = posY + velY;
        // moving down, the feet reach the next pixel as soon as any fraction is added
        int feetPx = velY > 0 ? (ny + 255) >> 8 : ny >> 8;
        if (!boxBlocked(posX >> 8, feetPx)) {
            posY = ny;
            onGround = false;
        } else {
            if (velY > 0) {
                // land on the top of the tile
                int feet = feetPx / TILE * TILE;
                if (!boxBlocked(posX >> 8, feet)) {
                    posY = feet << 8;
                }
                onGround = true;
            } else {
                int head = ((posY >> 8) - boxHeight()) / TILE * TILE + boxHeight();
                if (!boxBlocked(posX >> 8, head)) {
                    posY = head << 8;
                }
            }
            velY = 0;
        }
        refreshPos();
    }

    private boolean blockedBelow() {
        return boxBlocked(screenX, screenY + 1);
    }

    private boolean groundAhead() {
        int x = screenX + (facing != 0 ? -boxWidth() / 2 - 1 : boxWidth() / 2 + 1);
        return solidAt(x, screenY + 1);
    }

    /** True when the actor's box with its feet at (x, y) overlaps a solid tile. */
    private boolean boxBlocked(int x, int y) {
        int w = boxWidth();
        int h = boxHeight();
        int left = x - w / 2;
        int right = left + w - 1;
        int top = y - h;
        int bottom = y - 1;
        for (int py = top; ; py += TILE) {
            if (py > bottom) {
                py = bottom;
            }
            for (int px = left; ; px += TILE) {
                if (px > right) {
                    px = right;
                }
                if (solidAt(px, py)) {
                    return true;
                }
                if (px == right) {
                    break;
                }
            }
            if (py == bottom) {
                break;
            }
        }
        return false;
    }

    /** Solid tile at a pixel: cinematic overrides first, then the level map (0 = empty). */
    private static boolean solidAt(int px, int py) {
        int tx = px >= 0 ? px / TILE : -1;
        int ty = py >= 0 ? py / TILE : -1;
        for (int i = overrideCount - 1; i >= 0; i--) {
            int o = i * 5;
            if (tx >= tileOverrides[o] && tx < tileOverrides[o] + tileOverrides[o + 2]
                    && ty >= tileOverrides[o + 1] && ty < tileOverrides[o + 1] + tileOverrides[o + 3]) {
                return tileOverrides[o + 4] != 0;
            }
        }
        try {
            return GameScreen.getTile(tx, ty) != 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Cinematic cmd 131: makes the tiles from (tileX, tileY), width x height tiles, solid when
     * visible and passable otherwise (a gate appearing or opening).
     */
    static void setTileLayer(int tileX, int tileY, boolean visible, int width, int height) {
        if (overrideCount * 5 >= tileOverrides.length) {
            int[] bigger = new int[tileOverrides.length * 2];
            System.arraycopy(tileOverrides, 0, bigger, 0, tileOverrides.length);
            tileOverrides = bigger;
        }
        int o = overrideCount * 5;
        tileOverrides[o] = tileX;
        tileOverrides[o + 1] = tileY;
        tileOverrides[o + 2] = width > 0 ? width : 1;
        tileOverrides[o + 3] = height > 0 ? height : 1;
        tileOverrides[o + 4] = visible ? 1 : 0;
        overrideCount++;
    }

    /** Drops every tile change made by setTileLayer. */
    static void clearTiles() {
        overrideCount = 0;
    }

    // ------------------------------------------------------------------ contacts and combat

    private int boxLeftPx() {
        return screenX - boxWidth() / 2;
    }

    private int boxTopPx() {
        return screenY - boxHeight();
    }

    private boolean overlaps(int l, int t, int w, int h) {
        int ml = boxLeftPx();
        int mt = boxTopPx();
        return ml < l + w && l < ml + boxWidth() && mt < t + h && t < mt + boxHeight();
    }

    /** Per-frame collision setup: brings the pixel box up to date. */
    void initCollisionWith() {
        syncPosition();
        registers[2] = (short) screenX;
        registers[3] = (short) screenY;
    }

    private void swingHit() {
        int w = 28;
        int l = facing != 0 ? boxLeftPx() - w : boxLeftPx() + boxWidth();
        int t = boxTopPx() + 4;
        if (GameScreen.actors == null) {
            return;
        }
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameScreen.actors[i];
            if (a != null && a.isAlive() && a.role == ROLE_ENEMY && a.hurtTimer == 0 && a.overlaps(l, t, w, 24)) {
                a.facing = facing != 0 ? 0 : 1;
                a.damage(1, this);
                hitThisSwing = true;
            }
        }
    }

    /** Takes damage; at 0 health the actor dies. */
    void damage(int amount, Actor source) {
        if (amount <= 0 || deathTimer > 0 || hurtTimer > 0 || !active) {
            return;
        }
        health -= amount;
        hurtTimer = isPlayerKind() ? HURT_TIME : 8;
        if (isPlayerKind()) {
            // a small hop away from the hit
            velY = -0x300;
            if (source != null) {
                facing = source.screenX < screenX ? 1 : 0;
            }
            comboCount = 0;
        }
        if (health <= 0) {
            health = 0;
            deathTimer = DEATH_TIME;
            playWorld(ANIM_DIE, 1);
            if (isPlayerKind()) {
                dying = true;
            } else if (source != null && source.isPlayerKind()) {
                onKill();
            }
        }
    }

    private static void onKill() {
        enemiesKilled++;
        comboCount++;
        comboTimer = COMBO_TIME;
        if (comboCount % 5 == 0) {
            specialTimer = 30;
        }
        int[] scores = GameScreen.stats;
        if (scores != null) {
            scores[0]++;
        }
    }

    /** The player touches the other world actors. */
    private void touchOthers() {
        if (GameScreen.actors == null) {
            return;
        }
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameScreen.actors[i];
            if (a == null || a == this || !a.isAlive() || a.isHidden()) {
                continue;
            }
            a.syncPosition();
            if (!overlaps(a.boxLeftPx(), a.boxTopPx(), a.boxWidth(), a.boxHeight())) {
                continue;
            }
            switch (a.role) {
                case ROLE_ENEMY:
                    if (a.hurtTimer == 0) {
                        damage(CONTACT_DAMAGE, a);
                    }
                    break;
                case ROLE_HAZARD:
                    damage(HAZARD_DAMAGE, a);
                    break;
                case ROLE_TRIGGER:
                    a.setActiveFlag(false);
                    GameScreen.playCinematic(GameScreen.indexOfCinematic(a.param), false);
                    break;
                case ROLE_PICKUP:
                    a.setActiveFlag(false);
                    bonusCount++;
                    int[] scores = GameScreen.stats;
                    if (scores != null) {
                        scores[3] += a.param > 0 ? a.param : 1;
                    }
                    break;
                case ROLE_EXIT:
                    GameScreen.levelComplete = true;
                    velX = 0;
                    break;
                case ROLE_CHECKPOINT:
                    if (checkpointX != a.screenX || checkpointY != a.screenY) {
                        checkpointX = a.screenX;
                        checkpointY = a.screenY;
                        checkpointState = 1;
                        writeCheckpoint(this);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** Writes the checkpoint block that GameScreen.restoreState reads back. */
    private static void writeCheckpoint(Actor p) {
        byte[] b = saveData;
        putShort(b, 0, 1);
        putShort(b, 2, checkpointX);
        putShort(b, 4, checkpointY);
        putShort(b, 6, p.facing);
        putShort(b, 10, p.health);
        int[] scores = GameScreen.stats;
        if (scores != null && scores.length > 5) {
            putShort(b, 12, scores[0]);
            putShort(b, 14, scores[3]);
            putShort(b, 24, scores[2] / 1000);
            putShort(b, 29, scores[5]);
        }
        putShort(b, 31, checkpointX);
        putShort(b, 33, checkpointY);
        putShort(b, 35, checkpointState);
        putShort(b, 37, limitA);
        putShort(b, 39, limitB);
        putShort(b, 41, limitC);
    }

    private static void putShort(byte[] b, int p, int v) {
        GameScreen.putShort(b, p, (short) v);
    }

    private static Actor findWorldActor(int actorId) {
        if (actorId <= 0 || GameScreen.actors == null) {
            return null;
        }
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameScreen.actors[i];
            if (a != null && a.id == actorId) {
                return a;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ drawing

    /** Draws the actor at its world position minus the camera (screen position for a layout actor). */
    void render() {
        if (inWorld) {
            drawActor(GameScreen.camX, GameScreen.camY);
        } else {
            syncPosition();
            draw(graphics, screenX, screenY);
        }
    }

    /** Draws the actor with an explicit camera. */
    void drawActor(int camX, int camY) {
        syncPosition();
        draw(graphics, screenX - camX + cameraOffsetX, screenY - camY + cameraOffsetY);
    }

    /** Cinematic cmd 100: draw the actor shifted by (dx, dy) pixels from now on. */
    void setOffset(int dx, int dy) {
        drawOffsetX = dx;
        drawOffsetY = dy;
    }

    /** Draws the actor shifted by (dx, dy), e.g. the parallax offset of the back band. */
    void renderOffset(int dx, int dy) {
        syncPosition();
        int x = screenX + dx;
        int y = screenY + dy;
        if (inWorld) {
            x += cameraOffsetX - GameScreen.camX;
            y += cameraOffsetY - GameScreen.camY;
        }
        draw(graphics, x, y);
    }

    private void draw(Graphics g, int x, int y) {
        if (g == null || !active || !inUse || isHidden()) {
            return;
        }
        // blink while invulnerable after a hit
        if (isPlayerKind() && hurtTimer > 0 && deathTimer == 0 && (hurtTimer & 2) != 0) {
            return;
        }
        Animation sheet = sheet();
        int frame = currentFrameId();
        if (sheet == null || frame < 0) {
            return;
        }
        sheet.drawFrame(g, frame, x, y, facing != 0 ? 1 : 0, drawOffsetX, drawOffsetY);
    }

    // ------------------------------------------------------------------ statics per frame / level

    /**
     * Once per gameplay frame after the level update: actors the world loops did not reach are
     * updated, then the shared timers run.
     */
    static void updateAll() {
        if (GameScreen.player != null) {
            GameScreen.player.inWorld = true;
            GameScreen.player.update();
        }
        if (GameScreen.actors != null) {
            for (int i = 0; i < GameScreen.actorCount; i++) {
                Actor a = GameScreen.actors[i];
                if (a != null && a.inUse) {
                    a.inWorld = true;
                    if (a.isAlive() || a.deathTimer > 0) {
                        a.update();
                        if (a.attached != null) {
                            a.attached.inWorld = true;
                            a.attached.update();
                        }
                    }
                }
            }
        }
        if (comboTimer > 0 && --comboTimer == 0) {
            comboCount = 0;
        }
        // gameplay frames since the level was loaded
        frameCount++;
    }

    /** Before the pool update: the player's box is brought up to date for the contact tests. */
    static void prepareToUpdate() {
        if (GameScreen.player != null) {
            GameScreen.player.initCollisionWith();
        }
    }

    /** End of a rendered world frame (normal pass). */
    static void updateSprites() {
        endRenderFrame();
    }

    /** End of a rendered world frame (overlay pass, which returns before updateSprites). */
    static void finishUpdate() {
        endRenderFrame();
    }

    private static void endRenderFrame() {
        animTick++;
        if (specialTimer > 0) {
            specialTimer--;
        }
        if (selected != null && !selected.active) {
            selected = null;
        }
    }

    /** Resets the actor statics before a level or a state change. */
    static void resetAll() {
        lockInput = false;
        scenePhase = 0;
        followPlayer = false;
        clampPlayerToBox = false;
        carryFlag = false;
        carryX = 0;
        carryY = 0;
        menuCol = -1;
        dangerMode = false;
        cinematicLock = false;
        stopFlag = false;
        spare = null;
        selected = null;
        flashTimer = 0;
        specialTimer = 0;
        comboCount = 0;
        comboTimer = 0;
        sceneVariant = 0;
        hideMarkers = false;
        animTick = 0;
        speedFactor = 1;
        cellFrame = -1;
        lastCreated = null;
        createdCount = 0;
        fireLatch = false;
        clearTiles();
    }

    /** Fresh level: counters and meters back to their start values. */
    static void resetStats() {
        enemiesKilled = 0;
        comboCount = 0;
        comboTimer = 0;
        bonusCount = 0;
        energy = maxEnergy;
        specialTimer = 0;
    }

    /** Player statics at the end of loading. */
    static void resetPlayer() {
        energy = maxEnergy;
        dying = false;
        controllable = true;
        specialTimer = 0;
        comboCount = 0;
        carried = null;
        carrying = false;
        fireLatch = false;
    }

    /** Render statics at loading. */
    static void resetRender() {
        sceneVariant = 0;
        hideMarkers = false;
        selected = null;
        flashTimer = 0;
        cellFrame = -1;
    }

    /** Forgets any key state kept here. */
    static void clearKeys() {
        fireLatch = false;
    }
}
