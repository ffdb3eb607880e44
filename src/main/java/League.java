import javax.microedition.lcdui.Image;

/**
 * The match: the pieces, the picture of play the AI reads, the match flow, the camera and the
 * drawing.
 */
public final class League {
    public static Piece[] pieces;
    /**
     * The side-0 piece the player controls.
     */
    public static Piece controlledPiece;
    /**
     * The last piece to touch or hold the ball.
     */
    public static Piece lastToucher;
    /**
     * The last piece to kick the ball.
     */
    public static Piece lastKicker;
    public static Piece restartReceiver;
    public static Piece supportedCarrier;
    public static Piece passReceiver;
    public static Piece[] ballChasers;
    public static Piece[] crossTargets;
    public static Piece[] supportRunners;
    public static int[] runnerCells;
    public static int[][] pushUpX;
    public static int[][] ballRace;
    public static short[] cellValues;
    public static byte[] cellCounts;
    /**
     * The offside line per side, as an x coordinate.
     */
    public static int[] offsideX;
    /**
     * The grid column of offsideX.
     */
    public static int[] offsideColumn;
    public static byte[][] upfieldOrder;
    public static int cellCentreX;
    public static int cellCentreY;
    /**
     * Cell offsets (columns forward, rows into the pitch) a CPU receiver tries round a thrower.
     */
    public static int[] receiverOffsets = {1, 1, 2, 1, 0, 2, 2, 2, -1, 2, 3, 1, 1, 3, 0, 3, 3, 3, -2, 2};
    public static int phase;
    public static int phaseSeconds;
    public static int lastPhase;
    /**
     * The side in possession.
     */
    public static int possessionSide;
    public static int restartFlags;
    public static int winner;
    public static int goalFlags;
    public static Object pendingRestart;
    public static boolean oneKeyControl;
    public static boolean mirrored;
    public static boolean paused;
    public static boolean showControlMarker;
    public static boolean showPassMarker;
    public static boolean locked;
    public static int startX;
    public static int[][] teamTuning;
    public static int[] nearInterceptSpeed;
    public static int[][] levelTable;
    public static int levelIndex;
    public static int rollingFriction;
    public static int[][] staminaScale;
    public static int staminaMultiplier;
    public static byte[] diveTable;
    public static int cameraX;
    public static int cameraY;
    /**
     * Screen x and y written by projectToScreen.
     */
    public static int projectedX;
    public static int projectedY;
    public static Image markerImage;
    public static Image shadowImage;
    public static byte[] shadowRecords;
    public static Image gloveImage;
    public static byte[] gloveRecords;
    public static Image[] kitImages;
    public static byte[][] kitRecords;
    public static Image[] skinImages;
    public static byte[] skinRecords;
    public static Image[] hairImages;
    public static byte[] hairRecords;
    /**
     * Which entries of the sprite-part directory in "/d" are images (the rest are record tables).
     */
    private static final boolean[] partIsImage = {false, true, false, false, false, true, true, true,
            false, true, true, true, false, true, true, true, true, false, true, false, true, true};
    /**
     * GameCanvas's 55 ms tick gives about 18.2 ticks a second; the clocks count 18.
     */
    static final int TICKS_PER_SECOND = 18;
    /**
     * The match lasts four minutes of play, in two halves.
     */
    static final int MATCH_TICKS = 4 * 60 * TICKS_PER_SECOND;
    /**
     * At 18 a second, the whistle waits 1.5 s, a celebration 4 s, and full time 10 s.
     */
    static final int WHISTLE_TICKS = 27;
    static final int CELEBRATION_TICKS = 72;
    static final int FULL_TIME_TICKS = 10 * TICKS_PER_SECOND;
    static final int KICK_OFF_TRACK = 7;
    static final int GOAL_TRACK = 8;
    static final int FULL_TIME_TRACK = 13;
    /**
     * Restarts.
     */
    static final int KICK_OFF = 0;
    static final int THROW_IN = 1;
    static final int GOAL_KICK = 2;
    static final int CORNER = 3;
    static final int FREE_KICK = 4;
    static final int PENALTY = 5;
    static final int HALF_TIME = 6;
    /**
     * Team force bits for Piece.setTeamForces: the line, keep-out and bounds forces.
     */
    static final int LINE = 0x10;
    static final int KEEP_OUT = 0x20;
    static final int BOUNDS = 0x40;
    /**
     * The area reaches 4224 (16.5 m) in from the goal line and 5161 (about 20.2 m) either side of
     * the middle.
     */
    static final int PENALTY_AREA_X = 9216;
    static final int PENALTY_AREA_Y = 5161;
    /**
     * 2816 in from the goal line, which is 11 m.
     */
    static final int PENALTY_SPOT_X = 10624;
    /**
     * 9.15 m: 9.15 * 256 = 2342.4.
     */
    static final int CENTRE_CIRCLE = 2342;
    /**
     * An attacker with no opponent this close is free.
     */
    static final int FREE = 768;
    /**
     * 25 m.
     */
    static final int MARK_REACH = 6400;
    static final int[] score = new int[2];
    /**
     * Ticks of play, and ticks in the present phase.
     */
    static int clock;
    static int phaseTicks;
    /**
     * Ticks left before the pending restart is set up.
     */
    private static int restartCountdown;
    /**
     * The pieces from the far side to the near side, as draw orders them.
     */
    private static final Piece[] depthOrder = new Piece[22];

