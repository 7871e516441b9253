/*
 * Builds every resource file the game loads and writes it under OUT: main makes the folder, then
 * draws flat-coloured PNG images and writes the tile animation, palette and tile sprite files, the
 * sprite sheet table, one level file per entry of LEVELS and four sound files. Each binary file is
 * built in memory with a DataOutputStream over a ByteArrayOutputStream, so every number is
 * big-endian, and is handed to write in one piece. SHEETS drives both the sheet images and the
 * animations file, and level records refer to sheets by its ids. Each level map is a character
 * grid whose characters become layout codes, item-layer codes and object records.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into src/main/resources in the formats its readers expect (Sprite,
 * SpriteSheet, TileMap, Level and the object classes' load). Art and sounds are plain
 * placeholders. Run from the project folder: java src/main/data/MakeData.java
 */
public class MakeData {

    /**
     * Every file goes under this folder, relative to the working directory. Names are appended
     * with no separator, so the trailing slash must stay.
     */
    static final String OUT = "src/main/resources/";
    /**
     * Serves as the cell size in pixels of every level, the size of each tile sprite and the unit
     * of every object position computed below.
     */
    static final int TILE = 8;

    // sprite sheets: id, image, frame width, height, colours (one per frame, or one for all),
    // sequences of frames, the point (anchor) and one hitbox {x, y, w, h} used for every sequence
    static final Object[][] SHEETS = {
        {1, "hero.png", 6, 8, new int[] {0xffffff}, new int[][] {{0, 1}, {2, 3}, {4, 5}}, new int[] {3, 7}, new int[] {1, 1, 4, 7}},
        {2, "walker.png", 6, 8, new int[] {0xff8000}, new int[][] {{0, 1}, {2, 3}, {4, 5}}, new int[] {3, 7}, new int[] {1, 1, 4, 7}},
        {3, "custard.png", 8, 5, new int[] {0xffe040}, new int[][] {{0, 1}}, new int[] {4, 4}, new int[] {1, 1, 6, 4}},
        {4, "slime.png", 8, 4, new int[] {0x40ff40}, new int[][] {{0, 1}}, new int[] {4, 3}, new int[] {1, 1, 6, 3}},
        {5, "fuel.png", 4, 6, new int[] {0x00ffff}, new int[][] {{0, 1}}, new int[] {2, 5}, new int[] {0, 0, 4, 6}},
        {6, "zombie.png", 6, 8, new int[] {0x80a080}, new int[][] {{0, 1}}, new int[] {3, 7}, new int[] {1, 1, 4, 7}},
        {7, "exit.png", 8, 8, new int[] {0xc00000, 0x00c000}, new int[][] {{0}, {1}}, new int[] {4, 7}, new int[] {0, 0, 8, 8}},
        {8, "potion.png", 8, 8, new int[] {0x800080, 0xff80ff}, new int[][] {{0}, {1}}, new int[] {4, 7}, new int[] {0, 0, 8, 8}},
        {9, "cable.png", 4, 3, new int[] {0x606060}, new int[][] {{0, 1}}, new int[] {2, 1}, new int[] {0, 0, 4, 3}},
    };

