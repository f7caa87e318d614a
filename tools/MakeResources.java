// Writes the game's resources (/i /p /o /m1 /m3 /l.png /wd.png /s /m /t /l /lo) into the folder
// named by the first argument, in the layouts the game's readers read. The build runs it before
// compiling (java tools/MakeResources.java target/classes); it is not part of the MIDlet.
// Art is a blank placeholder: every sprite frame, tile and picture is a flat rectangle in one
// colour per kind, and the sound clips are silent.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class MakeResources {
    // The one level all ten stages use, in 2x2-tile blocks. '#' rock, '.' open, 'F' breakable
    // floor, 'W' breakable wall, '5' and '4' the up-right stairs (lower and upper block, named by
    // the stair tile type they carry), '3' and '2' the up-left stairs. The main floor is row 8.
    static final String[] MAP = {
        "######################################",
        "#####............................#####",
        "#####............................#####",
        "#####............................#####",
        "#####............................#####",
        "#####............................#####",
        "#....................................#",
        "#..WW....##.4##2.....................#",
        "############5##3##F#F#....############",
        "######################################",
        "######################################",
    };

    // Entities: kind, x, y in world pixels (a block column c starts at x = 16c - 8, a block row r
    // at y = 16r + 8), and for switches (9) and gates (10) the param that links them.
    static final int[][] ENTITIES = {
        {0, 144, 96},           // player, on the ledge
        {1, 544, 96},           // alarm, in the room behind the gate
        {2, 10, 124},           // symbol behind the breakable walls
        {2, 202, 108},          // symbol on the platform between the stairs
        {2, 538, 124},          // symbol behind the gate
        {6, 106, 124},          // wall tool, high power
        {5, 90, 124},           // wall tool, low power (two, for two hits)
        {5, 74, 124},
        {3, 234, 124},          // floor tool, low power (two)
        {3, 250, 124},
        {4, 298, 124},          // floor tool, high power
        {7, 330, 124},          // sword
        {13, 368, 136},         // creature, in the pit
        {8, 456, 112},          // pushable block
        {9, 472, 136, 5},       // switch, one push right of the block
        {10, 520, 96, 5},       // gate it opens
        {11, 208, 40},          // effects
        {12, 352, 40},
    };

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        write(dir, "i", concat(new byte[2],
                sprite(0xF444, 2, 64, 16),      // hudStrip: the HUD strip in two halves
                sprite(0xFFFF, 10, 5, 7),       // scoreDigits: digits 0..9
                sprite(0xFF80, 5, 16, 14),      // itemIcons: the five tools
                sprite(0xFF00, 1, 4, 4),        // cursorSprite
                sprite(0xF888, 1, 24, 14),      // hintText
                sprite(0xFFF0, 8, 8, 8)));      // bonusText: the eight symbol marks
        write(dir, "p", concat(new byte[2],
                sprite(0xF0F0, 19, 16, 24),     // player
                sprite(0xF8F8, 19, 16, 24),     // alternate player
                sprite(0xF0FF, 19, 16, 24),     // attack
                sprite(0xF00F, 19, 16, 24)));   // special
        write(dir, "o", concat(new byte[2],
                sprite(0xFFCC, 2, 5, 5),        // digitSprite
                sprite(0xFC0C, 1, 14, 26),      // timerSprite
                sprite(0xFF08, 1, 40, 40),      // 1 alarm
                sprite(0xFFF8, 1, 12, 12),      // 2 symbol
                sprite(0xF8C0, 1, 12, 12),      // 3..7 tool pickups, 7 also the thrown sword
                sprite(0xFC80, 1, 12, 12),
                sprite(0xF08C, 1, 12, 12),
                sprite(0xF0C8, 1, 12, 12),
                sprite(0xFCCC, 3, 12, 12),
                sprite(0xFA60, 1, 16, 24),      // 8 pushable block
                sprite(0xF6A0, 2, 16, 8),       // switch, alternate and default
                sprite(0xF0A6, 2, 16, 8),
                sprite(0xF888, 1, 8, 40),       // 10 gate
                sprite(0xF0AF, 1, 2, 34),       // drip
                sprite(0xFA0A, 4, 16, 16),      // 11 animation
                sprite(0xFF44, 8, 16, 16)));    // 13 creature: 0..3 walk, 4..7 die
        write(dir, "m1", concat(sprite(0xF123, 1, 16, 16), sprite(0xF456, 1, 32, 8)));
        image(dir, "m3", 0x404040);
        image(dir, "l.png", 0x3060a0);
        image(dir, "wd.png", 0xc0a030);
        write(dir, "s", new byte[60 + 34 + 40 + 34 + 19 + 28 + 19 + 88 + 31 + 50 + 36 + 49 + 229 + 56 + 34 + 77]);
        write(dir, "m", table(new byte[][] {
                text("0/6/0/Menu//////"),
                text("1/7/0/PAUSE///////"),
                text("1/5/0/Settings/////"),
                text("2/68/1/Help/" + "/".repeat(67)),
                text("2/7/1/About///////"),
        }));
        write(dir, "t", table(new byte[][] {
                tiles(new int[] {0x113}, new int[1], new int[][] {{0, 0, 0, 0}}),
                tiles(new int[] {0xF0F, 0xA86, 0xCA4, 0x753, 0xB75, 0x965}, foregroundPalettes(),
                        new int[][] {
                            {0, 0, 0, 0}, {101, 101, 101, 101}, {244, 245, 246, 247}, {248, 249, 250, 251},
                            {240, 101, 101, 101}, {0, 236, 9, 9}, {101, 232, 101, 101}, {228, 0, 9, 9},
                        }),
        }));
        byte[][] layers = {level(true), level(false)};
        byte[][] stages = new byte[20][];
        for (int i = 0; i < 20; i++) {
            stages[i] = layers[i & 1];
        }
        write(dir, "l", table(stages));
        byte[][] entityStages = new byte[10][];
        java.util.Arrays.fill(entityStages, entities());
        write(dir, "lo", table(entityStages));
    }

    // A SpriteFrames sheet in format 2 (one bit a pixel, unpacked on load) with a one-colour
    // palette: every frame is the same width x height rectangle and starts at pixel 0.
    static byte[] sprite(int argb4444, int frames, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(1);
        out.write(1);
        out.write(frames);
        le16(out, width);
        le16(out, height);
        for (int field = 0; field < 4; field++) {
            for (int f = 0; f < frames; f++) {
                out.write(field == 0 ? width : field == 1 ? height : 0);
            }
        }
        for (int f = 0; f < frames; f++) {
            le16(out, 0);
        }
        le16(out, argb4444);
        int bytes = (width * height + 7) / 8;
        le16(out, bytes);
        out.write(new byte[bytes], 0, bytes);
        return out.toByteArray();
    }

    // Foreground tile numbers to palette: 1..8 cracked pieces, stairs (9 and the typed stair
    // tiles), 101 rock, 244..247 breakable floor, 248..251 breakable wall; the rest show through.
    static int[] foregroundPalettes() {
        int[] palette = new int[252];
        for (int tile = 1; tile <= 8; tile++) {
            palette[tile] = 1;
        }
        palette[9] = palette[228] = palette[232] = palette[236] = palette[240] = 2;
        palette[101] = 3;
        for (int tile = 244; tile < 252; tile++) {
            palette[tile] = tile < 248 ? 4 : 5;
        }
        return palette;
    }

    // One /t layer: each palette is one colour (entry 0) and every tile is all pixel 0, so a tile's
    // colour is its palette's. Blocks are four cells: top-left, top-right, bottom-left, bottom-right.
    static byte[] tiles(int[] colours, int[] tilePalettes, int[][] blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        be16(out, 2);
        be16(out, blocks.length * 2);
        out.write(0);
        be16(out, colours.length);
        out.write(0);
        be16(out, tilePalettes.length);
        out.write(0);
        for (int colour : colours) {
            for (int entry = 0; entry < 16; entry++) {
                be16(out, colour);
            }
        }
        for (int palette : tilePalettes) {
            out.write(palette);
        }
        out.write(new byte[tilePalettes.length * 32], 0, tilePalettes.length * 32);
        for (int[] block : blocks) {
            for (int tile : block) {
                out.write(tile >> 8 & 1);
                out.write(tile & 255);
            }
        }
        return out.toByteArray();
    }

    // A /l record: width and height in blocks, then the block numbers row by row. The background
    // layer is block 0 throughout.
    static byte[] level(boolean background) {
        String blocks = ".#FW5432";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le16(out, MAP[0].length());
        le16(out, MAP.length);
        for (String row : MAP) {
            for (char c : row.toCharArray()) {
                out.write(background ? 0 : blocks.indexOf(c));
            }
        }
        return out.toByteArray();
    }

    // A /lo record: the entity count, then type, x, the param for switches and gates, and y.
    static byte[] entities() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le16(out, ENTITIES.length);
        for (int[] e : ENTITIES) {
            out.write(e[0]);
            le16(out, e[1]);
            if (e[0] == 9 || e[0] == 10) {
                le16(out, e[3]);
            }
            le16(out, e[2]);
        }
        return out.toByteArray();
    }

    // A table of little-endian 16-bit offsets, one per entry, each counted from just past itself,
    // followed by the records. Entries holding the same record share it.
    static byte[] table(byte[][] records) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        java.util.Map<byte[], Integer> placed = new java.util.IdentityHashMap<>();
        int[] at = new int[records.length];
        for (int i = 0; i < records.length; i++) {
            Integer known = placed.get(records[i]);
            if (known == null) {
                known = body.size();
                placed.put(records[i], known);
                body.write(records[i], 0, records[i].length);
            }
            at[i] = known;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < records.length; i++) {
            le16(out, records.length * 2 + at[i] - (i * 2 + 2));
        }
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static void le16(ByteArrayOutputStream out, int value) {
        out.write(value & 255);
        out.write(value >> 8 & 255);
    }

    static void be16(ByteArrayOutputStream out, int value) {
        out.write(value >> 8 & 255);
        out.write(value & 255);
    }

    static void image(File dir, String name, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", new File(dir, name));
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}