    /**
     * Loads the match's images and tables, sets up the pieces, their teams and the tuning, the
     * pitch and the level's music, and starts the walk-on.
     */
    public static final void startMatch() {
        levelIndex = GameCanvas.choiceTable[13][0] - 1;
        loadData();
        pieces = new Piece[22];
        for (int i = 0; i < 22; ++i) {
            Piece piece = new Piece(i);
            // The player's side is even; the computer's side grows with the level.
            int strength = i < 11 ? 10 : 6 + (levelIndex << 1);
            for (int stat = 0; stat < 6; ++stat) {
                // (i + stat) % 3 adds 0 to 2, so stats vary between pieces and between stats.
                piece.stats[stat] = (byte) (strength + (i + stat) % 3);
            }
            // Values 0 to 15.
            piece.appearance = i * 7 & 15;
            piece.staminaType = (byte) (i % 3);
            piece.configure(i);
            pieces[i] = piece;
        }
        Piece.layoutPoints = new byte[44];
        Piece.initTeamLayout(0);
        Piece.initTeamLayout(1);
        // This comes only after configure and initTeamLayout, which still read "/d". formationData
        // keeps its own array, so it survives.
        GameCanvas.releaseData();
        ballChasers = new Piece[2];
        ballRace = new int[2][6];
        crossTargets = new Piece[2];
        supportRunners = new Piece[2];
        runnerCells = new int[2];
        pushUpX = new int[2][3];
        cellValues = new short[512];
        cellCounts = new byte[512];
        offsideX = new int[2];
        offsideColumn = new int[2];
        upfieldOrder = new byte[2][11];
        // Side 0 always gets strength 0; side 1 gets the level's.
        teamTuning = new int[][]{tuning(0), tuning(levelIndex)};
        nearInterceptSpeed = new int[]{83};
        levelTable = new int[5][13];
        for (int level = 0; level < 5; ++level) {
            // A shoulder charge from behind is a foul one time in 12 - 2 * level.
            levelTable[level][12] = 12 - (level << 1);
        }
        staminaScale = new int[][]{{0, 24, -24}, {0, 24, -24}};
        staminaMultiplier = 1;
        rollingFriction = 4;
        // Ground passes: up to 5120 along the ground, beyond 3072 with a lift of 42 and a speed
        // 24 lower.
        Piece.liftedPassDistance = 3072;
        Piece.groundPassRange = 5120;
        Piece.passArrivalSpeedSquared = 16384;
        Piece.liftedPassSpeedDrop = 24;
        Piece.setMaxSpeed(160);
        showControlMarker = true;
        score[0] = score[1] = 0;
        clock = 0;
        mirrored = false;
        new TileMapRenderer();
        MusicMidlet.loadLevelTracks();
        // placeAt clears the owner and the ball's out state before the walk-on.
        Effects.placeAt(0, 0, Effects.GROUND, false);
        controlledPiece = pieces[9];
        // Phase 12 is the walk-on; flow starts the kick-off once every piece is lined up.
        enterPhase(12);
        for (int i = 0; i < 22; ++i) {
            pieces[i].requestState(12, true);
        }
    }

    /**
     * A side's AI tuning, teamTuning[side], for a strength of 0 (the player's side) to 4.
     */
    private static int[] tuning(int strength) {
        int[] values = new int[18];
        // Marking distances for defenders, midfielders and forwards.
        values[1] = 256;
        values[2] = 384;
        values[3] = 512;
        // Marking and closing-down speeds.
        values[4] = 83;
        values[6] = 83;
        // How far in front of the carrier to stand, and the ticks of the state-14 countdown, of
        // the wait after an opponent's kick, of the carrier's decision and before a tackle.
        values[7] = 512;
        values[8] = 18;
        values[9] = 9;
        // Strength 0 gives 12 and 12 ticks, strength 4 gives 4 and 8, so stronger sides decide and
        // tackle sooner.
        values[10] = 12 - (strength << 1);
        values[11] = 12 - strength;
        // The keeper: speed, speed facing his point, sweep reach, catch reach and dive scale.
        values[13] = 72 + (strength << 2);
        values[14] = 83 + (strength << 2);
        values[15] = 1536;
        values[16] = 80 + (strength << 3);
        values[17] = 224 + (strength << 3);
        return values;
    }

    /**
     * Reads "/d": the movement table at 0, the keeper table at 866, the formations at 1622 and the
     * sprite parts listed in the directory at 2134; the pieces' animation data stays open for
     * Piece.loadSprites until the pieces are configured. The directory holds 22 big-endian (offset,
     * length) pairs: 0 shadowRecords, 1 shadowImage, 2 to 4 kitRecords, 5 to 7 kitImages, 8
     * skinRecords, 9 to 11 skinImages, 12 hairRecords, 13 to 16 hairImages, 17 gloveRecords, 18
     * gloveImage, 19 the ball's records and 20 its image, 21 markerImage.
     */
    static final void loadData() {
        GameCanvas.openResource("/d");
        Piece.reset();
        Piece.loadActionSteps();
        diveTable = loadBytes(866, 756);
        // 88 bytes: 22 entries of 4.
        byte[] directory = loadBytes(2134, 88);
        Image[] images = new Image[22];
        byte[][] records = new byte[22][];
        for (int entry = 0; entry < 22; ++entry) {
            // Offsets and lengths are 16 bits, so every part starts within the first 65536 bytes
            // of "/d".
            int offset = (directory[entry << 2] & 255) << 8 | directory[(entry << 2) + 1] & 255;
            int length = (directory[(entry << 2) + 2] & 255) << 8 | directory[(entry << 2) + 3] & 255;
            if (partIsImage[entry]) {
                images[entry] = GameCanvas.createImageFrom(offset, length);
            } else {
                records[entry] = loadBytes(offset, length);
            }
        }
        shadowRecords = records[0];
        shadowImage = images[1];
        kitRecords = new byte[][]{records[2], records[3], records[4]};
        kitImages = new Image[]{images[5], images[6], images[7]};
        skinRecords = records[8];
        skinImages = new Image[]{images[9], images[10], images[11]};
        hairRecords = records[12];
        hairImages = new Image[]{images[13], images[14], images[15], images[16]};
        gloveRecords = records[17];
        gloveImage = images[18];
        Effects.ballRecords = records[19];
        Effects.ballImage = images[20];
        markerImage = images[21];
        // The formation records, with their link lists at offsets within the same block.
        GameCanvas.loadDataBuffer(1622, 512);
        // formationData keeps this array after releaseData drops dataBuffer; its 512 bytes are 16
        // records of 32.
        GameCanvas.formationData = GameCanvas.dataBuffer;
    }

    /**
     * One logic tick, in order: the ball, the match flow, the picture of play, the team forces,
     * the pieces, the input timer, stamina and the camera.
     */
    public static final void tick() {
        // Counted first, so phaseTicks is 1 on the first tick after enterPhase.
        ++phaseTicks;
        phaseSeconds = phaseTicks / TICKS_PER_SECOND;
        // The ball moves first, so a line crossed this tick is whistled before the picture of play
        // and the pieces see it.
        Effects.tick();
        flow();
        analyse();
        Piece.applyFormationSprings(0);
        Piece.applyFormationSprings(1);
        Piece.applyFlocking();
        for (int i = 0; i < 22; ++i) {
            pieces[i].tickState();
        }
        Piece.tickInputTimeout();
        // Every 32 ticks, about 1.8 s.
        if ((GameCanvas.tickCount & 31) == 0) {
            Piece.recoverAllStamina(1);
        }
        follow();
    }

