/*
 * Runs one frame of the game world: it updates the player, the player's linked and attached
 * entities and the pooled actors, then draws the frame into the shared Graphics skGraphics.
 * Drawing takes one of two paths, chosen by screenModes[agentIndex]. Mode 4 draws a fixed scene
 * with recycled particles. Any other mode draws a tiled parallax background and a draw list that
 * is split into back, middle and front depth bands. After the world come the HUD, letterbox bars,
 * overlay, dialog panel, fade, credits panel and alert bar, in that order, so each later layer
 * covers the earlier ones. All state is static and shared with other code, and the band counters
 * that renderWorld computes at its start drive every later loop in the same call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so all instances of this canvas share one game state.
 */
final class GameScreen extends BaseCanvas implements Drawable, Screen, Runnable {
    static SpriteSheet largeFont;
    static SpriteSheet bodyFont;
    private static Sprite[] hudSprites = null;
    public static SpriteSheet[] sheets = new SpriteSheet[6];
    public static Sprite[] sprites;
    private static Image titleImage;
    private static Metrics currentMap;
    public static boolean lowMemory;
    private static Graphics skGraphics;
    public static int frameCounter;
    /**
     * renderWorld treats value 8 as the state in which the overlay branch and the special-timer
     * HUD icon apply.
     */
    public static int gameState;
    public static int auxState;
    public static int cameraX;
    public static int cameraY;
    public static int scrollX;
    public static int scrollY;
    public static int worldExtra;
    /**
     * Indexed by agentIndex; a value of 4 selects the fixed-scene path in renderWorld, and any
     * other value selects the scrolling path.
     */
    static final int[] screenModes;
    public static int agentIndex;
    public static boolean needsFlush;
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
    public static int fadeTick;
    public static boolean fadeFinished;
    /**
     * Fade direction for updateFade: 0 raises alpha toward opaque, 1 lowers it toward transparent,
     * and any other value leaves alpha unchanged.
     */
    public static int needsForcedRedraw;
    /**
     * Number of frames a fade spans; updateFade divides 255 by it, so it must be nonzero.
     */
    public static int fadeStep;
    private static int alertX;
    private static int alertY;
    /**
     * Progress of the alert bar: renderWorld draws the bar only while this is between 0 and 60,
     * and setAlert starts it at 20.
     */
    static int selectedIndex;
    /**
     * Created lazily on the first mode-4 frame, then recycled rather than reallocated.
     */
    private static Ctr[] particles;
    public static int[] stats;
    private static final int[] valueTable;
    static int overlayLayer;
    private static boolean titleShown;
    /**
     * Height the letterbox bars should reach; autoHeight2 holds the current height, which moves
     * toward this value by up to 20 pixels per frame.
     */
    public static int letterboxTarget;
    private static int autoHeight2;
    static boolean hudVisible;
    private static int shownCount;
    private static Menu menu2;
    static Menu targetMenu;
    private static boolean effectsEnabled;
    static boolean altMode;
    public static boolean hudSuppressed;
    public static int worldWidth;
    private static int backgroundWidth;
    private static boolean fadeComplete;
    private static boolean letterboxFull;
    private static byte[] saveBuffer;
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
    public static Ctr player;
    public static Ctr companion;
    public static Ctr leftActor;
    public static Ctr centerActor;
    public static Ctr rightActor;
    private static Ctr focusActor;
    public static Ctr[] destPool;
    public static int actorCount;
    /**
     * Actors gathered for this frame; the first backCount entries form the back band, the next
     * midCount the middle band, and the rest the front band.
     */
    public static Ctr[] drawList;
    public static int drawCount;
    private static int backCount;
    private static int midCount;
    private static int frontCount;
    private static boolean autoAdvance;
    private static int backdropColor;
    private static boolean flashing;
    /**
     * Index 1 and the index returned by getMetricsIndex(38) choose which HUD frames renderWorld
     * draws.
     */
    static byte[] settings;

