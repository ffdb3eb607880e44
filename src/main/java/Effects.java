import javax.microedition.lcdui.Image;

/**
 * The ball: its state, its flight and roll, the kick call, the prediction the pieces aim with,
 * and its sprite.
 */
public final class Effects {
    public static int ballX;
    public static int ballY;
    /**
     * Height; 36 is on the ground.
     */
    public static int ballHeight;
    public static int focusVelX;
    public static int focusVelY;
    public static int focusVelZ;
    /**
     * The piece holding the ball, or null while it is loose.
     */
    public static Piece ballOwner;
    /**
     * The piece whose sprite draws the ball as its part 6.
     */
    public static Piece lockedPiece;
    /**
     * The predicted x, y and height that selectFrame sets.
     */
    public static int sourceX;
    public static int sourceY;
    public static int depthValue;
    /**
     * Scratch point of a keeper's hands.
     */
    public static int nextX;
    public static int nextY;
    public static int nextZ;
    public static Image pointerImage;
    public static byte[] pointerBytes;

    /**
     * Puts the ball's state n ticks ahead into sourceX, sourceY and depthValue.
     */
    public static final void selectFrame(int n) {
    }

    /**
     * The ball is kicked by the piece with its aim vector.
     */
    public static final void setFocus(Piece kicker, boolean keyFrame) {
    }

    public static final void spawnAt(int x, int y, int z, boolean keepVelocity) {
    }

    /**
     * A keeper's punch.
     */
    public static final void addTrail(Piece keeper) {
    }

    public static final void setOrigin(int screenX, int screenY) {
    }

    public static final boolean rollChance(int percent) {
        return false;
    }
}