    // tile sprites of the item layer (4444 palette index each): 0 empty, 1 wall, 2 ladder,
    // 3 ladder top, 4 the animated light (tileanimations entry 0, 2 frames: sprites 5 and 6)
    static final int[] TILE_COLOURS = {0, 1, 2, 3, 4, 4, 5};
    /**
     * Sixteen 4444 colours, the count writeTiles writes as a byte. TILE_COLOURS reaches only
     * entries 0 to 5, so the ten zero entries after them are never indexed.
     */
    static final short[] PALETTE = {0x0000, (short) 0xf458, (short) 0xfa72, (short) 0xfc94, (short) 0xfff4, (short) 0xf640,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // '#' wall, 'H' ladder, 'T' ladder top, '*' animated light; objects stand in their cell:
    // 'P' hero, 'F' fuel cell, 'Z' the level's type-3 actor, 'E' exit, 'C' custard, 'S' slime,
    // 'W' walker (patrols its floor), 'L' power cable (hangs from the ceiling to the floor)
    static final String[][] LEVELS = {
        {"########################",
         "#......................#",
         "#.E...............F....#",
         "##################T#####",
         "#.................H....#",
         "#.................H....#",
         "#..F.......Z......H....#",
         "#####T##################",
         "#....H..*..............#",
         "#....H.................#",
         "#P...H.............F...#",
         "########################"},
        {"############################",
         "#..........................#",
         "#.F......*.........Z.....E.#",
         "#####T##############T#######",
         "#....H..............H......#",
         "#....H..............H......#",
         "#....H.....W........H..F...#",
         "##########T#################",
         "#.........H................#",
         "#.........H................#",
         "#P........H........F.......#",
         "############################"},
        {"########################",
         "#......................#",
         "#..E........*.....F....#",
         "####T###################",
         "#...H..................#",
         "#...H..................#",
         "#...H.......Z..........#",
         "################T#######",
         "#...............H......#",
         "#...............H......#",
         "#....F....W.....H......#",
         "###T####################",
         "#..H...................#",
         "#..H...................#",
         "#P.H..........F........#",
         "########################"},
        {"################################",
         "#..............................#",
         "#.F.....C......*......Z.......E#",
         "###########################T####",
         "#..........................H...#",
         "#..........................H...#",
         "#...F.........C............H...#",
         "####T###########################",
         "#...H..........................#",
         "#...H..........................#",
         "#P..H.......C.........F........#",
         "################################"},
        {"############################",
         "#..........................#",
         "#..E.....Z.....*.......F...#",
         "######################T#####",
         "#.....................H....#",
         "#.....................H....#",
         "#.F......C............H....#",
         "#######T####################",
         "#......H...................#",
         "#......H...................#",
         "#......H.....W.........F...#",
         "################T###########",
         "#...............H..........#",
         "#...............H..........#",
         "#P.....C........H..........#",
         "############################"},
        {"################################",
         "#..............................#",
         "#.E.....Z........*.....C...F...#",
         "#############################T##",
         "#............................H.#",
         "#............................H.#",
         "#...F.......C................H.#",
         "###T############################",
         "#..H...........................#",
         "#..H...........................#",
         "#..H.........C.......F.........#",
         "######################T#########",
         "#.....................H........#",
         "#.....................H........#",
         "#P.........C..........H........#",
         "################################"},
        {"##############################",
         "#............................#",
         "#.F.......S...*.....Z......E.#",
         "#########T####################",
         "#........H...................#",
         "#........H...................#",
         "#........H.....W.........F...#",
         "########################T#####",
         "#.......................H....#",
         "#.......................H....#",
         "#P.....S.........F......H..S.#",
         "##############################"},
        {"################################",
         "#........L.............L.......#",
         "#.E..........Z.....*.........F.#",
         "##########################T#####",
         "#...............L.........H....#",
         "#.........................H....#",
         "#....F......W.............H....#",
         "####T###########################",
         "#...H..........L...............#",
         "#...H..........................#",
         "#...H..........................#",
         "#...H..........................#",
         "#...H..........................#",
         "#P..H......................F...#",
         "################################",
         "################################"},
    };

    public static void main(String[] args) throws IOException {
        // Must run before anything is written, because FileOutputStream and ImageIO cannot create
        // a missing folder.
        new File(OUT).mkdirs();
        writeImages();
        writeTiles();
        writeSheets();
        // Levels are numbered from 1, so the files are l1 to l8, and writeLevel compares n with
        // LEVELS.length to spot the last one.
        for (int i = 0; i < LEVELS.length; i++) {
            writeLevel(i + 1, LEVELS[i]);
        }
        // placeholder sounds: the stand-in Sound plays nothing
        String[] sounds = {"dm.ott", "gg.ott", "aha.ott", "sl.ott"};
        for (int i = 0; i < sounds.length; i++) {
            // Each sound file is four bytes, the last holding its index in sounds, 0 to 3.
            write(sounds[i], new byte[] {0, 0, 0, (byte) i});
        }
    }

    static void writeImages() throws IOException {
        png("splash.png", 96, 65, new int[] {0x202060});
        png("ck.png", 24, 22, new int[] {0x808080});
        png("static.png", 24, 22, new int[] {0xc0c0c0});
        png("menu.png", 6 * 24, 22, new int[] {0xe0a000});
        png("fnt.png", 302, 7, new int[] {0xffffff});
        // One 4-pixel cell per character from space (32) to '_' (95) gives 64 cells, so the image
        // is 256 pixels wide.
        png("sfnt.png", ('_' - 32 + 1) * 4, 5, new int[] {0xffff00});
        png("decos.png", 18, 11, new int[] {0xff4040});
        png("dmicon.png", 16, 16, new int[] {0xff0000});
        png("bgr.png", 64, 20, new int[] {0x404040});
        png("bg.png", 96, 65, new int[] {0x000020});
        for (int i = 0; i < SHEETS.length; i++) {
            Object[] s = SHEETS[i];
            // A sheet image holds all its frames in one row. Hero has 2+2+2 = 6 frames of 6
            // pixels, so hero.png is 36 by 8.
            png((String) s[1], frames((int[][]) s[5]) * (Integer) s[2], (Integer) s[3], (int[]) s[4], (Integer) s[2]);
        }
    }

    static void png(String name, int w, int h, int[] colours) throws IOException {
        // With the frame width equal to the whole width there is a single frame, so the image
        // takes colours[0] throughout.
        png(name, w, h, colours, w);
    }

    // frames of frameWidth side by side, each in its colour (the last colour repeats)
    static void png(String name, int w, int h, int[] colours, int frameWidth) throws IOException {
        // TYPE_INT_RGB has no alpha, which is why the colours are given as plain 0xRRGGBB values.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int x = 0; x < w; x += frameWidth) {
            // Frame k takes colours[k] until the array runs out. exit.png, 16 wide with 8-pixel
            // frames, gets 0xc00000 for x 0 to 7 and 0x00c000 for 8 to 15, while all six hero
            // frames share its one colour.
            g.setColor(new Color(colours[Math.min(x / frameWidth, colours.length - 1)]));
            g.fillRect(x, 0, frameWidth, h);
        }
        g.dispose();
        ImageIO.write(img, "png", new File(OUT + name));
    }

