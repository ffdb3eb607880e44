/*
 * Draws a map of 16-pixel tiles over a perspective floor texture for a 128 by 160 view. The
 * constructor reads the map, tile sheets and floor texture from "/w", picking palettes and sheets
 * by choiceTable[11][0], and allocates a 144 by 176 back buffer. render() treats that buffer as a
 * ring where map pixel (x, y) lives at (x mod 144, y mod 176): when the camera moves only newly
 * exposed strips are drawn, floor first and tiles over it, and the buffer reaches the screen in up
 * to four pieces. clampCamera keeps League.cameraX and cameraY inside the map, and release drops
 * the images and arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapRenderer {
    /**
     * Copied over bytes 362 to 379 of the low tile sheet's data before that sheet is built.
     */
    public static final byte[] paletteBytes = new byte[18];
    /**
     * Each entry is {resource offset, byte length, texture size}; size 64 gives floorTextureMask
     * 63 and floorTextureLimit 60.
     */
    private static final int[][] floorTextureSources = new int[][]{
            {19313, 1643, 64}, {20956, 1095, 64}, {22051, 1221, 64}
    };
    /**
     * Indexed by choiceTable[13][0] - 1, so that value must lie in 1 to 5.
     */
    private static final byte[] floorTextureByLevel = new byte[]{1, 0, 2, 0, 1};
    private static byte lastMidTile;
    private static int rowSpan;
    private static int firstRow;
    private static int floorTextureLimit;
    private static int mapWidth;
    private static int mapHeight;
    private static int originX;
    private static int originY;
    public static int floorBandTop;
    private static int floorBandBottom;
    private static int scrollLimitX;
    private static int scrollLimitY;
    private static int floorTop;
    private static int floorBottom;
    private static Image tileSheetHigh;
    private static Image tileSheetMid;
    private static Image tileSheetLow;
    private static byte[] tileIndices;
    private static byte[] tileTransforms;
    private static int emptyTileIndex;
    private static Image floorTexture;
    private static int floorTextureMask;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int prevLeft;
    private static int prevRight;
    private static int prevTop;
    private static int prevBottom;

    /**
     * dataBuffer is reused, so the low sheet is built before the map block at 9001 is loaded, and
     * the map arrays are copied out before the patch block replaces it. The chosen 18-byte palette
     * overwrites bytes 380 to 397 of the low sheet data.
     */
    public TileMapRenderer() {
        GameCanvas.openResource("/w");
        GameCanvas.loadDataBuffer(0, 4607);
        System.arraycopy(paletteBytes, 0, GameCanvas.dataBuffer, 362, 18);
        int variant;
        if ((variant = GameCanvas.choiceTable[11][0]) == 3) {
            GameCanvas.loadPaletteBuffer(4643, 18);
        } else if (variant == 1) {
            GameCanvas.loadPaletteBuffer(4625, 18);
        } else {
            GameCanvas.loadPaletteBuffer(4607, 18);
        }

        System.arraycopy(GameCanvas.paletteBuffer, 0, GameCanvas.dataBuffer, 380, 18);
        tileSheetLow = GameCanvas.createImageWithCrc(398);
        if (variant == 3) {
            tileSheetMid = GameCanvas.createImageFrom(7514, 1487);
        } else if (variant == 1) {
            tileSheetMid = GameCanvas.createImageFrom(5998, 1516);
        } else {
            tileSheetMid = GameCanvas.createImageFrom(4661, 1337);
        }

        GameCanvas.loadDataBuffer(9001, 3184);
        int pos = 0;
        byte[] header = GameCanvas.dataBuffer;
        // Header: width and height in tiles, origin and floor band as big-endian 16-bit values,
        // then the empty-tile index; per-cell transforms, per-cell tile indices and lastMidTile
        // follow.
        mapWidth = header[pos++] & 255;
        mapHeight = header[pos++] & 255;
        originX = (header[pos++] & 255) << 8 | header[pos++] & 255;
        originY = (header[pos++] & 255) << 8 | header[pos++] & 255;
        floorBandTop = (header[pos++] & 255) << 8 | header[pos++] & 255;
        floorBandBottom = (header[pos++] & 255) << 8 | header[pos++] & 255;
        emptyTileIndex = header[pos++] & 255;
        int cellCount;
        tileTransforms = new byte[cellCount = mapWidth * mapHeight];

        int index;
        for (index = 0; index < cellCount; ++index) {
            tileTransforms[index] = GameCanvas.dataBuffer[pos++];
        }

        tileIndices = new byte[cellCount];

        for (index = 0; index < cellCount; ++index) {
            tileIndices[index] = GameCanvas.dataBuffer[pos++];
        }

        lastMidTile = GameCanvas.dataBuffer[pos];
        if (variant == 3) {
            tileSheetHigh = GameCanvas.createImageFrom(15633, 1482);
            GameCanvas.loadDataBuffer(17115, 2198);
        } else {
            tileSheetHigh = GameCanvas.createImageFrom(12185, 1250);
            GameCanvas.loadDataBuffer(13435, 2198);
        }

        // Fill the empty cells of the patched rows
        pos = 0;
        byte[] patch = GameCanvas.dataBuffer;
        // The patch holds a transform byte and then an index byte per cell of rows firstRow to
        // firstRow + rowSpan - 1, with a placeholder byte for each non-empty cell so positions
        // stay aligned.
        rowSpan = patch[pos++] & 255;
        firstRow = patch[pos++] & 255;
        int start = firstRow * mapWidth;
        int end = (firstRow + rowSpan) * mapWidth;

        int cell;
        for (cell = start; cell < end; ++cell) {
            if ((tileIndices[cell] & 255) == emptyTileIndex) {
                tileTransforms[cell] = GameCanvas.dataBuffer[pos++];
            } else {
                ++pos;
            }
        }

        for (cell = start; cell < end; ++cell) {
            if ((tileIndices[cell] & 255) == emptyTileIndex) {
                byte value;
                // A patch index equal to emptyTileIndex leaves the cell empty.
                if (((value = GameCanvas.dataBuffer[pos++]) & 255) != emptyTileIndex) {
                    // Patched tiles are numbered after lastMidTile so drawTiles draws them
                    // from tileSheetHigh.
                    tileIndices[cell] = (byte) (value + lastMidTile + 1);
                }
            } else {
                ++pos;
            }
        }

        int levelIndex = GameCanvas.choiceTable[13][0] - 1;
        byte textureIndex = floorTextureByLevel[levelIndex];
        int sourceOffset = floorTextureSources[textureIndex][0];
        int sourceLength = floorTextureSources[textureIndex][1];
        floorTextureLimit = floorTextureSources[textureIndex][2];
        // With size 64, texture coordinates wrap to 0..63 and the limit becomes 60, the largest
        // start that keeps a 4-pixel sample inside; 62 is pulled back to 58.
        floorTextureMask = floorTextureLimit - 1;
        floorTextureLimit -= 4;
        GameCanvas.loadDataBuffer(sourceOffset, sourceLength);
        if (variant == 3) {
            GameCanvas.loadPaletteBuffer(23368, 48);
        } else if (variant == 1) {
            GameCanvas.loadPaletteBuffer(23320, 48);
        } else {
            GameCanvas.loadPaletteBuffer(23272, 48);
        }

        System.arraycopy(GameCanvas.paletteBuffer, 0, GameCanvas.dataBuffer, 41, 48);
        floorTexture = GameCanvas.createImageWithCrc(89);
        GameCanvas.releaseData();
        // One tile larger each way than the 128 by 160 view; 144 and 176 are multiples of 4 and
        // 16, so floor cells and tiles never straddle the wrap.
        backBuffer = Image.createImage(144, 176);
        backGraphics = backBuffer.getGraphics();
        // The previous view starts as an empty rectangle at 0, so a first view at or right of and
        // below it fails the overlap test and is drawn in full.
        prevLeft = prevTop = prevRight = prevBottom = 0;
        // Map extent in pixels past the origin; a 40-tile map with originX 0 gives 640.
        scrollLimitX = (mapWidth << 4) - originX;
        scrollLimitY = (mapHeight << 4) - originY;
        // The floor band in the 4-pixel units drawFloor uses.
        floorTop = floorBandTop >> 2;
        floorBottom = floorBandBottom >> 2;
    }

    public static final void release(boolean releaseBaseSheet) {
        tileSheetHigh = null;
        tileSheetMid = null;
        tileIndices = null;
        tileTransforms = null;

        if (releaseBaseSheet) {
            tileSheetLow = null;
        }

        floorTexture = null;
        backBuffer = null;
        backGraphics = null;
    }

    /**
     * The view's left edge is map pixel originX - cameraX, so cameraX = originX shows the map's
     * left edge and cameraX = 128 - scrollLimitX puts the view's right edge on the map's right
     * edge; the same holds vertically with 160.
     */
    public static final void clampCamera() {
        if (League.cameraX > originX) {
            League.cameraX = originX;
        } else if (League.cameraX < 128 - scrollLimitX) {
            League.cameraX = 128 - scrollLimitX;
        }

        if (League.cameraY > originY) {
            League.cameraY = originY;
        } else if (League.cameraY < 160 - scrollLimitY) {
            League.cameraY = 160 - scrollLimitY;
        }

    }

    /**
     * Coordinates are in 4-pixel units; only rows between floorTop and floorBottom get a floor.
     */
    private static final void drawFloor(int left, int top, int right, int bottom) {
        if (bottom >= floorTop && top < floorBottom) {
            if (top < floorTop) {
                top = floorTop;
            }

            if (bottom > floorBottom) {
                bottom = floorBottom;
            }

            if (left != right && top != bottom) {
                int worldX = left << 2;
                int worldY = top << 2;
                // Positions in the ring buffer; worldX and worldY are then made relative to the
                // origin for the projection.
                int startX = worldX % 144;
                int screenY = worldY % 176;
                worldX -= originX;
                worldY -= originY;
                int numerator = worldY * -39673;
                int denominator = 153136 + worldY * 211;

                // Each row is projected into the floor texture with its own depth and step
                for (int rows = bottom - top; rows-- > 0; screenY += 4) {
                    // depth and step depend only on the row, so each row samples one texture row
                    // at evenly spaced columns, with texU starting from the row's left edge scaled
                    // by step.
                    int depth = (numerator << 6) / denominator;
                    int step = ((depth * 211 << 8) - -650002432) / 272243;
                    int texU = worldX * step >> 2;

                    int texRow;
                    // Like texCol below, the row wraps through floorTextureMask and values above
                    // floorTextureLimit move back 4 so the 4x4 sample stays inside the texture.
                    if ((texRow = depth >> 3 & floorTextureMask) > floorTextureLimit) {
                        texRow -= 4;
                    }

                    int screenX = startX;

                    for (int columns = right - left; columns-- > 0; screenX += 4) {
                        // Columns whose texture coordinate falls outside ±235520 keep whatever the
                        // buffer already holds.
                        if (texU >= -235520 && texU < 235520) {
                            int texCol;
                            if ((texCol = texU >> 9 & floorTextureMask) > floorTextureLimit) {
                                texCol -= 4;
                            }

                            backGraphics.drawRegion(floorTexture, texCol, texRow, 4, 4, 0, screenX, screenY, 20);
                        }

                        texU += step;
                        // Wraps at the buffer edge: 140 becomes -4 here and 0 after the loop's +=
                        // 4.
                        if (screenX + 4 >= 144) {
                            screenX -= 144;
                        }
                    }

                    // Keeps numerator and denominator equal to their start formulas for the next
                    // row, 4 pixels lower: 4 × -39673 = -158692 and 4 × 211 = 844.
                    numerator -= 158692;
                    denominator += 844;
                    if (screenY + 4 >= 176) {
                        screenY -= 176;
                    }
                }

            }
        }
    }

    private static final void drawTiles(int left, int top, int right, int bottom) {
        if (left != right && top != bottom) {
            // Input in 4-pixel units is widened to whole tiles: left 5 and right 13 cover pixels
            // 20 to 52, so tileX is 1 and columns is ((52 + 15) >> 4) - 1 = 3, tiles 1 to 3.
            // startX rounds down to a tile edge so it matches that tile's buffer slot.
            int startX = (left << 2 & -16) % 144;
            int screenY = (top << 2 & -16) % 176;
            int tileX = left >> 2;
            int tileY = top >> 2;
            int columns = ((right << 2) + 16 - 1 >> 4) - tileX;
            int rows = ((bottom << 2) + 16 - 1 >> 4) - tileY;

            int cell;
            for (cell = tileX + tileY * mapWidth; rows-- > 0; screenY += 16) {
                int screenX = startX;

                for (int remaining = columns; remaining-- > 0; screenX += 16) {
                    int tile;
                    // Empty cells draw nothing, leaving the floor drawn before visible.
                    if ((tile = tileIndices[cell] & 255) != emptyTileIndex) {
                        // Tile index ranges: above lastMidTile uses the high sheet, 79 and up
                        // the mid sheet, below 79 the low sheet.
                        if (tile > lastMidTile) {
                            // Each sheet is one column of 16x16 tiles, so tile n of a sheet starts
                            // at y = n × 16.
                            backGraphics.drawRegion(tileSheetHigh, 0, tile - lastMidTile - 1 << 4, 16, 16, tileTransforms[cell], screenX, screenY, 20);
                        } else if (tile >= 79) {
                            backGraphics.drawRegion(tileSheetMid, 0, tile - 79 << 4, 16, 16, tileTransforms[cell], screenX, screenY, 20);
                        } else {
                            backGraphics.drawRegion(tileSheetLow, 0, tile << 4, 16, 16, tileTransforms[cell], screenX, screenY, 20);
                        }
                    }

                    ++cell;
                    if (screenX + 16 >= 144) {
                        screenX -= 144;
                    }
                }

                // Moves from one past the row's last drawn cell to the first drawn cell of the
                // next map row.
                cell += mapWidth - columns;
                if (screenY + 16 >= 176) {
                    screenY -= 176;
                }
            }

        }
    }

    public static final void render() {
        // The view in 4-pixel units, with right and bottom rounded up so a partly visible unit is
        // included.
        int left = originX - League.cameraX >> 2;
        int top = originY - League.cameraY >> 2;
        int right = originX - League.cameraX + 128 + 4 - 1 >> 2;
        int bottom = originY - League.cameraY + 160 + 4 - 1 >> 2;
        int spanTop;
        int spanBottom;
        // Redraw only the strips of the wrapped back buffer that came into view
        if (left != prevLeft || top != prevTop || right != prevRight || bottom != prevBottom) {
            // On overlap the missing area splits into a full-width strip above or below, then a
            // strip at the left or right over only the rows both views share, so nothing is drawn
            // twice. An edge that did not move gives an empty strip, which drawFloor and drawTiles
            // skip.
            if (left < prevRight && right > prevLeft && top < prevBottom && bottom > prevTop) {
                if (top < prevTop) {
                    drawFloor(left, top, right, prevTop);
                    drawTiles(left, top, right, prevTop);
                    spanTop = prevTop;
                    spanBottom = bottom;
                } else {
                    drawFloor(left, prevBottom, right, bottom);
                    drawTiles(left, prevBottom, right, bottom);
                    spanTop = top;
                    spanBottom = prevBottom;
                }

                if (left < prevLeft) {
                    drawFloor(left, spanTop, prevLeft, spanBottom);
                    drawTiles(left, spanTop, prevLeft, spanBottom);
                } else {
                    drawFloor(prevRight, spanTop, right, spanBottom);
                    drawTiles(prevRight, spanTop, right, spanBottom);
                }
            } else {
                drawFloor(left, top, right, bottom);
                drawTiles(left, top, right, bottom);
            }

            prevLeft = left;
            prevRight = right;
            prevTop = top;
            prevBottom = bottom;
        }

        // The screen is assembled from four ring-buffer pieces meeting at (offsetX, offsetY). If
        // the view's left edge is map pixel 20, offsetX is 124 and wrapX 20, so buffer columns 20
        // to 143 fill screen columns 0 to 123 and columns 0 to 3 fill 124 to 127.
        int offsetX;
        if ((offsetX = (League.cameraX - originX) % 144) < 0) {
            offsetX += 144;
        }

        int offsetY;
        if ((offsetY = (League.cameraY - originY) % 176) < 0) {
            offsetY += 176;
        }

        int visibleWidth = 128 - offsetX;
        int visibleHeight = 160 - offsetY;
        int wrapX = 144 - offsetX;
        int wrapY = 176 - offsetY;
        // Anchors 20, 24, 36 and 40 are TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT, so each
        // piece is placed by its corner at the meeting point. A negative visible size puts that
        // point past the screen edge, and the pieces beyond it are skipped.
        if (visibleHeight >= 0) {
            if (visibleWidth >= 0) {
                GameCanvas.graphics.drawRegion(backBuffer, 0, 0, visibleWidth, visibleHeight, 0, offsetX, offsetY, 20);
            }

            GameCanvas.graphics.drawRegion(backBuffer, wrapX, 0, offsetX, visibleHeight, 0, offsetX, offsetY, 24);
        }

        if (visibleWidth >= 0) {
            GameCanvas.graphics.drawRegion(backBuffer, 0, wrapY, visibleWidth, offsetY, 0, offsetX, offsetY, 36);
        }

        GameCanvas.graphics.drawRegion(backBuffer, wrapX, wrapY, offsetX, offsetY, 0, offsetX, offsetY, 40);
    }

    /**
     * x and y are screen pixels; origin + screen - camera gives the map pixel and >> 4 its tile,
     * so x 40 with originX 0 and cameraX -8 reads column 3.
     */
    public static final byte tileAt(int x, int y) {
        return tileIndices[((originX + x - League.cameraX >> 4) + (originY + y - League.cameraY >> 4) * mapWidth)];
    }
}
