public final class Piece {
    public int side;
    public int slot;
    public int cooldown2;
    public int health;
    public byte[] stats = new byte[6];
    public int frame;
    public int depth;
    public byte armorFlags;
    public static int impulseX2;
    public static int impulseY2;
    public int flags;
    public int posX;
    public int posY;
    public int aimX3;
    public int velX;
    public int velY;
    public int speed;
    public int heading;
    public int lastSpeed;
    public int distance3;
    private static int lastTick;
    public boolean destroyed;
    public int animFlags;
    private static final byte[][] animFrames = new byte[2][];
    public int envelopeV;
    public int cooldown3;
    private int aimAngle;
    private int aimSpeed;
    public static int cachedX;
    public static int cachedY;
    public static int cachedZ;
    public int stateFlags;
    public int aimX;
    public int aimY;
    public int delay;
    private static int[] aimPoint = new int[2];
    public AnimatedSprite abilities;
    private int channelCount = 2;
    private static byte[] coefBuffer;
    private static short[] heightMap;
    public int lastAction = -1;
    public int state = -1;
    public int currentCommand = -1;
    private int offsetAr = -1;
    private int stateAs;
    public int lengthK;
    public static final int[] frameOrder = new int[]{9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10};
    private static int attackMode;
    private static int cameraAngle;
    public int action;
    private static short[][][] animTable;
    private int boostSpeed;
    private int attackPhase;
    private int lockTimer;
    private int moveDelay;
    private int aimRate;

    private final void resetFacingRight() {
        // Unlike the other resets, this one leaves lockTimer alone. Bit 16 of bonusTotal places
        // the piece at cameraX minus 960 with cameraAngle 0; otherwise it goes to cameraX plus 960
        // with cameraAngle 128.
        this.velX = this.velY = 0;
        if ((League.bonusTotal & 16) != 0) {
            this.posX = Effects.cameraX - 960;
            cameraAngle = 0;
        } else {
            this.posX = Effects.cameraX + 960;
            cameraAngle = 128;
        }

        this.posY = Effects.cameraY;
        this.updateTargeting();
    }