    /**
     * The referee: the walk-on, restarts after a whistle, play opening once a restart is taken,
     * the controlled piece and full time.
     */
    private static void flow() {
        if (phase == 12) {
            boolean lined = true;
            for (int i = 0; i < 22; ++i) {
                // All 22 pieces must have reached step 4 of their path and slowed below 8.
                lined &= pieces[i].pathStep >= 4 && pieces[i].speed < 8;
            }
            if (lined) {
                kickOff(0);
            }
            return;
        }
        if (phase == 13) {
            // This holds only on the tick phaseTicks reaches 180, so the tracks are released once.
            if (phaseTicks == FULL_TIME_TICKS) {
                MusicMidlet.releaseLevelTracks();
            }
            return;
        }
        if (phase == 2 || phase == 3) {
            for (int i = 0; i < 22; ++i) {
                Piece piece = pieces[i];
                if (piece.state == 5 || piece.state == 25) {
                    // A taker whose ball another played has no way of his own back into play.
                    piece.requestState(piece.side == possessionSide ? 16 : 17, true);
                }
            }
        }
        // The return comes before ++clock, so the clock stands still while a restart is pending.
        if (pendingRestart != null) {
            if (--restartCountdown <= 0) {
                restart((int[]) pendingRestart);
            }
            return;
        }
        Piece taker = lastToucher;
        // lastKicker stays null from prepare until the restart is taken.
        if (lastKicker == null && taker != null && (taker.state == 5 || taker.state == 25)) {
            // The taker stands where his state put him, within reach of the ball, until he plays
            // it.
            taker.disableForces();
        }
        // The keeper's ball (phase 8) is set and ended by the keeper himself.
        if (lastKicker != null && (phase == 4 || phase == 6 || phase == 10)) {
            openPlay();
        }
        control(Effects.ballOwner);
        // Only ticks that reach here count. The walk-on, full time and the waits before a restart
        // do not.
        if (++clock >= MATCH_TICKS) {
            fullTime();
        } else if (clock == MATCH_TICKS / 2) {
            // Side 0 kicked off the first half.
            whistleFor(HALF_TIME, 1, 0, 0);
        }
    }

    /**
     * Keeps controlledPiece on a live side-0 piece: the one with the ball, or while the other side
     * has it, the one best placed for it.
     */
    private static void control(Piece owner) {
        // A keeper is given the ball to play only from his hands.
        if (owner != null && owner.side == 0 && ((owner.flags & 1) == 0 || owner.state == 35 || owner.state == 10)) {
            controlledPiece = owner;
            return;
        }
        // Outside open play and the keeper's ball, control changes only through the restart code.
        if (phase != 2 && phase != 8) {
            return;
        }
        Piece best = ballChasers[0];
        // A keeper who wins the race is passed over for the nearest outfield player.
        if (best == null || (best.flags & 1) != 0) {
            best = nearest(0, Effects.ballX, Effects.ballY, null);
        }
        // Control switches only away from a keeper or a destroyed piece, or while side 1 has the
        // ball; in attack the player keeps his man.
        if (best != null && best != controlledPiece
                && ((controlledPiece.flags & 1) != 0 || controlledPiece.destroyed || possessionSide == 1)) {
            controlledPiece = best;
        }
    }

    /**
     * Play stops for a restart: a whistle, then restart() sets it up.
     */
    private static void whistleFor(int kind, int side, int x, int y) {
        // Until restart() clears pendingRestart, ballOut and foul give nothing more.
        pendingRestart = new int[]{kind, side, x, y};
        restartCountdown = WHISTLE_TICKS;
        enterPhase(3);
    }

    /**
     * Effects reports the ball over a line: a goal, a throw-in to the side that did not touch it
     * last, or at a goal line a corner when the defenders touched it last and a goal kick
     * otherwise. False when the ball is not in play, so nothing is given.
     */
    static final boolean ballOut(int line, int x, int y, Piece toucher) {
        // Before a restart is taken the ball is not in play, even when its taker holds it over
        // the line.
        if (phase != 2 && phase != 4 && phase != 6 && phase != 8 && phase != 9 && phase != 10
                || pendingRestart != null || lastKicker == null) {
            return false;
        }
        // Side 1 defends the +x end.
        int defender = x > 0 ? 1 : 0;
        int attacker = 1 - defender;
        if (line == Effects.OUT_GOAL) {
            goal(attacker);
            return true;
        }
        // With no toucher, the ball counts as the attackers' last touch. That gives the defenders
        // the goal kick or the throw.
        int touchSide = toucher != null ? toucher.side : attacker;
        int sideY = y > 0 ? 1 : -1;
        if (line == Effects.OUT_TOUCHLINE) {
            // Clamping to 13312 keeps a throw 128 inside either goal line.
            int throwX = Rng.max(-13312, Rng.min(13312, x));
            whistleFor(THROW_IN, 1 - touchSide, throwX, sideY * Effects.TOUCHLINE);
        } else if (touchSide == defender) {
            // The corner is 64 in from both lines: 13376 and 8640.
            whistleFor(CORNER, attacker, (defender == 1 ? 1 : -1) * 13376, sideY * 8640);
        } else {
            // The goal kick is 1152 out from the goal line, 1280 toward the side the ball went
            // out.
            whistleFor(GOAL_KICK, defender, (defender == 1 ? 1 : -1) * 12288, sideY * 1280);
        }
        return true;
    }

    /**
     * A goal for side: counted, the scorers celebrate, then the other side kicks off.
     */
    private static void goal(int side) {
        ++score[side];
        goalFlags = side == 1 ? 4 : 0;
        restartFlags = 0;
        Piece scorer = lastToucher;
        // An own goal, or no toucher, gives the lead to the scoring side's nearest outfield
        // player.
        if (scorer == null || scorer.side != side) {
            scorer = nearest(side, Effects.ballX, Effects.ballY, null);
        }
        Piece.celebrationLeader = scorer;
        // The gathering stays at least 2176 inside the goal line and 2560 inside the touchline.
        Piece.gatherX = Rng.max(-11264, Rng.min(11264, scorer.posX));
        Piece.gatherY = Rng.max(-6144, Rng.min(6144, scorer.posY));
        Piece.gatherSpread = 0;
        enterPhase(3);
        for (int i = 0; i < 22; ++i) {
            pieces[i].rollCelebration();
            pieces[i].requestState(37, true);
        }
        MusicMidlet.playTrack(GOAL_TRACK, 1);
        // Set directly rather than through whistleFor, so the wait is the celebration's 72 ticks.
        pendingRestart = new int[]{KICK_OFF, 1 - side, 0, 0};
        restartCountdown = CELEBRATION_TICKS;
    }

