/*
 * Draws the game's menus and runs the table of cutscene tracks. drawMenu lays out the rows of
 * commandTable[type], or the paged list when the type is 2, and picks row colours, labels and HUD
 * slots. moveSelection changes selectedIndex and lastInput, and drawMenu reads both back on the
 * next frame; drawMenu leaves currentRow set for the next moveSelection. loadCinematics cuts a
 * byte blob into one byte array per track. startCinematic marks a cinematic as running in
 * collisionB and saves its track offsets in currIdTracks. finishTrack marks it as ended and puts
 * the saved offsets back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas implements Drawable, Screen, Runnable {

    static Animation smallFont;
    static Animation backMenu;
    private static Sprite arrowSprite = null;
    public static Sprite[] sprites;
    private static Image background;
    private static Metrics dataSource;
    private static int itemCount;
    private static boolean active;
    private static Graphics graphics;
    public static int animFrame;
    private static long lastTickTime;
    private static int[] frameTable;
    public static int timer;
    public static int delay;
    public static boolean cinematicActive;
    public static int[] params;
    private static int[] lookup;
    private static boolean arrowsHidden;
    private static Animation menuFont;
    private static int[] defaultItems;
    static final int[] menuTable;
    private static int itemTotal;
    public static boolean waitingForCinematic;
    private static final int[] argCounts;
    private static final int[] menuIds;
    public static int currentMenu;
    public static int menuCol;
    private static int selectedIndex;
    private static int[][] commandTable;
    private static final int[] labelIds;
    private static boolean option88Enabled;
    private static boolean locked;
    public static int exitTimer;
    /**
     * Index of the first list row that drawMenu draws, so it is the scroll offset; moveSelection
     * moves it.
     */
    private static int lastInput;
    /**
     * How many rows a list may show. drawMenu sets it, and drawMenu caps it at 3 for types 0, 1, 3
     * and 5.
     */
    private static int visibleRows;
    /**
     * Index of the last row that drawMenu visited. moveSelection checks it to decide whether
     * moving forward must scroll.
     */
    private static int currentRow;
    private static boolean isTouchMode;
    private static boolean showRightArrow;
    private static boolean exitRequested;
    private static boolean showDownArrow;
    /**
     * One byte array per track for each cinematic, copied from the loaded blob. Each array has two
     * extra trailing bytes that hold the track's start offset, low byte first.
     */
    private static byte[][][] cinematicTracks;
    /**
     * Id of each cinematic, read as a two-byte little-endian value. indexOfCinematic turns an id
     * into the array index that the other methods use.
     */
    private static short[] cinematicIds;
    /**
     * State of each cinematic: reset sets -1, startCinematic sets 0 while it runs, finishTrack
     * sets -2. Any value of 0 or more counts as running.
     */
    private static short[] collisionB;
    private static int[][] cellData; // track's cell address offset
    private static boolean dirty;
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
    private static boolean demoMode;
    /**
     * startCinematic saves its arguments here when hasPendingLoad() is true. Only the most recent
     * request is kept.
     */
    private static int pendingStage;
    private static boolean loopFlag;
    private static boolean pendingFade;
    private static byte[] byteTable;
    private static int dataPos;
    private static boolean modeFlag;
    private static boolean option24Enabled;
    private static boolean option149Enabled;
    private static Actor[] activeList;
    /**
     * Only the first activeCount entries of activeList are searched by containsActor.
     */
    private static int activeCount;
    private static boolean disabled;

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
            int drawTop = selectedIndex < hiddenTop ? selectedIndex : hiddenTop;
            int drawBottom = itemTotal - selectedIndex - 1 < hiddenBottom ? itemTotal - selectedIndex - 1 : hiddenBottom;

            drawCursor(Screen.WIDTH / 2, blockStartY + (itemHeight / 2), 0);

            // Numbers shown are 1-based, so index 0 appears as the name of entry 0 followed by 1.
            String itemName = new StringBuffer().append(getTileName(type, 0)).append(" ").append(selectedIndex + 1).toString();
            smallFont.setColor(1);
            smallFont.drawString(graphics, itemName, winX, blockStartY + (itemHeight / 2), Graphics.HCENTER | Graphics.VCENTER);

            // Two half-panel gradients with swapped end colours sit side by side under the name,
            // behind the label and status lines.
            drawGradient((Screen.WIDTH / 2) - (Screen.PANEL_WIDTH / 2), blockStartY + itemHeight, (Screen.PANEL_WIDTH / 2), 30, 0, 0xaa000000, 0);
            drawGradient((Screen.WIDTH / 2), blockStartY + itemHeight, (Screen.PANEL_WIDTH / 2), 30, 0xaa000000, 0, 0);

            backMenu.setColor(1);
            // labelIds is indexed by selectedIndex, so it must have at least itemTotal entries.
            backMenu.drawString(graphics, getString(2, labelIds[selectedIndex]), Screen.WIDTH / 2, blockStartY + itemHeight + 7, Graphics.HCENTER | Graphics.VCENTER);
            backMenu.setColor(2);
            // Picks status string 83 or 84. The last entry compares inclusively with
            // byteTable[9+currentMenu], and the others compare strictly with
            // byteTable[6+currentMenu]. For example, if byteTable[6+currentMenu] is 2, entries 0
            // and 1 get 83 and later entries get 84.
            if (selectedIndex == itemCount - 1) {
                backMenu.drawString(graphics, getString(0, 83 + (selectedIndex <= byteTable[9 + currentMenu] ? 0 : 1)), (Screen.WIDTH / 2), blockStartY + itemHeight + 15 + 7, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                backMenu.drawString(graphics, getString(0, 83 + (selectedIndex < byteTable[6 + currentMenu] ? 0 : 1)), (Screen.WIDTH / 2), blockStartY + itemHeight + 15 + 7, Graphics.HCENTER | Graphics.VCENTER);
            }

            backMenu.setColor(1);

            // Rows above are spaced 24 px per step back from the top of the block, and rows below
            // 24 px per step forward from its bottom.
            int tempIndex = selectedIndex - 1;
            while (true) {
                if (drawTop <= 0) {
                    break;
                }
                itemName = new StringBuffer().append(getTileName(type, 0)).append(" ").append(tempIndex + 1).toString();
                smallFont.setColor(0);
                smallFont.drawString(graphics, itemName, winX, blockStartY - itemHeight * (selectedIndex - tempIndex), Graphics.HCENTER | Graphics.VCENTER);
                drawTop--;
                tempIndex--;
            }

            tempIndex = selectedIndex + 1;
            while (true) {
                if (drawBottom <= 0) {
                    break;
                }
                itemName = new StringBuffer().append(getTileName(type, 0)).append(" ").append(tempIndex + 1).toString();
                smallFont.setColor(0);
                smallFont.drawString(graphics, itemName, winX, blockEndY + itemHeight * (tempIndex - selectedIndex), Graphics.HCENTER | Graphics.VCENTER);
                drawBottom--;
                tempIndex++;
            }
            BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            // The up and down animations show only when there is something to page through.
            if (itemTotal > 1) {
                sprites[26].drawAnimation(graphics, 7, animFrame % sprites[26].getFrameCount(7), Screen.WIDTH / 2, 115, 0, 0, 0);
                sprites[26].drawAnimation(graphics, 8, animFrame % sprites[26].getFrameCount(8), Screen.WIDTH / 2, 190, 0, 0, 0);
            }
        } else {

            // drawnCount starts at -1, so the loop stops after visibleCount rows are drawn. A
            // blocked row takes its increment back and does not advance itemIndex, so it uses no
            // space on screen.
            int itemIndex = 0;
            int drawnCount = -1;
            for (int z = lastInput; z < commandTable[type].length && drawnCount < visibleCount - 1; ++z) {
                currentRow = z;
                drawnCount++;

                if (isTileBlocked(type, z)) {
                    drawnCount--;
                    continue;
                }

                if (selectedIndex == z) {
                    drawCursor(winX, firstItemY + itemIndex * itemHeight, 0);
                }
                String label = getTileName(type, z);
                // When cheats are on, command 28 shows string 91 instead of its usual name.
                if (Profile.cheatsEnabled() && commandTable[type][z] == 28) {
                    label = getString(0, 91);
                }

                // Colour 2 marks command 28 in menus 0 and 3 when cheats are on, and command 155
                // when Profile.isRestricted() holds.
                if (((type == 0 || type == 3) && Profile.cheatsEnabled() && commandTable[type][z] == 28)
                        || (Profile.isRestricted() && commandTable[type][z] == 155)) {
                    smallFont.setColor((2));

                    if (byteTable[0] == 0 && commandTable[type][z] == 28) {
                        // Blinks the image for 5 frames out of every 10 while byteTable[0] is 0.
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
                        smallFont.setColor((selectedIndex == z) ? 1 : 0);
                    } else {
                        // Command 35 in menus 0 and 3 keeps colour 0 even when selected, if the
                        // script flag is clear and byteTable[dataPos] is 0. Command 5 always uses
                        // colour 0.
                        if (((type == 0) || (type == 3)) && !isScriptFlagSet() && (byteTable[dataPos] == 0) && commandTable[type][z] == 35) {
                            smallFont.setColor(0);
                        } else if (commandTable[type][z] == 5) {
                            smallFont.setColor(0);
                        } else {
                            smallFont.setColor(((selectedIndex == z) ? 1 : 0));
                        }
                    }
                }
                // Toggle rows add ": " and string 22 or 23 according to their flag. Row 145 adds
                // it only while active is false, and reads Actor.optionDisabled the other way
                // round.
                if (commandTable[type][z] == 24) {
                    label += ": " + ((option24Enabled) ? getString(0, 22) : getString(0, 23));
                } else if (commandTable[type][z] == 149) {
                    label += ": " + ((option149Enabled) ? getString(0, 22) : getString(0, 23));
                } else if (commandTable[type][z] == 88) {
                    label += ": " + ((option88Enabled) ? getString(0, 22) : getString(0, 23));
                } else if (commandTable[type][z] == 145) {
                    if (!active) {
                        label += ": " + ((!Actor.optionDisabled) ? getString(0, 22) : getString(0, 23));
                    }
                } else if (commandTable[type][z] == 81) {
                    // Command 81 adds nothing to its label. modeFlag stays true only if it was
                    // already true and byteTable[12] is 0 or less; in every other case it is
                    // cleared.
                    if (modeFlag) {
                        if (byteTable[12] <= 0) {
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
                if (selectedIndex == z) {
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
        // A type 4 selection after the first, whose byteTable[4+selectedIndex-1] byte is 0, puts
        // string 33+selectedIndex-1 in a bottom panel and hides the left HUD slot.
        if (type == 4) {
            if (selectedIndex > 0 && byteTable[4 + selectedIndex - 1] == 0) {
                drawPanel(Screen.BOTTOM - 20, 20);
                backMenu.setColor(1);
                drawFittedText(backMenu, BaseCanvas.mainGraphics, getString(0, 33 + selectedIndex - 1), Screen.WIDTH >> 1, Screen.BOTTOM - 10, Graphics.HCENTER | Graphics.VCENTER, 0, 0, true);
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

            sprites[26].drawAnimation(graphics, 7, animFrame % sprites[26].getFrameCount(7), Screen.WIDTH / 2, 117, 0, 0, 0);
            sprites[26].drawAnimation(graphics, 8, animFrame % sprites[26].getFrameCount(8), Screen.WIDTH / 2, downY, 0, 0, 0);
            return;
        } else if (type == 8) {
            sprites[26].drawAnimation(graphics, 7, animFrame % sprites[26].getFrameCount(7), Screen.WIDTH / 2, 120, 0, 0, 0);
            sprites[26].drawAnimation(graphics, 8, animFrame % sprites[26].getFrameCount(8), Screen.WIDTH / 2, 172, 0, 0, 0);
            // Here type is 8, so the condition gives 2. The type 7 branch below gets 2 the same
            // way.
            drawHud(0, type != 8 && type != 1 && type != 7 && type != 5 && type != 6 ? -1 : 2);
            return;
        } else if (type == 7) {
            sprites[26].drawAnimation(graphics, 7, animFrame % sprites[26].getFrameCount(7), Screen.WIDTH / 2, 120, 0, 0, 0);
            sprites[26].drawAnimation(graphics, 8, animFrame % sprites[26].getFrameCount(8), Screen.WIDTH / 2, 172, 0, 0, 0);
            drawHud(0, type != 8 && type != 1 && type != 7 && type != 5 && type != 6 ? -1 : 2);
            return;
        } else if (type == 1) {
            sprites[26].drawAnimation(graphics, 7, animFrame % sprites[26].getFrameCount(7), Screen.WIDTH / 2, 75, 0, 0, 0);
            sprites[26].drawAnimation(graphics, 8, animFrame % sprites[26].getFrameCount(8), Screen.WIDTH / 2, 180, 0, 0, 0);

            // In type 1 the right HUD slot shows only when the selection is not on the first row.
            if (selectedIndex != 0) {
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
        short[] rb = backMenu.wrapText(text, Screen.WIDTH - 5, Screen.HEIGHT);
        int boxHeight = -(rb[0] + 1) * (backMenu.getLineHeight() + 1);
        drawPanel(winY, boxHeight);
        backMenu.setColor(1);
        backMenu.drawWrapped(graphics, text, rb, winX,
                winY + boxHeight / 2, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * colCount is the row count of the list, and returning when it is 0 or less avoids a modulo by
     * zero. While locked, menus 0 and 3 ignore input.
     */
    private static void moveSelection(int colCount) {
        if (colCount <= 0) {
            return;
        }

        if (locked && (menuCol == 0 || menuCol == 3)) {
            return;
        }

        // Steps back with wraparound: with colCount=5, index 0 becomes 4. The view scrolls up by
        // one when the selection moves above lastInput.
        if (isJustPressed(16388)) {
            do {
                selectedIndex = (selectedIndex - 1 + colCount) % colCount;
                if (selectedIndex < lastInput) {
                    lastInput--;
                }
                // wrapped to the last row: scroll so the end of the list is visible
                if (selectedIndex == colCount - 1) {
                    // After wrapping to the last row, the view starts at colCount-visibleRows and
                    // drops one more for each blocked row in view. With colCount=6 and
                    // visibleRows=3, lastInput is 3, or 2 if row 4 is blocked.
                    lastInput = Math.max(colCount - visibleRows, 0);
                    for (int i = colCount - 1; i >= lastInput; i--) {
                        if (isTileBlocked(menuCol, i)) {
                            lastInput--;
                            if (lastInput < 0) {
                                lastInput = 0;
                            }
                        }
                    }
                }

            } while (isTileBlocked(menuCol, selectedIndex));
            // A type 2 list with a single entry moves silently, without the sound.
            if (!(menuCol == 2 && colCount == 1)) {
                playSound(32, 1);
                return;
            }
        } else if (isJustPressed(33024)) {
            // Moving past the last drawn row (currentRow) scrolls the view down by one before the
            // step.
            if ((selectedIndex + 1) > currentRow) {
                lastInput++;
            }
            do {
                selectedIndex = (selectedIndex + 1) % colCount;

                // Wrapping to row 0 resets the view to the top. The inner loop then moves the top
                // of the view past blocked rows, so the first drawn row can be selected.
                if (selectedIndex == 0) {
                    lastInput = 0;
                }
                while (isTileBlocked(menuCol, lastInput)) {
                    lastInput++;
                }

            } while (isTileBlocked(menuCol, selectedIndex));
            if (!(menuCol == 2 && colCount == 1)) {
                playSound(32, 1);
            }
        }
    }

    private static void drawCursor(int x, int y, int type) {
        // Always draws frame 0 of animation 1 of sprite 27 at the given point.
        sprites[27].drawAnimation(graphics, 1, 0, x, y, 0, 0, 0);
    }

    private static boolean isScriptFlagSet() {
        return byteTable[4] == 1;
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
}
