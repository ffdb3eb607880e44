import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The ball: its state, its flight and roll, the kick call, the prediction the pieces aim with,
 * and its sprite. Field units are 256 a metre; a height of 36 is the ball on the ground.
 */
public final class Effects {
    /**
     * Height of the ball lying on the ground.
     */
    static final int GROUND = 36;
    /**
     * Fall per tick squared; planKick's lob (vz = 4 * sqrt(rise)) assumes it.
     */
    static final int GRAVITY = 8;
    /**
     * Ticks the prediction reaches, as far as League's ball race looks.
     */
    static final int PATH_TICKS = 40;
    /**
     * Goal line and touchline.
     */
    static final int GOAL_LINE = 13440;
    /**
     * 52.5 m and 34 m from the centre spot, a pitch of 105 by 68 m.
     */
    static final int TOUCHLINE = 8704;
    /**
     * Half the width between the posts (7.32 m) and the height of the bar (2.44 m above the
     * ground).
     */
    static final int POST_Y = 937;
    static final int BAR_HEIGHT = GROUND + 625;
    /**
     * How far in front of its owner a ball lies on the tick he takes it.
     */
    static final int FEET = 96;
    /**
     * What League is told when the ball leaves the field.
     */
    static final int OUT_TOUCHLINE = 0;
    static final int OUT_GOAL_LINE = 1;
    static final int OUT_GOAL = 2;
    public static int ballX;
    public static int ballY;
    /**
     * Height; 36 is on the ground.
     */
    public static int ballHeight = GROUND;
    public static int ballVelX;
    public static int ballVelY;
    public static int ballVelZ;
    /**
     * The piece holding the ball, or null while it is loose.
     */
    public static Piece ballOwner;
    /**
     * The piece whose sprite draws the ball as its part 6, and writes its x and y while it does.
     */
    public static Piece lockedPiece;
    /**
     * The predicted x, y and height that predict sets.
     */
    public static int predictedX;
    public static int predictedY;
    public static int predictedHeight;
    /**
     * Scratch point of a keeper's hands.
     */
    public static int handsX;
    public static int handsY;
    public static int handsHeight;
    public static Image ballImage;
    public static byte[] ballRecords;
    /**
     * The path the ball takes over the next PATH_TICKS ticks, entry 0 being now.
     */
    private static final int[] pathX = new int[PATH_TICKS + 1];
    private static final int[] pathY = new int[PATH_TICKS + 1];
    private static final int[] pathZ = new int[PATH_TICKS + 1];
    /**
     * The last piece to kick the ball, and the tick it did.
     */
    private static Piece kicker;
    private static int kickTick;
    /**
     * Set once League has taken the ball as out, until the ball is placed again.
     */
    private static boolean dead;
    private static int screenX;
    private static int screenY;
    /**
     * The ball's motion as step works on it: x, y, height, velocity x, y, z, then the roll's
     * direction (a vector and its length) and speed.
     */
    private static final int[] motion = new int[10];
    private static final int[] path = new int[10];

    /**
     * Puts the ball at a point, stopped unless keepVelocity, and loose.
     */
    public static final void placeAt(int x, int y, int z, boolean keepVelocity) {
        ballX = x;
        ballY = y;
        ballHeight = z;
        if (!keepVelocity) {
            ballVelX = ballVelY = ballVelZ = 0;
        }
        ballOwner = null;
        lockedPiece = null;
        dead = false;
        buildPath();
    }

    /**
     * One tick: an owned ball stays where its owner's sprite put it (in front of him on the tick
     * he takes it), a loose one flies, falls, bounces and rolls. Then the owner is the last
     * toucher, the lines are checked and the path is rebuilt.
     */
    static final void tick() {
        // Kicks happen in the pieces' ticks after this one, and tickCount rises after each logic
        // tick. A ball kicked in tick 100 therefore cannot be owned by its kicker in ticks 101 and
        // 102.
        if (ballOwner == kicker && ballOwner != null && GameCanvas.tickCount - kickTick <= 2) {
            // The kicker does not pick the ball straight back up on the next tick; a pickup in
            // that tick is seen here, one tick later.
            ballOwner = null;
        }
        if (ballOwner != null) {
            ballVelX = ballVelY = ballVelZ = 0;
            if (lockedPiece != ballOwner) {
                // The owner's sprite draws the ball from now on and writes its x and y; until it
                // does, the ball lies in front of him, a keeper's toward the pitch, which turns
                // him to face it.
                lockedPiece = ballOwner;
                if ((ballOwner.flags & 1) != 0) {
                    ballX = ballOwner.posX + (ballOwner.side == 0 ? FEET : -FEET);
                    ballY = ballOwner.posY;
                } else {
                    // The >> 8 brings cos and sin back from 256ths, so the ball lies FEET along
                    // the heading.
                    ballX = ballOwner.posX + (Rng.cos(ballOwner.heading) * FEET >> 8);
                    ballY = ballOwner.posY + (Rng.sin(ballOwner.heading) * FEET >> 8);
                }
            }
            League.lastToucher = ballOwner;
        } else {
            load(motion);
            step(motion);
            ballX = motion[0];
            ballY = motion[1];
            ballHeight = motion[2];
            ballVelX = motion[3];
            ballVelY = motion[4];
            ballVelZ = motion[5];
        }
        checkLines();
        buildPath();
    }