    /**
     * A foul by offender at (x, y): a free kick to the other side there, or a penalty when it is
     * in the offender's penalty area.
     */
    public static final void foul(Piece offender, int x, int y, boolean knockedDown) {
        // Only one restart at a time: a foul while another is pending is dropped.
        if (phase != 2 && phase != 8 || pendingRestart != null) {
            return;
        }
        // Side 0 defends -x, so its area lies below -9216.
        boolean inArea = (offender.side == 0 ? x < -PENALTY_AREA_X : x > PENALTY_AREA_X)
                && y < PENALTY_AREA_Y && y > -PENALTY_AREA_Y;
        whistleFor(inArea ? PENALTY : FREE_KICK, 1 - offender.side, x, y);
    }

    private static void restart(int[] event) {
        pendingRestart = null;
        int side = event[1];
        switch (event[0]) {
            case KICK_OFF:
                kickOff(side);
                break;
            case THROW_IN:
                throwIn(side, event[2], event[3]);
                break;
            case GOAL_KICK:
                goalKick(side, event[2], event[3]);
                break;
            case CORNER:
                setPiece(side, event[2], event[3], CORNER);
                break;
            case FREE_KICK:
                // A free kick stays 256 inside each line: 13184 and 8448.
                setPiece(side, Rng.max(-13184, Rng.min(13184, event[2])), Rng.max(-8448, Rng.min(8448, event[3])),
                        FREE_KICK);
                break;
            case HALF_TIME:
                // The teams change ends: the picture, the formations and the left and right keys
                // turn, while side 0 still attacks +x on the field.
                mirrored = true;
                Piece.mirrorLayout();
                kickOff(side);
                break;
            // Any other kind that reaches here is PENALTY.
            default:
                penalty(side);
                break;
        }
    }

    /**
     * Common to every restart: the ball placed and untouched, the restart's side in possession
     * and only the bounds force on for both teams.
     */
    private static void prepare(int newPhase, int side, int x, int y) {
        // enterPhase comes first. placeAt then clears the out flag under the new phase. A null
        // lastKicker marks the restart as not yet taken for flow and ballOut.
        enterPhase(newPhase);
        Effects.placeAt(x, y, Effects.GROUND, false);
        lastKicker = null;
        lastToucher = null;
        restartReceiver = null;
        restartFlags = 0;
        possessionSide = side;
        Piece.setTeamForces(BOUNDS, 0);
        Piece.setTeamForces(BOUNDS, 1);
    }

    /**
     * Kick-off by side: both teams in their half in formation, the other side out of the centre
     * circle; the taker passes to the partner, whose touch opens play through notifyEvent(2).
     */
    static final void kickOff(int side) {
        prepare(9, side, 0, 0);
        // Side 0 stands in x -11264 to -1280 and side 1 in 1280 to 11264, both within 6400 of the
        // middle.
        Piece.placeFormation(0, -11264, -1280, -6400, 6400);
        Piece.placeFormation(1, 1280, 11264, -6400, 6400);
        Piece.placeAtHomes();
        Piece taker = advanced(side, null);
        Piece partner = advanced(side, taker);
        for (int i = 0; i < 22; ++i) {
            Piece piece = pieces[i];
            if (piece == taker) {
                piece.requestState(side == 0 ? 3 : 20, true);
            } else if (piece == partner) {
                piece.requestState(23, true);
            } else {
                piece.requestState(24, true);
            }
        }
        // Each team stays in its own half: side 0 at x <= 0, side 1 at x >= 0.
        Piece.setTeamLine(0, -Effects.TOUCHLINE, 0, Effects.TOUCHLINE, 0);
        Piece.setTeamLine(0, Effects.TOUCHLINE, 0, -Effects.TOUCHLINE, 1);
        Piece.setKeepOutRadius(0, side);
        // The kicking side gets no keep-out; the other is kept CENTRE_CIRCLE, 9.15 m, from the
        // ball.
        Piece.setKeepOutRadius(CENTRE_CIRCLE, 1 - side);
        Piece.setTeamForces(BOUNDS | LINE, side);
        Piece.setTeamForces(BOUNDS | LINE | KEEP_OUT, 1 - side);
        // When side 1 kicks off, the player gets the side-0 piece nearest the centre.
        controlledPiece = side == 0 ? taker : nearest(0, 0, 0, null);
        MusicMidlet.playTrack(KICK_OFF_TRACK, 1);
    }

    /**
     * A throw-in by side at (x, y) on a touchline. A thrower whose side throws into the pitch
     * along his own direction takes a quick throw from overhead (states 4 and 22, which place
     * him on the line with the ball); otherwise he throws from behind the line to a receiver.
     */
    private static void throwIn(int side, int x, int y) {
        prepare(4, side, x, y);
        Piece thrower = nearest(side, x, y, null);
        // True for side 0 on the -y touchline and for side 1 on the +y one.
        if ((side == 0) == (y < 0)) {
            // Bit 0 turns the thrower to face +y, into the pitch from the -y touchline.
            restartFlags = y < 0 ? 1 : 0;
            // He holds it from now, before another piece's tick can pick it up off the line.
            Effects.ballOwner = thrower;
            thrower.requestState(side == 0 ? 4 : 22, true);
            others(thrower);
            controlledPiece = side == 0 ? thrower : nearest(0, x, y, null);
        } else {
            // He faces into the pitch and up it: -x for side 1.
            toReceiver(thrower, side == 1, x, y);
        }
        // Opponents keep 2 m from the thrower.
        Piece.setKeepOutRadius(512, 1 - side);
        Piece.setTeamForces(BOUNDS | KEEP_OUT, 1 - side);
    }

    /**
     * The taker plays the ball where it lies to a receiver (states 5 and 25, which place him 512
     * back from it, off the pitch): bit 0x10 turns him to face -x and bit 0x40 to face -y. On the
     * player's side the receiver nearest the ball is controlled (6) and the others can take his
     * place (26); the computer's receivers look for space (27).
     */
    private static void toReceiver(Piece taker, boolean faceMinusX, int x, int y) {
        int side = taker.side;
        restartFlags = (faceMinusX ? 0x10 : 0) | (y > 0 ? 0x40 : 0);
        taker.requestState(side == 0 ? 5 : 25, true);
        // From here lastToucher is the taker, so carrier() names him while his side has the ball.
        lastToucher = taker;
        // Only side 0 picks a receiver here; all of side 1's look for space.
        Piece receiver = side == 0 ? nearest(0, x, y, taker) : null;
        for (int i = 0; i < 22; ++i) {
            Piece piece = pieces[i];
            if (piece == taker) {
                continue;
            }
            if ((piece.flags & 1) != 0) {
                piece.requestState(32, true);
            } else if (piece.side != side) {
                piece.requestState(17, true);
            } else if (piece == receiver) {
                piece.requestState(6, true);
            } else {
                piece.requestState(side == 0 ? 26 : 27, true);
            }
        }
        controlledPiece = side == 0 ? receiver : nearest(0, x, y, null);
    }