    /**
     * Writes four files that must agree with each other: the animation table, the palette, the
     * tile sprite headers and their pixels. The sprite count and the animation index are shared
     * between them.
     */
    static void writeTiles() throws IOException {
        // tileanimations: count, then per entry two unused fields, a length and the frames
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // One entry: after the two unused fields come length 2 and sprite indices 5 and 6, the two
        // light frames of TILE_COLOURS.
        d.writeByte(1);
        d.writeByte(0);
        d.writeBoolean(false);
        d.writeByte(2);
        d.writeByte(5);
        d.writeByte(6);
        write("tileanimations", b.toByteArray());

        // the palette set: one table of 16 4444 colours
        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        // One palette table, then a short written as 0 and the entry count as a single byte (16),
        // before the colours.
        d.writeInt(1);
        d.writeShort(0);
        d.writeByte(PALETTE.length);
        for (int i = 0; i < PALETTE.length; i++) {
            d.writeShort(PALETTE[i]);
        }
        write("palette", b.toByteArray());

        // sprite headers: width, height (the frame count for an animated one), palette,
        // manipulation, animation type (-1 static, else the tileanimations index)
        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        // This header count must equal the number of pixel records written below, which is seven,
        // because both loops run over TILE_COLOURS.
        d.writeInt(TILE_COLOURS.length);
        for (int i = 0; i < TILE_COLOURS.length; i++) {
            d.writeByte(TILE);
            // Sprite 4 is the animated light. Its height byte holds its frame count 2, and its
            // animation type 0 points at the only tileanimations entry. Every other sprite is 8 by
            // 8 with type -1.
            d.writeByte(i == 4 ? 2 : TILE);
            d.writeByte(0);
            d.writeInt(0);
            d.writeByte(i == 4 ? 0 : -1);
        }
        write("hq_Graphics", b.toByteArray());

        // pixels: two 4-bit palette indices a byte
        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        // The pixel size shared by the whole set, followed by 32 bytes per sprite: 8*8 pixels at
        // two per byte.
        d.writeShort(TILE);
        d.writeShort(TILE);
        for (int i = 0; i < TILE_COLOURS.length; i++) {
            for (int j = 0; j < TILE * TILE / 2; j++) {
                // Both nibbles get the same index, so each sprite is one flat colour; index 3
                // gives 0x33. Sprite 4 still gets its own 32 bytes even though its header marks it
                // animated.
                d.writeByte(TILE_COLOURS[i] << 4 | TILE_COLOURS[i]);
            }
        }
        write("hq_Graphics.set", b.toByteArray());
    }

    // the frames of all a sheet's sequences
    static int frames(int[][] seqs) {
        // The count equals the image's frames only because each frame index in SHEETS appears in
        // exactly one sequence. Hero gives 2+2+2 = 6.
        int n = 0;
        for (int j = 0; j < seqs.length; j++) {
            n += seqs[j].length;
        }
        return n;
    }