    /**
     * Takes the ball's position and velocity into a motion, keeping its roll unless the velocity
     * was changed from outside since.
     */
    private static void load(int[] state) {
        state[0] = ballX;
        state[1] = ballY;
        state[2] = ballHeight;
        // An unchanged velocity means only step has written it since the last load, so the roll's
        // own speed in [9] is kept. Taking it from the rounded velocity every tick would let the
        // speed creep.
        if (state[3] != ballVelX || state[4] != ballVelY) {
            state[3] = ballVelX;
            state[4] = ballVelY;
            roll(state);
        }
        state[5] = ballVelZ;
    }

    /**
     * The roll goes on in the direction of the velocity, at its speed.
     */
    private static void roll(int[] state) {
        state[6] = state[3];
        state[7] = state[4];
        // A stopped ball gives 0 for both. step then never divides by [8], because with
        // rollingFriction above 0 a speed of 0 takes the stopping branch.
        state[8] = state[9] = Rng.length(state[3], state[4]);
    }

    /**
     * The physics of one tick. The height follows z += vz - 4, vz -= 8, which is exact for a fall
     * of 8 per tick squared. On the ground the speed drops by League.rollingFriction a tick and the
     * ball moves by the mean of the old and new speed, so v * v = 2 * rollingFriction * d holds to
     * the unit; the velocity is taken from the roll's direction each tick, so it does not drift.
     */
    private static void step(int[] state) {
        // A ball on the ground with an upward vz takes off again.
        if (state[2] > GROUND || state[5] > 0) {
            state[0] += state[3];
            state[1] += state[4];
            // From the ground at vz 32, the heights run 64, 84, 96, 100. The peak is 36 + 32 * 32
            // / 16, the vz * vz / 16 rise that planKick's lob relies on.
            state[2] += state[5] - (GRAVITY >> 1);
            state[5] -= GRAVITY;
            if (state[2] <= GROUND) {
                state[2] = GROUND;
                // A bounce keeps half the fall speed and loses a fifth of the roll; a slow one
                // settles.
                state[5] = -state[5] >> 1;
                if (state[5] < 2 * GRAVITY) {
                    state[5] = 0;
                }
                // Division truncates toward zero, so both signs lose the same share: 100 becomes
                // 80 and -100 becomes -80.
                state[3] -= state[3] / 5;
                state[4] -= state[4] / 5;
                roll(state);
            }
            return;
        }
        state[5] = 0;
        int speed = state[9];
        int slower = speed - League.rollingFriction;
        // On its last tick the ball moves half the old velocity, the mean of it and 0.
        if (slower <= 0) {
            state[0] += state[3] >> 1;
            state[1] += state[4] >> 1;
            state[3] = state[4] = 0;
            roll(state);
        } else {
            // Along an axis from speed 40 with friction 4, the ball travels 38, 34, ..., 6, then 2
            // on the stopping tick. That is 200 in all, and 40 * 40 = 2 * 4 * 200.
            int travel = speed + slower >> 1;
            state[0] += scale(state[6], travel, state[8]);
            state[1] += scale(state[7], travel, state[8]);
            state[3] = scale(state[6], slower, state[8]);
            state[4] = scale(state[7], slower, state[8]);
            state[9] = slower;
        }
    }

    /**
     * value * numerator / denominator, rounded to the nearest, so that the direction of a rolling
     * ball does not drift.
     */
    private static int scale(int value, int numerator, int denominator) {
        long product = (long) value * numerator;
        // Halves round away from zero: 7 * 3 / 2 gives 11 and -7 * 3 / 2 gives -11.
        return (int) ((product + (product < 0 ? -(denominator >> 1) : denominator >> 1)) / denominator);
    }

