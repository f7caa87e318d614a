/*
 * Keeps a two-layer tile map and a 152x136-pixel ring buffer of composited tiles, and scrolls a
 * view over that map one pixel at a time. loadTileSet reads the tile graphics from "/t" and the
 * current stage's layout from "/l" into mapData. setViewPosition then fills 18x16 tiles of the
 * ring and leaves one spare ring column and one spare ring row. Each scroll method draws a share
 * of the incoming column or row into that spare slot on every pixel step, so the column or row is
 * complete after eight steps, and then rotates the ring indices. drawScrolledView copies the ring
 * to the screen in up to four rectangles split where the ring wraps, while paintBlock and the
 * tile-flag methods edit foreground tiles in place.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ScrollingMap {

    /**
     * Both sprite objects are read one after the other from the same "/m1" stream, so their order
     * in loadResources must match the resource layout.
     */
    SpriteFrames backgroundSprite;
    SpriteFrames stripeSprite;
    /**
     * Loaded from "/m3" on every loadResources call and dropped again by releaseLayers.
     */
    public Image mapImage;
    /**
     * When true, loadResources loads only mapImage and leaves pixelBuffer untouched.
     */
    boolean preloaded = false;
    /**
     * Map size in pixels. loadTileSet replaces these defaults with tilesAcross * 8 and tilesDown *
     * 8 for the loaded stage, and scrollRight and scrollDown take their stop positions from them.
     */
    static int mapWidth = 512;
    static int mapHeight = 304;
    /**
     * Map size in 8-pixel tiles. tilesAcross is also the row stride of mapData, so every entry
     * index in this class is (row * tilesAcross + column) << 1.
     */
    static int tilesAcross = mapWidth / 8;
    static int tilesDown = mapHeight / 8;
    /**
     * Per-layer 8x8 scratch grids of 4-bit palette indices. Because they are static, every
     * instance shares them, and each blitTile or setBlockTile call overwrites them before writing
     * its result to pixelBuffer.
     */
    private static int[][][] tilePixels = new int[2][8][8];
    /**
     * Receives the flipped or rotated copy of tilePixels when a map entry carries a non-zero
     * transform.
     */
    private static int[][][] transformedPixels = new int[2][8][8];
    /**
     * Map row one above the tile being drawn in scrollLeft and scrollRight; it is used only to
     * stop the column fill at tilesDown.
     */
    private int sourceRow;
    /**
     * Scratch ring slot. It holds a ring row (0..16) during column fills, a ring column (0..18)
     * during row fills, and serves as a loop value in the constructor.
     */
    private int ringIndex;
    /**
     * Scroll position in pixels. setViewPosition sets it to tileX * 8 + 1 and tileY * 8 + 1, and
     * each scroll call moves it by one.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Map tile held in ring slot firstColumn / firstRow; blitTile adds relativeColumn and
     * relativeRow to these.
     */
    public int tileX;
    public int tileY;
    /**
     * Number of tiles of the incoming top, bottom, left or right edge already drawn into the spare
     * ring row or column during the current 8-pixel step.
     */
    private int topRowCount;
    private int bottomRowCount;
    /**
     * Pixels scrolled within the current tile step, from -7 to 7. Its sign tells which edge is
     * being built, and moving past 7 in either direction completes the step.
     */
    private int offsetY;
    private int leftColumnCount;
    private int rightColumnCount;
    private int offsetX;
    /**
     * Screen positions of the four parts drawn by drawScrolledView; a part at -8 starts one tile
     * left of or above the screen.
     */
    private int topDestY;
    private int bottomDestY;
    private int leftDestX;
    private int rightDestX;
    /**
     * Offsets that map a map pixel to its ring-buffer pixel in setBlockTile. They are set once by
     * setViewPosition and stay consistent with the ring slots chosen by the scroll methods,
     * because both advance modulo 152 and 136 pixels.
     */
    private int bufferOriginX;
    private int bufferOriginY;
    /**
     * Buffer index of the ring row at which the lower-copied part starts, always a multiple of
     * 152.
     */
    private int splitRowOffset;
    /**
     * Heights of the two horizontal bands. The scroll methods keep their sum at 136 and keep
     * topHeight * 152 equal to splitRowOffset.
     */
    private int topHeight;
    private int bottomHeight;
    /**
     * Ring pixel column drawn at screen x = -8. leftWidth stays equal to it, and rightWidth stays
     * equal to 152 minus it.
     */
    private int splitColumn;
    private int leftWidth;
    private int rightWidth;
    /**
     * Index in pixelBuffer of the top-left pixel that the next blitTile call writes.
     */
    private int bufferOffset;
    /**
     * Spare ring row (0..16) and spare ring column (0..18), the one slot of each that lies outside
     * the shown 16 rows and 18 columns. Each sits just before firstRow / firstColumn and just
     * after the last shown slot, so it serves scrolling in either direction.
     */
    private int edgeRow;
    private int edgeColumn;
    /**
     * Ring column (0..18) and ring row (0..16) that hold tile tileX and tile tileY.
     */
    private int firstColumn;
    private int firstRow;
    /**
     * Tile offsets from tileX and tileY that blitTile draws. A column of -1 or 18 and a row of -1
     * or 16 address the tiles just outside the view.
     */
    public byte relativeColumn;
    public byte relativeRow;
    /**
     * Per layer, palettes of 16 colours, each a 16-bit value read big-endian from "/t".
     */
    private short palettes[][][] = new short[2][][];
    /**
     * Per layer, 32 bytes per tile: 8 rows of 4 bytes.
     */
    private byte tileData[][] = new byte[2][];
    /**
     * Per layer, the palette number of each tile.
     */
    private byte tilePaletteIndex[][] = new byte[2][];
    /**
     * Ring of composited pixels, 152 pixels wide. The scroll logic uses 136 rows of it (20672
     * entries), and loadResources copies sprite pixels into its top-left 128x128.
     */
    public static short[] pixelBuffer = null;
    /**
     * Per layer, two bytes per map tile. The second byte holds bits 0-7 of the 9-bit tile number.
     * In the first byte, bit 0 is tile bit 8, bits 5-7 hold a transform from 0 to 7, and on the
     * foreground layer the bits from 1 upward hold the type read by getTileType.
     */
    public static byte mapData[][] = new byte[2][];
    /**
     * Per layer, eight bytes per 2x2 block (four tile entries), read from "/t" and set back to
     * null once the level is expanded.
     */
    public static byte blockData[][] = new byte[2][];
    /**
     * Number of pixel steps taken in the current tile step; it indexes rowStepSizes /
     * columnStepSizes.
     */
    private byte rowStep;
    private byte columnStep;
    /**
     * Tiles to draw per pixel step. The constructor makes rowStepSizes {3,3,2,2,3,2,2,2} (19 in
     * all) and columnStepSizes {3,2,2,2,2,2,2,2} (17 in all), enough for a row capped at 18 or a
     * column capped at 17 within eight steps.
     */
    private byte rowStepSizes[] = new byte[8];
    private byte columnStepSizes[] = new byte[8];

    /**
     * Drops the ring buffer and each layer's tiles, tile-palette map, map and palettes so their
     * memory can be reclaimed. blitTile cannot run again until loadTileSet has reloaded them.
     */
    public final void clearTileData() {
        pixelBuffer = null;
        for (int layer = 0; layer < 2; layer++) {
            tileData[layer] = null;
            tilePaletteIndex[layer] = null;
            mapData[layer] = null;
            palettes[layer] = null;
        }
        System.gc();
    }

    /**
     * Loads mapImage and, unless preloaded is set, decodes two sprite sets from "/m1" and stamps
     * them into the top-left 128x128 of pixelBuffer with its 152-pixel stride, the area drawView
     * shows. Any exception ends loading silently.
     */
    public final void loadResources() {
        try {
            mapImage = Image.createImage("/m3");
            if (!preloaded) {
                System.gc();
                if (pixelBuffer == null) {
                    // Allocated only if absent, so an existing ring buffer is reused and only
                    // partly overwritten below.
                    pixelBuffer = new short[20772];
                }
                System.gc();
                InputStream stream = this.getClass().getResourceAsStream("/m1");
                backgroundSprite = new SpriteFrames(stream);
                stripeSprite = new SpriteFrames(stream);
                stream.close();
                System.gc();
                // Covers x and y from 0 to 112 in 16-pixel steps, an 8x8 grid that fills the
                // 128x128 area.
                for (int y = 0; y < 128; y += 16) {
                    for (int x = 0; x < 128; x += 16) {
                        backgroundSprite.copyPixels(pixelBuffer, 152, x, y);
                    }
                }
                // Four stamps 32 pixels apart on rows 24 and 104, drawn over the background grid.
                for (int x = 0; x < 128; x += 32) {
                    stripeSprite.copyPixels(pixelBuffer, 152, x, 24);
                    stripeSprite.copyPixels(pixelBuffer, 152, x, 104);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases the sprites and mapImage; loadResources builds them again.
     */
    public final void releaseLayers() {
        backgroundSprite = null;
        stripeSprite = null;
        mapImage = null;
        System.gc();
    }

    /**
     * Builds both layers for GameCanvas.stage; layer 1 is drawn over layer 0 by blitTile. For each
     * layer it reads tiles and palettes from "/t" and then expands the stage's block layout from
     * "/l" into mapData. Afterwards it allocates a new ring buffer, tags foreground tiles with a
     * type and resets the scroll position, so setViewPosition must be called before scrolling.
     */
    public final void loadTileSet() {
        try {
            this.clearTileData();
            for (int layer = 0; layer < 2; layer++) {
                // Each layer has a 2-byte slot at the start of "/t". The code skips layer * 2
                // bytes, reads that slot as a little-endian offset, and skips that many bytes from
                // just after the slot to reach the layer's section.
                InputStream tileStream = this.getClass().getResourceAsStream("/t");
                tileStream.skip(layer << 1);
                tileStream.skip(tileStream.read() + (tileStream.read() << 8));
                // Discarded byte. The sizes that follow are 16-bit big-endian, unlike the
                // little-endian offset above.
                tileStream.read();
                int blockColumns = (tileStream.read() << 8) + tileStream.read();
                int blockRows = (tileStream.read() << 8) + tileStream.read();
                // Two bytes per tile entry; the expansion below reads every 8 bytes as one 2x2
                // block.
                blockData[layer] = new byte[blockColumns * blockRows * 2];
                System.gc();
                tileStream.read();
                int paletteCount = (tileStream.read() << 8) + tileStream.read();
                tileStream.read();
                int tileCount = (tileStream.read() << 8) + tileStream.read();
                // 32 bytes per tile; for example, 300 tiles take 9600 bytes.
                tileData[layer] = new byte[tileCount << 5];
                tilePaletteIndex[layer] = new byte[tileCount];
                tileStream.read();
                palettes[layer] = new short[paletteCount][16];
                for (int palette = 0; palette < paletteCount; palette++) {
                    for (int color = 0; color < 16; color++) {
                        palettes[layer][palette][color] = (short) ((tileStream.read() << 8) + tileStream.read());
                    }
                }
                System.gc();
                // Tile palette numbers, packed tile pixels and the block table follow each other
                // in this order in the stream.
                tileStream.read(tilePaletteIndex[layer], 0, tileCount);
                tileStream.read(tileData[layer], 0, tileCount << 5);
                tileStream.read(blockData[layer]);
                tileStream.close();
                System.gc();
                InputStream levelStream = this.getClass().getResourceAsStream("/l");
                // The "/l" header holds one 2-byte offset per stage per layer. For example, stage
                // 2, layer 1 skips ((1 << 1) + 1) << 1 = 6 bytes; the offset read there is then
                // skipped past as in "/t".
                levelStream.skip(((GameCanvas.stage - 1 << 1) + layer) << 1);
                levelStream.skip(levelStream.read() + (levelStream.read() << 8));
                // Layout sizes are stored in 2x2 blocks as little-endian 16-bit values. Doubling
                // them gives tiles, and tilesDown gets two extra rows that the fill loop leaves at
                // zero (tile 0, no transform).
                tilesAcross = (levelStream.read() | levelStream.read() << 8) << 1;
                tilesDown = ((levelStream.read() | levelStream.read() << 8) << 1) + 2;
                mapWidth = tilesAcross * 8;
                mapHeight = tilesDown * 8;
                // Sized for (tilesAcross + 1) x (tilesDown + 1) entries, one row and one column
                // more than the map.
                mapData[layer] = new byte[(tilesAcross + 1) * (tilesDown + 1) * 2];
                System.gc();
                // each level byte selects a 2x2 block of tiles
                for (int row = 2; row < tilesDown; row += 2) {
                    for (int column = 0; column < tilesAcross; column += 2) {
                        int block = levelStream.read();
                        // For example, with tilesAcross 64 the block at column 4, row 2 starts at
                        // entry (4 + 128) << 1 = 264, and its first four bytes cover tiles (4,2)
                        // and (5,2).
                        int target = (column + row * tilesAcross) << 1;
                        int source = block << 3;
                        mapData[layer][target] = blockData[layer][source];
                        mapData[layer][++target] = blockData[layer][++source];
                        mapData[layer][++target] = blockData[layer][++source];
                        mapData[layer][++target] = blockData[layer][++source];
                        // target now points 3 bytes past the block start, so adding tilesAcross *
                        // 2 - 3 lands on the same column one tile row down: 267 + 128 - 3 = 392 =
                        // 264 + 128 in the example above.
                        int lowerTarget = target + (tilesAcross * 2 - 3);
                        mapData[layer][lowerTarget] = blockData[layer][++source];
                        mapData[layer][++lowerTarget] = blockData[layer][++source];
                        mapData[layer][++lowerTarget] = blockData[layer][++source];
                        mapData[layer][++lowerTarget] = blockData[layer][++source];
                    }
                }
                // The block table is needed only for this expansion.
                blockData[layer] = null;
                System.gc();
                levelStream.close();
            }
            System.gc();
        } catch (Exception ignored) {
        }

        // clearTileData dropped the ring buffer, so a new one is made here; this line runs even if
        // the try block ended early.
        pixelBuffer = new short[20772];

        // store a tile type derived from the tile number in the upper bits of the foreground layer
        for (int row = 0; row < tilesDown; row++) {
            for (int column = 0; column < tilesAcross; column++) {
                int index = (row * tilesAcross + column) << 1;
                // Tile number: the low 8 bits come from the second byte and bit 8 from bit 0 of
                // the first.
                int tile = (mapData[1][index + 1] & 255) | (mapData[1][index] & 1) << 8;
                int type = 0;
                // Types by tile number: below 101 nothing is stored; 101-227 gives 1, 228-231
                // gives 2, 232-235 gives 3, 236-239 gives 4, 240-243 gives 5, 244-251 gives 6, and
                // 252 and above stay 0. For example, tile 245 gives type 6, which is ORed in as
                // 12.
                if (tile >= 101) {
                    if (tile < 228) {
                        type = 1;
                    } else if (tile < 232) {
                        type = 2;
                    } else if (tile < 236) {
                        type = 3;
                    } else if (tile < 240) {
                        type = 4;
                    } else if (tile < 244) {
                        type = 5;
                    } else if (tile < 252) {
                        type = 6;
                    }

                    // ORed in from bit 1 upward, so tile bit 8 in bit 0 and the transform in bits
                    // 5-7 are untouched.
                    mapData[1][index] |= type << 1;
                }
            }
        }

        System.gc();
        // Scroll state is reset here; setViewPosition sets the real start.
        scrollX = 0;
        scrollY = 0;
        tileX = 0;
        tileY = 0;
    }

    /**
     * Places map tile (column, row) in ring slot (0, 0), redraws the whole 18x16-tile view, and
     * resets every ring index and screen split to match. column is raised to at least 2 and, if
     * column + 16 passes tilesAcross, set to tilesAcross - 18; row is clamped the same way with 14
     * and tilesDown - 16. For example, with tilesAcross 64, column 60 becomes 46.
     */
    public final void setViewPosition(int column, int row) {
        if (column < 2) {
            column = 2;
        }

        if (row < 2) {
            row = 2;
        }

        if (column + 16 > tilesAcross) {
            column = tilesAcross - 16 - 2;
        }

        if (row + 14 > tilesDown) {
            row = tilesDown - 14 - 2;
        }

        edgeRow = 111;
        topDestY = -8;
        bottomDestY = -8;
        rightDestX = -8;
        leftDestX = -8;
        // No edge is partly built yet, so every step index and counter starts at zero and the
        // first scroll in any direction begins a new edge.
        rowStep = 0;
        columnStep = 0;
        offsetX = 0;
        offsetY = 0;
        topRowCount = 0;
        bottomRowCount = 0;
        leftColumnCount = 0;
        rightColumnCount = 0;
        tileX = column;
        tileY = row;
        relativeRow = 0;
        bufferOffset = 0;
        // Fills ring rows 0..15 and columns 0..17 in order. The spare ring row 16 and column 18
        // stay unfilled until a scroll builds them.
        do {
            relativeColumn = 0;
            do {
                this.blitTile();
                bufferOffset += 8;
            } while (++relativeColumn < 18);

            // Eighteen tiles advance the offset by 144, and adding 1072 reaches the next tile row,
            // since 144 + 1072 = 8 * 152.
            bufferOffset += 1072;
        } while (++relativeRow < 16);

        // The spare slots are the last ring row and column, and tile (tileX, tileY) sits in ring
        // slot (0, 0).
        edgeColumn = 18;
        edgeRow = 16;
        firstColumn = 0;
        firstRow = 0;
        // Screen split: ring pixel column 1 is drawn at x = -8 (151 wide) and column 0 at x = 143
        // (1 wide). Likewise, ring row 1 is drawn at y = -8 and row 0 at y = 127. rightDestX and
        // bottomDestY stay at -8.
        rightWidth = 151;
        bottomHeight = 135;
        leftDestX = 143;
        topDestY = 127;
        topHeight = 1;
        leftWidth = 1;
        splitColumn = 1;
        splitRowOffset = 152;
        // The extra pixel below matches the one-pixel split set above.
        scrollX = tileX << 3;
        scrollY = tileY << 3;
        ++scrollY;
        ++scrollX;
        // Chosen so that map pixel (tileX - 1) * 8, which the (x + 8) >> 3 mapping places in tile
        // tileX, lands on ring pixel 0. For example, tileX 5 gives 152 - 32 = 120, and (120 + 32)
        // % 152 = 0.
        bufferOriginX = 152 - (tileX - 1) * 8 % 152;
        bufferOriginY = 136 - (tileY - 1) * 8 % 136;
    }

    /**
     * Resets the scroll position and builds the per-step tile counts. ringIndex, columnStep and
     * rowStep serve only as scratch here and end at 0, their starting index.
     */
    public ScrollingMap() {
        scrollX = 0;
        scrollY = 0;
        tileX = 0;
        tileY = 0;
        System.gc();
        ringIndex = 2;
        columnStep = 1;

        for (int index = 0; index < 8; ++index) {
            columnStepSizes[index] = (byte) ringIndex;
        }

        // spread the extra tiles over the eight scroll steps
        int index = 0;

        do {
            if (columnStep > 0) {
                ++columnStepSizes[index];
                --columnStep;
            }

            // Jumping by 4 and wrapping by 7 visits indexes 0, 4, 1, 5, 2, 6, 3, 7. The loop ends
            // at the first wrap point reached with no extras left.
            index += 4;
            if (index > 7 && columnStep > 0) {
                index = index - 7;
            }
        } while (index < 8);

        // Rows get three extras, at indexes 0, 4 and 1.
        ringIndex = 2;
        rowStep = 3;

        for (int step = 0; step < 8; ++step) {
            rowStepSizes[step] = (byte) ringIndex;
        }

        int step = 0;

        do {
            if (rowStep > 0) {
                ++rowStepSizes[step];
                --rowStep;
            }

            step += 4;
            if (step > 7 && rowStep > 0) {
                step = step - 7;
            }
        } while (step < 8);

    }

    /**
     * Draws map tile (tileX + relativeColumn, tileY + relativeRow) of both layers into pixelBuffer
     * at bufferOffset, as 8 rows 152 apart. Each layer's tile is unpacked to palette indices and
     * flipped or rotated by its transform. The foreground colour is then used unless it is 3855,
     * in which case the background colour shows. Callers set the three fields first.
     */
    private void blitTile() {
        int mapIndex = ((relativeRow + tileY) * tilesAcross + (relativeColumn + tileX)) << 1;
        short tilePalettes[][] = new short[2][];
        int[][][] pixels = new int[2][][];
        int offset = bufferOffset;

        for (int layer = 0; layer < 2; ++layer) {
            // Transform from bits 5-7: 1 flips top to bottom, 5 flips left to right, 4 does both
            // (180 degrees), 7 transposes, 2 turns clockwise, 6 turns counter-clockwise, 3 mirrors
            // about the other diagonal, and 0 draws the tile as stored.
            int transform = (mapData[layer][mapIndex] & 224) >> 5;
            int tile = mapData[layer][mapIndex + 1] & 255 | (mapData[layer][mapIndex] & 1) << 8;
            // The palette is chosen per tile through tilePaletteIndex, masked to read it as
            // 0..255.
            tilePalettes[layer] = palettes[layer][tilePaletteIndex[layer][tile] & 255];
            // 32 bytes per tile, so tile 10 starts at byte 320.
            int source = tile << 5;

            // each byte holds two 4-bit palette indices
            for (int row = 0; row < 8; ++row) {
                int value = tileData[layer][source++] & 255;
                // The high nibble is the left pixel of each pair.
                tilePixels[layer][row][0] = value >> 4;
                tilePixels[layer][row][1] = value & 15;
                value = tileData[layer][source++] & 255;
                tilePixels[layer][row][2] = value >> 4;
                tilePixels[layer][row][3] = value & 15;
                value = tileData[layer][source++] & 255;
                tilePixels[layer][row][4] = value >> 4;
                tilePixels[layer][row][5] = value & 15;
                value = tileData[layer][source++] & 255;
                tilePixels[layer][row][6] = value >> 4;
                tilePixels[layer][row][7] = value & 15;
            }

            // Defaults to the transformed grid; the default case switches back to the raw grid.
            pixels[layer] = transformedPixels[layer];

            switch (transform) {
                case 1:
                    for (int row = 0; row < 8; ++row) {
                        for (int column = 0; column < 8; ++column) {
                            transformedPixels[layer][7 - row][column] = tilePixels[layer][row][column];
                        }
                    }
                    break;
                case 2:
                    for (int row = 0; row < 8; ++row) {
                        for (int column = 0; column < 8; ++column) {
                            // Pixel (r, c) moves to (c, 7 - r), so top-left goes to top-right, a
                            // clockwise turn.
                            transformedPixels[layer][column][7 - row] = tilePixels[layer][row][column];
                        }
                    }
                    break;
                case 3:
                    for (int row = 0; row < 8; ++row) {
                        for (int column = 0; column < 8; ++column) {
                            transformedPixels[layer][7 - column][7 - row] = tilePixels[layer][row][column];
                        }
                    }
                    break;
                case 4:
                    for (int row = 0; row < 8; ++row) {
                        for (int column = 0; column < 8; ++column) {
                            transformedPixels[layer][7 - row][7 - column] = tilePixels[layer][row][column];
                        }
                    }
                    break;
                case 5:
                    for (int row = 0; row < 8; ++row) {
                        for (int column = 0; column < 8; ++column) {
                            transformedPixels[layer][row][7 - column] = tilePixels[layer][row][column];
                        }
                    }
                    break;
                case 6:
                    for (int row = 0; row < 8; ++row) {
                        for (int column = 0; column < 8; ++column) {
                            transformedPixels[layer][7 - column][row] = tilePixels[layer][row][column];
                        }
                    }
                    break;
                case 7:
                    for (int row = 0; row < 8; ++row) {
                        for (int column = 0; column < 8; ++column) {
                            transformedPixels[layer][column][row] = tilePixels[layer][row][column];
                        }
                    }
                    break;
                default:
                    pixels[layer] = tilePixels[layer];
                    break;
            }
        }

        // 3855 marks a transparent foreground pixel
        for (int row = 0; row < 8; ++row) {
            for (int column = 0; column < 8; ++column) {
                if (tilePalettes[1][pixels[1][row][column]] != 3855) {
                    pixelBuffer[offset + column] = tilePalettes[1][pixels[1][row][column]];
                } else {
                    pixelBuffer[offset + column] = tilePalettes[0][pixels[0][row][column]];
                }
            }

            // Next buffer row of the same tile.
            offset += 152;
        }

    }

    /**
     * Replaces the 2x2 foreground tiles whose top-left is at pixel (x, y). If that tile is 244 or
     * 248 and forceClear is false, it writes tiles 1-4 (for 244) or 5-8 (for 248) clockwise from
     * the top-left. Otherwise it sets all four to tile 0 and clears their type and transform bits.
     * Each write also redraws the tile in the ring buffer.
     */
    public final void paintBlock(int x, int y, boolean forceClear) {
        int mapIndex = ((y + 8 >> 3) * tilesAcross + (x + 8 >> 3)) << 1;
        int blockTile = 0;
        int tile = mapData[1][mapIndex + 1] & 255 | (mapData[1][mapIndex] & 1) << 8;
        // The flag products act as a boolean AND: (tile is 244 or 248) and not forceClear.
        if ((((tile == 244 ? 1 : 0) | (tile == 248 ? 1 : 0)) & (forceClear ? 0 : 1)) != 0) {
            blockTile = tile == 244 ? 1 : 5;
        }

        if (blockTile == 0) {
            setTileFlag(x, y, 0);
            this.setBlockTile(x, y, (short) 0);
            setTileFlag(x + 8, y, 0);
            this.setBlockTile(x + 8, y, (short) 0);
            setTileFlag(x + 8, y + 8, 0);
            this.setBlockTile(x + 8, y + 8, (short) 0);
            setTileFlag(x, y + 8, 0);
            this.setBlockTile(x, y + 8, (short) 0);
        } else {
            this.setBlockTile(x, y, (short) blockTile);
            short nextTile = (short) (blockTile + 1);
            this.setBlockTile(x + 8, y, nextTile);
            nextTile = (short) (nextTile + 1);
            this.setBlockTile(x + 8, y + 8, nextTile);
            nextTile = (short) (nextTile + 1);
            this.setBlockTile(x, y + 8, nextTile);
        }

    }

    /**
     * Stores tileNumber in the foreground entry at pixel (x, y) and redraws that tile straight
     * into the ring buffer, decoding and compositing as blitTile does. The ring position comes
     * from bufferOriginX/Y; for example, bufferOriginX 120 and x = 40 give ring pixel column (120
     * + 40) % 152 = 8.
     */
    private void setBlockTile(int x, int y, short tileNumber) {
        int mapIndex = ((y + 8 >> 3) * tilesAcross + (x + 8 >> 3)) << 1;
        // Only bit 0 of the first byte takes tile bit 8; the mask 254 keeps the type and transform
        // bits.
        mapData[1][mapIndex] = (byte) (mapData[1][mapIndex] & 254 | tileNumber >> 8 & 1);
        mapData[1][mapIndex + 1] = (byte) (tileNumber & 255);
        short tilePalettes[][] = new short[2][];
        int[][][] pixels = new int[2][][];
        // Wrapping both axes keeps the write inside the 152x136 ring.
        int offset = (bufferOriginY + y) % 136 * 152 + (bufferOriginX + x) % 152;

        for (int layer = 0; layer < 2; ++layer) {
            int transform = (mapData[layer][mapIndex] & 224) >> 5;
            int tile = mapData[layer][mapIndex + 1] & 255 | (mapData[layer][mapIndex] & 1) << 8;
            tilePalettes[layer] = palettes[layer][tilePaletteIndex[layer][tile] & 255];
            int source = tile << 5;

            for (int row = 0; row < 8; ++row) {
                int value = tileData[layer][source++] & 255;
                tilePixels[layer][row][0] = value >> 4;
                tilePixels[layer][row][1] = value & 15;
                value = tileData[layer][source++] & 255;
                tilePixels[layer][row][2] = value >> 4;
                tilePixels[layer][row][3] = value & 15;
                value = tileData[layer][source++] & 255;
                tilePixels[layer][row][4] = value >> 4;
                tilePixels[layer][row][5] = value & 15;
                value = tileData[layer][source++] & 255;
                tilePixels[layer][row][6] = value >> 4;
                tilePixels[layer][row][7] = value & 15;
            }

            pixels[layer] = transformedPixels[layer];

            switch (transform) {
                case 1:
                    for (int row = 0; row < 8; ++row) {
                        for (int column = 0; column < 8; ++column) {
                            transformedPixels[layer][7 - row][column] = tilePixels[layer][row][column];
                        }
                    }
                    break;
                case 2:
                    for (int row = 0; row < 8; ++row) {
                        for (int column = 0; column < 8; ++column) {
                            transformedPixels[layer][column][7 - row] = tilePixels[layer][row][column];
                        }
                    }
                    break;
                case 3:
                    for (int row = 0; row < 8; ++row) {
                        for (int column = 0; column < 8; ++column) {
                            transformedPixels[layer][7 - column][7 - row] = tilePixels[layer][row][column];
                        }
                    }
                    break;
                case 4:
                    for (int row = 0; row < 8; ++row) {
                        for (int column = 0; column < 8; ++column) {
                            transformedPixels[layer][7 - row][7 - column] = tilePixels[layer][row][column];
                        }
                    }
                    break;
                case 5:
                    for (int row = 0; row < 8; ++row) {
                        for (int column = 0; column < 8; ++column) {
                            transformedPixels[layer][row][7 - column] = tilePixels[layer][row][column];
                        }
                    }
                    break;
                case 6:
                    for (int row = 0; row < 8; ++row) {
                        for (int column = 0; column < 8; ++column) {
                            transformedPixels[layer][7 - column][row] = tilePixels[layer][row][column];
                        }
                    }
                    break;
                case 7:
                    for (int row = 0; row < 8; ++row) {
                        for (int column = 0; column < 8; ++column) {
                            transformedPixels[layer][column][row] = tilePixels[layer][row][column];
                        }
                    }
                    break;
                default:
                    pixels[layer] = tilePixels[layer];
                    break;
            }
        }

        for (int row = 0; row < 8; ++row) {
            for (int column = 0; column < 8; ++column) {
                if (tilePalettes[1][pixels[1][row][column]] != 3855) {
                    pixelBuffer[offset + column] = tilePalettes[1][pixels[1][row][column]];
                } else {
                    pixelBuffer[offset + column] = tilePalettes[0][pixels[0][row][column]];
                }
            }

            offset += 152;
        }

    }

    /**
     * Moves the view one pixel left, stopping at scrollX = -7. While the step is leftward, it
     * draws the next columnStepSizes[columnStep] tiles of the column left of tileX into ring
     * column edgeColumn, going down from ring row firstRow, so all 17 are ready after eight
     * pixels. On the eighth pixel the spare column becomes the first column and the old last
     * column becomes spare.
     */
    public final void scrollLeft() {
        if (scrollX == -7) {
            return;
        }

        // draw part of the new left column on each pixel step
        if (tileX > 0 && offsetX < 1 && leftColumnCount < 17) {
            relativeColumn = -1;
            sourceRow = tileY + leftColumnCount - 1;
            // Ring rows wrap at 17; for example, firstRow 15 with 3 tiles done starts at 18, which
            // is drawn at ring row 1.
            ringIndex = leftColumnCount + firstRow;
            relativeRow = (byte) leftColumnCount;
            for (int count = 0; count < columnStepSizes[columnStep]; count++) {
                if (leftColumnCount < 17 && sourceRow < tilesDown) {
                    if (ringIndex > 16) {
                        ringIndex -= 17;
                    }

                    // Each ring row spans 8 pixel rows of 152, and each ring column spans 8
                    // pixels.
                    bufferOffset = ringIndex * 8 * 152 + edgeColumn * 8;
                    this.blitTile();
                    ++leftColumnCount;
                    ++sourceRow;
                    ++ringIndex;
                    ++relativeRow;
                }
            }

            ++columnStep;
        }

        --scrollX;
        --offsetX;
        // offsetX is back at 0 after a partial rightward step, so the counters and the step index
        // restart and the edge column is built from its top again.
        if (offsetX == 0) {
            leftColumnCount = 0;
            rightColumnCount = 0;
            columnStep = 0;
        }

        // Eight pixels done: tileX moves left and the ring indices rotate one slot back, wrapping
        // 0 to 18.
        if (offsetX < -7) {
            columnStep = 0;
            --tileX;
            leftColumnCount = 0;
            rightColumnCount = 0;
            offsetX = 0;
            --edgeColumn;
            if (edgeColumn < 0) {
                edgeColumn = 18;
            }

            --firstColumn;
            if (firstColumn < 0) {
                firstColumn = 18;
            }

            // A vertical step is partly done, so its row in edgeRow needs the tile of the new
            // first column. That tile is drawn with the new tileX and firstColumn, and the other
            // vertical edge's counter restarts.
            if (offsetY != 0) {
                if (offsetY < 0) {
                    bottomRowCount = 0;
                    if (tileY > 1) {
                        bufferOffset = edgeRow * 152 * 8 + firstColumn * 8;
                        relativeColumn = 0;
                        relativeRow = -1;
                        ++topRowCount;
                        this.blitTile();
                    }
                } else {
                    topRowCount = 0;
                    if (tileY + 16 < tilesDown + 1) {
                        bufferOffset = edgeRow * 152 * 8 + firstColumn * 8;
                        relativeColumn = 0;
                        relativeRow = 16;
                        ++bottomRowCount;
                        this.blitTile();
                    }
                }
            }
        }

        // The screen split moves by one pixel. Once splitColumn drops to 0 it wraps by 152; for
        // example, starting from 1, leftWidth goes 0 to 152, rightWidth 152 to 0, and leftDestX
        // 144 to -8.
        ++leftDestX;
        --leftWidth;
        ++rightWidth;
        --splitColumn;
        if (splitColumn <= 0) {
            leftDestX -= 152;
            leftWidth += 152;
            rightWidth -= 152;
            splitColumn += 152;
        }

    }

    /**
     * Mirror of scrollLeft. Stops at scrollX = mapWidth - 136 and only prepares a new column
     * while tileX < tilesAcross - 17.
     */
    public final void scrollRight() {
        if (scrollX == mapWidth - 128 - 8) {
            return;
        }

        // Builds the column right of the view (relativeColumn 18) in the spare ring column, step
        // by step as in scrollLeft.
        if (tileX < tilesAcross - 16 - 1 && offsetX > -1 && rightColumnCount < 17) {
            relativeColumn = 18;
            sourceRow = tileY + rightColumnCount - 1;
            ringIndex = rightColumnCount + firstRow;
            relativeRow = (byte) rightColumnCount;
            for (int count = 0; count < columnStepSizes[columnStep]; count++) {
                if (rightColumnCount < 17 && sourceRow < tilesDown) {
                    if (ringIndex > 16) {
                        ringIndex -= 17;
                    }

                    bufferOffset = ringIndex * 8 * 152 + edgeColumn * 8;
                    this.blitTile();
                    ++rightColumnCount;
                    ++sourceRow;
                    ++relativeRow;
                    ++ringIndex;
                }
            }

            ++columnStep;
        }

        ++scrollX;
        ++offsetX;
        if (offsetX == 0) {
            columnStep = 0;
            leftColumnCount = 0;
            rightColumnCount = 0;
        }

        // Before tileX advances, a partly done vertical step gets one more tile of its row. That
        // tile is the one at its count, or column 18 once 18 are done, placed at ring column
        // firstColumn plus that count and wrapped at 19.
        if (offsetX > 7) {
            columnStep = 0;
            if (offsetY != 0) {
                if (offsetY < 0) {
                    bottomRowCount = 0;
                    if (tileY > 1) {
                        if (topRowCount < 18) {
                            ringIndex = topRowCount + firstColumn;
                            relativeColumn = (byte) topRowCount;
                        } else {
                            ringIndex = 18 + firstColumn;
                            relativeColumn = 18;
                        }

                        if (ringIndex > 18) {
                            ringIndex -= 19;
                        }

                        bufferOffset = edgeRow * 152 * 8 + ringIndex * 8;
                        relativeRow = -1;
                        this.blitTile();
                    }
                } else {
                    topRowCount = 0;
                    if (tileY + 16 < tilesDown + 1) {
                        if (bottomRowCount < 18) {
                            ringIndex = bottomRowCount + firstColumn;
                            relativeColumn = (byte) bottomRowCount;
                        } else {
                            ringIndex = 18 + firstColumn;
                            relativeColumn = 18;
                        }

                        if (ringIndex > 18) {
                            ringIndex -= 19;
                        }

                        bufferOffset = edgeRow * 152 * 8 + ringIndex * 8;
                        relativeRow = 16;
                        this.blitTile();
                    }
                }
            }

            ++tileX;
            leftColumnCount = 0;
            rightColumnCount = 0;
            offsetX = 0;
            // The ring indices rotate forward, wrapping 18 to 0: the old spare column becomes the
            // last shown column and the old first column becomes spare.
            ++edgeColumn;
            if (edgeColumn > 18) {
                edgeColumn = 0;
            }

            ++firstColumn;
            if (firstColumn > 18) {
                firstColumn = 0;
            }
        }

        // The screen split moves the other way and wraps when splitColumn reaches 152.
        --leftDestX;
        ++leftWidth;
        --rightWidth;
        ++splitColumn;
        if (splitColumn >= 152) {
            leftDestX += 152;
            leftWidth -= 152;
            rightWidth += 152;
            splitColumn -= 152;
        }

    }

    /**
     * Moves the view one pixel up, stopping at scrollY = 8. It mirrors scrollLeft on the other
     * axis, building the row above tileY (relativeRow -1) in ring row edgeRow with
     * rowStepSizes[rowStep] tiles per pixel, at most 18, starting at ring column firstColumn.
     */
    public final void scrollUp() {
        if (scrollY == 8) {
            return;
        }

        // draw part of the new top row on each pixel step
        if (tileY > 1 && offsetY < 1 && topRowCount < 18) {
            relativeRow = -1;
            ringIndex = firstColumn + topRowCount;
            relativeColumn = (byte) topRowCount;
            for (int count = 0; count < rowStepSizes[rowStep]; count++) {
                if (topRowCount < 18) {
                    // Ring columns wrap at 19.
                    if (ringIndex > 18) {
                        ringIndex -= 19;
                    }

                    bufferOffset = edgeRow * 8 * 152 + ringIndex * 8;
                    this.blitTile();
                    ++topRowCount;
                    ++ringIndex;
                    ++relativeColumn;
                }
            }

            ++rowStep;
        }

        --scrollY;
        --offsetY;
        if (offsetY == 0) {
            topRowCount = 0;
            bottomRowCount = 0;
            rowStep = 0;
        }

        // Eight pixels done: tileY moves up and the ring rows rotate one slot back, wrapping 0 to
        // 16. A partly done horizontal step then gets the new first row's tile in its spare
        // column.
        if (offsetY < -7) {
            rowStep = 0;
            --tileY;
            topRowCount = 0;
            bottomRowCount = 0;
            offsetY = 0;
            --edgeRow;
            if (edgeRow < 0) {
                edgeRow = 16;
            }

            --firstRow;
            if (firstRow < 0) {
                firstRow = 16;
            }

            if (offsetX != 0) {
                if (offsetX < 0) {
                    rightColumnCount = 0;
                    if (tileX > 0) {
                        bufferOffset = firstRow * 152 * 8 + edgeColumn * 8;
                        relativeRow = 0;
                        relativeColumn = -1;
                        ++leftColumnCount;
                        this.blitTile();
                    }
                } else {
                    leftColumnCount = 0;
                    if (tileX + 18 < tilesAcross) {
                        bufferOffset = firstRow * 152 * 8 + edgeColumn * 8;
                        relativeRow = 0;
                        relativeColumn = 18;
                        ++rightColumnCount;
                        this.blitTile();
                    }
                }
            }
        }

        // splitRowOffset steps by 152 and wraps by 20672 (136 rows), which keeps it equal to
        // topHeight * 152.
        ++topDestY;
        --topHeight;
        ++bottomHeight;
        splitRowOffset -= 152;
        if (splitRowOffset <= 0) {
            topDestY -= 136;
            topHeight += 136;
            bottomHeight -= 136;
            splitRowOffset += 20672;
        }
    }

    /**
     * Mirror of scrollUp. Stops at scrollY = mapHeight - 120.
     */
    public final void scrollDown() {
        if (scrollY == mapHeight - 112 - 8) {
            return;
        }

        // Builds row 16, just below the shown rows, while tileY is below tilesDown - 12.
        if (tileY < tilesDown - 14 + 2 && offsetY > -1 && bottomRowCount < 18) {
            relativeRow = 16;
            ringIndex = bottomRowCount + firstColumn;
            relativeColumn = (byte) bottomRowCount;
            for (int count = 0; count < rowStepSizes[rowStep]; count++) {
                if (bottomRowCount < 18) {
                    if (ringIndex > 18) {
                        ringIndex -= 19;
                    }

                    bufferOffset = edgeRow * 8 * 152 + ringIndex * 8;
                    this.blitTile();
                    ++bottomRowCount;
                    ++relativeColumn;
                    ++ringIndex;
                }
            }

            ++rowStep;
        }

        ++scrollY;
        ++offsetY;
        if (offsetY == 0) {
            rowStep = 0;
            topRowCount = 0;
            bottomRowCount = 0;
        }

        // As in scrollRight, the partly built column gets its next tile before tileY advances.
        // Ring rows wrap at 17, and the row count is capped at 16.
        if (offsetY > 7) {
            if (offsetX != 0) {
                if (offsetX < 0) {
                    rightColumnCount = 0;
                    if (tileX > 0) {
                        if (leftColumnCount < 16) {
                            ringIndex = leftColumnCount + firstRow;
                            relativeRow = (byte) leftColumnCount;
                        } else {
                            ringIndex = 16 + firstRow;
                            relativeRow = 16;
                        }

                        if (ringIndex > 16) {
                            ringIndex -= 17;
                        }

                        bufferOffset = ringIndex * 152 * 8 + edgeColumn * 8;
                        relativeColumn = -1;
                        this.blitTile();
                    }
                } else {
                    leftColumnCount = 0;
                    if (tileX + 18 < tilesAcross) {
                        if (rightColumnCount < 16) {
                            ringIndex = rightColumnCount + firstRow;
                            relativeRow = (byte) rightColumnCount;
                        } else {
                            ringIndex = 16 + firstRow;
                            relativeRow = 16;
                        }

                        if (ringIndex > 16) {
                            ringIndex -= 17;
                        }

                        bufferOffset = ringIndex * 152 * 8 + edgeColumn * 8;
                        relativeColumn = 18;
                        this.blitTile();
                    }
                }
            }

            // The ring rows rotate forward, wrapping 16 to 0.
            ++tileY;
            rowStep = 0;
            topRowCount = 0;
            bottomRowCount = 0;
            offsetY = 0;
            ++edgeRow;
            if (edgeRow > 16) {
                edgeRow = 0;
            }

            ++firstRow;
            if (firstRow > 16) {
                firstRow = 0;
            }
        }

        // The split moves back a row and wraps once splitRowOffset reaches 20672.
        --topDestY;
        ++topHeight;
        --bottomHeight;
        splitRowOffset += 152;
        if (splitRowOffset >= 20672) {
            topDestY += 136;
            topHeight -= 136;
            bottomHeight += 136;
            splitRowOffset -= 20672;
        }

    }

    /**
     * Draws the top-left 128x128 of pixelBuffer at the screen origin with stride 152, the area
     * loadResources fills, using the DirectGraphics 444 RGB pixel format.
     */
    public static void drawView() {
        GameCanvas.directGraphics.drawPixels(pixelBuffer, false, 0, 152, 0, 0, 128, 128, 0, 444);
    }

    // the buffer is a wrap-around ring, so it is drawn in up to four parts
    public final void drawScrolledView() {
        // The "top" parts copy ring rows from 0 and are placed at topDestY, at or below the
        // "bottom" parts, which copy from splitRowOffset and are placed at bottomDestY. Left and
        // right parts split the same way across. Parts with zero height or width are skipped.
        if (topHeight > 0) {
            if (leftWidth > 0) {
                GameCanvas.directGraphics.drawPixels(pixelBuffer, false, 0, 152, leftDestX, topDestY, leftWidth, topHeight, 0, 444);
            }

            if (rightWidth > 0) {
                GameCanvas.directGraphics.drawPixels(pixelBuffer, false, splitColumn, 152, rightDestX, topDestY, rightWidth, topHeight, 0, 444);
            }
        }

        if (bottomHeight > 0) {
            if (leftWidth > 0) {
                GameCanvas.directGraphics.drawPixels(pixelBuffer, false, splitRowOffset, 152, leftDestX, bottomDestY, leftWidth, bottomHeight, 0, 444);
            }

            if (rightWidth > 0) {
                GameCanvas.directGraphics.drawPixels(pixelBuffer, false, splitRowOffset + splitColumn, 152, rightDestX, bottomDestY, rightWidth, bottomHeight, 0, 444);
            }
        }

    }

    /**
     * Returns the type bits of the foreground tile at pixel (x, y), using the (x + 8) >> 3 tile
     * mapping used throughout. Column or row 0, and anything at or past tilesAcross / tilesDown,
     * returns 1; for example, x = -8 gives column 0 and returns 1.
     */
    public static byte getTileType(final int x, final int y) {
        final int column = (x + 8) >> 3;
        final int row = (y + 8) >> 3;
        if (column <= 0 || row <= 0) {
            return 1;
        }
        if (column >= tilesAcross || row >= tilesDown) {
            return 1;
        }
        // The whole first byte is shifted right once, so the transform in bits 5-7 comes along as
        // bits 4-6.
        return (byte) (mapData[1][(row * tilesAcross + column) << 1] >> 1);
    }

    /**
     * Sets flag on the 2x2 foreground tiles whose top-left is at pixel (x, y). Each entry keeps
     * only tile bit 8 and takes flag << 1 in bits 1-7, which also sets its transform to 0 for flag
     * values below 16.
     */
    public static void setTileFlags(final int x, final int y, final int flag) {
        final int column = (x + 8) >> 3;
        final int row = (y + 8) >> 3;
        final int topLeft = (row * tilesAcross + column) << 1;
        mapData[1][topLeft] = (byte) ((mapData[1][topLeft] & 0x1) | (flag << 1));
        final int topRight = (row * tilesAcross + (column + 1)) << 1;
        mapData[1][topRight] = (byte) ((mapData[1][topRight] & 0x1) | (flag << 1));
        final int bottomLeft = ((row + 1) * tilesAcross + column) << 1;
        mapData[1][bottomLeft] = (byte) ((mapData[1][bottomLeft] & 0x1) | (flag << 1));
        final int bottomRight = ((row + 1) * tilesAcross + (column + 1)) << 1;
        mapData[1][bottomRight] = (byte) ((mapData[1][bottomRight] & 0x1) | (flag << 1));
    }

    /**
     * Single-tile form of setTileFlags, with the same bit layout.
     */
    public static void setTileFlag(final int x, final int y, final int flag) {
        final int row = (y + 8) >> 3;
        final int column = (x + 8) >> 3;
        final int index = (row * tilesAcross + column) << 1;
        mapData[1][index] = (byte) ((mapData[1][index] & 0x1) | (flag << 1));
    }
}
