/**
 * A field piece: runs its per-frame behaviour state machine, then steering, speed limits and
 * the choice of movement animation.
 */
public final class Piece {
    private static final int arcThreshold;
    /**
     * This is the limit for sin(cameraAngle) in state 9.
     */
    private static final int halfWidth = Rng.sin(16);
    /**
     * This is the 36-step cone half-width that splits forward, sideways and backward motion; state
     * 33 also uses it as a facing test.
     */
    private static final int cosLimit = Rng.cos(36);
    public int side;
    public int slot;
    public int cooldown2;
    public int kind;
    public final int id;
    public byte[] stats = new byte[6];
    public int score;
    public byte rank;
    public byte grade;
    public Piece partner;
    public static int middleBit;
    public static int frontBit;
    public int flags;
    public int posX;
    public int posY;
    public int energy;
    public int velX;
    public int velY;
    public int speed;
    public int heading;
    public int cell;
    private int deltaX;
    private int deltaY;
    public int distance3;
    private static int lastTick;
    public Piece leader;
    public boolean destroyed;
    public int timer;
    public static final int[] animIds = new int[2];
    public static byte[] angleTable;
    private static final byte[][] teamData = new byte[2][];
    public static final int[][] zoneBounds = new int[2][4];
    public int homeX;
    public int homeY;
    private int aimAngle;
    private int aimSpeed;
    /**
     * This is the choice made in states 11 and 36: 0 evades, and 1 to 4 select the command issued.
     */
    private static int mode;
    /**
     * This is set when a charge starts in states 7 and 28. States 11 and 36 then steer for ±13184
     * with only the goal force.
     */
    private static boolean beginEnd;
    public static int sharedX;
    public static int sharedY;
    public static int sharedZ;
    public static int sharedCount;
    public int stateFlags;
    private static int behaviorState;
    public static int angleSeed;
    private static Piece defaultChannel;
    private static boolean escortEnabled;
    private static int cachedZ;
    private static int cachedY;
    private static int distance2;
    private static Piece escortTarget;
    private static Piece activeChannel;
    private static int[] teamCounters = new int[2];
    public byte tint;
    public int gainG;
    public Animator abilities;
    private static byte[] lookupBytes;
    private static byte[] auxBytes;
    private static short[] shortTable;
    public int lastAction = -1;
    /**
     * -1 means no state yet. The state-change switch runs whenever currentCommand differs from
     * state.
     */
    public int state = -1;
    public int currentCommand = -1;
    private int stateTimer;
    private int patrolIndex;
    /**
     * These are four (x, y) legs of the patrol in state 30, read in pairs from an even index. They
     * sum to (0, 0).
     */
    private static final int[] patrolOffsets = {1024, 0, -512, 512, 0, -1024, -512, 512};
    public static Piece firstChannel;
    public int variant;
    public static int gatherX;
    public static int gatherY;
    public static int gatherSpread;
    public int pathStep;
    /**
     * This is the walk-in order for state 12, scanned from its last entry.
     */
    public static final int[] frameOrder = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10};
    /**
     * These are the walk-in waypoints per side, four (x, y) points each. A walk starts on the
     * first point.
     */
    private static final int[][][] panTable = {{{16233, 11175}, {16232, 11682}, {14044, 8123}, {176, 8487}},
            {{16738, 11175}, {16743, 11682}, {14060, 7497}, {14060, 7497}}};
    private static int kickType;
    /**
     * This is the approach angle around the focus shared by states 3, 8, 9 and 19, in 256 steps
     * per turn.
     */
    private static int cameraAngle;
    private int attackPhase;
    private int lockTimer;
    private static int[] baseFlags = new int[2];
    private Piece target;
    private int moveDelay;
    private int aimRate;
    private static int maxSpeed;
    private int targetX;
    private int targetY;
    /**
     * When true, targetX/targetY is a point to reach; when false, it is only a direction.
     */
    private boolean goalIsPoint;
    private boolean braking;
    private int distance;
    private int impulseX;
    private int impulseY;
    private int alignX;
    private int alignY;
    private int forceX;
    private int forceY;
    /**
     * Per side, entries 0 and 1 are a point on the line and entries 2 and 3 its direction; the
     * line force reads them.
     */
    private static final int[][] directionTable = new int[2][4];
    /**
     * Each piece has one bit here, at cooldown2 + slot, set while the line force pushes it back by
     * more than 128.
     */
    private static int bitMaskA;
    /**
     * This is the keep-out radius per side, compared with distance3 by the keep-out force and with
     * distance from the origin in state 24.
     */
    private static final int[] fillTable = new int[2];
    /**
     * Each piece has one bit here, set while it is more than 128 inside the keep-out radius.
     */
    private static int bitMaskB;
    /**
     * Each piece has one bit here, set while it is more than 128 outside the field limits.
     */
    private static int blockedRoad;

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
                // Each piece owns bit cooldown2 + slot in bitMaskA, bitMaskB and blockedRoad; the
                // shift binds looser than the addition. Waiting states read these masks, so a
                // destroyed piece must clear its bits here or they would stay set and stall those
                // states. Java takes the shift count modulo 32.
                int clearMask = ~(1 << cooldown2 + slot);
                bitMaskA &= clearMask;
                bitMaskB &= clearMask;
                blockedRoad &= clearMask;
                return;
            }
            setAction(-1, true);
        }
        updateTargeting();
        Piece me = this;
        // This runs only when a new command is pending. First the exit code of the old state runs,
        // then lastAction and state are updated, then the entry code of the new state. Entries
        // that break out of the label are finished. Those that use a plain break fall into the
        // standing-still tail.
        stateChange:
        if (currentCommand != me.state) {
            // leave the previous state
            switch (me.state) {
                case 0:
                case 2:
                case 13:
                case 18:
                case 33:
                    me.moveDelay = 2;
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
                    me.lockTimer = 0;
                    break;
                case 5:
                    resetState();
                    me.moveDelay = 2;
                    me.lockTimer = 0;
                    break;
                case 6:
                case 27:
                    // activePiece is set on entering 6 or 27 and cleared on leaving them.
                    League.activePiece = null;
                    break;
                case 10:
                case 35:
                    me.resetAtBase();
                    break;
                case 12:
                    me.lockTimer = 0;
                    // pathStep 2 counts as finished in the walk-in wait of state 12, so a piece
                    // leaving 12 early stops holding back the others.
                    me.pathStep = 2;
                    break;
                case 19:
                    // kickType -1 falls to the default of the kick dispatch in state 19, which
                    // only moves on to the next state.
                    kickType = -1;
                    me.lockTimer = 0;
                    break;
                case 25:
                case 32:
                case 37:
                    me.moveDelay = 2;
                    me.lockTimer = 0;
                    break;
                case 38:
                    me.finishCommand();
                    break;
                default:
                    break;
            }
            // lastAction must take the old state before the entry switch runs, because entry 10
            // reads it.
            me.lastAction = me.state;
            me.state = me.currentCommand;
            // enter the new state
            switch (me.state) {
                case 0:
                case 2:
                case 15:
                case 17:
                    me.attackPhase = 1;
                    break stateChange;
                case 1:
                    me.attackPhase = 1;
                    me.aimRate = 0;
                    resetState();
                    if (activeChannel != null && activeChannel.side == me.side) {
                        activeChannel = null;
                    }
                    if (escortTarget != null && escortTarget.side == me.side) {
                        escortTarget = null;
                    }
                    break stateChange;
                case 3:
                    me.resetFacingLeft();
                    me.attackPhase = 1;
                    me.aimRate = 33;
                    me.setGoal(me.posX, me.posY, true, true);
                    me.stateTimer = 0;
                    break stateChange;
                case 4:
                    me.startAtCamera();
                    me.stateTimer = 0;
                    break stateChange;
                case 5:
                    me.beginRetreat();
                    me.stateTimer = 0;
                    break stateChange;
                case 6:
                    me.attackPhase = 1;
                    League.activePiece = me;
                    break stateChange;
                case 7:
                case 21:
                    break;
                case 8:
                    me.lockTimer = 96;
                    me.velX = 0;
                    me.velY = 0;
                    me.attackPhase = 1;
                    me.aimRate = 33;
                    me.setGoal(me.posX, me.posY, true, true);
                    cameraAngle = me.heading;
                    break stateChange;
                case 9:
                    me.resetFacingRight();
                    me.attackPhase = 1;
                    me.aimRate = 33;
                    me.setGoal(me.posX, me.posY, true, true);
                    break stateChange;
                case 10:
                    // State 10 is entered only straight from 35. From anywhere else the command is
                    // redirected to 35 and respawn() runs, while lastAction still holds the real
                    // previous state.
                    if (me.lastAction != 35) {
                        me.currentCommand = 35;
                        me.state = me.currentCommand;
                        me.respawn();
                        break stateChange;
                    }
                    resetState();
                    me.lockTimer = -2;
                    me.aimRate = 33;
                    break stateChange;
                case 11:
                    me.lockTimer = -1;
                    me.attackPhase = 1;
                    me.aimRate = 33;
                    me.velX = 0;
                    me.velY = 0;
                    mode = 0;
                    me.stateTimer = 36;
                    beginEnd = false;
                    break stateChange;
                case 12:
                    me.lockTimer = -1;
                    me.pathStep = 0;
                    // This is the lineup spot, (cooldown2 + slot - 11) × 256 along x and 8704
                    // along y. For example, index 14 gives x 768.
                    me.posX = me.cooldown2 + me.slot - 11 << 8;
                    me.posY = 8704;
                    break stateChange;
                case 13:
                    me.attackPhase = 1;
                    me.aimRate = 83;
                    me.stateTimer = -League.laneRefs[me.side][10];
                    break stateChange;
                case 14:
                    me.attackPhase = 1;
                    me.moveDelay = 2;
                    me.stateTimer = League.laneRefs[me.side][8];
                    if (activeChannel != null && activeChannel.side == me.side) {
                        activeChannel = null;
                    }
                    if (escortTarget != null && escortTarget.side == me.side) {
                        escortTarget = null;
                    }
                    break stateChange;
                case 18: {
                    me.stateTimer = 13;
                    // The pause is 13 - (13 >> (4 - stats[3]/4)). stats[3] 0–3 gives 13, 4–7 gives
                    // 12, 8–11 gives 10, 12–15 gives 7 and 16–19 gives 0.
                    int shift = 4 - (me.stats[3] >> 2);
                    me.stateTimer -= 13 >> shift;
                    me.aimRate = 0;
                    me.attackPhase = 1;
                    me.setMoveTarget(me.posX + Rng.cos(me.heading), me.posY + Rng.sin(me.heading));
                    break stateChange;
                }
                case 19:
                    me.attackPhase = 1;
                    me.lockTimer = -1;
                    me.setGoal(Effects.focusX, Effects.focusY, true, true);
                    me.aimRate = 83;
                    break stateChange;
                case 20:
                    me.resetFacingLeft();
                    me.attackPhase = 0;
                    me.stateTimer = 45;
                    break stateChange;
                case 22:
                    me.startAtCamera();
                    me.stateTimer = 45;
                    break stateChange;
                case 23:
                    me.attackPhase = 0;
                    me.lockTimer = 16;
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
                    me.lockTimer = 0;
                    me.attackPhase = 32;
                    if (League.currentPiece == null) {
                        me.posX = me.homeX + Rng.random(128) - 64;
                        me.posY = me.homeY + Rng.random(128) - 64;
                        me.velX = 0;
                        me.velY = 0;
                        // This uses the same mask formula as the force section. With lockTimer 0
                        // and attackPhase 32, the keep-out bit 0x20 is present. A piece dropped
                        // inside the fillTable radius around the origin is moved out along x, to
                        // -fillTable for side 0 and +fillTable for side 1.
                        int enabled = (me.attackPhase | baseFlags[me.side]) & ~me.lockTimer;
                        if ((enabled & 0x20) != 0 && Rng.length(me.posX, me.posY) < fillTable[me.side]) {
                            if (me.side == 0) {
                                me.posX = -fillTable[me.side];
                            } else {
                                me.posX = fillTable[me.side];
                            }
                        }
                        me.updateTargeting();
                        me.heading = Rng.angle(me.deltaX, me.deltaY);
                    }
                    break stateChange;
                case 25:
                    me.beginRetreat();
                    me.stateTimer = 45;
                    break stateChange;
                case 26:
                    me.attackPhase = 1;
                    me.aimRate = 33;
                    me.lockTimer = 0;
                    me.stateTimer = 9;
                    me.setGoal(0, 0, false, false);
                    break stateChange;
                case 27:
                    me.attackPhase = 1;
                    me.aimRate = 83;
                    me.lockTimer = 0;
                    me.setGoal(0, 0, false, false);
                    League.activePiece = me;
                    break stateChange;
                case 28:
                    me.lockTimer = -1;
                    me.velX = 0;
                    me.velY = 0;
                    me.stateTimer = 45;
                    break stateChange;
                case 29:
                    me.lockTimer = -1;
                    me.velX = 0;
                    me.velY = 0;
                    me.stateTimer = 18;
                    break stateChange;
                case 30:
                    me.attackPhase = 1;
                    me.lockTimer = 8;
                    me.aimRate = 83;
                    // & ~1 makes the patrol start on an even index, the x of an (x, y) pair.
                    me.patrolIndex = Rng.random(patrolOffsets.length) & ~1;
                    me.stateTimer = Rng.random(18);
                    break stateChange;
                case 31:
                    me.lockTimer = -1;
                    me.stateTimer = 45;
                    break stateChange;
                case 32:
                    me.attackPhase = 1;
                    me.lockTimer = 64;
                    break stateChange;
                case 33:
                    me.attackPhase = 1;
                    me.stateTimer = 0;
                    break stateChange;
                case 34:
                    me.resetFacingRight();
                    me.attackPhase = 0;
                    me.stateTimer = 45;
                    break stateChange;
                case 35:
                    me.respawn();
                    break stateChange;
                case 36:
                    me.lockTimer = -1;
                    me.attackPhase = 1;
                    me.aimRate = 33;
                    me.velX = 0;
                    me.velY = 0;
                    mode = Rng.random(5);
                    me.stateTimer = 36;
                    beginEnd = false;
                    break stateChange;
                case 37:
                    if (League.phase == 13) {
                        if (me.side == (League.flags & 3)) {
                            int goalX;
                            int goalY;
                            if (firstChannel == me) {
                                goalX = gatherX;
                                goalY = gatherY;
                                me.attackPhase = 1;
                                me.lockTimer = 66;
                            } else {
                                if (Rng.random(2) == 0) {
                                    goalX = gatherX - 1280 + Rng.random(1024);
                                } else {
                                    goalX = gatherX + 256 + Rng.random(1280);
                                }
                                goalY = gatherY - Rng.random(2560);
                                me.attackPhase = 3;
                                me.lockTimer = 64;
                            }
                            me.setGoal(goalX, goalY, true, true);
                            me.setMoveTarget(goalX, goalY << 1);
                            me.aimRate = 111;
                            break stateChange;
                        }
                        break;
                    }
                    if (League.bonusTotal != 4 && League.bonusTotal != 5
                            && ((me.side == 0) ^ ((League.animFlags & 4) != 0))) {
                        me.attackPhase = 3;
                        me.lockTimer = 64;
                        if (firstChannel == me) {
                            me.setGoal(gatherX, gatherY, true, true);
                        } else {
                            // The spread flips sign on every call and grows by 800 whenever it
                            // turns non-negative. Starting from 0, successive pieces get 800,
                            // -800, 1600, -1600 and so on, alternating around gatherX.
                            if ((gatherSpread = -gatherSpread) >= 0) {
                                gatherSpread += 800;
                            }
                            me.setGoal(gatherX + gatherSpread, gatherY, true, true);
                        }
                        me.setMoveTarget(gatherX, gatherY << 1);
                        me.aimRate = 111;
                        break stateChange;
                    }
                    break;
                default:
                    // Unlisted states skip the standing-still tail.
                    break stateChange;
            }
            // the entries that get here start out standing still
            me.lockTimer = -1;
            me.velX = 0;
            me.velY = 0;
        }
        // run the current state
        switch (me.state) {
            case 0:
                if (League.currentTarget != me) {
                    if ((me.flags & 1) != 0) {
                        me.setAction(32, true);
                        break;
                    }
                    if (League.messageTimer == me.side) {
                        me.setAction(16, true);
                        break;
                    }
                    me.setAction(17, true);
                    break;
                }
                if (League.phase != 3) {
                    if (League.messageTimer != me.side) {
                        me.setAction(1, true);
                        break;
                    }
                    if ((me.stateFlags & 2) == 0) {
                        me.setAction(2, true);
                        break;
                    }
                }
                me.updateStateFromInput(-1);
                me.applyKeyTurn();
                me.updateFireTimer();
                if (League.phase == 3) {
                    behaviorState = 1;
                    break;
                }
                if (!me.reactToBall(me.state)) {
                    int yf = me.deltaY;
                    if (behaviorState == 512 && cachedZ * Rng.cos(me.heading) + cachedY * Rng.sin(me.heading)
                            < -(distance2 * arcThreshold)) {
                        if (cachedY > 0) {
                            yf -= 120;
                        } else {
                            yf += 120;
                        }
                        if (me.side == 0) {
                            me.setMoveTarget(13440, 0);
                        } else {
                            me.setMoveTarget(-13440, 0);
                        }
                        me.stateFlags &= ~4;
                    }
                    me.setGoal(me.deltaX, yf, false, false);
                }
                break;
            case 1: {
                if (League.currentTarget != me) {
                    if ((me.flags & 1) != 0) {
                        me.setAction(32, true);
                        break;
                    }
                    if (League.messageTimer == me.side) {
                        me.setAction(16, true);
                        break;
                    }
                    me.setAction(17, true);
                    break;
                }
                if (Effects.focusState >= 416) {
                    me.setAction(2, true);
                    break;
                }
                if ((League.finished && (GameCanvas.mode & 1) != 0
                        || !League.finished && (GameCanvas.keysPrevious & 2) != 0) && me.tryChase(2)) {
                    behaviorState = 1;
                    break;
                }
                if (League.finished && (GameCanvas.armorFlags & 1) == 0
                        || !League.finished && (GameCanvas.armorFlags & 3) == 0) {
                    if (!me.takeCover(0)) {
                        me.applyKeyTurn();
                        me.updateFireTimer();
                    }
                    break;
                }
                if (League.bossTarget != null && League.bossTarget.side != me.side && !League.bossTarget.destroyed
                        && (League.bossTarget.stateFlags & 2) != 0) {
                    if (!League.finished && (GameCanvas.armorFlags & 2) != 0 && me.distance3 < 540 && me.tryChase(2)
                            || me.isReady(2)) {
                        break;
                    }
                    int dx = League.bossTarget.posX - me.posX;
                    int dy = League.bossTarget.posY - me.posY;
                    // time to intercept: solve a*t^2 + b*t + c = 0
                    int a = League.bossTarget.velX * League.bossTarget.velX
                            + League.bossTarget.velY * League.bossTarget.velY - 111 * 111 >> 8;
                    int b = League.bossTarget.velX * dx + League.bossTarget.velY * dy >> 8;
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
                        cursorX = League.bossTarget.posX + League.bossTarget.velX * t - me.posX;
                        cursorY = League.bossTarget.posY + League.bossTarget.velY * t - me.posY;
                    } else {
                        cursorX = me.deltaX;
                        cursorY = me.deltaY;
                    }
                    dx = League.bossTarget.posX - me.posX;
                    dy = League.bossTarget.posY - me.posY;
                    if (League.bossTarget.deltaX * dx + League.bossTarget.deltaY * dy > 0
                            && League.bossTarget.distance3 != 0) {
                        // This is the sidestep. The cursor moves sideways off the target's delta
                        // by 51200/distance3 in 1/256 units; distance3 512 gives kt 100, about 39%
                        // of the delta. The cross product keeps the piece on the side it is
                        // already on. It applies only when the offset to the target lies along the
                        // target's delta and distance3 is nonzero.
                        int kt = 51200 / League.bossTarget.distance3;
                        if (League.bossTarget.deltaX * dy < League.bossTarget.deltaY * dx) {
                            cursorX -= League.bossTarget.deltaY * kt >> 8;
                            cursorY += League.bossTarget.deltaX * kt >> 8;
                        } else {
                            cursorX += League.bossTarget.deltaY * kt >> 8;
                            cursorY -= League.bossTarget.deltaX * kt >> 8;
                        }
                    }
                    me.setGoal(cursorX, cursorY, false, false);
                    // Within 1024 the level's rate from levelSettings[0] is used; farther away the
                    // top rate of 111, the same figure used as the chaser speed in the intercept.
                    if (Rng.length(cursorX, cursorY) < 1024) {
                        me.aimRate = League.levelSettings[0];
                    } else {
                        me.aimRate = 111;
                    }
                } else {
                    if (me.takeCover(0)) {
                        break;
                    }
                    if (League.bestTargets[me.side] == me) {
                        me.setGoal(League.moveScores[me.side][0], League.moveScores[me.side][1], true, false);
                    } else {
                        me.setGoal(me.deltaX, me.deltaY, false, false);
                    }
                    me.aimRate = 111;
                }
                me.accelerate(-5);
                break;
            }
            case 2:
                if (League.currentTarget != me) {
                    if ((me.flags & 1) != 0) {
                        me.setAction(32, true);
                        break;
                    }
                    if (League.messageTimer == me.side) {
                        me.setAction(16, true);
                        break;
                    }
                    me.setAction(17, true);
                    break;
                }
                if (League.phase == 3) {
                    me.setAction(0, true);
                    break;
                }
                if (League.bestTargets[me.side] != null && (League.bestTargets[me.side].flags & 1) != 0) {
                    me.setAction(1, true);
                    break;
                }
                if (!me.tryReleaseEscort()) {
                    if (League.moveScores[1 - me.side][5] == 1 && Effects.focusState < 416) {
                        me.setAction(1, true);
                        break;
                    }
                    me.updateStateFromInput(-1);
                    if ((me.stateFlags & 1) != 0 && (behaviorState == 256 || behaviorState == 512)) {
                        int goalLineX;
                        if (me.side == 0) {
                            goalLineX = 13440;
                        } else {
                            goalLineX = -13440;
                        }
                        // The move target is the sum of equal-length direction vectors to the
                        // focus and to the opposing goal line, so it points along their bisector.
                        int toBall = Rng.angle(Effects.focusX - me.posX, Effects.focusY - me.posY);
                        int toGoal = Rng.angle(goalLineX - me.posX, 0 - me.posY);
                        me.setMoveTarget(me.posX + Rng.cos(toBall) + Rng.cos(toGoal),
                                me.posY + Rng.sin(toBall) + Rng.sin(toGoal));
                    } else {
                        me.moveDelay = 2;
                    }
                    if ((behaviorState != 1 && behaviorState != 2 && behaviorState != 32 && behaviorState != 256
                            || !me.takeCover(0)) && !me.reactToBall(0)) {
                        me.aimRate = 111;
                        if (behaviorState == 1 && (GameCanvas.armorFlags & 0x3c) != 0) {
                            int xt = 0;
                            int yt = 0;
                            if ((GameCanvas.armorFlags & middleBit) != 0) {
                                xt = -256;
                            } else if ((GameCanvas.armorFlags & frontBit) != 0) {
                                xt = 256;
                            }
                            if ((GameCanvas.armorFlags & 0x10) != 0) {
                                yt = 256;
                            } else if ((GameCanvas.armorFlags & 0x20) != 0) {
                                yt = -256;
                            }
                            if (((me.deltaX > 0) ^ (xt < 0)) || ((me.deltaY > 0) ^ (yt < 0))) {
                                me.setGoal(Effects.focusX, Effects.focusY, true, true);
                                break;
                            }
                        }
                        if (!me.continueAttack()) {
                            if (League.bestTargets[me.side] == me) {
                                me.setGoal(League.moveScores[me.side][0], League.moveScores[me.side][1], true, true);
                                break;
                            }
                            me.setGoal(Effects.focusX, Effects.focusY, true, true);
                        }
                    }
                }
                break;
            case 3:
                if ((GameCanvas.armorFlags & middleBit) != 0) {
                    if (me.posY > 0) {
                        // cameraAngle moves 4 steps per frame. The limits depend on the quarter of
                        // the field the piece is in, so a held key sweeps the approach angle
                        // around the focus and stops at the edge of that range.
                        if (me.posX < 0 && cameraAngle < 192 || me.posX > 0 && cameraAngle < 224) {
                            cameraAngle += 4;
                        }
                    } else if (me.posX < 0 && cameraAngle > 64 || me.posX > 0 && cameraAngle > 32) {
                        cameraAngle -= 4;
                    }
                } else if ((GameCanvas.armorFlags & frontBit) != 0) {
                    if (me.posY > 0) {
                        if (me.posX < 0 && cameraAngle > 160 || me.posX > 0 && cameraAngle > 192) {
                            cameraAngle -= 4;
                        }
                    } else if (me.posX < 0 && cameraAngle < 96 || me.posX > 0 && cameraAngle < 64) {
                        cameraAngle += 4;
                    }
                }
                // The goal stands on the side of the focus opposite cameraAngle.
                me.setGoal(Effects.focusX - (512 * Rng.cos(cameraAngle) >> 8),
                        Effects.focusY - (512 * Rng.sin(cameraAngle) >> 8), true, true);
                if (League.phase2 >= 3 && GameCanvas.messageTimer == 0) {
                    // Input is read while bitMaskB is clear and for 13 more frames after a bit
                    // appears. Then it pauses until every bit clears again, which reloads the
                    // count.
                    if (bitMaskB == 0) {
                        me.stateTimer = 13;
                    } else {
                        if (me.stateTimer == 0) {
                            break;
                        }
                        me.stateTimer--;
                    }
                    me.updateStateFromInput(68);
                    if (behaviorState == 4) {
                        me.beginCharge(0);
                        break;
                    }
                    if (behaviorState == 64) {
                        me.beginCharge(3);
                    }
                }
                break;
            case 4:
                if (0 == GameCanvas.messageTimer) {
                    // This uses the same 13-frame grace as state 3, but waits on all three masks.
                    if (bitMaskA == 0 && bitMaskB == 0 && blockedRoad == 0) {
                        me.stateTimer = 13;
                    } else {
                        if (me.stateTimer == 0) {
                            break;
                        }
                        me.stateTimer--;
                    }
                    me.updateStateFromInput(4);
                    if (behaviorState == 4) {
                        if (me.side == 0) {
                            me.steerTo(38, 94);
                            break;
                        }
                        me.steerTo(-38, -94);
                    }
                }
                break;
            case 5:
                me.setFollowTarget(League.currentTarget);
                if (bitMaskB == 0) {
                    me.stateTimer = 13;
                } else {
                    if (me.stateTimer == 0) {
                        break;
                    }
                    me.stateTimer--;
                }
                me.updateStateFromInput(68);
                if (behaviorState == 4) {
                    me.engageUnit(League.currentTarget, false, 29);
                    break;
                }
                if (behaviorState == 64) {
                    me.moveToRange(712, 128 + (angleSeed * 184 >> 8), 29);
                }
                break;
            case 6:
                if (League.phase == 2) {
                    me.setAction(0, true);
                    break;
                }
                if ((GameCanvas.heldKeys & 0x3c) == 0) {
                    me.aimRate = 0;
                } else if ((GameCanvas.mode & 0x3c) != 0) {
                    me.aimRate = 111;
                } else if (me.aimRate < 83) {
                    me.aimRate = 83;
                }
                if ((GameCanvas.heldKeys & 0x3c) != 0) {
                    int xt;
                    if ((GameCanvas.heldKeys & middleBit) != 0 && me.posX > Effects.focusX - 2560) {
                        xt = -256;
                    } else if ((GameCanvas.heldKeys & frontBit) != 0 && me.posX < Effects.focusX + 2560) {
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
                    me.setGoal(xt, yt, false, false);
                }
                break;
            case 7:
                if (0 == GameCanvas.messageTimer) {
                    me.updateStateFromInput(512);
                    if (behaviorState == 512) {
                        beginEnd = true;
                        me.beginCharge(5);
                    }
                }
                break;
            case 8: {
                int fx;
                if (me.side == 0) {
                    fx = Effects.focusX - 13440;
                } else {
                    fx = Effects.focusX + 13440;
                }
                int bad = cameraAngle;
                if (Effects.focusY > 0 && Rng.abs(fx) < Effects.focusY) {
                    if ((GameCanvas.armorFlags & middleBit) != 0) {
                        bad += 8;
                    } else if ((GameCanvas.armorFlags & frontBit) != 0) {
                        bad -= 8;
                    }
                } else if (Effects.focusY < 0 && Rng.abs(fx) < -Effects.focusY) {
                    if ((GameCanvas.armorFlags & middleBit) != 0) {
                        bad -= 8;
                    } else if ((GameCanvas.armorFlags & frontBit) != 0) {
                        bad += 8;
                    }
                } else if (me.side == 0) {
                    if ((GameCanvas.armorFlags & 0x20) != 0) {
                        bad += 8;
                    } else if ((GameCanvas.armorFlags & 0x10) != 0) {
                        bad -= 8;
                    }
                } else if ((GameCanvas.armorFlags & 0x20) != 0) {
                    bad -= 8;
                } else if ((GameCanvas.armorFlags & 0x10) != 0) {
                    bad += 8;
                }
                int badX = Rng.cos(bad);
                int badY = Rng.sin(bad);
                // The adjusted angle is accepted only if it points within 32 steps of the reverse
                // of (fx, focusY), the offset of the focus from the goal line. Otherwise
                // cameraAngle keeps its old value. badX << 10 >> 8 is badX × 4.
                if (fx * badX + Effects.focusY * badY < -Rng.cos(32) * Rng.length(fx, Effects.focusY)) {
                    me.setGoal(Effects.focusX - (badX << 10 >> 8), Effects.focusY - (badY << 10 >> 8), true, true);
                    cameraAngle = bad;
                }
                if (League.phase2 >= 3 && GameCanvas.messageTimer == 0) {
                    me.updateStateFromInput(580);
                    if (behaviorState == 4) {
                        me.beginCharge(8);
                        break;
                    }
                    if (behaviorState == 64) {
                        me.beginCharge(9);
                        break;
                    }
                    if (behaviorState == 512) {
                        me.beginCharge(7);
                    }
                }
                break;
            }
            case 9: {
                int xh = Rng.sin(cameraAngle);
                // sin(cameraAngle) is kept within ±halfWidth, so the sweep ends 16 steps either
                // side of the x axis.
                if ((GameCanvas.armorFlags & 0x10) != 0 && xh > -halfWidth) {
                    if (me.side != 0) {
                        cameraAngle += 4;
                    } else {
                        cameraAngle -= 4;
                    }
                } else if ((GameCanvas.armorFlags & 0x20) != 0 && xh < halfWidth) {
                    if (me.side == 0) {
                        cameraAngle += 4;
                    } else {
                        cameraAngle -= 4;
                    }
                }
                me.setGoal(Effects.focusX - (240 * Rng.cos(cameraAngle) >> 6),
                        Effects.focusY - (240 * Rng.sin(cameraAngle) >> 6), true, true);
                me.updateStateFromInput(516);
                if (behaviorState == 4) {
                    me.beginCharge(0);
                    break;
                }
                if (behaviorState == 512) {
                    me.beginCharge(1);
                }
                break;
            }
            case 10:
                me.stateTimer++;
                // For up to 108 frames of control, the piece may shuffle along x: between -12672
                // and -10624 on side 0, and between 10624 and 12672 on side 1. After that, or once
                // control passes, it goes to 35.
                if (League.currentTarget == me && me.stateTimer <= 108) {
                    if ((GameCanvas.armorFlags & middleBit) != 0) {
                        if (me.side == 0 && me.posX > -12672 || me.side == 1 && me.posX > 10624) {
                            me.setGoal(me.posX - 256, me.posY, true, true);
                        }
                    } else if ((GameCanvas.armorFlags & frontBit) != 0
                            && (me.side == 0 && me.posX < -10624 || me.side == 1 && me.posX < 12672)) {
                        me.setGoal(me.posX + 256, me.posY, true, true);
                    }
                    if (League.phase == 8) {
                        me.updateStateFromInput(516);
                        if (behaviorState == 4) {
                            me.holdPosition(Effects.focusState, 199, 0, 32);
                            break;
                        }
                        if (behaviorState == 512) {
                            int lift;
                            int power;
                            // << 8 >> 8 sign-extends the low 24 bits of angleSeed. A lift above
                            // 355 selects power 2000 instead of 1100.
                            if ((lift = 256 + (angleSeed << 8 >> 8)) > 355) {
                                power = 2000;
                            } else {
                                power = 1100;
                            }
                            me.advanceBy(power, lift, 32);
                        }
                    }
                    break;
                }
                me.setAction(35, true);
                break;
            case 11:
                if (beginEnd) {
                    me.lockTimer = -2;
                    if (me.side == 0) {
                        me.setGoal(-13184, 0, true, true);
                    } else {
                        me.setGoal(13184, 0, true, true);
                    }
                }
                if (League.bossTarget == null) {
                    // Until bossTarget is set, the keys only choose the mode: 0x10 picks 1 or 2
                    // and 0x20 picks 3 or 4. Mode 0 evades for stateTimer frames, 36 from entry,
                    // and then goes to 32.
                    if ((GameCanvas.keyState & 0x10) != 0) {
                        mode = 1 + Rng.random(2);
                        break;
                    }
                    if ((GameCanvas.keyState & 0x20) != 0) {
                        mode = 3 + Rng.random(2);
                    }
                    break;
                }
                if (mode == 0) {
                    if (me.stateTimer != 0) {
                        me.stateTimer--;
                        me.tryEvade();
                        break;
                    }
                    me.setAction(32, true);
                    break;
                }
                // aimAngle turns a quarter turn (64 of 256 steps) to one side, with modes 1–2 and
                // 3–4 opposite and side 0 mirrored. & 0xff keeps it in 0–255; heading 32 minus 64
                // gives 224.
                if ((mode == 1 || mode == 2) ^ (me.side == 0)) {
                    me.aimAngle = me.heading - 64 & 0xff;
                } else {
                    me.aimAngle = me.heading + 64 & 0xff;
                }
                me.aimSpeed = 256;
                switch (mode) {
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
                if (League.phase2 >= 1) {
                    int s = frameOrder.length;
                    Piece sub;
                    // wait until every piece ahead in the order has finished its walk-in
                    do {
                        int current = s;
                        s = current - 1;
                        // frameOrder is read from its last entry, so sprite slot + 10 is checked
                        // first, then slot + 0, slot + 1 and so on. Reaching this piece's own
                        // entry, or running out, lets it walk. A live piece met first whose
                        // pathStep is below 2 ends the loop with no move, so this piece waits.
                        if (current <= 0 || (sub = League.sprites[me.slot + frameOrder[s]]) == me) {
                            if (me.pathStep != panTable[me.side].length) {
                                if (me.pathStep == 0) {
                                    // Step 0 places the piece on the side's first panTable
                                    // waypoint and turns on only the goal force (lockTimer -2).
                                    me.posX = panTable[me.side][me.pathStep][0];
                                    me.posY = panTable[me.side][me.pathStep][1];
                                    me.attackPhase = 1;
                                    me.lockTimer = -2;
                                    me.aimRate = 83;
                                }
                                // A waypoint counts as reached within 83 on both axes. After the
                                // last one, the goal is the lineup spot (s - 13) × 256 at y 6400,
                                // mirrored for side 1, where s is this piece's index in
                                // frameOrder; s 9 gives -1024.
                                if (Rng.abs(me.posX - panTable[me.side][me.pathStep][0]) < 83
                                        && Rng.abs(me.posY - panTable[me.side][me.pathStep][1]) < 83) {
                                    me.pathStep++;
                                    if (me.pathStep < panTable[me.side].length) {
                                        me.setGoal(panTable[me.side][me.pathStep][0],
                                                panTable[me.side][me.pathStep][1], true, true);
                                        break;
                                    }
                                    if (me.side == 0) {
                                        me.setGoal(s - 13 << 8, 6400, true, true);
                                        break;
                                    }
                                    me.setGoal(13 - s << 8, 6400, true, true);
                                }
                            }
                            break;
                        }
                    } while (sub.destroyed || sub.pathStep >= 2);
                }
                break;
            case 13:
                if (League.currentTarget == me) {
                    me.setAction(0, true);
                    break;
                }
                if (League.bossTarget != me) {
                    if (League.messageTimer == me.side) {
                        me.setAction(16, true);
                        break;
                    }
                    me.setAction(17, true);
                    break;
                }
                if (League.phase == 3) {
                    me.aimRate = 0;
                    break;
                }
                if (League.phase != 9) {
                    me.stateTimer++;
                    int cr = me.computeThreatFlags();
                    boolean between = League.hoverPieceB != null && League.hoverPieceB != me
                            && League.hoverPieceB.side == me.side;
                    // stateTimer starts at -laneRefs[side][10] and counts up, so decisions wait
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
                            if (attackAllowed && me.tryAttackTarget(16) || (between
                                    && (me.moveToward(League.hoverPieceB, 0, 398, fresh, 16)
                                            || me.approachUnit(League.hoverPieceB, true, 16))
                                    || (nearest = me.findTarget(0, 398, true, true)) != null
                                            && (me.moveToward(nearest, 0, 398, fresh, 16)
                                                    || me.approachUnit(nearest, true, 16)))) {
                                break;
                            }
                        } else if ((cr & 2) != 0) {
                            Piece nearest;
                            if (between && (me.approachUnit(League.hoverPieceB, true, 16)
                                    || me.moveToward(League.hoverPieceB, 0, 398, true, 16))
                                    || ((nearest = me.findTarget(0, 398, true, true)) != null
                                            && (me.approachUnit(nearest, true, 16)
                                                    || extraAllowed && me.pursue(nearest, true, 16))
                                            || me.holdPosition(0, 398, 2, 16)
                                            || extraAllowed && me.holdPosition(1100, 398, dir, 16)
                                            || longAllowed && me.speed >= 55 && ((me.side == 1) ^ (me.velX < 0))
                                                    && me.holdPosition(1100, 398, 1, 16))) {
                                break;
                            }
                        } else if ((cr & 4) != 0) {
                            Piece nearest;
                            if (League.items[me.side] != null && League.items[me.side] != me && me.tryCover(16)
                                    || between && (me.approachUnit(League.hoverPieceB, true, 16)
                                            || me.moveToward(League.hoverPieceB, 0, 398, true, 16))
                                    || ((nearest = me.findTarget(0, 398, true, true)) != null
                                            && (me.approachUnit(nearest, true, 16)
                                                    || extraAllowed && me.pursue(nearest, true, 16))
                                            || me.holdPosition(0, 398, 2, 16)
                                            || extraAllowed && me.holdPosition(1100, 398, dir, 16))) {
                                break;
                            }
                        } else if ((cr & 8) != 0) {
                            Piece nearest;
                            if (between && (me.approachUnit(League.hoverPieceB, true, 16)
                                    || me.moveToward(League.hoverPieceB, 0, 398, true, 16))
                                    || (nearest = me.findTarget(0, 398, true, true)) != null
                                            && (me.approachUnit(nearest, true, 16) || me.pursue(nearest, true, 16))
                                    || (me.holdPosition(0, 398, 2, 16)
                                            || longAllowed && me.holdPosition(1100, 398, dir, 16)
                                            || extraAllowed && me.stats[3] >= 12 && me.launchFromEdge(true, 1024, 16))) {
                                break;
                            }
                        } else if ((cr & 0x10) != 0) {
                            if (me.launchFromEdge(true, 0, 16)) {
                                break;
                            }
                            if (extraAllowed) {
                                boolean rammed;
                                // Ramming needs stats[0] of at least 10 and the piece not past
                                // ±12032 in the direction side 0 or side 1 faces. It also needs a
                                // heading that points that way with |sin| below twice |cos|, that
                                // is, within about 63 degrees of the x axis.
                                if (me.stats[0] < 10) {
                                    rammed = false;
                                } else if (me.side == 0 && me.posX > 12032 || me.side == 1 && me.posX < -12032) {
                                    rammed = false;
                                } else {
                                    int dh = Rng.cos(me.heading);
                                    int sh = Rng.sin(me.heading);
                                    rammed = (me.side == 1) == (dh < 0) && Rng.abs(sh) < Rng.abs(dh << 1)
                                            && me.tryRam(15);
                                }
                                if (rammed) {
                                    break;
                                }
                            }
                            Piece nearest;
                            if (between && (me.approachUnit(League.hoverPieceB, true, 16)
                                    || me.moveToward(League.hoverPieceB, 1100, 398, true, 16))
                                    || ((nearest = me.findTarget(0, 398, true, true)) != null
                                            && me.approachUnit(nearest, true, 16)
                                            || (longAllowed || Rng.abs(me.posX) > 10624 && Rng.abs(me.posY) < 2345)
                                                    && me.launchFromEdge(true, -1, 16))) {
                                break;
                            }
                        }
                    }
                    // The rate is 111 only when a point 9 cos/sin units ahead stays inside the
                    // ±13440 by ±8704 limits of the bounds force and threat bit 0x40 is clear.
                    if (Rng.abs(me.posX + 9 * Rng.cos(me.heading)) <= 13440
                            && Rng.abs(me.posY + 9 * Rng.sin(me.heading)) <= 8704 && (cr & 0x40) == 0) {
                        me.aimRate = 111;
                    } else {
                        me.aimRate = 83;
                    }
                    if (!me.tryAimedShot()) {
                        if ((me.stateFlags & 4) != 0) {
                            me.aimRate = 0;
                            if ((cr & 0x10) != 0) {
                                if (me.side == 0) {
                                    me.setMoveTarget(13440, 0);
                                } else {
                                    me.setMoveTarget(-13440, 0);
                                }
                            } else if (between) {
                                me.setFollowTarget(League.hoverPieceB);
                            } else {
                                me.setFollowTarget(me.findTarget(1100, 398, false, false));
                            }
                            // This sets the sentinel that makes later frames see fresh as false.
                            me.stateTimer = 8388607;
                            break;
                        }
                        me.moveDelay = 2;
                        if (League.bestTargets[me.side] == me) {
                            me.setGoal(League.moveScores[me.side][0] - me.posX,
                                    League.moveScores[me.side][1] - me.posY, false, false);
                            break;
                        }
                        me.setGoal(me.deltaX, me.deltaY, false, false);
                    }
                }
                break;
            case 14:
                if (League.currentTarget == me) {
                    me.setAction(0, true);
                    break;
                }
                if (League.bossTarget == me) {
                    me.setAction(13, true);
                    break;
                }
                if (League.bestTargets[me.side] != me) {
                    if (League.messageTimer == me.side) {
                        me.setAction(16, true);
                        break;
                    }
                    me.setAction(17, true);
                    break;
                }
                if (Effects.carrier != null && (Effects.carrier.flags & 1) != 0) {
                    // While the carrier has flag 1 set, the countdown is held at its full value.
                    me.stateTimer = League.laneRefs[me.side][8];
                    break;
                }
                if (League.currentPiece != null && League.currentPiece.side != me.side
                        && lastTick + League.laneRefs[me.side][9] > GameCanvas.keyState3) {
                    break;
                }
                if ((me.stateFlags & 1) == 0) {
                    me.aimRate = 0;
                    me.moveDelay = 2;
                    break;
                }
                if (League.bossTarget != null && League.bossTarget.side != me.side && !League.bossTarget.destroyed
                        && (League.bossTarget.stateFlags & 2) != 0) {
                    if (me.stateTimer != 0) {
                        me.stateTimer--;
                        int dh;
                        if (me.side == 0) {
                            dh = -13440;
                        } else {
                            dh = 13440;
                        }
                        int dx = League.bossTarget.posX - me.posX;
                        int dy = League.bossTarget.posY - me.posY;
                        // The dot product of (the point (dh, 0) to the target) and (this piece to
                        // the target) is positive when the piece lies on that point's side of the
                        // target.
                        if ((League.bossTarget.posX - dh) * dx + League.bossTarget.posY * dy > 0) {
                            int rdist;
                            if ((rdist = League.bossTarget.deltaX * dx + League.bossTarget.deltaY * dy) > 0) {
                                if (me.distance3 > 1024) {
                                    me.setGoal(League.moveScores[me.side][0], League.moveScores[me.side][1], true, true);
                                    me.aimRate = 83;
                                    me.stateTimer = League.laneRefs[me.side][8];
                                    break;
                                }
                                me.aimRate = 0;
                                break;
                            }
                            int rdis2 = Rng.length(dx, dy) * League.bossTarget.distance3 >> 8;
                            // aimRate drops to 0 when the target's delta points back at this piece
                            // within 32 steps.
                            if (rdist < -Rng.cos(32) * rdis2) {
                                me.aimRate = 0;
                                break;
                            }
                            // Otherwise the piece takes a point laneRefs[side][7] along the
                            // target's heading from its position and reloads the countdown.
                            int back = Rng.cos(League.bossTarget.heading) * League.laneRefs[me.side][7] >> 8;
                            int sideOffset = Rng.sin(League.bossTarget.heading) * League.laneRefs[me.side][7] >> 8;
                            me.setGoal(League.bossTarget.posX + back, League.bossTarget.posY + sideOffset, true, true);
                            me.aimRate = 83;
                            me.stateTimer = League.laneRefs[me.side][8];
                            break;
                        }
                    }
                    if (!(me.isClear(2) && ((me.stateFlags & 4) != 0 || League.bossTarget == null
                            || League.bossTarget.speed <= 0) && me.isReady(15))) {
                        if (!(me.side != 0 && League.moveScores[1 - me.side][5] != 0 && me.distance3 <= 540
                                && Effects.focusState <= 72
                                && lastTick + League.laneRefs[me.side][11] <= GameCanvas.keyState3 && me.isClear(2)
                                && Rng.cos(me.heading) * me.deltaX + Rng.sin(me.heading) * me.deltaY >= 32 * me.distance3
                                && me.tryChase(15))
                                && !me.takeCover(13)) {
                            int destX = me.deltaX;
                            int destY = me.deltaY;
                            int dx = League.bossTarget.posX - me.posX;
                            int dy = League.bossTarget.posY - me.posY;
                            if (League.bossTarget.deltaX * dx + League.bossTarget.deltaY * dy > 0
                                    && League.bossTarget.distance3 != 0) {
                                int offset = 51200 / League.bossTarget.distance3;
                                if (League.bossTarget.deltaX * dy < League.bossTarget.deltaY * dx) {
                                    destX -= League.bossTarget.deltaY * offset >> 8;
                                    destY += League.bossTarget.deltaX * offset >> 8;
                                } else {
                                    destX += League.bossTarget.deltaY * offset >> 8;
                                    destY -= League.bossTarget.deltaX * offset >> 8;
                                }
                            }
                            me.setGoal(destX, destY, false, false);
                            me.aimRate = League.laneRefs[me.side][6];
                            me.accelerate(-5);
                        }
                    }
                    break;
                }
                me.setAction(15, true);
                break;
            case 15:
                if ((me.flags & 1) != 0) {
                    me.setAction(32, true);
                    break;
                }
                if (League.currentTarget == me) {
                    me.setAction(2, true);
                    break;
                }
                if (!me.tryReleaseEscort() && !me.takeCover(13)) {
                    if (League.bestTargets[me.side] != me) {
                        if (League.messageTimer == me.side) {
                            me.setAction(16, true);
                            break;
                        }
                        me.setAction(17, true);
                        break;
                    }
                    if (!me.continueAttack() && (League.currentPiece == null || League.currentPiece.side == me.side
                            || lastTick + League.laneRefs[me.side][9] <= GameCanvas.keyState3)) {
                        if (League.bossTarget != null && League.bossTarget.side != me.side
                                && !League.bossTarget.destroyed && (League.bossTarget.stateFlags & 2) != 0) {
                            me.setAction(14, true);
                            break;
                        }
                        if (me.side != 0) {
                            int cr;
                            if (((cr = me.computeThreatFlags()) & 0x10) != 0
                                    || Effects.focusState >= 148 && (cr & 8) != 0) {
                                int xf;
                                if ((cr & 0x10) != 0) {
                                    xf = -1;
                                } else {
                                    xf = 0;
                                }
                                if (me.launchFromEdge(true, xf, 16)) {
                                    break;
                                }
                            }
                            if ((cr & 0x100) != 0 && me.tryAttackTarget(16)
                                    || Effects.focusState > 416
                                            && me.holdPosition(Effects.focusState + 256, 256, 1, 16)) {
                                break;
                            }
                        }
                        me.setGoal(League.moveScores[me.side][0], League.moveScores[me.side][1], true, true);
                        me.moveDelay = 2;
                        me.aimRate = 111;
                    }
                }
                break;
            case 16:
                if (League.currentTarget == me) {
                    me.setAction(2, true);
                    break;
                }
                if (League.bestTargets[me.side] == me) {
                    me.setAction(15, true);
                    break;
                }
                if (League.messageTimer != me.side) {
                    me.setAction(17, true);
                    break;
                }
                if (!me.continueAttack()) {
                    // cell packs a column in its low 5 bits (0–31) and a row above them, 32 cells
                    // per row. f keeps the row part and r the column.
                    int c = League.angleTable[me.side];
                    int r = me.cell & 0x1f;
                    int f = me.cell & ~0x1f;
                    int d;
                    if (me.slot == 0) {
                        d = -1;
                    } else {
                        d = 1;
                    }
                    if (me.side == 0 && me.posX > League.lineX[me.side]
                            || me.side == 1 && me.posX < League.lineX[me.side]) {
                        me.setGoalFromPath(f + c + d, false);
                        me.aimRate = 111;
                        me.attackPhase = 1;
                        break;
                    }
                    if (League.candidatePieces[0] != me && League.candidatePieces[1] != me) {
                        if ((me.flags & 0xc0) != 0 && League.bossTarget != null) {
                            if (me.cell != -1) {
                                int best = me.cell;
                                boolean start = false;
                                int delta;
                                if (me.slot == 0) {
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
                                    if (League.items[me.side] != null) {
                                        high = 12032;
                                    } else {
                                        high = 10624;
                                    }
                                    for (int i = me.cell; low != i; i += delta) {
                                        // Column to x is column × 896 - 14336, so column 16 is x 0
                                        // and column 0 is -14336.
                                        int cellX = (i & 0x1f) * 896 - 14336;
                                        if (i != me.cell && League.heatLevels[i] <= 0 && (cellX <= high || me.side != 0)
                                                && (cellX >= -high || me.side != 1)) {
                                            short iHeat;
                                            short sHeat;
                                            int idist;
                                            int sdist;
                                            if (me.side == 0) {
                                                iHeat = League.heatMap[i];
                                                sHeat = League.heatMap[me.cell];
                                                idist = i & 0x1f;
                                                sdist = c - 4;
                                            } else {
                                                iHeat = League.heatMap[me.cell];
                                                sHeat = League.heatMap[i];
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
                                // The sign of this angleTable entry picks which rows of the
                                // piece's column are searched: rows 1–7 or rows 8–14, 32 cells
                                // apart.
                                if (angleTable[(me.slot + me.cooldown2 << 1) + 1] > 0) {
                                    start2 = r + 32;
                                    stop2 = r + 256;
                                } else {
                                    start2 = r + 256;
                                    stop2 = r + 512 - 32;
                                }
                                for (int i = start2; stop2 != i; i += 32) {
                                    if (i != me.cell && League.heatLevels[i] <= 0
                                            && League.heatMap[i] != League.heatMap[best]
                                            && ((League.heatMap[i] > League.heatMap[best]) ^ (me.side != 0))) {
                                        best = i;
                                        start = true;
                                        break;
                                    }
                                }
                                // When no better cell is found, the piece holds with attackPhase 4
                                // instead of moving.
                                if (best != me.cell) {
                                    me.setGoalFromPath(best, start);
                                    me.attackPhase = 1;
                                } else {
                                    me.attackPhase = 4;
                                }
                                if (League.items[me.side] == null
                                        && (me.side != 0 || me.posX >= League.lineX[me.side] - 1280)
                                        && (me.side != 1 || me.posX <= League.lineX[me.side] + 1280)) {
                                    me.aimRate = 83;
                                } else {
                                    me.aimRate = 111;
                                }
                            }
                            break;
                        }
                        int h;
                        if ((me.flags & 4) != 0) {
                            h = League.candidateCosts[me.side][1];
                        } else if ((me.flags & 0x10) != 0) {
                            h = League.candidateCosts[me.side][2];
                        } else {
                            h = me.homeX;
                        }
                        me.setGoal(h, me.homeY, true, true);
                        if (Rng.distance(h - me.posX, me.homeY - me.posY) < 1280) {
                            me.attackPhase = 9;
                            me.aimRate = 33;
                            break;
                        }
                        me.attackPhase = 1;
                        me.aimRate = 83;
                        break;
                    }
                    int g;
                    if (League.candidatePieces[0] == me) {
                        g = League.candidateIndices[0];
                    } else {
                        g = League.candidateIndices[1];
                    }
                    if (me.cell != g) {
                        me.setGoalFromPath(g, true);
                        if (Rng.distance(League.cursorX - me.posX, League.cursorY - me.posY) < 1280
                                && League.items[me.side] == null && League.bossPiece.aimRate != 111) {
                            me.aimRate = 83;
                        } else {
                            me.aimRate = 111;
                        }
                        me.attackPhase = 1;
                        break;
                    }
                    me.aimRate = 33;
                    me.attackPhase = 4;
                }
                break;
            case 17: {
                if (League.currentTarget == me) {
                    me.setAction(1, true);
                    break;
                }
                if (League.bestTargets[me.side] == me) {
                    me.setAction(14, true);
                    break;
                }
                if (League.messageTimer == me.side) {
                    me.setAction(16, true);
                    break;
                }
                if (me.leader != null) {
                    // The marking goal is recomputed only when the low two bits of keyState3 are
                    // zero.
                    if ((GameCanvas.keyState3 & 3) == 0) {
                        int xp;
                        int yp;
                        if (me.leader == League.bestTargets[1 - me.side]) {
                            xp = League.moveScores[1 - me.side][0];
                            yp = League.moveScores[1 - me.side][1];
                            me.aimRate = League.laneRefs[me.side][4];
                        } else {
                            xp = me.leader.posX;
                            yp = me.leader.posY;
                            if (League.items[1 - me.side] == null && (me.side == 1) == (me.posX >= me.leader.posX)) {
                                // The piece keeps pace with the leader at the leader's speed, held
                                // between 33 and the lane limit.
                                me.aimRate = Rng.min(Rng.max(me.leader.speed, 33), League.laneRefs[me.side][4]);
                            } else {
                                me.aimRate = League.laneRefs[me.side][4];
                            }
                        }
                        int xf;
                        if (me.side == 0) {
                            xf = -13440;
                        } else {
                            xf = 13440;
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
                                offset = League.laneRefs[me.side][1] + (512 - (me.stats[2] << 5));
                            } else if ((me.flags & 0x38) != 0) {
                                offset = League.laneRefs[me.side][2] + (512 - (me.stats[2] << 5));
                            } else if ((me.flags & 0xc0) == 0) {
                                offset = 0;
                            } else {
                                offset = League.laneRefs[me.side][3] + (512 - (me.stats[2] << 5));
                            }
                        } else {
                            offset = (me.flags & 6) != 0 ? 768
                                    : (me.flags & 0x38) != 0 ? 768 : (me.flags & 0xc0) != 0 ? 768 : 0;
                        }
                        // The goal lies offset units from the marking point toward (xf, 0), and
                        // dist is the length of that vector.
                        me.setGoal(xp + xx * offset / dist, yp + yy * offset / dist, true, true);
                        me.attackPhase = 1;
                    }
                } else {
                    if (League.phase == 6) {
                        me.setAction(30, true);
                        break;
                    }
                    me.setGoal(me.homeX, me.homeY, true, true);
                    if (League.items[1 - me.side] == null
                            && Rng.length(me.homeX - me.posX, me.homeY - me.posY) <= 2560
                            && Effects.focusX != League.lineX[1 - me.side]) {
                        me.aimRate = 33;
                        me.attackPhase = 9;
                    } else {
                        me.aimRate = League.laneRefs[me.side][4];
                        me.attackPhase = 1;
                    }
                }
                // The goal x is clamped to ±12032 at the piece's own end, and reaching the clamp
                // drops attackPhase to 1.
                int xf = me.targetX;
                if (me.side == 0 && xf < -12032) {
                    xf = -12032;
                    me.attackPhase = 1;
                } else if (me.side == 1 && xf > 12032) {
                    xf = 12032;
                    me.attackPhase = 1;
                }
                me.setGoal(xf, me.targetY, true, true);
                break;
            }
            case 18:
                me.stateTimer--;
                if (me.stateTimer <= 0) {
                    if ((me.flags & 1) != 0) {
                        me.setAction(32, true);
                        break;
                    }
                    if (League.currentTarget == me) {
                        me.setAction(1, true);
                        break;
                    }
                    me.setAction(17, true);
                }
                break;
            case 19: {
                // lockTimer -1 from entry has bit 0 set, so the kick waits for messages and
                // pending events to clear. -2 then marks it as started and leaves only the goal
                // force on.
                if ((me.lockTimer & 1) != 0) {
                    if (GameCanvas.messageTimer != 0 || League.pendingEvent != null) {
                        break;
                    }
                    me.lockTimer = -2;
                }
                int nextState;
                // bonusTotal 4 or 5 ends the kick in 29. Otherwise, pieces with flag 1 go to 32
                // and the rest to 16.
                if (League.bonusTotal != 4 && League.bonusTotal != 5) {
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
                        me.holdPosition(0, 355, 0, nextState);
                        break;
                    case 1: {
                        int lift;
                        int power;
                        if ((lift = 256 + (angleSeed << 8 >> 8)) > 355) {
                            power = 2000;
                        } else {
                            power = 1100;
                        }
                        me.advanceBy(power, lift, nextState);
                        break;
                    }
                    case 2:
                        if (Rng.random(4) == 0 && me.holdPosition(0, 355, 2, nextState)) {
                            break;
                        }
                        me.tryAttackTarget(nextState);
                        break;
                    case 3: {
                        // heading is replaced for this one call and restored right after, so the
                        // ±25 offset does not outlive the kick.
                        int savedHeading = me.heading;
                        me.heading = cameraAngle;
                        if ((me.posX < 0) ^ (me.posY > 0)) {
                            me.heading -= 25;
                        } else {
                            me.heading += 25;
                        }
                        me.moveToRange(1400, 256 + (angleSeed << 8 >> 8), nextState);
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
                        me.holdPosition(1400, 512, 0, nextState);
                        me.heading = savedHeading;
                        break;
                    }
                    case 5:
                        me.rushBase(nextState);
                        break;
                    case 6:
                        me.launchFromEdge(false, -1, nextState);
                        break;
                    case 7:
                        me.rushBase(nextState);
                        break;
                    case 8:
                        me.holdPosition(0, 355, 0, nextState);
                        break;
                    case 9:
                        me.advanceBy(1100, 256 + (angleSeed * 142 >> 8), nextState);
                        break;
                    case 10:
                        if (me.side == 0 && me.posX < 4480 || me.side == 1 && me.posX > -4480
                                || !me.launchFromEdge(true, 0, nextState)) {
                            me.holdPosition(1100, 355, 0, nextState);
                        }
                        break;
                    default:
                        me.setAction(nextState, true);
                        break;
                }
                break;
            }
            case 20:
                if (me.stateTimer != 0) {
                    me.stateTimer--;
                    break;
                }
                if (League.phase2 >= 3 && bitMaskB == 0) {
                    me.beginCharge(4);
                }
                break;
            case 21:
                if (League.currentPiece != null) {
                    if ((me.flags & 1) != 0) {
                        me.setAction(32, true);
                        break;
                    }
                    if (League.messageTimer == me.side) {
                        me.setAction(16, true);
                        break;
                    }
                    me.setAction(17, true);
                }
                break;
            case 22:
                if (me.stateTimer != 0) {
                    me.stateTimer--;
                    break;
                }
                if (bitMaskA == 0 && bitMaskB == 0 && blockedRoad == 0) {
                    if (me.side == 0) {
                        me.steerTo(38, 94);
                        break;
                    }
                    me.steerTo(-38, -94);
                }
                break;
            case 23:
                if ((me.stateFlags & 4) != 0) {
                    me.setAction(13, true);
                    League.notifyEvent(2);
                } else if (me.stateTimer == 0 && League.currentPiece != null) {
                    me.stateTimer = 1;
                    me.attackPhase = 1;
                    me.aimRate = 83;
                }
                me.setGoal(Effects.focusX, Effects.focusY, true, false);
                break;
            case 24:
                if (League.phase == 2) {
                    if ((me.flags & 1) != 0) {
                        me.setAction(32, true);
                        break;
                    }
                    me.setAction(17, true);
                }
                break;
            case 25:
                if (me.stateTimer != 0) {
                    me.stateTimer--;
                    if (me.stateTimer < 18 && bitMaskB == 0 && me.engageUnit(null, true, 29)) {
                        break;
                    }
                    me.setFollowTarget(me.findTarget(528, 199, false, false));
                    break;
                }
                if (bitMaskB == 0) {
                    me.engageUnit(null, false, 29);
                }
                break;
            case 26: {
                if (League.phase == 2) {
                    me.setAction(16, true);
                    break;
                }
                if (League.activePiece == null) {
                    me.setGoal(0, 0, false, false);
                    break;
                }
                int px = me.posX;
                int py = me.posY;
                boolean moved = false;
                // When this piece and the active piece are on the same side of the focus in x,
                // this piece crosses to the other side, 768 from the focus. The y test below does
                // the same about the line 2560 inside the focus.
                if ((League.activePiece.posX > Effects.focusX) ^ (me.posX < Effects.focusX)) {
                    if (me.posX < Effects.focusX) {
                        moved = true;
                        px = Effects.focusX + 768;
                    } else if (me.posX > Effects.focusX) {
                        moved = true;
                        px = Effects.focusX - 768;
                    }
                }
                if (Effects.focusY > 0) {
                    if ((League.activePiece.posY > Effects.focusY - 2560) ^ (me.posY < Effects.focusY - 2560)) {
                        if (me.posY > Effects.focusY - 2560) {
                            moved = true;
                            py = Effects.focusY - 3840;
                        } else if (me.posY < Effects.focusY - 2560) {
                            moved = true;
                            py = Effects.focusY - 1280;
                        }
                    }
                } else if ((League.activePiece.posY > Effects.focusY + 2560) ^ (me.posY < Effects.focusY + 2560)) {
                    if (me.posY < Effects.focusY + 2560) {
                        moved = true;
                        py = Effects.focusY + 3840;
                    } else if (me.posY > Effects.focusY + 2560) {
                        moved = true;
                        py = Effects.focusY + 1280;
                    }
                }
                if (moved) {
                    me.setGoal(px, py, true, true);
                }
                if (me.side == 0) {
                    if (me.stateTimer != 0) {
                        me.stateTimer--;
                        break;
                    }
                    // Only side 0 reacts to keys 0xc0, and only after stateTimer (9 from entry)
                    // has run out. The current target drops to 26 and this piece takes control in
                    // state 6.
                    if ((GameCanvas.keyState & 0xc0) != 0) {
                        League.currentTarget.setAction(26, false);
                        League.currentTarget = me;
                        me.setAction(6, true);
                    }
                }
                break;
            }
            case 27:
                if (Effects.focusY2 != 0) {
                    me.setAction(16, true);
                    break;
                }
                if (League.bossTarget != null) {
                    League.bossTarget.planAim(me.posX, me.posY, 0, 528, 199, false);
                    if (League.bossTarget.hasClearShot(0)) {
                        me.aimRate = 0;
                        me.setGoal(0, 0, false, false);
                        break;
                    }
                    int pos = League.toTileIndex(League.bossTarget.posX, League.bossTarget.posY);
                    int wall;
                    if (Effects.focusY > 0) {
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
                    for (int j = 0; j < League.deltas.length; j += 2) {
                        // Tile indices have 32 tiles per row, as cells do, so the y step is
                        // shifted by 5. Both steps are mirrored by side and by the focus half.
                        int next = pos + dirX * League.deltas[j] + (wall * League.deltas[j + 1] << 5);
                        League.setTileOrigin(next);
                        if (Rng.abs(League.cursorX) < 13440) {
                            League.bossTarget.planAim(League.cursorX, League.cursorY, 0, 528, 199, false);
                            if (League.bossTarget.hasClearShot(0)) {
                                me.aimRate = 83;
                                me.setGoal(League.cursorX, League.cursorY, true, true);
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
                beginEnd = true;
                me.beginCharge(6);
                break;
            case 29:
                if (League.bossTarget != null
                        && ((me.flags & 1) != 0 || League.bonusTotal != 4 && League.bonusTotal != 5)
                        && (League.phase != 6 || (me.flags & 1) != 0 || League.bestTargets[me.side] == me)) {
                    if (me.stateTimer != 0 && (League.lastPhase == 9 || League.phase == 9
                            || League.lastPhase == 10 || League.phase == 10)) {
                        me.stateTimer--;
                        break;
                    }
                    if ((me.flags & 1) != 0) {
                        me.setAction(32, true);
                        break;
                    }
                    if (League.messageTimer == me.side) {
                        me.setAction(16, true);
                        break;
                    }
                    me.setAction(17, true);
                }
                break;
            case 30: {
                boolean done;
                switch (League.phase) {
                    case 6:
                        done = Effects.focusX > -10624 && Effects.focusX < 10624 || League.bestTargets[me.side] == me;
                        break;
                    case 10:
                        done = League.currentPiece != null;
                        break;
                    default:
                        done = true;
                        break;
                }
                if (done) {
                    me.setAction(16, false);
                    break;
                }
                // On an even patrolIndex the next leg is set relative to the current position and
                // the index moves to odd. On an odd one the piece waits until within 256, pauses
                // up to 18 frames, then moves on to the next pair. The four pairs sum to zero, so
                // a full round ends where it began.
                if ((me.patrolIndex & 1) == 0) {
                    me.setGoal(me.posX + patrolOffsets[me.patrolIndex], me.posY + patrolOffsets[me.patrolIndex + 1],
                            true, true);
                    me.patrolIndex++;
                    break;
                }
                if (me.distance < 256) {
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
                if (League.phase2 >= 3) {
                    me.beginCharge(10);
                }
                break;
            case 32: {
                if (League.phase != 3 && League.phase != 4 && League.phase != 5) {
                    // Engagement checks wait (15 - stats[5]) / 2 ticks past lastTick; stats[5] 7
                    // gives 4.
                    if (GameCanvas.keyState3 >= lastTick + (2 * (15 - me.stats[5]) >> 2)) {
                        if (me.isInPosition()) {
                            me.setAction(33, true);
                            break;
                        }
                        if (me.tryEngage()) {
                            break;
                        }
                    }
                    int aimX;
                    int aimY;
                    // The piece aims at its own side's best target when that one leads on
                    // moveScores[3] (the lower value), or ties at 40 with a lower [4]. Otherwise
                    // it aims at the other side's best target, and failing that at the focus.
                    if (League.bestTargets[me.side] != null && (League.bestTargets[1 - me.side] == null
                            || League.moveScores[me.side][3] < League.moveScores[1 - me.side][3]
                            || League.moveScores[me.side][3] == 40
                                    && League.moveScores[me.side][4] < League.moveScores[1 - me.side][4])) {
                        aimX = League.bestTargets[me.side].posX;
                        aimY = League.bestTargets[me.side].posY;
                    } else if (League.bestTargets[1 - me.side] != null) {
                        aimX = League.bestTargets[1 - me.side].posX;
                        aimY = League.bestTargets[1 - me.side].posY;
                    } else {
                        aimX = Effects.focusX;
                        aimY = Effects.focusY;
                    }
                    // Past a goal line at ±13440 the aim point is mirrored, in x about that line
                    // (26880 is twice 13440) and in y about 0.
                    if (Effects.focusX > 13440) {
                        aimX = 26880 - aimX;
                        aimY = -aimY;
                    } else if (Effects.focusX < -13440) {
                        aimX -= 26880;
                        aimY = -aimY;
                    }
                    if (me.side == 0) {
                        // aimX becomes the offset from the piece's own goal line.
                        aimX += 13440;
                    } else {
                        aimX -= 13440;
                    }
                    me.setMoveTarget(me.posX + aimX, me.posY + aimY);
                    int goalLineX;
                    if (me.side == 0) {
                        goalLineX = -13440;
                    } else {
                        goalLineX = 13440;
                    }
                    // Moving toward the own goal line uses 83; other directions use the lane
                    // value.
                    if (me.velX * goalLineX > 0) {
                        me.aimRate = 83;
                    } else {
                        me.aimRate = League.laneRefs[me.side][13];
                    }
                    // This exit also guarantees that stepX or stepY is at least 16 in size, so the
                    // square root below is never zero.
                    if (Rng.abs(aimX) < 256 && Rng.abs(aimY) < 256) {
                        me.setGoal(me.deltaX, me.deltaY, false, false);
                        break;
                    }
                    int reach;
                    if (Effects.focusX < League.lineX[1 - me.side] + 256 && Effects.focusX > League.lineX[1 - me.side] - 256
                            && League.bestTargets[1 - me.side] != null
                            && (League.bestTargets[1 - me.side].stateFlags & 2) != 0) {
                        reach = League.laneRefs[me.side][15];
                    } else if ((me.side == 0 && League.lineX[1] > -2560 || me.side == 1 && League.lineX[0] < 2560)
                            && League.bestTargets[1 - me.side] != null
                            && (League.bestTargets[1 - me.side].stateFlags & 2) != 0) {
                        reach = 3072;
                    } else if (me.side == 0 && League.lineX[1] < -7680 || me.side == 1 && League.lineX[0] > 7680) {
                        reach = 768;
                    } else {
                        // Between the two limits, reach blends linearly from 3072 down to 768.
                        // Side 0 with lineX[1] at -5120 gives blend 128 and reach 1920.
                        int blend;
                        if (me.side == 0) {
                            blend = (-2560 - League.lineX[1] << 8) / 5120;
                        } else {
                            blend = (League.lineX[0] - 2560 << 8) / 5120;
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
                        goalX -= 13440;
                    } else {
                        goalX += 13440;
                    }
                    int goalY = scale * stepY >> 8;
                    // A goal x beyond ±13696 is pulled back onto ±13440.
                    if (goalX > 13696) {
                        goalX = 13440;
                    } else if (goalX < -13696) {
                        goalX = -13440;
                    }
                    me.setGoal(goalX, goalY, true, true);
                    break;
                }
                me.aimRate = 0;
                break;
            }
            case 33:
                if (League.phase != 3 && League.phase != 4 && League.phase != 5) {
                    if (!me.isInPosition()) {
                        me.setAction(32, true);
                        break;
                    }
                    if (!me.tryEngage()) {
                        if ((me.stateFlags & 4) != 0) {
                            if (me.stateTimer < 4) {
                                me.stateTimer++;
                                break;
                            }
                            me.stateTimer = 0;
                            me.setFollowTarget(me.findTarget(1100, 355, false, false));
                            break;
                        }
                        int goalX;
                        int goalY;
                        if (League.bestTargets[me.side] == me) {
                            goalX = League.moveScores[me.side][0];
                            goalY = League.moveScores[me.side][1];
                            // Facing within 36 steps of the goal, cosLimit, picks laneRefs[14];
                            // otherwise the piece uses laneRefs[13].
                            if ((goalX - me.posX) * Rng.cos(me.heading) + (goalY - me.posY) * Rng.sin(me.heading)
                                    > Rng.length(goalX - me.posX, goalY - me.posY) * cosLimit) {
                                me.aimRate = League.laneRefs[me.side][14];
                            } else {
                                me.aimRate = League.laneRefs[me.side][13];
                            }
                        } else {
                            goalX = League.moveScores[1 - me.side][0];
                            goalY = League.moveScores[1 - me.side][1];
                            me.aimRate = League.laneRefs[me.side][14];
                        }
                        me.setGoal(goalX, goalY, true, false);
                    }
                    break;
                }
                me.aimRate = 0;
                break;
            case 34:
                if (me.stateTimer != 0) {
                    me.stateTimer--;
                    break;
                }
                if (bitMaskA == 0) {
                    me.beginCharge(2);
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
                    me.lockTimer = -2;
                    break;
                }
                // After 54 frames in phase 8, three tries in four go to tryAttackTarget, and the
                // rest do so only if holdPosition fails.
                if (me.stateTimer > 54) {
                    if (League.phase == 8 && (Rng.random(4) != 0 || !me.holdPosition(Effects.focusState, 199, 2, 32))) {
                        me.tryAttackTarget(32);
                    }
                    break;
                }
                if (League.currentTarget == me) {
                    me.setAction(10, true);
                }
                break;
            }
            case 36:
                if (beginEnd) {
                    me.lockTimer = -2;
                    if (me.side == 0) {
                        me.setGoal(-13184, 0, true, true);
                    } else {
                        me.setGoal(13184, 0, true, true);
                    }
                }
                if (League.bossTarget != null) {
                    if (mode == 0) {
                        if (me.stateTimer != 0) {
                            me.stateTimer--;
                            me.tryEvade();
                            break;
                        }
                        me.setAction(32, true);
                        break;
                    }
                    if ((mode == 1 || mode == 2) ^ (me.side == 0)) {
                        me.aimAngle = me.heading - 64 & 0xff;
                    } else {
                        me.aimAngle = me.heading + 64 & 0xff;
                    }
                    me.aimSpeed = 256;
                    switch (mode) {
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
                if (me.lockTimer != -1) {
                    if (League.phase != 13 && firstChannel != null && firstChannel != me) {
                        if (me.distance > me.aimRate || firstChannel.lockTimer != -1) {
                            // Followers line up on firstChannel's y, spread by (id & 3) × 64 (id 6
                            // gives 128), with the sign flipped when gatherY is positive.
                            int spread = (me.id & 3) << 6;
                            if (gatherY > 0) {
                                spread = -spread;
                            }
                            me.setGoal(me.targetX, firstChannel.posY + spread, true, true);
                            break;
                        }
                    } else if (me.distance > me.aimRate) {
                        break;
                    }
                    // lockTimer -1 marks arrival, and both the checks above and the gather
                    // animation in the steering section read it.
                    me.lockTimer = -1;
                    me.velX = 0;
                    me.velY = 0;
                }
                break;
            case 38:
                me.steerToGoal();
                break;
            default:
                break;
        }
        // steering, speed limits and animation
        if (state != 38 && currentCommand != 38) {
            boolean resting = (stateFlags & 4) != 0;
            // The old velocity is kept in these two locals, and velX/velY are rebuilt from zero
            // out of the active forces. The limiter further down allows at most 14 units of change
            // from the kept values per frame. headSpeed holds the old x velocity and headAngle the
            // old y velocity.
            int headSpeed = me.velX;
            int headAngle = me.velY;
            me.velX = 0;
            me.velY = 0;
            // active forces: 1 goal, 2 impulse, 4 alignment, 8 external force, 0x10 line, 0x20 keep-out, 0x40 bounds
            int officer;
            // The active forces are the bits of attackPhase or the side's baseFlags, with the bits
            // of lockTimer removed. Bit 1 is the goal, 2 the impulse, 4 alignment, 8 external
            // force, 0x10 the line, 0x20 keep-out and 0x40 bounds. lockTimer -1 turns every force
            // off and -2 leaves only the goal. 0 leaves all of them on, 64 drops only bounds, and
            // 96 drops keep-out and bounds. State entries set lockTimer to choose which forces may
            // move the piece.
            if (((officer = (me.attackPhase | baseFlags[me.side]) & ~me.lockTimer) & 1) != 0) {
                if (me.aimRate != 0) {
                    int xf;
                    int yf;
                    if (me.goalIsPoint) {
                        xf = me.targetX - me.posX;
                        yf = me.targetY - me.posY;
                    } else {
                        xf = me.targetX;
                        yf = me.targetY;
                    }
                    me.distance = Rng.length(xf, yf);
                    int gain;
                    if (!me.goalIsPoint) {
                        if (me.distance != 0) {
                            // A direction goal gives speed aimRate whatever the vector's length; a
                            // zero vector adds nothing and avoids the division.
                            gain = (me.aimRate << 8) / me.distance;
                            me.velX += gain * xf >> 8;
                            me.velY += gain * yf >> 8;
                        }
                    } else if (!me.braking) {
                        // Without braking, a point goal pulls at the full aimRate until the piece
                        // is within aimRate of it. Then it stops pulling, and the last stretch is
                        // left to the other forces and the change limiter.
                        if (me.distance >= me.aimRate) {
                            gain = (me.aimRate << 8) / me.distance;
                            me.velX += gain * xf >> 8;
                            me.velY += gain * yf >> 8;
                        }
                    } else if (me.distance >= 33) {
                        // slow down on the approach
                        int h;
                        // The approach speed is the smaller of aimRate and sqrt(28 × distance), so
                        // the pull weakens as the point nears. At distance 100 the cap is
                        // sqrt(2800), about 52, which replaces an aimRate of 83. At distance 300
                        // it is about 91, so 83 is used unchanged. Below distance 33 no goal force
                        // is added at all.
                        if ((h = me.distance * 28) > me.aimRate * me.aimRate) {
                            gain = (me.aimRate << 8) / me.distance;
                        } else {
                            gain = (Rng.sqrt(h) << 8) / me.distance;
                        }
                        me.velX += gain * xf >> 8;
                        me.velY += gain * yf >> 8;
                    }
                }
            }
            if ((officer & 2) != 0) {
                me.velX += me.impulseX;
                me.velY += me.impulseY;
            }
            if ((officer & 4) != 0) {
                me.velX += me.alignX;
                me.velY += me.alignY;
            }
            if ((officer & 8) != 0) {
                int h;
                // 21248 is 83 × 256 and 5439488 is 21248 × 256. Below that length the force adds
                // forceX/256; above it the added vector is scaled to a length of about 83. For
                // example, a force of length 42496 gets gain 128 and adds forceX/512, which is
                // again about 83 long.
                if ((h = Rng.length(me.forceX, me.forceY)) > 21248) {
                    int gain = 5439488 / h;
                    me.velX += me.forceX * gain >> 16;
                    me.velY += me.forceY * gain >> 16;
                } else {
                    me.velX += me.forceX >> 8;
                    me.velY += me.forceY >> 8;
                }
            }
            boolean t;
            if ((officer & 0x10) != 0) {
                int nx = me.posX - directionTable[me.side][0];
                int ny = me.posY - directionTable[me.side][1];
                int buffer;
                // buffer is the cross product of the offset from the line point with the line
                // direction; a positive value means the piece is over the line. The push is along
                // the line normal in proportion to how far over it is. The piece's bit in bitMaskA
                // marks more than 128 over.
                if ((buffer = nx * directionTable[me.side][3] - ny * directionTable[me.side][2]) > 0) {
                    me.velX -= buffer * directionTable[me.side][3] >> 8;
                    me.velY += buffer * directionTable[me.side][2] >> 8;
                    t = buffer > 128;
                } else {
                    t = false;
                }
                if (t) {
                    bitMaskA |= 1 << me.cooldown2 + me.slot;
                } else {
                    bitMaskA &= ~(1 << me.cooldown2 + me.slot);
                }
            } else {
                bitMaskA &= ~(1 << me.cooldown2 + me.slot);
            }
            if ((officer & 0x20) != 0) {
                if (me.distance3 < fillTable[me.side] && me.distance3 != 0) {
                    // h/256 is (radius - distance3)/distance3, so subtracting delta × h moves the
                    // piece away by exactly the shortfall. For example, radius 1024 at distance3
                    // 512 gives h = 256, and the push equals the whole delta. distance3 0 is
                    // skipped to avoid dividing by zero.
                    int h = (fillTable[me.side] - me.distance3 << 8) / me.distance3;
                    me.velX -= h * me.deltaX >> 8;
                    me.velY -= h * me.deltaY >> 8;
                    t = me.distance3 < fillTable[me.side] - 128;
                } else {
                    t = false;
                }
                if (t) {
                    bitMaskB |= 1 << me.cooldown2 + me.slot;
                } else {
                    bitMaskB &= ~(1 << me.cooldown2 + me.slot);
                }
            } else {
                bitMaskB &= ~(1 << me.cooldown2 + me.slot);
            }
            if ((officer & 0x40) != 0) {
                t = false;
                // Outside ±13440 by ±8704 the velocity is clamped so it cannot carry the piece
                // further out, while inward velocity passes the min/max unchanged. blockedRoad
                // marks a piece more than 128 outside.
                if (me.posX < -13440) {
                    me.velX = Rng.max(-13440 - me.posX, me.velX);
                    t = me.posX < -13568;
                } else if (me.posX > 13440) {
                    me.velX = Rng.min(13440 - me.posX, me.velX);
                    t = me.posX > 13568;
                }
                if (me.posY < -8704) {
                    me.velY = Rng.max(-8704 - me.posY, me.velY);
                    t |= me.posY < -8832;
                } else if (me.posY > 8704) {
                    me.velY = Rng.min(8704 - me.posY, me.velY);
                    t |= me.posY > 8832;
                }
                if (t) {
                    blockedRoad |= 1 << me.cooldown2 + me.slot;
                } else {
                    blockedRoad &= ~(1 << me.cooldown2 + me.slot);
                }
            } else {
                blockedRoad &= ~(1 << me.cooldown2 + me.slot);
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
                // The capped value is scaled by (768 + gainG/256)/1024 and the velocity rescaled
                // to it. With gainG 0, a speed of 100 under the cap gives scaled 75 and alpha 192,
                // so three quarters of the speed survive each pass. speed is set to that figure
                // rather than to the rounded velocity length. The speed != 0 test above guards the
                // division.
                int alpha = ((scaled = max * (768 + (me.gainG >> 8)) >> 10) << 8) / me.speed;
                me.velX = me.velX * alpha >> 8;
                me.velY = me.velY * alpha >> 8;
                me.speed = scaled;
            }
            if (me.speed > 83) {
                me.accelerate(-20);
            } else if (me.speed < 33) {
                me.accelerate(5);
            }
            // A stopped piece only picks an idle animation by state and returns; with zero
            // velocity there is nothing to add to the position.
            if (me.speed == 0) {
                if (me.state != 5 && me.state != 25) {
                    if (me.state != 35 && me.state != 10) {
                        if (me.state == 37) {
                            boolean lightning;
                            if (League.phase == 13) {
                                lightning = me.side == (League.flags & 3);
                            } else {
                                lightning = League.bonusTotal != 4 && League.bonusTotal != 5
                                        ? (me.side == 0) ^ ((League.animFlags & 4) != 0)
                                        : me.side == League.messageTimer && (League.animFlags & 0xc) != 0;
                            }
                            boolean ready;
                            if (lightning) {
                                // While animation 39 runs, a stopped gathering piece returns at
                                // once. Otherwise 38, or 44/45, is started once and kept. A
                                // refused start drops to animation 0.
                                if (me.abilities.animIndex >> 1 == 39) {
                                    return;
                                }
                                if (me.abilities.animIndex >> 1 != 38) {
                                    ready = me.abilities.startAnimation(38, 0);
                                    me.abilities.setFrameDuration(1, true);
                                } else {
                                    ready = true;
                                }
                            } else {
                                if (me.abilities.animIndex >> 1 != 44 && me.abilities.animIndex >> 1 != 45) {
                                    if (League.phase == 13 && Rng.random(2) == 0) {
                                        ready = me.abilities.startAnimation(45, 0);
                                    } else {
                                        ready = me.abilities.startAnimation(44, 0);
                                    }
                                    me.abilities.setFrameDuration(1, true);
                                } else {
                                    ready = true;
                                }
                            }
                            if (!ready) {
                                me.abilities.startAnimation(0, 0);
                            }
                        } else if (resting && Rng.length(Effects.focusX2, Effects.focusY2) < 28
                                && me.abilities.startAnimation(30, 1)) {
                            me.abilities.setFrameDuration(0, false);
                            Effects.carrier = me;
                            Effects.focusX2 = 0;
                            Effects.focusY2 = 0;
                            Effects.focusCount = 0;
                            Effects.focusState = 36;
                        } else if (me.distance3 < 2560) {
                            me.abilities.startAnimation(1, 1);
                            me.abilities.setFrameDuration(0, false);
                        } else {
                            me.abilities.startAnimation(0, 1);
                            me.abilities.setFrameDuration(0, false);
                        }
                    } else {
                        me.abilities.startAnimation(46, 0);
                        me.abilities.setFrameDuration(0, true);
                    }
                } else {
                    me.abilities.startAnimation(22, 0);
                    me.abilities.setFrameDuration(0, true);
                }
                me.holdFacing();
                return;
            }
            // dir is the velocity's component along the heading, carrying the same scale as
            // cosLimit × speed. This splits motion into forward (within 36 steps of the heading),
            // backward (within 36 of its reverse) and sideways.
            int dir = Rng.cos(me.heading) * me.velX + Rng.sin(me.heading) * me.velY;
            int limit = cosLimit * me.speed;
            int duration;
            int animId;
            int retVal;
            if (dir >= limit) {
                // moving forwards
                if ((me.flags & 1) != 0) {
                    if (League.phase != 12 && League.phase != 11) {
                        if (me.state != 10 && me.state != 35) {
                            // Entering and keeping an animation use different speeds so it does
                            // not flicker at a boundary. Animation 3 starts at 37 and is kept down
                            // to 28, and animation 4 starts at 93 and is kept down to 77.
                            // Animation 2, once running, is kept at any speed.
                            if (me.abilities.animIndex >> 1 != 3 && me.speed >= 37
                                    || me.abilities.animIndex >> 1 == 3 && me.speed >= 28) {
                                duration = 1;
                                animId = 3;
                                retVal = 1;
                            } else if (me.abilities.animIndex >> 1 != 2 && me.speed >= 15
                                    || me.abilities.animIndex >> 1 == 2) {
                                duration = 1;
                                animId = 2;
                                retVal = 1;
                            } else {
                                duration = 0;
                                animId = 1;
                                retVal = 1;
                            }
                        } else {
                            duration = 1;
                            animId = 52;
                            retVal = 1;
                        }
                    } else {
                        duration = 1;
                        animId = 5;
                        retVal = 1;
                    }
                    if (me.state == 12) {
                        me.turnToward(me.velX, me.velY);
                    } else {
                        me.holdFacing();
                    }
                } else if (me.state == 37 && (me.side == (League.flags & 3)
                        || (me.side == 0) ^ ((League.animFlags & 4) != 0))) {
                    // Variant 1 ends its approach with 39 once it is within 1280 and the first
                    // channel has settled (lockTimer -1). Other pieces walk through 40 to 43, each
                    // advancing to the next id when the previous one finishes; variant 5 starts at
                    // 42 and the rest at 40.
                    if (me.variant == 1 && me.distance < 1280
                            && (firstChannel == null || firstChannel == me || firstChannel.lockTimer == -1)) {
                        duration = 1;
                        animId = 39;
                        retVal = 0;
                    } else {
                        if (me.abilities.animIndex >> 1 >= 40 && me.abilities.animIndex >> 1 <= 43) {
                            if (me.abilities.isFinished()) {
                                duration = 1;
                                animId = (me.abilities.animIndex >> 1) + 1;
                                retVal = 1;
                            } else {
                                duration = 1;
                                animId = me.abilities.animIndex >> 1;
                                retVal = 1;
                            }
                        } else {
                            if (me.variant != 5) {
                                animId = 40;
                            } else {
                                animId = 42;
                            }
                            duration = 1;
                            retVal = 0;
                        }
                        me.turnToward(me.velX, me.velY);
                    }
                } else if (me.abilities.animIndex >> 1 != 4 && me.speed >= 93
                        || me.abilities.animIndex >> 1 == 4 && me.speed >= 77) {
                    duration = 1;
                    animId = 4;
                    retVal = 1;
                    me.turnToward(me.velX, me.velY);
                } else if (me.abilities.animIndex >> 1 != 3 && me.speed >= 37
                        || me.abilities.animIndex >> 1 == 3 && me.speed >= 28) {
                    duration = 1;
                    animId = 3;
                    retVal = 1;
                    me.turnToward(me.velX, me.velY);
                } else if (me.abilities.animIndex >> 1 != 2 && me.speed >= 15 || me.abilities.animIndex >> 1 == 2) {
                    duration = 1;
                    animId = 2;
                    retVal = 1;
                    me.holdFacing();
                } else {
                    duration = 0;
                    animId = 1;
                    retVal = 1;
                    me.holdFacing();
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
                        retVal = 1;
                        me.holdFacing();
                    } else {
                        duration = 1;
                        animId = 3;
                        retVal = 1;
                        me.turnToward(me.velX, me.velY);
                    }
                } else if (me.state == 12) {
                    duration = 1;
                    animId = 3;
                    retVal = 1;
                    me.turnToward(me.velX, me.velY);
                } else {
                    duration = 1;
                    animId = 5;
                    retVal = 1;
                    me.holdFacing();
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
                    retVal = 1;
                    me.turnToward(me.velX, me.velY);
                } else {
                    duration = 1;
                    animId = 7;
                    retVal = 1;
                    me.holdFacing();
                }
            } else if (me.state != 35 && me.state != 10) {
                duration = 1;
                animId = 7;
                retVal = 1;
                me.holdFacing();
            } else {
                duration = 1;
                animId = 51;
                retVal = 1;
                me.holdFacing();
            }
            // The position changes only here, after the animation choice. Paths that return
            // earlier, such as handovers and a stopped piece, leave it unchanged this frame.
            me.posX += me.velX;
            me.posY += me.velY;
            // animIndex >> 1 is the animation id compared throughout. If startAnimation refuses a
            // new id, a wanted 2 falls back to 3, and any other refused id leaves the running
            // animation in place.
            if (animId != me.abilities.animIndex >> 1) {
                if (me.abilities.startAnimation(animId, retVal)) {
                    me.abilities.setFrameDuration(duration, false);
                    return;
                }
                if (animId == 2) {
                    me.abilities.startAnimation(3, 1);
                    me.abilities.setFrameDuration(1, false);
                }
            } else if (duration != me.abilities.frameDuration) {
                me.abilities.setFrameDuration(duration, false);
            }
        }
    }
}