    /**
     * Writes a count, then one record per SHEETS row in array order. The id byte of each record is
     * what Sprite2.load and Pickup.load pass to Sprite.findAnimation.
     */
    static void writeSheets() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(SHEETS.length);
        for (int i = 0; i < SHEETS.length; i++) {
            Object[] s = SHEETS[i];
            int[][] seqs = (int[][]) s[5];
            int[] point = (int[]) s[6];
            int[] box = (int[]) s[7];
            d.writeByte((Integer) s[0]);
            d.writeUTF((String) s[1]);
            d.writeInt(2);  // frame delay
            int frames = frames(seqs);
            // Every frame gets the same width byte, the sheet's frame width, so hero writes 6 six
            // times.
            d.writeByte(frames);
            for (int j = 0; j < frames; j++) {
                d.writeByte((Integer) s[2]);
            }
            // Each sequence repeats the sheet's one anchor point and one hitbox, so
            // Sprite2.setAnim and hitboxes find the same values whatever animState is.
            d.writeByte(seqs.length);
            for (int j = 0; j < seqs.length; j++) {
                d.writeInt(point[0]);
                d.writeInt(point[1]);
                // Hitbox count for this sequence, always 1 here. Sprite2.touches loops over
                // however many boxes a sequence has.
                d.writeByte(1);
                for (int k = 0; k < 4; k++) {
                    d.writeInt(box[k]);
                }
                d.writeByte(seqs[j].length);
                for (int k = 0; k < seqs[j].length; k++) {
                    // Frame indices into the image row; hero's third sequence writes length 2,
                    // then 4 and 5.
                    d.writeByte(seqs[j][k]);
                }
            }
        }
        write("animations", b.toByteArray());
    }

    static void writeLevel(int n, String[] map) throws IOException {
        // The width comes from the first row, so every row of a map must be that long.
        int w = map[0].length();
        int h = map.length;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Resource names: hq, the prefix of the hq_Graphics files, and palette, both written by
        // writeTiles.
        d.writeUTF("hq");
        d.writeUTF("palette");
        // Map size in cells, then cell size in pixels; Game.tileAt divides pixel positions by the
        // cell size.
        d.writeInt(w);
        d.writeInt(h);
        d.writeInt(TILE);
        d.writeInt(TILE);
        // Column-major order, matching the column * mapRows + row indexing in Game.tileAt.
        for (int col = 0; col < w; col++) {
            for (int row = 0; row < h; row++) {
                // indexOf returns -1 for any character other than '#', 'H' and 'T', and the +1
                // shifts that to slot 0. So '#' becomes 1 (solid), 'H' 4 (ladder), 'T' 5 (ladder
                // top) and everything else 0 (air), the codes Game tests.
                d.writeByte(new int[] {0, 1, 4, 5}["#HT".indexOf(map[row].charAt(col)) + 1]);
            }
        }
        // 14 tile types, each after a skipped byte
        for (int i = 0; i < 14; i++) {
            // Record i is the skipped byte, then i as a short, then an int left at 0.
            d.writeByte(0);
            d.writeShort(i);
            d.writeInt(0);
        }
        // the item layer: a map column per run of h bytes
        d.writeInt(w);
        d.writeInt(h);
        d.writeInt(0);
        d.writeInt(0);
        for (int col = 0; col < w; col++) {
            for (int row = 0; row < h; row++) {
                // Item codes are positions in ".#HT*": '.' 0, '#' 1, 'H' 2, 'T' 3, '*' 4, which
                // index the hq_Graphics sprites. Object letters give -1, which is clamped to 0 and
                // leaves their cells empty.
                d.writeByte(Math.max(0, ".#HT*".indexOf(map[row].charAt(col))));
            }
        }
        // the first list: hero, enemies, the type-3 actor, walkers, cables and the exit; the
        // second: the fuel cells
        List<byte[]> first = new ArrayList<byte[]>();
        List<byte[]> second = new ArrayList<byte[]>();
        // Scanning row by row keeps each list in reading order, top row first and left to right.
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                char c = map[row].charAt(col);
                switch (c) {
                    // Type 0 with hero sheet 1. Game.load takes his start point from this record's
                    // x and y.
                    case 'P': first.add(sprite(0, 1, col, row)); break;
                    // The last argument is the Actor.type byte: custard 1, slime 2, zombie 3, fuel
                    // cell 4.
                    case 'C': first.add(actor(3, col, row, 1)); break;
                    case 'S': first.add(actor(4, col, row, 2)); break;
                    case 'Z': first.add(actor(6, col, row, 3)); break;
                    // Fuel cells are the only objects that go in the second list.
                    case 'F': second.add(actor(5, col, row, 4)); break;
                    case 'W': first.add(walker(map, col, row)); break;
                    case 'L': first.add(cable(map, col, row)); break;
                    // The last level (n 8) gets the potion sheet 8 instead of the exit sheet 7.
                    case 'E': first.add(exit(n == LEVELS.length ? 8 : 7, col, row)); break;
                }
            }
        }
        list(d, first);
        list(d, second);
        write("l" + n, b.toByteArray());
    }

    static void list(DataOutputStream d, List<byte[]> records) throws IOException {
        // The count is of records, not bytes; walker and cable records are longer than actor
        // records.
        d.writeInt(records.size());
        for (byte[] r : records) {
            d.write(r);
        }
    }

    static Object[] sheet(int id) {
        // Works only while SHEETS row i has id i + 1; reordering the table would change every
        // lookup.
        return SHEETS[id - 1];
    }

    // Sprite2's level-file record after the list's type byte: sheet id, x, y, repeats, animState;
    // standing on the bottom of its cell, centred in it
    static DataOutputStream record(ByteArrayOutputStream b, int type, int id, int col, int row) throws IOException {
        // Writes into the caller's buffer and returns the stream so walker and actor can append
        // fields. DataOutputStream keeps no buffer of its own, so b already holds every byte.
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(type);
        d.writeByte(id);
        // Centred in the cell: hero, 6 pixels wide, in column 1 gets x = 8 + (8 - 6) / 2 = 9.
        d.writeShort(col * TILE + (TILE - (Integer) sheet(id)[2]) / 2);
        // Bottom-aligned: an 8-high sprite in row 10 gets y = 88 - 8 = 80, and the 5-high custard
        // in the same row gets 83.
        d.writeShort((row + 1) * TILE - (Integer) sheet(id)[3]);
        // One copy, animState 0.
        d.writeByte(1);
        d.writeByte(0);
        return d;
    }

    static byte[] sprite(int type, int id, int col, int row) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A bare record with nothing after it, used only for the hero.
        record(b, type, id, col, row);
        return b.toByteArray();
    }

    static byte[] actor(int id, int col, int row, int actorType) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A type 2 record followed by the type byte that Actor.load reads after Sprite2's fields.
        record(b, 2, id, col, row).writeByte(actorType);
        return b.toByteArray();
    }

    // a MovingPlatform: type, speed, step, then start and end points on one row (horizontal)
    static byte[] walker(String[] map, int col, int row) throws IOException {
        int left = col, right = col;
        // Extends while the next cell is not '#' and the cell below it is not '.', so the walker
        // keeps something to stand on. The '#' frame of each map is what stops the scan inside the
        // string. In level 2, the walker at column 11 of row 6 spans columns 1 to 26.
        while (map[row].charAt(left - 1) != '#' && map[row + 1].charAt(left - 1) != '.') {
            left--;
        }
        while (map[row].charAt(right + 1) != '#' && map[row + 1].charAt(right + 1) != '.') {
            right++;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Type 1 with walker sheet 2, carrying the record's own x and y before the three bytes and
        // two points.
        DataOutputStream d = record(b, 1, 2, col, row);
        // Equals row * 8, the top of the cell for the 8-high walker; row 6 gives 48.
        int y = (row + 1) * TILE - 8;
        d.writeByte(0);
        d.writeByte(1);
        d.writeByte(1);
        // Path ends one pixel into columns left and right: 1*8+1 = 9 and 26*8+1 = 209 for the
        // walker above.
        d.writeInt(left * TILE + 1);
        d.writeInt(y);
        d.writeInt(right * TILE + 1);
        d.writeInt(y);
        return b.toByteArray();
    }

    // an ElectricHazard under the ceiling: its length in tiles reaches the floor
    static byte[] cable(String[] map, int col, int row) throws IOException {
        int floor = row;
        // Counts the '.' cells straight below. In level 8, the cable at row 4, column 16 has '.'
        // in rows 5 and 6, so floor is 6 and its length is 6 - 4 + 1 = 3.
        while (map[floor + 1].charAt(col) == '.') {
            floor++;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Built by hand rather than through record: x is col * 8 + 2, centring the 4-pixel frame,
        // and y is the top of the cell, not its bottom.
        d.writeByte(3);
        d.writeByte(9);
        d.writeShort(col * TILE + 2);
        d.writeShort(row * TILE);
        // One copy, animState 0, then the length in cells.
        d.writeByte(1);
        d.writeByte(0);
        d.writeByte(floor - row + 1);
        return b.toByteArray();
    }

    // a Pickup: sheet id, x, y
    static byte[] exit(int id, int col, int row) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Type -1, then only id, x and y. The position is the cell's top-left corner, which the 8
        // by 8 exit and potion frames fill exactly.
        d.writeByte(-1);
        d.writeByte(id);
        d.writeShort(col * TILE);
        d.writeShort(row * TILE);
        return b.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // Replaces any earlier file of that name and writes the whole array in one call.
        FileOutputStream out = new FileOutputStream(OUT + name);
        out.write(data);
        out.close();
    }
}
