/*
 * Writes the game's resource packs src/main/resources/0 ... 20 (the container format is described
 * at the top of BaseCanvas.java). Art is missing, so every sheet is made of blank placeholder
 * frames: plain filled rectangles (format at the top of Animation.java); every sound is one short
 * note (WAV); the title picture is a plain PNG. The strings are plain English.
 *
 * Run from the project root after changing it:  java tools/MakePacks.java
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class MakePacks {
    static final int W = 240;
    static final int H = 320;
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        pack("0");
        pack("1", layouts());
        pack("2", logo());
        pack("3", shorts(fontWidths()), shorts(fontWidths()), font(1), font(2), null, null,
                arrows(), titlePicture());
        pack("4", entries(18, 8, hudBars(), 17, hudIcons()));
        pack("5", sprites());
        pack("6", actorSheet(0x806040));
        pack("7", frameSets());
        pack("8", entries(11, 0, tiles(0x406030), 3, tiles(0x505070), 5, tiles(0x705030),
                8, tiles(0x303030)));
        pack("17", entries(5, 0, parallax(0x203050), 1, parallax(0x304060), 3, parallax(0x402040),
                4, parallax(0x203020)));
        pack("18", strings());
        pack("19", ints(0));
        byte[][] sounds = new byte[34][];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = note(60 + i % 24, i < 10 ? 4 : 1);
        }
        pack("20", sounds);
        Levels.write();
    }

    // ---------------------------------------------------------------- container and values

    static void pack(String name, byte[]... entries) throws IOException {
        Bytes b = new Bytes();
        b.u16(entries.length);
        for (byte[] e : entries) {
            b.u32(e == null ? 0 : e.length);
            if (e != null) {
                b.put(e);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(b.toByteArray());
        }
    }

    /** count entries, the given (index, bytes) pairs filled, the others empty. */
    static byte[][] entries(int count, Object... pairs) {
        byte[][] e = new byte[count][];
        for (int i = 0; i < pairs.length; i += 2) {
            e[(Integer) pairs[i]] = (byte[]) pairs[i + 1];
        }
        return e;
    }

    static byte[] shorts(int... v) {
        Bytes b = new Bytes();
        b.u8(2);
        for (int x : v) {
            b.u16(x);
        }
        return b.toByteArray();
    }

    static byte[] ints(int... v) {
        Bytes b = new Bytes();
        b.u8(4);
        for (int x : v) {
            b.u32(x);
        }
        return b.toByteArray();
    }

    static final class Bytes extends ByteArrayOutputStream {
        void u8(int v) {
            write(v);
        }

        void u16(int v) {
            write(v);
            write(v >> 8);
        }

        void u32(int v) {
            u16(v);
            u16(v >> 16);
        }

        void put(byte[] b) {
            write(b, 0, b.length);
        }
    }

    // ---------------------------------------------------------------- placeholder sheets

    /** A sheet of blank frames; animation a shows frame a unless animations are given. */
    static final class Sheet {
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();
        int palettes = 1;
        int fontSize;

        /** A frame w x h drawn at (x + ox, y + oy), filled with argb (one colour per palette). */
        Sheet add(int w, int h, int ox, int oy, int... argb) {
            int[] f = new int[4 + argb.length];
            f[0] = w;
            f[1] = h;
            f[2] = ox;
            f[3] = oy;
            System.arraycopy(argb, 0, f, 4, argb.length);
            palettes = Math.max(palettes, argb.length);
            frames.add(f);
            return this;
        }

        /** n frames w x h, standing on the drawing point's centre, in shades of rgb. */
        Sheet standing(int n, int w, int h, int rgb) {
            for (int i = 0; i < n; i++) {
                add(w, h, -w / 2, -h, shade(rgb, i));
            }
            return this;
        }

        /** An animation of the given frames, each shown for 2 ticks. */
        Sheet anim(int... frameIds) {
            anims.add(frameIds);
            return this;
        }

        byte[] bytes() {
            Bytes b = new Bytes();
            b.u16(0);
            b.u8(palettes);
            b.u8(fontSize);
            b.u16(frames.size());
            for (int[] f : frames) {
                for (int i = 0; i < 4; i++) {
                    b.u16(f[i]);
                }
                for (int p = 0; p < palettes; p++) {
                    b.u32(f[4 + Math.min(p, f.length - 5)]);
                }
            }
            List<int[]> a = anims;
            if (a.isEmpty()) {
                a = new ArrayList<>();
                for (int i = 0; i < frames.size(); i++) {
                    a.add(new int[] {i});
                }
            }
            b.u16(a.size());
            for (int[] seq : a) {
                b.u16(seq.length);
                for (int f : seq) {
                    b.u16(f);
                    b.u8(2);
                }
            }
            return b.toByteArray();
        }
    }

    /** Opaque colour rgb made lighter or darker by step i. */
    static int shade(int rgb, int i) {
        int d = (i % 4) * 24 - 24;
        int r = clamp((rgb >> 16 & 255) + d), g = clamp((rgb >> 8 & 255) + d), b = clamp((rgb & 255) + d);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    static byte[] logo() {
        return new Sheet().add(120, 60, -60, -30, 0xFF2050A0).add(120, 60, -60, -30, 0xFF3070C0).bytes();
    }

    /** Fonts draw with the handset font; frame 0 gives the text colour of each palette. */
    static byte[] font(int size) {
        Sheet s = new Sheet();
        s.fontSize = size;
        s.add(1, 1, 0, 0, 0xFFA0A0B0, 0xFFFFFFFF, 0xFFFFE040, 0xFF40E0FF, 0xFF000000);
        return s.bytes();
    }

    static int[] fontWidths() {
        int[] w = new int[96];
        java.util.Arrays.fill(w, 6);
        return w;
    }

    /** Scroll arrows: frame 0 idle, frame 1 pressed; drawn pointing left at their centre. */
    static byte[] arrows() {
        return new Sheet().add(8, 12, -4, -6, 0xFFC0C0C0).add(8, 12, -4, -6, 0xFFFFFF80).bytes();
    }

    static byte[] titlePicture() throws IOException {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                img.setRGB(x, y, 0x102040 + (y * 48 / H << 8));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** HUD (frames 0..11): odd frames the health bar at the top left, even frames the energy bar beside it. */
    static byte[] hudBars() {
        Sheet s = new Sheet();
        for (int i = 0; i < 12; i++) {
            if (i % 2 == 1) {
                s.add(100, 8, 6, 8, 0xFFD03030);
            } else {
                s.add(60, 8, 112, 8, 0xFF3060E0);
            }
        }
        return s.bytes();
    }

    /** HUD icons 20 (combo) and 21 (coins); frames 0..9 and 10..19 are digits. */
    static byte[] hudIcons() {
        Sheet s = new Sheet();
        for (int i = 0; i < 20; i++) {
            s.add(7, 10, 0, 0, 0xFFFFFFFF);
        }
        s.add(12, 12, -12, 0, 0xFFFF8040).add(12, 12, -12, -6, 0xFFFFD020);
        return s.bytes();
    }

    static byte[] actorSheet(int rgb) {
        return new Sheet().standing(24, 20, 32, rgb).bytes();
    }

    static byte[] tiles(int rgb) {
        Sheet s = new Sheet();
        for (int i = 0; i < 8; i++) {
            s.add(24, 24, 0, 0, shade(rgb, i));
        }
        return s.bytes();
    }

    static byte[] parallax(int rgb) {
        return new Sheet().add(W * 2, H, 0, 0, 0xFF000000 | rgb).anim(0).anim(0).bytes();
    }

    static byte[][] frameSets() {
        byte[][] e = new byte[15][];
        for (int i = 0; i < e.length; i++) {
            e[i] = new Sheet().standing(4, 20, 32, 0x808080).bytes();
        }
        return e;
    }

    /** "/5": game sprites 0..109 and the UI sheets 25..28 and 36. */
    static byte[][] sprites() {
        byte[][] e = new byte[110][];
        for (int i = 0; i < e.length; i++) {
            e[i] = actorSheet(0x404040 + (i * 0x2F1B07 & 0x7F7F7F));
        }
        // 21: the scene of the scrolling levels (frames 0..2, drawn at the screen's centre);
        // 49: a band drawn over it at the top
        e[21] = new Sheet().add(W, H, -W / 2, -H / 2, 0xFF283850).add(W, H, -W / 2, -H / 2, 0xFF302840)
                .add(W, H, -W / 2, -H / 2, 0xFF203828).bytes();
        e[49] = new Sheet().add(W, 16, -W / 2, -H / 2, 0x80000000).bytes();
        // 25: main-menu item icons (animation base, +1 selected, +2 chosen, +3 other) and the
        // main-menu soft keys 18 (back) and 20/21 (select, locked)
        Sheet menu = new Sheet();
        for (int i = 0; i < 18; i++) {
            int[] colour = {0xFF305080, 0xFF5080C0, 0xFFFFFFFF, 0xFF203050};
            menu.add(44, 28, -22, -14, colour[i % 4]);
        }
        menu.add(30, 16, -30, -16, 0xFFC04040).add(1, 1, 0, 0, 0)
                .add(30, 16, 0, -16, 0xFF40A040).add(30, 16, 0, -16, 0xFF607060);
        e[25] = menu.bytes();
        // 26: frames 3/4/6 soft keys, 5 alert bar, 7/8 up/down arrows, 9.. HUD
        Sheet ui = new Sheet().add(1, 1, 0, 0, 0).add(1, 1, 0, 0, 0).add(1, 1, 0, 0, 0)
                .add(30, 16, 0, -16, 0xFF4080C0).add(30, 16, 0, -16, 0xFF40A040)
                .add(12, 68, -6, 0, 0xFFC0A020).add(30, 16, -30, -16, 0xFFC04040)
                .add(14, 8, -7, -8, 0xFFC0C0C0).add(14, 8, -7, 0, 0xFFC0C0C0);
        for (int i = 9; i < 24; i++) {
            ui.add(10, 10, 0, 0, 0xFFA0A0A0);
        }
        // frame 24 a shop item, 25 an item not for sale; animations 24.. show them (36: not for sale)
        ui.add(32, 32, -16, -16, 0xFFE0C040).add(32, 32, -16, -16, 0xFF505050);
        for (int a = 0; a < 48; a++) {
            ui.anim(a < 24 ? a : (a == 36 ? 25 : 24));
        }
        e[26] = ui.bytes();
        // 27: menu cursor (animation 1: a bar behind the selected row), hint box (frame 2)
        e[27] = new Sheet().add(1, 1, 0, 0, 0).add(120, 22, -60, -11, 0x80406090)
                .add(200, 40, -100, 0, 0xC0202020).bytes();
        // 28: background of the menu pages
        e[28] = new Sheet().add(W, H, 0, 0, 0xFF102848).bytes();
        // 36: loading bar (2 back, 5 fill), level intro (14 back, 16 panel), message box 8..10
        Sheet bars = new Sheet();
        for (int i = 0; i < 17; i++) {
            bars.add(1, 1, 0, 0, 0);
        }
        bars.frames.set(2, new int[] {116, 12, -18, -42, 0xFF404040});
        bars.frames.set(5, new int[] {112, 8, -16, -40, 0xFF40C040});
        bars.frames.set(8, new int[] {220, 120, -110, -220, 0xE0203050});
        bars.frames.set(9, new int[] {220, 4, -110, -224, 0xFF6080C0});
        bars.frames.set(10, new int[] {220, 4, -110, -100, 0xFF6080C0});
        bars.frames.set(14, new int[] {220, H, -110, -H, 0xFF101828});
        bars.frames.set(16, new int[] {200, 60, -100, -70, 0xFF203050});
        e[36] = bars.bytes();
        return e;
    }

    // ---------------------------------------------------------------- layouts ("/1")

    /** Sprite id that a layout record of this kind draws with (Actor: the kind is the sprite). */
    static final int MENU_ICONS = 25, CURSOR = 27, NONE = 120, MENU_WINDOW = 160;

    /** One layout record: kind, animation, x, y, table-0 text id, value, rows, text slot. */
    static short[] rec(int kind, int anim, int x, int y, int text, int value, int rows, int slot) {
        return new short[] {(short) kind, 0, (short) anim, 0, (short) x, 0, (short) y, (short) value,
            0, 0, 0, (short) text, (short) rows, 0, 0, -1, (short) slot};
    }

    static short[] text(int x, int y, int text) {
        return rec(NONE, -1, x, y, text, 0, 0, -1);
    }

    /** The record with its actor hidden until the game shows it (flag 0x20). */
    static short[] hidden(short[] record) {
        record[10] = 0x20;
        return record;
    }

    static short[] slot(int x, int y, int slot) {
        return rec(NONE, -1, x, y, 0, 0, 0, slot);
    }

    static short[] window(int y, int height, int rows) {
        return rec(MENU_WINDOW, -1, W / 2, y, 0, height, rows, -1);
    }

    static byte[] layout(short[]... records) {
        Bytes b = new Bytes();
        for (short[] r : records) {
            b.u8(r.length);
            for (short v : r) {
                b.u16(v);
            }
        }
        return b.toByteArray();
    }

    static byte[][] layouts() {
        byte[][] e = new byte[34][];
        short[] none = text(0, 0, 0);
        for (int i = 0; i < 33; i++) {
            e[i] = layout(none);
        }
        short[] backdrop = rec(28, 0, 0, 0, 0, 0, 0, -1);
        e[1] = layout(backdrop, text(W / 2, 60, 11));
        // main menu (pages 0 and 3): icon actors 2, 3, 4, 6, 7 (see slotTypeFor), risers 1 and 5
        e[2] = layout(none, rec(NONE, -1, 40, H, 0, 0, 0, -1), rec(MENU_ICONS, 0, 56, 60, 0, 0, 0, -1),
                rec(MENU_ICONS, 4, 120, 60, 0, 0, 0, -1), rec(MENU_ICONS, 8, 184, 60, 0, 0, 0, -1),
                rec(NONE, -1, 200, H, 0, 0, 0, -1), rec(MENU_ICONS, 16, 88, 100, 0, 0, 0, -1),
                rec(MENU_ICONS, 17, 152, 100, 0, 0, 0, -1), window(130, 130, 3));
        // menu windows: rows are centred in the window, between the scroll arrows drawMenu draws
        e[3] = layout(window(24, 240, 6));
        e[4] = layout(window(32, 240, 0));
        e[5] = layout(text(W / 2, 20, 14), window(7, 240, 7));
        // confirm box: actor 1 shows the question, its value is the question asked by default
        e[6] = layout(rec(36, 8, W / 2, H, 0, 0, 0, -1), rec(NONE, -1, W / 2, 120, 0, 36, 0, -1));
        for (int i = 0; i < 4; i++) {
            e[8 + i] = layout(text(W / 2, 40, 200 + i));
            e[20 + i] = layout(text(W / 2, 40, 210 + i));
        }
        // sound prompt: 2 cursor, 4 yes, 5 no
        e[29] = layout(backdrop, text(W / 2, 110, 19), rec(CURSOR, 1, 60, 178, 0, 0, 0, -1), none,
                text(60, 170, 15), text(180, 170, 16));
        // results: 1..3 labels and 5..7 values shown in stages, 4 the score, 8 the total
        e[7] = layout(text(W / 2, 30, 198), hidden(text(70, 110, 194)), hidden(text(70, 140, 195)),
                hidden(text(70, 170, 196)), slot(170, 80, 0), hidden(slot(170, 110, 1)),
                hidden(slot(170, 140, 2)), hidden(slot(170, 170, 3)), slot(170, 210, 4),
                text(70, 80, 193), text(70, 210, 197));
        // shop: 3, 4, 5 the previous, chosen and next item; 8 name, 11 money, 12 price,
        // 13 bought count, 14 description (text slots written by the game)
        e[30] = layout(rec(28, 0, 0, 0, 0, 0, 0, -1), text(W / 2, 20, 157), none,
                rec(26, 24, 50, 130, 0, 0, 0, -1), rec(26, 24, W / 2, 130, 0, 0, 0, -1),
                rec(26, 24, 190, 130, 0, 0, 0, -1), none, none, slot(W / 2, 90, 0),
                text(70, 220, 176), text(70, 240, 177), slot(170, 220, 1), slot(170, 240, 2),
                slot(W / 2, 260, 3), slot(W / 2, 165, 4));
        e[31] = layout(text(W / 2, 20, 4), window(39, 240, 6));
        e[33] = new byte[] {0};
        return e;
    }

    // ---------------------------------------------------------------- strings ("/18")

    static byte[][] strings() {
        byte[][] t = new byte[12][];
        TreeMap<Integer, String> s = new TreeMap<>();
        String[] ui = {
            "0", "Main menu", "1", "New game", "2", "Continue", "3", "Select level", "4", "Options",
            "5", "Records", "6", "Help", "7", "Credits", "8", "Exit", "9", "Press 5 to start",
            "10", "Level", "11", "A Java phone game", "12", "Resume", "13", "Restart", "14", "Paused",
            "15", "Yes", "16", "No", "17", "OK", "18", "Back", "19", "Enable sound?",
            "20", "Skip", "22", "On", "23", "Off", "24", "Sound", "26", "Loading",
            "27", "Restart the level from the start?", "28", "More games", "30", "Slot 1",
            "31", "Slot 2", "32", "Slot 3", "33", "Slot 2 is locked", "34", "Slot 3 is locked",
            "35", "Records", "36", "Are you sure?", "44", "Press 5", "45", "Delete all saved data?", "46", "Game over",
            "47", "Help", "48", "About", "70", "Find more games online.", "71", "Best tally",
            "74", "Best time", "77", "Hide", "81", "Reset data", "83", "Reached", "84", "Not reached",
            "88", "Hints", "89", "Select", "90", "EN", "91", "More games", "145", "Effects",
            "146", "Restart level", "147", "Last checkpoint", "149", "Music", "151", "Play",
            "153", "Overwrite this slot?", "154", "The end", "155", "Extras",
            "156", "Go back to the last checkpoint?", "157", "Shop", "170", "Buy this item?",
            "171", "Not enough money", "172", "Bought: 0", "173", "Bought: 1", "174", "Bought: 2",
            "175", "Not available", "176", "Money:", "177", "Price:", "179", "Data deleted", "192", "Game",
            "158", "Heart", "159", "Raises health", "160", "Shield", "161", "Blocks damage",
            "162", "Boots", "163", "Faster running", "164", "Sword", "165", "Stronger attack",
            "166", "Potion", "167", "Restores health", "168", "Bomb", "169", "Clears the screen",
            "181", "Hero", "182", "Guide", "183", "Enemy", "184", "Elder", "185", "Guard",
            "186", "Stranger", "187", "Voice", "189", "Good!", "190", "Great!", "191", "Awesome!", "193", "Score", "194", "Enemies", "195", "Coins", "196", "Time",
            "197", "Total", "198", "Level complete",
            "200", "Move with 4 and 6 or the arrow keys.", "201", "Jump with 2 or up.",
            "202", "Attack with 5 or fire.", "203", "Reach the exit to finish a level.",
            "210", "A game for Java phones.", "211", "Made with placeholder art.",
            "212", "Version X.X.X", "213", "Thanks for playing.",
        };
        for (int i = 0; i < ui.length; i += 2) {
            s.put(Integer.parseInt(ui[i]), ui[i + 1]);
        }
        t[0] = table(s);
        t[1] = table(list("VersionX.X.X||Code: the team|Art: placeholders|Sound: placeholders||"
                + "Thanks for playing!"));
        TreeMap<Integer, String> levels = new TreeMap<>();
        for (int i = 0; i <= 10; i++) {
            levels.put(i, "Level " + (i + 1));
            levels.put(11 + i, "Level " + (i + 1) + ": cross the land and reach the exit.");
        }
        t[2] = table(levels);
        t[3] = table(new TreeMap<>());
        for (int i = 4; i < 12; i++) {
            TreeMap<Integer, String> d = new TreeMap<>();
            d.put(0, "Hello there.");
            d.put(1, i == 11 ? "Thanks for playing!" : "The exit is to the east.");
            d.put(2, "Good luck.");
            t[i] = table(d);
        }
        return t;
    }

    static TreeMap<Integer, String> list(String lines) {
        TreeMap<Integer, String> m = new TreeMap<>();
        m.put(0, lines.replace('|', '\n'));
        return m;
    }

    static byte[] table(TreeMap<Integer, String> m) {
        int n = m.isEmpty() ? 0 : m.lastKey() + 1;
        Bytes b = new Bytes();
        b.u16(n);
        for (int i = 0; i < n; i++) {
            byte[] u = m.getOrDefault(i, "").getBytes(StandardCharsets.UTF_8);
            b.u16(u.length);
            b.put(u);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- sounds ("/20")

    /** A WAV file (8 kHz, 8-bit mono) of one soft note of the given pitch, length in eighths of a second. */
    static byte[] note(int pitch, int eighths) {
        int n = 1000 * eighths;
        double hz = 440 * Math.pow(2, (pitch - 69) / 12.0);
        Bytes b = new Bytes();
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        b.u32(36 + n);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.u32(16);
        b.u16(1);
        b.u16(1);
        b.u32(8000);
        b.u32(8000);
        b.u16(1);
        b.u16(8);
        b.put("data".getBytes(StandardCharsets.US_ASCII));
        b.u32(n);
        for (int i = 0; i < n; i++) {
            b.u8(128 + (int) (24 * Math.sin(2 * Math.PI * hz * i / 8000) * (n - i) / n));
        }
        return b.toByteArray();
    }

    /**
     * Level packs "/9" ... "/16", one a level: 0 script, 1 cinematics (none), 2 tile layer,
     * 3 tile flags (none), 4 map header, 5 tile map (0 empty, 1 solid). See Menu.java and Actor.java.
     */
    static final class Levels {
        static final int COLS = 40, ROWS = 14, GROUND = 12;
        /** Record kinds (the kind is the sprite a world actor draws with). */
        static final int PLAYER = 0, ENEMY = 5, PICKUP = 6, CHECKPOINT = 57, EXIT = 9, BACKDROP = 49,
            GAME_OVER = 101;
        /** Coins of two levels buy the cheapest item in the shop. */
        static final short COIN_VALUE = 100;

        static void write() throws IOException {
            for (int level = 0; level < 8; level++) {
                // levels 2 and 6 use the scrolling layout: the player stays in the box of map x
                // 360 to 600 that the camera shows, so everything of the level stands there
                boolean scrolling = level == 2 || level == 6;
                byte[] solid = new byte[COLS * ROWS];
                for (int x = 0; x < COLS; x++) {
                    for (int y = GROUND; y < ROWS; y++) {
                        solid[x + y * COLS] = 1;
                    }
                }
                // a few platforms, placed a little differently in each level
                for (int p = 0; p < 3 && !scrolling; p++) {
                    int x0 = 8 + p * 10 + level % 3;
                    for (int x = x0; x < x0 + 4; x++) {
                        solid[x + (GROUND - 3) * COLS] = 1;
                    }
                }
                // steps one tile high, which the player jumps over and at which the enemies turn
                for (int x : scrolling ? new int[] {14, 25} : new int[] {15, 25, 35}) {
                    solid[x + (GROUND - 1) * COLS] = 1;
                }
                byte[] layer = new byte[4 + solid.length];
                layer[0] = COLS;
                layer[2] = ROWS;
                for (int i = 0; i < solid.length; i++) {
                    layer[4 + i] = (byte) (solid[i] != 0 ? (i % COLS + i / COLS) % 4 : 0xFF);
                }
                int floor = GROUND * 24;
                // an enemy walks between each two steps, on the way to the exit
                byte[] script = layout(
                        world(PLAYER, 1, scrolling ? 384 : 48, floor, 0, 0),
                        world(ENEMY, 2, scrolling ? 530 : 22 * 24, floor, 1, 3),
                        world(ENEMY, 3, scrolling ? 580 : 30 * 24, floor, 1, 3),
                        coin(4, scrolling ? 430 : 10 * 24, floor),
                        coin(5, scrolling ? 520 : 25 * 24 + 12, scrolling ? floor : (GROUND - 1) * 24),
                        world(CHECKPOINT, 6, 480, floor, 4, 0),
                        world(EXIT, 7, scrolling ? 580 : COLS * 24 - 20, floor, 3, 0),
                        // reaching x 150 starts cinematic 0: a line of dialogue; the scrolling
                        // levels run no cinematics and draw the picture of sprite 49 instead
                        scrolling ? world(BACKDROP, 8, 0, 0, 0, 0) : world(NONE, 9, 150, floor, 6, 0));
                if (scrolling) {
                    // their game-over dialog draws sprite 101, which a record out of view loads
                    Bytes b = new Bytes();
                    b.put(script);
                    b.put(layout(world(GAME_OVER, 10, 0, 0, 0, 0)));
                    script = b.toByteArray();
                }
                pack(String.valueOf(9 + level), script, cinematics(), layer, new byte[0],
                        new byte[] {COLS, 0, ROWS, 0}, solid);
            }
        }

        /** A coin: a pickup whose value (the record's param) the player adds to the coin tally. */
        static short[] coin(int id, int x, int y) {
            short[] record = world(PICKUP, id, x, y, 2, 0);
            record[7] = COIN_VALUE;
            return record;
        }

        /**
         * The level's cinematics (format in loadCinematics): cinematic 0 has one track of one key
         * at time 0 with command 105, the dialogue of the level's text table, string 0, speaker 0.
         */
        static byte[] cinematics() {
            Bytes track = new Bytes();
            track.u8(0);
            track.u8(0);
            track.u16(1);
            track.u16(0);
            track.u8(1);
            track.u8(105);
            track.u16(0);
            track.u16(0);
            track.u16(0);
            Bytes b = new Bytes();
            b.u8(1);
            b.u16(0);
            b.u8(1);
            b.u16(0);
            b.put(track.toByteArray());
            return b.toByteArray();
        }

        /** A world actor: kind, id, x, y (feet), role, health. */
        static short[] world(int kind, int id, int x, int y, int role, int health) {
            return new short[] {(short) kind, (short) id, 0, 0, (short) x, 0, (short) y, 0, (short) role,
                (short) (kind == PLAYER ? 10 : 5), 0, 0, (short) health, 0, 0, -1};
        }
    }
}
