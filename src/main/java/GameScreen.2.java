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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives every screen from tick(), drawing through the canvas Graphics captured at the start of
 * each tick and cleared at its end.
 */
final class GameScreen extends BaseCanvas implements Drawable, Screen, Runnable {
    static Animation largeFont;
    static Animation smallFont;
    private static Sprite[] menuSprites = null;
    public static Sprite[] sprites;
    private static Image background;
    private static int loadProgress = 0;
    private static Metrics dataSource;
    private static int stateTimer;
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
    public static int gameMode;
    /**
     * Earlier state checked when a screen is entered: 14 adds a black fill behind the help pages,
     * and 7 or 33 choose the initial main-menu item after the reload.
     */
    private static int previousState;
    /**
     * Incremented at the top of every tick and used as the current state's timeline: the value 1
     * triggers one-time setup, and states 22, 24 and 40 tie their steps to specific values.
     */
    public static int animFrame;
    /**
     * Wall-clock reference for play time; zero means not yet set, and it is re-seeded every tick
     * outside gameplay so that menu time is never counted.
     */
    private static long lastTimeMillis;
    public static int scrollY;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int levelWidth;
    public static int levelHeight;
    public static boolean tutorialShown;
    public static int[] levelData;
    public static int score;
    public static int comboCount;
    public static int bestCombo;
    public static int killCount;
    public static int hitCount;
    public static int[] soundQueue;
    private static int renderLayer;
    public static int menuCursor;
    /**
     * True while a yes/no dialog is open; the menu cursor and main-menu input are suspended, and
     * in the shop the accept key then completes a purchase.
     */
    private static boolean confirming;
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
    private static int fadeLevel;
    /**
     * Level type per level index; type 4 gets the boss update, its own music handling and the
     * sprite-101 frame in the game-over dialog.
     */
    static final int[] levelTypes;
    public static int level;
    /**
     * Item count that bounds the cursor on menu 2, used there in place of a menuItems row.
     */
    private static int dynamicItemCount;
    public static boolean gameOver;
    public static int endingTimer;
    private static boolean menuLocked;
    public static int fadeValue;
    public static boolean fadeDone;
    public static int fadeDirection;
    public static int fadeSpeed;
    private static Actor[] hudActors;
    /**
     * Shared counters: index 2 accumulates gameplay milliseconds, and index 3 is the base amount
     * the shop's spendable money is computed from.
     */
    public static int[] stats;
    private static final int[] scoreTable;
    private static final int[] bonusTable;
    /**
     * Active menu page; pages 0 and 3 take direct menu input and use layout 2 without the
     * sprite-28 background.
     */
    public static int menuId;
    /**
     * One cursor index shared by the menus, help pages and shop; each screen wraps it within its
     * own item count.
     */
    private static int selection;
    /**
     * One row per menu id; the row length bounds the cursor for that menu.
     */
    private static int[][] menuItems;
    private static final int[] unlockTable;
    /**
     * Reset to zero at the start of every tick.
     */
    private static int drawCalls;
    private static boolean introDone;
    static int gameResult;
    private static boolean soundLoaded;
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
    public static int worldHeight;
    public static int worldWidth;
    /**
     * Menu id seen on the previous frame; a mismatch makes states 2 and 14 reload their layout
     * once.
     */
    private static int lastMenuId;
    private static boolean inputLocked;
    private static boolean bossActive;
    private static boolean levelComplete;
    public static boolean demoMode;
    /**
     * While the tutorial is paused, the pause key and the softkeys are withheld unless a dialog is
     * open, and play time is not accumulated.
     */
    private static boolean tutorialPaused;
    private static byte[] saveData;
    /**
     * Ticks until keyRepeatCode is cleared; when it reaches zero at the end of a tick, the stored
     * code is dropped.
     */
    private static int keyRepeatTimer;
    private static int keyRepeatCode;
    /**
     * Keys pressed since the previous tick; valid for one tick only, because the end of every tick
     * replaces it with pendingPresses.
     */
    static int keysPressed;
    /**
     * Presses collected between ticks; they are moved into keysPressed at the end of the next
     * tick.
     */
    private static int pendingPresses;
    private static int keysHeld;
    private static int lastKeysHeld;
    /**
     * Number of full ticks the set of held keys has stayed unchanged; it resets to -1 when the set
     * changes, so keys held from tick n read 0 at the end of tick n+1 and 1 after tick n+2.
     */
    private static int holdFrames;
    /**
     * Release counterpart of keysPressed, refreshed from pendingReleases in the same way.
     */
    private static int keysReleased;
    private static int pendingReleases;
    /**
     * Ticks since the last tick that had a press; a tick with a press leaves it at 1.
     */
    private static int idleFrames;
    /**
     * Flipped together with soundEnabled on the sound prompt; both are set true during splash
     * loading.
     */
    private static boolean soundToggled;
    private static boolean soundEnabled;
    /**
     * Current view position; it is copied into savedViewX and savedViewY when gameplay is paused.
     */
    private static int viewX;
    private static int viewY;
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
    /**
     * Actors of the layout currently loaded, indexed as that layout defines them; the shop writes
     * slots 3–5, 8 and 11–14, and the sound prompt writes slots 2, 4 and 5.
     */
    private static Actor[] uiActors;
    private static int pendingMenu;
    static boolean shopOpened;
    private static int[] itemNameIds;
    /**
     * Purchases per item, capped at 2; an item at 2 can no longer be bought and its accept softkey
     * is hidden.
     */
    static byte[] itemCounts;
    /**
     * Item ids offered in the shop; the carousel shows the items on either side of selection,
     * wrapping around at both ends.
     */
    private static short[] shopItems;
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
    private static int messageTimer;
    private static int messageScroll;
    /**
     * Text shown by drawMessageBox.
     */
    private static String messageText;
    /**
     * Path of the pack being read, set only while the splash sprites load at frame 6.
     */
    private static String currentResource;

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
            freeResources();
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
                    initKeys();
                    Preloader.init();
                    break;
                case 1:
                    updateLogoScreen();
                    break;
                case 2:
                    // Sprite 25 is loaded on demand from pack /5, with its cache prepared before
                    // the pack is closed; a load failure is only printed and the menu still draws.
                    if (sprites[25] == null) {
                        try {
                            BaseCanvas.openPack("/5");
                            sprites[25] = loadSprite(25);
                            sprites[25].cache.prepare(0, 0, -1, -1);
                            BaseCanvas.closePack();
                        } catch (Exception e1) {
                            Exception e2 = e1;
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
                        sprites[28].paint(graphics, 0, 0, 0, 0, 0, 0);
                    }
                    if (animFrame == 1) {
                        initMainMenu();
                    }
                    // Layout per page: 2 for pages 0 and 3, 4 for page 2, 31 for page 5 and 3 for
                    // the rest; it reloads only on the first frame or when menuId changed since
                    // the last frame.
                    if (animFrame == 1 || lastMenuId != menuId) {
                        if (sprites[25] == null) {
                            try {
                                loadMenuPack(2);
                            } catch (Exception e1) {
                                Exception e2 = e1;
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
                    if (drawMessageBox(largeFont)) {
                        setSoftkeys(-1, 2);
                        if (isKeyPressed(131072)) {
                            int i1 = 0;
                            messageTimer = 0;
                        }
                        break;
                    }
                    // Direct menu input applies only to pages 0 and 3, and never while a
                    // confirmation is open.
                    if (!confirming && (menuId == 0 || menuId == 3)) {
                        updateMenuInput();
                    }
                    if (sprites[28] != null) {
                        sprites[28].paint(graphics, 0, 0, 0, 0, 0, 0);
                    }
                    drawLayout();
                    if (menuId == 0 || menuId == 3) {
                        setSoftkeys(-1, 2);
                    }
                    // With a confirmation open, the screen is blacked out and the cursor is
                    // frozen. Otherwise the cursor wraps over dynamicItemCount on page 2 and over
                    // the page's menuItems row elsewhere.
                    if (confirming) {
                        BaseCanvas.canvasGraphics.setColor(0);
                        BaseCanvas.fillScreenRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        drawConfirmDialog();
                    } else {
                        updateMenuCursor(menuId == 2 ? dynamicItemCount : menuItems[menuId].length);
                    }
                    // Runs every frame, whether or not a confirmation is open.
                    handleMenuAction(menuId);
                    break;
                case 4:
                    updateSubMenu();
                    break;
                case 5:
                    {
                        // Page count for the current set. selection picks the page and the layout:
                        // 8+selection for help, 20+selection for about.
                        int i1 = pageSet == 0 ? helpPages.length : aboutPages.length;
                        if (previousState == 14) {
                            BaseCanvas.canvasGraphics.setColor(0);
                            BaseCanvas.fillScreenRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        }
                        drawPanel(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT, -1324873720);
                        if (pageSet == 0) {
                            loadLayout(8 + selection);
                        } else {
                            loadLayout(20 + selection);
                        }
                        drawLayout();
                        smallFont.setPalette(1);
                        // Page label such as 1/3; the width passed for the arrows is measured with
                        // an extra leading 0 (01/3), which leaves room for one more digit.
                        smallFont.drawText(graphics, new StringBuffer().append(selection + 1).append("/").append(i1).toString(), Screen.WIDTH >> 1,
                                Screen.PAGE_LABEL_Y, 3);
                        int textWidth = getTextWidth(new StringBuffer().append("0").append(selection + 1).append("/").append(i1).toString());
                        drawPageArrows(0, false, true, Screen.WIDTH / 2, Screen.PAGE_LABEL_Y, textWidth, Screen.HEIGHT);
                        setSoftkeys(-1, 2);
                        // 131072 leaves the pages, and 4112 and 8256 step back and forward with
                        // wrap-around, so stepping back from page 1 of 3 shows 3/3.
                        if (isKeyPressed(131072)) {
                            returnFromPage();
                            int i2 = 0;
                            int i3 = 1;
                            int i4 = 25;
                            playSound(25, i3);
                            break;
                        }
                        if (isKeyPressed(4112)) {
                            if (--selection < 0) {
                                selection = i1 - 1;
                            }
                            int i2 = 0;
                            int i3 = 1;
                            int i4 = 32;
                            playSound(32, i3);
                            break;
                        }
                        if (isKeyPressed(8256)) {
                            if (++selection >= i1) {
                                selection = 0;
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
                                    } else if (isKeyHeld(i2)) {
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
                                if (!Actor.isBusy()) {
                                    advanceTutorial();
                                }
                            } else {
                                // Music choice outside the tutorial: track 7 while
                                // Actor.dangerMode is on, otherwise the level's track, which also
                                // clears the danger flag. A track is started only when the flags
                                // do not already record it as playing.
                                int i1 = levelTypes[level];
                                int musicIndex = getMusicIndex();
                                int i2;
                                if (Actor.dangerMode) {
                                    i2 = 7;
                                } else {
                                    i2 = levelMusic[musicIndex];
                                    dangerMusicPlaying = false;
                                }
                                // On type 4 levels, the level-track flag is cleared every frame
                                // unless trackLocked is set.
                                if (!trackLocked && levelTypes[level] == 4) {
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
                                if (levelTypes[level] == 4) {
                                    updateBossLevel();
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
                                if (level == 9) {
                                    setState(15);
                                    break gameUpdate;
                                }
                                drawLevelComplete();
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
                            drawWorld(renderLayer);
                            drawOverlay();
                            if (!isTutorialActive() || !tutorialPaused || confirming) {
                                setSoftkeys(1, -1);
                            }
                            // Ending walk: each frame the player is pulled halfway toward the
                            // world centre until within 5 units. For example, width 240 from x 40
                            // goes to 80, 100, 110, 115 and stops; state 15 follows once
                            // endingTimer reaches 50.
                            if (endingTimer > 0) {
                                if (Math.abs(player.posX - worldWidth / 2) > 5) {
                                    player.posX += (worldWidth / 2 - player.posX) / 2;
                                }
                                if (++endingTimer >= 50) {
                                    setState(15);
                                    break gameUpdate;
                                }
                            }
                            // Pause: the view position is saved and the pause menu (state 14)
                            // opens on item 0. It is blocked during a paused tutorial unless a
                            // dialog is open.
                            if (isKeyPressed(262144) && (!isTutorialActive() || !tutorialPaused || confirming)) {
                                selection = 0;
                                savedViewX = viewX;
                                savedViewY = viewY;
                                int i1 = 0;
                                int i2 = 1;
                                int i3 = 32;
                                playSound(32, i2);
                                setState(14);
                            }
                        } catch (Exception e1) {
                            Exception e2 = e1;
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
                    updateResults();
                    break;
                case 12:
                case 13:
                    {
                        // Game-over dialog: text 46 on top, then 156 when gameResult is 0 or 27
                        // otherwise. It shows frame 19 of sprite 101 on type 4 levels and frame 36
                        // of sprite 3 elsewhere.
                        graphics.setColor(0);
                        BaseCanvas.fillShade(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        largeFont.setPalette(1);
                        short[] ss = largeFont.wrap(getString(0, 46), Screen.WIDTH - 20, -1);
                        largeFont.drawWrapped(graphics, getString(0, 46), ss, Screen.WIDTH / 2, Screen.HEIGHT / 4, 0, 100, 3);
                        String s1 = getString(0, gameResult == 0 ? 156 : 27);
                        short[] ss1 = largeFont.wrap(s1, Screen.WIDTH - 50, -1);
                        largeFont.drawWrapped(graphics, s1, ss1, Screen.WIDTH / 2, Screen.HEIGHT / 2, 0, 100, 3);
                        drawSoftkeyLabels(getString(0, 15), getString(0, 16));
                        if (levelTypes[level] == 4) {
                            sprites[101].paintFrame(graphics, 19, 0, Screen.WIDTH / 2, 210, 0, 0, 0);
                        } else {
                            sprites[3].paintFrame(graphics, 36, 0, 145, 210, 0, 0, 0);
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
                            closePause(true);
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
                    largeFont.setPalette(0);
                    if (confirming) {
                        drawConfirmDialog();
                    } else {
                        drawLayout();
                        updateMenuCursor(menuItems[menuId].length);
                    }
                    handleMenuAction(menuId);
                    break;
                case 15:
                    updateLevelEnd();
                    break;
                case 16:
                    {
                        BaseCanvas.setScreenClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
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
                        drawTitleOverlay(graphics);
                        break;
                    }
                case 19:
                    BaseCanvas.drawBackdrop(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                    drawOverlay();
                    drawInfoScreen(graphics);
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
                        uiActors[2].posX = uiActors[4].posX + uiActors[4].getBoundsValue(2) / 2;
                        uiActors[4].params[5] = 1;
                        uiActors[5].params[5] = 0;
                    } else {
                        uiActors[2].posX = uiActors[5].posX + uiActors[5].getBoundsValue(2) / 2;
                        uiActors[4].params[5] = 0;
                        uiActors[5].params[5] = 1;
                    }
                    drawLayout();
                    setSoftkeys(0, -1);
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
                        fadeDone = false;
                        fadeSpeed = 10;
                        fadeDirection = 1;
                        fadeValue = 0;
                        break;
                    }
                    if (animFrame > 10 && animFrame < 20) {
                        BaseCanvas.drawBackdrop(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        graphics.setColor(0);
                        BaseCanvas.fillShade(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        largeFont.setPalette(1);
                        largeFont.drawString(graphics, getString(0, 154), Screen.WIDTH / 2, Screen.HEIGHT / 2, 3);
                        drawTransition();
                        break;
                    }
                    if (animFrame >= 20 && animFrame < 40) {
                        BaseCanvas.drawBackdrop(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        graphics.setColor(0);
                        BaseCanvas.fillShade(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        largeFont.setPalette(1);
                        largeFont.drawString(graphics, getString(0, 154), Screen.WIDTH / 2, Screen.HEIGHT / 2, 3);
                        break;
                    }
                    if (animFrame == 40) {
                        fadeDone = false;
                        fadeSpeed = 10;
                        fadeDirection = 0;
                        fadeValue = 0;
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
                                    WapLink.init(GloftTITA.instance, GloftTITA.display, Screen.WIDTH, Screen.HEIGHT);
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
                                BaseCanvas.selectPack("/0");
                                try {
                                    Menu.load(34);
                                    Menu.setLevel(100);
                                } catch (Exception e1) {
                                    Exception e2 = e1;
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
                                if (menuSprites == null) {
                                    menuSprites = new Sprite[4];
                                }
                                try {
                                    menuSprites[0] = loadSprite(8);
                                    menuSprites[2] = loadSprite(17);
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
                        int lineHeight = largeFont.getLineHeight();
                        largeFont.setLineHeight(lineHeight * 3 / 2);
                        short[] ss = largeFont.wrap(s1, Screen.WIDTH - 4, -1);
                        largeFont.drawWrapped(graphics, s1, ss, Screen.WIDTH / 2, Screen.HEIGHT / 2, 0, -1, 3);
                        largeFont.setLineHeight(lineHeight);
                        drawSoftkeyLabels(getString(0, 17), "");
                        // Confirm goes to the connection state (7), showing string 26 followed by
                        // an ellipsis, when WapLink reports it is available; otherwise it goes
                        // back to the main menu.
                        if (isKeyPressed(327712)) {
                            if (WapLink.isAvailable()) {
                                setState(7);
                                WapLink.showMessage(new StringBuffer().append(getString(0, 26)).append("...").toString(), 0);
                                break;
                            }
                            setState(2);
                        }
                        break;
                    }
                case 26:
                    {
                        GameScreen screen = this;
                        // Shop entry on the first frame: layout 30, cursor on item 1, any message
                        // cleared, and the spendable amount recomputed from stats[3], earnedCoins
                        // and moneySpent.
                        if (animFrame == 1) {
                            loadLayout(30);
                            selection = 1;
                            messageTimer = 0;
                            shopMoney = stats[3] + earnedCoins - moneySpent;
                        }
                        if (!confirming && messageTimer <= 0) {
                            if (isKeyPressed(327712)) {
                                // A purchase is considered only below 2 buys. An unavailable item
                                // shows notice 175 for 30 frames, an unaffordable one shows notice
                                // 171, and an affordable one opens a confirmation with message
                                // 170.
                                if (itemCounts[getItemIndex(shopItems[selection])] < 2) {
                                    int i1 = 0;
                                    int i2 = 1;
                                    int i3 = 19;
                                    playSound(19, i2);
                                    if (isAvailable(shopItems[selection])) {
                                        if (getItemPrice(shopItems[selection]) <= shopMoney) {
                                            int i4 = -1;
                                            messageTimer = -1;
                                            int i5 = 0;
                                            messageScroll = 0;
                                            String s1;
                                            messageText = s1 = getString(0, 170);
                                            confirming = true;
                                        } else {
                                            int i4 = 30;
                                            messageTimer = 30;
                                            int i5 = 0;
                                            messageScroll = 0;
                                            String s1;
                                            messageText = s1 = getString(0, 171);
                                        }
                                    } else {
                                        int i4 = 30;
                                        messageTimer = 30;
                                        int i5 = 0;
                                        messageScroll = 0;
                                        String s1;
                                        messageText = s1 = getString(0, 175);
                                    }
                                }
                            } else if (isKeyPressed(131072)) {
                                // Back returns to the pause menu (state 14).
                                returnFromPage();
                                int i1 = 0;
                                int i2 = 1;
                                int i3 = 25;
                                playSound(25, i2);
                                setState(14);
                            } else {
                                // 8256 moves left and 4112 moves right, both wrapping over
                                // shopItems.
                                if (isKeyPressed(8256)) {
                                    if (--selection < 0) {
                                        selection = shopItems.length - 1;
                                    }
                                    int i1 = 8;
                                    int i2 = 1;
                                    int i3 = 32;
                                    playSound(32, i2);
                                }
                                if (isKeyPressed(4112)) {
                                    selection = ++selection % shopItems.length;
                                    int i1 = 8;
                                    int i2 = 1;
                                    int i3 = 32;
                                    playSound(32, i2);
                                }
                                // Carousel: the previous, current and next items wrap around, so 5
                                // items at selection 0 show items 4, 0 and 1. Unavailable items
                                // show animation 36 instead.
                                loadLayout(30);
                                short s1 = shopItems[(selection - 1 + shopItems.length) % shopItems.length];
                                short s2 = shopItems[selection];
                                short s3 = shopItems[(selection + 1) % shopItems.length];
                                if (isAvailable(s1)) {
                                    uiActors[3].setAnimation(s1, 1, false);
                                } else {
                                    uiActors[3].setAnimation(36, 1, false);
                                }
                                if (isAvailable(s2)) {
                                    uiActors[4].setAnimation(s2, 1, false);
                                } else {
                                    uiActors[4].setAnimation(36, 1, false);
                                }
                                if (isAvailable(s3)) {
                                    uiActors[5].setAnimation(s3, 1, false);
                                } else {
                                    uiActors[5].setAnimation(36, 1, false);
                                }
                                // Text slots 0–4 hold the name, the money, the price (blank when
                                // the price is -1), the purchase-count label 172 plus the count,
                                // and the item text or notice 175 when the item is unavailable.
                                uiActors[8].textIndex = 0;
                                setTextSlot(uiActors[8].textIndex, getString(0, itemNameIds[selection] - 1));
                                uiActors[11].textIndex = 1;
                                setTextSlot(uiActors[11].textIndex, new StringBuffer().append("").append(shopMoney).toString());
                                uiActors[12].textIndex = 2;
                                if (getItemPrice(shopItems[selection]) != -1) {
                                    setTextSlot(uiActors[12].textIndex, new StringBuffer().append("").append(getItemPrice(shopItems[selection])).toString());
                                } else {
                                    setTextSlot(uiActors[12].textIndex, "");
                                }
                                uiActors[13].textIndex = 3;
                                if (!isAvailable(shopItems[selection])) {
                                    setTextSlot(uiActors[13].textIndex, "");
                                } else {
                                    setTextSlot(uiActors[13].textIndex, getString(0, 172 + itemCounts[selection]));
                                }
                                uiActors[14].textIndex = 4;
                                if (!isAvailable(shopItems[selection])) {
                                    setTextSlot(uiActors[14].textIndex, getString(0, 175));
                                } else {
                                    setTextSlot(uiActors[14].textIndex, getString(0, itemNameIds[selection]));
                                }
                            }
                        } else if (isKeyPressed(262144)) {
                            // 确认购买：扣钱并记录购买次数（最多 2 次）
                            if (confirming) {
                                moneySpent += getItemPrice(shopItems[selection]);
                                shopMoney -= getItemPrice(shopItems[selection]);
                                itemCounts[getItemIndex(shopItems[selection])]++;
                                if (itemCounts[getItemIndex(shopItems[selection])] > 2) {
                                    itemCounts[getItemIndex(shopItems[selection])] = 2;
                                }
                                // Item 38 also sets upgradeBought and sets both current and
                                // maximum health, for the player and for the base values, to
                                // Actor.scaleStat(400, 50, upgradeLevel).
                                if (shopItems[selection] == 38) {
                                    upgradeBought = true;
                                    player.maxHealth = player.health = Actor.scaleStat(400, 50, upgradeLevel);
                                    Actor.baseMaxHealth = Actor.baseHealth = Actor.scaleStat(400, 50, upgradeLevel);
                                }
                            }
                            // When no confirmation is open, the same key just closes a timed
                            // notice.
                            int i1 = 0;
                            messageTimer = 0;
                            confirming = false;
                            int i2 = 0;
                            int i3 = 1;
                            int i4 = 19;
                            playSound(19, i3);
                        } else if (isKeyPressed(131072)) {
                            int i1 = 0;
                            messageTimer = 0;
                            confirming = false;
                            int i2 = 0;
                            int i3 = 1;
                            int i4 = 25;
                            playSound(25, i3);
                        }
                        // Drawn after input, so the frame reflects this frame's purchase or cursor
                        // move.
                        drawPanel(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT, -1324873720);
                        BaseCanvas.drawBackdrop(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        drawLayout();
                        drawMessageBox(largeFont);
                        // A fully bought item (count 2) hides the accept softkey.
                        if (itemCounts[getItemIndex(shopItems[selection])] >= 2) {
                            setSoftkeys(-1, 2);
                            break;
                        }
                        setSoftkeys(0, 2);
                        break;
                    }
                case 27:
                    updateCredits();
                    break;
                case 33:
                    updateConnection();
                    break;
                case 40:
                    // Reload: resources are freed every frame, game assets load at frame 2, and
                    // the menu background and sprite 25 load at frame 4. A progress bar of
                    // animFrame out of 5 is drawn until frame 5.
                    freeResources();
                    if (animFrame == 2) {
                        loadGameAssets();
                    } else if (animFrame == 4) {
                        if (sprites[28] == null) {
                            loadMenuBackground();
                        }
                        if (sprites[25] == null) {
                            try {
                                BaseCanvas.openPack("/5");
                                sprites[25] = loadSprite(25);
                                sprites[25].cache.prepare(0, 0, -1, -1);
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
                            selection = i1;
                        }
                        break;
                    }
                    BaseCanvas.setScreenClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
                    BaseCanvas.canvasGraphics.setColor(0);
                    BaseCanvas.fillScreenRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                    drawProgress(animFrame, 5);
                    break;
                default:
                    break;
            }
            // Cleared so that nothing draws through this field outside the tick.
            graphics = null;
            // Key bookkeeping runs once per tick after the state handler, so handlers always see
            // the keys gathered during the previous interval.
            if (keysPressed != 0) {
                int pressed = keysPressed;
                idleFrames = 0;
            }
            idleFrames++;
            // The held-key counter restarts when the held set changes and grows while the previous
            // set was non-empty.
            if (lastKeysHeld != keysHeld) {
                holdFrames = -1;
            }
            if (lastKeysHeld != 0) {
                holdFrames++;
            }
            lastKeysHeld = keysHeld;
            // Presses and releases gathered since the last tick become current for the next tick,
            // and the collectors start empty again.
            keysPressed = pendingPresses;
            keysReleased = pendingReleases;
            pendingPresses = 0;
            pendingReleases = 0;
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
            Exception e2 = e1;
            e1.printStackTrace();
            return;
        }
    }
}
