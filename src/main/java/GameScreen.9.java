/*
 * Holds the game canvas's shared static state and helpers for key input, sound, saved data,
 * scrolling credits, paged dialogue and two-choice panels, plus fill, gradient and fade drawing.
 * keyPressed and keyReleased turn device key codes into bit masks in static fields. The isKey…
 * queries read those fields, so any screen can test input by mask during its frame. playSound
 * plays sounds that loadSounds read from a resource pack, gated by flags, agent state and a
 * priority table, and syncSaveData moves a fixed 512-byte block to and from a record store.
 * loadMenu must fill the item labels before paintScreen pages them; paintScreen then reads input
 * and switches state through setState when the text runs out.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The instance methods here are only the key callbacks. All other state and behaviour is static,
 * so every screen shares one set of input masks, audio settings, dialogue buffers and fade values.
 */
final class GameScreen extends BaseCanvas implements Drawable, Screen, Runnable
{
    static Animation smallFont;
    static Animation backMenu;
    public static Sprite[] sprites;
    private static Image background;
    private static int cellCount;
    private static byte[] tempBytes;
    public static boolean gameRunning;
    private static Graphics graphics;
    private static boolean alternateMusic;
    public static int gameMode;
    public static int animFrame;
    private static int camVelX;
    private static int camVelY;
    public static int frameTimer;
    public static Actor mainActor;
    public static int[] stateValues;
    public static int levelTime;
    public static int levelScore;
    public static int levelBonus;
    public static int levelKills;
    public static int[] levelStats;
    public static int menuCursor;
    private static int[] slotOffsets;
    private static Animation currentEffect;
    static final int[] agentStates;
    public static int agentIndex;
    public static int energy;
    public static boolean paused;
    private static int[] scoreTable;
    private static final int[] codeIndex;
    private static final int[] argCounts;
    private static final int[] fontWidths;
    private static final int[] dirOffsets;
    private static int selectedIndex2;
    private static boolean cheatsEnabled;
    static boolean listEnabled;
    static Menu handler;
    private static boolean exitRequested;
    private static boolean fireReady;
    public static boolean busy;
    /**
     * Stage waiting to be started by flushPending; -1 means none is waiting.
     */
    private static int pendingStage;
    private static boolean loopFlag;
    private static boolean muteFlag;
    private static int[] soundTable;
    /**
     * Block exchanged with record 1 of the store. It must be at least 512 bytes long, because
     * syncSaveData always copies that many.
     */
    private static byte[] saveData;
    /**
     * Set when a load finds the store empty, and cleared after an existing record is overwritten.
     */
    private static boolean completed;
    private static int releaseTimer;
    /**
     * Every release gathered in nextActions. A later press outside play resets it to 0.
     */
    private static int releasedKeys;
    static int justPressed;
    /**
     * Bits of pressed keys, gathered over keyPressed calls and copied into pressedKeys and
     * downKeys.
     */
    private static int frameActions;
    private static int lastKeys;
    /**
     * Keys held now: a bit is set on press and cleared when that key is released.
     */
    private static int downKeys;
    /**
     * Keys pressed. Unlike downKeys, keyReleased does not clear these bits.
     */
    private static int pressedKeys;
    private static int holdFrames;
    private static int prevKeys;
    /**
     * Release bits gathered by keyReleased. It keeps growing until resetInput clears it or a press
     * during play masks it.
     */
    private static int nextActions;
    /**
     * Top of the credits text in pixels. drawMainScreen lowers it each frame and wraps it back
     * below the screen.
     */
    private static int creditsY;
    static String[] soundMimeTypes;
    private static boolean musicEnabled;
    private static boolean leftPressed;
    /**
     * Id last handed to Metrics.play. It is compared through argTable to decide whether a new
     * sound may cut in.
     */
    private static int lastSoundId;
    private static int lastFocus;
    private static int savedLevel2;
    private static int cursorX2;
    private static int cursorY2;
    static Player player;
    static ByteArrayInputStream[] soundStreams;
    /**
     * Priority per sound id. A sound with a smaller value interrupts one that is playing; an equal
     * or larger value waits.
     */
    private static int[] argTable;
    private static int screenMode;
    private static int itemIndex;
    private static int itemCount;
    private static String[] itemLabels;
    /**
     * First digit of the item's leading digit pair, or 0 when the label has none.
     */
    private static int[] itemPrefixA;
    /**
     * Second digit of that pair. In choice mode it picks the text indent: 0 gives x 55, any other
     * value gives x 5.
     */
    private static int[] itemPrefixB;
    /**
     * First visible line of the text page for each slot, moved forward four lines at a time.
     */
    private static int[] counters;
    /**
     * Count of characters revealed so far on the current page of each slot. It grows one per
     * frame, which gives the typing effect.
     */
    private static int[] scrollFrame;
    /**
     * Highlighted choice slot; -1 until the player moves the cursor.
     */
    private static int selectedSlot;
    private static String headerText;
    public static int[] fireColors;
    private static boolean introActive;
    public static boolean fireEnabled;
    private static int savedMode;
    private static int transitionFrom;
    private static int transitionTo;
    private static int transitionMode;
    private static boolean fadeActive;
    private static int fadeDelta;
    private static int fadeTarget;
    private static int fadeAlpha;
    private static boolean fadeInward;
    private static boolean fadeDone;
    private static int fadeColor;
    private static int fadeStep;

