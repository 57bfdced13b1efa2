/*
 * Holds the shared static state of one game screen and the routines that draw and run its round
 * results, level intro, menu column and fitted text. At the end of a round, updateGame writes
 * scores, coins, progress and flags into byteTable at computed offsets, then reveals a results
 * panel in stages as animFrame grows. drawLevelScreen scrolls a level description, shows a loading
 * bar and, once loading finishes and a key is pressed, restores the flags saved by updateGame
 * before switching to state 8. The menu layout reads commandTable, and a parallel-array stack
 * saves and restores menu positions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas implements Drawable, Screen, Runnable {
    static Animation font;

    static Animation backMenu;

    public static Sprite[] sprites;

    private static Image backgroundImage;

    private static Image titleImage;

    private static int cellCount;

    /**
     * Order in which agentIndex values follow one another; updateGame finds the current agentIndex
     * in it to pick the next one and to derive the saved progress slot.
     */
    private static int[] cursorTable;

    private static boolean active;

    private static Graphics graphics;

    private static int extraUpdater;

    public static int gameMode;

    private static int currentLevel;

    public static int animFrame;

    public static int camX;

    public static int camY;

    public static int coinCount;

    public static int bestTime;

    public static int coinCount2;

    public static int cursorX;

    public static int cursorY;

    public static int finishFlag;

    public static int stageValue;

    public static int stageLimit;

    public static boolean hasCheckpoint;

    public static boolean hitCount;

    public static int lastEventId;

    public static int menuCount;

    public static int[] columnOffsets;

    private static boolean paused;

    private static boolean hidden;

    /**
     * Per-agent state codes; a value of 4 marks a special level, which skips the savedLevel lookup
     * in drawLevelScreen.
     */
    static final int[] agentStates;

    public static int agentIndex;

    private static boolean confirmed;

    public static int countdown;

    private static int scrollX2;

    private static int scrollY;

    static int selectedIndex;

    /**
     * Round tallies: entries 0, 1 and 3 are shown as plain numbers, entry 2 is in milliseconds
     * (divided by 1000 for seconds), and entry 5 is set to 42 by resetCounters.
     */
    public static int[] laneScores;

    public static boolean soundEnabled;

    private static int winStreak;

    private static int[] rowBonus;

    private static final int[] codeIndex;

    private static final int[] argCounts;

    private static final int[] colorPalette;

    private static final int[] fontWidths;

    private static final int[] dirOffsets;

    public static int currentRow;

    public static int menuCol;

    private static int selectedIndex2;

    private static int[][] commandTable;

    private static final int[] labelIds;

    private static final int[] levelDescs;

    /**
     * stackStage, stackMenu, stackRow and stackScroll are parallel arrays indexed by stackDepth,
     * so one entry in each describes a single saved menu position.
     */
    private static int[] stackStage;

    private static int[] stackMenu;

    private static int[] stackRow;

    private static int[] stackScroll;

    /**
     * Index of the top saved entry; pushMenuState increments before writing, so -1 means the stack
     * is empty.
     */
    private static int stackDepth;

    /**
     * One horizontal scroll offset per scrolled text drawn in drawFittedText, picked by scrollSlot
     * and created lazily with ten entries.
     */
    private static int[] itemScrolls;

    private static int scrollSlot;

    static int difficulty;

    private static boolean locked;

    public static int fadeTimer;

    private static int hintTimer;

    private static Actor activeSprite;

    public static boolean haltFlag;

    public static int leftScore;

    public static int coinsA;

    private static int savedLevel;

    private static int lastInput;

    private static int currentRow2;

    /**
     * Save image that all readShort, writeShort, writeByte, writeInt and putByte calls in this
     * class work on, at the fixed and slot offsets held in the fields below.
     */
    private static byte[] byteTable;

    private static int saveOffsetScores;

    private static int dataPos;

    private static int saveOffsetRow;

    private static int gridOffset;

    private static int bestScoreSlot;

    private static int bestLaneSlot;

    private static int winSlot;

    private static int gridStart;

    private static int levelSlot;

    private static boolean modeFlag;

    /**
     * Y position of the level description; it falls by one per frame while the text is taller than
     * its area.
     */
    private static int creditsY;

    private static int textAreaHeight;

    private static boolean hasSave;

    private static int[] counters;

    public static boolean fireEnabled;

    private static Actor activePanel;

    public static Actor focusActor;

    private static int coinBase;

    private static Actor[] loadedSprites;

    private static int panelIdxA;

    private static int panelIdxB;

    private static int panelIdxC;

    private static int panelIdxD;

    private static int panelIdxE;

    private static int panelIdxF;

    private static int panelIdxG;

    private static int panelIdxH;

    /**
     * Flag bytes copied into byteTable at levelSlot when a round ends and copied back when a level
     * starts.
     */
    static byte[] flagTable;

    static int levelTimeLimit;

    private static String currentResource;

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
    static boolean isSpecialLevel() {
        if (agentStates[agentIndex] == 4)
            return true;
        return false;
    }

    public static void incrementCounter(int index) {
        laneScores[index]++;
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
                laneScores[i] = 42;
            } else {
                laneScores[i] = 0;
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
            changeState(9);
            return;
        }
        // Frame 1 commits the round exactly once; later frames only redraw the panel.
        if (animFrame == 1) {
            commitRound();
            releaseAll();
            counters[0] = 0;
            // Score is the row base plus (tally 0 + tally 3) times the row multiplier, so for
            // example base 100, tallies 5 and 2 and multiplier 10 give 170 before the time bonus.
            int base = codeIndex[currentRow] + laneScores[0] * argCounts[currentRow] + laneScores[3] * argCounts[currentRow];
            // The time bonus steps down by elapsed seconds: under 180 uses colorPalette, under 300
            // fontWidths, under 600 dirOffsets, and 600 or more gets none; for example 200000 ms
            // is 200 s and takes fontWidths[currentRow].
            int seconds = laneScores[2] / 1000;
            int bonus = 0;
            if (seconds < 180) {
                bonus = colorPalette[currentRow];
            } else if (seconds < 300) {
                bonus = fontWidths[currentRow];
            } else if (seconds < 600) {
                bonus = dirOffsets[currentRow];
            }
            int score = base + bonus;
            if (difficulty != 2) {
                // Two-byte entries form a grid of cellCount per row, since * binds tighter than
                // <<; with cellCount 10, row 1 and agent 3 the entry sits at saveOffsetScores + 20
                // + 6, and it is overwritten only by a higher score.
                if (score > readShort(byteTable, saveOffsetScores + (currentRow * cellCount << 1) + (agentIndex << 1)))
                    writeShort(byteTable, saveOffsetScores + (currentRow * cellCount << 1) + (agentIndex << 1), (short) score);
                // The row bonus is added after the stored score is computed, so the saved best
                // excludes it while the panel below shows it.
                laneScores[0] += rowBonus[agentIndex];
                writeShort(byteTable, saveOffsetRow + (agentIndex << 1), (short) 1);
                int coins = laneScores[3];
                writeShort(byteTable, gridOffset + (currentRow * cellCount << 1) + (agentIndex << 1), (short) coins);
                BaseCanvas.putByte(byteTable, dataPos + agentIndex, (byte) 1);
                // The coin total moves by this round's coins minus levelTimeLimit and is then
                // written back as a four-byte value.
                int coinDelta = coins - levelTimeLimit;
                coinBase += coinDelta;
                writeInt(byteTable, gridStart, coinBase);
                BaseCanvas.putByte(byteTable, 15 + currentRow, (byte) leftScore);
                BaseCanvas.putByte(byteTable, 18 + currentRow * cellCount + agentIndex, (byte) coinsA);
                findSlotIndex();
                // Copies the round's flag bytes into the save so drawLevelScreen can restore them
                // next time.
                for (int k = 0; k < flagTable.length; k++)
                    BaseCanvas.putByte(byteTable, levelSlot + k, flagTable[k]);
                int slot;
                // Empty loop body: slot ends at the agent's position in cursorTable, or at
                // cursorTable.length when it is absent.
                for (slot = 0; slot < cursorTable.length && cursorTable[slot] != agentIndex; slot++);
                if (slot == cellCount - 1)
                    writeByte(byteTable, 9 + currentRow, slot + 1);
                writeByte(byteTable, 3, currentRow);
                writeByte(byteTable, 12 + currentRow, slot + 1);
                modeFlag = false;
                byte[] bytes = byteTable;
                int index = 6 + currentRow;
                byte[] copy = bytes;
                // The per-row highest reached slot only grows, and is capped at the last
                // cursorTable index.
                if (bytes[index] < slot + 1)
                    writeByte(byteTable, 6 + currentRow, Math.min(slot + 1, cursorTable.length - 1));
                // Reaching the last cell sets the fixed flag bytes 4 or 5 for rows 0 and 1; other
                // rows set nothing here.
                if (slot + 1 >= cellCount)
                    if (currentRow == 0) {
                        writeByte(byteTable, 4, 1);
                    } else if (currentRow == 1) {
                        writeByte(byteTable, 5, 1);
                    }
                if (agentIndex == cellCount - 1)
                    writeByte(byteTable, 9 + currentRow, agentIndex);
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
                short best = readShort(byteTable, bestScoreSlot);
                short bestLane = readShort(byteTable, bestLaneSlot);
                int secs = laneScores[2] / 1000;
                int lane = laneScores[0];
                if (secs > best)
                    writeShort(byteTable, bestScoreSlot, (short) secs);
                if (lane > bestLane)
                    writeShort(byteTable, bestLaneSlot, (short) lane);
                if (soundEnabled)
                    winStreak++;
                BaseCanvas.putByte(byteTable, winSlot, (byte) winStreak);
                int coinGain = laneScores[3];
                coinBase += coinGain;
                writeInt(byteTable, gridStart, coinBase);
            }
        }
        loadSpriteSet(7);
        if (!hidden) {
            BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            graphics.setColor(0);
            BaseCanvas.fillRect(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            clearHud();
        }
        int total = codeIndex[currentRow];
        int scoreA = laneScores[0];
        // Each stage appears once animFrame passes 0, 10, 20 and 30, and its part of the total is
        // added only then, so the grand total climbs as the panel reveals.
        if (animFrame > 0) {
            loadedSprites[panelIdxD].pendingState = 0;
            putString(loadedSprites[panelIdxD].pendingState, "" + scoreA);
            total += scoreA * argCounts[currentRow];
        }
        if (animFrame > 10) {
            loadedSprites[panelIdxE].pendingState = 1;
            int scoreB = laneScores[1];
            putString(loadedSprites[panelIdxE].pendingState, "" + scoreB);
            // Clearing bit 0x20, the same bit applyColumnLayout sets on unavailable entries, lets
            // these panels show.
            loadedSprites[panelIdxA].stage &= 0xFFFFFFDF;
            loadedSprites[panelIdxE].stage &= 0xFFFFFFDF;
        }
        if (animFrame > 20) {
            int scoreC = laneScores[3];
            loadedSprites[panelIdxF].pendingState = 2;
            putString(loadedSprites[panelIdxF].pendingState, "" + scoreC);
            total += scoreC * argCounts[currentRow];
            loadedSprites[panelIdxB].stage &= 0xFFFFFFDF;
            loadedSprites[panelIdxF].stage &= 0xFFFFFFDF;
        }
        if (animFrame > 30) {
            int secs = laneScores[2] / 1000;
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
            loadedSprites[panelIdxG].pendingState = 3;
            putString(loadedSprites[panelIdxG].pendingState, timeText + rest);
            total += timeBonus;
            loadedSprites[panelIdxC].stage &= 0xFFFFFFDF;
            loadedSprites[panelIdxG].stage &= 0xFFFFFFDF;
        }
        loadedSprites[panelIdxH].pendingState = 4;
        putString(loadedSprites[panelIdxH].pendingState, "" + getLocalizedString(total));
        if (hidden) {
            graphics.setColor(0);
            BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            BaseCanvas.fillRect(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            resetTimers();
        } else if ((difficulty == 0 || difficulty == 3) && agentIndex >= cellCount) {
            drawMessage(getString(0, 17), "");
        } else if (!hidden) {
            drawMessage(getString(0, 17), getString(0, 77));
        }
        // The confirm key from the hidden view goes to state 40; otherwise state 9 continues while
        // agents remain and state 22 follows once agentIndex reaches cellCount.
        if (isJustPressed(262144)) {
            if (hidden) {
                selectedIndex2 = 0;
                changeState(40);
                hidden = false;
            } else if (agentIndex < cellCount) {
                changeState(9);
            } else if (agentIndex >= cellCount) {
                changeState(22);
            }
            int a = 0;
            int b = 1;
            int c = 19;
            playSound(19, b);
            return;
        }
        // The toggle key swaps hidden, but not in difficulties 0 and 3 once every agent is done.
        if (isJustPressed(131072) && (difficulty != 0 && difficulty != 3 || agentIndex < cellCount)) {
            hidden = !hidden;
            int a = 0;
            int b = 1;
            int c = 19;
            playSound(19, b);
        }
    }

    /**
     * Fills a bar by current/total; in mode 9 the fill frame is clipped to current*112/total
     * pixels from x 104, so 66 of 132 shows 56 pixels.
     */
    private static void drawProgressBar(int current, int total) {
        int y = Screen.HEIGHT - 32;
        int barY = 190;
        int max = total;
        int value = current;
        if (9 == gameMode) {
            sprites[36].drawFrame(graphics, 2, 0, Screen.WIDTH / 2, Screen.HEIGHT, 0, 0, 0);
            int width = value * 112 / max;
            if (value > 0)
                BaseCanvas.setClip(graphics, 104, 0, width, Screen.HEIGHT);
            sprites[36].drawFrame(graphics, 5, 0, Screen.WIDTH / 2, Screen.HEIGHT, 0, 0, 0);
            BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
            font.setStyle(0);
            font.drawString(graphics, getString(0, 26) + "...", Screen.WIDTH >> 1, y, 17);
        } else if (gameMode == 40) {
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
        drawSideBar(graphics, 0, 0, 10, Screen.HEIGHT, -1310404431);
        drawSideBar(graphics, 310, 0, 10, Screen.HEIGHT, -1310404431);
        sprites[36].drawFrame(graphics, 14, 0, Screen.WIDTH / 2, Screen.HEIGHT, 0, 0, 0);
        sprites[36].drawFrame(graphics, 14, 0, Screen.WIDTH / 2, Screen.HEIGHT, 0, 0, 0);
        sprites[36].drawFrame(graphics, 16, 0, Screen.WIDTH / 2, Screen.HEIGHT, 0, 0, 0);
        getString(2, labelIds[agentIndex]);
        if (agentIndex != 9)
            font.getHeight();
        String title = getString(2, levelDescs[agentIndex]);
        short[] titleLines = backMenu.wrapText(title, Screen.TEXT_WIDTH, Screen.HEIGHT);
        int lineHeight = backMenu.getHeight();
        backMenu.setLineHeight(lineHeight * 3 / 2);
        backMenu.setStyle(0);
        int screenHeight = Screen.HEIGHT;
        int areaHeight = textAreaHeight;
        int areaY = 80;
        short[] lines = titleLines;
        String text = title;
        // Height of the wrapped description, counting lines[0] + 1 lines at line height plus gap.
        int textHeight = (backMenu.getHeight() + backMenu.getLineGap()) * (lines[0] + 1);
        BaseCanvas.setClip(graphics, 0, 80, Screen.WIDTH, areaHeight);
        short[] wrapped = backMenu.wrapText(text, Screen.WIDTH - 46, Screen.HEIGHT / 4);
        backMenu.getHeight();
        // text taller than the area scrolls up, then restarts below it
        if (textHeight > areaHeight) {
            creditsY--;
        } else {
            creditsY = 82;
        }
        backMenu.drawWrapped(BaseCanvas.mainGraphics, text, wrapped, Screen.WIDTH >> 1, creditsY, 0, -1, 17);
        // When the scrolling text has passed fully above y 80 it restarts just below the bottom of
        // the area.
        if (creditsY + textHeight < 80)
            creditsY = areaHeight + 80;
        BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
        backMenu.setLineHeight(lineHeight);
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
            BaseCanvas.closeResource();
            System.gc();
            resetLevel();
            resetAll();
            clearTimers();
            stopFade();
            hintTimer = Screen.HINT_TIME;
            fadeTimer = 0;
            // Restores the flags that updateGame copied into the save at the end of the previous
            // round.
            for (int i = 0; i < flagTable.length; i++)
                flagTable[i] = byteTable[levelSlot + i];
            if (agentStates[agentIndex] != 4) {
                int index;
                int width;
                savedLevel = width = getWidthFor(index = getDirection());
            }
            // extraUpdater is set to 2 right before changeState(8), and hasSave is cleared after
            // it.
            extraUpdater = 2;
            changeState(8);
            hasSave = false;
        }
    }

    /**
     * Loads sheet 28 from resource "/5" in one go; any failure is ignored and leaves sprites[28]
     * as far as it got.
     */
    private static void loadSpriteSheet() {
        try {
            BaseCanvas.openResource("/5");
            sprites[28] = createSprite(28);
            sprites[28].sheet.load(0, 0, -1, -1);
            BaseCanvas.closeResource();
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
                sprites[25].sheet.load(0, 0, -1, -1);
                sprites[28].sheet.load(0, 0, -1, -1);
                currentResource = null;
                BaseCanvas.closeResource();
            } catch (Exception e) {
                e.printStackTrace();
            }
        loadSpriteSet(0);
        clearHud();
    }

    /**
     * Maps a command code in the current column to the loadedSprites index of its actor; any
     * unlisted code uses actor 0.
     */
    private static final int slotTypeFor(int index) {
        switch (commandTable[menuCol][index]) {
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
        if (hidden || (menuCol != 0 && menuCol != 3))
            return;
        currentRow2 = commandTable[menuCol].length;
        for (int i = 0; i < commandTable[menuCol].length; i++) {
            Actor actor = loadedSprites[slotTypeFor(i)];
            // Type-2 entries use base animation 12 in column 3 and 0 elsewhere, switching only
            // when the other base is still playing.
            if (slotTypeFor(i) == 2) {
                if (menuCol == 3) {
                    actor.setParam(2, (short)12);
                    if (actor.animation.getId() == 0)
                        actor.setAnimation(12, -1, false);
                } else {
                    actor.setParam(2, (short)0);
                    if (actor.animation.getId() == 12)
                        actor.setAnimation(0, -1, false);
                }
            }
            // Option and extra entries that are not available get bit 0x20, which the results
            // screen clears to show panels.
            if (commandTable[menuCol][i] == 28 && !Profile.isOptionAvailable())
                actor.stage |= 0x20;
            if (commandTable[menuCol][i] == 155 && !Profile.isExtraAvailable())
                actor.stage |= 0x20;
            if (i == selectedIndex2) {
                actor.pendingState = 0;
                if (!locked)
                    actor.setAnimation(actor.getParam(2) + 1, -1, false);
                continue;
            }
            if (slotTypeFor(i) == 6 || slotTypeFor(i) == 7) {
                actor.setAnimation(actor.getParam(2), -1, false);
                continue;
            }
            actor.pendingState = -1;
            // The current frame is carried over so the swap to base+3 does not restart the
            // animation.
            int saved = actor.animation.getFrame();
            actor.setAnimation(actor.getParam(2) + 3, -1, false);
            actor.animation.setFrame(saved);
        }
        int x1 = loadedSprites[1].currentState - 512;
        int x2 = loadedSprites[5].currentState - 128;
        // Actors 1 and 5 take their second coordinate from currentState less 512 or 128, or
        // Screen.HEIGHT << 8 when their cameraLimit is below -50.
        if (loadedSprites[1].cameraLimit < -50)
            x1 = Screen.HEIGHT << 8;
        if (loadedSprites[5].cameraLimit < -50)
            x2 = Screen.HEIGHT << 8;
        loadedSprites[1].setPosition(loadedSprites[1].tick, x1);
        loadedSprites[5].setPosition(loadedSprites[5].tick, x2);
    }

    /**
     * Saves mode, column, row and lastInput on top of the stack and starts the new menu at row 0;
     * the arrays are not bounds-checked here.
     */
    private static void pushMenuState() {
        stackDepth++;
        stackStage[stackDepth] = gameMode;
        stackMenu[stackDepth] = menuCol;
        stackRow[stackDepth] = selectedIndex2;
        stackScroll[stackDepth] = lastInput;
        selectedIndex2 = 0;
    }

    /**
     * Restores the top saved menu and zeroes animFrame so frame-driven steps start again; an empty
     * stack is a no-op.
     */
    private static void popMenuState() {
        if (stackDepth < 0)
            return;
        gameMode = stackStage[stackDepth];
        menuCol = stackMenu[stackDepth];
        selectedIndex2 = stackRow[stackDepth];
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
                cut = 10;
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

}
