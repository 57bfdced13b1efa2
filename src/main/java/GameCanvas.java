/*
 * Static game-wide state and the menu controller, tied together by menu, save and actor helpers.
 * processInput runs the menu stack: it reads keys, opens or resolves confirmation prompts, and
 * acts on the item code under the cursor through pushMenu, popMenu, openPage and changeState. Menu
 * actions read and write the saveData byte image and persist it with store(true). Actors live in a
 * fixed table that reuses freed indices, with lookups by type or id and a separate mark list
 * capped at ten. saveActor packs one actor into actorData as a fixed 19-byte record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method here is static, so all screens and actors share one copy of this state.
 */
final class GameCanvas extends BaseCanvas implements Drawable, Screen, Runnable {
    private static Sprite[] sprites = null;
    private static Sprite activeSprite = null;
    public static Animation[] animations = new Animation[6];
    private static Image cachedImage;
    private static Image backgroundImage;
    private static int levelCount;
    private static int[] pageIds;
    /**
     * previousState is what item code 12 returns to when it resumes via changeState.
     */
    public static int state;
    private static int previousState;
    public static int menuTick;
    /**
     * Copied back into Actor.timeBase whenever play resumes from the pause menu.
     */
    private static long pausedTime;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    public static int[] musicData;
    public static int[] soundData;
    public static int tickCount;
    /**
     * While true, processInput reacts only to the accept and cancel keys of the prompt and ignores
     * navigation.
     */
    private static boolean confirmOpen;
    private static int chosenEntry;
    private static int[] scratchValues;
    private static int pauseCounter;
    public static int currentPage;
    private static int selectableLevels;
    private static int selectedLevel;
    private static int[] menuOffsets;
    private static final int[] colorTable;
    private static final int[] layoutTable;
    public static int saveSlot;
    public static int menuId;
    /**
     * Indexes a row of menuItems; when it is 0, processInput resets scrollOffset.
     */
    private static int cursor;
    /**
     * One row per menu id; each value is an item code that the switch in processInput acts on.
     */
    private static int[][] menuItems;
    private static boolean chooseLevel;
    static int menuMode;
    private static boolean hintsEnabled;
    private static boolean animating;
    private static int stateTimer;
    private static Actor focusedActor;
    static boolean overlayShown;
    private static Menu hintMenu;
    static boolean showHint;
    private static int overlayTimer;
    public static byte[] actorData;
    public static byte[] actorSlots;
    private static int scrollOffset;
    /**
     * Byte 2 holds the inverted hints flag, byte 3 the last slot, bytes 4 and 5 whether slots 1
     * and 2 can be used, and bytes 6, 12 and 15 plus the slot hold per-slot values. Per-level
     * bytes begin at 18 + slot * levelCount.
     */
    private static byte[] saveData;
    /**
     * Start of the per-slot, per-level score shorts, two bytes each, laid out slot-major like the
     * per-level bytes.
     */
    private static int scoreOffset;
    private static int totalOffset;
    private static boolean dataChanged;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static int currentMusic;
    private static int[] stateArgs;
    public static Actor player;
    /**
     * Holds at most 600 entries; removed entries stay null, so every scan checks for null.
     */
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] visibleActors;
    public static int visibleCount;
    /**
     * Stack of indices freed by removeActor, reused by addActor before the table grows.
     */
    private static int[] freeSlots;
    private static int freeCount;
    /**
     * Holds at most ten actors, as mark enforces.
     */
    private static Actor[] markedActors;
    private static int markedCount;
    private static int total;
    private static Actor[] menuActors;
    static byte[] progressFlags;
    private static int lastEntry;
    private static int entryCount;
    private static String statusText;

    /**
     * Handles one frame of input for the given menu id. It checks three cases in turn: an open
     * confirmation prompt, the cancel key, and the select key (or an animation already running).
     */
    private static void processInput(int menu) {
        if (confirmOpen) {
            // A confirmation prompt is open: cancel or accept it
            if (isKeyPressed(131072)) {
                confirmOpen = false;
                menuTick = 0;
                playSound(25, 1);
            } else if (isKeyPressed(262144)) {
                playSound(19, 1);
                confirmOpen = false;
                // Item code 8, or accepting on menu id 0 or 3, skips the per-code actions and
                // moves to state 11 with a 10-tick timer.
                if (menuItems[menu][cursor] != 8 && menuId != 0 && menuId != 3) {
                    if (menuItems[menu][cursor] != 146 && menuItems[menu][cursor] != 13) {
                        if (menuItems[menu][cursor] == 147) {
                            popMenu();
                            quitGame(true);
                            stateArgs[0] = 0;
                        } else if (menuItems[menu][cursor] == 0) {
                            popMenu();
                            changeState(40);
                        } else if (menuItems[menu][cursor] == 81) {
                            // Wipe all saved data but keep the first two bytes
                            byte byte0 = saveData[0];
                            byte byte1 = saveData[1];
                            saveData = new byte[512];
                            total = 0;
                            BaseCanvas.putByte(saveData, 0, byte0);
                            BaseCanvas.putByte(saveData, 1, byte1);
                            store(true);
                            hintsEnabled = true;
                            dataChanged = true;
                            for (int i = 0; i < progressFlags.length; i++) {
                                progressFlags[i] = 0;
                            }
                            cursor++;
                            menuTick = 0;
                            lastEntry = -1;
                            entryCount = 0;
                            statusText = getText(0, 179);
                        } else if (menuItems[menu][cursor] == 30 || menuItems[menu][cursor] == 31 || menuItems[menu][cursor] == 32) {
                            // Clear the selected save slot
                            popMenu();
                            // Clears the slot's bytes at offsets 6, 12 and 15, then each level's
                            // byte and score. With levelCount 10, slot 2 and level 3, the byte
                            // sits at 18+20+3=41 and the score at scoreOffset+40+6, since the
                            // multiply binds tighter than the shift.
                            BaseCanvas.putByte(saveData, 6 + saveSlot, (byte) 0);
                            BaseCanvas.putByte(saveData, 12 + saveSlot, (byte) 0);
                            BaseCanvas.putByte(saveData, 15 + saveSlot, (byte) 0);
                            for (int i = 0; i < levelCount; i++) {
                                BaseCanvas.putByte(saveData, 18 + saveSlot * levelCount + i, (byte) 0);
                                putShort(saveData, scoreOffset + (saveSlot * levelCount << 1) + (i << 1), (short) 0);
                            }
                            total = 0;
                            putInt(saveData, totalOffset, total);
                            store(true);
                            dataChanged = true;
                            openPage(0);
                        }
                    } else {
                        // Code 146 pops a menu before quitting, while code 13 quits from the
                        // current menu.
                        if (menuItems[menu][cursor] == 146) {
                            popMenu();
                        }
                        quitGame(false);
                        stateArgs[0] = 0;
                    }
                } else {
                    state = 11;
                    stateTimer = 10;
                }
            }
        } else if (isKeyPressed(131072) && !animating) {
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
                    changeState(8);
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
                        if (saveData[12 + saveData[3]] < levelCount) {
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
        } else if (isKeyPressed(65568) || (isKeyPressed(327712) && menu != 0 && menu != 3) || animating) {
            // Menus 0 and 3 treat codes 151, 2, 4, 192, 28 and 155 specially; everything else only
            // plays the select sound here.
            if ((menu != 0 && menu != 3) || (menuItems[menu][cursor] != 151 && menuItems[menu][cursor] != 2 && menuItems[menu][cursor] != 4
                    && menuItems[menu][cursor] != 192 && menuItems[menu][cursor] != 28 && menuItems[menu][cursor] != 155)) {
                if (menu != 2 && menuId < menuItems.length && menuItems[menuId][cursor] != 149 && menuItems[menuId][cursor] != 24) {
                    boolean bool = true;
                    // Slots 1 and 2 stay silent while saveData[4] or saveData[5] is zero, matching
                    // the early returns in cases 30 to 32.
                    if (menuItems[menu][cursor] == 31 && saveData[4] == 0) {
                        bool = false;
                    }
                    if (menuItems[menu][cursor] == 32 && saveData[5] == 0) {
                        bool = false;
                    }
                    if (bool) {
                        playSound(19, 1);
                    }
                }
            } else {
                if (!isKeyPressed(65568) && !animating) {
                    return;
                }
                if (menuItems[menu][cursor] != 28 && menuItems[menu][cursor] != 155) {
                    // Play the entry's selection animation before acting on it
                    Actor actor = menuActors[entryIndex(cursor)];
                    if (actor.animator.getAnimation() == actor.getAnimationId(2) + 1) {
                        actor.setAnimation(actor.animator.getAnimation() + 1, 1, true);
                        animating = true;
                        playSound(19, 1);
                    }
                    if (!actor.animator.isFinished()) {
                        return;
                    }
                    animating = false;
                } else {
                    boolean bool = true;
                    if (menuItems[menu][cursor] == 31 && saveData[4] == 0) {
                        bool = false;
                    }
                    if (menuItems[menu][cursor] == 32 && saveData[5] == 0) {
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
                openPage(i);
                return;
            }
            switch (menuItems[menu][cursor]) {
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
                    openPage(saveData[12 + saveSlot]);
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
                    menuId = state == 14 ? 6 : 5;
                    break;

                case 6:
                    pushMenu();
                    cursor = 0;
                    menuId = 7;
                    break;

                case 7:
                    pushMenu();
                    changeState(6);
                    break;

                case 8:
                    confirmOpen = true;
                    break;

                case 12:
                    changeState(previousState);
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
                    menuTick = 0;
                    break;

                case 28:
                    if (Profile.isReady()) {
                        setLoadStep(0);
                        pushMenu();
                        changeState(7);
                        Profile.showMessage(getText(0, 26) + "...", 0);
                    }
                    break;

                case 30:
                case 31:
                case 32:
                    saveSlot = cursor;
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
                        selectableLevels = saveData[6 + saveSlot] + 1;
                        if (selectableLevels > levelCount) {
                            selectableLevels = levelCount;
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
                    openPage(0);
                    selectedLevel = 0;
                    break;

                case 47:
                case 48:
                    chosenEntry = cursor;
                    pushMenu();
                    changeState(5);
                    cursor = 0;
                    break;

                case 81:
                    confirmOpen = true;
                    break;

                case 88:
                    hintsEnabled = !hintsEnabled;
                    menuTick = 0;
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
                    menuTick = 0;
                    if (!musicEnabled) {
                        // stopSound runs while musicEnabled reads true; the flag is then cleared
                        // and currentMusic set to -1.
                        musicEnabled = true;
                        stopSound();
                        musicEnabled = false;
                        currentMusic = -1;
                        break;
                    }
                    if (state == 2) {
                        playMusic(0, 1);
                        break;
                    }
                    if (state == 14) {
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
                    openPage(0);
                    break;

                case 155:
                    pushMenu();
                    changeState(33);
                    Profile.open();
                    break;

                case 157:
                    pushMenu();
                    changeState(26);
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
            scrollOffset = 0;
        }
    }

    private static void openPage(int page) {
        cachedImage = null;
        // A negative page maps to the first page id; otherwise page must be a valid index into
        // pageIds.
        currentPage = page < 0 ? pageIds[0] : pageIds[page];
        changeState(9);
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

    private static void updateHint() {
        // The hint Menu is built lazily from sprites[0] and plays animation 7 or 8 depending on
        // progress flag 38. showHint clears itself once the animation finishes, and nothing runs
        // in state 14.
        if (showHint && state != 14) {
            if (hintMenu == null && sprites[0] != null) {
                hintMenu = new Menu(sprites[0].animData, 0, 0);
            }
            if (hintMenu != null) {
                if (progressFlags[flagIndex(38)] == 1) {
                    hintMenu.setAnimation(7, 1);
                } else {
                    hintMenu.setAnimation(8, 1);
                }
                hintMenu.update();
                hintMenu.advance();
                if (hintMenu.isFinished()) {
                    showHint = false;
                }
            }
        }
    }

    // Draws a number digit by digit; digit frames start at baseFrame
    private static void drawNumber(Graphics g, Animation font, int baseFrame, int number, int x, int y) {
        font.getWidth(baseFrame);
        int divisor = 1000000;
        // Shrinks divisor until the leading digit is nonzero, stopping at 1. For 305 it stops at
        // 100 and draws 3, 0, 5; for 0 it stops at 1 and draws a single 0.
        while (number / divisor == 0 && (divisor /= 10) > 1) {
        }
        for (; divisor > 0; divisor /= 10) {
            font.drawFrame(g, baseFrame + number / divisor, x, y, 0, 0, 0);
            x += font.getWidth(baseFrame + number / divisor);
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
                    actorSlots[actor.saveIndex] = -99;
                }
                // The table index is pushed onto freeSlots after disposal; actorCount is never
                // lowered.
                actors[i].dispose();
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
            if (actors[i] != null && actors[i].type == type) {
                return actors[i];
            }
        }
        return null;
    }

    public static Actor findById(int id) {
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
        if (state == 27 && found == null && menuActors != null) {
            for (int i = 0; i < menuActors.length; i++) {
                if (menuActors[i] != null && menuActors[i].id == id) {
                    return menuActors[i];
                }
            }
        }
        return found;
    }

    public static Actor[] findAllByType(int type) {
        // The first pass counts matches so the result can grow past its minimum length of 15;
        // unused entries stay null. For type 140, actors at x 0 are skipped.
        int count = 0;
        for (int i = 0; i < visibleCount; i++) {
            if (visibleActors[i] != null && visibleActors[i].type == type && (type != 140 || visibleActors[i].x != 0)) {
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
        if (player != null && player.type == type) {
            result[0] = player;
            return result;
        }
        for (int i = 0; i < visibleCount; i++) {
            if (visibleActors[i] != null && visibleActors[i].type == type && (type != 140 || visibleActors[i].x != 0)) {
                result[count2++] = visibleActors[i];
            }
        }
        return result;
    }

    private static void mark(Actor actor) {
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

    private static void unmark(Actor actor) {
        for (int i = 0; i < markedCount; i++) {
            if (actor == markedActors[i]) {
                // Only the entry is nulled; markedCount is not lowered, so the gap stays until
                // release.
                markedActors[i] = null;
            }
        }
    }

    private static void release() {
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
        int x = actor.x;
        int y = actor.y;
        // Actors that do not use a position store their animation and frame in the x and y fields
        // instead.
        if (!actor.usesPosition()) {
            x = actor.animator.getAnimation();
            y = actor.animator.getFrame();
        }
        // Record 3 starts at byte 57. The layout is shorts at 0, 2, 4 and 6, ints at 8 and 12, and
        // the target id short at 16.
        int offset = index * 19;
        putShort(actorData, offset, (short) x);
        putShort(actorData, offset + 2, (short) y);
        putShort(actorData, offset + 4, (short) actor.startX);
        putShort(actorData, offset + 6, (short) actor.startY);
        if (actor.type == 21) {
            // For type 21, params[7] is first copied into value so that is what gets saved.
            actor.value = actor.params[7];
            putInt(actorData, offset + 8, actor.value);
        } else {
            putInt(actorData, offset + 8, actor.value);
        }
        putInt(actorData, offset + 12, actor.flags);
        // With no target, bytes 16 and 17 keep whatever they held before.
        if (actor.target != null) {
            putShort(actorData, offset + 16, (short) actor.target.id);
        }
    }

}