    /**
     * Tells League once when the ball has wholly crossed a touchline or a goal line; between the
     * posts and under the bar it is a goal for the side attacking that end (side 0 attacks +x).
     */
    private static void checkLines() {
        if (dead) {
            return;
        }
        // The goal line is tried first, so a ball past both lines at a corner counts as over the
        // goal line.
        if (ballX > GOAL_LINE || ballX < -GOAL_LINE) {
            int line = OUT_GOAL_LINE;
            // A ball exactly on a post's y, or at the bar's height, is not a goal.
            if (ballY < POST_Y && ballY > -POST_Y && ballHeight < BAR_HEIGHT) {
                line = OUT_GOAL;
            }
            // A false from ballOut leaves dead clear, so the lines are tried again next tick.
            dead = League.ballOut(line, ballX, ballY, League.lastToucher);
        } else if (ballY > TOUCHLINE || ballY < -TOUCHLINE) {
            dead = League.ballOut(OUT_TOUCHLINE, ballX, ballY, League.lastToucher);
        }
    }

    /**
     * Rebuilds the predicted path from the ball's present state.
     */
    static final void buildPath() {
        load(motion);
        // Stepping a copy leaves motion's roll state for the next tick as it is.
        System.arraycopy(motion, 0, path, 0, 10);
        for (int n = 0; n <= PATH_TICKS; ++n) {
            pathX[n] = path[0];
            pathY[n] = path[1];
            pathZ[n] = path[2];
            // With an owner, every entry holds the same point.
            if (ballOwner == null) {
                step(path);
            }
        }
    }

    /**
     * Puts the ball's state n ticks ahead into predictedX, predictedY and predictedHeight.
     */
    public static final void predict(int n) {
        // A larger n gives the last entry; race asks for PATH_TICKS + 1 when nobody reaches the
        // path.
        if (n > PATH_TICKS) {
            n = PATH_TICKS;
        }
        predictedX = pathX[n];
        predictedY = pathY[n];
        predictedHeight = pathZ[n];
    }

    /**
     * The ball is kicked by the piece: its velocity becomes the piece's aim vector, it is loose,
     * and the piece is the last to kick and to touch it.
     */
    public static final void kick(Piece piece, boolean keyFrame) {
        ballVelX = piece.kickVelX;
        ballVelY = piece.kickVelY;
        ballVelZ = piece.kickVelZ;
        release(piece);
    }

    /**
     * The ball leaves the piece that played it: loose, with the piece the last to kick and to
     * touch it.
     */
    private static void release(Piece piece) {
        ballOwner = null;
        lockedPiece = null;
        kicker = piece;
        // tick() reads this for the kicker's two-tick hold-off.
        kickTick = GameCanvas.tickCount;
        League.lastKicker = piece;
        League.lastToucher = piece;
        buildPath();
    }

    /**
     * A keeper's punch: the ball flies on at half its speed, at least 64 a tick, away from the
     * middle of his goal, and rises.
     */
    public static final void punch(Piece keeper) {
        int goalX = keeper.side == 0 ? -GOAL_LINE : GOAL_LINE;
        // A ball coming at 200 leaves at 100. One at 80 would leave at 40, so it is raised to 64.
        int speed = Rng.length(ballVelX, ballVelY) >> 1;
        if (speed < 64) {
            speed = 64;
        }
        // This is the angle from the middle of his own goal line to the ball, so the ball carries
        // on away from the goal.
        int away = Rng.angle(ballX - goalX, ballY);
        ballVelX = Rng.cos(away) * speed >> 8;
        ballVelY = Rng.sin(away) * speed >> 8;
        // A vz of 32 lifts the ball 64 at the top of its flight.
        ballVelZ = 4 * GRAVITY;
        release(keeper);
    }

    /**
     * The ball's screen point, as a piece's sprite leaves it.
     */
    public static final void setScreenPoint(int x, int y) {
        screenX = x;
        screenY = y;
    }

    /**
     * True with the given chance in a hundred.
     */
    public static final boolean rollChance(int percent) {
        return Rng.random(100) < percent;
    }

    /**
     * Draws the loose ball and its shadow; a carried ball is drawn by its carrier's sprite.
     */
    static final void draw() {
        if (lockedPiece != null) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        // The shadow stays at ground height under the ball, so it parts from the ball as the ball
        // rises.
        League.projectToScreen(ballX, ballY, GROUND, League.mirrored);
        g.setColor(0x204020);
        g.fillRect(League.projectedX - 2, League.projectedY - 1, 4, 2);
        League.projectToScreen(ballX, ballY, ballHeight, League.mirrored);
        setScreenPoint(League.projectedX, League.projectedY);
        // Record 1 of the ball's records is the ball itself, drawn with its centre a pixel above
        // the point.
        int width = ballRecords[6] & 255;
        int height = ballRecords[7] & 255;
        g.drawRegion(ballImage, ballRecords[4] & 255, ballRecords[5] & 255, width, height, 0,
                screenX - (width >> 1), screenY - height + 1, Graphics.TOP | Graphics.LEFT);
    }
}