    /**
     * A goal kick by side's keeper, the opponents kept out of the penalty area until it is taken.
     */
    private static void goalKick(int side, int x, int y) {
        prepare(6, side, x, y);
        // Bit 0x10 puts the taker behind the ball facing +x, for side 0's kick up the pitch.
        restartFlags = side == 0 ? 0x10 : 0;
        // Each side's keeper is the first of its eleven, pieces[side * 11].
        Piece keeper = pieces[side * 11];
        keeper.requestState(side == 0 ? 9 : 34, true);
        others(keeper);
        if (side == 0) {
            // The opponents are held on the penalty-area line, 9216 from the centre in the kicking
            // side's half.
            Piece.setTeamLine(-PENALTY_AREA_X, Effects.TOUCHLINE, -PENALTY_AREA_X, -Effects.TOUCHLINE, 1);
        } else {
            Piece.setTeamLine(PENALTY_AREA_X, -Effects.TOUCHLINE, PENALTY_AREA_X, Effects.TOUCHLINE, 0);
        }
        Piece.setTeamForces(BOUNDS | LINE, 1 - side);
        controlledPiece = side == 0 ? keeper : nearest(0, x, y, null);
    }

    /**
     * A corner or a free kick by side at (x, y), the opponents kept 9.15 m from the ball. The
     * corner's taker stands off the corner of the pitch and plays it to a receiver; the free
     * kick's stands behind the ball facing the goal.
     */
    private static void setPiece(int side, int x, int y, int kind) {
        prepare(10, side, x, y);
        Piece taker = nearest(side, x, y, null);
        if (kind == CORNER) {
            toReceiver(taker, x > 0, x, y);
        } else {
            int goalX = side == 0 ? Effects.GOAL_LINE : -Effects.GOAL_LINE;
            // The taker stands 256 (1 m) behind the ball, on his own side.
            taker.posX = x - (side == 0 ? 256 : -256);
            taker.posY = y;
            taker.velX = taker.velY = 0;
            // He faces the middle of the goal he attacks, as seen from the ball.
            taker.heading = Rng.angle(goalX - x, -y);
            taker.requestState(side == 0 ? 8 : 31, true);
            others(taker);
            controlledPiece = side == 0 ? taker : nearest(0, x, y, null);
        }
        Piece.setKeepOutRadius(CENTRE_CIRCLE, 1 - side);
        Piece.setTeamForces(BOUNDS | KEEP_OUT, 1 - side);
    }

    /**
     * A penalty for side: the taker behind the spot, the keeper on his line, everyone else out
     * of the penalty area until the kick.
     */
    private static void penalty(int side) {
        int forward = side == 0 ? 1 : -1;
        int spotX = forward * PENALTY_SPOT_X;
        prepare(10, side, spotX, 0);
        Piece taker = advanced(side, null);
        Piece keeper = pieces[(1 - side) * 11];
        for (int i = 0; i < 22; ++i) {
            Piece piece = pieces[i];
            piece.velX = piece.velY = 0;
            if (piece == taker) {
                // 512, 2 m, behind the spot.
                piece.posX = spotX - forward * 512;
                piece.posY = 0;
                piece.heading = side == 0 ? 0 : 128;
                piece.requestState(side == 0 ? 7 : 28, true);
            } else if (piece == keeper) {
                // 256 in front of his goal line.
                piece.posX = forward * 13184;
                piece.posY = 0;
                piece.heading = side == 0 ? 128 : 0;
                piece.requestState(keeper.side == 0 ? 11 : 36, true);
            } else {
                // Anyone deeper than 8704 is moved to 8448, 768 outside the area.
                if (piece.posX * forward > PENALTY_AREA_X - 512) {
                    piece.posX = forward * (PENALTY_AREA_X - 768);
                }
                piece.requestState(21, true);
            }
        }
        controlledPiece = side == 0 ? taker : keeper;
    }

    /**
     * Everyone but the taker back to the keeper's state, support or marking.
     */
    private static void others(Piece taker) {
        for (int i = 0; i < 22; ++i) {
            Piece piece = pieces[i];
            if (piece != taker) {
                // Keepers get 32, the side in possession 16, the other side 17.
                piece.requestState((piece.flags & 1) != 0 ? 32 : piece.side == possessionSide ? 16 : 17, true);
            }
        }
    }

    private static void openPlay() {
        enterPhase(2);
        restartFlags = 0;
        Piece.setTeamForces(BOUNDS, 0);
        Piece.setTeamForces(BOUNDS, 1);
    }

    /**
     * Full time: the winners (winner & 3, or 2 for a draw) gather round one of them.
     */
    private static void fullTime() {
        // Whichever side scored more wins; 2 means level.
        winner = score[0] > score[1] ? 0 : score[1] > score[0] ? 1 : 2;
        enterPhase(13);
        Piece.celebrationLeader = winner == 2 ? null : nearest(winner, 0, 0, null);
        Piece.gatherX = 0;
        Piece.gatherY = 0;
        Piece.gatherSpread = 0;
        for (int i = 0; i < 22; ++i) {
            pieces[i].rollCelebration();
            pieces[i].requestState(37, true);
        }
        MusicMidlet.playTrack(FULL_TIME_TRACK, 1);
    }

    /**
     * Called as play moves on; 2 opens play after the kick-off.
     */
    public static final void notifyEvent(int event) {
        if (event == 2 && phase == 9) {
            openPlay();
        }
    }

    /**
     * Possession goes to side.
     */
    public static final void setPossession(int side, boolean restart) {
        possessionSide = side;
    }

    public static final void enterPhase(int newPhase) {
        lastPhase = phase;
        phase = newPhase;
        phaseTicks = 0;
        phaseSeconds = 0;
    }

