/**
 * One unit of the two sides in League.sprites. Slots 0..10 belong to team 0 and slots 11..21 to
 * team 1. Slot 0 or 11 is the team's base piece, and the next ten slots hold the members.
 */
public final class Piece {
    public int side;
    public int slot;
    public int cooldown2;
    public int health;
    public byte armorFlags;
    public int flags;
    public int posX;
    public int posY;
    public int aimX3;
    public int aimY3;
    public int velX;
    public int velY;
    public int speed;
    public int heading;
    private int deltaX;
    private int deltaY;
    public int distance3;
    private static int lastTick;
    public boolean destroyed;
    public static final int[] animIds = new int[2];
    /**
     * Holds two signed bytes per sprite index, x then y, in layout units. Entry i sits at offsets
     * 2i and 2i+1, so team 1 starts at offset 22.
     */
    public static byte[] angleTable;
    /**
     * Per team, the link bytes built by initTeamLayout. The low nibble and the high nibble are
     * member offsets from the team base.
     */
    private static final byte[][] animFrames = new byte[2][];
    /**
     * Per team, the rest length of each link in the same order, in layout units shifted left by 8.
     */
    private static final int[][] animDistances = new int[2][];
    /**
     * Per team: x range, min x, y range, min y of the member layout.
     */
    public static final int[][] bounds = new int[2][4];
    public int envelopeV;
    public int cooldown3;
    public static int cachedZ;
    public static int rangeBias;
    public int stateFlags;
    private static int aimDx;
    private static int aimDy;
    public int aimX;
    public int aimY;
    private static int[] aimPoint = new int[2];
    public byte gear;
    public AnimatedSprite abilities;
    private static short[] heightMap;
    public int state = -1;
    public int currentCommand = -1;
    private int returnState = -1;
    public int action;
    private int boostSpeed;
    private int attackPhase;
    private int lockTimer;
    private static int[] baseFlags = new int[2];
    private Piece followTarget;
    private int moveTargetX;
    private int moveTargetY;
    private int moveDelay;
    private static int maxSpeed;
    private int targetX;
    private int targetY;
    private boolean approachGoal;
    private boolean braking;
    private int distance;
    private int cooldown;
    private int impulseX;
    private int impulseY;
    private int alignX;
    private int alignY;
    private int forceX;
    private int forceY;
    /**
     * Per team: startX, startY, then the unit direction scaled by 256.
     */
    private static final int[][] directionTable = new int[2][4];
    private static int bitMaskA;
    private static final int[] fillTable = new int[2];
    private static int bitMaskB;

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
                this.heading = Rng.angle(this.aimX, this.aimY);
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
                if (League.bossTarget == this) {
                    if (League.currentTarget == this) {
                        setAction(2, true);
                        break;
                    }
                    setAction(15, true);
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
                if (!this.abilities.startAnimation(6, 0)) {
                    this.heading = Rng.angle(this.velX, this.velY);
                    return;
                }
                this.abilities.setFrameDuration(1, true);
                if ((this.stateFlags & 4) != 0) {
                    tryAssistAllies(17);
                    Effects.trackedPiece = this;
                    Effects.trackTimer = 36;
                    lastTick = GameCanvas.animFlags;
                    break;
                }
                break;
            case 1:
                if (!this.abilities.startAnimation(8, 0)) {
                    this.heading = Rng.angle(this.velX, this.velY);
                    return;
                }
                this.abilities.setFrameDuration(1, true);
                if ((this.stateFlags & 4) != 0) {
                    Effects.trackedPiece = this;
                    Effects.trackTimer = 36;
                    lastTick = GameCanvas.animFlags;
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
                if (!this.abilities.startAnimation(animation, 0)) {
                    this.heading = Rng.angle(this.velX, this.velY);
                    return;
                }
                this.abilities.setFrameDuration(1, true);
                if ((this.stateFlags & 4) != 0) {
                    tryAssistAllies(17);
                    Effects.trackedPiece = this;
                    Effects.trackTimer = 36;
                    lastTick = GameCanvas.animFlags;
                    break;
                }
                break;
            }
            case 4:
            case 5:
                this.abilities.startAnimation(11, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 6:
                // The sign of the cross product of heading and (aimDx, aimDy) picks the side,
                // flipped when facing negative x.
                if (((Rng.cos(this.heading) * aimDy > Rng.sin(this.heading) * aimDx ? 1 : 0) ^ (Rng.cos(this.heading) < 0 ? 1 : 0)) != 0) {
                    this.abilities.startAnimation(17, 0);
                } else {
                    this.abilities.startAnimation(18, 0);
                }
                this.abilities.setFrameDuration(1, true);
                break;
            case 7:
                this.abilities.startAnimation(19, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 8:
                if (((Rng.cos(this.heading) * aimDy > Rng.sin(this.heading) * aimDx ? 1 : 0) ^ (Rng.cos(this.heading) < 0 ? 1 : 0)) != 0) {
                    this.abilities.startAnimation(20, 0);
                } else {
                    this.abilities.startAnimation(21, 0);
                }
                this.abilities.setFrameDuration(1, true);
                break;
            case 9:
                this.abilities.startAnimation(10, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 10:
                if (!this.abilities.startAnimation(13, 0)) {
                    return;
                }
                this.abilities.setFrameDuration(2, true);
                break;
            case 11:
                this.abilities.startAnimation(49, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 12:
                this.abilities.startAnimation(50, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 13:
                this.abilities.startAnimation(60, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 14:
                if (!this.abilities.startAnimation(14, 0)) {
                    return;
                }
                this.abilities.setFrameDuration(2, true);
                if (this.speed < 33) {
                    this.speed = 33;
                }
                this.speed = (this.speed * 18) / 18;
                this.velX = (Rng.cos(this.heading) * this.speed) >> 8;
                this.velY = (Rng.sin(this.heading) * this.speed) >> 8;
                break;
            case 15:
                this.abilities.startAnimation(9, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 16:
                if (((Rng.cos(this.heading) >= 0 ? 1 : 0) ^ (this.aimX < 0 ? 1 : 0)) != 0) {
                    this.abilities.startAnimation(25, 0);
                } else {
                    this.abilities.startAnimation(26, 0);
                }
                this.abilities.setFrameDuration(1, true);
                break;
            case 17:
                if (((Rng.cos(this.heading) >= 0 ? 1 : 0) ^ (this.aimX < 0 ? 1 : 0)) != 0) {
                    this.abilities.startAnimation(24, 0);
                } else {
                    this.abilities.startAnimation(27, 0);
                }
                this.abilities.setFrameDuration(1, true);
                break;
            case 18:
                this.abilities.startAnimation(34, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 19:
                this.abilities.startAnimation(35, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 20: {
                this.abilities.startAnimation(36, 0);
                int dirX = Rng.cos(this.heading);
                int dirY = Rng.sin(this.heading);
                // nearest opponent in front of this piece
                Piece nearest = null;
                int nearestDistance = 8388607;
                // With slot 0 this scans sprites 11..21, and with slot 11 it scans 0..10, i.e. the
                // other team.
                int index = 11 - this.slot;
                int end = index + 11;
                while (index != end) {
                    Piece other = League.sprites[index];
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
                    this.abilities.startAnimation(36, 0);
                } else {
                    this.abilities.startAnimation(37, 0);
                }
                this.abilities.setFrameDuration(1, true);
                break;
            }
            case 21:
                if (!this.abilities.startAnimation(33, 0)) {
                    return;
                }
                this.abilities.setFrameDuration(0, true);
                break;
            case 22:
                this.abilities.startAnimation(32, 0);
                this.abilities.setFrameDuration(1, true);
                // Jumps ahead by about 46080/256 = 180 units whatever the speed. Speed 180 gives
                // steps 256, moving exactly velX, velY. Zero speed is excluded because it is the
                // divisor.
                if (this.speed != 0 && this.distance3 >= 240) {
                    int steps = 46080 / this.speed;
                    this.posX += (this.velX * steps) >> 8;
                    this.posY += (this.velY * steps) >> 8;
                    updateTargeting();
                }
                break;
            case 23:
                this.abilities.startAnimation(12, 0);
                this.abilities.setFrameDuration(1, true);
                // With speed capped at 83, boostSpeed ranges from 111 (speed 0) to 111 + (83*385
                // >> 8) = 235.
                if (this.speed > 83) {
                    this.speed = 83;
                }
                this.boostSpeed = 111 + ((this.speed * 385) >> 8);
                this.speed = this.boostSpeed;
                this.velX = (Rng.cos(this.heading) * this.speed) >> 8;
                this.velY = (Rng.sin(this.heading) * this.speed) >> 8;
                lastTick = GameCanvas.animFlags;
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
                    this.abilities.startAnimation(15, 0);
                } else {
                    this.abilities.startAnimation(16, 0);
                }
                this.abilities.setFrameDuration(1, true);
                lastTick = GameCanvas.animFlags;
                break;
            case 26:
                this.abilities.startAnimation(23, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 27:
                this.abilities.startAnimation(47, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 28:
                this.abilities.startAnimation(48, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 29:
                if ((this.flags & 1) == 0) {
                    this.abilities.startAnimation(31, 0);
                    this.abilities.setFrameDuration(2, true);
                    break;
                }
                this.abilities.startAnimation(55, 0);
                this.abilities.setFrameDuration(1, true);
                if (Effects.trackedPiece == this) {
                    Effects.trackTimer = 416;
                }
                break;
            case 30:
                this.abilities.startAnimation(53, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 31:
                this.abilities.startAnimation(54, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 32:
                this.abilities.startAnimation(57, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 33:
                this.abilities.startAnimation(58, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 34:
                this.abilities.startAnimation(59, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            case 35:
                this.abilities.startAnimation(56, 0);
                this.abilities.setFrameDuration(1, true);
                break;
            default:
                return;
        }
        // A previous command's exit adjustments in finishCommand must run before action is
        // overwritten below.
        if (this.state == 38) {
            finishCommand();
        }
        this.currentCommand = 38;
        this.action = command;
        // Passing 38 keeps the earlier return state. A state of 38 is never stored as the state to
        // return to.
        if (returnState != 38) {
            this.returnState = returnState;
        } else if (this.state != 38) {
            this.returnState = this.state;
        }
        updateState();
    }

    public final void clearLock() {
        this.lockTimer = -1;
    }

    public static final void setTeamFlag(int value, int team) {
        baseFlags[team] = value;
    }

    public final void setFollowMode() {
        this.moveDelay = 2;
    }

    /**
     * Null and self are ignored, so moveDelay 1 always has another piece to follow.
     */
    private final void setFollowTarget(Piece piece) {
        if (piece != null && piece != this) {
            this.followTarget = piece;
            this.moveDelay = 1;
        }
    }

    private final void setMoveTarget(int x, int y) {
        this.moveTargetX = x;
        this.moveTargetY = y;
        this.moveDelay = 4;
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
     * moveDelay 1 steers at followTarget and 4 at the move target. Any other value, including 2
     * from setFollowMode, steers along deltaX, deltaY.
     */
    private final void steerToGoal() {
        if (this.moveDelay == 1) {
            turnToward(this.followTarget.posX - this.posX, this.followTarget.posY - this.posY);
        } else if (this.moveDelay == 4) {
            turnToward(this.moveTargetX - this.posX, this.moveTargetY - this.posY);
        } else {
            turnToward(this.deltaX, this.deltaY);
        }
    }

    public static final void setPhase(int value) {
        maxSpeed = value;
    }

    private final void setGoal(int targetX, int targetY, boolean approachGoal, boolean braking) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.approachGoal = approachGoal;
        this.braking = braking;
        // Starts distance at the same 8388607 ceiling used for nearest searches here.
        this.distance = 8388607;
    }

    /**
     * The goal y is either the cursor y or this piece's home y (cooldown3).
     */
    private final void setGoalFromPath(int pathIndex, boolean useCursorY) {
        League.setTileOrigin(pathIndex);
        this.targetX = League.cursorX;
        if (useCursorY) {
            this.targetY = League.cursorY;
        } else {
            this.targetY = this.cooldown3;
        }
        this.approachGoal = true;
        this.braking = true;
        this.distance = 8388607;
    }

    /**
     * Pairwise push between all 22 sprites. impulse collects spacing pushes and align collects
     * pushes between opposing sides. Pairs that interacted stay active every tick, and quiet pairs
     * are only rechecked every third tick.
     */
    public static final void applyFlocking() {
        int index = 22;
        while (true) {
            int previous = index;
            index--;
            if (previous <= 0) {
                break;
            }
            Piece piece = League.sprites[index];
            piece.impulseX = 0;
            piece.impulseY = 0;
            piece.alignX = 0;
            piece.alignY = 0;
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
        boolean attacking = ((baseFlags[0] | baseFlags[1]) & 4) != 0;
        int outer = 22;
        while (true) {
            int previous = outer;
            outer--;
            if (previous <= 1) {
                break;
            }
            Piece piece = League.sprites[outer];
            if (!piece.destroyed) {
                boolean idle = piece.state == 0 || piece.state == 13;
                // inner < outer visits each unordered pair once, so every push is applied equal
                // and opposite.
                for (int inner = 0; inner < outer; inner++) {
                    Piece other = League.sprites[inner];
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
                                // Opposing pieces repel while either team's baseFlags or either
                                // piece's attackPhase has bit 4 set.
                                if (attacking || ((piece.attackPhase | other.attackPhase) & 4) != 0) {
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
                                        piece.alignX -= pushX;
                                        piece.alignY -= pushY;
                                        other.alignX += pushX;
                                        other.alignY += pushY;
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
     * piece is fixed at envelopeV ±12032, cooldown3 0, flags 1 and layout point (-47, 0).
     */
    public static final void initTeamLayout(int team) {
        int base;
        if (team == 0) {
            base = 0;
            League.sprites[0].envelopeV = -12032;
        } else {
            base = 11;
            League.sprites[11].envelopeV = 12032;
        }
        League.sprites[base].cooldown3 = 0;
        League.sprites[base].flags = 1;
        int offset = base << 1;
        angleTable[offset++] = -47;
        angleTable[offset++] = 0;
        int layoutId = GameCanvas.bonusTables[team][2];
        int layoutIndex = GameCanvas.decodeIndex(layoutId);
        int pos = layoutIndex << 5;
        // Byte 27 is the x of the tenth member. x is scaled so that this span maps to 40 units,
        // and y from 254 to 68 units.
        int span = GameCanvas.imageData[pos + 27] - GameCanvas.imageData[pos];
        int minX = 8388607;
        int maxX = -8388607;
        int minY = 8388607;
        int maxY = -8388607;
        for (int member = 1; member < 11; member++) {
            int x = (GameCanvas.imageData[pos++] * 40) / span;
            int y = (GameCanvas.imageData[pos++] * 68) / 254;
            League.sprites[member + base].flags = 1 << GameCanvas.imageData[pos++];
            // This parses as (team == 1) ^ mirrored, so team 1 is flipped in y unless the field is
            // mirrored.
            if (team == 1 ^ League.mirrored) {
                y = -y;
            }
            if (maxX < x) {
                maxX = x;
            } else if (minX > x) {
                minX = x;
            }
            if (maxY < y) {
                maxY = y;
            } else if (minY > y) {
                minY = y;
            }
            angleTable[offset++] = (byte) x;
            angleTable[offset++] = (byte) y;
        }
        bounds[team][0] = maxX - minX;
        bounds[team][1] = minX;
        bounds[team][2] = maxY - minY;
        bounds[team][3] = minY;
        // At this offset, the first byte is the link count and that many link bytes follow.
        int linkPos = (GameCanvas.imageData[pos] & 0xff) << 8 | GameCanvas.imageData[pos + 1] & 0xff;
        byte linkCount = GameCanvas.dataBuffer[linkPos];
        byte[] links = new byte[linkCount];
        int[] restLengths = new int[linkCount];
        // each link byte holds two member indices, one per nibble
        for (int link = 0; link < linkCount; link++) {
            byte pair = GameCanvas.dataBuffer[++linkPos];
            int from = base + (pair & 0xf);
            int to = base + ((pair & 0xf0) >> 4);
            // Rest lengths are taken from the layout points shifted left by 8.
            int dx = (angleTable[to << 1] - angleTable[from << 1]) << 8;
            int dy = (angleTable[(to << 1) + 1] - angleTable[(from << 1) + 1]) << 8;
            links[link] = pair;
            restLengths[link] = Rng.length(dx, dy);
        }
        animFrames[team] = links;
        animDistances[team] = restLengths;
        animIds[team] = layoutId;
    }

    /**
     * Negates every layout y and the home y of flag-1 pieces. New min y = -(range + min): for min
     * -10 and range 30 (max 20), the new min is -20.
     */
    public static final void mirrorLayout() {
        int offset = 1;
        int length = League.sprites.length;
        while (true) {
            int previous = length;
            length--;
            if (previous <= 0) {
                break;
            }
            angleTable[offset] = (byte) (-angleTable[offset]);
            Piece piece = League.sprites[length];
            if ((piece.flags & 1) != 0) {
                piece.cooldown3 = -piece.cooldown3;
            }
            offset += 2;
        }
        bounds[0][3] = -(bounds[0][2] + bounds[0][3]);
        bounds[1][3] = -(bounds[1][2] + bounds[1][3]);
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
        int[] teamBounds = bounds[team];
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
        while (true) {
            int previous = index;
            index--;
            if (previous <= base) {
                return;
            }
            Piece piece = League.sprites[index];
            if ((piece.flags & 1) == 0) {
                // cooldown2 selects the member's layout point relative to the team base.
                int offset = (base + piece.cooldown2) << 1;
                piece.envelopeV = originX + (angleTable[offset] * scaleX);
                piece.cooldown3 = originY + (angleTable[offset + 1] * scaleY);
            }
        }
    }

    /**
     * Puts each live piece at its home (envelopeV, cooldown3) plus a random offset from
     * Rng.random(128) - 64, stops it, and faces it toward Effects.focus.
     */
    public static final void scatterUnits() {
        int length = League.sprites.length;
        while (true) {
            int previous = length;
            length--;
            if (previous <= 0) {
                return;
            }
            Piece piece = League.sprites[length];
            if (!piece.destroyed) {
                piece.posX = piece.envelopeV;
                piece.posY = piece.cooldown3;
                piece.posX += Rng.random(128) - 64;
                piece.posY += Rng.random(128) - 64;
                piece.velX = 0;
                piece.velY = 0;
                piece.heading = Rng.angle(Effects.focusX - piece.posX, Effects.focusY - piece.posY);
            }
        }
    }

    /**
     * Damped spring along each formation link. Force magnitude ≈ 192*(length - rest) +
     * 32*(relative speed along the link). A stretched link pulls first toward second. Example:
     * rest 1000, length 1100, no relative motion gives strength 192*100/1100 = 17 and a force of
     * about 17*1100 = 18700.
     */
    public static final void applySeparation(int team) {
        int base;
        if (team == 0) {
            base = 0;
        } else {
            base = 11;
        }
        int index = base + 11;
        while (true) {
            int previous = index;
            index--;
            if (previous <= base) {
                break;
            }
            Piece piece = League.sprites[index];
            piece.forceX = 0;
            piece.forceY = 0;
        }
        byte[] links = animFrames[team];
        int[] restLengths = animDistances[team];
        int link = links.length;
        while (true) {
            int previous = link;
            link--;
            if (previous > 0) {
                Piece first = League.sprites[base + (links[link] & 15)];
                Piece second = League.sprites[base + ((links[link] & 240) >> 4)];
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
                        first.forceX += pullX;
                        first.forceY += pullY;
                        second.forceX -= pullX;
                        second.forceY -= pullY;
                    }
                }
            } else {
                return;
            }
        }
    }

    public static final void setDirectionTable(int startX, int startY, int endX, int endY, int team) {
        if (team == 0) {
            // 2047 covers bits 0..10 (team 0 slots) and 4192256 = 2047 << 11 covers bits 11..21
            // (team 1 slots).
            bitMaskA |= 2047;
        } else {
            bitMaskA |= 4192256;
        }
        directionTable[team][0] = startX;
        directionTable[team][1] = startY;
        int dx = endX - startX;
        int dy = endY - startY;
        int length = Rng.length(dx, dy);
        // Example: dx 300, dy 400 gives length 500 and a stored direction of (153, 204).
        directionTable[team][2] = (dx << 8) / length;
        directionTable[team][3] = (dy << 8) / length;
    }

    public static final void setOffsetTable(int value, int team) {
        if (team == 0) {
            bitMaskB |= 2047;
        } else {
            bitMaskB |= 4192256;
        }
        fillTable[team] = value;
    }
}
