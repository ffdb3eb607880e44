import javax.microedition.lcdui.Image;

/**
 * The match: the pieces, the picture of play the AI reads, the match flow, the camera and the
 * drawing.
 */
public final class League {
    public static Piece[] sprites;
    /**
     * The side-0 piece the player controls.
     */
    public static Piece currentTarget;
    /**
     * The last piece to touch or hold the ball.
     */
    public static Piece bossTarget;
    /**
     * The last piece to kick the ball.
     */
    public static Piece currentPiece;
    public static Piece activePiece;
    public static Piece bossPiece;
    public static Piece focusPiece;
    public static Piece[] bestTargets;
    public static Piece[] items;
    public static Piece[] candidatePieces;
    public static int[] candidateIndices;
    public static int[][] candidateCosts;
    public static int[][] moveScores;
    public static short[] heatMap;
    public static byte[] heatLevels;
    /**
     * The offside line per side, as an x coordinate.
     */
    public static int[] lineX;
    /**
     * The grid column of lineX.
     */
    public static int[] angleTable;
    public static byte[][] orderTable;
    public static int cursorX;
    public static int cursorY;
    public static int[] deltas;
    public static int phase;
    public static int phase2;
    public static int lastPhase;
    /**
     * The side in possession.
     */
    public static int messageTimer;
    public static int bonusTotal;
    public static int flags;
    public static int animFlags;
    public static Object pendingEvent;
    public static boolean finished;
    public static boolean mirrored;
    public static boolean paused;
    public static boolean redraw;
    public static boolean moveActive;
    public static boolean locked;
    public static int startX;
    public static int[][] laneRefs;
    public static int[] levelSettings;
    public static int[][] levelTable;
    public static int levelIndex;
    public static int levelNumber;
    public static int[][] offsetRefs;
    public static int frameCount;
    public static byte[] bufferBytes;
    public static int cameraX;
    public static int cameraY;
    /**
     * Screen x and y written by projectToScreen.
     */
    public static int playerX;
    public static int lastInput;
    public static Image markerImage;
    public static Image frameImage;
    public static byte[] dataA;
    public static Image overlayImage;
    public static byte[] dataB;
    public static Image[] digitImages;
    public static byte[][] digitBytes;
    public static Image[] hudImages;
    public static byte[] hudBytes;
    public static Image[] iconImages;
    public static byte[] iconBytes;
    /**
     * Which entries of the sprite-part directory in "/d" are images (the rest are record tables).
     */
    private static final boolean[] partIsImage = {false, true, false, false, false, true, true, true,
            false, true, true, true, false, true, true, true, true, false, true, false, true, true};

    /**
     * Loads the match's images and tables.
     */
    public static final void startMatch() {
        loadData();
    }

    /**
     * Reads "/d": the movement table at 0, the keeper table at 866, the formations at 1622 and the
     * sprite parts listed in the directory at 2134; the pieces' animation data stays open for
     * Piece.loadSprites until the pieces are configured. The directory holds 22 big-endian
     * (offset, length) pairs: 0 dataA, 1 frameImage, 2 to 4 digitBytes, 5 to 7 digitImages, 8
     * hudBytes, 9 to 11 hudImages, 12 iconBytes, 13 to 16 iconImages, 17 dataB, 18 overlayImage,
     * 19 the ball's records and 20 its image, 21 markerImage.
     */
    static final void loadData() {
        GameCanvas.openResource("/d");
        Piece.reset();
        Piece.loadAnimTable();
        bufferBytes = loadBytes(866, 756);
        byte[] directory = loadBytes(2134, 88);
        Image[] images = new Image[22];
        byte[][] records = new byte[22][];
        for (int entry = 0; entry < 22; ++entry) {
            int offset = (directory[entry << 2] & 255) << 8 | directory[(entry << 2) + 1] & 255;
            int length = (directory[(entry << 2) + 2] & 255) << 8 | directory[(entry << 2) + 3] & 255;
            if (partIsImage[entry]) {
                images[entry] = GameCanvas.createImageFrom(offset, length);
            } else {
                records[entry] = loadBytes(offset, length);
            }
        }
        dataA = records[0];
        frameImage = images[1];
        digitBytes = new byte[][]{records[2], records[3], records[4]};
        digitImages = new Image[]{images[5], images[6], images[7]};
        hudBytes = records[8];
        hudImages = new Image[]{images[9], images[10], images[11]};
        iconBytes = records[12];
        iconImages = new Image[]{images[13], images[14], images[15], images[16]};
        dataB = records[17];
        overlayImage = images[18];
        Effects.pointerBytes = records[19];
        Effects.pointerImage = images[20];
        markerImage = images[21];
        // The formation records, with their link lists at offsets within the same block.
        GameCanvas.loadPackedA(1622, 512);
        GameCanvas.imageData = GameCanvas.dataBuffer;
    }

    /**
     * One logic tick of the match.
     */
    public static final void tick() {
    }

    /**
     * Draws the frame into GameCanvas.graphics.
     */
    public static final void draw() {
    }

    /**
     * Effects reports the ball over a line.
     */
    static final void ballOut(int line, int x, int y, Piece toucher) {
    }

    public static final void setTileOrigin(int cell) {
    }

    public static final int toTileIndex(int x, int y) {
        return 0;
    }

    public static final void notifyEvent(int event) {
    }

    /**
     * A foul by offender at (x, y).
     */
    public static final void selectTarget(Piece offender, int x, int y, boolean knockedDown) {
    }

    public static final void setSide(int side, boolean restart) {
    }

    public static final void setState(int newPhase) {
    }

    public static final void projectToScreen(int x, int y, int z, boolean mirror) {
    }

    public static final byte[] loadBytes(int offset, int length) {
        return GameCanvas.readBytes(offset, length);
    }

    /**
     * byteLength / 2 big-endian shorts.
     */
    public static final short[] loadShorts(int offset, int byteLength) {
        byte[] bytes = GameCanvas.readBytes(offset, byteLength);
        short[] shorts = new short[byteLength >> 1];
        for (int i = 0; i < shorts.length; ++i) {
            shorts[i] = (short) ((bytes[i << 1] & 255) << 8 | bytes[(i << 1) + 1] & 255);
        }
        return shorts;
    }
}
