public final class Piece
{
    private static int bufferSmall;
    private static int bufferLarge;
    private static final int baseDistance;
    private static final int arcThreshold;
    private static final int distanceSlope;
    public int side;
    public int slot;
    public int number;
    public int role;
    public byte[] stats = new byte[6];
    public byte skill;
    public byte form;
    public Piece target;
    public static int leftKeyMask;
    public static int rightKeyMask;
    public int flags;
    public int posX;
    public int posY;
    public int aimX3;
    public int aimY3;
    public int velX;
    public int velY;
    public int speed;
    public int heading;
    public int spin;
    private static int holdTicks;
    private int deltaX;
    private int deltaY;
    public int distance3;
    public Piece partner;
    public byte kit;
    public boolean destroyed;
    private static final byte[][] sideBytes = new byte[2][];
    public static int cachedX;
    public static int cachedY;
    public static int cachedZ;
    public static int cachedOffset;
    public int stateFlags;
    private static int lastInputTick;
    private static int behaviorState;
    private static int tapCount;
    public static int angleSeed;
    private static int lateralOffset;
    private static int visibilityTick;
    private static Piece visibilityPiece;
    private static boolean cachedVisible;
    private static int kickX;
    private static int kickY;
    private static int kickZ;
    private static int launchSpeed;
    private static int aimDistance;
    private static int aimDot;
    public int delay;
    public int aimY;
    public int distance2;
    private static Piece escortTarget;
    private static int[] aimPoint;
    private int channelCount = 2;
    private static short[] heightMap;
    public int state = -1;
    private int aimRate;
    private int targetX;
    private int targetY;
    private boolean targetRelative;
    private int distance;
    
