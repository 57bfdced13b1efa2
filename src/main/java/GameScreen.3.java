/*
 * Holds the game's shared state in static fields and runs state changes, the camera, staged
 * loading, the ranking screen, menu input and the depth-ordered entity list. changeState resets
 * what the new state needs, records the old gameMode in previousState and clears animFrame, which
 * later code uses as a per-state frame counter. Callers queue a camera request into cameraTarget
 * with a priority. updateCamera reads that request once per frame, eases or snaps toward it, adds
 * shake, applies bounds and map limits, publishes viewRect, and then resets the request. Many
 * screens read the save record byteTable at offsets held in the slot fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas implements Drawable, Screen, Runnable {
    static Animation smallFont;
    public static Sprite[] sprites;

    private static Image backgroundImage;
    private static Image titleImage;
    /**
     * Serves as the number of ranking rows per tab and as the exclusive upper limit for a valid
     * stored level value in byteTable.
     */
    private static int cellCount;
    private static boolean active;
    private static Graphics graphics;
    private static int messageTimer;
    public static int frameTicks;
    /**
     * Holds animFrame from the moment state 14 is entered, so that a return to state 8 can resume
     * the same frame count.
     */
    private static int savedState;

    private static boolean landscapeWarning;
    public static int gameMode;
    /**
     * The gameMode that was current before the most recent changeState call.
     */
    private static int previousState;
    private static int returnState;

    /**
     * Set to 0 on every changeState. loadStage picks its step from this value, and continuous
     * shake uses its parity.
     */
    public static int animFrame;

    /**
     * Top-left corner of the visible area in map pixels.
     */
    public static int camX;
    public static int camY;
    private static int targetX;
    private static int targetY;
    private static int camVelX;
    private static int camVelY;

    public static int coinCount;

    private static int boundsFlags;
    /**
     * Left, top, right and bottom edges, clamped into the map by setBounds. Bits 1, 2, 4 and 8 of
     * boundsFlags choose which of these edges clampToBounds enforces.
     */
    private static int[] boundsRect;

    public static int speedLimitX;
    public static int speedLimitY;
    public static int scrollPos;
    public static int scrollSpeed;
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
    private static int[] lookup;
    private static int shakeAxis;
    private static int shakeAmount;

    private static boolean shakeContinuous;
    private static boolean hidden;

    private static Animation currentEffect;
    private static int tabIndex;

    /**
     * When the entry at agentIndex is 4, the level uses the scrolling layout: the camera is
     * centred horizontally, scrollPos advances every frame and insertActor orders by depth.
     */
    static final int[] agentStates;

    public static int agentIndex;
    private static int spawnTimer;

    public static boolean restartFlag;
    private static boolean confirmed;

    public static int bonusTimer;
    public static boolean audioOn;
    public static int frameCounter;
    public static int countdown;

    private static Actor[] actorPool;

    private static final int[] argCounts;
    private static final int[] fontWidths;

    public static int menuCol;
    private static int selectedIndex2;
    private static int[][] commandTable;
    private static boolean holdMode;
    static int difficulty;

    private static boolean cheatsEnabled;

    private static boolean locked;
    public static int fadeTimer;

    private static boolean redrawNeeded;

    public static byte[] entityData;
    public static byte[] bestBuffer;

    public static int mapWidth;
    public static int mapHeight;

    private static String languageCode;
    private static boolean isRunning;
    private static boolean isTouchMode;

    private static byte[] byteTable;
    private static int saveOffsetScores;
    private static int bestScoreSlot;
    private static int bestLaneSlot;
    private static int gridStart;
    private static int levelSlot;

    private static boolean modeFlag;

    private static int creditsY;

    public static int[] counters;

    private static int fadeAlpha;
    private static boolean fadeDone;

    public static Actor player2;

    public static Actor[] actors;
    public static int actorCount;

    /**
     * Kept in draw order by insertActor. Positions 0 to entityCount-1 are in use.
     */
    public static Actor[] entities;
    public static int entityCount;

    private static int backActorCount;
    private static int frontActorCount;

    private static int markedCount;

    private static int coinBase;

    /**
     * Raw bytes for the 33 resources read from "/1" during loading. Entries that are already
     * filled are not read again.
     */
    private static byte[][] packedFrames;

    private static Actor[] loadedSprites;
    static byte[] flagTable;

    private static String currentResource;

    public static void changeState(int state) {
        // fadeTimer is cleared only when no track is still playing, so a fade driven by a track
        // continues across the change.
        if (!hasActiveTracks()) {
            fadeTimer = 0;
        }
        // State 9 wipes all progress: the record header is zeroed, along with the first 11400
        // entityData bytes and the first 600 bestBuffer bytes, and the counters are reset.
        if (state == 9) {
            stopMusic();
            writeShort(Actor.recordHeader, 0, (short) 0);
            for (int i = 0; i < 11400; i++) {
                entityData[i] = 0;
            }
            for (int i = 0; i < 600; i++) {
                bestBuffer[i] = 0;
            }
            resetCounters();
            backgroundImage = null;
        } else if (state == 12 || state == 13) {
            setPage(6, 1);
        } else if (state == 15) {
            setPage(8, 1);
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
            if (previousState != 21 || previousState != 24) {
                setPage(0, 1);
            }
            // Column 3 is chosen only when the value at byteTable[12 + byteTable[3]] is a usable
            // level, meaning nonzero and below cellCount. Otherwise column 0 is used. In column 0,
            // row 1 is preselected if byteTable[12] or byteTable[4] is positive.
            if (byteTable[12 + byteTable[3]] != 0 && byteTable[12 + byteTable[3]] < cellCount) {
                menuCol = 3;
            } else {
                menuCol = 0;
            }
            if (menuCol == 0) {
                if (byteTable[12] <= 0 && byteTable[4] <= 0) {
                    selectedIndex2 = 0;
                } else {
                    selectedIndex2 = 1;
                }
            } else {
                selectedIndex2 = 0;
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
                    setPage(0, 1);
                    break;
            }
        }
        if (state == 14 || state == 7 || state == 40) {
            stopMusic();
        }
        if (state == 7) {
            loadSaveData(0);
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
            menuCol = 1;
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
        if (gameMode == 14 && state == 8 && difficulty != 2) {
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
        drawText(anim, graphics, text, x, y, BaseCanvas.textHeight - 2, 3);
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
        if (agentStates[agentIndex] == 4) {
            Actor.fixedLayout = true;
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
            player2.updateHitState();
            coinCount = 0;
            cameraTarget[0] = camX = player2.isFacingLeft() ? player2.posX - Screen.facingLeftOffset : player2.posX - Screen.facingRightOffset;
            cameraTarget[targetYSlot] = camY = player2.posY - Screen.verticalOffset;
        }
        if (agentStates[agentIndex] == 4) {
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
        if (agentStates[agentIndex] == 4) {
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

    private static void drawHelpText() {
        resetState(6);
        int textIndex = loadedSprites[1].getFrame(7);
        // Chooses the help text from the command under the cursor,
        // commandTable[menuCol][selectedIndex2], and writes it into frame slot 11 of
        // loadedSprites[1]. If no case matches, the sprite's frame 7 value is kept.
        if (commandTable[menuCol][selectedIndex2] == 147 || gameMode == 12) {
            textIndex = 156;
        } else if (commandTable[menuCol][selectedIndex2] == 13 || commandTable[menuCol][selectedIndex2] == 146) {
            if (gameMode != 15) {
                textIndex = 27;
            }
        } else if (commandTable[menuCol][selectedIndex2] == 81) {
            textIndex = 45;
        } else if (commandTable[menuCol][selectedIndex2] == 30 + selectedIndex2) {
            textIndex = 153;
        }
        loadedSprites[1].frameData[11] = (short) textIndex;
        clearAll();
        String first = getString(0, 16);
        String second = getString(0, 15);
        // The left soft-key label is string 15 and the right label is string 16. When a label
        // equals string 89 or 18 and sprite 26 is loaded, an icon frame (4 or 6) replaces the
        // text.
        String leftLabel = second;
        String rightLabel = first;
        smallFont.setAlign(1);
        if (leftLabel != null && leftLabel != "") {
            if (sprites[26] != null && leftLabel.equals(getString(0, 89))) {
                sprites[26].draw(graphics, 4, 0, 0, Screen.height, 0, 0, 0);
            } else {
                smallFont.drawText(graphics, leftLabel, 4, Screen.height - 8, 36);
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
            smallFont.drawText(graphics, rightLabel, Screen.width - 4, Screen.height - 8, 40);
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
                    anim.setFrameFlags(bit, value);
                } else if (mode == 2) {
                    anim.clearFrame(bit);
                }
            }
        }
        return anim;
    }

    private static Animation loadAnimationById(int index) {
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
        BaseCanvas.fillBackground(graphics, 0, 0, Screen.width, Screen.height);
        try {
            // The loading effect is read from "/2" on the first call only, and the resource is
            // released straight after.
            if (currentEffect == null) {
                setResourcePath("/2");
                currentEffect = loadAnimationData(0, 1, 0, 0);
                currentResource = null;
                BaseCanvas.releaseResource();
            }
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
        graphics.setColor(0);
        BaseCanvas.fillBackground(graphics, 0, 0, Screen.width, Screen.height);
        currentEffect.draw(graphics, 0, 0, Screen.width / 2, Screen.height / 2, 0);
        drawProgressBar(animFrame, 35);
        if (animFrame == 2) {
            // Step 2 reads the save record. coinBase is an int at gridStart, and flagTable is
            // copied from levelSlot. modeFlag is set when there is no usable stored level and
            // coinBase is 0. The resource table is then read from "/19".
            setLoading(false);
            coinBase = readInt(byteTable, gridStart);
            for (int i = 0; i < flagTable.length; i++) {
                flagTable[i] = byteTable[levelSlot + i];
            }
            if ((byteTable[12 + byteTable[3]] == 0 || byteTable[12 + byteTable[3]] >= cellCount) && coinBase == 0) {
                modeFlag = true;
            }
            cheatsEnabled = byteTable[2] == 0;
            BaseCanvas.loadResource("/19");
            BaseCanvas.resourceTable = (int[]) BaseCanvas.getResource(0);
            BaseCanvas.releaseResource();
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
            BaseCanvas.releaseResource();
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
            BaseCanvas.releaseResource();
            setResourcePath("/5");
            sprites[26] = createSprite(26);
            sprites[27] = createSprite(27);
            sprites[28] = createSprite(28);
            sprites[25] = createSprite(25);
            sprites[36] = createSprite(36);
            // Clip (0, 0, -1, -1) is set on the four soft-key and overlay sprites loaded from
            // "/5".
            sprites[28].clip.setClip(0, 0, -1, -1);
            sprites[25].clip.setClip(0, 0, -1, -1);
            sprites[36].clip.setClip(0, 0, -1, -1);
            sprites[27].clip.setClip(0, 0, -1, -1);
            currentResource = null;
            BaseCanvas.releaseResource();
            return;
        }
        if (animFrame == 27) {
            resetState(0);
            return;
        }
        // After step 35 the loading screen hands over to state 24.
        if (animFrame >= 35) {
            changeState(24);
        }
    }

    private static void loadTitleImage() {
        try {
            setResourcePath("/3");
            // The title image is decoded only once from resource 7 of "/3". The resource is
            // released whether or not decoding was needed.
            if (titleImage == null) {
                int resIndex = 7;
                byte titleBytes[];
                titleImage = Image.createImage(titleBytes = BaseCanvas.readResource(7), 0, titleBytes.length);
            }
            currentResource = null;
            BaseCanvas.releaseResource();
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
            playTrack(cinematicIndex = indexOfCinematic(1), false, false);
        }
        updateScripts();
        clearAll();
        // Once the cinematic's tracks stop, a fade to 20 begins, input is locked, frameTicks is
        // reset to 1 and every loaded sprite's pending state is cleared.
        if (!hasActiveTracks() && !fadeDone) {
            startFade(0, 20);
            Actor.lockInput = true;
            frameTicks = 1;
            Actor.phase = 2;
            for (int i = 0; i < loadedSprites.length; i++) {
                if (loadedSprites[i] != null) {
                    loadedSprites[i].pendingState = -1;
                }
            }
        }
        // The switch to state 16 waits until fadeAlpha reaches 255 with fadeDone set, so the
        // screen is fully faded before actors are reset.
        if (!hasActiveTracks() && fadeAlpha == 255 && fadeDone) {
            startFadeEffect(0, 6);
            changeState(16);
            Actor.resetAll();
        }
        drawFade(graphics);
    }

    private static void drawRanking() {
        BaseCanvas.fillRect(graphics, 0, 0, Screen.width, Screen.height);
        graphics.drawImage(null, 0, 0, 0);
        fillOverlay(graphics, 0, 0, Screen.width, Screen.height, -1324873720);
        smallFont.setAlign(1);
        smallFont.drawText(graphics, getString(0, 5), Screen.width / 2, 77, 17);
        smallFont.setAlign(0);
        smallFont.drawStringShadow(graphics, getString(0, 30 + tabIndex), Screen.width / 2, 72, 3);
        // Tab 4 shows the best time as m:ss and the best value read at bestLaneSlot. A best time
        // of 125 seconds gives 125/60 = 2 and 125%60 = 5, which is padded to "2:05".
        if (tabIndex == 4) {
            short bestTime1 = readShort(byteTable, bestScoreSlot);
            String timeText = new StringBuffer().append(bestTime1 / 60).append(":").toString();
            int seconds;
            if ((seconds = bestTime1 % 60) < 10) {
                timeText = new StringBuffer().append(timeText).append("0").toString();
            }
            String timeFull = new StringBuffer().append(timeText).append(seconds).toString();
            smallFont.drawText(graphics, getString(0, 74), 3, 150, 20);
            smallFont.drawText(graphics, timeFull, Screen.width - 3, 150, 24);
            smallFont.drawText(graphics, getString(0, 71), 3, 174, 20);
            smallFont.drawText(graphics, new StringBuffer().append("").append(readShort(byteTable, bestLaneSlot)).toString(), Screen.width - 3, 174, 24);
        } else {
            int startY = Screen.height / 2 - 84 + 30;
            int unusedRow = 0;
            int row;
            for (row = 0; row < 7; row++) {
                smallFont.drawText(graphics, new StringBuffer().append(getTileName(2, 0)).append(" ").append(selectedIndex2 + row + 1).toString(), 18,
                        startY + row * 24, 20);
                // Each score is a short at saveOffsetScores + tabIndex*cellCount*2 +
                // (selectedIndex2 + row)*2. With tabIndex 1, cellCount 20, selectedIndex2 3 and
                // row 0, that is saveOffsetScores + 46.
                smallFont.drawText(graphics, getLocalizedString(readShort(byteTable, saveOffsetScores + (tabIndex * cellCount << 1) + (selectedIndex2 + row << 1))), Screen.width - 18, startY + row * 24, 24);
            }
            int selRow1 = selectedIndex2;
            int selRow2 = selectedIndex2;
            int cellCount1 = cellCount;
        }
        drawHud(-1, 2);
        // selectedIndex2 is the top visible row and stays within 0 to cellCount-7, so all seven
        // rows stay in range. Scrolling is disabled on tab 4. The next two masks cycle the tab
        // through 0 to 4 with wraparound, and the last mask leaves through popMenuState.
        if (isJustPressed(16388)) {
            if (selectedIndex2 > 0 && tabIndex < 4) {
                selectedIndex2--;
            }
        } else if (isJustPressed(33024)) {
            if (selectedIndex2 < cellCount - 7 && tabIndex < 4) {
                selectedIndex2++;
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

    private static void handleMenuInput() {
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
                changeState(40);
            } else {
                popMenuState();
                setPage(0, 1);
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

    private static void insertActor(Actor actor) {
        int index = 0;
        // In the scrolling layout a kind-19 actor goes first. Other actors are placed after all
        // kind-19 entries and all shallower ones, and a kind-7 actor skips every entry, so it is
        // appended last. Other layouts keep the order given by sortsBefore.
        if (agentStates[agentIndex] == 4) {
            int flag = 0;
            if (actor.kind == 19) {
                flag = 1;
            }
            if (flag == 0) {
                while (index < entityCount && (entities[index].kind == 19 || entities[index].depth < actor.depth || actor.kind == 7)) {
                    index++;
                }
            }
        } else {
            while (index < entityCount && entities[index].sortsBefore(actor)) {
                index++;
            }
        }
        // Entries from index onward shift up one place, so the array needs room for entityCount +
        // 1 entries.
        for (int shift = entityCount; shift > index; shift--) {
            entities[shift] = entities[shift - 1];
        }
        entities[index] = actor;
        entityCount++;
        // Tallies by score: -50 or below counts in backActorCount, -49 to -10 in frontActorCount,
        // and exactly 400 in markedCount.
        if (actor.score <= -50) {
            backActorCount++;
        } else if (actor.score <= -10) {
            frontActorCount++;
        }
        if (actor.score == 400) {
            markedCount++;
        }
    }

    private static void updateEntities() {
        player2.advance();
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
                actor.advance();
                if (actor.sprite != null) {
                    actor.sprite.advance();
                }
            }
        }
    }

}