    /**
     * Updates the player group first, then Ctr.prepareToUpdate runs, then the pooled actors
     * update, so the pool is always handled after the player side.
     */
    private static void updateEntities() {
        player.update();
        Ctr linkedEntity;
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

        Ctr.prepareToUpdate();

        // Only the first actorCount slots are scanned; null slots and actors that fail isAlive are
        // skipped, and each actor's attachment updates right after its owner.
        for (int i = 0; i < actorCount; ++i) {
            Ctr entity;
            if ((entity = destPool[i]) != null && entity.isAlive()) {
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
            Ctr obj;
            if ((obj = destPool[i]) != null) {
                obj.initCollisionWith();
                // An actor qualifies only with flag 256 clear and either whenWaiting below 2 with
                // flag 32 clear, or flag 16 set.
                if ((obj.flags & 256) == 0 && (obj.whenWaiting < 2 && (obj.flags & 32) == 0 || (obj.flags & 16) != 0)) {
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
    private static void updateFade() {
        if (fadeFinished) {
            return;
        }

        int red = (fadeColor >> 16) & 255;
        int green = (fadeColor >> 8) & 255;
        int blue = fadeColor & 255;
        int alphaStep = 255 / fadeStep;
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
        fillAlphaRect(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight, fadeColor);
        // This runs once more than fadeStep ticks have elapsed and autoAdvance is set; in mode 0
        // fadeTick is not reset here, so the call is made on each later frame as well.
        if (fadeTick > fadeStep && autoAdvance) {
            saveData(12);
        }

    }

    /**
     * Builds the draw list, draws the background and the actor bands, then the overlay or the HUD
     * and the screen layers on top. The overlay branch returns early, so nothing after it is drawn
     * in that case.
     */
    private static void renderWorld() {
        // parallax offset of the background layer
        backgroundOffset = -(backgroundWidth - Screen.screenWidth) * cameraX / (worldWidth - Screen.screenWidth);
        // The general formula maps cameraX from the range 0 to worldWidth-screenWidth onto 0 down
        // to -(backgroundWidth-screenWidth). For example, a 480 background on a 240 screen in a
        // 960 world with cameraX 360 gives -240*360/720 = -120. Mode 4 instead uses half the
        // background width, rounded down to a multiple of 24 and negated, minus cameraX/3.
        if (screenModes[agentIndex] == 4) {
            backgroundOffset = -(backgroundWidth / 24 * 24) / 2 - cameraX / 3;
        }

        // Mode 4 resets all four counters and passes each qualifying actor to queueActor instead
        // of sorting; an actor qualifies with flag 16, 256 or 131072 set, or when it is visible.
        if (screenModes[agentIndex] == 4) {
            drawCount = 0;
            backCount = 0;
            midCount = 0;
            frontCount = 0;
            for (int i = 0; i < actorCount; ++i) {
                Ctr actor;
                if (destPool[i] != null && (((actor = destPool[i]).flags & 16) != 0 || (actor.flags & 256) != 0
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
                Ctr actor;
                if (destPool[i] != null && !destPool[i].isDisabled() && (((actor = destPool[i]).flags & 16) != 0
                        || (actor.flags & 256) != 0 || (actor.flags & 131072) != 0 || actor.isVisible())) {
                    drawList[drawCount++] = actor;
                }
            }

            sortSprites(drawList, 0, drawCount - 1);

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

        if (screenModes[agentIndex] != 4) {
            Menu.setCamera(0, cameraX, cameraY);
        }

        if (screenModes[agentIndex] == 4) {
            BaseCanvas.setClip(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
            int n = 0;
            // Scene variant 0 draws frame 2 of sprites[21], variant 1 draws frame 1, and any other
            // variant draws frame 0, centred on the screen.
            if (Ctr.sceneVariant == 0) {
                n = 2;
            } else if (Ctr.sceneVariant == 1) {
                n = 1;
            }

            sprites[21].drawAt(skGraphics, n, true, Screen.screenWidth / 2, Screen.screenHeight / 2, 0);
            if (leftActor != null && Ctr.sceneVariant == 1) {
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

                particles = new Ctr[count];
                for (int i = 0; i < particles.length; ++i) {
                    particles[i] = new Ctr();
                    particles[i].sprite = sprites[47];
                    particles[i].id = 43;
                    particles[i].y = (scrollX >> 8) + i * -11;
                    Ctr particle = particles[i];
                    int maxX = worldWidth - 90;
                    int minX = 90;
                    particle.vX = BaseCanvas.randomRange(90, maxX);
                    particles[i].vY = 0;
                    particles[i].setFrame(BaseCanvas.randomRange(0, 3));
                }
            }

            for (int i = 0; i < particles.length; ++i) {
                // A particle is recycled once its y drops more than 70 below scrollX >> 8; for
                // example, with a reference of 200, a particle at y 129 is reset to 200 with a new
                // vX and frame.
                if (particles[i].y < (scrollX >> 8) - 70) {
                    particles[i].y = scrollX >> 8;
                    Ctr particle = particles[i];
                    int maxX = worldWidth - 90;
                    int minX = 90;
                    particle.vX = BaseCanvas.randomRange(90, maxX);
                    particles[i].vY = 0;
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
            int width = getWidthFor(mode = getDirection());
            int start;
            for (int x = start = backgroundOffset % width; x < Screen.screenWidth; x += width) {
                switch (mode) {
                    case 0:
                        skGraphics.drawImage(null, x, 0, 0);
                        break;

                    case 1:
                        sheets[2].drawAnimation(skGraphics, 0, x, 0, 0);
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
                    Ctr actor;
                    if (((actor = drawList[i]).flags & 0x800) != 0) {
                        int factor;
                        if ((factor = actor.getProperty(3)) > 100) {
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
                    Ctr actor;
                    (actor = drawList[i]).render();
                    Ctr attached;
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

            Graphics backGraphics = skGraphics;
        }

        // In state 8 with an overlay, the screen is filled with backdropColor; while flashing,
        // frames whose counter modulo 4 is 0 or 1 use red instead. Only the player, its linked
        // entity, id-97 actors and the player's attachment are drawn, then Ctr.finishUpdate runs
        // and the method returns.
        if (hasOverlay() && gameState == 8) {
            int holeColor = backdropColor;
            if (flashing) {
                holeColor = frameCounter % 4 < 2 ? 16711680 : backdropColor;
            }

            skGraphics.setColor(holeColor);
            BaseCanvas.fillRect(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
            player.draw();
            Ctr linked = player.linkedEntity;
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
                SpriteSheet sheet = linked.sprite.anim;
                if (flashing) {
                    linked.sprite.anim.setSprite(true);
                    linked.sprite.anim.setPalette(palette);
                }

                linked.draw();
                if (flashing) {
                    sheet.setSprite(false);
                }
            }

            for (int i = 0; i < drawCount; ++i) {
                Ctr actor;
                if ((actor = drawList[i]).sprite != null && actor.id == 97) {
                    SpriteSheet sheet = actor.sprite.anim;
                    // Id-97 actors switch to palette 2 only for their own draw and go back to 0
                    // after it.
                    if (flashing) {
                        sheet.setPalette(2);
                    }

                    actor.draw();
                    if (flashing) {
                        sheet.setPalette(0);
                    }
                }
            }

            if (player.attached != null) {
                player.attached.draw();
            }

            Graphics overlayGraphics = skGraphics;
            Ctr.finishUpdate();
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
            fillAlphaRect(skGraphics, 0, 0, Screen.displayWidth, Screen.displayHeight, flashColor);
            // A positive state stops at 0 with fadeDirection still set; only a negative state
            // clears it on reaching 0.
            if (fadeState > 0) {
                --fadeState;
            } else if (fadeState < 0 && ++fadeState == 0) {
                fadeDirection = false;
            }
        }

        boolean instant = isInstantMode();
        // The front band runs from backCount+midCount to the end. Outside instant mode it stops at
        // the first depth of 10000 or more, which is left for the top pass. While flashing, only
        // actors deeper than -100 that are the selected actor, id 103 or the player are drawn;
        // id-97 markers are hidden under Ctr.hideMarkers unless their group is -1.
        for (int i = backCount + midCount; i < drawCount; ++i) {
            Ctr actor = drawList[i];
            if (!fadeDirection || actor.depth > -100) {
                if (!instant && actor.depth >= 10000) {
                    break;
                }

                if ((!fadeDirection || actor == Ctr.selected || actor.id == 103 || actor == player)
                        && (!Ctr.hideMarkers || drawList[i].id != 97 || actor.group == -1)) {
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

        Ctr current = player;
        // Ctr.flashTimer is decremented only while positive; when it reaches 0 during a flash that
        // has settled at state 0, startTransition begins a new one with fadeCounter's colour.
        if (Ctr.flashTimer > 0 && --Ctr.flashTimer == 0 && fadeDirection && fadeState == 0) {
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
        boolean instantFront = isInstantMode();
        for (int i = drawCount - 1; i >= 0; --i) {
            Ctr actor;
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
            Ctr actor;
            if ((actor = drawList[i]) != null) {
                Ctr target = actor;
                switch (actor.id) {
                    case 100:
                        target.step();
                        break;

                    default:
                        break;
                }
            }
        }

        Ctr.updateSprites();

        // The HUD is drawn only while hudVisible is set and hudDelay has run out; both menus are
        // built from sprites[26]'s sheet on first use and then kept.
        if (hudVisible) {
            if (hudDelay <= 0) {
                SpriteSheet hudSheet = sprites[26].anim;
                if (menu2 == null) {
                    (menu2 = new Menu(hudSheet, 0, 0)).setItem(9, 1);
                }

                if (targetMenu == null) {
                    (targetMenu = new Menu(hudSheet, 0, 0)).setItem(17, 1);
                    targetMenu.setPosition(Screen.screenWidth, Screen.screenHeight);
                }

                BaseCanvas.setClip(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
                // The base frame is 11 when the setting at getMetricsIndex(38) is 0 or settings[1]
                // is 1 with altMode, 10 when that setting is 1 or settings[1] is 2 with altMode,
                // and 0 otherwise.
                if (settings[getMetricsIndex(38)] != 0 && (settings[1] - 1 != 0 || !altMode)) {
                    if (settings[getMetricsIndex(38)] != 1 && (settings[1] - 1 != 1 || !altMode)) {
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
                        menu2.restartItem(9, 1, true);
                    }
                }

                if (!menu2.isActive() && shownCount != 0) {
                    menu2.setPosition(-30, 38);
                    menu2.setColor(BaseCanvas.tickDelta);
                    menu2.clearItems();
                    hudSprites[2].drawIcon(skGraphics, 21, 25, 60, 0, 0, 0);
                    drawNumber(skGraphics, hudSprites[2].anim, 10, stats[3], 40, 55);
                }

                int barFrame = 5;
                int energyFrame = 6;
                // settings[1] of 0, or 1 with altMode, gives frames 1 and 2; 1 without altMode, or
                // 2 with altMode, gives frames 3 and 4; anything else keeps 5 and 6.
                if (settings[1] != 0 && (settings[1] - 1 != 0 || !altMode)) {
                    if (settings[1] == 1 || settings[1] - 1 == 1 && altMode) {
                        barFrame = 3;
                        energyFrame = 4;
                    }
                } else {
                    barFrame = 1;
                    energyFrame = 2;
                }

                int barX = hudSprites[0].anim.getFrameX(hudSprites[0].findFrame(barFrame, 0));
                int barWidth = hudSprites[0].anim.getFrameW(hudSprites[0].findFrame(barFrame, 0));
                int energyX = hudSprites[0].anim.getFrameX(hudSprites[0].findFrame(energyFrame, 0));
                int energyWidth = hudSprites[0].getFrameHeight(hudSprites[0].findFrame(energyFrame, 0));
                // clip the bars to the current health and energy
                BaseCanvas.setClip(skGraphics, barX, 0, player.hp * barWidth / player.maxHp, 240);
                // For example, a bar 80 wide with hp 30 of maxHp 120 is clipped to 20 pixels;
                // maxHp must be nonzero.
                hudSprites[0].draw(skGraphics, barFrame, 0, 0, 0, 0, 0, 0);
                Graphics hudGraphics = skGraphics;
                Ctr owner = player;
                // Energy uses the same proportional clip: energy 5 of maxEnergy 10 with a width of
                // 60 shows 30 pixels.
                int energyFill = Ctr.energy * energyWidth;
                Ctr energyOwner = player;
                BaseCanvas.setClip(hudGraphics, energyX, 0, energyFill / Ctr.maxEnergy, 240);
                hudSprites[0].draw(skGraphics, energyFrame, 0, 0, 0, 0, 0, 0);
                BaseCanvas.setClip(skGraphics, 0, 0, 320, 240);
                // targetMenu keeps a selection from 23 to 25 while it is inactive; otherwise it
                // follows the player's frame index 0.
                if (targetMenu.getSelected() < 23 || targetMenu.getSelected() > 25 || targetMenu.isActive()) {
                    targetMenu.select(player.getFrameIndex(0));
                }

                if (Ctr.specialTimer != 0 && effectsEnabled && gameState == 8) {
                    targetMenu.setColor(BaseCanvas.tickDelta);
                    targetMenu.clearItems();
                    int frame;
                    if ((frame = player.getFrameIndex(1)) != -1) {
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
                if (Ctr.comboCount > 1) {
                    int combo = Ctr.comboCount;
                    hudSprites[2].drawIcon(skGraphics, 20, Screen.screenWidth, 20, 0, 0, 0);
                    drawNumber(skGraphics, hudSprites[2].anim, 0, combo, 270, 5);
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
                            largeFont.setPalette(2);
                        } else {
                            largeFont.setPalette(1);
                        }

                        largeFont.drawText(skGraphics, message, Screen.screenWidth - 5, 72, 24);
                    }
                }
            }
        } else {
            boolean suppressed = hudSuppressed;
        }

        if (overlayLayer != 2 && gameState == 8 && !needsFlush && letterboxTarget == 0) {
            BaseCanvas.setClip(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
        }

        // move the letterbox bars towards their target height
        if (letterboxTarget != autoHeight2) {
            int diff;
            // Within 20 pixels the height snaps to the target, otherwise it moves 20 per frame;
            // for example, going from 0 to 30 takes 20 and then 30.
            if ((diff = letterboxTarget - autoHeight2) > -20 && diff < 20) {
                autoHeight2 = letterboxTarget;
            } else {
                autoHeight2 += diff > 0 ? 20 : -20;
            }
        }

        // letterboxFull holds only when the target is 30 and has been reached.
        letterboxFull = letterboxTarget == 30 && letterboxTarget == autoHeight2;
        BaseCanvas.setClip(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
        // Any bar height hides the HUD; the one-pixel edge lines are drawn only while each bar
        // covers at most half the screen.
        if (autoHeight2 > 0) {
            hudVisible = false;
            skGraphics.setColor(0);
            BaseCanvas.fillRect(skGraphics, 0, 0, Screen.displayWidth, autoHeight2);
            BaseCanvas.fillRect(skGraphics, 0, Screen.displayHeight - autoHeight2, Screen.displayWidth, autoHeight2);
            if (autoHeight2 <= Screen.screenHeight >> 1) {
                skGraphics.setColor(9221549);
                BaseCanvas.fillRect(skGraphics, 0, autoHeight2, Screen.displayWidth, 1);
                BaseCanvas.fillRect(skGraphics, 0, Screen.displayHeight - autoHeight2, Screen.displayWidth, 1);
            }

            if (letterboxFull && screenModes[agentIndex] != 4) {
                drawHud(-1, 3);
            }
        }

        drawOverlay(skGraphics);
        if (overlayLayer == 2 && gameState == 8 && !needsFlush) {
            BaseCanvas.setClip(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
        }

        // The dialog hides the HUD; text is indented 10 pixels, or 49 when a portrait is set. The
        // title is drawn through BaseCanvas.offscreenGraphics.
        if (dialogVisible) {
            hudVisible = false;
            int panelY = 33;
            drawPanel(33, 70);
            bodyFont.setPalette(1);
            if (dialogTitle != null) {
                largeFont.setPalette(1);
                largeFont.drawText(BaseCanvas.offscreenGraphics, dialogTitle, 0, 29, 32);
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
                    int spaces = (iconWidth = sprites[7].anim.getFrameW(sprites[7].anim.getFrame(iconFrames[t], 0))) / measureText(" ") + 1;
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
            drawTextBlock(bodyFont, skGraphics, text, 10, 40, Screen.screenWidth - 20, 20);
            bodyFont.resetStyle();
            // A positive dialogTimer counts down and hides the dialog at zero; a timer of zero or
            // below leaves the dialog open.
            if (dialogTimer > 0 && --dialogTimer == 0) {
                dialogVisible = false;
            }
        } else if (!hasActiveTracks() && (screenModes[agentIndex] != 4 || letterboxTarget == 0)) {
            hudVisible = true;
        }

        // The fade is drawn after the dialog and HUD so that it covers them.
        updateFade();
        // agentIndex 9 forces a 30-pixel letterbox and draws the credits panel under a gradient.
        if (agentIndex == 9) {
            letterboxTarget = 30;
            BaseCanvas.setClip(skGraphics, 0, 30, Screen.screenWidth, Screen.screenHeight - 30);
            Graphics creditsGraphics = skGraphics;
            drawGradient(0, 31, Screen.screenWidth, Screen.screenHeight >> 1, -16777216, 0, 1);
            if (creditsVisible) {
                int lineHeight = bodyFont.getLineHeight();
                bodyFont.setPalette(1);
                bodyFont.setWidth(15);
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
                    loadTitleImage();
                }

                BaseCanvas.setClip(skGraphics, 0, 0, Screen.screenWidth, Screen.screenHeight - 30);
                // The width set to 15 above is replaced here with the line height read at the
                // start of this block.
                bodyFont.setWidth(lineHeight);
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

}
