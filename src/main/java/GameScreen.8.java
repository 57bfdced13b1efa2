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
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas implements Drawable, Screen, Runnable {

    private static Image titleImage;
    private static boolean paused;
    /**
     * Camera position for type-1 tracks. Each frame it is stepped toward the move target and then
     * passed to updateCamera.
     */
    public static int cameraX, cameraY;
    /**
     * Last per-frame camera step on the X axis. It is reset to zero at the start of every
     * updateScripts call, so it stays zero on frames without a camera move.
     */
    private static int velocityX;
    private static int velocityY;
    private static int[] frameTable;
    /**
     * Actor chosen by commands 127 and 13. Command 118 clears it when that same actor is removed.
     * While it is non-null, tracks of type 0 and 1 call player2.refresh on every frame, even after
     * their records are used up.
     */
    public static Actor controller;
    /**
     * Set together by commands 127 and 13. Only 127 writes delay, and each type-0 track decrements
     * delay once per frame.
     */
    public static int scrollX, pendingX, delay;
    /**
     * Passed unchanged to updateCamera whenever a camera track moves.
     */
    public static int lastEventId, dialogX;
    public static int[] columnOffsets;
    private static int[] lookup;
    public static int agentIndex;
    public static int energy;
    private static boolean confirmed;
    /**
     * Stored together with confirmed by two-argument command 5.
     */
    private static int waitTarget;
    public static boolean audioOn;
    /**
     * Set by two-argument commands 6 and 7, which differ only in the frameCounter value they
     * store.
     */
    public static int frameCounter, countdown;
    public static int[] laneScores;
    private static final int[] codeIndex;
    private static final int[] argCounts;
    private static final int[] colorPalette;
    private static final int[] fontWidths;
    private static final int[] dirOffsets;
    public static int fadeTimer;
    /**
     * Toggled by command 116.
     */
    static boolean listEnabled;
    static Menu handler;
    public static boolean haltFlag;
    /**
     * Acts here as the map width: X targets of commands 11, 12 and 110 are clamped to at most
     * coinsB minus Screen.viewWidth.
     */
    public static int coinsB;
    /**
     * Map height, used the same way for clamping Y targets.
     */
    public static int mapHeight;
    /**
     * Indexed as [cinematic][track][byte]. Byte 0 of a track is its type, bytes 2 and 3 hold an
     * actor id for types 2 and 3, and the last two bytes hold the rewind offset.
     */
    private static byte[][][] cinematicTracks;
    /**
     * Its length bounds the outer loop over cinematics.
     */
    private static short[] cinematicIds;
    /**
     * Frame timer per cinematic. A negative value means the cinematic is not playing, and
     * updateScripts post-increments the timer once per frame.
     */
    private static short[] collisionB;
    /**
     * Current read offset into each track, indexed by cinematic and track. It only moves forward
     * once a record's start time has been reached.
     */
    private static int[][] cellData;
    /**
     * Set in demo mode by key code 131072. While true it suppresses command 102 sounds, command
     * 105 screen changes and chaining into the next cinematic. Nothing in this method clears it.
     */
    private static boolean fireReady;
    public static boolean busy;
    /**
     * Index of the cinematic to play when the current one finishes. Command 101 leaves -1 when
     * this holds -2, and chaining only happens when the value is zero or above.
     */
    private static int currentCinematic;
    private static boolean demoMode;
    public static boolean flagEnabled;
    private static byte[] byteTable;
    private static int[] argTable;
    public static int[] fireColors;
    public static Actor player2;
    private static int cutsceneId, jumpIdA, jumpIdB;
    /**
     * Chooses between jumpIdA (when true) and jumpIdB (when false) in commands 120 and 132.
     * Command 119 resets it to false.
     */
    private static boolean altBranch;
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
                            sprite = findSpriteById((track[2] & 0xff) + ((track[3] & 0xff) << 8));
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
                            sprite = findActiveById(key);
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
                                        findSpriteById(id2).setOffset(arg1, arg2);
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
                                                        playEffect(19);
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
                                        if (player2.targetRect != null && player2.targetRect.kind == 140) {
                                            player2.targetRect = null;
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
                                            controller = findSpriteById(actorNumber);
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
                                        Actor comment = findSpriteById(actorId);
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
                                        controller = findSpriteById(actorId);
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
                                    actor = findSpriteById(id);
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
                                                startFadeEffect(clearLookup(arg2), argColor);
                                                break;
                                            }
                                            fadeTimer = Screen.fullWidth >> 1;
                                            break;
                                        case 1:
                                            if (arg2 != 0) {
                                                startFade(clearLookup(arg2), argColor);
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
                                            playEffect(15);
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
                                            playEffect(15);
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
                            updateCamera(cameraX, cameraY, 0, lastEventId, dialogX);
                        } else if (sprite != null) {
                            int newX;
                            int newY;
                            // A moving actor has its step multiplied by Actor.velocityX.
                            if (sprite.isMoving()) {
                                newX = sprite.screenX + (moveTargetX - sprite.screenX) / (moveEndTime - trackTimer + 1) * Actor.velocityX;
                                newY = sprite.screenY + (moveTargetY - sprite.screenY) / (moveEndTime - trackTimer + 1) * Actor.velocityX;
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
                        sprite.lastValue = sprite.targetValue = sprite.anim.frameX = sprite.anim.frameY = sprite.returnState = sprite.progress;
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
                        cellData[m][i2] = (cinematic2[cinematic2.length - 2] & 0xff) + (cinematic2[cinematic2.length - 1] << 8 & 0xff);
                    }
                }
            }
        }
    }
}
