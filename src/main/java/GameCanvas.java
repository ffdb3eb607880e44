import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen: runs the game thread, reads the keys, loads the packed resources and holds the
 * options.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Graphics of the frame being drawn, with the 128x160 view at its top left.
     */
    public static Graphics graphics;
    public static byte[] dataBuffer;
    public static byte[] auxBuffer;
    /**
     * Formation records, 32 bytes each, as initTeamLayout reads them.
     */
    public static byte[] imageData;
    /**
     * The options; [row][0] is the current value.
     */
    public static int[][] choiceTable;
    /**
     * Per team; [team][2] is the formation id.
     */
    public static int[][] bonusTables;
    /**
     * The tick counter, one up every logic tick.
     */
    public static int animFlags;
    public static int animFrame;
    public static int frameCounter;
    public static int screenId;
    /**
     * 0 in normal play; anything else blocks input and kicks.
     */
    public static int messageTimer;
    /**
     * Keys held.
     */
    public static int keyState;
    /**
     * Keys pressed this tick.
     */
    public static int keyState2;
    /**
     * Keys released this tick.
     */
    public static int keysPrevious;
    /**
     * Keys held, as the direction code reads them.
     */
    public static int heldKeys;
    /**
     * Keys double-tapped, kept while they are held.
     */
    public static int mode;

    public GameCanvas(MusicMidlet midlet) {
    }

    public final void run() {
    }

    protected final void paint(Graphics g) {
    }

    public static final void openResource(String name) {
    }

    public static final void loadPackedA(int offset, int length) {
    }

    public static final void loadPackedB(int offset, int length) {
    }

    public static final byte[] readBytes(int offset, int length) {
        return null;
    }

    public static final void releaseData() {
    }

    public static final Image createImageFrom(int offset, int length) {
        return null;
    }

    public static final Image createImageWithCrc(int crcPos) {
        return null;
    }

    public static final int decodeIndex(int id) {
        return 0;
    }

    public static final void collectGarbage() {
    }
}