    /**
     * The live side piece nearest (x, y), or null; keepers and except are left out.
     */
    private static Piece nearest(int side, int x, int y, Piece except) {
        Piece best = null;
        int bestDistance = Integer.MAX_VALUE;
        // The loop starts at side * 11 + 1, so the keeper is never chosen; a tie keeps the lower
        // index.
        for (int i = side * 11 + 1; i < side * 11 + 11; ++i) {
            Piece piece = pieces[i];
            int distance = Rng.length(piece.posX - x, piece.posY - y);
            if (!piece.destroyed && piece != except && distance < bestDistance) {
                best = piece;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * The side's most forward player by role (forwards, then midfield), but except.
     */
    private static Piece advanced(int side, Piece except) {
        Piece best = null;
        for (int i = side * 11 + 1; i < side * 11 + 11; ++i) {
            Piece piece = pieces[i];
            // The highest flags value wins; a tie keeps the lower index.
            if (!piece.destroyed && piece != except && (best == null || piece.flags > best.flags)) {
                best = piece;
            }
        }
        return best;
    }

    /**
     * The picture of play the pieces read: computed every tick, the slow parts every few ticks.
     */
    static final void analyse() {
        // In a stop, the walk-on and full time only the chasers are cleared; everything else keeps
        // its last values.
        if (phase == 3 || phase == 12 || phase == 13) {
            ballChasers[0] = ballChasers[1] = null;
            return;
        }
        race(0);
        race(1);
        Piece owner = Effects.ballOwner;
        // A loose ball that neither side controls leaves possession where it was.
        if (owner != null) {
            possessionSide = owner.side;
        } else if (ballRace[0][5] != 0) {
            possessionSide = 0;
        } else if (ballRace[1][5] != 0) {
            possessionSide = 1;
        }
        offside(0);
        offside(1);
        order(0);
        order(1);
        cells();
        // The heat map runs every 4 ticks. Runners and marking run every 9, twice a second.
        if ((GameCanvas.tickCount & 3) == 0) {
            heat();
        }
        crossTargets[0] = crossTarget(0);
        crossTargets[1] = crossTarget(1);
        passReceiver = receiver();
        showPassMarker = passReceiver != null && passReceiver.side == 0;
        if (GameCanvas.tickCount % 9 == 0) {
            runners();
            marking();
        }
    }

    /**
     * The ball race for side: the piece that first reaches the ball's predicted path, sprinting
     * 111 a tick and touching it from 240 at a height up to 208, with [0], [1] the meeting point,
     * [3] the ticks (40 at most), [4] the distance still to go at 40 and [5] whether side controls
     * the ball.
     */
    private static void race(int side) {
        Piece best = null;
        int bestTicks = Effects.PATH_TICKS + 1;
        int bestRest = Integer.MAX_VALUE;
        for (int i = side * 11; i < side * 11 + 11; ++i) {
            Piece piece = pieces[i];
            if (piece.destroyed) {
                continue;
            }
            for (int n = 0; n <= Effects.PATH_TICKS; ++n) {
                Effects.predict(n);
                // A ball 1000 away is reached at n = 7: 1000 - 240 - 777 = -17.
                int rest = Rng.length(Effects.predictedX - piece.posX, Effects.predictedY - piece.posY) - 240 - 111 * n;
                // A ball above 208 is not touched even within reach, so the search goes on to
                // later ticks.
                if (rest <= 0 && Effects.predictedHeight <= 208) {
                    if (n < bestTicks) {
                        best = piece;
                        bestTicks = n;
                    }
                    // Only each piece's first reachable tick counts.
                    break;
                }
                // When nobody reaches the path within 40 ticks, the chaser is the piece left
                // nearest at tick 40.
                if (n == Effects.PATH_TICKS && bestTicks > Effects.PATH_TICKS && rest < bestRest) {
                    best = piece;
                    bestRest = rest;
                }
            }
        }
        int[] result = ballRace[side];
        ballChasers[side] = best;
        // A bestTicks of 41 gives the last point of the path.
        Effects.predict(bestTicks);
        result[0] = Effects.predictedX;
        result[1] = Effects.predictedY;
        if (bestTicks > Effects.PATH_TICKS) {
            result[3] = Effects.PATH_TICKS;
            result[4] = bestRest;
        } else {
            result[3] = bestTicks;
            result[4] = 0;
        }
        result[5] = 0;
        Piece owner = Effects.ballOwner;
        // For side 0, ballRace[1][3] still holds last tick's value, since race(1) runs after. A
        // loose ball counts as controlled only when reached within 2 ticks and ahead of the other
        // side.
        if (owner != null ? owner.side == side : best != null && bestTicks <= 2 && bestTicks < ballRace[1 - side][3]) {
            result[5] = 1;
        }
    }

    /**
     * The offside line of side's attackers: the second-last defender, or the ball or halfway when
     * they are further back.
     */
    private static void offside(int side) {
        int forward = side == 0 ? 1 : -1;
        // last and second are the two defenders furthest back, as x * forward.
        int last = Integer.MIN_VALUE;
        int second = Integer.MIN_VALUE;
        for (int i = (1 - side) * 11; i < (1 - side) * 11 + 11; ++i) {
            Piece piece = pieces[i];
            if (!piece.destroyed) {
                int x = piece.posX * forward;
                if (x > last) {
                    second = last;
                    last = x;
                } else if (x > second) {
                    second = x;
                }
            }
        }
        // For side 0 with the second-last defender at 9000 and the ball at 10000, the line is
        // 10000. The line never goes behind halfway.
        int line = Rng.max(Rng.max(second, Effects.ballX * forward), 0) * forward;
        offsideX[side] = line;
        // A line at 0 gives column 16.
        offsideColumn[side] = Rng.max(0, Rng.min(31, (line + 14336) / 896));
    }

    /**
     * Side's eleven indices, live pieces first, the most advanced first.
     */
    private static void order(int side) {
        byte[] indices = upfieldOrder[side];
        int forward = side == 0 ? 1 : -1;
        for (int i = 0; i < 11; ++i) {
            indices[i] = (byte) (side * 11 + i);
        }
        // Insertion sort is stable, so equal positions keep index order, and destroyed pieces go
        // last.
        for (int i = 1; i < 11; ++i) {
            byte index = indices[i];
            int j = i;
            while (j > 0 && before(pieces[index], pieces[indices[j - 1]], forward)) {
                indices[j] = indices[j - 1];
                --j;
            }
            indices[j] = index;
        }
    }

    private static boolean before(Piece a, Piece b, int forward) {
        if (a.destroyed != b.destroyed) {
            return b.destroyed;
        }
        return a.posX * forward > b.posX * forward;
    }

    /**
     * Each piece's grid cell (or -1 off the grid) and how many pieces stand in each cell.
     */
    private static void cells() {
        for (int i = 0; i < 512; ++i) {
            cellCounts[i] = 0;
        }
        for (int i = 0; i < 22; ++i) {
            Piece piece = pieces[i];
            int cell = cellAt(piece.posX, piece.posY);
            // x is checked separately because a column of 32 or more, or below 0, would run into a
            // neighbouring row. x = 14336 gives column 0 one row down.
            if (piece.destroyed || cell < 0 || cell >= 512
                    || piece.posX < -14336 || piece.posX >= 14336) {
                piece.cell = -1;
            } else {
                piece.cell = cell;
                ++cellCounts[cell];
            }
        }
    }

    /**
     * Each cell's value for side 0 against side 1: higher nearer side 0's pieces and further up
     * the pitch (+x), lower near side 1's pieces.
     */
    private static void heat() {
        for (int cell = 0; cell < 512; ++cell) {
            setCellCentre(cell);
            // The column gives -128 at column 0 up to 120 at column 31, 8 a column toward +x.
            int value = ((cell & 31) - 16) << 3;
            for (int i = 0; i < 22; ++i) {
                Piece piece = pieces[i];
                // Each piece within 2560 (10 m) adds or takes up to 160, 1 for every 16 nearer.
                int reach = 2560 - Rng.length(piece.posX - cellCentreX, piece.posY - cellCentreY);
                if (!piece.destroyed && reach > 0) {
                    value += piece.side == 0 ? reach >> 4 : -(reach >> 4);
                }
            }
            cellValues[cell] = (short) value;
        }
    }

    /**
     * Side's attacker to cross to: in the opponents' penalty area with no opponent within 768,
     * the freest of them; null when there is none.
     */
    private static Piece crossTarget(int side) {
        int forward = side == 0 ? 1 : -1;
        Piece best = null;
        // Starting at FREE - 1 means a freedom of at least 768 is needed to pick anyone.
        int bestFree = FREE - 1;
        for (int i = side * 11 + 1; i < side * 11 + 11; ++i) {
            Piece piece = pieces[i];
            if (!piece.destroyed && piece.posX * forward > PENALTY_AREA_X && piece.posX * forward < Effects.GOAL_LINE
                    && piece.posY < PENALTY_AREA_Y && piece.posY > -PENALTY_AREA_Y) {
                int free = freedom(piece);
                if (free > bestFree) {
                    best = piece;
                    bestFree = free;
                }
            }
        }
        return best;
    }

    /**
     * The distance from piece to the nearest opposing outfield player.
     */
    private static int freedom(Piece piece) {
        // MAX_VALUE when the other side has no live outfield player.
        int free = Integer.MAX_VALUE;
        for (int i = (1 - piece.side) * 11 + 1; i < (1 - piece.side) * 11 + 11; ++i) {
            Piece other = pieces[i];
            if (!other.destroyed) {
                free = Rng.min(free, Rng.length(other.posX - piece.posX, other.posY - piece.posY));
            }
        }
        return free;
    }

    /**
     * The piece with the ball, or the last to touch it, when its side is in possession; else
     * null.
     */
    private static Piece carrier() {
        Piece carrier = Effects.ballOwner != null ? Effects.ballOwner : lastToucher;
        return carrier != null && carrier.side == possessionSide ? carrier : null;
    }

    /**
     * The best pass receiver for the side with the ball: a free, onside teammate of the carrier
     * in front of him, 3 to 35 m away, the further up the pitch and the nearer the better.
     */
    private static Piece receiver() {
        Piece carrier = carrier();
        if (carrier == null) {
            return null;
        }
        int side = carrier.side;
        int forward = side == 0 ? 1 : -1;
        int cos = Rng.cos(carrier.heading);
        int sin = Rng.sin(carrier.heading);
        Piece best = null;
        int bestRating = Integer.MIN_VALUE;
        for (int i = side * 11 + 1; i < side * 11 + 11; ++i) {
            Piece mate = pieces[i];
            int dx = mate.posX - carrier.posX;
            int dy = mate.posY - carrier.posY;
            int distance = Rng.length(dx, dy);
            // 768 and 8960 are 3 m and 35 m. The dot product keeps only mates in front of his
            // heading. A mate level with the offside line counts as onside.
            if (mate == carrier || mate.destroyed || distance < 768 || distance > 8960
                    || cos * dx + sin * dy <= 0 || mate.posX * forward > offsideX[side] * forward
                    || freedom(mate) < FREE) {
                continue;
            }
            // A mate 4000 forward and 3000 across is 5000 away and rates 4000 - 2500 = 1500.
            int rating = dx * forward - (distance >> 1);
            if (rating > bestRating) {
                best = mate;
                bestRating = rating;
            }
        }
        return best;
    }

    /**
     * While a side has the ball: two midfielders run into free, onside cells ahead of it for the
     * carrier, supportedCarrier; the wide defenders (0x4) and wide midfielders (0x10) push up to
     * the lines in pushUpX.
     */
    private static void runners() {
        Piece carrier = carrier();
        supportRunners[0] = supportRunners[1] = null;
        if (carrier == null) {
            return;
        }
        int side = carrier.side;
        int forward = side == 0 ? 1 : -1;
        supportedCarrier = carrier;
        // Each line is the deeper, in attacking terms, of a point by the ball and a point behind
        // the offside line. For side 0 with the ball at 2000 and the line at 6000, [1] is min(-48,
        // 4720) = -48 and [2] is min(3024, 5744) = 3024.
        pushUpX[side][1] = Rng.min((Effects.ballX - 2048 * forward) * forward, (offsideX[side] - 1280 * forward) * forward) * forward;
        pushUpX[side][2] = Rng.min((Effects.ballX + 1024 * forward) * forward, (offsideX[side] - 256 * forward) * forward) * forward;
        for (int k = 0; k < 2; ++k) {
            Piece runner = null;
            int runnerDistance = Integer.MAX_VALUE;
            for (int i = side * 11 + 1; i < side * 11 + 11; ++i) {
                Piece piece = pieces[i];
                // Runners are taken nearest the ball first.
                int distance = Rng.length(piece.posX - Effects.ballX, piece.posY - Effects.ballY);
                if ((piece.flags & 0x38) != 0 && !piece.destroyed && piece != carrier && piece != supportRunners[0]
                        && distance < runnerDistance) {
                    runner = piece;
                    runnerDistance = distance;
                }
            }
            // Without a first runner there is no second.
            if (runner == null) {
                return;
            }
            int ballColumn = Rng.max(0, Rng.min(31, (Effects.ballX + 14336) / 896));
            int best = -1;
            int bestRating = Integer.MIN_VALUE;
            // Cells 32 to 479 are rows 1 to 14, the pitch's rows.
            for (int cell = 32; cell < 480; ++cell) {
                int column = cell & 31;
                int ahead = (column - ballColumn) * forward;
                // A cell must be 1 to 6 columns ahead (up to about 21 m), empty, not past the
                // offside column, and not the first runner's.
                if (column == 0 || column == 31 || ahead < 1 || ahead > 6 || cellCounts[cell] > 0
                        || (column - offsideColumn[side]) * forward > 0 || k == 1 && cell == runnerCells[0]) {
                    continue;
                }
                setCellCentre(cell);
                // Heat counts most; every 64 units of distance to the cell cost one point of it.
                int rating = cellValues[cell] * forward - (Rng.length(cellCentreX - runner.posX, cellCentreY - runner.posY) >> 6);
                if (rating > bestRating) {
                    best = cell;
                    bestRating = rating;
                }
            }
            if (best < 0) {
                return;
            }
            supportRunners[k] = runner;
            runnerCells[k] = best;
        }
    }

    /**
     * The defending side's outfield players each mark the nearest unmarked attacker within
     * 25 m, the most dangerous attackers (nearest the defenders' goal) first; the rest go home.
     */
    private static void marking() {
        for (int i = 0; i < 22; ++i) {
            pieces[i].markedOpponent = null;
        }
        int side = 1 - possessionSide;
        int goalX = side == 0 ? -Effects.GOAL_LINE : Effects.GOAL_LINE;
        boolean[] taken = new boolean[22];
        // Ten rounds, one for each outfield attacker, nearest the defended goal first.
        for (int round = 0; round < 10; ++round) {
            Piece attacker = null;
            int attackerDistance = Integer.MAX_VALUE;
            for (int i = possessionSide * 11 + 1; i < possessionSide * 11 + 11; ++i) {
                Piece piece = pieces[i];
                int distance = Rng.length(piece.posX - goalX, piece.posY);
                if (!piece.destroyed && !taken[i] && distance < attackerDistance) {
                    attacker = piece;
                    attackerDistance = distance;
                }
            }
            if (attacker == null) {
                return;
            }
            // taken is set by id and read by array index; the two agree as long as each piece's id
            // is its index.
            taken[attacker.id] = true;
            Piece marker = null;
            // A marker must be less than MARK_REACH (25 m) away, and a defender marks at most one
            // attacker.
            int markerDistance = MARK_REACH;
            for (int i = side * 11 + 1; i < side * 11 + 11; ++i) {
                Piece piece = pieces[i];
                int distance = Rng.length(piece.posX - attacker.posX, piece.posY - attacker.posY);
                if (!piece.destroyed && piece.markedOpponent == null && distance < markerDistance) {
                    marker = piece;
                    markerDistance = distance;
                }
            }
            if (marker != null) {
                marker.markedOpponent = attacker;
            }
        }
    }

    /**
     * Puts the field point of a grid cell's centre into cellCentreX and cellCentreY: column cell &
     * 31, 896 wide from x -14336, and row cell >> 5, 1280 high from y 10240 down, so rows 1 to 14
     * and columns 1 to 30 lie on the pitch.
     */
    public static final void setCellCentre(int cell) {
        // Cell 33, row 1 column 1, has its centre at (-12992, 8320).
        cellCentreX = (cell & 31) * 896 - 14336 + 448;
        cellCentreY = 10240 - (cell >> 5) * 1280 - 640;
    }

    /**
     * The grid cell holding (x, y), the inverse of setCellCentre.
     */
    public static final int cellAt(int x, int y) {
        // floorDiv puts points left of or above the grid at negative columns and rows: x = -14337
        // gives column -1, not 0.
        int column = floorDiv(x + 14336, 896);
        int row = floorDiv(10240 - y, 1280);
        return column + (row << 5);
    }

    private static int floorDiv(int a, int b) {
        // b must be above 0.
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    /**
     * The camera keeps the ball in the middle of the view, as far as the map allows.
     */
    private static void follow() {
        projectToScreen(Effects.ballX, Effects.ballY, Effects.ballHeight, mirrored);
        // The shift binds more loosely than the minus, so the camera closes half the gap each
        // tick. A ball at screen x 100 moves it by -18.
        cameraX += 64 - projectedX >> 1;
        cameraY += 80 - projectedY >> 1;
        TileMapRenderer.clampCamera();
    }

    /**
     * Screen point of a field point at height z: projectedX and projectedY. The field's centre is
     * at (cameraX, cameraY); the inverse of the screen-to-field formulas in Piece.placeHeldBall.
     */
    public static final void projectToScreen(int x, int y, int z, boolean mirror) {
        // Depth grows with y, so the far side (+y) draws smaller. Depth stays above 0 for any y
        // above -48134, well beyond the field.
        long depth = 10156288L + 211L * y;
        // At y = 0, a goal line (13440) lands 360 pixels from the centre.
        int screenX = (int) (x * 272243L / depth);
        if (mirror) {
            screenX = -screenX;
        }
        projectedX = cameraX + screenX;
        // The touchline at y 8704 sits 111 pixels above the centre line and the one at -8704 160
        // below. A ground ball (36) is lifted 1 pixel.
        projectedY = cameraY + (int) (-153136L * y / depth) - (z * 2203 >> 16);
    }

    /**
     * Draws the frame into GameCanvas.graphics: the pitch, then the pieces and the ball from the
     * far side to the near side.
     */
    public static final void draw() {
        TileMapRenderer.render();
        for (int i = 0; i < 22; ++i) {
            Piece piece = pieces[i];
            int j = i;
            // Sorted by falling posY, so the far side draws first and nearer pieces overlap it.
            while (j > 0 && depthOrder[j - 1].posY < piece.posY) {
                depthOrder[j] = depthOrder[j - 1];
                --j;
            }
            depthOrder[j] = piece;
        }
        boolean ballDrawn = false;
        for (int i = 0; i < 22; ++i) {
            Piece piece = depthOrder[i];
            // The ball goes in before the first piece nearer than it, so it draws over a piece
            // level with it.
            if (!ballDrawn && piece.posY < Effects.ballY) {
                Effects.draw();
                ballDrawn = true;
            }
            projectToScreen(piece.posX, piece.posY, 0, mirrored);
            int x = projectedX;
            int y = projectedY;
            // Pieces more than 16 pixels off either side, or outside -8 to 184, are not drawn, but
            // their sprites still update.
            if (!piece.destroyed && x > -16 && x < 144 && y > -8 && y < 184) {
                piece.chooseFrame();
                piece.placeSprite(x, y);
                piece.draw(x, y);
            } else {
                piece.updateSprite();
            }
        }
        if (!ballDrawn) {
            Effects.draw();
        }
    }

    public static final byte[] loadBytes(int offset, int length) {
        return GameCanvas.readBytes(offset, length);
    }

    /**
     * byteLength / 2 big-endian shorts.
     */
    public static final short[] loadShorts(int offset, int byteLength) {
        byte[] bytes = GameCanvas.readBytes(offset, byteLength);
        // An odd byteLength leaves the last byte unread.
        short[] shorts = new short[byteLength >> 1];
        for (int i = 0; i < shorts.length; ++i) {
            shorts[i] = (short) ((bytes[i << 1] & 255) << 8 | bytes[(i << 1) + 1] & 255);
        }
        return shorts;
    }
}