    private final void resetFacingLeft() {
        this.lockTimer = -1;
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

    private final void startAtCamera() {
        this.lockTimer = -1;
        this.velX = this.velY = 0;
        this.posX = Effects.cameraX;
        this.posY = Effects.cameraY;
        this.updateTargeting();
        Effects.focusPiece = this;
        Effects.focusDistance = 512;
        // The heading and the move target 256 away on Y both follow bit 0 of bonusTotal.
        if ((League.bonusTotal & 1) != 0) {
            this.heading = 64;
        } else {
            this.heading = -64;
        }

        if ((League.bonusTotal & 1) != 0) {
            this.setMoveTarget(this.posX, this.posY + 256);
        } else {
            this.setMoveTarget(this.posX, this.posY - 256);
        }

    }

    public final void offsetFromCamera(int offsetX, int limit) {
        this.posX = Effects.cameraX + offsetX;
        this.posY = Effects.cameraY;
        // Moves posY toward 0 by limit, so a posY closer to 0 than limit ends up on the other
        // side. Example: cameraY -100 with limit 300 gives 200.
        if (this.posY < 0) {
            this.posY += limit;
        } else {
            this.posY -= limit;
        }

        this.updateTargeting();
    }

    private final void resetAtBase() {
        this.lockTimer = -1;
        this.velX = this.velY = 0;
        // The goal X is -12288 for side 0 and 12288 for side 1.
        this.setMoveTarget(0, this.posY);
        this.attackPhase = 1;
        this.aimRate = 55;
        if (this.side == 0) {
            this.setGoal(-12288, this.posY, true, true);
        } else {
            this.setGoal(12288, this.posY, true, true);
        }

        Effects.focusPiece = this;
        Effects.focusDistance = 59;
        // stateAs is kept only when the last action was 10.
        if (this.lastAction != 10) {
            this.stateAs = 0;
        }

        // League states 2 and 6 both move to 8. beginRetreat moves 8 back to 2.
        if (League.state == 2 || League.state == 6) {
            League.setSide(this.side, false);
            League.setState(8);
        }

    }

    private final void beginRetreat() {
        // Commands 10 and 35 leave this piece and the League state untouched.
        if (this.currentCommand != 10 && this.currentCommand != 35) {
            this.moveDelay = 2;
            this.lockTimer = 0;
            if (League.state == 8) {
                League.setState(2);
            }
        }

    }

    /**
     * Commands 38 and 19 are always dropped here, so neither can be started through setAction.
     */
    public final void setAction(int newAction, boolean force) {
        if (newAction != 38 && newAction != 19) {
            // while command 38 runs, a new command is queued unless forced
            if (this.currentCommand == 38 && !force) {
                this.offsetAr = newAction;
            } else {
                this.currentCommand = newAction;
            }
        }

    }

    public final void rollStartFrame() {
        int startOffset;
        if (League.state == 13) {
            startOffset = 1;
        } else {
            startOffset = 0;
        }

        // Picks a start value from startOffset up to 5, then bumps 2 to 3 and 4 to 5, so 2 and 4
        // never remain. With state 13, 0 cannot occur.
        this.lengthK = startOffset + Rng.randomBelow(6 - startOffset);
        if (this.lengthK == 2 || this.lengthK == 4) {
            ++this.lengthK;
        }

    }

    /**
     * Writes currentCommand directly because setAction would drop 19.
     */
    private final void beginCharge(int mode) {
        this.currentCommand = 19;
        attackMode = mode;
    }

    /**
     * Reads the packed table from the start of dataBuffer with no length check, so a short buffer
     * throws ArrayIndexOutOfBoundsException. Counts go into signed shorts, so a value above 32767
     * turns negative and array creation fails. This must run before updateState handles actions 0
     * to 13.
     */
    public static final void loadAnimTable() {
        GameCanvas.loadPackedA(0, 866);
        int index = 0;
        // big-endian 16-bit counts: animations, then per animation its frames and points per frame
        short animCount = (short) ((GameCanvas.dataBuffer[index++] & 255) << 8 | GameCanvas.dataBuffer[index++] & 255);
        animTable = new short[animCount][][];

        for (int i = 0; i < animCount; ++i) {
            short frameCount = (short) ((GameCanvas.dataBuffer[index++] & 255) << 8 | GameCanvas.dataBuffer[index++] & 255);
            animTable[i] = new short[frameCount][];
            // One point count is shared by every frame of this animation. updateState reads points
            // 0 and 1 as the X and Y offsets, so the count must be at least 2.
            short framePoints = (short) ((GameCanvas.dataBuffer[index++] & 255) << 8 | GameCanvas.dataBuffer[index++] & 255);

            for (int j = 0; j != frameCount; ++j) {
                animTable[i][j] = new short[framePoints];

                for (int k = 0; k < framePoints; ++k) {
                    animTable[i][j][k] = (short) ((GameCanvas.dataBuffer[index++] & 255) << 8 | GameCanvas.dataBuffer[index++] & 255);
                }
            }
        }

    }

    private final void updateState() {
        boolean animDone = this.abilities.isFinished();
        int animTick = this.abilities.totalTicks;
        int keyFrameReached = 0;
        switch (this.action) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (animDone && Effects.focusPiece == this) {
                    this.aimX = this.velX >> 1;
                    this.aimY = this.velY >> 1;
                    this.delay = 0;
                    Effects.setFocus(this, false);
                }

                this.updateStateFromInput(-1);
                break;
            case 4:
            case 5:
                // Steering runs only through tick 3. After that, the only effect is the frame
                // duration change at tick 12.
                if (animTick > 3) {
                    if (animTick == 12) {
                        this.abilities.setFrameDuration(2, true);
                    }
                    break;
                }

                this.updateRetreatSteering();
                if (animTick == 3) {
                    if ((this.stateFlags & 4) != 0) {
                        Effects.setFocus(this, true);
                        lastTick = GameCanvas.animFlags;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 6:
                if (animTick > 4) {
                    break;
                }

                this.updateRetreatSteering();
                if (animTick == 4) {
                    if ((this.stateFlags & 4) != 0) {
                        Effects.setFocus(this, true);
                        lastTick = GameCanvas.animFlags;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 7:
                if (animTick == 4) {
                    if ((this.stateFlags & 4) != 0) {
                        Effects.setFocus(this, true);
                        lastTick = GameCanvas.animFlags;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 8:
                if (animTick == 5) {
                    if ((this.stateFlags & 4) != 0) {
                        Effects.setFocus(this, true);
                        lastTick = GameCanvas.animFlags;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 9:
                if (animTick > 1) {
                    break;
                }

                this.handleBoostState();
                if (animTick == 1) {
                    if ((this.stateFlags & 4) != 0) {
                        Effects.setFocus(this, true);
                        lastTick = GameCanvas.animFlags;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 10:
                if (animTick == 12) {
                    this.abilities.setFrameDuration(1, true);
                }
                break;
            case 11:
                if (animTick == 14 && Effects.focusPiece == this) {
                    Effects.setFocus(this, true);
                }
                break;
            case 12:
                if (animTick == 13 && Effects.focusPiece == this) {
                    Effects.setFocus(this, false);
                }
                break;
            case 13: {
                for (int i = League.sprites.length; i-- > 0; ) {
                    Piece other;
                    // Skips this piece, pieces with flag bit 1, and pieces already in state 38
                    // with action 14 or 10, so pieces already reacting are not commanded again.
                    if ((other = League.sprites[i]) != this && (other.flags & 1) == 0 && (other.state != 38 || other.action != 14 && other.action != 10) && Rng.distance(this.posX - other.posX, this.posY - other.posY) < 480) {
                        if (other.side != this.side) {
                            if (Effects.focusPiece != this && other.state == 38 && other.action == 20) {
                                League.selectTarget(this, this.posX, this.posY, true);
                                other.issueCommand(38, 14, 18);
                            } else {
                                other.issueCommand(38, 10, 18);
                            }
                        } else {
                            other.issueCommand(38, 10, 18);
                        }
                    }
                }

                this.stateFlags |= 8;
                if (this.distance3 < 480 && Effects.focusDistance < 148) {
                    Effects.focusPiece = this;
                    Effects.focusVelX = 0;
                    Effects.focusVelY = 0;
                    Effects.focusVelZ = 0;
                }

                if (animDone) {
                    if (Effects.focusPiece != this) {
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
                    this.issueCommand(38, 29, this.offsetAr);
                    return;
                }

                if (animTick >= 12) {
                    if (animTick == 15) {
                        this.abilities.setFrameDuration(18, true);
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

                this.handleBoostState();
                if (animTick == 1) {
                    if ((this.stateFlags & 4) != 0) {
                        Effects.setFocus(this, true);
                        lastTick = GameCanvas.animFlags;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 16:
                if (animTick > 3) {
                    break;
                }

                this.handleBoostState();
                this.updateRetreatSteering();
                this.stateFlags |= 8;
                if (animTick == 3) {
                    // Cases 16, 17 and 18 each take their own focusDistance band, all with
                    // distance3 of at most 240: 18 takes 1 to 416, 16 takes 416 to 505, and 17
                    // takes 417 to 594.
                    if (Effects.focusDistance >= 416 && Effects.focusDistance <= 505 && this.distance3 <= 240) {
                        Effects.setFocus(this, true);
                        lastTick = GameCanvas.animFlags;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 17:
                if (animTick > 3) {
                    break;
                }

                this.handleBoostState();
                this.updateRetreatSteering();
                this.stateFlags |= 8;
                if (animTick == 3) {
                    if (Effects.focusDistance > 416 && Effects.focusDistance <= 594 && this.distance3 <= 240) {
                        Effects.setFocus(this, true);
                        lastTick = GameCanvas.animFlags;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 18:
                if (animTick > 3) {
                    break;
                }

                this.updateRetreatSteering();
                this.stateFlags |= 8;
                if (animTick == 3) {
                    if (Effects.focusDistance > 0 && Effects.focusDistance <= 416 && this.distance3 <= 240) {
                        Effects.setFocus(this, true);
                        lastTick = GameCanvas.animFlags;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 19:
                this.stateFlags |= 8;
                if (animDone) {
                    this.issueCommand(38, 29, this.offsetAr);
                    return;
                }

                if (animTick > 6) {
                    break;
                }

                this.updateRetreatSteering();
                if (animTick == 6) {
                    if (Effects.focusDistance > 416 && Effects.focusDistance < 505 && this.distance3 <= 240 && Rng.randomBelow(4) != 0) {
                        Effects.setFocus(this, true);
                        lastTick = GameCanvas.animFlags;
                    }

                    keyFrameReached = 1;
                }
                break;
            case 20:
                if (animTick == 4) {
                    int sin = Rng.sinOf(this.heading);
                    int cos = Rng.cosOf(this.heading);
                    int stepX;
                    int stepY;
                    // diagonal step, turned to one side or the other
                    if (this.abilities.animIndex >> 1 == 36 ^ Rng.sinOf(this.heading) < 0) {
                        stepX = sin - cos >> 1;
                        stepY = cos + sin >> 1;
                    } else {
                        stepX = sin + cos >> 1;
                        stepY = cos - sin >> 1;
                    }

                    // Half the sum of sin and cos is scaled by 111/256. Example: sin 256 and cos 0
                    // give a step of 128 on each axis and a velocity of 55 per axis.
                    this.velX = stepX * 111 >> 8;
                    this.velY = stepY * 111 >> 8;
                    lastTick = GameCanvas.animFlags;
                    if ((this.stateFlags & 4) != 0) {
                        this.tryAssistAllies(17);
                        Effects.focusPiece = this;
                        Effects.focusDistance = 36;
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
                    this.updateStateFromInput(-1);
                }

                if (animDone && Effects.focusPiece == this) {
                    int shift;
                    // shift is stats[1] / 4 minus 1, never below 0. Example: stats[1] of 8 gives
                    // shift 1 and an aim of 1.5 times the velocity. Values below 8, including
                    // negative ones, give shift 0 and double it.
                    if ((shift = (this.stats[1] >> 2) - 1) < 0) {
                        shift = 0;
                    }

                    this.aimX = this.velX + (this.velX >> shift);
                    this.aimY = this.velY + (this.velY >> shift);
                    this.delay = 0;
                    Effects.setFocus(this, true);
                }
                break;
            default:
                break;
            case 22:
                if (animTick >= 1 && this.distance3 <= 276 && Effects.focusDistance <= 72 && this.isReady(2)) {
                    if (League.bossTarget != null && League.bossTarget != this) {
                        int bossDistance = Rng.distance(this.posX - League.bossTarget.posX, this.posY - League.bossTarget.posY);
                        if (bossDistance <= 640) {
                            // A positive dot product means the two headings differ by less than a
                            // quarter turn. Entry 12 is checked to be above 0 first, so
                            // randomBelow is never called with 0.
                            if (Rng.sinOf(this.heading) * Rng.sinOf(League.bossTarget.heading) + Rng.cosOf(this.heading) * Rng.cosOf(League.bossTarget.heading) > 0 && League.levelTable[League.levelIndex][12] > 0 && Rng.randomBelow(League.levelTable[League.levelIndex][12]) == 0) {
                                League.selectTarget(this, this.posX, this.posY, false);
                            }

                            League.bossTarget.issueCommand(38, 10, 18);
                        }
                    }

                    // The aim is the heading scaled by 113/256, flipped so that side 0 never gets
                    // a negative aimX and side 1 never a positive one.
                    this.aimX = Rng.sinOf(this.heading) * 113 >> 8;
                    this.aimY = Rng.cosOf(this.heading) * 113 >> 8;
                    if (this.side == 0 && Rng.sinOf(this.heading) < 0 || this.side == 1 && Rng.sinOf(this.heading) > 0) {
                        this.aimX = -this.aimX;
                        this.aimY = -this.aimY;
                    }

                    this.delay = 0;
                    Effects.setFocus(this, true);
                    lastTick = GameCanvas.animFlags;
                }
                break;
            case 23: {
                this.posX += this.velX;
                this.posY += this.velY;
                // point just ahead of the piece along its heading
                int frontX = this.posX + (Rng.sinOf(this.heading) * 160 >> 8);
                int frontY = this.posY + (Rng.cosOf(this.heading) * 160 >> 8);
                if (animTick <= 6) {
                    int cameraDistance = Rng.distance(frontX - Effects.cameraX, frontY - Effects.cameraY);
                    if (Effects.focusPiece == null && cameraDistance <= 286 && Effects.focusDistance <= 72) {
                        this.aimY = 0;
                        this.aimX = 0;
                        if (this.speed > 0) {
                            // Launch strength is 28 plus speed times 215/256. The speed check
                            // avoids dividing by 0. Example: speed 256 gives launch 243, so the
                            // aim is the velocity scaled by 243/256.
                            int launch = 28 + (this.speed * 215 >> 8);
                            this.aimX = this.velX * launch / this.speed;
                            this.aimY = this.velY * launch / this.speed;
                        }

                        this.delay = 0;
                        Effects.setFocus(this, true);
                    }

                    for (int i = League.sprites.length; i-- > 0; ) {
                        Piece other;
                        if ((other = League.sprites[i]) != this && (other.flags & 1) == 0 && (other.state != 38 || other.action != 14 && other.action != 10)) {
                            int otherDistance = Rng.distance(frontX - other.posX, frontY - other.posY);
                            if (otherDistance < 200) {
                                // Only an opposing piece whose heading is close to this one, with
                                // a dot product above sinOf(8), gets command 14. Every other piece
                                // in range gets 10.
                                if (other.side != this.side && Rng.sinOf(this.heading) * Rng.sinOf(other.heading) + Rng.cosOf(this.heading) * Rng.cosOf(other.heading) > Rng.sinOf(8)) {
                                    League.selectTarget(this, frontX, frontY, true);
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
                int frontX = this.posX + (Rng.sinOf(sweepAngle) * 160 >> 8);
                int frontY = this.posY + (Rng.cosOf(sweepAngle) * 160 >> 8);
                int cameraDistance = Rng.distance(frontX - Effects.cameraX, frontY - Effects.cameraY);
                if (animTick == 4 && League.bossTarget != null && League.bossTarget != this && League.bossTarget.side != this.side && (League.bossTarget.flags & 1) == 0) {
                    int bossDistance;
                    // Below 50, the front point is selected and the boss gets issueCommand with
                    // 14. Below 440 it only gets 10.
                    if ((bossDistance = Rng.distance(this.posX - League.bossTarget.posX, this.posY - League.bossTarget.posY)) < 50) {
                        League.selectTarget(this, frontX, frontY, true);
                        League.bossTarget.issueCommand(38, 14, 18);
                    } else if (bossDistance < 440) {
                        League.bossTarget.issueCommand(38, 10, 18);
                    }
                }

                if (animTick >= 4 && Effects.focusPiece == null && cameraDistance <= 286 && Effects.focusDistance <= 72) {
                    Effects.spawnAt(frontX, frontY, 36, false);
                    this.aimX = 0;
                    this.aimY = 0;
                    this.delay = 0;
                    Effects.setFocus(this, true);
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
                    this.stateFlags |= 8;
                    Effects.setFocus(this, false);
                }
                break;
            case 27:
                if (Effects.focusDistance < 276 && this.distance3 < 240) {
                    Effects.focusPiece = this;
                    Effects.focusVelX = 0;
                    Effects.focusVelY = 0;
                    Effects.focusVelZ = 0;
                }

                // The follow-up is only stored here: 32 when the focus is elsewhere, 35 when it is
                // held here. It is applied at the end of the method.
                if (animDone) {
                    if (Effects.focusPiece != this) {
                        this.offsetAr = 32;
                    } else {
                        this.offsetAr = 35;
                    }
                }
                break;
            case 28:
                if (Effects.focusPiece != this && animTick >= 2 && Effects.focusDistance > 20 && Effects.focusDistance < 544 && this.distance3 < 240) {
                    Effects.focusPiece = this;
                    Effects.focusVelX = 0;
                    Effects.focusVelY = 0;
                    Effects.focusVelZ = 0;
                }

                if (animDone) {
                    if (Effects.focusPiece != this) {
                        this.offsetAr = 32;
                    } else {
                        this.offsetAr = 35;
                    }
                }
                break;
            case 30:
                if (animTick == 2) {
                    if (Effects.focusDistance > 288 && Effects.focusDistance < 722 && this.distance3 < 240) {
                        Effects.addTrail(this);
                    }
                    break;
                }

                if (animDone) {
                    if (Effects.focusPiece != this) {
                        this.offsetAr = 32;
                    } else {
                        this.offsetAr = 35;
                    }
                }
                break;
            case 31:
                if (animTick == 6) {
                    if (Effects.focusDistance > 466 && Effects.focusDistance < 773 && this.distance3 < 240) {
                        Effects.addTrail(this);
                    }
                    break;
                }

                if (animDone) {
                    if (Effects.focusPiece != this) {
                        this.offsetAr = 32;
                    } else {
                        this.offsetAr = 35;
                    }
                }
                break;
            case 32:
            case 33:
            case 34:
            case 35: {
                this.stateFlags |= 8;
                int dx = Rng.sinOf(this.aimAngle);
                int dy = Rng.cosOf(this.aimAngle);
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
                // The table step is scaled by aimSpeed and then by the side's lane value at index
                // 17, each divided by 256.
                int step = (League.bufferBytes[stepIndex] * this.aimSpeed >> 8) * League.laneRefs[this.side][17] >> 8;
                this.posX += step * dx >> 8;
                this.posY += step * dy >> 8;
                // the focus moves against the heading: check whether it hits the segment held by this piece
                if (Rng.sinOf(this.heading) * Effects.focusVelX + Rng.cosOf(this.heading) * Effects.focusVelY < 0 && League.currentPiece != this) {
                    int currentFrame = this.abilities.currentFrame;
                    int frameBase = 0;
                    int channelRow;
                    // channelCount 0 gives row 0, 1 to 3 give count minus 1, and 4 or more give
                    // count minus 2. The starting value 2 gives row 1.
                    if (this.channelCount == 0) {
                        channelRow = this.channelCount;
                    } else if (this.channelCount < 4) {
                        channelRow = this.channelCount - 1;
                    } else {
                        channelRow = this.channelCount - 2;
                    }

                    if (this.abilities.animIndex >> 1 == 58) {
                        frameBase = 288 + channelRow * 60 + currentFrame * 6;
                    } else if (this.abilities.animIndex >> 1 == 57) {
                        frameBase = 108 + channelRow * 60 + currentFrame * 6;
                    } else if (this.abilities.animIndex >> 1 == 59) {
                        frameBase = 612 + channelRow * 48 + currentFrame * 6;
                    } else if (this.abilities.animIndex >> 1 == 56) {
                        frameBase = 468 + channelRow * 48 + currentFrame * 6;
                    }

                    // Each frame record is 6 bytes, with base X, depth and height at frameBase and
                    // the tip at frameBase + 3. Side 1 mirrors both X offsets. If animIndex >> 1
                    // is none of 56 to 59, frameBase stays 0.
                    int tipIndex = frameBase + 3;
                    int tipOffsetX = League.bufferBytes[tipIndex];
                    byte tipDepth = League.bufferBytes[tipIndex + 1];
                    byte tipHeight = League.bufferBytes[tipIndex + 2];
                    int baseOffsetX = League.bufferBytes[frameBase];
                    byte baseDepth = League.bufferBytes[frameBase + 1];
                    byte baseHeight = League.bufferBytes[frameBase + 2];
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
                    // moves the camera and focus height to it.
                    Effects.nextX = tipX + baseX >> 1;
                    Effects.nextY = tipY + baseY >> 1;
                    Effects.nextZ = tipZ + baseZ >> 1;
                    // The first two dot products are positive only when the point (cameraX,
                    // cameraY, focusDistance) lies between base and tip along the segment. The
                    // triangle test then uses the side's lane value at index 16.
                    if ((Effects.cameraX - baseX) * (tipX - baseX) + (Effects.cameraY - baseY) * (tipY - baseY) + (Effects.focusDistance - baseZ) * (tipZ - baseZ) > 0
                            && (Effects.cameraX - tipX) * (baseX - tipX) + (Effects.cameraY - tipY) * (baseY - tipY) + (Effects.focusDistance - tipZ) * (baseZ - tipZ) > 0
                            && Rng.isInTriangle(baseX, baseY, baseZ, tipX, tipY, tipZ, Effects.cameraX, Effects.cameraY, Effects.focusDistance, League.laneRefs[this.side][16])) {
                        // A catch needs a focus velocity of length at most 256, and for actions 32
                        // and 33 an animTick of at least 11. Otherwise the focus is deflected and
                        // this piece becomes bossTarget.
                        if ((this.action != 33 && this.action != 32 || animTick >= 11) && Rng.lengthOf(Effects.focusVelX, Effects.focusVelY, Effects.focusVelZ) <= 256) {
                            Effects.focusPiece = this;
                            Effects.focusVelX = 0;
                            Effects.focusVelY = 0;
                            Effects.focusVelZ = 0;
                            Effects.cameraX = Effects.nextX;
                            Effects.cameraY = Effects.nextY;
                            Effects.focusDistance = Effects.nextZ;
                        } else {
                            // deflect off the segment at half speed
                            int edgeX = tipX - baseX;
                            int edgeY = tipY - baseY;
                            int focusSpeed = Rng.distance(Effects.focusVelX, Effects.focusVelY);
                            int deflectAngle = Rng.angleOf(edgeX, edgeY);
                            // The deflection is the segment's angle turned by 32. The direction
                            // flips when animIndex >> 1 is 58 or 59, and flips again for side 1.
                            if ((this.abilities.animIndex >> 1 == 58 || this.abilities.animIndex >> 1 == 59) ^ this.side == 1) {
                                deflectAngle -= 32;
                            } else {
                                deflectAngle += 32;
                            }

                            Effects.focusVelX = Rng.sinOf(deflectAngle) * (focusSpeed >> 1) >> 8;
                            Effects.focusVelY = Rng.cosOf(deflectAngle) * (focusSpeed >> 1) >> 8;
                            League.bossTarget = this;
                        }
                    }
                }

                if (animDone) {
                    if (Effects.focusPiece == this && League.bonusTotal == 0) {
                        this.issueCommand(38, 29, 35);
                    } else {
                        this.issueCommand(38, 29, 33);
                    }
                    return;
                }
                break;
            }
        }

        // Actions 0 to 13 also move by a per-frame offset from animTable, turned by the heading,
        // with the sin and cos values divided out by >> 8. animTick must be below that action's
        // frame count or the lookup throws. For these actions animDone is then taken from the
        // table and is true only on the last frame, replacing the sprite's own finished flag.
        if (this.action <= 13) {
            short offsetX = animTable[this.action][animTick][0];
            short offsetY = animTable[this.action][animTick][1];
            int sin = Rng.sinOf(this.heading);
            int cos = Rng.cosOf(this.heading);
            this.posX += (sin * offsetX - cos * offsetY) >> 8;
            this.posY += (cos * offsetX + sin * offsetY) >> 8;
            animDone = animTick == animTable[this.action].length - 1;
        }

        if (keyFrameReached != 0 && League.currentTarget == this) {
            resetState();
        }

        // The follow-up stored in offsetAr is applied with force, so it goes through even while
        // command 38 is current. Cases that return early after issueCommand skip this step and
        // also skip the table offset above.
        if (animDone) {
            this.setAction(this.offsetAr, true);
        }

    }
}