    /**
     * Runs updateScripts repeatedly while tracks stay active. Setting fireReady first lets
     * something reached from updateScripts clear it and end the loop early. It is cleared on exit,
     * so loadMenu, which refuses to work while fireReady is set, accepts text again.
     */
    private static void runSequence()
    {
        fireReady = true;
        while (hasActiveTracks())
        {
            if (!fireReady)
            {
                break;
            }
            updateScripts();
        }
        fireReady = false;
    }

    static void flushPending()
    {
        // -1 marks "nothing queued", and the reset afterwards stops one stage from being started
        // twice.
        if (pendingStage != -1)
        {
            startCinematic(pendingStage, loopFlag, muteFlag);
            pendingStage = -1;
        }
    }

    static void setSoundLevel(int level)
    {
        // Zero and negative levels are raised to 1. The flag passed on is true only for levels
        // above 1, so a level of 1 gives false.
        if (level <= 0)
        {
            level = 1;
        }
        Actor.applySoundLevel(level > 1, level);
    }

    // Sound ids in the table start at 100
    private static int getSoundId(int stage)
    {
        return soundTable[stage - 100];
    }

    /**
     * Load or save of the 512-byte block in the store "/WOTT", which is created if absent. Loading
     * from an empty store adds nothing and sets completed. Saving to an empty store adds the block
     * as the first record, so later calls can use record id 1. Any exception is swallowed, so the
     * caller gets no failure signal.
     */
    public static void syncSaveData(boolean isSave)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("/WOTT", true);
            if (rs.getNumRecords() <= 0)
            {
                if (!isSave)
                {
                    rs.closeRecordStore();
                    completed = true;
                    return;
                }
                // Saving into an empty store leaves completed unchanged, unlike overwriting an
                // existing record.
                rs.addRecord(saveData, 0, 512);
            }
            else if (isSave)
            {
                rs.setRecord(1, saveData, 0, 512);
                completed = false;
            }
            else
            {
                rs.getRecord(1, saveData, 0);
            }
            rs.closeRecordStore();
        }
        catch (Exception re)
        {
        }

    }

    private static void loadSaveData(int id)
    {
        // readValue works on saveData from offset 0 with length 1, and the whole block is then
        // written back through syncSaveData in save mode. The id argument plays no part.
        readValue(saveData, 0, 1);
        syncSaveData(true);
    }

    /**
     * Maps a key code to one bit. Numeric keys 48–57 (the MIDP KEY_NUM0–KEY_NUM9 codes) give bits
     * 1 to 512, and each also maps from one letter in both cases. For example 48, 77 and 109 all
     * give 1. Pound (35) and star (42) give 1024 and 2048, the negative codes -1 to -7 give bits
     * 4096 to 262144, and any other code gives 0.
     */
    private static int keyCodeToBits(int keyCode)
    {
        switch (keyCode)
        {
            case 48:
            case 77:
            case 109:
                return 1;
            case 49:
            case 82:
            case 114:
                return 2;
            case 50:
            case 84:
            case 116:
                return 4;
            case 51:
            case 89:
            case 121:
                return 8;
            case 52:
            case 70:
            case 102:
                return 16;
            case 53:
            case 71:
            case 103:
                return 32;
            case 54:
            case 72:
            case 104:
                return 64;
            case 55:
            case 86:
            case 118:
                return 128;
            case 56:
            case 66:
            case 98:
                return 256;
            case 57:
            case 78:
            case 110:
                return 512;
            case 35:
            case 74:
            case 106:
                return 1024;
            case 42:
            case 85:
            case 117:
                return 2048;
            case -1:
                return 16384;
            case -2:
                return 32768;
            case -3:
                return 4096;
            case -4:
                return 8192;
            case -5:
                return 65536;
            case -6:
                return 262144;
            case -7:
                return 131072;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // Bits accumulate until something clears them, so two keys pressed in turn are both
        // present in frameActions.
        frameActions |= keyCodeToBits(keyCode);
        // During play with energy left, every mask is cut down to bit 0x40000, which comes from
        // key code -6. Any other key pressed then leaves no trace at all.
        if (gameMode == 8 && energy > 0)
        {
            // While playing, only the soft key bit is kept
            downKeys &= 0x40000;
            pressedKeys &= 0x40000;
            justPressed &= 0x40000;
            prevKeys &= 0x40000;
            frameActions &= 0x40000;
            nextActions &= 0x40000;
            lastKeys &= 0x40000;
        }
        else
        {
            // Outside play the press is marked in both the pressed and held masks, and the release
            // mask is cleared, so a new press hides an earlier release.
            pressedKeys |= frameActions;
            downKeys |= frameActions;
            releasedKeys = 0;
        }
    }

    protected final void keyReleased(int keyCode)
    {
        // Only the released keys leave downKeys. releaseTimer gives the release mask a two-unit
        // life for code that counts it down.
        nextActions |= keyCodeToBits(keyCode);
        downKeys &= ~nextActions;
        releasedKeys = nextActions;
        releaseTimer = 2;
    }

    public static boolean isKeyDown(int mask)
    {
        if ((downKeys & mask) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * True when a confirm bit in 0x10020 is pressed, meaning key -5 (65536) or digit 5 (32), and
     * holdFrames is above 5. For example, holding key 5 for six frames passes.
     */
    public static boolean isHoldingAction(int mask, int threshold)
    {
        return (pressedKeys & 0x10020) != 0 && holdFrames > 5;
    }

    public static boolean isKeyPressed(int mask)
    {
        if ((pressedKeys & mask) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Tests the confirm bits 0x10020 in the release mask, so it reports a release of key -5 or
     * digit 5.
     */
    public static boolean isConfirmReleased(int mask)
    {
        if ((releasedKeys & 0x10020) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isJustPressed(int mask)
    {
        if (( justPressed & mask) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Same confirm bits 0x10020, tested against prevKeys.
     */
    public static boolean isConfirmHeld(int mask)
    {
        if ((prevKeys & 0x10020) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean hasAnyJustPressed()
    {
        if (justPressed != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Clears every mask, including the accumulators frameActions and nextActions, so no earlier
     * press or release carries over. Actor's own key state is cleared too.
     */
    public static void resetInput()
    {
        releasedKeys = 0;
        downKeys = 0;
        pressedKeys = 0;
        justPressed = 0;
        prevKeys = 0;
        frameActions = 0;
        nextActions = 0;
        lastKeys = 0;
        Actor.clearKeys();
    }

    /**
     * One frame of the scrolling credits. The music is restarted if the player is not started, the
     * screen is cleared to black, the title is drawn, then the body text is drawn in a clipped
     * middle band that moves up two pixels a frame. Input is handled last; it can leave the screen
     * through setState or popMenuState.
     */
    private static void drawMainScreen()
    {
        if (!isPlayerReady())
        {
            setPage(0, 0);
        }
        BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
        graphics.setColor(0);
        BaseCanvas.fillRect(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
        if (background == null)
        {
            loadBackground();
        }
        smallFont.setPalette(1);
        smallFont.drawString(graphics, getString(0, 7), Screen.WIDTH / 2, 20, 3);
        BaseCanvas.setClip(graphics, 0, 50, Screen.WIDTH, Screen.HEIGHT - 100);
        String s = getString(1, 1024);
        // The five-character marker "X.X.X" is replaced by a space and the MIDlet-Version
        // property. Only the first marker is replaced.
        String appVersion = ((MIDlet) GloftTITA.instance).getAppProperty("MIDlet-Version");
        int nextFree = s.indexOf("X.X.X");
        if (nextFree != -1)
        {
            s = new StringBuffer().append(s.substring(0, nextFree)).append(" ").append(appVersion).append(s.substring(nextFree + 5)).toString();
        }
        backMenu.setPalette(1);
        short[] creditsComp = backMenu.wrapText(s, Screen.WIDTH - 10, Screen.HEIGHT);
        int oldTextSize = backMenu.getLineHeight();
        // Line height is raised by half while drawing, for example 10 to 15, and restored right
        // after, so other text using backMenu keeps its spacing.
        backMenu.setLineHeight(oldTextSize * 3 / 2);
        // Height of the whole block: creditsComp[0] + 1 lines of height plus spacing. For example
        // 20 wrapped lines at 15 + 2 give 21 × 17 = 357 pixels.
        int creditsH = (backMenu.getLineHeight() + backMenu.getLineSpacing()) * (creditsComp[0] + 1);
        backMenu.drawText(BaseCanvas.screenGraphics, s, creditsComp, Screen.WIDTH >> 1, creditsY, 0, -1, 17);
        backMenu.setLineHeight(oldTextSize);
        // Wraps once the text plus an 80-pixel margin is fully above the top. With the 357-pixel
        // block above, that happens once creditsY is below -437; the text then restarts 40 pixels
        // above the bottom edge.
        if (creditsY + 2*40 + creditsH < 0)
        {
            creditsY = Screen.HEIGHT - 40;
        }
        creditsY -= 2;
        BaseCanvas.setClip(graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
        drawArrows(1, true, false, Screen.WIDTH / 2, Screen.HEIGHT / 2, Screen.WIDTH, Screen.HEIGHT - 50);
        int hudStyle1 = 0;
        // Game mode 6 uses HUD style 4 in the first slot, and mode 22 hides the second slot with
        // -1.
        if (gameMode == 6)
        {
            hudStyle1 = 4;
        }
        int hudStyle2 = 2;
        if (gameMode == 22)
        {
            hudStyle2 = -1;
        }
        drawHud(hudStyle1, hudStyle2);
        // Mask 262144 is key code -6. In mode 18 it leaves for state 9.
        if (isJustPressed(262144) && gameMode == 18)
        {
            exitRequested = true;
            setState(9);
            return;
        }
        // Mask 327712 is key -6, key -5 or digit 5. In mode 22 it goes to state 25 when a profile
        // exists, or to state 40 otherwise.
        if (isJustPressed(327712) && gameMode == 22)
        {
            playSound(19, 1);
            exitRequested = true;
            if (Profile.exists())
            {
                setState(25);
            }
            else
            {
                setState(40);
            }
            return;
        }
        // A held confirm (key -5 or digit 5) freezes further handling for this frame. The normal
        // two-pixel scroll still happens.
        if (isKeyPressed(65568))
        {
            return;
        }
        // Key -1 or digit 2 adds one pixel back, giving a net scroll of 1 pixel per frame instead
        // of 2.
        if (isKeyPressed(16388))
        {
            creditsY++;
            return;
        }
        // Key -2 or digit 8 takes five more pixels, giving a net scroll of 7 pixels per frame.
        if (isKeyPressed(33024))
        {
            creditsY -= 5;
            return;
        }
        // Key -7 returns to the previous menu, except in mode 22, where it is ignored.
        if ((!isJustPressed(131072) || gameMode == 22))
        {
            return;
        }
        popMenuState();
        playSound(25, 1);
    }

    private static void setPage(int pageIndex, int loop)
    {
        // lastFocus keeps the last page sound, so the dialogue menu key can store it in cursorX2
        // before opening state 14.
        playSound(pageIndex, loop);
        lastFocus = pageIndex;
    }

    public static void stopSound()
    {
        stopMusic();
    }

    public static void playSoundId(int soundId, int loop, int unused)
    {
        playSound(soundId, loop);
    }

    private static boolean isPlayerReady()
    {
        try
        {
            // 400 is Player.STARTED
            if (player != null && player.getState() == 400)
            {
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gates a sound on several flags. Ids up to 8 play only when leftPressed is set; higher ids
     * play only when musicEnabled is set. Ids 6 and 8 first stop the current sound and always
     * interrupt. Any other id interrupts a started player only when its argTable value is lower
     * than that of lastSoundId. Errors are printed and otherwise ignored.
     */
    private static void playSound(int songId, int loop)
    {
        if (songId < 0)
        {
            return;
        }
        if ((songId > 8 || leftPressed) && (songId <= 8 || musicEnabled))
        {
            if (songId == 8 || songId == 6)
            {
                stopMusic();
            }
            // Skips high ids during play (mode 8) when leftPressed is set, alternateMusic is off
            // and the current agent's state is 4. All other combinations continue.
            if (alternateMusic || !leftPressed || songId <= 8 || agentStates[agentIndex] != 4 || gameMode != 8)
            {
                if (!isPlayerReady() || argTable[songId] < argTable[lastSoundId] || songId == 8 || songId == 6)
                {
                    try
                    {
                        // With alternateMusic on and the agent in state 4, id 2 is replaced by 33.
                        // lastSoundId then records 33, so later priority checks use that entry.
                        if (songId == 2 && agentStates[agentIndex] == 4 && alternateMusic)
                        {
                            songId = 33;
                        }
                        Metrics.play(songId);
                        // Reference comparison works here because loadSounds stores this same
                        // string literal. After a MIDI sound starts, the thread pauses for 100 ms.
                        if (soundMimeTypes[songId] == "audio/midi")
                        {
                            Thread.sleep(100);
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println(new StringBuffer().append("Error when paly sound: ").append(songId).toString());
                    }
                    lastSoundId = songId;
                }
            }
        }
    }

    /**
     * Does nothing while player is null. Errors from stopping are ignored.
     */
    private static void stopMusic()
    {
        if (player != null)
        {
            try
            {
                Metrics.stop();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Reads 34 entries from pack "/20", and keeps each non-empty one as an in-memory stream whose
     * MIME type is chosen from its first byte. A first byte not listed leaves that entry's type
     * unchanged. An exception on any entry ends the loop and leaves the later slots as they were;
     * the pack is closed either way.
     */
    private static void loadSounds()
    {
        BaseCanvas.openPack("/20");
        try
        {
            int i = 0;
            while (i < 34)
            {
                byte[] data;
                if ((data = BaseCanvas.readEntry(i)).length > 0)
                {
                    if (data[0] == 77)
                    {
                        soundMimeTypes[i] = "audio/midi";
                    }
                    else if (data[0] == -1)
                    {
                        soundMimeTypes[i] = "audio/mpeg";
                    }
                    else if (data[0] == 82)
                    {
                        soundMimeTypes[i] = "audio/x-wav";
                    }
                    else if (data[0] == 35)
                    {
                        soundMimeTypes[i] = "audio/amr";
                    }
                }
                if (data != null && data.length > 0)
                {
                    try
                    {
                        soundStreams[i] = (new ByteArrayInputStream(data));
                    }
                    catch (Exception e)
                    {
                    }
                }
                i++;
            }
        }
        catch (Exception e)
        {
        }
        BaseCanvas.closePack();
    }

    /**
     * Prepares one dialogue item for paintScreen and returns true once it is ready. It returns
     * false, with no change to the item, when arg3 is -1, while runSequence has fireReady set, or
     * when the string lookup gives null. counters[0] is reset in every case, because that happens
     * before the checks.
     */
    public static boolean loadMenu(int arg1, int arg2, int arg3, int arg4)
    {
        counters[0] = 0;
        if (arg3 == -1 || fireReady)
        {
            return false;
        }
        screenMode = arg1;
        itemCount = 1;
        if (Actor.inRange(arg4, 0, 6))
        {
            // Header strings for arg4 values 0 through 6 come from string group 0, starting at
            // index 181. Any other value leaves the header empty.
            headerText = getString(0, arg4 + 181);
        }
        else
        {
            headerText = null;
        }
        int i = 0;
        while (i < itemCount)
        {
            String language = getString(arg2, arg3 + i);
            if (language == null)
            {
                return false;
            }
            int n4 = 0;
            itemPrefixB[i] = n4;
            itemPrefixA[i] = n4;
            // A leading digit pair holds the two item prefixes
            if (language.charAt(0) >= 48 && language.charAt(0) <= 57)
            {
                // For example, the label "12Go" gives itemPrefixA 1, itemPrefixB 2 and the text
                // "Go". A label without leading digits keeps both prefixes at 0 and is only
                // trimmed.
                itemPrefixA[i] = language.charAt(0) - 48;
                itemPrefixB[i] = language.charAt(1) - 48;
                n4 = 2;
            }
            itemLabels[i] = language.substring(n4, language.length()).trim();
            i++;
        }
        itemIndex = 0;
        int n5 = 0;
        while (n5 < 2)
        {
            scrollFrame[n5] = 0;
            ++n5;
        }
        camVelX = 0;
        camVelY = 0;
        selectedSlot = -1;
        return true;
    }

    /**
     * Draws a translucent dark band from row x that is |yPos| tall; a negative yPos moves the band
     * up by that amount. Two one-pixel lines in two colours run above its top and bottom edges.
     * For example drawPanel(33, 70) shades rows 33 to 102, with lines on rows 31 to 32 and 101 to
     * 102.
     */
    private static void drawPanel(int x, int yPos)
    {
        drawFade(graphics, 0, x + (yPos < 0 ? yPos : 0), Screen.WIDTH, Math.abs(yPos), 0xAF000000);
        graphics.setColor(3306690);
        BaseCanvas.fillRect(graphics, 0, x - 2, Screen.WIDTH, 1);
        BaseCanvas.fillRect(graphics, 0, x + yPos - 2, Screen.WIDTH, 1);
        graphics.setColor(5100522);
        BaseCanvas.fillRect(graphics, 0, x - 1, Screen.WIDTH, 1);
        BaseCanvas.fillRect(graphics, 0, x + yPos - 1, Screen.WIDTH, 1);
    }

    /**
     * Draws one frame of the current dialogue screen and handles its keys. Modes 0, 3 and 4 page
     * one item's text, mode 2 shows two choices, and all other modes draw nothing. When itemIndex
     * reaches itemCount, the screen moves to the next game state.
     */
    private static void paintScreen(Graphics g)
    {
        switch (screenMode)
        {
            case 0:
            case 3:
            case 4:
            {
                drawPanel(33, 70);
                backMenu.setPalette(1);
                if (headerText != null)
                {
                    smallFont.setPalette(1);
                    smallFont.drawString(g, headerText, 0, 28, 32);
                }
                backMenu.setLineCount(4);
                final String text = itemLabels[itemIndex];
                // Element 0 of the result is the line count, and element (k << 1) + 1 is the end
                // offset of line k. The shift binds after the additions, so with counters[0] = 4
                // the page runs from lineBreaks[7] to lineBreaks[15].
                short[] lineBreaks = backMenu.wrapText(text, Screen.TEXT_WIDTH, -1);
                short lineTotal = lineBreaks[0];
                int lineEnd;
                if (lineTotal > counters[0] + 4)
                {
                    lineEnd = lineBreaks[(counters[0] + 4 - 1 << 1) + 1];
                }
                else
                {
                    lineEnd = lineBreaks[(lineTotal - 1 << 1) + 1];
                }
                if (counters[0] >= 4)
                {
                    lineEnd -= lineBreaks[(counters[0] - 1 << 1) + 1];
                }
                if (scrollFrame[0] < lineEnd)
                {
                    scrollFrame[0]++;
                }
                backMenu.drawTextPage(g, text, lineBreaks, 4, 40, counters[0], 4, 20, scrollFrame[0]);
                sprites[7].paintFrame(g, 5, true, Screen.WIDTH - 20, 175, 0);
                backMenu.resetLayout();
                backMenu.resetStyle();
                drawHud(1, -1);
                // Confirm has two stages. While the page is still typing, it reveals the rest of
                // the page at once. Once the page is complete, it moves on by four lines, or to
                // the next item on the last page.
                if (isJustPressed(65568))
                {
                    if (counters[0] < lineTotal - 4)
                    {
                        if (scrollFrame[0] >= lineEnd)
                        {
                            counters[0] += 4;
                            scrollFrame[0] = 0;
                        }
                        else
                        {
                            scrollFrame[0] = lineEnd;
                        }
                    }
                    else if (scrollFrame[0] >= lineEnd)
                    {
                        ++itemIndex;
                        counters[0] = 0;
                        scrollFrame[0] = 0;
                    }
                    else
                    {
                        scrollFrame[0] = lineEnd;
                    }
                    playSound(19, 1);
                }
                else if (!introActive && isJustPressed(131072))
                {
                    itemIndex = itemCount;
                    fireReady = true;
                    playSound(19, 1);
                }
                else if (isJustPressed(262144))
                {
                    selectedIndex2 = 0;
                    cursorX2 = lastFocus;
                    cursorY2 = savedLevel2;
                    playSound(32, 1);
                    setState(14);
                }
                if (itemIndex != itemCount)
                {
                    break;
                }
                // In mode 3, once the last agent (agentIndex equal to cellCount) is done,
                // agentIndex is reset to 0 and everything is released before going to state 2.
                if (screenMode == 3)
                {
                    if (agentIndex == cellCount)
                    {
                        agentIndex = 0;
                        releaseAll();
                        setState(2);
                        return;
                    }
                    setState(8);
                    return;
                }
                if (screenMode == 4)
                {
                    setState(15);
                    return;
                }
                setState(8);
                return;
            }
            case 2:
            {
                listEnabled = false;
                final short[][] lineBreaks = new short[2][];
                final int[] lineEnds = new int[2];
                int slot = 0;
                while (slot < 2)
                {
                    // The two panels sit 190 pixels apart, at y 33 and 223, with text 7 pixels
                    // lower. The indent comes from the current item's second prefix.
                    int textY = slot * 190 + 40;
                    int prefix = itemPrefixB[itemIndex];
                    int panelY = slot * 190 + 33;
                    drawPanel(panelY, 70);
                    // The highlight palette is applied only while slot 0 is the selected slot.
                    // Palette 1 is restored after each slot.
                    if (selectedSlot == 0 && slot == selectedSlot)
                    {
                        backMenu.setPalette(2);
                    }
                    int lines;
                    backMenu.setLineCount(lines = 4);
                    final String text = itemLabels[slot];
                    if ((lineBreaks[slot] = backMenu.wrapText(text, Screen.TEXT_WIDTH, -1))[0] > counters[slot] + lines)
                    {
                        lineEnds[slot] = lineBreaks[slot][(counters[slot] + lines - 1 << 1) + 1];
                    }
                    else
                    {
                        lineEnds[slot] = lineBreaks[slot][(lineBreaks[slot][0] - 1 << 1) + 1];
                    }
                    if (counters[slot] >= lines)
                    {
                        lineEnds[slot] -= lineBreaks[slot][(counters[slot] - 1 << 1) + 1];
                    }
                    if (scrollFrame[slot] < lineEnds[slot])
                    {
                        scrollFrame[slot]++;
                    }
                    if (prefix == 0)
                    {
                        backMenu.drawTextPage(g, text, lineBreaks[slot], 55, textY, counters[slot], lines, 20, lineEnds[slot]);
                    }
                    else
                    {
                        backMenu.drawTextPage(g, text, lineBreaks[slot], 5, textY, counters[slot], lines, 20, lineEnds[slot]);
                    }
                    backMenu.resetLayout();
                    backMenu.resetStyle();
                    backMenu.setPalette(1);
                    ++slot;
                }
                sprites[7].paintAnimFrame(g, 76, animFrame % sprites[7].animData.getFrameCount(76), Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0, 0, 0);
                if (selectedSlot >= 0)
                {
                    drawHud(0, -1);
                }
                if (selectedSlot >= 0 && isJustPressed(327712))
                {
                    if (counters[selectedSlot] < lineBreaks[selectedSlot][0] - 4)
                    {
                        if (scrollFrame[selectedSlot] >= lineEnds[selectedSlot])
                        {
                            counters[selectedSlot] += 4;
                            scrollFrame[selectedSlot] = 0;
                        }
                        else
                        {
                            scrollFrame[selectedSlot] = lineEnds[selectedSlot];
                        }
                    }
                    else if (scrollFrame[selectedSlot] >= lineEnds[selectedSlot])
                    {
                        itemIndex = itemCount;
                        counters[selectedSlot] = 0;
                        scrollFrame[selectedSlot] = 0;
                    }
                    else
                    {
                        scrollFrame[selectedSlot] = lineEnds[selectedSlot];
                    }
                    playSound(19, 1);
                }
                else if (isJustPressed(33024))
                {
                    if (selectedSlot < 0)
                    {
                        selectedSlot = 0;
                    }
                    if (++selectedSlot >= 2)
                    {
                        selectedSlot = 1;
                    }
                }
                else if (isJustPressed(16388) && --selectedSlot < 0)
                {
                    selectedSlot = 0;
                }
                if (itemIndex != itemCount)
                {
                    break;
                }
                setState(8);
                // The chosen slot picks a value from fireColors, and the cinematic found for that
                // value starts without looping and without muting.
                startCinematic(indexOfCinematic(fireColors[selectedSlot]), false, false);
                return;
            }
            default:
            {
                return;
            }
        }
    }

    /**
     * Stores the transition endpoints and mode, and records the start tick from Config.ticks. The
     * header is chosen by the same 0 to 6 rule as loadMenu. introActive stays set until endIntro,
     * and while it is set the dialogue skip key is ignored.
     */
    static void startTransition(int from, int to, int mode)
    {
        transitionFrom = from;
        transitionTo = to;
        transitionMode = mode;
        introActive = true;
        savedMode = Config.ticks;
        if (Actor.inRange(mode, 0, 6))
        {
            headerText = getString(0, mode + 181);
        }
        else
        {
            headerText = null;
        }
    }

    static void endIntro()
    {
        introActive = false;
        fireEnabled = false;
    }

    /**
     * Direction 1 makes the step negative, so the fade runs the other way toward brightness. Any
     * other direction keeps the step positive.
     */
    static void startFade(int step, int direction, int brightness)
    {
        fadeActive = true;
        fadeDelta = step;
        fadeTarget = brightness;
        if (direction == 1)
        {
            fadeDelta = -fadeDelta;
        }
    }

    static void stopFade()
    {
        fadeActive = false;
        fadeDelta = 0;
    }

    /**
     * Colour includes alpha in the top byte; 0xAF000000 in drawPanel gives a partly transparent
     * black.
     */
    static void drawFade(Graphics g, int x, int y, int w, int h, int color)
    {
        makeColorImage(color);
        fillTiled(g, x, y, w, h);
    }

    /**
     * Fills a region with a linear gradient, one colour per step, using 16.16 fixed-point channel
     * accumulators. Orientation 1 changes the colour from top to bottom and is drawn in strips
     * `rows` columns wide. Any other orientation changes it from left to right and is drawn in
     * bands `rows` lines tall. The shared pixel buffer limits how many lines fit in one band.
     */
    private static void drawGradient(final int startX, final int startY, final int width, final int height, final int startColor, final int endColor, final int orientation)
    {
        final int program = (orientation == 1) ? 32 : 8;
        int endColor2 = endColor;
        int startColor2 = startColor;
        int cx = startX;
        int cy = startY;
        int w = width;
        int h = height;
        if (program == 16 || program == 32)
        {
            w = height;
            h = width;
        }
        if (program == 4 || program == 16)
        {
            final int swap = startColor2;
            startColor2 = endColor2;
            endColor2 = swap;
        }
        final int[] array = Animation.getPixelBuffer((int[]) null);
        // The band height is capped so that w × rows fits in the buffer. For example, a 4096-int
        // buffer and w = 240 give at most 17 rows per draw.
        final int rows = (h < array.length / w) ? h : (array.length / w);
        final int startA = startColor2 >>> 24;
        final int startR = startColor2 >> 16 & 0xFF;
        final int startG = startColor2 >> 8 & 0xFF;
        final int startB = startColor2 & 0xFF;
        final int endA = endColor2 >>> 24;
        final int endR = endColor2 >> 16 & 0xFF;
        final int endG = endColor2 >> 8 & 0xFF;
        final int endB = endColor2 & 0xFF;
        // Channel steps in 16.16 fixed point
        w--;
        final int stepA = (endA - startA << 16) / w;
        final int stepR = (endR - startR << 16) / w;
        final int stepG = (endG - startG << 16) / w;
        final int stepB = (endB - startB << 16) / w;
        w++;
        int accA = startA << 16;
        int accR = startR << 16;
        int accG = startG << 16;
        int accB = startB << 16;
        int advance;
        int rewind;
        if (program != 4 && program != 8)
        {
            advance = 1;
            rewind = 0;
        }
        else
        {
            // Each colour fills one column of `rows` pixels spaced width apart. rewind then jumps
            // back to the top of the next column.
            advance = width;
            rewind = -(width * rows) + 1;
        }
        int pos = 0;
        for (int i = 0; i < w; i++)
        {
            int n = rows;
            while (--n >= 0)
            {
                array[pos] = startColor2;
                pos += advance;
            }
            accA += stepA;
            accR += stepR;
            accG += stepG;
            accB += stepB;
            // Integer channel parts are packed back into ARGB: alpha bits 16 to 23 move to 24 to
            // 31, and blue moves down from bits 16 to 23 to bits 0 to 7.
            startColor2 = accA << 8 & 0xFF000000 | accR & 0xFF0000 | accG >> 8 & 0xFF00 | accB >> 16 & 0xFF;
            pos += rewind;
        }
        if (program != 4 && program != 8)
        {
            if (program == 16 || program == 32)
            {
                while (h > 0)
                {
                    BaseCanvas.drawRgb(BaseCanvas.screenGraphics, array, 0, rows, cx, cy, (rows < h) ? rows : h, height, true);
                    cx += rows;
                    h -= rows;
                }
            }
        }
        else
        {
            while (h > 0)
            {
                BaseCanvas.drawRgb(BaseCanvas.screenGraphics, array, 0, width, cx, cy, width, (rows < h) ? rows : h, true);
                cy += rows;
                h -= rows;
            }
        }
    }

    private static void startFadeEffect(final int color, final int frames)
    {
        // Fade starts fully opaque and moving inward, and only the RGB part of color is kept. The
        // step spreads 255 over the given frames: 10 frames give 25 per frame. Zero or negative
        // frame counts fall back to Screen.DEFAULT_FADE_STEP.
        fadeAlpha = 255;
        fadeColor = (color & 0xFFFFFF);
        fadeDone = false;
        fadeInward = true;
        fadeStep = ((frames > 0) ? (255 / frames) : Screen.DEFAULT_FADE_STEP);
    }

}
