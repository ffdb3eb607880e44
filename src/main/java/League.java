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
        return null;
    }

    public static final short[] loadShorts(int offset, int byteLength) {
        return null;
    }
}