    static {
        Piece.bufferSmall = Rng.sqrt(4096);
        Piece.bufferLarge = Rng.sqrt(4194304);
        baseDistance = Rng.cos(80);
        arcThreshold = Rng.cos(32);
        // 142 is 355 - 213, the width of the power ramp in canFireAtDistance, so the threshold
        // reaches arcThreshold at power 355 (up to rounding).
        distanceSlope = (arcThreshold - baseDistance << 8) / 142;
        Piece.aimPoint = new int[2];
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
        final Piece rival = League.bestTargets[otherSide];
        // The rival counts as contested when its score lead is at most 16, since 16 * 111 = 1776
        // <= 1792 and 17 * 111 = 1887 > 1792. A negative lead always counts.
        final boolean contested = rival != null && rival.state != 18 && (League.moveScores[otherSide][3] - League.moveScores[this.side][3]) * 111 <= 1792;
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
    
    private final int[] lookupKickVector(final int step, final int baseX, final int baseY, final boolean high, final boolean forward) {
        final int[] result = new int[3];
        // channelCount 0 maps to channel 0, 1 to 3 map to count - 1, and 4 and above map to count
        // - 2; the default of 2 gives channel 1.
        int channel;
        if (this.channelCount == 0) {
            channel = this.channelCount;
        }
        else if (this.channelCount < 4) {
            channel = this.channelCount - 1;
        }
        else {
            channel = this.channelCount - 2;
        }
        int offset;
        // Each step entry is 6 bytes. Forward tables hold 10 steps per channel (60 bytes) and the
        // others 8 steps (48 bytes), so step must stay below those counts.
        if (high && forward) {
            offset = 288 + channel * 60 + step * 6;
        }
        else if (!high && forward) {
            offset = 108 + channel * 60 + step * 6;
        }
        else if (high && !forward) {
            offset = 612 + channel * 48 + step * 6;
        }
        else {
            offset = 468 + channel * 48 + step * 6;
        }
        // The first three bytes of each entry are skipped; only the last three hold the vector.
        final int index = offset + 3;
        final int rawX = (int)League.bufferBytes[index];
        final int rawY = (int)League.bufferBytes[index + 1];
        final int rawZ = (int)League.bufferBytes[index + 2];
        // Side 1 mirrors the X component.
        final int dirX = (this.side == 1) ? (-rawX) : rawX;
        final int z = (rawZ << 16) / 2203;
        result[1] = baseY + (rawY * -39673 << 8) / (rawY * 211 + 39202992 >> 8);
        result[0] = baseX + dirX * (result[1] * 211 - -10156288) / 272243;
        result[2] = z;
        return result;
    }
    
    private final boolean isPathBlocked() {
        // Side 0 holding the 0xC0 keys during play, with moveScores[0][5] at zero, always counts
        // as blocked.
        if (!League.finished && (GameCanvas.keyState & 0xC0) != 0x0 && this.side == 0 && League.moveScores[this.side][5] == 0) {
            return true;
        }
        if (League.bestTargets[this.side] == this) {
            int offsetX;
            if (this.side == 0) {
                offsetX = League.bestTargets[this.side].posX - -13440;
            }
            else {
                offsetX = League.bestTargets[this.side].posX - 13440;
            }
            final int posY = League.bestTargets[this.side].posY;
            final int dist = Rng.hypot(offsetX, posY);
            // The cos(32) terms test whether offsetX falls inside a cone of dist * cos(32) >> 8
            // around the mirrored point at ±13440.
            if (League.bestTargets[1 - this.side] != null && League.moveScores[this.side][3] >= League.moveScores[1 - this.side][3] && ((League.moveScores[this.side][3] != 40) || League.moveScores[this.side][4] >= League.moveScores[1 - this.side][4]) && (((offsetX << 8 >= -dist * Rng.cos(32) || this.side != 1) && (offsetX << 8 <= dist * Rng.cos(32) || this.side != 0)) || offsetX * Rng.cos(League.bestTargets[1 - this.side].heading) + posY * Rng.sin(League.bestTargets[1 - this.side].heading) >= 0 || (GameCanvas.screenId == 34 && dist >= 1536 + GameCanvas.animFrame * 6144 / 11))) {
                return false;
            }
            return true;
        }
        else if (League.bestTargets[1 - this.side] != null) {
            int offsetX;
            if (this.side == 0) {
                offsetX = -(League.bestTargets[1 - this.side].posX - -13440);
            }
            else {
                offsetX = League.bestTargets[1 - this.side].posX - 13440;
            }
            final int dist = Rng.hypot(offsetX, League.bestTargets[1 - this.side].posY);
            return (League.bestTargets[this.side] == this || League.bestTargets[this.side] == null || ((this.side != 0 || Effects.ballX >= -7808) && (this.side != 1 || Effects.ballX <= 7808)) || (League.bestTargets[1 - this.side].stateFlags & 0x2) == 0x0 || ((offsetX << 8 >= -dist * Rng.cos(32) || this.side != 1) && (offsetX << 8 <= dist * Rng.cos(32) || this.side != 0)) || Effects.ballX >= League.angleTable[1 - this.side] + 256 || Effects.ballX <= League.angleTable[1 - this.side] - 256 || Rng.hypot(League.bestTargets[1 - this.side].posX - this.posX, League.bestTargets[1 - this.side].posY - this.posY) >= Rng.hypot(League.bestTargets[this.side].posX - this.posX, League.bestTargets[this.side].posY - this.posY)) ? false : true;
        }
        else {
            return false;
        }
    }
    
    private final void updateTargeting() {
        this.deltaX = Effects.ballX - this.posX;
        this.deltaY = Effects.ballY - this.posY;
        this.distance3 = Rng.hypot(this.deltaX, this.deltaY);
        // stateFlags is rebuilt from zero each call. Bit 1 means the ball is ahead or within 240,
        // and bit 2 means it is within 960 and ahead or within 480.
        this.stateFlags = 0;
        this.aimX3 = this.posX;
        this.aimY3 = this.posY;
        if (this.aimRate != 0) {
            int targetX;
            int targetY;
            if (this.targetRelative) {
                targetX = this.targetX - this.posX;
                targetY = this.targetY - this.posY;
            }
            else {
                targetX = this.targetX;
                targetY = this.targetY;
            }
            this.distance = Rng.hypot(targetX, targetY);
            if (this.distance != 0) {
                // scale makes the offset length aimRate * 6; with aimRate 111, aimX3/aimY3 lie
                // about 666 units towards the target.
                final int scale = (this.aimRate * 6 << 8) / this.distance;
                this.aimX3 += (targetX * scale >> 8);
                this.aimY3 += (targetY * scale >> 8);
            }
        }
        final int dot = this.deltaX * Rng.cos(this.heading) + this.deltaY * Rng.sin(this.heading);
        if (dot >= 0 || this.distance3 <= 240) {
            this.stateFlags |= 0x1;
        }
        if (this.distance3 <= 960 && (dot >= 0 || this.distance3 <= 480)) {
            this.stateFlags |= 0x2;
            // Bit 4 is only set inside bit 2. It also needs a low ball within 240 that nobody else
            // holds.
            if (Effects.ballHeight <= 208 && this.distance3 <= 240 && (dot >= 0 || this.distance3 <= 120) && (Effects.ballOwner == null || Effects.ballOwner == this)) {
                this.stateFlags |= 0x4;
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
    
    private final void updateFireTimer() {
        if (League.currentTarget != this) {
            return;
        }
        // Returns before the mode check, so this case overrides held keys.
        if ((GameCanvas.frameCount & 0x3C) == 0x0 && (Piece.behaviorState == 1 || (this.stateFlags & 0x2) == 0x0 || (this.stateFlags & 0x4) != 0x0)) {
            this.aimRate = 0;
            return;
        }
        if ((GameCanvas.mode & 0x3C) != 0x0) {
            Piece.holdTicks = 0;
            this.aimRate = 111;
            return;
        }
        // After the keys are released aimRate stays at 111 for up to 18 more calls, then drops to
        // 83.
        if (this.aimRate >= 111 && Piece.holdTicks < 18) {
            ++Piece.holdTicks;
            this.aimRate = 111;
            return;
        }
        this.aimRate = 83;
    }
    
    private final void applyKeyTurn() {
        if (League.currentTarget != this || Piece.behaviorState != 1) {
            return;
        }
        if ((GameCanvas.frameCount & 0x3C) == 0x0) {
            return;
        }
        int goalX;
        if ((GameCanvas.frameCount & Piece.leftKeyMask) != 0x0) {
            goalX = -256;
        }
        else if ((GameCanvas.frameCount & Piece.rightKeyMask) != 0x0) {
            goalX = 256;
        }
        else {
            goalX = 0;
        }
        // Bit 0x20 takes priority over 0x10. Without either bit, a goal is only set when a
        // horizontal bit is present.
        if ((GameCanvas.frameCount & 0x20) != 0x0) {
            this.setGoal(goalX, -256, false, false);
            return;
        }
        if ((GameCanvas.frameCount & 0x10) != 0x0) {
            this.setGoal(goalX, 256, false, false);
            return;
        }
        if (goalX != 0) {
            this.setGoal(goalX, 0, false, false);
        }
    }
    
    private final void updateStateFromInput(final int options) {
        // Pieces in state 5 take input even when they are not the current target.
        if (League.currentTarget != this && this.state != 5) {
            return;
        }
        if (League.finished) {
            if ((GameCanvas.keyState2 & 0x1) != 0x0) {
                if (behaviorState == 4 && (GameCanvas.mode & 0x1) != 0x0 && (options & 0x10) != 0x0) {
                    behaviorState = 16;
                }
                else if (behaviorState == 256 || behaviorState == 512 || behaviorState == 32 || behaviorState == 64) {
                    behaviorState = 1;
                    angleSeed = 0;
                    tapCount = 0;
                }
                else {
                    behaviorState = 2;
                    angleSeed = 0;
                    tapCount = 0;
                }
                // Each transition stamps lastInputTick, which restarts the 27-tick timeout in
                // tickStateTimer.
                lastInputTick = GameCanvas.animFlags;
                return;
            }
            if (behaviorState == 2) {
                if ((GameCanvas.keyState & 0x1) != 0x0) {
                    final boolean itemReady = League.items[this.side] != null && (options & 0x80) != 0x0;
                    final boolean shotReady = ((this.side == 0 && this.posX < 4480 && (this.posX > -4480 || Rng.cos(this.heading) >= 0)) || (this.side == 1 && this.posX > -4480 && (this.posX < 4480 || Rng.cos(this.heading) <= 0)) || (options & 0x200) == 0x0) && (options & 0x40) != 0x0;
                    // Two or three extra presses are counted first; only the press after that
                    // commits to a new state.
                    final int pressesNeeded = (itemReady || shotReady) ? 3 : 2;
                    if (tapCount < pressesNeeded) {
                        ++tapCount;
                    }
                    else if (itemReady) {
                        behaviorState = 128;
                    }
                    else if (shotReady) {
                        behaviorState = 32;
                    }
                    else if ((options & 0x200) != 0x0) {
                        behaviorState = 256;
                    }
                    lastInputTick = GameCanvas.animFlags;
                    return;
                }
                if ((GameCanvas.keysPrevious & 0x1) != 0x0 && (options & 0x4) != 0x0) {
                    behaviorState = 4;
                    lastInputTick = GameCanvas.animFlags;
                    return;
                }
            }
            else if (behaviorState == 32) {
                if ((GameCanvas.keysPrevious & 0x1) == 0x0 && angleSeed < 256) {
                    if ((GameCanvas.keyState & 0x1) != 0x0) {
                        // Charging by 25 reaches 256 on the eleventh press, and charging by 51 on
                        // the sixth press. Holding the key from the previous tick, or reaching
                        // 256, ends charging.
                        angleSeed += 25;
                        if (angleSeed > 256) {
                            angleSeed = 256;
                        }
                        lastInputTick = GameCanvas.animFlags;
                    }
                }
                else {
                    behaviorState = 64;
                    lastInputTick = GameCanvas.animFlags;
                }
            }
            else if (behaviorState == 256) {
                if ((GameCanvas.keysPrevious & 0x1) == 0x0 && angleSeed < 256) {
                    if ((GameCanvas.keyState & 0x1) != 0x0) {
                        angleSeed += 51;
                        if (angleSeed > 256) {
                            angleSeed = 256;
                        }
                        lastInputTick = GameCanvas.animFlags;
                    }
                }
                else {
                    behaviorState = 512;
                    lastInputTick = GameCanvas.animFlags;
                }
                if ((GameCanvas.keyState & 0x10) != 0x0) {
                    Piece.lateralOffset = 1;
                    return;
                }
                if ((GameCanvas.keyState & 0x20) != 0x0) {
                    Piece.lateralOffset = -1;
                    return;
                }
            }
        }
        else {
            if ((GameCanvas.keyState2 & 0x1) != 0x0) {
                if (behaviorState == 4 && (GameCanvas.mode & 0x1) != 0x0 && (options & 0x8) != 0x0) {
                    behaviorState = 8;
                }
                else if ((behaviorState == 256 || behaviorState == 512) && (this.stateFlags & 0x2) != 0x0 && Effects.ballHeight < 72 && (options & 0x400) != 0x0) {
                    behaviorState = 1024;
                }
                else if (behaviorState == 256 || behaviorState == 512 || behaviorState == 32 || behaviorState == 64) {
                    behaviorState = 1;
                    angleSeed = 0;
                    tapCount = 0;
                }
                else {
                    behaviorState = 2;
                    angleSeed = 0;
                    tapCount = 0;
                }
                lastInputTick = GameCanvas.animFlags;
                return;
            }
            if ((GameCanvas.keyState2 & 0x2) != 0x0 && (options & 0x200) != 0x0) {
                behaviorState = 256;
                angleSeed = 0;
                tapCount = 0;
                lastInputTick = GameCanvas.animFlags;
                return;
            }
            if ((GameCanvas.keyState2 & 0xC0) != 0x0 && (options & 0x10) != 0x0) {
                behaviorState = 16;
                angleSeed = 0;
                tapCount = 0;
                lastInputTick = GameCanvas.animFlags;
                return;
            }
            if (behaviorState == 2) {
                if ((GameCanvas.keysPrevious & 0x1) != 0x0 && (options & 0x4) != 0x0) {
                    behaviorState = 4;
                    lastInputTick = GameCanvas.animFlags;
                }
                else if ((GameCanvas.keyState & 0x1) != 0x0) {
                    if (tapCount < 3) {
                        ++tapCount;
                    }
                    else if (League.items[this.side] != null && (options & 0x80) != 0x0) {
                        behaviorState = 128;
                    }
                    else if ((options & 0x40) != 0x0) {
                        behaviorState = 32;
                        angleSeed = 0;
                    }
                    lastInputTick = GameCanvas.animFlags;
                }
            }
            else if (behaviorState == 32) {
                if ((GameCanvas.keysPrevious & 0x1) == 0x0 && angleSeed < 256) {
                    if ((GameCanvas.keyState & 0x1) != 0x0) {
                        angleSeed += 25;
                        if (angleSeed > 256) {
                            angleSeed = 256;
                        }
                        lastInputTick = GameCanvas.animFlags;
                    }
                }
                else {
                    behaviorState = 64;
                    lastInputTick = GameCanvas.animFlags;
                }
            }
            else if (behaviorState == 256) {
                if ((GameCanvas.keysPrevious & 0x2) == 0x0 && angleSeed < 256) {
                    if ((GameCanvas.keyState & 0x3) != 0x0) {
                        angleSeed += 51;
                        if (angleSeed > 256) {
                            angleSeed = 256;
                        }
                        lastInputTick = GameCanvas.animFlags;
                    }
                }
                else {
                    behaviorState = 512;
                    lastInputTick = GameCanvas.animFlags;
                }
                if ((GameCanvas.keyState & 0x10) != 0x0) {
                    Piece.lateralOffset = 1;
                    return;
                }
                if ((GameCanvas.keyState & 0x20) != 0x0) {
                    Piece.lateralOffset = -1;
                    return;
                }
            }
        }
    }
    
    private final void handleBoostState() {
        if (League.currentTarget != this || Piece.behaviorState != 4) {
            return;
        }
        if (!League.finished && (GameCanvas.mode & 0x1) != 0x0) {
            this.assignEscort(League.focusPiece);
        }
    }
    
    private final void updateRetreatSteering() {
        if (this != League.currentTarget || Piece.behaviorState != 512) {
            return;
        }
        if ((GameCanvas.keyState & 0x10) != 0x0) {
            Piece.lateralOffset = 1;
        }
        else if ((GameCanvas.keyState & 0x20) != 0x0) {
            Piece.lateralOffset = -1;
        }
        else if (League.levelIndex == 0 && Piece.lateralOffset == 0) {
            // On level 0 a random side is picked, and steering waits until the next call.
            if (Rng.random(2) == 0) {
                Piece.lateralOffset = -1;
                return;
            }
            Piece.lateralOffset = 1;
            return;
        }
        int goalX = 13440;
        if (this.side == 1) {
            goalX = -13440;
        }
        int goalY = 0;
        if (Piece.lateralOffset > 0) {
            goalY += 837;
        }
        else if (Piece.lateralOffset < 0) {
            goalY -= 837;
        }
        // Old speeds are taken before delay/aimY are overwritten. The new direction is first
        // scaled to the old flat speed, then the whole vector to the old 3D speed.
        final int totalSpeed = Rng.length3(this.delay, this.aimY, this.distance2);
        final int flatSpeed = Rng.hypot(this.delay, this.aimY);
        this.delay = goalX - this.posX;
        this.aimY = goalY - this.posY;
        final int flatScale = (flatSpeed << 8) / Rng.hypot(this.delay, this.aimY);
        this.delay = this.delay * flatScale >> 8;
        this.aimY = this.aimY * flatScale >> 8;
        final int totalScale = (totalSpeed << 8) / Rng.length3(this.delay, this.aimY, this.distance2);
        this.delay = this.delay * totalScale >> 8;
        this.aimY = this.aimY * totalScale >> 8;
        this.distance2 = this.distance2 * totalScale >> 8;
    }
    
    private final boolean tryAttackTarget(final int time) {
        if (League.currentTarget != this) {
            return false;
        }
        boolean done = false;
        switch (Piece.behaviorState) {
            case 4: {
                done = this.moveToward(League.focusPiece, 0, 355, false, time);
                break;
            }
            case 64: {
                // angleSeed 0 to 256 maps to a second argument of 256 to 355; angleSeed 128 gives
                // 305.
                done = this.advanceBy(950, 256 + (Piece.angleSeed * 99 >> 8), time);
                break;
            }
            case 128: {
                done = this.flankTarget(time);
                break;
            }
            case 8: {
                done = this.pursue(League.focusPiece, false, time);
                break;
            }
            case 512: {
                done = this.rushBase(time);
                break;
            }
            case 16: {
                done = this.approachUnit(League.focusPiece, false, time);
                break;
            }
            case 1024: {
                if (this.tryRam(time)) {
                    this.issueCommand(38, 20, time);
                    done = true;
                }
                break;
            }
        }
        if (done) {
            return true;
        }
        if (this.speed != 0 || Piece.behaviorState == 1) {
            if (this.isVisibleToPlayer() && (this.stateFlags & 0x4) != 0x0) {
                int targetX;
                int targetY;
                if (this.targetRelative) {
                    targetX = this.targetX - this.posX;
                    targetY = this.targetY - this.posY;
                }
                else {
                    targetX = this.targetX;
                    targetY = this.targetY;
                }
                if (Rng.hypot(targetX, targetY) != 0) {
                    int runSpeed;
                    if ((GameCanvas.keyState & 0x3C) == 0x0) {
                        // Without keys held, speed comes from distance, level and frame counter,
                        // and a result below 33 abandons the attempt.
                        runSpeed = Rng.sqrt((League.levelNumber << 1) * this.speed * GameCanvas.frameCounter);
                        if (runSpeed < 33) {
                            return false;
                        }
                    }
                    else {
                        // Speed bands: 97 and up gives 155, 34 to 96 gives 113, 15 to 33 gives 56,
                        // and 14 or less gives 0, which leaves delay and aimY at zero.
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
                    final int scale = (runSpeed << 8) / Rng.hypot(targetX, targetY);
                    this.delay = targetX * scale >> 8;
                    this.aimY = targetY * scale >> 8;
                    this.distance2 = 0;
                    this.tryAssistAllies(17);
                    Effects.attach(this, false);
                    this.setAction(time, true);
                    return true;
                }
            }
        }
        return false;
    }
    
    public static final void tickStateTimer() {
        // After 27 animFlags ticks without input the state falls back to 1.
        if (Piece.lastInputTick + 27 <= GameCanvas.animFlags) {
            resetState();
        }
    }
    
    public static final void resetState() {
        Piece.tapCount = 0;
        Piece.angleSeed = 0;
        Piece.lateralOffset = 0;
        Piece.lastInputTick = GameCanvas.animFlags;
        Piece.behaviorState = 1;
        // Resetting also clears League.startX.
        League.startX = 0;
    }
    
    /**
     * Computes the kick vector towards the given point into kickX, kickY and kickZ.
     * Returns 0 when the kick is usable, 1 when the angle check fails, 2 when the
     * heights cannot be reached, 3 when the needed speed is above maxSpeed and 4
     * when the point is at this piece's position.
     */
    public final int planKick(final int destX, final int destY, final int destHeight, int apexHeight, final int maxSpeed, final boolean checkAngle) {
        Piece.kickX = destX - this.posX;
        Piece.kickY = destY - this.posY;
        if ((Piece.aimDistance = Rng.hypot(Piece.kickX, Piece.kickY)) == 0) {
            Piece.kickZ = 0;
            Piece.launchSpeed = 0;
            return 4;
        }
        // Dividing the dot product by aimDistance leaves the cosine of the angle between heading
        // and kick direction, in Rng.cos units; canFireAtDistance reads it later.
        Piece.aimDot = (Piece.kickX * Rng.cos(this.heading) + Piece.kickY * Rng.sin(this.heading)) / Piece.aimDistance;
        final int ballHeight = Effects.ballHeight;
        // Both ends are low and the point is within cachedY, so this is a ground kick whose speed
        // depends only on distance and level.
        if (Piece.aimDistance <= Piece.cachedY && ballHeight <= 36 && destHeight <= 36) {
            // Beyond cachedX the ground kick gets a fixed lift of 42 and a speed reduced by
            // cachedOffset.
            if (Piece.aimDistance > Piece.cachedX) {
                final int scale = (Rng.sqrt((League.levelNumber << 1) * Piece.aimDistance + Piece.cachedZ) - Piece.cachedOffset << 8) / Piece.aimDistance;
                Piece.kickX = Piece.kickX * scale >> 8;
                Piece.kickY = Piece.kickY * scale >> 8;
                Piece.kickZ = 42;
                Piece.launchSpeed = Rng.length3(Piece.kickX, Piece.kickY, Piece.kickZ);
            }
            else {
                final int scale = ((Piece.launchSpeed = Rng.sqrt((League.levelNumber << 1) * Piece.aimDistance + 16384)) << 8) / Piece.aimDistance;
                Piece.kickX = Piece.kickX * scale >> 8;
                Piece.kickY = Piece.kickY * scale >> 8;
                Piece.kickZ = 0;
            }
        }
        else {
            if (Piece.aimDistance <= Piece.cachedY && destHeight <= 36) {
                // A low destination within ground range is reached by a lob 64 above the current
                // ball height, whatever apexHeight the caller passed.
                apexHeight = ballHeight + 64;
            }
            else {
                // An apex no higher than 36 cannot lift the ball. With both ends low this returns
                // 3, with launchSpeed set to aimDistance and kickX and kickY left as the raw
                // offset.
                if (apexHeight <= 36) {
                    if (ballHeight <= 36 && destHeight <= 36) {
                        if (checkAngle && !canFireAtDistance(maxSpeed)) {
                            return 1;
                        }
                        Piece.kickZ = 0;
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
            final int flightTime = (riseTime + Rng.sqrt(apexHeight - destHeight << 8)) * Piece.bufferLarge >> 8;
            Piece.kickX = (Piece.kickX << 8) / flightTime;
            Piece.kickY = (Piece.kickY << 8) / flightTime;
            Piece.kickZ = riseTime * Piece.bufferSmall >> 8;
            if ((Piece.launchSpeed = Rng.length3(Piece.kickX, Piece.kickY, Piece.kickZ)) > maxSpeed) {
                if (checkAngle && !canFireAtDistance(maxSpeed)) {
                    return 1;
                }
                return 3;
            }
        }
        if (checkAngle && !canFireAtDistance(Piece.launchSpeed)) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Reads deltaX, deltaY and distance3 from updateTargeting, so it must run after that in the
     * same tick to see fresh values.
     */
    private final boolean isVisibleToPlayer() {
        // The result is cached per tick for the last piece asked.
        if (Piece.visibilityTick != GameCanvas.animFlags) {
            Piece.visibilityTick = GameCanvas.animFlags;
        }
        else if (Piece.visibilityPiece == this) {
            return Piece.cachedVisible;
        }
        Piece.visibilityPiece = this;
        if (GameCanvas.menuState == 0 && League.pendingEvent == null) {
            if (Effects.ballOwner != null) {
                Piece.cachedVisible = Effects.ballOwner == this;
            }
            else if (this.deltaX * Effects.ballVelX + this.deltaY * Effects.ballVelY > 0) {
                Piece.cachedVisible = this.distance3 <= 646;
            }
            else {
                // A ball moving closer widens the radius by 15 ticks of its current speed.
                Piece.cachedVisible = this.distance3 <= 646 + Rng.hypot(Effects.ballVelX, Effects.ballVelY) * 15;
            }
        }
        else {
            Piece.cachedVisible = false;
        }
        return Piece.cachedVisible;
    }
    
    public final boolean hasClearShot(final int margin) {
        // Sentinel for "no piece can reach the line". Times 111 it still fits in an int, so an
        // empty result passes any margin up to about 9.3e8.
        int earliest = 8388607;
        // quad is launchSpeed squared minus 12321 (111 squared), shifted down 8 bits; its sign
        // picks the quadratic or the linear branch below.
        final int quad = Piece.launchSpeed * Piece.launchSpeed - 12321 >> 8;
        // Exactly 11 sprites are checked, starting at 11 - slot; with slot 0 these are indices 11
        // to 21. The slot must keep that range inside League.sprites.
        final int start = 11 - this.slot;
        final int end = start + 11;
        for (int index = start; index != end; ++index) {
            final Piece piece = League.sprites[index];
            if (!piece.destroyed) {
                final int dx = piece.posX - this.posX;
                final int dy = piece.posY - this.posY;
                final int proj = dx * Piece.kickX + dy * Piece.kickY + 26640 >> 8;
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
    
    private static boolean canFireAtDistance(final int power) {
        if (power < 170) {
            return true;
        }
        int threshold;
        if (power > 355) {
            threshold = Piece.arcThreshold;
        }
        else {
            threshold = Piece.baseDistance;
            if (power > 213) {
                // The threshold ramps linearly from baseDistance at power 213 towards arcThreshold
                // at 355; power 284 lands about halfway. Powers from 170 to 213 use baseDistance
                // unchanged.
                threshold += (power - 213) * Piece.distanceSlope >> 8;
            }
        }
        // aimDot is in the same units as Rng.cos values, so it can be compared directly with the
        // cos-derived thresholds.
        return Piece.aimDot >= threshold;
    }
}
