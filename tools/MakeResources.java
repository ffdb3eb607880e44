import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files "w" (the pitch), "i" (the music) and "d" (the players) into the
 * directory given as the argument, in their plainest working form: every picture is made of plain
 * single-colour blocks. Run: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {
    /**
     * args[0] is the output directory; each file is written whole, replacing any old file.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        save(new File(dir, "w"), makePitch());
        save(new File(dir, "i"), makeMusic());
        save(new File(dir, "d"), makePlayers());
    }

    static void save(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        System.out.println(file + ": " + data.length + " bytes");
    }

    // ---------------------------------------------------------------- "/w", read by TileMapRenderer

    /** The map pixel of the field centre, and the map rows where the floor band starts and ends. */
    static final int ORIGIN_X = 488;
    static final int ORIGIN_Y = 192;
    static final int BAND_TOP = 64;
    static final int BAND_BOTTOM = 384;
    static final int EMPTY = 255;
    /** Tiles 79 and 80 come from the mid sheet, patch tile 0 (81) from the high sheet. */
    static final int THRESHOLD = 80;

    static byte[] makePitch() {
        // Every piece is put at a fixed offset and sized to end exactly where the next begins: 0 +
        // 4607 = 4607, three 18-byte palettes to 4661, and so on to 23368 + 48 = 23416, the array
        // size. A piece that grows needs its size argument and every later offset changed with it.
        byte[] w = new byte[23416];
        // Low sheet: tiles 0..3 in palette entries 113..116 (far stand, ad board, end stand, spare).
        int[] low = new int[119];
        for (int i = 0; i < 119; ++i) {
            // This is a grey ramp: entry i is i × 0x020202, so the tiles' entries 113 to 116 are
            // 0xe2e2e2 to 0xe8e8e8.
            low[i] = i * 0x020202;
        }
        put(w, 0, png(16, 64, low, stack(new int[]{113, 114, 115, 116}), 4607));
        // Three 6-colour palettes of 18 bytes each.
        put(w, 4607, rgb(new int[]{0x505868, 0xe8e8e8, 0x687078, 0x404040, 0x202020, 0x000000}));
        put(w, 4625, rgb(new int[]{0x303848, 0xb8b8b8, 0x484e58, 0x303030, 0x181818, 0x000000}));
        put(w, 4643, rgb(new int[]{0x705c48, 0xf0e0c0, 0x806c58, 0x504030, 0x282018, 0x000000}));
        // Mid sheets: tile 79 the sky above the far stand, tile 80 the near stand.
        put(w, 4661, png(16, 32, new int[]{0x88b8e8, 0x485060}, stack(new int[]{0, 1}), 1337));
        put(w, 5998, png(16, 32, new int[]{0x283058, 0x303848}, stack(new int[]{0, 1}), 1516));
        put(w, 7514, png(16, 32, new int[]{0xe8c890, 0x685848}, stack(new int[]{0, 1}), 1487));
        put(w, 9001, map());
        // High sheets: the goals, put on the pitch by the patch blocks.
        put(w, 12185, png(16, 16, new int[]{0xffffff}, stack(new int[]{0}), 1250));
        put(w, 13435, patch());
        put(w, 15633, png(16, 16, new int[]{0xfff8d0}, stack(new int[]{0}), 1482));
        put(w, 17115, patch());
        // Floor textures, 64x64 in two greens: stripes across, stripes along, squares.
        byte[] across = new byte[64 * 64];
        byte[] along = new byte[64 * 64];
        byte[] squares = new byte[64 * 64];
        for (int v = 0; v < 64; ++v) {
            for (int u = 0; u < 64; ++u) {
                across[v * 64 + u] = (byte) (u >> 5);
                along[v * 64 + u] = (byte) (v >> 5);
                // Each 32-pixel half takes palette index 0 or 1; squares flips on both axes.
                squares[v * 64 + u] = (byte) ((u >> 5) ^ (v >> 5));
            }
        }
        // The PNGs' own palette is 16 entries left 0; the three 16-colour grass sets follow at
        // 23272, 23320 and 23368.
        int[] greens = new int[16];
        put(w, 19313, png(64, 64, greens, across, 1643));
        put(w, 20956, png(64, 64, greens, along, 1095));
        put(w, 22051, png(64, 64, greens, squares, 1221));
        put(w, 23272, rgb(grass(0x3c8c3c, 0x348234)));
        put(w, 23320, rgb(grass(0x2f6f3a, 0x296634)));
        put(w, 23368, rgb(grass(0x5e8e40, 0x56843a)));
        return w;
    }

    static int[] grass(int a, int b) {
        int[] colours = new int[16];
        for (int i = 0; i < 16; ++i) {
            // Even entries take a, odd entries b.
            colours[i] = (i & 1) == 0 ? a : b;
        }
        return colours;
    }

    /** One 16x16 tile per palette index, stacked from the top. */
    static byte[] stack(int[] tiles) {
        // Tile i fills pixels 256·i to 256·i + 255, which are rows 16·i to 16·i + 15 of a 16-wide
        // image. The image height must therefore be 16 × tiles.length (64 for the four low tiles).
        byte[] pixels = new byte[16 * 16 * tiles.length];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = (byte) tiles[i / 256];
        }
        return pixels;
    }

    /**
     * The map: sky and far stand above the floor band, ad boards and the near stand below it, end
     * stands at its sides wherever TileMapRenderer.drawFloor leaves any pixel of a cell blank.
     */
    static byte[] map() {
        int width = 61;
        int height = 26;
        // The header is 11 bytes, followed by 61 × 26 = 1586 transforms, 1586 tiles and the
        // threshold byte: 11 + 1586 + 1586 + 1 = 3184.
        byte[] m = new byte[3184];
        int pos = 0;
        m[pos++] = (byte) width;
        m[pos++] = (byte) height;
        pos = put16(m, pos, ORIGIN_X);
        pos = put16(m, pos, ORIGIN_Y);
        pos = put16(m, pos, BAND_TOP);
        pos = put16(m, pos, BAND_BOTTOM);
        m[pos++] = (byte) EMPTY;
        pos += width * height; // transforms, all 0
        for (int row = 0; row < height; ++row) {
            for (int column = 0; column < width; ++column) {
                int tile;
                // Rows 0-1 are sky, 2-3 the far stand, 4-23 the floor band (BAND_TOP/16 up to
                // BAND_BOTTOM/16), 24 the ad boards and 25 the near stand.
                if (row < 2) {
                    tile = 79;
                } else if (row < BAND_TOP / 16) {
                    tile = 0;
                } else if (row < BAND_BOTTOM / 16) {
                    // Cells the floor covers fully are left EMPTY; the others get end-stand tile 2
                    // so no blank pixel shows.
                    tile = floorCovers(column, row) ? EMPTY : 2;
                } else if (row == BAND_BOTTOM / 16) {
                    tile = 1;
                } else {
                    tile = 80;
                }
                m[pos++] = (byte) tile;
            }
        }
        m[pos] = (byte) THRESHOLD;
        return m;
    }

    /** Whether drawFloor draws every 4x4 block of a cell, by its own integer formula. */
    static boolean floorCovers(int column, int row) {
        // Each 16-pixel cell is checked in 4×4 blocks: block y4 starts at pixel row 4·y4, measured
        // from ORIGIN_Y.
        for (int y4 = row * 4; y4 < row * 4 + 4; ++y4) {
            int worldY = (y4 << 2) - ORIGIN_Y;
            // This arithmetic must match drawFloor's step for step, integer division and shifts
            // included. Any drift marks floor cells as stands or leaves holes beside the floor.
            int depth = (worldY * -39673 << 6) / (153136 + worldY * 211);
            int step = ((depth * 211 << 8) + 650002432) / 272243;
            for (int x4 = column * 4; x4 < column * 4 + 4; ++x4) {
                int texU = ((x4 << 2) - ORIGIN_X) * step >> 2;
                // One block outside the texture range is enough for the cell to need a stand tile.
                if (texU < -235520 || texU >= 235520) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Rows 4..21: the goals, two cells behind each goal line (map columns 7 and 53, rows 11-12). */
    static byte[] patch() {
        int width = 61;
        // The header is 2 bytes (18 rows from row 4), followed by 18 × 61 = 1098 transform bytes
        // left 0 and then 1098 tile indices: 2198 in all.
        byte[] p = new byte[2198];
        p[0] = 18;
        p[1] = 4;
        int indices = 2 + 18 * width;
        for (int i = 0; i < 18 * width; ++i) {
            // Every cell starts EMPTY; only the four goal cells show tile 0 of the high sheet.
            p[indices + i] = (byte) EMPTY;
        }
        int[] goals = {7, 11, 7, 12, 53, 11, 53, 12};
        for (int i = 0; i < goals.length; i += 2) {
            // A goal must sit on a fully covered floor cell. If the map constants change so that
            // it does not, generation stops instead of writing the file.
            if (!floorCovers(goals[i], goals[i + 1])) {
                throw new IllegalStateException("goal off the floor");
            }
            // Rows are counted from the patch's first row, 4: (53, 12) lands at 53 + 8 × 61 = 541.
            p[indices + goals[i] + (goals[i + 1] - 4) * width] = 0;
        }
        return p;
    }

    // ---------------------------------------------------------------- "/i", read by MusicMidlet

    static final int[] TRACKS = {
            4902, 132, 5034, 96, 5130, 102, 5232, 6241, 11473, 830, 12303, 697, 13000, 3174,
            16174, 280, 16454, 175, 16629, 193, 16822, 416, 17238, 128, 17366, 102, 17468, 5173};

    /**
     * TRACKS holds an (offset, length) pair per track, back to back from 4902: 4902 + 132 = 5034,
     * and so on to 17468 + 5173 = 22641, the array size. Bytes before 4902 stay 0.
     */
    static byte[] makeMusic() {
        byte[] music = new byte[22641];
        // Track t is built on note 60 + t, and its file is one byte shorter than its record to
        // leave room for the format byte.
        for (int t = 0; t < 14; ++t) {
            // Format byte 0 (MIDI), then the file.
            put(music, TRACKS[2 * t] + 1, midi(60 + t, TRACKS[2 * t + 1] - 1));
        }
        return music;
    }

    /**
     * A Standard MIDI File of exactly size bytes: one track of four eighth notes (a major arpeggio
     * on note), padded with text events.
     */
    static byte[] midi(int note, int size) {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        // These are the semitone steps of a major arpeggio; the highest note written is 60 + 13 +
        // 12 = 85.
        int[] steps = {0, 4, 7, 12};
        for (int i = 0; i < steps.length; ++i) {
            // Each note takes 8 bytes: delta 0, note on at velocity 96, delta 48 (half of the 96
            // ticks per quarter, an eighth), then note off. Four notes make 32 bytes.
            events.write(0);
            events.write(0x90);
            events.write(note + steps[i]);
            events.write(96);
            events.write(48);
            events.write(0x80);
            events.write(note + steps[i]);
            events.write(0);
        }
        // This is what is left after the 22 header bytes, the notes and the 4-byte end-of-track
        // event: for a 95-byte file, 95 − 22 − 32 − 4 = 37.
        int pad = size - 22 - events.size() - 4;
        while (pad > 0) {
            int event = pad;
            // A text event is 4 bytes plus its text, and its length is written as one byte, so
            // text stays at most 127 and an event at most 131. If taking 131 would leave 1 to 3
            // bytes, too few for another event, 100 is taken instead: 133 becomes 100 + 33.
            if (event > 131) {
                event = pad - 131 >= 4 ? 131 : 100;
            }
            // delta 0, meta 0x01 (text), length, text
            events.write(0);
            events.write(0xff);
            events.write(1);
            events.write(event - 4);
            for (int i = 0; i < event - 4; ++i) {
                events.write(' ');
            }
            pad -= event;
        }
        events.write(0);
        events.write(0xff);
        events.write(0x2f);
        events.write(0);
        byte[] body = events.toByteArray();
        byte[] file = new byte[22 + body.length];
        // The header is MThd, length 6, format 0, one track and 96 ticks per quarter note; the
        // bytes left 0 are the high bytes.
        put(file, 0, "MThd".getBytes());
        file[7] = 6;
        file[11] = 1;
        file[13] = 96;
        put(file, 14, "MTrk".getBytes());
        // Only the low 16 bits of the track length are written, so a track body must stay under
        // 65536 bytes.
        file[20] = (byte) (body.length >> 8);
        file[21] = (byte) body.length;
        put(file, 22, body);
        // The file must fill its record exactly, or it would overlap the next track or leave a
        // gap.
        if (file.length != size) {
            throw new IllegalStateException("track size " + file.length + " for " + size);
        }
        return file;
    }

    // ---------------------------------------------------------------- "/d", read by League and Piece

    /**
     * Frames per animation id (0..45 players and keepers, 46..60 keepers only). Long enough for
     * the ticks Piece.updateAction waits for (at frame duration 1 an animation of n frames ends
     * on tick 2n-1); dives 57/58 have 10 frames and 56/59 8, as their hand records in the keeper
     * table.
     */
    static final int[] FRAMES = {
            2, 2, 4, 4, 4, 4, 4, 4, 4, 3, // 0-1 stand, 2-4 walk/jog/run, 5 sideways, 6/8 turn, 7 back, 9 touch
            3, 8, 5, 6, 6, 5, 5, 5, 5, 5, // 10 touch, 11 pass, 12 slide, 13 stumble, 14 fall, 15/16 side tackle, 17-19 kicks
            6, 6, 2, 4, 4, 4, 4, 4, 4, 4, // 20/21 kicks, 22 throw-in hold, 23 throw, 24-27 headers, 28/29 side turns
            2, 4, 4, 4, 4, 5, 6, 6, 4, 4, // 30 trap, 31 get up, 32 tackle, 33 action 21, 34 volley, 35 dash, 36/37 shoulder, 38/39 cheer
            4, 4, 4, 4, 4, 4, 2, 4, 4, 8, // 40-45 cheers, 46 keeper holds, 47/48 catch, 49 punt
            8, 4, 4, 4, 5, 4, 8, 10, 10, 8, // 50 throw, 51/52 walk with ball, 53/54 punch, 55 up, 56-59 dives
            6};                             // 60 smother
    /** The throw-in animations draw the ball over the head, where a ball at height 512 shows. */
    static final boolean[] OVERHEAD = new boolean[61];

    static {
        OVERHEAD[22] = true;
        OVERHEAD[23] = true;
    }

    static byte[] makePlayers() {
        // d is laid out as follows: the movement table at 0, the keeper table at 866, formations
        // at 1622 and parts at 2134. The 8-part animations start at 10965 with their index at
        // 47093 (46 × 4 bytes, to 47277). The 9-part animations start at 47277 with their index at
        // 67257 (61 × 4 bytes, to 67501).
        byte[] d = new byte[67501];
        put(d, 0, movementTable());
        put(d, 866, keeperTable());
        put(d, 1622, formations());
        put(d, 2134, parts());
        put(d, 10965, animations(8, 46, 47093, d, 36128));
        put(d, 47277, animations(9, 61, 67257, d, 19980));
        return d;
    }

    /**
     * Per action 0..13: frames of (forward, left) steps in the piece's heading frame. The action
     * ends on its last frame; kicks fall on ticks 3 (5), 4 (6, 7), 5 (8) and 1 (9), after the
     * run-up steps that startKick adds up, and the keeper's punt and throw on 14 (11) and 13 (12).
     */
    static byte[] movementTable() {
        int[][] actions = {
                {-48, 0, -44, 0, -40, 0, -36, 0, -32, 0, -28, 0, -24, 0, -20, 0}, // 0 turn back
                {-16, 0, -16, 0, -16, 0, -16, 0, -12, 0, -8, 0, -4, 0, 0, 0},    // 1 step back
                {0, 48, 0, 44, 0, 40, 0, 36, 0, 32, 0, 28, 0, 24, 0, 20},        // 2 turn left
                {0, -48, 0, -44, 0, -40, 0, -36, 0, -32, 0, -28, 0, -24, 0, -20}, // 3 turn right
                steps(14, new int[]{24, 16, 8}),                                // 4 pass
                steps(14, new int[]{24, 16, 8}),                                // 5 pass
                steps(10, new int[]{24, 20, 16, 8}),                            // 6 kick
                steps(10, new int[]{24, 20, 16, 8}),                            // 7 kick
                steps(11, new int[]{24, 20, 16, 12, 8}),                        // 8 kick
                steps(6, new int[]{32, 32, 24, 16, 8}),                         // 9 touch
                steps(16, new int[]{-8, -8, -8, -8}),                           // 10 stumble
                steps(18, new int[]{16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16}), // 11 punt
                steps(16, new int[]{8, 8, 8, 8, 8, 8, 8, 8}),                   // 12 throw
                steps(14, new int[]{48, 40, 32, 24, 16, 8})};                   // 13 smother
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The table holds the action count, then per action the frame count and the values per
        // frame (2), then every value as a 16-bit two's complement word: -48 is 0xFF 0xD0. It
        // comes to 702 bytes; the rest up to 866 stays 0.
        write16(out, actions.length);
        for (int a = 0; a < actions.length; ++a) {
            write16(out, actions[a].length / 2);
            write16(out, 2);
            for (int i = 0; i < actions[a].length; ++i) {
                write16(out, actions[a][i]);
            }
        }
        return out.toByteArray();
    }

    /** frames (x, 0) pairs: the forward steps, then standing still. */
    static int[] steps(int frames, int[] forward) {
        int[] points = new int[frames * 2];
        // Frames past the forward list stay (0, 0), so the piece stands still until the action
        // ends.
        for (int i = 0; i < forward.length; ++i) {
            points[2 * i] = forward[i];
        }
        return points;
    }

    /**
     * League.diveTable: 3 rows of 20 steps of the flying dive, 3 rows of 16 of the low dive
     * (field units per tick along the dive), then per dive animation 3 rows of per-frame hand
     * segments (base x, depth, height, then tip x, depth, height, in screen pixels from the feet;
     * x toward the keeper's front, positive depth toward -y).
     */
    static byte[] keeperTable() {
        // The fly rows sit at 0, 20 and 40 and the low rows at 60, 76 and 92. Hand rows of 10
        // frames × 6 bytes follow for 57 at 108 and 58 at 288, and rows of 8 × 6 bytes for 56 at
        // 468 and 59 at 612, ending at 756.
        byte[] k = new byte[756];
        // These are 13 and 9 steps; the rest of each 20- and 16-step row stays 0.
        int[] fly = {0, 0, 0, 0, 48, 64, 72, 72, 64, 48, 32, 16, 8};
        int[] low = {16, 32, 48, 56, 56, 48, 32, 16, 8};
        // Per frame: base depth and height, tip depth and height (x is 1 pixel in front).
        int[][] flyHands = {
                {0, 14, 1, 16}, {0, 14, 1, 17}, {1, 16, 3, 20}, {1, 18, 4, 22}, {2, 18, 6, 22},
                {2, 16, 7, 20}, {2, 12, 7, 16}, {2, 8, 7, 10}, {2, 4, 7, 5}, {2, 2, 7, 2}};
        int[][] lowHands = {
                {0, 12, 2, 10}, {1, 10, 4, 8}, {1, 7, 5, 5}, {2, 5, 6, 3}, {2, 3, 7, 2},
                {2, 2, 7, 1}, {2, 2, 7, 1}, {2, 2, 7, 1}};
        for (int row = 0; row < 3; ++row) {
            put(k, row * 20, fly);
            put(k, 60 + row * 16, low);
            hands(k, 108 + row * 60, flyHands, 1);   // 57, toward -y
            hands(k, 288 + row * 60, flyHands, -1);  // 58, toward +y
            hands(k, 468 + row * 48, lowHands, 1);   // 56, toward -y
            hands(k, 612 + row * 48, lowHands, -1);  // 59, toward +y
        }
        return k;
    }

    static void hands(byte[] k, int pos, int[][] frames, int direction) {
        for (int f = 0; f < frames.length; ++f) {
            int[] h = frames[f];
            // Only the depths take the direction; negative values are stored as two's complement
            // bytes.
            put(k, pos + f * 6, new int[]{1, h[0] * direction, h[1], 1, h[2] * direction, h[3]});
        }
    }

    /**
     * Four formations of ten members (x toward the opponent's goal, y across, role bit), in the
     * order of GameCanvas.formationIds, each with a list of links between neighbours.
     */
    static byte[] formations() {
        int[][] shapes = {
                { // 442
                        0, -96, 2, 0, -32, 1, 0, 32, 1, 0, 96, 2, 40, -96, 4,
                        40, -32, 3, 40, 32, 3, 40, 96, 4, 80, -32, 6, 80, 32, 6},
                { // 433
                        0, -96, 2, 0, -32, 1, 0, 32, 1, 0, 96, 2, 40, -64, 3,
                        32, 0, 5, 40, 64, 3, 72, -96, 7, 72, 96, 7, 80, 0, 6},
                { // 352
                        0, -64, 1, 0, 0, 1, 0, 64, 1, 40, -112, 4, 32, -40, 3,
                        28, 0, 5, 32, 40, 3, 40, 112, 4, 80, -32, 6, 80, 32, 6},
                { // 451
                        0, -96, 2, 0, -32, 1, 0, 32, 1, 0, 96, 2, 40, -96, 4,
                        36, -40, 3, 28, 0, 5, 36, 40, 3, 40, 96, 4, 80, 0, 6}};
        // Each byte packs two member numbers from 1 to 10, one per nibble: 0xa9 joins 10 and 9.
        int[][] links = {
                {0x21, 0x32, 0x43, 0x65, 0x76, 0x87, 0x51, 0x62, 0x73, 0x84, 0xa9, 0x96, 0xa7},
                {0x21, 0x32, 0x43, 0x65, 0x76, 0x52, 0x73, 0x85, 0x97, 0xa8, 0xa9, 0xa6, 0x51, 0x74},
                {0x21, 0x32, 0x54, 0x65, 0x76, 0x87, 0x41, 0x51, 0x62, 0x73, 0x83, 0xa9, 0x95, 0xa7},
                {0x21, 0x32, 0x43, 0x65, 0x76, 0x87, 0x98, 0x51, 0x62, 0x72, 0x73, 0x83, 0x94, 0xa6, 0xa7, 0xa8}};
        // Slot f is 32 bytes at f × 32: ten members of (x, y, role), then at byte 30 the 16-bit
        // offset of its link list. Link lists start at 128, each a count byte followed by its
        // links: at 128, 142, 157 and 172.
        byte[] block = new byte[512];
        int linkPos = 128;
        for (int f = 0; f < 4; ++f) {
            put(block, f * 32, shapes[f]);
            put16(block, f * 32 + 30, linkPos);
            block[linkPos++] = (byte) links[f].length;
            put(block, linkPos, links[f]);
            linkPos += links[f].length;
        }
        return block;
    }

    /**
     * The sprite parts: a directory of 22 (offset, length) pairs at 2134, then record tables of 4
     * bytes (x, y, width, height; record 0 is empty) and their one-colour PNGs.
     */
    static byte[] parts() {
        byte[][] blocks = {
                records(new int[]{0, 0, 10, 3}),                        // 0 shadowRecords
                image(10, 3, new int[]{0x1e4a1e}, 3),                   // 1 shadowImage
                records(new int[]{0, 0, 8, 5, 0, 5, 8, 3}),             // 2 shirt, shorts, side 0
                records(new int[]{0, 0, 8, 5, 0, 5, 8, 3}),             // 3 side 1
                records(new int[]{0, 0, 8, 5, 0, 5, 8, 3}),             // 4 keepers
                image(8, 8, new int[]{0xd02020, 0xf0f0f0}, 5),          // 5 red, white
                image(8, 8, new int[]{0x2040d0, 0x202020}, 5),          // 6 blue, black
                image(8, 8, new int[]{0xe0d020, 0x202020}, 5),          // 7 yellow, black
                records(new int[]{0, 0, 4, 4, 0, 0, 2, 3}),             // 8 skinRecords: head, leg
                image(4, 4, new int[]{0xf0c8a0}, 4),                    // 9-11 skin
                image(4, 4, new int[]{0xc89060}, 4),
                image(4, 4, new int[]{0x805030}, 4),
                records(new int[]{0, 0, 4, 2}),                         // 12 hairRecords
                image(4, 2, new int[]{0x101010}, 2),                    // 13-16 hair
                image(4, 2, new int[]{0x603010}, 2),
                image(4, 2, new int[]{0xe0c060}, 2),
                image(4, 2, new int[]{0xb04010}, 2),
                records(new int[]{0, 0, 10, 2}),                        // 17 gloveRecords
                image(10, 2, new int[]{0xff8000}, 2),                   // 18 gloveImage
                records(new int[]{0, 0, 4, 4}),                         // 19 ball
                image(4, 4, new int[]{0xffffff}, 4),                    // 20 ball image
                image(6, 12, new int[]{0xffff00, 0xffffff, 0x808080}, 4)}; // 21 markers
        byte[] out = new byte[10965 - 2134];
        // Blocks start after the 22 × 4 = 88-byte directory. Offsets are written as positions in d
        // (2134 + pos), so the first block reads as 2222.
        int pos = 88;
        for (int i = 0; i < blocks.length; ++i) {
            put16(out, i * 4, 2134 + pos);
            put16(out, i * 4 + 2, blocks[i].length);
            put(out, pos, blocks[i]);
            pos += blocks[i].length;
        }
        return out;
    }

    /** A record table: record 0 empty, then the given records. */
    static byte[] records(int[] values) {
        // The first 4 bytes stay 0 and form record 0.
        byte[] table = new byte[4 + values.length];
        put(table, 4, values);
        return table;
    }

    /** A PNG of horizontal bands, each colour band rows tall. */
    static byte[] image(int width, int height, int[] colours, int band) {
        byte[] pixels = new byte[width * height];
        for (int i = 0; i < pixels.length; ++i) {
            // The band index is row / band, clamped to the last colour, so rows past the last band
            // keep that colour. An 8×8 kit with band 5 has rows 0-4 in the shirt colour and rows
            // 5-7 in the second, matching the shirt and shorts records.
            pixels[i] = (byte) Math.min(i / width / band, colours.length - 1);
        }
        return png(width, height, colours, pixels, 0);
    }

    /**
     * An AnimatedSprite data block and its index (start, frames per animation id, written into d
     * at indexPos). Every frame of every row shows the same figure, so animations of the same
     * length share one block of 5 rows.
     */
    static byte[] animations(int parts, int count, int indexPos, byte[] d, int size) {
        byte[] data = new byte[size];
        // Slots are keyed by frame count (at most 10), plus 11 for overhead ids, so 22 are needed.
        // Starts are stored plus 1 so that 0 means not yet written, since the first block begins
        // at 0.
        int[] starts = new int[2 * 11];
        int pos = 0;
        for (int id = 0; id < count; ++id) {
            int frames = FRAMES[id];
            int key = frames + (OVERHEAD[id] ? 11 : 0);
            if (starts[key] == 0) {
                starts[key] = pos + 1;
                // A block has 5 rows × frames frames, each parts × 4 bytes.
                for (int f = 0; f < 5 * frames; ++f) {
                    put(data, pos, figure(parts, OVERHEAD[id]));
                    pos += parts * 4;
                }
            }
            // Each id gets an index entry of a 16-bit start and a frame count; ids with the same
            // key share one block.
            put16(d, indexPos + id * 4, starts[key] - 1);
            put16(d, indexPos + id * 4 + 2, frames);
        }
        return data;
    }

    /**
     * One frame, anchored at the feet, 8 pixels wide and 16 tall (under the marker Piece.draw
     * puts 20 pixels up): (record, dx, dy) for part 0 shadow, 1 shirt, 2 head, 3 shorts, 4 hair,
     * 5 and 7 legs, 6 the ball (centre 1 pixel above the feet, or over the head), 8 the keeper's
     * gloves.
     */
    static byte[] figure(int parts, boolean overhead) {
        // There are 27 values, three per part for 9 parts; an 8-part figure leaves out the gloves.
        // Byte 0 of each 4-byte part stays 0.
        int[] entries = {
                1, -5, -1, 1, -4, -11, 1, -2, -15, 2, -4, -6, 1, -2, -16,
                2, -3, -3, 1, -2, overhead ? -19 : -3, 2, 1, -3, 1, -5, -10};
        byte[] frame = new byte[parts * 4];
        for (int p = 0; p < parts; ++p) {
            frame[p * 4 + 1] = (byte) entries[p * 3];
            frame[p * 4 + 2] = (byte) entries[p * 3 + 1];
            frame[p * 4 + 3] = (byte) entries[p * 3 + 2];
        }
        return frame;
    }

    // ---------------------------------------------------------------- PNG and byte helpers

    /**
     * An 8-bit palette PNG with PLTE straight after IHDR. If size is not 0 it is padded to exactly
     * size bytes with a tEXt chunk before IEND.
     */
    static byte[] png(int width, int height, int[] palette, byte[] pixels, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x89);
        out.write('P');
        out.write('N');
        out.write('G');
        out.write('\r');
        out.write('\n');
        out.write(0x1a);
        out.write('\n');
        byte[] header = new byte[13];
        put32(header, 0, width);
        put32(header, 4, height);
        header[8] = 8;
        // Bit depth 8, colour type 3 (palette); the compression, filter and interlace bytes stay
        // 0.
        header[9] = 3;
        chunk(out, "IHDR", header);
        chunk(out, "PLTE", rgb(palette));
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; ++y) {
            // Each row is preceded by filter byte 0 (none), left from the zeroed array.
            System.arraycopy(pixels, y * width, raw, y * (width + 1) + 1, width);
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        // deflate is called once, so the whole stream must fit in raw.length + 64 bytes.
        byte[] packed = new byte[raw.length + 64];
        int packedLength = deflater.deflate(packed);
        byte[] idat = new byte[packedLength];
        System.arraycopy(packed, 0, idat, 0, packedLength);
        chunk(out, "IDAT", idat);
        if (size != 0) {
            // This is the room left for tEXt data after the chunk's own 12 bytes of length, type
            // and CRC and the 12-byte IEND. At least 8 bytes are needed: the 7-byte keyword
            // Comment and its 0 separator (text[7] stays 0).
            int pad = size - out.size() - 12 - 12;
            if (pad < 8) {
                throw new IllegalStateException("PNG too big for " + size);
            }
            byte[] text = new byte[pad];
            put(text, 0, "Comment".getBytes());
            for (int i = 8; i < pad; ++i) {
                text[i] = ' ';
            }
            chunk(out, "tEXt", text);
        }
        chunk(out, "IEND", new byte[0]);
        if (size != 0 && out.size() != size) {
            throw new IllegalStateException("PNG size " + out.size() + " for " + size);
        }
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] all = new byte[8 + data.length + 4];
        put32(all, 0, data.length);
        put(all, 4, type.getBytes());
        put(all, 8, data);
        CRC32 crc = new CRC32();
        // The CRC covers the type and data, not the length.
        crc.update(all, 4, 4 + data.length);
        put32(all, 8 + data.length, (int) crc.getValue());
        out.write(all, 0, all.length);
    }

    static byte[] rgb(int[] colours) {
        byte[] bytes = new byte[colours.length * 3];
        for (int i = 0; i < colours.length; ++i) {
            // The top byte of each colour is dropped, giving 3 bytes per entry.
            bytes[i * 3] = (byte) (colours[i] >> 16);
            bytes[i * 3 + 1] = (byte) (colours[i] >> 8);
            bytes[i * 3 + 2] = (byte) colours[i];
        }
        return bytes;
    }

    static void put(byte[] to, int pos, byte[] from) {
        System.arraycopy(from, 0, to, pos, from.length);
    }

    static void put(byte[] to, int pos, int[] from) {
        for (int i = 0; i < from.length; ++i) {
            // Only the low 8 bits are kept: -96 becomes 0xA0.
            to[pos + i] = (byte) from[i];
        }
    }

    static int put16(byte[] to, int pos, int value) {
        // Written big-endian, low 16 bits only.
        to[pos] = (byte) (value >> 8);
        to[pos + 1] = (byte) value;
        return pos + 2;
    }

    static void put32(byte[] to, int pos, int value) {
        put16(to, pos, value >>> 16);
        put16(to, pos + 2, value);
    }

    static void write16(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }
}
