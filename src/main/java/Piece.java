/**
 * A field piece: runs its per-frame behaviour state machine, then steering, speed limits and
 * the choice of movement animation. Its velocity (velX, velY) is cos/sin(heading) * speed >> 8,
 * and its try* routines issue commands through issueCommand with the state to return to.
 * <p>
 * One unit of the two sides in League.pieces. Slots 0..10 belong to team 0 and slots 11..21 to
 * team 1. Slot 0 or 11 is the team's base piece, and the next ten slots hold the members.
 */
public final class Piece {

    private static int riseSpeedScale = Rng.sqrt(4096);
    private static int flightTimeScale = Rng.sqrt(4194304);
    private static final int wideArcThreshold = Rng.cos(80);
    private static final int arcThreshold = Rng.cos(32);
    /**
     * Fixed-point slope with 8 fractional bits: the difference arcThreshold - wideArcThreshold
     * spread over 142 steps. Static initializers run in textual order, so wideArcThreshold and
     * arcThreshold must stay declared above this line. 142 is 355 - 213, the width of the power
     * ramp in isKickAngleAllowed, so the threshold reaches arcThreshold at power 355 (up to
     * rounding).
     */
    private static final int arcThresholdSlope = ((arcThreshold - wideArcThreshold) << 8) / 142;
    private static final int passAimLimit = Rng.cos(32);
    /**
     * This is the limit for sin(setPieceAngle) in state 9.
     */
    private static final int goalKickAimLimit = Rng.sin(16);
    /**
     * This is the 36-step cone half-width that splits forward, sideways and backward motion; state
     * 33 also uses it as a facing test.
     */
    private static final int cosLimit = Rng.cos(36);
    public int side;
    public int teamStart;
    public int indexInTeam;
    public int health;
    public final int id;
    public byte[] stats = new byte[6];
    public int appearance;
    public int depth;
    public byte armorFlags;
    public byte stance;
    public Piece partner;
    public String name;
    public static int leftKeyMask;
    public static int rightKeyMask;
    public int flags;
    public int posX;
    public int posY;
    public int passTargetX;
    public int passTargetY;
    public int velX;
    public int velY;
    public int speed;
    public int heading;
    public int cell;
    private static int holdTicks;
    private int ballDx;
    private int ballDy;
    public int ballDistance;
    private static int lastTouchTick;
    public Piece markedOpponent;
    public byte mark;
    public boolean destroyed;
    public int markerFlags;
    public static final int[] layoutIds = new int[2];
    /**
     * Holds two signed bytes per sprite index, x then y, in layout units. Entry i sits at offsets
     * 2i and 2i+1, so team 1 starts at offset 22.
     */
    public static byte[] layoutPoints;
    /**
     * Per team, the link bytes built by initTeamLayout. The low nibble and the high nibble are
     * member offsets from the team base.
     */
    private static final byte[][] layoutLinks = new byte[2][];
    /**
     * Per team, the rest length of each link in the same order, in layout units shifted left by 8.
     */
    private static final int[][] linkRestLengths = new int[2][];
    /**
     * Per team: x range, min x, y range, min y of the member layout.
     */
    public static final int[][] layoutBounds = new int[2][4];
    public int homeX;
    public int homeY;
    private int diveAngle;
    private int diveScale;
    /**
     * This is the choice made in states 11 and 36: 0 evades, and 1 to 4 select the command issued.
     */
    private static int penaltyDive;
    /**
     * This is set when a charge starts in states 7 and 28. States 11 and 36 then steer for ±13184
     * with only the goal force.
     */
    private static boolean penaltyStarted;
    public static int liftedPassDistance;
    public static int groundPassRange;
    public static int passArrivalSpeedSquared;
    public static int liftedPassSpeedDrop;
    public int ballFlags;
    private static int lastInputTick;
    private static int inputState;
    private static int firePressTicks;
    public static int kickCharge;
    private static int shotSide;
    private static int reachCheckTick;
    private static Piece reachCheckPiece;
    private static boolean ballInReach;
    /**
     * aimDx, aimDy, aimDz and launchSpeed are static, so every piece shares one aim vector.
     * Each caller sets them, or calls planKick or findPassReceiver to set them, immediately before
     * startKick reads them. Any call in between that also aims overwrites them.
     */
    private static int aimDx;
    private static int aimDy;
    private static int aimDz;
    private static int launchSpeed;
    private static int aimDistance;
    private static int aimDot;
    public int kickVelX;
    public int kickVelY;
    public int kickVelZ;
    private static Piece returnPassTarget;
    private static Piece runner;
    private static int[] runPoint = new int[2];
    public byte staminaType;
    public int stamina;
    public AnimatedSprite sprite;
    /**
     * The sprite row, 0..4, set by chooseFrame and used by placeSprite.
     */
    private int spriteRow = 2;
    private static byte[] outfieldAnimData;
    private static byte[] keeperAnimData;
    private static short[] outfieldAnimTable;
    private static short[] keeperAnimTable;
    public int previousState = -1;
    /**
     * -1 means no state yet. The state-change switch runs whenever requestedState differs from
     * state.
     */
    public int state = -1;
    public int requestedState = -1;
    private int returnState = -1;
    private int stateTimer;
    private int patrolIndex;
    /**
     * These are four (x, y) legs of the patrol in state 30, read in pairs from an even index. They
     * sum to (0, 0).
     */
    private static final int[] patrolOffsets = {1024, 0, -512, 512, 0, -1024, -512, 512};
    public static Piece celebrationLeader;
    public int celebrationStyle;
    public static int gatherX;
    public static int gatherY;
    public static int gatherSpread;
    public int pathStep;
    /**
     * This is the walk-in order for state 12, scanned from its last entry. It reverses indices 0
     * to 9, while 10 maps to itself.
     */
    public static final int[] walkOnOrder = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10};
    /**
     * These are the walk-in waypoints per side, four (x, y) points each. A walk starts on the
     * first point.
     */
    private static final int[][][] walkOnPath = {{{16233, 11175}, {16232, 11682}, {14044, 8123}, {176, 8487}},
            {{16738, 11175}, {16743, 11682}, {14060, 7497}, {14060, 7497}}};
    private static int kickType;
    /**
     * This is the approach angle around the ball shared by states 3, 8, 9 and 19, in 256 steps
     * per turn.
     */
    private static int setPieceAngle;
    public int action;
    private static short[][][] actionSteps;
    private int boostSpeed;
    private int pieceForces;
    private int disabledForces;
    private static int[] teamForces = new int[2];
    private Piece facePiece;
    private int facePointX;
    private int facePointY;
    private int facingMode;
    private int moveSpeed;
    private static int maxSpeed;
    private int targetX;
    private int targetY;
    /**
     * When true, targetX/targetY is a point to reach; when false, it is only a direction.
     */
    private boolean goalIsPoint;
    private boolean braking;
    private int targetDistance;
    private int cooldown;
    private int impulseX;
    private int impulseY;
    private int opponentPushX;
    private int opponentPushY;
    private int formationForceX;
    private int formationForceY;
    /**
     * Per side, entries 0 and 1 are a point on the line (startX, startY) and entries 2 and 3 its
     * unit direction scaled by 256; the line force reads them.
     */
    private static final int[][] teamLine = new int[2][4];
    /**
     * Each piece has one bit here, at indexInTeam + teamStart, set while the line force pushes it
     * back by more than 128.
     */
    private static int overLineMask;
    /**
     * This is the keep-out radius per side, compared with ballDistance by the keep-out force and
     * with distance from the origin in state 24.
     */
    private static final int[] keepOutRadius = new int[2];
    /**
     * Each piece has one bit here, set while it is more than 128 inside the keep-out radius.
     */
    private static int insideKeepOutMask;
    /**
     * Each piece has one bit here, set while it is more than 128 outside the field limits.
     */
    private static int outOfBoundsMask;

    public Piece(final int id){
        this.id = id;
        stamina = 65536;
    }

    /**
     * Clears only the shared static tables and piece references. Statics such as
     * leftKeyMask, rightKeyMask and layoutIds keep their values.
     */
    public final static void reset() {
        reachCheckPiece = null;
        returnPassTarget = null;
        runner = null;
        celebrationLeader = null;
        outfieldAnimData = null;
        outfieldAnimTable = null;
        keeperAnimData = null;
        keeperAnimTable = null;
        layoutLinks[0] = null;
        layoutLinks[1] = null;
        linkRestLengths[0] = null;
        linkRestLengths[1] = null;
        layoutPoints = null;
        actionSteps = null;
    }

    /**
     * Splits a combined index into a side and a position within it. For example, i = 14 gives side
     * 1, indexInTeam = 3 and teamStart = 11. Any i below 11, including a negative one, lands on
     * side 0.
     */
    public final void configure(int i) {
        // indices from 11 on belong to the second side
        if (i < 11) {
            indexInTeam = i;
            side = 0;
            teamStart = 0;
        } else {
            indexInTeam = i - 11;
            side = 1;
            teamStart = 11;
        }

        // Only the first index of each side (0 or 11) sets bit 1. Nothing here clears it, so
        // calling configure again on the same piece keeps it.
        if (indexInTeam == 0) flags |= 1;
        loadSprites();

        // Both sides start from the same point, whatever the index.
        posX = 0x3840;
        posY = 0x27d8;
        // Reset after loadSprites, so these starting values are the ones the piece keeps after
        // configure.
        cell = -1;
        velX = 0;
        velY = 0;
        facingMode = 2;
    }

    /**
     * This runs one frame for the piece. It applies a pending state change, runs the current
     * state, and then, outside state 38, applies forces, limits speed, picks the animation and
     * moves the piece.
     */
    public final void tickState() {
        // A destroyed piece first leaves its current state for -1. After that, it only clears its
        // force bits on each frame.
        if (destroyed) {
            if (state == -1) {
                // Each piece owns bit indexInTeam + teamStart in overLineMask, insideKeepOutMask
                // and outOfBoundsMask; the shift binds looser than the addition. Waiting states
                // read these masks, so a destroyed piece must clear its bits here or they would
                // stay set and stall those states. Java takes the shift count modulo 32.
                int clearMask = ~(1 << indexInTeam + teamStart);
                overLineMask &= clearMask;
                insideKeepOutMask &= clearMask;
                outOfBoundsMask &= clearMask;
                return;
            }
            requestState(-1, true);
        }
        updateTargeting();
        Piece me = this;
        // This runs only when a new command is pending. First the exit code of the old state runs,
        // then previousState and state are updated, then the entry code of the new state. Entries
        // that break out of the label are finished. Those that use a plain break fall into the
        // standing-still tail.
        stateChange:
        if (requestedState != me.state) {
            // leave the previous state
            switch (me.state) {
                case 0:
                case 2:
                case 13:
                case 18:
                case 33:
                    me.facingMode = 2;
                    break;
                case 3:
                case 4:
                case 7:
                case 8:
                case 11:
                case 20:
                case 21:
                case 22:
                case 23:
                case 28:
                case 29:
                case 30:
                case 31:
                case 36:
                    me.disabledForces = 0;
                    break;
                case 5:
                    resetInput();
                    me.facingMode = 2;
                    me.disabledForces = 0;
                    break;
                case 6:
                case 27:
                    // restartReceiver is set on entering 6 or 27 and cleared on leaving them.
                    League.restartReceiver = null;
                    break;
                case 10:
                case 35:
                    me.endBallInHands();
                    break;
                case 12:
                    me.disabledForces = 0;
                    // pathStep 2 counts as finished in the walk-in wait of state 12, so a piece
                    // leaving 12 early stops holding back the others.
                    me.pathStep = 2;
                    break;
                case 19:
                    // kickType -1 falls to the default of the kick dispatch in state 19, which
                    // only moves on to the next state.
                    kickType = -1;
                    me.disabledForces = 0;
                    break;
                case 25:
                case 32:
                case 37:
                    me.facingMode = 2;
                    me.disabledForces = 0;
                    break;
                case 38:
                    me.finishCommand();
                    break;
                default:
                    break;
            }
            // previousState must take the old state before the entry switch runs, because entry 10
            // reads it.
            me.previousState = me.state;
            me.state = me.requestedState;
            // enter the new state
            switch (me.state) {
                case 0:
                case 2:
                case 15:
                case 17:
                    me.pieceForces = 1;
                    break stateChange;
                case 1:
                    me.pieceForces = 1;
                    me.moveSpeed = 0;
                    resetInput();
                    if (runner != null && runner.side == me.side) {
                        runner = null;
                    }
                    if (returnPassTarget != null && returnPassTarget.side == me.side) {
                        returnPassTarget = null;
                    }
                    break stateChange;
                case 3:
                    me.placeForKickOff();
                    me.pieceForces = 1;
                    me.moveSpeed = 33;
                    me.setDestination(me.posX, me.posY, true, true);
                    me.stateTimer = 0;
                    break stateChange;
                case 4:
                    me.placeForThrowIn();
                    me.stateTimer = 0;
                    break stateChange;
                case 5:
                    me.placeBehindBall();
                    me.stateTimer = 0;
                    break stateChange;
                case 6:
                    me.pieceForces = 1;
                    League.restartReceiver = me;
                    break stateChange;
                case 7:
                case 21:
                    break;
                case 8:
                    me.disabledForces = 96;
                    me.velX = 0;
                    me.velY = 0;
                    me.pieceForces = 1;
                    me.moveSpeed = 33;
                    me.setDestination(me.posX, me.posY, true, true);
                    setPieceAngle = me.heading;
                    break stateChange;
                case 9:
                    me.placeForGoalKick();
                    me.pieceForces = 1;
                    me.moveSpeed = 33;
                    me.setDestination(me.posX, me.posY, true, true);
                    break stateChange;
                case 10:
                    // State 10 is entered only straight from 35. From anywhere else the command is
                    // redirected to 35 and takeBallInHands() runs, while previousState still holds
                    // the real previous state.
                    if (me.previousState != 35) {
                        me.requestedState = 35;
                        me.state = me.requestedState;
                        me.takeBallInHands();
                        break stateChange;
                    }
                    resetInput();
                    me.disabledForces = -2;
                    me.moveSpeed = 33;
                    break stateChange;
                case 11:
                    me.disabledForces = -1;
                    me.pieceForces = 1;
                    me.moveSpeed = 33;
                    me.velX = 0;
                    me.velY = 0;
                    penaltyDive = 0;
                    me.stateTimer = 36;
                    penaltyStarted = false;
                    break stateChange;
                case 12:
                    me.disabledForces = -1;
                    me.pathStep = 0;
                    // This is the lineup spot, (indexInTeam + teamStart - 11) × 256 along x and
                    // 8704 along y. For example, index 14 gives x 768.
                    me.posX = me.indexInTeam + me.teamStart - 11 << 8;
                    me.posY = Effects.TOUCHLINE;
                    break stateChange;
                case 13:
                    me.pieceForces = 1;
                    me.moveSpeed = 83;
                    me.stateTimer = -League.teamTuning[me.side][10];
                    break stateChange;
                case 14:
                    me.pieceForces = 1;
                    me.facingMode = 2;
                    me.stateTimer = League.teamTuning[me.side][8];
                    if (runner != null && runner.side == me.side) {
                        runner = null;
                    }
                    if (returnPassTarget != null && returnPassTarget.side == me.side) {
                        returnPassTarget = null;
                    }
                    break stateChange;
                case 18: {
                    me.stateTimer = 13;
                    // The pause is 13 - (13 >> (4 - stats[3]/4)). stats[3] 0–3 gives 13, 4–7 gives
                    // 12, 8–11 gives 10, 12–15 gives 7 and 16–19 gives 0.
                    int shift = 4 - (me.stats[3] >> 2);
                    me.stateTimer -= 13 >> shift;
                    me.moveSpeed = 0;
                    me.pieceForces = 1;
                    me.setFacePoint(me.posX + Rng.cos(me.heading), me.posY + Rng.sin(me.heading));
                    break stateChange;
                }
                case 19:
                    me.pieceForces = 1;
                    me.disabledForces = -1;
                    me.setDestination(Effects.ballX, Effects.ballY, true, true);
                    me.moveSpeed = 83;
                    break stateChange;
                case 20:
                    me.placeForKickOff();
                    me.pieceForces = 0;
                    me.stateTimer = 45;
                    break stateChange;
                case 22:
                    me.placeForThrowIn();
                    me.stateTimer = 45;
                    break stateChange;
                case 23:
                    me.pieceForces = 0;
                    me.disabledForces = 16;
                    me.posX = 0;
                    if (me.side == 0) {
                        me.posY = 960;
                        me.heading = -64;
                    } else {
                        me.posY = -960;
                        me.heading = 64;
                    }
                    me.updateTargeting();
                    me.velX = 0;
                    me.velY = 0;
                    me.stateTimer = 0;
                    break stateChange;
                case 24:
                    me.disabledForces = 0;
                    me.pieceForces = 32;
                    if (League.lastKicker == null) {
                        me.posX = me.homeX + Rng.random(128) - 64;
                        me.posY = me.homeY + Rng.random(128) - 64;
                        me.velX = 0;
                        me.velY = 0;
                        // This uses the same mask formula as the force section. With disabledForces
                        // 0 and pieceForces 32, the keep-out bit 0x20 is present. A piece dropped
                        // inside the keepOutRadius radius around the origin is moved out along x,
                        // to -keepOutRadius for side 0 and +keepOutRadius for side 1.
                        int enabled = (me.pieceForces | teamForces[me.side]) & ~me.disabledForces;
                        if ((enabled & League.KEEP_OUT) != 0 && Rng.length(me.posX, me.posY) < keepOutRadius[me.side]) {
                            if (me.side == 0) {
                                me.posX = -keepOutRadius[me.side];
                            } else {
                                me.posX = keepOutRadius[me.side];
                            }
                        }
                        me.updateTargeting();
                        me.heading = Rng.angle(me.ballDx, me.ballDy);
                    }
                    break stateChange;
                case 25:
                    me.placeBehindBall();
                    me.stateTimer = 45;
                    break stateChange;
                case 26:
                    me.pieceForces = 1;
                    me.moveSpeed = 33;
                    me.disabledForces = 0;
                    me.stateTimer = 9;
                    me.setDestination(0, 0, false, false);
                    break stateChange;
                case 27:
                    me.pieceForces = 1;
                    me.moveSpeed = 83;
                    me.disabledForces = 0;
                    me.setDestination(0, 0, false, false);
                    League.restartReceiver = me;
                    break stateChange;
                case 28:
                    me.disabledForces = -1;
                    me.velX = 0;
                    me.velY = 0;
                    me.stateTimer = 45;
                    break stateChange;
                case 29:
                    me.disabledForces = -1;
                    me.velX = 0;
                    me.velY = 0;
                    me.stateTimer = 18;
                    break stateChange;
                case 30:
                    me.pieceForces = 1;
                    me.disabledForces = 8;
                    me.moveSpeed = 83;
                    // & ~1 makes the patrol start on an even index, the x of an (x, y) pair.
                    me.patrolIndex = Rng.random(patrolOffsets.length) & ~1;
                    me.stateTimer = Rng.random(18);
                    break stateChange;
                case 31:
                    me.disabledForces = -1;
                    me.stateTimer = 45;
                    break stateChange;
                case 32:
                    me.pieceForces = 1;
                    me.disabledForces = 64;
                    break stateChange;
                case 33:
                    me.pieceForces = 1;
                    me.stateTimer = 0;
                    break stateChange;
                case 34:
                    me.placeForGoalKick();
                    me.pieceForces = 0;
                    me.stateTimer = 45;
                    break stateChange;
                case 35:
                    me.takeBallInHands();
                    break stateChange;
                case 36:
                    me.disabledForces = -1;
                    me.pieceForces = 1;
                    me.moveSpeed = 33;
                    me.velX = 0;
                    me.velY = 0;
                    penaltyDive = Rng.random(5);
                    me.stateTimer = 36;
                    penaltyStarted = false;
                    break stateChange;
                case 37:
                    if (League.phase == 13) {
                        if (me.side == (League.winner & 3)) {
                            int goalX;
                            int goalY;
                            if (celebrationLeader == me) {
                                goalX = gatherX;
                                goalY = gatherY;
                                me.pieceForces = 1;
                                me.disabledForces = 66;
                            } else {
                                if (Rng.random(2) == 0) {
                                    goalX = gatherX - 1280 + Rng.random(1024);
                                } else {
                                    goalX = gatherX + 256 + Rng.random(1280);
                                }
                                goalY = gatherY - Rng.random(2560);
                                me.pieceForces = 3;
                                me.disabledForces = 64;
                            }
                            me.setDestination(goalX, goalY, true, true);
                            me.setFacePoint(goalX, goalY << 1);
                            me.moveSpeed = 111;
                            break stateChange;
                        }
                        break;
                    }
                    if (League.restartFlags != 4 && League.restartFlags != 5
                            && ((me.side == 0) ^ ((League.goalFlags & 4) != 0))) {
                        me.pieceForces = 3;
                        me.disabledForces = 64;
                        if (celebrationLeader == me) {
                            me.setDestination(gatherX, gatherY, true, true);
                        } else {
                            // The spread flips sign on every call and grows by 800 whenever it
                            // turns non-negative. Starting from 0, successive pieces get 800,
                            // -800, 1600, -1600 and so on, alternating around gatherX.
                            if ((gatherSpread = -gatherSpread) >= 0) {
                                gatherSpread += 800;
                            }
                            me.setDestination(gatherX + gatherSpread, gatherY, true, true);
                        }
                        me.setFacePoint(gatherX, gatherY << 1);
                        me.moveSpeed = 111;
                        break stateChange;
                    }
                    break;
                default:
                    // Unlisted states skip the standing-still tail.
                    break stateChange;
            }
            // the entries that get here start out standing still
            me.disabledForces = -1;
            me.velX = 0;
            me.velY = 0;
        }
        // run the current state
        switch (me.state) {
            case 0:
                if (League.controlledPiece != me) {
                    if ((me.flags & 1) != 0) {
                        me.requestState(32, true);
                        break;
                    }
                    if (League.possessionSide == me.side) {
                        me.requestState(16, true);
                        break;
                    }
                    me.requestState(17, true);
                    break;
                }
                if (League.phase != 3) {
                    if (League.possessionSide != me.side) {
                        me.requestState(1, true);
                        break;
                    }
                    if ((me.ballFlags & 2) == 0) {
                        me.requestState(2, true);
                        break;
                    }
                }
                me.updateInputState(-1);
                me.applyKeyTurn();
                me.updateRunSpeedFromKeys();
                if (League.phase == 3) {
                    inputState = 1;
                    break;
                }
                if (!me.playBallFromInput(me.state)) {
                    int yf = me.ballDy;
                    if (inputState == 512 && aimDx * Rng.cos(me.heading) + aimDy * Rng.sin(me.heading)
                            < -(aimDistance * arcThreshold)) {
                        if (aimDy > 0) {
                            yf -= 120;
                        } else {
                            yf += 120;
                        }
                        if (me.side == 0) {
                            me.setFacePoint(Effects.GOAL_LINE, 0);
                        } else {
                            me.setFacePoint(-Effects.GOAL_LINE, 0);
                        }
                        me.ballFlags &= ~4;
                    }
                    me.setDestination(me.ballDx, yf, false, false);
                }
                break;
            case 1: {
                if (League.controlledPiece != me) {
                    if ((me.flags & 1) != 0) {
                        me.requestState(32, true);
                        break;
                    }
                    if (League.possessionSide == me.side) {
                        me.requestState(16, true);
                        break;
                    }
                    me.requestState(17, true);
                    break;
                }
                if (Effects.ballHeight >= 416) {
                    me.requestState(2, true);
                    break;
                }
                if ((League.oneKeyControl && (GameCanvas.doubleTappedKeys & 1) != 0
                        || !League.oneKeyControl && (GameCanvas.releasedKeys & 2) != 0) && me.trySlideTackle(2)) {
                    inputState = 1;
                    break;
                }
                if (League.oneKeyControl && (GameCanvas.keyState & 1) == 0
                        || !League.oneKeyControl && (GameCanvas.keyState & 3) == 0) {
                    if (!me.tryTrap(0)) {
                        me.applyKeyTurn();
                        me.updateRunSpeedFromKeys();
                    }
                    break;
                }
                if (League.lastToucher != null && League.lastToucher.side != me.side && !League.lastToucher.destroyed
                        && (League.lastToucher.ballFlags & 2) != 0) {
                    if (!League.oneKeyControl && (GameCanvas.keyState & 2) != 0 && me.ballDistance < 540 && me.trySlideTackle(2)
                            || me.tryTackle(2)) {
                        break;
                    }
                    int dx = League.lastToucher.posX - me.posX;
                    int dy = League.lastToucher.posY - me.posY;
                    // time to intercept: solve a*t^2 + b*t + c = 0
                    int a = League.lastToucher.velX * League.lastToucher.velX
                            + League.lastToucher.velY * League.lastToucher.velY - 111 * 111 >> 8;
                    int b = League.lastToucher.velX * dx + League.lastToucher.velY * dy >> 8;
                    int c = dx * dx + dy * dy >> 8;
                    int t;
                    if (a == 0) {
                        if (b != 0) {
                            t = -c / b;
                        } else {
                            t = -1;
                        }
                    } else {
                        int buf;
                        if ((buf = b * b - (a * c << 2)) < 0) {
                            t = -1;
                        } else if (buf == 0) {
                            t = -b / (a << 1);
                        } else if (a > 0) {
                            // Both branches take the larger of the two roots, because dividing by
                            // a negative 2a reverses which sign of the root is larger.
                            t = (-b + Rng.sqrt(buf)) / (a << 1);
                        } else {
                            t = (-b - Rng.sqrt(buf)) / (a << 1);
                        }
                    }
                    int cursorX;
                    int cursorY;
                    if (t > 0) {
                        cursorX = League.lastToucher.posX + League.lastToucher.velX * t - me.posX;
                        cursorY = League.lastToucher.posY + League.lastToucher.velY * t - me.posY;
                    } else {
                        cursorX = me.ballDx;
                        cursorY = me.ballDy;
                    }
                    dx = League.lastToucher.posX - me.posX;
                    dy = League.lastToucher.posY - me.posY;
                    if (League.lastToucher.ballDx * dx + League.lastToucher.ballDy * dy > 0
                            && League.lastToucher.ballDistance != 0) {
                        // This is the sidestep. The cursor moves sideways off the target's delta
                        // by 51200/ballDistance in 1/256 units; ballDistance 512 gives kt 100,
                        // about 39% of the delta. The cross product keeps the piece on the side it
                        // is already on. It applies only when the offset to the target lies along
                        // the target's delta and ballDistance is nonzero.
                        int kt = 51200 / League.lastToucher.ballDistance;
                        if (League.lastToucher.ballDx * dy < League.lastToucher.ballDy * dx) {
                            cursorX -= League.lastToucher.ballDy * kt >> 8;
                            cursorY += League.lastToucher.ballDx * kt >> 8;
                        } else {
                            cursorX += League.lastToucher.ballDy * kt >> 8;
                            cursorY -= League.lastToucher.ballDx * kt >> 8;
                        }
                    }
                    me.setDestination(cursorX, cursorY, false, false);
                    // Within 1024 the rate nearInterceptSpeed[0] is used; farther away the
                    // top rate of 111, the same figure used as the chaser speed in the intercept.
                    if (Rng.length(cursorX, cursorY) < 1024) {
                        me.moveSpeed = League.nearInterceptSpeed[0];
                    } else {
                        me.moveSpeed = 111;
                    }
                } else {
                    if (me.tryTrap(0)) {
                        break;
                    }
                    if (League.ballChasers[me.side] == me) {
                        me.setDestination(League.ballRace[me.side][0], League.ballRace[me.side][1], true, false);
                    } else {
                        me.setDestination(me.ballDx, me.ballDy, false, false);
                    }
                    me.moveSpeed = 111;
                }
                me.changeStamina(-5);
                break;
            }
            case 2:
                if (League.controlledPiece != me) {
                    if ((me.flags & 1) != 0) {
                        me.requestState(32, true);
                        break;
                    }
                    if (League.possessionSide == me.side) {
                        me.requestState(16, true);
                        break;
                    }
                    me.requestState(17, true);
                    break;
                }
                if (League.phase == 3) {
                    me.requestState(0, true);
                    break;
                }
                if (League.ballChasers[me.side] != null && (League.ballChasers[me.side].flags & 1) != 0) {
                    me.requestState(1, true);
                    break;
                }
                if (!me.tryReturnPass()) {
                    if (League.ballRace[1 - me.side][5] == 1 && Effects.ballHeight < 416) {
                        me.requestState(1, true);
                        break;
                    }
                    me.updateInputState(-1);
                    if ((me.ballFlags & 1) != 0 && (inputState == 256 || inputState == 512)) {
                        int goalLineX;
                        if (me.side == 0) {
                            goalLineX = Effects.GOAL_LINE;
                        } else {
                            goalLineX = -Effects.GOAL_LINE;
                        }
                        // The move target is the sum of equal-length direction vectors to the
                        // ball and to the opposing goal line, so it points along their bisector.
                        int toBall = Rng.angle(Effects.ballX - me.posX, Effects.ballY - me.posY);
                        int toGoal = Rng.angle(goalLineX - me.posX, 0 - me.posY);
                        me.setFacePoint(me.posX + Rng.cos(toBall) + Rng.cos(toGoal),
                                me.posY + Rng.sin(toBall) + Rng.sin(toGoal));
                    } else {
                        me.facingMode = 2;
                    }
                    if ((inputState != 1 && inputState != 2 && inputState != 32 && inputState != 256
                            || !me.tryTrap(0)) && !me.playBallFromInput(0)) {
                        me.moveSpeed = 111;
                        if (inputState == 1 && (GameCanvas.keyState & 0x3c) != 0) {
                            int xt = 0;
                            int yt = 0;
                            if ((GameCanvas.keyState & leftKeyMask) != 0) {
                                xt = -256;
                            } else if ((GameCanvas.keyState & rightKeyMask) != 0) {
                                xt = 256;
                            }
                            if ((GameCanvas.keyState & 0x10) != 0) {
                                yt = 256;
                            } else if ((GameCanvas.keyState & 0x20) != 0) {
                                yt = -256;
                            }
                            if (((me.ballDx > 0) ^ (xt < 0)) || ((me.ballDy > 0) ^ (yt < 0))) {
                                me.setDestination(Effects.ballX, Effects.ballY, true, true);
                                break;
                            }
                        }
                        if (!me.runToPassPoint()) {
                            if (League.ballChasers[me.side] == me) {
                                me.setDestination(League.ballRace[me.side][0], League.ballRace[me.side][1], true, true);
                                break;
                            }
                            me.setDestination(Effects.ballX, Effects.ballY, true, true);
                        }
                    }
                }
                break;
            case 3:
                if ((GameCanvas.keyState & leftKeyMask) != 0) {
                    if (me.posY > 0) {
                        // setPieceAngle moves 4 steps per frame. The limits depend on the quarter
                        // of the field the piece is in, so a held key sweeps the approach angle
                        // around the ball and stops at the edge of that range.
                        if (me.posX < 0 && setPieceAngle < 192 || me.posX > 0 && setPieceAngle < 224) {
                            setPieceAngle += 4;
                        }
                    } else if (me.posX < 0 && setPieceAngle > 64 || me.posX > 0 && setPieceAngle > 32) {
                        setPieceAngle -= 4;
                    }
                } else if ((GameCanvas.keyState & rightKeyMask) != 0) {
                    if (me.posY > 0) {
                        if (me.posX < 0 && setPieceAngle > 160 || me.posX > 0 && setPieceAngle > 192) {
                            setPieceAngle -= 4;
                        }
                    } else if (me.posX < 0 && setPieceAngle < 96 || me.posX > 0 && setPieceAngle < 64) {
                        setPieceAngle += 4;
                    }
                }
                // The goal stands on the side of the ball opposite setPieceAngle.
                me.setDestination(Effects.ballX - (512 * Rng.cos(setPieceAngle) >> 8),
                        Effects.ballY - (512 * Rng.sin(setPieceAngle) >> 8), true, true);
                if (League.phaseSeconds >= 3 && GameCanvas.messageTimer == 0) {
                    // Input is read while insideKeepOutMask is clear and for 13 more frames after a
                    // bit appears. Then it pauses until every bit clears again, which reloads the
                    // count.
                    if (insideKeepOutMask == 0) {
                        me.stateTimer = 13;
                    } else {
                        if (me.stateTimer == 0) {
                            break;
                        }
                        me.stateTimer--;
                    }
                    me.updateInputState(68);
                    if (inputState == 4) {
                        me.beginKick(0);
                        break;
                    }
                    if (inputState == 64) {
                        me.beginKick(3);
                    }
                }
                break;
            case 4:
                if (0 == GameCanvas.messageTimer) {
                    // This uses the same 13-frame grace as state 3, but waits on all three masks.
                    if (overLineMask == 0 && insideKeepOutMask == 0 && outOfBoundsMask == 0) {
                        me.stateTimer = 13;
                    } else {
                        if (me.stateTimer == 0) {
                            break;
                        }
                        me.stateTimer--;
                    }
                    me.updateInputState(4);
                    if (inputState == 4) {
                        if (me.side == 0) {
                            me.kickAlong(38, 94);
                            break;
                        }
                        me.kickAlong(-38, -94);
                    }
                }
                break;
            case 5:
                me.setFacePiece(League.controlledPiece);
                if (insideKeepOutMask == 0) {
                    me.stateTimer = 13;
                } else {
                    if (me.stateTimer == 0) {
                        break;
                    }
                    me.stateTimer--;
                }
                me.updateInputState(68);
                if (inputState == 4) {
                    me.tryThrowTo(League.controlledPiece, false, 29);
                    break;
                }
                if (inputState == 64) {
                    me.kickAhead(712, 128 + (kickCharge * 184 >> 8), 29);
                }
                break;
            case 6:
                if (League.phase == 2) {
                    me.requestState(0, true);
                    break;
                }
                if ((GameCanvas.heldKeys & 0x3c) == 0) {
                    me.moveSpeed = 0;
                } else if ((GameCanvas.doubleTappedKeys & 0x3c) != 0) {
                    me.moveSpeed = 111;
                } else if (me.moveSpeed < 83) {
                    me.moveSpeed = 83;
                }
                if ((GameCanvas.heldKeys & 0x3c) != 0) {
                    int xt;
                    if ((GameCanvas.heldKeys & leftKeyMask) != 0 && me.posX > Effects.ballX - 2560) {
                        xt = -256;
                    } else if ((GameCanvas.heldKeys & rightKeyMask) != 0 && me.posX < Effects.ballX + 2560) {
                        xt = 256;
                    } else {
                        xt = 0;
                    }
                    int yt;
                    if ((GameCanvas.heldKeys & 0x20) != 0) {
                        yt = -256;
                    } else if ((GameCanvas.heldKeys & 0x10) != 0) {
                        yt = 256;
                    } else {
                        yt = 0;
                    }
                    me.setDestination(xt, yt, false, false);
                }
                break;
            case 7:
                if (0 == GameCanvas.messageTimer) {
                    me.updateInputState(512);
                    if (inputState == 512) {
                        penaltyStarted = true;
                        me.beginKick(5);
                    }
                }
                break;
            case 8: {
                int fx;
                if (me.side == 0) {
                    fx = Effects.ballX - Effects.GOAL_LINE;
                } else {
                    fx = Effects.ballX + Effects.GOAL_LINE;
                }
                int bad = setPieceAngle;
                if (Effects.ballY > 0 && Rng.abs(fx) < Effects.ballY) {
                    if ((GameCanvas.keyState & leftKeyMask) != 0) {
                        bad += 8;
                    } else if ((GameCanvas.keyState & rightKeyMask) != 0) {
                        bad -= 8;
                    }
                } else if (Effects.ballY < 0 && Rng.abs(fx) < -Effects.ballY) {
                    if ((GameCanvas.keyState & leftKeyMask) != 0) {
                        bad -= 8;
                    } else if ((GameCanvas.keyState & rightKeyMask) != 0) {
                        bad += 8;
                    }
                } else if (me.side == 0) {
                    if ((GameCanvas.keyState & 0x20) != 0) {
                        bad += 8;
                    } else if ((GameCanvas.keyState & 0x10) != 0) {
                        bad -= 8;
                    }
                } else if ((GameCanvas.keyState & 0x20) != 0) {
                    bad -= 8;
                } else if ((GameCanvas.keyState & 0x10) != 0) {
                    bad += 8;
                }
                int badX = Rng.cos(bad);
                int badY = Rng.sin(bad);
                // The adjusted angle is accepted only if it points within 32 steps of the reverse
                // of (fx, ballY), the offset of the ball from the goal line. Otherwise
                // setPieceAngle keeps its old value. badX << 10 >> 8 is badX × 4.
                if (fx * badX + Effects.ballY * badY < -Rng.cos(32) * Rng.length(fx, Effects.ballY)) {
                    me.setDestination(Effects.ballX - (badX << 10 >> 8), Effects.ballY - (badY << 10 >> 8), true, true);
                    setPieceAngle = bad;
                }
                if (League.phaseSeconds >= 3 && GameCanvas.messageTimer == 0) {
                    me.updateInputState(580);
                    if (inputState == 4) {
                        me.beginKick(8);
                        break;
                    }
                    if (inputState == 64) {
                        me.beginKick(9);
                        break;
                    }
                    if (inputState == 512) {
                        me.beginKick(7);
                    }
                }
                break;
            }
            case 9: {
                int xh = Rng.sin(setPieceAngle);
                // sin(setPieceAngle) is kept within ±goalKickAimLimit, so the sweep ends 16 steps
                // either side of the x axis.
                if ((GameCanvas.keyState & 0x10) != 0 && xh > -goalKickAimLimit) {
                    if (me.side != 0) {
                        setPieceAngle += 4;
                    } else {
                        setPieceAngle -= 4;
                    }
                } else if ((GameCanvas.keyState & 0x20) != 0 && xh < goalKickAimLimit) {
                    if (me.side == 0) {
                        setPieceAngle += 4;
                    } else {
                        setPieceAngle -= 4;
                    }
                }
                me.setDestination(Effects.ballX - (240 * Rng.cos(setPieceAngle) >> 6),
                        Effects.ballY - (240 * Rng.sin(setPieceAngle) >> 6), true, true);
                me.updateInputState(516);
                if (inputState == 4) {
                    me.beginKick(0);
                    break;
                }
                if (inputState == 512) {
                    me.beginKick(1);
                }
                break;
            }
            case 10:
                me.stateTimer++;
                // For up to 108 frames of control, the piece may shuffle along x: between -12672
                // and -10624 on side 0, and between 10624 and 12672 on side 1. After that, or once
                // control passes, it goes to 35.
                if (League.controlledPiece == me && me.stateTimer <= 108) {
                    if ((GameCanvas.keyState & leftKeyMask) != 0) {
                        if (me.side == 0 && me.posX > -12672 || me.side == 1 && me.posX > 10624) {
                            me.setDestination(me.posX - 256, me.posY, true, true);
                        }
                    } else if ((GameCanvas.keyState & rightKeyMask) != 0
                            && (me.side == 0 && me.posX < -10624 || me.side == 1 && me.posX < 12672)) {
                        me.setDestination(me.posX + 256, me.posY, true, true);
                    }
                    if (League.phase == 8) {
                        me.updateInputState(516);
                        if (inputState == 4) {
                            me.tryPassToReceiver(Effects.ballHeight, 199, 0, 32);
                            break;
                        }
                        if (inputState == 512) {
                            int lift;
                            int power;
                            // << 8 >> 8 sign-extends the low 24 bits of kickCharge. A lift above
                            // 355 selects power 2000 instead of 1100.
                            if ((lift = 256 + (kickCharge << 8 >> 8)) > 355) {
                                power = 2000;
                            } else {
                                power = 1100;
                            }
                            me.tryLoftedPass(power, lift, 32);
                        }
                    }
                    break;
                }
                me.requestState(35, true);
                break;
            case 11:
                if (penaltyStarted) {
                    me.disabledForces = -2;
                    if (me.side == 0) {
                        me.setDestination(-13184, 0, true, true);
                    } else {
                        me.setDestination(13184, 0, true, true);
                    }
                }
                if (League.lastToucher == null) {
                    // Until lastToucher is set, the keys only choose penaltyDive: 0x10 picks 1 or 2
                    // and 0x20 picks 3 or 4. penaltyDive 0 evades for stateTimer frames, 36 from
                    // entry, and then goes to 32.
                    if ((GameCanvas.pressedKeys & 0x10) != 0) {
                        penaltyDive = 1 + Rng.random(2);
                        break;
                    }
                    if ((GameCanvas.pressedKeys & 0x20) != 0) {
                        penaltyDive = 3 + Rng.random(2);
                    }
                    break;
                }
                if (penaltyDive == 0) {
                    if (me.stateTimer != 0) {
                        me.stateTimer--;
                        me.tryCatchOrPunch();
                        break;
                    }
                    me.requestState(32, true);
                    break;
                }
                // diveAngle turns a quarter turn (64 of 256 steps) to one side, with modes 1–2 and
                // 3–4 opposite and side 0 mirrored. & 0xff keeps it in 0–255; heading 32 minus 64
                // gives 224.
                if ((penaltyDive == 1 || penaltyDive == 2) ^ (me.side == 0)) {
                    me.diveAngle = me.heading - 64 & 0xff;
                } else {
                    me.diveAngle = me.heading + 64 & 0xff;
                }
                me.diveScale = 256;
                switch (penaltyDive) {
                    case 1:
                        me.issueCommand(38, 34, 38);
                        break;
                    case 2:
                        me.issueCommand(38, 33, 38);
                        break;
                    case 3:
                        me.issueCommand(38, 35, 38);
                        break;
                    case 4:
                        me.issueCommand(38, 32, 38);
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                if (League.phaseSeconds >= 1) {
                    int s = walkOnOrder.length;
                    Piece sub;
                    // wait until every piece ahead in the order has finished its walk-in
                    do {
                        int current = s;
                        s = current - 1;
                        // walkOnOrder is read from its last entry, so piece teamStart + 10 is
                        // checked first, then teamStart + 0, teamStart + 1 and so on. Reaching this
                        // piece's own entry, or running out, lets it walk. A live piece met first
                        // whose pathStep is below 2 ends the loop with no move, so this piece
                        // waits.
                        if (current <= 0 || (sub = League.pieces[me.teamStart + walkOnOrder[s]]) == me) {
                            if (me.pathStep != walkOnPath[me.side].length) {
                                if (me.pathStep == 0) {
                                    // Step 0 places the piece on the side's first walkOnPath
                                    // waypoint and turns on only the goal force (disabledForces
                                    // -2).
                                    me.posX = walkOnPath[me.side][me.pathStep][0];
                                    me.posY = walkOnPath[me.side][me.pathStep][1];
                                    me.pieceForces = 1;
                                    me.disabledForces = -2;
                                    me.moveSpeed = 83;
                                }
                                // A waypoint counts as reached within 83 on both axes. After the
                                // last one, the goal is the lineup spot (s - 13) × 256 at y 6400,
                                // mirrored for side 1, where s is this piece's index in
                                // walkOnOrder; s 9 gives -1024.
                                if (Rng.abs(me.posX - walkOnPath[me.side][me.pathStep][0]) < 83
                                        && Rng.abs(me.posY - walkOnPath[me.side][me.pathStep][1]) < 83) {
                                    me.pathStep++;
                                    if (me.pathStep < walkOnPath[me.side].length) {
                                        me.setDestination(walkOnPath[me.side][me.pathStep][0],
                                                walkOnPath[me.side][me.pathStep][1], true, true);
                                        break;
                                    }
                                    if (me.side == 0) {
                                        me.setDestination(s - 13 << 8, 6400, true, true);
                                        break;
                                    }
                                    me.setDestination(13 - s << 8, 6400, true, true);
                                }
                            }
                            break;
                        }
                    } while (sub.destroyed || sub.pathStep >= 2);
                }
                break;
            case 13:
                if (League.controlledPiece == me) {
                    me.requestState(0, true);
                    break;
                }
                if (League.lastToucher != me) {
                    if (League.possessionSide == me.side) {
                        me.requestState(16, true);
                        break;
                    }
                    me.requestState(17, true);
                    break;
                }
                if (League.phase == 3) {
                    me.moveSpeed = 0;
                    break;
                }
                if (League.phase != 9) {
                    me.stateTimer++;
                    int cr = me.computeSituation();
                    boolean between = League.passReceiver != null && League.passReceiver != me
                            && League.passReceiver.side == me.side;
                    // stateTimer starts at -teamTuning[side][10] and counts up, so decisions wait
                    // that long unless threat bit 0x100 is set. Only a side other than 0 makes
                    // them here.
                    if ((me.stateTimer >= 0 || (cr & 0x100) != 0) && me.side != 0) {
                        // 8388607 (2^23 - 1) is written once the piece hands over to a follow
                        // target. After that, fresh is false, dir drops to 1 and the allowed
                        // checks open up.
                        boolean fresh = me.stateTimer < 8388607;
                        int dir;
                        if (fresh) {
                            dir = 2;
                        } else {
                            dir = 1;
                        }
                        boolean attackAllowed = !(fresh && (cr & 0x100) == 0);
                        boolean longAllowed = !(fresh && (cr & 0x20) != 0);
                        boolean extraAllowed = !(fresh && (cr & 0x40) == 0);
                        // The threat bits are tried in the order 1, 2, 4, 8, 0x10. In each branch
                        // the || chain stops at the first call that returns true, and that ends
                        // the frame for this state.
                        if ((cr & 1) != 0) {
                            Piece nearest;
                            if (attackAllowed && me.tryLongBall(16) || (between
                                    && (me.tryPassTo(League.passReceiver, 0, 398, fresh, 16)
                                            || me.tryThroughPass(League.passReceiver, true, 16))
                                    || (nearest = me.findPassReceiver(0, 398, true, true)) != null
                                            && (me.tryPassTo(nearest, 0, 398, fresh, 16)
                                                    || me.tryThroughPass(nearest, true, 16)))) {
                                break;
                            }
                        } else if ((cr & 2) != 0) {
                            Piece nearest;
                            if (between && (me.tryThroughPass(League.passReceiver, true, 16)
                                    || me.tryPassTo(League.passReceiver, 0, 398, true, 16))
                                    || ((nearest = me.findPassReceiver(0, 398, true, true)) != null
                                            && (me.tryThroughPass(nearest, true, 16)
                                                    || extraAllowed && me.tryOneTwo(nearest, true, 16))
                                            || me.tryPassToReceiver(0, 398, 2, 16)
                                            || extraAllowed && me.tryPassToReceiver(1100, 398, dir, 16)
                                            || longAllowed && me.speed >= 55 && ((me.side == 1) ^ (me.velX < 0))
                                                    && me.tryPassToReceiver(1100, 398, 1, 16))) {
                                break;
                            }
                        } else if ((cr & 4) != 0) {
                            Piece nearest;
                            if (League.crossTargets[me.side] != null && League.crossTargets[me.side] != me && me.tryCross(16)
                                    || between && (me.tryThroughPass(League.passReceiver, true, 16)
                                            || me.tryPassTo(League.passReceiver, 0, 398, true, 16))
                                    || ((nearest = me.findPassReceiver(0, 398, true, true)) != null
                                            && (me.tryThroughPass(nearest, true, 16)
                                                    || extraAllowed && me.tryOneTwo(nearest, true, 16))
                                            || me.tryPassToReceiver(0, 398, 2, 16)
                                            || extraAllowed && me.tryPassToReceiver(1100, 398, dir, 16))) {
                                break;
                            }
                        } else if ((cr & 8) != 0) {
                            Piece nearest;
                            if (between && (me.tryThroughPass(League.passReceiver, true, 16)
                                    || me.tryPassTo(League.passReceiver, 0, 398, true, 16))
                                    || (nearest = me.findPassReceiver(0, 398, true, true)) != null
                                            && (me.tryThroughPass(nearest, true, 16) || me.tryOneTwo(nearest, true, 16))
                                    || (me.tryPassToReceiver(0, 398, 2, 16)
                                            || longAllowed && me.tryPassToReceiver(1100, 398, dir, 16)
                                            || extraAllowed && me.stats[3] >= 12 && me.tryShotAtGoal(true, 1024, 16))) {
                                break;
                            }
                        } else if ((cr & 0x10) != 0) {
                            if (me.tryShotAtGoal(true, 0, 16)) {
                                break;
                            }
                            if (extraAllowed) {
                                boolean sidestepped;
                                // A sidestep needs stats[0] of at least 10 and the piece not past
                                // ±12032 in the direction side 0 or side 1 faces. It also needs a
                                // heading that points that way with |sin| below twice |cos|, that
                                // is, within about 63 degrees of the x axis.
                                if (me.stats[0] < 10) {
                                    sidestepped = false;
                                } else if (me.side == 0 && me.posX > 12032 || me.side == 1 && me.posX < -12032) {
                                    sidestepped = false;
                                } else {
                                    int dh = Rng.cos(me.heading);
                                    int sh = Rng.sin(me.heading);
                                    sidestepped = (me.side == 1) == (dh < 0) && Rng.abs(sh) < Rng.abs(dh << 1)
                                            && me.trySidestep(15);
                                }
                                if (sidestepped) {
                                    break;
                                }
                            }
                            Piece nearest;
                            if (between && (me.tryThroughPass(League.passReceiver, true, 16)
                                    || me.tryPassTo(League.passReceiver, 1100, 398, true, 16))
                                    || ((nearest = me.findPassReceiver(0, 398, true, true)) != null
                                            && me.tryThroughPass(nearest, true, 16)
                                            || (longAllowed || Rng.abs(me.posX) > 10624 && Rng.abs(me.posY) < 2345)
                                                    && me.tryShotAtGoal(true, -1, 16))) {
                                break;
                            }
                        }
                    }
                    // The rate is 111 only when a point 9 cos/sin units ahead stays inside the
                    // ±13440 by ±8704 limits of the bounds force and threat bit 0x40 is clear.
                    if (Rng.abs(me.posX + 9 * Rng.cos(me.heading)) <= Effects.GOAL_LINE
                            && Rng.abs(me.posY + 9 * Rng.sin(me.heading)) <= Effects.TOUCHLINE && (cr & 0x40) == 0) {
                        me.moveSpeed = 111;
                    } else {
                        me.moveSpeed = 83;
                    }
                    if (!me.tryDribble()) {
                        if ((me.ballFlags & 4) != 0) {
                            me.moveSpeed = 0;
                            if ((cr & 0x10) != 0) {
                                if (me.side == 0) {
                                    me.setFacePoint(Effects.GOAL_LINE, 0);
                                } else {
                                    me.setFacePoint(-Effects.GOAL_LINE, 0);
                                }
                            } else if (between) {
                                me.setFacePiece(League.passReceiver);
                            } else {
                                me.setFacePiece(me.findPassReceiver(1100, 398, false, false));
                            }
                            // This sets the sentinel that makes later frames see fresh as false.
                            me.stateTimer = 8388607;
                            break;
                        }
                        me.facingMode = 2;
                        if (League.ballChasers[me.side] == me) {
                            me.setDestination(League.ballRace[me.side][0] - me.posX,
                                    League.ballRace[me.side][1] - me.posY, false, false);
                            break;
                        }
                        me.setDestination(me.ballDx, me.ballDy, false, false);
                    }
                }
                break;
            case 14:
                if (League.controlledPiece == me) {
                    me.requestState(0, true);
                    break;
                }
                if (League.lastToucher == me) {
                    me.requestState(13, true);
                    break;
                }
                if (League.ballChasers[me.side] != me) {
                    if (League.possessionSide == me.side) {
                        me.requestState(16, true);
                        break;
                    }
                    me.requestState(17, true);
                    break;
                }
                if (Effects.ballOwner != null && (Effects.ballOwner.flags & 1) != 0) {
                    // While the carrier has flag 1 set, the countdown is held at its full value.
                    me.stateTimer = League.teamTuning[me.side][8];
                    break;
                }
                if (League.lastKicker != null && League.lastKicker.side != me.side
                        && lastTouchTick + League.teamTuning[me.side][9] > GameCanvas.tickCount) {
                    break;
                }
                if ((me.ballFlags & 1) == 0) {
                    me.moveSpeed = 0;
                    me.facingMode = 2;
                    break;
                }
                if (League.lastToucher != null && League.lastToucher.side != me.side && !League.lastToucher.destroyed
                        && (League.lastToucher.ballFlags & 2) != 0) {
                    if (me.stateTimer != 0) {
                        me.stateTimer--;
                        int dh;
                        if (me.side == 0) {
                            dh = -Effects.GOAL_LINE;
                        } else {
                            dh = Effects.GOAL_LINE;
                        }
                        int dx = League.lastToucher.posX - me.posX;
                        int dy = League.lastToucher.posY - me.posY;
                        // The dot product of (the point (dh, 0) to the target) and (this piece to
                        // the target) is positive when the piece lies on that point's side of the
                        // target.
                        if ((League.lastToucher.posX - dh) * dx + League.lastToucher.posY * dy > 0) {
                            int rdist;
                            if ((rdist = League.lastToucher.ballDx * dx + League.lastToucher.ballDy * dy) > 0) {
                                if (me.ballDistance > 1024) {
                                    me.setDestination(League.ballRace[me.side][0], League.ballRace[me.side][1], true, true);
                                    me.moveSpeed = 83;
                                    me.stateTimer = League.teamTuning[me.side][8];
                                    break;
                                }
                                me.moveSpeed = 0;
                                break;
                            }
                            int rdis2 = Rng.length(dx, dy) * League.lastToucher.ballDistance >> 8;
                            // moveSpeed drops to 0 when the target's delta points back at this
                            // piece within 32 steps.
                            if (rdist < -Rng.cos(32) * rdis2) {
                                me.moveSpeed = 0;
                                break;
                            }
                            // Otherwise the piece takes a point teamTuning[side][7] along the
                            // target's heading from its position and reloads the countdown.
                            int back = Rng.cos(League.lastToucher.heading) * League.teamTuning[me.side][7] >> 8;
                            int sideOffset = Rng.sin(League.lastToucher.heading) * League.teamTuning[me.side][7] >> 8;
                            me.setDestination(League.lastToucher.posX + back, League.lastToucher.posY + sideOffset, true, true);
                            me.moveSpeed = 83;
                            me.stateTimer = League.teamTuning[me.side][8];
                            break;
                        }
                    }
                    if (!(me.rollStat(2) && ((me.ballFlags & 4) != 0 || League.lastToucher == null
                            || League.lastToucher.speed <= 0) && me.tryTackle(15))) {
                        if (!(me.side != 0 && League.ballRace[1 - me.side][5] != 0 && me.ballDistance <= 540
                                && Effects.ballHeight <= 72
                                && lastTouchTick + League.teamTuning[me.side][11] <= GameCanvas.tickCount && me.rollStat(2)
                                && Rng.cos(me.heading) * me.ballDx + Rng.sin(me.heading) * me.ballDy >= 32 * me.ballDistance
                                && me.trySlideTackle(15))
                                && !me.tryTrap(13)) {
                            int destX = me.ballDx;
                            int destY = me.ballDy;
                            int dx = League.lastToucher.posX - me.posX;
                            int dy = League.lastToucher.posY - me.posY;
                            if (League.lastToucher.ballDx * dx + League.lastToucher.ballDy * dy > 0
                                    && League.lastToucher.ballDistance != 0) {
                                int offset = 51200 / League.lastToucher.ballDistance;
                                if (League.lastToucher.ballDx * dy < League.lastToucher.ballDy * dx) {
                                    destX -= League.lastToucher.ballDy * offset >> 8;
                                    destY += League.lastToucher.ballDx * offset >> 8;
                                } else {
                                    destX += League.lastToucher.ballDy * offset >> 8;
                                    destY -= League.lastToucher.ballDx * offset >> 8;
                                }
                            }
                            me.setDestination(destX, destY, false, false);
                            me.moveSpeed = League.teamTuning[me.side][6];
                            me.changeStamina(-5);
                        }
                    }
                    break;
                }
                me.requestState(15, true);
                break;
            case 15:
                if ((me.flags & 1) != 0) {
                    me.requestState(32, true);
                    break;
                }
                if (League.controlledPiece == me) {
                    me.requestState(2, true);
                    break;
                }
                if (!me.tryReturnPass() && !me.tryTrap(13)) {
                    if (League.ballChasers[me.side] != me) {
                        if (League.possessionSide == me.side) {
                            me.requestState(16, true);
                            break;
                        }
                        me.requestState(17, true);
                        break;
                    }
                    if (!me.runToPassPoint() && (League.lastKicker == null || League.lastKicker.side == me.side
                            || lastTouchTick + League.teamTuning[me.side][9] <= GameCanvas.tickCount)) {
                        if (League.lastToucher != null && League.lastToucher.side != me.side
                                && !League.lastToucher.destroyed && (League.lastToucher.ballFlags & 2) != 0) {
                            me.requestState(14, true);
                            break;
                        }
                        if (me.side != 0) {
                            int cr;
                            if (((cr = me.computeSituation()) & 0x10) != 0
                                    || Effects.ballHeight >= 148 && (cr & 8) != 0) {
                                int xf;
                                if ((cr & 0x10) != 0) {
                                    xf = -1;
                                } else {
                                    xf = 0;
                                }
                                if (me.tryShotAtGoal(true, xf, 16)) {
                                    break;
                                }
                            }
                            if ((cr & 0x100) != 0 && me.tryLongBall(16)
                                    || Effects.ballHeight > 416
                                            && me.tryPassToReceiver(Effects.ballHeight + 256, 256, 1, 16)) {
                                break;
                            }
                        }
                        me.setDestination(League.ballRace[me.side][0], League.ballRace[me.side][1], true, true);
                        me.facingMode = 2;
                        me.moveSpeed = 111;
                    }
                }
                break;
            case 16:
                if (League.controlledPiece == me) {
                    me.requestState(2, true);
                    break;
                }
                if (League.ballChasers[me.side] == me) {
                    me.requestState(15, true);
                    break;
                }
                if (League.possessionSide != me.side) {
                    me.requestState(17, true);
                    break;
                }
                if (!me.runToPassPoint()) {
                    // cell packs a column in its low 5 bits (0–31) and a row above them, 32 cells
                    // per row. f keeps the row part and r the column.
                    int c = League.offsideColumn[me.side];
                    int r = me.cell & 0x1f;
                    int f = me.cell & ~0x1f;
                    int d;
                    if (me.teamStart == 0) {
                        d = -1;
                    } else {
                        d = 1;
                    }
                    if (me.side == 0 && me.posX > League.offsideX[me.side]
                            || me.side == 1 && me.posX < League.offsideX[me.side]) {
                        me.setDestinationCell(f + c + d, false);
                        me.moveSpeed = 111;
                        me.pieceForces = 1;
                        break;
                    }
                    if (League.supportRunners[0] != me && League.supportRunners[1] != me) {
                        if ((me.flags & 0xc0) != 0 && League.lastToucher != null) {
                            if (me.cell != -1) {
                                int best = me.cell;
                                boolean start = false;
                                int delta;
                                if (me.teamStart == 0) {
                                    delta = 1;
                                } else {
                                    delta = -1;
                                }
                                if (r != c + d) {
                                    int low;
                                    if (me.side == 0) {
                                        low = f + 32 - 1;
                                    } else {
                                        low = f;
                                    }
                                    int high;
                                    if (League.crossTargets[me.side] != null) {
                                        high = 12032;
                                    } else {
                                        high = 10624;
                                    }
                                    for (int i = me.cell; low != i; i += delta) {
                                        // Column to x is column × 896 - 14336, so column 16 is x 0
                                        // and column 0 is -14336.
                                        int cellX = (i & 0x1f) * 896 - 14336;
                                        if (i != me.cell && League.cellCounts[i] <= 0 && (cellX <= high || me.side != 0)
                                                && (cellX >= -high || me.side != 1)) {
                                            short iHeat;
                                            short sHeat;
                                            int idist;
                                            int sdist;
                                            if (me.side == 0) {
                                                iHeat = League.cellValues[i];
                                                sHeat = League.cellValues[me.cell];
                                                idist = i & 0x1f;
                                                sdist = c - 4;
                                            } else {
                                                iHeat = League.cellValues[me.cell];
                                                sHeat = League.cellValues[i];
                                                idist = c + 4;
                                                sdist = i & 0x1f;
                                            }
                                            if (iHeat > sHeat && idist > sdist) {
                                                best = i;
                                                start = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                int start2;
                                int stop2;
                                // The sign of this layoutPoints entry picks which rows of the
                                // piece's column are searched: rows 1–7 or rows 8–14, 32 cells
                                // apart.
                                if (layoutPoints[(me.teamStart + me.indexInTeam << 1) + 1] > 0) {
                                    start2 = r + 32;
                                    stop2 = r + 256;
                                } else {
                                    start2 = r + 256;
                                    stop2 = r + 512 - 32;
                                }
                                for (int i = start2; stop2 != i; i += 32) {
                                    if (i != me.cell && League.cellCounts[i] <= 0
                                            && League.cellValues[i] != League.cellValues[best]
                                            && ((League.cellValues[i] > League.cellValues[best]) ^ (me.side != 0))) {
                                        best = i;
                                        start = true;
                                        break;
                                    }
                                }
                                // When no better cell is found, the piece holds with pieceForces 4
                                // instead of moving.
                                if (best != me.cell) {
                                    me.setDestinationCell(best, start);
                                    me.pieceForces = 1;
                                } else {
                                    me.pieceForces = 4;
                                }
                                if (League.crossTargets[me.side] == null
                                        && (me.side != 0 || me.posX >= League.offsideX[me.side] - 1280)
                                        && (me.side != 1 || me.posX <= League.offsideX[me.side] + 1280)) {
                                    me.moveSpeed = 83;
                                } else {
                                    me.moveSpeed = 111;
                                }
                            }
                            break;
                        }
                        int h;
                        if ((me.flags & 4) != 0) {
                            h = League.pushUpX[me.side][1];
                        } else if ((me.flags & 0x10) != 0) {
                            h = League.pushUpX[me.side][2];
                        } else {
                            h = me.homeX;
                        }
                        me.setDestination(h, me.homeY, true, true);
                        if (Rng.length(h - me.posX, me.homeY - me.posY) < 1280) {
                            me.pieceForces = 9;
                            me.moveSpeed = 33;
                            break;
                        }
                        me.pieceForces = 1;
                        me.moveSpeed = 83;
                        break;
                    }
                    int g;
                    if (League.supportRunners[0] == me) {
                        g = League.runnerCells[0];
                    } else {
                        g = League.runnerCells[1];
                    }
                    if (me.cell != g) {
                        me.setDestinationCell(g, true);
                        if (Rng.length(League.cellCentreX - me.posX, League.cellCentreY - me.posY) < 1280
                                && League.crossTargets[me.side] == null && League.supportedCarrier.moveSpeed != 111) {
                            me.moveSpeed = 83;
                        } else {
                            me.moveSpeed = 111;
                        }
                        me.pieceForces = 1;
                        break;
                    }
                    me.moveSpeed = 33;
                    me.pieceForces = 4;
                }
                break;
            case 17: {
                if (League.controlledPiece == me) {
                    me.requestState(1, true);
                    break;
                }
                if (League.ballChasers[me.side] == me) {
                    me.requestState(14, true);
                    break;
                }
                if (League.possessionSide == me.side) {
                    me.requestState(16, true);
                    break;
                }
                if (me.markedOpponent != null) {
                    // The marking goal is recomputed only when the low two bits of tickCount are
                    // zero.
                    if ((GameCanvas.tickCount & 3) == 0) {
                        int xp;
                        int yp;
                        if (me.markedOpponent == League.ballChasers[1 - me.side]) {
                            xp = League.ballRace[1 - me.side][0];
                            yp = League.ballRace[1 - me.side][1];
                            me.moveSpeed = League.teamTuning[me.side][4];
                        } else {
                            xp = me.markedOpponent.posX;
                            yp = me.markedOpponent.posY;
                            if (League.crossTargets[1 - me.side] == null && (me.side == 1) == (me.posX >= me.markedOpponent.posX)) {
                                // The piece keeps pace with the marked opponent at his speed, held
                                // between 33 and the lane limit.
                                me.moveSpeed = Rng.min(Rng.max(me.markedOpponent.speed, 33), League.teamTuning[me.side][4]);
                            } else {
                                me.moveSpeed = League.teamTuning[me.side][4];
                            }
                        }
                        int xf;
                        if (me.side == 0) {
                            xf = -Effects.GOAL_LINE;
                        } else {
                            xf = Effects.GOAL_LINE;
                        }
                        int xx = xf - xp;
                        int yy = 0 - yp;
                        int dist = Rng.length(xx, yy);
                        int offset;
                        if (League.phase != 10 && League.phase != 6 && League.phase != 9) {
                            if ((me.flags & 6) != 0) {
                                // The offset grows as stats[2] falls, by 512 - stats[2] × 32;
                                // stats[2] 8 adds 256 to the lane value. Phases 6, 9 and 10 use a
                                // fixed 768 for any of these flags.
                                offset = League.teamTuning[me.side][1] + (512 - (me.stats[2] << 5));
                            } else if ((me.flags & 0x38) != 0) {
                                offset = League.teamTuning[me.side][2] + (512 - (me.stats[2] << 5));
                            } else if ((me.flags & 0xc0) == 0) {
                                offset = 0;
                            } else {
                                offset = League.teamTuning[me.side][3] + (512 - (me.stats[2] << 5));
                            }
                        } else {
                            offset = (me.flags & 6) != 0 ? 768
                                    : (me.flags & 0x38) != 0 ? 768 : (me.flags & 0xc0) != 0 ? 768 : 0;
                        }
                        // The goal lies offset units from the marking point toward (xf, 0), and
                        // dist is the length of that vector.
                        me.setDestination(xp + xx * offset / dist, yp + yy * offset / dist, true, true);
                        me.pieceForces = 1;
                    }
                } else {
                    if (League.phase == 6) {
                        me.requestState(30, true);
                        break;
                    }
                    me.setDestination(me.homeX, me.homeY, true, true);
                    if (League.crossTargets[1 - me.side] == null
                            && Rng.length(me.homeX - me.posX, me.homeY - me.posY) <= 2560
                            && Effects.ballX != League.offsideX[1 - me.side]) {
                        me.moveSpeed = 33;
                        me.pieceForces = 9;
                    } else {
                        me.moveSpeed = League.teamTuning[me.side][4];
                        me.pieceForces = 1;
                    }
                }
                // The goal x is clamped to ±12032 at the piece's own end, and reaching the clamp
                // drops pieceForces to 1.
                int xf = me.targetX;
                if (me.side == 0 && xf < -12032) {
                    xf = -12032;
                    me.pieceForces = 1;
                } else if (me.side == 1 && xf > 12032) {
                    xf = 12032;
                    me.pieceForces = 1;
                }
                me.setDestination(xf, me.targetY, true, true);
                break;
            }
            case 18:
                me.stateTimer--;
                if (me.stateTimer <= 0) {
                    if ((me.flags & 1) != 0) {
                        me.requestState(32, true);
                        break;
                    }
                    if (League.controlledPiece == me) {
                        me.requestState(1, true);
                        break;
                    }
                    me.requestState(17, true);
                }
                break;
            case 19: {
                // disabledForces -1 from entry has bit 0 set, so the kick waits for messages and
                // pending events to clear. -2 then marks it as started and leaves only the goal
                // force on.
                if ((me.disabledForces & 1) != 0) {
                    if (GameCanvas.messageTimer != 0 || League.pendingRestart != null) {
                        break;
                    }
                    me.disabledForces = -2;
                }
                int nextState;
                // restartFlags 4 or 5 ends the kick in 29. Otherwise, pieces with flag 1 go to 32
                // and the rest to 16.
                if (League.restartFlags != 4 && League.restartFlags != 5) {
                    if ((me.flags & 1) != 0) {
                        nextState = 32;
                    } else {
                        nextState = 16;
                    }
                } else {
                    nextState = 29;
                }
                switch (kickType) {
                    case 0:
                        me.tryPassToReceiver(0, 355, 0, nextState);
                        break;
                    case 1: {
                        int lift;
                        int power;
                        if ((lift = 256 + (kickCharge << 8 >> 8)) > 355) {
                            power = 2000;
                        } else {
                            power = 1100;
                        }
                        me.tryLoftedPass(power, lift, nextState);
                        break;
                    }
                    case 2:
                        if (Rng.random(4) == 0 && me.tryPassToReceiver(0, 355, 2, nextState)) {
                            break;
                        }
                        me.tryLongBall(nextState);
                        break;
                    case 3: {
                        // heading is replaced for this one call and restored right after, so the
                        // ±25 offset does not outlive the kick.
                        int savedHeading = me.heading;
                        me.heading = setPieceAngle;
                        if ((me.posX < 0) ^ (me.posY > 0)) {
                            me.heading -= 25;
                        } else {
                            me.heading += 25;
                        }
                        me.kickAhead(1400, 256 + (kickCharge << 8 >> 8), nextState);
                        me.heading = savedHeading;
                        break;
                    }
                    case 4: {
                        int savedHeading = me.heading;
                        if ((me.posX < 0) ^ (me.posY > 0)) {
                            me.heading -= 25;
                        } else {
                            me.heading += 25;
                        }
                        me.tryPassToReceiver(1400, 512, 0, nextState);
                        me.heading = savedHeading;
                        break;
                    }
                    case 5:
                        me.shootFromInput(nextState);
                        break;
                    case 6:
                        me.tryShotAtGoal(false, -1, nextState);
                        break;
                    case 7:
                        me.shootFromInput(nextState);
                        break;
                    case 8:
                        me.tryPassToReceiver(0, 355, 0, nextState);
                        break;
                    case 9:
                        me.tryLoftedPass(1100, 256 + (kickCharge * 142 >> 8), nextState);
                        break;
                    case 10:
                        if (me.side == 0 && me.posX < 4480 || me.side == 1 && me.posX > -4480
                                || !me.tryShotAtGoal(true, 0, nextState)) {
                            me.tryPassToReceiver(1100, 355, 0, nextState);
                        }
                        break;
                    default:
                        me.requestState(nextState, true);
                        break;
                }
                break;
            }
            case 20:
                if (me.stateTimer != 0) {
                    me.stateTimer--;
                    break;
                }
                if (League.phaseSeconds >= 3 && insideKeepOutMask == 0) {
                    me.beginKick(4);
                }
                break;
            case 21:
                if (League.lastKicker != null) {
                    if ((me.flags & 1) != 0) {
                        me.requestState(32, true);
                        break;
                    }
                    if (League.possessionSide == me.side) {
                        me.requestState(16, true);
                        break;
                    }
                    me.requestState(17, true);
                }
                break;
            case 22:
                if (me.stateTimer != 0) {
                    me.stateTimer--;
                    break;
                }
                if (overLineMask == 0 && insideKeepOutMask == 0 && outOfBoundsMask == 0) {
                    if (me.side == 0) {
                        me.kickAlong(38, 94);
                        break;
                    }
                    me.kickAlong(-38, -94);
                }
                break;
            case 23:
                if ((me.ballFlags & 4) != 0) {
                    me.requestState(13, true);
                    League.notifyEvent(2);
                } else if (me.stateTimer == 0 && League.lastKicker != null) {
                    me.stateTimer = 1;
                    me.pieceForces = 1;
                    me.moveSpeed = 83;
                }
                me.setDestination(Effects.ballX, Effects.ballY, true, false);
                break;
            case 24:
                if (League.phase == 2) {
                    if ((me.flags & 1) != 0) {
                        me.requestState(32, true);
                        break;
                    }
                    me.requestState(17, true);
                }
                break;
            case 25:
                if (me.stateTimer != 0) {
                    me.stateTimer--;
                    if (me.stateTimer < 18 && insideKeepOutMask == 0 && me.tryThrowTo(null, true, 29)) {
                        break;
                    }
                    me.setFacePiece(me.findPassReceiver(528, 199, false, false));
                    break;
                }
                if (insideKeepOutMask == 0) {
                    me.tryThrowTo(null, false, 29);
                }
                break;
            case 26: {
                if (League.phase == 2) {
                    me.requestState(16, true);
                    break;
                }
                if (League.restartReceiver == null) {
                    me.setDestination(0, 0, false, false);
                    break;
                }
                int px = me.posX;
                int py = me.posY;
                boolean moved = false;
                // When this piece and the restart receiver are on the same side of the ball in x,
                // this piece crosses to the other side, 768 from the ball. The y test below does
                // the same about the line 2560 inside the ball.
                if ((League.restartReceiver.posX > Effects.ballX) ^ (me.posX < Effects.ballX)) {
                    if (me.posX < Effects.ballX) {
                        moved = true;
                        px = Effects.ballX + 768;
                    } else if (me.posX > Effects.ballX) {
                        moved = true;
                        px = Effects.ballX - 768;
                    }
                }
                if (Effects.ballY > 0) {
                    if ((League.restartReceiver.posY > Effects.ballY - 2560) ^ (me.posY < Effects.ballY - 2560)) {
                        if (me.posY > Effects.ballY - 2560) {
                            moved = true;
                            py = Effects.ballY - 3840;
                        } else if (me.posY < Effects.ballY - 2560) {
                            moved = true;
                            py = Effects.ballY - 1280;
                        }
                    }
                } else if ((League.restartReceiver.posY > Effects.ballY + 2560) ^ (me.posY < Effects.ballY + 2560)) {
                    if (me.posY < Effects.ballY + 2560) {
                        moved = true;
                        py = Effects.ballY + 3840;
                    } else if (me.posY > Effects.ballY + 2560) {
                        moved = true;
                        py = Effects.ballY + 1280;
                    }
                }
                if (moved) {
                    me.setDestination(px, py, true, true);
                }
                if (me.side == 0) {
                    if (me.stateTimer != 0) {
                        me.stateTimer--;
                        break;
                    }
                    // Only side 0 reacts to keys 0xc0, and only after stateTimer (9 from entry)
                    // has run out. The current target drops to 26 and this piece takes control in
                    // state 6.
                    if ((GameCanvas.pressedKeys & 0xc0) != 0) {
                        League.controlledPiece.requestState(26, false);
                        League.controlledPiece = me;
                        me.requestState(6, true);
                    }
                }
                break;
            }
            case 27:
                if (Effects.ballVelY != 0) {
                    me.requestState(16, true);
                    break;
                }
                if (League.lastToucher != null) {
                    League.lastToucher.planKick(me.posX, me.posY, 0, 528, 199, false);
                    if (League.lastToucher.hasClearShot(0)) {
                        me.moveSpeed = 0;
                        me.setDestination(0, 0, false, false);
                        break;
                    }
                    int pos = League.cellAt(League.lastToucher.posX, League.lastToucher.posY);
                    int wall;
                    if (Effects.ballY > 0) {
                        wall = 1;
                    } else {
                        wall = -1;
                    }
                    int dirX;
                    if (me.side == 0) {
                        dirX = 1;
                    } else {
                        dirX = -1;
                    }
                    // try the neighbouring tiles for one with a clear line
                    for (int j = 0; j < League.receiverOffsets.length; j += 2) {
                        // Tile indices have 32 tiles per row, as cells do, so the y step is
                        // shifted by 5. Both steps are mirrored by side and by the half the ball is in.
                        int next = pos + dirX * League.receiverOffsets[j] + (wall * League.receiverOffsets[j + 1] << 5);
                        League.setCellCentre(next);
                        if (Rng.abs(League.cellCentreX) < Effects.GOAL_LINE) {
                            League.lastToucher.planKick(League.cellCentreX, League.cellCentreY, 0, 528, 199, false);
                            if (League.lastToucher.hasClearShot(0)) {
                                me.moveSpeed = 83;
                                me.setDestination(League.cellCentreX, League.cellCentreY, true, true);
                                break;
                            }
                        }
                    }
                }
                break;
            case 28:
                if (me.stateTimer != 0) {
                    me.stateTimer--;
                    break;
                }
                penaltyStarted = true;
                me.beginKick(6);
                break;
            case 29:
                if (League.lastToucher != null
                        && ((me.flags & 1) != 0 || League.restartFlags != 4 && League.restartFlags != 5)
                        && (League.phase != 6 || (me.flags & 1) != 0 || League.ballChasers[me.side] == me)) {
                    if (me.stateTimer != 0 && (League.lastPhase == 9 || League.phase == 9
                            || League.lastPhase == 10 || League.phase == 10)) {
                        me.stateTimer--;
                        break;
                    }
                    if ((me.flags & 1) != 0) {
                        me.requestState(32, true);
                        break;
                    }
                    if (League.possessionSide == me.side) {
                        me.requestState(16, true);
                        break;
                    }
                    me.requestState(17, true);
                }
                break;
            case 30: {
                boolean done;
                switch (League.phase) {
                    case 6:
                        done = Effects.ballX > -10624 && Effects.ballX < 10624 || League.ballChasers[me.side] == me;
                        break;
                    case 10:
                        done = League.lastKicker != null;
                        break;
                    default:
                        done = true;
                        break;
                }
                if (done) {
                    me.requestState(16, false);
                    break;
                }
                // On an even patrolIndex the next leg is set relative to the current position and
                // the index moves to odd. On an odd one the piece waits until within 256, pauses
                // up to 18 frames, then moves on to the next pair. The four pairs sum to zero, so
                // a full round ends where it began.
                if ((me.patrolIndex & 1) == 0) {
                    me.setDestination(me.posX + patrolOffsets[me.patrolIndex], me.posY + patrolOffsets[me.patrolIndex + 1],
                            true, true);
                    me.patrolIndex++;
                    break;
                }
                if (me.targetDistance < 256) {
                    if (me.stateTimer != 0) {
                        me.stateTimer--;
                        break;
                    }
                    me.stateTimer = Rng.random(18);
                    me.patrolIndex = ++me.patrolIndex % patrolOffsets.length;
                }
                break;
            }
            case 31:
                if (me.stateTimer != 0) {
                    me.stateTimer--;
                    break;
                }
                if (League.phaseSeconds >= 3) {
                    me.beginKick(10);
                }
                break;
            case 32: {
                if (League.phase != 3 && League.phase != 4 && League.phase != 5) {
                    // Engagement checks wait (15 - stats[5]) / 2 ticks past lastTouchTick; stats[5]
                    // 7 gives 4.
                    if (GameCanvas.tickCount >= lastTouchTick + (2 * (15 - me.stats[5]) >> 2)) {
                        if (me.shouldComeOut()) {
                            me.requestState(33, true);
                            break;
                        }
                        if (me.tryKeeperPlay()) {
                            break;
                        }
                    }
                    int aimX;
                    int aimY;
                    // The piece aims at its own side's ball chaser when that one leads on
                    // ballRace[3] (the lower value), or ties at 40 with a lower [4]. Otherwise
                    // it aims at the other side's ball chaser, and failing that at the ball.
                    if (League.ballChasers[me.side] != null && (League.ballChasers[1 - me.side] == null
                            || League.ballRace[me.side][3] < League.ballRace[1 - me.side][3]
                            || League.ballRace[me.side][3] == 40
                                    && League.ballRace[me.side][4] < League.ballRace[1 - me.side][4])) {
                        aimX = League.ballChasers[me.side].posX;
                        aimY = League.ballChasers[me.side].posY;
                    } else if (League.ballChasers[1 - me.side] != null) {
                        aimX = League.ballChasers[1 - me.side].posX;
                        aimY = League.ballChasers[1 - me.side].posY;
                    } else {
                        aimX = Effects.ballX;
                        aimY = Effects.ballY;
                    }
                    // Past a goal line at ±13440 the aim point is mirrored, in x about that line
                    // (26880 is twice 13440) and in y about 0.
                    if (Effects.ballX > Effects.GOAL_LINE) {
                        aimX = 26880 - aimX;
                        aimY = -aimY;
                    } else if (Effects.ballX < -Effects.GOAL_LINE) {
                        aimX = -26880 - aimX;
                        aimY = -aimY;
                    }
                    if (me.side == 0) {
                        // aimX becomes the offset from the piece's own goal line.
                        aimX += Effects.GOAL_LINE;
                    } else {
                        aimX -= Effects.GOAL_LINE;
                    }
                    me.setFacePoint(me.posX + aimX, me.posY + aimY);
                    int goalLineX;
                    if (me.side == 0) {
                        goalLineX = -Effects.GOAL_LINE;
                    } else {
                        goalLineX = Effects.GOAL_LINE;
                    }
                    // Moving toward the own goal line uses 83; other directions use the lane
                    // value.
                    if (me.velX * goalLineX > 0) {
                        me.moveSpeed = 83;
                    } else {
                        me.moveSpeed = League.teamTuning[me.side][13];
                    }
                    // This exit also guarantees that stepX or stepY is at least 16 in size, so the
                    // square root below is never zero.
                    if (Rng.abs(aimX) < 256 && Rng.abs(aimY) < 256) {
                        me.setDestination(me.ballDx, me.ballDy, false, false);
                        break;
                    }
                    int reach;
                    if (Effects.ballX < League.offsideX[1 - me.side] + 256 && Effects.ballX > League.offsideX[1 - me.side] - 256
                            && League.ballChasers[1 - me.side] != null
                            && (League.ballChasers[1 - me.side].ballFlags & 2) != 0) {
                        reach = League.teamTuning[me.side][15];
                    } else if ((me.side == 0 && League.offsideX[1] > -2560 || me.side == 1 && League.offsideX[0] < 2560)
                            && League.ballChasers[1 - me.side] != null
                            && (League.ballChasers[1 - me.side].ballFlags & 2) != 0) {
                        reach = 3072;
                    } else if (me.side == 0 && League.offsideX[1] < -7680 || me.side == 1 && League.offsideX[0] > 7680) {
                        reach = 768;
                    } else {
                        // Between the two limits, reach blends linearly from 3072 down to 768.
                        // Side 0 with offsideX[1] at -5120 gives blend 128 and reach 1920.
                        int blend;
                        if (me.side == 0) {
                            blend = (-2560 - League.offsideX[1] << 8) / 5120;
                        } else {
                            blend = (League.offsideX[0] - 2560 << 8) / 5120;
                        }
                        reach = (256 - blend) * 3072 + blend * 768 >> 8;
                    }
                    // The aim offset is placed on an ellipse around the own goal line, with x
                    // radius reach and y radius 1024; >> 4 keeps the squares in int range. aimX
                    // 4096, aimY 0 and reach 768 give stepX 256, scale 768, and a goal 768 out
                    // from the line. aimX 0 and aimY 4096 give a goal y of 1024.
                    int stepX = aimX >> 4;
                    int stepY = aimY >> 4;
                    int scaledX = stepX << 10 >> 8;
                    int scaledY = stepY * reach >> 8;
                    int scale;
                    int goalX = (scale = (reach << 10) / Rng.sqrt(scaledX * scaledX + scaledY * scaledY)) * stepX >> 8;
                    if (me.side == 0) {
                        goalX -= Effects.GOAL_LINE;
                    } else {
                        goalX += Effects.GOAL_LINE;
                    }
                    int goalY = scale * stepY >> 8;
                    // A goal x beyond ±13696 is pulled back onto ±13440.
                    if (goalX > 13696) {
                        goalX = Effects.GOAL_LINE;
                    } else if (goalX < -13696) {
                        goalX = -Effects.GOAL_LINE;
                    }
                    me.setDestination(goalX, goalY, true, true);
                    break;
                }
                me.moveSpeed = 0;
                break;
            }
            case 33:
                if (League.phase != 3 && League.phase != 4 && League.phase != 5) {
                    if (!me.shouldComeOut()) {
                        me.requestState(32, true);
                        break;
                    }
                    if (!me.tryKeeperPlay()) {
                        if ((me.ballFlags & 4) != 0) {
                            if (me.stateTimer < 4) {
                                me.stateTimer++;
                                break;
                            }
                            me.stateTimer = 0;
                            me.setFacePiece(me.findPassReceiver(1100, 355, false, false));
                            break;
                        }
                        int goalX;
                        int goalY;
                        if (League.ballChasers[me.side] == me) {
                            goalX = League.ballRace[me.side][0];
                            goalY = League.ballRace[me.side][1];
                            // Facing within 36 steps of the goal, cosLimit, picks teamTuning[14];
                            // otherwise the piece uses teamTuning[13].
                            if ((goalX - me.posX) * Rng.cos(me.heading) + (goalY - me.posY) * Rng.sin(me.heading)
                                    > Rng.length(goalX - me.posX, goalY - me.posY) * cosLimit) {
                                me.moveSpeed = League.teamTuning[me.side][14];
                            } else {
                                me.moveSpeed = League.teamTuning[me.side][13];
                            }
                        } else {
                            goalX = League.ballRace[1 - me.side][0];
                            goalY = League.ballRace[1 - me.side][1];
                            me.moveSpeed = League.teamTuning[me.side][14];
                        }
                        me.setDestination(goalX, goalY, true, false);
                    }
                    break;
                }
                me.moveSpeed = 0;
                break;
            case 34:
                if (me.stateTimer != 0) {
                    me.stateTimer--;
                    break;
                }
                if (overLineMask == 0) {
                    me.beginKick(2);
                }
                break;
            case 35: {
                me.stateTimer++;
                int dh = Rng.cos(me.heading);
                // The piece first waits until its heading is within 32 steps of +x (side 0) or -x
                // (side 1). It then waits until it is beyond -11776 or 11776, with only the goal
                // force on.
                if (me.side == 0 && dh <= Rng.cos(32) || me.side == 1 && dh >= -Rng.cos(32)) {
                    break;
                }
                if (me.side == 0 && me.posX > -11776 || me.side == 1 && me.posX < 11776) {
                    me.disabledForces = -2;
                    break;
                }
                // After 54 frames in phase 8, three tries in four go to tryLongBall, and the
                // rest do so only if tryPassToReceiver fails.
                if (me.stateTimer > 54) {
                    if (League.phase == 8 && (Rng.random(4) != 0 || !me.tryPassToReceiver(Effects.ballHeight, 199, 2, 32))) {
                        me.tryLongBall(32);
                    }
                    break;
                }
                if (League.controlledPiece == me) {
                    me.requestState(10, true);
                }
                break;
            }
            case 36:
                if (penaltyStarted) {
                    me.disabledForces = -2;
                    if (me.side == 0) {
                        me.setDestination(-13184, 0, true, true);
                    } else {
                        me.setDestination(13184, 0, true, true);
                    }
                }
                if (League.lastToucher != null) {
                    if (penaltyDive == 0) {
                        if (me.stateTimer != 0) {
                            me.stateTimer--;
                            me.tryCatchOrPunch();
                            break;
                        }
                        me.requestState(32, true);
                        break;
                    }
                    if ((penaltyDive == 1 || penaltyDive == 2) ^ (me.side == 0)) {
                        me.diveAngle = me.heading - 64 & 0xff;
                    } else {
                        me.diveAngle = me.heading + 64 & 0xff;
                    }
                    me.diveScale = 256;
                    switch (penaltyDive) {
                        case 1:
                            me.issueCommand(38, 34, 38);
                            break;
                        case 2:
                            me.issueCommand(38, 33, 38);
                            break;
                        case 3:
                            me.issueCommand(38, 35, 38);
                            break;
                        case 4:
                            me.issueCommand(38, 32, 38);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 37:
                if (me.disabledForces != -1) {
                    if (League.phase != 13 && celebrationLeader != null && celebrationLeader != me) {
                        if (me.targetDistance > me.moveSpeed || celebrationLeader.disabledForces != -1) {
                            // Followers line up on celebrationLeader's y, spread by (id & 3) × 64
                            // (id 6 gives 128), with the sign flipped when gatherY is positive.
                            int spread = (me.id & 3) << 6;
                            if (gatherY > 0) {
                                spread = -spread;
                            }
                            me.setDestination(me.targetX, celebrationLeader.posY + spread, true, true);
                            break;
                        }
                    } else if (me.targetDistance > me.moveSpeed) {
                        break;
                    }
                    // disabledForces -1 marks arrival, and both the checks above and the gather
                    // animation in the steering section read it.
                    me.disabledForces = -1;
                    me.velX = 0;
                    me.velY = 0;
                }
                break;
            case 38:
                me.updateAction();
                break;
            default:
                break;
        }
        // steering, speed limits and animation
        if (state != 38 && requestedState != 38) {
            boolean resting = (ballFlags & 4) != 0;
            // The old velocity is kept in these two locals, and velX/velY are rebuilt from zero
            // out of the active forces. The limiter further down allows at most 14 units of change
            // from the kept values per frame. headSpeed holds the old x velocity and headAngle the
            // old y velocity.
            int headSpeed = me.velX;
            int headAngle = me.velY;
            me.velX = 0;
            me.velY = 0;
            // active forces: 1 goal, 2 impulse, 4 alignment, 8 external force, 0x10 line, 0x20 keep-out, 0x40 bounds
            int activeForces;
            // The active forces are the bits of pieceForces or the side's teamForces, with the bits
            // of disabledForces removed. Bit 1 is the goal, 2 the impulse, 4 alignment, 8 external
            // force, 0x10 the line, 0x20 keep-out and 0x40 bounds. disabledForces -1 turns every
            // force off and -2 leaves only the goal. 0 leaves all of them on, 64 drops only bounds,
            // and 96 drops keep-out and bounds. State entries set disabledForces to choose which
            // forces may move the piece.
            if (((activeForces = (me.pieceForces | teamForces[me.side]) & ~me.disabledForces) & 1) != 0) {
                if (me.moveSpeed != 0) {
                    int xf;
                    int yf;
                    if (me.goalIsPoint) {
                        xf = me.targetX - me.posX;
                        yf = me.targetY - me.posY;
                    } else {
                        xf = me.targetX;
                        yf = me.targetY;
                    }
                    me.targetDistance = Rng.length(xf, yf);
                    int gain;
                    if (!me.goalIsPoint) {
                        if (me.targetDistance != 0) {
                            // A direction goal gives speed moveSpeed whatever the vector's length;
                            // a zero vector adds nothing and avoids the division.
                            gain = (me.moveSpeed << 8) / me.targetDistance;
                            me.velX += gain * xf >> 8;
                            me.velY += gain * yf >> 8;
                        }
                    } else if (!me.braking) {
                        // Without braking, a point goal pulls at the full moveSpeed until the piece
                        // is within moveSpeed of it. Then it stops pulling, and the last stretch is
                        // left to the other forces and the change limiter.
                        if (me.targetDistance >= me.moveSpeed) {
                            gain = (me.moveSpeed << 8) / me.targetDistance;
                            me.velX += gain * xf >> 8;
                            me.velY += gain * yf >> 8;
                        }
                    } else if (me.targetDistance >= 33) {
                        // slow down on the approach
                        int h;
                        // The approach speed is the smaller of moveSpeed and sqrt(28 ×
                        // targetDistance), so the pull weakens as the point nears. At
                        // targetDistance 100 the cap is sqrt(2800), about 52, which replaces a
                        // moveSpeed of 83. At targetDistance 300 it is about 91, so 83 is used
                        // unchanged. Below targetDistance 33 no goal force is added at all.
                        if ((h = me.targetDistance * 28) > me.moveSpeed * me.moveSpeed) {
                            gain = (me.moveSpeed << 8) / me.targetDistance;
                        } else {
                            gain = (Rng.sqrt(h) << 8) / me.targetDistance;
                        }
                        me.velX += gain * xf >> 8;
                        me.velY += gain * yf >> 8;
                    }
                }
            }
            if ((activeForces & 2) != 0) {
                me.velX += me.impulseX;
                me.velY += me.impulseY;
            }
            if ((activeForces & 4) != 0) {
                me.velX += me.opponentPushX;
                me.velY += me.opponentPushY;
            }
            if ((activeForces & 8) != 0) {
                int h;
                // 21248 is 83 × 256 and 5439488 is 21248 × 256. Below that length the force adds
                // formationForceX/256; above it the added vector is scaled to a length of about 83.
                // For example, a force of length 42496 gets gain 128 and adds formationForceX/512,
                // which is again about 83 long.
                if ((h = Rng.length(me.formationForceX, me.formationForceY)) > 21248) {
                    int gain = 5439488 / h;
                    me.velX += me.formationForceX * gain >> 16;
                    me.velY += me.formationForceY * gain >> 16;
                } else {
                    me.velX += me.formationForceX >> 8;
                    me.velY += me.formationForceY >> 8;
                }
            }
            boolean t;
            if ((activeForces & League.LINE) != 0) {
                int nx = me.posX - teamLine[me.side][0];
                int ny = me.posY - teamLine[me.side][1];
                int buffer;
                // buffer is the cross product of the offset from the line point with the line
                // direction; a positive value means the piece is over the line. The push is along
                // the line normal in proportion to how far over it is. The piece's bit in
                // overLineMask marks more than 128 over.
                if ((buffer = nx * teamLine[me.side][3] - ny * teamLine[me.side][2]) > 0) {
                    me.velX -= buffer * teamLine[me.side][3] >> 8;
                    me.velY += buffer * teamLine[me.side][2] >> 8;
                    t = buffer > 128;
                } else {
                    t = false;
                }
                if (t) {
                    overLineMask |= 1 << me.indexInTeam + me.teamStart;
                } else {
                    overLineMask &= ~(1 << me.indexInTeam + me.teamStart);
                }
            } else {
                overLineMask &= ~(1 << me.indexInTeam + me.teamStart);
            }
            if ((activeForces & League.KEEP_OUT) != 0) {
                if (me.ballDistance < keepOutRadius[me.side] && me.ballDistance != 0) {
                    // h/256 is (radius - ballDistance)/ballDistance, so subtracting delta × h moves
                    // the piece away by exactly the shortfall. For example, radius 1024 at
                    // ballDistance 512 gives h = 256, and the push equals the whole delta.
                    // ballDistance 0 is skipped to avoid dividing by zero.
                    int h = (keepOutRadius[me.side] - me.ballDistance << 8) / me.ballDistance;
                    me.velX -= h * me.ballDx >> 8;
                    me.velY -= h * me.ballDy >> 8;
                    t = me.ballDistance < keepOutRadius[me.side] - 128;
                } else {
                    t = false;
                }
                if (t) {
                    insideKeepOutMask |= 1 << me.indexInTeam + me.teamStart;
                } else {
                    insideKeepOutMask &= ~(1 << me.indexInTeam + me.teamStart);
                }
            } else {
                insideKeepOutMask &= ~(1 << me.indexInTeam + me.teamStart);
            }
            if ((activeForces & League.BOUNDS) != 0) {
                t = false;
                // Outside ±13440 by ±8704 the velocity is clamped so it cannot carry the piece
                // further out, while inward velocity passes the min/max unchanged. outOfBoundsMask
                // marks a piece more than 128 outside.
                if (me.posX < -Effects.GOAL_LINE) {
                    me.velX = Rng.max(-Effects.GOAL_LINE - me.posX, me.velX);
                    t = me.posX < -13568;
                } else if (me.posX > Effects.GOAL_LINE) {
                    me.velX = Rng.min(Effects.GOAL_LINE - me.posX, me.velX);
                    t = me.posX > 13568;
                }
                if (me.posY < -Effects.TOUCHLINE) {
                    me.velY = Rng.max(-Effects.TOUCHLINE - me.posY, me.velY);
                    t |= me.posY < -8832;
                } else if (me.posY > Effects.TOUCHLINE) {
                    me.velY = Rng.min(Effects.TOUCHLINE - me.posY, me.velY);
                    t |= me.posY > 8832;
                }
                if (t) {
                    outOfBoundsMask |= 1 << me.indexInTeam + me.teamStart;
                } else {
                    outOfBoundsMask &= ~(1 << me.indexInTeam + me.teamStart);
                }
            } else {
                outOfBoundsMask &= ~(1 << me.indexInTeam + me.teamStart);
            }
            if (!resting) {
                // limit the change of velocity per frame
                int dx = me.velX - headSpeed;
                int dy = me.velY - headAngle;
                int dis;
                // The velocity change per frame is capped at length 14. A change of 28 is cut by
                // (28 - 14)/28, which halves it.
                if ((dis = Rng.length(dx, dy)) > 14) {
                    int cut = (dis - 14 << 8) / dis;
                    me.velX -= dx * cut >> 8;
                    me.velY -= dy * cut >> 8;
                }
            } else {
                // A resting piece has no change cap; instead its velocity loses a quarter every
                // frame.
                me.velX -= me.velX >> 2;
                me.velY -= me.velY >> 2;
            }
            me.speed = Rng.length(me.velX, me.velY);
            if (me.speed != 0) {
                int max;
                // The per-piece cap from stats[4] is 138 × (49 + stats[4]) / 64: 105 at stats[4] 0
                // and 138 at 15. It is then lowered to the current speed and to maxSpeed.
                if ((max = 138 * (48 + (1 + me.stats[4])) >> 6) > me.speed) {
                    max = me.speed;
                }
                if (max > maxSpeed) {
                    max = maxSpeed;
                }
                int scaled;
                // The capped value is scaled by (768 + stamina/256)/1024 and the velocity rescaled
                // to it. With stamina 0, a speed of 100 under the cap gives scaled 75 and alpha
                // 192, so three quarters of the speed survive each pass. speed is set to that
                // figure rather than to the rounded velocity length. The speed != 0 test above
                // guards the division.
                int alpha = ((scaled = max * (768 + (me.stamina >> 8)) >> 10) << 8) / me.speed;
                me.velX = me.velX * alpha >> 8;
                me.velY = me.velY * alpha >> 8;
                me.speed = scaled;
            }
            if (me.speed > 83) {
                me.changeStamina(-20);
            } else if (me.speed < 33) {
                me.changeStamina(5);
            }
            // A stopped piece only picks an idle animation by state and returns; with zero
            // velocity there is nothing to add to the position.
            if (me.speed == 0) {
                if (me.state != 5 && me.state != 25) {
                    if (me.state != 35 && me.state != 10) {
                        if (me.state == 37) {
                            boolean celebrating;
                            if (League.phase == 13) {
                                celebrating = me.side == (League.winner & 3);
                            } else {
                                celebrating = League.restartFlags != 4 && League.restartFlags != 5
                                        ? (me.side == 0) ^ ((League.goalFlags & 4) != 0)
                                        : me.side == League.possessionSide && (League.goalFlags & 0xc) != 0;
                            }
                            boolean ready;
                            if (celebrating) {
                                // While animation 39 runs, a stopped gathering piece returns at
                                // once. Otherwise 38, or 44/45, is started once and kept. A
                                // refused start drops to animation 0.
                                if (me.sprite.animIndex >> 1 == 39) {
                                    return;
                                }
                                if (me.sprite.animIndex >> 1 != 38) {
                                    ready = me.sprite.startAnimation(38, 0);
                                    me.sprite.setFrameDuration(1, true);
                                } else {
                                    ready = true;
                                }
                            } else {
                                if (me.sprite.animIndex >> 1 != 44 && me.sprite.animIndex >> 1 != 45) {
                                    if (League.phase == 13 && Rng.random(2) == 0) {
                                        ready = me.sprite.startAnimation(45, 0);
                                    } else {
                                        ready = me.sprite.startAnimation(44, 0);
                                    }
                                    me.sprite.setFrameDuration(1, true);
                                } else {
                                    ready = true;
                                }
                            }
                            if (!ready) {
                                me.sprite.startAnimation(0, 0);
                            }
                        } else if (resting && Rng.length(Effects.ballVelX, Effects.ballVelY) < 28
                                && me.sprite.startAnimation(30, 1)) {
                            me.sprite.setFrameDuration(0, false);
                            Effects.ballOwner = me;
                            Effects.ballVelX = 0;
                            Effects.ballVelY = 0;
                            Effects.ballVelZ = 0;
                            Effects.ballHeight = Effects.GROUND;
                        } else if (me.ballDistance < 2560) {
                            me.sprite.startAnimation(1, 1);
                            me.sprite.setFrameDuration(0, false);
                        } else {
                            me.sprite.startAnimation(0, 1);
                            me.sprite.setFrameDuration(0, false);
                        }
                    } else {
                        me.sprite.startAnimation(46, 0);
                        me.sprite.setFrameDuration(0, true);
                    }
                } else {
                    me.sprite.startAnimation(22, 0);
                    me.sprite.setFrameDuration(0, true);
                }
                me.turnToFace();
                return;
            }
            // dir is the velocity's component along the heading, carrying the same scale as
            // cosLimit × speed. This splits motion into forward (within 36 steps of the heading),
            // backward (within 36 of its reverse) and sideways.
            int dir = Rng.cos(me.heading) * me.velX + Rng.sin(me.heading) * me.velY;
            int limit = cosLimit * me.speed;
            int duration;
            int animId;
            int playMode;
            if (dir >= limit) {
                // moving forwards
                if ((me.flags & 1) != 0) {
                    if (League.phase != 12 && League.phase != 11) {
                        if (me.state != 10 && me.state != 35) {
                            // Entering and keeping an animation use different speeds so it does
                            // not flicker at a boundary. Animation 3 starts at 37 and is kept down
                            // to 28, and animation 4 starts at 93 and is kept down to 77.
                            // Animation 2, once running, is kept at any speed.
                            if (me.sprite.animIndex >> 1 != 3 && me.speed >= 37
                                    || me.sprite.animIndex >> 1 == 3 && me.speed >= 28) {
                                duration = 1;
                                animId = 3;
                                playMode = 1;
                            } else if (me.sprite.animIndex >> 1 != 2 && me.speed >= 15
                                    || me.sprite.animIndex >> 1 == 2) {
                                duration = 1;
                                animId = 2;
                                playMode = 1;
                            } else {
                                duration = 0;
                                animId = 1;
                                playMode = 1;
                            }
                        } else {
                            duration = 1;
                            animId = 52;
                            playMode = 1;
                        }
                    } else {
                        duration = 1;
                        animId = 5;
                        playMode = 1;
                    }
                    if (me.state == 12) {
                        me.turnToward(me.velX, me.velY);
                    } else {
                        me.turnToFace();
                    }
                } else if (me.state == 37 && (me.side == (League.winner & 3)
                        || (me.side == 0) ^ ((League.goalFlags & 4) != 0))) {
                    // celebrationStyle 1 ends its approach with 39 once it is within 1280 and the
                    // celebrationLeader has settled (disabledForces -1). Other pieces walk through
                    // 40 to 43, each advancing to the next id when the previous one finishes;
                    // celebrationStyle 5 starts at 42 and the rest at 40.
                    if (me.celebrationStyle == 1 && me.targetDistance < 1280
                            && (celebrationLeader == null || celebrationLeader == me || celebrationLeader.disabledForces == -1)) {
                        duration = 1;
                        animId = 39;
                        playMode = 0;
                    } else {
                        if (me.sprite.animIndex >> 1 >= 40 && me.sprite.animIndex >> 1 <= 43) {
                            if (me.sprite.isFinished()) {
                                duration = 1;
                                animId = (me.sprite.animIndex >> 1) + 1;
                                playMode = 1;
                            } else {
                                duration = 1;
                                animId = me.sprite.animIndex >> 1;
                                playMode = 1;
                            }
                        } else {
                            if (me.celebrationStyle != 5) {
                                animId = 40;
                            } else {
                                animId = 42;
                            }
                            duration = 1;
                            playMode = 0;
                        }
                        me.turnToward(me.velX, me.velY);
                    }
                } else if (me.sprite.animIndex >> 1 != 4 && me.speed >= 93
                        || me.sprite.animIndex >> 1 == 4 && me.speed >= 77) {
                    duration = 1;
                    animId = 4;
                    playMode = 1;
                    me.turnToward(me.velX, me.velY);
                } else if (me.sprite.animIndex >> 1 != 3 && me.speed >= 37
                        || me.sprite.animIndex >> 1 == 3 && me.speed >= 28) {
                    duration = 1;
                    animId = 3;
                    playMode = 1;
                    me.turnToward(me.velX, me.velY);
                } else if (me.sprite.animIndex >> 1 != 2 && me.speed >= 15 || me.sprite.animIndex >> 1 == 2) {
                    duration = 1;
                    animId = 2;
                    playMode = 1;
                    me.turnToFace();
                } else {
                    duration = 0;
                    animId = 1;
                    playMode = 1;
                    me.turnToFace();
                }
            } else if (dir > -limit) {
                // moving sideways
                if ((me.flags & 1) == 0) {
                    // Fast sideways motion hands over to state 38 through issueCommand, passing
                    // the current state on, and returns before the position update. While 38 is
                    // current or pending, this whole section is skipped.
                    if (me.speed >= 97 || resting && me.speed >= 72) {
                        if (Rng.cos(me.heading) * me.velY > Rng.sin(me.heading) * me.velX) {
                            me.issueCommand(38, 2, me.state);
                            return;
                        }
                        me.issueCommand(38, 3, me.state);
                        return;
                    }
                    if (me.speed < 72 && !resting) {
                        duration = 1;
                        animId = 5;
                        playMode = 1;
                        me.turnToFace();
                    } else {
                        duration = 1;
                        animId = 3;
                        playMode = 1;
                        me.turnToward(me.velX, me.velY);
                    }
                } else if (me.state == 12) {
                    duration = 1;
                    animId = 3;
                    playMode = 1;
                    me.turnToward(me.velX, me.velY);
                } else {
                    duration = 1;
                    animId = 5;
                    playMode = 1;
                    me.turnToFace();
                }
            } else if ((me.flags & 1) == 0) {
                // moving backwards
                if (me.speed >= 97) {
                    // Fast backward motion, or any backward motion while resting, hands over to
                    // state 38 in the same way, so the position is not advanced this frame.
                    me.issueCommand(38, 0, me.state);
                    return;
                }
                if (resting) {
                    me.issueCommand(38, 1, me.state);
                    return;
                }
                if (me.speed >= 72) {
                    duration = 1;
                    animId = 3;
                    playMode = 1;
                    me.turnToward(me.velX, me.velY);
                } else {
                    duration = 1;
                    animId = 7;
                    playMode = 1;
                    me.turnToFace();
                }
            } else if (me.state != 35 && me.state != 10) {
                duration = 1;
                animId = 7;
                playMode = 1;
                me.turnToFace();
            } else {
                duration = 1;
                animId = 51;
                playMode = 1;
                me.turnToFace();
            }
            // The position changes only here, after the animation choice. Paths that return
            // earlier, such as handovers and a stopped piece, leave it unchanged this frame.
            me.posX += me.velX;
            me.posY += me.velY;
            // animIndex >> 1 is the animation id compared throughout. If startAnimation refuses a
            // new id, a wanted 2 falls back to 3, and any other refused id leaves the running
            // animation in place.
            if (animId != me.sprite.animIndex >> 1) {
                if (me.sprite.startAnimation(animId, playMode)) {
                    me.sprite.setFrameDuration(duration, false);
                    return;
                }
                if (animId == 2) {
                    me.sprite.startAnimation(3, 1);
                    me.sprite.setFrameDuration(1, false);
                }
            } else if (duration != me.sprite.frameDuration) {
                me.sprite.setFrameDuration(duration, false);
            }
        }
    }

    private final int computeSituation() {
        // forwardX is mirrored for side 1, so the zone thresholds read the same for both sides.
        final int forwardX = (this.side == 0) ? this.posX : (-this.posX);
        int zone;
        if (forwardX < -6720) {
            zone = 1;
        }
        else if (forwardX > 6400 && (this.posY < -5161 || this.posY > 5161)) {
            zone = 4;
        }
        else if (forwardX > 8320) {
            zone = 16;
        }
        else if (forwardX > 4480) {
            zone = 8;
        }
        else {
            zone = 2;
        }
        final int otherSide = 1 - this.side;
        final Piece rival = League.ballChasers[otherSide];
        // The rival counts as contested when its score lead is at most 16, since 16 * 111 = 1776
        // <= 1792 and 17 * 111 = 1887 > 1792. A negative lead always counts.
        final boolean contested = rival != null && rival.state != 18 && (League.ballRace[otherSide][3] - League.ballRace[this.side][3]) * 111 <= 1792;
        // The result is one zone bit from 1 to 16 plus one of 0x20, 0x40, 0x80 or 0x100. Bit 0x100
        // only ever appears together with zone 1.
        if (zone == 1 && (contested || Effects.ballHeight >= 416)) {
            zone |= 0x100;
        }
        else if (!contested) {
            zone |= 0x20;
        }
        else if (Rng.cos(this.heading) * (rival.posX - this.posX) + Rng.sin(this.heading) * (rival.posY - this.posY) > 0) {
            zone |= 0x40;
        }
        else {
            zone |= 0x80;
        }
        return zone;
    }
    
    private final int[] diveHandPoint(final int step, final int baseX, final int baseY, final boolean towardPlusY, final boolean flying) {
        final int[] result = new int[3];
        // spriteRow 0 maps to channel 0, 1 to 3 map to count - 1, and 4 and above map to count
        // - 2; the default of 2 gives channel 1.
        int channel;
        if (this.spriteRow == 0) {
            channel = this.spriteRow;
        }
        else if (this.spriteRow < 4) {
            channel = this.spriteRow - 1;
        }
        else {
            channel = this.spriteRow - 2;
        }
        int offset;
        // Each step entry is 6 bytes. Forward tables hold 10 steps per channel (60 bytes) and the
        // others 8 steps (48 bytes), so step must stay below those counts.
        if (towardPlusY && flying) {
            offset = 288 + channel * 60 + step * 6;
        }
        else if (!towardPlusY && flying) {
            offset = 108 + channel * 60 + step * 6;
        }
        else if (towardPlusY && !flying) {
            offset = 612 + channel * 48 + step * 6;
        }
        else {
            offset = 468 + channel * 48 + step * 6;
        }
        // The first three bytes of each entry are skipped; only the last three hold the vector.
        final int index = offset + 3;
        final int rawX = League.diveTable[index];
        final int rawY = League.diveTable[index + 1];
        final int rawZ = League.diveTable[index + 2];
        // Side 1 mirrors the X component.
        final int dirX = (this.side == 1) ? (-rawX) : rawX;
        result[1] = baseY + (rawY * -39673 << 8) / (rawY * 211 + 39202992 >> 8);
        result[0] = baseX + dirX * (result[1] * 211 - -10156288) / 272243;
        result[2] = (rawZ << 16) / 2203;
        return result;
    }
    
    private final boolean shouldComeOut() {
        // Side 0 holding the 0xC0 keys during play, with ballRace[0][5] at zero, always counts
        // as blocked.
        if (!League.oneKeyControl && (GameCanvas.keyState & 0xC0) != 0x0 && this.side == 0 && League.ballRace[this.side][5] == 0) {
            return true;
        }
        if (League.ballChasers[this.side] == this) {
            int offsetX;
            if (this.side == 0) {
                offsetX = League.ballChasers[this.side].posX - -Effects.GOAL_LINE;
            }
            else {
                offsetX = League.ballChasers[this.side].posX - Effects.GOAL_LINE;
            }
            final int posY = League.ballChasers[this.side].posY;
            final int dist = Rng.length(offsetX, posY);
            // The cos(32) terms test whether offsetX falls inside a cone of dist * cos(32) >> 8
            // around the mirrored point at ±13440.
            if (League.ballChasers[1 - this.side] != null && League.ballRace[this.side][3] >= League.ballRace[1 - this.side][3] && ((League.ballRace[this.side][3] != 40) || League.ballRace[this.side][4] >= League.ballRace[1 - this.side][4]) && (((offsetX << 8 >= -dist * Rng.cos(32) || this.side != 1) && (offsetX << 8 <= dist * Rng.cos(32) || this.side != 0)) || offsetX * Rng.cos(League.ballChasers[1 - this.side].heading) + posY * Rng.sin(League.ballChasers[1 - this.side].heading) >= 0 || (GameCanvas.screenId == 34 && dist >= 1536 + GameCanvas.animFrame * 6144 / 11))) {
                return false;
            }
            return true;
        }
        else if (League.ballChasers[1 - this.side] != null) {
            int offsetX;
            if (this.side == 0) {
                offsetX = League.ballChasers[1 - this.side].posX - -Effects.GOAL_LINE;
            }
            else {
                offsetX = League.ballChasers[1 - this.side].posX - Effects.GOAL_LINE;
            }
            final int dist = Rng.length(offsetX, League.ballChasers[1 - this.side].posY);
            return (League.ballChasers[this.side] == this || League.ballChasers[this.side] == null || ((this.side != 0 || Effects.ballX >= -7808) && (this.side != 1 || Effects.ballX <= 7808)) || (League.ballChasers[1 - this.side].ballFlags & 0x2) == 0x0 || ((offsetX << 8 >= -dist * Rng.cos(32) || this.side != 1) && (offsetX << 8 <= dist * Rng.cos(32) || this.side != 0)) || Effects.ballX >= League.offsideX[1 - this.side] + 256 || Effects.ballX <= League.offsideX[1 - this.side] - 256 || Rng.length(League.ballChasers[1 - this.side].posX - this.posX, League.ballChasers[1 - this.side].posY - this.posY) >= Rng.length(League.ballChasers[this.side].posX - this.posX, League.ballChasers[this.side].posY - this.posY)) ? false : true;
        }
        else {
            return false;
        }
    }
    
    private final void updateTargeting() {
        this.ballDx = Effects.ballX - this.posX;
        this.ballDy = Effects.ballY - this.posY;
        this.ballDistance = Rng.length(this.ballDx, this.ballDy);
        // ballFlags is rebuilt from zero each call. Bit 1 means the ball is ahead or within 240,
        // and bit 2 means it is within 960 and ahead or within 480.
        this.ballFlags = 0;
        this.passTargetX = this.posX;
        this.passTargetY = this.posY;
        if (this.moveSpeed != 0) {
            int targetX;
            int targetY;
            if (this.goalIsPoint) {
                targetX = this.targetX - this.posX;
                targetY = this.targetY - this.posY;
            }
            else {
                targetX = this.targetX;
                targetY = this.targetY;
            }
            this.targetDistance = Rng.length(targetX, targetY);
            if (this.targetDistance != 0) {
                // scale makes the offset length moveSpeed * 6; with moveSpeed 111,
                // passTargetX/passTargetY lie about 666 units towards the target.
                final int scale = (this.moveSpeed * 6 << 8) / this.targetDistance;
                this.passTargetX += (targetX * scale >> 8);
                this.passTargetY += (targetY * scale >> 8);
            }
        }
        final int dot = this.ballDx * Rng.cos(this.heading) + this.ballDy * Rng.sin(this.heading);
        if (dot >= 0 || this.ballDistance <= 240) {
            this.ballFlags |= 0x1;
        }
        if (this.ballDistance <= 960 && (dot >= 0 || this.ballDistance <= 480)) {
            this.ballFlags |= 0x2;
            // Bit 4 is only set inside bit 2. It also needs a low ball within 240 that nobody else
            // holds.
            if (Effects.ballHeight <= 208 && this.ballDistance <= 240 && (dot >= 0 || this.ballDistance <= 120) && (Effects.ballOwner == null || Effects.ballOwner == this)) {
                this.ballFlags |= 0x4;
            }
        }
    }
    
    public final int computeMoveMask() {
        // Flag groups are tested in order 0x6, 0x38, 0xC0, so the earliest group that is set
        // decides the mask.
        if ((this.flags & 0x6) != 0x0) {
            return 3840;
        }
        if ((this.flags & 0x38) != 0x0) {
            return 3840;
        }
        if ((this.flags & 0xC0) != 0x0) {
            return 1280;
        }
        return 0;
    }
    
    public final int computeFireMask() {
        if ((this.flags & 0x6) != 0x0) {
            return 4352;
        }
        if ((this.flags & 0x38) != 0x0) {
            return 4352;
        }
        if ((this.flags & 0xC0) != 0x0) {
            return 4352;
        }
        return 0;
    }
    
    private final void updateRunSpeedFromKeys() {
        if (League.controlledPiece != this) {
            return;
        }
        // Returns before the mode check, so this case overrides held keys.
        if ((GameCanvas.heldKeys & 0x3C) == 0x0 && (Piece.inputState == 1 || (this.ballFlags & 0x2) == 0x0 || (this.ballFlags & 0x4) != 0x0)) {
            this.moveSpeed = 0;
            return;
        }
        if ((GameCanvas.doubleTappedKeys & 0x3C) != 0x0) {
            Piece.holdTicks = 0;
            this.moveSpeed = 111;
            return;
        }
        // After the keys are released moveSpeed stays at 111 for up to 18 more calls, then drops to
        // 83.
        if (this.moveSpeed >= 111 && Piece.holdTicks < 18) {
            ++Piece.holdTicks;
            this.moveSpeed = 111;
            return;
        }
        this.moveSpeed = 83;
    }
    
    private final void applyKeyTurn() {
        if (League.controlledPiece != this || Piece.inputState != 1) {
            return;
        }
        if ((GameCanvas.heldKeys & 0x3C) == 0x0) {
            return;
        }
        int goalX;
        if ((GameCanvas.heldKeys & Piece.leftKeyMask) != 0x0) {
            goalX = -256;
        }
        else if ((GameCanvas.heldKeys & Piece.rightKeyMask) != 0x0) {
            goalX = 256;
        }
        else {
            goalX = 0;
        }
        // Bit 0x20 takes priority over 0x10. Without either bit, a goal is only set when a
        // horizontal bit is present.
        if ((GameCanvas.heldKeys & 0x20) != 0x0) {
            this.setDestination(goalX, -256, false, false);
            return;
        }
        if ((GameCanvas.heldKeys & 0x10) != 0x0) {
            this.setDestination(goalX, 256, false, false);
            return;
        }
        if (goalX != 0) {
            this.setDestination(goalX, 0, false, false);
        }
    }
    
    private final void updateInputState(final int options) {
        // Pieces in state 5 take input even when they are not the current target.
        if (League.controlledPiece != this && this.state != 5) {
            return;
        }
        if (League.oneKeyControl) {
            if ((GameCanvas.pressedKeys & 0x1) != 0x0) {
                if (inputState == 4 && (GameCanvas.doubleTappedKeys & 0x1) != 0x0 && (options & 0x10) != 0x0) {
                    inputState = 16;
                }
                else if (inputState == 256 || inputState == 512 || inputState == 32 || inputState == 64) {
                    inputState = 1;
                    kickCharge = 0;
                    firePressTicks = 0;
                }
                else {
                    inputState = 2;
                    kickCharge = 0;
                    firePressTicks = 0;
                }
                // Each transition stamps lastInputTick, which restarts the 27-tick timeout in
                // tickInputTimeout.
                lastInputTick = GameCanvas.tickCount;
                return;
            }
            if (inputState == 2) {
                if ((GameCanvas.keyState & 0x1) != 0x0) {
                    final boolean itemReady = League.crossTargets[this.side] != null && (options & 0x80) != 0x0;
                    final boolean shotReady = ((this.side == 0 && this.posX < 4480 && (this.posX > -4480 || Rng.cos(this.heading) >= 0)) || (this.side == 1 && this.posX > -4480 && (this.posX < 4480 || Rng.cos(this.heading) <= 0)) || (options & 0x200) == 0x0) && (options & 0x40) != 0x0;
                    // Two or three ticks with the key held are counted first; only the tick
                    // after that commits to a new state.
                    final int pressesNeeded = (itemReady || shotReady) ? 3 : 2;
                    if (firePressTicks < pressesNeeded) {
                        ++firePressTicks;
                    }
                    else if (itemReady) {
                        inputState = 128;
                    }
                    else if (shotReady) {
                        inputState = 32;
                    }
                    else if ((options & 0x200) != 0x0) {
                        inputState = 256;
                    }
                    lastInputTick = GameCanvas.tickCount;
                    return;
                }
                if ((GameCanvas.releasedKeys & 0x1) != 0x0 && (options & 0x4) != 0x0) {
                    inputState = 4;
                    lastInputTick = GameCanvas.tickCount;
                    return;
                }
            }
            else if (inputState == 32) {
                if ((GameCanvas.releasedKeys & 0x1) == 0x0 && kickCharge < 256) {
                    if ((GameCanvas.keyState & 0x1) != 0x0) {
                        // Charging by 25 a tick while the key is held reaches 256 on the eleventh
                        // tick, and charging by 51 on the sixth. Releasing the key (releasedKeys),
                        // or reaching 256, ends charging.
                        kickCharge += 25;
                        if (kickCharge > 256) {
                            kickCharge = 256;
                        }
                        lastInputTick = GameCanvas.tickCount;
                    }
                }
                else {
                    inputState = 64;
                    lastInputTick = GameCanvas.tickCount;
                }
            }
            else if (inputState == 256) {
                if ((GameCanvas.releasedKeys & 0x1) == 0x0 && kickCharge < 256) {
                    if ((GameCanvas.keyState & 0x1) != 0x0) {
                        kickCharge += 51;
                        if (kickCharge > 256) {
                            kickCharge = 256;
                        }
                        lastInputTick = GameCanvas.tickCount;
                    }
                }
                else {
                    inputState = 512;
                    lastInputTick = GameCanvas.tickCount;
                }
                if ((GameCanvas.keyState & 0x10) != 0x0) {
                    Piece.shotSide = 1;
                    return;
                }
                if ((GameCanvas.keyState & 0x20) != 0x0) {
                    Piece.shotSide = -1;
                    return;
                }
            }
        }
        else {
            if ((GameCanvas.pressedKeys & 0x1) != 0x0) {
                if (inputState == 4 && (GameCanvas.doubleTappedKeys & 0x1) != 0x0 && (options & 0x8) != 0x0) {
                    inputState = 8;
                }
                else if ((inputState == 256 || inputState == 512) && (this.ballFlags & 0x2) != 0x0 && Effects.ballHeight < 72 && (options & 0x400) != 0x0) {
                    inputState = 1024;
                }
                else if (inputState == 256 || inputState == 512 || inputState == 32 || inputState == 64) {
                    inputState = 1;
                    kickCharge = 0;
                    firePressTicks = 0;
                }
                else {
                    inputState = 2;
                    kickCharge = 0;
                    firePressTicks = 0;
                }
                lastInputTick = GameCanvas.tickCount;
                return;
            }
            if ((GameCanvas.pressedKeys & 0x2) != 0x0 && (options & 0x200) != 0x0) {
                inputState = 256;
                kickCharge = 0;
                firePressTicks = 0;
                lastInputTick = GameCanvas.tickCount;
                return;
            }
            if ((GameCanvas.pressedKeys & 0xC0) != 0x0 && (options & 0x10) != 0x0) {
                inputState = 16;
                kickCharge = 0;
                firePressTicks = 0;
                lastInputTick = GameCanvas.tickCount;
                return;
            }
            if (inputState == 2) {
                if ((GameCanvas.releasedKeys & 0x1) != 0x0 && (options & 0x4) != 0x0) {
                    inputState = 4;
                    lastInputTick = GameCanvas.tickCount;
                }
                else if ((GameCanvas.keyState & 0x1) != 0x0) {
                    if (firePressTicks < 3) {
                        ++firePressTicks;
                    }
                    else if (League.crossTargets[this.side] != null && (options & 0x80) != 0x0) {
                        inputState = 128;
                    }
                    else if ((options & 0x40) != 0x0) {
                        inputState = 32;
                        kickCharge = 0;
                    }
                    lastInputTick = GameCanvas.tickCount;
                }
            }
            else if (inputState == 32) {
                if ((GameCanvas.releasedKeys & 0x1) == 0x0 && kickCharge < 256) {
                    if ((GameCanvas.keyState & 0x1) != 0x0) {
                        kickCharge += 25;
                        if (kickCharge > 256) {
                            kickCharge = 256;
                        }
                        lastInputTick = GameCanvas.tickCount;
                    }
                }
                else {
                    inputState = 64;
                    lastInputTick = GameCanvas.tickCount;
                }
            }
            else if (inputState == 256) {
                if ((GameCanvas.releasedKeys & 0x2) == 0x0 && kickCharge < 256) {
                    if ((GameCanvas.keyState & 0x3) != 0x0) {
                        kickCharge += 51;
                        if (kickCharge > 256) {
                            kickCharge = 256;
                        }
                        lastInputTick = GameCanvas.tickCount;
                    }
                }
                else {
                    inputState = 512;
                    lastInputTick = GameCanvas.tickCount;
                }
                if ((GameCanvas.keyState & 0x10) != 0x0) {
                    Piece.shotSide = 1;
                    return;
                }
                if ((GameCanvas.keyState & 0x20) != 0x0) {
                    Piece.shotSide = -1;
                    return;
                }
            }
        }
    }
    
    private final void startOneTwoOnInput() {
        if (League.controlledPiece != this || Piece.inputState != 4) {
            return;
        }
        if (!League.oneKeyControl && (GameCanvas.doubleTappedKeys & 0x1) != 0x0) {
            this.startOneTwoRun(League.passReceiver);
        }
    }
    
    private final void steerShotFromKeys() {
        if (this != League.controlledPiece || Piece.inputState != 512) {
            return;
        }
        if ((GameCanvas.keyState & 0x10) != 0x0) {
            Piece.shotSide = 1;
        }
        else if ((GameCanvas.keyState & 0x20) != 0x0) {
            Piece.shotSide = -1;
        }
        else if (League.levelIndex == 0 && Piece.shotSide == 0) {
            // On level 0 a random side is picked, and steering waits until the next call.
            if (Rng.random(2) == 0) {
                Piece.shotSide = -1;
                return;
            }
            Piece.shotSide = 1;
            return;
        }
        int goalX = Effects.GOAL_LINE;
        if (this.side == 1) {
            goalX = -Effects.GOAL_LINE;
        }
        int goalY = 0;
        if (Piece.shotSide > 0) {
            goalY += 837;
        }
        else if (Piece.shotSide < 0) {
            goalY -= 837;
        }
        // Old speeds are taken before kickVelX/kickVelY are overwritten. The new direction is first
        // scaled to the old flat speed, then the whole vector to the old 3D speed.
        final int totalSpeed = Rng.length3(this.kickVelX, this.kickVelY, this.kickVelZ);
        final int flatSpeed = Rng.length(this.kickVelX, this.kickVelY);
        this.kickVelX = goalX - this.posX;
        this.kickVelY = goalY - this.posY;
        final int flatScale = (flatSpeed << 8) / Rng.length(this.kickVelX, this.kickVelY);
        this.kickVelX = this.kickVelX * flatScale >> 8;
        this.kickVelY = this.kickVelY * flatScale >> 8;
        final int totalScale = (totalSpeed << 8) / Rng.length3(this.kickVelX, this.kickVelY, this.kickVelZ);
        this.kickVelX = this.kickVelX * totalScale >> 8;
        this.kickVelY = this.kickVelY * totalScale >> 8;
        this.kickVelZ = this.kickVelZ * totalScale >> 8;
    }
    
    private final boolean playBallFromInput(final int stateAfter) {
        if (League.controlledPiece != this) {
            return false;
        }
        boolean done = false;
        switch (Piece.inputState) {
            case 4: {
                done = this.tryPassTo(League.passReceiver, 0, 355, false, stateAfter);
                break;
            }
            case 64: {
                // kickCharge 0 to 256 maps to a second argument of 256 to 355; kickCharge 128 gives
                // 305.
                done = this.tryLoftedPass(950, 256 + (Piece.kickCharge * 99 >> 8), stateAfter);
                break;
            }
            case 128: {
                done = this.tryCross(stateAfter);
                break;
            }
            case 8: {
                done = this.tryOneTwo(League.passReceiver, false, stateAfter);
                break;
            }
            case 512: {
                done = this.shootFromInput(stateAfter);
                break;
            }
            case 16: {
                done = this.tryThroughPass(League.passReceiver, false, stateAfter);
                break;
            }
            case 1024: {
                if (this.trySidestep(stateAfter)) {
                    this.issueCommand(38, 20, stateAfter);
                    done = true;
                }
                break;
            }
        }
        if (done) {
            return true;
        }
        if (this.speed != 0 || Piece.inputState == 1) {
            if (this.canPlayBall() && (this.ballFlags & 0x4) != 0x0) {
                int targetX;
                int targetY;
                if (this.goalIsPoint) {
                    targetX = this.targetX - this.posX;
                    targetY = this.targetY - this.posY;
                }
                else {
                    targetX = this.targetX;
                    targetY = this.targetY;
                }
                if (Rng.length(targetX, targetY) != 0) {
                    int runSpeed;
                    if ((GameCanvas.keyState & 0x3C) == 0x0) {
                        // Without keys held, the run speed comes from speed, rollingFriction and
                        // dribbleLeadTicks, and a result below 33 abandons the attempt.
                        runSpeed = Rng.sqrt((League.rollingFriction << 1) * this.speed * GameCanvas.dribbleLeadTicks);
                        if (runSpeed < 33) {
                            return false;
                        }
                    }
                    else {
                        // Speed bands: 97 and up gives 155, 34 to 96 gives 113, 15 to 33 gives 56,
                        // and 14 or less gives 0, which leaves kickVelX and kickVelY at zero.
                        if (this.speed >= 97) {
                            runSpeed = 155;
                        }
                        else {
                            if (this.speed <= 33) {
                                if (this.speed > 14) {
                                    runSpeed = 56;
                                }
                                else {
                                    runSpeed = 0;
                                }
                            }
                            else {
                                runSpeed = 113;
                            }
                        }
                    }
                    final int scale = (runSpeed << 8) / Rng.length(targetX, targetY);
                    this.kickVelX = targetX * scale >> 8;
                    this.kickVelY = targetY * scale >> 8;
                    this.kickVelZ = 0;
                    this.stumbleNearbyOpponents(17);
                    Effects.kick(this, false);
                    this.requestState(stateAfter, true);
                    return true;
                }
            }
        }
        return false;
    }
    
    public static final void tickInputTimeout() {
        // After 27 ticks without input the state falls back to 1.
        if (Piece.lastInputTick + 27 <= GameCanvas.tickCount) {
            resetInput();
        }
    }
    
    public static final void resetInput() {
        Piece.firePressTicks = 0;
        Piece.kickCharge = 0;
        Piece.shotSide = 0;
        Piece.lastInputTick = GameCanvas.tickCount;
        Piece.inputState = 1;
        // Resetting also clears League.startX.
        League.startX = 0;
    }
    
    /**
     * Computes the kick vector towards the given point into aimDx, aimDy and aimDz.
     * Returns 0 when the kick is usable, 1 when the angle check fails, 2 when the
     * heights cannot be reached, 3 when the needed speed is above maxSpeed and 4
     * when the point is at this piece's position.
     */
    public final int planKick(final int destX, final int destY, final int destHeight, int apexHeight, final int maxLaunchSpeed, final boolean checkAngle) {
        Piece.aimDx = destX - this.posX;
        Piece.aimDy = destY - this.posY;
        if ((Piece.aimDistance = Rng.length(Piece.aimDx, Piece.aimDy)) == 0) {
            Piece.aimDz = 0;
            Piece.launchSpeed = 0;
            return 4;
        }
        // Dividing the dot product by aimDistance leaves the cosine of the angle between heading
        // and kick direction, in Rng.cos units; isKickAngleAllowed reads it later.
        Piece.aimDot = (Piece.aimDx * Rng.cos(this.heading) + Piece.aimDy * Rng.sin(this.heading)) / Piece.aimDistance;
        final int ballHeight = Effects.ballHeight;
        // Both ends are low and the point is within groundPassRange, so this is a ground kick whose
        // speed depends only on distance and level.
        if (Piece.aimDistance <= Piece.groundPassRange && ballHeight <= Effects.GROUND && destHeight <= Effects.GROUND) {
            // Beyond liftedPassDistance the ground kick gets a fixed lift of 42 and a speed reduced
            // by liftedPassSpeedDrop.
            if (Piece.aimDistance > Piece.liftedPassDistance) {
                final int scale = (Rng.sqrt((League.rollingFriction << 1) * Piece.aimDistance + Piece.passArrivalSpeedSquared) - Piece.liftedPassSpeedDrop << 8) / Piece.aimDistance;
                Piece.aimDx = Piece.aimDx * scale >> 8;
                Piece.aimDy = Piece.aimDy * scale >> 8;
                Piece.aimDz = 42;
                Piece.launchSpeed = Rng.length3(Piece.aimDx, Piece.aimDy, Piece.aimDz);
            }
            else {
                final int scale = ((Piece.launchSpeed = Rng.sqrt((League.rollingFriction << 1) * Piece.aimDistance + 16384)) << 8) / Piece.aimDistance;
                Piece.aimDx = Piece.aimDx * scale >> 8;
                Piece.aimDy = Piece.aimDy * scale >> 8;
                Piece.aimDz = 0;
            }
        }
        else {
            if (Piece.aimDistance <= Piece.groundPassRange && destHeight <= Effects.GROUND) {
                // A low destination within ground range is reached by a lob 64 above the current
                // ball height, whatever apexHeight the caller passed.
                apexHeight = ballHeight + 64;
            }
            else {
                // An apex no higher than 36 cannot lift the ball. With both ends low this returns
                // 3, with launchSpeed set to aimDistance and aimDx and aimDy left as the raw
                // offset.
                if (apexHeight <= Effects.GROUND) {
                    if (ballHeight <= Effects.GROUND && destHeight <= Effects.GROUND) {
                        if (checkAngle && !isKickAngleAllowed(maxLaunchSpeed)) {
                            return 1;
                        }
                        Piece.aimDz = 0;
                        Piece.launchSpeed = Piece.aimDistance;
                        return 3;
                    }
                    return 2;
                }
                // The apex must be at least as high as both ends, or a square root below would get
                // a negative argument.
                if (apexHeight < ballHeight || apexHeight < destHeight) {
                    return 2;
                }
            }
            final int riseTime = Rng.sqrt(apexHeight - ballHeight << 8);
            // Rise and fall terms are summed, so the flight time grows with both height
            // differences; the horizontal components are the offset divided by it.
            final int flightTime = (riseTime + Rng.sqrt(apexHeight - destHeight << 8)) * Piece.flightTimeScale >> 8;
            Piece.aimDx = (Piece.aimDx << 8) / flightTime;
            Piece.aimDy = (Piece.aimDy << 8) / flightTime;
            Piece.aimDz = riseTime * Piece.riseSpeedScale >> 8;
            if ((Piece.launchSpeed = Rng.length3(Piece.aimDx, Piece.aimDy, Piece.aimDz)) > maxLaunchSpeed) {
                if (checkAngle && !isKickAngleAllowed(maxLaunchSpeed)) {
                    return 1;
                }
                return 3;
            }
        }
        if (checkAngle && !isKickAngleAllowed(Piece.launchSpeed)) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Reads ballDx, ballDy and ballDistance from updateTargeting, so it must run after that in the
     * same tick to see fresh values.
     */
    private final boolean canPlayBall() {
        // The result is cached per tick for the last piece asked.
        if (Piece.reachCheckTick != GameCanvas.tickCount) {
            Piece.reachCheckTick = GameCanvas.tickCount;
        }
        else if (Piece.reachCheckPiece == this) {
            return Piece.ballInReach;
        }
        Piece.reachCheckPiece = this;
        if (GameCanvas.messageTimer == 0 && League.pendingRestart == null) {
            if (Effects.ballOwner != null) {
                Piece.ballInReach = Effects.ballOwner == this;
            }
            else if (this.ballDx * Effects.ballVelX + this.ballDy * Effects.ballVelY > 0) {
                Piece.ballInReach = this.ballDistance <= 646;
            }
            else {
                // A ball moving closer widens the radius by 15 ticks of its current speed.
                Piece.ballInReach = this.ballDistance <= 646 + Rng.length(Effects.ballVelX, Effects.ballVelY) * 15;
            }
        }
        else {
            Piece.ballInReach = false;
        }
        return Piece.ballInReach;
    }
    
    public final boolean hasClearShot(final int margin) {
        // Sentinel for "no piece can reach the line". Times 111 it still fits in an int, so an
        // empty result passes any margin up to about 9.3e8.
        int earliest = 8388607;
        // quad is launchSpeed squared minus 12321 (111 squared), shifted down 8 bits; its sign
        // picks the quadratic or the linear branch below.
        final int quad = Piece.launchSpeed * Piece.launchSpeed - 12321 >> 8;
        // Exactly 11 pieces are checked, starting at 11 - teamStart; with teamStart 0 these are
        // indices 11 to 21. The teamStart must keep that range inside League.pieces.
        final int start = 11 - this.teamStart;
        final int end = start + 11;
        for (int index = start; index != end; ++index) {
            final Piece piece = League.pieces[index];
            if (!piece.destroyed) {
                final int dx = piece.posX - this.posX;
                final int dy = piece.posY - this.posY;
                final int proj = dx * Piece.aimDx + dy * Piece.aimDy + 26640 >> 8;
                if (proj >= 0 || quad <= 0) {
                    // 57600 is 240 squared, so offset is negative when the piece is already within
                    // 240 of this one.
                    final int offset = dx * dx + dy * dy - 57600 >> 8;
                    int reach;
                    if (quad != 0) {
                        final int disc = proj * proj - quad * offset;
                        // A negative discriminant means this piece never reaches the kick line, so
                        // it cannot set the earliest time.
                        if (disc < 0) {
                            continue;
                        }
                        // The smaller root is kept, which is the first moment this piece can reach
                        // the kick line.
                        reach = (proj - Rng.sqrt(disc)) / quad;
                    }
                    else {
                        if (proj == 0) {
                            continue;
                        }
                        reach = offset / (proj << 1);
                    }
                    if (reach < earliest) {
                        earliest = reach;
                    }
                }
            }
        }
        // The shot is clear when the earliest interception comes at least margin later than the
        // flight time, scaled by 111. launchSpeed must be nonzero here.
        return (earliest - Piece.aimDistance / Piece.launchSpeed) * 111 >= margin;
    }
    
    private static boolean isKickAngleAllowed(final int power) {
        if (power < 170) {
            return true;
        }
        int threshold;
        if (power > 355) {
            threshold = Piece.arcThreshold;
        }
        else {
            threshold = Piece.wideArcThreshold;
            if (power > 213) {
                // The threshold ramps linearly from wideArcThreshold at power 213 towards
                // arcThreshold at 355; power 284 lands about halfway. Powers from 170 to 213 use
                // wideArcThreshold unchanged.
                threshold += (power - 213) * Piece.arcThresholdSlope >> 8;
            }
        }
        // aimDot is in the same units as Rng.cos values, so it can be compared directly with the
        // cos-derived thresholds.
        return Piece.aimDot >= threshold;
    }

    // Chooses a move animation for the current aim vector, steps towards the view point and issues the command.
    private final boolean startKick(int stateAfter) {
        int seq;
        // States 5 and 25, and states 35 and 10, skip all animation selection and positioning.
        // They issue a fixed sequence straight away.
        if(state != 5 && state != 25) {
            if(state != 35 && state != 10) {
                int cosH = Rng.cos(heading);
                int sinH = Rng.sin(heading);
                boolean frontDash;
                // A front dash needs |posX| >= 4480, the animation for 35, combined stats[0] +
                // stats[1] of at least 28 (the bytes are signed), and an aim longer than 355.
                if(posX > -4480 && posX < 4480) {
                    frontDash = false;
                } else if(!sprite.hasAnimation(35)) {
                    frontDash = false;
                } else if(stats[0] + stats[1] >= 28 && launchSpeed > 355 && !((cosH >= 0) ^ (aimDx < 0))) {
                    Effects.predict(6);
                    frontDash = Effects.predictedHeight >= 416 && Effects.predictedHeight <= 505;
                } else {
                    frontDash = false;
                }

                int segments;
                if(frontDash) {
                    segments = 6;
                    seq = 19;
                } else {
                    boolean blockLow;
                    if(sprite.hasAnimation(25) && sprite.hasAnimation(26)) {
                        if(cosH * Effects.ballVelX + sinH * Effects.ballVelY > 0) {
                            blockLow = false;
                        } else {
                            Effects.predict(3);
                            if(Effects.predictedHeight >= 416 && Effects.predictedHeight <= 505) {
                                int blockDist = Rng.length3(Effects.ballVelX, Effects.ballVelY, Effects.ballVelZ);
                                // !(a ^ b) holds when a == b. This is true when the heading's x
                                // sign is opposite the last issued kickVelX (a cosH of zero counts
                                // as positive) and |sinH| < 2|cosH|. The block range then grows by
                                // 71 instead of 142 before the 355 cap.
                                if(!((cosH >= 0) ^ (kickVelX < 0)) && Rng.abs(sinH) < Rng.abs(cosH << 1)) {
                                    blockDist += 71;
                                } else {
                                    blockDist += 142;
                                }

                                if(blockDist > 355) {
                                    blockDist = 355;
                                }

                                // The aim is shrunk to blockDist by 8-bit fixed-point scaling. For
                                // example, with launchSpeed 710 and blockDist 355 the scale is
                                // 128, so an aimDx of 400 becomes 200.
                                if(launchSpeed > blockDist) {
                                    int scale = (blockDist << 8) / launchSpeed;
                                    aimDx = aimDx * scale >> 8;
                                    aimDy = aimDy * scale >> 8;
                                    aimDz = aimDz * scale >> 8;
                                    launchSpeed = blockDist;
                                }
                                blockLow = true;
                            } else {
                                blockLow = false;
                            }
                        }
                    } else {
                        blockLow = false;
                    }

                    if(blockLow) {
                        segments = 3;
                        seq = 16;
                    } else {
                        boolean blockHigh;
                        if(sprite.hasAnimation(24) && sprite.hasAnimation(27)) {
                            if(cosH * Effects.ballVelX + sinH * Effects.ballVelY > 0) {
                                blockHigh = false;
                            } else {
                                Effects.predict(3);
                                if(Effects.predictedHeight >= 505 && Effects.predictedHeight <= 594) {
                                    int blockDist = Rng.length3(Effects.ballVelX, Effects.ballVelY, Effects.ballVelZ);
                                    if(!((cosH >= 0) ^ (kickVelX < 0)) && Rng.abs(sinH) < Rng.abs(cosH << 1)) {
                                        blockDist += 71;
                                    } else {
                                        blockDist += 142;
                                    }

                                    if(blockDist > 355) {
                                        blockDist = 355;
                                    }

                                    if(launchSpeed > blockDist) {
                                        int scale = (blockDist << 8) / launchSpeed;
                                        aimDx = aimDx * scale >> 8;
                                        aimDy = aimDy * scale >> 8;
                                        aimDz = aimDz * scale >> 8;
                                        launchSpeed = blockDist;
                                    }
                                    blockHigh = true;
                                } else {
                                    blockHigh = false;
                                }
                            }
                        } else {
                            blockHigh = false;
                        }

                        if(blockHigh) {
                            segments = 3;
                            seq = 17;
                        } else {
                            boolean dashFwd;
                            if(launchSpeed > 355 && !((cosH >= 0) ^ (aimDx > 0))) {
                                if(!sprite.hasAnimation(34)) {
                                    dashFwd = false;
                                } else {
                                    Effects.predict(3);
                                    dashFwd = Effects.predictedHeight >= 148 && Effects.predictedHeight <= 327;
                                }
                            } else {
                                dashFwd = false;
                            }

                            if(dashFwd) {
                                segments = 3;
                                seq = 18;
                            } else {
                                if(aimDz > 42) {
                                    int dot = aimDx * cosH + aimDy * sinH;
                                    int arc = Rng.length(aimDx, aimDy);
                                    // The aim must lie within the arcThreshold cone ahead of the
                                    // heading. Aims inside the matching cone behind are refused
                                    // rather than issued.
                                    if(dot > arc * arcThreshold) {
                                        if(launchSpeed < 355 && sprite.hasAnimation(19)) {
                                            segments = 4;
                                            seq = 7;
                                        } else {
                                            if(!sprite.hasAnimation(11)) {
                                                return false;
                                            }
                                            segments = 3;
                                            seq = 5;
                                        }
                                    } else {
                                        if(dot < -arc * arcThreshold) {
                                            return false;
                                        }
                                        if(launchSpeed < 355 && Rng.abs(sinH) < Rng.abs(cosH >> 1) && sprite.hasAnimation(20) && sprite.hasAnimation(21)) {
                                            segments = 5;
                                            seq = 8;
                                        } else {
                                            if(!sprite.hasAnimation(17) || !sprite.hasAnimation(18)) {
                                                return false;
                                            }
                                            segments = 4;
                                            seq = 6;
                                        }
                                    }
                                } else if(speed > 33 && sprite.hasAnimation(10)) {
                                    segments = 1;
                                    seq = 9;
                                } else {
                                    if(!sprite.hasAnimation(9)) {
                                        return false;
                                    }
                                    segments = 1;
                                    seq = 15;
                                }

                                // Only the plain move sequences reach this angle check. Above 148
                                // the move is rejected.
                                Effects.predict(segments);
                                if(Effects.predictedHeight > 148) {
                                    return false;
                                }
                            }
                        }
                    }
                }

                int x = posX;
                int y = posY;
                // For sequences up to 13, the first `segments` offsets of the animation are summed
                // and rotated by the heading. This predicts where the piece ends up before the
                // view-point check.
                if(seq <= 13) {
                    int dx = 0;
                    int dy = 0;
                    short[][] pts = actionSteps[seq];

                    for(int i = 0; i < segments; ++i) {
                        dx += pts[i][0];
                        dy += pts[i][1];
                    }

                    x += cosH * dx - sinH * dy >> 8;
                    y += sinH * dx + cosH * dy >> 8;
                }

                int distX = Effects.predictedX - x;
                int distY = Effects.predictedY - y;
                int allowedRadius;
                // The allowed radius is 120 when the view point lies behind the heading and 240
                // when it lies ahead.
                if(distX * cosH + distY * sinH < 0) {
                    allowedRadius = 120;
                } else {
                    allowedRadius = 240;
                }

                int dist;
                // Beyond allowedRadius + 150 the view point is too far to close in one step, and
                // the move is refused.
                if((dist = Rng.length(distX, distY)) > allowedRadius - 20) {
                    if(dist > allowedRadius + 150) {
                        return false;
                    }

                    // Here `dist - allowedRadius + 20 << 8` means (dist - allowedRadius + 20) << 8.
                    // The piece is pulled toward the view point until it is allowedRadius - 20
                    // away. For example, with allowedRadius 240 and dist 300 the scale is (80 << 8)
                    // / 300 = 68, so a distX of 300 moves posX by 79, leaving about 220.
                    int scale = (dist - allowedRadius + 20 << 8) / dist;
                    posX += distX * scale >> 8;
                    posY += distY * scale >> 8;
                    updateTargeting();
                }
            } else if(launchSpeed <= 355 && aimDz <= 42) {
                seq = 12;
            } else {
                seq = 11;
            }
        } else {
            seq = 26;
        }

        // The shared aim is copied into this piece so the command issued below carries it.
        kickVelX = aimDx;
        kickVelY = aimDy;
        kickVelZ = aimDz;
        issueCommand(38, seq, stateAfter);
        return true;
    }

    public final Piece findPassReceiver(int loftHeight, int kickSpeed, boolean strict, boolean checkFacing) {
        Piece best = null;
        int bestDist = 0x7fffff;
        boolean bestClear = false;
        int bestDx = 0;
        int bestDy = 0;
        int bestDz = 0;
        int bestLaunchSpeed = 0;
        byte[] order = League.upfieldOrder[this.side];

        for(int i = 0; i < 11; ++i) {
            Piece cand;
            if((cand = League.pieces[order[i]]) == this) {
                // In strict mode only pieces ordered before this one are considered, and pieces
                // with flag bit 1 set are skipped.
                if(strict) {
                    break;
                }
            } else {
                // The scan stops at the first destroyed entry. Entries after it in the order table
                // are never examined.
                if(cand.destroyed) {
                    break;
                }

                if((!strict || (cand.flags & 1) == 0) && cand.passTargetX <= Effects.GOAL_LINE && cand.passTargetX >= -Effects.GOAL_LINE && cand.passTargetY <= Effects.TOUCHLINE && cand.passTargetY >= -Effects.TOUCHLINE) {
                    int planResult;
                    if((planResult = planKick(cand.passTargetX, cand.passTargetY, 0, loftHeight, kickSpeed, checkFacing)) == 0) {
                        boolean clear;
                        // The first candidate with a clear shot wins at once. In non-strict mode
                        // it also needs aimDot above passAimLimit.
                        if((clear = hasClearShot(1024)) && (strict || aimDot > passAimLimit)) {
                            return cand;
                        }

                        // Once a clear candidate is kept, it is never replaced. Otherwise the
                        // nearest by aimDistance is kept, and only when not strict.
                        if(!bestClear && (clear || !strict && aimDistance < bestDist)) {
                            best = cand;
                            bestDist = aimDistance;
                            bestClear = clear;
                            bestDx = aimDx;
                            bestDy = aimDy;
                            bestDz = aimDz;
                            bestLaunchSpeed = launchSpeed;
                        }
                    } else if(planResult == 3 && !bestClear && !strict && aimDistance < bestDist) {
                        best = cand;
                        bestDist = aimDistance;
                        int scale = (kickSpeed << 8) / launchSpeed;
                        bestDx = aimDx * scale >> 8;
                        bestDy = aimDy * scale >> 8;
                        bestDz = aimDz * scale >> 8;
                        bestLaunchSpeed = kickSpeed;
                    }
                }
            }
        }

        // planKick rewrote the shared aim for every later candidate, so the chosen one's aim is
        // restored here. With no result, the aim fields hold whatever the last planKick left.
        if(best != null) {
            aimDx = bestDx;
            aimDy = bestDy;
            aimDz = bestDz;
            launchSpeed = bestLaunchSpeed;
        }

        return best;
    }

    private final boolean kickAlong(int dirX, int dirY) {
        if(!canPlayBall()) {
            return false;
        } else {
            aimDx = dirX;
            aimDy = dirY;
            aimDz = 0;
            launchSpeed = Rng.length3(dirX, dirY, 0);
            return startKick(24);
        }
    }

    private final boolean kickAhead(int loftHeight, int kickSpeed, int stateAfter) {
        if(!canPlayBall()) {
            return false;
        } else {
            int lateral;
            int spread2;
            if(loftHeight <= Effects.ballHeight) {
                lateral = kickSpeed;
                aimDz = 0;
            } else {
                // The shift doubles (loftHeight - ballHeight) << 3, so spread2 = 16 * (loftHeight -
                // ballHeight). lateral² + aimDz² = range², which keeps the 3D aim length at
                // kickSpeed. For example, kickSpeed 256 with an excess of 100 gives an aimDz of 40
                // and a lateral of about 252.
                spread2 = (loftHeight - Effects.ballHeight << 3) << 1;
                lateral = Rng.sqrt(kickSpeed * kickSpeed - spread2);
                aimDz = Rng.sqrt(spread2);
            }

            aimDx = lateral * Rng.cos(heading) >> 8;
            aimDy = lateral * Rng.sin(heading) >> 8;
            launchSpeed = kickSpeed;
            return startKick(stateAfter);
        }
    }

    private final boolean tryLongBall(int stateAfter) {
        if(!canPlayBall()) {
            return false;
        } else {
            int loftHeight;
            int kickSpeed;
            // Flag bit 1 selects the longest range and widest arc. Otherwise a ballHeight above
            // 416 narrows both.
            if((flags & 1) != 0) {
                loftHeight = 2000;
                kickSpeed = 512;
            } else if(Effects.ballHeight > 416) {
                loftHeight = 950;
                kickSpeed = 256;
            } else {
                loftHeight = 1100;
                kickSpeed = 355;
            }

            int radial = Rng.sqrt((loftHeight - Effects.ballHeight << 8));
            int weight = ((radial + Rng.sqrt(loftHeight - 505 << 8)) * flightTimeScale) >> 8;
            int offset = radial * riseSpeedScale >> 8;
            int halfWidth = Rng.sqrt(kickSpeed * kickSpeed - offset * offset);
            int threshold = (weight * halfWidth) >> 8;
            short bestHeat;
            if(side != 0) {
                bestHeat = 32767;
            } else {
                bestHeat = -32767;
            }

            int bestX = 0;
            int bestY = 0;
            int bestDist = 0;
            int cosH = Rng.cos(heading);
            int sinH = Rng.sin(heading);

            for(int i = 0; i < 448; ++i) {
                int x;
                // The 448 cells form rows of 32. Columns 0 and 31 are skipped, and heat is read
                // one row further on (i + 32).
                if((x = i & 31) != 0 && x != 31) {
                    short heat = League.cellValues[i + 32];
                    // Side 0 keeps the highest heat, with ties replacing the earlier cell. Other
                    // sides keep the lowest. The starting value of ±32767 makes the first eligible
                    // cell win.
                    if((side == 0) ^ (heat < bestHeat)) {
                        // League.cellCentreX and cellCentreY are read right after this call, so the
                        // call must stay before them.
                        League.setCellCentre(i + 32);
                        int dx = League.cellCentreX - posX;
                        int dy = League.cellCentreY - posY;
                        int dist;
                        if((dist = Rng.length(dx, dy)) < threshold && dx * cosH + dy * sinH > dist * wideArcThreshold) {
                            bestHeat = heat;
                            bestX = dx;
                            bestY = dy;
                            bestDist = dist;
                        }
                    }
                }
            }

            // A bestDist of 0 means no cell qualified inside threshold and the forward cone.
            if(bestDist == 0) {
                return false;
            } else {
                // If the cell cannot be aimed at directly, the aim points at it scaled to
                // halfWidth with lift offset. Since halfWidth² + offset² = arcWidth², its length
                // is kickSpeed.
                if(planKick(posX + bestX, posY + bestY, 505, loftHeight, kickSpeed, false) != 0) {
                    int scale = (halfWidth << 8) / bestDist;
                    aimDx = bestX * scale >> 8;
                    aimDy = bestY * scale >> 8;
                    aimDz = offset;
                    launchSpeed = kickSpeed;
                }

                return startKick(stateAfter);
            }
        }
    }

    private final boolean tryTrap(int stateAfter) {
        // This only applies with ballFlags bit 4 set and Effects direction no longer than 256.
        // The aim is zeroed before claiming.
        if((ballFlags & 4) != 0 && Rng.length(Effects.ballVelX, Effects.ballVelY) <= 256) {
            moveSpeed = 0;
            kickVelX = 0;
            kickVelY = 0;
            kickVelZ = 0;
            Effects.kick(this, false);
            requestState(stateAfter, true);
            return true;
        } else {
            return false;
        }
    }

    private final boolean tryThroughPass(Piece receiver, boolean strict, int stateAfter) {
        if(!canPlayBall()) {
            return false;
        } else {
            int targetX;
            int targetY;
            int tmp;
            if(receiver != null && receiver != this) {
                if(side == 0) {
                    tmp = Effects.GOAL_LINE;
                } else {
                    tmp = -Effects.GOAL_LINE;
                }

                int unitY;
                // Near the middle (|posX| < 9216) the push runs straight along x. Further out it
                // also pulls toward y = 0.
                if(Rng.abs(receiver.posX) < League.PENALTY_AREA_X) {
                    unitY = receiver.posY;
                } else {
                    unitY = 0;
                }

                int dx = tmp - receiver.posX;
                int dy = unitY - receiver.posY;
                int dist = Rng.length(dx, dy);
                // The lead distance beyond the receiver is separation * 83 / 256 + 768, turned into
                // an 8-bit scale of the receiver-to-goal vector. For example, a separation of 2560
                // gives 830 + 768 = 1598.
                dist = (Rng.length(receiver.posX - posX, receiver.posY - posY) * 83 / 256 + 768 << 8) / dist;
                targetX = receiver.posX + (dx * dist >> 8);
                targetY = receiver.posY + (dy * dist >> 8);
                // The target is clamped to x within ±11904 on the attacking side and to y within
                // ±7168.
                if(side == 0 && targetX > 11904) {
                    targetX = 11904;
                } else if(side == 1 && targetX < -11904) {
                    targetX = -11904;
                }

                if(targetY > 7168) {
                    targetY = 7168;
                } else if(targetY < -7168) {
                    targetY = -7168;
                }
            } else {
                if(strict) {
                    return false;
                }

                if(side == 0) {
                    tmp = League.PENALTY_SPOT_X;
                } else {
                    tmp = -League.PENALTY_SPOT_X;
                }

                targetX = tmp;
                targetY = 0;
            }

            // tmp is reused here to hold the planKick result.
            if((tmp = planKick(targetX, targetY, 0, 0, 355, true)) == 0) {
                if((!strict || hasClearShot(1024)) && startKick(stateAfter)) {
                    // runPoint and runner are recorded only for a real receiver, not for the
                    // fallback spot.
                    if(receiver != null) {
                        runPoint[0] = targetX;
                        runPoint[1] = targetY;
                        runner = receiver;
                    }

                    return true;
                } else {
                    return false;
                }
            } else if(strict) {
                return false;
            } else if(tmp == 3) {
                // 90880 is 355 << 8, so this rescales the aim to exactly 355.
                int scale = 90880 / launchSpeed;
                aimDx = aimDx * scale >> 8;
                aimDy = aimDy * scale >> 8;
                aimDz = aimDz * scale >> 8;
                launchSpeed = 355;
                return startKick(stateAfter);
            } else {
                return tryPassTo(receiver, 0, 355, strict, stateAfter);
            }
        }
    }

    private final boolean tryPassTo(Piece target, int loftHeight, int kickSpeed, boolean strict, int stateAfter) {
        if(!canPlayBall()) {
            return false;
        }

        int planResult;
        if(target != null && target != this) {
            if((planResult = planKick(target.passTargetX, target.passTargetY, 0, loftHeight, kickSpeed, true)) == 0) {
                return (!strict || hasClearShot(1024)) && startKick(stateAfter);
            }

            if(strict) {
                return false;
            }

            if(planResult == 3) {
                int scale = (kickSpeed << 8) / launchSpeed;
                aimDx = aimDx * scale >> 8;
                aimDy = aimDy * scale >> 8;
                aimDz = aimDz * scale >> 8;
                launchSpeed = kickSpeed;
                return startKick(stateAfter);
            }
        } else if(strict) {
            return false;
        }

        return kickAhead(0, 256, stateAfter);
    }

    private final boolean tryPassToReceiver(int loftHeight, int kickSpeed, int mode, int stateAfter) {
        if(!canPlayBall()) {
            return false;
        } else if(findPassReceiver(loftHeight, kickSpeed, mode == 2, true) != null) {
            return startKick(stateAfter);
        } else if(mode != 0) {
            return false;
        } else {
            return kickAhead(0, 256, stateAfter);
        }
    }

    private final boolean tryCross(int stateAfter) {
        if(!canPlayBall()) {
            return false;
        } else {
            int result;
            if(League.crossTargets[side] != null && League.crossTargets[side] != this) {
                result = planKick(League.crossTargets[side].passTargetX, League.crossTargets[side].passTargetY, 505, 900, 398, false);
            } else {
                int edgeX;
                if(side == 0) {
                    edgeX = League.PENALTY_SPOT_X;
                } else {
                    edgeX = -League.PENALTY_SPOT_X;
                }

                result = planKick(edgeX, 0, 505, 900, 398, false);
            }

            if(result == 3) {
                // 101888 is 398 << 8, which rescales the aim to 398.
                int scale = 101888 / launchSpeed;
                aimDx = aimDx * scale >> 8;
                aimDy = aimDy * scale >> 8;
                aimDz = aimDz * scale >> 8;
                launchSpeed = 398;
            } else if(aimDot < -arcThreshold && League.controlledPiece == this) {
                return kickAhead(900, 398, stateAfter);
            }

            return startKick(stateAfter);
        }
    }

    private final boolean tryLoftedPass(int loftHeight, int kickSpeed, int stateAfter) {
        if(!canPlayBall()) {
            return false;
        } else {
            // This uses the same kickSpeed geometry as tryLongBall. aimDz and launchSpeed are set
            // once here and kept for every outcome.
            int radial = Rng.sqrt(((loftHeight - Effects.ballHeight << 8)));
            int weight = ((radial + Rng.sqrt(loftHeight - 505 << 8)) * flightTimeScale) >> 8;
            aimDz = (radial * riseSpeedScale) >> 8;
            launchSpeed = kickSpeed;
            int halfWidth = Rng.sqrt(kickSpeed * kickSpeed - aimDz * aimDz);
            int threshold = weight * halfWidth >> 8;
            int cosH = Rng.cos(heading);
            int sinH = Rng.sin(heading);
            byte[] order = League.upfieldOrder[side];

            for(int i = 0; i < 11; ++i) {
                Piece cand;
                if((cand = League.pieces[order[i]]).destroyed) {
                    aimDx = halfWidth * cosH >> 8;
                    aimDy = halfWidth * sinH >> 8;
                    return startKick(stateAfter);
                }

                aimDx = cand.posX - posX;
                aimDy = cand.posY - posY;
                // A teammate qualifies when its distance is within 512 of threshold and it lies in
                // the forward cone. Its direction is then scaled to halfWidth.
                if((aimDistance = Rng.length(aimDx, aimDy)) != 0 && Rng.abs(aimDistance - threshold) <= 512 && aimDx * cosH + aimDy * sinH >= aimDistance * arcThreshold) {
                    int scale;
                    aimDx = ((scale = (halfWidth << 8) / aimDistance) * aimDx) >> 8;
                    aimDy = (scale * aimDy) >> 8;
                    return startKick(stateAfter);
                }
            }

            aimDx = halfWidth * cosH >> 8;
            aimDy = halfWidth * sinH >> 8;
            return startKick(stateAfter);
        }
    }

    private final boolean tryOneTwo(Piece target, boolean strict, int stateAfter) {
        int planResult;
        // Side 0 may play the one-two without passing a roll. Other sides must pass rollStat(0).
        if(side != 0 && !rollStat(0)) {
            return false;
        } else if(!canPlayBall()) {
            return false;
        } else if(target != null && target != this) {
            if((planResult = planKick(target.passTargetX, target.passTargetY, 0, 0, 355, true)) == 0) {
                if((!strict || hasClearShot(1024)) && startKick(stateAfter)) {
                    startOneTwoRun(target);
                    return true;
                } else {
                    return false;
                }
            }

            if(strict) {
                return false;
            }

            if(planResult == 3) {
                int scale = 90880 / launchSpeed;
                aimDx = aimDx * scale >> 8;
                aimDy = aimDy * scale >> 8;
                aimDz = aimDz * scale >> 8;
                launchSpeed = 355;
                return startKick(stateAfter);
            }
        }

        if(strict) {
            return false;
        }

        return kickAhead(0, 256, stateAfter);
    }

    private final boolean startOneTwoRun(Piece target) {
        if(target != null && target != this) {
            // This records this piece, not the target, as returnPassTarget. tryReturnPass on
            // another piece of the same side relies on that.
            returnPassTarget = this;
            if(side == 0) {
                // The support point lies 3840 ahead in the attacking direction, capped at
                // League.offsideX[side]. Sides other than 0 and 1 leave runPoint[0] unchanged.
                runPoint[0] = posX + 3840;
                if(runPoint[0] > League.offsideX[side]) {
                    runPoint[0] = League.offsideX[side];
                }
            } else if(side == 1) {
                runPoint[0] = posX - 3840;
                if(runPoint[0] < League.offsideX[side]) {
                    runPoint[0] = League.offsideX[side];
                }
            }

            // The point is placed 2560 from the target toward this piece's y, then clamped to
            // ±8704.
            if(target.posY - posY >= 0) {
                runPoint[1] = target.posY - 2560;
            } else {
                runPoint[1] = target.posY + 2560;
            }

            if(runPoint[1] > Effects.TOUCHLINE) {
                runPoint[1] = Effects.TOUCHLINE;
            } else if(runPoint[1] < -Effects.TOUCHLINE) {
                runPoint[1] = -Effects.TOUCHLINE;
            }

            runner = this;
            return true;
        } else {
            return false;
        }
    }

    private final boolean tryReturnPass() {
        // This applies only to another piece of the same side. A failed approach keeps the
        // returnPassTarget recorded and sets a goal instead.
        if(returnPassTarget != null && returnPassTarget.side == side && returnPassTarget != this) {
            if(tryThroughPass(returnPassTarget, false, 16)) {
                returnPassTarget = null;
                return true;
            } else {
                moveSpeed = 111;
                if(League.ballChasers[side] == this) {
                    setDestination(League.ballRace[side][0], League.ballRace[side][1], true, true);
                } else {
                    setDestination(Effects.ballX, Effects.ballY, true, true);
                }

                return false;
            }
        } else {
            return false;
        }
    }

    private final boolean runToPassPoint() {
        if(runner == this) {
            // The run continues while both this piece and the ball are at least 1024 from
            // runPoint. Otherwise the runner is dropped.
            if(Rng.length(runPoint[0] - posX, runPoint[1] - posY) >= 1024 && Rng.length(runPoint[0] - Effects.ballX, runPoint[1] - Effects.ballY) >= 1024) {
                setDestination(runPoint[0], runPoint[1], true, false);
                moveSpeed = 111;
                pieceForces = 1;
                return true;
            }

            runner = null;
        }

        return false;
    }

    private final boolean tryThrowTo(Piece target, boolean strict, int stateAfter) {
        if(!canPlayBall()) {
            return false;
        } else {
            if(target != null) {
                if(planKick(target.posX, target.posY, 208, 528, 199, true) == 0) {
                    // Moves from here return to state 29 whatever stateAfter is passed in.
                    if((!strict || hasClearShot(1024)) && startKick(29)) {
                        return true;
                    }

                    return false;
                }
            } else {
                byte[] order = League.upfieldOrder[side];

                for(int i = 0; i < 11; ++i) {
                    Piece cand;
                    if((cand = League.pieces[order[i]]).destroyed) {
                        break;
                    }

                    if(cand != this && planKick(cand.posX, cand.posY, 208, 528, 199, true) == 0 && (!strict || hasClearShot(1024))) {
                        return startKick(29);
                    }
                }
            }

            if(strict) {
                return false;
            } else {
                return kickAhead(528, 199, 29);
            }
        }
    }

    private final boolean shootFromInput(int stateAfter) {
        if(!canPlayBall()) {
            return false;
        } else {
            int baseX = Effects.GOAL_LINE;
            if(side == 1) {
                baseX = -Effects.GOAL_LINE;
            }

            int baseY = 0;
            if(shotSide > 0) {
                baseY += 837;
            } else if(shotSide < 0) {
                baseY += -837;
            }

            int range;
            // The range grows from 355 toward 426 as kickCharge rises, so a kickCharge of 100 gives
            // 355 + 46 = 401. From 153 up it is fixed at 426.
            if(kickCharge < 153) {
                range = 355 + (kickCharge * 118 >> 8);
            } else {
                range = 426;
            }

            aimDx = baseX - posX;
            aimDy = baseY - posY;
            if((aimDistance = Rng.length(aimDx, aimDy)) == 0) {
                return false;
            } else if(aimDx * Rng.cos(heading) + aimDy * Rng.sin(heading) < -aimDistance * arcThreshold && ballDistance > moveSpeed) {
                return false;
            } else {
                int spreadLimit;
                // The lift jumps from 56 at kickCharge 153 to 66 just above it, and a ballHeight
                // above 416 lowers it by 28.
                if(kickCharge <= 153) {
                    spreadLimit = 28 + (kickCharge * 47 >> 8);
                } else {
                    spreadLimit = 66 + ((kickCharge - 153) * 69 >> 8);
                }

                if(Effects.ballHeight > 416) {
                    spreadLimit -= 28;
                }

                int scale = (range << 8) / aimDistance;
                aimDx = aimDx * scale >> 8;
                aimDy = aimDy * scale >> 8;
                aimDz = spreadLimit * range >> 8;
                int len;
                // The flat aim plus lift is renormalised so the 3D length equals range. For
                // example, range 400 with a lift of 87 has length 409, and the scale of 250
                // shrinks every component.
                if((len = Rng.length3(aimDx, aimDy, aimDz)) == 0) {
                    return false;
                } else {
                    scale = (range << 8) / len;
                    aimDx = aimDx * scale >> 8;
                    aimDy = aimDy * scale >> 8;
                    aimDz = aimDz * scale >> 8;
                    launchSpeed = range;
                    return startKick(stateAfter);
                }
            }
        }
    }

    private final boolean tryShotAtGoal(boolean offCentre, int clearance, int stateAfter) {
        if(!rollStat(0)) {
            return false;
        } else if(!canPlayBall()) {
            return false;
        } else {
            int edgeX;
            if(side == 0) {
                edgeX = Effects.GOAL_LINE;
            } else {
                edgeX = -Effects.GOAL_LINE;
            }

            // == binds tighter than ^, so this is (edgeX > posX) ^ (side == 0). It rejects a
            // side-0 piece at or beyond x 13440 and a side-1 piece below x -13440.
            if((edgeX > posX) ^ side == 0) {
                return false;
            } else {
                int laneY;
                if(offCentre) {
                    // A near lane lands on one side of y = 0 at random. Otherwise the lane is
                    // anywhere around the middle.
                    if(Rng.random(2) == 0) {
                        laneY = 546 + Rng.random(546);
                    } else {
                        laneY = -546 - Rng.random(546);
                    }
                } else {
                    laneY = Rng.random(2186) - 1093;
                }

                aimDx = edgeX - posX;
                aimDy = laneY - posY;
                int spanY;
                if((aimDistance = Rng.length(aimDx, aimDy)) > 1408) {
                    spanY = Rng.random(468) + 156 + 36;
                } else {
                    spanY = Rng.random(156) + 36;
                }

                aimDz = spanY - Effects.ballHeight;
                int halfA = aimDistance << 3 >> 8;
                int halfB = aimDz << 3 >> 7;
                int disc;
                // A negative discriminant means no launch curve reaches the chosen lane point, so
                // nothing is issued.
                if((disc = 708 * (708 - halfB) - halfA * halfA) < 0) {
                    return false;
                } else {
                    // The shift applies to the whole sum: (708 - halfB / 2 + sqrt(disc)) << 7.
                    // With horizontal = sqrt(lift) and aimDz = sqrt(181476 - lift), and 181476
                    // = 426 * 426, the aim vector is about 426 long, matching launchSpeed.
                    int lift = 708 - (halfB >> 1) + Rng.sqrt(disc) << 7;
                    int horizontal = Rng.sqrt(lift);
                    aimDx = aimDx * horizontal / aimDistance;
                    aimDy = aimDy * horizontal / aimDistance;
                    aimDz = Rng.sqrt(181476 - lift);
                    launchSpeed = 426;
                    // A negative clearance skips the clear-shot check.
                    if(clearance >= 0 && !hasClearShot(clearance)) {
                        return false;
                    } else {
                        return startKick(stateAfter);
                    }
                }
            }
        }
    }

    private boolean trySidestep(int stateAfter) {
        if (!canPlayBall()) {
            return false;
        }
        Piece piece = this;
        if (piece.sprite.hasAnimation(36)) {
            if (piece.sprite.hasAnimation(37)) {
                Effects.predict(4);
                // The distance is measured from the piece's position two ticks ahead.
                if (Effects.predictedHeight <= 72 && Rng.length(Effects.predictedX - piece.posX - 2 * piece.velX, Effects.predictedY - piece.posY - 2 * piece.velY) < 240) {
                    piece.issueCommand(38, 20, stateAfter);
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private boolean tryDribble() {
        if (canPlayBall() && (ballFlags & 4) != 0) {
            int targetX;
            if (side == 0) {
                targetX = Effects.GOAL_LINE;
            } else {
                targetX = -Effects.GOAL_LINE;
            }
            // Direction towards x = ballX, pushed away from the pieces of the teamStart range
            int dirX = 0;
            int dirY = 0;
            int targetDist;
            if ((targetDist = Rng.length(targetX - Effects.ballX, Effects.ballY)) != 0) {
                // Together with the >> 8, 28928 / dist gives a pull of about 113 units towards x =
                // ballX at any distance. A zero distance skips the pull.
                int scale = 28928 / targetDist;
                dirX = dirX + ((targetX - Effects.ballX) * scale >> 8);
                dirY = dirY - (Effects.ballY * scale >> 8);
            }
            int end = -(teamStart - 11) + 11;
            int index;
            // Covers the 11 League.pieces entries from 11 - teamStart to 21 - teamStart, the same
            // range as stumbleNearbyOpponents.
            for (index = -(teamStart - 11); index != end; ++index) {
                Piece piece;
                int dx = (piece = League.pieces[index]).posX - posX;
                int dy = piece.posY - posY;
                int distanceSq;
                if ((distanceSq = dx * dx + dy * dy >> 8) != 0) {
                    // Each piece pushes with about 115712 / d units, so at d = 1024 the push is
                    // 113 and matches the pull. Pieces closer than 16 units make distanceSq 0 and
                    // are skipped, which keeps the division defined.
                    int repulsion = 115712 / distanceSq;
                    dirX -= dx * repulsion >> 8;
                    dirY -= dy * repulsion >> 8;
                }
            }
            // Near the end lines (|x| >= 12416) and the side lines (|y| >= 7680), the component
            // pointing further out is dropped.
            if (Effects.ballX <= -12416) {
                dirX = Rng.max(dirX, 0);
            } else if (Effects.ballX >= 12416) {
                dirX = Rng.min(dirX, 0);
            }
            if (Effects.ballY <= -7680) {
                dirY = Rng.max(dirY, 0);
            } else if (Effects.ballY >= 7680) {
                dirY = Rng.min(dirY, 0);
            }
            int dirLength;
            if ((dirLength = Rng.length(dirX, dirY)) < 33) {
                return false;
            }
            int power;
            if (dirX * Rng.cos(heading) + dirY * Rng.sin(heading) < 0) {
                power = 56;
            } else if (speed < 97) {
                power = 113;
            } else {
                power = 155;
            }
            // Rescales the direction to a length of power. Example: dirLength 226 with power 113
            // gives scale 128, so kickVelX = dirX / 2. Power is 56 when the direction points behind
            // the heading, 113 when speed is below 97, and 155 otherwise.
            int scale = (power << 8) / dirLength;
            kickVelX = dirX * scale >> 8;
            kickVelY = dirY * scale >> 8;
            kickVelZ = 0;
            stumbleNearbyOpponents(17);
            Effects.kick(this, false);
            return true;
        }
        return false;
    }

    private boolean trySlideTackle(int stateAfter) {
        if (League.lastToucher != null && League.lastToucher.side != side && League.ballRace[side][5] != 1 && (ballFlags & 4) == 0 && (flags & 1) == 0 && (ballFlags & 1) != 0) {
            // Turns the heading onto (ballDx, ballDy) only when their projection on the current
            // heading exceeds 32 * ballDistance. The velocity is then rebuilt at the same speed.
            if (Rng.cos(heading) * ballDx + Rng.sin(heading) * ballDy > 32 * ballDistance) {
                heading = Rng.angle(ballDx, ballDy);
                velX = Rng.cos(heading) * speed >> 8;
                velY = Rng.sin(heading) * speed >> 8;
            }
            int alignment = Rng.cos(heading) * Rng.cos(League.lastToucher.heading) + Rng.sin(heading) * Rng.sin(League.lastToucher.heading);
            // alignment > 0 means the two headings are less than a quarter turn apart.
            if (alignment > 0 && ballDistance < 540) {
                int dx = League.lastToucher.posX - posX;
                int dy = League.lastToucher.posY - posY;
                // Which side of the own heading the target lies on
                if (Rng.cos(heading) * dy < Rng.sin(heading) * dx) {
                    issueCommand(38, 25, stateAfter);
                    return true;
                }
                issueCommand(38, 24, stateAfter);
                return true;
            } else {
                issueCommand(38, 23, stateAfter);
                return true;
            }
        }
        return false;
    }

    private boolean stumbleNearbyOpponents(int stateAfter) {
        boolean commanded = false;
        int end = -(teamStart - 11) + 11;
        int index;
        // Commands opposing pieces, never this one. An opponent gets command 38/10 returning to 17
        // when it holds ballFlags bit 4, lacks flag bit 1, is not already in state 38 with action
        // 10, 14, 23, 24 or 25, is within 480, and has stats[3] >> 2 no higher than this piece's.
        for (index = -(teamStart - 11); index != end; ++index) {
            Piece piece;
            if (!(piece = League.pieces[index]).destroyed) {
                boolean reacted;
                if (piece != null && piece.side != side && (piece.ballFlags & 4) != 0 && !piece.destroyed) {
                    if ((piece.flags & 0x1) == 0x0
                            && (piece.state != 38 || piece.action != 10 && piece.action != 14 && piece.action != 23 && piece.action != 24 && piece.action != 25)) {
                        if (Rng.length(piece.posX - posX, piece.posY - posY) <= 480 && stats[3] >> 2 >= piece.stats[3] >> 2) {
                            piece.issueCommand(38, 10, 17);
                            reacted = true;
                        } else {
                            reacted = false;
                        }
                    } else {
                        reacted = false;
                    }
                } else {
                    reacted = false;
                }
                if (reacted) {
                    commanded = true;
                }
            }
        }
        return commanded;
    }

    private boolean tryTackle(int stateAfter) {
        if (League.lastToucher != null && League.lastToucher.side != side && (League.lastToucher.ballFlags & 2) != 0 && Effects.ballHeight <= 72 && (ballFlags & 1) != 0) {
            if (ballDistance < 420) {
                // cos(42) sets the cone: 42 of 256 steps is about 59 degrees either side of the
                // heading.
                if (Rng.cos(heading) * ballDx + Rng.sin(heading) * ballDy > Rng.cos(42) * ballDistance) {
                    heading = Rng.angle(ballDx, ballDy);
                    velX = Rng.cos(heading) * speed >> 8;
                    velY = Rng.sin(heading) * speed >> 8;
                    issueCommand(38, 22, stateAfter);
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }
        return false;
    }

    private boolean tryCatchOrPunch() {
        if (League.lastKicker != null && League.lastKicker.side == side) {
            return false;
        }
        // The depth band decides the action: 148..416 on frame 2 gives 28, up to 148 on frame 4
        // gives 27, over 416 up to 594 on frame 2 gives 30, and over 594 up to 773 on frame 6
        // gives 31. Frame 2 is selected again later because selecting frame 4 replaced the Effects
        // values.
        Effects.predict(2);
        if (Effects.predictedHeight <= 416 && Effects.predictedHeight >= 148 && Rng.length(posX - Effects.predictedX, posY - Effects.predictedY) < 240) {
            issueCommand(38, 28, 35);
            return true;
        }
        Effects.predict(4);
        if (Effects.predictedHeight <= 148 && Rng.length(posX - Effects.predictedX, posY - Effects.predictedY) < 240) {
            issueCommand(38, 27, 35);
            return true;
        }
        Effects.predict(2);
        if (Effects.predictedHeight > 416 && Effects.predictedHeight <= 594 && Rng.length(posX - Effects.predictedX, posY - Effects.predictedY) < 240) {
            issueCommand(38, 30, 35);
            return true;
        }
        Effects.predict(6);
        if (Effects.predictedHeight > 594 && Effects.predictedHeight <= 773 && Rng.length(posX - Effects.predictedX, posY - Effects.predictedY) < 240) {
            issueCommand(38, 31, 35);
            return true;
        }
        return false;
    }

    private boolean tryKeeperPlay() {
        // Applies only when League.restartFlags is 0 and Effects.ballX lies on the piece's own
        // half: negative for side 0, positive for side 1.
        if (League.restartFlags == 0 && !((Effects.ballX < 0) ^ (side == 0))) {
            if (posY < 3753 && posY > -3753 && (posX > 10624 || posX < -10624) && (League.lastKicker == null || League.lastKicker.side != side)) {
                if (tryCatchOrPunch()) {
                    return true;
                }
                boolean struck;
                // The piece must also face its attacking direction: cos >= 0 for side 0, cos <= 0
                // for side 1.
                if (Effects.rollChance(30) && (side != 0 || Rng.cos(heading) >= 0) && (side != 1 || Rng.cos(heading) <= 0)) {
                    int rayCos;
                    int raySin;
                    // Inside the box by its own end line the ray uses the fixed angle 64.
                    // Elsewhere it runs a quarter turn from the heading, since angles span 0..255
                    // as the mask in placeBehindBall shows.
                    if ((side == 0 && posX < -12032 && posX > -Effects.GOAL_LINE || side == 1 && posX > 12032 && posX < Effects.GOAL_LINE)
                            && posY < 2345 && posY > -2345) {
                        rayCos = Rng.cos(64);
                        raySin = Rng.sin(64);
                    } else {
                        rayCos = Rng.cos(heading + 64);
                        raySin = Rng.sin(heading + 64);
                    }
                    // Find the first path segment crossed by the ray and take its midpoint
                    int[] crossing = new int[3];
                    int crossingStep = -1;
                    Effects.predict(0);
                    int prevX = Effects.predictedX;
                    int prevY = Effects.predictedY;
                    int prevDepth = Effects.predictedHeight;
                    int step = 0;
                    // Scans the 15 segments between path frames 0..15 and stops at the first one
                    // the ray from the piece crosses. crossingStep stays -1 when none does.
                    while (step < 15) {
                        Effects.predict(step + 1);
                        int nextX = Effects.predictedX;
                        int nextY = Effects.predictedY;
                        int nextDepth = Effects.predictedHeight;
                        if (!Rng.segmentCrossesLine(prevX, prevY, nextX, nextY, posX, posY, rayCos, raySin)) {
                            prevX = nextX;
                            prevY = nextY;
                            prevDepth = nextDepth;
                            step++;
                            continue;
                        }
                        crossing[0] = prevX + nextX >> 1;
                        crossing[1] = prevY + nextY >> 1;
                        crossing[2] = prevDepth + nextDepth >> 1;
                        crossingStep = step;
                        break;
                    }
                    if (crossingStep == -1) {
                        struck = false;
                    } else {
                        int toX = crossing[0] - posX;
                        int toY = crossing[1] - posY;
                        int crossingDistance = Rng.length(toX, toY);
                        int reachX = posX;
                        int reachY = posY;
                        if (crossingDistance != 0) {
                            int reach = (League.teamTuning[side][13] << 8) * crossingStep / crossingDistance;
                            reachX += toX * reach >> 8;
                            reachY += toY * reach >> 8;
                        }
                        // reach moves the piece about teamTuning[side][13] units per path step
                        // towards the crossing. The crossing must be at least that far and at
                        // least 240 away: a stat of 20 with crossingStep 6 needs 120 units, so 240
                        // applies.
                        if (crossing[0] <= Effects.GOAL_LINE && crossing[0] >= -Effects.GOAL_LINE && crossingDistance >= 240 && crossingDistance >= Rng.length(posX - reachX, posY - reachY)) {
                            int angle = Rng.angle(toX, toY);
                            boolean otherSide = side == 0 ^ Rng.sin(angle - heading) < 0;
                            int dirCos = Rng.cos(angle);
                            int dirSin = Rng.sin(angle);
                            int absCos;
                            if (dirCos >= 0) {
                                absCos = dirCos;
                            } else {
                                absCos = -dirCos;
                            }
                            int direction;
                            if (dirSin >= 0) {
                                if (dirSin < absCos >> 1) {
                                    direction = 2;
                                } else {
                                    direction = 3;
                                }
                            } else if (dirSin > -(absCos >> 1)) {
                                direction = 2;
                            } else {
                                direction = 1;
                            }
                            // direction is 1, 2 or 3 here, so one is always subtracted. That
                            // leaves 0 for dirSin below -|cos|/2, 1 for the band between, and 2
                            // for dirSin at or above |cos|/2.
                            if (direction != 0) {
                                if (direction < 4) {
                                    direction--;
                                } else {
                                    direction -= 2;
                                }
                            }
                            int stepX = posX;
                            int stepY = posY;
                            int bestDepthGap = 8388607;
                            int bestStep = -1;
                            int bestReach = -1;
                            int bestCrossing = -1;
                            boolean lofted = false;
                            // stepX/stepY accumulate this direction's 16-entry row along the
                            // crossing angle. A candidate must pass beyond the crossing and match
                            // its depth more closely than every earlier one.
                            for (int i = 0; i < 10; i++) {
                                int tableIndex = 60 + (direction << 4) + i;
                                stepX += League.diveTable[tableIndex] * dirCos >> 8;
                                stepY += League.diveTable[tableIndex] * dirSin >> 8;
                                int[] aim = diveHandPoint(i >> 1, stepX, stepY, otherSide, false);
                                if (Rng.length(posX - aim[0], posY - aim[1]) > Rng.length(posX - crossing[0], posY - crossing[1])
                                        && Rng.abs(aim[2] - crossing[2]) < bestDepthGap) {
                                    bestReach = Rng.length(aim[0] - posX, aim[1] - posY);
                                    bestCrossing = Rng.length(crossing[0] - posX, crossing[1] - posY);
                                    lofted = false;
                                    bestStep = i;
                                    bestDepthGap = Rng.abs(aim[2] - crossing[2]);
                                }
                            }
                            int loftX = posX;
                            int loftY = posY;
                            // The lofted search starts adding at i = 4, so entries 0 to 3 of each
                            // 20-entry row never move loftX/loftY. It shares bestDepthGap with the
                            // ground search, so a lofted aim wins only with a strictly smaller gap
                            // and only when it lands below the crossing depth.
                            for (int i = 4; i < 10; i++) {
                                int tableIndex = 0 + direction * 20 + i;
                                loftX += League.diveTable[tableIndex] * dirCos >> 8;
                                loftY += League.diveTable[tableIndex] * dirSin >> 8;
                                int[] aim = diveHandPoint(i >> 1, loftX, loftY, otherSide, true);
                                if (Rng.length(posX - aim[0], posY - aim[1]) > Rng.length(posX - crossing[0], posY - crossing[1])
                                        && crossing[2] > aim[2] && Rng.abs(aim[2] - crossing[2]) < bestDepthGap) {
                                    bestReach = Rng.length(aim[0] - posX, aim[1] - posY);
                                    bestCrossing = Rng.length(crossing[0] - posX, crossing[1] - posY);
                                    bestStep = i;
                                    lofted = true;
                                    bestDepthGap = Rng.abs(aim[2] - crossing[2]);
                                }
                            }
                            // bestStep stays -1 when no candidate got past the crossing.
                            // crossingStep is at least 0, so that case also ends with no strike.
                            if (crossingStep >= bestStep) {
                                struck = false;
                            } else {
                                diveAngle = angle;
                                if (bestReach != -1) {
                                    // Both loops accept only aim points farther away than the
                                    // crossing, which is at least 240 away. So bestReach >
                                    // bestCrossing >= 240, the divisor is nonzero and diveScale
                                    // stays below 256. Example: crossing 300 and reach 400 give
                                    // 76800 / 400 = 192.
                                    diveScale = (bestCrossing << 8) / bestReach;
                                }
                                if (lofted) {
                                    if (otherSide) {
                                        issueCommand(38, 33, 38);
                                    } else {
                                        issueCommand(38, 32, 38);
                                    }
                                } else if (otherSide) {
                                    issueCommand(38, 34, 38);
                                } else {
                                    issueCommand(38, 35, 38);
                                }
                                struck = true;
                            }
                        } else {
                            struck = false;
                        }
                    }
                } else {
                    struck = false;
                }
                if (struck) {
                    return true;
                }
                Piece carrier;
                boolean intercepted;
                // The carrier's point six ticks ahead must lie in front of the piece and no
                // farther than the piece itself travels in six ticks.
                if ((carrier = League.lastKicker) != null && carrier.side != side && (carrier.ballFlags & 2) != 0 && Effects.ballHeight <= 148) {
                    if (posY <= 3753 && posY >= -3753 && (side != 0 || posX <= -10624) && (side != 1 || posX >= 10624)) {
                        int leadX = Effects.ballX + 6 * carrier.velX - posX;
                        int leadY = Effects.ballY + 6 * carrier.velY - posY;
                        if (leadX * Rng.cos(heading) + leadY * Rng.sin(heading) < 0) {
                            intercepted = false;
                        } else {
                            int runX = 6 * velX;
                            int runY = 6 * velY;
                            if (Rng.length(leadX, leadY) > Rng.length(runX, runY)) {
                                intercepted = false;
                            } else {
                                issueCommand(38, 13, 38);
                                intercepted = true;
                            }
                        }
                    } else {
                        intercepted = false;
                    }
                } else {
                    intercepted = false;
                }
                if (intercepted) {
                    return true;
                }
            }
            // Returns true as soon as one of these succeeds, in this order: tryPassToReceiver, then
            // tryLongBall(32), then tryDribble. tryLongBall is tried only when the
            // score-and-zone test before it fails and the piece faces away from its own end (cos >
            // 0 for side 0, cos < 0 for side 1). tryDribble is tried only inside the piece's own
            // end zone (posX < -10624 for side 0, > 10624 for side 1) with |posY| < 5161.
            if (!tryPassToReceiver(1100, 355, 2, 32) && ((League.ballChasers[1 - side] == null || League.ballChasers[side] == null
                    || League.lastToucher == null || League.lastToucher.side != side
                    || League.ballRace[side][3] >= League.ballRace[1 - side][3]
                    && (League.ballRace[side][3] != 40 || League.ballRace[side][4] >= League.ballRace[1 - side][4]))
                    && (side != 0 || posX <= -11136) && (side != 1 || posX >= 11136) && posY <= 4649
                    && posY >= -4649 || (side != 0 || Rng.cos(heading) <= 0) && (side != 1 || Rng.cos(heading) >= 0) || !tryLongBall(32))
                    && ((side != 0 || posX >= -10624) && (side != 1 || posX <= 10624) || posY >= 5161
                    || posY <= -5161 || !tryDribble())) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean rollStat(int stat) {
        if (Rng.random(4 - (stats[stat] >> 2)) == 0) {
            return true;
        }
        return false;
    }

    private void changeStamina(int amount) {
        // Worked example: amount 10, staminaMultiplier 2 and offset 64 give a gain of 20 plus 20 *
        // 64 >> 8 = 5, so 25. The offset term uses |gain|, so it adds whatever the sign of amount.
        int gain = amount * League.staminaMultiplier;
        stamina += gain;
        stamina += Rng.abs(gain) * League.staminaScale[side][staminaType] >> 8;
        if (stamina < 0) {
            stamina = 0;
            return;
        }
        if (stamina > 65536) {
            stamina = 65536;
        }
    }

    public static void recoverAllStamina(int amount) {
        int index = League.pieces.length;
        while (index-- > 0) {
            Piece piece = League.pieces[index];
            // There is no >> 8 here: amount 1 with offset 0 adds 1280. Only the 65536 ceiling is
            // applied.
            int gain = amount * 5 * (256 + League.staminaScale[piece.side][piece.staminaType]);
            piece.stamina = Rng.min(65536, piece.stamina + gain);
        }
    }

    public void draw(int x, int y) {
        for (int layer = 1; layer < 6; layer++) {
            sprite.draw(x, y, layer, true);
        }
        if (placeHeldBall(true)) {
            sprite.draw(x, y, 6, true);
        }
        sprite.draw(x, y, 7, true);
        if ((flags & 0x1) != 0x0) {
            sprite.draw(x, y, sprite.partCount - 1, true);
        }
        if (!League.paused) {
            sprite.advanceFrame();
        }
        int markerRow;
        if (League.showControlMarker && this == League.controlledPiece) {
            markerRow = 0;
        } else {
            if (!League.showPassMarker || this != League.passReceiver) {
                return;
            }
            if ((markerFlags & 0x1) == 0x0) {
                markerRow = 4;
            } else {
                markerRow = 8;
            }
        }
        // Anchor 17 is MIDP HCENTER (1) | TOP (16), placing the 6x4 marker 20 pixels above the
        // piece.
        GameCanvas.graphics.drawRegion(League.markerImage, 0, markerRow, 6, 4, 0, x, y - 20, 17);
    }

    public void updateSprite() {
        placeHeldBall(false);
        if (!League.paused) {
            sprite.advanceFrame();
        }
    }

    private boolean placeHeldBall(boolean project) {
        if (Effects.lockedPiece != this) {
            return false;
        }
        // A zero-width layer 6 ends the route. The lock is released and false makes draw skip
        // layer 6.
        if (sprite.frameWidthAt(6) == 0) {
            Effects.lockedPiece = null;
            if (project) {
                League.projectToScreen(Effects.ballX, Effects.ballY, Effects.ballHeight, League.mirrored);
                Effects.setScreenPoint(League.projectedX, League.projectedY);
            }
            return false;
        }
        int offsetX = (sprite.getOffsetX(6) << 1) + sprite.frameWidthAt(6);
        int offsetY = (sprite.getOffsetY(6) << 1) + sprite.frameHeightAt(6);
        // Convert the screen offset of layer 6 back into field coordinates
        int screenY = (Effects.ballHeight * 2203 >> 8) + (offsetY << 7);
        // Worked example: offsetY 1 and ballHeight 0 give screenY 128 and a divisor of (27008 +
        // 39202992) >> 8 = 153242, so fieldY = -5078144 / 153242 = -33. Zero offsets with ballHeight
        // 0 put the target exactly on the piece.
        int fieldY = screenY * -39673 / (screenY * 211 + 39202992 >> 8);
        int fieldX = offsetX * (fieldY * 211 + 10156288) / 544486;
        if (League.mirrored) {
            Effects.ballX = posX - fieldX;
        } else {
            Effects.ballX = posX + fieldX;
        }
        Effects.ballY = posY + fieldY;
        return true;
    }

    public void placeSprite(int x, int y) {
        sprite.selectRow(spriteRow);
        sprite.draw(x, y, 0, true);
    }

    public void chooseFrame() {
        // In state 12 with pathStep at most 2, row 0 is forced and flipMode is left unchanged.
        if (state == 12 && pathStep <= 2) {
            spriteRow = 0;
            return;
        }
        int cos = Rng.cos(heading);
        int sin = Rng.sin(heading);
        // Bit of the current animation in the per-animation direction masks
        long animBit = 1L << (sprite.animIndex >> 1);
        boolean limitVertical = (0x1FE980B800000000L & animBit) != 0L;
        boolean limitDiagonal = (0x8E0C0C00000000L & animBit) != 0L;
        boolean forceDiagonal = (0xC0400C00000L & animBit) != 0L;
        int absCos = Rng.abs(cos);
        if (sin >= 0) {
            // |sin| >= |cos| / 2 (about 27 degrees) selects a diagonal row, and |sin| >= 2|cos|
            // (about 63 degrees) selects vertical row 4 or 0. limitDiagonal removes the diagonal
            // rows, giving the side row, or the vertical row when forceDiagonal is also set.
            // forceDiagonal never allows the side row.
            if (sin >= absCos >> 1 && !limitDiagonal || forceDiagonal) {
                if (sin >= absCos << 1 && !limitVertical || limitDiagonal) {
                    spriteRow = 4;
                    // Vertical rows keep flipMode 0 for animations outside this mask. Every other
                    // row flips (mode 2) when cos < 0 unmirrored, or cos >= 0 when mirrored.
                    if ((0x3C3F378000L & animBit) == 0L) {
                        sprite.flipMode = 0;
                        return;
                    }
                } else {
                    spriteRow = 3;
                }
            } else {
                spriteRow = 2;
            }
        } else if (sin <= -(absCos >> 1) && !limitDiagonal || forceDiagonal) {
            if (sin <= -(absCos << 1) && !limitVertical || limitDiagonal) {
                spriteRow = 0;
                if ((0x3C3F378000L & animBit) == 0L) {
                    sprite.flipMode = 0;
                    return;
                }
            } else {
                spriteRow = 1;
            }
        } else {
            spriteRow = 2;
        }
        if (cos >= 0 ^ League.mirrored) {
            sprite.flipMode = 0;
            return;
        }
        sprite.flipMode = 2;
    }

    public void loadSprites() {
        int colorIndex;
        // Flag bit 1 selects colour 2 and a 9-layer sprite whose last layer is
        // League.gloveImage. The static tables load once and are shared by all pieces.
        if ((flags & 0x1) != 0x0) {
            colorIndex = 2;
            if (keeperAnimData == null && keeperAnimTable == null) {
                keeperAnimData = League.loadBytes(47277, 19980);
                keeperAnimTable = League.loadShorts(67257, 244);
            }
            sprite = new AnimatedSprite(9, keeperAnimData, keeperAnimTable);
            sprite.frameImages[sprite.partCount - 1] = League.gloveImage;
            sprite.frameData[sprite.partCount - 1] = League.gloveRecords;
        } else {
            colorIndex = side;
            if (outfieldAnimData == null) {
                outfieldAnimData = League.loadBytes(10965, 36128);
                outfieldAnimTable = League.loadShorts(47093, 184);
            }
            sprite = new AnimatedSprite(8, outfieldAnimData, outfieldAnimTable);
        }
        sprite.drawAnchor = 33;
        // iconIndex comes from appearance bits 2-3 and hudIndex from bits 0-1, with 3 folded onto
        // 2.
        int iconIndex = (appearance & 0xC) >> 2;
        int hudIndex;
        if ((hudIndex = (appearance & 0x3)) >= 3) {
            hudIndex = 2;
        }
        sprite.frameImages[0] = League.shadowImage;
        sprite.frameImages[1] = League.kitImages[colorIndex];
        sprite.frameImages[2] = League.skinImages[hudIndex];
        sprite.frameImages[3] = League.kitImages[colorIndex];
        sprite.frameImages[4] = League.hairImages[iconIndex];
        sprite.frameImages[5] = League.skinImages[hudIndex];
        sprite.frameImages[6] = Effects.ballImage;
        sprite.frameImages[7] = League.skinImages[hudIndex];
        sprite.frameData[0] = League.shadowRecords;
        sprite.frameData[1] = League.kitRecords[colorIndex];
        sprite.frameData[2] = League.skinRecords;
        sprite.frameData[3] = League.kitRecords[colorIndex];
        sprite.frameData[4] = League.hairRecords;
        sprite.frameData[5] = League.skinRecords;
        sprite.frameData[6] = Effects.ballRecords;
        sprite.frameData[7] = League.skinRecords;
    }

    private void placeBehindBall() {
        disabledForces = 96;
        velY = 0;
        velX = 0;
        // Bonus bit 0x10 chooses 80 over 48 and bit 0x40 negates it. The mask keeps the angle in
        // 0..255, so -48 becomes 208. The piece then stops 512 units back from the Effects target
        // along that angle.
        if ((League.restartFlags & 0x10) != 0x0) {
            setPieceAngle = 80;
        } else {
            setPieceAngle = 48;
        }
        if ((League.restartFlags & 0x40) != 0x0) {
            setPieceAngle = -setPieceAngle;
        }
        setPieceAngle &= 255;
        posX = Effects.ballX - (512 * Rng.cos(setPieceAngle) >> 8);
        posY = Effects.ballY - (512 * Rng.sin(setPieceAngle) >> 8);
        updateTargeting();
    }

    private final void placeForGoalKick() {
        // Unlike the other resets, this one leaves disabledForces alone. Bit 16 of restartFlags
        // places the piece at ballX minus 960 with setPieceAngle 0; otherwise it goes to ballX plus
        // 960 with setPieceAngle 128.
        this.velX = this.velY = 0;
        if ((League.restartFlags & 16) != 0) {
            this.posX = Effects.ballX - 960;
            setPieceAngle = 0;
        } else {
            this.posX = Effects.ballX + 960;
            setPieceAngle = 128;
        }

        this.posY = Effects.ballY;
        this.updateTargeting();
    }

    private final void placeForKickOff() {
        this.disabledForces = -1;
        this.velX = this.velY = 0;
        if (this.side == 0) {
            this.posX = -160;
            this.heading = 0;
        } else {
            this.posX = 160;
            this.heading = 128;
        }

        this.posY = 0;
        this.updateTargeting();
    }

    private final void placeForThrowIn() {
        this.disabledForces = -1;
        this.velX = this.velY = 0;
        this.posX = Effects.ballX;
        this.posY = Effects.ballY;
        this.updateTargeting();
        Effects.ballOwner = this;
        Effects.ballHeight = 512;
        // The heading and the move target 256 away on Y both follow bit 0 of restartFlags.
        if ((League.restartFlags & 1) != 0) {
            this.heading = 64;
        } else {
            this.heading = -64;
        }

        if ((League.restartFlags & 1) != 0) {
            this.setFacePoint(this.posX, this.posY + 256);
        } else {
            this.setFacePoint(this.posX, this.posY - 256);
        }

    }

    public final void placeNearBall(int offsetX, int limit) {
        this.posX = Effects.ballX + offsetX;
        this.posY = Effects.ballY;
        // Moves posY toward 0 by limit, so a posY closer to 0 than limit ends up on the other
        // side. Example: ballY -100 with limit 300 gives 200.
        if (this.posY < 0) {
            this.posY += limit;
        } else {
            this.posY -= limit;
        }

        this.updateTargeting();
    }

    private final void takeBallInHands() {
        this.disabledForces = -1;
        this.velX = this.velY = 0;
        // The goal X is -12288 for side 0 and 12288 for side 1.
        this.setFacePoint(0, this.posY);
        this.pieceForces = 1;
        this.moveSpeed = 55;
        if (this.side == 0) {
            this.setDestination(-12288, this.posY, true, true);
        } else {
            this.setDestination(12288, this.posY, true, true);
        }

        Effects.ballOwner = this;
        Effects.ballHeight = 59;
        // stateTimer is kept only when the last action was 10.
        if (this.previousState != 10) {
            this.stateTimer = 0;
        }

        // League states 2 and 6 both move to 8. endBallInHands moves 8 back to 2.
        if (League.phase == 2 || League.phase == 6) {
            League.setPossession(this.side, false);
            League.enterPhase(8);
        }

    }

    private final void endBallInHands() {
        // Commands 10 and 35 leave this piece and the League phase untouched.
        if (this.requestedState != 10 && this.requestedState != 35) {
            this.facingMode = 2;
            this.disabledForces = 0;
            if (League.phase == 8) {
                League.enterPhase(2);
            }
        }

    }

    /**
     * Commands 38 and 19 are always dropped here, so neither can be started through requestState.
     */
    public final void requestState(int newAction, boolean force) {
        if (newAction != 38 && newAction != 19) {
            // while command 38 runs, a new command is queued unless forced
            if (this.requestedState == 38 && !force) {
                this.returnState = newAction;
            } else {
                this.requestedState = newAction;
            }
        }

    }

    public final void rollCelebration() {
        int startOffset;
        if (League.phase == 13) {
            startOffset = 1;
        } else {
            startOffset = 0;
        }

        // Picks a start value from startOffset up to 5, then bumps 2 to 3 and 4 to 5, so 2 and 4
        // never remain. With phase 13, 0 cannot occur.
        this.celebrationStyle = startOffset + Rng.random(6 - startOffset);
        if (this.celebrationStyle == 2 || this.celebrationStyle == 4) {
            ++this.celebrationStyle;
        }

    }

    /**
     * Writes requestedState directly because requestState would drop 19.
     */
    private final void beginKick(int mode) {
        this.requestedState = 19;
        kickType = mode;
    }

    /**
     * Reads the packed table from the start of dataBuffer with no length check, so a short buffer
     * throws ArrayIndexOutOfBoundsException. Counts go into signed shorts, so a value above 32767
     * turns negative and array creation fails. This must run before updateAction handles actions 0
     * to 13.
     */
    public static final void loadActionSteps() {
        GameCanvas.loadDataBuffer(0, 866);
        int index = 0;
        // big-endian 16-bit counts: animations, then per animation its frames and points per frame
        short animCount = (short) ((GameCanvas.dataBuffer[index++] & 255) << 8 | GameCanvas.dataBuffer[index++] & 255);
        actionSteps = new short[animCount][][];

        for (int i = 0; i < animCount; ++i) {
            short frameCount = (short) ((GameCanvas.dataBuffer[index++] & 255) << 8 | GameCanvas.dataBuffer[index++] & 255);
            actionSteps[i] = new short[frameCount][];
            // One point count is shared by every frame of this animation. updateAction reads points
            // 0 and 1 as the X and Y offsets, so the count must be at least 2.
            short framePoints = (short) ((GameCanvas.dataBuffer[index++] & 255) << 8 | GameCanvas.dataBuffer[index++] & 255);

            for (int j = 0; j != frameCount; ++j) {
                actionSteps[i][j] = new short[framePoints];

                for (int k = 0; k < framePoints; ++k) {
                    actionSteps[i][j][k] = (short) ((GameCanvas.dataBuffer[index++] & 255) << 8 | GameCanvas.dataBuffer[index++] & 255);
                }
            }
        }

    }

    private final void updateAction() {
        boolean animDone = this.sprite.isFinished();
        int animTick = this.sprite.totalTicks;
        int keyFrameReached = 0;
        switch (this.action) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (animDone && Effects.ballOwner == this) {
                    this.kickVelX = this.velX >> 1;
                    this.kickVelY = this.velY >> 1;
                    this.kickVelZ = 0;
                    Effects.kick(this, false);
                }

                this.updateInputState(-1);
                break;
            case 4:
            case 5:
                // Steering runs only through tick 3. After that, the only effect is the frame
                // duration change at tick 12.
                if (animTick > 3) {
                    if (animTick == 12) {
                        this.sprite.setFrameDuration(2, true);
                    }
                    break;
                }

                this.steerShotFromKeys();
                if (animTick == 3) {
                    if ((this.ballFlags & 4) != 0) {
                        Effects.kick(this, true);
                        lastTouchTick = GameCanvas.tickCount;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 6:
                if (animTick > 4) {
                    break;
                }

                this.steerShotFromKeys();
                if (animTick == 4) {
                    if ((this.ballFlags & 4) != 0) {
                        Effects.kick(this, true);
                        lastTouchTick = GameCanvas.tickCount;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 7:
                if (animTick == 4) {
                    if ((this.ballFlags & 4) != 0) {
                        Effects.kick(this, true);
                        lastTouchTick = GameCanvas.tickCount;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 8:
                if (animTick == 5) {
                    if ((this.ballFlags & 4) != 0) {
                        Effects.kick(this, true);
                        lastTouchTick = GameCanvas.tickCount;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 9:
                if (animTick > 1) {
                    break;
                }

                this.startOneTwoOnInput();
                if (animTick == 1) {
                    if ((this.ballFlags & 4) != 0) {
                        Effects.kick(this, true);
                        lastTouchTick = GameCanvas.tickCount;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 10:
                if (animTick == 12) {
                    this.sprite.setFrameDuration(1, true);
                }
                break;
            case 11:
                if (animTick == 14 && Effects.ballOwner == this) {
                    Effects.kick(this, true);
                }
                break;
            case 12:
                if (animTick == 13 && Effects.ballOwner == this) {
                    Effects.kick(this, false);
                }
                break;
            case 13: {
                for (int i = League.pieces.length; i-- > 0; ) {
                    Piece other;
                    // Skips this piece, pieces with flag bit 1, and pieces already in state 38
                    // with action 14 or 10, so pieces already reacting are not commanded again.
                    if ((other = League.pieces[i]) != this && (other.flags & 1) == 0 && (other.state != 38 || other.action != 14 && other.action != 10) && Rng.length(this.posX - other.posX, this.posY - other.posY) < 480) {
                        if (other.side != this.side) {
                            if (Effects.ballOwner != this && other.state == 38 && other.action == 20) {
                                League.foul(this, this.posX, this.posY, true);
                                other.issueCommand(38, 14, 18);
                            } else {
                                other.issueCommand(38, 10, 18);
                            }
                        } else {
                            other.issueCommand(38, 10, 18);
                        }
                    }
                }

                this.ballFlags |= 8;
                if (this.ballDistance < 480 && Effects.ballHeight < 148) {
                    Effects.ballOwner = this;
                    Effects.ballVelX = 0;
                    Effects.ballVelY = 0;
                    Effects.ballVelZ = 0;
                }

                if (animDone) {
                    if (Effects.ballOwner != this) {
                        this.issueCommand(38, 29, 32);
                    } else {
                        this.issueCommand(38, 29, 35);
                    }
                    return;
                }
                break;
            }
            case 14:
                if (animDone) {
                    this.issueCommand(38, 29, this.returnState);
                    return;
                }

                if (animTick >= 12) {
                    if (animTick == 15) {
                        this.sprite.setFrameDuration(18, true);
                    }
                    break;
                }

                this.posX += this.velX;
                this.posY += this.velY;
                break;
            case 15:
                if (animTick > 1) {
                    break;
                }

                this.startOneTwoOnInput();
                if (animTick == 1) {
                    if ((this.ballFlags & 4) != 0) {
                        Effects.kick(this, true);
                        lastTouchTick = GameCanvas.tickCount;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 16:
                if (animTick > 3) {
                    break;
                }

                this.startOneTwoOnInput();
                this.steerShotFromKeys();
                this.ballFlags |= 8;
                if (animTick == 3) {
                    // Cases 16, 17 and 18 each take their own ballHeight band, all with
                    // ballDistance of at most 240: 18 takes 1 to 416, 16 takes 416 to 505, and 17
                    // takes 417 to 594.
                    if (Effects.ballHeight >= 416 && Effects.ballHeight <= 505 && this.ballDistance <= 240) {
                        Effects.kick(this, true);
                        lastTouchTick = GameCanvas.tickCount;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 17:
                if (animTick > 3) {
                    break;
                }

                this.startOneTwoOnInput();
                this.steerShotFromKeys();
                this.ballFlags |= 8;
                if (animTick == 3) {
                    if (Effects.ballHeight > 416 && Effects.ballHeight <= 594 && this.ballDistance <= 240) {
                        Effects.kick(this, true);
                        lastTouchTick = GameCanvas.tickCount;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 18:
                if (animTick > 3) {
                    break;
                }

                this.steerShotFromKeys();
                this.ballFlags |= 8;
                if (animTick == 3) {
                    if (Effects.ballHeight > 0 && Effects.ballHeight <= 416 && this.ballDistance <= 240) {
                        Effects.kick(this, true);
                        lastTouchTick = GameCanvas.tickCount;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 19:
                this.ballFlags |= 8;
                if (animDone) {
                    this.issueCommand(38, 29, this.returnState);
                    return;
                }

                if (animTick > 6) {
                    break;
                }

                this.steerShotFromKeys();
                if (animTick == 6) {
                    if (Effects.ballHeight > 416 && Effects.ballHeight < 505 && this.ballDistance <= 240 && Rng.random(4) != 0) {
                        Effects.kick(this, true);
                        lastTouchTick = GameCanvas.tickCount;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 20:
                if (animTick == 4) {
                    int headingCos = Rng.cos(this.heading);
                    int headingSin = Rng.sin(this.heading);
                    int stepX;
                    int stepY;
                    // diagonal step, turned to one side or the other
                    if (this.sprite.animIndex >> 1 == 36 ^ Rng.cos(this.heading) < 0) {
                        stepX = headingCos - headingSin >> 1;
                        stepY = headingSin + headingCos >> 1;
                    } else {
                        stepX = headingCos + headingSin >> 1;
                        stepY = headingSin - headingCos >> 1;
                    }

                    // Half the sum of headingCos and headingSin is scaled by 111/256. Example:
                    // headingCos 256 and headingSin 0 give a step of 128 on each axis and a
                    // velocity of 55 per axis.
                    this.velX = stepX * 111 >> 8;
                    this.velY = stepY * 111 >> 8;
                    lastTouchTick = GameCanvas.tickCount;
                    if ((this.ballFlags & 4) != 0) {
                        this.stumbleNearbyOpponents(17);
                        Effects.ballOwner = this;
                        Effects.ballHeight = Effects.GROUND;
                    }

                    keyFrameReached = 1;
                }

                // Position moves only on ticks 0 and 1 and from tick 6 on. Ticks 2 to 5 hold
                // still.
                if (animTick < 2 || animTick >= 6) {
                    this.posX += this.velX;
                    this.posY += this.velY;
                }

                if (animTick > 4) {
                    this.updateInputState(-1);
                }

                if (animDone && Effects.ballOwner == this) {
                    int shift;
                    // shift is stats[1] / 4 minus 1, never below 0. Example: stats[1] of 8 gives
                    // shift 1 and an aim of 1.5 times the velocity. Values below 8, including
                    // negative ones, give shift 0 and double it.
                    if ((shift = (this.stats[1] >> 2) - 1) < 0) {
                        shift = 0;
                    }

                    this.kickVelX = this.velX + (this.velX >> shift);
                    this.kickVelY = this.velY + (this.velY >> shift);
                    this.kickVelZ = 0;
                    Effects.kick(this, true);
                }
                break;
            default:
                break;
            case 22:
                if (animTick >= 1 && this.ballDistance <= 276 && Effects.ballHeight <= 72 && this.rollStat(2)) {
                    if (League.lastToucher != null && League.lastToucher != this) {
                        int toucherDistance = Rng.length(this.posX - League.lastToucher.posX, this.posY - League.lastToucher.posY);
                        if (toucherDistance <= 640) {
                            // A positive dot product means the two headings differ by less than a
                            // quarter turn. Entry 12 is checked to be above 0 first, so
                            // random is never called with 0.
                            if (Rng.cos(this.heading) * Rng.cos(League.lastToucher.heading) + Rng.sin(this.heading) * Rng.sin(League.lastToucher.heading) > 0 && League.levelTable[League.levelIndex][12] > 0 && Rng.random(League.levelTable[League.levelIndex][12]) == 0) {
                                League.foul(this, this.posX, this.posY, false);
                            }

                            League.lastToucher.issueCommand(38, 10, 18);
                        }
                    }

                    // The aim is the heading scaled by 113/256, flipped so that side 0 never gets
                    // a negative kickVelX and side 1 never a positive one.
                    this.kickVelX = Rng.cos(this.heading) * 113 >> 8;
                    this.kickVelY = Rng.sin(this.heading) * 113 >> 8;
                    if (this.side == 0 && Rng.cos(this.heading) < 0 || this.side == 1 && Rng.cos(this.heading) > 0) {
                        this.kickVelX = -this.kickVelX;
                        this.kickVelY = -this.kickVelY;
                    }

                    this.kickVelZ = 0;
                    Effects.kick(this, true);
                    lastTouchTick = GameCanvas.tickCount;
                }
                break;
            case 23: {
                this.posX += this.velX;
                this.posY += this.velY;
                // point just ahead of the piece along its heading
                int frontX = this.posX + (Rng.cos(this.heading) * 160 >> 8);
                int frontY = this.posY + (Rng.sin(this.heading) * 160 >> 8);
                if (animTick <= 6) {
                    int frontToBall = Rng.length(frontX - Effects.ballX, frontY - Effects.ballY);
                    if (Effects.ballOwner == null && frontToBall <= 286 && Effects.ballHeight <= 72) {
                        this.kickVelY = 0;
                        this.kickVelX = 0;
                        if (this.speed > 0) {
                            // Launch strength is 28 plus speed times 215/256. The speed check
                            // avoids dividing by 0. Example: speed 256 gives launch 243, so the
                            // aim is the velocity scaled by 243/256.
                            int launch = 28 + (this.speed * 215 >> 8);
                            this.kickVelX = this.velX * launch / this.speed;
                            this.kickVelY = this.velY * launch / this.speed;
                        }

                        this.kickVelZ = 0;
                        Effects.kick(this, true);
                    }

                    for (int i = League.pieces.length; i-- > 0; ) {
                        Piece other;
                        if ((other = League.pieces[i]) != this && (other.flags & 1) == 0 && (other.state != 38 || other.action != 14 && other.action != 10)) {
                            int otherDistance = Rng.length(frontX - other.posX, frontY - other.posY);
                            if (otherDistance < 200) {
                                // Only an opposing piece whose heading is close to this one, with
                                // a dot product above cos(8), gets command 14. Every other piece
                                // in range gets 10.
                                if (other.side != this.side && Rng.cos(this.heading) * Rng.cos(other.heading) + Rng.sin(this.heading) * Rng.sin(other.heading) > Rng.cos(8)) {
                                    League.foul(this, frontX, frontY, true);
                                    other.issueCommand(38, 14, 18);
                                } else {
                                    other.issueCommand(38, 10, 18);
                                }
                            }
                        }
                    }
                }

                if (this.speed > 0) {
                    int previousSpeed = this.speed;
                    this.speed -= this.boostSpeed / 6;
                    if (this.speed < 0) {
                        this.speed = 0;
                        this.velX = this.velY = 0;
                        break;
                    }

                    // Velocity is scaled by the new-to-old speed ratio in 1/256 steps. Example:
                    // speed 300 with boostSpeed 60 drops to 290, scale is 247, and velX 100
                    // becomes 96. previousSpeed is above 0 here, so the division cannot fail. An
                    // exact 0 is not caught above, but it gives scale 0 and clears the velocity.
                    int scale = (this.speed << 8) / previousSpeed;
                    this.velX = this.velX * scale >> 8;
                    this.velY = this.velY * scale >> 8;
                }
                break;
            }
            case 24:
            case 25: {
                this.posX += this.velX;
                this.posY += this.velY;
                // The sweep grows by 12 per tick and stays at 60 from tick 5. Action 24 adds it to
                // the heading and 25 subtracts it. Example: tick 3 turns the front point 36 off
                // the heading.
                int sweep = animTick < 5 ? animTick * 12 : 60;
                int sweepAngle = this.action == 24 ? this.heading + sweep : this.heading - sweep;
                int frontX = this.posX + (Rng.cos(sweepAngle) * 160 >> 8);
                int frontY = this.posY + (Rng.sin(sweepAngle) * 160 >> 8);
                int frontToBall = Rng.length(frontX - Effects.ballX, frontY - Effects.ballY);
                if (animTick == 4 && League.lastToucher != null && League.lastToucher != this && League.lastToucher.side != this.side && (League.lastToucher.flags & 1) == 0) {
                    int toucherDistance;
                    // Below 50, the front point is selected and the last toucher gets issueCommand with
                    // 14. Below 440 it only gets 10.
                    if ((toucherDistance = Rng.length(this.posX - League.lastToucher.posX, this.posY - League.lastToucher.posY)) < 50) {
                        League.foul(this, frontX, frontY, true);
                        League.lastToucher.issueCommand(38, 14, 18);
                    } else if (toucherDistance < 440) {
                        League.lastToucher.issueCommand(38, 10, 18);
                    }
                }

                if (animTick >= 4 && Effects.ballOwner == null && frontToBall <= 286 && Effects.ballHeight <= 72) {
                    Effects.placeAt(frontX, frontY, Effects.GROUND, false);
                    this.kickVelX = 0;
                    this.kickVelY = 0;
                    this.kickVelZ = 0;
                    Effects.kick(this, true);
                }

                if (animTick <= 5) {
                    int previousSpeed = this.speed;
                    // Slows by a fifth of boostSpeed per tick and only through tick 5. A speed at
                    // or below 0 stops the piece.
                    this.speed -= this.boostSpeed / 5;
                    if (this.speed <= 0) {
                        this.speed = 0;
                        this.velX = this.velY = 0;
                        break;
                    }

                    int scale = (this.speed << 8) / previousSpeed;
                    this.velX = this.velX * scale >> 8;
                    this.velY = this.velY * scale >> 8;
                }
                break;
            }
            case 26:
                if (animTick == 3) {
                    this.ballFlags |= 8;
                    Effects.kick(this, false);
                }
                break;
            case 27:
                if (Effects.ballHeight < 276 && this.ballDistance < 240) {
                    Effects.ballOwner = this;
                    Effects.ballVelX = 0;
                    Effects.ballVelY = 0;
                    Effects.ballVelZ = 0;
                }

                // The follow-up is only stored here: 32 when the ball is elsewhere, 35 when it is
                // held here. It is applied at the end of the method.
                if (animDone) {
                    if (Effects.ballOwner != this) {
                        this.returnState = 32;
                    } else {
                        this.returnState = 35;
                    }
                }
                break;
            case 28:
                if (Effects.ballOwner != this && animTick >= 2 && Effects.ballHeight > 20 && Effects.ballHeight < 544 && this.ballDistance < 240) {
                    Effects.ballOwner = this;
                    Effects.ballVelX = 0;
                    Effects.ballVelY = 0;
                    Effects.ballVelZ = 0;
                }

                if (animDone) {
                    if (Effects.ballOwner != this) {
                        this.returnState = 32;
                    } else {
                        this.returnState = 35;
                    }
                }
                break;
            case 30:
                if (animTick == 2) {
                    if (Effects.ballHeight > 288 && Effects.ballHeight < 722 && this.ballDistance < 240) {
                        Effects.punch(this);
                    }
                    break;
                }

                if (animDone) {
                    if (Effects.ballOwner != this) {
                        this.returnState = 32;
                    } else {
                        this.returnState = 35;
                    }
                }
                break;
            case 31:
                if (animTick == 6) {
                    if (Effects.ballHeight > 466 && Effects.ballHeight < 773 && this.ballDistance < 240) {
                        Effects.punch(this);
                    }
                    break;
                }

                if (animDone) {
                    if (Effects.ballOwner != this) {
                        this.returnState = 32;
                    } else {
                        this.returnState = 35;
                    }
                }
                break;
            case 32:
            case 33:
            case 34:
            case 35: {
                this.ballFlags |= 8;
                int dx = Rng.cos(this.diveAngle);
                int dy = Rng.sin(this.diveAngle);
                int adx = dx >= 0 ? dx : -dx;
                int row;
                // Picks a row from the aim direction: 3 when dy is at least half of |dx|, 1 when
                // dy is below minus half of |dx|, else 2. The decrement below maps these to 0 to
                // 2.
                if (dy >= 0) {
                    if (dy < adx >> 1) {
                        row = 2;
                    } else {
                        row = 3;
                    }
                } else if (dy > -(adx >> 1)) {
                    row = 2;
                } else {
                    row = 1;
                }

                row--;
                // Actions 32 and 33 use rows of 20 steps from index 0, and actions 34 and 35 use
                // rows of 16 from index 60. Example: row 1 at animTick 5 gives 25 for action 32
                // and 81 for action 34.
                int stepIndex = (this.action == 32 || this.action == 33) ? 0 + row * 20 + animTick : 60 + (row << 4) + animTick;
                // The table step is scaled by diveScale and then by the side's lane value at index
                // 17, each divided by 256.
                int step = (League.diveTable[stepIndex] * this.diveScale >> 8) * League.teamTuning[this.side][17] >> 8;
                this.posX += step * dx >> 8;
                this.posY += step * dy >> 8;
                // the ball moves against the heading: check whether it hits the segment held by
                // this piece
                if (Rng.cos(this.heading) * Effects.ballVelX + Rng.sin(this.heading) * Effects.ballVelY < 0 && League.lastKicker != this) {
                    int currentFrame = this.sprite.currentFrame;
                    int frameBase = 0;
                    int channelRow;
                    // spriteRow 0 gives row 0, 1 to 3 give count minus 1, and 4 or more give
                    // count minus 2. The starting value 2 gives row 1.
                    if (this.spriteRow == 0) {
                        channelRow = this.spriteRow;
                    } else if (this.spriteRow < 4) {
                        channelRow = this.spriteRow - 1;
                    } else {
                        channelRow = this.spriteRow - 2;
                    }

                    if (this.sprite.animIndex >> 1 == 58) {
                        frameBase = 288 + channelRow * 60 + currentFrame * 6;
                    } else if (this.sprite.animIndex >> 1 == 57) {
                        frameBase = 108 + channelRow * 60 + currentFrame * 6;
                    } else if (this.sprite.animIndex >> 1 == 59) {
                        frameBase = 612 + channelRow * 48 + currentFrame * 6;
                    } else if (this.sprite.animIndex >> 1 == 56) {
                        frameBase = 468 + channelRow * 48 + currentFrame * 6;
                    }

                    // Each frame record is 6 bytes, with base X, depth and height at frameBase and
                    // the tip at frameBase + 3. Side 1 mirrors both X offsets. If animIndex >> 1
                    // is none of 56 to 59, frameBase stays 0.
                    int tipIndex = frameBase + 3;
                    int tipOffsetX = League.diveTable[tipIndex];
                    byte tipDepth = League.diveTable[tipIndex + 1];
                    byte tipHeight = League.diveTable[tipIndex + 2];
                    int baseOffsetX = League.diveTable[frameBase];
                    byte baseDepth = League.diveTable[frameBase + 1];
                    byte baseHeight = League.diveTable[frameBase + 2];
                    if (this.side == 1) {
                        tipOffsetX = -tipOffsetX;
                        baseOffsetX = -baseOffsetX;
                    }

                    // project both segment ends into world space
                    int tipZ = (tipHeight << 16) / 2203;
                    int tipY = this.posY + (tipDepth * -39673 << 8) / (tipDepth * 211 + 39202992 >> 8);
                    int tipX = this.posX + tipOffsetX * (tipY * 211 - -10156288) / 272243;
                    int baseZ = (baseHeight << 16) / 2203;
                    int baseY = this.posY + (baseDepth * -39673 << 8) / (baseDepth * 211 + 39202992 >> 8);
                    int baseX = this.posX + baseOffsetX * (baseY * 211 - -10156288) / 272243;
                    // The segment midpoint is stored whether or not a hit follows. A catch below
                    // moves the ball to it.
                    Effects.handsX = tipX + baseX >> 1;
                    Effects.handsY = tipY + baseY >> 1;
                    Effects.handsHeight = tipZ + baseZ >> 1;
                    // The first two dot products are positive only when the point (ballX,
                    // ballY, ballHeight) lies between base and tip along the segment. The
                    // triangle test then uses the side's lane value at index 16.
                    if ((Effects.ballX - baseX) * (tipX - baseX) + (Effects.ballY - baseY) * (tipY - baseY) + (Effects.ballHeight - baseZ) * (tipZ - baseZ) > 0
                            && (Effects.ballX - tipX) * (baseX - tipX) + (Effects.ballY - tipY) * (baseY - tipY) + (Effects.ballHeight - tipZ) * (baseZ - tipZ) > 0
                            && Rng.isNearLine(baseX, baseY, baseZ, tipX, tipY, tipZ, Effects.ballX, Effects.ballY, Effects.ballHeight, League.teamTuning[this.side][16])) {
                        // A catch needs a ball velocity of length at most 256, and for actions 32
                        // and 33 an animTick of at least 11. Otherwise the ball is deflected and
                        // this piece becomes lastToucher.
                        if ((this.action != 33 && this.action != 32 || animTick >= 11) && Rng.length3(Effects.ballVelX, Effects.ballVelY, Effects.ballVelZ) <= 256) {
                            Effects.ballOwner = this;
                            Effects.ballVelX = 0;
                            Effects.ballVelY = 0;
                            Effects.ballVelZ = 0;
                            Effects.ballX = Effects.handsX;
                            Effects.ballY = Effects.handsY;
                            Effects.ballHeight = Effects.handsHeight;
                        } else {
                            // deflect off the segment at half speed
                            int edgeX = tipX - baseX;
                            int edgeY = tipY - baseY;
                            int ballSpeed = Rng.length(Effects.ballVelX, Effects.ballVelY);
                            int deflectAngle = Rng.angle(edgeX, edgeY);
                            // The deflection is the segment's angle turned by 32. The direction
                            // flips when animIndex >> 1 is 58 or 59, and flips again for side 1.
                            if ((this.sprite.animIndex >> 1 == 58 || this.sprite.animIndex >> 1 == 59) ^ this.side == 1) {
                                deflectAngle -= 32;
                            } else {
                                deflectAngle += 32;
                            }

                            Effects.ballVelX = Rng.cos(deflectAngle) * (ballSpeed >> 1) >> 8;
                            Effects.ballVelY = Rng.sin(deflectAngle) * (ballSpeed >> 1) >> 8;
                            League.lastToucher = this;
                        }
                    }
                }

                if (animDone) {
                    if (Effects.ballOwner == this && League.restartFlags == 0) {
                        this.issueCommand(38, 29, 35);
                    } else {
                        this.issueCommand(38, 29, 33);
                    }
                    return;
                }
                break;
            }
        }

        // Actions 0 to 13 also move by a per-frame offset from actionSteps, turned by the heading,
        // with the sin and cos values divided out by >> 8. animTick must be below that action's
        // frame count or the lookup throws. For these actions animDone is then taken from the
        // table and is true only on the last frame, replacing the sprite's own finished flag.
        if (this.action <= 13) {
            short offsetX = actionSteps[this.action][animTick][0];
            short offsetY = actionSteps[this.action][animTick][1];
            int headingCos = Rng.cos(this.heading);
            int headingSin = Rng.sin(this.heading);
            this.posX += (headingCos * offsetX - headingSin * offsetY) >> 8;
            this.posY += (headingSin * offsetX + headingCos * offsetY) >> 8;
            animDone = animTick == actionSteps[this.action].length - 1;
        }

        if (keyFrameReached != 0 && League.controlledPiece == this) {
            resetInput();
        }

        // The follow-up stored in returnState is applied with force, so it goes through even while
        // command 38 is current. Cases that return early after issueCommand skip this step and
        // also skip the table offset above.
        if (animDone) {
            this.requestState(this.returnState, true);
        }

    }

    /**
     * Applies the exit adjustments of the running action, then marks no action (-1).
     */
    private final void finishCommand() {
        switch (this.action) {
            case 0:
            case 1:
            case 2:
            case 3:
                this.heading = Rng.angle(this.velX, this.velY);
                break;
            case 6:
            case 8:
                this.heading = Rng.angle(this.kickVelX, this.kickVelY);
                this.velX = 0;
                this.velY = 0;
                this.speed = 0;
                break;
            case 10:
            case 14:
            case 22:
            case 27:
            case 28:
            case 29:
                this.velX = 0;
                this.velY = 0;
                this.speed = 0;
                break;
            case 19:
                if (Rng.cos(this.heading) >= 0) {
                    this.heading = 128;
                } else {
                    this.heading = 0;
                }
                this.velX = 0;
                this.velY = 0;
                this.speed = 0;
                break;
            case 20:
                this.heading = Rng.angle(this.velX, this.velY);
                if (League.lastToucher == this) {
                    if (League.controlledPiece == this) {
                        requestState(2, true);
                        break;
                    }
                    requestState(15, true);
                    break;
                }
                break;
            case 24:
                // (-sin, cos) is the heading direction turned a quarter turn, and case 25 turns it
                // the other way.
                this.heading = Rng.angle(-Rng.sin(this.heading), Rng.cos(this.heading));
                break;
            case 25:
                this.heading = Rng.angle(Rng.sin(this.heading), -Rng.cos(this.heading));
                break;
        }
        this.action = -1;
    }

    /**
     * Starts the animation for command and records it as the running action. Unknown commands, and
     * those whose animation fails to start in the checked cases, return without touching action,
     * returnState or state.
     */
    public final void issueCommand(int origin, int command, int returnState) {
        // Reissuing the running command while in state 38 is ignored, so its animation is not
        // restarted.
        if (this.state == 38 && command == this.action) {
            return;
        }
        switch (command) {
            case 0:
                if (!this.sprite.startAnimation(6, 0)) {
                    this.heading = Rng.angle(this.velX, this.velY);
                    return;
                }
                this.sprite.setFrameDuration(1, true);
                if ((this.ballFlags & 4) != 0) {
                    stumbleNearbyOpponents(17);
                    Effects.ballOwner = this;
                    Effects.ballHeight = Effects.GROUND;
                    lastTouchTick = GameCanvas.tickCount;
                    break;
                }
                break;
            case 1:
                if (!this.sprite.startAnimation(8, 0)) {
                    this.heading = Rng.angle(this.velX, this.velY);
                    return;
                }
                this.sprite.setFrameDuration(1, true);
                if ((this.ballFlags & 4) != 0) {
                    Effects.ballOwner = this;
                    Effects.ballHeight = Effects.GROUND;
                    lastTouchTick = GameCanvas.tickCount;
                    break;
                }
                break;
            case 2:
            case 3: {
                int animation;
                // Commands 2 and 3 swap animations 28 and 29 when the piece faces negative x (cos
                // < 0).
                if (((Rng.cos(this.heading) < 0 ? 1 : 0) ^ (command == 2 ? 1 : 0)) != 0) {
                    animation = 28;
                } else {
                    animation = 29;
                }
                if (!this.sprite.startAnimation(animation, 0)) {
                    this.heading = Rng.angle(this.velX, this.velY);
                    return;
                }
                this.sprite.setFrameDuration(1, true);
                if ((this.ballFlags & 4) != 0) {
                    stumbleNearbyOpponents(17);
                    Effects.ballOwner = this;
                    Effects.ballHeight = Effects.GROUND;
                    lastTouchTick = GameCanvas.tickCount;
                    break;
                }
                break;
            }
            case 4:
            case 5:
                this.sprite.startAnimation(11, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 6:
                // The sign of the cross product of heading and (aimDx, aimDy) picks the side,
                // flipped when facing negative x.
                if (((Rng.cos(this.heading) * aimDy > Rng.sin(this.heading) * aimDx ? 1 : 0) ^ (Rng.cos(this.heading) < 0 ? 1 : 0)) != 0) {
                    this.sprite.startAnimation(17, 0);
                } else {
                    this.sprite.startAnimation(18, 0);
                }
                this.sprite.setFrameDuration(1, true);
                break;
            case 7:
                this.sprite.startAnimation(19, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 8:
                if (((Rng.cos(this.heading) * aimDy > Rng.sin(this.heading) * aimDx ? 1 : 0) ^ (Rng.cos(this.heading) < 0 ? 1 : 0)) != 0) {
                    this.sprite.startAnimation(20, 0);
                } else {
                    this.sprite.startAnimation(21, 0);
                }
                this.sprite.setFrameDuration(1, true);
                break;
            case 9:
                this.sprite.startAnimation(10, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 10:
                if (!this.sprite.startAnimation(13, 0)) {
                    return;
                }
                this.sprite.setFrameDuration(2, true);
                break;
            case 11:
                this.sprite.startAnimation(49, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 12:
                this.sprite.startAnimation(50, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 13:
                this.sprite.startAnimation(60, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 14:
                if (!this.sprite.startAnimation(14, 0)) {
                    return;
                }
                this.sprite.setFrameDuration(2, true);
                if (this.speed < 33) {
                    this.speed = 33;
                }
                this.speed = (this.speed * 18) / 18;
                this.velX = (Rng.cos(this.heading) * this.speed) >> 8;
                this.velY = (Rng.sin(this.heading) * this.speed) >> 8;
                break;
            case 15:
                this.sprite.startAnimation(9, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 16:
                if (((Rng.cos(this.heading) >= 0 ? 1 : 0) ^ (this.kickVelX < 0 ? 1 : 0)) != 0) {
                    this.sprite.startAnimation(25, 0);
                } else {
                    this.sprite.startAnimation(26, 0);
                }
                this.sprite.setFrameDuration(1, true);
                break;
            case 17:
                if (((Rng.cos(this.heading) >= 0 ? 1 : 0) ^ (this.kickVelX < 0 ? 1 : 0)) != 0) {
                    this.sprite.startAnimation(24, 0);
                } else {
                    this.sprite.startAnimation(27, 0);
                }
                this.sprite.setFrameDuration(1, true);
                break;
            case 18:
                this.sprite.startAnimation(34, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 19:
                this.sprite.startAnimation(35, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 20: {
                this.sprite.startAnimation(36, 0);
                int dirX = Rng.cos(this.heading);
                int dirY = Rng.sin(this.heading);
                // nearest opponent in front of this piece
                Piece nearest = null;
                int nearestDistance = 8388607;
                // With teamStart 0 this scans pieces 11..21, and with teamStart 11 it scans 0..10,
                // i.e. the other team.
                int index = 11 - this.teamStart;
                int end = index + 11;
                while (index != end) {
                    Piece other = League.pieces[index];
                    int dx = other.posX - this.posX;
                    int dy = other.posY - this.posY;
                    // A positive dot product keeps only opponents within 90 degrees of the
                    // heading.
                    if (((dirX * dx) + (dirY * dy)) > 0) {
                        int length = Rng.length(dx, dy);
                        if (nearest == null || length < nearestDistance) {
                            nearest = other;
                            nearestDistance = length;
                        }
                    }
                    index++;
                }
                int onLeft;
                // With nobody ahead, the side is chosen by the sign of posY instead.
                if (nearest == null) {
                    if (this.posY < 0) {
                        onLeft = 1;
                    } else {
                        onLeft = 0;
                    }
                } else if (((nearest.posX - this.posX) * -dirY) + ((nearest.posY - this.posY) * dirX) < 0) {
                    onLeft = 1;
                } else {
                    onLeft = 0;
                }
                if ((onLeft ^ (Rng.cos(this.heading) < 0 ? 1 : 0)) != 0) {
                    this.sprite.startAnimation(36, 0);
                } else {
                    this.sprite.startAnimation(37, 0);
                }
                this.sprite.setFrameDuration(1, true);
                break;
            }
            case 21:
                if (!this.sprite.startAnimation(33, 0)) {
                    return;
                }
                this.sprite.setFrameDuration(0, true);
                break;
            case 22:
                this.sprite.startAnimation(32, 0);
                this.sprite.setFrameDuration(1, true);
                // Jumps ahead by about 46080/256 = 180 units whatever the speed. Speed 180 gives
                // steps 256, moving exactly velX, velY. Zero speed is excluded because it is the
                // divisor.
                if (this.speed != 0 && this.ballDistance >= 240) {
                    int steps = 46080 / this.speed;
                    this.posX += (this.velX * steps) >> 8;
                    this.posY += (this.velY * steps) >> 8;
                    updateTargeting();
                }
                break;
            case 23:
                this.sprite.startAnimation(12, 0);
                this.sprite.setFrameDuration(1, true);
                // With speed capped at 83, boostSpeed ranges from 111 (speed 0) to 111 + (83*385
                // >> 8) = 235.
                if (this.speed > 83) {
                    this.speed = 83;
                }
                this.boostSpeed = 111 + ((this.speed * 385) >> 8);
                this.speed = this.boostSpeed;
                this.velX = (Rng.cos(this.heading) * this.speed) >> 8;
                this.velY = (Rng.sin(this.heading) * this.speed) >> 8;
                lastTouchTick = GameCanvas.tickCount;
                break;
            case 24:
            case 25:
                if (this.speed > 83) {
                    this.speed = 83;
                }
                this.boostSpeed = 111 + ((this.speed * 385) >> 8);
                this.speed = this.boostSpeed;
                this.velX = (Rng.cos(this.heading) * this.speed) >> 8;
                this.velY = (Rng.sin(this.heading) * this.speed) >> 8;
                if (((command == 24 ? 1 : 0) ^ (Rng.cos(this.heading) < 0 ? 1 : 0)) != 0) {
                    this.sprite.startAnimation(15, 0);
                } else {
                    this.sprite.startAnimation(16, 0);
                }
                this.sprite.setFrameDuration(1, true);
                lastTouchTick = GameCanvas.tickCount;
                break;
            case 26:
                this.sprite.startAnimation(23, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 27:
                this.sprite.startAnimation(47, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 28:
                this.sprite.startAnimation(48, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 29:
                if ((this.flags & 1) == 0) {
                    this.sprite.startAnimation(31, 0);
                    this.sprite.setFrameDuration(2, true);
                    break;
                }
                this.sprite.startAnimation(55, 0);
                this.sprite.setFrameDuration(1, true);
                if (Effects.ballOwner == this) {
                    Effects.ballHeight = 416;
                }
                break;
            case 30:
                this.sprite.startAnimation(53, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 31:
                this.sprite.startAnimation(54, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 32:
                this.sprite.startAnimation(57, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 33:
                this.sprite.startAnimation(58, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 34:
                this.sprite.startAnimation(59, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            case 35:
                this.sprite.startAnimation(56, 0);
                this.sprite.setFrameDuration(1, true);
                break;
            default:
                return;
        }
        // A previous command's exit adjustments in finishCommand must run before action is
        // overwritten below.
        if (this.state == 38) {
            finishCommand();
        }
        this.requestedState = 38;
        this.action = command;
        // Passing 38 keeps the earlier return state. A state of 38 is never stored as the state to
        // return to.
        if (returnState != 38) {
            this.returnState = returnState;
        } else if (this.state != 38) {
            this.returnState = this.state;
        }
        updateAction();
    }

    public final void disableForces() {
        this.disabledForces = -1;
    }

    public static final void setTeamForces(int value, int team) {
        teamForces[team] = value;
    }

    public final void setFaceBall() {
        this.facingMode = 2;
    }

    /**
     * Null and self are ignored, so facingMode 1 always has another piece to follow.
     */
    private final void setFacePiece(Piece piece) {
        if (piece != null && piece != this) {
            this.facePiece = piece;
            this.facingMode = 1;
        }
    }

    private final void setFacePoint(int x, int y) {
        this.facePointX = x;
        this.facePointY = y;
        this.facingMode = 4;
    }

    /**
     * Turns the heading 16 angle steps toward (dx, dy), the side given by the cross product sign.
     * The step is skipped when it would swing further past the target than the current error.
     */
    private final void turnToward(int dx, int dy) {
        int cross = (Rng.cos(this.heading) * dy) - (Rng.sin(this.heading) * dx);
        int heading = this.heading;
        if (cross > 0) {
            heading += 16;
        } else {
            heading -= 16;
        }
        int newCross = (Rng.cos(heading) * dy) - (Rng.sin(heading) * dx);
        // turn only if the step does not overshoot the target direction
        if ((cross > 0 && (newCross > 0 || (-newCross) < cross)) || (cross <= 0 && (newCross < 0 || newCross < (-cross)))) {
            this.heading = heading;
        }
    }

    /**
     * facingMode 1 steers at facePiece and 4 at the move target. Any other value, including 2
     * from setFaceBall, steers along ballDx, ballDy.
     */
    private final void turnToFace() {
        if (this.facingMode == 1) {
            turnToward(this.facePiece.posX - this.posX, this.facePiece.posY - this.posY);
        } else if (this.facingMode == 4) {
            turnToward(this.facePointX - this.posX, this.facePointY - this.posY);
        } else {
            turnToward(this.ballDx, this.ballDy);
        }
    }

    public static final void setMaxSpeed(int value) {
        maxSpeed = value;
    }

    private final void setDestination(int targetX, int targetY, boolean goalIsPoint, boolean braking) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.goalIsPoint = goalIsPoint;
        this.braking = braking;
        // Starts targetDistance at the same 8388607 ceiling used for nearest searches here.
        this.targetDistance = 8388607;
    }

    /**
     * The goal y is either the cursor y or this piece's home y (homeY).
     */
    private final void setDestinationCell(int cellIndex, boolean useCursorY) {
        League.setCellCentre(cellIndex);
        this.targetX = League.cellCentreX;
        if (useCursorY) {
            this.targetY = League.cellCentreY;
        } else {
            this.targetY = this.homeY;
        }
        this.goalIsPoint = true;
        this.braking = true;
        this.targetDistance = 8388607;
    }

    /**
     * Pairwise push between all 22 pieces. impulse collects spacing pushes and align collects
     * pushes between opposing sides. Pairs that interacted stay active every tick, and quiet pairs
     * are only rechecked every third tick.
     */
    public static final void applyFlocking() {
        int index = 22;
        while (index-- > 0) {
            Piece piece = League.pieces[index];
            piece.impulseX = 0;
            piece.impulseY = 0;
            piece.opponentPushX = 0;
            piece.opponentPushY = 0;
            // The cooldown cycle is -1 -> 0 (active), 0 -> 2 -> 1 -> 0 (active again). Setting it
            // to -1 on contact therefore keeps a piece checked on the next tick.
            if (piece.cooldown < 0) {
                piece.cooldown = 0;
            } else if (piece.cooldown > 0) {
                piece.cooldown--;
            } else {
                piece.cooldown = 2;
            }
        }
        boolean attacking = ((teamForces[0] | teamForces[1]) & 4) != 0;
        int outer = 22;
        while (outer-- > 1) {
            Piece piece = League.pieces[outer];
            if (!piece.destroyed) {
                boolean idle = piece.state == 0 || piece.state == 13;
                // inner < outer visits each unordered pair once, so every push is applied equal
                // and opposite.
                for (int inner = 0; inner < outer; inner++) {
                    Piece other = League.pieces[inner];
                    if (!other.destroyed && (piece.cooldown <= 0 || other.cooldown <= 0)) {
                        int dx = other.posX - piece.posX;
                        int dy = other.posY - piece.posY;
                        int length = Rng.length(dx, dy);
                        // Coincident pieces are skipped because length is a divisor below.
                        if (length != 0) {
                            if (length <= 1600) {
                                piece.cooldown = -1;
                                other.cooldown = -1;
                                // strength scales as 1/length, so the push magnitude is about
                                // 14208/256 ≈ 55 at any distance up to 400. For example, length
                                // 400 gives strength 35 and a push of 400*35/256 ≈ 54.
                                if (length <= 400) {
                                    int strength = 14208 / length;
                                    int pushX = (dx * strength) >> 8;
                                    int pushY = (dy * strength) >> 8;
                                    piece.impulseX -= pushX;
                                    piece.impulseY -= pushY;
                                    other.impulseX += pushX;
                                    other.impulseY += pushY;
                                }
                            }
                            if (piece.side != other.side) {
                                // Opposing pieces repel while either team's teamForces or either
                                // piece's pieceForces has bit 4 set.
                                if (attacking || ((piece.pieceForces | other.pieceForces) & 4) != 0) {
                                    int strength;
                                    // Up to 1024 the push magnitude stays about 21248/256 ≈ 83.
                                    // Beyond that it falls as 84992/length: 83 at 1024 and 41 at
                                    // 2048. It rounds to zero once length exceeds about 4664.
                                    if (length <= 1024) {
                                        strength = 21248 / length;
                                    } else {
                                        strength = 84992 / ((length * length) >> 8);
                                    }
                                    if (strength != 0) {
                                        int pushX = (dx * strength) >> 8;
                                        int pushY = (dy * strength) >> 8;
                                        piece.opponentPushX -= pushX;
                                        piece.opponentPushY -= pushY;
                                        other.opponentPushX += pushX;
                                        other.opponentPushY += pushY;
                                        piece.cooldown = -1;
                                        other.cooldown = -1;
                                    }
                                }
                            } else if (length <= 2048 && ((piece.flags | other.flags) & 1) == 0) {
                                if (idle ^ (other.state == 0 || other.state == 13)) {
                                    int strength = 28416 / length;
                                    int pushX = (dx * strength) >> 8;
                                    int pushY = (dy * strength) >> 8;
                                    if (idle) {
                                        other.impulseX += pushX;
                                        other.impulseY += pushY;
                                    } else {
                                        piece.impulseX -= pushX;
                                        piece.impulseY -= pushY;
                                    }
                                    piece.cooldown = -1;
                                    other.cooldown = -1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a team's formation from a 32-byte layout record: ten members of 3 bytes each (x, y,
     * flag bit) followed by a big-endian 16-bit offset into dataBuffer for the link list. The base
     * piece is fixed at homeX ±12032, homeY 0, flags 1 and layout point (-47, 0).
     */
    public static final void initTeamLayout(int team) {
        int base;
        if (team == 0) {
            base = 0;
            League.pieces[0].homeX = -12032;
        } else {
            base = 11;
            League.pieces[11].homeX = 12032;
        }
        League.pieces[base].homeY = 0;
        League.pieces[base].flags = 1;
        int offset = base << 1;
        layoutPoints[offset++] = -47;
        layoutPoints[offset++] = 0;
        int layoutId = GameCanvas.teamChoices[team][2];
        int layoutIndex = GameCanvas.formationIndex(layoutId);
        int pos = layoutIndex << 5;
        // Byte 27 is the x of the tenth member. x is scaled so that this span maps to 40 units,
        // and y from 254 to 68 units.
        int span = GameCanvas.formationData[pos + 27] - GameCanvas.formationData[pos];
        int minX = 8388607;
        int maxX = -8388607;
        int minY = 8388607;
        int maxY = -8388607;
        for (int member = 1; member < 11; member++) {
            int x = (GameCanvas.formationData[pos++] * 40) / span;
            int y = (GameCanvas.formationData[pos++] * 68) / 254;
            League.pieces[member + base].flags = 1 << GameCanvas.formationData[pos++];
            // This parses as (team == 1) ^ mirrored, so team 1 is flipped in y unless the field is
            // mirrored.
            if (team == 1 ^ League.mirrored) {
                y = -y;
            }
            if (maxX < x) {
                maxX = x;
            }
            if (minX > x) {
                minX = x;
            }
            if (maxY < y) {
                maxY = y;
            }
            if (minY > y) {
                minY = y;
            }
            layoutPoints[offset++] = (byte) x;
            layoutPoints[offset++] = (byte) y;
        }
        layoutBounds[team][0] = maxX - minX;
        layoutBounds[team][1] = minX;
        layoutBounds[team][2] = maxY - minY;
        layoutBounds[team][3] = minY;
        // At this offset, the first byte is the link count and that many link bytes follow.
        int linkPos = (GameCanvas.formationData[pos] & 0xff) << 8 | GameCanvas.formationData[pos + 1] & 0xff;
        byte linkCount = GameCanvas.dataBuffer[linkPos];
        byte[] links = new byte[linkCount];
        int[] restLengths = new int[linkCount];
        // each link byte holds two member indices, one per nibble
        for (int link = 0; link < linkCount; link++) {
            byte pair = GameCanvas.dataBuffer[++linkPos];
            int from = base + (pair & 0xf);
            int to = base + ((pair & 0xf0) >> 4);
            // Rest lengths are taken from the layout points shifted left by 8.
            int dx = (layoutPoints[to << 1] - layoutPoints[from << 1]) << 8;
            int dy = (layoutPoints[(to << 1) + 1] - layoutPoints[(from << 1) + 1]) << 8;
            links[link] = pair;
            restLengths[link] = Rng.length(dx, dy);
        }
        layoutLinks[team] = links;
        linkRestLengths[team] = restLengths;
        layoutIds[team] = layoutId;
    }

    /**
     * Negates every layout y and the home y of flag-1 pieces. New min y = -(range + min): for min
     * -10 and range 30 (max 20), the new min is -20.
     */
    public static final void mirrorLayout() {
        int offset = 1;
        int length = League.pieces.length;
        while (length-- > 0) {
            layoutPoints[offset] = (byte) (-layoutPoints[offset]);
            Piece piece = League.pieces[length];
            if ((piece.flags & 1) != 0) {
                piece.homeY = -piece.homeY;
            }
            offset += 2;
        }
        layoutBounds[0][3] = -(layoutBounds[0][2] + layoutBounds[0][3]);
        layoutBounds[1][3] = -(layoutBounds[1][2] + layoutBounds[1][3]);
    }

    /**
     * Maps layout points onto the given rectangle as home positions. Team 1 gets a negative x
     * scale, so its layout is mirrored left to right. Example: left 0, right 400, x range 40, min
     * 0 gives scale 10. Member x 20 lands on 200 for both teams, and x 0 lands on 0 for team 0 and
     * on 400 for team 1. Pieces with flags bit 1 keep their own home.
     */
    public static final void placeFormation(int team, int left, int right, int top, int bottom) {
        int scaleX;
        int originX;
        int[] teamBounds = layoutBounds[team];
        if (team == 0) {
            scaleX = (right - left) / teamBounds[0];
            originX = left - (scaleX * teamBounds[1]);
        } else {
            scaleX = (left - right) / teamBounds[0];
            originX = right - (scaleX * teamBounds[1]);
        }
        int scaleY = (bottom - top) / teamBounds[2];
        int originY = top - (scaleY * teamBounds[3]);
        int base;
        if (team == 0) {
            base = 0;
        } else {
            base = 11;
        }
        int index = base + 11;
        while (index-- > base) {
            Piece piece = League.pieces[index];
            if ((piece.flags & 1) == 0) {
                // indexInTeam selects the member's layout point relative to the team base.
                int offset = (base + piece.indexInTeam) << 1;
                piece.homeX = originX + (layoutPoints[offset] * scaleX);
                piece.homeY = originY + (layoutPoints[offset + 1] * scaleY);
            }
        }
    }

    /**
     * Puts each live piece at its home (homeX, homeY) plus a random offset from
     * Rng.random(128) - 64, stops it, and faces it toward the ball (Effects.ballX, ballY).
     */
    public static final void placeAtHomes() {
        int length = League.pieces.length;
        while (length-- > 0) {
            Piece piece = League.pieces[length];
            if (!piece.destroyed) {
                piece.posX = piece.homeX;
                piece.posY = piece.homeY;
                piece.posX += Rng.random(128) - 64;
                piece.posY += Rng.random(128) - 64;
                piece.velX = 0;
                piece.velY = 0;
                piece.heading = Rng.angle(Effects.ballX - piece.posX, Effects.ballY - piece.posY);
            }
        }
    }

    /**
     * Damped spring along each formation link. Force magnitude ≈ 192*(length - rest) +
     * 32*(relative speed along the link). A stretched link pulls first toward second. Example:
     * rest 1000, length 1100, no relative motion gives strength 192*100/1100 = 17 and a force of
     * about 17*1100 = 18700.
     */
    public static final void applyFormationSprings(int team) {
        int base;
        if (team == 0) {
            base = 0;
        } else {
            base = 11;
        }
        int index = base + 11;
        while (index-- > base) {
            Piece piece = League.pieces[index];
            piece.formationForceX = 0;
            piece.formationForceY = 0;
        }
        byte[] links = layoutLinks[team];
        int[] restLengths = linkRestLengths[team];
        int link = links.length;
        while (link-- > 0) {
            Piece first = League.pieces[base + (links[link] & 15)];
            Piece second = League.pieces[base + ((links[link] & 240) >> 4)];
            if (!first.destroyed && !second.destroyed) {
                int dx = second.posX - first.posX;
                int dy = second.posY - first.posY;
                int length = Rng.length(dx, dy);
                if (length != 0) {
                    // spring force with damping along the link
                    int strength = (32 * ((((second.velX - first.velX) * dx) + ((second.velY - first.velY) * dy)) / length)
                            + 192 * (length - restLengths[link])) / length;
                    int pullX = strength * dx;
                    int pullY = strength * dy;
                    first.formationForceX += pullX;
                    first.formationForceY += pullY;
                    second.formationForceX -= pullX;
                    second.formationForceY -= pullY;
                }
            }
        }
    }

    public static final void setTeamLine(int startX, int startY, int endX, int endY, int team) {
        if (team == 0) {
            // 2047 covers bits 0..10 (team 0 slots) and 4192256 = 2047 << 11 covers bits 11..21
            // (team 1 slots).
            overLineMask |= 2047;
        } else {
            overLineMask |= 4192256;
        }
        teamLine[team][0] = startX;
        teamLine[team][1] = startY;
        int dx = endX - startX;
        int dy = endY - startY;
        int length = Rng.length(dx, dy);
        // Example: dx 300, dy 400 gives length 500 and a stored direction of (153, 204).
        teamLine[team][2] = (dx << 8) / length;
        teamLine[team][3] = (dy << 8) / length;
    }

    public static final void setKeepOutRadius(int value, int team) {
        if (team == 0) {
            insideKeepOutMask |= 2047;
        } else {
            insideKeepOutMask |= 4192256;
        }
        keepOutRadius[team] = value;
    }

}
